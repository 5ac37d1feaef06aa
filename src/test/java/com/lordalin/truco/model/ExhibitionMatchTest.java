package com.lordalin.truco.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.lordalin.truco.Headless;
import com.lordalin.truco.Widgets;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.menu.ResponseMenuBar;
import com.lordalin.truco.services.DatabaseService;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Configuration;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.RankingUtils;
import com.lordalin.truco.utils.Tools;

/**
 * The exhibition match against a CPU, driven through Match and CPU with the calls GameplayScreen
 * makes: the deal, the user's calls, the CPU's answers (executeVoiceAction) and cards
 * (playCard), and the scoring at each answer and at the end of the round. The game is started as
 * the desktop starts it, so the profile and the CPU roster are the menu's.
 */
public class ExhibitionMatchTest {

	private static HeadlessApplication app;

	private Match match;
	private User user;
	private CPU cpu;

	@BeforeClass
	public static void start() throws Exception {
		app = Headless.menu();
	}

	@AfterClass
	public static void stop() {
		// Fixed deals are turned off again, so a later test does not get these cards.
		Configuration.testMode = false;
		LocalCache.cards = null;
		app.exit();
	}

	/** As the menu's exhibition entry and the GameplayScreen constructor set the match up. */
	@Before
	public void newMatch() throws Exception {
		// The deals and the CPU's random choices repeat from run to run, as far as they draw from
		// MathUtils.random.
		MathUtils.random.setSeed(7);
		Headless.onGameThread(() -> {
			user = new User();
			user.id = 1000;
			cpu = DatabaseService.getRandomPlayer(RegionEnum.BUENOS_AIRES);
			match = new Match(30, true, Mode.EXHIBITION);
			match.region = RegionEnum.BUENOS_AIRES;
			match.iAmHost = true;
			match.restoredState = true;
			match.users.add(user);
			match.users.add(cpu);
			match.initMatch();
			Deck.getInstance().loadDeck();
			return null;
		});
		assertNotNull(cpu);
	}

	/** GameplayScreen.deal(): a new round, the hand passes, the cards (fixed ones when given). */
	private void deal(String fixedCards) {
		// A null deal also switches testMode off, so a fixed deal from an earlier call is not
		// reused.
		Configuration.testMode = fixedCards != null;
		LocalCache.cards = fixedCards;
		match.newRound();
		match.endOfRound = false;
		match.clickedEnvido = false;
		match.changeHandUser();
		Deck.getInstance().dealCards(match);
	}

	/** doActionMenuUser and postActionMenuUser for a call of the user. */
	private void userSays(TrucoAction action) {
		match.lastActionUser = user;
		match.trucoActions.add(action);
		// A starter is set only by the first envido call, the first truco and the first flor. A
		// later raise keeps the one who started it.
		if (match.isActionEnvido(action) && match.countEnvidoActions() == 1) {
			match.envidoStarter = user;
		} else if (match.isActionTruco(action) && match.trucoStarter == null) {
			match.trucoStarter = user;
		} else if (match.isActionFlor(action) && match.countFlorActions() == 1) {
			match.florStarter = user;
		}
	}

	/** The CPU answers a call of the user; a raise of the CPU is accepted. */
	private TrucoAction cpuAnswers() {
		TrucoAction answer = cpu.executeVoiceAction(match);
		assertNotNull("the CPU answers a call", answer);
		// Any answer other than QUIERO or NOQUIERO is a raise, and the user accepts it.
		if (answer != TrucoAction.QUIERO && answer != TrucoAction.NOQUIERO) {
			userSays(TrucoAction.QUIERO);
			return TrucoAction.QUIERO;
		}
		return answer;
	}

	/** placeUserCardInTable and postActionCardUser: the turn stays with a card that killed. */
	private void userPlays(Card card) {
		card.playedInHand = match.getActualHand();
		match.trucoActions.add(card.getTrucoAction());
		match.updateUserPossibleCards();
		if (match.checkEndOfRound()) {
			return;
		}
		Card opp = cpu.getLastPlayedCard();
		// A lower priority beats a higher one. On equal priority the turn goes to whoever is hand.
		// Otherwise it passes unless the user's card beat the CPU's card of this hand.
		if (opp != null && card.priority == opp.priority && match.isOpponentHand()) {
			match.changeTurns();
		} else if (!(opp != null && opp.playedInHand >= card.playedInHand && card.priority.intValue() <= opp.priority.intValue())) {
			match.changeTurns();
		}
	}

