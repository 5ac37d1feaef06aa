/*
 * Shows the multiplayer lobby for one region on a single-touch stage, with a menu background, a
 * titled header in portrait only, and loading, user info, denounce and notification modals. The
 * denounce modal's positive callback records a report against mFutureOpponent. It updates the
 * opponent's counters, saves the profile, sets a local preference flag and updates the "denounces"
 * sorted set on a background thread. Input goes through a multiplexer, so the stage handles events
 * first. This screen only acts on back or escape, closing one open modal per press or leaving the
 * screen.
 */
package com.lordalin.truco.screens.multiplayer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.lordalin.truco.enums.DenounceEnum;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.DenounceModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.OldVersionUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

public class MultiplayerRequestLobbyScreen extends BaseScreen implements InputProcessor{

	/**
	 * The region.
	 */
	private RegionEnum mRegion;
	
	/**
	 * The main profile.
	 */
	private Profile mProfile;
	
	/**
	 * The profile that we are trying to play with.
	 */
	private Profile mFutureOpponent;

	/**
	 * The stage that holds this screen's actors and modals.
	 */
	private SingleTouchStage mStage;
	
	/** Indicates whether the screen is in landscape orientation. */
	private final boolean mIsLandscape;
	
	/**
	 * The loading modal.
	 */
	private LoadingModal mLoadingModal;

	/** Loads the information of a user in a modal. */
	private UserInfoModal mUserInfoModal;
	
	/** Handles the denounce and tracks the flow. */
	private DenounceModal mDenounceModal;

	/** The notification bar. */
	private NotificationsBar mNotificationsBar;
	
	public MultiplayerRequestLobbyScreen(RegionEnum region) {
		mRegion = region;

		// Bind back the main profile.
		mProfile = Profile.getProfile();

		mStage = new SingleTouchStage(Tools.getViewport());
		mIsLandscape = Tools.isLandscape();
		
		Tools.addMenuBackground(mStage);
		
		// The titled header is added only in portrait; landscape keeps just the menu background.
		if(!mIsLandscape){
			Tools.addDarkHeader(mStage, Tools.getString("opponents"));
		}
		
		mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);
		mUserInfoModal = new UserInfoModal(mStage);

		mDenounceModal = new DenounceModal(mStage);
		// The callback argument is cast to DenounceEnum, so any other object passed here throws a
		// ClassCastException unless the opponent is an old profile.
		mDenounceModal.positiveCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object deType) {
				
				Preferences preferences = Gdx.app.getPreferences("PREFS_TRUCO");
				
				// For old profiles only the local flag is written, so there are no counter
				// changes, tracking, profile save or sorted-set update.
				if (OldVersionUtils.isOldProfile(mFutureOpponent)){
					LogUtil.i("Is old profile. Avoid the denounce.");
					
					// The key is built per opponent from "prefs_denounce_key_" plus their emailId,
					// and flush writes it to storage.
					preferences.putBoolean("prefs_denounce_key_" + mFutureOpponent.emailId, true);
		            preferences.flush();
		            
		            mDenounceModal.close();
					return;
				}
				
				DenounceEnum de = (DenounceEnum) deType;
				// An unlisted type leaves every counter unchanged, but it is still tracked and the
				// profile is still saved.
				switch(de){
					case AVATAR:
						mFutureOpponent.denouncesAvatar++;
						break;
					case CHEAT:
						mFutureOpponent.denouncesCheat++;
						break;
					case LANGUAGE:
						mFutureOpponent.denouncesLanguage++;
						break;
					case NAME:
						mFutureOpponent.denouncesName++;
						break;
					default:
						break;
				}
				
				ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.DENOUNCE.toString(), "Type", de.toString());
				
				mFutureOpponent.saveInRedis();
				mDenounceModal.close();
				
	            preferences.putBoolean("prefs_denounce_key_" + mFutureOpponent.emailId, true);
	            preferences.flush();
	            			            
	            // The sorted-set update runs off the render thread. Its score is the total after
	            // the increment, so two earlier denounces plus this one give 3.
	            new Thread() {
					@Override
					public void run() {
						JedisService.zadd("denounces", mFutureOpponent.getTotalDenounces(), mFutureOpponent.emailId);
					};
	            }.start();
	            
	            // This runs right after the thread starts, so it may finish before the zadd does.
	            Tools.addDenouncer(de, mFutureOpponent.emailId);
			}
		};		
		mNotificationsBar = new NotificationsBar(mStage);
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		mStage.act(delta);
		mStage.draw();
		// The base screen renders after the stage draws, and then notifications are checked with
		// the same delta.
		super.render(delta);
		checkNotificactions(delta);
	}

	@Override
	public void show() {
		// Because the stage comes first, this screen only receives events the stage did not
		// consume.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		// Returning false leaves the event unhandled.
		return false;
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int x, int y) {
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
	public void processNewScreen() {
		// Do nothing
	}

	@Override
	public boolean keyUp(int keycode) {
		// Each press closes one layer in this order: friend request modal, denounce modal, the
		// user info Facebook view, then user info, and only then the screen. For example, with
		// user info and its Facebook view open, the first press closes the Facebook view and the
		// third leaves the screen.
		if (keycode == Keys.BACK || keycode == Keys.ESCAPE) {
			// Remove the modal if exists
			Actor actor = mStage.getRoot().findActor("friend_request_modal");
			// The friend request modal is found by name, may be absent, and is hidden rather than
			// removed.
			if (actor != null && actor.isVisible()) {
				actor.setVisible(false);
				return true;
			}
			
			if (mDenounceModal.isShowing()){
				mDenounceModal.close();	
				return true;
			}
			if (mUserInfoModal.isFbShowing()){
				mUserInfoModal.closeFb();	
				return true;
			}
			if (mUserInfoModal.isShowing()){
				mUserInfoModal.close();	
				return true;
			}

			// Close screen in other case
			ScreenManager.getInstance().popScreen();
			return true;
		}
		// Every other key is left unhandled.
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}
	
	/**
	 * The friend request hooks from the base screen do nothing here.
	 */
	@Override
	public void showFriendRequest(Profile user) {
	}

	@Override
	public void showTournyFriendRequest(Profile user) {
	}

	@Override
	public void cancelFriendRequest(Profile user) {
	}

}
