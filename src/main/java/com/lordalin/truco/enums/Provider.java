/*
 * Store providers, each with a display name and two store links, one for the free build and one
 * for the full build; an empty string means no link is set.
 */
package com.lordalin.truco.enums;

public enum Provider {
    /**
     * GOOGLE_PLAY and SAMSUNG each use the same link for both builds.
     */
    GOOGLE_PLAY("Google Play",
            "market://details?id=com.lordalin.trucolite.activities",
            "market://details?id=com.lordalin.trucolite.activities"),
    /**
     * AMAZON_APPSTORE has only a free link.
     */
    AMAZON_APPSTORE("Amazon",
            "http://www.amazon.com/gp/mas/dl/android?p=com.lordalin.trucolite.activities.full",
            ""),
    SAMSUNG("Samsung",
            "samsungapps://ProductDetail/com.lordalin.trucolite.activities",
            "samsungapps://ProductDetail/com.lordalin.trucolite.activities"),
    /**
     * PLUS_MOBILE and DESKTOP carry no links at all.
     */
    PLUS_MOBILE("Plus Mobile",
            "",
            ""),
    iTUNES("iTunes Store",
            "https://itunes.apple.com/app/truco-free/id732850167?ls=1&mt=8",
            "https://itunes.apple.com/us/app/truco-full/id736071041?ls=1&mt=8"),
    DESKTOP("Desktop",
            "",
            "");

    public String uriFree;
    public String uriFull;
    public String name;

    /**
     * Arguments arrive as name, free, full, matching the constant declarations above rather than
     * the field order.
     */
    Provider(String name, String uriFree, String uriFull) {
        this.uriFree = uriFree;
        this.uriFull = uriFull;
        this.name = name;
    }
}
