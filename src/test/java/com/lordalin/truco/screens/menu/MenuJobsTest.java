/*
 * Runs the menu's help topics, its language switch and the interactive tutorial against one shared
 * headless game. Reflection reaches the screens' private stages, modals, menu bars and handlers.
 * Widgets are found by their shown text or actor name. Taps are simulated by firing touchDown and
 * touchUp events, or by calling the handler a tap or drop would reach. After each test, screens
 * are popped until a MenuScreen is on top, so every test starts at the menu.
 */
package com.lordalin.truco.screens.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.lordalin.truco.Headless;
import com.lordalin.truco.enums.CardRank;
import com.lordalin.truco.enums.HelpType;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.menu.EnvidoMenuBar;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.gameplay.GameplayHelpScreen;
import com.lordalin.truco.screens.modals.DealModal;
import com.lordalin.truco.screens.modals.EnvidoModal;
import com.lordalin.truco.services.DatabaseService;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

/**
 * The menu's tutorial, help topics and language, run in the game the desktop starts.
 */
public class MenuJobsTest {

	@ClassRule
	public static final ExternalResource GAME = Headless.during(Headless::menu);

	/**
	 * getDeclaredField looks only at the object's runtime class, not its superclasses, so a field
	 * inherited from a base class throws NoSuchFieldException.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** A tap: touch down and up in the middle of the actor. */
	private static void tap(Actor actor) {
		// An actor that is not on a stage is skipped without error.
		if (actor.getStage() == null) {
			return;
		}
		// Events carry stage coordinates, so the local centre is converted. A 100 by 40 actor
		// whose corner sits at (10, 20) on the stage, unscaled, is tapped at (60, 40).
		Vector2 at = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
		// Down goes before up, a press then a release. Actor.fire delivers both to the actor
		// itself, skipping the stage's hit test, so an actor covered by another still gets them.
		for (InputEvent.Type type : new InputEvent.Type[] { InputEvent.Type.touchDown, InputEvent.Type.touchUp }) {
			InputEvent event = new InputEvent();
			event.setType(type);
			event.setStage(actor.getStage());
			event.setStageX(at.x);
			event.setStageY(at.y);
			actor.fire(event);
		}
	}

	/** The modal's button, as a tap on it. */
	private static void press(Object modal) throws Exception {
		// Calling the private doButtonClicked skips finding the modal's button widget and hitting
		// it.
		Method click = modal.getClass().getDeclaredMethod("doButtonClicked");
		click.setAccessible(true);
		click.invoke(modal);
	}

