/*
 * Emoticons with a short text form, four of them empty, plus a uniform random picker that falls
 * back to SURPRISE on any exception.
 */
package com.lordalin.truco.enums;

import com.badlogic.gdx.math.MathUtils;

public enum Emoticon {
    SURPRISE(":D"),
    SMILE(":)"),
    SAD(":("),
    ANGRY(""),
    FLUSH(""),
    ENVY(""),
    HEART("");

    public String text;

    Emoticon(String text) {
        this.text = text;
    }

    public static Emoticon getRandom() {
        try {
            // The bound is inclusive, so the index spans 0 to 6 and any of the seven constants can
            // be drawn.
            int random = MathUtils.random(values().length - 1);
            return values()[random];
        } catch (Exception e) {
            return Emoticon.SURPRISE;
        }
    }
}
