package com.lordalin.truco.screens.pairs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.ParallelAction;
import com.badlogic.gdx.scenes.scene2d.actions.RotateToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Tag;
import com.lordalin.truco.model.ActionMessage;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.Chat22;
import com.lordalin.truco.model.Deck;
import com.lordalin.truco.model.ImageCard;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Notes;
import com.lordalin.truco.model.OpponentMessage;
import com.lordalin.truco.model.RectActorGameplay;
import com.lordalin.truco.model.TalkMessage;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.BaseMenu;
import com.lordalin.truco.model.menu.EnvidoMenuBar;
import com.lordalin.truco.model.menu.FlorMenuBar;
import com.lordalin.truco.model.menu.ResponseMenuBar;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.gameplay.EndOfGameScreen;
import com.lordalin.truco.screens.modals.CPUInfoModal;
import com.lordalin.truco.screens.modals.DealModal;
import com.lordalin.truco.screens.modals.EndOfMatchModal;
import com.lordalin.truco.screens.modals.EnvidoModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

public class Gameplay2vs2Screen extends BaseScreen implements InputProcessor {

	public static float BASE_SCALE = 1f;
	
	public static float INITIAL_X_CARD_ONE;
	public static float INITIAL_X_CARD_TWO;
	public static float INITIAL_X_CARD_THREE;

	public static float INITIAL_Y_CARD_ONE;
	public static float INITIAL_Y_CARD_TWO;
	public static float INITIAL_Y_CARD_THREE;

	private Stage mStage;
	private final Stage mKeyStage;

	private Match mMatch;

	private boolean mWithAds;
	protected boolean mRematch;

	public Queue<String> mLocalCardsCache;

	private boolean mUpdatingDealing;
	private boolean mWaitingCards;
	private boolean mOrejeo;

	private Image mTableImage;

	private BaseMenu mBaseMenuBar;
	private ResponseMenuBar mResponseMenuBar;
	private FlorMenuBar mFlorMenuBar;
	private EnvidoMenuBar mEnvidoMenuBar;

	private DealModal mDealModal;
	private GenericModal mGenericModal;
	private EndOfMatchModal mEofMatchModal;
	private UserInfoModal mUserInfoModal;
	private CPUInfoModal mCPUInfoModal;
	private LoadingModal mLoadingModal;
	private EnvidoModal mEnvidoModal;
	private NotificationsBar mNotificationsBar;
	private Image mBlackRect;

	private float mDephaseY;

	private Notes mNotes;
	private Chat22 mChat;

	private Group GROUP_HUD;

	private ImageCard mCardUserOne;
	private ImageCard mCardUserTwo;
	private ImageCard mCardUserThree;

	private int MAX_TIMEOUT_OPP_ARRIVAL = 20;
	private int timoutOppArrival;

	private boolean mIsLandscape;
	private boolean isAutomaticTruco;
	private boolean mAppCrashed;
	private boolean mResuming;
	private boolean mExecutingVoice;
	private boolean mRematchCancelled;
	private boolean mOpponentPlaying;
	private boolean mProcessedOpponentPlaying;

	private long mPausedTime;
	private int mRemainingTime;
	private ArrayList<ActionMessage> mActionMessages;

	Timer.Task exitTimer;

	private Color YELLOW_COLOR;
	private Color RED_COLOR;
	private Color GREEN_COLOR;
	private float deltaSumLatency;
	private float deltaSumPlaying;
	private float deltaSumPlayingOne;
	private float deltaSumDealing;

	private String ROOM_NAME;


	private void showWarningMessage() {
		// The abandon warning is shown only once per install in multiplayer 2vs2; the preference
		// is set before showing it.
		boolean isWarn = Tools.getPreferenceBool("prefs_22_abandon_warn", false);
		if (!isWarn && Tools.isMultiplayer2vs2(mMatch.mode)) {
			Tools.setPreferenceBool("prefs_22_abandon_warn", true);

			// Callbacks are cleared so that closing this warning runs no action left over from an
			// earlier dialog.
			mGenericModal.positiveCallback = null;
			mGenericModal.negativeCallback = null;
			mGenericModal.show(Tools.getString("modal_22_abandon_warn_title"),
					Tools.getString("modal_22_abandon_warn_body"), Tools.getString("ok"));
		}
	}

