/*
 * Two genders, each holding display text looked up from the language manager once, when the enum
 * class initializes.
 */
package com.lordalin.truco.enums;

import com.lordalin.truco.utils.LanguagesManager;

public enum Gender {
    MALE(LanguagesManager.getInstance().getString("male")), FEMALE(LanguagesManager.getInstance().getString("female"));

    public String text;

    Gender(String text) {
        this.text = text;
    }
}
