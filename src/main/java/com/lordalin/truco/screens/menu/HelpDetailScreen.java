/*
 * Shows one help text in a scroll pane that fills the space between the header and the back
 * button, over the menu background. The constructor builds the whole stage once; show() routes
 * input first to the stage and then to this screen, so the Android back key reaches keyUp only
 * when no stage actor handled it, and it pops the screen. Each frame clears, updates and draws the
 * stage before the base screen's own render and notification check.
 */
package com.lordalin.truco.screens.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.enums.HelpType;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

/**
 * One help topic: its title and its text ("help_" + topic + "_body"); back returns.
 */
public class HelpDetailScreen extends BaseScreen implements InputProcessor {

	private Stage mStage;

	public HelpDetailScreen(HelpType type) {
		mStage = new SingleTouchStage(Tools.getViewport());
		// Kept in the inherited stage field as well as in mStage.
		stage = mStage;

		Tools.addMenuBackground(mStage);
		Tools.addDarkHeader(mStage, type.text);
		Tools.addBackButton(mStage);

		// Found by name; when there is no such actor the text area reaches up to the top of the
		// stage instead.
		Actor header = mStage.getRoot().findActor("bottom_bar");
		Label body = new Label(Tools.getString("help_" + type.toString().toLowerCase() + "_body"),
				new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone_50"), Color.WHITE));
		body.setWrap(true);
		body.setAlignment(Align.topLeft);

		float margin = Tools.getScreenPixels(30);
		// The stage y of the header's local origin, which is its bottom edge.
		float top = header != null ? header.localToStageCoordinates(new Vector2()).y : mStage.getHeight();
		Actor back = mStage.getRoot().findActor("back_button");
		// The top edge of the back button, or the stage bottom when it is absent.
		float bottom = back != null ? back.getY() + back.getHeight() : 0;
		ScrollPane pane = new ScrollPane(body, Tools.getScrollPane());
		// The pane sits inside both bounds with a margin on every side; e.g. top 1000, bottom 120
		// and margin 30 give y 150 and height 820.
		pane.setBounds(margin, bottom + margin, mStage.getWidth() - 2 * margin, top - bottom - 2 * margin);
		mStage.addActor(pane);
	}

	@Override
	public void processNewScreen() {
	}

	@Override
	public void showFriendRequest(Profile player) {
		Tools.showFriendRequestModal(this, mStage, null, player);
	}

	@Override
	public void showTournyFriendRequest(Profile player) {
		Tools.showTournyFriendRequestModal(this, mStage, null, player);
	}

	@Override
	public void cancelFriendRequest(Profile player) {
		Tools.cancelFriendRequest(mStage, player);
	}

	@Override
	public void show() {
		// The stage comes first, so buttons take touches before this screen sees any key or touch.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
		super.show();
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		mStage.act(delta);
		mStage.draw();
		super.render(delta);
		checkNotificactions(delta);
	}

	@Override
	public void dispose() {
		mStage.dispose();
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		if (keycode == Input.Keys.BACK) {
			ScreenManager.getInstance().popScreen();
			return true;
		}
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}
}
