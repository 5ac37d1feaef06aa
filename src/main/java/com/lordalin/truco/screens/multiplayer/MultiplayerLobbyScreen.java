/*
 * Runs the multiplayer lobby: the player joins or leaves a waiting list stored as a Redis sorted
 * set through JedisService, sees the other waiting players in a grid, and challenges or is
 * challenged by one of them. A background thread polls every 1.5 seconds. Each time it takes at
 * most one lobby message from LocalCache.multiplayerLobbyQueue and refetches the list. All UI work
 * is handed to the render thread with Gdx.app.postRunnable. The handshake goes BLOCK_LIST,
 * REQUEST_GAME, START_GAME, CONFIRM_GAME; both sides then reach startGameplay, and
 * processNewScreen pushes the GameplayScreen. The flags mUpdateList, mWaiting, mCancelled and
 * mStartingMatch are shared by the render thread, the worker threads and timers. show/resume start
 * polling, while hide/pause stop it, leave the list and cancel any pending handshake.
 */
package com.lordalin.truco.screens.multiplayer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.enums.ConnectionMode;
import com.lordalin.truco.enums.ConnectionType;
import com.lordalin.truco.enums.DenounceEnum;
import com.lordalin.truco.enums.GameStatus;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.Speech;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.modals.DenounceModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.RequestMatchModal;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.screens.modals.WaitingModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.GridUserList;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.Configuration;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.OldVersionUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiplayerLobbyScreen extends BaseScreen implements InputProcessor {
	
	/**
	 * Set when a handshake is cancelled, times out or the screen is paused; startGameplay and
	 * processNewScreen return early while it is true. Reset to false when a new request is sent or
	 * received.
	 */
	protected boolean mCancelled;
	
	private LoadingModal mLoadingModal;
	private UserInfoModal mUserInfoModal;
	private WaitingModal mWaitingModal;
	private RequestMatchModal mRequestMatchModal;
	/**
	 * A java.util.Timer, so its task runs on its own thread. A new one is created by each
	 * startModalWatchTimer call and cancelled when the user info modal is answered.
	 */
	private Timer mModalTimer;
	private TimerTask mModalTimerTask;
	/**
	 * Written by the polling thread in updateList and read by the runnable it posts to the render
	 * thread.
	 */
	private ArrayList<User> mUsers;
	
	private Group mNoPlayersGroup;
	private DenounceModal mDenounceModal;
	/**
	 * Key of the Redis sorted set that forms the waiting list, read from the "lobby" preference
	 * with a default when it is unset.
	 */
	private String mLobbyString;
	private TextButton.TextButtonStyle mStyle;
	
	private boolean mIsLandscape;
	
	private Profile mProfile;

	private Stage mStage;
	private NotificationsBar mNotificationsBar;
	private GridUserList mGridUserList;

	/**
	 * Profile of the player being challenged or challenging. It is set by clickedUser,
	 * showRequestMatchModal and, if still null, startGameplay, and is used later by cancel,
	 * denounce and pause paths.
	 */
	private Profile mFutureOpponent;
	
	/**
	 * True while this player's own entry is in the waiting list; addOrLeaveList toggles it.
	 */
	protected boolean mWaiting;
	
	private boolean mRunThread;
	/**
	 * The loop runs only while this field still points to itself, so when resumeGame starts a new
	 * thread, an older one exits at its next check.
	 */
	private volatile Thread mLobbyUsersThread;

	/**
	 * libGDX timer giving the accepting side 30 seconds for the match to start.
	 */
	private com.badlogic.gdx.utils.Timer startGameTimer;
	
	private CPU mOpponent;
	private User mUser;
	/**
	 * True on the side that received START_GAME, that is, the challenger.
	 */
	private boolean mIamHost;
	private boolean mFastMatch;
	
	private RegionEnum mRegion;
	
	/**
	 * False while a profile view is pending (BLOCK_LIST sent or received). It stops list refreshes
	 * and blocks addOrLeaveList until a release, cancel or timeout sets it back.
	 */
	protected boolean mUpdateList;
	/**
	 * Set after accepting a request. resumeGame reports a failed start and clears it, and
	 * checkForCancelledMatch uses it to notify the opponent.
	 */
	protected boolean mStartingMatch;
	private TextButton mAddButton;

	
	/**
	 * Builds the whole UI and every modal callback at once, makes sure the truco service is
	 * running, and starts a fast-match search right away when fastMatch is set. Polling does not
	 * start here but in show().
	 */
	public MultiplayerLobbyScreen(boolean fastMatch, RegionEnum region) {
		mRegion = region;
		mFastMatch = fastMatch;
		
		mProfile = Profile.getProfile();
		Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
		mStage = new SingleTouchStage(Tools.getViewport());
		stage = mStage;
		mLobbyString = prefs.getString("lobby", "waiting_shot_b");

		LogUtil.i("Lobby string is: " + mLobbyString);
		
		mIsLandscape = Tools.isLandscape();
		
		Tools.addMenuBackground(mStage);
		
		if (!mIsLandscape) {
			Tools.addDarkHeader(mStage, Tools.getString("lobby"));
		}
		
		// The lobby depends on this service running; the polling loop also restarts it if it
		// stops.
		if (!ScreenManager.getTrucoService().isRunning()) {
			ScreenManager.getTrucoService().start();
		}
		
		// nav bar
		Image bottomBar = (Image)mStage.getRoot().findActor("bottom_bar");
		
		// styles
		mStyle = new TextButton.TextButtonStyle();
		mStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button"));
		mStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_over"));
		mStyle.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_disabled"));
		mStyle.font = AssetsHandler.getInstance().findBitmapFont("button_font");
		mStyle.disabledFontColor = Color.GRAY;
		mStyle.fontColor = Color.WHITE;
		
		// adds the button
		mAddButton = new TextButton(Tools.getString("add_me"), mStyle);
		mAddButton.getLabel().setFontScale(0.85f);
		
		
		// buttons
		mAddButton.setName("add_button");
		// Extra bottom padding on medium and low density screens only; other densities keep the
		// default.
		if (Tools.isMedDensity()) {
			mAddButton.padBottom(Tools.getScreenPixels(20));
		} else if (Tools.isLowDensity()) {
			mAddButton.padBottom(Tools.getScreenPixels(25));
		}
		// In landscape the button sits 10 scaled pixels below the top edge. In portrait it is
		// placed relative to the bottom bar, which is only read in this branch.
		if (mIsLandscape) {
			mAddButton.setPosition(mStage.getWidth()/2 - mAddButton.getWidth()/2, mStage.getHeight() - mAddButton.getHeight() - Tools.getScreenPixels(10));
		} else {
			mAddButton.setPosition(mStage.getWidth()/2 - mAddButton.getWidth()/2, bottomBar.getY() - mAddButton.getHeight() + Tools.getScreenPixels(10));
		}

		mAddButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playMenuClick();
				// Without a connection the shared list cannot be changed, so a modal is shown
				// instead of toggling.
				if (!JedisService.isShotConnected()) {
					Tools.showDisconnectedModal(mStage);
					return;
				}
				addOrLeaveList();
			}
		});
		
		Gdx.app.getPreferences("PREFS_TRUCO");
		
		ImageButton btn = Tools.addIOSBackButton(mStage);
		btn.setY(mStage.getHeight() - btn.getHeight() - Tools.getScreenPixels(40));
		
		mStage.addActor(mAddButton);
		
		mNoPlayersGroup = new Group();
		Image roundImage = new Image(AssetsHandler.getInstance().findRegion("round_box"));
		mNoPlayersGroup.addActor(roundImage);
		
		BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone");
		Label.LabelStyle labelStyle = new Label.LabelStyle(font, new Color(210f/255f, 208f/255f, 205f/255f, 1f));
		final Label waitingLbl = new Label(Tools.getString("no_players_waiting"), labelStyle);
		waitingLbl.setWrap(true);
		waitingLbl.setAlignment(Align.center);
		waitingLbl.setBounds(0, 0, roundImage.getWidth(), roundImage.getHeight());
		if (Tools.isLowDensity()) {
			waitingLbl.setY(waitingLbl.getY() + Tools.getScreenPixels(8));
		}
		
		mNoPlayersGroup.addActor(waitingLbl);
		// The "no players" box is centered horizontally, 200 scaled pixels below the add button,
		// and ignores touches so it cannot block the grid.
		mNoPlayersGroup.setPosition(mStage.getWidth()/2-roundImage.getWidth()/2, mAddButton.getY() - Tools.getScreenPixels(200));
		mNoPlayersGroup.setTouchable(Touchable.disabled);
		mStage.addActor(mNoPlayersGroup);
		
		mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);

		mUserInfoModal = new UserInfoModal(mStage);
		mWaitingModal = new WaitingModal(mStage);
		mRequestMatchModal = new RequestMatchModal(mStage);
		mDenounceModal = new DenounceModal(mStage);
		
		// Old-format opponents are only marked as denounced locally. For others, the matching
		// counter is raised by one, and in test mode or on a super-admin account all four counters
		// are set to 1999. The profile is saved, the local flag hides the denounce option on later
		// views, and the total is written as the score in the "denounces" sorted set on a worker
		// thread.
		mDenounceModal.positiveCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object object) {
				Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
				if (OldVersionUtils.isOldProfile(mFutureOpponent)) {
					LogUtil.i("Is old profile. Avoid the denounce.");
					prefs.putBoolean("prefs_denounce_key_" + mFutureOpponent.emailId, true);
					prefs.flush();
					mDenounceModal.close();
					return;
				}

				final DenounceEnum denounceEnum = (DenounceEnum)object;
				switch (denounceEnum) {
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
				if (Configuration.testMode || Tools.isSuperAdminDeviceAccount()) {
					mFutureOpponent.denouncesName = 1999;
					mFutureOpponent.denouncesCheat = 1999;
					mFutureOpponent.denouncesAvatar = 1999;
					mFutureOpponent.denouncesLanguage = 1999;
				}
				ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.DENOUNCE.toString(), "Type", denounceEnum.toString());
				
				// save the Profile
				mFutureOpponent.saveInRedis();
				mDenounceModal.close();
				
				prefs.putBoolean("prefs_denounce_key_" + mFutureOpponent.emailId, true);
				prefs.flush();

				Thread t = new Thread() {
					@Override
					public void run() {
						JedisService.zadd("denounces", mFutureOpponent.getTotalDenounces(), mFutureOpponent.emailId);
					};
				};
				t.start();
				
				Tools.addDenouncer(denounceEnum, mFutureOpponent.emailId);
			}
			
		};

		mGridUserList = new GridUserList(mStage);
		// Clicking yourself is refused, and so is clicking anyone while you are in the waiting
		// list. Any exception, for example from a user without a profile, is swallowed and the
		// click does nothing.
		mGridUserList.callback = new Callback<Object>() {

			@Override
			public void onCallback(Object object) {
				final User user = (User)object;
				try {
					if (mProfile.emailId.equals(user.profile.emailId)) {
						mNotificationsBar.show(Tools.getString("auto_challenge_denied"));
						return;
					}
					if (mWaiting) {
						mNotificationsBar.show(Tools.getString("challenge_denied_waiting"));
					} else {
						clickedUser(user);
					}
				} catch (Exception e) {
					return;
				}
			}
			
		};
		// Both waiting modal endings set mCancelled first, so a START_GAME or CONFIRM_GAME
		// arriving late does not start a match.
		mWaitingModal.closeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object object) {
				LogUtil.i("CLOSE WAITING MODAL");
				mCancelled = true;
				cancelWaitingClicked((Profile)object);
			}
			
		};
		mWaitingModal.completeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object object) {
				LogUtil.i("TIME IS OVER FOR WAITING");
				mCancelled = true;
				timeOver((Profile)object);
			}
		};

		
		mUpdateList = true;
		
		if (mFastMatch) {
			startFastMatchCheck();
		}
		
		mNotificationsBar  = new NotificationsBar(mStage);
	}

	/**
	 * Releases the opponent, putting them back in the list, then tells them the game is cancelled
	 * and closes the modal.
	 */
	protected void cancelWaitingClicked(Profile profile) {
		mUpdateList = true;
		mWaitingModal.cancelProgressAction();
		releaseAndAddOpponent(profile);
		sendMessage(profile, GameStatus.CANCEL_GAME);
		closeWaitingModal();
	}

	/**
	 * Same steps as a manual cancel, plus a notice naming the opponent who did not answer in time.
	 */
	protected void timeOver(Profile profile) {
		closeWaitingModal();
		mUpdateList = true;
		sendMessage(profile, GameStatus.CANCEL_GAME);
		mNotificationsBar.show(Tools.getString("opponent_no_answer_in_time", profile.getFirstName()));
		releaseAndAddOpponent(profile);
	}

	/**
	 * On a worker thread, takes the last player in the waiting list and claims them with zrem.
	 * Only one caller's zrem returns true, so two searchers cannot take the same player. With no
	 * player, or a lost claim, the player is added to the list instead (mWaiting starts false, so
	 * addOrLeaveList adds). Otherwise the code sends BLOCK_LIST and skips the info modal: its
	 * watch timer is cancelled at once and the request goes straight out through showWaitingModal.
	 */
	private void startFastMatchCheck() {
		mLoadingModal.show(Tools.getString("searching_opponents"));
		
		Thread t = new Thread() {
			@Override
			public void run() {
				User lastUser = JedisService.getLastPlayerInWaitingList(mLobbyString);
				LogUtil.i("User: " + lastUser);
				
				if (lastUser != null) {
					
					// removes the user ASAP
					boolean removed = JedisService.zrem(mLobbyString, lastUser.profile.emailId);
					LogUtil.i("removed: " + removed);
					
					if (!removed) {
						lastUser = null; // someone else already took this user
					}
				}
				final User selectedUser = lastUser;
				Gdx.app.postRunnable(new Runnable() {
					
					@Override
					public void run() {
						mLoadingModal.close();
						if (selectedUser == null) {
							mNotificationsBar.show(LanguagesManager.getInstance().getString("no_opponents_found"));
							addOrLeaveList();
						} else {
							sendMessage(selectedUser.profile, GameStatus.BLOCK_LIST);
							mUpdateList = false;
							startModalWatchTimer(selectedUser.profile);
							mUserInfoModal.close();
							mModalTimer.cancel();
							showWaitingModal(selectedUser);
						}
					}
				});
			};
		};
		t.start();
	}

	/**
	 * Clears both local queues, so messages received before this screen started polling are
	 * dropped. Then it loops: one message per pass, a list refresh, a service check and a 1.5
	 * second sleep. With five queued messages, the last is handled about 6 seconds after the
	 * first.
	 */
	private void loadLobbyUsers() {
		mRunThread = true;
		mLobbyUsersThread = new Thread() {
			public void run() {
				LocalCache.multiplayerLobbyQueue.clear();
				LocalCache.multiplayerGameplayQueue.clear();
				LogUtil.i("*** --- Gameplay queue is: " + LocalCache.multiplayerGameplayQueue);
				LogUtil.i("Lobby thread STARTED");
				while (mRunThread && mLobbyUsersThread == this) {
					try {
						checkMessages();
						updateList();
						if (!ScreenManager.getTrucoService().isRunning()) {
							LogUtil.i("MAIN SERVICE THREAD WAS NOT RUNNING...RESTART.");
							ScreenManager.getTrucoService().start();
						}
						Thread.sleep(1500L);
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}// end while
				LogUtil.i("Lobby thread stopped");
			};
		};
		mLobbyUsersThread.start();
	}

	/**
	 * Fetches the list on the polling thread only while mUpdateList is true, so the grid stays
	 * frozen while a profile view is pending. The grid update runs on the render thread, and
	 * z-index 400 keeps the two modals above the refreshed grid.
	 */
	protected void updateList() {
		if (mUpdateList) {
			mUsers = JedisService.getUsersList(mLobbyString, false);
			
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					mNoPlayersGroup.setVisible(mUsers.isEmpty());
					mGridUserList.update(mUsers);
					mRequestMatchModal.setZIndex(400);
					mUserInfoModal.setZIndex(400);
				}
			});
		}
	}

	/**
	 * Takes only one message per call; the rest wait for later passes of the loop.
	 */
	protected void checkMessages() {
		if (!LocalCache.multiplayerLobbyQueue.isEmpty()) {
			final String value = LocalCache.multiplayerLobbyQueue.poll();
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					processMessage(value);
				}
			});
		}
	}

	/**
	 * Expects JSON with "value" naming a GameStatus and "data" holding the sender's profile,
	 * either as a nested object or as a string. An unknown status name makes valueOf throw, and
	 * the message is logged and dropped.
	 */
	private void processMessage(String value) {
		try {
			JSONObject object = new JSONObject(value);
			GameStatus status = GameStatus.valueOf(object.getString("value"));
			LogUtil.i("processMessage: " + value);
			Profile profile = null;
			if (object.get("data") instanceof JSONObject) {
				profile = Profile.toProfile(object.getJSONObject("data").toString());
			} else {
				profile = Profile.toProfile(object.getString("data"));
			}
			
			LogUtil.i("RECEIVED ************ " + status + " ************** RECEIVED");
			switch (status) {
			case ADD_TO_LIST:
				mUpdateList = true;
				break;
			// Another player is viewing this profile, so the list stays frozen until RELEASE_LIST,
			// CANCEL_GAME handling or a refresh turns it back on.
			case BLOCK_LIST:
				LogUtil.i("List blocked");
				mNotificationsBar.show(Tools.getString("viewing_profile", profile.getFirstName()));
				mUpdateList = false;
				break;
			// mCancelled makes any startGameplay or processNewScreen still in progress return
			// early. The notice appears only if a request or waiting modal was open.
			case CANCEL_GAME:
				mLoadingModal.close();
				mCancelled = true;
				LogUtil.i("Opponent canceled the match.");
				if (mRequestMatchModal.isShowing() || mWaitingModal.isShowing()) {
					mNotificationsBar.show(Tools.getString("match_canceled", profile.getFirstName()));
				}
				mRequestMatchModal.close();
				break;
			// The accepting side gets this after its START_GAME and starts as non-host.
			case CONFIRM_GAME:
				startGameplay(profile, false);
				break;
			case REJECT_GAME:
				LogUtil.i("Opponent rejected the match.");
				closeWaitingModal();
				mUpdateList = true;
				mNotificationsBar.show(Tools.getString("match_rejected", profile.getFirstName()));
				break;
			case REQUEST_GAME:
				// just show this Modal if there's none
				if (!mRequestMatchModal.isShowing()) {
					showRequestMatchModal(profile);
				}
				break;
			case RELEASE_LIST:
				LogUtil.i("List unblocked");
				LogUtil.i("Adding myself back to the waiting list...");
				mUpdateList = true;
				releaseList();
				break;
			// The challenger receives START_GAME from the player who accepted. It confirms and
			// starts as host.
			case START_GAME:
				// send a CONFIRM_GAME
				sendMessage(profile, GameStatus.CONFIRM_GAME);
				startGameplay(profile, true);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Puts this player back in the list only if still marked as waiting, using the current time in
	 * milliseconds as the sorted-set score.
	 */
	private void releaseList() {
		// puts me again in the list.
		Thread reAddingThread = new Thread() {
			public void run() {
				if (mWaiting) {
					mWaiting = true;
					mUpdateList = true;
					JedisService.zadd(mLobbyString, System.currentTimeMillis(), mProfile.emailId);
					LogUtil.i("Added myself.");
				}
			}
		};
		reAddingThread.start();
	}

	/**
	 * Prepares the match rather than switching screens. It leaves the list, builds mUser and an
	 * opponent held in a CPU object, closes the modals and shows the loading modal. It then sets
	 * the base screen's loading fields and loads the opponent's voice assets if they are missing.
	 * Speech.valueOf throws for an unknown speech value, and processMessage catches it.
	 */
	private void startGameplay(Profile profile, boolean iamHost) throws JSONException {
		
		if(mCancelled) {
			mUpdateList = true;
			mLoadingModal.close();
			return;
		}
		
		// Keeps an opponent already chosen by this side and only takes the sender's profile when
		// none is set.
		if (mFutureOpponent == null) {
			mFutureOpponent = profile;
		}
		
		LocalCache.multiplayerGameplayQueue.clear();
		leaveWaitingList();
		
		SoundsPlayer.getInstance().pauseMenuMusic();

		LocalCache.connectionMode = ConnectionMode.REDIS;
		
		// moves the control to the GameplayScreen.
		mUser = new User();
		mUser.avatarTextureRegion = LocalCache.imagesCache.get(mFutureOpponent.facebookId);
		mUser.profile = mProfile;
		
		// used CPU as Opponent class
		mOpponent = new CPU();
		// Both sides get the same id -10 here.
		mUser.id = -10;
		mOpponent.id = -10;
		mOpponent.profile = mFutureOpponent;
		
		mWaiting = false;
		updateMainButton();
		
		closeModals();
		mNotificationsBar.cancelAction();

		LogUtil.i("I am hand: " + iamHost);
		mIamHost = iamHost;

		Speech speech = Speech.valueOf(mFutureOpponent.speech);
		
		mLoadingModal.show(Tools.getString("loading"));
		mLoadingResources = true;
		mScreen = 9;

		if (!AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(speech)) {
			AssetsHandler.getInstance().loadSpecificVoiceAssets(speech);
		}
		LogUtil.i("startGamelay() finished here. Loading resources now.");
	}

	/**
	 * Clears this player's own incoming Redis queue on a worker thread each time the screen is
	 * shown.
	 */
	private void emptyQueue() {
		Thread t = new Thread() {
			@Override
			public void run() {
				JedisService.emptyQueue("queue_" + mProfile.emailId);
			}
		};
		t.start();
	}

	private void closeModals() {
		mLoadingModal.close();
		mUserInfoModal.close();
		mWaitingModal.close();
		mWaitingModal.cancelProgressAction();
	}

	/**
	 * Appends a message to the receiver's Redis list on a worker thread. Current profiles use the
	 * "queue_" key with this player's profile JSON as "data". Old-format profiles get another key
	 * and a message built by OldVersionUtils. Because each call starts its own thread, two quick
	 * sends are not guaranteed to arrive in call order.
	 */
	private void sendMessage(final Profile profile, final GameStatus gameStatus) {
		Thread t = new Thread() {
			public void run() {
				try {
					LogUtil.i("SEND ************ " + gameStatus + " ************** SEND");
					JSONObject object = JSONUtils.getObject(MessageType.LOBBY, gameStatus.toString());
					String key = "queue_" + profile.emailId;
					if (OldVersionUtils.isOldProfile(profile)) {
						key = profile.emailId + "_lobby";
						object = OldVersionUtils.tranformToOldLobbyMessage(mProfile, MessageType.LOBBY, gameStatus);
					} else {
						object.put("data", new JSONObject(mProfile.getJson()));
					}
					JedisService.rpush(key, object.toString());
				} catch (Exception e) {
					LogUtil.e(e);
				}
			};
		};
		t.start();
	}

	/**
	 * Claims the clicked user by removing them from the waiting list, which also hides them from
	 * other players. If the removal fails, the user has already left or been taken, and only a
	 * notice is shown.
	 */
	private void clickedUser(final User user) {
		mLoadingModal.show(Tools.getString("loading"));
		
		mFutureOpponent = user.profile;
		
		Thread clickedUserThread = new Thread() {
			public void run() {
				final boolean removed = JedisService.zrem(mLobbyString, user.profile.emailId);
				
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						mNotificationsBar.toFront();
						mLoadingModal.close();
						if(removed) {
							showUserInfoModal(user);
						} else {
							LogUtil.i("Showing notf bar...");
							mNotificationsBar.show(LanguagesManager.getInstance().getString("no_longer_in_lobby", user.profile.getFirstName()));
						}
					}
				});
			};
		};
		clickedUserThread.start();
	}
	
	/**
	 * Freezes both lists (this one locally and the opponent's through BLOCK_LIST) and starts the
	 * 12 second watch timer. Each modal button cancels that timer. The denounce option is offered
	 * only when this device has not already denounced the user.
	 */
	protected void showUserInfoModal(final User user) {
		sendMessage(user.profile, GameStatus.BLOCK_LIST);
		mUpdateList = false;
		startModalWatchTimer(user.profile);
		mUserInfoModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object object) {
				mUserInfoModal.close();
				mModalTimer.cancel();
				showWaitingModal(user);	
			}
		};
		
		mUserInfoModal.negativeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object object) {
				mUserInfoModal.close();
				mModalTimer.cancel();
				cancelRequestDialog(user.profile);
			}
		};
		
		mUserInfoModal.denounceCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object object) {
				mUserInfoModal.close();
				mModalTimer.cancel();
				cancelRequestDialog(user.profile);
				mDenounceModal.show(Tools.getFirstName(user.profile.getName()));
				mDenounceModal.toFront();
			}
		};
		Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
		boolean denounced = prefs.getBoolean("prefs_denounce_key_" + user.profile.emailId, false);
		LogUtil.i("User is: " + user.profile.emailId);
		mUserInfoModal.show(user, Tools.getString("challenge").toUpperCase() + "!", Tools.getString("cancel"), true, !denounced);
	}

	/**
	 * Gets called when the UserInfoModal is dismissed.
	 */
	protected void cancelRequestDialog(Profile profile) {
		mUpdateList = true;
		// A null profile, as when no opponent was chosen, only re-enables list refreshes.
		if (profile != null) {
			releaseAndAddOpponent(profile);
		}
	}

	/**
	 * Sends RELEASE_LIST and puts the opponent back in the waiting list, with the current time as
	 * score. This happens only if their queue holds at most 3 messages: with 3 pending they are
	 * re-added, with 4 they are left out.
	 */
	private void releaseAndAddOpponent(final Profile pProfile) {
		Thread t = new Thread() {
			public void run() {
				if (pProfile == null) {
					return;
				}
				sendMessage(pProfile, GameStatus.RELEASE_LIST);
				if (JedisService.llen("queue_" + pProfile.emailId) <= 3) {
					LogUtil.i("Adding opponent to LOBBY");
					JedisService.zadd(mLobbyString, System.currentTimeMillis(), pProfile.emailId);
				} else {
					LogUtil.i("NOT ADDING USER TO LOBBY");
				}
				
			};
		};
		t.start();
	}

	/**
	 * Clears mCancelled so a START_GAME reply can still start the match, then sends the request
	 * and shows the waiting modal.
	 */
	protected void showWaitingModal(User user) {
		mCancelled = false;
		LogUtil.i("USER: " + user.profile);
		sendMessage(user.profile, GameStatus.REQUEST_GAME);
		mWaitingModal.show(user.profile);
		mWaitingModal.toFront();
	}

	protected void closeWaitingModal() {
		// cancels the waiting modal ticker
		mWaitingModal.cancelProgressAction();
		mWaitingModal.close();
	}

	// ------------------------	REQUEST A MATCH ------------------------------
	private void showRequestMatchModal(final Profile oppProfile) {
		// Only one request is handled at a time; a request arriving while either modal is open is
		// dropped without a reply.
		if (mRequestMatchModal.isShowing() || mWaitingModal.isShowing()) {
			LogUtil.i("REQUEST MODAL ALREADY SHOWING. IGNORE THIS REQUEST.");
			return;
		}
		mCancelled = false;
		mFutureOpponent = oppProfile;
		
		// Accepting sends START_GAME and waits for CONFIRM_GAME, with a 30 second limit set by
		// initStartGameTimer.
		mRequestMatchModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object object) {
				mRequestMatchModal.close();
				mLoadingModal.show(Tools.getString("starting_match"));
				mStartingMatch = true;
				sendMessage(oppProfile, GameStatus.START_GAME);
				initStartGameTimer();
			}
		};
		
		mRequestMatchModal.negativeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object object) {
				rejectGame(oppProfile);
			}
		};
		SoundsPlayer.getInstance().playSound("request_match");
		mRequestMatchModal.show(oppProfile);
	}

	/**
	 * Replies REJECT_GAME, then re-adds this player to the list with a new timestamp; mWaiting is
	 * not changed here.
	 */
	protected void rejectGame(Profile profile) {
		// responds:
		sendMessage(profile, GameStatus.REJECT_GAME);
		// and adds me again
		mUpdateList = true;
		mRequestMatchModal.close();
		
		addToWaitingList();
	}

	/**
	 * After 30 seconds, if the loading modal is still up because no CONFIRM_GAME has arrived, it
	 * is closed with a failure notice. pauseGame stops this timer.
	 */
	protected void initStartGameTimer() {
		startGameTimer = new com.badlogic.gdx.utils.Timer();

		startGameTimer.scheduleTask(new com.badlogic.gdx.utils.Timer.Task() {
			@Override
			public void run() {
				if (mLoadingModal.isShowing()) {
					mNotificationsBar.show(Tools.getString("match_could_not_start"));
					mLoadingModal.close();
				}
			}
		}, 30f);
	}

	/**
	 * Refused while a profile view has the list frozen. The button stays disabled until the Redis
	 * call ends and updateMainButton runs on the render thread to enable it again.
	 */
	protected void addOrLeaveList() {
		if (!mUpdateList) {
			mNotificationsBar.show(Tools.getString("lobby_profile_exit"));
			return;
		}
		mAddButton.setDisabled(true);
		Thread t = new Thread() {
			public void run() {
				if (mWaiting) {
					mWaiting = false;
					mUpdateList = true;
					JedisService.zrem(mLobbyString, mProfile.emailId);
				} else {
					mWaiting = true;
					JedisService.zadd(mLobbyString, System.currentTimeMillis(), mProfile.emailId);
				}
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						updateMainButton();
					}
				});
			}
		};
		t.start();
	}

	private void updateMainButton() {
		String label = Tools.getString(mWaiting ? "exit" : "add_me");
		mAddButton.setText(label);
		mAddButton.setDisabled(false);
	}

	/**
	 * After 12 seconds without an answer, this task closes the user info modal, re-enables the
	 * list and releases the opponent, all on the timer thread. Only the notice is posted to the
	 * render thread.
	 */
	private void startModalWatchTimer(final Profile profile) {
		mModalTimer = new Timer();
		// timer task
		mModalTimerTask = new TimerTask() {

			@Override
			public void run() {
				mUpdateList = true;
				mUserInfoModal.close();
				releaseAndAddOpponent(profile);
				Gdx.app.postRunnable(new Runnable() {

					@Override
					public void run() {
						mNotificationsBar.show(Tools.getString("took_too_much_time"));
					}
					
				});
			}
		};

		// schedules the timer
		mModalTimer.schedule(mModalTimerTask, 12000L);
	}

	private void leaveWaitingList() {
		Thread removeMe = new Thread() {
			@Override
			public void run() {
				LogUtil.i("Removing myself from waiting list");
				JedisService.zrem(mLobbyString, mProfile.emailId);
			}
		};
		removeMe.start();
	}
	
	private void addToWaitingList() {
		Thread removeMe = new Thread() {
			@Override
			public void run() {
				LogUtil.i("Adding myself to waiting list");
				JedisService.zadd(mLobbyString, System.currentTimeMillis(), mProfile.emailId);
			}
		};
		removeMe.start();
	}

	/**
	 * Back/Escape closes the topmost layer first, in this order: friend request modal, denounce
	 * modal, the user info modal's inner panel, then the user info modal, which also releases the
	 * opponent. Only when none is open does it leave the screen.
	 */
	@Override
	public boolean keyUp(int keycode) {
		// closes this screen
		if (keycode == Keys.ESCAPE || keycode == Keys.BACK) {
			Actor actor = mStage.getRoot().findActor("friend_request_modal");
			if (actor != null && actor.isVisible()) {
				actor.setVisible(false);
				return true;
			}
			if (mDenounceModal.isShowing()) {
				mDenounceModal.close();
				return true;
			}
			
			if (mUserInfoModal.isFbShowing()) {
				mUserInfoModal.closeFb();
				return true;
			}
			
			if (mUserInfoModal.isShowing()) {
				mUserInfoModal.close();
				mModalTimer.cancel();
				cancelRequestDialog(mFutureOpponent);
				return true;
			}
			
			closeScreen();
			return true;
		}
		return false;
	}

	private void closeScreen() {
		ScreenManager.getInstance().popScreen();
	}

	/**
	 * The stage is drawn before super.render, and notifications are checked last.
	 */
	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		mStage.act(delta);
		mStage.draw();
		super.render(delta);
		checkNotificactions(delta);
	}
	
	/**
	 * The multiplexer gives the stage first claim on input; keys it does not handle reach keyUp
	 * here.
	 */
	@Override
	public void show() {
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
		emptyQueue();
		resumeGame();
		super.show();
	}
	
	/**
	 * Re-adds this player if they were waiting, since pauseGame removed them. It then starts a new
	 * polling thread, which replaces any older one through the identity check in the loop. If a
	 * match was being started when the screen paused, that start is reported as failed and the
	 * loading state is cleared.
	 */
	private void resumeGame() {
		if (!ScreenManager.getTrucoService().isRunning()) {
			ScreenManager.getTrucoService().start();
		}
		mRunThread = true;
		mUpdateList = true;
		if (mWaiting) {
			addToWaitingList();
		}
		
		loadLobbyUsers();
		
		if (mStartingMatch) {
			mLoadingModal.close();
			mNotificationsBar.show(Tools.getString("match_could_not_start"));
			mLoadingResources = false;
		}
		mStartingMatch = false;
	}

	@Override
	public void hide() {
		pauseGame();
	}

	/**
	 * Undoes everything pending: clears the grid, stops the start timer and releases or cancels an
	 * open user info, waiting or request modal, telling the opponent. Polling stops after its
	 * current sleep, and this player leaves the list.
	 */
	private void pauseGame() {
		if (mUsers != null) {
			mUsers.clear();
			mGridUserList.update(mUsers);
		}
		if (startGameTimer != null) {
			startGameTimer.stop();
		}
		mGridUserList.release();
		
		mCancelled = true;

		if (mUserInfoModal.isShowing()) {
			mUserInfoModal.close();
			mModalTimer.cancel();
			cancelRequestDialog(mFutureOpponent);
		}
		if (mWaitingModal.isShowing()) {
			cancelWaitingClicked(mFutureOpponent);
		}

		if (mRequestMatchModal.isShowing()) {
			sendMessage(mFutureOpponent, GameStatus.REJECT_GAME);
			mRequestMatchModal.close();
		}

		mRunThread = false;
		
		leaveWaitingList();
		checkForCancelledMatch();
	}

	/**
	 * Sends a MATCH_CANCELLED connection message only while a match was starting or loading
	 * resources, and never to old-format opponents.
	 */
	private void checkForCancelledMatch() {
		if (!(mStartingMatch || mLoadingResources)) {
			return;
		}
		if (OldVersionUtils.isOldProfile(mFutureOpponent)) {
			return;
		}
		
		Thread t = new Thread() {
			@Override
			public void run() {
				JSONObject object = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.MATCH_CANCELLED.toString());
				JedisService.rpush("queue_" + mFutureOpponent.emailId, object.toString());
			}
		};
		
		t.start();	
	}

	@Override
	public void pause() {
		super.pause();
		// On desktop, pause and resume leave the lobby running, so the list entry and polling are
		// kept.
		if (Tools.isDesktop()) {
			LogUtil.i("Avoid pause(). Is desktop version.");
			return;
		}
		pauseGame();
	}
	
	@Override
	public void resume() {
		super.resume();
		if(Tools.isDesktop()) {
			LogUtil.i("Avoid pause(). Is desktop version.");
			return;
		}
		resumeGame();
	}
	
	@Override
	public void dispose() {
		mGridUserList.release();
		mStage.dispose();
	}

	@Override
	public boolean keyDown(int keycode) {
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

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void showFriendRequest(final Profile profile) {
		Tools.showFriendRequestModal(this, mStage, mLoadingModal, profile);
	}
	
	@Override
	public void showTournyFriendRequest(final Profile profile) {
		Tools.showTournyFriendRequestModal(this, mStage, mLoadingModal, profile);
	}

	/**
	 * Pushes the GameplayScreen with the state built in startGameplay, unless a cancel arrived in
	 * the meantime. The loading modal and mStartingMatch are cleared in both cases.
	 */
	@Override
	public void processNewScreen() {
		mStartingMatch = false;
		mLoadingModal.close();
		LogUtil.i("processNewScreen");
		LogUtil.i("mCancelled: " + mCancelled);
		if(mCancelled) {
			return;
		}
		SoundsPlayer.getInstance().pauseMenuMusic();
		ScreenManager.getInstance().pushScreen(new GameplayScreen(mUser, mOpponent, Mode.MULTIPLAYER, mRegion, mIamHost));
	}
	
	@Override
	public void cancelFriendRequest(Profile profile) {
		Tools.cancelFriendRequest(mStage, profile);
	}
}
