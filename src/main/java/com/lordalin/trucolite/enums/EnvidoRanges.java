/*
 * Pairs each envido call with a level and an inclusive score window. Lookups go from a score to a
 * call, from a call back to its constant, and up or down by level; the setters alter the single
 * shared enum constant, so every later caller sees the change.
 */
package com.lordalin.trucolite.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public enum EnvidoRanges {

	ENVIDO(0, 23, 27, TalkAction.ENVIDO),
	REALENVIDO(1, 28, 30, TalkAction.REALENVIDO), 
	FALTAENVIDO(3, 31, 33, TalkAction.FALTAENVIDO);

	private int level;
	private int minVal;
	private int maxVal;
	private TalkAction talkAction;

	private EnvidoRanges(int level, int minVal, int maxVal,
			TalkAction talkAction) {
		this.level = level;
		this.minVal = minVal;
		this.maxVal = maxVal;
		this.talkAction = talkAction;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getMinVal() {
		return minVal;
	}

	public void setMinVal(int minVal) {
		this.minVal = minVal;
	}

	public int getMaxVal() {
		return maxVal;
	}

	public void setMaxVal(int maxVal) {
		this.maxVal = maxVal;
	}

	public TalkAction getTalkAction() {
		return talkAction;
	}

	public void setTalkAction(TalkAction talkAction) {
		this.talkAction = talkAction;
	}

	/**
	 * Returns null when no constant carries the given call, for example TRUCO.
	 */
	public static EnvidoRanges getByTalkAction(TalkAction talkAction) {

		for (EnvidoRanges checker : EnvidoRanges.values()) {
			if (checker.getTalkAction().equals(talkAction)) {
				return checker;
			}
		}

		return null;
	}

	/**
	 * Windows are inclusive: 29 falls in 28..30 and gives REALENVIDO, while 20 or 40 match no
	 * window and give null.
	 */
	public static TalkAction getTalkActionByRange(int val) {

		for (EnvidoRanges checker : EnvidoRanges.values()) {
			if (val >= checker.getMinVal() && val <= checker.getMaxVal())
				return checker.getTalkAction();
		}

		return null;
	}
	
	/**
	 * Levels run 0, 1, 3, so REALENVIDO finds no level 2 and gets null, as does FALTAENVIDO.
	 */
	public EnvidoRanges getNextLevel() {
		for (EnvidoRanges checker : EnvidoRanges.values()) {
			if (checker.getLevel() == (getLevel()) + 1) {
				return checker;
			}
		}
		return null;
	}

	/**
	 * The list always includes this constant, so nextInt never gets zero; FALTAENVIDO draws from
	 * all three calls, ENVIDO only from itself.
	 */
	public TalkAction getRndPrevLevel() {
		
		List<TalkAction> actions = new ArrayList<TalkAction>();
		
		for (EnvidoRanges checker : EnvidoRanges.values()) {
			if (checker.getLevel() <= getLevel()) {
				actions.add(checker.getTalkAction());
			}
		}
		
		int rnd = new Random().nextInt(actions.size());
		
		return actions.get(rnd);
	}
}
