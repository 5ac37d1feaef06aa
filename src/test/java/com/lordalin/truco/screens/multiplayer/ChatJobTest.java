/*
 * Drives the multiplayer chat screens of a headless game logged in as Ana against Redis. Bob's
 * side is written into Redis lists and queues by the test itself. The first test opens the menu
 * and lets checkTTL bring up the chat screen. It checks that a message pushed to chat_global
 * appears and that one Ana sends lands at the end of the global list. It then forces a ban through
 * the stored insult count and checks the ttl_ key and the time-left modal. The other tests check
 * scrolling and a private channel run through queue_ keys. All tests share one application and one
 * Redis, so chat_global keeps messages across them.
 */
package com.lordalin.truco.screens.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.lordalin.truco.Headless;
import com.lordalin.truco.OnlineGame;
import com.lordalin.truco.enums.GameStatus;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

import redis.clients.jedis.Jedis;

/**
 * Ana in the global chat: Bob's message (as his chat sends it) shows, hers reaches the list; the
 * twentieth insult bans her for a day, and the menu's chat
 * entry then shows the time left instead of the chat. And a private chat with Bob, whose side is
 * what his chat screen puts in Redis.
 */
public class ChatJobTest {

	/**
	 * Both addresses double as Redis key suffixes (queue_, ttl_) and as the emailId compared
	 * against the profiles inside messages.
	 */
	private static final String ANA = "ana@example.com", BOB = "bob@example.com";
	/**
	 * Started once in start, exited in stop; every test runs on this same application.
	 */
	private static HeadlessApplication app;

	@BeforeClass
	public static void start() throws Exception {
		// Ana is the logged-in player of this application; Bob only gets a stored profile, which
		// bobSays and bobSends read back from Redis.
		app = OnlineGame.start(ANA, "Ana Alvarez");
		OnlineGame.player(BOB, "Bob Benitez");
	}

	@AfterClass
	public static void stop() {
		app.exit();
		OnlineGame.flush();
	}

	/**
	 * Builds a global-chat message as Bob's chat would: JSONUtils.getObject sets type and text,
	 * data gets his profile JSON as a string, and player gets System.nanoTime so two messages with
	 * the same text still differ as JSON objects.
	 */
	private static JSONObject bobSays(MessageType type, String text) {
		JSONObject json = JSONUtils.getObject(type, text);
		json.put("data", Profile.toProfile(JedisService.getProfile(BOB)).getJson());
		json.put("player", "" + System.nanoTime());
		return json;
	}

	/**
	 * Walks the actor tree depth-first and calls clicked, with a null event at 0,0, on every
	 * ClickListener of each visible TextButton whose text equals the localized "ok"; any other
	 * group, including a hidden OK button, is searched further.
	 */
	private static void clickOk(Group root) {
		for (Actor a : root.getChildren()) {
			if (a instanceof TextButton && Tools.getString("ok").equals(((TextButton) a).getText().toString()) && a.isVisible()) {
				for (EventListener l : a.getListeners()) {
					if (l instanceof ClickListener) ((ClickListener) l).clicked(null, 0, 0);
				}
			} else if (a instanceof Group) {
				clickOk((Group) a);
			}
		}
	}

	/** TTL commands the Redis server has run. */
	private static long ttlCalls() {
		// Opens its own connection and closes it through try-with-resources, apart from the one
		// JedisService uses.
		try (Jedis j = OnlineGame.redis()) {
			// INFO commandstats has one line per command run, such as
			// cmdstat_ttl:calls=42,usec=..., so the group reads 42. If TTL has never run, the line
			// is absent and 0 is returned.
			Matcher m = Pattern.compile("cmdstat_ttl:calls=(\\d+)").matcher(j.info("commandstats"));
			return m.find() ? Long.parseLong(m.group(1)) : 0;
		}
	}

	@Test
	public void globalAndPrivateMessagesAndTheBanForInsults() throws Exception {
		// The menu is built and pushed on the game thread, and the test keeps a reference to
		// compare against the top screen later.
		MultiplayerMenuScreen menu = Headless.onGameThread(() -> {
			MultiplayerMenuScreen m = new MultiplayerMenuScreen();
			ScreenManager.getInstance().pushScreen(m);
			return m;
		});
		// With no ttl_ key for Ana yet, checkTTL is expected to push MultiplayerChatScreen, which
		// the next await waits for.
		Headless.onGameThread(() -> { menu.checkTTL(); return null; });
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof MultiplayerChatScreen);
		MultiplayerChatScreen chat = Headless.onGameThread(() -> (MultiplayerChatScreen) ScreenManager.getInstance().peekScreen());
		// Opening the chat registers Ana in the chat_participants sorted set; zrank is null for a
		// member that is not there.
		assertTrue(JedisService.zrank("chat_participants", ANA) != null);

