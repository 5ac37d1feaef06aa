/*
 * Gives each call a fixed pair of values, a win value and a fold value, with no setters to change
 * them.
 */
package com.lordalin.trucolite.enums;

public enum TalkAction {
	/**
	 * Constants from here to NOQUIERO, plus TRUCO_AGAIN and MAZO, carry -1 for both values.
	 */
	FLOR_NOQUIERO(-1,-1),
	LUCK(-1,-1),
	THINK(-1,-1),
	TRUCOQUIEROBEFORE(-1,-1),
	TRUCONOQUIEROBEFORE(-1,-1),
	POSSIBLECARDS(-1,-1),
	QUIERO(-1,-1),
	NOQUIERO(-1,-1),
	GAME(1, 0),
	TRUCO(2, 1),
	TRUCO_AGAIN(-1, -1),
	RETRUCO(3, 2),
	VALECUATRO(4, 3),
	ENVIDO(2, 1),
	REALENVIDO(3, 1),
	FALTAENVIDO(30, 1),
	FLOR(3, 1),
	MAZO(-1, -1),
	CONTRA_FLOR_AL_RESTO(30, 6) ,
	CONTRA_FLOR(6, 4)
	;
	
	private int winValue;
	private int foldValue;
	
	private TalkAction(int winValue, int foldValue) {
		this.winValue = winValue;
		this.foldValue = foldValue;
	}

	public int getWinValue() {
		return winValue;
	}

	public int getFoldValue() {
		return foldValue;
	}
}
