/*
 * Tests the restore-points flow on the friends screen with the game menu and a Shot server on port
 * 3795 running for the class. The first test makes Ana the local player and Beto her friend, then
 * tags a Shot client for Beto online. It opens his card's restore option, enters 12 and 27, and
 * checks the FRIEND_REQUEST in his queue carries both scores. It then feeds his acceptance into
 * Ana's queue, deals each hand from his Shot client and folds Ana's side until the match ends. The
 * second test checks where the points field puts a digit typed at the cursor.
 */
package com.lordalin.truco.screens.multiplayer;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.eclipsesource.json.Json;
import com.lordalin.shot.Shot;
import com.lordalin.truco.OnlineGame;
import com.lordalin.truco.Headless;
import com.lordalin.truco.Widgets;
import com.lordalin.truco.enums.GameStatus;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Tag;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

/**
 * Restoring the points of an interrupted match with a friend: from the friend's card, the two
 * scores go with the challenge, and the accepted match starts from them and goes on to its end.
 */
public class RestorePointsTest {

	private static final String ME = "ana.restore@example.com";
	private static final String BETO = "beto.restore@example.com";
	/**
	 * Created and connected in the first test, disconnected after the class.
	 */
	private static Shot betosShot;

	@ClassRule
	public static final ExternalResource GAME = Headless.during(() -> OnlineGame.menuWithShot(3795), OnlineGame::stop);

	@AfterClass
	public static void stop() {
		betosShot.disconnect();
	}

