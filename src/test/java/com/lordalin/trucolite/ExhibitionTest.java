package com.lordalin.trucolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lordalin.trucolite.activities.MenuActivity;
import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.activities.TrucoActivity;
import com.lordalin.trucolite.enums.DialogType;
import com.lordalin.trucolite.enums.MenuAction;
import com.lordalin.trucolite.enums.MenuType;
import com.lordalin.trucolite.enums.StartMenuAction;
import com.lordalin.trucolite.enums.TalkAction;
import com.lordalin.trucolite.model.Game;
import com.lordalin.trucolite.model.Player;
import com.lordalin.trucolite.utils.DialogUtils;
import com.lordalin.trucolite.views.TrucoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExhibitionTest {
	private ActivityController<TrucoActivity> match;

	@After
	public void leave() {
		if (match != null) {
			match.get().finish();
			match.pause().stop().destroy();
		}
	}

	private TrucoView startMatch() {
		MenuActivity menu = LiteApp.launch().get();
		LiteApp.tapMenu(menu, StartMenuAction.EXHIBITION);
		ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		match = Robolectric.buildActivity(TrucoActivity.class, started.intent).setup();
		return (TrucoView) match.get().findViewById(R.id.TrucoView);
	}

	/** Answers what the CPU calls (accepting it) until it is the user's free turn. */
	private void untilUsersTurn(TrucoView view) {
		Game game = view.getGame();
		Player user = game.getPlayerOne();
		while (true) {
			LiteApp.waitFor("the user's turn", view, () -> game.isBlocked()
					|| (user.equals(game.getTurnPlayer()) && view.getMenuEngine().getCurrentOptions() != null));
			if (game.isBlocked()) {
				return;
			}
			MenuType type = view.getMenuEngine().getMenuType();
			if (type == MenuType.MAIN) {
				return;
			}
			LiteApp.tapOption(view, MenuAction.QUIERO);
		}
	}

	private TalkAction answerTo(Game game, TalkAction call) {
		List<TalkAction> talked = game.getTalkedActions();
		int i = talked.lastIndexOf(call);
		return i >= 0 && i + 1 < talked.size() ? talked.get(i + 1) : null;
	}

	/** A match against a CPU: deal, envido and truco called and answered, cards played, the deck, the end. */
	@Test
	public void exhibitionMatchIsPlayedToTheEnd() {
		TrucoView view = startMatch();
		Game game = view.getGame();
		Player user = game.getPlayerOne();
		Player cpu = game.getPlayerTwo();
		assertEquals(3, user.getCards().size());
		assertEquals(3, cpu.getCards().size());
		assertTrue(cpu.getName().length() > 0);

		// the user calls envido before the first card; the CPU answers it
		untilUsersTurn(view);
		while (game.isBlocked() || game.getActualHand() != 1 || game.isEnvidoPlayed()
				|| !game.getTalkedActions().isEmpty()) {
			if (game.isBlocked()) {
				LiteApp.tapDialog(view, DialogUtils.getOKGameRect(LiteApp.dialogLeft(view), LiteApp.dialogTop(view)));
				LiteApp.tapDialog(view, DialogUtils.getOKRect(LiteApp.dialogLeft(view), LiteApp.dialogTop(view)));
			} else {
				LiteApp.tapOption(view, MenuAction.MAZO);
				LiteApp.waitFor("the end of the round", view, game::isBlocked);
			}
			untilUsersTurn(view);
		}
		int before = user.getPoints() + cpu.getPoints();
		LiteApp.tapOption(view, MenuAction.ENVIDO);
		LiteApp.tapOption(view, MenuAction.ENVIDO);
		LiteApp.waitFor("the CPU's answer to envido", view, () -> answerTo(game, TalkAction.ENVIDO) != null);
		untilUsersTurn(view);
		if (game.isBlocked()) {
			assertEquals(DialogType.ENVIDO, game.dialogType);
			LiteApp.tapDialog(view, DialogUtils.getOKRect(LiteApp.dialogLeft(view), LiteApp.dialogTop(view)));
			untilUsersTurn(view);
		}
		assertTrue("envido scored", user.getPoints() + cpu.getPoints() > before);

		// a card to the table, then truco
		if (game.getTalkedActions().contains(TalkAction.TRUCO) == false && !game.isBlocked()) {
			LiteApp.playCard(view, user.getPlayedCardOne());
			assertTrue(game.getPlayedCards()[0][0] != null);
			untilUsersTurn(view);
			if (!game.isBlocked() && !game.isTrucoPlayed()) {
				LiteApp.tapOption(view, MenuAction.TRUCO);
				LiteApp.waitFor("the CPU's answer to truco", view, () -> answerTo(game, TalkAction.TRUCO) != null);
			}
		}

		// the CPU is one point away; going to the deck ends the round, then the match
		cpu.setPoints(29);
		while (game.dialogType != DialogType.NEW_MATCH) {
			untilUsersTurn(view);
			if (game.dialogType == DialogType.NEW_GAME) {
				LiteApp.tapDialog(view, DialogUtils.getOKGameRect(LiteApp.dialogLeft(view), LiteApp.dialogTop(view)));
				assertEquals(3, user.getCards().size());
			} else if (game.dialogType == DialogType.ENVIDO || game.dialogType == DialogType.FLOR) {
				LiteApp.tapDialog(view, DialogUtils.getOKRect(LiteApp.dialogLeft(view), LiteApp.dialogTop(view)));
			} else if (!game.isBlocked()) {
				LiteApp.tapOption(view, MenuAction.MAZO);
				LiteApp.waitFor("the end of the round", view, game::isBlocked);
			}
		}
		assertTrue(cpu.getPoints() >= 30);
		LiteApp.tapDialog(view, DialogUtils.getMenuMatchRect(LiteApp.dialogLeft(view), LiteApp.dialogTop(view)));
		assertTrue(match.get().isFinishing());
		assertEquals(20, shadowOf(match.get()).getResultCode());
	}
}
