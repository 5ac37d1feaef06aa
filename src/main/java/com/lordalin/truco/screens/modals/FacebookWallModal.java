/*
 * Builds a confirmation dialog with localized title, body and checkbox text over a
 * half-transparent black backdrop. The constructor builds every actor once, adds the dialog to the
 * given stage hidden, and sizes the dialog from the body texture, scaling it to 0.8 in landscape.
 * show and close only toggle visibility and a flag that isShowing reports. OK and Cancel each run
 * their public callback if one is assigned, and otherwise just hide the dialog. The checkbox flips
 * a boolean that is saved to the PREFS_TRUCO preferences on every click.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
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

public class FacebookWallModal {
    private Stage mStage;
    private Group mModalGroup;
    private Group mModal;
    private boolean mIsShowing;
    private Label mLabelBody;
    private Image mCheckbox;
    /**
     * Starts from the stored preference, which defaults to true when none is saved, and flips on
     * every checkbox click.
     */
    private boolean mPublishOnWall;
    private NotificationsBar mNotificationsBar;

    /**
     * When null, OK only hides the dialog; when set, the callback is called with null and replaces
     * that behaviour, so the dialog stays visible until someone calls close.
     */
    public Callback<Object> positiveCallback;
    public Callback<Object> negativeCallback;

    public FacebookWallModal(Stage pStage) {
        mStage = pStage;

        Image body = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
        Image firulet = new Image(AssetsHandler.getInstance().findRegion("modal_firulet"));

        TextureRegion flippedRegion = new TextureRegion(AssetsHandler.getInstance().findRegion("modal_firulet"));
        flippedRegion.flip(false, true);
        Image flippedFirulet = new Image(flippedRegion);

        // The same factor enters the centering math below because the group scales around its
        // bottom-left origin. For example, a 600-wide body on a 720-wide landscape stage gives
        // 720/2 - 480/2 = 120.
        final float scale = Tools.isLandscape() ? 0.8f : 1;

        mModalGroup = new Group();

        OverlayerActor overlay = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));
        float modalX = mStage.getWidth() / 2 - (body.getWidth() * scale) / 2;
        float modalY = mStage.getHeight() / 2 - (body.getHeight() * scale) / 2;

        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(body.getWidth());
        mModal.setHeight(body.getWidth());

        BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone_50");
        BitmapFont fontBold = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
        // A negative line advance of 95 scaled pixels makes wrapped title lines step downward by
        // that distance.
        fontBold.getData().down = -Tools.getScreenPixels(95);

        Label.LabelStyle style = new Label.LabelStyle(font, Color.WHITE);
        Label.LabelStyle styleBold = new Label.LabelStyle(fontBold, Color.LIGHT_GRAY);

        Label labelTitle = new Label(LanguagesManager.getInstance().getString("modal_facebook_wall_title"), styleBold);
        labelTitle.setAlignment(Align.top, Align.center);
        // The label spans the whole unscaled modal and depends on top alignment to place its text;
        // disabling touch lets clicks reach actors underneath.
        labelTitle.setBounds(0, Tools.getScreenPixels(130), mModal.getWidth(), mModal.getHeight());
        labelTitle.setWrap(true);
        labelTitle.setTouchable(Touchable.disabled);

        TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
        buttonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
        buttonStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");

        TextButton okButton = new TextButton(LanguagesManager.getInstance().getString("ok").toUpperCase(), buttonStyle);
        okButton.addListener(new ClickListener() {
            public void clicked (InputEvent event, float x, float y) {
                if (positiveCallback == null) {
                    close();
                } else {
                    positiveCallback.onCallback(null);
                }
            }
        });

        TextButton cancelButton = new TextButton(LanguagesManager.getInstance().getString("cancel"), buttonStyle);
        cancelButton.addListener(new ClickListener() {
            public void clicked (InputEvent event, float x, float y) {
                // Mirrors OK: with no negative callback Cancel hides the dialog, otherwise the
                // callback alone decides.
                if (negativeCallback == null) {
                    close();
                } else {
                    negativeCallback.onCallback(null);
                }
            }
        });

        okButton.setPosition(Tools.getScreenPixels(65), Tools.getScreenPixels(65));
        // Right-aligns Cancel with the same 65-pixel margin that OK keeps on the left, using the
        // unscaled width because the group scale is applied only at the end.
        cancelButton.setPosition((mModal.getWidth() - cancelButton.getWidth()) - Tools.getScreenPixels(65), Tools.getScreenPixels(65));

        mLabelBody = new Label(LanguagesManager.getInstance().getString("modal_facebook_wall_body"), style);
        mLabelBody.setAlignment(Align.center);
        mLabelBody.setBounds(Tools.getScreenPixels(40), Tools.getScreenPixels(150), mModal.getWidth() - Tools.getScreenPixels(80), mModal.getHeight());
        mLabelBody.setWrap(true);
        mLabelBody.setTouchable(Touchable.disabled);

        // The ornament's y is derived from the title's y, so raising the title lowers the
        // ornament. With a modal height H, a title y of 130 and a pixel factor of 1, this gives H
        // - 130 + 85 = H - 45.
        firulet.setPosition(mModal.getWidth() / 2 - firulet.getWidth() / 2, mModal.getHeight() - labelTitle.getY() + Tools.getScreenPixels(85));
        // Centering reuses the unflipped image's width, which matches because both images come
        // from the same region; on low-density screens the ornament drops a further 20 scaled
        // pixels.
        flippedFirulet.setPosition(mModal.getWidth() / 2 - firulet.getWidth() / 2, Tools.getScreenPixels(210));
        if (!Tools.isHighDensity())
            flippedFirulet.setY(flippedFirulet.getY() - Tools.getScreenPixels(20));

        Label.LabelStyle checkboxStyle = new Label.LabelStyle(font, new Color(222f / 255f, 123f / 255f, 60f / 255f, 1));
        final Label checkboxLabel = new Label(LanguagesManager.getInstance().getString("modal_facebook_wall_checkbox"), checkboxStyle);
        checkboxLabel.setPosition(mModal.getWidth() / 2 - Tools.getScreenPixels(110), mModal.getHeight() / 2 - Tools.getScreenPixels(30));

        // The preferences are read once here, and the click listener writes back through this same
        // handle.
        final Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
        mPublishOnWall = prefs.getBoolean("prefs_publish_wall", true);

        final TextureRegion checkboxOn = AssetsHandler.getInstance().findRegion("checkbox_on");
        final TextureRegion checkboxOff = AssetsHandler.getInstance().findRegion("checkbox_off");

        // The initial picture follows the same flag-to-region mapping that the click listener
        // uses, so the image stays consistent across toggles.
        if (mPublishOnWall)
            mCheckbox = new Image(checkboxOff);
        else
            mCheckbox = new Image(checkboxOn);

        mCheckbox.setPosition(checkboxLabel.getX() - mCheckbox.getWidth() - Tools.getScreenPixels(40),
                checkboxLabel.getY() + Tools.getScreenPixels(4));

        // A single listener is shared by the box and its text, so tapping either one toggles the
        // flag; flush writes the value to storage immediately.
        ClickListener listener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                mPublishOnWall = !mPublishOnWall;
                prefs.putBoolean("prefs_publish_wall", mPublishOnWall);
                prefs.flush();
                mCheckbox.setDrawable(new TextureRegionDrawable(mPublishOnWall ?  checkboxOff : checkboxOn));
            }
        };
        mCheckbox.addListener(listener);
        checkboxLabel.addListener(listener);

        // The order of addActor sets the draw order: the body goes first as the background and the
        // checkbox goes last, on top.
        mModal.addActor(body);
        mModal.addActor(firulet);
        mModal.addActor(flippedFirulet);
        mModal.addActor(labelTitle);
        mModal.addActor(mLabelBody);
        mModal.addActor(okButton);
        mModal.addActor(cancelButton);
        mModal.addActor(checkboxLabel);
        mModal.addActor(mCheckbox);
        // All children were positioned in unscaled coordinates, so the scale shrinks the finished
        // layout as a whole.
        mModal.setScale(scale);

        mModalGroup.addActor(overlay);
        mModalGroup.addActor(mModal);

        mModalGroup.setVisible(false);
        mModalGroup.setName("denounce_modal");

        mNotificationsBar = new NotificationsBar(mStage);

        mStage.addActor(mModalGroup);
        // In scene2d an index past the end places the actor last, so the dialog draws after the
        // stage's existing actors; the notification bar is then given a higher index.
        mModalGroup.setZIndex(300);
        mNotificationsBar.setZIndex(400);
    }

    public void show() {
        mIsShowing = true;
        // The actors persist between showings, so the checkbox keeps its state from the last time
        // the dialog was open.
        mModalGroup.setVisible(true);
    }

    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    /**
     * Call this after other actors are added to the stage so the dialog keeps drawing over them.
     */
    public void toFront() {
        mModalGroup.toFront();
    }
}
