/*
 * Lets the tween engine read and animate a FadeMusic's volume, so fades are driven by tweens of
 * the VOLUME type.
 */
package com.lordalin.truco.utils;

import aurelienribon.tweenengine.TweenAccessor;

import com.lordalin.truco.model.FadeMusic;

public class MusicTweenAccessor implements TweenAccessor<FadeMusic> {

	public static final int VOLUME = 0;

	@Override
	public int getValues(FadeMusic target, int tweenType, float[] returnValues) {
		switch (tweenType) {
		case VOLUME:
			returnValues[0] = target.getVolume();
			return 1;
		default:
			// Unknown tween types report zero values, and setValues ignores them.
			return 0;
		}
	}

	@Override
	public void setValues(FadeMusic target, int tweenType, float[] newValues) {
		switch (tweenType) {
		case VOLUME:
			target.setVolume(newValues[0]);
			break;
		}
	}

}
