/*
 * A pause of random length that carries no message text; the constructor draws the time once.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.math.MathUtils;

public class DelayMessage extends OpponentMessage{

	public DelayMessage(float maxDelaySeconds){
		// The length is drawn uniformly between 0.5 seconds and maxDelaySeconds; totalTime keeps
		// the original value.
		remainingTime = MathUtils.random(0.5f, maxDelaySeconds);
		totalTime = remainingTime;
	}
	
	@Override
	public String toString(){
		return "Dealy of: "+totalTime;
	}

	@Override
	public String getMessage(String forTrucoType) {
		return null;
	}
}
