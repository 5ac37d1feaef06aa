/*
 * Shows the multiplayer tournament ranking: a bottom box with the player's own avatar, rank and
 * tournament points, and above it a vertically scrolling list of ranked players whose rows open
 * that player's tournament details when tapped. On show, getList fetches the ranking and the
 * player's own rank on a background thread, then posts back to the render thread to fill the
 * labels and build the rows through setupRows. Each row counts frames while on camera and then
 * pushes its avatar onto a shared concurrent queue. A worker thread from processFacebookImages
 * drains that queue through loadFacebookImage, which fetches remotely and posts texture work to
 * the render thread. mRunThread gates both queueing and the worker; hide and pause clear it, while
 * show and resume start a new worker.
 */
package com.lordalin.truco.screens.tournypublic;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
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
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.enums.TournamentRound;
import com.lordalin.truco.model.FacebookData;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.TournamentData;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.Configuration;
import com.lordalin.truco.utils.ImageUtils;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

import java.net.URL;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The screen is also the second InputProcessor in the multiplexer after the stage, so it only sees
 * input the stage did not consume; keyUp uses this for the back key.
 */
public class MultiplayerTournamentRankingScreen extends BaseScreen
        implements
        InputProcessor {

    /**
     * Read once at construction; resize does nothing, so the layout is not recomputed if
     * orientation changes later.
     */
    private boolean mIsLandscape = Tools.isLandscape();

    private Profile mProfile = Profile.getProfile();
    private Stage mStage = new SingleTouchStage(Tools.getViewport());

    private BitmapFont mBmpFont;
    private Image mImageAvatar;
    private Label.LabelStyle mLblStyleOrange;
    private Group mGroupBottomBox;
    private Label mRankingLabel, mPtsLabelDyn;

    /**
     * mInitPaneY is the top edge of the bottom box, where the scroll pane starts; mFinalPaneY is
     * the pane's height, not a Y coordinate.
     */
    private float mInitPaneY, mFinalPaneY;
    private ScrollPane mPanel;
    private Table mTable;
    private ArrayList<User> mPlayers;
    /**
     * One-based rank of the local player, or -1 when the fetch fails; written on the loader thread
     * and read in the posted runnable.
     */
    private Long mUserRank;
    private double mPts;
    /**
     * While true, rows may queue avatars and the worker loop keeps polling; hide and pause set it
     * false.
     */
    private boolean mRunThread;
    /**
     * Volatile so a running worker sees when the field points to a newer thread; each worker loop
     * exits once it is no longer the current one, so a second processFacebookImages call retires
     * the older worker.
     */
    private volatile Thread mFacebookImagesThread;
    /**
     * A concurrent queue because rows add to it from the render thread while the worker polls it
     * from its own thread.
     */
    private Queue<FacebookData> facebookQueue;

    private LoadingModal mLoadingModal;
    private UserInfoModal mUserInfoModal;

    public MultiplayerTournamentRankingScreen() {
        super();
        // Exposes this stage through the inherited stage field.
        stage = mStage;

        mBmpFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");
        facebookQueue = new ConcurrentLinkedQueue<FacebookData>();
        // Orange style used for row names, rank numbers and trophy counts.
        mLblStyleOrange = new Label.LabelStyle(mBmpFont, new Color(220 / 255f, 111 / 255f, 34 / 255f, 1f));

        Tools.addBaseBackground(mStage);

        Image box = new Image(AssetsHandler.getInstance().findRegion("big_box"));
        box.setScaleY(1.15f);
        box.setScaleX(1.074f);

        mGroupBottomBox = new Group();
        // Image scaling does not change getWidth or getHeight, so the group size multiplies by the
        // scale to match the box as drawn.
        mGroupBottomBox.setWidth(box.getWidth() * box.getScaleX());
        mGroupBottomBox.setHeight(box.getHeight() * box.getScaleY());
        // Centres the scaled box horizontally, then shifts it 5.5 screen pixels left; landscape
        // overrides X to 20 just below.
        mGroupBottomBox.setPosition((mStage.getWidth() - (box.getWidth() * box.getScaleX())) / 2 - Tools.getScreenPixels(5.5f), 0);

        if (mIsLandscape) {
            mGroupBottomBox.setX(Tools.getScreenPixels(20));
        }

        Image pictureFrame = new Image(AssetsHandler.getInstance().findRegion("picture_frame_square"));
        pictureFrame.setRotation(-3.5f);
        pictureFrame.setScale(.83f);
        pictureFrame.setPosition(0, Tools.getScreenPixels(8));

        // Starts with the profile's avatar region; for Facebook-linked profiles the image is then
        // handed to Tools.loadUserAvatarFromFacebook.
        mImageAvatar = new Image(Tools.getAvatarRegion(mProfile));
        mImageAvatar.setScale(.7f);
        mImageAvatar.setPosition(pictureFrame.getX() + Tools.getScreenPixels(10), pictureFrame.getY());
        if (mProfile.hasFacebook()) Tools.loadUserAvatarFromFacebook(mImageAvatar);

        BitmapFont bmp = AssetsHandler.getInstance().findBitmapFont("yanone");
        Label.LabelStyle lblStyleWhite = new Label.LabelStyle(bmp, Color.WHITE);
        Label.LabelStyle lblStyleDarkGreen = new Label.LabelStyle(bmp, new Color(191 / 255f, 198 / 255f, 113 / 255f, 1f));

        Label nameTextLabel = new Label(mProfile.getName(), lblStyleDarkGreen);
        Label rankingTextLabel = new Label(Tools.getString("ranking_short") + ":", lblStyleWhite);
        // Because the avatar's scale does not change its reported width, the offset uses width
        // times .7 to clear the drawn avatar, plus 50.
        rankingTextLabel.setPosition(
                mImageAvatar.getX() + (mImageAvatar.getWidth() * .7f) + Tools.getScreenPixels(50),
                mGroupBottomBox.getY() + Tools.getScreenPixels(20));
        // Places the name just under the box's top edge with a 15 pixel margin; low-density
        // screens lift it another 10.
        nameTextLabel.setPosition(rankingTextLabel.getX(), mGroupBottomBox.getY() + mGroupBottomBox.getHeight() - nameTextLabel.getHeight() - Tools.getScreenPixels(15));
        nameTextLabel.setWidth(Tools.getScreenPixels(400));

        if (Tools.isLowDensity()) {
            nameTextLabel.setY(nameTextLabel.getY() + Tools.getScreenPixels(10));
        }

        // Shows "-" until getList's runnable sets the real rank.
        mRankingLabel = new Label("-", lblStyleDarkGreen);
        mRankingLabel.setPosition(rankingTextLabel.getX() + rankingTextLabel.getWidth() + Tools.getScreenPixels(8), rankingTextLabel.getY());
        mRankingLabel.setWidth(Tools.getScreenPixels(100));

        Label partidasTextLabel = new Label(Tools.getString("tournaments") + ":", lblStyleWhite);
        partidasTextLabel.setPosition(mRankingLabel.getX() + Tools.getScreenPixels(150), mRankingLabel.getY());

        mPtsLabelDyn = new Label("-", lblStyleDarkGreen);
        mPtsLabelDyn.setPosition(partidasTextLabel.getX() + partidasTextLabel.getWidth() + Tools.getScreenPixels(8), partidasTextLabel.getY());
        mPtsLabelDyn.setWidth(Tools.getScreenPixels(100));

        // Add order sets draw order: the box behind, the avatar, then the frame over the avatar,
        // then the labels on top.
        mGroupBottomBox.addActor(box);
        mGroupBottomBox.addActor(mImageAvatar);
        mGroupBottomBox.addActor(pictureFrame);
        mGroupBottomBox.addActor(nameTextLabel);
        mGroupBottomBox.addActor(rankingTextLabel);
        mGroupBottomBox.addActor(partidasTextLabel);
        mGroupBottomBox.addActor(mPtsLabelDyn);
        mGroupBottomBox.addActor(mRankingLabel);

        mStage.addActor(mGroupBottomBox);
        Tools.addBackButton(mStage);
        // Looks up the actor Tools.addBackButton added under the name back_button and casts it to
        // TextButton.
        TextButton btnBack = (TextButton) mStage.getRoot().findActor("back_button");

        if (mIsLandscape) {
            btnBack.setX(mStage.getWidth() - btnBack.getWidth() - Tools.getScreenPixels(20));
        }
        // On desktop and iOS in portrait, the box is lifted to sit 20 pixels above the back
        // button.
        if ((Tools.isDesktop() || Tools.isIOS()) && !mIsLandscape) {
            mGroupBottomBox.setY(btnBack.getY() + btnBack.getHeight() + Tools.getScreenPixels(20));
        }
        // Computed after every Y adjustment above so the pane starts exactly at the box's top
        // edge.
        mInitPaneY = mGroupBottomBox.getY() + mGroupBottomBox.getHeight();

        // On Android the on-screen back button is hidden and the hardware back key is handled in
        // keyUp; both branches give the pane the rest of the stage height above the box.
        if (Tools.isAndroid()) {
            btnBack.setVisible(false);
            mFinalPaneY = mStage.getHeight() - mInitPaneY;
        } else {
            mFinalPaneY = mStage.getHeight() - mInitPaneY;
        }

        // hack.
        mFinalPaneY-=Tools.getScreenPixels(10);


        mTable = new Table();
        if (Tools.isLowDensity()) {
            // Low-density screens use a ScrollPane with no style; others take the style from
            // Tools.getScrollPane.
            mPanel = new ScrollPane(mTable);
        } else {
            mPanel = new ScrollPane(mTable, Tools.getScrollPane());
        }
        // Disables horizontal scrolling and keeps vertical scrolling.
        mPanel.setScrollingDisabled(true, false);
        float paneWidth = mStage.getWidth();
        if (mIsLandscape) {
            // In landscape the list takes half the stage width plus 150 pixels, leaving the rest
            // of the width beside it.
            paneWidth = (mStage.getWidth() / 2) + Tools.getScreenPixels(150);
        }
        mPanel.setBounds(0, mInitPaneY, paneWidth, mFinalPaneY);
        mStage.addActor(mPanel);

        // One loading modal shared by the list load, row clicks and the friend request helpers.
        mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);

        mUserInfoModal = new UserInfoModal(mStage);
        // Default OK action only closes the modal; row clicks create a new modal and may replace
        // it.
        mUserInfoModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object p) {
                mUserInfoModal.close();
            }
        };
    }

    /**
     * Rebuilds the table from mPlayers in list order, numbering rows from 1; it runs on the render
     * thread after getList's loader has set mPlayers.
     */
    private void setupRows() {
        // Reset drops earlier rows and table settings, so a second call does not duplicate rows;
        // the left alignment is reapplied below.
        mTable.reset();

        if (mIsLandscape) {
            mTable.align(Align.left);
            mPanel.setX(Tools.getScreenPixels(20));
        }

        int counter = 0;
        float initY = mStage.getHeight() - Tools.getScreenPixels(219);
        for (final User user : mPlayers) {
            ImageButton rowButton = new ImageButton(
                    new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("opponent_bar")),
                    new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("opponent_bar_over")));

            rowButton.setPosition(0, 0);

            TextureRegion pictureRegion = Tools.getAvatarRegion(user.profile);
            Image pictureImg = new Image(pictureRegion);
            // The image is scaled to .5 on the next line, so vertical centring uses half its
            // height: a 100 tall row and a 128 tall image give 50 - 32 = 18.
            pictureImg.setPosition(Tools.getScreenPixels(70), (rowButton.getHeight() / 2) - ((pictureImg.getHeight() * .5f) / 2));
            pictureImg.setScale(.5f);
            // Stores the placeholder drawable on the user; loadFacebookImage replaces it when a
            // remote picture arrives.
            user.avatarTextureRegion = new TextureRegionDrawable(pictureRegion);

            counter++;
            // Records the one-based list position on the user, the same number shown in rankLabel.
            user.tempRanking = counter;

            rowButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    LogUtil.i("Clicked user: " + user.profile.emailId);
                    // A fresh modal replaces mUserInfoModal on every click, so keyUp and the
                    // callbacks below act on this one.
                    mUserInfoModal = new UserInfoModal(mStage);

                    mLoadingModal.show(Tools.getString("loading"));
                    // The tournament lookup goes to JedisService off the render thread, behind the
                    // loading modal.
                    new Thread() {
                        public void run() {
                            final TournamentData pTournamentData =
                                    JedisService.getTournament(Tools.getTournamentString() + user.profile.emailId);

                            // Only in test mode or on a super-admin device does OK reset the
                            // tapped player. It raises denounce counts, zeroes multiplayer stats,
                            // removes them from the ranking, weekly and tournament sorted sets,
                            // and zeroes their tournament data.
                            if (Configuration.testMode || Tools.isSuperAdminDeviceAccount()) {
                                mUserInfoModal.positiveCallback = new Callback<Object>() {
                                    @Override
                                    public void onCallback(Object p) {
                                        LogUtil.i("Killing user: " + user.profile.emailId);

                                        // 1999 is above the 98 limit in loadFacebookImage, so this
                                        // player's remote avatar is no longer loaded.
                                        user.profile.denouncesAvatar = 1999;
                                        user.profile.denouncesCheat = 1999;
                                        user.profile.denouncesLanguage = 1999;
                                        user.profile.denouncesName = 1999;

                                        user.profile.multiplayerTotalPts = 0;
                                        user.profile.multiplayerTotalWon = 0;
                                        user.profile.multiplayerTotalPlayed = 0;

                                        user.profile.saveInRedis();

                                        JedisService.zrem("ranking", user.profile.emailId);
                                        JedisService.zrem("weekly_ranking", user.profile.emailId);
                                        JedisService.zrem(Tools.getTournamentRankString(), user.profile.emailId);

                                        // pTournamentData is non-null here because the modal
                                        // carrying this callback is only shown when the lookup
                                        // returned data.
                                        pTournamentData.currentRound = TournamentRound.NO_START;
                                        pTournamentData.finals = 0;
                                        pTournamentData.wins = 0;
                                        pTournamentData.semifinals = 0;
                                        pTournamentData.quarterfinals = 0;
                                        pTournamentData.played = 0;

                                        JedisService.saveTournament(pTournamentData, Tools.getTournamentString() + user.profile.emailId);

                                        mUserInfoModal.close();
                                    }
                                };
                            }

                            // UI updates go back to the render thread; when no tournament data
                            // came back, only the loading modal closes and nothing else is shown.
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    mLoadingModal.close();
                                    if (pTournamentData != null) {
                                        mUserInfoModal.showTourny(user, pTournamentData, Tools.getString("ok").toUpperCase());
                                    }
                                }
                            });
                        }
                    }.start();

                }
            });

            Label.LabelStyle labelStyle = mLblStyleOrange;
            Label nameLabel = new Label(user.profile.getName(), labelStyle);
            // The name starts 35 pixels past the avatar's scaled width and is vertically centred
            // in the bar.
            nameLabel.setPosition(pictureImg.getX() + (pictureImg.getWidth() * .5f) + Tools.getScreenPixels(35), (rowButton.getHeight() / 2) - nameLabel.getHeight() / 2);

            Label rankLabel = new Label(String.valueOf(counter), labelStyle);
            rankLabel.setAlignment(Align.center);
            // The rank spans the avatar's scaled width, starting 10 pixels left of the row, and is
            // centred; ranks of 100 and up drop to .8 font scale to fit three digits.
            rankLabel.setBounds(-Tools.getScreenPixels(10), 0, pictureImg.getWidth() * .5f, rowButton.getHeight());
            rankLabel.setWrap(true);
            if (counter > 99) {
                rankLabel.setFontScale(.8f);
            }

            final Image pointsBoxImg = new Image(AssetsHandler.getInstance().findRegion("points_square"));
            // The points box sits 25 pixels in from the bar's right edge, vertically centred.
            pointsBoxImg.setPosition(rowButton.getX() + rowButton.getWidth() - pointsBoxImg.getWidth() - Tools.getScreenPixels(25),
                    (rowButton.getHeight() / 2) - (pointsBoxImg.getHeight() / 2));

            Image trophyImage = new Image(AssetsHandler.getInstance().findRegion("trophy_champ"));
            trophyImage.setScale(.42f);
            // The trophy sits 10 pixels left of the points box, using its .42 scaled size for both
            // offset and centring.
            trophyImage.setPosition(
                    pointsBoxImg.getX() - (trophyImage.getWidth() * .42f) - Tools.getScreenPixels(10),
                    (rowButton.getHeight() / 2) - ((trophyImage.getHeight() * .42f) / 2));

            // Shows the user's trophy count inside the points box, raised 4 pixels.
            Label ptsLbl = new Label("" + user.trophies, mLblStyleOrange);
            ptsLbl.setAlignment(Align.center);
            ptsLbl.setBounds(pointsBoxImg.getX(),
                    pointsBoxImg.getY() + Tools.getScreenPixels(4),
                    pointsBoxImg.getWidth(), pointsBoxImg.getHeight());
            ptsLbl.setWrap(true);

            // These actors ignore touches, so taps on them fall through to rowButton.
            pictureImg.setTouchable(Touchable.disabled);
            nameLabel.setTouchable(Touchable.disabled);
            pointsBoxImg.setTouchable(Touchable.disabled);
            trophyImage.setTouchable(Touchable.disabled);
            ptsLbl.setTouchable(Touchable.disabled);

            // Each frame the row checks whether its centre is on camera and, after enough visible
            // frames, queues its avatar for the worker once.
            Group rowGroup = new Group() {
                private boolean cached;
                private boolean updated;
                // Counts frames the row has been on camera; it is never reset, so 50 visible
                // frames may build up over several scrolls.
                private int counter;

                @Override
                public void act(float delta) {
                    super.act(delta);
                    FacebookData userObj = (FacebookData) getUserObject();
                    float x = this.getWidth() / 2;
                    // The row's Y plus the table's Y, which moves as the pane scrolls,
                    // approximates the row centre for the frustum test.
                    float y =  this.getParent().getY() + this.getY() + this.getHeight() / 2;
                    boolean inFrustum = this.getStage().getCamera().frustum.pointInFrustum(x, y, 0);

                    try {
                        // Queue the Facebook avatar once the row has stayed visible for 50 frames.
                        if (inFrustum && userObj != null && mRunThread
                                && userObj.user.profile.hasFacebook()
                                && !updated) {
                            counter++;
                            if (counter >= 50) {
                                facebookQueue.add(userObj);
                                updated = true;
                            }
                        }

                        // Once the image cache holds this row's Facebook id, the picture is
                        // applied once from the render thread; cached stops repeats.
                        if (LocalCache.imagesCache.containsKey(userObj.user.profile.facebookId) && !cached) {
                            LogUtil.i("using cache for: " + userObj.user);
                            loadFacebookImage(userObj.user, userObj.image);
                            cached = true;
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                        LogUtil.e("List: " + facebookQueue);
                        LogUtil.i(userObj.user);
                        LogUtil.i(userObj.user.profile.emailId);
                    }
                }
            };
            // Pairs the user with its avatar image so whoever dequeues it knows which image to
            // update.
            rowGroup.setUserObject(new FacebookData(user, pictureImg));
            rowGroup.setHeight(rowButton.getHeight());
            rowGroup.addActor(pictureImg);
            rowGroup.addActor(rowButton);
            rowGroup.addActor(rankLabel);
            rowGroup.addActor(nameLabel);
            rowGroup.addActor(pointsBoxImg);
            rowGroup.addActor(trophyImage);
            rowGroup.addActor(ptsLbl);

            rowGroup.setBounds(0, initY, rowButton.getWidth(), rowButton.getHeight());

            // Each row becomes its own table line with 20 pixels of padding below; the table lays
            // out the final positions.
            mTable.add(rowGroup).padBottom(Tools.getScreenPixels(20));
            mTable.padRight(Tools.getScreenPixels(10));

            mTable.row();

            initY -= rowGroup.getHeight();
        }

    }

    /**
     * Sets the run flag and replaces the worker field before starting, so any older worker stops
     * at its next loop check. The worker takes at most one item per 100 ms pass, so at most about
     * ten avatars a second.
     */
    private void processFacebookImages() {
        mRunThread = true;

        mFacebookImagesThread = new Thread() {
            public void run() {
                LogUtil.i("Processing fb images..");
                while (mRunThread && mFacebookImagesThread == this) {
                    try {
                        // poll returns null on an empty queue, and the loop just sleeps.
                        FacebookData dataObj = facebookQueue.poll();

                        if (dataObj != null) {
                            LogUtil.i("Processing fb data: " + dataObj);
                            loadFacebookImage(dataObj.user, dataObj.image);
                        }

                        Thread.sleep(100);

                    } catch (Exception e) {

                    }
                }
                LogUtil.i("Fb thread stopped.");
            }
        };
        mFacebookImagesThread.start();
    }

    /**
     * Shows the loading modal and clears queued requests from the previous rows before fetching
     * the ranking on a background thread.
     */
    private void getList() {
        mLoadingModal.show(Tools.getString("loading"));

        facebookQueue.clear();

        new Thread() {
            public void run() {
                // Defaults set first so a failed fetch still leaves an empty list and rank -1,
                // shown as "-".
                mPlayers = new ArrayList<>();
                mUserRank = -1L;
                try {
                    mPlayers = JedisService.getTournamentRanking();
                    // ranks[0] is a zero-based position and ranks[1] a score; the increment makes
                    // it one-based, so position 0 shows as "#1".
                    Object[] ranks = JedisService.getRanks(Tools.getTournamentRankString(), mProfile.emailId);
                    mUserRank = (Long) ranks[0];
                    mUserRank++;
                    mPts = (double) ranks[1];
                    // Negative scores are shown as 0.
                    if (mPts < 0) {
                        mPts = 0;
                    }

                } catch (Exception e) {
                    LogUtil.e(e);
                }
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (mUserRank > 0) {
                            mRankingLabel.setText("#" + String.valueOf(mUserRank));
                        } else {
                            mRankingLabel.setText("-");
                        }

                        // The int cast truncates, so 12.9 points shows as "12".
                        mPtsLabelDyn.setText(String.valueOf((int) mPts));


                        setupRows();
                        // Builds rows only after the labels are set, then jumps the list to the
                        // top.
                        mPanel.setScrollPercentY(0f);
                        mLoadingModal.close();
                    }
                });
            }
        }.start();

    }

    /**
     * Called from the worker thread and from row act on the render thread. Skips low-density
     * screens, profiles with more than 98 avatar denounces, and profiles without Facebook. The
     * remote fetch runs on the calling thread; cropping and texture setup are posted to the render
     * thread. Results are cached by email id.
     */
    private void loadFacebookImage(final User user, final Image pImage) {
        try {
            if (Tools.isLowDensity()) {
                return;
            }

            if (user.profile.denouncesAvatar > 98) {
                LogUtil.i("Facebook avatar forbidden. More than 20 denounces found for: " + user.profile.name);
                return;
            }
            if (!user.profile.hasFacebook()) {
                return;
            }
            TextureRegionDrawable region = LocalCache.imagesCache.get(user.profile.emailId);
            if (region == null) {
                String url = String.format("https://graph.facebook.com/%s/picture?type=large", user.profile.facebookId);
                if (Tools.isIOS() || Tools.isDesktop()) {
                    url = String.format("https://graph.facebook.com/%s/picture?type=large", user.profile.facebookId);
                }
                final Pixmap pixmap = ScreenManager.getPlatformUtils().getRemotePixmap(new URL(url));
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (pixmap != null) {
                            // Crops to the image's unscaled size, so the new texture matches the
                            // placeholder's layout.
                            TextureRegion newRegion = ImageUtils.getCroppedTextureRegion(pixmap, (int) pImage.getWidth(), (int) pImage.getHeight());
                            if (newRegion != null) {
                                pixmap.dispose();
                                TextureRegionDrawable region = new TextureRegionDrawable(newRegion);
                                user.avatarTextureRegion = region;
                                pImage.setDrawable(user.avatarTextureRegion);
                                // Caches by email id so later calls for this user skip the
                                // network.
                                LocalCache.imagesCache.put(user.profile.emailId, region);
                            }
                        }
                    }
                });
            } else {
                pImage.setDrawable(new TextureRegionDrawable(region));
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Clears, advances and draws the stage, then runs the base render and notification checks.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClear(Gdx.gl.GL_COLOR_BUFFER_BIT);
        mStage.act(delta);
        mStage.draw();
        super.render(delta);

        checkNotificactions(delta);
    }

    @Override
    public void show() {
        // The stage gets input first; this screen only sees events the stage leaves unhandled.
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
        // The list loads asynchronously while the avatar worker starts, so rows can queue avatars
        // as soon as they exist.
        getList();
        processFacebookImages();

        super.show();
    }

    /**
     * Stops the worker and row queueing only; the stage is kept until dispose.
     */
    @Override
    public void hide() {
        mRunThread = false;
    }

    @Override
    public void pause() {
        super.pause();
        mRunThread = false;
    }

    @Override
    public void resume() {
        super.resume();
        // Starts a new worker, since pause cleared the run flag and ended the previous loop.
        processFacebookImages();
    }

    @Override
    public void dispose() {
        // Disposes only the stage.
        mStage.dispose();
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void processNewScreen() {
    }

    /**
     * Unhandled events return false so they pass on.
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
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
    public boolean keyDown(int keycode) {
        return false;
    }

    /**
     * The back key closes the first open layer in this order: the friend request modal, the
     * Facebook view in the user modal, the user modal itself, and otherwise pops this screen. Back
     * is consumed in every case.
     */
    @Override
    public boolean keyUp(int keycode) {
        if (keycode == Input.Keys.BACK) {
            Actor modal = mStage.getRoot().findActor("friend_request_modal");
            if (modal != null && modal.isVisible()) {
                modal.setVisible(false);
                return true;
            } else if (mUserInfoModal.isFbShowing()) {
                mUserInfoModal.closeFb();
                return true;
            } else if (mUserInfoModal.isShowing()) {
                mUserInfoModal.close();
                return true;
            } else {

                ScreenManager.getInstance().popScreen();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    /**
     * These friend request actions delegate to Tools with this screen's stage and shared loading
     * modal.
     */
    @Override
    public void showFriendRequest(Profile player) {
        Tools.showFriendRequestModal(this, mStage, mLoadingModal, player);
    }

    @Override
    public void showTournyFriendRequest(Profile player) {
        Tools.showTournyFriendRequestModal(this, mStage, mLoadingModal, player);
    }

    @Override
    public void cancelFriendRequest(Profile player) {
        Tools.cancelFriendRequest(mStage, player);
    }

}
