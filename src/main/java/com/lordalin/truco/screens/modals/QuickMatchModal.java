/*
 * Builds a quick-match chooser: a dimmed overlay and a centred panel whose two image buttons
 * report the chosen mode through callback, true for singles and false for pairs. The constructor
 * adds everything to the stage once, hidden. show() makes it visible and can replace the title
 * text; close() hides it, and both keep mIsShowing in step with visibility. The overlay, the close
 * icon and the cancel button call close() directly, while the choice buttons leave the modal open.
 * hideBottomMessage() moves the panel to a second state where a centred cancel button replaces the
 * message and the close icon.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.Tools;

public class QuickMatchModal {

    private Stage mStage;
    private Group mModalGroup;
    private Group mModal;
    private boolean mIsShowing;
    /**
     * Receives a Boolean from the mode buttons and must be assigned before either is clicked.
     */
    public Callback<Object> callback;
    private final Label labelTitle;
    private final ImageButton btnClose;
    private final TextButton mPositiveButton;

    public QuickMatchModal(Stage stage) {

        mStage = stage;

        final Image bodyImage = new Image(AssetsHandler.getInstance().findRegion("modal_body"));

        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));
        overlayerActor.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });

        float scale = Tools.isLandscape() ? 0.8f : 1f;

        mModalGroup = new Group();

        mModal = new Group();

        // The same centring as for the width: with a stage height of 720, a body height of 600 and
        // a scale of 0.8, posY is 360 - 240 = 120.
        float posX = mStage.getWidth() / 2 - bodyImage.getWidth() * scale/ 2;
        float posY = mStage.getHeight() / 2 - bodyImage.getHeight() * scale/ 2;

        mModal.setPosition(posX, posY);
        mModal.setWidth(bodyImage.getWidth());
        // Height is taken from the body's width, and every y derived from getHeight below (title
        // box, close icon, mode buttons) uses that value.
        mModal.setHeight(bodyImage.getWidth());

        mModal.setScale(scale);

        BitmapFont bitmapFont50 = AssetsHandler.getInstance().findBitmapFont("yanone_50");

        BitmapFont bitmapFontBold = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
        // Sets this font object's line step to 95 converted pixels downward, which spaces the
        // wrapped lines of every label drawn with it.
        bitmapFontBold.getData().down = -Tools.getScreenPixels(95);

        Label.LabelStyle titleLabelStyle = new Label.LabelStyle(bitmapFontBold, Color.LIGHT_GRAY);
        labelTitle = new Label(LanguagesManager.getInstance().getString("fast_match"), titleLabelStyle);
        // Text is aligned to the top of a box that spans the full group height from y = 100, with
        // each line centred.
        labelTitle.setAlignment(Align.top, Align.center);
        labelTitle.setBounds(0, Tools.getScreenPixels(100), mModal.getWidth(), mModal.getHeight());
        labelTitle.setWrap(true);
        // The title box covers most of the panel and is added above btnClose, so it is made
        // untouchable to let taps fall through to the controls beneath.
        labelTitle.setTouchable(Touchable.disabled);

        TextureRegionDrawable closeButtonImage = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close_two"));
        TextureRegionDrawable closeButtonImageOver = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close_two_over"));

        btnClose = new ImageButton(closeButtonImage, closeButtonImageOver);
        // The close icon sits flush right, 85 above the group's height.
        btnClose.setPosition(mModal.getWidth() - btnClose.getWidth(), mModal.getHeight() + Tools.getScreenPixels(85));
        btnClose.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });

        TextureRegionDrawable imageSingleDrawable = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("single_match"));
        TextureRegionDrawable imageSingleOverDrawable = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("single_match_over"));

        ImageButton btnSingle = new ImageButton(imageSingleDrawable, imageSingleOverDrawable);
        // The singles button is 70 from the left, centred vertically and raised 100; the pairs
        // button mirrors it 70 from the right at the same y.
        btnSingle.setPosition(Tools.getScreenPixels(70), mModal.getHeight() / 2 - btnSingle.getHeight() / 2 + Tools.getScreenPixels(100));

        btnSingle.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                callback.onCallback(true);
            }
        });

        TextureRegionDrawable imagePairsDrawable = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("pairs_match"));
        TextureRegionDrawable imagePairsOverDrawable = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("pairs_match_over"));

        ImageButton btnPairs = new ImageButton(imagePairsDrawable, imagePairsOverDrawable);
        btnPairs.setPosition(mModal.getWidth() - btnPairs.getWidth() - Tools.getScreenPixels(70), btnSingle.getY());

        btnPairs.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                callback.onCallback(false);
            }
        });

        Label.LabelStyle modeOptionStyle = new Label.LabelStyle(bitmapFont50, Color.LIGHT_GRAY);

        Label labelSingles = new Label(LanguagesManager.getInstance().getString("singles"), modeOptionStyle);
        // Each caption is centred under its button: x is the button centre minus half the label
        // width, and y is the button bottom minus the label height.
        labelSingles.setPosition(btnSingle.getX() + btnSingle.getWidth() / 2 - labelSingles.getWidth() / 2, btnSingle.getY() - labelSingles.getHeight());

        Label labelPairs = new Label(LanguagesManager.getInstance().getString("pairs"), modeOptionStyle);
        labelPairs.setPosition(btnPairs.getX() + btnPairs.getWidth() / 2 - labelPairs.getWidth() / 2, btnPairs.getY() - labelPairs.getHeight());

        BitmapFont bitmapFont = AssetsHandler.getInstance().findBitmapFont("yanone");
        Label.LabelStyle style = new Label.LabelStyle(bitmapFont, Color.WHITE);

        Label labelMsg = new Label(LanguagesManager.getInstance().getString("modal_mode_body"), style);
        // The name lets hideBottomMessage() find this label through findActor.
        labelMsg.setName("bottom_message");
        labelMsg.setAlignment(Align.center, Align.center);
        labelMsg.setBounds(Tools.getScreenPixels(100), Tools.getScreenPixels(100), mModal.getWidth() - Tools.getScreenPixels(200), Tools.getScreenPixels(100));
        labelMsg.setWrap(true);
        labelMsg.setTouchable(Touchable.disabled);

        TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle();

        textButtonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
        textButtonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
        textButtonStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");


        // Shows the cancel string and only closes the modal; it stays hidden until
        // hideBottomMessage() reveals it.
        mPositiveButton = new TextButton(Tools.getString("cancel"), textButtonStyle);

        mPositiveButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });

        mPositiveButton.setVisible(false);

        // Centred horizontally, 65 above the panel's base.
        mPositiveButton.setPosition(mModal.getWidth() / 2 - mPositiveButton.getWidth() / 2, Tools.getScreenPixels(65));

        mModal.addActor(bodyImage);
        mModal.addActor(btnClose);
        mModal.addActor(labelTitle);
        mModal.addActor(btnSingle);
        mModal.addActor(btnPairs);
        mModal.addActor(labelSingles);
        mModal.addActor(labelPairs);
        mModal.addActor(labelMsg);
        mModal.addActor(mPositiveButton);

        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(mModal);

        mModalGroup.setVisible(false);
        // The name lets the group be found on the stage through findActor.
        mModalGroup.setName("quick_match_modal");

        mStage.addActor(mModalGroup);
        // Must follow addActor; an index past the child count moves the group to the end, drawing
        // it above the stage's earlier actors.
        mModalGroup.setZIndex(300);
    }

    public void show(String message) {
        // The new title stays in place for later calls to show() without an argument.
        labelTitle.setText(message);
        mIsShowing = true;
        mModalGroup.setVisible(true);
    }

    public void show() {
        mIsShowing = true;
        mModalGroup.setVisible(true);
    }

    public void hideBottomMessage() {
        // Neither show() nor close() undoes this swap, so it stays in effect on later shows.
        mModal.findActor("bottom_message").setVisible(false);
        mPositiveButton.setVisible(true);
        btnClose.setVisible(false);
    }

    public void close() {
        // Only hides the group; all actors stay on the stage for the next show().
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public boolean isShowing() {
        return mIsShowing;
    }
}
