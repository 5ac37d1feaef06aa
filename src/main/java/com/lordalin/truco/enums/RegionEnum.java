/*
 * Defines the regions in unlock order, each with a points threshold, and decides which ones are
 * open to a player. isEnabled combines the threshold with a per-region unlock flag in the app
 * preferences. The list builders, the random pick and the Malvinas check all go through it, so
 * changing its rule changes every caller. getNextRegion relies on declaration order matching
 * unlock order.
 */
package com.lordalin.truco.enums;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.lordalin.truco.model.Profile;

import java.util.ArrayList;

public enum RegionEnum {

    /**
     * Thresholds rise with ordinal; the ordinal-based lookups below depend on this declaration
     * order.
     */
    BUENOS_AIRES("Buenos Aires", 0),
    PATAGONIA("Patagonia", 4000),
    CUYO("Cuyo", 7000),
    MESOPOTAMIA("Mesopotamia", 12000),
    NORTE("Norte", 15000),
    MALVINAS("Malvinas", 20000); 

    public int limit;
    public String text;

    RegionEnum(String text, int limit) {
        this.limit = limit;
        this.text = text;
    }

    /**
     * Returns the constant at that ordinal, or null for a negative or out-of-range value such as
     * 6.
     */
    public static RegionEnum getRegionFromOrdinal(int ordinal) {
        for (RegionEnum re : RegionEnum.values()) {
            if (ordinal == re.ordinal()) {
                return re;
            }
        }
        return null;
    }

    public boolean isEnabled(int points) {

        //A region unlocked in the preferences is enabled regardless of the points
        boolean regionPrefs = Gdx.app.getPreferences("PREFS_TRUCO").getBoolean("prefs_region_" + this.toString(), false);

        // The comparison is inclusive: 7000 points enables BUENOS_AIRES, PATAGONIA and CUYO, while
        // 6999 enables only the first two.
        return points >= this.limit || regionPrefs;
    }

    public static ArrayList<RegionEnum> getEnabledRegions() {
        // Uses the current profile's total; calling getTotalLocalPoints on a null profile throws.
        int points = Profile.getProfile().getTotalLocalPoints();

        ArrayList<RegionEnum> list = new ArrayList<RegionEnum>();
        for (RegionEnum re : RegionEnum.values()) {
            if (re.isEnabled(points)) {
                list.add(re);
            }
        }
        return list;
    }

    /**
     * Applies the same filter to a given total without touching the profile.
     */
    public static ArrayList<RegionEnum> getEnabledRegions(int points) {
        ArrayList<RegionEnum> list = new ArrayList<RegionEnum>();
        for (RegionEnum re : RegionEnum.values()) {
            if (re.isEnabled(points)) {
                list.add(re);
            }
        }
        return list;
    }

    public static RegionEnum getNextRegion(RegionEnum actual) {
        if (MALVINAS.equals(actual)) {
            return null;
        } else {
            // Steps one ordinal forward; MALVINAS, the last constant, has no successor and returns
            // null.
            return RegionEnum.values()[actual.ordinal() + 1];
        }
    }


    public static RegionEnum getRandomRegion() {
        try {
            ArrayList<RegionEnum> enabledRegions = getEnabledRegions();
            // Draws uniformly among the enabled regions; any exception, such as one from a missing
            // profile, returns BUENOS_AIRES instead.
            return enabledRegions.get(MathUtils.random(enabledRegions.size() - 1));
        } catch (Exception e) {
            return BUENOS_AIRES;
        }
    }

    public static boolean isMalvinasAvailable() {
        Profile profile = Profile.getProfile();
        // With no profile, Malvinas is reported unavailable even if its preference flag is set.
        if (profile == null) {
            return false;
        } else {
            int localPoints = profile.getTotalLocalPoints();
            return RegionEnum.MALVINAS.isEnabled(localPoints);
        }
    }
}
