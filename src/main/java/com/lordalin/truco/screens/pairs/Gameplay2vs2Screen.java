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

public class Gameplay2vs2Screen extends BaseScreen implements InputProcessor {

    public static float CARDS_SCALE = 1;
    public static float BASE_SCALE = 1;

    protected boolean mRematch;

    private static final int DEALING_WAITING_TIME = 30;

    private int mRemainingDealingTime;

    private Timer mDealingTimer;

    private Image mTableImage;

    private Image mBlackRect;

    private final SignalMenu mSignMenu;


    private Group mMessageGroup;
    private Group GROUP_TABLE;

    private Group GROUP_CARDS;


    private Group GROUP_HUD;

    private Color YELLOW_COLOR;
    private Color RED_COLOR;
    private Color GREEN_COLOR;

    private Stage mStage;
    private final Stage mKeyStage;

    private NotificationsBar mNotificationsBar;

    // Menu items
    private ResponseMenuBar mResponseMenuBar;
    private EnvidoMenuBar mEnvidoMenuBar;
    private FlorMenuBar mFlorMenuBar;
    public YesNoMenuBar mYesNoMenuBar;
    private BaseMenu mBaseMenuBar;



    private TrucoAction nextAction;


    private GenericModal mGenericModal;

    private LoadingModal mLoadingModal;

    private EnvidoModal mEnvidoModal;

    private DealModal mDealModal;


    // End of match modal
    private EndOfMatchModal mEofMatchModal;


    private String objectBeingSent;

    public static float INITIAL_X_CARD_ONE;

    public static float INITIAL_Y_CARD_ONE;
    public static float INITIAL_X_CARD_TWO;
    public static float INITIAL_Y_CARD_TWO;
    public static float INITIAL_X_CARD_THREE;
    public static float INITIAL_Y_CARD_THREE;

    public static float CARDS_TABLE_SCALE = 0.35f;
    public static final float DEAL_SPEED = 0.3f;



    private final TableGame mTableGame;
 
    private boolean mOrejeo;

    private Callback<Object> mCallbackFlorOpponent;
    private Callback<Object> mCallbackFlorUser;
    private Callback<Object> mCallbackEnvidoOpponent;
    private Callback<Object> mCallbackEnvidoUser;


    private float deltaSum;

    private boolean mIsLandscape;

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

    private ArrayList<ImageCard> mOpponentImageCards;

    private int mAutomaticMoves;

    public Queue<String> mLocalCardsCache;

    private TextureRegionDrawable mGreenFrameRegion;

    private TextureRegionDrawable mYellowFrameRegion;

    private float deltaSumDealing;

    private boolean mUpdatingDealing;

    private boolean mWithAds;

    private static final float MAIN_DELAY = 0.5f;

    public static boolean INIT_OREJEO;

    private boolean mDelayMessage;
    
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

    private boolean mBotMsg;

    private int mRemainingTime;

    private boolean checkTrucoInSecond;

    private Chat22 mChat;

    private boolean mRematchCancelled;

    private boolean mOpponentPlaying;

    private UserInfoModal mUserInfoModal;

    //Exit button
    Timer.Task exitTimer;

    
    private ArrayList<ActionMessage> mActionMessages;
    private boolean mShowingEndOfRound;
    
    private boolean mMatchCoulntStart;

    private boolean mExecutingVoice;
    private String mVoiceFile;
    private long mVoiceLength;
    private long mVoiceTimer;
    private boolean mSentChatDisabled;

    private boolean mAppCrashed;

    private boolean mWaitingCards;

    private CPUInfoModal mCPUInfoModal;

    private int MAX_TIMEOUT_OPP_ARRIVAL = 20;
    
    boolean firstTime = true;

    private ArrayList<String> mFriendRequestsSent = new ArrayList<String>();

    private String ROOM_NAME;

    private int timoutOppArrival;

    private boolean isAutomaticTruco;

    private float deltaSumLatency;

    private boolean mProcessedOpponentPlaying;

    private boolean mCheckingMessages;
    
