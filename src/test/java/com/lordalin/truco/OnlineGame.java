package com.lordalin.truco;

import java.nio.file.Files;
import java.util.EmptyStackException;

import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.lordalin.truco.desktop.DesktopLauncher;
import com.lordalin.truco.enums.LoginMode;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.menu.MenuScreen;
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

	private OnlineGame() {
	}

	public static HeadlessApplication start(String email, String name) throws Exception {
		System.setProperty("shot.url", "http://127.0.0.1:1");
		flush();
		return open(email, name);
	}

	/** The game logged in as the player, with the Shot settings as they are; Redis is kept. */
	public static HeadlessApplication open(String email, String name) throws Exception {
		System.setProperty("redis.db", String.valueOf(TEST_DB));
		HeadlessApplication app = Headless.start(DesktopLauncher.createGame(), Files.createTempDirectory("prefs").toString() + "/");
		Headless.await(() -> {
			try {
				return ScreenManager.getInstance().peekScreen() instanceof MenuScreen;
			} catch (EmptyStackException e) {
				return false; // until the splash is pushed
			}
		});
		Headless.onGameThread(() -> {
			Profile p = Profile.getProfile();
			p.emailId = email;
			p.name = name;
			p.saveLocal();
			Profile.saveInRedis(p);
			Tools.setPreferenceBool("prefs_logged_in", true);
			Tools.setPreferenceString("prefs_login_mode", LoginMode.EMAIL.toString());
			JedisService.instance();
			ScreenManager.getTrucoService().updateEmail(email);
			return null;
		});
		return app;
	}

	/** Another player, as the game saves one. */
	public static Profile player(String email, String name) {
		Profile p = Tools.createNewProfile();
		p.emailId = email;
		p.name = name;
		Profile.saveInRedis(p);
		return p;
	}

	/** The test Redis server (redis.port, 6379 by default), as JedisService reaches it. */
	public static Jedis redis() {
		return new Jedis("127.0.0.1", Integer.parseInt(System.getProperty("redis.port", "6379")));
	}

	public static void flush() {
		try (Jedis j = redis()) {
			j.select(TEST_DB);
			j.flushDB();
		}
	}
}