	private void logCards() {
		int index = 0;
		for (User user : mMatch.users) {
			LogUtil.i("Player " + index + " cards: " + user.cards);
			index++;
		}
	}

	private void updateIndexes() {
		mResponseMenuBar.updateZIndex();
		mBaseMenuBar.updateZIndex();
		mEnvidoMenuBar.updateZIndex();
		mFlorMenuBar.updateZIndex();
		if (mBlackRect != null) {
			mBlackRect.setZIndex(90);
		}
		mDealModal.updateZIndex();
		mGenericModal.updateZIndex();
		mEnvidoModal.updateZIndex();
		mLoadingModal.setZIndex(310);
		if (mCPUInfoModal != null) {
			mCPUInfoModal.updateZIndex();
		}
		if (mUserInfoModal != null) {
			mUserInfoModal.updateZIndex();
		}
		mNotificationsBar.setZIndex(500);
		mEofMatchModal.updateZIndex();
	}

	/**
	 * Fanning out resets orejeo first, so setupCardsCoordinates computes the spread layout rather
	 * than the stacked one.
	 */
	private void openCards() {
		mOrejeo = false;
		setupCardsCoordinates();

		MoveToAction actionOne = Actions.moveTo(Gameplay2vs2Screen.INITIAL_X_CARD_ONE,
				Gameplay2vs2Screen.INITIAL_Y_CARD_ONE, 0.20000002f);
		MoveToAction actionTwo = Actions.moveTo(Gameplay2vs2Screen.INITIAL_X_CARD_TWO,
				Gameplay2vs2Screen.INITIAL_Y_CARD_TWO, 0.20000002f);
		MoveToAction actionThree = Actions.moveTo(Gameplay2vs2Screen.INITIAL_X_CARD_THREE,
				Gameplay2vs2Screen.INITIAL_Y_CARD_THREE, 0.20000002f);

		RotateToAction rotateLeft = Actions.rotateTo(15.0f, 0.20000002f);
		ParallelAction leftAction = Actions.parallel(actionOne, rotateLeft);
		mCardUserOne.addAction(leftAction);

		mCardUserTwo.addAction(actionTwo);

		RotateToAction rotateRight = Actions.rotateTo(-15.0f, 0.20000002f);
		ParallelAction rightAction = Actions.parallel(actionThree, rotateRight);
		mCardUserThree.addAction(rightAction);
	}

	private void setupCardsCoordinates() {
		int cardWidth = Deck.getInstance().cards.get(0).region.getRegionWidth();
		float centerPivot = (mTableImage.getWidth() - cardWidth) / 2.0f;

		// In 2vs2 the hand is centred on the notes panel rather than on the table image.
		if (Tools.is2vs2(mMatch.mode)) {
			centerPivot = mNotes.getX() + mNotes.getWidth() / 2.0f - Tools.getScreenPixels(90);
		}

		float addAdHeightPixels = mWithAds ? Tools.getScreenPixels(30) : 0;

		// In orejeo the three cards share one x and are stacked 20 screen pixels apart vertically.
		if (mOrejeo) {
			INITIAL_X_CARD_ONE = centerPivot;
			INITIAL_X_CARD_TWO = centerPivot;
			INITIAL_X_CARD_THREE = centerPivot;
			INITIAL_Y_CARD_ONE = mDephaseY + Tools.getScreenPixels(200) + addAdHeightPixels;
			INITIAL_Y_CARD_TWO = mDephaseY + Tools.getScreenPixels(180) + addAdHeightPixels;
			INITIAL_Y_CARD_THREE = mDephaseY + Tools.getScreenPixels(160) + addAdHeightPixels;
		} else {
			int offset = cardWidth / 2;

			INITIAL_X_CARD_ONE = centerPivot - offset + Tools.getScreenPixels(50);
			INITIAL_X_CARD_TWO = centerPivot;
			INITIAL_X_CARD_THREE = centerPivot + offset - Tools.getScreenPixels(40);

			INITIAL_Y_CARD_ONE = mDephaseY + Tools.getScreenPixels(125) + addAdHeightPixels;
			INITIAL_Y_CARD_TWO = mDephaseY + Tools.getScreenPixels(170) + addAdHeightPixels;
			INITIAL_Y_CARD_THREE = mDephaseY + Tools.getScreenPixels(175) + addAdHeightPixels;
		}

		// Scaling comes after the ad offset and before the landscape shift, so the 150-pixel
		// landscape shift is not scaled.
		INITIAL_X_CARD_ONE *= BASE_SCALE;
		INITIAL_X_CARD_TWO *= BASE_SCALE;
		INITIAL_X_CARD_THREE *= BASE_SCALE;

		INITIAL_Y_CARD_ONE *= BASE_SCALE;
		INITIAL_Y_CARD_TWO *= BASE_SCALE;
		INITIAL_Y_CARD_THREE *= BASE_SCALE;

		if (mIsLandscape) {
			INITIAL_Y_CARD_ONE -= Tools.getScreenPixels(150);
			INITIAL_Y_CARD_TWO -= Tools.getScreenPixels(150);
			INITIAL_Y_CARD_THREE -= Tools.getScreenPixels(150);
		}
	}

