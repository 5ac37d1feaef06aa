package com.lordalin.truco.screens.pairs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.utils.Array;
import com.lordalin.truco.enums.ConnectionType;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.GameState2vs2;
import com.lordalin.truco.model.ImageCard;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.gameplay.FinalPointsScreen;
import com.lordalin.truco.screens.modals.CPUInfoModal;
import com.lordalin.truco.screens.modals.DealModal;
import com.lordalin.truco.screens.modals.EndOfMatchModal;
import com.lordalin.truco.screens.modals.EnvidoModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.RankingUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core screen of a 2 vs 2 match.
 */
public class Gameplay2vs2Screen extends BaseScreen implements InputProcessor {

        public static float CARDS_SCALE = 1f;

        // Camera coordinates
        public static float INITIAL_X_CARD_ONE;
        public static float INITIAL_X_CARD_TWO;
        public static float INITIAL_X_CARD_THREE;

        public static float INITIAL_Y_CARD_TWO;
        public static float INITIAL_Y_CARD_THREE;

        private Stage mStage;
        private Match mMatch;
        private User mUser;
        private Group GROUP_CARDS;
        private ImageCard mCardUserOne;
        private ImageCard mCardUserTwo;
        private ImageCard mCardUserThree;
        private GenericModal mGenericModal;
        private DealModal    mDealModal;
        private EnvidoModal  mEnvidoModal;
        private UserInfoModal mUserInfoModal;
        private CPUInfoModal  mCPUInfoModal;

        private LoadingModal mLoadingModal;
        private EndOfMatchModal mEofMatchModal;
        private NotificationsBar      mNotificationsBar;

        private boolean mIsLandscape;
        private boolean mWithAds;

        protected boolean mRematch;
        private boolean mRematchCancelled;

        private Callback<Object> mCallbackFlorUser;
        private Callback<Object> mCallbackFlorOpponent;
        private Callback<Object> mCallbackEnvidoUser;
        private Callback<Object> mCallbackEnvidoOpponent;

        /** The players that were already sent a friend request */
        private ArrayList<String> mFriendRequestsSent = new ArrayList<String>();

        private boolean mOrejeo;

