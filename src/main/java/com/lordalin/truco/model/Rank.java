/*
 * Pairs a card suit and rank with optional limit and level values; toString joins the two enum
 * texts around a localized connecting word.
 */
package com.lordalin.truco.model;

import com.lordalin.truco.enums.CardRank;
import com.lordalin.truco.enums.CardSuit;
import com.lordalin.truco.utils.LanguagesManager;

public class Rank {
	public CardSuit cardSuit;
	public CardRank cardRank;
	public int limit;
	public int level;

	public Rank(CardSuit cs, CardRank cr) {
		cardSuit = cs;
		cardRank = cr;
	}
	
	/**
	 * drop is stored as limit; constructors without these arguments leave limit and level at 0.
	 */
	public Rank(CardSuit cs, CardRank cr, int drop) {
		cardSuit = cs;
		cardRank = cr;
		limit = drop;
	}
	
	public Rank(CardSuit cs, CardRank cr, int drop, int level) {
		cardSuit = cs;
		cardRank = cr;
		limit = drop;
		this.level = level;
	}

	@Override
	public String toString() {
		String place = LanguagesManager.getInstance().getString("of");
		return cardRank.text + " " + place + " " + cardSuit.text;
	}
}