	public JSONObject getJsonObjectCards(List<Card> cardsToSend) {
		JSONArray array = new JSONArray();
		for (Card card : cardsToSend) {
			// Each card is sent as "suit_rank".
			String nc = card.suit + "_" + card.rank;
			array.put(nc);
		}

		return JSONUtils.getObject(MessageType.CARDS, array.toString());
	}

	private void checkDealingCards(float delta) {
		if (!mUpdatingDealing) {
			return;
		}

		// Dealing progress is checked every 0.5 seconds of accumulated frame time, not every
		// frame.
		if (deltaSumDealing >= 0.5f) {
			deltaSumDealing = 0.0f;

			// A guest waits until one cards message per player is cached. The host waits until
			// CARDS_OK clears mWaitingCards.
			if (!mMatch.iAmHost) {
				LogUtil.i("Listening to opponent's cards. Cards size is: " + mLocalCardsCache.size());

				int totalPlayers = mMatch.users.size();
				// This loop never repeats: it returns at once while fewer cards messages than
				// players are cached, and the next check runs after another 0.5 seconds.
				while (mLocalCardsCache.size() < totalPlayers) {
					return;
				}
			} else if (mWaitingCards) {
				return;
			}
			processMultiplayerCards();

		} else {
			deltaSumDealing += delta;
		}
	}

	@Override
	public void render(float delta) {
		try {
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

			mStage.act(delta);
			mStage.draw();
			mKeyStage.act(delta);
			mKeyStage.draw();

			super.render(delta);

			// Back on a shrunken chat drops keyboard focus from the stage.
			if (ScreenManager.getPlatformUtils().isKeyBackPressed() && mChat.isShrinked()) {
				mStage.setKeyboardFocus(null);
			}

			updateMessagesView(delta);

			updateMenu();
			SoundsPlayer.getInstance().updateTween(delta);

			if (Tools.isMultiplayer2vs2(mMatch.mode)) {
				checkOpponentInPlaying(delta);
				checkDealingCards(delta);
				checkConnection(delta);
			}

			updateTimerBars();
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			LogUtil.e(exceptionAsString);

			if (mGenericModal != null) {
				treatUnreturnableError();
			}
		}
	}

	private void checkOpponentInPlaying(float delta) {
		if (mProcessedOpponentPlaying) {
			return;
		}

		// Every 0.1 seconds, a pending "opponent playing" signal starts the deal once. The
		// processed flag then stops both this check and the arrival timeout.
		if (deltaSumPlayingOne >= 0.1f) {
			if (mOpponentPlaying) {
				LogUtil.i("PROCESSED OPPONENT PLAYING, DEALING ON ");
				dealMultiplayerCards();
				mProcessedOpponentPlaying = true;
			}
			deltaSumPlayingOne = 0.0f;
		} else {
			deltaSumPlayingOne += delta;
		}

		// The arrival timeout counts whole seconds. After MAX_TIMEOUT_OPP_ARRIVAL of them (20)
		// without an opponent, the opponent is marked as having abandoned.
		if (deltaSumPlaying >= 1.0f) {
			deltaSumPlaying = 0.0f;

			timoutOppArrival++;
			LogUtil.i("Waiting for opponent in playing time: " + timoutOppArrival);

			// The check is an equality, so the end-of-match dialog is shown only once, on the tick
			// that reaches the limit.
			if (timoutOppArrival == MAX_TIMEOUT_OPP_ARRIVAL) {
				mProcessedOpponentPlaying = true;
				mMatch.userAbandoned = false;
				mMatch.opponentAbandoned = true;
				mLoadingModal.close();
				showEndOfMatch(true);
			}

		} else {
			deltaSumPlaying += delta;
		}
	}

