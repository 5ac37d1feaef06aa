package com.lordalin.truco.utils;

import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.lordalin.truco.enums.ConnectionMode;
import com.lordalin.truco.enums.DenounceEnum;
import com.lordalin.truco.enums.Emoticon;
import com.lordalin.truco.enums.GameStatus;
import com.lordalin.truco.enums.Gender;
import com.lordalin.truco.enums.LoginMode;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.Speech;
import com.lordalin.truco.enums.Style;
import com.lordalin.truco.enums.Tag;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Content;
import com.lordalin.truco.model.Data;
import com.lordalin.truco.model.Denouncer;
import com.lordalin.truco.model.FriendsTourny;
import com.lordalin.truco.model.GameState;
import com.lordalin.truco.model.GameState2vs2;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Point;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.ProfileExtraData;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.OverlayerActor;
import com.lordalin.truco.screens.modals.RequestMatchModal;
import com.lordalin.truco.services.JedisService;

/**
 * Helpers shared by the whole game: screen size and density, strings, preferences, game modes,
 * common screen parts, sounds, avatars, saved games and the online presence and messages.
 */
public class Tools {

	/** The design size of the game, in portrait (landscape swaps it). */
	public static final float DESIGN_WIDTH = 720;
	/**
	 * getViewport swaps these two in landscape.
	 */
	public static final float DESIGN_HEIGHT = 1280;

	private static final String PREFS_NAME = "PREFS_TRUCO";
	private static final String DEFAULT_EMAIL = "default@truco.com";
	/** The one density folder the game ships (gfx/hd/, fnt/hd/). */
	private static final String DEF_FOLDER = "hd/";
	/** Height of the dark header that addDarkHeader puts at the top. */
	private static final float HEADER_HEIGHT = 150;

	/**
	 * Set by setGameDefinition. Until then the game counts as portrait and keeping the aspect
	 * ratio.
	 */
	private static boolean sLandscape;
	private static boolean sKeepAspectRatio = true;
	private static boolean sDefined;

	/* ================== platform / screen ================== */

	public static boolean isDesktop() {
		ApplicationType type = Gdx.app.getType();
		return ApplicationType.Desktop.equals(type) || ApplicationType.HeadlessDesktop.equals(type);
	}

	public static boolean isAndroid() {
		return ApplicationType.Android.equals(Gdx.app.getType());
	}

	public static boolean isIOS() {
		return ApplicationType.iOS.equals(Gdx.app.getType());
	}

	public static boolean isHtml5() {
		return ApplicationType.WebGL.equals(Gdx.app.getType());
	}

	public static boolean isTablet() {
		return ScreenManager.getPlatformUtils() != null && ScreenManager.getPlatformUtils().isTablet();
	}

	/** An iOS tablet. */
	public static boolean isIPad() {
		return isIOS() && isTablet();
	}

	/**
	 * Reads the window once: landscape when it is wider than high, and whether its shape is close
	 * enough to the 9:16 design (a 3:4 tablet is not).
	 */
	public static void setGameDefinition() {
		int width = Gdx.graphics.getWidth();
		int height = Gdx.graphics.getHeight();
		sLandscape = width > height;
		float longSide = Math.max(width, height);
		// The max keeps a zero-sized (minimised) window from dividing by zero.
		float shortSide = Math.max(1, Math.min(width, height));
		// 16:9 gives 1.78 and 16:10 gives 1.6, so both keep the ratio. 4:3 gives 1.33 and does
		// not.
		sKeepAspectRatio = longSide / shortSide >= 1.6f;
		LocalCache.LANDSCAPE = sLandscape;
		sDefined = true;
		LogUtil.i("Game definition: " + width + "x" + height + (sLandscape ? " landscape" : " portrait") + ", folder " + DEF_FOLDER);
	}

	/** The density folder of the graphics and fonts, ending in "/". */
	public static String getDefFolder() {
		return DEF_FOLDER;
	}

	/**
	 * A new viewport on each call (screens rotate their cameras on their own): the 720x1280 design,
	 * or 1280x720 in landscape, extended to the window's shape.
	 */
	public static Viewport getViewport() {
		// Screens that ask for a viewport before the definition was read trigger it here. Without
		// Gdx.graphics, portrait is assumed.
		if (!sDefined && Gdx.graphics != null) {
			setGameDefinition();
		}
		if (sLandscape) {
			return new ExtendViewport(DESIGN_HEIGHT, DESIGN_WIDTH);
		}
		return new ExtendViewport(DESIGN_WIDTH, DESIGN_HEIGHT);
	}

	/**
	 * Design pixels in stage units. The shipped graphics are drawn for the design size, so the
	 * factor is 1.
	 */
	public static float getScreenPixels(float designPixels) {
		return designPixels;
	}

	public static boolean isLowDensity() {
		return false;
	}

	public static boolean isMedDensity() {
		return false;
	}

	public static boolean isHighDensity() {
		// True as long as DEF_FOLDER is "hd/". The low and medium checks are always false.
		return DEF_FOLDER.equals("hd/");
	}

	public static boolean isLandscape() {
		return sLandscape;
	}

	/** False on screens far from the 9:16 design (tablets), which get their own layout. */
	public static boolean keepAspectRatio() {
		return sKeepAspectRatio;
	}

	/** Height kept free at the bottom for the ad banner; 0 where no ads show. */
	public static float getAdsHeight() {
		// Returns 0 on desktop, on the web and after a purchase, so layouts need no extra check.
		return showAds() ? getScreenPixels(LocalCache.ADS_HEIGHT) : 0;
	}

	/** Ads show on the phone platforms until the game is bought. */
	public static boolean showAds() {
		return (isAndroid() || isIOS()) && !hasPurchased();
	}

	/** The purchase check: the preference the store writes after a purchase. */
	public static boolean hasPurchased() {
		String purchased = getPreferences().getString("prefs_purchased", null);
		// Only a stored value equal to this digest counts as bought. A missing or different value
		// means the free version.
		return purchased != null && purchased.equals(MD5("1912"));
	}

	/** The label under which the analytics count this start. */
	public static String getAppType() {
		// For example "free_android" or "full_ios".
		return (hasPurchased() ? "full_" : "free_") + Gdx.app.getType().toString().toLowerCase();
	}

	/** No account of this build has the administrator actions. */
	public static boolean isSuperAdminDeviceAccount() {
		return false;
	}

	/* ================== strings ================== */

	public static String getString(String key, Object... args) {
		return LanguagesManager.getInstance().getString(key, args);
	}

	/** The first word of a name. */
	public static String getFirstName(String name) {
		if (name == null) {
			return "";
		}
		// Leading spaces are trimmed first, so they do not give an empty first name.
		String trimmed = name.trim();
		int space = trimmed.indexOf(' ');
		return space < 0 ? trimmed : trimmed.substring(0, space);
	}

