package com.lordalin.truco.screens.pairs;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.enums.Action2vs2;
import com.lordalin.truco.enums.Gender;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.ActionMessage;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.OpponentMessage;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.EnvidoMenuBar;
import com.lordalin.truco.model.menu.FlorMenuBar;
import com.lordalin.truco.model.menu.YesNoMenuBar;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.EnvidoModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SpeechUtils;
import com.lordalin.truco.utils.Tools;
import java.util.TimerTask;

/**
 * Screen for the two-versus-two truco table: the user plays one seat and CPU players (one of them
 * the user's partner) play the others. The partner's moves are asked to the user through the
 * yes/no bar before they are played.
 */
public class Gameplay2vs2Screen extends BaseScreen implements InputProcessor {

	private int mRemainingTime;
	private boolean mShowingEndOfRound;
	private EnvidoModal mEnvidoModal;
	public YesNoMenuBar mYesNoMenuBar;
	private EnvidoMenuBar mEnvidoMenuBar;
	private FlorMenuBar mFlorMenuBar;
	private boolean mDelayMessage;
	
	private Group mMessageGroup;
	private Label mPhraseLabel;
	
	private String mVoiceFile;
	private long mVoiceTimer;
	private long mVoiceLength;
	
	private float mHeight;
	private void createMessageView(){
		if (mMessageGroup != null){
			mMessageGroup.remove();
		}
		
		// act is wrapped so an exception in any child action is logged and tracked. The group's
		// actions are then cleared instead of letting the frame crash.
		mMessageGroup = new Group(){
			@Override
			public void act(float delta) {
				try {
					super.act(delta);
				} catch(Exception e){
					LogUtil.i("Exploto con el actor: " + this.getName());
					ScreenManager.getPlatformUtils()
					.trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", "act(), version: " + ScreenManager.getPlatformUtils().getVersionCode() + " || Actor is: " + this.getName());
					this.clearActions();
				}
			}
		};
		
		Image actor = new Image(AssetsHandler.getInstance().findRegion("message"));
		actor.setPosition(0, 0);
		
		mMessageGroup.setHeight(actor.getHeight());
		mMessageGroup.setPosition(0, mHeight);
		
		BitmapFont bitmapFont = AssetsHandler.getInstance().findBitmapFont("yanone");
		LabelStyle style = new LabelStyle(bitmapFont, Color.DARK_GRAY);
		mPhraseLabel = new Label("", style);
		mPhraseLabel.setPosition(0, 0);
		mPhraseLabel.setAlignment(Align.center);
		mPhraseLabel.setBounds(actor.getX() + Tools.getScreenPixels(25), actor.getY() + Tools.getScreenPixels(5), actor.getWidth() - Tools.getScreenPixels(73), actor.getHeight());
		if (Tools.isLowDensity()) mPhraseLabel.setY(mPhraseLabel.getY() + Tools.getScreenPixels(8));
		mPhraseLabel.setWrap(true);
		
		mMessageGroup.setName("mMessageGroup");
	}
	
	private void showMessageView(OpponentMessage message){
		createMessageView();
		
		LogUtil.i("Created mesage view.");
		
		String finalMessage = message.getMessage("Che");
		
		mPhraseLabel.setText(finalMessage);

		// Sound plays only in landscape or 2vs2 modes, and only for action messages. In portrait
		// non-2vs2 play, the message's totalTime is read but nothing is scheduled.
		if (mIsLandscape == false && !Tools.is2vs2(mMatch.mode)){
			float totalTime = message.totalTime;
		} else {
			if (message instanceof ActionMessage){
				SpeechUtils.playOpponentVoice(mMatch, mVoiceFile);
			}
		}

	}
	
