/*
 * Builds a floating panel of signal buttons that slides beside a given image when shown and slides
 * below the screen when closed. The constructor reads assets once, lays out one button per signal
 * in a grid over a background, and adds the scaled group to the stage straight away. Each click
 * passes its signal to callback, unless it comes within four seconds of the previous click, in
 * which case notiBar shows a warning. Both public fields must be assigned before the first click.
 */
package com.lordalin.truco.model.menu;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.enums.Sign;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.Tools;

public class SignalMenu {
	
	private final Stage mStage;
	private final Group mGroup;
	/**
	 * Scale applied to the group at construction. close() uses it to convert the group height into
	 * on-screen pixels.
	 */
	private final float scale;
	private boolean mIsShowing;
	/**
	 * Time of the last click, accepted or refused, in epoch milliseconds. Its initial value of
	 * zero makes the first click always pass the four-second check.
	 */
	private long mLastMessageTime;
	
	public Callback<Object> callback;
	public NotificationsBar notiBar;
	
	public SignalMenu(Stage stage) {
		super();
		this.mStage = stage;
		
		Image bkg = new Image(AssetsHandler.getInstance().findRegion("bkg_signals"));
		
        // Landscape layouts get the panel at 0.85 of its size and portrait layouts get it at 0.8.
        if(Tools.isLandscape()) {
        	scale = 0.85f;
        } else {
        	scale = 0.8f;
        }
        
		mGroup = new Group();
		// The group takes the background image's size, so the title label below can span the whole
		// panel.
		mGroup.setWidth(bkg.getWidth());
		mGroup.setHeight(bkg.getHeight());
		
		BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone");
		
		TextButtonStyle style = new TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_signals"));
		style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_signals_over"));
		style.font = font;
		style.fontColor = Color.WHITE;
		
		Table table = new Table();
		table.align(Align.center);
		table.setPosition(Tools.getScreenPixels(27), Tools.getScreenPixels(15));
		// A negative padding pulls neighbouring buttons over each other by four scaled pixels.
		float PADDING = Tools.getScreenPixels(-4);
		
		int i = 1;
		// Only signals declared before IDLE get a button. The loop stops at IDLE, so IDLE and any
		// value after it are skipped.
		for (final Sign sign : Sign.values()) {
			if(Sign.IDLE.equals(sign)) {
				break;
			}
			TextButton b = new TextButton(Tools.getString(sign.toString().toLowerCase()), style);
			b.addListener(new ClickListener() {
				
				@Override
				public void clicked(InputEvent event, float x, float y) {
					long currTime = System.currentTimeMillis();
					
					long elapsedSince = currTime - mLastMessageTime;
					// The timestamp is updated even when the click is refused, so tapping
					// repeatedly keeps restarting the four-second wait.
					mLastMessageTime = currTime;
					
					// Signals sent less than four seconds apart are refused
					if(elapsedSince > 4000) {
						callback.onCallback(sign);
					} else {
						notiBar.show(Tools.getString("send_signals_speed"));
					}
				}
			});
			
			table.add(b).padBottom(PADDING).padRight(PADDING);
			
			// Breaks the row after the third and sixth buttons, giving three buttons per row. For
			// example, seven signals produce rows of 3, 3 and 1.
			if(i == 3 || i == 6) {
				table.row();
			}
			
			i++;
		}
		table.pack();
		
        BitmapFont fontToCopy = AssetsHandler.getInstance().findBitmapFont("yanone_bold_37");
        
        LabelStyle lblStyle = new LabelStyle(fontToCopy, Color.WHITE);
        
        Label label = new Label(Tools.getString("signals"), lblStyle);
        label.setAlignment(Align.top);
        label.setWrap(true);
        label.setBounds(0, Tools.getScreenPixels(3), mGroup.getWidth(), mGroup.getHeight());
        // The label is added above the button table and covers the whole group, so disabling touch
        // lets presses reach the buttons underneath.
        label.setTouchable(Touchable.disabled);
        
		mGroup.addActor(bkg);
		mGroup.addActor(table);

		mGroup.addActor(label);
		mGroup.setScale(scale);
		mStage.addActor(mGroup);
	}
	
	public void show(Image but) {
		mIsShowing = true;
		// Moves the panel over 0.3 s to 8 scaled pixels right of the image's scaled right edge,
		// with its bottom 10 scaled pixels below the image's y.
		MoveToAction moveAction = Actions.moveTo(but.getX() + but.getWidth() * but.getScaleX() + Tools.getScreenPixels(8), but.getY() - Tools.getScreenPixels(10), .3f);
		mGroup.addAction(moveAction);
	}
	
	public void close() {
		mIsShowing = false;
		// Slides the panel straight down until its top is at y = 0, which keeps it off the bottom
		// of the screen. Its height is multiplied by scale because the group is drawn scaled.
		MoveToAction moveAction = Actions.moveTo(mGroup.getX(), -mGroup.getHeight() * scale, .3f);
		mGroup.addAction(moveAction);
	}

	public boolean isShowing() {
		return mIsShowing;
	}
	
	public void setPosition(float x, float y) {
		mGroup.setPosition(x, y);
	}
	
	public void toFront() {
		mGroup.toFront();
	}
	
	public void setScale(float nScale) {
		mGroup.setScale(nScale);
	}

	public float getHeight() {
		return mGroup.getHeight();
	}
}
