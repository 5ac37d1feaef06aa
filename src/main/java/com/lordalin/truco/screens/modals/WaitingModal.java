/*
 * Shows a half-height modal with a message, a cancel button and a countdown progress bar, hidden
 * until one of its show methods is called. show takes an opponent profile for the message and
 * counts down the given seconds, or WAITING_TIME by default. showTourny shows the given text and
 * counts down TOURNAMENT_TIME. When the bar completes, completeCallback gets the stored opponent
 * profile, and the cancel button hands that profile to closeCallback. close only hides the group
 * and does not touch the progress bar; cancelProgressAction is the separate call for that.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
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
import com.lordalin.truco.model.ProgressBar;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.Tools;

public class WaitingModal {

    /**
     * Must be set before the cancel button is clicked; it receives the profile stored by the last
     * show.
     */
    public Callback<Object> closeCallback;
    public Callback<Object> completeCallback;

    private Stage mStage;
    private Group mModalGroup;
    private Label mLabelBody;
    private TextButton mButton;
    private ProgressBar mProgressBar;
    private Profile mOpponentProfile;
    private boolean mIsShowing;

    /**
     * Countdown lengths in seconds for show and showTourny.
     */
    public static final int WAITING_TIME = 20;
    public static final int TOURNAMENT_TIME = 60;

    public WaitingModal(Stage pStage) {

        this.mStage = pStage;

        final Image modalBodyImage = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
        // The body is drawn at half height, so the centring and the modal's height use the halved
        // value: y = stage height / 2 - body height * 0.5 / 2.
        modalBodyImage.setScaleY(0.5f);

        mModalGroup = new Group();

        //Overlayer
        final OverlayerActor overlayer = new OverlayerActor(0f, 0f, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));

        float x = mStage.getWidth() / 2 - modalBodyImage.getWidth() / 2;
        float y = mStage.getHeight() / 2 - (modalBodyImage.getHeight() * 0.5f) / 2;

        //Modal group
        final Group mModal = new Group();
        mModal.setPosition(x, y);
        mModal.setHeight(modalBodyImage.getHeight() * 0.5f);
        mModal.setWidth(modalBodyImage.getWidth());


        BitmapFont yaonoFont50 = AssetsHandler.getInstance().findBitmapFont("yanone_50");
        BitmapFont yanone_bold = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
        yanone_bold.getData().down = -Tools.getScreenPixels(95);

        Label.LabelStyle style = new Label.LabelStyle(yaonoFont50, Color.WHITE);

        mLabelBody = new Label("", style);
        mLabelBody.setAlignment(Align.center);
        mLabelBody.setBounds(Tools.getScreenPixels(25), Tools.getScreenPixels(130), mModal.getWidth() - Tools.getScreenPixels(50), mModal.getHeight());
        mLabelBody.setWrap(true);


        TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle();
        textButtonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
        textButtonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
        textButtonStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
        // The grey disabled colour makes the state set by updateCancelButton visible.
        textButtonStyle.disabledFontColor = Color.GRAY;
        textButtonStyle.fontColor = Color.WHITE;


        mButton = new TextButton(LanguagesManager.getInstance().getString("cancel"), textButtonStyle);
        mButton.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                closeCallback.onCallback(mOpponentProfile);
            }
        });
        mButton.setPosition(mModal.getWidth() / 2 - mButton.getWidth() / 2, Tools.getScreenPixels(60));

        mModal.addActor(modalBodyImage);
        mModal.addActor(mLabelBody);
        mModal.addActor(mButton);


        mProgressBar = new ProgressBar(AssetsHandler.getInstance().findRegion("progress_bar"),
                AssetsHandler.getInstance().findRegion("progress_bar_pixel"),
                Tools.getScreenPixels(25));

        // Bar is centred horizontally and sits 40 px above the modal's vertical middle.
        mProgressBar.setPosition(mModal.getWidth() / 2 - mProgressBar.getWidth() / 2, mModal.getHeight() / 2 - mProgressBar.getHeight() / 2 + Tools.getScreenPixels(40));

        mProgressBar.addToGroup(mModal);


        //Add elements in main group
        mModalGroup.addActor(overlayer);
        mModalGroup.addActor(mModal);


        mModalGroup.setVisible(false);
        mModalGroup.setName("waiting_modal");

        this.mStage.addActor(mModalGroup);
        // 300 keeps this modal above groups placed at 200, and it is clamped to the top of the
        // root's children.
        this.mModalGroup.setZIndex(300);
    }

    public void cancelProgressAction() {
        // Any exception thrown while cancelling is discarded.
        try {
            mProgressBar.cancelAction();
        } catch (Exception f) {

        }
    }

    public void show(final Profile pOpponentProfile) {
        this.show(pOpponentProfile, WAITING_TIME);
    }

    public void show(final Profile pOpponentProfile, int seconds) {

        // Replaced on every show so the bar's completion reports the profile passed here; unlike
        // showTourny, it does not check completeCallback for null.
        mProgressBar.completeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object object) {
                completeCallback.onCallback(mOpponentProfile);
            }
        };

        // Stored before the countdown starts so that completion and cancel both report this
        // opponent.
        this.mOpponentProfile = pOpponentProfile;
        mLabelBody.setText(Tools.getString("modal_waiting_body", pOpponentProfile.getFirstName()));
        mIsShowing = true;
        mModalGroup.setVisible(true);
        mProgressBar.decrement(seconds);

    }

    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public void dispose() {
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void toFront() {
        mModalGroup.toFront();
    }

    /**
     * Keeps the profile from the previous show, which may be null, and closes instead of calling
     * back when completeCallback is unset.
     */
    public void showTourny(final String body) {

        mLabelBody.setText(body);
        mIsShowing = true;
        mModalGroup.setVisible(true);

        mProgressBar.completeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object object) {
               if (completeCallback == null) {
                    close();
                    return;
                }

                completeCallback.onCallback(mOpponentProfile);
            }
        };
        mProgressBar.decrement(TOURNAMENT_TIME);
    }

    public void setText(final String body) {
        mLabelBody.setText(body);
    }

    /**
     * A ClickListener added to a disabled button still fires, so touch is switched off as well to
     * stop cancel clicks.
     */
    public void updateCancelButton(boolean disabled) {
        mButton.setDisabled(disabled);

        if (disabled) {
            mButton.setTouchable(Touchable.disabled);
        } else {
            mButton.setTouchable(Touchable.enabled);
        }
    }

    public boolean isCancelDisabled() {
        return mButton.isDisabled();
    }
}
