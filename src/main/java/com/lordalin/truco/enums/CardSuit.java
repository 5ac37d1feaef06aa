/*
 * The four suits, each with a fixed lowercase key in value and a localized display name in text,
 * fetched from the language manager when the enum first loads.
 */
package com.lordalin.truco.enums;

import com.lordalin.truco.utils.LanguagesManager;

public enum CardSuit {
    CLUBS("clubs", LanguagesManager.getInstance().getString("clubs")), GOLDS("golds", LanguagesManager.getInstance().getString("golds")), CUPS("cups", LanguagesManager.getInstance().getString("cups")), SWORDS("swords", LanguagesManager.getInstance().getString("swords"));

    public String value;
    public String text;

    CardSuit(String value, String text) {
        this.value = value;
        this.text = text;
    }
}
