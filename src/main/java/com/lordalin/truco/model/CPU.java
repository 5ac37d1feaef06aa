/*
 * Computer opponent for a Truco card game. playCard picks the card to throw in each of the three
 * hands. executeVoiceAction picks what to say: a reply through respond, FLOR, MAZO, an opening
 * Envido or an opening Truco. Both read Match state (hand number, cards already thrown, the
 * actions listed in match.trucoActions) and branch into separate strategy methods per hand and per
 * mode (1 vs 1 or 2 vs 2). A lower Card.priority beats a higher one throughout. Most choices are
 * drawn with MathUtils.random(100), then bent by the style field, and the speaking paths write
 * starters, lastActionUser and trucoActions back into Match.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.math.MathUtils;
import com.lordalin.truco.enums.Action2vs2;
import com.lordalin.truco.enums.CardRank;
import com.lordalin.truco.enums.CardSuit;
import com.lordalin.truco.enums.CasualAction;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.Style;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.utils.CardUtils;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;

/**
 * Adds bluff and fishing percentages, lie flags and a style on top of User. The cards, points,
 * envido, truco, hasFlor and trucoLies fields read throughout come from the superclass; lower
 * envido is weaker and lower truco is stronger, as the thresholds below use them.
 */
public class CPU extends User{
		
	/**
	 * Percent chance of bluffing an Envido, compared with a draw in envidoStarterAction and
	 * envidoResponseStrategy; envidoStarterAction also requires it to be above 1 for the bluff
	 * after the user shows a 5, 6 or 7.
	 */
	public int lierEnvido = 20;
	/**
	 * Percent chance of a Truco bluff, used by the 1 vs 1 second- and third-hand Truco strategies
	 * and by the fallbacks in trucoResponseStrategy.
	 */
	public int lierTruco = 20;
	public int luck = 50;
	
	/**
	 * Percent chance in envidoStarterAction of holding back a strong Envido (above 25) while the
	 * opponent is hand; holding back sets goneFinishing.
	 */
	public int fishingEnvido = 50;
	/**
	 * Percent chance in getInitSecondHandTrucoStrategy of calling Truco on the inner draw when the
	 * CPU leads hand 2 with a best card of priority 6 or lower.
	 */
	public int fishingTruco = 20;
	
	public int tourRanking;
	/**
	 * Candidate cards the user may still hold, filled outside this class. When non-empty, the 1 vs
	 * 1 second- and third-hand Truco logic asks match.checkWinningPercentage, and with exactly one
	 * candidate that this CPU does not hold it announces it with a GUESS message.
	 */
	public ArrayList<Card> possibleUserCards = new ArrayList<Card>();
	public RegionEnum region;
	/**
	 * Set when envidoStarterAction holds back a strong Envido; while true, executeVoiceAction does
	 * not open Truco in hand 1. This class never clears it.
	 */
	public boolean goneFinishing;
	/**
	 * Set whenever a Truco call or raise is made without the cards for it; while true, the passive
	 * styles in evaluateResponseTrucoStyle do not turn a Truco raise into QUIERO. This class never
	 * clears it.
	 */
	public boolean cpuLyingTruco;
	/**
	 * Set when an Envido reply is a bluff raise; while true, the passive styles in
	 * evaluateResponseEnvidoStyle leave the raise as it is instead of turning it into QUIERO.
	 */
	public boolean isLyingEnvido;
	/**
	 * Temperament applied after each base decision by the four evaluate*Style methods; NEUTRAL
	 * returns every decision unchanged in all four.
	 */
	public Style style = Style.NEUTRAL;	

	
	public CPU(){
		super(true);
	}

	/**
	 * Returns the card for the current hand and may queue a chat message. Hands 1 and 2 go to the
	 * 1 vs 1 or 2 vs 2 strategy for that hand; in hand 3 only one card is left unplayed, so no
	 * strategy runs. Any other hand number returns null.
	 */
	public Card playCard(Match match){
		
		LogUtil.i("Playing ..");
		
		// In help mode, the listed helpIndex values fix the card to index 0 or 1 of the hand
		// before any strategy runs.
		if (match.helpMode){
			if (match.helpIndex == 26 || match.helpIndex == 44 || match.helpIndex == 78){
				return cards.get(0);
			} 
			
			if (match.helpIndex == 28 || match.helpIndex == 62 || match.helpIndex == 80){
				return cards.get(1);
			}
		}
		
		Card c = null;
		switch (match.getActualHand()){
			case 1:
				if (Tools.is2vs2(match.mode)){
					c = handOneCardStrategy2vs2(match);
				}else{
					c = handOneCardStrategy(match);
					// Bait message after the card is chosen: in 1 vs 1, when the CPU is not hand
					// and neither Envido nor FLOR has been played, a 7, 6 or 5 triggers
					// FISHING_ENVIDO. MathUtils.random(100) yields 0 to 100 inclusive, so "< 30"
					// matches 30 of 101 values, about 30%.
					if (match.getActualHand() == 1 && !match.isUserHand() && !match.isEnvidoPlayed() && !match.isActionTalked(TrucoAction.FLOR) &&
							(CardRank.SEVEN.equals(c.rank) ||  CardRank.SIX.equals(c.rank) || CardRank.FIVE.equals(c.rank))){
						int chance = MathUtils.random(100);
						if (chance < 30){
							addTalkMessage(CasualAction.FISHING_ENVIDO, match);
						}
					}
				}
				break;
			case 2:
				if (Tools.is2vs2(match.mode)){
					c = handTwoCardStrategy2vs2(match);
				}else{
					c = handTwoCardStrategy(match);
				}
				// Fallback in case the strategy yields no card, so that hand 2 always tries to
				// throw the lowest card.
				if (c == null){
					c = getLowestCard();
				}
				break;
			case 3:
				c = getFirstUnplayedCard();
				int chance = MathUtils.random(100);
				// The ONE_OF_SWORDS_WIN line is said on about 70% of draws when the last card is
				// the one of swords.
				if (CardUtils.isOneOfSwords(c)){
					if (chance < 70){
						addTalkMessage(CasualAction.ONE_OF_SWORDS_WIN, match);
					}
				}
				break;
		}
		
		return c;
	}
	
	
	//================================== 2 vs 2 Cards Strategy ==============================================
	
	private Card handOneCardStrategy2vs2(Match match) {
		// Picks the 2 vs 2 first-hand card. Partner requests are honoured first and consumed: PONE
		// (play high) and VENI (the partner takes it). Next comes checkHand2vs2(): when true, the
		// split is leading versus following the previous player; when false, third seat versus
		// fourth seat, judged against the cards already on the table. highestCard and lowestCard
		// come from match.getCurrentPlayer().
		boolean handDecision = match.checkHand2vs2();
		
		int cardThrowDecision = MathUtils.random(100);
		User currentPlayer = match.getCurrentPlayer();
		User currentPlayerPartner = match.getCurrentPlayerPartner();
		
		Card highestCard = currentPlayer.getHighestCard();
		Card lowestCard = currentPlayer.getLowestCard();
		
		if (match.getCurrentPlayer().equals(match.getPartner())){
			LogUtil.i("");
		}
		
		//ME OBLIGAN A PONER
		if (match.isSpecialActionTalked(Action2vs2.PONE, currentPlayerPartner)){
			LogUtil.i("My partner forced me to put a high card.");
			currentPlayerPartner.removeAllSpecialActions(Action2vs2.PONE);
			
			if (match.iAmFirstPosition()){
				if (highestCard.priority <= 6){
					return highestCard;
				} else{
					return getLowestCard();
				}
			} else {
				User previousPlayer = match.getPreviousPlayer();
				// getHandCard(1) is the card that player threw in hand 1; a smaller priority wins,
				// so "<" means this card beats it.
				if (highestCard.priority < previousPlayer.getHandCard(1).priority){
					return highestCard;
				} else {
					add2vs2Message("Ni loco pongo! No tengo una goma...", match);
					return lowestCard;
				}
			}
		} 
		
		//VENI
		if (match.isSpecialActionTalked(Action2vs2.VENI, currentPlayerPartner)){
			// VENI: the partner asked to take the trick, so the weakest card goes down. A chat
			// line is added when even the weakest card is priority 6 or lower.
			currentPlayerPartner.removeAllSpecialActions(Action2vs2.VENI);
			//pongo la mas chiquita
			if (lowestCard.priority <= 6){
				add2vs2Message("Noy voy nada! Pongo yo!", match);
			} 
			return lowestCard;
		}
		
		// checkHand2vs2() is true. Leading with a best of priority 5 or lower, it is shown only on
		// about 10% of draws. Following, the best goes on about 30% of draws when it beats the
		// previous player's card, and the lowest otherwise.
		if (handDecision){
			
			if (match.iAmFirstPosition()){
				if (highestCard.priority <= 5){
					if (cardThrowDecision < 10){
						return highestCard;
					} else {
						return lowestCard;
					}
				} else {
					return lowestCard;
				}
			} else{
				User previousPlayer = match.getPreviousPlayer();
				if (highestCard.priority < previousPlayer.getHandCard(1).priority){
					if (cardThrowDecision < 30){
						return highestCard;
					} else{
						return lowestCard;
					}
				} else{
					return lowestCard;
				}
			}
		} else {
			
			// The strongest opponent card already thrown in hand 1 and the partner's hand-1 card;
			// either is null when that side has not thrown yet, which the third-seat branch turns
			// into the lowest card.
			Card oppsHighestCard = match.getHighestPlayedCard(match.getAllHandOpponentCards(1));
			Card partnerCard = currentPlayerPartner.getHandCard(1);
			
			if (match.iAmThirdPosition()){
				if (partnerCard == null || oppsHighestCard == null){
					return lowestCard;
				}
				
				// Partner already winning with priority 6 or lower: keep strength. Example:
				// partner priority 5 against opponents' best 8 gives the lowest card.
				if (partnerCard.priority < oppsHighestCard.priority && partnerCard.priority <= 6){
					//el compañero gana
					LogUtil.i("Partner's card is winning and is a 2 or better. Throw a low card.");
					return lowestCard;
					
				} else {
					if (highestCard.priority < oppsHighestCard.priority){
						// Opponents' best is weak (priority above 8): a middle card (two or three,
						// important seven, or non-important one) that beats it is thrown at once.
						if (oppsHighestCard.priority > 8){
							LogUtil.i("Opp winning card is shit. Throw a middle one if have any.");
							if (highestCard.isTwoOrThree() || highestCard.isImportantSeven() || highestCard.isNonImportantOne()){
								return highestCard;
							}
						}
						//yo gano
						LogUtil.i("I can kill.");
						LogUtil.i("oppsHighestCard: " + oppsHighestCard);
						// getNextLowestCard is used across this class as the card that beats the
						// given one, with null when there is none. The kill card is chosen on
						// about 60% of draws and the highest card otherwise.
						Card nextLowCard = getNextLowestCard(oppsHighestCard);
						LogUtil.i("nextLowCard: " + nextLowCard);
						if (nextLowCard != null && cardThrowDecision < 60){
							return nextLowCard;
						} else {
							return highestCard;
						}
					} else {
						LogUtil.i("I can't kill. Throw the lowest card.");
						return lowestCard;
					}
				}				
			
			} else {
				//se juega cuarto
				
				if (partnerCard.priority < oppsHighestCard.priority){
					LogUtil.i("Partner's card is winning. Throw the lowest one.");
					return lowestCard;
				} else{
					
					// Partner and opponents are tied. At priority 5 or lower the tie is left
					// alone. Otherwise the tie is beaten on about 70% of draws when this hand can
					// beat it.
					if (partnerCard.priority == oppsHighestCard.priority){
						if (partnerCard.priority <= 5){
							LogUtil.i("First hand is Parda with a 3 or better. Just throw the lowest one.");
							return lowestCard;
						} else {
							
							if (highestCard.priority < oppsHighestCard.priority){
								LogUtil.i("First hand is Parda with a 2 or worse. Kill it if you can 70% of times.");
								if (cardThrowDecision < 70){
									return currentPlayer.getNextLowestCard(oppsHighestCard);
								}else {
									return lowestCard;
								}
								
							} else{
								return lowestCard;
							}
							
						}
					} else{
						if (highestCard.priority < oppsHighestCard.priority){
							LogUtil.i("If i can kill, do it.");
							// Opponents lead the partner: beat them whenever possible, otherwise
							// fall to the Parda check.
							return currentPlayer.getNextLowestCard(oppsHighestCard);
						} else {
							LogUtil.i("Make it parda.");
							// Equal priority makes a Parda; the CPU forces it on only about 20% of
							// draws and otherwise throws its lowest card.
							if (highestCard.priority == oppsHighestCard.priority && cardThrowDecision < 20){
								// parda
								return highestCard;
							} else {
								return lowestCard;
							}
						}
						
					}
					
				}
				
			}
		}

	}


	//Returns card user should throw in 2nd hand to WIN the hand. 
	private Card handTwoCardStrategy2vs2(Match match) {
		
		// Picks the 2 vs 2 second-hand card. After a Parda in hand 1 the highest card goes at
		// once. Otherwise PONE and VENI are handled as in hand 1, then the choice turns on whether
		// this team (current player or partner) won hand 1 and on the seat. Any exception thrown
		// inside falls back to the current player's highest card.
		User currentPlayer = match.getCurrentPlayer();
		
		try {
			
			boolean handDecision = match.checkHand2vs2(1);
			int cardThrowDecision = MathUtils.random(100);
			User handWinner = match.getHandWinner(1);
			User currentPlayerPartner = match.getCurrentPlayerPartner();
				
			Card highestCard = getHighestCard();
			Card lowestCard = getLowestCard();
			// Hand 1 was a Parda, so hand 2 decides the round and the best card is played.
			if (match.isHandParda(1)){
				LogUtil.i("First hand was parda. Throw highest card.");
				return highestCard;
			}
			
			if (match.isSpecialActionTalked(Action2vs2.PONE, currentPlayerPartner)){
				LogUtil.i("My partner forced me to put a high card.");
				currentPlayerPartner.removeAllSpecialActions(Action2vs2.PONE);
				
				// Same PONE rule as in hand 1, with the seat read through iAmFirstPosition(1) and
				// the comparison made against the previous player's hand-1 card.
				if (match.iAmFirstPosition(1)){
					if (highestCard.priority <= 6){
						return highestCard;
					} else{
						return getLowestCard();
					}
				} else {
					User previousPlayer = match.getPreviousPlayer();
					if (highestCard.priority < previousPlayer.getHandCard(1).priority){
						return highestCard;
					} else {
						return lowestCard;
					}
				}
			} 
			
			//VENI
			if (match.isSpecialActionTalked(Action2vs2.VENI, currentPlayerPartner)){
				currentPlayerPartner.removeAllSpecialActions(Action2vs2.VENI);
				if (lowestCard.priority <= 6){
					add2vs2Message("No voy nada! Pongo yo!", match);
				} 
				return lowestCard;
			}
			
			// checkHand2vs2(1) is true. After this team took hand 1 the lowest card is enough.
			// After losing it, the best card goes only at priority 6 or lower.
			if (handDecision){
				if (handWinner.equals(currentPlayerPartner) || handWinner.equals(currentPlayer)){
					LogUtil.i("My team won the first hand and i play first.");
					return lowestCard;
				} else {
					LogUtil.i("My team lost first hand...");
					if (highestCard.priority <= 6){
						return highestCard;
					} else {
						return lowestCard;
					}
				}
			} else{
				// Opponents' best card thrown so far in hand 2 and the partner's hand-2 card.
				Card oppsHighestCard = match.getHighestPlayedCard(match.getAllHandOpponentCards(2));
				Card partnerCard = currentPlayerPartner.getHandCard(2);
				
				if (match.iAmThirdPosition(1)){
					//se juega tercero
					if (handWinner.equals(currentPlayerPartner) || handWinner.equals(currentPlayer)){
						LogUtil.i("My team won the first hand and i play 3rd.");
						return lowestCard;
					} else {
						LogUtil.i("My team lost the first hand and i play 3rd.");
						// After losing hand 1, hand 2 has to be won. The lowest card is held back
						// only when the partner already wins with priority 5 or lower; otherwise
						// the highest card goes.
						if (partnerCard.priority < oppsHighestCard.priority && partnerCard.priority <= 5){
							LogUtil.i("Partner's card is winning and is a 3 or better. Throw the lowest one.");
							return lowestCard;
						} else {
							return highestCard;
						}
							
					}
					
				} else {
					//se juega cuarto
					if (handWinner.equals(currentPlayerPartner) || handWinner.equals(currentPlayer)){
						LogUtil.i("My team won the first hand and i play 4th.");
						// Fourth seat after winning hand 1: if the partner is not winning, the CPU
						// still tries to beat the opponents on about 20% of draws.
						if (partnerCard.priority < oppsHighestCard.priority){
							return lowestCard;
						} else {
							if (cardThrowDecision < 20){
								return currentPlayer.getNextLowestCard(oppsHighestCard);
							} else{
								return lowestCard;
							}
							
						}
					} else {
						LogUtil.i("My team lost the first hand and i play 4th.");
						// Fourth seat after losing hand 1: hand 2 is needed, so beat the opponents
						// unless the partner already wins.
						if (partnerCard.priority < oppsHighestCard.priority){
							return lowestCard;
						} else {
							return currentPlayer.getNextLowestCard(oppsHighestCard);
						}
					}
				}
				
			}
			
		} catch (Exception e){
			Card currentHighestCard = currentPlayer.getHighestCard();
			return currentHighestCard;
		}
		
	}

		
	/**
	 * Picks the 1 vs 1 first-hand card. When match.isOpponentHand() is true the user's card is not
	 * consulted. Otherwise the method weighs a Parda, a bluff with the lowest card, and the
	 * cheapest card that beats the user's, while keeping priority 1 and 2 back. Any exception
	 * plays cards.get(0).
	 */
	private Card handOneCardStrategy(Match match) {
		
		try {
			if (match.isOpponentHand()){
				int randomInt = MathUtils.random(100);
			
				// "> 40" matches 60 of the 101 possible draws, so the lowest card comes out
				// slightly more often than the middle one.
				if (randomInt > 40){
					LogUtil.i("Returning lowest value card.");
					return getLowestCard();
				} else {
					LogUtil.i("Returning middle value card.");
					return getMiddleCard();
				}
			} else {
				
				Card userCard = match.getUser().getHandCard(1);
				
				// The user has not thrown in hand 1 on this path, so there is nothing to answer;
				// throw the first unplayed card.
				if (userCard == null){
					return getFirstUnplayedCard();
				}
				
				int randomInt = MathUtils.random(100);
				// getParda(userCard) is the card tying the user's, or null; it is reused for two
				// separate decisions below.
				Card parda = getParda(userCard);
				// When hasBestCards() holds, any available tie is taken immediately, ahead of the
				// random rules.
				if (parda != null && hasBestCards() ){
					LogUtil.i("CPU can Parda, and he has 1 of swords/clubs.");
					return parda;
				}
				
				// On about 20% of draws, a user card of priority 10 or lower is tied when a tie
				// card exists.
				if (randomInt < 20 && userCard.priority <= 10){
					if (parda != null){
						LogUtil.i("Random parda was < 20 & user throw a 10 or better. CPU playing Parda.");
						return parda;
					}
					
				}
				
				Card finalCard = null;
				// About 20% of draws bluff with the lowest card. If that card would only tie a
				// user card below priority 10, the CPU plans a kill instead (finalCard). If the
				// lowest card is priority 10 or more, it beats the user's card when it can and
				// otherwise throws the lowest.
				if (MathUtils.random(100) < 20) {
					//mentir tirando la mas chica
					Card low = getLowestCard();
					
					if (low.priority == userCard.priority && low.priority < 10){
						
						LogUtil.i("CPU was lying, threw a Parda card but it was too low so it's better to kill.");
						finalCard = getNextLowestCard(userCard);
						
					} else {
						if (low.priority < 10){
							LogUtil.i("CPU is lying. Throwing the lowest card.");
							return low;
						} else {
							LogUtil.i("User thrown card is too low. Kill card...lying is pointless.");
							Card killCard = getNextLowestCard(userCard);
							if (killCard != null){
								return killCard;
							} else {
								LogUtil.i("CPU cant kill. Throw lowest card.");
								return getLowestCard();
							}
							
						}
					}
				}
				
				// finalCard is non-null here only when the tie-too-low case above found a kill
				// card, and that card is returned at the end. Otherwise the cheapest card that
				// beats the user's is used, except that a card of priority 1 or 2 is never spent
				// in hand 1; the lowest card goes instead.
				if (finalCard == null){
					finalCard = getNextLowestCard(userCard);
					if (finalCard != null){
						if (finalCard.priority == 1 || finalCard.priority == 2){
							LogUtil.i("DO NOT kill with 1 or swords/clubs.");
							return getLowestCard();
						} else {
							LogUtil.i("CPU killed with next lowest card.");
							return finalCard;
						}	
					}
				}
				
				// Nothing beats the user's card: tie on about 80% of draws if a tie card exists,
				// otherwise throw the lowest card.
				if (finalCard == null){
					LogUtil.i("No better card to kill. Check if CPU has parda..");
					finalCard = getParda(userCard);
					if (finalCard != null){
						if (MathUtils.random(100) < 20){
							LogUtil.i("Cant kill, but has Parda. Throw lowest card and avoid parda.");
							return getLowestCard();
						} else {
							LogUtil.i("Throwing Parda!");
							return finalCard;
						}
						
					} else {
						LogUtil.i("No Parda found. CPU play the lowest one.");
						finalCard = getLowestCard();
					}
				} 
				
				return finalCard;
			}
		} catch (Exception e) {
			return cards.get(0);
		}
		
	}
	
