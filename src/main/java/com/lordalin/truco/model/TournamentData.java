/*
 * Tournament progress for one player: current round, counters of matches played, wins and stages
 * reached, and the draw as names and users.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.utils.Array;
import com.lordalin.truco.enums.TournamentRound;

import java.util.ArrayList;

public class TournamentData {
	public TournamentRound currentRound;
	public int played, wins, finals, semifinals, quarterfinals;
	public Array<String> draw = new Array<String>();
	public ArrayList<User> drawUsers = new ArrayList<User>();

	@Override
	public String toString() {
		return "Round: " + currentRound + ", played: " + played + ", wins: " + wins + ", finals: " + finals + ", semifinals: " + semifinals + ", quarterfinals: " + quarterfinals + ", draw: " + draw;
	}

	/**
	 * NO_START and ROUND_32 both report NO_START.val, so the first round counts as not yet
	 * started; any other round returns its own val.
	 */
	public int getCurrentRound() {
		return TournamentRound.NO_START.equals(currentRound) || TournamentRound.ROUND_32.equals(currentRound) ? TournamentRound.NO_START.val : currentRound.val;
	}
}
