/*
 * Shows a tournament bracket: a fixed bracket image anchors the round headings, one pair of boxes
 * per entry in the tournament's draw list (that entry's player and the current user), and a single
 * current-user box in the column after the last listed match. The constructor builds everything
 * once into one group that is scaled to 0.9. It also forces a rotated landscape camera on portrait
 * devices. Input goes first to the stage, then to this screen, whose keyUp leaves the screen on
 * BACK just as the back button does.
 */
package com.lordalin.truco.screens.tournypublic;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.truco.enums.TournamentRound;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.TournamentData;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

public class MultiplayerTournamentDrawScreen extends BaseScreen implements InputProcessor {

    private Stage mStage;
    /**
     * Read once by updateDraw during construction; nothing in this screen rebuilds the boxes
     * afterwards.
     */
    private TournamentData mTournament;
    /**
     * Current user's profile; its emailId picks the highlighted box style, and it fills the second
     * box of every pair and the final box.
     */
    private Profile mProfile;
    /**
     * Bracket artwork whose position is the reference point for every heading, box and the back
     * button.
     */
    private Image mImageDraw;
    /**
     * Holds all actors except the background, so one setScale call shrinks them together.
     */
    private Group MAIN_GROUP;
    private LabelStyle mLblStyleName;
    /**
     * Set to true after a portrait camera is rotated, so addBaseBackground always receives true.
     */
    private boolean mIsLandscape;