	private void hideMessageView(){
		try {
			if (mMessageGroup != null){
				// The bar slides back to the off-screen y (mHeight) in 0.2 s, then removes itself
				// from the stage.
				mMessageGroup.addAction(Actions.sequence(Actions.moveTo(0, mHeight, 0.2f), Actions.removeActor()));
			}
		} catch (Exception e){
			LogUtil.e(e);
			try{
			mMessageGroup.remove();
			ScreenManager.getPlatformUtils()
			.trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", "hideMessageView, , version: " + ScreenManager.getPlatformUtils().getVersionCode() + ", : " + e);
			} catch(Exception e1){}
		}
	}
	private TrucoAction nextAction;
	
	protected void doFlorCallbackUser(Object object) {
		mFlorMenuBar.hide(mMatch);
		
		updateFlorPoints();
		
		if (mMatch.userStartedFlor()){
			// Who starts the FLOR is who plays next
			LogUtil.i("I started the FLOR. Don't change turns.");
			// The FLOR starter keeps the turn, so the user just gets a fresh 30-second timer.
			mRemainingTime = 30;
		} else {
			LogUtil.i("CPU started the FLOR. Change turns.");
			if (!mShowingEndOfRound){
				LogUtil.i("CPU started FLOR. Change turns.");
				// The turn goes back to whoever started the FLOR. Nothing moves while the
				// end-of-round view is showing.
				mMatch.turnUser = mMatch.florStarter;
				mMatch.currentTurn = mMatch.getPlayerPosition(mMatch.turnUser);
				updateAvatars();
				playCPU();
			}
		}
		mEnvidoModal.close();
	}

	protected void doFlorCallbackOpponent(Object object) {
		LogUtil.i("doFlorCallbackOpponent()");
		mFlorMenuBar.hide(mMatch);
		updateFlorPoints();
		
		if (mMatch.opponentStartedFlor()){
			mRemainingTime = 30;
			// Who starts the FLOR is who plays next
			
			if (!mMatch.florStarter.equals(mMatch.getPartner())){
				mMatch.turnUser = mMatch.florStarter;
				mMatch.currentTurn = mMatch.getPlayerPosition(mMatch.turnUser);
				updateAvatars();
				LogUtil.i("CPU started the FLOR, but partner wanted.  Change turns back.");
			} else {
				LogUtil.i("CPU started the FLOR. Don't change turns.");
			}
			
			playCPU();
		} else {
			if (!mShowingEndOfRound){
				LogUtil.i("Your team started the FLOR. Change turns.");
				mMatch.turnUser = mMatch.florStarter;
				mMatch.currentTurn = mMatch.getPlayerPosition(mMatch.turnUser);
				updateAvatars();
				
				// The CPU is triggered only when the returned turn is the partner's. If it is the
				// user's, the game waits for input.
				if (mMatch.getPartner().equals(mMatch.turnUser)){
					playCPU();
				}
			}
			LogUtil.i("USER started the FLOR. Change turns.");
		}
		
		mEnvidoModal.close();
	}
	
	private boolean mBotMsg;
	private NotificationsBar mNotificationsBar;
	private Match mMatch;
	private User mUser;
	private boolean mIsLandscape;

	protected void doEnvidoCallbackUser(Object object) {
		mEnvidoMenuBar.hide(mMatch);
		
		updateEnvidoPoints();
		
		if (mMatch.userStartedEnvido()){
			// Who starts the envido is who plays next
				LogUtil.i("I started the ENVIDO. Don't change turns.");
				mDelayMessage = true;
				mRemainingTime = 30;
			
			} else {
				if (!mShowingEndOfRound){
					LogUtil.i("CPU started the ENVIDO. Change turns.");
					mMatch.turnUser = mMatch.envidoStarter;
					mMatch.currentTurn = mMatch.getPlayerPosition(mMatch.turnUser);
					updateAvatars();
					playCPU();
				}
			}

		mEnvidoModal.close();
		
	}

