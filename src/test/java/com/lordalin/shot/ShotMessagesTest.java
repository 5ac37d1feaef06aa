package com.lordalin.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonValue;
import com.lordalin.shot.server.ShotServer;
import com.lordalin.truco.enums.Tag;

/** Two players' Shot clients through the Shot server stand-in, as an online match uses them. */
public class ShotMessagesTest {

	private static final String URL = "http://127.0.0.1:3791";
	private static final String SECRET = "s3";

	private ShotServer server;
	private ShotMap ana;
	private ShotMap bob;

	@Before
	public void connect() throws Exception {
		// Host, port and secret must match URL and SECRET, which the clients below use to reach
		// and join this server.
		server = new ShotServer("127.0.0.1", 3791, SECRET);
		server.start();
		ana = connected("ana@example.com");
		bob = connected("bob@example.com");
	}

	@After
	public void close() {
		ana.disconnect();
		bob.disconnect();
		server.stop();
	}

	private static ShotMap connected(String user) throws Exception {
		ShotMap shot = new ShotMap(URL, user, SECRET);
		shot.connect();
		// Waits up to 100 × 50 ms, about 5 s, before the assertion below fails the setup.
		for (int i = 0; i < 100 && !shot.isConnected(); i++) {
			Thread.sleep(50);
		}
		assertTrue(shot.isConnected());
		return shot;
	}

	private static String poll(BlockingQueue<String> queue) throws InterruptedException {
		return queue.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void playersSeeEachOtherPlayingAndExchangeMessages() throws Exception {
		final BlockingQueue<String> lists = new LinkedBlockingQueue<String>();
		ana.tagList(Tag.Playing_Check, new Shot.Callback() {
			@Override
			public void call(JsonValue result) {
				lists.add(result.toString());
			}
		});
		// The first callback lists the current holders of Playing_Check, none yet; bob's tagSet
		// then fires it again with him mapped to 1.
		assertEquals("{}", poll(lists));
		bob.tagSet(Tag.Online, Tag.Playing, Tag.Playing_Check);
		assertEquals("{\"bob@example.com\":1}", poll(lists));

		final BlockingQueue<String> toBob = new LinkedBlockingQueue<String>();
		bob.userMessage(new Shot.Message() {
			@Override
			public void call(String from, JsonValue data) {
				toBob.add(from + " " + data.asObject().get("type").asString() + " " + data.asObject().get("value").asString());
			}
		});
		ana.userSend("bob@example.com", Json.object().set("type", "GAME").set("value", "TRUCO").set("from", "ana@example.com"));
		assertEquals("ana@example.com GAME TRUCO", poll(toBob));

		// a room message reaches the other members, not its sender
		final BlockingQueue<String> room = new LinkedBlockingQueue<String>();
		Shot.Message toRoom = new Shot.Message() {
			@Override
			public void call(String from, JsonValue data) {
				room.add(from + " " + data.asObject().get("value").asString());
			}
		};
		ana.roomMessage("ROOM_7", toRoom);
		bob.roomMessage("ROOM_7", toRoom);
		// Pauses so both room subscriptions are in place before ana sends.
		Thread.sleep(300);
		ana.roomSend("ROOM_7", Json.object().set("type", "CHAT").set("value", "hola"));
		assertEquals("ana@example.com hola", poll(room));
		// Nothing more within 500 ms shows that ana's own subscription did not receive her
		// message.
		assertNull(room.poll(500, TimeUnit.MILLISECONDS));

		// a player who leaves loses his tags
		bob.disconnect();
		// The tag list callback fires once more, now with no holders.
		assertEquals("{}", poll(lists));
	}

}
