/*
 * Decides the CPU player's truco moves: check answers the user's truco-family calls and talk
 * chooses whether to open with TRUCO. Player two is always cast to CpuPlayer, and decisions read
 * the current hand number, the per-hand winners list, played cards and card priorities, where a
 * lower priority number beats a higher one. check tries its strategies in a fixed order, returning
 * early from any that fires: a third-hand card comparison, an estimate of the user's remaining
 * cards via checkWinningCards, a last-card rule, a bluff, then the TrucoRanges bands. Rolls
 * against intelligence, lier and fishing make results vary between calls.
 */
package com.lordalin.trucolite.utils;

import com.lordalin.trucolite.enums.TalkAction;
import com.lordalin.trucolite.enums.TrucoRanges;
import com.lordalin.trucolite.model.Card;
import com.lordalin.trucolite.model.CpuPlayer;
import com.lordalin.trucolite.model.Game;
import com.lordalin.trucolite.model.Message;
import com.lordalin.trucolite.model.Player;

import java.util.List;
import java.util.Random;

public class CPUTrucoChecker {

    /** Metodo para saber que responder o hacer el CPU
     *  tras una canción del jugador
     */
    public static TalkAction check(TalkAction action,
                                   int val, Player user,
                                   boolean standBy,
                                   Game game) throws InterruptedException {

        // The val argument, not the CPU's own truco value, is what gets compared against the bands
        // below.
        CpuPlayer cpu = (CpuPlayer)game.getPlayerTwo();

        TalkAction ret;
        TrucoRanges checker = TrucoRanges.getByTalkAction(action);

        // A user at 29 points makes the CPU accept outright, before any other rule.
        if(user.getPoints() == 29){

            ret = TalkAction.QUIERO;

        }else if(game.getPlayerTwo().getPlayedCardThree()== null
                && game.getActualHand() == 3
                && game.getPlayerOne().getHandThreeCard() != null
                && (game.getLastCardPlayed().getPriority() == 1 ||
                  game.getLastCardPlayed().getPriority() == 2 ||
                  game.getLastCardPlayed().getPriority() == 3
                )) {
            // Before the CPU plays its third card in hand three, a last played card of priority 1,
            // 2 or 3 makes check answer null.
            ret = null;

        }else {

            // In hand three, when the CPU's first remaining card beats the last played card, a
            // roll under intelligence raises one level through getTrucoAction.
            if(game.getPlayerOne().getHandThreeCard() != null
                    && game.getActualHand() == 3
                    && cpu.getCards().get(0).getPriority() < game.getLastCardPlayed().getPriority())
            {

                int rnd = new Random().nextInt(100);
                if(rnd < cpu.getIntelligence()) {
                    return getTrucoAction(action);
                }

            }

            // Once both second-hand cards are in but before the user's third card, and with
            // guessed user cards on hand, a roll under intelligence hands the answer to
            // applyPossibleCardsStrategy.
            if(cpu.getHandTwoCard() != null
                    && game.getPlayerOne().getHandTwoCard() != null
                    && game.getPlayerOne().getHandThreeCard() == null
                    && ! cpu.getPossibleUserCards().isEmpty()){

                int rnd = new Random().nextInt(100);
                if(rnd < cpu.getIntelligence()) {
                    return applyPossibleCardsStrategy(cpu, game, action);
                }

            }

            // After the CPU has played its third card, only that card's strength decides.
            if(cpu.getPlayedCardThree() != null
                    && game.getActualHand() == 3){

                ret = lastCardTrucoStrategy(cpu);

            }else {

                int rndLier = new Random().nextInt(100);
                // A roll under lier bluffs by raising to the next band's call; at the top band it
                // falls through.
                if (rndLier < cpu.getLier()) {
                    TrucoRanges nextLevel = checker.getNextLevel();
                    if (nextLevel != null) {
                        return nextLevel.getTalkAction();
                    }
                }

                // Values above the band's minimum go to answerNoQuieroStrategy, a value from
                // getMaxVal up to getMinVal accepts, and anything else moves on through
                // getNextLevelStrategy.
                if (val > checker.getMinVal()) {

                    ret = answerNoQuieroStrategy(checker);

                } else if (checker.getMinVal() >= val && val >= checker.getMaxVal()) {

                    ret = TalkAction.QUIERO;

                } else {

                    ret = getNextLevelStrategy(checker, game, standBy);
                }
            }
        }
        return ret;
    }

    private static TalkAction lastCardTrucoStrategy(CpuPlayer cpu){

        Card lastCard = cpu.getPlayedCardThree();

        // E.g. a priority of 5 accepts and 8 refuses.
        return lastCard.getPriority() < 8? TalkAction.QUIERO : TalkAction.NOQUIERO;
    }

