/*
 * Builds an end-of-match dialog on a scene2d Stage and, on each show call, fills its result
 * headline, body text and buttons from the match's mode and outcome. The constructor creates every
 * actor once and adds the hidden group to the stage; later calls only change the text, styles,
 * visibility and positions of those same actors. show takes one of four routes: tour-style
 * matches, matches ended by the disconnection limit, other normal matches, and tournament matches.
 * Tournament matches compute points and contact the server on a background thread before the
 * reveal is posted back to the render thread. Button clicks forward to the public callback fields,
 * and close, isShowing and the layout helpers work on the same group.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Point;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.RankingUtils;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;

/**
 * show only overwrites the properties its branch touches, so button text, positions, label font
 * scale and the body label's Y offset set by one call stay in place unless a later call's branch
 * sets them again.
 */
public class EndOfMatchModal {

    /**
     * Set to true only at the moment the group becomes visible. For tournaments that happens in
     * the posted runnable, so the flag stays false while the loading modal is up. close clears it.
     */
    private boolean mIsShowing;
    /**
     * Called with a null argument by the positive button's click listener. It must be assigned
     * before the button can be clicked, or the click throws a NullPointerException.
     * negativeCallback follows the same rule for the negative button.
     */
    public Callback<Object> positiveCallback;
    public Callback<Object> negativeCallback;

    /**
     * mModalGroup holds the translucent overlay plus mModal, and its visibility is what show and
     * close toggle. mModal holds the dialog itself and is the part that gets scaled and
     * positioned.
     */
    private Group mModalGroup;
    private Group mModal;
    private Label mLabelBody;
    /**
     * Three prebuilt styles that show swaps onto mLabelBodyResult with setStyle, so no new styles
     * are created per call.
     */
    private Label.LabelStyle mLblStatusWin;
    private Label.LabelStyle mLblStatusNoConnection;
    private Label.LabelStyle mLblStatusLose;
    private Label mLabelBodyResult;
    private TextButton mPositiveButton;
    private TextButton mNegativeButton;
    private Stage mStage;

