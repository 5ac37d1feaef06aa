/*
 * Builds a hidden scene2d dialog on the given stage. The dialog is a dimmed full-stage background
 * plus a modal group that holds a title, a scrollable body label, two ornament images, a positive
 * and a negative button, and a close image button that starts hidden. Callers fill in the texts
 * through the setters or the show overloads. Those methods place the buttons, either one centered
 * positive button or a left and right pair, and make the group visible. A button click calls its
 * public callback with null, or closes the dialog when that callback is null. A background tap
 * closes the dialog only while it is cancelable.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.Tools;

public class GenericModal {

	private Label mLabelTitle;
	private Label mLabelBody;
	private TextButton mPositiveButton;
	private TextButton mNegativeButton;
	private Group mModalGroup, mModal;
	private Stage mStage;
	private boolean mIsShowing;
	/**
	 * When a callback is null, its button just closes the dialog. When it is set, the callback
	 * gets null and the dialog stays open unless the callback closes it. The no-argument show()
	 * also uses positiveCallback to decide whether the negative button appears.
	 */
	public Callback<Object> positiveCallback, negativeCallback;
	/**
	 * Bottom edge that centers the scaled background vertically. It is computed only in the
	 * constructor, so setLandscapeScale and setY leave it unchanged.
	 */
	public float modalY;
	/**
	 * Gates only background taps. The close image button, and any button without a callback, close
	 * the dialog regardless of this flag.
	 */
	private boolean mCancelable;

	/**
	 * Holds the body label so long text scrolls vertically; setBody and the four-argument show set
	 * the label as its widget again.
	 */
	private ScrollPane mScrollPane;
	
	/**
	 * Create a fully populated modal object.
	 * It stays hidden until one of the show methods is called.
	 * This should only be used for basic dialog with title and two buttons.
	 * @param stage
	 */
	public GenericModal(Stage stage) {
		mStage = stage;
		final Image modalBackground = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
		final Image firuletUp = new Image(AssetsHandler.getInstance().findRegion("modal_firulet"));
		// The flip is done on a separate TextureRegion built from the atlas region, so the lower
		// ornament is a vertical mirror of the upper one while firuletUp keeps the unflipped
		// region.
		TextureRegion mTextureRegion = new TextureRegion(AssetsHandler.getInstance().findRegion("modal_firulet"));
		mTextureRegion.flip(false, true);
		final Image firuletDown = new Image(mTextureRegion);
		float scale;
		
		// The scale is applied to mModal at the end of the constructor, and it also enters the
		// centering math below.
		if (Tools.isLandscape()){
			scale = 0.8f;
		}else{
			scale = 1;
		}
		
		mModalGroup = new Group();

		OverlayerActor background = new OverlayerActor(0, 0, mStage.getWidth(),
				mStage.getHeight(), new Color(0, 0, 0, 0.5f));
		// The overlay spans the whole stage under mModal, so this listener fires for taps that do
		// not land on the modal.
		background.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (mCancelable) {
					close();
				}
			}
		});

		// Group scaling is about the group's origin, which stays at its lower-left corner, so the
		// scaled width is used to center it. Example: stage width 1080, background width 900,
		// scale 0.8 gives 540 - 360 = 180.
		float screenX = (mStage.getWidth() / 2 - modalBackground.getWidth()*scale / 2); 
		modalY = (mStage.getHeight() / 2 - modalBackground.getHeight() *scale/ 2); 
		
		mModal = new Group();
		mModal.setPosition(screenX, modalY);
		mModal.setWidth(modalBackground.getWidth());
		mModal.setHeight(modalBackground.getWidth());
		
		BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone_50");
		BitmapFont fontBold = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
		// Sets the line advance on the returned font's data; it is negative because each line is
		// drawn below the previous one. This changes the spacing between wrapped title lines.
		fontBold.getData().down = -Tools.getScreenPixels(95);
		LabelStyle style = new LabelStyle(font, Color.WHITE);
		LabelStyle styleBold = new LabelStyle(fontBold, Color.LIGHT_GRAY);

		// The title spans the whole modal, raised by 80 screen pixels and top-aligned, so its text
		// hangs from the upper edge. It is not touchable, so taps reach the actors under it.
		mLabelTitle = new Label("Test", styleBold);
		mLabelTitle.setAlignment(Align.top, Align.center);
		mLabelTitle.setBounds(0, Tools.getScreenPixels(80), mModal.getWidth(),
				mModal.getHeight());
		mLabelTitle.setWrap(true);
		mLabelTitle.setTouchable(Touchable.disabled);
		
		
		// Extra upward shift for medium and low density. The same shift is added to firuletUp
		// below.
		if (Tools.isMedDensity()){
			mLabelTitle.setY(mLabelTitle.getY() + Tools.getScreenPixels(20));
		}else if (Tools.isLowDensity()){
			mLabelTitle.setY(mLabelTitle.getY() + Tools.getScreenPixels(40));
		}

		mLabelBody = new Label("", style);
		mLabelBody.setAlignment(Align.center);

		mLabelBody.setWrap(true);
		mLabelBody.setTouchable(Touchable.disabled);

		// Children draw in insertion order: the background goes first, then the title and
		// ornaments, and the scroll pane and buttons are added later so they draw on top.
		mModal.addActor(modalBackground);
		mModal.addActor(mLabelTitle);
		mModal.addActor(firuletUp);
		mModal.addActor(firuletDown);

		TextButtonStyle buttonStyle = new TextButtonStyle();
		buttonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
		buttonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
		buttonStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");

		mPositiveButton = new TextButton("", buttonStyle);
		mPositiveButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (positiveCallback == null) {
					close();
				} else {
					positiveCallback.onCallback(null);
				}
			}
		});

		mNegativeButton = new TextButton("", buttonStyle);
		mNegativeButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (negativeCallback == null) {
					close();
				} else {
					negativeCallback.onCallback(null);
				}
			}
		});

		mCancelable = true;
		
		// Both buttons share this y. Their x is set by the show methods, since it depends on
		// whether the negative button is visible.
		mPositiveButton.setY(Tools.getScreenPixels(65));
		mNegativeButton.setY(Tools.getScreenPixels(65));
		
		if (Tools.isMedDensity()){
			mPositiveButton.padRight(Tools.getScreenPixels(5));
			mNegativeButton.padRight(Tools.getScreenPixels(5));
			
			mPositiveButton.padBottom(Tools.getScreenPixels(10));
			mNegativeButton.padBottom(Tools.getScreenPixels(10));
		}else if(Tools.isLowDensity()){
			mPositiveButton.padRight(Tools.getScreenPixels(10));
			mNegativeButton.padRight(Tools.getScreenPixels(10));
			
			mPositiveButton.padBottom(Tools.getScreenPixels(15));
			mNegativeButton.padBottom(Tools.getScreenPixels(15));
		}
		
		
		ImageButton closeButton;
		
		TextureRegionDrawable closeRegionUp= new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close_two"));
		TextureRegionDrawable closeRegionDown = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close_two_over"));
		closeButton = new ImageButton(closeRegionUp, closeRegionDown);
		closeButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				close();
			}
		});
		// showClose and hideClose look this button up by name. If the name changes, findActor
		// returns null and those methods fail.
		closeButton.setName("close_image");
		// Right-aligned and placed 70 screen pixels above the modal's height, outside the
		// background.
		closeButton.setPosition(mModal.getWidth() - closeButton.getWidth(), mModal.getHeight() + Tools.getScreenPixels(70));
		closeButton.setVisible(false);
		mModal.addActor(closeButton);

	
		
		// The title y already includes the density shift, so subtracting it here and adding the
		// same shift below leaves the upper ornament at height - 80 - 40 screen pixels at every
		// density.
		firuletUp.setPosition((mModal.getWidth()/2) - firuletUp.getWidth()/2,mModal.getHeight() - mLabelTitle.getY() - Tools.getScreenPixels(40));
		firuletDown.setPosition((mModal.getWidth()/2) - firuletUp.getWidth()/2, Tools.getScreenPixels(220));
		
		if (Tools.isMedDensity()){
			firuletUp.setY(firuletUp.getY() + Tools.getScreenPixels(20));
			

		}else if (Tools.isLowDensity()){
			firuletUp.setY(firuletUp.getY() + Tools.getScreenPixels(40));
		}
		
		firuletUp.setName("firulet_up");
		firuletDown.setName("firulet_down");
		
		// Low density uses the default ScrollPane style; other densities take the style from
		// Tools.getScrollPane.
		if (Tools.isLowDensity()){
			mScrollPane = new ScrollPane(mLabelBody);
		}else{
			mScrollPane = new ScrollPane(mLabelBody, Tools.getScrollPane());
		}
		
		
		// Horizontal scrolling is off, so the wrapped label keeps the pane width and scrolls only
		// vertically.
		mScrollPane.setScrollingDisabled(true, false);
		mScrollPane.setFadeScrollBars(true);
		// The pane starts 10 screen pixels above the lower ornament, is inset 40 on each side, and
		// is 290 tall.
		mScrollPane.setBounds(Tools.getScreenPixels(40), firuletDown.getY() + firuletDown.getHeight() + Tools.getScreenPixels(10), mModal.getWidth() - Tools.getScreenPixels(80), Tools.getScreenPixels(290));
		
	
		if(!Tools.isMedDensity()){
			if (Tools.isLowDensity()){
				mScrollPane.setY(mScrollPane.getY() + Tools.getScreenPixels(20));
			}
		}	
		
		if (Tools.isLowDensity()){
			mScrollPane.setY(mScrollPane.getY() - Tools.getScreenPixels(20));
		}
		mModal.addActor(mScrollPane);
		
		mModal.addActor(mPositiveButton);
		mModal.addActor(mNegativeButton);
		mModal.setScale(scale);
		
		mModalGroup.addActor(background);
		mModalGroup.addActor(mModal);
		mModalGroup.setVisible(false);
		mModalGroup.setName("generic_modal");
		
		stage.addActor(mModalGroup);
		// Z index 300 puts the modal above stage children with lower indices; updateZIndex
		// restores this value.
		mModalGroup.setZIndex(300);
	}
	
	/**
	 * Rescales to 0.8 and recenters with that factor whatever the orientation. A fresh background
	 * Image is created only to read its size.
	 */
	public void setLandscapeScale(){
		mModal.setScale(0.8f);
		
		final Image modalBackground = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
		float screenX = (mStage.getWidth() / 2 - modalBackground.getWidth()*0.8f / 2); 
		float screenY = (mStage.getHeight() / 2 - modalBackground.getHeight() * 0.8f/ 2
				); 
		mModal.setPosition(screenX, screenY);
		

	}

	/**
	 * Set the title of the modal present at the top.
	 * @param title
	 */
	public void setTitle(String title){
		mLabelTitle.setText(title);
	}

	/**
	 * Setting the widget again gives the pane the label with its new text; updateBody changes only
	 * the text.
	 */
	public void setBody(String body){
		mLabelBody.setText(body);
		mScrollPane.setWidget(mLabelBody);
	}

	public void setNegativeButtonText(String negative){
		mNegativeButton.setText(negative);
	}

	public void setPositiveButtonText(String positive){
		mPositiveButton.setText(positive);
	}


	/**
	 * Show the modal with a title, a body and only the positive button.
	 * @param title
	 * @param body
	 * @param positive
	 */
	public void show(String title, String body, String positive){
		show(title, body, positive, null);
	}

	/**
	 * Uses whatever texts were set earlier through the setters. The layout depends on
	 * positiveCallback, not on the negative text. Example: modal width 900 and button width 300
	 * center the positive button at x = 300.
	 */
	public void show() {

		mIsShowing = true;

		if (positiveCallback == null) {
			mNegativeButton.setVisible(false);
			mPositiveButton.setX(mModal.getWidth() / 2 - mPositiveButton.getWidth() / 2);
		} else {
			mNegativeButton.setVisible(true);

			mPositiveButton.setX(Tools.getScreenPixels(65));
			mNegativeButton.setX(mModal.getWidth()
					- mNegativeButton.getWidth() - Tools.getScreenPixels(65));
		}

		mModalGroup.setVisible(true);
		
		hideClose();

	}
	
	public void updateBody(String body){
		mLabelBody.setText(body);
	}

	/**
	 * Show the modal dialog with the respective details. If no negative option
	 * is set, the agree option will be centered.
	 * 
	 * @param title
	 * @param body
	 * @param positive
	 * @param negative
	 */
	public void show(String title, String body, String positive, String negative) {

		mIsShowing = true;

		mLabelTitle.setText(title);
		mLabelBody.setText(body);
		mScrollPane.setWidget(mLabelBody);
		mPositiveButton.setText(positive);
		
		
		
		// Every show hides the close button, so showClose must be called after show.
		hideClose();

		if (negative != null) {
			mNegativeButton.setText(negative);
			mNegativeButton.setVisible(true);

			mPositiveButton.setX(Tools.getScreenPixels(65));
			mNegativeButton.setX(mModal.getWidth()
					- mNegativeButton.getWidth() - Tools.getScreenPixels(65));
		} else {
			mNegativeButton.setVisible(false);

			mPositiveButton.setX(mModal.getWidth() / 2 - mPositiveButton.getWidth() / 2);
		}

		mModalGroup.setVisible(true);

	}
	/**
	 * The first argument aligns the label as a whole and the second aligns each wrapped line
	 * within it.
	 */
	public void setLeftAlignment(){
		mLabelBody.setAlignment(Align.center, Align.left);
	}
	
	public void setCentralAlignment(){
		mLabelBody.setAlignment(Align.center, Align.center);
	}
	
	

	/**
	 * Close the dialog by hiding it.
	 */
	public void close() {
		// Only hides the dialog; texts, callbacks and the cancelable flag are kept for the next
		// show.
		mIsShowing = false;
		mModalGroup.setVisible(false);
	}

	/**
	 * Detaches the group from the stage. The show methods only toggle visibility and never add it
	 * back.
	 */
	public void dispose() {
		mModalGroup.remove();
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	public void setZIndex(int index) {
		mModalGroup.setZIndex(index);
	}

	public float getY() {
		return mModal.getY();
	}

	public void setY(float y) {
		mModal.setY(y);
	}

	public void updateZIndex() {
		mModalGroup.setZIndex(300);
	}

	public void setCancelable(boolean cancelable) {
		mCancelable = cancelable;
	}
	
	public void showClose(){
		Actor close = mModal.findActor("close_image");
		close.setVisible(true);
	}
	
	public void hideClose(){
		Actor close = mModal.findActor("close_image");
		close.setVisible(false);
	}

	public boolean isCancelable() {
		return mCancelable;
	}
	
	public void toFront(){
		mModalGroup.toFront();
	}
	
	public void setName(String str){
		mModalGroup.setName(str);
	}
	
	/**
	 * Scales the negative button's label to 85%; enlargeNegFont restores it.
	 */
	public void reduceNegFont(){
		mNegativeButton.getLabel().setFontScale(0.85f);
	}
	
	public void enlargeNegFont(){
		mNegativeButton.getLabel().setFontScale(1.0f);
	}

	
	/**
	 * Uses the same centering as the single-button layout of the show methods.
	 */
	public void hideNegative(){
		mNegativeButton.setVisible(false);
		mPositiveButton.setX(mModal.getWidth() / 2 - mPositiveButton.getWidth() / 2);
	}
	
	public void remove(){
		mModalGroup.remove();
	}
	
	

}
