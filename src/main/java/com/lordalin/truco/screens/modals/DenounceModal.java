/*
 * Builds a hidden report dialog on the stage: a dimmed overlay and a panel listing four reasons as
 * radio-style checkbox rows, with a denounce and a cancel button. show resets the choice and fills
 * the body text with the reported player's name. Clicking a row's checkbox or label stores that
 * DenounceEnum in mDenounceSelected and redraws the four checkboxes so only that one is on. The
 * denounce button passes the stored choice to positiveCallback, or shows an error on the dialog's
 * own NotificationsBar if nothing is chosen, and cancel goes to negativeCallback or closes the
 * dialog when none is set.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.enums.DenounceEnum;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.Tools;

public class DenounceModal  {


	private Stage mStage;

	private boolean mIsShowing;

	/**
	 * Kept as fields so show and hideLanguageDenounces can move the rows after construction.
	 */
	private Label mLabelLanguage, mLabelName, mLabelAvatar, mLabelCheat, mLabelBody;

	/**
	 * Kept as fields so show and the row listeners can swap their on/off drawables.
	 */
	private Image mCheckboxLang, mCheckboxAvatar, mCheckboxName, mCheckboxCheat;

	/**
	 * Null until a row is clicked and again after each show; the denounce button refuses to
	 * proceed while it is null.
	 */
	private DenounceEnum mDenounceSelected;
	
	private Group mModal;
	private Group mModalGroup;

	private NotificationsBar mNotificationsBar;

	/**
	 * Y for the name label once the language row is hidden, computed at the end of the constructor
	 * from the language label's layout.
	 */
	private float mExtra;
	

	/**************
	 * CONSTRUCTOR
	 **************/
	public DenounceModal(final Stage aStage) {

		mStage = aStage;

		// Reference the modal textures
		Image body = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
		Image firulet = new Image(AssetsHandler.getInstance().findRegion("modal_firulet"));
		TextureRegion firuletTextureRegion = new TextureRegion( AssetsHandler.getInstance().findRegion("modal_firulet"));
		firuletTextureRegion.flip(false, true);
		Image firuletFlipped = new Image( firuletTextureRegion );

		// The panel shrinks to 80% only in landscape; centering below uses the scaled size because
		// mModal scales from its bottom-left origin.
		final float scale = (Tools.isLandscape()) ? 0.80f : 1f;

		// Create the whole group (this does nothing, just takes all the space)
		mModalGroup = new Group();

		// Create the semi-transparent background for the pop-up, occupying all screen.
		OverlayerActor semiTransparentBackground = new OverlayerActor(0.0f, 0.0f, mStage.getWidth(), mStage.getHeight(), new Color(0.0f,0.0f,0.0f,0.5f));

		// Calculate the modal position (centered on screen)
		float modalX = mStage.getWidth()/2 - ((body.getWidth()*scale)/2);
		float modalY = mStage.getHeight()/2 - ((body.getHeight()*scale)/2);

		// Create the modal group
		mModal = new Group(); 
		mModal.setPosition(modalX, modalY ); 
		mModal.setWidth(body.getWidth());
		// Height is set from the body's width, so the panel is treated as square; the title, the
		// body text and the rows are laid out against this height, not the body image's height.
		mModal.setHeight(body.getWidth());

		BitmapFont tTextFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");

		BitmapFont tTitleFont = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
		tTitleFont.getData().down = -Tools.getScreenPixels(95);

		LabelStyle textlabelStyle = new LabelStyle();
		textlabelStyle.font = tTextFont;
		textlabelStyle.fontColor = Color.WHITE;

		LabelStyle labelStyle = new LabelStyle();
		labelStyle.font = tTitleFont;
		labelStyle.fontColor = Color.LIGHT_GRAY;

		// Create the title
		final Label title = new Label( Tools.getString("modal_denounce_title"), labelStyle);
		title.setAlignment(Align.top, Align.center);
		// The title box covers the full panel size starting 130 pixels up, with its text held at
		// the top.
		title.setBounds(0, Tools.getScreenPixels(130) , mModal.getWidth(), mModal.getHeight() );
		title.setWrap(true);
		// Title and body text ignore touches, so a tap on them goes on to the actors beneath.
		title.setTouchable(Touchable.disabled);
		
		// Create the ok button (text)
		TextButtonStyle okButtonStyle = new TextButtonStyle();
		okButtonStyle.up = new TextureRegionDrawable( AssetsHandler.getInstance().findRegion("modal_button") );
		okButtonStyle.down = new TextureRegionDrawable( AssetsHandler.getInstance().findRegion("modal_button_over") );
		okButtonStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
		
		// Create the ok button (button)
		TextButton okButton = new TextButton( LanguagesManager.getInstance().getString("denounce").toUpperCase(), okButtonStyle );
		okButton.addListener( new ClickListener()  {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Without a selection only the error is shown and the dialog stays open; with one,
				// the positive callback receives the enum and closing is left to it.
				if (mDenounceSelected == null)
					mNotificationsBar.show(Tools.getString("denounce_error"));
				else
					positiveCallback.onCallback(mDenounceSelected);
			}
		});
		
		// Create the cancel button
		TextButton cancelButton = new TextButton( LanguagesManager.getInstance().getString("cancel"), okButtonStyle );
		cancelButton.addListener( new ClickListener()  {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				// A null negativeCallback falls back to close(); a set one replaces that, and the
				// dialog stays visible unless the callback closes it.
				if (negativeCallback == null)
					close();
				else
					negativeCallback.onCallback(null);
			}
		});
		
		// Both buttons sit 65 pixels above the bottom, one inset from the left edge and the other,
		// below, from the right.
		okButton.setPosition( Tools.getScreenPixels(65), Tools.getScreenPixels(65) );
		cancelButton.setPosition( mModal.getWidth() - cancelButton.getWidth() -  Tools.getScreenPixels(65) , Tools.getScreenPixels(65) );
		
		
		mLabelBody = new Label("" , textlabelStyle);
		mLabelBody.setAlignment(Align.center);
		// The body text box is inset 40 pixels on each side (width minus 80) and starts 230 pixels
		// up.
		mLabelBody.setBounds(Tools.getScreenPixels(40), Tools.getScreenPixels(230) , mModal.getWidth() - Tools.getScreenPixels(80), mModal.getHeight() );
		mLabelBody.setWrap(true);
		mLabelBody.setTouchable(Touchable.disabled);

		// Locate the firulets accurately
		firulet.setPosition( mModal.getWidth()/2 - firulet.getWidth()/2 , mModal.getHeight() - title.getY() + Tools.getScreenPixels(85));
		firuletFlipped.setPosition(mModal.getWidth()/2 - firulet.getWidth()/2 , Tools.getScreenPixels(210));
		// Lower-density screens get the flipped ornament 20 pixels lower still.
		if (!Tools.isHighDensity()) firuletFlipped.setY(firuletFlipped.getY() - Tools.getScreenPixels(20));

		// Label style for the check box options
		LabelStyle checkboxLabelStyle = new LabelStyle();
		checkboxLabelStyle.font = tTextFont;
		checkboxLabelStyle.fontColor = new Color(222/255f, 123/255f, 60/255f, 1f);
		
		// Create labels
		mLabelLanguage = new Label(Tools.getString("denounce_language"), checkboxLabelStyle);
		mLabelName = new Label( Tools.getString("denounce_name"), checkboxLabelStyle);
		mLabelAvatar = new Label(Tools.getString("denounce_avatar"), checkboxLabelStyle);
		mLabelCheat = new Label(Tools.getString("denounce_cheat"), checkboxLabelStyle);
		
		// Rows stack downward from the language row, which sits 110 pixels left of center and 120
		// above the middle; each next label is lower by its predecessor's height plus 10 pixels.
		mLabelLanguage.setPosition(mModal.getWidth()/2 - Tools.getScreenPixels(110) , mModal.getHeight()/2 + Tools.getScreenPixels(120)   );
		mLabelName.setPosition(mLabelLanguage.getX() , mLabelLanguage.getY() - mLabelLanguage.getHeight() - Tools.getScreenPixels(10)   );
		mLabelAvatar.setPosition(mLabelLanguage.getX() , mLabelName.getY() - mLabelName.getHeight() - Tools.getScreenPixels(10)   );
		mLabelCheat.setPosition(mLabelLanguage.getX() , mLabelAvatar.getY() - mLabelAvatar.getHeight() - Tools.getScreenPixels(10)   );
		
		mDenounceSelected = null;
		
		final TextureAtlas.AtlasRegion checkOn = AssetsHandler.getInstance().findRegion("checkbox_on");
		final TextureAtlas.AtlasRegion checkOff = AssetsHandler.getInstance().findRegion("checkbox_off");
		
		mCheckboxLang = new Image(checkOff);
		mCheckboxName = new Image(checkOff);
		mCheckboxAvatar = new Image(checkOff);
		mCheckboxCheat = new Image(checkOff);
		
		// Checkboxes sit 40 pixels left of their labels and 4 pixels higher; all four reuse the
		// language checkbox's x, which hideLanguageDenounces keeps using after that checkbox is
		// hidden.
		mCheckboxLang.setPosition(mLabelLanguage.getX() - mCheckboxLang.getWidth() - Tools.getScreenPixels(40) , mLabelLanguage.getY() + Tools.getScreenPixels(4)   );
		mCheckboxName.setPosition(mCheckboxLang.getX() , mLabelName.getY() + Tools.getScreenPixels(4)   );
		mCheckboxAvatar.setPosition(mCheckboxLang.getX() , mLabelAvatar.getY() + Tools.getScreenPixels(4)   );
		mCheckboxCheat.setPosition(mCheckboxLang.getX() , mLabelCheat.getY() + Tools.getScreenPixels(4)   );
		
		
		// Shared by a checkbox and its label so either selects the row. Re-clicking the chosen row
		// returns before the click sound; otherwise it stores the choice and turns this box on and
		// the other three off. The name, avatar and cheat listeners below follow the same pattern.
		ClickListener langListener = new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				if ( DenounceEnum.LANGUAGE.equals(mDenounceSelected) ) return;
				mDenounceSelected = DenounceEnum.LANGUAGE;
				Tools.playGenericClick();
				mCheckboxLang.setDrawable(new TextureRegionDrawable( checkOn ));
				mCheckboxAvatar.setDrawable(new TextureRegionDrawable( checkOff ));
				mCheckboxName.setDrawable(new TextureRegionDrawable( checkOff ));
				mCheckboxCheat.setDrawable(new TextureRegionDrawable( checkOff ));
			}
			
		};
		
		mCheckboxLang.addListener(langListener);
		mLabelLanguage.addListener(langListener);
		
		ClickListener nameListener = new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				if ( DenounceEnum.NAME.equals(mDenounceSelected) ) return;
				mDenounceSelected = DenounceEnum.NAME;
				Tools.playGenericClick();
				mCheckboxLang.setDrawable(new TextureRegionDrawable( checkOff ));
				mCheckboxAvatar.setDrawable(new TextureRegionDrawable( checkOff ));
				mCheckboxName.setDrawable(new TextureRegionDrawable( checkOn ));
				mCheckboxCheat.setDrawable(new TextureRegionDrawable( checkOff ));
			}
			
		};
		
		mCheckboxName.addListener(nameListener);
		mLabelName.addListener(nameListener);
		
		
		ClickListener avatarListener = new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				if ( DenounceEnum.AVATAR.equals(mDenounceSelected) ) return;
				mDenounceSelected = DenounceEnum.AVATAR;
				Tools.playGenericClick();
				mCheckboxLang.setDrawable(new TextureRegionDrawable( checkOff ));
				mCheckboxAvatar.setDrawable(new TextureRegionDrawable( checkOn ));
				mCheckboxName.setDrawable(new TextureRegionDrawable( checkOff ));
				mCheckboxCheat.setDrawable(new TextureRegionDrawable( checkOff ));
			}
			
		};
		
		mCheckboxAvatar.addListener(avatarListener);
		mLabelAvatar.addListener(avatarListener);
		
		ClickListener cheatListener = new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				if ( DenounceEnum.CHEAT.equals(mDenounceSelected) ) return;
				mDenounceSelected = DenounceEnum.CHEAT;
				Tools.playGenericClick();
				mCheckboxLang.setDrawable(new TextureRegionDrawable( checkOff ));
				mCheckboxAvatar.setDrawable(new TextureRegionDrawable( checkOff ));
				mCheckboxName.setDrawable(new TextureRegionDrawable( checkOff ));
				mCheckboxCheat.setDrawable(new TextureRegionDrawable( checkOn ));
			}
			
		};
		
		mCheckboxCheat.addListener(cheatListener);
		mLabelCheat.addListener(cheatListener);
		
		
		// Add text (title), firulets and buttons to the modal
		mModal.addActor(body);
		mModal.addActor(firulet);
		mModal.addActor(firuletFlipped);
		mModal.addActor(title);
		mModal.addActor(mLabelBody);
		mModal.addActor(okButton);
		mModal.addActor(cancelButton);
		mModal.addActor(mLabelLanguage);
		mModal.addActor(mLabelName);
		mModal.addActor(mLabelAvatar);
		mModal.addActor(mLabelCheat);
		mModal.addActor(mCheckboxLang);
		mModal.addActor(mCheckboxAvatar);
		mModal.addActor(mCheckboxName);
		mModal.addActor(mCheckboxCheat);
		
		// Add the objects
		mModal.setScale(scale);
		mModalGroup.addActor(semiTransparentBackground);
		mModalGroup.addActor(mModal);
		mModalGroup.setVisible(false);
		mModalGroup.setName("denounce_modal");
		// Created after the modal group is built; it receives the higher z-index (400) so the
		// error message is drawn above this modal (300). A name of its own keeps it on the stage
		// when the screen makes its own bar later (a new bar removes the one named "notifications_bar").
		mNotificationsBar = new NotificationsBar(mStage);
		mNotificationsBar.setName("denounce_notifications_bar");
		mStage.addActor(mModalGroup);
		mModalGroup.setZIndex(300);
		
		mNotificationsBar.setZIndex(400);
		
		// Equals the language label's Y minus its height plus 30 pixels, which is 40 pixels above
		// where the name label sits with all four rows shown.
		mExtra = mLabelLanguage.getY() - mLabelLanguage.getHeight() + Tools.getScreenPixels(30);
	}

	public Callback<Object> positiveCallback;
	public Callback<Object> negativeCallback;

	/**********
	 * FUNCIONS
	 **********/

	public void show(String aPlayerName){
		// Every show clears the previous choice and unchecks all boxes, so a new report starts
		// empty.
		mDenounceSelected = null;
		TextureAtlas.AtlasRegion r = AssetsHandler.getInstance().findRegion("checkbox_off");
		mCheckboxLang.setDrawable(new TextureRegionDrawable( r ));
		mCheckboxAvatar.setDrawable(new TextureRegionDrawable( r ));
		mCheckboxName.setDrawable(new TextureRegionDrawable( r ));
		mCheckboxCheat.setDrawable(new TextureRegionDrawable( r ));
		mIsShowing = true;
		// The body text is rebuilt on each show for the given player name.
		mLabelBody.setText(Tools.getString("modal_denounce_body", aPlayerName));
		mModalGroup.setVisible(true);
	}


	/**
	 * Hides without touching the selection; the next show resets it.
	 */
	public void close(){
		mIsShowing = false;
		mModalGroup.setVisible(false);	
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	public void toFront() {
		mModalGroup.toFront();
	}
	
	/**
	 * Moves the name row up to mExtra, restacks avatar and cheat beneath it with the same 10-pixel
	 * gaps, and hides the language row. Nothing in the class makes that row visible again, so the
	 * change lasts for this dialog's lifetime.
	 */
	public void hideLanguageDenounces() {
		
		mLabelName.setPosition(mLabelLanguage.getX() , mExtra   );
		mLabelAvatar.setPosition(mLabelLanguage.getX() , mLabelName.getY() - mLabelName.getHeight() - Tools.getScreenPixels(10)   );
		mLabelCheat.setPosition(mLabelLanguage.getX() , mLabelAvatar.getY() - mLabelAvatar.getHeight() - Tools.getScreenPixels(10)   );
		
		mLabelLanguage.setVisible(false);
		mCheckboxLang.setVisible(false);
		
		mCheckboxName.setPosition(mCheckboxLang.getX() , mLabelName.getY() + Tools.getScreenPixels(4)   );
		mCheckboxAvatar.setPosition(mCheckboxLang.getX() , mLabelAvatar.getY() + Tools.getScreenPixels(4)   );
		mCheckboxCheat.setPosition(mCheckboxLang.getX() , mLabelCheat.getY() + Tools.getScreenPixels(4)   );
	}


}
