/*
 * Shows the multiplayer leaderboard, switchable between a weekly list and an all-time list, above
 * a box with the player's own name, rank, points and efficiency. The constructor lays out the
 * toggle buttons, the bottom box and an empty scroll pane. show() then calls getList(), which
 * fetches data on a background thread and posts setupRows() back to the render thread to rebuild
 * the table. Each row's group checks whether it is on screen and, after a delay, queues its user
 * on facebookQueue. A polling thread started by processFacebookImages() drains that queue through
 * loadFacebookImage(). Clearing mRunThread in hide() or pause() stops the poller, and resume()
 * starts a new one.
 */
package com.lordalin.truco.screens.multiplayer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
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
import com.lordalin.truco.model.FacebookData;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.GenericModal;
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
 * The screen is also an InputProcessor so it can sit behind the stage in the multiplexer and
 * receive the back key.
 */
public class MultiplayerRankingScreen extends BaseScreen implements InputProcessor {

    /**
     * Orientation is read once, so the layout built in the constructor stays fixed for the life of
     * the screen.
     */
    private boolean mIsLandscape = Tools.isLandscape();
    private Profile mProfile = Profile.getProfile();
    private Stage mStage = new SingleTouchStage(Tools.getViewport());
    private BitmapFont mBmpFont;
    /**
     * The queue is concurrent because row groups add to it on the render thread while the poller
     * thread removes from it.
     */
    private Queue<FacebookData> facebookQueue;
    private Label.LabelStyle mLblStyleOrange;

    /**
     * Which of the two buttons is disabled selects the list. A disabled historic button means the
     * weekly view, and a disabled week button means the all-time view.
     */
    private TextButton mWeekButton;
    private TextButton mHistoricButton;
    private Group mGroupBottomBox;
    private Image mImageAvatar;
    private Label mRankingLabel;
    private Label mPtsLabelDyn;
    private Label mEfLabelStatic;
    private Label mPtsEfDyn;

    /**
     * mInitPaneY is the bottom edge of the scroll pane, the top of the bottom box. mFinalPaneY is
     * the pane's height.
     */
    private float mInitPaneY;
    private float mFinalPaneY;

    private ArrayList<User> mPlayers;
    private Table mTable;
    private ScrollPane mPanel;

    private LoadingModal mLoadingModal;
    private UserInfoModal mUserInfoModal;
    private GenericModal mGenericModal;
    /**
     * After getList this holds the 1-based position. A null value or one of zero or less is shown
     * as "-".
     */
    private Long mUserRank;
    private double mPts;
    /**
     * Cleared by hide() and pause() to end the poller loop and to stop rows from queuing new
     * users.
     */
    private boolean mRunThread;
    /**
     * A poller keeps running only while it is still the thread stored here, so storing a new one
     * makes any older poller exit at its next loop check.
     */
    private volatile Thread mFacebookImagesThread;

    public MultiplayerRankingScreen() {
        stage = mStage;
        mBmpFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");
        facebookQueue = new ConcurrentLinkedQueue<FacebookData>();

        // The orange style is shared by the name, rank and points labels of every row.
        mLblStyleOrange = new Label.LabelStyle(mBmpFont, new Color(220f / 255f, 111f / 255f, 34f / 255f, 1f));

        // Portrait uses the left/right textures because the buttons sit side by side there.
        // Landscape uses up/down because it stacks them vertically.
        String upCode = mIsLandscape ? "toggle_button_up" : "toggle_button_left";
        TextButton.TextButtonStyle neutralStyle = new TextButton.TextButtonStyle();
        neutralStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(upCode));
        neutralStyle.font = AssetsHandler.getInstance().findBitmapFont("button_font");
        neutralStyle.disabledFontColor = Color.GRAY;
        neutralStyle.fontColor = Color.WHITE;

