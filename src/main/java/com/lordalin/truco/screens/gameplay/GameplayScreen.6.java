package com.lordalin.truco.screens.gameplay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.DelayAction;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.enums.CasualAction;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.ActionMessage;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.Chat;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.OpponentMessage;
import com.lordalin.truco.model.TalkMessage;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.EnvidoMenuBar;
import com.lordalin.truco.model.menu.FlorMenuBar;
import com.lordalin.truco.model.menu.ResponseMenuBar;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.EnvidoModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SpeechUtils;
import com.lordalin.truco.utils.Tools;
import java.util.TimerTask;

public class GameplayScreen extends BaseScreen implements InputProcessor {
	public int mRemainingTime;
	
	
	
    
    private boolean mGozarActionFlag;
	private int mUnreadAlerts = 0;
	private boolean mUserDisconnected;
	
	private boolean mActionCardOn;
	
	private String mVoiceFile;
	private long mVoiceTimer;
	private long mVoiceLength;
	

	
	
	private Chat mChat;
	private ResponseMenuBar mResponseMenuBar;
	private FlorMenuBar mFlorMenuBar;
	
	private Group mMessageGroup;
	private Label mPhraseLabel;
	private Callback<Object> mCallbackEnvidoOpponent;
	private Callback<Object> mCallbackFlorOpponent;
	
	private Match mMatch;
	private User mUser;
	private User mOpponent;

	
	private Group GROUP_HUD;
	private NotificationsBar mNotificationBar;
	private Stage mStage;

	private EnvidoModal mEnvidoModal;
	private EnvidoMenuBar mEnvidoMenuBar;

	private boolean mIsLandscape;

