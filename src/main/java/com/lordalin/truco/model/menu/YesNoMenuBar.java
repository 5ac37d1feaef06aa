/*
 * Builds a two-half answer bar with a "yes" half and a "no" half, parked below the screen, which
 * slides up when shown and down when hidden. The constructor centres the bar over the gameplay
 * background, then adds two invisible hit areas that send YES or NO to callback. Each hit area
 * also shows its highlight image while pressed. show() and hide() move the bar and change the
 * showing flag. showInScreen() and hideFromScreen() only move the bar and leave the flag as it is.
 */
package com.lordalin.truco.model.menu;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.lordalin.truco.enums.Action2vs2;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.pairs.Gameplay2vs2Screen;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.Tools;

public class YesNoMenuBar {
	
	private Group mHudGroup;
	private Image mBaseBarImage;
	private Group mGroup;
	private Stage mStage;
	/**
	 * Highlight images drawn over the yes and no halves. Each is visible only while its half is
	 * held down.
	 */
	private Image mOverOne, mOverTwo;

	private boolean mShowing;
	
	public Callback<Object> callback;

	public YesNoMenuBar(Stage stage, Group hudGroup, Match match) {
		this.mHudGroup = hudGroup;
		this.mStage = stage;
		mBaseBarImage = new Image(AssetsHandler.getInstance().findRegion("response_bar"));
		
		BitmapFont f = AssetsHandler.getInstance().findBitmapFont("menu_font_small");
		
		// Changes the line spacing of the shared small menu font: -50 on high-density screens and
		// -25 otherwise. Low-density screens then override this with -12.
		f.getData().down = Tools.isHighDensity() ? -50 : -25;
		f.getData().down = Tools.isHighDensity() ? -50 : -25;
		if(Tools.isLowDensity()) f.getData().down = -12;
		
		LabelStyle style = new LabelStyle(f, Color.WHITE);
		
		final Label l = new Label(LanguagesManager.getInstance().getString("yes"), style);
		
		final Label l2 = new Label(LanguagesManager.getInstance().getString("no"), style);
		mOverOne = new Image(AssetsHandler.getInstance().findRegion("menu_over"));
		mOverTwo = new Image(AssetsHandler.getInstance().findRegion("menu_over"));
		
		Image bkgImage = (Image)mStage.getRoot().findActor("background_image");
				
		// The gameplay scale depends on the match mode and is used to work out the background's
		// on-screen width.
		float gameScale = GameplayScreen.BASE_SCALE;
		
		if(Tools.is2vs2(match.mode)) {
			gameScale = Gameplay2vs2Screen.BASE_SCALE;
		}
		
		// Centres the bar horizontally over the scaled background. For example, with a background
		// 1000 wide, gameScale 1, a bar 400 wide and a menu scale of 0.5, posX = 500 - 100 = 400.
		float posX = bkgImage.getWidth() * gameScale / 2 -  mBaseBarImage.getWidth() * BaseMenu.BASE_MENU_SCALE / 2;
		
		// In 2vs2 matches the bar moves right by 30 scaled pixels in landscape, or by 70 in
		// portrait. In portrait it moves 40 back when the aspect ratio is not kept.
		if(Tools.is2vs2(match.mode)) {
			if(Tools.isLandscape()) {
				posX += Tools.getScreenPixels(30);
			} else {
				posX += Tools.getScreenPixels(70);
				
				if(!Tools.keepAspectRatio()) {
					posX -= Tools.getScreenPixels(40);
				}
			}
		}
		
		mGroup = new Group();
		mGroup.setHeight(mBaseBarImage.getHeight() * BaseMenu.BASE_MENU_SCALE);
		
		// Invisible actor covering the left half of the unscaled bar image, the "yes" side. It
		// starts 10 scaled pixels below the group origin and is 20 pixels shorter than the bar.
		Actor areaOne = new Actor();
		areaOne.setPosition(0, -Tools.getScreenPixels(10));
		areaOne.setWidth(mBaseBarImage.getWidth() / 2);
		areaOne.setHeight(mBaseBarImage.getHeight() - Tools.getScreenPixels(20));
		
		areaOne.addListener(new ClickListener(){
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				callback.onCallback(Action2vs2.YES);
			}
			
		});
		
