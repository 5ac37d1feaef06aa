/*
 * Lists the calls and answers available in a two-versus-two game, each holding display text looked
 * up by key from the language manager when the enum first loads.
 */
package com.lordalin.truco.enums;

import com.lordalin.truco.utils.LanguagesManager;

public enum Action2vs2 {
    VENI(LanguagesManager.getInstance().getString("veni")),
    VOY(LanguagesManager.getInstance().getString("voy")),
    PONE(LanguagesManager.getInstance().getString("pone")),
    CANTA(LanguagesManager.getInstance().getString("canta")),
    YES(LanguagesManager.getInstance().getString("yes")),
    NO(LanguagesManager.getInstance().getString("no"));

    public String value;

    Action2vs2(String value) {
        this.value = value;
    }
}
