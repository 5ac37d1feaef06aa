/*
 * Pairs each truco call with a level and two bounds, offering a lookup from a call to its constant
 * and a step to the next level. Unlike the envido and flor ranges it has no lookup by score. The
 * setters mutate the shared constant.
 */
package com.lordalin.trucolite.enums;

public enum TrucoRanges {
	
	TRUCO(0, 27, 22, TalkAction.TRUCO),
	RETRUCO(1, 21, 16, TalkAction.RETRUCO), 
	VALECUATRO(2, 16, 6, TalkAction.VALECUATRO);

	private int level;
	private int minVal;
	private int maxVal;
	private TalkAction talkAction;

	private TrucoRanges(int level, int minVal, int maxVal,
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
	 * Returns null when no constant holds the call, such as ENVIDO.
	 */
	public static TrucoRanges getByTalkAction(TalkAction talkAction) {
		for (TrucoRanges checker : TrucoRanges.values()) {
			if (checker.getTalkAction().equals(talkAction)) {
				return checker;
			}
		}

		return null;
	}
	
	/**
	 * Levels run 0, 1, 2, so TRUCO leads to RETRUCO, RETRUCO to VALECUATRO, and VALECUATRO to
	 * null.
	 */
	public TrucoRanges getNextLevel() {
		for (TrucoRanges checker : TrucoRanges.values()) {
			if (checker.getLevel() == (getLevel()) + 1) {
				return checker;
			}
		}
		return null;
	}
}