	/**
	 * doPlayOpponent, executeOpponentVoiceAction and playOpponentCard: the user accepts every call
	 * of the CPU; true when the CPU went to the deck.
	 */
	private boolean cpuPlays() throws Exception {
		TrucoAction call = cpu.executeVoiceAction(match);
		if (call == TrucoAction.MAZO) {
			if (match.isActionTrucoCalled()) {
				match.updatePlayersTrucoPoints(match.getTrucoPoints());
			} else {
				// Going to the deck with no truco called is worth 1. It is worth 2 when the CPU is
				// hand in the first hand and no envido or flor was played.
				user.points += match.isOpponentHand() && match.getActualHand() == 1 && !match.isEnvidoPlayed()
						&& !match.isActionTalked(TrucoAction.FLOR) ? 2 : 1;
			}
			return true;
		}
		if (call != null && match.isActionFlor(call)) {
			// the user has no flor here (it called its own at the deal): the CPU scores it
			match.removeAllEnvidos();
			match.removeAllTrucos();
			cpu.points += TrucoAction.FLOR.winValue;
		} else if (call != null) {
			userSays(TrucoAction.QUIERO);
			if (match.isActionEnvido(call)) {
				scoreEnvido();
			}
		}
		// The envido or flor just scored may have ended the match, so no card follows.
		if (match.isOver()) {
			return false;
		}
		// This is read before the CPU plays, so it is the card the CPU's card answers.
		Card lastUserCard = user.getLastPlayedCard();
		Card card = cpu.playCard(match);
		assertNotNull("the CPU plays a card", card);
		card.playedInHand = match.getActualHand();
		match.trucoActions.add(card.getTrucoAction());
		if (match.checkEndOfRound()) {
			return false;
		}
		// This is the mirror of userPlays. On equal priority, a user who is hand gets the turn.
		if (lastUserCard != null && card.priority == lastUserCard.priority && !match.isOpponentHand()) {
			match.changeTurns();
		} else if (!(lastUserCard != null && lastUserCard.playedInHand >= card.playedInHand
				&& card.priority.intValue() <= lastUserCard.priority.intValue())) {
			match.changeTurns();
		}
		return false;
	}

	/** Plays the round out, the user's cards in the given order; scores it as the screen does. */
	private void playRoundOut(int... order) throws Exception {
		int next = 0;
		while (!match.checkEndOfRound() && !match.isOver()) {
			if (match.isUserTurn()) {
				userPlays(user.cards.get(order[next++]));
			} else if (cpuPlays()) {
				return;
			}
		}
		// A round cut short by the end of the match is not scored as a round.
		if (!match.isOver()) {
			scoreRound();
		}
	}

	/** updateEnvidoPoints(). */
	private void scoreEnvido() throws Exception {
		match.updatePlayersEnvidoPoints(match.getEnvidoPoints());
	}

	/** updateEndOfRoundPoints(). */
	private void scoreRound() throws Exception {
		if (!match.isActionTrucoCalled()) {
			// With no truco called, the round is worth a single point.
			if (match.userHasWon()) user.points++;
			else cpu.points++;
		} else {
			match.updatePlayersTrucoPoints(match.getTrucoPoints());
		}
	}

	private static int lastTrucoValue(Match m) {
		return m.getLastTrucoAction().winValue;
	}

	@Test
	public void envidoAndTrucoHandIsScoredToTheRightPoints() throws Exception {
		Headless.onGameThread(() -> {
			// the user is hand with 33 of envido and the two best cards left in the deal
			deal("SWORDS_SEVEN,SWORDS_SIX,CLUBS_ONE,GOLDS_FOUR,CUPS_FIVE,CLUBS_TWELVE");
			assertTrue(match.isUserHand());
			assertEquals(33, user.envido);

			userSays(TrucoAction.ENVIDO);
			match.changeTurns();
			TrucoAction envidoAnswer = cpu.executeVoiceAction(match);
			int envidoWorth;
			if (envidoAnswer == TrucoAction.NOQUIERO) {
				envidoWorth = 1;
			} else if (envidoAnswer == TrucoAction.QUIERO) {
				envidoWorth = 2;
			} else {
				// a raise to real envido (2 + 3) or falta envido (the whole match from 0 - 0)
				userSays(TrucoAction.QUIERO);
				// Falta envido from 0 to 0 is worth the whole match of 30.
				envidoWorth = envidoAnswer == TrucoAction.REALENVIDO ? 5 : 30;
			}
			scoreEnvido();
			assertEquals(match.trucoActions.toString(), envidoWorth, user.points);
			assertEquals(0, cpu.points);
			match.changeTurns();

			userSays(TrucoAction.TRUCO);
			match.changeTurns();
			TrucoAction trucoAnswer = cpuAnswers();
			if (trucoAnswer == TrucoAction.NOQUIERO) {
				match.updatePlayersTrucoPoints(match.getTrucoPoints());
				assertEquals(envidoWorth + 1, user.points);
				return null;
			}
			match.trucoStarter = null;
			match.changeTurns();
			// the ace of clubs, then the seven of swords: no card of the CPU beats them
			playRoundOut(2, 0);
			// Either the user won the round or the CPU went to the deck, which counts for the user
			// too.
			assertTrue(match.userHasWon() || match.getLastNonCardAction() == TrucoAction.MAZO);
			assertEquals(match.trucoActions.toString(), envidoWorth + lastTrucoValue(match), user.points);
			assertEquals(0, cpu.points);
			return null;
		});
	}

