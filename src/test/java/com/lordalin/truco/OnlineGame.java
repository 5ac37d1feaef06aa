package com.lordalin.truco;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.lordalin.shot.server.ShotServer;
import com.lordalin.truco.enums.LoginMode;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

import redis.clients.jedis.Jedis;

/**
 * The desktop game on the headless backend, logged in (e-mail mode) as one player, against the
 * local Redis in database 15. The Shot client points at a loopback port nothing listens on, so it
 * exists but stays disconnected.
 */
public final class OnlineGame {

	public static final int TEST_DB = 15;

	private static ShotServer sShot;

	private OnlineGame() {
	}

	public static HeadlessApplication start(String email, String name) throws Exception {
		// Loopback port 1 also overrides any Shot URL left from an earlier shot(port).
		System.setProperty("shot.url", "http://127.0.0.1:1");
		flush();
		return open(email, name);
	}

	/** The game logged in as the player, with the Shot settings as they are; Redis is kept. */
	public static HeadlessApplication open(String email, String name) throws Exception {
		HeadlessApplication app = menu();
		Headless.onGameThread(() -> {
			Profile p = Profile.getProfile();
			p.emailId = email;
			p.name = name;
			p.saveLocal();
			Profile.saveInRedis(p);
			// These preferences land in the temp folder menu made, so they end with this game.
			Tools.setPreferenceBool("prefs_logged_in", true);
			Tools.setPreferenceString("prefs_login_mode", LoginMode.EMAIL.toString());
			JedisService.instance();
			ScreenManager.getTrucoService().updateEmail(email);
			return null;
		});
		return app;
	}

	/** The desktop game at its menu, not logged in, against database 15. */
	public static HeadlessApplication menu() throws Exception {
		// Set before the game is built.
		System.setProperty("redis.db", String.valueOf(TEST_DB));
		return Headless.menu();
	}

	/** An empty database 15, the Shot server stand-in on the port, and the game at its menu, not logged in. */
	public static HeadlessApplication menuWithShot(int port) throws Exception {
		flush();
		shot(port);
		return menu();
	}

	/** Ends the game, its Shot client and the Shot server stand-in, where one was started, and empties database 15. */
	public static void stop(HeadlessApplication app) {
		// exit returns before the game is disposed.
		app.exit();
		if (JedisService.shot != null) {
			JedisService.shot.disconnect();
			JedisService.shot = null;
		}
		if (sShot != null) {
			sShot.stop();
			sShot = null;
			// shot.url is cleared only where shot(port) set it; shot.secret is left as it is.
			System.clearProperty("shot.url");
		}
		flush();
	}

	/** The Shot server stand-in on the port, started, and the settings that point the game at it. */
	public static ShotServer shot(int port) {
		// The secret "s" matches the shot.secret property set below.
		sShot = new ShotServer("127.0.0.1", port, "s");
		sShot.start();
		System.setProperty("shot.url", "http://127.0.0.1:" + port);
		System.setProperty("shot.secret", "s");
		return sShot;
	}

	/** Ends the match on top as won by the player, the rival on the points given (as the game does at 30). */
	public static void winMatch(int rivalPoints) throws Exception {
		Headless.onGameThread(() -> {
			GameplayScreen gameplay = (GameplayScreen) ScreenManager.getInstance().peekScreen();
			// Private members reached by name: renaming mMatch or showEndOfMatch breaks this at
			// run time, not at compile time.
			Field field = GameplayScreen.class.getDeclaredField("mMatch");
			field.setAccessible(true);
			Match match = (Match) field.get(gameplay);
			// The user on exactly totalPoints, and true passed below, ends the match as the user's
			// win.
			match.getUser().points = match.totalPoints;
			match.getOpponent().points = rivalPoints;
			Method end = GameplayScreen.class.getDeclaredMethod("showEndOfMatch", boolean.class);
			end.setAccessible(true);
			end.invoke(gameplay, true);
			return null;
		});
	}

	/** Another player, as the game saves one. */
	public static Profile player(String email, String name) {
		Profile p = Tools.createNewProfile();
		p.emailId = email;
		p.name = name;
		Profile.saveInRedis(p);
		return p;
	}

	/** Database 15 of the test Redis server (redis.port, 6379 by default), as JedisService reaches it. */
	public static Jedis redis() {
		Jedis j = new Jedis("127.0.0.1", Integer.parseInt(System.getProperty("redis.port", "6379")));
		j.select(TEST_DB);
		return j;
	}

	public static void flush() {
		// Closes the connection after the flush. flushDB empties database 15 only.
		try (Jedis j = redis()) {
			j.flushDB();
		}
	}
}
