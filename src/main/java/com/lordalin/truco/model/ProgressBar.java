/*
 * Horizontal progress bar made of a nine-patch fill image under an empty-frame image inside one
 * Group; the frame is added last, so it draws over the fill. Fill length is shown through scaleX,
 * where full equals the group width divided by the fill width, and the group is the frame narrowed
 * by padding on both sides. decrement and increment animate that scale over a duration and then
 * call completeCallback, while update sets it directly from a percentage. Only the most recently
 * started sequence is kept for cancelAction.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.Tools;

public class ProgressBar {
	private Image mEmptyBar;	
	private Image mBar;
	private Group mGroup;
	private boolean mIsShowing;
	private SequenceAction mSequenceAction;
	public Callback<Object> completeCallback;

	public ProgressBar(AtlasRegion empty, AtlasRegion progressBar, float padding) {
		mEmptyBar = new Image(empty);
		// One-pixel stretch margins let the fill stretch to any width while keeping its edges.
		NinePatch ninePatch = new NinePatch(progressBar, 1, 1, 1, 1);
		mBar = new Image(new NinePatchDrawable(ninePatch));
		// The fill is inset by padding horizontally and by a screen-scaled offset vertically.
		mBar.setPosition(padding, Tools.getScreenPixels(4));
		mBar.setVisible(false);
		mGroup = new Group();
		mGroup.setWidth(mEmptyBar.getWidth() - 2 * padding);
		mGroup.setHeight(mEmptyBar.getHeight());
		mGroup.addActor(mBar);
		mGroup.addActor(mEmptyBar);
	}
	
	public void addToStage(Stage stage) {
		stage.addActor(mGroup);
	}
	
	public void addToGroup(Group group) {
		group.addActor(mGroup);
	}
	
	public void setPosition(float x, float y) {
		mGroup.setPosition(x, y);
	}
	
	public float getWidth() {
		return mEmptyBar.getWidth();
	}
	
	public float getHeight() {
		return mEmptyBar.getHeight();
	}
	
	public float getY() {
		return mGroup.getY();
	}
	
	public boolean hasActions() {
		return mBar.getActions().size > 0;
	}

	public void decrement(int duration) {
		mBar.setScaleX(mGroup.getWidth() / mBar.getWidth());
		mIsShowing = true;
		mBar.setVisible(true);
		// The trailing action runs once the scale reaches zero, fires the callback, hides the fill
		// and returns true so the sequence ends.
		mSequenceAction = Actions.sequence(Actions.scaleTo(0f, mBar.getScaleY(), duration), new Action() {
			@Override
			public boolean act(float delta) {
				if (completeCallback != null)
					completeCallback.onCallback(null);
				mBar.setVisible(false);
				return true;
			}
		});		
		mBar.addAction(mSequenceAction);
	}	
	
	public void increment(int duration) {
		mBar.setScaleX(0f);
		mIsShowing = true;
		mBar.setVisible(true);
		// Unlike decrement, the fill stays visible when the animation ends.
		mSequenceAction = Actions.sequence(Actions.scaleTo(mGroup.getWidth() / mBar.getWidth(), mBar.getScaleY(), duration), new Action() {
			@Override
			public boolean act(float delta) {
				if (completeCallback != null)
					completeCallback.onCallback(null);
				return true;
			}
		});
		mBar.addAction(mSequenceAction);
	}
	
	public void update(int progress) {
		mBar.setVisible(true);
		// Example: group width 200, fill width 10, progress 50 gives scaleX 10. Progress is not
		// clamped to 0 to 100.
		float scaleX = (mGroup.getWidth() / mBar.getWidth()) * progress / 100;
		mBar.setScaleX(scaleX);
	}
	
	/**
	 * Hides the whole group but leaves any running action in place.
	 */
	public void close() {
		mIsShowing = false;
		mGroup.setVisible(false);
	}
	
	public void dispose() {
		mGroup.remove();
	}
	
	public boolean isShowing() {
		return mIsShowing;
	}

	public void cancelAction() {
		LogUtil.i("PROGRESS ACTION CANCELLED.");
		// Removes only the last sequence; one started earlier keeps running.
		mBar.removeAction(mSequenceAction);
	}	
}
