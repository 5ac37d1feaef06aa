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
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.lordalin.shot.Shot;
import com.lordalin.truco.Headless;
import com.lordalin.truco.OnlineGame;
import com.lordalin.truco.Widgets;
import com.lordalin.truco.enums.GameStatus;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Tag;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.screens.modals.WaitingModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.ScreenManager;

/**
 * Ana's friends screen against Bob, whose side is what his game puts in Redis and his Shot client
 * (the Shot stand-in runs here): search and add (both lists), Bob online, playing and back online
 * in Ana's list, Ana's challenge reaching Bob's inbox, Bob's rejection and acceptance reaching
 * Ana's screen (the accepted one starts the online match), removal.
 */
public class FriendsJobTest {

	private static final String ANA = "ana.friends@example.com", BOB = "bob@example.com";
	private static Shot bobsShot;
	private static HeadlessApplication app;
	private static MultiplayerFriendsScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		OnlineGame.flush();
		OnlineGame.shot(3798);
		app = OnlineGame.open(ANA, "Ana Alvarez");
		OnlineGame.player(BOB, "Bob Benitez");
		// an Enter typed in a match's chat left the platform's Enter flag set
		ScreenManager.getPlatformUtils().setKeyEnterPressed(true);
		screen = Headless.onGameThread(() -> {
			MultiplayerFriendsScreen s = new MultiplayerFriendsScreen();
			ScreenManager.getInstance().pushScreen(s);
			return s;
		});
	}

	@AfterClass
	public static void stop() {
		if (bobsShot != null) {
			bobsShot.disconnect();
		}
		OnlineGame.stop(app);
	}

	/** Bob's row shows him with the frame and the name colour of his state. */
	private static void awaitBobShown(String frame, String nameStyle) throws Exception {
		// The colour is read from the screen's own style field, so the test follows whatever
		// colour that style uses.
		Color colour = ((Label.LabelStyle) field(nameStyle)).fontColor;
		Headless.await(() -> {
			Group row = (Group) ((Table) field("mTable")).findActor("row_" + BOB);
			// This relies on Bob being the first and only entry in Ana's list.
			return frame.equals(screen.mUsers.get(0).frame) && colour.equals(((Label) row.findActor("label_name")).getStyle().fontColor);
		});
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
		// the first key typed into the search does not search (nor take the field's focus)
		TextField search = (TextField) field("mTextFieldSearch");
		// Typing "b" must leave the keyboard focus on the field.
		Headless.onGameThread(() -> {
			Widgets.stage().setKeyboardFocus(search);
			Widgets.type(search, "b");
			assertEquals(search, Widgets.stage().getKeyboardFocus());
			return null;
		});
		Headless.onGameThread(() -> { screen.doSearch(BOB, false); return null; });
		Headless.await(() -> info.isShowing());
		// The positive button adds him. Both friend sets are checked, so the link must go both
		// ways.
		Headless.onGameThread(() -> { info.positiveCallback.onCallback(null); return null; });
		Headless.await(() -> screen.mUsers.size() == 1);
		assertEquals(BOB, screen.mUsers.get(0).profile.emailId);
		assertNotNull(JedisService.zrank("friends_" + ANA, BOB));
		assertNotNull(JedisService.zrank("friends_" + BOB, ANA));

		// Bob's game comes online, plays a match, and is back: Ana's list shows each state.
		bobsShot = new Shot(System.getProperty("shot.url"), BOB, "s");
		bobsShot.connect();
		bobsShot.tagSet(Tag.Online);
		awaitBobShown("f_connected", "mLblStyleGreen");
		// Playing turns his name red; Online alone turns it back to green.
		bobsShot.tagSet(Tag.Online, Tag.Playing);
		awaitBobShown("f_playing", "mLblStyleRed");
		bobsShot.tagSet(Tag.Online);
		awaitBobShown("f_connected", "mLblStyleGreen");
		// Ana's screen shown again (back from her own match) while Bob plays: his match over, he
		// shows online, whether he is back after it shows or before.
		for (boolean backFirst : new boolean[] { false, true }) {
			// While the screen is hidden his tags may change. With backFirst the later Online
			// repeats a state already set.
			bobsShot.tagSet(Tag.Online, Tag.Playing, Tag.Playing_Check);
			awaitBobShown("f_playing", "mLblStyleRed");
			Headless.onGameThread(() -> { screen.hide(); return null; });
			if (backFirst) bobsShot.tagSet(Tag.Online);
			Thread.sleep(500);
			Headless.onGameThread(() -> { screen.show(); return null; });
			Thread.sleep(500);
			bobsShot.tagSet(Tag.Online);
			awaitBobShown("f_connected", "mLblStyleGreen");
		}

		// Bob is online: the challenge goes to his inbox.
		WaitingModal waiting = (WaitingModal) field("mWaitingModal");
		// The row's positive button is the challenge. It must reach his queue and leave the
		// waiting modal up.
		Headless.onGameThread(() -> {
			screen.doClickRow(screen.mUsers.get(0), false);
			info.positiveCallback.onCallback(null);
			return null;
		});
		String request = null;
		// Polls Bob's queue for up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && request == null; i++, Thread.sleep(50)) {
			request = JedisService.lpop("queue_" + BOB);
		}
		JSONObject json = new JSONObject(request);
		assertEquals(MessageType.FRIEND_REQUEST.toString(), json.getString("type"));
		assertEquals(ANA, json.getJSONObject("value").getString("emailId"));
		assertTrue(Headless.onGameThread(() -> waiting.isShowing()));

		// A rejection only closes the waiting modal; Ana stays on the friends screen.
		bobAnswers(GameStatus.REJECT_GAME);
		Headless.await(() -> !waiting.isShowing());
		assertTrue(ScreenManager.getInstance().peekScreen() == screen);

		Headless.onGameThread(() -> { screen.doClickRow(screen.mUsers.get(0), false); info.positiveCallback.onCallback(null); return null; });
		Headless.await(() -> waiting.isShowing());
		bobAnswers(GameStatus.START_GAME);
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof GameplayScreen);
		// Popping the match returns to the friends screen for the removal.
		Headless.onGameThread(() -> { ScreenManager.getInstance().popScreen(); return null; });

		Headless.onGameThread(() -> { screen.removeFriend(screen.mUsers.get(0)); return null; });
		Headless.await(() -> screen.mUsers.isEmpty());
		assertNull(JedisService.zrank("friends_" + ANA, BOB));
		assertNull(JedisService.zrank("friends_" + BOB, ANA));
		// No waiting modal is left over from the accepted challenge.
		assertFalse(Headless.onGameThread(() -> waiting.isShowing()));
	}
}
