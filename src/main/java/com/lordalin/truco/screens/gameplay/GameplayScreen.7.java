package com.lordalin.truco.screens.gameplay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.truco.enums.ConnectionType;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.ActionMessage;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.DelayMessage;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.MatchSecurity;
import com.lordalin.truco.model.Notes;
import com.lordalin.truco.model.RectActorGameplay;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.BaseMenu;
import com.lordalin.truco.model.menu.EnvidoMenuBar;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.DealModal;
import com.lordalin.truco.screens.modals.DisconnectedModal;
import com.lordalin.truco.screens.modals.EndOfMatchModal;
import com.lordalin.truco.screens.modals.EnvidoModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.RankingUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.SpeechUtils;
import com.lordalin.truco.utils.Tools;
import java.util.TimerTask;

public class GameplayScreen extends BaseScreen implements InputProcessor{

	private Stage mStage;

	/** The hud group. */
	private Group GROUP_HUD;

	private User mUser;
	private User mOpponent;
	private Match mMatch;
	/** Seconds left in the current turn. */
	public int mRemainingTime;

	private Notes mNotes;
	private EnvidoMenuBar mEnvidoMenuBar;
	private BaseMenu mBaseMenuBar;
	private boolean mGozarActionFlag;
	
	private Label mLabelTimerOpponent;
	private Label mLabelTimerUser;
	
	private TextureRegionDrawable mGreenFrameRegion;
	private TextureRegionDrawable mYellowFrameRegion;
	private Image mUserFrameImage;
	private Image mOpponentFrameImage;
	
	private NotificationsBar mNotificationBar;
	private DisconnectedModal mDisconnectedOppModal;
	/** Main modal to share information with USER. */
	private GenericModal mGenericModal;
	private DealModal mDealModal;
	private EndOfMatchModal mEofMatchModal;
	
	private RectActorGameplay mTimerBarUser;
	private RectActorGameplay mTimerBarOpponent;
	
	private EnvidoModal mEnvidoModal;
	
	private LoadingModal mLoadingModal;
	
	private UserInfoModal mUserInfoModal;
	
	private boolean mUserDisconnected;
	
	private boolean mWaitingCards;
	
	private boolean mProcessedOpponentPlaying;
	
	private int mAutomaticMoves;

	private boolean mAppCrashed;

	private Timer mDealingTimer;

	private String mVoiceFile;
	private long mVoiceLength;
	private long mVoiceTimer;

