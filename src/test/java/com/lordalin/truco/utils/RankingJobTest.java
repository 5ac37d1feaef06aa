/*
 * Exercises RankingUtils and the JedisService ranking reads against an online game started by
 * OnlineGame with four registered players. Tests build Match objects on the game thread, using
 * seat to wrap a profile and its match points in a CPU seat, then call updateRankings. They poll
 * with awaitScore for the sorted-set writes instead of assuming these are done when updateRankings
 * returns, and only then read scores and ranks back. All tests share the same Redis keys and JUnit
 * runs them in no fixed order, so each asserts only what holds whichever ran first.
 */
package com.lordalin.truco.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.lordalin.truco.Headless;
import com.lordalin.truco.OnlineGame;
import com.lordalin.truco.Widgets;
import com.lordalin.truco.enums.ConnectionMode;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Pair;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.multiplayer.MultiplayerRankingScreen;
import com.lordalin.truco.services.JedisService;

/**
 * Finished online matches move the rankings as RankingUtils computes, and the ranking screens'
 * reads give each player's position: 1 vs 1 (historic and weekly), 2 vs 2 (pairs, a player's own
 * pairs, individual).
 */
public class RankingJobTest {

	private static final String ANA = "ana@example.com", BOB = "bob@example.com", CARLA = "carla@example.com", DANI = "dani@example.com";
	private static HeadlessApplication app;

	@BeforeClass
	public static void start() throws Exception {
		// The first player is the signed-in one, whose profile Profile.getProfile returns; the
		// others get the first four characters of their email as name.
		app = OnlineGame.start(ANA, "Ana Alvarez");
		for (String e : new String[] { BOB, CARLA, DANI }) OnlineGame.player(e, e.substring(0, 4));
	}

	@AfterClass
	public static void stop() {
		OnlineGame.stop(app);
	}

	/**
	 * The CPU object is only a seat holding a profile and the points it scored in the match.
	 */
	private static CPU seat(Profile p, int points) {
		CPU u = new CPU();
		u.profile = p;
		u.points = points;
		return u;
	}

	private static Profile profile(String email) {
		return Profile.toProfile(JedisService.getProfile(email));
	}

