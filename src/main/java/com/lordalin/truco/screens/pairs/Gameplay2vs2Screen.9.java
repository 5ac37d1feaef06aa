package com.lordalin.truco.screens.pairs;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.Chat22;
import com.lordalin.truco.model.Deck;
import com.lordalin.truco.model.Hand;
import com.lordalin.truco.model.ImageCard;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Notes;
import com.lordalin.truco.model.TextMessage;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.BaseMenu;
import com.lordalin.truco.model.menu.EnvidoMenuBar;
import com.lordalin.truco.model.menu.FlorMenuBar;
import com.lordalin.truco.model.menu.ResponseMenuBar;
import com.lordalin.truco.model.menu.SignalMenu;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.EndOfMatchModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.ui.Card2vs2Sprite;
import com.lordalin.truco.utils.CardUtils;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;
import java.util.ArrayList;
import java.util.Queue;
import org.json.JSONObject;

public class Gameplay2vs2Screen extends BaseScreen implements InputProcessor {

    public static float CARDS_TABLE_SCALE = 0.35f;

    public static float INITIAL_Y_CARD_ONE, INITIAL_Y_CARD_TWO, INITIAL_Y_CARD_THREE;

    public static boolean INIT_OREJEO;

    private boolean mFirstTime;

    private float mDephaseY;

    private EndOfMatchModal mEofMatchModal;

    private final SignalMenu mSignMenu;

    private boolean mBotMsg;

    private int mCardsOK;

    private Match mMatch;

    private Notes mNotes;
    private Stage mStage;
    private Image mTableImage;
    private Label mWeLabel;
    private Label mTheyLabel;
    private Label mPardaLabelOne;
    private Label mPardaLabelTwo;

    private Hand mHand;
    private Image mUserHand;

    private Chat22 mChat;

    private EnvidoMenuBar mEnvidoMenuBar;
    private ResponseMenuBar mResponseMenuBar;
    private FlorMenuBar mFlorMenuBar;
    private BaseMenu mBaseMenuBar;
    private boolean mOrejeo;
    private boolean checkTrucoInSecond;
    private boolean mWaitingCards;
    private LoadingModal mLoadingModal;
    private boolean mShowingEndOfRound;
    private NotificationsBar mNotificationsBar;
    private int mRemainingTime;
    private boolean mProcessedOpponentPlaying;
    private boolean mDelayMessage;

    private ImageCard mCardUserOne;
    private ImageCard mCardUserTwo;
    private ImageCard mCardUserThree;