	/** The name cut to at most 12 characters, with "." when cut. */
	public static String getShortName(String name) {
		if (name == null) {
			return "";
		}
		String trimmed = name.trim();
		// Cut names are 11 characters plus ".", 12 in all, like the longest uncut name.
		return trimmed.length() <= 12 ? trimmed : trimmed.substring(0, 11) + ".";
	}

	/** "First L." from "First Last"; a single word stays as it is. */
	public static String getShortLastName(String name) {
		if (name == null) {
			return "";
		}
		String[] parts = name.trim().split("\\s+");
		// An empty or one-word name splits into a single part and is returned trimmed.
		if (parts.length < 2 || parts[parts.length - 1].length() == 0) {
			return name.trim();
		}
		// "Juan Carlos perez" gives "Juan P.": the first word and the last word's initial,
		// upper-cased.
		return parts[0] + " " + parts[parts.length - 1].substring(0, 1).toUpperCase() + ".";
	}

	/** A name of at most 15 characters. */
	public static String cutName(String name) {
		if (name == null) {
			return "";
		}
		// Unlike the other name helpers, this one does not trim.
		return name.length() <= 15 ? name : name.substring(0, 15);
	}

	/** The part of an email before "@". */
	public static String getEmailPrefix(String email) {
		if (email == null) {
			return "";
		}
		int at = email.indexOf('@');
		return at < 0 ? email : email.substring(0, at);
	}

	public static String getNoName() {
		return getString("no_name");
	}

	/**
	 * Breaks a chat text into lines of at most 28 characters (22 in the narrower 2 vs 2 bubbles),
	 * at spaces where it can.
	 */
	public static String addBreakLines(String msg, Match match) {
		if (msg == null) {
			return "";
		}
		// The 2 vs 2 chat bubbles are narrower.
		int max = match != null && is2vs2(match.mode) ? 22 : 28;
		StringBuilder out = new StringBuilder();
		int lineLength = 0;
		for (String word : msg.split(" ")) {
			// A word longer than a line is cut into full-width pieces, each on its own line. With
			// max 28, a 60-letter word gives 28, 28 and 4 characters. Setting lineLength to max
			// makes the rest start a new line.
			while (word.length() > max) {
				if (lineLength > 0) {
					out.append('\n');
				}
				out.append(word, 0, max);
				word = word.substring(max);
				lineLength = max;
			}
			// The 1 is the space before the word. A line breaks when that space and the word would
			// pass max.
			if (lineLength > 0 && lineLength + 1 + word.length() > max) {
				out.append('\n');
				lineLength = 0;
			} else if (lineLength > 0) {
				out.append(' ');
				lineLength++;
			}
			out.append(word);
			lineLength += word.length();
		}
		return out.toString();
	}

	/** One of the texts prefix0, prefix1, ... at random (the first missing number ends them). */
	private static String getRandomString(String prefix) {
		int count = 0;
		// Counts the texts prefix0, prefix1, ... and stops at the first key that getString returns
		// unchanged, which means the text is missing. A gap hides all later texts.
		while (!(prefix + count).equals(getString(prefix + count))) {
			count++;
		}
		if (count == 0) {
			return "";
		}
		// MathUtils.random(int) includes its bound, hence count - 1. With lie_0 to lie_3 present,
		// one of the four is picked.
		return getString(prefix + MathUtils.random(count - 1));
	}

	/** A line told when a lie is found (prefix "lie_") or caught (prefix "lie_caught_"). */
	public static String getLieMessage(String prefix) {
		return getRandomString(prefix);
	}

	/** What a CPU answers to a chat line it does not understand. */
	public static String getCPUAutomaticChatResponse() {
		return getRandomString("cpu_chat_response_");
	}

	/** The region's name with its article, for a sentence ("la Patagonia"). */
	public static String getRegionWithArticle(RegionEnum region) {
		return getString("region_" + region.toString().toLowerCase());
	}

	/** 950 → "950", 1234 → "1.2k", 25000 → "25k", 1500000 → "1.5M". */
	public static String getSimplifiedPoints(int points) {
		int abs = Math.abs(points);
		if (abs < 1000) {
			return String.valueOf(points);
		}
		String unit = abs < 1000000 ? "k" : "M";
		int base = abs < 1000000 ? 1000 : 1000000;
		// Tenths are truncated, not rounded: 1999 gives "1.9k" and 999999 gives "999.9k". The long
		// keeps abs * 10 from overflowing.
		int tenths = (int) ((long) abs * 10 / base);
		String value = tenths % 10 == 0 ? String.valueOf(tenths / 10) : (tenths / 10) + "." + (tenths % 10);
		return (points < 0 ? "-" : "") + value + unit;
	}

	/** Seconds as "HH:MM:SS", with the days in front when there are any ("2d 03:04:05"). */
	public static String timeConversion(long seconds) {
		// Negative counts show as 00:00:00.
		if (seconds < 0) {
			seconds = 0;
		}
		// 183845 seconds is 2 days plus 11045 seconds, which is 3 h 4 min 5 s: "2d 03:04:05".
		long days = seconds / 86400;
		long hours = (seconds % 86400) / 3600;
		long minutes = (seconds % 3600) / 60;
		long secs = seconds % 60;
		String time = String.format("%02d:%02d:%02d", hours, minutes, secs);
		return days > 0 ? days + "d " + time : time;
	}

	/** A moment (milliseconds) as "dd/MM/yyyy HH:mm". */
	public static String getStringDate(long millis) {
		// A new format on each call, since SimpleDateFormat is not thread-safe. It uses the
		// device's time zone.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(millis));
	}

