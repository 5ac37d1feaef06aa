/*
 * Shows the national tour map: a libGDX stage holding the region map, a points panel, a back
 * button and a fragata button, and in landscape also a column of region boxes with rank or unlock
 * badges. show() installs a multiplexer of the stage and this screen, then rebuilds every actor
 * through addRegions, so the layout follows the current total points each time the screen appears.
 * A region click either offers to resume a saved match or opens that region's RankingScreen. A
 * fragata click does the same for a saved 2vs2 match, or sends the player to partner selection.
 * Resuming records a target in mScreen together with mOpp and mRegion, or with mUsers. It then
 * queues any missing assets and raises mLoadingResources, and processNewScreen reads mScreen to
 * push the matching gameplay screen.
 */
package com.lordalin.truco.screens.nationaltour;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.Speech;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.GameState;
import com.lordalin.truco.model.GameState2vs2;
import com.lordalin.truco.model.Pair;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.Region;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.modals.CPUSelectPlayerModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.pairs.Gameplay2vs2Screen;
import com.lordalin.truco.services.DatabaseService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.PixmapTextureAtlas;
import com.lordalin.truco.utils.RankingUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;

/**
 * Acts as its own InputProcessor only for the hardware back key. Every other input callback
 * returns false, so those events fall through after the stage has seen them.
 */
public class RegionsScreen extends BaseScreen implements InputProcessor {

    /**
     * Every actor on this screen lives on this stage, and the stage comes first in the multiplexer
     * installed by show(), so its widgets get input before keyUp here.
     */
    private Stage mStage = new SingleTouchStage(Tools.getViewport());

    /**
     * A single instance that is reused each time addRegions rebuilds the map group. Its position
     * is set once in the constructor.
     */
    private Image mBackgroundImage = new Image(AssetsHandler.getInstance().findRegion("background"));
    private Profile mProfile = Profile.getProfile();
    /**
     * Set by resumeMatch from the saved game's opponent id and read later by processNewScreen to
     * build the GameplayScreen.
     */
    private CPU mOpp;
    /**
     * Region of the match being resumed: taken from the saved GameState for a 1vs1 match, forced
     * to CUYO for 2vs2, and passed to the gameplay screen.
     */
    private RegionEnum mRegion;
    /**
     * The modal for loading resources.
     */
    private LoadingModal mLoadingModal;

    /**
     * Replaced by a new GenericModal whenever a prompt is built. keyUp closes whichever one is
     * current when back is pressed.
     */
    private GenericModal mGenericModal;

    /**
     * Read once at construction, so the layout chosen here stays fixed for the life of this screen
     * instance.
     */
    private boolean mIsLandscape = Tools.isLandscape();
    /**
     * Kept as a field because the fragata button is placed relative to this region's y and height.
     */
    private com.lordalin.truco.model.Region mRegPat;
    private TextButton mBackButton;

    private PixmapTextureAtlas mPixTexAtlas;

    /**
     * This is scale for background map
     */
    private float mMapScale = 1f;

    private Label mTotalPointsLabelValue;

    protected RegionEnum mSelectedRegion;

    /**
     * Four players in the order built by doResumeMatch2vs2, handed to Gameplay2vs2Screen when
     * mScreen is 13.
     */
    protected ArrayList<User> mUsers;