	private void treatOpponentUnreturnableError() {
		SoundsPlayer.getInstance().playSound("dialog");
		mAppCrashed = true;
		mGenericModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object o) {
				closeScreen();
			}
		};
		mGenericModal.toFront();
		mGenericModal.show(Tools.getString("modal_match_op_error_title"), 
				Tools.getString("modal_match_op_error_body", mOpponent.profile.getFirstName()), 
				LanguagesManager.getInstance().getString("ok"));
	}
	
	private void treatUnreturnableError(Exception e) {
		// A second error while the error modal from an earlier one is still up closes the screen
		// at once instead of stacking another modal.
		if(mAppCrashed && mGenericModal.isShowing()){
			closeScreen();
			return;
		}
		LogUtil.e(e);
		ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", "Treat Unreturnable Error");
		mAppCrashed = true;
		SoundsPlayer.getInstance().playSound("dialog");
		mGenericModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object o) {
				closeScreen();
			}
		};
		mGenericModal.toFront();
		mGenericModal.show(Tools.getString("modal_match_error_title"), 
				Tools.getString("modal_match_error_body"), 
				Tools.getString("ok"));
		// In multiplayer, the opponent is told the match was cancelled so both sides stop.
		if(Tools.isMultiplayer(mMatch.mode)){
			doSendMessage(JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.MATCH_CANCELLED_ERROR.toString()));
		}
	}
	
	/** Places the opponent's card and decides who plays next. */
	private void playOpponentCard(TrucoAction action, Card card) {
		Card lastUserCard = mUser.getLastPlayedCard();
		placeOpponentCardInTable(mMatch.getActualHand(), card);	
		mMatch.trucoActions.add(action);
		
		boolean endOfRound = checkEndOfRound();
		if (endOfRound) {
			return;
		}
		
		/* The logic goes as follows:
		 * if(cards have the same priority and the opponent is not hand){
		 * 		change turns and let the user play
		 * } else if(opponent's card beats or ties the user's one){
		 * 		opponent plays again
		 * } else {
		 * 		change turns
		 * }
		 */
		
		if(lastUserCard != null && card.priority == lastUserCard.priority && !mMatch.isOpponentHand()){
			changeTurns();	
		} else if(lastUserCard != null && lastUserCard.playedInHand >= card.playedInHand 
				&& card.priority.intValue() <= lastUserCard.priority.intValue()){
			mRemainingTime = 30;
			startRegularTimer();
			playOpponent();
		} else {
			changeTurns();				
		}
	}
	
	public void changeTurns() {
		LogUtil.i("**** changeTurns() ****");
		if(mMatch.isMatchOver()){
			LogUtil.i("DO NOT change turns. Match is over!!");
			return;
		}
		
		mMatch.changeTurns();
		mRemainingTime = 30;
		updateAvatars();
		// The game is saved only when the turn passes to the user. Speech is triggered only if the
		// round is still running.
		if(mMatch.isUserTurn()){
			doSaveGame();
			if(!mMatch.endOfRound){
				automaticTriggerTextSpeech(1.5f);
			}
		}
	}
	
	/**
	 * Reports the match to the opponent as ENDED_LOST, marks the opponent for a penalty, and ends
	 * the match as a win for the user.
	 */
	protected void disconnectedTimeIsOver(){
		mDisconnectedOppModal.close();
		mMatch.opponentAbandoned = true;
		// Send multiplayer message
		LogUtil.i("Opponent never came back. You won.");
		doSendMessage(JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.ENDED_LOST.toString()));
		mMatch.penalizeOpp = true;
		showEndOfMatch(true);
	}
	
	/**
	 * Runs once per second. The display, beeps and timeOver() all see the value before the
	 * decrement at the end. Nothing counts down outside multiplayer, or while cards are being
	 * dealt, the round or match is over, or the disconnect modal is up.
	 */
	protected void processTimer(){
		if (!mMatch.endOfMatch && !mMatch.userAbandoned && 
				(mProcessedOpponentPlaying || !Tools.isMultiplayer(mMatch.mode)) 
				&& !mWaitingCards
				&& !mMatch.endOfRound && !mDisconnectedOppModal.isShowing() && Tools.isMultiplayer(mMatch.mode) && !mAppCrashed) {

			Tools.isDesktop();

			Label labelTime;
			
			if(!mMatch.isUserTurn()){
				labelTime = mLabelTimerOpponent;
			} else {
				labelTime = mLabelTimerUser;
			}
			
			if(mRemainingTime > 0){
				labelTime.setText(String.valueOf(mRemainingTime));
				// Beeps on each of the last five seconds, only on the user's own turn.
				if ((mRemainingTime ==5 || mRemainingTime == 1
						|| mRemainingTime == 2 || mRemainingTime == 3 
						|| mRemainingTime == 4) && mMatch.isUserTurn()) {
					playFx("beep");
				}
			} else {
				if(mRemainingTime == 0){
					labelTime.setText(String.valueOf(mRemainingTime));					
				}
				timeOver();
			}
			mRemainingTime--;
		}
	}
	
	/** Host requests the client's timer when 15 seconds remain. */
	private void sendTimeRequest(){
		if(mRemainingTime == 15 && mOpponent.profile.version > 255 
				&& mOpponent.profile.version < 1000
				&& mMatch.iAmHost 
				&& LocalCache.latency < 1000L){
			doSendMessage(JSONUtils.getObject(MessageType.TIMER_REQUEST, mRemainingTime+""));
		}
	}
	
	private void updateAvatars(){
		try{
			if (mMatch.isUserTurn()) {
				mLabelTimerUser.setVisible(true);
				mLabelTimerOpponent.setVisible(false);
				
				mTimerBarUser.setVisible(true);
				mTimerBarOpponent.setVisible(false);
				
				mUserFrameImage.setDrawable(mGreenFrameRegion);
				mOpponentFrameImage.setDrawable(mYellowFrameRegion);
			} else {
				mLabelTimerUser.setVisible(false);
				mLabelTimerOpponent.setVisible(true);
				
				mTimerBarUser.setVisible(false);
				mTimerBarOpponent.setVisible(true);
				
				mUserFrameImage.setDrawable(mYellowFrameRegion);
				mOpponentFrameImage.setDrawable(mGreenFrameRegion);
			}
			// Outside multiplayer, the turn timers are always hidden whoever's turn it is.
			if (!Tools.isMultiplayer(mMatch.mode)) {
				mLabelTimerUser.setVisible(false);
				mLabelTimerOpponent.setVisible(false);
				mTimerBarUser.setVisible(false);
				mTimerBarOpponent.setVisible(false);
			}
		} catch(Exception e){
			// ignored
		}
	}
	

	
	/**
	 * Called every tick once mRemainingTime has reached 0 or gone below it, so the same turn
	 * passes through several phases as the value keeps falling. At 0, with a connection and on the
	 * user's turn, an automatic move is made. From -1 to -5 nothing happens, as a grace period. At
	 * -5 the connection state is recorded so the later message can say who lost signal. From -6 to
	 * -19 a move is retried if connected; otherwise the loading modal is shown. From -8 to -19 a
	 * countdown message is shown. At -20 the match ends.
	 */
	protected void timeOver(){
		boolean connected = Tools.hasConnection();
		if(mEnvidoModal.isShowing()){
			mNotificationBar.close();
		}
		LogUtil.i("Time is over: "+mRemainingTime);
		LogUtil.i("Has connection: "+connected);
		LogUtil.i("User turn: "+mMatch.isUserTurn());
		if(mRemainingTime == 0 && connected && mMatch.isUserTurn()){
			LogUtil.i("Turn time is over. Automatic move.");
			doAutomaticMove();
			return;
		} else if (mRemainingTime == -5) {
			mUserDisconnected = !connected;
		}
		
		if(mRemainingTime < 0 && mRemainingTime > -6){
			LogUtil.i("Ignore  timeOver() for the first 5 secs"); 
			return;
		} else if(mRemainingTime < 0 && mRemainingTime > -20){
			if(connected){
				mLoadingModal.close();
				if(mMatch.isUserTurn()){
					LogUtil.i("Remaining time limit: "+mRemainingTime);
					doAutomaticMove();
					mNotificationBar.close();
				}
			} else {
				mLoadingModal.show(Tools.getString("looking_for_signal"));
			}
			if(mDealModal.isShowing()){
				mNotificationBar.close();
			}
		} 
		if(mRemainingTime < -7 && mRemainingTime > -20){
			String text;
			// Seconds left before the -20 cutoff. For example, at -12 this gives abs(-20 + 12) =
			// 8.
			int dif = Math.abs(-20 - mRemainingTime);
			if(mUserDisconnected){
				text = Tools.getString("user_signal_lost", dif);
			} else {
				text = Tools.getString("opponent_signal_lost", mOpponent.profile.getFirstName(), dif);
			}
			if(mNotificationBar.isShowing()){
				mNotificationBar.updateText(text);
			} else {
				mNotificationBar.fixedShow(text);
			}
		}
		// At -20, whoever still has a connection wins. Without a connection, the user is marked as
		// having abandoned and lost.
		if(mRemainingTime == -20){
			if(connected){
				LogUtil.i("User "+mMatch.getCurrentPlayer()+" has disconnected.");
				mMatch.opponentAbandoned = true;
				showEndOfMatch(true);
			} else {
				LogUtil.i("Disconnected time was >10. YOU LOST!");
				mMatch.opponentAbandoned = false;
				mMatch.userAbandoned = true;
				mMatch.userDisconnected = true;
				showEndOfMatch(false);
			}
		} 
	}
	
	/**
	 * Resets the turn timer, marks the opponent as a bot and swaps its avatar. When it is the
	 * bot's turn, it plays after a 3 s stage delay, posted to the render thread.
	 */
	private void doBotAction(boolean playTurn){
		mRemainingTime = 30;
		mNotificationBar.close();
		mOpponent.bot = true;
		mNotificationBar.show(Tools.getString("user_is_bot", mOpponent.profile.getFirstName()));
		updateOpponentToBot();
		if(playTurn){
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					RunnableAction messagesAction = Actions.run(new Runnable() {
				    	public void run() {
				    		LogUtil.i("WARINING MESSAGE");
				    		playOpponent();
				    	}
				    });
					mStage.addAction(Actions.sequence(Actions.delay(3), messagesAction));
				}
			});
		}
	}
	
	private void updateOpponentToBot(){
		Image opponent_avatar = (Image) GROUP_HUD.findActor("avatarOpponentImage");
		if(opponent_avatar == null){
			LogUtil.i("Could not find avatar for opponent ");
			return;
		} else {
			TextureRegion botRegion = AssetsHandler.getInstance().findRegion("avatar_bot");
			opponent_avatar.setDrawable(new TextureRegionDrawable(botRegion));
		}
	}
	
	/**
	 * Each call counts as a missed turn. On the fourth one against a non-bot opponent, the user is
	 * treated as having abandoned and the match ends as lost. Otherwise the user goes to the deck,
	 * or declines if an envido, truco or flor call is pending, because a pending call must be
	 * answered.
	 */
	protected void doAutomaticMove() {
		// Sends nothing while the Redis connection is down, so a missed turn is not counted during
		// an outage.
		if(!JedisService.isShotConnected() && Tools.isRedis(mMatch.mode)){
			return;
		}
		if (mMatch.envidoShowing) {
			mEnvidoMenuBar.hide(mMatch);
		}
		mAutomaticMoves++;
		LogUtil.i("Automatic moves:" + mAutomaticMoves);
		if (mAutomaticMoves == 4 && !mOpponent.bot) {
			doSendMessage(JSONUtils.getObject(
					MessageType.CONNECTION,
					ConnectionType.ABANDONED.toString()));
			mMatch.userAbandoned = true;
			mMatch.didntPlay5Hands = true;
			mMatch.penalizeOpp = true;
			showEndOfMatch(false);
		} else {
			TrucoAction lastAction = mMatch.getLastAction();
			if (!mMatch.isActionEnvido(lastAction)
					&& !mMatch.isActionTruco(lastAction)
					&& !mMatch.florShowing) {
				LogUtil.i("Automatic MAZO");
				doActionMenuUser(TrucoAction.MAZO);
			} else {
				LogUtil.i("Automatic NO_QUIERO");
				doActionMenuUser(TrucoAction.NOQUIERO);
			}
		}
	}
	
	/**
	 * The start time and length of the voice line are stored so the end-of-round and end-of-match
	 * delays can wait for it to finish.
	 */
	private void addOpponentMessage(TrucoAction action) {
		// Add delay messages
		mVoiceTimer = System.currentTimeMillis();
		mVoiceFile = SpeechUtils.getVoice(mMatch, action, true);
		mVoiceLength = SpeechUtils.getSpeechLength(mVoiceFile);
		
		hideMessageView();

		// Local or bot opponents get a one-second pause before acting, so their move does not
		// appear instantly.
		if (!(Tools.isMultiplayer(mMatch.mode)) || mOpponent.bot) {
			LogUtil.i("Adding delay before action");
			mOpponent.messages.add(new DelayMessage(1.0f));
		}
		if (TrucoAction.NOQUIERO.equals(action)
				|| TrucoAction.QUIERO.equals(action)
				|| TrucoAction.MAZO.equals(action)
				|| (TrucoAction.FLOR.equals(action) &&
					!mUser.hasFlor)) {
			// Flags for flor and contraflor messages 
			float time = 2.0f;
			// A flor the user cannot answer stays on screen for 4 s instead of 2 s, except in fast
			// mode or the MALVINAS region.
			if(TrucoAction.FLOR.equals(action)
					&& !mUser.hasFlor 
					&& !mMatch.fastMode
					&& !RegionEnum.MALVINAS.equals(mMatch.region)){
				time = 4.0f;
			}
			mOpponent.messages.add(new ActionMessage(action,time,mMatch));
			if (Tools.isMultiplayer(mMatch.mode) && !mOpponent.bot) {
				mOpponent.messages.add(new DelayMessage(1.0f));
			}
		} else {
			mOpponent.messages.add(new ActionMessage(action,mMatch));
		}
		LogUtil.i("Adding opponent message: " + action);
	}
	
	private void updateViewPoints(){
		// Points are capped at the match total so the score display never goes past the goal.
		if(mOpponent.points > mMatch.totalPoints){
			mOpponent.points = mMatch.totalPoints;
		}
		if(mUser.points > mMatch.totalPoints){
			mUser.points = mMatch.totalPoints;
		}
		mNotes.updatePoints(mMatch);
	}
	
	private boolean checkEndOfRound() {
		boolean endOfRound = mMatch.checkEndOfRound();
		if(endOfRound){
			updateEndOfRoundPoints();
		}
		return endOfRound;
	}
	
	private void showEndOfRound() {
		LogUtil.i(mMatch.trucoActions);
		LogUtil.i("END OF ROUND. DEAL.");
		
		if(mUserInfoModal != null 
				&& mUserInfoModal.isFbShowing()){
			mUserInfoModal.close();
		}
		
		if(mEofMatchModal.isShowing()){
			LogUtil.i("mEofMatchModal is showing. Avoid deal.");
			return;
		}
		
		cancelRegularTimer();
		if(Tools.isMultiplayer(mMatch.mode)){
			if(mNotificationBar.isFixed()){
				mUserDisconnected = false;
				mNotificationBar.close();
			}
		}
		mMatch.endOfRound = true;

		// Delay in seconds before showing the deal modal
		TrucoAction lastAction = mMatch.getLastAction();
		long deal_msg_length = 0;
		if(mMatch.isActionCard(lastAction)){
			deal_msg_length = 1;
		}
		LogUtil.i("Last action is: "+mMatch.getLastAction());
		
		// The envido card display can extend the delay before the deal modal.
		deal_msg_length = showEnvidoCards(deal_msg_length);
		
		// With no other delay, waits for the rest of the opponent's voice line. The integer
		// division truncates, so 2500 ms left becomes a 2 s wait.
		if(deal_msg_length == 0){
			long elapsed = System.currentTimeMillis() - mVoiceTimer;
			if(elapsed < mVoiceLength){
				deal_msg_length = (mVoiceLength - elapsed) / 1000;
			}
		}
		
		// java.util.Timer runs on its own thread, so the UI work is posted back to the libGDX
		// render thread.
		java.util.Timer timer = new java.util.Timer(); 
		timer.schedule(new TimerTask() {
			public void run() {
				LogUtil.i("Shown!");
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						mUserFrameImage.setDrawable(mYellowFrameRegion);
						mOpponentFrameImage.setDrawable(mYellowFrameRegion);
						mDealModal.show(mMatch);
					}
				});
			}
		}, deal_msg_length * 1000);
	}
	
	protected void doDealCallback(Object object) {
		mDealModal.close();
		cleanAndDeal();
	}
	
	private void showEndOfMatch(boolean userWon){
		showEndOfMatch(userWon, false);
	}
	
	/**
	 * Clears the saved game and sets the lost flag before the early return, so a repeated call
	 * while the end modal is already showing still leaves no resumable game behind. The modal
	 * itself is shown only once.
	 */
	private void showEndOfMatch(final boolean userWon, final boolean completed){
		Tools.removeSavedGame();
		LocalCache.SAVED_GAME = false;
		if(!mMatch.checkIfUserWon()){
			LocalCache.LOST = true;
		}
		if(mEofMatchModal.isShowing()){
			return;
		}

		if(mDealingTimer != null){
			mDealingTimer.stop();
		}
		
		SoundsPlayer.getInstance().pauseGameplayMusic();
		
		LogUtil.i("****** END OF MATCH. ******");
		if(Tools.isMultiplayer(mMatch.mode)){
			cancelRegularTimer();
		}
		Tools.isRedis(mMatch.mode);
		RankingUtils.updateRankings(mMatch);
		if(Tools.isFriendsTourny(mMatch.mode)){
			LocalCache.POP_DETAIL_TOURNY_FRIENDS = true;
			LocalCache.RELOAD_TOURNY_FRIENDS = true;
		}
		mMatch.endOfMatch = true;
		mGozarActionFlag = true;
		mBaseMenuBar.disable();
		long deal_msg_length = 0;
		if(mMatch.isActionCard(mMatch.getLastAction())){
			deal_msg_length = 1;
		}
		if(deal_msg_length == 0){
			long elapsed = System.currentTimeMillis() - mVoiceTimer;
			if(elapsed < mVoiceLength){
				deal_msg_length = (mVoiceLength - elapsed) / 1000;
			}
		}

		deal_msg_length = showEnvidoCards(deal_msg_length);
		
		java.util.Timer timer = new java.util.Timer(); 
		timer.schedule(new TimerTask() {
			public void run() {
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						mEofMatchModal.show(mMatch, userWon);	
					}
				});
			}
		}, deal_msg_length * 1000);
	}
	
	private void applyMatchSecurity(){
		LogUtil.i("Applying match security.");
		MatchSecurity matchSecurity = MatchSecurity.getMatchSecurity(mOpponent.profile.emailId);
		Preferences preferences = Gdx.app.getPreferences("PREFS_TRUCO");
		int lastVerification = preferences.getInteger("prefs_security_date", 0);
		int today = Tools.getTodayAsInt();
		
		// On a later day, an existing record's count is reset to 0. Otherwise today's date is
		// stored.
		if(today > lastVerification && matchSecurity != null){
			matchSecurity.suspiciousMatches = 0;
		} else {
			preferences.putInteger("prefs_security_date", today);
			preferences.flush();
		}
		
		// A match counts as suspicious when the score gap is at least 80% of the match total. For
		// example, with a total of 30 the threshold is 30*80/100 = 24. Integer math rounds the
		// threshold down.
		if(Math.abs(mOpponent.points - mUser.points) >= mMatch.totalPoints*80/100){
			LogUtil.i("Suspicious match! Too much difference.");
			if(matchSecurity == null){
				matchSecurity = new MatchSecurity();
				matchSecurity.emailId = mOpponent.profile.emailId;
				LogUtil.i("No suspicious match found with this user. Create one.");
			} else {
				LogUtil.i("You already had a suspicious match with this user. Increment value");
			}
			matchSecurity.suspiciousMatches++;
		} else {
			LogUtil.i("Match wasn't suspicious.");
		}
		if(matchSecurity != null){
			matchSecurity.saveLocal();
		}
	}
	
	private void checkSecurity(){
		MatchSecurity matchSecurity = MatchSecurity.getMatchSecurity(mOpponent.profile.emailId);
		if(matchSecurity != null){
			// Acts only at exactly 8 or exactly 10 suspicious matches, not above them. At 8 a
			// warning is shown; at 10 the points are halved.
			if(matchSecurity.suspiciousMatches == 8){
				mGenericModal.positiveCallback = null;
				mGenericModal.show(Tools.getString("modal_security_warning_title"), 
						Tools.getString("modal_security_warning_body"), 
						Tools.getString("ok"));
			} else if(matchSecurity.suspiciousMatches == 10){
				reducePointsInHalf();
			} 
		} else {
			LogUtil.i("Match security is null. Dont check anything.");
		}
	}
}
