package com.lordalin.truco.screens.gameplay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.truco.enums.ConnectionType;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.Tag;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.ActionMessage;
import com.lordalin.truco.model.Chat;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.OpponentMessage;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.RectActorGameplay;
import com.lordalin.truco.model.TalkMessage;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.BaseMenu;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.CPUInfoModal;
import com.lordalin.truco.screens.modals.DealModal;
import com.lordalin.truco.screens.modals.DisconnectedModal;
import com.lordalin.truco.screens.modals.EndOfMatchModal;
import com.lordalin.truco.screens.modals.EnvidoModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.ui.SmokeActor;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.RankingUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.SpeechUtils;
import com.lordalin.truco.utils.Tools;
import java.util.ArrayList;
import org.json.JSONObject;

public class GameplayScreen extends BaseScreen implements InputProcessor {

	private Color RED_COLOR;
	private Color YELLOW_COLOR;
	private Color GREEN_COLOR;

	/******************* GUI STUFF ************************/
	protected boolean mInterAd;
	Timer.Task exitTimer;

	private Stage mStage;
	private BaseMenu mBaseMenuBar;
	private DisconnectedModal mDisconnectedOppModal;
	private GenericModal mGenericModal;
	private NotificationsBar mNotificationBar;
	private TextureRegionDrawable mGreenFrameRegion;
	private TextureRegionDrawable mRedFrameRegion;
	private TextureRegionDrawable mYellowFrameRegion;
	private SmokeActor mSmokeActor;
	private RectActorGameplay mTimerBarOpponent;
	private Image mUserFrameImage;
	private RectActorGameplay mTimerBarUser;
	private Chat mChat;

