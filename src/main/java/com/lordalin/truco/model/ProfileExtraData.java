/*
 * Plain data holder for rating values (glicko, deviation, volatility), a partner number and
 * Fragata points.
 */
package com.lordalin.truco.model;

public class ProfileExtraData {
	public int partner;
	public double volatility;
	public int deviation;
	public int glicko;
	public int pointsFragata;
	
	@Override
	public String toString() {
		// Text summary that leaves out partner and volatility.
		return "Glicko: " + glicko + " | Deviationn: " + deviation + " | Fragata points: " + pointsFragata;
	}
}
