/*
 * Builds the main menu and runs its entries. The constructor stacks two groups of buttons downward
 * from just under the logo, both starting at the same height; only one group is visible at a time,
 * and the help entry and the back key switch between them. openEntry either pushes a screen or
 * opens a modal at once, or, for the matches and the national tour, records mScreen, starts any
 * missing asset loads and raises mLoadingResources so that processNewScreen pushes the screen
 * afterwards. The back key closes an open modal first, then leaves the help group, and otherwise
 * asks before exiting the game.
 */
package com.lordalin.truco.screens.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.truco.enums.CardRank;
import com.lordalin.truco.enums.CardSuit;
import com.lordalin.truco.enums.HelpType;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.Speech;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.gameplay.GameplayHelpScreen;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.modals.BluetoothListModal;
import com.lordalin.truco.screens.modals.EmailModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LanguageModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.LoginModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.multiplayer.MultiplayerMenuScreen;
import com.lordalin.truco.screens.nationaltour.RegionsScreen;
import com.lordalin.truco.screens.tournyprizes.TournamentPresentationScreen;
import com.lordalin.truco.services.DatabaseService;
import com.lordalin.truco.ui.IBluetooth;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.ListenersUtil;
import com.lordalin.truco.utils.LoginUtils;
import com.lordalin.truco.utils.NotificationService;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;

/**
 * The main menu, at the bottom of the screen stack: every other screen comes back to it with
 * popScreen(). Its entries load what their screen needs (mScreen + mLoadingResources, finished in
 * processNewScreen) and push it.
 */
public class MenuScreen extends BaseScreen implements InputProcessor {

	private Stage mStage;
	private Group mMainEntries;
	private Group mHelpEntries;
	private LoadingModal mLoadingModal;
	private GenericModal mGenericModal;
	private NotificationsBar mNotificationsBar;
	private LoginModal mLoginModal;
	private EmailModal mEmailModal;
	private RegionEnum mRegion;
	private CPU mCpu;

