/*
 * Builds a hidden, centred modal that tells the player that they or their opponent lost
 * connection, and runs a countdown bar while it is shown. The constructor lays out the whole actor
 * tree once and adds it to the stage; later calls only swap the body text, toggle visibility and
 * drive the shared ProgressBar. One of the two setComplete methods must run after the matching
 * public callback field is assigned, because it copies the current reference into the bar. The
 * isShowing flag is tracked separately from visibility, so only show and close keep the two in
 * step.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.ProgressBar;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;

public class DisconnectedModal {
    public static final int DISCONNECTED_TIME = 30;

    private Group mModalGroup;
    private Group mModal;
    private Stage mStage;

    private Label mLabelBody;
    public Callback<Object> discUserCallback;
    public Callback<Object> discOppCallback;
    private boolean mIsShowing;
    private ProgressBar mProgressBar;

    public DisconnectedModal(Stage stage) {
        mStage = stage;

        Image modalBody = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
        Image firuletTop = new Image(AssetsHandler.getInstance().findRegion("modal_firulet"));
        // The flip is done on a fresh TextureRegion copy, so the bottom ornament is mirrored
        // vertically while the atlas region used by firuletTop stays upright.
        TextureRegion firuletRegion = new TextureRegion(AssetsHandler.getInstance().findRegion("modal_firulet"));
        firuletRegion.flip(false, true);
        Image firuletBottom = new Image(firuletRegion);

        mModalGroup = new com.badlogic.gdx.scenes.scene2d.Group();

        OverlayerActor overlayer = new OverlayerActor(0,
                0,
                mStage.getWidth(),
                mStage.getHeight(),
                new Color(0, 0, 0, 0.5f));


        // In landscape the modal is drawn at 80% size; the centring below uses the scaled size
        // because setScale is only applied at the end and scene2d scales around the group's
        // default origin at its bottom-left corner. Example: stage width 1080 and body width 900
        // give 540 - 720/2 = 180.
        float factor = Tools.isLandscape() ? 0.8f : 1;
        float modalPosX = mStage.getWidth() / 2 - (modalBody.getWidth() * factor) / 2;
        float modalPosY = mStage.getHeight() / 2 - (modalBody.getHeight() * factor) / 2;

        mModal = new Group();
        mModal.setPosition(modalPosX, modalPosY);
        mModal.setWidth(modalBody.getWidth());

        BitmapFont bodyFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");
        BitmapFont titleFont = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
        // Setting a negative down value on the font data sets the line step used when the wrapped
        // title breaks onto a second line.
        titleFont.getData().down = -Tools.getScreenPixels(95);

        Label.LabelStyle titleStyle = new Label.LabelStyle(titleFont, Color.LIGHT_GRAY);
        Label label = new Label(LanguagesManager.getInstance().getString("modal_disconnected_title"), titleStyle);
        label.setAlignment(Align.center);
        label.setBounds(0,
                modalBody.getHeight() - Tools.getScreenPixels(230),
                modalBody.getWidth(),
                Tools.getScreenPixels(200));
        label.setWrap(true);

        Label.LabelStyle bodyStyle = new Label.LabelStyle(bodyFont, Color.WHITE);
        mLabelBody = new Label("", bodyStyle);
        mLabelBody.setAlignment(Align.center);
        mLabelBody.setBounds(Tools.getScreenPixels(35),
                modalBody.getHeight() / 2 - Tools.getScreenPixels(130),
                modalBody.getWidth() - Tools.getScreenPixels(70),
                Tools.getScreenPixels(300));
        mLabelBody.setWrap(true);

        firuletTop.setPosition(modalBody.getWidth() / 2 - firuletTop.getWidth() / 2,
                label.getY() - Tools.getScreenPixels(50));
        firuletBottom.setPosition(modalBody.getWidth() / 2 - firuletTop.getWidth() / 2,
                Tools.getScreenPixels(110));


        mModal.addActor(modalBody);
        mModal.addActor(label);
        mModal.addActor(mLabelBody);
        mModal.addActor(firuletTop);
        mModal.addActor(firuletBottom);

        // The bar is stacked above the bottom ornament, 110 scaled pixels higher, and centred on
        // the modal width set above.
        mProgressBar = new ProgressBar(AssetsHandler.getInstance().findRegion("progress_bar"),
                AssetsHandler.getInstance().findRegion("progress_bar_pixel"), Tools.getScreenPixels(25));
        mProgressBar.setPosition(mModal.getWidth() / 2 - mProgressBar.getWidth() / 2,
                firuletBottom.getY() + Tools.getScreenPixels(110));
        mProgressBar.addToGroup(mModal);

        mModal.setScale(factor);

        mModalGroup.addActor(overlayer);
        mModalGroup.addActor(mModal);
        mModalGroup.setVisible(false);
        mModalGroup.setName("disconnected_modal");

        mStage.addActor(mModalGroup);
        // The z-index only takes effect once the group has a parent, so it must follow addActor; a
        // value beyond the child count puts the modal last, drawn above the other stage actors.
        mModalGroup.setZIndex(455);

    }

    public void setCompleteProgressOppBarCallback() {
        // Copies the reference held in discOppCallback right now; assigning discOppCallback
        // afterwards does not reach the bar unless this is called again.
        mProgressBar.completeCallback = discOppCallback;
    }

    public void setCompleteProgressUserBarCallback() {
        mProgressBar.completeCallback = discUserCallback;
    }

    /**
     * oppProfile must be non-null because its name is read for the message. The same
     * DISCONNECTED_TIME value fills the text and starts the bar, so the shown seconds match the
     * countdown.
     */
    public void show(Profile oppProfile) {
        SoundsPlayer.getInstance().playSound("disconnected");
        mLabelBody.setText(LanguagesManager.getInstance().getString("modal_disconnected_body_him",
                Tools.getFirstName(oppProfile.getName()),
                DISCONNECTED_TIME));
        mIsShowing = true;
        mModalGroup.setVisible(true);
        mProgressBar.decrement(DISCONNECTED_TIME);
    }

    public void show() {
        LogUtil.i("SHOWING DISCONNECTED DIALOG.");
        SoundsPlayer.getInstance().playSound("disconnected");
        mLabelBody.setText(LanguagesManager.getInstance().getString("modal_disconnected_body_me",
                DISCONNECTED_TIME));
        mIsShowing = true;
        mModalGroup.setVisible(true);
        mProgressBar.decrement(DISCONNECTED_TIME);
    }

    /**
     * Only hides the modal; a running countdown keeps going until cancelProgressAction is called.
     */
    public void close(){
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public void cancelProgressAction() {

        // Any exception from cancelling, for example when no countdown is running, is swallowed so
        // callers can cancel unconditionally.
        try {
            mProgressBar.cancelAction();
            LogUtil.i("Progress action cancelled!");
        } catch (Exception e) {
            //Do nothing
        }
    }

    public void dispose() {
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    /**
     * Moves only the inner panel; the dimming overlay stays full-screen.
     */
    public void setY(float y) {
        mModal.setY(y);
    }

    /**
     * Re-raises the modal above actors added to the stage after construction.
     */
    public void updateZIndex() {
        mModalGroup.setZIndex(455);
    }
}
