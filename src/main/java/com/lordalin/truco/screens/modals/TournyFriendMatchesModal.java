/*
 * Builds a centred pop-up over a dimmed stage that shows one tournament player's name, avatar and
 * list of matches, with one or two buttons at the bottom. The constructor builds the whole actor
 * tree once, hidden, and adds it to the stage. Each call to show fills in the title, avatar and
 * button layout, then addTable builds a scrolling list of match rows from the FriendsTourny data.
 * close hides the tree and any Facebook photo pop-up opened from it. mProfile is set by show and
 * read by the avatar frame's click listener, so the frame only works after show has run.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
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
import com.lordalin.truco.model.FriendsTourny;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;

public class TournyFriendMatchesModal {

    private Stage mStage;
    /**
     * Set true by show and false by close; isShowing reports it.
     */
    private boolean mIsShowing;
    private Group mModal;
    /**
     * The shown player's profile, used when the avatar frame is clicked to decide whether to open
     * the Facebook photo pop-up.
     */
    private Profile mProfile;
    /**
     * Stays null until the avatar frame is first clicked for a Facebook profile; each later click
     * replaces it with a new pop-up.
     */
    private FbImageModal mFbImageModal;

    private Label mLabelTitle;
    private Label mLabelBody;
    public Image mImageAvatar;
    private Group mModalGroup;
    private Image firuletImage;
    private Image firuletDownImage;
    private TextButton mNegativeButton;
    private TextButton mPositiveButton;
    /**
     * When null, the positive button just closes the modal; otherwise the callback receives null
     * and the modal stays open unless the callback closes it. The negative button follows the same
     * rule with negativeCallback.
     */
    public Callback<Object> positiveCallback;
    public Callback<Object> negativeCallback;
    /**
     * Styles for the match rows: white for the opponent line, then green for a win, red for a loss
     * and gray for a pending match.
     */
    private Label.LabelStyle mStyleWhite;
    private Label.LabelStyle mStyleRed;
    private Label.LabelStyle mStyleGreen;
    private Label.LabelStyle mStyleGrayStatic;


    public TournyFriendMatchesModal(Stage stage) {
        mStage = stage;

        //Load background image in order to obtain its dimensions
        Image backgroundTexture = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
        // The whole panel is shrunk to 80 percent in landscape; the scale is applied to mModal
        // near the end of the constructor.
        float scale = 1;

        if (Tools.isLandscape()) {
            scale = 0.8f;
        }

        // Uses the scaled size so the shrunk panel is centred, since a Group scales from its local
        // origin. For example, with a 1280-wide stage and an 800-wide background in landscape, x =
        // 640 - 320 = 320.
        float x = mStage.getWidth() / 2 - (backgroundTexture.getWidth() * scale) / 2;
        float y = mStage.getHeight() / 2 - (backgroundTexture.getHeight() * scale) / 2;

        mModal = new Group();
        mModal.setPosition(x, y);
        // Width and height stay unscaled because every child is placed in the panel's own unscaled
        // coordinates.
        mModal.setWidth(backgroundTexture.getWidth());
        mModal.setHeight(backgroundTexture.getHeight());

        BitmapFont bitmapFont = AssetsHandler.getInstance().findBitmapFont("yanone");

        mStyleWhite = new Label.LabelStyle(bitmapFont, Color.WHITE);
        mStyleRed = new Label.LabelStyle(bitmapFont, new Color(160f / 255f, 40f / 255f, 0, 1));
        mStyleGreen = new Label.LabelStyle(bitmapFont, new Color(0.2f, 0.8f, 0.2f, 1));
        mStyleGrayStatic = new Label.LabelStyle(bitmapFont, new Color(0.4f, 0.4f, 0.4f, 1));

        //Create background
        mModalGroup = new Group();
        // The overlay spans the whole stage at half-opacity black. It is added to mModalGroup
        // before the panel, so it is drawn beneath it.
        OverlayerActor overlay = new OverlayerActor(0, 0,
                mStage.getWidth(),
                mStage.getHeight(),
                new Color(0, 0, 0, 0.5f));

        bitmapFont = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
        Label.LabelStyle style = new Label.LabelStyle(bitmapFont, new Color(220f / 255f, 111f / 255f, 34f / 255f, 1f));
        mLabelTitle = new Label("", style);
        mLabelTitle.setAlignment(Align.center);
        // The title starts to the right of the avatar frame and spans the rest of the width, minus
        // margins.
        mLabelTitle.setBounds(
                Tools.getScreenPixels(210),
                mModal.getHeight() / 2 - Tools.getScreenPixels(120),
                mModal.getWidth() - Tools.getScreenPixels(290),
                mModal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setFontScale(0.7f);
        mLabelTitle.setTouchable(Touchable.disabled);


        bitmapFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");
        style = new Label.LabelStyle(bitmapFont, Color.WHITE);
        mLabelBody = new Label("", style);
        mLabelBody.setAlignment(Align.center);
        mLabelBody.setBounds(
                Tools.getScreenPixels(40),
                Tools.getScreenPixels(0),
                mModal.getWidth() - Tools.getScreenPixels(80),
                mModal.getHeight());
        mLabelBody.setWrap(true);
        mLabelBody.setTouchable(Touchable.disabled);
        // The body label is only shown by addTable when the player has no matches to list.
        mLabelBody.setVisible(false);

        // Avatar
        float initiAvatarX = Tools.getScreenPixels(60);
        Image pictureFrame = new Image(AssetsHandler.getInstance().findRegion("picture_frame_square"));


        // The frame sits 10 units left of the avatar's start and 35 below the panel's top, tilted
        // slightly.
        pictureFrame.setPosition(initiAvatarX -
                Tools.getScreenPixels(10),
                mModal.getHeight() - pictureFrame.getHeight() -
                        Tools.getScreenPixels(35));
        pictureFrame.setRotation(-3.5f);

        // Reads mProfile, which show sets, so a click before the first show finds no profile.
        pictureFrame.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (mProfile.hasFacebook()) {
                    mFbImageModal = new FbImageModal(mStage);
                    mFbImageModal.show(mProfile.facebookId);
                    mFbImageModal.toFront();
                }
            }
        });


        mImageAvatar = new Image(AssetsHandler.getInstance().findRegion("default_man"));
        // The avatar is drawn at 82 percent and offset 10 units right of the frame. Because it is
        // added before the frame, the frame is drawn over its edges.
        mImageAvatar.setScale(0.82f);
        mImageAvatar.setPosition(
                pictureFrame.getX() +
                        Tools.getScreenPixels(10),
                pictureFrame.getY());

        TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle();

        // Both buttons share this one style.
        textButtonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().
                findRegion("modal_button"));
        textButtonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().
                findRegion("modal_button_over"));
        textButtonStyle.font = AssetsHandler.getInstance().
                findBitmapFont("yanone_bold_55");


        mPositiveButton = new TextButton("", textButtonStyle);
        mPositiveButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                if (positiveCallback == null) {
                    close();
                } else {
                    positiveCallback.onCallback(null);
                }
            }
        });
        // Only the positive button gets the extra bottom padding on low-density screens.
        if (Tools.isLowDensity()) {
            mPositiveButton.padBottom(Tools.getScreenPixels(25));

        }

        mNegativeButton = new TextButton("", textButtonStyle);
        mNegativeButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                if (negativeCallback == null) {
                    close();
                } else {
                    negativeCallback.onCallback(null);
                }
            }
        });

        firuletImage = new Image(AssetsHandler.getInstance().findRegion("modal_firulet"));
        // A separate TextureRegion is made so that flipping it vertically leaves the atlas region
        // used by firuletImage unflipped.
        TextureRegion textureRegion = new TextureRegion(AssetsHandler.getInstance().findRegion("modal_firulet"));
        textureRegion.flip(false, true);

        firuletDownImage = new Image(textureRegion);


        // Both ornaments are centred with firuletImage's width, which matches the flipped copy.
        // The top one sits 70 units below the avatar frame and the bottom one 230 units above the
        // panel's base.
        firuletImage.setPosition(
                backgroundTexture.getWidth() / 2 - firuletImage.getWidth() / 2,
                pictureFrame.getY() - Tools.getScreenPixels(70));

        firuletDownImage.setPosition(
                backgroundTexture.getWidth() / 2 - firuletImage.getWidth() / 2,
                Tools.getScreenPixels(230));

        // The order in which actors are added sets the drawing order: background first, then
        // avatar, frame, labels, buttons and ornaments.
        mModal.addActor(backgroundTexture);
        mModal.addActor(mImageAvatar);
        mModal.addActor(pictureFrame);
        mModal.addActor(mLabelTitle);
        mModal.addActor(mLabelBody);
        mModal.addActor(mNegativeButton);
        mModal.addActor(mPositiveButton);
        mModal.addActor(firuletImage);
        mModal.addActor(firuletDownImage);
        mModal.setScale(scale);
        mModalGroup.addActor(overlay);
        mModalGroup.addActor(mModal);
        // The name lets other code find this group on the stage with findActor.
        mModalGroup.setName("TournyFriendMatchesModal");
        mModalGroup.setVisible(false);
        mStage.addActor(mModalGroup);
    }

    /**
     * Steps run in this order: fill the title and avatar, lay out the buttons, build the match
     * list, then make the group visible.
     */
    public void show(final User pUser, FriendsTourny friendsTourny, String positiveBtnText, String negativeBtnText) {
        Tools.playPopupDilaog();
        mProfile = pUser.profile;
        mLabelTitle.setText(Tools.getString("user_matches_total",
                pUser.profile.getFirstName()));
        mImageAvatar.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().
                findRegion(pUser.profile.avatar)));

        // The Facebook image load runs on a new thread so show returns without waiting. Until the
        // load finishes, the avatar keeps the default region named by the profile.
        if (pUser.profile.hasFacebook()) {
            Thread thread = new Thread() {
                public void run() {
                    Tools.loadFacebookImage(pUser.profile.facebookId, mImageAvatar, LocalCache.imagesCache);
                }
            };
            thread.start();
        }

        mPositiveButton.setText(positiveBtnText);

        // With two buttons, the positive one sits 65 units from the left and the negative one 65
        // units from the right edge. With no negative text, the positive button is centred. For
        // example, with an 800-wide panel and a 300-wide button, x = 400 - 150 = 250.
        if (negativeBtnText != null) {
            mNegativeButton.setText(negativeBtnText);
            mPositiveButton.setPosition(Tools.getScreenPixels(65), Tools.getScreenPixels(65));
            mNegativeButton.setPosition(mModal.getWidth() - mNegativeButton.getWidth() - Tools.getScreenPixels(65), Tools.getScreenPixels(65));
            mNegativeButton.setVisible(true);
        } else {
            mNegativeButton.setVisible(false);
            mPositiveButton.setPosition(mModal.getWidth() / 2 - mPositiveButton.getWidth() / 2, Tools.getScreenPixels(65));
        }

        addTable(pUser, friendsTourny);

        mIsShowing = true;
        mModalGroup.setVisible(true);
    }

    /**
     * Puts a vertical scroll pane between the buttons and the title area and fills it with one row
     * per match. If the player has no matches, it shows a message instead.
     */
    private void addTable(final User user, FriendsTourny friendsTourny) {
        Table mainTable = new Table();
        mainTable.setName("mMainTable");
        mainTable.align(Align.center | Align.top);


        ScrollPane scrollPane = new ScrollPane(mainTable, Tools.getScrollPane());
        mModal.addActor(scrollPane);
        // The list starts 10 units above the positive button's top and stops 210 units below the
        // panel's top. For example, with the button at y 65 and 100 high, and a panel 1000 high, y
        // = 175 and h = 1000 - 175 - 210 = 615.
        float y = mPositiveButton.getY() + mPositiveButton.getHeight() + Tools.getScreenPixels(10);
        float h = mModal.getHeight() - y - Tools.getScreenPixels(210);
        // Only vertical scrolling is allowed.
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setFadeScrollBars(true);
        scrollPane.setBounds(
                Tools.getScreenPixels(25),
                y,
                mModal.getWidth() - Tools.getScreenPixels(50),
                h);

        // Matches are looked up by the player's email id, which is also the key for each opponent
        // and result lookup below.
        ArrayList<FriendsTourny.MatchData> matches = friendsTourny.getUserMatches(user.profile.emailId);

        if (matches.isEmpty()) {

            if (friendsTourny.hasEnded) {
                mLabelBody.setText(Tools.getString("player_empty_matches_ended",
                        user.profile.getFirstName()));
            } else {
                mLabelBody.setText(Tools.getString("player_empty_matches",
                        user.profile.getFirstName()));
            }
            // The abandoned message is set last, so it replaces the ended or ongoing message
            // whenever the player is not alive.
            if (!user.alive) {
                mLabelBody.setText(Tools.getString("user_abandoned",
                        user.profile.getFirstName()));
            }
            mLabelBody.setVisible(true);
            firuletDownImage.setVisible(true);
            firuletImage.setVisible(true);
            return;
        }

        // The ornaments frame only the empty-list message and are hidden when rows are listed.
        firuletDownImage.setVisible(false);
        firuletImage.setVisible(false);

        for (FriendsTourny.MatchData match : matches) {
            final User opponent = friendsTourny.getOpponent(user.profile.emailId, match);

            // Each row is a Group of hand-placed actors sized to the row background, so the table
            // cell takes the background's size.
            ImageButton imageButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().
                    findRegion("tf_row_detail")), new TextureRegionDrawable(AssetsHandler.getInstance().
                    findRegion("tf_row_detail_over")));
            // Row parts are made non-touchable, so the rows do not react to clicks.
            imageButton.setTouchable(Touchable.disabled);

            ImageButton buttonAvatarFrame = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().
                    findRegion("tf_avatar_frame_offline")), new TextureRegionDrawable(AssetsHandler.getInstance().
                    findRegion("tf_avatar_frame_offline")));

            // The frame sits 20 units from the row's left edge and is centred vertically.
            buttonAvatarFrame.setPosition(
                    imageButton.getX() + Tools.getScreenPixels(20),
                    imageButton.getHeight() / 2 - buttonAvatarFrame.getHeight() / 2);
            buttonAvatarFrame.setTouchable(Touchable.disabled);

            final Image imageAvatar = new Image(Tools.getAvatarRegion(opponent.profile));
            // The 88-unit avatar is centred inside the frame. It is added to the group before the
            // frame so the frame is drawn on top.
            imageAvatar.setSize(Tools.getScreenPixels(88), Tools.getScreenPixels(88));
            imageAvatar.setTouchable(Touchable.disabled);
            imageAvatar.setPosition(
                    buttonAvatarFrame.getX() + buttonAvatarFrame.getWidth() / 2 - imageAvatar.getWidth() / 2,
                    buttonAvatarFrame.getY() + buttonAvatarFrame.getHeight() / 2 - imageAvatar.getHeight() / 2);

            // The opponent's Facebook image loads on its own thread into this row's avatar image.
            if (opponent.profile.hasFacebook()) {
                Thread thread = new Thread() {
                    public void run() {
                        Tools.loadFacebookImage(opponent.profile.facebookId, imageAvatar, LocalCache.imagesCache);
                    }
                };
                thread.start();
            }


            Label labelAgainst = new Label(Tools.getString("user_against", opponent.profile.name), mStyleWhite);
            labelAgainst.setTouchable(Touchable.disabled);
            labelAgainst.setWrap(true);
            labelAgainst.setAlignment(Align.left);
            // The opponent line starts at x 142, just right of the separator at 143.
            labelAgainst.setBounds(
                    Tools.getScreenPixels(142),
                    Tools.getScreenPixels(30),
                    mModal.getWidth(),
                    imageButton.getHeight());


            Image imageRowSeparator = new Image(AssetsHandler.getInstance().
                    findRegion("rf_row_separator"));
            imageRowSeparator.setPosition(Tools.getScreenPixels(143),
                    imageButton.getHeight() / 2 - imageRowSeparator.getHeight() / 2);


            // 1 = won, 0 = lost, anything else = still pending
            int result = friendsTourny.getMatchResult(user.profile.emailId, match);
            Label.LabelStyle style;
            String text;
            // For a win, the player's points come first; for a loss, the opponent's points come
            // first, so the higher score always leads. For example, a 12 to 30 loss passes 30 and
            // then 12 to "tf_he_lost".
            if (result == 1) {
                int winPoints = friendsTourny.getYourPoints(user.profile.emailId, match);
                int wonAgainstPoints = friendsTourny.getOpponentPoints(user.profile.emailId, match);
                style = mStyleGreen;
                text = Tools.getString("tf_he_won", user.profile.getFirstName(), winPoints, wonAgainstPoints);
            } else if (result == 0) {
                int winPoints = friendsTourny.getYourPoints(user.profile.emailId, match);
                int wonAgainstPoints = friendsTourny.getOpponentPoints(user.profile.emailId, match);
                style = mStyleRed;
                text = Tools.getString("tf_he_lost", user.profile.getFirstName(), wonAgainstPoints, winPoints);

            } else {
                style = mStyleGrayStatic;
                text = Tools.getString("pending_sing");
            }


            Label labelPointsWin = new Label(text, style);
            labelPointsWin.setTouchable(Touchable.disabled);
            labelPointsWin.setFontScale(0.83f);
            labelPointsWin.setWrap(true);
            labelPointsWin.setAlignment(Align.left);
            // The result line shares the opponent line's x and sits 23 units lower.
            labelPointsWin.setBounds(labelAgainst.getX(),
                    -Tools.getScreenPixels(23),
                    imageButton.getWidth(),
                    imageButton.getHeight());

            Group group = new Group();
            group.setSize(imageButton.getWidth(), imageButton.getHeight());
            group.addActor(imageButton);
            group.addActor(imageAvatar);
            group.addActor(buttonAvatarFrame);
            group.addActor(imageRowSeparator);
            group.addActor(labelAgainst);
            group.addActor(labelPointsWin);


            // On low-density screens, both text lines are raised 10 units.
            if (Tools.isLowDensity()) {
                labelPointsWin.setY(labelPointsWin.getY() + Tools.getScreenPixels(10));
                labelAgainst.setY(labelAgainst.getY() + Tools.getScreenPixels(10));
            }

            // Each row takes a table row of its own, with 20 units of space below it.
            mainTable.add(group).padBottom(Tools.getScreenPixels(20));
            mainTable.row();
        }
    }


    /**
     * Only hides the tree and closes any Facebook pop-up; the actors stay on the stage so show can
     * be called again.
     */
    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
        closeFb();
    }

    /**
     * Takes the whole tree, overlay included, off the stage; remove does the same.
     */
    public void dispose() {
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    /**
     * Returns false when no Facebook photo pop-up has been created yet.
     */
    public boolean isFbShowing() {
        if (mFbImageModal == null) {
            return false;
        }
        return mFbImageModal.isShowing();
    }

    /**
     * Moves the modal group to z index 200 among the stage root's children, the same as
     * updateZIndex.
     */
    public void setZIndex(int index) {
        mModalGroup.setZIndex(200);
    }

    /**
     * Acts on the inner panel, not the overlay, so changing Y moves the panel while the dimmed
     * background stays in place.
     */
    public float getY() {
        return mModal.getY();
    }

    public void setY(float y) {
        mModal.setY(y);
    }

    public void updateZIndex() {
        mModalGroup.setZIndex(200);
    }

    public Image getAvatarImage() {
       return mImageAvatar;
    }

    /**
     * Does nothing when no Facebook photo pop-up has been created.
     */
    public void closeFb(){
        if (mFbImageModal  != null) {
            mFbImageModal.close();
        }
    }

    public void remove() {
        mModalGroup.remove();
    }
}
