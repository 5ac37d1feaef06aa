package com.lordalin.trucolite.model;

import com.lordalin.trucolite.enums.CardRank;
import com.lordalin.trucolite.enums.CardSuit;
import com.lordalin.trucolite.enums.EnvidoEnum;
import com.lordalin.trucolite.utils.CardUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The 40 cards of the Spanish deck, each with its truco priority and envido value.
 */
public class Deck {
	private List<Card> cards;

	public Deck() {
		cards = new ArrayList<Card>();
		// Suit-major order: 4 suits times 10 ranks gives 40 cards, 10 per suit.
		for (CardSuit suit : CardSuit.values()) {
			for (CardRank rank : CardRank.values()) {
				Card card = new Card(suit, rank);
				CardUtils.setPriority(card);
				card.setEnvido(EnvidoEnum.valueOf(rank.name()));
				cards.add(card);
			}
		}
	}

	public List<Card> getCards() {
		return cards;
	}
}
