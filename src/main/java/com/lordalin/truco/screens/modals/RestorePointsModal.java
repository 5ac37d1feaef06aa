/*
 * Builds a centred confirmation dialog with two two-digit score inputs, one for the player and one
 * for the opponent, on top of a half-transparent screen overlay, and adds it to the given stage
 * hidden. The constructor lays everything out once; show() clears both inputs and reveals the
 * dialog, close() hides it, and dispose() detaches it from the stage. The challenge button hands
 * both raw input strings to positiveCallback. Tapping the overlay or cancel runs negativeCallback
 * when one is set and otherwise closes the dialog. The inputs are found again later by actor name,
 * so show() and the challenge listener depend on the names set here.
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

public class RestorePointsModal {

    /**
     * Inner group holding the dialog body and all its widgets; the click listeners and show() look
     * up the text fields in it by name.
     */
    private final Group modal;

    /**
     * Receives a String[] of {player text, opponent text}; either entry may be an empty string if
     * the field was left blank.
     */
    public Callback<Object> positiveCallback;
    /**
     * Optional; while null, dismissing the dialog simply hides it, and once set it replaces that
     * default so the callback decides whether to close.
     */
    public Callback<Object> negativeCallback;

    private Stage mStage;
    /**
     * Kept separately from the group's visibility and changed only by show() and close().
     */
    private boolean mIsShowing;
    private Group mModalGroup;

    public RestorePointsModal(Stage stage)
    {
        mStage = stage;
        final Image modalBody = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
        //Firulets
        Image firuletTop = new Image(AssetsHandler.getInstance().findRegion("modal_firulet"));
        // The region is copied before flipping, so the flip affects only this copy and the top
        // ornament keeps the atlas orientation.
        TextureRegion reversedFirulet = new TextureRegion(AssetsHandler.getInstance().findRegion("modal_firulet"));
        reversedFirulet.flip(false, true);
        Image firuletBottom = new Image(reversedFirulet);

        mModalGroup = new Group();
        // Full-stage overlay placed first in the outer group, so it draws under the dialog and
        // catches taps that land outside it.
        OverlayerActor overlayer = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0,0,0,0.5f));
        overlayer.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(negativeCallback == null)
                    close();
                else
                    negativeCallback.onCallback(null);
            }
        });
        float scale = 1;
        if(Tools.isLandscape())
            scale = 0.8f;

        // Centred using the scaled size, because setScale is applied at the end and the group
        // scales around its bottom-left corner. Example: a 1000-wide stage with a 600-wide body at
        // scale 0.8 gives 500 - 480/2 = 260.
        float modalX = mStage.getWidth()/2 - (modalBody.getWidth()*scale)/2;
        float modalY = mStage.getHeight()/2 - (modalBody.getHeight()*scale)/2;

        modal = new Group();
        modal.setPosition(modalX, modalY);
        // Only the width is set; the cancel button later uses it to align against the right edge.
        modal.setWidth(modalBody.getWidth());

        BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
        Label.LabelStyle labelStyle = new Label.LabelStyle(font, Color.LIGHT_GRAY);
        Label titleLabel = new Label(LanguagesManager.getInstance().getString("modal_restore_points_title"), labelStyle);
        titleLabel.setAlignment(Align.center);
        titleLabel.setBounds(0, modalBody.getHeight() - Tools.getScreenPixels(210), modalBody.getWidth(), Tools.getScreenPixels(200));
        titleLabel.setWrap(true);

        BitmapFont bodyFont = AssetsHandler.getInstance().findBitmapFont("yanone");
        Label.LabelStyle labelStyle2 = new Label.LabelStyle(bodyFont, Color.WHITE);
        Label bodyLabel = new Label(LanguagesManager.getInstance().getString("modal_restore_points_body"), labelStyle2);
        bodyLabel.setAlignment(Align.center);
        bodyLabel.setBounds(Tools.getScreenPixels(40), modalBody.getHeight() / 2 + Tools.getScreenPixels(20), modalBody.getWidth() - Tools.getScreenPixels(80), Tools.getScreenPixels(200));
        bodyLabel.setWrap(true);

        modal.addActor(modalBody);
        modal.addActor(titleLabel);
        modal.addActor(bodyLabel);

        //TextFields
        BitmapFont font2 = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
        Label.LabelStyle labelStyle3 = new Label.LabelStyle(font2, Color.WHITE);
        Label youLabel = new Label(Tools.getString("you") + ":", labelStyle3);
        youLabel.setFontScale(0.9f);

        BitmapFont helveticalFont = AssetsHandler.getInstance().findBitmapFont("helvetical");
        TextField.TextFieldStyle textFieldStyle = new TextField.TextFieldStyle();
        textFieldStyle.font = helveticalFont;
        textFieldStyle.fontColor = Color.DARK_GRAY;
        textFieldStyle.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));

        TextureAtlas.AtlasRegion inputRegion = AssetsHandler.getInstance().findRegion("input");
        Image tfYou = new Image(inputRegion);
        tfYou.setScaleX(0.3f);
        // setScaleX shrinks only how the image is drawn, not getWidth(), so the visible input box
        // is 30% of the region width.
        tfYou.setPosition(modalBody.getX() + Tools.getScreenPixels(150), modalBody.getHeight()/2 - tfYou.getHeight()/2 - Tools.getScreenPixels(70));

        // Computed by hand for the same reason: the field is sized to the drawn width of the box,
        // not to its unscaled width.
        float tfWidth = 0.3f * inputRegion.getRegionWidth();
        float tfHeight = inputRegion.getRegionHeight();

        TextField yourFakePoints = new TextField("", textFieldStyle);
        yourFakePoints.setName("textFieldYou");
        // The 40-pixel reduction matches the 20-pixel inset below, leaving equal padding on both
        // sides inside the box.
        yourFakePoints.setWidth(tfWidth - Tools.getScreenPixels(40));
        yourFakePoints.setHeight(tfHeight);
        // Two characters at most; together with the filter this limits entries to 0 to 29.
        yourFakePoints.setMaxLength(2);
        yourFakePoints.setPosition(tfYou.getX() + Tools.getScreenPixels(20), tfYou.getY() - Tools.getScreenPixels(5));
        yourFakePoints.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter(){
            @Override
            public boolean acceptChar(TextField textField, char c) {
                // Non-digits are always rejected. A digit is accepted only if the current text
                // with that digit inserted at the cursor stays under 30. Example: "2" then '9'
                // gives 29 and is accepted; "3" then '0' gives 30 and is rejected.
                if(Character.isDigit(c)) {
                    String text = textField.getText();
                    // Clamped so substring cannot go past the end if the cursor index exceeds the
                    // text length.
                    int cursor = Math.min(textField.getCursorPosition(), text.length());
                    int value = Integer.valueOf(text.substring(0, cursor) + c + text.substring(cursor));
                    return value >= 0 && value < 30;
                } else {
                    return false;
                }
            }
        });
        youLabel.setPosition(tfYou.getX(), tfYou.getY() + tfYou.getHeight() + Tools.getScreenPixels(10));

        modal.addActor(youLabel);
        modal.addActor(tfYou);
        modal.addActor(yourFakePoints);

        Label opponentLabel = new Label(Tools.getString("opponent") + ":", labelStyle3);
        opponentLabel.setFontScale(0.9f);

        Image tfOpp = new Image(inputRegion);
        tfOpp.setScaleX(0.3f);
        // Uses getWidth()*0.3f because getWidth() ignores the X scale, so the second box starts 80
        // pixels after the first box's visible right edge.
        tfOpp.setPosition(tfYou.getX() + tfYou.getWidth()*0.3f + Tools.getScreenPixels(80), tfYou.getY());

        TextField oppFakePoints = new TextField("", textFieldStyle);
        oppFakePoints.setName("textFieldOpp");
        oppFakePoints.setWidth(tfWidth - Tools.getScreenPixels(40));
        oppFakePoints.setHeight(tfHeight);
        oppFakePoints.setMaxLength(2);
        // Same digit rule as the player field: the digit inserted at the cursor must keep the
        // value below 30.
        oppFakePoints.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter(){
            @Override
            public boolean acceptChar(TextField textField, char c) {
                if(Character.isDigit(c)) {
                    String text = textField.getText();
                    int cursor = Math.min(textField.getCursorPosition(), text.length());
                    int value = Integer.valueOf(text.substring(0, cursor) + c + text.substring(cursor));
                    return value >= 0 && value < 30;
                } else {
                    return false;
                }
            }
        });
        oppFakePoints.setPosition(tfOpp.getX() + Tools.getScreenPixels(20), tfOpp.getY() - Tools.getScreenPixels(5));
        opponentLabel.setPosition(tfOpp.getX(), tfOpp.getY() + tfOpp.getHeight() + Tools.getScreenPixels(10));

        modal.addActor(opponentLabel);
        modal.addActor(tfOpp);
        modal.addActor(oppFakePoints);

        //Buttons
        TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
        buttonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
        buttonStyle.font = font2;


        TextButton challengeButton = new TextButton(Tools.getString("challenge").toUpperCase(), buttonStyle);
        TextButton cancelButton = new TextButton(Tools.getString("cancel"), buttonStyle);
        cancelButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(negativeCallback == null)
                    close();
                else
                    negativeCallback.onCallback(null);
            }
        });
        challengeButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Looked up by the names given at creation; renaming either field without changing
                // these strings would make findActor return null here.
                TextField tfYou = modal.findActor("textFieldYou");
                TextField tfOpp = modal.findActor("textFieldOpp");
                String[] response = new String[]{tfYou.getText().toString(), tfOpp.getText().toString()};
                // Called without a null check on positiveCallback, and the dialog is not closed,
                // so hiding it after a challenge is up to the callback.
                positiveCallback.onCallback(response);
            }
        });

        modal.addActor(challengeButton);
        modal.addActor(cancelButton);

        challengeButton.setPosition(Tools.getScreenPixels(65), Tools.getScreenPixels(65));
        // Mirrors the challenge button: both sit 65 pixels up, one 65 pixels in from the left and
        // this one 65 pixels in from the right.
        cancelButton.setPosition(modal.getWidth() - cancelButton.getWidth() - Tools.getScreenPixels(65), Tools.getScreenPixels(65));
        firuletTop.setPosition(modalBody.getWidth()/2 - firuletTop.getWidth()/2, titleLabel.getY() - Tools.getScreenPixels(30));
        // Uses the top ornament's width to centre the bottom one; both come from the same region,
        // so their widths match.
        firuletBottom.setPosition(modalBody.getWidth()/2 - firuletTop.getWidth()/2, Tools.getScreenPixels(230));

        modal.addActor(firuletTop);
        modal.addActor(firuletBottom);
        modal.addActor(challengeButton);
        modal.addActor(cancelButton);
        // Scaling is applied after all children are placed, so every layout value above is in
        // unscaled modal coordinates.
        modal.setScale(scale);

        mModalGroup.addActor(overlayer);
        mModalGroup.addActor(modal);
        // Built hidden; nothing is drawn until show() is called.
        mModalGroup.setVisible(false);
        mStage.addActor(mModalGroup);
    }

    public void show()
    {
        TextField tfYou = modal.findActor("textFieldYou");
        TextField tfOpp = modal.findActor("textFieldOpp");
        // Clearing here means each opening starts with empty fields instead of the values typed
        // last time.
        tfYou.setText("");
        tfOpp.setText("");
        mIsShowing = true;
        mModalGroup.setVisible(true);
    }

    public void close()
    {
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public void dispose()
    {
        // Detaches the whole dialog, overlay included, from the stage; show() and close() still
        // only toggle visibility on the detached group.
        mModalGroup.remove();
    }

    public boolean isShowing()
    {
        return mIsShowing;
    }
}