	public MenuScreen() {
		mStage = new SingleTouchStage(Tools.getViewport());
		// Kept in the inherited stage field as well as in mStage.
		stage = mStage;

		// The offline modes read the local profile, which a first run does not have yet.
		if (Profile.getProfile() == null) {
			Tools.createNewProfile().saveLocal();
		}

		Tools.addMenuBackground(mStage);
		// The logo added with the background; the button columns hang 30 scaled pixels below it.
		Image logo = (Image) mStage.getRoot().findActor("guarda");

		mMainEntries = new Group();
		mHelpEntries = new Group();
		// Help topics stay hidden until the help entry swaps the groups.
		mHelpEntries.setVisible(false);
		mStage.addActor(mMainEntries);
		mStage.addActor(mHelpEntries);

		float top = logo.getY() - Tools.getScreenPixels(30);
		float y = top;
		// Each call returns the y for the next button; e.g. y 900 with a 100-high button places it
		// at 800 and returns 790 after the 10-pixel gap.
		y = addEntry(mMainEntries, Tools.getString("menu_exhibition"), EXHIBITION, y);
		y = addEntry(mMainEntries, Tools.getString("menu_national_tour"), NATIONAL_TOUR, y);
		y = addEntry(mMainEntries, Tools.getString("multiplayer"), MULTIPLAYER_MENU, y);
		y = addEntry(mMainEntries, Tools.getString("tournament"), TOURNAMENT, y);
		y = addEntry(mMainEntries, Tools.getString("menu_tutorial"), HELP_EXHIBITION, y);
		y = addEntry(mMainEntries, Tools.getString("menu_help"), HELP, y);
		// The Bluetooth entry exists only when the platform gives an available Bluetooth, so the
		// entries below it move up when it is missing.
		IBluetooth bluetooth = ScreenManager.getBluetooth();
		if (bluetooth != null && bluetooth.isAvailable()) {
			y = addEntry(mMainEntries, Tools.getString("menu_bluetooth"), BLUETOOTH, y);
		}
		y = addEntry(mMainEntries, Tools.getString("menu_language"), PROFILE, y);

		// The help column restarts at the same top, in the same place as the main column it
		// replaces.
		y = top;
		for (final HelpType type : HelpType.values()) {
			TextButton button = createButton(type.text);
			button.setPosition((mStage.getWidth() - button.getWidth()) / 2, y - button.getHeight());
			button.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					Tools.playMenuClick();
					// Each topic button captures its own HelpType through the final loop variable.
					ScreenManager.getInstance().pushScreen(new HelpDetailScreen(type));
				}
			});
			mHelpEntries.addActor(button);
			y -= button.getHeight() + Tools.getScreenPixels(10);
		}

		// The icon region is picked from the current sound state's name in lower case.
		String soundRegion = "btn_sound_" + SoundsPlayer.getInstance().getState().toString().toLowerCase();
		ImageButton soundButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(soundRegion)));
		soundButton.setPosition(Tools.getScreenPixels(20), Tools.getScreenPixels(20));
		soundButton.addListener(ListenersUtil.getNotOverMenuSoundsListener("btn_sound_"));
		mStage.addActor(soundButton);

		mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);
		mLoginModal = new LoginModal(mStage);
		mEmailModal = new EmailModal(mStage);
		mNotificationsBar = new NotificationsBar(mStage);
		mGenericModal = new GenericModal(mStage);

		SoundsPlayer.getInstance().playMenuMusic();
	}

	private TextButton createButton(String text) {
		BitmapFont buttonFont = AssetsHandler.getInstance().findBitmapFont("button_font");
		TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
		buttonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button"));
		buttonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_over"));
		buttonStyle.font = buttonFont;
		buttonStyle.fontColor = Color.WHITE;
		return new TextButton(text, buttonStyle);
	}

	private float addEntry(Group group, String text, final int screen, float y) {
		TextButton button = createButton(text);
		// Named by its menu code so the button can be found with findActor.
		button.setName("menu_" + screen);
		button.setPosition((mStage.getWidth() - button.getWidth()) / 2, y - button.getHeight());
		button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playMenuClick();
				openEntry(screen);
			}
		});
		group.addActor(button);
		return y - button.getHeight() - Tools.getScreenPixels(10);
	}

	/**
	 * Opens the entry of a menu code (the BaseScreen constants).
	 */
	public void openEntry(int screen) {
		switch (screen) {
		case EXHIBITION:
			// A random region picks the CPU; Patagonia and Mesopotamia are then swapped for Cuyo
			// and Norte, so the CPU comes from the region that was drawn while the match loads and
			// uses the swapped region.
			mRegion = RegionEnum.getRandomRegion();
			mCpu = DatabaseService.getRandomPlayer(mRegion);
			// With no CPU to play, only a notice is shown; mScreen and the loading flag stay
			// unchanged.
			if (mCpu == null) {
				mNotificationsBar.show(Tools.getString("no_player_found"), true);
				return;
			}
			if (RegionEnum.PATAGONIA.equals(mRegion)) {
				mRegion = RegionEnum.CUYO;
			} else if (RegionEnum.MESOPOTAMIA.equals(mRegion)) {
				mRegion = RegionEnum.NORTE;
			}
			loadMatchAssets(screen);
			break;
		case HELP_EXHIBITION:
			// The tutorial always plays against a CPU from Buenos Aires.
			mRegion = RegionEnum.BUENOS_AIRES;
			mCpu = DatabaseService.getRandomPlayer(mRegion);
			if (mCpu == null) {
				mNotificationsBar.show(Tools.getString("no_player_found"), true);
				return;
			}
			loadMatchAssets(screen);
			break;
		case NATIONAL_TOUR:
			mScreen = screen;
			if (!AssetsHandler.getInstance().areNationalTourAssetsLoaded()) {
				mLoadingModal.show(Tools.getString("loading"));
				AssetsHandler.getInstance().loadNationalTourAssets();
			}
			// Raised whether or not assets were missing, so the push always goes through
			// processNewScreen.
			mLoadingResources = true;
			break;
		case MULTIPLAYER_MENU:
			// A logged-in player goes straight in; otherwise the login modals run and the callback
			// pushes the screen.
			if (Tools.isLoggedIn()) {
				ScreenManager.getInstance().pushScreen(new MultiplayerMenuScreen());
			} else {
				LoginUtils.stage = mStage;
				LoginUtils.showLoginModal(mLoadingModal, mLoginModal, mEmailModal, new Callback<Object>() {
					@Override
					public void onCallback(Object data) {
						// Pushes only when login succeeded: no data came back and the player is
						// now logged in.
						if (data == null && Tools.isLoggedIn()) {
							// postRunnable runs the push on the render thread, where the screens
							// are changed.
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run() {
									ScreenManager.getInstance().pushScreen(new MultiplayerMenuScreen());
								}
							});
						}
					}
				});
			}
			break;
		case TOURNAMENT:
			ScreenManager.getInstance().pushScreen(new TournamentPresentationScreen());
			break;
		case HELP:
			// Help only swaps the visible groups; no screen is pushed.
			mMainEntries.setVisible(false);
			mHelpEntries.setVisible(true);
			break;
		case BLUETOOTH:
			new BluetoothListModal(mStage).show();
			break;
		case PROFILE:
			final LanguageModal languageModal = new LanguageModal(mStage);
			languageModal.positiveCallback = new Callback<Object>() {
				@Override
				public void onCallback(Object code) {
					// The chosen language code arrives as the callback data.
					languageModal.close();
					changeLanguage((String) code);
				}
			};
			languageModal.show();
			break;
		}
	}

	/**
	 * The texts and the CPUs' names and descriptions follow the language (the CPUs keep their
	 * tour results); the menu is built again in it.
	 */
	private void changeLanguage(String code) {
		// Saved locally so the chosen language stays the profile's language.
		Profile profile = Profile.getProfile();
		profile.lang = code;
		profile.saveLocal();
		LanguagesManager.getInstance().setLanguage(code);
		// The CPUs are read before setupInPrefs and written back after it, so each keeps its tour
		// results.
		ArrayList<CPU> cpus = DatabaseService.getAllPlayers();
		DatabaseService.setupInPrefs();
		for (CPU cpu : cpus) {
			DatabaseService.updatePlayer(cpu);
		}
		// The labels that enums read when their classes loaded follow the new language too.
		for (HelpType type : HelpType.values()) {
			// PRIZE_TOURNY reads the key prize_tourny_rules; every other topic reads its
			// lower-case name.
			type.text = Tools.getString(HelpType.PRIZE_TOURNY.equals(type) ? "prize_tourny_rules" : type.name().toLowerCase());
		}
		for (CardSuit suit : CardSuit.values()) {
			suit.text = Tools.getString(suit.value);
		}
		for (CardRank rank : CardRank.values()) {
			rank.text = Tools.getString(rank.name().toLowerCase());
		}
		// Replaces this menu with a fresh one rather than pushing it, so every label is built
		// again in the new language.
		ScreenManager.getInstance().changeScreen(new MenuScreen());
	}

	private void loadMatchAssets(int screen) {
		mScreen = screen;
		// Voices for both the CPU's speech and the player's speech are needed.
		Speech cpuSpeech = Speech.valueOf(mCpu.profile.speech);
		Speech userSpeech = Speech.valueOf(Profile.getProfile().speech);
		// If any of the five asset sets is missing, the modal is shown and all five loads are
		// started.
		if (!AssetsHandler.getInstance().areRegionAssetsLoaded(mRegion)
				|| !AssetsHandler.getInstance().areCardsLoaded()
				|| !AssetsHandler.getInstance().areGameplayAssetsLoaded()
				|| !AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(cpuSpeech)
				|| !AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(userSpeech)) {
			mLoadingModal.show(Tools.getString("loading"));
			AssetsHandler.getInstance().loadRegionAssets(mRegion);
			AssetsHandler.getInstance().loadCardAssets();
			AssetsHandler.getInstance().loadGameplayGenericAssets();
			AssetsHandler.getInstance().loadSpecificVoiceAssets(cpuSpeech);
			AssetsHandler.getInstance().loadSpecificVoiceAssets(userSpeech);
		}
		// Raised even when nothing needed loading, so processNewScreen still runs.
		mLoadingResources = true;
	}

	@Override
	public void processNewScreen() {
		// Closed whether or not this entry showed it.
		mLoadingModal.close();

		switch (mScreen) {
		case EXHIBITION:
			// Menu music is paused before either match starts.
			SoundsPlayer.getInstance().pauseMenuMusic();
			User user = new User();
			// The exhibition user gets id 1000; the tutorial user keeps the default from new
			// User().
			user.id = 1000;
			ScreenManager.getInstance().pushScreen(new GameplayScreen(user, mCpu, Mode.EXHIBITION, mRegion, true));
			break;
		case HELP_EXHIBITION:
			SoundsPlayer.getInstance().pauseMenuMusic();
			ScreenManager.getInstance().pushScreen(new GameplayHelpScreen(new User(), mCpu));
			break;
		case NATIONAL_TOUR:
			ScreenManager.getInstance().pushScreen(new RegionsScreen());
			break;
		}
	}

	@Override
	public void showFriendRequest(Profile player) {
		// Unlike the help screen, the menu passes its loading modal along to the request dialogs.
		Tools.showFriendRequestModal(this, mStage, mLoadingModal, player);
	}

	@Override
	public void showTournyFriendRequest(Profile player) {
		Tools.showTournyFriendRequestModal(this, mStage, mLoadingModal, player);
	}

	@Override
	public void cancelFriendRequest(Profile player) {
		Tools.cancelFriendRequest(mStage, player);
	}

	@Override
	public void show() {
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
		// Pending notification messages are handled on every show(), not only on the first.
		NotificationService.getInstance(mStage).proccessNotificationMessage();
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
			// The back key handles one layer at a time: an open modal, then the help group, then
			// the exit question.
			if (mGenericModal.isShowing()) {
				mGenericModal.close();
			} else if (mHelpEntries.isVisible()) {
				mHelpEntries.setVisible(false);
				mMainEntries.setVisible(true);
			} else {
				// Both callbacks are set again each time the dialog is shown.
				mGenericModal.positiveCallback = new Callback<Object>() {
					@Override
					public void onCallback(Object data) {
						ScreenManager.getPlatformUtils().exitGame();
					}
				};
				mGenericModal.negativeCallback = new Callback<Object>() {
					@Override
					public void onCallback(Object data) {
						mGenericModal.close();
					}
				};
				mGenericModal.show(Tools.getString("exit"), Tools.getString("menu_exit_body"), Tools.getString("yes"), Tools.getString("no"));
			}
			// The key is consumed in every case, so back never falls through to other processors.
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
