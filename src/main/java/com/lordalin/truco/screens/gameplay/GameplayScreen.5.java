package com.lordalin.truco.screens.gameplay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.truco.enums.CasualAction;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.ActionMessage;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.Chat;
import com.lordalin.truco.model.DelayMessage;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.TalkMessage;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.EnvidoMenuBar;
import com.lordalin.truco.model.menu.FlorMenuBar;
import com.lordalin.truco.model.menu.ResponseMenuBar;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.DisconnectedModal;
import com.lordalin.truco.screens.modals.EndOfMatchModal;
import com.lordalin.truco.screens.modals.EnvidoModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SpeechUtils;
import com.lordalin.truco.utils.Tools;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import java.util.ArrayList;
import org.json.JSONObject;

public class GameplayScreen extends BaseScreen implements InputProcessor {

	public static float CARDS_SCALE = 1;

	private boolean mActionCardOn;
	private Callback<Object> mCallbackEnvidoUser;
	private Callback<Object> mCallbackFlorUser;
	private Timer mDealingTimer;
	private DisconnectedModal mDisconnectedOppModal;
	private EnvidoMenuBar mEnvidoMenuBar;
	private EnvidoModal mEnvidoModal;
	private EndOfMatchModal mEofMatchModal;
	protected boolean mExecutingSpeech;
	private FlorMenuBar mFlorMenuBar;
	private GenericModal mGenericModal;
	private LoadingModal mLoadingModal;
	private boolean mMatchCoulntStart;
	private NotificationsBar mNotificationBar;
	private boolean mOrejeo;
	public int mRemainingTime;
	private ResponseMenuBar mResponseMenuBar;
	private boolean mUserDisconnected;
	private long mVoiceLength;
	private long mVoiceTimer;
	private ArrayList<TrucoAction> mActionsSending;
	private Stage mStage;
	private boolean mIsLandscape;
	private User mUser;
	private User mOpponent;
	private Match mMatch;
	private int mUnreadAlerts;
	private TextureRegionDrawable mChatAlertRegion;
	private TextureRegionDrawable mChatRegion;
	private Chat mChat;

