/*
 * Base class for the game's libGDX screens that adds shared connection, lifecycle and notification
 * handling. show() registers listeners on the shared JedisService.shot connection: a disconnect on
 * a multiplayer screen opens a reconnect modal, and a reconnect removes it. render() polls the
 * asset manager while mLoadingResources is set, then pushes a gameplay screen or calls
 * processNewScreen(), depending on the id stored by setScreen(). pause() and resume() move the
 * player out of and back into the connected list, stop and restart the truco service and set
 * LocalCache.ON_FOREGROUND. checkNotificactions() takes a queued notification and routes it by its
 * matchId to a background profile lookup, which ends in one of the abstract request callbacks.
 */
package com.lordalin.truco.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.lordalin.shot.Shot;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Content;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.multiplayer.MultiplayerFriendsScreen;
import com.lordalin.truco.screens.multiplayer.MultiplayerMenuScreen;
import com.lordalin.truco.screens.multiplayer.MultiplayerRankingScreen;
import com.lordalin.truco.screens.pairs.Gameplay2vs2Screen;
import com.lordalin.truco.screens.tournyfriends.MultiplayerTournyFriendsDetailChatScreen;
import com.lordalin.truco.screens.tournyfriends.MultiplayerTournyFriendsDetailScreen;
import com.lordalin.truco.screens.tournyfriends.MultiplayerTournyFriendsScreen;
import com.lordalin.truco.screens.tournyfriends.MutliplayerTournyFriendsCreateScreen;
import com.lordalin.truco.screens.tournypublic.MultiplayerTournamentDrawScreen;
import com.lordalin.truco.screens.tournypublic.MultiplayerTournamentRankingScreen;
import com.lordalin.truco.screens.tournypublic.MultiplayerTournamentScreen;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;
import com.eclipsesource.json.JsonValue;

public abstract class BaseScreen implements Screen {

	/**
	 * Screen id set through setScreen() and compared against the constants below when loading
	 * finishes in render().
	 */
	protected int mScreen;
	public boolean isMulti;

	public static final int EXHIBITION = 1;
	public static final int HELP = 2;
	public static final int BLUETOOTH = 3;
	public static final int NATIONAL_TOUR = 4;
	public static final int GROUP_PLAY = 5;
	public static final int FRIENDS_MULTIPLAYER = 6;
	public static final int FRIENDS_TOURNY_MULTIPLAYER = 100;
	public static final int PLAYER_DETAIL = 7;
	public static final int MULTIPLAYER_MENU = 8;
    public static final int MULTIPLAYER_LOBBY = 9;
	public static final int BLUETOOTH_GAMEPLAY = 10;
	public static final int REGIONS = 11;
	public static final int PROFILE = 12;
	public static final int TWOVSTWO = 13;
	public static final int MULTIPLAYER_TOURNY = 15;
	public static final int CHAT_GLOBAL = 16;
	public static final int TOURNAMENT = 20;
	public static final int HELP_EXHIBITION = 500;

	public static final int MULTIPLAYER_FRIENDS_TOURNY = 101;
	public static final int MULTIPLAYER_LOBBY_PAIRS = 102;
	public static final int MULTIPLAYER_GAMEPLAY_PAIRS = 103;

    /**
     * Seconds accumulated by checkNotificactions() between queue polls.
     */
    private float deltaSumBase;

    /**
     * While true, render() advances the shared asset manager on each frame and reacts once loading
     * completes.
     */
    public boolean mLoadingResources;

    private LoadingModal lModal;
    private User mUser;
    private User mOpponent;
    public boolean host;

    /**
     * Read by the connection listeners, which do nothing while it is null.
     */
    public Stage stage;
	
	public abstract void processNewScreen();

    public abstract void showFriendRequest(Profile p);

	public abstract void showTournyFriendRequest(Profile p);

    public abstract void cancelFriendRequest(Profile p);

