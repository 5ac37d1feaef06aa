/*
 * Drives two account modals on the menu screen of a headless game and checks what each writes to
 * Redis. The error report modal is filled in and sent, and the report is read back from the stored
 * list. A tap outside a report modal that has no cancel callback must leave it open. An old
 * per-device profile is placed in Redis, shown by the transfer modal, then moved into the
 * logged-in profile and its rankings. The class setup empties Redis and saves the local profile
 * that every test relies on.
 */
package com.lordalin.truco.screens.modals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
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
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.OldVersionUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

import redis.clients.jedis.Jedis;

/**
 * The error report and the transfer from an old profile, on the menu. Nothing in the game opens
 * their modals (their owner screens are not in the tree), so each is shown as its owner would.
 */
public class AccountModalsTest {

	/**
	 * The e-mail saved on the local profile; the report's sender and the rankings' new member must
	 * match it.
	 */
	private static final String ME = "ana.report@example.com";
	private static HeadlessApplication app;

	/**
	 * Redis is flushed before the menu starts, so the report list and rankings begin empty for
	 * this class.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		OnlineGame.flush();
		app = OnlineGame.menu();
		Headless.onGameThread(() -> {
			Profile me = Tools.createNewProfile();
			me.emailId = ME;
			me.name = "Ana Diaz";
			me.saveLocal();
			return null;
		});
	}

	@AfterClass
	public static void stop() {
		OnlineGame.stop(app);
	}

	/**
	 * Searches depth-first for the first visible TextField and skips invisible groups with all
	 * their children. It returns null when none is found, and callers dereference the result at
	 * once.
	 */
	private static TextField field(Actor actor) {
		if (actor instanceof TextField && actor.isVisible()) return (TextField) actor;
		if (actor instanceof Group && actor.isVisible()) {
			for (Actor child : ((Group) actor).getChildren()) {
				TextField found = field(child);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * The whole report list is read, so exactly one entry is expected; a second report sent
	 * earlier in this class would break the count.
	 */
	@Test
	public void anErrorReportReachesTheReportsListWithTheSendersEmail() throws Exception {
		Headless.onGameThread(() -> {
			new ErrorReportModal(Widgets.stage()).show();
			field(Widgets.stage().getRoot()).setText("Las cartas no se reparten");
			return Widgets.click(Widgets.stage().getRoot(), Tools.getString("send"));
		});
		Headless.await(() -> Widgets.shows(Widgets.stage().getRoot(), Tools.getString("error_report_sent")));
		List<String> reports;
		try (Jedis j = OnlineGame.redis()) {
			reports = j.lrange("user_reports", 0, -1);
		}
		assertEquals(1, reports.size());
		JSONObject report = new JSONObject(reports.get(0));
		assertEquals("Las cartas no se reparten", report.getString("description"));
		assertEquals(ME, report.getString("email"));
	}

	/**
	 * Widgets.click returns whether the tap landed, so a missed tap yields a null modal and the
	 * assertion fails with a NullPointerException.
	 */
	@Test
	public void aTapBesideTheReportWithoutACancelCallbackLeavesItOpen() throws Exception {
		ErrorReportModal modal = Headless.onGameThread(() -> {
			ErrorReportModal report = new ErrorReportModal(Widgets.stage());
			report.show();
			// the modal's group is the stage's top child; its first child is the dimmed overlay
			return Widgets.click(((Group) Widgets.stage().getRoot().getChildren().peek()).getChildren().first()) ? report : null;
		});
		assertTrue(modal.isShowing());
		// The modal is closed on the game thread so it does not stay on the stage for the other
		// tests.
		Headless.onGameThread(() -> { modal.close(); return null; });
	}

	/**
	 * The old record is keyed by the device's phone id, not by e-mail; the weekly score is stored
	 * under that id as well.
	 */
	@Test
	public void anOldProfileOfThisDeviceIsShownAndTransferred() throws Exception {
		String phoneId = ScreenManager.getPlatformUtils().getPhoneId();
		JSONObject old = new JSONObject().put("phoneId", phoneId).put("points", 420).put("wins", 7).put("loses", 3).put("abandoned", 1);
		JedisService.updateProfile(phoneId, old.toString());
		JedisService.zadd("weekly_ranking", 35, phoneId);

		// the modal shows the old numbers: points, won, played, abandoned
		TransferInfoModal modal = Headless.onGameThread(() -> new TransferInfoModal(Widgets.stage()));
		Headless.onGameThread(() -> { modal.show(old); return null; });
		// Played is derived as wins plus losses: 7 + 3 = 10. Each number is checked on the game
		// thread while the modal is showing.
		for (String shown : new String[] { "420", "7", "10", "1" }) {
			assertTrue(shown, Headless.onGameThread(() -> Widgets.shows(Widgets.stage().getRoot(), shown)));
		}

		// transferring moves them into the profile and its rankings
		Profile me = Headless.onGameThread(() -> Profile.getProfile());
		// The transfer maps points 420 to total points, 7 + 3 to played, 7 to won and 1 to
		// abandoned.
		OldVersionUtils.updateOldProfile(me);
		assertEquals(420, me.multiplayerTotalPts);
		assertEquals(10, me.multiplayerTotalPlayed);
		assertEquals(7, me.multiplayerTotalWon);
		assertEquals(1, me.multiplayerAbandoned);
		OldVersionUtils.updateRankings(old, me);
		// The weekly score of 35 must reappear under the profile's e-mail; it is polled, so it may
		// land after updateRankings returns, while the overall ranking takes the old points.
		Headless.await(() -> JedisService.zscore("weekly_ranking", ME) == 35);
		assertEquals(420, (int) JedisService.zscore("ranking", ME));
	}
}