	@Test
	public void florHandIsScoredToTheRightPoints() throws Exception {
		Headless.onGameThread(() -> {
			// both have flor: the user's (38) beats the CPU's (26)
			deal("SWORDS_SEVEN,SWORDS_SIX,SWORDS_FIVE,GOLDS_ONE,GOLDS_TWO,GOLDS_THREE");
			assertTrue(user.hasFlor && cpu.hasFlor);

			userSays(TrucoAction.FLOR);
			match.changeTurns();
			TrucoAction answer = cpu.executeVoiceAction(match);
			int expectedUser;
			if (answer == TrucoAction.NOQUIERO) {
				expectedUser = TrucoAction.FLOR.winValue + TrucoAction.FLOR.foldValue;
			} else if (answer == TrucoAction.CONTRA_FLOR_AL_RESTO) {
				userSays(TrucoAction.QUIERO);
				expectedUser = 30;
			} else {
				assertTrue("" + answer, answer == TrucoAction.QUIERO || answer == TrucoAction.FLOR || answer == TrucoAction.CONTRA_FLOR);
				if (answer != TrucoAction.QUIERO) {
					userSays(TrucoAction.QUIERO);
				}
				// Both flors are accepted and the user's wins, so it takes both of them.
				expectedUser = 2 * TrucoAction.FLOR.winValue;
			}
			match.updatePlayersFlorPoints(match.getFlorPoints());
			assertEquals(match.trucoActions.toString(), expectedUser, user.points);
			assertEquals(0, cpu.points);
			return null;
		});
	}

	@Test
	public void exhibitionMatchIsPlayedToItsEnd() throws Exception {
		Headless.onGameThread(() -> {
			int rounds = 0;
			// The cap of 200 rounds turns an endless match into a failure instead of a hang.
			while (!match.isOver() && rounds < 200) {
				rounds++;
				deal(null);
				int before = user.points + cpu.points;
				if (user.hasFlor && match.withFlor) {
					userSays(TrucoAction.FLOR);
					match.changeTurns();
					if (cpu.hasFlor) {
						cpuAnswers();
						match.updatePlayersFlorPoints(match.getFlorPoints());
					} else {
						match.removeAllEnvidos();
						match.removeAllTrucos();
						user.points += TrucoAction.FLOR.winValue;
					}
					match.changeTurns();
				}
				// the user plays its cards in order and accepts every call of the CPU
				playRoundOut(0, 1, 2);
				// No round may end without points, or the loop could never reach 30.
				assertTrue("a round scores", user.points + cpu.points > before);
			}
			assertTrue("the match ends within 200 rounds", match.isOver());
			assertTrue(user.points >= 30 || cpu.points >= 30);
			// The user wins exactly when the user is the one who reached 30.
			assertEquals(user.points >= 30, match.checkIfUserWon());
			return null;
		});
	}

	@Test
	public void aTapOnTheShownNoQuieroRefuses() throws Exception {
		// the answer bar as the match screen builds it (its tap areas are the halves of its image)
		TrucoAction[] said = new TrucoAction[1];
		Headless.onGameThread(() -> {
			AssetsHandler.getInstance().loadGameplayGenericAssets();
			AssetsHandler.getInstance().assetManager.finishLoading();
			Stage stage = Widgets.stage();
			Image background = new Image();
			background.setName("background_image");
			Group hud = new Group();
			stage.addActor(background);
			stage.addActor(hud);
			new ResponseMenuBar(stage, hud, match).callback = action -> said[0] = (TrucoAction) action;
			Group bar = (Group) hud.getChildren().first();
			for (Actor a : bar.getChildren()) {
				// The label is matched by its shown text, so the tap lands where "No quiero"
				// really is drawn.
				if (a instanceof Label && Tools.getString("no_quiero").contentEquals(((Label) a).getText())) {
					// a tap where "No quiero" is drawn
					Widgets.click(bar.hit(a.getX() + a.getWidth() / 2, a.getY() + a.getHeight() / 2, true));
				}
			}
			hud.remove();
			background.remove();
			return null;
		});
		assertEquals(TrucoAction.NOQUIERO, said[0]);
	}

