package com.lordalin.truco.screens.gameplay;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.Chat;
import com.lordalin.truco.model.Deck;
import com.lordalin.truco.model.Hand;
import com.lordalin.truco.model.ImageCard;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Opponent;
import com.lordalin.truco.model.TextMessage;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.BaseMenu;
import com.lordalin.truco.model.menu.EnvidoMenuBar;
import com.lordalin.truco.model.menu.FlorMenuBar;
import com.lordalin.truco.model.menu.ResponseMenuBar;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.DisconnectedModal;
import com.lordalin.truco.screens.modals.EndOfMatchModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.ui.CardSprite;
import com.lordalin.truco.ui.SmokeActor;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.CardUtils;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;
import java.util.ArrayList;

public class GameplayScreen extends BaseScreen implements InputProcessor {

	public static float CARDS_TABLE_SCALE = 0.65f;
	public static boolean INIT_OREJEO = false;
	public static float INITIAL_Y_CARD_ONE;
	public static float INITIAL_Y_CARD_TWO;
	public static float INITIAL_Y_CARD_THREE;

	private User mUser;
	private User mOpponent;
	private float mTableX;
	private float mTableY;
	private ImageCard mCardUserOne;
	private ImageCard mCardUserTwo;
	private ImageCard mCardUserThree;
	private Hand mHand;
	private Match mMatch;
	private boolean mOrejeo;
	private NotificationsBar mNotificationBar;
	private Chat mChat;
	private BaseMenu mBaseMenuBar;
	private ResponseMenuBar mResponseMenuBar;
	private EnvidoMenuBar mEnvidoMenuBar;
	private FlorMenuBar mFlorMenuBar;
	private Opponent mOpponentImage;
	private LoadingModal mLoadingModal;
	private int mCountDeals;
	private Label mLabelTimerOpponent;
	private Label mLabelTimerUser;
	private Stage mStage;
	private boolean mUserDisconnected;
	private SmokeActor mSmokeActor;
	private ArrayList<ImageCard> mOpponentImageCards;
	private boolean mIsLandscape;
	private ArrayList<TrucoAction> mActionsSending;
	private DisconnectedModal mDisconnectedOppModal;
	private EndOfMatchModal mEofMatchModal;
	private boolean mFirstTime;
	private int mAutomaticMoves;
	private boolean mProcessedOpponentPlaying;
	public int mRemainingTime;
	private boolean mWaitingCards;
	public String[] mLocalCardsCache;