	protected void doEnvidoCallbackOpponent(Object object) {
		mEnvidoMenuBar.hide(mMatch);
		updateEnvidoPoints();
		LogUtil.i("envidoStarter: " + mMatch.envidoStarter);

		if (mMatch.opponentStartedEnvido()){
			mRemainingTime = 30;
			// Who starts the envido is who plays next
			// Switch turn back so he can play
			
			LogUtil.i("OPPONENTS started the ENVIDO. Don't change turns.");
			
			// In multiplayer 2vs2 the turn always returns to the envido starter, even when that is
			// the partner.
			if (!mMatch.envidoStarter.equals(mMatch.getPartner()) || Tools.isMultiplayer2vs2(mMatch.mode)){
				mMatch.turnUser = mMatch.envidoStarter;
				mMatch.currentTurn = mMatch.getPlayerPosition(mMatch.turnUser);
				updateAvatars();
			}
			
			playCPU();
		} else {
			if (!mShowingEndOfRound){
				LogUtil.i("Your team started the ENVIDO. Change turns.");

				mMatch.turnUser = mMatch.envidoStarter;
				mMatch.currentTurn = mMatch.getPlayerPosition(mMatch.turnUser);
				updateAvatars();
				
				if (mMatch.getPartner().equals(mMatch.turnUser)){
					playCPU();
				}
			}
		}
		
		mEnvidoModal.close();
	}

	protected void doActionCardUser(Group card) {
		LogUtil.i("doActionCardUser()");
		LogUtil.i("Actual hand is: " + mMatch.getActualHand());
		
		mBotMsg = false;
		int actualHand = mMatch.getActualHand();
		
		// In multiplayer 2vs2 with no connection, the card goes back to the hand and nothing is
		// recorded.
		if (!Tools.hasConnection() && Tools.isMultiplayer2vs2(mMatch.mode)){
			mNotificationsBar.show(Tools.getString("connection_lost"));
			placeCardInOriginalPosition(card);
			return;
		}
		
		if (mNotificationsBar.isFixed()){
			mNotificationsBar.close();
		}
		
		placeUserCardInTable(card);
		Card cardInTable = mUser.getCardFromRegion(card);
		mMatch.trucoActions.add(cardInTable.getTrucoAction());
		
		// and change turn
		if (!checkEndOfRound()){
			checkForHandWinner(actualHand);
		}
		return;
		
	}
	
	private void checkForHandWinner(int actualHand) {
		LogUtil.i("actualHand: " + actualHand);
		
		User user = mMatch.getHandWinner(actualHand);
		LogUtil.i("handWinner: " + user);
				
		// Check if there is a hand winner to change turn to the winner
		if (user != null){
			// A hand won by the player who just played keeps the turn with that player.
			if (user.equals(mMatch.getCurrentPlayer())){
				mMatch.updateCurrentTurnToPlayer(user);
				
				mRemainingTime = 30;
				LogUtil.i("I won the hand! Play again.");
			} else {
				mMatch.updateCurrentTurnToPlayer(user);
				LogUtil.i("Set the turn to the current hand winner player: " + user);
				LogUtil.i("CURRENT TURN USER: " + mMatch.getCurrentPlayer());
				
				// The round can end from this hand result, so it is checked again before passing
				// the turn.
				if (!checkEndOfRound()){
					changeTurns(false);
				}
			}
			
			updateHandWinnersTexts(user, actualHand);
		} else {
			changeTurns();
		}
		
	}
	
	protected void playCPU(){
		if (mMatch.avoidCpuPlay()){
			LogUtil.i("Avoided playCPU()");
			return;
		}  else {
			LogUtil.i("playCPU()");
		}
		
		// Wait until the current voice has finished
		long diff = (System.currentTimeMillis() - mVoiceTimer);
		long wait = 0;
		if (diff < mVoiceLength) wait = mVoiceLength - diff;
		
		// A new java.util.Timer is created on every call, so doPlayCPU runs on that timer's
		// thread, not the render thread.
		new java.util.Timer().schedule( 
		        new TimerTask() {
		            @Override
		            public void run() {
		            	doPlayCPU();
		            }
		        }, 
		        wait 
		);
	}
			
	private boolean checkTrucoInSecond;

