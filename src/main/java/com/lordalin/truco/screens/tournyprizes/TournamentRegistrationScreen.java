/*
 * Builds a form for entering a name, dni and email and accepting terms to join a prize tournament,
 * then registers the entry through JedisService and waits for the email to be confirmed. The
 * constructor lays out every actor on one stage. save() checks the fields and asks for
 * confirmation, and doSave() runs the lookups and writes on a background thread, posting UI
 * changes back with Gdx.app.postRunnable. showConfirmationEmailModal() then repeats on its Confirm
 * button until the email is in the confirmed set, and preferences keep the pending email and dni
 * so show() can resume that step on a later visit.
 */
package com.lordalin.truco.screens.tournyprizes;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.enums.HelpType;
import com.lordalin.truco.model.PrizeTourny;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.menu.HelpDetailScreen;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

import org.json.JSONObject;

/**
 * This screen manages registration to the tournament
 */

public class TournamentRegistrationScreen extends BaseScreen implements InputProcessor {

    /**
     * Caps typed length for both the name and the email fields.
     */
    private static final int MAX_LENGTH = 40;
    /**
     * Caps the dni field while typing, and is also the upper bound that save() enforces and passes
     * into its dni error message.
     */
    private static final int MAX_LENGTH_DNI = 8;
    /**
     * Names shorter than this are refused by save(); for example "Ana" (3 characters) is rejected.
     */
    private static final int MIN_NAME_LENGTH = 4;

    private Stage mStage;
    private TextField textFieldName;
    private TextField textFieldDni;
    private TextField textFieldEmail;

    /**
     * Terms state, flipped by taps on the terms background and read by save(); registration cannot
     * proceed while it is false.
     */
    private boolean mAcepted;
    private LoadingModal mLoadingModal;
    private NotificationsBar mNotificationsBar;
    private GenericModal mGenericModal;
    /**
     * Captured once at construction and used only to move and shrink the save button; later
     * rotation does not change it.
     */
    private final boolean mIsLandscape;

