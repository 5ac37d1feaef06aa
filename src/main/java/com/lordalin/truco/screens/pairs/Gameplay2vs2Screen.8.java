package com.lordalin.truco.screens.pairs;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Array;
import com.lordalin.truco.enums.CasualAction;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.Chat22;
import com.lordalin.truco.model.Deck;
import com.lordalin.truco.model.DelayMessage;
import com.lordalin.truco.model.Hand;
import com.lordalin.truco.model.ImageCard;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Notes;
import com.lordalin.truco.model.TalkMessage;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.BaseMenu;
import com.lordalin.truco.model.menu.FlorMenuBar;
import com.lordalin.truco.model.menu.ResponseMenuBar;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.DealModal;
import com.lordalin.truco.screens.modals.EndOfMatchModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.ui.Card2vs2Sprite;
import com.lordalin.truco.utils.CardUtils;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.RankingUtils;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;
import java.util.ArrayList;

public class Gameplay2vs2Screen extends BaseScreen implements InputProcessor {

    public static float INITIAL_X_CARD_ONE, INITIAL_X_CARD_TWO, INITIAL_X_CARD_THREE, INITIAL_Y_CARD_ONE, INITIAL_Y_CARD_TWO, INITIAL_Y_CARD_THREE;

    public static float CARDS_SCALE = 1.0f;

    public static float CARDS_TABLE_SCALE = .35f;

    public static boolean INIT_OREJEO;

    private boolean mRematchCancelled;

    private Stage mStage;
    private DealModal mDealModal;
    private EndOfMatchModal mEofMatchModal;
    private Image mTableImage;
    private float mWidth, mHeight, mDephaseX, mDephaseY;
    private Group GROUP_CARDS;
    private ArrayList<ImageCard> mOpponentImageCards;
    private ImageCard mCardUserOne, mCardUserTwo, mCardUserThree;
    private Hand mHand;
    private NotificationsBar mNotificationsBar;
    private BaseMenu mBaseMenuBar;
    private FlorMenuBar mFlorMenuBar;
    private Notes mNotes;
    private ResponseMenuBar mResponseMenuBar;
    private Match mMatch;
    private boolean mShowingEndOfRound;
    private long mVoiceTimer, mVoiceLength;
    private User mUser;
    private Chat22 mChat;

    private void showEndOfRound() {
        LogUtil.i(mMatch.trucoActions);
        LogUtil.i("END OF ROUND. DEAL.");

        if (Tools.isMultiplayer2vs2(mMatch.mode) && mNotificationsBar.isFixed()) {
            mNotificationsBar.close();
        }

        mDealModal.toFront();

        mMatch.endOfRound = true;

        boolean lastWasCard = false;
        if (mMatch.isActionCard(mMatch.getLastAction())) {
            lastWasCard = true;
        }

        LogUtil.i("Last action is: " + mMatch.getLastAction());

        // A last card play gets one second so the card can finish moving before the deal modal
        // appears; showEnvidoCards raises this to 4 when it has cards to reveal.
        long cardsDelay = showEnvidoCards(lastWasCard ? 1 : 0);

        // Wait for the voice that is still playing.
        if (cardsDelay == 0) {

            long now = System.currentTimeMillis();
            long timePlaying = now - mVoiceTimer;
            if (timePlaying < mVoiceLength) {
                // Whole seconds only: integer division truncates, so 2500 ms of voice left gives a
                // 2 second wait, and under 1000 ms gives none.
                cardsDelay = (mVoiceLength - timePlaying) / 1000;
            }
        }

        RunnableAction showDealAction = Actions.run(new Runnable() {
            @Override
            public void run() {
                LogUtil.i("Shown!");
                mDealModal.show(mMatch);
            }
        });

        // The deal modal is queued on the stage rather than shown at once, so it opens after the
        // envido cards and the pending voice.
        mStage.addAction(Actions.sequence(Actions.delay(cardsDelay), showDealAction));
    }

    protected void doDealCallback(Object issuer) {
        mDealModal.close();
        cleanAndDeal();
    }

