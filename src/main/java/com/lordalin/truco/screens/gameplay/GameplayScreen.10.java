package com.lordalin.truco.screens.gameplay;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.truco.enums.CardRank;
import com.lordalin.truco.enums.CardSuit;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.Deck;
import com.lordalin.truco.model.GameState;
import com.lordalin.truco.model.ImageCard;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.BaseMenu;
import com.lordalin.truco.model.menu.EnvidoMenuBar;
import com.lordalin.truco.model.menu.FlorMenuBar;
import com.lordalin.truco.model.menu.ResponseMenuBar;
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
import com.lordalin.truco.ui.RectActor;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameplayScreen extends BaseScreen implements InputProcessor {

    private boolean mUpdatingDealing;
    private float deltaSumDealing = 0;
    private int mCountDeals;
    private boolean mWaitingCards;
    public String[] mLocalCardsCache;
    private boolean mMatchCoulntStart;
    private boolean mIsLandscape;
    private float deltaSum = 0;
    private Group GROUP_TABLE;
    private Group GROUP_CARDS;

    private TextureRegionDrawable mYellowFrameRegion;
    private ImageButton mBtnMenu;
    private boolean mRematchCancelled;
    private int mRemainingDealingTime;
    private ResponseMenuBar mResponseMenuBar;

    private EnvidoMenuBar mEnvidoMenuBar;
    private FlorMenuBar mFlorMenuBar;
    private BaseMenu mBaseMenuBar;
    private Image mBackgroundImage;
    private Timer mDealingTimer;

    private DealModal mDealModal;
    private LoadingModal mLoadingModal;
    private EndOfMatchModal mEofMatchModal;

    private ImageCard mCardUserOne;
    private ImageCard mCardUserTwo;
    private ImageCard mCardUserThree;
    private Image mUserFrameImage;
    private UserInfoModal mUserInfoModal;
    private User mUser;
    private User mOpponent;
    private Match mMatch;

    public static float BASE_SCALE = 1;

    public static float INITIAL_X_CARD_ONE;
    public static float INITIAL_X_CARD_TWO;
    public static float INITIAL_X_CARD_THREE;
    public static float INITIAL_Y_CARD_ONE;
    public static float INITIAL_Y_CARD_TWO;
    public static float INITIAL_Y_CARD_THREE;
    private boolean mWithAds;
    private boolean mOrejeo;
    private DisconnectedModal mDisconnectedOppModal;
    private CPUInfoModal mCPUInfoModal;

    private GenericModal mGenericModal;
    private RectActor mBlackRect;
    private EnvidoModal mEnvidoModal;
    private Stage mStage;
    private NotificationsBar mNotificationBar;
    private GenericModal mAdsModal;

    /**
     * The deck comes in from off screen beside whoever is not hand: the opponent's deck from the
     * left when the user is hand, otherwise the user's deck from the right.
     */
    private void createDecks() {
        //Mazo del opo
        if (mMatch.isUserHand()) {
            float finalX = Tools.getScreenPixels(90);
            //inicio la animacion desde afuera de la pantalla ...
            Image deckImgActor = new Image(AssetsHandler.getInstance().findRegion("deck_opponent")) {
                @Override
                public void act(float delta) {
                    // An actor that throws while acting is logged and tracked, and its actions are
                    // cleared so the next frame does not throw again.
                    try {
                        super.act(delta);
                    } catch (Exception e) {
                        LogUtil.i("Exploto con el actor: " + getName());
                        ScreenManager.getPlatformUtils().
                                trackEvent(TrackerEnum.GAMEPLAY.toString(),
                                        "ERRORS", "act(), version: " + ScreenManager
                                                .getPlatformUtils().getVersionCode() + " , || Actor is: " + getName());
                        clearActions();
                    }
                }
            };
            float y = Tools.getScreenPixels(50);
            if (mIsLandscape) {
                // in landscape the deck is pushed above the top offset instead of below it
                y = -Tools.getScreenPixels(20);
            }
            deckImgActor.setName("deck_opponent");
            deckImgActor.setPosition(-deckImgActor.getWidth(), mStage.getHeight() - deckImgActor.getHeight() * BASE_SCALE - y);
            deckImgActor.addAction(Actions.moveTo(finalX, deckImgActor.getY(), 0.2f));
            deckImgActor.setScale(BASE_SCALE);

            GROUP_TABLE.addActor(deckImgActor);

        } else {
            float offsetY = Tools.getScreenPixels(30);
            if (mIsLandscape) {
                offsetY = Tools.getScreenPixels(50);
            }

            //Mazo del player
            Image deckImgActor = new Image(AssetsHandler.getInstance().findRegion("deck_user")) {
                @Override
                public void act(float delta) {
                    try {
                        super.act(delta);
                    } catch (Exception e) {
                        LogUtil.i("Exploto con el actor: " + getName());
                        ScreenManager.getPlatformUtils().
                                trackEvent(TrackerEnum.GAMEPLAY.toString(),
                                        "ERRORS", "act() , version: " + ScreenManager
                                                .getPlatformUtils().getVersionCode() + "  || Actor is: " + getName());
                        clearActions();
                    }
                }
            };

            deckImgActor.setName("deck_user");
            // The user's deck is placed under the menu button so it lines up vertically with it.
            deckImgActor.setPosition(mStage.getWidth() + deckImgActor.getWidth() * BASE_SCALE,
                    mBtnMenu.getY() - deckImgActor.getHeight() * BASE_SCALE);

            deckImgActor.addAction(Actions.moveTo(mBackgroundImage.getWidth() * BASE_SCALE -
                    deckImgActor.getWidth() * BASE_SCALE / 2 - offsetY, deckImgActor.getY(), 0.2f));
            deckImgActor.setScale(BASE_SCALE);
            GROUP_CARDS.addActor(deckImgActor);
            // Kept behind the cards in the same group.
            deckImgActor.toBack();
        }


    }

    public synchronized void doSaveGame() {
        // Only national tour matches that are not short singles are saved, and never once the end
        // of match modal is showing, so a finished match is not stored as resumable.
        if (!Tools.isNationalTour(mMatch.mode) || mMatch.isShortSingle() || mEofMatchModal.isShowing()) {
            LogUtil.i("doSaveGame() avoided... ");
            return;
        }

        LogUtil.i("******* doSaveGame() ********");
        GameState gameState = new GameState();
        gameState.pointsOpponent = this.mOpponent.points;
        gameState.pointsUser = this.mUser.points;
        gameState.actions = this.mMatch.trucoActions;
        gameState.handUser = this.mMatch.isUserHand();
        gameState.turnUser = this.mMatch.isUserTurn();
        gameState.cardsUser = this.mUser.getStringCards();
        gameState.cardsOpponent = this.mOpponent.getStringCards();
        gameState.region = this.mMatch.region.toString();
        gameState.oppId = this.mOpponent.id;
        gameState.total = this.mMatch.totalPoints;
        gameState.flor = this.mMatch.withFlor;
        // The thrown cards and chats are copied into new lists, so later changes to the match
        // lists do not reach the saved state.
        gameState.cardsThrownUser = new ArrayList<>(this.mMatch.cardsThrownUser);
        gameState.cardsThrownOpponent = new ArrayList<>(this.mMatch.cardsThrownOpponent);
        gameState.textChats = new ArrayList<>(mMatch.textChats);

        // Starter flags are saved as 0 when the match field is null, 1 when the user started it
        // and 2 when the opponent did; a loader has to read back the same three codes.
        if (mMatch.envidoStarter == null) {
            gameState.envidoStarter = 0;
        } else {
            if (mMatch.userStartedEnvido()) {
                gameState.envidoStarter = 1;
            } else {
                gameState.envidoStarter = 2;
            }
        }

        if (mMatch.trucoStarter == null) {
            gameState.trucoStarter = 0;
        } else {
            if (mMatch.userStartedTruco()) {
                gameState.trucoStarter = 1;
            } else {
                gameState.trucoStarter = 2;
            }
        }

        if (mMatch.florStarter == null) {
            gameState.florStarter = 0;
        } else {
            if (mMatch.userStartedFlor()) {
                gameState.florStarter = 1;
            } else {
                gameState.florStarter = 2;
            }
        }


        if (mMatch.lastActionUser == null) {
            gameState.lastActionUser = 0;
        } else {
            if (mMatch.userIsLastActionUser()) {
                gameState.lastActionUser = 1;
            } else {
                gameState.lastActionUser = 2;
            }
        }


        if (mMatch.trucoAlreadyTalked == null) {
            gameState.trucoAlreadyTalked = 0;
        } else {
            if (mMatch.hasUserSaidTrucoBefore()) {
                gameState.trucoAlreadyTalked = 1;
            } else {
                gameState.trucoAlreadyTalked = 2;
            }
        }


        // Recomputes lastActionUser with the same rule as above, so the saved value matches what
        // the earlier block wrote.
        if (mMatch.lastActionUser == null) {
            gameState.lastActionUser = 0;
        } else {
            if (mMatch.userIsLastActionUser()) {
                gameState.lastActionUser = 1;
            } else {
                gameState.lastActionUser = 2;
            }
        }


        if (mMatch.hasTrucoQuiero == null) {
            gameState.hasTrucoQuiero = 0;
        } else {
            if (mMatch.userHasTrucoQuiero()) {
                gameState.hasTrucoQuiero = 1;
            } else {
                gameState.hasTrucoQuiero = 2;
            }
        }

        Tools.addSavedGame(gameState);
        LogUtil.i("**** GAME SAVED ****");
    }

    /**
     * Modal layers are pushed up in this order, so later ones end above earlier ones; the
     * notification bar is fixed at 500 and the end of match modal goes last so it stays on top.
     */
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
        mAdsModal.updateZIndex();
        mEnvidoModal.updateZIndex();
        mLoadingModal.setZIndex(310);
        mDisconnectedOppModal.updateZIndex();
        if (mCPUInfoModal != null) {
            mCPUInfoModal.updateZIndex();
        }
        if (mUserInfoModal != null) {
            mUserInfoModal.updateZIndex();
        }

        mNotificationBar.setZIndex(500);

        mEofMatchModal.updateZIndex();
    }

    /**
     * Leaves orejeo mode before computing the coordinates, so the cards fan out with the outer
     * ones turned 15 degrees each way.
     */
    private void openCards() {
        mOrejeo = false;

        setupCardsCoordinates();
        MoveToAction moveTo1 = Actions
                .moveTo(INITIAL_X_CARD_ONE, INITIAL_Y_CARD_ONE,
                        0.20000002F);

        MoveToAction moveTo2 = Actions
                .moveTo(INITIAL_X_CARD_TWO, INITIAL_Y_CARD_TWO,
                        0.20000002F);

        MoveToAction moveTo3 = Actions
                .moveTo(INITIAL_X_CARD_THREE, INITIAL_Y_CARD_THREE,
                        0.20000002F);

        mCardUserOne.addAction(Actions.parallel(moveTo1, Actions.rotateTo
                (15, 0.20000002F)));

        mCardUserTwo.addAction(moveTo2);

        mCardUserThree.addAction(Actions.parallel(moveTo3, Actions.rotateTo
                (-15, 0.20000002F)));

    }

    /**
     * Writes the shared static start positions for the three user cards. Orejeo stacks them at the
     * centre, 20 pixels apart; otherwise they fan out with the middle card centred.
     */
    private void setupCardsCoordinates() {
        int cardWidth = Deck.getInstance().cards.get(0).region.getRegionWidth();
        float centerH = (mBackgroundImage.getWidth() - cardWidth) / 2;

        float offsetH1 = 0;
        float offsetV2 = 0;
        if (mWithAds) {
            offsetV2 += Tools.getScreenPixels(30);
        }

        if (mOrejeo) {
            INITIAL_X_CARD_ONE = centerH;
            INITIAL_X_CARD_TWO = centerH;
            INITIAL_X_CARD_THREE = centerH;
            INITIAL_Y_CARD_ONE = Tools.getScreenPixels(200) + offsetV2;
            INITIAL_Y_CARD_TWO = Tools.getScreenPixels(180) + offsetV2;
            INITIAL_Y_CARD_THREE = Tools.getScreenPixels(160) + offsetV2;
        } else {
            // Integer division: a card 101 pixels wide gives an offset of 50.
            offsetH1 = (cardWidth / 2);
            INITIAL_X_CARD_ONE = centerH - offsetH1 + Tools.getScreenPixels(50);
            INITIAL_X_CARD_TWO = centerH;
            INITIAL_X_CARD_THREE = centerH + offsetH1 - Tools.getScreenPixels(40);

            INITIAL_Y_CARD_ONE = Tools.getScreenPixels(125) + offsetV2;
            INITIAL_Y_CARD_TWO = Tools.getScreenPixels(170) + offsetV2;
            INITIAL_Y_CARD_THREE = Tools.getScreenPixels(175) + offsetV2;
        }

        if (mIsLandscape && !Tools.keepAspectRatio()) {
            INITIAL_X_CARD_ONE = INITIAL_X_CARD_ONE - Tools.getScreenPixels(40);
            INITIAL_X_CARD_TWO = INITIAL_X_CARD_TWO - Tools.getScreenPixels(40);
            INITIAL_X_CARD_THREE = INITIAL_X_CARD_THREE - Tools.getScreenPixels(40);
        }


        // Scaling comes after the landscape x shift and before the landscape y shift, so only the
        // first 40 pixels shift is scaled.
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

    private void dealMultiplayerCards() {
        LogUtil.i("------------ dealMultiplayerCards ----------------");
        LogUtil.i("mWaitingCards: " + mWaitingCards);
        // A second deal while cards are still being sent or awaited is dropped, and the hand is
        // switched back so that the change made for this deal does not stick.
        if (mWaitingCards) {
            LogUtil.i("------------ ATTENTION!!!!!!!! ----------------");
            LogUtil.i("Exit dealing process. Already Sending/waiting cards.");
            LogUtil.i("CHANGE TURNS BACK.");
            mMatch.changeHandUser();
            return;
        }
        mUpdatingDealing = true;
        mWaitingCards = true;
        mUserFrameImage.setDrawable(mYellowFrameRegion);
        mLoadingModal.show(Tools.getString("dealing"));
        LogUtil.i("About to start multiplayer thread...");
        startDealingTimer();
        // Only the non host shuffles and sends both hands; the host waits for two card messages in
        // mLocalCardsCache.
        if (mMatch.iAmHost) {
            LogUtil.i("---- USER IS HOST ----");
            LogUtil.i("User is NOT dealing.");
        } else {
            LogUtil.i("---- USER IS NOT HOST ----");
            LogUtil.i("User is dealing...");
            try {
                Deck.getInstance().dealCards(mMatch);
                JSONObject userCards = getJsonObjectCards(mUser.cards);
                JSONObject opponentCards = getJsonObjectCards(mOpponent.cards);
                // The labels are swapped because each hand is named from the receiver's side: our
                // hand is the opponent's hand for them.
                userCards.put("player", "opponent");
                opponentCards.put("player", "user");
                doSendMessage(userCards);

                // Over Bluetooth the two card messages are spaced by half a second so they arrive
                // as separate messages.
                if (Tools.isBluetooth(mMatch.mode)) {
                    Thread.sleep(500);
                }
                doSendMessage(opponentCards);
                LogUtil.i("Cards sent to opponent. Wait for OK.");
                // Sending the cards buys five more seconds before the dealing timer gives up.
                mRemainingDealingTime += 5;

            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    private void startDealingTimer() {
        mMatchCoulntStart = false;
        // The dealing timer starts at 30 seconds and is decremented once per second; it reaches
        // dealingTimeIsOver when the count hits zero, about 30 ticks after start, or about 35 for
        // the dealer.
        mRemainingDealingTime = 30;
        mDealingTimer = new Timer();
        Timer.Task dealingTask = new Timer.Task() {
            @Override
            public void run() {
                LogUtil.i("mRemainingDealingTime: " + mRemainingDealingTime);

                // Each tick restarts the main service if it stopped and shows or hides the
                // connection lost bar for Redis matches.
                if (!ScreenManager.getTrucoService().isRunning()) {
                    LogUtil.i("MAIN SERVICE THREAD WAS NOT RUNNING...RESTART.");
                    ScreenManager.getTrucoService().start();
                }
                if (!JedisService.isShotAvailable() && Tools.isRedis(mMatch.mode)) {
                    if (!mNotificationBar.isShowing()) {
                        mNotificationBar.fixedShow(Tools.getString("connection_lost"));
                    }
                }

                if (JedisService.isShotAvailable() && Tools.isRedis(mMatch.mode) && mNotificationBar.isShowing()) {
                    mNotificationBar.close();
                }

                // The check comes before the decrement, so a count of 0 ends dealing on this tick.
                if (mRemainingDealingTime == 0) {
                    dealingTimeIsOver(true);
                }

                if (mRematchCancelled) {
                    showRematchCancelled();
                    mDealingTimer.stop();
                }
                mRemainingDealingTime--;
            }
        };
        mDealingTimer.scheduleTask(dealingTask, 0, 1);
    }

    /**
     * Cuando se termina el timer de mezclar o repartir cartas.
     *
     * @param dealingTask
     */
    protected void dealingTimeIsOver(boolean dealingTask) {
        LogUtil.i("dealingTimeIsOver()");
        mDealingTimer.stop();
        if (mNotificationBar.isShowing()) {
            mNotificationBar.close();
        }
        // A timeout is ignored while another modal already owns the screen, so the match end is
        // not reported twice.
        if (!mGenericModal.isShowing() && !mDisconnectedOppModal.isShowing() && !mEofMatchModal.isShowing()) {

            mMatchCoulntStart = true;

            if (mRematchCancelled) {
                mLoadingModal.close();

                mGenericModal.positiveCallback = new Callback<Object>() {
                    @Override
                    public void onCallback(Object value) {
                        closeScreen();
                    }
                };
                mGenericModal.show(Tools.getString("modal_rematch_title"),
                        Tools.getString("modal_rematch_body", mOpponent.profile.getFirstName()),
                        Tools.getString("ok"));
            } else {
                mEofMatchModal.updateZIndex();
                mLoadingModal.close();
                // If the Redis connection is down and the match is not over Bluetooth, the local
                // user is recorded as the one who abandoned; otherwise the opponent is.
                if (!JedisService.isShotAvailable()
                        && !Tools.isBluetooth(mMatch.mode)) {
                    mMatch.userAbandoned = true;
                    mMatch.opponentAbandoned = false;
                    showEndOfMatch(false);
                } else {
                    mMatch.userAbandoned = false;
                    mMatch.opponentAbandoned = true;
                    showEndOfMatch(true);
                }
            }

        } else {
            LogUtil.i("Modals are showing. Ignore dealing time over.");
            mLoadingModal.close();
        }
    }

    public void receivedCards() {
        LogUtil.i("receivedCards");
        mWaitingCards = false;
    }

    /**
     * Each card is encoded as suit_rank, which processGameCards splits on the underscore and
     * resolves with valueOf.
     */
    public JSONObject getJsonObjectCards(List<Card> cards) {
        JSONArray jsonCards = new JSONArray();
        for (Card tmpCard : cards) {
            jsonCards.put(tmpCard.suit + "_" + tmpCard.rank);
        }
        return JSONUtils.getObject(MessageType.CARDS, jsonCards.toString());
    }

    /**
     * Reads one card message, keeps at most three cards, resets their per hand state and assigns
     * card_one to card_three by position. The player field tells which side receives the hand.
     * After two messages the wait is over.
     */
    private void processGameCards(JSONObject cards) throws JSONException {
        JSONArray jsonCards = new JSONArray(cards.getString("value"));
        ArrayList<Card> cardsList = new ArrayList<>();

        for (int i = 0; i < jsonCards.length(); i++) {
            if (i > 2) {
                break;
            }
            String cardString = jsonCards.getString(i);
            String[] cardStringSplit = cardString.split("_");
            // An unknown suit or rank throws here, and the caller then treats the match as
            // abandoned by the opponent.
            Card tmpCard = Deck.getInstance().findCard(CardSuit.valueOf(cardStringSplit[0]),
                    CardRank.valueOf(cardStringSplit[1]));
            tmpCard.playedInHand = 0;
            tmpCard.isPartOfEnvido = false;
            switch (i) {
                case 0:
                    tmpCard.cardNumber = "card_one";
                    break;
                case 1:
                    tmpCard.cardNumber = "card_two";
                    break;
                case 2:
                    tmpCard.cardNumber = "card_three";
                    break;
            }
            cardsList.add(tmpCard);
        }
        if ("user".equals(cards.getString("player"))) {
            mUser.cards = cardsList;
            mUser.calculateFlor();
            mUser.calculateEnvido();
            mUser.calculateTruco();
        } else {
            mOpponent.cards = cardsList;
            mOpponent.calculateFlor();
            mOpponent.calculateEnvido();
            mOpponent.calculateTruco();
        }
        // Counts hands received; exactly two hands, the user's and the opponent's, make a complete
        // deal.
        mCountDeals++;
        if (mCountDeals == 2) {
            mWaitingCards = false;
            LogUtil.i("Waiting: " + mWaitingCards);
        }
    }

    /**
     * Polls about every half second while a deal is in progress. The host continues once both
     * cached hands are present; the dealer continues once the receipt has cleared mWaitingCards.
     */
    private void checkDealingCards(float delta) {
        if (!mUpdatingDealing) {
            return;
        }
        if (deltaSumDealing >= 0.5f) {
            deltaSumDealing = 0;
            if (mMatch.iAmHost) {
                if (mLocalCardsCache[0] != null && mLocalCardsCache[1] != null) {
                    processMultiplayerCards();
                }
            } else {
                if (!mWaitingCards) {
                    processMultiplayerCards();
                }
            }
        } else {
            deltaSumDealing += delta;
        }
    }

    /**
     * The host parses both cached hands and confirms with CARDS_OK; the dealer only needed that
     * confirmation. Any failure ends the match as abandoned by the opponent.
     */
    private void processMultiplayerCards() {
        LogUtil.i("processMultiplayerCards");
        try {
            if (mMatch.iAmHost) {
                if (mLocalCardsCache[0] != null) {
                    processGameCards(new JSONObject(mLocalCardsCache[0]));
                }
                if (mLocalCardsCache[1] != null) {
                    processGameCards(new JSONObject(mLocalCardsCache[1]));
                }
                LogUtil.i("Got cards!!");
                doSendMessage(JSONUtils.getObject(MessageType.CARDS_OK, ""));
            } else {
                LogUtil.i("OK received!");
            }

        } catch (Exception e) {
            LogUtil.e(e);
            mMatch.userAbandoned = false;
            mMatch.opponentAbandoned = true;
            mMatchCoulntStart = true;
            showEndOfMatch(true);
            return;
        }
        // Cleanup and doDeal happen only on success, because the catch branch returns early.
        mUpdatingDealing = false;
        mMatchCoulntStart = false;
        mDealingTimer.stop();
        mLoadingModal.close();
        doDeal();
    }

    /**
     * Gameplay messages are polled about twice per second, not every frame.
     */
    private void checkGameplayMessages(float delta) {
        if (deltaSum < 0.5f) {
            deltaSum += delta;
        } else {
            doCheckGameplayMessages();
            deltaSum = 0;
        }
    }


}
