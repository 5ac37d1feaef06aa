package com.lordalin.truco.screens.gameplay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.shot.Shot;
import com.lordalin.truco.enums.ConnectionType;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.Tag;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.ImageCard;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Notes;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.TournamentData;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.BaseMenu;
import com.lordalin.truco.model.menu.EnvidoMenuBar;
import com.lordalin.truco.model.menu.FlorMenuBar;
import com.lordalin.truco.model.menu.ResponseMenuBar;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.EnvidoModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.RectActor;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.ImageUtils;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.RankingUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.net.URL;
import java.util.Iterator;
import org.json.JSONObject;

public class GameplayScreen extends BaseScreen implements InputProcessor {

    public static float CARDS_SCALE                    = 1f;
    public static float INITIAL_X_CARD_ONE;
    public static float INITIAL_X_CARD_TWO;
    public static float INITIAL_X_CARD_THREE;
    private float       mTableY;

    private Stage             mStage;
    private FlorMenuBar       mFlorMenuBar;
    private ResponseMenuBar   mResponseMenuBar;
    private EnvidoMenuBar     mEnvidoMenuBar;
    private BaseMenu          mBaseMenuBar;
    private GenericModal      mGenericModal;
    private RectActor         mBlackRect;
    private UserInfoModal     mUserInfoModal;

    private Group             GROUP_CARDS;
    private ImageCard         mCardUserTwo, mCardUserOne, mCardUserThree;

    private EnvidoModal            mEnvidoModal;
    private boolean                mOpponentPlaying, mWithAds;
    private TournamentData         mOppTournamentData;
    private NotificationsBar       mNotificationBar;

    private int mInsultCounter;

    protected boolean mAreFriends;
    protected boolean mExecutingSpeech;

    private boolean mIsLandscape;
    private User    mUser;
    private User    mOpponent;
    private Match   mMatch;
    private Notes   mNotes;