		areaOne.addListener(new InputListener() {
			
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				mOverOne.setVisible(true);
				// Returning true claims the touch, so this listener also receives the matching
				// touchUp that hides the highlight.
				return true;
			}
			
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				mOverOne.setVisible(false);
			}
			
		});
		
		// Same kind of hit area for the right half, the "no" side, starting at half the bar width.
		Actor areaTwo = new Actor();
		areaTwo.setPosition(mBaseBarImage.getWidth() / 2, -Tools.getScreenPixels(10));
		areaTwo.setWidth(mBaseBarImage.getWidth() / 2);
		areaTwo.setHeight(mBaseBarImage.getHeight() - Tools.getScreenPixels(20));
		
		areaTwo.addListener(new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				callback.onCallback(Action2vs2.NO);
			}
			
		});
		
		areaTwo.addListener(new InputListener() {
			
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				mOverTwo.setVisible(true);
				return true;
			}
			
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				mOverTwo.setVisible(false);
			}
			
		});
		
		// Label positions are in the group's unscaled coordinates. Each highlight sits 60 pixels
		// left of and 30 pixels below its label.
		l.setPosition(Tools.getScreenPixels(90), Tools.getScreenPixels(35));
		l2.setPosition(Tools.getScreenPixels(297), Tools.getScreenPixels(35));
		
		mOverOne.setPosition(l.getX() - Tools.getScreenPixels(60), l.getY() - Tools.getScreenPixels(30));
		mOverOne.setVisible(false);
		mOverTwo.setPosition(l2.getX() - Tools.getScreenPixels(60), l2.getY() - Tools.getScreenPixels(30));
		mOverTwo.setVisible(false);
		
		mGroup.addActor(mBaseBarImage);
		mGroup.addActor(l);
		mGroup.addActor(l2);
		mGroup.addActor(areaOne);
		mGroup.addActor(areaTwo);
		// The highlights are added last, so they draw over the labels and the bar.
		mGroup.addActor(mOverOne);
		mGroup.addActor(mOverTwo);
			
		Vector3 aux = new Vector3(0, 0, 0);
		// Unprojecting screen point (0,0) gives the world position of the screen's top-left
		// corner. Its x shifts the bar only in portrait 2vs2 layouts.
		mStage.getCamera().unproject(aux);
		
		float auxX = aux.x;
		
		if(Tools.isLandscape() || !Tools.is2vs2(match.mode))
			auxX = 0;
		
		// The bar starts one group height below y = 0, so it is off screen until show() is called.
		mGroup.setPosition(posX + auxX, -mGroup.getHeight());
		mGroup.setScale(BaseMenu.BASE_MENU_SCALE);
		mHudGroup.addActor(mGroup);	
		
		// Raises the bar to index 30 among the HUD group's children so it draws above the children
		// at lower indices.
		updateZIndex();
	}
	
	public void show() {
		Vector3 aux = new Vector3(0, 0, 0);
		mStage.getCamera().unproject(aux);
		
		float auxY = aux.y;
		
		if(Tools.isLandscape())
			auxY = 0;
		
		// In portrait the target y is offset by the unprojected screen-top y. It is then lowered
		// by 5 scaled pixels.
		float finalY = BaseMenu.BASE_Y + auxY;
		
		finalY += -Tools.getScreenPixels(5);
		
		try {
			MoveToAction move = Actions.moveTo(mGroup.getX(), finalY, 0.2f);
			mGroup.addAction(move);
		} catch (Exception e) {
			// If creating the animation fails, the bar jumps straight to the same target y
			// instead.
			mGroup.setY(auxY + BaseMenu.BASE_Y + (-Tools.getScreenPixels(5)));
		}
		

		mShowing = true;
	}
	
	public void updateZIndex() {
		mGroup.setZIndex(30);
	}
	
	public void hide() {
		// Moves the bar down by the unscaled height of the bar image and marks it as not showing.
		MoveToAction move = Actions.moveTo(mGroup.getX(), -mBaseBarImage.getHeight(), 0.2f);
		mGroup.addAction(move);
		mShowing = false;
	}

	public boolean isShowing() {
		return mShowing;
	}

	public void hideFromScreen() {
		// Moves the bar to the same place as hide() but leaves the showing flag unchanged, so
		// isShowing() still reports the bar as open.
		MoveToAction move = Actions.moveTo(mGroup.getX(), -mBaseBarImage.getHeight(), 0.2f);
		mGroup.addAction(move);
	}

	public void showInScreen() {
		// Returns the bar to BASE_Y without the portrait offset or the 5-pixel drop that show()
		// applies, and leaves the flag unchanged.
		MoveToAction move = Actions.moveTo(mGroup.getX(), BaseMenu.BASE_Y, 0.2f);
		mGroup.addAction(move);
	}
	
	public float getX() {
		return mGroup.getX();
	}
	
	public float getY() {
		return mGroup.getY();
	}
	
	public void setPosition(float x, float y) {
		mGroup.setPosition(x, y);
	}
}
