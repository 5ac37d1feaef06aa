/*
 * Builds a password prompt as scene2d actors and keeps it on the stage, hidden, until show() is
 * called. The constructor puts a dimmed full-stage overlay and a centred panel into one group and
 * adds that group to the stage once. The panel holds a title, a message, an input field and OK and
 * Cancel buttons. OK validates the typed text and passes it to positiveCallback. Cancel and taps
 * on the overlay call negativeCallback. show() sets the message and clears the field; show() and
 * close() flip visibility and mIsShowing together, so one instance can be reused until dispose()
 * detaches it.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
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

public class PasswordModal {

    private Stage mStage;
    private Group mModalGroup;
    private boolean mIsShowing;
    private Label labelBody;
    private final TextField textField;
    /**
     * Receives the accepted password as a String and must be assigned before OK can be clicked,
     * since the listener calls it directly.
     */
    public Callback<Object> positiveCallback;
    /**
     * Called with null for both Cancel and an overlay tap; neither listener hides the modal, so
     * hiding it takes a call to close().
     */
    public Callback<Object> negativeCallback;

    public PasswordModal(Stage stage) {

        mStage = stage;

        final Image bodyImage = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
        final Image firuletTop = new Image(AssetsHandler.getInstance().findRegion("modal_firulet"));

        // The region is copied before flipping, so the bottom ornament is mirrored vertically
        // while the region firuletTop draws stays upright.
        final TextureRegion flippedFiruletTexture = new TextureRegion(AssetsHandler.getInstance().findRegion("modal_firulet"));
        flippedFiruletTexture.flip(false, true);

        final Image firuletBottom = new Image(flippedFiruletTexture);

        mModalGroup = new Group();

        // The overlay is half-transparent black over the whole stage and is the first child of
        // mModalGroup, so it draws behind the panel and only taps outside the panel reach it.
        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));
        overlayerActor.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                negativeCallback.onCallback(null);
            }
        });

        // Landscape shrinks the panel to 80%. The group scales about its lower-left origin, so
        // subtracting half the scaled size centres it: with a stage width of 1280, a body width of
        // 800 and a scale of 0.8, posX is 640 - 320 = 320, and the panel spans 320 to 960.
        float scale = Tools.isLandscape() ? 0.8f : 1f;
        float posX = mStage.getWidth() / 2 - bodyImage.getWidth() * scale / 2;
        float posY = mStage.getHeight() / 2 - bodyImage.getHeight() * scale / 2;

        Group modal = new Group();

        modal.setPosition(posX, posY);
        modal.setWidth(bodyImage.getWidth());

        BitmapFont fontTitle = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
        Label.LabelStyle style = new Label.LabelStyle(fontTitle, Color.LIGHT_GRAY);
        Label labelTitle = new Label(LanguagesManager.getInstance().getString("modal_password_title"), style);
        labelTitle.setAlignment(Align.center);
        labelTitle.setBounds(0, bodyImage.getHeight() - Tools.getScreenPixels(230), bodyImage.getWidth(), Tools.getScreenPixels(200));
        labelTitle.setWrap(true);


        BitmapFont fontBody = AssetsHandler.getInstance().findBitmapFont("yanone");
        style = new Label.LabelStyle(fontBody, Color.WHITE);
        labelBody = new Label(LanguagesManager.getInstance().getString("modal_password_body"), style);
        labelBody.setAlignment(Align.center);
        labelBody.setBounds(Tools.getScreenPixels(25), bodyImage.getHeight() / 2 - Tools.getScreenPixels(25), bodyImage.getWidth() - Tools.getScreenPixels(50), Tools.getScreenPixels(200));
        labelBody.setWrap(true);

        BitmapFont bitmapFont55 = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");

        modal.addActor(bodyImage);
        modal.addActor(labelTitle);
        modal.addActor(labelBody);

        TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle();

        textButtonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
        textButtonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
        textButtonStyle.font = bitmapFont55;

        style = new Label.LabelStyle(bitmapFont55, Color.WHITE);
        Label labelTitleName = new Label(LanguagesManager.getInstance().getString("modal_password_title") + ":", style);

        TextureRegion inputTexture = AssetsHandler.getInstance().findRegion("input");
        final Image input = new Image(inputTexture);
        // The input box starts 280 converted pixels right of the body's left edge and is centred
        // 45 below the body's midline, then drawn at 70% of its width.
        input.setPosition(bodyImage.getX() + Tools.getScreenPixels(280), bodyImage.getHeight() / 2 - input.getHeight() / 2 - Tools.getScreenPixels(45));
        input.setScaleX(0.7f);

        labelTitleName.setPosition(Tools.getScreenPixels(60), input.getY() + Tools.getScreenPixels(10));

        BitmapFont fontInput = AssetsHandler.getInstance().findBitmapFont("helvetical");

        TextField.TextFieldStyle textFieldStyle = new TextField.TextFieldStyle();
        textFieldStyle.font = fontInput;
        textFieldStyle.fontColor = Color.DARK_GRAY;
        textFieldStyle.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));



        // setScaleX changes only how the image is drawn, not getWidth, so the drawn width is
        // computed here; the field is 40 narrower and shifted 20 right, leaving equal margins
        // inside the box.
        float width = input.getWidth() * input.getScaleX();
        float height = input.getHeight();

        textField = new TextField("", textFieldStyle);
        textField.setWidth(width - Tools.getScreenPixels(40));
        textField.setHeight(height);
        // With the four-character minimum checked on OK, an accepted password has 4 to 10
        // characters.
        textField.setMaxLength(10);
        textField.setPosition(input.getX() + Tools.getScreenPixels(20), input.getY() - Tools.getScreenPixels(3));

        TextButton buttonOk = new TextButton(LanguagesManager.getInstance().getString("ok"), textButtonStyle);
        TextButton buttonCancel = new TextButton(LanguagesManager.getInstance().getString("cancel"), textButtonStyle);
        buttonCancel.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                negativeCallback.onCallback(null);
            }
        });
        buttonOk.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                String text = textField.getText();

                // Length is checked before special characters. Each failure shows a new
                // NotificationsBar and returns before positiveCallback; for example, "abc" (length
                // 3) stops here, while "abcd" goes on to the character check.
                if (text.length() < 4) {
                    NotificationsBar notificationsBar = new NotificationsBar(mStage);
                    notificationsBar.show(Tools.getString("password_validate_min"));
                    return;
                }

                boolean matches = Tools.hasSpecialCharacter(text);

                if (matches) {
                    NotificationsBar notificationsBar = new NotificationsBar(mStage);
                    notificationsBar.show(Tools.getString("password_validate_chars"));
                    return;
                }

                positiveCallback.onCallback(text);
            }
        });


        modal.addActor(buttonOk);
        modal.addActor(buttonCancel);

        buttonOk.setPosition(Tools.getScreenPixels(65), Tools.getScreenPixels(65));
        // Cancel sits flush right with the same 65 inset that OK has on the left.
        buttonCancel.setPosition(modal.getWidth() - buttonCancel.getWidth() - Tools.getScreenPixels(65), Tools.getScreenPixels(65));

        firuletTop.setPosition(bodyImage.getWidth() / 2 - firuletTop.getWidth() / 2, labelTitle.getY() - Tools.getScreenPixels(50));
        // The bottom ornament is fixed 230 above the panel's base, while the top one hangs 50
        // below the title box.
        firuletBottom.setPosition(bodyImage.getWidth() / 2 - firuletTop.getWidth() / 2, Tools.getScreenPixels(230));

        // Later children draw on top, so the field draws over the input image; adding buttonOk and
        // buttonCancel again moves them to the end of the child list, so they draw last.
        modal.addActor(firuletTop);
        modal.addActor(firuletBottom);
        modal.addActor(input);
        modal.addActor(textField);
        modal.addActor(labelTitleName);
        modal.addActor(buttonOk);
        modal.addActor(buttonCancel);

        // Scale is applied after all children are laid out in unscaled body units.
        modal.setScale(scale);

        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(modal);

        mModalGroup.setVisible(false);

        mStage.addActor(mModalGroup);
        // setZIndex reorders only within a parent, so it must follow addActor; an index past the
        // child count moves the group to the end, drawing it above actors already on the stage.
        mModalGroup.setZIndex(200);
    }

    public void show(String message) {
        labelBody.setText(message);
        // Clears any earlier entry, so each prompt starts empty.
        textField.setText("");
        mIsShowing = true;
        mModalGroup.setVisible(true);
    }

    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    /**
     * Detaches the group from the stage; the actors are otherwise kept between close() and show().
     */
    public void dispose() {
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

}
