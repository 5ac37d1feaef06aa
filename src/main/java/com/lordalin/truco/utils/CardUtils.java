/*
 * Static helpers for truco cards. setPriority assigns each card a trick rank, where a smaller
 * number beats a larger one. setEnvidoValue maps a card's rank to an EnvidoEnum. The envido
 * helpers then read card.envido.value, so setEnvidoValue must run on each card before
 * highestEnvidoValue or getLowestEnvidoCard. The boolean checks single out the cards that can beat
 * the others regardless of suit. Each of them returns false for a null card.
 */
package com.lordalin.truco.utils;

import com.lordalin.truco.enums.CardRank;
import com.lordalin.truco.enums.CardSuit;
import com.lordalin.truco.enums.EnvidoEnum;
import com.lordalin.truco.model.Card;

import java.util.List;

public class CardUtils {
	
	/**
	 * Callers must pass at least one card with envido already set. With an empty list, maxCard
	 * stays null and the marking line dereferences it.
	 */
	public static int highestEnvidoValue(List<Card> cards){
		Card maxCard = null;
		
		for(Card card : cards){
			// The strict comparison keeps the earliest card among equal values. For example, with
			// values 7, 7 and 5, the first 7 is chosen and marked.
			if(maxCard == null || card.envido.value > maxCard.envido.value)
				maxCard = card;
		}
		
		// This is a side effect on the chosen card itself, so repeated calls on the same hand can
		// leave more than one card flagged.
		maxCard.isPartOfEnvido = true;
		return maxCard.envido.value;
		
	}
	
	/**
	 * Mirrors the highest search, but returns the card instead of its value and flags nothing. An
	 * empty list returns null, and ties keep the earliest card.
	 */
	public static Card getLowestEnvidoCard(List<Card> cards){
		Card minCard = null;
		
		for(Card card : cards){
			if(minCard == null || card.envido.value < minCard.envido.value)
				minCard = card;
		}

		return minCard;
		
	}
	
	
	
	/**
	 * Setea la prioridad sobre la carta
	 * @param card
	 */
	public static void setPriority(Card card){
		try{
			// Stays null when the rank has no case in the chosen suit. That null is then written
			// to card.priority.
			Integer priority = null;
			switch(card.suit){
			
			case CLUBS:
				switch(card.rank){
				
				case FOUR:
					priority = 14;
					break;
				case FIVE: 
					priority = 13;
					break;
				case SIX:
					priority = 12;
					break;
				case SEVEN:
					priority = 11;
					break;
				case TEN:
					priority = 10;
					break;
				case ELEVEN:
					priority = 9;
					break;
				case TWELVE:
					priority = 8;
					break;
				case TWO:
					// 06, 05 and 02 are octal literals, but each digit is below 8, so they equal
					// 6, 5 and 2.
					priority = 06;
					break;
				case THREE:
					priority = 05;
					break;
				case ONE:
					priority = 02;
					break;
				}
				break;
				
			case GOLDS:
				switch(card.rank){
				
				case FOUR:
					priority = 14;
					break;
				case FIVE: 
					priority = 13;
					break;
				case SIX:
					priority = 12;
					break;
				case SEVEN:
					// Only golds and swords give the seven a special rank. Clubs and cups keep 11,
					// next to the other plain cards.
					priority = 04;
					break;
				case TEN:
					priority = 10;
					break;
				case ELEVEN:
					priority = 9;
					break;
				case TWELVE:
					priority = 8;
					break;
				case TWO:
					priority = 6;
					break;
				case THREE:
					priority = 5;
					break;
				case ONE:
					priority = 7;
					break;
				}
				break;
			case CUPS:
				switch(card.rank){
				
				case FOUR:
					priority = 14;
					break;
				case FIVE: 
					priority = 13;
					break;
				case SIX:
					priority = 12;
					break;
				case SEVEN:
					priority = 11;
					break;
				case TEN:
					priority = 10;
					break;
				case ELEVEN:
					priority = 9;
					break;
				case TWELVE:
					priority = 8;
					break;
				case TWO:
					priority = 6;
					break;
				case THREE:
					priority = 5;
					break;
				case ONE:
					priority = 7;
					break;
				}
				break;
				
			case SWORDS:
				switch(card.rank){
				
				case FOUR:
					priority = 14;
					break;
				case FIVE: 
					priority = 13;
					break;
				case SIX:
					priority = 12;
					break;
				case SEVEN:
					// The seven of swords gets 3, which beats the seven of golds at 4.
					priority = 3;
					break;
				case TEN:
					priority = 10;
					break;
				case ELEVEN:
					priority = 9;
					break;
				case TWELVE:
					priority = 8;
					break;
				case TWO:
					priority = 6;
					break;
				case THREE:
					priority = 5;
					break;
				case ONE:
					// 1 is the smallest number in the table, so the one of swords outranks every
					// card. The one of clubs at 2 comes next.
					priority = 1;
					break;
				}
				break;
			}
			// A null suit makes the outer switch throw, and the catch then leaves card.priority as
			// it was.
			card.priority = priority;

		}catch(Exception ex){}
	}
	
