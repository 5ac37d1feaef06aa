/*
 * Runs a four-seat truco match, either offline against CPU players or online through the Shot
 * messaging client, and draws the table, the four seats, the user's three cards, the menus and the
 * modals. The constructor builds the Match and the HUD and then calls deal(), which starts a round
 * and either deals locally (doDeal) or, online, runs a host-led deal over room messages that
 * clients cache until checkDealingCards() processes them. The user's moves go through
 * doActionMenuUser or doActionCardUser and are broadcast to the room. Other players' moves become
 * ActionMessages in mMatch.playerMessages, which updateMessagesView() drains each frame into
 * executeOpponentVoiceAction. The update*Points methods settle scores and lead to showEndOfRound,
 * then cleanAndDeal and a new deal, or to showEndOfMatch. A one-second tick in the stage's act()
 * drives the turn timer, automatic moves and disconnection handling, while HOST and BOT messages
 * move the host role between the users.
 */
package com.lordalin.truco.screens.pairs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.shot.Shot;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.Sign;
import com.lordalin.truco.enums.Style;
import com.lordalin.truco.enums.Tag;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.ActionMessage;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Chat22;
import com.lordalin.truco.model.Deck;
import com.lordalin.truco.model.GameState2vs2;
import com.lordalin.truco.model.Hand;
import com.lordalin.truco.model.ImageCard;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Notes;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.TableGame;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.BaseMenu;
import com.lordalin.truco.model.menu.EnvidoMenuBar;
import com.lordalin.truco.model.menu.FlorMenuBar;
import com.lordalin.truco.model.menu.ResponseMenuBar;
import com.lordalin.truco.model.menu.SignalMenu;
import com.lordalin.truco.model.menu.YesNoMenuBar;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.CPUInfoModal;
import com.lordalin.truco.screens.modals.DealModal;
import com.lordalin.truco.screens.modals.EndOfMatchModal;
import com.lordalin.truco.screens.modals.EnvidoModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.RankingUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.enums.ConnectionType;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.model.AvatarSign;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.RectActorGameplay;
import com.lordalin.truco.ui.RectActor;
import com.lordalin.truco.utils.JSONUtils;
import java.util.Collections;
import org.json.JSONException;
import org.json.JSONObject;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.utils.Array;
import com.lordalin.truco.screens.gameplay.FinalPointsScreen;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.lordalin.truco.model.menu.BaseMenuBar;
import com.lordalin.truco.model.menu.BaseMenuFlorBar;
import com.lordalin.truco.utils.SpeechUtils;
import com.lordalin.truco.enums.Gender;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.lordalin.truco.enums.Action2vs2;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.model.OpponentMessage;
import com.badlogic.gdx.math.MathUtils;
import com.lordalin.truco.model.DelayMessage;
import com.lordalin.truco.utils.LanguagesManager;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.lordalin.truco.enums.CasualAction;
import com.lordalin.truco.model.TalkMessage;
import com.lordalin.truco.ui.Card2vs2Sprite;
import com.lordalin.truco.utils.CardUtils;
import com.lordalin.truco.model.TextMessage;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.actions.ParallelAction;
import com.badlogic.gdx.scenes.scene2d.actions.RotateToAction;
import com.lordalin.truco.screens.gameplay.EndOfGameScreen;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import org.json.JSONArray;
import com.lordalin.truco.enums.CardRank;
import com.lordalin.truco.enums.CardSuit;
import com.eclipsesource.json.Json;

public class Gameplay2vs2Screen extends BaseScreen implements InputProcessor {

    /**
     * Static and public, so every instance and any other class share these scales. The constructor
     * overwrites them with 0.89 and 0.75 before any actor is laid out, so the values written here
     * only hold until a screen is built.
     */
    public static float CARDS_SCALE = 1;
    public static float BASE_SCALE = 1;

    /**
     * Set by the end-of-match modal's positive callback and cleared by closeScreen(). resume()
     * reads it after an interstitial ad returns to choose between starting a rematch
     * (doEndOfMatchCallback) and popping the screen.
     */
    protected boolean mRematch;

    private static final int DEALING_WAITING_TIME = 30;

    /**
     * Countdown in seconds for an online deal. startDealingTimer() sets it to 30 and its task
     * lowers it by one each second; dealingTimeIsOver() runs at exactly 0 and at -10. The host
     * adds 5 after broadcasting the cards, so it waits longer than the clients.
     */
    private int mRemainingDealingTime;

    /**
     * Created anew by each startDealingTimer() call. processMultiplayerCards, finalizeAliveChecks
     * and dealingTimeIsOver stop it, so it must exist before any of them run; that holds because
     * they are only reached after dealMultiplayerCards() has started it.
     */
    private Timer mDealingTimer;

    private Image mTableImage;

    private Image mBlackRect;

    /**
     * Built in the constructor and parked below the screen (y = -height) until the user's avatar
     * is tapped; only tables with signals enabled attach that tap.
     */
    private final SignalMenu mSignMenu;


    /**
     * Speech-balloon group rebuilt by each createMessageView() call; hideMessageView() slides it
     * up and removes it.
     */
    private Group mMessageGroup;
    /**
     * The three layer groups are added to the stage in the order table, cards, HUD, so the HUD
     * draws above the played cards, and those above the felt.
     */
    private Group GROUP_TABLE;

    private Group GROUP_CARDS;


    private Group GROUP_HUD;

    /**
     * Colours for the turn timer bar: updateTimerBars() uses green from 13 seconds up, yellow from
     * 7 to 12 and red below 7.
     */
    private Color YELLOW_COLOR;
    private Color RED_COLOR;
    private Color GREEN_COLOR;

    /**
     * A SingleTouchStage whose act() adds up frame deltas and calls processTimer() once more than
     * one second has built up, so the turn timer is driven by rendering and stops whenever
     * rendering stops.
     */
    private Stage mStage;
    /**
     * Separate stage for the chat keyboard area; render() draws it after mStage, and show() puts
     * it first in the input multiplexer so it gets input before the game stage.
     */
    private final Stage mKeyStage;

    /**
     * Created in createModals(); the sign menu, timeouts, connection checks and many game events
     * share it, and several paths check isFixed() to close a persistent notice before acting.
     */
    private NotificationsBar mNotificationsBar;

    // Menu items
    private ResponseMenuBar mResponseMenuBar;
    private EnvidoMenuBar mEnvidoMenuBar;
    private FlorMenuBar mFlorMenuBar;
    /**
     * Public because other classes may drive it. It also gates doPlayCPU(): while it is showing,
     * the later partner-decision steps are skipped, since a yes/no question to the user is still
     * waiting for its answer.
     */
    public YesNoMenuBar mYesNoMenuBar;
    private BaseMenu mBaseMenuBar;



    /**
     * Shared between doPlayCPU() and the check*Action methods: each check returns at once when it
     * is already set, so the first step that picks an action decides the move, and the yes/no
     * callbacks may rewrite it before calling doOppAction.
     */
    private TrucoAction nextAction;


    private GenericModal mGenericModal;

    private LoadingModal mLoadingModal;

    private EnvidoModal mEnvidoModal;

    private DealModal mDealModal;


    // End of match modal
    private EndOfMatchModal mEofMatchModal;


    private String objectBeingSent;

    /**
     * Resting positions of the user's three cards, computed by setupCardsCoordinates() for either
     * the fanned or the stacked (orejeo) layout. createCards, doDeal, openCards and
     * placeCardInOriginalPosition all read these statics, so they must be recomputed before any of
     * those runs after the layout changes.
     */
    public static float INITIAL_X_CARD_ONE;

    public static float INITIAL_Y_CARD_ONE;
    public static float INITIAL_X_CARD_TWO;
    public static float INITIAL_Y_CARD_TWO;
    public static float INITIAL_X_CARD_THREE;
    public static float INITIAL_Y_CARD_THREE;

    /**
     * Scale that a card shrinks to once it lies on the table; cards the user plays use this plus
     * 0.05, so they look slightly larger than the other seats' cards.
     */
    public static float CARDS_TABLE_SCALE = 0.35f;
    public static final float DEAL_SPEED = 0.3f;



    /**
     * May be null; every use checks it first. Its id forms the Shot room name, and its toThirty,
     * withFlor and signals flags override the profile settings.
     */
    private final TableGame mTableGame;
 
    /**
     * True while the user's cards are stacked for peeking. Dragging then only moves the stack
     * downward and no card can be played; openCards() clears it and fans the cards. deal() resets
     * it from INIT_OREJEO each round.
     */
    private boolean mOrejeo;

    /**
     * Assigned to mEnvidoModal.callback depending on who said QUIERO, so that closing the modal
     * scores the envido or flor and hands the turn to the correct side.
     */
    private Callback<Object> mCallbackFlorOpponent;
    private Callback<Object> mCallbackFlorUser;
    private Callback<Object> mCallbackEnvidoOpponent;
    private Callback<Object> mCallbackEnvidoUser;


    /**
     * Seconds built up since the last processTimer() call; reset to 0 after each call, which drops
     * any remainder above one second.
     */
    private float deltaSum;

    /**
     * Forced to true after a portrait screen rotates its cameras, so layout code afterwards always
     * treats the screen as landscape; Tools.isLandscape() still reports the device's real
     * orientation.
     */
    private boolean mIsLandscape;

    /**
     * Logical landscape width and height; in portrait they are the stage's height and width
     * swapped, matching the 90 degree camera rotation.
     */
    private float mWidth;

    private float mHeight;
    // The players hands
    private Hand mHand;

    private Match mMatch;

    private User mUser;

    private Notes mNotes;

    private boolean mResuming;

    private int mCardsOK;

    // The user's cards
    private ImageCard mCardUserOne;

    private ImageCard mCardUserTwo;

    private ImageCard mCardUserThree;

    /**
     * Every card image that placeOpponentCardInTable() adds. cleanAndDeal() slides them off to the
     * left and removes them, and deal() clears the list for the next round.
     */
    private ArrayList<ImageCard> mOpponentImageCards;

    /**
     * Counts turns played automatically by doAutomaticMove(); it is only increased while more than
     * one user is alive.
     */
    private int mAutomaticMoves;

    /**
     * Raw CARDS message strings received during an online deal. A client waits until it holds one
     * per user before processMultiplayerCards() parses them; doDeal() clears it after each deal.
     */
    public Queue<String> mLocalCardsCache;

    private TextureRegionDrawable mGreenFrameRegion;

    private TextureRegionDrawable mYellowFrameRegion;

    /**
     * Seconds built up toward the next 0.5 s deal check in checkDealingCards().
     */
    private float deltaSumDealing;

    /**
     * True from dealMultiplayerCards() until processMultiplayerCards() finishes; while set,
     * checkDealingCards() polls and GAME messages are held instead of played.
     */
    private boolean mUpdatingDealing;

    private boolean mWithAds;

    private static final float MAIN_DELAY = 0.5f;

    /**
     * Loaded from the "prefs_orejeo" preference in the constructor and copied into mOrejeo at the
     * start of every deal.
     */
    public static boolean INIT_OREJEO;

    /**
     * When true, the user's next card message is sent 3 seconds late by addDelayedMessage(). It is
     * set after the user's own truco or envido start is resolved, and executeOpponentVoiceAction()
     * clears it when another player's action runs.
     */
    private boolean mDelayMessage;
    
    /**
     * World offset of the screen origin. Only portrait screens set it, from the unprojected origin
     * in the constructor; otherwise both stay 0. Almost every position adds it so actors land
     * inside the rotated view.
     */
    private float mDephaseX;
    private float mDephaseY;

    private Label mPhraseLabel;

    private Label mTheyLabel;

    private Label mWeLabel;

    private Label mPardaLabelOne;

    private Label mPardaLabelTwo;

    private long mPausedTime;

    private float deltaSumPlaying;

    private boolean mFirstTime;

    private float deltaSumPlayingOne;

    private Image mUserHand;

    /**
     * Seconds left in the current turn. Turn changes reset it to 30, processTimer() lowers it once
     * per second after showing it, and it keeps going negative after a timeout: timeOver() acts at
     * 0, from -8 to -19, at -20, -30 and -40, and resumeGame() subtracts the time spent away.
     */
    private int mRemainingTime;

    /**
     * Set when the partner proposes a truco or a high card in the second hand, so
     * checkThirdPositionCards() does not propose truco again; deal() clears it.
     */
    private boolean checkTrucoInSecond;

    private Chat22 mChat;

    private boolean mRematchCancelled;

    /**
     * Set by the Playing tag listing once every match user is found there;
     * checkOpponentInPlaying() then starts the first online deal.
     */
    private boolean mOpponentPlaying;

    private UserInfoModal mUserInfoModal;

    //Exit button
    Timer.Task exitTimer;

    
    /**
     * ActionMessages whose display time is over. updateMessagesView() executes all of them
     * together, in order, once mMatch.playerMessages is empty.
     */
    private ArrayList<ActionMessage> mActionMessages;
    /**
     * Set by showEndOfMatch() and cleared by deal(). The envido and flor callbacks skip handing
     * the turn over while it is set, because their scoring may just have ended the match.
     */
    private boolean mShowingEndOfRound;
    
    private boolean mMatchCoulntStart;

    private boolean mExecutingVoice;
    /**
     * Voice clip of the latest action, set in addOpponentMessage() and played by showMessageView()
     * for action messages.
     */
    private String mVoiceFile;
    /**
     * Length in milliseconds of the voice playing now, with mVoiceTimer holding its start time.
     * playCPU(), showEndOfRound() and showEndOfMatch() wait for the remainder. Example: 3000 ms
     * long, started 1200 ms ago, waits 1800 ms.
     */
    private long mVoiceLength;
    private long mVoiceTimer;
    /**
     * Makes the "chat disabled" notice go to the room only once per screen, however many chat
     * messages arrive.
     */
    private boolean mSentChatDisabled;

    /**
     * Set by treatUnreturnableError(); it stops the turn timer in processTimer() and makes the
     * back key do nothing, so only the error modal's button can leave.
     */
    private boolean mAppCrashed;

    /**
     * True while an online deal has not completed. It pauses the turn timer, holds GAME messages
     * and makes BOT messages be ignored. On the host it is cleared by a CARDS_OK reply; on clients
     * by processMultiplayerCards().
     */
    private boolean mWaitingCards;

    private CPUInfoModal mCPUInfoModal;

    /**
     * Seconds checkOpponentInPlaying() waits for every user to show in the Playing list before
     * ending the match as won by abandonment.
     */
    private int MAX_TIMEOUT_OPP_ARRIVAL = 20;
    
    boolean firstTime = true;

    /**
     * Emails already sent a friend request from this screen, so the "+friend" button is not
     * offered again for them.
     */
    private ArrayList<String> mFriendRequestsSent = new ArrayList<String>();

    /**
     * "ROOM_" plus the table id, set by listenMessages(); sendRoomMessage() and hide() use it, so
     * room traffic depends on listenMessages() having run.
     */
    private String ROOM_NAME;

    /**
     * Whole seconds counted while waiting for the other users; compared with
     * MAX_TIMEOUT_OPP_ARRIVAL.
     */
    private int timoutOppArrival;

    private boolean isAutomaticTruco;

    private float deltaSumLatency;

    /**
     * True once the first-deal wait is settled, by a deal starting or by the timeout; after that
     * checkOpponentInPlaying() returns at once every frame.
     */
    private boolean mProcessedOpponentPlaying;

    /**
     * Guard so that runMainThread() never has two polling threads running at the same time.
     */
    private boolean mCheckingMessages;

    /**
     * Pairs of {sender id, raw JSON} for GAME messages that arrived while this game was dealing,
     * ending a round or still playing earlier moves. processHeldMessages() replays them in arrival
     * order.
     */
    private final ArrayList<String[]> mHeldMessages = new ArrayList<String[]>();
    
    /**
     * Subscribes to this user's private messages, to the table's room and to the Playing tag list.
     * It does nothing offline, without Shot or without a table. Both message handlers go through
     * doCallbackMessage(), so all game logic then runs on the render thread.
     */
    private void listenMessages() {
        if (!Tools.isMultiplayer2vs2(mMatch.mode) || !JedisService.isShotAvailable() || mTableGame == null) return;

        JedisService.shot.userMessage(new Shot.Message() {
            @Override
            public void call(String event, JsonValue message) {
                LogUtil.i("--- Private Message ---");
                doCallbackMessage(event, message);
            }
        });

        ROOM_NAME = "ROOM_" + mTableGame.id;
        JedisService.shot.roomMessage(ROOM_NAME, new Shot.Message() {
            @Override
            public void call(final String event, final JsonValue message) {
                LogUtil.i("--- Room Message ---");
                doCallbackMessage(event, message);
            }
        });
        
        // Cleared before the listing so each show() waits afresh for the other users to reach the
        // Playing tag.
        mOpponentPlaying = false;

        // Each callback counts the listed emails that belong to match users and sets
        // mOpponentPlaying once the count equals users.size(), leaving the list then. Example:
        // with four users, the fourth matching email makes ct 4 and the flag is set; the loop then
        // stops at its next member.
        JedisService.shot.tagList(Tag.Playing, new Shot.Callback() {
            @Override
            public void call(JsonValue result) {
                LogUtil.i("Tag.Playing called");
                int ct = 0;
                for (final JsonObject.Member member : result.asObject()) {
                    if (mOpponentPlaying) {
                        break;
                    }
                    String email = member.getName();
                    User u = mMatch.getPlayerFromEmail(email);
                    if (u != null) {
                        LogUtil.i("Found user: " + u.profile.emailId);
                        ct += 1;
                        LogUtil.i("Ct: " + ct);
                    }
                    if (ct == mMatch.users.size()) {
                        mOpponentPlaying = true;

                        // All players were found, leave the list
                        JedisService.shot.tagListLeave(Tag.Playing);
                    }
                }
            }
        });
    } 
    