    public MultiplayerTournamentDrawScreen(TournamentData tourny) {
        mTournament = tourny;
        mProfile = Profile.getProfile();
        mStage = new Stage(Tools.getViewport());
        // Also published through the inherited stage field.
        stage = mStage;
        mIsLandscape = Tools.isLandscape();
        if (!mIsLandscape) {
            // Rotate the whole stage
            ScreenManager.rotateAds();
            // A 90 degree turn about the z axis lays the stage out as landscape on a portrait
            // screen; update is needed before the rotation affects drawing and unprojecting.
            mStage.getCamera().rotate(90, 0, 0, 1);
            mStage.getCamera().update();
            mIsLandscape = true;
        }
        Tools.addBaseBackground(mStage, mIsLandscape);
        // The MAIN group is the one we will transform and keep inside the mStage
        MAIN_GROUP = new Group();
        mImageDraw = new Image(AssetsHandler.getInstance().findRegion("draw"));
        // Centres the image as if it were 0.9 of its size, matching MAIN_GROUP's later scale, then
        // lowers it by 70 screen pixels.
        mImageDraw.setPosition((mStage.getWidth() / 2f) - (mImageDraw.getWidth() * 0.9f / 2f),
                (mStage.getHeight() / 2f) - (mImageDraw.getHeight() * 0.9f / 2f)
                        - Tools.getScreenPixels(70));
        MAIN_GROUP.addActor(mImageDraw);
        BitmapFont bitFont32 = AssetsHandler.getInstance().findBitmapFont("yanone");
        LabelStyle lblStyle32 = new LabelStyle(bitFont32, Color.WHITE);
        //32 label
        Label lbl32 = new Label(Tools.getString(TournamentRound.ROUND_32.toString().toLowerCase()), lblStyle32);
        lbl32.setPosition(mImageDraw.getX() - Tools.getScreenPixels(10),
                mImageDraw.getY() + (mImageDraw.getHeight() * 0.9f) + Tools.getScreenPixels(130));
        MAIN_GROUP.addActor(lbl32);
        //16 label
        Label lbl16 =
                new Label(Tools.getString(TournamentRound.ROUND_16.toString().toLowerCase() + "_short"),
                        lblStyle32);
        // Each heading starts after the previous one's width plus a gap, e.g. round-16 x =
        // round-32 x + round-32 width + 95 px; the next gaps are 130, 130, 130 and 150 before the
        // champion heading. Round of 16 and quarterfinal look up keys with a _short suffix.
        lbl16.setPosition(lbl32.getX() + lbl32.getWidth() + Tools.getScreenPixels(95), lbl32.getY());
        MAIN_GROUP.addActor(lbl16);
        //quarterfinal
        Label lblQuarter =
                new Label(Tools.getString(TournamentRound.QUARTERFINAL.toString().toLowerCase()
                        + "_short"), lblStyle32);
        lblQuarter.setPosition(lbl16.getX() + lbl16.getWidth() + Tools.getScreenPixels(130),
                lbl32.getY());
        MAIN_GROUP.addActor(lblQuarter);
        //semifinal
        Label lblSemi =
                new Label(Tools.getString(TournamentRound.SEMIFINAL.toString().toLowerCase()),
                        lblStyle32);
        lblSemi.setPosition(
                lblQuarter.getX() + lblQuarter.getWidth() + Tools.getScreenPixels(130), lbl32.getY());
        MAIN_GROUP.addActor(lblSemi);
        //final
        Label lblFinal =
                new Label(Tools.getString(TournamentRound.FINAL.toString().toLowerCase()), lblStyle32);
        lblFinal.setPosition(lblSemi.getX() + lblSemi.getWidth() + Tools.getScreenPixels(130),
                lbl32.getY());
        MAIN_GROUP.addActor(lblFinal);
        //winner
        Label lblWin =
                new Label(Tools.getString(TournamentRound.CHAMPION.toString().toLowerCase()), lblStyle32);
        lblWin.setPosition(lblFinal.getX() + lblFinal.getWidth() + Tools.getScreenPixels(150),
                lbl32.getY());
        MAIN_GROUP.addActor(lblWin);
        //name
        mLblStyleName = new LabelStyle(bitFont32, Color.WHITE);
        // Add the boxes and winner
        updateDraw();
        //BackButton
        ImageButton backButton =
                new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(
                        "back")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(
                        "back_over")));
        // Checks the device again rather than mIsLandscape, which was forced true, so the else
        // branch runs only when the camera was rotated.
        if (Tools.isLandscape()) {
            backButton.setPosition(mImageDraw.getWidth(), mImageDraw.getY());
            if (!Tools.keepAspectRatio()) {
                backButton.setX(backButton.getX() - Tools.getScreenPixels(40));
            }
        } else {
            // On the rotated camera, screen point (0,0) is unprojected to stage coordinates and
            // the button is placed from that corner, right-aligned to the image width and 50 px
            // up.
            Vector3 pos = new Vector3(0, 0, 0);
            mStage.getCamera().unproject(pos);
            backButton.setPosition(pos.x + mImageDraw.getWidth() - backButton.getWidth(),
                    pos.y + Tools.getScreenPixels(50));
        }
        backButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                // Same exit as the BACK key handled in keyUp.
                ScreenManager.getInstance().popScreen();
            }
        });
        // Hidden on Android, where the hardware BACK key reaches keyUp instead.
        if (Tools.isAndroid()) {
            backButton.setVisible(false);
        }
        // Scales around the group's origin, so sizes and positions of all children, including the
        // back button added next, shrink to 90%.
        MAIN_GROUP.setScale(0.9f);
        MAIN_GROUP.addActor(backButton);
        mStage.addActor(MAIN_GROUP);
    }

    private void updateDraw() {
        // A null draw list counts as empty, which leaves only the user box in the first column.
        // For example, two entries fill match columns 0 and 1, and the extra box goes to winner
        // slot 3.
        int size = 0;
        int i = 0;
        if (mTournament.drawUsers != null) {
            size = mTournament.drawUsers.size();
        }
        //add all the users in the draw
        for (i = 0; i < size; i++) {
            Group g1 = null;
            Group g2 = null;
            // A failure while building a pair is logged and only that pair is skipped; the loop
            // carries on with the next index.
            try {
                g1 = getGroupBox(mTournament.drawUsers.get(i).profile);
                g2 = getGroupBox(mProfile);
                setBoxesPositions(g1, g2, i);
                Group group = new Group();
                group.addActor(g1);
                group.addActor(g2);
                MAIN_GROUP.addActor(group);
            } catch (Exception e1) {
                LogUtil.e(e1);
            }
        }
        //add winner
        Group g = getGroupBox(mProfile);
        // Winner slots are 1-based and slot k lines up with match column k - 1, so size + 1 is the
        // column right after the last pair.
        setWinnerPosition(g, size + 1);
        MAIN_GROUP.addActor(g);
    }

    @Override
    public void render(float delta) {
        super.render(delta);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        mStage.act(delta);
        mStage.draw();
        checkNotificactions(delta);
    }

    @Override
    public void show() {
        // The stage comes first, so only events it leaves unhandled reach keyUp and the other
        // handlers here.
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
        super.show();
    }

    @Override
    public void dispose() {
        // Only the stage is disposed; regions and fonts come from AssetsHandler and are not
        // released here.
        mStage.dispose();
    }

    @Override
    public void showFriendRequest(Profile profile) {
        // Friend request modals are delegated to Tools with this screen's stage as their host.
        Tools.showFriendRequestModal(this, mStage, null, profile);
    }

    @Override
    public void showTournyFriendRequest(Profile profile) {
        Tools.showTournyFriendRequestModal(this, mStage, null, profile);
    }

    @Override
    public void cancelFriendRequest(Profile profile) {
        Tools.cancelFriendRequest(mStage, profile);
    }

    /**
     * Get a group that contains a box and the profile image
     */
    public Group getGroupBox(Profile profile) {
        // The current user's box uses a separate drawable, chosen by matching emailId against
        // mProfile.
        String drawableName = "t_opponent_box";
        if (profile.emailId.equals(mProfile.emailId)) {
            drawableName = "t_user_box";
        }
        // Box
        Image box = new Image(AssetsHandler.getInstance().findRegion(drawableName));
        box.setName("image_box");
        // Profile pic
        TextureRegion avatar = Tools.getAvatarRegion(profile);
        final Image img = new Image(avatar);
        img.setSize(Tools.getScreenPixels(100), Tools.getScreenPixels(100));
        // Avatar is fixed at 100 by 100 px and centred on the box, then nudged 10 px left and 30
        // px up.
        img.setPosition(box.getX() + (box.getWidth() / 2f) - (img.getWidth() / 2f)
                - Tools.getScreenPixels(10),
                box.getY() + (box.getHeight() / 2f) - (img.getHeight() / 2f) + Tools.getScreenPixels(30));
        // Load facebook profile picture if needed
        if (profile.hasFacebook()) {
            // The Facebook picture is fetched on a separate thread, so building the bracket does
            // not wait for it; the loader is given the avatar actor and the shared image cache.
            new Thread() {
                public void run() {
                    Tools.loadFixedSizeFacebookImage(profile.facebookId, img, LocalCache.imagesCache);
                }
            }.start();
        }
        //name label
        Label nameLabel = new Label(profile.getFirstName(), mLblStyleName);
        nameLabel.setFontScale(0.8f);
        // bottom-centered label, centered lines
        nameLabel.setAlignment(5, 1);
        // The label spans the box width less 20 px, starting 40 px above the box bottom; ellipsis
        // trims long first names to fit that width.
        nameLabel.setBounds(box.getX() + Tools.getScreenPixels(0),
                box.getY() + Tools.getScreenPixels(40), box.getWidth() - Tools.getScreenPixels(20),
                box.getHeight());
        nameLabel.setEllipsis(true);
        Group group = new Group();
        // Actors draw in the order they are added, so the box is painted over the avatar and the
        // name over both.
        group.addActor(img);
        group.addActor(box);
        group.addActor(nameLabel);
        return group;
    }

    /**
     * Set the boxes positions by index
     */
    private void setBoxesPositions(Group g1, Group g2, int i) {
        // Each match index from 0 to 4 has a column where the opponent box g1 and user box g2
        // share one x at different heights; any other index leaves both at (0,0) before the shared
        // offset.
        switch (i) {
            case 0:
                g1.setPosition(mImageDraw.getX() - Tools.getScreenPixels(100),
                        mImageDraw.getY() + Tools.getScreenPixels(214));
                g2.setPosition(g1.getX(), mImageDraw.getY() + Tools.getScreenPixels(0));
                break;
            case 1:
                g1.setPosition(mImageDraw.getX() + Tools.getScreenPixels(123),
                        mImageDraw.getY() + Tools.getScreenPixels(420));
                g2.setPosition(g1.getX(), mImageDraw.getY() + Tools.getScreenPixels(104));
                break;
            case 2:
                g1.setPosition(mImageDraw.getX() + Tools.getScreenPixels(345),
                        mImageDraw.getY() - Tools.getScreenPixels(70));
                g2.setPosition(g1.getX(), mImageDraw.getY() + Tools.getScreenPixels(260));
                break;
            case 3:
                g1.setPosition(mImageDraw.getX() + Tools.getScreenPixels(565),
                        mImageDraw.getY() + Tools.getScreenPixels(435));
                g2.setPosition(g1.getX(), mImageDraw.getY() + Tools.getScreenPixels(104));
                break;
            case 4:
                g1.setPosition(mImageDraw.getX() + Tools.getScreenPixels(775),
                        mImageDraw.getY() - Tools.getScreenPixels(70));
                g2.setPosition(g1.getX(), mImageDraw.getY() + Tools.getScreenPixels(270));
                break;
        }
        // The shared offset moves every pair 100 px right and 60 px up, so column 0 starts exactly
        // at the image's x.
        float adjustX = Tools.getScreenPixels(100);
        float adjustY = Tools.getScreenPixels(60);
        g1.setPosition(g1.getX() + adjustX, g1.getY() + adjustY);
        g2.setPosition(g2.getX() + adjustX, g2.getY() + adjustY);
    }

    private void setWinnerPosition(Group g, int i) {
        // Slots 1 to 5 track match columns, e.g. slot 2 ends at x 225 px against column 1 at 223
        // px after offsets. Slot 6 is measured 185 px in from the image's right edge.
        switch (i) {
            case 1:
                g.setPosition(mImageDraw.getX() - Tools.getScreenPixels(30),
                        mImageDraw.getY() + Tools.getScreenPixels(45));
                break;
            case 2:
                g.setPosition(mImageDraw.getX() + Tools.getScreenPixels(195),
                        mImageDraw.getY() + Tools.getScreenPixels(150));
                break;
            case 3:
                g.setPosition(mImageDraw.getX() + Tools.getScreenPixels(415),
                        mImageDraw.getY() + Tools.getScreenPixels(300));
                break;
            case 4:
                g.setPosition(mImageDraw.getX() + Tools.getScreenPixels(635),
                        mImageDraw.getY() + Tools.getScreenPixels(145));
                break;
            case 5:
                g.setPosition(mImageDraw.getX() + Tools.getScreenPixels(845),
                        mImageDraw.getY() + Tools.getScreenPixels(310));
                break;
            case 6:
                g.setPosition(mImageDraw.getX() + mImageDraw.getWidth() - Tools.getScreenPixels(185),
                        mImageDraw.getY() + Tools.getScreenPixels(150));
                break;
        }
        // A 30 px right and 20 px up offset, so slot 1 lands exactly on the image's x.
        float adjustX = Tools.getScreenPixels(30);
        float adjustY = Tools.getScreenPixels(20);
        g.setPosition(g.getX() + adjustX, g.getY() + adjustY);
    }

    @Override
    public void processNewScreen() {}

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void resume() {
        super.resume();
    }

    @Override
    public void hide() {}

    @Override
    public boolean keyDown(int keycode) {
        // Returns false so key presses keep passing through unhandled.
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        // BACK is acted on at key release and consumed by returning true.
        if (keycode == Keys.BACK) {
            ScreenManager.getInstance().popScreen();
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
        // Touch handlers return false, leaving all touch input to the stage's actors.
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
}
