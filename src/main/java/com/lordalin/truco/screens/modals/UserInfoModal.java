/*
 * Builds a modal on a scene2d Stage that shows a player's profile: name, avatar, points, rank,
 * efficiency, game counts, level badge, game-rule labels and up to three buttons. The constructor
 * creates every actor once and adds them to a hidden group above a half-transparent overlay. The
 * show overloads and showTourny then fill the shared labels and make the group visible, and close
 * hides it again. Each button click goes to a public callback, or closes the modal when that
 * callback is null. The rank is fetched on a background thread and written back on the render
 * thread.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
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
import com.badlogic.gdx.utils.ObjectMap;
import com.lordalin.truco.model.Level;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.Rank;
import com.lordalin.truco.model.TournamentData;
import com.lordalin.truco.model.User;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.RankUtils;
import com.lordalin.truco.utils.Tools;

public class UserInfoModal {
    /**
     * Set to true by show and showTourny and to false by close; it does not track the Facebook
     * picture modal, which isFbShowing reports separately.
     */
    private boolean mIsShowing;

    private final Image bkgImage;
    private Group mModal;
    private Group mModalGroup;
    private Label mLabelTitle;
    private Label mPointsDynapicLabel;
    private Label mRankDynamicLabel;
    private Label mEfficiencyDynamicLabel;
    private Label mPlayedDynapicLabel;
    private Label mWonDynamicLabel;
    private Label mAbandonedDynamicLabel;
    /**
     * X positions where each value label starts, right after its caption. showTourny offsets the
     * labels from these stored values rather than from their current x, so repeated calls land in
     * the same place instead of drifting.
     */
    private float initXPointsDyn;
    private float initXPlayedDyn;
    private float initXWonDyn;
    private float initXAbandonedDyn;

    /**
     * Left edge of the right-hand column. Both show methods move the flor and game-points labels
     * back to it before any denounce shift is applied.
     */
    private float mInitX;
    private Label mFlorLabel;
    private Label mGamePointsLabel;
    public Image mImageAvatar;

    private Stage mStage;

    /**
     * Each callback is invoked with null. When a callback is null its button just calls close();
     * when it is set, the callback must close the modal itself if that is wanted.
     */
    public Callback<Object> positiveCallback;
    public Callback<Object> middleCallback;
    public Callback<Object> negativeCallback;
    public Callback<Object> denounceCallback;

    private TextButton mPositiveButton;
    private TextButton mNegativeButton;
    private TextButton mNeutralButton;
    private ImageButton mWarningImage;
    private Label mDenounceLabel;

    private Profile mProfile;
    private FbImageModal mFbImageModal;
    private Label mLevelLabel;
    /**
     * Bottom-left corner that centres the scaled modal on the stage. For example, on a 1080-wide
     * stage with a 900-wide background at landscape scale .8, the drawn width is 720, so x = 540 -
     * 360 = 180.
     */
    private float modalX;
    public float modalY;
    private Level mLevel;
    /**
     * Kept as a field because updateButtons rebuilds all three buttons with this smaller style
     * long after construction.
     */
    private final TextButton.TextButtonStyle mStyleSmallButton;

    public UserInfoModal(Stage stage){
        mStage = stage;
        bkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
        // Although named yCenter, this value is used as the x of the left column of captions and
        // as the base x of the picture frame.
        float yCenter = Tools.getScreenPixels(75);
        mStyleSmallButton = new TextButton.TextButtonStyle();
        mStyleSmallButton.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("small_modal_button"));
        mStyleSmallButton.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("small_modal_button_over"));
        mStyleSmallButton.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_37");

        // Landscape screens draw the whole modal at 80% size. Every child position below is still
        // computed in unscaled modal coordinates.
        float factorScale = 1f;

        if (Tools.isLandscape()) {
            factorScale = .8f;
        }

        //Posicionar Modal
        modalX = mStage.getWidth()/2 - (bkgImage.getWidth() * factorScale)/2;
        modalY = mStage.getHeight()/2 - (bkgImage.getHeight() * factorScale)/2;

        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        // The group takes the unscaled background size, so mModal.getWidth()/getHeight() in the
        // layout code refer to the full-size body.
        mModal.setWidth(bkgImage.getWidth());
        mModal.setHeight(bkgImage.getHeight());

        mModalGroup = new Group();
        // Covers the whole stage with 50% black behind the modal body; it is added to the outer
        // group first, so it draws underneath mModal.
        OverlayerActor bkgOverlayer = new OverlayerActor(
                0,0,
                mStage.getWidth(),
                mStage.getHeight(), new Color(0,0,0,0.5f));

        BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
        Label.LabelStyle style = new Label.LabelStyle(font, new Color(220 / 255f, 111 / 255f, 34 / 255f, 1));
        mLabelTitle = new Label("", style);
        mLabelTitle.setAlignment(Align.center);
        mLabelTitle.setBounds(
                Tools.getScreenPixels(240),
                (mModal.getHeight() / 2) - Tools.getScreenPixels(110),
                mModal.getWidth() - Tools.getScreenPixels(280),
                mModal.getHeight() );
        mLabelTitle.setWrap(true);
        mLabelTitle.setFontScale(.7f);
        // The title's bounds span the whole modal height, so it is made untouchable; otherwise it
        // could catch clicks meant for actors added before it, such as the picture frame.
        mLabelTitle.setTouchable(Touchable.disabled);

        Image marcoFoto = new Image(AssetsHandler.getInstance().findRegion("picture_frame_square"));
        marcoFoto.setPosition(
                (yCenter - Tools.getScreenPixels(10)),
                (mModal.getHeight() - marcoFoto.getHeight())  - Tools.getScreenPixels(25));

        marcoFoto.setRotation(-3.5f);
        marcoFoto.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // mProfile is set by show/showTourny, and the group is invisible until then, so
                // this only runs once a profile has been assigned. Each click creates a new
                // FbImageModal, and closeFb only reaches the latest one.
                if(mProfile.hasFacebook()){
                    mFbImageModal = new FbImageModal(mStage);
                    mFbImageModal.show(mProfile.facebookId);
                    mFbImageModal.toFront();
                }
            }
        });

        // Added before the frame, so the slightly rotated frame draws over the avatar's edges.
        mImageAvatar = new Image(AssetsHandler.getInstance().findRegion("default_man"));
        mImageAvatar.setScale(.82f);
        mImageAvatar.setPosition(
                (marcoFoto.getX() + Tools.getScreenPixels(10)),
                marcoFoto.getY());

        BitmapFont fontDinamicPoints = AssetsHandler.getInstance().findBitmapFont("yanone_50");
        Label.LabelStyle styleDinamicPoints = new Label.LabelStyle(fontDinamicPoints, Color.WHITE);

        Label puntosLabel = new Label(Tools.getString("points") + ":", styleDinamicPoints);
        // Named so that showTourny can find this caption with findActor and relabel it; the
        // played, won and abandoned captions are named for the same reason.
        puntosLabel.setName("pointsLabel");
        puntosLabel.setAlignment(Align.left);
        puntosLabel.setPosition(
                (yCenter),
                (marcoFoto.getY() - Tools.getScreenPixels(80)));

        Label rankingLabel = new Label(Tools.getString("ranking_short") + ":", styleDinamicPoints);
        rankingLabel.setAlignment(Align.left);
        rankingLabel.setPosition(
                (yCenter),
                (puntosLabel.getY() - puntosLabel.getHeight() - Tools.getScreenPixels(10)));

        Label efficiencyLabel = new Label(Tools.getString("efficiency_shorter")+ ":", styleDinamicPoints);
        efficiencyLabel.setAlignment(Align.left);
        efficiencyLabel.setPosition(
                (yCenter),
                (rankingLabel.getY() - rankingLabel.getHeight() - Tools.getScreenPixels(10)));

        // On low-density screens the third row is raised by 20 pixels; the abandoned caption
        // copies this y later, so both third-row captions move together.
        if(Tools.isLowDensity()){
            efficiencyLabel.setY(efficiencyLabel.getY() + Tools.getScreenPixels(20));
        }

        Label.LabelStyle styleDinamicPointsBlue = new Label.LabelStyle(fontDinamicPoints, new Color(222 / 255f, 123 / 255f, 60 / 255f, 1));

        // Value x equals caption x plus the caption's width plus a 10-pixel gap, so the value
        // follows the translated caption text whatever its length.
        initXPointsDyn = puntosLabel.getX() + puntosLabel.getWidth() + Tools.getScreenPixels(10);
        // "22" is only a placeholder; every show path overwrites these value labels.
        mPointsDynapicLabel = new Label("22", styleDinamicPointsBlue);
        mPointsDynapicLabel.setPosition((initXPointsDyn), puntosLabel.getY());
        mPointsDynapicLabel.setWidth(Tools.getScreenPixels(100));

        mRankDynamicLabel = new Label("22", styleDinamicPointsBlue);
        mRankDynamicLabel.setPosition(rankingLabel.getX() + rankingLabel.getWidth() + Tools.getScreenPixels(10), rankingLabel.getY());
        mRankDynamicLabel.setWidth(Tools.getScreenPixels(200));

        mEfficiencyDynamicLabel = new Label("22", styleDinamicPointsBlue);
        mEfficiencyDynamicLabel.setPosition(efficiencyLabel.getX() + efficiencyLabel.getWidth() + Tools.getScreenPixels(10), efficiencyLabel.getY());
        mEfficiencyDynamicLabel.setWidth(Tools.getScreenPixels(100));

        Label jugadasLabel = new Label(Tools.getString("played") + ":", styleDinamicPoints);
        jugadasLabel.setName("playedLabel");
        jugadasLabel.setAlignment(Align.left);
        // The right column starts 10 pixels past the modal's horizontal middle, and its three rows
        // reuse the y of the left column's rows.
        jugadasLabel.setPosition(
                ((mModal.getWidth() / 2) + Tools.getScreenPixels(10)),
                puntosLabel.getY());

        Label ganadorLabel = new Label(Tools.getString("won") + ":", styleDinamicPoints);
        ganadorLabel.setName("wonLabel");
        ganadorLabel.setAlignment(Align.left);
        ganadorLabel.setPosition(
                (jugadasLabel.getX()),
                rankingLabel.getY());

        Label abandonadoLabel = new Label(Tools.getString("abandoned") + ":", styleDinamicPoints);
        abandonadoLabel.setName("abandonedLabel");
        abandonadoLabel.setAlignment(Align.left);
        abandonadoLabel.setPosition(
                (jugadasLabel.getX()),
                efficiencyLabel.getY());

        mPlayedDynapicLabel = new Label("22", styleDinamicPointsBlue);
        initXPlayedDyn = jugadasLabel.getX() + jugadasLabel.getWidth() + Tools.getScreenPixels(10);
        mPlayedDynapicLabel.setPosition((initXPlayedDyn), jugadasLabel.getY());
        mPlayedDynapicLabel.setWidth(Tools.getScreenPixels(100));

        mWonDynamicLabel = new Label("22", styleDinamicPointsBlue);
        initXWonDyn = ganadorLabel.getX() + ganadorLabel.getWidth() + Tools.getScreenPixels(10);
        mWonDynamicLabel.setPosition((initXWonDyn), ganadorLabel.getY());
        mWonDynamicLabel.setWidth(Tools.getScreenPixels(100));

        mAbandonedDynamicLabel = new Label("22", styleDinamicPointsBlue);
        initXAbandonedDyn = abandonadoLabel.getX() + abandonadoLabel.getWidth() + Tools.getScreenPixels(10);
        mAbandonedDynamicLabel.setPosition((initXAbandonedDyn), abandonadoLabel.getY());
        mAbandonedDynamicLabel.setWidth(Tools.getScreenPixels(100));

        BitmapFont fontLevel = AssetsHandler.getInstance().findBitmapFont("yanone_bold_37");
        Label.LabelStyle styleLevel = new Label.LabelStyle(fontLevel, Color.WHITE);
        mLevelLabel = new Label("", styleLevel);
        mLevelLabel.setAlignment(Align.center);
        mLevelLabel.setWrap(true);
        // The level label spans a full modal-sized box shifted left and down, and is centred in
        // it, so its text lands near the level badge; it is untouchable because that box covers
        // most of the modal.
        mLevelLabel.setBounds(
                -Tools.getScreenPixels(178),
                -Tools.getScreenPixels(40),
                mModal.getWidth() ,
                mModal.getHeight());
        mLevelLabel.setTouchable(Touchable.disabled);

        if(Tools.isLowDensity()){
            mLevelLabel.setY(mLevelLabel.getY() + Tools.getScreenPixels(5));
        }

        mFlorLabel = new Label(Tools.getString("with") + " flor", styleDinamicPointsBlue);
        mInitX = jugadasLabel.getX();
        mFlorLabel.setPosition(
                (mInitX),
                (mModal.getHeight() / 2) - Tools.getScreenPixels(120));

        // Sits just under the flor label; both are repositioned on every show, because
        // enableDenounce and showDenounce shift them left.
        mGamePointsLabel = new Label(Tools.getString("to") + " 15", styleDinamicPointsBlue);
        mGamePointsLabel.setPosition(
                (mFlorLabel.getX()),
                (mFlorLabel.getY() - mGamePointsLabel.getHeight() - 1));

        Image separador = new Image(AssetsHandler.getInstance().findRegion("separator"));
        // The separator is stretched 1.5 times horizontally from its left edge, so centering uses
        // the scaled width. For example, a 400-wide image becomes 600, giving x = 450 - 300 = 150
        // in a 900-wide modal.
        separador.setScaleX(1.5f);
        separador.setPosition(
                (mModal.getWidth() / 2) - ((separador.getWidth() * 1.5f) / 2),
                (mModal.getHeight() / 2) - separador.getHeight() / 2 + Tools.getScreenPixels(5));
        if(Tools.isLowDensity()){
            separador.setY(separador.getY() - Tools.getScreenPixels(20));
        }

        TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle();
        textButtonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
        textButtonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
        textButtonStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");

        // Button captions start empty and are set by show; positions are also set there, depending
        // on whether a negative button is shown.
        mPositiveButton = new TextButton("", textButtonStyle);
        mPositiveButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(positiveCallback == null){
                    close();
                    return;
                }
                positiveCallback.onCallback(null);
            }
        });

        mNegativeButton = new TextButton("", textButtonStyle);
        mNegativeButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(negativeCallback == null){
                    close();
                    return;
                }

                negativeCallback.onCallback(null);
            }
        });

        // The neutral button stays hidden after show and only becomes visible through
        // updateButtons.
        mNeutralButton = new TextButton(LanguagesManager.getInstance().getString("restore"), textButtonStyle);
        mNeutralButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(middleCallback == null){
                    close();
                    return;
                }

                middleCallback.onCallback(null);
            }
        });

        mWarningImage = new ImageButton(
                new TextureRegionDrawable(new TextureRegion(AssetsHandler.getInstance().findRegion("warning"))),
                new TextureRegionDrawable(new TextureRegion(AssetsHandler.getInstance().findRegion("warning_over"))));
        // Hidden until show is called with enableDenounce or showDenounce is called. It sits at
        // the right edge, level with the game-points row.
        mWarningImage.setVisible(false);
        mWarningImage.setPosition(
                (mModal.getWidth() - mWarningImage.getWidth()) - Tools.getScreenPixels(55),
                (mGamePointsLabel.getY() - Tools.getScreenPixels(5)));
        mWarningImage.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(denounceCallback == null){
                    close();
                    return;
                }
                denounceCallback.onCallback(null);
            }
        });

        BitmapFont blockFont = AssetsHandler.getInstance().findBitmapFont("yanone");
        Label.LabelStyle blockStyle = new Label.LabelStyle(blockFont, Color.WHITE);
        mDenounceLabel = new Label(Tools.getString("denounce"), blockStyle);
        mDenounceLabel.setVisible(false);
        // Centres the label on the warning icon, then nudges it 23 pixels right; it is untouchable
        // so clicks pass through to the icon.
        mDenounceLabel.setPosition(
                (mWarningImage.getX() + mWarningImage.getWidth() / 2) - mDenounceLabel.getWidth() / 2 + Tools.getScreenPixels(23),
                mWarningImage.getY() + mWarningImage.getHeight() / 2 - mDenounceLabel.getHeight() / 2);
        mDenounceLabel.setTouchable(Touchable.disabled);

        //Boton de cerrar.
        ImageButton buttonClose = new ImageButton(
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close_two")),
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close_two_over")));
        buttonClose.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });
        buttonClose.setName("close_image");
        // Shown or hidden through showClose/hideClose, which find it by the name set above.
        buttonClose.setPosition(
                mModal.getWidth() - (buttonClose.getWidth()),
                mModal.getHeight() - Tools.getScreenPixels(70));
        buttonClose.setVisible(false);

        mNeutralButton.setVisible(false);

        // The order of addActor is the draw and hit order: the background first, the avatar under
        // the frame, then labels, and the buttons and close button last, on top.
        mModal.addActor(bkgImage);
        mModal.addActor(mImageAvatar);
        mModal.addActor(marcoFoto);
        mModal.addActor(mLabelTitle);
        mModal.addActor(puntosLabel);
        mModal.addActor(rankingLabel);
        mModal.addActor(efficiencyLabel);
        mModal.addActor(mEfficiencyDynamicLabel);
        mModal.addActor(mPointsDynapicLabel);
        mModal.addActor(mRankDynamicLabel);
        mModal.addActor(jugadasLabel);
        mModal.addActor(ganadorLabel);
        mModal.addActor(abandonadoLabel);
        mModal.addActor(mPlayedDynapicLabel);
        mModal.addActor(mWonDynamicLabel);
        mModal.addActor(mAbandonedDynamicLabel);
        mModal.addActor(mFlorLabel);
        mModal.addActor(mGamePointsLabel);
        mModal.addActor(mWarningImage);
        mModal.addActor(mDenounceLabel);
        mModal.addActor(mLevelLabel);
        mModal.addActor(separador);
        mModal.addActor(mPositiveButton);
        mModal.addActor(mNegativeButton);
        mModal.addActor(mNeutralButton);
        mModal.addActor(buttonClose);

        // Scaling is applied after the children are laid out, so their coordinates stay in
        // unscaled modal space.
        mModal.setScale(factorScale);

        mModalGroup.addActor(bkgOverlayer);
        mModalGroup.addActor(mModal);
        mModalGroup.setVisible(false);
        mModalGroup.setName("user_info_modal");

        // The modal lives on the stage for the rest of its life; show and close only toggle
        // visibility, and dispose removes it.
        mStage.addActor(mModalGroup);

        // Scene2d clamps a z-index beyond the last child to the end of the list, so 200 in
        // practice brings the group to the front of the stage's current actors.
        mModalGroup.setZIndex(200);
    }

    /**
     * The overloads fill in defaults and end in the seven-argument show: negative button null,
     * denounce and enableDenounce false, LocalCache.imagesCache, and the "ranking" set.
     */
    public void show(User user, String buttonPositive){
        show(user, buttonPositive, null, false, false);
    }

    public void show(User user, String buttonPositive, String rankString){
        show(user, buttonPositive, null, false, false, LocalCache.imagesCache, rankString);
    }

    public void show(User user, String buttonPositive, boolean denounce){
        show(user, buttonPositive, null, denounce);
    }

    public void show(User user, String buttonPositive, String buttonNegative, boolean denounce){
        show(user, buttonPositive, buttonNegative, denounce, false);
    }


    public void show(User user, String buttonPositive, String buttonNegative, boolean denounce, boolean enableDenounce){
        show(user, buttonPositive, buttonNegative, denounce, enableDenounce, LocalCache.imagesCache);
    }

    public void show(User user, String buttonPositive, String buttonNegative, boolean denounce, boolean enableDenounce, ObjectMap<String, TextureRegionDrawable> cacheImages){
        show(user, buttonPositive, buttonNegative, denounce, enableDenounce, cacheImages, "ranking");
    }

    /**
     * Reuses the same rows for tournament results by relabelling the captions: points becomes
     * played, played becomes champion, won becomes subchampion and abandoned becomes semifinal.
     * The captions stay relabelled on these shared labels, because show does not set them back.
     */
    public void showTourny(User user, TournamentData tournamentData, String buttonPositive){
        Profile profile = user.profile;

        Tools.playPopupDilaog();

        // Resets the rule labels to their base positions; they are cleared further down, but this
        // keeps their x consistent for a later showDenounce.
        mFlorLabel.setPosition(
                (mInitX),
                (mModal.getHeight() / 2) - Tools.getScreenPixels(120));

        mGamePointsLabel.setPosition(
                (mFlorLabel.getX()),
                (mFlorLabel.getY() - mGamePointsLabel.getHeight() - Tools.getScreenPixels(1)));

        mProfile = profile;
        mIsShowing = true;
        mLabelTitle.setText(profile.getName());

        mPointsDynapicLabel.setText(String.valueOf(tournamentData.played));

        // If the stored played count is lower than the sum of placements, the sum is added to it,
        // not substituted. For example, played 3 with wins 2, finals 1, semifinals 1 and
        // quarterfinals 0 gives a total of 4, so played becomes 7. This mutates the caller's
        // TournamentData.
        int playedTotal = tournamentData.wins + tournamentData.finals + tournamentData.semifinals + tournamentData.quarterfinals;

        if(tournamentData.played < playedTotal){
            tournamentData.played += playedTotal;
        }

        Label puntosLabel = ((Label)mModal.findActor("pointsLabel"));
        puntosLabel.setText(Tools.getString("played") + ":");

        // The shown "played" value is the larger of the adjusted played count and trophies plus
        // finals, semifinals and quarterfinals.
        int champs = user.trophies + tournamentData.semifinals + tournamentData.finals + tournamentData.quarterfinals;

        int finalPlayed = tournamentData.played > champs ? tournamentData.played : champs;
        mPointsDynapicLabel.setText("" + String.valueOf(finalPlayed));
        // Offsets are taken from the stored initial x, so the number clears the longer replacement
        // caption without moving further on each call.
        mPointsDynapicLabel.setX(initXPointsDyn + Tools.getScreenPixels(20));


        //Playeds
        ((Label)mModal.findActor("playedLabel")).setText(Tools.getString("champion")  + ":");

        // A zero trophy count falls back to the tournament wins. The wins are then overwritten
        // with the trophy count, so the efficiency below uses the same number that is displayed;
        // both the user and the tournament data are changed in place.
        if(user.trophies == 0){
            user.trophies = tournamentData.wins;
        }

        mPlayedDynapicLabel.setText("" + user.trophies);
        tournamentData.wins = user.trophies;

        int effValue = profile.getTournamentEficciency(tournamentData);
        // Efficiency is capped at 100 before being shown with a percent sign.
        effValue = effValue > 100 ? 100 : effValue;
        mEfficiencyDynamicLabel.setText(effValue + "%");

        mPlayedDynapicLabel.setX(initXPlayedDyn + Tools.getScreenPixels(10));

        //Wins
        ((Label)mModal.findActor("wonLabel")).setText(Tools.getString("subchampion") + ":");

        mWonDynamicLabel.setText(String.valueOf(tournamentData.finals));
        mWonDynamicLabel.setX(initXWonDyn + Tools.getScreenPixels(70));

        //Abandoned
        ((Label)mModal.findActor("abandonedLabel")).setText(Tools.getString("semifinal") + ":");

        mAbandonedDynamicLabel.setText("" + tournamentData.semifinals);

        mAbandonedDynamicLabel.setX(initXAbandonedDyn - Tools.getScreenPixels(10));

        // Starts with the bundled avatar region; when the profile has a Facebook id, a background
        // thread then loads that picture into the same Image.
        mImageAvatar.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(profile.getAvatar())));
        if(profile.hasFacebook()){
            new Thread(){
                @Override
                public void run() {
                    Tools.loadFacebookImage(profile.facebookId, mImageAvatar, LocalCache.imagesCache);
                }
            }.start();
        }

        // "-" stays shown until loadRanking posts a result, and remains if the player has no rank
        // in the tournament set.
        mRankDynamicLabel.setText("-");
        loadRanking(profile, Tools.getTournamentRankString());
        // Tournament view has no flor or game-points rules, so both labels are blanked and the
        // denounce controls are hidden.
        mFlorLabel.setText("");
        mGamePointsLabel.setText("");
        mWarningImage.setVisible(false);
        mDenounceLabel.setVisible(false);
        mPositiveButton.setText(buttonPositive);
        mNegativeButton.setVisible(false);

        // A single button is centred horizontally, 65 scaled pixels above the modal bottom.
        mPositiveButton.setPosition(
                ((mModal.getWidth() / 2) - mPositiveButton.getWidth() / 2),
                Tools.getScreenPixels(65));

        Rank rankData = RankUtils.getRankByPoints(profile.getTotalPoints());
        mLevelLabel.setText(Tools.getString("level") + " " + rankData.level);
        // The previous Level is removed before a new one is built, so repeated shows do not leave
        // old badges in the modal.
        if(mLevel != null){
            mLevel.remove();
        }
        mLevel = new Level(mModal, rankData);
        mLevel.setPosition(
                Tools.getScreenPixels(125),
                (mModal.getHeight() / 2) - (mLevel.getHeight() * .28f) - Tools.getScreenPixels(155));

        mModalGroup.setVisible(true);

        // The trophy image is looked up by name and replaced, so only one exists however often
        // showTourny runs; it is placed level with the badge.
        Image trophie = (Image)mModal.findActor("trophy_champ");

        if(trophie != null){
            trophie.remove();
        }

        Image taca = new Image(AssetsHandler.getInstance().findRegion("trophy_champ"));
        taca.setName("trophy_champ");
        taca.setPosition(mModal.getWidth() - taca.getWidth() - Tools.getScreenPixels(150), mLevel.getY());
        mModal.addActor(taca);

    }

    public void show(User user, String buttonPositive, String buttonNegative, boolean denounce, boolean enableDenounce,
                     ObjectMap<String, TextureRegionDrawable> cacheImages, String pRankString){

        // Main display path for multiplayer stats; all other show overloads end here.
        Tools.playPopupDilaog();

        // Positions are reset on each show, so the 100-pixel denounce shift below always starts
        // from the same base instead of accumulating.
        mFlorLabel.setPosition(
                (mInitX),
                (mModal.getHeight() / 2) - Tools.getScreenPixels(120));

        mGamePointsLabel.setPosition(
                (mFlorLabel.getX()),
                (mFlorLabel.getY() - mGamePointsLabel.getHeight() - Tools.getScreenPixels(1)));

        // Hidden on every show, so a neutral button added by updateButtons must be shown again by
        // calling updateButtons after show.
        mNeutralButton.setVisible(false);
        final Profile profile = user.profile;
        mProfile = profile;
        mIsShowing = true;
        mLabelTitle.setText(user.profile.getName());

        mPointsDynapicLabel.setText(String.valueOf(user.profile.multiplayerTotalPts));
        mEfficiencyDynamicLabel.setText(user.profile.getMultiplayerEficciency() + "%");
        mPlayedDynapicLabel.setText(String.valueOf(user.profile.multiplayerTotalPlayed));
        mWonDynamicLabel.setText(String.valueOf(user.profile.multiplayerTotalWon));
        mAbandonedDynamicLabel.setText(String.valueOf(user.profile.multiplayerAbandoned));
        mImageAvatar.setDrawable(new TextureRegionDrawable(Tools.getAvatarRegion(user.profile)));

        if(user.profile.hasFacebook()){
            new Thread(){
                @Override
                public void run() {
                    Tools.loadFacebookImage(user.profile.facebookId, mImageAvatar, LocalCache.imagesCache);
                }
            }.start();
        }

        // With denounce set, the rank is fetched asynchronously from the "ranking" set. Otherwise
        // the precomputed user.tempRanking is shown straight away.
        if(denounce){
            mRankDynamicLabel.setText("-");
            loadRanking(user.profile, "ranking");
        }else{
            mRankDynamicLabel.setText("#" + user.tempRanking);
        }

        // The game length is 30 points when toThirty is set and 15 otherwise.
        int puntaje = (user.profile.toThirty == true) ? 30 : 15;

        String florText;

        if(user.profile.flor){
            florText = Tools.getString("with") + " flor";
        }else{
            florText = Tools.getString("without") + " flor";
        }

        mFlorLabel.setText(florText);
        mGamePointsLabel.setText(Tools.getString("to") + " " + puntaje);

        // Making room for the warning icon moves the rule labels 100 pixels left, keeping the
        // game-points label aligned under flor.
        if(enableDenounce){
            mFlorLabel.setX(mFlorLabel.getX() - Tools.getScreenPixels(100));
            mGamePointsLabel.setX(mFlorLabel.getX());
            mWarningImage.setVisible(true);
            mDenounceLabel.setVisible(true);
        }else{
            mWarningImage.setVisible(false);
            mDenounceLabel.setVisible(false);
        }

        mPositiveButton.setText(buttonPositive);

        // With a negative caption, the two buttons sit at the left and right edges, each 65 scaled
        // pixels in. Without one, the positive button is centred and the negative one is hidden.
        if(buttonNegative != null){
            mNegativeButton.setText(buttonNegative);
            mPositiveButton.setPosition(
                    Tools.getScreenPixels(65),
                    Tools.getScreenPixels(65));

            mNegativeButton.setPosition(
                    ((mModal.getWidth() )- mNegativeButton.getWidth()) - Tools.getScreenPixels(65),
                    Tools.getScreenPixels(65));
            mNegativeButton.setVisible(true);
        }else{
            mNegativeButton.setVisible(false);
            mPositiveButton.setPosition(
                    ((mModal.getWidth() / 2) - mPositiveButton.getWidth() / 2),
                    Tools.getScreenPixels(65));
        }

        Rank rankData = RankUtils.getRankByPoints(user.profile.getTotalPoints());
        mLevelLabel.setText(Tools.getString("level") + " " + rankData.level);
        if(mLevel != null){
            mLevel.remove();
        }
        mLevel = new Level(mModal, rankData);
        mLevel.setPosition(
                Tools.getScreenPixels(125),
                (mModal.getHeight() / 2) - (mLevel.getHeight() * .28f) - Tools.getScreenPixels(155));

        // Low-density screens lower the badge by 10 pixels; showTourny does not apply this
        // adjustment.
        if(Tools.isLowDensity()){
            mLevel.setY(mLevel.getY() - Tools.getScreenPixels(10));
        }

        mModalGroup.setVisible(true);
    }

    /**
     * Shifts from the current x, so each call moves the rule labels another 100 pixels left until
     * the next show resets them. It also swaps the denounce text for the upper-cased block-user
     * title.
     */
    public void showDenounce() {
        mFlorLabel.setX(mFlorLabel.getX() - Tools.getScreenPixels(100));
        mGamePointsLabel.setX(mFlorLabel.getX());
        mWarningImage.setVisible(true);
        mDenounceLabel.setVisible(true);
        mDenounceLabel.setText(Tools.getString("modal_block_user_title").toUpperCase());
    }

    public void updatePoints(String valor){
        mPointsDynapicLabel.setText(valor);
    }

    /**
     * Looks up the profile's position in the given sorted set on a background thread. The label is
     * then updated on the render thread through postRunnable, because scene2d actors must only be
     * touched there. An unranked player leaves the current text as it is; ZREVRANK counts from 0.
     */
    private void loadRanking(final Profile pProfile, final String pRankString){
        new Thread(){
            @Override
            public void run() {
                final Long rank =  JedisService.zrevrank(pRankString, pProfile.emailId);
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if(rank != null){
                            // The 0-based rank plus one is cast to int before formatting; for
                            // example, a stored rank of 4 is shown as "#" +
                            // getSimplifiedPoints(5).
                            mRankDynamicLabel.setText("#" + Tools.getSimplifiedPoints((int)(rank + 1)));
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Raises the modal again after other actors have been added to the stage above it.
     */
    public void updateZIndex(){
        mModalGroup.setZIndex(200);
    }

    public Image getAvatarImage(){
        return mImageAvatar;
    }

    public void setZIndex(int idx){
        mModalGroup.setZIndex(200);
    }

    /**
     * Replaces all three buttons with new small-style ones laid out left, centre and right. The
     * fields now point at the new buttons, so later show calls set captions and positions on
     * these. Their listeners keep the same rule: callback if set, otherwise close.
     */
    public void updateButtons(String positiveString, String middleString, String negativeString) {

        // The old buttons are detached first; otherwise both generations would remain in the modal
        // and overlap.
        mNegativeButton.remove();
        mPositiveButton.remove();
        mNeutralButton.remove();

        mNegativeButton = new TextButton(negativeString, mStyleSmallButton);
        mNegativeButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(negativeCallback == null){
                    close();
                    return;
                }

                negativeCallback.onCallback(null);
            }
        });

        mPositiveButton = new TextButton(positiveString, mStyleSmallButton);
        mPositiveButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(positiveCallback == null){
                    close();
                    return;
                }

                positiveCallback.onCallback(null);
            }
        });

        mNeutralButton = new TextButton(middleString, mStyleSmallButton);
        mNeutralButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(middleCallback == null){
                    close();
                    return;
                }

                middleCallback.onCallback(null);
            }
        });

        mNeutralButton.setVisible(true);

        mPositiveButton.setPosition(
                Tools.getScreenPixels(65),
                Tools.getScreenPixels(65));

        mNeutralButton.setPosition(
                ((mModal.getWidth() / 2) - (mNeutralButton.getWidth() / 2)),
                Tools.getScreenPixels(65));

        mNegativeButton.setPosition(
                ((mModal.getWidth() )- mNegativeButton.getWidth()) - Tools.getScreenPixels(65),
                Tools.getScreenPixels(65));

        mModal.addActor(mPositiveButton);
        mModal.addActor(mNegativeButton);
        mModal.addActor(mNeutralButton);

    }

    /**
     * Moves only the body group; the overlay stays put, which allows the body to be slid while the
     * backdrop remains full-screen.
     */
    public float getY(){
        return mModal.getY();
    }
    public void setY(float value){
        mModal.setY(value);
    }
    /**
     * Hiding the group also closes any Facebook picture modal opened from the frame; callbacks and
     * shown data are left as they are for the next show.
     */
    public void close(){
        mIsShowing = false;
        mModalGroup.setVisible(false);
        closeFb();
    }
    public void closeFb(){
        if(mFbImageModal != null){
            mFbImageModal.close();
        }
    }
    public void showClose(){
        mModal.findActor("close_image").setVisible(true);
    }
    public void hideClose(){
        mModal.findActor("close_image").setVisible(false);
    }
    /**
     * Detaches the whole modal, overlay included, from the stage; show would no longer make it
     * appear afterwards.
     */
    public void dispose(){
        mModalGroup.remove();
    }
    public boolean isShowing(){
        return mIsShowing;
    }
    public boolean isFbShowing(){
        if(mFbImageModal == null){
            return false;
        }
        return mFbImageModal.isShowing();
    }

    /**
     * Forces the landscape 80% scale and recentres with the same formula the constructor uses.
     */
    public void scale() {
        mModal.setScale(.8f);
        modalX = mStage.getWidth()/2 - (bkgImage.getWidth() * .8f)/2;
        modalY = mStage.getHeight()/2 - (bkgImage.getHeight() * .8f)/2;

        mModal.setPosition(modalX, modalY);

    }
}