        String downCode = mIsLandscape ? "toggle_button_down" : "toggle_button_right";
        TextButton.TextButtonStyle disabledStyle = new TextButton.TextButtonStyle();
        disabledStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(downCode));
        disabledStyle.font = AssetsHandler.getInstance().findBitmapFont("button_font");
        disabledStyle.disabledFontColor = Color.GRAY;
        disabledStyle.fontColor = Color.WHITE;

        Group buttonGroup = new Group();
        // The group is two button regions wide and one high, the portrait side-by-side layout.
        buttonGroup.setSize(
                AssetsHandler.getInstance().findRegion(downCode).getRegionWidth() * 2,
                AssetsHandler.getInstance().findRegion(downCode).getRegionHeight());
        mWeekButton = new TextButton(Tools.getString("weekly"), neutralStyle);
        mWeekButton.padTop(Tools.getScreenPixels(10));
        mWeekButton.setPosition(0, 0);
        mWeekButton.getLabel().setFontScale(0.85f);
        mHistoricButton = new TextButton(Tools.getString("historic"), disabledStyle);
        mHistoricButton.getLabel().setFontScale(0.85f);
        mHistoricButton.padTop(Tools.getScreenPixels(10));
        mHistoricButton.setPosition(mWeekButton.getX() +mWeekButton.getWidth(), mWeekButton.getY());

        // Each listener acts only when its own button is disabled, that is, when it is not the
        // current view. It then swaps the two flags and reloads, so clicking the current view does
        // nothing.
        mHistoricButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (mHistoricButton.isDisabled()) {
                    Tools.playGenericClick();
                    mWeekButton.setDisabled(true);
                    mHistoricButton.setDisabled(false);
                    getList();
                }
            }
        });

        mWeekButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (mWeekButton.isDisabled()) {
                    Tools.playGenericClick();
                    mWeekButton.setDisabled(false);
                    mHistoricButton.setDisabled(true);
                    getList();
                }
            }
        });

        // The screen starts in the weekly view.
        mWeekButton.setDisabled(false);
        mHistoricButton.setDisabled(true);


        Tools.addBaseBackground(mStage);

        buttonGroup.addActor(mWeekButton);
        buttonGroup.addActor(mHistoricButton);

        // The group is centred for its 0.8 scale. For a group 400 wide, the drawn width is 320, so
        // its left edge sits 160 left of the stage centre, and its top sits 20 below the stage
        // top.
        buttonGroup.setPosition(
                (mStage.getWidth() / 2f) - (buttonGroup.getWidth() * .8f / 2f),
                mStage.getHeight() - (buttonGroup.getHeight() * .8f) - Tools.getScreenPixels(20));

        if (mIsLandscape) {
            mWeekButton.setPosition(0, 0);
            // In landscape, historic goes directly below week, overlapping it by 10 pixels. The
            // group is then placed at the top-right corner, two button heights below the top.
            mHistoricButton.setPosition(mWeekButton.getX(), mWeekButton.getY() - mHistoricButton.getHeight() + Tools.getScreenPixels(10));
            mHistoricButton.padBottom(Tools.getScreenPixels(10));
            mWeekButton.padTop(Tools.getScreenPixels(20));

            buttonGroup.setPosition(
                    mStage.getWidth() - mWeekButton.getWidth() - Tools.getScreenPixels(20),
                    mStage.getHeight() - (mWeekButton.getHeight() * 2) - Tools.getScreenPixels(20));
        }

        if (Tools.isMedDensity()) {
            mWeekButton.padBottom(Tools.getScreenPixels(25));
            mHistoricButton.padBottom(Tools.getScreenPixels(25));
        } else if (Tools.isLowDensity()) {
            mWeekButton.padBottom(Tools.getScreenPixels(30));
            mHistoricButton.padBottom(Tools.getScreenPixels(30));
        }

        // Scaling happens around the group's origin, which is its bottom-left corner unless set
        // otherwise, so the positions above place the shrunken group.
        buttonGroup.setScale(.8f);
        mStage.addActor(buttonGroup);

        Image bigBoxImage = new Image(AssetsHandler.getInstance().findRegion("big_box"));
        bigBoxImage.setScaleY(1.15f);
        bigBoxImage.setScaleX(1.074f);

        mGroupBottomBox = new Group();
        // The group is sized to the scaled box image, so children placed by group coordinates line
        // up with the visible box.
        mGroupBottomBox.setWidth(bigBoxImage.getWidth() * 1.074f);
        mGroupBottomBox.setHeight(bigBoxImage.getHeight() * 1.15f);
        // Centres the scaled box horizontally at the bottom of the stage, nudged 5.5 pixels left.
        // Landscape overrides the x so the box sits 20 pixels from the left edge instead.
        mGroupBottomBox.setPosition((mStage.getWidth() - (bigBoxImage.getWidth() * 1.074f)) / 2 - Tools.getScreenPixels(5.5f), 0);

        if (mIsLandscape) {
            mGroupBottomBox.setX(Tools.getScreenPixels(20));
        }

        Image frameImage = new Image(AssetsHandler.getInstance().findRegion("picture_frame_square"));
        frameImage.setRotation(-3.5f);
        frameImage.setScale(0.83f);
        frameImage.setPosition(0, Tools.getScreenPixels(8));

        // The avatar starts as the profile's region and is replaced by the Facebook picture when
        // the profile has Facebook.
        mImageAvatar = new Image(Tools.getAvatarRegion(mProfile));
        mImageAvatar.setScale(.7f);
        mImageAvatar.setPosition(frameImage.getX() + Tools.getScreenPixels(10), frameImage.getY());

        if (mProfile.hasFacebook()) {
            Tools.loadUserAvatarFromFacebook(mImageAvatar);
        }

        BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone");
        Label.LabelStyle lblStyleWhite = new Label.LabelStyle(font, Color.WHITE);
        Label.LabelStyle lblStyleGreen = new Label.LabelStyle(font, new Color(191f / 255f, 198f / 255f, 113f / 255f, 1f));

        Label nameLabel = new Label(mProfile.getName(), lblStyleGreen);
        Label rankingSTATICLabel = new Label(Tools.getString("ranking_short") + ":", lblStyleWhite);
        // The statistics run left to right along one baseline. Each white caption is followed 8
        // pixels later by its green value, and each next caption is placed 150 pixels past the
        // previous one.
        rankingSTATICLabel.setPosition(
                mImageAvatar.getX() + mImageAvatar.getWidth() * .7f + Tools.getScreenPixels(50),
                mGroupBottomBox.getY() + Tools.getScreenPixels(20));

        // The name sits 15 pixels below the top of the box, and is raised further on low and
        // medium density screens.
        nameLabel.setPosition(rankingSTATICLabel.getX(), mGroupBottomBox.getY() + mGroupBottomBox.getHeight() - nameLabel.getHeight() - Tools.getScreenPixels(15));
        nameLabel.setWidth(Tools.getScreenPixels(400));

        if (Tools.isLowDensity()){
            nameLabel.setY(nameLabel.getY() + Tools.getScreenPixels(30));
        } else if (Tools.isMedDensity()){
            nameLabel.setY(nameLabel.getY() + Tools.getScreenPixels(10));
        }

        // Shows "-" until getList fills in the rank.
        mRankingLabel = new Label("-", lblStyleGreen);
        mRankingLabel.setPosition(rankingSTATICLabel.getX() + rankingSTATICLabel.getWidth() + Tools.getScreenPixels(8), rankingSTATICLabel.getY());
        mRankingLabel.setWidth(Tools.getScreenPixels(100));

        Label ptsSTATICLabel = new Label(Tools.getString("pts_caps") + ":", lblStyleWhite);
        ptsSTATICLabel.setPosition(mRankingLabel.getX() + Tools.getScreenPixels(150), mRankingLabel.getY());

        mPtsLabelDyn = new Label("" + mProfile.multiplayerTotalPts, lblStyleGreen);
        mPtsLabelDyn.setPosition(ptsSTATICLabel.getX() + ptsSTATICLabel.getWidth() + Tools.getScreenPixels(8), ptsSTATICLabel.getY());
        mPtsLabelDyn.setWidth(Tools.getScreenPixels(100));

        mEfLabelStatic = new Label(Tools.getString("efficiency_short") + ":", lblStyleWhite);
        mEfLabelStatic.setPosition(ptsSTATICLabel.getX() + ptsSTATICLabel.getWidth() + Tools.getScreenPixels(150), mRankingLabel.getY());

        mPtsEfDyn = new Label(mProfile.getMultiplayerEficciency()+"%", lblStyleGreen);
        mPtsEfDyn.setPosition(mEfLabelStatic.getX() + mEfLabelStatic.getWidth() + Tools.getScreenPixels(8), mEfLabelStatic.getY());
        mPtsEfDyn.setWidth(Tools.getScreenPixels(100));

        mGroupBottomBox.addActor(bigBoxImage);
        mGroupBottomBox.addActor(mImageAvatar);
        mGroupBottomBox.addActor(frameImage);
        mGroupBottomBox.addActor(nameLabel);
        mGroupBottomBox.addActor(rankingSTATICLabel);
        mGroupBottomBox.addActor(ptsSTATICLabel);
        mGroupBottomBox.addActor(mEfLabelStatic);
        mGroupBottomBox.addActor(mPtsLabelDyn);
        mGroupBottomBox.addActor(mPtsEfDyn);
        mGroupBottomBox.addActor(mRankingLabel);

        mStage.addActor(mGroupBottomBox);

        Tools.addBackButton(mStage);
        // The back button is found by its actor name so it can be moved in landscape and used as
        // an anchor for the bottom box.
        TextButton backButton = (TextButton) mStage.getRoot().findActor("back_button");

        if (mIsLandscape) {
            backButton.setX(mStage.getWidth() - backButton.getWidth() - Tools.getScreenPixels(20));
        }
        // On desktop and iOS in portrait, the bottom box is lifted to sit 20 pixels above the back
        // button.
        if ((Tools.isDesktop() || Tools.isIOS()) && !mIsLandscape) {
            mGroupBottomBox.setY(backButton.getY() + backButton.getHeight() + Tools.getScreenPixels(20));
        }
        // Computed after any lift of the box, so the pane always starts just above it.
        mInitPaneY = mGroupBottomBox.getY() + mGroupBottomBox.getHeight();
        // On Android the back button is hidden and the hardware back key is handled in keyUp. Both
        // branches size the pane the same way: up to the stage top in landscape, or up to the
        // toggle buttons in portrait.
        if (Tools.isAndroid()) {
            backButton.setVisible(false);
            if (mIsLandscape) {
                mFinalPaneY = mStage.getHeight() - mInitPaneY;
            } else {
                mFinalPaneY = buttonGroup.getY() - mInitPaneY;
            }
        } else {
            if (mIsLandscape) {
                mFinalPaneY = mStage.getHeight() - mInitPaneY;
            } else {
                mFinalPaneY = buttonGroup.getY() - mInitPaneY;
            }
        }

        // Leaves a 10-pixel gap between the pane and whatever sits above it.
        mFinalPaneY -= Tools.getScreenPixels(10);
        mTable = new Table();
        // Low density screens get the scroll pane's default style, and the others get the shared
        // style from Tools.
        if (Tools.isLowDensity()) {
            mPanel = new ScrollPane(mTable);
        } else {
            mPanel = new ScrollPane(mTable, Tools.getScrollPane());
        }

        // Horizontal scrolling is off and vertical scrolling is on.
        mPanel.setScrollingDisabled(true, false);

        float width = mStage.getWidth();

        // In landscape the list takes the left half of the stage plus 150 pixels, and 30 more when
        // aspect ratio is not kept. This leaves the right side for the stacked toggle buttons.
        if (mIsLandscape) {
            width = (mStage.getWidth() / 2) + Tools.getScreenPixels(150);
            if (!Tools.keepAspectRatio()) {
                width += Tools.getScreenPixels(30);
            }
        }
        mPanel.setBounds(0, mInitPaneY, width, mFinalPaneY);

        mStage.addActor(mPanel);

        // All three modals are built on this screen's stage and reused for every row and load.
        mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);
        mUserInfoModal = new UserInfoModal(mStage);
        // By default, the user info modal's positive action just closes it. Row clicks in test or
        // admin mode replace this callback.
        mUserInfoModal.positiveCallback = new Callback() {
            @Override
            public void onCallback(Object object) {
                mUserInfoModal.close();
            }
        };
        mGenericModal = new GenericModal(mStage);
    }

    /**
     * Each list is fetched once per screen instance and reused on later toggles. Nothing here
     * clears these lists, so switching back shows the first fetch.
     */
    protected ArrayList<User> mCachedWeeklyPlayers;
    protected ArrayList<User> mCachedHistoricPlayers;

    /**
     * Rebuilds the table from mPlayers. It must run on the render thread, and getList posts it
     * there.
     */
    private void setupRows() {
        // reset drops the previous rows and table settings, so the landscape alignment and pane x
        // are applied again each time.
        mTable.reset();

        if (mIsLandscape) {
            mTable.align(Align.left);
            mPanel.setX(Tools.getScreenPixels(20));

        }

        // The rank counts only rows actually shown, so censored users leave no gaps. For A,
        // censored B and C, A shows #1 and C shows #2.
        int userRank = 0;
        // This running y only seeds each group's initial bounds, because the table positions its
        // cells when it lays out.
        float actualY = mStage.getHeight() - Tools.getScreenPixels(219);
        for (final User user : mPlayers) {

            if (user.profile.hasBeenCensored()) {
                continue;
            }

            ImageButton button = new ImageButton(
                    new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("opponent_bar")),
                    new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("opponent_bar_over")));
            button.setPosition(0, 0);

            TextureRegion avatarImage = Tools.getAvatarRegion(user.profile);

            Image imgAvatar = new Image(avatarImage);
            imgAvatar.setPosition(Tools.getScreenPixels(70), (button.getHeight() / 2) - ((imgAvatar.getHeight() * .5f) / 2));
            imgAvatar.setScale(0.5f);
            // The avatar drawable is stored on the user so the info modal can show the same
            // picture.
            user.avatarTextureRegion = new TextureRegionDrawable(avatarImage);

            userRank++;
            user.tempRanking = userRank;

            // The points are chosen once per row and captured by the click listener. The weekly
            // view uses weeklyPosition cast to int, and the all-time view uses the profile's total
            // points.
            final String finalPoints = mHistoricButton.isDisabled() ? Tools.getSimplifiedPoints((int) user.weeklyPosition) : Tools.getSimplifiedPoints(user.profile.multiplayerTotalPts);

            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    LogUtil.i("Clicked user: " + user.profile.emailId);
                    // Selects the ranking key passed to the modal, which follows the current view.
                    String pos = "ranking";
                    if (mHistoricButton.isDisabled()) {
                        pos = "weekly_ranking";
                    } else if (mWeekButton.isDisabled()) {
                        pos = "ranking";
                    } else if (mWeekButton.isDisabled() && mHistoricButton.isDisabled()) {
                        pos = Tools.getTournamentRankString();
                    }

                    // Super admin can delete the user
                    if (Configuration.testMode || Tools.isSuperAdminDeviceAccount()) {
                        // This overwrites the modal's shared callback. Confirming sets every
                        // denounce counter to 1999 and zeroes the multiplayer totals. It then
                        // saves the profile and removes the email from both sorted sets. With 1999
                        // denounces, loadFacebookImage skips that user's picture from then on.
                        mUserInfoModal.positiveCallback = new Callback() {
                            @Override
                            public void onCallback(Object object) {
                                LogUtil.i("Killing user: " + user.profile.emailId);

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
                                mUserInfoModal.close();
                            }
                        };
                    }
                    mUserInfoModal.show(user, Tools.getString("ok"), pos);
                    // Shows the same simplified points as the row, so the modal matches the list
                    // view.
                    mUserInfoModal.updatePoints(finalPoints);
                }
            });

            Label.LabelStyle lblStyle = mLblStyleOrange;
            Label nameLabel = new Label(user.profile.getName(), lblStyle);
            nameLabel.setPosition(imgAvatar.getX() + imgAvatar.getWidth() * .5f + Tools.getScreenPixels(35), (button.getHeight() / 2) - (nameLabel.getHeight() / 2));

            // The rank is centred in a strip to the left of the avatar. From rank 100 the font
            // drops to 0.8 scale so three digits fit.
            Label rankLabel = new Label(String.valueOf(userRank), lblStyle);
            rankLabel.setAlignment(Align.center);
            rankLabel.setBounds(-Tools.getScreenPixels(10), 0, imgAvatar.getWidth() * 0.5f, button.getHeight());
            rankLabel.setWrap(true);

            if (userRank > 99) {
                rankLabel.setFontScale(.8f);
            }

            Image pointsSquare = new Image(AssetsHandler.getInstance().findRegion("points_square"));
            pointsSquare.setPosition(button.getX() + button.getWidth() - pointsSquare.getWidth() - Tools.getScreenPixels(25), (button.getHeight() / 2) - (pointsSquare.getHeight() / 2));

            Label pointsLabel = new Label(finalPoints, mLblStyleOrange);
            pointsLabel.setAlignment(Align.center);
            pointsLabel.setBounds(pointsSquare.getX(), pointsSquare.getY() + Tools.getScreenPixels(4), pointsSquare.getWidth(), pointsSquare.getHeight());
            pointsLabel.setWrap(true);

            if (Tools.isMedDensity()) {

            } else if (Tools.isLowDensity()) {
                // On low density screens the row texts are raised 10 pixels. Medium density keeps
                // the default placement.
                pointsLabel.setY(pointsLabel.getY() + Tools.getScreenPixels(10));
                nameLabel.setY(nameLabel.getY() + Tools.getScreenPixels(10));
                rankLabel.setY(rankLabel.getY() + Tools.getScreenPixels(10));
            }
            // These children ignore touches, so clicks on them reach the row button underneath.
            imgAvatar.setTouchable(Touchable.disabled);
            nameLabel.setTouchable(Touchable.disabled);
            pointsSquare.setTouchable(Touchable.disabled);
            pointsLabel.setTouchable(Touchable.disabled);

            // Each row group polls its own visibility every frame to decide when to ask for its
            // Facebook picture.
            Group group = new Group() {

                // counter counts frames spent visible, updated marks that the row was queued, and
                // cached marks that the cached picture was applied. Each flag fires once per row.
                private int counter;
                private boolean updated;
                private boolean cached;

                @Override
                public void act(float delta) {
                    super.act(delta);
                    FacebookData data = (FacebookData) getUserObject();

                    // The test uses the row's horizontal centre and its vertical centre in stage
                    // coordinates: the table's y plus the row's y plus half its height. It is
                    // checked against the stage camera's frustum.
                    float img_x = this.getWidth() / 2;
                    float img_y = this.getParent().getY() + this.getY() + this.getHeight() / 2;
                    boolean visible = this.getStage().getCamera().frustum.pointInFrustum(img_x, img_y, 0);

                    try {
                        // A row must stay visible for 50 frames before it is queued, so rows
                        // scrolled past quickly do not trigger downloads. At 60 frames per second
                        // that is under a second.
                        if (visible && data != null && mRunThread && data.user.profile.hasFacebook() && !updated) {
                            counter++;
                            if (counter >= 50) {
                                facebookQueue.add(data);
                                updated = true;
                            }
                        }

                        // A cached picture is applied directly on the render thread, whether or
                        // not the row is visible, and without waiting for the counter.
                        if (LocalCache.imagesCache.containsKey(data.user.profile.facebookId) && !cached) {
                            LogUtil.i("using cache for: " + data.user);
                            loadFacebookImage(data.user, data.image);
                            cached = true;
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                        LogUtil.e("List: " + facebookQueue);
                        LogUtil.i(data.user);
                        LogUtil.i(data.user.profile.emailId);
                    }
                }
            };
            // The user object ties the row to its user and to the avatar image that
            // loadFacebookImage replaces.
            group.setUserObject(new FacebookData(user, imgAvatar));
            group.setHeight(button.getHeight());
            group.addActor(imgAvatar);
            group.addActor(button);
            group.addActor(rankLabel);
            group.addActor(nameLabel);
            group.addActor(pointsSquare);
            group.addActor(pointsLabel);

            group.setBounds(0, actualY, button.getWidth(), button.getHeight());

            // Each row is one table cell with 20 pixels below it, one row per user.
            mTable.add(group).padBottom(Tools.getScreenPixels(20));
            mTable.padRight(Tools.getScreenPixels(10));
            mTable.row();

            actualY -= group.getHeight();
        }
    }

    /**
     * Starts a new polling thread. Any previous poller stops once it sees it is no longer the
     * stored thread.
     */
    private void processFacebookImages() {
        mRunThread = true;

        mFacebookImagesThread = new Thread() {
            @Override
            public void run() {
                LogUtil.i("Processing fb images..");
                // The loop ends when mRunThread is cleared or when a newer poller replaces this
                // one.
                while (mRunThread && mFacebookImagesThread == this) {
                    try {
                        FacebookData data = facebookQueue.poll();
                        if (data != null) {
                            LogUtil.i("Processing fb data: " + data);
                            loadFacebookImage(data.user, data.image);
                        }

                        // Sleeping 100 ms per pass caps processing at about ten queued users a
                        // second. Any exception, including an interrupt, is swallowed and the loop
                        // carries on.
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
     * Loads the list for the current view off the render thread. The loading modal stays up until
     * the posted runnable rebuilds the rows.
     */
    private void getList() {
        mLoadingModal.show(Tools.getString("loading"));
        // Clears pending requests from the previous list, so old rows are not fetched after the
        // switch.
        facebookQueue.clear();
        Thread t = new Thread() {
            @Override
            public void run() {
                // These fields are filled on this worker thread and read by the runnable posted
                // below.
                mPlayers = new ArrayList<User>();
                mUserRank = -1l;

                try {
                    if (mHistoricButton.isDisabled()) {
                        if (mCachedWeeklyPlayers == null) {
                            mPlayers = JedisService.getCompleteRanking("weekly_ranking");
                            mCachedWeeklyPlayers = mPlayers;
                        } else {
                            mPlayers = mCachedWeeklyPlayers;
                        }
                        // getRanks returns the weekly rank in slot 0 and the weekly score in slot
                        // 1.
                        Object[] data = JedisService.getRanks("weekly_ranking", mProfile.emailId);
                        mUserRank = (Long) data[0];
                        mPts = (Double) data[1];
                    } else if (mWeekButton.isDisabled()) {
                        if (mCachedHistoricPlayers == null) {
                            mPlayers = JedisService.getOrderedRanking();
                            mCachedHistoricPlayers = mPlayers;
                        } else {
                            mPlayers = mCachedHistoricPlayers;
                        }

                        // In the all-time view the rank comes from the ranking sorted set, and the
                        // points come from the local profile.
                        mUserRank = JedisService.zrevrank("ranking", mProfile.emailId);
                        mPts = mProfile.multiplayerTotalPts;
                    }

                    // The sorted-set rank is zero-based, so the increment turns 0 into #1. If the
                    // rank is null, the increment throws and is caught, leaving null, which the
                    // label shows as "-".
                    Long oldRank = mUserRank;
                    mUserRank++;

                    // Negative scores are shown as 0.
                    if (mPts < 0) {
                        mPts = 0;
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }

                // Label, visibility and table changes are posted to the render thread.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (mUserRank != null && mUserRank > 0) {
                            mRankingLabel.setText("#" + String.valueOf(mUserRank));
                        } else {
                            mRankingLabel.setText("-");
                        }

                        // The cast truncates, so 123.9 points shows as "123".
                        mPtsLabelDyn.setText(String.valueOf((int)mPts));

                        // Efficiency is hidden in the weekly view and shown in the all-time view.
                        if (mHistoricButton.isDisabled()) {
                            mPtsEfDyn.setVisible(false);
                            mEfLabelStatic.setVisible(false);
                        } else {
                            mPtsEfDyn.setVisible(true);
                            mEfLabelStatic.setVisible(true);
                        }

                        setupRows();
                        // Each rebuilt list starts scrolled to the top.
                        mPanel.setScrollPercentY(0);
                        mLoadingModal.close();
                    }
                });
            }
        };

        t.start();
    }

    /**
     * Called both from the poller thread and from row groups on the render thread. The download
     * blocks the calling thread, while creating the texture is posted to the render thread. Any
     * exception ends the call silently.
     */
    private void loadFacebookImage(final User user, final Image pImage) {
        try {
            // Low density screens never load Facebook pictures and keep the default avatars.
            if (Tools.isLowDensity()) {
                return;
            }
            // A user with more than 98 avatar denounces keeps the default avatar.
            if (user.profile.denouncesAvatar > 98) {
                LogUtil.i("Facebook avatar forbidden. More than 20 denounces found for: " + user.profile.name);
                return;
            }
            if (!user.profile.hasFacebook()) {
                return;
            }
            // Pictures are cached by Facebook id, so each id is downloaded once while the cache
            // keeps it.
            TextureRegionDrawable drawable = LocalCache.imagesCache.get(user.profile.facebookId);
            if (drawable == null) {
                String url = String.format("https://graph.facebook.com/%s/picture?type=large", user.profile.facebookId);

                if (Tools.isIOS() || Tools.isDesktop()) {
                    url = String.format("https://graph.facebook.com/%s/picture?type=large", user.profile.facebookId);
                }

                // The pixmap is fetched on the calling thread, before anything is posted.
                final Pixmap pixmap = ScreenManager.getPlatformUtils().getRemotePixmap(new URL(url));

                Gdx.app.postRunnable(new Runnable() {

                    @Override
                    public void run() {
                        if (pixmap != null) {
                            // The picture is cropped to the size of the avatar image. The pixmap
                            // is disposed only after a successful crop.
                            TextureRegion croppedTextureRegion = ImageUtils.getCroppedTextureRegion(pixmap, (int) pImage.getWidth(), (int) pImage.getHeight());
                            if (croppedTextureRegion != null) {
                                pixmap.dispose();
                                TextureRegionDrawable drawable = new TextureRegionDrawable(croppedTextureRegion);
                                user.avatarTextureRegion = drawable;
                                pImage.setDrawable(user.avatarTextureRegion);
                                // Cached after the image is set, so later rows with the same id
                                // take the branch below.
                                LocalCache.imagesCache.put(user.profile.facebookId, drawable);
                            }
                        }
                    }
                });
            } else {
                // A cache hit wraps the cached drawable in a new one and sets it immediately.
                pImage.setDrawable(new TextureRegionDrawable(drawable));
            }

        } catch (Exception e) {

        }
    }

    @Override
    public void render(float delta) {
        // The stage acts and draws before the base render, then notifications are checked for this
        // frame.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        mStage.act(delta);
        mStage.draw();
        super.render(delta);
        checkNotificactions(delta);
    }

    @Override
    public void show() {
        // The stage gets input first, and this screen sees only what the stage leaves unhandled,
        // such as the back key.
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
        // The first list load starts before the poller, and both run in parallel with rendering.
        getList();
        processFacebookImages();
        super.show();
    }

    /**
     * Hiding stops the poller but keeps the stage and cached lists for a later show.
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
        // Starts a fresh poller, since pause cleared the flag that ended the old one.
        super.resume();
        processFacebookImages();
    }

    @Override
    public void dispose() {
        mStage.dispose();
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    /**
     * Back closes the topmost overlay first: the friend request modal, then the modal's Facebook
     * view, then the user info modal. Only when none is open does it leave the screen. Every
     * branch consumes the key.
     */
    @Override
    public boolean keyUp(int keycode) {
        if (keycode == Input.Keys.BACK) {
            Actor friendRequestModal = mStage.getRoot().findActor("friend_request_modal");
            if (friendRequestModal != null && friendRequestModal.isVisible()) {
                friendRequestModal.setVisible(false);
            } else if (mUserInfoModal.isFbShowing()) {
                mUserInfoModal.closeFb();
                return true;
            } else if (mUserInfoModal.isShowing()) {
                mUserInfoModal.close();
            } else {
                ScreenManager.getInstance().popScreen();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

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
    public void resize(int width, int height) {

    }

    @Override
    public void processNewScreen() {

    }

    /**
     * The friend request hooks delegate to Tools with this screen's stage and loading modal.
     */
    @Override
    public void showFriendRequest(Profile p) {
        Tools.showFriendRequestModal(this, mStage, mLoadingModal, p);
    }

    @Override
    public void showTournyFriendRequest(Profile p) {
        Tools.showTournyFriendRequestModal(this, mStage, mLoadingModal, p);
    }

    @Override
    public void cancelFriendRequest(Profile p) {
        Tools.cancelFriendRequest(mStage, p);
    }
}