	private void doPlayCPU() {
		// The match state may have changed during the wait, so the avoid and user-turn checks are
		// repeated here after the timer fires.
		if (mMatch.avoidCpuPlay()) return;
		if (mMatch.isUserTurn()){
			LogUtil.i("Is user turn. Abort opponent play.");
			return;
		}
		
		LogUtil.i("--------doPlayOpponent---------");
		
		if (mMatch.getPlayer(1).points >= mMatch.totalPoints || mUser.points >= mMatch.totalPoints){
			LogUtil.i("Match is over. Do not play.");
			return;
		}
		
		if (mMatch.endOfRound){
			LogUtil.i("Round is over. Do not play.");
			return;
		}
		
		CPU opponent = (CPU)mMatch.getCurrentPlayer();
		nextAction = null;
		LogUtil.i("Current player: " + opponent);
		LogUtil.i("Current partner: " + mMatch.getPartner());
		// Opponents, and the partner once the user has gone to the mazo, decide on their own. Only
		// the partner's moves go through the checks below.
		if (!opponent.equals(mMatch.getPartner()) || mMatch.getUser().mazo){
			nextAction = opponent.executeVoiceAction(mMatch);
			doOppAction(nextAction);
			return;
		}
		

		nextAction = null;
		// Play partner moves
		if (mMatch.getActualHand() == 1 && !mMatch.isEnvidoPlayed() && (mMatch.countFlorActions() == 0 || (mMatch.countFlorActions() == 1 && mMatch.getUser().hasFlor && !opponent.alreadySaidFlor))){
			if (opponent.hasFlor && mMatch.withFlor){
				nextAction = opponent.executeVoiceAction(mMatch);
				if (nextAction != null){
					doOppAction(nextAction);
					return;
				}
			}
		}
		
		// Each step runs only if no earlier step opened the yes/no bar. This keeps two questions
		// from stacking, and the open callback owns the next move.
		if (!mYesNoMenuBar.isShowing()){
			if (!opponent.bot) checkFlorResponseAction(opponent);
		}
		if (!mYesNoMenuBar.isShowing()){
			if (!opponent.bot) checkEnvidoStarterAction(opponent);
		}
		if (!mYesNoMenuBar.isShowing()){
			if (!opponent.bot) 	checkEnvidoResponseAction(opponent);
		}
		if (!mYesNoMenuBar.isShowing()){
			if (!opponent.bot) 	if (Tools.isMultiplayer2vs2(mMatch.mode)) checkTrucoResponseAction(opponent);
		}
		
		// Only one of the three card checks can act, because each one returns unless the actual
		// hand is 1, 2 or 3 respectively. Each also returns if nextAction is already set.
		if (!mYesNoMenuBar.isShowing()) checkFirstPositionCards(opponent);
		
		if (!mYesNoMenuBar.isShowing()) checkSecondPositionCards(opponent);
		
		if (!mYesNoMenuBar.isShowing()) checkThirdPositionCards(opponent);
		
		return;
	}
	
