/*
 * Builds a pop-up on a scene2d Stage that shows another player's profile and match terms, with
 * accept and reject buttons. The constructor lays out every actor once, inside a Group that starts
 * hidden. show fills the labels from a Profile and makes the group visible, close hides it again,
 * and dispose removes it from the stage. The ranking position is fetched on a background thread
 * and posted back to the render thread, so the rank label reads "-" until it arrives. Button
 * clicks go to the public callbacks when they are set; otherwise the buttons just close the modal.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.model.Level;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.Rank;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.OldVersionUtils;
import com.lordalin.truco.utils.RankUtils;
import com.lordalin.truco.utils.Tools;

public class RequestMatchModal {

    private Stage mStage;
    private Group mModal;
    private Label mLabelTitle;
    private Group mModalGroup;
    /**
     * Public and also returned by getAvatarImage; show replaces its drawable, and a background
     * thread may then load a Facebook picture into it.
     */
    public Image mImageAvatar;
    private Label mPointsDynapicLabel;
    private Label mRankDynamicLabel;
    private Label mEfficiencyDynamicLabel;
    private Label mPlayedDynapicLabel;
    private Label mWonDynamicLabel;
    private Label mAbandonedDynamicLabel;
    private Label mLevelLabel;
    private Label mBodyLabel;
    /**
     * Set by show and cleared by close so isShowing can report it; the actual visibility lives on
     * mModalGroup.
     */
    private boolean mIsShowing;
    private TextButton mPositiveButton;
    private TextButton mNegativeButton;
    /**
     * When null, the matching button only closes the modal; when set, the button runs the callback
     * and does not close, so closing is left to the callback.
     */
    public Callback<Object> positiveCallback;
    public Callback<Object> negativeCallback;
    public Callback<Object> denounceCallback;
    /**
     * The level badge from the latest show, kept so the next show can remove it before building
     * another.
     */
    private Level mLevel;

    public RequestMatchModal(Stage pStage) {
        mStage = pStage;

        Image body = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
        float margin = Tools.getScreenPixels(75);
        // Landscape shrinks the whole modal to 80 percent. The centring below uses the scaled body
        // size because the group scales around its default lower-left origin. Example: stage width
        // 1080, body width 900 and scale 0.8 give modalX = 540 - 360 = 180.
        float scaleValue = Tools.isLandscape() ? 0.8f : 1f;
        float modalX = mStage.getWidth() / 2 - body.getWidth() * scaleValue / 2;
        float modalY = mStage.getHeight() / 2 - body.getHeight() * scaleValue / 2;
        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        // The group keeps the unscaled body size, so every child is placed in unscaled body
        // coordinates and the later setScale shrinks them all together.
        mModal.setWidth(body.getWidth());
        mModal.setHeight(body.getHeight());
        mModalGroup = new Group();
        // Created with the stage's full width and height and half-transparent black. It is added
        // to mModalGroup before mModal, so it draws behind the modal and dims the whole screen.
        OverlayerActor overlayer = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));

        BitmapFont mYanone55BoldFont = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
        LabelStyle labelStyle = new LabelStyle(mYanone55BoldFont, new Color(220 / 255f, 111 / 255f, 34 / 255f, 1f));
        mLabelTitle = new Label("", labelStyle);
        mLabelTitle.setAlignment(Align.center);
        // The title sits to the right of the picture frame and wraps within the remaining width.
        mLabelTitle.setBounds(Tools.getScreenPixels(125), mModal.getHeight() / 2 - Tools.getScreenPixels(110), mModal.getWidth() - Tools.getScreenPixels(45), mModal.getHeight
                ());
        mLabelTitle.setWrap(true);
        mLabelTitle.setFontScale(0.7f);
        mLabelTitle.setTouchable(Touchable.disabled);

        Image picture = new Image(AssetsHandler.getInstance().findRegion("picture_frame_square"));
        picture.setPosition(margin - Tools.getScreenPixels(10), mModal.getHeight() - picture.getHeight() - Tools.getScreenPixels(25));
        // The frame is tilted; the avatar is placed 10 screen pixels right of its corner and
        // scaled to 0.82 so that it sits inside it.
        picture.setRotation(-3.5f);
        mImageAvatar = new Image(AssetsHandler.getInstance().findRegion("default_man"));
        mImageAvatar.setScale(0.82f);
        mImageAvatar.setPosition(picture.getX() + Tools.getScreenPixels(10), picture.getY());

        BitmapFont mYanone60Font = AssetsHandler.getInstance().findBitmapFont("yanone_50");
        LabelStyle labelStyle50 = new LabelStyle(mYanone60Font, Color.WHITE);
        Label labelPoints = new Label(LanguagesManager.getInstance().getString("points") + ":", labelStyle50);
        labelPoints.setAlignment(Align.left);
        labelPoints.setPosition(margin, picture.getY() - Tools.getScreenPixels(80));

        Label labelRank = new Label(LanguagesManager.getInstance().getString("ranking_short") + ":", labelStyle50);
        labelRank.setAlignment(Align.left);
        // Each stat row goes under the previous one, using that label's height plus a 10-pixel
        // gap, so the three left labels stack evenly.
        labelRank.setPosition(margin, labelPoints.getY() - labelPoints.getHeight() - Tools.getScreenPixels(10));

        Label labelEfficiency = new Label(LanguagesManager.getInstance().getString("efficiency_shorter") + ":", labelStyle50);
        labelEfficiency.setAlignment(Align.left);
        labelEfficiency.setPosition(margin, labelRank.getY() - labelRank.getHeight() - Tools.getScreenPixels(10));


        LabelStyle labelStyleDynamic = new LabelStyle(mYanone60Font, new Color(222 / 255f, 123 / 255f, 60 / 255f,
                1f));
        // "22" is only placeholder text: show overwrites every dynamic label, and the rank label
        // gets "-" until the lookup returns.
        mPointsDynapicLabel = new Label("22", labelStyleDynamic);
        mPointsDynapicLabel.setPosition(labelPoints.getX() + labelPoints.getWidth() + Tools.getScreenPixels(10), labelPoints.getY());
        mPointsDynapicLabel.setWidth(Tools.getScreenPixels(100));

        mRankDynamicLabel = new Label("22", labelStyleDynamic);
        mRankDynamicLabel.setPosition(labelRank.getX() + labelRank.getWidth() + Tools.getScreenPixels(10), labelRank.getY());
        mRankDynamicLabel.setWidth(Tools.getScreenPixels(200));

        mEfficiencyDynamicLabel = new Label("22", labelStyleDynamic);
        mEfficiencyDynamicLabel.setPosition(labelEfficiency.getX() + labelEfficiency.getWidth() + Tools.getScreenPixels(10), labelEfficiency.getY());
        mEfficiencyDynamicLabel.setWidth(Tools.getScreenPixels(100));

        Label labelPlayed = new Label(LanguagesManager.getInstance().getString("played") + ":", labelStyle50);
        labelPlayed.setAlignment(Align.left);
        // The right column starts just past the horizontal middle and reuses the left column's Y
        // values, so both columns line up row by row.
        labelPlayed.setPosition(mModal.getWidth() / 2 + Tools.getScreenPixels(10), labelPoints.getY());

        Label labelWon = new Label(LanguagesManager.getInstance().getString("won") + ":", labelStyle50);
        labelWon.setAlignment(Align.left);
        labelWon.setPosition(labelPlayed.getX(), labelRank.getY());

        Label labelAbandoned = new Label(LanguagesManager.getInstance().getString("abandoned") + ":", labelStyle50);
        labelAbandoned.setAlignment(Align.left);
        labelAbandoned.setPosition(labelPlayed.getX(), labelEfficiency.getY());

        mPlayedDynapicLabel = new Label("22", labelStyleDynamic);
        mPlayedDynapicLabel.setPosition(labelPlayed.getX() + labelPlayed.getWidth() + Tools.getScreenPixels(10), labelPlayed.getY());
        mPlayedDynapicLabel.setWidth(Tools.getScreenPixels(100));

        mWonDynamicLabel = new Label("22", labelStyleDynamic);
        mWonDynamicLabel.setPosition(labelWon.getX() + labelWon.getWidth() + Tools.getScreenPixels(10), labelWon.getY());
        mWonDynamicLabel.setWidth(Tools.getScreenPixels(100));

        mAbandonedDynamicLabel = new Label("22", labelStyleDynamic);
        mAbandonedDynamicLabel.setPosition(labelAbandoned.getX() + labelAbandoned.getWidth() + Tools.getScreenPixels(10), labelAbandoned.getY());
        mAbandonedDynamicLabel.setWidth(Tools.getScreenPixels(100));


        BitmapFont mYanone37Font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_37");
        LabelStyle labelStyle35 = new LabelStyle(mYanone37Font, Color.WHITE);
        mLevelLabel = new Label("", labelStyle35);
        mLevelLabel.setAlignment(Align.center);
        mLevelLabel.setWrap(true);
        mLevelLabel.setBounds(-Tools.getScreenPixels(178), -Tools.getScreenPixels(40), mModal.getWidth(), mModal.getHeight());
        mLevelLabel.setTouchable(Touchable.disabled);

        // Placeholder text; show replaces it with the localised match terms.
        mBodyLabel = new Label(LanguagesManager.getInstance().getString("with") + " flor", labelStyle50);
        mBodyLabel.setWrap(true);
        mBodyLabel.setAlignment(Align.center);
        mBodyLabel.setBounds(mModal.getWidth() / 2 - Tools.getScreenPixels(80), -Tools.getScreenPixels(100), mModal.getWidth() / 2, mModal.getHeight());
        mBodyLabel.setTouchable(Touchable.disabled);

        Image separator = new Image(AssetsHandler.getInstance().findRegion("separator"));
        separator.setScaleX(1.5f);
        separator.setPosition(mModal.getWidth() / 2 - separator.getWidth() * 1.5f / 2, mModal.getHeight() / 2 - separator.getHeight() / 2 + Tools
                .getScreenPixels(5));
        // On low-density screens the separator drops a further 20 screen pixels.
        if (Tools.isLowDensity()) {
            separator.setY(separator.getY() - Tools.getScreenPixels(20));
        }

        TextButtonStyle closeButtonStyle = new TextButtonStyle();
        closeButtonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
        closeButtonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
        BitmapFont closeLabelStyle = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
        closeButtonStyle.font = closeLabelStyle;

        mPositiveButton = new TextButton(LanguagesManager.getInstance().getString("ok"), closeButtonStyle);
        mPositiveButton.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // With no callback attached, accepting just hides the modal.
                if (positiveCallback == null) {
                    close();
                    return;
                }
                
                positiveCallback.onCallback(null);
            }

        });

        mNegativeButton = new TextButton(LanguagesManager.getInstance().getString("reject"), closeButtonStyle);
        mNegativeButton.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Same fallback as the positive button: rejecting without a callback only hides
                // the modal.
                if (negativeCallback == null) {
                    close();
                    return;
                }
                negativeCallback.onCallback(null);
            }
        });

        // Both buttons share one style and sit 65 screen pixels above the bottom edge; the reject
        // button is right-aligned using its own width.
        mPositiveButton.setPosition(Tools.getScreenPixels(65), Tools.getScreenPixels(65));
        mNegativeButton.setPosition(mModal.getWidth() - mNegativeButton.getWidth() - Tools.getScreenPixels(65), Tools.getScreenPixels(65));

        // Add order is draw order. The avatar goes in before the frame so the frame overlaps its
        // edges, and the buttons go last so they draw on top and are hit-tested first.
        mModal.addActor(body);
        mModal.addActor(mImageAvatar);
        mModal.addActor(picture);
        mModal.addActor(mLabelTitle);
        mModal.addActor(labelPoints);
        mModal.addActor(labelRank);
        mModal.addActor(labelEfficiency);
        mModal.addActor(mEfficiencyDynamicLabel);
        mModal.addActor(mPointsDynapicLabel);
        mModal.addActor(mRankDynamicLabel);
        mModal.addActor(labelPlayed);
        mModal.addActor(labelWon);
        mModal.addActor(labelAbandoned);
        mModal.addActor(mPlayedDynapicLabel);
        mModal.addActor(mWonDynamicLabel);
        mModal.addActor(mAbandonedDynamicLabel);
        mModal.addActor(mBodyLabel);
        mModal.addActor(mLevelLabel);
        mModal.addActor(separator);
        mModal.addActor(mPositiveButton);
        mModal.addActor(mNegativeButton);

        // Scales every child at once, including the buttons' touch areas, which is why the
        // centring above used the scaled size.
        mModal.setScale(scaleValue);
        mModalGroup.addActor(overlayer);
        mModalGroup.addActor(mModal);
        mModalGroup.setVisible(false);
        mModalGroup.setName("user_info_modal");
        mStage.addActor(mModalGroup);
        // scene2d clamps an index past the last child to the end of the list, so 200 puts the
        // modal above everything already on the stage.
        mModalGroup.setZIndex(200);
    }

    /**
     * Refreshes every field for the given profile, starts the rank lookup, rebuilds the level
     * badge and only then makes the group visible.
     */
    public void show(final Profile pProfile) {
        mIsShowing = true;
        mLabelTitle.setText(pProfile.getName());
        mPointsDynapicLabel.setText(String.valueOf(pProfile.multiplayerTotalPts));
        mEfficiencyDynamicLabel.setText(pProfile.getMultiplayerEficciency() + "%");
        mPlayedDynapicLabel.setText(String.valueOf(pProfile.multiplayerTotalPlayed));
        mWonDynamicLabel.setText(String.valueOf(pProfile.multiplayerTotalWon));
        mAbandonedDynamicLabel.setText(String.valueOf(pProfile.multiplayerAbandoned));
        mRankDynamicLabel.setText("-");

        loadRanking(pProfile);
        // Match length comes from the requester's profile: 30 points when toThirty is set,
        // otherwise 15.
        int toThirty = pProfile.toThirty ? 30 : 15;
        String strFlor = null;
        if (pProfile.flor) {
            strFlor = LanguagesManager.getInstance().getString("with") + " " + LanguagesManager.getInstance().getString("flor").toLowerCase();
        } else {
            strFlor = LanguagesManager.getInstance().getString("without") + " " + LanguagesManager.getInstance().getString("flor").toLowerCase();
        }
        
        // For profiles that OldVersionUtils flags as old, the length comes from the local player's
        // own profile instead. Example: requester toThirty false and local profile true gives 30.
        if(OldVersionUtils.isOldProfile(pProfile)) {
        	toThirty = Profile.getProfile().toThirty ? 30 : 15;
        }
        
        // The localised body template receives the first name, the point count and the flor phrase
        // as its arguments.
        mBodyLabel.setText(LanguagesManager.getInstance().getString("modal_request_match_body", pProfile.getFirstName(), toThirty, strFlor));

        // The level number is derived from total points through RankUtils, and the same Rank feeds
        // the badge built below.
        Rank newRank = RankUtils.getRankByPoints(pProfile.getTotalPoints());
        mLevelLabel.setText(LanguagesManager.getInstance().getString("level") + " " + (newRank.level));

        // Calls remove on the badge from the previous show before a new one is built for this
        // rank.
        if (mLevel != null) {
            mLevel.remove();
        }

        mLevel = new Level(mModal, newRank);
        // Left edge matches the title's X, and the vertical position depends on the badge's own
        // height.
        mLevel.setPosition(Tools.getScreenPixels(125), mModal.getHeight() / 2 - mLevel.getHeight() * 0.28f - Tools.getScreenPixels(155));
        mModalGroup.setVisible(true);
        // The avatar region named by the profile is shown at once; a Facebook picture, if any,
        // loads afterwards on its own thread.
        mImageAvatar.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(pProfile.getAvatar())));

        // Only a non-empty Facebook id triggers the remote picture load.
        if (!"".equals(pProfile.facebookId)) {
            new Thread() {

                public void run() {
                    Tools.loadFacebookImage(pProfile.facebookId, mImageAvatar, null);
                }

            }.start();
        }
    }

    /**
     * Looks up the player's position in the "ranking" sorted set by email id, highest score first.
     */
    private void loadRanking(final Profile pProfile) {
        new Thread() {
            @Override
            public void run() {
                // The Redis call blocks, so it runs off the render thread. postRunnable then hands
                // the result back to the render thread, where scene2d actors are updated.
                final Long rank = JedisService.zrevrank("ranking", pProfile.emailId);
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Only a ranked player replaces the "-" with the position (ZREVRANK counts
                        // from 0). If show() is called again before the lookup finishes, the late
                        // result can still write into the label for the new profile.
                        if (rank != null) {
                            mRankDynamicLabel.setText("#" + Tools.getSimplifiedPoints((int) (rank + 1)));
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Only hides the group; the actors and callbacks are kept, so the same instance can be shown
     * again.
     */
    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    /**
     * Detaches the whole group, overlay included, from the stage.
     */
    public void dispose() {
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    /**
     * Moves the modal group back to the top of the stage's children, the same as updateZIndex.
     */
    public void setZIndex(int pZIndex) {
        mModalGroup.setZIndex(200);
    }

    /**
     * getY and setY act on the inner modal only, so the overlay keeps covering the stage while the
     * modal moves.
     */
    public float getY() {
        return mModal.getY();
    }

    public void setY(float pY) {
        mModal.setY(pY);
    }

    /**
     * Actors added to the stage later are drawn over the modal, so calling this lifts the modal
     * above them again.
     */
    public void updateZIndex() {
        mModalGroup.setZIndex(200);
    }

    public Image getAvatarImage() {
        return mImageAvatar;
    }
}