    /**
     * Subscribes to private and room messages and checks the Playing tag. It does nothing outside
     * 2vs2 multiplayer, without Shot, or without a table, because the room name comes from the
     * table id.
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
        
        // Reset before the tag query so the callback alone decides whether all players are
        // present.
        mOpponentPlaying = false;

        JedisService.shot.tagList(Tag.Playing, new Shot.Callback() {
            @Override
            public void call(JsonValue result) {
                LogUtil.i("Tag.Playing called");
                int ct = 0;
                // Counts listed members that belong to this match. Once the count equals the
                // number of match users, the flag is set and the tag list is left. The flag check
                // at the top of the loop stops counting after that.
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
     * Builds the whole table. Order matters: menus are created before setupPlayers and the modals,
     * the notifications bar before the sign menu uses it, and the hand and groups before deal().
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
        
        // Hooks the one-second turn timer into the stage's act loop. The fractional delta is
        // dropped at reset, so a tick can come slightly later than one second.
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

        // In portrait the cameras are rotated 90 degrees so the game still draws in landscape.
        // Width and height are swapped to match, and from then on the screen is treated as
        // landscape.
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

        BASE_SCALE = 0.89f;
        CARDS_SCALE = 0.75f;

        INIT_OREJEO = prefs.getBoolean("prefs_orejeo", false); // We need to adjust the orejeo back to the last setting

        // Load the deck
        Deck.getInstance().loadDeck();

        mOpponentImageCards = new ArrayList<ImageCard>();
        
        Profile prof = Profile.getProfile();

        int points = prof.toThirty ? 30 : 15;
        boolean envido = Profile.getProfile().flor;

        // A table's settings override the profile's target points (30 or 15) and flor choice.
        if (mTableGame != null) {
            // The table's settings take precedence
            points = mTableGame.toThirty ? 30 : 15;
            envido = mTableGame.withFlor;
        }

        mMatch = new Match(points, envido, mode);
        mMatch.originalUsers = new ArrayList<User>();
        // Keeps a separate list of the users as passed in. mMatch.users below holds the list
        // itself.
        for (User u : users) mMatch.originalUsers.add(u);
        mMatch.region = region;
        mMatch.iAmHost = iAmHost;
        mMatch.gameplayMusic = Tools.getGameplayMusicName();
        mMatch.tableGame = tableGame;
        mActionMessages = new ArrayList<ActionMessage>();
        mMatch.gameState2vs2 = null;
        
        // Only 2vs2 tours keep a GameState2vs2. Its saved scores are restored further down.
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
            // Special actions start empty for every player in each new match.
            u.specialActions = new ArrayList<>();
        }

        mUser = mMatch.getUser();

        if (Tools.isMultiplayer2vs2(mode)) accomodateUsers();

        // The partner CPU has its lying and fishing rates set to zero and a very passive style.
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
        
        Vector3 originBottom = new Vector3(0, 0, 0);
        mStage.getCamera().unproject(originBottom);

        // In portrait the rotated camera moves the visible origin, so actors are offset by the
        // unprojected bottom-left corner.
        if (!Tools.isLandscape()) {
        	mDephaseX = originBottom.x;
        	mDephaseY = originBottom.y;
        }
        
        mTableImage.setScaleX(1.36f);
        mTableImage.setPosition(mDephaseX, mDephaseY + mHeight - mTableImage.getHeight() * BASE_SCALE + Tools.getScreenPixels(100));
        mTableImage.setName("table_image");
        GROUP_TABLE.addActor(mTableImage);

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

        addMenus();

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

        createModals();    

        mSignMenu.notiBar = mNotificationsBar;

        GROUP_HUD.addActor(mUserHand);
        GROUP_HUD.addActor(mWeLabel);
        GROUP_HUD.addActor(mTheyLabel);
        GROUP_HUD.addActor(mPardaLabelOne);
        GROUP_HUD.addActor(mPardaLabelTwo);

        mHand = new Hand(mStage, GROUP_CARDS, CARDS_SCALE, mMatch);

        mStage.addActor(GROUP_CARDS);
        mStage.addActor(GROUP_HUD);
        
        Group actionGroup = new Group();
        mStage.addActor(actionGroup);

        // Show the chat area
        mChat = new Chat22(mKeyStage, mStage, actionGroup, mMatch, mNotificationsBar);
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
        
        if (mMatch.gameState2vs2 != null) {
            // Restore the tour scores
            mUser.points = mMatch.gameState2vs2.pointsUser;
            mMatch.getPlayer(1).points = mMatch.gameState2vs2.pointsOpponent;
            updateViewPoints();
        }
        
        mFirstTime = true;

        // Start the GAMEPLAY deal
        deal();
        
        // Set the chat to the MATCH object
        mMatch.chat = mChat;

        mSignMenu.toFront();

        checkFriends();
    }

    /**
     * The message is turned into a String on the calling thread. processMessage then runs on the
     * rendering thread through postRunnable, so it can safely touch scene actors.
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
     * Each remote player's friendship lookup runs on its own thread, so the network call does not
     * block rendering. A non-null rank means the player is in the user's friends sorted set.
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
     * Runs once per second while the stage acts. mRemainingTime counts down through zero into
     * negative values, and each negative second drives a later stage of disconnect handling in
     * timeOver(). Nothing ticks at end of round or match, while cards are awaited, after a crash,
     * or outside 2vs2 multiplayer.
     */
    private void processTimer() {
        if (mEofMatchModal.isShowing() || mMatch.endOfMatch ||
                mWaitingCards || mMatch.endOfRound || !Tools.isMultiplayer2vs2(mMatch.mode) ||
                mAppCrashed) return;

        int position = mMatch.getPlayerPosition(mMatch.getCurrentPlayer());
        Label timerLabel = (Label) GROUP_HUD.findActor("timer_label_player_" + position);

        // Positive values are the normal turn countdown shown beside the current player's seat.
        if (mRemainingTime > 0) {
            timerLabel.setText(String.valueOf(mRemainingTime));

            // The warning beep sounds only for the last five seconds (5 down to 1) and only on the
            // local user's own turn.
            if (mRemainingTime == 5 || mRemainingTime == 1 || mRemainingTime == 2 || mRemainingTime == 3 || mRemainingTime == 4) {
                if (mMatch.isUserTurn()) SoundsPlayer.getInstance().playSound("beep");
            }
        }
        
        else {
            // Zero is written once so the label reads 0. Negative values are never displayed; from
            // then on only timeOver() acts.
            if (mRemainingTime == 0) {
                timerLabel.setText(String.valueOf(mRemainingTime));
            }
            timeOver();
        }

        // The decrement happens after the checks, so timeOver() sees 0 on the first expired tick,
        // then -1, -2 and so on.
        mRemainingTime--;
    }

