/*
 * A login window for a scene2d Stage. The constructor builds a dimmed full-stage overlay and a
 * sliding panel holding Facebook, email, guest and logout buttons with warning labels under each,
 * then hides the group and adds it to the stage. show() reads the current login mode, picks which
 * buttons are visible, nudges some of them with moveBy actions and slides the panel up into view.
 * close() slides the panel back below the stage and hides the group once the move ends. Button
 * clicks only play a sound and check connectivity, then call the public callback fields, which the
 * listeners call without a null check, so they must be assigned before any click.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.enums.LoginMode;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

/**
 * Window that displays the Login alternatives and lets the user authenticate or log out
 */
public class LoginModal {
    /**
     * Set to true by the first show() in the EMPTY, LOGGED_OUT, GUEST, EMAIL and
     * GOOGLE_PLAY_SERVICES modes so that their one-time moveBy offsets are queued only once. The
     * flag is shared by all modes, so once any of these modes sets it, the one-time offsets of the
     * other modes are skipped.
     */
    public boolean updated;
    private Stage mStage;
    private Group mModal, mModalGroup;
    private Label mLabelTitle;
    private TextButton mFacebookButton, mEmailButton, mGuestButton, mLogoutButton;
    private Label mLabelLoginType, mLabelFacebook, mLabelEmail, mLabelGuest;
    private Label mLabelLogout;
    /**
     * The click listeners invoke each callback with a null argument. noConnectionCallback takes
     * the place of the button's own callback whenever the platform reports no internet connection.
     */
    public Callback<Object> emailCallback, facebookCallback, guestCallback, logoutCallback,
            noConnectionCallback;
    /**
     * Becomes true when show() runs and false at the start of close(), before the slide-out
     * animation has finished.
     */
    private boolean mIsShowing;

