/*
 * Login modes, each holding localized display text fetched when the enum loads.
 */
package com.lordalin.truco.enums;

import com.lordalin.truco.utils.LanguagesManager;

public enum LoginMode {
    FACEBOOK(LanguagesManager.getInstance().getString("facebook")),
    /**
     * Uses the email key, so it shows the same text as EMAIL.
     */
    GOOGLE_PLAY_SERVICES(LanguagesManager.getInstance().getString("email")),
    EMAIL(LanguagesManager.getInstance().getString("email")),
    GUEST(LanguagesManager.getInstance().getString("guest")),
    /**
     * These two modes carry no localized text.
     */
    LOGGED_OUT(""),
    EMPTY("");

    public String text;

    LoginMode(String text) {
        this.text = text;
    }
}
