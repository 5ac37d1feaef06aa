package com.lordalin.trucolite;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.lordalin.trucolite.activities.InitActivity;
import com.lordalin.trucolite.activities.MenuActivity;
import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.enums.MenuAction;
import com.lordalin.trucolite.enums.StartMenuAction;
import com.lordalin.trucolite.model.Card;
import com.lordalin.trucolite.model.CpuPlayer;
import com.lordalin.trucolite.model.Deck;
import com.lordalin.trucolite.model.Game;
import com.lordalin.trucolite.model.Player;
import com.lordalin.trucolite.model.MenuOptionBitmap;
import com.lordalin.trucolite.utils.TrucoUtils;
import com.lordalin.trucolite.views.MenuView;
import com.lordalin.trucolite.views.TrucoView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the lite app the way a user does: launch, menu taps, and the game screen's touches. */
final class LiteApp {

	private LiteApp() {
	}

	/** Launches the app (InitActivity) and returns the menu it opens. */
	static ActivityController<MenuActivity> launch() {
		ActivityController<InitActivity> init = Robolectric.buildActivity(InitActivity.class).setup();
		// Runs the main looper 3 seconds ahead so that InitActivity's delayed start of the menu
		// happens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent menuIntent = shadowOf(init.get()).getNextStartedActivity();
		// The init screen is wound down so that only the menu stays alive.
		init.pause().stop().destroy();
		return Robolectric.buildActivity(MenuActivity.class, menuIntent).setup();
	}

	static void touch(View view, int action, int x, int y) {
		// Down time, event time and meta state are all 0. The view sees only the action and
		// coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void tap(View view, int x, int y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		// Runs whatever the down and up posted to the main thread before the caller looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tapMenu(MenuActivity menu, StartMenuAction button) {
		Rect r = button.getRectArea();
		tap(menu.findViewById(R.id.MenuView), r.centerX(), r.centerY());
	}

	static void draw(View view) {
		// createBitmap throws if the view has not been laid out (width or height 0). The image is
		// discarded; only the drawing itself matters.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
	}

	/**
	 * Waits (drawing the game screen, if any, as the device would) until the condition holds on
	 * two looks 50 ms apart, so that the CPU's thread has finished what it was changing.
	 */
	static void waitFor(String what, View view, BooleanSupplier condition) {
		// 60 seconds, long enough for the CPU's delayed moves.
		long end = System.currentTimeMillis() + 60000;
		boolean held = false;
		while (true) {
			boolean holds = condition.getAsBoolean();
			// True on two looks in a row, not one, so a state seen mid-change is not taken.
			if (holds && held) {
				return;
			}
			held = holds;
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt becomes a test failure, not a silent early return.
				throw new AssertionError(e);
			}
			// Lets the main thread handle what the CPU's thread posted since the last look.
			shadowOf(Looper.getMainLooper()).idle();
			if (view != null) {
				draw(view);
			}
		}
	}

	/** Taps an enabled option of the game's option bar (rows of 55dp from the bottom). */
	static void tapOption(TrucoView view, MenuAction action) {
		MenuOptionBitmap[][] rows = view.getMenuEngine().getCurrentOptions();
		// Row 0 is the bottom row.
		for (int row = 0; row < rows.length; row++) {
			int x = 0;
			for (MenuOptionBitmap option : rows[row]) {
				if (option == null) {
					// An empty slot takes no width, so x does not move.
					continue;
				}
				if (option.getMenuAction() == action && !option.isDisabled()) {
					// Aims at the row's middle: with height 480 at density 1, row 1 gives y = 480
					// - 55 - 27 = 398.
					int y = view.getHeight() - TrucoUtils.dipToPixel(55) * row - TrucoUtils.dipToPixel(27);
					tap(view, x + option.getBitmap().getWidth() / 2, y);
					return;
				}
				// Disabled options still take their width, so later options keep their place.
				x += option.getBitmap().getWidth();
			}
		}
		// Fails instead of doing nothing, so a missing option names the menu that was showing.
		fail(action + " is not offered in " + view.getMenuEngine().getMenuType());
	}

	/** Taps a dialog button, given its area for a dialog at the centre of the screen. */
	static void tapDialog(TrucoView view, Rect button) {
		tap(view, button.centerX(), button.centerY());
	}

	static int dialogLeft(TrucoView view) {
		// For a dialog 260dp wide, centred: on a 320-pixel screen at density 1, left = 160 - 130 =
		// 30.
		return view.getWidth() / 2 - TrucoUtils.dipToPixel(130);
	}

	static int dialogTop(TrucoView view) {
		// For a dialog 200dp tall, centred: on a 480-pixel screen at density 1, top = 240 - 100 =
		// 140.
		return view.getHeight() / 2 - TrucoUtils.dipToPixel(100);
	}

	/** Drags one of the user's cards onto the table. */
	static void playCard(TrucoView view, Card card) {
		draw(view);
		// Touches 40dp and 60dp into the card, then drops it at (160dp, 200dp) on the table.
		int x = card.getX() + TrucoUtils.dipToPixel(40);
		int y = card.getY() + TrucoUtils.dipToPixel(60);
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, TrucoUtils.dipToPixel(160), TrucoUtils.dipToPixel(200));
		touch(view, MotionEvent.ACTION_UP, TrucoUtils.dipToPixel(160), TrucoUtils.dipToPixel(200));
		assertTrue(card + " played", card.isPlayed());
	}

	/**
	 * Deals these cards instead (user's first), as the round's deal does, while it is the user's
	 * turn before anything is played; the CPU then plays by its hand alone (no bluff, no luck,
	 * no fishing), so its calls follow from the cards.
	 */
	static void deal(Game game, Card... cards) {
		List<Card> deck;
		try {
			// Read by reflection, so renaming Game's private deck field breaks every deal.
			Field field = Game.class.getDeclaredField("deck");
			field.setAccessible(true);
			deck = ((Deck) field.get(game)).getCards();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Player user = game.getPlayerOne();
		CpuPlayer cpu = (CpuPlayer) game.getPlayerTwo();
		// With these at 0 the CPU's calls depend only on its cards.
		cpu.setLier(0);
		cpu.setLuck(0);
		cpu.setFishing(0);
		// Cards must be back in the deck first. Otherwise indexOf gives -1 and remove(-1) throws.
		// The same happens for a card given twice.
		game.returnPlayerCards();
		for (int i = 0; i < cards.length; i++) {
			Card card = deck.remove(deck.indexOf(cards[i]));
			card.setPlayed(false);
			(i < 3 ? user : cpu).getCards().add(card);
		}
		for (Player player : new Player[] { user, cpu }) {
			// Envido, truco and flor are worked out again because these cards never went through
			// the round's own deal.
			player.calculateEnvido(game.isWithFlor());
			player.calculateTruco();
			player.setHasFlor(game.isWithFlor());
		}
		List<Card> hand = user.getCards();
		// The user's first card is placed rightmost, at 230dp; playedCardOne through Three follow
		// the same order.
		int[] x = { 230, 140, 60 };
		for (int i = 0; i < 3; i++) {
			hand.get(i).setX(TrucoUtils.dipToPixel(x[i]));
			hand.get(i).setY(TrucoUtils.dipToPixel(300));
		}
		user.setPlayedCardOne(hand.get(0));
		user.setPlayedCardTwo(hand.get(1));
		user.setPlayedCardThree(hand.get(2));
		// Reloads the main menu so its options, such as FLOR, fit the new hands.
		game.getMenuEngine().loadMainMenu();
	}
}
