package com.lordalin.truco.screens.gameplay;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.ActionMessage;
import com.lordalin.truco.model.Chat;
import com.lordalin.truco.model.Hand;
import com.lordalin.truco.model.ImageCard;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Notes;
import com.lordalin.truco.model.Opponent;
import com.lordalin.truco.model.RectActorGameplay;
import com.lordalin.truco.model.TournamentData;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.BaseMenu;
import com.lordalin.truco.model.menu.EnvidoMenuBar;
import com.lordalin.truco.model.menu.FlorMenuBar;
import com.lordalin.truco.model.menu.ResponseMenuBar;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.CPUInfoModal;
import com.lordalin.truco.screens.modals.DealModal;
import com.lordalin.truco.screens.modals.DenounceModal;
import com.lordalin.truco.screens.modals.DisconnectedModal;
import com.lordalin.truco.screens.modals.EndOfMatchModal;
import com.lordalin.truco.screens.modals.EnvidoModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.OverlayerActor;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.ui.RectActor;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.ui.SmokeActor;
import com.lordalin.truco.utils.Callback;
import java.util.ArrayList;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.enums.ConnectionType;
import com.lordalin.truco.enums.Gender;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.Deck;
import com.lordalin.truco.model.GameState;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;
import org.json.JSONObject;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.lordalin.shot.Shot;
import com.lordalin.truco.enums.Tag;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.utils.ImageUtils;
import com.lordalin.truco.utils.RankingUtils;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import java.net.URL;
import java.util.Iterator;
import com.badlogic.gdx.audio.Sound;
import com.lordalin.truco.enums.DenounceEnum;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.menu.BaseMenuBar;
import com.lordalin.truco.model.menu.BaseMenuFlorBar;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.SpeechUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.lordalin.truco.enums.CasualAction;
import com.lordalin.truco.model.DelayMessage;
import com.lordalin.truco.model.TalkMessage;
import com.eclipsesource.json.Json;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.DelayAction;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.lordalin.truco.model.OpponentMessage;
import java.util.TimerTask;
import com.lordalin.truco.model.MatchSecurity;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.lordalin.truco.ui.CardSprite;
import com.lordalin.truco.utils.CardUtils;
import com.lordalin.truco.model.TextMessage;
import com.lordalin.truco.enums.CardRank;
import com.lordalin.truco.enums.CardSuit;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.GL20;

public class GameplayScreen extends BaseScreen implements InputProcessor {
    /**
     * Layout scales shared as statics by every instance. The constructor lowers all three for
     * landscape (0.89, 0.75 and 0.48), and nothing here sets them back, so they carry over to
     * later screens in the same process.
     */
    public static float BASE_SCALE = 1.0f;
    public static float CARDS_SCALE = 1.0f;
    public static float CARDS_TABLE_SCALE = 0.65f;
    /**
     * Resting positions of the user's three cards. setupCardsCoordinates recomputes them for the
     * current layout, stacked or fanned. Dealing moves the cards up to these y values, and
     * placeCardInOriginalPosition and openCards move them back here.
     */
    public static float INITIAL_X_CARD_ONE;
    public static float INITIAL_X_CARD_THREE;
    public static float INITIAL_X_CARD_TWO;
    public static float INITIAL_Y_CARD_ONE;
    public static float INITIAL_Y_CARD_THREE;
    public static float INITIAL_Y_CARD_TWO;
    /**
     * Read from preferences in the constructor; deal() copies it into mOrejeo at the start of
     * every round, so each hand starts stacked when the preference is on.
     */
    public static boolean INIT_OREJEO;
    public static final float DEAL_SPEED = 0.3f;

    /**
     * Seconds checkOpponentInPlaying waits for the opponent to appear in the playing list before
     * the match is given to the user as an opponent abandon.
     */
    private static final int MAX_TIMEOUT_OPP_ARRIVAL = 20;
    private static final float MAIN_DELAY = 0.5f;
    private static final int DEALING_WAITING_TIME = 30;
    private static final float DEFAULT_MIC_DELAY = 1.5f;
    /**
     * Turn countdown in seconds, set to 30 on each turn change and deal. processTimer decrements
     * it once per stage second and lets it go below zero; timeOver uses the negative values down
     * to -20 as a grace period. A TIMER_REQUEST message overwrites it with the peer's number, and
     * resumeGame subtracts the seconds spent paused.
     */
    public int mRemainingTime;

    /**
     * Second stage drawn after mStage, so it is on top. It holds only the invisible strip that
     * closes the chat in portrait, and show() puts it first in the input multiplexer so it gets
     * touches before the game stage.
     */
    private final SingleTouchStage mHUDStage;
    /**
     * Transparent strip over the left edge; touchable only while the chat is open, so that one tap
     * outside the chat hides it.
     */
    private final OverlayerActor mInvisibleRect;
    /**
     * Counts app pauses in Redis matches; doEndOfMatchCallback resets it for a rematch.
     */
    private int mTimesPaused;
    /**
     * Seconds left for a multiplayer card exchange. startDealingTimer sets it to 30 and ticks it
     * down once per second, the dealing side adds 5 after sending, and at 0 dealingTimeIsOver ends
     * the match.
     */
    private int mRemainingDealingTime;
    Timer.Task exitTimer;
    /**
     * tournamentExit is set by closeScreen on one mode branch; from then on updatePrizeTournament
     * does nothing, so leaving the screen does not change the played count.
     */
    boolean tournamentExit, firstTime;
    /**
     * Per-frame delta sums, each throttling one periodic check: deltaSumStage drives processTimer
     * once a second, deltaSum the bluetooth queue poll, deltaSumLatency the connection check,
     * deltaSumDealing the card-cache check, and the two Playing sums the wait for the opponent.
     */
    private float deltaSumPlaying;
    private float deltaSumPlayingOne;
    private float deltaSum;
    private float deltaSumStage;
    private float deltaSumLatency;
    private float deltaSumDealing;
    /**
     * Remember which frame updateUserFrame last set, so that the switch to green, which also
     * resets the clock, runs once per change and not on every frame.
     */
    private boolean isRed, isGreen;
    private int timoutOppArrival;
    private Timer mDealingTimer;
    /**
     * False until the opponent's presence is settled. While false in multiplayer, processTimer
     * does not count down and checkOpponentInPlaying keeps polling; deal() sets it true for every
     * path that deals straight away.
     */
    private boolean mProcessedOpponentPlaying;
    /**
     * True while a multiplayer card exchange is in progress. It blocks a second
     * dealMultiplayerCards, stops the clock, makes the back key do nothing and keeps pauseGame
     * from reporting a disconnection.
     */
    private boolean mWaitingCards;
    /**
     * Wall-clock time of the last pause; resumeGame subtracts the elapsed seconds from the turn
     * clock.
     */
    private long mPausedTime;
    // What leaving the match took from the total points and from the weekly ranking, given back
    // on resume.
    private int mPointsTaken, mWeeklyPointsTaken;
    /**
     * checkDealingCards only polls while this is true; processMultiplayerCards clears it once the
     * cards are in.
     */
    private boolean mUpdatingDealing;
    private boolean mFriendRequestSent;
    /**
     * Layer groups, added to mStage in the order table, cards, HUD, so HUD actors draw over the
     * cards and the cards over the table.
     */
    private Group GROUP_TABLE, GROUP_CARDS, GROUP_HUD;
    /**
     * One of these is put into mEnvidoModal.callback before the modal is shown; it picks which
     * side's continuation runs after an envido or flor result, user-answered or opponent-answered.
     */
    private Callback<Object> mCallbackEnvidoOpponent, mCallbackEnvidoUser,
            mCallbackFlorOpponent, mCallbackFlorUser;
    /**
     * A BaseMenuFlorBar when the match is played with flor, otherwise a BaseMenuBar; chosen once
     * in addMenus.
     */
    private BaseMenu mBaseMenuBar;
    private TournamentData mOppTournamentData;
    private EnvidoMenuBar mEnvidoMenuBar;
    /**
     * True while the user's three cards lie stacked. Cards cannot be played in this state;
     * dragging down or a single tap calls openCards, which fans them out and clears the flag.
     */
    private boolean mOrejeo;
    private DealModal mDealModal;
    private CPUInfoModal mCPUInfoModal;
    /**
     * Set when the peer sends REMATCH_CANCELLED; the rematch button and the dealing timer then
     * show the rematch-cancelled modal instead of dealing.
     */
    private boolean mRematchCancelled;
    /**
     * Card actions already sent in this round. dragStopped ignores a card whose action is listed
     * here, and deal() clears the list.
     */
    private ArrayList<TrucoAction> mActionsSending;
    private RectActor mBlackRect;
    /**
     * Set when the rematch path showed an interstitial; resume() then runs the rematch instead of
     * popping the screen.
     */
    protected boolean mInterAd;
    private boolean mWithAds;
    private Stage mStage;

    /**
     * Set when a match was cancelled or could not be set up; pauseGame and resumeGame then do
     * nothing beyond hiding or showing the banner.
     */
    private boolean mMatchCoulntStart;
    /**
     * The voice clip currently speaking and when it started. Several places wait mVoiceLength
     * minus the milliseconds since mVoiceTimer before acting, so UI changes follow the end of the
     * clip; mVoiceLength is in milliseconds, as it is compared with System.currentTimeMillis
     * differences.
     */
    private String mVoiceFile;
    private long mVoiceLength;
    private long mVoiceTimer;
    /**
     * Keeps to one the threads that read the bluetooth message queue at a time.
     */
    protected boolean mCheckingMessages;
    /**
     * Set by executeTalkedVoice so that doActionMenuUser does not play the voice clip again for an
     * action the user just spoke; doActionMenuUser clears it.
     */
    protected boolean mExecutingSpeech;
    /**
     * Raw CARDS messages waiting for the host to parse them: the first goes to slot 0 and the next
     * to slot 1. doDeal empties both slots.
     */
    public String[] mLocalCardsCache;
    protected boolean mAreFriends;

    private boolean mIsLandscape;
    private User mUser;
    private EndOfMatchModal mEofMatchModal;
    private User mOpponent;
    /**
     * The user's real name while tournament mode shows the tournament's name instead; hide() puts
     * it back.
     */
    private String mCachedName;
    /**
     * Opponent card actors on the table, in the order they were played. Placing a third card, for
     * either side, reads index 1 as the opponent's second card.
     */
    private ArrayList<ImageCard> mOpponentImageCards;
    private Match mMatch;
    /**
     * ActionMessages whose display time is over. updateMessagesView executes all of them together
     * once the opponent queue is empty, then clears the list.
     */
    private ArrayList<ActionMessage> mActionMessages;
    /**
     * Lets a CPU opponent post at most one taunt bubble per match; showEndOfMatch sets it back to
     * true.
     */
    private boolean mGozarActionFlag;
    private ResponseMenuBar mResponseMenuBar;
    private FlorMenuBar mFlorMenuBar;
    private TextureRegionDrawable mGreenFrameRegion;
    private TextureRegionDrawable mRedFrameRegion;
    private LoadingModal mLoadingModal;
    private TextureRegionDrawable mYellowFrameRegion;
    /**
     * Timer bar colours built from 8-bit components divided by 255; for example red is 197/255,
     * about 0.77.
     */
    private Color YELLOW_COLOR;
    private Color RED_COLOR;
    private Color GREEN_COLOR;
    private Image mBackgroundImage;
    private GenericModal mAdsModal;
    private Opponent mOpponentImage;
    private Image mTableImage;
    private Notes mNotes;
    private SmokeActor mSmokeActor;
    /**
     * Number of hand messages processGameCards has parsed in this exchange; the second one ends
     * the wait. deal() resets it.
     */
    private int mCountDeals;
    private ImageCard mCardUserTwo;
    private ImageCard mCardUserThree;
    private ImageCard mCardUserOne;
    /**
     * Anchors for the played cards: mTableX is the left edge and mTableY the baseline used by both
     * players' card placement.
     */
    private float mTableY;
    private NotificationsBar mNotificationBar;
    /**
     * Unread chat messages. Any value above zero shows the alert icon; opening the chat sets it
     * back to 0.
     */
    private int mUnreadAlerts;
    private float mTableX;
    private DisconnectedModal mDisconnectedOppModal;
    private UserInfoModal mUserInfoModal;
    private GenericModal mGenericModal;
    private EnvidoModal mEnvidoModal;
    private ImageButton mBtnMenu;
    private TextureRegionDrawable mChatAlertRegion;
    private TextureRegionDrawable mChatRegion;
    private DenounceModal mDenounceModal;
    /**
     * Counts speech input that failed the language check. Values 0 to 10 pick the numbered
     * speech_insult_ strings; after that a single generic string is used.
     */
    private int mInsultCounter;
    private Image mOpponentFrameImage;
    private RectActorGameplay mTimerBarOpponent;
    private Label mLabelTimerOpponent;
    private Image mUserFrameImage;
    private Image mWhiteBarUserImage;
    private RectActorGameplay mTimerBarUser;
    private Label mLabelTimerUser;
    private Hand mHand;
    private Chat mChat;
    private DragListener mDragCardListener;
    private ClickListener mDoubleClick;
    private boolean mFirstTime;
    /**
     * Consecutive turns played by the clock. Any menu tap or card play resets it; doDeal shows a
     * warning when it is 3, and doAutomaticMove abandons the match on the fourth.
     */
    private int mAutomaticMoves;
    /**
     * True while a Redis card play waits for the previous send to finish. It blocks further card
     * drags, pauses the timer bar and keeps the user's frame red.
     */
    private boolean mActionCardOn;
    /**
     * Set from the Playing_Check tag-list callback when the opponent's id appears;
     * checkOpponentInPlaying reads it to start the card exchange.
     */
    private boolean mOpponentPlaying;
    private Thread mDealThread;
    /**
     * Set once an error modal is shown. The clock stops, the back key is swallowed, and a second
     * error closes the screen at once.
     */
    private boolean mAppCrashed;
    private Group mMessageGroup;
    private Label mPhraseLabel;
    /**
     * Chooses the text timeOver shows during a silence: the user's own lost signal or the
     * opponent's. It is set from the connection state when the clock reaches -5.
     */
    private boolean mUserDisconnected;


