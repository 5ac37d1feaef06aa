/*
 * Shows a prize tournament screen: a scrollable column with a play button, a stats box, a button
 * that opens the rules, and a card with the player's name, dni and email. show() fetches the
 * tournament record for the given email on a worker thread, adds any locally stored unsaved plays
 * to the server's played count, and then fills the named labels on the render thread. Play opens a
 * warning modal and then tries an interstitial ad. startMatch then picks a random CPU opponent and
 * queues any missing assets, and processNewScreen pushes the gameplay screen. A background thread
 * fetches the server time every 100 ms to refresh the remaining-days label.
 */
package com.lordalin.truco.screens.tournyprizes;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.truco.enums.HelpType;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.Speech;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.PrizeTourny;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.menu.HelpDetailScreen;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.services.DatabaseService;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;

/**
 * Implements InputProcessor so the screen can sit behind the stage in an InputMultiplexer and
 * catch the Back key that the stage leaves unhandled.
 */
public class TournamentScreen extends BaseScreen implements InputProcessor{


    //*********************************************************************
    // Data
    //*********************************************************************

    private Stage mStage;
    /**
     * The local player's profile; its speech value decides which voice assets startMatch requires.
     */
    private Profile mProfile;
    /**
     * Stays null until loadTourny's worker thread assigns it; updateTournyData, the play
     * confirmation and processNewScreen all read it after that.
     */
    protected PrizeTourny mTourny;
    protected ArrayList<User>mUsers;
    /**
     * Set to BUENOS_AIRES by startMatch and passed on to the gameplay screen.
     */
    private RegionEnum mRegion;
    /**
     * Appended to the storage key that loadTourny uses to fetch and update this tournament record.
     */
    private String mTournyEmail;

    // UI Base
    private Table mMainTable;
    /**
     * Wraps mMainTable and fills the stage below the title band.
     */
    private ScrollPane mPanel;

    /**
     * The label styles are built once in the constructor; the add* helpers called after them read
     * them.
     */
    private Label.LabelStyle mStyleYellow;
    private Label.LabelStyle mStyleWhite;
    private Label.LabelStyle mStyleWhiteBig;
    private Label.LabelStyle mStyleBrownBig;

    // Modals
    private LoadingModal mLoadingModal;
    private NotificationsBar mNotificationsBar;
    private GenericModal mGenericModal;
    /**
     * Counts the 100 ms polls that waitForReward has made; at 100 the wait stops and the
     * interstitial path is used.
     */
    private int cycles;
    /**
     * Kept as a field rather than found by name, because updateTournyData swaps its message
     * between qualified, not yet qualified and denied.
     */
    private Label mLabelPosition;
    /**
     * The opponent drawn by startMatch and handed to GameplayScreen in processNewScreen.
     */
    private CPU mCpu;
    /**
     * A field so that updateTournyData can disable it once the play limit is reached.
     */
    private final TextButton playButton;


    //*********************************************************************
    // Initialization
    //*********************************************************************

