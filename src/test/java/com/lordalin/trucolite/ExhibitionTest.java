package com.lordalin.trucolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.lordalin.trucolite.activities.MenuActivity;
import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.activities.TrucoActivity;
import com.lordalin.trucolite.enums.CardRank;
import com.lordalin.trucolite.enums.CardSuit;
import com.lordalin.trucolite.enums.DialogType;
import com.lordalin.trucolite.enums.MenuAction;
import com.lordalin.trucolite.enums.MenuType;
import com.lordalin.trucolite.enums.StartMenuAction;
import com.lordalin.trucolite.enums.TalkAction;
import com.lordalin.trucolite.model.Card;
import com.lordalin.trucolite.model.CpuPlayer;
import com.lordalin.trucolite.model.Game;
import com.lordalin.trucolite.model.Player;
import com.lordalin.trucolite.utils.DialogUtils;
import com.lordalin.trucolite.views.TrucoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * Each test drives a full activity under Robolectric; graphics are native so the views really draw
 * into bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExhibitionTest {
	private ActivityController<TrucoActivity> match;
	private TrucoView view;
	private Game game;
	private Player user;
	private Player cpu;

	@After
	public void leave() {
		// Null when a test failed before startMatch ran, so there is nothing to tear down.
		if (match != null) {
			// The activity is finished before the lifecycle is wound down, as it would be when
			// leaving the match.
			match.get().finish();
			match.pause().stop().destroy();
		}
	}

	/**
	 * Starts the match with the intent the menu itself sent, so the activity gets the menu's
	 * extras and request code. The fields below hold only after this runs.
	 */
	private void startMatch() {
		MenuActivity menu = LiteApp.launch().get();
		LiteApp.tapMenu(menu, StartMenuAction.EXHIBITION);
		ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		match = Robolectric.buildActivity(TrucoActivity.class, started.intent).setup();
		view = (TrucoView) match.get().findViewById(R.id.TrucoView);
		game = view.getGame();
		user = game.getPlayerOne();
		cpu = game.getPlayerTwo();
	}

	private static Card card(CardSuit suit, CardRank rank) {
		return new Card(suit, rank);
	}

	/** Waits until the CPU has had its say and the user is offered this menu in this hand. */
	private void userSees(MenuType menu, int hand) {
		// A menu left over from an earlier hand must not count, so the hand number is checked too.
		// The condition must also hold twice in a row, as waitFor requires.
		LiteApp.waitFor(menu + " in hand " + hand, view, () -> !game.isBlocked() && user.equals(game.getTurnPlayer())
				&& view.getMenuEngine().getMenuType() == menu && game.getActualHand() == hand);
	}

	private void dialog(DialogType type) {
		LiteApp.waitFor(type + " dialog", view, () -> game.isBlocked() && game.dialogType == type);
	}

	private void tapOk() {
		int left = LiteApp.dialogLeft(view);
		int top = LiteApp.dialogTop(view);
		// The new-game dialog puts its OK button elsewhere, so it takes its own rectangle.
		LiteApp.tapDialog(view, game.dialogType == DialogType.NEW_GAME ? DialogUtils.getOKGameRect(left, top)
				: DialogUtils.getOKRect(left, top));
	}

	private TalkAction lastTalked() {
		List<TalkAction> talked = game.getTalkedActions();
		// Throws on an empty list. Call this only after someone has answered a call.
		return talked.get(talked.size() - 1);
	}

	/** The round the CPU leads: the user refuses whatever it calls and goes to the deck. */
	private void giveUpRound() {
		// Each pass is one exchange. The user answers, then the CPU moves or a dialog opens. MAZO
		// is offered only on the main menu; any response menu is refused.
		while (game.dialogType != DialogType.NEW_GAME) {
			LiteApp.waitFor("the user's turn", view, () -> game.isBlocked() || user.equals(game.getTurnPlayer()));
			if (!game.isBlocked()) {
				LiteApp.tapOption(view,
						view.getMenuEngine().getMenuType() == MenuType.MAIN ? MenuAction.MAZO : MenuAction.NO_QUIERO);
			}
			// Without this wait the next pass could tap again before the CPU has moved.
			LiteApp.waitFor("the CPU's move", view, () -> game.isBlocked() || !user.equals(game.getTurnPlayer())
					|| game.getTalkAction() == TalkAction.MAZO);
		}
		tapOk();
	}

	/**
	 * From the menu: cards dealt and played, the user's falta envido ends a match, envido and truco
	 * called by the user and answered by the CPU, the deck, back to the menu.
	 */
	@Test
	public void exhibitionMatchIsPlayedToTheEnd() {
		startMatch();
		assertEquals(3, user.getCards().size());
		assertEquals(3, cpu.getCards().size());
		assertTrue(cpu.getName().length() > 0);

		// 33 (7 and 6 of clubs) against 32 (7 and 5 of golds): the CPU takes the falta envido,
		// which gives the match to the user
		LiteApp.deal(game, card(CardSuit.CLUBS, CardRank.SEVEN), card(CardSuit.CLUBS, CardRank.SIX),
				card(CardSuit.GOLDS, CardRank.FOUR), card(CardSuit.GOLDS, CardRank.SEVEN),
				card(CardSuit.GOLDS, CardRank.FIVE), card(CardSuit.SWORDS, CardRank.TWELVE));
		// The first ENVIDO tap opens the envido menu, where FALTAENVIDO is then offered.
		LiteApp.tapOption(view, MenuAction.ENVIDO);
		LiteApp.tapOption(view, MenuAction.FALTAENVIDO);
		dialog(DialogType.ENVIDO);
		assertEquals(TalkAction.QUIERO, lastTalked());
		// 30 points ends the match, so a new-match dialog follows and not a new-game one.
		assertEquals(30, user.getPoints().intValue());
		tapOk();
		dialog(DialogType.NEW_MATCH);
		LiteApp.tapDialog(view, DialogUtils.getPlayMatchRect(LiteApp.dialogLeft(view), LiteApp.dialogTop(view)));
		// Playing a new match resets both scores.
		assertEquals(0, user.getPoints() + cpu.getPoints());

		// a new match: envido (29 against 23) accepted and won, a card each, truco accepted, the deck
		LiteApp.deal(game, card(CardSuit.SWORDS, CardRank.THREE), card(CardSuit.SWORDS, CardRank.SIX),
				card(CardSuit.CLUBS, CardRank.FOUR), card(CardSuit.GOLDS, CardRank.ONE),
				card(CardSuit.GOLDS, CardRank.TWO), card(CardSuit.SWORDS, CardRank.FOUR));
		LiteApp.tapOption(view, MenuAction.ENVIDO);
		// The second ENVIDO is tapped in the menu opened by the first. Accepted, it is worth 2.
		LiteApp.tapOption(view, MenuAction.ENVIDO);
		dialog(DialogType.ENVIDO);
		assertEquals(TalkAction.QUIERO, lastTalked());
		assertEquals(2, user.getPoints().intValue());
		tapOk();
		LiteApp.playCard(view, user.getPlayedCardOne());
		// Hand 2 begins only after the CPU has answered the user's first card.
		userSees(MenuType.MAIN, 2);
		assertEquals(user, game.getHandsWinner().get(0));
		LiteApp.tapOption(view, MenuAction.TRUCO);
		userSees(MenuType.MAIN, 2);
		assertEquals(TalkAction.QUIERO, lastTalked());
		// Going to the deck after an accepted truco gives the CPU the truco's 2 points.
		LiteApp.tapOption(view, MenuAction.MAZO);
		dialog(DialogType.NEW_GAME);
		assertEquals(2, cpu.getPoints().intValue());

		// Back finishes the match screen with result code 20, the code the assertion pins.
		match.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(match.get().isFinishing());
		assertEquals(20, shadowOf(match.get()).getResultCode());
	}

	/** Deals 3, 6 of swords and 4 of clubs (envido 29) to the user; 4 and 12 of cups and 3 of golds (24) to the CPU. */
	private void dealForCpuCalls() {
		// Envido counts here: swords 20 + 3 + 6 = 29, cups 20 + 4 + 0 = 24.
		LiteApp.deal(game, card(CardSuit.SWORDS, CardRank.THREE), card(CardSuit.SWORDS, CardRank.SIX),
				card(CardSuit.CLUBS, CardRank.FOUR), card(CardSuit.CUPS, CardRank.FOUR),
				card(CardSuit.CUPS, CardRank.TWELVE), card(CardSuit.GOLDS, CardRank.THREE));
	}

	/** The CPU's own envido and truco, which its cards make it call, refused and accepted. */
	@Test
	public void cpuCallsAreAnsweredBothWays() {
		startMatch();
		// the user leads the 3 of swords; the CPU calls envido; refused, it scores 1
		dealForCpuCalls();
		LiteApp.playCard(view, user.getPlayedCardOne());
		userSees(MenuType.ENVIDO_RESPONSE, 1);
		assertEquals(TalkAction.ENVIDO, game.getTalkAction());
		LiteApp.tapOption(view, MenuAction.NO_QUIERO);
		// A refused envido is worth 1.
		assertEquals(1, cpu.getPoints().intValue());
		// its 3 ties the first hand; on the user's 6 it calls truco, holding a 12
		userSees(MenuType.MAIN, 2);
		// A null winner means the hand was tied (3 against 3).
		assertNull(game.getHandsWinner().get(0));
		LiteApp.playCard(view, user.getPlayedCardTwo());
		userSees(MenuType.TRUCO_RESPONSE, 2);
		assertEquals(TalkAction.TRUCO, game.getTalkAction());
		// accepted: its 12 wins the hand and, after the tie, the round and the truco's 2 points
		LiteApp.tapOption(view, MenuAction.QUIERO);
		dialog(DialogType.NEW_GAME);
		// 1 from the envido plus 2 from the truco.
		assertEquals(3, cpu.getPoints().intValue());
		assertEquals(0, user.getPoints().intValue());
		tapOk();
		// The next round is the CPU's. Giving it up brings back a round the user leads, so the
		// same cards give the same calls.
		giveUpRound();

		// the same cards: envido accepted, the user's 29 wins 2; truco refused gives the CPU 1
		int userPoints = user.getPoints();
		// Scores are read here because giveUpRound's result depends on the CPU's calls.
		int cpuPoints = cpu.getPoints();
		dealForCpuCalls();
		LiteApp.playCard(view, user.getPlayedCardOne());
		userSees(MenuType.ENVIDO_RESPONSE, 1);
		LiteApp.tapOption(view, MenuAction.QUIERO);
		dialog(DialogType.ENVIDO);
		assertEquals(userPoints + 2, user.getPoints().intValue());
		tapOk();
		userSees(MenuType.MAIN, 2);
		LiteApp.playCard(view, user.getPlayedCardTwo());
		userSees(MenuType.TRUCO_RESPONSE, 2);
		LiteApp.tapOption(view, MenuAction.NO_QUIERO);
		dialog(DialogType.NEW_GAME);
		assertEquals(cpuPoints + 1, cpu.getPoints().intValue());
		assertEquals(userPoints + 2, user.getPoints().intValue());
	}

	/** Flor: the user's, raised by the CPU and refused; the CPU's, raised by the user and accepted. */
	@Test
	public void florIsSungAnsweredAndScored() {
		// Written before the match starts, since the match reads it when created; isWithFlor below
		// checks that.
		RuntimeEnvironment.getApplication().getSharedPreferences("TrucoPrefs", 0).edit()
				.putBoolean("withFlor", true).commit();
		startMatch();
		assertTrue(game.isWithFlor());
		// flor of cups (38) against flor of swords (27)
		Card[] cards = { card(CardSuit.CUPS, CardRank.SEVEN), card(CardSuit.CUPS, CardRank.SIX),
				card(CardSuit.CUPS, CardRank.FIVE), card(CardSuit.SWORDS, CardRank.ONE),
				card(CardSuit.SWORDS, CardRank.FOUR), card(CardSuit.SWORDS, CardRank.TWO) };
		LiteApp.deal(game, cards);
		LiteApp.tapOption(view, MenuAction.FLOR);
		userSees(MenuType.CONTRA_FLOR_RESPONSE, 1);
		assertEquals(TalkAction.CONTRA_FLOR, game.getTalkAction());
		LiteApp.tapOption(view, MenuAction.NO_QUIERO);
		assertEquals(4, cpu.getPoints().intValue());
		// going to the deck after the flor gives 1
		userSees(MenuType.MAIN, 1);
		LiteApp.tapOption(view, MenuAction.MAZO);
		dialog(DialogType.NEW_GAME);
		// The 4 from the contra flor plus 1 for the deck.
		assertEquals(5, cpu.getPoints().intValue());
		tapOk();
		giveUpRound();

		int userPoints = user.getPoints();
		// The previous round's cards are back in the deck, so the same array can be dealt again.
		LiteApp.deal(game, cards);
		LiteApp.playCard(view, user.getPlayedCardOne());
		userSees(MenuType.FLOR_RESPONSE, 1);
		assertEquals(TalkAction.FLOR, game.getTalkAction());
		LiteApp.tapOption(view, MenuAction.CONTRA_FLOR);
		dialog(DialogType.FLOR);
		assertEquals(TalkAction.QUIERO, lastTalked());
		// An accepted contra flor gives the user 6.
		assertEquals(userPoints + 6, user.getPoints().intValue());
		tapOk();
		// After OK no dialog is left.
		assertEquals(null, game.dialogType);
	}

	/** A CPU with all the luck is dealt again until its cards are good (truco value at most 27). */
	@Test
	public void luckyCpuKeepsOnlyGoodCards() {
		startMatch();
		CpuPlayer lucky = (CpuPlayer) cpu;
		// Marked blocked, the state waitFor treats as a dialog showing, while rounds are dealt
		// directly.
		game.setBlocked(true);
		lucky.setLuck(100);
		// Forty deals, so that a first deal above the limit and the redeal that follows are both
		// exercised.
		for (int round = 0; round < 40; round++) {
			game.initGame(user, lucky);
			assertTrue("truco value " + lucky.getTruco(), lucky.getTruco() <= 27);
		}
	}
}
