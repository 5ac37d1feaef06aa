/*
 * Startup screen that resets shared game state, begins loading the generic assets and shows splash
 * images with a progress bar until the load finishes. The constructor does all the setup: it bumps
 * the persisted launch counter, starts the notification service, clears the multiplayer queues,
 * seeds the player database when needed and builds the stage. render() drives the shared asset
 * manager on each frame, slides the bar in step with its progress, and switches to MenuScreen once
 * everything is loaded. The Back key quits the app instead.
 */
package com.lordalin.truco.screens;

import aurelienribon.tweenengine.Tween;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.lordalin.truco.TrucoGame;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.model.Deck;
import com.lordalin.truco.model.FadeMusic;
import com.lordalin.truco.screens.menu.MenuScreen;
import com.lordalin.truco.services.DatabaseService;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.JSONEncoder;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.MusicTweenAccessor;
import com.lordalin.truco.utils.NotificationService;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SpeechUtils;
import com.lordalin.truco.utils.Tools;

public class SplashScreen implements Screen, InputProcessor {

	private Stage mStage;
	/**
	 * Set once the switch to MenuScreen has happened, or when Back is pressed, so render() never
	 * changes screens twice.
	 */
	private boolean mExecuted;
	private TextureAtlas mTexAtlasSplash;
	private TextureAtlas mTexAtlasName;
	private OverlayerLoaderActor loadingBar;

	public SplashScreen() {
		AssetsHandler.instance = null;
		Deck.getInstance().clear(); // clear deck
		if (Tools.isIOS() && !Tools.hasPurchased())
			ScreenManager.getHandler().updateAds();
		ScreenManager.setUserInGame(true);
		Tools.setGameDefinition();
		if (Tools.isAndroid())
			ScreenManager.getPlatformUtils().trackEvent(
					TrackerEnum.GENERAL.toString(), Tools.getAppType(),
					"Clicked");

        JedisService.instance();

		AssetsHandler.getInstance().assetManager.clear();

		// Setup JSON Encoder
		JSONEncoder.init("profile");

		// Each launch adds one to the stored play count and resets the notification counter;
		// flush() writes both to storage. For example, a stored count of 4 becomes 5, and 5 is
		// passed to the notification service.
		Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
		int localQ = prefs.getInteger("prefs_counter_played", 0) + 1;
		prefs.putInteger("prefs_counter_played", localQ);
		prefs.putInteger("prefs_notif_counter", 0);
		prefs.flush();
        NotificationService.getInstance(mStage).runNotificationService(localQ);

		Tween.registerAccessor(FadeMusic.class, new MusicTweenAccessor());

		mStage = new SingleTouchStage(Tools.getViewport());

		mTexAtlasSplash = new TextureAtlas("gfx/" + Tools.getDefFolder()
				+ "splash.txt");
		final Image image = new Image(mTexAtlasSplash.findRegion("splash_lordalin"));

		image.setPosition((mStage.getWidth() - image.getWidth()) / 2,
				(mStage.getHeight() - image.getHeight()) / 2);

		mTexAtlasName = new TextureAtlas("gfx/"+ Tools.getDefFolder() + "splash_extra.txt");
		final Image imageName = new Image(mTexAtlasName.findRegion("company_name"));
		imageName.setPosition((mStage.getWidth() - imageName.getWidth()) / 2,
				(mStage.getHeight() - imageName.getHeight()) / 2);


		// rotateBy(-90) turns the image about its default bottom-left origin, so the rotated image
		// spans x to x + height and y - width to y; this position centers that box on the stage.
		if (Tools.isLandscape()) {
			image.rotateBy(-90);
            image.setPosition((mStage.getWidth() / 2) - (image.getHeight()/2), (mStage.getHeight() / 2) + (image.getWidth()/2));
		} else {
			// setScale also works about the bottom-left origin, so centering uses the scaled size.
			// For example, a 500-wide image drawn at 400 gets x = (stageWidth - 400) / 2.
			imageName.setScale(0.8f);

			imageName.setPosition((mStage.getWidth() - (imageName.getWidth() * 0.8f)) / 2,
					(mStage.getHeight() - (imageName.getHeight() * 0.8f)) / 2);
		}

		AssetsHandler.getInstance().loadGenericAssets();

		TrucoGame game = ScreenManager.getInstance().getGame();

		if (Tools.isAndroid())
			game.getHandler().showAds(false);

        LocalCache.multiplayerLobbyQueue.clear();
        LocalCache.multiplayerGameplayQueue.clear();
        LocalCache.multiplayerBluetoothQueue.clear();
        LocalCache.multiplayerFriendsQueue.clear();

		// The player data is seeded the first time the preference flag is missing, and later only
		// if the stored player list is empty.
		if (!Tools.getPreferenceBool("prefs_new_chars_ciro_c", false)) {
			DatabaseService.setupInPrefs();
			LogUtil.i("REGIONS CHARACTERS CIRO LOADED");
			Tools.setPreferenceBool("prefs_new_chars_ciro_c", true);
		} else if (DatabaseService.getAllPlayers().size() == 0) {
			DatabaseService.setupInPrefs();
		}

		if (game.service != null) {
			game.service.start();
		}

		// In portrait the bar sits 182 scaled pixels above the splash image's bottom edge. In
		// landscape, y - width is the bottom of the rotated image, and the bar sits 57 scaled
		// pixels above it.
		float yProg = image.getY() + Tools.getScreenPixels(182);
		float hProg = Tools.getScreenPixels(7);

		if(Tools.isLandscape()) {
			yProg = image.getY() - image.getWidth() + Tools.getScreenPixels(57);
		}

		// The bar starts fully off-screen to the left and slides in as assets load
		loadingBar = new OverlayerLoaderActor(0 - Gdx.graphics.getWidth(),
                yProg, Gdx.graphics.getWidth(), hProg,
                new Color(1, 1, 1, 0.5f));

		mStage.addActor(image);
		mStage.addActor(imageName);
		mStage.addActor(loadingBar);

		SpeechUtils.initLengths();
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		mStage.act(delta);
		mStage.draw();

		// The first completed update() triggers the menu switch; after that, mExecuted keeps later
		// frames from creating another MenuScreen.
		if (AssetsHandler.getInstance().assetManager.update()) {
			if (!SplashScreen.this.mExecuted) {
				SplashScreen.this.mExecuted = true;
				ScreenManager.getInstance().changeScreen(new MenuScreen());
			}
		} else {

			float progress = AssetsHandler.getInstance().assetManager
					.getProgress();
			// The bar's x is width × (progress − 1). At progress 0 the bar is fully off-screen at
			// −width, at 0.5 half of it shows at −width/2, and at 1.0 it covers the full width at
			// x = 0.
			float skewVal = progress + (-1);
			loadingBar.setX(Gdx.graphics.getWidth() * skewVal);
		}
	}

