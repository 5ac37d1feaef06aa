/*
 * Shows the player's friends tournaments as a grid, with a button to create one, and keeps each
 * row's countdown and players' online or busy avatar frames current. Server calls through
 * JedisService run on plain background threads, and every change to stage actors is handed back to
 * the render thread with Gdx.app.postRunnable. show() loads the list when LocalCache asks for a
 * reload and starts a half-second timer loop. Once loading finishes, the screen either opens the
 * detail screen for a forwarded tournament or subscribes to the Online tag list to track presence.
 * Choosing a row opens its detail screen, and deleting one asks for confirmation first, then
 * reloads the list.
 */
package com.lordalin.truco.screens.tournyfriends;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.shot.Shot;
import com.lordalin.truco.enums.Tag;
import com.lordalin.truco.model.FriendsTourny;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.GridFriendsTournyList;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class MultiplayerTournyFriendsScreen extends BaseScreen implements InputProcessor
{
    /**
     * The same stage is also assigned to the base screen's stage field in the constructor, so both
     * refer to one actor tree.
     */
    private Stage mStage = new SingleTouchStage(Tools.getViewport());

    private GridFriendsTournyList mGridList;

    private LoadingModal mLoadingModal;

    private GenericModal mGenericModal;

    private Profile mProfile;
    /**
     * Written by the loading thread, then read by the timer thread and the Online presence
     * callback; it stays null until the first load completes, and both readers return early while
     * it is null.
     */
    private ArrayList<FriendsTourny> mTournys;
    /**
     * Checked by the timer loop on each pass; clearing it in pause() or hide() ends the loop
     * within about 500 ms.
     */
    private boolean mRunThread;
    /**
     * Volatile so a running timer thread sees a newer thread replace it and exits, which leaves
     * only the latest loop running when runMainThread() is called again.
     */
    private volatile Thread mTimersThread;
    /**
     * One-shot flag; when set, the first completed load opens the tournament whose key is in
     * LocalCache.TOURNY_FORWARD_ID, then the flag is cleared.
     */
    private boolean mForward;

    public MultiplayerTournyFriendsScreen(boolean forward)
    {
        super();

        stage = mStage;

        Tools.addMenuBackground(mStage);
        mProfile = Profile.getProfile();
        mForward = forward;

        Group header = Tools.addDarkHeader(mStage, Tools.getString("friends_tourny"), 0.7f);
        // Moves the header 25 screen pixels down, plus 15 more on medium or low density screens.
        header.setY(header.getY() - Tools.getScreenPixels(25));
        if(Tools.isMedDensity() || Tools.isLowDensity())
            header.setY(header.getY() - Tools.getScreenPixels(15));

        // Clears this player's message queue on a background thread, so the constructor does not
        // block on the network call.
        new Thread()
        {
            @Override
            public void run()
            {
                JedisService.emptyQueue("queue_" + mProfile.emailId);
            }
        }.start();

        // Setting this flag makes the first show() load the tournament list.
        LocalCache.RELOAD_TOURNY_FRIENDS = true;

        TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle();
        BitmapFont font = AssetsHandler.getInstance().findBitmapFont("button_font");
        textButtonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button"));
        textButtonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_over"));
        textButtonStyle.font = font;

        TextButton createButton = new TextButton(Tools.getString("create_tourny"), textButtonStyle);
        createButton.setName("createButton");
        // Centred horizontally, with its top 240 screen pixels below the top of the stage.
        createButton.setPosition(
            mStage.getWidth() / 2 - createButton.getWidth() / 2,
            mStage.getHeight() - createButton.getHeight() - Tools.getScreenPixels(240));
        createButton.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                Tools.playMenuClick();

                ScreenManager.getInstance().pushScreen(
                    new MutliplayerTournyFriendsCreateScreen(null));
            }
        });

        mStage.addActor(createButton);

        if(Tools.isMedDensity())
            createButton.padBottom(Tools.getScreenPixels(20));
        else if(Tools.isLowDensity())
            createButton.padBottom(Tools.getScreenPixels(25));

        mGridList =  new GridFriendsTournyList(mStage);
        // mLoadingModal is only assigned further down, but this callback runs on a row tap after
        // construction, when the modal already exists.
        mGridList.callback = new Callback<Object>()
        {
            @Override
            public void onCallback(final Object object)
            {
                final FriendsTourny tourny = (FriendsTourny)object;

                // A tournament that has ended opens straight from the cached object; an active one
                // is fetched again so the detail screen gets current data.
                if(tourny.hasEnded)
                {
                    ScreenManager.getInstance().pushScreen(
                        new MultiplayerTournyFriendsDetailScreen(tourny));
                }
                else
                {
                    mLoadingModal.show(Tools.getString("loading"));

                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            Gdx.app.postRunnable(new Runnable()
                            {
                                // This field initializer runs while the Runnable is built on the
                                // background thread, so the blocking fetch happens off the render
                                // thread and run() only closes the modal and pushes the screen.
                                final FriendsTourny t = JedisService.getFriendsTourny(tourny.getKey());

                                @Override
                                public void run()
                                {
                                    mLoadingModal.close();

                                    ScreenManager.getInstance().pushScreen(
                                        new MultiplayerTournyFriendsDetailScreen(t));
                                }
                            });
                        }
                    }.start();
                }
            }
        };

        mGridList.callbackDelete = new Callback<Object>()
        {
            @Override
            public void onCallback(Object object)
            {
                FriendsTourny tourny = (FriendsTourny)object;

                deleteTourny(tourny);
            }
        };

        ImageButton btnBack = Tools.addIOSBackButton(mStage);
        // Places the back button relative to the create button, except in landscape, where it is
        // pinned 40 pixels below the top of the stage.
        btnBack.setY(createButton.getY() + Tools.getScreenPixels(30));

        if(Tools.isLandscape())
        {
            btnBack.setY(mStage.getHeight() - btnBack.getHeight() - Tools.getScreenPixels(40));
        }

        // The two modals are created last, so they come after the other actors on the stage.
        mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);

        mGenericModal = new GenericModal(mStage);
    }

    /**
     * Builds the confirmation text and queues the delete. An ended tournament, or one where this
     * player is no longer alive, gets the delete wording; an active tournament where the player is
     * still alive gets the abandon wording.
     */
    protected void deleteTourny(FriendsTourny tourny)
    {
        String title;
        String text;
        User user = tourny.getUser(mProfile.emailId);

        if(tourny.hasEnded)
        {
            title = Tools.getString("delete_tourny_title");
            text = Tools.getString("delete_tourny_body");

        }
        else
        {
            if(user.alive)
            {
                title = Tools.getString("abandon_tourny_title");
                text = Tools.getString("abandon_tourny_body");
            }
            else
            {
                title = Tools.getString("delete_tourny_title");
                text = Tools.getString("delete_tourny_body");
            }
        }

        // The confirm callback is replaced on each call, so the modal always acts on the most
        // recently chosen tournament.
        mGenericModal.positiveCallback = new Callback<Object>()
        {
            @Override
            public void onCallback(Object object)
            {
                mGenericModal.close();
                doDeleteTourny(tourny);
            }
        };

        mGenericModal.show(
            title,
            text,
            Tools.getString("ok"),
            Tools.getString("cancel"));
    }

    /**
     * Subscribes to the Online tag list, but only when the Shot connection is available. The
     * callback gets a JSON object whose member names are the email ids of online users.
     */
    private void listenMessages()
    {
        if(!JedisService.isShotAvailable())
            return;

        LogUtil.i("FriendsScreen: listenMessages()");

        JedisService.shot.tagList(Tag.Online, new Shot.Callback()
        {
            @Override
            public void call(JsonValue jsonValue)
            {
                // Presence updates that arrive before the list has loaded, or for an empty list,
                // are dropped.
                if(mTournys == null || mTournys.isEmpty())
                    return;

                Iterator<JsonObject.Member> it = jsonValue.asObject().iterator();
                ArrayList<String> onlineEmailIds = new ArrayList<String>();
                while(it.hasNext())
                {
                    JsonObject.Member item = it.next();
                    onlineEmailIds.add(item.getName());
                }

                for(FriendsTourny tourny : mTournys)
                {
                    for(User user : tourny.users)
                    {
                        // Each user is reset to offline first, so someone missing from the latest
                        // list goes offline. A user counts as connected only if online and not
                        // playing, so a playing user shows as busy rather than online.
                        user.connected = false;

                        for(String onlineMail : onlineEmailIds)
                        {
                            if(user.profile.emailId.equals(onlineMail) && !user.playing)
                            {
                                user.connected = true;
                            }
                        }
                    }

                    if(!tourny.hasEnded)
                        updateStatesView(tourny);
                }
            }
        });
    }

    /**
     * Removes this player from the tournament on a background thread, then reloads the list on the
     * render thread. The reload shows the loading modal again and closes it after the grid
     * updates.
     */
    private void leaveTourny(final FriendsTourny tourny)
    {
        mLoadingModal.show(Tools.getString("loading"));

        new Thread()
        {
            @Override
            public void run()
            {
                JedisService.removeFromTourny(mProfile.emailId, tourny);

                Gdx.app.postRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadLobbyTournys();
                    }
                });
            }
        }.start();
    }

    /**
     * The third argument is true exactly when the confirmation used the delete wording (the
     * tournament ended, or the player is not alive) and false for an abandon.
     */
    private void doDeleteTourny(final FriendsTourny tourny)
    {
        mLoadingModal.show(Tools.getString("loading"));

        new Thread()
        {
            @Override
            public void run()
            {
                User user = tourny.getUser(mProfile.emailId);

                JedisService.abandonFriendsTourny(
                    tourny,
                    mProfile.emailId,
                    tourny.hasEnded || !user.alive);

                Gdx.app.postRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadLobbyTournys();
                    }
                });
            }
        }.start();
    }

    @Override
    public void processNewScreen()
    {

    }

    /**
     * Fetches every friends tournament for the player and sorts it by status on a background
     * thread, then updates the grid on the render thread. Once the grid is updated, it either
     * forwards or starts presence listening. When it forwards, listenMessages() is not called on
     * that pass; because loadTournyAndForward() clears mForward, the next load subscribes.
     */
    public void loadLobbyTournys()
    {
        mLoadingModal.show(Tools.getString("loading"));

        new Thread()
        {
            @Override
            public void run()
            {
                mTournys = JedisService.getAllFriendsTournaments(mProfile.emailId);

                Comparator comparator = FriendsTourny.getComparator(FriendsTourny.SortParameter.STATUS);
                Collections.sort(mTournys, comparator);

                Gdx.app.postRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mGridList.update(mTournys);
                        mLoadingModal.close();

                        if(mForward)
                        {
                            loadTournyAndForward();
                        }
                        else
                        {
                            listenMessages();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Starts a loop that refreshes the row timers every 500 ms. The loop exits when mRunThread is
     * cleared or when a later call replaces mTimersThread. Any exception, including an interrupt
     * during sleep, is swallowed and the loop continues.
     */
    private void runMainThread()
    {
        mRunThread = true;

        mTimersThread = new Thread()
        {
            @Override
            public void run()
            {
                while (mRunThread && mTimersThread == this)
                {
                    try
                    {
                        updateTimers();

                        sleep(500);
                    }
                    catch (Exception ignored) { }
                }
            }
        };
        mTimersThread.start();
    }

    /**
     * Runs on the timer thread. The TTL list is read by position, in step with mTournys, so index
     * is advanced for skipped tournaments too; otherwise later rows would show the wrong
     * tournament's time. A TTL of -1 or lower shows as "-". Label updates are posted to the render
     * thread and skipped if no row_timer_<key> label exists yet.
     */
    protected void updateTimers()
    {
        if(mTournys == null)
            return;

        int index = 0;
        ArrayList<Integer> ttls = JedisService.getTtls(mTournys);
        for(FriendsTourny tourney : mTournys)
        {
            if(tourney.hasEnded || tourney.hasEndedForYou)
            {
                index++;
                continue;
            }

            final String key = tourney.getKey();

            int value = ttls.get(index);
            String status = "-";
            if(value > -1)
            {
                status =  ""+Tools.timeConversion(value);
                tourney.isTourneyCompleted();
            }

            final String statusText = status;

            Gdx.app.postRunnable(new Runnable()
            {
                @Override
                public void run()
                {
                    Actor tf = mStage.getRoot().findActor("row_timer_" + key);
                    if(tf != null)
                    {
                        Label timer = (Label)tf;
                        timer.setText(statusText);
                    }
                }
            });

            index++;
        }
    }

    private void updateStates()
    {

    }

    /**
     * Reloads the new_connected and playing state sets for the players, sorts them by status and
     * then redraws their frames; tournaments that have ended, in general or for this player, are
     * left alone.
     */
    private void updateState(FriendsTourny tourny)
    {
        if(tourny.hasEnded || tourny.hasEndedForYou)
            return;

        JedisService.updateUsersStateSet(tourny.users, "new_connected");
        JedisService.updateUsersStateSet(tourny.users, "playing");

        Comparator comparator = User.getComparator(User.SortParameter.STATUS);
        Collections.sort(tourny.users, comparator);

        updateStatesView(tourny);
    }

    /**
     * Returns how many players are flagged connected; an empty list gives 0. For example, three
     * players with one connected give 1.
     */
    private int getCantConnected(ArrayList<User> players)
    {
        int counter = 0;
        for(User player : players)
        {
            if(player.connected)
                counter++;
        }

        return counter;
    }

    /**
     * Runs on the render thread and updates the row's online count and each player's avatar frame.
     * Busy takes priority over online and offline. A player whose row group is not found is
     * skipped. The frame name is cached in user.frame, so the drawable is replaced only when the
     * state changes. Any exception, such as a missing row_online_<key> label, is swallowed.
     */
    private void updateStatesView(final FriendsTourny tourny)
    {
        Gdx.app.postRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    ((Label)mStage.getRoot().findActor(
                        "row_online_" + tourny.getKey())).setText(
                            ""+getCantConnected(tourny.users));

                    for(User user : tourny.users)
                    {
                        String status;

                        Group group = mGridList.findActor(
                            "row_" + tourny.getKey() + "_user_" + user.profile.emailId);
                        if(group == null)
                        {
                            LogUtil.i("ROW NULL");
                            continue;
                        }

                        Image avatarIcon = (Image)group.findActor("image_frame");
                        if(avatarIcon == null)
                            return;

                        if(user.playing)
                        {
                            status = "tf_avatar_frame_busy";
                        }
                        else
                        {
                            if(user.connected)
                            {

                                status = "tf_avatar_frame_online";
                            }
                            else
                            {
                                status = "tf_avatar_frame_offline";
                            }
                        }

                        if(user.frame == null || !user.frame.equals(status))
                        {
                            user.frame = status;

                            avatarIcon.setDrawable(new TextureRegionDrawable(
                                AssetsHandler.getInstance().findRegion(status)));
                        }
                    }
                }
                catch (Exception ignored) { }
            }
        });
    }

    @Override
    public void render(float delta)
    {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        mStage.act(delta);
        mStage.draw();

        // Notifications are checked after the stage draws, and the base screen renders last.
        checkNotificactions(delta);

        super.render(delta);
    }

    @Override
    public void show()
    {
        // The stage comes first in the multiplexer, so UI actors handle events before this
        // screen's keyUp sees them.
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));

        if(LocalCache.RELOAD_TOURNY_FRIENDS)
            loadLobbyTournys();

        runMainThread();

        super.show();
    }

    /**
     * Searches the loaded list for the key saved in LocalCache and opens its detail screen if
     * found. If more than one tournament matches, the last one wins. The saved key is cleared
     * either way, so the forward happens at most once.
     */
    private void loadTournyAndForward()
    {
        LogUtil.i("loadTournyAndForward ******");
        mForward = false;

        FriendsTourny tourneyToForward = null;
        for(FriendsTourny tourny : mTournys)
            if(tourny.getKey().equals(LocalCache.TOURNY_FORWARD_ID))
                tourneyToForward = tourny;

        if(tourneyToForward != null)
            ScreenManager.getInstance().pushScreen(
                new MultiplayerTournyFriendsDetailScreen(tourneyToForward));

        LocalCache.TOURNY_FORWARD_ID = null;
    }

    @Override
    public void hide()
    {
        // Stops the timer loop and leaves the Online tag list, if Shot is available, so presence
        // callbacks stop once the screen is hidden.
        mRunThread = false;

        if(JedisService.isShotAvailable())
            JedisService.shot.tagListLeave(Tag.Online);
    }

    @Override
    public void pause()
    {
        mRunThread = false;

        super.pause();
    }

    @Override
    public void resume()
    {
        super.resume();

        // Sets the run flag again and starts a new timer thread; the thread stopped by pause() has
        // already exited or will exit on its next check.
        mRunThread = true;

        runMainThread();
    }

    @Override
    public void dispose()
    {
        mStage.dispose();
    }

    @Override
    public boolean keyDown(int keycode)
    {
        return false;
    }

    @Override
    public boolean keyTyped(char character)
    {
        return false;
    }

    /**
     * Back first closes a visible friend request modal. Otherwise it pops this screen. Both cases
     * consume the key.
     */
    @Override
    public boolean keyUp(int keycode)
    {
        if(keycode == Input.Keys.BACK)
        {
            Actor profileModal = mStage.getRoot().findActor("friend_request_modal");
            if(profileModal != null && profileModal.isVisible())
            {
                profileModal.setVisible(false);

                return true;
            }

            ScreenManager.getInstance().popScreen();

            return true;
        }

        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button)
    {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button)
    {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer)
    {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY)
    {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amount)
    {
        return false;
    }

    @Override
    public void resize(int width, int height)
    {

    }

    @Override
    public void showFriendRequest(Profile friend)
    {
        // The plain friend request modal gets no loading modal, unlike the tournament request
        // below.
        Tools.showFriendRequestModal(this, mStage, null, friend);
    }

    @Override
    public void showTournyFriendRequest(Profile friend)
    {
        Tools.showTournyFriendRequestModal(this, mStage, mLoadingModal, friend);
    }

    @Override
    public void cancelFriendRequest(Profile friend)
    {
        Tools.cancelFriendRequest(mStage, friend);
    }
}