    /**
     * Builds only the parts that persist between shows: the atlas, the back button and the
     * background position. The landscape scale must be set first because the background offset
     * depends on it.
     */
    public RegionsScreen() {
        if (mIsLandscape) {
            mMapScale = 0.6f;
        }

        // Reuses the region atlas held by AssetsHandler when it exists; otherwise loads
        // regions.png and regions.txt from the folder returned by getDefFolder.
        mPixTexAtlas = (PixmapTextureAtlas) AssetsHandler.getInstance().getImage("region_atlas");
        if (mPixTexAtlas == null) {
            mPixTexAtlas = new PixmapTextureAtlas(Gdx.files.internal("gfx/" + com.lordalin.truco.utils.Tools.getDefFolder() + "regions.png"), Gdx.files.internal("gfx/" + com.lordalin.truco.utils.Tools.getDefFolder() + "regions.txt"));
        }

        TextButton.TextButtonStyle tbs = new TextButton.TextButtonStyle();
        tbs.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_grey"));
        tbs.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
        tbs.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
        mBackButton = new TextButton(com.lordalin.truco.utils.Tools.getString("back")
                .toUpperCase(), tbs);
        // The back button pops this screen off the ScreenManager stack, the same result as the
        // hardware back key when no modal is open.
        mBackButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                com.lordalin.truco.utils.Tools.playGenericClick();
                ScreenManager.getInstance().popScreen();
            }
        });


        // Portrait default, 20 screen pixels in from the bottom-right corner. Both branches below
        // set the position again.
        mBackButton.setPosition(mStage.getWidth() - mBackButton.getWidth() - com.lordalin.truco.utils.Tools.getScreenPixels(20), com.lordalin.truco.utils.Tools.getScreenPixels(20));


        // Centers the scaled map horizontally. In portrait the scale is 1, so a 1000-wide
        // background on a 1080-wide stage gets x = 540 - 500 = 40; in landscape the map is pinned
        // to x = 0 instead.
        float x = (mStage.getWidth() / 2f) - (mBackgroundImage.getWidth() * mMapScale) / 2f;
        mBackgroundImage.setPosition(mIsLandscape ? 0f : x, (mStage.getHeight() / 2f) - (mBackgroundImage.getHeight() * mMapScale) / 2f);


        if (mIsLandscape) {
            // Landscape keeps full size but sits further in, 40 px from the right and 50 px from
            // the bottom.
            mBackButton.setPosition(mStage.getWidth() - mBackButton.getWidth() - com.lordalin.truco.utils.Tools.getScreenPixels(40), com.lordalin.truco.utils.Tools.getScreenPixels(50));
        } else {
            //scale down the back button
            mBackButton.setTransform(true);
            // setTransform(true) is needed for the scale to take effect when the button is drawn.
            // getWidth stays unscaled, so the right margin uses width * 0.6: a 300-wide button
            // occupies 180 px, and x = stageWidth - 180 - 20 px.
            mBackButton.setScale(0.6f);
            mBackButton.setPosition(mStage.getWidth() - mBackButton.getWidth() * 0.6f - com.lordalin.truco.utils.Tools.getScreenPixels(20), com.lordalin.truco.utils.Tools.getScreenPixels(20));
        }
    }

    /**
     * Stores the opponent and region in fields first, because the positive callback leads to
     * doResumeMatch and then processNewScreen, and both read them.
     */
    protected void resumeMatch(final GameState game) {
        // The saved opponent id is looked up and cast to CPU, so the stored player must be a CPU
        // for the cast to succeed.
        mOpp = (CPU) DatabaseService.getPlayer(game.oppId);
        // RegionEnum.valueOf throws IllegalArgumentException if the saved region string matches no
        // constant name.
        mRegion = RegionEnum.valueOf(game.region);

        mGenericModal = new GenericModal(mStage);
        mGenericModal.showClose();
        mGenericModal.positiveCallback = new Callback<Object>() {

            @Override
            public void onCallback(Object arg) {
                mGenericModal.close();

                doResumeMatch(game);
            }
        };
        mGenericModal.negativeCallback = new Callback<Object>() {

            @Override
            public void onCallback(Object arg) {
                mGenericModal.close();
            }
        };

        String region = com.lordalin.truco.utils.Tools.getRegionWithArticle(mRegion);

        String body;
        // The higher score is always passed first. User 12 against 9 uses the win text with (12,
        // 9); user 5 against 15 uses the lose text with (15, 5); a tie passes the user's points
        // twice.
        if (game.pointsUser > game.pointsOpponent) {
            //win
            body = com.lordalin.truco.utils.Tools.getString("modal_resume_match_body_win", mOpp.profile.name, region, game.pointsUser, game.pointsOpponent);
        } else if (game.pointsUser < game.pointsOpponent) {
            //lose
            body = com.lordalin.truco.utils.Tools.getString("modal_resume_match_body_lose", mOpp.profile.name, region, game.pointsOpponent, game.pointsUser);
        } else {
            //tie
            body = com.lordalin.truco.utils.Tools.getString("modal_resume_match_body_tie", mOpp.profile.name, region, game.pointsUser, game.pointsUser);
        }

        mGenericModal.show(com.lordalin.truco.utils.Tools.getString("modal_resume_match_title"), body, com.lordalin.truco.utils.Tools.getString("resume").toUpperCase(), com.lordalin.truco.utils.Tools.getString("cancel").toUpperCase());

        // Raises the modal above the map, badges and back button already on the stage.
        mGenericModal.toFront();
    }

    /**
     * Marks this screen as waiting to open a 1vs1 National Tour match. Value 7 selects the
     * GameplayScreen branch in processNewScreen.
     */
    protected void doResumeMatch(GameState state) {
        mScreen = 7;

        //load cards and texture in memory
        if (!AssetsHandler.getInstance().areRegionAssetsLoaded(mRegion) || !AssetsHandler.getInstance().areCardsLoaded() || !AssetsHandler.getInstance().areGameplayAssetsLoaded() || !AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(Speech.valueOf(mOpp.profile.speech)) || !AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(Speech.valueOf(mProfile.speech))) {
            mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);
            mLoadingModal.show(com.lordalin.truco.utils.Tools.getString("loading"));

            AssetsHandler.getInstance().loadRegionAssets(mRegion);
            AssetsHandler.getInstance().loadCardAssets();
            AssetsHandler.getInstance().loadGameplayGenericAssets();
            AssetsHandler.getInstance().loadSpecificVoiceAssets(Speech.valueOf(mOpp.profile.speech));
            AssetsHandler.getInstance().loadSpecificVoiceAssets(Speech.valueOf(Profile.getProfile().speech));
        }

        // Raised in both paths, so the flag is set even when every asset was already in memory.
        mLoadingResources = true;
    }

    //called each time the screen is shown
    private void addRegions() {
        // The root is emptied first so that repeated shows do not stack duplicate actors;
        // mBackgroundImage and mBackButton are reused and added back below.
        mStage.getRoot().clearChildren();

        Group rgroup = new Group();
        rgroup.addActor(mBackgroundImage);

        // Same horizontal offset as the constructor uses for the background, so each Region shape
        // lines up with the map art.
        float x = (mStage.getWidth() / 2f) - (mBackgroundImage.getWidth() * mMapScale) / 2f;


        //init regions
        mRegPat = new com.lordalin.truco.model.Region(rgroup, RegionEnum.PATAGONIA, mPixTexAtlas, mIsLandscape ? 0f : x, (mStage.getHeight() / 2f) - (mBackgroundImage.getHeight() * mMapScale) / 2f);
        com.lordalin.truco.model.Region regBue = new com.lordalin.truco.model.Region(rgroup, RegionEnum.BUENOS_AIRES, mPixTexAtlas, mIsLandscape ? 0f : x, (mStage.getHeight() / 2f) - (mBackgroundImage.getHeight() * mMapScale) / 2f);
        com.lordalin.truco.model.Region regCuy = new com.lordalin.truco.model.Region(rgroup, RegionEnum.CUYO, mPixTexAtlas, mIsLandscape ? 0f : x, (mStage.getHeight() / 2f) - (mBackgroundImage.getHeight() * mMapScale) / 2f);
        com.lordalin.truco.model.Region regMes = new com.lordalin.truco.model.Region(rgroup, RegionEnum.MESOPOTAMIA, mPixTexAtlas, mIsLandscape ? 0f : x, (mStage.getHeight() / 2f) - (mBackgroundImage.getHeight() * mMapScale) / 2f);
        com.lordalin.truco.model.Region regNor = new com.lordalin.truco.model.Region(rgroup, RegionEnum.NORTE, mPixTexAtlas, mIsLandscape ? 0f : x, (mStage.getHeight() / 2f) - (mBackgroundImage.getHeight() * mMapScale) / 2f);
        com.lordalin.truco.model.Region regMal = new com.lordalin.truco.model.Region(rgroup, RegionEnum.MALVINAS, mPixTexAtlas, mIsLandscape ? 0f : x, (mStage.getHeight() / 2f) - (mBackgroundImage.getHeight() * mMapScale) / 2f);


        // One callback is shared by all six regions. The cast expects each Region to pass its own
        // RegionEnum as the argument.
        Callback<Object> regionPlayCallback = new Callback<Object>() {

            @Override
            public void onCallback(Object arg) {
                com.lordalin.truco.utils.Tools.playGenericClick();
                RegionEnum re = (RegionEnum) arg;

                doRegionClick(re);
            }
        };

        mRegPat.callback = regionPlayCallback;
        regBue.callback = regionPlayCallback;
        regCuy.callback = regionPlayCallback;
        regMes.callback = regionPlayCallback;
        regNor.callback = regionPlayCallback;
        regMal.callback = regionPlayCallback;

        //add points panel image

        Image mPointsPanel = new Image(AssetsHandler.getInstance().findRegion("points_panel"));
        // setScale leaves getWidth and getHeight unscaled, so placement multiplies by 0.7. A 300
        // by 200 panel covers 210 by 140 and sits at x = stageWidth - 210 - 13 px, y = stageHeight
        // - 140 - 20 px.
        mPointsPanel.setScale(0.7f);
        mPointsPanel.setPosition(mStage.getWidth() - mPointsPanel.getWidth() * 0.7f - com.lordalin.truco.utils.Tools.getScreenPixels(13f), mStage.getHeight() - mPointsPanel.getHeight() * 0.7f - com.lordalin.truco.utils.Tools.getScreenPixels(20));


        if (mIsLandscape) {
            // Landscape uses wider margins: 30 px from the right and 50 px from the top.
            mPointsPanel.setPosition(mStage.getWidth() - mPointsPanel.getWidth() * 0.7f - com.lordalin.truco.utils.Tools.getScreenPixels(30), mStage.getHeight() - mPointsPanel.getHeight() * 0.7f - com.lordalin.truco.utils.Tools.getScreenPixels(50));
        }

        BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
        Label.LabelStyle ls = new Label.LabelStyle(font, Color.WHITE);

        Label labelP = new Label(com.lordalin.truco.utils.Tools.getString("total_points"), ls);
        labelP.setFontScale(0.7f);
        labelP.setAlignment(Align.center);
        // The title label spans the scaled panel area and is lifted 33 px, while the value label
        // below is dropped 17 px, so the two stack inside the panel.
        labelP.setBounds(mPointsPanel.getX(), mPointsPanel.getY() + com.lordalin.truco.utils.Tools.getScreenPixels(33), mPointsPanel.getWidth() * 0.7f, mPointsPanel.getHeight() * 0.7f);
        labelP.setWrap(true);

        // Medium and low density screens raise the title a further 5 or 10 px. High density keeps
        // the base offset.
        if (com.lordalin.truco.utils.Tools.isMedDensity()) {
            labelP.setY(labelP.getY() + com.lordalin.truco.utils.Tools.getScreenPixels(5f));
        } else if (com.lordalin.truco.utils.Tools.isLowDensity()) {
            labelP.setY(labelP.getY() + com.lordalin.truco.utils.Tools.getScreenPixels(10f));
        }

        // Read once per show, so the value reflects points earned before returning to this screen.
        int totalPoints = Profile.getProfile().getTotalLocalPoints();

        ls = new Label.LabelStyle(font, new Color(193f / 255f, 167f / 255f, 61f / 255f, 1f));
        mTotalPointsLabelValue = new Label(String.valueOf(totalPoints), ls);
        mTotalPointsLabelValue.setFontScale(0.8f);
        mTotalPointsLabelValue.setAlignment(Align.center);
        mTotalPointsLabelValue.setBounds(mPointsPanel.getX(), mPointsPanel.getY() - com.lordalin.truco.utils.Tools.getScreenPixels(17), mPointsPanel.getWidth() * 0.7f, mPointsPanel.getHeight() * 0.7f);
        mTotalPointsLabelValue.setWrap(true);

        if (com.lordalin.truco.utils.Tools.isMedDensity()) {
            // Medium and low density nudges for the value, 3 or 6 px, smaller than those for the
            // title.
            mTotalPointsLabelValue.setY(mTotalPointsLabelValue.getY() + com.lordalin.truco.utils.Tools.getScreenPixels(3f));
        } else if (com.lordalin.truco.utils.Tools.isLowDensity()) {
            mTotalPointsLabelValue.setY(mTotalPointsLabelValue.getY() + com.lordalin.truco.utils.Tools.getScreenPixels(6f));
        }


        //landscape mode
        if (mIsLandscape) {
            Image divider = new Image(AssetsHandler.getInstance().findRegion("map_divider"));


            // Scaling the whole group shrinks the background and every Region child together. The
            // width is set to the scaled size so the divider can be placed at its right edge.
            rgroup.setWidth(mBackgroundImage.getWidth() * mMapScale);
            rgroup.setX(0f);
            rgroup.setScale(mMapScale);

            Image bg = new Image(AssetsHandler.getInstance().findRegion("background_menu"));
            // The right-side backdrop is darkened to 40% brightness and made non-touchable so it
            // never blocks clicks meant for the boxes drawn above it.
            bg.setColor(0.4f, 0.4f, 0.4f, 1f);
            bg.setPosition(mStage.getWidth() - bg.getWidth(), (mStage.getHeight() / 2f) - (bg.getHeight() / 2f));
            bg.setTouchable(Touchable.disabled);

            // The divider overlaps the map's right edge, shifted 20 px to the right of where its
            // own width would end flush.
            divider.setPosition(rgroup.getWidth() - divider.getWidth() + com.lordalin.truco.utils.Tools.getScreenPixels(20), (mStage.getHeight() / 2f) - (divider.getHeight() / 2f));

            Image pole = new Image(AssetsHandler.getInstance().findRegion("guarda_long"));
            pole.setRotation(-90f);
            // After the -90 degree rotation about its origin, the image spans its height along x
            // and its width downward. Setting y to its width puts its lower end at 0, and x =
            // button center - height / 2 centers it under the back button.
            pole.setPosition(mBackButton.getX() + (mBackButton.getWidth() / 2f) - pole.getHeight() / 2f, pole.getWidth());

            bg.setTouchable(Touchable.disabled);
            pole.setTouchable(Touchable.disabled);

            // Add order decides draw order: backdrop, pole, map group, divider, then region boxes;
            // the points panel, back button and fragata group go on top.
            mStage.addActor(bg);
            mStage.addActor(pole);

            //add large regions boxes
            final TextureRegion reg = AssetsHandler.getInstance().findRegion("big_region_enum_box");
            // The first box sits 40 px below the top of the stage; each following box is placed
            // lower by the step below.
            float y = mStage.getHeight() - reg.getRegionHeight() - com.lordalin.truco.utils.Tools.getScreenPixels(40);

            final BitmapFont bighFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");
            Label.LabelStyle bigLabelStyle = new Label.LabelStyle(bighFont, Color.WHITE);

            BitmapFont regFont = AssetsHandler.getInstance().findBitmapFont("yanone");

            mStage.addActor(rgroup);
            mStage.addActor(divider);

            // One box per RegionEnum constant, in declaration order, from the top down.
            for (final RegionEnum region : RegionEnum.values()) {
                //temp image box
                Actor boxImage;

                // Unlock state is computed from the total local points. Enabled boxes become
                // ImageButtons with a pressed image and a click listener; locked boxes are plain
                // images with no listener.
                final boolean enabled = region.isEnabled(Profile.getProfile().getTotalLocalPoints());

                if (enabled) {
                    ImageButton ib = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("big_region_enum_box")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("big_region_enum_box_over")));
                    boxImage = ib;
                } else {
                    boxImage = new Image(AssetsHandler.getInstance().findRegion("big_region_enum_box_disabled"));
                }

                if (enabled) {
                    boxImage.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            com.lordalin.truco.utils.Tools.playGenericClick();
                            doRegionClick(region);
                        }
                    });
                }

                boxImage.setPosition(mStage.getWidth() / 2f - com.lordalin.truco.utils.Tools.getScreenPixels(120), y);

                // Each box is placed 1.5 box heights below the previous one: with a 100-high box,
                // y goes 940, 790, 640 and so on.
                y -= boxImage.getHeight() * 1.5;

                //region label
                Label regionTitle = new Label(region.text.toUpperCase(), bigLabelStyle);
                regionTitle.setWrap(true);
                regionTitle.setAlignment(Align.center);
                // The title covers the box exactly and is non-touchable, so clicks on the text
                // reach the box underneath.
                regionTitle.setBounds(boxImage.getX(), boxImage.getY(), boxImage.getWidth(), boxImage.getHeight());
                regionTitle.setTouchable(Touchable.disabled);

                mStage.addActor(boxImage);
                mStage.addActor(regionTitle);

                //region ranking box

                NinePatch np = new NinePatch(AssetsHandler.getInstance().findRegion("black_box"), (int) com.lordalin.truco.utils.Tools.getScreenPixels(10), (int) com.lordalin.truco.utils.Tools.getScreenPixels(10), (int) com.lordalin.truco.utils.Tools.getScreenPixels(10), (int) com.lordalin.truco.utils.Tools.getScreenPixels(10));

                TextButton.TextButtonStyle tbs = new TextButton.TextButtonStyle(new NinePatchDrawable(np), new NinePatchDrawable(np), new NinePatchDrawable(np), regFont);
                tbs.fontColor = Color.WHITE;

                if (enabled) {
                    // Unlocked regions show the player's rank for that region from RankingUtils,
                    // as "# rank".
                    int rank = RankingUtils.getRegionRank(region);
                    tbs.fontColor = new Color(252f / 255f, 176f / 255f, 59f / 255f, 1f);
                    final TextButton rankingButton = new TextButton("# " + rank, tbs);
                    rankingButton.setPosition(boxImage.getX() + boxImage.getWidth(), boxImage.getY() + boxImage.getHeight() / 2f - rankingButton.getHeight() / 2f);

                    // The badge is display-only; disabling touch keeps it from taking clicks.
                    rankingButton.setTouchable(Touchable.disabled);

                    mStage.addActor(rankingButton);
                } else {
                    regionTitle.setColor(Color.GRAY);
                    //lock

                    Image bl = new Image(AssetsHandler.getInstance().findRegion("lock_big"));
                    // The lock icon straddles the left edge of the box, half outside plus another
                    // 10 units, and is centered vertically on it.
                    bl.setPosition(boxImage.getX() - bl.getWidth() / 2f - 10f, boxImage.getY() + boxImage.getHeight() / 2f - bl.getHeight() / 2f);

                    // Points still needed: with a limit of 500 and 320 points, the badge reads the
                    // localized "in" word, 180, then the "pts" word.
                    int points = region.limit - Profile.getProfile().getTotalLocalPoints();
                    final TextButton rankingButton = new TextButton(LanguagesManager.getInstance().getString("in") + " " + points + " " + com.lordalin.truco.utils.Tools.getString("pts"), tbs);
                    rankingButton.setPosition(boxImage.getX() + boxImage.getWidth(), boxImage.getY() + boxImage.getHeight() / 2f - rankingButton.getHeight() / 2f);


                    mStage.addActor(rankingButton);

                    mStage.addActor(bl);

                    rankingButton.setTouchable(Touchable.disabled);
                    bl.setTouchable(Touchable.disabled);
                }


            }
        } else {
            // Portrait adds only the unscaled map group, without the backdrop, divider or region
            // column.
            mStage.addActor(rgroup);
        }

        // The panel and its two labels are grouped and added after the map, so they draw over it.
        Group pointGroup = new Group();
        pointGroup.addActor(mPointsPanel);
        pointGroup.addActor(labelP);
        pointGroup.addActor(mTotalPointsLabelValue);

        mStage.addActor(pointGroup);

        mStage.addActor(mBackButton);

        ImageButton fragata = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("fragata")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("fragata_over")));
        fragata.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                com.lordalin.truco.utils.Tools.playGenericClick();

                //check if there is a 2vs2 match in background, if so then load that, else...
                GameState2vs2 game = GameState2vs2.obtain();
                if (game != null) {
                    resumeMatch2vs2(game);
                } else {
                    doFragataClick();
                }
            }
        });

        // Placed from the scaled map width minus the scaled button width and a 35 px margin, at
        // the vertical middle of Patagonia plus 80 px.
        fragata.setPosition(mBackgroundImage.getWidth() * mMapScale - fragata.getWidth() * mMapScale - com.lordalin.truco.utils.Tools.getScreenPixels(35), mRegPat.getY() + mRegPat.getHeight() * mMapScale / 2f + com.lordalin.truco.utils.Tools.getScreenPixels(80));

        Group f = new Group();
        f.addActor(fragata);


        if (mIsLandscape) {
            // The wrapper group gets the map scale so the fragata shrinks with the map. The 200
            // and 140 px shifts are in the group's unscaled coordinates.
            f.setScale(mMapScale);
            fragata.setX(fragata.getX() + com.lordalin.truco.utils.Tools.getScreenPixels(200f));
            fragata.setY(fragata.getY() + com.lordalin.truco.utils.Tools.getScreenPixels(140f));
        }

        //add fragata boxes
        addFragataBoxes(rgroup, fragata);

        mStage.addActor(f);

        // The fragata group was added after the back button, so the button is raised again to stay
        // on top.
        mBackButton.toFront();
    }

    /**
     * Looks up the partner and both opponents from the saved ids to name them in the prompt.
     * Resume leads to doResumeMatch2vs2; cancel only closes the modal.
     */
    protected void resumeMatch2vs2(final GameState2vs2 game) {
        mGenericModal = new GenericModal(mStage);
        mGenericModal.positiveCallback = new Callback<Object>() {

            @Override
            public void onCallback(Object arg) {
                mGenericModal.close();

                doResumeMatch2vs2(game);
            }
        };
        mGenericModal.negativeCallback = new Callback<Object>() {

            @Override
            public void onCallback(Object arg) {
                mGenericModal.close();
            }
        };

        User partner = DatabaseService.getPlayer(game.partnerId);
        User oppRight = DatabaseService.getPlayer(game.oppRightId);
        User oppLeft = DatabaseService.getPlayer(game.oppLeftId);

        String body = com.lordalin.truco.utils.Tools.getString("modal_resume_match_2vs2", partner.profile.name, oppRight.profile.name, oppLeft.profile.name);

        mGenericModal.show(com.lordalin.truco.utils.Tools.getString("modal_resume_match_title"), body, com.lordalin.truco.utils.Tools.getString("resume").toUpperCase(), com.lordalin.truco.utils.Tools.getString("cancel").toUpperCase());

        mGenericModal.toFront();
    }

    /**
     * mScreen 13 opens Gameplay2vs2Screen. The region is always CUYO for 2vs2, and the local
     * player is a new User with id 100000, as in a new match (Ranking2vs2Screen).
     */
    protected void doResumeMatch2vs2(GameState2vs2 state2vs) {
        // The local player is a fresh User, placed first in the list.
        User mUser = new User();
        mUser.id = 100000;

        mScreen = 13;
        mRegion = RegionEnum.CUYO;

        mUsers = new ArrayList<>();

        Pair opp = DatabaseService.getPair(state2vs.oppLeftId, state2vs.oppRightId);
        User partner = DatabaseService.getPlayer(state2vs.partnerId);

        // The list alternates the two sides: local player, first opponent, partner, second
        // opponent. Gameplay2vs2Screen receives the list in this order.
        mUsers.add(mUser);
        mUsers.add(opp.playerOne);

        mUsers.add(partner);
        mUsers.add(opp.playerTwo);

        // Same missing-asset check as the 1vs1 resume, but it tests the voice set of all four
        // users, and the loop below queues the voices of every user in the list.
        if (!AssetsHandler.getInstance().areRegionAssetsLoaded(mRegion) || !AssetsHandler.getInstance().areCardsLoaded() || !AssetsHandler.getInstance().areGameplayAssetsLoaded() || !AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(Speech.valueOf(mUsers.get(0).profile.speech)) || !AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(Speech.valueOf(mUsers.get(1).profile.speech)) || !AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(Speech.valueOf(mUsers.get(2).profile.speech)) || !AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(Speech.valueOf(mUsers.get(3).profile.speech))) {
            mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);
            mLoadingModal.show(com.lordalin.truco.utils.Tools.getString("loading"));

            AssetsHandler.getInstance().loadRegionAssets(mRegion);
            AssetsHandler.getInstance().loadCardAssets();
            AssetsHandler.getInstance().loadGameplayGenericAssets();
            for (User u : mUsers) {
                AssetsHandler.getInstance().loadSpecificVoiceAssets(Speech.valueOf(u.profile.speech));
            }
        }

        // As in doResumeMatch, the flag is raised whether or not anything was queued.
        mLoadingResources = true;
    }

    /**
     * Any saved single match wins over the clicked region: the resume prompt then uses the saved
     * game's region, and re is used only for logging and for RankingScreen.
     */
    protected void doRegionClick(RegionEnum re) {
        LogUtil.i("clicked region!!!!!: " + re.text);

        //check if there is a match in progress
        GameState state = GameState.obtain();
        if (state != null) {
            resumeMatch(state);
        } else {
            ScreenManager.getInstance().pushScreen(new RankingScreen(re));
        }
    }

    protected void doFragataClick() {
        // A locked fragata shows a one-button blocked modal. When unlocked, the player either
        // picks a partner first or goes straight to Ranking2vs2Screen.
        if (com.lordalin.truco.utils.Tools.isFragataLibertadEnabled(mProfile)) {
            final Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
            // -1 is the default when no partner was ever saved, and 0 is also treated as no
            // partner.
            int savedPartnerId = prefs.getInteger("prefs_2vs2_partner", -1);
            if (savedPartnerId == -1 || savedPartnerId == 0) {
                //open modal to choose partner
                final CPUSelectPlayerModal m = new CPUSelectPlayerModal(mStage);
                // Choosing a CPU in the list opens a confirmation. Only its positive callback
                // closes both modals, stores the partner and opens the ranking screen.
                m.clickCallback = new Callback<Object>() {

                    @Override
                    public void onCallback(Object arg) {
                        final CPU cpu = (CPU) arg;

                        mGenericModal = new GenericModal(mStage);
                        mGenericModal.positiveCallback = new Callback<Object>() {

                            @Override
                            public void onCallback(Object arg) {
                                mGenericModal.close();
                                m.close();
                                // The partner id is flushed to prefs before
                                // Tools.savePartnerInRedis is called, so the next fragata click
                                // skips this selection.
                                prefs.putInteger("prefs_2vs2_partner", cpu.id);
                                prefs.flush();

                                Tools.savePartnerInRedis(cpu.id);

                                //enter the 2vs2 screen
                                ScreenManager.getInstance().pushScreen(new Ranking2vs2Screen());
                            }
                        };

                        // Title and body keys end in the partner's gender, lower-cased, so each
                        // gender has its own text; the body also includes the partner's name.
                        mGenericModal.show(com.lordalin.truco.utils.Tools.getString("modal_select_partner_confirm_title_" + cpu.profile.gender.toLowerCase()), com.lordalin.truco.utils.Tools.getString("modal_select_partner_confirm_body_" + cpu.profile.gender.toLowerCase(), cpu.profile.name), com.lordalin.truco.utils.Tools.getString("ok"), com.lordalin.truco.utils.Tools.getString("cancel"));
                    }
                };

                m.show();
            } else {
                //enter the 2vs2 screen
                ScreenManager.getInstance().pushScreen(new Ranking2vs2Screen());
            }
        } else {
            mGenericModal = new GenericModal(mStage);

            // With no positive callback, the OK button only dismisses the modal.
            mGenericModal.positiveCallback = null;

            mGenericModal.show(com.lordalin.truco.utils.Tools.getString("modal_fragata_blocked_title"), com.lordalin.truco.utils.Tools.getString("modal_fragata_blocked_body"), com.lordalin.truco.utils.Tools.getString("ok"));
        }
    }

    /**
     * Adds the decoration under the fragata to the map group j. When the fragata is unlocked this
     * is a sign with the fragata rank; when locked it is a grey "FRAGATA" label with a lock icon.
     */
    private void addFragataBoxes(Group j, ImageButton fragata) {
        boolean enableFragata2vs2 = com.lordalin.truco.utils.Tools.isFragataLibertadEnabled(mProfile);

        BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone_50");

        if (enableFragata2vs2) {
            Image fragata2 = new Image(AssetsHandler.getInstance().findRegion("fragata_sign"));
            fragata2.setTouchable(Touchable.disabled);
            // The sign hangs below the button, 35 px in from its left edge, overlapping it by 5
            // px.
            fragata2.setPosition(fragata.getX() + com.lordalin.truco.utils.Tools.getScreenPixels(35), fragata.getY() - fragata2.getHeight() + com.lordalin.truco.utils.Tools.getScreenPixels(5));


            Label.LabelStyle ls = new Label.LabelStyle(font, new Color(252f / 255f, 176f / 255f, 59f / 255f, 1f));
            // Rank from RankingUtils, drawn at half scale in the same colour as the region rank
            // badges, offset 2 px left and 19 px down from the sign's bounds.
            int rank = com.lordalin.truco.utils.RankingUtils.getFragataRank();
            Label label = new Label("# " + rank, ls);
            label.setTouchable(Touchable.disabled);

            label.setFontScale(0.5f);
            label.setAlignment(Align.center);
            label.setBounds(fragata2.getX() - com.lordalin.truco.utils.Tools.getScreenPixels(2), fragata2.getY() - com.lordalin.truco.utils.Tools.getScreenPixels(19), fragata2.getWidth(), fragata2.getHeight());
            label.setWrap(true);

            //the fragata sign
            j.addActor(fragata2);
            //the text on the sign
            j.addActor(label);

        } else {
            //add lock
            Image l = new Image(AssetsHandler.getInstance().findRegion("lock"));
            j.addActor(l);

            Label.LabelStyle ls = new Label.LabelStyle(font, new Color(77f / 255f, 77f / 255f, 77f / 255f, 1f));
            Label label = new Label("FRAGATA", ls);
            label.setTouchable(Touchable.disabled);

            label.setFontScale(0.6f);

            label.setPosition(l.getX(), l.getY() + l.getHeight());

            // The label's final spot is 65 px right of the fragata and just below it. It is placed
            // before the lock, because the lock's position depends on the label's width.
            label.setPosition(fragata.getX() + com.lordalin.truco.utils.Tools.getScreenPixels(65), fragata.getY() - label.getHeight() + com.lordalin.truco.utils.Tools.getScreenPixels(20));

            // The lock is centered under the label, shifted 25 px left, and overlaps the label's
            // bottom by 5 px.
            l.setPosition(label.getX() + label.getWidth() / 2f - l.getWidth() / 2f - com.lordalin.truco.utils.Tools.getScreenPixels(25), label.getY() - l.getHeight() + com.lordalin.truco.utils.Tools.getScreenPixels(5));

            j.addActor(label);
        }
    }

    @Override
    public void render(float delta) {
        //clear the background buffer
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        mStage.act(delta);

        //draw the stage
        mStage.draw();

        checkNotificactions(delta);

        super.render(delta);
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void hide() {
    }

    @Override
    public void show() {
        //called when current screen changes from some other screen to this screen
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));

        // The full layout is rebuilt on every show, for example after returning from a match, so
        // unlock states, ranks and total points are read again.
        addRegions();

    }


    /*
     * check if the new characters modal should show or not based on values in prefs
     */
    private void checkNewCharactersModal() {
        final Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
        // Defaults to true, so the modal would show unless one of the paths below has cleared it.
        boolean showModal = prefs.getBoolean("prefs_chars_modal", true);

        // On a first run both flags are cleared and no modal appears, so the question is never
        // asked on a fresh install.
        if (prefs.getBoolean("prefs_first_time", false)) {
            prefs.putBoolean("prefs_first_time", false);
            prefs.putBoolean("prefs_chars_modal", false);
            prefs.flush();
            return;
        } else {
            if (showModal) {
                showCharsModal();
            }
        }
    }

    /**
     * Open the chars modal.
     */
    private void showCharsModal() {
        final Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
        mGenericModal = new GenericModal(mStage);
        // The flag is cleared and flushed before the modal opens, so the question is asked at most
        // once even if neither button is pressed.
        prefs.putBoolean("prefs_chars_modal", false);
        prefs.flush();

        mGenericModal.positiveCallback = new Callback<Object>() {

            @Override
            public void onCallback(Object arg) {
                mGenericModal.close();

                // Yes loads the new character set and records that in prefs; No loads the old set.
                // Both then replace this screen with a new RegionsScreen built from scratch.
                DatabaseService.setupInPrefs();
                prefs.putBoolean("prefs_new_chars_loaded", true);
                prefs.flush();

                ScreenManager.getInstance().changeScreen(new RegionsScreen());
            }
        };

        mGenericModal.negativeCallback = new Callback<Object>() {

            @Override
            public void onCallback(Object arg) {
                mGenericModal.close();
                DatabaseService.setupInPrefsOld();
                ScreenManager.getInstance().changeScreen(new RegionsScreen());
            }
        };

        // The modal cannot be dismissed without an answer, since the only ways out are the yes and
        // no callbacks.
        mGenericModal.setCancelable(false);

        mGenericModal.show(com.lordalin.truco.utils.Tools.getString("modal_help_new_chars_title"), com.lordalin.truco.utils.Tools.getString("modal_help_new_chars_body"), com.lordalin.truco.utils.Tools.getString("yes").toUpperCase(), com.lordalin.truco.utils.Tools.getString("no").toUpperCase());
    }

    private void checkEnglishVoicesModal() {
        final Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
        boolean showEnglishModal = prefs.getBoolean("prefs_english_voices_modal", true);

        // Shown only once Malvinas is available and the flag is still unset, and the flag is
        // cleared before showing, so the help appears a single time.
        if (RegionEnum.isMalvinasAvailable() && showEnglishModal) {
            prefs.putBoolean("prefs_english_voices_modal", false);
            prefs.flush();
            //show help modal
            mGenericModal = new GenericModal(mStage);
            mGenericModal.positiveCallback = null;
            mGenericModal.negativeCallback = null;
            mGenericModal.show(com.lordalin.truco.utils.Tools.getString("modal_help_english_voices_title"), com.lordalin.truco.utils.Tools.getString("modal_help_english_voices_body"), com.lordalin.truco.utils.Tools.getString("ok"));
        }

    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void resume() {
        super.resume();
    }

    @Override
    public void dispose() {
        // Disposes the stage and its actors' resources; the region atlas is not disposed here.
        mStage.dispose();
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        // Back closes the first open layer it finds: the friend request modal, then the current
        // GenericModal, and otherwise pops the screen. It returns true so the key is consumed.
        if (keycode == Keys.BACK) {
            //first close if we have the friend request modal open
            Actor m = mStage.getRoot().findActor("friend_request_modal");
            if (m != null && m.isVisible()) {
                m.setVisible(false);

                return true;
            }

            if (mGenericModal != null && mGenericModal.isShowing()) {
                mGenericModal.close();
            } else {
                ScreenManager.getInstance().popScreen();
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int smallCardId, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int smallCardId, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int smallCardId) {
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
    public void showFriendRequest(Profile profile) {
        Tools.showFriendRequestModal(this, mStage, null, profile);
    }

    @Override
    public void showTournyFriendRequest(Profile profile) {
        Tools.showTournyFriendRequestModal(this, mStage, mLoadingModal, profile);
    }

    @Override
    public void processNewScreen() {
        // The loading modal exists only if a resume found missing assets, hence the null check.
        if (mLoadingModal != null) {
            mLoadingModal.close();
        }

        SoundsPlayer.getInstance().pauseMenuMusic();

        // 7 comes from doResumeMatch and 13 from doResumeMatch2vs2. Any other value pushes
        // nothing, though the loading modal is still closed and the menu music still paused.
        switch (mScreen) {
            case 7: {
                // The local side is a new User, matching the fresh User built for 2vs2.
                ScreenManager.getInstance().pushScreen(new GameplayScreen(new User(), mOpp, Mode.NATIONAL_TOUR, mRegion, true));
            }
            break;

            case 13: {
                ScreenManager.getInstance().pushScreen(new Gameplay2vs2Screen(mUsers, Mode.TWOVSTWO_TOUR, mRegion, true, null));
            }
            break;
        }
    }

    @Override
    public void cancelFriendRequest(Profile profile) {
        Tools.cancelFriendRequest(mStage, profile);
    }
}
