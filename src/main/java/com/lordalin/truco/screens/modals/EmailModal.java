/*
 * Builds a hidden modal that asks the user for an email address and hands the typed text to
 * positiveCallback, or calls negativeCallback on cancel. The constructor creates the full layout
 * and adds it to the stage once; show clears the field and reveals it, and close hides it again.
 * Both callbacks are public fields and must be assigned before the user can tap, since the
 * listeners call them without a null check. The modal does not close itself on either action, so
 * callers decide when to call close.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.Tools;

public class EmailModal {
    private Group mModalGroup;
    public Callback<Object> positiveCallback;
    private boolean mIsShowing;
    public Callback<Object> negativeCallback;
    private Stage mStage;
    private final TextField textField;

    public EmailModal(Stage stage) {
        mStage = stage;

        Image modalBody = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
        Image firuletTop = new Image(AssetsHandler.getInstance().findRegion("modal_firulet"));
        TextureRegion firuletRegion = new TextureRegion(AssetsHandler.getInstance().findRegion("modal_firulet"));
        firuletRegion.flip(false, true);
        Image firuletBottom = new Image(firuletRegion);

        mModalGroup = new com.badlogic.gdx.scenes.scene2d.Group();

        OverlayerActor overlayer = new OverlayerActor(0,
                0,
                mStage.getWidth(),
                mStage.getHeight(),
                new Color(0, 0, 0, 0.5f));
        // Tapping the dimmed background outside the panel counts as cancelling, the same as the
        // cancel button.
        overlayer.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                negativeCallback.onCallback(null);
            }
        });


        // In landscape the panel is shrunk to 80%; centring uses the scaled size because the scale
        // is applied last and scales from the group's bottom-left origin. Example: stage height
        // 720 and body height 1000 give 360 - 800/2 = -40.
        float factor = Tools.isLandscape() ? 0.8f : 1;
        float modalPosX = mStage.getWidth() / 2 - (modalBody.getWidth() * factor) / 2;
        float modalPosY = mStage.getHeight() / 2 - (modalBody.getHeight() * factor) / 2;

        Group modal = new Group();
        modal.setPosition(modalPosX, modalPosY);
        modal.setWidth(modalBody.getWidth());

        BitmapFont titleFont = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
        Label.LabelStyle titleStyle = new Label.LabelStyle(titleFont, Color.LIGHT_GRAY);
        Label label = new Label(LanguagesManager.getInstance().getString("modal_email_title"), titleStyle);
        label.setAlignment(Align.center);
        label.setBounds(0,
                modalBody.getHeight() - Tools.getScreenPixels(230),
                modalBody.getWidth(),
                Tools.getScreenPixels(200));
        label.setWrap(true);

        BitmapFont bodyFont = AssetsHandler.getInstance().findBitmapFont("yanone");
        Label.LabelStyle bodyStyle = new Label.LabelStyle(bodyFont, Color.WHITE);
        Label labelBody = new Label(LanguagesManager.getInstance().getString("modal_email_body"), bodyStyle);
        labelBody.setAlignment(Align.center);
        labelBody.setBounds(Tools.getScreenPixels(25),
                modalBody.getHeight() / 2 - Tools.getScreenPixels(25),
                modalBody.getWidth() - Tools.getScreenPixels(50),
                Tools.getScreenPixels(200));
        labelBody.setWrap(true);

        BitmapFont buttonLabelFont = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");

        modal.addActor(modalBody);
        modal.addActor(label);
        modal.addActor(labelBody);

        //Set button
        TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
        buttonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
        buttonStyle.font = buttonLabelFont;

        Label.LabelStyle emailStyle = new Label.LabelStyle(buttonLabelFont, Color.WHITE);
        Label labelEmail = new Label(LanguagesManager.getInstance().getString("email") + ":", emailStyle);

        TextureAtlas.AtlasRegion textFieldBackground = AssetsHandler.getInstance().findRegion("input");
        Image emailBg = new Image(textFieldBackground);
        // The input background is vertically centred on the panel, then lowered by 45 scaled
        // pixels to leave room for the body text above it.
        emailBg.setPosition(modalBody.getX() + Tools.getScreenPixels(180),
                modalBody.getHeight() / 2 - emailBg.getHeight() / 2 - Tools.getScreenPixels(45));
        // The label is lifted 10 pixels above the input's bottom edge so its text lines up with
        // the typed text.
        labelEmail.setPosition(Tools.getScreenPixels(60), emailBg.getY() + Tools.getScreenPixels(10));

        BitmapFont fieldFont = AssetsHandler.getInstance().findBitmapFont("helvetical");

        TextField.TextFieldStyle textFieldStyle = new TextField.TextFieldStyle();
        textFieldStyle.font = fieldFont;
        textFieldStyle.fontColor = Color.DARK_GRAY;
        textFieldStyle.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));

        // The input region's own pixel size sets the text field size, so the field matches the
        // drawn background.
        float logoPrefix = textFieldBackground.getRegionWidth();
        float logoSuffix = textFieldBackground.getRegionHeight();

        textField = new TextField("", textFieldStyle);
        // The field is 40 pixels narrower than the background and shifted 20 right, keeping typed
        // text inside the background's inner edges on both sides.
        textField.setWidth(logoPrefix - Tools.getScreenPixels(40));
        textField.setHeight(logoSuffix);
        textField.setPosition(
                emailBg.getX() + Tools.getScreenPixels(20), emailBg.getY());


        TextButton buttonSubmit = new TextButton(LanguagesManager.getInstance().getString("ok"), buttonStyle);
        TextButton buttonClose = new TextButton(LanguagesManager.getInstance().getString("cancel"), buttonStyle);
        buttonClose.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                negativeCallback.onCallback(null);
            }
        });

        buttonSubmit.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The raw text goes to the callback as typed; empty or malformed input is not
                // checked here.
                String email = textField.getText();
                positiveCallback.onCallback(email);
            }
        });

        modal.addActor(buttonSubmit);
        modal.addActor(buttonClose);

        buttonSubmit.setPosition(Tools.getScreenPixels(65), Tools.getScreenPixels(65));
        buttonClose.setPosition(modal.getWidth() - buttonClose.getWidth() - Tools.getScreenPixels(65),
                Tools.getScreenPixels(65));

        firuletTop.setPosition(modalBody.getWidth() / 2 - firuletTop.getWidth() / 2,
                label.getY() - Tools.getScreenPixels(50));
        // The bottom ornament sits at 230 scaled pixels, above the buttons placed at 65.
        firuletBottom.setPosition(modalBody.getWidth() / 2 - firuletTop.getWidth() / 2,
                Tools.getScreenPixels(230));

        modal.addActor(firuletTop);
        modal.addActor(firuletBottom);
        modal.addActor(emailBg);
        modal.addActor(textField);
        modal.addActor(labelEmail);
        // The buttons were already added above; adding them again moves them to the end of the
        // child list, so they are drawn over the ornaments and input.
        modal.addActor(buttonSubmit);
        modal.addActor(buttonClose);

        modal.setScale(factor);

        mModalGroup.addActor(overlayer);
        mModalGroup.addActor(modal);
        mModalGroup.setVisible(false);

        mStage.addActor(mModalGroup);
        // Z-index 200 is applied after the group joins the stage, because scene2d ignores it while
        // an actor has no parent.
        mModalGroup.setZIndex(200);
    }

    public void show() {
        // Clearing the field on each show means a reopened modal never keeps an earlier entry.
        textField.setText("");
        mIsShowing = true;
        mModalGroup.setVisible(true);
    }

    public void close(){
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public void dispose() {
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }
}
