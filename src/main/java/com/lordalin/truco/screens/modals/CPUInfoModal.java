/*
 * Builds a hidden popup on the given stage that shows one computer opponent's profile: name,
 * region, avatar, tour points, ranking, efficiency, three square-rating images and a scrolling
 * description. The constructor lays out every actor once inside a body group, scaled to 0.8 in
 * landscape and centered, and puts that group above a half-transparent full-stage overlay inside
 * an outer group added to the stage. show(CPU) rewrites the player-specific texts and drawables
 * before revealing the popup, while show() only reveals what is already loaded. Clicking the
 * overlay or the OK button calls close, which hides the outer group; dispose removes it from the
 * stage.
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
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.Tools;

public class CPUInfoModal {
    
    // Stage
    private Stage mStage;
    
    // Assets
    private Image bkgImage;
    
    // Coords
    private float modalX;
    /**
     * Lower-left corner of mModal, chosen so the scaled background is centered on the stage;
     * scale() recomputes both for a 0.8 scale.
     */
    private float modalY;
    
    // Modal
    private boolean mIsShowing;
    
    // Containers
    private Group mModal;
    /**
     * Outer group holding the overlay and mModal; its visibility is the popup's visibility, and it
     * is the actor that gets the z-index and is removed by dispose.
     */
    private Group mModalGroup;
    
    // Labels
    private Label mLabelTitle;
    private Label mLabelRegion;
    private Image mImageAvatar;
    /**
     * These three value labels, unlike their captions, have their text replaced by show(CPU).
     */
    private Label mPointsDynapicLabel;
    private Label mRankDynamicLabel;
    private Label mEfficiencyDynamicLabel;

    /**
     * Caption texts are chosen by the player's gender, so show(CPU) rewrites them too.
     */
    private Label mLierLabel;
    private Label mFishingLabel;
    private Label mAggressiveLabel;

    // Square images
    private Image mSquaresLierImage;
    /**
     * Each image shows a "squares-N" atlas region picked from a player trait.
     */
    private Image mSquaresFishingImage;
    private Image mSquaresAggressiveImage;

    /**
     * Wrapped inside a vertical scroll pane so a long description stays within a fixed
     * 200-pixel-high area.
     */
    private Label mDescriptionLabel;
    
    /**
     * The given player's data is written into the actors once here; a later show(CPU) overwrites
     * it for another player.
     */
    public CPUInfoModal(Stage stage, CPU computerPlayer) {
        
        // Save stage
        mStage = stage;
        
        // extract body
        bkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
        BitmapFont mBitmapFont;
        // Used twice: to center the scaled size below, and as the scale applied to mModal once all
        // children are placed.
        float mUIScale = 1;

        if (Tools.isLandscape()) {
            mUIScale = 0.8f;
        }

        // Set coords
        modalX = mStage.getWidth() / 2 - ((bkgImage.getWidth() * mUIScale) / 2);
        // The group's origin stays at its lower-left corner, so scaling shrinks it toward that
        // corner and centering must use the scaled size; e.g. stage width 1080, background width
        // 900, landscape scale 0.8 gives 720 and x = 540 - 360 = 180.
        modalY = mStage.getHeight() / 2 - ((bkgImage.getHeight() * mUIScale) / 2);

        // Modal group
        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        // Width and height stay the unscaled background size, so every child below is placed in
        // unscaled coordinates and shrinks with the group.
        mModal.setWidth(bkgImage.getWidth());
        mModal.setHeight(bkgImage.getHeight());
        
        // Modal Group
        mModalGroup = new Group();

        // Overlayer
        OverlayerActor overlayer = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));
        // The overlay covers the whole stage from 0,0, so a click anywhere outside the modal body
        // closes the popup.
        overlayer.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });

        // Create labels fonts/colors
        mBitmapFont =  AssetsHandler.getInstance().findBitmapFont("yanone_bold");
        LabelStyle lblStyle = new LabelStyle(mBitmapFont, new Color(220/255f, 111/255f, 34/255f ,1));
        
        // Player name label
        mLabelTitle = new Label(computerPlayer.profile.name, lblStyle);
        mLabelTitle.setAlignment(Align.center);
        
        // The box is as large as the modal and the text is centered in it, so the title's center
        // lands 75 pixels right of the modal's center and at y = H/2 - 100 + H/2, i.e. 100 pixels
        // below the modal's top edge.
        mLabelTitle.setBounds(Tools.getScreenPixels(75), mModal.getHeight()/2 - Tools.getScreenPixels(100), mModal.getWidth(), mModal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setFontScale(0.7f);
        // Its modal-sized box would otherwise take touches meant for the actors it overlaps.
        mLabelTitle.setTouchable(Touchable.disabled);
        
        // Region Label
        mBitmapFont =  AssetsHandler.getInstance().findBitmapFont("yanone_50");
        lblStyle = new LabelStyle(mBitmapFont, new Color(191/255f, 198/255f, 113/255f ,1));
        mLabelRegion = new Label(computerPlayer.region.text, lblStyle);
        mLabelRegion.setAlignment(Align.center);
        // getHeight still returns the label's own text height, because the argument is evaluated
        // before setBounds replaces the size; the text's vertical center thus ends 115 pixels plus
        // one text height below the modal's top.
        mLabelRegion.setBounds(Tools.getScreenPixels(70), mModal.getHeight()/2 - Tools.getScreenPixels(110) - mLabelRegion.getHeight() - Tools.getScreenPixels(5), mModal.getWidth(), mModal.getHeight());
        mLabelRegion.setWrap(true);
        mLabelRegion.setTouchable(Touchable.disabled);

        // On low-density screens the region line is raised by 20 pixels.
        if (Tools.isLowDensity()) {
            mLabelRegion.setY(mLabelRegion.getY() + Tools.getScreenPixels(20));
        }
        
        // Avatar Frame
        Image imageFrame = new Image(AssetsHandler.getInstance().findRegion("picture_frame_square"));
        // The frame's top sits 45 pixels below the modal's top; the -3.5 rotation tilts it
        // clockwise about its lower-left corner.
        imageFrame.setPosition(Tools.getScreenPixels(25), mModal.getHeight() - imageFrame.getHeight() - Tools.getScreenPixels(45));
        imageFrame.setRotation(-3.5f);
        
        // Avatar image
        mImageAvatar = new Image(AssetsHandler.getInstance().findRegion(computerPlayer.profile.getAvatar()));
        // Scaled to 0.82 about its lower-left corner so it fits inside the frame; the avatar is
        // added before the frame, so the frame draws over its edges.
        mImageAvatar.setScale(0.82f);
        mImageAvatar.setPosition(imageFrame.getX() + Tools.getScreenPixels(10),imageFrame.getY());
        
        // Details image
        Image imageModal = new Image(AssetsHandler.getInstance().findRegion("details_square"));
        // The details panel is right-aligned 40 pixels from the modal's right edge with its top 10
        // pixels below the frame; the trait rows are placed relative to it.
        imageModal.setPosition(mModal.getWidth() - imageModal.getWidth() - Tools.getScreenPixels(40), imageFrame.getY() - imageModal.getHeight() - Tools.getScreenPixels(10));
        
        // Points label
        float startX = Tools.getScreenPixels(35);

        // mBitmapFont still holds the "yanone_50" font loaded for the region label, so captions
        // use that font in white.
        LabelStyle whiteLblStyle = new LabelStyle(mBitmapFont, Color.WHITE);
        Label pointsLabel = new Label(LanguagesManager.getInstance().getString("points") + ":", whiteLblStyle);
        pointsLabel.setAlignment(Align.left);
        // The first stat row starts 70 pixels below the details panel's top, the same offset used
        // for the first trait row, so both columns line up.
        pointsLabel.setPosition(startX, imageModal.getY() + imageModal.getHeight() - Tools.getScreenPixels(70));

        // Rank label
        Label rankLabel = new Label(LanguagesManager.getInstance().getString("ranking") + ":", whiteLblStyle);
        rankLabel.setAlignment(Align.left);
        // Each following row sits one label height plus 10 pixels below the previous one.
        rankLabel.setPosition(startX, pointsLabel.getY() - pointsLabel.getHeight() - Tools.getScreenPixels(10));

        // efficiency label
        Label efficiencyLabel = new Label(LanguagesManager.getInstance().getString("efficiency_shorter") + ":", whiteLblStyle);
        efficiencyLabel.setAlignment(Align.left);
        efficiencyLabel.setPosition(startX, rankLabel.getY() - rankLabel.getHeight() - Tools.getScreenPixels(10));

        // Points dynamic label
        lblStyle = new LabelStyle(mBitmapFont, new Color(222/255f, 123/255f, 60/255f ,1));
        mPointsDynapicLabel = new Label(String.valueOf(computerPlayer.tourPoints), lblStyle);
        // Each value starts 10 pixels after its caption's text width, so a longer translated
        // caption pushes the value right.
        mPointsDynapicLabel.setPosition(pointsLabel.getX() + pointsLabel.getWidth()  + Tools.getScreenPixels(10), pointsLabel.getY());

        // Rank dynamic label
        mRankDynamicLabel = new Label("#" + String.valueOf(computerPlayer.tourRanking), lblStyle);
        mRankDynamicLabel.setPosition(rankLabel.getX() + rankLabel.getWidth()  + Tools.getScreenPixels(10), rankLabel.getY());

        // Efficiency dynamic label
        mEfficiencyDynamicLabel = new Label(computerPlayer.profile.getLocalEficciency() + "%", lblStyle);
        mEfficiencyDynamicLabel.setPosition(efficiencyLabel.getX() + efficiencyLabel.getWidth()  + Tools.getScreenPixels(10), efficiencyLabel.getY());

        // -- SQUARES --

        // Labels
        String gender = computerPlayer.profile.gender.toLowerCase();
        
        // LIER 
        mLierLabel = new Label(LanguagesManager.getInstance().getString("lier_" + gender) + ":", whiteLblStyle);
        // The gender is lowercased to build the key, e.g. "Male" looks up "lier_male".
        mLierLabel.setAlignment(Align.left);
        // Trait captions start 20 pixels inside the details panel, in the same rows as the stat
        // captions.
        mLierLabel.setPosition(imageModal.getX() + Tools.getScreenPixels(20), imageModal.getY() + imageModal.getHeight() - Tools.getScreenPixels(70));
        
        // FISHING
        mFishingLabel = new Label(LanguagesManager.getInstance().getString("fisher_" + gender) + ":", whiteLblStyle);
        mFishingLabel.setAlignment(Align.left);
        mFishingLabel.setPosition(mLierLabel.getX(), mLierLabel.getY() - mLierLabel.getHeight() - Tools.getScreenPixels(10));
        
        // AGRESSIVE
        mAggressiveLabel = new Label(LanguagesManager.getInstance().getString("aggresive_" + gender) + ":", whiteLblStyle);
        mAggressiveLabel.setAlignment(Align.left);
        mAggressiveLabel.setPosition(mLierLabel.getX(), mFishingLabel.getY() - mFishingLabel.getHeight() - Tools.getScreenPixels(10));
        
        // Add images
        // Lier
        int squaresNo =  Tools.getNumberFromPercentage((computerPlayer.lierEnvido + computerPlayer.lierTruco)/2);
        mSquaresLierImage = new Image(AssetsHandler.getInstance().findRegion("squares-" + squaresNo));
        mSquaresLierImage.setPosition(mLierLabel.getX() + mLierLabel.getWidth() + Tools.getScreenPixels(20), mLierLabel.getY());
        
        // Fishing
        squaresNo =  Tools.getNumberFromPercentage((computerPlayer.fishingEnvido + computerPlayer.fishingTruco)/2);
        mSquaresFishingImage = new Image(AssetsHandler.getInstance().findRegion("squares-" + squaresNo));
        // All three square images share the lier image's x, so they form one column whatever the
        // widths of the fishing and aggressive captions.
        mSquaresFishingImage.setPosition(mSquaresLierImage.getX(), mFishingLabel.getY());
        
        // Aggressive
        squaresNo =  Tools.getNumberFromStyle(computerPlayer.style);
        // Aggression comes from the play style rather than from a percentage.
        mSquaresAggressiveImage = new Image(AssetsHandler.getInstance().findRegion("squares-" + squaresNo));
        mSquaresAggressiveImage.setPosition(mSquaresLierImage.getX(), mAggressiveLabel.getY());

        // OK BUTTON
        TextButtonStyle btnStyle = new TextButtonStyle();
        btnStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
        // The "over" region is drawn while the button is pressed.
        btnStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
        btnStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
        
        // Button
        TextButton okButton = new TextButton(LanguagesManager.getInstance().getString("ok"), btnStyle);
        // Centered horizontally, 65 pixels above the modal's bottom; the description pane is
        // stacked above it.
        okButton.setPosition(mModal.getWidth()/2 - (okButton.getWidth()/2), Tools.getScreenPixels(65));
        okButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });

        // DESCRIPTION
        mBitmapFont =  AssetsHandler.getInstance().findBitmapFont("yanone");
        lblStyle = new LabelStyle(mBitmapFont, Color.WHITE);
        mDescriptionLabel = new Label(computerPlayer.description, lblStyle);
        // Text is anchored to the top-left of the label, with each line left-aligned.
        mDescriptionLabel.setAlignment(Align.top, Align.left);
        mDescriptionLabel.setWrap(true);

        // Add to scrollpane
        ScrollPane descriptionPane;

        // Low-density screens use the default pane style; others use the style from
        // Tools.getScrollPane().
        if (Tools.isLowDensity()) {
            descriptionPane = new ScrollPane(mDescriptionLabel);
        }
        else{
            descriptionPane = new ScrollPane(mDescriptionLabel, Tools.getScrollPane());
        }

        // With horizontal scrolling off, the pane sets the label to its own width, so wrapping
        // works and the text scrolls only vertically.
        descriptionPane.setScrollingDisabled(true, false);
        descriptionPane.setFadeScrollBars(true);
        // Spans the modal width minus 40 pixels per side, starting 20 pixels above the OK button's
        // top and 200 pixels tall.
        descriptionPane.setBounds(Tools.getScreenPixels(40), okButton.getY() + okButton.getHeight() + Tools.getScreenPixels(20), mModal.getWidth() - Tools.getScreenPixels(80), Tools.getScreenPixels(200));

        if (Tools.isLowDensity()) {
            imageModal.setY(imageModal.getY() - Tools.getScreenPixels(20));
        }

        // Add actors
        mModal.addActor(bkgImage);
        // Later-added actors draw on top and receive touches first, so okButton, added last, is
        // never covered.
        mModal.addActor(imageModal);
        mModal.addActor(mLierLabel);
        mModal.addActor(mFishingLabel);
        mModal.addActor(mAggressiveLabel);
        mModal.addActor(mImageAvatar);
        mModal.addActor(imageFrame);
        mModal.addActor(mLabelTitle);
        mModal.addActor(mLabelRegion);
        mModal.addActor(pointsLabel);
        mModal.addActor(rankLabel);
        mModal.addActor(efficiencyLabel);
        mModal.addActor(mEfficiencyDynamicLabel);
        mModal.addActor(mPointsDynapicLabel);
        mModal.addActor(mRankDynamicLabel);
        mModal.addActor(mSquaresLierImage);
        mModal.addActor(mSquaresAggressiveImage);
        mModal.addActor(mSquaresFishingImage);
        mModal.addActor(descriptionPane);
        mModal.addActor(okButton);

        // Applied only after every child is positioned, so all of them shrink together with the
        // background.
        mModal.setScale(mUIScale);

        // The overlay goes in first so it draws under the modal body; touches inside the body
        // reach its actors before the overlay.
        mModalGroup.addActor(overlayer);
        mModalGroup.addActor(mModal);
        mModalGroup.setVisible(false);
        mModalGroup.setName("cpu_info_modal");

        // Add modal to the stage
        mStage.addActor(mModalGroup);
        // When the index is larger than the stage's child count, libGDX moves the group to the end
        // of the list, so it draws above actors added earlier.
        mModalGroup.setZIndex(200);
        
    }
    
    /**
     * Positions from the constructor are kept and only contents change; the popup sound plays and
     * the group becomes visible before the new data is written.
     */
    public void show(CPU computerPlayer) {
        
        // Play dialog sound
        Tools.playPopupDilaog();

        // Show
        mModalGroup.setVisible(true);
        mIsShowing = true;

        // Update data
        mPointsDynapicLabel.setText(String.valueOf(computerPlayer.tourPoints));
        mRankDynamicLabel.setText("#" + String.valueOf(computerPlayer.tourRanking));
        mEfficiencyDynamicLabel.setText(computerPlayer.profile.getLocalEficciency() + "%");

        mDescriptionLabel.setText(computerPlayer.description);
        mLabelTitle.setText(computerPlayer.profile.name);
        mLabelRegion.setText(computerPlayer.region.text);
        // A new drawable is made from the player's avatar region on every call.
        mImageAvatar.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(computerPlayer.profile.getAvatar())));

        // Lier
        int squaresNo =  Tools.getNumberFromPercentage((computerPlayer.lierEnvido + computerPlayer.lierTruco)/2);
        mSquaresLierImage.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("squares-" + squaresNo)));
        
        // Fishing
        squaresNo =  Tools.getNumberFromPercentage((computerPlayer.fishingEnvido + computerPlayer.fishingTruco)/2);
        mSquaresFishingImage.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("squares-" + squaresNo)));
        
        // Aggressive
        squaresNo =  Tools.getNumberFromStyle(computerPlayer.style);
        mSquaresAggressiveImage.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("squares-" + squaresNo)));

        // Labels
        String gender = computerPlayer.profile.gender.toLowerCase();

        // Texts
        mLierLabel.setText(LanguagesManager.getInstance().getString("lier_" + gender) + ":");
        mFishingLabel.setText(LanguagesManager.getInstance().getString("fisher_" + gender) + ":");
        mAggressiveLabel.setText(LanguagesManager.getInstance().getString("aggresive_" + gender) + ":");
    }

    /**
     * Reveals whatever the constructor or the last show(CPU) loaded.
     */
    public void show() {
        
        // Play dialog sound
        Tools.playPopupDilaog();

        // Show
        mModalGroup.setVisible(true);
        mIsShowing = true;
    }
    
    /**
     * Hiding the outer group hides the overlay and the modal body together.
     */
    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }
    
    /**
     * After removal, show only changes visibility of an actor that is no longer on the stage.
     */
    public void dispose() {
        mModalGroup.remove();
    }
    
    /// Getters and setters
    
    public boolean isShowing() {
        return mIsShowing;
    }

    /**
     * These move only the modal body; the overlay stays where it is.
     */
    public float getY() {
        return mModal.getY();
    }

    public void setY(float value) {
        mModal.setY(value);
    }

    /**
     * Reapplies the index so the popup draws above actors added to the stage after it.
     */
    public void updateZIndex() {
        mModalGroup.setZIndex(200);
    }

    /**
     * A new background image is loaded only to read its size; unlike scale(), this leaves modalX
     * and modalY unchanged.
     */
    public void setLandscapeScale() {

        // Set scale
        mModal.setScale(0.8f);

        // Position
        Image mBkg = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
        float x = mStage.getWidth() / 2 - ((mBkg.getWidth() * 0.8f) / 2);
        float y = mStage.getHeight() / 2 - ((mBkg.getHeight() * 0.8f) / 2);
        mModal.setPosition(x, y);

    }

    /**
     * Same fixed 0.8 recentering as setLandscapeScale, but it also stores the new position in
     * modalX and modalY.
     */
    public void scale() {

        // Scale
        mModal.setScale(0.8f);

        // Position
        modalX = mStage.getWidth() / 2 - ((bkgImage.getWidth() * 0.8f) / 2);
        modalY = mStage.getHeight() / 2 - ((bkgImage.getHeight() * 0.8f) / 2);
        mModal.setPosition(modalX, modalY);
    }

}