	@Test
	public void theChallengeCarriesTheScoresAndTheMatchStartsFromThem() throws Exception {
		Headless.onGameThread(() -> {
			// Both profiles are written and Ana's is saved locally; the services are then pointed
			// at her address before the friends screen reads her list.
			OnlineGame.player(ME, "Ana Diaz").saveLocal();
			OnlineGame.player(BETO, "Beto Gomez");
			JedisService.addFriend(ME, BETO);
			ScreenManager.getTrucoService().updateEmail(ME);
			JedisService.instance();
			return null;
		});
		Headless.await(() -> JedisService.isShotConnected());
		// Beto's own Shot client, tagged Online, is what should mark him connected in Ana's list.
		betosShot = new Shot("http://127.0.0.1:3795", BETO, "s");
		betosShot.connect();
		betosShot.tagSet(Tag.Online);

		MultiplayerFriendsScreen friends = Headless.onGameThread(() -> {
			MultiplayerFriendsScreen s = new MultiplayerFriendsScreen();
			ScreenManager.getInstance().pushScreen(s);
			return s;
		});
		// Waits until the list has loaded exactly one friend and shows him connected.
		Headless.await(() -> friends.mUsers != null && friends.mUsers.size() == 1 && friends.mUsers.get(0).connected);

		// Beto's card: "restore points", then 12 for me and 27 for him
		Field infoField = MultiplayerFriendsScreen.class.getDeclaredField("mUserInfoModal");
		infoField.setAccessible(true);
		UserInfoModal info = (UserInfoModal) infoField.get(friends);
		Headless.onGameThread(() -> { friends.doClickRow(friends.mUsers.get(0), false); return null; });
		// The card's middle callback is the restore-points choice, opening the modal whose two
		// fields are filled next.
		Headless.onGameThread(() -> { info.middleCallback.onCallback(null); return null; });
		Headless.onGameThread(() -> {
			((TextField) Widgets.stage().getRoot().findActor("textFieldYou")).setText("12");
			((TextField) Widgets.stage().getRoot().findActor("textFieldOpp")).setText("27");
			// The button's text is matched upper-cased, as the modal shows it.
			return Widgets.click(Widgets.stage().getRoot(), Tools.getString("challenge").toUpperCase());
		});

		String sent = null;
		// Up to 200 polls of 50 ms, about ten seconds.
		for (int i = 0; i < 200 && sent == null; i++, Thread.sleep(50)) {
			sent = JedisService.lpop("queue_" + BETO);
		}
		JSONObject request = new JSONObject(sent);
		assertEquals(MessageType.FRIEND_REQUEST.toString(), request.getString("type"));
		// info_points maps each player's address to the score typed for them, as strings: 12 for
		// Ana, 27 for Beto.
		assertEquals("12", request.getJSONObject("info_points").getString(ME));
		assertEquals("27", request.getJSONObject("info_points").getString(BETO));

		// Beto's game accepts: the match starts 12 to 27 and goes on from there to its end at 30,
		// Beto's game dealing each hand and mine going to the deck.
		JSONObject accept = JSONUtils.getObject(MessageType.FRIENDS, GameStatus.START_GAME.toString());
		accept.put("data", new JSONObject(Profile.toProfile(JedisService.getProfile(BETO)).getJson()));
		JedisService.rpush("queue_" + ME, accept.toString());
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof GameplayScreen);
		GameplayScreen gameplay = Headless.onGameThread(() -> (GameplayScreen) ScreenManager.getInstance().peekScreen());
		Match match = (Match) field(gameplay, "mMatch");
		// doActionMenuUser is private; invoked with MAZO it sends Ana's hand to the deck.
		Method fold = GameplayScreen.class.getDeclaredMethod("doActionMenuUser", TrucoAction.class);
		fold.setAccessible(true);
		betosShot.tagSet(Tag.Online, Tag.Playing, Tag.Playing_Check);
		// The loop stops after six hands or as soon as the match ends; from 27, Beto needs three
		// more points to reach 30.
		for (int hand = 0; hand < 6 && !match.endOfMatch; hand++) {
			// mUpdatingDealing is true while the screen waits for a deal; the match may already be
			// over by then.
			Headless.await(() -> match.endOfMatch || (Boolean) field(gameplay, "mUpdatingDealing"));
			if (match.endOfMatch) break;
			// Both hands go from Beto's client, Ana's first, three cards each, named from her
			// side.
			betoDeals("user", "SWORDS_FOUR", "CUPS_FIVE", "GOLDS_SIX");
			betoDeals("opponent", "CLUBS_FOUR", "SWORDS_FIVE", "CUPS_SIX");
			Headless.await(() -> !(Boolean) field(gameplay, "mUpdatingDealing"));
			// Checked on the first hand only, before any fold has changed the score.
			if (hand == 0) {
				assertEquals(12, match.getUser().points);
				assertEquals(27, match.getOpponent().points);
			}
			Headless.onGameThread(() -> fold.invoke(gameplay, TrucoAction.MAZO));
		}
		Headless.await(() -> match.endOfMatch);
		// Ana only folds, so her 12 stays while Beto reaches 30.
		assertEquals(30, match.getOpponent().points);
		assertEquals(12, match.getUser().points);
	}

	@Test
	public void aDigitIsCheckedWhereTheCursorPutsIt() throws Exception {
		MultiplayerFriendsScreen friends = Headless.onGameThread(() -> {
			OnlineGame.player(ME, "Ana Diaz").saveLocal();
			ScreenManager.getTrucoService().updateEmail(ME);
			JedisService.instance();
			MultiplayerFriendsScreen s = new MultiplayerFriendsScreen();
			ScreenManager.getInstance().pushScreen(s);
			return s;
		});
		// what "restore points" on a friend's card opens
		Method restore = MultiplayerFriendsScreen.class.getDeclaredMethod("showRestoreModal", boolean.class);
		restore.setAccessible(true);
		String[] typed = Headless.onGameThread(() -> {
			// Invoked with false, showRestoreModal opens the points modal without going through a
			// friend's card.
			restore.invoke(friends, false);
			Stage stage = Widgets.stage();
			TextField you = (TextField) stage.getRoot().findActor("textFieldYou");
			you.setText("1");
			// With the cursor at 0, a typed digit goes before the existing 1.
			you.setCursorPosition(0);
			stage.setKeyboardFocus(you);
			stage.keyTyped('5'); // would make 51
			String afterFive = you.getText();
			stage.keyTyped('2'); // makes 21
			// The modal's screen is popped in the same task, so the friends screen is on top again
			// afterwards.
			ScreenManager.getInstance().popScreen();
			return new String[] { afterFive, you.getText() };
		});
		assertEquals("'5' before \"1\" is refused", "1", typed[0]);
		assertEquals("21", typed[1]);
	}

	/** A hand as Beto's game deals it, named from my side (user: mine). */
	private static void betoDeals(String player, String... cards) {
		// The cards travel as a JSON array string in the message value; player says whose hand it
		// is from Ana's side. The message goes over Shot to Ana, not through her Redis queue.
		JSONObject json = JSONUtils.getObject(MessageType.CARDS, new JSONArray(cards).toString());
		json.put("player", player);
		json.put("from", BETO);
		// Json.parse turns the org.json text into the JSON type Shot's userSend takes.
		betosShot.userSend(ME, Json.parse(json.toString()));
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
