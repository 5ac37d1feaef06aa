/*
 * Runs the notification flow end to end. A local NotificationServer answers the app's post with a
 * canned signal list, and the menu opened by Headless.menu acts on it. Setup order matters: the
 * server is started and its URL put in the notification.url system property before the app starts,
 * so the app's first post reaches it. The single test then waits for the reply, brings the menu
 * back so the modal shows, checks the stored preference, closes the modal and checks that it does
 * not return.
 */
package com.lordalin.truco.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.lordalin.truco.Headless;
import com.lordalin.truco.Widgets;
import com.lordalin.truco.enums.HelpType;
import com.lordalin.truco.screens.menu.HelpDetailScreen;
import com.lordalin.truco.screens.menu.MenuScreen;
import com.lordalin.truco.server.NotificationServer;

/**
 * The splash posts the device's data to the notification server (a local stand-in, its URL from
 * the notification.url setting); the menu then shows the server's message and stores its setting.
 */
public class NotificationServiceTest {

	/**
	 * Two signals: a pref signal writing boolean true under 22_enabled, and a modal with a title,
	 * a body, the hash n1 and one info-type button labelled Ok.
	 */
	private static final String NEWS = "{\"signal\":["
			+ "{\"type\":\"pref\",\"key\":\"22_enabled\",\"var\":\"bool\",\"value\":true},"
			+ "{\"type\":\"modal\",\"title\":\"Novedades\",\"body\":\"Nuevo torneo\",\"hash\":\"n1\","
			+ "\"option\":[{\"type\":\"info\",\"label\":\"Ok\"}]}]}";

	private static NotificationServer server;
	private static HeadlessApplication app;

	@BeforeClass
	public static void startGame() throws Exception {
		server = new NotificationServer(0, NEWS);
		// The app learns the server's address only through this system property.
		System.setProperty("notification.url", server.getUrl());
		app = Headless.menu();
	}

	@AfterClass
	public static void stop() {
		app.exit();
		server.stop();
		// Clears the property so apps started by later classes do not post to the stopped server.
		System.clearProperty("notification.url");
	}

	@Test
	public void theMenuShowsTheServersMessageOnceAndStoresItsSetting() throws Exception {
		// The splash comes first; the menu is read only once it is on top of the screen stack.
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof MenuScreen);
		MenuScreen menu = Headless.onGameThread(() -> (MenuScreen) ScreenManager.getInstance().peekScreen());
		// notificationData is set once the server's reply is in, so by then the post has been made
		// and lastPost can be checked.
		Headless.await(() -> NotificationService.getInstance(menu.stage).notificationData != null);
		assertTrue(server.lastPost.contains("app_package=com.lordalin.trucolite.activities"));

		// coming back to the menu shows the message
		Headless.onGameThread(() -> { ScreenManager.getInstance().pushScreen(new HelpDetailScreen(HelpType.RULES)); return null; });
		Headless.onGameThread(() -> { ScreenManager.getInstance().popScreen(); return null; });
		Headless.await(() -> NotificationService.getInstance(menu.stage).getModal() != null
				&& NotificationService.getInstance(menu.stage).getModal().isShowing());
		assertTrue(Headless.onGameThread(() -> Widgets.shows(menu.stage.getRoot(), "Novedades") && Widgets.shows(menu.stage.getRoot(), "Nuevo torneo")));
		// Reads the default false if 22_enabled was never written, so true here means the pref
		// signal was applied.
		assertEquals(true, Headless.onGameThread(() -> Gdx.app.getPreferences("PREFS_TRUCO").getBoolean("22_enabled", false)));

		// its button closes it, and the same message is not shown again
		Headless.onGameThread(() -> { Widgets.click(menu.stage.getRoot(), "Ok"); return null; });
		assertTrue(Headless.onGameThread(() -> !NotificationService.getInstance(menu.stage).getModal().isShowing()));
		Headless.onGameThread(() -> { ScreenManager.getInstance().pushScreen(new HelpDetailScreen(HelpType.RULES)); return null; });
		Headless.onGameThread(() -> { ScreenManager.getInstance().popScreen(); return null; });
		// There is no state change to await for a modal that must stay hidden, so the test sleeps
		// 300 ms before checking.
		Thread.sleep(300);
		assertTrue(Headless.onGameThread(() -> !NotificationService.getInstance(menu.stage).getModal().isShowing()));
	}
}