    private void showEndOfMatch(final boolean iWon) {

        // Set before the end-of-match modal shows; this shares the flag used while the end of
        // round is showing.
        mShowingEndOfRound = true;

        // The finished match no longer counts as a saved game, so both the stored copy and the
        // cached flag are cleared.
        Tools.removeSavedGame2vs2();
        LocalCache.SAVED_GAME_2VS2 = false;

        SoundsPlayer.getInstance().pauseGameplayMusic();
        LogUtil.i("END OF MATCH.");

        RankingUtils.updateRankings(mMatch);

        mEofMatchModal.toFront();

        mBaseMenuBar.disable();

        boolean lastWasCard = false;
        if (mMatch.isActionCard(mMatch.getLastAction())) {
            lastWasCard = true;
        }

        long delay;

        if (lastWasCard) {
            delay = 1;
        }
        else {
            delay = 0;
        }

        // The voice wait only applies when no card animation delay was already chosen.
        if (delay == 0) {
            long now = System.currentTimeMillis();
            long timePlaying = now - mVoiceTimer;

            if (timePlaying < mVoiceLength) {
                delay = (mVoiceLength - timePlaying) / 1000;
            }
        }

        // On abandonment no envido or flor cards are revealed, and the delay stays at the card or
        // voice value.
        if (!mMatch.userAbandoned) {
            delay = showEnvidoCards(delay);
        }

        RunnableAction showPanelAction = Actions.run(new Runnable() {
            @Override
            public void run() {
                mEofMatchModal.show(mMatch, iWon);
            }
        });

        mStage.addAction(Actions.sequence(Actions.delay(delay), showPanelAction));
    }

    /**
     * Queues actions that lay the envido or flor winners' unplayed envido cards on the table.
     * Returns 4 when a reveal is queued, otherwise the delay passed in, so callers can wait for
     * it.
     */
    private long showEnvidoCards(long cardsDelay) {

        int i = 0;

        Array<User> playersCardsToShow = new Array<>();

        boolean florTalked = mMatch.isActionTalked(TrucoAction.FLOR);

        boolean teamHasFlor = false;

        if (florTalked) {
            LogUtil.i("TEAM FLOR WINNER: " + mMatch.florWinner);

            // Players 1 and 3 are the opposing team here; only their flor cards are revealed, and
            // only when that team won the flor.
            if (mMatch.florWinner != null && (mMatch.florWinner.equals(mMatch.getPlayer(1)) ||
                 mMatch.florWinner.equals(mMatch.getPlayer(3)))) {

                teamHasFlor = true;
            }

            if (mMatch.getPlayer(1).hasFlor) {
                playersCardsToShow.add(mMatch.getPlayer(1));
            }

            if (mMatch.getPlayer(3).hasFlor) {
                playersCardsToShow.add(mMatch.getPlayer(3));
            }

            LogUtil.i("FLOR WINNERS: " + playersCardsToShow);
        }
        else {
            // Without flor only the single envido winner is shown. An envido winner of null would
            // reach the reveal loop if the condition below passes.
            playersCardsToShow.add(mMatch.getEnvidoWinner());

            LogUtil.i("ENVIDO WINNER: " + playersCardsToShow.get(0));
        }

        // Reveal when envido was played and wanted and its cards are not yet shown, or when flor
        // was talked and the opposing team both holds and won it.
        if ((!mMatch.areEnvidoCardsShown() && mMatch.isEnvidoPlayedAndWanted()) ||
                ((mMatch.getPlayer(1).hasFlor || mMatch.getPlayer(3).hasFlor) &&
                 mMatch.isActionTalked(TrucoAction.FLOR) && teamHasFlor)) {
            cardsDelay = 4;

            SequenceAction envidoSequences = Actions.sequence();

            for (final User envidoCardsWinner : playersCardsToShow) {

                final int finalI = i;
                RunnableAction showEnvidoCards = Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        // The turn is moved to the revealing player because
                        // placeOpponentCardInTable and Card2vs2Sprite take seat and angle from
                        // currentTurn.
                        mMatch.currentTurn = mMatch.getPlayerPosition(envidoCardsWinner);
                        mMatch.turnUser = envidoCardsWinner;

                        mChat.chater = envidoCardsWinner;

                        TalkMessage message;

                        float timeToWrite = 0;

                        if (mMatch.isActionTalked(TrucoAction.FLOR)) {
                            message = new TalkMessage(0, CasualAction.SHOW_CARDS_FLOR, mMatch.mode);
                        }
                        else {
                            timeToWrite = 1;
                            message = new TalkMessage(3, CasualAction.SHOW_CARDS_ENVIDO, envidoCardsWinner.envido);

                        }

                        // Only the first revealed player queues the chat message and its
                        // surrounding delays, so a flor shown by two players produces one message.
                        if (finalI < 1) {
                            mMatch.playerMessages.add(new DelayMessage(timeToWrite));
                            mMatch.playerMessages.add(message);
                            mMatch.playerMessages.add(new DelayMessage(timeToWrite));
                        }

                        int handPosition = mMatch.getActualHand();

                        // Placing cards like this to order
                        // the envido cards correctly
                        for (Card card : envidoCardsWinner.cards) {
                            // Cards already played this round are on the table and are skipped.
                            if (card.isPartOfEnvido && card.playedInHand == 0) {

                                // Skip a hand slot already taken by a played card.
                                if (envidoCardsWinner.getHandCard(handPosition) != null) {
                                    handPosition++;
                                }

                                LogUtil.i("placeOpponentCardInTable, i: " + handPosition + ", card: " + card);
                                placeOpponentCardInTable(handPosition, card);
                                handPosition++;
                            }
                        }
                    }
                });