    private ArrayList<ImageCard> mOpponentImageCards;
    private User mUser;
    public Queue<String> mLocalCardsCache;
    /**
     * Maps a card to its slot in the user's hand by position (0, 1, 2); returns null when the card
     * is not among the first three, which would make the multiplayer message code fail.
     */
    private TrucoAction getActionCard(com.lordalin.truco.model.Card card) {
        TrucoAction action = null;

        int cont = 0;
        for (com.lordalin.truco.model.Card test : mUser.cards) {
            if(test.equals(card)) {

                if(cont == 0) {
                    return TrucoAction.CARD_ONE;
                } else if(cont == 1) {
                    return TrucoAction.CARD_TWO;
                } else if(cont == 2) {
                    return TrucoAction.CARD_THREE;
                }
            }
            cont++;
        }

        return action;
    }
    /**
     * hand is 1 to 3, or -1 to use the match's current hand. Any failure in the first part ends
     * the game through treatmentUnreturnableError after logging and tracking.
     */
    protected void placeUserCardInTable(Group cardActor, boolean audio, int hand) {
        final Card playedCard;
        try {
            playedCard = mUser.getCardFromRegion(cardActor);

            // In tournament mode each thrown card is recorded so the round can be restored later.
            if(Tools.is2vs2Tour(mMatch.mode)) {
                mMatch.cardsThrownUser.add(playedCard.toString());
            }
            if(audio) {
                mEnvidoMenuBar.hide(mMatch);
            }

            if(Tools.isMultiplayer2vs2(mMatch.mode)) {
                JSONObject message;

                TrucoAction action = getActionCard(playedCard);

                LogUtil.i("About so send card: " + playedCard + ", action is: " + action);

                // The message carries the slot action (CARD_ONE and so on) rather than the card
                // itself, so every client must hold the user's cards in the same order.
                message = JSONUtils.getObject(MessageType.GAME, action.toString());

                try {
                    message.put("from", mUser.profile.emailId);
                    if(mMatch.getCurrentPlayer().bot) {
                        message.put("bot", "true");
                    }
                } catch (Exception e) {
                }

                LogUtil.i("mDelayMessage: " + mDelayMessage);
                // Delayed messages are sent from a new thread after 3 s, so a message sent
                // directly later can arrive before one that was delayed.
                if(mDelayMessage) {
                    addDelayedMessage(message);
                } else {
                    sendRoomMessage(message);
                }
            }

            float x = mNotes.getX() + mNotes.getRegularWidth()/2 - Tools.getScreenPixels(20);
            float finalX = x - Tools.getScreenPixels(60);
            float y = mDephaseY + (mTableImage.getHeight()/2) - Tools.getScreenPixels(50);

            MoveToAction moveAction = null;

            // Each hand moves the card 40 px further right; without aspect ratio kept, every
            // target is shifted 60 px left.
            if(hand == -1) {
                hand = mMatch.getActualHand();
            }

            // A hand outside 1 to 3 leaves moveAction null, so the sequence below has no move
            // step.
            switch (hand) {
                case 1:
                    moveAction = Actions.moveTo(Tools.keepAspectRatio() ? x : finalX, y, 0.2f);
                    break;
                case 2:
                    x = x + Tools.getScreenPixels(40);
                    finalX = x - Tools.getScreenPixels(60);
                    moveAction = Actions.moveTo(Tools.keepAspectRatio() ? x : finalX, y, 0.2f);
                    break;
                case 3:
                    x = x + (Tools.getScreenPixels(40)*2);
                    finalX = x - Tools.getScreenPixels(60);
                    moveAction = Actions.moveTo(Tools.keepAspectRatio() ? x : finalX, y, 0.2f);
                    // After the third card the user has nothing left to play, so the hand is
                    // hidden.
                    mHand.hide();
                    break;
            }

            cardActor.toFront();
            mHand.toFront();

            final int finalHand = hand;
            final boolean finalAudio = audio;
            // Runs after the move ends: swaps in a sprite drawn for its hand and brings the
            // unplayed cards and the hand back above the played one.
            Action fx = new Action() {
                @Override
                public boolean act(float delta) {
                    if(finalAudio) {
                        if(CardUtils.isImportantCard(playedCard)) {
                            playFx(playedCard.rank.toString().toLowerCase() + "_" + playedCard.suit.toString().toLowerCase());
                        } else if(CardUtils.isMiddleImportantCard(playedCard)) {
                            playFx("card_special");
                        } else {
                            playFx("card_regular");
                        }
                    }

                    // Assumes the card group's first child is an Image with a
                    // TextureRegionDrawable; any other drawable throws a ClassCastException here.
                    Image img = (Image) cardActor.getChildren().get(0);
                    TextureRegionDrawable original = (TextureRegionDrawable) img.getDrawable();
                    img.setDrawable(new SpriteDrawable(new Card2vs2Sprite(original.getRegion(), finalHand, 0)));

                    if(!mUser.cards.get(0).isPlayed()) {
                        mCardUserOne.toFront();
                    }

                    if(!mUser.cards.get(1).isPlayed()) {
                        mCardUserTwo.toFront();
                    }

                    if(!mUser.cards.get(2).isPlayed()) {
                        mCardUserThree.toFront();
                    }

                    mHand.toFront();

                    return true;
                }
            };

            SequenceAction action = Actions.sequence(
                    Actions.parallel(Actions.scaleTo(CARDS_TABLE_SCALE + 0.05f, CARDS_TABLE_SCALE + 0.05f, 0.2f),
                            Actions.rotateTo(0, 0.2f),
                            moveAction),
                    fx);
            cardActor.addAction(action);

            playedCard.playedInHand = finalHand;

        } catch (Exception e) {
            LogUtil.e(e);
            ScreenManager.getPlatformUtils().trackEvent(
                    TrackerEnum.GAMEPLAY.toString(),
                    "ERRORS",
                    ", version: " + ScreenManager.getPlatformUtils().getVersionCode() + " , placeUserCardInTable failed, card is: " + cardActor + ", exception is: " + e);
            treatUnreturnableError();
            return;
        }

        // Runs only after the card was placed without error; a failure here (for example a missing
        // hand card or image) is swallowed so it cannot undo the placement.
        try {
            playedCard.imageCard = (Image) cardActor.getChildren().get(0);

            // Hand 2 dims the card played in hand 1 to 0.85; hand 3 dims hand 1 to 0.7 and hand 2
            // to 0.85, so older table cards fade further behind the newest.
            if(hand == 2) {
                mMatch.getUser().getHandCard(1).imageCard.addAction(Actions.alpha(0.85f, 0.3f));
            } else if(hand == 3) {
                Image second = mMatch.getUser().getHandCard(2).imageCard;
                mMatch.getUser().getHandCard(1).imageCard.addAction(Actions.alpha(0.7f, 0.3f));
                second.addAction(Actions.alpha(0.85f, 0.3f));
            }

        } catch (Exception e) {
        }
    }

