/*
 * Checks the helpers in Tools. It covers mode predicates and how they depend on
 * LocalCache.connectionMode, saved-game round trips through GameState and GameState2vs2, the
 * purchase digest check, and the routing of inbox JSON into LocalCache's queues and notice queue.
 * It also checks time and point formatting. All tests run in one headless app kept by the class
 * rule. LocalCache's queues and RESTORE_POINTS are static, so each test starts with them cleared,
 * and connectionMode is set back to REDIS at the end because a test here switches it.
 */
package com.lordalin.truco.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.lordalin.truco.Headless;
import com.lordalin.truco.enums.ConnectionMode;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.Content;
import com.lordalin.truco.model.GameState;
import com.lordalin.truco.model.GameState2vs2;

public class ToolsTest {
	@ClassRule
	public static final ExternalResource APP = Headless.during(Headless::app);

	@AfterClass
	public static void stopApp() {
		LocalCache.connectionMode = ConnectionMode.REDIS;
	}

	@Before
	public void clearQueues() {
		// Other classes may have filled these static queues, so each poll below sees only what
		// this test put in.
		LocalCache.multiplayerLobbyQueue.clear();
		LocalCache.multiplayerChatQueue.clear();
		LocalCache.multiplayerFriendsQueue.clear();
		LocalCache.multiplayerTournyQueue.clear();
		LocalCache.multiplayerTournyFriendsQueue.clear();
		LocalCache.multiplayerGameplayQueue.clear();
		LocalCache.NOTIF_QUEUE.clear();
		LocalCache.RESTORE_POINTS = null;
	}

	@Test
	public void modePredicatesFollowTheModeAndTheTransport() {
		for (Mode m : Mode.values()) {
			// Expected sets spelled out per mode, so every Mode value, new ones included, is
			// checked: the three pairs modes for is2vs2 and the three online 1 vs 1 modes for
			// isMultiplayer.
			boolean pairs = m == Mode.TWOVSTWO || m == Mode.TWOVSTWO_TOUR || m == Mode.TWOVSTWO_MULTIPLAYER;
			boolean online1v1 = m == Mode.MULTIPLAYER || m == Mode.TOURNY || m == Mode.FRIENDS_TOURNY;
			assertEquals(m.toString(), pairs, Tools.is2vs2(m));
			assertEquals(m.toString(), online1v1, Tools.isMultiplayer(m));
		}
		assertTrue(Tools.isMultiplayer2vs2(Mode.TWOVSTWO_MULTIPLAYER));
		assertFalse(Tools.isMultiplayer2vs2(Mode.TWOVSTWO_TOUR));

		// isRedis and isBluetooth depend on both the mode and the setting: MULTIPLAYER counts as
		// Bluetooth only after the switch, and NATIONAL_TOUR is not Redis even in REDIS mode.
		LocalCache.connectionMode = ConnectionMode.REDIS;
		assertTrue(Tools.isRedis(Mode.TOURNY));
		assertFalse(Tools.isRedis(Mode.NATIONAL_TOUR));
		assertFalse(Tools.isBluetooth(Mode.MULTIPLAYER));
		LocalCache.connectionMode = ConnectionMode.BLUETOOTH;
		assertTrue(Tools.isBluetooth(Mode.MULTIPLAYER));
		assertFalse(Tools.isRedis(Mode.MULTIPLAYER));
		LocalCache.connectionMode = ConnectionMode.REDIS;
	}

	@Test
	public void savedGamesGoWhereTheGameStatesReadThem() {
		GameState game = new GameState();
		game.pointsUser = 12;
		game.region = "CUYO";
		game.actions = new ArrayList<TrucoAction>(Arrays.asList(TrucoAction.ENVIDO, TrucoAction.QUIERO));
		// Saving writes where GameState.obtain reads; the fields set here, including the action
		// list, come back equal.
		Tools.addSavedGame(game);
		GameState back = GameState.obtain();
		assertEquals(12, back.pointsUser);
		assertEquals("CUYO", back.region);
		assertEquals(Arrays.asList(TrucoAction.ENVIDO, TrucoAction.QUIERO), back.actions);

		GameState2vs2 pairs = new GameState2vs2();
		pairs.pointsOpponent = 7;
		Tools.addSavedGame2vs2(pairs);
		assertEquals(7, GameState2vs2.obtain().pointsOpponent);

		// 1 vs 1 and 2 vs 2 saves are stored apart, so removing one leaves the other; once
		// removed, obtain returns null.
		Tools.removeSavedGame();
		assertNull(GameState.obtain());
		assertEquals(7, GameState2vs2.obtain().pointsOpponent);
		Tools.removeSavedGame2vs2();
		assertNull(GameState2vs2.obtain());
	}

