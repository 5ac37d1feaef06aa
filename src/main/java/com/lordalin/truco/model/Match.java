/*
 * Keeps the state of one Truco match, played one against one or two against two, and works out
 * whose turn it is, who won each hand and how many points envido, flor and truco calls are worth.
 * The local player is found by comparing each User's profile email with the static emailPrefsKey.
 * In two-against-two the code treats seats 0 and 2 of users as the player's team and seats 1 and 3
 * as the rivals. During a round every call, answer and card play is appended to trucoActions, and
 * the scoring and "played and wanted" queries rebuild what happened by scanning that log for the
 * last answer and the last call of each family. initMatch resets per-match state, newRound clears
 * the log and per-round flags, the changeTurns methods move currentTurn and turnUser after each
 * action, and points are added to the User objects themselves, with the player and seat 1 carrying
 * the team totals in two-against-two.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Array;
import com.lordalin.truco.enums.Action2vs2;
import com.lordalin.truco.enums.CardRank;
import com.lordalin.truco.enums.CardSuit;
import com.lordalin.truco.enums.Gender;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.RankingUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.SpeechUtils;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import static com.lordalin.truco.utils.Tools.is2vs2;
import static com.lordalin.truco.utils.Tools.isMultiplayer;
import static com.lordalin.truco.utils.Tools.isMultiplayer2vs2;
import static com.lordalin.truco.utils.Tools.isNationalTour;
import static com.lordalin.truco.utils.Tools.isRedis;
import static com.lordalin.truco.utils.Tools.isTournament;
import static com.lordalin.truco.utils.Tools.isTourny;

/**
 * State lives in public mutable fields with no locking apart from the synchronized
 * isActionTrucoCalled; seat indexes into users are the common currency, and getPlayer and
 * getPlayerPosition convert between seats and User objects.
 */
public class Match {

    public boolean userAbandonNoTurn;
    public TournamentData oppTournamentData;
    public boolean userDisconnected;
    public float disconnectedTime;
    public boolean reachedDisconnectedMax;
    /**
     * One list of thrown cards per seat; initMatch and newRound replace each with a fresh empty
     * list rather than clearing it, so anything still holding an old list keeps its contents.
     */
    public ArrayList<String> cardsThrownUser, cardsThrownPartner, cardsThrownOppLeft, cardsThrownOppRight, cardsThrownOpponent;
    public boolean restoredState;
    public boolean envidoShowing;
    public boolean florShowing;
    public boolean didntPlay5Hands;
    /**
     * Target score, checked with >= by isOver, isMatchOver and the other end checks;
     * getEnvidoPoints and getFlorPoints also return it as a marker for an accepted falta envido or
     * contra flor al resto, which the update methods turn into the points still needed.
     */
    public int totalPoints;
    public Mode mode;
    public GameState gameState;
    public GameState2vs2 gameState2vs2;
    /**
     * FIFO queue of opponent messages, emptied at the start of each match and each round.
     */
    public Queue<OpponentMessage> playerMessages;
    public boolean fastMode;
    public boolean clickedEnvido;
    /**
     * Whoever called truco earlier; the two hasSaidTrucoBefore checks compare its email with
     * emailPrefsKey, so any talker other than the local player counts as the CPU.
     */
    public User trucoAlreadyTalked;
    public RegionEnum region;
    public boolean matchCoulntStart;
    /**
     * First caller of the envido and flor exchanges; changeTurnsEnvido and changeTurnsFlor use
     * them to send the answer to the other side and back, and newRound sets them to null.
     */
    public User envidoStarter;
    public User florStarter;
    /**
     * Set while scoring flor in updatePlayersFlorPoints: to the computed winner on acceptance, or
     * in two-against-two to seat 1 or the player depending on which team refused.
     */
    public User florWinner;
    public User latestTalker;
    public boolean doingMic, micOn;
    public String gameplayMusic;
    /**
     * Static, so every Match shares it; the constructor sets it from the profile except in
     * bluetooth and multi-group modes, where it keeps any earlier value or stays null. Every "is
     * this the local player" check compares emails with it.
     */
    public static String emailPrefsKey;
    /**
     * users is the seating order that all seat indexes refer to; originalUsers supplies the first
     * pie in multiplayer two-against-two and the source for opponent keys and original positions.
     */
    public ArrayList<User> users, originalUsers;
    /**
     * pieUser plays last in a round and the hand is the seat after it; lastActionUser is read to
     * decide which side said no quiero; handUser is the one-against-one hand that changeHandUser
     * alternates.
     */
    public User pieUser, turnUser, lastActionUser, handUser, trucoStarter, hasTrucoQuiero;
    public boolean withFlor;
    public boolean userAbandoned;
    public boolean opponentAbandoned;
    public TableGame tableGame;
    /**
     * Ordered log of the round's calls, answers and card plays (CARD_ONE to CARD_THREE); most
     * queries skip the card entries, and newRound clears it.
     */
    public ArrayList<TrucoAction> trucoActions;
    /**
     * Index into users of the seat to play; getCurrentPlayer falls back to seat 0 when it is out
     * of range.
     */
    public int currentTurn;
    public ArrayList<TextMessage> textChats = null;
    public Chat22 chat;
    public boolean iAmHost;

    public ArrayList<Point> userPoints;
    /**
     * With helpMode on and handNumber equal to 2, changeHandUser gives the hand to the opponent.
     */
    public boolean helpMode;
    public int helpIndex = 21;
    public float cpuNextTimeMove;


    /**
     * Schedules the next CPU move by storing delta plus 5 in cpuNextTimeMove; a delta of 1.5 gives
     * 6.5.
     */
    public void nextOpponentMove(float delta) {
        cpuNextTimeMove = delta + 5;

    }

    /**
     * Both flags are cleared by newRound.
     */
    public boolean endOfRound;
    public boolean endOfMatch;
    public boolean penalizeOpp;
    public int handNumber;



    /**
     * Only collections and options are set up here; users starts empty and has to be filled before
     * any seat-based query such as getUser or getOpponent can return a player.
     */
    public Match(int totalPointsN, boolean withFloN, Mode modeN) {
        mode = modeN;
        // In bluetooth and multi-group play the static key is left untouched, so identity checks
        // rely on whatever it already holds.
        if (!Tools.isBluetooth(mode) && !Tools.isMultiGroupPlay(mode)){
            emailPrefsKey = Profile.getProfile().emailId;
            LogUtil.i("******* MY PREF EMAIL ID IS: " + emailPrefsKey + " ********");
        }
        playerMessages = new LinkedList<>();
        withFlor = withFloN;
        totalPoints = totalPointsN;
        users = new ArrayList<>();
        textChats = new ArrayList<>(4);
        trucoActions = new ArrayList<>();
        // Fast mode is read from the libGDX preferences store "PREFS_TRUCO", defaulting to false
        // when the key is absent.
        fastMode = Gdx.app.getPreferences("PREFS_TRUCO").getBoolean("prefs_fast_mode", false);
    }

    /**
     * Resets every user's score, lie flags and deck flag plus the per-match counters;
     * trucoActions, pie and hand are left to newRound and the change*User methods.
     */
    public void initMatch() {
        for (User user : users) {
            user.points = 0;
            user.isLyingEnvido = false;
            user.isLyingFaltaEnvido = false;
            user.isLyingRealEnvido = false;
            user.isLyingTruco = false;
            user.mazo = false;
        }
        reachedDisconnectedMax = false;
        didntPlay5Hands = false;
        playerMessages.clear();
        currentTurn = 0;
        cardsThrownUser = new ArrayList<>();
        cardsThrownPartner = new ArrayList<>();
        cardsThrownOppLeft = new ArrayList<>();
        cardsThrownOppRight = new ArrayList<>();
        cardsThrownOpponent = new ArrayList<>();
        // textChats is replaced with a new list of initial capacity 4, discarding earlier chat
        // entries.
        textChats = new ArrayList<>(4);

    }

    /**
     * Clears per-round state before a new deal; in two-against-two it first moves currentTurn to
     * the hand seat, so pieUser must already point at this round's pie.
     */
    public void newRound() {
        playerMessages.clear();
        if (is2vs2(mode)) {
            updateCurrentTurn();
            for (User user : users) {
                // In two-against-two the per-player special actions, flor announcement and deck
                // flags are reset; one-against-one leaves mazo as it is here.
                user.specialActions.clear();
                user.alreadySaidFlor = false;
                user.mazo = false;
            }
        }
        cardsThrownUser = new ArrayList<>();
        cardsThrownOpponent = new ArrayList<>();
        cardsThrownPartner = new ArrayList<>();
        cardsThrownOppLeft = new ArrayList<>();
        cardsThrownOppRight = new ArrayList<>();
        trucoActions.clear();
        trucoStarter = null;
        envidoStarter = null;
        florStarter = null;
        lastActionUser = null;
        hasTrucoQuiero = null;
        endOfRound = false;
        endOfMatch = false;
        // getOpponent casts to CPU, so the first non-local user must be a CPU instance or this
        // throws ClassCastException; its guesses about the player's cards are wiped for the new
        // deal.
        CPU cpu = getOpponent();
        cpu.possibleUserCards.clear();
        cpu.goneFinishing = false;
        cpu.isLyingEnvido = false;
        cpu.cpuLyingTruco = false;
        User user = getUser();
        user.isLyingEnvido = false;
        user.isLyingFaltaEnvido = false;
        user.isLyingRealEnvido = false;
        user.isLyingTruco = false;


    }


    public void updateCurrentTurn() {
        currentTurn = getHandPosition();
    }

    /**
     * The hand is the seat after pie, wrapping to 0: with four seats and pie at 3, 3 + 1 = 4
     * equals the size and becomes 0; with no pie yet getPiePosition gives 0, so the hand is seat
     * 1.
     */
    private int getHandPosition() {
        int pie = getPiePosition() + 1;
        if (pie == users.size()) pie = 0;
        return pie;
    }

    /**
     * Identity is by email, so the answer depends on emailPrefsKey being set; no turn user means
     * false.
     */
    public boolean isUserTurn() {
        if (turnUser == null) return false;
        else return turnUser.profile.emailId.equals(emailPrefsKey);
    }

    public boolean isUserPie() {
        if (pieUser == null) return false;
        else return pieUser.profile.emailId.equals(emailPrefsKey);
    }


    /**
     * Two-against-two compares the hand with seats 1 and 3, the rival team; one-against-one treats
     * any hand whose email differs from the key as the opponent, and handUser must be non-null
     * there.
     */
    public boolean isOpponentHand() {
        if (is2vs2(mode)) {
            User hand = getHandUser();
            User partner = getPlayer(1);
            User oppPartner = getPlayer(3);
            return (hand.equals(partner) || hand.equals(oppPartner));
        } else
            return !handUser.profile.emailId.equals(emailPrefsKey);
    }

    /**
     * Mirror of isOpponentHand: the player's side is the player or the seat-2 partner.
     */
    public boolean isUserHand() {
        boolean userIsHand;
        if (is2vs2(mode)) {
            User hand = getHandUser();
            User partner = getPartner();
            userIsHand = (hand.equals(getUser()) || hand.equals(partner));
        } else
            userIsHand = handUser.profile.emailId.equals(emailPrefsKey);

        return userIsHand;
    }


    public boolean hasUserSaidTrucoBefore() {
        if (trucoAlreadyTalked == null) return false;
        return trucoAlreadyTalked.profile.emailId.equals(emailPrefsKey);
    }


    /**
     * Any talker whose email is not the key counts, including a remote human.
     */
    public boolean hasCPUSaidTrucoBefore() {
        if (trucoAlreadyTalked == null) return false;
        return !trucoAlreadyTalked.profile.emailId.equals(emailPrefsKey);
    }


    public boolean userStartedEnvido() {
        if (envidoStarter == null) return false;
        return envidoStarter.profile.emailId.equals(emailPrefsKey);
    }

    /**
     * In two-against-two the check uses User.equals against getUser instead of comparing emails.
     */
    public boolean userStartedFlor() {
        if (florStarter == null) return false;
        if (is2vs2(mode))
            return florStarter.equals(getUser());
        return florStarter.profile.emailId.equals(emailPrefsKey);
    }


    /**
     * In two-against-two the whole team counts: either the player or the partner holding the right
     * to say quiero makes this true.
     */
    public boolean userHasTrucoQuiero() {
        if (hasTrucoQuiero == null) return false;
        if (is2vs2(mode)) {
            return (hasTrucoQuiero.equals(getPartner()) || hasTrucoQuiero.equals(getUser()));
        }
        return hasTrucoQuiero.profile.emailId.equals(emailPrefsKey);
    }

    /**
     * Complement of userHasTrucoQuiero while hasTrucoQuiero is set; both give false when it is
     * null.
     */
    public boolean opponentHasTrucoQuiero() {
        if (hasTrucoQuiero == null) return false;
        if (is2vs2(mode)) {
            return (!hasTrucoQuiero.equals(getPartner()) && !hasTrucoQuiero.equals(getUser()));
        }
        return !hasTrucoQuiero.profile.emailId.equals(emailPrefsKey);
    }

    public boolean opponentStartedEnvido() {
        if (envidoStarter == null) return false;

        if (is2vs2(mode)) {
            return (!envidoStarter.equals(getPartner()) && !envidoStarter.equals(getUser()));
        }
        return !envidoStarter.profile.emailId.equals(emailPrefsKey);
    }

    /**
     * There is no mode branch here: getPartner reads seat 2 on every call, so these team checks
     * need a list of at least three seats.
     */
    public boolean yourTeamStartedEnvido() {
        if (envidoStarter == null) return false;
        return (envidoStarter.equals(getPartner()) || envidoStarter.equals(getUser()));
    }

    public boolean yourTeamStartedFlor() {
        if (florStarter == null) return false;
        return (florStarter.equals(getPartner()) || florStarter.equals(getUser()));
    }

    public boolean yourTeamStartedTruco() {
        if (trucoStarter == null) return false;
        return (trucoStarter.equals(getPartner()) || trucoStarter.equals(getUser()));
    }

    public boolean opponentStartedFlor() {
        if (florStarter == null) return false;

        if (is2vs2(mode)) {
            return (florStarter.equals(getPlayer(1)) || florStarter.equals(getPlayer(3)));
        }
        return !florStarter.profile.emailId.equals(emailPrefsKey);
    }