    private static TalkAction getNextLevelStrategy(TrucoRanges checker, Game game, boolean standBy){

        TrucoRanges nextLevel = checker.getNextLevel();
        // With a next band, a standBy caller accepts on rolls 0 to 89, otherwise the next band's
        // call is returned, with ENVIDO swapped for REALENVIDO after envido-envido; with no next
        // band it accepts.
        return nextLevel != null && TalkAction.ENVIDO.equals(nextLevel.getTalkAction()) &&
                game.isActionEnvidoEnvidoTalked() ?
                TalkAction.REALENVIDO :
                nextLevel != null ?
                        new Random().nextInt(100) < 90 && standBy? TalkAction.QUIERO :  nextLevel.getTalkAction() :
                        TalkAction.QUIERO;

    }

    private static TalkAction answerNoQuieroStrategy(TrucoRanges checker){

        // Only RETRUCO and VALECUATRO can avoid refusal: rolls 31 to 99, then rolls 0 to 90,
        // accept, about 63 percent overall; otherwise RETRUCO raises to VALECUATRO and VALECUATRO
        // still accepts.
        if((TalkAction.RETRUCO.equals(checker.getTalkAction())
                || TalkAction.VALECUATRO.equals(checker.getTalkAction()))
                && new Random().nextInt(100) > 30){
            if(new Random().nextInt(100) <= 90){
                return TalkAction.QUIERO;
            }else {
                if(TalkAction.RETRUCO.equals(checker.getTalkAction())){
                    return TalkAction.VALECUATRO;
                } else if(TalkAction.VALECUATRO.equals(checker.getTalkAction())){
                    return TalkAction.QUIERO;
                }
            }
        }
        return TalkAction.NOQUIERO;
    }

    private static TalkAction applyPossibleCardsStrategy(CpuPlayer cpu, Game game, TalkAction action) throws InterruptedException {

        //En esos momento estratégico a veces silbo.
        if(TalkAction.TRUCO.equals(action)
                && new Random().nextInt(100) < 60
                && !cpu.getPossibleUserCards().isEmpty() && cpu.getPossibleUserCards().get(0) != null){

           // When answering TRUCO, rolls 0 to 59 first set a message naming the first guessed
           // card's rank and suit, then block the calling thread for three seconds.
           Card c = cpu.getPossibleUserCards().get(0);
           cpu.setMessage(new Message(
                TalkUtils.getPossibleTalk(game.getPossibleTalks(),
                        TalkAction.POSSIBLECARDS,
                        c.getRank().getValue(),
                        c.getSuit()
                )
            ));
            Thread.sleep(3000);
        }

        int winCardsPer = checkWinningCards(game);

        TalkAction ret;
        int r = new Random().nextInt(100);

        // 80 to 100 raises; 31 to 79 accepts on rolls under 50 and otherwise raises; 10 to 30
        // accepts on rolls under 20 and otherwise refuses; below 10 refuses. E.g. 2 of 3 cards
        // beaten gives 66, the middle band.
        ret = winCardsPer >= 80 && winCardsPer <= 100 ? getTrucoAction(action) :
                winCardsPer > 30 && winCardsPer < 80 ? r < 50? TalkAction.QUIERO : getTrucoAction(action) :
                        winCardsPer >= 10 && winCardsPer <= 30 ? r < 20? TalkAction.QUIERO : TalkAction.NOQUIERO:
                                TalkAction.NOQUIERO;
        return ret;
    }

    /** Devuelve el siguiente canto de truco, Quiero tras vale cuatro,
     *  o null si la acción no es un canto de truco.
     */
    private static TalkAction getTrucoAction(TalkAction action){

        return TalkAction.TRUCO.equals(action) ? TalkAction.RETRUCO : TalkAction.RETRUCO.equals(action) ?TalkAction.VALECUATRO :  TalkAction.VALECUATRO.equals(action) ?TalkAction.QUIERO : null;
    }

    private static int checkWinningCards(Game game){

        CpuPlayer cpu = (CpuPlayer)game.getPlayerTwo();
        List<Card> cards = cpu.getPossibleUserCards();
        // Only the first card in the CPU's hand is compared; with no card or no guesses the result
        // is 0.
        Card leftCard = cpu.getCards().get(0);
        if(leftCard == null
                || cpu.getPossibleUserCards() == null
                || cpu.getPossibleUserCards().isEmpty()){
            return 0;
        }

        Player handOneWinner = game.getHandsWinner().get(0);
        int number = 0;
        for(Card possibleCard : cards) {
            if(possibleCard != null){
                if(leftCard.getPriority().intValue() < possibleCard.getPriority().intValue()) {
                    number++;
                }else if(leftCard.getPriority() == possibleCard.getPriority() && handOneWinner != null && handOneWinner instanceof CpuPlayer){
                   number++;
                }
            }
        }
        // Integer division truncates, e.g. 2 of 3 gives 200 / 3 = 66; null entries stay in the
        // divisor.
        number = number * 100 / cards.size();
        return number;
    }