    public LoginModal(Stage stage) {
        mStage = stage;
        // The panel is scaled to 0.8 in landscape. The same factor centres it: with a stage width
        // of 1280 and a body width of 800, xModal = 640 - 320 = 320, and the scaled 640-wide panel
        // spans 320 to 960.
        float multiplier = 1f;
        if (Tools.isLandscape())
            multiplier = 0.8f;
        final Image modalBody = new Image(AssetsHandler.getInstance().findRegion("modal_body_login"));
        TextureRegionDrawable btnCloseUpDrawable = new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("modal_close"));
        TextureRegionDrawable btnCloseDownDrawable = new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("modal_close_over"));
        ImageButton imgButtonClose = new ImageButton(btnCloseUpDrawable, btnCloseDownDrawable);
        imgButtonClose.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                close();
            }
        });

        mModalGroup = new Group();
        // Covers the whole stage in half-transparent black behind the panel.
        OverlayerActor overlayer = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(),
                new Color(0, 0, 0, 0.5f));
        float xModal = mStage.getWidth() / 2.0f - modalBody.getWidth() * multiplier / 2.0f;
        mModal = new Group();
        mModal.setWidth(modalBody.getWidth());
        mModal.setHeight(modalBody.getHeight());
        // Starts with its top edge at y = 0, fully below the visible stage, so show() can slide it
        // up and close() can return it here.
        mModal.setPosition(xModal, -mModal.getHeight());
        // Offsets the close button 35 screen pixels past the right edge and 80 past the top, so it
        // overhangs the panel's top-right corner.
        imgButtonClose.setPosition(mModal.getWidth() - imgButtonClose.getWidth()
                        + Tools.getScreenPixels(35),
                mModal.getHeight() - imgButtonClose.getHeight() + Tools.getScreenPixels(80));

        BitmapFont menuFontLarge = AssetsHandler.getInstance().findBitmapFont("menu_font_large");
        Label.LabelStyle labelstyle = new Label.LabelStyle(menuFontLarge, Color.WHITE);
        mLabelTitle = new Label(LanguagesManager.getInstance().getString("account"), labelstyle);
        mLabelTitle.setAlignment(Align.top, Align.center);
        // The label spans the whole body, shifted down 40 screen pixels. Because it is
        // top-aligned, the text sits near the top of the panel.
        mLabelTitle.setBounds(0, -Tools.getScreenPixels(40), modalBody.getWidth(),
                modalBody.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setTouchable(Touchable.disabled);

        mModal.addActor(modalBody);
        mModal.addActor(mLabelTitle);

        BitmapFont buttons = AssetsHandler.getInstance().findBitmapFont("yanone");
        // Sets the font's line advance to 95 screen pixels downward, which spaces the lines of
        // wrapped text drawn with this font.
        menuFontLarge.getData().down = -Tools.getScreenPixels(95);
        // An RGB colour of 221, 195, 134, given as 0-255 values scaled to the 0..1 range that
        // Color expects.
        Color colorFont = new Color(221f / 255f, 195f / 255f, 134f / 255f, 1);

        Label.LabelStyle subtitlestyle = new Label.LabelStyle(buttons, Color.GRAY);
        TextButton.TextButtonStyle buttonStyle;

        //Facebook button
        buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.up = new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("facebook_button"));
        buttonStyle.down = new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("facebook_button_over"));
        buttonStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
        buttonStyle.fontColor = colorFont;
        // Created on the same stage. The Facebook listener uses it to report that Facebook is
        // unavailable, and its z-index is raised at the end of the constructor.
        final NotificationsBar notifications = new NotificationsBar(mStage);
        mFacebookButton = new TextButton(LanguagesManager.getInstance().getString("facebook"),
                buttonStyle);
        mFacebookButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                // The availability check comes before the connectivity check. If Facebook is
                // unavailable, only a message is shown and no callback runs.
                if (!ScreenManager.getFacebook().isAvailable()) {
                    notifications.show(LanguagesManager.getInstance().getString("facebook_not_available"));
                    return;
                }

                if (ScreenManager.getPlatformUtils().hasInternetConnection())
                    facebookCallback.onCallback(null);
                else
                    noConnectionCallback.onCallback(null);
            }
        });

        // Sets the base height of the button column. On iOS the Facebook button is never added to
        // the panel, but its position still anchors the email and guest buttons below it, so the
        // larger value of 400 lifts the whole column.
        int buttonsPos = 150;
        if (Tools.isIOS())
            buttonsPos = 400;
        mFacebookButton.setPosition(mModal.getWidth() / 2.0f - mFacebookButton.getWidth() / 2.0f,
                mModal.getHeight() / 2.0f + Tools.getScreenPixels(buttonsPos));

        mLabelFacebook = new Label(LanguagesManager.getInstance()
                .getString("facebook_login_warning"), subtitlestyle);
        mLabelFacebook.setFontScale(0.72f);
        mLabelFacebook.setAlignment(Align.top, Align.center);
        // Places the warning label directly under its button, one button height tall, with a 10
        // screen-pixel gap. The email, guest and logout labels follow the same pattern.
        mLabelFacebook.setBounds(mFacebookButton.getX(), -Tools.getScreenPixels(10)
                        + mFacebookButton.getY() - mFacebookButton.getHeight(),
                mFacebookButton.getWidth(), mFacebookButton.getHeight());
        mLabelFacebook.setWrap(true);
        mLabelFacebook.setTouchable(Touchable.disabled);

        //Email button
        buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.up = new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("email_button"));
        buttonStyle.down = new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("email_button_over"));
        buttonStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
        buttonStyle.fontColor = colorFont;
        mEmailButton = new TextButton(LanguagesManager.getInstance().getString("email"), buttonStyle);
        mEmailButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                if (ScreenManager.getPlatformUtils().hasInternetConnection())
                    emailCallback.onCallback(null);
                else
                    noConnectionCallback.onCallback(null);
            }
        });
        // Each button sits 85 screen pixels below the previous warning label, so the column drops
        // by one button height plus 95 per step. For example, with the Facebook button at y 900
        // and a height of 100, its label is at 790, the email button at 705, its label at 595 and
        // the guest button at 510.
        mEmailButton.setPosition(mModal.getWidth() / 2.0f - mFacebookButton.getWidth() / 2.0f,
                mLabelFacebook.getY() - Tools.getScreenPixels(85));

        mLabelEmail = new Label(LanguagesManager.getInstance().getString("email_login_warning"),
                subtitlestyle);
        mLabelEmail.setFontScale(0.72f);
        mLabelEmail.setAlignment(Align.top, Align.center);
        mLabelEmail.setBounds(mEmailButton.getX(), -Tools.getScreenPixels(10)
                        + mEmailButton.getY() - mEmailButton.getHeight(), mEmailButton.getWidth(),
                mEmailButton.getHeight());
        mLabelEmail.setWrap(true);
        mLabelEmail.setTouchable(Touchable.disabled);

        //Guest button
        buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.up = new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("guest_button"));
        buttonStyle.down = new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("guest_button_over"));
        buttonStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
        buttonStyle.fontColor = colorFont;
        mGuestButton = new TextButton(LanguagesManager.getInstance().getString("guest"),
                buttonStyle);
        mGuestButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                if (ScreenManager.getPlatformUtils().hasInternetConnection())
                    guestCallback.onCallback(null);
                else
                    noConnectionCallback.onCallback(null);
            }
        });
        mGuestButton.setPosition(mModal.getWidth() / 2.0f - mEmailButton.getWidth() / 2.0f,
                mLabelEmail.getY() - Tools.getScreenPixels(85));


        mLabelGuest = new Label(LanguagesManager.getInstance().getString("guest_login_warning"),
                subtitlestyle);
        mLabelGuest.setFontScale(0.72f);
        mLabelGuest.setAlignment(Align.top, Align.center);
        mLabelGuest.setBounds(mGuestButton.getX(), -Tools.getScreenPixels(10) + mGuestButton.getY()
                - mGuestButton.getHeight(), mGuestButton.getWidth(), mGuestButton.getHeight());
        mLabelGuest.setWrap(true);
        mLabelGuest.setTouchable(Touchable.disabled);

        //Logout button
        buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.up = new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("logout_button"));
        buttonStyle.down = new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("logout_button_over"));
        buttonStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
        buttonStyle.fontColor = colorFont;
        mLogoutButton = new TextButton(LanguagesManager.getInstance().getString("logout"),
                buttonStyle);
        mLogoutButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                if (ScreenManager.getPlatformUtils().hasInternetConnection())
                    logoutCallback.onCallback(null);
                else
                    noConnectionCallback.onCallback(null);
            }
        });
        // Starts at the guest button's spot. show() moves it with setY to the email or Facebook
        // slot depending on the login mode.
        mLogoutButton.setPosition(mGuestButton.getX(), mGuestButton.getY());

        mLabelLogout = new Label(LanguagesManager.getInstance().getString("logout_login_warning"),
                subtitlestyle);
        mLabelLogout.setFontScale(0.72f);
        mLabelLogout.setAlignment(Align.top, Align.center);
        mLabelLogout.setBounds(mLogoutButton.getX(), -Tools.getScreenPixels(10)
                        + mLogoutButton.getY() - mLogoutButton.getHeight(), mLogoutButton.getWidth(),
                mLogoutButton.getHeight());
        mLabelLogout.setWrap(true);
        mLabelLogout.setTouchable(Touchable.disabled);
        // Hidden at first. Only the logged-in modes in show() make the logout button and its label
        // visible.
        mLabelLogout.setVisible(false);
        mLogoutButton.setVisible(false);


        BitmapFont loginFont = AssetsHandler.getInstance().findBitmapFont("yanone");
        Label.LabelStyle labelStyle = new Label.LabelStyle(loginFont, Color.WHITE);
        // A blank placeholder. show() replaces it with the status message for guest, email or
        // Facebook logins.
        mLabelLoginType = new Label(" ", labelStyle);
        mLabelLoginType.setAlignment(Align.top, Align.center);
        // Spans the panel width minus 50 screen pixels on each side, 40 above the Facebook button.
        // On iOS it is anchored to the email button instead, since the Facebook button is not
        // added there.
        mLabelLoginType.setBounds(
                Tools.getScreenPixels(50),
                mFacebookButton.getY() + Tools.getScreenPixels(40),
                mModal.getWidth() - Tools.getScreenPixels(100),
                mFacebookButton.getHeight());
        mLabelLoginType.setWrap(true);
        mLabelLoginType.setTouchable(Touchable.disabled);
        if (Tools.isIOS()) {
            mLabelLoginType.setBounds(
                    Tools.getScreenPixels(50),
                    mEmailButton.getY() + Tools.getScreenPixels(40),
                    mModal.getWidth() - Tools.getScreenPixels(100),
                    mEmailButton.getHeight());
        }

        if (Tools.isLowDensity()) {
            // On low-density screens the status label is raised a further 20 screen pixels.
            mLabelLoginType.setY(mLabelLoginType.getY() + Tools.getScreenPixels(20));
        }

        // On iOS the Facebook button and label are left out of the panel. The visibility changes
        // made to them in show() then have no visible effect.
        if (!Tools.isIOS()) {
            mModal.addActor(mFacebookButton);
            mModal.addActor(mLabelFacebook);
        }
        // The order of addActor sets the drawing order. The close button is added last, so it is
        // drawn on top and is hit-tested first where children overlap.
        mModal.addActor(mLogoutButton);
        mModal.addActor(mLabelLogout);
        mModal.addActor(mEmailButton);
        mModal.addActor(mLabelEmail);
        mModal.addActor(mGuestButton);
        mModal.addActor(mLabelGuest);
        mModal.addActor(mLabelLoginType);

        mModal.addActor(imgButtonClose);

        // Scales the panel and all its children around the group's origin, which is why xModal
        // divides the scaled width by two.
        mModal.setScale(multiplier);

        mModalGroup.addActor(overlayer);
        mModalGroup.addActor(mModal);
        // Hidden until show(). The group is added to the stage now, so show() and close() only
        // toggle visibility and run actions.
        mModalGroup.setVisible(false);
        mStage.addActor(mModalGroup);
        // A high index keeps the modal above the stage's other actors. The notifications bar gets
        // a larger index so its messages appear above the modal.
        mModalGroup.setZIndex(200);
        notifications.setZIndex(1000);
    }

    public void show() {
        MoveToAction moveDownAction = null;
        LoginMode mode = Tools.getLoginMode();
        LogUtil.i(" Login mode is: " + mode);
        // The default target of y 0 shows the whole panel. The guest, email and Facebook cases
        // replace it with -height / 5; for example, a 1000-high panel stops at -200, leaving its
        // bottom fifth below the stage. A mode not listed in the switch keeps this default.
        moveDownAction = Actions.moveTo(mModal.getX(), 0, 0.3f);
        switch (mode) {
            case EMPTY:
            case LOGGED_OUT:
                mLabelFacebook.setVisible(true);
                mFacebookButton.setVisible(true);
                mLabelEmail.setVisible(true);
                mEmailButton.setVisible(true);
                mLabelGuest.setVisible(true);
                mGuestButton.setVisible(true);
                mLabelLogout.setVisible(false);
                mLogoutButton.setVisible(false);
                mLabelLoginType.setVisible(false);
                // Lowers the title 10 screen pixels, but only on the first show() that finds
                // updated false.
                if (!updated)
                    mLabelTitle.addAction(Actions.moveBy(0, -Tools.getScreenPixels(10)));
                updated = true;
                break;
            case GUEST:
                mLabelFacebook.setVisible(true);
                mFacebookButton.setVisible(true);
                mLabelEmail.setVisible(true);
                mEmailButton.setVisible(true);
                mLabelLoginType.setVisible(true);
                mLabelLogout.setVisible(false);
                mLogoutButton.setVisible(false);
                mLabelGuest.setVisible(false);
                mGuestButton.setVisible(false);
                // A guest is offered Facebook or email, so the guest button is hidden and the
                // status label shows the guest message.
                moveDownAction = Actions.moveTo(mModal.getX(), -mModal.getHeight() / 5.0f, 0.3f);
                mLabelLoginType.setText(
                        LanguagesManager.getInstance().getString("guest_logged_in"));
                if (!updated) {
                    // A one-time 20 screen-pixel drop for the Facebook and email rows, queued only
                    // while updated is false.
                    mFacebookButton.addAction(Actions.moveBy(0, -Tools.getScreenPixels(20)));
                    mLabelFacebook.addAction(Actions.moveBy(0, -Tools.getScreenPixels(20)));
                    mEmailButton.addAction(Actions.moveBy(0, -Tools.getScreenPixels(20)));
                    mLabelEmail.addAction(Actions.moveBy(0, -Tools.getScreenPixels(20)));
                    updated = true;
                }
                break;
            case GOOGLE_PLAY_SERVICES:
            case EMAIL:
                mLabelFacebook.setVisible(true);
                mFacebookButton.setVisible(true);
                mLabelLogout.setVisible(true);
                mLogoutButton.setVisible(true);
                // Logout takes over the email slot. setY resets its position on every show()
                // before the 70-pixel moveBy is queued, so repeated calls do not add up, because
                // the queued action runs on a later act().
                mLabelLogout.setY(mLabelEmail.getY());
                mLogoutButton.setY(mEmailButton.getY());
                mLabelEmail.setVisible(false);
                mEmailButton.setVisible(false);
                mLabelGuest.setVisible(false);
                mGuestButton.setVisible(false);
                mLabelLoginType.setVisible(true);
                moveDownAction = Actions.moveTo(mModal.getX(), -mModal.getHeight() / 5.0f, 0.3f);
                mLabelLoginType.setText(
                        LanguagesManager.getInstance().getString("email_logged_in",
                                Profile.getProfile().emailId));
                mLogoutButton.addAction(Actions.moveBy(0, -Tools.getScreenPixels(70)));
                mLabelLogout.addAction(Actions.moveBy(0, -Tools.getScreenPixels(70)));
                // Drops the Facebook row 70 screen pixels on the first qualifying show() only.
                if (!updated) {
                    mFacebookButton.addAction(Actions.moveBy(0, -Tools.getScreenPixels(70)));
                    mLabelFacebook.addAction(Actions.moveBy(0, -Tools.getScreenPixels(70)));
                    updated = true;
                }
                break;
            case FACEBOOK:
                mLabelLogout.setVisible(true);
                mLogoutButton.setVisible(true);
                // Logout takes the Facebook slot and is then lowered 35 screen pixels. Its Y is
                // reset each time, as in the email case.
                mLabelLogout.setY(mLabelFacebook.getY());
                mLogoutButton.setY(mFacebookButton.getY());
                mLabelFacebook.setVisible(false);
                mFacebookButton.setVisible(false);
                mLabelEmail.setVisible(false);
                mEmailButton.setVisible(false);
                mLabelGuest.setVisible(false);
                mGuestButton.setVisible(false);
                mLabelLoginType.setVisible(true);
                moveDownAction = Actions.moveTo(mModal.getX(), -mModal.getHeight() / 5.0f, 0.3f);
                mLabelLoginType.setText(
                        LanguagesManager.getInstance().getString("facebook_logged_in"));
                mLogoutButton.addAction(Actions.moveBy(0, -Tools.getScreenPixels(35)));
                mLabelLogout.addAction(Actions.moveBy(0, -Tools.getScreenPixels(35)));
                break;
        }
        // Marks the modal as showing, starts the slide, and makes the group visible in the same
        // frame.
        mIsShowing = true;
        mModal.addAction(moveDownAction);
        mModalGroup.setVisible(true);
    }

    public void close() {
        mIsShowing = false;
        // Returns the panel to its starting position, top edge at y 0, in 0.3 seconds.
        MoveToAction moveUpAction = Actions.moveTo(mModal.getX(), -mModal.getHeight(), 0.3f);
        // A one-shot action: returning true ends it after its first act(). Inside the sequence it
        // runs only after the slide finishes, so the group is hidden once the panel is out of
        // view.
        Action close = new Action() {

            @Override
            public boolean act(float delta) {
                mModalGroup.setVisible(false);
                return true;
            }
        };
        mModal.addAction(Actions.sequence(moveUpAction, close));
    }

    public void dispose() {
        // Detaches the overlay and the panel from the stage.
        mModalGroup.remove();
    }

    /**
     * Reports true from show() until close() is called, even while the panel is still sliding out.
     */
    public boolean isShowing() {
        return mIsShowing;
    }

}