    /**
     * Two-against-two counts any seat outside the player's team; one-against-one any email other
     * than the key.
     */
    public boolean opponentStartedTruco() {
        if (trucoStarter == null) return false;

        if (is2vs2(mode)) {
            return (!trucoStarter.equals(getPartner()) && !trucoStarter.equals(getUser()));
        }
        return !trucoStarter.profile.emailId.equals(emailPrefsKey);
    }

    public boolean partnerStartedTruco() {
        if (trucoStarter == null) return false;
        return trucoStarter.equals(getPartner());
    }

    public boolean userStartedTruco() {
        if (trucoStarter == null) return false;
        return trucoStarter.profile.emailId.equals(emailPrefsKey);
    }


    public boolean userIsLastActionUser() {
        if (lastActionUser == null) return false;
        return lastActionUser.profile.emailId.equals(emailPrefsKey);
    }

    /**
     * Unlike isUserTurn(), this one assumes turnUser is non-null.
     */
    public boolean isUserTurn(String email) {
        return turnUser.profile.emailId.equals(email);
    }


    public boolean isUser(User user) {
        return user.profile.emailId.equals(emailPrefsKey);
    }


    public boolean isPartner(User user) {
        return user.equals(getPartner());
    }

    /**
     * Finds the local player by email; if nobody matches, seat 0 is returned when there are at
     * least two users and null otherwise.
     */
    public User getUser() {

        for (User user : users) {
            if (user.profile.emailId.equals(emailPrefsKey)) {
                return user;
            }
        }
        if (users.size() > 1)
            return users.get(0);
        return null;
    }

    /**
     * Returns the first user whose email differs from the key, cast to CPU, so in two-against-two
     * it is the first rival in seat order; seat 1 is used only when every email matches.
     * emailPrefsKey.equals is called, so the key must be non-null.
     */
    public CPU getOpponent() {

        for (User user : users) {
            if (!emailPrefsKey.equals(user.profile.emailId)) {
                return (CPU) user;
            }
        }
        if (users.size() > 1)
            return (CPU) users.get(1);
        return null;
    }

    /**
     * Linear search for pie's seat: a null pie gives 0, and a pie not in the list gives
     * users.size(), one past the last seat.
     */
    public int getPiePosition() {
        if (pieUser == null) return 0;
        int i = 0;
        for (User user : users) {
            if (pieUser.equals(user)) {
                return i;
            }
            i++;
        }
        return i;
    }

    /**
     * Any out-of-range currentTurn, such as -1 or users.size(), falls back to seat 0 instead of
     * failing.
     */
    public User getCurrentPlayer() {
        try {
            return users.get(currentTurn);
        } catch (Exception e) {
            return users.get(0);
        }
    }

    /**
     * Turn -1 is mapped to seat 0 rather than wrapping to the last seat; other indexes must be in
     * range or users.get throws.
     */
    public User getPlayer(int turn) {
        if (turn == -1)
            turn = 0;

        return users.get(turn);
    }

    /**
     * Seat 2 is the player's partner in two-against-two and is cast to CPU.
     */
    public CPU getPartner() {
        return (CPU) users.get(2);
    }

    /**
     * Pairs seats across the table, the player with seat 2 and seat 1 with seat 3; any other user,
     * seat 2 included, gets getUser() back.
     */
    public User getPartner(User user) {
        if (user.equals(getUser()))
            return getPartner();
        else if (user.equals(getPlayer(1)))
            return getPlayer(3);
        else if (user.equals(getPlayer(3)))
            return getPlayer(1);
        return getUser();
    }


    /**
     * Picks the rival seat that must answer an envido: if the starter's seat is pie the answer
     * comes from one seat back, otherwise from one seat forward, wrapping at both ends. With four
     * seats, a starter at seat 0 who is pie gives -1, wrapped to 3; a starter at seat 3 who is not
     * pie gives 4, wrapped to 0.
     */
    private int getFirstOpponentPiePosition() {
        int currentPosition = getPlayerPosition(envidoStarter);
        if (getPiePosition() == currentPosition) {
            LogUtil.i("My team said Envido and my team is Pie.");
            currentPosition = currentPosition - 1;
            if (currentPosition < 0)
                currentPosition = users.size() - 1;

        } else {
            LogUtil.i("I said Envido but opponent is Pie. Turn is player 1.");
            currentPosition = currentPosition + 1;
            if (currentPosition == users.size())
                currentPosition = 0;
        }
        LogUtil.i("getFirstOpponentPiePosition: " + currentPosition);
        return currentPosition;
    }


    /**
     * Moves the turn after an envido call or answer. When the starter is the current player the
     * turn passes to the rival chosen by getFirstOpponentPiePosition; otherwise the reply has come
     * back and the turn returns to the starter. envidoStarter must be set.
     */
    public void changeTurnsEnvido() {
        LogUtil.i("envidoStarter: " + envidoStarter);
        // In multiplayer two-against-two a bot chosen to answer hands the turn to its partner, and
        // currentTurn is recomputed from the chosen user before returning.
        if (isMultiplayer2vs2(mode)) {
            if (envidoStarter.equals(getCurrentPlayer())) {
                currentTurn = getFirstOpponentPiePosition();
                turnUser = getCurrentPlayer();
                if (turnUser.bot) {
                    turnUser = getPartner(turnUser);
                }
            } else {
                turnUser = envidoStarter;
            }
            currentTurn = getPlayerPosition(turnUser);
            LogUtil.i("Current turn is: " + currentTurn + ", player is: " + turnUser);
            return;
        }

        if (envidoStarter.equals(getCurrentPlayer())) {
            // The starter is a rival, so the answer belongs to the player, or to the partner if
            // the player went to the deck.
            if (!envidoStarter.equals(getUser()) && !envidoStarter.equals(getPartner())) {
                LogUtil.i("Turn is bla bla");
                if (getUser().mazo) {
                    turnUser = getPartner();
                } else {
                    turnUser = getUser();
                }
                currentTurn = getPlayerPosition(turnUser);
            } else {
                LogUtil.i("Turn is now for the first opponent Pie user to response the Envido.");
                currentTurn = getFirstOpponentPiePosition();
                turnUser = getCurrentPlayer();
            }
        } else {
            LogUtil.i("Turn is envido starter");
            turnUser = envidoStarter;
            currentTurn = getPlayerPosition(turnUser);
        }
        // Final guard: whoever was chosen, a player who went to the deck is replaced by their
        // partner.
        if (turnUser.mazo) {
            LogUtil.i("turnUser se fue al mazo. Juega el compañero.");
            turnUser = getPartner(turnUser);
            currentTurn = getPlayerPosition(turnUser);
        }
        LogUtil.i("Current turn is: " + currentTurn + ", player is: " + turnUser.profile.emailId);
    }

    /**
     * Same routing as changeTurnsEnvido for flor, without the multiplayer bot and deck handling: a
     * rival starter sends the turn to the player, a starter on the player's team to
     * getFirstOpponentPiePosition, and if the starter is not the current player the turn returns
     * to them.
     */
    public void changeTurnsFlor() {
        if (florStarter.equals(getCurrentPlayer())) {
            if (!florStarter.equals(getUser()) && !florStarter.equals(getPartner())) {
                turnUser = getUser();
                currentTurn = getPlayerPosition(turnUser);
            } else {
                LogUtil.i("Turn is now for the first opponent Pie user to respond FLOR.");
                currentTurn = getFirstOpponentPiePosition();
                turnUser = getCurrentPlayer();
            }
        } else {
            turnUser = florStarter;
            currentTurn = getPlayerPosition(turnUser);
        }
        LogUtil.i("Current turn is: " + currentTurn + ", player is: " + turnUser);
    }

    /**
     * Moves the turn after a truco call or answer; with no trucoStarter the log is sent to
     * tracking and a plain Exception is thrown, which callers must handle.
     */
    public void changeTurnsTruco() throws Exception {

        LogUtil.remark("changeTurnsTruco()");

        if (trucoStarter == null) {
            LogUtil.i("ERRORS 2vs2  \\ changeTurnsTruco ||  All actions are: " + trucoActions);
            ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS 2vs2", "changeTurnsTruco ||  All actions are: " + trucoActions);
            throw new Exception();
        }

        TrucoAction lastAction = getLastAction();
        LogUtil.i("trucoStarter: " + trucoStarter);
        LogUtil.i("getCurrentPlayer(): " + getCurrentPlayer());
        // After an accepted truco the turn goes back to the one who called it.
        if (TrucoAction.QUIERO.equals(lastAction)) {
            turnUser = trucoStarter;
            currentTurn = getPlayerPosition(turnUser);
        } else {
            // In multiplayer two-against-two a starter who is the current player passes the turn
            // one seat forward, a bot seat handing it to its partner; otherwise the turn returns
            // to the starter.
            if (isMultiplayer2vs2(mode)) {
                if (trucoStarter.equals(getCurrentPlayer())) {
                    moveTurnRight();
                    turnUser = getCurrentPlayer();
                    if (turnUser.bot)
                        turnUser = getPartner(turnUser);
                } else {
                    turnUser = trucoStarter;
                }
                currentTurn = getPlayerPosition(turnUser);
                LogUtil.i("Current turn is: " + currentTurn + ", player is: " + turnUser);
                return;
            }

            // Outside multiplayer, a starter who is the current player sends the answer to the
            // other side: the next seat if the starter is on the player's team, the player if the
            // starter is a rival.
            if (trucoStarter.equals(getCurrentPlayer())) {
                // it's his turn anyway
                if (trucoStarter.equals(getUser()) || trucoStarter.equals(getPartner())) {
                    moveTurnRight();
                    turnUser = getCurrentPlayer();
                } else {
                    turnUser = getUser();
                    currentTurn = getPlayerPosition(turnUser);
                }
            } else {
                // it's not his turn anyway.
                if (trucoStarter.equals(getUser()) || trucoStarter.equals(getPartner())) {
                    // The partner called truco out of turn, so the answer comes from the seat
                    // after the current one, or that seat's partner if it went to the deck.
                    if (trucoStarter.equals(getPartner())) {
                        if (currentTurn == users.size() - 1) {
                            currentTurn = 0;
                        } else {
                            currentTurn += 1;
                        }
                        turnUser = getCurrentPlayer();
                        if (turnUser.mazo)
                            turnUser = getPartner(turnUser);
                        currentTurn = getPlayerPosition(turnUser);
                    } else {
                        turnUser = getUser();
                        currentTurn = getPlayerPosition(turnUser);
                    }
                } else {
                    turnUser = trucoStarter;
                    currentTurn = getPlayerPosition(turnUser);
                }
            }

            // Same deck guard as in changeTurnsEnvido.
            if (turnUser.mazo) {
                LogUtil.i("turnUser se fue al mazo. Juega el compañero.");
                turnUser = getPartner(turnUser);
                currentTurn = getPlayerPosition(turnUser);
            }
            LogUtil.i("Current turn is: " + currentTurn + ", player is: " + turnUser);
        }

    }

    /**
     * Advances currentTurn one seat, wrapping from the last seat to 0.
     */
    private void moveTurnRight() {
        if (currentTurn == users.size() - 1)
            currentTurn = 0;
        else
            currentTurn = currentTurn + 1;
    }

    /**
     * Passes the turn to the next seat. Two-against-two advances one seat and recurses past anyone
     * who went to the deck, so at least one seat must still be in play or the recursion never
     * ends; one-against-one swaps player and opponent.
     */
    public void changeTurns() {

        if (is2vs2(mode)) {
            currentTurn += 1;
            if (currentTurn == users.size()) {
                currentTurn = 0;
            }

            //skip players who went to the deck
            if (getCurrentPlayer().mazo) {
                changeTurns();
                return;
            } else {
                turnUser = getCurrentPlayer();
            }

            LogUtil.i("Current turn is: " + currentTurn + ", player is: " + turnUser);

            // In multiplayer two-against-two the partner's envido hint runs only when the current
            // seat is a bot driven by this host; every other case stops here.
            if (isMultiplayer2vs2(mode) && (avoidCpuPlay() || !getCurrentPlayer().bot)) {
                return;
            }

            checkForEnvidoWarnings();

        } else {
            if (isUserTurn()) {
                LogUtil.i("Turn is: opponent");
                turnUser = getOpponent();
            } else {
                LogUtil.i("Turn is: USER");
                turnUser = getUser();
            }
        }

        LogUtil.i("Actual hand is: " + getActualHand());
    }

    /**
     * Lets the partner suggest an envido play through a chat bubble. It fires only when neither
     * teammate went to the deck, it is the player's turn in the first hand, the partner is hand or
     * plays right after it, and no envido or flor has been called yet.
     */
    private void checkForEnvidoWarnings() {


        if (getUser().mazo || getPartner().mazo) {
            return;
        }

        boolean partnerWon = checkPartnerHand2vs2();

        if (!isUserTurn()) {
            return;
        }

        if (getActualHand() != 1) {
            return;
        }

        if (!partnerWon) {
            return;
        }
        if (countFlorActions() != 0) {
            return;
        }

        if (countEnvidoActions() != 0) {
            return;
        }

        User partner = getPartner();
        String phrase = "";
        String gender;
        // The gender string picks the word ending passed to SpeechUtils.
        if (partner.profile.gender.equals(Gender.FEMALE.toString())) {
            gender = "a";
        } else {
            gender = "o";
        }


        // The partner's envido picks the hint: below 25, from 25 to 29, and from 30 to 33 each
        // select a different phrase.
        if ((partner).envido < 25) {
            phrase = SpeechUtils.getPhrase("going_yours_envido", gender, 7);
        } else if ((partner).envido < 30) {
            phrase = SpeechUtils.getPhrase("puntita", 6);
        } else if ((partner).envido <= 33) {
            phrase = SpeechUtils.getPhrase("raise_envido", gender, 8);
        }

        add2vs2Message(phrase, getPartner());

    }

    /**
     * Works out which of the three hands is being played from the results so far: a decided second
     * hand, won by either side or parda, gives 3; otherwise a decided first hand gives 2; nothing
     * decided gives 1.
     */
    public int getActualHand() {
        int handWon = 0;
        if (isUserHandWinner(1) || isOpponentHandWinner(1)) handWon = 1;
        if (isUserHandWinner(2) || isOpponentHandWinner(2) || isHandParda(2)) return 3;
        else {

            if (handWon == 1 || isHandParda(1)) return 2;
            return 1;

        }
    }


