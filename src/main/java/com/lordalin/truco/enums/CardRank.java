/*
 * The ten card ranks, numbered 1 to 7 and 10 to 12, each pairing its face number with a localized
 * name fetched when the enum loads.
 */
package com.lordalin.truco.enums;

import com.lordalin.truco.utils.LanguagesManager;

public enum CardRank {
    ONE(1, LanguagesManager.getInstance().getString("one")),
    TWO(2, LanguagesManager.getInstance().getString("two")),
    THREE(3, LanguagesManager.getInstance().getString("three")),
    FOUR(4, LanguagesManager.getInstance().getString("four")),
    FIVE(5, LanguagesManager.getInstance().getString("five")),
    SIX(6, LanguagesManager.getInstance().getString("six")),
    SEVEN(7, LanguagesManager.getInstance().getString("seven")),
    /**
     * Values jump from 7 to 10, so from here on value no longer tracks ordinal: TEN has ordinal 7.
     */
    TEN(10, LanguagesManager.getInstance().getString("ten")),
    ELEVEN(11, LanguagesManager.getInstance().getString("eleven")),
    TWELVE(12, LanguagesManager.getInstance().getString("twelve"));

    public String text;
    public int value;

    CardRank(int value, String text) {
        this.text = text;
        this.value = value;
    }

    /**
     * Linear search by face number that returns null for numbers with no rank, such as 8, 9 or 0,
     * so callers must check.
     */
    public static CardRank getCardRank(int value) {
        for (CardRank cardRank : CardRank.values()) {
            if (value == cardRank.value) {
                return cardRank;
            }
        }
        return null;
    }
}
