/*
 * Builds the tournament introduction screen on one stage: a menu background and header, a paper
 * panel with wrapped intro text, prize banners, a continue button and a back button. Continue goes
 * straight to TournamentRegistrationScreen when Tools reports a purchase on a non super admin
 * account; otherwise it goes through showInterAds, which reaches registration after an
 * interstitial or at once. The static IS_HERE flag follows show, hide, pause and resume. Input
 * passes through a multiplexer, stage first, then this screen, which acts only on the back key.
 */
package com.lordalin.truco.screens.tournyprizes;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

public class TournamentPresentationScreen extends BaseScreen implements InputProcessor {

    /**
     * Set true on construction, show and resume, and false on hide and pause, so other code can
     * tell whether this screen is active.
     */
    public static boolean IS_HERE;
    private final SingleTouchStage mStage;
    /**
     * Holds the delayed move to registration scheduled by showInterAds, so pause can cancel it
     * while an interstitial covers the app.
     */
    Timer.Task exitTimer;
    private final TextButton continueButton;
    private final NotificationsBar mNotificationsBar;
    private final LoadingModal mLoadingModal;
    private final GenericModal mGenericModal;
    /**
     * Counts 100 ms polling sleeps in waitForReward; 100 cycles means about ten seconds of
     * waiting, and the same field decides on the render thread whether the video is shown.
     */
    private int cycles;

