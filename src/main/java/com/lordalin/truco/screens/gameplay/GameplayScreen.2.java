package com.lordalin.truco.screens.gameplay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.enums.ConnectionType;
import com.lordalin.truco.enums.Gender;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.ActionMessage;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.Chat;
import com.lordalin.truco.model.Deck;
import com.lordalin.truco.model.GameState;
import com.lordalin.truco.model.Hand;
import com.lordalin.truco.model.ImageCard;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Notes;
import com.lordalin.truco.model.Opponent;
import com.lordalin.truco.model.RectActorGameplay;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.CPUInfoModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.OverlayerActor;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.ui.SmokeActor;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Game screen for one truco match. Builds the table, HUD, avatars, timers, chat and card
 * listeners, then deals. Also registered as an InputProcessor.
 */
public class GameplayScreen extends BaseScreen implements InputProcessor {

    /**
     * These scales are static and shared by every instance. The constructor only lowers them for
     * landscape and never resets them, so once a landscape screen is built, later screens keep the
     * landscape values.
     */
    public static float BASE_SCALE = 1.0f;
    public static float CARDS_SCALE = 1.0f;
    public static float CARDS_TABLE_SCALE = 0.65f;

    //gameplay stuff
    public static float INITIAL_Y_CARD_TWO;
    /**
     * Resting Y positions of the second and third user cards. The orejeo drag compares against
     * them, so they must be set before any drag on a hand card.
     */
    public static float INITIAL_Y_CARD_THREE;
    private boolean mOrejeo;

    private Group GROUP_TABLE;
    private Group GROUP_CARDS;
    private Group GROUP_HUD;

    private final SingleTouchStage mHUDStage;
    private final OverlayerActor mInvisibleRect;
    private boolean mIsLandscape;

    private ArrayList<TrucoAction> mActionsSending;

    private String mCachedName;
    private Match mMatch;

    private ArrayList<ActionMessage> mActionMessages;
    public String[] mLocalCardsCache;

    private boolean mGozarActionFlag;
    private boolean mFirstTime;

    private User mUser;
    private User mOpponent;

    private Hand mHand;
    /**
     * Stored orejeo preference, read from "prefs_orejeo" (default false) on every construction.
     */
    public static boolean INIT_OREJEO;

    private Stage mStage;

    private Image mBackgroundImage;
    private Opponent mOpponentImage;
    private Image mTableImage;
    private float mTableX;

    private SmokeActor mSmokeActor;

    private Notes mNotes;
    private UserInfoModal mUserInfoModal;
    protected boolean mAreFriends;
    private boolean mFriendRequestSent;
    private CPUInfoModal mCPUInfoModal;
    private NotificationsBar mNotificationBar;

    private ImageButton mBtnMenu;
    private TextureRegionDrawable mChatRegion;
    private TextureRegionDrawable mChatAlertRegion;
    private int mUnreadAlerts;

    private Chat mChat;

    //user image avatars
    private Image mUserFrameImage;
    private Image mOpponentFrameImage;

    //timers
    private RectActorGameplay mTimerBarOpponent;
    private RectActorGameplay mTimerBarUser;
    private Label mLabelTimerOpponent;
    private Label mLabelTimerUser;
    private Image mWhiteBarUserImage;

    private TextureRegionDrawable mRedFrameRegion;
    private TextureRegionDrawable mGreenFrameRegion;
    private TextureRegionDrawable mYellowFrameRegion;

    private Color YELLOW_COLOR;
    private Color RED_COLOR;
    private Color GREEN_COLOR;
    private boolean mWithAds;

    private boolean isRed;
    private boolean isGreen;

    //hand card images
    private ImageCard mCardUserThree;
    private ImageCard mCardUserTwo;
    private ArrayList<ImageCard> mOpponentImageCards;

    private DragListener mDragCardListener;
    private ClickListener mDoubleClick;
    boolean firstTime;

    //variables used for throttle
    private float deltaSumPlaying;
    private float deltaSumPlayingOne;
    private float deltaSum;
    private float deltaSumStage;
    private float deltaSumLatency;

