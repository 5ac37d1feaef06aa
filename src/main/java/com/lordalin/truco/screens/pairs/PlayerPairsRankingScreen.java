/*
 * Shows a scrollable ranking of player pairs, two avatars and two names per row. show() installs
 * input, then getList fetches the list on a background thread, sorts it by rank and hands it to
 * the render thread, where setupRows builds one Group per pair. Each row's act() checks whether
 * its centre lies inside the camera frustum; after 50 such frames it puts its FacebookData on a
 * concurrent queue, which the worker from processFacebookImages drains every 100 ms to download
 * avatars. The mRunThread flag, shared by the render thread and the worker, stops the worker on
 * hide or pause, and resume starts a new worker.
 */
package com.lordalin.truco.screens.pairs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Frustum;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.model.FacebookData;
import com.lordalin.truco.model.Pair;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.ImageUtils;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Also registered after the stage as a fallback InputProcessor, so it only sees events the stage
 * leaves unhandled; in practice that means the back key.
 */
public class PlayerPairsRankingScreen extends BaseScreen implements InputProcessor {

    /**
     * Attributes
     */
    private final boolean mIsLandscape = Tools.isLandscape();
    private Stage mStage;
    private final Label.LabelStyle mLblStyleWhite;
    private final Label.LabelStyle mLblStyleYellow;
    private final Label.LabelStyle mLblStyleOrange;
    private final Profile mProfile = Profile.getProfile();
    private final BitmapFont mBmpFont;
    /**
     * Replaced as a whole by the loading thread in getList and read only by setupRows, which runs
     * later on the render thread through postRunnable.
     */
    private ArrayList<Pair> mPlayers;
    private final Table mTable;
    /**
     * Set true by processFacebookImages and false by hide and pause; the worker loop and every
     * row's act() read it, so rows stop queuing pictures while it is false.
     */
    private boolean mRunThread;
    /**
     * Each worker compares this field with itself, so an older worker leaves its loop once a newer
     * one has been assigned here.
     */
    private volatile Thread mFacebookImagesThread;
    private final LoadingModal mLoadingModal;
    private final ScrollPane mPanel;
    private final UserInfoModal mUserInfoModal;
    /**
     * Filled by row act() calls on the render thread and polled by the worker thread, hence the
     * concurrent queue.
     */
    private final Queue<FacebookData> facebookQueue = new ConcurrentLinkedQueue<FacebookData>();

    /**
     * Builds only the fixed parts: styles, background, back button, scroll pane and modals; rows
     * are added later by setupRows once show() has loaded the list.
     */
    public PlayerPairsRankingScreen() {
        AssetsHandler assets = AssetsHandler.getInstance();
        this.mBmpFont = assets.findBitmapFont("yanone_50");
        this.mLblStyleWhite = new Label.LabelStyle(this.mBmpFont, Color.WHITE);
        this.mLblStyleYellow = new Label.LabelStyle(this.mBmpFont, new Color(251f / 255f, 176f / 255f, 59f / 255f, 1f));
        this.mLblStyleOrange = new Label.LabelStyle(this.mBmpFont, new Color(220f / 255f, 111f / 255f, 34f / 255f, 1f));

        this.mStage = new SingleTouchStage(Tools.getViewport());

        // Common
        Tools.addBaseBackground(this.mStage);
        Tools.addBackButton(this.mStage);

        float titleHeight;
        TextButton backButton = this.mStage.getRoot().findActor("back_button");
        // On Android the pane starts at the bottom edge; elsewhere it starts above the back button
        // plus a 20 px margin, e.g. a button at y 20, 80 high, with getScreenPixels returning 20,
        // gives a titleHeight of 120.
        if (Tools.isAndroid()) {
            titleHeight = 0f;
        } else {
            titleHeight = (backButton.getY() + backButton.getHeight() + Tools.getScreenPixels(20f));
        }

        // The pane fills what is left of the stage height above titleHeight, minus a 25 px top
        // margin.
        float postsTableHeight = this.mStage.getHeight() - titleHeight - Tools.getScreenPixels(25f);

        if (this.mIsLandscape) {
            // Move back button
            backButton.setX(this.mStage.getWidth() - backButton.getWidth() - Tools.getScreenPixels(20f));
        }

        this.mTable = new Table();
        // Low-density devices get a ScrollPane with no style, so no scroll bar drawables.
        if (Tools.isLowDensity()) {
            this.mPanel = new ScrollPane(mTable);
        } else {
            this.mPanel = new ScrollPane(mTable, Tools.getScrollPane());
        }

        this.mTable.align(Align.center | Align.top);
        // Only vertical scrolling stays enabled.
        this.mPanel.setScrollingDisabled(true, false);
        this.mPanel.setFadeScrollBars(true);

        this.mPanel.setBounds(0, titleHeight, this.mStage.getWidth(), postsTableHeight);
        this.mPanel.setName("list_pane");
        this.mStage.addActor(this.mPanel);
        // Raises the pane above the background and back button already in the root's draw order.
        this.mPanel.setZIndex(50);

        this.mLoadingModal = new LoadingModal(this.mStage, LoadingModal.Type.MATCHES);
        this.mUserInfoModal = new UserInfoModal(this.mStage);
    }

