/*
 * Ties each dialog kind to one drawable resource id from the generated R class, which getRes hands
 * back.
 */
package com.lordalin.trucolite.enums;

import com.lordalin.trucolite.activities.R;

public enum DialogType {
	NEW_GAME(R.drawable.new_game_dialog),
	NEW_MATCH(R.drawable.new_match_dialog),
	ENVIDO(R.drawable.envido_dialog),
	FLOR(R.drawable.flor_dialog),
	WITHDRAW(R.drawable.withdraw_dialog),
	WORLD_TOUR_END(R.drawable.champion_dialog),
	WORLD_TOUR_END_MATCH(R.drawable.world_tour_end_match_dialog);
	
	/**
	 * Set once by the constructor and never changed afterwards.
	 */
	private int res;
	
	private DialogType(int res) {
		this.res = res;
	}

	public int getRes() {
		return res;
	}
}
