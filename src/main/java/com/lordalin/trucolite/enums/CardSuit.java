package com.lordalin.trucolite.enums;

/**
 * The four suits of the Spanish deck; the names are the keys of the card images.
 */
public enum CardSuit {
	/**
	 * Deck builds its cards in this order, suit by suit.
	 */
	CLUBS, GOLDS, CUPS, SWORDS
}
