/*
 * Plain data holder for a shared game table: its id, password, rule flags, seat count and the
 * players' emails and profiles. Email slots may hold null, which the two helpers skip when
 * counting and searching.
 */
package com.lordalin.truco.model;

import java.util.ArrayList;

public class TableGame {
	public long id;
	public String password;
	public ArrayList<String> playersEmails, rejectedPlayersEmails;
	public boolean signals, withFlor, toThirty;
	public int totalPlayers;
	public ArrayList<Profile> players;

	public TableGame() {
		playersEmails = new ArrayList<String>();
		rejectedPlayersEmails = new ArrayList<String>();
		players = new ArrayList<Profile>();
	}

	/**
	 * rejectedPlayersEmails is not set by this constructor and stays null.
	 */
	public TableGame(ArrayList<Profile> players, int totalPlayers, ArrayList<String> playersEmails) {
		this.players = players;
		this.totalPlayers = totalPlayers;
		this.playersEmails = playersEmails;
	}

	public String toString() {
		return "Table #" + this.id + " - " + this.playersEmails;
	}

	public String getKey() {
		// For example id 42 gives "table_game_shotlib_42".
		return "table_game_shotlib_" + id;
	}

	/**
	 * Counts only non-null email slots, so [a, null, b] gives 2.
	 */
	public int getPlayersSize() {
		int i = 0;
		for (String email : this.playersEmails)
			if (email != null)
				i++;
		return i;
	}

	/**
	 * Returns the slot position, with null slots still counted; an email that is not found also
	 * gives 0, the same as the first slot.
	 */
	public int getIndexEmail(String email) {
		int i = 0;
		for (String e : this.playersEmails) {
			if (e != null && email.equals(e))
				return i;
			i++;
		}
		return 0;
	}
}
