/*
 * Holds game-result codes 1 to 5; RESULTS holds their labels at index code minus one, for example
 * WIN 1 gives "W".
 */
package com.lordalin.truco.glicko2;

public interface IGameOver {
	public final int WIN = 1;
	public final int LOSE = 2;
	public final int DRAW = 3;
	public final int USER_RESIGNS = 4;
	public final int AGREED_DRAW = 5;
	
	String[] RESULTS = {"W", "L", "D", "UR", "AD"};
	
}