    private void addDelayedMessage(final JSONObject message) {
        LogUtil.i("addDelayedMessage()");
        LogUtil.i("Message is: " + message);
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendRoomMessage(message);
            }
        }.start();
    }

    private void deal() {
        // Per-round flags are reset before newRound so a previous round's orejeo, end-of-round or
        // truco-in-second state does not carry over.
        mOrejeo = INIT_OREJEO;
        mShowingEndOfRound = false;
        checkTrucoInSecond = false;

        mBaseMenuBar.init(mMatch);
        mEnvidoMenuBar.init();
        mFlorMenuBar.init();
        mBaseMenuBar.show(mMatch);
        mResponseMenuBar.hide();
        mWeLabel.setVisible(false);
        mTheyLabel.setVisible(false);
        mPardaLabelOne.setVisible(false);
        mPardaLabelTwo.setVisible(false);
        mLoadingModal.setZIndex(310);
        mEofMatchModal.updateZIndex();
        // Each round starts with a 30 second turn timer.
        mRemainingTime = 30;

        mMatch.newRound();
        updateAvatars();

        // Si ya lo restore una vez, no volver a reestablecer los datos del juego
        if(mMatch.gameState2vs2 != null && !mMatch.restoredState) {
            mMatch.currentTurn = mMatch.gameState2vs2.currentTurn;
            mMatch.updatePieUser(mMatch.gameState2vs2.pieUser);
            if(mMatch.gameState2vs2.turnUser) {
                mMatch.turnUser = mUser;
                LogUtil.i("Turn is: USER");
            } else {
                mMatch.turnUser = mMatch.getPlayer(mMatch.currentTurn);
                LogUtil.i("Turn is: CPU");
            }
            // The turn is temporarily set to the seat after the pie so the hand marker is drawn
            // there; the saved turn is put back after the marker moves. Example: pie at 3 gives 4,
            // which wraps to 0.
            mMatch.currentTurn = mMatch.getPiePosition() + 1;
            if(mMatch.currentTurn == 4) {
                mMatch.currentTurn = 0;
            }
        } else {
            mMatch.changePieUser();
            mMatch.updateCurrentTurn();
        }

        LogUtil.i("STARTER TURN IS: " + mMatch.getCurrentPlayer());

        String id = "player_" + mMatch.currentTurn + "_frame_image";
        Image node = mStage.getRoot().findActor(id);

        // Seats 0 and 3 share one offset; seat 2 sits 20 px lower and the others 5 px further
        // left, to match each avatar frame.
        if(mMatch.currentTurn == 0 || mMatch.currentTurn == 3) {
            mUserHand.addAction(Actions.moveTo(node.getX() - Tools.getScreenPixels(35), node.getY() + node.getHeight() - Tools.getScreenPixels(70), 0.35f));
        } else if(mMatch.currentTurn == 2) {
            mUserHand.addAction(Actions.moveTo(node.getX() - Tools.getScreenPixels(40), node.getY() + node.getHeight() - Tools.getScreenPixels(90), 0.35f));
        } else {
            mUserHand.addAction(Actions.moveTo(node.getX() - Tools.getScreenPixels(40), node.getY() + node.getHeight() - Tools.getScreenPixels(70), 0.35f));
        }

        // restore current turn
        if(mMatch.gameState2vs2 != null && !mMatch.restoredState) {
            mMatch.currentTurn = mMatch.gameState2vs2.currentTurn;
        }

        mOpponentImageCards.clear();
        // Starts at 1 because seat 0 is the local user, whose cards are face up; cover images are
        // numbered 1 to 3 per seat.
        for(int user = 1; user < mMatch.users.size(); user++) {
            for (int card = 1; card < 4; card++) {
                Image image = (Image)mStage.getRoot().findActor("cover_card_" + "player_" + user + "_number_" + card);
                if(image != null) {
                    image.addAction(Actions.fadeIn(0.5f));
                }
            }
        }

        // A real multiplayer deal needs at least two live users; otherwise cards are dealt locally
        // as against bots.
        if(Tools.isMultiplayer2vs2(mMatch.mode) && mMatch.getAliveUsers() > 1) {
            // si es el primer juego, mostrar mensaje de "esperando a los compañeros"
            if(!mFirstTime) {
                mProcessedOpponentPlaying = true;
                LogUtil.i("Just deal mutliplayer");
                turnOffAvatars();
                dealMultiplayerCards();
            } else {
                mFirstTime = false;
                mWaitingCards = true;
                mLoadingModal.show(Tools.getString("modal_waiting_players_body"));
                LogUtil.i("Waiting for opp to be in playing");
            }
        } else {
            mProcessedOpponentPlaying = true;
            Deck.getInstance().dealCards(mMatch);
            doDeal();

            // Must follow doDeal() so the restored throws are placed onto freshly created card
            // actors.
            restoreData();
        }

        // Set after both branches so any later deal skips the saved state, even if the waiting
        // branch dealt nothing.
        mMatch.restoredState = true;
    }

    private void restoreData() {
        if(mMatch.gameState2vs2 != null && !mMatch.restoredState) {
            mMatch.trucoActions = mMatch.gameState2vs2.actions;

            int cont = 0;
            // currentTurn is set to each seat before its saved throws are replayed, apparently so
            // placeOpponentCardInTable places the card for that seat; the saved turn is restored
            // afterwards.
            mMatch.currentTurn = 1;

            for(String card : mMatch.gameState2vs2.cardsThrownOpponentRight) {
                // Saved cards are stored as two parts joined by "_"; findCard takes them in
                // reverse order (second part first).
                String[] parts = card.split("_");
                Card myCard = mMatch.getPlayer(1).findCard(parts[1], parts[0]);

                // Only the first three saved throws are placed; a fourth entry would match no case
                // and be ignored.
                switch(cont) {
                    case 0:
                        placeOpponentCardInTable(1, myCard, false);
                        break;
                    case 1:
                        placeOpponentCardInTable(2, myCard, false);
                        break;
                    case 2:
                        placeOpponentCardInTable(3, myCard, false);
                        break;
                }

                cont++;
            }

            mMatch.currentTurn = 2;
            cont = 0;
            for(String card : mMatch.gameState2vs2.cardsThrownPartner) {
                String[] parts = card.split("_");
                Card myCard = mMatch.getPartner().findCard(parts[1], parts[0]);

                switch(cont) {
                    case 0:
                        placeOpponentCardInTable(1, myCard, false);
                        break;
                    case 1:
                        placeOpponentCardInTable(2, myCard, false);
                        break;
                    case 2:
                        placeOpponentCardInTable(3, myCard, false);
                        break;
                }

                cont++;
            }

            mMatch.currentTurn = 3;
            cont = 0;
            for(String card : mMatch.gameState2vs2.cardsThrownOpponentLeft) {
                String[] parts = card.split("_");
                Card myCard = mMatch.getPlayer(3).findCard(parts[1], parts[0]);

                switch(cont) {
                    case 0:
                        placeOpponentCardInTable(1, myCard, false);
                        break;
                    case 1:
                        placeOpponentCardInTable(2, myCard, false);
                        break;
                    case 2:
                        placeOpponentCardInTable(3, myCard, false);
                        break;
                }

                cont++;
            }

            // User cards are placed from a stage action after a short delay, likely so the newly
            // created user card actors have finished being set up before they are moved.
            RunnableAction userCards = Actions.run(new Runnable(){
                @Override
                public void run(){
                    int cont = 0;
                    for(String card : mMatch.gameState2vs2.cardsThrownUser) {
                        String[] parts = card.split("_");
                        Card myCard = mUser.findCard(parts[1], parts[0]);
                        ImageCard imageCard = getImageCard(myCard);
                        switch(cont) {
                            case 0:
                                myCard.playedInHand = 1;
                                placeUserCardInTable(imageCard.getGroup(), false, 1);
                                break;
                            case 1:
                                myCard.playedInHand = 2;
                                placeUserCardInTable(imageCard.getGroup(), false, 2);
                                break;
                            case 2:
                                myCard.playedInHand = 3;
                                placeUserCardInTable(imageCard.getGroup(), false, 3);
                                break;
                        }
                        cont++;
                    }

                    // Hand winners for hands 1 and 2 are redrawn only once the user's cards are
                    // placed; a null winner, such as a tied or unfinished hand, leaves the text
                    // hidden.
                    User user = mMatch.getHandWinner(1);
                    if(user != null) {
                        updateHandWinnersTexts(user, 1);
                    }

                    user = mMatch.getHandWinner(2);
                    if(user != null) {
                        updateHandWinnersTexts(user, 2);
                    }
                }
            });

            // Each saved chat line is shown 0.4 s after the previous one, starting at 0.1 s
            // together with the user cards. Example: three chats appear at 0.1, 0.5 and 0.9 s.
            float delay = 0.1f;

            mStage.addAction(Actions.sequence(Actions.delay(delay), userCards));

            mMatch.currentTurn = mMatch.gameState2vs2.currentTurn;

            for(final TextMessage m : mMatch.gameState2vs2.textChats) {
                RunnableAction chats = Actions.run(new Runnable(){
                    @Override
                    public void run(){
                        // The chat sender is resolved when the action runs, not when it is queued.
                        mChat.chater = mMatch.getPlayerFromId(m.chater);
                        if(m.isUser) {
                            if(Tools.isEmoticon(m.text)) {
                                mChat.addUserEmoticonBubble(m.text);
                            } else {
                                mChat.addUserBubble(m.text, false);
                            }
                        } else {
                            if(Tools.isEmoticon(m.text)) {
                                mChat.addOpponentRealBubble(m.text);
                            } else {
                                mChat.addOpponentBubble(m.text, false);
                            }
                        }
                    }
                });

                mStage.addAction(Actions.sequence(Actions.delay(delay), chats));

                delay += 0.4f;
            }

            // In the saved state -1 means no player; any other value is a player id resolved with
            // getPlayerFromId.
            if(mMatch.gameState2vs2.envidoStarter == -1) {
                mMatch.envidoStarter = null;
            } else {
                mMatch.envidoStarter = mMatch.getPlayerFromId(mMatch.gameState2vs2.envidoStarter);
            }

            if(mMatch.gameState2vs2.trucoStarter == -1) {
                mMatch.trucoStarter = null;
            } else {
                mMatch.trucoStarter = mMatch.getPlayerFromId(mMatch.gameState2vs2.trucoStarter);
            }

            if(mMatch.gameState2vs2.florWinner == -1) {
                mMatch.florWinner = null;
            } else {
                mMatch.florWinner = mMatch.getPlayerFromId(mMatch.gameState2vs2.florWinner);
            }

            if(mMatch.gameState2vs2.lastActionUser == -1) {
                mMatch.lastActionUser = null;
            } else {
                mMatch.lastActionUser = mMatch.getPlayerFromId(mMatch.gameState2vs2.lastActionUser);
            }

            if(mMatch.gameState2vs2.hasTrucoQuiero == -1) {
                mMatch.hasTrucoQuiero = null;
            } else {
                mMatch.hasTrucoQuiero = mMatch.getPlayerFromId(mMatch.gameState2vs2.hasTrucoQuiero);
            }

            if(mMatch.gameState2vs2.trucoAlreadyTalked == -1) {
                mMatch.trucoAlreadyTalked = null;
            } else {
                mMatch.trucoAlreadyTalked = mMatch.getPlayerFromId(mMatch.gameState2vs2.trucoAlreadyTalked);
            }

            TrucoAction action = mMatch.getLastAction();

            // If the round was saved during an open envido or truco call, the response menu is
            // shown again and the signal menu closed so the pending call can be answered.
            if(mMatch.isActionEnvido(action) || mMatch.isActionTruco(action))  {
                mResponseMenuBar.show(mMatch);
                mSignMenu.close();
            }

            if(mMatch.isActionEnvido(action)) {
                mEnvidoMenuBar.update(mMatch);
                mEnvidoMenuBar.show(mMatch, true);
            }
        }
    }

    /**
     * Only the second and third cards are compared; any other card, including one matching
     * neither, maps to the first card.
     */
    protected ImageCard getImageCard(final Card test) {
        final Card card0 = mCardUserThree.getObject();
        final Card card1 = mCardUserTwo.getObject();

        if(card0.equals(test)) {
            return mCardUserThree;
        } else if(card1.equals(test)) {
            return mCardUserTwo;
        } else {
            return mCardUserOne;
        }
    }

    private void doDeal() {
        LogUtil.remark("doDeal()");

        updateAvatars();
        if(mNotificationsBar.isFixed()) {
            mNotificationsBar.close();
        }

        // Per-deal counters, abandon flags and the card cache are cleared before new cards are
        // created.
        mCardsOK = 0;

        mMatch.userAbandoned = false;
        mMatch.opponentAbandoned = false;

        mLocalCardsCache.clear();

        mBotMsg = false;

        // -1 means no cached score; otherwise cached points override the user's and seat 1's
        // points.
        if(LocalCache.POINTS_USER != -1) {
            mUser.points = LocalCache.POINTS_USER;
            updateViewPoints();
        }

        if(LocalCache.POINTS_OPP != -1) {
            mMatch.getPlayer(1).points = LocalCache.POINTS_OPP;
            updateViewPoints();
        }

        logCards();

        // When the match is played without flor, any flor flag from dealing is cleared for every
        // player.
        for(User me : mMatch.users) {
            if(!mMatch.withFlor) {
                me.hasFlor = false;
            }
        }

        createCards();

        MoveToAction action1 = Actions.moveTo(mCardUserOne.getX(), INITIAL_Y_CARD_ONE, 0.3f);
        MoveToAction action2 = Actions.moveTo(mCardUserTwo.getX(), INITIAL_Y_CARD_TWO, 0.3f);
        MoveToAction action3 = Actions.moveTo(mCardUserThree.getX(), INITIAL_Y_CARD_THREE, 0.3f);

        mCardUserOne.addAction(action1);

        // With orejeo the outer cards stay straight; otherwise they fan out at +15 and -15
        // degrees.
        if(!mOrejeo) {
            mCardUserOne.addAction(Actions.rotateTo(15, 0.3f));
        }

        mCardUserTwo.addAction(action2);
        mCardUserThree.addAction(action3);

        if(!mOrejeo) {
            mCardUserThree.addAction(Actions.rotateTo(-15, 0.3f));
        }

        mHand.show(mOrejeo);

        updateIndexes();

        // Bots and fully local games have the partner's cards sent through the bot message path.
        if(mMatch.getPartner().bot || !Tools.isMultiplayer2vs2(mMatch.mode)) {
            sendBotCardsMessage(mMatch.getPartner());
        }

        // If the round starts on another seat, the CPU plays at once.
        if(!mMatch.isUserTurn()) {
            playCPU();
        }

        showWarningMessage();
    }

}
