/*
 * Builds a dimmed, centered scene2d modal with a referral title, a body text that includes the
 * referral points constant, a labelled text input, OK and negative buttons, and a close button.
 * Everything is created once in the constructor and added to the stage hidden; show and close only
 * toggle visibility, and dispose detaches it. Callers decide what the buttons do by assigning the
 * public callback fields: when a field is null, that control just closes the modal. When it is
 * set, the callback runs instead and the modal stays open unless the callback closes it.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.truco.enums.LoginMode;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.Constants;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

public class ReferralModal {

	/**
	 * Stage that owns the modal; it also hosts the notification bar raised by the iOS input check.
	 */
	private Stage mStage;
	/**
	 * Set only by show and close, so it stays true after dispose if the modal was open.
	 */
	private boolean mIsShowing;
	private Group mModalGroup;
	/**
	 * These callbacks receive null, except positiveCallback, which receives the current field
	 * text.
	 */
	public Callback<Object> negativeCallback;
	public Callback<Object> positiveCallback;
	/**
	 * Used by the negative button instead of negativeCallback, and only while the login mode is
	 * FACEBOOK.
	 */
	public Callback<Object> facebookCallback;
	/**
	 * Kept as a field so show can relabel it.
	 */
	private TextButton negativeButton;

	public ReferralModal(Stage stage) {
		mStage = stage;
		
		Image body = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
		final Image firuletUp = new Image(AssetsHandler.getInstance().findRegion("modal_firulet"));
		final TextureRegion region = new TextureRegion(AssetsHandler.getInstance().findRegion("modal_firulet"));
		region.flip(false, true);
		final Image firuletDown = new Image(region);
		
		mModalGroup = new Group();
		// Sized from the stage at construction time. A click outside the dialog takes the negative
		// path, even in FACEBOOK mode.
		OverlayerActor overlayActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));
		overlayActor.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y) {
					if (negativeCallback == null){
						close();
						return;
					}
					
					negativeCallback.onCallback(null);
				}
		});
		
		float scale = 1f;
		if (Tools.isLandscape()){
			scale = 0.8f;
		}
		
		// Centers the scaled dialog, since a Group scales around its origin at 0,0. For example,
		// with a 1000 wide stage, a 500 wide body and landscape scale 0.8: lx = 500 - 200 = 300.
		float lx = mStage.getWidth() / 2 - ((body.getWidth() * scale) / 2);
		float ly = mStage.getHeight() / 2 - ((body.getHeight() * scale) / 2);
		
		Group modal = new Group();
		modal.setPosition(lx, ly);
		// Children are laid out in unscaled body coordinates; setScale near the end shrinks them
		// all together.
		modal.setWidth(body.getWidth());
		modal.setHeight(body.getHeight());
		
		BitmapFont yanone_bold = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
		Label.LabelStyle titleStyle = new Label.LabelStyle(yanone_bold, Color.LIGHT_GRAY);
		Label title = new Label (Tools.getString("modal_referral_title"), titleStyle);
		// 1 = centered
		title.setAlignment(1);
		title.setBounds(0, body.getHeight() - Tools.getScreenPixels(230), body.getWidth(), Tools.getScreenPixels(200));
		title.setWrap(true);
		
		BitmapFont yanone = AssetsHandler.getInstance().findBitmapFont("yanone");
		Label.LabelStyle bodyStyle = new Label.LabelStyle(yanone, Color.WHITE);
		Label detail = new Label (Tools.getString("modal_referral_body", Constants.REFERRAL_POINTS), bodyStyle);
		detail.setAlignment(1);
		// The text is inset 25 pixels on each side, hence the width minus 50.
		detail.setBounds(Tools.getScreenPixels(25), body.getHeight() / 2 - Tools.getScreenPixels(25), body.getWidth() - Tools.getScreenPixels(50), Tools.getScreenPixels(200));
		detail.setWrap(true);
		
		BitmapFont yanone_bold_55 = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
		
		modal.addActor(body);
		modal.addActor(title);
		modal.addActor(detail);
		
		TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
		buttonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
		buttonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
		buttonStyle.font = yanone_bold_55;
		
		Label.LabelStyle labelFieldStyle = new Label.LabelStyle(yanone_bold_55, Color.WHITE);
		final Label textFieldLabel = new Label (Tools.getString("email") + ":", labelFieldStyle);
		
		
		TextureAtlas.AtlasRegion inputTextureRegion = AssetsHandler.getInstance().findRegion("input");
		
		final Image displayImageTextField = new Image(inputTextureRegion);
		// The body is never positioned, so getX is 0 and this offset is measured from the dialog's
		// left edge.
		displayImageTextField.setPosition(body.getX() + Tools.getScreenPixels(180), 
				body.getHeight() / 2 - displayImageTextField.getHeight() / 2 - Tools.getScreenPixels(45));
		
		textFieldLabel.setPosition(Tools.getScreenPixels(60), displayImageTextField.getY()  + Tools.getScreenPixels(10));
		
		BitmapFont inputTextFont = AssetsHandler.getInstance().findBitmapFont("helvetical");
		float width = inputTextureRegion.getRegionWidth();
		float height = inputTextureRegion.getRegionHeight();
		

		TextField.TextFieldStyle nameTextFieldStyle = new TextField.TextFieldStyle();
		nameTextFieldStyle.font = inputTextFont;
		nameTextFieldStyle.fontColor = Color.DARK_GRAY;
		
		nameTextFieldStyle.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));

		final TextField textField = new TextField("", nameTextFieldStyle);
		// Narrowed by 40 and shifted right by 20 so the typed text stays 20 pixels inside the
		// input image on both sides.
		textField.setWidth(width - Tools.getScreenPixels(40));
		textField.setHeight(height);
		textField.setPosition(displayImageTextField.getX() + Tools.getScreenPixels(20), displayImageTextField.getY());
		textField.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// On iOS a tap opens a platform input dialog seeded with the current text. A
				// result whose trimmed length is under 5 (e.g. " abcd " trims to 4) raises a
				// notification and leaves the field unchanged. Otherwise the result replaces the
				// field text.
				if (Tools.isIOS()){
					final Callback<Object> onCallback = new Callback<Object>() {
						@Override
						public void onCallback(Object value) {
							LogUtil.i("Callback positive: " + value);
							String cad = (String)value;
							
							if (cad.trim().length() < 5){
								NotificationsBar notificationsBar = new NotificationsBar(mStage);
								notificationsBar.show(LanguagesManager.getInstance().getString("name_validation_length"), true);
							}else {
								textField.setText(cad);
							}
						}
					};

					ScreenManager.getPlatformUtils().showInputModal(Tools.getString("type_email"), 
							Tools.getString("ok_low"), Tools.getString("cancel_low"), textField.getText(), onCallback, null);
				}
			}
		});
		// The listener ignores keystrokes, so typed text is not validated here.
		textField.setTextFieldListener(new TextField.TextFieldListener() {
               public void keyTyped (TextField textField, char key) {
               }
        });
		
		
		
		
		TextButton okButton = new TextButton(LanguagesManager.getInstance().getString("ok") , buttonStyle); 
		negativeButton = new TextButton(LanguagesManager.getInstance().getString("cancel") , buttonStyle);
		
		okButton.setPosition(Tools.getScreenPixels(65), Tools.getScreenPixels(65));
		// Right-aligned with the same 65 pixel margin the OK button has on the left.
		negativeButton.setPosition(modal.getWidth() - negativeButton.getWidth() - Tools.getScreenPixels(65), Tools.getScreenPixels(65));
		
		negativeButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// The login mode is read at click time, so the branch follows the current mode
				// rather than the one at construction.
				if (LoginMode.FACEBOOK.equals(Tools.getLoginMode())){
					if (facebookCallback == null){
						close();
						return;
					}
					
					facebookCallback.onCallback(null);
				}else {
					if (negativeCallback == null){
						close();
						return;
					}
					
					negativeCallback.onCallback(null);	
				}
			}
		});
		
		okButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (positiveCallback == null){
					close();
					return;
				}
				
				// The text is passed as typed, with no length check, so it may be empty.
				String text = textField.getText();
				positiveCallback.onCallback(text);
			}
		});

		modal.addActor(okButton);
		modal.addActor(negativeButton);

		
		// Both flourishes are centered using firuletUp's width, which equals firuletDown's since
		// both come from the same region.
		firuletUp.setPosition(body.getWidth() / 2 - firuletUp.getWidth() / 2, title.getY() - Tools.getScreenPixels(50));
		firuletDown.setPosition(body.getWidth() / 2 - firuletUp.getWidth() / 2, Tools.getScreenPixels(230));

		TextureRegionDrawable imageUpImageButton = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close_two"));
		TextureRegionDrawable imageDownImageButton = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close_two_over"));
		
		ImageButton closeButton = new ImageButton(imageUpImageButton, imageDownImageButton);

		// Always just hides the modal and never calls any callback.
		closeButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				close();
			}
		});

		// Places the button flush with the dialog's top-right corner, inside its bounds.
		closeButton.setPosition(modal.getWidth() - closeButton.getWidth() + Tools.getScreenPixels(0), modal.getHeight() - closeButton.getHeight()  + Tools.getScreenPixels(0));
		
		modal.addActor(closeButton);
		
		modal.addActor(firuletUp);
		modal.addActor(firuletDown);
		
		modal.addActor(displayImageTextField);
		modal.addActor(textField);
		modal.addActor(textFieldLabel);
		
		// Adding actors that already have this parent moves them to the end of the child list, so
		// both buttons draw and receive touches above the input widgets.
		modal.addActor(okButton);
		modal.addActor(negativeButton);
		
		modal.setScale(scale);
		
		mModalGroup.addActor(overlayActor);
		mModalGroup.addActor(modal);
		
		// Hidden until show is called.
		mModalGroup.setVisible(false);
		mStage.addActor(mModalGroup);
		
		// The z-index only orders the modal among the stage children that exist now; toFront is
		// needed if later actors must stay underneath.
		mModalGroup.setZIndex(200);
	}
	
	public void show() {
		mIsShowing = true;
		mModalGroup.setVisible(true);
		
		// The label changes only in FACEBOOK mode and is never reset to cancel on a later show.
		if (LoginMode.FACEBOOK.equals(Tools.getLoginMode())){
			negativeButton.setText(Tools.getString("facebook").toUpperCase());
		}
	}

	public void close() {
		mIsShowing = false;
		mModalGroup.setVisible(false);
	}

	/**
	 * Detaches the group from the stage without clearing the showing flag.
	 */
	public void dispose() {
		mModalGroup.remove();
	}

	public boolean isShowing() {
		return mIsShowing;
	}
	
	public void toFront(){
		mModalGroup.toFront();
	}
}