    /**
     * Escalates by how far mRemainingTime has gone below zero. At 0 the local user's turn is
     * played automatically. From -1 to -5 nothing happens. From -8 to -19 a lost-signal countdown
     * is shown. At -20 the stalled player is turned into a bot, or the local user loses if not
     * connected. At -30 and -40 a non-host runs alive checks.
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

        // This gives a grace period of -1 to -5 before any notice is shown. At -6 and -7 only the
        // bar is brought to the front.
        if (mRemainingTime < 0 && mRemainingTime > -6) {
            // Ignore the first 5 secs
            LogUtil.i("Ignore  timeOver() for the first 5 secs");
            return;
        }

        mNotificationsBar.toFront();

        if (mRemainingTime < -7 && mRemainingTime > -20) {
            // Counts down to the -20 cutoff. For example, -8 gives 12 and -19 gives 1.
            int value = Math.abs(-20 - mRemainingTime);
            
            String text;
            
            // When connected, the wait is blamed on the current remote player. Otherwise the local
            // user's own signal is reported.
            if (connected && !mMatch.getCurrentPlayer().equals(mMatch.getUser())) {
                text = Tools.getString("opponent_signal_lost", mMatch.getCurrentPlayer().profile.getFirstName(), value);
            }
            else {
                text = Tools.getString("user_signal_lost", value);
            }
    
            // Updating a bar that is already showing keeps one message ticking, instead of
            // reopening it every second.
            if (mNotificationsBar.isShowing()) {
                mNotificationsBar.updateText(text);
            }
            else {
                mNotificationsBar.fixedShow(text);
            }            
        }

        // Reached only once per stall because the counter keeps decreasing. While connected, the
        // current player is handed over via doHosts; while disconnected, the local user is marked
        // as having abandoned.
        if (mRemainingTime == -20) {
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

        // Only non-hosts check whether the others are alive. The first check is at -30 and the
        // outcome is finalized ten ticks later at -40.
        if (!mMatch.iAmHost) {
            if (mRemainingTime == -30) checkOpponentsAlive();
            if (mRemainingTime == -40) finalizeAliveChecks(false);
        }
    }


}
