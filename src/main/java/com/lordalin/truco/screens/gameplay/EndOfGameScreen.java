/*
 * Shows an end-of-game image centered on a stage. After four seconds it dims the image with a
 * half-transparent black overlay and scrolls a localized credits label upward, then pops the
 * screen once the scroll ends. A tap on the stage's actors or a release of the Back key pops the
 * screen sooner. The constructor builds every actor and clears a stored preference, show wires
 * input, and render advances and draws the stage each frame.
 */
package com.lordalin.truco.screens.gameplay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.OverlayerActor;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

public class EndOfGameScreen extends BaseScreen implements InputProcessor {

	private Stage mStage;
	
	public EndOfGameScreen() {
		mStage = new SingleTouchStage(Tools.getViewport());
		
		// The atlas region name gains a suffix in landscape, so "end_of_game" becomes
		// "end_of_game_landscape".
		String name = "end_of_game";
		if (Tools.isLandscape()) {
			name += "_landscape";
		}

		TextureAtlas.AtlasRegion monaLisa = AssetsHandler.getInstance().findRegion(name);
		Image monaLisaImage = new Image(monaLisa);
		// The origin is the image center, so the -90 degree turn for a region marked rotated
		// happens in place. The position centers the image box, e.g. stage width 480 and image
		// width 300 give x = 240 - 150 = 90.
		monaLisaImage.setOrigin(monaLisaImage.getWidth() / 2.0f, monaLisaImage.getHeight() / 2.0f);
		if (monaLisa.rotate) {
			monaLisaImage.rotateBy(-90.0f);
			monaLisaImage.setPosition(mStage.getWidth() / 2.0f - monaLisaImage.getWidth() / 2.0f, 
					 mStage.getHeight() / 2.0f - monaLisaImage.getHeight() / 2.0f);
		} else {
			monaLisaImage.setPosition(mStage.getWidth() / 2.0f - monaLisaImage.getWidth() / 2.0f, 
					mStage.getHeight() / 2.0f - monaLisaImage.getHeight() / 2.0f);
		}
		
		mStage.addActor(monaLisaImage);
		
		// The listener sits on the stage, so a click on any of its actors pops the screen.
		mStage.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				ScreenManager.getInstance().popScreen();
			}
			
		});
		
		// The flag is written false and flushed right away, so the value persists even if the app
		// exits during the credits.
		final Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
		prefs.putBoolean("prefs_end_of_game", false);
		prefs.flush();
		
		final OverlayerActor overlayerActor = new OverlayerActor(
				0.0f, 
				0.0f, 
				mStage.getWidth(), 
				mStage.getHeight(), 
				new Color(0.0f, 0.0f, 0.0f, 0.5f));

		BitmapFont bitmapFont = AssetsHandler.getInstance().findBitmapFont("yanone"); 

		Label.LabelStyle labelStyle = new Label.LabelStyle(bitmapFont, Color.WHITE);
		final Label creditsLabel = new Label(LanguagesManager.getInstance().getString("credits"), labelStyle);
		creditsLabel.setWrap(true);
		// label aligned bottom, lines centered
		creditsLabel.setAlignment(4, 1);
		// The label keeps its stage-sized box but is shifted down by its initial preferred height,
		// so the bottom-aligned text starts just below view. With a stage height of 800 and a
		// label height of 200, the box spans -200 to 600.
		creditsLabel.setBounds(
				0.0f, 
				-creditsLabel.getHeight(), 
				mStage.getWidth(), 
				mStage.getHeight());
		
		// Both actors stay hidden until the timer task shows them.
		creditsLabel.setVisible(false);
		overlayerActor.setVisible(false);

		final Timer.Task task = new Timer.Task() {
			
			@Override
			public void run() {
				creditsLabel.setVisible(true);
				overlayerActor.setVisible(true);
				Action removeAction = new Action() {
					
					@Override
					public boolean act(float delta) {
						ScreenManager.getInstance().popScreen();
						return true;
					}
				};
				// The label moves from y = -labelHeight to the stage height, carrying the
				// bottom-aligned text fully past the top, over Tools.getScreenPixels(50) seconds.
				// The action returns true so it completes and is not acted again.
				creditsLabel.addAction(Actions.sequence(Actions.moveTo(creditsLabel.getX(), mStage.getHeight(), Tools.getScreenPixels(50.0f)), removeAction));
			};
		};
		
		// schedule the work, wait 4 seconds
		Timer timer = new Timer();
		// libGDX's Timer runs the task on the render thread. The Timer is never cancelled, so the
		// task still fires if the screen was popped within the 4 seconds.
		timer.scheduleTask(task, 4);

		// Actors are added overlay first, so the credits draw above the dim layer and both draw
		// above the image.
		mStage.addActor(overlayerActor);
		mStage.addActor(creditsLabel);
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
	public boolean scrolled(float amountX, float amount) {
		return false;
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		// Only a Back key release is consumed; every other key returns false.
		if (keycode == Keys.BACK) {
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
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		// Acting before drawing means the credits move and the pop action run before the frame is
		// drawn.
		mStage.act(delta);
		mStage.draw();
		
		super.render(delta);
		checkNotificactions(delta);
	}

	@Override
	public void resize(int width, int height) {

	}
	
	@Override
	public void processNewScreen() {
		
	}

	@Override
	public void show() {
		// The stage comes first in the multiplexer, so clicks on its actors reach the stage
		// listener, and key events the stage leaves unhandled fall through to this screen's keyUp.
		InputMultiplexer im = new InputMultiplexer(mStage, this);
		Gdx.input.setInputProcessor(im);
	}
	
	@Override
	public void pause() {
		super.pause();
	}
	
	@Override
	public void resume() {
		super.resume();
	}

	@Override
	public void hide() {

	}

	@Override
	public void dispose() {
		mStage.dispose();
	}

	@Override
	public void cancelFriendRequest(Profile p) {
		
	}

	@Override
	public void showFriendRequest(Profile p) {
		
	}

	@Override
	public void showTournyFriendRequest(Profile p) {
		
	}


}