	private void checkFirstPositionCards(CPU opponent) {
		// Runs only for the first hand. sayWantTruco stays true only when the partner holds a card
		// worth asking about. Lower priority values mean stronger cards here.
		if (nextAction != null) return;
		
		int actualHand = mMatch.getActualHand();
		
		if (actualHand > 1){
			return;
		}
		
		boolean sayWantTruco = true;
		
		
		// The "o"/"a" suffix is passed to the phrase lookup to match the partner profile's gender.
		String gender = "o";
		if (opponent.profile.gender.equals(Gender.FEMALE.toString())){
			gender = "a";
		}
		
		Card highestCard = opponent.getHighestCard();
	
		// CHECK ROUND		
		if (mMatch.iAmFirstPosition()){
			// In first position, a highest card with priority above 7, or no card at all, means
			// there is nothing strong enough to offer. The partner just announces a low card.
			if (highestCard == null || highestCard.priority > 7){
				sayWantTruco = false;
				mMatch.add2vs2Message(SpeechUtils.getPhrase("throw_low_card", gender, 11));
			}
		} else if (mMatch.iAmSecondPosition()){
			// Check that partner is not winning
			Card significantCard = mMatch.getPreviousPlayer().getHandCard(1);
			
			// In second position, the card is worth offering only if it beats the previous
			// player's first-hand card (strictly lower priority) and its priority is at most 6. A
			// missing card on either side also cancels the offer.
			if (significantCard == null || highestCard == null || highestCard.priority >= significantCard.priority || highestCard.priority > 6){
				sayWantTruco = false;
				mMatch.add2vs2Message(SpeechUtils.getPhrase("throw_low_card", gender, 11));
			}
		} else {
			sayWantTruco = false;
		}
		
		if (mMatch.isActionTalked(TrucoAction.TRUCO)) sayWantTruco = false;
		
		if (sayWantTruco){
			final String msg = SpeechUtils.getPhrase("throw_high_card", 4);

			// With medium cards, a two or three, or failing that a seven, is offered instead of
			// the top card. That keeps the strongest card for later hands.
			if (opponent.hasMediumCards()){
				highestCard = opponent.getTwoOrThree();
				
				if (highestCard == null){
					highestCard = opponent.getSeven();
				}
				
			}
			
			final Card finalCard = highestCard;
			
			// Ask if user wants to play his world card
			
			mYesNoMenuBar.callback = new Callback<Object>() {
				@Override
				public void onCallback(Object user) {
					Action2vs2 action = (Action2vs2)user;
					mMatch.addUser2vs2Message(action.value);

					mYesNoMenuBar.hide();
					
					switch(action){
					case YES:
						// YES plays the offered card and NO plays the lowest card. Any other
						// answer leaves nextAction null.
						nextAction = finalCard.getTrucoAction();
						break;
					case NO:
						nextAction = opponent.getLowestCard().getTrucoAction();
						break;
					default:
						break;
					}
					
					doOppAction(nextAction);
					return;
				}
			};
			
			// When showYesNoMenu returns false, no question is shown. The move goes straight to
			// doOppAction with the current nextAction, which can still be null.
			if (!showYesNoMenu(msg)){
				doOppAction(nextAction);
			}
			
		} else {
			doOppAction(nextAction);
		}
		
	}

	private void checkSecondPositionCards(CPU opponent) {
		if (nextAction != null) return;
		if (mMatch.getActualHand() != 2){
			return;
		}
		
		boolean callTruco = false;
		Card highestCard = opponent.getHighestCard();
		
		String trucoMessage = "";
		
		// SECOND HAND CARD
		if (mMatch.isUserHandWinner(1)){
			if (!mMatch.isActionTrucoCalled()){
				nextAction = TrucoAction.TRUCO;
				callTruco = true;
				trucoMessage = SpeechUtils.getPhrase("say_truco_question", 7);
			}
		} else {
			// Throw high card
			if (highestCard != null && highestCard.priority <= 5 && mMatch.iAmFirstPosition(1)){
				callTruco = true;
				nextAction = highestCard.getTrucoAction();
				trucoMessage = SpeechUtils.getPhrase("throw_high_card", 4);
			}
		}
		
		if (callTruco){ 
			// Setting this flag stops the third hand from proposing truco again in the same round.
			// Nothing in this file clears it.
			checkTrucoInSecond = true;
			mYesNoMenuBar.callback = new Callback<Object>() {

					@Override
					public void onCallback(Object user) {
						Action2vs2 action = (Action2vs2)user;
						mMatch.addUser2vs2Message(action.value);

						mYesNoMenuBar.hide();
						switch(action){
						case YES:
							// nextAction may be the TRUCO call or a card. On YES, a TRUCO call is
							// recorded with the partner as starter and last actor, and a card is
							// simply played. On NO, the truco is dropped (null) and a card is
							// replaced by the lowest card.
							if (mMatch.isActionTruco(nextAction)){
								mMatch.trucoActions.add(nextAction);
								mMatch.trucoStarter = mMatch.getPartner();
								mMatch.lastActionUser = mMatch.getPartner();
							}
							break;
						case NO:
							if (mMatch.isActionTruco(nextAction)){	
								nextAction = null;
							} else {
								nextAction = opponent.getLowestCard().getTrucoAction();
							}
							break;
						default:
							break;
						}
						
						doOppAction(nextAction);
						return;
					}
			};
			
			if (!showYesNoMenu(trucoMessage)){
				doOppAction(nextAction);
			}
			
		} else {
			doOppAction(nextAction);
		}
	}