		JSONObject fromBob = bobSays(MessageType.CHAT, "hola a todos");
		// Bob's message is only appended to chat_global; the screen has to pick it up by itself
		// for the await to succeed.
		JedisService.rpush("chat_global", fromBob.toString());
		Headless.await(() -> chat.containsChatMessage(fromBob));

		Headless.onGameThread(() -> { chat.sendGlobalMessage("buen dia"); return null; });
		// A fixed 1.5 s pause gives her send time to reach Redis before the global list is read.
		Thread.sleep(1500);
		List<String> global = JedisService.checkGlobalChat(ANA);
		// Her message is expected last in the list from checkGlobalChat, with value holding the
		// text and data her profile as a string.
		JSONObject mine = new JSONObject(global.get(global.size() - 1));
		assertEquals("buen dia", mine.getString("value"));
		assertEquals(ANA, Profile.toProfile(mine.getString("data")).emailId);

		// The twentieth insult (one a second at most) bans her: the chat closes and the menu's entry
		// shows the day left.
		Tools.setPreferenceInt("prefs_insult_count", 19);
		// Puts more than a second between her previous message and the insult, so the insult is
		// counted.
		Thread.sleep(1100);
		// The insult raises the stored count from 19 to 20; clickOk then presses the OK of
		// whatever modal shows on the chat stage in the same game-thread task, after which the
		// menu should be on top again.
		Headless.onGameThread(() -> { chat.sendGlobalMessage("sos un pelotudo"); clickOk(chat.stage.getRoot()); return null; });
		Headless.await(() -> ScreenManager.getInstance().peekScreen() == menu);
		// TTL is negative while the key is missing or has no expiry, so this polls 100 times 50
		// ms, about five seconds, until the ban key gets its expiry.
		for (int i = 0; i < 100 && JedisService.ttl("ttl_" + ANA) < 0; i++) Thread.sleep(50);
		// A day is 86400 seconds, so anything above 86000 allows up to 400 s to pass before this
		// check.
		assertTrue(JedisService.ttl("ttl_" + ANA) > 86000);
		assertEquals(0, Tools.getInsultCount());