    /**
     * Builds the whole screen in a fixed order: stages and camera rotation, the Match and its
     * players, table art and Notes, HUD labels, menus, seats (which read the menu, notes and sign
     * menu positions), modals, the Hand, chat, then the first deal. Moving steps around can leave
     * a later step reading a null field.
     */
    public Gameplay2vs2Screen(ArrayList<User> users, Mode mode, RegionEnum region, boolean iAmHost, TableGame tableGame) {
        super();
        
        mTableGame = tableGame;

        Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");

        GROUP_TABLE = new Group();
        GROUP_CARDS = new Group();
        GROUP_HUD = new Group();

        YELLOW_COLOR = new Color(0.85882354f, 0.6784314f, 0f, 1f);
        RED_COLOR = new Color(0.77254903f, 0.09411765f, 0f, 1f);
        GREEN_COLOR = new Color(0.41568628f, 0.7607843f, 0f, 1f);

        LogUtil.remark("QUEUE: " + LocalCache.multiplayerGameplayQueue);

        // Reset 2vs2 points
        RankingUtils.TOTAL_2VS2_POINTS = 0;
        
        // The override adds each frame's delta and calls processTimer() once more than a second
        // has built up, so turn countdowns advance with the stage's act() rather than with a
        // separate timer.
        mStage = new SingleTouchStage(Tools.getViewport()) {
            @Override
            public void act(float delta) {
                deltaSum += delta;
                if (deltaSum > 1) {
                    processTimer();
                    deltaSum = 0;
                }
                super.act(delta);
            }
        };
        mKeyStage = new Stage(Tools.getViewport());

        mWithAds = false;
        mLocalCardsCache = new LinkedList<String>();

        mIsLandscape = Tools.isLandscape();

        // Portrait devices get both cameras rotated 90 degrees so the game is drawn sideways;
        // width and height are swapped and mIsLandscape is forced true, so all later layout works
        // in landscape coordinates.
        if (!mIsLandscape) {
            ScreenManager.rotateAds();
            
            mStage.getCamera().rotate(90f, 0, 0, 1);
            mStage.getCamera().update();

            mKeyStage.getCamera().rotate(90f, 0, 0, 1);
            mKeyStage.getCamera().update();

            // Swap them
            mWidth = mStage.getHeight();
            mHeight = mStage.getWidth();

            // Set to be landscape
            mIsLandscape = true;
        } else {
            mWidth = mStage.getWidth();
            mHeight = mStage.getHeight();
        }

        // Fixed scales for seats and cards; they are static, so they also change what other code
        // that reads Gameplay2vs2Screen.BASE_SCALE sees.
        BASE_SCALE = 0.89f;
        CARDS_SCALE = 0.75f;

        INIT_OREJEO = prefs.getBoolean("prefs_orejeo", false); // We need to adjust the orejeo back to the last setting

        // Load the deck
        Deck.getInstance().loadDeck();

        mOpponentImageCards = new ArrayList<ImageCard>();
        
        Profile prof = Profile.getProfile();

        // Match length and flor come from the profile unless a table exists, whose settings then
        // win. Example: profile toThirty true but table toThirty false gives a 15 point match.
        int points = prof.toThirty ? 30 : 15;
        boolean envido = Profile.getProfile().flor;

        if (mTableGame != null) {
            // The table's settings take precedence
            points = mTableGame.toThirty ? 30 : 15;
            envido = mTableGame.withFlor;
        }

        mMatch = new Match(points, envido, mode);
        // Copy of the users in their original order, taken before accomodateUsers() rotates
        // mMatch.users (which is the same list object as users). Host succession and the signal
        // avatars use this order.
        mMatch.originalUsers = new ArrayList<User>();
        for (User u : users) mMatch.originalUsers.add(u);
        mMatch.region = region;
        mMatch.iAmHost = iAmHost;
        mMatch.gameplayMusic = Tools.getGameplayMusicName();
        mMatch.tableGame = tableGame;
        mActionMessages = new ArrayList<ActionMessage>();
        mMatch.gameState2vs2 = null;
        
        // Only tour matches get a GameState2vs2; its presence later makes the constructor restore
        // the scores and makes deal() and restoreData() rebuild the saved round once.
        if (Tools.is2vs2Tour(mode)) {
            // Create the GameState2vs2 object
            mMatch.gameState2vs2 = GameState2vs2.obtain();
        }
        
        mGreenFrameRegion = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("green_frame"));
        mYellowFrameRegion = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("yellow_frame"));

        // Create the players
        mMatch.users = users;

        // Initialize the users' special actions
        for (User u : mMatch.users) {
            u.specialActions = new ArrayList<>();
        }

        // mUser is looked up here, but seat 0 only becomes this user after accomodateUsers() below
        // in online modes; everything that depends on seat order comes after that call.
        mUser = mMatch.getUser();

        // Online matches rotate the seat list so index 0 is this device's user and the others keep
        // their relative order.
        if (Tools.isMultiplayer2vs2(mode)) accomodateUsers();

        // The partner is always handled as a CPU: its lying and fishing counts are zeroed and its
        // style set to very passive, so its moves stay predictable.
        CPU cpu = mMatch.getPartner();
        cpu.lierEnvido = 0;
        cpu.lierTruco = 0;
        cpu.fishingEnvido = 0;
        cpu.fishingTruco = 0;
        cpu.style = Style.VERY_PASIVE;

        Image img = new Image(AssetsHandler.getInstance().findRegion(region.toString().toLowerCase() + "_background"));

        img.setScale(BASE_SCALE);
        img.setPosition(mDephaseX, mDephaseY + mHeight - img.getHeight() * BASE_SCALE);
        img.setName("background_image");
        mStage.addActor(img);

        mTableImage = new Image(AssetsHandler.getInstance().findRegion(region.toString().toLowerCase() + "_table"));
        
        // World coordinates of screen pixel (0,0); on portrait devices they become mDephaseX/Y,
        // the offset added to later positions so actors fall inside the rotated view.
        Vector3 originBottom = new Vector3(0, 0, 0);
        mStage.getCamera().unproject(originBottom);

        if (!Tools.isLandscape()) {
        	mDephaseX = originBottom.x;
        	mDephaseY = originBottom.y;
        }
        
        // The table is stretched 1.36 times horizontally and raised by 100 screen pixels above its
        // natural top-aligned spot.
        mTableImage.setScaleX(1.36f);
        mTableImage.setPosition(mDephaseX, mDephaseY + mHeight - mTableImage.getHeight() * BASE_SCALE + Tools.getScreenPixels(100));
        mTableImage.setName("table_image");
        GROUP_TABLE.addActor(mTableImage);

        // Notes draws the score board on the table group; setupPlayers(), getActionMove() and
        // setupCardsCoordinates() place seats and cards relative to its position and width.
        mNotes = new Notes(mStage, GROUP_TABLE, mMatch);

        mStage.addActor(GROUP_TABLE);
        
        BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone");

        Image myHand = new Image(AssetsHandler.getInstance().findRegion("hands"));
        myHand.setPosition(mDephaseX, mDephaseY + mHeight - myHand.getHeight());

        Label.LabelStyle labelStyle1 = new Label.LabelStyle(font, new Color(57f / 255f, 57f / 255f, 57f / 255f, 1));
        Label label = new Label(Tools.getString("hand") + " 1   " + Tools.getString("hand") + " 2", labelStyle1);
        label.setFontScale(0.72f);
        label.setPosition(mDephaseX + Tools.getScreenPixels(18), myHand.getY() + myHand.getHeight() - label.getHeight() + Tools.getScreenPixels(11));

        
        Label.LabelStyle labelStyleThey = new Label.LabelStyle(font, new Color(206f / 255f, 146f / 255f, 41f / 255f, 1));
        Label.LabelStyle labelStyleWe = new Label.LabelStyle(font, new Color(211f / 255f, 234f / 255f, 139f / 255f, 1));
        Label.LabelStyle labelStyleParda = new Label.LabelStyle(font, Color.WHITE);

        // Hand result labels: "We"/"They" mark who won a hand and "Parda" a tied hand; deal()
        // hides all four and updateHandWinnersTexts() shows and moves them.
        mTheyLabel = new Label(Tools.getString("they").toUpperCase(), labelStyleThey);
        mWeLabel = new Label(Tools.getString("we").toUpperCase() + "  ", labelStyleWe);
        mPardaLabelOne = new Label(Tools.getString("parda").toUpperCase() + "  ", labelStyleParda);
        mPardaLabelTwo = new Label(Tools.getString("parda").toUpperCase() + "  ", labelStyleParda);


        mTheyLabel.setFontScale(0.72f);
        mWeLabel.setFontScale(0.72f);
        mPardaLabelOne.setFontScale(0.72f);
        mPardaLabelTwo.setFontScale(0.72f);

        mWeLabel.setPosition(mDephaseX + Tools.getScreenPixels(30), mDephaseY + mHeight - Tools.getScreenPixels(100f));
        mTheyLabel.setPosition(mWeLabel.getX() + Tools.getScreenPixels(70), mWeLabel.getY());
        float y = mDephaseY + mHeight - Tools.getScreenPixels(75f);
        mPardaLabelOne.setPosition(mDephaseX + Tools.getScreenPixels(20), y - Tools.getScreenPixels(5));
        mPardaLabelTwo.setPosition(mDephaseX + Tools.getScreenPixels(95), y - Tools.getScreenPixels(5));

        mUserHand = new Image(AssetsHandler.getInstance().findRegion("is_hand"));

        GROUP_HUD.addActor(myHand);
        GROUP_HUD.addActor(label);

        // The menus must exist before setupPlayers(), which places seat 1 from the base menu's
        // position and width.
        addMenus();

        // The sign menu is created before setupPlayers(), which repositions it next to the user's
        // avatar when signals are enabled.
        mSignMenu = new SignalMenu(mStage);
        mSignMenu.callback = new Callback<Object>() {
            @Override
            public void onCallback(Object parameter) {
                final Sign selectedSign = (Sign) parameter;
                sendSignal(selectedSign);
            }
        };

        mSignMenu.setPosition(0, -mSignMenu.getHeight());

        setupPlayers();

        // Modals come after the seats; mNotificationsBar is created here, so it can only be handed
        // to the sign menu afterwards.
        createModals();    

        mSignMenu.notiBar = mNotificationsBar;

        GROUP_HUD.addActor(mUserHand);
        GROUP_HUD.addActor(mWeLabel);
        GROUP_HUD.addActor(mTheyLabel);
        GROUP_HUD.addActor(mPardaLabelOne);
        GROUP_HUD.addActor(mPardaLabelTwo);

        // The Hand draws into GROUP_CARDS; cleanAndDeal and placeUserCardInTable hide it and bring
        // it to the front.
        mHand = new Hand(mStage, GROUP_CARDS, CARDS_SCALE, mMatch);

        // Cards and HUD are added after the table so they draw above it; the action group added
        // next sits above both and holds the chat.
        mStage.addActor(GROUP_CARDS);
        mStage.addActor(GROUP_HUD);
        
        Group actionGroup = new Group();
        mStage.addActor(actionGroup);

        // Show the chat area
        mChat = new Chat22(mKeyStage, mStage, actionGroup, mMatch, mNotificationsBar);
        // The chat spans both stages: its keyboard part lives in mKeyStage and its bubbles in the
        // action group of mStage.
        mChat.show();

        mChat.callback = new Callback<Object>() {
            @Override
            public void onCallback(Object obj) {
                mSignMenu.close();
            }
        };

        mChat.notifCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object obj) {
                String text = Tools.getString("chat_blocked", 98);
                mNotificationsBar.show(text, 6);
            } 
        };

        mChat.menuCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object obj) {
                showExitDialog();
            }
        };
        
        // A saved tour restores both team scores. The opposing team's score always lives on seat 1
        // (getPlayer(1)) and the user's team score on mUser throughout this class.
        if (mMatch.gameState2vs2 != null) {
            // Restore the tour scores
            mUser.points = mMatch.gameState2vs2.pointsUser;
            mMatch.getPlayer(1).points = mMatch.gameState2vs2.pointsOpponent;
            updateViewPoints();
        }
        
        // Makes the first online deal wait for every player to reach the Playing tag before cards
        // are dealt; later deals go straight to dealMultiplayerCards(). deal() then starts the
        // first round.
        mFirstTime = true;

        // Start the GAMEPLAY deal
        deal();
        
        // Set the chat to the MATCH object
        mMatch.chat = mChat;

        mSignMenu.toFront();

        checkFriends();
    }

    /**
     * Runs on Shot's own thread. The payload is turned into a string here and processMessage()
     * runs later on the render thread through postRunnable, so game state and actors are only
     * touched from one thread.
     */
    private void doCallbackMessage(final String event, final JsonValue message) {
        LogUtil.i("--- RECEIVED MESSAGE ON GAMEPLAY ---");
        LogUtil.i("FROM: " + event);
        LogUtil.i(message);
        final String m = message.toString();
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                processMessage(event, m);
            }
        });
    }

    /**
     * Starts one background thread per other player to look them up in this user's
     * "friends_<email>" sorted set; a non-null rank means they are a friend, which hides the
     * "+friend" button in showUserModal().
     */
    private void checkFriends() {
        for (final User u : mMatch.users) {
            if (!mMatch.isUser(u)) {
                // Check if this is a friend of mine
                new Thread() {
                    @Override
                    public void run() {
                        Long rank = JedisService.zrank("friends_" + mUser.profile.emailId, u.profile.emailId);
                        u.isFriend = (rank != null);
                    }
                }.start();
            }
        }
    }

    /**
     * Called once per second from the stage's act(); only online rounds in progress count down.
     * Example: at 1 it shows "1", beeps on the user's turn and drops to 0; the next tick shows
     * "0", calls timeOver() and drops to -1.
     */
    private void processTimer() {
        if (mEofMatchModal.isShowing() || mMatch.endOfMatch ||
                mWaitingCards || mMatch.endOfRound || !Tools.isMultiplayer2vs2(mMatch.mode) ||
                mAppCrashed) return;

        // The label belongs to the seat whose turn it is, found by its name
        // "timer_label_player_<seat>".
        int position = mMatch.getPlayerPosition(mMatch.getCurrentPlayer());
        Label timerLabel = (Label) GROUP_HUD.findActor("timer_label_player_" + position);

        if (mRemainingTime > 0) {
            timerLabel.setText(String.valueOf(mRemainingTime));

            // Beeps only during the user's own last five seconds.
            if (mRemainingTime == 5 || mRemainingTime == 1 || mRemainingTime == 2 || mRemainingTime == 3 || mRemainingTime == 4) {
                if (mMatch.isUserTurn()) SoundsPlayer.getInstance().playSound("beep");
            }
        }
        
        else {
            // Below zero the label keeps showing 0; timeOver() is called on every tick from 0
            // downward and picks its step from the negative count.
            if (mRemainingTime == 0) {
                timerLabel.setText(String.valueOf(mRemainingTime));
            }
            timeOver();
        }

        mRemainingTime--;
    }

    /**
     * Steps through timeouts by the value of mRemainingTime: 0 makes an automatic move for the
     * user; -1 to -5 are ignored; -8 to -19 show a signal-lost countdown; -20 turns the current
     * player into a bot if connected or ends the match as lost if not; non-host devices also run
     * the alive check at -30 and -40.
     */
    private void timeOver() {
        LogUtil.i("TIME OVER!!!");

        boolean connected = JedisService.isShotConnected();

        LogUtil.i("Time is over: " + mRemainingTime);
        
        // If the REMAINING time is 0 it means that the time is over so it's time to execute automatic move
        if (mRemainingTime == 0 && connected && mMatch.isUserTurn()) {
            LogUtil.i("Turn time is over. Automatic move.");
            doAutomaticMove();
            return;
        }

        if (mRemainingTime < 0 && mRemainingTime > -6) {
            // Ignore the first 5 secs
            LogUtil.i("Ignore  timeOver() for the first 5 secs");
            return;
        }

        mNotificationsBar.toFront();

        // Countdown shown is |-20 - t|. Example: t = -8 shows 12 and t = -19 shows 1; -6 and -7
        // show nothing new.
        if (mRemainingTime < -7 && mRemainingTime > -20) {
            int value = Math.abs(-20 - mRemainingTime);
            
            String text;
            
            // While connected, a stalled turn that is not the user's is blamed on the current
            // player; otherwise the user's own signal is reported as lost.
            if (connected && !mMatch.getCurrentPlayer().equals(mMatch.getUser())) {
                text = Tools.getString("opponent_signal_lost", mMatch.getCurrentPlayer().profile.getFirstName(), value);
            }
            else {
                text = Tools.getString("user_signal_lost", value);
            }
    
            if (mNotificationsBar.isShowing()) {
                mNotificationsBar.updateText(text);
            }
            else {
                mNotificationsBar.fixedShow(text);
            }            
        }

        if (mRemainingTime == -20) {
            // Connected devices assume the current player dropped and make them a bot; a
            // disconnected device assumes it is the one that dropped and ends the match as the
            // user's loss.
            if (connected) {
                LogUtil.i("User " + mMatch.getCurrentPlayer() + " has disconnected. Force him to be bot.");
                doHosts(mMatch.getCurrentPlayer(), false);
            }

            else {
                LogUtil.i("Disconnected time was >10. YOU LOST!");
                mMatch.opponentAbandoned = false;
                mMatch.userAbandoned = true;
                mMatch.userDisconnected = true;
                showEndOfMatch(false);
            }
        }

        // Clients run the two-step alive check: at -30 they ping the room, and at -40 they act on
        // whoever has not answered.
        if (!mMatch.iAmHost) {
            if (mRemainingTime == -30) checkOpponentsAlive();
            if (mRemainingTime == -40) finalizeAliveChecks(false);
        }
    }


    /**
     * Second half of the alive check. Users still marked bot are those that did not answer the
     * ping. With others alive, the next host is chosen and, if it is this device, it takes over by
     * dealing (during a deal) or letting the CPU play. If only this user is alive, it becomes
     * host, turns every bot seat into a bot and, during a deal, deals locally.
     */
    private void finalizeAliveChecks(boolean pDealing) {
        LogUtil.remark("finalizeAliveChecks");
        LogUtil.i("Alive users: " + mMatch.getAliveUsers());
        if(mMatch.getAliveUsers() > 1) {
            //someone disconnected from server
            //show the avatar of every bot
            for (User u : mMatch.users)
                if (u.bot) updateUserToBot(u);

            // getNextHost() also sets host flags, so this call by itself changes who is host on
            // this device.
            User pUser = getNextHost();
            LogUtil.i("NEXT HOST: " + pUser.profile.emailId);
            pUser.host = true;
            //If I am the next host, then give cards to myself and play
            if(pUser.equals(mMatch.getUser())) {
                LogUtil.i("I AM NEXT HOST");
                mMatch.iAmHost = true;
                if (pDealing) {

                    // Dealing again as the new host needs the old dealing timer stopped first,
                    // because dealMultiplayerCards() starts a new one.
                    mDealingTimer.stop();
                    mDealingTimer.clear();

                    dealMultiplayerCards();

                } else {
                    doPlayCPU();

                }
            } else {
                LogUtil.i("I AM NOT NEXT HOST");
            }
        } else {
            //ONLY I AM ALIVE!!
            mUser.host = true;
            // Sole survivor: this device now decides for every bot seat. The current bot player is
            // announced without the warning only while dealing; the other bots are announced
            // silently.
            mMatch.iAmHost = true;
            User lPlayerUser = mMatch.getCurrentPlayer();
            for(User u : mMatch.users) {
                if(u.equals(lPlayerUser) && u.bot) {
                    if (pDealing) {
                        doBotAction(u, true);
                    } else {
                        doBotAction(u, false);
                    }
                } else {
                    if(u.bot) {
                        updateUserToBot(u);
                        doBotAction(u, true);
                    }
                }
            }
            LogUtil.i("DEAL CARDS TO MYSELF");
            if(pDealing) {
                // Clears the online deal flags by hand because no CARDS_OK will arrive; cards are
                // then dealt locally as offline.
                mWaitingCards = false;
                mUpdatingDealing = false;
                mDealingTimer.stop();
                mDealingTimer.clear();
                mLoadingModal.close();
                Deck.getInstance().dealCards(mMatch);
                doDeal();
            }
        }
    }

    /**
     * First half of the alive check: sends ALIVE to the room and marks every other user as a bot.
     * Users that answer get their flag cleared by the ALIVE_RESPONSE handler, so by the time
     * finalizeAliveChecks() runs only silent users are still bots.
     */
    private void checkOpponentsAlive() {
        LogUtil.remark("checkOpponentsAlive");
        mNotificationsBar.updateText(Tools.getString("verifying_players"));

        try {
            JSONObject lObject = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.ALIVE.toString());
            String lEmailId = mMatch.getUser().profile.emailId;
            lObject.put("player", lEmailId);
            lObject.put("from", lEmailId);
            sendRoomMessage(lObject);
        } catch (JSONException pE) {
            pE.printStackTrace();
        }

        for(User u : mMatch.users)
            if(!mMatch.isUser(u))
                u.bot = true;
    }

    /**
     * Turns a silent user into a bot. The host plays for it at once. A client only steps in if the
     * dropped user was the host (or pAlive is passed) and this device is next in line; it then
     * broadcasts HOST, takes the role and plays the bot.
     */
    private void doHosts(User pUser, boolean pAlive) {
        pUser.bot = true;

        if(mMatch.iAmHost) {
            doBotAction(pUser, false);
        } else {

            //if i am not the host, and the host disconnects, wait until the new host
            //plays

            boolean lDisconnectedUserIsHost = isUserHost(pUser);
            if(lDisconnectedUserIsHost) LogUtil.i("Disconnected user IS HOST");
            // pAlive forces the takeover path even when the dropped user was not the host.
            lDisconnectedUserIsHost = pAlive || lDisconnectedUserIsHost;
            User pNextHost = getNextHost();
            LogUtil.i("NEXT HOST: " + pNextHost.profile.emailId);
            if (lDisconnectedUserIsHost && pNextHost.equals(mMatch.getUser())) {
                LogUtil.i("User " + pUser + " has disconnected. I AM NOT HOST, BUT I AM NEXT HOST. CARGARSE LA PATRIA AL HOMBRO.");
                try {
                    JSONObject lObject = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.HOST.toString());
                    lObject.put("player", pNextHost.profile.emailId);
                    lObject.put("from", mUser.profile.emailId);
                    sendRoomMessage(lObject);
                } catch (JSONException pE) {
                    pE.printStackTrace();
                }
                pNextHost.host = true;
                mMatch.iAmHost = true;
                //I AM NEXT HOST
                doBotAction(pUser, false);
            } else {
                LogUtil.i("DISCONNECTED USER IS NOT THE HOST, AND I AM NEITHER NEXT. JUST WAIT.");
            }



        }
    }

    /**
     * Walks originalUsers in order, starting after the current host. Past the end it wraps to
     * index 0. Example with 4 users and the host at index 3: 3 + 1 = 4 equals the size, so
     * index 0 is tried.
     */
    private User getNextHost() {
        // Index of the first user flagged as host in originalUsers, counting from 0; the javadoc
        // describes the wrap after incrementing.
        int lIndexOfHost = 0;
        for (User u : mMatch.originalUsers) {
            if (u.host) break;
            lIndexOfHost++;
        }
        lIndexOfHost++;
        if(mMatch.originalUsers.size() == lIndexOfHost)
            lIndexOfHost = 0;
        User pUser = mMatch.originalUsers.get(lIndexOfHost);
        // A bot cannot host: it is marked host with every other flag cleared, so the recursive
        // call starts searching after it. Example: A host, B bot, C human gives B marked, then the
        // recursive call returns C.
        if(pUser.bot) {
            for (User u: mMatch.originalUsers)
                u.host = false;
            pUser.host = true;

            LogUtil.i("Next user " + pUser.profile.emailId + " is a bot. Cant be host... moving to next one");

            return getNextHost();
        } else {
            pUser.host = true;
            return pUser;
        }
    }

    private boolean isUserHost(User pUser) {
        return pUser.equals(getHost());
    }

    /**
     * Returns the first flagged user in the original order, or the first original user when none
     * is flagged.
     */
    private User getHost() {
        for(User u : mMatch.originalUsers) {
            if(u.host) {
                LogUtil.i("HOST USER IS: " + u);
                return u;
            }
        }
        return mMatch.originalUsers.get(0);
    }

    /**
     * Tells the room that pUser is now a bot. Unless the warning is skipped, it shows a notice
     * and, after a 3 second stage delay, swaps the avatar and posts playCPU() so the bot takes its
     * turn after the notice has been seen.
     */
    private void doBotAction(final User pUser, final boolean pSkipWarning) {
        LogUtil.remark("doBotAction");

        JSONObject lObject = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.BOT.toString());
        try {
            lObject.put("player", pUser.profile.emailId);
            lObject.put("from", mUser.profile.emailId);
            sendRoomMessage(lObject);
        } catch (JSONException pE) {
            pE.printStackTrace();
        }

        if(!pSkipWarning) {
            mNotificationsBar.close();
            mNotificationsBar.show(Tools.getString("user_is_bot", pUser.profile.getFirstName()));
            // The stage action is added from a posted runnable, so the 3 second delay starts from
            // the render thread.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    RunnableAction lAction = Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.i("WARINING MESSAGE");
                            updateUserToBot(pUser);
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    playCPU();
                                }
                            });
                        }
                    });

                    mStage.addAction(Actions.sequence(Actions.delay(3), lAction));
                }
            });
        }

    }

    /**
     * Finds the avatar by seat name "avatar_image_<position>" and swaps its drawable for the bot
     * image; a missing avatar is only logged.
     */
    private void updateUserToBot(User pUser) {
        int lPlayerPositionDisconnectedUser = mMatch.getPlayerPosition(pUser);
        Image lImage = (Image)GROUP_HUD.findActor("avatar_image_" + lPlayerPositionDisconnectedUser);
        if(lImage == null) {
            LogUtil.i("Could not find avatar for position: " + lPlayerPositionDisconnectedUser);
        } else {
            Drawable lDrawable = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_bot"));
            lImage.setDrawable(lDrawable);
        }
    }

    /**
     * Plays the user's turn after a timeout, only while connected. The three-move warning and
     * four-move ending are described below; otherwise a pending envido, truco or flor is refused,
     * no cards left means MAZO, and otherwise the first unplayed card is played as if the user had
     * dropped it on the table.
     */
    private void doAutomaticMove() {
        if(!JedisService.isShotConnected()) return;

        if(mMatch.envidoShowing)
            mEnvidoMenuBar.hide(mMatch);

        //if only one user is alive, then it is me so stop counting automatic moves
        if(mMatch.getAliveUsers() > 1) {
            mAutomaticMoves++;
        }

        // The warning shows on the third automatic move. On the fourth the match ends as
        // abandoned before a move is played: the bot that takes the seat plays it (a move sent
        // with the abandonment was still being played out in the other games when the seat
        // became a bot there, and the host played the seat a second time).
        if(mAutomaticMoves == 3) {
            mNotificationsBar.show(Tools.getString("next_hand_warning_22"));
        }
        if(mAutomaticMoves == 4) {
            sendAbandonMessages();
            mMatch.userAbandoned = true;
            showEndOfMatch(false);
            return;
        }

        TrucoAction lLastAction = mMatch.getLastAction();
        boolean lEnvido = mMatch.isActionEnvido(lLastAction);
        boolean lTruco = mMatch.isActionTruco(lLastAction);
        boolean lFlor = mMatch.florShowing;
        // Refusing is the default answer to any open call, so an absent player never raises the
        // stakes.
        if(lEnvido || lTruco || lFlor) {
            LogUtil.i("Automatic NO_QUIERO");
            doActionMenuUser(TrucoAction.NOQUIERO);
        } else {

            Match lMatch = mMatch;
            User lUser = lMatch.getUser();
            if(lUser.cards.isEmpty()) {
                LogUtil.i("Automatic MAZO");
                doActionMenuUser(TrucoAction.MAZO);
            } else {
                Card lCard = lUser.getNonPlayedCard();
                if(lCard == null) {
                    doActionMenuUser(TrucoAction.MAZO);
                } else {
                    // The card is played through its ImageCard group so the normal card path
                    // (placement, broadcast, hand winner check) runs.
                    Group lImageCardGroup = getImageCard(lCard).getGroup();
                    doActionCardUser(lImageCardGroup);
                }
            }
        }

        LogUtil.i("Automatic moves:" + mAutomaticMoves);
    }

    /**
     * Rotates the seat list one step at a time until this user is first. Example: [B, C, A, D]
     * with this user A becomes [D, B, C, A], then [A, D, B, C]; the other players keep their
     * cyclic order.
     */
    private void accomodateUsers() {
        LogUtil.i("ORIGINAL USERS: " + mMatch.originalUsers);
        //We need user.get(0) to be me.
        String lFirstName = mMatch.getUser().profile.emailId;
        while (!mMatch.users.get(0).profile.emailId.equals(lFirstName)) {
            Collections.rotate(mMatch.users, 1);
        }
        LogUtil.i("ACCOMODATED USERS: " + mMatch.users);
    }

    /**
     * Lays out the four seats from mMatch.users in order: index 0 is the user at the bottom left,
     * 1 the right opponent, 2 the partner at the top and 3 the left opponent. Each seat gets a
     * frame, a dim overlay, an avatar, a timer bar and label, and for others a name box and three
     * card backs. The actor names set here are the keys every later findActor() call uses.
     */
    private void setupPlayers() {
        //Setup user image
        BitmapFont lFont = AssetsHandler.getInstance().findBitmapFont("yanone");
        BitmapFont lBold = AssetsHandler.getInstance().findBitmapFont("yanone_bold_37_shadow");
        Label.LabelStyle lLabelStyle;

        float lX;
        float lY;
        int lIndex = 0;
        for (final User lUser : mMatch.users) {
            Image lFrame = new Image(AssetsHandler.getInstance().findRegion("yellow_frame"));
            lFrame.setScale(BASE_SCALE);
            float lOffset = 0;
            if(mWithAds) lOffset += Tools.getAdsHeight();
            // Seat 1 sits against the base menu, seat 2 right of the score notes near the top, and
            // seat 3 mirrors seat 0 on the left at table height.
            if(lIndex == 0) {
                lX = mDephaseX + Tools.getScreenPixels(10f);
                lY = mDephaseY + lOffset;
            } else if(lIndex == 1) {
                lX = mBaseMenuBar.getX() + mBaseMenuBar.getWidth() / 2 - lFrame.getWidth() * BASE_SCALE;
                lY = mDephaseY + mTableImage.getHeight() / 2 + Tools.getScreenPixels(70);
            } else if(lIndex == 2) {
                float lTemp = mNotes.getX() + mNotes.getWidth();
                lX = lTemp + Tools.getScreenPixels(50);
                lY = mDephaseY + mHeight - lFrame.getHeight() + Tools.getScreenPixels(10);
            } else {
                lX = mDephaseX + Tools.getScreenPixels(10f);
                lY = mDephaseY + mTableImage.getHeight() / 2 + Tools.getScreenPixels(70);
            }

            lFrame.setPosition(lX, lY);

            // Dark overlay for a player who went to the deck (mazo); updateAvatars() shows it when
            // that player's partner is still in the round.
            RectActor lRect = new RectActor(lFrame.getWidth()*BASE_SCALE - Tools.getScreenPixels(15), lFrame.getHeight()*BASE_SCALE - Tools.getScreenPixels(10));
            lRect.setName("player_" + lIndex + "_rect_image");
            lRect.setColor(new Color(34f / 255, 34f / 255, 34f / 255, 0.84f));
            lRect.setPosition(lFrame.getX(), lFrame.getY() + Tools.getScreenPixels(10));
            lRect.setVisible(false);


            final Image lAvatar;
            AvatarSign lAvatarImage = null;
            // With signals enabled, avatars are fixed drawings chosen by gender and original seat,
            // so players can read the hand signals; otherwise each user's profile avatar is used.
            if(Tools.isMultiplayer2vs2(mMatch.mode) && mTableGame != null && mTableGame.signals) {

                String lPrefix = lUser.profile.gender.toLowerCase();
                // The original position comes from originalUsers, so the same player gets the same
                // drawing on every device whatever its seat here.
                int lOriginalPosition = mMatch.getUserOriginalPosition(mMatch.getPlayer(lIndex));

                switch (lOriginalPosition) {
                    case 0:
                        lAvatarImage = new AvatarSign(mStage, "avatar_" + lPrefix + "_one");
                        break;
                    case 1:
                        lAvatarImage = new AvatarSign(mStage, "avatar_" + lPrefix + "_two");
                        break;
                    case 2:
                        lAvatarImage = new AvatarSign(mStage, "avatar_" + lPrefix + "_three");
                        break;
                    case 3:
                        lAvatarImage = new AvatarSign(mStage, "avatar_" + lPrefix + "_four");
                        break;
                }

                lAvatar = lAvatarImage;

            } else {
                TextureRegion lAvatarRegion = Tools.getAvatarRegion(lUser.profile);
                lAvatarImage = new AvatarSign(mStage, lAvatarRegion);
                lAvatar = lAvatarImage;
            }


            // The frame is drawn above the avatar (added later), so it ignores touches to let taps
            // reach the avatar underneath.
            lFrame.setTouchable(Touchable.disabled);
            lFrame.setName("player_" + lIndex + "_frame_image");
            lAvatar.setName("avatar_image_" + lIndex);
            lAvatar.setScale(BASE_SCALE * 0.765f);
            lAvatar.setPosition(lFrame.getX() + Tools.getScreenPixels(5), lFrame.getY() + Tools.getScreenPixels(15));

            Image lWhiteBar = new Image(AssetsHandler.getInstance().findRegion("gp_white_bar"));
            lWhiteBar.setScale(BASE_SCALE);
            if(lIndex == 2) {
                lWhiteBar.setPosition(lFrame.getX() + lFrame.getWidth() * BASE_SCALE - Tools.getScreenPixels(7), lFrame.getY() + (lFrame.getHeight() / 2) * BASE_SCALE - lWhiteBar.getHeight() * BASE_SCALE);
            } else {
                lWhiteBar.setPosition(lFrame.getX(), lFrame.getY() + lFrame.getHeight() * BASE_SCALE - Tools.getScreenPixels(1));
            }
            Label.LabelStyle lLabelStyle1 = new Label.LabelStyle(lBold, Color.WHITE);
            final RectActorGameplay lCounter = RectActorGameplay.getInstance(lWhiteBar.getWidth() * BASE_SCALE, lWhiteBar.getHeight() * BASE_SCALE);
            lCounter.setPosition(lWhiteBar.getX(), lWhiteBar.getY());
            lCounter.setName("timer_bar_player_" + lIndex);

            // Starts at 30, the turn length; processTimer() rewrites it each second while the
            // seat's turn runs.
            Label lSecLabel = new Label(String.valueOf(30), lLabelStyle1);
            lSecLabel.setFontScale(BASE_SCALE);

            lSecLabel.setPosition((lWhiteBar.getX() + (lWhiteBar.getWidth() / 2) * BASE_SCALE) - lSecLabel.getWidth() * BASE_SCALE / 2, lWhiteBar.getY() + (lWhiteBar.getHeight() / 2) * BASE_SCALE - lSecLabel.getHeight() * BASE_SCALE / 2 + Tools.getScreenPixels(3));
            lSecLabel.setName("timer_label_player_" + lIndex);
            if(Tools.isMedDensity())
                lSecLabel.setY(lSecLabel.getY() - Tools.getScreenPixels(3));
            if(Tools.isLowDensity())
                lSecLabel.setY(lSecLabel.getY() + Tools.getScreenPixels(5));

            // Offline matches have no turn timer, so the bar, its background and its label are
            // hidden.
            if(!Tools.isMultiplayer2vs2(mMatch.mode)) {
                lSecLabel.setVisible(false);
                lCounter.setVisible(false);
                lWhiteBar.setVisible(false);

            }

            Image lNameBkg = null;
            Label lNameLabel = null;
            if(!mMatch.isUser(lUser)) {
                // Tapping another player opens their user info online, or the CPU info offline,
                // where every other seat is a CPU.
                lAvatar.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if(Tools.isMultiplayer2vs2(mMatch.mode)) {
                            showUserModal(lUser);
                        } else {
                            mCPUInfoModal.show((CPU) lUser);
                            if (!Tools.isLandscape())
                                mCPUInfoModal.scale();
                        }
                    }
                });
                lNameBkg = new Image(AssetsHandler.getInstance().findRegion("name_bkg_twovstwo"));


                lNameBkg.setPosition(lAvatar.getX() - Tools.getScreenPixels(4), lFrame.getY() - lNameBkg.getHeight() + Tools.getScreenPixels(10));

                lLabelStyle = new Label.LabelStyle(lFont, Color.WHITE);
                String lUserName = Tools.getFirstName(lUser.profile.name);

                if(Tools.isMultiplayer2vs2(mMatch.mode)) {
                    // Names reported more than 98 times are replaced with the "censored" text.
                    if(lUser.profile.denouncesName > 98) {
                        lUserName = Tools.getString("censored");
                    }
                }

                lNameLabel = new Label(lUserName, lLabelStyle);
                lNameLabel.setFontScale(0.72f);
                lNameLabel.setAlignment(Align.center);
                lNameLabel.setBounds(lNameBkg.getX(), lNameBkg.getY(), lNameBkg.getWidth(), lNameBkg.getHeight());
                lNameLabel.setWrap(true);
                if(Tools.isLowDensity())
                    lNameLabel.setY(lNameLabel.getY() + Tools.getScreenPixels(10));

                lNameBkg.setName("name_box_player_" + lIndex);
                lNameLabel.setName("label_name_player_" + lIndex);

                GROUP_HUD.addActor(lNameBkg);
                GROUP_HUD.addActor(lNameLabel);

                int lReverse = 0;

                TextureRegion lBackCard = AssetsHandler.getInstance().findRegion("card_back");
                // Counting i down from 2 names the cards number_3, number_2 and number_1 from left
                // to right; getActionMove() fades "number_<hand>" as each hand is played, so the
                // rightmost back goes first.
                for (int i = 2; i >= 0; i--) {
                    Image lCoverCard = new Image(lBackCard);
                    lCoverCard.setName("cover_card_player_" + lIndex + "_number_" + (i + 1));
                    if(lIndex == 2) {
                        lCoverCard.setPosition(lFrame.getX() + lFrame.getWidth() - Tools.getScreenPixels(25) + lReverse * lBackCard.getRegionWidth(), lFrame.getY() + lFrame.getHeight() - lCoverCard.getHeight() - Tools.getScreenPixels(20));
                    } else {
                        lCoverCard.setPosition(lNameBkg.getX() + lReverse * lBackCard.getRegionWidth(), lNameBkg.getY() - lCoverCard.getHeight() - Tools.getScreenPixels(2));

                    }
                    lReverse++;
                    GROUP_HUD.addActor(lCoverCard);
                }

                // name box and label are already in the HUD
                lNameBkg = null;
                lNameLabel = null;

            } else {
                // On the user's seat with signals enabled, the avatar toggles the sign menu and a
                // "send signals" caption is drawn over it.
                if(Tools.isMultiplayer2vs2(mMatch.mode) && mTableGame != null && mTableGame.signals) {
                    mSignMenu.setPosition(lAvatar.getX() + lAvatar.getWidth() * lAvatar.getScaleX() + Tools.getScreenPixels(8), -mSignMenu.getHeight());
                    lAvatar.addListener(new ClickListener() {
                        @Override
                        public void clicked (InputEvent event, float x, float y){
                            if(mSignMenu.isShowing()) {
                                mSignMenu.close();
                            } else {
                                mSignMenu.show(lAvatar);
                            }
                        }
                    });

                    lNameBkg = new Image(AssetsHandler.getInstance().findRegion("name_bkg_twovstwo"));
                    lNameBkg.setScale(BASE_SCALE);
                    lNameBkg.setPosition(lAvatar.getX() + Tools.getScreenPixels(2), lAvatar.getY());

                    lLabelStyle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone_bold_37"), Color.WHITE);
                    lNameLabel = new Label(Tools.getString("send_signals").toUpperCase(), lLabelStyle);
                    lNameLabel.setFontScale(0.5f);
                    lNameLabel.setAlignment(Align.center);
                    lNameLabel.setBounds(lNameBkg.getX(), lNameBkg.getY(), lNameBkg.getWidth()*BASE_SCALE, lNameBkg.getHeight()*BASE_SCALE);
                    lNameLabel.setWrap(true);

                    lNameLabel.setTouchable(Touchable.disabled);
                    lNameBkg.setTouchable(Touchable.disabled);
                }
            }
            // Facebook pictures are only loaded when a table exists without signals, so they never
            // replace the signal drawings.
            if(lUser.profile != null && lUser.profile.hasFacebook() && mTableGame != null && !mTableGame.signals) {
                loadFacebookAvatar(lAvatar, lUser.profile);
            }
            // The index is advanced after its last use for naming and placement; from here on the
            // adds only use the actors already built.
            ++lIndex;
            // Add order sets the drawing order: avatar, timer background, bar, label, then frame
            // and overlay on top.
            GROUP_HUD.addActor(lAvatar);
            GROUP_HUD.addActor(lWhiteBar);
            GROUP_HUD.addActor(lCounter);
            GROUP_HUD.addActor(lSecLabel);
            GROUP_HUD.addActor(lFrame);
            GROUP_HUD.addActor(lRect);
            if(lNameBkg != null) {
                GROUP_HUD.addActor(lNameBkg);
                GROUP_HUD.addActor(lNameLabel);
            }
        }
    }

    /**
     * Broadcasts the chosen sign to the room and plays it on the user's own avatar at seat 0; a
     * failure to build or send the message is ignored, and the local animation still runs.
     */
    private void sendSignal(Sign pSign) {
        JSONObject lObject = JSONUtils.getObject(MessageType.SIGNAL, pSign.toString());
        try {
            lObject.put("player", mUser.profile.emailId);
            lObject.put("from", mUser.profile.emailId);
            sendRoomMessage(lObject);
        } catch (Exception e) {
        }
        AvatarSign lAvatar = (AvatarSign) GROUP_HUD.findActor("avatar_image_" + 0);
        lAvatar.doSign(pSign);
    }

        /**
         * Shows the info of another player, offering a friend request when possible.
         */
        private void showUserModal(final User user) {
            boolean denounced = Gdx.app.getPreferences("PREFS_TRUCO")
                    .getBoolean("prefs_denounce_key_" + user.profile.emailId, false);

            // The friend button is offered only to registered players who are not friends yet and
            // have not been asked from this screen; pressing it sends a private FRIEND_REQUEST.
            if (!user.profile.isGuest() && !user.isFriend && !mFriendRequestsSent.contains(user.profile.emailId)) {
                mUserInfoModal.negativeCallback = new Callback<Object>() {
                    @Override
                    public void onCallback(Object object) {
                        mUserInfoModal.close();
                        mFriendRequestsSent.add(user.profile.emailId);
                        mNotificationsBar.show(Tools.getString("friend_request_sent"));
                        try {
                            JSONObject request = JSONUtils.getObject(MessageType.CONNECTION,
                                    ConnectionType.FRIEND_REQUEST.toString());
                            request.put("player", mMatch.getUser().profile.emailId);
                            request.put("from", mMatch.getUser().profile.emailId);
                            sendPrivateMessage(request, user.profile.emailId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // The last argument is false when this device has already reported the player (the
                // "prefs_denounce_key_<email>" preference).
                mUserInfoModal.show(user, Tools.getString("ok"), "+" + Tools.getString("friend"), true, !denounced);
            } else {
                mUserInfoModal.show(user, Tools.getString("ok"), null, true, !denounced);
            }

            if (!Tools.isLandscape()) {
                mUserInfoModal.scale();
            }
        }

        private void loadFacebookAvatar(Image image, Profile profile) {
            // Reported avatars (more than 98 reports) and iOS devices keep the default image.
            if (profile.hasFacebook() && profile.denouncesAvatar <= 98 && !Tools.isIOS()) {
                Tools.loadFixedSizeFacebookImage(profile.facebookId, image, LocalCache.imagesCache);
            }
        }

        /**
         * Asks the player to confirm leaving the match.
         */
        protected void showExitDialog() {
            // The positive button leaves: tour matches save (unless short pairs) and close, online
            // matches announce the abandonment first so a bot can replace the user, and others
            // abandon with ranking updates.
            mGenericModal.positiveCallback = new Callback<Object>() {
                @Override
                public void onCallback(Object object) {
                    if (Mode.TWOVSTWO_TOUR.equals(mMatch.mode)) {
                        // Mark the game as saved and close the screen
                        LocalCache.SAVED_GAME_2VS2 = !mMatch.isShortPairs();
                        mGenericModal.close();
                        closeScreen();
                    } else if (Mode.TWOVSTWO_MULTIPLAYER.equals(mMatch.mode)) {
                       sendAbandonMessages();
                       closeScreen();
                    } else {
                        // Abandon match
                        abandonGame();
                    }
                }
            };
            // In non-short tours the negative button is "abandon" and ends the tour; everywhere
            // else it only closes the dialog.
            mGenericModal.negativeCallback = new Callback<Object>() {
                @Override
                public void onCallback(Object object) {
                    if (Mode.TWOVSTWO_TOUR.equals(mMatch.mode) && !mMatch.isShortPairs()) {
                        // Abandon TOUR
                        abandonGame();
                    } else {
                        mGenericModal.close();
                    }

                }
            };

            String body = "";
            String negativeLabel = Tools.getString("cancel");
            String positiveLabel = Tools.getString("ok");
            String title = Tools.getString("modal_abandon_match_title");

            // Tour labels differ: "exit" keeps the saved game and "abandon" throws it away; short
            // pairs fall back to the plain ok/cancel wording.
            switch (mMatch.mode) {
                case TWOVSTWO:
                    body = Tools.getString("modal_abandon_match_body_2");
                    break;
                case TWOVSTWO_MULTIPLAYER:
                    body = Tools.getString("modal_abandon_match_body_2"); // MULTIPLAYER
                    break;
                case TWOVSTWO_TOUR:
                    body = Tools.getString("modal_abandon_match_body_0");
                    negativeLabel = Tools.getString("abandon");
                    title = Tools.getString("exit");
                    positiveLabel = Tools.getString("exit");
                    if (mMatch.isShortPairs()) {
                        body = Tools.getString("modal_abandon_match_body_5");
                        negativeLabel = Tools.getString("cancel");
                        positiveLabel = Tools.getString("ok");
                    }
                    break;
                default:
                    break;
            }
            mGenericModal.toFront();
            mGenericModal.show(title, body, positiveLabel.toUpperCase(), negativeLabel.toUpperCase());
            mGenericModal.showClose();
        }

        /**
         * Sends ABANDON messages that will negotiate the host's transference and the bot's availability to other users.
         */
        private void sendAbandonMessages() {
            LogUtil.remark("sendAbandonMessages");
            LogUtil.i("I have abandoned. Send BOT messages.");

            User iAmOut = mMatch.getUser();
            // Only the host can hand over the host role; if no opponent keys are left, this host
            // was the last human, so the rankings are settled here instead.
            if (mMatch.iAmHost) {
                Array players = mMatch.getOpponentKeys();
                mMatch.userAbandoned = true;

                if (players.size == 0) {
                    // I AM THE LAST USER PLAYING HERE
                    LogUtil.i("I WAS THE LAST USER PLAYING WITH BOTS AND ABANDONED. UPDATE RANKINGS.");
                    RankingUtils.updateRankings(mMatch);
                } else {
                    // Hand the host role over to the next player
                    doNextHost(iAmOut);
                }
            } else {
                LogUtil.i("User " + iAmOut + " has abandoned. I AM NOT HOST");

                // A non-host only has to tell the room that its seat is now a bot; the host then
                // plays it.
                JSONObject bot = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.BOT.toString());

                try {
                    bot.put("player", mMatch.getUser().profile.emailId);
                    bot.put("from", mMatch.getUser().profile.emailId);
                    sendRoomMessage(bot);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Tells the room who the next host is and lets a bot take the place of the abandoning user.
         *
         * @param iAmOut the user that abandoned
         */
        private void doNextHost(User iAmOut) {
            LogUtil.i("User " + iAmOut + " has abandoned.");
            // getNextHost() already marks the new host locally; the HOST message lets the other
            // devices do the same before the bot is announced.
            User newHost = getNextHost();
            LogUtil.i("Next host is " + newHost);

            try {
                JSONObject host = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.HOST.toString());
                host.put("player", newHost.profile.emailId);
                host.put("from", mMatch.getUser().profile.emailId);
                sendRoomMessage(host);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            doBotAction(iAmOut, true);
        }

        protected void abandonGame() {
            // Plain 2vs2 matches close without touching rankings or saves; other modes record the
            // abandonment in the rankings and delete the saved tour.
            if (Tools.is2vs2Only(mMatch.mode)) {

                this.closeScreen();

            } else {
                LocalCache.SAVED_GAME_2VS2 = false;
                mMatch.userAbandoned       = true;

                RankingUtils.updateRankings(mMatch);
                Tools.removeSavedGame2vs2();

                closeScreen();
            }
        }

        /**
         * Saves the state of a tour match.
         */
        public synchronized void doSaveGame() {
            // Only tour matches that are not short pairs are saved, and not once the match has ended
            if (
                    !Tools.is2vs2Tour(mMatch.mode)  ||
                    mMatch.isShortPairs() ||
                    mEofMatchModal.isShowing()) {
                return;
            }

            LogUtil.i("******* doSaveGame() ********");

            
            // Builds a snapshot of the round. trucoActions is stored by reference, while the
            // thrown-card and chat lists are copied into new lists, so cards thrown later do not
            // change the snapshot. Absent player references are written as -1.
            GameState2vs2 actual = new GameState2vs2();

            // Seat 1 holds the opposing team's score, matching how the constructor restores it.
            actual.pointsOpponent = mMatch.getPlayer(1).points;
            actual.pointsUser     = mUser.points;
            actual.actions        = mMatch.trucoActions;
            actual.turnUser       = mMatch.isUserTurn();
            actual.currentTurn    = mMatch.currentTurn;

            // Seats 1 and 3 are stored as the right and left opponents; restoreData() reads them
            // back in that order.
            actual.cardsUser            = mUser.getStringCards();
            actual.cardsPartner         = mMatch.getPartner().getStringCards();
            actual.cardsOpponentRight   = mMatch.getPlayer(1).getStringCards();
            actual.cardsOpponentLeft   = mMatch.getPlayer(3).getStringCards();

            actual.partnerId            = mMatch.getPartner().id;
            actual.oppRightId           = mMatch.getPlayer(1).id;
            actual.oppLeftId            = mMatch.getPlayer(3).id;

            actual.total = mMatch.totalPoints;
            actual.flor  = false;

            actual.pieUser = mMatch.pieUser.id;

            if(mMatch.florWinner !=null)
                actual.florWinner = mMatch.florWinner.id;

            actual.cardsThrownUser = new ArrayList<String>(mMatch.cardsThrownUser);
            actual.cardsThrownPartner = new ArrayList<String>(mMatch.cardsThrownPartner);
            actual.cardsThrownOpponentLeft = new ArrayList<String>(mMatch.cardsThrownOppLeft);
            actual.cardsThrownOpponentRight = new ArrayList<String>(mMatch.cardsThrownOppRight);
            actual.textChats = new ArrayList<TextMessage>(mMatch.textChats);

            if (mMatch.envidoStarter == null) {
                actual.envidoStarter = -1;
            } else {
                actual.envidoStarter = mMatch.envidoStarter.id;
            }

            if (mMatch.trucoStarter == null) {
                actual.trucoStarter = -1;
            } else {
                actual.trucoStarter = mMatch.trucoStarter.id;
            }

            if (mMatch.lastActionUser == null) {
                actual.lastActionUser = -1;
            } else {
                actual.lastActionUser = mMatch.lastActionUser.id;
            }

            if (mMatch.trucoAlreadyTalked == null) {
                actual.trucoAlreadyTalked = -1;
            } else {
                actual.trucoAlreadyTalked = mMatch.trucoAlreadyTalked.id;
            }

            if (mMatch.hasTrucoQuiero == null) {
                actual.hasTrucoQuiero = -1;
            } else {
                actual.hasTrucoQuiero = mMatch.hasTrucoQuiero.id;
            }

            Tools.addSavedGame2vs2(actual);
            LogUtil.i("**** GAME SAVED ****");
        }

        /**
         * Creates the modals that are needed for the game play
         * assigns the diferent modals coordinates in the screen to get ready to use them later on the game.
         */
        private void createModals() {
            // Creates every modal and the callbacks that connect them to the game flow. The four
            // envido/flor callbacks are kept in fields so the QUIERO paths can plug the right one
            // into the envido modal.
            mDealModal = new DealModal(mStage, mMatch);
            mDealModal.callback = new Callback<Object>() {

                @Override
                public void onCallback(Object object) {
                    doDealCallback(object);
                }
            };

            mEnvidoModal = new EnvidoModal(mStage, mMatch);
            mGenericModal = new GenericModal(mStage);
            mNotificationsBar = new NotificationsBar(mStage);

            // Coordinates are adjusted right after creation so notices line up with the rotated or
            // ad-shifted layout.
            mNotificationsBar.accomodateCoordinates();

            if (!Tools.isLandscape()) {
                mDealModal.setLandscapeScale();
                mEnvidoModal.setLandscapeScale();
                mGenericModal.setLandscapeScale();
            }

            mCallbackEnvidoUser = new Callback<Object>() {
                @Override
                public void onCallback(Object option) {
                    doEnvidoCallbackUser(option);
                }
            };

            mCallbackEnvidoOpponent = new Callback<Object>() {
                @Override
                public void onCallback(Object option) {
                    doEnvidoCallbackOpponent(option);
                }

            };

            mCallbackFlorOpponent = new Callback<Object>() {
                @Override
                public void onCallback(Object action) {
                    doFlorCallbackOpponent(action);
                }
            };

            mCallbackFlorUser = new Callback<Object>() {

                @Override
                public void onCallback(Object action) {
                    doFlorCallbackUser(action);
                }
            };

            // Online matches show user profiles; offline ones show the CPU sheet of seat 1, so
            // that seat must already be a CPU here.
            if (Tools.isMultiplayer2vs2(mMatch.mode)) {
                mUserInfoModal = new UserInfoModal(mStage);
                if (Tools.showAds() && mIsLandscape) {
                    mUserInfoModal.setY(
                            mUserInfoModal.getY() + Tools.getScreenPixels(50f));
                }
            } else {
                mCPUInfoModal = new CPUInfoModal(mStage, (CPU)mMatch.getPlayer(1));
                if (Tools.showAds() && mIsLandscape) {
                    mCPUInfoModal.setY(
                            mCPUInfoModal.getY() + Tools.getScreenPixels(50f));
                }

                if (!Tools.isLandscape()) {
                    mCPUInfoModal.setLandscapeScale();
                }
            }
            mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);
            mEofMatchModal = new EndOfMatchModal(mStage);

            if (!Tools.isLandscape()) {
                mEofMatchModal.setLandscapeScale();
            }

            // Rematch path: the modal closes, and with ads enabled an interstitial may be shown
            // first. In that case resume() sees mRematch and starts the rematch when the ad
            // returns; otherwise doEndOfMatchCallback() runs at once.
            mEofMatchModal.positiveCallback = new Callback<Object>() {

                @Override
                public void onCallback(Object action) {
                    mEofMatchModal.close();

                    if (mRematchCancelled) {
                        return;
                    }

                    mRematch = true;

                    if (!Tools.showAds()) {
                        doEndOfMatchCallback();
                        return;
                    }

                    if (ScreenManager.getInstance().showInterAds()) {
                        return;
                    }

                    doEndOfMatchCallback();
                }

            };

            // When conitnue() is true the tour moves on: to the end-of-game screen if the tour is
            // finished, else to the points screen; otherwise the screen just closes.
            mEofMatchModal.negativeCallback = new Callback<Object>() {

                @Override
                public void onCallback(Object action) {

                    if (mEofMatchModal.conitnue()) {
                        stopEffects();

                        if (mMatch.checkEndOfTour()) {
                            loadEndOfGameScreen();
                        } else {
                            ScreenManager.getInstance().changeScreen(new FinalPointsScreen(mMatch));
                        }
                    } else {
                        closeScreen();
                    }
                }

            };

            if (mWithAds && mIsLandscape) {
                mGenericModal.setY(mGenericModal.getY() + Tools.getScreenPixels(50f));
                mEofMatchModal.setY(mGenericModal.getY());
            }
        }

        protected void loadEndOfGameScreen() {
            mEofMatchModal.close();
            // processNewScreen() later closes the loading modal and opens EndOfGameScreen; the
            // loading modal only shows when the assets still have to load.
            mLoadingResources = true;
            if (!AssetsHandler.getInstance().areEndOfGameAssetsLoaded()) {
                mLoadingModal.show(Tools.getString("loading"));
                AssetsHandler.getInstance().loadEndOfGameTourAssets();
            }
        }

        protected void stopEffects() {
            SoundsPlayer.getInstance()
                    .stopSound(AssetsHandler.getInstance().assetManager.get("sfx/match_win.mp3", Sound.class));
            SoundsPlayer.getInstance()
                    .stopSound(AssetsHandler.getInstance().assetManager.get("sfx/match_lose.mp3", Sound.class));
        }

        /**
         * Creates the user's three cards below the screen and attaches the drag and tap listeners.
         */
    private void createCards() {
        // Creates the three card actors from mUser.cards, so the hand must already be dealt. They
        // start just below the screen, and doDeal() slides them up to the coordinates computed
        // here.
        setupCardsCoordinates();

        mCardUserOne = new ImageCard(GROUP_CARDS,
                new TextureRegion(mUser.cards.get(0).region));
        mCardUserTwo = new ImageCard(GROUP_CARDS,
                new TextureRegion(mUser.cards.get(1).region));
        mCardUserThree = new ImageCard(GROUP_CARDS,
                new TextureRegion(mUser.cards.get(2).region));

        mCardUserOne.setName("card_one");
        mCardUserTwo.setName("card_two");
        mCardUserThree.setName("card_three");

        mCardUserOne.setScale(CARDS_SCALE);
        mCardUserTwo.setScale(CARDS_SCALE);
        mCardUserThree.setScale(CARDS_SCALE);

        mCardUserOne.setPosition(INITIAL_X_CARD_ONE, -mCardUserOne.getHeight() * CARDS_SCALE);
        mCardUserTwo.setPosition(INITIAL_X_CARD_TWO, -mCardUserTwo.getHeight() * CARDS_SCALE);
        mCardUserThree.setPosition(INITIAL_X_CARD_THREE, -mCardUserThree.getHeight() * CARDS_SCALE);

        mCardUserOne.setObject(mUser.cards.get(0));
        mCardUserTwo.setObject(mUser.cards.get(1));
        mCardUserThree.setObject(mUser.cards.get(2));

        // All three get z-index 0, in the order three, two, one, which leaves card one lowest of
        // the three.
        mCardUserThree.setZIndex(0);
        mCardUserTwo.setZIndex(0);
        mCardUserOne.setZIndex(0);

        DragListener cardDrag = new DragListener() {

            private float xStart;
            private float yStart;

            @Override
            public void dragStart(InputEvent event, float x, float y, int pointer) {
                // Positions come from the raw pointer, unprojected into world coordinates, so
                // dragging follows the finger even with the rotated camera.
                Vector3 vec = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
                mStage.getCamera().unproject(vec);
                xStart = vec.x;
                yStart = vec.y;
                super.dragStart(event, x, y, pointer);
            }

            @Override
            public void drag(InputEvent event, float x, float y, int pointer) {
                // Played cards and finished rounds stop the drag at once, before any movement.
                Group card = (Group) event.getListenerActor();
                Card object = mUser.getCardFromRegion(card);

                // Cards already played can't be dragged
                if (object == null || object.playedInHand > 0) {
                    return;
                }

                if (mMatch.endOfRound) {
                    return;
                }

                Vector3 vec = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
                mStage.getCamera().unproject(vec);
                float deltaX = vec.x - xStart;
                float deltaY = vec.y - yStart;

                // While peeking, cards can't be dragged upwards
                if (vec.y > yStart) {
                    if (mOrejeo) {
                        return;
                    }
                }

                // Start point is updated after every step, so each step applies only the movement
                // since the last one.
                xStart = vec.x;
                yStart = vec.y;

                if (mOrejeo) {
                    // While stacked, dragging down first moves card three; once card three is more
                    // than 30 px below its rest, card two moves instead. openCards() fires when a
                    // step would take card two more than 20 px below its rest while card three is
                    // still within 30 px.
                    if (INITIAL_Y_CARD_THREE - Tools.getScreenPixels(30) > mCardUserThree.getY() + deltaY) {
                        mCardUserTwo.setPosition(mCardUserTwo.getX(), mCardUserTwo.getY() + deltaY);
                    } else if (mCardUserTwo.getY() + deltaY < INITIAL_Y_CARD_TWO - Tools.getScreenPixels(20)) {
                        // Dragged far enough: spread the cards
                        openCards();
                    } else {
                        mCardUserThree.setPosition(mCardUserThree.getX(), mCardUserThree.getY() + deltaY);
                    }
                } else
                    card.setPosition(card.getX() + deltaX, card.getY() + deltaY);
            }
            @Override
            public void dragStop(InputEvent event, float x, float y, int pointer) {
                dragStopped(event, x, y, false);
            }

        };

        mCardUserOne.addListener(cardDrag);
        mCardUserTwo.addListener(cardDrag);
        mCardUserThree.addListener(cardDrag);

        ClickListener clickListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // A double tap on the user's turn plays the card as if it had been dragged up
                // (reset=true); a single tap while stacked fans the cards.
                int count = getTapCount();

                if (count == 2 && mMatch.isUserTurn()) {
                    dragStopped(event, x, y, true);
                } else if (getTapCount() == 1 && mOrejeo) {
                    // Spread the cards while peeking
                    openCards();
                }
            }


        };

        mCardUserOne.addListener(clickListener);
        mCardUserTwo.addListener(clickListener);
        mCardUserThree.addListener(clickListener);

    }

    /**
     * Stops sounds and music and hides banners, then leaves. With ads, an interstitial may run
     * first and the pop follows after one second; a pending exit timer makes repeated calls
     * return.
     */
    protected void closeScreen() {
        stopEffects();
        this.mRematch = false;
        SoundsPlayer.getInstance().pauseGameplayMusic();
        ScreenManager.getHandler().showAds(false);
        if (!Tools.showAds()) {
            exit();
        } else {
            if (exitTimer != null && exitTimer.isScheduled())
                return;
            if (ScreenManager.getInstance().showInterAds()) {
                exitTimer = Timer.schedule(
                        new Timer.Task() {
                            @Override
                            public void run() {
                                exit();
                            }
                        },
                        1
                );
            } else {
                // No ad was shown, so resume() must not treat the next resume as returning from
                // one.
                ScreenManager.getInstance().resumeFromInterAd = false;
                exit();
            }
        }
    }
    private void exit() {
        ScreenManager.getInstance().popScreen();
    }

    private void addMenus() {

        // The menus' base height depends on whether an ad banner takes room at the bottom.
        BaseMenu.updateBaseY(mWithAds);

        // The flor variant of the base menu is only built for matches played with flor.
        if (this.mMatch.withFlor) {
            this.mBaseMenuBar = new BaseMenuFlorBar(mStage, mMatch, GROUP_HUD, mWithAds);
        } else {
            this.mBaseMenuBar = new BaseMenuBar(mStage, GROUP_HUD, mWithAds, mMatch);
        }
        mBaseMenuBar.callback = new Callback<Object>() {
            @Override
            public void onCallback(Object response) {

                // Every menu ignores taps while a message is still being sent, so two actions
                // cannot go out at once.
                if(JedisService.isSendingMessage) {
                    LogUtil.i("Another message is being sent. Wait.");
                    return;
                }

                // ENVIDO from the base menu only opens the envido submenu; the actual call is sent
                // from there.
                TrucoAction action = (TrucoAction)response;

                if (TrucoAction.ENVIDO.equals(action)) {
                    mEnvidoMenuBar.show(mMatch, false);
                }else{
                    if (mMatch.isOver()) {
                        LogUtil.i("Match is over. Ignore actions.");
                        return;
                    }
                    doActionMenuUser(action);
                }
            }
        };
        this.mEnvidoMenuBar = new EnvidoMenuBar(mStage, GROUP_HUD, mMatch);
        this.mEnvidoMenuBar.callback = new Callback<Object>() {
            @Override
            public void onCallback(Object response) {

                if(JedisService.isSendingMessage) {
                    LogUtil.i("Another message is being sent. Wait.");
                    return;
                }

                TrucoAction action = (TrucoAction)response;
                // BACK closes the submenu without sending anything.
                if (TrucoAction.BACK.equals(action)) {
                    mEnvidoMenuBar.hide(mMatch);
                }else{
                    doActionMenuUser(action);
                }
            }
        };
        this.mFlorMenuBar = new FlorMenuBar(mStage, GROUP_HUD, mMatch);
        this.mFlorMenuBar.callback = new Callback<Object>() {
            @Override
            public void onCallback(Object response) {

                if(JedisService.isSendingMessage) {
                    LogUtil.i("Another message is being sent. Wait.");
                    return;
                }

                TrucoAction action = (TrucoAction)response;
                doActionMenuUser(action);
            }
        };
        this.mResponseMenuBar = new ResponseMenuBar(mStage, GROUP_HUD, mMatch);
        this.mResponseMenuBar.callback = new Callback<Object>() {
            @Override
            public void onCallback(Object response) {

                if(JedisService.isSendingMessage) {
                    LogUtil.i("Another message is being sent. Wait.");
                    return;
                }

                TrucoAction action = (TrucoAction)response;
                doActionMenuUser(action);
            }
        };
        this.mResponseMenuBar.hide();

        this.mYesNoMenuBar = new YesNoMenuBar(mStage, GROUP_HUD, mMatch);
        this.mYesNoMenuBar.hide();
    }

    /**
     * Runs when the user lets go of a card (or double-taps it). The card is played only if it was
     * lifted past a threshold and it is the user's turn with no response pending; otherwise it
     * returns to its rest, or the stack is fanned while peeking.
     */
    protected void dragStopped(InputEvent event, float x, float y, boolean reset) {

        if (mMatch.endOfRound) {
            LogUtil.i("Forcing exit in dragStopped!!!!");
            return;
        }

        Actor actor = event.getListenerActor();

        // Online without a connection, or while the envido modal is open, the card goes back and
        // nothing is sent.
        if ((Tools.isMultiplayer2vs2(this.mMatch.mode) && !JedisService.isShotConnected()) || mEnvidoModal.isShowing()) {
            //Redis is sending a previous message. Card callbacks shouldn't occur.
            LogUtil.i("Redis is sending a previous message. Wait...");
            placeCardInOriginalPosition(actor);
            return;
        }

        Group group = (Group) actor;
        Card c = this.mUser.getCardFromRegion(group);
        if (c == null || c.playedInHand > 0) {
            return;
        }

        // Portrait uses 530 px and the card's quarter-height point; landscape uses half the screen
        // height and the card's centre. Example: height 720 gives 360, and a card at y 300 that is
        // 300 px tall has its centre at 450, which is past 360, so it plays.
        float baseScreen = Tools.getScreenPixels(530);
        float currentCard = actor.getY() + actor.getHeight() * CARDS_SCALE / 4;
        if (mIsLandscape) {
            baseScreen = mHeight / 2;
            currentCard = actor.getY() + actor.getHeight() * CARDS_SCALE / 2;
        }
        LogUtil.i("BASE: " + currentCard);

        Vector3 touch = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
        mStage.getCamera().unproject(touch);

        boolean validUp = false;
        if(currentCard > baseScreen || reset) {
            if (!mResponseMenuBar.isShowing()) {
                if (this.mMatch.isUserTurn() && !this.mMatch.isOver() && !this.mMatch.checkEndOfRound()) {
                    if (!mOrejeo && !mMatch.endOfRound) {
                        // In landscape the finger must also be on the left half of the screen.
                        if (!mIsLandscape || (mIsLandscape && touch.x < (mWidth / 2))) {
                            validUp = true;
                            doActionCardUser(group);
                        }
                    }
                }
            }
        }

        if (!validUp) {
            if (mOrejeo) {
                this.openCards();
            } else {
                placeCardInOriginalPosition(actor);
            }
        }
    }

    /**
     * Handles a menu action by the user. Online it is broadcast first and dropped if disconnected.
     * Then the voice plays, the action is recorded with the user as last actor, and the switch
     * moves turns or scores according to the action.
     */
    protected void doActionMenuUser(TrucoAction action) {

        // forceFlor is reset so the envido menu only forces flor for the answer it was set for.
        this.mEnvidoMenuBar.forceFlor = false;

        if (mNotificationsBar.isFixed()) {
            mNotificationsBar.close();
        }

        //Make sure no envido is allowed after a faltaenvido has been called
        if (this.mMatch.isActionEnvido(action)) {
            // Once FALTAENVIDO has been talked in this round, any further envido action is
            // ignored.
            boolean isDisabled = this.mMatch.isActionTalked(TrucoAction.FALTAENVIDO);
            if (isDisabled) {
                return;
            }
        }

        if (Tools.isMultiplayer2vs2(mMatch.mode)) {
            if (!JedisService.isShotConnected()) {
                return;
            }

            LogUtil.i("SENDING MENU ACTION: " + action);

            try {
                JSONObject jsonMsg = JSONUtils.getObject(MessageType.GAME, action.toString());
                jsonMsg.put("from", mUser.profile.emailId);
                this.sendRoomMessage(jsonMsg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LogUtil.i("Clicked: " + action);

        // Voice length and start time let playCPU() wait until the user's phrase is over before
        // the next player acts.
        mVoiceLength = SpeechUtils.playVoice(this.mMatch, action, false);
        mVoiceTimer = System.currentTimeMillis();

        this.mMatch.lastActionUser = this.mUser;
        this.mMatch.trucoActions.add(action);

        // Card actions get no chat bubble; all talk actions show as a user bubble.
        if (!this.mMatch.isActionCard(action)) {
            this.mChat.chater = this.mMatch.getUser();
            this.mChat.addUserBubble(ActionMessage.getStBasicPhrase(action), false);
        }

        hideMessageView();

        switch (action) {
            case TRUCO:
            case RETRUCO:
            case VALECUATRO:
                // The first truco call records the user as starter; later raises keep the original
                // starter.
                if (mMatch.trucoStarter == null) {
                    mMatch.trucoStarter = mUser;
                }
                this.mResponseMenuBar.hide();
                this.changeTurnsTruco();
                playCPU();
                break;
            case QUIERO:
                this.mResponseMenuBar.hide();
                this.mEnvidoMenuBar.update(mMatch);
                this.mEnvidoMenuBar.hide(mMatch);

                // QUIERO answers the latest talk call: envido opens the envido modal, flor the
                // flor modal, and otherwise it accepts the truco.
                TrucoAction a = mMatch.getLastTrucoEnvidoFlorAction();
                if (mMatch.isActionEnvido(a)) {
                    mEnvidoModal.callback = mCallbackEnvidoUser;
                    mEnvidoModal.show(mMatch, true);
                } else if (mMatch.isActionFlor(a)) {
                    mEnvidoModal.callback = mCallbackFlorUser;
                    mEnvidoModal.show(mMatch, false);
                } else {
                    mMatch.hasTrucoQuiero = mMatch.getCurrentPlayer();
                    LogUtil.i("Opponent started truco: " + mMatch.opponentStartedTruco());
                    // When the other team or the partner started the truco, the turn moves on for
                    // the CPU; when the user started it, the user keeps playing and the next card
                    // message is delayed.
                    if (mMatch.opponentStartedTruco() || mMatch.partnerStartedTruco()) {
                        LogUtil.i("Opponents or partner started the TRUCO. Change turns.");
                        this.changeTurnsTruco();
                        mMatch.trucoStarter = null;
                        playCPU();
                    }else{
                        mMatch.trucoStarter = null;
                        mDelayMessage = true;
                        LogUtil.i("I started the TRUCO. Dont change turns.");
                    }
                }
                break;
            case NOQUIERO:
                this.mResponseMenuBar.hide();
                this.mEnvidoMenuBar.update(mMatch);
                this.mEnvidoMenuBar.hide(mMatch);

                // NOQUIERO to envido or flor scores it through the user callbacks with no option;
                // refusing a truco scores the truco at once.
                a = mMatch.getLastTrucoEnvidoFlorAction();
                if (mMatch.isActionEnvido(a)) {
                    this.doEnvidoCallbackUser(null);
                } else if (mMatch.isActionFlor(a)) {
                    this.doFlorCallbackUser(null);
                } else {
                    mMatch.trucoStarter = null;
                    this.updateTrucoPoints();
                }
                break;
            case FLOR:
            case CONTRA_FLOR:
            case CONTRA_FLOR_AL_RESTO:

                this.mEnvidoMenuBar.hide(mMatch);
                this.mResponseMenuBar.hide();
                this.mFlorMenuBar.hide(mMatch);

                // The flor starter is taken from an earlier truco or envido starter, or is the
                // user when this is the first flor action.
                if (mMatch.florStarter == null && mMatch.trucoStarter != null) {
                    LogUtil.i("CPU said TRUCO and then USER said FLOR");
                    mMatch.florStarter = mMatch.trucoStarter;
                }else if (mMatch.florStarter == null && mMatch.envidoStarter != null) {
                    LogUtil.i("CPU said ENVIDO and then USER said FLOR");
                    mMatch.florStarter = mMatch.envidoStarter;
                }else if (mMatch.countFlorActions() == 1) {
                    LogUtil.i("I am the first to say FLOR.");
                    mMatch.florStarter = mUser;
                }

                if (TrucoAction.FLOR.equals(action)) {
                    this.mMatch.getUser().alreadySaidFlor = true;
                }

                // A contra-flor from the user, answering a flor started by someone else, gives the
                // turn back to the flor starter, who acts next.
                if (
                        mMatch.florStarter != null &&
                                !mMatch.florStarter.equals(mMatch.getUser()) &&
                                (TrucoAction.CONTRA_FLOR.equals(action) || TrucoAction.CONTRA_FLOR_AL_RESTO.equals(action)))  {
                    mMatch.turnUser = mMatch.florStarter;
                    mMatch.currentTurn = mMatch.getPlayerPosition(mMatch.turnUser);
                    this.updateAvatars();
                    playCPU();
                    return;
                }else if(mMatch.opponentsHaveFlor()) {
                    // Only when the opponents also have flor does the flor go on with a normal
                    // turn change; otherwise the user's team wins it below.
                    this.changeTurns();
                }else{
                    //User wins the flor by default when opponent has no flor.
                    mRemainingTime = 30;
                    mMatch.removeAllEnvidos();
                    mMatch.removeAllTrucos();
                    // Unopposed flor: pending envido and truco calls are dropped and the user's
                    // team scores FLOR.winValue at once; the match ends if that reaches the total.
                    mMatch.florWinner = mMatch.getCurrentPlayer();
                    this.mUser.points += TrucoAction.FLOR.winValue;
                    this.updateViewPoints();
                    if (this.mUser.points >= mMatch.totalPoints) {
                        this.showEndOfMatch(true);
                        return;
                    }else{
                        // If the opponents had opened with a call, the turn returns to them
                        // through changeTurnsFlor() so the hand continues.
                        if (mMatch.opponentStartedEnvido() || mMatch.opponentStartedTruco() || mMatch.opponentStartedFlor()) {
                            this.changeTurnsFlor();
                            playCPU();
                            mMatch.trucoStarter = null;
                        }
                        mMatch.florStarter = null;
                    }
                }

                // When the opponents are hand (start the round) the truco starter recorded before
                // the flor is discarded.
                if (mMatch.isOpponentHand() && mMatch.trucoStarter != null) {
                    mMatch.trucoStarter = null;
                }

                break;
            case ENVIDO:
            case REALENVIDO:
            case FALTAENVIDO:

                this.mEnvidoMenuBar.hide(mMatch);
                this.mResponseMenuBar.hide();

                // An envido answering a truco takes precedence: the truco caller becomes envido
                // starter and the pending truco actions are removed until the envido is settled.
                if (mMatch.envidoStarter == null && mMatch.trucoStarter != null) {
                    LogUtil.i("CPU said TRUCO and then USER said ENVIDO");
                    mMatch.envidoStarter = mMatch.trucoStarter;
                    mMatch.trucoAlreadyTalked = mMatch.getCurrentPlayer();
                    mMatch.removeAllTrucos();
                    mMatch.trucoStarter = null;
                }else if (mMatch.countEnvidoActions() == 1) {
                    LogUtil.i("I am the first to say ENVIDO.");
                    mMatch.envidoStarter = mUser;
                }

                // Envido calls always pass the answer to the other team through
                // changeTurnsEnvido().
                this.changeTurnsEnvido();
                playCPU();
                break;
            case MAZO:
                // Folding after a truco was called scores the truco; folding otherwise uses the
                // folding rules in updateFoldedPoints().
                if (this.mMatch.isActionTrucoCalled()) {
                    updateTrucoPoints();
                } else {
                    this.updateFoldedPoints(this.mUser);
                }
                break;
            default:
                break;
        }
    }

    private void hideUserHands() {

        int index1 = mUser.getCardFromRegion(mCardUserOne.getGroup()).playedInHand;
        MoveToAction mv1 =  null;
        if (index1 == 0) {
            mv1 = Actions.moveTo(mDephaseX + mCardUserOne.getX(), -mCardUserOne.getHeight() * CARDS_SCALE - Tools.getScreenPixels(50), 0.3f);
        }

        MoveToAction mv2 =  null;
        int index2 = mUser.getCardFromRegion(mCardUserTwo.getGroup()).playedInHand;
        if (index2 == 0) {
            mv2 = Actions.moveTo(mDephaseX + mCardUserTwo.getX(), -mCardUserTwo.getHeight() * CARDS_SCALE, 0.3f);
        }

        MoveToAction mv3 =  null;
        int index3 = mUser.getCardFromRegion(mCardUserThree.getGroup()).playedInHand;
        if (index3 == 0) {
            mv3 = Actions.moveTo(mDephaseX + mCardUserThree.getX(), -mCardUserThree.getHeight() * CARDS_SCALE, 0.3f);
        }

        if (mv1 != null) {
            mCardUserOne.addAction(mv1);
        }
        if (mv2 != null) {
            mCardUserTwo.addAction(mv2);
        }
        if (mv3 != null) {
            mCardUserThree.addAction(mv3);
        }
        this.mHand.hide();
    }
	
	/**
	 * Executes a voice action said by another player: shows the response
	 * menus, the envido modal or plays the card, depending on the action.<br>
	 * 
	 * @param action the message holding the action
	 */
	private void executeOpponentVoiceAction(final ActionMessage action) {
		// The action has already finished its display time in updateMessagesView(); this applies
		// its effect on the game state.
		final TrucoAction trucoAction = action.trucoAction;
		// Any pending delay of the user's next card message ends once another player acts.
		mDelayMessage = false;
		mExecutingVoice = true;
		try {
			/*
			 * Add the truco action to the queue.
			 */
			if (Tools.isMultiplayer2vs2(mMatch.mode)) {
				if (mMatch.iAmHost && mMatch.getCurrentPlayer().bot) {
					// DO not add this action. I am host and current user is a bot,
					// already been added in playCPU().
					LogUtil.i("DO not add this action. I am host and current user is a bot, already been added in playCPU().");
					// The bot's action is not added again; only the talker is recorded so the
					// starters can be read from it.
					mMatch.latestTalker =  mMatch.getCurrentPlayer();
				} else {
					mMatch.trucoActions.add(trucoAction);
				}
			}

			/*
			 * Send the action to the other players.
			 */
			if (!mMatch.avoidCpuPlay() && Tools.isMultiplayer2vs2(mMatch.mode)) {
				// Only a device that decides for CPU seats (avoidCpuPlay() false) rebroadcasts the
				// action; "bot":"true" lets the other devices accept it even though the sender is
				// not the player on turn.
				JSONObject jo = JSONUtils.getObject(MessageType.GAME,
						trucoAction.toString());
				try {
					jo.put("from", mMatch.getCurrentPlayer().profile.emailId);
					if (mMatch.getCurrentPlayer().bot) {
						jo.put("bot", "true");
						LogUtil.i("-------------- SENDING ACTIONBOT MESSAGE: "
								+ trucoAction);
						// Sent at once, like every move: a bot's next move sent 3 s later came
						// after the move this game's player made next, and the others dropped that.
					}
					sendRoomMessage(jo);
				} catch (Exception e) {
				}
			}

			// The player on turn is recorded as the last actor before the switch changes turns.
			mMatch.lastActionUser = mMatch.getCurrentPlayer();
			LogUtil.i("ExecuteOpponentVoiceAction: " + trucoAction);
			switch (trucoAction) {
			case TRUCO:
			case RETRUCO:
			case VALECUATRO: {
				// Effects of a truco call wait for its voice to end, or 100 ms when there is no
				// voice.
				long delay = mVoiceLength == 0 ? 100 : mVoiceLength;
				RunnableAction r = Actions.run(new Runnable() {
					@Override
					public void run() {
						// Partner hints about truco cards are given offline, or online only when
						// the partner is a bot run here.
						if (TrucoAction.TRUCO.equals(trucoAction)) {
							if (!mMatch.avoidCpuPlay()) {
								if (Tools.isMultiplayer2vs2(mMatch.mode)) {
									if (mMatch.getPartner().bot){
										checkForTrucoWarnings();
									}
								} else {
									checkForTrucoWarnings();
								}
							}
						}
						// Online, the first truco of a round records whoever spoke last as its
						// starter.
						if (mMatch.trucoStarter == null
								&& Tools.isMultiplayer2vs2(mMatch.mode)){
							mMatch.trucoStarter = mMatch.latestTalker;
						}
						changeTurnsTruco();

						// After the truco turn change, the user answers through the response menu,
						// or the CPU answers if the turn fell on a CPU.
						if (mUser.equals(mMatch.turnUser)) {
							 LogUtil.i("It's your turn!");
							mResponseMenuBar.show(mMatch);
							mSignMenu.close();
						} else {
							 LogUtil.i("Is CPU turn to respond");
							playCPU();
						}
					}
				});

				mStage.addAction(Actions.sequence(Actions.delay(delay / 1000f),
						r));
			}
				break;
			case NOQUIERO: {
				// A refusal ends the lie tallies for envido and truco before scoring.
				mMatch.sumEnvidoLie(mNotificationsBar);
				mMatch.sumTrucoLie(mNotificationsBar);

				mResponseMenuBar.hide();
				mEnvidoMenuBar.update(mMatch);

				TrucoAction envidoOrFlor = mMatch
						.getLastTrucoEnvidoFlorAction();
				LogUtil.i("getLastTrucoEnvidoFlorAction: " + envidoOrFlor);

				LogUtil.i("Got a NOQUIERO"
						+ " response. Truco Actions here: "
						+ mMatch.trucoActions);

				// NOQUIERO answers the latest talk call: envido and flor are scored through the
				// opponent callbacks, a truco through updateTrucoPoints().
				if (mMatch.isActionEnvido(envidoOrFlor)) {
					doEnvidoCallbackOpponent(null);
				} else if (mMatch.isActionFlor(envidoOrFlor)) {
					doFlorCallbackOpponent(null);
				} else {
					mMatch.trucoStarter = null;
					updateTrucoPoints();
				}
			}
				break;
			case QUIERO: {
				mResponseMenuBar.hide();
				mEnvidoMenuBar.update(mMatch);
				/*
				 * getLastTrucoEnvidoFlorAction() might be ENVIDO or FLOR at
				 * this point.
				 */
				TrucoAction envidoOrFlor = mMatch
						.getLastTrucoEnvidoFlorAction();
				LogUtil.i("getLastTrucoEnvidoFlorAction: " + envidoOrFlor);

				/* If QUIERO answers an envido or flor, show a modal */
				if (mMatch.isActionEnvido(envidoOrFlor)) {
					/* You're recording your lie if you're not an envido winner */
					if (!mMatch.isUserEnvidoWinner()) {
						// An accepted envido that the user's team does not win counts against the
						// user's lie tally.
						mMatch.deductEnvidoLie(mNotificationsBar);
					}
					mEnvidoModal.callback = mCallbackEnvidoOpponent;
					mEnvidoModal.show(mMatch, true);
					return;
				}
				if (mMatch.isActionFlor(envidoOrFlor)) {
					mEnvidoModal.callback = mCallbackFlorOpponent;
					mEnvidoModal.show(mMatch, false);
					return;
				}

				/* The TRUCO was accepted */
				mMatch.hasTrucoQuiero = mMatch.getCurrentPlayer();
				if (mMatch.opponentStartedTruco()) {
					 LogUtil.i("CPU started the TRUCO. Don't change turns.");
					mRemainingTime = 30;
					// If the answer left the turn on the partner, it goes back to the truco
					// starter, who keeps playing after the acceptance.
					if (mMatch.getPartner().equals(mMatch.turnUser)) {
						mMatch.turnUser = mMatch.trucoStarter;
						mMatch.currentTurn = mMatch
								.getPlayerPosition(mMatch.turnUser);
						updateAvatars();
					}
					playCPU();
					mMatch.trucoStarter = null;
				} else {
					/* Your team started TRUCO, now change turns once the voice ends */
					long elapsedTime = System.currentTimeMillis() - mVoiceTimer;
					// Waits for the rest of the current voice. Example: a 2500 ms voice started
					// 1000 ms ago gives a 1500 ms delay, or 1.5 seconds.
					long delay = elapsedTime < mVoiceLength ? mVoiceLength
							- elapsedTime : 0;
					RunnableAction r = Actions.run(new Runnable() {
						@Override
						public void run() {
							LogUtil.i("Your team started the TRUCO. Change turns.");
							mMatch.turnUser = mMatch.trucoStarter;
							mMatch.currentTurn = mMatch
									.getPlayerPosition(mMatch.turnUser);
							updateAvatars();
							if (mMatch.getPartner().equals(mMatch.turnUser)) {
								playCPU();
							}
							mMatch.trucoStarter = null;
						}
					});
					mStage.addAction(Actions.sequence(
							Actions.delay(delay / 1000f), r));
				}
			}

				break;
			case FLOR:
			case CONTRA_FLOR:
			case CONTRA_FLOR_AL_RESTO: {
				LogUtil.i("florStarter: " + mMatch.florStarter);
				LogUtil.i("envidoStarter: " + mMatch.envidoStarter);
				// The flor starter is taken from an earlier truco or envido starter; otherwise
				// from the current player on the first flor, or on the second when only the user's
				// team has flor.
				if (mMatch.trucoStarter != null) {
					// This means that USER said TRUCO first and then it said
					// FLOR.
					LogUtil.i("USER said TRUCO and then CPU said FLOR");
					mMatch.florStarter = mMatch.trucoStarter;
				} else if (mMatch.envidoStarter != null) {
					// This means that USER said ENVIDO first and then it said
					// FLOR.
					LogUtil.i("USER said ENVIDO and then CPU said FLOR");
					mMatch.florStarter = mMatch.envidoStarter;
				} else {
					if (mMatch.countFlorActions() == 1) {
						mMatch.florStarter = mMatch.getCurrentPlayer();
						LogUtil.i("First time FLOR flor is said.");
						LogUtil.i("florStarter: " + mMatch.florStarter);
					} else if (mMatch.countFlorActions() == 2) {
						if (mMatch.getPartner().hasFlor
								&& !mMatch.opponentsHaveFlor()) {
							LogUtil.i("PARTNER said flor before, and i said flor after.");
							mMatch.florStarter = mMatch.getCurrentPlayer();
						}
					}
				}

				/*
				 * FLOR was said. Check whether it was the partner or an
				 * opponent.
				 */

				boolean isPlayerPartner = mMatch.getCurrentPlayer().equals(
						mMatch.getPartner());
				// Whether the flor came from the partner decides which team's flor it answers
				// below.
				LogUtil.i("isPlayerPartner: " + isPlayerPartner);

				/*
				 * FLOR goes on ONLY if the other team has flor too.
				 */
				if ((isPlayerPartner && mMatch.opponentsHaveFlor())
						|| (!isPlayerPartner && mMatch.usersHaveFlor())) {

					LogUtil.i("mMatch.opponentsHaveFlor(): "
							+ mMatch.opponentsHaveFlor());
					LogUtil.i("mMatch.usersHaveFlor(): "
							+ mMatch.usersHaveFlor());
					LogUtil.i("mMatch.countFlorActions() : "
							+ mMatch.countFlorActions());
					LogUtil.i("mMatch.getUser().hasFlor : "
							+ mMatch.getUser().hasFlor);
					LogUtil.i("mMatch.getPartner().hasFlor : "
							+ mMatch.getPartner().hasFlor);

					/*
					 * On the first or third FLOR the turn changes; on the
					 * second one the hand continues from the FLOR starter.
					 */
					if (mMatch.countFlorActions() == 1
							|| mMatch.countFlorActions() == 3) {
						// On the second flor the hand goes back to the flor starter and the CPU
						// plays if that is not the user.
						changeTurns();
					}
					// Game continues with a restart
					else if (mMatch.countFlorActions() == 2) {
						mMatch.turnUser = mMatch.florStarter;
						mMatch.currentTurn = mMatch.getPlayerPosition(mMatch.turnUser);
						updateAvatars();

						if (!mMatch.getUser().equals(mMatch.turnUser)) {
							playCPU();
						}
					}

					/*
					 * If it's your turn and your team has FLOR, show the FLOR
					 * menu.
					 */
					if (mMatch.isUserTurn()
							&& (mMatch.getUser().hasFlor || mMatch
									.getPartner().hasFlor)) {
						if (mMatch.getPartner().hasFlor) {
							// Online, a partner with flor is announced and the envido menu is
							// forced to flor; offline the partner says its flor points in the
							// chat.
							if (Tools.isMultiplayer2vs2(mMatch.mode)) {
								// Tell the user that the partner has flor
								if (!mMatch.getUser().hasFlor) {
									mNotificationsBar
											.accomodateCoordinates();
									mEnvidoMenuBar.forceFlor = true;
									mNotificationsBar.show(
											Tools.getString("partner_has_flor_answer"), 6f);
								}
							} else {
								mMatch.add2vs2Message(Tools
										.getString("partner_has_flor",
												mMatch.getPartner().flor));
							}
						}
						mFlorMenuBar.update(mMatch);
						mResponseMenuBar.show(mMatch);
						mSignMenu.close();
						mFlorMenuBar.show(mMatch);
					}

				}
				// Only one team has FLOR: award its points
				else {
					// Only one team has flor: it wins FLOR.winValue at once with envido and truco
					// calls dropped; the partner's team scores on mUser, the other team on seat 1.
					mRemainingTime = 30;
					mMatch.florWinner = mMatch.getCurrentPlayer();
					mMatch.removeAllEnvidos();
					mMatch.removeAllTrucos();

					if (isPlayerPartner) {
						mMatch.getUser().points += TrucoAction.FLOR.winValue;
					} else {
						mMatch.getPlayer(1).points += TrucoAction.FLOR.winValue;
					}

					updateViewPoints();
					if (mMatch.getPlayer(1).points >= mMatch.totalPoints) {
						/* The match is over. Show a modal dialog. */
						showEndOfMatch(false);
					} else if (mMatch.getUser().points >= mMatch.totalPoints) {
						showEndOfMatch(true);
					} else {
						// The turn goes back to the flor starter (the current player if none was
						// recorded) and the starter is cleared afterwards.
						if (mMatch.florStarter == null) {
							mMatch.florStarter = mMatch.getCurrentPlayer();
						}
						mMatch.turnUser = mMatch.florStarter;
						mMatch.currentTurn = mMatch.getPlayerPosition(mMatch.turnUser);
						updateAvatars();

						if (!mMatch.getUser().equals(mMatch.turnUser)) {
							playCPU();
						}
						mMatch.florStarter = null;
					}
				}
			}

				break;
			case ENVIDO:
			case REALENVIDO:
			case FALTAENVIDO: {
				if (Tools.isMultiplayer2vs2(mMatch.mode)) {
					// Online, an envido answering a truco moves the truco starter to envido
					// starter and drops the truco; the first envido records the last talker as
					// starter.
					if (mMatch.envidoStarter == null
							&& mMatch.trucoStarter != null) {
						LogUtil.i("USER said TRUCO and then OPPONENT said ENVIDO");
						mMatch.envidoStarter = mMatch.trucoStarter;
						mMatch.removeAllTrucos();
						mMatch.trucoStarter = null;
					} else if (mMatch.countEnvidoActions() == 1) {
						LogUtil.i("OPPONENT is the first to say ENVIDO.");
						if (Tools.isMultiplayer2vs2(mMatch.mode)) {
							mMatch.envidoStarter = mMatch.latestTalker;
						} else {
							mMatch.envidoStarter = mMatch.getPlayer(1);
						}
					}
				}
				
				long delay = mVoiceLength == 0 ? 100 : mVoiceLength;
				RunnableAction r = Actions.run(new Runnable() {
					@Override
					public void run() {
						LogUtil.i("Showing delayed menu");
						changeTurnsEnvido();
						// Partner envido hints run offline, or when this device plays a bot on
						// turn; && binds tighter than ||, so the second part needs both
						// conditions.
						if (!Tools.isMultiplayer2vs2(mMatch.mode) ||
								!mMatch.avoidCpuPlay() && mMatch.getCurrentPlayer().bot) {
							checkForEnvidoWarnings();
						}
						
						if (mMatch.isUserTurn()) {
							LogUtil.i("YOU have to respond the Envido");
							// If only the partner has flor, the user is told and the envido menu
							// forces a flor answer.
							if (mMatch.getPartner().hasFlor
									&& !mMatch.getUser().hasFlor && mMatch.isActionEnvido(trucoAction)) {
								mNotificationsBar.show(Tools.getString("partner_has_flor_answer"), 6f);
								mEnvidoMenuBar.forceFlor = true;
							}
							mEnvidoMenuBar.update(mMatch);
							mResponseMenuBar.show(mMatch);
							mSignMenu.close();
							mEnvidoMenuBar.show(mMatch, true);
						} else {
							LogUtil.i("YOUR PARTNER has to respond the Envido");
							playCPU();
						}
					}
				});

				mStage.addAction(Actions.sequence(
						Actions.delay(delay / 1000f), r));
			}
				break;
			case MAZO: {
				if (mMatch.isActionTrucoCalled()) {
					updateTrucoPoints();
				} else {
					updateFoldedPoints(mMatch.getCurrentPlayer());
				}
				break;
			}
			// Card actions index the current player's card list: CARD_ONE is index 0, CARD_TWO
			// index 1, CARD_THREE index 2.
			case CARD_ONE: {
				LogUtil.i("Card: "
						+ mMatch.getCurrentPlayer().cards.get(0));
				playOpponentCard(trucoAction, mMatch.getCurrentPlayer().cards.get(0));
				break;
			}
			case CARD_TWO: {
				LogUtil.i("Card: "
						+ mMatch.getCurrentPlayer().cards.get(1));
				playOpponentCard(trucoAction, mMatch.getCurrentPlayer().cards.get(1));
				break;
			}
			case CARD_THREE: {
				LogUtil.i("Card: "
						+ mMatch.getCurrentPlayer().cards.get(2));
				playOpponentCard(trucoAction, mMatch.getCurrentPlayer().cards.get(2));
				break;
			}
			default:
				break;
			}
		} finally {
			// Cleared even if an exception leaves the switch early.
			mExecutingVoice = false;
		}
	}

	/**
	 * Sends a message from the partner hinting at its truco cards.<br>
	 * Nothing is sent if the partner started the truco or if a player of
	 * your team went to the deck.<br>
	 */
	private void checkForTrucoWarnings() {
		CPU partner = mMatch.getPartner();

		// The partner started the TRUCO. If so, return.
		if (mMatch.trucoStarter != null && mMatch.trucoStarter.equals(partner)) {
			return;
		}

		// Check if the players are mazo
		if (mMatch.getUser().mazo || (mMatch.getPartner().mazo)) {
			return;
		}

		// The ending letter goes into the spoken phrases: "a" for a female partner, "o" otherwise.
		String genderEnding = partner.profile.gender.equals(Gender.FEMALE.toString()) ? "a"
				: "o";
		String warning = null;
		switch (mMatch.getActualHand()) {
		case 1: {
			// First hand uses the partner's truco value: up to 12 says "raise", 13 to 27
			// "puntita", above 30 "not much", and 28 to 30 "going yours". Example: 29 gives "going
			// yours".
			if (partner.truco <= 12) {
				warning = SpeechUtils
						.getPhrase("raise", genderEnding, 9);
			} else if (partner.truco <= 27) {
				warning = SpeechUtils.getPhrase("puntita", 6);
			} else if (partner.truco > 30) {
				warning = SpeechUtils.getPhrase("not_much", genderEnding, 6);
			} else {
				warning = SpeechUtils.getPhrase("going_yours", 7);
			}
		}
			break;
		case 2:
			// Evaluate the importance of the partner's highest card.
			Card highest = partner.getHighestCard();
			// Second hand judges the highest card: an important one says good cards, priority 5 or
			// 6 "puntita", anything else "going yours".
			if (partner.checkForImportantCard(highest)) {
				warning = SpeechUtils.getPhrase("good_cards", 8);
			} else if (highest.priority == 5 || highest.priority == 6) {
				warning = SpeechUtils.getPhrase("puntita", 6);
			} else {
				warning = SpeechUtils.getPhrase("going_yours", 7);
			}
			break;
		case 3:
			// Third hand names the last unplayed card: specific messages for the one of swords,
			// the one of clubs and an important seven, "not much" above priority 8, else the
			// card's rank.
			Card unplayedCard = partner.getFirstUnplayedCard();
			if (unplayedCard != null) {
				if (unplayedCard.isOneOfSwords()) {
					warning = Tools.getString("one_swords_left");
				} else if (unplayedCard.isOneOfClubs()) {
					warning = Tools.getString("one_clubs_left");
				} else if (unplayedCard.isImportantSeven()) {
					warning = Tools.getString("tough_seven_left");
				} else if (unplayedCard.priority > 8) {
					warning = SpeechUtils.getPhrase("not_much", genderEnding, 6);
				} else {
					warning = Tools.getString("card_left", unplayedCard.rank.text);
				}
			}
			break;
		default:
			break;
		}
		
		if (warning != null){
			mMatch.add2vs2Message(warning, mMatch.getPartner());
		}
	}

	/**
	 * Runs only for the first envido of the round and only when neither user nor partner went to
	 * the deck.
	 */
	private void checkForEnvidoWarnings() {
		// Check this is the only ENVIDO event on this particular state of
		// the match
		if (mMatch.countEnvidoActions() > 1) {
			return;
		}

		// Check if the players are mazo
		if (mMatch.getUser().mazo || (mMatch.getPartner().mazo)) {
			return;
		}

		// Only when an opponent started the ENVIDO and the partner isn't hand.
		User partner = mMatch.getPartner();
		// The hint is given only when an opponent (seat 1 or 3) started the envido with no flor
		// said and the partner is not hand.
		if (mMatch.envidoStarter != null && mMatch.countFlorActions() == 0
				&& (mMatch.envidoStarter.equals(mMatch.getPlayer(1)) || mMatch.envidoStarter
						.equals(mMatch.getPlayer(3)))
				&& !mMatch.getHandUser().equals(partner)) {
			LogUtil.i("****  CPU SENDING ENVIDO message");
			String genderEnding = partner.profile.gender.equals(Gender.FEMALE
					.toString()) ? "a" : "o";
			String warning = "";

			// Envido below 25 hints "going yours", 25 to 29 "puntita", 30 to 33 "raise". Example:
			// 27 gives "puntita".
			if (partner.envido < 25) {
				warning = SpeechUtils.getPhrase("going_yours_envido",
						genderEnding, 7);
			} else if (partner.envido < 30) {
				warning = SpeechUtils.getPhrase("puntita", 6);
			} else if (partner.envido <= 33) {
				warning = SpeechUtils.getPhrase("raise_envido",
						genderEnding, 8);
			}

			mMatch.add2vs2Message(warning, partner);
		}
		else {
			LogUtil.i("Ignore CPU envido message");
		}
	}
	private void createMessageView(){
		// Any previous balloon is removed so only one exists at a time.
		if (mMessageGroup != null){
			mMessageGroup.remove();
		}
		
		// The group catches exceptions from its actions, reports the actor name and clears its
		// actions, so one failing animation does not break the whole stage act.
		mMessageGroup = new Group(){
			@Override
			public void act(float delta) {
				try {
					super.act(delta);
				} catch(Exception e){
					LogUtil.i("Exploto con el actor: " + this.getName());
					ScreenManager.getPlatformUtils()
					.trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", "act(), version: " + ScreenManager.getPlatformUtils().getVersionCode() + " || Actor is: " + this.getName());
					this.clearActions();
				}
			}
		};
		
		Image actor = new Image(AssetsHandler.getInstance().findRegion("message"));
		actor.setPosition(0, 0);
		
		mMessageGroup.setHeight(actor.getHeight());
		// Placed at the top edge (y = mHeight); hideMessageView() moves it back there before
		// removing it.
		mMessageGroup.setPosition(0, mHeight);
		
		BitmapFont bitmapFont = AssetsHandler.getInstance().findBitmapFont("yanone");
		LabelStyle style = new LabelStyle(bitmapFont, Color.DARK_GRAY);
		mPhraseLabel = new Label("", style);
		mPhraseLabel.setPosition(0, 0);
		mPhraseLabel.setAlignment(Align.center);
		mPhraseLabel.setBounds(actor.getX() + Tools.getScreenPixels(25), actor.getY() + Tools.getScreenPixels(5), actor.getWidth() - Tools.getScreenPixels(73), actor.getHeight());
		if (Tools.isLowDensity()) mPhraseLabel.setY(mPhraseLabel.getY() + Tools.getScreenPixels(8));
		mPhraseLabel.setWrap(true);
		
		mMessageGroup.setName("mMessageGroup");
	}
	
	private void showMessageView(OpponentMessage message){
		createMessageView();
		
		LogUtil.i("Created mesage view.");
		
		String finalMessage = message.getMessage("Che");
		
		mPhraseLabel.setText(finalMessage);

		// In portrait non-2vs2 modes nothing more happens; otherwise action messages play the
		// voice chosen in addOpponentMessage().
		if (mIsLandscape == false && !Tools.is2vs2(mMatch.mode)){
			float totalTime = message.totalTime;
		} else {
			if (message instanceof ActionMessage){
				SpeechUtils.playOpponentVoice(mMatch, mVoiceFile);
			}
		}

	}
	
	private void hideMessageView(){
		try {
			if (mMessageGroup != null){
				// Slides the balloon to the top in 0.2 s and then removes it; on an exception it
				// is removed at once and the error reported.
				mMessageGroup.addAction(Actions.sequence(Actions.moveTo(0, mHeight, 0.2f), Actions.removeActor()));
			}
		} catch (Exception e){
			LogUtil.e(e);
			try{
			mMessageGroup.remove();
			ScreenManager.getPlatformUtils()
			.trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", "hideMessageView, , version: " + ScreenManager.getPlatformUtils().getVersionCode() + ", : " + e);
			} catch(Exception e1){}
		}
	}
	
	/**
	 * Scores the flor after the user's own call is answered (object is null on a refusal). If the
	 * user started it, the user keeps the turn; otherwise the turn returns to the flor starter and
	 * the CPU plays.
	 */
	protected void doFlorCallbackUser(Object object) {
		mFlorMenuBar.hide(mMatch);
		
		updateFlorPoints();
		
		if (mMatch.userStartedFlor()){
			// Who starts the FLOR is who plays next
			LogUtil.i("I started the FLOR. Don't change turns.");
			mRemainingTime = 30;
		} else {
			LogUtil.i("CPU started the FLOR. Change turns.");
			// Turn hand-over is skipped once the flor points have ended the match.
			if (!mShowingEndOfRound){
				LogUtil.i("CPU started FLOR. Change turns.");
				mMatch.turnUser = mMatch.florStarter;
				mMatch.currentTurn = mMatch.getPlayerPosition(mMatch.turnUser);
				updateAvatars();
				playCPU();
			}
		}
		mEnvidoModal.close();
	}

	/**
	 * Scores the flor after another player's call. When the other team started it, the turn goes
	 * back to their starter unless it is the partner, and the CPU plays; when the user's team
	 * started it, the turn returns to the starter and the CPU plays only for the partner.
	 */
	protected void doFlorCallbackOpponent(Object object) {
		LogUtil.i("doFlorCallbackOpponent()");
		mFlorMenuBar.hide(mMatch);
		updateFlorPoints();
		
		if (mMatch.opponentStartedFlor()){
			mRemainingTime = 30;
			// Who starts the FLOR is who plays next
			
			if (!mMatch.florStarter.equals(mMatch.getPartner())){
				mMatch.turnUser = mMatch.florStarter;
				mMatch.currentTurn = mMatch.getPlayerPosition(mMatch.turnUser);
				updateAvatars();
				LogUtil.i("CPU started the FLOR, but partner wanted.  Change turns back.");
			} else {
				LogUtil.i("CPU started the FLOR. Don't change turns.");
			}
			
			playCPU();
		} else {
			if (!mShowingEndOfRound){
				LogUtil.i("Your team started the FLOR. Change turns.");
				mMatch.turnUser = mMatch.florStarter;
				mMatch.currentTurn = mMatch.getPlayerPosition(mMatch.turnUser);
				updateAvatars();
				
				if (mMatch.getPartner().equals(mMatch.turnUser)){
					playCPU();
				}
			}
			LogUtil.i("USER started the FLOR. Change turns.");
		}
		
		mEnvidoModal.close();
	}

	/**
	 * Scores the envido after the user's call is answered. The user's team keeps the turn with the
	 * next card message delayed; otherwise the turn goes to the envido starter and the CPU plays.
	 */
	protected void doEnvidoCallbackUser(Object object) {
		mEnvidoMenuBar.hide(mMatch);
		
		updateEnvidoPoints();
		
		if (mMatch.userStartedEnvido()){
			// Who starts the envido is who plays next
				LogUtil.i("I started the ENVIDO. Don't change turns.");
				mDelayMessage = true;
				mRemainingTime = 30;
			
			} else {
				if (!mShowingEndOfRound){
					LogUtil.i("CPU started the ENVIDO. Change turns.");
					mMatch.turnUser = mMatch.envidoStarter;
					mMatch.currentTurn = mMatch.getPlayerPosition(mMatch.turnUser);
					updateAvatars();
					playCPU();
				}
			}

		mEnvidoModal.close();
		
	}

	/**
	 * Scores the envido after another player's call. Online the turn always returns to the
	 * starter; offline it does unless the starter is the partner. The CPU then plays.
	 */
	protected void doEnvidoCallbackOpponent(Object object) {
		mEnvidoMenuBar.hide(mMatch);
		updateEnvidoPoints();
		LogUtil.i("envidoStarter: " + mMatch.envidoStarter);

		if (mMatch.opponentStartedEnvido()){
			mRemainingTime = 30;
			// Who starts the envido is who plays next
			// Switch turn back so he can play
			
			LogUtil.i("OPPONENTS started the ENVIDO. Don't change turns.");
			
			if (!mMatch.envidoStarter.equals(mMatch.getPartner()) || Tools.isMultiplayer2vs2(mMatch.mode)){
				mMatch.turnUser = mMatch.envidoStarter;
				mMatch.currentTurn = mMatch.getPlayerPosition(mMatch.turnUser);
				updateAvatars();
			}
			
			playCPU();
		} else {
			if (!mShowingEndOfRound){
				LogUtil.i("Your team started the ENVIDO. Change turns.");

				mMatch.turnUser = mMatch.envidoStarter;
				mMatch.currentTurn = mMatch.getPlayerPosition(mMatch.turnUser);
				updateAvatars();
				
				if (mMatch.getPartner().equals(mMatch.turnUser)){
					playCPU();
				}
			}
		}
		
		mEnvidoModal.close();
	}

	/**
	 * Plays one of the user's cards: placed and broadcast, recorded as a card action, then the
	 * round end or hand winner is checked.
	 */
	protected void doActionCardUser(Group card) {
		LogUtil.i("doActionCardUser()");
		LogUtil.i("Actual hand is: " + mMatch.getActualHand());
		
		// Read before the card is placed and passed on, so the winner check uses the hand this
		// card was played in.
		int actualHand = mMatch.getActualHand();
		
		// Online with no connection, the card goes back and a notice is shown.
		if (!Tools.hasConnection() && Tools.isMultiplayer2vs2(mMatch.mode)){
			mNotificationsBar.show(Tools.getString("connection_lost"));
			placeCardInOriginalPosition(card);
			return;
		}
		
		if (mNotificationsBar.isFixed()){
			mNotificationsBar.close();
		}
		
		placeUserCardInTable(card);
		Card cardInTable = mUser.getCardFromRegion(card);
		mMatch.trucoActions.add(cardInTable.getTrucoAction());
		
		// and change turn
		if (!checkEndOfRound()){
			checkForHandWinner(actualHand);
		}
		return;
		
	}
	
	/**
	 * Decides the turn after a card. A winner who is the player on turn plays again with a fresh
	 * timer; another winner gets the turn without advancing it; with no winner yet, the turn
	 * advances normally.
	 */
	private void checkForHandWinner(int actualHand) {
		LogUtil.i("actualHand: " + actualHand);
		
		User user = mMatch.getHandWinner(actualHand);
		LogUtil.i("handWinner: " + user);
				
		// Check if there is a hand winner to change turn to the winner
		if (user != null){
			if (user.equals(mMatch.getCurrentPlayer())){
				mMatch.updateCurrentTurnToPlayer(user);
				
				mRemainingTime = 30;
				LogUtil.i("I won the hand! Play again.");
			} else {
				// The turn is set to the winner first, so changeTurns(false) only refreshes the
				// view and lets the CPU play if the winner is not the user.
				mMatch.updateCurrentTurnToPlayer(user);
				LogUtil.i("Set the turn to the current hand winner player: " + user);
				LogUtil.i("CURRENT TURN USER: " + mMatch.getCurrentPlayer());
				
				if (!checkEndOfRound()){
					changeTurns(false);
				}
			}
			
			updateHandWinnersTexts(user, actualHand);
		} else {
			changeTurns();
		}
		
	}
	
	/**
	 * Schedules the CPU's move after the current voice ends. Example: 3000 ms voice, 1200 ms
	 * elapsed, waits 1800 ms (1.8 s).
	 */
	protected void playCPU(){
		if (mMatch.avoidCpuPlay()){
			LogUtil.i("Avoided playCPU()");
			return;
		}  else {
			LogUtil.i("playCPU()");
		}
		
		// Wait until the current voice has finished
		long diff = (System.currentTimeMillis() - mVoiceTimer);
		long wait = 0;
		if (diff < mVoiceLength) wait = mVoiceLength - diff;
		
		// The libGDX timer runs doPlayCPU on the render thread once the wait ends.
		Timer.schedule( 
		        new Timer.Task() {
		            @Override
		            public void run() {
		            	doPlayCPU();
		            }
		        }, 
		        wait / 1000f 
		);
	}

	/**
	 * Makes one move for the CPU seat on turn. Opponents (and the partner when the user went to
	 * the deck) decide by themselves; the partner instead runs a chain of checks that can ask the
	 * user a yes/no question before acting.
	 */
	private void doPlayCPU() {
		if (mMatch.avoidCpuPlay()) return;
		if (mMatch.isUserTurn()){
			LogUtil.i("Is user turn. Abort opponent play.");
			return;
		}
		
		LogUtil.i("--------doPlayOpponent---------");
		
		// No move once either team has reached the match total.
		if (mMatch.getPlayer(1).points >= mMatch.totalPoints || mUser.points >= mMatch.totalPoints){
			LogUtil.i("Match is over. Do not play.");
			return;
		}
		
		if (mMatch.endOfRound){
			LogUtil.i("Round is over. Do not play.");
			return;
		}
		
		CPU opponent = (CPU)mMatch.getCurrentPlayer();
		nextAction = null;
		LogUtil.i("Current player: " + opponent);
		LogUtil.i("Current partner: " + mMatch.getPartner());
		if (!opponent.equals(mMatch.getPartner()) || mMatch.getUser().mazo){
			nextAction = opponent.executeVoiceAction(mMatch);
			doOppAction(nextAction);
			return;
		}
		

		// Partner moves: first a possible flor in the first hand, then flor, envido and truco
		// questions and the card choice for the current hand.
		nextAction = null;
		// Play partner moves
		if (mMatch.getActualHand() == 1 && !mMatch.isEnvidoPlayed() && (mMatch.countFlorActions() == 0 || (mMatch.countFlorActions() == 1 && mMatch.getUser().hasFlor && !opponent.alreadySaidFlor))){
			// The flor can only be said in the first hand before the envido is played, and at most
			// once by the partner when the user already has flor.
			if (opponent.hasFlor && mMatch.withFlor){
				nextAction = opponent.executeVoiceAction(mMatch);
				if (nextAction != null){
					doOppAction(nextAction);
					return;
				}
			}
		}
		
		// Each step runs only while no yes/no question is showing; human partners get the talk
		// questions, bot partners skip them, and the truco question is online only.
		if (!mYesNoMenuBar.isShowing()){
			if (!opponent.bot) checkFlorResponseAction(opponent);
		}
		if (!mYesNoMenuBar.isShowing()){
			if (!opponent.bot) checkEnvidoStarterAction(opponent);
		}
		if (!mYesNoMenuBar.isShowing()){
			if (!opponent.bot) 	checkEnvidoResponseAction(opponent);
		}
		if (!mYesNoMenuBar.isShowing()){
			if (!opponent.bot) 	if (Tools.isMultiplayer2vs2(mMatch.mode)) checkTrucoResponseAction(opponent);
		}
		
		if (!mYesNoMenuBar.isShowing()) checkFirstPositionCards(opponent);
		
		if (!mYesNoMenuBar.isShowing()) checkSecondPositionCards(opponent);
		
		if (!mYesNoMenuBar.isShowing()) checkThirdPositionCards(opponent);
		
		return;
	}
	
	/**
	 * First hand card choice for the partner. It may propose playing its strongest card when it
	 * would lead or beat the previous player's card; otherwise it asks for a low card, and the CPU
	 * then picks the card (nextAction stays null).
	 */
	private void checkFirstPositionCards(CPU opponent) {
		if (nextAction != null) return;
		
		int actualHand = mMatch.getActualHand();
		
		if (actualHand > 1){
			return;
		}
		
		boolean sayWantTruco = true;
		
		
		String gender = "o";
		if (opponent.profile.gender.equals(Gender.FEMALE.toString())){
			gender = "a";
		}
		
		Card highestCard = opponent.getHighestCard();
	
		// CHECK ROUND		
		if (mMatch.iAmFirstPosition()){
			// Lower priority values mean stronger cards here: anything above 7 is too weak to
			// lead.
			if (highestCard == null || highestCard.priority > 7){
				sayWantTruco = false;
				mMatch.add2vs2Message(SpeechUtils.getPhrase("throw_low_card", gender, 11));
			}
		} else if (mMatch.iAmSecondPosition()){
			// Check that partner is not winning
			Card significantCard = mMatch.getPreviousPlayer().getHandCard(1);
			
			// Second position: only a high card of priority 6 or better that beats the previous
			// player's first-hand card justifies the proposal.
			if (significantCard == null || highestCard == null || highestCard.priority >= significantCard.priority || highestCard.priority > 6){
				sayWantTruco = false;
				mMatch.add2vs2Message(SpeechUtils.getPhrase("throw_low_card", gender, 11));
			}
		} else {
			sayWantTruco = false;
		}
		
		// Once truco has been talked, no high-card proposal is made.
		if (mMatch.isActionTalked(TrucoAction.TRUCO)) sayWantTruco = false;
		
		if (sayWantTruco){
			final String msg = SpeechUtils.getPhrase("throw_high_card", 4);

			// With medium cards, a two or three (or else a seven) is offered instead of the very
			// best card.
			if (opponent.hasMediumCards()){
				highestCard = opponent.getTwoOrThree();
				
				if (highestCard == null){
					highestCard = opponent.getSeven();
				}
				
			}
			
			final Card finalCard = highestCard;
			
			// Ask if user wants to play his world card
			
			mYesNoMenuBar.callback = new Callback<Object>() {
				@Override
				public void onCallback(Object user) {
					// YES plays the offered card and NO the lowest; the user's answer is also
					// added to the chat.
					Action2vs2 action = (Action2vs2)user;
					mMatch.addUser2vs2Message(action.value);

					mYesNoMenuBar.hide();
					
					switch(action){
					case YES:
						nextAction = finalCard.getTrucoAction();
						break;
					case NO:
						nextAction = opponent.getLowestCard().getTrucoAction();
						break;
					default:
						break;
					}
					
					doOppAction(nextAction);
					return;
				}
			};
			
			// If the message could not be queued, the CPU acts at once without waiting for an
			// answer.
			if (!showYesNoMenu(msg)){
				doOppAction(nextAction);
			}
			
		} else {
			doOppAction(nextAction);
		}
		
	}

	/**
	 * Second hand: after the user won the first hand, the partner proposes truco; otherwise a
	 * strong card (priority 5 or lower) is proposed when iAmFirstPosition(1) holds.
	 */
	private void checkSecondPositionCards(CPU opponent) {
		if (nextAction != null) return;
		if (mMatch.getActualHand() != 2){
			return;
		}
		
		boolean callTruco = false;
		Card highestCard = opponent.getHighestCard();
		
		String trucoMessage = "";
		
		// SECOND HAND CARD
		if (mMatch.isUserHandWinner(1)){
			if (!mMatch.isActionTrucoCalled()){
				nextAction = TrucoAction.TRUCO;
				callTruco = true;
				trucoMessage = SpeechUtils.getPhrase("say_truco_question", 7);
			}
		} else {
			// Throw high card
			if (highestCard != null && highestCard.priority <= 5 && mMatch.iAmFirstPosition(1)){
				callTruco = true;
				nextAction = highestCard.getTrucoAction();
				trucoMessage = SpeechUtils.getPhrase("throw_high_card", 4);
			}
		}
		
		if (callTruco){ 
			// Records the proposal so the third hand does not propose truco again.
			checkTrucoInSecond = true;
			mYesNoMenuBar.callback = new Callback<Object>() {

					@Override
					public void onCallback(Object user) {
						Action2vs2 action = (Action2vs2)user;
						mMatch.addUser2vs2Message(action.value);

						mYesNoMenuBar.hide();
						switch(action){
						case YES:
							// YES on a truco proposal records the truco with the partner as
							// starter and last actor; NO drops it and lets the CPU choose a card.
							if (mMatch.isActionTruco(nextAction)){
								mMatch.trucoActions.add(nextAction);
								mMatch.trucoStarter = mMatch.getPartner();
								mMatch.lastActionUser = mMatch.getPartner();
							}
							break;
						case NO:
							if (mMatch.isActionTruco(nextAction)){	
								nextAction = null;
							} else {
								nextAction = opponent.getLowestCard().getTrucoAction();
							}
							break;
						default:
							break;
						}
						
						doOppAction(nextAction);
						return;
					}
			};
			
			if (!showYesNoMenu(trucoMessage)){
				doOppAction(nextAction);
			}
			
		} else {
			doOppAction(nextAction);
		}
	}

	/**
	 * Third hand: proposes truco when none was called, the user has no third-hand card yet and no
	 * truco was proposed in the second hand.
	 */
	private void checkThirdPositionCards(CPU opponent) {
		if (nextAction != null) return;
		if (mMatch.getActualHand() != 3){
			return;
		}
		
		boolean callTruco = false;

		String trucoMessage = "";

		// THIRD HAND CARD
		
		if (!mMatch.isActionTrucoCalled() && mMatch.getUser().getHandCard(3) == null && !checkTrucoInSecond){
			trucoMessage = SpeechUtils.getPhrase("say_truco_question", 7);
			callTruco = true;
			nextAction = TrucoAction.TRUCO;
		}

		if (callTruco){ 
			mYesNoMenuBar.callback = new Callback<Object>() {

					@Override
					public void onCallback(Object user) {
						Action2vs2 action = (Action2vs2)user;
						mMatch.addUser2vs2Message(action.value);

						mYesNoMenuBar.hide();
						switch(action){
						case YES:
							mMatch.trucoActions.add(nextAction);
							mMatch.trucoStarter = mMatch.getPartner();
							mMatch.lastActionUser = mMatch.getPartner();
							
							break;
						case NO:
							nextAction = null;	
							break;
						default:
							break;
						}
						
						doOppAction(nextAction);
						return;
					}
			};
			
			if (!showYesNoMenu(trucoMessage)){
				doOppAction(nextAction);
			}
			
		} else {

			doOppAction(nextAction);
		}
	}
		
	/**
	 * Answers a flor on behalf of a human partner with the user's say. Nothing happens unless the
	 * last action is a flor, or when the last action is FLOR and the partner already said it.
	 */
	private void checkFlorResponseAction(CPU opponent) {
		if (mMatch.trucoActions.isEmpty()) return;
		
		int size = mMatch.trucoActions.size();
		TrucoAction lastAction = mMatch.trucoActions.get(size - 1);
		
		// If the last truco action is not flor, don't continue
		if (!mMatch.isActionFlor(lastAction)){
			return;
		}
		
		if (TrucoAction.FLOR.equals(lastAction) && opponent.alreadySaidFlor){
			LogUtil.i("CPU already said FLOR and last action is FLOR. Abort this");
			return;
		}
		
		// The question only makes sense when the user's team has flor; the partner asks about its
		// own points or whether the user has flor.
		if (mMatch.getUser().hasFlor || mMatch.getPartner().hasFlor){
			final String msg = opponent.hasFlor ? SpeechUtils.getPhrase("what_do_you_think_envido", opponent.flor, 4) : Tools.getString("do_you_have_flor");
			
			mYesNoMenuBar.callback = new Callback<Object>() {

					@Override
					public void onCallback(Object user) {
						Action2vs2 action = (Action2vs2)user;
						mMatch.addUser2vs2Message(action.value);

						mYesNoMenuBar.hide();
						switch(action){
						case YES:
							nextAction = TrucoAction.QUIERO;
							mMatch.trucoActions.add(nextAction);
							
						
							break;
						case NO:
							nextAction = TrucoAction.NOQUIERO;
							break;
						default:
							break;
						}
						
						// The answer is credited to the player on turn and appended before being
						// played.
						mMatch.lastActionUser = mMatch.getCurrentPlayer();
						
						mMatch.trucoActions.add(nextAction);
						doOppAction(nextAction);
						return;
					}
				};
			
				if (!showYesNoMenu(msg)){
					doOppAction(nextAction);
				}
		}
	}

	//**************************
	// METHODS
	//**************************

	private void checkEnvidoResponseAction(final CPU cpu) {
		// Asks whether to accept an envido on behalf of the partner. YES means QUIERO, or
		// FALTAENVIDO when the user is one point from winning. Example: total 30 and 29 points
		// raises to falta envido.
		if (mMatch.trucoActions.isEmpty()) {
			return;
		}

		TrucoAction action = mMatch.trucoActions.get(mMatch.trucoActions.size() - 1);
		if (!mMatch.isActionEnvido(action)) {
			return;
		}

		final String msg = SpeechUtils.getPhrase("what_do_you_think_envido", cpu.envido, 4);

		mYesNoMenuBar.callback = new Callback<Object>(){
			@Override
			public void onCallback(Object data) {
				Action2vs2 response = (Action2vs2) data;

				mMatch.addUser2vs2Message(response.value);
				mYesNoMenuBar.hide();

				switch (response) {
					case YES:
						nextAction = TrucoAction.QUIERO;

						int lastPoint = mMatch.totalPoints - 1;
						if (mUser.points == lastPoint) {
							nextAction = TrucoAction.FALTAENVIDO;
						}
						else {
							mMatch.trucoActions.add(nextAction);
						}

						break;
					case NO:
						nextAction = TrucoAction.NOQUIERO;
						break;
				}

				// The answer is credited to the player on turn and appended before being played.
				mMatch.lastActionUser = mMatch.getCurrentPlayer();
				mMatch.trucoActions.add(nextAction);
				doOppAction(nextAction);
			}
		};

		if(!showYesNoMenu(msg)) {
			// If the message was not added, then just reply
			doOppAction(nextAction);
		}
	}

	private void checkTrucoResponseAction(final CPU cpu) {
		// Asks whether to accept a truco, listing the partner's cards as "rank of suit" joined by
		// commas; YES plays QUIERO, NO plays NOQUIERO.
		if (mMatch.trucoActions.isEmpty()) {
			return;
		}

		TrucoAction action = mMatch.trucoActions.get(mMatch.trucoActions.size() - 1);
		if (!mMatch.isActionTruco(action)) {
			return;
		}

		String cards = "";
		int i = 0;

		for (Card card : cpu.cards) {
			cards += card.rank.value + " " + Tools.getString("of") + " " + card.suit.text;
			cards += i < cpu.cards.size() - 1 ? ", " : "";
			i++;
		}

		String msg = Tools.getString("what_do_you_think_truco", cards);

		mYesNoMenuBar.callback = new Callback<Object>(){
			@Override
			public void onCallback(Object data) {
				Action2vs2 response = (Action2vs2) data;

				mMatch.addUser2vs2Message(response.value);
				mYesNoMenuBar.hide();

				switch (response) {
					case YES:
						nextAction = TrucoAction.QUIERO;
						mMatch.trucoActions.add(nextAction);
						break;
					case NO:
						nextAction = TrucoAction.NOQUIERO;
						break;
				}

				mMatch.lastActionUser = mMatch.getCurrentPlayer();
				mMatch.trucoActions.add(nextAction);
				doOppAction(nextAction);
			}
		};

		if(!showYesNoMenu(msg)) {
			// If the message was not added, then just reply
			doOppAction(nextAction);
		}
	}

	private void checkEnvidoStarterAction(final CPU cpu) {
		// Lets the partner start the envido in the first hand, only when no truco, envido or flor
		// has been said and checkHand2vs2() is false.
		boolean allowFlor = mMatch.checkHand2vs2();

		// Return if flor was already talked
		if (mMatch.isActionTalked(TrucoAction.FLOR)) {
			return;
		}

		if (mMatch.isActionTrucoCalled() || mMatch.getActualHand() != 1 || mMatch.countEnvidoActions() != 0 || allowFlor) {
			return;
		}

		// Ask the partner "Do you have envido?"
		final String msg = SpeechUtils.getPhrase("do_you_have_envido", 7);
		// MathUtils.random(100) returns 0 to 100 inclusive; under 10 raises the proposal to
		// REALENVIDO.
		int i = MathUtils.random(100);
		nextAction = TrucoAction.ENVIDO;

		// Example with total 15: at 14 points the proposal becomes FALTAENVIDO; at 13 a roll under
		// 10 keeps plain ENVIDO.
		int lastPoint = mMatch.totalPoints - 1;
		int lastLessPoint = mMatch.totalPoints - 2;

		// Small chance of raising to Real Envido
		if (i < 10) {
			if(mUser.points == lastLessPoint) {
				nextAction = TrucoAction.ENVIDO;
			}
			else {
				nextAction = TrucoAction.REALENVIDO;
			}
		}

		// One point away from winning: call Falta Envido
		if(mUser.points == lastPoint) {
			nextAction = TrucoAction.FALTAENVIDO;
		}

		mYesNoMenuBar.callback = new Callback<Object>(){
			@Override
			public void onCallback(Object data) {
				Action2vs2 response = (Action2vs2) data;

				// Push player message to log
				mMatch.chat.chater = mMatch.getUser();
				mMatch.addUser2vs2Message(response.value);

				mYesNoMenuBar.hide();

				switch (response) {
					case YES:
						// Make this the player that called the first Envido
						mMatch.envidoStarter = mMatch.getCurrentPlayer();
						// YES makes the partner the envido starter and records the call; NO lets
						// the CPU choose its own action.
						mMatch.lastActionUser = mMatch.getCurrentPlayer();
						mMatch.trucoActions.add(nextAction);
						break;
					case NO:
						// Delegate the next action selection to the CPU player
						nextAction = cpu.executeVoiceAction(mMatch);
						break;
				}

				doOppAction(nextAction);
			}
		};

		if(!showYesNoMenu(msg)) {
			// If the message was not added, then just reply
			doOppAction(nextAction);
		}
	}

	// Opponent decides what to do
	private void doOppAction(TrucoAction nextAction) {
		// Turns a decision into a queued message. A null action becomes a card: the CPU's chosen
		// card (or its first unplayed one), a human's first card, or the first card after any
		// exception.
		LogUtil.i("doOppAction: " + nextAction);

		// Without an action, the current player plays a card
		if (nextAction == null) {
			try {
				if (mMatch.getCurrentPlayer() instanceof CPU) {
					Card c = ((CPU)mMatch.getCurrentPlayer()).playCard(mMatch);
					if (c == null) {
						// Force first unplayed card
						c = mMatch.getCurrentPlayer().getFirstUnplayedCard();
					}

					nextAction = c.getTrucoAction();
				}
				else {
					// Real player
					nextAction = mMatch.getCurrentPlayer().cards.get(0).getTrucoAction();
				}
			}
			catch (Exception e) {
				// Some error here, use first card anyway
				nextAction = mMatch.getCurrentPlayer().cards.get(0).getTrucoAction();
			}
		}

		addOpponentMessage(nextAction);
	}

	/**
	 * The menu is only shown when Match accepts the message; callers play their move at once when
	 * this returns false.
	 */
	private boolean showYesNoMenu(String msg) {
		LogUtil.i("Showing YES/NO menu...");
		if (mMatch.add2vs2Message(msg)) {
			mYesNoMenuBar.show();
			return true;
		}
		return false;
	}

	/**
	 * Marks the match as broken and shows an error modal whose only button closes the screen;
	 * repeated calls while it is showing do nothing.
	 */
	private void treatUnreturnableError() {
		LogUtil.i("treatUnreturnableError ");

		if (mAppCrashed && mGenericModal.isShowing()) {
			return;
		}

		// Track event
		ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", "Treat Unreturnable Error");

		LogUtil.i("Actions: " + mMatch.trucoActions);
		mAppCrashed = true;

		SoundsPlayer.getInstance().playSound("dialog");

		mGenericModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object response) {
				closeScreen();
			}
		};

		mGenericModal.toFront();
		mGenericModal.show(Tools.getString("modal_match_error_title"),
				LanguagesManager.getInstance().getString("modal_match_error_body"),
				Tools.getString("ok"));
	}

	/**
	 * Queues another player's action for display: the voice and its length are chosen now so later
	 * waits can use them, and any open balloon is hidden.
	 */
	private void addOpponentMessage(TrucoAction action) {
		mVoiceTimer = System.currentTimeMillis();

		mVoiceFile = SpeechUtils.getVoice2vs2(mMatch, action);
		mVoiceLength = SpeechUtils.getSpeechLength(mVoiceFile);

		hideMessageView();

		// A 2 second pause goes before every move offline and before bot moves online, so CPU play
		// does not look instant.
		if (!Tools.isMultiplayer2vs2(mMatch.mode) || mMatch.getCurrentPlayer().bot) {
			mMatch.playerMessages.add(new DelayMessage(2.0F));
		}

		// Short answers (QUIERO, NOQUIERO, MAZO, and FLOR when the user has no flor) show for 2
		// seconds, plus 1 second afterwards online; other actions use the default duration.
		if (TrucoAction.NOQUIERO.equals(action) || TrucoAction.QUIERO.equals(action) || TrucoAction.MAZO.equals(action) ||
				(TrucoAction.FLOR.equals(action) && !mUser.hasFlor)) {

			mMatch.playerMessages.add(new ActionMessage(action, 2.0F, mMatch));
			if (Tools.isMultiplayer2vs2(mMatch.mode)) {
				mMatch.playerMessages.add(new DelayMessage(1.0F));
			}
		}
		else {
			// Add actual message
			mMatch.playerMessages.add(new ActionMessage(action, mMatch));
		}

		LogUtil.i("Adding opponent message: " + action);
	}

	/**
	 * Places another player's card for the current hand. The round end is checked before and after
	 * placing, then the hand winner decides who plays next.
	 */
	private void playOpponentCard(TrucoAction nextAction, Card card) {
		if (checkEndOfRound()) {
			return;
		}

		LogUtil.i("playOpponentCard, hand is: " + mMatch.getActualHand());

		int playedInHand = mMatch.getActualHand();

		placeOpponentCardInTable(mMatch.getActualHand(), card);
		mMatch.trucoActions.add(nextAction);

		if (checkEndOfRound()) {
			return;
		}

		// Check winner
		User roundWinner = mMatch.getHandWinner(playedInHand);
		LogUtil.i("handWinner: " + roundWinner);

		if (roundWinner != null) {
			// Hand won by one of the players, change turns if necessary
			if (roundWinner.equals(mMatch.getCurrentPlayer())) {
				LogUtil.i("The same player played last and won. Play again: " + roundWinner);
				// A winner who played last keeps the turn with a fresh timer and plays again.
				mRemainingTime = 30;
				mMatch.updateCurrentTurnToPlayer(roundWinner);
				if (!checkEndOfRound()) {
					playCPU();
				}
			}
			else {
				// Set turns to the winner, will be the first to play on the next hand
				mMatch.updateCurrentTurnToPlayer(roundWinner);
				LogUtil.i("Set the turn to the current hand winner player: " + roundWinner);
				// The winner is already on turn, so the turn is not advanced.
				changeTurns(false);
			}

			// Update texts
			updateHandWinnersTexts(roundWinner, playedInHand);
		}
		else {
			//Update current turn
			changeTurns();
		}
	}

	/**
	 * Shows the hand result on the scoreboard. Parda labels exist for hands 1 and 2 only. A single
	 * "We" label and a single "They" label are moved to the latest won hand's spot.
	 */
	private void updateHandWinnersTexts(User winner, int playedInHand) {

		float y = mDephaseY + mHeight -  Tools.getScreenPixels(80.0F);

		// Check for parda
		if(mMatch.isHandParda(playedInHand)) {
			switch (playedInHand) {
				case 1:
					mPardaLabelOne.setVisible(true);
					break;
				case 2:
					mPardaLabelTwo.setVisible(true);
					break;
			}

			// Hand is parda, do nothing else
			return;
		}

		// Check hand winner
		if (winner.equals(mUser) || winner.equals(mMatch.getPartner())) {
			mWeLabel.setVisible(true);

			switch (playedInHand) {
				case 1:
					mWeLabel.setPosition(mDephaseX + Tools.getScreenPixels(30.0F), y);
					break;
				case 2:
					mWeLabel.setPosition(mDephaseX + Tools.getScreenPixels(105.0F), y);
					break;
			}
		}
		else {
			mTheyLabel.setVisible(true);

			switch (playedInHand) {
				case 1:
					mTheyLabel.setPosition(mDephaseX + Tools.getScreenPixels(25.0F), y);
					break;
				case 2:
					mTheyLabel.setPosition(mDephaseX + Tools.getScreenPixels(100.0F), y);
					break;
			}
		}
	}

	/**
	 * Envido answers pass the turn through Match and restart the 30 second timer; updateAvatars()
	 * also resets it.
	 */
	public void changeTurnsEnvido() {
		mRemainingTime = 30;
		mMatch.changeTurnsEnvido();
		updateAvatars();
	}

	public void changeTurnsFlor() {
		mRemainingTime = 30;
		mMatch.changeTurnsFlor();
		updateAvatars();
	}

	public void changeTurnsTruco() {
		// Any exception while changing truco turns ends the match through the error modal.
		try {
			mMatch.changeTurnsTruco();
		}
		catch (Exception e) {
			LogUtil.i("Truco starter: " + mMatch.trucoStarter);
			LogUtil.i("current turn: " + mMatch.getCurrentPlayer());
			treatUnreturnableError();
		}

		updateAvatars();
	}

	public void changeTurns() {
		// No turn change once the match total is reached.
		if (mMatch.isMatchOverByPoints2vs2()) {
			LogUtil.i("DO NOT change turns. Match is over!!");
			return;
		}

		changeTurns(true);
	}

	/**
	 * Restarts the timer and, when asked, advances the turn; then the user's turn saves tour
	 * progress and any other turn lets the CPU play.
	 */
	public void changeTurns(boolean advanceTurn) {
		LogUtil.remark("change turns: " + advanceTurn);

		mRemainingTime = 30;

		if (advanceTurn) {
			mMatch.changeTurns();
		}

		updateAvatars();

		if (mMatch.isUserTurn()) {
			LogUtil.i(mMatch.trucoActions);
			doSaveGame();
		}
		else {
			playCPU();
		}

		LogUtil.i("********* Player turn: " + mMatch.getCurrentPlayer());
	}

	/**
	 * Shows every seat as waiting: all frames yellow and every timer hidden, used before an online
	 * deal.
	 */
	private void turnOffAvatars() {
		try {
			Image avatar_0 = (Image) mStage.getRoot().findActor("player_0_frame_image");
			Image avatar_2 = (Image) mStage.getRoot().findActor("player_2_frame_image");
			Image avatar_1 = (Image) mStage.getRoot().findActor("player_1_frame_image");
			Image avatar_3 = (Image) mStage.getRoot().findActor("player_3_frame_image");

			Label timer_label_0 = GROUP_HUD.findActor("timer_label_player_0");
			Label timer_label_1 = GROUP_HUD.findActor("timer_label_player_1");
			Label timer_label_2 = GROUP_HUD.findActor("timer_label_player_2");
			Label timer_label_3 = GROUP_HUD.findActor("timer_label_player_3");

			RectActorGameplay timer_bar_0 = GROUP_HUD.findActor("timer_bar_player_0");
			RectActorGameplay timer_bar_1 = GROUP_HUD.findActor("timer_bar_player_1");
			RectActorGameplay timer_bar_2 = GROUP_HUD.findActor("timer_bar_player_2");
			RectActorGameplay timer_bar_3 = GROUP_HUD.findActor("timer_bar_player_3");

			// All avatars get the yellow frame
			avatar_0.setDrawable(mYellowFrameRegion);
			avatar_2.setDrawable(mYellowFrameRegion);
			avatar_1.setDrawable(mYellowFrameRegion);
			avatar_3.setDrawable(mYellowFrameRegion);

			// Disable TimerLabels
			timer_label_0.setVisible(false);
			timer_bar_0.setVisible(false);

			timer_label_1.setVisible(false);
			timer_bar_1.setVisible(false);

			timer_label_2.setVisible(false);
			timer_bar_2.setVisible(false);

			timer_label_3.setVisible(false);
			timer_bar_3.setVisible(false);

		} catch (Exception e) {
			LogUtil.i(e);
		}
	}

	// Update the avatars and its colors with the green or yellow frames
	private void updateAvatars() {
		// Timer restarts here as well, so every caller that refreshes avatars also gets a fresh 30
		// seconds.
		mRemainingTime = 30;

		try {
			Image avatar_0 = (Image) mStage.getRoot().findActor("player_0_frame_image");
			Image avatar_2 = (Image) mStage.getRoot().findActor("player_2_frame_image");
			Image avatar_1 = (Image) mStage.getRoot().findActor("player_1_frame_image");
			Image avatar_3 = (Image) mStage.getRoot().findActor("player_3_frame_image");

			Label timer_label_0 = GROUP_HUD.findActor("timer_label_player_0");
			Label timer_label_1 = GROUP_HUD.findActor("timer_label_player_1");
			Label timer_label_2 = GROUP_HUD.findActor("timer_label_player_2");
			Label timer_label_3 = GROUP_HUD.findActor("timer_label_player_3");

			RectActorGameplay timer_bar_0 = GROUP_HUD.findActor("timer_bar_player_0");
			RectActorGameplay timer_bar_1 = GROUP_HUD.findActor("timer_bar_player_1");
			RectActorGameplay timer_bar_2 = GROUP_HUD.findActor("timer_bar_player_2");
			RectActorGameplay timer_bar_3 = GROUP_HUD.findActor("timer_bar_player_3");

			// The seat on turn gets the green frame; timers are visible only online and only for
			// that seat.
			if(mMatch.currentTurn == 0) {
				avatar_0.setDrawable(mGreenFrameRegion);

				// Other players will be yellow
				avatar_2.setDrawable(mYellowFrameRegion);
				avatar_1.setDrawable(mYellowFrameRegion);
				avatar_3.setDrawable(mYellowFrameRegion);

				// Timer
				if (Tools.isMultiplayer2vs2(mMatch.mode)) {
					timer_label_0.setVisible(true);
					timer_bar_0.setVisible(true);
				}

				timer_label_1.setVisible(false);
				timer_bar_1.setVisible(false);

				timer_label_2.setVisible(false);
				timer_bar_2.setVisible(false);

				timer_label_3.setVisible(false);
				timer_bar_3.setVisible(false);

			}
			else if(mMatch.currentTurn == 1) {
				avatar_0.setDrawable(mYellowFrameRegion);
				avatar_2.setDrawable(mYellowFrameRegion);
				avatar_1.setDrawable(mGreenFrameRegion);
				avatar_3.setDrawable(mYellowFrameRegion);

				timer_label_0.setVisible(false);
				timer_bar_0.setVisible(false);

				if (Tools.isMultiplayer2vs2(mMatch.mode)) {
					timer_label_1.setVisible(true);
					timer_bar_1.setVisible(true);
				}

				timer_label_2.setVisible(false);
				timer_bar_2.setVisible(false);

				timer_label_3.setVisible(false);
				timer_bar_3.setVisible(false);
			}
			else if(mMatch.currentTurn == 2) {
				avatar_0.setDrawable(mYellowFrameRegion);
				avatar_2.setDrawable(mGreenFrameRegion);
				avatar_1.setDrawable(mYellowFrameRegion);
				avatar_3.setDrawable(mYellowFrameRegion);

				timer_label_0.setVisible(false);
				timer_bar_0.setVisible(false);

				timer_label_1.setVisible(false);
				timer_bar_1.setVisible(false);

				if (Tools.isMultiplayer2vs2(mMatch.mode)) {
					timer_label_2.setVisible(true);
					timer_bar_2.setVisible(true);
				}

				timer_label_3.setVisible(false);
				timer_bar_3.setVisible(false);
			}
			else if(mMatch.currentTurn == 3) {
				avatar_0.setDrawable(mYellowFrameRegion);
				avatar_2.setDrawable(mYellowFrameRegion);
				avatar_1.setDrawable(mYellowFrameRegion);
				avatar_3.setDrawable(mGreenFrameRegion);

				timer_label_0.setVisible(false);
				timer_bar_0.setVisible(false);

				timer_label_1.setVisible(false);
				timer_bar_1.setVisible(false);

				timer_label_2.setVisible(false);
				timer_bar_2.setVisible(false);

				if (Tools.isMultiplayer2vs2(mMatch.mode)) {
					timer_label_3.setVisible(true);
					timer_bar_3.setVisible(true);
				}
			}

		} catch (Exception e) {
			LogUtil.i(e);
		}

		// Dim the avatars of players who went to the deck while their partner still plays
		int i = 0;
		// Seats follow the order of mMatch.users, the same order setupPlayers() used to name them.
		for (User user : mMatch.users) {
			Image avatar_i = (Image) mStage.getRoot().findActor("player_" + i + "_frame_image");
			Actor rectActor = mStage.getRoot().findActor("player_" + i + "_rect_image");

			if (user.mazo && !mMatch.getPartner(user).mazo) {
				// Hide timer
				Label timer_label = GROUP_HUD.findActor("timer_label_player_" + i);
				RectActorGameplay timer_bar = GROUP_HUD.findActor("timer_bar_player_" + i);
				// A player who went to the deck while their partner still plays is tinted black
				// with the overlay shown and no timer.
				timer_label.setVisible(false);
				timer_bar.setVisible(false);

				avatar_i.setColor(Color.BLACK);
				rectActor.setVisible(true);
			}
			else {
				avatar_i.setColor(Color.WHITE);
				rectActor.setVisible(false);
			}

			i++;
		}
	}

	/**
	 * Clamps both team scores to the match total before drawing them. Example: total 15 with 17
	 * points stores 15.
	 */
	private void updateViewPoints() {
		// Clamp points to the match total
		if(mMatch.getPlayer(1).points > mMatch.totalPoints) {
			mMatch.getPlayer(1).points = mMatch.totalPoints;
		}

		if(mUser.points > mMatch.totalPoints) {
			mUser.points = mMatch.totalPoints;
		}

		// Update the score notes
		mNotes.updatePoints(mMatch);
	}

	private boolean checkEndOfRound() {
		// Check if round is over
		if (mMatch.checkEndOfRound()) {
			// When Match reports the round over, the round's points are scored here, which may
			// show the end of round or of the match.
			updateEndOfRoundPoints();
			return true;
		}

		return false;
	}

    /**
     * Marks the round over and shows the deal modal after a delay: 4 seconds when envido or flor
     * cards must be revealed, else 1 second after a card, else the rest of the current voice in
     * whole seconds (2500 ms left gives 2).
     */
    private void showEndOfRound() {
        LogUtil.i(mMatch.trucoActions);
        LogUtil.i("END OF ROUND. DEAL.");

        if (Tools.isMultiplayer2vs2(mMatch.mode) && mNotificationsBar.isFixed()) {
            mNotificationsBar.close();
        }

        mDealModal.toFront();

        // From here GAME messages are held and card drags are refused until the next deal.
        mMatch.endOfRound = true;

        boolean lastWasCard = false;
        if (mMatch.isActionCard(mMatch.getLastAction())) {
            lastWasCard = true;
        }

        LogUtil.i("Last action is: " + mMatch.getLastAction());

        long cardsDelay = showEnvidoCards(lastWasCard ? 1 : 0);

        // Wait for the voice that is still playing.
        if (cardsDelay == 0) {

            long now = System.currentTimeMillis();
            long timePlaying = now - mVoiceTimer;
            if (timePlaying < mVoiceLength) {
                cardsDelay = (mVoiceLength - timePlaying) / 1000;
            }
        }

        RunnableAction showDealAction = Actions.run(new Runnable() {
            @Override
            public void run() {
                LogUtil.i("Shown!");
                mDealModal.show(mMatch);
            }
        });

        mStage.addAction(Actions.sequence(Actions.delay(cardsDelay), showDealAction));
    }

    protected void doDealCallback(Object issuer) {
        mDealModal.close();
        cleanAndDeal();
    }

    /**
     * Ends the match: the saved tour is removed, rankings are updated, the menu is disabled and
     * the result modal appears after any reveal of envido cards or the rest of the voice.
     */
    private void showEndOfMatch(final boolean iWon) {

        mShowingEndOfRound = true;

        Tools.removeSavedGame2vs2();
        LocalCache.SAVED_GAME_2VS2 = false;

        SoundsPlayer.getInstance().pauseGameplayMusic();
        LogUtil.i("END OF MATCH.");

        RankingUtils.updateRankings(mMatch);

        mEofMatchModal.toFront();

        mBaseMenuBar.disable();

        boolean lastWasCard = false;
        if (mMatch.isActionCard(mMatch.getLastAction())) {
            lastWasCard = true;
        }

        long delay;

        if (lastWasCard) {
            delay = 1;
        }
        else {
            delay = 0;
        }

        if (delay == 0) {
            long now = System.currentTimeMillis();
            long timePlaying = now - mVoiceTimer;

            if (timePlaying < mVoiceLength) {
                delay = (mVoiceLength - timePlaying) / 1000;
            }
        }

        // Envido cards are revealed unless the user abandoned.
        if (!mMatch.userAbandoned) {
            delay = showEnvidoCards(delay);
        }

        RunnableAction showPanelAction = Actions.run(new Runnable() {
            @Override
            public void run() {
                mEofMatchModal.show(mMatch, iWon);
            }
        });

        mStage.addAction(Actions.sequence(Actions.delay(delay), showPanelAction));
    }

    /**
     * Reveals the cards that won the envido or flor when needed and returns the delay the caller
     * should wait: 4 seconds when a reveal happens, otherwise the value passed in.
     */
    private long showEnvidoCards(long cardsDelay) {

        int i = 0;

        Array<User> playersCardsToShow = new Array<>();

        // With flor talked, the flor-holding opponents (seats 1 and 3) are shown; otherwise the
        // envido winner.
        boolean florTalked = mMatch.isActionTalked(TrucoAction.FLOR);

        boolean teamHasFlor = false;

        if (florTalked) {
            LogUtil.i("TEAM FLOR WINNER: " + mMatch.florWinner);

            if (mMatch.florWinner != null && (mMatch.florWinner.equals(mMatch.getPlayer(1)) ||
                 mMatch.florWinner.equals(mMatch.getPlayer(3)))) {

                teamHasFlor = true;
            }

            if (mMatch.getPlayer(1).hasFlor) {
                playersCardsToShow.add(mMatch.getPlayer(1));
            }

            if (mMatch.getPlayer(3).hasFlor) {
                playersCardsToShow.add(mMatch.getPlayer(3));
            }

            LogUtil.i("FLOR WINNERS: " + playersCardsToShow);
        }
        else {
            playersCardsToShow.add(mMatch.getEnvidoWinner());

            LogUtil.i("ENVIDO WINNER: " + playersCardsToShow.get(0));
        }

        // Reveals happen for a played and accepted envido not shown yet, or for a flor won by the
        // opponents (seats 1 or 3).
        if ((!mMatch.areEnvidoCardsShown() && mMatch.isEnvidoPlayedAndWanted()) ||
                ((mMatch.getPlayer(1).hasFlor || mMatch.getPlayer(3).hasFlor) &&
                 mMatch.isActionTalked(TrucoAction.FLOR) && teamHasFlor)) {
            cardsDelay = 4;

            SequenceAction envidoSequences = Actions.sequence();

            for (final User envidoCardsWinner : playersCardsToShow) {

                final int finalI = i;
                RunnableAction showEnvidoCards = Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        // The turn is set to the revealing player so placeOpponentCardInTable()
                        // puts the cards at that player's seat.
                        mMatch.currentTurn = mMatch.getPlayerPosition(envidoCardsWinner);
                        mMatch.turnUser = envidoCardsWinner;

                        mChat.chater = envidoCardsWinner;

                        TalkMessage message;

                        float timeToWrite = 0;

                        if (mMatch.isActionTalked(TrucoAction.FLOR)) {
                            message = new TalkMessage(0, CasualAction.SHOW_CARDS_FLOR, mMatch.mode);
                        }
                        else {
                            timeToWrite = 1;
                            message = new TalkMessage(3, CasualAction.SHOW_CARDS_ENVIDO, envidoCardsWinner.envido);

                        }

                        // Only the first revealed player gets the chat message, framed by delays.
                        if (finalI < 1) {
                            mMatch.playerMessages.add(new DelayMessage(timeToWrite));
                            mMatch.playerMessages.add(message);
                            mMatch.playerMessages.add(new DelayMessage(timeToWrite));
                        }

                        // Unplayed envido cards are laid into the next free hand slots. Example:
                        // in hand 2 after the hand-1 card, the two envido cards go to slots 2 and
                        // 3.
                        int handPosition = mMatch.getActualHand();

                        // Placing cards like this to order
                        // the envido cards correctly
                        for (Card card : envidoCardsWinner.cards) {
                            if (card.isPartOfEnvido && card.playedInHand == 0) {

                                // Skip a hand slot already taken by a played card.
                                if (envidoCardsWinner.getHandCard(handPosition) != null) {
                                    handPosition++;
                                }

                                LogUtil.i("placeOpponentCardInTable, i: " + handPosition + ", card: " + card);
                                placeOpponentCardInTable(handPosition, card);
                                handPosition++;
                            }
                        }
                    }
                });

                envidoSequences.addAction(showEnvidoCards);

                if (i < playersCardsToShow.size - 1) {
                    envidoSequences.addAction(Actions.delay(0));
                }

                i++;
            }

            mStage.addAction(envidoSequences);
        }
        return cardsDelay;
    }

    /**
     * Starts a rematch on the same screen: music resumes, notes and Match reset, then a new round
     * is dealt and the saved tour is removed.
     */
    protected void doEndOfMatchCallback() {

        SoundsPlayer.getInstance().playGameplayMusic();
        mRematchCancelled = false;
        mNotes.init();

        mMatch.initMatch();

        updateViewPoints();

        cleanAndDeal();

        Tools.removeSavedGame2vs2();
    }

    /**
     * Clears the table and starts the next deal. Unplayed cards slide down and played ones left,
     * opponents' cards slide off, and menus hide; the deal starts only after card three finishes
     * its move plus 0.5 s.
     */
    private void cleanAndDeal() {

        // Reset every player's mazo flag.
        for (User user : mMatch.users) {
            user.mazo = false;
        }

        updateAvatars();

        try {
            MoveToAction moveCardOne;

            // A card whose playedInHand is 0 is still in the hand and slides down below the
            // screen; played cards slide off to the left.
            if (mUser.getCardFromRegion(mCardUserOne.getGroup()).playedInHand == 0) {
                moveCardOne = Actions.moveTo(mDephaseX + mCardUserOne.getX(), -mCardUserOne.getHeight() * CARDS_SCALE - Tools.getScreenPixels(50), .3f);
            }
            else {
                moveCardOne = Actions.moveTo(mDephaseX - mCardUserOne.getWidth() * CARDS_SCALE * 1.5f, mCardUserOne.getY(), .3f);
            }

            MoveToAction moveCardTwo;
            if (mUser.getCardFromRegion(mCardUserTwo.getGroup()).playedInHand == 0) {
                moveCardTwo = Actions.moveTo(mDephaseX + mCardUserTwo.getX(), -mCardUserTwo.getHeight() * CARDS_SCALE, .3f);
            }
            else {
                moveCardTwo = Actions.moveTo(mDephaseX - mCardUserTwo.getWidth() * CARDS_SCALE * 1.5f, mCardUserTwo.getY(), .3f);
            }

            MoveToAction moveCardThree;

            if (mUser.getCardFromRegion(mCardUserThree.getGroup()).playedInHand == 0) {
                moveCardThree = Actions.moveTo(mDephaseX + mCardUserThree.getX(), -mCardUserThree.getHeight() * CARDS_SCALE, .3f);
            }
            else {
                moveCardThree = Actions.moveTo(mDephaseX - mCardUserThree.getWidth() * CARDS_SCALE * 1.5f, mCardUserThree.getY(), .3f);
            }

            // Stacked cards one and two are removed after sliding, with their rotation reset.
            if (INIT_OREJEO) {

                mCardUserOne.addAction(Actions.sequence(Actions.parallel(moveCardOne, Actions.rotateTo(0, .3f)), Actions.removeActor()));
                mCardUserTwo.addAction(Actions.sequence(Actions.parallel(moveCardTwo, Actions.rotateTo(0, .3f)), Actions.removeActor()));
            }
            else {
                mCardUserOne.addAction(moveCardOne);
                mCardUserTwo.addAction(moveCardTwo);
            }

            RunnableAction runnableAction = Actions.run(new Runnable() {
                @Override
                public void run() {

                    // Cards return to the deck only after the animations, then deal() builds the
                    // new round.
                    Deck.returnCards(mMatch.users);
                    mCardUserThree.remove();
                    deal();
                }
            });

            mCardUserThree.addAction(Actions.sequence(moveCardThree, Actions.delay(.5f), runnableAction));

            for (ImageCard imageCard : mOpponentImageCards) {
                MoveToAction action = Actions.moveTo(mDephaseX - mCardUserOne.getWidth() *
                                                     CARDS_SCALE * 1.5f, imageCard.getY(), .3f);
                imageCard.addAction(Actions.sequence(action, Actions.removeActor()));
            }

            hideMessageView();

            mBaseMenuBar.hide();
            mFlorMenuBar.hide(mMatch);
            mResponseMenuBar.hideFromScreen();
            mHand.hide();

        }
        catch (Exception e) {
            // Any failure while cleaning ends the match through the error modal.
            LogUtil.e(e);
            treatUnreturnableError();
        }
    }

    /**
     * Scores the truco from the last non-card action, switched by TrucoAction ordinal: ordinals 7
     * and 17 award points now and end the round or the match; ordinal 6 leaves the points for the
     * end of round; any other only refreshes the view.
     */
    private void updateTrucoPoints() {
        LogUtil.i("Updating TRUCO points.");
        int points;
        TrucoAction action = mMatch.getLastNonCardAction();
        // Matched by TrucoAction ordinal.
        switch (action.ordinal()) {

            case 7:

            case 17:

                try {
                    points = mMatch.getTrucoPoints();
                }
                catch (Exception e) {
                    treatUnreturnableError();
                    return;
                }

                mMatch.updatePlayersTrucoPoints(points);

                if (mMatch.getPlayer(1).points >= mMatch.totalPoints) {
                    showEndOfMatch(false);
                }
                else if (mUser.points >= mMatch.totalPoints) {
                    showEndOfMatch(true);
                }
                else {
                    showEndOfRound();
                }

                updateViewPoints();
                break;

            case 6:

                LogUtil.i("Answer to TRUCO is QUIERO. Wait to end of round to sum Truco points.");
                updateViewPoints();
                break;

            default:
                updateViewPoints();
                break;
        }
    }

    private void updateFlorPoints() {

        // Flor points are awarded through Match and then the match end is checked; the round keeps
        // going otherwise.
        int points = mMatch.getFlorPoints();
        mMatch.updatePlayersFlorPoints(points);

        updateViewPoints();

        if (mMatch.getPlayer(1).points >= mMatch.totalPoints) {
            showEndOfMatch(false);
        }
        else if (mUser.points >= mMatch.totalPoints) {
            showEndOfMatch(true);
        }
    }

    private void updateEnvidoPoints() {

        LogUtil.i("updateEnvidoPoints()");
        LogUtil.i("Actions are: " + mMatch.trucoActions);

        int points;
        try {
            // A failure computing the envido points ends the match through the error modal.
            points = mMatch.getEnvidoPoints();
        }
        catch (Exception e) {
            treatUnreturnableError();
            return;
        }

        mMatch.updatePlayersEnvidoPoints(points);
        updateViewPoints();

        if (mMatch.getPlayer(1).points >= mMatch.totalPoints) {
            showEndOfMatch(false);
        }
        else if (mUser.points >= mMatch.totalPoints) {
            showEndOfMatch(true);
        }
    }

    /**
     * Round end without truco gives 1 point to the team that won the round; with a truco the truco
     * points are awarded. Then the match or round end is shown.
     */
    private void updateEndOfRoundPoints() {
        int points;
        if (!mMatch.isActionTrucoCalled()) {
            if (mMatch.userHasWon()) {
                mUser.points++;
            }
            else {
                mMatch.getPlayer(1).points++;
            }
            LogUtil.i("TRUCO wasn't talked.");
        }
        else {
            try {
                points = mMatch.getTrucoPoints();
            }
            catch (Exception e) {
                treatUnreturnableError();
                return;
            }

            mMatch.updatePlayersTrucoPoints(points);
        }

        updateViewPoints();

        if (mMatch.getPlayer(1).points >= mMatch.totalPoints) {
            showEndOfMatch(false);
        }
        else if (mUser.points >= mMatch.totalPoints) {
            showEndOfMatch(true);
        }
        else {
            showEndOfRound();
        }
    }

    /**
     * Folding costs 1 point after the first hand, or in the first hand once envido or flor was
     * played or when the folder is the pie player; otherwise 2. The other team scores.
     */
    private void updateFoldedPoints(User foldedUser) {
        int points;

        // && binds tighter than ||: the first hand needs one of the three conditions, and any
        // later hand gives 1 point.
        if (mMatch.getActualHand() == 1 && (mMatch.isEnvidoPlayed() ||
                                            mMatch.isActionTalked(TrucoAction.FLOR) ||
                                            mMatch.pieUser.equals(foldedUser)) ||
            mMatch.getActualHand() > 1) {
            points = 1;
        }
        else {
            points = 2;
        }

        LogUtil.i("POINTS HERE: " + points);

        // When the user's team folds, the opposing team's score on seat 1 rises; otherwise the
        // user's score does.
        if (mMatch.isUser(foldedUser) || mMatch.isPartner(foldedUser)) {
            mMatch.getPlayer(1).points += points;
        }
        else {
            mUser.points += points;
        }

        updateViewPoints();

        if (mMatch.getPlayer(1).points >= mMatch.totalPoints) {
            showEndOfMatch(false);
        }
        else if (mUser.points >= mMatch.totalPoints) {
            showEndOfMatch(true);
        }

        else {
            showEndOfRound();
        }
    }

    /**
     * The card's actor name picks its rest position; the INITIAL_* values must match the current
     * layout.
     */
    protected void placeCardInOriginalPosition(Actor card) {
        if (card.getName().equals("card_one")) {
            card.addAction(Actions.moveTo(INITIAL_X_CARD_ONE, INITIAL_Y_CARD_ONE, 0.2f));
        }
        else if (card.getName().equals("card_two")) {
            card.addAction(Actions.moveTo(INITIAL_X_CARD_TWO, INITIAL_Y_CARD_TWO, 0.2f));
        }
        else if (card.getName().equals("card_three")) {
            card.addAction(Actions.moveTo(INITIAL_X_CARD_THREE, INITIAL_Y_CARD_THREE, 0.2f));
        }
    }

    protected void playFx(String fxName) {
        SoundsPlayer.getInstance().playSound(fxName);
    }

    protected void stopFx(String fxName) {
        SoundsPlayer.getInstance().stopSound(fxName);
    }

    /*********************/
    /***** TABLE *********/
    /*********************/

    private void placeOpponentCardInTable(final int playedInHand, final Card playedCPUCard) {
        // Live plays make a sound; restoreData() uses the three-argument form with audio off.
        placeOpponentCardInTable(playedInHand, playedCPUCard, true);
    }

    // Adds the card at the position of the player whose turn it is
    // and moves it onto the table.
    private void placeOpponentCardInTable(final int playedInHand, final Card playedCPUCard, final boolean audio) {

        // Draws another player's card at the seat on turn (currentTurn), so callers set the turn
        // to the right seat first. The card moves from off screen to its table slot, shrinking
        // while it moves.
        ImageCard cardImage = new ImageCard(GROUP_CARDS, playedCPUCard.region);

        cardImage.setDrawable(new SpriteDrawable(new Card2vs2Sprite(playedCPUCard.region, playedInHand, mMatch.currentTurn)));
        cardImage.setName("Image cpu card");
        LogUtil.i("Card Played: " + playedCPUCard);
        playedCPUCard.imageCard = cardImage.mCardImage;

        // Tours record thrown cards per seat for saving: 1 is the right opponent, 2 the partner, 3
        // the left opponent.
        if (Tools.is2vs2Tour(mMatch.mode)) {

            switch (mMatch.currentTurn) {

                case 1:
                    mMatch.cardsThrownOppRight.add(playedCPUCard.toString());
                    break;

                case 2:
                    mMatch.cardsThrownPartner.add(playedCPUCard.toString());
                    break;

                case 3:
                    mMatch.cardsThrownOppLeft.add(playedCPUCard.toString());
                    break;

                default:
                    break;
            }
        }

        Action cardAction = getActionMove(playedInHand, cardImage);

        cardImage.getGroup().toFront();

        // The user's unplayed cards and the Hand stay above the new table card.
        if (!mUser.cards.get(0).isPlayed()) {
            mCardUserOne.toFront();
        }

        if (!mUser.cards.get(1).isPlayed()) {
            mCardUserTwo.toFront();
        }

        if (!mUser.cards.get(2).isPlayed()) {
            mCardUserThree.toFront();
        }

        mHand.toFront();

        cardImage.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(CARDS_TABLE_SCALE, CARDS_TABLE_SCALE, .3f), cardAction), Actions.run(new Runnable() {
            public void run() {

                if (audio) {
                    if (CardUtils.isImportantCard(playedCPUCard)) {
                        playFx(playedCPUCard.rank.toString().toLowerCase() + "_" + playedCPUCard.suit.toString().toLowerCase());
                    }
                    else if (CardUtils.isMiddleImportantCard(playedCPUCard)) {
                        playFx("card_special");
                    }
                    else {
                        playFx("card_regular");
                    }
                }
            }
        })));

        try {

            // Earlier cards of the same player fade: 0.85 for the previous one, 0.7 for the one
            // before.
            if (playedInHand == 2) {
                mMatch.getCurrentPlayer().getHandCard(1).imageCard.addAction(Actions.alpha(.85f, .3f));
            }
            else if (playedInHand == 3) {
                Image secondCard = mMatch.getCurrentPlayer().getHandCard(2).imageCard;
                mMatch.getCurrentPlayer().getHandCard(1).imageCard.addAction(Actions.alpha(.7f, .3f));
                secondCard.addAction(Actions.alpha(.85f, .3f));
            }
        }
        catch (Exception ignore) { }

        // Records the hand of the card last, after the animation and fading are set up.
        playedCPUCard.playedInHand = playedInHand;
        mOpponentImageCards.add(cardImage);

    }

    /**
     * Gives the start position and target for a card at the seat on turn: 3 enters from the left,
     * 2 from the top, 1 from the right. Targets depend on the notes; each later hand shifts 40 px
     * right. Example: hand 3 adds 80 px.
     */
    private Action getActionMove(int actualHand, ImageCard cardImage) {

        float centerTable = mTableImage.getX() + mTableImage.getWidth() / 2;

        float x = 0, y = 0;

        float tableLeft;
        // Without a kept aspect ratio, all targets move 60 px left.
        if (Tools.keepAspectRatio()) {
            tableLeft = 0;
        }
        else {
            tableLeft = Tools.getScreenPixels(60);
        }

        switch (mMatch.currentTurn) {

            case 3:
                cardImage.setPosition(mDephaseX - cardImage.getWidth(), mTableImage.getHeight() / 2);
                x = mNotes.getX() - cardImage.getWidth() / 3 + Tools.getScreenPixels(60);
                x -= tableLeft;
                y = mDephaseY + mTableImage.getWidth() / 2 + Tools.getScreenPixels(20);
                break;

            case 2:
                cardImage.setPosition(centerTable, mHeight + cardImage.getHeight());
                x = mNotes.getX() + mNotes.getRegularWidth() / 2 - Tools.getScreenPixels(10);
                x -= tableLeft;
                y = mDephaseY + mTableImage.getHeight() / 2 + Tools.getScreenPixels(130);
                break;

            case 1:
                cardImage.setPosition(mWidth, mTableImage.getHeight() / 2);
                x = mNotes.getX() + mNotes.getRegularWidth() + Tools.getScreenPixels(30);
                x -= tableLeft;
                y = mDephaseY + mTableImage.getWidth() / 2 + Tools.getScreenPixels(20);
                break;
        }

        try {
            // Fades the card back numbered after this hand on that seat; a missing back is
            // ignored.
            mStage.getRoot().findActor("cover_card_player_" + mMatch.currentTurn + "_number_" + actualHand).addAction(Actions.fadeOut(.5f));
        }
        catch (Exception ignore) { }

        float ORIENTATION;

        ORIENTATION = Tools.getScreenPixels(40);

        switch (actualHand) {

            case 3:
                x += ORIENTATION * 2;
                break;

            case 2:
                x += ORIENTATION;
                break;

            case 1:
                break;
        }

        return Actions.moveTo(x, y, .3f);
    }

    protected void placeUserCardInTable(final Group group) {
        placeUserCardInTable(group, true, -1);
    }
    /**
     * Maps a card to its index in the user's hand: index 0 gives CARD_ONE, 1 CARD_TWO, 2
     * CARD_THREE; null when not held.
     */
    private TrucoAction getActionCard(com.lordalin.truco.model.Card card) {
        TrucoAction action = null;

        int cont = 0;
        for (com.lordalin.truco.model.Card test : mUser.cards) {
            if(test.equals(card)) {

                if(cont == 0) {
                    return TrucoAction.CARD_ONE;
                } else if(cont == 1) {
                    return TrucoAction.CARD_TWO;
                } else if(cont == 2) {
                    return TrucoAction.CARD_THREE;
                }
            }
            cont++;
        }

        return action;
    }
    /**
     * Moves one of the user's cards onto the table. A hand of -1 means the current hand. Audio
     * marks a live play, which also hides the envido menu and, online, broadcasts the card,
     * delayed when mDelayMessage is set.
     */
    protected void placeUserCardInTable(Group cardActor, boolean audio, int hand) {
        final Card playedCard;
        try {
            playedCard = mUser.getCardFromRegion(cardActor);

            if(Tools.is2vs2Tour(mMatch.mode)) {
                mMatch.cardsThrownUser.add(playedCard.toString());
            }
            if(audio) {
                mEnvidoMenuBar.hide(mMatch);
            }

            if(Tools.isMultiplayer2vs2(mMatch.mode)) {
                JSONObject message;

                TrucoAction action = getActionCard(playedCard);

                LogUtil.i("About so send card: " + playedCard + ", action is: " + action);

                message = JSONUtils.getObject(MessageType.GAME, action.toString());

                try {
                    message.put("from", mUser.profile.emailId);
                    // When the player on turn is a bot this device plays, the message is marked as
                    // a bot move so others accept it.
                    if(mMatch.getCurrentPlayer().bot) {
                        message.put("bot", "true");
                    }
                } catch (Exception e) {
                }

                LogUtil.i("mDelayMessage: " + mDelayMessage);
                if(mDelayMessage) {
                    addDelayedMessage(message);
                } else {
                    sendRoomMessage(message);
                }
            }

            // Slot x starts near the notes centre, and each later hand moves 40 px right; without
            // a kept aspect ratio it shifts 60 px left.
            float x = mNotes.getX() + mNotes.getRegularWidth()/2 - Tools.getScreenPixels(20);
            float finalX = x - Tools.getScreenPixels(60);
            float y = mDephaseY + (mTableImage.getHeight()/2) - Tools.getScreenPixels(50);

            MoveToAction moveAction = null;

            if(hand == -1) {
                hand = mMatch.getActualHand();
            }

            switch (hand) {
                case 1:
                    moveAction = Actions.moveTo(Tools.keepAspectRatio() ? x : finalX, y, 0.2f);
                    break;
                case 2:
                    x = x + Tools.getScreenPixels(40);
                    finalX = x - Tools.getScreenPixels(60);
                    moveAction = Actions.moveTo(Tools.keepAspectRatio() ? x : finalX, y, 0.2f);
                    break;
                case 3:
                    x = x + (Tools.getScreenPixels(40)*2);
                    finalX = x - Tools.getScreenPixels(60);
                    moveAction = Actions.moveTo(Tools.keepAspectRatio() ? x : finalX, y, 0.2f);
                    // The third card empties the hand, so the Hand is hidden.
                    mHand.hide();
                    break;
            }

            cardActor.toFront();
            mHand.toFront();

            final int finalHand = hand;
            final boolean finalAudio = audio;
            // Runs once after the move: plays the sound, swaps the drawable for the seat 0 table
            // sprite and brings the remaining cards and the Hand to the front; returning true ends
            // the action.
            Action fx = new Action() {
                @Override
                public boolean act(float delta) {
                    if(finalAudio) {
                        if(CardUtils.isImportantCard(playedCard)) {
                            playFx(playedCard.rank.toString().toLowerCase() + "_" + playedCard.suit.toString().toLowerCase());
                        } else if(CardUtils.isMiddleImportantCard(playedCard)) {
                            playFx("card_special");
                        } else {
                            playFx("card_regular");
                        }
                    }

                    Image img = (Image) cardActor.getChildren().get(0);
                    TextureRegionDrawable original = (TextureRegionDrawable) img.getDrawable();
                    img.setDrawable(new SpriteDrawable(new Card2vs2Sprite(original.getRegion(), finalHand, 0)));

                    if(!mUser.cards.get(0).isPlayed()) {
                        mCardUserOne.toFront();
                    }

                    if(!mUser.cards.get(1).isPlayed()) {
                        mCardUserTwo.toFront();
                    }

                    if(!mUser.cards.get(2).isPlayed()) {
                        mCardUserThree.toFront();
                    }

                    mHand.toFront();

                    return true;
                }
            };

            SequenceAction action = Actions.sequence(
                    Actions.parallel(Actions.scaleTo(CARDS_TABLE_SCALE + 0.05f, CARDS_TABLE_SCALE + 0.05f, 0.2f),
                            Actions.rotateTo(0, 0.2f),
                            moveAction),
                    fx);
            cardActor.addAction(action);

            // Set straight away, not after the animation, so the card counts as played at once.
            playedCard.playedInHand = finalHand;

        } catch (Exception e) {
            // A card that cannot be placed ends the match through the error modal.
            LogUtil.e(e);
            ScreenManager.getPlatformUtils().trackEvent(
                    TrackerEnum.GAMEPLAY.toString(),
                    "ERRORS",
                    ", version: " + ScreenManager.getPlatformUtils().getVersionCode() + " , placeUserCardInTable failed, card is: " + cardActor + ", exception is: " + e);
            treatUnreturnableError();
            return;
        }

        try {
            playedCard.imageCard = (Image) cardActor.getChildren().get(0);

            // Earlier user cards fade: 0.85 for the previous one, 0.7 for the one before.
            if(hand == 2) {
                mMatch.getUser().getHandCard(1).imageCard.addAction(Actions.alpha(0.85f, 0.3f));
            } else if(hand == 3) {
                Image second = mMatch.getUser().getHandCard(2).imageCard;
                mMatch.getUser().getHandCard(1).imageCard.addAction(Actions.alpha(0.7f, 0.3f));
                second.addAction(Actions.alpha(0.85f, 0.3f));
            }

        } catch (Exception e) {
        }
    }

    /**
     * Sends the message from a new thread after 3 seconds.
     */
    private void addDelayedMessage(final JSONObject message) {
        LogUtil.i("addDelayedMessage()");
        LogUtil.i("Message is: " + message);
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendRoomMessage(message);
            }
        }.start();
    }

    /**
     * Starts a round: resets flags and menus, asks Match for a new round, sets the starting turn
     * and hand marker, fades the card backs in, and deals. Online deals go over the network;
     * offline ones deal locally and restore a saved tour once.
     */
    private void deal() {
        mOrejeo = INIT_OREJEO;
        mShowingEndOfRound = false;
        checkTrucoInSecond = false;

        mBaseMenuBar.init(mMatch);
        mEnvidoMenuBar.init();
        mFlorMenuBar.init();
        mBaseMenuBar.show(mMatch);
        mResponseMenuBar.hide();
        mWeLabel.setVisible(false);
        mTheyLabel.setVisible(false);
        mPardaLabelOne.setVisible(false);
        mPardaLabelTwo.setVisible(false);
        // Loading modal and end modal get high z-indexes so they cover the HUD during the deal.
        mLoadingModal.setZIndex(310);
        mEofMatchModal.updateZIndex();
        mRemainingTime = 30;

        mMatch.newRound();
        updateAvatars();

        // Si ya lo restore una vez, no volver a reestablecer los datos del juego
        if(mMatch.gameState2vs2 != null && !mMatch.restoredState) {
            // A saved tour restores the turn and the pie player once; currentTurn is then set to
            // the seat after the pie only to place the hand marker. Example: pie at 3 gives 4,
            // which wraps to 0.
            mMatch.currentTurn = mMatch.gameState2vs2.currentTurn;
            mMatch.updatePieUser(mMatch.gameState2vs2.pieUser);
            if(mMatch.gameState2vs2.turnUser) {
                mMatch.turnUser = mUser;
                LogUtil.i("Turn is: USER");
            } else {
                mMatch.turnUser = mMatch.getPlayer(mMatch.currentTurn);
                LogUtil.i("Turn is: CPU");
            }
            mMatch.currentTurn = mMatch.getPiePosition() + 1;
            if(mMatch.currentTurn == 4) {
                mMatch.currentTurn = 0;
            }
        } else {
            // Normal rounds move the pie to the next player and let Match set the first turn.
            mMatch.changePieUser();
            mMatch.updateCurrentTurn();
        }

        LogUtil.i("STARTER TURN IS: " + mMatch.getCurrentPlayer());

        // The hand marker moves next to the frame of the seat on turn, with a larger offset for
        // the top seat.
        String id = "player_" + mMatch.currentTurn + "_frame_image";
        Image node = mStage.getRoot().findActor(id);

        if(mMatch.currentTurn == 0 || mMatch.currentTurn == 3) {
            mUserHand.addAction(Actions.moveTo(node.getX() - Tools.getScreenPixels(35), node.getY() + node.getHeight() - Tools.getScreenPixels(70), 0.35f));
        } else if(mMatch.currentTurn == 2) {
            mUserHand.addAction(Actions.moveTo(node.getX() - Tools.getScreenPixels(40), node.getY() + node.getHeight() - Tools.getScreenPixels(90), 0.35f));
        } else {
            mUserHand.addAction(Actions.moveTo(node.getX() - Tools.getScreenPixels(40), node.getY() + node.getHeight() - Tools.getScreenPixels(70), 0.35f));
        }

        // restore current turn
        if(mMatch.gameState2vs2 != null && !mMatch.restoredState) {
            // After the marker is placed, the saved turn is restored.
            mMatch.currentTurn = mMatch.gameState2vs2.currentTurn;
        }

        mOpponentImageCards.clear();
        // Seats 1 to 3 get their three card backs faded back in.
        for(int user = 1; user < mMatch.users.size(); user++) {
            for (int card = 1; card < 4; card++) {
                Image image = (Image)mStage.getRoot().findActor("cover_card_" + "player_" + user + "_number_" + card);
                if(image != null) {
                    image.addAction(Actions.fadeIn(0.5f));
                }
            }
        }

        // Online rounds with other humans alive deal over the network; the first deal instead
        // waits for every player to show in the Playing list.
        if(Tools.isMultiplayer2vs2(mMatch.mode) && mMatch.getAliveUsers() > 1) {
            // si es el primer juego, mostrar mensaje de "esperando a los compañeros"
            if(!mFirstTime) {
                mProcessedOpponentPlaying = true;
                LogUtil.i("Just deal mutliplayer");
                turnOffAvatars();
                dealMultiplayerCards();
            } else {
                mFirstTime = false;
                mWaitingCards = true;
                mLoadingModal.show(Tools.getString("modal_waiting_players_body"));
                LogUtil.i("Waiting for opp to be in playing");
            }
        } else {
            mProcessedOpponentPlaying = true;
            Deck.getInstance().dealCards(mMatch);
            doDeal();

            // Saved tour data is reapplied right after the local deal, while restoredState is
            // still false.
            restoreData();
        }

        // Marks the saved state as used, so later deals start fresh rounds.
        mMatch.restoredState = true;
    }

    /**
     * Rebuilds a saved tour round once: actions, cards thrown by each seat, the user's played
     * cards, hand winners, chat lines, starters and open menus.
     */
    private void restoreData() {
        if(mMatch.gameState2vs2 != null && !mMatch.restoredState) {
            mMatch.trucoActions = mMatch.gameState2vs2.actions;

            int cont = 0;
            // currentTurn is set to 1, then 2, then 3 while replaying, because
            // placeOpponentCardInTable() draws at the seat on turn.
            mMatch.currentTurn = 1;

            for(String card : mMatch.gameState2vs2.cardsThrownOpponentRight) {
                // Each saved card string is split on "_" and its second then first part are passed
                // to findCard().
                String[] parts = card.split("_");
                Card myCard = mMatch.getPlayer(1).findCard(parts[1], parts[0]);

                switch(cont) {
                    case 0:
                        placeOpponentCardInTable(1, myCard, false);
                        break;
                    case 1:
                        placeOpponentCardInTable(2, myCard, false);
                        break;
                    case 2:
                        placeOpponentCardInTable(3, myCard, false);
                        break;
                }

                cont++;
            }

            mMatch.currentTurn = 2;
            cont = 0;
            for(String card : mMatch.gameState2vs2.cardsThrownPartner) {
                String[] parts = card.split("_");
                Card myCard = mMatch.getPartner().findCard(parts[1], parts[0]);

                switch(cont) {
                    case 0:
                        placeOpponentCardInTable(1, myCard, false);
                        break;
                    case 1:
                        placeOpponentCardInTable(2, myCard, false);
                        break;
                    case 2:
                        placeOpponentCardInTable(3, myCard, false);
                        break;
                }

                cont++;
            }

            mMatch.currentTurn = 3;
            cont = 0;
            for(String card : mMatch.gameState2vs2.cardsThrownOpponentLeft) {
                String[] parts = card.split("_");
                Card myCard = mMatch.getPlayer(3).findCard(parts[1], parts[0]);

                switch(cont) {
                    case 0:
                        placeOpponentCardInTable(1, myCard, false);
                        break;
                    case 1:
                        placeOpponentCardInTable(2, myCard, false);
                        break;
                    case 2:
                        placeOpponentCardInTable(3, myCard, false);
                        break;
                }

                cont++;
            }

            // User cards are replayed after a 0.1 s stage delay, after doDeal() has created and
            // started moving them, with explicit hand numbers and the hand result labels.
            RunnableAction userCards = Actions.run(new Runnable(){
                @Override
                public void run(){
                    int cont = 0;
                    for(String card : mMatch.gameState2vs2.cardsThrownUser) {
                        String[] parts = card.split("_");
                        Card myCard = mUser.findCard(parts[1], parts[0]);
                        ImageCard imageCard = getImageCard(myCard);
                        switch(cont) {
                            case 0:
                                myCard.playedInHand = 1;
                                placeUserCardInTable(imageCard.getGroup(), false, 1);
                                break;
                            case 1:
                                myCard.playedInHand = 2;
                                placeUserCardInTable(imageCard.getGroup(), false, 2);
                                break;
                            case 2:
                                myCard.playedInHand = 3;
                                placeUserCardInTable(imageCard.getGroup(), false, 3);
                                break;
                        }
                        cont++;
                    }

                    User user = mMatch.getHandWinner(1);
                    if(user != null) {
                        updateHandWinnersTexts(user, 1);
                    }

                    user = mMatch.getHandWinner(2);
                    if(user != null) {
                        updateHandWinnersTexts(user, 2);
                    }
                }
            });

            float delay = 0.1f;

            mStage.addAction(Actions.sequence(Actions.delay(delay), userCards));

            // The saved turn is restored only after all seats were replayed.
            mMatch.currentTurn = mMatch.gameState2vs2.currentTurn;

            // Saved chat lines are replayed 0.4 s apart, the first after 0.1 s.
            for(final TextMessage m : mMatch.gameState2vs2.textChats) {
                RunnableAction chats = Actions.run(new Runnable(){
                    @Override
                    public void run(){
                        mChat.chater = mMatch.getPlayerFromId(m.chater);
                        if(m.isUser) {
                            if(Tools.isEmoticon(m.text)) {
                                mChat.addUserEmoticonBubble(m.text);
                            } else {
                                mChat.addUserBubble(m.text, false);
                            }
                        } else {
                            if(Tools.isEmoticon(m.text)) {
                                mChat.addOpponentRealBubble(m.text);
                            } else {
                                mChat.addOpponentBubble(m.text, false);
                            }
                        }
                    }
                });

                mStage.addAction(Actions.sequence(Actions.delay(delay), chats));

                delay += 0.4f;
            }

            // A saved id of -1 means no player and becomes null.
            if(mMatch.gameState2vs2.envidoStarter == -1) {
                mMatch.envidoStarter = null;
            } else {
                mMatch.envidoStarter = mMatch.getPlayerFromId(mMatch.gameState2vs2.envidoStarter);
            }

            if(mMatch.gameState2vs2.trucoStarter == -1) {
                mMatch.trucoStarter = null;
            } else {
                mMatch.trucoStarter = mMatch.getPlayerFromId(mMatch.gameState2vs2.trucoStarter);
            }

            if(mMatch.gameState2vs2.florWinner == -1) {
                mMatch.florWinner = null;
            } else {
                mMatch.florWinner = mMatch.getPlayerFromId(mMatch.gameState2vs2.florWinner);
            }

            if(mMatch.gameState2vs2.lastActionUser == -1) {
                mMatch.lastActionUser = null;
            } else {
                mMatch.lastActionUser = mMatch.getPlayerFromId(mMatch.gameState2vs2.lastActionUser);
            }

            if(mMatch.gameState2vs2.hasTrucoQuiero == -1) {
                mMatch.hasTrucoQuiero = null;
            } else {
                mMatch.hasTrucoQuiero = mMatch.getPlayerFromId(mMatch.gameState2vs2.hasTrucoQuiero);
            }

            if(mMatch.gameState2vs2.trucoAlreadyTalked == -1) {
                mMatch.trucoAlreadyTalked = null;
            } else {
                mMatch.trucoAlreadyTalked = mMatch.getPlayerFromId(mMatch.gameState2vs2.trucoAlreadyTalked);
            }

            // If the saved round ended on an envido or truco call, the response menu (and the
            // envido menu) reopen for the user.
            TrucoAction action = mMatch.getLastAction();

            if(mMatch.isActionEnvido(action) || mMatch.isActionTruco(action))  {
                mResponseMenuBar.show(mMatch);
                mSignMenu.close();
            }

            if(mMatch.isActionEnvido(action)) {
                mEnvidoMenuBar.update(mMatch);
                mEnvidoMenuBar.show(mMatch, true);
            }
        }
    }

    /**
     * Finds the actor of a held card by comparing with cards three and two; anything else is taken
     * as card one.
     */
    protected ImageCard getImageCard(final Card test) {
        final Card card0 = mCardUserThree.getObject();
        final Card card1 = mCardUserTwo.getObject();

        if(card0.equals(test)) {
            return mCardUserThree;
        } else if(card1.equals(test)) {
            return mCardUserTwo;
        } else {
            return mCardUserOne;
        }
    }

    /**
     * Shows the dealt hand: resets the deal state, applies any cached points, creates the user's
     * cards and slides them up, and lets the CPU start when it is not the user's turn.
     */
    private void doDeal() {
        LogUtil.remark("doDeal()");

        updateAvatars();
        if(mNotificationsBar.isFixed()) {
            mNotificationsBar.close();
        }

        mCardsOK = 0;

        mMatch.userAbandoned = false;
        mMatch.opponentAbandoned = false;

        mLocalCardsCache.clear();

        // -1 means no cached score; otherwise cached points override the user's and seat 1's
        // points: a restored score once, as the match's start, a debug deal's (HardcodedCardsModal,
        // with its cards) every deal.
        if(LocalCache.POINTS_USER != -1) {
            mUser.points = LocalCache.POINTS_USER;
            updateViewPoints();
        }

        if(LocalCache.POINTS_OPP != -1) {
            mMatch.getPlayer(1).points = LocalCache.POINTS_OPP;
            updateViewPoints();
        }
        // Without cached cards the cached points are cleared, so they apply to this deal only.
        if(!Tools.isValidString(LocalCache.cards)) {
            LocalCache.POINTS_USER = LocalCache.POINTS_OPP = -1;
        }

        logCards();

        // Without flor every player's flor flag is cleared, so no flor logic runs.
        for(User me : mMatch.users) {
            if(!mMatch.withFlor) {
                me.hasFlor = false;
            }
        }

        createCards();

        MoveToAction action1 = Actions.moveTo(mCardUserOne.getX(), INITIAL_Y_CARD_ONE, 0.3f);
        MoveToAction action2 = Actions.moveTo(mCardUserTwo.getX(), INITIAL_Y_CARD_TWO, 0.3f);
        MoveToAction action3 = Actions.moveTo(mCardUserThree.getX(), INITIAL_Y_CARD_THREE, 0.3f);

        mCardUserOne.addAction(action1);

        // Fanned cards get ±15 degree tilts; stacked cards stay upright.
        if(!mOrejeo) {
            mCardUserOne.addAction(Actions.rotateTo(15, 0.3f));
        }

        mCardUserTwo.addAction(action2);
        mCardUserThree.addAction(action3);

        if(!mOrejeo) {
            mCardUserThree.addAction(Actions.rotateTo(-15, 0.3f));
        }

        mHand.show(mOrejeo);

        updateIndexes();

        // The partner's cards are told in the chat when it is a bot or offline.
        if(mMatch.getPartner().bot || !Tools.isMultiplayer2vs2(mMatch.mode)) {
            sendBotCardsMessage(mMatch.getPartner());
        }

        if(!mMatch.isUserTurn()) {
            playCPU();
        }

        showWarningMessage();
    }


	/**
	 * The online abandonment warning shows once per device, stored in a preference.
	 */
	private void showWarningMessage() {
		boolean isWarn = Tools.getPreferenceBool("prefs_22_abandon_warn", false);
		if (!isWarn && Tools.isMultiplayer2vs2(mMatch.mode)) {
			Tools.setPreferenceBool("prefs_22_abandon_warn", true);

			// Both callbacks are cleared so the modal only closes.
			mGenericModal.positiveCallback = null;
			mGenericModal.negativeCallback = null;
			mGenericModal.show(Tools.getString("modal_22_abandon_warn_title"),
					Tools.getString("modal_22_abandon_warn_body"), Tools.getString("ok"));
		}
	}

	private void logCards() {
		int index = 0;
		for (User user : mMatch.users) {
			LogUtil.i("Player " + index + " cards: " + user.cards);
			index++;
		}
	}

	/**
	 * Fixed z-indexes keep the menus below the modals, the loading modal at 310, notices at 500
	 * and the end-of-match modal on top.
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
		mEnvidoModal.updateZIndex();
		mLoadingModal.setZIndex(310);
		if (mCPUInfoModal != null) {
			mCPUInfoModal.updateZIndex();
		}
		if (mUserInfoModal != null) {
			mUserInfoModal.updateZIndex();
		}
		mNotificationsBar.setZIndex(500);
		mEofMatchModal.updateZIndex();
	}

	/**
	 * Ends peeking and animates the three cards to the fanned layout with ±15 degree tilts.
	 */
	private void openCards() {
		mOrejeo = false;
		setupCardsCoordinates();

		MoveToAction actionOne = Actions.moveTo(Gameplay2vs2Screen.INITIAL_X_CARD_ONE,
				Gameplay2vs2Screen.INITIAL_Y_CARD_ONE, 0.20000002f);
		MoveToAction actionTwo = Actions.moveTo(Gameplay2vs2Screen.INITIAL_X_CARD_TWO,
				Gameplay2vs2Screen.INITIAL_Y_CARD_TWO, 0.20000002f);
		MoveToAction actionThree = Actions.moveTo(Gameplay2vs2Screen.INITIAL_X_CARD_THREE,
				Gameplay2vs2Screen.INITIAL_Y_CARD_THREE, 0.20000002f);

		RotateToAction rotateLeft = Actions.rotateTo(15.0f, 0.20000002f);
		ParallelAction leftAction = Actions.parallel(actionOne, rotateLeft);
		mCardUserOne.addAction(leftAction);

		mCardUserTwo.addAction(actionTwo);

		RotateToAction rotateRight = Actions.rotateTo(-15.0f, 0.20000002f);
		ParallelAction rightAction = Actions.parallel(actionThree, rotateRight);
		mCardUserThree.addAction(rightAction);
	}

	/**
	 * Computes the resting positions of the three cards around a centre pivot (left of the notes
	 * in 2vs2). Stacked cards share one x at heights 200, 180 and 160 px. Fanned cards spread half
	 * a card width left and right, minus 50 and 40 px. Example: width 200 gives an offset of 100.
	 */
	private void setupCardsCoordinates() {
		int cardWidth = Deck.getInstance().cards.get(0).region.getRegionWidth();
		float centerPivot = (mTableImage.getWidth() - cardWidth) / 2.0f;

		if (Tools.is2vs2(mMatch.mode)) {
			centerPivot = mNotes.getX() + mNotes.getWidth() / 2.0f - Tools.getScreenPixels(90);
		}

		// With ads, all cards rise 30 px.
		float addAdHeightPixels = mWithAds ? Tools.getScreenPixels(30) : 0;

		if (mOrejeo) {
			INITIAL_X_CARD_ONE = centerPivot;
			INITIAL_X_CARD_TWO = centerPivot;
			INITIAL_X_CARD_THREE = centerPivot;
			INITIAL_Y_CARD_ONE = mDephaseY + Tools.getScreenPixels(200) + addAdHeightPixels;
			INITIAL_Y_CARD_TWO = mDephaseY + Tools.getScreenPixels(180) + addAdHeightPixels;
			INITIAL_Y_CARD_THREE = mDephaseY + Tools.getScreenPixels(160) + addAdHeightPixels;
		} else {
			int offset = cardWidth / 2;

			INITIAL_X_CARD_ONE = centerPivot - offset + Tools.getScreenPixels(50);
			INITIAL_X_CARD_TWO = centerPivot;
			INITIAL_X_CARD_THREE = centerPivot + offset - Tools.getScreenPixels(40);

			INITIAL_Y_CARD_ONE = mDephaseY + Tools.getScreenPixels(125) + addAdHeightPixels;
			INITIAL_Y_CARD_TWO = mDephaseY + Tools.getScreenPixels(170) + addAdHeightPixels;
			INITIAL_Y_CARD_THREE = mDephaseY + Tools.getScreenPixels(175) + addAdHeightPixels;
		}

		// Positions are scaled by BASE_SCALE after the offsets are applied.
		INITIAL_X_CARD_ONE *= BASE_SCALE;
		INITIAL_X_CARD_TWO *= BASE_SCALE;
		INITIAL_X_CARD_THREE *= BASE_SCALE;

		INITIAL_Y_CARD_ONE *= BASE_SCALE;
		INITIAL_Y_CARD_TWO *= BASE_SCALE;
		INITIAL_Y_CARD_THREE *= BASE_SCALE;

		// Landscape lowers all three by 150 px.
		if (mIsLandscape) {
			INITIAL_Y_CARD_ONE -= Tools.getScreenPixels(150);
			INITIAL_Y_CARD_TWO -= Tools.getScreenPixels(150);
			INITIAL_Y_CARD_THREE -= Tools.getScreenPixels(150);
		}
	}

	/**
	 * Builds a CARDS message whose value is a JSON array of "SUIT_RANK" strings;
	 * processGameCards() splits them back in that order.
	 */
	public JSONObject getJsonObjectCards(List<Card> cardsToSend) {
		JSONArray array = new JSONArray();
		for (Card card : cardsToSend) {
			String nc = card.suit + "_" + card.rank;
			array.put(nc);
		}

		return JSONUtils.getObject(MessageType.CARDS, array.toString());
	}

	/**
	 * Every 0.5 s during an online deal: a client waits until it has one cached CARDS message per
	 * user, and the host waits until mWaitingCards is cleared by CARDS_OK; then
	 * processMultiplayerCards() runs.
	 */
	private void checkDealingCards(float delta) {
		if (!mUpdatingDealing) {
			return;
		}

		if (deltaSumDealing >= 0.5f) {
			deltaSumDealing = 0.0f;

			if (!mMatch.iAmHost) {
				LogUtil.i("Listening to opponent's cards. Cards size is: " + mLocalCardsCache.size());

				int totalPlayers = mMatch.users.size();
				// The loop body returns at once, so this acts as a single check.
				while (mLocalCardsCache.size() < totalPlayers) {
					return;
				}
			} else if (mWaitingCards) {
				return;
			}
			processMultiplayerCards();

		} else {
			deltaSumDealing += delta;
		}
	}

	/**
	 * Each frame: draws both stages, then runs messages, menus, sound tweens, the online checks
	 * and timer bars. Any exception shows the error modal once the modals exist.
	 */
	@Override
	public void render(float delta) {
		try {
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

			mStage.act(delta);
			mStage.draw();
			mKeyStage.act(delta);
			mKeyStage.draw();

			super.render(delta);

			// The back key while the chat is shrunk drops keyboard focus from the stage.
			if (ScreenManager.getPlatformUtils().isKeyBackPressed() && mChat.isShrinked()) {
				mStage.setKeyboardFocus(null);
			}

			updateMessagesView(delta);

			updateMenu();
			SoundsPlayer.getInstance().updateTween(delta);

			if (Tools.isMultiplayer2vs2(mMatch.mode)) {
				checkOpponentInPlaying(delta);
				checkDealingCards(delta);
				checkConnection(delta);
			}

			updateTimerBars();
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			LogUtil.e(exceptionAsString);

			if (mGenericModal != null) {
				treatUnreturnableError();
			}
		}
	}

	/**
	 * Waits for the first online deal: every 0.1 s it deals once all users are in the Playing
	 * list, and every second it counts; at 20 seconds the user wins by abandonment.
	 */
	private void checkOpponentInPlaying(float delta) {
		if (mProcessedOpponentPlaying) {
			return;
		}

		if (deltaSumPlayingOne >= 0.1f) {
			if (mOpponentPlaying) {
				LogUtil.i("PROCESSED OPPONENT PLAYING, DEALING ON ");
				dealMultiplayerCards();
				mProcessedOpponentPlaying = true;
			}
			deltaSumPlayingOne = 0.0f;
		} else {
			deltaSumPlayingOne += delta;
		}

		if (deltaSumPlaying >= 1.0f) {
			deltaSumPlaying = 0.0f;

			timoutOppArrival++;
			LogUtil.i("Waiting for opponent in playing time: " + timoutOppArrival);

			if (timoutOppArrival == MAX_TIMEOUT_OPP_ARRIVAL) {
				mProcessedOpponentPlaying = true;
				mMatch.userAbandoned = false;
				mMatch.opponentAbandoned = true;
				mLoadingModal.close();
				showEndOfMatch(true);
			}

		} else {
			deltaSumPlaying += delta;
		}
	}

	/**
	 * Every 0.5 s while the turn timer runs, shows or clears the fixed "connection lost" notice.
	 */
	private void checkConnection(float delta) {
		if (deltaSumLatency >= 0.5f) {
			deltaSumLatency = 0.0f;

			if (mRemainingTime > 0) {
				if (JedisService.isShotConnected()) {
					boolean hasMessage = mNotificationsBar.isShowing()
							&& mNotificationsBar.getText().equals(Tools.getString("connection_lost"));

					if (hasMessage) {
						mNotificationsBar.close();
					}
				} else {
					mNotificationsBar.fixedShow(Tools.getString("connection_lost"));
				}
			}
		} else {
			deltaSumLatency += delta;
		}
	}

	/**
	 * Sets the bar of the seat on turn to its share of the 30 seconds. Example: 15 left is half
	 * width and green, 10 yellow, 5 red; negative values leave the bar as it is.
	 */
	private void updateTimerBars() {
		boolean OK = Tools.isMultiplayer2vs2(mMatch.mode) && !mDealModal.isShowing();
		if (!OK) {
			return;
		}

		float percentWidth = mRemainingTime / 30.0f;
		Color pishCol = GREEN_COLOR;

		if (mRemainingTime < 0) {
			return;
		} else if (mRemainingTime < 7) {
			pishCol = RED_COLOR;
		} else if (mRemainingTime < 13) {
			pishCol = YELLOW_COLOR;
		}

		RectActorGameplay rectPlayer = (RectActorGameplay) GROUP_HUD.findActor("timer_bar_player_"
				+ mMatch.currentTurn);
		rectPlayer.setWidth(percentWidth * rectPlayer.getInitialWidth());
		rectPlayer.setColor(pishCol);
	}

	private void updateMenu() {
		// The base menu only accepts actions on the user's turn.
		if (mMatch.isUserTurn() && !isAutomaticTruco) {
			mBaseMenuBar.update(mMatch);
		} else {
			mBaseMenuBar.disable();
		}
	}

	/**
	 * Drives the message queue. The head message is shown on its first frame, counts down and is
	 * polled when done; actions collect and run only once the queue is empty; held GAME messages
	 * replay once the stage has no actions.
	 */
	private void updateMessagesView(float delta) {
		// handle with messages
		if (!mMatch.playerMessages.isEmpty()) {

			OpponentMessage opponentMessage = mMatch.playerMessages.peek();
			// Remaining time equal to the total marks the first frame of this message.
			boolean alreadySent = opponentMessage.remainingTime == opponentMessage.totalTime;
			boolean isActionMessage = opponentMessage instanceof ActionMessage;

			if (isActionMessage) {
				ActionMessage message = (ActionMessage) opponentMessage;
				// Card actions show no balloon or chat line.
				if (alreadySent && !mMatch.isActionCard(message.trucoAction)) {
					showMessageView(message);
					mChat.chater = mMatch.getCurrentPlayer();
					mChat.addOpponentBubble(message.text, false);
				}
			} else if (opponentMessage instanceof TalkMessage) {
				TalkMessage message = (TalkMessage) opponentMessage;
				if (alreadySent) {
					showMessageView(message);
					mChat.chater = mMatch.getCurrentPlayer();
					mChat.addOpponentBubble(message.text, false);
				}
			}

			if (opponentMessage.remainingTime > 0f) {
				opponentMessage.remainingTime -= delta;
			} else {
				LogUtil.i("Messages before poll(): " + mMatch.playerMessages);
				mMatch.playerMessages.poll();

				if (isActionMessage) {
					ActionMessage actionMessage = (ActionMessage) opponentMessage;
					mActionMessages.add(actionMessage);
				}
			}
		}
		// Execute actions
		else if (!mActionMessages.isEmpty()) {
			LogUtil.i("Action m are: " + mActionMessages);
			// All collected actions run in order on the same frame.
			for (ActionMessage actionMessage : mActionMessages) {
				LogUtil.i("Executing Action: " + actionMessage);
				executeOpponentVoiceAction(actionMessage);
			}
			mActionMessages.clear();
		} else if (!mHeldMessages.isEmpty() && !mStage.getRoot().hasActions()) {
			processHeldMessages();
		}
	}

	/** Runs the moves held back until this game was ready for them, in their order. */
	private void processHeldMessages() {
		// A copy is replayed after clearing, so messages held again during the replay go to the
		// fresh list.
		ArrayList<String[]> held = new ArrayList<String[]>(mHeldMessages);
		mHeldMessages.clear();
		for (String[] m : held) processMessage(m[0], m[1]);
	}

	@Override
	public boolean keyUp(int keycode) {
		// The back key goes to the first matching case: blocked while resuming or broken, then the
		// chat, info modals, the generic modal, the end-of-match modal (which closes the screen),
		// and otherwise the exit dialog.
		if (keycode == Keys.BACK) {
			// don't allow interact with the app while resuming
			if (mResuming) {
				return true;
			}
			// don't allow interact with the app if something goes wrong
			if (mAppCrashed) {
				return true;
			}

			if (mChat.isShrinked()) {
				mChat.enlarge();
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

			if (mEofMatchModal.isShowing()) {
				closeScreen();
				return true;
			}

			showExitDialog();

			return true;
		}

		return false;
	}

	@Override
	public void show() {
		// called when this screen is set as the screen with game.setScreen();
		ScreenManager.getHandler().loadInterstitial();
		ScreenManager.getHandler().showAds(mWithAds);

		// Key stage first, then the game stage, then this screen, so UI actors get input before
		// the screen's own handlers.
		InputMultiplexer multiplexer = new InputMultiplexer(mKeyStage, mStage, this);
		Gdx.input.setInputProcessor(multiplexer);

		// start music
		LogUtil.i("show!");
		SoundsPlayer.getInstance().initGameplayMusic();
		SoundsPlayer.getInstance().playGameplayMusic();

		// Marks the user as online and playing, then subscribes to messages again.
		if (JedisService.isShotAvailable()) {
			JedisService.shot.tagSet(Tag.Online, Tag.Playing);
		}

		// listen again
		listenMessages();
	}

	@Override
	public void hide() {
		LogUtil.i("hide!");
		try {
			// Leaves the playing list, the room and the Playing tag, and returns to menu music;
			// errors are ignored.
			Tools.leavePlayingList();
			if (JedisService.isShotAvailable()) {
				JedisService.shot.roomLeave(ROOM_NAME);
				JedisService.shot.tagListLeave(Tag.Playing);
			}
			ScreenManager.getHandler().showAds(false);
			SoundsPlayer.getInstance().pauseGameplayMusic();
			SoundsPlayer.getInstance().playMenuMusic();
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	public void pause() {
		// Desktop builds ignore pausing.
		if (Tools.isDesktop()) {
			LogUtil.i("Avoid pause(). Is desktop version.");
			return;
		}

		if (exitTimer != null) {
			exitTimer.cancel();
		}
		LogUtil.i("Pause!");
		super.pause();

		// The pause time lets resumeGame() charge the time away against the turn timer.
		mPausedTime = System.currentTimeMillis();
		pauseGame();
	}

	@Override
	public void resume() {
		// Block back key handling while resuming
		mResuming = true;

		super.resume();

		// Returning from an interstitial either starts the rematch or pops the screen, and nothing
		// else runs.
		boolean adResume = ScreenManager.getInstance().resumeFromInterAd;
		if (adResume && !Tools.isDesktop()) {
			ScreenManager.getInstance().resumeFromInterAd = false;
			if (mRematch) {
				ScreenManager.getHandler().loadInterstitial();
				doEndOfMatchCallback();
			} else {
				ScreenManager.getInstance().popScreen();
			}

			mResuming = false;
			return;
		}

		// start playing
		Tools.addToPlayingList();

		// Desktop builds skip the resume logic after rejoining the playing list.
		if (Tools.isDesktop()) {
			LogUtil.i("Avoid resume(). Is desktop version.");
			mResuming = false;
			return;
		}

		// reposition chat if it was reduced
		if (mChat.isShrinked()) {
			mChat.enlarge();
		}

		LogUtil.i("Resume!");
		resumeGame();

		mResuming = false;
	}

	/**
	 * Online, pausing off turn counts as abandonment and a bot is requested at once.
	 */
	private void pauseGame() {
		Tools.leavePlayingList();

		ScreenManager.getHandler().showAds(false);
		switch (mMatch.mode) {
		case TWOVSTWO_MULTIPLAYER:
			if (mMatch.isMatchOver()) {
				LogUtil.i("Match is over. Don't send connected message.");
				return;
			}
			if (!mMatch.isUserTurn()) {
				LogUtil.i("I LEFT AND IT WASNT MY TURN");
				sendAbandonMessages();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Online, coming back off turn is a loss. On the user's turn the time away is subtracted.
	 * Example: 20 left and 23 s away gives -3, which makes an automatic move; 26 s away gives -6,
	 * at or below -5, which is a loss.
	 */
	private void resumeGame() {
		ScreenManager.getHandler().showAds(mWithAds);

		switch (mMatch.mode) {
		case TWOVSTWO_MULTIPLAYER:

			if (!mMatch.isUserTurn()) {
				mMatch.userAbandoned = true;
				mMatch.userAbandonNoTurn = true;
				mNotificationsBar.close();
				mResuming = false;
				showEndOfMatch(false);
				return;
			}

			// Set remaining time
			int timeInSec = (int) (System.currentTimeMillis() - mPausedTime) / 1000;
			LogUtil.i("TIME OFF SCREEN: " + timeInSec);
			mRemainingTime = mRemainingTime - timeInSec;
			LogUtil.i("mRemainingTime: " + mRemainingTime);

			if (mRemainingTime < 0) {

				// Check if player couldn't come back after certain
				// amount of time
				if (mRemainingTime <= -5) {
					mMatch.userAbandoned = true;
					mNotificationsBar.close();
					mResuming = false;
					showEndOfMatch(false);
					return;
				}

				// Perform the default action
				mRemainingTime = 0;
				doAutomaticMove();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void dispose() {
		LogUtil.i("dispose() called in gameplay");
		mStage.dispose();
	}

	@Override
	public void processNewScreen() {
		mLoadingModal.close();
		ScreenManager.getInstance().changeScreen(new EndOfGameScreen());
	}

	protected void processMessage(String senderId, String s) {
		try {
			LogUtil.i("ProcessMessage: " + s);
			// The JSON type picks the handler; any parse error is only logged.
			JSONObject json = new JSONObject(s);
			MessageType messageType = MessageType.valueOf(json.getString("type"));
			User currentUserTurn;

			switch (messageType) {
			case SIGNAL:
				doUserSignal(json);
				break;
			case CHAT:
				currentUserTurn = mMatch.getPlayerFromEmail(json.getString("player"));
				processChatMessage(json.getString("value"), currentUserTurn);
				break;
			// CARDS_OK from a client lets the host's deal finish.
			case CARDS_OK:
				LogUtil.i("Finished waiting cards!");
				mWaitingCards = false;
				break;
			case CARDS:
				// Card messages are only cached here; checkDealingCards() parses them once all
				// have arrived.
				mLocalCardsCache.add(s);
				LogUtil.i("Got cards in processing. Cache cards size is: " + mLocalCardsCache.size());
				break;
			case GAME:
				// A player whose game has dealt the new round can play before this one has: the
				// play waits until this game has dealt too (processMultiplayerCards). A play that
				// comes while earlier ones wait here waits behind them (it was run, or dropped as
				// not on turn, before them).
				if (mWaitingCards || mUpdatingDealing || mMatch.endOfRound || !mHeldMessages.isEmpty()) {
					mHeldMessages.add(new String[] { senderId, s });
					return;
				}
				// Unknown senders are ignored.
				User sender = mMatch.getPlayerFromEmail(senderId);
				if (sender == null) {
					LogUtil.remark("NO USER FOUND FOR THIS SENDER: " + senderId);
					return;
				}

				boolean isFromBot = false;
				try {
					if (json.has("bot")) {
						isFromBot = Boolean.valueOf(json.getString("bot"));
						LogUtil.i("GOT A MESSAGE FROM A BOT");
					}
					// Messages from a player this device treats as a bot are ignored unless marked
					// as a bot move.
					if (sender.bot && !isFromBot) {
						LogUtil.remark("User " + sender.profile.emailId
								+ " is a bot for me. Ignore his messages");
						return;
					}
				} catch (Exception e) {
					// ignore
				}
				currentUserTurn = mMatch.getCurrentPlayer();
				LogUtil.i("Current user turn: " + currentUserTurn);
				LogUtil.i("Current user message sender: " + sender);
				LogUtil.i("Flag Executing voice action: " + mExecutingVoice);
				boolean isBotTurn = isFromBot && currentUserTurn.bot;
				// A move plays only if it comes from the player on turn, or is a bot move while a
				// bot is on turn, and the envido modal is closed; otherwise it waits while earlier
				// moves still play out, or is dropped.
				if ((currentUserTurn.equals(sender) || isBotTurn) && !mEnvidoModal.isShowing()) {
					// The talker of a move that is played (a held or dropped one is not): the
					// truco and envido starters are read from it once the call's voice ends.
					mMatch.latestTalker = sender;
					processGameMessage(json.getString("value"));
				} else if (!mMatch.playerMessages.isEmpty() || !mActionMessages.isEmpty() || mStage.getRoot().hasActions()) {
					// This game is still playing out earlier moves (their voices and the turn
					// changes that follow them): the move waits for them (updateMessagesView).
					mHeldMessages.add(new String[] { senderId, s });
				}
				break;
			case CONNECTION:
				currentUserTurn = mMatch.getPlayerFromEmail(json.getString("player"));
				processConnectionMessage(json.getString("value"), currentUserTurn);
				break;
			default:
				break;
			}

		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

    /**
     * Plays another player's sign on their avatar, found by seat position.
     */
    private void doUserSignal(JSONObject object) {
        LogUtil.i("doUserSignal");
        LogUtil.i("object: " + object);
        try {
            User sender = mMatch.getPlayerFromEmail(object.getString("from"));
            Sign sign = Sign.valueOf(object.getString("value"));
            int i = mMatch.getPlayerPosition(sender);
            AvatarSign img = (AvatarSign) GROUP_HUD.findActor("avatar_image_" + i);
            img.doSign(sign);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Closes the waiting modal and any fixed notice, then queues the action like any CPU action.
     */
    private void processGameMessage(String event) {
        if (mLoadingModal.isShowing()) {
            mLoadingModal.close();
        }
        if (mNotificationsBar.isFixed()) {
            mNotificationsBar.close();
        }
        TrucoAction action = TrucoAction.valueOf(event);
        addOpponentMessage(action);
    }

    private void processConnectionMessage(String event, final User sender) {
        ConnectionType type = ConnectionType.valueOf(event);

        switch (type) {
            // Abandonment or a reported win makes the user win, and a reported loss makes the user
            // lose.
            case ABANDONED:
            case ENDED_WIN:
                mMatch.opponentAbandoned = true;
                showEndOfMatch(true);
                break;
            case ENDED_LOST:
                mMatch.userAbandoned = true;
                showEndOfMatch(false);
                break;
            case BOT:
                // BOT messages during a deal are ignored.
                if (mWaitingCards) {
                    LogUtil.i("Got BOT message while dealing. Ignore.");
                    return;
                }

                LogUtil.remark("bot");
                // If the new bot's partner is already a bot, that team has no humans left and the
                // user wins.
                User partner = mMatch.getPartner(sender);
                if (partner.bot) { // both members of that pair are bots now
                    LogUtil.i("User partner is already a bot. Lose match.");
                    mMatch.userAbandoned = false;
                    mMatch.opponentAbandoned = true;
                    showEndOfMatch(true);
                } else {
                    LogUtil.i("GOT NEW BOT MESSAGE, bot now is: " + sender);
                    sender.bot = true;
                    updateUserToBot(sender);
                    mNotificationsBar.close();
                    mNotificationsBar.show(Tools.getString("user_is_bot", sender.profile.getFirstName()));
                    // The user's partner turning into a bot has its cards told in the chat.
                    sendBotCardsMessage(sender);
                    // if it is the new bot's turn, let the CPU play
                    User current = mMatch.getCurrentPlayer();
                    // If the new bot is on turn, the CPU plays after a 3 second stage delay, run
                    // on the render thread.
                    if (sender.equals(current)) {
                        RunnableAction ra = Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.i("WARINING MESSAGE");
                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtil.i("playCPU in BOT action");
                                        playCPU();
                                    }
                                });
                            }
                        });
                        mStage.addAction(Actions.sequence(Actions.delay(3), ra));
                    }
                }

                break;
            case HOST:
                // Only one host at a time: all flags are cleared before the sender is marked.
                for (User u : mMatch.originalUsers) {
                    u.host = false;
                }
                LogUtil.i("GOT NEW HOST MESSAGE, host now is: " + sender);
                sender.host = true;
                if (mMatch.isUser(sender)) {
                    LogUtil.remark("I AM HOST!!!!!");
                    mMatch.iAmHost = true;
                } else {
                    mMatch.iAmHost = false;
                }
                break;
            case FRIEND_REQUEST:
                showIngameFriendRequest(sender);
                break;
            case FRIEND_ACCEPTED:
                sender.isFriend = true;
                mNotificationsBar.show(Tools.getString("friend_request_accepted", sender.profile.getFirstName()));
                break;
            case FRIEND_DENIED:
                mNotificationsBar.show(Tools.getString("friend_request_denied", sender.profile.getFirstName()));
                break;
            case ALIVE:
                // ALIVE is answered privately to the sender, which clears this user's bot flag
                // there.
                JSONObject obj = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.ALIVE_RESPONSE.toString());
                try {
                    obj.put("player", mUser.profile.emailId);
                    obj.put("from", mUser.profile.emailId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // answer the alive check
                sendPrivateMessage(obj, sender.profile.emailId);

                break;
            case ALIVE_RESPONSE:
                // response from bot check
                User u = mMatch.getPlayerFromEmail(sender.profile.emailId);
                LogUtil.i("Updated user " + u + " to non bot.");
                // A reply means the player is alive, so its bot flag is cleared.
                u.bot = false;
                break;
        }

    }

    /**
     * Tells the user's partner's remaining cards in the chat as "rank of suit" phrases; only for
     * the partner and only while more than one human is alive.
     */
    private void sendBotCardsMessage(User player) {
        if (!mMatch.isPartner(player)) {
            return;
        }
        if (mMatch.getAliveUsers() <= 1) {
            return;
        }

        LogUtil.remark("sendBotCardsMessage");

        // tell cards left
        int t = player.countLeftCards();
        // Fills at most three phrases, one per unplayed card; the message key is chosen by the
        // count of cards left.
        String[] replacements = new String[3];
        int i = 0;
        for (Card c : player.getNonPlayedCards()) {
            LogUtil.i("Card: " + c + ", isPlayed: " + c.isPlayed());
            if (c == null) {
                continue;
            }
            replacements[i] = c.rank.value + " " + Tools.getString("of") + " " + c.suit.text;
            LogUtil.i("params[i]: " + replacements[i]);
            i++;
        }
        LogUtil.i("T: " + t);

        if (t > 0) {
            mChat.chater = player;
            String msg = Tools.getString("cards_left_" + t, replacements);
            mChat.addUserRealBubble(msg);
        }
    }

    private void showIngameFriendRequest(final User user) {
        // Accepting adds the friend on a background thread, shows a notice on the render thread
        // when it succeeds, and sends FRIEND_ACCEPTED privately.
        mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object result) {
                mGenericModal.close();
                // add as a friend
                new Thread() {
                    @Override
                    public void run() {
                        // add as friend to redis
                        boolean ok = JedisService.addFriend(mUser.profile.emailId, user.profile.emailId);
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if (ok) {
                                    mNotificationsBar.show(LanguagesManager.getInstance().getString("friend_added", user.profile.getFirstName()));
                                }
                            }
                        });
                    }
                }.start();
                // send accept message to friend
                try {
                    JSONObject obj = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.FRIEND_ACCEPTED.toString());
                    obj.put("player", mUser.profile.emailId);
                    obj.put("from", mUser.profile.emailId);

                    sendPrivateMessage(obj, user.profile.emailId);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        };

        mGenericModal.negativeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object obj) {
                mGenericModal.close();
                // send reject message to friend
                try {
                    JSONObject obj2 = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.FRIEND_DENIED.toString());
                    obj2.put("player", mMatch.getUser().profile.emailId);
                    obj2.put("from", mUser.profile.emailId);

                    sendPrivateMessage(obj2, user.profile.emailId);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        };

        mGenericModal.show(Tools.getString("modal_request_friend_title"), Tools.getString("modal_request_friend_body", user.profile.getFirstName()), Tools.getString("ok"), Tools.getString("reject"));

    }

    private void processChatMessage(String message, User sender) {
        Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
        // With chat enabled, messages play a sound and show as bubbles; with it disabled the room
        // is told once.
        boolean play_chat = prefs.getBoolean("prefs_chat", true);
        if (play_chat) {
            playFx("message_received");

            mChat.chater = sender;
            mChat.addOpponentRealBubble(message);
        } else if (!mSentChatDisabled) {
            JSONObject obj = JSONUtils.getObject(MessageType.CHAT, Tools.getString("chat_disabled_opp"));
            try {
                obj.put("player", mUser.profile.emailId);
                obj.put("from", mUser.profile.emailId);
                sendRoomMessage(obj);
            } catch (Exception e) {
            }
            mSentChatDisabled = true;
        }
    }

    private void turnOffTimers() {
    }

    /*** DEALING **/
    // send cards to mate
    private void dealMultiplayerCards() {
        // Starts an online deal: the loading modal and dealing timer start, and the host deals and
        // sends each original user's cards to the room, adding 5 seconds to its deadline. Clients
        // only wait for the cards.
        LogUtil.remark("deal Multiplayer Cards");
        turnOffTimers();
        mWaitingCards = true;
        mUpdatingDealing = true;
        mLoadingModal.show(Tools.getString("dealing"));
        // start the dealing timeout
        startDealingTimer();
        if (mMatch.iAmHost) {
            LogUtil.i("User is HOST");
            LogUtil.i("User is dealing...");
            Deck.getInstance().dealCards(mMatch);
            logCards();
            // deal to everyone
            final Array<JSONObject> l = new Array<JSONObject>();
            // Each CARDS message carries the recipient's email in "player" so every client can
            // assign all hands.
            for (User u : mMatch.originalUsers) {
                try {
                    JSONObject obj = getJsonObjectCards(u.cards);
                    obj.put("player", u.profile.emailId);
                    l.add(obj);
                } catch (Exception e) {

                }
            }
            // send cards to users
            LogUtil.i("Sending ALL cards to users. Sender is: " + mUser.profile.emailId);
            for (JSONObject obj : l) {
                sendRoomMessage(obj);
            }
            mRemainingDealingTime = mRemainingDealingTime + 5;

        } else {
            LogUtil.i("User is NOT HOST");
            LogUtil.i("User is NOT dealing.");
        }
    }

    private void processMultiplayerCards() {
        LogUtil.i("processMultiplayerCards()");
        try {
            // host never executes this code
            if (!mMatch.iAmHost){

                // Clients parse every cached hand, then send CARDS_OK privately to the host.
                for (String msg : mLocalCardsCache){
                    JSONObject json = new JSONObject(msg);
                    processGameCards(json);
                }

                // send ok message to host
                LogUtil.i("Got cards!!");
                JSONObject okMessage = JSONUtils.getObject(MessageType.CARDS_OK, "");
                okMessage.put("from", mMatch.getUser().profile.emailId);
                sendPrivateMessage(okMessage, getHost().profile.emailId);
            }
            // Posted to the render thread: clears the deal flags, stops the timer, shows the hand
            // and replays moves held during the deal.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    mMatchCoulntStart = false;
                    mUpdatingDealing = false;
                    mWaitingCards = false;
                    mDealingTimer.stop();
                    mLoadingModal.close();

                    doDeal();
                    processHeldMessages();
                }
            });
        } catch (Exception e) {
            LogUtil.i(e);
            // On failure, the timer stops and the modal closes, but the deal flags stay set.
            mMatchCoulntStart = false;
            mDealingTimer.stop();
            mLoadingModal.close();
        }

    }

    // invoked from Multiplayer
    private void processGameCards(JSONObject object) throws JSONException {
        // Builds a player's hand from the first three "SUIT_RANK" strings, resets their played and
        // envido flags, names them card_one to card_three, and recomputes flor, envido and truco
        // values.
        JSONArray ja = new JSONArray(object.getString("value"));
        ArrayList<Card> cards = new ArrayList<Card>();
        Card card;
        for (int i = 0; i < ja.length(); i++) {
            if (i <= 2) { // only the first three cards are taken
                String card_name = ja.getString(i);
                String[] split = card_name.split("_");
                card = Deck.getInstance().findCard(CardSuit.valueOf(split[0]), CardRank.valueOf(split[1]));
                card.playedInHand = 0;
                card.isPartOfEnvido = false;
                switch (i) {
                    case 0:
                        card.cardNumber = "card_one";
                        break;
                    case 1:
                        card.cardNumber = "card_two";
                        break;
                    case 2:
                        card.cardNumber = "card_three";
                        break;
                }
                cards.add(card);
            }
        }
        // find player and add cards
        User player = mMatch.getPlayerFromEmail(object.getString("player"));
        LogUtil.i("processGameCards for: " + player.profile.emailId);
        player.cards = cards;
        player.calculateFlor();
        player.calculateEnvido();
        player.calculateTruco();

    }

    /**
     * Starts timer to check if cards were received.
     */
    private void startDealingTimer() {
        LogUtil.i("************** startDealingTimer() **************");
        // Ticks every second starting now; the task clears itself once cards have arrived.
        mMatch.matchCoulntStart = false;
        mRemainingDealingTime = 30;
        mDealingTimer = new Timer();
        Timer.Task task = new Timer.Task() {
            @Override
            public void run() {
                LogUtil.i("mRemainingDealingTime: " + mRemainingDealingTime);
                /* if cards were dealt, stop */
                if (!mWaitingCards) {
                    mDealingTimer.clear();
                    return;
                }

                // Deadline steps at exactly 0 and -10, matching the two halves of the client alive
                // check.
                if (mRemainingDealingTime == 0 || mRemainingDealingTime == -10) {
                    dealingTimeIsOver();
                }

                mRemainingDealingTime--;
            }
        };
        mDealingTimer.scheduleTask(task, 0, 1);
    }

    /**
     * Clients check who is alive at 0 and act at -10. The host gives up: unless a modal is already
     * showing, the match could not start, abandonment messages go out and the user is shown as
     * winner.
     */
    private void dealingTimeIsOver() {
        LogUtil.i("dealingTimeIsOver()");
        // for clients, check if we can seguir
        if (!mMatch.iAmHost) {
            if (mRemainingDealingTime == 0) {
                checkOpponentsAlive();
            }
            if (mRemainingDealingTime == -10) {
                finalizeAliveChecks(true);
            }
            return;
        }
        // for host, end timer and send messages
        mDealingTimer.stop();
        mDealingTimer.clear();
        if (mNotificationsBar.isShowing()) {
            mNotificationsBar.close();
        }
        if (mGenericModal.isShowing() || mEofMatchModal.isShowing()) {
            LogUtil.i("Modals are showing. Ignore dealing time over.");
            mLoadingModal.close();
            return;
        }
        mMatch.matchCoulntStart = true;
        // The abandonment is put on the user only when disconnected.
        if (JedisService.isShotConnected()) {
            mLoadingModal.close();
            mMatch.userAbandoned = false;
        } else {
            mMatch.userAbandoned = true;
        }
        mLoadingModal.close();
        sendAbandonMessages();
        showEndOfMatch(true);
    }

    /**
     * Starts at most one short-lived thread that takes one queued multiplayer message, waits 4
     * seconds when the envido modal shows or a MAZO arrives during a fold before envido, posts it
     * to the render thread and restarts the truco service if it stopped.
     */
    public void runMainThread() {
        if (mCheckingMessages) {
            LogUtil.i("******** Already running main gameplay thread. Avoid start of thread.");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                LogUtil.i("Gameplay thread started.");
                mCheckingMessages = true;
                try {
                    if (!mEnvidoModal.isShowing() && !LocalCache.multiplayerGameplayQueue.isEmpty()) {
                        final String value = LocalCache.multiplayerGameplayQueue.poll();

                        /**
                         * If the envido modal is showing, or a MAZO comes in while folding before the envidos,
                         * wait before processing the message.
                         * */
                        if (mEnvidoModal.isShowing()) {
                            LogUtil.i("SLEEEEEEEEEEEEEEEPING 1");
                            Thread.sleep(4000);
                        } else {
                            JSONObject obj = new JSONObject(value);
                            MessageType type = MessageType.valueOf(obj.getString("type"));
                            if (MessageType.GAME.equals(type)) {
                                TrucoAction action = TrucoAction.valueOf(obj.getString("value"));
                                if (TrucoAction.MAZO.equals(action) && mMatch.isFoldBeforeEnvidos()) {
                                    LogUtil.i("SLEEEEEEEEEEEEEEEPING 2");
                                    Thread.sleep(4000);
                                    LogUtil.i("End sleeeping 2. Procesing MAZO now...");
                                }
                            }
                        }
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                processMessage("", value);
                            }
                        });
                    }
                    // Pauses half a second before checking the service.
                    Thread.sleep(500);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                if (!ScreenManager.getTrucoService().isRunning()) {
                    LogUtil.i("MAIN SERVICE THREAD WAS NOT RUNNING...RESTART.");
                    ScreenManager.getTrucoService().start();
                }
                mCheckingMessages = false;
                LogUtil.i("######### Gameplay thread stopped.");
            }
        }.start();
    }

    /**
     * Copies the fields the protocol uses from an org.json object into a minimal-json object and
     * sends it privately; any error is ignored.
     */
    private void sendPrivateMessage(JSONObject object, String player) {
        // to json object
        try {
            JsonObject obj = Json.object();
            obj.set("type", object.getString("type"));
            obj.set("value", object.getString("value"));
            if (object.has("data")) {
                obj.set("data", object.getString("data"));
            }
            if (object.has("from")) {
                obj.set("from", object.getString("from"));
            }
            if (object.has("player")) {
                obj.set("player", object.getString("player"));
            }
            JedisService.shot.userSend(player, obj);
        } catch (Exception e) {
        }

    }

    /**
     * Same copy as sendPrivateMessage() plus the "bot" field, sent to the room named by
     * listenMessages(); errors are logged.
     */
    private void sendRoomMessage(JSONObject object) {
        LogUtil.i("sendRoomMessage()");
        LogUtil.i("object: " + object);
        // to json object
        try {
            JsonObject obj = Json.object();
            obj.set("type", object.getString("type"));
            obj.set("value", object.getString("value"));
            if (object.has("data")) {
                obj.set("data", object.getString("data"));
            }
            if (object.has("from")) {
                obj.set("from", object.getString("from"));
            }
            if (object.has("player")) {
                obj.set("player", object.getString("player"));
            }
            if (object.has("bot")) {
                obj.set("bot", object.getString("bot"));
            }

            JedisService.shot.roomSend(ROOM_NAME, obj);

        } catch (Exception e) {
            LogUtil.i("ERROR: " + e);
        }

    }

    /**
     * The screen is last in the input multiplexer; these return false so input is left to the
     * stages, and only keyUp handles the back key.
     */
    @Override
    public boolean keyDown(int keycode) {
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

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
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

    @Override
    public void showFriendRequest(Profile opponent) {
    }

    @Override
    public void showTournyFriendRequest(Profile opponent) {
    }

    @Override
    public void cancelFriendRequest(Profile opponent) {
    }

    @Override
    public void resize(int w, int h) {
    }

    /**
     * Typed characters are reported as consumed.
     */
    @Override
    public boolean keyTyped(char character) {
        return true;
    }
}
