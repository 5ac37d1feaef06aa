/*
 * Drives the national tour and the 2 vs 2 tour on one headless game, calling the methods the
 * buttons call and reaching private fields and methods by reflection. Screen and model changes run
 * on the game thread through Headless.onGameThread, while the test thread uses Headless.await to
 * poll the top of the ScreenManager stack until a transition lands. The helpers chain together:
 * openMap returns to the menu and opens the map, challenge goes from map to ranking to detail to
 * an accepted challenge and waits for the deal, and finish forces a final score and answers the
 * end modal. The tests share the saved Profile and preferences, so each one first sets the points
 * it relies on.
 */
package com.lordalin.truco.screens.nationaltour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.lordalin.truco.Headless;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.GameState;
import com.lordalin.truco.model.GameState2vs2;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Pair;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.gameplay.EndOfGameScreen;
import com.lordalin.truco.screens.gameplay.FinalPointsScreen;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.menu.MenuScreen;
import com.lordalin.truco.screens.modals.EndOfMatchModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.pairs.Gameplay2vs2Screen;
import com.lordalin.truco.services.DatabaseService;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.RankingUtils;
import com.lordalin.truco.utils.ScreenManager;

/**
 * The national tour and the 2 vs 2 tour from the menu's "national tour" entry, on the game the
 * desktop launcher builds: the screens are driven through the calls their buttons make.
 */
public class TourTest {

	/**
	 * The rule wraps the whole class, so every test runs in the same game; this is why openMap
	 * pops back to the menu instead of expecting a fresh start.
	 */
	@ClassRule
	public static final ExternalResource GAME = Headless.during(Headless::menu);

	/**
	 * The screen on top of the ScreenManager stack; the awaits below poll it until the expected
	 * screen appears.
	 */
	private static Screen top() {
		return ScreenManager.getInstance().peekScreen();
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// Reached only after no class in the hierarchy declares the name.
		throw new NoSuchFieldException(name);
	}

	/**
	 * Wraps a void body as a value-returning lambda for Headless.onGameThread; the null is only
	 * there because a value is required.
	 */
	private static void run(Callable0 call) throws Exception {
		Headless.onGameThread(() -> { call.run(); return null; });
	}

	/**
	 * Needed because Runnable cannot throw checked exceptions, and the bodies use reflective
	 * lookups that do.
	 */
	private interface Callable0 {
		void run() throws Exception;
	}

	/**
	 * Changes the profile returned by Profile.getProfile and saves it locally, so screens built
	 * afterwards read the new points.
	 */
	private static void saveProfile(java.util.function.Consumer<Profile> change) {
		Profile profile = Profile.getProfile();
		change.accept(profile);
		profile.saveLocal();
	}

	/** Opens the map from the menu (popping whatever is above the menu first). */
	private static RegionsScreen openMap() throws Exception {
		// Popping until the menu is on top works whatever an earlier test left open, but it
		// requires the menu to be somewhere on the stack.
		run(() -> {
			while (!(top() instanceof MenuScreen)) ScreenManager.getInstance().popScreen();
			((MenuScreen) top()).openEntry(BaseScreen.NATIONAL_TOUR);
		});
		Headless.await(() -> top() instanceof RegionsScreen);
		return Headless.onGameThread(() -> (RegionsScreen) top());
	}

	/** The region's lowest CPU, the one the ranking lets a new player challenge. */
	private static CPU lowestCpu(RegionEnum region) throws Exception {
		// Sorting with the points comparator puts higher points first, so the last index is the
		// lowest CPU; an empty region would throw IndexOutOfBoundsException.
		return Headless.onGameThread(() -> {
			ArrayList<CPU> cpus = DatabaseService.getPlayersByRegion(region);
			Collections.sort(cpus, User.getComparator(User.SortParameter.POINTS));
			return cpus.get(cpus.size() - 1);
		});
	}

