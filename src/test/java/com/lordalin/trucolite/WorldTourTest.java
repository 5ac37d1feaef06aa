/*
 * Plays the world tour through its screens. The ranking lists the players from the database, each
 * row opens a player detail, and a challenge there starts a tour match. The match's result code
 * goes back to the detail, and the detail's result code goes back to the ranking. The helpers
 * chain these steps, checking the request codes 200 and 100 and handing each result on in turn.
 * Wins are made certain by dealing fixed cards and calling falta envido. The test covers a
 * withdrawal, a normal win, a tour-ending win against the leader after the user's points are set
 * just below the leader's, and a restart from the user's own row.
 */
package com.lordalin.trucolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordalin.trucolite.activities.MenuActivity;
import com.lordalin.trucolite.activities.PlayerDetailActivity;
import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.activities.RankingActivity;
import com.lordalin.trucolite.activities.TrucoActivity;
import com.lordalin.trucolite.adapters.PlayerDbAdapter;
import com.lordalin.trucolite.enums.CardRank;
import com.lordalin.trucolite.enums.CardSuit;
import com.lordalin.trucolite.enums.DialogType;
import com.lordalin.trucolite.enums.MenuAction;
import com.lordalin.trucolite.enums.StartMenuAction;
import com.lordalin.trucolite.model.Card;
import com.lordalin.trucolite.model.Game;
import com.lordalin.trucolite.model.Player;
import com.lordalin.trucolite.utils.DialogUtils;
import com.lordalin.trucolite.utils.GameUtils;
import com.lordalin.trucolite.views.TrucoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldTourTest {

	private static Player user(RankingActivity ranking) {
		PlayerDbAdapter db = new PlayerDbAdapter(ranking).open();
		Player user = db.fetchUser();
		db.close();
		return user;
	}

	private static Bitmap arrow(ListView list, int position) {
		ImageView image = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.challengeImage);
		// Rows the user may challenge show an image in challengeImage. Other rows have no drawable
		// there, so this returns null for them.
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/** Opens the detail of the row at position, as a tap on it does. */
	private static ActivityController<PlayerDetailActivity> openRow(RankingActivity ranking, int position) {
		ListView list = ranking.getListView();
		// Builds the row's view from the adapter so the click behaves like a real tap on that
		// position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowActivity.IntentForResult detail = shadowOf(ranking).getNextStartedActivityForResult();
		assertEquals(200, detail.requestCode);
		return Robolectric.buildActivity(PlayerDetailActivity.class, detail.intent).setup();
	}

	/** Challenges the player shown: the match against it. */
	private static ActivityController<TrucoActivity> challenge(PlayerDetailActivity detail) {
		detail.findViewById(R.id.DetailChallengeButton).performClick();
		// The challenge asks for confirmation. Idling after the positive click lets the posted
		// start of the match run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(100, started.requestCode);
		assertTrue(started.intent.getBooleanExtra("worldTour", false));
		return Robolectric.buildActivity(TrucoActivity.class, started.intent).setup();
	}

	/** Hands the ended match's result to the detail screen and returns the detail's own result. */
	private static int back(PlayerDetailActivity detail, ActivityController<TrucoActivity> match) {
		assertTrue(match.get().isFinishing());
		int code = shadowOf(match.get()).getResultCode();
		match.pause().stop().destroy();
		// The result goes back under the intent that started the match, so the detail matches it
		// to its own request.
		shadowOf(detail).receiveResult(match.getIntent(), code, new Intent());
		assertTrue(detail.isFinishing());
		return shadowOf(detail).getResultCode();
	}

	/** Challenges the player shown and wins: 33 against 32 in a falta envido the CPU accepts. */
	private static int challengeAndWin(PlayerDetailActivity detail, DialogType expected) {
		ActivityController<TrucoActivity> match = challenge(detail);
		TrucoView view = (TrucoView) match.get().findViewById(R.id.TrucoView);
		Game game = view.getGame();
		// The first three cards go to the user and the rest to the CPU. With two cards of one suit
		// counting face value plus 20, the user's envido is 7+6+20 = 33 against the CPU's 7+5+20 =
		// 32.
		LiteApp.deal(game, new Card(CardSuit.CLUBS, CardRank.SEVEN), new Card(CardSuit.CLUBS, CardRank.SIX),
				new Card(CardSuit.GOLDS, CardRank.FOUR), new Card(CardSuit.GOLDS, CardRank.SEVEN),
				new Card(CardSuit.GOLDS, CardRank.FIVE), new Card(CardSuit.SWORDS, CardRank.TWELVE));
		// tapOption fails if an option is not offered, so the ENVIDO tap must come first to make
		// FALTAENVIDO available.
		LiteApp.tapOption(view, MenuAction.ENVIDO);
		LiteApp.tapOption(view, MenuAction.FALTAENVIDO);
		// The CPU answers on its own thread, so each dialog is awaited before its OK area is
		// tapped. The area is worked out for a dialog centred on the screen.
		LiteApp.waitFor("the envido", view, () -> game.dialogType == DialogType.ENVIDO);
		LiteApp.tapDialog(view, DialogUtils.getOKRect(LiteApp.dialogLeft(view), LiteApp.dialogTop(view)));
		LiteApp.waitFor("the end of the match", view, () -> game.dialogType == expected);
		// Draws once more so the end-of-match dialog is on screen before its OK is tapped.
		LiteApp.draw(view);
		LiteApp.tapDialog(view, DialogUtils.getOKRect(LiteApp.dialogLeft(view), LiteApp.dialogTop(view)));
		return back(detail, match);
	}

	/** The ranking from the database, a challenge won, the news, winning the tour and starting it again. */
	@Test
	public void worldTourIsPlayedWonAndReset() {
		MenuActivity menu = LiteApp.launch().get();
		LiteApp.tapMenu(menu, StartMenuAction.WORLD_TOUR);
		Intent rankingIntent = shadowOf(menu).getNextStartedActivity();
		RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class, rankingIntent).setup().get();
		ListView list = ranking.getListView();
		assertEquals(16, list.getAdapter().getCount());
		TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.toptext);
		assertEquals("#1 - Ramon Ortiz", first.getText().toString());
		// the user is last; the three just above can be challenged, the fourth cannot
		assertNotNull(arrow(list, 12));
		assertNull(arrow(list, 11));

		// challenge #15, think better of leaving, then withdraw: a loss
		PlayerDbAdapter db = new PlayerDbAdapter(ranking).open();
		Player fifteenth = db.fetchAllPlayers().get(14);
		db.close();
		ActivityController<PlayerDetailActivity> detail = openRow(ranking, 14);
		ActivityController<TrucoActivity> match = challenge(detail.get());
		TrucoView view = (TrucoView) match.get().findViewById(R.id.TrucoView);
		LiteApp.tapOption(view, MenuAction.MENU);
		assertEquals(DialogType.WITHDRAW, view.getGame().dialogType);
		// The first dialog choice keeps the match going, so the game must not be blocked. The
		// second choice, after reopening the menu, ends the match as a loss.
		LiteApp.tapDialog(view, DialogUtils.getMenuMatchRect(LiteApp.dialogLeft(view), LiteApp.dialogTop(view)));
		assertFalse(view.getGame().isBlocked());
		LiteApp.tapOption(view, MenuAction.MENU);
		LiteApp.tapDialog(view, DialogUtils.getPlayMatchRect(LiteApp.dialogLeft(view), LiteApp.dialogTop(view)));
		assertEquals(100, back(detail.get(), match));
		assertEquals(1, user(ranking).getLosses());
		db = new PlayerDbAdapter(ranking).open();
		Player winner = db.fetchPlayer(fifteenth.getId());
		db.close();
		assertEquals(fifteenth.getWins() + 1, winner.getWins());
		// The winner gains the stake applyFormula gives for its rank number: 15 here, and 14 for
		// the next rival below.
		assertEquals(fifteenth.getRankPoints() + GameUtils.applyFormula(15), winner.getRankPoints());
		shadowOf(ranking).receiveResult(detail.getIntent(), 100, new Intent());

		// challenge #14 and win: the stake moves from the CPU to the user
		db = new PlayerDbAdapter(ranking).open();
		Player rival = db.fetchAllPlayers().get(13);
		db.close();
		detail = openRow(ranking, 13);
		assertEquals(rival.getName(), ((TextView) detail.get().findViewById(R.id.DetailName)).getText().toString());
		int code = challengeAndWin(detail.get(), DialogType.WORLD_TOUR_END_MATCH);
		assertEquals(200, code);
		int stake = GameUtils.applyFormula(14);
		// After the win, the user's points equal the stake taken from the fourteenth player.
		assertEquals(stake, user(ranking).getRankPoints());
		assertEquals(1, user(ranking).getWins());
		// back in the ranking: the news of a match between two other CPUs
		shadowOf(ranking).receiveResult(detail.getIntent(), code, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		// Idling after the result lets the ranking show the news of a CPU match. The list still
		// has all 16 players.
		AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(news.isShowing());
		assertEquals(16, list.getAdapter().getCount());

		// second in the ranking, a win against the first ends the tour; the news above may have
		// changed who leads and with how many points
		db = new PlayerDbAdapter(ranking).open();
		// Puts the user one point below the current leader, with one win and no losses, because
		// the news may have changed who leads.
		db.updatePlayer(user(ranking).getId(), db.fetchAllPlayers().get(0).getRankPoints() - 1, 1, 0);
		db.close();
		// Delivering code 100 again, as after the lost match, makes the ranking take up the
		// changed points before row 0 is opened.
		shadowOf(ranking).receiveResult(detail.getIntent(), 100, new Intent());
		ActivityController<PlayerDetailActivity> top = openRow(ranking, 0);
		// Beating the leader ends the tour: the match shows WORLD_TOUR_END, the detail returns
		// 300, and the endOfWorldTour preference is set.
		code = challengeAndWin(top.get(), DialogType.WORLD_TOUR_END);
		assertEquals(300, code);
		assertTrue(ranking.getSharedPreferences("TrucoPrefs", 0).getBoolean("endOfWorldTour", false));
		shadowOf(ranking).receiveResult(top.getIntent(), code, new Intent());
		// Code 300 makes the ranking finish itself, so a new ranking is built for the restart.
		assertTrue(ranking.isFinishing());

		// the user's own row starts the tour again
		RankingActivity again = Robolectric.buildActivity(RankingActivity.class, rankingIntent).setup().get();
		// Passes only if the user still has points, since the ternary reduces the check to whether
		// they are above zero.
		assertEquals(1, user(again).getRankPoints() > 0 ? 1 : 0);
		ActivityController<PlayerDetailActivity> own = openRow(again, 0);
		own.get().findViewById(R.id.DetailChallengeButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming a challenge from the user's own row returns 144 instead of starting a match.
		// It resets the user's points and wins to zero.
		assertEquals(144, shadowOf(own.get()).getResultCode());
		assertEquals(0, user(again).getRankPoints());
		assertEquals(0, user(again).getWins());
		shadowOf(again).receiveResult(own.getIntent(), 144, new Intent());
		// After 144 the ranking stays open and lists the user again in row 15, under the name
		// Player.
		assertFalse(again.isFinishing());
		TextView last = (TextView) again.getListView().getAdapter().getView(15, null, again.getListView())
				.findViewById(R.id.toptext);
		assertEquals("#16 - Player", last.getText().toString());
	}
}