	@Override
	public void resize(int width, int height) {

	}

	@Override
	public void show() {
		// The stage gets each input event first, and this screen gets it next so that keyDown can
		// catch Back.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
	}

	@Override
	public void hide() {

	}

	@Override
	public void pause() {

	}

	@Override
	public void resume() {

	}

	@Override
	public void dispose() {
		mTexAtlasName.dispose();
		mTexAtlasSplash.dispose();
		mStage.dispose();
	}

	/**
	 * Back marks the screen as done so render() won't open the menu, drops all queued assets, then
	 * asks the app to exit.
	 */
	@Override
	public boolean keyDown(final int keycode) {
		if (keycode == Keys.BACK) {
			mExecuted = true;
			AssetsHandler.getInstance().assetManager.clear();
			Gdx.app.exit();
			return true;
		}
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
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
	public boolean scrolled(float amountX, float amount) {
		return false;
	}

	/**
	 * A full-width translucent rectangle drawn with a ShapeRenderer; render() moves it by changing
	 * only its x.
	 */
	public class OverlayerLoaderActor extends Actor {
		private ShapeRenderer shapeRenderer = new ShapeRenderer();

		public OverlayerLoaderActor(float x, float y, float width,
				float height, Color color) {

			setPosition(x, y);
			setWidth(width);
			setHeight(height);
			setColor(color);
		}

		@Override
		public void draw(Batch batch, float parentAlpha) {

			// SpriteBatch and ShapeRenderer can't draw at the same time, so the batch is ended
			// here and restarted at the end for the actors drawn after this one.
			batch.end();

			// Blending must be on for the color's 0.5 alpha to show as translucent.
			Gdx.gl.glEnable(GL20.GL_BLEND);
			// Using the stage camera's matrix keeps the rectangle in the same coordinates as the
			// splash images.
			shapeRenderer.setProjectionMatrix(this.getStage().getCamera().combined);
			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			shapeRenderer.setColor(this.getColor());
			shapeRenderer.rect(this.getX(), this.getY(), this.getWidth(), this.getHeight());
			shapeRenderer.end();
			Gdx.gl.glDisable(GL20.GL_BLEND);

			batch.begin();
		}
	}
}