    /** Metodo para saber si el CPU canta truco o no.
     *  Devuelve TRUCO o null.
     */
    public static TalkAction talk(Game game){

        TalkAction ret;
        CpuPlayer cpu = (CpuPlayer)game.getPlayerTwo();

        // When the user's third card is down with priority 1 to 3 and the CPU's is not, no call is
        // made.
        if(game.getPlayerTwo().getPlayedCardThree()== null
                && game.getActualHand() == 3
                && game.getPlayerOne().getPlayedCardThree() != null
                && (game.getLastCardPlayed().getPriority() == 1 ||
                   game.getLastCardPlayed().getPriority() == 2 ||
                   game.getLastCardPlayed().getPriority() == 3
                )) {
            ret = null;

        }else if(game.getActualHand() == 2
            && game.getHandsWinner().get(0) == null
            && game.getPlayerOne().getPlayedCardTwo() != null
            && game.getPlayerTwo().getPlayedCardTwo() == null
            && (game.getLastCardPlayed().getPriority() == 1 ||
                   game.getLastCardPlayed().getPriority() == 2 ||
                   game.getLastCardPlayed().getPriority() == 3
            )){
            ret = null;

        }else {

            int val = game.getPlayerTwo().getTruco();

            if (game.getActualHand() == 1) {
                //En la primera mano no cantar casi nunca.

                int rnd = new Random().nextInt(100);
                // Only rolls 0 to 15, 16 of 100, go on to consider a call in hand one.
                if(rnd > 15) {
                    return null;
                }

            } else if (game.getActualHand() == 2) {
                //En la segunda mano, si la primera no tiene ganador, decidir según la carta más alta.

                Player winnerHandOne = game.getHandsWinner().get(0);
                if (winnerHandOne == null) {

                    Card card = CardUtils.getHighestCard(game.getPlayerTwo().getCards());

                    // With hand one undecided: if the user leads the hand, TRUCO needs the CPU's
                    // best card to beat the last played card; otherwise a best card under priority
                    // 7 or a roll under lier calls.
                    if (game.getHandPlayer().equals(game.getPlayerOne())) {
                        if (card.getPriority() < game.getLastCardPlayed().getPriority()) {
                            return TalkAction.TRUCO;
                        }
                    } else {
                        if (card.getPriority() < 7) {
                            return TalkAction.TRUCO;
                        }
                        int rnd = new Random().nextInt(100);
                        if (rnd < cpu.getLier()) {
                            return TalkAction.TRUCO;
                        }
                    }

                } else {
                    int rnd = new Random().nextInt(100);
                    // After a decided first hand only rolls 0 to 30 continue.
                    if (rnd > 30) {
                        return null;
                    }
                }
            }

            //Si el juego obliga a cantar truco...
            boolean forceTruco = game.checkForceTruco();
            // A forced truco with intelligence above 25 calls without any roll.
            if (forceTruco && cpu.getIntelligence() > 25) {
                ret = TalkAction.TRUCO;

            } else {

                //A veces me gusta pescar.
                ret = null;
                // Only a truco value below TRUCO's minimum leads to a call at this step, unless a
                // roll under fishing keeps quiet; otherwise ret stays null.
                if (val < TrucoRanges.TRUCO.getMinVal()) {
                    int rnd = new Random().nextInt(100);
                    if (rnd < cpu.getFishing()) {
                        ret = null;
                    }else{
                        ret = TrucoRanges.TRUCO.getTalkAction();
                    }
                }

                //Mi valentia me hace chamuyar si no canté antes
                if (ret == null) {
                    int rnd = new Random().nextInt(100);
                    // A roll under lier bluffs TRUCO and returns at once, so it skips the second
                    // fishing roll.
                    if (rnd < cpu.getLier()) {
                        ret = TalkAction.TRUCO;
                        return ret;
                    }
                }

                //A veces me gusta pescar.
                if (ret != null) {
                    int rnd = new Random().nextInt(100);
                    // A call from the step above is dropped on a second roll under fishing, so it
                    // must survive two fishing rolls.
                    if (rnd < cpu.getFishing()) {
                        ret = null;
                    }
                }
            }
        }
        return ret;
    }

}