	/** Map → region's ranking → CPU's detail → challenge → the match. */
	private static GameplayScreen challenge(RegionsScreen map, RegionEnum region, CPU cpu) throws Exception {
		// The ranking must be on the stack under the detail screen, because popping the points
		// screen after a match returns to it.
		run(() -> map.doRegionClick(region));
		Headless.await(() -> top() instanceof RankingScreen);
		run(() -> {
			// The detail screen is pushed directly instead of tapping a ranking row;
			// showChallengeModal fills mGenericModal, and its positive callback is the acceptance
			// that starts the match.
			PlayerDetailScreen detail = new PlayerDetailScreen(cpu, region);
			ScreenManager.getInstance().pushScreen(detail);
			detail.showChallengeModal(cpu, region);
			GenericModal modal = field(detail, "mGenericModal");
			modal.positiveCallback.onCallback(null);
		});
		Headless.await(() -> top() instanceof GameplayScreen);
		GameplayScreen game = Headless.onGameThread(() -> (GameplayScreen) top());
		// Waits for the three dealt cards so the match is fully set up before a test changes its
		// points or cards.
		Headless.await(() -> ((Match) field(game, "mMatch")).getUser().cards.size() == 3);
		return game;
	}

	/** Ends the match at these points the way a last hand does, and answers the end modal with "continue". */
	private static void finish(Screen game, int user, int opponent, boolean userWon) throws Exception {
		// Sets the user's and player 1's points, then calls the private showEndOfMatch(boolean) as
		// a last hand would; getDeclaredMethod only sees methods declared on the screen's own
		// class, not inherited ones.
		run(() -> {
			Match match = field(game, "mMatch");
			match.getUser().points = user;
			match.getPlayer(1).points = opponent;
			Method end = game.getClass().getDeclaredMethod("showEndOfMatch", boolean.class);
			end.setAccessible(true);
			end.invoke(game, userWon);
		});
		// The modal is read only after showEndOfMatch has run, and the test waits for it to show
		// before answering; its negative callback is the "continue" answer.
		EndOfMatchModal modal = Headless.onGameThread(() -> field(game, "mEofMatchModal"));
		Headless.await(() -> modal.isShowing());
		run(() -> modal.negativeCallback.onCallback(null));
	}

	@Test
	public void regionsUnlockWithPointsAndTheMapIsBuiltAfreshEachTime() throws Exception {
		// The Patagonia threshold is exactly 4000 points: 3999 keeps it closed and 4000 opens it,
		// and with 20000 points the sixth enabled region is Malvinas.
		assertFalse(Headless.onGameThread(() -> RegionEnum.PATAGONIA.isEnabled(3999)));
		assertTrue(Headless.onGameThread(() -> RegionEnum.PATAGONIA.isEnabled(4000)));
		assertEquals(RegionEnum.MALVINAS, Headless.onGameThread(() -> RegionEnum.getEnabledRegions(20000).get(5)));

		RegionsScreen map = openMap();
		Stage stage = Headless.onGameThread(() -> field(map, "mStage"));
		// Counting actors before and after a second show proves the map rebuilds its stage instead
		// of adding a second copy of every actor.
		int actors = Headless.onGameThread(() -> stage.getActors().size);
		run(() -> map.show());
		assertEquals(actors, (int) Headless.onGameThread(() -> stage.getActors().size));
	}

	@Test
	public void aWonTourMatchMovesTheUserUpAndTheRankingTellsTheNews() throws Exception {
		RegionEnum region = RegionEnum.BUENOS_AIRES;
		CPU cpu = lowestCpu(region);
		// One point below the lowest CPU puts the user just under it, so a win must move the user
		// past it.
		run(() -> saveProfile(p -> p.ptsBuenosAires = cpu.tourPoints - 1));
		int rankBefore = Headless.onGameThread(() -> RankingUtils.getRegionRank(region));

		GameplayScreen game = challenge(openMap(), region, cpu);
		finish(game, 30, 12, true);
		Headless.await(() -> top() instanceof FinalPointsScreen);

		// A smaller rank number is a higher place, so winning 30 to 12 must lower the number.
		assertTrue(Headless.onGameThread(() -> RankingUtils.getRegionRank(region)) < rankBefore);

		// the points screen goes back to the ranking, which reports a match between two CPUs
		assertTrue(LocalCache.ENDED_MATCH_NATIONAL_TOUR);
		// Popping the points screen returns to the ranking, which consumes the flag (hence false)
		// and shows the news modal.
		run(() -> ScreenManager.getInstance().popScreen());
		Headless.await(() -> top() instanceof RankingScreen);
		RankingScreen ranking = Headless.onGameThread(() -> (RankingScreen) top());
		assertFalse(LocalCache.ENDED_MATCH_NATIONAL_TOUR);
		assertTrue(Headless.onGameThread(() -> ((GenericModal) field(ranking, "mGenericModal")).isShowing()));
	}

