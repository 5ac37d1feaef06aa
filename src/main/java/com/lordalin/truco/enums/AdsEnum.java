/*
 * Holds ad entries, each tied to one platform type and carrying an image key, link, title and
 * localized body, and picks a random entry for the platform the app is running on. Both pickers
 * draw a uniform index over all ten constants and recurse until a draw fits. Each one calls
 * hasAdFor first so that a platform with no suitable entry cannot recurse forever.
 */
package com.lordalin.truco.enums;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.lordalin.truco.utils.LanguagesManager;

public enum AdsEnum {

    /**
     * Android and desktop entries come in pairs that share the image key, title and body key; only
     * the type and link differ.
     */
    GREEDY_SPIDERS_ANDROID(Application.ApplicationType.Android, "ads_gs1", "market://details?id=com.lordalin.greedyspiders.free", "Greedy Spiders", LanguagesManager.getInstance().getString("gs1_body")),
    GREEDY_SPIDERS_2_ANDROID(Application.ApplicationType.Android, "ads_gs2", "market://details?id=com.lordalin.greedyspiders2.free", "Greedy Spiders 2", LanguagesManager.getInstance().getString("gs2_body")),
    QUIZ_OF_SEERS_ANDROID(Application.ApplicationType.Android, "ads_qos", "market://details?id=com.lordalin.quizofseers", "Quiz of Seers", LanguagesManager.getInstance().getString("qos_body")),
    GREEDY_SPIDERS_SMASH_ANDRIOD(Application.ApplicationType.Android, "ads_gs_smash", "market://details?id=com.lordalin.gs.smash.free", "Smash!", LanguagesManager.getInstance().getString("gs_smash_body")),
    TINY_HOPE_ANDROID(Application.ApplicationType.Android, "ads_tiny", "market://details?id=com.lordalin.tinyhope.free", "Tiny Hope", LanguagesManager.getInstance().getString("tiny_hope_body")),

    GREEDY_SPIDERS_DESKTOP(Application.ApplicationType.Desktop, "ads_gs1", "http://www.game-studio.example/game.php?id=greedy-spiders", "Greedy Spiders", LanguagesManager.getInstance().getString("gs1_body")),
    GREEDY_SPIDERS_2_DESKTOP(Application.ApplicationType.Desktop, "ads_gs2", "http://www.game-studio.example/game.php?id=greedy-spiders-2", "Greedy Spiders 2", LanguagesManager.getInstance().getString("gs2_body")),
    QUIZ_OF_SEERS_DESKTOP(Application.ApplicationType.Desktop, "ads_qos", "http://www.game-studio.example/game.php?id=quiz-of-seers", "Quiz of Seers", LanguagesManager.getInstance().getString("qos_body")),
    GREEDY_SPIDERS_SMASH_DESKTOP(Application.ApplicationType.Desktop, "ads_gs_smash", "http://www.game-studio.example/", "Smash!", LanguagesManager.getInstance().getString("gs_smash_body")),
    TINY_HOPE_DESKTOP(Application.ApplicationType.Desktop, "ads_tiny", "http://www.game-studio.example/", "Tiny Hope", LanguagesManager.getInstance().getString("tiny_hope_body"));

    public Application.ApplicationType type;
    public String image, url, title, body;

    private AdsEnum(Application.ApplicationType type, String image, String url, String title, String body) {
        this.type = type;
        this.image = image;
        this.url = url;
        this.title = title;
        this.body = body;
    }

    /**
     * Picks uniformly and retries until the type matches the running platform; with no matching
     * entry the fixed fallback is returned.
     */
    public static AdsEnum getRandomAd() {
        try {
            // Passing null excludes nothing, since no constant equals null, so this only asks
            // whether any entry matches the running platform.
            if (!hasAdFor(null)) {
                return AdsEnum.GREEDY_SPIDERS_2_ANDROID;
            }

            // MathUtils.random(int) includes its bound, so length - 1 gives an index from 0 to 9
            // across all ten constants; on Desktop five of ten match, so each draw succeeds half
            // the time and takes two draws on average.
            int random = MathUtils.random(values().length - 1);
            AdsEnum resp = values()[random];

            if (!resp.type.equals(Gdx.app.getType())) {
                // A miss recurses rather than looping, adding a stack frame per retry; the
                // hasAdFor guard ensures that a match exists.
                return getRandomAd();
            } else {
                return resp;
            }
        } catch (Exception e) {
            // Any exception, for instance when Gdx.app is not yet set, yields the same fallback as
            // the no-match case, even on desktop.
            return AdsEnum.GREEDY_SPIDERS_2_ANDROID;
        }
    }

    /**
     * Returns a random ad for the current platform that differs from the given one.
     */
    public static AdsEnum getRandomAd(AdsEnum avoid) {
        // If the platform has no entry besides avoid, this falls back to the unfiltered picker,
        // which may then return avoid itself.
        if (!hasAdFor(avoid)) {
            return getRandomAd();
        }
        int random = MathUtils.random(values().length - 1);
        AdsEnum ce = values()[random];
        // A draw is kept only if it differs from avoid and matches the platform; on Desktop,
        // avoiding a desktop ad, four of ten draws qualify. This picker has no catch, so an
        // exception from Gdx.app reaches the caller.
        if (!ce.equals(avoid) && ce.type.equals(Gdx.app.getType())) {
            return ce;
        } else {
            return getRandomAd(avoid);
        }
    }

    /**
     * Returns true at the first constant other than avoid whose type matches the running platform;
     * a null avoid disables the exclusion.
     */
    private static boolean hasAdFor(AdsEnum avoid) {
        for (AdsEnum ad : values()) {
            if (!ad.equals(avoid) && ad.type.equals(Gdx.app.getType())) {
                return true;
            }
        }
        return false;
    }

}
