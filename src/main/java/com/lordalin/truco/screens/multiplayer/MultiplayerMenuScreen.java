/*
 * Builds the multiplayer menu: three boxes with live counts for online players, players in a game
 * and lobby occupancy, four buttons for lobbies, tournaments, rankings and friends, and a chat
 * icon. Button and modal callbacks send game-screen choices through doChangeScreenClick, which
 * records a screen code in mScreen and a region in mRegion, starts loading any missing assets and
 * sets mLoadingResources; processNewScreen later reads mScreen to push the chosen screen. While
 * shown, the screen listens to the Online and Playing tag lists and runs a one-second poller for
 * the lobby count, which hide, pause and resume stop and restart. Background threads hand every UI
 * change back through Gdx.app.postRunnable.
 */
package com.lordalin.truco.screens.multiplayer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.shot.Shot;
import com.lordalin.truco.enums.LoginMode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.Speech;
import com.lordalin.truco.enums.Tag;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.QuickMatchModal;
import com.lordalin.truco.screens.modals.SelectTournyTypeModal;
import com.lordalin.truco.screens.pairs.PairsLobbyScreen;
import com.lordalin.truco.screens.tournyfriends.MultiplayerTournyFriendsScreen;
import com.lordalin.truco.screens.tournypublic.MultiplayerTournamentScreen;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;
import com.eclipsesource.json.JsonValue;

import org.json.JSONObject;

/**
 * Implements InputProcessor so it can sit behind the stage in an InputMultiplexer and handle the
 * Android back key in keyUp.
 */
public class MultiplayerMenuScreen extends BaseScreen implements InputProcessor {

    /**
     * Throttle counter for Online tag callbacks. Starting at -2, the first callback brings it to
     * -1 and updates the label at once. After the reset to 0, the label updates on every tenth
     * callback (1..10).
     */
    private int sumConn = -2;
    /**
     * Same scheme as sumConn, for the Playing list that feeds mRegisteredLabelDynamic.
     */
    private int sumReg = -2;
    private Profile mProfile = Profile.getProfile();
    private Stage mStage;
    private QuickMatchModal mQuickMatchModal;
    /**
     * Passed to MultiplayerLobbyScreen for screen code 9; the lobby button sets it to false before
     * opening the quick match modal.
     */
    protected boolean     mFastMatch;
    /**
     * Set by doChangeScreenClick and handed to whichever screen processNewScreen pushes.
     */
    protected RegionEnum  mRegion;
    protected JSONObject  mOldVersionProfile;

    /**
     * Despite its name, this label shows the size of the Playing tag list over the center box.
     * mConnectedLabelDynamic shows the Online list over the left box, and mLobbyLabelDynamic shows
     * the first value from getMultiplayerMenuData over the right box.
     */
    private Label         mRegisteredLabelDynamic;
    private Label         mConnectedLabelDynamic;
    private Label         mLobbyLabelDynamic;
    /**
     * Shown while assets load and during the chat TTL check; processNewScreen closes it when the
     * next screen is pushed.
     */
    private LoadingModal  mLoadingModal;
    /**
     * One instance serves many messages. It keeps whatever positive and negative callbacks were
     * last assigned, so callers reset them before showing it.
     */
    private GenericModal  mGenericModal;
    private NotificationsBar mNotificationsBar;
    private SelectTournyTypeModal mTournySelectorModal;

    private boolean mRunThread;
    /**
     * Volatile so every poller sees the latest reference. Each poller compares this field with
     * itself to decide whether it is still the current one.
     */
    private volatile Thread mBoxesThread;