	/**
	 * Moves a played user card onto the table slot for its hand (1 to 3) and stacks it above or
	 * below the opponent's card in that slot. Pass playedInHand as -1 to use the match's current
	 * hand; restore passes 1, 2 or 3 explicitly. The audio flag is false only when replaying a
	 * restored board, which also skips the envido menu hide and the card sound.
	 */
	protected void placeUserCardInTable(Group cardActor, final boolean audio, final int playedInHand) {
		try {
			MoveToAction moveAction = null;
			final Card playedCard = mUser.getCardFromRegion(cardActor);
			int hand = playedInHand;

			// Updating stats
			if (Tools.isNationalTour(this.mMatch.mode)) {
				this.mMatch.cardsThrownUser.add(playedCard.toString());
			}
			mAutomaticMoves = 0;
			if (audio) {
				this.mEnvidoMenuBar.hide(this.mMatch);
			}

			// Creating action and sending
			TrucoAction actionCard = getActionCard(playedCard);
			if (Tools.isMultiplayer(this.mMatch.mode)) {
				this.mActionsSending.add(actionCard);
				LogUtil.i("About so send card: " + playedCard + ", action is: " + actionCard);
				doSendMessage(JSONUtils.getObject(MessageType.GAME, actionCard.toString()));
			}

			// Positioning objects
			final float positionMid = mIsLandscape ? Tools.getScreenPixels(40) : Tools.getScreenPixels(15);
			final float positionSide = mIsLandscape ? Tools.getScreenPixels(25) : Tools.getScreenPixels(5);
			final float positionLeft = mIsLandscape ? Tools.getScreenPixels(10) : Tools.getScreenPixels(5);
			boolean bringFront = false;
			boolean sendBack = false;

			if (hand == -1) {
				hand = mMatch.getActualHand();
			}
			switch (hand) {
			// FIRST HAND
			case 1:
				moveAction = Actions.moveTo(this.mTableX + positionLeft, this.mTableY + positionMid, 0.2f);
				if (this.mOpponent.getHandCard(1) != null) {
					// The user's card goes on top unless it outranks the opponent's first card; a
					// strictly higher priority sends it to the back. When no opponent card is in
					// the slot yet, both flags stay false and the stacking is left alone.
					bringFront = !(playedCard.priority > this.mOpponent.getHandCard(1).priority);
					sendBack = !bringFront;
				}
				break;

			// SECOND HAND
			case 2:
				moveAction = Actions.moveTo(
						mTableX + mCardUserOne.getWidth() * CARDS_TABLE_SCALE + Tools.getScreenPixels(40) + positionSide,
						mTableY + positionMid, 0.2f);
				if (this.mOpponent.getHandCard(2) != null) {
					// In the second hand a priority tie counts as a user win when the user's first
					// card outranked the opponent's first card, so a tie with that first-hand
					// result also sends the card back.
					bringFront = !(playedCard.priority > this.mOpponent.getHandCard(2).priority || (playedCard.priority == this.mOpponent.getHandCard(2).priority && this.mOpponent.getHandCard(1).priority < this.mUser.getHandCard(1).priority));
					sendBack = !bringFront;
				}
				break;

			// THIRD HAND
			case 3:
				// The third slot is placed relative to the opponent's second table card, so
				// mOpponentImageCards must already hold at least two cards when the third hand is
				// played.
				moveAction = Actions.moveTo(
						mOpponentImageCards.get(1).getX() + mOpponentImageCards.get(1).getWidth() * CARDS_TABLE_SCALE +
								Tools.getScreenPixels(50) + positionSide, mTableY + positionMid, 0.2f);
				mHand.hide();
				if (this.mOpponent.getHandCard(3) != null) {
					// In the third hand a tie counts as a user win when the user's first card was
					// at least equal to the opponent's. Only then, or with a strictly higher
					// priority, is the card sent back.
					bringFront = !(playedCard.priority >= this.mOpponent.getHandCard(3).priority && (playedCard.priority != this.mOpponent.getHandCard(3).priority || this.mUser.getHandCard(1).priority >= this.mOpponent.getHandCard(1).priority));
					sendBack = !bringFront;
				}
				break;
			}

			// Moving cards depending on priority
			if (bringFront) {
				cardActor.toFront();
				mHand.toFront();
			} else if (sendBack) {
				cardActor.toBack();
			}

			// Bringing user deck to front when it isn't user's hand
			if (!this.mMatch.isUserHand() && hand == 3) {
				Image deckUser = ((Image) mStage.getRoot().findActor("deck_user"));
				deckUser.toFront();
			}

			// Creating action
			final int playedCardPosition = hand;
			Action action = new Action() {

				@Override
				public boolean act(float delta) {
					LogUtil.i("dragged card complete action called()");
					if (audio) {
						if (CardUtils.isImportantCard(playedCard)) {
							playFx(playedCard.rank.toString().toLowerCase() + "_" +
									playedCard.suit.toString().toLowerCase());
						} else if (CardUtils.isMiddleImportantCard(playedCard)) {
							playFx("card_special");
						} else {
							playFx("card_regular");
						}
					}

					// Replacing card drawable with a card sprite
					Image cardImage = (Image) cardActor.getChildren().get(0);
					TextureRegionDrawable textureDrawable = (TextureRegionDrawable) cardImage.getDrawable();
					cardImage.setDrawable(new SpriteDrawable(new CardSprite(textureDrawable.getRegion(), playedCardPosition)));

					// Places the unplayed cards in front
					if (!mUser.cards.get(0).isPlayed())
						mCardUserOne.toFront();
					if (!mUser.cards.get(1).isPlayed())
						mCardUserTwo.toFront();
					if (!mUser.cards.get(2).isPlayed())
						mCardUserThree.toFront();

					mHand.toFront();

					return true;
				}
			};
			// Scale, rotation and movement run together over 0.2 s, and the finishing action runs
			// only after all three complete.
			cardActor.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(CARDS_TABLE_SCALE, CARDS_TABLE_SCALE, 0.2f), Actions.rotateTo(0, 0.2f), moveAction), action));

			playedCard.playedInHand = hand;

		} catch (Exception ex) {
			// A failure while replaying a restored board in a national tour discards the saved
			// game and starts a fresh screen with the same players, mode, region and host flag.
			// Any other failure is tracked and treated as unrecoverable.
			if (!audio && Tools.isNationalTour(this.mMatch.mode)) {
				// Restart points
				Tools.removeSavedGame();

				// Restart game.
				ScreenManager.getInstance().changeScreen(new GameplayScreen(mUser, mOpponent,
						mMatch.mode, mMatch.region, mMatch.iAmHost));
			} else {
				ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS",
						", version: " + ScreenManager.getPlatformUtils().getVersionCode() + " , placeUserCardInTable failed, card is: " + cardActor + ", exception is: " + ex);
				this.treatUnreturnableError(ex);
			}
		}
	}

	/**
	 * Maps a card to its index in the user's hand: 0 gives CARD_ONE, 1 gives CARD_TWO and 2 gives
	 * CARD_THREE. Returns null when the card is not among the first three.
	 */
	private TrucoAction getActionCard(Card playedCard) {
		int index = 0;
		for (Card card : this.mUser.cards) {
			if (card.equals(playedCard)) {
				if (index == 0)
					return TrucoAction.CARD_ONE;
				if (index == 1)
					return TrucoAction.CARD_TWO;
				if (index == 2)
					return TrucoAction.CARD_THREE;
			}
			index++;
		}
		return null;
	}

	/**
	 * Deal cards for new round
	 */
	private void deal() {
		// Resetting vars
		this.mActionsSending.clear();
		this.mMatch.userDisconnected = false;
		this.mMatch.clickedEnvido = false;
		this.mOrejeo = GameplayScreen.INIT_OREJEO;
		this.mCountDeals = 0;

		// Removing menu and envido menu
		this.mBaseMenuBar.init(mMatch);
		this.mEnvidoMenuBar.init();
		this.mFlorMenuBar.init();

		// Showing menu
		this.mBaseMenuBar.show(mMatch);
		this.mResponseMenuBar.hide();

		// Resetting remaining time
		this.mRemainingTime = 30;

		// Resetting zindex
		this.mLoadingModal.setZIndex(310);
		this.mDisconnectedOppModal.updateZIndex();
		this.mEofMatchModal.updateZIndex();

		mLabelTimerOpponent.setText(String.valueOf(mRemainingTime));
		mLabelTimerUser.setText(String.valueOf(mRemainingTime));

		// Resetting match
		this.mMatch.newRound();
		this.mOpponentImageCards.clear();

		// Restore data or change hand user
		if (this.mMatch.gameState != null && !this.mMatch.restoredState) {
			this.restoreData();
		} else {
			this.mMatch.changeHandUser();
		}

		// Dealing cards
		if (Tools.isMultiplayer(this.mMatch.mode) && !this.mOpponent.bot) {
			// If bluetooth, then just deal
			if (!Tools.isBluetooth(this.mMatch.mode)) {
				// On the first online deal, cards are not dealt here. A waiting modal is shown and
				// mProcessedOpponentPlaying stays unset until the opponent reports it is playing.
				// Bluetooth matches skip this wait.
				if (this.mFirstTime) {
					this.mFirstTime = false;
					this.mLoadingModal
							.show(Tools.getString("modal_waiting_body", mOpponent.profile.getFirstName()));
					LogUtil.i("Waiting for opp to be in playing");
				} else {
					this.mProcessedOpponentPlaying = true;
					LogUtil.i("Just deal mutliplayer");
					this.dealMultiplayerCards();
				}
			} else {
				this.mProcessedOpponentPlaying = true;
				LogUtil.i("Just deal mutliplayer");
				this.dealMultiplayerCards();
			}
		} else {
			this.mProcessedOpponentPlaying = true;
			// Offline and bot matches deal locally. restoreCards must follow doDeal because it
			// looks up the newly created card images.
			Deck.getInstance().dealCards(this.mMatch);

			// Deal
			this.doDeal();

			// Restoring cards
			this.restoreCards();
		}

		// At this point the state was restored
		this.mMatch.restoredState = true;
	}

	/**
	 * Restores full data
	 */
	private void restoreData() {
		this.mMatch.updateHandUser();
		this.mMatch.updateTurnUser();
		this.mMatch.trucoActions = this.mMatch.gameState.actions;
		// Each stored starter code maps 0 to nobody, 1 to the user and any other value to the
		// opponent.
		if (this.mMatch.gameState.envidoStarter == 0) {
			this.mMatch.envidoStarter = null;
		} else if (this.mMatch.gameState.envidoStarter == 1) {
			this.mMatch.envidoStarter = this.mUser;
		} else {
			this.mMatch.envidoStarter = this.mOpponent;
		}
		if (this.mMatch.gameState.trucoStarter == 0) {
			this.mMatch.trucoStarter = null;
		} else if (this.mMatch.gameState.trucoStarter == 1) {
			this.mMatch.trucoStarter = this.mUser;
		} else {
			this.mMatch.trucoStarter = this.mOpponent;
		}
		if (this.mMatch.gameState.florStarter == 0) {
			this.mMatch.florStarter = null;
		} else if (this.mMatch.gameState.florStarter == 1) {
			this.mMatch.florStarter = this.mUser;
		} else {
			this.mMatch.florStarter = this.mOpponent;
		}
		if (this.mMatch.gameState.lastActionUser == 0) {
			this.mMatch.lastActionUser = null;
		} else if (this.mMatch.gameState.lastActionUser == 1) {
			this.mMatch.lastActionUser = this.mUser;
		} else {
			this.mMatch.lastActionUser = this.mOpponent;
		}
		if (this.mMatch.gameState.trucoAlreadyTalked == 0) {
			this.mMatch.trucoAlreadyTalked = null;
		} else if (this.mMatch.gameState.trucoAlreadyTalked == 1) {
			this.mMatch.trucoAlreadyTalked = this.mUser;
		} else {
			this.mMatch.trucoAlreadyTalked = this.mOpponent;
		}
		if (this.mMatch.gameState.hasTrucoQuiero == 0) {
			this.mMatch.hasTrucoQuiero = null;
		} else if (this.mMatch.gameState.hasTrucoQuiero == 1) {
			this.mMatch.hasTrucoQuiero = this.mUser;
		} else {
			this.mMatch.hasTrucoQuiero = this.mOpponent;
		}
		// Saved chat bubbles are replayed in order 0.4 s apart, starting at 0.1 s: 0.1, 0.5, 0.9 s
		// and so on.
		float timeDelay = 0.1f;
		for (final TextMessage m : this.mMatch.gameState.textChats) {
			RunnableAction sequenceAction = Actions.run(new Runnable() {
				@Override
				public void run() {
					if (m.isUser) {
						if (Tools.isEmoticon(m.text)) {
							mChat.addUserRealEmoticonBubble(m.text);
						} else {
							mChat.addUserBubble(m.text);
						}
					} else {
						if (Tools.isEmoticon(m.text)) {
							mChat.addOpponentRealBubble(m.text);
						} else {
							mChat.addOpponentBubble(m.text);
						}
					}
				}
			});
			this.mStage.addAction(Actions.sequence(Actions.delay(timeDelay), sequenceAction));
			timeDelay += 0.4f;
		}
		TrucoAction lastaction = this.mMatch.getLastAction();
		// When the saved round ended on an envido or truco call, the response menu is shown again
		// so the pending call can still be answered.
		if (this.mMatch.isActionEnvido(lastaction) || this.mMatch.isActionTruco(lastaction)) {
			this.mResponseMenuBar.show(this.mMatch);
		}
		if (this.mMatch.isActionEnvido(lastaction)) {
			this.mEnvidoMenuBar.update(this.mMatch);
			this.mEnvidoMenuBar.show(this.mMatch, true);
		}
	}

	/**
	 * Restore the cards on board.
	 */
	private void restoreCards() {
		if (this.mMatch.gameState != null && !this.mMatch.restoredState) {
			int cardCount = 0;
			for (String s : this.mMatch.gameState.cardsThrownOpponent) {
				// Each stored card string is split on "_", with part 1 used as the first argument
				// to findCard and part 0 as the second. The string is expected to be written as
				// rank_suit, matching the saved playedCard.toString().
				String[] array = s.split("_");
				Card c = this.mOpponent.findCard(array[1], array[0]);
				switch (cardCount) {
				case 0:
					this.placeOpponentCardInTable(1, c, false);
					break;
				case 1:
					this.placeOpponentCardInTable(2, c, false);
					break;
				case 2:
					this.placeOpponentCardInTable(3, c, false);
					break;
				}
				cardCount++;
			}
			// User cards are placed after a 0.1 s stage delay, so they land after the opponent
			// cards restored just above.
			RunnableAction sequenceAction = Actions.run(new Runnable() {
				@Override
				public void run() {
					int cardCountUser = 0;
					for (String s : mMatch.gameState.cardsThrownUser) {
						String[] array = s.split("_");
						Card c = mUser.findCard(array[1], array[0]);
						ImageCard ic = getImageCard(c);
						switch (cardCountUser) {
						case 0:
							c.playedInHand = 1;
							placeUserCardInTable(ic.getGroup(), false, 1);
							break;
						case 1:
							c.playedInHand = 2;
							placeUserCardInTable(ic.getGroup(), false, 2);
							break;
						case 2:
							c.playedInHand = 3;
							placeUserCardInTable(ic.getGroup(), false, 3);
							break;
						}
						cardCountUser++;
					}
				}
			});
			this.mStage.addAction(Actions.sequence(Actions.delay(0.1f), sequenceAction));
		}
	}

	/**
	 * Falls back to the first card image whenever the card matches neither the third nor the
	 * second, including when it is not in the hand at all.
	 */
	protected ImageCard getImageCard(Card c) {
		Card cardThree = mCardUserThree.getObject();
		Card cardTwo = mCardUserTwo.getObject();
		if (cardThree.equals(c)) {
			return mCardUserThree;
		} else if (cardTwo.equals(c)) {
			return mCardUserTwo;
		} else {
			return mCardUserOne;
		}
	}

	private void doDeal() {
		LogUtil.i("doDeal()");

		// Turning off smoke
		if (this.mMatch.totalPoints == 30
				&& (this.mUser.points == this.mMatch.totalPoints / 2
						|| this.mOpponent.points == this.mMatch.totalPoints / 2)) { // 15
			this.mSmokeActor.turnOff();
		} else if (this.mMatch.totalPoints == 15 && (this.mUser.points == 10 || this.mOpponent.points == 10)) {
			this.mSmokeActor.turnOff();
		}

		// Cleaning cached cards
		this.mLocalCardsCache[0] = null;
		this.mLocalCardsCache[1] = null;

		// Updating avatar info
		this.updateAvatars();

		// Updates notification bar view
		if (this.mNotificationBar.isShowing()) {
			this.mUserDisconnected = false;
			this.mNotificationBar.close();
		}

		// Timer progress
		this.startRegularTimer();

		// Waiting cards
		this.mWaitingCards = false;

		// Resetting abandons
		this.mMatch.opponentAbandoned = false;
		this.mMatch.userAbandoned = false;

		// A value of -1 in LocalCache means no cached score, so the current points are kept.
		if (LocalCache.POINTS_USER != -1) {
			this.mUser.points = LocalCache.POINTS_USER;
			this.updateViewPoints();
		}
		if (LocalCache.POINTS_OPP != -1) {
			this.mOpponent.points = LocalCache.POINTS_OPP;
			this.updateViewPoints();
		}

		LogUtil.i("CPU cards: " + this.mOpponent.cards);
		LogUtil.i("USER cards: " + this.mUser.cards);

		// Reseting cards
		this.createCards();

		// Reseting decks
		this.createDecks();

		// Showing user cards
		final MoveToAction moveToActionOne = Actions.moveTo(this.mCardUserOne.getX(), INITIAL_Y_CARD_ONE, 0.3f);
		final MoveToAction moveToActionTwo = Actions.moveTo(this.mCardUserTwo.getX(), INITIAL_Y_CARD_TWO, 0.3f);
		final MoveToAction moveToActionThree = Actions.moveTo(this.mCardUserThree.getX(), INITIAL_Y_CARD_THREE, 0.3f);
		this.mCardUserOne.addAction(moveToActionOne);
		if (!this.mOrejeo)
			this.mCardUserOne.addAction(Actions.rotateTo(15, 0.3f));
		this.mCardUserTwo.addAction(moveToActionTwo);
		this.mCardUserThree.addAction(moveToActionThree);
		if (!this.mOrejeo)
			this.mCardUserThree.addAction(Actions.rotateTo(-15, 0.3f));
		this.mHand.show(this.mOrejeo);
		if (this.mOpponentImage != null) {
			this.mOpponentImage.show();
		}

		// Updating indexes
		updateIndexes();

		// Saving game when it is user turn and state was restored
		if (this.mMatch.isUserTurn() && this.mMatch.restoredState) {
			this.doSaveGame();
			automaticTriggerTextSpeech(2.5f);
		}

		// Checking if is opp turn
		if (!this.mMatch.isUserTurn()) {
			this.playOpponent();
		}

		// Ensure no hack
		if (Tools.isRedis(this.mMatch.mode)) {
			this.checkSecurity();
		}

		// Warning after three automatic moves
		if (this.mAutomaticMoves == 3) {
			this.mNotificationBar.show(Tools.getString("next_hand_warning"));
		}

		// Check if show mic help
		if (!Tools.isMicHidden(this.mMatch.getUser().profile.lang, this.mMatch.mode)) {
			checkVoiceMainHelp();
		}
	}

	private void checkVoiceMainHelp() {
		// The voice help modal appears at most once; the preference is written and flushed before
		// the modal is shown, so it stays suppressed even if the modal is closed without an
		// answer.
		if (Tools.getPreferenceBool("prefs_talked_voice_main_help", false)) {
			return;
		}

		Preferences preferences = Tools.getPreferences();
		preferences.putBoolean("prefs_talked_voice_main_help", true);
		preferences.flush();

		final GenericModal modal = new GenericModal(mStage);

		// Callback
		modal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object o) {
				mChat.activateVoiceCommands();
				automaticTriggerTextSpeech(1.5f);
				modal.close();
			}
		};
		modal.negativeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object o) {
				modal.close();
			}
		};

		modal.show(Tools.getString("modal_speech_help_main_title"),
				Tools.getString("modal_speech_help_main_body"),
				Tools.getString("activate").toUpperCase(),
				Tools.getString("not_now").toUpperCase());

	}

}
