/*
 * Pairs each flor call with a level and an inclusive score window, with lookups from a score or a
 * call to its constant and a step to the next level. The setters mutate the shared enum constant
 * for every caller.
 */
package com.lordalin.trucolite.enums;

public enum FlorRanges {
	
	FLOR (0, 20, 25, TalkAction.FLOR),
	CONTRA_FLOR (1, 26, 31, TalkAction.CONTRA_FLOR),
	CONTRA_FLOR_AL_RESTO (2, 32, 100, TalkAction.CONTRA_FLOR_AL_RESTO);
	
	private int level;
	private int minVal;
	private int maxVal;
	private TalkAction talkAction;
	
	private FlorRanges(int level, int minVal, int maxVal, TalkAction talkAction) {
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
	 * Returns null when no constant has that call.
	 */
	public static FlorRanges getByTalkAction(TalkAction talkAction) {
		
		for(FlorRanges checker : FlorRanges.values()) {
			if (checker.getTalkAction().equals(talkAction))
				return checker;
		}
		
		return null;
	}
	
	/**
	 * A score of 28 falls in 26..31 and gives CONTRA_FLOR; scores below 20 or above 100 give null.
	 */
	public static TalkAction getTalkActionByRange(int val) {
		
		for(FlorRanges checker : FlorRanges.values()) {
			if (val >= checker.getMinVal() && val <= checker.getMaxVal())
				return checker.getTalkAction();
		}
		
		return null;
	}
	
	/**
	 * Levels are 0, 1, 2, so the chain runs FLOR, CONTRA_FLOR, CONTRA_FLOR_AL_RESTO, then null.
	 */
	public FlorRanges getNextLevel() {
		for (FlorRanges checker : FlorRanges.values()) {
			if (checker.getLevel() == (getLevel()) + 1) {
				return checker;
			}
		}
		return null;
	}
}