    /**
     * Builds the whole screen in a fixed order: match rules and the Match object, table and
     * decorations, opponent and user HUD, modals, menus, hand and chat, then listeners and the
     * first deal. deal() uses the menus, modals and timer labels, so it runs only after all of
     * them exist; the HUD stage is built last because it only serves the chat.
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

        // Clears the shared send flag so that a send left pending by an earlier screen does not
        // block every menu callback in this match.
        JedisService.isSendingMessage = false;
        LocalCache.FIRST_SHOWN = false;

        Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
        GROUP_TABLE = new Group();
        GROUP_CARDS = new Group();
        GROUP_CARDS.setName("GROUP_CARDS");
        GROUP_HUD = new Group();

        mActionsSending = new ArrayList<TrucoAction>();

        mWithAds = Tools.showAds();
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
        // Stage subclass whose act drives the game clock. Deltas are added until the sum passes 1
        // second; then processTimer runs and the sum restarts at 0 without the remainder, so each
        // tick takes a little over a second (at 60 fps about 61 frames).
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
        // Two empty slots, one per hand, for the CARDS messages the host receives.
        mLocalCardsCache = new String[2];
        mLocalCardsCache[0] = null;
        mLocalCardsCache[1] = null;
        mIsLandscape = Tools.isLandscape();

        // Landscape shrinks the table, the hand and the played cards, and these statics then stay
        // lowered.
        if (mIsLandscape) {
            BASE_SCALE = 0.89f;
            CARDS_SCALE = 0.75f;
            CARDS_TABLE_SCALE = 0.48f;
        }

        mUser = pUser;
        mOpponent = pOpponent;

        // Tournament play shows the tournament's name in place of the user's; the real name is
        // kept in mCachedName for hide().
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

        // A multiplayer guest uses the opponent's settings, so both sides play to the same total
        // and flor rule; the host, or a single player, uses the user's own profile.
        if (Tools.isMultiplayer(pMode) && !iAmHost) {
            toPoints = mOpponent.profile.toThirty ? 30 : 15;
            flor = mOpponent.profile.flor;
        } else {
            toPoints = mUser.profile.toThirty ? 30 : 15;
            flor = mUser.profile.flor;
        }

        // In both tournament modes flor and 30-point games are on only when both players enabled
        // them and both profiles report version 314 or later; any other combination falls back to
        // no flor and 15 points. Friends tournaments then override both from the shared
        // tournament.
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

        mGozarActionFlag = true;

        //match state, floor, points, etc
        mMatch.gameState = null;

        //restore the state
        if (Tools.isNationalTour(pMode)) {
            // Only the national tour looks for a saved game; every other mode starts with no
            // state.
            mMatch.gameState = GameState.obtain();
        }
        //if there is state
        LogUtil.i("GAME STATE ********** : " + mMatch.gameState);
        // A saved state decides the target points and the flor rule, replacing what the profiles
        // chose above.
        if (mMatch.gameState != null) {
            mMatch.totalPoints = mMatch.gameState.total;
            mMatch.withFlor = mMatch.gameState.flor;
        }

        // False only when there is a saved state to apply. deal() then restores it instead of
        // rotating the hand, and sets this true afterwards so the restore happens once.
        mMatch.restoredState = (mMatch.gameState != null) ? false : true;

        mGreenFrameRegion = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("green_frame"));
        mRedFrameRegion = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("red_frame"));
        mYellowFrameRegion = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("yellow_frame"));

        mMatch.users.add(mUser);
        mMatch.users.add(mOpponent);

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
        // Anchors the scaled background to the top edge: y is the stage height minus the scaled
        // height.
        mBackgroundImage.setPosition(0, mStage.getHeight() - (mBackgroundImage.getHeight() * BASE_SCALE));
        mBackgroundImage.setName("background_image");
        mStage.addActor(mBackgroundImage);

        //for cuyo and patagonia - add grass
        if (RegionEnum.CUYO.equals(tableRegion) && !mIsLandscape) {
            // Grass only in portrait, for regions unified to CUYO.
            Image grassImage = new Image(AssetsHandler.getInstance().findRegion("grass"));
            GROUP_TABLE.addActor(grassImage);
        }

        // The opponent figure exists only in portrait; every later use checks it for null.
        if (!mIsLandscape) {
            mOpponentImage = new Opponent(mStage, GROUP_TABLE, pRegion);
        }

        //add the table with right scale
        mTableImage = new Image(AssetsHandler.getInstance().findRegion(tableRegion.toString().toLowerCase() + "_table"));
        mTableImage.setScale(BASE_SCALE);
        // The table sits 90 screen pixels below the top-anchored position; landscape raises it
        // again by 95 further down.
        mTableImage.setPosition(0, mStage.getHeight() - (mTableImage.getHeight() * BASE_SCALE) - Tools.getScreenPixels(90));
        mTableImage.setName("table_image");
        GROUP_TABLE.addActor(mTableImage);

        mNotes = new Notes(mStage, GROUP_TABLE, mMatch);

        //add the drink
        Image drinkImage = new Image(AssetsHandler.getInstance().findRegion(tableRegion.toString().toLowerCase() + "_drink"));
        drinkImage.setScale(BASE_SCALE);
        drinkImage.setName("drink_image");
        // The drink is placed relative to the score notes, so Notes must be created first.
        drinkImage.setPosition(-(drinkImage.getWidth() * BASE_SCALE) / 4 + Tools.getScreenPixels(15), mNotes.getY() -
                (drinkImage.getHeight() * BASE_SCALE) / 2 + Tools.getScreenPixels(22));
        GROUP_TABLE.addActor(drinkImage);

        mSmokeActor = new SmokeActor(tableRegion);
        mSmokeActor.setPosition(drinkImage.getX() + Tools.getScreenPixels(55), drinkImage.getY()
                + ((drinkImage.getHeight() * BASE_SCALE) / 2) + Tools.getScreenPixels(70));
        GROUP_TABLE.addActor(mSmokeActor);

        // The smoke animation is turned off on low-density devices and on iOS.
        if (Tools.isLowDensity() || Tools.isIOS()) {
            mSmokeActor.turnOff();
        }
        mStage.addActor(GROUP_TABLE);

        // Landscape adds a darkened menu background to the right of the table and a shadow strip
        // along its left edge.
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
        // Left edge of the played-card area: a strip of tableWidth centred in the scaled
        // background, moved 135 screen pixels left, and 30 back right in landscape.
        mTableX = (mBackgroundImage.getWidth() * BASE_SCALE - tableWidth) / 2 - Tools.getScreenPixels(135);
        if (mIsLandscape) {
            mTableX += Tools.getScreenPixels(30);
        }
        mUnreadAlerts = 0;

        mBtnMenu = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(
                "menu_icon")),
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(
                        "menu_icon_over")));
        // The menu button only opens the exit dialog; its rules are in showExitDialog.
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
        // The badge is cleared before the availability check, so a tap while the Redis connection
        // is down still clears the alert but opens no chat.
        chatIcon.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();

                mUnreadAlerts = 0;
                updateChatIcon();

                if (!JedisService.isShotAvailable() && Tools.isRedis(mMatch.mode)) {
                    return;
                }

                // The strip becomes touchable while the chat is open, so a tap beside the chat
                // closes it.
                mInvisibleRect.setTouchable(Touchable.enabled);
                mChat.show();
            }
        });

        // In landscape both icons are hidden; the chat's own menuCallback reaches the exit dialog
        // there.
        if (mIsLandscape) {
            chatIcon.setVisible(false);
            mBtnMenu.setVisible(false);
        }

        createMessageView();

        mBtnMenu.setPosition(mStage.getWidth() - mBtnMenu.getWidth() / 2,
                mNotes.getY() - mBtnMenu.getHeight() * 2 + Tools.getScreenPixels(25));

        chatIcon.setPosition(mStage.getWidth() - chatIcon.getWidth() + Tools.getScreenPixels(15),
                mBtnMenu.getY() + Tools.getScreenPixels(100));

        mBtnMenu.setName("btn_menu");
        GROUP_HUD.addActor(mBtnMenu);
        GROUP_HUD.addActor(chatIcon);

        // Without a stored avatar the opponent gets a default image picked by gender; any value
        // other than the male one gets the woman's image.
        TextureRegion userProfile = Tools.getAvatarRegion(mOpponent.profile);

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
        // Opponent avatar tap. In multiplayer it opens the profile, with a friend button only when
        // the two are not friends, no request was sent yet, the device is not iOS and the opponent
        // is not a guest; the denounce option is offered only if this device has not reported the
        // opponent before. Public tourny matches show the tournament card instead. CPU matches
        // show the CPU info modal.
        imageAvatar.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                if (Tools.isMultiplayer(mMatch.mode)) {
                    Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
                    boolean denounced = prefs.getBoolean("prefs_denounce_key_" + mOpponent.profile.emailId, false);

                    //dont show plus when it's guest user
                    if (!mAreFriends && !mFriendRequestSent && !Tools.isIOS() && !mOpponent.profile.isGuest()) {
                        //set callback after clicking +
                        mUserInfoModal.negativeCallback = new Callback() {
                            // Runs when the user taps the friend button: the modal closes and
                            // mFriendRequestSent stops the button from being offered again.
                            @Override
                            public void onCallback(Object pValue) {
                                mUserInfoModal.close();
                                //show message - request sent successfully
                                mFriendRequestSent = true;

                                //old version
                                if (mOpponent.profile.version <= 218) {
                                    // Opponents on version 218 or older only produce a notice for
                                    // the user; no request message is sent to them.
                                    mNotificationBar.show(LanguagesManager.getInstance().getString("friend_request_old_version", mOpponent.profile.getFirstName()));
                                    //send only if newer
                                } else {
                                    // Newer opponents get a FRIEND_REQUEST connection message,
                                    // which their side handles in processConnectionMessage.
                                    mNotificationBar.show(LanguagesManager.getInstance().getString("friend_request_sent"));
                                    //send connection action friend request
                                    JSONObject jsonActionMessage = JSONUtils.getObject(MessageType.CONNECTION,
                                            ConnectionType.FRIEND_REQUEST.toString());
                                    doSendMessage(jsonActionMessage);
                                }
                            }
                        };

                        // In public tourny matches the avatar shows the opponent's tournament
                        // data, and only when it was loaded.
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
        // The avatar is drawn at 0.765 of the base scale so it fits inside the frame.
        imageAvatar.setScale(BASE_SCALE * 0.765f);
        imageAvatar.setPosition(mOpponentFrameImage.getX() + Tools.getScreenPixels(5.5f),
                mOpponentFrameImage.getY() + Tools.getScreenPixels(17));

        //white bar for the time left
        Image whiteBarImage = new Image(AssetsHandler.getInstance().findRegion("gp_white_bar"));
        whiteBarImage.setScale(BASE_SCALE);
        whiteBarImage.setPosition(mOpponentFrameImage.getX(),
                mOpponentFrameImage.getY() - whiteBarImage.getHeight() * BASE_SCALE + Tools.getScreenPixels(12));

        Label.LabelStyle labelStyle = new Label.LabelStyle(labelsFont, Color.WHITE);

        // The timer bar starts at the white bar's full scaled width; updateTimerBars shrinks it
        // from there.
        mTimerBarOpponent = RectActorGameplay.getInstance(whiteBarImage.getWidth() * BASE_SCALE,
                whiteBarImage.getHeight() * BASE_SCALE);
        mTimerBarOpponent.setPosition(whiteBarImage.getX(), whiteBarImage.getY());

        // Timer labels start at 30, the same value deal() gives the clock.
        mLabelTimerOpponent = new Label(String.valueOf(30), labelStyle);
        mLabelTimerOpponent.setFontScale(BASE_SCALE);
        mLabelTimerOpponent.setPosition(whiteBarImage.getX() + (whiteBarImage.getWidth() / 2) * BASE_SCALE
                - (mLabelTimerOpponent.getWidth() * BASE_SCALE) / 2,
                whiteBarImage.getY() + (whiteBarImage.getHeight() / 2) * BASE_SCALE
                        - (mLabelTimerOpponent.getHeight() * BASE_SCALE) / 2 + Tools.getScreenPixels(3));

        // Small vertical corrections for medium- and low-density screens.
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

        // In Redis matches a name denounced more than 98 times is replaced with the censored text.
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
                if (!mMatch.isUserTurn() || mMatch.doingMic) {
                    LogUtil.i("Text speech avoided...");
                    return;
                }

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

        mTimerBarUser = RectActorGameplay.getInstance(whiteBarImage.getWidth() * BASE_SCALE, whiteBarImage.getHeight() * BASE_SCALE);
        mLabelTimerUser = new Label(String.valueOf(30), labelStyle);
        mLabelTimerUser.setFontScale(BASE_SCALE);

        //create user and opponent info modals
        createModals();

        //load correct avatar
        loadFacebookAvatar(imageAvatarUser, mUser.profile, true);
        loadFacebookAvatar(imageAvatar, mOpponent.profile, false);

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

        // Menu bars are created here, before the hand and before the landscape layout below.
        addMenus();

        //hand groups
        mHand = new Hand(mStage, GROUP_CARDS, CARDS_SCALE, mMatch);

        // Cards are added after the table group and before the HUD group, so they draw between the
        // two.
        mStage.addActor(GROUP_CARDS);

        // The chat is created before GROUP_HUD is added in landscape and after it in portrait, so
        // anything it adds to mStage on construction lies under the HUD in landscape and over it
        // in portrait.
        if (mIsLandscape) {
            mChat = new Chat(mStage, mMatch, mNotificationBar);
        }

        mStage.addActor(GROUP_HUD);

        if (!mIsLandscape) {
            mChat = new Chat(mStage, mMatch, mNotificationBar);
        }

        // Chat hooks: a blocked chat shows a notice for 6 seconds, and the chat's menu entry opens
        // the exit dialog.
        mChat.callback = new Callback() {
            @Override
            public void onCallback(Object pChatMessage) {

            }
        };

        mChat.notifCallback = new Callback() {
            @Override
            public void onCallback(Object pValue) {
                mNotificationBar.show(Tools.getString("chat_blocked", 98), 6);
            }
        };
        mChat.menuCallback = new Callback() {
            @Override
            public void onCallback(Object pValue) {
                showExitDialog();
            }
        };

        // The user's avatar sits above the bottom edge by half its scaled height plus 45 screen
        // pixels, raised by the ad banner height when ads are shown.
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

        // Landscape places both avatars, name box, white bars and timer labels in the side panel,
        // using the actor named base_gameplay_menu as anchor.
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

        // Timer bars only matter in multiplayer; against the CPU the white bars are hidden.
        if (!Tools.isMultiplayer(mMatch.mode)) {
            mWhiteBarUserImage.setVisible(false);
            whiteBarImage.setVisible(false);
        }
        nameBoxImage.setTouchable(Touchable.disabled);

        if (Tools.isMultiplayer(mMatch.mode)) {

        }

        // Only Redis matches check the friends list.
        if (Tools.isRedis(mMatch.mode)) {
            checkIfUsersAreFriends();
        }

        updateChatIcon();

        addBottomBanners();

        //DRAG LISTENER
        mDragCardListener = new DragListener() {
            // Drag handling for the user's cards. Positions come from unprojecting the raw pointer
            // through the stage camera rather than the listener's local x and y, and each step
            // moves the card by the difference from the previous pointer position.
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
                // Cards already played, and any card after the round ended, cannot be dragged.
                if (card == null || card.playedInHand > 0 || mMatch.endOfRound) return;

                Vector3 touch = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
                mStage.getCamera().unproject(touch);

                float deltaX = touch.x - xStart;
                float deltaY = touch.y - yStart;

                //not a drag up allowed
                if (touch.y > yStart && mOrejeo) return;

                // The reference point moves on every accepted step, so deltas are per event and
                // not measured from the drag start; a rejected upward step on a stacked hand
                // leaves it unchanged.
                xStart = touch.x;
                yStart = touch.y;

                // Stacked hand: when card three would end more than 30 screen pixels below its
                // rest y, card two follows the drag instead. While card three is still within that
                // limit, a step that would put card two more than 20 pixels below its rest y opens
                // the hand; otherwise card three follows.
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
                    // A fanned card simply follows the pointer; dragStopped decides afterwards
                    // whether it is played.
                    group.setPosition(group.getX() + deltaX, group.getY() + deltaY);
                }
            }

            @Override
            public void dragStop(InputEvent event, float x, float y, int pointer) {
                // A finished drag goes through the full play test, including the distance check.
                dragStopped(event, x, y, false);
            }
        };

        //hack for double click
        mDoubleClick = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // A double tap on the user's turn plays the card as if it had been dragged past
                // the line (cancelled=true skips the distance test); a single tap on a stacked
                // hand opens it.
                if (getTapCount() == 2 && mMatch.isUserTurn()) {
                    dragStopped(event, x, y, true);
                } else if (getTapCount() == 1 && mOrejeo) {
                    openCards();
                }
            }
        };

        // The opponent's tournament data is loaded before the first deal so the avatar tap can
        // show it.
        if (Tools.isTourny(mMatch.mode)) {
            loadTournyData();
        }

        updateViewPoints();

        // A restored game replaces the zero scores with the saved ones and redraws the notes.
        if (mMatch.gameState != null) {
            //set points for both players
            mUser.points = mMatch.gameState.pointsUser;
            mOpponent.points = mMatch.gameState.pointsOpponent;
            updateViewPoints();
        }

        mFirstTime = true;

        // Listening starts before the first deal so that no early message from the peer is missed.
        listenMessages();

        //deal 3 cards
        deal();

        // The HUD stage uses the same viewport as the game stage so both share coordinates.
        mHUDStage = new SingleTouchStage(Tools.getViewport());
        // The strip starts above the ad banner and is 127 screen pixels wide and as tall as the
        // stage.
        mInvisibleRect = new OverlayerActor(0, Tools.getAdsHeight(), Tools.getScreenPixels(127), mStage.getHeight(),
                new Color(0, 0, 0, 0));
        mInvisibleRect.setName("invisible_rect");
        mInvisibleRect.setPosition(0, Tools.getAdsHeight());
        mInvisibleRect.setWidth(Tools.getScreenPixels(127));
        mInvisibleRect.setHeight(mStage.getHeight());
        mInvisibleRect.setTouchable(Touchable.disabled);
        mInvisibleRect.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                mChat.hide();
                mInvisibleRect.setTouchable(Touchable.disabled);
            }
        });
        // Landscape keeps the chat in its own panel, so the strip is not used there.
        if (!mIsLandscape) {
            mHUDStage.addActor(mInvisibleRect);
        }
    }


    /**
     * Subscribes to the Shot connection for Redis multiplayer only. A tag-list callback sets
     * mOpponentPlaying once the opponent's id appears in the Playing_Check list and then leaves
     * that list; a user-message callback hands every incoming message to processMessage on the
     * render thread. Any other mode, or no Shot connection, subscribes to nothing.
     */
    private void listenMessages() {

        if (!Tools.isMultiplayer(mMatch.mode) || !Tools.isRedis(mMatch.mode)) {
            LogUtil.i("Aborting listenMessages() " );
            LogUtil.i("Tools.isMultiplayer(mMatch.mode):  " + Tools.isMultiplayer(mMatch.mode));
            LogUtil.i("Tools.isRedis(mMatch.mode):  " + Tools.isRedis(mMatch.mode));
            return;
        }

        if (!JedisService.isShotAvailable()) {
            LogUtil.i("SHOT is not available");
            return;
        }

        LogUtil.i("listenMessages in gameplay()");

        // Reset before subscribing so checkOpponentInPlaying waits for a fresh sighting of the
        // opponent.
        mOpponentPlaying = false;

        JedisService.shot.tagList(Tag.Playing_Check, new Shot.Callback() {
            @Override
            public void call(JsonValue val) {

                LogUtil.i("tagList: " + Tag.Playing_Check + ", val: " + val);

                Iterator<JsonObject.Member> iterator = val.asObject().iterator();
                // The loop ends at the first match; the list is left once the opponent is found so
                // the callback stops mattering.
                while (iterator.hasNext() && !mOpponentPlaying) {

                    JsonObject.Member member = iterator.next();
                    String sid = member.getName();

                    if (mOpponent.profile.emailId.equals(sid)) {
                        LogUtil.i("mOpponentPlaying is TRUE");
                        mOpponentPlaying = true;
                        JedisService.shot.tagListLeave(Tag.Playing_Check);
                        continue;
                    }
                }

            }
        });

        JedisService.shot.userMessage(new Shot.Message() {

            // If opponent hits too soon, we'll wait 4 seconds before processing
            @Override
            public void call(String senderId, JsonValue val) {

                LogUtil.i("--- RECEIVED MESSAGE ON GAMEPLAY ---");
                LogUtil.i("FROM: " + senderId);
                LogUtil.i(val);

                try {
                    final String mess = val.toString();

                    // While the envido modal is open, and for a fold received before the envidos
                    // were settled, this callback thread sleeps 4 seconds so the modal can finish.
                    // The message is posted afterwards on every path; only a parse error, which is
                    // logged, drops it.
                    if (mEnvidoModal.isShowing()) {
                        LogUtil.i("SLEEEEEEEEEEEEEEEPING 1");
                        Thread.sleep(4000);
                    } else {
                        // The message is parsed only when the modal is not showing, because only
                        // the fold needs its action inspected.
                        JSONObject jsonMessage  = new JSONObject(mess);
                        MessageType type = MessageType.valueOf(jsonMessage.getString("type"));

                        // A fold sent before the envidos were resolved is also delayed.
                        if (MessageType.GAME.equals(type)) {
                            TrucoAction action = TrucoAction.valueOf(jsonMessage.getString("value"));
                            if (TrucoAction.MAZO.equals(action) && mMatch.isFoldBeforeEnvidos()) {
                                LogUtil.i("SLEEEEEEEEEEEEEEEPING 2");
                                Thread.sleep(4000);
                                LogUtil.i("End sleeeping 2. Procesing MAZO now...");
                            }
                        }
                    }


                    // processMessage changes actors and the match, so it runs on the render
                    // thread.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            processMessage(mess);
                        }
                    });

                } catch (Exception e) {
                    LogUtil.i(e);
                }
            }
        });

    }

    /**
     * Opens the voice prompt after delay seconds, and only when the match has the microphone on.
     * doingMic and the disabled menus take effect at once, not after the delay, so nothing can be
     * tapped in between; triggerTextSpeech's callback enables the menus again.
     */
    private void automaticTriggerTextSpeech(float delay) {

        if (!mMatch.micOn) { return; }

        mMatch.doingMic = true;
        mEnvidoMenuBar.disable();
        mResponseMenuBar.disable();
        mFlorMenuBar.disable();


        RunnableAction runnableAction = Actions.run(new Runnable() {
            @Override
            public void run() {
                triggerTextSpeech();
            }
        });


        // The delay is counted in stage time, so it runs with the stage's act calls.
        mStage.addAction(Actions.sequence(Actions.delay(delay), runnableAction));

    }


    /**
     * Asks the platform for speech input. The callback re-enables and refreshes every menu first,
     * whatever the result: null shows an error notice, the text "0" ends quietly, and any other
     * text is handled by executeTalkedVoice.
     */
    protected void triggerTextSpeech() {
        mMatch.doingMic = true;
        ScreenManager.getPlatformUtils().promptSpeechInput(new Callback<Object>() {
            @Override
            public void onCallback(Object val) {

                mMatch.doingMic = false;
                mEnvidoMenuBar.enable(mMatch);
                mEnvidoMenuBar.update(mMatch);
                mResponseMenuBar.enable();
                mBaseMenuBar.update(mMatch);
                mFlorMenuBar.update(mMatch);

                if (val != null) {
                    String text = (String)val;
                    if ("0".equals(text)) { return; }

                    LogUtil.i("**** SPEECH TEXT: " + text);

                    executeTalkedVoice(text);
                } else {
                    mNotificationBar.show(Tools.getString("speech_error"));
                }
            }
        });
    }


    /**
     * One-time help shown before the first voice prompt; OK closes it and opens the prompt, and
     * the second button only closes it.
     */
    protected void showSpeechVoiceHelp() {
        final GenericModal modal = new GenericModal(mStage);
        modal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object val) {
                modal.close();
                triggerTextSpeech();
            }
        };

        String title = Tools.getString("modal_speech_help_title");
        String body  = Tools.getString("modal_speech_help_body");
        String ok    = Tools.getString("ok");
        String cancel    = Tools.getString("cancel");

        modal.show(title, body, ok, cancel);
    }



    // Used to execute the action that the user talked
    protected void executeTalkedVoice(String text) {

        // Maps the spoken text to an action, checks it against the open menus and plays it as if
        // tapped: card actions go through doActionCardUser unless that card is already on the
        // table, other actions through doActionMenuUser.
        TrucoAction action = Tools.getActionFromString(text);
        LogUtil.i("VOICE ACTION IS: " + action);
        // Set before validation; doActionMenuUser reads it to skip playing the voice clip again.
        mExecutingSpeech = true;

        if (action != null) {

            if (isActionValid(action)) {

                if (mMatch.isActionCard(action)) {
                    Group cardActor = null;
                    // CARD_ONE to CARD_THREE pick the user's card actors in deal order; any other
                    // card action falls to card three.
                    if      (TrucoAction.CARD_ONE.equals(action))   { cardActor = mCardUserOne.getGroup();   }
                    else if (TrucoAction.CARD_TWO.equals(action))   { cardActor = mCardUserTwo.getGroup();   }
                    else                                            { cardActor = mCardUserThree.getGroup(); }

                    if (mUser.getCardFromRegion(cardActor).playedInHand > 0) {
                        mNotificationBar.show(Tools.getString("speech_invalid", text));
                    } else {
                        doActionCardUser(cardActor);
                    }
                } else {
                    doActionMenuUser(action);
                }
            } else {
                mNotificationBar.show(Tools.getString("speech_invalid", text));
            }
        } else {

            // Text that passed the language check but matched no action is echoed in the notice;
            // for example a 60-character text keeps its first 55 characters followed by "[...]".
            if (Tools.isValidLanguage(text)) {
                if (text.length() > 55) { text = text.substring(0, 55) + "[...]"; }
                mNotificationBar.show(Tools.getString("speech_error", text));
            } else {
                // Text that failed the language check gets the numbered strings for counts 0 to
                // 10, then the single generic one from the eleventh failure on.
                if (mInsultCounter <= 10) {
                    mNotificationBar.show(Tools.getString("speech_insult_" + mInsultCounter, mUser.profile.getFirstName()));
                } else {
                    mNotificationBar.show(Tools.getString("speech_insult"));
                }
                mInsultCounter++;
            }
        }

    }

    /**
     * Decides which menu must accept a spoken action. Envido and flor while the envido menu is
     * open, and envidos the base menu allows, are checked by the envido menu; flor answers by the
     * flor menu; plain answers need the response bar to be showing; cards need it hidden;
     * everything else asks the base menu.
     */
    private boolean isActionValid(TrucoAction action) {

        if ((mMatch.isActionEnvido(action) || TrucoAction.FLOR.equals(action)) && mMatch.envidoShowing) {
            return mEnvidoMenuBar.isActionValid(action);
        }
        else if (mMatch.isActionEnvido(action) && mBaseMenuBar.isEnvidoActionValid(action)) {
            return mEnvidoMenuBar.isActionValid(action);
        }
        else if (mMatch.isActionFlorResponse(action)) {
            return mFlorMenuBar.isActionValid(action);
        }
        else if (mMatch.isActionResponse(action)) {
            return mResponseMenuBar.isShowing();
        }
        else if (mMatch.isActionCard(action)) {
            return !mResponseMenuBar.isShowing();
        } else {

            return mBaseMenuBar.isActionValid(action);
        }

    }


    protected void loadTournyData() {

        // Key is the tournament prefix plus the opponent's email. A null result leaves
        // showUserTournyModal doing nothing.
        mOppTournamentData = JedisService.getTournament(Tools.getTournamentString() + mOpponent.profile.emailId);
        mMatch.oppTournamentData = mOppTournamentData;
    }

    protected void showUserTournyModal() {
        if (mOppTournamentData != null) {
            mUserInfoModal.showTourny(mOpponent, mOppTournamentData, Tools.getString("ok").toUpperCase());
        }
    }


    /**
     * Background lookup: the two are friends when the opponent's id has a rank in the user's
     * friends_ sorted set. mAreFriends stays false until the thread finishes, so an early avatar
     * tap can still offer the friend button.
     */
    private void checkIfUsersAreFriends() {

        Thread t2 = new Thread() {
            public void run() {
                Long value = JedisService.zrank("friends_" + mUser.profile.emailId, mOpponent.profile.emailId);
                mAreFriends = value != null;
                LogUtil.i("ˆˆˆ Are friends: " + mAreFriends);
            }
        };

        t2.start();
    }

    /**
     * With ads, a black strip the height of the banner covers the bottom of the stage; its
     * listener makes it catch taps there.
     */
    private void addBottomBanners() {
        if (mWithAds) {
            mBlackRect = new RectActor(mStage.getWidth(), Tools.getAdsHeight());
            mBlackRect.setColor(new Color(0, 0, 0, 1));
            mBlackRect.setPosition(0,0);

            mBlackRect.addListener(new ClickListener() {
               public void clicked(InputEvent event, float x, float y) {
                   super.clicked(event, x, y);
               }
            });
            mStage.addActor(mBlackRect);
        }
    }

    private void createCards() {
        // Rest positions are computed before the actors exist because the deal animation below
        // reads them.
        setupCardsCoordinates();

        //// CREATE THE CARDS
        mCardUserOne    = new ImageCard(GROUP_CARDS, new TextureRegion(mUser.cards.get(0).region));
        // Card actors are built from mUser.cards in order, so the user must already hold three
        // cards; each actor keeps its Card for getImageCard.
        mCardUserTwo    = new ImageCard(GROUP_CARDS, new TextureRegion(mUser.cards.get(1).region));
        mCardUserThree  = new ImageCard(GROUP_CARDS, new TextureRegion(mUser.cards.get(2).region));

        mCardUserOne.setObject(mUser.cards.get(0));
        mCardUserTwo.setObject(mUser.cards.get(1));
        mCardUserThree.setObject(mUser.cards.get(2));

        ////// INPUT LISTENERS
        mCardUserOne.addListener(mDragCardListener);
        // All three cards share one drag listener and one tap listener; the listener finds the
        // card through the actor it is attached to.
        mCardUserTwo.addListener(mDragCardListener);
        mCardUserThree.addListener(mDragCardListener);

        mCardUserOne.addListener(mDoubleClick);
        mCardUserTwo.addListener(mDoubleClick);
        mCardUserThree.addListener(mDoubleClick);

        if (mIsLandscape) {
            mTableY = mNotes.getY() - (mCardUserThree.getHeight()*CARDS_SCALE)/2 - Tools.getScreenPixels(115);
        } else {
            mTableY = mNotes.getY() - (mCardUserThree.getHeight()*CARDS_SCALE)/2 - Tools.getScreenPixels(115);
        }

        mCardUserOne.setName("card_one");
        mCardUserTwo.setName("card_two");
        mCardUserThree.setName("card_three");

        // Landscape puts the played cards 20 screen pixels lower.
        if (mIsLandscape) {
            mTableY -= Tools.getScreenPixels(20);
        }

        mCardUserOne.setScale(CARDS_SCALE);
        mCardUserTwo.setScale(CARDS_SCALE);
        mCardUserThree.setScale(CARDS_SCALE);

        // Each card starts just below the bottom edge (y is minus its scaled height) at its rest
        // x; doDeal then moves it up to its rest y.
        mCardUserOne.setPosition(INITIAL_X_CARD_ONE, -mCardUserOne.getHeight() * CARDS_SCALE);
        mCardUserTwo.setPosition(INITIAL_X_CARD_TWO, -mCardUserTwo.getHeight() * CARDS_SCALE);
        mCardUserThree.setPosition(INITIAL_X_CARD_THREE, -mCardUserThree.getHeight() * CARDS_SCALE);

        mCardUserThree.setZIndex(0);
        mCardUserTwo.setZIndex(0);
        mCardUserOne.setZIndex(0);


    }

    /**
     * Replaces an avatar with the profile's remote picture. Nothing happens without a linked
     * account or when the avatar was denounced more than 98 times. The user's image uses the
     * cached local pixmap when there is one; otherwise a region already cached on mOpponent is
     * used; failing both, a thread downloads the picture and the render thread crops, caches and
     * applies it.
     */
    private void loadFacebookAvatar(final Image pImage, final Profile pProfile, final boolean useLocalPixmap) {


        if (!pProfile.hasFacebook() || pProfile.denouncesAvatar > 98) { return; }


        if (useLocalPixmap && LocalCache.userFacebookPixmap != null) {
            // The picture is cropped to the image's current size, so the avatar keeps its layout.
            TextureRegion region = ImageUtils.getCroppedTextureRegion(LocalCache.userFacebookPixmap, (int) pImage.getWidth(), (int) pImage.getHeight());
            if (region != null) {
                pImage.setDrawable(new TextureRegionDrawable(region));
                return;
            }
        } else if (mOpponent.avatarTextureRegion != null) {
            pImage.setDrawable(mOpponent.avatarTextureRegion);
            return;
        }

        Thread t = new Thread() {
            public void run() {
                try {

                    String url = String.format("https://graph.facebook.com/%s/picture?type=large", pProfile.facebookId);

                    if (Tools.isIOS() || Tools.isDesktop()) {
                        url = String.format("https://graph.facebook.com/%s/picture?type=large", pProfile.facebookId);
                    }

                    // The download blocks, which is why it runs on its own thread; any failure is
                    // only logged and the default avatar stays.
                    final Pixmap pixmap = ScreenManager.getPlatformUtils().getRemotePixmap(new URL(url));

                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // Texture work must happen on the render thread; the pixmap is
                            // released once a region was made from it.
                            TextureRegion region = ImageUtils.getCroppedTextureRegion(pixmap, (int) pImage.getWidth(), (int) pImage.getHeight());
                            if (region != null) {
                                mOpponent.avatarTextureRegion = new TextureRegionDrawable(region);
                                pixmap.dispose();
                                pImage.setDrawable(mOpponent.avatarTextureRegion);
                            }
                        }
                    });

                } catch (Exception ex) {
                    LogUtil.e(ex);
                }
            }
        };

        t.start();
    }


    /**
     * Sets up the shared generic modal for leaving. National tour: Exit keeps the game saved and
     * leaves, Abandon abandons; in a short single match the buttons become OK and cancel and OK
     * leaves without a save. Every other mode: OK abandons and cancel closes the dialog.
     */
    protected void showExitDialog() {

        mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object val) {
                if (Mode.NATIONAL_TOUR.equals(mMatch.mode)) {

                    if (mMatch.isShortSingle()) { LocalCache.SAVED_GAME = false; }
                    else                        { LocalCache.SAVED_GAME = true;  }
                    mGenericModal.close();
                    closeScreen();
                } else {
                    abandonGame();
                }
            }
        };

        mGenericModal.negativeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object val) {
                if (Mode.NATIONAL_TOUR.equals(mMatch.mode) && !mMatch.isShortSingle()) {
                    abandonGame();
                } else {
                    mGenericModal.close();
                }
            }
        };

        String title    = "";
        String body     = "";
        String positive = "";
        String negative = "";

        title    = Tools.getString("modal_abandon_match_title");
        negative = Tools.getString("cancel");
        positive = Tools.getString("ok");

        // Modes with no case here keep an empty body.
        switch (mMatch.mode) {

            case NATIONAL_TOUR:



                body     = Tools.getString("modal_abandon_match_body_0");
                negative = Tools.getString("abandon");
                title = Tools.getString("exit");
                positive = Tools.getString("exit");
                if (mMatch.isShortSingle()) {
                    body     = Tools.getString("modal_abandon_match_body_5");
                    negative = Tools.getString("cancel");
                    positive = Tools.getString("ok");
                }
                break;
            case TOURNY:
                body = Tools.getString("modal_abandon_match_body_tourny");
                break;
            case TOURNAMENT:
                body = Tools.getString("modal_abandon_match_body_3");
                break;
            case MULTIPLAYER:
                body = Tools.getString("modal_abandon_match_body_1");
                break;
            case EXHIBITION:
                body = Tools.getString("modal_abandon_match_body_2");
                break;
            case FRIENDS_TOURNY:
                // The friends tournament screens are flagged for reload as soon as the dialog
                // opens, whether or not the user then leaves.
                LocalCache.POP_DETAIL_TOURNY_FRIENDS = true;
                LocalCache.RELOAD_TOURNY_FRIENDS = true;
                body = Tools.getString("modal_abandon_match_body_friends_tourny");
                break;
        }

        mGenericModal.show(title, body, positive.toUpperCase(), negative.toUpperCase());
        mGenericModal.showClose();

    }

    /**
     * Records the abandon and charges it before leaving: multiplayer updates the user's stats in
     * updateData, public tourny leaves a pending preference, and every other mode updates the
     * rankings with userAbandoned set. The saved game is removed in all cases.
     */
    protected void abandonGame() {
        mMatch.userAbandoned = true;

        if (Mode.MULTIPLAYER.equals(mMatch.mode)) {
            updateData(mUser, false);
        } else if (Mode.TOURNY.equals(mMatch.mode)) {
            updateDataForTourny(false);
        } else {
            RankingUtils.updateRankings(mMatch);
        }

        LocalCache.SAVED_GAME = false;

        // Tell the other user that you ended the match by abandoning.
        if (Tools.isMultiplayer(mMatch.mode) && !mOpponent.bot) {
            // A human opponent is told the match ended with ENDED_WIN; their
            // processConnectionMessage treats that as their own win.
            doSendMessage(JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.ENDED_WIN.toString()));
        }

        Tools.removeSavedGame();


        closeScreen();
    }
	
	
	
	/**
	 * Creates every modal on mStage and wires its callbacks. Multiplayer gets the denounce and
	 * user-info modals; other modes get the CPU info modal, with mOpponent cast to CPU, so one
	 * pair stays null and its callers check for that.
	 */
	private void createModals()
	{
		/* Dealing */
		mDealModal = new DealModal(mStage, mMatch);
		// The deal modal's close starts the next round through doDealCallback.
		mDealModal.callback = new Callback<Object>() {
 
			@Override
			public void onCallback(Object shouldIWin) 
			{
				doDealCallback(shouldIWin);
			}
		};
		
		/* Envido modal */
		mEnvidoModal = new EnvidoModal(mStage, mMatch);
		
		/* Generic modal */
		mGenericModal = new GenericModal(mStage);
		
		/* Ads modal */
		mAdsModal = new GenericModal(mStage);
		
		/* Choose between envido options */
		mCallbackEnvidoUser = new Callback<Object>() {

			@Override
			public void onCallback(Object value) {
				
				doEnvidoCallbackUser(value);
			}
		};
		
		/* Choose between envido options */
		mCallbackEnvidoOpponent = new Callback<Object>() {

			@Override
			public void onCallback(Object value) {
				
				doEnvidoCallbackOpponent(value);
			}
		};
		
		/* Choose between flor options */
		mCallbackFlorOpponent = new Callback<Object>() {

			@Override
			public void onCallback(Object value) {

				doFlorCallbackOpponent(value);
			}
		};
		
		/* Choose between flor options */
		mCallbackFlorUser = new Callback<Object>() {

			@Override
			public void onCallback(Object value) {

				doFlorCallbackUser(value);
			}
		};
		
		if(Tools.isMultiplayer(mMatch.mode))
		{
			/* Denounce modal */
			mDenounceModal = new DenounceModal(mStage);
			// Each report adds one to a single counter on the opponent's profile and saves it. The
			// device then remembers the report, which hides the option on the next avatar tap, and
			// a thread stores the opponent's new total in the denounces sorted set.
			mDenounceModal.positiveCallback = new Callback<Object>() 
			{
				@Override
				public void onCallback(Object denounce) 
				{
					Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
					
					final DenounceEnum de = (DenounceEnum) denounce;
					switch (de) 
					{
						case AVATAR: mOpponent.profile.denouncesAvatar++; break;
						case NAME:	 mOpponent.profile.denouncesName++; break;
						case LANGUAGE: mOpponent.profile.denouncesLanguage++; break;
						case CHEAT: mOpponent.profile.denouncesCheat++; break;
						default: break;
					}
					
					mOpponent.profile.saveInRedis();
					mDenounceModal.close();
					
					prefs.putBoolean("prefs_denounce_key_" + mOpponent.profile.emailId, true);
					prefs.flush();
					
					new Thread() 
					{
						public void run() {
							
							JedisService.zadd("denounces", mOpponent.profile.getTotalDenounces(), mOpponent.profile.emailId);
						}
					}.start();
					Tools.addDenouncer(de, mOpponent.profile.emailId);
				}
			};
	
			/* User info modal */
			mUserInfoModal = new UserInfoModal(mStage);
			// Reporting from the profile closes it and opens the denounce modal in front.
			mUserInfoModal.denounceCallback = new Callback<Object>() {
	
				@Override
				public void onCallback(Object user) {
	
					mUserInfoModal.close();
					mDenounceModal.show(mOpponent.profile.getFirstName());
					mDenounceModal.toFront();
				}
			};
	
			// In landscape with ads, the profile modals move up 50 screen pixels so the banner
			// does not cover them.
			if(Tools.showAds() && mIsLandscape)mUserInfoModal.setY(mUserInfoModal.getY() + Tools.getScreenPixels(50));
			
		}
		/* CPU info modal */
		else 
		{
			mCPUInfoModal = new CPUInfoModal(mStage, (CPU) mOpponent);
			
			if(Tools.showAds() && mIsLandscape)mCPUInfoModal.setY(mCPUInfoModal.getY() + Tools.getScreenPixels(50));
		}
		
		/* Loading modal */
		mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);
	
		/* Disconnected modal */
		mDisconnectedOppModal = new DisconnectedModal(mStage);
		// When the disconnected modal's wait runs out, the match is settled by
		// disconnectedTimeIsOver.
		mDisconnectedOppModal.discOppCallback = new Callback<Object>() {
			
			@Override
			public void onCallback(Object value) {
 
				LogUtil.i("DISCONNECTED TIME IS OVER");
				
				disconnectedTimeIsOver();
			}
		};
		
		mDisconnectedOppModal.setCompleteProgressOppBarCallback();
		
		/* End of match modal */
		mEofMatchModal = new EndOfMatchModal(mStage);
		// Rematch button. If the peer cancelled, the rematch-cancelled path runs. Exhibition
		// matches first try an interstitial: when none shows, the rematch starts at once; when one
		// shows, mInterAd makes resume() start it later.
		mEofMatchModal.positiveCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object value) {
				
				mEofMatchModal.close();
				
				/* The opponent cancelled the rematch */
				if(mRematchCancelled)
				{
					showRematchCancelled();
				}
				else	
				{
					/* Otherwise play rematch */
					if(Tools.isExhibition(mMatch.mode))
					{
						boolean show = ScreenManager.getInstance().showInterAds();
						
						if(!show)
						{
							ScreenManager.getInstance().resumeFromInterAd = false;
							mEofMatchModal.close();
							doEndOfMatchCallback();
						}
						else
						{
							mInterAd = true;
						}
					}
					else doEndOfMatchCallback();
					
				}
			}
		};
		// Leave button. Tournament modes just close. Otherwise, when the modal's conitnue()
		// reports the tour goes on, a multiplayer peer is told the rematch is off and the screen
		// moves to the end-of-tour or final-points screen; in the other case a bluetooth peer is
		// told and the screen closes.
		mEofMatchModal.negativeCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object data)
			{
				/* Tournament matches just close the screen */
				if(Tools.isTournament(mMatch.mode) || 
				   Tools.isTourny(mMatch.mode) ||
				   Tools.isFriendsTourny(mMatch.mode))
				{
					closeScreen();
				}
				else
				{
					/* We want to continue with next match in tour */
					if(mEofMatchModal.conitnue()) 
					{
						/* If it's multiplayer we need to tell the other side we cancelled */
						if(Tools.isMultiplayer(mMatch.mode))
						{
							JSONObject object = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.REMATCH_CANCELLED.toString());
							doSendMessage(object);
						}
						
						stopEffects();
						
						/* End of the tournament */
						if(mMatch.checkEndOfTour())
						{
							loadEndOfGameScreen();
						}
						else
						{
							LocalCache.ENDED_MATCH_NATIONAL_TOUR = true;
							/* Final Points screen */
							ScreenManager.getInstance().changeScreen(new FinalPointsScreen(mMatch));
						}
					}	
					
					/* In here, it's just user left the game */
					else 
					{
						/* If it's bluetooth, we need to tell to the other device we cancelled */
						if(Tools.isBluetooth(mMatch.mode))
						{
							JSONObject object = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.REMATCH_CANCELLED.toString());
							doSendMessage(object);
						}
						
						closeScreen();
					}
				}
				
			}                                            
		};
		
		
		// The notification bar is created here; the chat and many handlers use it.
		mNotificationBar = new NotificationsBar(mStage);
		
		// In landscape with ads the large modals move up 50 screen pixels and line up with the
		// generic modal.
		if(mWithAds && mIsLandscape)
		{
			mGenericModal.setY(mGenericModal.getY() + Tools.getScreenPixels(50));
			mDisconnectedOppModal.setY(mGenericModal.getY());
			mEofMatchModal.setY(mGenericModal.getY());
			mAdsModal.setY(mGenericModal.getY());
		}
	}
	
	/**
	 * Closes the end-of-match modal and sets the inherited loading flag; when the end-of-game
	 * assets are missing, a loading modal shows while they load. processNewScreen closes that
	 * modal and opens EndOfGameScreen.
	 */
	protected void loadEndOfGameScreen() 
	{
		mEofMatchModal.close();
		mLoadingResources = true;
		/* Resources not loaded! */
		if(!AssetsHandler.getInstance().areEndOfGameAssetsLoaded())
		{
			mLoadingModal.show(Tools.getString("loading"));
			AssetsHandler.getInstance().loadEndOfGameTourAssets();
		}
	}
	
	/* Stop effects that are playing eventually */
	protected void stopEffects()
	{
		/* If match_win is playing, stop it */
		AssetsHandler am = AssetsHandler.getInstance();
		
		// Both sounds are fetched from the asset manager by path and must already be loaded there.
		Sound soundWin = am.assetManager.get("sfx/match_win.mp3", Sound.class);
		SoundsPlayer.getInstance().stopSound(soundWin);
		
		/* If match_lose is playing, stop it */
		Sound soundLost = am.assetManager.get("sfx/match_lose.mp3", Sound.class);
		SoundsPlayer.getInstance().stopSound(soundLost);
	}
	
	/**
	 * Common way out of the screen: stops effects and music, hides the banner and clears the
	 * speech cache, then leaves by the mode's position in its enum. Ordinal 0 clears the
	 * multiplayer queue, closes bluetooth if used and pops; 1 and 5 leave through the ad path, 5
	 * also setting tournamentExit; 6 and 7 take the ad path only for a too-short match or a user
	 * win, otherwise closeTourny; any other ordinal pops at once.
	 */
	protected void closeScreen()
	{
		stopEffects();
		
		SoundsPlayer.getInstance().pauseGameplayMusic();
		
		/* Dont show ad until exiting! */
		ScreenManager.getHandler().showAds(false);
		
		cancelRegularTimer();
		
		LocalCache.ENDED_MATCH_NATIONAL_TOUR = false;
		
		SpeechUtils.clearCache();
		
		/* Behaviour depends on the match mode's position in its enum */
		switch (mMatch.mode.ordinal()) 
		{
			/* Clear the multiplayer queue and close bluetooth if in use */
			case 0: 
					
				LocalCache.multiplayerGameplayQueue.clear();
				
				switch (LocalCache.connectionMode) 
				{
					case BLUETOOTH:
						ScreenManager.getBluetooth().close();
						break;
	
					default: 
						break;
				}							
				
				pop();
			break;
				
			case 1:
				
				closeAndShowAds();
				break;
				
			case 5: 
				
				tournamentExit = true;
				closeAndShowAds();
				break;
				
			case 6:
				
				if(mMatch.isMatchTooShort() || mMatch.checkIfUserWon())
				{
					closeAndShowAds();
				}
				else closeTourny();
				break;
				
			case 7:
				
				if(mMatch.isMatchTooShort() || mMatch.checkIfUserWon())
				{
					closeAndShowAds();
				}
				else closeTourny();
				break;
	
			default:
				pop();
				break;
		}
	}
	
	/**
	 * Closes both modals first and leaves on the next frame through postRunnable.
	 */
	private void closeTourny(){
		
		mEofMatchModal.close();
		mGenericModal.close();
		
		Gdx.app.postRunnable(new Runnable() {
	    	
	    	@Override
	    	public void run() {
	    		
				closeAndShowAds();
	    	}
	    });
	}
	
	/**
	 * Without ads the screen pops at once. With ads it pops only when no interstitial was shown;
	 * otherwise resume() pops it after the ad, seeing resumeFromInterAd with mInterAd false.
	 */
	private void closeAndShowAds() {
		
		if(!Tools.showAds())pop();
		else
		{
			boolean show = ScreenManager.getInstance().showInterAds();
			LogUtil.i("SHOW AD: " + show);
			if(!show)
			{
				ScreenManager.getInstance().resumeFromInterAd = false;
				pop();
			}
		}
	}

	/* Short cut to this thing */
	private void pop(){
		ScreenManager.getInstance().popScreen();
	}
	
	/**
	 * Creates the four menu bars on GROUP_HUD. Every callback first drops the tap while
	 * JedisService.isSendingMessage is set, so a second action cannot go out before the previous
	 * one; a real action resets mAutomaticMoves.
	 */
	private void addMenus(){
		
		// The base y of the menus depends on whether the ad banner is shown.
		BaseMenu.updateBaseY(mWithAds);
		
		if(mMatch.withFlor) mBaseMenuBar = new BaseMenuFlorBar(mStage, mMatch, GROUP_HUD, mWithAds);
		else				mBaseMenuBar = new BaseMenuBar(mStage, GROUP_HUD, mWithAds, mMatch);
		mBaseMenuBar.callback = new Callback<Object>(){

			@Override
			public void onCallback(Object value) 
			{
				if(JedisService.isSendingMessage)
				{
					LogUtil.i("Another message is being sent. Wait.");
					return;
				}
				
				TrucoAction action = (TrucoAction) value;
				
				// ENVIDO on the base bar only opens the envido submenu; the actual envido call
				// comes from that submenu.
				if(TrucoAction.ENVIDO.equals(action)) mEnvidoMenuBar.show(mMatch, false);
				else
				{
					mAutomaticMoves = 0;
					// Taps after the match ended are ignored.
					if(mMatch.isOver())
					{
						LogUtil.i("Match is over. Ignore actions.");
						return;
					}
					
					doActionMenuUser(action);
				}
			}};
		
		mEnvidoMenuBar = new EnvidoMenuBar(mStage, GROUP_HUD, mMatch);
		mEnvidoMenuBar.callback = new Callback<Object>(){

			@Override
			public void onCallback(Object value) 
			{
				if(JedisService.isSendingMessage)
				{
					LogUtil.i("Another message is being sent. Wait.");
					return;
				}
				
				TrucoAction action = (TrucoAction) value;
				
				// BACK closes the envido submenu without sending anything.
				if(TrucoAction.BACK.equals(action))
				{
					mEnvidoMenuBar.hide(mMatch);
					
					return;
				}
				
				mAutomaticMoves = 0;
				doActionMenuUser(action);
			}};
		
		mFlorMenuBar = new FlorMenuBar(mStage, GROUP_HUD, mMatch);
		mFlorMenuBar.callback = new Callback<Object>(){

			@Override
			public void onCallback(Object value) 
			{
				if(JedisService.isSendingMessage)
				{
					LogUtil.i("Another message is being sent. Wait.");
					return;
				}
				
				mAutomaticMoves = 0;
				doActionMenuUser((TrucoAction) value);
			}};
		
		mResponseMenuBar = new ResponseMenuBar(mStage, GROUP_HUD, mMatch);
		mResponseMenuBar.callback = new Callback<Object>(){

			@Override
			public void onCallback(Object value) 
			{
				if(JedisService.isSendingMessage)
				{
					LogUtil.i("Another message is being sent. Wait.");
					return;
				}
				
				TrucoAction action = (TrucoAction) value;
				
				mAutomaticMoves = 0;
				/* Regular buttons */
				doActionMenuUser(action);
			}};
			
		// The answer bar starts hidden and appears only when the opponent calls something.
		mResponseMenuBar.hide();
	}

		
	/**
	 * Dispatches one JSON message by its type field to the game, chat or connection handler. CARDS
	 * messages are only stored for checkDealingCards, CARDS_OK ends the non-host's wait, and
	 * TIMER_REQUEST copies the peer's remaining seconds. Malformed JSON or an unknown enum name
	 * throws and is only logged.
	 */
	protected void processMessage(String incomingMessage) 
	{	
		try 
		{
			LogUtil.i("ProcessMessage: " + incomingMessage);
			
			JSONObject obj = new JSONObject(incomingMessage);
			
			MessageType messageType = MessageType.valueOf(obj.getString("type"));
		
			switch (messageType) 
			{
				case GAME: 
					processGameMessage(obj.getString("value"));
					break;
										
				case CARDS: 
					
					// The first CARDS message goes to slot 0 and any later one to slot 1, so a
					// third message in the same exchange replaces the second.
					if(mLocalCardsCache[0] == null)mLocalCardsCache[0] = incomingMessage;
					else 						   mLocalCardsCache[1] = incomingMessage;
					
					LogUtil.i("Got cards in processing. Cache cards size is: " + mLocalCardsCache[0] + " - " + mLocalCardsCache[1]);
					break;

				case TIMER_REQUEST:
					mRemainingTime = Integer.valueOf(obj.getString("value")); 
					break;

				case CHAT:
					processChatMessage(obj.getString("value"));
					break;
					
				case CONNECTION:
					processConnectionMessage(obj.getString("value"));
					break;
					
				case CARDS_OK:
					receivedCards();
					break;
					
				default:
					break;
			}

		} catch (Exception e) {
			
			LogUtil.e(e);
		}
	}
	
	/**
	 * Any chat proves the peer is still connected: a disconnected modal is dismissed and the
	 * loading modal closed. With chat turned off in preferences the message is dropped and a
	 * notice is sent back to the peer.
	 */
	private void processChatMessage(String message)
	{
		/* If disconnected was showing and we got this, there's something weird */
		if(mDisconnectedOppModal.isShowing())
		{
			LogUtil.i("Disconnected modal was showing and SHOULDNT!!!!!!!!! ERRRORRRRRR!");
			oppDisconnectedDialogDismissed();
		}
		
		/* Message arrived, so opponent connected */
		if(mLoadingModal.isShowing())mLoadingModal.close();
		
		 Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
		 boolean allow = prefs.getBoolean("prefs_chat", true);
		 
		 if(allow)
		 {
			playFx("message_received");
			mChat.addOpponentRealBubble(message);
			
			if(!mChat.isShowing())
			{
				// Messages arriving while the chat is closed raise the unread count and show the
				// alert icon.
				mUnreadAlerts ++;
				updateChatIcon();
			}
			
		 }
		 else
		 {
			 /* Send message that cannot receive chat */
			 doSendMessage(JSONUtils.getObject(MessageType.CHAT, Tools.getString("chat_disabled_opp")));
		 }
		 
	}

	/**
	 * Handles a CONNECTION message; the value must be a ConnectionType name, otherwise valueOf
	 * throws to processMessage.
	 */
	private void processConnectionMessage(String message) throws Exception
	{
		String messageType = message;
		ConnectionType connType = ConnectionType.valueOf(messageType);
		
		switch (connType) {
	
			/* Handshake GO */
			case HANDSHAKE_GO: 
			{
				/* Acknowledge that we are ready to go */
				doSendMessage(JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.HANDSHAKE_RETURN.toString()));
				break;
			}
			
			case CONNECTED:
			{
				// The peer is back: the disconnected modal closes and the clock restarts. A
				// negative clock means the silence grace period was running, so it goes back to 30
				// and the signal notice closes.
				oppDisconnectedDialogDismissed();
				
				if(mRemainingTime < 0)
				{
					mNotificationBar.close();
					mRemainingTime = 30;
				}
				break;
			}
			
			case ABANDONED:
			/* End of the match with disconnection */
			case ENDED_WIN: {
				// ABANDONED and ENDED_WIN both mean the peer gave up, so the user wins and the
				// opponent is penalised.
				mMatch.penalizeOpp = true;
				mMatch.opponentAbandoned = true;
				showEndOfMatch(true);
				break;
			}
			case ENDED_LOST: 
			{
				// ENDED_LOST is ignored while the disconnected modal is up; otherwise the user is
				// recorded as having abandoned and loses.
				if(mDisconnectedOppModal.isShowing())break;
				else
				{
					mMatch.userAbandoned = true;
					showEndOfMatch(false);
				}
				break;
			}
			
			case DISCONNECTED:
			{
				// A second DISCONNECTED while the modal is up changes nothing. The opponent counts
				// as abandoning only when the match is still running, and the clock is stopped
				// during the wait.
				if (mDisconnectedOppModal.isShowing()) 
				{
					LogUtil.i("Disconnected modal already showing. Exit.");
					return;
				}
			
				/* Only counts as abandoned if the end of match modal isn't showing */
				if (!mEofMatchModal.isShowing()) mMatch.opponentAbandoned = true;
				
				mDisconnectedOppModal.show(mOpponent.profile);
				cancelRegularTimer();
				break;
			}
			
			case REMATCH_CANCELLED:
			{
				LogUtil.i("GOT REMATCH CANCELLED MESSAGE");
				// Only remembered here; the rematch button and the dealing timer act on it.
				mRematchCancelled = true;
				break;
			}
			
			case MATCH_CANCELLED:
			{
				showCancelledMatchModal();
				break;
			}
			
			case MATCH_CANCELLED_ERROR:
			{
				treatOpponentUnreturnableError();
				break;
			}
			
			case FRIEND_REQUEST:
			{
				showFriendRequest();
				break;
			}
			
			case FRIEND_ACCEPTED:
			{
				mNotificationBar.show(Tools.getString("friend_request_accepted", mOpponent.profile.getFirstName()));
				break;
			}
	
			case FRIEND_DENIED:
			{
				mNotificationBar.show(Tools.getString("friend_request_denied", mOpponent.profile.getFirstName()));
				break;
			}

			default:
				break;
		}
	}
	
	/**
	 * Shows the opponent's friend request. Accepting adds the friend in a thread and tells the
	 * peer with FRIEND_ACCEPTED, and a success notice follows on the render thread; rejecting
	 * sends FRIEND_DENIED.
	 */
	private void showFriendRequest()
	{
		mGenericModal.positiveCallback = new Callback<Object>() {
			
			@Override
			public void onCallback(Object data) 
			{
				mGenericModal.close();
				
				new Thread() {
					
					public void run() {
						
						final boolean added = JedisService.addFriend(mUser.profile.emailId, mOpponent.profile.emailId);
						Gdx.app.postRunnable(new Runnable() {
							
							@Override
							public void run() {
								
								if(added)
								{
									mNotificationBar.show(LanguagesManager.getInstance().getString("friend_added", mOpponent.profile.getFirstName()));
								}
							}
						});
					}
				}.start();
				
				JSONObject req = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.FRIEND_ACCEPTED.toString()); 
				doSendMessage(req);
			}
		};
		mGenericModal.negativeCallback = new Callback<Object>() {
			
			@Override
			public void onCallback(Object data) {
				
				mGenericModal.close();
				
				JSONObject req = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.FRIEND_DENIED.toString()); 
				doSendMessage(req);
			}
		};
		mGenericModal.show(Tools.getString("modal_request_friend_title"), 
						   Tools.getString("modal_request_friend_body", mOpponent.profile.getFirstName()), 
						   LanguagesManager.getInstance().getString("ok"), Tools.getString("reject"));
	}

	/**
	 * The peer cancelled before the match could start: the dealing timer stops, mMatchCoulntStart
	 * makes pause and resume skip their match work, and OK closes the screen.
	 */
	private void showCancelledMatchModal() {
		if(mDealingTimer != null)
			mDealingTimer.stop();

		mGenericModal.updateZIndex();
		mMatchCoulntStart = true;
		mLoadingModal.close();

		mGenericModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object o) {
				closeScreen();
			}
		};
		mGenericModal.show(Tools.getString("modal_match_cancelled_title"),
				Tools.getString("modal_match_cancelled_body", mOpponent.profile.getFirstName()),
				LanguagesManager.getInstance().getString("ok"));
	}

	/**
	 * Closes the disconnected modal and restarts the clock. opponentAbandoned is cleared only
	 * while the match is running, so a disconnect already counted at the end of the match stays
	 * counted.
	 */
	private void oppDisconnectedDialogDismissed() {
		LogUtil.i("****** oppDisconnectedDialogDismissed ******");

		if(mEofMatchModal.isShowing()) {
			LogUtil.i("****** end of match dialog is showing. Avoid opponentAbandoned=true");
		} else {
			mMatch.opponentAbandoned = false;
		}

		mDisconnectedOppModal.cancelProgressAction();
		mDisconnectedOppModal.close();
		startRegularTimer();
	}

	/**
	 * Uses the dealing timeout path; with mRematchCancelled set, that path shows the rematch modal
	 * and closes the screen on OK.
	 */
	private void showRematchCancelled() {
		dealingTimeIsOver(false);
	}

	/**
	 * A game action also proves the peer is connected. The action is queued on the opponent like a
	 * CPU move, so network and CPU actions share the display and execution path.
	 */
	private void processGameMessage(String message) {
		if(mDisconnectedOppModal.isShowing()) {
			LogUtil.i("Disconnected modal was showing and SHOULDNT!!!!!!!!! ERRRORRRRRR!");
			oppDisconnectedDialogDismissed();
		}

		if(mLoadingModal.isShowing())
			mLoadingModal.close();

		// A fixed notice is the connection warning; a message from the peer clears it.
		if(mNotificationBar.isFixed()) {
			mUserDisconnected = false;
			mNotificationBar.close();
		}

		addOpponentMessage(TrucoAction.valueOf(message));
	}

	/**
	 * Decides whether a released or double-tapped card is played. It is played when its measuring
	 * point is above the drag line, or cancelled is true, and it is the user's turn with no answer
	 * pending, the round and match still running and the hand open; in landscape the pointer must
	 * also be on the left half. Otherwise a stacked hand opens, or the card goes back to its rest
	 * position.
	 */
	protected void dragStopped(InputEvent event, float x, float y, boolean cancelled) {

		// A drag that ends after the round is over is ignored and the card stays where it was.
		if(mMatch.endOfRound) {
			LogUtil.i("Forcing exit in dragStopped!!!!");
			return;
		}

		final Actor actor = event.getListenerActor();
		final Group button = (Group) actor;
		Card card = mUser.getCardFromRegion(button);
		TrucoAction action = card.getTrucoAction();

		/** ignore cards whose action is already being sent **/
		if(mActionsSending!= null && mActionsSending.contains(action))
		{
			LogUtil.i("trying to drag a played card...avoid");
			return;
		}
		/** wait while redis is not connected, the envido modal is showing or a card action is running */
		else if ((Tools.isRedis(mMatch.mode) && !JedisService.isShotConnected())|| mEnvidoModal.isShowing() || mActionCardOn)
		{
			LogUtil.i("Redis is sending a previous message. Wait...");
			placeCardInOriginalPosition(actor);
			return;
		}
		/** if card was already played do nothing **/
		else if(card.playedInHand>0)
			return;


		/** Make sure the card has been dragged past this point, which depends on the orientation */
		float minDragAllowed = Tools.getScreenPixels(530);
		// The measuring point is a quarter of the scaled card height above its bottom (half in
		// landscape). For example a card at y 450 with a scaled height of 400 measures 550, which
		// is past the 530 portrait line.
		float originYCard = actor.getY()+button.getHeight()*CARDS_SCALE/4;

		if (mIsLandscape){
			minDragAllowed = mStage.getHeight()/2;
			originYCard = actor.getY()+button.getHeight()*CARDS_SCALE/2;

		}


		// The pointer position only matters for the landscape rule that cards are dropped on the
		// left half of the stage.
		Vector3 tmpCoords = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
		mStage.getCamera().unproject(tmpCoords);

		if ((originYCard > minDragAllowed || cancelled)
				&& !mResponseMenuBar.isShowing() && mMatch.isUserTurn()
				&& !mMatch.isOver() && !mMatch.checkEndOfRound() && !mOrejeo && !mMatch.endOfRound && (!mIsLandscape || (mIsLandscape && tmpCoords.x < mStage.getWidth()/2))) {
			// send message and make action
			doActionCardUser(button);
		} else {
			if(mOrejeo) {
				openCards();
			} else
				placeCardInOriginalPosition(actor);
		}
	}




	/**
	 * Entry point for every non-card user action: menus, speech and clock timeouts. It sends the
	 * action to a human peer first, plays the spoken clip unless the action came from speech,
	 * records the user as last actor, adds a chat bubble for non-card actions, hides the
	 * opponent's banner and applies the game effect in postActionMenuUser.
	 */
	protected void doActionMenuUser(TrucoAction action) {

		// Nothing at all happens in Redis mode while the Shot connection is unavailable.
		if(Tools.isRedis(mMatch.mode) && !JedisService.isShotAvailable()) return;

		// A fixed notice is the connection warning; a successful action clears it.
		if(mNotificationBar.isFixed()) {
			mUserDisconnected = false;
			mNotificationBar.close();
		}

		// The action is dropped while another send is in progress, and further envidos are refused
		// once falta envido was called.
		if(JedisService.isSendingMessage || (mMatch.isActionEnvido(action) && mMatch.isActionTalked(TrucoAction.FALTAENVIDO))) {
			return;
		}
		else if(Tools.isMultiplayer(mMatch.mode) && (JedisService.isShotAvailable() || Tools.isBluetooth(mMatch.mode))) {
			// The action is sent before the local state changes, for Redis when Shot is up and
			// always for bluetooth.
			doSendMessage(JSONUtils.getObject(MessageType.GAME, action.toString()));
		}

		if(mExecutingSpeech) {
			mExecutingSpeech = false;
		} else {
			// play speech
			mVoiceLength = SpeechUtils.playVoice(mMatch, action, false);
			// Starting the voice clock lets the opponent's reply wait for the end of this clip.
			mVoiceTimer = System.currentTimeMillis();
		}

		mMatch.lastActionUser = mUser;
		mMatch.trucoActions.add(action);

		if(!mMatch.isActionCard(action))
			mChat.addUserBubble(ActionMessage.getStBasicPhrase(action));

		hideMessageView();
		postActionMenuUser(action);
	}

	/**
	 * Applies a user action to the match: who started each call, who has the turn, and the points
	 * for folds and flor.
	 */
	private void postActionMenuUser(TrucoAction action) {
		switch (action) {
			case TRUCO:
			case RETRUCO:
			case VALECUATRO:
				
				// The first truco of the round records the user as starter; raises keep the first
				// starter.
				if(mMatch.trucoStarter==null)
					mMatch.trucoStarter = mUser;

				mResponseMenuBar.hide();
				mMatch.checkTrucoLie(action);
				// A call passes the turn so the opponent can answer it.
				changeTurns();
				playOpponent();
				break;

			case MAZO:

				// Folding with a truco called scores the truco; without one, the fold rule in
				// updateFoldedPoints applies.
				if(mMatch.isActionTrucoCalled()) {

					updateTrucoPoints();
				} else {
					updateFoldedPoints(mUser);
				}
				break;
			case QUIERO:
				mResponseMenuBar.hide();
				mEnvidoMenuBar.update(mMatch);
				mEnvidoMenuBar.hide(mMatch);

				// Accepting settles the most recent open call. For an envido or flor the result
				// modal opens and its callback continues play.
				TrucoAction unansweredAction = mMatch.getLastTrucoEnvidoFlorAction();

				if(mMatch.isActionEnvido(unansweredAction)) {

					mEnvidoModal.callback = mCallbackEnvidoUser;
					mEnvidoModal.show(mMatch, true);
				}
				else if(mMatch.isActionFlor(unansweredAction)) {

					mEnvidoModal.callback = mCallbackFlorUser;
					mEnvidoModal.show(mMatch, false);
				}
				else {
					// Accepting a truco records the user as the one who accepted. Play then
					// returns to whoever called it: the opponent if they called, otherwise the
					// user keeps the turn and gets the voice prompt.
					mMatch.hasTrucoQuiero = mUser;
					// change turns
					LogUtil.i("Opponent started truco: "+mMatch.opponentStartedTruco());

					if(mMatch.opponentStartedTruco()) {

						LogUtil.i("CPU started the TRUCO. Change turns.");
						mMatch.trucoStarter = null;

						changeTurns();
						playOpponent();
					}
					else {

						mMatch.trucoStarter = null;
						LogUtil.i("I started the TRUCO. Dont change turns.");
						automaticTriggerTextSpeech(1.5f);

					}

				}
				break;
			case NOQUIERO:
				mResponseMenuBar.hide();
				mEnvidoMenuBar.update(mMatch);
				mEnvidoMenuBar.hide(mMatch);

				// Refusing an envido or flor goes straight to the continuation with null data;
				// refusing a truco scores it.
				unansweredAction = mMatch.getLastTrucoEnvidoFlorAction();

				if(mMatch.isActionEnvido(unansweredAction)) {

					doEnvidoCallbackUser(null);
				} else if(mMatch.isActionFlor(unansweredAction)) {

					doFlorCallbackUser(null);
				}
				else {
					mMatch.trucoStarter = null;
					updateTrucoPoints();
				}
				break;
			case ENVIDO:
			case REALENVIDO:
			case FALTAENVIDO:
				// Recorded so the match knows the user made an envido call this round; deal()
				// clears it.
				mMatch.clickedEnvido = true;

				mEnvidoMenuBar.hide(mMatch);
				mResponseMenuBar.hide();

				// When the opponent is hand, called truco and no envido starter exists yet, the
				// envido answers that truco: its starter becomes the truco caller, the trucos are
				// removed so the result shows only envidos, and the truco counts as already said
				// by the opponent.
				if(mMatch.isOpponentHand() && mMatch.envidoStarter==null && mMatch.trucoStarter != null) {
					LogUtil.i("CPU said TRUCO and then USER said ENVIDO");
					/** Opp started truco, user said envido, then change envidoStarter to opp **/
					mMatch.envidoStarter = mMatch.trucoStarter;
					mMatch.trucoAlreadyTalked = mOpponent;
					mMatch.removeAllTrucos();
					mMatch.trucoStarter = null;
				} 
				else if(mMatch.countEnvidoActions() == 1) {
					// Otherwise the first envido of the round makes the user the starter; later
					// raises keep it.
					LogUtil.i("I am the first to say ENVIDO.");
					mMatch.envidoStarter = mUser;
				}

				mMatch.checkEnvidoLie(action);
				changeTurns();
				playOpponent();

				break;
			case FLOR:
			case CONTRA_FLOR:
			case CONTRA_FLOR_AL_RESTO:

				mEnvidoMenuBar.hide(mMatch);
				mResponseMenuBar.hide();
				mFlorMenuBar.hide(mMatch);

				// A flor answering an open truco or envido takes that call's starter; only a flor
				// with no call before it makes the user the starter.
				if(mMatch.florStarter==null && mMatch.trucoStarter != null) {
					LogUtil.i("CPU said TRUCO and then USER said FLOR");
					mMatch.florStarter= mMatch.trucoStarter;
				}
				else if(mMatch.florStarter==null && mMatch.envidoStarter != null) {
					LogUtil.i("CPU said ENVIDO and then USER said FLOR");
					mMatch.florStarter= mMatch.envidoStarter;

				}
				//If only one action of all flor actions then you are the user who had started FLOR
				else if(mMatch.countFlorActions() == 1) {
					LogUtil.i("I am the first to say FLOR.");
					mMatch.florStarter= mUser;
				}

				// If the opponent also holds flor the turn passes for an answer; otherwise the
				// user gets FLOR.winValue at once.
				if(mOpponent.hasFlor) {
					changeTurns();
					playOpponent();
				}
				/** Opponent has no FLOR, so the user automatically wins the FLOR challenge **/
				else {

					// The flor replaces any pending envido or truco, so both are cleared.
					mMatch.removeAllEnvidos();
					mMatch.removeAllTrucos();

					// A CPU opponent queues a short remark framed by delays; a human peer gets
					// nothing extra.
					if(!Tools.isMultiplayer(mMatch.mode)) {
						mOpponent.messages.add(new DelayMessage(.5f));
						mOpponent.messages.add(new TalkMessage(2, CasualAction.LUCK, mMatch.mode));
						mOpponent.messages.add(new DelayMessage(1f));
					}
					mUser.points+=TrucoAction.FLOR.winValue;
					updateViewPoints();

					// check end of match
					if(mUser.points>=mMatch.totalPoints) {
						mMatch.penalizeOpp = true;
						showEndOfMatch(true);
						return;
					}
					else {
						// user keeps the turn unless the opponent had started a call
						if(!mMatch.opponentStartedEnvido() &&
								!mMatch.opponentStartedTruco() &&
								!mMatch.opponentStartedFlor()) {
							mRemainingTime = 30;
							automaticTriggerTextSpeech(1.5f);
						}
						else {

							mMatch.trucoStarter = null;
							changeTurns();
							playOpponent();
						}

						// The flor is settled, so no flor starter is kept for the rest of the
						// round.
						mMatch.florStarter = null;
					}
				}

				// Remove the truco starter if it was an opponent truco followed by a user's flor action
				if(mMatch.isOpponentHand() && mMatch.trucoStarter != null) {
					mMatch.trucoStarter = null;
				}
				break;
			default:
				break;
		}
	}



	/**
	 * Swaps the button's up image between the alert and the plain icon while keeping its current
	 * down image; the button is found by the name the constructor gave it.
	 */
	private void updateChatIcon() {
		ImageButton button = (ImageButton) mStage.getRoot().findActor("button_chat_icon");

		if (mUnreadAlerts > 0)
			button.setStyle(new ImageButton.ImageButtonStyle(null, null, null,
					mChatAlertRegion, button.getStyle().imageDown, null));
		else
			button.setStyle(new ImageButton.ImageButtonStyle(null, null, null, mChatRegion,
					button.getStyle().imageDown, null));
	}

	/**
	 * Sends a message to the peer. A bot opponent gets nothing. Otherwise "from" is added to the
	 * caller's object; bluetooth returns the transport's result, while Redis copies type, value,
	 * from and an optional player into a Shot object and sends it to the opponent's id. Every path
	 * except bluetooth returns 1, including a failure, which is only logged.
	 */
	protected Long doSendMessage(JSONObject json) {

		try {
			/** do not send any message if opp is bot **/
			if (mOpponent.bot) return (long) 1;
			else
				json.put("from", mUser.profile.emailId);

			switch (LocalCache.connectionMode) {
				case BLUETOOTH:
					return ScreenManager.getBluetooth().sendMessage(json.toString());
				case REDIS:
					LogUtil.i("doSendMessage");
					JsonObject jsonMessage = Json.object();
					jsonMessage.set("type", json.getString("type"));
					jsonMessage.set("value",json.getString("value"));
					jsonMessage.set("from",json.getString("from"));

					// player is present only on CARDS messages, where it tells the receiver whose
					// hand it is.
					if(json.has("player")) {
						jsonMessage.set("player",json.getString("player"));
					}

					LogUtil.i("Message to " + mOpponent.profile.emailId + ": " + jsonMessage.toString());
					JedisService.shot.userSend(mOpponent.profile.emailId, jsonMessage);

					break;
			}

		} catch (Exception e) {
			LogUtil.e(e);
		}
		return (long) 1;
	}

	/**
	 * Applies an opponent action after its banner has been shown, the mirror of
	 * postActionMenuUser. A human peer's action is added to trucoActions here; the last actor
	 * becomes the opponent for every source.
	 */
	private void executeOpponentVoiceAction(ActionMessage pActionMessage) {
		TrucoAction lTrucoAction = pActionMessage.trucoAction;

		if (Tools.isMultiplayer(mMatch.mode) && !mOpponent.bot) {
			mMatch.trucoActions.add(lTrucoAction);
		}

		mMatch.lastActionUser = mOpponent;
		LogUtil.i("ExecuteOpponentVoiceAction: " + lTrucoAction);
		
		switch(lTrucoAction) {

		case QUIERO:
			mResponseMenuBar.hide();
			mEnvidoMenuBar.update(mMatch);
			
			// Get last action...
			TrucoAction lActionQuiero = mMatch.getLastTrucoEnvidoFlorAction();
			LogUtil.i("getLastTrucoEnvidoFlorAction: " + lActionQuiero);
			
			// Opponent accepted an envido: when the user does not win it, deductEnvidoLie runs
			// before the result modal opens.
			if (mMatch.isActionEnvido(lActionQuiero)) {
				if (!mMatch.isUserEnvidoWinner()) {
					mMatch.deductEnvidoLie(mNotificationBar);
				}
				mEnvidoModal.callback = mCallbackEnvidoOpponent;
				mEnvidoModal.show(mMatch, true);
			}
			else if (mMatch.isActionFlor(lActionQuiero)) {
				mEnvidoModal.callback = mCallbackFlorOpponent;
				mEnvidoModal.show(mMatch, false);
			}
			else {
				// The OPPONENT said QUIERO to a TRUCO.
				mMatch.hasTrucoQuiero = mOpponent;
				
				// Get last TRUCO action.
				if (mMatch.opponentStartedTruco()) {
					// The opponent accepted its own truco raise, so it keeps playing with a fresh
					// clock.
					LogUtil.i("CPU started the TRUCO. Don't change turns.");
					mMatch.trucoStarter = null;
					mRemainingTime = 30;
					startRegularTimer();
					playOpponent();
				}
				else {
					LogUtil.i("USER started the TRUCO. Change turns.");
					mMatch.trucoStarter = null;

					// Wait until the opponent's voice has finished
					long delta = System.currentTimeMillis() - mVoiceTimer;
					// Waits for the rest of the opponent's clip: for example a 2000 ms clip
					// started 500 ms ago gives a 1500 ms wait, and a finished clip gives 0.
					long timer = (delta < mVoiceLength) ? (mVoiceLength - delta) : 0; 
					
		    		new java.util.Timer().schedule( 
		    		        new TimerTask() {
		    		            @Override
		    		            public void run() {
		    		            	Gdx.app.postRunnable(new Runnable() {
		    		                  public void run() {
		    		                      // Code to make changes in UI
		    		                	  changeTurns();
		    		                  }
		    		              });
		    		            }
		    		        }, 
		    		        timer
		    		);
				}
			}
			break;
		case NOQUIERO:
			// Penalize the liar if they said something
			mMatch.sumEnvidoLie(mNotificationBar);
			// A refusal first applies both lie checks, then settles whatever call was open.
			mMatch.sumTrucoLie(mNotificationBar);

			// Done.
			mResponseMenuBar.hide();
			mEnvidoMenuBar.update(mMatch);
			
			// Get last action...
			TrucoAction lActionNoQuiero = mMatch.getLastTrucoEnvidoFlorAction();
			LogUtil.i("getLastTrucoEnvidoFlorAction: " + lActionNoQuiero);
			LogUtil.i("Got a NOQUIERO response. Truco Actions here: " + mMatch.trucoActions);
			
			if (mMatch.isActionEnvido(lActionNoQuiero)) {
				doEnvidoCallbackOpponent(null);
			}
			else if (mMatch.isActionFlor(lActionNoQuiero)) {
				doFlorCallbackOpponent(null);
			}
			else {
				// The OPPONENT said NOQUIERO to a TRUCO.
				mMatch.trucoStarter = null;
				updateTrucoPoints();
			}
			break;
		case FLOR:
		case CONTRA_FLOR:
		case CONTRA_FLOR_AL_RESTO:
			
			// If the user holds flor too, the answer bars open and the turn passes to the user.
			if (mUser.hasFlor) {
				// Reply with the REAL Flor Menu Bar
				mFlorMenuBar.update(mMatch);
				mResponseMenuBar.show(mMatch);
				mFlorMenuBar.show(mMatch);
				
				changeTurns();
			}
			else {
				// Clean the states
				mMatch.removeAllEnvidos();
				// The user has no flor, so the opponent takes FLOR.winValue at once and the
				// pending envido and truco are cleared.
				mMatch.removeAllTrucos();
				mEnvidoMenuBar.hide(mMatch);
				
				// Update points for the opponent.
				mOpponent.points += TrucoAction.FLOR.winValue;
				updateViewPoints();
				mRemainingTime = 30;
				
				// The flor points can end the match; then nothing else runs.
				if (mOpponent.points >= mMatch.totalPoints) {
					// Opponent wins.
					mMatch.penalizeOpp = true;
					showEndOfMatch(false);
					return;
				}
				else {
					mMatch.florStarter = null;
					if (mMatch.userStartedEnvido() || mMatch.userStartedTruco()) {
						// The user started the ENVIDO or TRUCO. Change turns.
						changeTurns();
						mMatch.trucoStarter = null;
					}
					else {
						// Don't change turns.
						playOpponent();
					} 
				}
			}
			break;
		case ENVIDO:
		case REALENVIDO:
		case FALTAENVIDO:
			
			// Only a human opponent's envido sets the starter here, with the same
			// truco-then-envido rule postActionMenuUser uses for the user.
			if (Tools.isMultiplayer(mMatch.mode)) {
				if (mMatch.isUserHand() && mMatch.envidoStarter == null && mMatch.trucoStarter != null) {
					// This scenario happens when USER said TRUCO and then OPP responds with ENVIDO. I need to register this.
					LogUtil.i("USER said TRUCO and then OPPONENT said ENVIDO");
					mMatch.envidoStarter = mMatch.trucoStarter;
					// Remove previous TRUCO actions otherwise the envido modal will display truco actions as well.
					mMatch.removeAllTrucos();
					mMatch.trucoStarter = null;
				}
				else if (mMatch.countEnvidoActions() == 1) {
					LogUtil.i("OPPONENT is the first to say ENVIDO.");
					mMatch.envidoStarter = mOpponent;
				}
			}
			
			
			long delta = System.currentTimeMillis() - mVoiceTimer;
			long timer = (delta < mVoiceLength) ? (mVoiceLength - delta) : 0; 
			
    		// After the clip ends, the answer and envido bars open and the turn passes to the user
    		// to answer.
    		new java.util.Timer().schedule( 
    		        new TimerTask() {
    		            @Override
    		            public void run() {
    		            	Gdx.app.postRunnable(new Runnable() {
    		                  public void run() {
    		                      // Code to make changes in UI
    		                	  LogUtil.i("Showing delayed menu");
    		                	  // Menu calculation is done inside update method.
    		            			mEnvidoMenuBar.update(mMatch); 
    		            			mResponseMenuBar.show(mMatch);
    		            			mEnvidoMenuBar.show(mMatch, true);
    		            			
    		            			changeTurns();
    		                  }
    		              });
    		            }
    		        }, 
    		        timer
    		);

			break;
		// TRUCO
		case TRUCO:
		case RETRUCO:
		case VALECUATRO:

			// Same wait as for envido: the answer bar opens only once the opponent's clip is over.
			long delta2 = System.currentTimeMillis() - mVoiceTimer;
			long timer2 = (delta2 < mVoiceLength) ? (mVoiceLength - delta2) : 0; 
			
    		new java.util.Timer().schedule( 
    		        new TimerTask() {
    		            @Override
    		            public void run() {
    		            	Gdx.app.postRunnable(new Runnable() {
    		                  public void run() {
    		                      // Code to make changes in UI
    		        			mResponseMenuBar.show(mMatch);
    		        			
    		        			// A human opponent's first truco of the round records them as
    		        			// starter.
    		        			if (mMatch.trucoStarter == null && Tools.isMultiplayer(mMatch.mode)) {
    		        				mMatch.trucoStarter = mOpponent;
    		        			}
    		        			
    		        			changeTurns();
    		                  }
    		              });
    		            }
    		        }, 
    		        timer2
    		);

			break;
		case MAZO:
			// The opponent folded their cards. 
			if (mMatch.isActionTrucoCalled()) {
				// the opponent folded with Truco called. 
				updateTrucoPoints();
			}
			else {
				// Opponent folded but there was no TRUCO called.
				updateFoldedPoints(mOpponent);
			}
			break;
		// CARTAS
		case CARD_ONE:
			// CARD_ONE to CARD_THREE index the opponent's hand in deal order.
			playOpponentCard(lTrucoAction, mOpponent.cards.get(0));
			break;
		case CARD_TWO:
			playOpponentCard(lTrucoAction, mOpponent.cards.get(1));
			break;
		case CARD_THREE:
			playOpponentCard(lTrucoAction, mOpponent.cards.get(2));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Rebuilds the opponent's speech banner from scratch, removing any previous one, and parks it
	 * just above the top edge (y equals the stage height) so it can slide down. Its act catches
	 * errors from its actions, reports them and clears its actions so one failing action does not
	 * break the frame.
	 */
	private void createMessageView() {
		if (mMessageGroup != null)
			mMessageGroup.remove();
		
		
		
		mMessageGroup = new Group() {
			@Override
			public void act (float delta) {
				try {
					super.act(delta);
				} catch (Exception e) {
					LogUtil.i("Exploto con el actor: " + getName());
					ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", "act(), version: " + ScreenManager.getPlatformUtils().getVersionCode() + " || Actor is: " + getName());
					clearActions();
				}
			}
		};
		
		
		Image lBackground = new Image(AssetsHandler.getInstance().findRegion("message"));
		lBackground.setPosition(0, 0);
		mMessageGroup.setHeight(lBackground.getHeight());
		mMessageGroup.setPosition(0, mStage.getHeight());
		
		BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone");
		Label.LabelStyle style = new Label.LabelStyle(font, Color.DARK_GRAY);
		mPhraseLabel = new Label("", style);
		mPhraseLabel.setPosition(0, 0);
		mPhraseLabel.setAlignment(Align.center);
		// The label leaves 25 screen pixels on the left and is 73 narrower than the background, so
		// text wraps inside the bubble.
		mPhraseLabel.setBounds(lBackground.getX() + Tools.getScreenPixels(25), lBackground.getY() + Tools.getScreenPixels(5), (lBackground.getWidth() - Tools.getScreenPixels(73)), lBackground.getHeight());

		if (Tools.isLowDensity()) {
			mPhraseLabel.setY(mPhraseLabel.getY() + Tools.getScreenPixels(8));
		}
		mPhraseLabel.setWrap(true);
		
		mMessageGroup.addActor(lBackground);
		mMessageGroup.addActor(mPhraseLabel);
		mMessageGroup.setName("mMessageGroup");
		
		GROUP_HUD.addActor(mMessageGroup);
	}
	
	/**
	 * Fills a new banner with the message, slides it down in 0.2 s, plays the opponent clip when
	 * it arrives (ActionMessages only), waits totalTime and slides it back up.
	 */
	private void showMessageView(final OpponentMessage pMessage) {
		createMessageView();
		
		mPhraseLabel.setText(pMessage.getMessage(mMatch.getUser().profile.getFirstName()));
		
		MoveToAction entrar = Actions.moveTo(0, (mStage.getHeight() - mMessageGroup.getHeight()), 0.2f);
		DelayAction lDelay = Actions.delay(pMessage.totalTime);
		MoveToAction salir = Actions.moveTo(0, mStage.getHeight(), 0.2f);
		
		// The clip plays as an action in the sequence so it starts when the banner is in place,
		// not when the message is queued.
		Action lSoundAction = new Action() {
			@Override
			public boolean act (float delta) {
				if (pMessage instanceof ActionMessage) {
					SpeechUtils.playOpponentVoice(mMatch, mVoiceFile);
				}
				return true;
			}
		};

		// In landscape mode only the voice is played, without any animation.
		if (mIsLandscape) {
			if (pMessage instanceof ActionMessage) {
				SpeechUtils.playOpponentVoice(mMatch, mVoiceFile);
			}
		}
		// Messages without a display time slide in and stay shown.
		else if (pMessage.totalTime == 0){
			mMessageGroup.addAction(Actions.sequence(entrar, lSoundAction));
		}
		else {
			mMessageGroup.addAction(Actions.sequence(entrar, lSoundAction, lDelay, salir));
		}
	}

	/**
	 * Slides the banner out and removes it; if adding the action fails, the group is removed at
	 * once and the error reported.
	 */
	private void hideMessageView() {
		try {
			if (mMessageGroup != null) {
				mMessageGroup.addAction(Actions.sequence(Actions.moveTo(0, mStage.getHeight(), 0.2f), Actions.removeActor()));
			}
		}
		catch (Exception e) {
			try {
				mMessageGroup.remove();
				ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", "hideMessageView, , version: " + ScreenManager.getPlatformUtils().getVersionCode() + ", : " + e);
			} catch (Exception e2) {}
		}
	}	


	/**
	 * Continuation after a flor the user answered, from the modal callback or from NOQUIERO with
	 * null data. It scores the flor; the user keeps the turn and gets the voice prompt when they
	 * started it, otherwise the opponent plays. The modal is closed last on both paths.
	 */
	protected void doFlorCallbackUser(Object data) {
		mFlorMenuBar.hide(mMatch);
		updateFlorPoints();
		if (mMatch.userStartedFlor()) {
			LogUtil.i("I started the FLOR. Don't change turns.");
			automaticTriggerTextSpeech(1.5f);
		}
		else {
			LogUtil.i("CPU started the FLOR. Change turns.");
			changeTurns();
			playOpponent();
		}
		mEnvidoModal.close();		
	}

	/**
	 * Continuation after a flor the opponent answered. The opponent keeps playing with a fresh
	 * clock if it started the flor; otherwise the turn goes back to the user.
	 */
	protected void doFlorCallbackOpponent(Object data) {
		mFlorMenuBar.hide(mMatch);
		updateFlorPoints();
		if (mMatch.opponentStartedFlor()) {
			LogUtil.i("CPU started the FLOR. Don't change turns.");
			mRemainingTime = 30;
			startRegularTimer();
			playOpponent();
		}
		else {
			LogUtil.i("USER started the FLOR. Change turns.");
			changeTurns();
		}
		mEnvidoModal.close();
	}
	
	/**
	 * Continuation after an envido the user answered. It scores the envido; when the user started
	 * it they keep the turn with a fresh clock, and the voice prompt opens unless the envido
	 * points ended the match; otherwise the opponent plays.
	 */
	protected void doEnvidoCallbackUser(Object data) {
		LogUtil.i("doEnvidoCallbackUser()");
		
		// Hide the menu. 
		mEnvidoMenuBar.hide(mMatch);
		
		// Update the points and go on with the game.
		updateEnvidoPoints();
		
		if (mMatch.userStartedEnvido()) {
			
			// Revive the clock
			mRemainingTime = 30;
			
			LogUtil.i("I started the ENVIDO. Don't change turns.");
			
			// Check whether the envido points ended the match.
			if (mMatch.checkEndOfMatchDueToEnvido()) {
				LogUtil.i("checkEndOfMatchDueToEnvido is true. Do not trigger text speech");
			}
			else {
				automaticTriggerTextSpeech(1.5f);
			}
			
		}
		else {
			// Change turns and play the opponent.
			LogUtil.i("CPU started the ENVIDO. Change turns.");
			changeTurns();
			playOpponent();
		}
		mEnvidoModal.close();
		
	}

	/**
	 * Continuation after an envido the opponent answered: the starter keeps the turn, the opponent
	 * playing on with a fresh clock or the user getting the turn back.
	 */
	protected void doEnvidoCallbackOpponent(Object data) {
		mEnvidoMenuBar.hide(mMatch);
		updateEnvidoPoints();
		if (mMatch.opponentStartedEnvido()) {
			LogUtil.i("CPU started the ENVIDO. Don't change turns.");
			mRemainingTime = 30;
			startRegularTimer();
			playOpponent();
		}
		else {
			LogUtil.i("USER started the ENVIDO. Change turns.");
			changeTurns();
		}
		mEnvidoModal.close();
	}

	
	
	/**
	 * Plays a user card. In Redis mode without Shot the card goes back; otherwise it moves to the
	 * table and is sent at once. The turn logic in postActionCardUser runs right away outside
	 * Redis; in Redis it waits on a helper thread, polling every 500 ms, until
	 * JedisService.isSendingMessage clears, with mActionCardOn blocking further cards meanwhile.
	 */
	protected void doActionCardUser(final Group pGroup) {
		if (!JedisService.isShotAvailable() && Tools.isRedis(mMatch.mode)) {
			placeCardInOriginalPosition(pGroup);
			return;
		}
		
		
		if (mNotificationBar.isFixed()) {
			mUserDisconnected = false;
			mNotificationBar.close();
		}
		
		
		// The card is placed, and its action sent, before the wait, so the peer sees the card
		// while the turn logic is still pending.
		placeUserCardInTable(pGroup);
		
		
		if (Tools.isRedis(mMatch.mode)) {
			// Marks that a card play is in progress
			mActionCardOn = true;

			// Wait for the completion of jedis service
			new Thread() {
				@Override
				public void run() {
					while (JedisService.isSendingMessage) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {}
					}
					
					Gdx.app.postRunnable(new Runnable() {
						public void run() {
							// mActionCardOn is cleared on the render thread only after the turn
							// was decided.
							postActionCardUser(pGroup);
							mActionCardOn = false;
						}
					});
				}
			}.start();
		}
		else {
			postActionCardUser(pGroup);
		}
	}
	
	private void postActionCardUser(Group pGroup) {
		Card lUserCard = mUser.getCardFromRegion(pGroup);
		
		// The card's been played. User remaining cards have changed. Update possible cards. 
		mMatch.trucoActions.add(lUserCard.getTrucoAction());
		// Recording the card first lets the match recompute what the user can still play and
		// whether the round is over.
		mMatch.updateUserPossibleCards();
		
		// Check end of round. If that's the case we do not need to change turns later on.
		if (checkEndOfRound()) return;
		
		Card lOppCard = mOpponent.getLastPlayedCard();
		
		// Lower priority numbers are stronger cards. An equal card with the opponent as hand gives
		// the turn to the opponent.
		if (lOppCard != null && lUserCard.priority == lOppCard.priority && mMatch.isOpponentHand()) {
			// The cards are equal. Change turns.
			changeTurns();
			playOpponent();
		}
		else {
			// We will not change turns if our card killed the card.
			// Carta MAYOR que la jugada. Avanzar cartilla y seguir jugando.
			if (lOppCard != null && lOppCard.playedInHand >= lUserCard.playedInHand && lUserCard.priority.intValue() <= lOppCard.priority.intValue()) {
				// When the opponent's card was played in the same or a later hand and the user's
				// card ranks at or below it, the user keeps the turn; for example priority 3
				// against 5 keeps it.
				LogUtil.i("Do not change turns. I killed the card. Move again.");
				
				automaticTriggerTextSpeech(1.5f);
			}
			else {
				// The card is less than the opponent's card. Change turns and play the opponent.
				changeTurns();
				playOpponent();
			}
		}
	}
	

	
	
	/**
	 * Schedules doPlayOpponent on the render thread once the current voice clip is over:
	 * mVoiceLength minus the elapsed time, or 0 if it has ended. Each call creates a new
	 * java.util.Timer.
	 */
	protected void playOpponent() {

		// Wait until the opponent's voice has finished
		long delta = System.currentTimeMillis() - mVoiceTimer;
		long timer = (delta < mVoiceLength) ? (mVoiceLength - delta) : 0; 
		
		new java.util.Timer().schedule( 
		        new TimerTask() {
		            @Override
		            public void run() {
		            	LogUtil.i("Delayed opponent play");
		            	Gdx.app.postRunnable(new Runnable() {
		                  public void run() {
		                      // Code to make changes in UI
		                	  doPlayOpponent();
		                  }
		              });
		            }
		        }, 
		        timer
		);

	}
	
	/**
	 * Makes the CPU move. It does nothing for a human peer, when either side has reached the
	 * target, or after the round ended; otherwise the CPU either speaks (executeVoiceAction) or
	 * plays a card, and both go through addOpponentMessage so they display like a network move.
	 */
	private void doPlayOpponent() {
		// Do not play anything when the opponent is real (prevent errors).
		if (Tools.isMultiplayer(mMatch.mode) && !mOpponent.bot) {
			return;
		}
		
		// Do not play when the match is over. Even for cpu matches.
		if (mOpponent.points >= mMatch.totalPoints || mUser.points >= mMatch.totalPoints) {
			LogUtil.i("Match is over. Do not play.");
			return;
		}
		
		// Do not play when the round has ended.
		if (mMatch.endOfRound) {
			LogUtil.i("Round is over. Do not play.");
			return;
		}
		
		if (!Tools.isIOS()) {
			// Enviar algun gozar si el oponente va ganando y el chat esta encendido
			int lDiffPoints = mOpponent.points - mUser.points;
			// A CPU far ahead may post one taunt (not on iOS): the lead must be at least half the
			// target, for example 15 in a 30-point game, chat must be on and
			// MathUtils.random(100), which gives 0 to 100, must be below 60.
			boolean lChatStatus = Gdx.app.getPreferences("PREFS_TRUCO").getBoolean("prefs_chat", true);

			// Gozar solo con mucha diferencia de puntos y con 60% de probabilidad
			if (lDiffPoints >= mMatch.totalPoints / 2 && lChatStatus && MathUtils.random(100) < 60 && mGozarActionFlag) {
				if (RegionEnum.MALVINAS.equals(mMatch.region)) {
					mChat.addOpponentRealBubble(new TalkMessage(CasualAction.GOZAR_BRITISH).getMessage(mUser.profile.getFirstName()));
				}
				else {
					mChat.addOpponentRealBubble(new TalkMessage(CasualAction.GOZAR).getMessage(mUser.profile.getFirstName()));
				}
				mUnreadAlerts++;
				updateChatIcon();
				mGozarActionFlag = false;
			}
		}
		
		TrucoAction lPlay = null;
		Card lRealCard = null;
		// A non-null result means the CPU chose to speak this turn instead of playing a card.
		lPlay = ((CPU)mOpponent).executeVoiceAction(mMatch);
		
		if (lPlay == null) {
			lRealCard =  ((CPU)mOpponent).playCard(mMatch);
			// With no card to play the turn is reported with the full hand state and nothing is
			// played.
			if (lRealCard == null) {
				
				LogUtil.i("****** Played opponent card is null. ********");
				LogUtil.i("****** Played opponent card is null. ********");
				LogUtil.i("****** Played opponent card is null. ********");
				LogUtil.i("****** Played opponent card is null. ********");
				try {
					LogUtil.i("Cards are: " + ((CPU)mOpponent).cards);
					ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", "version: " + ScreenManager.getPlatformUtils().getVersionCode() + " , Played opponent card is null. CPU cards are: " + ((CPU)mOpponent).cards + ", User cards are: " + mUser.cards + ", Actions were: " + mMatch.trucoActions + ", mode is: " + mMatch.mode + ", user hand is: " + mMatch.isUserHand() + ", opponent is: " + mOpponent.profile.name);
					
				} catch (Exception e) {
					// Only an error while building that report opens the error modal.
					treatUnreturnableError(e);
				}

				return;
			}
			else {
				// Todo ok!
				lPlay = lRealCard.getTrucoAction();
				addOpponentMessage(lPlay);
			}
		}
		else {
			addOpponentMessage(lPlay);
		}
	}

	private void treatOpponentUnreturnableError() {
		SoundsPlayer.getInstance().playSound("dialog");
		// The peer's side failed: the crash flag stops the clock and OK closes the screen.
		mAppCrashed = true;
		mGenericModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object o) {
				closeScreen();
			}
		};
		mGenericModal.toFront();
		mGenericModal.show(Tools.getString("modal_match_op_error_title"), 
				Tools.getString("modal_match_op_error_body", mOpponent.profile.getFirstName()), 
				LanguagesManager.getInstance().getString("ok"));
	}
	
	/**
	 * First error: it is logged and reported, the error modal opens, and a multiplayer peer is
	 * told with MATCH_CANCELLED_ERROR. If an error modal from an earlier error is already showing,
	 * the screen closes at once instead.
	 */
	private void treatUnreturnableError(Exception e) {
		if(mAppCrashed && mGenericModal.isShowing()){
			closeScreen();
			return;
		}
		LogUtil.e(e);
		ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", "Treat Unreturnable Error");
		mAppCrashed = true;
		SoundsPlayer.getInstance().playSound("dialog");
		mGenericModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object o) {
				closeScreen();
			}
		};
		mGenericModal.toFront();
		mGenericModal.show(Tools.getString("modal_match_error_title"), 
				Tools.getString("modal_match_error_body"), 
				Tools.getString("ok"));
		if(Tools.isMultiplayer(mMatch.mode)){
			doSendMessage(JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.MATCH_CANCELLED_ERROR.toString()));
		}
	}
	
	/** Places the opponent's card and decides who plays next. */
	private void playOpponentCard(TrucoAction action, Card card) {
		// The user's last card is read first so the comparison below uses the card the opponent
		// answered.
		Card lastUserCard = mUser.getLastPlayedCard();
		placeOpponentCardInTable(mMatch.getActualHand(), card);	
		mMatch.trucoActions.add(action);
		
		// When the card ends the round, checkEndOfRound has already scored it and moved on.
		boolean endOfRound = checkEndOfRound();
		if (endOfRound) {
			return;
		}
		
		/* The logic goes as follows:
		 * if(cards have the same priority and the opponent is not hand){
		 * 		change turns and let the user play
		 * } else if(opponent's card beats or ties the user's one){
		 * 		opponent plays again
		 * } else {
		 * 		change turns
		 * }
		 */
		
		if(lastUserCard != null && card.priority == lastUserCard.priority && !mMatch.isOpponentHand()){
			changeTurns();	
		} else if(lastUserCard != null && lastUserCard.playedInHand >= card.playedInHand 
				&& card.priority.intValue() <= lastUserCard.priority.intValue()){
			// For example the user played priority 6 in hand 1 and the opponent answers priority 2
			// in hand 1: 1 >= 1 and 2 <= 6, so the opponent plays again with the clock reset.
			mRemainingTime = 30;
			startRegularTimer();
			playOpponent();
		} else {
			changeTurns();				
		}
	}
	
	/**
	 * Passes the turn unless the match is over, resets the clock and redraws the frames. On the
	 * user's turn the game is saved (national tour only) and, while the round is running, the
	 * voice prompt opens.
	 */
	public void changeTurns() {
		LogUtil.i("**** changeTurns() ****");
		if(mMatch.isMatchOver()){
			LogUtil.i("DO NOT change turns. Match is over!!");
			return;
		}
		
		mMatch.changeTurns();
		mRemainingTime = 30;
		updateAvatars();
		if(mMatch.isUserTurn()){
			doSaveGame();
			if(!mMatch.endOfRound){
				automaticTriggerTextSpeech(1.5f);
			}
		}
	}
	
	/**
	 * The disconnected modal's wait ran out: the user wins and the peer is sent ENDED_LOST in case
	 * it returns.
	 */
	protected void disconnectedTimeIsOver(){
		mDisconnectedOppModal.close();
		mMatch.opponentAbandoned = true;
		// Send multiplayer message
		LogUtil.i("Opponent never came back. You won.");
		doSendMessage(JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.ENDED_LOST.toString()));
		mMatch.penalizeOpp = true;
		showEndOfMatch(true);
	}
	
	/**
	 * One tick of the game clock. It counts only in multiplayer with the opponent settled, no card
	 * exchange in progress, the round and match running, no disconnected modal and no error. It
	 * shows the count on the current player's label, beeps from 5 down to 1 on the user's turn,
	 * calls timeOver at 0 and below, and keeps decrementing past zero.
	 */
	protected void processTimer(){
		if (!mMatch.endOfMatch && !mMatch.userAbandoned && 
				(mProcessedOpponentPlaying || !Tools.isMultiplayer(mMatch.mode)) 
				&& !mWaitingCards
				&& !mMatch.endOfRound && !mDisconnectedOppModal.isShowing() && Tools.isMultiplayer(mMatch.mode) && !mAppCrashed) {

			Tools.isDesktop();

			Label labelTime;
			
			// The label follows the turn, so the opponent's label counts while it is their move.
			if(!mMatch.isUserTurn()){
				labelTime = mLabelTimerOpponent;
			} else {
				labelTime = mLabelTimerUser;
			}
			
			if(mRemainingTime > 0){
				labelTime.setText(String.valueOf(mRemainingTime));
				if ((mRemainingTime ==5 || mRemainingTime == 1
						|| mRemainingTime == 2 || mRemainingTime == 3 
						|| mRemainingTime == 4) && mMatch.isUserTurn()) {
					playFx("beep");
				}
			} else {
				// At zero the label shows 0; at negative values it keeps the last number shown.
				if(mRemainingTime == 0){
					labelTime.setText(String.valueOf(mRemainingTime));					
				}
				timeOver();
			}
			mRemainingTime--;
		}
	}
	
	/** Host requests the client's timer when 15 seconds remain. */
	private void sendTimeRequest(){
		// Only the host asks, only when exactly 15 seconds are left, the opponent's version is
		// above 255 and below 1000, and the measured latency is under 1000.
		if(mRemainingTime == 15 && mOpponent.profile.version > 255 
				&& mOpponent.profile.version < 1000
				&& mMatch.iAmHost 
				&& LocalCache.latency < 1000L){
			doSendMessage(JSONUtils.getObject(MessageType.TIMER_REQUEST, mRemainingTime+""));
		}
	}
	
	/**
	 * A green frame marks who is to play and only that player's timer is visible; outside
	 * multiplayer all timers stay hidden. Errors here are ignored.
	 */
	private void updateAvatars(){
		try{
			if (mMatch.isUserTurn()) {
				mLabelTimerUser.setVisible(true);
				mLabelTimerOpponent.setVisible(false);
				
				mTimerBarUser.setVisible(true);
				mTimerBarOpponent.setVisible(false);
				
				mUserFrameImage.setDrawable(mGreenFrameRegion);
				mOpponentFrameImage.setDrawable(mYellowFrameRegion);
			} else {
				mLabelTimerUser.setVisible(false);
				mLabelTimerOpponent.setVisible(true);
				
				mTimerBarUser.setVisible(false);
				mTimerBarOpponent.setVisible(true);
				
				mUserFrameImage.setDrawable(mYellowFrameRegion);
				mOpponentFrameImage.setDrawable(mGreenFrameRegion);
			}
			if (!Tools.isMultiplayer(mMatch.mode)) {
				mLabelTimerUser.setVisible(false);
				mLabelTimerOpponent.setVisible(false);
				mTimerBarUser.setVisible(false);
				mTimerBarOpponent.setVisible(false);
			}
		} catch(Exception e){
			// ignored
		}
	}
	

	
	/**
	 * Called on every tick once the clock is at 0 or less. At 0 on the user's turn with a
	 * connection an automatic move is made. From -1 to -5 nothing happens except that -5 records
	 * whether the user lost the connection. From -6 to -19 a connected user keeps playing
	 * automatically on their turn, and without a connection a searching modal shows.
	 */
	protected void timeOver(){
		boolean connected = Tools.hasConnection();
		if(mEnvidoModal.isShowing()){
			mNotificationBar.close();
		}
		LogUtil.i("Time is over: "+mRemainingTime);
		LogUtil.i("Has connection: "+connected);
		LogUtil.i("User turn: "+mMatch.isUserTurn());
		if(mRemainingTime == 0 && connected && mMatch.isUserTurn()){
			LogUtil.i("Turn time is over. Automatic move.");
			doAutomaticMove();
			return;
		} else if (mRemainingTime == -5) {
			// The flag chooses between the user's and the opponent's lost-signal text below.
			mUserDisconnected = !connected;
		}
		
		if(mRemainingTime < 0 && mRemainingTime > -6){
			LogUtil.i("Ignore  timeOver() for the first 5 secs"); 
			return;
		} else if(mRemainingTime < 0 && mRemainingTime > -20){
			if(connected){
				mLoadingModal.close();
				if(mMatch.isUserTurn()){
					LogUtil.i("Remaining time limit: "+mRemainingTime);
					doAutomaticMove();
					mNotificationBar.close();
				}
			} else {
				mLoadingModal.show(Tools.getString("looking_for_signal"));
			}
			if(mDealModal.isShowing()){
				mNotificationBar.close();
			}
		} 
		// From -8 to -19 a fixed notice counts down the seconds left: dif is |-20 - t|, so t = -12
		// shows 8.
		if(mRemainingTime < -7 && mRemainingTime > -20){
			String text;
			int dif = Math.abs(-20 - mRemainingTime);
			if(mUserDisconnected){
				text = Tools.getString("user_signal_lost", dif);
			} else {
				text = Tools.getString("opponent_signal_lost", mOpponent.profile.getFirstName(), dif);
			}
			if(mNotificationBar.isShowing()){
				mNotificationBar.updateText(text);
			} else {
				mNotificationBar.fixedShow(text);
			}
		}
		// At -20 the silence ends the match: with a connection the user wins as the opponent went
		// quiet, without one the user loses as disconnected.
		if(mRemainingTime == -20){
			if(connected){
				LogUtil.i("User "+mMatch.getCurrentPlayer()+" has disconnected.");
				mMatch.opponentAbandoned = true;
				showEndOfMatch(true);
			} else {
				LogUtil.i("Disconnected time was >10. YOU LOST!");
				mMatch.opponentAbandoned = false;
				mMatch.userAbandoned = true;
				mMatch.userDisconnected = true;
				showEndOfMatch(false);
			}
		} 
	}
	
	/**
	 * Turns the opponent into a bot: doSendMessage then sends nothing and doPlayOpponent plays for
	 * it. With playTurn the bot moves after 3 seconds of stage time.
	 */
	private void doBotAction(boolean playTurn){
		mRemainingTime = 30;
		mNotificationBar.close();
		mOpponent.bot = true;
		mNotificationBar.show(Tools.getString("user_is_bot", mOpponent.profile.getFirstName()));
		updateOpponentToBot();
		if(playTurn){
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					RunnableAction messagesAction = Actions.run(new Runnable() {
				    	public void run() {
				    		LogUtil.i("WARINING MESSAGE");
				    		playOpponent();
				    	}
				    });
					mStage.addAction(Actions.sequence(Actions.delay(3), messagesAction));
				}
			});
		}
	}
	
	/**
	 * Shows the bot image on the opponent avatar, found by the name the constructor set.
	 */
	private void updateOpponentToBot(){
		Image opponent_avatar = (Image) GROUP_HUD.findActor("avatarOpponentImage");
		if(opponent_avatar == null){
			LogUtil.i("Could not find avatar for opponent ");
			return;
		} else {
			TextureRegion botRegion = AssetsHandler.getInstance().findRegion("avatar_bot");
			opponent_avatar.setDrawable(new TextureRegionDrawable(botRegion));
		}
	}
	
	/**
	 * Clock-driven move. It does nothing while Redis is disconnected. The fourth consecutive one
	 * abandons: the peer is told with ABANDONED and the match ends as a user loss.
	 */
	protected void doAutomaticMove() {
		if(!JedisService.isShotConnected() && Tools.isRedis(mMatch.mode)){
			return;
		}
		if (mMatch.envidoShowing) {
			mEnvidoMenuBar.hide(mMatch);
		}
		mAutomaticMoves++;
		LogUtil.i("Automatic moves:" + mAutomaticMoves);
		if (mAutomaticMoves == 4 && !mOpponent.bot) {
			doSendMessage(JSONUtils.getObject(
					MessageType.CONNECTION,
					ConnectionType.ABANDONED.toString()));
			mMatch.userAbandoned = true;
			mMatch.didntPlay5Hands = true;
			mMatch.penalizeOpp = true;
			showEndOfMatch(false);
		} else {
			// When the last action was an envido or truco call, or a flor is being shown, the
			// automatic move refuses it; otherwise the user folds.
			TrucoAction lastAction = mMatch.getLastAction();
			if (!mMatch.isActionEnvido(lastAction)
					&& !mMatch.isActionTruco(lastAction)
					&& !mMatch.florShowing) {
				LogUtil.i("Automatic MAZO");
				doActionMenuUser(TrucoAction.MAZO);
			} else {
				LogUtil.i("Automatic NO_QUIERO");
				doActionMenuUser(TrucoAction.NOQUIERO);
			}
		}
	}
	
	private void addOpponentMessage(TrucoAction action) {
		// Add delay messages
		mVoiceTimer = System.currentTimeMillis();
		// The voice clock starts here, with the clip length for this action, so later waits line
		// up with the opponent's voice.
		mVoiceFile = SpeechUtils.getVoice(mMatch, action, true);
		mVoiceLength = SpeechUtils.getSpeechLength(mVoiceFile);
		
		hideMessageView();

		// CPU and bot opponents get a 1 second pause before each action, as if thinking.
		if (!(Tools.isMultiplayer(mMatch.mode)) || mOpponent.bot) {
			LogUtil.i("Adding delay before action");
			mOpponent.messages.add(new DelayMessage(1.0f));
		}
		// Answers, folds and a flor the user cannot answer display for a fixed 2 seconds, 4 for
		// such a flor outside fast mode and that region; other actions use ActionMessage's own
		// duration.
		if (TrucoAction.NOQUIERO.equals(action)
				|| TrucoAction.QUIERO.equals(action)
				|| TrucoAction.MAZO.equals(action)
				|| (TrucoAction.FLOR.equals(action) &&
					!mUser.hasFlor)) {
			// Flags for flor and contraflor messages 
			float time = 2.0f;
			if(TrucoAction.FLOR.equals(action)
					&& !mUser.hasFlor 
					&& !mMatch.fastMode
					&& !RegionEnum.MALVINAS.equals(mMatch.region)){
				time = 4.0f;
			}
			mOpponent.messages.add(new ActionMessage(action,time,mMatch));
			if (Tools.isMultiplayer(mMatch.mode) && !mOpponent.bot) {
				mOpponent.messages.add(new DelayMessage(1.0f));
			}
		} else {
			mOpponent.messages.add(new ActionMessage(action,mMatch));
		}
		LogUtil.i("Adding opponent message: " + action);
	}
	
	/**
	 * Clamps both scores at the target before redrawing, for example 17 in a 15-point game is
	 * shown as 15.
	 */
	private void updateViewPoints(){
		if(mOpponent.points > mMatch.totalPoints){
			mOpponent.points = mMatch.totalPoints;
		}
		if(mUser.points > mMatch.totalPoints){
			mUser.points = mMatch.totalPoints;
		}
		mNotes.updatePoints(mMatch);
	}
	
	/**
	 * Scores the round as soon as it is over, so callers only have to stop.
	 */
	private boolean checkEndOfRound() {
		boolean endOfRound = mMatch.checkEndOfRound();
		if(endOfRound){
			updateEndOfRoundPoints();
		}
		return endOfRound;
	}
	
	/**
	 * Marks the round over and opens the deal modal after a pause: 1 second when the last action
	 * was a card, 4 when the opponent's envido cards are shown, otherwise the rest of the voice
	 * clip in whole seconds (integer division, so 1500 ms left gives 1).
	 */
	private void showEndOfRound() {
		LogUtil.i(mMatch.trucoActions);
		LogUtil.i("END OF ROUND. DEAL.");
		
		// A profile detail left open would cover the deal modal, so it is closed.
		if(mUserInfoModal != null 
				&& mUserInfoModal.isFbShowing()){
			mUserInfoModal.close();
		}
		
		// No deal once the end-of-match modal is up.
		if(mEofMatchModal.isShowing()){
			LogUtil.i("mEofMatchModal is showing. Avoid deal.");
			return;
		}
		
		cancelRegularTimer();
		if(Tools.isMultiplayer(mMatch.mode)){
			if(mNotificationBar.isFixed()){
				mUserDisconnected = false;
				mNotificationBar.close();
			}
		}
		// Setting endOfRound stops the clock, drags and CPU play until the next deal.
		mMatch.endOfRound = true;

		// Delay in seconds before showing the deal modal
		TrucoAction lastAction = mMatch.getLastAction();
		long deal_msg_length = 0;
		if(mMatch.isActionCard(lastAction)){
			deal_msg_length = 1;
		}
		LogUtil.i("Last action is: "+mMatch.getLastAction());
		
		deal_msg_length = showEnvidoCards(deal_msg_length);
		
		if(deal_msg_length == 0){
			long elapsed = System.currentTimeMillis() - mVoiceTimer;
			if(elapsed < mVoiceLength){
				deal_msg_length = (mVoiceLength - elapsed) / 1000;
			}
		}
		
		java.util.Timer timer = new java.util.Timer(); 
		timer.schedule(new TimerTask() {
			public void run() {
				LogUtil.i("Shown!");
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						mUserFrameImage.setDrawable(mYellowFrameRegion);
						mOpponentFrameImage.setDrawable(mYellowFrameRegion);
						mDealModal.show(mMatch);
					}
				});
			}
		}, deal_msg_length * 1000);
	}
	
	/**
	 * The deal modal's close clears the table and deals again.
	 */
	protected void doDealCallback(Object object) {
		mDealModal.close();
		cleanAndDeal();
	}
	
	private void showEndOfMatch(boolean userWon){
		showEndOfMatch(userWon, false);
	}
	
	/**
	 * Ends the match. The saved game is removed and LOST set before the showing check, so those
	 * happen even on a repeat call. Then the deal timer and music stop, the rankings are updated,
	 * the base menu is disabled and the end modal opens after the same kind of pause as
	 * showEndOfRound.
	 */
	private void showEndOfMatch(final boolean userWon, final boolean completed){
		Tools.removeSavedGame();
		LocalCache.SAVED_GAME = false;
		if(!mMatch.checkIfUserWon()){
			LocalCache.LOST = true;
		}
		// A call while the end modal is already up stops here.
		if(mEofMatchModal.isShowing()){
			return;
		}

		if(mDealingTimer != null){
			mDealingTimer.stop();
		}
		
		SoundsPlayer.getInstance().pauseGameplayMusic();
		
		LogUtil.i("****** END OF MATCH. ******");
		if(Tools.isMultiplayer(mMatch.mode)){
			cancelRegularTimer();
		}
		Tools.isRedis(mMatch.mode);
		RankingUtils.updateRankings(mMatch);
		if(Tools.isFriendsTourny(mMatch.mode)){
			LocalCache.POP_DETAIL_TOURNY_FRIENDS = true;
			LocalCache.RELOAD_TOURNY_FRIENDS = true;
		}
		// endOfMatch stops the clock from this point on.
		mMatch.endOfMatch = true;
		mGozarActionFlag = true;
		mBaseMenuBar.disable();
		long deal_msg_length = 0;
		if(mMatch.isActionCard(mMatch.getLastAction())){
			deal_msg_length = 1;
		}
		if(deal_msg_length == 0){
			long elapsed = System.currentTimeMillis() - mVoiceTimer;
			if(elapsed < mVoiceLength){
				deal_msg_length = (mVoiceLength - elapsed) / 1000;
			}
		}

		// Here the voice pause is worked out before showEnvidoCards, so a card reveal always sets
		// 4 seconds.
		deal_msg_length = showEnvidoCards(deal_msg_length);
		
		java.util.Timer timer = new java.util.Timer(); 
		timer.schedule(new TimerTask() {
			public void run() {
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						mEofMatchModal.show(mMatch, userWon);	
					}
				});
			}
		}, deal_msg_length * 1000);
	}
	
	/**
	 * Keeps a per-opponent count of lopsided results. A gap of at least 80% of the target counts,
	 * for example 24 in a 30-point game or 12 in a 15-point game, since the integer division
	 * rounds down; a day later than the stored check date resets an existing record's count.
	 */
	private void applyMatchSecurity(){
		LogUtil.i("Applying match security.");
		MatchSecurity matchSecurity = MatchSecurity.getMatchSecurity(mOpponent.profile.emailId);
		Preferences preferences = Gdx.app.getPreferences("PREFS_TRUCO");
		int lastVerification = preferences.getInteger("prefs_security_date", 0);
		int today = Tools.getTodayAsInt();
		
		if(today > lastVerification && matchSecurity != null){
			matchSecurity.suspiciousMatches = 0;
		} else {
			preferences.putInteger("prefs_security_date", today);
			preferences.flush();
		}
		
		if(Math.abs(mOpponent.points - mUser.points) >= mMatch.totalPoints*80/100){
			LogUtil.i("Suspicious match! Too much difference.");
			if(matchSecurity == null){
				matchSecurity = new MatchSecurity();
				matchSecurity.emailId = mOpponent.profile.emailId;
				LogUtil.i("No suspicious match found with this user. Create one.");
			} else {
				LogUtil.i("You already had a suspicious match with this user. Increment value");
			}
			matchSecurity.suspiciousMatches++;
		} else {
			LogUtil.i("Match wasn't suspicious.");
		}
		if(matchSecurity != null){
			matchSecurity.saveLocal();
		}
	}
	
	/**
	 * Reads the opponent's record: exactly 8 suspicious matches shows a warning, exactly 10 halves
	 * the user's points.
	 */
	private void checkSecurity(){
		MatchSecurity matchSecurity = MatchSecurity.getMatchSecurity(mOpponent.profile.emailId);
		if(matchSecurity != null){
			if(matchSecurity.suspiciousMatches == 8){
				mGenericModal.positiveCallback = null;
				mGenericModal.show(Tools.getString("modal_security_warning_title"), 
						Tools.getString("modal_security_warning_body"), 
						Tools.getString("ok"));
			} else if(matchSecurity.suspiciousMatches == 10){
				reducePointsInHalf();
			} 
		} else {
			LogUtil.i("Match security is null. Dont check anything.");
		}
	}

    /**
     * Cheat penalty: reduces user points in half and shows a modal.
     */
    private void reducePointsInHalf() {
        // Track cheat
        ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "Cheat", "Points reduced in half");

        // Apply cheat
        mUser.profile.multiplayerTotalPts = mUser.profile.multiplayerTotalPts / 2;
        LogUtil.i("Points reduced in half: " + mUser.profile.multiplayerTotalPts);
        // Integer halving, so 301 points become 150; the result is saved locally and remotely.
        mUser.profile.saveLocal();
        mUser.profile.saveInRedis();

        // Inform user
        mGenericModal.positiveCallback = null;
        mGenericModal.show(Tools.getString("modal_security_executed_title"),
                Tools.getString("modal_security_executed_body"),
                Tools.getString("ok"));
    }

    /**
     * Reveals the opponent's envido cards when the CPU won an accepted envido whose cards are not
     * shown yet, or holds a called flor, and nobody abandoned. It queues a 3 second remark framed
     * by 1 second pauses and returns 4 to lengthen the caller's wait; otherwise it returns delay
     * unchanged.
     */
    private long showEnvidoCards(long delay) {
        boolean areEnvidoCardsShown = mMatch.areEnvidoCardsShown();
        // Show envido cards if CPU wins envido or if CPU has FLOR and FLOR was talked
        if (((mMatch.isEnvidoPlayedAndWanted() && !mMatch.isUserEnvidoWinner() && !areEnvidoCardsShown) ||
                (mOpponent.hasFlor && mMatch.isActionTalked(TrucoAction.FLOR))) &&
                !mMatch.opponentAbandoned && !mMatch.userAbandoned) {
            TalkMessage cpuTalk;
            if (mMatch.isActionTalked(TrucoAction.FLOR))
                cpuTalk = new TalkMessage(3.0f, CasualAction.SHOW_CARDS_FLOR, mMatch.mode);
            else cpuTalk = new TalkMessage(3.0f, CasualAction.SHOW_CARDS_ENVIDO, mOpponent.envido);

            mOpponent.messages.add(new DelayMessage(1.0f));
            mOpponent.messages.add(cpuTalk);
            mOpponent.messages.add(new DelayMessage(1.0f));

            java.util.Timer timer = new java.util.Timer();
            // One second later the unplayed envido cards go to the table in the next free slots:
            // starting at the current hand, skipping a slot that already holds a card.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            int handPos = mMatch.getActualHand();

                            for (Card card : mOpponent.cards) {
                                if (card.isPartOfEnvido && card.playedInHand == 0) {
                                    if (mOpponent.getHandCard(handPos) != null) handPos++; // In case there's already a card thrown, add one more
                                    placeOpponentCardInTable(handPos, card);
                                    handPos++;
                                }
                            }
                        }
                    });
                }
            }, 1000);
            return 4;
        }
        return delay;
    }

	/**
	 * Rematch: music restarts, flags and notes reset, the smoke turns back on, the match is
	 * reinitialised and a new round is dealt. In Redis mode the user's profile is reloaded at once
	 * and the opponent's in a thread.
	 */
	protected void doEndOfMatchCallback() {
		SoundsPlayer.getInstance().playGameplayMusic();
		mRematchCancelled = false;
		mInterAd = false;
		mTimesPaused = 0;
		mNotes.init();
		mSmokeActor.turnOn();
		mMatch.initMatch();
		updateViewPoints();
		cleanAndDeal();

		// Remove saved game
		Tools.removeSavedGame();
		
		// Reload profile if REDIS mode
		if(Tools.isRedis(mMatch.mode)) {
			mUser.profile = Profile.getProfile();
			
			LogUtil.i("*************** ---------------------- ********************");
			LogUtil.i("USER PLAYED: " + mUser.profile.multiplayerTotalPlayed);
			LogUtil.i("USER POINTS: " + mUser.profile.multiplayerTotalPts);
			
			// Reload opponent profile
			new Thread(){
				@Override
				public void run() {
					String strProfile = JedisService.getProfile(mOpponent.profile.emailId);
                    try {
                        mOpponent.profile = Profile.toProfile(strProfile);
                        LogUtil.i("OPPONENT PLAYED: "+ mOpponent.profile.multiplayerTotalPlayed);
                        LogUtil.i("OPPONENT WON: "+ mOpponent.profile.multiplayerTotalWon);
                    } catch (Exception e) {
                        ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", ", version: " + ScreenManager.getPlatformUtils().getVersionCode() + " , doEndOfMatchCallback failed, Opponent profile is: " + strProfile + ", exception is: " + e);
                    }
				};
			}.start();
		}
		
	}
	
	/**
	 * Clears the table with animations: unplayed user cards drop off the bottom (card one 50
	 * pixels further), played ones slide off the left, opponent cards slide left and are removed,
	 * and the deck in use slides away. When card three's move plus 0.5 s are done, the cards go
	 * back to the deck and deal() runs; any error opens the error modal.
	 */
	private void cleanAndDeal() {
		try {
			MoveToAction moveCardOne;
			if(mUser.getCardFromRegion(mCardUserOne.getGroup()).playedInHand == 0) {
				moveCardOne = Actions.moveTo(mCardUserOne.getX(), -(mCardUserOne.getHeight() * CARDS_SCALE) - Tools.getScreenPixels(50), 0.3f);
			} else {
				// Move to the Left
				moveCardOne = Actions.moveTo(-(mCardUserOne.getWidth() * CARDS_SCALE)*1.5f, mCardUserOne.getY(), 0.3f);
			}
			
			MoveToAction moveCardTwo;
			if(mUser.getCardFromRegion(mCardUserTwo.getGroup()).playedInHand == 0) {
				moveCardTwo = Actions.moveTo(mCardUserTwo.getX(), -(mCardUserTwo.getHeight() * CARDS_SCALE), 0.3f);
			} else {
				// Move to the Left
				moveCardTwo = Actions.moveTo(-(mCardUserTwo.getWidth() * CARDS_SCALE)*1.5f, mCardUserTwo.getY(), 0.3f);
			}

			MoveToAction moveCardTre;
			if(mUser.getCardFromRegion(mCardUserThree.getGroup()).playedInHand == 0) {
				moveCardTre = Actions.moveTo(mCardUserThree.getX(), -(mCardUserThree.getHeight() * CARDS_SCALE), 0.3f);
			} else {
				moveCardTre = Actions.moveTo(-(mCardUserThree.getWidth() * CARDS_SCALE)*1.5f, mCardUserThree.getY(), 0.3f);
			}

			// With the stacked preference on, cards one and two also rotate back to 0 while
			// leaving.
			if(INIT_OREJEO) {
				mCardUserOne.addAction(Actions.parallel(moveCardOne, Actions.rotateTo(0f, 0.3f)));
				mCardUserTwo.addAction(Actions.parallel(moveCardTwo, Actions.rotateTo(0f, 0.3f)));
			} else {
				mCardUserOne.addAction(moveCardOne);
				mCardUserTwo.addAction(moveCardTwo);
			}
			// Runs at the end of card three's sequence, so the new round starts only after the
			// table is clear.
			Runnable returnRunnable = new Runnable(){
				@Override
				public void run() {
					Deck.returnCards(mMatch.users);
					if(mOpponentImage != null) mOpponentImage.init();
					mCardUserOne.remove(); mCardUserTwo.remove(); mCardUserThree.remove();
					deal();
				}
			};
			RunnableAction actionRunnable = Actions.run(returnRunnable);
			Action seqAction = Actions.sequence(moveCardTre, Actions.delay(0.5f), actionRunnable);
			mCardUserThree.addAction(seqAction);
            for(ImageCard card: mOpponentImageCards) {
                card.addAction(Actions.sequence(Actions.moveTo(-(mCardUserOne.getWidth() * CARDS_SCALE)*1.5f, card.getY(), 0.3f), Actions.removeActor()));
            }
			
			// The deck shown depends on who was hand; a missing opponent deck when the user is
			// hand closes the screen.
			if(mMatch.isUserHand()) {
				Image deckOpponent = (Image) mStage.getRoot().findActor("deck_opponent");

				if(deckOpponent == null) {
					closeScreen();
					return;
				}

				deckOpponent.addAction(Actions.sequence(Actions.moveTo(-deckOpponent.getWidth(), deckOpponent.getY(), 0.2f), Actions.removeActor()));
			} else {
				Image deckUser = (Image) mStage.getRoot().findActor("deck_user");
				if(deckUser != null) deckUser.addAction(Actions.sequence(Actions.moveTo(mStage.getWidth() + deckUser.getWidth()*BASE_SCALE, deckUser.getY(), 0.2f), Actions.removeActor()));
			}
			
			// Menus, banner, hand and opponent figure hide so the next deal starts clean.
			hideMessageView();
            mBaseMenuBar.hide();
			mFlorMenuBar.hide(mMatch);
			mResponseMenuBar.hideFromScreen();
			mHand.hide();
			if(mOpponentImage != null) mOpponentImage.hide();
		} catch(Exception e) {
			treatUnreturnableError(e);
		}
	}
	/**
	 * Scores a truco when it is settled. Only the last non-card action with TrucoAction ordinal 7
	 * or 17 leads to scoring; ordinal 6 waits for the end of the round, and any other only redraws
	 * the score.
	 */
	private void updateTrucoPoints() {
		LogUtil.i("Updating TRUCO points.");

		// Compared by TrucoAction ordinal
		switch(mMatch.getLastNonCardAction().ordinal()) {
		case 7:
		case 17:
			break;

		case 6:
			LogUtil.i("Answer to TRUCO is QUIERO. Wait to end of round to sum Truco points.");
			updateViewPoints();
			return;
		default:
			updateViewPoints();
			return;
		}

		// A failure computing the points opens the error modal and stops.
		int trucoPoints = 0;
		try {
			trucoPoints = mMatch.getTrucoPoints();
		} catch(Exception e) {
			treatUnreturnableError(e);
			return;
		}

		// The truco points end the match if either side reaches the target; otherwise the round
		// ends.
		mMatch.updatePlayersTrucoPoints(trucoPoints);
		
		if(mOpponent.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(false);
		} else if(mUser.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(true);
		} else showEndOfRound();
		updateViewPoints();
	}
	
	/**
	 * Scores a settled flor and ends the match if it reaches the target. The round goes on, since
	 * the flor callbacks continue play.
	 */
	private void updateFlorPoints() {
		int florPoints = mMatch.getFlorPoints();
		mMatch.updatePlayersFlorPoints(florPoints);
		updateViewPoints();
		
		if(mOpponent.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(false);
		} else if(mUser.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(true);
		}
	}
	
	/**
	 * Scores a settled envido the same way; the round continues through the envido callbacks.
	 */
	private void updateEnvidoPoints() {
		LogUtil.i("updateEnvidoPoints()");
		
		int envidoPoints = 0;
		try {
			envidoPoints = mMatch.getEnvidoPoints();
		} catch(Exception e) {
			treatUnreturnableError(e);
			return;
		}

		mMatch.updatePlayersEnvidoPoints(envidoPoints);
		updateViewPoints();
		
		if(mOpponent.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(false);
		} else if(mUser.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(true);
		}
	}
	
	/**
	 * Scores a finished round: without a truco the round winner gets 1 point, otherwise the truco
	 * points apply. Then the match or the round ends.
	 */
	private void updateEndOfRoundPoints() {
		if(!mMatch.isActionTrucoCalled()) {
			if(mMatch.userHasWon()) mUser.points++;
			else										mOpponent.points++;
			
			LogUtil.i("TRUCO wasn't talked.");
		} else {
			int trucoPoints = 0;
			try {
				trucoPoints = mMatch.getTrucoPoints();
			} catch(Exception e) {
				treatUnreturnableError(e);
				return;
			}
			
			mMatch.updatePlayersTrucoPoints(trucoPoints);
			
		}
		updateViewPoints();
		if(mOpponent.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(false);
		} else if(mUser.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(true);
		} else showEndOfRound();
	}
	
	/**
	 * Folding gives the other side 1 point, or 2 when the folder is hand in the first hand and
	 * neither envido nor flor was played; for example the user, as hand, folding at once takes the
	 * opponent from 7 to 9.
	 */
	private void updateFoldedPoints(User user) {
		if(mMatch.isUser(user)) {
			LogUtil.i("USER FOLDED.");
			// If user is hand and it is first hand and envido wasnt sung and not flor played, opp gets two
			if(mMatch.isUserHand() && mMatch.getActualHand() == 1 &&
					 !mMatch.isEnvidoPlayed() && !mMatch.isActionTalked(TrucoAction.FLOR))
				mOpponent.points += 2;
			else
				mOpponent.points++;
			
		} else {
			LogUtil.i("CPU FOLDED.");
			// If opponent is hand and it is first hand and envido wasnt sung and not flor, user gets two
			if(mMatch.isOpponentHand() && mMatch.getActualHand() == 1 &&
					 !mMatch.isEnvidoPlayed() && !mMatch.isActionTalked(TrucoAction.FLOR))
				mUser.points += 2;
			else
				mUser.points++;
		}
		
		updateViewPoints();
		if(mOpponent.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(false);
		} else if(mUser.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(true);
		} else showEndOfRound();
	}

	/**
	 * Sends a card back by the actor name createCards gave it; any other name is left where it is.
	 */
	protected void placeCardInOriginalPosition(Actor card) {
		if(card.getName().equals("card_one"))
			card.addAction(Actions.moveTo(INITIAL_X_CARD_ONE, INITIAL_Y_CARD_ONE, 0.2f));

		else if(card.getName().equals("card_two"))
			card.addAction(Actions.moveTo(INITIAL_X_CARD_TWO, INITIAL_Y_CARD_TWO, 0.2f));

		else if(card.getName().equals("card_three"))
			card.addAction(Actions.moveTo(INITIAL_X_CARD_THREE, INITIAL_Y_CARD_THREE, 0.2f));

	}

	protected void playFx(String rawFileName) {
		SoundsPlayer.getInstance().playSound(rawFileName);
	}
	
	protected void stopFx(String rawFile) {
		SoundsPlayer.getInstance().stopSound(rawFile);
	}
	
	/**
	 * Placement with the card sound on, as used for live play.
	 */
	private void placeOpponentCardInTable(int playedInHand, final Card playedCPUCard) {
		placeOpponentCardInTable(playedInHand, playedCPUCard, true);
	}

	/**
	 * Place opponent card on table
	 * @param playedInHand
	 * @param playedCPUCard
	 * @param audio
	 */
	private void placeOpponentCardInTable(int playedInHand, final Card playedCPUCard, final boolean audio) {
		// Add CPU card to cards thrown if it is NT mode (order matters)
		if(Tools.isNationalTour(mMatch.mode)) mMatch.cardsThrownOpponent.add(playedCPUCard.toString());

		// The opponent card is drawn as a CardSprite built with its hand number and enters from
		// above the top edge.
		ImageCard imageCard = new ImageCard(GROUP_CARDS, playedCPUCard.region);
		imageCard.setDrawable(new SpriteDrawable(new CardSprite(playedCPUCard.region, playedInHand)));
		imageCard.setName("Image cpu card");

		Action move = null;

		// Horizontal gaps between table cards are wider in landscape.
		float cardGapX;
		float cardGapX2;
		if(mIsLandscape) {
			cardGapX = Tools.getScreenPixels(50);
			cardGapX2 = Tools.getScreenPixels(30);
		} else {
			cardGapX = Tools.getScreenPixels(10);
			cardGapX2 = Tools.getScreenPixels(0);
		}

		float INITIAL_X = mTableImage.getX() + (mTableImage.getWidth() / 2) * CARDS_TABLE_SCALE;

		switch(playedInHand) {
		// Draw order of overlapping table cards follows strength: lower priority is stronger and
		// goes in front. In the first hand an opponent card equal or stronger than the user's goes
		// in front.
		case 1:
			imageCard.setPosition(INITIAL_X, mStage.getHeight() + imageCard.getHeight() * CARDS_TABLE_SCALE);

			move = Actions.moveTo(mTableX + Tools.getScreenPixels(10), mTableY + Tools.getScreenPixels(100), 0.3f);

			if(mOpponentImage != null) mOpponentImage.hideCardOne();

			if(mUser.getHandCard(1) != null) {
				if(playedCPUCard.priority.intValue() <= mUser.getHandCard(1).priority.intValue()) imageCard.getGroup().toFront();
				else 																																				imageCard.getGroup().toBack();
			}
			
			break;
		// In the second hand a tie goes behind when the user's first card was stronger than the
		// opponent's; otherwise equal or stronger goes in front.
		case 2:
			imageCard.setPosition(INITIAL_X, mStage.getHeight() + imageCard.getHeight() * CARDS_TABLE_SCALE);
			move = Actions.moveTo(imageCard.getX() + cardGapX, mTableY + Tools.getScreenPixels(100), 0.3f);

			if(mOpponentImage != null) mOpponentImage.hideCardTwo();

			if(mUser.getHandCard(2) != null) {
				if(playedCPUCard.priority.intValue() <= mUser.getHandCard(2).priority.intValue()) {
					if(playedCPUCard.priority == mUser.getHandCard(2).priority && mUser.getHandCard(1).priority.intValue() < mOpponent.getHandCard(1).priority
							.intValue()) {
						imageCard.getGroup().toBack();
					} else {
						imageCard.getGroup().toFront();
					}
				} else imageCard.getGroup().toBack();
			}

			break;
		// The third opponent card lands to the right of the opponent's second card at index 1 of
		// mOpponentImageCards.
		case 3:
			float cardGapXX = cardGapX2;
			// In landscape, when the second card sits at the entry x, the third card gets 40 more
			// screen pixels of gap.
			if(INITIAL_X == mOpponentImageCards.get(1).getX() && mIsLandscape) {
				cardGapXX += Tools.getScreenPixels(40);
			}

			imageCard.setPosition(INITIAL_X, mStage.getHeight() + imageCard.getHeight() * CARDS_TABLE_SCALE);

			move = Actions.moveTo(mOpponentImageCards.get(1).getX() + mOpponentImageCards.get(1).getWidth() * CARDS_TABLE_SCALE + Tools.getScreenPixels(20) + cardGapXX,
					mTableY + Tools.getScreenPixels(100), 0.3f);

			if(mUser.getHandCard(3) != null) {
				// In the third hand only a strictly stronger card, or a tie where the opponent's
				// first card was stronger, goes in front.
				if(playedCPUCard.priority.intValue() < mUser.getHandCard(3).priority.intValue()) imageCard.getGroup().toFront();
				else {
					if(playedCPUCard.priority == mUser.getHandCard(3).priority && mOpponent.getHandCard(1).priority.intValue() < mUser.getHandCard(1).priority
							.intValue()) {
						imageCard.getGroup().toFront();
					} else {
						imageCard.getGroup().toBack();
					}
				}
			}

			if(mOpponentImage != null) mOpponentImage.hideCardThree();

			break;
		}

		// Put back user cards
		if(!mUser.cards.get(0).isPlayed()) 	mCardUserOne.toFront();
		// Unplayed user cards and the hand overlay are brought forward again so the new table card
		// never covers them.
		if(!mUser.cards.get(1).isPlayed())  mCardUserTwo.toFront();
		if(!mUser.cards.get(2).isPlayed())  mCardUserThree.toFront();
		mHand.toFront();

		// Move
		Action animate = Actions.parallel(Actions.scaleTo(CARDS_TABLE_SCALE * 0.9f, CARDS_TABLE_SCALE * 0.9f, 0.3f), move);
		// The sound plays when the card lands, picked by how important the card is; restores pass
		// audio false and stay silent.
		Action sequence = Actions.sequence(animate, Actions.run(new Runnable() {
			@Override
			public void run() {
				if(audio) {
					if(CardUtils.isImportantCard(playedCPUCard)) {
						playFx(playedCPUCard.rank.toString().toLowerCase()+"_"+playedCPUCard.suit.toString().toLowerCase());
					} else if(CardUtils.isMiddleImportantCard(playedCPUCard)) {
						playFx("card_special");
					} else {
						playFx("card_regular");
					}
				}
			}

		}));
		imageCard.addAction(sequence);
		// playedInHand is set at once, before the animation ends, so logic run this frame already
		// sees the card as played.
		playedCPUCard.playedInHand = playedInHand;
		mOpponentImageCards.add(imageCard);
	}
	
	protected void placeUserCardInTable(Group groupCard) {
		placeUserCardInTable(groupCard, true, -1);
	}

	/**
	 * Moves a user card to its table slot and marks it played. hand -1 means the current hand;
	 * restores pass the hand and audio false, which also skips hiding the envido menu. In
	 * multiplayer the card action is listed in mActionsSending and sent before anything moves.
	 */
	protected void placeUserCardInTable(Group cardActor, final boolean audio, final int playedInHand) {
		try {
			MoveToAction moveAction = null;
			final Card playedCard = mUser.getCardFromRegion(cardActor);
			int hand = playedInHand;

			// Updating stats
			if (Tools.isNationalTour(this.mMatch.mode)) {
				// The national tour keeps the order of played cards so a saved game can restore
				// the table.
				this.mMatch.cardsThrownUser.add(playedCard.toString());
			}
			mAutomaticMoves = 0;
			if (audio) {
				this.mEnvidoMenuBar.hide(this.mMatch);
			}

			// Creating action and sending
			TrucoAction actionCard = getActionCard(playedCard);
			// Listing the action before sending lets dragStopped refuse the same card while it is
			// in flight.
			if (Tools.isMultiplayer(this.mMatch.mode)) {
				this.mActionsSending.add(actionCard);
				LogUtil.i("About so send card: " + playedCard + ", action is: " + actionCard);
				doSendMessage(JSONUtils.getObject(MessageType.GAME, actionCard.toString()));
			}

			// Positioning objects
			final float positionMid = mIsLandscape ? Tools.getScreenPixels(40) : Tools.getScreenPixels(15);
			final float positionSide = mIsLandscape ? Tools.getScreenPixels(25) : Tools.getScreenPixels(5);
			final float positionLeft = mIsLandscape ? Tools.getScreenPixels(10) : Tools.getScreenPixels(5);
			boolean bringFront = false;
			boolean sendBack = false;

			// -1 means the card goes to the slot of the current hand.
			if (hand == -1) {
				hand = mMatch.getActualHand();
			}
			switch (hand) {
			// FIRST HAND
			case 1:
				moveAction = Actions.moveTo(this.mTableX + positionLeft, this.mTableY + positionMid, 0.2f);
				if (this.mOpponent.getHandCard(1) != null) {
					// First hand: the user's card goes in front unless it is weaker (a higher
					// priority number) than the opponent's.
					bringFront = !(playedCard.priority > this.mOpponent.getHandCard(1).priority);
					sendBack = !bringFront;
				}
				break;

			// SECOND HAND
			case 2:
				moveAction = Actions.moveTo(
						mTableX + mCardUserOne.getWidth() * CARDS_TABLE_SCALE + Tools.getScreenPixels(40) + positionSide,
						mTableY + positionMid, 0.2f);
				if (this.mOpponent.getHandCard(2) != null) {
					// Second hand: in front unless weaker, or tied while the opponent's first card
					// was stronger.
					bringFront = !(playedCard.priority > this.mOpponent.getHandCard(2).priority || (playedCard.priority == this.mOpponent.getHandCard(2).priority && this.mOpponent.getHandCard(1).priority < this.mUser.getHandCard(1).priority));
					sendBack = !bringFront;
				}
				break;

			// THIRD HAND
			case 3:
				moveAction = Actions.moveTo(
						mOpponentImageCards.get(1).getX() + mOpponentImageCards.get(1).getWidth() * CARDS_TABLE_SCALE +
								Tools.getScreenPixels(50) + positionSide, mTableY + positionMid, 0.2f);
				// The hand overlay hides on the last card.
				mHand.hide();
				if (this.mOpponent.getHandCard(3) != null) {
					// Third hand: in front when strictly stronger, or tied while the user's first
					// card was stronger; otherwise behind.
					bringFront = !(playedCard.priority >= this.mOpponent.getHandCard(3).priority && (playedCard.priority != this.mOpponent.getHandCard(3).priority || this.mUser.getHandCard(1).priority >= this.mOpponent.getHandCard(1).priority));
					sendBack = !bringFront;
				}
				break;
			}

			// Moving cards depending on priority
			if (bringFront) {
				cardActor.toFront();
				mHand.toFront();
			} else if (sendBack) {
				cardActor.toBack();
			}

			// Bringing user deck to front when it isn't user's hand
			if (!this.mMatch.isUserHand() && hand == 3) {
				// On the third card, when the user is not hand, the user's deck is brought
				// forward.
				Image deckUser = ((Image) mStage.getRoot().findActor("deck_user"));
				deckUser.toFront();
			}

			// Creating action
			final int playedCardPosition = hand;
			// Runs when the card has landed: plays the sound, replaces the card image with a
			// CardSprite for its hand and brings the unplayed cards and the hand overlay forward.
			Action action = new Action() {

				@Override
				public boolean act(float delta) {
					LogUtil.i("dragged card complete action called()");
					if (audio) {
						if (CardUtils.isImportantCard(playedCard)) {
							playFx(playedCard.rank.toString().toLowerCase() + "_" +
									playedCard.suit.toString().toLowerCase());
						} else if (CardUtils.isMiddleImportantCard(playedCard)) {
							playFx("card_special");
						} else {
							playFx("card_regular");
						}
					}

					// Replacing card drawable with a card sprite
					Image cardImage = (Image) cardActor.getChildren().get(0);
					TextureRegionDrawable textureDrawable = (TextureRegionDrawable) cardImage.getDrawable();
					cardImage.setDrawable(new SpriteDrawable(new CardSprite(textureDrawable.getRegion(), playedCardPosition)));

					// Places the unplayed cards in front
					if (!mUser.cards.get(0).isPlayed())
						mCardUserOne.toFront();
					if (!mUser.cards.get(1).isPlayed())
						mCardUserTwo.toFront();
					if (!mUser.cards.get(2).isPlayed())
						mCardUserThree.toFront();

					mHand.toFront();

					return true;
				}
			};
			cardActor.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(CARDS_TABLE_SCALE, CARDS_TABLE_SCALE, 0.2f), Actions.rotateTo(0, 0.2f), moveAction), action));

			// Set at once so the turn logic that follows sees the card as played.
			playedCard.playedInHand = hand;

		} catch (Exception ex) {
			// A failed silent placement in the national tour means the saved game could not be
			// restored: the save is removed and a fresh screen with the same players and mode
			// replaces this one.
			if (!audio && Tools.isNationalTour(this.mMatch.mode)) {
				// Restart points
				Tools.removeSavedGame();

				// Restart game.
				ScreenManager.getInstance().changeScreen(new GameplayScreen(mUser, mOpponent,
						mMatch.mode, mMatch.region, mMatch.iAmHost));
			} else {
				ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS",
						", version: " + ScreenManager.getPlatformUtils().getVersionCode() + " , placeUserCardInTable failed, card is: " + cardActor + ", exception is: " + ex);
				this.treatUnreturnableError(ex);
			}
		}
	}

	/**
	 * Maps a card to CARD_ONE, CARD_TWO or CARD_THREE by its position in mUser.cards, compared
	 * with equals; a card not in the hand gives null.
	 */
	private TrucoAction getActionCard(Card playedCard) {
		int index = 0;
		for (Card card : this.mUser.cards) {
			if (card.equals(playedCard)) {
				if (index == 0)
					return TrucoAction.CARD_ONE;
				if (index == 1)
					return TrucoAction.CARD_TWO;
				if (index == 2)
					return TrucoAction.CARD_THREE;
			}
			index++;
		}
		return null;
	}

	/**
	 * Deal cards for new round
	 */
	private void deal() {
		// Resetting vars
		this.mActionsSending.clear();
		this.mMatch.userDisconnected = false;
		this.mMatch.clickedEnvido = false;
		// Each round starts stacked or fanned as the preference says.
		this.mOrejeo = GameplayScreen.INIT_OREJEO;
		this.mCountDeals = 0;

		// Removing menu and envido menu
		this.mBaseMenuBar.init(mMatch);
		this.mEnvidoMenuBar.init();
		this.mFlorMenuBar.init();

		// Showing menu
		this.mBaseMenuBar.show(mMatch);
		this.mResponseMenuBar.hide();

		// Resetting remaining time
		this.mRemainingTime = 30;

		// Resetting zindex
		this.mLoadingModal.setZIndex(310);
		this.mDisconnectedOppModal.updateZIndex();
		this.mEofMatchModal.updateZIndex();

		// Both timer labels show the fresh 30 before anyone plays.
		mLabelTimerOpponent.setText(String.valueOf(mRemainingTime));
		mLabelTimerUser.setText(String.valueOf(mRemainingTime));

		// Resetting match
		this.mMatch.newRound();
		// Opponent card actors of the previous round are forgotten; cleanAndDeal already removed
		// them from the stage.
		this.mOpponentImageCards.clear();

		// Restore data or change hand user
		if (this.mMatch.gameState != null && !this.mMatch.restoredState) {
			// A pending saved state sets hand and turn itself, so the hand is not rotated.
			this.restoreData();
		} else {
			this.mMatch.changeHandUser();
		}

		// Dealing cards
		if (Tools.isMultiplayer(this.mMatch.mode) && !this.mOpponent.bot) {
			// If bluetooth, then just deal
			if (!Tools.isBluetooth(this.mMatch.mode)) {
				// The first Redis deal shows a waiting modal; checkOpponentInPlaying starts the
				// exchange once the opponent appears.
				if (this.mFirstTime) {
					this.mFirstTime = false;
					this.mLoadingModal
							.show(Tools.getString("modal_waiting_body", mOpponent.profile.getFirstName()));
					LogUtil.i("Waiting for opp to be in playing");
				} else {
					// Later Redis rounds exchange cards at once, the opponent being known to be
					// present.
					this.mProcessedOpponentPlaying = true;
					LogUtil.i("Just deal mutliplayer");
					this.dealMultiplayerCards();
				}
			} else {
				this.mProcessedOpponentPlaying = true;
				LogUtil.i("Just deal mutliplayer");
				this.dealMultiplayerCards();
			}
		} else {
			// Non-network matches deal from the local deck, lay out the round and put any saved
			// cards back on the table.
			this.mProcessedOpponentPlaying = true;
			Deck.getInstance().dealCards(this.mMatch);

			// Deal
			this.doDeal();

			// Restoring cards
			this.restoreCards();
		}

		// At this point the state was restored
		this.mMatch.restoredState = true;
	}

	/**
	 * Restores full data
	 */
	private void restoreData() {
		// Puts the saved round back. Starters and actors are stored as 0 for none, 1 for the user
		// and 2 for the opponent, the codes doSaveGame writes; any value other than 0 or 1 maps to
		// the opponent.
		this.mMatch.updateHandUser();
		this.mMatch.updateTurnUser();
		this.mMatch.trucoActions = this.mMatch.gameState.actions;
		if (this.mMatch.gameState.envidoStarter == 0) {
			this.mMatch.envidoStarter = null;
		} else if (this.mMatch.gameState.envidoStarter == 1) {
			this.mMatch.envidoStarter = this.mUser;
		} else {
			this.mMatch.envidoStarter = this.mOpponent;
		}
		if (this.mMatch.gameState.trucoStarter == 0) {
			this.mMatch.trucoStarter = null;
		} else if (this.mMatch.gameState.trucoStarter == 1) {
			this.mMatch.trucoStarter = this.mUser;
		} else {
			this.mMatch.trucoStarter = this.mOpponent;
		}
		if (this.mMatch.gameState.florStarter == 0) {
			this.mMatch.florStarter = null;
		} else if (this.mMatch.gameState.florStarter == 1) {
			this.mMatch.florStarter = this.mUser;
		} else {
			this.mMatch.florStarter = this.mOpponent;
		}
		if (this.mMatch.gameState.lastActionUser == 0) {
			this.mMatch.lastActionUser = null;
		} else if (this.mMatch.gameState.lastActionUser == 1) {
			this.mMatch.lastActionUser = this.mUser;
		} else {
			this.mMatch.lastActionUser = this.mOpponent;
		}
		if (this.mMatch.gameState.trucoAlreadyTalked == 0) {
			this.mMatch.trucoAlreadyTalked = null;
		} else if (this.mMatch.gameState.trucoAlreadyTalked == 1) {
			this.mMatch.trucoAlreadyTalked = this.mUser;
		} else {
			this.mMatch.trucoAlreadyTalked = this.mOpponent;
		}
		if (this.mMatch.gameState.hasTrucoQuiero == 0) {
			this.mMatch.hasTrucoQuiero = null;
		} else if (this.mMatch.gameState.hasTrucoQuiero == 1) {
			this.mMatch.hasTrucoQuiero = this.mUser;
		} else {
			this.mMatch.hasTrucoQuiero = this.mOpponent;
		}
		// Saved chat lines are replayed one by one 0.4 s apart starting at 0.1 s, so the third
		// line appears at 0.9 s.
		float timeDelay = 0.1f;
		for (final TextMessage m : this.mMatch.gameState.textChats) {
			RunnableAction sequenceAction = Actions.run(new Runnable() {
				@Override
				public void run() {
					if (m.isUser) {
						if (Tools.isEmoticon(m.text)) {
							mChat.addUserRealEmoticonBubble(m.text);
						} else {
							mChat.addUserBubble(m.text);
						}
					} else {
						if (Tools.isEmoticon(m.text)) {
							mChat.addOpponentRealBubble(m.text);
						} else {
							mChat.addOpponentBubble(m.text);
						}
					}
				}
			});
			this.mStage.addAction(Actions.sequence(Actions.delay(timeDelay), sequenceAction));
			timeDelay += 0.4f;
		}
		// If the round was saved on an open call, the answer bar is shown again, and for an envido
		// the envido menu too.
		TrucoAction lastaction = this.mMatch.getLastAction();
		if (this.mMatch.isActionEnvido(lastaction) || this.mMatch.isActionTruco(lastaction)) {
			this.mResponseMenuBar.show(this.mMatch);
		}
		if (this.mMatch.isActionEnvido(lastaction)) {
			this.mEnvidoMenuBar.update(this.mMatch);
			this.mEnvidoMenuBar.show(this.mMatch, true);
		}
	}

	/**
	 * Restore the cards on board.
	 */
	private void restoreCards() {
		// Puts the saved table cards back, silently. Each saved string is split at "_" and its
		// parts passed to findCard in the order [1], [0]. Opponent cards go into slots 1 to 3 at
		// once; user cards follow 0.1 s later in stage time.
		if (this.mMatch.gameState != null && !this.mMatch.restoredState) {
			int cardCount = 0;
			for (String s : this.mMatch.gameState.cardsThrownOpponent) {
				String[] array = s.split("_");
				Card c = this.mOpponent.findCard(array[1], array[0]);
				switch (cardCount) {
				case 0:
					this.placeOpponentCardInTable(1, c, false);
					break;
				case 1:
					this.placeOpponentCardInTable(2, c, false);
					break;
				case 2:
					this.placeOpponentCardInTable(3, c, false);
					break;
				}
				cardCount++;
			}
			RunnableAction sequenceAction = Actions.run(new Runnable() {
				@Override
				public void run() {
					// User cards are placed with their hand number given, so
					// mMatch.getActualHand() is not used during a restore.
					int cardCountUser = 0;
					for (String s : mMatch.gameState.cardsThrownUser) {
						String[] array = s.split("_");
						Card c = mUser.findCard(array[1], array[0]);
						ImageCard ic = getImageCard(c);
						switch (cardCountUser) {
						case 0:
							c.playedInHand = 1;
							placeUserCardInTable(ic.getGroup(), false, 1);
							break;
						case 1:
							c.playedInHand = 2;
							placeUserCardInTable(ic.getGroup(), false, 2);
							break;
						case 2:
							c.playedInHand = 3;
							placeUserCardInTable(ic.getGroup(), false, 3);
							break;
						}
						cardCountUser++;
					}
				}
			});
			this.mStage.addAction(Actions.sequence(Actions.delay(0.1f), sequenceAction));
		}
	}

	/**
	 * Finds the actor holding card c; anything that is not card three or card two is treated as
	 * card one.
	 */
	protected ImageCard getImageCard(Card c) {
		Card cardThree = mCardUserThree.getObject();
		Card cardTwo = mCardUserTwo.getObject();
		if (cardThree.equals(c)) {
			return mCardUserThree;
		} else if (cardTwo.equals(c)) {
			return mCardUserTwo;
		} else {
			return mCardUserOne;
		}
	}

	/**
	 * Lays out a dealt round: resets the table state, applies cached scores, builds the cards and
	 * deck, animates the cards up (fanned ±15° unless stacked), restacks the layers, and then
	 * either gives the user the turn or lets the CPU play.
	 */
	private void doDeal() {
		LogUtil.i("doDeal()");

		// Turning off smoke
		if (this.mMatch.totalPoints == 30
				&& (this.mUser.points == this.mMatch.totalPoints / 2
						|| this.mOpponent.points == this.mMatch.totalPoints / 2)) { // 15
			// The smoke turns off when a player is exactly at half the target in a 30-point game,
			// or at 10 in a 15-point game.
			this.mSmokeActor.turnOff();
		} else if (this.mMatch.totalPoints == 15 && (this.mUser.points == 10 || this.mOpponent.points == 10)) {
			this.mSmokeActor.turnOff();
		}

		// Cleaning cached cards
		this.mLocalCardsCache[0] = null;
		// Cached CARDS messages belong to the previous exchange and are dropped.
		this.mLocalCardsCache[1] = null;

		// Updating avatar info
		this.updateAvatars();

		// Updates notification bar view
		if (this.mNotificationBar.isShowing()) {
			this.mUserDisconnected = false;
			this.mNotificationBar.close();
		}

		// Timer progress
		this.startRegularTimer();

		// Waiting cards
		this.mWaitingCards = false;

		// Resetting abandons
		this.mMatch.opponentAbandoned = false;
		// A new round clears abandon flags from the previous one.
		this.mMatch.userAbandoned = false;

		// A value of -1 in LocalCache means no cached score, so the current points are kept. A
		// restored match's score is taken once, as its start; a debug deal's (HardcodedCardsModal,
		// with its cards) is kept for every deal.
		if (LocalCache.POINTS_USER != -1) {
			this.mUser.points = LocalCache.POINTS_USER;
			this.updateViewPoints();
		}
		if (LocalCache.POINTS_OPP != -1) {
			this.mOpponent.points = LocalCache.POINTS_OPP;
			this.updateViewPoints();
		}
		// Without a card override in LocalCache, the cached scores are used once and then reset to
		// -1.
		if (!Tools.isValidString(LocalCache.cards)) {
			LocalCache.POINTS_USER = LocalCache.POINTS_OPP = -1;
		}

		LogUtil.i("CPU cards: " + this.mOpponent.cards);
		LogUtil.i("USER cards: " + this.mUser.cards);

		// Reseting cards
		this.createCards();

		// Reseting decks
		this.createDecks();

		// Showing user cards
		final MoveToAction moveToActionOne = Actions.moveTo(this.mCardUserOne.getX(), INITIAL_Y_CARD_ONE, 0.3f);
		// Cards rise from below to their rest y at their current x.
		final MoveToAction moveToActionTwo = Actions.moveTo(this.mCardUserTwo.getX(), INITIAL_Y_CARD_TWO, 0.3f);
		final MoveToAction moveToActionThree = Actions.moveTo(this.mCardUserThree.getX(), INITIAL_Y_CARD_THREE, 0.3f);
		this.mCardUserOne.addAction(moveToActionOne);
		// A fanned hand tilts card one 15° and card three -15°; a stacked hand stays straight.
		if (!this.mOrejeo)
			this.mCardUserOne.addAction(Actions.rotateTo(15, 0.3f));
		this.mCardUserTwo.addAction(moveToActionTwo);
		this.mCardUserThree.addAction(moveToActionThree);
		if (!this.mOrejeo)
			this.mCardUserThree.addAction(Actions.rotateTo(-15, 0.3f));
		this.mHand.show(this.mOrejeo);
		if (this.mOpponentImage != null) {
			this.mOpponentImage.show();
		}

		// Updating indexes
		updateIndexes();

		// Saving game when it is user turn and state was restored
		if (this.mMatch.isUserTurn() && this.mMatch.restoredState) {
			// Saves on the user's turn only after any restore is done, then opens the voice prompt
			// after 2.5 s.
			this.doSaveGame();
			automaticTriggerTextSpeech(2.5f);
		}

		// Checking if is opp turn
		if (!this.mMatch.isUserTurn()) {
			// When the opponent is to play first, the CPU moves after the current voice clip.
			this.playOpponent();
		}

		// Ensure no hack
		if (Tools.isRedis(this.mMatch.mode)) {
			// Redis matches check the suspicious-match record on every deal.
			this.checkSecurity();
		}

		// Warning after three automatic moves
		if (this.mAutomaticMoves == 3) {
			// After three clock moves the user is warned that the next one abandons the match.
			this.mNotificationBar.show(Tools.getString("next_hand_warning"));
		}

		// Check if show mic help
		if (!Tools.isMicHidden(this.mMatch.getUser().profile.lang, this.mMatch.mode)) {
			// The microphone help is offered only where the microphone is shown for the user's
			// language and mode.
			checkVoiceMainHelp();
		}
	}

	/**
	 * Shown once per device: the preference is written before the modal opens, so closing it still
	 * counts. Activating turns on voice commands and opens the prompt.
	 */
	private void checkVoiceMainHelp() {
		if (Tools.getPreferenceBool("prefs_talked_voice_main_help", false)) {
			return;
		}

		Preferences preferences = Tools.getPreferences();
		preferences.putBoolean("prefs_talked_voice_main_help", true);
		preferences.flush();

		final GenericModal modal = new GenericModal(mStage);

		// Callback
		modal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object o) {
				mChat.activateVoiceCommands();
				automaticTriggerTextSpeech(1.5f);
				modal.close();
			}
		};
		modal.negativeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object o) {
				modal.close();
			}
		};

		modal.show(Tools.getString("modal_speech_help_main_title"),
				Tools.getString("modal_speech_help_main_body"),
				Tools.getString("activate").toUpperCase(),
				Tools.getString("not_now").toUpperCase());

	}

    /**
     * Shows the deck beside the table. When the user is hand, the opponent's deck slides in from
     * the left into GROUP_TABLE; otherwise the user's deck slides in from the right into
     * GROUP_CARDS behind the cards. The names deck_opponent and deck_user are looked up later by
     * cleanAndDeal and placeUserCardInTable.
     */
    private void createDecks() {
        //Mazo del opo
        if (mMatch.isUserHand()) {
            float finalX = Tools.getScreenPixels(90);
            //inicio la animacion desde afuera de la pantalla ...
            Image deckImgActor = new Image(AssetsHandler.getInstance().findRegion("deck_opponent")) {
                // Errors from the deck's actions are caught, reported and cleared so they do not
                // stop the frame.
                @Override
                public void act(float delta) {
                    try {
                        super.act(delta);
                    } catch (Exception e) {
                        LogUtil.i("Exploto con el actor: " + getName());
                        ScreenManager.getPlatformUtils().
                                trackEvent(TrackerEnum.GAMEPLAY.toString(),
                                        "ERRORS", "act(), version: " + ScreenManager
                                                .getPlatformUtils().getVersionCode() + " , || Actor is: " + getName());
                        clearActions();
                    }
                }
            };
            // Portrait puts the opponent deck 50 screen pixels below the top; landscape 20 above
            // it.
            float y = Tools.getScreenPixels(50);
            if (mIsLandscape) {
                // in landscape the deck is pushed above the top offset instead of below it
                y = -Tools.getScreenPixels(20);
            }
            deckImgActor.setName("deck_opponent");
            deckImgActor.setPosition(-deckImgActor.getWidth(), mStage.getHeight() - deckImgActor.getHeight() * BASE_SCALE - y);
            deckImgActor.addAction(Actions.moveTo(finalX, deckImgActor.getY(), 0.2f));
            deckImgActor.setScale(BASE_SCALE);

            GROUP_TABLE.addActor(deckImgActor);

        } else {
            float offsetY = Tools.getScreenPixels(30);
            if (mIsLandscape) {
                offsetY = Tools.getScreenPixels(50);
            }

            //Mazo del player
            Image deckImgActor = new Image(AssetsHandler.getInstance().findRegion("deck_user")) {
                @Override
                public void act(float delta) {
                    try {
                        super.act(delta);
                    } catch (Exception e) {
                        LogUtil.i("Exploto con el actor: " + getName());
                        ScreenManager.getPlatformUtils().
                                trackEvent(TrackerEnum.GAMEPLAY.toString(),
                                        "ERRORS", "act() , version: " + ScreenManager
                                                .getPlatformUtils().getVersionCode() + "  || Actor is: " + getName());
                        clearActions();
                    }
                }
            };

            deckImgActor.setName("deck_user");
            // The user deck starts one scaled width past the right edge, just below the menu
            // button.
            deckImgActor.setPosition(mStage.getWidth() + deckImgActor.getWidth() * BASE_SCALE,
                    mBtnMenu.getY() - deckImgActor.getHeight() * BASE_SCALE);

            deckImgActor.addAction(Actions.moveTo(mBackgroundImage.getWidth() * BASE_SCALE -
                    deckImgActor.getWidth() * BASE_SCALE / 2 - offsetY, deckImgActor.getY(), 0.2f));
            deckImgActor.setScale(BASE_SCALE);
            GROUP_CARDS.addActor(deckImgActor);
            // Sent to the back of GROUP_CARDS so the user's cards draw over it.
            deckImgActor.toBack();
        }


    }

    /**
     * Saves the round for the national tour only, and not for short single matches or once the
     * match is over. Starters and actors are written as 0 none, 1 user, 2 opponent, matching
     * restoreData.
     */
    public synchronized void doSaveGame() {
        if (!Tools.isNationalTour(mMatch.mode) || mMatch.isShortSingle() || mEofMatchModal.isShowing()) {
            LogUtil.i("doSaveGame() avoided... ");
            return;
        }

        LogUtil.i("******* doSaveGame() ********");
        GameState gameState = new GameState();
        gameState.pointsOpponent = this.mOpponent.points;
        gameState.pointsUser = this.mUser.points;
        gameState.actions = this.mMatch.trucoActions;
        gameState.handUser = this.mMatch.isUserHand();
        gameState.turnUser = this.mMatch.isUserTurn();
        gameState.cardsUser = this.mUser.getStringCards();
        gameState.cardsOpponent = this.mOpponent.getStringCards();
        gameState.region = this.mMatch.region.toString();
        gameState.oppId = this.mOpponent.id;
        gameState.total = this.mMatch.totalPoints;
        gameState.flor = this.mMatch.withFlor;
        // Thrown cards and chat are copied into new lists, so later changes to the match do not
        // alter them in the save.
        gameState.cardsThrownUser = new ArrayList<>(this.mMatch.cardsThrownUser);
        gameState.cardsThrownOpponent = new ArrayList<>(this.mMatch.cardsThrownOpponent);
        gameState.textChats = new ArrayList<>(mMatch.textChats);

        if (mMatch.envidoStarter == null) {
            gameState.envidoStarter = 0;
        } else {
            if (mMatch.userStartedEnvido()) {
                gameState.envidoStarter = 1;
            } else {
                gameState.envidoStarter = 2;
            }
        }

        if (mMatch.trucoStarter == null) {
            gameState.trucoStarter = 0;
        } else {
            if (mMatch.userStartedTruco()) {
                gameState.trucoStarter = 1;
            } else {
                gameState.trucoStarter = 2;
            }
        }

        if (mMatch.florStarter == null) {
            gameState.florStarter = 0;
        } else {
            if (mMatch.userStartedFlor()) {
                gameState.florStarter = 1;
            } else {
                gameState.florStarter = 2;
            }
        }


        if (mMatch.lastActionUser == null) {
            gameState.lastActionUser = 0;
        } else {
            if (mMatch.userIsLastActionUser()) {
                gameState.lastActionUser = 1;
            } else {
                gameState.lastActionUser = 2;
            }
        }


        if (mMatch.trucoAlreadyTalked == null) {
            gameState.trucoAlreadyTalked = 0;
        } else {
            if (mMatch.hasUserSaidTrucoBefore()) {
                gameState.trucoAlreadyTalked = 1;
            } else {
                gameState.trucoAlreadyTalked = 2;
            }
        }


        if (mMatch.lastActionUser == null) {
            gameState.lastActionUser = 0;
        } else {
            if (mMatch.userIsLastActionUser()) {
                gameState.lastActionUser = 1;
            } else {
                gameState.lastActionUser = 2;
            }
        }


        if (mMatch.hasTrucoQuiero == null) {
            gameState.hasTrucoQuiero = 0;
        } else {
            if (mMatch.userHasTrucoQuiero()) {
                gameState.hasTrucoQuiero = 1;
            } else {
                gameState.hasTrucoQuiero = 2;
            }
        }

        Tools.addSavedGame(gameState);
        LogUtil.i("**** GAME SAVED ****");
    }

    /**
     * Restacks every menu and modal after new actors were added, so that modals stay above the
     * cards; the black strip gets 90, the loading modal 310 and the notifications 500.
     */
    private void updateIndexes() {
        mResponseMenuBar.updateZIndex();
        mBaseMenuBar.updateZIndex();
        mEnvidoMenuBar.updateZIndex();
        mFlorMenuBar.updateZIndex();
        if (mBlackRect != null) {
            mBlackRect.setZIndex(90);
        }
        mDealModal.updateZIndex();
        mGenericModal.updateZIndex();
        mAdsModal.updateZIndex();
        mEnvidoModal.updateZIndex();
        mLoadingModal.setZIndex(310);
        mDisconnectedOppModal.updateZIndex();
        if (mCPUInfoModal != null) {
            mCPUInfoModal.updateZIndex();
        }
        if (mUserInfoModal != null) {
            mUserInfoModal.updateZIndex();
        }

        mNotificationBar.setZIndex(500);

        mEofMatchModal.updateZIndex();
    }

    private void openCards() {
        // Cleared before the positions are computed, because setupCardsCoordinates reads it to
        // choose the fanned layout.
        mOrejeo = false;

        setupCardsCoordinates();
        MoveToAction moveTo1 = Actions
                .moveTo(INITIAL_X_CARD_ONE, INITIAL_Y_CARD_ONE,
                        0.20000002F);

        MoveToAction moveTo2 = Actions
                .moveTo(INITIAL_X_CARD_TWO, INITIAL_Y_CARD_TWO,
                        0.20000002F);

        MoveToAction moveTo3 = Actions
                .moveTo(INITIAL_X_CARD_THREE, INITIAL_Y_CARD_THREE,
                        0.20000002F);

        mCardUserOne.addAction(Actions.parallel(moveTo1, Actions.rotateTo
                (15, 0.20000002F)));

        mCardUserTwo.addAction(moveTo2);

        mCardUserThree.addAction(Actions.parallel(moveTo3, Actions.rotateTo
                (-15, 0.20000002F)));

    }

    /**
     * Computes the cards' rest positions from the first deck card's region width. The centre is
     * (background width - card width) / 2, so a 720 background and a 200 card give 260, before
     * screen-pixel scaling.
     */
    private void setupCardsCoordinates() {
        int cardWidth = Deck.getInstance().cards.get(0).region.getRegionWidth();
        float centerH = (mBackgroundImage.getWidth() - cardWidth) / 2;

        float offsetH1 = 0;
        float offsetV2 = 0;
        // With ads, every card rests 30 screen pixels higher.
        if (mWithAds) {
            offsetV2 += Tools.getScreenPixels(30);
        }

        // Stacked: all three at the centre, at y 200, 180 and 160.
        if (mOrejeo) {
            INITIAL_X_CARD_ONE = centerH;
            INITIAL_X_CARD_TWO = centerH;
            INITIAL_X_CARD_THREE = centerH;
            INITIAL_Y_CARD_ONE = Tools.getScreenPixels(200) + offsetV2;
            INITIAL_Y_CARD_TWO = Tools.getScreenPixels(180) + offsetV2;
            INITIAL_Y_CARD_THREE = Tools.getScreenPixels(160) + offsetV2;
        } else {
            // Fanned: card one half a card left plus 50, card three half a card right minus 40, at
            // y 125, 170 and 175; with the 260 centre and 200 card, card one starts at 210.
            offsetH1 = (cardWidth / 2);
            INITIAL_X_CARD_ONE = centerH - offsetH1 + Tools.getScreenPixels(50);
            INITIAL_X_CARD_TWO = centerH;
            INITIAL_X_CARD_THREE = centerH + offsetH1 - Tools.getScreenPixels(40);

            INITIAL_Y_CARD_ONE = Tools.getScreenPixels(125) + offsetV2;
            INITIAL_Y_CARD_TWO = Tools.getScreenPixels(170) + offsetV2;
            INITIAL_Y_CARD_THREE = Tools.getScreenPixels(175) + offsetV2;
        }

        // Landscape without a fixed aspect ratio shifts all cards 40 left; everything is then
        // multiplied by BASE_SCALE, and landscape lowers the y values by 150.
        if (mIsLandscape && !Tools.keepAspectRatio()) {
            INITIAL_X_CARD_ONE = INITIAL_X_CARD_ONE - Tools.getScreenPixels(40);
            INITIAL_X_CARD_TWO = INITIAL_X_CARD_TWO - Tools.getScreenPixels(40);
            INITIAL_X_CARD_THREE = INITIAL_X_CARD_THREE - Tools.getScreenPixels(40);
        }


        INITIAL_X_CARD_ONE *= BASE_SCALE;
        INITIAL_X_CARD_TWO *= BASE_SCALE;
        INITIAL_X_CARD_THREE *= BASE_SCALE;
        INITIAL_Y_CARD_ONE *= BASE_SCALE;
        INITIAL_Y_CARD_TWO *= BASE_SCALE;
        INITIAL_Y_CARD_THREE *= BASE_SCALE;

        if (mIsLandscape) {
            INITIAL_Y_CARD_ONE -= Tools.getScreenPixels(150);
            INITIAL_Y_CARD_TWO -= Tools.getScreenPixels(150);
            INITIAL_Y_CARD_THREE -= Tools.getScreenPixels(150);
        }

    }

    /**
     * Starts one card exchange. A repeat call while waiting undoes the hand change deal() made and
     * returns. The non-host deals both hands, sends them and gets 5 more seconds; the host waits
     * for them. checkDealingCards finishes the exchange.
     */
    private void dealMultiplayerCards() {
        LogUtil.i("------------ dealMultiplayerCards ----------------");
        LogUtil.i("mWaitingCards: " + mWaitingCards);
        if (mWaitingCards) {
            LogUtil.i("------------ ATTENTION!!!!!!!! ----------------");
            LogUtil.i("Exit dealing process. Already Sending/waiting cards.");
            LogUtil.i("CHANGE TURNS BACK.");
            mMatch.changeHandUser();
            return;
        }
        // The frame turns yellow and the dealing modal shows until the cards are in.
        mUpdatingDealing = true;
        mWaitingCards = true;
        mUserFrameImage.setDrawable(mYellowFrameRegion);
        mLoadingModal.show(Tools.getString("dealing"));
        LogUtil.i("About to start multiplayer thread...");
        startDealingTimer();
        if (mMatch.iAmHost) {
            LogUtil.i("---- USER IS HOST ----");
            LogUtil.i("User is NOT dealing.");
        } else {
            LogUtil.i("---- USER IS NOT HOST ----");
            LogUtil.i("User is dealing...");
            try {
                Deck.getInstance().dealCards(mMatch);
                JSONObject userCards = getJsonObjectCards(mUser.cards);
                JSONObject opponentCards = getJsonObjectCards(mOpponent.cards);
                // player is written from the receiver's side: this user's hand is the peer's
                // opponent hand.
                userCards.put("player", "opponent");
                opponentCards.put("player", "user");
                doSendMessage(userCards);

                if (Tools.isBluetooth(mMatch.mode)) {
                    // Bluetooth gets half a second between the two messages.
                    Thread.sleep(500);
                }
                doSendMessage(opponentCards);
                LogUtil.i("Cards sent to opponent. Wait for OK.");
                mRemainingDealingTime += 5;

            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Starts the one-second dealing timer from 30. Each tick restarts the platform service if it
     * stopped, shows or clears the connection notice, ends the match at 0, and handles a cancelled
     * rematch.
     */
    private void startDealingTimer() {
        mMatchCoulntStart = false;
        mRemainingDealingTime = 30;
        mDealingTimer = new Timer();
        Timer.Task dealingTask = new Timer.Task() {
            @Override
            public void run() {
                LogUtil.i("mRemainingDealingTime: " + mRemainingDealingTime);

                if (!ScreenManager.getTrucoService().isRunning()) {
                    LogUtil.i("MAIN SERVICE THREAD WAS NOT RUNNING...RESTART.");
                    ScreenManager.getTrucoService().start();
                }
                if (!JedisService.isShotAvailable() && Tools.isRedis(mMatch.mode)) {
                    if (!mNotificationBar.isShowing()) {
                        mNotificationBar.fixedShow(Tools.getString("connection_lost"));
                    }
                }

                if (JedisService.isShotAvailable() && Tools.isRedis(mMatch.mode) && mNotificationBar.isShowing()) {
                    mNotificationBar.close();
                }

                // The check comes before the decrement, so the tick that finds 0 ends the match
                // and later ticks see negative values.
                if (mRemainingDealingTime == 0) {
                    dealingTimeIsOver(true);
                }

                if (mRematchCancelled) {
                    showRematchCancelled();
                    mDealingTimer.stop();
                }
                mRemainingDealingTime--;
            }
        };
        mDealingTimer.scheduleTask(dealingTask, 0, 1);
    }

    /**
     * Cuando se termina el timer de mezclar o repartir cartas.
     *
     * @param dealingTask
     */
    protected void dealingTimeIsOver(boolean dealingTask) {
        // Stops the timer and settles the match unless another modal is already showing. A
        // cancelled rematch shows a modal that closes the screen; a lost Shot connection outside
        // bluetooth makes the user lose; otherwise the user wins, as the peer never completed the
        // exchange.
        LogUtil.i("dealingTimeIsOver()");
        mDealingTimer.stop();
        if (mNotificationBar.isShowing()) {
            mNotificationBar.close();
        }
        if (!mGenericModal.isShowing() && !mDisconnectedOppModal.isShowing() && !mEofMatchModal.isShowing()) {

            mMatchCoulntStart = true;

            if (mRematchCancelled) {
                mLoadingModal.close();

                mGenericModal.positiveCallback = new Callback<Object>() {
                    @Override
                    public void onCallback(Object value) {
                        closeScreen();
                    }
                };
                mGenericModal.show(Tools.getString("modal_rematch_title"),
                        Tools.getString("modal_rematch_body", mOpponent.profile.getFirstName()),
                        Tools.getString("ok"));
            } else {
                mEofMatchModal.updateZIndex();
                mLoadingModal.close();
                if (!JedisService.isShotAvailable()
                        && !Tools.isBluetooth(mMatch.mode)) {
                    mMatch.userAbandoned = true;
                    mMatch.opponentAbandoned = false;
                    showEndOfMatch(false);
                } else {
                    mMatch.userAbandoned = false;
                    mMatch.opponentAbandoned = true;
                    showEndOfMatch(true);
                }
            }

        } else {
            LogUtil.i("Modals are showing. Ignore dealing time over.");
            mLoadingModal.close();
        }
    }

    public void receivedCards() {
        LogUtil.i("receivedCards");
        // CARDS_OK from the host ends the non-host's wait; checkDealingCards then lays out the
        // round.
        mWaitingCards = false;
    }

    /**
     * Builds a CARDS message whose value is a JSON array of the cards, each written as suit,
     * underscore, rank.
     */
    public JSONObject getJsonObjectCards(List<Card> cards) {
        JSONArray jsonCards = new JSONArray();
        for (Card tmpCard : cards) {
            jsonCards.put(tmpCard.suit + "_" + tmpCard.rank);
        }
        return JSONUtils.getObject(MessageType.CARDS, jsonCards.toString());
    }

    /**
     * Parses at most three cards from a CARDS message. Each is looked up in the deck and its
     * per-round flags reset, named card_one to card_three, and the hand goes to the user or the
     * opponent by player before flor, envido and truco are recomputed.
     */
    private void processGameCards(JSONObject cards) throws JSONException {
        JSONArray jsonCards = new JSONArray(cards.getString("value"));
        ArrayList<Card> cardsList = new ArrayList<>();

        for (int i = 0; i < jsonCards.length(); i++) {
            if (i > 2) {
                break;
            }
            String cardString = jsonCards.getString(i);
            String[] cardStringSplit = cardString.split("_");
            // The deck's own Card objects are used, so these flags change the deck's cards
            // directly.
            Card tmpCard = Deck.getInstance().findCard(CardSuit.valueOf(cardStringSplit[0]),
                    CardRank.valueOf(cardStringSplit[1]));
            tmpCard.playedInHand = 0;
            tmpCard.isPartOfEnvido = false;
            switch (i) {
                case 0:
                    tmpCard.cardNumber = "card_one";
                    break;
                case 1:
                    tmpCard.cardNumber = "card_two";
                    break;
                case 2:
                    tmpCard.cardNumber = "card_three";
                    break;
            }
            cardsList.add(tmpCard);
        }
        if ("user".equals(cards.getString("player"))) {
            mUser.cards = cardsList;
            mUser.calculateFlor();
            mUser.calculateEnvido();
            mUser.calculateTruco();
        } else {
            mOpponent.cards = cardsList;
            mOpponent.calculateFlor();
            mOpponent.calculateEnvido();
            mOpponent.calculateTruco();
        }
        // The second parsed message completes the exchange.
        mCountDeals++;
        if (mCountDeals == 2) {
            mWaitingCards = false;
            LogUtil.i("Waiting: " + mWaitingCards);
        }
    }

    /**
     * Polls every 0.5 s while an exchange is running: the host goes on once both CARDS messages
     * are cached, the non-host once CARDS_OK has cleared mWaitingCards.
     */
    private void checkDealingCards(float delta) {
        if (!mUpdatingDealing) {
            return;
        }
        if (deltaSumDealing >= 0.5f) {
            deltaSumDealing = 0;
            if (mMatch.iAmHost) {
                if (mLocalCardsCache[0] != null && mLocalCardsCache[1] != null) {
                    processMultiplayerCards();
                }
            } else {
                if (!mWaitingCards) {
                    processMultiplayerCards();
                }
            }
        } else {
            deltaSumDealing += delta;
        }
    }

    /**
     * The host parses the cached hands and acknowledges with CARDS_OK; the non-host has nothing to
     * parse. Any parse error ends the match as a user win by opponent abandon. On success the
     * timer stops and the round is laid out.
     */
    private void processMultiplayerCards() {
        LogUtil.i("processMultiplayerCards");
        try {
            if (mMatch.iAmHost) {
                if (mLocalCardsCache[0] != null) {
                    processGameCards(new JSONObject(mLocalCardsCache[0]));
                }
                if (mLocalCardsCache[1] != null) {
                    processGameCards(new JSONObject(mLocalCardsCache[1]));
                }
                LogUtil.i("Got cards!!");
                doSendMessage(JSONUtils.getObject(MessageType.CARDS_OK, ""));
            } else {
                LogUtil.i("OK received!");
            }

        } catch (Exception e) {
            LogUtil.e(e);
            mMatch.userAbandoned = false;
            mMatch.opponentAbandoned = true;
            mMatchCoulntStart = true;
            showEndOfMatch(true);
            return;
        }
        mUpdatingDealing = false;
        mMatchCoulntStart = false;
        mDealingTimer.stop();
        mLoadingModal.close();
        doDeal();
    }

    /**
     * Gameplay messages are polled about twice per second, not every frame, one check at a time on
     * its own thread, so that a held message does not stop the render thread.
     */
    private void checkGameplayMessages(float delta) {
        if (deltaSum < 0.5f) {
            deltaSum += delta;
        } else if (!mCheckingMessages) {
            // If a check thread is still running the sum is not reset, so the next poll fires on
            // the first frame after that thread finishes.
            mCheckingMessages = true;
            new Thread() {
                @Override
                public void run() {
                    doCheckGameplayMessages();
                    mCheckingMessages = false;
                }
            }.start();
            deltaSum = 0;
        }
    }

	private void doCheckGameplayMessages() {
		try {
			// At most one message is taken per poll, so a backlog drains at about two per second.
			if (!LocalCache.multiplayerGameplayQueue.isEmpty()) {
				LogUtil.i("GOT MESSAGE IN GAMEPLAY");

				final String value = LocalCache.multiplayerGameplayQueue.poll();

				if (mEnvidoModal.isShowing()) {
					// Sleeping here runs on the checking thread, not the render thread, so the
					// envido modal can finish before the message is applied. Even after the wait,
					// the message is still posted and processed.
					Thread.sleep(4000);
				} else {
					JSONObject obj = new JSONObject(value);
					MessageType type = MessageType.valueOf(obj
							.getString("type"));

					if (MessageType.GAME.equals(type)) {

						final TrucoAction action = TrucoAction.valueOf(obj
								.getString("value"));

						if (TrucoAction.MAZO.equals(action)
								&& mMatch.isFoldBeforeEnvidos()) {
							Thread.sleep(4000);
							LogUtil.i("End sleeeping 2. Procesing MAZO now...");
						}

					}
				}

				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {

						processMessage(value);
					}
				});
			}
		} catch (Exception ex) {
			LogUtil.i(ex);
		}
	}

	/**
	 * Per frame: both stages act, HUD first; the game stage draws, then the HUD. Then come the
	 * banner queue, menus, timer bars and frame, and in multiplayer the opponent and dealing
	 * checks; bluetooth polls its queue, while Redis only checks the connection, since its
	 * messages arrive through the Shot callback. Any exception opens the error modal once the
	 * modals exist.
	 */
	@Override
	public void render(float delta) {
		try {
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

			mHUDStage.act(delta);

			// Stage
			mStage.act(delta);
			mStage.draw();
			mHUDStage.draw();
			super.render(delta);

			// The platform back key, with the chat shrunk, enlarges it again and drops keyboard
			// focus.
			if (ScreenManager.getPlatformUtils().isKeyBackPressed()
					&& mChat.isShrinked()) {
				mChat.enlargeChat();
				mStage.setKeyboardFocus(null);
			}

			updateMessagesView(delta);

			updateMenu();

			updateTimerBars();

			//Frames
			updateUserFrame();

			if (Tools.isMultiplayer(mMatch.mode)) {

				checkOpponentInPlaying(delta);

				checkDealingCards(delta);

				if (Tools.isBluetooth(mMatch.mode)) {
					checkGameplayMessages(delta);
				} else {
					checkConnection(delta);
				}
			}

		} catch (Exception ex) {
			if (mGenericModal != null)
				treatUnreturnableError(ex);
		}
	}

	/**
	 * Redis only, until the opponent is settled: every 0.1 s the exchange starts once the opponent
	 * was seen, and every second the wait grows; at 20 seconds the user wins by opponent abandon.
	 */
	private void checkOpponentInPlaying(float delta) {
		// Check o is playing
		if (!mProcessedOpponentPlaying && !Tools.isBluetooth(mMatch.mode)) {
			if (deltaSumPlayingOne >= 0.1f) {
				if (mOpponentPlaying) {
					dealMultiplayerCards();
					mProcessedOpponentPlaying = true;
				}
				deltaSumPlayingOne = 0;
			} else {
				deltaSumPlayingOne += delta;
			}

			if (deltaSumPlaying >= 1f) {
				deltaSumPlaying = 0;
				timoutOppArrival++;

				LogUtil.i("Waiting for opponent in playing time: "
						+ timoutOppArrival);

				if (timoutOppArrival == MAX_TIMEOUT_OPP_ARRIVAL) {
					mProcessedOpponentPlaying = true;
					// Opponet didnt arrive to the game
					mMatch.userAbandoned = false;
					mMatch.opponentAbandoned = true;
					mLoadingModal.close();
					showEndOfMatch(true);
				}
			} else {
				deltaSumPlaying += delta;
			}
		}
	}

	private void checkConnection(float delta) {
		if (deltaSumLatency >= 0.5f) {
			deltaSumLatency = 0;

			//Check connection on gameplay
			if (mRemainingTime > 0) {
				// Checked every 0.5 s while the clock is positive. The notice is closed only when
				// it is the connection-lost text, so other notices stay.
				if (JedisService.isShotConnected()) {
					if (mNotificationBar.isShowing()
							&& mNotificationBar.getText().equals(
									Tools.getString("connection_lost"))) {
						mNotificationBar.close();
					}
				} else {
					mNotificationBar.fixedShow(Tools
							.getString("connection_lost"));
				}
			}
		} else {
			deltaSumLatency += delta;
		}
	}
	/**
	 * Shows the current player's remaining time as bar width: 15 seconds left gives half width.
	 * Under 7 seconds it is red, under 13 yellow, otherwise green.
	 */
	private void updateTimerBars() {
		if (mDisconnectedOppModal.isShowing() || !Tools.isMultiplayer(mMatch.mode) ||
				mDealModal.isShowing() || mActionCardOn) {
			return;
		}

		RectActorGameplay timerActor;
		float percentage = (float) mRemainingTime / 30;

		// Dont update if remaining time out of range
		if (mRemainingTime < 0) {
			// Negative clock values during the grace period leave the bar as it was.
			return;
		}

		Color color;

		if (mRemainingTime < 7) {
			color = RED_COLOR;
		} else if (mRemainingTime < 13) {
			color = YELLOW_COLOR;
		} else {
			color = GREEN_COLOR;
		}

		if (mMatch.isUserTurn()) {
			timerActor = mTimerBarUser;
		} else {
			timerActor = mTimerBarOpponent;
		}

		timerActor.setWidth(percentage * timerActor.getInitialWidth());

		timerActor.setColor(color);
	}

	/**
	 * Redis only: the frame is yellow during a deal and, on the user's turn, red while a send or
	 * card play is in progress, then green once idle.
	 */
	private void updateUserFrame() {

		if (!Tools.isRedis(mMatch.mode)) {
			return;
		}

		if (mWaitingCards || mDealModal.isShowing()) {
			mUserFrameImage.setDrawable(mYellowFrameRegion);
			return;
		} else if (!mMatch.isUserTurn()) {
			return;
		}

		// USER's TURN IF HERE
		if ((JedisService.isSendingMessage && !isRed) || mActionCardOn) {
			mUserFrameImage.setDrawable(mRedFrameRegion);
			isRed = true;
			isGreen = false;
		}

		if (!JedisService.isSendingMessage && !isGreen && !mActionCardOn) {
			mUserFrameImage.setDrawable(mGreenFrameRegion);
			isGreen = true;
			isRed = false;
			// Turning green also resets the clock to 30, so the user's full time starts only after
			// their previous send has finished.
			mRemainingTime = 30;
			startRegularTimer();
		}

	}

	private void updateMenu() {

		// The base menu is live only on the user's turn with no send, card play or voice prompt in
		// progress.
		if (mMatch.isUserTurn() && !JedisService.isSendingMessage
				&& !mActionCardOn && !mMatch.doingMic) {
			mBaseMenuBar.update(mMatch);
		} else {
			mBaseMenuBar.disable();
		}
	}
	/**
	 * Runs the opponent message queue one item at a time. A message's first frame, when its
	 * remaining time still equals its total, shows the banner and a chat bubble (card actions show
	 * neither); the time then counts down by delta. When it is over the message is removed and an
	 * ActionMessage kept. Only when the whole queue is empty are the kept actions executed, in
	 * order.
	 */
	private void updateMessagesView(float delta) {
		if (!mOpponent.messages.isEmpty()) {

			// Find msg to show
			OpponentMessage message = mOpponent.messages.peek();

			if (message instanceof ActionMessage) {
				ActionMessage actionMessage = (ActionMessage) message;
				if (actionMessage.remainingTime == actionMessage.totalTime
						&& !mMatch.isActionCard(actionMessage.trucoAction)) {
					showMessageView(actionMessage);

					mChat.addOpponentBubble(actionMessage.text);

				}
			} else if (message instanceof TalkMessage) {
				TalkMessage talkMessage = (TalkMessage) message;

				if (talkMessage.remainingTime == talkMessage.totalTime) {

					showMessageView(talkMessage);
					mChat.addOpponentBubble(talkMessage.text);
				}

			}

			// Update remaining time
			if (message.remainingTime > 0) {
				message.remainingTime -= delta;
			} else {
				mOpponent.messages.poll();

				if (message instanceof ActionMessage) {
					ActionMessage action = ((ActionMessage) message);
					mActionMessages.add(action);
				}
			}
		} else if (!mActionMessages.isEmpty()) {
			LogUtil.i("Action m are: " + mActionMessages);
			// Executing may queue new opponent messages; the list is cleared afterwards, so each
			// action runs once.
			for (ActionMessage action : mActionMessages) {
				LogUtil.i("Executing Action: " + action);

				executeOpponentVoiceAction(action);
			}
			mActionMessages.clear();
		}
	}

	@Override
	public boolean keyUp(int keycode) {
		// Back key
		if (keycode == 4) {
			// Back key, in order: blocked after an error, during a disconnection, during a deal
			// and during a multiplayer envido result; otherwise it closes the topmost of profile,
			// CPU info, generic (unless a rematch was cancelled), ads modal or chat; at the end of
			// a match it leaves; while loading it is blocked; otherwise it opens the exit dialog.
			if (mAppCrashed) {
				return true;
			}
			if (mDisconnectedOppModal.isShowing()) {
				return true;
			}
			if (mWaitingCards) {
				return true;
			}
			if (mEnvidoModal != null && mEnvidoModal.isShowing()
					&& Tools.isMultiplayer(mMatch.mode)) {
				return true;
			}
			if (mUserInfoModal != null && mUserInfoModal.isFbShowing()) {
				mUserInfoModal.closeFb();
				return true;
			}
			if (mUserInfoModal != null && mUserInfoModal.isShowing()) {
				mUserInfoModal.close();
				return true;
			}
			if (mCPUInfoModal != null && mCPUInfoModal.isShowing()) {
				mCPUInfoModal.close();
				return true;
			}
			if (mGenericModal.isShowing() && !mRematchCancelled) {
				mGenericModal.close();
				return true;
			}
			if (mAdsModal.isShowing()) {
				mAdsModal.close();
				return true;
			}
			if (mChat.isShowing()) {
				mChat.hide();
				return true;
			}
			// Back on the end modal is treated as declining the rematch: the peer is told and the
			// screen closes, unless the tour is over, which opens the end-of-game screen.
			if (mEofMatchModal.isShowing()) {
				if (mMatch.checkEndOfTour()) {
					loadEndOfGameScreen();
					return true;
				}
				if (Tools.isMultiplayer(mMatch.mode)) {
					doSendMessage(JSONUtils.getObject(MessageType.CONNECTION,
							ConnectionType.REMATCH_CANCELLED.toString()));
				}
				closeScreen();
				return true;
			}
			if (mLoadingModal.isShowing()) {
				return true;
			}
			showExitDialog();
			return true;
		}
		return false;
	}

	@Override
	public void show() {
		ScreenManager.getHandler().showAds(mWithAds);
		// The HUD stage gets touches first, then the game stage, then this screen's key handling.
		Gdx.input.setInputProcessor(new InputMultiplexer(mHUDStage, mStage,
				this));
		LogUtil.i("show!");
		SoundsPlayer.getInstance().initGameplayMusic();
		SoundsPlayer.getInstance().playGameplayMusic();
		Tools.addToPlayingList();
	}

	@Override
	public void hide() {
		LogUtil.i("hide!");
		// Restores the user's real name that tournament mode replaced.
		if (Tools.isTournament(mMatch.mode)) {
			mUser.profile.name = mCachedName;
		}
		try {
			SpeechUtils.disposeSound();
			if (JedisService.isShotAvailable()) {
				Tools.leavePlayingList();
				JedisService.shot.tagListLeave(Tag.Playing_Check);
			}
			ScreenManager.getHandler().showAds(false);
			SoundsPlayer.getInstance().pauseGameplayMusic();
			SoundsPlayer.getInstance().playMenuMusic();
			if (mDealingTimer != null) {
				mDealingTimer.stop();
			}
			mLoadingModal.close();
			cancelRegularTimer();
			LocalCache.POP_DETAIL_TOURNY_FRIENDS = true;
			LocalCache.RELOAD_TOURNY_FRIENDS = true;
		} catch (Exception e) {
		}
	}

	@Override
	public void pause() {
		// Desktop ignores pause. Elsewhere the pause time is stored for resumeGame and a pending
		// exitTimer is cancelled.
		if (Tools.isDesktop()) {
			LogUtil.i("Avoid pause(). Is desktop version.");
			return;
		}
		super.pause();
		mPausedTime = System.currentTimeMillis();
		if (exitTimer != null) {
			LogUtil.i("exitTimer CANCELED!!!");
			exitTimer.cancel();
		}
		pauseGame();
	}

	@Override
	public void resume() {
		super.resume();
		// Returning from an interstitial: with mInterAd set the rematch starts, otherwise the
		// screen pops.
		if (ScreenManager.getInstance().resumeFromInterAd && !Tools.isDesktop()) {
			ScreenManager.getInstance().resumeFromInterAd = false;
			if (mInterAd) {
				ScreenManager.getHandler().loadInterstitial();
				ScreenManager.getHandler().showAds(mWithAds);
				doEndOfMatchCallback();
			} else {
				LogUtil.i("POP SCREEN");
				pop();
			}
			return;
		}
		if (mChat.isShrinked()) {
			mChat.enlargeChat();
		}
		if (Tools.isDesktop()) {
			LogUtil.i("Avoid resume(). Is desktop version.");
			return;
		}
		resumeGame();
	}

	/**
	 * Leaving the app counts as a provisional abandon. A running multiplayer match charges the
	 * user's stats and a public tourny sets its pending flag; a prize tournament adds 1 to its
	 * played count. resumeGame undoes each of these.
	 */
	private void pauseGame() {
		ScreenManager.getHandler().showAds(false);
		if (mMatchCoulntStart) {
			LogUtil.i("Match couldnt start. Exit pause game.");
			return;
		}
		// The user leaves the playing list so the peer can see them as gone.
		Tools.leavePlayingList();
		switch (mMatch.mode) {
		case MULTIPLAYER:
		case TOURNY:
		case FRIENDS_TOURNY:
			if (Tools.isRedis(mMatch.mode)) {
				mTimesPaused++;
			}
			// During a card exchange nothing is charged or sent.
			if (mWaitingCards) {
				LogUtil.i("Dealing process is on. Dont send disconnected message.");
				return;
			}
			// A finished match instead tells the peer the rematch is off, except on iOS and in
			// public tourny matches.
			if (mMatch.isMatchOver() && !mDisconnectedOppModal.isShowing()) {
				LogUtil.i("Match is over. Don't send disconnected message.");
				if (!Tools.isIOS() && !Tools.isTourny(mMatch.mode)) {
					doSendMessage(JSONUtils.getObject(MessageType.CONNECTION,
							ConnectionType.REMATCH_CANCELLED.toString()));
					LogUtil.i("Cancelled Rematch sent.");
				}
			} else if (Mode.MULTIPLAYER.equals(mMatch.mode)) {
				updateData(mUser, false);
			} else if (Mode.TOURNY.equals(mMatch.mode)) {
				updateDataForTourny(false);
			}
			cancelRegularTimer();
			break;
		case TOURNAMENT:
			updatePrizeTournament(1);
			break;
		default:
			break;
		}
	}

	/**
	 * Charges or gives back an abandon in a thread. Matches too short to count and opponents below
	 * version 330 are skipped, and only Redis multiplayer is affected.
	 */
	private void updateData(final User pUser, final boolean restore) {
		if (mMatch.isMatchTooShort() || mOpponent.profile.version < 330) {
			return;
		}
		if (Mode.MULTIPLAYER.equals(mMatch.mode) && !Tools.isBluetooth(mMatch.mode)) {
			new Thread() {
				@Override
				public void run() {
					LogUtil.remark("updateData");
					int abandonedPoints = RankingUtils.getAbandonedPoints(mMatch);
					if (restore) {
						// Give back what was taken when the match was left
						pUser.profile.multiplayerAbandoned--;
						pUser.profile.multiplayerTotalPlayed--;
						pUser.profile.multiplayerTotalPts += mPointsTaken;
						JedisService.zincrby("weekly_ranking", mWeeklyPointsTaken,
								pUser.profile.emailId);
					} else {
						pUser.profile.multiplayerAbandoned++;
						pUser.profile.multiplayerTotalPlayed++;
						// For example with 100 points and 30 for the abandon, 30 is taken and the
						// weekly score drops 30. With 20 points, 20 is taken, the total is clamped
						// to 0, and the weekly score is left as it was.
						mPointsTaken = Math.min(abandonedPoints, pUser.profile.multiplayerTotalPts);
						pUser.profile.multiplayerTotalPts -= abandonedPoints;
						// Points are clamped at zero, and the weekly ranking is then left
						// unchanged. A later restore adds back only what was taken.
						if (pUser.profile.multiplayerTotalPts < 0) {
							pUser.profile.multiplayerTotalPts = 0;
							abandonedPoints = 0;
						}
						mWeeklyPointsTaken = abandonedPoints;
						JedisService.zincrby("weekly_ranking", -abandonedPoints,
								pUser.profile.emailId);
					}
					// The overall ranking always gets the new total, on both paths.
					JedisService.zadd("ranking", pUser.profile.multiplayerTotalPts,
							pUser.profile.emailId);
					pUser.profile.saveLocal();
					pUser.profile.saveInRedis();
					LogUtil.i("multiplayerAbandoned: " + pUser.profile.multiplayerAbandoned);
					LogUtil.i("multiplayerTotalPlayed: " + pUser.profile.multiplayerTotalPlayed);
				}
			}.start();
		}
	}

	/**
	 * Public tourny only: leaving sets the pending update preference, returning removes it.
	 */
	private void updateDataForTourny(boolean restore) {
		if (mMatch.isMatchTooShort() || mOpponent.profile.version < 330) {
			return;
		}
		if (!Mode.TOURNY.equals(mMatch.mode)) {
			return;
		}
		if (restore) {
			Tools.removePreference("prefs_update_public_tourny");
		} else {
			Tools.setPreferenceBool("prefs_update_public_tourny", true);
		}
	}

	/**
	 * Undoes what pauseGame charged and checks the time away. For a human opponent the seconds
	 * away come off the clock: 30 left and 33 s away gives -3, which plays automatically; 40 s
	 * away gives -10, and the user loses by abandon.
	 */
	private void resumeGame() {
		if (mMatchCoulntStart) {
			LogUtil.i("Match couldnt start. Exit resume game.");
			return;
		}
		if (ScreenManager.getHandler() != null) {
			ScreenManager.getHandler().showAds(mWithAds);
		}
		Tools.addToPlayingList();
		switch (mMatch.mode) {
		case MULTIPLAYER:
		case TOURNY:
		case FRIENDS_TOURNY:
			if (mMatch.isMatchOver()) {
				LogUtil.i("Match is over. Don't send connected message.");
				break;
			}
			if (Mode.MULTIPLAYER.equals(mMatch.mode)) {
				updateData(mUser, true);
			} else if (Mode.TOURNY.equals(mMatch.mode)) {
				updateDataForTourny(true);
			}
			if (!mOpponent.bot) {
				// The millisecond difference is cast to int before the division by 1000.
				int secondsOff = (int) (System.currentTimeMillis() - mPausedTime) / 1000;
				LogUtil.i("TIME OFF SCREEN: " + secondsOff);
				mRemainingTime -= secondsOff;
				LogUtil.i("mRemainingTime: " + mRemainingTime);
				if (mRemainingTime < 0) {
					// Short overrun: play automatically, otherwise the match is abandoned
					if (mRemainingTime > -5) {
						mRemainingTime = 0;
						doAutomaticMove();
						break;
					}
					mMatch.userAbandoned = true;
					mNotificationBar.close();
					showEndOfMatch(false);
					return;
				}
			}
			break;
		case TOURNAMENT:
			updatePrizeTournament(-1);
			break;
		default:
			break;
		}
	}

	/**
	 * Pausing adds 1 to the played count and resuming subtracts it. When offline, the delta is
	 * added to a preference to be applied later.
	 */
	private void updatePrizeTournament(final int playedDelta) {
		// Does nothing once the screen left the tournament for good.
		if (tournamentExit) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				if (Tools.hasInternetConnection()) {
					// Online, the played count changes and is written at once; offline the delta
					// is added to a preference for a later update.
					String key = "prize_tourny_quarantine" + LocalCache.prizeTourny.email;
					LocalCache.prizeTourny.played += playedDelta;
					int played = LocalCache.prizeTourny.played;
					JedisService.updatePrizeTournyAttribute(key, "played", "" + played);
					LogUtil.i("PrizeToruny updated played to: " + played);
				} else {
					LogUtil.i("No connection: " + playedDelta);
					Tools.setPreferenceInt("prize_tourny_unsaved_data", Tools.getPreferenceInt("prize_tourny_unsaved_data", 0) + playedDelta);
				}
			}
		}.start();
	}

	@Override
	public void dispose() {
		LogUtil.i("dispose() called in gameplay");
		// Only the smoke actor and the game stage are disposed.
		mSmokeActor.disponse();
		mStage.dispose();
	}

	/**
	 * Loading finished: the loading modal closes and the end-of-game screen replaces this one.
	 */
	@Override
	public void processNewScreen() {
		mLoadingModal.close();
		ScreenManager.getInstance().changeScreen(new EndOfGameScreen());
	}

	private void startRegularTimer() {
	}

	@Override
	public void cancelFriendRequest(Profile profile) {
	}

	public void cancelRegularTimer() {
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return true;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public boolean scrolled(float amountX, float amount) {
		return false;
	}

	@Override
	public void showFriendRequest(Profile profile) {
	}

	@Override
	public void showTournyFriendRequest(Profile profile) {
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}
}