    /**
     * Order matters throughout. mStage must exist before anything is positioned against its
     * height. mNotes must exist before the drink, menu and chat icon, which are placed from its Y.
     * Modals, the notification bar and menus must exist before the chat and the avatar listeners
     * use them. deal() runs only after the listeners and restored points are ready.
     */
    public GameplayScreen(User pUser, User pOpponent, Mode pMode, RegionEnum pRegion, boolean iAmHost) {
        RegionEnum tableRegion = pRegion;
        firstTime = true;
        deltaSumPlaying = 0;
        deltaSumPlayingOne = 0;
        deltaSum = 0;
        deltaSumStage = 0;
        deltaSumLatency = 0;

        isRed = false;
        isGreen = false;

        // Resets global send and first-shown flags left over from a previous match.
        JedisService.isSendingMessage = false;
        LocalCache.FIRST_SHOWN = false;

        Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
        GROUP_TABLE = new Group();
        GROUP_CARDS = new Group();
        GROUP_CARDS.setName("GROUP_CARDS");
        GROUP_HUD = new Group();

        mActionsSending = new ArrayList<TrucoAction>();

        mWithAds = Tools.showAds();
        // Ads are refreshed here only off iOS. The interstitial loads whatever the platform or the
        // ads flag.
        if (mWithAds && Tools.isIOS() == false) {
            ScreenManager.getHandler().updateAds();
        }
        ScreenManager.getHandler().loadInterstitial();

        ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.MODES.toString(), "Mode", pMode.toString());
        if (Tools.isMultiplayer(pMode)) {
            ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.MODES.toString(), "Connection Mode",
                    LocalCache.connectionMode.toString());
        }
        LogUtil.i("User id: " + pUser.profile.emailId);
        LogUtil.i("Opponent id: " + pOpponent.profile.emailId);
        // Stage whose act() runs processTimer() about once per second. The accumulated delta must
        // pass 1 second; the frame that fires adds nothing, so the real period is a little over a
        // second.
        mStage = new SingleTouchStage(Tools.getViewport()) {
            @Override
            public void act(float delta) {
                if (deltaSumStage > 1) {
                    processTimer();
                    deltaSumStage = 0;
                } else {
                    deltaSumStage += delta;
                }
                super.act(delta);
            }
        };
        // Two slots, both starting empty.
        mLocalCardsCache = new String[2];
        mLocalCardsCache[0] = null;
        mLocalCardsCache[1] = null;
        mIsLandscape = Tools.isLandscape();

        // Overwrites the shared static scales. Example: cards drawn at 1.0 in portrait become 0.75
        // in landscape, and table cards go from 0.65 to 0.48.
        if (mIsLandscape) {
            BASE_SCALE = 0.89f;
            CARDS_SCALE = 0.75f;
            CARDS_TABLE_SCALE = 0.48f;
        }

        mUser = pUser;
        mOpponent = pOpponent;

        // In tournament mode the user's real name is kept in mCachedName before it is replaced
        // with the tournament prize name, so it can be put back later.
        if (Tools.isTournament(pMode)) {
            mCachedName = mUser.profile.name;
            mUser.profile.name = LocalCache.prizeTourny.name;
        }

        INIT_OREJEO = prefs.getBoolean("prefs_orejeo", false);

        //load the entire collection of cards
        Deck.getInstance().loadDeck();

        mOpponentImageCards = new ArrayList<ImageCard>();

        //default
        boolean flor;
        int toPoints;

        // A non-host multiplayer guest takes the host's settings, so both sides agree on target
        // points (30 or 15) and on flor.
        if (Tools.isMultiplayer(pMode) && !iAmHost) {
            toPoints = mOpponent.profile.toThirty ? 30 : 15;
            flor = mOpponent.profile.flor;
        } else {
            toPoints = mUser.profile.toThirty ? 30 : 15;
            flor = mUser.profile.flor;
        }

        // In tournaments, flor and 30 points are on only when both players opted in and both
        // profiles report version 314 or higher. Otherwise they fall back to no flor and 15
        // points.
        if (Tools.isTournament(pMode) || Tools.isTourny(pMode)) {
            if (pUser.profile.flor && pOpponent.profile.flor && pUser.profile.version >= 314 && pOpponent.profile.version >= 314) {
                flor = true;
            } else {
                flor = false;
            }
            if (pUser.profile.toThirty && pOpponent.profile.toThirty && pUser.profile.version >= 314 && pOpponent.profile.version >= 314) {
                toPoints = 30;
            } else {
                toPoints = 15;
            }
        }

        // A friends tournament overrides everything above with the tournament's own settings.
        if (Tools.isFriendsTourny(pMode)) {
            toPoints = LocalCache.friendsTourny.toThirty ? 30 : 15;
            flor = LocalCache.friendsTourny.withFlor;
        }

        //match object
        mMatch = new Match(toPoints, flor, pMode);
        mMatch.region = pRegion;
        mMatch.iAmHost = iAmHost;
        mMatch.gameplayMusic = Tools.getGameplayMusicName();

        //create the action messages
        mActionMessages = new ArrayList<ActionMessage>();

        // Starts true for a new screen.
        mGozarActionFlag = true;

        //match state, floor, points, etc
        mMatch.gameState = null;

        //restore the state
        if (Tools.isNationalTour(pMode)) {
            // Only national tour mode restores a saved GameState. In every other mode gameState
            // stays null.
            mMatch.gameState = GameState.obtain();
        }
        //if there is state
        LogUtil.i("GAME STATE ********** : " + mMatch.gameState);
        // A restored state overrides the target points and flor chosen above.
        if (mMatch.gameState != null) {
            mMatch.totalPoints = mMatch.gameState.total;
            mMatch.withFlor = mMatch.gameState.flor;
        }

        // restoredState ends up true when there was no saved state and false when one was loaded.
        // The flag is set as the code shows.
        mMatch.restoredState = (mMatch.gameState != null) ? false : true;

        mGreenFrameRegion = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("green_frame"));
        mRedFrameRegion = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("red_frame"));
        mYellowFrameRegion = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("yellow_frame"));

        // Order matters: the user is added first, then the opponent.
        mMatch.users.add(mUser);
        mMatch.users.add(mOpponent);

        // isMulti is set from the Redis check, not from isMultiplayer.
        isMulti = Tools.isRedis(mMatch.mode);

        //custom colors
        YELLOW_COLOR = new Color((float) 219 / 255, (float) 173 / 255, 0f, 1.0f);
        RED_COLOR = new Color((float) 197 / 255, (float) 24 / 255, 0f, 1.0f);
        GREEN_COLOR = new Color((float) 106 / 255, (float) 194 / 255, 0f, 1.0f);

        //unify making patagonia == cuyo and mesopotamia == norte
        if (RegionEnum.PATAGONIA.equals(pRegion)) {
            tableRegion = RegionEnum.CUYO;
        } else if (RegionEnum.MESOPOTAMIA.equals(pRegion)) {
            tableRegion = RegionEnum.NORTE;
        }

        mBackgroundImage = new Image(AssetsHandler.getInstance().findRegion(tableRegion.toString().toLowerCase() + "_background"));
        mBackgroundImage.setScale(BASE_SCALE);
        // Anchors the scaled background to the top of the stage.
        mBackgroundImage.setPosition(0, mStage.getHeight() - (mBackgroundImage.getHeight() * BASE_SCALE));
        mBackgroundImage.setName("background_image");
        mStage.addActor(mBackgroundImage);

        //for cuyo and patagonia - add grass
        if (RegionEnum.CUYO.equals(tableRegion) && !mIsLandscape) {
            Image grassImage = new Image(AssetsHandler.getInstance().findRegion("grass"));
            GROUP_TABLE.addActor(grassImage);
        }

        // The opponent figure is only created in portrait, so mOpponentImage stays null in
        // landscape.
        if (!mIsLandscape) {
            mOpponentImage = new Opponent(mStage, GROUP_TABLE, pRegion);
        }

        //add the table with right scale
        mTableImage = new Image(AssetsHandler.getInstance().findRegion(tableRegion.toString().toLowerCase() + "_table"));
        mTableImage.setScale(BASE_SCALE);
        mTableImage.setPosition(0, mStage.getHeight() - (mTableImage.getHeight() * BASE_SCALE) - Tools.getScreenPixels(90));
        mTableImage.setName("table_image");
        GROUP_TABLE.addActor(mTableImage);

        mNotes = new Notes(mStage, GROUP_TABLE, mMatch);

        //add the drink
        Image drinkImage = new Image(AssetsHandler.getInstance().findRegion(tableRegion.toString().toLowerCase() + "_drink"));
        drinkImage.setScale(BASE_SCALE);
        drinkImage.setName("drink_image");
        // Pushes the drink a quarter of its scaled width past the left edge and centres it
        // vertically on the notes' Y, plus small pixel offsets.
        drinkImage.setPosition(-(drinkImage.getWidth() * BASE_SCALE) / 4 + Tools.getScreenPixels(15), mNotes.getY() -
                (drinkImage.getHeight() * BASE_SCALE) / 2 + Tools.getScreenPixels(22));
        GROUP_TABLE.addActor(drinkImage);

        mSmokeActor = new SmokeActor(tableRegion);
        mSmokeActor.setPosition(drinkImage.getX() + Tools.getScreenPixels(55), drinkImage.getY()
                + ((drinkImage.getHeight() * BASE_SCALE) / 2) + Tools.getScreenPixels(70));
        GROUP_TABLE.addActor(mSmokeActor);

        // Smoke is turned off on low-density devices and on iOS.
        if (Tools.isLowDensity() || Tools.isIOS()) {
            mSmokeActor.turnOff();
        }
        mStage.addActor(GROUP_TABLE);

        // In landscape, a dimmed menu background fills the area to the right of the scaled table
        // background, with a shadow on its left edge. The table is also raised by 95 px.
        if (mIsLandscape) {
            Image bkgImage = new Image(AssetsHandler.getInstance().findRegion("background_menu"));
            bkgImage.setColor(0.4f, 0.4f, 0.4f, 1);
            Image shadowLeft = new Image(AssetsHandler.getInstance().findRegion("vertical_shadow"));

            bkgImage.setPosition(mBackgroundImage.getX() + mBackgroundImage.getWidth() * BASE_SCALE, 0);
            bkgImage.setTouchable(Touchable.disabled);
            shadowLeft.setPosition(bkgImage.getX() - shadowLeft.getWidth() + Tools.getScreenPixels(2), 0);

            mTableImage.setY(mTableImage.getY() + Tools.getScreenPixels(95));
            bkgImage.setName("bkgImage");
            mStage.addActor(bkgImage);
            shadowLeft.setName("verticalShadowImage");
            mStage.addActor(shadowLeft);
        }

        float tableWidth = Tools.getScreenPixels(460);
        if (mIsLandscape) {
            tableWidth = Tools.getScreenPixels(430);
        }
        // Horizontal origin for the table area: half of the unused background width, shifted left
        // 135 px, and 30 px back right in landscape.
        mTableX = (mBackgroundImage.getWidth() * BASE_SCALE - tableWidth) / 2 - Tools.getScreenPixels(135);
        if (mIsLandscape) {
            mTableX += Tools.getScreenPixels(30);
        }
        mUnreadAlerts = 0;

        mBtnMenu = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(
                "menu_icon")),
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(
                        "menu_icon_over")));
        mBtnMenu.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                showExitDialog();
            }
        });

        //mini label font
        BitmapFont notesFont = AssetsHandler.getInstance().findBitmapFont("yanone");

        //labels
        BitmapFont labelsFont = AssetsHandler.getInstance().findBitmapFont("yanone_bold_37_shadow");
        mChatAlertRegion = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("chat_alert"));
        mChatRegion = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("chat"));
        ImageButton chatIcon = new ImageButton(mChatRegion,
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(
                        "chat_over")));
        chatIcon.setName("button_chat_icon");
        chatIcon.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();

                // Opening the chat clears the unread badge before the availability check. The
                // badge is cleared even if the chat then does not open.
                mUnreadAlerts = 0;
                updateChatIcon();

                // In Redis modes, the chat stays closed while no shot is available.
                if (!JedisService.isShotAvailable() && Tools.isRedis(mMatch.mode)) {
                    return;
                }

                // Turns on the transparent rectangle, so that a tap outside closes the chat.
                mInvisibleRect.setTouchable(Touchable.enabled);
                mChat.show();
            }
        });

        // In landscape the chat icon and menu button are hidden, presumably shown by the side menu
        // from addMenus().
        if (mIsLandscape) {
            chatIcon.setVisible(false);
            mBtnMenu.setVisible(false);
        }

        // Must run before the menu button is positioned.
        createMessageView();

        mBtnMenu.setPosition(mStage.getWidth() - mBtnMenu.getWidth() / 2,
                mNotes.getY() - mBtnMenu.getHeight() * 2 + Tools.getScreenPixels(25));

        chatIcon.setPosition(mStage.getWidth() - chatIcon.getWidth() + Tools.getScreenPixels(15),
                mBtnMenu.getY() + Tools.getScreenPixels(100));

        mBtnMenu.setName("btn_menu");
        GROUP_HUD.addActor(mBtnMenu);
        GROUP_HUD.addActor(chatIcon);

        TextureRegion userProfile = Tools.getAvatarRegion(mOpponent.profile);

        // If there is no avatar region, the default image is chosen by gender. Any gender value
        // other than MALE gets the woman image.
        if (userProfile == null) {
            String defaultAvatar;
            if (Gender.MALE.toString().equals(mOpponent.profile.gender)) {
                defaultAvatar = "default_man";
            } else {
                defaultAvatar = "default_woman";
            }
            userProfile = AssetsHandler.getInstance().findRegion(defaultAvatar);
        }

        //frames around the opponent's avatar
        mOpponentFrameImage = new Image(AssetsHandler.getInstance().findRegion("yellow_frame"));
        mOpponentFrameImage.setScale(BASE_SCALE);
        mOpponentFrameImage.setPosition(mBackgroundImage.getWidth() * BASE_SCALE
                - mOpponentFrameImage.getWidth() * BASE_SCALE + Tools.getScreenPixels(8),
                (mStage.getHeight() - mOpponentFrameImage.getHeight() * BASE_SCALE - Tools.getScreenPixels(5)));
        mOpponentFrameImage.setTouchable(Touchable.disabled);

        mOpponentFrameImage.setTouchable(Touchable.disabled);
        //add the image for the Avatar

        Image imageAvatar = new Image(userProfile);
        imageAvatar.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // In multiplayer the opponent's info modal is shown. Against the CPU, the CPU info
                // modal is shown instead.
                if (Tools.isMultiplayer(mMatch.mode)) {
                    Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
                    // The denounce option is offered only if this opponent hasn't already been
                    // denounced on this device. The flag is keyed by the opponent's emailId.
                    boolean denounced = prefs.getBoolean("prefs_denounce_key_" + mOpponent.profile.emailId, false);

                    //dont show plus when it's guest user
                    if (!mAreFriends && !mFriendRequestSent && !Tools.isIOS() && !mOpponent.profile.isGuest()) {
                        //set callback after clicking +
                        mUserInfoModal.negativeCallback = new Callback() {
                            @Override
                            public void onCallback(Object pValue) {
                                mUserInfoModal.close();
                                //show message - request sent successfully
                                mFriendRequestSent = true;

                                //old version
                                if (mOpponent.profile.version <= 218) {
                                    mNotificationBar.show(LanguagesManager.getInstance().getString("friend_request_old_version", mOpponent.profile.getFirstName()));
                                    //send only if newer
                                } else {
                                    mNotificationBar.show(LanguagesManager.getInstance().getString("friend_request_sent"));
                                    //send connection action friend request
                                    JSONObject jsonActionMessage = JSONUtils.getObject(MessageType.CONNECTION,
                                            ConnectionType.FRIEND_REQUEST.toString());
                                    doSendMessage(jsonActionMessage);
                                }
                            }
                        };

                        if (Tools.isTourny(mMatch.mode)) {
                            showUserTournyModal();
                        } else {
                            mUserInfoModal.show(mOpponent, Tools.getString("ok"), "+" + Tools.getString("friend"), true, !denounced);
                        }

                        //otherwise show just the "ok" button
                    } else {
                        if (Tools.isTourny(mMatch.mode)) {
                            showUserTournyModal();
                        } else {
                            mUserInfoModal.show(mOpponent, Tools.getString("ok"), null, true, !denounced);
                        }
                    }

                    //CPU info
                } else {
                    mCPUInfoModal.show();
                }
            }
        });
        imageAvatar.setScale(BASE_SCALE * 0.765f);
        imageAvatar.setPosition(mOpponentFrameImage.getX() + Tools.getScreenPixels(5.5f),
                mOpponentFrameImage.getY() + Tools.getScreenPixels(17));

        //white bar for the time left
        Image whiteBarImage = new Image(AssetsHandler.getInstance().findRegion("gp_white_bar"));
        whiteBarImage.setScale(BASE_SCALE);
        whiteBarImage.setPosition(mOpponentFrameImage.getX(),
                mOpponentFrameImage.getY() - whiteBarImage.getHeight() * BASE_SCALE + Tools.getScreenPixels(12));

        Label.LabelStyle labelStyle = new Label.LabelStyle(labelsFont, Color.WHITE);

        mTimerBarOpponent = RectActorGameplay.getInstance(whiteBarImage.getWidth() * BASE_SCALE,
                whiteBarImage.getHeight() * BASE_SCALE);
        mTimerBarOpponent.setPosition(whiteBarImage.getX(), whiteBarImage.getY());

        // Starts at 30. processTimer() updates it.
        mLabelTimerOpponent = new Label(String.valueOf(30), labelStyle);
        mLabelTimerOpponent.setFontScale(BASE_SCALE);
        mLabelTimerOpponent.setPosition(whiteBarImage.getX() + (whiteBarImage.getWidth() / 2) * BASE_SCALE
                - (mLabelTimerOpponent.getWidth() * BASE_SCALE) / 2,
                whiteBarImage.getY() + (whiteBarImage.getHeight() / 2) * BASE_SCALE
                        - (mLabelTimerOpponent.getHeight() * BASE_SCALE) / 2 + Tools.getScreenPixels(3));

        // Per-density nudges to centre the timer text vertically in its bar.
        if (Tools.isMedDensity()) {
            mLabelTimerOpponent.setY(mLabelTimerOpponent.getY() - Tools.getScreenPixels(3));
        }
        if (Tools.isLowDensity()) {
            mLabelTimerOpponent.setY(mLabelTimerOpponent.getY() + Tools.getScreenPixels(5));
        }

        //name box and label
        Image nameBoxImage = new Image(AssetsHandler.getInstance().findRegion("name_box"));
        nameBoxImage.setPosition(imageAvatar.getX() - (nameBoxImage.getWidth() * BASE_SCALE) / 2 - Tools.getScreenPixels(20),
                (mOpponentFrameImage.getY() + mOpponentFrameImage.getHeight() * BASE_SCALE
                        - nameBoxImage.getHeight() * BASE_SCALE - Tools.getScreenPixels(2)));
        nameBoxImage.setScale(BASE_SCALE);

        Label.LabelStyle styleLabelName = new Label.LabelStyle(notesFont, Color.WHITE);
        String name = Tools.getFirstName(mOpponent.profile.name);

        // In Redis modes, a name denounced more than 98 times is replaced with the censored
        // placeholder.
        if (Tools.isRedis(pMode) && mOpponent.profile.denouncesName > 98) {
            name = Tools.getString("censored");
        }
        Label nameLabel = new Label(name, styleLabelName);
        nameLabel.setAlignment(Align.left);

        nameLabel.setBounds(nameBoxImage.getX() + Tools.getScreenPixels(10),
                nameBoxImage.getY() + Tools.getScreenPixels(5), (nameBoxImage.getWidth() * BASE_SCALE)
                - Tools.getScreenPixels(5),
                (nameBoxImage.getHeight() * BASE_SCALE) - Tools.getScreenPixels(5));
        nameLabel.setWrap(true);
        nameLabel.setFontScale(BASE_SCALE);

        if (Tools.isLowDensity()) {
            nameLabel.setY(nameLabel.getY() + Tools.getScreenPixels(10));
        }
        nameBoxImage.setName("nameBoxImage");
        nameLabel.setName("labelName");

        GROUP_HUD.addActor(nameBoxImage);
        GROUP_HUD.addActor(nameLabel);
        //FOR the USER AVATAR

        //frames around the user's avatar
        mUserFrameImage = new Image(mGreenFrameRegion);
        mUserFrameImage.setScale(BASE_SCALE);
        mUserFrameImage.setTouchable(Touchable.disabled);

        ClickListener listener = new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // Voice input is allowed only on the user's turn and while no mic action is
                // running.
                if (!mMatch.isUserTurn() || mMatch.doingMic) {
                    LogUtil.i("Text speech avoided...");
                    return;
                }

                // The first tap shows help and records that it was shown. Later taps start speech
                // directly.
                if (Tools.getPreferenceBool("prefs_talked_voice_help", false)) {
                    triggerTextSpeech();
                } else {
                    Preferences prefs = Tools.getPreferences();
                    prefs.putBoolean("prefs_talked_voice_help", true);
                    prefs.flush();
                    showSpeechVoiceHelp();
                }
            }
        };

        //add the image for the Avatar
        Image imageAvatarUser = new Image(Tools.getAvatarRegion(mUser.profile));

        imageAvatarUser.setScale(BASE_SCALE * 0.77f);
        mWhiteBarUserImage = new Image(AssetsHandler.getInstance().findRegion("gp_white_bar"));
        mWhiteBarUserImage.setScale(BASE_SCALE);

        // Sized from the opponent's white bar. Both bars use the same asset.
        mTimerBarUser = RectActorGameplay.getInstance(whiteBarImage.getWidth() * BASE_SCALE, whiteBarImage.getHeight() * BASE_SCALE);
        mLabelTimerUser = new Label(String.valueOf(30), labelStyle);
        mLabelTimerUser.setFontScale(BASE_SCALE);

        //create user and opponent info modals
        createModals();

        //load correct avatar
        loadFacebookAvatar(imageAvatarUser, mUser.profile, true);
        loadFacebookAvatar(imageAvatar, mOpponent.profile, false);

        // Add order sets draw order: frames are added after the avatars and timers so they draw
        // over them.
        GROUP_HUD.addActor(imageAvatarUser);
        GROUP_HUD.addActor(mWhiteBarUserImage);
        GROUP_HUD.addActor(mTimerBarUser);
        GROUP_HUD.addActor(mLabelTimerUser);
        GROUP_HUD.addActor(mUserFrameImage);
        imageAvatar.setName("avatarOpponentImage");
        GROUP_HUD.addActor(imageAvatar);
        GROUP_HUD.addActor(whiteBarImage);
        GROUP_HUD.addActor(mTimerBarOpponent);
        GROUP_HUD.addActor(mLabelTimerOpponent);
        GROUP_HUD.addActor(mOpponentFrameImage);
        imageAvatarUser.setName("avatarUserImage");

        addMenus();

        //hand groups
        mHand = new Hand(mStage, GROUP_CARDS, CARDS_SCALE, mMatch);

        mStage.addActor(GROUP_CARDS);

        // The chat is added before the HUD group in landscape and after it in portrait. This puts
        // it below or above the HUD in z-order.
        if (mIsLandscape) {
            mChat = new Chat(mStage, mMatch, mNotificationBar);
        }

        mStage.addActor(GROUP_HUD);

        if (!mIsLandscape) {
            mChat = new Chat(mStage, mMatch, mNotificationBar);
        }

        mChat.callback = new Callback() {
            @Override
            public void onCallback(Object pChatMessage) {

            }
        };

        mChat.notifCallback = new Callback() {
            @Override
            public void onCallback(Object pValue) {
                // The notification is shown for 6 seconds. The 98 is passed as a format argument
                // to the message.
                mNotificationBar.show(Tools.getString("chat_blocked", 98), 6);
            }
        };
        mChat.menuCallback = new Callback() {
            @Override
            public void onCallback(Object pValue) {
                showExitDialog();
            }
        };

        // Places the user frame above the bottom edge, raised further by the ad banner height when
        // ads are shown.
        float y = (imageAvatarUser.getHeight() * BASE_SCALE) / 2 + Tools.getScreenPixels(45);
        if (mWithAds) {
            y = y + Tools.getAdsHeight();
        }
        mUserFrameImage.setPosition(Tools.getScreenPixels(10), y + Tools.getScreenPixels(10));
        imageAvatarUser.setPosition(mUserFrameImage.getX() + Tools.getScreenPixels(5),
                mUserFrameImage.getY() + Tools.getScreenPixels(17));

        mWhiteBarUserImage.setPosition(mUserFrameImage.getX(),
                mUserFrameImage.getY() + mUserFrameImage.getHeight() * BASE_SCALE - Tools.getScreenPixels(2));
        mTimerBarUser.setPosition(mWhiteBarUserImage.getX(), mWhiteBarUserImage.getY());
        mLabelTimerUser.setPosition(mWhiteBarUserImage.getX() + (mWhiteBarUserImage.getWidth() * BASE_SCALE) / 2
                - (mLabelTimerUser.getWidth() * BASE_SCALE) / 2,
                mWhiteBarUserImage.getY() + (mWhiteBarUserImage.getHeight() * BASE_SCALE) / 2
                        - (mLabelTimerUser.getHeight() * BASE_SCALE) / 2 + Tools.getScreenPixels(2));

        if (Tools.isMedDensity()) {
            mLabelTimerUser.setY(mLabelTimerUser.getY() - Tools.getScreenPixels(2));
        }
        if (Tools.isLowDensity()) {
            mLabelTimerUser.setY(mLabelTimerUser.getY() + Tools.getScreenPixels(5));
        }

        // Landscape moves both avatar blocks into the side menu. This needs "base_gameplay_menu",
        // which addMenus() created above, or menuBase is null.
        if (mIsLandscape) {
            if (mWithAds) {
                Tools.getAdsHeight();
            }
            Group menuBase = (Group) mStage.getRoot().findActor("base_gameplay_menu");

            mUserFrameImage.setPosition((menuBase.getX() - mOpponentFrameImage.getWidth() * BASE_SCALE)
                    + Tools.getScreenPixels(20), menuBase.getY());

            if (!Tools.keepAspectRatio()) {
                mUserFrameImage.setPosition(menuBase.getX() + Tools.getScreenPixels(20),
                        menuBase.getY() + mUserFrameImage.getHeight() / 2 + Tools.getScreenPixels(35));
            }
            mOpponentFrameImage.setPosition(mUserFrameImage.getX(), mStage.getHeight() - (mOpponentFrameImage.getHeight() * BASE_SCALE)
                    + Tools.getScreenPixels(1));
            if (!Tools.keepAspectRatio()) {
                mOpponentFrameImage.setX(mUserFrameImage.getX() + Tools.getScreenPixels(5));
            }
            imageAvatar.setPosition(mOpponentFrameImage.getX() + Tools.getScreenPixels(5),
                    mOpponentFrameImage.getY() + Tools.getScreenPixels(15));
            // In landscape the name box and label use a fixed 0.6 scale instead of BASE_SCALE.
            nameBoxImage.setScale(0.6f);
            nameBoxImage.setPosition(
                    (mOpponentFrameImage.getX() + (mOpponentFrameImage.getWidth() / 2) * BASE_SCALE)
                            - (nameBoxImage.getWidth() * 0.6f) - Tools.getScreenPixels(10),
                    mOpponentFrameImage.getY() + mOpponentFrameImage.getHeight() * BASE_SCALE - nameBoxImage.getHeight() * 0.6f);

            nameLabel.setFontScale(0.6f);

            nameLabel.setBounds(nameBoxImage.getX() + Tools.getScreenPixels(10),
                    nameBoxImage.getY() + Tools.getScreenPixels(5), (nameBoxImage.getWidth() * 0.6f)
                    - Tools.getScreenPixels(5),
                    (nameBoxImage.getHeight() * 0.6f) - Tools.getScreenPixels(5));
            whiteBarImage.setPosition(mOpponentFrameImage.getX(),
                    mOpponentFrameImage.getY() - whiteBarImage.getHeight() * BASE_SCALE + Tools.getScreenPixels(12));
            mTimerBarOpponent.setPosition(whiteBarImage.getX(), whiteBarImage.getY());
            mLabelTimerOpponent.setPosition(whiteBarImage.getX() + (whiteBarImage.getWidth() * BASE_SCALE) / 2
                    - (mLabelTimerOpponent.getWidth() * BASE_SCALE) / 2,
                    whiteBarImage.getY() + (whiteBarImage.getHeight() * BASE_SCALE) / 2
                            - (mLabelTimerOpponent.getHeight() * BASE_SCALE) / 2 + Tools.getScreenPixels(3.5f));
            imageAvatarUser.setPosition(mUserFrameImage.getX() + Tools.getScreenPixels(5),
                    mUserFrameImage.getY() + Tools.getScreenPixels(15));

            mWhiteBarUserImage.setPosition(mUserFrameImage.getX(),
                    mUserFrameImage.getY() + mUserFrameImage.getHeight() * BASE_SCALE - Tools.getScreenPixels(2));
            mTimerBarUser.setPosition(mWhiteBarUserImage.getX(), mWhiteBarUserImage.getY());
            mLabelTimerUser.setPosition(mWhiteBarUserImage.getX() + (mWhiteBarUserImage.getWidth() * BASE_SCALE) / 2
                    - (mLabelTimerUser.getWidth() * BASE_SCALE) / 2,
                    mWhiteBarUserImage.getY() + (mWhiteBarUserImage.getHeight() * BASE_SCALE) / 2
                            - (mLabelTimerUser.getHeight() * BASE_SCALE) / 2 + Tools.getScreenPixels(4));
        }

        // Turn timer bars are only shown in multiplayer.
        if (!Tools.isMultiplayer(mMatch.mode)) {
            mWhiteBarUserImage.setVisible(false);
            whiteBarImage.setVisible(false);
        }
        nameBoxImage.setTouchable(Touchable.disabled);

        if (Tools.isMultiplayer(mMatch.mode)) {

        }

        if (Tools.isRedis(mMatch.mode)) {
            checkIfUsersAreFriends();
        }

        updateChatIcon();

        addBottomBanners();

        //DRAG LISTENER
        mDragCardListener = new DragListener() {
            private float xStart;
            private float yStart;

            @Override
            public void dragStart(InputEvent event, float x, float y, int pointer) {
                Vector3 touch = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
                mStage.getCamera().unproject(touch);
                xStart = touch.x;
                yStart = touch.y;

                super.dragStart(event, x, y, pointer);
            }
            public void drag(InputEvent event, float x, float y, int pointer) {
                Group group = (Group) event.getListenerActor();
                Card card = mUser.getCardFromRegion(group);
                // Cards already played, or any card at the end of a round, can't be dragged.
                if (card == null || card.playedInHand > 0 || mMatch.endOfRound) return;

                Vector3 touch = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
                mStage.getCamera().unproject(touch);

                float deltaX = touch.x - xStart;
                float deltaY = touch.y - yStart;

                //not a drag up allowed
                if (touch.y > yStart && mOrejeo) return;

                xStart = touch.x;
                yStart = touch.y;

                // Orejeo slides the third card down, then the second, and opens the cards once the
                // second card passes 20 px below its rest position. The third card is checked
                // against 30 px below its own rest position.
                if (mOrejeo) {
                    //downward movement
                    //validates 2nd card
                    float initialValue2 = INITIAL_Y_CARD_THREE - Tools.getScreenPixels(30);
                    float initialValue3 = INITIAL_Y_CARD_TWO - Tools.getScreenPixels(20);
                    if (initialValue2 > mCardUserThree.getY() + deltaY) {
                        mCardUserTwo.setPosition(mCardUserTwo.getX(),
                                mCardUserTwo.getY() + deltaY);
                    } else if (mCardUserTwo.getY() + deltaY < initialValue3) {
                        openCards();
                    } else {
                        mCardUserThree.setPosition(mCardUserThree.getX(),
                                mCardUserThree.getY() + deltaY);
                    }
                } else {
                    group.setPosition(group.getX() + deltaX, group.getY() + deltaY);
                }
            }

            @Override
            public void dragStop(InputEvent event, float x, float y, int pointer) {
                dragStopped(event, x, y, false);
            }
        };

        //hack for double click
        mDoubleClick = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // A double tap on the user's turn plays the card, just as dropping it would. A
                // single tap during orejeo reveals the cards.
                if (getTapCount() == 2 && mMatch.isUserTurn()) {
                    dragStopped(event, x, y, true);
                } else if (getTapCount() == 1 && mOrejeo) {
                    openCards();
                }
            }
        };

        if (Tools.isTourny(mMatch.mode)) {
            loadTournyData();
        }

        updateViewPoints();

        // Points are applied after the first updateViewPoints(), so a restored match redraws with
        // the saved scores.
        if (mMatch.gameState != null) {
            //set points for both players
            mUser.points = mMatch.gameState.pointsUser;
            mOpponent.points = mMatch.gameState.pointsOpponent;
            updateViewPoints();
        }

        mFirstTime = true;

        listenMessages();

        //deal 3 cards
        deal();

        mHUDStage = new SingleTouchStage(Tools.getViewport());
        // A transparent strip 127 px wide and stage-high, starting above the ad banner. Tapping it
        // closes the chat and turns itself off again. It is only added in portrait.
        mInvisibleRect = new OverlayerActor(0, Tools.getAdsHeight(), Tools.getScreenPixels(127), mStage.getHeight(),
                new Color(0, 0, 0, 0));
        mInvisibleRect.setName("invisible_rect");
        mInvisibleRect.setPosition(0, Tools.getAdsHeight());
        mInvisibleRect.setWidth(Tools.getScreenPixels(127));
        mInvisibleRect.setHeight(mStage.getHeight());
        mInvisibleRect.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                mChat.hide();
                mInvisibleRect.setTouchable(Touchable.disabled);
            }
        });
        if (!mIsLandscape) {
            mHUDStage.addActor(mInvisibleRect);
        }
    }
}