	private void showCancelledMatchModal() {
		// The timer is stopped before the modal opens so dealing cannot continue under it.
		if(mDealingTimer != null)
			mDealingTimer.stop();

		mGenericModal.updateZIndex();
		// This flag marks that the match never started.
		mMatchCoulntStart = true;
		mLoadingModal.close();

		mGenericModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object o) {
				closeScreen();
			}
		};
		mGenericModal.show(Tools.getString("modal_match_cancelled_title"),
				Tools.getString("modal_match_cancelled_body", mOpponent.profile.getFirstName()),
				LanguagesManager.getInstance().getString("ok"));
	}

	private void oppDisconnectedDialogDismissed() {
		LogUtil.i("****** oppDisconnectedDialogDismissed ******");

		// While the end-of-match dialog shows, the abandoned flag is kept so the result stays
		// final.
		if(mEofMatchModal.isShowing()) {
			LogUtil.i("****** end of match dialog is showing. Avoid opponentAbandoned=true");
		} else {
			mMatch.opponentAbandoned = false;
		}

		mDisconnectedOppModal.cancelProgressAction();
		mDisconnectedOppModal.close();
		startRegularTimer();
	}

	private void showRematchCancelled() {
		dealingTimeIsOver(false);
	}

	private void processGameMessage(String message) {
		// Any game message means the opponent is active, so a still-open disconnect dialog is
		// dismissed first.
		if(mDisconnectedOppModal.isShowing()) {
			LogUtil.i("Disconnected modal was showing and SHOULDNT!!!!!!!!! ERRRORRRRRR!");
			oppDisconnectedDialogDismissed();
		}

		if(mLoadingModal.isShowing())
			mLoadingModal.close();

		if(mNotificationBar.isFixed()) {
			mUserDisconnected = false;
			mNotificationBar.close();
		}

		// The message must be the exact name of a TrucoAction. Any other string makes valueOf
		// throw.
		addOpponentMessage(TrucoAction.valueOf(message));
	}

	protected void dragStopped(InputEvent event, float x, float y, boolean cancelled) {

		if(mMatch.endOfRound) {
			LogUtil.i("Forcing exit in dragStopped!!!!");
			return;
		}

		final Actor actor = event.getListenerActor();
		final Group button = (Group) actor;
		Card card = mUser.getCardFromRegion(button);
		TrucoAction action = card.getTrucoAction();

		/** ignore cards whose action is already being sent **/
		if(mActionsSending!= null && mActionsSending.contains(action))
		{
			LogUtil.i("trying to drag a played card...avoid");
			return;
		}
		/** wait while redis is not connected, the envido modal is showing or a card action is running */
		else if ((Tools.isRedis(mMatch.mode) && !JedisService.isShotConnected())|| mEnvidoModal.isShowing() || mActionCardOn)
		{
			LogUtil.i("Redis is sending a previous message. Wait...");
			placeCardInOriginalPosition(actor);
			return;
		}
		/** if card was already played do nothing **/
		else if(card.playedInHand>0)
			return;


		/** Make sure the card has been dragged past this point, which depends on the orientation */
		float minDragAllowed = Tools.getScreenPixels(530);
		// In portrait the card counts as played once a point a quarter of its scaled height above
		// its bottom passes 530 scaled screen pixels. In landscape the check uses its mid-height
		// against half the stage height. For example, on a stage 720 high a card must reach 360.
		float originYCard = actor.getY()+button.getHeight()*CARDS_SCALE/4;

		if (mIsLandscape){
			minDragAllowed = mStage.getHeight()/2;
			originYCard = actor.getY()+button.getHeight()*CARDS_SCALE/2;

		}


		// Gdx input coordinates start at the top-left. Unprojecting through the stage camera puts
		// them in stage space, so the x test below compares like with like.
		Vector3 tmpCoords = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
		mStage.getCamera().unproject(tmpCoords);

		// A cancelled drag still plays the card when every other condition holds. In landscape the
		// pointer must also be on the left half of the stage.
		if ((originYCard > minDragAllowed || cancelled)
				&& !mResponseMenuBar.isShowing() && mMatch.isUserTurn()
				&& !mMatch.isOver() && !mMatch.checkEndOfRound() && !mOrejeo && !mMatch.endOfRound && (!mIsLandscape || (mIsLandscape && tmpCoords.x < mStage.getWidth()/2))) {
			// send message and make action
			doActionCardUser(button);
		} else {
			// During orejeo a card that is not played reopens the hand rather than just snapping
			// back.
			if(mOrejeo) {
				openCards();
			} else
				placeCardInOriginalPosition(actor);
		}
	}




	protected void doActionMenuUser(TrucoAction action) {

		if(Tools.isRedis(mMatch.mode) && !JedisService.isShotAvailable()) return;

		if(mNotificationBar.isFixed()) {
			mUserDisconnected = false;
			mNotificationBar.close();
		}

		// No envido action may follow a FALTAENVIDO that has already been talked, and nothing is
		// sent while a previous message is still in flight.
		if(JedisService.isSendingMessage || (mMatch.isActionEnvido(action) && mMatch.isActionTalked(TrucoAction.FALTAENVIDO))) {
			return;
		}
		else if(Tools.isMultiplayer(mMatch.mode) && (JedisService.isShotAvailable() || Tools.isBluetooth(mMatch.mode))) {
			doSendMessage(JSONUtils.getObject(MessageType.GAME, action.toString()));
		}

		// The flag skips the voice exactly once and is then cleared, so the next action speaks
		// again.
		if(mExecutingSpeech) {
			mExecutingSpeech = false;
		} else {
			// play speech
			mVoiceLength = SpeechUtils.playVoice(mMatch, action, false);
			mVoiceTimer = System.currentTimeMillis();
		}

		mMatch.lastActionUser = mUser;
		mMatch.trucoActions.add(action);

		if(!mMatch.isActionCard(action))
			mChat.addUserBubble(ActionMessage.getStBasicPhrase(action));

		hideMessageView();
		postActionMenuUser(action);
	}

	private void postActionMenuUser(TrucoAction action) {
		switch (action) {
			case TRUCO:
			case RETRUCO:
			case VALECUATRO:
				
				if(mMatch.trucoStarter==null)
					mMatch.trucoStarter = mUser;

				mResponseMenuBar.hide();
				mMatch.checkTrucoLie(action);
				changeTurns();
				playOpponent();
				break;

			case MAZO:

				// A fold after a truco call scores the truco points, otherwise the folded hand's
				// points.
				if(mMatch.isActionTrucoCalled()) {

					updateTrucoPoints();
				} else {
					updateFoldedPoints(mUser);
				}
				break;
			case QUIERO:
				mResponseMenuBar.hide();
				mEnvidoMenuBar.update(mMatch);
				mEnvidoMenuBar.hide(mMatch);

				// QUIERO and NOQUIERO answer whichever of envido, flor or truco was called last,
				// so that action decides which handler runs.
				TrucoAction unansweredAction = mMatch.getLastTrucoEnvidoFlorAction();

				if(mMatch.isActionEnvido(unansweredAction)) {

					mEnvidoModal.callback = mCallbackEnvidoUser;
					mEnvidoModal.show(mMatch, true);
				}
				else if(mMatch.isActionFlor(unansweredAction)) {

					mEnvidoModal.callback = mCallbackFlorUser;
					mEnvidoModal.show(mMatch, false);
				}
				else {
					mMatch.hasTrucoQuiero = mUser;
					// change turns
					LogUtil.i("Opponent started truco: "+mMatch.opponentStartedTruco());

					// After a truco is accepted, the turn passes only when the opponent made the
					// call. Either way the starter is cleared.
					if(mMatch.opponentStartedTruco()) {

						LogUtil.i("CPU started the TRUCO. Change turns.");
						mMatch.trucoStarter = null;

						changeTurns();
						playOpponent();
					}
					else {

						mMatch.trucoStarter = null;
						LogUtil.i("I started the TRUCO. Dont change turns.");
						automaticTriggerTextSpeech(1.5f);

					}

				}
				break;
			case NOQUIERO:
				mResponseMenuBar.hide();
				mEnvidoMenuBar.update(mMatch);
				mEnvidoMenuBar.hide(mMatch);

				unansweredAction = mMatch.getLastTrucoEnvidoFlorAction();

				if(mMatch.isActionEnvido(unansweredAction)) {

					doEnvidoCallbackUser(null);
				} else if(mMatch.isActionFlor(unansweredAction)) {

					doFlorCallbackUser(null);
				}
				else {
					mMatch.trucoStarter = null;
					updateTrucoPoints();
				}
				break;
			case ENVIDO:
			case REALENVIDO:
			case FALTAENVIDO:
				mMatch.clickedEnvido = true;

				mEnvidoMenuBar.hide(mMatch);
				mResponseMenuBar.hide();

				// When the opponent is hand and opened with truco, the user's envido takes
				// priority. The opponent becomes the envido starter and the pending truco calls
				// are discarded.
				if(mMatch.isOpponentHand() && mMatch.envidoStarter==null && mMatch.trucoStarter != null) {
					LogUtil.i("CPU said TRUCO and then USER said ENVIDO");
					/** Opp started truco, user said envido, then change envidoStarter to opp **/
					mMatch.envidoStarter = mMatch.trucoStarter;
					mMatch.trucoAlreadyTalked = mOpponent;
					mMatch.removeAllTrucos();
					mMatch.trucoStarter = null;
				} 
				else if(mMatch.countEnvidoActions() == 1) {
					LogUtil.i("I am the first to say ENVIDO.");
					mMatch.envidoStarter = mUser;
				}

				mMatch.checkEnvidoLie(action);
				changeTurns();
				playOpponent();

				break;
			case FLOR:
			case CONTRA_FLOR:
			case CONTRA_FLOR_AL_RESTO:

				mEnvidoMenuBar.hide(mMatch);
				mResponseMenuBar.hide();
				mFlorMenuBar.hide(mMatch);

				if(mMatch.florStarter==null && mMatch.trucoStarter != null) {
					LogUtil.i("CPU said TRUCO and then USER said FLOR");
					mMatch.florStarter= mMatch.trucoStarter;
				}
				else if(mMatch.florStarter==null && mMatch.envidoStarter != null) {
					LogUtil.i("CPU said ENVIDO and then USER said FLOR");
					mMatch.florStarter= mMatch.envidoStarter;

				}
				//If only one action of all flor actions then you are the user who had started FLOR
				else if(mMatch.countFlorActions() == 1) {
					LogUtil.i("I am the first to say FLOR.");
					mMatch.florStarter= mUser;
				}

				// Without an opponent flor the user scores the flor value at once, and all pending
				// envido and truco calls are cleared.
				if(mOpponent.hasFlor) {
					changeTurns();
					playOpponent();
				}
				/** Opponent has no FLOR, so the user automatically wins the FLOR challenge **/
				else {

					mMatch.removeAllEnvidos();
					mMatch.removeAllTrucos();

					// Scripted reaction lines are queued only for a local opponent; multiplayer
					// opponents speak for themselves.
					if(!Tools.isMultiplayer(mMatch.mode)) {
						mOpponent.messages.add(new DelayMessage(.5f));
						mOpponent.messages.add(new TalkMessage(2, CasualAction.LUCK, mMatch.mode));
						mOpponent.messages.add(new DelayMessage(1f));
					}
					mUser.points+=TrucoAction.FLOR.winValue;
					updateViewPoints();

					// check end of match
					if(mUser.points>=mMatch.totalPoints) {
						mMatch.penalizeOpp = true;
						showEndOfMatch(true);
						return;
					}
					else {
						// user keeps the turn unless the opponent had started a call
						if(!mMatch.opponentStartedEnvido() &&
								!mMatch.opponentStartedTruco() &&
								!mMatch.opponentStartedFlor()) {
							mRemainingTime = 30;
							automaticTriggerTextSpeech(1.5f);
						}
						else {

							mMatch.trucoStarter = null;
							changeTurns();
							playOpponent();
						}

						mMatch.florStarter = null;
					}
				}

				// Remove the truco starter if it was an opponent truco followed by a user's flor action
				if(mMatch.isOpponentHand() && mMatch.trucoStarter != null) {
					mMatch.trucoStarter = null;
				}
				break;
			default:
				break;
		}
	}



	private void updateChatIcon() {
		ImageButton button = (ImageButton) mStage.getRoot().findActor("button_chat_icon");

		// The alert icon is shown while any chat message is unread, and the plain one otherwise.
		// The pressed image is kept.
		if (mUnreadAlerts > 0)
			button.setStyle(new ImageButton.ImageButtonStyle(null, null, null,
					mChatAlertRegion, button.getStyle().imageDown, null));
		else
			button.setStyle(new ImageButton.ImageButtonStyle(null, null, null, mChatRegion,
					button.getStyle().imageDown, null));
	}

	protected Long doSendMessage(JSONObject json) {

		try {
			/** do not send any message if opp is bot **/
			if (mOpponent.bot) return (long) 1;
			else
				json.put("from", mUser.profile.emailId);

			switch (LocalCache.connectionMode) {
				case BLUETOOTH:
					return ScreenManager.getBluetooth().sendMessage(json.toString());
				case REDIS:
					LogUtil.i("doSendMessage");
					// Only type, value, from and an optional player are copied into the Redis
					// payload, so any other key put on the JSON object is dropped on this path.
					JsonObject jsonMessage = Json.object();
					jsonMessage.set("type", json.getString("type"));
					jsonMessage.set("value",json.getString("value"));
					jsonMessage.set("from",json.getString("from"));

					if(json.has("player")) {
						jsonMessage.set("player",json.getString("player"));
					}

					LogUtil.i("Message to " + mOpponent.profile.emailId + ": " + jsonMessage.toString());
					JedisService.shot.userSend(mOpponent.profile.emailId, jsonMessage);

					break;
			}

		} catch (Exception e) {
			LogUtil.e(e);
		}
		return (long) 1;
	}
}
