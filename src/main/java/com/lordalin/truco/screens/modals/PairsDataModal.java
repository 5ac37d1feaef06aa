/*
 * A modal where the player picks table settings: flor yes/no, 15 or 30 points, signals yes/no and
 * private yes/no. It sits on a half-transparent full-stage overlay. The constructor builds
 * everything once, hidden, and seeds one TableData from saved preferences, with player-profile
 * fallbacks. Each row's pair of checkboxes and labels shares one click listener that flips the
 * field and swaps both images. The first three choices are written to preferences on each toggle;
 * the private flag starts off every time and is never stored. OK passes the data to
 * positiveCallback, going through a PasswordModal first when private is on.
 */
package com.lordalin.truco.screens.modals;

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
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.Tools;

public class PairsDataModal {

    private Stage mStage;
    /**
     * Holds the overlay and the scaled dialog body; show and close toggle only its visibility.
     */
    private Group mModalGroup;
    private Label mLabelBody;

    /**
     * Called with the shared TableData; must be set before OK is pressed, since it is invoked
     * without a null check.
     */
    public Callback<Object> positiveCallback;
    /**
     * Optional: when null, Cancel only hides the modal.
     */
    public Callback<Object> negativeCallback;
    private boolean mIsShowing;
    /**
     * A single instance for the modal's lifetime, handed to positiveCallback by reference, so
     * later toggles change the object the callback received.
     */
    private final TableData mData;
    private Group mModal;