	/** Today as yyyyMMdd, so a later day is a larger number. */
	public static int getTodayAsInt() {
		Calendar c = Calendar.getInstance();
		// Calendar counts months from 0, hence the + 1.
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	/** The MD5 digest of a text in 32 lower-case hex digits. */
	public static String MD5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			// The positive BigInteger reads the digest as unsigned, and %032x keeps leading zeros
			// so the text is always 32 digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			LogUtil.e(e);
			// A failure gives "", which matches no stored digest.
			return "";
		}
	}

	public static String getGameplayMusicName() {
		return "gameplay_theme";
	}

	/** A percentage (0-100) as a count of squares, 0 to 10. */
	public static int getNumberFromPercentage(int percentage) {
		// Math.round rounds halves up: 45 gives 5 and 44 gives 4. Values out of range are clamped,
		// so 130 gives 10.
		return MathUtils.clamp(Math.round(percentage / 10f), 0, 10);
	}

	/** A playing style as a count of squares, 0 (most passive) to 10 (most aggressive). */
	public static int getNumberFromStyle(Style style) {
		if (style == null) {
			return 0;
		}
		// Spreads the ordinals evenly over 0 to 10. With five styles, ordinal 2 gives 5. The enum
		// order is the scale.
		return Math.round(style.ordinal() * 10f / (Style.values().length - 1));
	}

	public static int getTotalWinningPoints(ArrayList<Point> points) {
		int total = 0;
		if (points != null) {
			for (Point p : points) {
				total += p.value;
			}
		}
		return total;
	}

	public static boolean isValidString(String s) {
		// The literal text "null" counts as empty.
		return s != null && s.trim().length() > 0 && !"null".equals(s);
	}

	public static boolean isEmptyString(String s) {
		return !isValidString(s);
	}

	public static boolean isValidNumber(String s) {
		// Only digits: no sign, no spaces, not empty. Long runs can still overflow when parsed.
		return s != null && s.matches("[0-9]+");
	}

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");

	public static boolean isValidEmailAddress(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/** True when the text has anything other than letters and digits. */
	public static boolean hasSpecialCharacter(String s) {
		// The empty text has none. Accented and other non-ASCII letters count as special.
		return s != null && !s.matches("[A-Za-z0-9]*");
	}

	/** False when the text holds an insult. */
	public static boolean isValidLanguage(String text) {
		return text == null || InsultsDetector.hasInsult(text);
	}

	/** As isValidLanguage, with punctuation between the words of a chat line ignored. */
	public static boolean isValidLanguageChat(String text) {
		// Each run of characters that are not letters or digits becomes one space before the
		// check.
		return text == null || InsultsDetector.hasInsult(text.replaceAll("[^\\p{L}\\p{N}]+", " ").trim());
	}

	/** True for the lower-case name of an emoticon (what the emoticon buttons send). */
	public static boolean isEmoticon(String text) {
		if (text == null) {
			return false;
		}
		for (Emoticon e : Emoticon.values()) {
			// Compares with the lower-cased name, so text must already be lower case to match.
			if (e.toString().toLowerCase().equals(text)) {
				return true;
			}
		}
		return false;
	}

	/** The action a spoken phrase asks for (Spanish), or null. Longer phrases are tried first. */
	public static TrucoAction getActionFromString(String spoken) {
		if (spoken == null) {
			return null;
		}
		// Non-letters become single spaces, and the padding lets every phrase be matched as whole
		// words with a leading and trailing space.
		String s = " " + spoken.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim() + " ";
		// Both spoken forms of the same word are made to match the phrases below.
		s = s.replace(" 4 ", " cuatro ").replace("contraflor", "contra flor");
		// Order matters, because longer calls hold the shorter ones. "contra flor al resto" holds
		// "contra flor" and "flor", and "real envido" holds "envido".
		if (s.contains(" al resto ")) {
			return TrucoAction.CONTRA_FLOR_AL_RESTO;
		} else if (s.contains(" contra flor ")) {
			return TrucoAction.CONTRA_FLOR;
		} else if (s.contains(" falta ")) {
			return TrucoAction.FALTAENVIDO;
		} else if (s.contains(" real ")) {
			return TrucoAction.REALENVIDO;
		} else if (s.contains(" envido ")) {
			return TrucoAction.ENVIDO;
		} else if (s.contains(" flor ")) {
			return TrucoAction.FLOR;
		} else if (s.contains(" vale cuatro ")) {
			return TrucoAction.VALECUATRO;
		} else if (s.contains(" retruco ")) {
			return TrucoAction.RETRUCO;
		} else if (s.contains(" truco ")) {
			return TrucoAction.TRUCO;
		} else if (s.contains(" no quiero ")) {
			return TrucoAction.NOQUIERO;
		} else if (s.contains(" quiero ")) {
			return TrucoAction.QUIERO;
		} else if (s.contains(" mazo ")) {
			return TrucoAction.MAZO;
		} else if (s.contains(" primera ") || s.contains(" primer ") || s.contains(" uno ")) {
			return TrucoAction.CARD_ONE;
		} else if (s.contains(" segunda ") || s.contains(" dos ")) {
			return TrucoAction.CARD_TWO;
		} else if (s.contains(" tercera ") || s.contains(" tercer ") || s.contains(" tres ")) {
			return TrucoAction.CARD_THREE;
		}
		return null;
	}

	/** The map ordered by its values' natural order (entries with a null value last). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <K, V> LinkedHashMap<K, V> sortMap(LinkedHashMap<K, V> map) {
		List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
			@Override
			public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
				if (a.getValue() == null || b.getValue() == null) {
					// Null values sort after all others, and two nulls are equal.
					return a.getValue() == null ? (b.getValue() == null ? 0 : 1) : -1;
				}
				if (a.getValue() instanceof Comparable) {
					return ((Comparable) a.getValue()).compareTo(b.getValue());
				}
				// Values that are not Comparable count as equal. Collections.sort is stable, so
				// they keep their order.
				return 0;
			}
		});
		LinkedHashMap<K, V> sorted = new LinkedHashMap<K, V>();
		for (Map.Entry<K, V> e : entries) {
			sorted.put(e.getKey(), e.getValue());
		}
		return sorted;
	}

	/* ================== preferences ================== */

	public static Preferences getPreferences() {
		// The same file LanguagesManager uses, so its "prefs_language" lives beside these keys.
		return Gdx.app.getPreferences(PREFS_NAME);
	}

	public static String getPreference(String key) {
		return getPreferences().getString(key, null);
	}

	public static String getPreference(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}

	public static boolean getPreferenceBool(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	public static int getPreferenceInt(String key) {
		return getPreferences().getInteger(key, 0);
	}

	public static int getPreferenceInt(String key, int defValue) {
		return getPreferences().getInteger(key, defValue);
	}

	public static void setPreferenceBool(String key, boolean value) {
		Preferences prefs = getPreferences();
		// Each setter flushes at once, so a value survives the app being killed right after.
		prefs.putBoolean(key, value);
		prefs.flush();
	}

	public static void setPreferenceInt(String key, int value) {
		Preferences prefs = getPreferences();
		prefs.putInteger(key, value);
		prefs.flush();
	}

	public static void setPreferenceString(String key, String value) {
		Preferences prefs = getPreferences();
		prefs.putString(key, value);
		prefs.flush();
	}

	public static void removePreference(String key) {
		Preferences prefs = getPreferences();
		prefs.remove(key);
		prefs.flush();
	}

	/* ================== saved games ================== */

	/** Saves the 1 vs 1 game where GameState.obtain() reads it. */
	public static void addSavedGame(GameState gameState) {
		setPreferenceString("prefs_saved_game", gameState.toJson());
	}

	public static void removeSavedGame() {
		removePreference("prefs_saved_game");
	}

	/** Saves the 2 vs 2 game where GameState2vs2.obtain() reads it. */
	public static void addSavedGame2vs2(GameState2vs2 gameState) {
		setPreferenceString("prefs_saved_game_2vs2", gameState.toJson());
	}

	public static void removeSavedGame2vs2() {
		removePreference("prefs_saved_game_2vs2");
	}

	/* ================== profile and login ================== */

	/** A first profile for this device: not logged in, in the active language. */
	public static Profile createNewProfile() {
		Profile profile = new Profile();
		profile.emailId = DEFAULT_EMAIL;
		profile.facebookId = "";
		profile.name = getNoName();
		profile.gender = Gender.MALE.toString();
		profile.speech = Speech.MALE_ORIGINAL.toString();
		profile.lang = LanguagesManager.getInstance().getLanguageName();
		profile.avatar = "default_man";
		profile.flor = true;
		profile.toThirty = true;
		profile.notifications = true;
		profile.creationDate = System.currentTimeMillis();
		profile.lastLogin = profile.creationDate;
		profile.version = ScreenManager.getPlatformUtils() != null ? ScreenManager.getPlatformUtils().getVersionCode() : 0;
		return profile;
	}

	/** How the player last logged in; EMPTY when never. */
	public static LoginMode getLoginMode() {
		String mode = getPreference("prefs_login_mode");
		if (mode == null) {
			return LoginMode.EMPTY;
		}
		try {
			// A stored name no longer in the enum reads as EMPTY instead of throwing.
			return LoginMode.valueOf(mode);
		} catch (IllegalArgumentException e) {
			return LoginMode.EMPTY;
		}
	}

	public static boolean isLoggedIn() {
		return getPreferenceBool("prefs_logged_in", false);
	}

	public static boolean isGuestLoginMode() {
		return LoginMode.GUEST.equals(getLoginMode());
	}

	public static boolean isEmailLoginMode() {
		// A Google Play login counts as an email login.
		return LoginMode.EMAIL.equals(getLoginMode()) || LoginMode.GOOGLE_PLAY_SERVICES.equals(getLoginMode());
	}

	/** The stored profile is a guest account. */
	public static boolean isUserGuest() {
		Profile p = Profile.getProfile();
		return p != null && p.emailId != null && p.isGuest();
	}

	public static int getInsultCount() {
		return getPreferenceInt("prefs_insult_count", 0);
	}

	public static void sumInsult() {
		setPreferenceInt("prefs_insult_count", getInsultCount() + 1);
	}

	public static void cleanInsultCount() {
		setPreferenceInt("prefs_insult_count", 0);
	}

	/** The 2 vs 2 tour opens once the player tops the last region of the national tour. */
	public static boolean isFragataLibertadEnabled(Profile profile) {
		return RankingUtils.getRegionRank(RegionEnum.MALVINAS, profile) == 1;
	}

	/** Remembers locally that this player reported that account (by name or avatar). */
	public static void addDenouncer(DenounceEnum denounce, String emailId) {
		Denouncer denouncer = Denouncer.obtain();
		if (denouncer == null) {
			denouncer = new Denouncer();
		}
		if (DenounceEnum.AVATAR.equals(denounce)) {
			if (denouncer.avatar == null) {
				denouncer.avatar = new ArrayList<String>();
			}
			// The same account is listed once, however often it is reported.
			if (!denouncer.avatar.contains(emailId)) {
				denouncer.avatar.add(emailId);
			}
		} else if (DenounceEnum.NAME.equals(denounce)) {
			if (denouncer.name == null) {
				denouncer.name = new ArrayList<String>();
			}
			if (!denouncer.name.contains(emailId)) {
				denouncer.name.add(emailId);
			}
		}
		denouncer.save();
	}

	/* ================== game modes ================== */

	public static boolean is2vs2(Mode mode) {
		return Mode.TWOVSTWO.equals(mode) || Mode.TWOVSTWO_TOUR.equals(mode) || Mode.TWOVSTWO_MULTIPLAYER.equals(mode);
	}

	public static boolean is2vs2Only(Mode mode) {
		return Mode.TWOVSTWO.equals(mode);
	}

	public static boolean is2vs2Tour(Mode mode) {
		return Mode.TWOVSTWO_TOUR.equals(mode);
	}

	public static boolean isMultiplayer2vs2(Mode mode) {
		return Mode.TWOVSTWO_MULTIPLAYER.equals(mode);
	}

	/** A 1 vs 1 against another person. */
	public static boolean isMultiplayer(Mode mode) {
		return Mode.MULTIPLAYER.equals(mode) || Mode.TOURNY.equals(mode) || Mode.FRIENDS_TOURNY.equals(mode);
	}

	public static boolean isNationalTour(Mode mode) {
		return Mode.NATIONAL_TOUR.equals(mode);
	}

	public static boolean isExhibition(Mode mode) {
		return Mode.EXHIBITION.equals(mode);
	}

	/** The prize tournament (against the CPU). */
	public static boolean isTournament(Mode mode) {
		return Mode.TOURNAMENT.equals(mode);
	}

	/** The public tournament. */
	public static boolean isTourny(Mode mode) {
		return Mode.TOURNY.equals(mode);
	}

	public static boolean isFriendsTourny(Mode mode) {
		return Mode.FRIENDS_TOURNY.equals(mode);
	}

	public static boolean isRedis(Mode mode) {
		return isMultiplayer(mode) && ConnectionMode.REDIS.equals(LocalCache.connectionMode);
	}

	public static boolean isBluetooth(Mode mode) {
		return isMultiplayer(mode) && ConnectionMode.BLUETOOTH.equals(LocalCache.connectionMode);
	}

	public static boolean isMultiGroupPlay(Mode mode) {
		return isMultiplayer(mode) && ConnectionMode.GROUP_PLAY.equals(LocalCache.connectionMode);
	}

	public static boolean isGroupPlay() {
		return ConnectionMode.GROUP_PLAY.equals(LocalCache.connectionMode);
	}

	/** Voice commands are understood in Spanish on Android, in 1 vs 1 games. */
	public static boolean isMicHidden(String lang, Mode mode) {
		return !isAndroid() || !"es".equals(lang) || is2vs2(mode);
	}

	/* ================== screen parts ================== */

	/** Does what the device's back key does on the screen shown. */
	private static void doBack() {
		Screen screen = ScreenManager.getInstance().peekScreen();
		if (screen instanceof InputProcessor) {
			InputProcessor processor = (InputProcessor) screen;
			// Sends keyUp only when keyDown was not handled, so a screen acting on either event
			// reacts once.
			if (!processor.keyDown(Keys.BACK)) {
				processor.keyUp(Keys.BACK);
			}
		} else {
			// Screens without key handling are simply popped.
			ScreenManager.getInstance().popScreen();
		}
	}

	/** The "back_button" text button at the bottom centre; it acts as the back key. */
	public static void addBackButton(Stage stage) {
		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button"));
		style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_over"));
		style.font = AssetsHandler.getInstance().findBitmapFont("button_font");
		style.fontColor = Color.WHITE;
		TextButton button = new TextButton(getString("back"), style);
		button.setName("back_button");
		// Raised by the ad height so the banner does not cover it.
		button.setPosition(stage.getWidth() / 2 - button.getWidth() / 2, getScreenPixels(20) + getAdsHeight());
		button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				playMenuClick();
				doBack();
			}
		});
		stage.addActor(button);
	}

	/** The arrow back button at the top left (hidden on Android, which has a back key). */
	public static ImageButton addIOSBackButton(Stage stage) {
		ImageButton button = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("back")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("back_over")));
		button.setName("ios_back_button");
		button.setPosition(getScreenPixels(20), stage.getHeight() - button.getHeight() - getScreenPixels(20));
		button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				playMenuClick();
				doBack();
			}
		});
		// Added even when hidden, so it can still be found by its name.
		if (isAndroid()) {
			button.setVisible(false);
		}
		stage.addActor(button);
		return button;
	}

	/** A title at the top with the "firulet" ornament under it. */
	public static void addHeader(Stage stage, String title) {
		Label.LabelStyle style = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone_bold_55"), Color.WHITE);
		Label label = new Label(title, style);
		label.setAlignment(Align.center);
		label.setWidth(stage.getWidth());
		label.setPosition(0, stage.getHeight() - label.getHeight() - getScreenPixels(40));
		label.setTouchable(Touchable.disabled);
		label.setName("header_title");

		Image firulet = new Image(AssetsHandler.getInstance().findRegion("firulet"));
		firulet.setName("firulet");
		firulet.setPosition(stage.getWidth() / 2 - firulet.getWidth() / 2, label.getY() - firulet.getHeight() - getScreenPixels(10));
		firulet.setTouchable(Touchable.disabled);

		stage.addActor(label);
		stage.addActor(firulet);
	}

	public static Group addDarkHeader(Stage stage, String title) {
		return addDarkHeader(stage, title, 1f);
	}

	/**
	 * A dark band across the top with the title (font scaled by scale) and, at its lower edge, the
	 * "bottom_bar" line under which the screen's content starts.
	 */
	public static Group addDarkHeader(Stage stage, String title, float scale) {
		float height = getScreenPixels(HEADER_HEIGHT);
		Group header = new Group();
		header.setName("dark_header");
		// The header sits at the top of the stage with the full stage width.
		header.setBounds(0, stage.getHeight() - height, stage.getWidth(), height);

		OverlayerActor band = new OverlayerActor(0, 0, stage.getWidth(), height, new Color(0, 0, 0, 0.6f));
		band.setTouchable(Touchable.disabled);

		Label.LabelStyle style = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone_bold_55"), Color.WHITE);
		Label label = new Label(title, style);
		label.setFontScale(scale);
		label.setAlignment(Align.center);
		label.setBounds(0, 0, stage.getWidth(), height);
		label.setTouchable(Touchable.disabled);

		Image bottomBar = new Image(AssetsHandler.getInstance().findRegion("guarda_long"));
		bottomBar.setName("bottom_bar");
		bottomBar.setWidth(stage.getWidth());
		bottomBar.setTouchable(Touchable.disabled);

		header.addActor(band);
		header.addActor(label);
		stage.addActor(header);
		// The bar's y is read by the screens in stage coordinates, so it lies on the stage itself.
		stage.addActor(bottomBar);
		// Placed after being added, in stage coordinates, just under the header.
		bottomBar.setY(stage.getHeight() - height - bottomBar.getHeight());
		return header;
	}

	public static void addBaseBackground(Stage stage) {
		addBaseBackground(stage, isLandscape());
	}

	/** The common background, filling the stage. */
	public static void addBaseBackground(Stage stage, boolean landscape) {
		Image background = new Image(AssetsHandler.getInstance().findRegion("background_menu"));
		background.setName("base_background");
		background.setSize(stage.getWidth(), stage.getHeight());
		background.setTouchable(Touchable.disabled);
		stage.addActor(background);
		// Sent to the back, so it draws behind actors added before it.
		background.toBack();
	}

	/** The menu background with the "guarda" ornament below the header. */
	public static void addMenuBackground(Stage stage) {
		addBaseBackground(stage);
		Image guarda = new Image(AssetsHandler.getInstance().findRegion(isLandscape() ? "guarda_long" : "guarda"));
		guarda.setName("guarda");
		guarda.setPosition(stage.getWidth() / 2 - guarda.getWidth() / 2, stage.getHeight() - guarda.getHeight() - getScreenPixels(HEADER_HEIGHT));
		guarda.setTouchable(Touchable.disabled);
		stage.addActor(guarda);
	}

	/** The lists' scroll pane: no background, no bars. */
	public static ScrollPane.ScrollPaneStyle getScrollPane() {
		return new ScrollPane.ScrollPaneStyle();
	}

	/** Offers to reconnect to the game server. */
	public static void showDisconnectedModal(Stage stage) {
		final GenericModal modal = new GenericModal(stage);
		modal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object data) {
				modal.close();
				// Reconnects only when the service exists. Otherwise the modal just closes.
				if (JedisService.isShotAvailable()) {
					JedisService.shot.connect();
				}
			}
		};
		modal.negativeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object data) {
				modal.close();
			}
		};
		modal.show(getString("modal_disconnected_title"), getString("modal_disconnected_body"), getString("connect").toUpperCase(),
				getString("cancel").toUpperCase());
	}

	/* ================== sounds ================== */

	public static void playGenericClick() {
		SoundsPlayer.getInstance().playSound("generic_click");
	}

	public static void playMenuClick() {
		SoundsPlayer.getInstance().playSound("menu_click");
	}

	public static void playPopupDilaog() {
		SoundsPlayer.getInstance().playSound("dialog");
	}

	/* ================== avatars and pictures ================== */

	/** The profile's avatar, or the default one for its gender when the atlases lack it. */
	public static TextureAtlas.AtlasRegion getAvatarRegion(Profile profile) {
		TextureAtlas.AtlasRegion region = AssetsHandler.getInstance().findRegion(profile.getAvatar());
		if (region == null) {
			// Any gender but MALE gets the woman's default.
			region = AssetsHandler.getInstance().findRegion(Gender.MALE.toString().equals(profile.gender) ? "default_man" : "default_woman");
		}
		return region;
	}

	private static String getFacebookPictureUrl(String facebookId) {
		return String.format("https://graph.facebook.com/%s/picture?type=large", facebookId);
	}

	/** Puts a cached picture on the image (render thread). */
	private static void setCachedImage(final Image image, final TextureRegionDrawable drawable) {
		// Posted even from the render thread, so the picture shows on the next frame.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				image.setDrawable(drawable);
			}
		});
	}

	/**
	 * Downloads a picture (on its own thread), crops it to the image's size and shows it there,
	 * keeping it in cache (when given) under cacheKey.
	 */
	private static void loadRemoteImage(final String cacheKey, final String url, final Image image,
			final ObjectMap<String, TextureRegionDrawable> cache, final float width, final float height) {
		// A cached picture skips the download. The lookup happens now, so two loads of the same
		// key before either finishes both download.
		if (cache != null && cacheKey != null && cache.containsKey(cacheKey)) {
			setCachedImage(image, cache.get(cacheKey));
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					// The download runs off the render thread. A null pixmap leaves the image as
					// it was.
					final Pixmap pixmap = ScreenManager.getPlatformUtils().getRemotePixmap(new URL(url));
					if (pixmap == null) {
						return;
					}
					// The texture must be made on the render thread, which owns the GL context.
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							TextureRegion region = ImageUtils.getCroppedTextureRegion(pixmap, (int) width, (int) height);
							// The crop copies the pixels, so the downloaded pixmap is disposed
							// whether or not cropping worked.
							pixmap.dispose();
							if (region == null) {
								return;
							}
							TextureRegionDrawable drawable = new TextureRegionDrawable(region);
							// The cache is written only on the render thread.
							if (cache != null && cacheKey != null) {
								cache.put(cacheKey, drawable);
							}
							image.setDrawable(drawable);
						}
					});
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}.start();
	}

	public static void loadFacebookImage(String facebookId, Image image, ObjectMap<String, TextureRegionDrawable> cache) {
		if (!isValidString(facebookId)) {
			return;
		}
		// Uses the image's size at call time, so the image needs its final size before this call.
		loadRemoteImage(facebookId, getFacebookPictureUrl(facebookId), image, cache, image.getWidth(), image.getHeight());
	}

	public static void loadFacebookImageFromURL(String facebookId, String url, Image image, ObjectMap<String, TextureRegionDrawable> cache) {
		if (!isValidString(url)) {
			loadFacebookImage(facebookId, image, cache);
			return;
		}
		loadRemoteImage(facebookId, url, image, cache, image.getWidth(), image.getHeight());
	}

	/** As loadFacebookImage, at the fixed avatar size of the lists (150x150). */
	public static void loadFixedSizeFacebookImage(String facebookId, Image image, ObjectMap<String, TextureRegionDrawable> cache) {
		if (!isValidString(facebookId)) {
			return;
		}
		float size = getScreenPixels(150);
		// The "_fixed" key keeps this 150x150 crop apart from crops at the image's own size.
		loadRemoteImage(facebookId + "_fixed", getFacebookPictureUrl(facebookId), image, cache, size, size);
	}

	/** Shows the player's own Facebook picture on the image, downloading it once. */
	public static void loadUserAvatarFromFacebook(final Image image) {
		final Profile profile = Profile.getProfile();
		if (profile == null || !profile.hasFacebook()) {
			return;
		}
		if (LocalCache.userFacebookPixmap != null) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					// The cached pixmap is kept for later crops and not disposed here.
					TextureRegion region = ImageUtils.getCroppedTextureRegion(LocalCache.userFacebookPixmap, (int) image.getWidth(), (int) image.getHeight());
					if (region != null) {
						image.setDrawable(new TextureRegionDrawable(region));
					}
				}
			});
			return;
		}
		new Thread() {
			@Override
			public void run() {
				updateAvatarCache();
				if (LocalCache.userFacebookPixmap != null) {
					// Calls itself again only once the picture is cached, so that call takes the
					// cached branch. A failed download ends here.
					loadUserAvatarFromFacebook(image);
				}
			}
		}.start();
	}

	/** Downloads the player's own Facebook picture into the cache (none without Facebook). */
	public static void updateAvatarCache() {
		Profile profile = Profile.getProfile();
		if (profile == null || !profile.hasFacebook() || ScreenManager.getPlatformUtils() == null) {
			// Without Facebook, the cached picture is dropped.
			LocalCache.userFacebookPixmap = null;
			return;
		}
		try {
			LocalCache.userFacebookPixmap = ScreenManager.getPlatformUtils().getRemotePixmap(new URL(getFacebookPictureUrl(profile.facebookId)));
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/** Calls back with the player's Facebook friends who play (an empty list without Facebook). */
	public static void getFacebookFriends(final Callback<Object> callback) {
		if (ScreenManager.getFacebook() == null || !ScreenManager.getFacebook().isAvailable() || !ScreenManager.getFacebook().isSessionValid()) {
			// This answer comes at once on the caller's thread. The other comes later on a new
			// thread.
			callback.onCallback(new ArrayList<User>());
			return;
		}
		ScreenManager.getFacebook().loadFriends(new Callback<Object>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onCallback(final Object data) {
				new Thread() {
					@Override
					public void run() {
						// The server lookup blocks, so it runs on its own thread.
						ArrayList<User> users = data instanceof ArrayList ? JedisService.getFacebookUsers((ArrayList<User>) data) : new ArrayList<User>();
						callback.onCallback(users);
					}
				}.start();
			}
		});
	}

	/** Up to 20 of the friends' Facebook ids, picked at random, joined by commas. */
	public static String getRandomFriendsAsString(ArrayList<User> friends) {
		if (friends == null || friends.isEmpty()) {
			return "";
		}
		ArrayList<User> shuffled = new ArrayList<User>(friends);
		Collections.shuffle(shuffled);
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (User u : shuffled) {
			// The user's own Facebook id wins over the profile's.
			String id = u.facebookId != null ? u.facebookId : (u.profile != null ? u.profile.facebookId : null);
			if (!isValidString(id)) {
				continue;
			}
			if (count > 0) {
				sb.append(',');
			}
			sb.append(id);
			// Stops at 20 valid ids. Users without an id are skipped and not counted.
			if (++count == 20) {
				break;
			}
		}
		return sb.toString();
	}

	/* ================== online ================== */

	public static boolean hasInternetConnection() {
		return ScreenManager.getPlatformUtils() != null && ScreenManager.getPlatformUtils().hasInternetConnection();
	}

	/** The link to the other players is up (Bluetooth or the game server). */
	public static boolean hasConnection() {
		if (ConnectionMode.BLUETOOTH.equals(LocalCache.connectionMode)) {
			return ScreenManager.getBluetooth() != null && ScreenManager.getBluetooth().isConnected();
		}
		return JedisService.isShotConnected();
	}

	private static String getMyEmail() {
		Profile profile = Profile.getProfile();
		// The default email of a new profile has no online identity, so all online lists skip it.
		if (profile == null || profile.emailId == null || DEFAULT_EMAIL.equals(profile.emailId)) {
			return null;
		}
		return profile.emailId;
	}

	/** Marks the player online (new_connected) and sets the Online tag. */
	public static void addToConnectedList() {
		final String email = getMyEmail();
		if (email == null) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				// The score is the time of joining.
				JedisService.zadd("new_connected", System.currentTimeMillis(), email);
				if (JedisService.isShotAvailable()) {
					JedisService.shot.tagSet(Tag.Online);
				}
			}
		}.start();
	}

	public static void leaveConnectedList() {
		final String email = getMyEmail();
		if (email == null) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				JedisService.zrem("new_connected", email);
			}
		}.start();
	}

	/**
	 * Marks the player as playing (playing) and sets the Online, Playing and Playing_Check tags;
	 * an online match starts when both players see each other in Playing_Check.
	 */
	public static void addToPlayingList() {
		if (JedisService.isShotAvailable()) {
			// The tags are set even without an email. Only the list entry needs one.
			JedisService.shot.tagSet(Tag.Online, Tag.Playing, Tag.Playing_Check);
		}
		final String email = getMyEmail();
		if (email == null) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				JedisService.zadd("playing", System.currentTimeMillis(), email);
			}
		}.start();
	}

	public static void leavePlayingList() {
		if (JedisService.isShotAvailable()) {
			JedisService.shot.tagSet(Tag.Online);
		}
		final String email = getMyEmail();
		if (email == null) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				JedisService.zrem("playing", email);
			}
		}.start();
	}

	/**
	 * Routes a message popped from the player's inbox (queue_<email>) to the queue of the screen
	 * that handles it.
	 */
	public static void processGlobalMessage(String message) {
		if (!isValidString(message)) {
			return;
		}
		try {
			JSONObject json = new JSONObject(message);
			// An unknown type throws and is logged below, so the message is dropped.
			MessageType type = MessageType.valueOf(String.valueOf(json.get("type")));
			switch (type) {
			case LOBBY:
				LocalCache.multiplayerLobbyQueue.add(message);
				break;
			case PRIVATE_CHAT:
				LocalCache.multiplayerChatQueue.add(message);
				break;
			case FRIENDS:
				LocalCache.multiplayerFriendsQueue.add(message);
				break;
			case TOURNY:
				LocalCache.multiplayerTournyQueue.add(message);
				break;
			case TOURNY_FRIENDS:
				LocalCache.multiplayerTournyFriendsQueue.add(message);
				break;
			case CONNECTION:
			case CARDS:
			case CARDS_OK:
			case GAME:
			case CHAT:
			case TIMER_REQUEST:
			case SIGNAL:
				LocalCache.multiplayerGameplayQueue.add(message);
				break;
			case FRIEND_REQUEST: {
				JSONObject profile = toJSONObject(json.opt("value"));
				// Replaces any points waiting to be restored, even with null.
				LocalCache.RESTORE_POINTS = json.optJSONObject("info_points");
				LocalCache.NOTIF_QUEUE.add(newContent("multiplayer", profile == null ? null : profile.optString("emailId", null), null, null, null));
				break;
			}
			case TOURNY_FRIEND_REQUEST: {
				JSONObject profile = toJSONObject(json.opt("value"));
				String key = json.optString("match_key", null);
				LocalCache.NOTIF_QUEUE.add(newContent(key, profile == null ? null : profile.optString("emailId", null), key, null, null));
				break;
			}
			case FRIEND_CANCELLED: {
				JSONObject profile = toJSONObject(json.opt("value"));
				if (profile != null) {
					final Profile p = Profile.toProfile(profile.toString());
					// The screen is changed on the render thread.
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							Screen screen = ScreenManager.getInstance().peekScreen();
							if (screen instanceof BaseScreen) {
								((BaseScreen) screen).cancelFriendRequest(p);
							}
						}
					});
				}
				break;
			}
			case NOTIFICATION: {
				JSONObject value = toJSONObject(json.opt("value"));
				if (value != null) {
					String matchId = value.optString("matchId", "");
					String from = value.optString("oppEmailId", null);
					// Cleared first, so points from an older notice are not restored into this
					// match.
					LocalCache.RESTORE_POINTS = null;
					String ptsUser = value.optString("ptsUser", null);
					String ptsOpp = value.optString("ptsOpp", null);
					if (isValidString(ptsOpp) && from != null) {
						JSONObject points = new JSONObject();
						// Keyed by email, because startGameplay looks each player up this way. The
						// sender's points (ptsUser) go under the sender and ptsOpp under the
						// receiver.
						points.put(from, ptsUser);
						points.put(value.optString("emailId", ""), ptsOpp);
						LocalCache.RESTORE_POINTS = points;
					}
					// Only match ids of these kinds become notices. Others only update the points
					// to restore.
					if (matchId.contains("friends") || matchId.contains("multiplayer") || matchId.contains("open_fl")) {
						LocalCache.NOTIF_QUEUE.add(newContent(matchId, from, value.optString("key", null), value.optString("title", null),
								value.optString("body", null)));
					}
				}
				break;
			}
			default:
				// ACK, ACK_LOBBY and the backend's own messages have no reader here.
				LogUtil.i("Global message dropped: " + type);
				break;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	private static JSONObject toJSONObject(Object value) {
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		if (value instanceof String) {
			try {
				return new JSONObject((String) value);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	private static Content newContent(String matchId, String oppEmailId, String key, String title, String body) {
		Content content = new Content();
		content.title = title;
		content.body = body;
		Data data = new Data();
		data.emailId = getMyEmail();
		// The match id is never null in a notice.
		data.matchId = matchId == null ? "" : matchId;
		data.oppEmailId = oppEmailId;
		data.key = key;
		content.data = data;
		return content;
	}

	/**
	 * Starts an online 1 vs 1 against opp once its assets are loaded: the screen's render pushes
	 * the game for screenCode 6 (friends) or 100 (friends tournament).
	 */
	public static void startGameplay(BaseScreen screen, LoadingModal loadingModal, Profile opp, boolean host, int screenCode) {
		LocalCache.connectionMode = ConnectionMode.REDIS;
		// Messages left from an earlier match must not reach this one.
		LocalCache.multiplayerGameplayQueue.clear();
		Profile me = Profile.getProfile();

		User user = new User();
		user.id = -10;
		user.profile = me;
		CPU opponent = new CPU();
		opponent.id = -10;
		opponent.profile = opp;

		// -1 means there are no points to restore. RESTORE_POINTS is used by one match only.
		LocalCache.POINTS_USER = -1;
		LocalCache.POINTS_OPP = -1;
		if (LocalCache.RESTORE_POINTS != null) {
			LocalCache.POINTS_USER = LocalCache.RESTORE_POINTS.optInt(me.emailId, -1);
			LocalCache.POINTS_OPP = LocalCache.RESTORE_POINTS.optInt(opp.emailId, -1);
			LocalCache.RESTORE_POINTS = null;
		}

		if (loadingModal == null) {
			loadingModal = new LoadingModal(screen.stage, LoadingModal.Type.MATCHES);
		}
		screen.setMultiplayerGameData(loadingModal, user, opponent);
		screen.host = host;
		screen.setScreen(screenCode);

		loadingModal.show(getString("loading"));
		// valueOf throws when the opponent's speech is not a Speech name.
		Speech speech = Speech.valueOf(opp.speech);
		if (!AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(speech)) {
			AssetsHandler.getInstance().loadSpecificVoiceAssets(speech);
		}
		AssetsHandler.getInstance().loadRegionAssets(RegionEnum.BUENOS_AIRES);
		AssetsHandler.getInstance().loadCardAssets();
		AssetsHandler.getInstance().loadGameplayGenericAssets();
		// The render loop waits for these loads before it pushes the game.
		screen.mLoadingResources = true;
	}

	private static void showRequestModal(final BaseScreen screen, final Stage stage, final LoadingModal loadingModal, final Profile profile,
			final MessageType answerType, final int screenCode) {
		// One request modal at a time. A new challenge replaces the old one.
		Actor old = stage.getRoot().findActor("friend_request_modal");
		if (old != null) {
			old.remove();
		}
		final RequestMatchModal modal = new RequestMatchModal(stage);
		// The modal's group is the stage's last actor; the screens look it up by this name.
		stage.getRoot().getChildren().peek().setName("friend_request_modal");
		// The player's own profile is read now, so the answer carries the profile as it was when
		// the modal opened.
		final String me = Profile.getProfile().getJson();

		modal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object data) {
				modal.close();
				modal.dispose();
				sendAnswer(answerType, GameStatus.START_GAME, me, profile.emailId);
				startGameplay(screen, loadingModal, profile, false, screenCode);
			}
		};
		modal.negativeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object data) {
				modal.close();
				modal.dispose();
				sendAnswer(answerType, GameStatus.REJECT_GAME, me, profile.emailId);
			}
		};
		playPopupDilaog();
		modal.show(profile);
		// A match already accepted elsewhere is accepted at once, one time only.
		if (LocalCache.ACCEPT_MATCH) {
			LocalCache.ACCEPT_MATCH = false;
			modal.positiveCallback.onCallback(null);
		}
	}

	private static void sendAnswer(final MessageType type, final GameStatus status, final String myProfile, final String toEmail) {
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject json = JSONUtils.getObject(type, status.toString());
					// The answer carries the player's profile, so the challenger can start with
					// it.
					json.put("data", new JSONObject(myProfile));
					JedisService.rpush("queue_" + toEmail, json.toString());
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}.start();
	}

	/** Asks whether to play the friend who challenged; accepting starts the match (code 6). */
	public static void showFriendRequestModal(BaseScreen screen, Stage stage, LoadingModal loadingModal, Profile profile) {
		showRequestModal(screen, stage, loadingModal, profile, MessageType.FRIENDS, BaseScreen.FRIENDS_MULTIPLAYER);
	}

	/** As showFriendRequestModal, for a match of the friends tournament in LocalCache.friendsTourny. */
	public static void showTournyFriendRequestModal(BaseScreen screen, Stage stage, LoadingModal loadingModal, Profile profile) {
		showRequestModal(screen, stage, loadingModal, profile, MessageType.TOURNY_FRIENDS, BaseScreen.FRIENDS_TOURNY_MULTIPLAYER);
	}

	/** The challenger took the request back: the request closes and a bar says so. */
	public static void cancelFriendRequest(Stage stage, Profile profile) {
		Actor modal = stage.getRoot().findActor("friend_request_modal");
		if (modal != null && modal.isVisible()) {
			modal.setVisible(false);
			modal.remove();
			new NotificationsBar(stage).show(getString("match_canceled", profile == null ? "" : profile.getFirstName()));
		}
	}

	public static void sendGcmMessage(String matchId, String registrationId, String from, String to, String title, String body) {
		sendGcmMessage(matchId, registrationId, from, to, title, body, null, null);
	}

	/** With the points to restore (mine, the receiver's). */
	public static void sendGcmMessage(String matchId, String registrationId, String from, String to, String title, String body, String[] points) {
		sendGcmMessage(matchId, registrationId, from, to, title, body, points, null);
	}

	/** With the friends tournament the message is about. */
	public static void sendGcmMessage(String matchId, String registrationId, String from, String to, String title, String body, String key) {
		sendGcmMessage(matchId, registrationId, from, to, title, body, null, key);
	}

	/**
	 * Without a push service the notification goes to the receiver's inbox as a NOTIFICATION
	 * message, which processGlobalMessage turns into a notice. "close_notifications" (to clear a
	 * shown push) has nothing to clear there.
	 */
	private static void sendGcmMessage(String matchId, String registrationId, String from, String to, String title, String body,
			String[] points, String key) {
		// Returns without sending when there is no receiver.
		if (!isValidString(to) || "close_notifications".equals(to)) {
			return;
		}
		try {
			JSONObject value = new JSONObject();
			value.put("matchId", matchId);
			value.put("emailId", to);
			value.put("oppEmailId", from);
			value.put("title", title);
			value.put("body", body);
			if (key != null) {
				value.put("key", key);
			}
			// The points are sent only as a pair.
			if (points != null && points.length > 1) {
				value.put("ptsUser", points[0]);
				value.put("ptsOpp", points[1]);
			}
			JedisService.rpush("queue_" + to, JSONUtils.getObject(MessageType.NOTIFICATION, value).toString());
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/** The 2 vs 2 tour partner, kept with the player's online data. */
	public static void savePartnerInRedis(final int cpuId) {
		final String email = getMyEmail();
		if (email == null) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				String key = "profiles_extra_" + email;
				ProfileExtraData data = JedisService.getProfileExtraData(key);
				if (data == null) {
					data = new ProfileExtraData();
				}
				data.partner = cpuId;
				JedisService.saveProfileExtraData(data, key);
			}
		}.start();
	}

	/** Makes the player's online data hold the local 2 vs 2 partner and fragata points. */
	public static void updateExtraData() {
		String email = getMyEmail();
		if (email == null) {
			return;
		}
		String key = "profiles_extra_" + email;
		ProfileExtraData data = JedisService.getProfileExtraData(key);
		if (data == null) {
			data = new ProfileExtraData();
		}
		int partner = getPreferenceInt("prefs_2vs2_partner", -1);
		// The default is -1, so only a real partner replaces the online one.
		if (partner > 0) {
			data.partner = partner;
		}
		// The larger value wins, so neither side's fragata points ever drop.
		data.pointsFragata = Math.max(data.pointsFragata, getPreferenceInt("prefs_points_fragata", 0));
		JedisService.saveProfileExtraData(data, key);
	}

	/**
	 * Calls back (on another thread) with the time as "yyyy:MM:dd:HH:mm:ss" once the game server
	 * answers, or with null when it cannot be reached.
	 */
	public static void getServerTime(final Callback<Object> callback) {
		new Thread() {
			@Override
			public void run() {
				String time = null;
				// The server is only pinged to see if it can be reached. The time sent is this
				// device's clock, in its time zone.
				if (JedisService.ping() != null) {
					time = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss").format(new Date());
				}
				callback.onCallback(time);
			}
		}.start();
	}

	/** Closes a friends tournament whose time is over: the leader wins. */
	public static void endTourny(FriendsTourny tourny) {
		if (tourny.hasEnded || tourny.users == null || tourny.users.isEmpty()) {
			return;
		}
		// The users are ordered first, so the first one is the leader.
		tourny.order();
		// A winner already set is kept.
		if (tourny.winner == null) {
			tourny.winner = tourny.users.get(0).profile.emailId;
		}
		tourny.hasEnded = true;
		JedisService.updateFriendsTourny(tourny, false);
	}

	/** Key prefix of a player's public tournament (+ email). */
	public static String getTournamentString() {
		return "tourny_";
	}

	/** The public tournament's champions ranking. */
	public static String getTournamentRankString() {
		return "tourny_ranking";
	}

	/** Key prefix of the public tournament's waiting lists (+ "_" + round). */
	public static String getTournamentWaitingString() {
		return "tourny_waiting";
	}
}
