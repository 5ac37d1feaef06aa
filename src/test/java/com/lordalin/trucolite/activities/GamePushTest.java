/*
 * Feeds push broadcasts to the app under Robolectric and checks what they become. In the
 * background, a push addressed to the stored profile shows notification 1001 with accept and
 * reject actions. In the foreground it queues a Content instead. A push for another address does
 * neither. Setup stores the profile, marks the app as in the background and empties NOTIF_QUEUE.
 * The reject answer is read back from Redis, and the after-hook flushes that database.
 */
package com.lordalin.trucolite.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lordalin.truco.OnlineGame;
import com.lordalin.truco.model.Content;
import com.lordalin.truco.utils.LocalCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import redis.clients.jedis.Jedis;

/** A push message for the player, in the background: a notification to accept or reject the match. */
@RunWith(RobolectricTestRunner.class)
public class GamePushTest {


	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		// Gives the redis.db property the test database number before anything connects.
		System.setProperty("redis.db", String.valueOf(OnlineGame.TEST_DB));
		app = RuntimeEnvironment.getApplication();
		// Pushes are matched against this profile's emailId, so one addressed elsewhere is
		// dropped.
		app.getSharedPreferences("PREFS_TRUCO", Context.MODE_PRIVATE).edit()
				.putString("prefs_profile", "{\"emailId\":\"ana@example.com\",\"name\":\"Ana\"}").commit();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// In the background, a push becomes a notification rather than queued content.
		LocalCache.ON_FOREGROUND = false;
		LocalCache.NOTIF_QUEUE.clear();
	}

	@After
	public void emptyTestDatabase() {
		OnlineGame.flush();
	}

	/**
	 * Builds the broadcast a push receiver gets; setPackage limits delivery to this app, and
	 * idling lets the receiver run.
	 */
	private void push(String matchId, String from, String to) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.setPackage(app.getPackageName());
		intent.putExtra("gcm.notification.title", "Truco");
		intent.putExtra("gcm.notification.body", from + " te invita a jugar");
		intent.putExtra("matchId", matchId);
		intent.putExtra("oppEmailId", from);
		intent.putExtra("emailId", to);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pops the Redis list every 50 ms for up to 10 seconds; the return after fail is never
	 * reached, since fail throws.
	 */
	private static String waitForPop(String key) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		try (Jedis j = OnlineGame.redis()) {
			while (System.currentTimeMillis() < end) {
				String value = j.lpop(key);
				if (value != null) {
					return value;
				}
				Thread.sleep(50);
			}
		}
		fail("nothing in " + key);
		return null;
	}

	@Test
	public void invitationIsRejectedToTheOpponentsQueue() throws Exception {
		push("multiplayer", "bob@example.com", "ana@example.com");
		// A second invitation replaces the first under the same notification id.
		push("multiplayer", "carol@example.com", "ana@example.com");

		Notification shown = shadowOf(notifications).getNotification(1001);
		assertNotNull(shown);
		assertEquals(2, shown.actions.length);
		assertEquals("Aceptar", shown.actions[0].title.toString());
		assertEquals("Rechazar", shown.actions[1].title.toString());

		// Sending the reject action's intent stands for the player tapping it.
		shown.actions[1].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(notifications).getNotification(1001));
		// The rejection goes only to the queue of the latest sender; the earlier sender's queue is
		// never created.
		JSONObject reject = new JSONObject(waitForPop("queue_carol@example.com"));
		assertEquals("TOURNY_FRIENDS", reject.getString("type"));
		assertEquals("REJECT_GAME", reject.getString("value"));
		try (Jedis j = OnlineGame.redis()) {
			assertFalse(j.exists("queue_bob@example.com"));
		}
	}

	@Test
	public void acceptedInvitationReachesTheGame() {
		push("multiplayer", "bob@example.com", "ana@example.com");

		Notification shown = shadowOf(notifications).getNotification(1001);
		// getSavedIntent returns the intent wrapped in the accept action, which must target
		// MainActivity.
		Intent accept = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), accept.getComponent().getClassName());

		// what MainActivity.onCreate does with the intent that started it
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, accept).get();
		// The activity is built but not created, so the notification handling is called directly.
		activity.readNotification(activity.getIntent());

		Content content = LocalCache.NOTIF_QUEUE.poll();
		assertEquals("multiplayer", content.data.matchId);
		assertEquals("bob@example.com", content.data.oppEmailId);
		assertTrue(content.accept);
		// Accepting also removes the notification.
		assertNull(shadowOf(notifications).getNotification(1001));
	}

	@Test
	public void pushForAnotherAccountOrWhilePlayingShowsNoNotification() {
		// The address differs from the profile, so nothing is shown or queued.
		push("multiplayer", "bob@example.com", "old@example.com");
		assertNull(shadowOf(notifications).getNotification(1001));
		assertTrue(LocalCache.NOTIF_QUEUE.isEmpty());

		// In the foreground the push skips the notification and goes straight to the queue.
		LocalCache.ON_FOREGROUND = true;
		push("friends", "bob@example.com", "ana@example.com");
		assertNull(shadowOf(notifications).getNotification(1001));
		assertEquals("bob@example.com", LocalCache.NOTIF_QUEUE.poll().data.oppEmailId);
	}
}
