/*
 * Builds a report form and keeps it hidden on the stage until show() is called. The form has a
 * dimmed full-stage overlay, a title, a message, a text area, and Send and Cancel buttons. show()
 * clears the text and reveals the form, and close() hides it again. Send serializes the text and
 * the profile's email into an ErrorReport, pushes it to the "user_reports" list on a background
 * thread, and posts the resulting notification back to the render thread. mSending stops a second
 * send from starting while one is still running.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.model.ErrorReport;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

public class ErrorReportModal {
	/**
	 * Set by show() and close() and read by isShowing(); visibility itself comes from mModalGroup.
	 */
	private boolean mIsShowing;
	
	/**
	 * True from the moment sendEmail starts a thread until that thread finishes; a send requested
	 * meanwhile is dropped with a log line.
	 */
	private boolean mSending;

	public Callback<Object> positiveCallback;
	
	/**
	 * Called with null by an overlay click and by Cancel; it may be left null.
	 */
	public Callback<Object> negativeCallback;
	private Stage mStage;
	private Group mModalGroup;
	private TextArea textArea;
	
	public ErrorReportModal(Stage stage) {
		mStage = stage;
		
		// Modal background
		Image mBkg = new Image(AssetsHandler.getInstance().findRegion(
				"modal_body"));

		mModalGroup = new Group();
		// The overlay is added to mModalGroup before the modal, so the modal draws above it and
		// only clicks outside the modal reach it.
		OverlayerActor mBkgOverlayer = new OverlayerActor(0, 0,
				mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));
		mBkgOverlayer.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				// An overlay click does not close the modal itself; closing is left to the
				// callback.
				if (negativeCallback != null) {
					negativeCallback.onCallback(null);
				}
			}
		});
		
		// Create a group (modal)
		float scale = Tools.isLandscape() ? 0.8f : 1;
		// Centering uses the scaled size because setScale later scales about the group's default
		// (0,0) origin; e.g. a stage 1080 wide, a 900 wide body and a 0.8 landscape scale give x =
		// 540 - 360 = 180, so the scaled 720 width spans 180 to 900.
		float x = mStage.getWidth() / 2 - mBkg.getWidth() * scale / 2;
		float y = mStage.getHeight() / 2 - mBkg.getHeight() * scale / 2;
		
		Group modal = new Group();
		modal.setPosition(x, y);
		modal.setWidth(mBkg.getWidth());

		BitmapFont title_font = AssetsHandler.getInstance()
		.findBitmapFont("yanone_bold");
		Label.LabelStyle titleStyle = new Label.LabelStyle(title_font, Color.LIGHT_GRAY);

		Label lblTitle = new Label(LanguagesManager.getInstance().getString("modal_report_error_title"),
				titleStyle);
		lblTitle
				.setAlignment(Align.center);
		// The title fills a 200-pixel band at the top of the body image.
		lblTitle.setBounds(0, mBkg.getHeight() - Tools.getScreenPixels(200), mBkg.getWidth(),
				Tools.getScreenPixels(200));
		lblTitle.setWrap(true);
		
		BitmapFont message_font = AssetsHandler.getInstance()
				.findBitmapFont("yanone");
		Label.LabelStyle twoLineStyle = new Label.LabelStyle(message_font, Color.WHITE);

		Label lblMessage = new Label(
				LanguagesManager.getInstance().getString("modal_report_error_body"),
				twoLineStyle);

		lblMessage
				.setAlignment(Align.center);
		// The message band starts 80 pixels above the vertical center and is inset 35 pixels on
		// each side (width minus 70).
		lblMessage.setBounds(Tools.getScreenPixels(35), mBkg.getHeight() / 2
				+ Tools.getScreenPixels(80), mBkg.getWidth() - Tools.getScreenPixels(70),
				Tools.getScreenPixels(200));
		lblMessage.setWrap(true);

		BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
		
		
		// Modal contains
		modal.addActor(mBkg);
		modal.addActor(lblTitle);
		modal.addActor(lblMessage);
		
		
		// Create button styles
		TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle();
		textButtonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
		textButtonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
		textButtonStyle.font = font;
		
		
		

		// Create textarea
		TextureAtlas.AtlasRegion dialogBox = AssetsHandler.getInstance().findRegion("text_area");
		Image imgBoxBox = new Image(dialogBox);		
		// The box is centered horizontally and sits 45 pixels below the vertical center of the
		// body.
		imgBoxBox.setPosition(mBkg.getWidth() / 2 - imgBoxBox.getWidth() / 2, mBkg.getHeight() / 2 - imgBoxBox.getHeight() / 2 - Tools.getScreenPixels(45));
		
		BitmapFont f_font = AssetsHandler.getInstance().findBitmapFont("helvetical");
		TextField.TextFieldStyle style = new TextField.TextFieldStyle();
		style.font = f_font;
		style.fontColor = Color.DARK_GRAY;
		style.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));
		
		float width = dialogBox.getRegionWidth();
		float height = dialogBox.getRegionHeight();
		
		textArea = new TextArea("", style);
		// The text area is inset 20 pixels on each side of the box (x + 20, width - 40), is 20
		// pixels shorter, and shares the box's bottom edge.
		textArea.setWidth(width - Tools.getScreenPixels(40));
		textArea.setHeight(height - Tools.getScreenPixels(20));
		textArea.setPosition(imgBoxBox.getX() + Tools.getScreenPixels(20), imgBoxBox.getY());

		textArea.setTextFieldListener(new TextField.TextFieldListener() {

			@Override
			public void keyTyped(TextField textField, char key) {
				
				// Each key records in the platform utils whether it was Enter or return; on
				// Android an Enter also re-runs init() on them.
				boolean enter = key == '\n' || key == '\r';
				
				ScreenManager.getPlatformUtils().setKeyEnterPressed(enter);
				
				if (ScreenManager.getPlatformUtils().isKeyEnterPressed()) {
					
					if (Tools.isAndroid()) {
						ScreenManager.getPlatformUtils().init();
					}
					
				}
				
			}
			
		});
		
		// Create buttons
		TextButton button1 = new TextButton(Tools.getString("send"),
				textButtonStyle);
		TextButton button2 = new TextButton(Tools.getString("cancel"),
				textButtonStyle);

		button1.setPosition(Tools.getScreenPixels(65), Tools.getScreenPixels(65));
		// Cancel is right-aligned with the same 65-pixel margin that Send has on the left.
		button2.setPosition(modal.getWidth() - button2.getWidth() - Tools.getScreenPixels(65), Tools.getScreenPixels(65));

		button2.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				// The modal is hidden before the callback runs, so the callback sees it closed.
				close();
				if (negativeCallback != null) {
					negativeCallback.onCallback(null);
					
				}
			}
		});

		button1.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {

				final String text = textArea.getText();
				
				// Empty text leaves the modal open and sends nothing; text made only of spaces is
				// not caught here.
				if ("".equals(text)) {
					return;
				}
				
				// Send
				sendEmail(text);
				
				// Closes right after the thread is started, without waiting for the result.
				close();

			}
		});

		
		modal.addActor(button1);
		modal.addActor(button2);
		
		// Text area
		modal.addActor(imgBoxBox);
		// The box image is added first so the text area draws on top of it.
		modal.addActor(textArea);
		
		// Add modal contains
		modal.addActor(button1);
		modal.addActor(button2);
		
		modal.setScale(scale);
		
		mModalGroup.addActor(mBkgOverlayer);
		mModalGroup.addActor(modal);
		mModalGroup.setVisible(false);;
		mStage.addActor(mModalGroup);
		
		// Z-index only orders actors within the parent, so it is set after adding to the stage; a
		// value above the child count moves the group to the end, drawing it over earlier actors.
		mModalGroup.setZIndex(200);
		
	}
	
	
	/**
	 * Returns at once; the report is built, pushed and announced on a new thread, and mSending is
	 * cleared only when that thread reaches its end.
	 */
	protected void sendEmail(final String content) {
		
		if (mSending) {
			LogUtil.i("AVOID SEND CONTENT");
			return;
		}
		
		mSending = true;
		
		new Thread() {

			@Override
			public void run() {
				
				ErrorReport report = new ErrorReport();
				report.description = content;
				report.email = Profile.getProfile().emailId;
				
				final String serialized = report.toJson();

				final Long result = JedisService.rpush("user_reports",
						serialized);
				
				LogUtil.i("Error reported: " + result);

				final String successStr = Tools.getString("error_report_sent");

				// A positive push result counts as success; any other value shows the generic
				// error text.
				final String str = result > 0 ? successStr : Tools
						.getString("generic_error");

				// The notification is created on the render thread.
				Gdx.app.postRunnable(new Runnable() {
					public void run() {
						new NotificationsBar(mStage).show(str);
					}
				});
				
				// Reset only after the notification is posted, so the next send can run.
				mSending = false;
			}

		}.start();
		
	}


	public boolean isSending() {
		return mSending;
	}


	public void show() {
		// Each opening starts with an empty text area.
		textArea.setText("");
		mIsShowing = true;
		mModalGroup.setVisible(true);
	}

	public void close() {
		// Clearing keyboard focus stops the hidden text area from still receiving typed keys.
		ScreenManager.getPlatformUtils().init();
		mStage.setKeyboardFocus(null);
		mIsShowing = false;
		mModalGroup.setVisible(false);
	}

	public void dispose() {

		// Removes the group from the stage; show() after this sets it visible while it is no
		// longer on the stage.
		mModalGroup.remove();
	}

	public boolean isShowing() {
		return mIsShowing;
	}
}
