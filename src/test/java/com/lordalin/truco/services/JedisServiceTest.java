/*
 * Checks JedisService and Profile's Redis persistence: profiles, sorted-set rankings, two-way
 * friend sets, per-user message queues and tournament data. The redis.db property is set before
 * any test runs so that JedisService uses the test database. Each test then writes what it needs
 * from scratch and asserts what comes back.
 */
package com.lordalin.truco.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lordalin.truco.OnlineGame;
import com.lordalin.truco.enums.TournamentRound;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;


/** Against the local redis-server (redis.port, 6379 by default), in database 15, which is emptied after each test. */
public class JedisServiceTest {

	@BeforeClass
	public static void useTestDatabase() {
		// Has to run before the first test touches JedisService, so the client connects to the
		// test database.
		System.setProperty("redis.db", String.valueOf(OnlineGame.TEST_DB));
	}

	@After
	public void emptyTestDatabase() {
		OnlineGame.flush();
	}

	/**
	 * A profile with only e-mail and name set, which is enough to be stored and listed.
	 */
	private static Profile profile(String email, String name) {
		Profile p = new Profile();
		p.emailId = email;
		p.name = name;
		return p;
	}

	@Test
	public void profileIsSavedAndReadBack() {
		Profile p = profile("ana@example.com", "Ana");
		p.multiplayerTotalPts = 1234;
		Profile.saveInRedis(p);

		Profile read = Profile.toProfile(JedisService.getProfile("ana@example.com"));
		assertEquals("Ana", read.name);
		assertEquals(1234, read.multiplayerTotalPts);
		// A key that was never saved reads back as null.
		assertNull(JedisService.getProfile("nobody@example.com"));
	}

	@Test
	public void rankingOfPresentAndAbsentMember() {
		Profile.saveInRedis(profile("ana@example.com", "Ana"));
		Profile.saveInRedis(profile("bob@example.com", "Bob"));
		JedisService.zincrby("weekly_ranking", 30, "ana@example.com");
		JedisService.zincrby("weekly_ranking", 50, "bob@example.com");

		// getRanks returns the rank counted from the highest score, then the score: Bob's 50 is
		// rank 0 and Ana's 30 is rank 1; an absent member gives -1 and 0.0.
		Object[] ana = JedisService.getRanks("weekly_ranking", "ana@example.com");
		assertEquals(1L, ana[0]);
		assertEquals(30.0, (Double) ana[1], 0);
		Object[] absent = JedisService.getRanks("weekly_ranking", "nobody@example.com");
		assertEquals(-1L, absent[0]);
		assertEquals(0.0, (Double) absent[1], 0);
		assertNull(JedisService.zrevrank("weekly_ranking", "nobody@example.com"));

		// The complete ranking lists the highest score first and carries each score in
		// weeklyPosition.
		ArrayList<User> ranking = JedisService.getCompleteRanking("weekly_ranking");
		assertEquals(2, ranking.size());
		assertEquals("Bob", ranking.get(0).profile.name);
		assertEquals(50.0, ranking.get(0).weeklyPosition, 0);
	}

	@Test
	public void friendsAreAddedAndRemovedBothWays() {
		Profile.saveInRedis(profile("ana@example.com", "Ana"));
		Profile.saveInRedis(profile("bob@example.com", "Bob"));

		// One call writes both friend sets, so Ana also appears in Bob's.
		JedisService.addFriend("ana@example.com", "bob@example.com");
		assertNotNull(JedisService.zrank("friends_bob@example.com", "ana@example.com"));
		ArrayList<User> friends = JedisService.getOrderedFriends("friends_ana@example.com");
		assertEquals(1, friends.size());
		assertEquals("Bob", friends.get(0).profile.name);

		// Removing from Bob's side with the arguments reversed must clear both sets.
		JedisService.removeFriend("bob@example.com", "ana@example.com");
		assertNull(JedisService.zrank("friends_ana@example.com", "bob@example.com"));
		assertNull(JedisService.zrank("friends_bob@example.com", "ana@example.com"));
	}

	@Test
	public void messagePushedToAUserQueueIsPopped() {
		String message = "{\"type\":\"LOBBY\",\"value\":\"REQUEST_GAME\"}";
		// rpush returns the new length, 1 for an empty queue; lpopPiped takes the bare e-mail, and
		// popping an empty queue gives null.
		assertEquals(Long.valueOf(1), JedisService.rpush("queue_bob@example.com", message));

		assertEquals(message, JedisService.lpopPiped("bob@example.com"));
		assertNull(JedisService.lpopPiped("bob@example.com"));
	}

	@Test
	public void firstTournamentStartsAtNoStart() {
		String key = "tourny_ana@example.com";
		// A key with no tournament data yet reads as NO_START.
		assertEquals(TournamentRound.NO_START, JedisService.getTournament(key).currentRound);

		Profile.saveInRedis(profile("bob@example.com", "Bob"));
		com.badlogic.gdx.utils.Array<String> fields = new com.badlogic.gdx.utils.Array<String>();
		fields.add("played");
		JedisService.incrFieldsTournament(key, fields);
		com.lordalin.truco.model.TournamentData data = JedisService.getTournament(key);
		data.currentRound = TournamentRound.ROUND_16;
		data.draw.add("bob@example.com");
		// drawUsers is filled from stored profiles, which is why Bob is saved before his e-mail
		// goes into the draw.
		JedisService.updateDrawRoundTournament(data, key);

		data = JedisService.getTournament(key);
		assertEquals(TournamentRound.ROUND_16, data.currentRound);
		assertEquals(1, data.played);
		assertEquals("Bob", data.drawUsers.get(0).profile.name);
	}
}