    private void listenMessages() {

        // Message listening applies only to Redis-backed multiplayer modes; both checks must hold.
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

        // Reset before the tag list answers, so a stale true from an earlier match is not reused.
        mOpponentPlaying = false;

        JedisService.shot.tagList(Tag.Playing_Check, new Shot.Callback() {
            @Override
            public void call(JsonValue val) {

                LogUtil.i("tagList: " + Tag.Playing_Check + ", val: " + val);

                // Walks the players tagged as currently playing and stops at the first match with
                // the opponent's emailId.
                Iterator<JsonObject.Member> iterator = val.asObject().iterator();
                while (iterator.hasNext() && !mOpponentPlaying) {

                    JsonObject.Member member = iterator.next();
                    String sid = member.getName();

                    if (mOpponent.profile.emailId.equals(sid)) {
                        LogUtil.i("mOpponentPlaying is TRUE");
                        mOpponentPlaying = true;
                        // Once the opponent is found, the tag list is left so this screen stops
                        // receiving further Playing_Check updates.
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
                    // The sleep blocks this Shot callback thread, not the render thread;
                    // processing still happens later on the GL thread through postRunnable.
                    final String mess = val.toString();

                    // While the envido modal is up, any incoming message is held for 4 seconds so
                    // the modal can finish before the message changes the table.
                    if (mEnvidoModal.isShowing()) {
                        LogUtil.i("SLEEEEEEEEEEEEEEEPING 1");
                        Thread.sleep(4000);
                    } else {
                        // Parsing happens only on this branch; a message whose type or value is
                        // not a known enum name throws here and is only logged, so it is never
                        // processed.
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


                    // processMessage touches scene2d actors, so it must run on the render thread;
                    // this callback runs on the Shot thread.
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


    private ClickListener mDoubleClick;
    private DragListener mDragCardListener;

    /**
     * Schedules the speech prompt after delay seconds via a stage action, so it fires on the
     * render thread. The menus are disabled right away and re-enabled only in triggerTextSpeech's
     * callback.
     */
    private void automaticTriggerTextSpeech(float delay) {

        // Does nothing when the mic is off, leaving the menus enabled.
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


        mStage.addAction(Actions.sequence(Actions.delay(delay), runnableAction));

    }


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

                // A null result is treated as a recognition error. The string "0" is a silent
                // cancel; it gets no notification.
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

        TrucoAction action = Tools.getActionFromString(text);
        LogUtil.i("VOICE ACTION IS: " + action);
        // Set before any branch, so it stays true even when the action is rejected or not
        // recognized.
        mExecutingSpeech = true;

        if (action != null) {

            if (isActionValid(action)) {

                if (mMatch.isActionCard(action)) {
                    // Any card action other than CARD_ONE or CARD_TWO maps to the third card.
                    Group cardActor = null;
                    if      (TrucoAction.CARD_ONE.equals(action))   { cardActor = mCardUserOne.getGroup();   }
                    else if (TrucoAction.CARD_TWO.equals(action))   { cardActor = mCardUserTwo.getGroup();   }
                    else                                            { cardActor = mCardUserThree.getGroup(); }

                    // playedInHand above zero means the card was already played, so a spoken card
                    // that is already on the table is rejected.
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

            if (Tools.isValidLanguage(text)) {
                // Long recognized text is cut to 55 characters plus "[...]" so the notification
                // stays short; an 80-character phrase shows as 55 characters followed by the
                // marker.
                if (text.length() > 55) { text = text.substring(0, 55) + "[...]"; }
                mNotificationBar.show(Tools.getString("speech_error", text));
            } else {
                // Counter values 0 through 10 pick one of eleven numbered message keys; from 11
                // on, the generic key is used and the counter keeps growing.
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
     * The order of these checks matters. While the envido menu is showing, envido and FLOR actions
     * go to it. Otherwise an envido action reaches the envido menu only if the base menu allows
     * it. Cards are valid only while no response menu is open.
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

        // The tournament key is the tournament prefix joined to the opponent's emailId. The lookup
        // runs on the calling thread.
        mOppTournamentData = JedisService.getTournament(Tools.getTournamentString() + mOpponent.profile.emailId);
        mMatch.oppTournamentData = mOppTournamentData;
    }

    protected void showUserTournyModal() {
        if (mOppTournamentData != null) {
            mUserInfoModal.showTourny(mOpponent, mOppTournamentData, Tools.getString("ok").toUpperCase());
        }
    }


    private void checkIfUsersAreFriends() {

        // The Redis rank lookup runs on its own thread. mAreFriends stays false until it finishes,
        // so readers can see false for a pair who are friends.
        Thread t2 = new Thread() {
            public void run() {
                Long value = JedisService.zrank("friends_" + mUser.profile.emailId, mOpponent.profile.emailId);
                // zrank returns null when the opponent is not in the user's friends sorted set;
                // any rank, including 0, means they are friends.
                mAreFriends = value != null;
                LogUtil.i("ˆˆˆ Are friends: " + mAreFriends);
            }
        };

        t2.start();
    }

    private void addBottomBanners() {
        if (mWithAds) {
            mBlackRect = new RectActor(mStage.getWidth(), Tools.getAdsHeight());
            mBlackRect.setColor(new Color(0, 0, 0, 1));
            mBlackRect.setPosition(0,0);

            // The empty click listener lets the bar take touches over the ad area, so they do not
            // reach actors underneath.
            mBlackRect.addListener(new ClickListener() {
               public void clicked(InputEvent event, float x, float y) {
                   super.clicked(event, x, y);
               }
            });
            mStage.addActor(mBlackRect);
        }
    }

    /**
     * Expects the user to hold at least three cards; indexes 0 to 2 are read directly.
     */
    private void createCards() {
        setupCardsCoordinates();

        //// CREATE THE CARDS
        mCardUserOne    = new ImageCard(GROUP_CARDS, new TextureRegion(mUser.cards.get(0).region));
        mCardUserTwo    = new ImageCard(GROUP_CARDS, new TextureRegion(mUser.cards.get(1).region));
        mCardUserThree  = new ImageCard(GROUP_CARDS, new TextureRegion(mUser.cards.get(2).region));

        mCardUserOne.setObject(mUser.cards.get(0));
        mCardUserTwo.setObject(mUser.cards.get(1));
        mCardUserThree.setObject(mUser.cards.get(2));

        ////// INPUT LISTENERS
        mCardUserOne.addListener(mDragCardListener);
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

        // Landscape lowers the table line by 20 more scaled pixels than portrait.
        if (mIsLandscape) {
            mTableY -= Tools.getScreenPixels(20);
        }

        mCardUserOne.setScale(CARDS_SCALE);
        mCardUserTwo.setScale(CARDS_SCALE);
        mCardUserThree.setScale(CARDS_SCALE);

        // Each card starts one scaled card height below the stage bottom, just off screen.
        mCardUserOne.setPosition(INITIAL_X_CARD_ONE, -mCardUserOne.getHeight() * CARDS_SCALE);
        mCardUserTwo.setPosition(INITIAL_X_CARD_TWO, -mCardUserTwo.getHeight() * CARDS_SCALE);
        mCardUserThree.setPosition(INITIAL_X_CARD_THREE, -mCardUserThree.getHeight() * CARDS_SCALE);

        mCardUserThree.setZIndex(0);
        mCardUserTwo.setZIndex(0);
        mCardUserOne.setZIndex(0);


    }

    private void loadFacebookAvatar(final Image pImage, final Profile pProfile, final boolean useLocalPixmap) {


        // Avatars with more than 98 denounces are never loaded; the image keeps its current
        // drawable.
        if (!pProfile.hasFacebook() || pProfile.denouncesAvatar > 98) { return; }


        // The cached pixmap is used only when asked for and present. If cropping it fails, the
        // code falls through to a remote fetch. When not asked for, a region already stored on the
        // opponent is reused.
        if (useLocalPixmap && LocalCache.userFacebookPixmap != null) {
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

                    // The fetch runs off the render thread. Texture creation and drawable changes
                    // are posted back, because GL resources must be made on the render thread.
                    final Pixmap pixmap = ScreenManager.getPlatformUtils().getRemotePixmap(new URL(url));

                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            TextureRegion region = ImageUtils.getCroppedTextureRegion(pixmap, (int) pImage.getWidth(), (int) pImage.getHeight());
                            if (region != null) {
                                // The downloaded avatar is kept on mOpponent, so later calls reuse
                                // it without another download.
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


    protected void showExitDialog() {

        mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object val) {
                // In NATIONAL_TOUR the positive button means exit. A short single match is not
                // kept as a saved game, while a longer one is kept so it can be resumed.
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
                // In NATIONAL_TOUR with a longer match, the negative button is labeled abandon and
                // ends the game. In all other cases it only closes the dialog.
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
                // These cache flags are set as soon as the dialog opens, even if the user then
                // cancels.
                LocalCache.POP_DETAIL_TOURNY_FRIENDS = true;
                LocalCache.RELOAD_TOURNY_FRIENDS = true;
                body = Tools.getString("modal_abandon_match_body_friends_tourny");
                break;
        }

        mGenericModal.show(title, body, positive.toUpperCase(), negative.toUpperCase());
        mGenericModal.showClose();

    }

    protected void abandonGame() {
        // Set before the ranking or data updates, so they see the match as abandoned.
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
            doSendMessage(JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.ENDED_WIN.toString()));
        }

        Tools.removeSavedGame();


        closeScreen();
    }

}
