package com.lordalin.truco.screens.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.lordalin.truco.Headless;
import com.lordalin.truco.OnlineGame;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

/**
 * Ana in the global chat: Bob's message (as his chat sends it) shows, hers reaches the list; the
 * twentieth insult bans her for a day, and the menu's chat
 * entry then shows the time left instead of the chat.
 */
public class ChatJobTest {

	private static final String ANA = "ana@example.com", BOB = "bob@example.com";
	private static HeadlessApplication app;

	@BeforeClass
	public static void start() throws Exception {
		app = OnlineGame.start(ANA, "Ana Alvarez");
		OnlineGame.player(BOB, "Bob Benitez");
	}

	@AfterClass
	public static void stop() {
		app.exit();
		OnlineGame.flush();
	}

	private static JSONObject bobSays(MessageType type, String text) {
		JSONObject json = JSONUtils.getObject(type, text);
		json.put("data", Profile.toProfile(JedisService.getProfile(BOB)).getJson());
		json.put("player", "" + System.nanoTime());
		return json;
	}

	private static void clickOk(Group root) {
		for (Actor a : root.getChildren()) {
			if (a instanceof TextButton && Tools.getString("ok").equals(((TextButton) a).getText().toString()) && a.isVisible()) {
				for (EventListener l : a.getListeners()) {
					if (l instanceof ClickListener) ((ClickListener) l).clicked(null, 0, 0);
				}
			} else if (a instanceof Group) {
				clickOk((Group) a);
			}
		}
	}

	@Test
	public void globalAndPrivateMessagesAndTheBanForInsults() throws Exception {
		MultiplayerMenuScreen menu = Headless.onGameThread(() -> {
			MultiplayerMenuScreen m = new MultiplayerMenuScreen();
			ScreenManager.getInstance().pushScreen(m);
			return m;
		});
		Headless.onGameThread(() -> { menu.checkTTL(); return null; });
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof MultiplayerChatScreen);
		MultiplayerChatScreen chat = Headless.onGameThread(() -> (MultiplayerChatScreen) ScreenManager.getInstance().peekScreen());
		assertTrue(JedisService.zrank("chat_participants", ANA) != null);

		JSONObject fromBob = bobSays(MessageType.CHAT, "hola a todos");
		JedisService.rpush("chat_global", fromBob.toString());
		Headless.await(() -> chat.containsChatMessage(fromBob));

		Headless.onGameThread(() -> { chat.sendGlobalMessage("buen dia"); return null; });
		Thread.sleep(1500);
		List<String> global = JedisService.checkGlobalChat(ANA);
		JSONObject mine = new JSONObject(global.get(global.size() - 1));
		assertEquals("buen dia", mine.getString("value"));
		assertEquals(ANA, Profile.toProfile(mine.getString("data")).emailId);

		// The twentieth insult (one a second at most) bans her: the chat closes and the menu's entry
		// shows the day left.
		Tools.setPreferenceInt("prefs_insult_count", 19);
		Thread.sleep(1100);
		Headless.onGameThread(() -> { chat.sendGlobalMessage("sos un pelotudo"); clickOk(chat.stage.getRoot()); return null; });
		Headless.await(() -> ScreenManager.getInstance().peekScreen() == menu);
		for (int i = 0; i < 100 && JedisService.ttl("ttl_" + ANA) < 0; i++) Thread.sleep(50);
		assertTrue(JedisService.ttl("ttl_" + ANA) > 86000);
		assertEquals(0, Tools.getInsultCount());

		Field modal = MultiplayerMenuScreen.class.getDeclaredField("mGenericModal");
		modal.setAccessible(true);
		GenericModal timeLeft = (GenericModal) modal.get(menu);
		Headless.onGameThread(() -> { menu.checkTTL(); return null; });
		Headless.await(() -> timeLeft.isShowing());
		assertFalse(Headless.onGameThread(() -> ScreenManager.getInstance().peekScreen() instanceof MultiplayerChatScreen));
		Headless.onGameThread(() -> { timeLeft.close(); return null; });
	}
}