	@Test
	public void aMatchLeftMidwayIsResumedFromTheMap() throws Exception {
		RegionEnum region = RegionEnum.BUENOS_AIRES;
		RegionsScreen map = openMap();
		GameplayScreen game = challenge(map, region, lowestCpu(region));
		// With 7 to 4 saved, the BACK key opens the exit modal in mGenericModal, and its positive
		// callback leaves the match back to the very same map instance.
		run(() -> {
			Match match = field(game, "mMatch");
			match.getUser().points = 7;
			match.getOpponent().points = 4;
			game.doSaveGame();
			game.keyUp(Input.Keys.BACK);
			GenericModal exit = field(game, "mGenericModal");
			exit.positiveCallback.onCallback(null);
		});
		Headless.await(() -> top() == map);
		assertNotNull(Headless.onGameThread(() -> GameState.obtain()));

		// With a saved game, the region click shows a resume modal rather than opening the
		// ranking; accepting it builds a new GameplayScreen.
		run(() -> {
			map.doRegionClick(region);
			GenericModal resume = field(map, "mGenericModal");
			resume.positiveCallback.onCallback(null);
		});
		// The check against the old game makes sure the screen is a fresh one built from the saved
		// state.
		Headless.await(() -> top() instanceof GameplayScreen && top() != game);
		Match resumed = Headless.onGameThread(() -> field(top(), "mMatch"));
		Headless.await(() -> resumed.getUser().cards.size() == 3);
		// The restored points 7 and 4 and the tour mode come from the saved GameState.
		assertEquals(7, resumed.getUser().points);
		assertEquals(4, resumed.getOpponent().points);
		assertEquals(Mode.NATIONAL_TOUR, resumed.mode);
		run(() -> ScreenManager.getInstance().popScreen());
	}

	@Test
	public void winningMalvinasAtTheTopEndsTheTourWithTheCredits() throws Exception {
		RegionEnum region = RegionEnum.MALVINAS;
		run(() -> Gdx.app.getPreferences("PREFS_TRUCO").putBoolean("prefs_warning_malvinas", false).flush());
		CPU top = Headless.onGameThread(() -> {
			ArrayList<CPU> cpus = DatabaseService.getPlayersByRegion(region);
			Collections.sort(cpus, User.getComparator(User.SortParameter.POINTS));
			// Index 0 after the points sort is the top CPU, and the user is saved one point below
			// it.
			saveProfile(p -> p.ptsMalvinas = cpus.get(0).tourPoints - 1);
			return cpus.get(0);
		});
		GameplayScreen game = challenge(openMap(), region, top);
		finish(game, 30, 20, true);
		Headless.await(() -> top() instanceof EndOfGameScreen);
		// Beating the top CPU puts the user first, and the tour ends on EndOfGameScreen rather
		// than the points screen.
		assertEquals(1, (int) Headless.onGameThread(() -> RankingUtils.getRegionRank(region)));
		run(() -> ScreenManager.getInstance().popScreen());
	}

