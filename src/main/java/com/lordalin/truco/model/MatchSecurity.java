/*
 * Keeps a suspicious-match count for one email as JSON in the "PREFS_TRUCO" preferences, under a
 * key ending in the email. saveLocal() writes and flushes that key, and getMatchSecurity(emailId)
 * reads it back.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Json;
import com.lordalin.truco.utils.LogUtil;

public class MatchSecurity {

	public int suspiciousMatches;
	public String emailId;

	/**
	 * Any exception while reading or parsing returns null.
	 */
	public static MatchSecurity getMatchSecurity(String emailId) {

		try {
			String str = Gdx.app.getPreferences("PREFS_TRUCO").getString("prefs_security_match_" + emailId);

			Json json = new Json();

			return json.fromJson(MatchSecurity.class, str);

		} catch (Exception exception) {
			
			//No local database
			return null;
		}
	}

	/**
	 * Unlike getMatchSecurity, this does not catch parse errors, so they reach the caller.
	 */
	public static MatchSecurity toMatchSecurity(String json) {
		return new Json().fromJson(MatchSecurity.class, json);
	}

	public void saveLocal() {

		String str = getJson();
		Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
		prefs.putString("prefs_security_match_" + this.emailId, str);
		// flush() writes the change to storage; without it the value could stay only in memory.
		prefs.flush();

		LogUtil.i("Local MatchSecurity updated: " + str);
	}

	public String getJson() {
		Json json = new Json();
		return json.toJson(this);
	}

	@Override
	public String toString() {
		return "Email: " + this.emailId + "\nSuspicious matchs: " + this.suspiciousMatches;
	}
}
