package com.lordalin.truco.model;

/**
 * Crossfade time between two spine animations (SpineActor hands each one to
 * AnimationStateData.setMix).
 */
public class AnimationMix {

	public String from;
	public String to;
	/**
	 * Seconds of crossfade from the from animation to the to animation.
	 */
	public float duration;

	public AnimationMix(String from, String to, float duration) {
		this.from = from;
		this.to = to;
		this.duration = duration;
	}
}
