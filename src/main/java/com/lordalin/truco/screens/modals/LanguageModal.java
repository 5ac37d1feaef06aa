/*
 * Shows a language picker as a scene2d overlay: a dimmed full-stage backdrop and a scaled, centred
 * panel with two checkbox rows (Spanish and Portuguese) plus ok and cancel buttons. Clicking a
 * checkbox or its label swaps the two checkbox images and records a language code in
 * mLangSelected. Ok closes the modal and passes that code to positiveCallback. The constructor
 * also creates a NotificationsBar on the same stage and gives it a higher z-index than the modal.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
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
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.Tools;

public class LanguageModal {
    private boolean mIsShowing;
    private Stage mStage;
    private Group mModalGroup;
    private Group mModal;
    private Label mLabelBody;
    public Callback<Object> positiveCallback;
    public Callback<Object> negativeCallback;
    private Image mCheckboxSpanish;
    private Image mCheckboxPortuguese;
    /**
     * Holds "es" or "pt". It starts as "es" and show() never resets it, so a previous choice is
     * still selected when the modal is opened again.
     */
    private String mLangSelected;

    private NotificationsBar mNotificationsBar;

    public LanguageModal(Stage stage) {
        mStage = stage;
        Image background = new Image(AssetsHandler.getInstance().findRegion("modal_body"));

        Image firuletUp = new Image(AssetsHandler.getInstance().findRegion("modal_firulet"));
        TextureRegion textureRegion = new TextureRegion(AssetsHandler.getInstance().findRegion("modal_firulet"));
        textureRegion.flip(false, true);
        Image firuletDown = new Image(textureRegion);

        float scale = 1f;
        if (Tools.isLandscape()) scale = 0.8F;

        // Create the modal container
        mModalGroup = new Group();

        // Init the overlayer
        OverlayerActor overlayer = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));

        // Init the modal
        float modalX = (mStage.getWidth() / 2) - (background.getWidth() * scale / 2);
        float modalY = (mStage.getHeight() / 2) - (background.getHeight() * scale / 2);
        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(background.getWidth());
        mModal.setHeight(background.getWidth());

        BitmapFont bodyFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");
        BitmapFont bold50 = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
        // This sets the title line advance on the shared font object itself, so other labels using
        // that object see the same spacing.
        bold50.getData().down = -Tools.getScreenPixels(95);
        Label.LabelStyle labelStyle = new Label.LabelStyle(bodyFont, Color.WHITE);
        Label.LabelStyle titleStyle = new Label.LabelStyle(bold50, Color.LIGHT_GRAY);

        Label labelTitle = new Label(LanguagesManager.getInstance().getString("modal_lang_title"), titleStyle);
        labelTitle.setAlignment(Align.top, Align.center);
        labelTitle.setBounds(0, Tools.getScreenPixels(140), mModal.getWidth(), mModal.getHeight());
        labelTitle.setWrap(true);
        labelTitle.setTouchable(Touchable.disabled);

        // Positive button
        TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle();
        textButtonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
        textButtonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
        textButtonStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");

        // Only the ok caption is upper-cased; cancel keeps the text exactly as the language file
        // gives it.
        TextButton positiveButton = new TextButton(LanguagesManager.getInstance().getString("ok").toUpperCase(), textButtonStyle);
        positiveButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The modal hides before the callback receives the chosen code, so the callback
                // can show another modal without this one still visible.
                close();
                positiveCallback.onCallback(mLangSelected);
            }
        });

        // Negative button
        TextButton negativeButton = new TextButton(LanguagesManager.getInstance().getString("cancel"), textButtonStyle);
        negativeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Cancel always hides the modal; the callback, if set, is told afterwards with a
                // null argument.
                if (negativeCallback == null) close();
                else {
                    close();
                    negativeCallback.onCallback(null);
                }
            }
        });

        positiveButton.setPosition(Tools.getScreenPixels(65), Tools.getScreenPixels(65));
        negativeButton.setPosition(mModal.getWidth() - negativeButton.getWidth() - Tools.getScreenPixels(65), Tools.getScreenPixels(65));

        mLabelBody = new Label(LanguagesManager.getInstance().getString("modal_lang_body"), labelStyle);
        mLabelBody.setAlignment(Align.center);
        mLabelBody.setBounds(Tools.getScreenPixels(40), Tools.getScreenPixels(230), mModal.getWidth()-Tools.getScreenPixels(80), mModal.getHeight());
        mLabelBody.setWrap(true);
        mLabelBody.setTouchable(Touchable.disabled);

        // The top ornament's height is derived from the title's Y (140 screen pixels), so moving
        // the title shifts the ornament too.
        firuletUp.setPosition((mModal.getWidth() / 2) - (firuletUp.getWidth() / 2), mModal.getHeight() - labelTitle.getY() + Tools.getScreenPixels(85));
        firuletDown.setPosition((mModal.getWidth() / 2) - (firuletUp.getWidth() / 2), Tools.getScreenPixels(210));
        // On screens that are not high density, the lower ornament drops a further 20 screen
        // pixels.
        if(!Tools.isHighDensity()){
            firuletDown.setY(firuletDown.getY() - Tools.getScreenPixels(20));
        }
        // Both language names use this fixed RGB colour, given as 0–255 channel values divided by
        // 255.
        Label.LabelStyle labelStyleEs = new Label.LabelStyle(bodyFont, new Color(222f/255f, 123f/255f,60f/255f,1));

        Label labelEspanol = new Label(LanguagesManager.getInstance().getString("lang_spanish"), labelStyleEs);
        Label labelPortugues = new Label(LanguagesManager.getInstance().getString("lang_portuguese"), labelStyleEs);

        // The Spanish label starts 30 pixels left of the panel centre and 80 above it; the
        // Portuguese label sits one label height plus 10 pixels below it, sharing its x.
        labelEspanol.setPosition((mModal.getWidth() / 2) - Tools.getScreenPixels(30), (mModal.getHeight() / 2) + Tools.getScreenPixels(80));
        labelPortugues.setPosition(labelEspanol.getX(), labelEspanol.getY() - labelEspanol.getHeight() - Tools.getScreenPixels(10));

        mLangSelected = null;
        TextureRegion tmpRegion = AssetsHandler.getInstance().findRegion("checkbox_on");
        TextureRegion tmpRegionOff = AssetsHandler.getInstance().findRegion("checkbox_off");

        // Spanish starts checked and Portuguese unchecked, which matches the "es" assigned to
        // mLangSelected at the end of the constructor.
        mCheckboxSpanish = new Image(tmpRegion);
        mCheckboxPortuguese = new Image(tmpRegionOff);

        mCheckboxSpanish.setPosition(labelEspanol.getX() - mCheckboxSpanish.getWidth() - Tools.getScreenPixels(40), labelEspanol.getY() + Tools.getScreenPixels(4));
        mCheckboxPortuguese.setPosition(mCheckboxSpanish.getX(), labelPortugues.getY() + Tools.getScreenPixels(4));

        // Each listener sets the code and swaps the two images together, so exactly one checkbox
        // shows as on after any click.
        ClickListener langESListener = new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                mLangSelected = "es";
                mCheckboxSpanish.setDrawable(new TextureRegionDrawable(tmpRegion));
                mCheckboxPortuguese.setDrawable(new TextureRegionDrawable(tmpRegionOff));
            }
        };
        ClickListener langPTListener = new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                mLangSelected = "pt";
                mCheckboxPortuguese.setDrawable(new TextureRegionDrawable(tmpRegion));
                mCheckboxSpanish.setDrawable(new TextureRegionDrawable(tmpRegionOff));
            }
        };
        // Each listener is attached to both the checkbox and its label, so clicking either one
        // selects that language.
        mCheckboxSpanish.addListener(langESListener);
        mCheckboxPortuguese.addListener(langPTListener);

        labelEspanol.addListener(langESListener);
        labelPortugues.addListener(langPTListener);

        mModal.addActor(background);
        mModal.addActor(firuletUp);
        mModal.addActor(firuletDown);
        mModal.addActor(labelTitle);
        mModal.addActor(mLabelBody);
        mModal.addActor(positiveButton);
        mModal.addActor(negativeButton);
        mModal.addActor(labelPortugues);
        mModal.addActor(labelEspanol);
        mModal.addActor(mCheckboxSpanish);
        mModal.addActor(mCheckboxPortuguese);
        // The whole panel scales as one group, matching the scaled centring computed above.
        mModal.setScale(scale);

        mModalGroup.addActor(overlayer);
        mModalGroup.addActor(mModal);

        mModalGroup.setVisible(false);
        mModalGroup.setName("language_modal");

        // This overrides the null set earlier, so an ok click with no selection made still returns
        // "es".
        mLangSelected = "es";

        // The bar is built on the same stage; its own attachment is handled inside
        // NotificationsBar.
        mNotificationsBar = new NotificationsBar(mStage);

        mStage.addActor(mModalGroup);

        // The modal is ordered first and the bar after it with a higher index, so when both are
        // stage children the bar is drawn above the modal.
        mModalGroup.setZIndex(300);
        mNotificationsBar.setZIndex(400);
    }

    public void show() {
        mIsShowing = true;
        mModalGroup.setVisible(true);
    }

    /**
     * Hiding keeps the current language selection.
     */
    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public boolean isShowing() {
        return mIsShowing;
    }
}
