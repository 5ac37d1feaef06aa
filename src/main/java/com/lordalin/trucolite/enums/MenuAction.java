/*
 * Links each menu option to the call it makes, an image name and a disabled flag. The setters
 * change the single enum constant, so any new value holds for every user of that option from then
 * on.
 */
package com.lordalin.trucolite.enums;

public enum MenuAction { 
	
	QUIERO (TalkAction.QUIERO, "opt_quiero", true),
	NO_QUIERO (TalkAction.NOQUIERO, "opt_noquiero", true),
	FLOR (TalkAction.FLOR, "opt_flor", true),
	CONTRA_FLOR_AL_RESTO (TalkAction.CONTRA_FLOR_AL_RESTO, "opt_contrafloralresto", true),
	CONTRA_FLOR (TalkAction.CONTRA_FLOR, "opt_contraflor", true),
	MAZO (TalkAction.MAZO, "opt_mazo", true),
	MENU (null, "opt_menu", true),
	TRUCO (TalkAction.TRUCO, "opt_truco", true),
	RETRUCO (TalkAction.RETRUCO, "opt_retruco", true),
	VALECUATRO (TalkAction.VALECUATRO, "opt_valecuatro", true),
	ENVIDO (TalkAction.ENVIDO, "opt_envido", true),
	REALENVIDO (TalkAction.REALENVIDO, "opt_realenvido", true),
	FALTAENVIDO (TalkAction.FALTAENVIDO, "opt_faltaenvido", true),
	BACK (null, "opt_back", false),
	EMPTY (null, "opt_empty", true);
	
	private TalkAction talkAction;
	private String imgName;
	/**
	 * Starts true for every option except BACK until setDisabled changes it.
	 */
	private boolean disabled;
	
	private MenuAction(TalkAction TalkAction, String imgName, boolean disabled) {
		this.talkAction = TalkAction;
		this.imgName = imgName;
		this.disabled = disabled;
	}
	
	/**
	 * Null for MENU, BACK and EMPTY, which make no call, so a caller using the result needs a null
	 * check.
	 */
	public TalkAction getTalkAction() {
		return talkAction;
	}

	public void setTalkAction(TalkAction talkAction) {
		this.talkAction = talkAction;
	}

	public String getImgName() {
		return imgName;
	}
	public void setImgName(String imgName) {
		this.imgName = imgName;
	}
	public boolean isDisabled() {
		return disabled;
	}
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
}