	@Test
	public void theTwoVsTwoTourScoresHandsForTheRightPairAndResumesWithTheSameSeats() throws Exception {
		// the frigate opens once Malvinas is won: pick a partner, then a pair from the ranking
		run(() -> saveProfile(p -> p.ptsMalvinas = 1000000));
		RegionsScreen map = openMap();
		CPU partner = lowestCpu(RegionEnum.CUYO);
		run(() -> {
			// The partner id is stored in preferences before the frigate click, so the pairs
			// ranking is built with that partner.
			Gdx.app.getPreferences("PREFS_TRUCO").putInteger("prefs_2vs2_partner", partner.id).flush();
			map.doFragataClick();
		});
		Headless.await(() -> top() instanceof Ranking2vs2Screen);
		Ranking2vs2Screen pairs = Headless.onGameThread(() -> (Ranking2vs2Screen) top());
		run(() -> {
			// Keeps the last pair in which neither seat is the partner; if every pair contains the
			// partner, rivals stays null.
			ArrayList<Pair> all = field(pairs, "mPlayers");
			Pair rivals = null;
			for (Pair p : all) {
				if (p.playerOne.id != partner.id && p.playerTwo.id != partner.id) rivals = p;
			}
			pairs.doClickOpponent(rivals);
			((GenericModal) field(pairs, "mGenericModal")).positiveCallback.onCallback(null);
		});
		Headless.await(() -> top() instanceof Gameplay2vs2Screen);
		Gameplay2vs2Screen game = Headless.onGameThread(() -> (Gameplay2vs2Screen) top());
		Match match = Headless.onGameThread(() -> field(game, "mMatch"));
		// Waits for the deal before the cards of the first hand are rewritten.
		Headless.await(() -> match.getUser().cards.size() == 3);

		// seats: user, right rival, partner, left rival; the partner's best card wins the hand for the user's pair
		assertEquals(partner.id, (int) Headless.onGameThread(() -> match.getPartner().id));
		// Each first card is marked as played in hand 1, with priorities 10, 11, 1 and 13 for
		// seats 0 to 3; the partner's 1 must beat every other card, so a lower priority is the
		// stronger card here.
		boolean userPairWon = Headless.onGameThread(() -> {
			for (int i = 0; i < 4; i++) {
				Card card = match.users.get(i).cards.get(0);
				card.playedInHand = 1;
				card.priority = i == 2 ? 1 : 10 + i;
			}
			return match.isUserHandWinner(1) && !match.isOpponentHandWinner(1);
		});
		assertTrue(userPairWon);
		// a "no quiero" from the partner gives the truco to the rivals
		int[] scores = Headless.onGameThread(() -> {
			// With the partner as last actor, TRUCO followed by NOQUIERO gives one truco point to
			// the rivals, which leaves a score of 0 to 1; the actions are cleared afterwards so
			// they do not carry into later steps.
			match.lastActionUser = match.getPartner();
			match.trucoActions.add(TrucoAction.TRUCO);
			match.trucoActions.add(TrucoAction.NOQUIERO);
			match.updatePlayersTrucoPoints(1);
			match.trucoActions.clear();
			return new int[] { match.getUser().points, match.getPlayer(1).points };
		});
		assertEquals(0, scores[0]);
		assertEquals(1, scores[1]);

		// leave with the user as pie, and come back to the same seats from the frigate
		run(() -> {
			// At 3 to 1 with the user as pie, the save is taken before popping the game screen, so
			// GameState2vs2 has something to return.
			match.getUser().points = 3;
			match.pieUser = match.getUser();
			game.doSaveGame();
			ScreenManager.getInstance().popScreen();
		});
		GameState2vs2 saved = Headless.onGameThread(() -> GameState2vs2.obtain());
		assertNotNull(saved);
		run(() -> {
			while (top() != map) ScreenManager.getInstance().popScreen();
			map.resumeMatch2vs2(saved);
			((GenericModal) field(map, "mGenericModal")).positiveCallback.onCallback(null);
		});
		Headless.await(() -> top() instanceof Gameplay2vs2Screen && top() != game);
		Match resumed = Headless.onGameThread(() -> field(top(), "mMatch"));
		Headless.await(() -> resumed.getUser().cards.size() == 3);
		// Points 3 and 1 and the pie seat must all survive the save and reload.
		assertEquals(3, resumed.getUser().points);
		assertEquals(1, resumed.getPlayer(1).points);
		assertEquals(resumed.getUser(), resumed.pieUser);

		// the end of the match adds the pair's points to the frigate
		int before = Headless.onGameThread(() -> RankingUtils.getFragataPoints());
		Screen resumedGame = Headless.onGameThread(() -> top());
		finish(resumedGame, 30, 5, true);
		assertTrue(Headless.onGameThread(() -> RankingUtils.getFragataPoints()) > before);
		assertNull(Headless.onGameThread(() -> GameState2vs2.obtain()));
	}
}