	private void checkConnection(float delta) {
		if (deltaSumLatency >= 0.5f) {
			deltaSumLatency = 0.0f;

			// Connection state is shown only while turn time remains. The "connection lost" bar is
			// closed only when it is showing exactly that text, so other notifications are left
			// alone.
			if (mRemainingTime > 0) {
				if (JedisService.isShotConnected()) {
					boolean hasMessage = mNotificationsBar.isShowing()
							&& mNotificationsBar.getText().equals(Tools.getString("connection_lost"));

					if (hasMessage) {
						mNotificationsBar.close();
					}
				} else {
					mNotificationsBar.fixedShow(Tools.getString("connection_lost"));
				}
			}
		} else {
			deltaSumLatency += delta;
		}
	}

	private void updateTimerBars() {
		boolean OK = Tools.isMultiplayer2vs2(mMatch.mode) && !mDealModal.isShowing();
		if (!OK) {
			return;
		}

		// The bar's full width maps to 30 seconds: 15 left gives 0.5 of the initial width, and
		// values above 30 make it wider than its start.
		float percentWidth = mRemainingTime / 30.0f;
		Color pishCol = GREEN_COLOR;

		// A negative remaining time leaves the bar as last drawn. Below 7 seconds it turns red,
		// below 13 yellow, otherwise green.
		if (mRemainingTime < 0) {
			return;
		} else if (mRemainingTime < 7) {
			pishCol = RED_COLOR;
		} else if (mRemainingTime < 13) {
			pishCol = YELLOW_COLOR;
		}

		// The bar is looked up by the current turn index, so the HUD must hold one
		// "timer_bar_player_N" actor per seat.
		RectActorGameplay rectPlayer = (RectActorGameplay) GROUP_HUD.findActor("timer_bar_player_"
				+ mMatch.currentTurn);
		rectPlayer.setWidth(percentWidth * rectPlayer.getInitialWidth());
		rectPlayer.setColor(pishCol);
	}

	private void updateMenu() {
		if (mMatch.isUserTurn() && !isAutomaticTruco) {
			mBaseMenuBar.update(mMatch);
		} else {
			mBaseMenuBar.disable();
		}
	}

	private void updateMessagesView(float delta) {
		// handle with messages
		if (!mMatch.playerMessages.isEmpty()) {

			OpponentMessage opponentMessage = mMatch.playerMessages.peek();
			// A message counts as just arrived while its timer is still at its full value. The
			// bubble is shown only on that first frame, and messages tied to card plays get no
			// bubble.
			boolean alreadySent = opponentMessage.remainingTime == opponentMessage.totalTime;
			boolean isActionMessage = opponentMessage instanceof ActionMessage;

			if (isActionMessage) {
				ActionMessage message = (ActionMessage) opponentMessage;
				if (alreadySent && !mMatch.isActionCard(message.trucoAction)) {
					showMessageView(message);
					mChat.chater = mMatch.getCurrentPlayer();
					mChat.addOpponentBubble(message.text, false);
				}
			} else if (opponentMessage instanceof TalkMessage) {
				TalkMessage message = (TalkMessage) opponentMessage;
				if (alreadySent) {
					showMessageView(message);
					mChat.chater = mMatch.getCurrentPlayer();
					mChat.addOpponentBubble(message.text, false);
				}
			}

			// The head message blocks the queue until its display time runs out. Action messages
			// are kept after polling and run only once the whole queue is empty.
			if (opponentMessage.remainingTime > 0f) {
				opponentMessage.remainingTime -= delta;
			} else {
				LogUtil.i("Messages before poll(): " + mMatch.playerMessages);
				mMatch.playerMessages.poll();

				if (isActionMessage) {
					ActionMessage actionMessage = (ActionMessage) opponentMessage;
					mActionMessages.add(actionMessage);
				}
			}
		}
		// Execute actions
		else if (!mActionMessages.isEmpty()) {
			LogUtil.i("Action m are: " + mActionMessages);
			for (ActionMessage actionMessage : mActionMessages) {
				LogUtil.i("Executing Action: " + actionMessage);
				executeOpponentVoiceAction(actionMessage);
			}
			mActionMessages.clear();
		}
	}