	private static void awaitScore(String key, String member) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, while the score still reads 0; on
		// timeout it returns quietly and leaves the assertions to fail.
		for (int i = 0; i < 100 && JedisService.zscore(key, member) == 0; i++) Thread.sleep(50);
	}

	@Test
	public void aWonOneVsOneMovesTheHistoricAndWeeklyRankings() throws Exception {
		// Gives BOB a weekly score of 40 first, so ANA reaching weekly rank 0 shows her points
		// exceed 40.
		JedisService.zincrby("weekly_ranking", 40, BOB);
		Profile ana = Headless.onGameThread(() -> {
			// connectionMode is static and other test classes switch it, so it is set here before
			// the match is built.
			LocalCache.connectionMode = ConnectionMode.REDIS;
			Match match = new Match(30, true, Mode.MULTIPLAYER);
			match.users.add(seat(Profile.getProfile(), 30));
			match.users.add(seat(profile(BOB), 10));
			ArrayList<com.lordalin.truco.model.Point> win = new ArrayList<>(), loss = new ArrayList<>();
			// With 30 points of a 30-point match against 10, the user is the winner, so the win
			// list's total is what the profile's total must equal after updateRankings.
			RankingUtils.calculatePlayerMatchPoints(match, win, loss);
			int expected = RankingUtils.getTotalPoints(win);
			RankingUtils.updateRankings(match);
			assertEquals(expected, match.getUser().profile.multiplayerTotalPts);
			return match.getUser().profile;
		});
		assertTrue(ana.multiplayerTotalPts > 40);
		awaitScore("weekly_ranking", ANA);

		assertEquals(ana.multiplayerTotalPts, profile(ANA).multiplayerTotalPts);
		assertEquals(1, profile(ANA).multiplayerTotalWon);
		assertEquals(ana.multiplayerTotalPts, JedisService.zscore("ranking", ANA), 0);
		Object[] weekly = JedisService.getRanks("weekly_ranking", ANA);
		// getRanks returns the zero-based rank and then the score, as a Long and a Double.
		assertEquals(0L, weekly[0]);
		assertEquals((double) ana.multiplayerTotalPts, (Double) weekly[1], 0);
		assertEquals(ANA, JedisService.getCompleteRanking("weekly_ranking").get(0).profile.emailId);
		assertEquals(1L, JedisService.getRanks("weekly_ranking", BOB)[0]);
	}

	@Test
	public void aWonTwoVsTwoMovesThePairsRankings() throws Exception {
		int total = Headless.onGameThread(() -> {
			Match match = new Match(30, true, Mode.TWOVSTWO_MULTIPLAYER);
			match.users.add(seat(Profile.getProfile(), 30));
			match.users.add(seat(profile(BOB), 12));
			match.users.add(seat(profile(CARLA), 30));
			match.users.add(seat(profile(DANI), 12));
			// Seats are 30, 12, 30, 12, so the first and third seats, ANA and CARLA, form the
			// winning pair.
			match.originalUsers = new ArrayList<User>(match.users);
			RankingUtils.updateRankings(match);
			// Returns the fixed 2 vs 2 award, which every score assertion below compares against.
			return RankingUtils.TOTAL_2VS2_POINTS;
		});
		assertTrue(total > 0);
		awaitScore("individual_ranking_pairs", CARLA);

		// The shared key names the pair "first/second" with the signed-in player first; each
		// player's own key puts that player's email first.
		String pair = ANA + "/" + CARLA;
		assertEquals(total, JedisService.zscore("ranking_pairs", pair), 0);
		assertEquals(0L, JedisService.getRanks("ranking_pairs", pair)[0]);
		ArrayList<Pair> pairs = JedisService.get22Ranking("ranking_pairs");
		assertEquals(CARLA, pairs.get(0).playerTwo.profile.emailId);
		assertEquals(total, JedisService.zscore("player_ranking_pairs_" + ANA, pair), 0);
		assertEquals(total, JedisService.zscore("player_ranking_pairs_" + CARLA, CARLA + "/" + ANA), 0);
		assertEquals(total, JedisService.zscore("individual_ranking_pairs", ANA), 0);
		// JedisService.zscore reads 0 for an absent member, as awaitScore relies on, so this
		// passes whether the loser was written with 0 or not at all.
		assertEquals(0, JedisService.zscore("individual_ranking_pairs", BOB), 0);
	}

	@Test
	public void aPlayersOwnPairsShowTheirRankInThePairsRanking() {
		// Scores below any won match's, so the other test's pair stays first whichever runs first.
		JedisService.zincrby("ranking_pairs", 0.3, DANI + "/" + BOB);
		JedisService.zincrby("ranking_pairs", 0.2, CARLA + "/" + DANI);
		JedisService.zincrby("ranking_pairs", 0.1, BOB + "/" + CARLA);
		JedisService.zincrby("player_ranking_pairs_" + BOB, 50, BOB + "/" + DANI);
		JedisService.zincrby("player_ranking_pairs_" + BOB, 40, BOB + "/" + CARLA);
		// With n other pairs all scoring above 0.3, the three added here take one-based ranks n+1,
		// n+2 and n+3; e.g. 2 other pairs give 3, 4 and 5.
		long above = JedisService.zcard("ranking_pairs") - 3;

		// BOB's own list is ordered by his own scores, 50 then 40, so the BOB/DANI pair comes
		// first, yet its rank is the one the shared key holds for DANI/BOB, and BOB/CARLA is third
		// of the three.
		ArrayList<Pair> pairs = JedisService.getPlayer22Ranking("player_ranking_pairs_" + BOB);
		assertEquals(DANI, pairs.get(0).playerTwo.profile.emailId);
		assertEquals(above + 1, pairs.get(0).rank);
		assertEquals(above + 3, pairs.get(1).rank);
	}

	@Test
	public void aPlayerNotInTheHistoricRankingSeesNoPosition() throws Exception {
		double score = JedisService.zscore("ranking", ANA); // another test may have ranked Ana
		JedisService.zrem("ranking", ANA);
		MultiplayerRankingScreen screen = Headless.onGameThread(() -> {
			MultiplayerRankingScreen s = new MultiplayerRankingScreen();
			ScreenManager.getInstance().pushScreen(s);
			return s;
		});
		Label efficiency = label(screen, "mPtsEfDyn"), position = label(screen, "mRankingLabel");
		Headless.await(() -> !efficiency.isVisible()); // the weekly ranking (no efficiency shown), loaded
		Headless.onGameThread(() -> Widgets.click(Widgets.stage().getRoot(), Tools.getString("historic")));
		Headless.await(() -> efficiency.isVisible()); // the historic one, loaded
		assertEquals("-", Headless.onGameThread(() -> position.getText().toString()));
		Headless.onGameThread(() -> { ScreenManager.getInstance().popScreen(); return null; });
		// Puts back the score read at the start, if there was one.
		if (score != 0) JedisService.zadd("ranking", score, ANA);
	}

	private static Label label(MultiplayerRankingScreen screen, String name) throws ReflectiveOperationException {
		// The labels are private fields, read by reflection; a renamed field makes
		// getDeclaredField throw NoSuchFieldException.
		Field field = MultiplayerRankingScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Label) field.get(screen);
	}
}
