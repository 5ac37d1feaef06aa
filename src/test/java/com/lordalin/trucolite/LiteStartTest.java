/*
 * Follows the app from InitActivity to the menu. It checks what the init screen loads (card
 * bitmaps, the default language, a 16-player roster) and that it hands over to the menu after its
 * delay. On the menu it checks the background music through each screen change: it keeps playing
 * for the ranking, pauses and resumes around a match, and is released once sounds are turned off
 * and the settings result comes back. Every media player the app creates is collected, and the
 * last one is taken as the menu's music.
 */
package com.lordalin.trucolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.lordalin.trucolite.activities.InitActivity;
import com.lordalin.trucolite.activities.MenuActivity;
import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.activities.TrucoActivity;
import com.lordalin.trucolite.adapters.PlayerDbAdapter;
import com.lordalin.trucolite.enums.CardRank;
import com.lordalin.trucolite.enums.CardSuit;
import com.lordalin.trucolite.enums.StartMenuAction;
import com.lordalin.trucolite.model.Card;
import com.lordalin.trucolite.utils.CardFactory;
import com.lordalin.trucolite.views.MenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiteStartTest {

	/**
	 * InitActivity loads the images and the roster, then opens the menu, whose buttons work and
	 * whose music plays across the menu's screens, pauses for a match and stops with sounds off.
	 */
	@Test
	public void initOpensTheMenuWhichDrawsItsButtons() {
		// Gives every data source a 1000 ms duration and no preparation delay. Without this, the
		// shadow media player would not accept the app's sound resources.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records each player as it is created. Nothing else gives the test a handle on the menu's
		// music.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ActivityController<InitActivity> init = Robolectric.buildActivity(InitActivity.class).setup();
		assertNotNull(CardFactory.getLargeBitmap(new Card(CardSuit.SWORDS, CardRank.ONE)));
		assertEquals("en", init.get().getSharedPreferences("TrucoPrefs", 0).getString("lang", null));
		PlayerDbAdapter db = new PlayerDbAdapter(init.get()).open();
		assertEquals(16, db.fetchAllPlayers().size());
		db.close();

		// Moves the looper clock on three seconds, which runs the init screen's delayed hand-over
		// to the menu.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent menuIntent = shadowOf(init.get()).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), menuIntent.getComponent().getClassName());
		init.pause().stop();
		assertTrue(init.get().isFinishing());

		ActivityController<MenuActivity> menuController = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup();
		MenuActivity menu = menuController.get();
		// The menu creates its music last, so the last collected player is the one checked from
		// here on.
		ShadowMediaPlayer music = shadowOf(players.get(players.size() - 1));
		assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
		assertTrue(players.get(players.size() - 1).isLooping());
		// the ranking is one of the menu's screens: the music goes on
		LiteApp.tapMenu(menu, StartMenuAction.WORLD_TOUR);
		menuController.pause();
		assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
		menuController.resume();
		MenuView view = (MenuView) menu.findViewById(R.id.MenuView);
		// the menu view and the ad banner
		assertEquals(2, ((RelativeLayout) menu.findViewById(R.id.MenuLayout)).getChildCount());
		// A 320×480 bitmap drawn in native graphics mode gives real pixels. The colour at (160,
		// 180) is kept as the button's unpressed look.
		Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		int idle = screen.getPixel(160, 180);
		// pressing "Play vs CPU" shows it pressed, releasing starts a match
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 190, 0));
		view.draw(new Canvas(screen));
		// A press at (160, 190) must change that pixel, showing that the button is redrawn as
		// pressed before any release.
		assertNotEquals(idle, screen.getPixel(160, 180));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160, 190, 0));
		ShadowActivity.IntentForResult match = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(TrucoActivity.class.getName(), match.intent.getComponent().getClassName());
		assertEquals(20, match.requestCode);
		// While the match activity is in front, pausing the menu pauses the music rather than
		// leaving it playing. Resuming starts it again.
		menuController.pause();
		assertEquals(ShadowMediaPlayer.State.PAUSED, music.getState());
		menuController.resume();
		assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());

		// sounds turned off in the settings: back in the menu, the music is let go
		LiteApp.tapMenu(menu, StartMenuAction.SETTINGS);
		Intent settings = shadowOf(menu).getNextStartedActivityForResult().intent;
		menuController.pause();
		menu.getSharedPreferences("TrucoPrefs", 0).edit().putBoolean("withSounds", false).commit();
		// Result code 10 is what the settings screen returns on save (see SettingsTest). The
		// preference is written before the result arrives, so on resume the menu reads sounds as
		// off and the player ends in the END state.
		shadowOf(menu).receiveResult(settings, 10, new Intent());
		menuController.resume();
		assertEquals(ShadowMediaPlayer.State.END, music.getState());
	}
}