	/**
	 * Picks the 1 vs 1 second-hand card. A Parda in hand 1 sends the highest card. When
	 * isOpponentHandWinner(1) is true and the user has no hand-2 card yet, the choice is random.
	 * Otherwise the CPU tries to beat the user's hand-2 card and throws any unplayed card when it
	 * cannot.
	 */
	private Card handTwoCardStrategy(Match match) {
		boolean opponentHandWinner = match.isOpponentHandWinner(1);
		boolean handParda = match.isHandParda(1);
		Card userCard = match.getUser().getHandCard(2);
		
		if (handParda){
			//esta parda en la primera mano, mandar el mas alto.
			LogUtil.i("CPU plays, first was parda. Throw highest card.");
			return getHighestCard();
		}
		
		if (opponentHandWinner && userCard == null){
			int randomPercentage = MathUtils.random(100);
			// On about 30% of draws the highest card is shown if it is weaker than priority 4; a
			// card of priority 4 or lower is kept and the lowest goes instead. The other 70%
			// always throw the lowest card.
			if (randomPercentage < 30){
				Card nextLowCard = getHighestCard();
				if (nextLowCard != null && nextLowCard.priority > 4){
					LogUtil.i("Lying. Throwing CPU highest card value in the 2nd.");
					return nextLowCard;
				} else {
					LogUtil.i("CPU has a very high card. Throw the lowest one on 2nd.");
					userCard = getLowestCard();
					return userCard;
				}
			} else {
				LogUtil.i("CPU won first hand. Throw lowest remaining card.");
				return getLowestCard();
			}
		}
		
		LogUtil.i("Opponent played card at this point, cannot be null: " + userCard);
		// Cheapest card that beats the user's hand-2 card; null means the CPU cannot take hand 2.
		Card nextLowCard = getNextLowestCard(userCard);
		
		if (nextLowCard != null){
			LogUtil.i("CPU can kill the second hand. Throw the card.");
			return nextLowCard;
		} else {
			LogUtil.i("CPU lost. Throw any card.");
			return getFirstUnplayedCard();
		}
	}


	/**
	 * Decides what the CPU says: a response to the last action, FLOR, fold, Envido or Truco.
	 * Returns null if the CPU says nothing.
	 */
	public TrucoAction executeVoiceAction(Match match) {
		// Order of checks: scripted help steps, then a reply to the last listed action (respond),
		// then FLOR in hand 1, then MAZO, then an opening Envido, then an opening Truco. The first
		// one that yields an action wins, and the paths that speak record lastActionUser and
		// append to trucoActions.
		LogUtil.i("Exec. voice pMatch.helpIndex: " + match.helpIndex);
		// Scripted help steps: the CPU opens Truco or Envido as if it had chosen to. helpIndex is
		// advanced so that this method does not act on the same step twice.
		if (match.helpMode && match.helpIndex == 58){
			match.helpIndex++;
			//cantar truco
			match.trucoStarter = this;
			match.lastActionUser = this;
			match.trucoActions.add(TrucoAction.TRUCO);
			return TrucoAction.TRUCO;
		} else if (match.helpMode && match.helpIndex == 73){
			match.helpIndex++;
			//cantar envido
			match.envidoStarter = this;
			match.lastActionUser = this;
			match.trucoActions.add(TrucoAction.ENVIDO);
			return TrucoAction.ENVIDO;
		} else if (match.helpMode && (
				match.helpIndex == 26 || 
				match.helpIndex == 77 || 
				match.helpIndex == 78 || 
				match.helpIndex == 87 || 
				match.helpIndex == 80 || 
				match.helpIndex == 88 || 
				match.helpIndex == 63 || 
				match.helpIndex == 64 || 
				match.helpIndex == 27) ||
			match.helpIndex == 29 ||
			match.helpIndex == 38 ||
			match.helpIndex == 37 ||
			match.helpIndex == 39 ||
			match.helpIndex == 44){
			return null;
		}else {
			
			// respond returns null when trucoActions is empty and in some FLOR cases. A non-null
			// reply is recorded as this CPU's and returned before any opening is considered.
			TrucoAction action = respond(match);
			if (action != null){
				match.lastActionUser = this;
				match.trucoActions.add(action);
				LogUtil.i("CPU response action is: " + action);
				return action;
			} else {
				if (Tools.is2vs2(match.mode)){
					
					User currentPlayer = match.getCurrentPlayer();
					if (currentPlayer.equals(match.getPartner())){
						LogUtil.i("");
					}
					
					User partner = match.getPartner(this);
					
					//check for FLOR en primera
					if (match.getActualHand() == 1 && !match.isActionTrucoCalled() && !match.isEnvidoPlayed() && !match.isFlorPlayed()){
						if ((match.countFlorActions() == 0 || (match.countFlorActions() == 1 && partner.hasFlor && !this.alreadySaidFlor)) && this.hasFlor && match.withFlor){
							LogUtil.i("CPU has FLOR.");
							match.florStarter = this;
							match.lastActionUser = this;
							match.trucoActions.add(TrucoAction.FLOR);
							this.alreadySaidFlor = true;
							return TrucoAction.FLOR;
						}
					}
					
				} else {
					//check for FLOR en primera
					if (match.getActualHand() == 1 && !match.isActionTrucoCalled() && !match.isEnvidoPlayed()){
						if (match.countFlorActions() == 0 && this.hasFlor && match.withFlor){
							LogUtil.i("CPU has FLOR.");
							match.florStarter = this;
							match.lastActionUser = this;
							match.trucoActions.add(TrucoAction.FLOR);
							return TrucoAction.FLOR;
						}
					}
				}
				
				
				//TRUCO MAZO
				action = checkFold(match);
				if (action != null){
					match.trucoActions.add(action);
					LogUtil.i("CPU action is: " + action);
					return action;
				}
				
				// Everything after this point is skipped only for a bot in multiplayer 2 vs 2,
				// with more than one user alive and a partner that is not a bot.
				if (!Tools.isMultiplayer2vs2(match.mode) || !this.bot || match.getAliveUsers() <= 1 || match.getPartner(this).bot){
					boolean handDecision = false;
					
					if (Tools.is2vs2(match.mode)){
						handDecision = match.checkHand2vs2();
					}
					LogUtil.i("I am hand: " + handDecision);
					if (!match.isActionTrucoCalled()){
						
						// An opening Envido is considered only in hand 1, before Truco is called
						// and before any Envido or FLOR action.
						if (match.getActualHand() == 1 && match.countEnvidoActions() == 0 && !match.isActionTalked(TrucoAction.FLOR)){
							
							TrucoAction envidoAction = envidoStarterAction(match);
							
							// STYLE
							envidoAction = evaluateInitEnvidoStyle(envidoAction);
							//si esta por ganar, falta envido, pero no mentir.
							int lastGamePoint = match.totalPoints - 1;
							if (points == lastGamePoint && envidoAction != null){
								if (envido > 23){
									envidoAction = TrucoAction.FALTAENVIDO;
									LogUtil.i("CPU is about to win. Force FALTA ENVIDO.");
								}  else {
									LogUtil.i("CPU is about to win and has a horrible ENVIDO. Do not lie.");
									envidoAction = null;
								}
							}
							
							// When checkHand2vs2() is true and the current player is not
							// match.getPartner(), the CPU does not open Envido. With envido above
							// 27 it marks CANTA on the current player unless the previous player
							// already holds it, then returns null. When checkHand2vs2() is true
							// for the partner, neither branch runs and the Truco check follows.
							if (handDecision && !match.getCurrentPlayer().equals(match.getPartner())) {
								User prevUser = match.getPreviousPlayer();
								
								if (match.getCurrentPlayer().envido > 27 && !prevUser.specialActions.contains(Action2vs2.CANTA)){
									LogUtil.i("CPU says: CANTA!!!");
									match.getCurrentPlayer().specialActions.add(Action2vs2.CANTA);
								} 
								return null;
							}else if (envidoAction != null && !handDecision){
								match.envidoStarter = this;
								match.lastActionUser = this;
								match.trucoActions.add(envidoAction);
								LogUtil.i("CPU start action is: " + envidoAction);
								return envidoAction;
							}
						} 
					}
					
					// Truco is opened only when nobody has started one yet. In hand 1 it is
					// skipped while goneFinishing is set.
					if (match.trucoStarter == null ){
						if (!goneFinishing || match.getActualHand() != 1){
							
							TrucoAction tempAction = trucoStarterAction(match);
							// trucoStarterAction can return TRUCO again after a withdrawn call; if
							// TRUCO is already listed, the CPU says nothing.
							if (match.isActionTalked(TrucoAction.TRUCO) && TrucoAction.TRUCO.equals(tempAction)){
								LogUtil.i("CPU said TRUCO but TRUCO already been said. Error. Just return null.");
								return null;
							} else{
								
								// STYLE
								tempAction = evaluateInitTrucoStyle(tempAction);
								if (tempAction != null){
									match.trucoStarter = this;
									match.lastActionUser = this;
									match.trucoActions.add(tempAction);
									LogUtil.i("CPU start action is: " + tempAction);
									return tempAction;
								}
							}
						} else {
							LogUtil.i("CPU went Envido fishing...avoid Truco.");
						}
					}
				} else {
					LogUtil.i("Mode is multiplayer 2vs2. Avoid any Talk.");
				}
				
			}
			
		}
		
		LogUtil.i("CPU voice action is null.");
		return null;
	}
	
	/**
	 * Passive styles suppress an opening Truco: null on about 40, 60 or 80 of every 100 draws for
	 * PASIVE, VERY_PASIVE and EXTREMELY_PASIVE. Aggressive and neutral styles keep it, and a null
	 * action stays null.
	 */
	private TrucoAction evaluateInitTrucoStyle(TrucoAction action) {
		LogUtil.i("Truco action before applying style: " + action);
		int randomInt = MathUtils.random(100);
		switch (style){
			case EXTREMELY_AGGRESSIVE:
			case VERY_AGGRESSIVE:
			case AGGRESSIVE:
			case NEUTRAL:
				return action;
				
			case PASIVE:
				if (randomInt < 40){
					return null;
				}
				break;
			case VERY_PASIVE:
				if (randomInt < 60){
					return null;
				}
				break;
			case EXTREMELY_PASIVE:
				if (randomInt < 80){
					return null;
				}
				break;
		}
		return action;
	}

	/**
	 * Adjusts a Truco reply. Aggressive styles, on about 60, 30 or 15% of draws, replace it with
	 * the step above lastAction, keeping the original when lastAction is VALECUATRO. Passive
	 * styles, on about 40, 60 or 80%, turn a reply that match.isActionTruco accepts into QUIERO
	 * unless cpuLyingTruco is set.
	 */
	private TrucoAction evaluateResponseTrucoStyle(Match match, TrucoAction action, TrucoAction lastAction) {
		
		// Envido replies, such as the Envido-first answer to a Truco in hand 1, pass through
		// untouched.
		if (match.isActionEnvido(action)){
			return action;
		}
		
		LogUtil.i("Truco action before applying style: " + action);
		int randomInt = MathUtils.random(100);
		switch (style){
			case EXTREMELY_AGGRESSIVE:
				if (randomInt < 60){
					TrucoAction tempAction = getNextTrucoActionResponse(lastAction);
					return tempAction == null ? action : tempAction;
				}
				break;
			case VERY_AGGRESSIVE:
				if (randomInt < 30){
					TrucoAction tempAction = getNextTrucoActionResponse(lastAction);
					return tempAction == null ? action : tempAction;
				}
				break;
			case AGGRESSIVE:
				if (randomInt < 15){
					TrucoAction tempAction = getNextTrucoActionResponse(lastAction);
					return tempAction == null ? action : tempAction;
				}
				break;
			case NEUTRAL:
				return action;
			case PASIVE:
				if (randomInt < 40){
					if (match.isActionTruco(action) && !cpuLyingTruco){//no en el envido
						return TrucoAction.QUIERO;
					}
				}
				break;
			case VERY_PASIVE:
				if (randomInt < 60){
					if (match.isActionTruco(action) && !cpuLyingTruco){//no en el envido
						return TrucoAction.QUIERO;
					}
				}
				break;
			case EXTREMELY_PASIVE:
				if (randomInt < 80){
					if (match.isActionTruco(action) && !cpuLyingTruco){//no en el envido
						return TrucoAction.QUIERO;
					}
				}
				break;
		}
		return action;
	}
	
