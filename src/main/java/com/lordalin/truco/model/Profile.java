/*
 * Holds a player's profile and moves it between JSON text, the local preferences store and a Redis
 * store reached through JedisService. getProfile and toProfile parse JSON with libGDX Json and
 * retry once on a URL-decoded copy when the first parse throws; saveLocal and save write JSON back
 * under the same preferences key, and saveInRedis pushes it keyed by emailId. Several readers
 * (getRedisProfile, getEmail, updateDenouncesFromRedis) first load the locally stored profile, so
 * one must have been saved locally before they return useful data. The remaining methods derive
 * display values and statistics from the public fields.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter.OutputType;
import com.lordalin.truco.enums.Gender;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.Tools;

import java.net.URLDecoder;

public class Profile {
	public String facebookId;
	public String emailId;
	public long lastLogin;
	public long creationDate;
	public int ptsBuenosAires;
	public int ptsCuyo;
	public int ptsNorte;
	public int ptsMesopotamia;
	public int ptsMalvinas;
	public int ptsPatagonia;
	public int singleTotalPlayed;
	public int singleTotalWon;
	public int multiplayerTotalPlayed;
	public String name;
	public String gender;
	public int multiplayerTotalWon;
	public int multiplayerTotalPts;
	public boolean notifications;
	public String registrationId;
	public int version;
	public int denouncesName;
	public int denouncesLanguage;
	public int denouncesAvatar;
	public int denouncesCheat;
	public String lang;
	public boolean flor;
	public boolean toThirty;
	public String avatar;
	public int multiplayerAbandoned;
	public String speech;

	/**
	 * Returns null when both parse attempts fail; the first failure is not logged, only the
	 * second.
	 */
	public static Profile getProfile() {
		Profile p = null;
		try {
			String json = Gdx.app.getPreferences("PREFS_TRUCO").getString("prefs_profile");
			Json jsonTool = new Json();
			jsonTool.setOutputType(OutputType.json);
			p = jsonTool.fromJson(Profile.class, json);
		} catch (Exception e) {
			String js;
			try {
				// Second attempt: decode percent-escapes as UTF-8 and parse the decoded text.
				js = URLDecoder.decode(Gdx.app.getPreferences("PREFS_TRUCO").getString("prefs_profile"), "UTF-8");
				Json json = new Json();
				json.setOutputType(OutputType.json);
				p = json.fromJson(Profile.class, js);
			} catch (Exception e2) {
				LogUtil.i(e2);
			}
		}
		return p;
	}

	/**
	 * Two profiles match when their emailId strings are equal; no other field is compared, and the
	 * argument is cast without a type check.
	 */
	public boolean equals(Object aProfile) {
		Profile p = (Profile) aProfile;
		return p.emailId.equals(emailId);
	}

	/**
	 * Get this user profile from redis.
	 * 
	 * @return {@link Profile}
	 */
	public static Profile getRedisProfile() {
		// Reads the local profile for its emailId, fetches that entry's JSON from Redis and parses
		// it with toProfile; any exception, such as no local profile, yields null.
		try {
			return toProfile(JedisService.getProfile(getProfile().emailId));
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Same two-step parse as getProfile but on the given string; when both attempts fail, both
	 * exceptions are logged and null is returned.
	 */
	public static Profile toProfile(String json) {
		Profile p = null;
		try {
			Json jsonTool = new Json();
			jsonTool.setOutputType(OutputType.json);
			p = jsonTool.fromJson(Profile.class, json);
		} catch (Exception e) {
			LogUtil.i(e);
			String js;
			try {
				js = URLDecoder.decode(json, "UTF-8");
				
				Json jsonTool = new Json();
				jsonTool.setOutputType(OutputType.json);
				p = jsonTool.fromJson(Profile.class, js);
			} catch (Exception e2) {
				LogUtil.i(e2);
				LogUtil.i(e);
			}
		}
		return p;
	}
	
	public void saveLocal() {
		String json = getJson();
		Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
		prefs.putString("prefs_profile", json);
		// flush persists the write; without it the new value may stay only in memory.
		prefs.flush();		
	}

	/**
	 * Put this profile into redis saved by his emailId.
	 */
	public void saveInRedis() {
		// The fixed default account is never written to Redis.
		if ("default@truco.com".equals(emailId))
			return;
		// Negative multiplayer points are clamped to zero on this object itself, so the local copy
		// changes too.
		if (multiplayerTotalPts < 0)
			multiplayerTotalPts = 0;
		// The Redis write runs on a new thread so the caller does not wait; getJson is called on
		// that thread, so fields changed after start may be included.
		new Thread() {
			@Override
			public void run() {
				JedisService.updateProfile(emailId, getJson());
			}
		}.start();
	}
	
	/**
	 * Save given profile in redis.
	 * 
	 * @param p
	 */
	public static void saveInRedis(Profile p) {
		// Unlike the instance method, this writes on the calling thread and does not clamp
		// negative points.
		if ("default@truco.com".equals(p.emailId))
			return;
		JedisService.updateProfile(p.emailId, p.getJson());
	}

	/**
	 * Returns the object as string.
	 * 
	 * @return String
	 */
	public String getJson() {
		Json json = new Json();
		json.setOutputType(OutputType.json);
		return json.toJson(this);
	}

	/**
	 * Returns the String of the given profile object.
	 * 
	 * @param profile
	 *            {@link Profile}
	 * @return String
	 */
	public static String getJson(Profile profile) {
		Json json = new Json();
		json.setOutputType(OutputType.json);
		return json.toJson(profile);
	}

	/**
	 * Return the string of the stored profile.
	 * 
	 * @return String
	 */
	public static String getJsonFromPrefs() {
		return Gdx.app.getPreferences("PREFS_TRUCO").getString("prefs_profile");
	}

	/**
	 * Save profile in preferences.
	 * 
	 * @param profile
	 */
	public static void save(Profile profile) {
		// Same as saveLocal, but for any given profile.
		Json json = new Json();
		json.setOutputType(OutputType.json);
		String jsonString = json.toJson(profile);
		Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
		prefs.putString("prefs_profile", jsonString);
		prefs.flush();
	}

	/**
	 * Returns the email of the profile stored in preferences.
	 * 
	 * @return String
	 */
	public String getEmail() {
		return getProfile().emailId;
	}

	/**
	 * Returns true if this user is female.
	 * 
	 * @return boolean
	 */
	public boolean isFemale() {
		// Compares against the enum's toString text; a null gender gives false.
		return Gender.FEMALE.toString().equals(gender);
	}

	/**
	 * Returns the name of the user, shortened when linked to facebook.
	 * 
	 * @return String
	 */
	public String getName() {
		// Above 98 name denounces, a localized placeholder replaces the real name.
		if (denouncesName > 98)
			return LanguagesManager.getInstance().getString("censored");
		// Facebook-linked names are shortened through Tools.getShortName.
		if (hasFacebook())
			return Tools.getShortName(name);
		else
			return name;
	}

	public String getFirstName() {
		if (denouncesName > 98)
			return LanguagesManager.getInstance().getString("censored");
		return Tools.getFirstName(name);
	}

	/**
	 * Returns the avatar of this user.
	 * 
	 * @return String
	 */
	public String getAvatar() {
		// A null or empty avatar falls back by gender: only an exact MALE match gets the man
		// default, so null or any other gender gets the woman default.
		if (avatar != null && !"".equals(avatar))
			return avatar;
		if (Gender.MALE.toString().equals(gender))
			return "default_man";
		else
			return "default_woman";
	}

	/**
	 * Win percentage rounded to the nearest int: 2 won of 3 played gives 66.67, returned as 67;
	 * zero played returns 0 instead of dividing. Double.valueOf forces floating division.
	 */
	public int getLocalEficciency() {
		double d = 0;
		if (singleTotalPlayed != 0) {
			d = (Double.valueOf(singleTotalWon) / singleTotalPlayed) * 100;
		}
		return (int) Math.round(d);
	}

	public int getMultiplayerEficciency() {
		double d = 0;
		if (multiplayerTotalPlayed != 0) {
			d = (Double.valueOf(multiplayerTotalWon) / multiplayerTotalPlayed) * 100;
		}
		return (int) Math.round(d);
	}

	/**
	 * Same formula using the given tournament record's wins and played counts.
	 */
	public int getTournamentEficciency(TournamentData data) {
		double d = 0;
		if (data.played != 0) {
			d = (Double.valueOf(data.wins) / data.played) * 100;
		}
		return (int) Math.round(d);
	}

	/**
	 * Sum of the six regional point fields.
	 */
	public int getTotalLocalPoints() {
		return ptsBuenosAires + ptsCuyo + ptsMesopotamia + ptsNorte
				+ ptsPatagonia + ptsMalvinas;
	}

	public int getTotalPlayed() {
		return singleTotalPlayed + multiplayerTotalPlayed;
	}

	public int getTotalPoints() {
		return getTotalLocalPoints() + multiplayerTotalPts;
	}

	/**
	 * Returns true if this user has linked a facebook id.
	 * 
	 * @return boolean
	 */
	public boolean hasFacebook() {
		return facebookId != null && !facebookId.equals("");
	}

	@Override
	public String toString() {
		return emailId;
	}

	/**
	 * Any emailId containing the substring guest counts as a guest.
	 */
	public boolean isGuest() {
		return emailId.contains("guest");
	}
	
	/**
	 * 
	 * Returns true if the user is playing in iphone.
	 * 
	 * @return
	 */
	public boolean isIOS() {
		return version >= 4000;
	}

	/**
	 * Returns true if this user has been censored.
	 * 
	 * @return boolean
	 */
	public boolean hasBeenCensored() {
		// Any one of the four denounce counters above 98 is enough.
		return denouncesName > 98 || denouncesLanguage > 98 || denouncesCheat > 98 || denouncesAvatar > 98;
	}

	public boolean isCheater() {
		return false;
	}
	
	public int getTotalDenounces() {
		return denouncesAvatar + denouncesCheat + denouncesLanguage + denouncesName;
	}
	
	/**
	 * Update denounces value reading from redis.
	 */
	public static void updateDenouncesFromRedis() {
		// Copies only the four denounce counters from the Redis copy into the local profile and
		// saves it, then sets a blocked flag for language, name and avatar when each is above 98;
		// cheat gets no flag. Flags are only set to true here, never cleared, and any exception
		// ends the update silently while earlier writes stay.
		try {
			Profile p = getProfile();
			String json = JedisService.getProfile(p.emailId);
			// No Redis entry leaves the local profile untouched.
			if (json == null)
				return;
			Profile profile = Profile.toProfile(json);
			p.denouncesAvatar = profile.denouncesAvatar;
			p.denouncesCheat = profile.denouncesCheat;
			p.denouncesLanguage = profile.denouncesLanguage;
			p.denouncesName = profile.denouncesName;
			p.saveLocal();
			LogUtil.i("Profile updated with denounces from redis: "
					+ p.name);
			Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
			if (p.denouncesLanguage > 98) {
				LogUtil.i("Chat blocked for denounces");
				prefs.putBoolean("prefs_language_blocked", true);
			}
			if (p.denouncesName > 98) {
				LogUtil.i("Name blocked for denounces");
				prefs.putBoolean("prefs_name_blocked", true);
			}
			if (p.denouncesAvatar > 98) {
				LogUtil.i("Avatar blocked for denounces");
				prefs.putBoolean("prefs_avatar_blocked", true);
			}
			// One flush commits every flag set above.
			prefs.flush();	
			int totalDenounces = p.getTotalDenounces();
			// With 4 or more denounces in total, the email is added to the sorted set named
			// denounces, scored by that total; for example 1+1+2+0 = 4 qualifies.
			if (totalDenounces >= 4) {
				JedisService.zadd("denounces", totalDenounces, p.emailId);
			}
		} catch (Exception e) {
		}
	}
}
