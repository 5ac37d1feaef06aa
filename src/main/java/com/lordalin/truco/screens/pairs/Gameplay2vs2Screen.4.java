package com.lordalin.truco.screens.pairs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.ActionMessage;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.Chat22;
import com.lordalin.truco.model.Hand;
import com.lordalin.truco.model.ImageCard;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.BaseMenu;
import com.lordalin.truco.model.menu.BaseMenuBar;
import com.lordalin.truco.model.menu.BaseMenuFlorBar;
import com.lordalin.truco.model.menu.EnvidoMenuBar;
import com.lordalin.truco.model.menu.FlorMenuBar;
import com.lordalin.truco.model.menu.ResponseMenuBar;
import com.lordalin.truco.model.menu.YesNoMenuBar;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.EnvidoModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.SpeechUtils;
import com.lordalin.truco.utils.Tools;
import org.json.JSONObject;

public class Gameplay2vs2Screen extends BaseScreen implements InputProcessor {

    public static float CARDS_SCALE = 1f;

    private ImageCard mCardUserOne;
    private ImageCard mCardUserTwo;
    private ImageCard mCardUserThree;

    private boolean mOrejeo;

    private float mHeight;
    private float mWidth;

    private Stage mStage;
    private Group GROUP_HUD;
    private Hand mHand;

    private Match mMatch;
    private User mUser;
    private Chat22 mChat;

    private BaseMenu mBaseMenuBar;
    private ResponseMenuBar mResponseMenuBar;
    private EnvidoMenuBar mEnvidoMenuBar;
    private FlorMenuBar mFlorMenuBar;
    public YesNoMenuBar mYesNoMenuBar;
    private NotificationsBar mNotificationsBar;
    private boolean mIsLandscape;
    private EnvidoModal mEnvidoModal;
    private Callback<Object> mCallbackFlorUser;
    private Callback<Object> mCallbackEnvidoUser;

    private float mDephaseX;
    protected boolean mRematch;
    private long mVoiceLength;
    private long mVoiceTimer;
    Timer.Task exitTimer;
    private boolean mWithAds;
    private boolean mBotMsg;
    private boolean mDelayMessage;
    private int mRemainingTime;

