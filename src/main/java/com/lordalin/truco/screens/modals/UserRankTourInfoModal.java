/*
 * Builds a modal on the given stage that shows one player's name, avatar, point totals for six
 * regions, level badge and a body message, with one or two buttons. The constructor lays out every
 * actor once inside an inner group. That group sits above a half-transparent full-stage overlay,
 * and everything starts hidden. show fills the content from a User and makes it visible, and close
 * hides it. Button clicks go to the public positive and negative callbacks, or close the modal
 * when the matching callback is null. Tapping the avatar frame opens a separate Facebook picture
 * modal, which close also dismisses.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ObjectMap;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.model.Level;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.Rank;
import com.lordalin.truco.model.User;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.RankUtils;
import com.lordalin.truco.utils.Tools;

public class UserRankTourInfoModal {

    private Stage mStage;

    /**
     * Called with null when the positive button is clicked; the modal stays open, so the callback
     * decides whether to close it.
     */
    public Callback<Object> positiveCallback;
    /**
     * Same contract as positiveCallback, for the negative button.
     */
    public Callback<Object> negativeCallback;
    public Callback<Object> denounceCallback;

    /**
     * Outer group holding the overlay and the modal; toggling its visibility shows or hides both
     * at once.
     */
    private Group mModalGroup;
    /**
     * Inner group holding the dialog content; it is centred and scaled, and getY and setY move
     * only this group.
     */
    private Group mModal;
    private Label mLabelTitle;
    private Label mLevelLabel;
    public Image mImageAvatar;
    private TextButton mPositiveButton;
    private TextButton mNegativeButton;
    private Label mBodyLabel;
    private Label mBsAsDynamicLabel;
    private Label mPatagoniaDynamicLabel;
    private Label mCuyoDynamicLabel;
    private Label mMesopotamiaDynapicLabel;
    private Label mNorteDynamicLabel;
    private Label mMalvimasDynamicLabel;

    /**
     * Set by show and read by the avatar frame's click listener.
     */
    private Profile mProfile;
    /**
     * Level badge for the rank shown last; show removes it and builds a new one.
     */
    private Level mLevel;

    /**
     * Stays null until the first frame tap, and each tap replaces it with a new instance.
     */
    private FbImageModal mFbImageModal;
    private boolean mIsShowing;

    public UserRankTourInfoModal(Stage pStage) {

        this.mStage = pStage;

        final Image modalBodyImage = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
        // X of the left column; the frame, the avatar and the left captions are all placed from
        // it.
        float avatarX = Tools.getScreenPixels(75);

        float scale = 1.0f;
        if (Tools.isLandscape()) {
            scale = 0.8f;
        }

        // Centres the scaled size, because the group is scaled around its bottom-left corner; e.g.
        // stage width 1080, body width 900, scale 0.8 gives x = 540 - 360 = 180.
        float x = mStage.getWidth() / 2 - (modalBodyImage.getWidth() * scale) / 2;
        float y = mStage.getHeight() / 2 - (modalBodyImage.getHeight() * scale) / 2;

        //Modal group
        mModal = new Group();
        mModal.setPosition(x, y);
        // Width and height keep the unscaled body size; children are placed in these local
        // coordinates and setScale shrinks them all together.
        mModal.setWidth(modalBodyImage.getWidth());
        mModal.setHeight(modalBodyImage.getHeight());

        mModalGroup = new Group();

        //Overlayer
        final OverlayerActor overlayer = new OverlayerActor(0f, 0f, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));

        BitmapFont yanone_bold = AssetsHandler.getInstance().findBitmapFont("yanone_bold");

        //Title
        Label.LabelStyle style = new Label.LabelStyle(yanone_bold, new Color(220 / 255f, 111 / 255f, 34 / 255f, 1));

        mLabelTitle = new Label("", style);
        mLabelTitle.setAlignment(Align.center);
        // With center alignment the text sits in the vertical middle of its bounds, so y = h/2 -
        // 110 plus half of height h puts the title line at h - 110.
        mLabelTitle.setBounds(Tools.getScreenPixels(240), mModal.getHeight() / 2 - Tools.getScreenPixels(110), mModal.getWidth() - Tools.getScreenPixels(280), mModal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setFontScale(0.7f);
        // The title's bounds cover a tall area drawn above the frame, so it ignores touch and lets
        // taps reach the actors beneath it.
        mLabelTitle.setTouchable(Touchable.disabled);


        final Image frame = new Image(AssetsHandler.getInstance().findRegion("picture_frame_square"));
        // Frame top sits 25 px below the modal's top edge and is tilted slightly.
        frame.setPosition(avatarX - Tools.getScreenPixels(10), mModal.getHeight() - frame.getHeight() - Tools.getScreenPixels(25));
        frame.setRotation(-3.5f);
        // Each tap on a profile with Facebook builds a new FbImageModal for its Facebook id and
        // raises it above this modal.
        frame.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (mProfile.hasFacebook()) {
                    mFbImageModal = new FbImageModal(mStage);
                    mFbImageModal.show(mProfile.facebookId);
                    mFbImageModal.toFront();
                }
            }
        });


        // Starts with the default picture; show swaps in the profile's avatar. It is added before
        // the frame, so the frame draws on top of it.
        mImageAvatar = new Image(AssetsHandler.getInstance().findRegion("default_man"));
        mImageAvatar.setScale(0.82f);
        mImageAvatar.setPosition(frame.getX() + Tools.getScreenPixels(10), frame.getY());

        BitmapFont yaonoFont50 = AssetsHandler.getInstance().findBitmapFont("yanone_50");

        style = new Label.LabelStyle(yaonoFont50, Color.WHITE);

        final Label mLabelBs = new Label("Bs As:", style);
        mLabelBs.setName("pointsLabel");
        mLabelBs.setFontScale(0.9f);
        mLabelBs.setAlignment(Align.left);
        // Left column: each row sits 10 px below the bottom of the row above, and the right column
        // reuses these same y values.
        mLabelBs.setPosition(avatarX, frame.getY() - Tools.getScreenPixels(80));

        final Label mLabelPatagonia = new Label(RegionEnum.PATAGONIA.text + ":", style);
        final float dynYPatagonia = mLabelBs.getY() - mLabelBs.getHeight() - Tools.getScreenPixels(10);
        mLabelPatagonia.setFontScale(0.9f);
        mLabelPatagonia.setAlignment(Align.left);
        mLabelPatagonia.setPosition(avatarX, dynYPatagonia);


        final Label mLabelCuyo = new Label(RegionEnum.CUYO.text + ":", style);
        final float dynYCuyo = mLabelPatagonia.getY() - mLabelPatagonia.getHeight() - Tools.getScreenPixels(10);
        mLabelCuyo.setFontScale(0.9f);
        mLabelCuyo.setAlignment(Align.left);
        mLabelCuyo.setPosition(avatarX, dynYCuyo);

        // Accent colour shared by the value labels and the body text.
        Label.LabelStyle styleWhite = new Label.LabelStyle(yaonoFont50, new Color(222f / 255f, 123 / 255f, 60 / 255f, 1f));

        // The initial text is replaced by show.
        mBsAsDynamicLabel = new Label("22", styleWhite);
        mBsAsDynamicLabel.setFontScale(0.9f);
        // The caption's width still reflects its unscaled text, so it is multiplied by the 0.9
        // font scale; e.g. caption width 120 puts the value at avatarX + 108 + 10.
        mBsAsDynamicLabel.setPosition(mLabelBs.getX() + mLabelBs.getWidth() * 0.9f + Tools.getScreenPixels(10), mLabelBs.getY());
        mBsAsDynamicLabel.setWidth(Tools.getScreenPixels(100));

        mPatagoniaDynamicLabel = new Label("22", styleWhite);
        mPatagoniaDynamicLabel.setFontScale(0.9f);
        mPatagoniaDynamicLabel.setPosition(mLabelPatagonia.getX() + mLabelPatagonia.getWidth() * 0.9f + Tools.getScreenPixels(10), mLabelPatagonia.getY());
        mPatagoniaDynamicLabel.setWidth(Tools.getScreenPixels(200));

        mCuyoDynamicLabel = new Label("22", styleWhite);
        mCuyoDynamicLabel.setFontScale(0.9f);
        mCuyoDynamicLabel.setPosition(mLabelCuyo.getX() + mLabelCuyo.getWidth() * 0.9f + Tools.getScreenPixels(10), mLabelCuyo.getY());
        mCuyoDynamicLabel.setWidth(Tools.getScreenPixels(100));

        final Label mLabelMesopotamia = new Label(RegionEnum.MESOPOTAMIA.text + ":", style);
        mLabelMesopotamia.setFontScale(0.9f);
        mLabelMesopotamia.setName("playedLabel");
        mLabelMesopotamia.setAlignment(Align.left);
        // Right column starts 10 px right of the modal's horizontal middle, on the same rows as
        // the left column.
        mLabelMesopotamia.setPosition(mModal.getWidth() / 2 + Tools.getScreenPixels(10), mLabelBs.getY());

        final Label mLabelNorte = new Label(RegionEnum.NORTE.text + ":", style);
        mLabelNorte.setFontScale(0.9f);
        mLabelNorte.setName("wonLabel");
        mLabelNorte.setAlignment(Align.left);
        mLabelNorte.setPosition(mLabelMesopotamia.getX(), dynYPatagonia);

        final Label mLabelMalvinas = new Label(RegionEnum.MALVINAS.text + ":", style);
        mLabelMalvinas.setFontScale(0.9f);
        mLabelMalvinas.setName("abandonedLabel");
        mLabelMalvinas.setAlignment(Align.left);
        mLabelMalvinas.setPosition(mLabelMesopotamia.getX(), dynYCuyo);

        mMesopotamiaDynapicLabel = new Label("22", styleWhite);
        mMesopotamiaDynapicLabel.setFontScale(0.9f);
        mMesopotamiaDynapicLabel.setPosition(mLabelMesopotamia.getX() + mLabelMesopotamia.getWidth() * 0.9f + Tools.getScreenPixels(10), mLabelMesopotamia.getY());
        mMesopotamiaDynapicLabel.setWidth(Tools.getScreenPixels(100));

        mNorteDynamicLabel = new Label("22", styleWhite);
        mNorteDynamicLabel.setFontScale(0.9f);
        mNorteDynamicLabel.setPosition(mLabelNorte.getX() + mLabelNorte.getWidth() * 0.9f + Tools.getScreenPixels(10), mLabelNorte.getY());
        mNorteDynamicLabel.setWidth(Tools.getScreenPixels(100));

        mMalvimasDynamicLabel = new Label("22", styleWhite);
        mMalvimasDynamicLabel.setFontScale(0.9f);
        mMalvimasDynamicLabel.setPosition(mLabelMalvinas.getX() + mLabelMalvinas.getWidth() * 0.9f + Tools.getScreenPixels(10), mLabelMalvinas.getY());
        mMalvimasDynamicLabel.setWidth(Tools.getScreenPixels(100));

        BitmapFont yanone37 = AssetsHandler.getInstance().findBitmapFont("yanone_bold_37");
        style = new Label.LabelStyle(yanone37, Color.WHITE);

        mLevelLabel = new Label("", style);
        mLevelLabel.setAlignment(Align.center);
        mLevelLabel.setWrap(true);
        // Bounds equal the modal size but are shifted left 178 and down 40, so the centred text
        // lands at (w/2 - 178, h/2 - 40).
        mLevelLabel.setBounds(-Tools.getScreenPixels(178), -Tools.getScreenPixels(40), mModal.getWidth(), mModal.getHeight());
        mLevelLabel.setTouchable(Touchable.disabled);

        //Body label
        mBodyLabel = new Label("", styleWhite);
        mBodyLabel.setWrap(true);
        mBodyLabel.setAlignment(Align.center);
        mBodyLabel.setFontScale(0.8f);
        // Centred in bounds starting at w/2 - 80 with width w/2, the text centre lands at x = 3w/4
        // - 80 and y = h/2 - 115.
        mBodyLabel.setBounds(mModal.getWidth() / 2 - Tools.getScreenPixels(80), -Tools.getScreenPixels(115), mModal.getWidth() / 2, mModal.getHeight());

        //Separator
        final Image separator = new Image(AssetsHandler.getInstance().findRegion("separator"));
        separator.setScaleX(1.5f);
        // Scaling is applied from the left edge, so half of the scaled width is subtracted to
        // centre the separator.
        separator.setPosition(mModal.getWidth() / 2 - (separator.getWidth() * 1.5f) / 2, mModal.getHeight() / 2 - separator.getHeight() / 2 + Tools.getScreenPixels(5));

        if (Tools.isLowDensity()) {
            separator.setY(separator.getY() - Tools.getScreenPixels(20));

        }

        // Both buttons share one style; their text and positions are set in show.
        TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle();
        textButtonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
        textButtonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
        textButtonStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");

        mPositiveButton = new TextButton("", textButtonStyle);
        mPositiveButton.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (positiveCallback == null) {
                    close();
                    return;
                }

                positiveCallback.onCallback(null);
            }
        });

        mNegativeButton = new TextButton("", textButtonStyle);
        mNegativeButton.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (negativeCallback == null) {
                    close();
                    return;
                }

                negativeCallback.onCallback(null);
            }
        });

        //Add elements in modal
        mModal.addActor(modalBodyImage);
        mModal.addActor(mImageAvatar);
        mModal.addActor(frame);
        mModal.addActor(mLabelTitle);
        mModal.addActor(mLabelBs);
        mModal.addActor(mLabelPatagonia);
        mModal.addActor(mLabelCuyo);
        mModal.addActor(mCuyoDynamicLabel);
        mModal.addActor(mBsAsDynamicLabel);
        mModal.addActor(mPatagoniaDynamicLabel);
        mModal.addActor(mLabelMesopotamia);
        mModal.addActor(mLabelNorte);
        mModal.addActor(mLabelMalvinas);
        mModal.addActor(mMesopotamiaDynapicLabel);
        mModal.addActor(mNorteDynamicLabel);
        mModal.addActor(mMalvimasDynamicLabel);
        mModal.addActor(mBodyLabel);
        mModal.addActor(mLevelLabel);
        mModal.addActor(separator);
        mModal.addActor(mPositiveButton);
        mModal.addActor(mNegativeButton);

        // Applied after the children are added, so they shrink with the group around its
        // bottom-left corner, matching the centring of x and y.
        mModal.setScale(scale);

        //Add elements in main group
        mModalGroup.addActor(overlayer);
        mModalGroup.addActor(mModal);
        mModalGroup.setVisible(false);
        mModalGroup.setName("user_info_modal");

        this.mStage.addActor(mModalGroup);
        // setZIndex clamps to the last index among the root's children, so 200 moves the group to
        // the top unless the root has more actors.
        mModalGroup.setZIndex(200);

    }

    /**
     * Fills every label from pUser.profile, picks a one- or two-button layout, rebuilds the level
     * badge, and only then makes the group visible.
     */
    public void show(final User pUser, String positiveText, String negativeText, ObjectMap<String, TextureRegionDrawable> srpites) {
        Tools.playPopupDilaog();
        this.mProfile = pUser.profile;
        mIsShowing = true;
        mLabelTitle.setText(pUser.profile.getName());

        // Prefixing with an empty string turns each numeric point total into text.
        mBsAsDynamicLabel.setText("" + pUser.profile.ptsBuenosAires);
        mCuyoDynamicLabel.setText("" + pUser.profile.ptsCuyo);
        mMesopotamiaDynapicLabel.setText("" + pUser.profile.ptsMesopotamia);
        mNorteDynamicLabel.setText("" + pUser.profile.ptsNorte);
        mMalvimasDynamicLabel.setText("" + pUser.profile.ptsMalvinas);
        mPatagoniaDynamicLabel.setText("" + pUser.profile.ptsPatagonia);


        // The avatar region is looked up by the name stored in profile.avatar.
        TextureRegionDrawable avatarImageDrawable = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(pUser.profile.avatar));
        mImageAvatar.setDrawable(avatarImageDrawable);

        // A Facebook profile also starts a new thread that loads its picture into mImageAvatar;
        // the local avatar stays visible until then.
        if (pUser.profile.hasFacebook()) {
            new Thread() {
                @Override
                public void run() {
                    Tools.loadFacebookImage(pUser.profile.facebookId, mImageAvatar, null);
                }
            }.start();
        }


        mBodyLabel.setText(Tools.getString("modal_local_rank_friend_body", pUser.profile.getFirstName()));

        mPositiveButton.setText(positiveText);

        // Two buttons sit 65 px in from each side; with a null negativeText only the positive
        // button shows, centred horizontally.
        if (negativeText != null) {
            mNegativeButton.setText(negativeText);
            mPositiveButton.setPosition(Tools.getScreenPixels(65), Tools.getScreenPixels(65));
            mNegativeButton.setPosition(mModal.getWidth() - mNegativeButton.getWidth() - Tools.getScreenPixels(65), Tools.getScreenPixels(65));
            mNegativeButton.setVisible(true);
        } else {
            mNegativeButton.setVisible(false);
            mPositiveButton.setPosition(mModal.getWidth() / 2 - mPositiveButton.getWidth() / 2, Tools.getScreenPixels(65));
        }

        // The level comes from the rank for the profile's total points.
        Rank rank = RankUtils.getRankByPoints(pUser.profile.getTotalPoints());
        mLevelLabel.setText(Tools.getString("level") + " " + rank.level);

        // Removes the previous badge so that repeated show calls don't leave a second one behind.
        if (mLevel != null) {
            mLevel.remove();
        }

        // The badge is built against mModal and placed 125 px from the left, below the vertical
        // middle.
        mLevel = new Level(mModal, rank);
        mLevel.setPosition(Tools.getScreenPixels(125), mModal.getHeight() / 2 - mLevel.getHeight() * 0.28f - Tools.getScreenPixels(155));
        mModalGroup.setVisible(true);
    }

    public void close() {
        // Also closes any Facebook picture modal opened from the frame.
        this.mIsShowing = false;
        mModalGroup.setVisible(false);
        this.closeFb();
    }

    public void dispose() {
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }


    /**
     * False when no picture modal has been opened yet.
     */
    public boolean isFbShowing() {
        if (mFbImageModal == null) {
            return false;
        }

        return mFbImageModal.isShowing();
    }

    public void setZIndex(int index) {
        mModalGroup.setZIndex(200);
    }


    /**
     * Reads the inner modal, so moving it slides the dialog while the overlay stays full-screen.
     */
    public float getY() {
        return mModal.getY();
    }

    public void setY(float pY) {
        mModal.setY(pY);
    }

    /**
     * Raises the group again after other actors were added to the stage; clamping puts it on top.
     */
    public void updateZIndex() {
        mModalGroup.setZIndex(200);
    }

    public Image getAvatarImage() {
        return mImageAvatar;
    }

    public void closeFb() {
        if (mFbImageModal != null) {
            mFbImageModal.close();
        }
    }
}
