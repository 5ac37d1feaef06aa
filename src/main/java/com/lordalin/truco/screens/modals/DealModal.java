/*
 * Builds a full-screen deal announcement: a dimmed overlay plus a centered panel with a title and
 * an OK button. The whole thing is added hidden to the stage at z-index 200. show makes it visible
 * and, in multiplayer modes or with the mic on, schedules an automatic dismissal after
 * DEAL_MODAL_TIME seconds. Tapping OK or the overlay has the same effect, and each of these paths
 * goes through doButtonClicked, which acts only while mIsShowing is true. Nothing in the class
 * hides the panel except close, which must be called from outside.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;

public class DealModal  {


	private Stage mStage;

	/**
	 * True between show and close; doButtonClicked checks it so taps and timers that arrive while
	 * the modal is hidden do nothing.
	 */
	private boolean mIsShowing;

	/**
	 * Inner panel that gets scaled; mModalGroup is the outer container holding overlay and panel,
	 * and is what gets shown, hidden, reordered and given timed actions.
	 */
	private Group mModal;
	private Group mModalGroup;

	/**
	 * Seconds, passed to Actions.delay before the automatic dismissal.
	 */
	private static final int DEAL_MODAL_TIME = 2;


	/**************
	 * CONSTRUCTOR
	 **************/
	public DealModal(final Stage aStage, Match aMatch) {

		mStage = aStage;
		
		// Reference the modal textures
		Image body = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
		// Only the body image is squashed to 64% height; getHeight still returns the unscaled
		// height, so vertical positions below multiply by 0.64 themselves.
		body.setScaleY(0.64f);
		Image firulet = new Image(AssetsHandler.getInstance().findRegion("modal_firulet"));
		TextureRegion firuletTextureRegion = new TextureRegion( AssetsHandler.getInstance().findRegion("modal_firulet"));
		firuletTextureRegion.flip(false, true);
		Image firuletFlipped = new Image( firuletTextureRegion );

		// Create the whole group (this does nothing, just takes all the space)
		mModalGroup = new Group();

		// Create the semi-transparent background for the pop-up, occupying all screen.
		OverlayerActor semiTransparentBackground = new OverlayerActor(0.0f, 0.0f, mStage.getWidth(), mStage.getHeight(), new Color(0.0f,0.0f,0.0f,0.5f));
		// Tapping anywhere on the dimmed overlay acts like pressing OK.
		semiTransparentBackground.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent arg0, float arg1, float arg2) {
				doButtonClicked();
			}

		});

		// Calculate the modal position (centered on screen)
		float scale = (Tools.isLandscape() || Tools.is2vs2(aMatch.mode)) ? 0.80f : 1f;
		// Centering uses the scaled size because mModal scales from its bottom-left origin; e.g.
		// stage width 1080, body width 900, scale 0.8 gives 540 - 360 = 180.
		float modalX = mStage.getWidth()/2 - ((body.getWidth()*scale)/2);
		float modalY = mStage.getHeight()/2 - ((body.getHeight()*0.64f*scale)/2);

		// Create the modal group
		mModal = new Group(); 
		mModal.setPosition(modalX, modalY ); 
		mModal.setWidth(body.getWidth());

		// Adjust the line height of the bold title font
		BitmapFont tTitleFont = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
		tTitleFont.getData().down = -Tools.getScreenPixels(95);

		// Create a label style with the menu font
		BitmapFont menuButtonFont = AssetsHandler.getInstance().findBitmapFont("menu_font");
		LabelStyle labelStyle = new LabelStyle();
		labelStyle.font = menuButtonFont;
		labelStyle.fontColor = Color.WHITE;
		
		// Create the title
		final Label title = new Label( LanguagesManager.getInstance().getString("modal_deal_title"), labelStyle);

		// Create the ok button (text)
		TextButtonStyle okButtonStyle = new TextButtonStyle();
		okButtonStyle.up = new TextureRegionDrawable( AssetsHandler.getInstance().findRegion("modal_button") );
		okButtonStyle.down = new TextureRegionDrawable( AssetsHandler.getInstance().findRegion("modal_button_over") );
		okButtonStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");

		// Create the ok button (button)
		TextButton okButton = new TextButton( LanguagesManager.getInstance().getString("ok"), okButtonStyle );
		// X centers the button in the unscaled panel width set above; Y is fixed 65 screen pixels
		// above the panel bottom.
		okButton.setPosition(mModal.getWidth()/2 - okButton.getWidth()/2, Tools.getScreenPixels(65) );

		// Button clicked callback
		okButton.addListener( new ClickListener()  {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				doButtonClicked();
			}

		});

		// Add the body, title and button to the modal
		mModal.addActor(body);
		mModal.addActor(title);
		mModal.addActor(okButton);
		
		// Locate the firulets and the title accurately
		firulet.setPosition( body.getWidth()/2 - firulet.getWidth()/2 , body.getHeight()*0.64f - Tools.getScreenPixels(100));
		// The flipped ornament is placed 50 screen pixels above the OK button's top, so it follows
		// the button's position.
		firuletFlipped.setPosition(body.getWidth()/2 - firulet.getWidth()/2 , okButton.getY() + okButton.getHeight() + Tools.getScreenPixels(50));
		title.setAlignment(Align.center);
		// The title spans the panel width in a 200-pixel-tall box whose bottom is 175 pixels below
		// the top ornament.
		title.setBounds(0, firulet.getY() - Tools.getScreenPixels(175) , body.getWidth(), Tools.getScreenPixels(200) );
		title.setWrap(true);

		// Add the firulets
		mModal.addActor(firulet);
		mModal.addActor(firuletFlipped);

		// Add the objects
		mModalGroup.addActor(semiTransparentBackground);
		// Scale is applied to the whole panel after layout, so all positions above are in unscaled
		// panel coordinates.
		mModal.setScale(scale);
		mModalGroup.addActor(mModal);
		mModalGroup.setVisible(false);
		mModalGroup.setName("deal_modal");
		mStage.addActor(mModalGroup);
		mModalGroup.setZIndex(200);
	}
	
	
	/**
	 * Single exit for OK, overlay taps and the timer; callback is invoked without a null check, so
	 * it must be set before any of these can fire. clearActions drops a pending timer so a manual
	 * tap is not followed by a second automatic call. The modal stays visible and mIsShowing stays
	 * true, so further taps before close call callback again.
	 */
	protected void doButtonClicked() {
		if (!mIsShowing){
			LogUtil.i("DEAL MODAL BUTTON CLICKED BUT IGNORED. MODAL MAS NOT SHOWING.");
			return;
		}
		LogUtil.i("doButtonClicked()");
		mModalGroup.clearActions();
		callback.onCallback(null);
	}

	public Callback<Object> callback;

	/**********
	 * FUNCIONS
	 **********/

	public void show(Match aMatch){
		SoundsPlayer.getInstance().playSound("dialog");
		mIsShowing = true;
		mModalGroup.setVisible(true);
		// Only these modes get the automatic timeout; otherwise the modal waits for a tap.
		if (Tools.isMultiplayer(aMatch.mode) || Tools.isMultiplayer2vs2(aMatch.mode) || aMatch.micOn )
			startTimer();
	}

	private void startTimer() {
		LogUtil.i("startTimer Envido");
		RunnableAction runnableAction = Actions.run(new Runnable()
		{
			public void run() {
				doButtonClicked();
			}
		});
		// Each call adds its own delayed sequence; doButtonClicked clears all of them at once.
		SequenceAction seq = Actions.sequence(Actions.delay(DEAL_MODAL_TIME), runnableAction);
		mModalGroup.addAction(seq);
	}


	/**
	 * Leaves any pending timer in place; if it fires while hidden, the mIsShowing check in
	 * doButtonClicked ignores it.
	 */
	public void close(){
		mIsShowing = false;
		mModalGroup.setVisible(false);	
	}

	public void dispose() {
	}


	public boolean isShowing() {
		return mIsShowing;
	}


	/**
	 * Re-applies index 200, since it is a position among the stage root's children and actors
	 * added later can change it.
	 */
	public void updateZIndex() {
		mModalGroup.setZIndex(200);
	}


	public void setLandscapeScale() {
	}


	public void toFront() {
		mModalGroup.toFront();
	}

}
