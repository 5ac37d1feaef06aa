/*
 * Builds an envido/flor result popup once, hidden, on the given stage, and reuses it for each
 * showing. The constructor lays out a dimming overlay, a scaled and centered body, one header
 * image for envido and one for flor, the one-on-one labels, the four per-player labels used in
 * 2vs2, and an OK button. show() picks the header, the win or lose subtitle and the label texts
 * from the Match, and hands 2vs2 matches to set2vs2Info. A tap, the OK button or the optional
 * timer all go through doButtonClicked, which runs the public callback only while mIsShowing is
 * set. close() clears the flag, cancels the timer and hides the group.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.User;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.Tools;

public class EnvidoModal {

    /**
     * Delay in seconds before startTimer fires doButtonClicked, since Actions.delay takes seconds.
     */
    public static final int DEAL_ENVIDO_TIME = 4;

    private Stage mStage;
    private Group mModalGroup;
    private Group mModal;

    private Image mBkgImage;

    private Label.LabelStyle mLblStyle;
    private Label mLabelTextUser, mLabelTextOpponent;
    private Label.LabelStyle mLblStatusWin;
    private Label.LabelStyle mLblStatusLose;
    private Label mLabelTextSubtitle;

    /**
     * Starting Y of the subtitle, kept so set2vs2Info can place it relative to this base on every
     * call instead of shifting it again each time.
     */
    private float mInitLabelSubY;

    private Label mLabelOneUser;        // Para 2vs2
    private Label mLabelTwoUser;        // Para 2vs2
    private Label mLabelThreeUser;      // Para 2vs2
    private Label mLabelFourUser;       // Para 2vs2

    /**
     * Set by show and cleared only by close; doButtonClicked ignores clicks while it is false.
     */
    private boolean mIsShowing;



    public EnvidoModal(Stage stage, Match match) {
        this.mStage = stage;

        mBkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_envido_body"));
        Image envidoTop = new Image(AssetsHandler.getInstance().findRegion("modal_envido_top_envido"));
        envidoTop.setName("envido_top");
        Image florTop = new Image(AssetsHandler.getInstance().findRegion("modal_envido_top_flor"));
        florTop.setName("flor_top");

        float scale = 1;
        // Landscape or 2vs2 layouts shrink the whole modal to 80%.
        if (Tools.isLandscape() || Tools.is2vs2(match.mode)) scale = 0.8f;
        mModalGroup = new Group();
        mModalGroup.setName("end_of_round_modal");
        // Half-transparent black layer over the whole stage; tapping anywhere on it acts like the
        // OK button.
        OverlayerActor overlayer = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));
        overlayer.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                doButtonClicked();
            }
        });

        // Centering uses the scaled size because the modal group scales from its bottom-left
        // origin; e.g. stage width 1000, body width 600 and scale 0.8 give x = 500 - 240 = 260, so
        // the drawn body spans 260 to 740.
        float x = (mStage.getWidth() / 2) - ((mBkgImage.getWidth() * scale) / 2);
        float y = (mStage.getHeight() / 2) - ((mBkgImage.getHeight() * scale) / 2);
        mModal = new Group();
        mModal.setPosition(x, y);
        if (Tools.showAds() && Tools.isLandscape()) mModal.setY(mModal.getY() + Tools.getScreenPixels(50));        // Esto es porque hay banner
        // Only the width is set, because the OK button is centered against mModal.getWidth().
        mModal.setWidth(mBkgImage.getWidth());

        BitmapFont fontRegular = AssetsHandler.getInstance().findBitmapFont("yanone_50");
        BitmapFont fontBold = AssetsHandler.getInstance().findBitmapFont("yanone_bold");

        mLblStyle = new Label.LabelStyle(fontRegular, Color.WHITE);
        mLblStatusWin = new Label.LabelStyle(fontBold, new Color(140f / 255f, 198f / 255f, 63f / 255f, 1f));
        mLblStatusLose = new Label.LabelStyle(fontBold, new Color(220f / 255f, 111f / 255f, 34f / 255f, 1f));

        mLabelTextSubtitle = new Label("", mLblStatusWin);
        mLabelTextSubtitle.setFontScale(0.7f);
        mLabelTextSubtitle.setAlignment(Align.center);
        // The subtitle sits 350 screen pixels below the top of the body, and the labels below are
        // positioned from it.
        mInitLabelSubY = mBkgImage.getHeight() - Tools.getScreenPixels(350);
        mLabelTextSubtitle.setBounds(0, mInitLabelSubY, mBkgImage.getWidth(), Tools.getScreenPixels(200));
        mLabelTextSubtitle.setWrap(true);

        mLabelTextUser = new Label("", mLblStyle);
        mLabelTextUser.setAlignment(Align.center);
        // The user line is 120 pixels under the subtitle and the opponent line another 60 under
        // that, so moving the subtitle moves nothing else.
        mLabelTextUser.setBounds(Tools.getScreenPixels(20), mLabelTextSubtitle.getY() - Tools.getScreenPixels(120), mBkgImage.getWidth() - Tools.getScreenPixels(40), Tools.getScreenPixels(200));
        mLabelTextUser.setWrap(true);

        mLabelTextOpponent = new Label("", mLblStyle);
        mLabelTextOpponent.setAlignment(Align.center);
        mLabelTextOpponent.setBounds(Tools.getScreenPixels(20), mLabelTextUser.getY() - Tools.getScreenPixels(60), mBkgImage.getWidth() - Tools.getScreenPixels(40), Tools.getScreenPixels(200));
        mLabelTextOpponent.setWrap(true);

        // Both header images share one spot, centered and flush with the top of the body; show
        // makes only one of them visible.
        envidoTop.setPosition((mBkgImage.getWidth()/2f)-(envidoTop.getWidth()/2f), mBkgImage.getHeight() - envidoTop.getHeight());
        florTop.setPosition(envidoTop.getX(), envidoTop.getY());


        mLabelOneUser = new Label("", mLblStyle);
        mLabelOneUser.setAlignment(Align.center);
        // The 2vs2 lines start 55 pixels above the one-on-one user line and step down 50 pixels
        // each, overlapping the one-on-one area; in 2vs2 show leaves the one-on-one labels
        // untouched.
        mLabelOneUser.setBounds(Tools.getScreenPixels(20), mLabelTextUser.getY() + Tools.getScreenPixels(55), mBkgImage.getWidth() - Tools.getScreenPixels(40), Tools.getScreenPixels(200));
        mLabelOneUser.setWrap(true);

        mLabelTwoUser = new Label("", mLblStyle);
        mLabelTwoUser.setAlignment(Align.center);
        mLabelTwoUser.setBounds(Tools.getScreenPixels(20), mLabelOneUser.getY() - Tools.getScreenPixels(50), mBkgImage.getWidth() - Tools.getScreenPixels(40), Tools.getScreenPixels(200));
        mLabelTwoUser.setWrap(true);

        mLabelThreeUser = new Label("", mLblStyle);
        mLabelThreeUser.setAlignment(Align.center);
        mLabelThreeUser.setBounds(Tools.getScreenPixels(20), mLabelTwoUser.getY() - Tools.getScreenPixels(50), mBkgImage.getWidth() - Tools.getScreenPixels(40), Tools.getScreenPixels(200));
        mLabelThreeUser.setWrap(true);

        mLabelFourUser = new Label("", mLblStyle);
        mLabelFourUser.setAlignment(Align.center);
        mLabelFourUser.setBounds(Tools.getScreenPixels(20), mLabelThreeUser.getY() - Tools.getScreenPixels(50), mBkgImage.getWidth() - Tools.getScreenPixels(40), Tools.getScreenPixels(200));
        mLabelFourUser.setWrap(true);



        // Order of addition is draw order, so the background must come first and sit under the
        // headers and text.
        mModal.addActor(mBkgImage);
        mModal.addActor(envidoTop);
        mModal.addActor(florTop);
        mModal.addActor(mLabelTextUser);
        mModal.addActor(mLabelTextOpponent);
        mModal.addActor(mLabelTextSubtitle);
        mModal.addActor(mLabelOneUser);
        mModal.addActor(mLabelTwoUser);
        mModal.addActor(mLabelThreeUser);
        mModal.addActor(mLabelFourUser);


        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
        style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
        style.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
        TextButton button = new TextButton(Tools.getString("ok"), style);
        button.setPosition((mModal.getWidth()/2f)-(button.getWidth()/2f), Tools.getScreenPixels(65));
        button.addListener (new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                doButtonClicked();
            }
        });
        mModal.addActor(button);

        // The scale is applied after all children are added and affects the whole body, including
        // the button.
        mModal.setScale(scale);
        mModalGroup.addActor(overlayer);
        mModalGroup.addActor(mModal);
        mModalGroup.setVisible(false);
        mModalGroup.setName("envido_modal");

        this.mStage.addActor(mModalGroup);
        // A z-index past the number of stage children puts the modal last, so it draws above the
        // actors added before it.
        mModalGroup.setZIndex(200);
    }




    public void show(Match match, boolean isEnvido) {
        LogUtil.i("Envido modal showed!");

        Tools.playPopupDilaog();
        // The header images are looked up by the names the constructor gave them, searching from
        // the stage root.
        Image envidoTop = (Image) mStage.getRoot().findActor("envido_top");
        Image florTop = (Image) mStage.getRoot().findActor("flor_top");
        envidoTop.setVisible(isEnvido);
        florTop.setVisible(!isEnvido);

        mModalGroup.toFront();
        mModalGroup.setVisible(true);

        mIsShowing = true;

        // Tengo que tenr en cuenta si gano o perdio y si soy mano

        boolean hasUserWon;
        // The Match decides the winner; this code only reads the result to pick the subtitle color
        // and text.
        if (isEnvido) hasUserWon = match.isUserEnvidoWinner();
        else hasUserWon = match.isUserFlorWinner();

        if (hasUserWon) {
            mLabelTextSubtitle.setStyle(mLblStatusWin);
        } else {
            mLabelTextSubtitle.setStyle(mLblStatusLose);
        }

        String strUswon = "you_won";
        String strUsLose = "you_lost";
        // 2vs2 uses separate string keys for the win and lose subtitles.
        if (Tools.is2vs2(match.mode)) {
            strUswon = "you_won_22";
            strUsLose = "you_lost_22";
        }

        mLabelTextSubtitle.setText(hasUserWon ? Tools.getString(strUswon) : Tools.getString(strUsLose));


        // Si es 2vs2 tengo que mandar un setup distinto
        if (Tools.is2vs2(match.mode)) {
            // The early return skips the one-on-one labels and the timer below; set2vs2Info starts
            // its own timer, and only for multiplayer 2vs2.
            set2vs2Info(match, isEnvido);
            return;
        }


        int oppEnvido;
        if (isEnvido) oppEnvido = match.getOpponent().envido;
        else oppEnvido = match.getOpponent().flor;

        int userEnvido;
        if (isEnvido) userEnvido = match.getUser().envido;
        else userEnvido = match.getUser().flor;


        String oppName = Tools.getFirstName(match.getOpponent().profile.getName());
        // Three layouts: if the user is hand and won the envido, only the user's score is shown
        // and the opponent line is cleared; on a tie, the user's score plus a line that depends on
        // who won; otherwise both scores. For flor a win as hand falls through to the tie or the
        // both-scores case.
        if (match.isUserHand() && hasUserWon && isEnvido) {
            mLabelTextUser.setText(Tools.getString("modal_envido_body_1", oppName, userEnvido));
            mLabelTextOpponent.setText("");

        } else if (oppEnvido == userEnvido) {
            mLabelTextUser.setText(Tools.getString("modal_envido_body_2", userEnvido));
            mLabelTextOpponent.setText(hasUserWon ? LanguagesManager.getInstance().getString("modal_envido_body_3") : Tools.getString("modal_envido_body_4", oppName));

        } else {
            mLabelTextUser.setText(Tools.getString("modal_envido_body_5", userEnvido));
            mLabelTextOpponent.setText(Tools.getString("modal_envido_body_6", oppName, oppEnvido));
        }

        // Without multiplayer or the mic, nothing closes the modal automatically and it waits for
        // a tap.
        if (Tools.isMultiplayer(match.mode) || match.micOn) startTimer();
    }



    private void set2vs2Info(Match match, boolean isEnvido) {

        // The timer is queued before the labels are filled, so the early returns further down do
        // not skip it.
        if (Tools.isMultiplayer2vs2(match.mode)) startTimer();

        // The labels are reused between showings, so they are emptied first; a line that an early
        // return never reaches stays blank.
        mLabelOneUser.setText(""); mLabelTwoUser.setText(""); mLabelThreeUser.setText(""); mLabelFourUser.setText("");
        // Set from the stored base Y, so the 10-pixel lift in 2vs2 does not accumulate over
        // repeated calls.
        mLabelTextSubtitle.setY(mInitLabelSubY + Tools.getScreenPixels(10));

        // El primer mensaje siempre es para el mano
        User handUser = match.getHandUser();
        if (isEnvido) {
            mLabelOneUser.setText(Tools.getString("modal_envido_body_6", handUser.profile.getFirstName(), handUser.envido));
        } else {
            if (handUser.hasFlor) mLabelOneUser.setText(Tools.getString("modal_envido_body_6", handUser.profile.getFirstName(), handUser.flor));
            else                  mLabelOneUser.setText(Tools.getString("modal_no_flor_body", handUser.profile.getFirstName()));
        }


        // Los demas jugadores van en orden a partir del mano
        int handUserPos = match.getPlayerPosition(handUser);
        int secondPos;
        // Seating wraps around the player list: with 4 users and the hand at index 3, the second
        // player is index 0, the third 1 and the fourth 2.
        if (handUserPos == match.users.size()-1) secondPos = 0;
        else secondPos = handUserPos + 1;
        User secondUser = match.getPlayer(secondPos);

        if (isEnvido) mLabelTwoUser.setText(Tools.getString("modal_envido_body_6", secondUser.profile.getFirstName(), secondUser.envido));
        else {
            if (secondUser.hasFlor) mLabelTwoUser.setText(Tools.getString("modal_envido_body_6", secondUser.profile.getFirstName(), secondUser.flor));
            else                    mLabelTwoUser.setText(Tools.getString("modal_no_flor_body", secondUser.profile.getFirstName()));
        }


        int thirdPos;
        if (secondPos == match.users.size()-1) thirdPos = 0;
        else thirdPos = secondPos + 1;
        User thirdUser = match.getPlayer(thirdPos);

        if (isEnvido) {
            // When the second player beats both the hand and the third, the third line shows
            // body_7 with just the name, and if neither the hand nor the second left to the mazo
            // the method ends here with the fourth line blank. Example: hand 25, second 30, third
            // 20, no mazo.
            if (handUser.envido < secondUser.envido && thirdUser.envido < secondUser.envido) {
                mLabelThreeUser.setText(Tools.getString("modal_envido_body_7", thirdUser.profile.getFirstName()));
                if (!secondUser.mazo && !handUser.mazo) return;
            }
        } else if (thirdUser.hasFlor && handUser.flor < secondUser.flor && thirdUser.flor < secondUser.flor) {
            mLabelThreeUser.setText(Tools.getString("modal_envido_body_6", thirdUser.profile.getFirstName(), thirdUser.flor));
        } else if (thirdUser.hasFlor) {
            mLabelThreeUser.setText(Tools.getString("modal_envido_body_6", thirdUser.profile.getFirstName(), thirdUser.flor));
        } else {
            mLabelThreeUser.setText(Tools.getString("modal_no_flor_body", thirdUser.profile.getFirstName()));
        }

        // For envido this replaces whatever the block above set, so body_7 on the third line
        // survives only through the early return.
        if (isEnvido) mLabelThreeUser.setText(Tools.getString("modal_envido_body_6", thirdUser.profile.getFirstName(), thirdUser.envido));


        User fourthUser = match.getPlayer(thirdPos == match.users.size()-1 ? 0 : thirdPos + 1);

        if (isEnvido) {
            if ((secondUser.envido < handUser.envido || secondUser.envido < thirdUser.envido)
                    && (fourthUser.envido < handUser.envido || fourthUser.envido < thirdUser.envido)) {
                mLabelFourUser.setText(Tools.getString("modal_envido_body_7", fourthUser.profile.getFirstName()));
                if (!secondUser.mazo && !handUser.mazo && !thirdUser.mazo) return;
            }
        } else if (fourthUser.hasFlor && (secondUser.flor < handUser.flor || secondUser.flor < thirdUser.flor)
                && (fourthUser.flor < handUser.flor || fourthUser.flor < thirdUser.flor)) {
            mLabelFourUser.setText(Tools.getString("modal_envido_body_6", fourthUser.profile.getFirstName(), fourthUser.flor));
        } else if (fourthUser.hasFlor) {
            mLabelFourUser.setText(Tools.getString("modal_envido_body_6", fourthUser.profile.getFirstName(), fourthUser.flor));
        } else {
            mLabelFourUser.setText(Tools.getString("modal_no_flor_body", fourthUser.profile.getFirstName()));
        }

        if (isEnvido) mLabelFourUser.setText(Tools.getString("modal_envido_body_6", fourthUser.profile.getFirstName(), fourthUser.envido));


        // Los que se fueron al mazo no muestran puntos
        if (handUser.mazo) mLabelOneUser.setText(handUser.profile.getFirstName() + ": -");
        // These run last and replace any score or no-flor text with "name: -", but only when no
        // early return happened above.
        if (secondUser.mazo) mLabelTwoUser.setText(secondUser.profile.getFirstName() + ": -");
        if (thirdUser.mazo) mLabelThreeUser.setText(thirdUser.profile.getFirstName() + ": -");
        if (fourthUser.mazo) mLabelFourUser.setText(fourthUser.profile.getFirstName() + ": -");
    }



    public void doButtonClicked() {
        // Stops the timer or a stray tap from firing the callback while the modal is hidden.
        if (!mIsShowing) {
            LogUtil.i("ENVIDO MODAL BUTTON CLICKED BUT IGNORED. MODAL MAS NOT SHOWING.");
            return;
        }

        // Cancels a pending startTimer sequence so the callback does not run a second time from
        // the timer after a manual click.
        mModalGroup.clearActions();
        // The callback must be assigned before the modal is shown, and it receives null. Neither
        // mIsShowing nor visibility changes here; only close() resets them.
        callback.onCallback(null);
    }



    private void startTimer() {
        RunnableAction runAction = Actions.run(new Runnable() {
            @Override
            public void run() {
                doButtonClicked();
            }
        });
        // The sequence runs on mModalGroup, so clearActions on that group in close or
        // doButtonClicked cancels it before it fires.
        SequenceAction sequence = Actions.sequence(Actions.delay(DEAL_ENVIDO_TIME), runAction);
        mModalGroup.addAction(sequence);
    }


    public void close() {
        LogUtil.i("Envido modal closed!");
        mIsShowing = false;
        // Clears any queued timer so a closed modal cannot call back later.
        mModalGroup.clearActions();
        mModalGroup.setVisible(false);
    }



    public void dispose() {
        // Only detaches the group from the stage; the textures and fonts it used come from
        // AssetsHandler and are not released here.
        mModalGroup.remove();
    }


    public boolean isShowing() {
        return mIsShowing;
    }




    ///////////////////////////////////
    ///             Z INDEX        ////
    /////////////////////////////////

    public void updateZIndex() {
        // Reapplies the same z-index as the constructor, for use after other actors have been
        // added to the stage above the modal.
        mModalGroup.setZIndex(200);
    }

    public int getZIndex() {
        return mModalGroup.getZIndex();
    }

    /**
     * Called by doButtonClicked with a null argument whenever the modal is confirmed by a tap, the
     * OK button or the timer.
     */
    public Callback<Object> callback;

    public void setLandscapeScale() {
    }



}
