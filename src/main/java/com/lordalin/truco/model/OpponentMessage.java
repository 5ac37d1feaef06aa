/*
 * A timed message whose text subclasses build from a region string.
 */
package com.lordalin.truco.model;

public abstract class OpponentMessage {

	public float totalTime;
	public float remainingTime;

	public abstract String getMessage(String region);

}
