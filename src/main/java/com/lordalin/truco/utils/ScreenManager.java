/*
 * Keeps one shared stack of screens and switches the game's current screen as the stack changes,
 * reporting each newly shown screen's class name as a page view. initialize must be given the game
 * before pushScreen or changeScreen do anything. The static accessors reach the platform
 * interfaces, the ad handler and the message service through that same game. dispose empties the
 * stack and drops the singleton, so the next getInstance returns a fresh manager with no game.
 */
package com.lordalin.truco.utils;

import com.badlogic.gdx.Screen;
import com.lordalin.truco.TrucoGame;
import com.lordalin.truco.services.TrucoMessageService;
import com.lordalin.truco.ui.IBluetooth;
import com.lordalin.truco.ui.IFacebook;
import com.lordalin.truco.ui.IGooglePlayServices;
import com.lordalin.truco.ui.IPlatformUtils;

import java.util.Stack;

public class ScreenManager {

    private static ScreenManager instance;

    private TrucoGame mGame;
    /**
     * The top of the stack is the screen the game shows; screens below stay alive so popScreen can
     * return to them.
     */
    private Stack<Screen> mScreens = new Stack<>();
    public boolean resumeFromInterAd;

    public static String profKey;
    public static boolean startMatch;

    public static ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }

    public void initialize(TrucoGame game) {
        mGame = game;
    }

    /**
     * Pushes without disposing anything, so the previous screen stays in memory beneath the new
     * one.
     */
    public void pushScreen(Screen screen) {
        if (mGame == null) {
            return;
        }
        mScreens.push(screen);
        mGame.setScreen(screen);
        getPlatformUtils().trackPageView(screen.getClass().getSimpleName());
    }

    /**
     * Replaces the top screen instead of stacking. The new screen is set on the game before the
     * old one is disposed, so the game has already switched away from the old screen while its
     * resources still exist. On iOS a garbage collection is requested afterwards.
     */
    public void changeScreen(Screen screen) {
        if (mGame == null) {
            return;
        }
        Screen prevScreen = null;
        if (!mScreens.empty()) {
            prevScreen = mScreens.pop();
        }
        mScreens.push(screen);
        mGame.setScreen(screen);
        if (prevScreen != null) {
            prevScreen.dispose();
        }

        getPlatformUtils().trackPageView(screen.getClass().getSimpleName());

        if (Tools.isIOS()) {
            System.gc();
        }
    }

    /**
     * Throws EmptyStackException when the stack is empty.
     */
    public Screen peekScreen() {
        return mScreens.peek();
    }

    /**
     * The popped screen is disposed after the one below is shown. If it was the last one, the
     * game is left with no screen, and it is still disposed.
     */
    public void popScreen() {
        Screen prevScreen = null;
        if (!mScreens.empty()) {
            prevScreen = mScreens.pop();
        }
        if (!mScreens.empty()) {
            mGame.setScreen(mScreens.peek());
            getPlatformUtils().trackPageView(mScreens.peek().getClass().getSimpleName());
        } else if (prevScreen != null) {
            mGame.setScreen(null);
        }
        if (prevScreen != null) {
            prevScreen.dispose();
        }
    }

    public void dispose() {
        while (!mScreens.empty()) {
            mScreens.pop().dispose();
        }
        instance = null;
    }

    public TrucoGame getGame() {
        return this.mGame;
    }

    /**
     * These accessors dereference the game directly, so they throw NullPointerException if
     * initialize hasn't run.
     */
    public static IFacebook getFacebook() {
        return getInstance().mGame.facebookInterface;
    }

    public static IPlatformUtils getPlatformUtils() {
        return getInstance().mGame.platformUtils;
    }

    public static IBluetooth getBluetooth() {
        return getInstance().mGame.bluetoothInterface;
    }

    public static IGooglePlayServices getGooglePlayServices() {
        return getInstance().mGame.googlePlayInterface;
    }

    public static IActivityRequestHandler getHandler() {
        if (getInstance().mGame == null) {
            return null;
        }
        return getInstance().mGame.getHandler();
    }

    /**
     * Unlike the other accessors, an exception from a missing game is caught here and turned into
     * null.
     */
    public static TrucoMessageService getTrucoService() {
        try {
            return getInstance().mGame.service;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the flag for returning from an interstitial ad before asking the handler to show one;
     * the flag is set even when the handler reports that none was shown.
     */
    public boolean showInterAds() {
        resumeFromInterAd = true;
        return getInstance().mGame.getHandler().showInterAds();
    }

    public static void showOpenBidding() {
        getInstance().mGame.getHandler().loadOpenBidding();
    }

    public static void rotateAds() {
        getInstance().mGame.getHandler().rotateAds();
    }

    public static void setUserInGame(boolean value) {
        try {
            if (getInstance().getGame().service != null) {
                getInstance().getGame().service.setUserInGame(value);
            }
        } catch (Exception ignored) {
        }
    }

    public static void setLastLogin(long latestTimestamp) {
        try {
            if (getInstance().getGame().service != null) {
                getInstance().getGame().service.setLastLogin(latestTimestamp);
            }
        } catch (Exception ignored) {
        }
    }

    public static void clearInstance() {
        instance = null;
    }

}
