package com.lordalin.trucolite.utils;

import android.graphics.Bitmap;

import com.lordalin.trucolite.model.Card;

import java.util.List;

public class CardUtils {

	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		// true turns on filtering, for a smoother scaled image.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Sets the truco priority of the card; a lower priority means a stronger card: 1 of swords =
	 * 1, 1 of clubs = 2, 7 of swords = 3, 7 of golds = 4, then 3s = 5 and 2s = 6, with 4s weakest
	 * at 14. A card without rank keeps a null priority.
	 */
	public static void setPriority(Card card) {
		// A card without a rank keeps a null priority; the comparisons below would then fail
		// unboxing it.
		if (card.getRank() == null) {
			return;
		}
		// Every rank has a case, so 0 is always replaced.
		int priority = 0;
		switch (card.getRank()) {
		case ONE:
			switch (card.getSuit()) {
			case SWORDS:
				priority = 1;
				break;
			case CLUBS:
				priority = 2;
				break;
			default:
				priority = 7;
				break;
			}
			break;
		case SEVEN:
			switch (card.getSuit()) {
			case SWORDS:
				priority = 3;
				break;
			case GOLDS:
				priority = 4;
				break;
			default:
				priority = 11;
				break;
			}
			break;
		case THREE:
			priority = 5;
			break;
		case TWO:
			priority = 6;
			break;
		case TWELVE:
			priority = 8;
			break;
		case ELEVEN:
			priority = 9;
			break;
		case TEN:
			priority = 10;
			break;
		case SIX:
			priority = 12;
			break;
		case FIVE:
			priority = 13;
			break;
		case FOUR:
			priority = 14;
			break;
		}
		card.setPriority(Integer.valueOf(priority));
	}

	/** Returns the weakest card (the largest priority). */
	public static Card getLowestCard(List<Card> cards) {
		Card temp = null;
		for (Card card : cards) {
			// Ties keep the earliest card, since the test is strict; an empty list gives null.
			if (temp == null || card.getPriority().intValue() > temp.getPriority().intValue()) {
				temp = card;
			}
		}
		return temp;
	}

	/** Returns the strongest card (the smallest priority). */
	public static Card getHighestCard(List<Card> cards) {
		Card temp = null;
		for (Card card : cards) {
			if (temp == null || card.getPriority().intValue() < temp.getPriority().intValue()) {
				temp = card;
			}
		}
		return temp;
	}

	/** Returns the weakest card that still beats the given one, or null if none does. */
	public static Card getNextLowestCard(List<Card> cards, Card c) {
		if (c == null) {
			return null;
		}
		Card temp = null;
		for (Card card : cards) {
			// Only strictly stronger cards count. For example, against priority 9, the cards 3, 8
			// and 12 yield 8.
			if (card.getPriority().intValue() < c.getPriority().intValue()) {
				if (temp == null || card.getPriority().intValue() > temp.getPriority().intValue()) {
					temp = card;
				}
			}
		}
		return temp;
	}

	/** Returns a card that ties with the given one (same priority), or null. */
	public static Card getParda(List<Card> cards, Card sameRank) {
		if (sameRank == null) {
			return null;
		}
		// The first card with an equal priority is returned; for example, any two 3s tie at 5.
		for (Card card : cards) {
			if (card.getPriority().intValue() == sameRank.getPriority().intValue()) {
				return card;
			}
		}
		return null;
	}
}
