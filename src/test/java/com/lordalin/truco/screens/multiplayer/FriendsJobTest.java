package com.lordalin.truco.screens.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.lordalin.truco.Headless;
import com.lordalin.truco.OnlineGame;
import com.lordalin.truco.enums.GameStatus;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.screens.modals.WaitingModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.ScreenManager;

/**
 * Ana's friends screen against Bob, whose side is what his game puts in Redis: search and add
 * (both lists), Ana's challenge reaching Bob's inbox, Bob's rejection and acceptance reaching
 * Ana's screen (the accepted one starts the online match), removal.
 */
public class FriendsJobTest {

	private static final String ANA = "ana@example.com", BOB = "bob@example.com";
	private static HeadlessApplication app;
	private static MultiplayerFriendsScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		app = OnlineGame.start(ANA, "Ana Alvarez");
		OnlineGame.player(BOB, "Bob Benitez");
		screen = Headless.onGameThread(() -> {
			MultiplayerFriendsScreen s = new MultiplayerFriendsScreen();
			ScreenManager.getInstance().pushScreen(s);
			return s;
		});
	}

	@AfterClass
	public static void stop() {
		app.exit();
		OnlineGame.flush();
	}

	private static Object field(String name) throws Exception {
		Field f = MultiplayerFriendsScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}

	/** What Bob's game answers to a challenge (Tools' request modal). */
	private static void bobAnswers(GameStatus status) {
		JSONObject json = JSONUtils.getObject(MessageType.FRIENDS, status.toString());
		json.put("data", new JSONObject(Profile.toProfile(JedisService.getProfile(BOB)).getJson()));
		JedisService.rpush("queue_" + ANA, json.toString());
	}

	@Test
	public void searchAddChallengeAndRemoveAFriend() throws Exception {
		UserInfoModal info = (UserInfoModal) field("mUserInfoModal");
		Headless.onGameThread(() -> { screen.doSearch(BOB, false); return null; });
		Headless.await(() -> info.isShowing());
		Headless.onGameThread(() -> { info.positiveCallback.onCallback(null); return null; });
		Headless.await(() -> screen.mUsers.size() == 1);
		assertEquals(BOB, screen.mUsers.get(0).profile.emailId);
		assertNotNull(JedisService.zrank("friends_" + ANA, BOB));
		assertNotNull(JedisService.zrank("friends_" + BOB, ANA));

		// Bob is online (the Shot Online tag): the challenge goes to his inbox.
		WaitingModal waiting = (WaitingModal) field("mWaitingModal");
		Headless.onGameThread(() -> {
			screen.mUsers.get(0).connected = true;
			screen.doClickRow(screen.mUsers.get(0), false);
			info.positiveCallback.onCallback(null);
			return null;
		});
		String request = null;
		for (int i = 0; i < 100 && request == null; i++, Thread.sleep(50)) {
			request = JedisService.lpop("queue_" + BOB);
		}
		JSONObject json = new JSONObject(request);
		assertEquals(MessageType.FRIEND_REQUEST.toString(), json.getString("type"));
		assertEquals(ANA, json.getJSONObject("value").getString("emailId"));
		assertTrue(Headless.onGameThread(() -> waiting.isShowing()));

		bobAnswers(GameStatus.REJECT_GAME);
		Headless.await(() -> !waiting.isShowing());
		assertTrue(ScreenManager.getInstance().peekScreen() == screen);

		Headless.onGameThread(() -> { screen.doClickRow(screen.mUsers.get(0), false); info.positiveCallback.onCallback(null); return null; });
		Headless.await(() -> waiting.isShowing());
		bobAnswers(GameStatus.START_GAME);
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof GameplayScreen);
		Headless.onGameThread(() -> { ScreenManager.getInstance().popScreen(); return null; });

		Headless.onGameThread(() -> { screen.removeFriend(screen.mUsers.get(0)); return null; });
		Headless.await(() -> screen.mUsers.isEmpty());
		assertNull(JedisService.zrank("friends_" + ANA, BOB));
		assertNull(JedisService.zrank("friends_" + BOB, ANA));
		assertFalse(Headless.onGameThread(() -> waiting.isShowing()));
	}
}