    public MultiplayerMenuScreen() {
        super();
        mStage = new SingleTouchStage(Tools.getViewport());
        stage = mStage;

        BitmapFont buttonFont = AssetsHandler.getInstance().findBitmapFont("button_font");
        // Shared by the lobby, ranking and friends buttons; the tournaments button gets its own
        // style with no disabled state.
        TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button"));
        buttonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_over"));
        buttonStyle.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_disabled"));
        buttonStyle.font = buttonFont;
        buttonStyle.disabledFontColor = Color.GRAY;
        buttonStyle.fontColor = Color.WHITE;

        Tools.addMenuBackground(mStage);
        Tools.addDarkHeader(mStage, Tools.getString("multiplayer"));

        // Borders Images
        Image leftImage = new Image(AssetsHandler.getInstance().findRegion("box"));
        Image centerImage = new Image(AssetsHandler.getInstance().findRegion("box"));
        Image rightImage = new Image(AssetsHandler.getInstance().findRegion("box"));

        Label.LabelStyle labelStyle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone_50"), Color.WHITE);
        // Looked up by name and cast without a null check, so an actor named "guarda" must already
        // be on the stage; the background and header calls above run first.
        Image logo = (Image) mStage.getRoot().findActor("guarda");
        // Portrait layout: the center box is centred horizontally, nudged 5 px right, with its top
        // 30 px below the logo. The side boxes flank it with 20 px gaps, so left.x = center.x −
        // width − 20.
        centerImage.setPosition((mStage.getWidth() / 2) - (centerImage.getWidth() / 2) + 5, logo.getY() - centerImage.getHeight() - Tools.getScreenPixels(30));
        leftImage.setPosition(centerImage.getX() - centerImage.getWidth() - Tools.getScreenPixels(20), centerImage.getY());
        rightImage.setPosition(centerImage.getX() + centerImage.getWidth() + Tools.getScreenPixels(20), centerImage.getY());

        // In landscape, the three boxes stack down the left edge at x = 20 px: left on top (raised
        // 20 px), center below it, right at the bottom, each separated by 20 px.
        if (Tools.isLandscape()) {
            leftImage.setPosition(Tools.getScreenPixels(20), leftImage.getY() + Tools.getScreenPixels(20));
            centerImage.setPosition(leftImage.getX(), leftImage.getY() - leftImage.getHeight() - Tools.getScreenPixels(20));
            rightImage.setPosition(leftImage.getX(), centerImage.getY() - rightImage.getHeight() - Tools.getScreenPixels(20));
        }

        // Labels: "playing" ends up over the center box, "connected" over the left one
        Label playingLabel = new Label(Tools.getString("playing"), labelStyle);
        playingLabel.setPosition(leftImage.getX() + leftImage.getWidth() / 2 - playingLabel.getWidth() / 2 - Tools.getScreenPixels(8), leftImage.getY() + leftImage.getHeight() - playingLabel.getHeight() - Tools.getScreenPixels(10));
        Label connectedLabel = new Label(Tools.getString("connected"), labelStyle);
        // Replaces the position set two lines up. It uses leftImage's width, which matches
        // centerImage's because both boxes come from the same "box" region.
        playingLabel.setPosition(centerImage.getX() + leftImage.getWidth() / 2 - playingLabel.getWidth() / 2 - Tools.getScreenPixels(8), centerImage.getY() + centerImage.getHeight() - connectedLabel.getHeight() - Tools.getScreenPixels(10));
        // Placed over the left box. The y uses playingLabel's height, which equals
        // connectedLabel's because both are single-line labels with labelStyle.
        connectedLabel.setPosition(leftImage.getX() + centerImage.getWidth() / 2 - connectedLabel.getWidth() / 2 - Tools.getScreenPixels(8), leftImage.getY() + leftImage.getHeight() - playingLabel.getHeight() - Tools.getScreenPixels(10));

        Label lobbyLabel = new Label(Tools.getString("in_lobby"), labelStyle);
        lobbyLabel.setPosition(rightImage.getX() + rightImage.getWidth() / 2 - lobbyLabel.getWidth() / 2 - Tools.getScreenPixels(8), rightImage.getY() + rightImage.getHeight() - lobbyLabel.getHeight() - Tools.getScreenPixels(10));

        // On low-density screens all three headings are raised 10 px.
        if (Tools.isLowDensity()) {
            lobbyLabel.setY(lobbyLabel.getY() + Tools.getScreenPixels(10));
            connectedLabel.setY(connectedLabel.getY() + Tools.getScreenPixels(10));
            playingLabel.setY(playingLabel.getY() + Tools.getScreenPixels(10));
        }

        // Labels Dynamic
        Label.LabelStyle dynamicLabelStyle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone_50"), new Color(191f / 255f, 198f / 255f, 113f / 255f, 1));
        // The labels show "-" until the first count arrives.
        mRegisteredLabelDynamic = new Label("-", dynamicLabelStyle);
        mConnectedLabelDynamic = new Label("-", dynamicLabelStyle);
        mLobbyLabelDynamic = new Label("-", dynamicLabelStyle);

        mRegisteredLabelDynamic.setAlignment(Align.center);
        mRegisteredLabelDynamic.setWrap(true);

        mConnectedLabelDynamic.setAlignment(Align.center);
        mConnectedLabelDynamic.setWrap(true);

        // Each count label takes its box's size, so centred, wrapped text sits in the box; this
        // one is also shifted 10 px left and 20 px down.
        mRegisteredLabelDynamic.setBounds(centerImage.getX() - Tools.getScreenPixels(10), centerImage.getY() - Tools.getScreenPixels(20), centerImage.getWidth(), centerImage.getHeight());

        mConnectedLabelDynamic.setBounds(leftImage.getX(), leftImage.getY() - Tools.getScreenPixels(20), leftImage.getWidth(), leftImage.getHeight());

        mLobbyLabelDynamic.setAlignment(Align.center);
        mLobbyLabelDynamic.setBounds(rightImage.getX(), rightImage.getY() - Tools.getScreenPixels(20), rightImage.getWidth(), rightImage.getHeight());
        mLobbyLabelDynamic.setWrap(true);

        final TextButton lobbyButton = new TextButton(LanguagesManager.getInstance().getString("lobbys"), buttonStyle);
        lobbyButton.getLabel().setFontScale(0.85f);
        // Portrait: centred, 30 px below the center box. Landscape replaces this further down.
        lobbyButton.setPosition(
                (mStage.getWidth() - lobbyButton.getWidth()) / 2,
                centerImage.getY() - lobbyButton.getHeight() - Tools.getScreenPixels(30)
        );
        lobbyButton.addListener(
            new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    Tools.playMenuClick();
                    // Every game entry point checks the connection first and otherwise shows the
                    // shared disconnected modal.
                    if (JedisService.isShotConnected()) {
                        mFastMatch = false;

                        // A new modal is built on each click. The field keeps it so keyUp can
                        // close it with back.
                        mQuickMatchModal = new QuickMatchModal(mStage);
                        mQuickMatchModal.callback = new Callback<Object>() {
                            @Override
                            public void onCallback(Object param) {
                                mQuickMatchModal.close();
                                // true selects code 9 (lobby). false selects code 102 (pairs
                                // lobby), unless the "22_enabled" preference is false; a missing
                                // key reads as true.
                                if ((boolean) param) {
                                    doChangeScreenClick(9);
                                } else {
                                    if (Tools.getPreferenceBool("22_enabled", true))
                                        doChangeScreenClick(102);
                                    else {
                                        mGenericModal.show(Tools.getString("modal_22_disabled_title"), Tools.getString("modal_22_disabled_body"), Tools.getString("ok"));
                                    }
                                }
                            }
                        };
                        // Hides the modal's bottom message before showing it, titled with the
                        // lobbies string.
                        mQuickMatchModal.hideBottomMessage();
                        mQuickMatchModal.show(Tools.getString("lobbys"));

                    } else {
                        Tools.showDisconnectedModal(mStage);
                    }
                }
            }
        );

        final TextButton.TextButtonStyle tournysButtonStyle = new TextButton.TextButtonStyle();
        tournysButtonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button"));
        tournysButtonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_over"));
        tournysButtonStyle.font = buttonFont;
        tournysButtonStyle.fontColor = Color.WHITE;
        final TextButton tournysButton = new TextButton(Tools.getString("tournys"), tournysButtonStyle);
        tournysButton.getLabel().setFontScale(0.85f);
        tournysButton.setPosition(
                (mStage.getWidth() - lobbyButton.getWidth()) / 2,
                lobbyButton.getY() - lobbyButton.getHeight() - Tools.getScreenPixels(30)
        );
        tournysButton.addListener(
            new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    Tools.playMenuClick();
                    if (JedisService.isShotConnected()) {
                        // The selector's callback is assigned after the modals are created,
                        // further down in the constructor.
                        mTournySelectorModal.show();
                    } else {
                        Tools.showDisconnectedModal(mStage);
                    }
                }
            }
        );

        final TextButton rankingButton = new TextButton(LanguagesManager.getInstance().getString("rankings"), buttonStyle);
        rankingButton.getLabel().setFontScale(0.85f);
        rankingButton.setPosition(
                (mStage.getWidth() - tournysButton.getWidth()) / 2,
                tournysButton.getY() - tournysButton.getHeight() - Tools.getScreenPixels(30)
        );
        rankingButton.addListener(
            new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    Tools.playMenuClick();
                    if (JedisService.isShotConnected()) {
                        ScreenManager.getInstance().pushScreen(new MultiplayerRankingScreen());
                    } else {
                        Tools.showDisconnectedModal(mStage);
                    }
                }
            }
        );

        TextButton friendButton = new TextButton(LanguagesManager.getInstance().getString("friends"), buttonStyle);
        friendButton.getLabel().setFontScale(0.85f);
        friendButton.setPosition(
                (mStage.getWidth() - rankingButton.getWidth()) / 2,
                rankingButton.getY() - rankingButton.getHeight() - Tools.getScreenPixels(30)
        );
        friendButton.addListener(
            new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    Tools.playMenuClick();
                    // The guest check comes before the connection check, so guests get the
                    // notification even when offline.
                    if (Tools.isUserGuest()) {
                        mNotificationsBar.show(Tools.getString("friends_forbidden"));
                    } else if (JedisService.isShotConnected()) {
                        ScreenManager.getInstance().pushScreen(new MultiplayerFriendsScreen());
                    } else {
                        Tools.showDisconnectedModal(mStage);
                    }
                }
            }
        );

        // Stage draw order follows add order: boxes first, then headings, then counts on top of
        // the boxes, then buttons.
        mStage.addActor(centerImage);
        mStage.addActor(rightImage);
        mStage.addActor(leftImage);

        mStage.addActor(playingLabel);
        mStage.addActor(connectedLabel);
        mStage.addActor(lobbyLabel);

        mStage.addActor(mConnectedLabelDynamic);
        mStage.addActor(mLobbyLabelDynamic);
        mStage.addActor(mRegisteredLabelDynamic);

        mStage.addActor(lobbyButton);
        mStage.addActor(rankingButton);
        mStage.addActor(friendButton);
        mStage.addActor(tournysButton);
        // The chat icon goes bottom-right. addBackButton must run before the landscape block,
        // which looks up "back_button" by name.
        addChatIcon();
        Tools.addBackButton(mStage);


        // The modals must exist before checkGuestModeMessage and checkEmailConfirmationModal run
        // at the end of the constructor, since both show mGenericModal.
        mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);
        mGenericModal = new GenericModal(mStage);
        mNotificationsBar = new NotificationsBar((mStage));
        mTournySelectorModal = new SelectTournyTypeModal(mStage);
        // true means public tournament (code 15), possibly after a beta question. false pushes the
        // friends tournament screen directly, with no asset loading.
        mTournySelectorModal.callback = new Callback<Object>() {
            @Override
            public void onCallback(Object param) {
                mTournySelectorModal.close();
                if ((boolean)param) {
                    // The question appears only while "prefs_tourny_beta" is true; with a missing
                    // key it defaults to false and goes straight to code 15.
                    if (Tools.getPreferenceBool("prefs_tourny_beta", false)) {
                        // This choice keeps the flag true, so the question comes back on the next
                        // tournament entry.
                        mGenericModal.negativeCallback = new Callback<Object>() {
                            @Override
                            public void onCallback(Object param) {
                                mGenericModal.close();
                                Preferences prefs = Tools.getPreferences();
                                prefs.putBoolean("prefs_tourny_beta", true);
                                prefs.flush();

                                doChangeScreenClick(15);
                            }
                        };
                        // This choice clears the flag, so later entries skip the question. Both
                        // choices continue to code 15.
                        mGenericModal.positiveCallback = new Callback<Object>() {
                            @Override
                            public void onCallback(Object param) {
                                mGenericModal.close();
                                Preferences prefs = Tools.getPreferences();
                                prefs.putBoolean("prefs_tourny_beta", false);
                                prefs.flush();

                                doChangeScreenClick(15);
                            }
                        };
                        mGenericModal.show(Tools.getString("modal_tourny_beta_title"), Tools.getString("modal_tourny_beta_body"), Tools.getString("yes").toUpperCase(), Tools.getString("no").toUpperCase());
                        // Adds a close control, so the modal can also be left without choosing.
                        mGenericModal.showClose();
                    } else {
                        doChangeScreenClick(15);
                    }
                } else {
                    ScreenManager.getInstance().pushScreen(new MultiplayerTournyFriendsScreen(false));
                }
            }
        };

        // Position items (for landscape)
        if (Tools.isLandscape()) {
            // Landscape uses a 2×2 grid beside the stacked boxes. Lobby and tournaments form the
            // top row, level with the top half of the center box. Ranking and friends form the row
            // below with a 5 px gap, and the columns are 70 px apart.
            lobbyButton.setPosition(mStage.getWidth() / 2 - lobbyButton.getWidth() + Tools.getScreenPixels(80), centerImage.getY() + centerImage.getHeight() - lobbyButton.getHeight() / 2);
            tournysButton.setPosition(lobbyButton.getX() + lobbyButton.getWidth() + Tools.getScreenPixels(70), lobbyButton.getY());

            rankingButton.setPosition(lobbyButton.getX(), lobbyButton.getY() - lobbyButton.getHeight() - Tools.getScreenPixels(5));

            friendButton.setPosition(rankingButton.getX() + rankingButton.getWidth() + Tools.getScreenPixels(70), rankingButton.getY());

            // When the aspect ratio is not kept, the left column moves 30 px right; the right
            // column was already placed from the unshifted x.
            if (!Tools.keepAspectRatio()) {
                lobbyButton.setX(lobbyButton.getX() + Tools.getScreenPixels(30));
                rankingButton.setX(rankingButton.getX() + Tools.getScreenPixels(30));
            }

            TextButton backButton = (TextButton) mStage.getRoot().findActor("back_button");
            // Centres the back button on the right edge of the lobby button.
            backButton.setX(lobbyButton.getX() + lobbyButton.getWidth() - (backButton.getWidth() / 2));
        }

        checkGuestModeMessage();
        checkEmailConfirmationModal();

        // Pad buttons
        if (Tools.isMedDensity()) {
            // Extra bottom padding: 20 px on medium-density screens and 25 px on low-density ones.
            rankingButton.padBottom(Tools.getScreenPixels(20));
            friendButton.padBottom(Tools.getScreenPixels(20));
            lobbyButton.padBottom(Tools.getScreenPixels(20));
            tournysButton.padBottom(Tools.getScreenPixels(20));
        } else if (Tools.isLowDensity()) {
            rankingButton.padBottom(Tools.getScreenPixels(25));
            friendButton.padBottom(Tools.getScreenPixels(25));
            lobbyButton.padBottom(Tools.getScreenPixels(25));
            tournysButton.padBottom(Tools.getScreenPixels(25));
        }

        // A silent Facebook login is tried only on Android, and only when the login mode is
        // Facebook and the session is invalid. The else branch also runs for non-Facebook logins,
        // so its log line alone does not mean a Facebook session exists.
        if (!ScreenManager.getFacebook().isSessionValid() && LoginMode.FACEBOOK.equals(Tools.getLoginMode())) {
            LogUtil.i("Fb session is not valid. Opening it...");
            if (Tools.isAndroid())
                ScreenManager.getFacebook().silentLogin();
        } else {
            LogUtil.i("Fb session IS VALID");
        }
    }

    /**
     * Returns early when the shot client is unavailable. Otherwise it registers one callback per
     * tag list, and each callback posts its label change to the render thread.
     */
    private void listenMessages() {
        if (!JedisService.isShotAvailable())
            return;
        // Connected / playing counters, refreshed every few updates
        JedisService.shot.tagList(Tag.Online, new Shot.Callback() {
            @Override
            public void call(final JsonValue list) {
                try {
                    sumConn++;
                    // Example: after the first update resets sumConn to 0, callbacks two to ten
                    // raise it to 9 and update nothing; the eleventh brings it to 10 and posts the
                    // new count.
                    if (sumConn == 10 || sumConn == -1) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // The count is the number of entries in the list's JSON object.
                                mConnectedLabelDynamic.setText(list.asObject().size() + "");
                            }
                        });

                        sumConn = 0;
                    }
                } catch (Exception ex) {

                }
            }
        });

        JedisService.shot.tagList(Tag.Playing, new Shot.Callback() {
            @Override
            public void call(final JsonValue list) {
                try {
                    sumReg++;
                    if (sumReg == 10 || sumReg == -1) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                mRegisteredLabelDynamic.setText(list.asObject().size() + "");
                            }
                        });

                        sumReg = 0;
                    }
                } catch (Exception ex) {

                }
            }
        });
    }

    /**
     * Global chat button in the bottom-right corner. Its click checks run in this order:
     * language-denounce ban, then guest mode, then the TTL lookup.
     */
    private void addChatIcon() {
        // Chat
        Drawable drawableChat = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bt_chat_global"));
        Drawable drawableChatOver = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bt_chat_global_over"));
        ImageButton chatButton = new ImageButton(drawableChat, drawableChatOver);
        chatButton.addListener(
            new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // More than 50 language denounces blocks chat; this branch plays no click
                    // sound.
                    if (mProfile.denouncesLanguage > 50) {
                        showBannedForbiddenModal();
                    } else {
                        Tools.playGenericClick();
                        if (Tools.isGuestLoginMode()) {
                            showGuestForbiddenModal();
                        } else {
                            checkTTL();
                        }
                    }
                }
            });
        chatButton.setPosition(mStage.getWidth() - chatButton.getWidth(), 0);
        mStage.addActor(chatButton);
    }

    /**
     * Shows the loading modal, then reads the TTL of "ttl_" plus the profile's emailId on a worker
     * thread, so the Redis call stays off the render thread.
     */
    protected void checkTTL() {
        mLoadingModal.show(Tools.getString("loading"));
        new Thread() {
            @Override
            public void run() {
                final int ttl = JedisService.ttl("ttl_" + mProfile.emailId);
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // A negative TTL goes to chat (code 16), and the loading modal stays up
                        // until processNewScreen closes it. Otherwise the loading modal closes and
                        // the remaining time is shown.
                        if (ttl < 0) {
                            doChangeScreenClick(16);
                        } else {
                            mLoadingModal.close();
                            showTimeRemainingModal(ttl);
                        }
                    }
                });
            }
        }.start();
    }

    protected void showTimeRemainingModal(int ttl) {
        // Both callbacks are cleared so actions left by an earlier use of the shared modal cannot
        // fire here.
        mGenericModal.negativeCallback = null;
        mGenericModal.positiveCallback = null;

        final String time = Tools.timeConversion(ttl);
        mGenericModal.show(Tools.getString("modal_time_remaining_title"), Tools.getString("modal_time_remaining_body", time), Tools.getString("ok"));

        new Thread() {
            @Override
            public void run() {
                // The body is refreshed with a fresh TTL each second for as long as the modal stays
                // open. The thread ends when the modal is closed.
                while (mGenericModal.isShowing()) {
                    // An interrupt ends the refresher thread.
                    try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                    final String time = Tools.timeConversion(JedisService.ttl("ttl_" + mProfile.emailId));

                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            mGenericModal.updateBody(Tools.getString("modal_time_remaining_body", time));
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Only the OK action is wired, and it just closes the modal.
     */
    protected void showBannedForbiddenModal() {
        mGenericModal.negativeCallback = null;
        mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object param) {
                mGenericModal.close();
            }
        };

        mGenericModal.show(Tools.getString("modal_banned_lang_chat_title"), Tools.getString("modal_banned_lang_chat_body"), Tools.getString("ok"));
    }

    protected void showGuestForbiddenModal() {
        mGenericModal.negativeCallback = null;
        mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object param) {
                mGenericModal.close();
            }
        };

        mGenericModal.show(Tools.getString("modal_banned_guest_chat_title"), Tools.getString("modal_banned_guest_chat_body"), Tools.getString("ok"));
    }

    /**
     * Does not switch screens itself. It stores the target in mScreen, starts any needed asset
     * loads and sets mLoadingResources; processNewScreen then acts on mScreen.
     */
    protected void doChangeScreenClick(int newScreen) {

        // Choose the region: fixed for the pairs lobby, random otherwise
        if (newScreen == 102) {
            mRegion = RegionEnum.CUYO;
        } else {
            // A random region is remapped: PATAGONIA becomes CUYO and MESOPOTAMIA becomes NORTE,
            // so those two are never passed on.
            mRegion = RegionEnum.getRandomRegion();
            if (RegionEnum.PATAGONIA.equals(mRegion))
                mRegion = RegionEnum.CUYO;
            else if (RegionEnum.MESOPOTAMIA.equals(mRegion))
                mRegion = RegionEnum.NORTE;
        }
        mScreen = newScreen;

        // Load any missing assets before changing screen
        Speech speech = Speech.valueOf(mProfile.speech);
        // The loading modal appears only when at least one of the four groups (region, cards,
        // gameplay, voice for the profile's speech) is missing; each load call is then issued
        // regardless of which one was missing.
        if (!AssetsHandler.getInstance().areRegionAssetsLoaded(mRegion)
                || !AssetsHandler.getInstance().areCardsLoaded()
                || !AssetsHandler.getInstance().areGameplayAssetsLoaded()
                || !AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(speech)) {
            mLoadingModal.show(Tools.getString("loading"));
            AssetsHandler.getInstance().loadSpecificVoiceAssets(speech);
            AssetsHandler.getInstance().loadRegionAssets(mRegion);
            AssetsHandler.getInstance().loadCardAssets();
            AssetsHandler.getInstance().loadGameplayGenericAssets();
        }

        // Set even when nothing had to load, so the screen change always goes through the loading
        // path.
        mLoadingResources = true;
    }

    private void checkEmailConfirmationModal() {
        if (LoginMode.EMAIL.equals(Tools.getLoginMode())) {
            Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
            // A missing key reads as confirmed, so the warning appears only after the flag has
            // been stored as false.
            boolean confirmed = prefs.getBoolean("prefs_confirmed_email_key", true);

            if (!confirmed) {
                mGenericModal.show(Tools.getString("modal_warning_email_title"), Tools.getString("modal_warning_email_body", mProfile.emailId), Tools.getString("ok"));
            }
        }
    }

    /**
     * Refreshes the denounce data on a worker thread, then checks isCheater on the render thread
     * and shows the cheater modal when it is true.
     */
    private void updateDenounces() {
        new Thread() {
            @Override
            public void run() {
                Profile.updateDenouncesFromRedis();

                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (mProfile.isCheater()) {
                            mGenericModal.show(Tools.getString("modal_denounce_cheater_title"), Tools.getString("modal_denounce_cheater_body", 30), Tools.getString("ok"));
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Also sets mRunThread itself, so callers need not set it first.
     */
    private void updateBoxesData() {
        mRunThread = true;
        // This thread polls the server once per second for as long as mRunThread stays true and it
        // is the latest poller. hide() and pause() clear the flag, and resume() starts a new poller.
        mBoxesThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The identity check stops an older poller that wakes from its sleep after
                    // resume has started a newer one, so two pollers never keep running together.
                    // An exception from the fetch or an interrupt during the sleep ends the loop.
                    while (mRunThread && mBoxesThread == this) {
                        final Long[] data = JedisService.getMultiplayerMenuData();

                        updateDynamic(data);
                        Thread.sleep(1000);
                    }
                } catch (Exception ex) {

                }
            }
        };
        mBoxesThread.start();
    }

    /**
     * Only the first element of the fetched array is shown.
     */
    private void updateDynamic(final Long[] data) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Zero or negative values show as "0"; for example, -1 gives "0" and 12 gives
                // "12".
                String lobby = data[0] > 0 ? String.valueOf(data[0]) : "0";
                mLobbyLabelDynamic.setText(lobby);
            }
        });
    }

    /**
     * Shows the guest warning once. The key defaults to true when missing, which counts as the
     * first time.
     */
    private void checkGuestModeMessage() {
        Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
        boolean isFirstTime = prefs.getBoolean("prefs_guest_login_warning", true);

        if (Tools.isGuestLoginMode() && isFirstTime) {
            // The flag is stored before the modal is shown, so the warning is not repeated even if
            // the modal is never dismissed.
            prefs.putBoolean("prefs_guest_login_warning", false);
            prefs.flush();
            mGenericModal.show(Tools.getString("modal_guest_title"), Tools.getString("modal_guest_body"), Tools.getString("ok"));
        }
    }

    @Override
    public boolean keyDown(int key) {
        return false;
    }

    @Override
    public boolean keyUp(int key) {
        // Back closes the topmost layer first: friend request modal, quick match modal, generic
        // modal, then tournament selector, and pops the screen only when none is open. It always
        // consumes the key.
        if (key == Input.Keys.BACK) {
            // Looked up by name because this modal is created by Tools helpers rather than held in
            // a field.
            Actor friendRequestModal = mStage.getRoot().findActor("friend_request_modal");

            if (friendRequestModal != null && friendRequestModal.isVisible()) {
                friendRequestModal.setVisible(false);
            } else if (mQuickMatchModal != null && mQuickMatchModal.isShowing()) {
                mQuickMatchModal.close();
            } else if (mGenericModal.isShowing()) {
                mGenericModal.close();
            } else if (mTournySelectorModal.isShowing()) {
                mTournySelectorModal.close();
            } else {
                ScreenManager.getInstance().popScreen();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amount) {
        return false;
    }

    /**
     * Layout is computed once in the constructor; a resize does not reposition actors.
     */
    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void show() {
        // The stage gets input first; this screen receives only what the stage does not handle,
        // such as the back key.
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));

        updateDenounces();
        // Marks this user as Online before the tag-list listeners and the lobby poller start.
        if (JedisService.isShotAvailable())
            JedisService.shot.tagSet(Tag.Online);

        listenMessages();
        updateBoxesData();
        super.show();
    }

    /**
     * Clears, acts and draws the stage, then runs the base render and the notification check.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        try {
            mStage.act(delta);
            mStage.draw();
        } catch (Exception ex) {
            ScreenManager.getInstance().popScreen();
        }
        super.render(delta);

        checkNotificactions(delta);
    }

    /**
     * Stops the poller and leaves both tag lists; show registers them again on the next return.
     */
    @Override
    public void hide() {
        mRunThread = false;
        if (JedisService.isShotAvailable())
            JedisService.shot.tagListLeave(Tag.Online, Tag.Playing);
    }

    /**
     * Only the poller stops here; the tag-list listeners stay registered.
     */
    @Override
    public void pause() {
        mRunThread = false;
        super.pause();
    }

    /**
     * The base resume runs first, then a new poller replaces any older one through the identity
     * check in updateBoxesData.
     */
    @Override
    public void resume() {
        super.resume();
        mRunThread = true;
        updateBoxesData();
    }

    /**
     * Only the stage is disposed here.
     */
    @Override
    public void dispose() {
        mStage.dispose();
    }

    /**
     * Delegates to a Tools helper, passing this screen, the stage and the loading modal.
     */
    @Override
    public void showFriendRequest(Profile player) {
        Tools.showFriendRequestModal(this, mStage, mLoadingModal, player);
    }

    @Override
    public void showTournyFriendRequest(Profile player) {
        Tools.showTournyFriendRequestModal(this, mStage, mLoadingModal, player);
    }

    /**
     * Called once loading is done. It closes the loading modal and pushes the screen for mScreen,
     * passing mRegion to every target except the friends tournament.
     */
    @Override
    public void processNewScreen() {
        mLoadingModal.close();

        switch(mScreen) {
            case 9:
                ScreenManager.getInstance().pushScreen(new MultiplayerLobbyScreen(mFastMatch, mRegion));
                break;
            case 15:
                ScreenManager.getInstance().pushScreen(new MultiplayerTournamentScreen(mRegion));
                break;
            case 16:
                ScreenManager.getInstance().pushScreen(new MultiplayerChatScreen(mRegion));
                break;
            case 101:
                // Tourny with Friends
                ScreenManager.getInstance().pushScreen(new MultiplayerTournyFriendsScreen(false));
                break;
            case 102:
                ScreenManager.getInstance().pushScreen(new PairsLobbyScreen(mRegion));
                break;
            // For an unknown code, the loading modal is closed and no screen is pushed.
            default:

        }
    }

    /**
     * Delegates cancelling the friend request to a Tools helper that works on this stage.
     */
    @Override
    public void cancelFriendRequest(Profile player) {
        Tools.cancelFriendRequest(mStage, player);
    }
}