    /**
     * Shows the loading modal at once; the modal is closed only by the runnable posted after
     * sorting, so an exception in the thread leaves it open.
     */
    private void getList() {

        // Do the work
        this.mLoadingModal.show(Tools.getString("loading"));
        new Thread() {
            @Override
            public void run() {
                // The ranking key is built from the signed-in profile's emailId.
                mPlayers = JedisService.getPlayer22Ranking("player_ranking_pairs_" + mProfile.emailId);
                Comparator<Pair> comparator = Pair.getComparator(Pair.SortParameter.RANK);
                Collections.sort(mPlayers, comparator);
                // Row building touches scene2d actors, so it is posted to the render thread rather
                // than done in this thread.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        setupRows();
                        mLoadingModal.close();
                    }
                });
            }
        }.start();
    }

    /**
     * Rebuilds the whole table from mPlayers; any exception is logged and the rows added so far
     * stay in place.
     */
    private void setupRows() {
        try {
            // reset() also clears alignment, so it is set again right after.
            this.mTable.reset();
            this.mTable.align(Align.center | Align.top);
            if (this.mIsLandscape) {
                this.mTable.align(Align.left | Align.top);
            }
            int i = 0;
            // yPos starts at the pane's y and drops by one row height per pair; the table's own
            // layout still decides where each cell is drawn.
            float yPos = this.mPanel.getY();
            for (Pair pair : this.mPlayers) {
                User playerOne = pair.playerOne;
                User playerTwo = pair.playerTwo;
                Drawable dw = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("opponent_bar_2vs2"));
                Drawable dwOver = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("opponent_bar_2vs2" + "_over"));
                ImageButton ibPost = new ImageButton(dw, dwOver);
                ibPost.setPosition(0f, 0f);
                ibPost.addListener(new ClickListener() {

                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                    }
                });
                // The bar is only a background; touch is off so rows do not react to taps.
                ibPost.setTouchable(Touchable.disabled);

                String avatarTexRegion = playerOne.profile.getAvatar();
                Image userPic = new Image(AssetsHandler.getInstance().findRegion(avatarTexRegion));
                userPic.setName("default");

                Image userPicTwo = new Image(AssetsHandler.getInstance().findRegion(playerTwo.profile.getAvatar()));
                
                // Avatars are drawn at half size unless the first picture is named "facebook",
                // which uses 0.77.
                float scaleX = 0.50f;
                if ("facebook".equals(userPic.getName())) {
                    scaleX = 0.77f;
                }

                userPic.setScale(scaleX);
                userPicTwo.setScale(scaleX);
                
                // Centres the scaled picture vertically in the bar, e.g. bar height 100 and
                // picture height 120 at scale 0.5 give y = 50 - 30 = 20.
                userPic.setPosition(Tools.getScreenPixels(67), ibPost.getHeight() / 2 - (userPic.getHeight() * scaleX) / 2);
                // The second picture sits after the first picture's scaled width plus a 27 px gap,
                // on the same y.
                userPicTwo.setPosition(userPic.getX() + ((userPic.getWidth() * scaleX) + Tools.getScreenPixels(27)), userPic.getY());

                Label lblName = new Label(playerOne.profile.getName(), this.mLblStyleOrange);
                // Names start 37 px past the second picture; the first name sits 20 px above the
                // bar's centre and the second 15 px below it.
                lblName.setPosition(userPicTwo.getX() + userPic.getWidth() * scaleX + Tools.getScreenPixels(37), ibPost.getHeight() / 2 - lblName.getHeight() / 2 + Tools.getScreenPixels(20));

                Label lblNameTwo = new Label(playerTwo.profile.getName(), this.mLblStyleOrange);
                lblNameTwo.setPosition(lblName.getX(), ibPost.getHeight() / 2 - lblName.getHeight() / 2  - Tools.getScreenPixels(15));
                
                lblName.setFontScale(0.7f);
                lblNameTwo.setFontScale(0.7f);

                // The left number is the 1-based position after sorting by RANK, while the right
                // label shows pair.rank with a '#'.
                Label lblRank = new Label("" + (++i), this.mLblStyleOrange);
                lblRank.setAlignment(Align.center);
                // The position label spans from the left edge to the first picture, centred, so it
                // stays inside that gap.
                lblRank.setBounds(-Tools.getScreenPixels(2), 0, userPic.getX(), ibPost.getHeight());
                lblRank.setWrap(true);

                Label lblMilliseconds = new Label("#" + pair.rank, this.mLblStyleOrange);
                lblMilliseconds.setAlignment(Align.right);
                lblMilliseconds.setBounds(-Tools.getScreenPixels(25), 0, ibPost.getWidth(), ibPost.getHeight());
                lblMilliseconds.setWrap(true);
                
                userPic.setTouchable(Touchable.disabled);
                userPicTwo.setTouchable(Touchable.disabled);
                lblName.setTouchable(Touchable.disabled);
                lblNameTwo.setTouchable(Touchable.disabled);
                lblMilliseconds.setTouchable(Touchable.disabled);

                // Anonymous Group that carries per-row state for picture loading; act() runs on
                // every frame from mStage.act in render.
                Group group = new Group() {

                    // counter counts visible frames, updated marks the row as queued once, and
                    // cached/cachedTwo keep each player's cached picture from being applied more
                    // than once.
                    private int counter;
                    private boolean cached;
					private boolean cachedTwo;
                    private boolean updated;

                    @Override
                    public void act(float delta) {
                        super.act(delta);
                        FacebookData data = (FacebookData) this.getUserObject();
                        // The tested point is the row's horizontal middle and its vertical centre,
                        // offset by the table's y, which changes as the pane scrolls.
                        float camHalfWidth = this.getWidth() / 2;
                        float yOffset = this.getParent().getY() + this.getY();
                        float camHalfHeight = this.getHeight() / 2;
                        float x = camHalfWidth;
                        float y = yOffset + camHalfHeight;
                        Frustum frustum = this.getStage().getCamera().frustum;
                        boolean viewable = frustum.pointInFrustum(x, y, 0);
                        try {
                            // Queue the pictures once the row has stayed visible for a number of frames
                            if (viewable && data != null && mRunThread
                            		&& (data.pair.playerOne.profile.hasFacebook() || data.pair.playerTwo.profile.hasFacebook())
                            		&& !this.updated) {
                                this.counter++;
                                // 50 frames is under a second at 60 frames per second, so rows
                                // scrolled past quickly are not queued.
                                if (this.counter >= 50) {
                                    facebookQueue.add(data);
                                    this.updated = true;
                                }
                            }
							
                            // Runs whether or not the row is visible, so a picture cached by
                            // another row is shown as soon as its key appears.
                            if (LocalCache.imagesCache.containsKey(data.pair.playerOne.profile.facebookId) && !this.cached) {
                                LogUtil.i("using cache for: " + data.pair.playerOne);
                                loadFacebookImage(data.pair.playerOne, data.image);
                                this.cached = true;
							}
                            
                            if (LocalCache.imagesCache.containsKey(data.pair.playerTwo.profile.facebookId) && !this.cachedTwo) {
                            	LogUtil.i("using cache for: " + data.pair.playerTwo);
								loadFacebookImage(data.pair.playerTwo, data.imageTwo);
								this.cachedTwo = true;
							}
                        } catch (Exception e) {
                        	LogUtil.e(e);
                        	LogUtil.e("List: " + facebookQueue);
                        }
                    }
                };
                
                // Bundles both Images with the pair so the worker knows which Image receives which
                // player's picture.
                FacebookData facebookData = new FacebookData(null, userPic);
                facebookData.imageTwo = userPicTwo;
                facebookData.pair = pair;
                group.setUserObject(facebookData);
                group.setHeight(ibPost.getHeight());
                group.addActor(userPic);
                group.addActor(userPicTwo);
                group.addActor(ibPost);
                group.addActor(lblRank);
                group.addActor(lblName);
                group.addActor(lblNameTwo);
                group.addActor(lblMilliseconds);
                // Width and height come from the bar image, so every row has the same size.
                group.setBounds(0, yPos, ibPost.getWidth(), ibPost.getHeight());
                this.mTable.add(group).padBottom(Tools.getScreenPixels(20f));
                this.mTable.padLeft(Tools.getScreenPixels(30));
                this.mTable.row();
                yPos -= group.getHeight();
            }
        } catch (Exception e) {
            LogUtil.i("ERROR: " + e);
        }
    }

    @Override
    public void render(float delta) {
        // act() must come before draw() so row act() calls and scroll updates show up in the same
        // frame.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        this.mStage.act(delta);
        this.mStage.draw();

        super.render(delta);
        this.checkNotificactions(delta);
    }

    /**
     * Sets the flag before creating the thread so the new worker's loop condition holds from its
     * first check.
     */
    private void processFacebookImages() {
    	this.mRunThread = true;
        mFacebookImagesThread = new Thread() {
            @Override
            public void run() {
                LogUtil.i("Processing fb images..");
                // Takes at most one row per pass and sleeps 100 ms, so at most about ten rows are
                // served per second; exceptions are ignored and the loop goes on.
                while (mRunThread && mFacebookImagesThread == this) {
                    try {
                        FacebookData data = facebookQueue.poll();
                        if (data != null) {
							loadFacebookImage(data.pair.playerOne, data.image);
							loadFacebookImage(data.pair.playerTwo, data.imageTwo);
                        }

                        sleep(100);
                    } catch (Exception e) {
                    }
                }
                LogUtil.i("Fb thread stopped.");
            }
        };
        mFacebookImagesThread.start();
    }

    @Override
    public void show() {
        // Stage first, so modals and the scroll pane consume input before keyUp here sees it.
        InputMultiplexer mux = new InputMultiplexer(this.mStage, this);
        Gdx.input.setInputProcessor(mux);
        this.getList();
        // The worker starts straight away; the queue stays empty until rows exist and have been
        // visible for 50 frames.
        this.processFacebookImages();
    }

    @Override
	public void hide() {
		// Stops the worker; entries still in the queue stay there for the next worker started by
		// resume.
		this.mRunThread = false;
	}

    public void pause() {
        super.pause();
        this.mRunThread = false;
    }

    public void resume() {
        super.resume();
        // Starts a fresh worker and sets mRunThread true again, which also lets rows resume
        // queuing.
        this.processFacebookImages();
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void dispose() {
        // Only the stage is disposed here; the worker is stopped through hide or pause instead.
        this.mStage.dispose();
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        // BACK closes the top overlay first, in order: friend request modal, the user modal's
        // picture view, the user modal, and otherwise leaves the screen; it is always consumed.
        switch (keycode) {
            case Input.Keys.BACK: {
                Actor friendRequestModal = this.mStage.getRoot().findActor("friend_request_modal");
                if (friendRequestModal != null && friendRequestModal.isVisible()) {
                    friendRequestModal.setVisible(false);
                    return true;
                }
                if (this.mUserInfoModal.isFbShowing()) {
                    this.mUserInfoModal.closeFb();
                    return true;
                }
                if (this.mUserInfoModal.isShowing()) {
                    this.mUserInfoModal.close();
                    return true;
                }
                ScreenManager.getInstance().popScreen();
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public boolean keyTyped(char c) {
        return false;
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(int x, int y) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amount) {
        return false;
    }

    @Override
    public void processNewScreen() {
    }

    /**
     * These three methods pass this screen's stage and loading modal to Tools, which builds the
     * friend request dialogs.
     */
    public void showFriendRequest(Profile pProfile) {
        Tools.showFriendRequestModal(this, this.mStage, this.mLoadingModal, pProfile);
    }
    
    public void showTournyFriendRequest(Profile pProfile) {
		Tools.showTournyFriendRequestModal(this, this.mStage, this.mLoadingModal, pProfile);
	}

    public void cancelFriendRequest(Profile pProfile) {
        Tools.cancelFriendRequest(this.mStage, pProfile);
    }
    
    /**
     * Called from the worker and from row act() on the render thread; it downloads on the calling
     * thread and posts texture work to the render thread, since textures need the GL context. Any
     * exception is swallowed, leaving the bundled avatar.
     */
    private void loadFacebookImage(final User user, final Image pImage) {
    	try {
    		if (Tools.isLowDensity())
				return;
    		
    		// Profiles with denouncesAvatar above 98 keep their bundled avatar.
    		if (user.profile.denouncesAvatar > 98) {
    			LogUtil.i("Facebook avatar forbidden. More than 20 denounces found for: " + user.profile.name);
    			return;
    		}
    		
    		if (!user.profile.hasFacebook()) 
    			return;
    			
    		// The cache lookup here is keyed by emailId, the same key used when storing below.
    		TextureRegionDrawable draw = LocalCache.imagesCache.get(user.profile.emailId);
			if (draw == null) {
				String smallImage = String.format("https://graph.facebook.com/%s/picture?type=large", user.profile.facebookId);
				String url = Tools.isIOS() || Tools.isDesktop()? String.format("https://graph.facebook.com/%s/picture?type=large", user.profile.facebookId) : smallImage;
				final Pixmap pixmap = ScreenManager.getPlatformUtils().getRemotePixmap(new URL(url));
				Gdx.app.postRunnable(new Runnable() {
					
					@Override
					public void run() {
						if (pixmap != null) {
							// The picture is cropped to the Image's unscaled size, so the row's
							// scale still applies to it.
							TextureRegion tr = ImageUtils.getCroppedTextureRegion(pixmap, (int) pImage.getWidth(), (int) pImage.getHeight());
							if (tr != null) {
								// The pixmap is disposed only when a region was made from it.
								pixmap.dispose();
								final TextureRegionDrawable draw = new TextureRegionDrawable(tr);
								user.avatarTextureRegion = draw;
								pImage.setDrawable(user.avatarTextureRegion);
								LocalCache.imagesCache.put(user.profile.emailId, draw);
							}
						}
					}
				});
			} else {
				// On a cache hit no download occurs; the cached drawable is wrapped in a new
				// TextureRegionDrawable.
				pImage.setDrawable(new TextureRegionDrawable(draw));
			}
    	} catch (Exception e) {
    		
    	}
	}
}
