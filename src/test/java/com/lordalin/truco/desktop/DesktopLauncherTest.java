/*
 * Drives the whole game headlessly from one instance that a class rule starts at the menu and
 * keeps for both tests. Each test first waits for the menu, then does its screen work in
 * Headless.onGameThread blocks and polls with Headless.await for the screen it expects next. Every
 * screen pushed here is popped before the test ends, so the menu is on top again for the next
 * test.
 */
package com.lordalin.truco.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.badlogic.gdx.Input;
import com.lordalin.truco.Headless;
import com.lordalin.truco.enums.HelpType;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.menu.HelpDetailScreen;
import com.lordalin.truco.screens.menu.MenuScreen;
import com.lordalin.truco.screens.nationaltour.RegionsScreen;
import com.lordalin.truco.utils.ScreenManager;

/**
 * The game as the desktop launcher builds it: the splash loads the game's files and hands over to
 * the menu, whose entries open their screens and come back.
 */
public class DesktopLauncherTest {

	/**
	 * The game outlives each test, so each test starts from whatever screen stack the one before
	 * it left.
	 */
	@ClassRule
	public static final ExternalResource GAME = Headless.during(Headless::menu);

	@Test
	public void theSplashEndsInTheMenuWithALocalProfile() throws Exception {
		Headless.awaitMenu();
		Profile profile = Headless.onGameThread(() -> Profile.getProfile());
		// After the splash, a profile must exist with both speech and lang set.
		assertTrue(profile != null && profile.speech != null && profile.lang != null);
	}

	@Test
	public void menuEntriesOpenTheirScreensAndBackReturns() throws Exception {
		MenuScreen menu = Headless.awaitMenu();
		Headless.onGameThread(() -> { menu.openEntry(BaseScreen.EXHIBITION); return null; });
		// The gameplay screen is polled for rather than read once from the stack right after
		// openEntry.
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof GameplayScreen);
		Headless.onGameThread(() -> { ScreenManager.getInstance().popScreen(); return null; });

		Headless.awaitMenu().openEntry(BaseScreen.NATIONAL_TOUR);
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof RegionsScreen);
		Headless.onGameThread(() -> { ScreenManager.getInstance().popScreen(); return null; });

		// The help screen is built and pushed by hand, not through the menu. keyUp must report
		// BACK as handled, and the screen it leaves on top must be the same instance that
		// awaitMenu returns.
		HelpDetailScreen help = Headless.onGameThread(() -> new HelpDetailScreen(HelpType.RULES));
		Headless.onGameThread(() -> { ScreenManager.getInstance().pushScreen(help); return null; });
		assertTrue(Headless.onGameThread(() -> help.keyUp(Input.Keys.BACK)));
		assertEquals(Headless.awaitMenu(), Headless.onGameThread(() -> ScreenManager.getInstance().peekScreen()));
	}
}