    @Override
    protected void closeScreen() {
        stopEffects();
        this.mRematch = false;
        SoundsPlayer.getInstance().pauseGameplayMusic();
        ScreenManager.getHandler().showAds(false);
        if (!Tools.showAds()) {
            exit();
        } else {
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
                // No interstitial is shown on this path, so the resume flag is cleared.
                ScreenManager.getInstance().resumeFromInterAd = false;
                exit();
            }
        }
    }
    private void exit() {
        ScreenManager.getInstance().popScreen();
    }

    private void addMenus() {

        BaseMenu.updateBaseY(mWithAds);

        if (this.mMatch.withFlor) {
            this.mBaseMenuBar = new BaseMenuFlorBar(mStage, mMatch, GROUP_HUD, mWithAds);
        } else {
            this.mBaseMenuBar = new BaseMenuBar(mStage, GROUP_HUD, mWithAds, mMatch);
        }
        mBaseMenuBar.callback = new Callback<Object>() {
            @Override
            public void onCallback(Object response) {

                // Every menu callback drops the tap while an earlier message is still being sent,
                // so actions cannot interleave.
                if(JedisService.isSendingMessage) {
                    LogUtil.i("Another message is being sent. Wait.");
                    return;
                }

                TrucoAction action = (TrucoAction)response;

                // ENVIDO only opens the envido submenu; the actual call is made from that submenu.
                // It is also let through after the match is over, unlike the other actions.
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

    protected void dragStopped(InputEvent event, float x, float y, boolean reset) {

        if (mMatch.endOfRound) {
            LogUtil.i("Forcing exit in dragStopped!!!!");
            return;
        }

        Actor actor = event.getListenerActor();

        // Drops the drop while a 2vs2 message is still in flight or the envido modal is open, so a
        // card can't be played over a pending action; the card goes back to its slot.
        if ((Tools.isMultiplayer2vs2(this.mMatch.mode) && !JedisService.isShotConnected()) || mEnvidoModal.isShowing()) {
            //Redis is sending a previous message. Card callbacks shouldn't occur.
            LogUtil.i("Redis is sending a previous message. Wait...");
            placeCardInOriginalPosition(actor);
            return;
        }

        Group group = (Group) actor;
        Card c = this.mUser.getCardFromRegion(group);
        // Unknown regions and cards already played in this hand (playedInHand above zero) are
        // ignored, so a card can't be played twice.
        if (c == null || c.playedInHand > 0) {
            return;
        }

        // A card counts as played once its reference point passes baseScreen. In portrait that
        // point is a quarter of the card's scaled height above its y; in landscape it is the
        // midpoint and the line is half the screen height.
        float baseScreen = Tools.getScreenPixels(530);
        float currentCard = actor.getY() + actor.getHeight() * CARDS_SCALE / 4;
        if (mIsLandscape) {
            baseScreen = mHeight / 2;
            currentCard = actor.getY() + actor.getHeight() * CARDS_SCALE / 2;
        }
        LogUtil.i("BASE: " + currentCard);

        // The raw pointer position is in screen pixels with y pointing down, so it is unprojected
        // into stage coordinates before it is compared with mWidth.
        Vector3 touch = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
        mStage.getCamera().unproject(touch);

        boolean validUp = false;
        // reset forces the play even when the card did not pass the line. Every turn and round
        // check below still has to pass.
        if(currentCard > baseScreen || reset) {
            if (!mResponseMenuBar.isShowing()) {
                if (this.mMatch.isUserTurn() && !this.mMatch.isOver() && !this.mMatch.checkEndOfRound()) {
                    if (!mOrejeo && !mMatch.endOfRound) {
                        // In landscape only a drop on the left half of the screen plays the card.
                        if (!mIsLandscape || (mIsLandscape && touch.x < (mWidth / 2))) {
                            validUp = true;
                            doActionCardUser(group);
                        }
                    }
                }
            }
        }

        // A rejected drop reopens the fanned cards while orejeo is active; otherwise the card
        // slides back.
        if (!validUp) {
            if (mOrejeo) {
                this.openCards();
            } else {
                placeCardInOriginalPosition(actor);
            }
        }
    }

    /**
     * Applies the local player's menu action. In 2vs2 it is published to the room first, then
     * replayed locally: voice, action history, chat bubble and the per-action turn changes.
     */
    protected void doActionMenuUser(TrucoAction action) {

        // Cleared on every action so a forced flor prompt does not carry over to the next menu.
        this.mEnvidoMenuBar.forceFlor = false;

        if (mNotificationsBar.isFixed()) {
            mNotificationsBar.close();
        }

        mBotMsg = false;

        //Make sure no envido is allowed after a faltaenvido has been called
        if (this.mMatch.isActionEnvido(action)) {
            boolean isDisabled = this.mMatch.isActionTalked(TrucoAction.FALTAENVIDO);
            if (isDisabled) {
                return;
            }
        }

        if (Tools.isMultiplayer2vs2(mMatch.mode)) {
            // Without a live connection the action is dropped entirely, before any local state
            // changes, so players do not drift apart.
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

        mVoiceLength = SpeechUtils.playVoice(this.mMatch, action, false);
        mVoiceTimer = System.currentTimeMillis();

        this.mMatch.lastActionUser = this.mUser;
        this.mMatch.trucoActions.add(action);

        if (!this.mMatch.isActionCard(action)) {
            this.mChat.chater = this.mMatch.getUser();
            this.mChat.addUserBubble(ActionMessage.getStBasicPhrase(action), false);
        }

        hideMessageView();

        switch (action) {
            case TRUCO:
            case RETRUCO:
            case VALECUATRO:
                // Only the first truco call sets trucoStarter; RETRUCO and VALECUATRO keep whoever
                // opened the truco.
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

                // QUIERO answers whichever of envido, flor or truco was called last, so the branch
                // depends on the most recent of those actions.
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
                    // Turns pass back only when someone else opened the truco. If this user opened
                    // it, the turn stays and mDelayMessage is set instead.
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

                // NOQUIERO routes through the envido or flor callbacks with a null result; a
                // declined truco scores through updateTrucoPoints.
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

                // Sets florStarter only if none is set yet: first the open truco caller, then the
                // open envido caller, or this user if this is the first flor action.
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

                // A contra flor answering someone else's flor hands the turn back to the flor
                // starter and returns early, so the trucoStarter cleanup below is skipped.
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
                    this.changeTurns();
                }else{
                    //User wins the flor by default when opponent has no flor.
                    mRemainingTime = 30;
                    mMatch.removeAllEnvidos();
                    mMatch.removeAllTrucos();
                    mMatch.florWinner = mMatch.getCurrentPlayer();
                    this.mUser.points += TrucoAction.FLOR.winValue;
                    this.updateViewPoints();
                    if (this.mUser.points >= mMatch.totalPoints) {
                        this.showEndOfMatch(true);
                        return;
                    }else{
                        // If an opponent had opened envido, truco or flor, the turn returns to
                        // them after the flor is settled.
                        if (mMatch.opponentStartedEnvido() || mMatch.opponentStartedTruco() || mMatch.opponentStartedFlor()) {
                            this.changeTurnsFlor();
                            playCPU();
                            mMatch.trucoStarter = null;
                        }
                        mMatch.florStarter = null;
                    }
                }

                if (mMatch.isOpponentHand() && mMatch.trucoStarter != null) {
                    mMatch.trucoStarter = null;
                }

                break;
            case ENVIDO:
            case REALENVIDO:
            case FALTAENVIDO:

                this.mEnvidoMenuBar.hide(mMatch);
                this.mResponseMenuBar.hide();

                // An envido that answers an open truco takes over the truco starter. The trucos
                // are removed and trucoAlreadyTalked records who spoke.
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

                this.changeTurnsEnvido();
                playCPU();
                break;
            case MAZO:
                // Folding after a truco call scores as a declined truco; otherwise the folded-hand
                // points apply.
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

    /**
     * Slides every unplayed card (playedInHand == 0) below the bottom edge over 0.3 s, shifted
     * horizontally by mDephaseX. Played cards stay on the table.
     */
    private void hideUserHands() {

        int index1 = mUser.getCardFromRegion(mCardUserOne.getGroup()).playedInHand;
        MoveToAction mv1 =  null;
        if (index1 == 0) {
            // The first card moves an extra 50 scaled pixels lower than the other two.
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
}
