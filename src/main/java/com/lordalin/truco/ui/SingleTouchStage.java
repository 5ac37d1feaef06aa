package com.lordalin.truco.ui;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * Stage that only follows the first finger: touches from any other pointer are ignored, so a
 * second finger cannot drag or click while the first one is down.
 */
public class SingleTouchStage extends Stage {

	public SingleTouchStage(Viewport viewport) {
		super(viewport);
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		// Pointer 0 is the first finger down. Returning false leaves every other finger's events
		// unhandled, so no actor ever sees them; the same check guards drag and up.
		if (pointer > 0)
			return false;
		return super.touchDown(screenX, screenY, pointer, button);
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		if (pointer > 0)
			return false;
		return super.touchDragged(screenX, screenY, pointer);
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		if (pointer > 0)
			return false;
		return super.touchUp(screenX, screenY, pointer, button);
	}
}
