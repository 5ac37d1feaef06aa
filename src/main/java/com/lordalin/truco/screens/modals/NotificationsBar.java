/*
 * Shows a banner that slides down from the top of the stage, built from a background image and a
 * wrapped, centered label inside a named Group. The constructor parks the group just above the
 * stage's top edge. show queues a scene2d sequence that slides it in over 0.2 s, waits, slides it
 * back out and clears the showing flag; fixedShow slides it in and leaves it until close.
 * mIsShowing gates both show paths, so a request made while the bar is up is dropped, not queued.
 * accomodateCoordinates recomputes x for orientation and changes the vertical target that later
 * show calls use.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.DelayAction;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.Tools;

public class NotificationsBar {

    private final Image bkgImage;
    private Label mLabelBody;
    private Group mModalGroup;
    public Callback<Object> callback;
    private Stage mStage;
    private SequenceAction mSequenceAction;
    /**
     * Rest position off-screen; cancelAction snaps the group straight back here.
     */
    private float mInitialX;
    private float mInitialY;
    public static final int WAITING_TIME = 20;
    /**
     * Set by show and fixedShow; cleared by the sequence's last step, close or cancelAction.
     */
    private boolean mIsShowing;
    private boolean mFixed;
    /**
     * Once true, portrait show calls measure the vertical span with the stage width and add the
     * camera's world y offset.
     */
    private boolean mAccomodated;

    public NotificationsBar(Stage stage) {
        mStage = stage;
        mAccomodated = false;

        // Get bkg image
        bkgImage = new Image(AssetsHandler.getInstance().findRegion("notifications_bar"));

        // Removes a banner left on this stage by an earlier instance, found by the name set below,
        // so the new one replaces it.
        Actor existing = mStage.getRoot().findActor("notifications_bar");
        if (existing != null) {
            existing.remove();
        }
        mModalGroup = new Group();

        // Horizontally centered; y equal to the stage height puts the bottom edge at the top of
        // the stage, so the bar starts hidden. E.g. a stage 1080 wide and an image 600 wide give x
        // = 240.
        mInitialX = mStage.getWidth() / 2 - bkgImage.getWidth() / 2;
        mInitialY = mStage.getHeight();
        mModalGroup = new Group();
        mModalGroup.setPosition(mInitialX, mInitialY);
        mModalGroup.setHeight(bkgImage.getHeight());
        mModalGroup.setWidth(bkgImage.getWidth());

        BitmapFont bodyFont = AssetsHandler.getInstance().findBitmapFont("yanone");
        Label.LabelStyle mLabelBodyStyle = new Label.LabelStyle(bodyFont, Color.WHITE);
        mLabelBody = new Label("", mLabelBodyStyle);
        mLabelBody.setAlignment(Align.center);
        // Inset 25 screen pixels on each side (hence width minus 50) and raised 5, so the text
        // stays inside the background.
        mLabelBody.setBounds(Tools.getScreenPixels(25), Tools.getScreenPixels(5), mModalGroup.getWidth() - Tools.getScreenPixels(50), mModalGroup.getHeight());
        mLabelBody.setWrap(true);

        if (Tools.isLowDensity()) {
            mLabelBody.setY(mLabelBody.getY() + Tools.getScreenPixels(9));
        }

        mModalGroup.addActor(bkgImage);
        mModalGroup.addActor(mLabelBody);
        mModalGroup.setName("notifications_bar");
        mStage.addActor(mModalGroup);
        // An index past the child count moves the group to the end of the root's children, so it
        // draws over the actors added before it.
        mModalGroup.setZIndex(500);

    }

    /**
     * Must run before show or fixedShow for the portrait vertical target to apply. In portrait the
     * stage height is used as the horizontal span. Unprojecting screen point (0,0), the top-left
     * corner, gives its world x, which is added as an offset in portrait only.
     */
    public void accomodateCoordinates() {
        mAccomodated = true;
        if (Tools.isLandscape()) {
            mInitialX = mStage.getWidth() / 2 - bkgImage.getWidth() / 2;

        } else {

            mInitialX = mStage.getHeight() / 2 - bkgImage.getWidth() / 2;
        }
        Vector3 touchPos = new Vector3();
        touchPos.set(0, 0, 0);
        mStage.getCamera().unproject(touchPos);

        float posX = touchPos.x;
        if (Tools.isLandscape()) {
            posX = 0;
        }
        mModalGroup.setPosition(posX + mInitialX, mInitialY);

    }

    public void show(String body, float seconds) {
        show(body, seconds, false);
    }

    public void show(String body) {
        show(body, 4, false);
    }

    public void show(String body, boolean removePostExecution) {
        show(body, 4, removePostExecution);
    }

    /**
     * Ignored while a notification is up. The current group x is kept for both moves, so only y
     * animates.
     */
    public void show(final String body, float seconds, boolean removePostExecution) {
        if (isShowing()) {
            LogUtil.i("Notibar showing, avoid.");
            return;
        }
        Action myAction2;

        toFront();
        mLabelBody.setText(body);
        mIsShowing = true;

        Vector3 touchPos = new Vector3();
        touchPos.set(0, 0, 0);
        mStage.getCamera().unproject(touchPos);

        float posY = touchPos.y;
        // Target y puts the bar's top edge at the stage top. In accommodated portrait the stage
        // width is the span and the camera's top-left world y is added. Otherwise the offset is
        // zeroed.
        float mY = mStage.getHeight() - mModalGroup.getHeight();
        if (!Tools.isLandscape() && mAccomodated) {
            mY = mStage.getWidth() - mModalGroup.getHeight();
        } else {
            posY = 0;
        }

        MoveToAction appear = Actions.moveTo(mModalGroup.getX(), posY + (mY), 0.2f);
        DelayAction delay = Actions.delay(seconds);
        MoveToAction disappear = Actions.moveTo(mModalGroup.getX(), mStage.getHeight(), 0.2f);


        // The last step clears the flag only after the slide out finishes, so a show issued during
        // the animation is still ignored.
        myAction2 = new Action() {
            @Override
            public boolean act(float delta) {
                mIsShowing = false;
                return true;
            }
        };

        // Actions.removeActor detaches the group from the stage once the sequence ends, so nothing
        // is drawn afterwards.
        if (removePostExecution) {
            mSequenceAction = Actions.sequence(
                    appear,
                    delay, disappear, myAction2, Actions.removeActor());
        } else {
            mSequenceAction = Actions.sequence(
                    appear,
                    delay, disappear, myAction2);
        }

        toFront();
        LogUtil.i("showing notibar");
        mModalGroup.addAction(mSequenceAction);
    }

    /**
     * No delay or slide out is queued; the bar stays down until close, and isFixed reports this
     * state.
     */
    public void fixedShow(final String body) {
        if (isShowing()) {
            return;
        }

        Vector3 touchPos = new Vector3();
        touchPos.set(0, 0, 0);
        mStage.getCamera().unproject(touchPos);

        float posY = touchPos.y;
        float mY = mStage.getHeight() - mModalGroup.getHeight();
        if (!Tools.isLandscape() && mAccomodated) {
            mY = mStage.getWidth() - mModalGroup.getHeight();
        } else {
            posY = 0;
        }

        mFixed = true;

        mLabelBody.setText(body);
        mIsShowing = true;

        MoveToAction appear = Actions.moveTo(mModalGroup.getX(), posY + (mY), 0.2f);


        mSequenceAction = Actions.sequence(
                appear);

        mModalGroup.addAction(mSequenceAction);
    }

    /**
     * Flags are cleared at once rather than when the slide ends, so show can be called again
     * immediately.
     */
    public void close() {
        LogUtil.i("Notibar close()");
        MoveToAction disappear = Actions.moveTo(mModalGroup.getX(), mStage.getHeight(), 0.2f);
        mSequenceAction = Actions.sequence(
                disappear);

        mModalGroup.addAction(mSequenceAction);
        mFixed = false;
        mIsShowing = false;
    }


    public void updateText(String body) {
        mLabelBody.setText(body);
    }

    public void dispose() {
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public boolean isFixed() {
        return mFixed;
    }

    public void setZIndex(int index) {
        mModalGroup.setZIndex(index);
    }

    public void toFront() {
        mModalGroup.toFront();
    }

    /**
     * Stops the current sequence and snaps the bar to its rest position without animation,
     * clearing the showing flag. mFixed is left unchanged.
     */
    public void cancelAction() {
        try {
            mModalGroup.removeAction(mSequenceAction);
            mIsShowing = false;
            mModalGroup.setPosition(mInitialX, mInitialY);
        } catch (Exception ex) {
            // In case of null pointer don't bother
        }
    }

    public void setName(String name) {
        mModalGroup.setName(name);
    }

    public String getText() {
        return mLabelBody.getText().toString();
    }
}