    public PairsDataModal(Stage stage) {
        mStage = stage;

        Image modalImage = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
        final Image firuletTop = new Image(AssetsHandler.getInstance().findRegion("modal_firulet"));
        // A copy of the region is flipped for the bottom ornament, so the region used by the top
        // ornament stays upright.
        TextureRegion textureRegion = new TextureRegion(AssetsHandler.getInstance().findRegion("modal_firulet"));
        textureRegion.flip(false, true);
        Image firuletBottom = new Image(textureRegion);

        mModalGroup = new Group();
        // Covers the whole stage with 50% black; as a child of mModalGroup it shows and hides with
        // the dialog.
        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));

        // Landscape shrinks the dialog to 80%. Scaling is about the group's origin at (0,0), so
        // subtracting half the scaled size centers it: a 800-wide image on a 1920-wide stage gives
        // x = 960 - 320 = 640.
        float scale = 1;
        if (Tools.isLandscape()) {
            scale = 0.8f;
        }
        float mX = mStage.getWidth() / 2 - (modalImage.getWidth() * scale) / 2;
        float mY = mStage.getHeight() / 2 - (modalImage.getHeight() * scale) / 2;

        mModal = new Group();

        mModal.setPosition(mX, mY);
        mModal.setWidth(modalImage.getWidth());
        mModal.setHeight(modalImage.getWidth());

        BitmapFont titleFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");
        BitmapFont boldFont = AssetsHandler.getInstance().findBitmapFont("yanone_bold");

        Label.LabelStyle mLabelTitleStyle = new Label.LabelStyle(titleFont, Color.WHITE);
        Label.LabelStyle mLabelTitleStyleBold = new Label.LabelStyle(boldFont, Color.LIGHT_GRAY);
        Label mLabelTitle = new Label(LanguagesManager.getInstance().getString("modal_new_game_pairs_title"), mLabelTitleStyleBold);
        mLabelTitle.setAlignment(Align.top, Align.center);
        // Top-aligned in a box that starts 140 screen pixels up and spans the modal height, so the
        // title sits near the top.
        mLabelTitle.setBounds(0, Tools.getScreenPixels(140), mModal.getWidth(), mModal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setTouchable(Touchable.disabled);


        // The top ornament is placed from the title's offset: modal height minus 140 plus 85
        // screen pixels.
        firuletTop.setPosition(mModal.getWidth() / 2 - firuletTop.getWidth() / 2, mModal.getHeight() - (mLabelTitle.getY()) + Tools.getScreenPixels(85));
        firuletBottom.setPosition(mModal.getWidth() / 2 - firuletTop.getWidth() / 2, Tools.getScreenPixels(210));


        // Lower-density screens move the bottom ornament a further 20 screen pixels down.
        if (!Tools.isHighDensity()) {
            firuletBottom.setY(firuletBottom.getY() - Tools.getScreenPixels(20));
        }

        // Create buttons
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
        style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
        style.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");

        TextButton okButton = new TextButton(LanguagesManager.getInstance().getString("ok").toUpperCase(), style);
        okButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The modal is hidden before branching. With private on, the data goes out only
                // through the password modal's positive callback.
                PairsDataModal.this.close();

                if (mData.password) {
                    showPasswordModal();
                } else {
                    PairsDataModal.this.positiveCallback.onCallback(mData);
                }

            }
        });
        final TextButton cancelButton = new TextButton(LanguagesManager.getInstance().getString("cancel"), style);
        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The negative callback always receives null.
                if (PairsDataModal.this.negativeCallback == null) {
                    PairsDataModal.this.close();
                } else {
                    PairsDataModal.this.close();
                    PairsDataModal.this.negativeCallback.onCallback(null);
                }
            }
        });

        // Both buttons sit 65 screen pixels above the bottom: OK from the left edge, Cancel
        // right-aligned with the same margin.
        okButton.setPosition(Tools.getScreenPixels(65), Tools.getScreenPixels(65));
        cancelButton.setPosition(mModal.getWidth() - cancelButton.getWidth() - Tools.getScreenPixels(65), Tools.getScreenPixels(65));

        // Row titles share one x and are stacked 80 screen pixels apart, starting 190 above the
        // modal's middle.
        Label floresLabel = new Label(Tools.getString("flor") + ":", mLabelTitleStyle);
        floresLabel.setPosition(Tools.getScreenPixels(100), mModal.getHeight() / 2 + Tools.getScreenPixels(190));

        Label pointsLabel = new Label(Tools.getString("points") + ":", mLabelTitleStyle);
        pointsLabel.setPosition(floresLabel.getX(), floresLabel.getY() - Tools.getScreenPixels(80));

        Label signalsLabel = new Label(Tools.getString("with_signals") + ":", mLabelTitleStyle);
        signalsLabel.setPosition(floresLabel.getX(), pointsLabel.getY() - Tools.getScreenPixels(80));

        Label privateLabel = new Label(Tools.getString("private_table") + ":", mLabelTitleStyle);
        privateLabel.setPosition(floresLabel.getX(), signalsLabel.getY() - Tools.getScreenPixels(80));


        // Option labels use a fixed RGB tint to stand apart from the white row titles.
        Label.LabelStyle mLabelValueStyle = new Label.LabelStyle(titleFont, new Color(222f / 255f, 123f / 255f, 60f / 255f, 1f));
        TextureRegion btnOnTexture = AssetsHandler.getInstance().findRegion("checkbox_on");
        TextureRegion btnOffTexture = AssetsHandler.getInstance().findRegion("checkbox_off");

        Profile profile = Profile.getProfile();
        final Preferences prefs = Tools.getPreferences();
        mData = new TableData();
        // Saved values win; the defaults are the profile's flor flag, 30 points if the profile's
        // toThirty is set (else 15), and signals on.
        mData.flor = prefs.getBoolean("prefs_22_flor", profile.flor);
        mData.points = prefs.getInteger("prefs_22_points", profile.toThirty ? 30 : 15);
        mData.signals = prefs.getBoolean("prefs_22_signals", true);

        // Each row has a "yes" image showing the value and a "no" image showing its inverse, so
        // exactly one looks checked.
        final Image floresImage = new Image(mData.flor ? btnOnTexture : btnOffTexture);
        final Image floresImageNo = new Image(mData.flor ? btnOffTexture : btnOnTexture);
        final Label floresYesLabel = new Label(Tools.getString("yes"), mLabelValueStyle);
        final Label floresNoLabel = new Label(Tools.getString("no"), mLabelValueStyle);
        // The option column starts at the modal's horizontal center; the "no" image sits 100
        // screen pixels past the "yes" image's right edge. Later rows reuse these x values.
        floresImage.setPosition(mModal.getWidth() / 2 - Tools.getScreenPixels(0), floresLabel.getY() + Tools.getScreenPixels(3));
        floresYesLabel.setPosition(floresImage.getX() + floresImage.getWidth() + Tools.getScreenPixels(10), floresLabel.getY() - Tools.getScreenPixels(2));
        floresImageNo.setPosition(floresImage.getX() + floresImage.getWidth() + Tools.getScreenPixels(100), floresImage.getY());
        floresNoLabel.setPosition(floresImageNo.getX() + floresImageNo.getWidth() + Tools.getScreenPixels(10), floresYesLabel.getY());
        // One listener on both images and both labels flips the value on any of the four, so
        // tapping the option already checked also switches it.
        ClickListener floresImageListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                mData.flor = !mData.flor;

                prefs.putBoolean("prefs_22_flor", mData.flor);
                // Flushing on each toggle saves the choice even if the modal is cancelled.
                prefs.flush();

                if (mData.flor) {
                    floresImage.setDrawable(new TextureRegionDrawable(btnOnTexture));
                    floresImageNo.setDrawable(new TextureRegionDrawable(btnOffTexture));
                } else {
                    floresImage.setDrawable(new TextureRegionDrawable(btnOffTexture));
                    floresImageNo.setDrawable(new TextureRegionDrawable(btnOnTexture));
                }
            }
        };
        floresImage.addListener(floresImageListener);
        floresImageNo.addListener(floresImageListener);
        floresYesLabel.addListener(floresImageListener);
        floresNoLabel.addListener(floresImageListener);

        // 15 is the left option; any stored value other than 15 shows 30 as checked.
        final Image pointsImage = new Image(mData.points == 15 ? btnOnTexture : btnOffTexture);
        final Image pointsImageNo = new Image(mData.points == 15 ? btnOffTexture : btnOnTexture);
        final Label pointsImageYesLabel = new Label("15", mLabelValueStyle);
        final Label pointsImageNoLabel = new Label("30", mLabelValueStyle);
        pointsImage.setPosition(floresImage.getX(), pointsLabel.getY() + Tools.getScreenPixels(3));
        pointsImageYesLabel.setPosition(floresImage.getX() + floresImage.getWidth() + Tools.getScreenPixels(10), pointsLabel.getY() - Tools.getScreenPixels(2));
        pointsImageNo.setPosition(floresImageNo.getX(), pointsImage.getY());
        pointsImageNoLabel.setPosition(floresImageNo.getX() + floresImageNo.getWidth() + Tools.getScreenPixels(10), pointsImageYesLabel.getY());
        ClickListener pointsListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // Two-way toggle: 15 becomes 30, and any other value becomes 15, e.g. a stored 30
                // becomes 15 on one click.
                if (mData.points == 15) {
                    mData.points = 30;
                } else {
                    mData.points = 15;
                }

                prefs.putInteger("prefs_22_points", mData.points);
                prefs.flush();

                if (mData.points == 15) {
                    pointsImage.setDrawable(new TextureRegionDrawable(btnOnTexture));
                    pointsImageNo.setDrawable(new TextureRegionDrawable(btnOffTexture));
                } else {
                    pointsImage.setDrawable(new TextureRegionDrawable(btnOffTexture));
                    pointsImageNo.setDrawable(new TextureRegionDrawable(btnOnTexture));
                }
            }
        };
        pointsImage.addListener(pointsListener);
        pointsImageNo.addListener(pointsListener);
        pointsImageYesLabel.addListener(pointsListener);
        pointsImageNoLabel.addListener(pointsListener);

        final Image signalsImage = new Image(mData.signals ? btnOnTexture : btnOffTexture);
        final Image signalsImageNo = new Image(mData.signals ? btnOffTexture : btnOnTexture);
        final Label signalsYesLabel = new Label(Tools.getString("yes"), mLabelValueStyle);
        final Label signalsNoLabel = new Label(Tools.getString("no"), mLabelValueStyle);
        signalsImage.setPosition(floresImage.getX(), signalsLabel.getY() + Tools.getScreenPixels(3));
        signalsYesLabel.setPosition(floresImage.getX() + floresImage.getWidth() + Tools.getScreenPixels(10), signalsLabel.getY() - Tools.getScreenPixels(2));
        signalsImageNo.setPosition(floresImageNo.getX(), signalsImage.getY());
        signalsNoLabel.setPosition(floresImageNo.getX() + floresImageNo.getWidth() + Tools.getScreenPixels(10), signalsYesLabel.getY());
        ClickListener signalsListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                mData.signals = !mData.signals;

                prefs.putBoolean("prefs_22_signals", mData.signals);
                prefs.flush();

                if (mData.signals) {
                    signalsImage.setDrawable(new TextureRegionDrawable(btnOnTexture));
                    signalsImageNo.setDrawable(new TextureRegionDrawable(btnOffTexture));
                } else {
                    signalsImage.setDrawable(new TextureRegionDrawable(btnOffTexture));
                    signalsImageNo.setDrawable(new TextureRegionDrawable(btnOnTexture));
                }

            }
        };
        signalsImage.addListener(signalsListener);
        signalsImageNo.addListener(signalsListener);
        signalsYesLabel.addListener(signalsListener);
        signalsNoLabel.addListener(signalsListener);


        // Private always starts off for a new modal; its listener below never writes preferences.
        mData.password = false;

        final Image privateImage = new Image(mData.password ? btnOnTexture : btnOffTexture);
        final Image privateImageNo = new Image(mData.password ? btnOffTexture : btnOnTexture);
        final Label privateYesLabel = new Label(Tools.getString("yes"), mLabelValueStyle);
        final Label privateNoLabel = new Label(Tools.getString("no"), mLabelValueStyle);
        privateImage.setPosition(floresImage.getX(), privateLabel.getY() + Tools.getScreenPixels(3));
        privateYesLabel.setPosition(floresImage.getX() + floresImage.getWidth() + Tools.getScreenPixels(10), privateLabel.getY() - Tools.getScreenPixels(2));
        privateImageNo.setPosition(floresImageNo.getX(), privateImage.getY());
        privateNoLabel.setPosition(floresImageNo.getX() + floresImageNo.getWidth() + Tools.getScreenPixels(10), privateYesLabel.getY());
        ClickListener privateListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                mData.password = !mData.password;

                if (mData.password) {
                    privateImage.setDrawable(new TextureRegionDrawable(btnOnTexture));
                    privateImageNo.setDrawable(new TextureRegionDrawable(btnOffTexture));
                } else {
                    privateImage.setDrawable(new TextureRegionDrawable(btnOffTexture));
                    privateImageNo.setDrawable(new TextureRegionDrawable(btnOnTexture));
                }

            }
        };
        privateImage.addListener(privateListener);
        privateImageNo.addListener(privateListener);
        privateYesLabel.addListener(privateListener);
        privateNoLabel.addListener(privateListener);


        mModal.addActor(modalImage);
        mModal.addActor(firuletTop);
        mModal.addActor(firuletBottom);
        mModal.addActor(mLabelTitle);
        mModal.addActor(okButton);
        mModal.addActor(cancelButton);
        mModal.addActor(floresLabel);
        mModal.addActor(pointsLabel);
        mModal.addActor(signalsLabel);
        mModal.addActor(privateLabel);
        mModal.addActor(floresImage);
        mModal.addActor(floresImageNo);
        mModal.addActor(floresYesLabel);
        mModal.addActor(floresNoLabel);
        mModal.addActor(pointsImage);
        mModal.addActor(pointsImageNo);
        mModal.addActor(pointsImageYesLabel);
        mModal.addActor(pointsImageNoLabel);
        mModal.addActor(signalsImage);
        mModal.addActor(signalsImageNo);
        mModal.addActor(signalsYesLabel);
        mModal.addActor(signalsNoLabel);
        mModal.addActor(privateImage);
        mModal.addActor(privateImageNo);
        mModal.addActor(privateYesLabel);
        mModal.addActor(privateNoLabel);

        // The whole dialog, buttons included, is drawn and hit-tested at this scale.
        mModal.setScale(scale);

        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(mModal);

        // Hidden until show; the overlay and dialog are already on the stage.
        mModalGroup.setVisible(false);

        // Add to current stage
        mStage.addActor(mModalGroup);
    }


    /**
     * A new PasswordModal is built on each call. Its positive result is cast to String and stored
     * in pwdString before positiveCallback fires; both modals are then closed. Cancelling only
     * closes the password modal, and since OK already hid this one, neither stays visible.
     */
    private void showPasswordModal() {

        final PasswordModal passModal = new PasswordModal(mStage);

        passModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object prm) {
                String password = (String) prm;
                mData.pwdString = password;

                PairsDataModal.this.positiveCallback.onCallback(mData);

                PairsDataModal.this.close();
                passModal.close();
            }
        };

        passModal.negativeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object prm) {
                passModal.close();
            }
        };

        passModal.show(Tools.getString("modal_password_body"));

    }

    /**
     * Only shows the prebuilt actors; values and checkbox states carry over from the last time the
     * modal was shown.
     */
    public void show() {
        mIsShowing = true;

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
     * Inner class tied to a modal instance. points is 15 or 30 once toggled; pwdString is set only
     * through the password path.
     */
    public class TableData {
        public boolean flor;
        public boolean signals;
        public int points;
        public boolean password;
        public String pwdString;
    }
}
