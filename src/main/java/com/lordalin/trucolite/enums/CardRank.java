/*
 * Card ranks of the 40-card Spanish deck, which has no 8 or 9; getCardRank maps a face number back
 * to its rank, or returns null.
 */
package com.lordalin.trucolite.enums;

public enum CardRank {
	ONE(1), TWO(2), THREE(3), FOUR(4), FIVE(5), SIX(6), SEVEN(7), TEN(10), ELEVEN(11), TWELVE(12);

	private int value;

	private CardRank(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static CardRank getCardRank(int value) {
		for (CardRank cardRank : CardRank.values()) {
			if (value == cardRank.value) {
				return cardRank;
			}
		}
		return null;
	}
}