	@Test
	public void purchaseCheckNeedsTheStoredDigest() {
		// Starts with no stored value, which must read as not purchased.
		Tools.removePreference("prefs_purchased");
		assertFalse(Tools.hasPurchased());
		Tools.setPreferenceString("prefs_purchased", "1912");
		// The raw code is rejected; only its digest as computed by Tools.MD5 passes.
		assertFalse(Tools.hasPurchased());
		Tools.setPreferenceString("prefs_purchased", Tools.MD5("1912"));
		assertTrue(Tools.hasPurchased());
		Tools.removePreference("prefs_purchased");
	}

	@Test
	public void inboxMessagesReachTheirScreensQueues() {
		// The type picks the queue: LOBBY, PRIVATE_CHAT, FRIENDS, TOURNY and TOURNY_FRIENDS each
		// fill their own, while neither ACK nor text that is not JSON reaches the gameplay queue.
		Tools.processGlobalMessage("{\"type\":\"LOBBY\",\"value\":\"REQUEST_GAME\"}");
		Tools.processGlobalMessage("{\"type\":\"PRIVATE_CHAT\",\"value\":\"hola\"}");
		Tools.processGlobalMessage("{\"type\":\"FRIENDS\",\"value\":\"START_GAME\"}");
		Tools.processGlobalMessage("{\"type\":\"TOURNY\",\"value\":\"REQUEST\"}");
		Tools.processGlobalMessage("{\"type\":\"TOURNY_FRIENDS\",\"value\":\"REJECT_GAME\"}");
		Tools.processGlobalMessage("{\"type\":\"ACK\",\"value\":\"x\"}");
		Tools.processGlobalMessage("not json");
		// Queue entries are strings, and only the value sent is checked to be inside each.
		assertTrue(LocalCache.multiplayerLobbyQueue.poll().contains("REQUEST_GAME"));
		assertTrue(LocalCache.multiplayerChatQueue.poll().contains("hola"));
		assertTrue(LocalCache.multiplayerFriendsQueue.poll().contains("START_GAME"));
		assertTrue(LocalCache.multiplayerTournyQueue.poll().contains("REQUEST"));
		assertTrue(LocalCache.multiplayerTournyFriendsQueue.poll().contains("REJECT_GAME"));
		assertTrue(LocalCache.multiplayerGameplayQueue.isEmpty());

		// A challenge becomes a notice for the screen shown, with the points to restore.
		Tools.processGlobalMessage("{\"type\":\"FRIEND_REQUEST\",\"value\":{\"emailId\":\"ana@x.com\"},"
				+ "\"info_points\":{\"ana@x.com\":\"9\",\"me@x.com\":\"4\"}}");
		Content c = LocalCache.NOTIF_QUEUE.poll();
		// A FRIEND_REQUEST notice gets the fixed match id "multiplayer" and the sender's emailId
		// as opponent, and the whole info_points object becomes RESTORE_POINTS.
		assertEquals("multiplayer", c.data.matchId);
		assertEquals("ana@x.com", c.data.oppEmailId);
		assertEquals("9", LocalCache.RESTORE_POINTS.optString("ana@x.com"));

		// A TOURNY_FRIEND_REQUEST takes its match id from match_key instead.
		Tools.processGlobalMessage("{\"type\":\"TOURNY_FRIEND_REQUEST\",\"value\":{\"emailId\":\"bo@x.com\"},\"match_key\":\"friends_tourny_3\"}");
		c = LocalCache.NOTIF_QUEUE.poll();
		assertEquals("friends_tourny_3", c.data.matchId);
		assertEquals("bo@x.com", c.data.oppEmailId);
	}

	@Test
	public void timesAndPointsAreShortened() {
		// 3725 s is 1 h 2 min 5 s; a full day of 86400 s or more adds a "2d "-style prefix, and a
		// negative input gives all zeros.
		assertEquals("01:02:05", Tools.timeConversion(3725));
		assertEquals("2d 01:02:05", Tools.timeConversion(2 * 86400 + 3725));
		assertEquals("00:00:00", Tools.timeConversion(-2));
		// Below 1000 the number is shown as is; 1234 gives 1.2k, 25000 gives 25k with no decimal,
		// and millions use M, as 1500000 gives 1.5M.
		assertEquals("950", Tools.getSimplifiedPoints(950));
		assertEquals("1.2k", Tools.getSimplifiedPoints(1234));
		assertEquals("25k", Tools.getSimplifiedPoints(25000));
		assertEquals("1.5M", Tools.getSimplifiedPoints(1500000));
	}
}