    public TournamentScreen(String pEmail) {
        // Stored before any fetch, since loadTourny builds its key from it.
        mTournyEmail = pEmail;
        // Every actor below is added to this stage, and the dynamic labels are later looked up
        // from its root.
        mStage = new SingleTouchStage(Tools.getViewport());
        mProfile = Profile.getProfile();

        // Background and header go on first, so the panel and modals added later draw over them.
        Tools.addBaseBackground(mStage);
        Tools.addDarkHeader(mStage, Tools.getString("challenge_s"));

        // The title band is 220 scaled pixels, so the panel height is whatever is left of the
        // stage height.
        float titleHeight = Tools.getScreenPixels(220);
        float panelHeight =  mStage.getHeight() - 0 - titleHeight;

        mMainTable = new Table();
        mMainTable.align(Align.top | Align.center);
        // Low-density devices get a ScrollPane built without a style, so it has no scrollbar
        // graphics.
        if(Tools.isLowDensity()) {
            mPanel = new ScrollPane(mMainTable);
        } else {
            mPanel = new ScrollPane(mMainTable, Tools.getScrollPane());
        }
        mStage.addActor(mPanel);
        // Horizontal scrolling is turned off, so the column scrolls only vertically.
        mPanel.setScrollingDisabled(true, false);
        mPanel.setFadeScrollBars(true);
        // Anchored at the bottom-left with panelHeight, so its top edge meets the bottom of the
        // title band.
        mPanel.setBounds(0, 0, mStage.getWidth(), panelHeight);
        mStage.addActor(mPanel);

        String labelFont = "yanone";

        // The base font serves the small yellow and white styles, and the bold 55 font serves the
        // big white and brown styles.
        BitmapFont baseFont = AssetsHandler.getInstance().findBitmapFont(labelFont);;
        BitmapFont bigFont = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
        mStyleYellow = new Label.LabelStyle(baseFont, new Color(0.95686275f, 0.8f, 0f, 1));
        mStyleWhite = new Label.LabelStyle(baseFont, Color.WHITE);
        mStyleWhiteBig = new Label.LabelStyle(bigFont, Color.WHITE);
        mStyleBrownBig = new Label.LabelStyle(bigFont, new Color(0.3372549f, 0.27058825f, 0.20392157f, 1));

        // Button
        TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("small_button"));
        buttonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("small_button_over"));
        buttonStyle.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_disabled"));
        buttonStyle.font = AssetsHandler.getInstance().findBitmapFont("button_font");
        playButton = new TextButton(Tools.getString("play"), buttonStyle);
        // A click plays the menu sound and then opens the warning modal through doPlayClick.
        playButton.addListener(new ClickListener() {
            public void clicked (InputEvent event, float x, float y) {
                Tools.playMenuClick();
                doPlayClick();
            }
        });

        // The play button forms the first row; the helper calls below add each following row in
        // the order they are called.
        mMainTable.add(playButton).padTop(Tools.getScreenPixels(40));
        mMainTable.row();

        // Changing the order of these calls changes the top-to-bottom order of the sections.
        addTournyBox();
        addLabelFixed();
        addTerms();
        addPaper();

        // Modal loading view
        mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);

        // Notifications
        mNotificationsBar = new NotificationsBar(mStage);
        mGenericModal = new GenericModal(mStage);

        // Menu back and in-game layer
        ImageButton imageButtonBack = Tools.addIOSBackButton(mStage);
        // Moves the back button to 40 scaled pixels below the top of the stage.
        imageButtonBack.setY(mStage.getHeight() - imageButtonBack.getHeight() - Tools.getScreenPixels(40));
    }


    /**
     * Builds a fixed-size Group the size of the box image and places captions and values at
     * absolute offsets inside it. Four captions (points, played, efficiency, finalize) each have a
     * value label named with a Dyn suffix; updateTournyData and updateTime find these by name, so
     * a renamed label makes findActor return null.
     */
    private void addTournyBox() {
        Group groupMain = new Group();
        groupMain.setName("groupBox");
        Image boxBackground = new Image(AssetsHandler.getInstance().findRegion("tf_main_box"));
        groupMain.setBounds(0, 0, boxBackground.getWidth(), boxBackground.getHeight());
        groupMain.addActor(boxBackground);

        Label labelTitle = new Label(Tools.getString("global_t_title", 100), mStyleWhite);
        // Labels in the box ignore touches, so they do not take input meant for the panel under
        // them.
        labelTitle.setTouchable(Touchable.disabled);
        labelTitle.setEllipsis(true);
        labelTitle.setAlignment(Align.topLeft);
        labelTitle.setBounds(Tools.getScreenPixels(15), Tools.getScreenPixels(-5), groupMain.getWidth(), groupMain.getHeight());
        groupMain.addActor(labelTitle);

        // Starts as "-" until updateTournyData sets the qualification message; wrapping stays
        // inside the box minus 80 scaled pixels on each side.
        mLabelPosition = new Label("-", mStyleWhiteBig);
        mLabelPosition.setTouchable(Touchable.disabled);
        mLabelPosition.setFontScale(0.7f);
        mLabelPosition.setWrap(true);
        mLabelPosition.setAlignment(Align.center);
        mLabelPosition.setBounds(Tools.getScreenPixels(80), Tools.getScreenPixels(30), groupMain.getWidth() - Tools.getScreenPixels(160), groupMain.getHeight());
        groupMain.addActor(mLabelPosition);

        Label labelPoints = new Label(Tools.getString("points"), mStyleYellow);
        labelPoints.setFontScale(0.8f);
        labelPoints.setTouchable(Touchable.disabled);
        labelPoints.setWrap(true);
        labelPoints.setAlignment(Align.bottom | Align.center);
        // This label is as wide as the group but shifted left by half the group width plus 78, so
        // its centered text lands near the left side of the box.
        labelPoints.setBounds(Tools.getScreenPixels(78) - groupMain.getWidth()/2, Tools.getScreenPixels(70), groupMain.getWidth(), groupMain.getHeight());
        groupMain.addActor(labelPoints);

        Label labelPoints2 = new Label("-", mStyleWhite);
        labelPoints2.setFontScale(1.3f);
        labelPoints2.setName("labelPointsDyn");
        labelPoints2.setTouchable(Touchable.disabled);
        labelPoints2.setWrap(true);
        labelPoints2.setAlignment(Align.bottom | Align.center);
        // Each value label sits 50 scaled pixels below its caption and uses a larger 1.3 scale
        // than the caption's 0.8.
        labelPoints2.setBounds(Tools.getScreenPixels(75) - groupMain.getWidth()/2, labelPoints.getY() - Tools.getScreenPixels(50), groupMain.getWidth(), groupMain.getHeight());
        groupMain.addActor(labelPoints2);

        Label labelPlayed = new Label(Tools.getString("played"), mStyleYellow);
        labelPlayed.setFontScale(0.8f);
        labelPlayed.setTouchable(Touchable.disabled);
        labelPlayed.setWrap(true);
        labelPlayed.setAlignment(Align.bottom | Align.center);
        labelPlayed.setBounds(-Tools.getScreenPixels(133), Tools.getScreenPixels(70), groupMain.getWidth(), groupMain.getHeight());
        groupMain.addActor(labelPlayed);

        Label labelPlayed2 = new Label("-", mStyleWhite);
        labelPlayed2.setFontScale(1.3f);
        labelPlayed2.setName("labelPlayedDyn");
        labelPlayed2.setTouchable(Touchable.disabled);
        labelPlayed2.setWrap(true);
        labelPlayed2.setAlignment(Align.bottom | Align.center);
        // Reuses the caption's X, so the centered number lines up under "played".
        labelPlayed2.setBounds(labelPlayed.getX(), labelPlayed.getY() - Tools.getScreenPixels(50), groupMain.getWidth(), groupMain.getHeight());
        groupMain.addActor(labelPlayed2);

        Label labelEfficiency = new Label(Tools.getString("efficiency"), mStyleYellow);
        labelEfficiency.setFontScale(0.8f);
        labelEfficiency.setTouchable(Touchable.disabled);
        labelEfficiency.setWrap(true);
        labelEfficiency.setAlignment(Align.bottom | Align.center);
        labelEfficiency.setBounds(Tools.getScreenPixels(20), Tools.getScreenPixels(70), groupMain.getWidth(), groupMain.getHeight());
        groupMain.addActor(labelEfficiency);

        Label labelEfficiency2 = new Label("-", mStyleWhite);
        labelEfficiency2.setName("labelEfDyn");
        labelEfficiency2.setFontScale(1.3f);
        labelEfficiency2.setTouchable(Touchable.disabled);
        labelEfficiency2.setWrap(true);
        labelEfficiency2.setAlignment(Align.bottom | Align.center);
        labelEfficiency2.setBounds(labelEfficiency.getX(), labelEfficiency.getY() - Tools.getScreenPixels(50), groupMain.getWidth(), groupMain.getHeight());
        groupMain.addActor(labelEfficiency2);

        Label labelFinalize = new Label(Tools.getString("finalize"), mStyleYellow);
        labelFinalize.setFontScale(0.8f);
        labelFinalize.setTouchable(Touchable.disabled);
        labelFinalize.setWrap(true);
        labelFinalize.setAlignment(Align.bottom | Align.center);
        labelFinalize.setBounds(Tools.getScreenPixels(230), Tools.getScreenPixels(70), groupMain.getWidth(), groupMain.getHeight());
        groupMain.addActor(labelFinalize);

        Label labelFinalize2 = new Label("-", mStyleWhite);
        labelFinalize2.setName("labelEndDyn");
        labelFinalize2.setFontScale(1.3f);
        labelFinalize2.setTouchable(Touchable.disabled);
        labelFinalize2.setWrap(true);
        labelFinalize2.setAlignment(Align.bottom | Align.center);
        // The finalize value is nudged 5 scaled pixels left of its caption; updateTime fills it,
        // not updateTournyData.
        labelFinalize2.setBounds(labelFinalize.getX() - Tools.getScreenPixels(5), labelFinalize.getY() - Tools.getScreenPixels(50), groupMain.getWidth(), groupMain.getHeight());
        groupMain.addActor(labelFinalize2);

        // The whole box becomes one table cell, padded 35 above and 40 below.
        mMainTable.add(groupMain).padBottom(Tools.getScreenPixels(40)).padTop(Tools.getScreenPixels(35));
        mMainTable.row();
    }

    /**
     * Adds a separator row and then a row with the fixed tournament text, fetched with the
     * argument 100.
     */
    private void addLabelFixed() {
        Image separator = new Image(AssetsHandler.getInstance().findRegion("tf_separator"));
        separator.setHeight(Tools.getScreenPixels(8));
        mMainTable.add(separator).padBottom(Tools.getScreenPixels(15)).padTop(Tools.getScreenPixels(5));
        mMainTable.row();

        Label labelFixed = new Label(Tools.getString("global_t_fixed", 100), mStyleWhite);
        labelFixed.setTouchable(Touchable.disabled);
        labelFixed.setEllipsis(true);
        labelFixed.setAlignment(Align.topLeft);
        labelFixed.setBounds(Tools.getScreenPixels(15), Tools.getScreenPixels(-5), mStage.getWidth(), mStage.getHeight());

        mMainTable.add(labelFixed).padBottom(Tools.getScreenPixels(10));
        mMainTable.row();
    }


    /**
     * Adds a separator and a button that opens the rules help page.
     */
    private void addTerms() {
        Image separator = new Image(AssetsHandler.getInstance().findRegion("tf_separator"));
        separator.setHeight(Tools.getScreenPixels(8));
        mMainTable.add(separator).padBottom(Tools.getScreenPixels(45)).padTop(Tools.getScreenPixels(5));
        mMainTable.row();

        BitmapFont font = AssetsHandler.getInstance().findBitmapFont("button_font");;

        TextButton.TextButtonStyle return_style = new TextButton.TextButtonStyle();
        TextureRegionDrawable textureNormal = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button"));
        TextureRegionDrawable textureOver = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_over"));
        return_style.up = textureNormal;
        return_style.down = textureOver;
        return_style.font = font;

        TextButton shareError = new TextButton(Tools.getString("terms"), return_style);

        shareError.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playMenuClick();
                // Pushes the help screen on top of this one, so closing it returns here with the
                // state kept.
                ScreenManager.getInstance().pushScreen(new HelpDetailScreen(HelpType.PRIZE_TOURNY));
            }
        });

        mMainTable.add(shareError).padBottom(Tools.getScreenPixels(40));
        mMainTable.row();
    }

    /**
     * Builds the player data card: a paper image squashed to 60% height, with three caption and
     * input-box pairs stacked downward. The empty value labels are named with a Dyn suffix so
     * updateTournyData can fill them.
     */
    private void addPaper() {
        Image separator = new Image(AssetsHandler.getInstance().findRegion("tf_separator"));
        separator.setHeight(Tools.getScreenPixels(8));
        mMainTable.add(separator).padBottom(Tools.getScreenPixels(30)).padTop(Tools.getScreenPixels(5));
        mMainTable.row();

        Group groupPaper = new Group();
        groupPaper.setName("groupPaper");
        Image paperBack = new Image(AssetsHandler.getInstance().findRegion("paper_background"));
        paperBack.setTouchable(Touchable.disabled);
        // setScaleY changes only how the image is drawn, not its height.
        paperBack.setScaleY(0.6f);
        groupPaper.addActor(paperBack);
        groupPaper.setWidth(paperBack.getWidth());
        // Because of that, the group height is set by hand to the scaled height, so the table cell
        // matches the visible paper.
        groupPaper.setHeight(paperBack.getHeight() * 0.6f);

        BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
        BitmapFont fontSmall = AssetsHandler.getInstance().findBitmapFont("yanone_bold_37");
        // Same brown as mStyleBrownBig but with the smaller 37 font, used for the field captions.
        Label.LabelStyle styleMiniBrown = new Label.LabelStyle(fontSmall, new Color(0.3372549f, 0.27058825f, 0.20392157f, 1));

        Label labelPaper = new Label(Tools.getString("player_data"), mStyleBrownBig);
        labelPaper.setFontScale(1.2f);
        labelPaper.setAlignment(Align.top | Align.center);
        labelPaper.setBounds(0, -Tools.getScreenPixels(20), groupPaper.getWidth(), groupPaper.getHeight());
        labelPaper.setTouchable(Touchable.disabled);
        groupPaper.addActor(labelPaper);



        Image profileNameInputImage = new Image(AssetsHandler.getInstance().findRegion("profile_input"));
        // The name input is centered and shifted 70 scaled pixels right, and its top sits 140
        // scaled pixels below the top of the card.
        profileNameInputImage.setPosition(groupPaper.getWidth()/2 - profileNameInputImage.getWidth()/2 + Tools.getScreenPixels(70), groupPaper.getHeight() - profileNameInputImage.getHeight() - Tools.getScreenPixels(140));
        groupPaper.addActor(profileNameInputImage);
        profileNameInputImage.setTouchable(Touchable.disabled);

        Label labelName = new Label(Tools.getString("name").toUpperCase() + ":", styleMiniBrown);
        labelName.setFontScale(1.2f);
        // Placed to the left of the input; the measured width and height are multiplied by the 1.2
        // font scale to allow for the scaled text, and then the label is centered on the input
        // vertically.
        labelName.setPosition((profileNameInputImage.getX()) - labelName.getWidth() * 1.2f - Tools.getScreenPixels(40), profileNameInputImage.getY() + profileNameInputImage.getHeight()/2 - (labelName.getHeight()*1.2f)/2 + Tools.getScreenPixels(5));
        labelName.setTouchable(Touchable.disabled);
        groupPaper.addActor(labelName);

        Label.LabelStyle labelStyle = new Label.LabelStyle(font, new Color(0.8627451f, 0.43529412f, 0.13333334f, 1));
        Label labelNameValue = new Label("", labelStyle);
        labelNameValue.setName("labelNameDyn");
        labelNameValue.setFontScale(0.8f);
        labelNameValue.setAlignment(Align.left);
        labelNameValue.setEllipsis(true);
        // The value text is inset 20 scaled pixels on each side of the input and is cut off with
        // an ellipsis when it is too long.
        labelNameValue.setBounds(profileNameInputImage.getX() + Tools.getScreenPixels(20), profileNameInputImage.getY() - Tools.getScreenPixels(4), profileNameInputImage.getWidth() - Tools.getScreenPixels(40), profileNameInputImage.getHeight());
        groupPaper.addActor(labelNameValue);



        Image dniInputImage = new Image(AssetsHandler.getInstance().findRegion("profile_input"));
        // Each input sits its own height plus 40 scaled pixels below the previous one.
        dniInputImage.setPosition(profileNameInputImage.getX(), profileNameInputImage.getY() - dniInputImage.getHeight() - Tools.getScreenPixels(40));
        groupPaper.addActor(dniInputImage);
        dniInputImage.setTouchable(Touchable.disabled);

        Label labelDni = new Label(Tools.getString("dni").toUpperCase() + ":", styleMiniBrown);
        labelDni.setFontScale(1.2f);
        // Reuses the name caption's X, so all three captions share a left edge.
        labelDni.setPosition(labelName.getX(), dniInputImage.getY() + dniInputImage.getHeight()/2 - (labelDni.getHeight()*1.2f)/2 + Tools.getScreenPixels(5));
        labelDni.setTouchable(Touchable.disabled);
        groupPaper.addActor(labelDni);

        Label labelDniValue = new Label("", labelStyle);
        labelDniValue.setName("labelDniDyn");
        // Copies the name value's font scale, so all three values render at the same size.
        labelDniValue.setFontScale(labelNameValue.getFontScaleX());
        labelDniValue.setAlignment(Align.left);
        labelDniValue.setEllipsis(true);
        labelDniValue.setBounds(dniInputImage.getX() + Tools.getScreenPixels(20), dniInputImage.getY() - Tools.getScreenPixels(4), dniInputImage.getWidth() - Tools.getScreenPixels(40), dniInputImage.getHeight());
        groupPaper.addActor(labelDniValue);


        Image emailInputImage = new Image(AssetsHandler.getInstance().findRegion("profile_input"));
        emailInputImage.setPosition(profileNameInputImage.getX(), dniInputImage.getY() - emailInputImage.getHeight() - Tools.getScreenPixels(40));
        groupPaper.addActor(emailInputImage);
        emailInputImage.setTouchable(Touchable.disabled);

        Label labelEmail = new Label(Tools.getString("email").toUpperCase() + ":", styleMiniBrown);
        labelEmail.setFontScale(1.2f);
        labelEmail.setPosition(labelName.getX(), emailInputImage.getY() + emailInputImage.getHeight()/2 - (labelEmail.getHeight()*1.2f)/2 + Tools.getScreenPixels(5));
        labelEmail.setTouchable(Touchable.disabled);
        groupPaper.addActor(labelEmail);

        Label labelEmailValue = new Label("", labelStyle);
        labelEmailValue.setName("labelEmailDyn");
        labelEmailValue.setFontScale(labelNameValue.getFontScaleX());
        labelEmailValue.setAlignment(Align.left);
        labelEmailValue.setEllipsis(true);
        labelEmailValue.setBounds(emailInputImage.getX() + Tools.getScreenPixels(20), emailInputImage.getY() - Tools.getScreenPixels(4), emailInputImage.getWidth() - Tools.getScreenPixels(40), emailInputImage.getHeight());
        groupPaper.addActor(labelEmailValue);

        // The card is the last row of the column, padded 20 below.
        mMainTable.add(groupPaper).padBottom(Tools.getScreenPixels(20));
        mMainTable.row();
    }


    /**
     * Shows the warning modal; only its positive callback is set here, so cancelling just closes
     * the modal without starting anything.
     */
    protected void doPlayClick() {
        mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                mGenericModal.close();

                if(mTourny.played % 5 == 0) {
                    int played = mTourny.played;
                }
                // After confirmation, control goes to the interstitial step, which ends in
                // startMatch.
                showInterAds();
            }
        };
        mGenericModal.show(Tools.getString("modal_prize_warn_title"), Tools.getString("modal_prize_warn_body", 100), Tools.getString("start"), Tools.getString("cancel"));
    }

    /**
     * Sets up callbacks for a rewarded video. A reward starts the match, closing reloads the next
     * video, and a failure falls back to the interstitial path. If the video is still loading, it
     * waits first.
     */
    private void showRewardedAd() {
        final Runnable onReward = new Runnable() {
            @Override
            public void run() {
                LogUtil.i("onReward");
                // Posts to the render thread, so startMatch touches the stage and the asset loader
                // there.
                Gdx.app.postRunnable(new Runnable() {

                    @Override
                    public void run() {
                        startMatch();
                    }
                });
            }
        };
        final Runnable onClose = new Runnable() {
            @Override
            public void run() {
                LogUtil.i("onClose");
                // Requests a new rewarded video once this one closes, so a later attempt finds one
                // ready.
                ScreenManager.getHandler().loadRewardedVideoAd();
            }
        };
        final Runnable onLoaded = new Runnable() {
            @Override
            public void run() {
                LogUtil.i("onLoaded");

            }
        };
        final Runnable onFailed = new Runnable() {
            @Override
            public void run() {
                LogUtil.i("onFailed");
                // Show interstitial
                showInterAds();
            }
        };

        // If the video is still loading, wait for it!
        if(ScreenManager.getHandler().rewardedIsLoading()) {
            // Hands over to the polling wait instead of asking for a video that has not loaded
            // yet.
            waitForReward(onReward, onClose, onLoaded, onFailed);
        } else {
            ScreenManager.getHandler().showRewardVideo(onReward, onClose, onLoaded, onFailed);
        }
    }

    /**
     * Shows a loading modal and polls the ad handler on a new thread every 100 ms. It stops once
     * loading ends or cycles reaches 100 (about 10 seconds), then picks the next step on the
     * render thread.
     */
    private void waitForReward(final Runnable onReward, final Runnable onClose, final Runnable onLoaded, final Runnable onFailed) {
        // Some sort of loader
        mLoadingModal.show(Tools.getString("loading"));
        new Thread() {
            public void run() {
                while(ScreenManager.getHandler().rewardedIsLoading()) {
                    // At 100 polls, roughly 100 × 100 ms = 10 s, it stops waiting even if the
                    // video is still loading.
                    if(cycles >= 100) {
                        break;
                    }
                    try
                    {
                        Thread.sleep(100);
                        cycles++;
                        LogUtil.i("Cycles " + cycles);
                    } catch (InterruptedException e) { }
                }

                // Closed before the post, so the modal is gone whichever branch runs.
                mLoadingModal.close();

                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // cycles reaching 100 marks a timeout, which falls back to the
                        // interstitial; otherwise the video has finished loading and is shown.
                        if(cycles >= 100) {
                            showInterAds();
                        } else {
                            ScreenManager.getHandler().showRewardVideo(onReward, onClose, onLoaded, onFailed);
                        }
                    }
                });

            }
        }.start();
    }

    /**
     * If ScreenManager reports that an interstitial was shown, startMatch is scheduled one second
     * later. Otherwise resumeFromInterAd is cleared and the match starts at once.
     */
    private void showInterAds() {
        if(ScreenManager.getInstance().showInterAds()) {
            // The task is kept in exitTimer so that pause() can cancel it; resume() then starts
            // the match through the resumeFromInterAd flag.
            exitTimer = Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    startMatch();
                }
            }, 1);
        } else {
            // Cleared so a later resume() does not start a second match.
            ScreenManager.getInstance().resumeFromInterAd = false;
            startMatch();
        }
    }

    /**
     * The pending delayed start from showInterAds, or null if none has been scheduled.
     */
    Timer.Task exitTimer;

    /**
     * Draws a random opponent, sets the fixed region and queues loading of any missing region,
     * card, gameplay or voice assets. The match itself is pushed later, in processNewScreen.
     */
    protected void startMatch() {
        mCpu = DatabaseService.getRandomPlayer();
        // 20 is the value processNewScreen checks before pushing the gameplay screen.
        mScreen = 20;
        LogUtil.i("Oponent is: " + mCpu);
        mRegion = RegionEnum.BUENOS_AIRES;
        mCpu.region = mRegion;

        // Speech.valueOf throws IllegalArgumentException if either profile's speech string is not
        // a Speech constant.
        if(!AssetsHandler.getInstance().areRegionAssetsLoaded(mRegion) || !AssetsHandler.getInstance().areCardsLoaded() || ! AssetsHandler.getInstance().areGameplayAssetsLoaded()
                || !AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(Speech.valueOf(mCpu.profile.speech)) || !AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(Speech.valueOf(mProfile.speech))) {
            // The loading modal is shown only when something has to load; processNewScreen closes
            // it.
            mLoadingModal.show(Tools.getString("loading"));


            AssetsHandler.getInstance().loadRegionAssets(mRegion);
            AssetsHandler.getInstance().loadCardAssets();
            AssetsHandler.getInstance().loadGameplayGenericAssets();
            AssetsHandler.getInstance().loadSpecificVoiceAssets(Speech.valueOf(mCpu.profile.speech));
            AssetsHandler.getInstance().loadSpecificVoiceAssets(Speech.valueOf(mProfile.speech));
        }
        // Set whether or not anything was queued, so an already loaded set still reaches
        // processNewScreen.
        mLoadingResources = true;
    }


    /**
     * Shows a loading modal, then on a worker thread fetches the record, applies the penalty and
     * refetches. The modal is closed and the labels updated on the render thread.
     */
    private void loadTourny() {
        mLoadingModal.show(Tools.getString("loading"));


        new Thread() {
            public void run() {
                // The key is the fixed prefix followed directly by the email, with no separator.
                final String key = "prize_tourny_quarantine" + mTournyEmail;
                mTourny = JedisService.getPrizeTourny(key);
                // Publishes the fetched record before any penalty, so the cache may hold the
                // earlier played count until processNewScreen sets it again.
                LocalCache.prizeTourny = mTourny;

                // A count of plays stored locally but not saved to the server; the default 0 means
                // there is nothing to apply.
                int penalizeData = Tools.getPreferenceInt("prize_tourny_unsaved_data", 0);
                LogUtil.i("penalizeData: " + penalizeData);

                // If there are data to be penalize
                if(penalizeData > 0) {
                    // Adds the count to the server's played value; for example, played 12 with 3
                    // unsaved plays writes "15".
                    JedisService.updatePrizeTournyAttribute(key, "played", "" + (mTourny.played + penalizeData));
                    // Removed right after the write, so the same plays are not added a second time
                    // on the next visit.
                    Tools.removePreference("prize_tourny_unsaved_data");
                    // Fetched again, so mTourny holds the value just written.
                    mTourny = JedisService.getPrizeTourny(key);
                }

                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingModal.close();

                        updateTournyData();
                    }
                });
            };
        }.start();
    }


    /**
     * Copies mTourny into the named labels and picks the status message. Qualification at 1800
     * points comes first; below that, 100 or more plays disables the play button.
     */
    private void updateTournyData() {
        ((Label)mStage.getRoot().findActor("labelPointsDyn")).setText(mTourny.points + "");
        Label labelPlayed = (Label)mStage.getRoot().findActor("labelPlayedDyn");
        // A negative played count is shown as 0, and mTourny itself is changed too.
        if(mTourny.played < 0) {
            mTourny.played = 0;
        }
        labelPlayed.setText(mTourny.played + "");
        String effiency = mTourny.getEfficiency();
        ((Label)mStage.getRoot().findActor("labelEfDyn")).setText(effiency);
        ((Label)mStage.getRoot().findActor("labelNameDyn")).setText(mTourny.name);
        ((Label)mStage.getRoot().findActor("labelDniDyn")).setText(mTourny.dni);
        ((Label)mStage.getRoot().findActor("labelEmailDyn")).setText(mTourny.email);


        // For example, 1800 points with 150 plays shows the qualified message and the button stays
        // enabled, while 1750 points with 100 plays shows the denied message and disables the
        // button.
        if(mTourny.points >= 1800) {
            mLabelPosition.setText(Tools.getString("ntp_main_message_qualified", 1800));
        } else {
            mLabelPosition.setText(Tools.getString("ntp_main_message", 1800));

            // Time to disable it!
            if(mTourny.played >= 100) {
                // The button is disabled for its look and made untouchable, so it no longer
                // receives clicks.
                playButton.setDisabled(true);
                playButton.setTouchable(Touchable.disabled);
                mLabelPosition.setText(Tools.getString("ntp_main_message_qualified_denied"));
            }
        }
    }

    //*********************************************************************
    // INPUT EVENTS
    //*********************************************************************

    @Override
    public boolean keyUp(int keycode) {
        // Back closes the modal if it is open and otherwise leaves the screen; either way the
        // event is consumed.
        if (keycode == Input.Keys.BACK) {
            if(mGenericModal != null && mGenericModal.isShowing()) {
                mGenericModal.close();
            } else {
                ScreenManager.getInstance().popScreen();
            }

            return true;
        }
        return false;
    }

    /**
     * The remaining input events return false; the stage, which comes before this screen in the
     * multiplexer, has already had the chance to handle them.
     */
    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int pScreenX, int pScreenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int pScreenX, int pScreenY, int pointer, int button) {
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
        // Screen is ready!
        mLoadingModal.close();

        // Only the match start path sets mScreen to 20, so other calls only close the modal.
        if(mScreen == 20) {
            SoundsPlayer.getInstance().pauseMenuMusic();
            User user = new User();
            // The local player is passed as a new User with id 1000.
            user.id=1000;
            // Refreshes the cache with the current record, including any penalty applied after
            // loadTourny first cached it.
            LocalCache.prizeTourny = mTourny;
            ScreenManager.getInstance().pushScreen(new GameplayScreen(user, mCpu, Mode.TOURNAMENT, mRegion, true));
        }
    }

    /**
     * Clears the screen, advances and draws the stage, then checks notifications before the base
     * class renders.
     */
    @Override
    public void render(float delta) {
        // Clear screen
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Update the state of actors with real-world time
        // and draw
        mStage.act(delta);
        mStage.draw();
        // Runs after the stage draw and before the base render.
        checkNotificactions(delta);
        super.render(delta);
    }


    /**
     * Stops the time polling loop and cancels any pending delayed match start.
     */
    @Override
    public void pause() {
        mRunThread = false;
        if(exitTimer != null) {
            // Cancelled here; resume() starts the match instead when resumeFromInterAd is set.
            exitTimer.cancel();
        }
        super.pause();
    }

    /**
     * Coming back from an interstitial on a non-desktop platform clears the flag and starts the
     * match that pause() held back.
     */
    @Override
    public void resume() {
        mRunThread = true;
        super.resume();

        if(ScreenManager.getInstance().resumeFromInterAd && ! Tools.isDesktop()) {
            ScreenManager.getInstance().resumeFromInterAd = false;
            startMatch();
        }
    }

    /**
     * Disposes only the stage; the modals and fonts are not disposed here.
     */
    @Override
    public void dispose() {
        mStage.dispose();
    }

    /**
     * Routes input, requests an interstitial, starts the tournament fetch and starts the time
     * polling thread.
     */
    @Override
    public void show() {
        // The stage comes first, so buttons get touches and only unhandled keys such as Back reach
        // keyUp.
        Gdx.input.setInputProcessor( new InputMultiplexer( mStage, this ) );

        // Requested here so an interstitial may be ready by the time play is pressed.
        ScreenManager.getHandler().loadInterstitial();
        loadTourny();
        runMainThread();
        super.show();
    }

    @Override
    public void showFriendRequest(Profile pProfile) {}

    @Override
    public void showTournyFriendRequest(Profile pProfile) {}

    @Override
    public void cancelFriendRequest(Profile pProfile) {}

    // updateTime thread
    private boolean mRunThread;
    /**
     * volatile so the running thread sees a replacement; a thread exits once it is no longer
     * mTimeThread or once mRunThread is false.
     */
    private volatile Thread mTimeThread;
    /**
     * Starts a thread that calls updateTime every 100 ms until hide or pause clears mRunThread or
     * a newer thread replaces it.
     */
    private void runMainThread() {
        mRunThread = true;
        mTimeThread = new Thread() {
            public void run() {
                // The identity check ends an older thread when show runs again and starts a new
                // one.
                while(mRunThread && mTimeThread == this) {
                    try {
                        updateTime();

                        // Any exception from updateTime or the sleep is swallowed, and the loop
                        // keeps going.
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
            }
        };
        mTimeThread.start();

    }


    /**
     * Requests the server time. On the render thread, a null result shows an error bar; otherwise
     * the third ':'-separated field sets the remaining-days label.
     */
    protected void updateTime() {
        Tools.getServerTime(new Callback<Object>() {
            @Override
            public void onCallback(final Object pCallbackValue) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if(pCallbackValue == null) {
                            // A new NotificationsBar is built for each failed result, rather than
                            // reusing mNotificationsBar.
                            new NotificationsBar(mStage).show(LanguagesManager.getInstance().getString("generic_error"));

                        } else {
                            // For example, "a:b:10" gives 31 - 10 = 21 days; a non-numeric third
                            // field throws NumberFormatException, and fewer than three fields
                            // throws ArrayIndexOutOfBoundsException.
                            String[] splitter = pCallbackValue.toString().split(":");

                            int month = Integer.valueOf(splitter[2]);
                            int day = 31 - month;
                            ((Label) mStage.getRoot().findActor("labelEndDyn")).setText(day + " " + Tools.getString("days"));
                        }
                    }
                });
            }
        });
    }


    /**
     * Only stops the polling loop; input routing and the stage are left as they are.
     */
    @Override public void hide() {
        mRunThread = false;
    }
}