	/**
	 * Searches the stage's top-level actors in order, depth-first, and returns the first Label
	 * whose whole text equals the string, or null if none does.
	 */
	private static Label findLabel(Stage stage, String text) {
		for (Actor actor : stage.getRoot().getChildren()) {
			Label found = findLabel(actor, text);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Recurses into every Group, so labels nested in buttons, tables or modals are found. Callers
	 * often tap getParent() of the result to reach the button that holds the label.
	 */
	private static Label findLabel(Actor actor, String text) {
		if (actor instanceof Label && text.equals(((Label) actor).getText().toString())) return (Label) actor;
		if (actor instanceof com.badlogic.gdx.scenes.scene2d.Group) {
			for (Actor child : ((com.badlogic.gdx.scenes.scene2d.Group) actor).getChildren()) {
				Label found = findLabel(child, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	@org.junit.After
	public void backToTheMenu() throws Exception {
		Headless.onGameThread(() -> {
			while (!(ScreenManager.getInstance().peekScreen() instanceof MenuScreen)) {
				ScreenManager.getInstance().popScreen();
			}
			return null;
		});
	}

	@Test
	public void everyHelpTopicShowsItsText() throws Exception {
		for (HelpType type : HelpType.values()) {
			MenuScreen menu = Headless.awaitMenu();
			Headless.onGameThread(() -> {
				menu.openEntry(BaseScreen.HELP);
				// The topic row is tapped through the parent of the label showing type.text. If no
				// label shows that text, findLabel returns null and getParent throws.
				tap(findLabel((Stage) field(menu, "mStage"), type.text).getParent());
				return null;
			});
			Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof HelpDetailScreen);
			HelpDetailScreen screen = Headless.onGameThread(() -> (HelpDetailScreen) ScreenManager.getInstance().peekScreen());
			Headless.onGameThread(() -> {
				Stage stage = (Stage) field(screen, "mStage");
				assertNotNull(type + " title", findLabel(stage, type.text));
				// The last ScrollPane among the top-level actors is taken as the body. pane stays
				// null if there is none, and the next line then throws.
				ScrollPane pane = null;
				for (Actor actor : stage.getActors()) {
					if (actor instanceof ScrollPane) pane = (ScrollPane) actor;
				}
				String body = ((Label) pane.getActor()).getText().toString();
				// The body must be exactly the resource named from the lower-cased constant; for
				// example, RULES reads help_rules_body.
				assertEquals(Tools.getString("help_" + type.toString().toLowerCase() + "_body"), body);
				assertTrue(type + " has a text", body.length() > 40);
				// The pane must be taller than half the stage and lie fully inside it vertically.
				// On a 480-high stage, a 300-high pane at y 100 passes (300 > 240 and 100 + 300 <=
				// 480); at y 200 it ends at 500 and fails.
				assertTrue(type + " text is on the screen", pane.getHeight() > stage.getHeight() / 2 && pane.getY() >= 0
						&& pane.getY() + pane.getHeight() <= stage.getHeight());
				assertTrue(screen.keyUp(Input.Keys.BACK));
				return null;
			});
		}
	}

	@Test
	public void languageSwitchChangesTextsAndRoster() throws Exception {
		// Each pass compares against the texts and roster the previous pass left. So after each
		// switch, the rules text and the first CPU's name must differ from before.
		for (String lang : new String[] { "pt", "es" }) {
			MenuScreen menu = Headless.awaitMenu();
			String firstCpu = Headless.onGameThread(() -> DatabaseService.getAllPlayers().get(0).profile.name);
			// a tour match's result for that CPU, saved as the tour saves it
			CPU played = Headless.onGameThread(() -> DatabaseService.getAllPlayers().get(0));
			// The CPU read on the game thread is changed here and saved with updatePlayer. The
			// lookup by id afterwards checks that these changes outlive the language change.
			played.tourPoints += 105;
			played.profile.singleTotalWon++;
			played.profile.singleTotalPlayed++;
			Headless.onGameThread(() -> {
				DatabaseService.updatePlayer(played);
				return null;
			});
			String rules = HelpType.RULES.text;
			Headless.onGameThread(() -> {
				menu.openEntry(BaseScreen.PROFILE);
				// The profile entry must put an actor named language_modal on the menu's stage.
				// The language label is tapped directly, while OK is tapped through the parent of
				// the label showing the upper-cased ok string.
				Actor modal = ((Stage) field(menu, "mStage")).getRoot().findActor("language_modal");
				tap(findLabel(modal, LanguagesManager.getInstance().getString("pt".equals(lang) ? "lang_portuguese" : "lang_spanish")));
				tap(findLabel(modal, Tools.getString("ok").toUpperCase()).getParent());
				return null;
			});
			MenuScreen again = Headless.awaitMenu();
			// The switch must replace the menu with a new MenuScreen instance, which is why the
			// menu is fetched again on each pass.
			assertNotEquals(menu, again);
			Headless.onGameThread(() -> {
				assertEquals(lang, LanguagesManager.getInstance().getLanguageName());
				// Menu buttons are named menu_ plus the entry constant, and their caption must be
				// the resource in the new language.
				TextButton exhibition = ((Stage) field(again, "mStage")).getRoot().findActor("menu_" + BaseScreen.EXHIBITION);
				assertEquals(Tools.getString("menu_exhibition"), exhibition.getText().toString());
				// HelpType.RULES.text is read again after the switch, so the enum's text must
				// follow the language rather than stay as first set.
				assertEquals(Tools.getString("rules"), HelpType.RULES.text);
				assertNotEquals(rules, HelpType.RULES.text);
				assertNotEquals("the roster follows the language", firstCpu, DatabaseService.getAllPlayers().get(0).profile.name);
				CPU kept = (CPU) DatabaseService.getPlayer(played.id);
				assertEquals("the CPU keeps its points", played.tourPoints, kept.tourPoints);
				assertEquals("and its wins", played.profile.singleTotalWon, kept.profile.singleTotalWon);
				return null;
			});
		}
	}

	@Test
	public void tutorialTeachesTheFirstRound() throws Exception {
		Headless.awaitMenu().openEntry(BaseScreen.HELP_EXHIBITION);
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof GameplayHelpScreen);
		GameplayHelpScreen help = Headless.onGameThread(() -> (GameplayHelpScreen) ScreenManager.getInstance().peekScreen());
		// The match and stage are read once and used for the whole tutorial, so the screen must
		// keep these same objects while it runs.
		Match match = (Match) field(help, "mMatch");
		Stage stage = (Stage) field(help, "mStage");

		// "+Info" opens the rules and BACK returns to the tutorial
		Headless.onGameThread(() -> {
			tap(stage.getRoot().findActor("button_help_detail"));
			return null;
		});
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof HelpDetailScreen);
		Headless.onGameThread(() -> ((HelpDetailScreen) ScreenManager.getInstance().peekScreen()).keyUp(Input.Keys.BACK));
		// Waiting for this same help instance, not just any GameplayHelpScreen, checks that BACK
		// returns to the running tutorial and does not start a new one.
		Headless.await(() -> ScreenManager.getInstance().peekScreen() == help);

		// what each step that waits for the player asks for: a call, or a card by its rank
		Map<Integer, Object> asked = new HashMap<>();
		// Keys are tutorial step indexes (match.helpIndex). A step missing from the map gets the
		// next button, unless a modal or moving message is showing.
		asked.put(9, TrucoAction.ENVIDO);
		asked.put(10, TrucoAction.BACK);
		asked.put(17, TrucoAction.ENVIDO);
		asked.put(26, CardRank.FOUR);
		asked.put(34, TrucoAction.TRUCO);
		asked.put(36, CardRank.TWO);
		asked.put(37, CardRank.SEVEN);

		// The handlers a tap or drop would reach are fetched once by reflection, so each step can
		// call them directly.
		EnvidoModal envidoModal = (EnvidoModal) field(help, "mEnvidoModal");
		DealModal dealModal = (DealModal) field(help, "mDealModal");
		Callback<Object> base = ((com.lordalin.truco.model.menu.BaseMenu) field(help, "mBaseMenuBar")).callback;
		Callback<Object> envidoBar = ((EnvidoMenuBar) field(help, "mEnvidoMenuBar")).callback;
		Method dragStopped = GameplayHelpScreen.class.getDeclaredMethod("dragStopped", InputEvent.class, float.class, float.class, boolean.class);
		dragStopped.setAccessible(true);
		Actor next = stage.getRoot().findActor("button_next");

		// A 60-second wall-clock limit makes a stalled tutorial fail with the step it stopped on,
		// rather than hang.
		long end = System.currentTimeMillis() + 60000;
		// The loop runs until the match reaches its second hand.
		while (match.handNumber < 2) {
			assertTrue("the tutorial's first round ends (step " + match.helpIndex + ")", System.currentTimeMillis() < end);
			Headless.onGameThread(() -> {
				Object wanted = asked.get(match.helpIndex);
				// While a message or the pointing hand is moving, nothing is done and the next
				// pass tries again.
				if ((Boolean) field(help, "mMovingMessage") || (Boolean) field(help, "mMovingHand")) {
					// a person reads the step's message before doing what it asks
				} else if (envidoModal.isShowing()) {
					press(envidoModal);
				} else if (dealModal.isShowing()) {
					press(dealModal);
				} else if (wanted instanceof CardRank) {
					// A card is played by calling dragStopped with an event whose listener actor
					// is the card's actor, looked up by cardNumber as its name. Every unplayed
					// card (playedInHand 0) of the wanted rank is sent.
					for (Card card : match.getUser().cards) {
						if (card.rank == wanted && card.playedInHand == 0) {
							InputEvent event = new InputEvent();
							event.setListenerActor(stage.getRoot().findActor(card.cardNumber));
							dragStopped.invoke(help, event, 0f, 0f, true);
						}
					}
				} else if (wanted == TrucoAction.BACK || (wanted == TrucoAction.ENVIDO && match.helpIndex == 17)) {
					envidoBar.onCallback(wanted);
				} else if (wanted != null) {
					base.onCallback(wanted);
				} else {
					// A step with no request, modal or motion is advanced with the next button.
					tap(next);
				}
				return null;
			});
			// a person's pace: they call, play and go on after the CPU has moved and talked
			Thread.sleep(asked.containsKey(match.helpIndex) || !match.isUserTurn() ? 1000 : 250);
		}
		// the first round taught envido (31 against 27: 2 points) and truco (won: 2 points)
		assertEquals(4, match.getUser().points);
		assertEquals(0, match.getOpponent().points);
		// the exit button leaves the tutorial
		Headless.onGameThread(() -> {
			tap(stage.getRoot().findActor("button_exit"));
			return null;
		});
		Headless.awaitMenu();
	}
}
