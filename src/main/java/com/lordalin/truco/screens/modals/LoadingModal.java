/*
 * Shows a blocking loading panel: a dimmed full-stage backdrop, a background chosen by the Type
 * value, an animated LoadingActor and a text label. It is built hidden at a z-index above the 300
 * used by the other modals; show(text) sets the message and reveals it, and close, dispose and
 * toFront manage it later.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.model.LoadingActor;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Tools;

public class LoadingModal {
    private boolean mIsShowing;
    private Stage mStage;
    private Group mModalGroup;
    private Label mLabelTitle;

    /**
     * Each constant carries the animation name for LoadingActor; the constant's own name,
     * lower-cased, picks the background region.
     */
    public enum Type {
        MATCHES("loader-matches");
        public String animation;

        private Type(String animation){
            this.animation = animation;
        }
    }

    public LoadingModal(Stage stage, Type type) {
        mStage = stage;

        // Create the modal container
        mModalGroup = new Group();

        // Init the overlayer
        OverlayerActor overlayer = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));

        // For MATCHES the region looked up is "matches-bkg".
        Image background = new Image(AssetsHandler.getInstance().findRegion(type.toString().toLowerCase()+"-bkg"));

        // Init the modal
        float modalX = (mStage.getWidth() / 2) - (background.getWidth() / 2);
        float modalY = (mStage.getHeight() / 2) - (background.getHeight() / 2);
        Group modal = new Group();
        modal.setPosition(modalX, modalY);
        modal.setWidth(background.getWidth());
        modal.setHeight(background.getHeight());

        BitmapFont bodyFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");
        Label.LabelStyle labelStyle = new Label.LabelStyle(bodyFont, Color.WHITE);

        mLabelTitle = new Label("", labelStyle);
        mLabelTitle.setAlignment(Align.center);
        // The label fills the panel, centred, and is shifted 40 screen pixels down so the text
        // sits below the animation.
        mLabelTitle.setBounds(0, -Tools.getScreenPixels(40), modal.getWidth(), modal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setName("loading_title");

        LoadingActor loadingActor = new LoadingActor(type.animation);
        // The animation is centred horizontally, with its top 70 screen pixels below the panel's
        // top edge.
        loadingActor.setPosition((modal.getWidth()/2 - loadingActor.getWidth()/2), (modal.getHeight()-loadingActor.getHeight() - Tools.getScreenPixels(70)));

        modal.addActor(background);
        modal.addActor(mLabelTitle);
        modal.addActor(loadingActor);

        mModalGroup.addActor(overlayer);
        mModalGroup.addActor(modal);

        mModalGroup.setVisible(false);
        mModalGroup.setName("loading_modal");
        mStage.addActor(mModalGroup);

        // Set after addActor because z-index only applies once the group has a parent.
        mModalGroup.setZIndex(310);
    }

    /**
     * The text is set before the group becomes visible, so the first frame drawn already shows it.
     */
    public void show(String text) {
        mLabelTitle.setText(text);
        mModalGroup.setVisible(true);

        mIsShowing = true;
    }

    public String getText() {
        return mLabelTitle.getText().toString();
    }

    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public void dispose(){
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void setZIndex(int zIndex) {
        mModalGroup.setZIndex(zIndex);
    }

    /**
     * This moves the group to the end of the stage's children again, for use after other actors
     * were added above it.
     */
    public void toFront(){
        mModalGroup.toFront();
    }
}