    public TournamentPresentationScreen()    {
        super();


        IS_HERE = true;

        mStage = new SingleTouchStage(Tools.getViewport());

        BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone_50");

        Tools.addMenuBackground(mStage);
        Tools.addDarkHeader(mStage, Tools.getString("tournament"));

        // The actor named bottom_bar is looked up from the stage root; the paper panel is placed
        // relative to its Y.
        Image bottomBar = mStage.getRoot().findActor("bottom_bar");

        Image paperBackground = new Image(AssetsHandler.getInstance().findRegion("paper_background"));
        // With scaleY 0.3 the panel's visible height is 0.3 of its texture height, so Y is the
        // bar's Y minus that scaled height minus 40 screen pixels, leaving the panel's top 40
        // pixels below the bar.
        paperBackground.setPosition(mStage.getWidth() / 2f - paperBackground.getWidth() / 2f,
                bottomBar.getY() - paperBackground.getHeight() * 0.3f - Tools.getScreenPixels(40));
        paperBackground.setScaleY(0.3f);

        Label.LabelStyle labelStyle = new Label.LabelStyle(font, new Color(0.25882354f,0.14117648f,0.043137256f,1f));
        Label introLabel = new Label(Tools.getString("prize_tourny_introduction"), labelStyle);
        introLabel.setAlignment(Align.left);
        introLabel.setWrap(true);
        // The label fits inside the scaled panel: 30 pixels in from each side and 10 from top and
        // bottom; e.g. a 1000 by 600 panel gives a label 940 wide and 0.3 * 600 - 20 = 160 high.
        introLabel.setBounds(paperBackground.getX() + Tools.getScreenPixels(30), paperBackground.getY() + Tools.getScreenPixels(10),
                paperBackground.getWidth() - Tools.getScreenPixels(60),
                paperBackground.getHeight() * 0.3f - Tools.getScreenPixels(20));
        introLabel.setFontScale(0.65f);
        introLabel.setTouchable(Touchable.disabled);

        mStage.addActor(paperBackground);
        mStage.addActor(introLabel);

        Image banner_shirt = new Image(AssetsHandler.getInstance().findRegion("banner_shirt"));
        Image banner_hat = new Image(AssetsHandler.getInstance().findRegion("banner-2"));
        Image banner_cap = new Image(AssetsHandler.getInstance().findRegion("banner-3"));

        float multiplier = 1;
        banner_shirt.setScale(multiplier);
        banner_hat.setScale(multiplier);
        banner_cap.setScale(multiplier);
        // In portrait the banners form a centred column: shirt 300 pixels below the point that is
        // the scaled panel height under the panel's Y, then hat and cap each one banner height
        // plus 20 pixels lower.
        banner_shirt.setPosition(mStage.getWidth() / 2f - banner_shirt.getWidth() * multiplier / 2f, paperBackground.getY() - paperBackground.getHeight() * 0.3f - Tools.getScreenPixels(300));
        banner_hat.setPosition(banner_shirt.getX(), banner_shirt.getY() - banner_shirt.getHeight() * multiplier - Tools.getScreenPixels(20));
        banner_cap.setPosition(banner_shirt.getX(), banner_hat.getY() - banner_hat.getHeight() * multiplier - Tools.getScreenPixels(20));

        mStage.addActor(banner_shirt);

        // Landscape switches to a row at half scale; widths are multiplied by 0.5 because scaling
        // pivots on the bottom left corner, so the hat is centred 20 pixels above the shirt's
        // portrait Y with shirt and cap 20 pixels to either side.
        if (Tools.isLandscape()) {

            multiplier = 0.5f;

            banner_shirt.setScale(multiplier);
            banner_hat.setScale(multiplier);
            banner_cap.setScale(multiplier);
            banner_hat.setPosition(mStage.getWidth() / 2f - banner_hat.getWidth() * multiplier / 2f, banner_shirt.getY() + Tools.getScreenPixels(20));
            banner_shirt.setPosition(banner_hat.getX() - banner_shirt.getWidth() * multiplier - Tools.getScreenPixels(20), banner_hat.getY());
            banner_cap.setPosition(banner_hat.getX() + banner_hat.getWidth() * multiplier + Tools.getScreenPixels(20), banner_hat.getY());

        }

        TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("small_button"));
        buttonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("small_button_over"));
        buttonStyle.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_disabled"));
        buttonStyle.font = AssetsHandler.getInstance().findBitmapFont("button_font");

        continueButton = new TextButton(Tools.getString("continue_low"), buttonStyle);
        continueButton.getLabel().setFontScale(0.9f);
        continueButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playMenuClick();

                // Accounts with a purchase skip adverts; super admin accounts always take the
                // advert path.
                if (Tools.hasPurchased() && !Tools.isSuperAdminDeviceAccount()) {
                    ScreenManager.getInstance().changeScreen(new TournamentRegistrationScreen());
                } else {

                    showInterAds();
                }
            }
        });
        // TextButton is a scene2d group, and a group ignores its scale unless transform is
        // enabled, so the landscape 0.8 scale needs this.
        continueButton.setTransform(true);
        multiplier = 1;
        if(Tools.isLandscape()) {
            multiplier = 0.8F;
            continueButton.setScale(multiplier);
        }

        // Centring uses the scaled width, so in landscape a 300 wide button is offset by 120
        // rather than 150.
        continueButton.setPosition(mStage.getWidth() / 2f - continueButton.getWidth() * multiplier / 2f, Tools.getScreenPixels(20));

        mStage.addActor(continueButton);


        ImageButton backButton = Tools.addIOSBackButton(mStage);
        // Moves the back button to 40 pixels below the stage's top edge.
        backButton.setY(mStage.getHeight() - backButton.getHeight() - Tools.getScreenPixels(40));


        // All three modals are built on the same stage as the screen's actors.
        mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);
        mNotificationsBar = new NotificationsBar(mStage);
        mGenericModal = new GenericModal(mStage);
    }

    /**
     * Clearing negativeCallback means Cancel only closes the dialog; OK closes it and continues
     * into the interstitial path.
     */
    private void showRewardedAds() {

        mGenericModal.negativeCallback = null;

        mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object response) {
                mGenericModal.close();

                showInterAds();
            }
        };
        mGenericModal.show( Tools.getString("modal_rewarded_advice_title"), Tools.getString("modal_rewarded_advice_body"), Tools.getString("ok"), Tools.getString("cancel"));
    }

    /**
     * Shows the loading modal on the calling thread, then polls on a background thread every 100
     * ms while the handler reports the rewarded video as still loading.
     */
    private void waitForReward(final Runnable completed, final Runnable close, final Runnable loaded, final Runnable failed) {



       mLoadingModal.show(Tools.getString("loading"));

        new Thread() {
            public void run() {
                // Poll while the rewarded video loads, giving up after 100 cycles
                while(ScreenManager.getHandler().rewardedIsLoading() && cycles < 100) {

                    try {
                        Thread.sleep(100);
                        cycles++;
                        LogUtil.i("Cycles " + cycles);
                    } catch (InterruptedException e) {
                    }
                }

                mLoadingModal.close();
                // The result is handled through postRunnable so the advert and screen change run
                // on the render thread; under 100 cycles the video is shown with the four
                // callbacks, otherwise it falls back to an interstitial.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if(cycles < 100) {
                            ScreenManager.getHandler().showRewardVideo(completed, close, loaded, failed);
                        }  else {

                            showInterAds();
                        }

                    }
                });
            }
        }.start();
    }


    private void showInterAds() {
        // When ScreenManager reports an interstitial was shown, registration opens after one
        // second unless pause cancels exitTimer first; otherwise resumeFromInterAd is cleared so a
        // later resume does not switch screens again.
        if (ScreenManager.getInstance().showInterAds()) {
            exitTimer = Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    ScreenManager.getInstance().changeScreen(new TournamentRegistrationScreen());
                }
            }, 1);
        } else {
            ScreenManager.getInstance().resumeFromInterAd = false;
            ScreenManager.getInstance().changeScreen(new TournamentRegistrationScreen());
        }
    }

    @Override
    public void render(float delta) {
        // Clears, advances and draws the stage, then runs the inherited notification check and the
        // base render, in that order, so base drawing lands above the stage.
        Gdx.gl.glClear(Gdx.gl.GL_COLOR_BUFFER_BIT);

        mStage.act(delta);
        mStage.draw();

        checkNotificactions(delta);

        super.render(delta);
    }

    /**
     * Nothing is updated on size changes; the stage keeps the viewport from Tools.getViewport.
     */
    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void show() {
        IS_HERE = true;
        // Requests an interstitial load on entry so one can be ready by the time continue is
        // pressed.
        ScreenManager.getHandler().loadInterstitial();
        // Stage comes first so UI widgets get events before this screen's key handling.
        com.badlogic.gdx.InputMultiplexer multiplexer = new com.badlogic.gdx.InputMultiplexer(mStage, this);
        Gdx.input.setInputProcessor(multiplexer);
    }

    @Override
    public void hide() {
        IS_HERE = false;
    }

    @Override
    public void pause() {
        IS_HERE = false;
        // Cancelling the timer keeps the pending switch from firing while an interstitial has
        // paused the app; resume takes over that switch.
        if(exitTimer != null) {
            exitTimer.cancel();
        }
        super.pause();
    }

    @Override
    public void resume() {
        super.resume();
        IS_HERE = true;
        // Returning from an interstitial on non desktop platforms completes the move to
        // registration and clears the flag so it happens once.
        if(ScreenManager.getInstance().resumeFromInterAd && !Tools.isDesktop()) {
            ScreenManager.getInstance().resumeFromInterAd = false;
            ScreenManager.getInstance().changeScreen(new TournamentRegistrationScreen());
        }
    }



    @Override
    public void dispose() {
        mStage.dispose();
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        // The Android back key pops the screen stack and consumes the event; every other input
        // method returns false so events are left unhandled.
        if(keycode == Input.Keys.BACK) {
            ScreenManager.getInstance().popScreen();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amount) {
        return false;
    }

    @Override
    public void processNewScreen() {

    }


    @Override
    public void showFriendRequest(Profile targetProfile) {
        // Friend request handling is delegated to Tools with this screen, its stage and its
        // loading modal.
        Tools.showFriendRequestModal(this, mStage, mLoadingModal, targetProfile);
    }

    @Override
    public void showTournyFriendRequest(Profile targetProfile) {
        Tools.showTournyFriendRequestModal(this, mStage, mLoadingModal, targetProfile);
    }

    @Override
    public void cancelFriendRequest(Profile friendProfile) {
        Tools.cancelFriendRequest(mStage, friendProfile);
    }
}
