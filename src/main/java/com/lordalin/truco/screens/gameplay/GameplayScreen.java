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

/**
 * Extends BaseScreen and also implements the libGDX InputProcessor, so this screen can be
 * registered to receive raw touch and key events directly.
 */
public class GameplayScreen extends BaseScreen implements InputProcessor {
    /**
     * These scale and position fields are public static and not final, so every instance shares
     * them. A value set by one screen stays in place for the next one until it is overwritten.
     */
    public static float BASE_SCALE = 1.0f;
    public static float CARDS_SCALE = 1.0f;
    /**
     * Cards on the table use their own scale, separate from CARDS_SCALE for cards in hand. Both
     * start as ordinary mutable values.
     */
    public static float CARDS_TABLE_SCALE = 0.65f;
    /**
     * No initializer is given, so these start at 0f until they are assigned. Positions are kept
     * per card slot, for the X and Y of cards one, two and three.
     */
    public static float INITIAL_X_CARD_ONE;
    public static float INITIAL_X_CARD_THREE;
    public static float INITIAL_X_CARD_TWO;
    public static float INITIAL_Y_CARD_ONE;
    public static float INITIAL_Y_CARD_THREE;
    public static float INITIAL_Y_CARD_TWO;
    /**
     * This static flag starts false and is shared by all instances. It is separate from the
     * per-instance mOrejeo field.
     */
    public static boolean INIT_OREJEO;
    /**
     * DEAL_SPEED is the only public constant here, so other classes can read it but not reassign
     * it.
     */
    public static final float DEAL_SPEED = 0.3f;

    /**
     * The arrival timeout and the dealing waiting time are whole numbers, while the main and mic
     * delays are fractional floats. Keep these types in mind wherever they are mixed.
     */
    private static final int MAX_TIMEOUT_OPP_ARRIVAL = 20;
    private static final float MAIN_DELAY = 0.5f;
    private static final int DEALING_WAITING_TIME = 30;
    private static final float DEFAULT_MIC_DELAY = 1.5f;
    /**
     * Public and mutable, so code outside this class can change the remaining time directly.
     */
    public int mRemainingTime;

    /**
     * Final, so the HUD stage and the invisible overlay are bound once and never replaced for the
     * life of the screen.
     */
    private final SingleTouchStage mHUDStage;
    private final OverlayerActor mInvisibleRect;
    private int mTimesPaused;
    private int mRemainingDealingTime;
    /**
     * These fields have package-private access, so other classes in the gameplay package can read
     * and write them.
     */
    Timer.Task exitTimer;
    boolean tournamentExit, firstTime;
    private float deltaSumPlaying;
    private float deltaSumPlayingOne;
    private float deltaSum;
    private float deltaSumStage;
    private float deltaSumLatency;
    private float deltaSumDealing;
    private boolean isRed, isGreen;
    private int timoutOppArrival;
    private Timer mDealingTimer;
    private boolean mProcessedOpponentPlaying;
    private boolean mWaitingCards;
    private long mPausedTime;
    private boolean mUpdatingDealing;
    private boolean mFriendRequestSent;
    /**
     * Despite the upper-case names, these groups and colours are per-instance fields, not
     * constants.
     */
    private Group GROUP_TABLE, GROUP_CARDS, GROUP_HUD;
    private Callback<Object> mCallbackEnvidoOpponent, mCallbackEnvidoUser,
            mCallbackFlorOpponent, mCallbackFlorUser;
    private BaseMenu mBaseMenuBar;
    private TournamentData mOppTournamentData;
    private EnvidoMenuBar mEnvidoMenuBar;
    private boolean mOrejeo;
    private DealModal mDealModal;
    private CPUInfoModal mCPUInfoModal;
    private boolean mRematchCancelled;
    private ArrayList<TrucoAction> mActionsSending;
    private RectActor mBlackRect;
    protected boolean mInterAd;
    private boolean mWithAds;
    private Stage mStage;

    private boolean mMatchCoulntStart;
    private String mVoiceFile;
    private long mVoiceLength;
    private long mVoiceTimer;
    protected boolean mCheckingMessages;
    protected boolean mExecutingSpeech;
    /**
     * Public array: callers can replace the reference or change its elements, so its contents are
     * not guarded by this class.
     */
    public String[] mLocalCardsCache;
    protected boolean mAreFriends;

    private boolean mIsLandscape;
    private User mUser;
    private EndOfMatchModal mEofMatchModal;
    private User mOpponent;
    private String mCachedName;
    private ArrayList<ImageCard> mOpponentImageCards;
    private Match mMatch;
    private ArrayList<ActionMessage> mActionMessages;
    private boolean mGozarActionFlag;
    private ResponseMenuBar mResponseMenuBar;
    private FlorMenuBar mFlorMenuBar;
    private TextureRegionDrawable mGreenFrameRegion;
    private TextureRegionDrawable mRedFrameRegion;
    private LoadingModal mLoadingModal;
    private TextureRegionDrawable mYellowFrameRegion;
    private Color YELLOW_COLOR;
    private Color RED_COLOR;
    private Color GREEN_COLOR;
    private Image mBackgroundImage;
    private GenericModal mAdsModal;
    private Opponent mOpponentImage;
    private Image mTableImage;
    private Notes mNotes;
    private SmokeActor mSmokeActor;
    private int mCountDeals;
    private ImageCard mCardUserTwo;
    private ImageCard mCardUserThree;
    private ImageCard mCardUserOne;
    private float mTableY;
    private NotificationsBar mNotificationBar;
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
    private int mAutomaticMoves;
    private boolean mActionCardOn;
    private boolean mOpponentPlaying;
    private Thread mDealThread;
    private boolean mAppCrashed;
    private Group mMessageGroup;
    private Label mPhraseLabel;
    private boolean mUserDisconnected;

}
