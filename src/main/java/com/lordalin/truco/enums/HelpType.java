/*
 * Help topics; each constant stores the string that Tools.getString returns for its key when the
 * enum first loads, and this enum never fetches it again.
 */
package com.lordalin.truco.enums;

import com.lordalin.truco.utils.Tools;

public enum HelpType {
    RULES(Tools.getString("rules")),
    POINTS(Tools.getString("points")),
    REGIONS(Tools.getString("regions")),
    RANKING_GLICKO(Tools.getString("ranking_glicko")),
    PRIZE_TOURNY(Tools.getString("prize_tourny_rules")),
    TEXT_SPEECH(Tools.getString("text_speech")),
    SIGNALS(Tools.getString("signals"));

    public String text;

    HelpType(String text) {
        this.text = text;
    }
}