    /**
     * Two-against-two counts a player who went to the deck as having no cards; one-against-one
     * needs exactly three played cards on both sides.
     */
    public boolean allCardsArePlayed() {
        boolean allCardsPlayed;

        if (is2vs2(mode)) {
            int cardsUser = countPlayedCards(getUser());
            int cardsPartner = countPlayedCards(getPartner());
            int cardsPlayer1 = countPlayedCards(getPlayer(1));
            int cardsPlayer3 = countPlayedCards(getPlayer(3));

            boolean userHasNoCards = cardsUser == 3 || getUser().mazo;
            boolean partnerHasNoCards = cardsPartner == 3 || getPartner().mazo;
            boolean opponent1HasNoCards = cardsPlayer1 == 3 || getPlayer(1).mazo;
            boolean opponent2HasNoCards = cardsPlayer3 == 3 || getPlayer(3).mazo;

            allCardsPlayed = userHasNoCards && partnerHasNoCards && opponent1HasNoCards && opponent2HasNoCards;

        } else {

            int cardsUser = countPlayedCards(getUser());
            int cardsCPU = countPlayedCards(getOpponent());
            allCardsPlayed = cardsUser == 3 && cardsCPU == 3;
        }

        return allCardsPlayed;
    }


    /**
     * A card counts as played once its playedInHand is above 0.
     */
    private int countPlayedCards(User user) {
        int played = 0;
        for (Card card : user.cards) {
            if (card.playedInHand > 0) {
                played += 1;
            }
        }
        return played;
    }

    /**
     * Rotates pie. The first call picks seat 0 of originalUsers in multiplayer two-against-two and
     * the player otherwise; later calls move pie one seat forward, wrapping. The turn then goes to
     * the hand seat after pie.
     */
    public void changePieUser() {
        if (pieUser == null) {
            if (isMultiplayer2vs2(mode)) {
                pieUser = originalUsers.get(0);
            } else {
                pieUser = getUser();
            }


            LogUtil.i("Pie is: " + pieUser);
        } else {
            int i = getPlayerPosition(pieUser);
            if (i == users.size() - 1) i = 0;
            else i = i + 1;
            pieUser = getPlayer(i);

            LogUtil.i("PIE IS NOW: " + pieUser);
        }
        turnUser = getHandUser();
        LogUtil.i("");
    }

    /**
     * Returns 0 both for seat 0 and for a user not in the list, null included, so callers cannot
     * tell the two apart.
     */
    public int getPlayerPosition(User user) {
        int i = 0;
        for (User player : users) {
            if (player.equals(user)) {
                return i;
            }
            i++;
        }
        return 0;
    }

    /**
     * Two-against-two wraps at a fixed 4; one-against-one finds pie by profile name and returns
     * the next seat, so pieUser must be set there, and null comes back when no name matches.
     */
    public User getHandUser() {
        if (is2vs2(mode)) {
            int hand = getPiePosition() + 1;
            if (hand == 4) hand = 0;
            return getPlayer(hand);
        }
        int i = 0;
        for (User user : users) {
            if (pieUser.profile.name.equals(user.profile.name)) {
                if (i == users.size() - 1) {
                    return users.get(0);
                }
                return users.get(i + 1);
            }
            i++;
        }
        return null;
    }

    /**
     * Alternates the one-against-one hand. Help mode's second hand forces the opponent; while
     * handUser is null the host's player, or the opponent on a guest, becomes hand; each later
     * call swaps sides. Every path starts the turn with the new hand.
     */
    public void changeHandUser() {
        LogUtil.i("changeHandUser()");
        if (helpMode && handNumber == 2) {
            handUser = getOpponent();
            turnUser = handUser;
            return;
        }
        if (handUser == null) {
            if (iAmHost) {
                handUser = getUser();
                LogUtil.i("Hand is: USER");
            } else {
                handUser = getOpponent();
                LogUtil.i("Hand is: CPU");
            }
        } else if (isUserHand()) {
            LogUtil.i("User was hand before, changing to opponent.");
            handUser = getOpponent();
        } else {
            LogUtil.i("Opponent was hand before, changing to user.");
            handUser = getUser();
        }
        turnUser = handUser;
        LogUtil.i("turnUser: " + turnUser);
    }

    /**
     * Restores the hand from a saved gameState; with no gameState the hand is left unchanged.
     */
    public void updateHandUser() {
        LogUtil.i("updateHandUser()");
        if (gameState != null) {
            if (gameState.handUser) {
                handUser = getUser();
                LogUtil.i("Hand is: USER");
            } else {
                handUser = getOpponent();
                LogUtil.i("Hand is: CPU");
            }
        }
    }

    /**
     * Restores the turn the same way from gameState.turnUser.
     */
    public void updateTurnUser() {
        LogUtil.i("updateTurnUser()");
        if (gameState != null) {
            if (gameState.turnUser) {
                turnUser = getUser();
                LogUtil.i("Turn is: USER");
            } else {
                turnUser = getOpponent();
                LogUtil.i("Turn is: CPU");
            }
        }
    }


    /**
     * Whether the player's side won the given hand, where a lower priority value beats a higher
     * one. In two-against-two nothing is decided until all four seats have played that hand or
     * gone to the deck.
     */
    public boolean isUserHandWinner(int hand) {

        boolean winner = false;

        if (is2vs2(mode)) {

            Card user = getUser().getHandCard(hand);
            Card partner = getPartner().getHandCard(hand);
            Card opp1 = getPlayer(1).getHandCard(hand);
            Card opp2 = getPlayer(3).getHandCard(hand);

            boolean userHasCard = user != null || getUser().mazo;
            boolean partnerHasCard = partner != null || getPartner().mazo;
            boolean opp1HasCard = opp1 != null || getPlayer(1).mazo;
            boolean opp2HasCard = opp2 != null || getPlayer(3).mazo;


            if (userHasCard && partnerHasCard && opp1HasCard && opp2HasCard) {
                // A teammate wins if they played a card and it beats both rivals, with a rival on
                // the deck and without a card counted as beaten; short-circuiting keeps null cards
                // from being read. Example: player priority 2, seat 1 priority 5, seat 3 on the
                // deck gives true.
                boolean userCardWonOpp1 = (!getUser().mazo || user != null) && (getPlayer(1).mazo && opp1 == null || (user.priority < opp1.priority));
                boolean userCardWonOpp2 = userCardWonOpp1 && (getPlayer(3).mazo && opp2 == null || (user.priority < opp2.priority));
                if (userCardWonOpp1 && userCardWonOpp2) {
                    return true;
                }

                boolean partnerCardWonOpp1 = (!getPartner().mazo || partner != null) && (getPlayer(1).mazo && opp1 == null || (partner.priority < opp1.priority));
                boolean partnerCardWonOpp2 = partnerCardWonOpp1 && (getPlayer(3).mazo && opp2 == null || (partner.priority < opp2.priority));

                if (partnerCardWonOpp1 && partnerCardWonOpp2) {
                    return true;
                }
            }

        } else {

            // One-against-one gives false until both cards for this hand are on the table; equal
            // priorities are not a win.
            Card user = getUser().getHandCard(hand);
            Card opp = getOpponent().getHandCard(hand);
            if (user == null || opp == null) {
                return false;
            }
            winner = user.priority < opp.priority;
        }

        return winner;
    }


    /**
     * Two-against-two sums isUserHandWinner over hands 1 to 3; one-against-one pairs each played
     * opponent card with the player's card from the same hand and counts those the player's card
     * beats.
     */
    public int countUserHandsWinner() {
        int handsWon = 0;
        if (is2vs2(mode)) {

            boolean isUserWinner = isUserHandWinner(1);
            if (isUserWinner)
                handsWon++;
            isUserWinner = isUserHandWinner(2);
            if (isUserWinner)
                handsWon++;
            isUserWinner = isUserHandWinner(3);
            if (isUserWinner)
                handsWon++;
            return handsWon;
        }


        for (Card cpuCard : getOpponent().cards) {
            if (cpuCard.isPlayed()) {
                for (Card userCard : getUser().cards) {
                    if (cpuCard.playedInHand == userCard.playedInHand) {
                        if (userCard.priority < cpuCard.priority) {
                            handsWon += 1;
                        }
                    }
                }
            }
        }
        return handsWon;
    }

    /**
     * Mirror count for the rival side; in the one-against-one loop the outer variable cpuCard
     * walks the player's cards and userCard the opponent's, so a hand counts when the opponent's
     * card has the lower priority.
     */
    public int countCPUHandsWinner() {

        int handsWon = 0;
        if (is2vs2(mode)) {


            boolean isUserWinner = isOpponentHandWinner(1);
            if (isUserWinner)
                handsWon++;
            isUserWinner = isOpponentHandWinner(2);
            if (isUserWinner)
                handsWon++;
            isUserWinner = isOpponentHandWinner(3);
            if (isUserWinner)
                handsWon++;
            return handsWon;

        }
        for (Card cpuCard : getUser().cards) {
            if (cpuCard.isPlayed()) {
                for (Card userCard : getOpponent().cards) {
                    if (cpuCard.playedInHand == userCard.playedInHand) {
                        if (userCard.priority < cpuCard.priority) {
                            handsWon += 1;
                        }
                    }
                }
            }
        }
        return handsWon;
    }

    /**
     * Sets the turn to the given user's seat; seats whose id is -10 are matched by email instead
     * of id, and with no match currentTurn and turnUser stay as they were.
     */
    public void updateCurrentTurnToPlayer(User user) {
        int i = 0;
        for (User usr : users) {
            if (usr.id == -10) {
                if (usr.profile.emailId.equals(user.profile.emailId)) {
                    currentTurn = i;
                    turnUser = usr;
                    break;
                }
            } else if (usr.id == user.id) {
                currentTurn = i;
                turnUser = usr;
                break;
            }
            i++;
        }
    }

    /**
     * Mirror of isUserHandWinner for the rivals at seats 1 and 3, with a player or partner on the
     * deck and without a card counted as beaten.
     */
    public boolean isOpponentHandWinner(int hand) {
        boolean winner = false;

        if (is2vs2(mode)) {

            Card user = getUser().getHandCard(hand);
            Card partner = getPartner().getHandCard(hand);
            Card opp1 = getPlayer(1).getHandCard(hand);
            Card opp2 = getPlayer(3).getHandCard(hand);

            boolean userHasCard = user != null || getUser().mazo;
            boolean partnerHasCard = partner != null || getPartner().mazo;
            boolean opp1HasCard = opp1 != null || getPlayer(1).mazo;
            boolean opp2HasCard = opp2 != null || getPlayer(3).mazo;


            if (userHasCard && partnerHasCard && opp1HasCard && opp2HasCard) {

                boolean opp1WonUser = (!getPlayer(1).mazo || opp1 != null) && (getUser().mazo && user == null || (opp1.priority < user.priority));
                boolean opp1WonPartner = opp1WonUser && (getPartner().mazo && partner == null || (opp1.priority < partner.priority));
                if (opp1WonUser && opp1WonPartner) {
                    return true;
                }

                boolean opp2WonUser = (!getPlayer(3).mazo || opp2 != null) && (getUser().mazo && user == null || (opp2.priority < user.priority));
                boolean opp2WonPartner = opp2WonUser && (getPartner().mazo && partner == null || (opp2.priority < partner.priority));
                if (opp2WonUser && opp2WonPartner) {
                    return true;
                }

            }
        } else {
            // One-against-one returns on the first pair of cards from the requested hand and gives
            // false until both are played.
            for (Card userCard : getUser().cards) {
                if (userCard.isPlayed()) {
                    for (Card cpuCard : getOpponent().cards) {
                        if (userCard.playedInHand == cpuCard.playedInHand && userCard.playedInHand == hand) {
                            return cpuCard.priority < userCard.priority;
                        }
                    }
                }
            }
        }

        return winner;
    }

    /**
     * Walks all seats starting at the hand and returns the holder of the lowest-priority card for
     * that hand; null while any seat still owes a card, seats on the deck are passed over, and
     * ties keep the earlier seat because the comparison is strict. Example: hand at seat 1 with
     * priorities 4, 2, 2, 7 from seats 1, 2, 3, 0 returns seat 2.
     */
    public User getHandWinner(int hand) {
        int start = getHandPosition();
        User winner = null;
        Card currentCard = null;
        for (int i = 0; i < users.size(); i++) {


            User actualPlayer = users.get(start);
            Card actualCard = actualPlayer.getHandCard(hand);

            boolean currentCardExists = actualCard != null || actualPlayer.mazo;
            if (!currentCardExists) {
                return null;
            }
            if (actualCard != null) {
                if (winner == null || (actualCard.priority < currentCard.priority)) {
                    currentCard = actualCard;
                    winner = actualPlayer;
                }
            }
            if (start == users.size() - 1) start = 0;
            else start++;
        }

        return winner;
    }

    /**
     * A hand is parda when each side's best card has the same priority. In two-against-two a
     * side's best card is the lower-priority card of its two members, or the only one if the other
     * went to the deck; until both sides are complete the result is false.
     */
    public boolean isHandParda(int hand) {
        boolean parda = false;

        if (is2vs2(mode)) {
            Card highestUserCard = null;
            Card highestOpponentCard = null;

            Card user = getUser().getHandCard(hand);
            Card partner = getPartner().getHandCard(hand);


            if ((user != null || getUser().mazo) && (partner != null || getPartner().mazo)) {


                if (getUser().mazo) highestUserCard = partner;
                else if (getPartner().mazo) highestUserCard = user;
                else {
                    if (user.priority > partner.priority) {
                        highestUserCard = partner;
                    } else {
                        highestUserCard = user;
                    }
                }
            }

            Card opp1 = getPlayer(1).getHandCard(hand);
            Card opp2 = getPlayer(3).getHandCard(hand);

            if ((opp1 != null || getPlayer(1).mazo) && (opp2 != null || getPlayer(3).mazo)) {
                if (getPlayer(1).mazo) {
                    highestOpponentCard = opp2;
                } else if (getPlayer(3).mazo) {
                    highestOpponentCard = opp1;
                } else {
                    if (opp1.priority > opp2.priority) {
                        highestOpponentCard = opp2;
                    } else {
                        highestOpponentCard = opp1;
                    }
                }
            }


            if (highestOpponentCard != null && highestUserCard != null) {
                if (highestOpponentCard.priority == highestUserCard.priority) {
                    return true;
                }
            }
        } else {
            for (Card userCard : getUser().cards) {
                if (userCard.isPlayed()) {
                    for (Card cpuCard : getOpponent().cards) {
                        if (userCard.playedInHand == cpuCard.playedInHand && userCard.playedInHand == hand) {
                            return cpuCard.priority == userCard.priority;
                        }
                    }
                }
            }

        }
        return parda;
    }


