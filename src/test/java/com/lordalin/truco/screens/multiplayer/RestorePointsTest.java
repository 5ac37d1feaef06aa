package com.lordalin.truco.screens.multiplayer;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.lordalin.shot.Shot;
import com.lordalin.shot.server.ShotServer;
import com.lordalin.truco.OnlineGame;
import com.lordalin.truco.Headless;
import com.lordalin.truco.Widgets;
import com.lordalin.truco.enums.GameStatus;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Tag;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

/**
 * Restoring the points of an interrupted match with a friend: from the friend's card, the two
 * scores go with the challenge, and the accepted match takes them.
 */
public class RestorePointsTest {

	private static final String ME = "ana.restore@example.com";
	private static final String BETO = "beto.restore@example.com";
	private static HeadlessApplication app;
	private static ShotServer shot;
	private static Shot betosShot;

	@BeforeClass
	public static void startGame() throws Exception {
		OnlineGame.flush();
		shot = OnlineGame.shot(3795);
		app = OnlineGame.menu();
	}

	@AfterClass
	public static void stop() {
		app.exit();
		betosShot.disconnect();
		shot.stop();
		System.clearProperty("shot.url");
		OnlineGame.flush();
	}

	@Test
	public void theChallengeCarriesTheScoresAndTheMatchStartsFromThem() throws Exception {
		Headless.onGameThread(() -> {
			OnlineGame.player(ME, "Ana Diaz").saveLocal();
			OnlineGame.player(BETO, "Beto Gomez");
			JedisService.addFriend(ME, BETO);
			ScreenManager.getTrucoService().updateEmail(ME);
			JedisService.instance();
			return null;
		});
		Headless.await(() -> JedisService.isShotConnected());
		betosShot = new Shot("http://127.0.0.1:3795", BETO, "s");
		betosShot.connect();
		betosShot.tagSet(Tag.Online);

		MultiplayerFriendsScreen friends = Headless.onGameThread(() -> {
			MultiplayerFriendsScreen s = new MultiplayerFriendsScreen();
			ScreenManager.getInstance().pushScreen(s);
			return s;
		});
		Headless.await(() -> friends.mUsers != null && friends.mUsers.size() == 1 && friends.mUsers.get(0).connected);

		// Beto's card: "restore points", then 12 for me and 20 for him
		Field infoField = MultiplayerFriendsScreen.class.getDeclaredField("mUserInfoModal");
		infoField.setAccessible(true);
		UserInfoModal info = (UserInfoModal) infoField.get(friends);
		Headless.onGameThread(() -> { friends.doClickRow(friends.mUsers.get(0), false); return null; });
		Headless.onGameThread(() -> { info.middleCallback.onCallback(null); return null; });
		Headless.onGameThread(() -> {
			((TextField) Widgets.stage().getRoot().findActor("textFieldYou")).setText("12");
			((TextField) Widgets.stage().getRoot().findActor("textFieldOpp")).setText("20");
			return Widgets.click(Widgets.stage().getRoot(), Tools.getString("challenge").toUpperCase());
		});

		String sent = null;
		for (int i = 0; i < 200 && sent == null; i++, Thread.sleep(50)) {
			sent = JedisService.lpop("queue_" + BETO);
		}
		JSONObject request = new JSONObject(sent);
		assertEquals(MessageType.FRIEND_REQUEST.toString(), request.getString("type"));
		assertEquals("12", request.getJSONObject("info_points").getString(ME));
		assertEquals("20", request.getJSONObject("info_points").getString(BETO));

		// Beto's game accepts: the match starts 12 to 20
		JSONObject accept = JSONUtils.getObject(MessageType.FRIENDS, GameStatus.START_GAME.toString());
		accept.put("data", new JSONObject(Profile.toProfile(JedisService.getProfile(BETO)).getJson()));
		JedisService.rpush("queue_" + ME, accept.toString());
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof GameplayScreen);
		// the scores the match takes at its first deal (GameplayScreen.doDeal)
		assertEquals(12, LocalCache.POINTS_USER);
		assertEquals(20, LocalCache.POINTS_OPP);
	}
}