        /**
         * Shows the info of another player, offering a friend request when possible.
         */
        private void showUserModal(final User user) {
            // A player who was already reported has the denounce option hidden. The flag is stored
            // per player in the PREFS_TRUCO preferences.
            boolean denounced = Gdx.app.getPreferences("PREFS_TRUCO")
                    .getBoolean("prefs_denounce_key_" + user.profile.emailId, false);

            // A friend request is offered only to registered players who are not already friends
            // and have not been sent one during this screen's lifetime.
            if (!user.profile.isGuest() && !user.isFriend && !mFriendRequestsSent.contains(user.profile.emailId)) {
                mUserInfoModal.negativeCallback = new Callback<Object>() {
                    @Override
                    public void onCallback(Object object) {
                        mUserInfoModal.close();
                        // The player is recorded before the message is built, so a JSON failure
                        // still suppresses further offers to that player.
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
                mUserInfoModal.show(user, Tools.getString("ok"), "+" + Tools.getString("friend"), true, !denounced);
            } else {
                mUserInfoModal.show(user, Tools.getString("ok"), null, true, !denounced);
            }

            if (!Tools.isLandscape()) {
                mUserInfoModal.scale();
            }
        }

        private void loadFacebookAvatar(Image image, Profile profile) {
            // The avatar is loaded only for profiles with Facebook whose denounce count is at most
            // 98, and never on iOS.
            if (profile.hasFacebook() && profile.denouncesAvatar <= 98 && !Tools.isIOS()) {
                Tools.loadFixedSizeFacebookImage(profile.facebookId, image, LocalCache.imagesCache);
            }
        }

        /**
         * Asks the player to confirm leaving the match.
         */
        protected void showExitDialog() {
            mGenericModal.positiveCallback = new Callback<Object>() {
                @Override
                public void onCallback(Object object) {
                    // On a tour, leaving saves the game unless it is short pairs. The saved flag
                    // is set before the screen closes.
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
            mGenericModal.negativeCallback = new Callback<Object>() {
                @Override
                public void onCallback(Object object) {
                    // On a non-short-pairs tour, the negative button is labelled "abandon" and
                    // ends the tour; everywhere else it just dismisses the dialog.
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
                    // Short-pairs tours use their own body and restore the cancel and ok labels,
                    // matching the negative callback that only closes the dialog.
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
            // Only the host decides what happens to the match. A non-host just announces that a
            // bot replaces it.
            if (mMatch.iAmHost) {
                Array players = mMatch.getOpponentKeys();
                // The abandon flag is set before the rankings are updated so that the update can
                // read it.
                mMatch.userAbandoned = true;

                // With no opponent keys left, no user remains to take over as host, so the
                // rankings are settled here instead.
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
            // The HOST message is sent before the bot takes the abandoning user's seat, so the
            // room learns the new host first.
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
            // Modes that are only 2vs2 have nothing saved or ranked, so they just close.
            if (Tools.is2vs2Only(mMatch.mode)) {

                this.closeScreen();

            } else {
                // The saved flag and the stored game are cleared so that an abandoned tour cannot
                // be resumed, and the abandon is counted in the rankings first.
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

            
            GameState2vs2 actual = new GameState2vs2();

            // Seats are fixed by index: player 1 is the right opponent and player 3 is the left
            // one. The opponent team's points are taken from player 1.
            actual.pointsOpponent = mMatch.getPlayer(1).points;
            actual.pointsUser     = mUser.points;
            actual.actions        = mMatch.trucoActions;
            actual.turnUser       = mMatch.isUserTurn();
            actual.currentTurn    = mMatch.currentTurn;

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

            // If there is no flor winner, florWinner keeps the default of GameState2vs2.
            if(mMatch.florWinner !=null)
                actual.florWinner = mMatch.florWinner.id;

            // The thrown-card and chat lists are copied, so later play does not change the saved
            // state.
            actual.cardsThrownUser = new ArrayList<String>(mMatch.cardsThrownUser);
            actual.cardsThrownPartner = new ArrayList<String>(mMatch.cardsThrownPartner);
            actual.cardsThrownOpponentLeft = new ArrayList<String>(mMatch.cardsThrownOppLeft);
            actual.cardsThrownOpponentRight = new ArrayList<String>(mMatch.cardsThrownOppRight);
            actual.textChats = new ArrayList<String>(mMatch.textChats);

            // For the starters and last-action fields, -1 stands for no player, since a saved
            // state holds ids rather than references.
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

            if (Tools.isMultiplayer2vs2(mMatch.mode)) {
                mUserInfoModal = new UserInfoModal(mStage);
                // The same 50-pixel offset keeps the info modals clear of the ad area.
                if (Tools.showAds() && mIsLandscape) {
                    mUserInfoModal.setY(
                            mUserInfoModal.getY() + Tools.getScreenPixels(50f));
                }
            } else {
                // Outside multiplayer, player 1 is assumed to be a CPU, and its info modal is
                // built from it.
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

            mEofMatchModal.positiveCallback = new Callback<Object>() {

                @Override
                public void onCallback(Object action) {
                    mEofMatchModal.close();

                    // After a rematch is cancelled, confirming only closes the modal.
                    if (mRematchCancelled) {
                        return;
                    }

                    // The rematch flag is set before a possible interstitial ad, so the flow can
                    // continue once the ad closes. If no ad is shown, the end-of-match step runs
                    // at once.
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

            mEofMatchModal.negativeCallback = new Callback<Object>() {

                @Override
                public void onCallback(Object action) {

                    // Continuing leads to the tour ending or the points screen, and the win and
                    // lose sounds are stopped first so they don't carry over.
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

            // With ads in landscape, modals are shifted up by 50 screen pixels, and the
            // end-of-match modal is aligned to the already-moved generic modal.
            if (mWithAds && mIsLandscape) {
                mGenericModal.setY(mGenericModal.getY() + Tools.getScreenPixels(50f));
                mEofMatchModal.setY(mGenericModal.getY());
            }
        }

        protected void loadEndOfGameScreen() {
            mEofMatchModal.close();
            // Resource loading is flagged even when the end-of-game assets are already loaded, so
            // the screen change happens outside this method.
            mLoadingResources = true;
            if (!AssetsHandler.getInstance().areEndOfGameAssetsLoaded()) {
                mLoadingModal.show(Tools.getString("loading"));
                AssetsHandler.getInstance().loadEndOfGameTourAssets();
            }
        }

        protected void stopEffects() {
            // Both sounds are fetched from the asset manager, so they must already be loaded,
            // whichever one actually played.
            SoundsPlayer.getInstance()
                    .stopSound(AssetsHandler.getInstance().assetManager.get("sfx/match_win.mp3", Sound.class));
            SoundsPlayer.getInstance()
                    .stopSound(AssetsHandler.getInstance().assetManager.get("sfx/match_lose.mp3", Sound.class));
        }

        /**
         * Creates the user's three cards below the screen and attaches the drag and tap listeners.
         */
    private void createCards() {
        // The card coordinates must be set before the cards are placed, because the positions
        // below read the INITIAL_X values.
        setupCardsCoordinates();

        // This assumes the user holds at least three cards; indexes 0 to 2 are read directly.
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

        // Each card starts just below the bottom edge, one scaled card height under y=0, so it
        // sits off screen until it is moved up.
        mCardUserOne.setPosition(INITIAL_X_CARD_ONE, -mCardUserOne.getHeight() * CARDS_SCALE);
        mCardUserTwo.setPosition(INITIAL_X_CARD_TWO, -mCardUserTwo.getHeight() * CARDS_SCALE);
        mCardUserThree.setPosition(INITIAL_X_CARD_THREE, -mCardUserThree.getHeight() * CARDS_SCALE);

        mCardUserOne.setObject(mUser.cards.get(0));
        mCardUserTwo.setObject(mUser.cards.get(1));
        mCardUserThree.setObject(mUser.cards.get(2));

        // Every card gets z-index 0 in turn, which leaves card one lowest within GROUP_CARDS
        // because each call moves that card to the bottom of the group.
        mCardUserThree.setZIndex(0);
        mCardUserTwo.setZIndex(0);
        mCardUserOne.setZIndex(0);

        DragListener cardDrag = new DragListener() {

            private float xStart;
            private float yStart;

            @Override
            public void dragStart(InputEvent event, float x, float y, int pointer) {
                // The touch is read from Gdx.input and unprojected through the stage camera, so
                // drag distances are in world units rather than the listener's local x and y.
                Vector3 vec = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
                mStage.getCamera().unproject(vec);
                xStart = vec.x;
                yStart = vec.y;
                super.dragStart(event, x, y, pointer);
            }

            @Override
            public void drag(InputEvent event, float x, float y, int pointer) {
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

                // The start point is advanced on every accepted step, so deltaX and deltaY are
                // per-event increments rather than the distance from where the drag began. For
                // example, touches at y=100, 104 and 110 give deltas of 4 and then 6.
                xStart = vec.x;
                yStart = vec.y;

                if (mOrejeo) {
                    // With mOrejeo set, a drag moves the cards as a stack rather than the touched
                    // card: card two follows while card three is more than 30 screen pixels below
                    // its initial Y, the cards open once card two would pass 20 pixels below its
                    // own initial Y, and otherwise card three follows.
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
                // The false flag tells dragStopped that this came from a drag; the double tap
                // below passes true.
                dragStopped(event, x, y, false);
            }

        };

        // One listener instance is shared by all three cards, so xStart and yStart are shared too.
        // This only works while a single card is dragged at a time.
        mCardUserOne.addListener(cardDrag);
        mCardUserTwo.addListener(cardDrag);
        mCardUserThree.addListener(cardDrag);

        ClickListener clickListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Tap counts come from the ClickListener's own tap-count interval. A double tap
                // plays the card through the same path as a finished drag, but only on the user's
                // turn.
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
}