    /**
     * Counts hands where the player's card and getOpponent's card from the same hand have equal
     * priority.
     */
    public int countPardas() {

        int handsParda = 0;
        for (Card userCard : getUser().cards) {
            if (userCard.isPlayed()) {
                for (Card cpuCard : getOpponent().cards) {
                    if (userCard.playedInHand == cpuCard.playedInHand) {
                        if (cpuCard.priority == userCard.priority) {
                            handsParda += 1;
                        }
                    }
                }
            }
        }
        return handsParda;
    }

    /**
     * Decides who takes the truco points from the hand results: three pardas go to the player
     * unless the rivals are hand, one win each goes to whoever won the first hand, two or more
     * wins go to the player, and a parda first hand plus one win also goes to the player; anything
     * else is a loss.
     */
    public boolean userHasWon() {

        int handsWon = countUserHandsWinner();
        int handsWonOpponent = countCPUHandsWinner();
        int parda = countPardas();


        if (parda == 3) {
            LogUtil.i("All hands were parda");
            return !isOpponentHand();
        }


        if (handsWon == 1 && handsWonOpponent == 1) {
            LogUtil.i("One hand won each, and last hand was Parda.");
            return isUserHandWinner(1);
        }

        if (handsWon > 1) {
            LogUtil.i("I won 2 hands");
            return true;
        }

        if (isHandParda(1) && (handsWon == 1)) {
            LogUtil.i("1st hand parda, but you won the 2nd");
            return true;
        }

        if (isHandParda(1) && isHandParda(2) && (handsWon == 1)) {
            LogUtil.i("1st and 2nd hands parda, but you won the 3rd");
            return true;
        }

        // Example: the player wins hand 1 and hand 2 is parda, so this branch gives the round to
        // the player.
        if (isUserHandWinner(1) && isHandParda(2)) {
            LogUtil.i("1st and 2nd hands parda, but you won the 3rd");
            return true;
        }

        LogUtil.i("I lost...");
        return false;
    }

    /**
     * Linear search of the whole round log, card entries included.
     */
    public boolean isActionTalked(TrucoAction action) {


        for (TrucoAction actionTalked : trucoActions) {
            if (action.equals(actionTalked)) {
                return true;
            }
        }

        return false;
    }


    /**
     * True when the last two logged actions are both envido calls; with a single entry
     * getLastPrevAction gives null and the result is false.
     */
    public boolean isFoldBeforeEnvidos() {

        if (!isActionTalked(TrucoAction.ENVIDO)) {
            return false;
        }

        try {
            TrucoAction lastAction = getLastAction();
            TrucoAction prevAction = getLastPrevAction();
            boolean foldBeforeEnvidos = isActionEnvido(lastAction) && isActionEnvido(prevAction);

            return foldBeforeEnvidos;
        } catch (Exception e) {

        }
        return false;
    }


