/*
 * Plays one friends tournament end to end from its creator's side, with the two friends acting
 * only through Redis queues, as their games would. The player's profile and friendships are
 * written and the Shot connection is awaited. Then a tournament is created through the screens and
 * a friend's challenge is rejected. Another friend's challenge is accepted, that rival is
 * denounced during the match, the match is won and recorded, and the chat is used. Last, the
 * tournament is abandoned. Each step consumes the friends' queue messages in order, so every
 * message the game sends must be read before the next one is checked.
 */
package com.lordalin.truco.screens.tournyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.truco.OnlineGame;
import com.lordalin.truco.Headless;
import com.lordalin.truco.Widgets;
import com.lordalin.truco.enums.GameStatus;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.model.FriendsTourny;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.multiplayer.MultiplayerMenuScreen;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

/**
 * A tournament among friends, as its creator sees it, the friends answering through Redis as
 * their games would: created with two friends (who are told), a friend's challenge accepted and
 * the match won (it is recorded; on the way the rival is denounced from his card), another's
 * challenge rejected, its chat, and abandoning it.
 */
public class FriendsTournamentTest {

	private static final String ME = "ana.diaz@example.com";
	private static final String BETO = "beto@example.com";
	private static final String CARLA = "carla@example.com";
	/**
	 * Starts the headless menu with a Shot connection before the class and stops it afterwards;
	 * the game is shared by the single test.
	 */
	@ClassRule
	public static final ExternalResource GAME = Headless.during(() -> OnlineGame.menuWithShot(3794), OnlineGame::stop);

