package com.lordalin.truco.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

/**
 * The game texts of the active language, read from strings/strings_&lt;lang&gt;.properties (UTF-8)
 * in the game files. Arguments fill the placeholders {0}, {1}... of a text.
 * The language is the one last chosen with setLanguage (pref "prefs_language"), else the saved
 * profile's lang, else Spanish. Enum labels resolved when their class loads keep the language
 * active at that moment.
 */
public class LanguagesManager {
	public static final String DEFAULT_LANGUAGE = "es";
	private static final String PREFS_NAME = "PREFS_TRUCO";
	private static final String PREFS_LANGUAGE = "prefs_language";

	private static LanguagesManager instance;

	private String mLanguage;
	private Properties mStrings;

	private LanguagesManager() {
		load(readSavedLanguage());
	}

	/**
	 * Synchronized so two threads asking first still share one instance.
	 */
	public static synchronized LanguagesManager getInstance() {
		if (instance == null) instance = new LanguagesManager();
		return instance;
	}

	/** The file suffix of the active language: "es" or "pt". */
	public String getLanguageName() {
		return mLanguage;
	}

	/**
	 * Switches to the language "es" or "pt" and remembers it; any other code is ignored.
	 * Texts looked up from now on come in the new language.
	 */
	public void setLanguage(String language) {
		if (!isSupported(language)) return;
		load(language);
		Preferences prefs = getPreferences();
		if (prefs != null) {
			prefs.putString(PREFS_LANGUAGE, language);
			prefs.flush();
		}
	}

	/**
	 * The text of key with {i} replaced by args[i]. A missing key gives the key itself; a
	 * placeholder without its argument stays as it is and extra arguments are ignored.
	 */
	public String getString(String key, Object... args) {
		String text = mStrings.getProperty(key);
		if (text == null) return key;
		// Texts without "{" skip the replacing loop.
		if (args == null || args.length == 0 || text.indexOf('{') < 0) return text;
		for (int i = 0; i < args.length; i++) {
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}

	private static boolean isSupported(String language) {
		return "es".equals(language) || "pt".equals(language);
	}

	private void load(String language) {
		Properties strings = new Properties();
		String path = "strings/strings_" + language + ".properties";
		try (InputStream in = open(path)) {
			// A missing file leaves the properties empty, so every lookup returns its key.
			if (in != null) {
				try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
					strings.load(reader);
				}
			}
		} catch (IOException | RuntimeException e) {
			LogUtil.e(e);
		}
		// Both fields change only here, after the read, so a lookup never sees a half-filled
		// table.
		mStrings = strings;
		mLanguage = language;
	}

	/** Through Gdx.files when the app runs, else (no app yet) from the classpath. */
	private static InputStream open(String path) {
		// Gdx.files is null before the app starts, as in tools and tests.
		if (Gdx.files != null) return Gdx.files.internal(path).read();
		return LanguagesManager.class.getClassLoader().getResourceAsStream(path);
	}

	private static Preferences getPreferences() {
		// With no app, nothing is read or saved, and the language falls back to the default.
		return Gdx.app == null ? null : Gdx.app.getPreferences(PREFS_NAME);
	}

	private static String readSavedLanguage() {
		Preferences prefs = getPreferences();
		if (prefs == null) return DEFAULT_LANGUAGE;
		String language = prefs.getString(PREFS_LANGUAGE, null);
		if (isSupported(language)) return language;
		// The profile's lang counts only when no supported choice was saved.
		language = readProfileLanguage(prefs.getString("prefs_profile", ""));
		return isSupported(language) ? language : DEFAULT_LANGUAGE;
	}

	/** The "lang" of the stored profile JSON, plain or URL-encoded as Profile.getProfile reads it. */
	private static String readProfileLanguage(String json) {
		if (json == null || json.isEmpty()) return null;
		try {
			// Plain JSON is tried first. Only when it fails to parse is the text URL-decoded and
			// parsed again.
			return new JsonReader().parse(json).getString("lang", null);
		} catch (RuntimeException e) {
			try {
				JsonValue value = new JsonReader().parse(URLDecoder.decode(json, "UTF-8"));
				return value.getString("lang", null);
			} catch (Exception e2) {
				LogUtil.i(e2);
				return null;
			}
		}
	}
}