	@Test
	public void scoringRules() throws Exception {
		Headless.onGameThread(() -> {
			deal("SWORDS_SEVEN,SWORDS_SIX,CLUBS_ONE,GOLDS_FOUR,CUPS_FIVE,CLUBS_TWELVE");
			// envido refused: 1; real envido over envido refused: the envido's 2; both accepted: 5
			assertEquals(1, envidoPoints(TrucoAction.ENVIDO, TrucoAction.NOQUIERO));
			assertEquals(2, envidoPoints(TrucoAction.ENVIDO, TrucoAction.REALENVIDO, TrucoAction.NOQUIERO));
			assertEquals(5, envidoPoints(TrucoAction.ENVIDO, TrucoAction.REALENVIDO, TrucoAction.QUIERO));
			// Envido, envido and real envido accepted: 2 + 2 + 3 = 7.
			assertEquals(7, envidoPoints(TrucoAction.ENVIDO, TrucoAction.ENVIDO, TrucoAction.REALENVIDO, TrucoAction.QUIERO));
			// truco: accepted levels are worth 2, 3 and 4; a refused retruco pays the truco's 2
			assertEquals(2, trucoPoints(TrucoAction.TRUCO, TrucoAction.QUIERO));
			assertEquals(2, trucoPoints(TrucoAction.TRUCO, TrucoAction.QUIERO, TrucoAction.RETRUCO, TrucoAction.NOQUIERO));
			assertEquals(4, trucoPoints(TrucoAction.TRUCO, TrucoAction.QUIERO, TrucoAction.RETRUCO, TrucoAction.QUIERO,
					TrucoAction.VALECUATRO, TrucoAction.QUIERO));

			// an accepted falta envido won by the player behind gives what the leader lacks
			user.points = 5;
			cpu.points = 20;
			match.trucoActions.clear();
			userSays(TrucoAction.FALTAENVIDO);
			match.lastActionUser = cpu;
			match.trucoActions.add(TrucoAction.QUIERO);
			match.updatePlayersEnvidoPoints(match.getEnvidoPoints());
			assertEquals(15, user.points);
			assertEquals(20, cpu.points);
			// won by the leader, it ends the match
			user.points = 21;
			match.trucoActions.clear();
			userSays(TrucoAction.FALTAENVIDO);
			match.trucoActions.add(TrucoAction.QUIERO);
			match.updatePlayersEnvidoPoints(match.getEnvidoPoints());
			assertEquals(30, user.points);
			assertTrue(match.isOver() && match.checkIfUserWon());
			return null;
		});
	}

	@Test
	public void aPlayerFirstInTheRegionAlwaysDrawsAnOpponent() throws Exception {
		Headless.onGameThread(() -> {
			// the player's points in the region pass every CPU's: rank 1 there
			Profile me = Profile.getProfile();
			int before = me.ptsBuenosAires;
			me.ptsBuenosAires = 100000;
			me.saveLocal();
			try {
				assertEquals(1, RankingUtils.getRegionRank(RegionEnum.BUENOS_AIRES));
				for (int draw = 0; draw < 200; draw++) {
					assertNotNull("no opponent at draw " + draw, DatabaseService.getRandomPlayer(RegionEnum.BUENOS_AIRES));
				}
			} finally {
				me.ptsBuenosAires = before;
				me.saveLocal();
			}
			return null;
		});
	}

	@Test
	public void aScorePastTheTotalEndsTheMatch() throws Exception {
		Headless.onGameThread(() -> {
			// 28 and an accepted vale cuatro: 32 of 30
			user.points = 28 + trucoPoints(TrucoAction.TRUCO, TrucoAction.QUIERO, TrucoAction.RETRUCO, TrucoAction.QUIERO,
					TrucoAction.VALECUATRO, TrucoAction.QUIERO);
			assertEquals(32, user.points);
			assertTrue("32 of 30 ends the match", match.isMatchOver());
			return null;
		});
	}

	private int envidoPoints(TrucoAction... actions) throws Exception {
		match.trucoActions.clear();
		match.trucoActions.addAll(Arrays.asList(actions));
		return match.getEnvidoPoints();
	}

	private int trucoPoints(TrucoAction... actions) throws Exception {
		match.trucoActions.clear();
		match.trucoActions.addAll(Arrays.asList(actions));
		return match.getTrucoPoints();
	}
}