	/**
	 * Metodo publico para setear una carta para envido
	 * @param card
	 */
	public static void setEnvidoValue(Card card){
		
	
		// A rank with no case below leaves this null, and card.envido becomes null too. The envido
		// helpers would then fail on envido.value.
		EnvidoEnum envido = null;
		
		switch(card.rank){
			case SEVEN:
				envido = EnvidoEnum.SEVEN;
				break;
			case TEN:
				envido = EnvidoEnum.TEN;
				break;
			case ELEVEN:
				envido = EnvidoEnum.ELEVEN;
				break;
			case TWELVE:
				envido = EnvidoEnum.TWELVE;
				break;
			case ONE:
				envido = EnvidoEnum.ONE;
				break;
			case TWO:
				envido = EnvidoEnum.TWO;
				break;
			case THREE:
				envido = EnvidoEnum.THREE;
				break;
			case FOUR:
				envido = EnvidoEnum.FOUR;
				break;
			case FIVE:
				envido = EnvidoEnum.FIVE;
				break;
			case SIX:
				envido = EnvidoEnum.SIX;
				break;
		}
		
		card.envido = envido;
		
	}
	


	
	/**
	 * Devuelve si es 1 espada
	 * @return si es 1 espada
	 */
	public static boolean isOneOfSwords(Card playedCard){
		
		if( playedCard == null)
			return false;
		
		return CardRank.ONE.equals(playedCard.rank) && CardSuit.SWORDS.equals(playedCard.suit) ;
		
	}
	

	/**
	 * Devuelve si es 1 basto
	 * @return si es 1 basto
	 */
	public static boolean isOneOfClubs(Card playedCard){

		if( playedCard == null)
			return false;
		
		return CardRank.ONE.equals(playedCard.rank) && CardSuit.CLUBS.equals(playedCard.suit) ;
		
	}

	/**
	 * Devuelve si es 7 ORO
	 * @return si es siete de oro
	 */
	public static boolean isSevenOfGold(Card playedCard){
		
		if( playedCard == null)
			return false;

		return CardRank.SEVEN.equals(playedCard.rank) && CardSuit.GOLDS.equals(playedCard.suit) ;
	}

	/**
	 * Devuelve si es 7 ESPADA
	 * @return si es siete de espada
	 */
	public static boolean isSevenOfSwords(Card playedCard){

		if( playedCard == null)
			return false;
		
		return CardRank.SEVEN.equals(playedCard.rank) && CardSuit.SWORDS.equals(playedCard.suit) ;
	}

	/**
	 * Devuelve si es 1 espada, 1 basto, 7 oro o 7 espada
	 */
	public static boolean isImportantCard(Card playedCard){
		
		if( playedCard == null)
			return false;

		// Each helper does its own null check, so the guard above only skips these calls early.
		return (isOneOfClubs(playedCard) || isOneOfSwords(playedCard) ||  isSevenOfGold(playedCard) ||  isSevenOfSwords(playedCard) ) ;
	}

	/**
	 * Devuelve si es un 2 o un 3
	 */
	public static boolean isMiddleImportantCard(Card playedCard){

		if( playedCard == null)
			return false;

		// Matches a two or three of any suit, because the suit is never checked.
		return (CardRank.TWO.equals(playedCard.rank) || CardRank.THREE.equals(playedCard.rank) ) ;
	}



	
}