    /**
     * Searches the given player's own specialActions list, not the round log.
     */
    public boolean isSpecialActionTalked(Action2vs2 action, User p) {
        for (Action2vs2 actionTalked : p.specialActions) {
            if (action.equals(actionTalked)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order does not matter: every given action must appear somewhere in the log, and an empty
     * argument list gives true.
     */
    public boolean areActionsTalked(TrucoAction... actions) {
        for (TrucoAction action : actions) {
            if (!isActionTalked(action)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prefix match on the non-card actions: log [ENVIDO, CARD_ONE, QUIERO, TRUCO] matches (ENVIDO,
     * QUIERO) because extra actions after the prefix are allowed, but not (QUIERO) or (ENVIDO,
     * QUIERO, TRUCO, QUIERO).
     */
    public boolean areExactActionsTalked(TrucoAction... actions) {

        ArrayList<TrucoAction> actionsWithNoCards = getTrucoActionsWithoutCards();
        if (actionsWithNoCards.size() < actions.length) {

            return false;
        }

        int i = 0;
        for (TrucoAction actionTalked : actionsWithNoCards) {


            if (i == actions.length)
                return true;
            TrucoAction action = actions[i];
            if (!action.equals(actionTalked))
                return false;
            i++;
        }

        return true;
    }

    /**
     * Returns a new list, so callers can modify it without touching trucoActions.
     */
    private ArrayList<TrucoAction> getTrucoActionsWithoutCards() {
        ArrayList<TrucoAction> actionsNoCards = new ArrayList<>();
        for (TrucoAction action : trucoActions) {
            if (!isActionCard(action)) {
                actionsNoCards.add(action);
            }
        }

        return actionsNoCards;
    }


    /**
     * The round ends when every card is played, when one side won both of the first two hands, or
     * when one of the first two hands was won and the other was parda; two pardas in a row keep it
     * going.
     */
    public boolean checkEndOfRound() {

        if (allCardsArePlayed()) {
            return true;
        }

        LogUtil.i("checkEndOfRound");
        if (isUserHandWinner(1) && isUserHandWinner(2) || isOpponentHandWinner(1) && isOpponentHandWinner(2)) {
            return true;
        }
        if (isUserHandWinner(1) && isHandParda(2)) {
            return true;
        }
        if (isOpponentHandWinner(1) && isHandParda(2)) {
            return true;
        }
        if (isHandParda(1) && isUserHandWinner(2)) {
            return true;
        }

        if (isHandParda(1) && isOpponentHandWinner(2)) {
            return true;
        }


        return false;
    }

    /**
     * Points for a refused envido chain: a single call pays its foldValue, a longer chain pays the
     * sum of every envido call's winValue minus that of the refused last call. Example: ENVIDO
     * then REALENVIDO refused pays ENVIDO's winValue. At least one envido call must be logged or
     * this throws NullPointerException.
     */
    public int getFoldedEnvidoPoints() {
        TrucoAction lastEnvidoAction = getLastEnvidoAction();


        int winPoints = 0;
        for (TrucoAction action : trucoActions) {
            if (isActionEnvido(action)) {
                winPoints += action.winValue;
            }
        }
        int epoints;
        if (countEnvidoActions() == 1)
            epoints = lastEnvidoAction.foldValue;
        else
            epoints = winPoints - lastEnvidoAction.winValue;

        return epoints;

    }

    public TrucoAction getLastEnvidoAction() {
        TrucoAction lastEnvidoAction = null;
        for (TrucoAction action : trucoActions) {
            if (TrucoAction.ENVIDO.equals(action) || TrucoAction.REALENVIDO.equals(action) || TrucoAction.FALTAENVIDO.equals(action)) {
                lastEnvidoAction = action;
            }
        }

        return lastEnvidoAction;
    }


    public TrucoAction getLastFlorAction() {
        TrucoAction lastFlorAction = null;
        for (TrucoAction action : trucoActions) {
            if (TrucoAction.FLOR.equals(action) || TrucoAction.CONTRA_FLOR.equals(action) || TrucoAction.CONTRA_FLOR_AL_RESTO.equals(action)) {
                lastFlorAction = action;
            }
        }

        return lastFlorAction;
    }

    public TrucoAction getLastTrucoAction() {
        TrucoAction lastTrucoAction = null;
        for (TrucoAction action : trucoActions) {
            if (TrucoAction.TRUCO.equals(action) || TrucoAction.RETRUCO.equals(action)
                    || TrucoAction.VALECUATRO.equals(action)) {
                lastTrucoAction = action;
            }
        }
        return lastTrucoAction;
    }


    /**
     * The try/catch swallows any exception from iterating the log, returning the count reached so
     * far.
     */
    public int countEnvidoActions() {
        int envidoActions = 0;
        try {
            for (TrucoAction action : trucoActions) {
                if (TrucoAction.ENVIDO.equals(action) || TrucoAction.REALENVIDO.equals(action) || TrucoAction.FALTAENVIDO.equals(action)) {
                    envidoActions += 1;
                }
            }
        } catch (Exception e) {

        }

        return envidoActions;
    }


    public int countFlorActions() {
        int florActions = 0;
        for (TrucoAction action : trucoActions) {
            if (TrucoAction.FLOR.equals(action) || TrucoAction.CONTRA_FLOR.equals(action) || TrucoAction.CONTRA_FLOR_AL_RESTO.equals(action)) {
                florActions += 1;
            }
        }

        return florActions;
    }


    /**
     * Points at stake in an answered envido: the winValue of every non-card action before the
     * first QUIERO or NOQUIERO is summed, then adjusted by the last answer in the log. A refusal
     * pays as in getFoldedEnvidoPoints, and an accepted FALTAENVIDO returns totalPoints as a
     * marker for the update methods.
     */
    public int getEnvidoPoints() throws Exception {
        LogUtil.i("ACTIONS: " + trucoActions);
        // An empty log is reported to tracking; outside multiplayer it then fails the null check
        // below anyway.
        if (trucoActions.size() == 0) {
            ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", "getEnvidoPoints, Mode: " + mode + " ||  All actions are: " + trucoActions);
            if (isMultiplayer(mode)) {
                throw new Exception();
            }
        }

        TrucoAction lastAction = getLastQuieroNoQuieroAction();
        TrucoAction lastEnvidoAction = getLastEnvidoAction();

        LogUtil.i("getEnvidoPoints: last quiero action is: " + lastAction);
        LogUtil.i("getEnvidoPoints: last envido action is: " + lastEnvidoAction);


        // Without an answer or an envido call nothing can be scored, so a plain Exception follows
        // the tracking event.
        if (lastAction == null || lastEnvidoAction == null) {
            ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", "getEnvidoPoints, Mode: " + mode + " || Last action is: " + lastAction + " Last Envido action is: " + lastEnvidoAction + " All actions are: " + trucoActions);
            throw new Exception();
        }


        int epoints = 0;
        for (TrucoAction action : trucoActions) {
            if (TrucoAction.QUIERO.equals(action) || TrucoAction.NOQUIERO.equals(action)) {
                break;
            } else {
                if (isActionCard(action))
                    continue;

                epoints += action.winValue;
            }
        }

        switch (lastAction) {
            case NOQUIERO:
                if (countEnvidoActions() == 1)
                    epoints = lastEnvidoAction.foldValue;
                else
                    epoints -= lastEnvidoAction.winValue;
                break;

            case QUIERO:
                if (TrucoAction.FALTAENVIDO.equals(lastEnvidoAction))
                    epoints = totalPoints;
                break;
            default:
                break;
        }


        LogUtil.i("ENVIDO points: " + epoints);
        return epoints;

    }

    /**
     * Previews whether the envido result would end the match without changing any score; a failing
     * getEnvidoPoints leaves epoints at 0, and any failure in the preview gives false.
     */
    public boolean checkEndOfMatchDueToEnvido() {
        LogUtil.i("updateEnvidoPoints()");
        LogUtil.i("Actions are: " + trucoActions);

        int epoints = 0;
        try {
            epoints = getEnvidoPoints();
        } catch (Exception e) {

        }

        try {
            int[] points = getPlayersEnvidoPoints(epoints);
            return points[0] >= totalPoints || points[1] >= totalPoints;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Non-mutating twin of updatePlayersEnvidoPoints: returns {player points, rival points} after
     * the envido, with seat 1 standing for the rivals in two-against-two. The local variable user
     * holds the rival, not the local player.
     */
    public int[] getPlayersEnvidoPoints(int epoints) {

        CPU opponent = getOpponent();
        User user = opponent;
        if (is2vs2(mode)) {
            opponent = (CPU) getPlayer(1);
            user = opponent;
        }
        User opponentMatchUser = getUser();


        int[] playersPoints = new int[2];
        playersPoints[0] = opponentMatchUser.points;
        playersPoints[1] = opponent.points;


        TrucoAction lastAction = getLastQuieroNoQuieroAction();
        // A QUIERO or NOQUIERO must be logged, since switching on a null enum throws
        // NullPointerException; NOQUIERO also needs lastActionUser.
        switch (lastAction) {
            // Whoever refused pays: the other side gets epoints, and in two-against-two the
            // refusal belongs to the player's team if the player or partner gave it.
            case NOQUIERO:
                boolean userSaidNoQuiero = lastActionUser.profile.emailId.equals(emailPrefsKey);
                if (is2vs2(mode)) {
                    userSaidNoQuiero = lastActionUser.equals(getUser()) || lastActionUser.equals(getPartner());
                }
                if (userSaidNoQuiero) {
                    playersPoints[1] += epoints;
                } else
                    playersPoints[0] += epoints;
                break;

            case QUIERO:
                User envidoWinner = getEnvidoWinner();
                boolean isEnvidoWinner = isUserEnvidoWinner(envidoWinner);

                //user said Falta Envido
                if (epoints == totalPoints) {


                    // Falta envido: a winner already at or above the other side's score is set
                    // straight to totalPoints; otherwise the winner gains what the leader still
                    // needed. Example with totalPoints 30, player 10, rival 20 and the player
                    // winning: 30 - 20 = 10, so the player ends at 20.
                    LogUtil.i("Calculating points for FALTA ENVIDO");
                    if (opponent.points >= opponentMatchUser.points && !isEnvidoWinner) {
                        playersPoints[1] = totalPoints;
                    } else if (opponentMatchUser.points >= opponent.points && isEnvidoWinner) {
                        playersPoints[0] = totalPoints;
                    } else {
                        User highestOpponent = user;
                        if (opponentMatchUser.points > opponent.points) {
                            highestOpponent = opponentMatchUser;
                        }
                        int pointsToWin = totalPoints - highestOpponent.points;
                        if (is2vs2(mode) && isEnvidoWinner) {
                            playersPoints[0] += pointsToWin;
                        } else {
                            // One-against-one routes the points by whether the winner is a CPU
                            // instance.
                            if (envidoWinner instanceof CPU) {
                                playersPoints[1] += pointsToWin;
                            } else {
                                playersPoints[0] += pointsToWin;
                            }
                        }
                    }
                } else {
                    if (isEnvidoWinner) {
                        playersPoints[0] += epoints;
                    } else {
                        playersPoints[1] += epoints;
                    }
                }

                break;
            default:
                break;
        }


        return playersPoints;
    }


    /**
     * Applies the envido result to the score with the same rules as getPlayersEnvidoPoints, adding
     * directly to getUser() and to the rival, which is seat 1 in two-against-two, so team totals
     * live on those two users.
     */
    public void updatePlayersEnvidoPoints(int epoints) {


        CPU opponent = getOpponent();
        if (is2vs2(mode)) {
            opponent = (CPU) getPlayer(1);
        }
        User opponentMatchUser = getUser();
        TrucoAction lastAction = getLastQuieroNoQuieroAction();


        switch (lastAction) {
            case NOQUIERO:
                boolean userSaidNoQuiero = lastActionUser.profile.emailId.equals(emailPrefsKey);
                if (is2vs2(mode))
                    userSaidNoQuiero = (lastActionUser.equals(getUser()) || lastActionUser.equals(getPartner()));
                if (userSaidNoQuiero)
                    opponent.points += epoints;
                else
                    opponentMatchUser.points += epoints;
                break;

            case QUIERO:
                User envidoWinner = getEnvidoWinner();
                boolean isEnvidoWinner = isUserEnvidoWinner(envidoWinner);

                //user said Falta Envido
                if (epoints == totalPoints) {


                    LogUtil.i("Calculating points for FALTA ENVIDO");
                    if (opponent.points >= opponentMatchUser.points && !isEnvidoWinner) {
                        opponent.points = totalPoints;
                    } else if (opponentMatchUser.points >= opponent.points && isEnvidoWinner) {
                        opponentMatchUser.points = totalPoints;
                    } else {
                        User highestOpponent = opponent;
                        if (opponentMatchUser.points > opponent.points) {
                            highestOpponent = opponentMatchUser;
                        }
                        int pointsToWin = totalPoints - highestOpponent.points;
                        if (is2vs2(mode) && isEnvidoWinner) {
                            opponentMatchUser.points += pointsToWin;
                        } else if (is2vs2(mode) && !isEnvidoWinner) {
                            opponent.points += pointsToWin;
                        } else {
                            // One-against-one credits the winner object itself.
                            envidoWinner.points += pointsToWin;
                        }
                    }
                } else {
                    if (isEnvidoWinner)
                        opponentMatchUser.points += epoints;
                    else
                        opponent.points += epoints;
                }

                break;
            default:
                break;
        }
    }

    /**
     * Points at stake in flor from the last answer and last flor call: a refused FLOR or
     * CONTRA_FLOR is worth FLOR's winValue plus foldValue and a refused CONTRA_FLOR_AL_RESTO twice
     * the winValue; an accepted FLOR or CONTRA_FLOR is twice the winValue, or in two-against-two
     * one winValue per player holding flor. A missing answer makes the switch throw
     * NullPointerException.
     */
    public int getFlorPoints() {
        TrucoAction lastAction = getLastQuieroNoQuieroAction();
        TrucoAction lastFlorActions = getLastFlorAction();
        int fpoints = 0;
        switch (lastAction) {
            case NOQUIERO:
                if (TrucoAction.FLOR.equals(lastFlorActions) || TrucoAction.CONTRA_FLOR.equals(lastFlorActions)) {
                    fpoints = TrucoAction.FLOR.winValue + TrucoAction.FLOR.foldValue;
                } else if (TrucoAction.CONTRA_FLOR_AL_RESTO.equals(lastFlorActions)) {
                    fpoints = 2 * TrucoAction.FLOR.winValue;
                }
                break;
            case QUIERO:
                if (TrucoAction.FLOR.equals(lastFlorActions) || TrucoAction.CONTRA_FLOR.equals(lastFlorActions)) {
                    fpoints = 2 * TrucoAction.FLOR.winValue;
                    if (is2vs2(mode)) {
                        fpoints = 0;
                        for (User user : users) {
                            if (user.hasFlor) {
                                fpoints += TrucoAction.FLOR.winValue;
                            }
                        }
                    }
                }
                // Checked after the block above, so an accepted contra flor al resto returns
                // totalPoints as the marker that updatePlayersFlorPoints looks for.
                if (TrucoAction.CONTRA_FLOR_AL_RESTO.equals(lastFlorActions)) fpoints = totalPoints;
                break;
            default:
                break;

        }
        LogUtil.i("FLOR points: " + fpoints);
        return fpoints;

    }

    /**
     * Applies flor points after an answer; the given points are used as they are, except that a
     * two-against-two refusal recomputes them from who holds flor and also sets florWinner.
     */
    public void updatePlayersFlorPoints(int fpoints) {
        LogUtil.remark("updatePlayersFlorPoints: " + fpoints);
        CPU opponent = getOpponent();
        User opponentMatchUser = getUser();


        TrucoAction lastAction = getLastQuieroNoQuieroAction();

        switch (lastAction) {
            case NOQUIERO:
                boolean userSaidNoquiero;
                // One-against-one uses User.equals, not the email key, to tell whether the player
                // refused.
                userSaidNoquiero = lastActionUser.equals(getUser());
                LogUtil.i("lastActionUser: " + lastActionUser);
                if (is2vs2(mode)) {
                    userSaidNoquiero = lastActionUser.equals(getUser()) || lastActionUser.equals(getPartner());
                    if (userSaidNoquiero) {

                        // The player's team refused: each rival holding flor is worth FLOR's
                        // winValue, the team's own flors also count once contra flor al resto was
                        // called, and seat 1 is recorded as winner. Example with no al resto and
                        // both rivals holding flor: 2 × winValue, then the foldValue added below.
                        fpoints = 0;
                        for (User user : users) {
                            if (user.hasFlor) {
                                if (!user.equals(getUser()) && !user.equals(getPartner())) {
                                    fpoints += TrucoAction.FLOR.winValue;
                                }
                            }
                            if (isActionTalked(TrucoAction.CONTRA_FLOR_AL_RESTO) && user.hasFlor) {
                                if (user.equals(getUser()) || user.equals(getPartner())) {
                                    fpoints += TrucoAction.FLOR.winValue;
                                }
                            }
                        }
                        florWinner = getPlayer(1);

                    } else {

                        // Mirror case where the rivals refused: the player's team's flors count,
                        // and the rivals' only after contra flor al resto.
                        fpoints = 0;
                        for (User user : users) {

                            if (user.hasFlor) {
                                if (user.equals(getUser()) || user.equals(getPartner())) {
                                    fpoints += TrucoAction.FLOR.winValue;
                                }
                            }
                            if (isActionTalked(TrucoAction.CONTRA_FLOR_AL_RESTO) && user.hasFlor) {
                                if (!user.equals(getUser()) && !user.equals(getPartner())) {
                                    fpoints += TrucoAction.FLOR.winValue;
                                }
                            }
                        }
                        florWinner = getUser();
                    }


                    fpoints += TrucoAction.FLOR.foldValue;
                    LogUtil.i("TOTAL FLORS FOR NOQUIERO IS: " + fpoints);
                    LogUtil.i("florWinner: " + florWinner);
                }

                if (userSaidNoquiero) {
                    opponent.points += fpoints;
                } else {
                    opponentMatchUser.points += fpoints;
                }

                break;

            // Acceptance stores florWinner; a totalPoints value is split as for falta envido,
            // otherwise the winning side gets fpoints.
            case QUIERO:
                User florWinnerHim = getFlorWinner();
                this.florWinner = florWinnerHim;
                boolean isFLorWinner = isUserFlorWinner();

                //user said CONTRA FLOR AL RESTO
                if (fpoints == totalPoints) {
                    LogUtil.i("Calculating points for CONTRA FLOR AL RESTO");
                    if (opponent.points >= opponentMatchUser.points && !isFLorWinner) {
                        opponent.points = totalPoints;
                    } else if (opponentMatchUser.points >= opponent.points && isFLorWinner) {
                        opponentMatchUser.points = totalPoints;
                    } else {
                        User highestOpponent = opponent;
                        if (opponentMatchUser.points > opponent.points) {
                            highestOpponent = opponentMatchUser;
                        }
                        int pointsToWin = totalPoints - highestOpponent.points;

                        if (is2vs2(mode) && isFLorWinner) {
                            opponentMatchUser.points += pointsToWin;
                        } else if (is2vs2(mode) && !isFLorWinner) {
                            opponent.points += pointsToWin;
                        } else {
                            florWinnerHim.points += pointsToWin;
                        }
                    }
                } else {
                    if (isFLorWinner) opponentMatchUser.points += fpoints;
                    else opponent.points += fpoints;
                }
                break;
            default:
                break;

        }
    }

    /**
     * Decides who wins the envido. In two-against-two each team's value is the higher of its
     * members', or the other member's if one went to the deck; the higher team wins and the winner
     * is its member with the higher envido. One-against-one compares directly, with ties going to
     * handUser.
     */
    public User getEnvidoWinner() {
        if (is2vs2(mode)) {
            int userEnvido = getUser().envido;
            int partnereEnvido = getPartner().envido;

            int userTeamEnvido = userEnvido;
            if (userEnvido > partnereEnvido) {
                userTeamEnvido = userEnvido;
            } else {
                userTeamEnvido = partnereEnvido;
            }

            if (getUser().mazo) userTeamEnvido = partnereEnvido;
            else if (getPartner().mazo) userTeamEnvido = userEnvido;


            int gempido = getPlayer(1).envido;
            int gpempido = getPlayer(3).envido;


            int rivalTeamEnvido = gempido;
            if (gempido > gpempido) {
                rivalTeamEnvido = gempido;
            } else {
                rivalTeamEnvido = gpempido;
            }

            if (getPlayer(1).mazo) rivalTeamEnvido = gpempido;
            else if (getPlayer(3).mazo) rivalTeamEnvido = gempido;

            if (userTeamEnvido > rivalTeamEnvido) {
                if (userEnvido > partnereEnvido) {
                    return getUser();
                } else {
                    return getPartner();
                }
            } else if (userTeamEnvido < rivalTeamEnvido) {
                if (gempido > gpempido) {
                    return getPlayer(1);
                } else {
                    return getPlayer(3);
                }
            } else {
                // On a tie the seats are walked from the hand and the first whose envido equals
                // the tied value wins, so the holder nearest the hand takes it. Example: player
                // 28, seat 1 31, partner 31, seat 3 20, hand at seat 1 returns seat 1.
                if (userTeamEnvido == rivalTeamEnvido) {

                    int userPosition = getPlayerPosition(getHandUser());
                    for (int i = 0; i < users.size(); i++) {
                        User user = users.get(userPosition);
                        if (user.envido == rivalTeamEnvido) return user;
                        if (userPosition == users.size() - 1) userPosition = 0;
                        else userPosition += 1;
                    }
                } else {
                    User userAlly = getPartner();
                    if (userTeamEnvido == userEnvido)
                        userAlly = getUser();
                    User opponentAlly = getPlayer(1);
                    if (rivalTeamEnvido == gpempido)
                        opponentAlly = getPlayer(3);
                    for (int userPosition = getPlayerPosition(getHandUser()); userPosition < users.size(); userPosition++) {
                        if (userPosition == users.size() - 1) userPosition = 0;

                        if (getPlayer(userPosition).equals(userAlly)) return userAlly;
                        if (getPlayer(userPosition).equals(opponentAlly)) return opponentAlly;
                    }

                }

            }

            // When no seat matches, the hand user wins.
            return getHandUser();
        }
        CPU opponent = getOpponent();
        User opponentMatchUser = getUser();

        if (opponentMatchUser.envido > opponent.envido) {
            return opponentMatchUser;
        } else if (opponentMatchUser.envido < opponent.envido) {
            return opponent;
        }
        return handUser;
    }

    /**
     * Same decision for flor using each member's flor value; on a tie it walks from the hand seat
     * and returns the first seat whose envido field equals the tied flor value, and otherwise the
     * hand user.
     */
    public User getFlorWinner() {
        if (is2vs2(mode)) {
            int userFlor = getUser().flor;
            int partnereFlor = getPartner().flor;

            int userTeamFlor = userFlor;
            if (userFlor > partnereFlor) {
                userTeamFlor = userFlor;
            } else {
                userTeamFlor = partnereFlor;
            }

            if (getUser().mazo) userTeamFlor = partnereFlor;
            else if (getPartner().mazo) userTeamFlor = userFlor;


            int gempido = getPlayer(1).flor;
            int gpempido = getPlayer(3).flor;


            int rivalTeamFlor = gempido;
            if (gempido > gpempido) {
                rivalTeamFlor = gempido;
            } else {
                rivalTeamFlor = gpempido;
            }


            if (getPlayer(1).mazo) rivalTeamFlor = gpempido;
            else if (getPlayer(3).mazo) rivalTeamFlor = gempido;


            if (userTeamFlor > rivalTeamFlor) {
                if (userFlor > partnereFlor) {
                    return getUser();
                } else {
                    return getPartner();
                }
            } else if (userTeamFlor < rivalTeamFlor) {
                if (gempido > gpempido) {
                    return getPlayer(1);
                } else {
                    return getPlayer(3);
                }
            } else {
                if (userTeamFlor == rivalTeamFlor) {


                    int userPosition = getPlayerPosition(getHandUser());
                    for (int i = 0; i < users.size(); i++) {
                        User user = users.get(userPosition);
                        if (user.envido == rivalTeamFlor) return user;
                        if (userPosition == users.size() - 1) userPosition = 0;
                        else userPosition += 1;
                    }
                } else {
                    User userAlly = getPartner();
                    if (userTeamFlor == userFlor)
                        userAlly = getUser();
                    User opponentAlly = getPlayer(1);
                    if (rivalTeamFlor == gpempido)
                        opponentAlly = getPlayer(3);
                    for (int userPosition = getPlayerPosition(getHandUser()); userPosition < users.size(); userPosition++) {
                        if (userPosition == users.size() - 1) userPosition = 0;

                        if (getPlayer(userPosition).equals(userAlly)) return userAlly;
                        if (getPlayer(userPosition).equals(opponentAlly)) return opponentAlly;
                    }

                }

            }

            return getHandUser();
        }
        CPU opponent = getOpponent();
        User opponentMatchUser = getUser();

        if (opponentMatchUser.flor > opponent.flor) {
            return opponentMatchUser;
        } else if (opponentMatchUser.flor < opponent.flor) {
            return opponent;
        }
        return handUser;
    }

    /**
     * Two-against-two counts a win by either the player or the partner.
     */
    public boolean isUserEnvidoWinner() {
        User envidoWinner = getEnvidoWinner();
        if (is2vs2(mode))
            return (envidoWinner.equals(getUser()) || envidoWinner.equals(getPartner()));
        return envidoWinner.profile.emailId.equals(emailPrefsKey);
    }

    /**
     * Same test on an already computed winner, avoiding a second getEnvidoWinner pass.
     */
    public boolean isUserEnvidoWinner(User envidoWinner) {
        if (is2vs2(mode))
            return (envidoWinner.equals(getUser()) || envidoWinner.equals(getPartner()));
        return envidoWinner.profile.emailId.equals(emailPrefsKey);
    }


    public boolean isUserFlorWinner() {
        User florWinner = getFlorWinner();
        if (is2vs2(mode))
            return (florWinner.equals(getUser()) || florWinner.equals(getPartner()));
        return florWinner.profile.emailId.equals(emailPrefsKey);
    }

    /**
     * Flags the player's call as a bluff when their envido is below a per-call threshold: 25 for
     * FALTAENVIDO, 23 for REALENVIDO, 21 for ENVIDO. Each hit increments a per-call counter and
     * sets the round flag that sumEnvidoLie consumes and initMatch and newRound clear.
     */
    public void checkEnvidoLie(TrucoAction action) {
        User user = getUser();

        if (TrucoAction.FALTAENVIDO.equals(action) && user.envido < 25) {
            user.faltaEnvidoLies += 1;
            user.isLyingFaltaEnvido = true;
            LogUtil.i("User said FALTA_ENVIDO with nothing. Lied: " + user.faltaEnvidoLies);
        }
        if (TrucoAction.REALENVIDO.equals(action) && user.envido < 23) {
            user.realEnvidoLies += 1;
            user.isLyingRealEnvido = true;
            LogUtil.i("User said REAL_ENVIDO with nothing. Lied: " + user.realEnvidoLies);
        }
        if (TrucoAction.ENVIDO.equals(action) && user.envido < 21) {
            LogUtil.i("User said ENVIDO with nothing. Lied: " + user.envidoLies);
            user.envidoLies += 1;
            user.isLyingEnvido = true;
        }

    }

    /**
     * In redis, national tour and tournament modes, never in tourny mode, moves the round flag
     * that matches the last envido call into a totals counter and shows the bonus: 3 × 2 = 6 for
     * falta, 2 × 2 = 4 for real and 2 for envido.
     */
    public void sumEnvidoLie(NotificationsBar notificationsBar) {
        if (isTourny(mode)) return;
        User user = getUser();
        if (isRedis(mode) || isNationalTour(mode) || isTournament(mode)) {
            TrucoAction lastEnvidoActionAction = getLastEnvidoAction();
            LogUtil.i("---- SUM ENVIDO LIE ----");
            if ((TrucoAction.FALTAENVIDO.equals(lastEnvidoActionAction)) && user.isLyingFaltaEnvido) {
                LogUtil.i("---- Lying Falta Envido ----");
                user.totalFaltaEnvidoLies += 1;
                user.isLyingFaltaEnvido = false;
                String message = Tools.getLieMessage("lie_") + "  +" + 3 * 2 + " pts";
                notificationsBar.show(message, 3f);
            } else if (TrucoAction.REALENVIDO.equals(lastEnvidoActionAction) && user.isLyingRealEnvido) {
                LogUtil.i("---- Lying Real Envido ----");
                user.totalRealEnvidoLies += 1;
                user.isLyingRealEnvido = false;
                String message = Tools.getLieMessage("lie_") + "  +" + 2 * 2 + " pts";
                notificationsBar.show(message, 3f);
            } else if (TrucoAction.ENVIDO.equals(lastEnvidoActionAction) && user.isLyingEnvido) {
                LogUtil.i("---- Lying Envido ----");
                user.totalEnvidoLies += 1;
                user.isLyingEnvido = false;
                String message = Tools.getLieMessage("lie_") + "  +" + 2 + " pts";
                notificationsBar.show(message, 3f);
            }
        }

    }

    /**
     * Totals the penalty at 2 per envido bluff, 4 per real envido and 6 per falta envido, so one
     * envido plus one falta gives 2 + 6 = 8. It acts only when the player's envido is below 24 and
     * they are more than 5 points from the target, then clears counters and flags and shows the
     * message; user.points is not changed in this method.
     */
    public void deductEnvidoLie(NotificationsBar notificationsBar) {
        if (isTourny(mode)) return;
        if (isRedis(mode) || isNationalTour(mode) || isTournament(mode)) {
            User user = getUser();
            int pointsToDeduct = 2 * user.totalEnvidoLies;
            LogUtil.i("Total lie points envido: " + pointsToDeduct);
            pointsToDeduct += 4 * user.totalRealEnvidoLies;
            LogUtil.i("Total lie points envido + real: " + pointsToDeduct);
            pointsToDeduct += 6 * user.totalFaltaEnvidoLies;
            LogUtil.i("Total lie points envido + real + falta: " + pointsToDeduct);
            if (pointsToDeduct > 0) {

                if (user.envido < 24 && totalPoints - user.points > 5) {
                    String pointsMessage = "  -" + pointsToDeduct + " " + LanguagesManager.getInstance().getString("pts");
                    String message = Tools.getLieMessage("lie_caught_") + pointsMessage;

                    user.totalEnvidoLies = 0;
                    user.totalRealEnvidoLies = 0;
                    user.totalFaltaEnvidoLies = 0;
                    user.isLyingEnvido = false;
                    user.isLyingFaltaEnvido = false;
                    user.isLyingRealEnvido = false;
                    notificationsBar.show(message, 3f);
                }


            }
        }
    }

    /**
     * Same modes as sumEnvidoLie; a truco bluff flagged this round is moved into totalTrucoLies
     * once and announced as 5 points.
     */
    public void sumTrucoLie(NotificationsBar notificationsBar) {
        if (isTourny(mode)) return;
        User user = getUser();
        if (isRedis(mode) || isNationalTour(mode) || isTournament(mode)) {
            if (user.isLyingTruco) {

                user.isLyingTruco = false;
                user.totalTrucoLies += 1;
                String message = Tools.getLieMessage("lie_") + "  +" + 5 + " pts";
                notificationsBar.show(message, 3f);
            }
        }
    }

    /**
     * Flags a truco bluff by the player according to the current hand: first hand, a truco value
     * above 30; second hand, only after a parda first, the best card's priority above 9 if the
     * opponent has not played, or worse than the opponent's card; third hand, the first unplayed
     * card judged the same way.
     */
    public void checkTrucoLie(TrucoAction action) {
        if (isTourny(mode)) return;
        User user = getUser();
        CPU opponent = getOpponent();
        switch (getActualHand()) {
            case 1:
                if (user.truco > 30) {
                    user.trucoLies += 1;
                    user.isLyingTruco = true;
                    LogUtil.i("User lied with Truco in 1st.");
                }
                break;
            case 2:
                if (isHandParda(1)) {

                    Card opponentCard = opponent.getHandCard(2);
                    Card highestCard = user.getHighestCard();
                    if (opponentCard == null) {
                        LogUtil.i("First is parda and opponent didnt play on 2nd");
                        if (highestCard.priority > 9) {
                            LogUtil.i("User has less than an 11. He's lying!");
                            user.trucoLies += 1;
                            user.isLyingTruco = true;
                        }
                    } else {
                        LogUtil.i("First is parda and opponent played first on 2nd");
                        //analyse opponent card:

                        if (highestCard.priority > opponentCard.priority) {
                            LogUtil.i("User has worse cards than opponent. He's lying!");
                            user.trucoLies += 1;
                            user.isLyingTruco = true;
                        }
                    }
                }

                break;
            case 3:
                Card firstCard = user.getFirstUnplayedCard();
                Card opponentCard = opponent.getHandCard(3);
                if (opponentCard == null) {
                    LogUtil.i("Opponent didnt play on 3rd yet.");
                    if (firstCard != null)
                        if (firstCard.priority > 9) {
                            user.trucoLies += 1;
                            user.isLyingTruco = true;
                            LogUtil.i("User lied with Truco in 3rd.");
                        }
                } else {
                    LogUtil.i("Opponent played on 3rd yet.");
                    if (firstCard != null)
                        if (firstCard.priority > opponentCard.priority) {
                            user.trucoLies += 1;
                            user.isLyingTruco = true;
                            LogUtil.i("User lied with Truco in 3rd.");
                        }
                }
                break;
            case 0:
            default:
                break;

        }


    }


    /**
     * The three envido calls; null gives false because equals is called on the constants.
     */
    public boolean isActionEnvido(TrucoAction action) {
        if (TrucoAction.ENVIDO.equals(action) || TrucoAction.REALENVIDO.equals(action) || TrucoAction.FALTAENVIDO.equals(action)) {
            return true;
        }
        return false;
    }


    public boolean isActionFlor(TrucoAction action) {
        return TrucoAction.FLOR.equals(action) || TrucoAction.CONTRA_FLOR.equals(action) || TrucoAction.CONTRA_FLOR_AL_RESTO.equals(action);
    }

    public boolean isActionFlorResponse(TrucoAction action) {
        return (TrucoAction.CONTRA_FLOR.equals(action) || TrucoAction.CONTRA_FLOR_AL_RESTO.equals(action));
    }


    /**
     * The two answers that close a call.
     */
    public boolean isActionResponse(TrucoAction action) {
        return TrucoAction.QUIERO.equals(action) || TrucoAction.NOQUIERO.equals(action);
    }

    public boolean isActionTruco(TrucoAction action) {
        return TrucoAction.TRUCO.equals(action) || TrucoAction.RETRUCO.equals(action)
                || TrucoAction.VALECUATRO.equals(action);
    }

    /**
     * The only synchronized method here, so it locks on this Match while scanning the log.
     */
    public synchronized boolean isActionTrucoCalled() {
        for (TrucoAction action : trucoActions) {
            if (TrucoAction.TRUCO.equals(action) || TrucoAction.RETRUCO.equals(action)
                    || TrucoAction.VALECUATRO.equals(action)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Truco points at stake: the last truco call's foldValue after a refusal, its winValue after
     * an acceptance. Outside multiplayer a missing entry is only reported, and the null then
     * throws NullPointerException in the switch or the field access.
     */
    public int getTrucoPoints() throws Exception {
        TrucoAction lastAction = getLastQuieroNoQuieroAction();
        TrucoAction lastTrucoAction = getLastTrucoAction();

        if (lastAction == null || lastTrucoAction == null) {
            ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", "getTrucoPoints || Last action is: " + lastAction + " Last Truco action is: " + lastTrucoAction + " All actions are: " + trucoActions);
            if (isMultiplayer(mode)) {
                throw new Exception();
            }
        }

        int trucoPoints = 0;

        switch (lastAction) {
            case NOQUIERO:
                trucoPoints = lastTrucoAction.foldValue;
                break;
            case QUIERO:
                trucoPoints = lastTrucoAction.winValue;
                break;
            default:
                break;
        }
        LogUtil.i("TRUCO points: " + trucoPoints);
        return trucoPoints;

    }


    /**
     * The last answer anywhere in the log, whether it answered envido, flor or truco.
     */
    private TrucoAction getLastQuieroNoQuieroAction() {
        TrucoAction action = null;
        for (TrucoAction truco : trucoActions) {
            if (TrucoAction.QUIERO.equals(truco) || TrucoAction.NOQUIERO.equals(truco)) {
                action = truco;
            }
        }

        return action;
    }

    /**
     * Applies truco points to getUser() and the rival (seat 1 in two-against-two), choosing the
     * case by the ordinal of the last non-card action, so reordering the TrucoAction constants
     * changes which branch runs.
     */
    public void updatePlayersTrucoPoints(int points) {
        CPU opponent = getOpponent();
        if (is2vs2(mode)) {
            opponent = (CPU) getPlayer(1);
        }

        User opponentMatchUser = getUser();
        TrucoAction lastAction = getLastNonCardAction();

        LogUtil.i("USER: " + opponentMatchUser);
        LogUtil.i("OPPONENT: " + opponent);

        // the last non-card action is matched by its position in TrucoAction
        switch (lastAction.ordinal()) {
            // Ordinals 7 and 17 credit the side that did not give the last action; in
            // two-against-two the player's team gave it if the player or partner did.
            case 7:
            case 17:
                boolean userSaidNoquiero = lastActionUser.profile.emailId.equals(emailPrefsKey);
                if (is2vs2(mode))
                    userSaidNoquiero = (lastActionUser.equals(getUser()) || lastActionUser.equals(getPartner()));
                if (userSaidNoquiero) {
                    opponent.points += points;
                } else
                    opponentMatchUser.points += points;
                break;
            // Ordinal 6 awards the points by the hand results through userHasWon.
            case 6:
                if (userHasWon()) {
                    opponentMatchUser.points += points;
                } else {
                    opponent.points += points;
                }
                break;
            default:
                break;


        }


    }

    /**
     * True only when the non-card log starts with one or more envido calls followed by an answer:
     * [ENVIDO, REALENVIDO, QUIERO, TRUCO] gives true, while [TRUCO, QUIERO] and a lone [ENVIDO]
     * give false.
     */
    public boolean isEnvidoPlayed() {

        boolean envidoSaid = false;
        for (TrucoAction action : trucoActions) {
            if (isActionCard(action)) {
                continue;
            }
            if (isActionEnvido(action)) {
                envidoSaid = true;
            } else if (TrucoAction.QUIERO.equals(action) || TrucoAction.NOQUIERO.equals(action)) {
                return envidoSaid;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Finds each occurrence of the last envido call and looks at the entry after it; a following
     * ENVIDO is passed over, anything else decides by being QUIERO. In [ENVIDO, ENVIDO, QUIERO]
     * the second ENVIDO is followed by QUIERO, so true; a call at the end of the log throws
     * IndexOutOfBoundsException, which is caught and gives false.
     */
    public boolean isEnvidoPlayedAndWanted() {

        try {
            TrucoAction lastAction = getLastEnvidoAction();
            LogUtil.i("**** isEnvidoPlayedAndWanted ***");
            LogUtil.i("Truco actions: " + trucoActions);
            LogUtil.i("Last envido Action: " + lastAction);
            if (lastAction == null) return false;

            int i = 0;
            for (TrucoAction action : trucoActions) {
                i++;
                if (action.equals(lastAction)) {
                    if (!TrucoAction.ENVIDO.equals(trucoActions.get(i))) {
                        return TrucoAction.QUIERO.equals(trucoActions.get(i));
                    }
                }
            }

        } catch (Exception e) {

        }
        return false;
    }

    /**
     * The first occurrence of the last flor call that has a following entry decides: true only if
     * that entry is QUIERO.
     */
    public boolean isFlorPlayedAndWanted() {
        TrucoAction lastAction = getLastFlorAction();
        if (lastAction == null) return false;
        try {

            int count = 0;
            for (TrucoAction action : trucoActions) {
                count++;

                if (action.equals(lastAction)) {
                    if (count < trucoActions.size()) {
                        return TrucoAction.QUIERO.equals(trucoActions.get(count));
                    }
                }
            }

        } catch (Exception e) {

        }
        return false;
    }

    /**
     * As isFlorPlayedAndWanted, but either answer, QUIERO or NOQUIERO, counts.
     */
    public boolean isFlorPlayed() {

        TrucoAction lastAction = getLastFlorAction();
        if (lastAction == null) return false;
        try {
            int count = 0;
            for (TrucoAction action : trucoActions) {
                count++;
                if (action.equals(lastAction)) {
                    if (count < trucoActions.size()) {
                        if (TrucoAction.QUIERO.equals(trucoActions.get(count)) || TrucoAction.NOQUIERO.equals(trucoActions.get(count)))
                            return true;
                        return false;
                    }
                }
            }

        } catch (Exception e) {

        }
        return false;
    }

    /**
     * True only when the non-card log starts with truco calls and then QUIERO; a log that starts
     * with an envido call or reaches NOQUIERO first gives false.
     */
    public boolean isTrucoPlayedAndWanted() {
        boolean trucoSaid = false;
        for (TrucoAction action : trucoActions) {
            if (isActionCard(action)) {
                continue;
            }
            if (isActionTruco(action)) {
                trucoSaid = true;
            } else if (TrucoAction.QUIERO.equals(action)) {
                return trucoSaid;
            } else {
                return false;
            }
        }
        return false;
    }


    //methods helpful for CPU
    public void updateUserPossibleCards() {

        // Runs only after an accepted envido, from the second hand on, once the player has played
        // their second-hand card.
        Card userFirstCard = getUser().getHandCard(2);
        if (!isEnvidoPlayedAndWanted() || getActualHand() < 2 || userFirstCard == null) return;


        // The candidate analysis below happens only when the player is hand or won the envido.
        boolean amIWinnerTypePie = isUserEnvidoWinner();


        //analyse when the user is hand or won the envido.
        if (!isOpponentHand() || amIWinnerTypePie) {

            LogUtil.i("Updating possible USER cards...");

            int letter = getUser().envido;


            Card userCard = getUser().getHandCard(1);
            Card userCard2 = getUser().getHandCard(2);


            // If the two played cards share a suit and add up to the envido, the third card is
            // unconstrained and nothing is added.
            boolean isLeter = checkIfIsEnvido(userCard, userCard2, letter);

            if (isLeter) {
                LogUtil.i("All Envido cards already shown in table. No need to analyse.");
                return;
            }


            analyseCard(userCard);
            analyseCard(userCard2);


            // Below 20 the envido is a single card's value, so if neither played card has it, the
            // unseen card must have that rank in one of the four suits.
            if (letter < 20) {
                CPU opponent = getOpponent();

                if ((userCard.envido.value != letter) && (userCard2.envido.value != letter)) {

                    opponent.possibleUserCards.add(new Card(CardSuit.CLUBS, CardRank.getCardRank(letter)));
                    opponent.possibleUserCards.add(new Card(CardSuit.GOLDS, CardRank.getCardRank(letter)));
                    opponent.possibleUserCards.add(new Card(CardSuit.SWORDS, CardRank.getCardRank(letter)));
                    opponent.possibleUserCards.add(new Card(CardSuit.CUPS, CardRank.getCardRank(letter)));

                }
            }

        }
    }

    /**
     * Two cards of one suit make envido as 20 plus their values; values 6 and 7 give 33.
     */
    private boolean checkIfIsEnvido(Card c1, Card c2, int letter) {
        int sum = c1.envido.value + c2.envido.value + 20;
        return c1.suit.equals(c2.suit) && (sum == letter);
    }


    /**
     * Adds to the CPU's candidates the cards that, paired with this one, would explain the
     * player's envido. A zero-value card with envido above 20 implies a same-suit card of rank
     * envido minus 20, and envido of exactly 20 implies another card of rank 10, 11 or 12 in that
     * suit. A valued card implies a same-suit card worth envido - 20 - value, or ranks 10 to 12
     * when that is 0. Example: envido 27 and a card worth 4 add the rank-3 card of that suit; a
     * null rank adds nothing.
     */
    private void analyseCard(Card card) {
        int letter = getUser().envido;
        CPU opponent = getOpponent();

        //calculate possible cards:

        if (card.envido.value == 0) {
            //card is worth nothing for envido
            if (letter > 20) {
                CardRank rank = CardRank.getCardRank(letter - 20);
                if (rank != null) {
                    Card possibleCard = new Card(card.suit, rank);
                    opponent.possibleUserCards.add(possibleCard);
                }
            } else if (letter == 20) {
                if (card.rank.value == 10) {
                    opponent.possibleUserCards.add(new Card(card.suit, CardRank.ELEVEN));
                    opponent.possibleUserCards.add(new Card(card.suit, CardRank.TWELVE));
                } else
                    if (card.rank.value == 11) {
                        opponent.possibleUserCards.add(new Card(card.suit, CardRank.TEN));
                        opponent.possibleUserCards.add(new Card(card.suit, CardRank.TWELVE));
                    } else
                        if (card.rank.value == 12) {
                            opponent.possibleUserCards.add(new Card(card.suit, CardRank.TEN));
                            opponent.possibleUserCards.add(new Card(card.suit, CardRank.ELEVEN));
                        }
            }
        } else {

            if (letter > 20) {
                int result = letter - 20 - card.envido.value;
                if (result == 0) {
                    opponent.possibleUserCards.add(new Card(card.suit, CardRank.TEN));
                    opponent.possibleUserCards.add(new Card(card.suit, CardRank.ELEVEN));
                    opponent.possibleUserCards.add(new Card(card.suit, CardRank.TWELVE));
                } else {
                    CardRank rank = CardRank.getCardRank(result);
                    if (rank != null) {
                        Card possibleCard = new Card(card.suit, rank);
                        if (!possibleCard.equals(card))
                            opponent.possibleUserCards.add(possibleCard);
                    }
                }
            }
        }

    }


    /**
     * Percentage, by integer division, of candidate cards that playerCard beats: 3 beaten out of 4
     * gives 75, and an empty list gives 0.
     */
    public int checkWinningPercentage(Card playerCard) {

        CPU opponent = getOpponent();

        if (opponent.possibleUserCards.isEmpty())
            return 0;


        int won = 0;
        for (Card opCard : opponent.possibleUserCards) {
            if (playerCard.priority < opCard.priority) {
                won++;
            }
        }
        return won * 100 / opponent.possibleUserCards.size();
    }


    /**
     * List.remove(Object) drops only the first match per call, so this removes at most two ENVIDO,
     * one REALENVIDO and one FALTAENVIDO entry.
     */
    public void removeAllEnvidos() {
        trucoActions.remove(TrucoAction.ENVIDO);
        trucoActions.remove(TrucoAction.ENVIDO);
        trucoActions.remove(TrucoAction.REALENVIDO);
        trucoActions.remove(TrucoAction.FALTAENVIDO);
    }


    /**
     * Removes at most one entry of each truco call.
     */
    public void removeAllTrucos() {
        trucoActions.remove(TrucoAction.TRUCO);
        trucoActions.remove(TrucoAction.RETRUCO);
        trucoActions.remove(TrucoAction.VALECUATRO);
    }


    /**
     * Whether the envido winner's cards are already visible. In two-against-two a winner on the
     * player's team counts as shown; otherwise the winner, or the opponent in one-against-one,
     * must have played the first two hands, a third played card means all are shown, and two cards
     * count only if they share a suit and make the envido.
     */
    public boolean areEnvidoCardsShown() {
        User user;
        if (is2vs2(mode)) {
            user = getEnvidoWinner();
            if (user.equals(getUser()) || user.equals(getPartner())) {
                return true;
            }
        } else {
            user = getOpponent();
        }

        if (user.getHandCard(1) == null || user.getHandCard(2) == null) // need 1st and 2nd card for analisis
            return false;
        if (user.getHandCard(3) != null) { //the 3 cards
            LogUtil.i("All envido cards were shown in table");
            return true;
        }

        //Check if all user cards are in table

        int letter = user.envido;
        Card userCard = user.getHandCard(1);
        Card userCard2 = user.getHandCard(2);

        int sum = userCard.envido.value + userCard2.envido.value + 20;

        if (userCard.suit.equals(userCard2.suit) && sum == letter) {
            LogUtil.i("Envido cards were shown the first 2 cards");
            return true;
        }

        return false;
    }

    /**
     * Null for an empty log.
     */
    public TrucoAction getLastAction() {
        try {
            if (!trucoActions.isEmpty())
                return trucoActions.get(trucoActions.size() - 1);
        } catch (Exception e) {

        }
        return null;
    }


    /**
     * With one entry the index is -1; the exception is swallowed and null returned.
     */
    public TrucoAction getLastPrevAction() {
        try {
            if (!trucoActions.isEmpty()) {
                return trucoActions.get(trucoActions.size() - 2);
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * The three card-play entries that most log queries skip.
     */
    public boolean isActionCard(TrucoAction action) {
        return TrucoAction.CARD_ONE.equals(action) || TrucoAction.CARD_TWO.equals(action) || TrucoAction.CARD_THREE.equals(action);

    }

    /**
     * Ends once either getUser or getOpponent reaches or passes totalPoints.
     */
    public boolean isOver() {
        return getOpponent().points >= totalPoints || getUser().points >= totalPoints;
    }

    public TrucoAction getLastNonCardAction() {
        TrucoAction lastAction = null;
        for (TrucoAction action : trucoActions) {
            if (!isActionCard(action)) // skip card actions
                lastAction = action;
        }

        return lastAction;
    }

    /**
     * An opponent abandoning counts as a win whatever the score.
     */
    public boolean checkIfUserWon() {
        return getUser().points >= totalPoints || opponentAbandoned;
    }

    /**
     * Uses >=, like isOver(), so a score that passes totalPoints also counts as over.
     */
    public boolean isMatchOver() {
        return getUser().points >= totalPoints || opponentAbandoned || userAbandoned || getOpponent().points >= totalPoints;
    }

    /**
     * Uses ==, so it is true only when a score lands exactly on totalPoints.
     */
    public boolean isMatchOverByPoints() {
        return getUser().points == totalPoints || getOpponent().points == totalPoints;
    }

    /**
     * Team totals live on the player and seat 1, where the update methods write them.
     */
    public boolean isMatchOverByPoints2vs2() {


        return getUser().points >= totalPoints || getPlayer(1).points >= totalPoints;
    }

    /**
     * A match with no points on either side counts as too short only in redis mode.
     */
    public boolean isMatchTooShort() {
        return getUser().points == 0 && getOpponent().points == 0 && isRedis(mode);
    }

    /**
     * True when every seat is at zero; an empty list also gives true.
     */
    public boolean isMatchTooShort2vs2() {
        for (User user : users) {
            if (user.points != 0) {
                return false;
            }
        }
        return true;
    }

    //searches for an action claiming towards Envidos, Truco or Flor
    public TrucoAction getLastTrucoEnvidoFlorAction() {
        // Scans backwards for the latest envido, truco or flor call; when none is found
        // guessAction picks one by the current hand.
        try {
            for (int i = trucoActions.size() - 1; i >= 0; i--) {
                TrucoAction action = trucoActions.get(i);
                if (isActionEnvido(action) || isActionTruco(action) || isActionFlor(action)) {
                    return action;
                }
            }
        } catch (Exception e) {
            LogUtil.e("getLastTrucoEnvidoFlorAction failed: " + e);
            LogUtil.e("TrucoActions where: " + trucoActions);
        }
        return guessAction();
    }

    /**
     * ENVIDO while the first hand is being played, TRUCO afterwards.
     */
    private TrucoAction guessAction() {
        LogUtil.e("Trying to guess action...");
        if (getActualHand() == 1) {
            LogUtil.e("Action is ENVIDO ");
            return TrucoAction.ENVIDO;
        } else {
            LogUtil.e("Action is TRUCO ");
            return TrucoAction.TRUCO;
        }
    }


    private boolean endOfTour;

    /**
     * The end-of-tour flag is stored, so this returns true only for one match (each time it is
     * asked there) until EndOfGameScreen clears the flag.
     */
    public boolean checkEndOfTour() {
        // Once set, the field makes later calls on this Match return true without reading
        // preferences. Otherwise it fires only in the MALVINAS region on the national tour at
        // region rank 1 while "prefs_end_of_game" is still false, and it persists that key so
        // other Match instances do not fire again.
        if (endOfTour) {
            return true;
        }
        if (RegionEnum.MALVINAS.equals(region) && isNationalTour(mode)) {
            int rank = RankingUtils.getRegionRank(region);
            Preferences preferences = Gdx.app.getPreferences("PREFS_TRUCO");
            boolean prefsFinalGame = preferences.getBoolean("prefs_end_of_game", false);

            if (rank == 1 && !prefsFinalGame) {

                preferences.putBoolean("prefs_end_of_game", true);
                preferences.flush();

                return endOfTour = true;
            }
        }

        return false;
    }

    /**
     * The last call of any family that expects a QUIERO or NOQUIERO.
     */
    public TrucoAction getLastResponsiveAction() {
        TrucoAction action = null;
        for (TrucoAction truco : trucoActions) {
            if (TrucoAction.ENVIDO.equals(truco) || TrucoAction.REALENVIDO.equals(truco) ||
                    TrucoAction.FALTAENVIDO.equals(truco) || TrucoAction.TRUCO.equals(truco) ||
                    TrucoAction.RETRUCO.equals(truco) || TrucoAction.VALECUATRO.equals(truco) ||
                    TrucoAction.FLOR.equals(truco) || TrucoAction.CONTRA_FLOR.equals(truco) ||
                    TrucoAction.CONTRA_FLOR_AL_RESTO.equals(truco)) {
                action = truco;
            }
        }

        return action;

    }

    /**
     * True if seat 1 or seat 3 holds flor and has not gone to the deck.
     */
    public boolean opponentsHaveFlor() {
        int i = 0;
        for (User user : users) {
            if (i == 1 || i == 3) {
                if (user.hasFlor && !user.mazo) return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Same test for seats 0 and 2, the player's team.
     */
    public boolean usersHaveFlor() {

        int i = 0;
        for (User user : users) {
            if (i == 0 || i == 2) {
                if (user.hasFlor && !user.mazo) return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Computed only when the player is pie: the lowest-priority card among each seat's last played
     * card; once a card has been found, every later seat must have one or reading its priority
     * throws.
     */
    public Card getLastHighestCardPlayed() {
        if (!isUserPie()) {
            LogUtil.i("User is not Pie. Doesn't matter the other cards.");
            return null;
        }

        Card highestCard = null;
        for (User user : users) {
            Card currentCard = user.getLastPlayedCard();
            if (highestCard == null) {
                highestCard = currentCard;
            } else if (currentCard.priority < highestCard.priority) {
                highestCard = currentCard;
            }
        }
        return highestCard;
    }

    public boolean checkUserHand2vs2() {

        // Assumes the player sits at seat 0: true when the hand is seat 0 or the last seat, whose
        // next seat is 0.
        int hand = getHandPosition();
        return hand == 0 || hand == users.size() - 1;//user is hand, or plays right after the hand
    }

    public boolean checkHand2vs2() {
        // Example with four seats: a hand at seat 3 makes seats 3 and 0 count.
        int hand = getHandPosition();
        int pos = getPlayerPosition(getCurrentPlayer());
        int nextHand = hand + 1;
        if (nextHand == users.size()) nextHand = 0;
        return hand == pos || pos == nextHand;//am hand, or I play right after the hand
    }

    public boolean checkPartnerHand2vs2() {
        int hand = getHandPosition();
        int pos = getPlayerPosition(getPartner());
        int nextHand = hand + 1;
        if (nextHand == users.size()) nextHand = 0;
        return hand == pos || pos == nextHand;//partner is hand, or plays right after the hand
    }


    public boolean checkHand2vs2(int turn) {
        // A hand with no winner yet gives seat 0 through getPlayerPosition(null).
        int hand = getPlayerPosition(getHandWinner(turn));
        int pos = getPlayerPosition(getCurrentPlayer());
        int nextHand = hand + 1;
        if (nextHand == users.size()) nextHand = 0;
        return hand == pos || pos == nextHand;//am hand winner, or I play right after the hand winner
    }

    /**
     * True when the current seat is the hand, the first to play.
     */
    public boolean iAmFirstPosition() {
        return getHandPosition() == getPlayerPosition(getCurrentPlayer());
    }

    public boolean iAmSecondPosition() {
        int handPosition = getHandPosition();
        int pos = getPlayerPosition(getCurrentPlayer());
        int secondPosition = handPosition + 1;
        if (secondPosition == users.size()) secondPosition = 0;
        return secondPosition == pos;
    }

    public boolean iAmThirdPosition() {
        // The third to play is the seat before pie; with four seats and pie at 3 the hand is 0 and
        // the third seat is 2.
        int piePosition = getPiePosition();
        int pos = getPlayerPosition(getCurrentPlayer());
        int thirdPosition = piePosition - 1;
        if (thirdPosition < 0)
            thirdPosition = users.size() - 1;
        return thirdPosition == pos;
    }

    /**
     * The first to play in the next hand is the previous hand's winner.
     */
    public boolean iAmFirstPosition(int handNumber) {
        return getPlayerPosition(getHandWinner(handNumber)) == getPlayerPosition(getCurrentPlayer());
    }

    public boolean iAmSecondPosition(int handNumber) {
        int handPosition = getPlayerPosition(getHandWinner(handNumber));
        int pos = getPlayerPosition(getCurrentPlayer());
        int secondPosition = handPosition + 1;
        if (secondPosition == users.size()) secondPosition = 0;
        return secondPosition == pos;
    }

    public boolean iAmThirdPosition(int handNumber) {
        int handPosition = getPlayerPosition(getHandWinner(handNumber));
        int pos = getPlayerPosition(getCurrentPlayer());
        // Two seats after the winner, with both overshoots wrapped by hand; with four seats a
        // winner at 3 gives 5, mapped to 1.
        int thirdPosition = handPosition + 2;
        if (thirdPosition == users.size() + 1)
            thirdPosition = 1;
        else if (thirdPosition == users.size())
            thirdPosition = 0;
        return thirdPosition == pos;
    }

    public boolean iAmForthPosition(int handNumber) {
        User winner = getHandWinner(handNumber);
        if (winner == null) {
            return false;
        }
        int handPosition = getPlayerPosition(winner);
        int pos = getPlayerPosition(getCurrentPlayer());
        // Three seats after the winner; with four seats a winner at 2 gives 5, mapped to 1.
        int forthPosition = handPosition + 3;
        if (forthPosition == users.size() + 2)
            forthPosition = 2;
        else if (forthPosition == users.size() + 1)
            forthPosition = 1;
        else if (forthPosition == users.size())
            forthPosition = 0;
        return forthPosition == pos;
    }


    /**
     * The seat after turnUser, wrapping; a turnUser missing from the list is treated as seat 0,
     * giving seat 1.
     */
    public User getNextTurnPlayer() {
        int turn = getPlayerPosition(turnUser);
        int nextTurn = turn + 1;
        if (nextTurn == users.size())
            nextTurn = 0;
        return getPlayer(nextTurn);
    }

    /**
     * Records each special action for the player at most once.
     */
    public void processSpecialAction(Action2vs2 action) {
        if (!getUser().specialActions.contains(action)) {
            getUser().specialActions.add(action);
        }
    }

    public User getPreviousPlayer() {
        int turn = getPlayerPosition(getCurrentPlayer());
        // At seat 0 this asks for seat -1, which getPlayer maps to seat 0, so the current player
        // comes back.
        return getPlayer(turn - 1);
    }


    public User getCurrentPlayerPartner() {
        // The partner maps to the player, seat 1 to seat 3, and every other seat to seat 1.
        return getCurrentPlayer().equals(getPartner()) ? getUser() : getPlayerPosition(getCurrentPlayer()) == 1 ? getPlayer(3) : getPlayer(1);
    }


    /**
     * Cards already played in the given hand by everyone except the current seat.
     */
    public ArrayList<Card> getAllHandCards(int hand) {
        User currentPlayer = getCurrentPlayer();
        ArrayList<Card> playedUserCards = new ArrayList<>();
        for (User user : users) {
            if (!currentPlayer.equals(user)) {
                Card card = user.getHandCard(hand);
                if (card != null) {
                    playedUserCards.add(card);
                }
            }
        }
        return playedUserCards;
    }

    /**
     * Same, also leaving out the current seat's partner, so only rival cards remain.
     */
    public ArrayList<Card> getAllHandOpponentCards(int hand) {
        User currentPlayer = getCurrentPlayer();
        User partner = getCurrentPlayerPartner();
        ArrayList<Card> playedUserCards = new ArrayList<>();
        for (User user : users) {
            if (!currentPlayer.equals(user) && !partner.equals(user)) {
                Card card = user.getHandCard(hand);
                if (card != null) {
                    playedUserCards.add(card);
                }
            }
        }
        return playedUserCards;
    }

    /**
     * Strongest card not yet played (playedInHand 0), a lower priority meaning stronger; null when
     * all are played or the list is empty.
     */
    public Card getHighestCard(ArrayList<Card> userCards) {
        Card highest = null;
        for (Card card : userCards) {
            if (card.playedInHand == 0) {
                if (highest == null) {
                    highest = card;
                } else if (card.priority < highest.priority) {
                    highest = card;
                }
            }
        }
        return highest;
    }

    /**
     * Strongest card in the list whether played or not.
     */
    public Card getHighestPlayedCard(ArrayList<Card> userCards) {
        Card highest = null;
        for (Card card : userCards) {
            if (highest == null) {
                highest = card;
            } else if (card.priority < highest.priority) {
                highest = card;
            }
        }
        return highest;
    }

    public boolean iAmPie() {
        User pie = getPlayer(getPiePosition());
        return pie.equals(getCurrentPlayer());
    }

    /**
     * Shows the player's own bubble; any failure, such as a null chat, is swallowed.
     */
    public void addUser2vs2Message(String emoticon) {
        try {
            chat.chater = getUser();
            SoundsPlayer.getInstance().playSound("message_sent");
            chat.addUserRealBubble(emoticon);
        } catch (Exception e) {

        }
    }

    /**
     * Blocks the calling thread for 1.5 seconds before posting the bubble for the current seat; a
     * human player or the partner appears on the player's side, and an interrupted sleep or any
     * other failure gives false.
     */
    public boolean add2vs2Message(String emoticon) {
        try {
            Thread.sleep(1500);
            SoundsPlayer.getInstance().playSound("message_received");
            chat.chater = getCurrentPlayer();
            boolean isUser = chat.chater.isRealUser() || getPartner().equals(chat.chater);
            if (isUser) {
                chat.addUserRealBubble(emoticon);
            } else {
                chat.addOpponentRealBubble(emoticon);
            }
            return true;
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * Same bubble routing for a given speaker, without the delay.
     */
    public void add2vs2Message(String emoticon, User user) {
        try {
            SoundsPlayer.getInstance().playSound("message_received");
            chat.chater = user;
            boolean isUser = chat.chater.isRealUser() || getPartner().equals(chat.chater);
            if (isUser) {
                chat.addUserRealBubble(emoticon);
            } else {
                chat.addOpponentRealBubble(emoticon);
            }
        } catch (Exception e) {

        }
    }


    /**
     * Posts an opponent-side bubble with no delay and no exception handling.
     */
    public void add2vs2MessageNoDelay(String emoticon) {
        SoundsPlayer.getInstance().playSound("message_received");
        chat.chater = getCurrentPlayer();
        chat.addOpponentRealBubble(emoticon);
    }

    /**
     * Same test as isOver.
     */
    public boolean isComplete() {
        return getUser().points >= totalPoints || getOpponent().points >= totalPoints;
    }

    /**
     * The last user with a matching id becomes pie; with no match pie is left unchanged.
     */
    public void updatePieUser(int id) {
        for (User user : users) {
            if (user.id == id) {
                pieUser = user;
            }
        }
    }

    /**
     * Null when no id matches.
     */
    public User getPlayerFromId(int pieUserId) {
        for (User user : users) {
            if (user.id == pieUserId) return user;
        }
        return null;
    }

    public User getPlayerFromEmail(String turnUser) {
        for (User user : users) {
            if (user.profile.emailId.equals(turnUser)) return user;
        }

        return null;
    }

    public boolean isShortSingle() {
        return getUser().points == 0 && getOpponent().points == 0;
    }

    public boolean isShortPairs() {
        return getUser().points == 0 && getPlayer(1).points == 0;
    }

    /**
     * Rival seat that speaks for flor: whichever of seats 1 and 3 alone holds flor, otherwise the
     * one with the higher flor value, ties going to seat 3.
     */
    public CPU getOpponentHigherFlor() {

        if (!getPlayer(1).hasFlor && getPlayer(3).hasFlor) {
            return (CPU) getPlayer(3);
        } else if (!getPlayer(3).hasFlor && getPlayer(1).hasFlor) {
            return (CPU) getPlayer(1);
        } else if (getPlayer(1).flor > getPlayer(3).flor) {
            return (CPU) getPlayer(1);
        }
        return (CPU) getPlayer(3);
    }


    /**
     * Emails of human rivals from originalUsers, skipping the local player and bots, in original
     * seating order.
     */
    public Array<String> getOpponentKeys() {
        Array<String> keySet = new Array<>();

        for (User usr : originalUsers) {
            if (!isUser(usr) && !usr.bot) {
                keySet.add(usr.profile.emailId);
            }
        }
        return keySet;
    }

    /**
     * Uses the mode passed in, which shadows the field.
     */
    public boolean isSimulatedMultiplayerCurrentUser(Mode mode) {
        return Mode.TWOVSTWO_MULTIPLAYER.equals(mode) && getCurrentPlayer().bot;
    }

    /**
     * In multiplayer two-against-two this is false only when the mode is TWOVSTWO_MULTIPLAYER, the
     * current seat is a bot and this device is host, so only the host drives bots; outside
     * multiplayer two-against-two it is false.
     */
    public boolean avoidCpuPlay() {
        boolean simulatedMultCurrentUser = isSimulatedMultiplayerCurrentUser(mode);
        return isMultiplayer2vs2(mode) && (!simulatedMultCurrentUser || (simulatedMultCurrentUser && !iAmHost));
    }

    /**
     * Position by email in originalUsers; 0 when not found.
     */
    public int getUserOriginalPosition(User user) {
        int i = 0;
        for (User o : originalUsers) {
            if (user.profile.emailId.equals(o.profile.emailId)) {
                return i;
            }
            i++;
        }
        return 0;
    }

    /**
     * Counts seats not marked as bots.
     */
    public int getAliveUsers() {
        int alive = 0;

        for (User user : users) {
            if (!user.bot) alive += 1;
        }

        return alive;
    }

    public boolean areOpponentsBots() {
        return getPlayer(1).bot && getPlayer(3).bot;
    }


    /**
     * Checks the cards played in earlier hands of the current deal, those with playedInHand from 1
     * to hand - 1; with hand 3 the cards from hands 1 and 2 are searched for the given rank and
     * suit.
     */
    public boolean isCardPlayedInPrevRound(int hand, CardRank rank, CardSuit suit) {
        ArrayList<Card> cards = new ArrayList<>();
        for (User user : users) {
            for (Card card : user.cards) {
                if (card != null)
                    if (card.playedInHand > 0 && card.playedInHand < hand) {
                        cards.add(card);
                    }
            }
        }
        for (Card card : cards) {
            if (suit.equals(card.suit) && rank.equals(card.rank)) {
                return true;
            }
        }
        return false;
    }

}
