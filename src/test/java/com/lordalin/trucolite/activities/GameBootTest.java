/*
 * Runs the Android message service under Robolectric against the test Redis database. One test
 * sends the boot broadcast, checks that it starts the service, and waits for a queued message to
 * reach the game's in-memory friends-tournament queue. It then checks that destroying the service
 * stops it. The other fills the game's shared preferences and reads, through reflection, the rival
 * just above the player. Static state shared by the service and game, such as the service e-mail,
 * the queue, ScreenManager and Gdx.app, is reset after each test and Redis is flushed.
 */
package com.lordalin.trucolite.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.badlogic.gdx.Gdx;
import com.lordalin.truco.OnlineGame;
import com.lordalin.truco.TrucoGame;
import com.lordalin.truco.model.User;
import com.lordalin.truco.services.TrucoAndroidMessageService;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.ScreenManager;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import redis.clients.jedis.Jedis;

/** The message service, started at boot, hands the player's queued messages to the game. */
@RunWith(RobolectricTestRunner.class)
public class GameBootTest {


	/**
	 * Kept so the teardown can destroy the service when a test fails midway.
	 */
	private ServiceController<TrucoAndroidMessageService> service;

	@After
	public void stop() {
		// Null when the test already destroyed the service itself.
		if (service != null) {
			service.destroy();
		}
		TrucoAndroidMessageService.mEmailId = null;
		LocalCache.multiplayerTournyFriendsQueue.clear();
		ScreenManager.getInstance().dispose();
		Gdx.app = null;
		OnlineGame.flush();
	}

	@Test
	public void bootStartsTheServiceWhichDeliversTheQueue() throws Exception {
		// Sets the redis.db property to OnlineGame.TEST_DB before the service connects.
		System.setProperty("redis.db", String.valueOf(OnlineGame.TEST_DB));
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected Wi-Fi network to the application.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// the game's parts, as MainActivity hands them over, with the player logged in
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		// The activity is installed as Gdx.app and its game given to ScreenManager, so the service
		// can reach the game as it does in a running app.
		Gdx.app = activity;
		TrucoGame game = activity.createGame();
		ScreenManager.getInstance().initialize(game);
		// The service's queue is named after this e-mail.
		game.platformUtils.updateServiceEmail("ana@example.com");

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		// Runs the main looper so the boot receiver handles the broadcast and records the service
		// it starts.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TrucoAndroidMessageService.class.getName(), started.getComponent().getClassName());
		// Created from the very intent the receiver started, so it runs as it would after a boot.
		service = Robolectric.buildService(TrucoAndroidMessageService.class, started).create();
		assertTrue(service.get().isRunning());

		// A TOURNY_FRIENDS message with an empty data field; the service routes this type to the
		// friends-tournament queue.
		String reject = "{\"type\":\"TOURNY_FRIENDS\",\"value\":\"REJECT_GAME\",\"data\":\"\"}";
		try (Jedis j = OnlineGame.redis()) {
			j.rpush("queue_ana@example.com", reject);
		}
		// Polls every 50 ms for up to 10 s, since delivery happens off the test thread.
		long end = System.currentTimeMillis() + 10000;
		while (LocalCache.multiplayerTournyFriendsQueue.isEmpty()) {
			if (System.currentTimeMillis() > end) {
				fail("the queued message was not delivered");
			}
			Thread.sleep(50);
		}
		// The message arrives unchanged, as the same JSON string.
		assertEquals(reject, LocalCache.multiplayerTournyFriendsQueue.poll());

		service.destroy();
		assertFalse(service.get().isRunning());
		// Cleared so the teardown does not destroy the service a second time.
		service = null;
	}

	@Test
	public void theRivalAboveThePlayerIsReadFromTheGamesPreferences() throws Exception {
		// A shared tail of fields that closes each rival object, appended after its id, name and
		// points.
		String player = "\"gender\":\"MALE\",\"voice\":\"MALE_ORIGINAL\",\"avatar\":\"diaz\",\"wins\":1,\"loses\":1,\"description\":\"\","
				+ "\"lier_envido\":1,\"lier_truco\":1,\"fishing_envido\":1,\"fishing_truco\":1,\"luck\":1,\"style\":\"NEUTRAL\",\"age\":30}";
		// The player has 500 points; the Buenos Aires rivals have 800, 600 and 400.
		RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_TRUCO", Context.MODE_PRIVATE).edit()
				.putString("prefs_profile", "{\"emailId\":\"ana@example.com\",\"ptsBuenosAires\":500}")
				.putString("prefs_players", "{\"BUENOS_AIRES\":[{\"id\":1,\"name\":\"Carlos\",\"points\":800," + player
						+ ",{\"id\":2,\"name\":\"Rosa\",\"points\":600," + player + ",{\"id\":3,\"name\":\"Ignacio\",\"points\":400," + player + "]}")
				.commit();
		// Built without an intent; onCreate alone must load these preferences.
		service = Robolectric.buildService(TrucoAndroidMessageService.class).create();
		// getRivalAboveUser is private, so it is called through reflection.
		Method rivalAbove = TrucoAndroidMessageService.class.getDeclaredMethod("getRivalAboveUser");
		rivalAbove.setAccessible(true);
		// Of the rivals above 500 points (800 and 600), the nearest, with 600, is expected.
		assertEquals("Rosa", ((User) rivalAbove.invoke(service.get())).profile.name);
	}
}