	/**
	 * Applies an action said or played by the opponent to the match and the screen. In multiplayer
	 * against a person the action is recorded here; for the CPU it is not added here.
	 */
	private void executeOpponentVoiceAction(ActionMessage pActionMessage) {
		TrucoAction lTrucoAction = pActionMessage.trucoAction;

		if (Tools.isMultiplayer(mMatch.mode) && !mOpponent.bot) {
			mMatch.trucoActions.add(lTrucoAction);
		}

		mMatch.lastActionUser = mOpponent;
		LogUtil.i("ExecuteOpponentVoiceAction: " + lTrucoAction);
		
		switch(lTrucoAction) {

		case QUIERO:
			mResponseMenuBar.hide();
			mEnvidoMenuBar.update(mMatch);
			
			// Get last action...
			TrucoAction lActionQuiero = mMatch.getLastTrucoEnvidoFlorAction();
			LogUtil.i("getLastTrucoEnvidoFlorAction: " + lActionQuiero);
			
			// The last Truco, Envido or Flor action decides what this QUIERO accepts. If the user
			// did not win the Envido, a false Envido claim is deducted before the modal shows the
			// points.
			if (mMatch.isActionEnvido(lActionQuiero)) {
				if (!mMatch.isUserEnvidoWinner()) {
					mMatch.deductEnvidoLie(mNotificationBar);
				}
				mEnvidoModal.callback = mCallbackEnvidoOpponent;
				mEnvidoModal.show(mMatch, true);
			}
			else if (mMatch.isActionFlor(lActionQuiero)) {
				mEnvidoModal.callback = mCallbackFlorOpponent;
				mEnvidoModal.show(mMatch, false);
			}
			else {
				// The OPPONENT said QUIERO to a TRUCO.
				mMatch.hasTrucoQuiero = mOpponent;
				
				// Get last TRUCO action.
				if (mMatch.opponentStartedTruco()) {
					LogUtil.i("CPU started the TRUCO. Don't change turns.");
					mMatch.trucoStarter = null;
					mRemainingTime = 30;
					startRegularTimer();
					playOpponent();
				}
				else {
					LogUtil.i("USER started the TRUCO. Change turns.");
					mMatch.trucoStarter = null;

					// Wait until the opponent's voice has finished
					long delta = System.currentTimeMillis() - mVoiceTimer;
					// Remaining voice time, never negative. Example: voice length 2000 ms, 500 ms
					// elapsed, so the timer is 1500 ms; after 2500 ms it is 0 and the task runs at
					// once.
					long timer = (delta < mVoiceLength) ? (mVoiceLength - delta) : 0; 
					
		    		// The timer task runs off the render thread, so UI work is posted back with
		    		// Gdx.app.postRunnable. Each call creates a new Timer thread.
		    		new java.util.Timer().schedule( 
		    		        new TimerTask() {
		    		            @Override
		    		            public void run() {
		    		            	Gdx.app.postRunnable(new Runnable() {
		    		                  public void run() {
		    		                      // Code to make changes in UI
		    		                	  changeTurns();
		    		                  }
		    		              });
		    		            }
		    		        }, 
		    		        timer
		    		);
				}
			}
			break;
		case NOQUIERO:
			// Penalize the liar if they said something
			mMatch.sumEnvidoLie(mNotificationBar);
			mMatch.sumTrucoLie(mNotificationBar);

			// Done.
			mResponseMenuBar.hide();
			mEnvidoMenuBar.update(mMatch);
			
			// Get last action...
			TrucoAction lActionNoQuiero = mMatch.getLastTrucoEnvidoFlorAction();
			LogUtil.i("getLastTrucoEnvidoFlorAction: " + lActionNoQuiero);
			LogUtil.i("Got a NOQUIERO response. Truco Actions here: " + mMatch.trucoActions);
			
			if (mMatch.isActionEnvido(lActionNoQuiero)) {
				doEnvidoCallbackOpponent(null);
			}
			else if (mMatch.isActionFlor(lActionNoQuiero)) {
				doFlorCallbackOpponent(null);
			}
			else {
				// The OPPONENT said NOQUIERO to a TRUCO.
				mMatch.trucoStarter = null;
				updateTrucoPoints();
			}
			break;
		case FLOR:
		case CONTRA_FLOR:
		case CONTRA_FLOR_AL_RESTO:
			
			// A user holding Flor must answer it, so the Flor menu is shown and the turn passes.
			// Otherwise the opponent scores the Flor value at once and all Envido and Truco calls
			// are dropped.
			if (mUser.hasFlor) {
				// Reply with the REAL Flor Menu Bar
				mFlorMenuBar.update(mMatch);
				mResponseMenuBar.show(mMatch);
				mFlorMenuBar.show(mMatch);
				
				changeTurns();
			}
			else {
				// Clean the states
				mMatch.removeAllEnvidos();
				mMatch.removeAllTrucos();
				mEnvidoMenuBar.hide(mMatch);
				
				// Update points for the opponent.
				mOpponent.points += TrucoAction.FLOR.winValue;
				updateViewPoints();
				mRemainingTime = 30;
				
				// Reaching totalPoints ends the match here and returns, so no turn change or
				// opponent play follows.
				if (mOpponent.points >= mMatch.totalPoints) {
					// Opponent wins.
					mMatch.penalizeOpp = true;
					showEndOfMatch(false);
					return;
				}
				else {
					mMatch.florStarter = null;
					// The turn goes back to the user only when the user had a call pending.
					// Otherwise the opponent keeps playing.
					if (mMatch.userStartedEnvido() || mMatch.userStartedTruco()) {
						// The user started the ENVIDO or TRUCO. Change turns.
						changeTurns();
						mMatch.trucoStarter = null;
					}
					else {
						// Don't change turns.
						playOpponent();
					} 
				}
			}
			break;
		case ENVIDO:
		case REALENVIDO:
		case FALTAENVIDO:
			
			if (Tools.isMultiplayer(mMatch.mode)) {
				// When the user is hand, a Truco is pending and no Envido starter exists, the
				// opponent answered Truco with Envido. The Envido is credited to the Truco starter
				// and the Truco calls are removed so the modal does not list them.
				if (mMatch.isUserHand() && mMatch.envidoStarter == null && mMatch.trucoStarter != null) {
					// This scenario happens when USER said TRUCO and then OPP responds with ENVIDO. I need to register this.
					LogUtil.i("USER said TRUCO and then OPPONENT said ENVIDO");
					mMatch.envidoStarter = mMatch.trucoStarter;
					// Remove previous TRUCO actions otherwise the envido modal will display truco actions as well.
					mMatch.removeAllTrucos();
					mMatch.trucoStarter = null;
				}
				else if (mMatch.countEnvidoActions() == 1) {
					LogUtil.i("OPPONENT is the first to say ENVIDO.");
					mMatch.envidoStarter = mOpponent;
				}
			}
			
			
			// The menus open only after the opponent's voice has finished, so the user cannot
			// answer over it.
			long delta = System.currentTimeMillis() - mVoiceTimer;
			long timer = (delta < mVoiceLength) ? (mVoiceLength - delta) : 0; 
			
    		new java.util.Timer().schedule( 
    		        new TimerTask() {
    		            @Override
    		            public void run() {
    		            	Gdx.app.postRunnable(new Runnable() {
    		                  public void run() {
    		                      // Code to make changes in UI
    		                	  LogUtil.i("Showing delayed menu");
    		                	  // Menu calculation is done inside update method.
    		            			mEnvidoMenuBar.update(mMatch); 
    		            			mResponseMenuBar.show(mMatch);
    		            			mEnvidoMenuBar.show(mMatch, true);
    		            			
    		            			changeTurns();
    		                  }
    		              });
    		            }
    		        }, 
    		        timer
    		);

			break;
		// TRUCO
		case TRUCO:
		case RETRUCO:
		case VALECUATRO:

			long delta2 = System.currentTimeMillis() - mVoiceTimer;
			long timer2 = (delta2 < mVoiceLength) ? (mVoiceLength - delta2) : 0; 
			
    		new java.util.Timer().schedule( 
    		        new TimerTask() {
    		            @Override
    		            public void run() {
    		            	Gdx.app.postRunnable(new Runnable() {
    		                  public void run() {
    		                      // Code to make changes in UI
    		        			mResponseMenuBar.show(mMatch);
    		        			
    		        			// Only the first Truco of a multiplayer round sets the starter. A
    		        			// RETRUCO or VALECUATRO keeps the original one.
    		        			if (mMatch.trucoStarter == null && Tools.isMultiplayer(mMatch.mode)) {
    		        				mMatch.trucoStarter = mOpponent;
    		        			}
    		        			
    		        			changeTurns();
    		                  }
    		              });
    		            }
    		        }, 
    		        timer2
    		);

			break;
		case MAZO:
			// The opponent folded their cards. 
			if (mMatch.isActionTrucoCalled()) {
				// the opponent folded with Truco called. 
				updateTrucoPoints();
			}
			else {
				// Opponent folded but there was no TRUCO called.
				updateFoldedPoints(mOpponent);
			}
			break;
		// CARTAS
		case CARD_ONE:
			// CARD_ONE to CARD_THREE map to opponent card indexes 0 to 2.
			playOpponentCard(lTrucoAction, mOpponent.cards.get(0));
			break;
		case CARD_TWO:
			playOpponentCard(lTrucoAction, mOpponent.cards.get(1));
			break;
		case CARD_THREE:
			playOpponentCard(lTrucoAction, mOpponent.cards.get(2));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Rebuilds the message banner each time, after removing any earlier one, so two banners never
	 * stack. It starts just above the stage top, at y equal to the stage height.
	 */
	private void createMessageView() {
		if (mMessageGroup != null)
			mMessageGroup.remove();
		
		
		
		// Errors thrown by the banner's actions are logged and tracked, and its actions are
		// cleared, so one bad action does not stop the frame.
		mMessageGroup = new Group() {
			@Override
			public void act (float delta) {
				try {
					super.act(delta);
				} catch (Exception e) {
					LogUtil.i("Exploto con el actor: " + getName());
					ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", "act(), version: " + ScreenManager.getPlatformUtils().getVersionCode() + " || Actor is: " + getName());
					clearActions();
				}
			}
		};
		
		
		Image lBackground = new Image(AssetsHandler.getInstance().findRegion("message"));
		lBackground.setPosition(0, 0);
		mMessageGroup.setHeight(lBackground.getHeight());
		mMessageGroup.setPosition(0, mStage.getHeight());
		
		BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone");
		Label.LabelStyle style = new Label.LabelStyle(font, Color.DARK_GRAY);
		mPhraseLabel = new Label("", style);
		mPhraseLabel.setPosition(0, 0);
		mPhraseLabel.setAlignment(Align.center);
		mPhraseLabel.setBounds(lBackground.getX() + Tools.getScreenPixels(25), lBackground.getY() + Tools.getScreenPixels(5), (lBackground.getWidth() - Tools.getScreenPixels(73)), lBackground.getHeight());

		// Low-density screens move the label up 8 scaled pixels.
		if (Tools.isLowDensity()) {
			mPhraseLabel.setY(mPhraseLabel.getY() + Tools.getScreenPixels(8));
		}
		mPhraseLabel.setWrap(true);
		
		mMessageGroup.addActor(lBackground);
		mMessageGroup.addActor(mPhraseLabel);
		mMessageGroup.setName("mMessageGroup");
		
		GROUP_HUD.addActor(mMessageGroup);
	}
	
	private void showMessageView(final OpponentMessage pMessage) {
		createMessageView();
		
		mPhraseLabel.setText(pMessage.getMessage(mMatch.getUser().profile.getFirstName()));
		
		MoveToAction entrar = Actions.moveTo(0, (mStage.getHeight() - mMessageGroup.getHeight()), 0.2f);
		DelayAction lDelay = Actions.delay(pMessage.totalTime);
		MoveToAction salir = Actions.moveTo(0, mStage.getHeight(), 0.2f);
		
		// The voice plays after the slide-in, and only for action messages.
		Action lSoundAction = new Action() {
			@Override
			public boolean act (float delta) {
				if (pMessage instanceof ActionMessage) {
					SpeechUtils.playOpponentVoice(mMatch, mVoiceFile);
				}
				return true;
			}
		};

		// In landscape mode only the voice is played, without any animation.
		if (mIsLandscape) {
			if (pMessage instanceof ActionMessage) {
				SpeechUtils.playOpponentVoice(mMatch, mVoiceFile);
			}
		}
		// Messages without a display time slide in and stay shown.
		else if (pMessage.totalTime == 0){
			mMessageGroup.addAction(Actions.sequence(entrar, lSoundAction));
		}
		else {
			mMessageGroup.addAction(Actions.sequence(entrar, lSoundAction, lDelay, salir));
		}
	}

	private void hideMessageView() {
		try {
			if (mMessageGroup != null) {
				mMessageGroup.addAction(Actions.sequence(Actions.moveTo(0, mStage.getHeight(), 0.2f), Actions.removeActor()));
			}
		}
		catch (Exception e) {
			// Fallback if queuing the exit animation throws; the banner is removed at once and any
			// further error is ignored.
			try {
				mMessageGroup.remove();
				ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", "hideMessageView, , version: " + ScreenManager.getPlatformUtils().getVersionCode() + ", : " + e);
			} catch (Exception e2) {}
		}
	}	


	/**
	 * After the user settles a Flor, the Flor starter keeps the turn. The user continues through
	 * text speech, and the CPU is made to play when it was the starter.
	 */
	protected void doFlorCallbackUser(Object data) {
		mFlorMenuBar.hide(mMatch);
		updateFlorPoints();
		if (mMatch.userStartedFlor()) {
			LogUtil.i("I started the FLOR. Don't change turns.");
			automaticTriggerTextSpeech(1.5f);
		}
		else {
			LogUtil.i("CPU started the FLOR. Change turns.");
			changeTurns();
			playOpponent();
		}
		mEnvidoModal.close();		
	}

	protected void doFlorCallbackOpponent(Object data) {
		mFlorMenuBar.hide(mMatch);
		updateFlorPoints();
		if (mMatch.opponentStartedFlor()) {
			LogUtil.i("CPU started the FLOR. Don't change turns.");
			mRemainingTime = 30;
			startRegularTimer();
			playOpponent();
		}
		else {
			LogUtil.i("USER started the FLOR. Change turns.");
			changeTurns();
		}
		mEnvidoModal.close();
	}
	
	protected void doEnvidoCallbackUser(Object data) {
		LogUtil.i("doEnvidoCallbackUser()");
		
		// Hide the menu. 
		mEnvidoMenuBar.hide(mMatch);
		
		// Update the points and go on with the game.
		updateEnvidoPoints();
		
		// The user started the Envido and keeps the turn. Speech is not triggered if the Envido
		// points ended the match.
		if (mMatch.userStartedEnvido()) {
			
			// Revive the clock
			mRemainingTime = 30;
			
			LogUtil.i("I started the ENVIDO. Don't change turns.");
			
			// Check whether the envido points ended the match.
			if (mMatch.checkEndOfMatchDueToEnvido()) {
				LogUtil.i("checkEndOfMatchDueToEnvido is true. Do not trigger text speech");
			}
			else {
				automaticTriggerTextSpeech(1.5f);
			}
			
		}
		else {
			// Change turns and play the opponent.
			LogUtil.i("CPU started the ENVIDO. Change turns.");
			changeTurns();
			playOpponent();
		}
		mEnvidoModal.close();
		
	}

	protected void doEnvidoCallbackOpponent(Object data) {
		mEnvidoMenuBar.hide(mMatch);
		updateEnvidoPoints();
		if (mMatch.opponentStartedEnvido()) {
			LogUtil.i("CPU started the ENVIDO. Don't change turns.");
			mRemainingTime = 30;
			startRegularTimer();
			playOpponent();
		}
		else {
			LogUtil.i("USER started the ENVIDO. Change turns.");
			changeTurns();
		}
		mEnvidoModal.close();
	}

	
	
	protected void doActionCardUser(final Group pGroup) {
		// In Redis mode no card is played while a shot is unavailable; the card returns to its
		// place.
		if (!JedisService.isShotAvailable() && Tools.isRedis(mMatch.mode)) {
			placeCardInOriginalPosition(pGroup);
			return;
		}
		
		
		if (mNotificationBar.isFixed()) {
			mUserDisconnected = false;
			mNotificationBar.close();
		}
		
		
		placeUserCardInTable(pGroup);
		
		
		// The card is placed at once, but the game rules wait until JedisService stops sending.
		// This is polled every 500 ms on a helper thread. mActionCardOn is true during the wait.
		if (Tools.isRedis(mMatch.mode)) {
			// Marks that a card play is in progress
			mActionCardOn = true;

			// Wait for the completion of jedis service
			new Thread() {
				@Override
				public void run() {
					while (JedisService.isSendingMessage) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {}
					}
					
					Gdx.app.postRunnable(new Runnable() {
						public void run() {
							postActionCardUser(pGroup);
							mActionCardOn = false;
						}
					});
				}
			}.start();
		}
		else {
			postActionCardUser(pGroup);
		}
	}
	
	private void postActionCardUser(Group pGroup) {
		Card lUserCard = mUser.getCardFromRegion(pGroup);
		
		// The card's been played. User remaining cards have changed. Update possible cards. 
		mMatch.trucoActions.add(lUserCard.getTrucoAction());
		mMatch.updateUserPossibleCards();
		
		// Check end of round. If that's the case we do not need to change turns later on.
		if (checkEndOfRound()) return;
		
		// Equal priority with the opponent as hand gives the opponent the turn.
		Card lOppCard = mOpponent.getLastPlayedCard();
		
		if (lOppCard != null && lUserCard.priority == lOppCard.priority && mMatch.isOpponentHand()) {
			// The cards are equal. Change turns.
			changeTurns();
			playOpponent();
		}
		else {
			// We will not change turns if our card killed the card.
			// Carta MAYOR que la jugada. Avanzar cartilla y seguir jugando.
			if (lOppCard != null && lOppCard.playedInHand >= lUserCard.playedInHand && lUserCard.priority.intValue() <= lOppCard.priority.intValue()) {
				LogUtil.i("Do not change turns. I killed the card. Move again.");
				
				automaticTriggerTextSpeech(1.5f);
			}
			else {
				// The card is less than the opponent's card. Change turns and play the opponent.
				changeTurns();
				playOpponent();
			}
		}
	}
	

	
	
	/**
	 * Delays the opponent's move until its current voice line has finished.
	 */
	protected void playOpponent() {

		// Wait until the opponent's voice has finished
		long delta = System.currentTimeMillis() - mVoiceTimer;
		long timer = (delta < mVoiceLength) ? (mVoiceLength - delta) : 0; 
		
		new java.util.Timer().schedule( 
		        new TimerTask() {
		            @Override
		            public void run() {
		            	LogUtil.i("Delayed opponent play");
		            	Gdx.app.postRunnable(new Runnable() {
		                  public void run() {
		                      // Code to make changes in UI
		                	  doPlayOpponent();
		                  }
		              });
		            }
		        }, 
		        timer
		);

	}
	
	/**
	 * Only the CPU plays here. A human opponent's moves arrive as messages, and nothing is played
	 * once the match or round is over.
	 */
	private void doPlayOpponent() {
		// Do not play anything when the opponent is real (prevent errors).
		if (Tools.isMultiplayer(mMatch.mode) && !mOpponent.bot) {
			return;
		}
		
		// Do not play when the match is over. Even for cpu matches.
		if (mOpponent.points >= mMatch.totalPoints || mUser.points >= mMatch.totalPoints) {
			LogUtil.i("Match is over. Do not play.");
			return;
		}
		
		// Do not play when the round has ended.
		if (mMatch.endOfRound) {
			LogUtil.i("Round is over. Do not play.");
			return;
		}
		
		if (!Tools.isIOS()) {
			// Enviar algun gozar si el oponente va ganando y el chat esta encendido
			int lDiffPoints = mOpponent.points - mUser.points;
			boolean lChatStatus = Gdx.app.getPreferences("PREFS_TRUCO").getBoolean("prefs_chat", true);

			// Gozar solo con mucha diferencia de puntos y con 60% de probabilidad
			if (lDiffPoints >= mMatch.totalPoints / 2 && lChatStatus && MathUtils.random(100) < 60 && mGozarActionFlag) {
				if (RegionEnum.MALVINAS.equals(mMatch.region)) {
					mChat.addOpponentRealBubble(new TalkMessage(CasualAction.GOZAR_BRITISH).getMessage(mUser.profile.getFirstName()));
				}
				else {
					mChat.addOpponentRealBubble(new TalkMessage(CasualAction.GOZAR).getMessage(mUser.profile.getFirstName()));
				}
				mUnreadAlerts++;
				updateChatIcon();
				mGozarActionFlag = false;
			}
		}
		
		TrucoAction lPlay = null;
		Card lRealCard = null;
		// A voice call takes precedence; only without one does the CPU play a card.
		lPlay = ((CPU)mOpponent).executeVoiceAction(mMatch);
		
		if (lPlay == null) {
			lRealCard =  ((CPU)mOpponent).playCard(mMatch);
			// No call and no card means the CPU is stuck. It is logged and tracked, and the move
			// is dropped.
			if (lRealCard == null) {
				
				LogUtil.i("****** Played opponent card is null. ********");
				LogUtil.i("****** Played opponent card is null. ********");
				LogUtil.i("****** Played opponent card is null. ********");
				LogUtil.i("****** Played opponent card is null. ********");
				try {
					LogUtil.i("Cards are: " + ((CPU)mOpponent).cards);
					ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", "version: " + ScreenManager.getPlatformUtils().getVersionCode() + " , Played opponent card is null. CPU cards are: " + ((CPU)mOpponent).cards + ", User cards are: " + mUser.cards + ", Actions were: " + mMatch.trucoActions + ", mode is: " + mMatch.mode + ", user hand is: " + mMatch.isUserHand() + ", opponent is: " + mOpponent.profile.name);
					
				} catch (Exception e) {
					treatUnreturnableError(e);
				}

				return;
			}
			else {
				// Todo ok!
				lPlay = lRealCard.getTrucoAction();
				addOpponentMessage(lPlay);
			}
		}
		else {
			addOpponentMessage(lPlay);
		}
	}
	
	
}