		// The time-left modal is a private field of the menu, read by reflection so its isShowing
		// and close can be used.
		Field modal = MultiplayerMenuScreen.class.getDeclaredField("mGenericModal");
		modal.setAccessible(true);
		GenericModal timeLeft = (GenericModal) modal.get(menu);
		// Now that ttl_ exists, checkTTL should show the modal instead of pushing the chat screen.
		Headless.onGameThread(() -> { menu.checkTTL(); return null; });
		Headless.await(() -> timeLeft.isShowing());
		assertFalse(Headless.onGameThread(() -> ScreenManager.getInstance().peekScreen() instanceof MultiplayerChatScreen));
		// While it shows, the time left is asked for again about once a second.
		long asked = ttlCalls();
		Thread.sleep(2000);
		// About one TTL a second gives roughly 2 calls in two seconds; the limit of 20 leaves
		// slack but fails if the time left is asked many times a second.
		assertTrue(ttlCalls() - asked < 20);
		Headless.onGameThread(() -> { timeLeft.close(); return null; });
	}

	@Test
	public void aListThatHasNotBeenScrolledFollowsBobsMessagesPastItsFirstOverflow() throws Exception {
		MultiplayerChatScreen chat = Headless.onGameThread(() -> {
			// A chat screen for CUYO is pushed directly, without going through the menu's ban
			// check.
			MultiplayerChatScreen c = new MultiplayerChatScreen(RegionEnum.CUYO);
			ScreenManager.getInstance().pushScreen(c);
			return c;
		});
		ScrollPane pane = (ScrollPane) field(chat, "mScrollPane");
		// Twelve messages, each awaited before the next, so the list grows past the pane one
		// message at a time.
		for (int i = 0; i < 12; i++) {
			JSONObject fromBob = bobSays(MessageType.CHAT, "mensaje " + i);
			JedisService.rpush("chat_global", fromBob.toString());
			Headless.await(() -> chat.containsChatMessage(fromBob));
		}
		Thread.sleep(500);
		// validate lays out the pane first; getMaxY above zero means the content is taller than
		// the pane, and a scroll percent of exactly 1 means it rests at the bottom.
		assertTrue(Headless.onGameThread(() -> { pane.validate(); return pane.getMaxY() > 0 && pane.getScrollPercentY() == 1; }));
		Headless.onGameThread(() -> { ScreenManager.getInstance().popScreen(); return null; });
	}

	/** A LOBBY message from Bob's chat screen (START_CHAT, CLOSE_CHAT). */
	private static void bobSends(GameStatus status) {
		// A LOBBY message whose value is the status name, with Bob's profile under data as a JSON
		// object, pushed straight into Ana's queue_ list.
		JSONObject json = JSONUtils.getObject(MessageType.LOBBY, status.toString());
		json.put("data", new JSONObject(Profile.toProfile(JedisService.getProfile(BOB)).getJson()));
		JedisService.rpush("queue_" + ANA, json.toString());
	}

	/**
	 * Polls Bob's queue with lpop up to 100 times, sleeping 50 ms after each attempt, about five
	 * seconds, and returns null if nothing arrived; the closed-channel check relies on that null.
	 */
	private static String popBobsQueue() throws InterruptedException {
		String message = null;
		for (int i = 0; i < 100 && message == null; i++, Thread.sleep(50)) {
			message = JedisService.lpop("queue_" + BOB);
		}
		return message;
	}

	@Test
	public void aPrivateChatOpenedTalkedAndClosed() throws Exception {
		MultiplayerChatScreen chat = Headless.onGameThread(() -> {
			MultiplayerChatScreen c = new MultiplayerChatScreen(RegionEnum.CUYO);
			ScreenManager.getInstance().pushScreen(c);
			return c;
		});
		// Ana asks Bob in the global chat; his accepting opens a channel with him on her screen.
		User bob = new User();
		// sendPrivateChatRequest takes a User, so Bob's stored profile is wrapped in one.
		bob.profile = Profile.toProfile(JedisService.getProfile(BOB));
		Headless.onGameThread(() -> { chat.sendPrivateChatRequest(bob); return null; });
		Thread.sleep(1000);
		List<String> global = JedisService.checkGlobalChat(ANA);
		JSONObject request = new JSONObject(global.get(global.size() - 1));
		// The request goes to the global list, flagged private and carrying Ana's profile.
		assertTrue(request.getBoolean("private"));
		assertEquals(ANA, Profile.toProfile(request.getString("data")).emailId);
		// Bob's acceptance is a LOBBY START_CHAT in Ana's queue; the screen then leaves its main
		// group for the channel.
		bobSends(GameStatus.START_CHAT);
		Headless.await(() -> !chat.isMainGroupActive());
		// The accepted request leaves the global chat, so it does not show again.
		String stored = global.get(global.size() - 1);
		// Polls up to about five seconds until the exact stored request string has left
		// chat_global.
		for (int i = 0; i < 100 && JedisService.checkGlobalChat(ANA).contains(stored); i++) Thread.sleep(50);
		assertFalse(JedisService.checkGlobalChat(ANA).contains(stored));
		// mCurrentGroup holds the open channel, and its table_chat VerticalGroup gets one child
		// per message shown.
		Group channel = Headless.onGameThread(() -> (Group) field(chat, "mCurrentGroup"));
		VerticalGroup bubbles = (VerticalGroup) channel.findActor("table_chat");

		// What she writes goes to Bob alone; his answer shows in the channel.
		Headless.onGameThread(() -> { chat.sendGlobalMessage("hola Bob"); return null; });
		// With a channel open, her text travels as PRIVATE_CHAT in Bob's queue with her address in
		// from, instead of through chat_global.
		JSONObject toBob = new JSONObject(popBobsQueue());
		assertEquals(MessageType.PRIVATE_CHAT.toString(), toBob.getString("type"));
		assertEquals("hola Bob", toBob.getString("value"));
		assertEquals(ANA, toBob.getString("from"));
		JSONObject fromBob = JSONUtils.getObject(MessageType.PRIVATE_CHAT, "hola Ana");
		fromBob.put("data", Profile.toProfile(JedisService.getProfile(BOB)).getJson());
		fromBob.put("from", BOB);
		JedisService.rpush("queue_" + ANA, fromBob.toString());
		// Two children: her message and Bob's reply.
		Headless.await(() -> bubbles.getChildren().size == 2);

		// Bob closes it: Ana can no longer write there.
		bobSends(GameStatus.CLOSE_CHAT);
		// A closed channel is marked by Boolean.FALSE as the group's user object, which is awaited
		// instead of a screen change.
		Headless.await(() -> Boolean.FALSE.equals(channel.getUserObject()));
		Headless.onGameThread(() -> { chat.sendGlobalMessage("sigues?"); return null; });
		// Nothing reaches Bob's queue within the five-second poll, so the message written after
		// CLOSE_CHAT is not sent.
		assertEquals(null, popBobsQueue());
		Headless.onGameThread(() -> { ScreenManager.getInstance().popScreen(); return null; });
	}

	/**
	 * getDeclaredField only sees fields declared on the object's own class, not inherited ones, so
	 * each name must be declared in that exact class.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