	/**
	 * A single draw r (0 to 100) is compared against the thresholds. Aggressive styles act only
	 * when the base decision was silence: r < StayUP keeps silence, r < ToFalta gives ENVIDO, r <
	 * ToReal gives REALENVIDO, and anything else gives FALTAENVIDO. Passive styles act only on a
	 * chosen call and turn it into plain ENVIDO when r < StayDown. Example: EXTREMELY_AGGRESSIVE
	 * with r = 50 skips 20 and 40, falls under 80, and gives REALENVIDO.
	 */
	private TrucoAction evaluateInitEnvidoStyle(TrucoAction action) {
		LogUtil.i("Envido action before applying style: " + action);
		int randomInt = MathUtils.random(100);
		int neutralCPUStayDown = 60;
		int neutralCPUStayUP = 0;
		int neutralCpuToReal = 90;
		int neutralCPUToFalta = 80;
		
		switch (style){
			case EXTREMELY_AGGRESSIVE:
				neutralCPUStayDown = 20;
				neutralCpuToReal = 80;
				neutralCPUToFalta = 40;
				neutralCPUStayUP = 20;
				break;
			case VERY_AGGRESSIVE:
				neutralCPUToFalta = 70;
				neutralCpuToReal = 85;
				neutralCPUStayDown = 40;
				neutralCPUStayUP = 30;
				break;
			case AGGRESSIVE:
				neutralCPUStayUP = 50;
				break;
			case NEUTRAL:
				return action;
			case PASIVE:
				neutralCPUStayDown = 30;
				neutralCpuToReal = 0; //no aplican
				neutralCPUToFalta = 0; //no aplican
				break;
			case VERY_PASIVE:
				neutralCpuToReal = 0; //no aplican
				neutralCPUToFalta = 0; //no aplican
				break;
			case EXTREMELY_PASIVE:
				neutralCPUStayDown = 90;
				neutralCpuToReal = 0; //no aplican
				neutralCPUToFalta = 0; //no aplican
				break;
			default:
				neutralCPUStayDown = 0;
				neutralCpuToReal = 0;
				neutralCPUToFalta = 0;
				break;
		}
		
		// AGGRESSIVE keeps the default ToFalta 80 and ToReal 90 and only raises StayUP to 50, so r
		// = 85 gives REALENVIDO and r = 95 gives FALTAENVIDO.
		if (Style.EXTREMELY_AGGRESSIVE.equals(style) ||
			Style.VERY_AGGRESSIVE.equals(style) ||	
			Style.AGGRESSIVE.equals(style)) {
			if (action == null){
				if (randomInt < neutralCPUStayUP){
					LogUtil.i("Ignoring Envido in " + style + " mode");
					return action;
				} else if (randomInt < neutralCPUToFalta){
					return TrucoAction.ENVIDO;
				} else if (randomInt < neutralCpuToReal){
					return TrucoAction.REALENVIDO;
				} else {
					return TrucoAction.FALTAENVIDO;
				}
			}
			return action;
		} else {
			// VERY_PASIVE keeps the default StayDown of 60, so about 60% of its calls are reduced
			// to ENVIDO.
			if (action != null && randomInt < neutralCPUStayDown){
				return TrucoAction.ENVIDO;
			}
			return action;
		}
		
	}
	
	/**
	 * Aggressive styles: r < ToNoquiero keeps the reply, and r < ToNext replaces it with the next
	 * Envido step above lastAction, even when the base reply was null (refuse). After FALTAENVIDO
	 * the reply is kept. Example: VERY_AGGRESSIVE with r = 40 is not below 30 but is below 65, so
	 * after ENVIDO the reply becomes REALENVIDO. Passive styles turn a raise into QUIERO when r <
	 * ToNext, unless isLyingEnvido is set.
	 */
	private TrucoAction evaluateResponseEnvidoStyle(TrucoAction action, TrucoAction lastAction) {
		LogUtil.i("Envido action before applying style: " + action);
		int randomInt = MathUtils.random(100);
		int neutralCPUToNoquiero = 0;
		int neutralCPUToNext = 0;
		
		switch (style){
			case EXTREMELY_AGGRESSIVE:
				neutralCPUToNext = 90;
				neutralCPUToNoquiero = 20;
				break;
			case VERY_AGGRESSIVE:
				neutralCPUToNext = 65;
				neutralCPUToNoquiero = 30;
				break;
			case AGGRESSIVE:
				neutralCPUToNext = 40;
				neutralCPUToNoquiero = 50;
				break;
			case NEUTRAL:
				return action;
			case PASIVE:
				neutralCPUToNext = 30;
				break;
			case VERY_PASIVE:
				neutralCPUToNext = 60;
				break;
			case EXTREMELY_PASIVE:
				neutralCPUToNext = 90;
				break;
		}
		
		if (Style.EXTREMELY_AGGRESSIVE.equals(style) ||
			Style.VERY_AGGRESSIVE.equals(style) ||	
			Style.AGGRESSIVE.equals(style)) {
			if (randomInt < neutralCPUToNoquiero){
				return action;
			} else if (randomInt < neutralCPUToNext){
				if (TrucoAction.FALTAENVIDO.equals(lastAction)){
					return action;
				} else {
					return getNextEnvidoAction(lastAction);
				}
			}
			return action;
		} else {
			if ((TrucoAction.ENVIDO.equals(action) ||
					TrucoAction.REALENVIDO.equals(action) ||
					TrucoAction.FALTAENVIDO.equals(action)) && !isLyingEnvido && randomInt < neutralCPUToNext){
				return TrucoAction.QUIERO;
			}
			return action;
		}
	}


	/**
	 * Returns TrucoAction.MAZO if the CPU folds, null otherwise.
	 */
	private TrucoAction checkFold(Match match) {
		
		// 2 vs 2 has separate fold rules.
		if (Tools.is2vs2(match.mode)){
			return checkFold2vs2(match);
		}
		
		try {
			// Folding is considered only while points + 2 < totalPoints. Example: with totalPoints
			// 30 it is allowed up to 27 points; at 28 the else branch returns null.
			if (this.points + 1 < match.totalPoints && this.points + 2 < match.totalPoints){
				User user = match.getUser();
				
				int actualHand = match.getActualHand();
				
				switch (actualHand) {
					case 1: {
							int randomInt = MathUtils.random(100);
							// Hand 1 folds only with weak Truco cards (truco > 37) and weak Envido
							// (envido < 20). The chance is about 10% when the opponent is hand and
							// about 60% otherwise.
							int foldChance = match.isOpponentHand() ? 10 : 60;
							if (randomInt < foldChance && truco > 37 && envido < 20) {
								return TrucoAction.MAZO;
							}
							else {
								return null;
							}
						}
	
					case 2: {
							// userFirstHand is the user's hand-2 card; cpuLastCard is the CPU's
							// highest remaining card.
							Card userFirstHand = user.getHandCard(2);
							Card cpuLastCard = getHighestCard();
							
							// User has not thrown in hand 2. After the user took hand 1, with a
							// best remaining card of priority 10 or lower, the CPU folds on about
							// 40% of draws if no Truco was started and about 5% otherwise.
							if (userFirstHand == null){
								if (match.isUserHandWinner(1) && cpuLastCard.priority <= 10){
									LogUtil.i("CPU lost 1st hand and the highest remaining card sucks. FOLD 5% of times.");
									int randomFactor = MathUtils.random(100);
									if (randomFactor < (match.trucoStarter == null ? 40 : 5)){
										return TrucoAction.MAZO;
									}
								}
								return null;
							}
							
							// After a Parda in hand 1 the user's hand-2 card decides. Priority 1
							// always folds. Priority 2 to 4 folds on about 80% of draws when the
							// CPU's best is weaker.
							if (match.isHandParda(1)){
								if (userFirstHand.priority == 1){
									LogUtil.i("User threw 1 of swords. FOLD.");
									return TrucoAction.MAZO;
								}
								
								if (userFirstHand.priority <= 4){
									LogUtil.i("User threw 1 of clubs or high seven. FOLD.");
									int cpuBestCard = cpuLastCard.priority;
									//no puede matar
									if (userFirstHand.priority < cpuBestCard ){
										LogUtil.i("CPU cannot kill. FOLD (and not throw card instead) 80% of times.");
										int randomFactor = MathUtils.random(100);
										if (randomFactor < 80){
											return TrucoAction.MAZO;
										}
									}
								}
							}
							
							// User took hand 1 and the CPU's best is not stronger than the user's
							// hand-2 card (a tie counts): fold about half the time.
							if (match.isUserHandWinner(1) && userFirstHand.priority <= cpuLastCard.priority){
								LogUtil.i("CPU cannot kill in 2nd. FOLD 50% of the times.");
								int randomFactor = MathUtils.random(100);
								if (randomFactor < 50){
									return TrucoAction.MAZO;
								}
							}
	
							return null;
						}
	
					case 3:{
									// Hand 3 with the user's card down: fold on about 80% of draws
									// when the CPU's last card loses, or ties after the user won
									// hand 1, and the user's card is below priority 8. If the user
									// has not thrown, the switch ends and the method returns null.
									Card userSecondHand = user.getHandCard(3);
									Card cpuFirstCard = getFirstUnplayedCard();
									
									if (userSecondHand != null){
										
										if (userSecondHand.priority < cpuFirstCard.priority || 
												(match.isUserHandWinner(1) && userSecondHand.priority == cpuFirstCard.priority)){
											
											LogUtil.i("CPU cannot kill. Fold 80% of times");
											int randomInt = MathUtils.random(100);
											if (randomInt < 80 && userSecondHand.priority < 8){
												return TrucoAction.MAZO;
											}
										}
	
										return null;
									}
						}
				}
				
			} else{
				LogUtil.i("CPU about to lose, do not FOLD.");
				return null;
			}
			
		} catch (Exception e){
			return null;
		}

		return null;
	}
	
	private TrucoAction checkFold2vs2(Match match) {
		
		// Drawn before the game-point guard; the thresholds below compare against it.
		int cardThrowDecision = MathUtils.random(100);
		
		try {
			// Same guard as in 1 vs 1: no MAZO once points + 2 reaches totalPoints.
			if (this.points + 1 >= match.totalPoints || this.points + 2 >= match.totalPoints){
				LogUtil.i("CPU about to lose, do not FOLD.");
				return null;
			}
			
			// 2 vs 2 never folds in hand 1.
			if (match.getActualHand() == 1){
				return null;
			}
			
			User firstHandWinner = match.getHandWinner(1);
			match.getHandWinner(2);
			User currentPlayer = match.getCurrentPlayer();
			User currentPlayerPartner = match.getCurrentPlayerPartner();
			
			Card highestCard = getHighestCard();
			
			if (match.getActualHand() == 1 && !firstHandWinner.equals(currentPlayerPartner) && !firstHandWinner.equals(currentPlayer)){
				Card partnerLastTossedCard = currentPlayerPartner.getHandCard(match.getActualHand());
				ArrayList<Card> secondHandOppsCards = match.getAllHandOpponentCards(match.getActualHand());
				ArrayList<Card> firstHandOppsCards = match.getAllHandOpponentCards(match.getActualHand()-1);
				
				Card secondHighestPlayedCard = match.getHighestPlayedCard(secondHandOppsCards);
				Card firstHandHighestPlayedCard = match.getHighestPlayedCard(firstHandOppsCards);
				
				if ((secondHighestPlayedCard.isOneOfSwords() || (firstHandHighestPlayedCard.isOneOfSwords() && secondHighestPlayedCard.isOneOfClubs())) && (match.getActualHand() == 3 || match.getActualHand() == 2)){
					LogUtil.i("MAZO action. Uno de espadas se jugo en primera y tiraron el ancho de basto");
					return TrucoAction.MAZO;
					
				}
				
				if (partnerLastTossedCard != null){
					if (secondHighestPlayedCard.priority <= partnerLastTossedCard.priority && ( secondHighestPlayedCard.priority <= highestCard.priority && cardThrowDecision < 70) ){
						return TrucoAction.MAZO;
					}
				}
			}
			
		} catch (Exception e){
		}
		
		return null;
	}


	/**
	 * Decides whether the CPU opens Truco. It stays silent when userHasTrucoQuiero() holds or
	 * after VALECUATRO. It says TRUCO again when hasCPUSaidTrucoBefore() holds and TRUCO is not
	 * listed, and otherwise dispatches per hand and mode. Any exception gives null.
	 */
	private TrucoAction trucoStarterAction(Match match) {
		
		try {
			if (match.userHasTrucoQuiero()){
				LogUtil.i("USER has Truco quiero. Silence.");
				return null;
			}
			
			if (match.isActionTalked(TrucoAction.VALECUATRO)){
				LogUtil.i("Vale Cuatro already talked. Just throw cards.");
				return null;
			}
			
			// Matches the withdrawn-Truco case, where TRUCO was removed from trucoActions to
			// answer with Envido or FLOR first; trucoAlreadyTalked is cleared as TRUCO is said
			// again.
			if (match.hasCPUSaidTrucoBefore() && !match.isActionTalked(TrucoAction.TRUCO)){
				LogUtil.i("CPU has already said Truco. Say it again!");
				match.trucoAlreadyTalked = null;
				return TrucoAction.TRUCO;
			}
			
			if (match.getUser().trucoLies > 5){
				LogUtil.i("USER is lying a lot in Trucos!!!");
			}
			
			
			switch (match.getActualHand()){
				case 1:
					if (Tools.is2vs2(match.mode)){
						return getInitFirstHandTrucoStrategy2vs2(match);
					} else {
						// Hand 1, 1 vs 1: truco of 12 or less opens on about half the draws.
						// Failing that, truco below 27 opens on about 20% of a second draw, so a
						// very strong hand gets two chances.
						if (truco <= 12) {
							LogUtil.i("CPU has Truco cards too good. Say Truco early 50% of times");
							if (MathUtils.random(100) < 50){
								return getNextTrucoAction(match);
							}
						}
						
						if (MathUtils.random(100) < 20){
							if (truco < 27){
								LogUtil.i("CPU has decent TRUCO cards. Say Truco early 20% of times");
								return getNextTrucoAction(match);
							}
						}
					}
					break;
				case 2:
					if (Tools.is2vs2(match.mode)){
						return getInitSecondHandTrucoStrategy2vs2(match);
					} else {
						return getInitSecondHandTrucoStrategy(match);
					}
				case 3:
					if (Tools.is2vs2(match.mode)){
						return getInitThirdHandTrucoStrategy2vs2(match);
					} else {
						return getInitThirdHandTrucoStrategy(match);
					}
			}
		} catch (Exception e){
			
		}
		
		
		return null;
	}


	/**
	 * Never opens while checkHand2vs2() is true. With truco of 15 or less, third seat opens on
	 * draws below 10 and any seat on draws below 30. Both tests use the same draw, so every seat
	 * ends up at about 30%.
	 */
	private TrucoAction getInitFirstHandTrucoStrategy2vs2(Match match) {
		boolean handDecision = match.checkHand2vs2();
		int cardThrowDecision = MathUtils.random(100);
		
		if (handDecision){
			return null;
		}
		
		if (truco <= 15) {
			if (match.iAmThirdPosition() && cardThrowDecision < 10){
				LogUtil.i("User has Truco cards too good. Say Truco early 10% of times");
				return getNextTrucoAction(match);
			}
			if (cardThrowDecision < 30){
				LogUtil.i("User has Truco cards too good. Say Truco early 30% of times");
				return getNextTrucoAction(match);
			}
		}
	
		return null;
		
	}


	/**
	 * 2 vs 2 second-hand opening. After a Parda in hand 1 the CPU's best is compared by seat with
	 * the opponents' hand-2 cards, and it stays quiet if they show the one of swords. Otherwise it
	 * splits on checkHand2vs2(1), on who won hand 1 and on seat. A final draw below 10 calls Truco
	 * when nothing earlier returned. Any exception gives null.
	 */
	private TrucoAction getInitSecondHandTrucoStrategy2vs2(Match match) {
		try {
			boolean handDecision = match.checkHand2vs2(1);
			int cardThrowDecision = MathUtils.random(100);
			User firstHandWinner = match.getHandWinner(1);
			User currentPlayer = match.getCurrentPlayer();
			User currentPlayerPartner = match.getCurrentPlayerPartner();
			
			Card highestCard = getHighestCard();
			
			if (match.isHandParda(1) ){
				
				Card opponentHighestCard = match.getHighestPlayedCard(match.getAllHandOpponentCards(2));
				
				if (opponentHighestCard != null && opponentHighestCard.isOneOfSwords()){
					return null;
				}
				
				// Fourth seat: call when nothing the opponents threw is stronger than this best
				// (greater or equal priority). Third seat also needs the best at priority 6 or
				// lower. Leading, it needs a card checkForImportantCard accepts.
				if (match.iAmForthPosition(1)){
					if (opponentHighestCard != null && opponentHighestCard.priority >= highestCard.priority ){
						return getNextTrucoAction(match);
					}
				} else if(match.iAmThirdPosition(1)){
					if (opponentHighestCard != null && opponentHighestCard.priority >= highestCard.priority && highestCard.priority <= 6){
						return getNextTrucoAction(match);
					}
				} else {
					LogUtil.i("First hand was parda. Sar Truco if i have one of the 4 best ones and im not the 4th.");
					if (checkForImportantCard(highestCard)){
						return getNextTrucoAction(match);
					}
				}
				
				
			}
			
			Card oppsHighestCard = match.getHighestPlayedCard(match.getAllHandOpponentCards(2));
			
			if (handDecision) {
				// Quiet when the opponents already show the one of swords or clubs. Otherwise a
				// best of priority 6 or lower calls on 60% of draws after this team won hand 1 and
				// on 25% after it lost.
				if ( oppsHighestCard != null && (oppsHighestCard.isOneOfSwords() || oppsHighestCard.isOneOfClubs())) {
					return null;
				}else if (firstHandWinner.equals(currentPlayerPartner) || firstHandWinner.equals(currentPlayer)){
						//mi equipo gano
						LogUtil.i("My team won the first hand and i play first. Say truco if best card is 2 or less only 60%");
						if (highestCard.priority <= 6 && cardThrowDecision < 60){
							return getNextTrucoAction(match);
						}
					} else {
						LogUtil.i("My team lost first hand...say truco if best card is 2 or better only 25%");
						if (highestCard.priority <= 6 && cardThrowDecision < 25){
							return getNextTrucoAction(match);
						}
					}
			} else {
				Card partnerLastTossedCard = currentPlayerPartner.getHandCard(2);
				if (match.iAmThirdPosition(1)){
					//se juega tercero
					if (firstHandWinner.equals(currentPlayerPartner) || firstHandWinner.equals(currentPlayer)){
						LogUtil.i("My team won the first hand and i play 3rd. Say Truco 80% of times.");
						if (cardThrowDecision < 80){
							return getNextTrucoAction(match);
						}
					} 
				} else {
					//se juega cuarto
					
					if (firstHandWinner.equals(currentPlayerPartner) || firstHandWinner.equals(currentPlayer)){
						LogUtil.i("My team won the first hand and i play 4th.");
						// Fourth seat after winning hand 1: call on about 90% when the partner is
						// winning hand 2 and on about 30% otherwise.
						if (partnerLastTossedCard.priority < oppsHighestCard.priority){
							if (cardThrowDecision < 90){
								return getNextTrucoAction(match);
							} 
						} else {
							if (cardThrowDecision < 30){
								return getNextTrucoAction(match);
							}
						}
					} else{
						LogUtil.i("My team lost the first hand and i play 4th.");
						// Fourth seat after losing hand 1: call on about 70% when the partner is
						// winning and this best is priority 6 or lower, or when this best beats
						// the opponents' card.
						if (partnerLastTossedCard != null && oppsHighestCard != null && partnerLastTossedCard.priority < oppsHighestCard.priority){
							LogUtil.i("My partner is winning second hand...");
							if (highestCard.priority <= 6 && cardThrowDecision < 70){
								LogUtil.i("I have at least a 2 vor 3rd. Say Truco.");
								return getNextTrucoAction(match);
							}
						} else if (highestCard.priority < oppsHighestCard.priority && oppsHighestCard != null){
							LogUtil.i("I can win 2nd.");
							if (cardThrowDecision < 70){
								return getNextTrucoAction(match);
							}
						}
						
					}
				}
			}
			
			// Uses the same draw, so only draws below 10 that no earlier rule caught reach this
			// call.
			if (cardThrowDecision < 10){
				LogUtil.i("RANDOMIC TRUCO CALL!");
				return getNextTrucoAction(match);
			} 
			
		} catch (Exception e){
		}
		
		return null;
	}


