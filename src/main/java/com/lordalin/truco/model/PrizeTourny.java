/*
 * Holds one player's tournament standing, written out as standard JSON through libGDX and
 * identified by email for equality and display.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

public class PrizeTourny {
	
	public String name;
	public String email;
	public String dni;
	public int points;
	public int won;
	public int played;
	
	
	public String toJson() {
		Json json = new Json(); 
    	json.setOutputType(JsonWriter.OutputType.json);
    	return json.toJson(this);
	}
	
	@Override
	public String toString() {
		return this.email;
	}
	
	@Override
	public boolean equals(Object other)
	{
		PrizeTourny prizeTourny = (PrizeTourny)other;
		return this.email.equals(prizeTourny.email);
	}
	
	/**
	 * Gives the win percentage rounded to a whole number: 2 won of 3 played gives 66.67, shown as
	 * "67%". Zero played gives "0%".
	 */
	public String getEfficiency() {
		double total = 0;
		if (played != 0) {
			total = (Double.valueOf(won) / played) * 100d;
		}
		return (int) Math.round(total) + "%";
	}

}