	private void checkThirdPositionCards(CPU opponent) {
		if (nextAction != null) return;
		if (mMatch.getActualHand() != 3){
			return;
		}
		
		boolean callTruco = false;

		String trucoMessage = "";

		// THIRD HAND CARD
		
		if (!mMatch.isActionTrucoCalled() && mMatch.getUser().getHandCard(3) == null && !checkTrucoInSecond){
			trucoMessage = SpeechUtils.getPhrase("say_truco_question", 7);
			callTruco = true;
			nextAction = TrucoAction.TRUCO;
		}

		if (callTruco){ 
			mYesNoMenuBar.callback = new Callback<Object>() {

					@Override
					public void onCallback(Object user) {
						Action2vs2 action = (Action2vs2)user;
						mMatch.addUser2vs2Message(action.value);

						mYesNoMenuBar.hide();
						switch(action){
						case YES:
							mMatch.trucoActions.add(nextAction);
							mMatch.trucoStarter = mMatch.getPartner();
							mMatch.lastActionUser = mMatch.getPartner();
							
							break;
						case NO:
							nextAction = null;	
							break;
						default:
							break;
						}
						
						doOppAction(nextAction);
						return;
					}
			};
			
			if (!showYesNoMenu(trucoMessage)){
				doOppAction(nextAction);
			}
			
		} else {

			doOppAction(nextAction);
		}
	}
		
	private void checkFlorResponseAction(CPU opponent) {
		// Nothing to answer if no truco action exists yet. Only a flor-type last action continues
		// past the next check.
		if (mMatch.trucoActions.isEmpty()) return;
		
		int size = mMatch.trucoActions.size();
		TrucoAction lastAction = mMatch.trucoActions.get(size - 1);
		
		// If the last truco action is not flor, don't continue
		if (!mMatch.isActionFlor(lastAction)){
			return;
		}
		
		// When the partner already sang FLOR and the last action is that plain FLOR, there is
		// nothing left for it to answer.
		if (TrucoAction.FLOR.equals(lastAction) && opponent.alreadySaidFlor){
			LogUtil.i("CPU already said FLOR and last action is FLOR. Abort this");
			return;
		}
		
		// The question appears only when someone on the user's team has flor. With its own flor,
		// the partner shows its points; otherwise it asks whether the user has flor.
		if (mMatch.getUser().hasFlor || mMatch.getPartner().hasFlor){
			final String msg = opponent.hasFlor ? SpeechUtils.getPhrase("what_do_you_think_envido", opponent.flor, 4) : Tools.getString("do_you_have_flor");
			
			mYesNoMenuBar.callback = new Callback<Object>() {

					@Override
					public void onCallback(Object user) {
						Action2vs2 action = (Action2vs2)user;
						mMatch.addUser2vs2Message(action.value);

						mYesNoMenuBar.hide();
						switch(action){
						case YES:
							nextAction = TrucoAction.QUIERO;
							// On YES, QUIERO is added here and again after the switch, so it ends
							// up in trucoActions twice. NOQUIERO is added once.
							mMatch.trucoActions.add(nextAction);
							
						
							break;
						case NO:
							nextAction = TrucoAction.NOQUIERO;
							break;
						default:
							break;
						}
						
						// The answer is attributed to the player whose turn it is now, before it
						// is appended and played.
						mMatch.lastActionUser = mMatch.getCurrentPlayer();
						
						mMatch.trucoActions.add(nextAction);
						doOppAction(nextAction);
						return;
					}
				};
			
				if (!showYesNoMenu(msg)){
					doOppAction(nextAction);
				}
		}
	}

}