	/**
	 * 2 vs 2 third-hand opening, built around the single unplayed card, which is held in
	 * firstOpponentCard. When a seat is not leading, it stays quiet if the card just thrown is the
	 * one of swords, or the one of clubs while isCardPlayedInPrevRound(3, ONE, SWORDS) holds, or
	 * the seven of swords while both ones are reported. Otherwise it calls by comparing
	 * firstOpponentCard with the cards shown. Any exception gives null.
	 */
	private TrucoAction getInitThirdHandTrucoStrategy2vs2(Match match) {
		
		try {
			
			int cardThrowDecision = MathUtils.random(100);
			Card firstOpponentCard = getFirstUnplayedCard();
			
			// Hand 2 was a Parda, so hand 3 decides. Fourth seat calls if its card beats the
			// opponents'; third seat also needs priority 6 or lower; the other seats need priority
			// 6 or lower.
			if (match.isHandParda(2)){
				
				Card opponentHighestCard = match.getHighestPlayedCard(match.getAllHandOpponentCards(3));
				
				if (match.iAmForthPosition(2)){
					if (opponentHighestCard != null && opponentHighestCard.priority > firstOpponentCard.priority){
						return getNextTrucoAction(match);
					}
				} else if(match.iAmThirdPosition(2)){
					if (opponentHighestCard != null && opponentHighestCard.priority > firstOpponentCard.priority && firstOpponentCard.priority <= 6){
						return getNextTrucoAction(match);
					}
				} else {
					LogUtil.i("Second hand was parda. Say Truco if i have at least a 2 and im not the 4th.");
					if (firstOpponentCard.priority <= 6){
						return getNextTrucoAction(match);
					}
				}
				
				
			}
			
			// Opponents' best from getAllHandOpponentCards(2); a one of swords there silences
			// every seat.
			Card oppsHighestCard = match.getHighestPlayedCard(match.getAllHandOpponentCards(2));
			
			if (oppsHighestCard.isOneOfSwords()){
				return null;
			}else {
				// Leading: an important card calls on about 80% of draws, and any card of priority
				// 6 or lower on about 50%.
				if (match.iAmFirstPosition(2)){
					if (checkForImportantCard(firstOpponentCard) && cardThrowDecision < 80){
						return getNextTrucoAction(match);
					} 
					if (firstOpponentCard.priority <= 6 && cardThrowDecision < 50){
						return getNextTrucoAction(match);
					} 
				} else if (match.iAmSecondPosition(2)) {
					Card firstHeLastTossedCard = match.getPreviousPlayer().getLastPlayedCard();
					
					if (firstHeLastTossedCard.isOneOfSwords()){
						return null;
					}
					if (firstHeLastTossedCard.isOneOfClubs() && match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.SWORDS)){
						return null;
					}
					if (firstHeLastTossedCard.isSevenSwords() && match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.SWORDS) && (match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.CLUBS))){
						return null;
					}
					if (oppsHighestCard != null && (oppsHighestCard.isOneOfClubs() || oppsHighestCard.isOneOfSwords())){
						return null;
					}
					
					// A weak card from the previous player (priority 8 or more) draws a call on
					// about 30%. A card of priority 5 or lower that beats ours silences the CPU.
					// An important card of our own calls on about 70%.
					if (firstHeLastTossedCard.priority >= 8 && cardThrowDecision < 30){
						return getNextTrucoAction(match);
					}
					if (firstHeLastTossedCard.priority < firstOpponentCard.priority && firstHeLastTossedCard.priority <= 5){
						LogUtil.i("Opps card is better than mine and has at least a 3. Silence.");
						return null;
					}
					if (checkForImportantCard(firstOpponentCard) && cardThrowDecision < 70){
						return getNextTrucoAction(match);
					} 
					
				} else if (match.iAmThirdPosition(2)) {
					Card firstHeLastTossedCard = match.getPreviousPlayer().getLastPlayedCard();
					
					if (firstHeLastTossedCard.isOneOfSwords()){
						return null;
					}
					if (firstHeLastTossedCard.isOneOfClubs() && match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.SWORDS)){
						return null;
					}
					if (firstHeLastTossedCard.isSevenSwords() && match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.SWORDS) && (match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.CLUBS))){
						return null;
					}
					if (oppsHighestCard != null && (oppsHighestCard.isOneOfClubs() || oppsHighestCard.isOneOfSwords())){
						return null;
					}
					
					// Third seat calls on about 65% when its card beats the opponents' best and is
					// priority 7 or lower.
					if (firstOpponentCard.priority < oppsHighestCard.priority && firstOpponentCard.priority <= 7 && cardThrowDecision < 65){
						LogUtil.i("User card is better and at least a 1. Say Truco!");
						return getNextTrucoAction(match);
					} 
					
				} else {
					//es 4ta
					User secondHandWinner = match.getPreviousPlayer();
					User partner = match.getPartner(secondHandWinner);
					Card firstHandWinnerLastTossedCard = secondHandWinner.getLastPlayedCard();
					Card partnerLastTossedCard = partner.getLastPlayedCard();
					
					if (firstHandWinnerLastTossedCard.isOneOfSwords() || partnerLastTossedCard.isOneOfSwords()){
						return null;
					}else if ((firstHandWinnerLastTossedCard.isOneOfClubs() && match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.SWORDS)) || 
							(partnerLastTossedCard.isOneOfClubs() && match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.SWORDS))){
						return null;
					}else if ((firstHandWinnerLastTossedCard.isSevenSwords() && match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.SWORDS) && (match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.CLUBS))) || 
							(partnerLastTossedCard.isSevenSwords() && match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.SWORDS) && (match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.CLUBS)))){
						return null;
					} else if (oppsHighestCard != null && (oppsHighestCard.isOneOfClubs() || oppsHighestCard.isOneOfSwords())){
						return null;
					} else if (firstOpponentCard.priority < oppsHighestCard.priority){
						LogUtil.i("User card is better. Say Truco!");
						return getNextTrucoAction(match);
					}
					
				}
			}
			
			if (cardThrowDecision < 10){
				LogUtil.i("RANDOMIC TRUCO CALL!");
				return getNextTrucoAction(match);
			} 
		} catch (Exception e){
			
		}
		
		return null;
	}


	/**
	 * 1 vs 1 second-hand opening. When the user has not thrown in hand 2 the CPU acts first: after
	 * a Parda it calls with a best of priority 6 or lower on about 80% or bluffs on lierTruco,
	 * then the general rule by best-card strength runs with the same draw. When the user has
	 * thrown, silenceForSpecialCards, the Parda case, the ability to beat the user's card and the
	 * possibleUserCards odds are checked in turn.
	 */
	private TrucoAction getInitSecondHandTrucoStrategy(Match match) {
		
		User userToEvaluate = match.getUser();
		
		Card highestCard = getHighestCard();
		Card userFirstHandCard = userToEvaluate.getHandCard(2);
		
		// A single draw shared by several of the decisions below.
		int randomPercentage = MathUtils.random(100);
		
		if (userFirstHandCard == null){
			
			LogUtil.i("CPU plays first on " + 2 +"nd.");
			
			if (match.isHandParda(1) ){
				
				LogUtil.i("1st hand is Parda.");
				
				if (highestCard != null && highestCard.priority <= 6){
					if (randomPercentage < 80){
						return getNextTrucoAction(match);
					}
				} else {
					if (randomPercentage < lierTruco){
						LogUtil.i("Lying TRUCO.");
						cpuLyingTruco = true;
						return getNextTrucoAction(match);
					}
				}
				
			} else {
				LogUtil.i("CPU won first hand. Truco variables now change.");
			}
			
			// Best of priority 6 or lower: inside the 60% branch, a fishingTruco draw calls;
			// priority 4 or lower calls whichever branch is taken.
			if (highestCard != null && highestCard.priority <= 6){
				
				LogUtil.i("CPU have at least a 2.");
				
				if (randomPercentage < 60){
					
					int randomInt = MathUtils.random(100);
					if (randomInt < fishingTruco){
						LogUtil.i("Fishing a Truco");
						return getNextTrucoAction(match);
					} else {
						if (highestCard.priority <= 4){
							return getNextTrucoAction(match);
						}
					}
					
				} else {
					if (highestCard.priority <= 4){
						return getNextTrucoAction(match);
					}
				}
				
			}
			
			
			return null;
			
		} else {
		
			LogUtil.i("USER played first on " + 2 +"nd.");
			
			if (silenceForSpecialCards(userFirstHandCard, highestCard)){
				return null;
			}
			
			
			if (match.isHandParda(1) ){
				
				LogUtil.i("1st hand is Parda.");
				
				
				// Parda with a CPU card that beats the user's: uses getNextTrucoActionResponse,
				// which answers QUIERO instead of null once VALECUATRO has been said.
				if ( highestCard != null && highestCard.priority < userFirstHandCard.priority ){
					
					LogUtil.i("CPU wins. Say Truco!");
					return getNextTrucoActionResponse(match);
					
				} else {
					
					LogUtil.i("CPU does not win.");
					
					if (randomPercentage < lierTruco && userFirstHandCard.priority > 6){
						LogUtil.i("Lying TRUCO.");
						cpuLyingTruco = true;
						return getNextTrucoAction(match);
					}
				}
			} else {
				LogUtil.i("USER won first hand. Truco variables now change.");
			}
			
			
			// The CPU's best is weaker than the user's hand-2 card: bluff only when the user's
			// card is priority 6 or more and the lierTruco draw hits.
			if (highestCard != null && highestCard.priority > userFirstHandCard.priority){

				if (userFirstHandCard.priority >= 6 && randomPercentage < lierTruco){
					LogUtil.i("CPU doesnt't kill. Lie.");
					cpuLyingTruco = true;
					return getNextTrucoAction(match);
				}
				LogUtil.i("CPU doesnt't kill. Play quietly.");
				return null;
				
			} else {
				LogUtil.i("CPU can kill the 2nd card.");
				
				// With candidate user cards known, both remaining CPU cards must beat more than
				// 80% of them before calling.
				if (!possibleUserCards.isEmpty()){
					int firstCardPercentage = match.checkWinningPercentage(getFirstUnplayedCard());
					int secondCardPercentage = match.checkWinningPercentage(getLastUnplayedCard());
					
					LogUtil.i("Win % card one: " + firstCardPercentage);
					LogUtil.i("Win % card two: " + secondCardPercentage);
					
					if (firstCardPercentage > 80 && secondCardPercentage > 80){
						if (validateCard(possibleUserCards.get(0)) && possibleUserCards.size() == 1){
							addTalkMessage(CasualAction.GUESS, match, possibleUserCards.get(0));
						}
						LogUtil.i("CPU mata casi todas las cartas posibles. ");
						return getNextTrucoAction(match);
					}
				}
				
				
				// getLowestCard is the CPU's other card here. If it cannot beat the user's card
				// and is priority 8 or more, the CPU stays quiet, adding JUMPED when its best is
				// priority 4 or lower outside a Parda.
				Card nextlowestcard = getLowestCard();
				if (nextlowestcard.priority > userFirstHandCard.priority){
					LogUtil.i("But CPU can't kill with his other card");
					if (nextlowestcard.priority >= 8){
						LogUtil.i("And CPU has less than a 12. Don't say anything.");
						if (highestCard != null && highestCard.priority <= 4 && !match.isHandParda(1)){
							LogUtil.i("CPU jumped!.");
							addTalkMessage(CasualAction.JUMPED, match);
						} 
						return null;
					}
					
				}
				
				// Best weaker than priority 6 calls on about 20%. If the other card is priority 11
				// or more, a bluff call comes on about 10%. Otherwise about 50% call, also flagged
				// as a bluff.
				if (highestCard != null && highestCard.priority > 6){
					if (MathUtils.random(100) < 20){
						return getNextTrucoAction(match);
					} else {
						return null;
					}
				} else if (nextlowestcard.priority >= 11){
					if (MathUtils.random(100) < 10){
						cpuLyingTruco = true;
						return getNextTrucoAction(match);
					} else {
						return null;
					}
				}
				else if (MathUtils.random(100) < 50){
					cpuLyingTruco = true;
					return getNextTrucoAction(match);
				} else {
					return null;
				}
			}
		}
		
	}


	/**
	 * 1 vs 1 third-hand opening around the CPU's last card. If the user has not thrown, it calls
	 * when the possibleUserCards odds exceed 80% (or exceed 50% on half the draws), when the card
	 * is priority 4 or lower, or on half the draws at 7 or lower. If the user has thrown, it stays
	 * quiet for silenceForSpecialCards, bluffs when losing and calls when winning.
	 */
	private TrucoAction getInitThirdHandTrucoStrategy(Match match) {
		
		User userToEvaluate = match.getUser();
		
		Card userSecondHand = userToEvaluate.getHandCard(3);
		Card cpuLastCard = getFirstUnplayedCard();
		
		if (userSecondHand == null){
			LogUtil.i("USER didn't play first on 3rd.");

			// No unplayed card left; the card thrown in hand 3 is used instead.
			if (cpuLastCard == null){
				cpuLastCard = getHandCard(3);
			}
			
			if (!possibleUserCards.isEmpty()){
				int winningPercentage = match.checkWinningPercentage(getFirstUnplayedCard());
				LogUtil.i("Win % card: " + winningPercentage);
				
				if (winningPercentage > 80){
					
					LogUtil.i("CPU mata casi todas las cartas posibles.");
					
					if (validateCard(possibleUserCards.get(0)) && possibleUserCards.size() == 1){
						addTalkMessage(CasualAction.GUESS, match, possibleUserCards.get(0));
					}
					return getNextTrucoAction(match);
				} else if (winningPercentage > 50){
					
					LogUtil.i("CPU mata solo el 50% de todas las cartas posibles.");
					
					if (MathUtils.random(100) < 50){
						return getNextTrucoAction(match);
					}
				}
			}
			
			
			if (cpuLastCard != null){
				if (cpuLastCard.priority <= 4){
					LogUtil.i("CPU has a storng 7 or 1 clubs or spades. Force Truco");
					return getNextTrucoAction(match);
				} else if (cpuLastCard != null && cpuLastCard.priority <= 7){ 
					if (MathUtils.random(100) < 50){
						return getNextTrucoAction(match);
					}
				} 
				
			}
			
		} else {
			
			if (cpuLastCard == null){
				LogUtil.i("This should not happen. ERROR.");
				cpuLastCard = getHandCard(3);
			}
			
			if (silenceForSpecialCards(userSecondHand, cpuLastCard)){
				return null;
			}
			
			LogUtil.i("USER played first on " + 3 +"rd.");
			// The CPU loses when its card is weaker, or equal while isOpponentHandWinner(1) is
			// false. Example: both at priority 8 with isOpponentHandWinner(1) true skips this
			// branch.
			if (cpuLastCard.priority >= userSecondHand.priority && (cpuLastCard.priority != userSecondHand.priority || !match.isOpponentHandWinner(1))){
				LogUtil.i("CPU loses on the 3rd.");
				// The bluff chance depends on the user's card: 70 for priority 8 or 9, 90 above 10
				// and 50 for exactly 10.
				if (userSecondHand.priority >= 8){
					LogUtil.i("USER has a 12 or worse");
					int fishingPercentage = MathUtils.random(100);
					int liePercentage = 50;
					
					if (userSecondHand.priority == 8 || userSecondHand.priority == 9 ){
						LogUtil.i("USER has a 12 or 11. Say Truco 70% of times.");
						liePercentage = 70;
					} else if (userSecondHand.priority > 10){
						LogUtil.i("USER 4, 5, 6 or 7. say Truco 90% of times. ");
						liePercentage = 90;
					}
					
					if (fishingPercentage < liePercentage){
						LogUtil.i("CPU Lie and say Truco.");
						cpuLyingTruco = true;
						return getNextTrucoAction(match);
					}
				} else if ((userSecondHand.priority == 6 || userSecondHand.priority == 7) && MathUtils.random(100) < 15) {
					LogUtil.i("USER has a 1 or 2. Lie and say Truco 15% of times.");
					cpuLyingTruco = true;
					return getNextTrucoAction(match);
				}
				
			} else if (userSecondHand.priority <= 6){
				LogUtil.i("USER has a 2 or better, but CPU wins. Say TRUCO.");
				return getNextTrucoAction(match);
			} else if (userSecondHand.priority >= 9){
				LogUtil.i("Last USER's card sucks.");
				LogUtil.i("Say Truco 70% of times. ");
				return getNextTrucoActionResponse(match);
			} else {
				int randPercentage = MathUtils.random(100);
				LogUtil.i("USER has worse than a 2 and CPU wins. Say TRUCO 80% of times.");
				if (randPercentage < 80){
					return getNextTrucoAction(match);
				}
			}
		}

		return null;
	}
	

	/**
	 * Returns true when the CPU should stay quiet given the user's card pCard and the CPU's best
	 * pTheirBestCard: always for rank FOUR or priority 1, and for priority 2 to 4 only when the
	 * CPU's card does not beat it. Returns false whenever either card is null.
	 */
	private boolean silenceForSpecialCards(Card pCard, Card pTheirBestCard) {
		
		if (pCard != null && pTheirBestCard != null){
			if (CardRank.FOUR.equals(pCard.rank)){
				LogUtil.i("USER threw a 4. Cannot say anything.");
				return true;
			}
			
			if (pCard.priority == 1){
				LogUtil.i("USER threw 1 of swords. Cannot say anything.");
				return true;
			}
			
			if (pCard.priority == 2 || pCard.priority == 3 || pCard.priority == 4){
				LogUtil.i("USER threw 1 of clubs, 7 of swords or 7 of golds. Shouldn't say anything unless i kill.");
				return pTheirBestCard.priority >= pCard.priority;
			}
		}
		
		return false;
	}

	
	/**
	 * The Envido ladder: ENVIDO leads to REALENVIDO and then FALTAENVIDO; any other action is
	 * returned unchanged.
	 */
	private TrucoAction getNextEnvidoAction(TrucoAction lastAction) {
		
		LogUtil.i("getNextEnvidoAction(): " + lastAction);
		
		if (lastAction.equals(TrucoAction.REALENVIDO)){
			return TrucoAction.FALTAENVIDO;
		} else if (lastAction.equals(TrucoAction.ENVIDO)){
			return TrucoAction.REALENVIDO;
		}
		
		return lastAction;
	}
	
	/**
	 * Next Truco step from what has been said in the match: TRUCO, RETRUCO, VALECUATRO, then null.
	 */
	public TrucoAction getNextTrucoAction(Match match) {
		if (match.isActionTalked(TrucoAction.VALECUATRO)){
			return null;
		} else if (match.isActionTalked(TrucoAction.RETRUCO)){
			return TrucoAction.VALECUATRO;
		} else if (match.isActionTalked(TrucoAction.TRUCO)){
			return TrucoAction.RETRUCO;
		} else {
			return TrucoAction.TRUCO;
		}
	}
	
	/**
	 * Same ladder as getNextTrucoAction, but it answers QUIERO at the top instead of null.
	 */
	private TrucoAction getNextTrucoActionResponse(Match match) {
		if (match.isActionTalked(TrucoAction.VALECUATRO)){
			return TrucoAction.QUIERO;
		} else if (match.isActionTalked(TrucoAction.RETRUCO)){
			return TrucoAction.VALECUATRO;
		} else if (match.isActionTalked(TrucoAction.TRUCO)){
			return TrucoAction.RETRUCO;	
		} else {
			return TrucoAction.TRUCO;
		}
	}

	/**
	 * Ladder keyed on a given last action instead of the match history: null after VALECUATRO, and
	 * TRUCO for anything not on the ladder.
	 */
	private TrucoAction getNextTrucoActionResponse(TrucoAction pLastAction) {
		if (pLastAction.equals(TrucoAction.VALECUATRO)){
			return null;
		} else if (pLastAction.equals(TrucoAction.RETRUCO)){
			return TrucoAction.VALECUATRO;
		} else if (pLastAction.equals(TrucoAction.TRUCO)){
			return TrucoAction.RETRUCO;	
		}  else {
			return TrucoAction.TRUCO;
		}
	}
	
	/**
	 * FLOR ladder from the match history: FLOR, CONTRA_FLOR, CONTRA_FLOR_AL_RESTO, then QUIERO.
	 */
	private TrucoAction getNextFlorActionResponse(Match pMatch) {
		if (pMatch.isActionTalked(TrucoAction.CONTRA_FLOR_AL_RESTO)){
			return TrucoAction.QUIERO;
		} else if (pMatch.isActionTalked(TrucoAction.CONTRA_FLOR)){
			return TrucoAction.CONTRA_FLOR_AL_RESTO;
		}  else if (pMatch.isActionTalked(TrucoAction.FLOR)){
			return TrucoAction.CONTRA_FLOR;	
		} else {
			return TrucoAction.FLOR;
		}
	}

	/**
	 * Decides whether the CPU starts an Envido.
	 * @return the Envido action to say, or null to stay quiet
	 */
	private TrucoAction envidoStarterAction(Match match) {
		
		int randPercentage = MathUtils.random(100);
		
		// 2 vs 2 with the partner's CANTA request: the CPU must speak and the request is consumed.
		// At game point it says FALTAENVIDO. The player at match.getPiePosition() with envido
		// above 25 raises, REALENVIDO below 50 and FALTAENVIDO below 10; either is cut back to
		// ENVIDO in multiplayer 2 vs 2 when match.areOpponentsBots() is false.
		if (Tools.is2vs2(match.mode)){
			User partner = match.getCurrentPlayerPartner();
			
			if (match.isSpecialActionTalked(Action2vs2.CANTA, partner)){
				
				if (Tools.is2vs2(match.mode)){
					partner.removeAllSpecialActions(Action2vs2.CANTA);
				}
				
				boolean currentPlayerIsPIE =  match.getPlayer(match.getPiePosition()).equals(match.getCurrentPlayer());
				
				LogUtil.i("You forced your partner to say Envido.");
				
				int lastGamePoint = match.totalPoints - 1;
				if (points == lastGamePoint){
					return TrucoAction.FALTAENVIDO;
				}
				
				if (currentPlayerIsPIE){
					if (envido > 25){
						
						if (randPercentage < 10){
							if (Tools.isMultiplayer2vs2(match.mode) && !match.areOpponentsBots()){
								return TrucoAction.ENVIDO;
							}
							return TrucoAction.FALTAENVIDO;
						}
						
						if (randPercentage < 50){
							if (Tools.isMultiplayer2vs2(match.mode) && !match.areOpponentsBots()){
								return TrucoAction.ENVIDO;
							}
							return TrucoAction.REALENVIDO;
						}
						
					} 
					return TrucoAction.ENVIDO;
				} else{
					return TrucoAction.ENVIDO;
				}
				
			}
		}
		
		if (match.isActionTalked(TrucoAction.FLOR)){
			//no canto mas envido
			LogUtil.i("Flor has been said. Do not say any Envido.");
			return null;
		}
		
		User userToEvaluate = match.getUser();
		
		Card userFirstHand = userToEvaluate.getHandCard(1);
		
		if (userToEvaluate.envidoLies > 5){
			LogUtil.i("User is lying a lot in Envidos!!!");
		}
		
		// The user has not thrown in hand 1. With envido above 25, the opponent as hand and a
		// fishingEnvido draw, the CPU holds back, sets goneFinishing and returns null; otherwise
		// the rules below apply.
		if (userFirstHand == null){
			
			if (randPercentage < fishingEnvido && envido > 25 && match.isOpponentHand()){
				LogUtil.i("CPU is Fishing ENVIDO...");
				goneFinishing = true;
				return null;
			}
			
		} else if ( CardRank.SEVEN.equals(userFirstHand.rank) || CardRank.SIX.equals(userFirstHand.rank) || CardRank.FIVE.equals(userFirstHand.rank)  ){
			
			LogUtil.i("USER threw a 5, 6 or 7. More chances of having a good Envido...");
			
			if (envido > 25){
				return TrucoAction.ENVIDO;
			} else if (envido > 20 && lierEnvido > 1 && MathUtils.random(100) < 20){
				LogUtil.i("CPU lying.");
				return TrucoAction.ENVIDO;
			} else {
				LogUtil.i("Playing quiet...");
				return null;
			}
			
		}
		
		// Bluff when envido is below 25 and the lierEnvido draw hits: about 70% ENVIDO, 10%
		// REALENVIDO and the rest FALTAENVIDO. The multiplayer cut to ENVIDO still applies.
		if (MathUtils.random(100) < lierEnvido && envido < 25){
			LogUtil.i("CPU is lying an ENVIDO...");
			
			int liePercentage = MathUtils.random(100);
			
			if (liePercentage < 70){
				return TrucoAction.ENVIDO;
			} else if (liePercentage < 80){
				if (Tools.isMultiplayer2vs2(match.mode) && !match.areOpponentsBots()){
					return TrucoAction.ENVIDO;
				}  
				return TrucoAction.REALENVIDO;
			} else{
				if (Tools.isMultiplayer2vs2(match.mode) && !match.areOpponentsBots()){
					return TrucoAction.ENVIDO;
				}  
				return TrucoAction.FALTAENVIDO;
			}
			
		}
		
		LogUtil.i("CPU evaluating ENVIDO based on his envido...");
		
		// Honest calls by envido strength. Above 30: about 60% ENVIDO, 25% REAL, rest FALTA. From
		// 28 to 30: 40%, 45%, rest. From 21 to 27: 80%, 15%, rest. At 20 or less the CPU stays
		// silent.
		if (envido > 30){
			
			int percentage = MathUtils.random(100);
			
			if (percentage < 60){
				return TrucoAction.ENVIDO;
			}
			
			if (percentage < 85){
				if (Tools.isMultiplayer2vs2(match.mode) && !match.areOpponentsBots()){
					return TrucoAction.ENVIDO;
				}  
				return TrucoAction.REALENVIDO;
			}
			
			if (Tools.isMultiplayer2vs2(match.mode) && !match.areOpponentsBots()){
				return TrucoAction.ENVIDO;
			}  
			return TrucoAction.FALTAENVIDO;
			
		} else if (envido > 27){
			int percentage = MathUtils.random(100);
			
			if (percentage < 40){
				return TrucoAction.ENVIDO;
			}
			
			if (percentage < 85){
				if (Tools.isMultiplayer2vs2(match.mode) && !match.areOpponentsBots()){
					return TrucoAction.ENVIDO;
				}  
				return TrucoAction.REALENVIDO;
			}
			
			if (Tools.isMultiplayer2vs2(match.mode) && !match.areOpponentsBots()){
				return TrucoAction.ENVIDO;
			}  
			
			return TrucoAction.FALTAENVIDO;
			
		} else if (envido > 20){
			int percentage = MathUtils.random(100);
			
			if (percentage < 80){
				return TrucoAction.ENVIDO;
			} 
			
			if (percentage < 95){
				if (Tools.isMultiplayer2vs2(match.mode) && !match.areOpponentsBots()){
					return TrucoAction.ENVIDO;
				}  
				return TrucoAction.REALENVIDO;
			}
			
			LogUtil.i("CPU lying with FALTA ENVIDO...");
			if (Tools.isMultiplayer2vs2(match.mode) && !match.areOpponentsBots()){
				return TrucoAction.ENVIDO;
			} 
			return TrucoAction.FALTAENVIDO;
			
		} else {
			LogUtil.i("CPU avoided ENVIDO.");
		}
		
		return null;
	}



	/**
	 * Answers the last action in match.trucoActions. checkForcedQuieros runs first and can
	 * override near the end of the game. Then the reply family is chosen by that last action and
	 * passed through the style filter, and a null Envido or Truco reply becomes NOQUIERO. An empty
	 * list, or an action outside the switch, returns null.
	 */
	public TrucoAction respond(Match match) {
		
		if (match.trucoActions.isEmpty()){
			return null;
		}
		
		TrucoAction lastAction = match.trucoActions.get(match.trucoActions.size()-1);
		LogUtil.i("Last responsive CPU action is: " + lastAction);
		TrucoAction action = null;
		
		action = checkForcedQuieros(match);
		if (action != null){
			return action;
		} else {
			switch (lastAction){
				case ENVIDO: {
					if (match.helpMode && match.helpIndex == 18){
						LogUtil.i("INDEX RESPONDING ENVIDO: " + match.helpIndex);
						return TrucoAction.QUIERO;
					} 
					
					action = envidoResponseStrategy(match);
					
					action = evaluateResponseEnvidoStyle(action, lastAction);
					LogUtil.i("Envido action AFTER applying style: " + action);
					
					if (action == null){
						return TrucoAction.NOQUIERO;
					}
					
					// In multiplayer 2 vs 2 against opponents that are not all bots, any non-null
					// Envido reply becomes QUIERO.
					if (Tools.isMultiplayer2vs2(match.mode) && !match.areOpponentsBots()){
						LogUtil.i("Bot about to raise envido. Just say QUIERO.");
						return TrucoAction.QUIERO;
					}
					
					break;
				}
				case REALENVIDO: {
					if (match.helpMode && match.helpIndex == 76){
						LogUtil.i("INDEX RESPONDING ENVIDO: " + match.helpIndex);
						return TrucoAction.QUIERO;
					} 
					
					action = realEnvidoResponseStrategy(match);
					action = evaluateResponseEnvidoStyle(action, lastAction);
					
					if (action == null){
						return TrucoAction.NOQUIERO;
					}
					
					if (Tools.isMultiplayer2vs2(match.mode) && !match.areOpponentsBots()){
						LogUtil.i("Bot about to raise envido. Just say QUIERO.");
						return TrucoAction.QUIERO;
					}
					
					break;
				}
				case FALTAENVIDO: {
					action = faltaEnvidoResponseStrategy(match);
					action = evaluateResponseEnvidoStyle(action, lastAction);
					
					if (action == null){
						return TrucoAction.NOQUIERO;
					}
					
					if (Tools.isMultiplayer2vs2(match.mode) && !match.areOpponentsBots()){
						LogUtil.i("Bot about to raise envido. Just say QUIERO.");
						return TrucoAction.QUIERO;
					}
					
					break;
				}
				case FLOR:
				case CONTRA_FLOR:
				case CONTRA_FLOR_AL_RESTO: {
					// FLOR replies skip the style filter and the NOQUIERO substitution, so a null
					// from florResponseStrategy reaches the caller.
					action = florResponseStrategy(match);
					break;
				}
				case TRUCO:
				case RETRUCO:
				case VALECUATRO:{
					if (match.helpMode && (match.helpIndex == 35 || match.helpIndex == 87  || match.helpIndex == 86 || match.helpIndex == 62)){
						LogUtil.i("FORCING QUIERO FOR HELP");
						return TrucoAction.QUIERO;
					}
					if (match.helpMode && (match.helpIndex == 83)){
						LogUtil.i("FORCING RETRUCO FOR HELP");
						return TrucoAction.RETRUCO;
					} 
					
					action = trucoResponseStrategy(match);
					// A null strategy result means refuse.
					if (action == null){
						return TrucoAction.NOQUIERO;
					}
					
					// A refusal is not passed to the style filter, so an aggressive style never
					// turns NOQUIERO into a raise.
					if (!TrucoAction.NOQUIERO.equals(action)){
						action = evaluateResponseTrucoStyle(match, action, lastAction);
					}
					
					
					// RETRUCO and VALECUATRO are cut back to QUIERO in multiplayer 2 vs 2 when the
					// opponents are not all bots.
					if (Tools.isMultiplayer2vs2(match.mode) && !match.areOpponentsBots()){
						if (TrucoAction.RETRUCO.equals(action) || TrucoAction.VALECUATRO.equals(action)){
							LogUtil.i("Bot about so say RETRUCO O VALECUATRO. Just say QUIERO.");
							return TrucoAction.QUIERO;
						}
					}
					
					break;
				}
			}
		}
		
		return action;
	}
	
	/**
	 * With an Envido pending: if points + getFoldedEnvidoPoints() reaches totalPoints, the CPU
	 * says FALTAENVIDO, or QUIERO when FALTAENVIDO is already on the table. Example: totalPoints
	 * 30, points 28, folded value 2 gives 30 ≥ 30. If the user's points would reach it instead,
	 * QUIERO. With a Truco pending: QUIERO when the user's points plus the last Truco's foldValue
	 * reach totalPoints.
	 */
	private TrucoAction checkForcedQuieros(Match match) {
		
		if (match.trucoActions.isEmpty()){
			return null;
		}
		
		TrucoAction lastAction = match.trucoActions.get(match.trucoActions.size()-1);
		
		if (match.isActionEnvido(lastAction)){
			if (points + match.getFoldedEnvidoPoints() >= match.totalPoints){
				LogUtil.i("CPU is about to win. Say FALTA ENVIDO.");
				addTalkMessage(CasualAction.ABOUT_TO_WIN, match);
				if (TrucoAction.FALTAENVIDO.equals(lastAction)){
					return TrucoAction.QUIERO;
				}
				return TrucoAction.FALTAENVIDO;
			} else if (match.getUser().points + match.getFoldedEnvidoPoints() >=  match.totalPoints){
				LogUtil.i("USER is about to win. Say QUIERO.");
				addTalkMessage(CasualAction.ABOUT_TO_LOSE, match);
				return TrucoAction.QUIERO;
			}
		} else if (match.isActionTruco(lastAction)){
			if (match.getUser().points + match.getLastTrucoAction().foldValue >= match.totalPoints){
				LogUtil.i("USER is about to win. Say QUIERO.");
				return TrucoAction.QUIERO;
			} 
		}
		
		return null;
	}


	/**
	 * Replies to FLOR. In 2 vs 2 it returns null without a florStarter or when neither the partner
	 * nor the user holds FLOR. When the starter is the partner or the user, it uses
	 * getOpponentHigherFlor's flor: below 26, accept on about 30% and refuse otherwise; 26 or
	 * more, accept. Any other 2 vs 2 starter falls through to the general rule with that same
	 * holder.
	 */
	public TrucoAction florResponseStrategy(Match match) {
		
		CPU opponent = match.getOpponent();
		
		if (Tools.is2vs2(match.mode)){
			if (match.florStarter == null){
				return null;
			}
			if (!match.getPartner().hasFlor && !match.getUser().hasFlor){
				return null;
			} else {
				opponent = match.getOpponentHigherFlor();
				LogUtil.i("CPU WITH HIGER FLOR IS: " + opponent);
				if (match.getPartner().equals(match.florStarter) || match.getUser().equals(match.florStarter)){
					int randomNumber = MathUtils.random(100);
					if (opponent.flor < 26){
						if (randomNumber < 30){
							return TrucoAction.QUIERO;
						}
						return TrucoAction.NOQUIERO;
						
					} else {
						return TrucoAction.QUIERO;
					}
				}
				
			} 
		}
		
		
		// General rule, based on whether the opponent holds FLOR: flor below 26 accepts half the
		// time; below 30 climbs the FLOR ladder on about 70% and accepts otherwise; 30 or more
		// always climbs.
		if (match.florStarter != null && opponent.hasFlor){
			LogUtil.i("CPU is responding a FLOR.");
			int randomNumber = MathUtils.random(100);
			if (opponent.flor < 26){
				if (randomNumber < 50){
					return TrucoAction.QUIERO;
				} else {
					return TrucoAction.NOQUIERO;
				}
			} else if (opponent.flor < 30){
				if (randomNumber < 70){
					return getNextFlorActionResponse(match);
				} else {
					return TrucoAction.QUIERO;
				}
			} else {
				return getNextFlorActionResponse(match);
			}
		} 
		
		return null;
	}



	/**
	 * Estrategia de respuesta de truco a las acciones del usuario.
	 */
	private TrucoAction trucoResponseStrategy(Match match) {
		
		// Any exception, and any hand number outside 1 to 3, ends in NOQUIERO.
		try {
			User userToEvaluate = match.getUser();
			TrucoAction lastSaidTruco; 
			TrucoAction response;
			
			// May add a THINK message before answering, with odds that rise with the stake.
			analyseTrucoThinking(match);
			
			switch (match.getActualHand()){
				case 1:
					if (Tools.is2vs2(match.mode)){
						return getResponseFirstHandTrucoStrategy2vs2(match);
					} else {
						lastSaidTruco = match.trucoActions.get(match.trucoActions.size()-1);
					
						Card userFirstCard = userToEvaluate.getHandCard(1);
						
						// Hand 1, no cards thrown, TRUCO as the last action: FLOR takes precedence
						// when the match uses it, this CPU holds it, nobody has said it and no
						// Envido was played. TRUCO is removed from trucoActions and the user is
						// stored in trucoAlreadyTalked.
						if (userFirstCard == null && !match.isActionTalked(TrucoAction.FLOR) && this.hasFlor && match.getOpponent().getHandCard(1) == null && !match.isEnvidoPlayed() && match.withFlor && TrucoAction.TRUCO.equals(lastSaidTruco)){
							LogUtil.i("USER said TRUCO but CPU has FLOR.");
							
							match.florStarter = match.trucoStarter;
							match.trucoAlreadyTalked = userToEvaluate;
							match.lastActionUser = this;
							match.trucoActions.remove(TrucoAction.TRUCO);
							
							return TrucoAction.FLOR;
						}
						
						// Envido-first: with no Envido started yet, envidoStarterAction is
						// consulted. A non-null result withdraws the TRUCO, clears trucoStarter
						// and answers with the Envido. envidoStarter and lastActionUser are set
						// even when it returns null.
						if (userFirstCard == null && match.getOpponent().getHandCard(1) == null && match.envidoStarter == null && TrucoAction.TRUCO.equals(lastSaidTruco)){
							LogUtil.i("USER said TRUCO before throwing a card, and ENVIDO hasn't been said. CPU can say Envido.");
							
							TrucoAction envidoAction = envidoStarterAction(match);
							
							match.envidoStarter = match.trucoStarter;
							match.lastActionUser = this;
							
							if (envidoAction != null){
								int msgChance = MathUtils.random(100);
								if (msgChance < 60){
									addTalkMessage(CasualAction.ENVIDO_FIRST, match);
								}
								match.trucoAlreadyTalked = userToEvaluate;
								match.trucoActions.remove(TrucoAction.TRUCO);
								match.trucoStarter = null;
								return envidoAction;
							}
						}
						
						// By Truco strength, lower being stronger. 12 or less raises half the time
						// and otherwise accepts. Below 27 raises on about 15% and otherwise
						// accepts. Weaker hands raise on half of a lierTruco hit.
						if (truco <= 12){
							if (MathUtils.random(100) < 50){
								LogUtil.i("CPU has Truco cards too good. Raise 50% of times.");
								return getNextTrucoActionResponse(match);
							} else {
								LogUtil.i("CPU has Truco cards too good. Just QUIERO.");
								return TrucoAction.QUIERO;
							}
						}
						
						if (truco < 27){
							if (MathUtils.random(100) < 15){
								LogUtil.i("CPU has decent TRUCO cards. Raise Truco 15% of times");
								return getNextTrucoActionResponse(match);
							}else {
								LogUtil.i("CPU has decent TRUCO cards. QUIERO.");
								return TrucoAction.QUIERO;
							}
						}

						if (MathUtils.random(100) < lierTruco){
							LogUtil.i("CPU is lying TRUCO.");
							if (MathUtils.random(100) < 50){
								LogUtil.i("50% of times, raise.");
								return getNextTrucoActionResponse(match);
							}
						}
						
						// trucoLies here is this CPU's own inherited field. At 5 or more, with
						// truco below 30, it accepts once and resets the field to 0; otherwise it
						// refuses.
						if (trucoLies >= 5 && truco < 30){
							
							LogUtil.i("USER is lying a lot of TRUCO's. Say QUIERO once.");
							addTalkMessage(CasualAction.LIER_TRUCO, match);
							trucoLies = 0;
							return TrucoAction.QUIERO;

						}
						return TrucoAction.NOQUIERO;
					}
				case 2:
					
					if (Tools.is2vs2(match.mode)){
						response = getResponseSecondHandTrucoStrategy2vs2(match);
					} else {
						response = getResponseSecondHandTrucoStrategy(match);
					}
					
					// A null hand-2 strategy result leaves a fallback: a lierTruco draw raises and
					// sets cpuLyingTruco, a trucoLies count of 5 or more with truco below 30
					// accepts once, and anything else refuses.
					if (response != null){
						return response;
					} else {
						
						if (MathUtils.random(100) < lierTruco){
							cpuLyingTruco = true;
							LogUtil.i("CPU is lying in TRUCO.");
							return getNextTrucoActionResponse(match);
							
						} else if (trucoLies >= 5 && truco < 30){
							
							LogUtil.i("USER is lying a lot of TRUCO's. Say QUIERO once.");
							addTalkMessage(CasualAction.LIER_TRUCO, match);
							trucoLies = 0;
							return TrucoAction.QUIERO;
						} else{
							return TrucoAction.NOQUIERO;
						}
					}
					
					
				case 3:
					
					if (Tools.is2vs2(match.mode)){
						response = getResponseThirdHandTrucoStrategy2vs2(match);
					} else {
						response = getResponseThirdHandTrucoStrategy(match);
					}

					// In hand 3 a null result, including the silence case, refuses.
					if (response != null){
						return response;
					} else {
						return TrucoAction.NOQUIERO;
					}
			}
		} catch (Exception e){
		}
		
		return TrucoAction.NOQUIERO;
	}


	/**
	 * Uses both partners' truco values, lower being stronger. If both are weak (above 32 and above
	 * 30), refuse. If both are at least 12, raise when this value is below 20 and the partner's
	 * below 25, otherwise accept. If either is below 12, raise. Example: 15 and 22 raise; 15 and
	 * 26 accept. getNextTrucoAction gives null after VALECUATRO, which respond turns into
	 * NOQUIERO.
	 */
	private TrucoAction getResponseFirstHandTrucoStrategy2vs2(Match match) {
		
		if (truco > 32 && match.getCurrentPlayerPartner().truco > 30){
			return TrucoAction.NOQUIERO;
		}
		
		if (truco >= 12 && match.getCurrentPlayerPartner().truco >= 12){
			if (truco < 20 && match.getCurrentPlayerPartner().truco < 25){
				return getNextTrucoAction(match);
			} else {
				return TrucoAction.QUIERO;
			}
		} else {
			return getNextTrucoAction(match);
		}

	}


	/**
	 * 2 vs 2 reply to Truco in hand 2, weighing this CPU's and the partner's best cards. After a
	 * Parda in hand 1 it judges by seat; otherwise by checkHand2vs2(1), by the hand-1 winner and
	 * by seat. Cases left undecided refuse on draws below 80 and accept otherwise. Any exception
	 * refuses.
	 */
	private TrucoAction getResponseSecondHandTrucoStrategy2vs2(Match match) {
		
		try {
			
			int cardThrowDecision = MathUtils.random(100);	
			boolean handDecision = match.checkHand2vs2(1);
			
			User firstHandWinner = match.getHandWinner(1);
			User currentPlayer = match.getCurrentPlayer();
			User currentPlayerPartner = match.getCurrentPlayerPartner();
			
			Card highestCard = getHighestCard();
			Card partnerHighestCard = currentPlayerPartner.getHighestCard();
			
			if (match.isHandParda(1) ){
				LogUtil.i("First hand was parda. ");
				Card opponentHighestCard = match.getHighestPlayedCard(match.getAllHandOpponentCards(2));
				
				Card partnerCard = currentPlayerPartner.getHandCard(2);
				if (match.iAmForthPosition(1)){
					// Fourth seat after a Parda: accept if this CPU or the partner already beats
					// the opponents' best, raise with an important card in either hand, and accept
					// with a best of priority 6 or lower.
					if ((opponentHighestCard != null && highestCard.priority < opponentHighestCard.priority) 
							|| (partnerCard != null && partnerCard.priority < opponentHighestCard.priority)){
						return TrucoAction.QUIERO;
					}else if (checkForImportantCard(partnerCard) || checkForImportantCard(highestCard)){
						return getNextTrucoAction(match);
					} else if (highestCard.priority <= 6){
						return TrucoAction.QUIERO;
					}
				} else if(match.iAmThirdPosition(1)){
					if (checkForImportantCard(partnerCard) || checkForImportantCard(highestCard)){
						return getNextTrucoAction(match);
					} if (highestCard.priority <= 6){
						return TrucoAction.QUIERO;
					}
				} else {
					LogUtil.i("First hand was parda. Sar Truco if i have one of the 4 best ones and im not the 4th.");
					if (checkForImportantCard(highestCard) || checkForImportantCard(partnerHighestCard)){
						return getNextTrucoAction(match);
					} if (highestCard.priority <= 6 || partnerHighestCard.priority <= 6){
						return TrucoAction.QUIERO;
					}
					
				}
				
				
			}
			
			Card oppsHighestCard = match.getHighestPlayedCard(match.getAllHandOpponentCards(2));
			
			if (handDecision) {
				// This team lost hand 1: accept with an important card in either hand, or on about
				// 30% when either best is priority 6 or lower. After a win, either best at 6 or
				// lower raises on about 40% and accepts otherwise.
				if (!firstHandWinner.equals(currentPlayerPartner) && !firstHandWinner.equals(currentPlayer)){
					//mi equipo no gano la 1era
					if (checkForImportantCard(highestCard) || checkForImportantCard(partnerHighestCard)){
						return TrucoAction.QUIERO;
					}else if ((highestCard.priority <= 6 || partnerHighestCard.priority <= 6) && cardThrowDecision < 30){
						LogUtil.i("My team lost first hand...say quiero if best card is 2 or less only 30%");
						return TrucoAction.QUIERO;
					}
				} else {
					//mi equipo gano
					if (highestCard.priority <= 6 || partnerHighestCard.priority <= 6){
						LogUtil.i("My team won the first hand and i play first. Say quiero if best card is 2 or less");
						if (cardThrowDecision < 40){
							return getNextTrucoActionResponse(match);
						} else {
							return TrucoAction.QUIERO;
						}
					}
				}
			} else {
				Card partnerLastTossedCard = currentPlayerPartner.getHandCard(2);
				
				if (match.iAmThirdPosition(1)){
					//se juega tercero
					if (firstHandWinner.equals(currentPlayerPartner) || firstHandWinner.equals(currentPlayer)){
						LogUtil.i("My team won the first hand and i play 3rd. Raise Truco 40% of times.");
						// Third seat after this team won hand 1: with a partner best weaker than 6
						// and an own best weaker than 8 it raises only on about 20%; otherwise it
						// raises on about 80%. Either way it accepts when not raising.
						if (partnerHighestCard.priority > 6 && highestCard.priority > 8){
							if (cardThrowDecision < 20){
								return getNextTrucoActionResponse(match);
							} else {
								return TrucoAction.QUIERO;
							}
						} else {
							if (cardThrowDecision < 80){
								return getNextTrucoActionResponse(match);
							} else {
								return TrucoAction.QUIERO;
							}
						}
					} else {
						LogUtil.i("My team lost the first hand and i play 3rd.");
						
						// Opponents lead with priority 6 or lower: the one of clubs is refused. If
						// neither card beats their best, accept only with an important card or on
						// about 15%. If either card beats it, accept.
						if (oppsHighestCard.priority <= 6){
							if (oppsHighestCard.isOneOfClubs()){
								return TrucoAction.NOQUIERO;
							} else {
								if (partnerHighestCard.priority >= oppsHighestCard.priority && highestCard.priority >= oppsHighestCard.priority){
									if (checkForImportantCard(highestCard)){
										return TrucoAction.QUIERO;
									} else if (cardThrowDecision < 15){
										return TrucoAction.QUIERO;
									} else {
										return TrucoAction.NOQUIERO;
									}
									
								} else {
									return TrucoAction.QUIERO;
								}
								
							}
						} else {
							// Opponents' best is weaker than 6: accept when the partner's hand-2
							// card or this best wins with priority 5 or lower.
							if (partnerLastTossedCard.priority < oppsHighestCard.priority && partnerLastTossedCard.priority <= 5){
								LogUtil.i("Partner's card is winning and is a 3 at least");
								return TrucoAction.QUIERO;
							} else if (highestCard.priority < oppsHighestCard.priority && highestCard.priority <= 5){
								LogUtil.i("My card is winning and is a 3 at least");
								return TrucoAction.QUIERO;
							}

						}
					}
				} else {
					//es 4ta
					if (firstHandWinner.equals(currentPlayerPartner) || firstHandWinner.equals(currentPlayer)){
						LogUtil.i("My team won the first hand and i play 4th.");
						
						// Fourth seat after winning hand 1. If the partner is winning with
						// priority 6 or lower, raise on about 80%. Against an opponent card of 8
						// or more, accept on about half the draws. Otherwise, with either card at
						// 6 or lower, raise on about 40% and accept otherwise.
						if (partnerLastTossedCard.priority <= 6 && partnerLastTossedCard.priority < oppsHighestCard.priority){
							if (cardThrowDecision < 80){
								return getNextTrucoActionResponse(match);
							} else {
								return TrucoAction.QUIERO;
							}
						} else if (oppsHighestCard.priority >= 8 && cardThrowDecision < 50){
							return TrucoAction.QUIERO;
						} else{
							if ( (partnerLastTossedCard.priority <= 6 || highestCard.priority <= 6) ){
								if (cardThrowDecision < 40){
									return getNextTrucoActionResponse(match);
								} else {
									return TrucoAction.QUIERO;
								}
							} 
						}
						
					} else {
						LogUtil.i("My team lost the first hand and i play 4th.");
						// Fourth seat after losing hand 1: accept when the partner or this CPU is
						// winning with priority 6 or lower, or when the opponents' card is 8 or
						// more and this best is 6 or lower.
						if (partnerLastTossedCard.priority < oppsHighestCard.priority && partnerLastTossedCard.priority <= 6){
							return TrucoAction.QUIERO;
						}
						if (highestCard.priority < oppsHighestCard.priority && highestCard.priority <= 6){
							return TrucoAction.QUIERO;
						}
						if (oppsHighestCard.priority >= 8 && highestCard.priority <= 6){
							return TrucoAction.QUIERO;
						}
					}
				}
			}
			
			if (cardThrowDecision < 80){
				return TrucoAction.NOQUIERO;
			} else {
				return TrucoAction.QUIERO;
			}
			
		}catch (Exception e){
		}
		
		return TrucoAction.NOQUIERO;
	}


	/**
	 * 2 vs 2 third-hand reply using the last unplayed card of this CPU (firstOpponentCard) and of
	 * the partner. A seat that is not leading refuses when the card just thrown is a top card
	 * still in force, and otherwise weighs whether either remaining card beats what was thrown.
	 * The leader, and seats left undecided, reach the final check against the opponents' best
	 * hand-3 card. Any exception refuses.
	 */
	private TrucoAction getResponseThirdHandTrucoStrategy2vs2(Match match) {

		try {
			int cardThrowDecision = MathUtils.random(100);
			User currentPlayerPartner = match.getCurrentPlayerPartner();
			Card partnerFirstUnplayedCard = currentPlayerPartner.getFirstUnplayedCard();
			Card firstOpponentCard = getFirstUnplayedCard();
			Card partnerLastCard = currentPlayerPartner.getHandCard(3);
			
			
			if (!match.iAmFirstPosition(2)){
				if (match.iAmSecondPosition(2)){
					Card firstHeLastTossedCard = match.getPreviousPlayer().getLastPlayedCard();
					
					if (firstHeLastTossedCard.isOneOfSwords()){
						return TrucoAction.NOQUIERO;
					} else if (firstHeLastTossedCard.isOneOfClubs() && match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.SWORDS)){
						return TrucoAction.NOQUIERO;
					} else if (firstHeLastTossedCard.isSevenSwords() && match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.SWORDS) && (match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.CLUBS))){
						return TrucoAction.NOQUIERO;
					} else {
						// Accept when the thrown card is priority 7 or lower and either remaining
						// card beats it. With an important card in either hand, raise on about
						// 70%. If both cards are weaker than 6, refuse; otherwise accept on about
						// 70%.
						if (firstHeLastTossedCard != null && firstHeLastTossedCard.priority <= 7 && (partnerFirstUnplayedCard.priority < firstHeLastTossedCard.priority || firstOpponentCard.priority < firstHeLastTossedCard.priority)){
							return TrucoAction.QUIERO; 
						} else if (checkForImportantCard(partnerFirstUnplayedCard) || checkForImportantCard(firstOpponentCard)){
							if (cardThrowDecision < 70){
								return getNextTrucoActionResponse(match);
							} else{
								return TrucoAction.QUIERO;
							}
						} else if (partnerFirstUnplayedCard.priority > 6 && firstOpponentCard.priority > 6){
							return TrucoAction.NOQUIERO;
						} else if (cardThrowDecision < 70){
							return TrucoAction.QUIERO;
						} else {
							return TrucoAction.NOQUIERO;
						}
					}
				} else if (match.iAmThirdPosition(2)){
					Card firstHeLastTossedCard = match.getPreviousPlayer().getLastPlayedCard();
					if (firstHeLastTossedCard.isOneOfSwords()){
						return TrucoAction.NOQUIERO;
					} else if (firstHeLastTossedCard.isOneOfClubs() && match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.SWORDS)){
						return TrucoAction.NOQUIERO;
					} else if (firstHeLastTossedCard.isSevenSwords() && match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.SWORDS) && (match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.CLUBS))){
						return TrucoAction.NOQUIERO;
					} else {
						
						// Third seat: if the partner's hand-3 card or this card is priority 6 or
						// lower, raise half the time and accept otherwise; if not, raise on about
						// 30% and fall to the final check otherwise.
						if (partnerLastCard.priority <= 6 || firstOpponentCard.priority <= 6){
							if (cardThrowDecision < 50){
								return getNextTrucoActionResponse(match);
							} else{
								return TrucoAction.QUIERO;
							}
						} else {
							if (cardThrowDecision < 30){
								return getNextTrucoActionResponse(match);
							} 
						}
					}
				} else {
					//es 4ta
					User secondHandWinner = match.getPreviousPlayer();
					User partner = match.getPartner(secondHandWinner);
					Card firstHandWinnerLastTossedCard = secondHandWinner.getLastPlayedCard();
					Card partnerLastTossedCard = partner.getLastPlayedCard();
					
					if (firstHandWinnerLastTossedCard.isOneOfSwords() || partnerLastTossedCard.isOneOfSwords()){
						return TrucoAction.NOQUIERO;
					}else if ((firstHandWinnerLastTossedCard.isOneOfClubs() && match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.SWORDS)) || 
							(partnerLastTossedCard.isOneOfClubs() && match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.SWORDS))){
						return TrucoAction.NOQUIERO;
					}else if ((firstHandWinnerLastTossedCard.isSevenSwords() && match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.SWORDS) && (match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.CLUBS))) || 
							(partnerLastTossedCard.isSevenSwords() && match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.SWORDS) && (match.isCardPlayedInPrevRound(3, CardRank.ONE, CardSuit.CLUBS)))){
						return TrucoAction.NOQUIERO;
					} else {
						Card highestTossedCard = match.getHighestPlayedCard(match.getAllHandOpponentCards(3));
						// Fourth seat: against a best thrown card weaker than 7, raise on about
						// 40%. When the thrown card is 7 or lower but one of our cards beats it,
						// raise or accept evenly.
						if (highestTossedCard.priority > 7 && cardThrowDecision < 40){
							return getNextTrucoActionResponse(match);
						} else if (highestTossedCard.priority <= 7 && (firstOpponentCard.priority < highestTossedCard.priority || partnerFirstUnplayedCard.priority < highestTossedCard.priority)){
							LogUtil.i("User card is better. Say Truco!");
							if (cardThrowDecision < 50){
								return getNextTrucoActionResponse(match);
							} else{
								return TrucoAction.QUIERO;
							}
						}
					}
					
				}
			}
			
			Card oppsHighestCard = match.getHighestPlayedCard(match.getAllHandOpponentCards(3));
			
			// Cards already thrown in hand 3 are used when nothing is left unplayed.
			if (partnerFirstUnplayedCard == null){
				partnerFirstUnplayedCard = currentPlayerPartner.getHandCard(3);
			}
			if (firstOpponentCard == null){
				firstOpponentCard = getHandCard(3);
			}
			
			// Accept when either card beats the opponents' best and one of them is below priority
			// 7; with neither below 7, accept on about 20% and refuse otherwise.
			if (oppsHighestCard != null ){
				if (partnerFirstUnplayedCard.priority < oppsHighestCard.priority || firstOpponentCard.priority < oppsHighestCard.priority){
					if (partnerFirstUnplayedCard.priority < 7 || firstOpponentCard.priority < 7){
						return TrucoAction.QUIERO;
					} else if (cardThrowDecision < 20){
						return TrucoAction.QUIERO;
					}
				}
			}
		} catch (Exception e){
		}
		
		return TrucoAction.NOQUIERO;
	}


	/**
	 * @return TrucoAction.NOQUIERO, TrucoAction.QUIERO, a raise, or null if the CPU must stay silent
	 */
	private TrucoAction getResponseThirdHandTrucoStrategy(Match match) {
		
		User userToEvaluate = match.getUser();
		// lastCpuCard is the first unplayed card; cpuThirdCard is the card thrown in hand 3, or
		// else the last unplayed one.
		Card lastCpuCard = getFirstUnplayedCard();
		
		Card userSecondHand = userToEvaluate.getHandCard(3);
		
		LogUtil.i("POSSIBLE USER CARDS: " + possibleUserCards);
		
		Card cpuThirdCard = getHandCard(3);
		if (cpuThirdCard == null){
			cpuThirdCard = getLastUnplayedCard();
		}
		//Si queda alguna de envido y me gana...
		if (possibleUserCards.size() >= 1 && cpuThirdCard != null && (cpuThirdCard.priority > possibleUserCards.get(0).priority || (cpuThirdCard.priority == possibleUserCards.get(0).priority && match.isOpponentHandWinner(1)))){
			
			if (validateCard(possibleUserCards.get(0)) && possibleUserCards.size() == 1){
				addTalkMessage(CasualAction.GUESS, match, possibleUserCards.get(0));
			}
			LogUtil.i("USER's final card is better than PC. Guessed it due to Envido. Say No QUIERO.");
			return TrucoAction.NOQUIERO;
		} else if (!possibleUserCards.isEmpty()){
			if (match.checkWinningPercentage(cpuThirdCard) > 80){
				return TrucoAction.QUIERO;
			}
		}
		
		if (userSecondHand == null){
			
			LogUtil.i("USER didn't play first on " + 3 +"rd.");
			
			if (lastCpuCard == null){
				lastCpuCard = getHandCard(3);
			}
			
			// User has not thrown. Priority 4 or lower raises. Priority 7 or lower raises on about
			// 15% and otherwise accepts. Priority 8 or 9 accepts on about 30%. Anything else
			// reaches the final NOQUIERO.
			if (lastCpuCard.priority <= 4){
				LogUtil.i("CPU has a storng 7 or 1 clubs or spades. Force Truco");
				return getNextTrucoActionResponse(match);
			} else if (lastCpuCard.priority <= 7){ 
				LogUtil.i("CPU 1 of golds or better.");
				if (MathUtils.random(100) < 15){
					return getNextTrucoActionResponse(match);
				} 
				return TrucoAction.QUIERO;
			} else if (MathUtils.random(100) < 30 && (lastCpuCard.priority == 8 || lastCpuCard.priority == 9)){
				LogUtil.i("CPU has 11 or 12. QUIERO 30% of times.");
				return TrucoAction.QUIERO;
			}
		} else {
			
			// The null returned here is turned into NOQUIERO by trucoResponseStrategy.
			if (silenceForSpecialCards(userSecondHand, lastCpuCard)){
				return null;
			}
			
			LogUtil.i("USER played first on " + 3 +"rd.");
			
			// Same loss rule as in getInitThirdHandTrucoStrategy: equal priorities lose only while
			// isOpponentHandWinner(1) is false.
			if (lastCpuCard.priority >= userSecondHand.priority && (lastCpuCard.priority != userSecondHand.priority || !match.isOpponentHandWinner(1))){
				
				LogUtil.i("CPU loses on the 3rd.");
				
				// Losing against a user card of priority 8 or more: bluff-raise on a lierTruco
				// draw. Against 6 or 7: bluff-raise on about 30%. Both set cpuLyingTruco.
				if (userSecondHand.priority >= 8){
					LogUtil.i("USER has a 12 or worse");
					if (MathUtils.random(100) < lierTruco){
						cpuLyingTruco = true;
						LogUtil.i("CPU Lie and say Truco.");
						return getNextTrucoActionResponse(match);
					}
				} else if (userSecondHand.priority >= 11){
						LogUtil.i("USER has a 7 or worse. Lie and say Truco.");
						cpuLyingTruco = true;
						return getNextTrucoActionResponse(match);
				} else if (userSecondHand.priority == 6 || userSecondHand.priority == 7){
						if (MathUtils.random(100) < 30){
							cpuLyingTruco = true;
							LogUtil.i("USER has a 1 or 2. Raise lying only 30% of times.");
							return getNextTrucoActionResponse(match);
						}
				}
			} else if (userSecondHand.priority <= 6){
				LogUtil.i("USER has a 2 or better, but CPU wins. Say TRUCO.");
				return getNextTrucoActionResponse(match);
			} else {
				// Winning against a card of priority 9 or more: raise on about 70%. Against 7 or
				// 8: raise on about 80%. Otherwise accept.
				int randPercentage = MathUtils.random(100);
				if (userSecondHand.priority >= 9){
					LogUtil.i("Last USER's card sucks.");
					if (randPercentage < 70){
						LogUtil.i("Say Truco 70% of times. ");
						return getNextTrucoActionResponse(match);
					}
					return TrucoAction.QUIERO;
				} else {
					LogUtil.i("USER has worse than a 2 and CPU wins. Say TRUCO 80% of times.");
					if (randPercentage < 80){
						return getNextTrucoActionResponse(match);
					}
					return TrucoAction.QUIERO;
				}
			}
		}
		
		return TrucoAction.NOQUIERO;
	}


	/**
	 * Returns false when pCard equals a card this CPU holds, so no GUESS message names one of its
	 * own cards. Returns true otherwise, including for an empty hand.
	 */
	private boolean validateCard(Card pCard) {
		for (Card card : cards) {
			if (card.equals(pCard)){
				//El guess es erroneo, es una carta que el mismo player ya tiene
				return false;
			}
		}
		return true;
	}


	/**
	 * @return TrucoAction.NOQUIERO, TrucoAction.QUIERO or a raise
	 */
	private TrucoAction getResponseSecondHandTrucoStrategy(Match match) {
		
		User userToEvaluate = match.getUser();
		// cpuFirstCard holds the highest remaining card; null means no card is left and the reply
		// is NOQUIERO.
		Card cpuFirstCard = getHighestCard();
		
		Card userFirstHandCard = userToEvaluate.getHandCard(2);
		
		if (cpuFirstCard == null){
			LogUtil.i("highestCard were null. Return NO QUIERO.");
			return TrucoAction.NOQUIERO;
		}
		
		// Compares the two hand-1 cards directly: a CPU card that is not weaker means hand 1 was
		// won or tied.
		if (getHandCard(1).priority <= userToEvaluate.getHandCard(1).priority){
			//gane la primera o parda
			if (match.isHandParda(1) ){
				
				// userFirstHand is read from this CPU's own getHandCard(2), falling back to
				// cpuFirstCard. Priority 6 or lower raises on about 60% and otherwise accepts. 7
				// or 8 accepts on about 60% and otherwise refuses. Weaker cards raise on a
				// lierTruco draw.
				Card userFirstHand = getHandCard(2);
				if (userFirstHand == null){
					userFirstHand = cpuFirstCard;
				}
				LogUtil.i("1st hand is Parda.");
				
				int randPercentage = MathUtils.random(100);
				if (userFirstHand.priority <= 6){
					if (randPercentage < 60){
						return getNextTrucoActionResponse(match);
					} else {
						return TrucoAction.QUIERO;
					}
				} else if (userFirstHand.priority <= 8) {
					if (randPercentage < 60){
						return TrucoAction.QUIERO;
					} else {
						return TrucoAction.NOQUIERO;
					}
				} else if (randPercentage < lierTruco){
					LogUtil.i("Lying TRUCO.");
					return getNextTrucoActionResponse(match);
				} 
			} else {
				LogUtil.i("CPU won first hand. Truco variables now change.");
				Card userFirstHand = getHandCard(2);
				// CPU won hand 1 with a best of priority 6 or lower (or a hand-2 card below 7):
				// accept on about 70% and raise otherwise.
				if (cpuFirstCard.priority <= 6 || (userFirstHand != null && userFirstHand.priority < 7)){
					LogUtil.i("CPU have at least a 2.");
					if (MathUtils.random(100) < 70){
						return TrucoAction.QUIERO;
					} else {
						return getNextTrucoActionResponse(match);
					}
				} else {
					Card lastCard = getFirstUnplayedCard();
					int randomNum = MathUtils.random(100);
					// Judged on the last unplayed card. Priority 7 or lower accepts on about 70%
					// and otherwise raises. 11 or more accepts only on about 5%. 8 to 10 accepts
					// on about 80%.
					if (lastCard.priority <= 7) {
						if (MathUtils.random(100) < 70 ){
							LogUtil.i("CPU killed 1st and has at least a 11 in the last card.");
							return TrucoAction.QUIERO;
						} 
						return getNextTrucoActionResponse(match);
					} else if (lastCard.priority >= 11){
						if (MathUtils.random(100) < 5){
							return TrucoAction.QUIERO;
						} else {
							return TrucoAction.NOQUIERO;
						}
						
					} else if (lastCard.priority > 6){
						if (MathUtils.random(100) < 80){
							return TrucoAction.QUIERO;
						} else {
							return TrucoAction.NOQUIERO;
						}
					} else if (randomNum < lierTruco) {
						return TrucoAction.QUIERO;
					}
				}
			}
			
		} else {
			LogUtil.i("USER won first hand.");
			if (match.isHandParda(1) ){
				LogUtil.i("1st hand is Parda.");
				if (silenceForSpecialCards(userFirstHandCard, cpuFirstCard)){
					return TrucoAction.NOQUIERO;
				}
			} else {
				LogUtil.i("USER won first hand. Truco variables now change.");
			}
			
			// Having lost hand 1, an unplayed FOUR refuses outright.
			if (hasAFourRemaining()){
				LogUtil.i("****** CPU lost first hand and has a 4.***");
				return TrucoAction.NOQUIERO;
			}
			
			// User has not thrown in hand 2. With a best weaker than 6, accept on about 10%.
			// Otherwise raise or accept evenly.
			if (userFirstHandCard == null){
				LogUtil.i("User DIDNT throw a card.");
				
				int randomInt;
				if (cpuFirstCard.priority > 6){
					randomInt = MathUtils.random(100);
					if ( randomInt < 10){
						return TrucoAction.QUIERO;
					} else {
						return TrucoAction.NOQUIERO;
					}
				} else {
					randomInt = MathUtils.random(100);
					if ( randomInt < 50){
						return getNextTrucoActionResponse(match);
					} else {
						return TrucoAction.QUIERO;
					}
				}
				
			} else {
				LogUtil.i("User threw a card.");
				// The best cannot beat the user's hand-2 card: bluff-raise on a lierTruco draw
				// unless silenceForSpecialCards applies; otherwise refuse.
				if (cpuFirstCard.priority > userFirstHandCard.priority) {
					LogUtil.i("CPU doesnt't kill. Play quietly.");
					if (MathUtils.random(100) < lierTruco){
						if (silenceForSpecialCards(userFirstHandCard, cpuFirstCard)){
							return TrucoAction.NOQUIERO;
						}
						
						return getNextTrucoActionResponse(match);
					} 
					
					return TrucoAction.NOQUIERO;
					
				} else {
					
					LogUtil.i("CPU can kill the 2nd card.");
					// The best beats the user's card. If the other card cannot and is priority 8
					// or more, accept, adding JUMPED on about 80% when the best is priority 4 or
					// lower outside a Parda. With a stronger other card, raise on about 30% and
					// otherwise accept.
					Card nextlowestcard = getLowestCard(); //ultima carta
					if (nextlowestcard.priority > userFirstHandCard.priority){
						LogUtil.i("But CPU can't kill with his other card");
						if (nextlowestcard.priority >= 8 ){
							LogUtil.i("And CPU has a 12 or worse. Don't say anything.");
							
							if (cpuFirstCard.priority <= 4 && !match.isHandParda(1)){
								LogUtil.i("CPU jumped!.");
								int randomPercent = MathUtils.random(100);
								if (randomPercent < 80){
									addTalkMessage(CasualAction.JUMPED, match);
								}
							} 
	
							return TrucoAction.QUIERO;
						} else if (MathUtils.random(100) < 30){
							return getNextTrucoActionResponse(match);
						} 
						return TrucoAction.QUIERO;
					}
				}
			}
		}
		
		return TrucoAction.NOQUIERO;
	}


	/**
	 * playedInHand == 0 marks a card not yet thrown; returns true when any such card has rank
	 * FOUR.
	 */
	private boolean hasAFourRemaining() {
		
		for (Card card : cards){
			if (card.playedInHand == 0){
				if (CardRank.FOUR.equals(card.rank)){
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Responde a un ENVIDO.
	 * @return TrucoAction.NOQUIERO, TrucoAction.QUIERO, FLOR or a raise
	 */
	private TrucoAction envidoResponseStrategy(Match match) {
		// May add a THINK message, with odds that rise with the stake.
		analyseEnvidoThinking(match);
		
		if (Tools.is2vs2(match.mode)){
			User partner = match.getCurrentPlayerPartner();
			
			// The partner asked for CANTA, but the opponents spoke first: the request is consumed
			// and the CPU accepts.
			if (match.isSpecialActionTalked(Action2vs2.CANTA, partner)){
				
				if (Tools.is2vs2(match.mode)){
					partner.removeAllSpecialActions(Action2vs2.CANTA);
				}
				LogUtil.i("You forced your partner to say Envido but opponents said it first.");
				return TrucoAction.QUIERO;
			}
		}
		
		
		//FLOR EN ENVIDOS
		if (this.hasFlor && match.withFlor && !match.areExactActionsTalked(TrucoAction.ENVIDO, TrucoAction.ENVIDO)){
			LogUtil.i("USER said ENVIDO but CPU has FLOR.");
			
			match.florStarter = match.envidoStarter;
			match.lastActionUser = this;
			match.removeAllEnvidos();
			
			return TrucoAction.FLOR;
		}
		
		int lastGamePoint = match.totalPoints - 1;
		// One point from victory: always FALTAENVIDO.
		if (points == lastGamePoint){
			return TrucoAction.FALTAENVIDO;
		}
		
		User userToEvaluate = match.getUser();
		
		// User caught bluffing Envido 4 or more times and CPU envido above 22: accept once and
		// reset the user's counter to 0.
		if (userToEvaluate.envidoLies >= 4 && envido > 22){
			userToEvaluate.envidoLies = 0;
			LogUtil.i("USER is lying a lot of ENVIDOs, CPU forcing QUIERO.");
			addTalkMessage(CasualAction.LIER_ENVIDO, match);
			return TrucoAction.QUIERO;
		}
		// Holds areActionsTalked(ENVIDO, ENVIDO). When true, ENVIDO is not repeated, and
		// REALENVIDO or QUIERO is said in its place.
		boolean alreadySaidRealEnvido = match.areActionsTalked(TrucoAction.ENVIDO,TrucoAction.ENVIDO);
		int lierChance = MathUtils.random(100);
		// Bluff with envido below 25. On a second draw: below 40 refuse, below 60 ENVIDO (REAL if
		// doubled), below 80 REALENVIDO, otherwise FALTAENVIDO.
		if (lierChance < lierEnvido && envido < 25){
			
			int liePercentage = MathUtils.random(100);
			
			if (liePercentage < 40){
				return TrucoAction.NOQUIERO;
			}
			
			LogUtil.i("CPU is lying an ENVIDO...");
				
			if (liePercentage < 60){
				if (alreadySaidRealEnvido){
					return TrucoAction.REALENVIDO;
				} else {
					return TrucoAction.ENVIDO;
				}
			} else if (liePercentage < 80){
				return TrucoAction.REALENVIDO;
			} else{
				return TrucoAction.FALTAENVIDO;
			}
		} else {
			// Envido 30 or more: about 40% ENVIDO (REAL if doubled), 30% REALENVIDO, rest
			// FALTAENVIDO.
			if (envido >= 30){
				
				int calculatedEnvido = MathUtils.random(100);
				
				if (calculatedEnvido < 40){
					if (alreadySaidRealEnvido){
						return TrucoAction.REALENVIDO;
					} else {
						return TrucoAction.ENVIDO;
					}
				} else if (calculatedEnvido < 70){
					return TrucoAction.REALENVIDO;
				}else {
					return TrucoAction.FALTAENVIDO;
				}

			} else if (envido >= 27){
				int calculatedEnvido = MathUtils.random(100);
				
				if (calculatedEnvido < 30){
					return TrucoAction.QUIERO;
				}
				
				if (calculatedEnvido < 60){
					if (alreadySaidRealEnvido){
						return TrucoAction.QUIERO;
					} else {
						return TrucoAction.ENVIDO;
					}
				}
				
				if (calculatedEnvido < 85){
					return TrucoAction.REALENVIDO;
				}
				isLyingEnvido = true;
				return TrucoAction.FALTAENVIDO;
				
			} else if (envido > 23){
				int calculatedEnvido = MathUtils.random(100);
				
				if (calculatedEnvido < 15){
					return TrucoAction.NOQUIERO;
				}
				
				if (calculatedEnvido < 80){
					return TrucoAction.QUIERO;
				}
				
				if (calculatedEnvido < 90){
					if (alreadySaidRealEnvido){
						return TrucoAction.QUIERO;
					} else {
						return TrucoAction.ENVIDO;
					}
				} 
				isLyingEnvido = true;
				return TrucoAction.REALENVIDO;
				
			} else if (envido >= 20){
				int calculatedEnvido = MathUtils.random(100);
				
				if (calculatedEnvido < 15){
					return TrucoAction.QUIERO;
				}  				
				return TrucoAction.NOQUIERO;
				
			} else {
				return TrucoAction.NOQUIERO;
			}
			
		}
	}


	/**
	 * Adds a THINK message on about 10% of draws after ENVIDO, 30% after REALENVIDO and 60% after
	 * FALTAENVIDO; any other last action gives no message.
	 */
	private void analyseEnvidoThinking(Match match) {
		int randomInt = MathUtils.random(100);
		int thinkPercentage = 0; 
		
		TrucoAction lastAction = match.getLastEnvidoAction();
		
		switch (lastAction) {
		
			case ENVIDO:
				thinkPercentage = 10;
				break;
			case REALENVIDO:
				thinkPercentage = 30;
				break;
			case FALTAENVIDO:
				thinkPercentage = 60;
				break;
		}
		
		if (randomInt < thinkPercentage){
			addTalkMessage(CasualAction.THINK, match);
		}
		
	}
	
	/**
	 * Same as analyseEnvidoThinking for the last Truco action: about 10% after TRUCO, 30% after
	 * RETRUCO and 50% after VALECUATRO.
	 */
	private void analyseTrucoThinking(Match match) {
		int randomInt = MathUtils.random(100);
		int thinkPercentage = 0; 
		
		TrucoAction lastAction = match.getLastTrucoAction();
		
		switch (lastAction) {
		
			case TRUCO:
				thinkPercentage = 10;
				break;
			case RETRUCO:
				thinkPercentage = 30;
				break;
			case VALECUATRO:
				thinkPercentage = 50;
				break;
		}
		
		if (randomInt < thinkPercentage){
			addTalkMessage(CasualAction.THINK, match);
		}
		
	}


	/**
	 * Responde a un REAL ENVIDO.
	 * @return TrucoAction.NOQUIERO, TrucoAction.QUIERO, FLOR or TrucoAction.FALTAENVIDO
	 */
	private TrucoAction realEnvidoResponseStrategy(Match match) {
		LogUtil.i("Responding a REAL_ENVIDO");
		
		// 2 vs 2: the partner's CANTA request (consumed) or a partner envido above 29 accepts
		// without further checks.
		if (Tools.is2vs2(match.mode)){
			User partner = match.getCurrentPlayerPartner();
			
			if (match.isSpecialActionTalked(Action2vs2.CANTA, partner)){
				
				if (Tools.is2vs2(match.mode)){
					partner.removeAllSpecialActions(Action2vs2.CANTA);
				}
				
				LogUtil.i("You forced your partner to say Envido but opponents said it first.");
				return TrucoAction.QUIERO;
			} else if (partner.envido > 29){
				return TrucoAction.QUIERO;
			}
		}
		
		analyseEnvidoThinking(match);
		
		//FLOR EN ENVIDOS
		if (this.hasFlor && match.withFlor && !match.isActionTalked(TrucoAction.ENVIDO)){
			LogUtil.i("USER said ENVIDO but CPU has FLOR.");
			
			match.florStarter = match.envidoStarter;
			match.lastActionUser = this;
			match.removeAllEnvidos();
			
			return TrucoAction.FLOR;
		}
		
		User userToEvaluate = match.getUser();
		
		// User caught bluffing REALENVIDO 3 or more times and CPU envido above 24: accept once and
		// reset the counter.
		if (userToEvaluate.realEnvidoLies >= 3 && envido > 24){
			userToEvaluate.realEnvidoLies = 0;
			LogUtil.i("USER is lying a lot of REAL_ENVIDOS, CPU forcing QUIERO.");
			addTalkMessage(CasualAction.LIER_ENVIDO, match);
			return TrucoAction.QUIERO;
		}
		
		// Envido 30 or more: about 70% QUIERO, rest FALTAENVIDO. 28 or 29: about 80% QUIERO, 10%
		// NOQUIERO, rest FALTAENVIDO.
		if (envido >= 30){
			int calculatedEnvido = MathUtils.random(100);
			
			if (calculatedEnvido < 70){
				return TrucoAction.QUIERO;
			}
			return TrucoAction.FALTAENVIDO;
			
		} else if (envido > 27){
			int calculatedEnvido = MathUtils.random(100);
			
			if (calculatedEnvido < 80){
				return TrucoAction.QUIERO;
			}
			
			if (calculatedEnvido < 90){
				return TrucoAction.NOQUIERO;
			}
			
			return TrucoAction.FALTAENVIDO;
			
		} else if (envido > 23){
			int calculatedEnvido = MathUtils.random(100);
			
			if (calculatedEnvido < 15){
				return TrucoAction.QUIERO;
			}  
			if (calculatedEnvido < 90){
				return TrucoAction.NOQUIERO;
			} 
			isLyingEnvido = true;
			return TrucoAction.FALTAENVIDO;
			
		} else {
			int calculatedEnvido = MathUtils.random(100);
			
			if (calculatedEnvido < 90){
				return TrucoAction.NOQUIERO;
			}
			isLyingEnvido = true;
			return TrucoAction.FALTAENVIDO;
		}
	}

	
	/**
	 * Responde a una FALTA ENVIDO.
	 * @return TrucoAction.NOQUIERO, TrucoAction.QUIERO or FLOR
	 */
	private TrucoAction faltaEnvidoResponseStrategy(Match match) {
		LogUtil.i("Responding a FALTA_ENVIDO");
		
		// 2 vs 2: the partner's CANTA request (consumed) or a partner envido of 30 or more accepts
		// at once.
		if (Tools.is2vs2(match.mode)){
			User partner = match.getCurrentPlayerPartner();
			
			if (match.isSpecialActionTalked(Action2vs2.CANTA, partner)){
				
				if (Tools.is2vs2(match.mode)){
					partner.removeAllSpecialActions(Action2vs2.CANTA);
				}
				
				LogUtil.i("You forced your partner to say Envido but opponents said it first.");
				return TrucoAction.QUIERO;
			} else if (partner.envido >= 30){
				return TrucoAction.QUIERO;
			}
		}
		
		
		//FLOR EN ENVIDOS
		if (this.hasFlor && match.withFlor && !match.isActionTalked(TrucoAction.ENVIDO) && !match.isActionTalked(TrucoAction.REALENVIDO)){
			LogUtil.i("USER said ENVIDO but CPU has FLOR.");
			
			match.florStarter = match.envidoStarter;
			match.lastActionUser = this;
			match.removeAllEnvidos();
			
			return TrucoAction.FLOR;
		}
		
		analyseEnvidoThinking(match);
		
		User userToEvaluate = match.getUser();
		
		// User caught bluffing FALTAENVIDO twice or more and CPU envido above 25: accept once and
		// reset the counter.
		if (userToEvaluate.faltaEnvidoLies >= 2 && envido > 25){
			userToEvaluate.faltaEnvidoLies = 0;
			LogUtil.i("USER is lying a lot of FALTA_ENVIDOS, CPU forcing QUIERO.");
			addTalkMessage(CasualAction.LIER_ENVIDO, match);
			return TrucoAction.QUIERO;
		}
		
		// Envido 30 or more: always accept. 29: half the time. 27 or 28: about 20%. Lower: refuse.
		if (envido >= 30){
			return TrucoAction.QUIERO;
		} else if (envido > 28){
			int calculatedEnvido = MathUtils.random(100);
			
			if (calculatedEnvido < 50){
				return TrucoAction.QUIERO;
			} else{
				return TrucoAction.NOQUIERO;
			}
			
		} else if (envido > 26){
			int calculatedEnvido = MathUtils.random(100);
			
			if (calculatedEnvido < 20){
				return TrucoAction.QUIERO;
			}  
			return TrucoAction.NOQUIERO;
		} else {
			return TrucoAction.NOQUIERO;
		}
	}

	
	//----------------------------- UTILS----------------------------
	
	public boolean checkPoneMessage() {
		
		// Returns true when the hand, played cards included, holds at least one card that
		// checkForImportantCard accepts and exactly two cards of priority 8 or lower.
		boolean importantCard = false;
		int lowCards = 0; 
		
		for (Card card : cards){
			if (checkForImportantCard(card)){
				importantCard = true;
			}
			
			if (card.priority <= 8){
				lowCards++;
			}
		}
		
		if (importantCard && lowCards == 2){
			return true;
		}
		
		
		return false;
	}
		
	/**
	 * The seven of swords, the seven of golds, the one of clubs and the one of swords; null
	 * returns false.
	 */
	public boolean checkForImportantCard(Card pCard) {
		
		if (pCard == null){
			return false;
		}
		
		return ((CardSuit.SWORDS.equals(pCard.suit) && CardRank.SEVEN.equals(pCard.rank)) || 
				(CardSuit.GOLDS.equals(pCard.suit) && CardRank.SEVEN.equals(pCard.rank)) ||
				(CardSuit.CLUBS.equals(pCard.suit) && CardRank.ONE.equals(pCard.rank)) ||
				(CardSuit.SWORDS.equals(pCard.suit) && CardRank.ONE.equals(pCard.rank)) );
	}
	
	/**
	 * Only the one of clubs and the one of swords.
	 */
	public boolean checkForVeryImportantCard(Card pCard) {
		return ((CardSuit.CLUBS.equals(pCard.suit) && CardRank.ONE.equals(pCard.rank)) ||
				(CardSuit.SWORDS.equals(pCard.suit) && CardRank.ONE.equals(pCard.rank)) );
	}

	/**
	 * Returns true when any card in the hand, played or not, is a two, a three or a seven of any
	 * suit.
	 */
	public boolean hasMediumCards() {
		for (Card card : cards){
			if (CardRank.TWO.equals(card.rank) || CardRank.THREE.equals(card.rank) || CardRank.SEVEN.equals(card.rank)){
				return true;
			}
		}
		
		return false;
	}

}