    public EndOfMatchModal(Stage pStage) {
        mStage = pStage;

        Image body = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
        Image firulet = new Image(AssetsHandler.getInstance().findRegion("modal_firulet"));
        // A copy of the atlas region is flipped vertically, so the bottom ornament mirrors the top
        // one while the shared region used by firulet stays unflipped.
        TextureRegion regFlipped = new TextureRegion(AssetsHandler.getInstance().findRegion
                ("modal_firulet"));
        regFlipped.flip(false, true);
        Image firuletBot = new Image(regFlipped);

        // Landscape shrinks the dialog to 80 percent. setLandscapeScale applies the same 0.8
        // factor later.
        float scale;
        if (Tools.isLandscape())
            scale = 0.8f;
        else
            scale = 1;

        // Modal group
        mModalGroup = new Group();
        mModalGroup.setName("end_of_match_modal");
        // Prepare alpha background
        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage
                .getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));


        // Calculate ideal position
        float x = mStage.getWidth() / 2 - (body.getWidth() * scale) / 2;
        // Centering uses the scaled size because mModal scales from its local origin. For example,
        // a stage 1080 wide with a body 900 wide at scale 0.8 gives x = 540 - 360 = 180.
        float y = mStage.getHeight() / 2 - (body.getHeight() * scale) / 2;
        mModal = new Group();
        mModal.setPosition(x, y);
        // Width is the unscaled body width, so every child position below is in unscaled local
        // coordinates, and the negative button is right-aligned against this width.
        mModal.setWidth(body.getWidth());
        mModal.setName("main_modal");

        // Prepare fonts
        BitmapFont bodyFont = AssetsHandler.getInstance().findBitmapFont
                ("yanone_50");
        BitmapFont titleFont = AssetsHandler.getInstance().findBitmapFont
                ("menu_font");
        Label.LabelStyle lblStyle = new Label.LabelStyle(titleFont, Color
                .WHITE);
        Label lblTitle = new Label(Tools.getString("modal_end_of_match_title"),
                lblStyle);
        lblTitle.setName("name_title");
        // The title is centered horizontally, with its top edge 35 screen pixels below the top of
        // the body image.
        lblTitle.setPosition(body.getWidth() / 2 - lblTitle.getWidth() / 2,
                body.getHeight() - lblTitle.getHeight() - Tools.getScreenPixels(35));


        lblStyle = new Label.LabelStyle(bodyFont, Color.LIGHT_GRAY);
        mLabelBody = new Label("", lblStyle);
        mLabelBody.setAlignment(Align.center);
        // The body text band is inset 30 pixels on each side (hence width minus 60), starts 95
        // pixels below the body's vertical center and is 180 tall. The result label sits in a band
        // starting 10 pixels above the center.
        mLabelBody.setBounds(Tools.getScreenPixels(30), body.getHeight() / 2 -
                Tools.getScreenPixels(95), body.getWidth() - Tools.getScreenPixels
                (60), Tools.getScreenPixels(180));
        mLabelBody.setWrap(true);

        mLblStatusWin = new Label.LabelStyle(bodyFont, new Color(0.54901963f, 0.7764706f, 0.24705882f, 1));
        mLblStatusNoConnection = new Label.LabelStyle(bodyFont, Color.LIGHT_GRAY);
        mLblStatusLose = new Label.LabelStyle(bodyFont, new Color(0.8627451f, 0.43529412f, 0.13333334f, 1));
        // Starts with the win style only as a placeholder; every show route sets the style it
        // needs.
        mLabelBodyResult = new Label("", mLblStatusWin);
        mLabelBodyResult.setAlignment(Align.center);
        mLabelBodyResult.setBounds(Tools.getScreenPixels(30), body.getHeight() / 2 +
                Tools.getScreenPixels(10), body.getWidth() - Tools.getScreenPixels
                (60), Tools.getScreenPixels(210));
        mLabelBodyResult.setWrap(true);

        // Prepare firulets
        firulet.setPosition(body.getWidth() / 2 - firulet.getWidth() / 2, lblTitle.getY() -
                Tools.getScreenPixels (70));
        firuletBot.setPosition(body.getWidth() / 2 - firulet.getWidth() / 2, Tools
                .getScreenPixels(210));

        // Add all to the ModalGroup
        mModal.addActor(body);
        mModal.addActor(firulet);
        mModal.addActor(firuletBot);
        mModal.addActor(lblTitle);
        mModal.addActor(mLabelBody);
        mModal.addActor(mLabelBodyResult);

        // Prepare buttons
        TextButton.TextButtonStyle btnStyle = new TextButton.TextButtonStyle();
        btnStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance
                ().findRegion("modal_button"));
        btnStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance
                ().findRegion("modal_button_over"));
        btnStyle.font = AssetsHandler.getInstance().findBitmapFont
                ("yanone_bold_55");

        mPositiveButton = new TextButton(Tools.getString("rematch"), btnStyle);
        mPositiveButton.setName("positive_button");
        mPositiveButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float inX, float inY) {
                // The listener reads the field at click time, so assigning positiveCallback after
                // construction is enough.
                positiveCallback.onCallback(null);
            }
        });
        mNegativeButton = new TextButton(Tools.getString("continue"), btnStyle);
        mNegativeButton.setName("negative_button");
        mNegativeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float inX, float inY) {
                negativeCallback.onCallback(null);
            }
        });

        // The buttons start 65 pixels in from the bottom-left and bottom-right corners. Whenever
        // show hides the positive button, it moves the negative button to the horizontal center.
        mPositiveButton.setPosition(Tools.getScreenPixels(65), Tools
                .getScreenPixels(65));
        mNegativeButton.setPosition(mModal.getWidth() - mNegativeButton
                .getWidth() - Tools
                .getScreenPixels(65), Tools
                .getScreenPixels(65));
        mModal.addActor(mPositiveButton);
        mModal.addActor(mNegativeButton);

        // Pile groups
        mModalGroup.addActor(overlayerActor);
        // Scale is applied after all children are added and affects the whole dialog, not the
        // overlay, which stays full-stage.
        mModal.setScale(scale);
        mModalGroup.addActor(mModal);
        mModalGroup.setVisible(false);
        // This replaces the name set earlier, so the group is found under "eof_match" rather than
        // "end_of_match_modal".
        mModalGroup.setName("eof_match");
        mStage.addActor(mModalGroup);
        // libGDX clamps an index past the child count to the last position, so 400 places the
        // group after the root's current children and draws it on top of them.
        mModalGroup.setZIndex(400);
    }

    /**
     * Finds the first actor named "negative_button" under the stage root and returns true when its
     * text exactly equals the localized "continue" string. The button starts with that text, so
     * this is true before any show. Branches that set the uppercased "exit" text make it false,
     * and the tour-style route never sets the text, so the previous call's value decides.
     */
    public boolean conitnue() {
        TextButton btn = mStage.getRoot()
                .findActor("negative_button");
        LogUtil.i("But text: " + btn.getText());
        return btn.getText().toString().equals(Tools.getString("continue"));
    }

    public void show(final Match pMatch, final boolean pUserWon) {
        // Chosen up front and declared final because the tournament route plays it from inside the
        // posted runnable.
        final String fileName;
        if (pUserWon)
            fileName = "match_win";
        else
            fileName = "match_lose";

        // Re-shown on every call because the multiplayer 2vs2 abandon route hides it.
        mLabelBodyResult.setVisible(true);
        // Every non-tournament route plays the sound and reveals the dialog right away, before its
        // text is filled in below.
        if (!Tools.isTournament(pMatch.mode)) {
            SoundsPlayer.getInstance().playSound(fileName);
            mIsShowing = true;
            mModalGroup.setVisible(true);
            // Tour-style matches get one centered button; the negative button's text is left as it
            // was.
            if (Tools.isTourny(pMatch.mode) || Tools.isFriendsTourny(pMatch.mode)) {
                // Modal for ends of TOUR Matches
                String result;
                if (pUserWon)
                    result = Tools.getString("modal_end_of_match_won");
                else
                    result = Tools.getString("modal_end_of_match_lost");
                mLabelBodyResult.setText(result);
                mLabelBodyResult.setStyle(pUserWon ? mLblStatusWin : mLblStatusLose);
                mPositiveButton.setVisible(false);
                mNegativeButton.setPosition(mModal.getWidth() / 2 - mNegativeButton.getWidth()
                        / 2, Tools.getScreenPixels(65));

                // A too-short match overrides the win or lose body text. The abandon wording names
                // the opponent's first name.
                if (pMatch.isMatchTooShort()) {
                    if (pMatch.opponentAbandoned) {
                        mLabelBody.setText(Tools.getString
                                ("modal_end_of_match_body_7", pMatch
                                        .getOpponent().profile.getFirstName()));
                    } else {
                        mLabelBody.setText(Tools.
                                getString("modal_end_of_match_body_8"));
                    }
                } else if (pUserWon) {
                    if (Tools.isTourny(pMatch.mode)) {
                        mLabelBody.setText(Tools.
                                getString("modal_end_of_match_body_15"));
                    } else {
                        // The friends-tourney win text is given the constant 3 and the tourney's
                        // name as arguments.
                        mLabelBody.setText(Tools.
                                getString("modal_end_of_match_body_17", 3,
                                        LocalCache.friendsTourny.name));
                    }
                } else {
                    if (Tools.isTourny(pMatch.mode)) {
                        mLabelBody.setText(Tools.
                                getString("modal_end_of_match_body_16"));
                    } else {
                        // One is subtracted from the user's pending matches before choosing the
                        // wording. Pending 3 gives 2 and the plural text, pending 2 gives 1 and
                        // the singular text, and pending 1 or fewer gives the "empty" text.
                        int remaining = LocalCache.friendsTourny
                                .getPendingMatches(Profile.getProfile().emailId)-1;
                        if (remaining == 1) {
                            mLabelBody.setText(Tools.
                                    getString("modal_end_of_match_body_18_sing", remaining,
                                            LocalCache.friendsTourny.name));
                        } else if (remaining <= 0){
                            mLabelBody.setText(Tools.
                                    getString("modal_end_of_match_body_18_empty",
                                            LocalCache.friendsTourny.name));
                        } else {
                            mLabelBody.setText(Tools.
                                    getString("modal_end_of_match_body_18", remaining,
                                            LocalCache.friendsTourny.name));
                        }
                    }
                }

            } else if (pMatch.reachedDisconnectedMax) {

                // Modal for ends of NORMAL Matches due to reaching the disconnection limit
                mLabelBodyResult.setText(Tools.getString("modal_end_of_match_lost"));
                mLabelBodyResult.setStyle(mLblStatusLose);
                // The body reports the points from RankingUtils.getAbandonedPoints. Only the exit
                // button is left, centered.
                mLabelBody.setText(Tools.getString("modal_end_of_match_body_12",
                        RankingUtils.getAbandonedPoints(pMatch)));
                mPositiveButton.setVisible(false);
                mNegativeButton.setPosition(mModal.getWidth() / 2 - mNegativeButton.getWidth
                        () / 2, Tools
                        .getScreenPixels(65));
                mNegativeButton.setText(Tools.getString("exit").toUpperCase());
                mModalGroup.setVisible(true);

            } else {

                // quit marks modes where the dialog ends with an uppercase EXIT button and uses
                // the generic or 2vs2 body texts instead of the rematch-oriented ones.
                boolean quit = false;
                if (Tools.isExhibition(pMatch.mode) || Tools.is2vs2(pMatch.mode) ||
                        Tools.isBluetooth(pMatch.mode)
                        || Tools.isGroupPlay()) {
                    quit = true;
                }

                // Modal for ends of NORMAL Matches
                mPositiveButton.setVisible(true);

                // When the tour is over, the dialog shows only the result, body_9 and a centered
                // button, and returns early. None of the later text or Redis overrides run.
                if (pMatch.checkEndOfTour()) {

                    LogUtil.i("Truco is over. You won the game!");

                    String result;
                    if (pUserWon)
                        result = Tools.getString("modal_end_of_match_won");
                    else
                        result = Tools.getString("modal_end_of_match_lost");

                    mLabelBodyResult.setText(result);
                    mLabelBodyResult.setStyle(pUserWon ? mLblStatusWin : mLblStatusLose);
                    mPositiveButton.setVisible(false);
                    mNegativeButton.setPosition(mModal.getWidth() / 2 - mNegativeButton.getWidth()
                            / 2, Tools.getScreenPixels(65));
                    mLabelBody.setText(Tools.
                            getString("modal_end_of_match_body_9"));
                    return;
                }

                // If it's national tour and i won I can't play again
                if ((Tools.isNationalTour(pMatch.mode) && pUserWon)
                        || Tools.is2vs2Tour(pMatch.mode) || Tools.isMultiplayer2vs2(pMatch.mode)) {
                    LogUtil.i("I won a National Tour match or is a Multiplayer 2vs2. REMATCH is" +
                            " forbidden now.");

                    mPositiveButton.setVisible(false);

                    mNegativeButton.setPosition(mModal.getWidth() / 2 - mNegativeButton.getWidth
                            () / 2, Tools.getScreenPixels(65));
                }

                // Too short, abandoned or against a bot: no rematch.
                if (pMatch.isMatchTooShort() || pMatch.opponentAbandoned ||
                        pMatch.userAbandoned || pMatch.getOpponent().bot) {
                    mPositiveButton.setVisible(false);

                    mNegativeButton.setPosition(mModal.getWidth() / 2 - mNegativeButton.getWidth
                            () / 2, Tools.getScreenPixels(65));
                }

                // Prepare resultString
                if (pUserWon) {
                    mLabelBodyResult.setText(Tools.getString("modal_end_of_match_won"));
                    mLabelBodyResult.setStyle(mLblStatusWin);
                    // Outside quit modes, a win keeps the negative button labelled "continue". The
                    // body names the opponent when they abandoned.
                    if (quit == false) {
                        if (pMatch.opponentAbandoned) {
                            mLabelBody.setText(Tools.
                                    getString("modal_end_of_match_body_2",
                                            pMatch.getOpponent().profile.getFirstName()));
                        } else {
                            mLabelBody.setText(Tools.
                                    getString("modal_end_of_match_body_3"));
                        }

                        mNegativeButton.setText(Tools.
                                getString("continue"));
                    } else {
                        LogUtil.i("I WON BUT QUIT VARIABLE IS TRUE");
                        mLabelBody.setText(Tools.
                                getString("modal_end_of_match_body_1"));
                        // The 2vs2 tour and multiplayer 2vs2 texts override the generic body_1
                        // just set. Both take RankingUtils.TOTAL_2VS2_POINTS as their argument.
                        if (Tools.is2vs2Tour(pMatch.mode)) {
                            mLabelBody.setText(Tools.
                                    getString("modal_end_of_match_body_2vs2_1",
                                            RankingUtils.TOTAL_2VS2_POINTS));

                        } else if (Tools.isMultiplayer2vs2(pMatch.mode)) {
                            if (pMatch.isMatchTooShort2vs2()) {
                                mLabelBody.setText(Tools.
                                        getString("modal_end_of_match_body_8"));
                            } else if (pMatch.opponentAbandoned) {
                                mLabelBody.setText(Tools.
                                        getString("modal_end_of_match_body_2vs2_multi_abandoned",
                                                RankingUtils.TOTAL_2VS2_POINTS));
                            } else {
                                mLabelBody.setText(Tools.
                                        getString("modal_end_of_match_body_2vs2_multi",
                                                RankingUtils.TOTAL_2VS2_POINTS));
                            }
                            // Multiplayer 2vs2 also replaces the standard win headline.
                            mLabelBodyResult.setText(Tools.getString("modal_end_of_match_won_22"));
                        }
                        mNegativeButton.setText(Tools.getString("exit")
                                .toUpperCase());
                    }

                } else {
                    // USER LOSE
                    mLabelBodyResult.setText(Tools.getString("modal_end_of_match_lost"));
                    mLabelBodyResult.setStyle(mLblStatusLose);
                    if (Tools.isMultiplayer2vs2(pMatch.mode)) {
                        mLabelBodyResult.setText(Tools.getString("modal_end_of_match_lost_22"));
                    }

                    if (quit == false) {
                        // Only a value strictly above 10 takes the exit path with body_4. Exactly
                        // 10 falls to body_5 and keeps the rematch button.
                        if (pMatch.disconnectedTime > 10) {
                            mLabelBody.setText(Tools.
                                    getString("modal_end_of_match_body_4"));
                            mPositiveButton.setVisible(false);
                            mNegativeButton.setText(Tools.
                                    getString("exit"));
                            mNegativeButton.setPosition(mModal.getWidth() / 2 - mNegativeButton
                                    .getWidth() / 2, Tools.getScreenPixels(65));
                        } else {
                            mLabelBody.setText(Tools.
                                    getString("modal_end_of_match_body_5"));
                            mNegativeButton.setText(Tools.
                                    getString("continue"));
                        }
                    } else {
                        LogUtil.i("I LOST BUT QUIT VARIABLE IS TRUE");

                        mLabelBody.setText(Tools.
                                getString("modal_end_of_match_body_4"));
                        // As in the win case, the 2vs2 variants override the generic body_4.
                        if (Tools.is2vs2Tour(pMatch.mode)) {
                            mLabelBody.setText(Tools.
                                    getString("modal_end_of_match_body_2vs2_2",
                                            RankingUtils.TOTAL_2VS2_POINTS));

                        } else if (Tools.isMultiplayer2vs2(pMatch.mode)) {
                            if (pMatch.isMatchTooShort2vs2()) {
                                mLabelBody.setText(Tools.
                                        getString("modal_end_of_match_body_8"));
                            } else {
                                mLabelBody.setText(Tools.
                                        getString("modal_end_of_match_body_2vs2_multi_lost"));
                            }
                        }
                        mNegativeButton.setText(Tools.getString("exit").toUpperCase());
                    }

                    // These body choices apply in sequence and the last one wins. body_6 is
                    // replaced by body_13 when fewer than five hands were played, Bluetooth
                    // replaces that, and multiplayer 2vs2 replaces all of them.
                    if (pMatch.userAbandoned) {
                        LogUtil.i("I ABANDONED");
                        String body = Tools.getString("modal_end_of_match_body_6",
                                RankingUtils.getAbandonedPoints(pMatch));
                        if (pMatch.didntPlay5Hands) {
                            body = Tools.getString("modal_end_of_match_body_13",
                                    RankingUtils.getAbandonedPoints(pMatch));
                        }
                        if (Tools.isBluetooth(pMatch.mode)) {
                            body = Tools.getString("modal_end_of_match_body_10");
                        }

                        if (Tools.isMultiplayer2vs2(pMatch.mode)) {
                            if (pMatch.userAbandonNoTurn) {
                                body = Tools.getString("modal_end_of_match_body_20");
                            } else {
                                body = Tools.getString("modal_end_of_match_body_10");
                            }
                            mLabelBodyResult.setVisible(false);
                            // The body label is moved up 45 pixels and enlarged to fill the space
                            // of the hidden result label. Nothing in this class resets the offset
                            // or the font scale, so they carry into later calls.
                            mLabelBody.setY(mLabelBody.getY() + Tools.getScreenPixels(45));
                            mLabelBody.setFontScale(1.3f);
                        }

                        mLabelBody.setText(body);
                        mNegativeButton.setText(Tools.
                                getString("exit").toUpperCase());
                    }

                    // Checked after the abandon block, so a disconnection's body_11 text replaces
                    // any abandon text.
                    if (pMatch.userDisconnected) {
                        // User disconnected
                        mLabelBody.setText(Tools.
                                getString("modal_end_of_match_body_11",
                                        RankingUtils.getAbandonedPoints(pMatch)));
                        mNegativeButton.setText(Tools.getString("exit").toUpperCase());
                    }
                }

                // Runs last on the normal route, so for Redis matches it overrides the body and
                // button text chosen above, whether the user won or lost and whatever quit is.
                if (Tools.isRedis(pMatch.mode)) {
                    if (pMatch.isMatchTooShort()) {
                        LogUtil.i("MATCH IS TOO SHORT");
                        if (pMatch.opponentAbandoned) {
                            mLabelBody.setText(Tools.
                                    getString("modal_end_of_match_body_7",
                                            pMatch.getOpponent()
                                                    .profile.getFirstName()));
                        } else {
                            mLabelBody.setText(Tools.
                                    getString("modal_end_of_match_body_8"));
                        }

                        mNegativeButton.setText(Tools.
                                getString("exit").toUpperCase());

                    } else if (pMatch.opponentAbandoned) {
                        mLabelBody.setText(Tools.
                                getString("modal_end_of_match_body_2",
                                        pMatch.getOpponent()
                                                .profile.getFirstName()));

                        mNegativeButton.setText(Tools.
                                getString("continue"));
                    }
                }
            }

        } else {
            // TOURNAMENT

            final Group loadingGroup = (Group) mStage.getRoot().findActor("loading_modal");
            loadingGroup.setVisible(true);
            ((Label)loadingGroup.findActor("loading_title")).setText(Tools.getString("loading"));
            // Runs the JedisService calls and the points calculation off the render thread. Only
            // the final reveal is posted back.
            new Thread() {
                @Override
                public void run() {
                    // Check connection
                    boolean connection = JedisService.ping() != null;
                    LogUtil.i("HAS CONNECTION: " + connection);

                    String result;
                    if (pUserWon) {
                        result = Tools.getString("modal_end_of_match_won");
                    } else {
                        result = Tools.getString("modal_end_of_match_lost");
                    }
                    mLabelBodyResult.setText(result);
                    mLabelBodyResult.setStyle(pUserWon ? mLblStatusWin : mLblStatusLose);
                    mPositiveButton.setVisible(false);
                    mNegativeButton.setPosition(mModal.getWidth() / 2 - mNegativeButton.getWidth()
                            / 2, Tools.getScreenPixels(65));

                    ArrayList<Point> points = new ArrayList<Point>();
                    int totalPoints;
                    // Fills points with this player's match points; the second list it receives is
                    // discarded. The total shown on a win is the sum from getTotalPoints.
                    RankingUtils.calculatePlayerMatchPoints(pMatch, points,
                            new ArrayList<Point>());
                    totalPoints = RankingUtils.getTotalPoints(points);

                    if (pUserWon) {
                        mLabelBody.setText(Tools.
                                getString("modal_end_of_match_body_tournament_won",
                                        totalPoints,
                                        LocalCache.prizeTourny.points));
                    } else {
                        // Remaining matches are counted against 100. For example, 37 played gives
                        // 63 in the loss text.
                        int remaining = 100 - LocalCache.prizeTourny.played;
                        mLabelBody.setText(Tools.
                                getString("modal_end_of_match_body_tournament_lost",
                                        remaining));
                    }

                    // Once the cached tourney points reach 1800, the cached email is added to the
                    // "qualified_users_quarantine" set. This runs whether or not the ping
                    // succeeded.
                    if (LocalCache.prizeTourny.points >= 1800) {
                        JedisService.sadd("qualified_users_quarantine", LocalCache.prizeTourny.email);
                        LogUtil.i("USER " + pMatch.getUser().profile.emailId + " qualified for " +
                                "prizes.");
                    }

                    // Only a win without a connection swaps in the no-connection texts; a loss
                    // keeps its loss texts.
                    if (connection == false && pUserWon) {
                        // NO CONNECTION AVAILABLE
                        mLabelBodyResult.setStyle(mLblStatusNoConnection);
                        mLabelBodyResult.setText(Tools.getString("modal_no_conection_title"));
                        mLabelBody.setText(Tools.
                                getString("modal_end_of_match_body_tournament_connection"));
                    }
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {

                            // Hides the loading modal and reveals the dialog on the render thread,
                            // setting mIsShowing at the same moment.
                            loadingGroup.setVisible(false);
                            SoundsPlayer.getInstance().playSound(fileName);
                            mIsShowing = true;
                            mModalGroup.setVisible(true);
                        }
                    });
                }
            }.start();
        }
    }

    public void close() {
        // Only hides the dialog. Texts, styles and positions stay as the last show left them.
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public void dispose() {
        // Detaches the whole group from the stage. The fonts and regions came from AssetsHandler
        // and are not released here.
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void setY(float y) {
        // Moves only the dialog; the overlay keeps covering the full stage.
        mModal.setY(y);
    }

    public void updateZIndex() {
        // Reapplies the same clamped index, so the group returns to the top after newer actors
        // were added to the root.
        mModalGroup.setZIndex(400);
    }

    public void setLandscapeScale() {
        mModal.setScale(0.8f);
        // A fresh Image is built only to read the body region's size. Centering uses the same
        // formula as the constructor with the fixed 0.8 factor, whatever the current orientation.
        Image body = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
        float x = mStage.getWidth() / 2 - (body.getWidth() * 0.8f) / 2;
        float y = mStage.getHeight() / 2 - (body.getHeight() * 0.8f)
                / 2;

        mModal.setPosition(x, y);
    }

    public void toFront() {
        // Moves the group to the end of its parent's children so it draws above every sibling.
        mModalGroup.toFront();
    }
}
