/*
 * Builds a dialog for typing a short message: a dimming overlay over the whole stage, a title and
 * body text, a multi-line text area with a grey placeholder label, and send and cancel buttons.
 * The constructor lays everything out in unscaled coordinates inside a group, scales that group,
 * and adds it hidden to the stage. show() and close() only toggle visibility and the showing flag.
 * Clicks report to the two public callbacks, which the caller assigns after construction; close()
 * must be called to hide the dialog, except when cancel is pressed with no negative callback set.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

public class TextAreaModal {

    private Stage mStage;
    private TextArea textField;
    private Group mModalGroup;
    /**
     * Set only by show() and close(), so it stays true while a callback runs until that callback
     * calls close().
     */
    private boolean mIsShowing;
    /**
     * Placeholder drawn over the text area; it is hidden on click and shown again whenever the
     * text becomes empty.
     */
    private Label mSuggestDesc;

    /**
     * Called with null by both the overlay click and the cancel button; when it is null, cancel
     * falls back to close().
     */
    public Callback<Object> negativeCallback;
    /**
     * Receives the current text, which may be empty; the dialog stays open and keeps its text
     * until close() is called.
     */
    public Callback<Object> positiveCallback;

    /**
     * In libGDX, a z-index past the number of siblings places the actor last, so the modal is
     * drawn above the stage's other root actors.
     */
    private static final int DIALOG_Z_INDEX = 200;

    public TextAreaModal(Stage stage) {

        mStage = stage;

        Image body = new Image(AssetsHandler.getInstance().findRegion("modal_body"));

        Image firulet = new Image(AssetsHandler.getInstance().findRegion("modal_firulet"));

        // Flipping a copy of the region leaves the region used by the top ornament unflipped, so
        // the bottom ornament is its vertical mirror.
        TextureRegion aux = new TextureRegion(AssetsHandler.getInstance().findRegion("modal_firulet"));
        aux.flip(false, true);

        Image firuletFlipped = new Image(aux);

        mModalGroup = new Group();

        // Covers the full stage with 50% black and catches clicks outside the dialog, treating
        // them like a cancel.
        final OverlayerActor overlayer = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(),
                new Color(0,0,0, 0.5f));

        overlayer.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {

                negativeCallback.onCallback(null);
            }

        });

        // The dialog is shrunk to 80% in landscape so it fits the shorter screen height.
        float scale;

        if (Tools.isLandscape()) {
            scale = 0.8f;
        }
        else {
            scale = 1.0f;
        }

        // Centers using the scaled size; the group scales around its default origin (0,0). For
        // example, stage width 1280, body width 800 and scale 0.8 give x = 640 - 320 = 320.
        final float x = mStage.getWidth() / 2 - (body.getWidth() * scale) / 2;
        final float y = mStage.getHeight() / 2 - (body.getHeight() * scale) / 2;

        final Group group = new Group();
        group.setPosition(x, y);
        // The unscaled body width is used later to right-align the cancel button.
        group.setWidth(body.getWidth());

        BitmapFont title = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
        Label.LabelStyle titleStyle = new Label.LabelStyle(title, Color.LIGHT_GRAY);
        Label tourny_message_title = new Label(LanguagesManager.getInstance().getString("tourny_message_title"),
                                                titleStyle);

        tourny_message_title.setAlignment(Align.center);
        tourny_message_title.setBounds(0, body.getHeight() - Tools.getScreenPixels(190), body.getWidth(),
                                        Tools.getScreenPixels(200));
        tourny_message_title.setWrap(true);

        BitmapFont bodyFont = AssetsHandler.getInstance().findBitmapFont("yanone");
        Label.LabelStyle bodyLabelStyle = new Label.LabelStyle(bodyFont, Color.WHITE);
        Label tourny_message_body = new Label(LanguagesManager.getInstance().getString("tourny_message_body"),
                bodyLabelStyle);

        tourny_message_body.setAlignment(Align.center);
        tourny_message_body.setBounds(Tools.getScreenPixels(25), body.getHeight() / 2 + Tools.getScreenPixels(15),
                                            body.getWidth() - Tools.getScreenPixels(50), Tools.getScreenPixels(200));
        tourny_message_body.setWrap(true);

        BitmapFont buttonFont = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");

        group.addActor(body);
        group.addActor(tourny_message_title);
        group.addActor(tourny_message_body);

        TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
        buttonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));

        buttonStyle.font = buttonFont;

        TextureAtlas.AtlasRegion textArea_region = AssetsHandler.getInstance().findRegion("tf_textarea_black");
        Image textArea = new Image(textArea_region);
        // Centered horizontally in the body, with its middle 70 screen pixels below the body's
        // vertical center.
        textArea.setPosition(body.getX() + body.getWidth() / 2 - textArea.getWidth() / 2,
                body.getHeight() / 2 - textArea.getHeight() / 2 - Tools.getScreenPixels(70));

        BitmapFont textFieldFont = AssetsHandler.getInstance().findBitmapFont("helvetical");

        BitmapFont suggestFont =  AssetsHandler.getInstance().findBitmapFont("helvetical_italic");
        Label.LabelStyle labelStyle = new Label.LabelStyle(suggestFont, Color.valueOf("9a9a9a"));

        mSuggestDesc = new Label(Tools.getString("tourny_message_desc"), labelStyle);
        mSuggestDesc.setWrap(true);
        mSuggestDesc.setAlignment(Align.top | Align.left);
        // Disabling touch lets a click on the placeholder, which is drawn above the text field,
        // reach the text field.
        mSuggestDesc.setBounds(textArea.getX() + Tools.getScreenPixels(20), textArea.getY() - Tools.getScreenPixels(10), textArea.getWidth() - Tools.getScreenPixels(40), textArea.getHeight());
        mSuggestDesc.setTouchable(Touchable.disabled);

        mSuggestDesc.setFontScale(0.7f);

        // On low-density screens the placeholder is moved up by 70 screen pixels.
        if (Tools.isLowDensity()) {

            mSuggestDesc.setY(mSuggestDesc.getY() + Tools.getScreenPixels(70));
        }

        TextField.TextFieldStyle textFieldStyle = new TextField.TextFieldStyle();
        textFieldStyle.font = textFieldFont;
        textFieldStyle.fontColor = Color.DARK_GRAY;
        textFieldStyle.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));

        // The raw region size matches the default size of the background image, so the input fits
        // inside it with a 20-pixel inset on each side.
        float w = textArea_region.getRegionWidth();
        float h = textArea_region.getRegionHeight();

        textField = new TextArea("", textFieldStyle );
        textField.setWidth(w - Tools.getScreenPixels(40));
        textField.setHeight(h);
        textField.setPosition(textArea.getX() + Tools.getScreenPixels(20), textArea.getY() - Tools.getScreenPixels(25));
        // Input is capped at 100 characters.
        textField.setMaxLength(100);
        // Tapping the field hides the placeholder and sets keyboard focus so typed keys reach this
        // text area.
        textField.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {

                mSuggestDesc.setVisible(false);
                mStage.setKeyboardFocus(textField);
            }
        });

        textField.setTextFieldListener(new TextField.TextFieldListener() {

            @Override
            public void keyTyped(TextField textField, char typed) {

                // Tell the platform layer whether enter was just pressed
                final boolean isEnterNow = (typed == '\r' || typed == '\n');
                // The flag is written and then read back at once, so init() runs exactly on a
                // carriage return or newline keystroke.
                ScreenManager.getPlatformUtils().setKeyEnterPressed(isEnterNow);

                if (ScreenManager.getPlatformUtils().isKeyEnterPressed()) {

                    ScreenManager.getPlatformUtils().init();
                }

                // Checked after every keystroke, so deleting the last character shows the
                // placeholder again.
                if ("".equals(textField.getText())) {

                    mSuggestDesc.setVisible(true);
                }
                else {

                    mSuggestDesc.setVisible(false);
                }
            }

        });

        TextButton send = new TextButton(LanguagesManager.getInstance().getString("send"), buttonStyle);
        TextButton cancel = new TextButton(LanguagesManager.getInstance().getString("cancel"), buttonStyle);
        // Send sits 65 screen pixels from the bottom-left, and cancel mirrors it from the right
        // edge of the unscaled group width.
        send.setPosition(Tools.getScreenPixels(65), Tools.getScreenPixels(65));

        cancel.setPosition(group.getWidth() - cancel.getWidth() - Tools.getScreenPixels(65), Tools.getScreenPixels(65));

        cancel.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                if (negativeCallback == null) {

                    close();
                }
                else {

                    negativeCallback.onCallback(null);
                }
            }
        });

        send.addListener(new ClickListener(){

            @Override
            public void clicked(InputEvent event, float x, float y) {

                // The text is passed unchanged; it is not trimmed or cleared here.
                String text = textField.getText();
                positiveCallback.onCallback(text);
            }
        });

        group.addActor(send);
        group.addActor(cancel);

        // Extra bottom padding raises each button's label within its background on low-density
        // screens.
        if (Tools.isLowDensity()) {

            send.padBottom(Tools.getScreenPixels(25));
            cancel.padBottom(Tools.getScreenPixels(25));
        }

        // The top ornament sits just below the title, and the flipped one sits at a fixed 210
        // screen pixels above the dialog bottom.
        firulet.setPosition(body.getWidth() / 2 - firulet.getWidth() / 2, tourny_message_title.getY() - Tools.getScreenPixels(20));
        firuletFlipped.setPosition(body.getWidth() / 2 - firulet.getWidth() / 2, Tools.getScreenPixels(210));

        group.addActor(firulet);
        group.addActor(firuletFlipped);

        group.addActor(textArea);
        group.addActor(textField);
        // Re-adding an actor that is already a child removes it first, so send and cancel end up
        // after the text area in draw order, with the placeholder last.
        group.addActor(send);
        group.addActor(cancel);
        group.addActor(mSuggestDesc);

        // Scaling is applied after layout, so every position above is in unscaled dialog
        // coordinates.
        group.setScale(scale);

        mModalGroup.addActor(overlayer);
        mModalGroup.addActor(group);

        // Hidden until show() is called.
        mModalGroup.setVisible(false);

        mStage.addActor(mModalGroup);

        // Set after adding, because the z-index only applies among the stage's current root
        // actors.
        mModalGroup.setZIndex(DIALOG_Z_INDEX);
    }

    public void show() {

        mIsShowing = true;
        mModalGroup.setVisible(true);
    }

    /**
     * Clears the text and restores the placeholder, so the next show() starts empty.
     */
    public void close() {

        mIsShowing = false;
        mModalGroup.setVisible(false);
        textField.setText("");
        mSuggestDesc.setVisible(true);
    }

    /**
     * Only detaches the modal from the stage; the instance should not be shown again after this.
     */
    public void dispose() {

        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }
}