                envidoSequences.addAction(showEnvidoCards);

                if (i < playersCardsToShow.size - 1) {
                    // A zero delay between players adds no time; each player's runnable still runs
                    // as a separate step of the sequence.
                    envidoSequences.addAction(Actions.delay(0));
                }

                i++;
            }

            mStage.addAction(envidoSequences);
        }
        return cardsDelay;
    }

    protected void doEndOfMatchCallback() {

        SoundsPlayer.getInstance().playGameplayMusic();
        mRematchCancelled = false;
        mNotes.init();

        mMatch.initMatch();

        updateViewPoints();

        cleanAndDeal();

        Tools.removeSavedGame2vs2();
    }

    /**
     * Animates the user's cards and all opponent cards off the table, then returns the cards to
     * the deck and deals again once card three finishes. Any failure goes to
     * treatUnreturnableError.
     */
    private void cleanAndDeal() {

        // Reset every player's mazo flag.
        for (User user : mMatch.users) {
            user.mazo = false;
        }

        updateAvatars();

        try {
            MoveToAction moveCardOne;

            // Unplayed cards drop below the screen; played ones slide off to the left at their
            // current height.
            if (mUser.getCardFromRegion(mCardUserOne.getGroup()).playedInHand == 0) {
                moveCardOne = Actions.moveTo(mDephaseX + mCardUserOne.getX(), -mCardUserOne.getHeight() * CARDS_SCALE - Tools.getScreenPixels(50), .3f);
            }
            else {
                moveCardOne = Actions.moveTo(mDephaseX - mCardUserOne.getWidth() * CARDS_SCALE * 1.5f, mCardUserOne.getY(), .3f);
            }

            MoveToAction moveCardTwo;
            if (mUser.getCardFromRegion(mCardUserTwo.getGroup()).playedInHand == 0) {
                moveCardTwo = Actions.moveTo(mDephaseX + mCardUserTwo.getX(), -mCardUserTwo.getHeight() * CARDS_SCALE, .3f);
            }
            else {
                moveCardTwo = Actions.moveTo(mDephaseX - mCardUserTwo.getWidth() * CARDS_SCALE * 1.5f, mCardUserTwo.getY(), .3f);
            }

            MoveToAction moveCardThree;

            if (mUser.getCardFromRegion(mCardUserThree.getGroup()).playedInHand == 0) {
                moveCardThree = Actions.moveTo(mDephaseX + mCardUserThree.getX(), -mCardUserThree.getHeight() * CARDS_SCALE, .3f);
            }
            else {
                moveCardThree = Actions.moveTo(mDephaseX - mCardUserThree.getWidth() * CARDS_SCALE * 1.5f, mCardUserThree.getY(), .3f);
            }

            // With INIT_OREJEO the first two cards are also rotated back to 0 and removed from the
            // stage; otherwise they are only moved.
            if (INIT_OREJEO) {

                mCardUserOne.addAction(Actions.sequence(Actions.parallel(moveCardOne, Actions.rotateTo(0, .3f)), Actions.removeActor()));
                mCardUserTwo.addAction(Actions.sequence(Actions.parallel(moveCardTwo, Actions.rotateTo(0, .3f)), Actions.removeActor()));
            }
            else {
                mCardUserOne.addAction(moveCardOne);
                mCardUserTwo.addAction(moveCardTwo);
            }

            RunnableAction runnableAction = Actions.run(new Runnable() {
                @Override
                public void run() {

                    Deck.returnCards(mMatch.users);
                    mCardUserThree.remove();
                    deal();
                }
            });

            // Card three carries the deal callback, so the deck return and deal run 0.8 s after
            // the slide starts, after every other 0.3 s move has finished.
            mCardUserThree.addAction(Actions.sequence(moveCardThree, Actions.delay(.5f), runnableAction));

            for (ImageCard imageCard : mOpponentImageCards) {
                MoveToAction action = Actions.moveTo(mDephaseX - mCardUserOne.getWidth() *
                                                     CARDS_SCALE * 1.5f, imageCard.getY(), .3f);
                imageCard.addAction(Actions.sequence(action, Actions.removeActor()));
            }

            hideMessageView();

            mBaseMenuBar.hide();
            mFlorMenuBar.hide(mMatch);
            mResponseMenuBar.hideFromScreen();
            mHand.hide();

        }
        catch (Exception e) {
            LogUtil.e(e);
            treatUnreturnableError();
        }
    }

    private void updateTrucoPoints() {
        LogUtil.i("Updating TRUCO points.");
        int points;
        TrucoAction action = mMatch.getLastNonCardAction();
        // Matched by TrucoAction ordinal.
        switch (action.ordinal()) {

            case 7:

            case 17:

                try {
                    points = mMatch.getTrucoPoints();
                }
                catch (Exception e) {
                    treatUnreturnableError();
                    return;
                }

                mMatch.updatePlayersTrucoPoints(points);

                // Player 1's team is checked first, so if both teams reach totalPoints at once the
                // user loses.
                if (mMatch.getPlayer(1).points >= mMatch.totalPoints) {
                    showEndOfMatch(false);
                }
                else if (mUser.points >= mMatch.totalPoints) {
                    showEndOfMatch(true);
                }
                else {
                    showEndOfRound();
                }

                // Points are refreshed after the end-of-round or end-of-match modal is scheduled;
                // both modals open through delayed stage actions.
                updateViewPoints();
                break;

            case 6:

                // An accepted truco is not scored now; updateEndOfRoundPoints adds it when the
                // round ends.
                LogUtil.i("Answer to TRUCO is QUIERO. Wait to end of round to sum Truco points.");
                updateViewPoints();
                break;

            default:
                updateViewPoints();
                break;
        }
    }

    /**
     * Unlike truco and folds, flor and envido only end the round when the match is over; otherwise
     * play continues.
     */
    private void updateFlorPoints() {

        int points = mMatch.getFlorPoints();
        mMatch.updatePlayersFlorPoints(points);

        updateViewPoints();

        if (mMatch.getPlayer(1).points >= mMatch.totalPoints) {
            showEndOfMatch(false);
        }
        else if (mUser.points >= mMatch.totalPoints) {
            showEndOfMatch(true);
        }
    }

    private void updateEnvidoPoints() {

        LogUtil.i("updateEnvidoPoints()");
        LogUtil.i("Actions are: " + mMatch.trucoActions);

        int points;
        try {
            points = mMatch.getEnvidoPoints();
        }
        catch (Exception e) {
            treatUnreturnableError();
            return;
        }

        mMatch.updatePlayersEnvidoPoints(points);
        updateViewPoints();

        if (mMatch.getPlayer(1).points >= mMatch.totalPoints) {
            showEndOfMatch(false);
        }
        else if (mUser.points >= mMatch.totalPoints) {
            showEndOfMatch(true);
        }
    }

    private void updateEndOfRoundPoints() {
        int points;
        if (!mMatch.isActionTrucoCalled()) {
            if (mMatch.userHasWon()) {
                // With no truco called, the round is worth 1 point to the winning team.
                mUser.points++;
            }
            else {
                mMatch.getPlayer(1).points++;
            }
            LogUtil.i("TRUCO wasn't talked.");
        }
        else {
            try {
                points = mMatch.getTrucoPoints();
            }
            catch (Exception e) {
                treatUnreturnableError();
                return;
            }

            mMatch.updatePlayersTrucoPoints(points);
        }

        updateViewPoints();

        if (mMatch.getPlayer(1).points >= mMatch.totalPoints) {
            showEndOfMatch(false);
        }
        else if (mUser.points >= mMatch.totalPoints) {
            showEndOfMatch(true);
        }
        else {
            showEndOfRound();
        }
    }

    private void updateFoldedPoints(User foldedUser) {
        int points;

        // Folding is worth 1 point from the second hand on, or in the first hand once envido or
        // flor was played or the folding player is pieUser. Otherwise a first-hand fold gives 2.
        if (mMatch.getActualHand() == 1 && (mMatch.isEnvidoPlayed() ||
                                            mMatch.isActionTalked(TrucoAction.FLOR) ||
                                            mMatch.pieUser.equals(foldedUser)) ||
            mMatch.getActualHand() > 1) {
            points = 1;
        }
        else {
            points = 2;
        }

        LogUtil.i("POINTS HERE: " + points);

        // Points go to the team opposite the player who folded.
        if (mMatch.isUser(foldedUser) || mMatch.isPartner(foldedUser)) {
            mMatch.getPlayer(1).points += points;
        }
        else {
            mUser.points += points;
        }

        updateViewPoints();

        if (mMatch.getPlayer(1).points >= mMatch.totalPoints) {
            showEndOfMatch(false);
        }
        else if (mUser.points >= mMatch.totalPoints) {
            showEndOfMatch(true);
        }

        else {
            showEndOfRound();
        }
    }

    protected void placeCardInOriginalPosition(Actor card) {
        if (card.getName().equals("card_one")) {
            card.addAction(Actions.moveTo(INITIAL_X_CARD_ONE, INITIAL_Y_CARD_ONE, 0.2f));
        }
        else if (card.getName().equals("card_two")) {
            card.addAction(Actions.moveTo(INITIAL_X_CARD_TWO, INITIAL_Y_CARD_TWO, 0.2f));
        }
        else if (card.getName().equals("card_three")) {
            card.addAction(Actions.moveTo(INITIAL_X_CARD_THREE, INITIAL_Y_CARD_THREE, 0.2f));
        }
    }

    protected void playFx(String fxName) {
        SoundsPlayer.getInstance().playSound(fxName);
    }

    protected void stopFx(String fxName) {
        SoundsPlayer.getInstance().stopSound(fxName);
    }

    /*********************/
    /***** TABLE *********/
    /*********************/

    private void placeOpponentCardInTable(final int playedInHand, final Card playedCPUCard) {
        placeOpponentCardInTable(playedInHand, playedCPUCard, true);
    }

    // Adds the card at the position of the player whose turn it is
    // and moves it onto the table.
    private void placeOpponentCardInTable(final int playedInHand, final Card playedCPUCard, final boolean audio) {

        ImageCard cardImage = new ImageCard(GROUP_CARDS, playedCPUCard.region);

        cardImage.setDrawable(new SpriteDrawable(new Card2vs2Sprite(playedCPUCard.region, playedInHand, mMatch.currentTurn)));
        cardImage.setName("Image cpu card");
        LogUtil.i("Card Played: " + playedCPUCard);
        playedCPUCard.imageCard = cardImage.mCardImage;

        // Tour mode records thrown cards per seat: 1 is the right opponent, 2 the partner and 3
        // the left opponent.
        if (Tools.is2vs2Tour(mMatch.mode)) {

            switch (mMatch.currentTurn) {

                case 1:
                    mMatch.cardsThrownOppRight.add(playedCPUCard.toString());
                    break;

                case 2:
                    mMatch.cardsThrownPartner.add(playedCPUCard.toString());
                    break;

                case 3:
                    mMatch.cardsThrownOppLeft.add(playedCPUCard.toString());
                    break;

                default:
                    break;
            }
        }

        Action cardAction = getActionMove(playedInHand, cardImage);

        cardImage.getGroup().toFront();

        // The user's unplayed cards and the hand are raised above the new card so it slides
        // underneath them.
        if (!mUser.cards.get(0).isPlayed()) {
            mCardUserOne.toFront();
        }

        if (!mUser.cards.get(1).isPlayed()) {
            mCardUserTwo.toFront();
        }

        if (!mUser.cards.get(2).isPlayed()) {
            mCardUserThree.toFront();
        }

        mHand.toFront();

        cardImage.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(CARDS_TABLE_SCALE, CARDS_TABLE_SCALE, .3f), cardAction), Actions.run(new Runnable() {
            public void run() {

                if (audio) {
                    if (CardUtils.isImportantCard(playedCPUCard)) {
                        playFx(playedCPUCard.rank.toString().toLowerCase() + "_" + playedCPUCard.suit.toString().toLowerCase());
                    }
                    else if (CardUtils.isMiddleImportantCard(playedCPUCard)) {
                        playFx("card_special");
                    }
                    else {
                        playFx("card_regular");
                    }
                }
            }
        })));

        try {

            // Earlier cards of this player fade (0.85 for the previous hand, 0.7 for two hands
            // back) so the newest card stands out. A missing earlier card is ignored.
            if (playedInHand == 2) {
                mMatch.getCurrentPlayer().getHandCard(1).imageCard.addAction(Actions.alpha(.85f, .3f));
            }
            else if (playedInHand == 3) {
                Image secondCard = mMatch.getCurrentPlayer().getHandCard(2).imageCard;
                mMatch.getCurrentPlayer().getHandCard(1).imageCard.addAction(Actions.alpha(.7f, .3f));
                secondCard.addAction(Actions.alpha(.85f, .3f));
            }
        }
        catch (Exception ignore) { }

        // Set after the move is built so that later checks of playedInHand == 0 treat this card as
        // played.
        playedCPUCard.playedInHand = playedInHand;
        mOpponentImageCards.add(cardImage);

    }

    private Action getActionMove(int actualHand, ImageCard cardImage) {

        float centerTable = mTableImage.getX() + mTableImage.getWidth() / 2;

        float x = 0, y = 0;

        float tableLeft;
        if (Tools.keepAspectRatio()) {
            tableLeft = 0;
        }
        else {
            tableLeft = Tools.getScreenPixels(60);
        }

        switch (mMatch.currentTurn) {

            case 3:
                cardImage.setPosition(mDephaseX - cardImage.getWidth(), mTableImage.getHeight() / 2);
                // The target x is measured from the notes widget and offset by tableLeft, which is
                // 0 when aspect ratio is kept and 60 screen pixels otherwise.
                x = mNotes.getX() - cardImage.getWidth() / 3 + Tools.getScreenPixels(60);
                x -= tableLeft;
                y = mDephaseY + mTableImage.getWidth() / 2 + Tools.getScreenPixels(20);
                break;

            case 2:
                cardImage.setPosition(centerTable, mHeight + cardImage.getHeight());
                x = mNotes.getX() + mNotes.getRegularWidth() / 2 - Tools.getScreenPixels(10);
                x -= tableLeft;
                y = mDephaseY + mTableImage.getHeight() / 2 + Tools.getScreenPixels(130);
                break;

            case 1:
                cardImage.setPosition(mWidth, mTableImage.getHeight() / 2);
                x = mNotes.getX() + mNotes.getRegularWidth() + Tools.getScreenPixels(30);
                x -= tableLeft;
                y = mDephaseY + mTableImage.getWidth() / 2 + Tools.getScreenPixels(20);
                break;
        }

        try {
            // Fades the face-down cover for this seat and hand. A missing actor throws and is
            // ignored.
            mStage.getRoot().findActor("cover_card_player_" + mMatch.currentTurn + "_number_" + actualHand).addAction(Actions.fadeOut(.5f));
        }
        catch (Exception ignore) { }

        float ORIENTATION;

        ORIENTATION = Tools.getScreenPixels(40);

        // Each later hand lands 40 screen pixels further right, so hand 3 sits 80 pixels right of
        // hand 1.
        switch (actualHand) {

            case 3:
                x += ORIENTATION * 2;
                break;

            case 2:
                x += ORIENTATION;
                break;

            case 1:
                break;
        }

        return Actions.moveTo(x, y, .3f);
    }

    protected void placeUserCardInTable(final Group group) {
        placeUserCardInTable(group, true, -1);
    }


}
