package com.lordalin.truco.screens.tournypublic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.lordalin.truco.OnlineGame;
import com.lordalin.truco.Headless;
import com.lordalin.truco.Widgets;
import com.lordalin.truco.enums.GameStatus;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.TournamentRound;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.TournamentData;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.multiplayer.MultiplayerMenuScreen;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

/**
 * The public tournament as one player sees it, the other player answering through Redis as his
 * game would: registration (the first match puts the player in the round of 32), the draw of a
 * rival from the round's waiting list, a won match that advances to the round of 16, the draw
 * screen and the champions' ranking.
 */
public class PublicTournamentTest {

	private static final String ME = "ana.public@example.com";
	private static final String RIVAL = "beto@example.com";
	@ClassRule
	public static final ExternalResource GAME = Headless.during(() -> OnlineGame.menuWithShot(3793), OnlineGame::stop);

	/** The next message in the rival's inbox, waited for. */
	private static JSONObject rivalInbox() throws Exception {
		return inbox(RIVAL);
	}

	/** The next message in the player's inbox, waited for. */
	private static JSONObject inbox(String email) throws Exception {
		// The wait gives up after 30 seconds, polling every 100 ms.
		long end = System.currentTimeMillis() + 30000;
		String message;
		// lpop removes the message, so each call takes the next one in order.
		while ((message = JedisService.lpop("queue_" + email)) == null) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no message for the rival");
			Thread.sleep(100);
		}
		return new JSONObject(message);
	}

	private static void awaitText(String text) throws Exception {
		Headless.await(() -> Widgets.shows(Widgets.stage().getRoot(), text));
	}

	/**
	 * Logs the player in, puts the rival in the first round's list, and asks to play from the
	 * multiplayer menu's "Torneos", public ones.
	 */
	private static void playInThePublicTournament(String me, String name, String rival) throws Exception {
		Headless.onGameThread(() -> {
			OnlineGame.player(me, name).saveLocal();
			// as a login does: the inbox and the Shot client follow the player's e-mail
			ScreenManager.getTrucoService().updateEmail(me);
			JedisService.instance();
			return null;
		});
		Headless.await(() -> JedisService.isShotConnected());
		// The rival waits in the not-started round's list, where the draw looks for an opponent.
		JedisService.rpush(Tools.getTournamentWaitingString() + "_" + TournamentRound.NO_START.val, rival);
		Headless.onGameThread(() -> { ScreenManager.getInstance().pushScreen(new MultiplayerMenuScreen()); return null; });
		Headless.onGameThread(() -> Widgets.click(Widgets.stage().getRoot(), Tools.getString("tournys")));
		Headless.onGameThread(() -> Widgets.click(Widgets.withRegion(Widgets.stage().getRoot(), "tf_modal_box_public")));
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof MultiplayerTournamentScreen);
		// The tournament screen shows the not-started round before "play" is tapped.
		awaitText(Headless.onGameThread(() -> Tools.getString("no_start")));
		Headless.onGameThread(() -> Widgets.click(Widgets.stage().getRoot(), Tools.getString("play")));
		Headless.onGameThread(() -> Widgets.click(Widgets.stage().getRoot(), Tools.getString("ok")));
	}

	@Test
	public void drawARivalWinTheMatchAndAdvance() throws Exception {
		Profile rival = OnlineGame.player(RIVAL, "Beto Gomez");
		// a past champion is in the ranking
		JedisService.zincrby(Tools.getTournamentRankString(), 2, RIVAL);
		playInThePublicTournament(ME, "Ana Diaz", RIVAL);

		// the rival is challenged, accepts, and the match starts
		JSONObject request = rivalInbox();
		assertEquals(MessageType.TOURNY.toString(), request.getString("type"));
		assertEquals(GameStatus.REQUEST_GAME.toString(), request.getString("value"));
		JSONObject start = JSONUtils.getObject(MessageType.TOURNY, GameStatus.START_GAME.toString());
		start.put("data", new JSONObject(rival.getJson()));
		JedisService.rpush("queue_" + ME, start.toString());
		// The game answers the rival's start with a confirmation before the match screen comes up.
		assertEquals(GameStatus.CONFIRM_GAME.toString(), rivalInbox().getString("value"));
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof GameplayScreen);
		// Starting the first match is what puts the player in the round of 32.
		assertEquals(TournamentRound.ROUND_32, JedisService.getTournament(Tools.getTournamentString() + ME).currentRound);

		// won 30 to 10
		OnlineGame.winMatch(10);
		// The end of the won match reaches the rival as an ACK.
		assertEquals(MessageType.ACK.toString(), rivalInbox().getString("type"));
		TournamentData data = JedisService.getTournament(Tools.getTournamentString() + ME);
		assertEquals(TournamentRound.ROUND_16, data.currentRound);
		// With false, the draw is searched with equals, not by identity.
		assertTrue(data.draw.contains(RIVAL, false));

		// back in the tournament: the round reached, and the draw with the beaten rival
		Headless.onGameThread(() -> { ScreenManager.getInstance().popScreen(); return null; });
		// The notice of the round reached must be dismissed before the round's name is shown.
		awaitText(Headless.onGameThread(() -> Tools.getString("tourny_round_body", Tools.getString("round_16_reach"))));
		Headless.onGameThread(() -> Widgets.click(Widgets.stage().getRoot(), Tools.getString("ok")));
		awaitText(Headless.onGameThread(() -> Tools.getString("round_16")));
		Headless.onGameThread(() -> { ScreenManager.getInstance().pushScreen(new MultiplayerTournamentDrawScreen(data)); return null; });
		awaitText("Beto");
		Headless.onGameThread(() -> { ScreenManager.getInstance().popScreen(); return null; });

		Headless.onGameThread(() -> Widgets.click(Widgets.stage().getRoot(), Tools.getString("rankings")));
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof MultiplayerTournamentRankingScreen);
		awaitText(rival.getName());
	}

	@Test
	public void aStartThatCrossesTheCancelledWaitIsCancelled() throws Exception {
		// Inboxes and tournament entries are keyed by e-mail, so other addresses keep this test
		// apart from the one above.
		String me = "cora.public@example.com", rivalEmail = "dario.public@example.com";
		Profile rival = OnlineGame.player(rivalEmail, "Dario Ruiz");
		playInThePublicTournament(me, "Cora Paz", rivalEmail);
		assertEquals(GameStatus.REQUEST_GAME.toString(), inbox(rivalEmail).getString("value"));

		// the player gives up waiting; the rival's start, already on its way, comes after
		Headless.onGameThread(() -> Widgets.click(Widgets.stage().getRoot(), Tools.getString("cancel")));
		assertEquals(GameStatus.CANCEL_GAME.toString(), inbox(rivalEmail).getString("value"));
		JSONObject start = JSONUtils.getObject(MessageType.TOURNY, GameStatus.START_GAME.toString());
		start.put("data", new JSONObject(rival.getJson()));
		JedisService.rpush("queue_" + me, start.toString());
		// A start that arrives after the cancel is answered with a second cancel instead of a
		// match.
		assertEquals(GameStatus.CANCEL_GAME.toString(), inbox(rivalEmail).getString("value"));
		// Two screens are popped to leave the tournament screens open before this test.
		Headless.onGameThread(() -> { ScreenManager.getInstance().popScreen(); ScreenManager.getInstance().popScreen(); return null; });
	}
}
