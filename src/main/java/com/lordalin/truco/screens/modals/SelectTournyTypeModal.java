/*
 * Builds a hidden dialog that lets the player choose between public tournaments and tournaments
 * with friends, and adds it to the stage above the actors already there. Both choice buttons play
 * a click sound and pass a Boolean to callback: true for public, false for with friends. The
 * overlay and the close button only hide the dialog. show() and close() toggle visibility and keep
 * isShowing() in step. Choosing an option does not close the dialog, so the callback must do that
 * if needed.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.Tools;

public class SelectTournyTypeModal {

    /**
     * Receives Boolean.TRUE for public tournaments and Boolean.FALSE for the friends option; it is
     * called with no null check.
     */
    public Callback<Object> callback;

    private Stage mStage;
    private Group mModalGroup;
    private Group mModal;

    private boolean mIsShowing;

    public SelectTournyTypeModal(Stage stage)
    {
        mStage = stage;
        AtlasRegion bodyRegion = AssetsHandler.getInstance().findRegion("modal_body");
        final Image modalBody = new Image(bodyRegion);

        // Covers the whole stage behind the dialog, so a tap outside the dialog closes it.
        OverlayerActor overlayer = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0,0,0,0.5f));
        overlayer.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });
        float scale = 1;
        if(Tools.isLandscape())
            scale = 0.8f;

        mModalGroup = new Group();
        mModal = new Group();

        // Centring uses the scaled body size because the group is scaled around its bottom-left
        // corner.
        mModal.setPosition(mStage.getWidth()/2 - (modalBody.getWidth()*scale)/2, mStage.getHeight()/2 - (modalBody.getHeight()*scale)/2);
        mModal.setWidth(modalBody.getWidth());
        // The height is set from the body width, making the layout area square; the close button,
        // title and choice buttons are all placed relative to this height.
        mModal.setHeight(modalBody.getWidth());
        mModal.setScale(scale);

        BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone_50");
        BitmapFont fontTitle = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
        // Writing to the font data changes the line spacing of this BitmapFont instance, so every
        // label drawing with the same instance gets the new spacing as well.
        fontTitle.getData().down = -Tools.getScreenPixels(95);
        Label.LabelStyle labelStyle2 = new Label.LabelStyle(fontTitle, Color.LIGHT_GRAY);
        Label titleLabel = new Label(LanguagesManager.getInstance().getString("tournaments"), labelStyle2);
        titleLabel.setAlignment(Align.top, Align.center);
        // The bounds cover a full modal-height area starting 100 pixels up, and top alignment
        // keeps the text at the top of that area.
        titleLabel.setBounds(0, Tools.getScreenPixels(100), mModal.getWidth(), mModal.getHeight());
        titleLabel.setWrap(true);
        // Because these bounds cover almost the whole dialog, the title is made non-touchable so
        // it does not block taps meant for the buttons underneath it.
        titleLabel.setTouchable(Touchable.disabled);

        Drawable upBackground = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close_two"));
        Drawable downBackground = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close_two_over"));
        ImageButton closeButton = new ImageButton(upBackground, downBackground);
        // Placed 85 pixels above the layout height, at the top-right corner above the square area.
        closeButton.setPosition(mModal.getWidth() - closeButton.getWidth(), mModal.getHeight()+Tools.getScreenPixels(85));
        closeButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });

        Drawable boxUpBackground = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tf_modal_box_public"));
        Drawable boxDownBackground = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tf_modal_box_public_over"));
        final ImageButton publicTracksButton = new ImageButton(boxUpBackground, boxDownBackground);
        publicTracksButton.setPosition(Tools.getScreenPixels(70), mModal.getHeight()/2 - publicTracksButton.getHeight()/2 + Tools.getScreenPixels(110));
        publicTracksButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                // The dialog stays open after this call.
                callback.onCallback(true);
            }
        });

        Drawable boxWithFriendsUpBackground = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tf_modal_box_friends"));
        Drawable boxWithFriendsDownBackground = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tf_modal_box_friends_over"));
        ImageButton privateTracksButton = new ImageButton(boxWithFriendsUpBackground, boxWithFriendsDownBackground);
        // Mirrors the public button: same height, 70 pixels in from the right edge instead of the
        // left.
        privateTracksButton.setPosition(mModal.getWidth() - privateTracksButton.getWidth() - Tools.getScreenPixels(70), publicTracksButton.getY());
        privateTracksButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                callback.onCallback(false);
            }
        });

        Label.LabelStyle labelStyle3 = new Label.LabelStyle(font, Color.LIGHT_GRAY);
        Label publicTracksLabel = new Label(LanguagesManager.getInstance().getString("tf_public"), labelStyle3);
        // Centred horizontally under its button, with the label's top edge touching the button's
        // bottom edge.
        publicTracksLabel.setPosition(publicTracksButton.getX() + publicTracksButton.getWidth()/2 - publicTracksLabel.getWidth()/2, publicTracksButton.getY() - publicTracksLabel.getHeight());
        Label privateTracksLabel = new Label(LanguagesManager.getInstance().getString("tf_with_friends"), labelStyle3);
        privateTracksLabel.setPosition(privateTracksButton.getX() + privateTracksButton.getWidth()/2 - privateTracksLabel.getWidth()/2, privateTracksButton.getY() - privateTracksLabel.getHeight());

        BitmapFont legendFont = AssetsHandler.getInstance().findBitmapFont("yanone");
        Label.LabelStyle legendLabelStyle = new Label.LabelStyle(legendFont, Color.WHITE);
        Label legendLabel = new Label(Tools.getString("tourny_selector_legend"), legendLabelStyle);
        legendLabel.setFontScale(0.8f);
        legendLabel.setAlignment(Align.center, Align.center);
        legendLabel.setBounds(Tools.getScreenPixels(100), Tools.getScreenPixels(100), mModal.getWidth() - Tools.getScreenPixels(200), Tools.getScreenPixels(100));
        legendLabel.setWrap(true);
        // Made non-touchable so taps over the legend reach whatever lies beneath it.
        legendLabel.setTouchable(Touchable.disabled);

        mModal.addActor(modalBody);
        mModal.addActor(closeButton);
        mModal.addActor(titleLabel);
        mModal.addActor(publicTracksButton);
        mModal.addActor(privateTracksButton);
        mModal.addActor(publicTracksLabel);
        mModal.addActor(privateTracksLabel);
        mModal.addActor(legendLabel);

        mModalGroup.addActor(overlayer);
        mModalGroup.addActor(mModal);
        mModalGroup.setVisible(false);
        mModalGroup.setName("quick_match_modal");
        mStage.addActor(mModalGroup);
        // Called after the group is added, so it reorders the group among the stage's actors. An
        // index larger than the number of actors puts the group last, which draws it on top.
        mModalGroup.setZIndex(300);
    }

    public void show()
    {
        // Unlike RestorePointsModal, this dialog has no input to reset, so showing it only changes
        // visibility.
        mIsShowing = true;
        mModalGroup.setVisible(true);
    }

    public void close()
    {
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public boolean isShowing() {
        return mIsShowing;
    }
}
