/*
 * Builds a purchase dialog from scene2d actors: a half-transparent full-stage overlay with a
 * scaled, centred panel holding a title, a body text, two ornaments and three buttons (ok,
 * restore, cancel). The constructor builds everything once, attaches it hidden to the stage and
 * lifts it in draw order; show, close and dispose only toggle visibility or detach it. Button
 * clicks go to the three public callbacks, so the caller sets those before the modal is shown.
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
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.Tools;

public class IOSInappModal {
    private boolean mIsShowing;
    private Stage mStage;
    private Group mModalGroup;
    private Group mModal;
    private Label mLabelTitle;
    private Label mLabelBody;
    /**
     * Restore and cancel call close() when their callback is null. None of the buttons closes the
     * modal once a callback runs, so the callback has to call close() itself.
     */
    public Callback<Object> positiveCallback;
    public Callback<Object> middleCallback;
    public Callback<Object> negativeCallback;
    private final TextButton positiveButton;
    private final TextButton restoreButton;
    private final TextButton negativeButton;

    public IOSInappModal(Stage stage) {
        mStage = stage;
        Image background = new Image(AssetsHandler.getInstance().findRegion("modal_body"));

        Image firuletUp = new Image(AssetsHandler.getInstance().findRegion("modal_firulet"));
        // The new TextureRegion copies the atlas region, so the vertical flip mirrors only this
        // copy and the upper ornament keeps the original orientation.
        TextureRegion textureRegion = new TextureRegion(AssetsHandler.getInstance().findRegion("modal_firulet"));
        textureRegion.flip(false, true);
        Image firuletDown = new Image(textureRegion);

        // In landscape the whole panel is drawn at 80% size through setScale below.
        float scale = 1f;
        if (Tools.isLandscape()) scale = 0.8F;

        // Create the modal container
        mModalGroup = new Group();

        // Init the overlayer
        OverlayerActor overlayer = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));

        // Init the modal
        float modalX = (mStage.getWidth() / 2) - (background.getWidth() * scale / 2);
        float modalY = (mStage.getHeight() / 2) - (background.getHeight() * scale / 2);
        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(background.getWidth());
        mModal.setHeight(background.getWidth());

        BitmapFont bodyFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");
        BitmapFont bold45 = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
        // This changes the line advance on the font object that the title style references, so it
        // applies to every label drawn with that same object.
        bold45.getData().down = -Tools.getScreenPixels(95);
        Label.LabelStyle labelStyle = new Label.LabelStyle(bodyFont, Color.WHITE);
        Label.LabelStyle titleStyle = new Label.LabelStyle(bold45, Color.LIGHT_GRAY);

        mLabelTitle = new Label(LanguagesManager.getInstance().getString("modal_transfer_title"), titleStyle);
        mLabelTitle.setAlignment(Align.top, Align.center);
        mLabelTitle.setBounds(0, Tools.getScreenPixels(140), mModal.getWidth(), mModal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setTouchable(Touchable.disabled);

        mLabelTitle = new Label(LanguagesManager.getInstance().getString("modal_purchase_title"), titleStyle);
        mLabelTitle.setAlignment(Align.top, Align.center);
        mLabelTitle.setBounds(0, Tools.getScreenPixels(80), mModal.getWidth(), mModal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setTouchable(Touchable.disabled);

        mLabelBody = new Label(LanguagesManager.getInstance().getString("modal_purchase_body_ios"), labelStyle);
        mLabelBody.setAlignment(Align.center);
        // The body is inset 40 screen pixels on the left, and its width loses 80, leaving a
        // 40-pixel margin on each side.
        mLabelBody.setBounds(Tools.getScreenPixels(40), Tools.getScreenPixels(75), mModal.getWidth()-Tools.getScreenPixels(80), mModal.getHeight());
        mLabelBody.setWrap(true);
        mLabelBody.setTouchable(Touchable.disabled);

        mModal.addActor(background);
        mModal.addActor(mLabelTitle);
        mModal.addActor(mLabelBody);

        // Positive button
        TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle();
        textButtonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("small_modal_button"));
        textButtonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("small_modal_button_over"));
        textButtonStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_37");

        positiveButton = new TextButton(LanguagesManager.getInstance().getString("ok"), textButtonStyle);
        positiveButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Only the callback runs here; the modal stays visible unless positiveCallback
                // closes it.
                positiveCallback.onCallback(null);
            }
        });

        // Restore button
        restoreButton = new TextButton(LanguagesManager.getInstance().getString("restore"), textButtonStyle);
        restoreButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // With no middle callback, restore just hides the modal.
                if (middleCallback == null) close();
                else
                    middleCallback.onCallback(null);
            }
        });

        // Negative button
        negativeButton = new TextButton(LanguagesManager.getInstance().getString("cancel"), textButtonStyle);
        negativeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (negativeCallback == null) close();
                else
                    negativeCallback.onCallback(null);
            }
        });

        // All three buttons sit 65 screen pixels above the panel bottom: ok 65 from the left edge,
        // restore centred, cancel 65 from the right edge.
        positiveButton.setPosition(Tools.getScreenPixels(65), Tools.getScreenPixels(65));
        restoreButton.setPosition((mModal.getWidth() / 2) - (restoreButton.getWidth() / 2), Tools.getScreenPixels(65));
        negativeButton.setPosition(mModal.getWidth() - negativeButton.getWidth() - Tools.getScreenPixels(65), Tools.getScreenPixels(65));
        // The top ornament's height depends on the title's Y, so it moves if the title bounds
        // change.
        firuletUp.setPosition((mModal.getWidth() / 2) - (firuletUp.getWidth() / 2), mModal.getHeight() - mLabelTitle.getY() - Tools.getScreenPixels(40));
        firuletDown.setPosition((mModal.getWidth() / 2) - (firuletUp.getWidth() / 2), Tools.getScreenPixels(220));

        firuletUp.setName("firulet_up");
        firuletDown.setName("firulet_down");

        mModal.addActor(firuletUp);
        mModal.addActor(firuletDown);
        mModal.addActor(positiveButton);
        mModal.addActor(restoreButton);
        mModal.addActor(negativeButton);

        // Scaling the panel once scales every child with it, about the group's origin, which
        // matches the scaled centring above.
        mModal.setScale(scale);

        // The overlay is added before the panel so it draws underneath and dims the rest of the
        // stage.
        mModalGroup.addActor(overlayer);
        mModalGroup.addActor(mModal);

        // The modal starts hidden; show() makes it visible.
        mModalGroup.setVisible(false);
        mModalGroup.setName("generic_modal");
        mStage.addActor(mModalGroup);

        // setZIndex only reorders an actor that already has a parent, so this must follow
        // addActor; an index above the stage's child count puts the group last, drawn on top.
        mModalGroup.setZIndex(300);
    }

    public void show() {
        mIsShowing = true;
        mModalGroup.setVisible(true);
    }

    /**
     * The first button text goes to ok, the second to restore and the third to cancel. Button
     * positions were fixed in the constructor and are not recomputed for the new text.
     */
    public void show(String title, String body, String oneButton, String twoButton, String threeButton) {
        mLabelTitle.setText(title);
        mLabelBody.setText(body);
        negativeButton.setText(threeButton);
        restoreButton.setText(twoButton);
        positiveButton.setText(oneButton);
        mIsShowing = true;
        mModalGroup.setVisible(true);
    }

    /**
     * Hiding keeps every actor attached, so the same instance can be shown again.
     */
    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    /**
     * This detaches the modal from the stage; show() after this no longer puts it on screen.
     */
    public void dispose(){
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void setZIndex(int zIndex) {
        mModalGroup.setZIndex(zIndex);
    }
}