    public TournamentRegistrationScreen() {
        super();

        mStage = new SingleTouchStage(Tools.getViewport());
        Tools.addBaseBackground(mStage);
        Tools.addDarkHeader(mStage, Tools.getString("registration"));

        final Group group = new Group();
        group.setName("groupPaper");
        final Image paperBackground = new Image(AssetsHandler.getInstance().findRegion("paper_background"));
        paperBackground.setTouchable(Touchable.disabled);
        mIsLandscape = Tools.isLandscape();
        // The paper is drawn at 60% height, but an Image's size does not include its scale, so the
        // group height below is set to the scaled height by hand.
        paperBackground.setScaleY(0.6f);
        group.addActor(paperBackground);
        group.setWidth(paperBackground.getWidth());
        group.setHeight(paperBackground.getHeight() * 0.6f);
        // Centres the group horizontally and places its top edge Tools.getScreenPixels(270) below
        // the top of the stage.
        group.setPosition(mStage.getWidth()/2 - group.getWidth()/2, (mStage.getHeight() - group.getHeight()) - Tools.getScreenPixels(270));

        final BitmapFont bitmapFont = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
        final BitmapFont bitmapFontSmall = AssetsHandler.getInstance().findBitmapFont("yanone_bold_37");
        Label.LabelStyle lblStyleDisabled = new Label.LabelStyle(bitmapFontSmall, new Color(0.3372549f, 0.27058825f, 0.20392157f, 1f));

        final Image profileImage = new Image(AssetsHandler.getInstance().findRegion("profile_input"));
        // The input frame is shifted right of centre by 90 screen pixels to leave room for the
        // labels on its left.
        profileImage.setPosition(group.getWidth()/2 - profileImage.getWidth()/2 + Tools.getScreenPixels(90), group.getHeight() - profileImage.getHeight() - Tools.getScreenPixels(40));
        group.addActor(profileImage);
        profileImage.setTouchable(Touchable.disabled);

        Label lblName = new Label(Tools.getString("name").toUpperCase() + ":", lblStyleDisabled);
        lblName.setFontScale(1.3f);
        // The label's size was measured at its original font scale, so its width and height are
        // multiplied by 1.3 to match the 1.3 font scale set above. This right-aligns the label 60
        // screen pixels left of the frame and centres it vertically.
        lblName.setPosition(profileImage.getX() - lblName.getWidth() * 1.3f - Tools.getScreenPixels(60), profileImage.getY() + profileImage.getHeight()/2 - lblName.getHeight() * 1.3f/2 + Tools.getScreenPixels(5));
        lblName.setTouchable(Touchable.disabled);
        group.addActor(lblName);

        // We set the textfield configuration
        TextField.TextFieldStyle textFieldStyle = new TextField.TextFieldStyle();
        textFieldStyle.font = bitmapFont;
        textFieldStyle.fontColor = new Color(220/255f,111/255f,34/255f, 1f);
        textFieldStyle.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));
        String email = "";
        String name = "";
        // In email login mode the name and email fields start with the profile's values; otherwise
        // both start empty.
        if (Tools.isEmailLoginMode()) {
            Profile profile = Profile.getProfile();
            email = profile.emailId;
            name = profile.name;
        }
        textFieldName = new TextField(name, textFieldStyle);
        textFieldName.setName("name");
        // Each text field is inset 20 screen pixels on both sides of its frame image, which is why
        // 40 is subtracted from the width.
        textFieldName.setWidth(profileImage.getWidth() - Tools.getScreenPixels(40));
        textFieldName.setHeight(profileImage.getHeight());
        textFieldName.setPosition(profileImage.getX() + Tools.getScreenPixels(20), profileImage.getY());
        textFieldName.setMaxLength(MAX_LENGTH);
        textFieldName.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
            }
        });
        textFieldName.setTextFieldListener(new TextField.TextFieldListener() {
            @Override
            public void keyTyped(final TextField textField, final char key) {

            }
        });
        group.addActor(textFieldName);

        // DNI
        final Image profileDni = new Image(AssetsHandler.getInstance().findRegion("profile_input"));
        // The dni frame sits 30 screen pixels below the name frame, sharing its x.
        profileDni.setPosition(profileImage.getX(), profileImage.getY() - profileDni.getHeight() - Tools.getScreenPixels(30));
        group.addActor(profileDni);
        profileDni.setTouchable(Touchable.disabled);

        Label lblDni = new Label(Tools.getString("dni").toUpperCase() + ":", lblStyleDisabled);
        lblDni.setFontScale(1.3f);
        lblDni.setPosition(lblName.getX(), profileDni.getY() + profileDni.getHeight()/2 - lblDni.getHeight() * 1.3f/2 + Tools.getScreenPixels(5));
        lblDni.setTouchable(Touchable.disabled);
        group.addActor(lblDni);

        // The dni field always starts empty, even when name and email are prefilled.
        textFieldDni = new TextField("", textFieldStyle);
        textFieldDni.setName("dni");
        textFieldDni.setWidth(profileDni.getWidth() - Tools.getScreenPixels(40));
        textFieldDni.setHeight(profileDni.getHeight());
        textFieldDni.setPosition(profileDni.getX() + Tools.getScreenPixels(20), profileDni.getY());
        textFieldDni.setMaxLength(MAX_LENGTH_DNI);
        textFieldDni.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
            }
        });
        textFieldDni.setTextFieldListener(new TextField.TextFieldListener() {
            @Override
            public void keyTyped(final TextField textField, final char key) {

            }
        });
        group.addActor(textFieldDni);

        // Email
        final Image profileEmail = new Image(AssetsHandler.getInstance().findRegion("profile_input"));
        // The email frame is stacked 30 screen pixels below the dni frame in the same way.
        profileEmail.setPosition(profileImage.getX(), profileDni.getY() - profileEmail.getHeight() - Tools.getScreenPixels(30));
        group.addActor(profileEmail);
        profileEmail.setTouchable(Touchable.disabled);

        Label lblEmail = new Label(Tools.getString("email").toUpperCase() + ":", lblStyleDisabled);
        lblEmail.setFontScale(1.3f);
        lblEmail.setPosition(lblName.getX(), profileEmail.getY() + profileEmail.getHeight()/2 - lblEmail.getHeight() * 1.3f/2 + Tools.getScreenPixels(5));
        lblEmail.setTouchable(Touchable.disabled);
        group.addActor(lblEmail);

        textFieldEmail = new TextField(email, textFieldStyle);
        textFieldEmail.setName("email");
        textFieldEmail.setWidth(profileEmail.getWidth() - Tools.getScreenPixels(40));
        textFieldEmail.setHeight(profileEmail.getHeight());
        textFieldEmail.setPosition(profileEmail.getX() + Tools.getScreenPixels(20), profileEmail.getY());
        textFieldEmail.setMaxLength(MAX_LENGTH);
        textFieldEmail.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
            }
        });
        textFieldEmail.setTextFieldListener(new TextField.TextFieldListener() {
            @Override
            public void keyTyped(final TextField textField, final char key) {

            }
        });
        group.addActor(textFieldEmail);


        // ---------------------------------------------------------------------
        // Terms and conditions
        // ---------------------------------------------------------------------
        Label.LabelStyle labelStyleEnabled = new Label.LabelStyle(bitmapFontSmall, Color.WHITE);

        final Label lblTerms = new Label(Tools.getString("terms").toUpperCase() + ":", lblStyleDisabled);
        lblTerms.setFontScale(1.3f);
        // Places the terms label 70 screen pixels below the email label, with the 1.3 scale
        // factored into its height.
        lblTerms.setPosition(lblEmail.getX(), lblEmail.getY() - lblTerms.getHeight() * 1.3f - Tools.getScreenPixels(70));
        lblTerms.setTouchable(Touchable.disabled);

        // The "accept" text overlays the left button and the "reject_n" text the right one; the
        // visible button and the white style mark the current choice, while the other label takes
        // the brown disabled style.
        final Label lblTermsOn = new Label(Tools.getString("accept"), lblStyleDisabled);
        lblTermsOn.setFontScale(0.8f);
        final Label lblTermsOff = new Label(Tools.getString("reject_n"), labelStyleEnabled);
        lblTermsOff.setFontScale(0.8f);

        final Image paperTermsBg = new Image(AssetsHandler.getInstance().findRegion("base_small"));
        paperTermsBg.setPosition(profileEmail.getX(), lblTerms.getY() - Tools.getScreenPixels(10));
        final Image buttonTermsLeft = new Image(AssetsHandler.getInstance().findRegion("button_left"));
        final Image buttonTermsRight = new Image(AssetsHandler.getInstance().findRegion("button_right"));
        buttonTermsLeft.setPosition(paperTermsBg.getX() + Tools.getScreenPixels(8), paperTermsBg.getY() + Tools.getScreenPixels(5));
        // The right button is aligned to the right edge of the terms background, 8 screen pixels
        // in, mirroring the left one.
        buttonTermsRight.setPosition(paperTermsBg.getX() + paperTermsBg.getWidth() - buttonTermsRight.getWidth() - Tools.getScreenPixels(8), paperTermsBg.getY() + Tools.getScreenPixels(5));

        lblTermsOn.setWrap(true);
        lblTermsOn.setAlignment(Align.center);
        lblTermsOn.setBounds(buttonTermsLeft.getX(), buttonTermsLeft.getY(), buttonTermsLeft.getWidth(), buttonTermsLeft.getHeight());
        lblTermsOff.setWrap(true);
        lblTermsOff.setAlignment(Align.center);
        lblTermsOff.setBounds(buttonTermsRight.getX(), buttonTermsRight.getY(), buttonTermsRight.getWidth(), buttonTermsRight.getHeight());
        lblTermsOn.setTouchable(Touchable.disabled);
        lblTermsOff.setTouchable(Touchable.disabled);
        buttonTermsRight.setVisible(false);
        buttonTermsLeft.setVisible(true);
        lblTermsOn.setStyle(labelStyleEnabled);
        lblTermsOff.setStyle(lblStyleDisabled);

        // Starting unaccepted, the branch below shows the right button and highlights the reject
        // label, overriding the accepted look set just above.
        mAcepted = false;
        if (mAcepted) {
            buttonTermsRight.setVisible(false);
            buttonTermsLeft.setVisible(true);
            lblTermsOn.setStyle(labelStyleEnabled);
            lblTermsOff.setStyle(lblStyleDisabled);
        } else {
            buttonTermsRight.setVisible(true);
            buttonTermsLeft.setVisible(false);
            lblTermsOn.setStyle(lblStyleDisabled);
            lblTermsOff.setStyle(labelStyleEnabled);
        }
        // Only the terms background has a listener; each tap plays a click, flips mAcepted and
        // swaps which button is visible and which label uses the white style.
        paperTermsBg.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();

                mAcepted = !mAcepted;

                if (mAcepted) {
                    buttonTermsRight.setVisible(false);
                    buttonTermsLeft.setVisible(true);
                    lblTermsOn.setStyle(labelStyleEnabled);
                    lblTermsOff.setStyle(lblStyleDisabled);
                } else {
                    buttonTermsRight.setVisible(true);
                    buttonTermsLeft.setVisible(false);
                    lblTermsOn.setStyle(lblStyleDisabled);
                    lblTermsOff.setStyle(labelStyleEnabled);
                }
            }
        });

        // Order of adding sets drawing order: the background goes first so the buttons and labels
        // draw on top of it.
        group.addActor(lblTerms);
        group.addActor(paperTermsBg);
        group.addActor(buttonTermsLeft);
        group.addActor(buttonTermsRight);
        group.addActor(lblTermsOn);
        group.addActor(lblTermsOff);

        // ---------------------------------------------------------------------
        // Help
        // ---------------------------------------------------------------------
        TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle();
        textButtonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_search"));
        textButtonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_search_over"));
        textButtonStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_37");
        final TextButton buttonHelp = new TextButton((Tools.getString("see_tc")).toUpperCase(), textButtonStyle);
        buttonHelp.addListener(new ClickListener() {
            @Override
            public void clicked(final InputEvent event, final float x, final float y) {
                // Opens the terms help on top of this screen by pushing it, so popping returns
                // here with the form intact.
                ScreenManager.getInstance().pushScreen(new HelpDetailScreen(HelpType.PRIZE_TOURNY));
            }
        });
        buttonHelp.getLabel().setFontScale(1.2f);
        buttonHelp.setTransform(true);
        buttonHelp.setScale(0.8f);
        buttonHelp.setPosition(paperTermsBg.getX() + paperTermsBg.getWidth() + Tools.getScreenPixels(50),
                paperTermsBg.getY() + paperTermsBg.getHeight()/2 - buttonHelp.getHeight() * buttonHelp.getScaleX()/2);
        group.addActor(buttonHelp);

        mStage.addActor(group);

        // ---------------------------------------------------------------------
        // Button
        // ---------------------------------------------------------------------
        TextButton.TextButtonStyle textButtonStyle2 = new TextButton.TextButtonStyle();
        textButtonStyle2.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("small_button"));
        textButtonStyle2.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("small_button_over"));
        textButtonStyle2.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_disabled"));
        textButtonStyle2.font = AssetsHandler.getInstance().findBitmapFont("button_font");
        TextButton buttonPlay = new TextButton(Tools.getString("save"), textButtonStyle2);
        buttonPlay.addListener(new ClickListener() {
            @Override
            public void clicked(final InputEvent event, final float x, final float y) {
                Tools.playMenuClick();

                save();
            }
        });
        buttonPlay.setTransform(true);
        // In portrait the save button is centred 40 screen pixels below the paper group.
        buttonPlay.setPosition(mStage.getWidth()/2 - buttonPlay.getWidth()/2, group.getY() - buttonPlay.getHeight() - Tools.getScreenPixels(40));
        mStage.addActor(buttonPlay);
        if (mIsLandscape) {
            buttonPlay.setScale(0.8f);
            // In landscape it is shrunk to 80% and moved to the top-right corner, so its drawn
            // width (width times 0.8) is used to keep 15 screen pixels of margin.
            buttonPlay.setPosition(mStage.getWidth() - buttonPlay.getWidth() * 0.8f - Tools.getScreenPixels(15),
                    mStage.getHeight() - buttonPlay.getHeight() - Tools.getScreenPixels(10));
        }

        mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);
        mNotificationsBar = new NotificationsBar(mStage);
        mGenericModal = new GenericModal(mStage);

        // Called before the first frame; render calls it again after it sees a back press.
        ScreenManager.getPlatformUtils().init();

        ImageButton backButton = Tools.addIOSBackButton(mStage);
        // Moves the back button to 40 screen pixels below the top of the stage.
        backButton.setY(mStage.getHeight() - backButton.getHeight() - Tools.getScreenPixels(40));
    }

    /**
     * Checks run in order and the first failure shows a message in the notifications bar and
     * stops. Only when all pass does it open a confirmation modal, whose OK callback closes it and
     * calls doSave().
     */
    protected void save() {
        // We check some constrains first
        if (textFieldName.getText().length() < MIN_NAME_LENGTH) {
            mNotificationsBar.show(Tools.getString("ntp_name_min", MIN_NAME_LENGTH));
            return;
        }
        // The dni must be 6 to MAX_LENGTH_DNI characters long and accepted by Tools.isValidNumber;
        // for example "12345" fails on length and "1234567" passes the length test.
        if (textFieldDni.getText().length() < 6 || textFieldDni.getText().length() > MAX_LENGTH_DNI || !Tools.isValidNumber(textFieldDni.getText())) {
            mNotificationsBar.show(Tools.getString("nt_dni_min", MAX_LENGTH_DNI));
            return;
        }
        if (!Tools.isValidNumber(textFieldDni.getText())) {
            mNotificationsBar.show(Tools.getString("nt_dni_num"));
            return;
        }
        if (!Tools.isValidEmailAddress(textFieldEmail.getText())) {
            mNotificationsBar.show(Tools.getString("modal_email_valid_error_1"));
            return;
        }
        // Checked last, so field errors are reported before a missing terms acceptance.
        if (!mAcepted) {
            mNotificationsBar.show(Tools.getString("terms_not_accepted"));
            return;
        }

        // The callback is reassigned on every save, so each press that passes validation gets a
        // fresh callback on the shared modal.
        mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(final Object result) {
                mGenericModal.close();
                doSave();
            }
        };
        mGenericModal.show(Tools.getString("modal_registration_title"),
                Tools.getString("modal_registration_body"),
                Tools.getString("ok"),
                Tools.getString("cancel"));
    }

    /**
     * Shows the loading modal and starts a background thread for the JedisService calls. The
     * thread hands every UI change back to the render thread with Gdx.app.postRunnable. The
     * loading modal stays open into the confirmation step and is closed there.
     */
    protected void doSave() {

        mLoadingModal.show(Tools.getString("loading"));

        final String email = textFieldEmail.getText().trim();
        final String dni = textFieldDni.getText().trim();

        new Thread() {
            @Override
            public void run() {
                final PrizeTourny prizeTourny = JedisService.getPrizeTourny("prize_tourny_quarantine" + email);
                // With no record under the quarantine key, this is treated as a new registration;
                // otherwise the stored record's dni must match.
                if (prizeTourny == null) {

                    // Check in the database
                    final boolean isMemberEmail = JedisService.sismember("prize_tourny_confirmed_email", email);
                    final boolean isMemberDni = JedisService.sismember("prize_tourny_confirmed_dni", dni);

                    // We check if you're already registered
                    if (isMemberDni || isMemberEmail) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingModal.close();
                                if (isMemberEmail) {
                                    mNotificationsBar.show(Tools.getString("prize_tourny_email_invalid"));
                                } else if (isMemberDni) {
                                    mNotificationsBar.show(Tools.getString("prize_tourny_dni_invalid"));
                                }
                            }
                        });
                        return;
                    }

                    // Create the prize tourny and save it
                    final PrizeTourny tourny = new PrizeTourny();
                    tourny.email = email;
                    tourny.name = textFieldName.getText();
                    tourny.dni = dni;
                    JedisService.savePrizeTourny(tourny);

                    // Any exception from the JSON building, the push or the preference writes is
                    // swallowed, and the flow still reaches the confirmation modal below.
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("email", email);
                        jsonObject.put("dni", dni);
                        // We add the e-mail to send to the pending queue
                        JedisService.rpush("prize_tourny_pending", jsonObject.toString());

                        // We save the preference and check on every load
                        Tools.setPreferenceString("prefs_tourny_email_confirm", email);
                        // Storing these lets checkPendingConfirmation() reopen the confirmation
                        // modal when the screen is shown again.
                        Tools.setPreferenceString("prefs_tourny_dni_confirm", dni);

                    } catch (Exception e) {
                    }
                } else {
                    // We check the DNI
                    if (!prizeTourny.dni.equals(dni)) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingModal.close();
                                mNotificationsBar.show(Tools.getString("prize_tourny_dni_email_invalid"), 5.5f);
                            }
                        });
                        return;
                    }

                    // Same email and dni as the stored record: only another pending message is
                    // pushed, and no new PrizeTourny is saved.
                    addMessageToQueue(email, dni);
                }

                // Reached only on the two success paths, since every refusal above returns first.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Email is the trimmed copy, while dni is read again from the field on the
                        // render thread, so it is the untrimmed field text.
                        showConfirmationEmailModal(email, textFieldDni.getText());
                    }
                });
            }
        }.start();
    }

    /**
     * Uses its own GenericModal, so its callbacks do not clash with the registration modal in
     * mGenericModal. Cancel closes both this modal and the loading modal left open by doSave().
     * Confirm re-checks the confirmed-email set on a background thread: on success it clears the
     * pending preferences and switches to the TournamentScreen; otherwise it pushes another
     * pending message and opens this modal again. This repeats with no limit on retries.
     */
    private void showConfirmationEmailModal(final String email, final String dni) {

        final GenericModal genericModal = new GenericModal(mStage);
        Callback cancelCallback = new Callback<Object>() {
                @Override
                public void onCallback(final Object result) {
                    mLoadingModal.close();
                    genericModal.close();
                }
            };
        genericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(final Object result) {
                genericModal.close();

                // We check again and return a different modal in case of success or fail
                // In case of fail we re-call the showConfirmationEmailModal with the same parameters
                mLoadingModal.show(Tools.getString("retrying"));
                new Thread() {
                    @Override
                    public void run() {
                        LogUtil.i("Retrying with this email: " + email);
                        // Only the email is checked here; the dni is used only for the re-pushed
                        // pending message.
                        if (JedisService.sismember("prize_tourny_confirmed_email", email)) {
                            // We remove the preferences cause the tourny is registered now
                            Tools.removePreference("prefs_tourny_email_confirm");
                            Tools.removePreference("prefs_tourny_dni_confirm");

                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    mLoadingModal.close();
                                    // Jump to the new tourny screen
                                    ScreenManager.getInstance().changeScreen(new TournamentScreen(email));
                                    Tools.setPreferenceString("prefs_prize_tourny_email", email);
                                }
                            });
                        } else {
                            // Each Confirm press that finds no confirmation adds one more pending
                            // entry for the same email and dni.
                            addMessageToQueue(email, dni);
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    mLoadingModal.close();
                                    showConfirmationEmailModal(email, dni);
                                }
                            });
                        }
                    }
                }.start();
            }
        };
        genericModal.negativeCallback = cancelCallback;

        genericModal.show(Tools.getString("modal_confirm_email_title"),
                Tools.getString("modal_confirm_email_body", email),
                Tools.getString("confirm"),
                Tools.getString("cancel"));
    }

    /**
     * Builds the same JSON with "email" and "dni" keys as the new-registration path in doSave()
     * and appends it to "prize_tourny_pending". Any failure is swallowed, so callers carry on as
     * if it had been sent. It does blocking JedisService work, so callers invoke it off the render
     * thread.
     */
    private void addMessageToQueue(final String email, final String dni) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("email", email);
            jsonObject.put("dni", dni);
            // We add the e-mail to send to the pending queue
            JedisService.rpush("prize_tourny_pending", jsonObject.toString());
        } catch (Exception e) {

        }
    }

    @Override
    public void processNewScreen() {

    }

    @Override
    public void show() {
        // The stage comes first in the multiplexer, so text fields and buttons take input before
        // this screen's own InputProcessor methods.
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
        // Runs on every show, so returning to this screen with a stored pending email goes
        // straight to the confirmation modal.
        checkPendingConfirmation();
    }

    @Override
    public void hide() {
    }

    /**
     * Check pending email and DNI confirmation.
     */
    private void checkPendingConfirmation() {

        // The dni preference is read without its own check and passed as it is, even if it was
        // never stored.
        final String email = Tools.getPreference("prefs_tourny_email_confirm");
        LogUtil.i("Pending email confirmation: " + email);
        // The modal opens only when Tools.isValidString accepts the stored email; otherwise the
        // plain form is shown.
        if (Tools.isValidString(email)) {
            showConfirmationEmailModal(email, Tools.getPreference("prefs_tourny_dni_confirm"));
        }
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        mStage.act(delta);
        mStage.draw();

        // Inherited from BaseScreen and called after the stage is drawn each frame.
        checkNotificactions(delta);

        // We check the backbutton closing option
        if (ScreenManager.getPlatformUtils().isKeyBackPressed()) {
            LogUtil.i("Back is pressed!");
            ScreenManager.getPlatformUtils().init();
            // In case we just close the keyboard
            mStage.setKeyboardFocus(null);
        }

        // The BaseScreen render runs after this screen's own drawing and back-press handling.
        super.render(delta);
    }

    @Override
    public void resize(int width, int height) {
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
        // Disposes only the stage; the modals and notification bar were created with this stage.
        mStage.dispose();
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Returning false from these handlers leaves the events unhandled, which is harmless
        // because the stage before this screen in the multiplexer has already had its turn.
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
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        // BACK first hides a visible actor named "friend_request_modal" and stops there; only with
        // no such modal showing does it pop this screen.
        if (keycode == Input.Keys.BACK) {
            // Check if we have a modal opened
            Actor modal = mStage.getRoot().findActor("friend_request_modal");
            if (modal != null && modal.isVisible()) {
                modal.setVisible(false);
                return true;
            }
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
    public void showFriendRequest(Profile profile) {
        // The friend-request hooks hand this screen, its stage and its loading modal to Tools, so
        // the dialogs appear on this stage.
        Tools.showFriendRequestModal(this, mStage, mLoadingModal, profile);
    }

    @Override
    public void showTournyFriendRequest(Profile profile) {
        Tools.showTournyFriendRequestModal(this, mStage, mLoadingModal, profile);
    }

    @Override
    public void cancelFriendRequest(Profile profile) {
        Tools.cancelFriendRequest(mStage, profile);
    }
}
