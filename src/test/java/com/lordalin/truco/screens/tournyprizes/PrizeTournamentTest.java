/*
 * Walks the prize tournament from the menu on a headless game and checks what it stores in Redis.
 * One test checks that a match result left unsaved offline is charged once, even when the
 * tournament screen is opened twice. The other registers through the form, confirms the e-mail,
 * views the rules, and wins a match against the machine. It then checks the stored record, the
 * ranking score and the ranking screen. Redis is flushed once before the menu starts, and both
 * tests share that game.
 */
package com.lordalin.truco.screens.tournyprizes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.lordalin.truco.OnlineGame;
import com.lordalin.truco.Headless;
import com.lordalin.truco.Widgets;
import com.lordalin.truco.model.PrizeTourny;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.menu.HelpDetailScreen;
import com.lordalin.truco.screens.menu.MenuScreen;
import com.lordalin.truco.server.PrizeTournyMailer;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

/**
 * The prize tournament from the menu's "Torneo": presentation, registration (confirmed by the
 * backend's stand-in), the tournament screen and its rules, a won match, and the ranking.
 */
public class PrizeTournamentTest {

	private static final String EMAIL = "ana@example.com";
	private static HeadlessApplication app;

	@BeforeClass
	public static void startGame() throws Exception {
		OnlineGame.flush();
		// The menu screen must be on top when the registration test starts, as it casts peekScreen
		// to MenuScreen.
		app = OnlineGame.menu();
	}

	@AfterClass
	public static void stop() {
		OnlineGame.stop(app);
	}

	private static void click(String key) throws Exception {
		assertTrue(key, Headless.onGameThread(() -> Widgets.click(Widgets.stage().getRoot(), Tools.getString(key))));
	}

	/**
	 * Waits until any actor on the stage shows the given text.
	 */
	private static void awaitText(String text) throws Exception {
		Headless.await(() -> Widgets.shows(Widgets.stage().getRoot(), text));
	}

	/**
	 * Collects every TextField in depth-first order, visible or not, so form fields arrive in
	 * layout order.
	 */
	private static void fields(Actor actor, List<TextField> found) {
		if (actor instanceof TextField) found.add((TextField) actor);
		if (actor instanceof Group) for (Actor child : ((Group) actor).getChildren()) fields(child, found);
	}

	@Test
	public void aMatchLeftOfflineIsChargedOnce() throws Exception {
		PrizeTourny tourny = new PrizeTourny();
		tourny.email = "bea@example.com";
		tourny.name = "Bea Diaz";
		tourny.dni = "30222333";
		// Starts at 3 played so one charged match gives 4.
		tourny.played = 3;
		JedisService.savePrizeTourny(tourny);
		// as a match paused without a connection leaves it
		Headless.onGameThread(() -> { Tools.setPreferenceInt("prize_tourny_unsaved_data", 1); return null; });
		// The screen is opened twice; played ends at 4, not 5, so the flag must be consumed on the
		// first visit.
		for (int visit = 0; visit < 2; visit++) {
			Headless.onGameThread(() -> { ScreenManager.getInstance().pushScreen(new TournamentScreen(tourny.email)); return null; });
			awaitText("Bea Diaz");
			Headless.onGameThread(() -> { ScreenManager.getInstance().popScreen(); return null; });
		}
		// Records are read under the prize_tourny_quarantine prefix followed by the e-mail.
		assertEquals(4, JedisService.getPrizeTourny("prize_tourny_quarantine" + tourny.email).played);
	}

	@Test
	public void registerConfirmPlayAndReachTheRanking() throws Exception {
		MenuScreen menu = Headless.onGameThread(() -> (MenuScreen) ScreenManager.getInstance().peekScreen());
		Headless.onGameThread(() -> { menu.openEntry(BaseScreen.TOURNAMENT); return null; });
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof TournamentPresentationScreen);
		click("continue_low");
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof TournamentRegistrationScreen);

		// the form: name, DNI, e-mail and the terms switch
		Headless.onGameThread(() -> {
			List<TextField> found = new ArrayList<TextField>();
			fields(Widgets.stage().getRoot(), found);
			// The indexes follow the form's order: name, DNI, then e-mail.
			found.get(0).setText("Ana Diaz");
			found.get(1).setText("30111222");
			found.get(2).setText(EMAIL);
			return null;
		});
		click("save");
		// The first save is refused while terms are not accepted; the localized message is
		// resolved on the game thread and then awaited.
		awaitText(Headless.onGameThread(() -> Tools.getString("terms_not_accepted")));
		// The base_small region is the terms switch.
		Headless.onGameThread(() -> Widgets.click(Widgets.withRegion(Widgets.stage().getRoot(), "base_small")));
		click("save");
		click("ok");

		// registered, and waiting for the e-mail's confirmation
		awaitText(Headless.onGameThread(() -> Tools.getString("modal_confirm_email_body", EMAIL)));
		PrizeTourny saved = JedisService.getPrizeTourny("prize_tourny_quarantine" + EMAIL);
		assertEquals("Ana Diaz", saved.name);
		assertEquals("30111222", saved.dni);
		// The mailer's confirmPending must return 1 before the in-game confirm button is pressed.
		assertEquals(1, PrizeTournyMailer.confirmPending());
		click("confirm");
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof TournamentScreen);
		awaitText("Ana Diaz");

		// its rules
		click("terms");
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof HelpDetailScreen);
		awaitText(Headless.onGameThread(() -> Tools.getString("help_prize_tourny_body")));
		Headless.onGameThread(() -> { ScreenManager.getInstance().popScreen(); return null; });

		// a match against the machine, won 30 to 12
		click("play");
		click("start");
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof GameplayScreen);
		// The machine ends the match with 12 points.
		OnlineGame.winMatch(12);
		// The results are read only after LocalCache.ranksUpdated is set.
		Headless.await(() -> LocalCache.ranksUpdated);
		PrizeTourny after = JedisService.getPrizeTourny("prize_tourny_quarantine" + EMAIL);
		assertEquals(1, after.played);
		assertEquals(1, after.won);
		assertTrue(after.points > 0);
		// The ranking sorted set stores the record's points as the member's score.
		assertEquals(after.points, (int) JedisService.zscore("prize_tourny_ranking_quarantine", EMAIL));

		// the ranking (nothing in the game opens it: it is opened as the tournament would)
		Headless.onGameThread(() -> { ScreenManager.getInstance().pushScreen(new TournamentRankingScreen(LocalCache.prizeTourny)); return null; });
		// This player is expected at the top of the ranking screen, with the same points as the
		// stored record.
		awaitText("#1");
		awaitText(String.valueOf(after.points));
	}
}