	private void doCheckGameplayMessages() {
		try {
			if (!LocalCache.multiplayerGameplayQueue.isEmpty()) {
				LogUtil.i("GOT MESSAGE IN GAMEPLAY");

				final String value = LocalCache.multiplayerGameplayQueue.poll();

				if (mEnvidoModal.isShowing()) {
					// Sleeping here runs on the caller's thread, not the render thread, so the
					// envido modal can finish before the message is applied. Even after the wait,
					// the message is still posted and processed.
					Thread.sleep(4000);
				} else {
					JSONObject obj = new JSONObject(value);
					MessageType type = MessageType.valueOf(obj
							.getString("type"));

					if (MessageType.GAME.equals(type)) {

						final TrucoAction action = TrucoAction.valueOf(obj
								.getString("value"));

						// A fold that comes before the envido calls is held back 4 seconds so the
						// user can see the envido result before the hand ends.
						if (TrucoAction.MAZO.equals(action)
								&& mMatch.isFoldBeforeEnvidos()) {
							Thread.sleep(4000);
							LogUtil.i("End sleeeping 2. Procesing MAZO now...");
						}

					}
				}

				// The parsed message is handed to the render thread because scene2d actors and the
				// match state are only touched from there.
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {

						processMessage(value);
					}
				});
			}
		} catch (Exception ex) {
			LogUtil.i(ex);
		}
	}

	@Override
	public void render(float delta) {
		try {
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

			// The HUD stage acts before the game stage but draws after it, so HUD elements are
			// painted on top.
			mHUDStage.act(delta);

			// Stage
			mStage.act(delta);
			mStage.draw();
			mHUDStage.draw();
			super.render(delta);

			// A back press while the chat is shrunk restores the chat and clears keyboard focus
			// instead of acting as a back action.
			if (ScreenManager.getPlatformUtils().isKeyBackPressed()
					&& mChat.isShrinked()) {
				mChat.enlargeChat();
				mStage.setKeyboardFocus(null);
			}

			updateMessagesView(delta);

			updateMenu();

			updateTimerBars();

			//Frames
			updateUserFrame();

			if (Tools.isMultiplayer(mMatch.mode)) {

				checkOpponentInPlaying(delta);

				checkDealingCards(delta);

				if (Tools.isBluetooth(mMatch.mode)) {
					checkGameplayMessages(delta);
				} else {
					checkConnection(delta);
				}
			}

		} catch (Exception ex) {
			if (mGenericModal != null)
				treatUnreturnableError(ex);
		}
	}

	private void checkOpponentInPlaying(float delta) {
		// Check o is playing
		if (!mProcessedOpponentPlaying && !Tools.isBluetooth(mMatch.mode)) {
			// The opponent-playing flag is polled every 0.1 s of accumulated frame time. Cards are
			// dealt once, the first time the flag is seen set.
			if (deltaSumPlayingOne >= 0.1f) {
				if (mOpponentPlaying) {
					dealMultiplayerCards();
					mProcessedOpponentPlaying = true;
				}
				deltaSumPlayingOne = 0;
			} else {
				deltaSumPlayingOne += delta;
			}

			if (deltaSumPlaying >= 1f) {
				deltaSumPlaying = 0;
				timoutOppArrival++;

				LogUtil.i("Waiting for opponent in playing time: "
						+ timoutOppArrival);

				// One tick is added per accumulated second, so after 20 seconds without the
				// opponent the match ends as an opponent abandonment won by the user.
				if (timoutOppArrival == 20) {
					mProcessedOpponentPlaying = true;
					// Opponet didnt arrive to the game
					mMatch.userAbandoned = false;
					mMatch.opponentAbandoned = true;
					mLoadingModal.close();
					showEndOfMatch(true);
				}
			} else {
				deltaSumPlaying += delta;
			}
		}
	}

	private float deltaSumPlaying;
	private float deltaSumPlayingOne;
	private float deltaSumLatency;
	private boolean isRed;
	private boolean isGreen;

	private void checkConnection(float delta) {
		// The connection state is sampled every 0.5 s rather than every frame. The lost-connection
		// bar is only managed while the turn timer is still running.
		if (deltaSumLatency >= 0.5f) {
			deltaSumLatency = 0;

			//Check connection on gameplay
			if (mRemainingTime > 0) {
				if (JedisService.isShotConnected()) {
					// The bar is closed only if it is showing the connection-lost text, so other
					// notifications are left alone.
					if (mNotificationBar.isShowing()
							&& mNotificationBar.getText().equals(
									Tools.getString("connection_lost"))) {
						mNotificationBar.close();
					}
				} else {
					mNotificationBar.fixedShow(Tools
							.getString("connection_lost"));
				}
			}
		} else {
			deltaSumLatency += delta;
		}
	}

	public int mRemainingTime;
	/**
	 * Nothing is drawn while a modal or an action card owns the screen, or outside multiplayer.
	 */
	private void updateTimerBars() {
		if (mDisconnectedOppModal.isShowing() || !Tools.isMultiplayer(mMatch.mode) ||
				mDealModal.isShowing() || mActionCardOn) {
			return;
		}

		RectActorGameplay timerActor;
		// The turn lasts 30 seconds and the bar scales linearly. For example, 15 seconds left
		// gives 0.5 of the initial width.
		float percentage = (float) mRemainingTime / 30;

		// Dont update if remaining time out of range
		if (mRemainingTime < 0) {
			return;
		}

		Color color;

		// The thresholds are below 7 s for red, 7–12 s for yellow and 13 s or more for green.
		if (mRemainingTime < 7) {
			color = RED_COLOR;
		} else if (mRemainingTime < 13) {
			color = YELLOW_COLOR;
		} else {
			color = GREEN_COLOR;
		}

		// Only the bar of the player whose turn it is gets updated. The other bar keeps its last
		// width.
		if (mMatch.isUserTurn()) {
			timerActor = mTimerBarUser;
		} else {
			timerActor = mTimerBarOpponent;
		}

		timerActor.setWidth(percentage * timerActor.getInitialWidth());

		timerActor.setColor(color);
	}

	private void updateUserFrame() {

		if (!Tools.isRedis(mMatch.mode)) {
			return;
		}

		// Yellow means cards are being dealt. This check runs before the turn check so it applies
		// during either player's turn.
		if (mWaitingCards || mDealModal.isShowing()) {
			mUserFrameImage.setDrawable(mYellowFrameRegion);
			return;
		} else if (!mMatch.isUserTurn()) {
			return;
		}

		// USER's TURN IF HERE
		if ((JedisService.isSendingMessage && !isRed) || mActionCardOn) {
			mUserFrameImage.setDrawable(mRedFrameRegion);
			isRed = true;
			isGreen = false;
		}

		if (!JedisService.isSendingMessage && !isGreen && !mActionCardOn) {
			mUserFrameImage.setDrawable(mGreenFrameRegion);
			isGreen = true;
			isRed = false;
			mRemainingTime = 30;
			startRegularTimer();
		}

	}

	private final SingleTouchStage mHUDStage;

	private void updateMenu() {

		// The menu is enabled only on the user's own turn, while nothing is being sent and no
		// action card or mic action is active.
		if (mMatch.isUserTurn() && !JedisService.isSendingMessage
				&& !mActionCardOn && !mMatch.doingMic) {
			mBaseMenuBar.update(mMatch);
		} else {
			mBaseMenuBar.disable();
		}
	}
	private void updateMessagesView(float delta) {
		if (!mOpponent.messages.isEmpty()) {

			// Find msg to show
			OpponentMessage message = mOpponent.messages.peek();

			// Each message is shown and added to the chat once, on the first frame, while its
			// remaining time still equals its total time. Action-card actions are not shown here.
			if (message instanceof ActionMessage) {
				ActionMessage actionMessage = (ActionMessage) message;
				if (actionMessage.remainingTime == actionMessage.totalTime
						&& !mMatch.isActionCard(actionMessage.trucoAction)) {
					showMessageView(actionMessage);

					mChat.addOpponentBubble(actionMessage.text);

				}
			} else if (message instanceof TalkMessage) {
				TalkMessage talkMessage = (TalkMessage) message;

				if (talkMessage.remainingTime == talkMessage.totalTime) {

					showMessageView(talkMessage);
					mChat.addOpponentBubble(talkMessage.text);
				}

			}

			// Update remaining time
			if (message.remainingTime > 0) {
				message.remainingTime -= delta;
			} else {
				mOpponent.messages.poll();

				if (message instanceof ActionMessage) {
					ActionMessage action = ((ActionMessage) message);
					mActionMessages.add(action);
				}
			}
		} else if (!mActionMessages.isEmpty()) {
			LogUtil.i("Action m are: " + mActionMessages);
			for (ActionMessage action : mActionMessages) {
				LogUtil.i("Executing Action: " + action);

				executeOpponentVoiceAction(action);
			}
			mActionMessages.clear();
		}
	}

	@Override
	public boolean keyUp(int keycode) {
		// Back key
		if (keycode == 4) {
			if (mAppCrashed) {
				return true;
			}
			if (mDisconnectedOppModal.isShowing()) {
				return true;
			}
			if (mWaitingCards) {
				return true;
			}
			if (mEnvidoModal != null && mEnvidoModal.isShowing()
					&& Tools.isMultiplayer(mMatch.mode)) {
				return true;
			}
			if (mUserInfoModal != null && mUserInfoModal.isFbShowing()) {
				mUserInfoModal.closeFb();
				return true;
			}
			if (mUserInfoModal != null && mUserInfoModal.isShowing()) {
				mUserInfoModal.close();
				return true;
			}
			if (mCPUInfoModal != null && mCPUInfoModal.isShowing()) {
				mCPUInfoModal.close();
				return true;
			}
			if (mGenericModal.isShowing() && !mRematchCancelled) {
				mGenericModal.close();
				return true;
			}
			if (mAdsModal.isShowing()) {
				mAdsModal.close();
				return true;
			}
			if (mChat.isShowing()) {
				mChat.hide();
				return true;
			}
			if (mEofMatchModal.isShowing()) {
				// On the end-of-match modal, back ends the tour if it is over. Otherwise it
				// declines the rematch for multiplayer opponents and then leaves.
				if (mMatch.checkEndOfTour()) {
					loadEndOfGameScreen();
					return true;
				}
				if (Tools.isMultiplayer(mMatch.mode)) {
					doSendMessage(JSONUtils.getObject(MessageType.CONNECTION,
							ConnectionType.REMATCH_CANCELLED.toString()));
				}
				closeScreen();
				return true;
			}
			if (mLoadingModal.isShowing()) {
				return true;
			}
			showExitDialog();
			return true;
		}
		return false;
	}

	@Override
	public void show() {
		ScreenManager.getHandler().showAds(mWithAds);
		// Input goes first to the HUD stage, then to the game stage, then to this screen, which
		// receives the back key.
		Gdx.input.setInputProcessor(new InputMultiplexer(mHUDStage, mStage,
				this));
		LogUtil.i("show!");
		SoundsPlayer.getInstance().initGameplayMusic();
		SoundsPlayer.getInstance().playGameplayMusic();
		Tools.addToPlayingList();
	}

	@Override
	public void hide() {
		LogUtil.i("hide!");
		if (Tools.isTournament(mMatch.mode)) {
			mUser.profile.name = mCachedName;
		}
		try {
			SpeechUtils.disposeSound();
			if (JedisService.isShotAvailable()) {
				Tools.leavePlayingList();
				JedisService.shot.tagListLeave(Tag.Playing_Check);
			}
			ScreenManager.getHandler().showAds(false);
			SoundsPlayer.getInstance().pauseGameplayMusic();
			SoundsPlayer.getInstance().playMenuMusic();
			if (mDealingTimer != null) {
				mDealingTimer.stop();
			}
			mLoadingModal.close();
			cancelRegularTimer();
			LocalCache.POP_DETAIL_TOURNY_FRIENDS = true;
			LocalCache.RELOAD_TOURNY_FRIENDS = true;
		} catch (Exception e) {
		}
	}

	@Override
	public void pause() {
		if (Tools.isDesktop()) {
			LogUtil.i("Avoid pause(). Is desktop version.");
			return;
		}
		super.pause();
		// The pause timestamp is used on resume to charge the time spent off screen against the
		// turn timer.
		mPausedTime = System.currentTimeMillis();
		if (exitTimer != null) {
			LogUtil.i("exitTimer CANCELED!!!");
			exitTimer.cancel();
		}
		pauseGame();
	}

	@Override
	public void resume() {
		super.resume();
		// A resume caused by an interstitial ad is handled here and returns before the gameplay
		// resume logic runs.
		if (ScreenManager.getInstance().resumeFromInterAd && !Tools.isDesktop()) {
			ScreenManager.getInstance().resumeFromInterAd = false;
			if (mInterAd) {
				ScreenManager.getHandler().loadInterstitial();
				ScreenManager.getHandler().showAds(mWithAds);
				doEndOfMatchCallback();
			} else {
				LogUtil.i("POP SCREEN");
				pop();
			}
			return;
		}
		if (mChat.isShrinked()) {
			mChat.enlargeChat();
		}
		if (Tools.isDesktop()) {
			LogUtil.i("Avoid resume(). Is desktop version.");
			return;
		}
		resumeGame();
	}

	private void pauseGame() {
		ScreenManager.getHandler().showAds(false);
		if (mMatchCoulntStart) {
			LogUtil.i("Match couldnt start. Exit pause game.");
			return;
		}
		Tools.leavePlayingList();
		switch (mMatch.mode) {
		case MULTIPLAYER:
		case TOURNY:
		case FRIENDS_TOURNY:
			// The pause count is only increased for Redis-based modes, not for Bluetooth.
			if (Tools.isRedis(mMatch.mode)) {
				mTimesPaused++;
			}
			if (mWaitingCards) {
				LogUtil.i("Dealing process is on. Dont send disconnected message.");
				return;
			}
			if (mMatch.isMatchOver() && !mDisconnectedOppModal.isShowing()) {
				LogUtil.i("Match is over. Don't send disconnected message.");
				if (!Tools.isIOS() && !Tools.isTourny(mMatch.mode)) {
					doSendMessage(JSONUtils.getObject(MessageType.CONNECTION,
							ConnectionType.REMATCH_CANCELLED.toString()));
					LogUtil.i("Cancelled Rematch sent.");
				}
			} else if (Mode.MULTIPLAYER.equals(mMatch.mode)) {
				updateData(mUser, false);
			} else if (Mode.TOURNY.equals(mMatch.mode)) {
				updateDataForTourny(false);
			}
			cancelRegularTimer();
			break;
		case TOURNAMENT:
			updatePrizeTournament(1);
			break;
		default:
			break;
		}
	}

	private void updateData(final User pUser, final boolean restore) {
		// Nothing is recorded for very short matches or for opponents on client version below 330.
		// Because restore uses the same guard, the two calls stay balanced.
		if (mMatch.isMatchTooShort() || mOpponent.profile.version < 330) {
			return;
		}
		if (Mode.MULTIPLAYER.equals(mMatch.mode) && !Tools.isBluetooth(mMatch.mode)) {
			new Thread() {
				@Override
				public void run() {
					LogUtil.remark("updateData");
					int abandonedPoints = RankingUtils.getAbandonedPoints(mMatch);
					if (restore) {
						// Give back what was taken when the match was left
						pUser.profile.multiplayerAbandoned--;
						pUser.profile.multiplayerTotalPlayed--;
						pUser.profile.multiplayerTotalPts += abandonedPoints;
						JedisService.zincrby("weekly_ranking", abandonedPoints,
								pUser.profile.emailId);
					} else {
						pUser.profile.multiplayerAbandoned++;
						pUser.profile.multiplayerTotalPlayed++;
						pUser.profile.multiplayerTotalPts -= abandonedPoints;
						// Points are clamped at zero, and the weekly ranking is then left
						// unchanged. A later restore still adds back the full abandoned points.
						if (pUser.profile.multiplayerTotalPts < 0) {
							pUser.profile.multiplayerTotalPts = 0;
							abandonedPoints = 0;
						}
						JedisService.zincrby("weekly_ranking", -abandonedPoints,
								pUser.profile.emailId);
					}
					JedisService.zadd("ranking", pUser.profile.multiplayerTotalPts,
							pUser.profile.emailId);
					pUser.profile.saveLocal();
					pUser.profile.saveInRedis();
					LogUtil.i("multiplayerAbandoned: " + pUser.profile.multiplayerAbandoned);
					LogUtil.i("multiplayerTotalPlayed: " + pUser.profile.multiplayerTotalPlayed);
				}
			}.start();
		}
	}

	private void updateDataForTourny(boolean restore) {
		if (mMatch.isMatchTooShort() || mOpponent.profile.version < 330) {
			return;
		}
		if (!Mode.TOURNY.equals(mMatch.mode)) {
			return;
		}
		if (restore) {
			Tools.removePreference("prefs_update_public_tourny");
		} else {
			Tools.setPreferenceBool("prefs_update_public_tourny", true);
		}
	}

	private void resumeGame() {
		if (mMatchCoulntStart) {
			LogUtil.i("Match couldnt start. Exit resume game.");
			return;
		}
		if (ScreenManager.getHandler() != null) {
			ScreenManager.getHandler().showAds(mWithAds);
		}
		Tools.addToPlayingList();
		switch (mMatch.mode) {
		case MULTIPLAYER:
		case TOURNY:
		case FRIENDS_TOURNY:
			if (mMatch.isMatchOver()) {
				LogUtil.i("Match is over. Don't send connected message.");
				break;
			}
			if (Mode.MULTIPLAYER.equals(mMatch.mode)) {
				updateData(mUser, true);
			} else if (Mode.TOURNY.equals(mMatch.mode)) {
				updateDataForTourny(true);
			}
			if (!mOpponent.bot) {
				// The milliseconds off screen are converted to whole seconds and subtracted from
				// the turn. For example, 32 s away with 30 s left gives -2.
				int secondsOff = (int) (System.currentTimeMillis() - mPausedTime) / 1000;
				LogUtil.i("TIME OFF SCREEN: " + secondsOff);
				mRemainingTime -= secondsOff;
				LogUtil.i("mRemainingTime: " + mRemainingTime);
				if (mRemainingTime < 0) {
					// Short overrun: play automatically, otherwise the match is abandoned
					if (mRemainingTime > -5) {
						mRemainingTime = 0;
						doAutomaticMove();
						break;
					}
					mMatch.userAbandoned = true;
					mNotificationBar.close();
					showEndOfMatch(false);
					return;
				}
			}
			break;
		case TOURNAMENT:
			updatePrizeTournament(-1);
			break;
		default:
			break;
		}
	}

	/**
	 * Pausing adds 1 to the played count and resuming subtracts it. When offline, the delta is
	 * stored in a preference to be applied later.
	 */
	private void updatePrizeTournament(final int playedDelta) {
		if (tournamentExit) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				if (Tools.hasInternetConnection()) {
					// The key combines a fixed prefix with the tournament email, giving one record
					// per player.
					String key = "prize_tourny_quarantine" + LocalCache.prizeTourny.email;
					int played = LocalCache.prizeTourny.played + playedDelta;
					JedisService.updatePrizeTournyAttribute(key, "played", "" + played);
					LogUtil.i("PrizeToruny updated played to: " + played);
				} else {
					LogUtil.i("No connection: " + playedDelta);
					Tools.setPreferenceInt("prize_tourny_unsaved_data", playedDelta);
				}
			}
		}.start();
	}

	@Override
	public void dispose() {
		LogUtil.i("dispose() called in gameplay");
		mSmokeActor.disponse();
		mStage.dispose();
	}

	@Override
	public void processNewScreen() {
		mLoadingModal.close();
		ScreenManager.getInstance().changeScreen(new EndOfGameScreen());
	}

	private void startRegularTimer() {
	}

	@Override
	public void cancelFriendRequest(Profile profile) {
	}

	public void cancelRegularTimer() {
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return true;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public boolean scrolled(int amount) {
		return false;
	}

	@Override
	public void showFriendRequest(Profile profile) {
	}

	@Override
	public void showTournyFriendRequest(Profile profile) {
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	private CPUInfoModal mCPUInfoModal;

	//Timers

	private boolean mProcessedOpponentPlaying;
	private int timoutOppArrival;

	/****************** LOGIC STUFF *************************/
	private User mUser;
	private String mCachedName;

	private User mOpponent;

	boolean tournamentExit;


	private boolean mMatchCoulntStart;

	private boolean mWaitingCards;

	private boolean mActionCardOn;

	private boolean mRematchCancelled;

	private boolean mAppCrashed;

	private boolean mOpponentPlaying;

	private DealModal mDealModal;
	private Match mMatch;

	private int mTimesPaused;
	private long mPausedTime;
	private ArrayList<ActionMessage> mActionMessages;
	private Timer mDealingTimer;

	private GenericModal mAdsModal;

	private boolean mWithAds;
	private EnvidoModal mEnvidoModal;
	private UserInfoModal mUserInfoModal;
	private LoadingModal mLoadingModal;

	private EndOfMatchModal mEofMatchModal;
}
