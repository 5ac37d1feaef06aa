package com.lordalin.truco.screens.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.lordalin.truco.Headless;
import com.lordalin.truco.OnlineGame;
import com.lordalin.truco.PlayerProcess;
import com.lordalin.truco.Widgets;
import com.lordalin.truco.screens.pairs.Gameplay2vs2Screen;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Tuple;

/**
 * An online 2 vs 2 between four running games (this one and three child JVMs) through the local
 * Redis and the Shot server stand-in: Ana creates a table in the pairs lobby, the others sit
 * down, and all four play the match to its end (each answers every call with "quiero" and plays
 * its first card): every game shows its end-of-match modal, and the winning pair is in the pairs
 * rankings. Each test plays its own match between four new games (three minutes; the abandoned
 * match six).
 */
public class PairsMatchTest {

	/**
	 * The index is the seat: Ana is seat 0, and child i - 1 sits at seat i.
	 */
	private static final String[] EMAILS = { "ana.pairs@example.com", "bob.pairs@example.com", "cid.pairs@example.com", "dan.pairs@example.com" };
	private static final String[] NAMES = { "Ana Alvarez", "Bob Benitez", "Cid Castro", "Dan Diaz" };

	private static HeadlessApplication app;
	private static final List<PlayerProcess> others = new ArrayList<PlayerProcess>();

	@Before
	public void start() throws Exception {
		OnlineGame.flush();
		OnlineGame.shot(3931);
		// The three child games start before Ana's own game opens.
		for (int i = 1; i < 4; i++) {
			others.add(PlayerProcess.start(EMAILS[i], NAMES[i]));
		}
		app = OnlineGame.open(EMAILS[0], NAMES[0]);
	}

	@After
	public void stop() throws Exception {
		for (PlayerProcess p : others) {
			p.close();
		}
		others.clear();
		OnlineGame.stop(app);
		java.lang.reflect.Field email = JedisService.class.getDeclaredField("shotEmail"); // the next test's game makes its own client
		email.setAccessible(true);
		email.set(null, null);
	}

	@Test
	public void fourGamesSeatATableAndPlayTheMatchToItsEnd() throws Exception {
		playTheMatch();
	}

	/**
	 * Dan never plays: his game plays his turn when it runs out, and the fourth time ends the match
	 * there as his abandonment; a bot takes his seat, the other three play the match to its end and
	 * the winning pair is ranked as after any match (by its game that ranks a pair; none for Dan).
	 */
	@Test
	public void aSeatThatNeverPlaysIsAbandonedAndEveryGameEndsTheMatch() throws Exception {
		// Child 2 is Dan, at seat 3.
		others.get(2).send("idle");
		playTheMatch();
	}

	private void playTheMatch() throws Exception {
		// Each child must report READY before it is told to go to the pairs lobby.
		for (PlayerProcess p : others) {
			p.await("READY");
			p.send("pairs");
		}
		// Ana's table: 15 points, no flor (the table modal starts from her last choices)
		Tools.setPreferenceInt("prefs_22_points", 15);
		// Ana's last choices are set, since the table modal starts from them.
		Tools.setPreferenceBool("prefs_22_flor", false);
		PlayerProcess.openPairsLobby();
		Headless.await(() -> Widgets.click(Widgets.stage().getRoot(), Tools.getString("create_table")));
		Headless.await(() -> Widgets.click(Widgets.stage().getRoot(), Tools.getString("ok").toUpperCase()));
		// Seats are taken one at a time, each child waiting for its own lobby first.
		for (int seat = 1; seat < 4; seat++) {
			PlayerProcess p = others.get(seat - 1);
			p.await("DONE pairs");
			p.send("sit " + seat);
			p.await("DONE sit");
		}
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof Gameplay2vs2Screen);
		PlayerProcess.autoplay();
		for (PlayerProcess p : others) {
			p.await("END", 10);
		}
		// ... and here too
		Headless.await(() -> {
			Object modal = field(ScreenManager.getInstance().peekScreen(), "mEofMatchModal");
			return ((com.lordalin.truco.screens.modals.EndOfMatchModal) modal).isShowing();
		});

		try (Jedis j = OnlineGame.redis()) {
			Headless.await(() -> j.zcard("individual_ranking_pairs") == 2); // written on its own thread
			List<Tuple> pairs = new ArrayList<Tuple>(j.zrangeWithScores("ranking_pairs", 0, -1));
			assertEquals(1, pairs.size());
			// A pair is stored as "a/b". Each winner's own key names it with his address first.
			String[] winners = pairs.get(0).getElement().split("/");
			double points = pairs.get(0).getScore();
			assertTrue(points > 0);
			assertEquals(points, j.zscore("player_ranking_pairs_" + winners[0], winners[0] + "/" + winners[1]), 0);
			assertEquals(points, j.zscore("player_ranking_pairs_" + winners[1], winners[1] + "/" + winners[0]), 0);
			Set<String> individual = j.zrange("individual_ranking_pairs", 0, -1);
			// The individual ranking must hold exactly the two winners.
			assertEquals(Set.of(winners), individual);
		}
	}

	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
