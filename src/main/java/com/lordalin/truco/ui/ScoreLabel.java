/*
 * Shows a number that counts up by one per timer tick from an initial to a final value. spin
 * starts a java.util.Timer task on a background thread that increments mInitScore, while draw on
 * the render thread copies the current value into the label text every frame; mFinished is set
 * once the count reaches the target.
 */
package com.lordalin.truco.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.util.Timer;
import java.util.TimerTask;

public class ScoreLabel extends Label {
	
	private static final long DEFAULT_SPEED = 5;
	private int mFinalScore;
	protected boolean mFinished;
	private long mSpeed;
	private int mInitScore;

	public ScoreLabel(int pInitValue, LabelStyle pStyle) {
		super(String.valueOf(pInitValue), pStyle);
		mInitScore = pInitValue;
		mSpeed = DEFAULT_SPEED;
	}
	
	public ScoreLabel(LabelStyle pStyle) {
		super("", pStyle);
		mSpeed = DEFAULT_SPEED;
	}

	public ScoreLabel(LabelStyle pStyle, int pFinalValue) {
		super("", pStyle);
		mFinalScore = pFinalValue;
		mSpeed = DEFAULT_SPEED;
	}

	public void spin(int pInitValue, int pFinalValue) {
		spin(pInitValue, pFinalValue, DEFAULT_SPEED);
	}

	public void spin(final int pInitValue, final int pFinalValue, final long pMilis) {
		this.setVisible(true);
		mInitScore = pInitValue;
		mFinalScore = pFinalValue;
		mSpeed = pMilis;
		mFinished = false;
		
		new Timer().schedule(new TimerTask() {
			
			@Override
			public void run(){
				
				// Counts only upward: if the start is already at or above the final value, the
				// first tick marks it finished without changing it.
				if (mInitScore < mFinalScore){
					mInitScore++;
				} else {
					mFinished = true;
					cancel();
					return;
				}
			}
		}, 0, pMilis);
		
	}

	@Override
	public void draw(Batch batch, float parentAlpha){
		setText(String.valueOf(mInitScore));
		super.draw(batch, parentAlpha);
	}
	
	public boolean isFinished(){
		return mFinished;
	}
	
	/**
	 * Assumes counting from zero: final 200 at 5 ms per step gives 1.0 s.
	 */
	public float getTime(){
		return (mFinalScore * mSpeed) / 1000f;
	}

}