	/** The next message in a friend's inbox, waited for. */
	private static JSONObject inbox(String email) throws Exception {
		// Polls the friend's queue every 100 ms for up to 30 s. lpop removes the message, so each
		// call consumes exactly one, in the order the game pushed them.
		long end = System.currentTimeMillis() + 30000;
		String message;
		while ((message = JedisService.lpop("queue_" + email)) == null) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no message for " + email);
			Thread.sleep(100);
		}
		return new JSONObject(message);
	}

	/** A friend's game challenges me to the tournament's match. */
	private static void challengeFrom(Profile friend, FriendsTourny tourny) throws Exception {
		// The request carries the challenger's full profile JSON as its payload, plus the
		// tournament key the game uses to match it.
		JSONObject request = JSONUtils.getObject(MessageType.TOURNY_FRIEND_REQUEST, new JSONObject(friend.getJson()));
		request.put("match_key", tourny.getKey());
		// Appended to the player's own queue, where the game reads incoming messages.
		JedisService.rpush("queue_" + ME, request.toString());
	}

	/**
	 * Fails with the string key as its message when no widget with the localized label took the
	 * tap.
	 */
	private static void click(String key) throws Exception {
		assertTrue(key, Headless.onGameThread(() -> Widgets.click(Widgets.stage().getRoot(), Tools.getString(key))));
	}

	@Test
	public void createPlayChatAndAbandon() throws Exception {
		Profile beto = OnlineGame.player(BETO, "Beto Gomez");
		Profile carla = OnlineGame.player(CARLA, "Carla Ruiz");
		Headless.onGameThread(() -> {
			// The profile and friendships are written before the e-mail is updated, so the service
			// and Shot client pick up this player.
			OnlineGame.player(ME, "Ana Diaz").saveLocal();
			JedisService.addFriend(ME, BETO);
			JedisService.addFriend(ME, CARLA);
			// as a login does: the inbox and the Shot client follow the player's e-mail
			ScreenManager.getTrucoService().updateEmail(ME);
			JedisService.instance();
			return null;
		});
		// Waited for because the Shot connection is made asynchronously after
		// JedisService.instance().
		Headless.await(() -> JedisService.isShotConnected());

		// the multiplayer menu's "Torneos", with friends; a new one with both friends
		Headless.onGameThread(() -> { ScreenManager.getInstance().pushScreen(new MultiplayerMenuScreen()); return null; });
		click("tournys");
		// Picks the friends variant of the tournament modal by its texture region.
		Headless.onGameThread(() -> Widgets.click(Widgets.withRegion(Widgets.stage().getRoot(), "tf_modal_box_friends")));
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof MultiplayerTournyFriendsScreen);
		click("create_tourny");
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof MutliplayerTournyFriendsCreateScreen);
		// The friend checkboxes are named after each friend's e-mail and arrive after the list
		// loads, so ticking waits for the last one.
		Headless.await(() -> Widgets.stage().getRoot().findActor("check_" + CARLA) != null);
		Headless.onGameThread(() -> {
			Widgets.type((TextField) Widgets.stage().getRoot().findActor("name"), "Copa del barrio");
			Widgets.click(Widgets.stage().getRoot().findActor("check_" + BETO));
			return Widgets.click(Widgets.stage().getRoot().findActor("check_" + CARLA));
		});
		click("create");
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof MultiplayerTournyFriendsScreen);
		ArrayList<FriendsTourny> mine = JedisService.getAllFriendsTournaments(ME);
		assertEquals(1, mine.size());
		FriendsTourny tourny = JedisService.getFriendsTourny(mine.get(0).getKey());
		assertEquals("Copa del barrio", tourny.name);
		// Three users: the creator plus the two ticked friends.
		assertEquals(3, tourny.users.size());
		// The tournament is also listed under the first friend's e-mail, not only the creator's.
		assertEquals(1, JedisService.getAllFriendsTournaments(BETO).size());
		JSONObject told = inbox(BETO);
		assertEquals(MessageType.NOTIFICATION.toString(), told.getString("type"));
		assertEquals(tourny.getKey(), told.getJSONObject("value").getString("key"));
		// The second friend's notification is drained here so that the next read of that queue
		// returns the rejection, not this notification.
		inbox(CARLA);
		Headless.await(() -> Widgets.shows(Widgets.stage().getRoot(), "Copa del barrio"));

		// Carla challenges and is rejected
		challengeFrom(carla, tourny);
		// The challenge prompt is recognized by its reject button, which appears once the game has
		// read the queued request.
		Headless.await(() -> Widgets.shows(Widgets.stage().getRoot(), Tools.getString("reject")));
		click("reject");
		JSONObject rejected = inbox(CARLA);
		assertEquals(MessageType.TOURNY_FRIENDS.toString(), rejected.getString("type"));
		// A rejection is sent to the challenger as a TOURNY_FRIENDS message whose value is
		// REJECT_GAME.
		assertEquals(GameStatus.REJECT_GAME.toString(), rejected.getString("value"));

		// Beto challenges, is accepted, and loses 30 to 8
		challengeFrom(beto, tourny);
		Headless.await(() -> Widgets.shows(Widgets.stage().getRoot(), Tools.getString("reject")));
		// The same prompt as before, now answered with ok; the challenger is told START_GAME and
		// the gameplay screen follows.
		click("ok");
		assertEquals(GameStatus.START_GAME.toString(), inbox(BETO).getString("value"));
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof GameplayScreen);

		// during the match, the rival's card (a tap on his avatar) denounces him for cheating
		Headless.await(() -> {
			// Avatars are tapped one by one until a tap opens a card with the warning region,
			// since more than one default avatar may be on the table.
			for (Actor avatar : avatars(Widgets.stage().getRoot(), new ArrayList<Actor>())) {
				Widgets.click(avatar);
				if (Widgets.withRegion(Widgets.stage().getRoot(), "warning") != null) return true;
			}
			return false;
		});
		Headless.onGameThread(() -> Widgets.click(Widgets.withRegion(Widgets.stage().getRoot(), "warning")));
		// with no reason ticked, DENUNCIAR asks for one
		assertTrue(Headless.onGameThread(() -> Widgets.click(Widgets.stage().getRoot(), Tools.getString("denounce").toUpperCase())));
		Headless.await(() -> Widgets.shows(Widgets.stage().getRoot(), Tools.getString("denounce_error")));
		assertTrue(Headless.onGameThread(() -> Widgets.click(Widgets.stage().getRoot(), Tools.getString("denounce_cheat"))));
		assertTrue(Headless.onGameThread(() -> Widgets.click(Widgets.stage().getRoot(), Tools.getString("denounce").toUpperCase())));
		// The denounce is counted in the denounces sorted set and in the rival's stored profile as
		// one cheating denounce.
		Headless.await(() -> JedisService.zscore("denounces", BETO) == 1);
		assertEquals(1, Profile.toProfile(JedisService.getProfile(BETO)).denouncesCheat);

		// The rival's score is 8 in a won match.
		OnlineGame.winMatch(8);
		// The rival's game is sent an ACK once the match ends.
		assertEquals(MessageType.ACK.toString(), inbox(BETO).getString("type"));
		FriendsTourny played = JedisService.getFriendsTourny(tourny.getKey());
		assertEquals(1, played.matches.size());
		// The recorded match lists the creator as the first user and the accepted challenger as
		// the second.
		assertEquals(ME, played.matches.get(0).userOne);
		assertEquals(BETO, played.matches.get(0).userTwo);
		// Leaves the gameplay screen so the tournament list is on top again.
		Headless.onGameThread(() -> { ScreenManager.getInstance().popScreen(); return null; });

		// the tournament from the list, and its chat (which nothing in the game opens: it is opened
		// over the tournament)
		Headless.await(() -> Widgets.withRegion(Widgets.stage().getRoot(), "tf_main_box") != null);
		// The tf_main_box region is the tournament's entry in the list; tapping it opens the
		// detail screen.
		Headless.onGameThread(() -> Widgets.click(Widgets.withRegion(Widgets.stage().getRoot(), "tf_main_box")));
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof MultiplayerTournyFriendsDetailScreen);
		Headless.onGameThread(() -> { ScreenManager.getInstance().pushScreen(new MultiplayerTournyFriendsDetailChatScreen(played)); return null; });
		// those in this tournament's chat are listed, not those in another tournament's chat
		JedisService.zadd("chat_ft_participants_" + tourny.getKey(), System.currentTimeMillis(), BETO);
		JedisService.zadd("chat_ft_participants_friends_tourny_0", System.currentTimeMillis(), CARLA);
		Headless.await(() -> Widgets.shows(Widgets.stage().getRoot(), "Beto"));
		assertFalse(Headless.onGameThread(() -> Widgets.shows(Widgets.stage().getRoot(), "Carla")));
		Headless.onGameThread(() -> {
			// Uses the first TextField found, the chat's input.
			field(Widgets.stage().getRoot()).setText("Buena suerte");
			return Widgets.click(Widgets.stage().getRoot(), Tools.getString("send"));
		});
		JSONObject chat = JSONUtils.getObject(MessageType.CHAT, "Gracias");
		// The sender's name shown in the chat comes from the profile JSON in data.
		chat.put("data", beto.getJson());
		chat.put("player", "beto" + System.currentTimeMillis()); // its key: not the one Ana's message took in the same millisecond
		// Pushed onto the tournament's chat list, where the chat screen reads messages.
		JedisService.rpush("chat_ft_" + tourny.getKey(), chat.toString());
		Headless.await(() -> Widgets.shows(Widgets.stage().getRoot(), "«Beto» " + Tools.getString("says") + ": \"Gracias\""));
		Headless.await(() -> Widgets.shows(Widgets.stage().getRoot(), "«Ana» " + Tools.getString("says") + ": \"Buena suerte\""));
		// Both messages are stored for this tournament: the reply and the player's own line.
		ArrayList<String> said = JedisService.checkFriendsTournyChat(tourny.getKey(), ME);
		assertEquals(2, said.size());
		assertTrue(said.toString().contains("Buena suerte"));
		Headless.onGameThread(() -> { ScreenManager.getInstance().popScreen(); return null; });
		// Two pops close the chat and then the detail screen, back to the list.
		Headless.onGameThread(() -> { ScreenManager.getInstance().popScreen(); return null; });

		// abandoned from the list
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof MultiplayerTournyFriendsScreen);
		Headless.await(() -> Widgets.withRegion(Widgets.stage().getRoot(), "modal_close_two") != null);
		// The modal_close_two region on the list entry starts the abandon, which ok confirms.
		Headless.onGameThread(() -> Widgets.click(Widgets.withRegion(Widgets.stage().getRoot(), "modal_close_two")));
		click("ok");
		// Abandoning keeps the player in the tournament but marks the entry as not alive.
		Headless.await(() -> !JedisService.getFriendsTourny(tourny.getKey()).getUser(ME).alive);
		assertFalse(JedisService.getFriendsTourny(tourny.getKey()).getUser(ME).alive);
	}

	/** The images with the default avatar that listen for taps. */
	private static ArrayList<Actor> avatars(Actor actor, ArrayList<Actor> found) {
		// The region is compared by identity with the atlas's default_man region, so only images
		// drawn from that exact region match. The search descends into every group, visible or
		// not.
		if (actor instanceof Image && !actor.getListeners().isEmpty()
				&& ((Image) actor).getDrawable() instanceof TextureRegionDrawable
				&& ((TextureRegionDrawable) ((Image) actor).getDrawable()).getRegion() == AssetsHandler.getInstance().findRegion("default_man")) {
			found.add(actor);
		}
		if (actor instanceof Group) for (Actor child : ((Group) actor).getChildren()) avatars(child, found);
		return found;
	}

	/**
	 * Unlike the search in the account modal tests, visibility is not checked: the first TextField
	 * in depth-first order is returned, or null.
	 */
	private static TextField field(Actor actor) {
		if (actor instanceof TextField) return (TextField) actor;
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				TextField found = field(child);
				if (found != null) return found;
			}
		}
		return null;
	}
}