	/**
	 * Runs on every show(), so each screen that becomes visible registers its own callbacks on the
	 * shared shot connection. Does nothing unless JedisService reports shot as available.
	 */
	private void initListeners() {
        if (JedisService.isShotAvailable()) {
            LogUtil.i("initListeners()");
            JedisService.shot.onConnect(new Shot.Callback() {
                @Override
                public void call(JsonValue value) {
                    LogUtil.i("onConnect");
                }
            });

            // Only screens matched by isMultiplayerScreen() react to a disconnect; all others just
            // log it.
            JedisService.shot.onDisconnect(new Shot.Callback() {
                @Override
                public void call(JsonValue value) {
                    LogUtil.i("onDisconnect");
                    LogUtil.i("basescreen" + this.getClass().getName());
                    if (isMultiplayerScreen()) {
                        LogUtil.i("showing modal");
                        // The modal is built inside postRunnable so that stage and its actors are
                        // changed on the render thread rather than on the thread that delivered
                        // the callback.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if (stage == null) {
                                    return;
                                }

                                // The actor name marks an open disconnect modal, so repeated
                                // disconnects show no more than one.
                                Actor a = stage.getRoot().findActor("disconnected_shot_modal");

                                if (stage != null && a == null) {
                                    final GenericModal modal = new GenericModal(stage);
                                    modal.setName("disconnected_shot_modal");
                                    // Connect closes the modal and asks shot to connect again,
                                    // provided it is still available; Cancel only closes it.
                                    modal.positiveCallback = new Callback() {
                                        @Override
                                        public void onCallback(Object data) {
                                            modal.close();
                                            modal.remove();
                                            if (JedisService.isShotAvailable()) {
                                                JedisService.shot.connect();
                                            }
                                        }
                                    };
                                    modal.negativeCallback = new Callback() {
                                        @Override
                                        public void onCallback(Object data) {
                                            modal.close();
                                            modal.remove();
                                        }
                                    };
                                    modal.show(Tools.getString("modal_disconnected_title"), Tools.getString("modal_disconnected_body"), Tools.getString("connect").toUpperCase(), Tools.getString("cancel").toUpperCase());
                                }
                            }
                        });
                    } else {
                        LogUtil.i("Ignore disconnected status");
                    }
                }
            });


            JedisService.shot.onReconnect(new Shot.Callback() {
                @Override
                public void call(JsonValue value) {
                    LogUtil.i("onReconnect");
                    // Removes the disconnect modal, but only while it exists and is visible.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (stage != null) {
                                Actor a = stage.getRoot().findActor("disconnected_shot_modal");

                                if (stage != null && a != null && a.isVisible()) {
                                    a.setVisible(false);
                                    a.remove();
                                }
                            }
                        }
                    });
                }
            });

            JedisService.shot.onConnectError(new Shot.Callback() {
                @Override
                public void call(JsonValue value) {
                }
            });
        }
	}

    /**
     * Names the screen classes that get the disconnect modal; a screen whose class is neither one
     * of these nor a subclass of one ignores disconnects.
     */
    private boolean isMultiplayerScreen() {
        return
                this instanceof MultiplayerTournamentDrawScreen ||
                this instanceof MultiplayerMenuScreen ||
                this instanceof MultiplayerFriendsScreen ||
                this instanceof MultiplayerRankingScreen ||
                this instanceof MultiplayerTournyFriendsScreen ||
                this instanceof MultiplayerTournyFriendsDetailScreen ||
                this instanceof MultiplayerTournyFriendsDetailChatScreen ||
                this instanceof MutliplayerTournyFriendsCreateScreen ||
                this instanceof MultiplayerTournamentRankingScreen ||
                this instanceof MultiplayerTournamentScreen;
    }

    @Override
    public void render(float delta) {

        if(mLoadingResources) {
            // update() loads a bit more on each call and returns true once the queue is empty;
            // clearing the flag makes the branch below run just once.
            if(AssetsHandler.getInstance().assetManager.update()){
                mLoadingResources = false;
                // Both multiplayer cases need setMultiplayerGameData() to have been called first,
                // because they close lModal and pass the stored users to GameplayScreen. The
                // region is always BUENOS_AIRES, and only the Mode differs.
                if (mScreen == FRIENDS_MULTIPLAYER) {
                    lModal.close();
                    SoundsPlayer.getInstance().pauseMenuMusic();
                    ScreenManager.getInstance().pushScreen(new GameplayScreen(mUser, mOpponent, Mode.MULTIPLAYER, RegionEnum.BUENOS_AIRES, host));
                }else if (mScreen == FRIENDS_TOURNY_MULTIPLAYER) {
                    lModal.close();
                    SoundsPlayer.getInstance().pauseMenuMusic();
                    ScreenManager.getInstance().pushScreen(new GameplayScreen(mUser, mOpponent, Mode.FRIENDS_TOURNY, RegionEnum.BUENOS_AIRES, host));
                }else {
                    processNewScreen();
                }
            }
        }
	}
    public void setScreen(int screen){
        this.mScreen = screen;
    }

    /**
     * The opponent arrives as a CPU and is kept in a User field, so CPU must be a subtype of User.
     */
    public void setMultiplayerGameData(LoadingModal loadingModal, User p, CPU user){
        this.lModal = loadingModal;
        this.mUser = p;
        this.mOpponent = user;
    }

	@Override
	public void show() {
		initListeners();
	}

	@Override
	public void resize(int width, int height) {

	}

	/**
	 * Going to the background takes the player out of the connected list, stops the truco service
	 * if one exists, and marks the app as not in the foreground.
	 */
	@Override
	public void pause() {
        Tools.leaveConnectedList();
        if (ScreenManager.getTrucoService() != null) {
            ScreenManager.getTrucoService().stop();
        }

        LocalCache.ON_FOREGROUND = false;
	}

	@Override
	public void resume() {
        // Gameplay screens, both single and 2vs2, don't rejoin the connected list when resumed;
        // every other screen does.
        if(!((this instanceof GameplayScreen) || (this instanceof Gameplay2vs2Screen))) {
            Tools.addToConnectedList();
        }

        LogUtil.i("resume() Base Screen");
        if (ScreenManager.getTrucoService() != null) {
            // The service is started only when it is not already running, so it is never started
            // twice.
            if (!ScreenManager.getTrucoService().isRunning()) {
                ScreenManager.getTrucoService().start();
            }
        }

        LocalCache.ON_FOREGROUND = true;
	}

	@Override
	public void hide() {
	}

	@Override
	public void dispose() {
    }

    /**
     * Meant to be called from a subclass's render with the frame delta.
     */
    protected void checkNotificactions(float delta) {
        // The delta is added only while the sum is nonzero and below 4; when the sum is 0 or has
        // reached 4, it is reset to 0 and at most one notification is taken from the queue.
        if(!(deltaSumBase >= 4f) && deltaSumBase != 0f) {
            deltaSumBase += delta;
        }else {
            deltaSumBase = 0;
            if(!LocalCache.NOTIF_QUEUE.isEmpty()) {
                Content content = LocalCache.NOTIF_QUEUE.poll();
                if(content != null){
                    LogUtil.i("Showing friends match modal: " + content.data);
                    // Checks run in this order and only the first match is used. For example, a
                    // matchId containing both "friends" and "multiplayer" goes to
                    // processTournyFriendsMatch. A matchId that matches none of the three is
                    // dropped.
                    if(content.data.matchId.contains("open_fl")) {
                        LocalCache.TOURNY_FORWARD_ID = content.data.key;
                        processTournyFriendsScreen(content);
                    }else if(content.data.matchId.contains("friends")) {
                        processTournyFriendsMatch(content);
                    }else if(content.data.matchId.contains("multiplayer")) {
                        processFriendsMatch(content);
                    }
                    // After one notification has been handled, the rest of the queue is discarded.
                    LocalCache.NOTIF_QUEUE.clear();
                }
            }
        }
    }

    /**
     * Posted to the render thread because it changes the screen stack; the key stored in
     * TOURNY_FORWARD_ID just before this call stays in LocalCache for later use.
     */
    protected void processTournyFriendsScreen(final Content content) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                ScreenManager.getInstance().pushScreen(new MultiplayerTournyFriendsScreen(true));
            }
        });
    }

    /**
     * Looks up the opponent's profile on a new thread, then hands the parsed Profile to
     * showFriendRequest on the render thread. If the profile string is not valid, nothing is
     * shown.
     */
    private void processFriendsMatch(final Content content) {
        new Thread() {
            public void run() {
                String pStr = JedisService.getProfile(content.data.oppEmailId);
                if(Tools.isValidString(pStr)) {
                    final Profile p = Profile.toProfile(pStr);
                    // Copies the notification's accept flag into the shared
                    // LocalCache.ACCEPT_MATCH before the request is shown.
                    if(content.accept) {
                        LocalCache.ACCEPT_MATCH = true;
                    }else {
                        LocalCache.ACCEPT_MATCH = false;
                    }
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            showFriendRequest(p);
                        }
                    });
                }
            }
        }.start();
    }

	/**
	 * Same pattern as processFriendsMatch, but it also loads the tournament for this matchId into
	 * the shared LocalCache.friendsTourny.
	 */
	private void processTournyFriendsMatch(final Content content) {
        new Thread() {
            public void run() {
                String pStr = JedisService.getProfile(content.data.oppEmailId);
                if(Tools.isValidString(pStr)) {
                    LocalCache.friendsTourny = JedisService.getFriendsTourny(content.data.matchId);
                    final Profile p = Profile.toProfile(pStr);
                    // The request is shown only when both the profile string is valid and the
                    // tournament lookup returned a value.
                    if(LocalCache.friendsTourny != null) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                showTournyFriendRequest(p);
                            }
                        });
                    }
                }
            }
        }.start();

	}
}
