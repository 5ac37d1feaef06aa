package com.lordalin.truco.glicko2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The games of one rating period: each one a winner and a loser.
 */
public class RatingPeriodResults {

	/**
	 * Each entry is {winner, loser}; RatingCalculator reads index 0 as the win.
	 */
	final ArrayList<Rating[]> results = new ArrayList<Rating[]>();

	public void addResult(Rating winner, Rating loser) {
		results.add(new Rating[] { winner, loser });
	}

	/** Everyone who played in this period, in the order they first appear. */
	Set<Rating> getParticipants() {
		// A player in several games is listed once, in first-appearance order.
		Set<Rating> participants = new LinkedHashSet<Rating>();
		for (Rating[] result : results) {
			participants.add(result[0]);
			participants.add(result[1]);
		}
		return participants;
	}

	void clear() {
		results.clear();
	}
}