	@Override
	public boolean keyUp(int keycode) {
		if (keycode == Keys.BACK) {
			// don't allow interact with the app while resuming
			if (mResuming) {
				return true;
			}
			// don't allow interact with the app if something goes wrong
			if (mAppCrashed) {
				return true;
			}

			// Back closes the topmost overlay first: chat, user info, CPU info, then the generic
			// modal, unless a rematch was cancelled. Only with none of these showing does it leave
			// the screen or ask to exit.
			if (mChat.isShrinked()) {
				mChat.enlarge();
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

			if (mEofMatchModal.isShowing()) {
				closeScreen();
				return true;
			}

			showExitDialog();

			return true;
		}

		return false;
	}

	@Override
	public void show() {
		// called when this screen is set as the screen with game.setScreen();
		ScreenManager.getHandler().loadInterstitial();
		ScreenManager.getHandler().showAds(mWithAds);

		// Input goes to the key stage first, then the game stage, then this screen's own key
		// handling.
		InputMultiplexer multiplexer = new InputMultiplexer(mKeyStage, mStage, this);
		Gdx.input.setInputProcessor(multiplexer);

		// start music
		LogUtil.i("show!");
		SoundsPlayer.getInstance().initGameplayMusic();
		SoundsPlayer.getInstance().playGameplayMusic();

		if (JedisService.isShotAvailable()) {
			JedisService.shot.tagSet(Tag.Online, Tag.Playing);
		}

		// listen again
		listenMessages();
	}

	@Override
	public void hide() {
		LogUtil.i("hide!");
		// Failures while leaving the room or switching music are swallowed so that hiding the
		// screen always completes.
		try {
			Tools.leavePlayingList();
			if (JedisService.isShotAvailable()) {
				JedisService.shot.roomLeave(ROOM_NAME);
				JedisService.shot.tagListLeave(Tag.Playing);
			}
			ScreenManager.getHandler().showAds(false);
			SoundsPlayer.getInstance().pauseGameplayMusic();
			SoundsPlayer.getInstance().playMenuMusic();
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	public void pause() {
		// On desktop, losing focus is not treated as a pause, so no abandon is sent.
		if (Tools.isDesktop()) {
			LogUtil.i("Avoid pause(). Is desktop version.");
			return;
		}

		if (exitTimer != null) {
			exitTimer.cancel();
		}
		LogUtil.i("Pause!");
		super.pause();

		mPausedTime = System.currentTimeMillis();
		pauseGame();
	}

	@Override
	public void resume() {
		// Block back key handling while resuming
		mResuming = true;

		super.resume();

		boolean adResume = ScreenManager.getInstance().resumeFromInterAd;
		// Returning from an interstitial ad either continues to the rematch or leaves the screen,
		// and skips the normal game resume.
		if (adResume && !Tools.isDesktop()) {
			ScreenManager.getInstance().resumeFromInterAd = false;
			if (mRematch) {
				ScreenManager.getHandler().loadInterstitial();
				doEndOfMatchCallback();
			} else {
				ScreenManager.getInstance().popScreen();
			}

			mResuming = false;
			return;
		}

		// start playing
		Tools.addToPlayingList();

		if (Tools.isDesktop()) {
			LogUtil.i("Avoid resume(). Is desktop version.");
			mResuming = false;
			return;
		}

		// reposition chat if it was reduced
		if (mChat.isShrinked()) {
			mChat.enlarge();
		}

		LogUtil.i("Resume!");
		resumeGame();

		mResuming = false;
	}

	private void pauseGame() {
		Tools.leavePlayingList();

		ScreenManager.getHandler().showAds(false);
		switch (mMatch.mode) {
		case TWOVSTWO_MULTIPLAYER:
			// Once the match is over, nothing is sent, so a pause after the last hand does not
			// count as an abandon.
			if (mMatch.isMatchOver()) {
				LogUtil.i("Match is over. Don't send connected message.");
				return;
			}
			// Abandon messages go out only when someone else holds the turn. A player paused on
			// their own turn can still come back within the time limit in resumeGame.
			if (!mMatch.isUserTurn()) {
				LogUtil.i("I LEFT AND IT WASNT MY TURN");
				sendAbandonMessages();
			}
			break;
		default:
			break;
		}
	}

	private void resumeGame() {
		ScreenManager.getHandler().showAds(mWithAds);

		switch (mMatch.mode) {
		case TWOVSTWO_MULTIPLAYER:

			// Coming back while another player holds the turn always ends the match, because
			// pauseGame already sent the abandon messages in that case.
			if (!mMatch.isUserTurn()) {
				mMatch.userAbandoned = true;
				mMatch.userAbandonNoTurn = true;
				mNotificationsBar.close();
				mResuming = false;
				showEndOfMatch(false);
				return;
			}

			// Set remaining time
			int timeInSec = (int) (System.currentTimeMillis() - mPausedTime) / 1000;
			LogUtil.i("TIME OFF SCREEN: " + timeInSec);
			mRemainingTime = mRemainingTime - timeInSec;
			LogUtil.i("mRemainingTime: " + mRemainingTime);

			// Being late by 1 to 4 seconds still resumes with an automatic move; 5 or more seconds
			// late ends the match as abandoned by this user.
			if (mRemainingTime < 0) {

				// Check if player couldn't come back after certain
				// amount of time
				if (mRemainingTime <= -5) {
					mMatch.userAbandoned = true;
					mNotificationsBar.close();
					mResuming = false;
					showEndOfMatch(false);
					return;
				}

				// Perform the default action
				mRemainingTime = 0;
				doAutomaticMove();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void dispose() {
		LogUtil.i("dispose() called in gameplay");
		mStage.dispose();
	}

	@Override
	public void processNewScreen() {
		mLoadingModal.close();
		ScreenManager.getInstance().changeScreen(new EndOfGameScreen());
	}

	protected void processMessage(String senderId, String s) {
		try {
			LogUtil.i("ProcessMessage: " + s);
			JSONObject json = new JSONObject(s);
			MessageType messageType = MessageType.valueOf(json.getString("type"));
			User currentUserTurn;

			switch (messageType) {
			case SIGNAL:
				doUserSignal(json);
				break;
			case CHAT:
				currentUserTurn = mMatch.getPlayerFromEmail(json.getString("player"));
				processChatMessage(json.getString("value"), currentUserTurn);
				break;
			case CARDS_OK:
				LogUtil.i("Finished waiting cards!");
				// Clearing this flag lets the host's next dealing check go on to process the
				// cards.
				mWaitingCards = false;
				break;
			case CARDS:
				// The raw cards message is cached whole; checkDealingCards counts these entries
				// against the number of players.
				mLocalCardsCache.add(s);
				LogUtil.i("Got cards in processing. Cache cards size is: " + mLocalCardsCache.size());
				break;
			case GAME:
				User sender = mMatch.getPlayerFromEmail(senderId);
				if (sender == null) {
					LogUtil.remark("NO USER FOUND FOR THIS SENDER: " + senderId);
					return;
				}

				mMatch.latestTalker = sender;

				boolean isFromBot = false;
				try {
					if (json.has("bot")) {
						isFromBot = Boolean.valueOf(json.getString("bot"));
						LogUtil.i("GOT A MESSAGE FROM A BOT");
					}
					// A player marked as a bot locally has its messages ignored unless they carry
					// the bot flag, so one seat is not driven by two sources.
					if (sender.bot && !isFromBot) {
						LogUtil.remark("User " + sender.profile.emailId
								+ " is a bot for me. Ignore his messages");
						return;
					}
				} catch (Exception e) {
					// ignore
				}
				currentUserTurn = mMatch.getCurrentPlayer();
				LogUtil.i("Current user turn: " + currentUserTurn);
				LogUtil.i("Current user message sender: " + sender);
				LogUtil.i("Flag Executing voice action: " + mExecutingVoice);
				boolean isBotTurn = isFromBot && currentUserTurn.bot;
				// A game message is applied only if it comes from the player whose turn it is, or
				// from a bot while a bot holds the turn, and never while the envido modal is open.
				if ((currentUserTurn.equals(sender) || isBotTurn) && !mEnvidoModal.isShowing()) {
					processGameMessage(json.getString("value"));
				}
				break;
			case CONNECTION:
				currentUserTurn = mMatch.getPlayerFromEmail(json.getString("player"));
				processConnectionMessage(json.getString("value"), currentUserTurn);
				break;
			default:
				break;
			}

		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

}
