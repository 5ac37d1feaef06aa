/*
 * Runs the desktop game's menu against Redis and a Shot server on port 3793 for the whole class,
 * started and stopped by the class rule. Tests run in name order. The first logs in as a guest
 * from the menu's multiplayer entry and checks the saved profile. The second seeds Ana into Redis
 * as waiting in the 1 vs 1 lobby, navigates to her and challenges her. It then reads her queue_
 * list and plays her acceptance back into the challenger's queue. Actors are found by walking the
 * visible stage tree and clicked by calling their ClickListeners on the game thread, so no input
 * passes through the stage.
 */
package com.lordalin.truco.screens.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runners.MethodSorters;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.truco.Headless;
import com.lordalin.truco.OnlineGame;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.menu.MenuScreen;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

import redis.clients.jedis.Jedis;

/**
 * The desktop game against the local Redis (database 15) and the Shot server stand-in: a guest
 * login from the menu's multiplayer entry, then a challenge in the 1 vs 1 lobby to a player who
 * waits there (played by the test through Redis, as the other game would).
 * The challenge runs after the login (it logs in itself when alone).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineLobbyTest {

	/**
	 * Ana is never logged in here: the test writes her side through Redis and reads what arrives
	 * in her queue.
	 */
	private static final String ANA = "ana.lobby@example.com";

	@ClassRule
	public static final ExternalResource GAME = Headless.during(() -> OnlineGame.menuWithShot(3793), OnlineGame::stop);

	/** A shown actor of the top screen's stage that passes the test (on the game's thread). */
	private static Actor find(Class<? extends Actor> type, java.util.function.Predicate<Actor> test) {
		// Starts from the root of the top screen on ScreenManager's stack, which must be a
		// BaseScreen.
		return find(((BaseScreen) ScreenManager.getInstance().peekScreen()).stage.getRoot(), type, test);
	}

	/**
	 * Depth-first, returning the first match. An invisible actor is skipped together with all its
	 * children, and a matching group is returned before its children are searched.
	 */
	private static Actor find(Group group, Class<? extends Actor> type, java.util.function.Predicate<Actor> test) {
		for (Actor actor : group.getChildren()) {
			if (!actor.isVisible()) {
				continue;
			}
			if (type.isInstance(actor) && test.test(actor)) {
				return actor;
			}
			if (actor instanceof Group) {
				Actor found = find((Group) actor, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The text is compared exactly, so callers pass the localized string with any case change
	 * already applied, as the upper-cased challenge button shows.
	 */
	private static Actor button(String text) {
		return find(TextButton.class, a -> text.equals(((TextButton) a).getText().toString()));
	}

	/** Waits for the actor, then clicks it as a tap would. */
	private static void click(Callable<Actor> actor) throws Exception {
		// The lookup runs again inside the game-thread task, so the click goes to the actor
		// present at that moment.
		Headless.await(() -> actor.call() != null);
		Headless.onGameThread(() -> {
			Actor a = actor.call();
			// Every ClickListener of the actor gets a fresh InputEvent at 0,0; other kinds of
			// listener are not called.
			for (EventListener l : a.getListeners()) {
				if (l instanceof ClickListener) {
					((ClickListener) l).clicked(new InputEvent(), 0, 0);
				}
			}
			return null;
		});
	}

	/**
	 * Returns at once if the multiplayer menu is already on top, so the second test reuses the
	 * first test's login and still works when run alone.
	 */
	private static void loginAsGuestFromTheMenu() throws Exception {
		if (Headless.onGameThread(() -> ScreenManager.getInstance().peekScreen() instanceof MultiplayerMenuScreen)) {
			return;
		}
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof MenuScreen);
		// Opens the multiplayer entry through openEntry instead of clicking its button.
		Headless.onGameThread(() -> {
			((MenuScreen) ScreenManager.getInstance().peekScreen()).openEntry(BaseScreen.MULTIPLAYER_MENU);
			return null;
		});
		// When a login is already stored, the guest button is not pressed.
		if (!Headless.onGameThread(() -> Tools.isLoggedIn())) {
			click(() -> button(Tools.getString("guest")));
		}
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof MultiplayerMenuScreen);
	}

	@Test
	public void aGuestLoginMakesTheProfile() throws Exception {
		loginAsGuestFromTheMenu();

		Profile me = Headless.onGameThread(() -> Profile.getProfile());
		// A guest address is guest_ followed by digits; the address itself is the failure message.
		assertTrue(me.emailId, me.emailId.matches("guest_[0-9]+@truco\\.com"));
		assertTrue(Headless.onGameThread(() -> Tools.isGuestLoginMode()));
		try (Jedis j = OnlineGame.redis()) {
			// The guest profile must have been written to the profile hash under that address,
			// with the same name and a speech value set.
			Profile saved = Profile.toProfile(j.hget("profile", me.emailId));
			assertEquals(me.name, saved.name);
			assertNotNull(saved.speech);
		}
	}

	@Test
	public void lobbyChallengeReachesTheOtherPlayerAndHisAcceptStartsTheMatch() throws Exception {
		// createNewProfile gives a default profile, which is renamed and stored in the profile
		// hash under Ana's address.
		Profile ana = Tools.createNewProfile();
		ana.emailId = ANA;
		ana.name = "Ana";
		try (Jedis j = OnlineGame.redis()) {
			j.hset("profile", ANA, ana.getJson());
			// Her score in the waiting_shot_b sorted set is the current time in milliseconds; the
			// lobby is expected to list her from there.
			j.zadd("waiting_shot_b", System.currentTimeMillis(), ANA);
		}
		loginAsGuestFromTheMenu();
		// The lobby is only entered once the Shot client reports itself connected.
		Headless.await(() -> JedisService.isShotConnected());

		// Salones → 1 vs 1 → Ana in the list → her profile → challenge
		click(() -> button(Tools.getString("lobbys")));
		// The 1 vs 1 entry is an ImageButton with no text, so it is found by the atlas region name
		// of its up image.
		click(() -> find(ImageButton.class, a -> {
			TextureRegionDrawable up = (TextureRegionDrawable) ((ImageButton) a).getStyle().imageUp;
			return "single_match".equals(((TextureAtlas.AtlasRegion) up.getRegion()).name);
		}));
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof MultiplayerLobbyScreen);
		// The click goes to the parent of the label showing her name, her row.
		click(() -> {
			Actor name = find(Label.class, a -> "Ana".equals(((Label) a).getText().toString()));
			return name == null ? null : name.getParent();
		});
		click(() -> button(Tools.getString("challenge").toUpperCase() + "!"));

		String me = Headless.onGameThread(() -> Profile.getProfile().emailId);
		try (Jedis j = OnlineGame.redis()) {
			// The challenger is expected to send two messages: first one whose value is
			// BLOCK_LIST, then the LOBBY REQUEST_GAME with its own profile under data.
			Headless.await(() -> j.llen("queue_" + ANA) >= 2);
			List<String> queue = j.lrange("queue_" + ANA, 0, -1);
			assertEquals("BLOCK_LIST", new JSONObject(queue.get(0)).getString("value"));
			JSONObject request = new JSONObject(queue.get(1));
			assertEquals("LOBBY", request.getString("type"));
			assertEquals("REQUEST_GAME", request.getString("value"));
			assertEquals(me, request.getJSONObject("data").getString("emailId"));

			// Ana accepts: the challenger confirms and opens the match as its host
			JSONObject accept = new JSONObject().put("type", "LOBBY").put("value", "START_GAME").put("data", new JSONObject(ana.getJson()));
			// Her START_GAME in the challenger's queue should open the gameplay screen and leave
			// CONFIRM_GAME as the last entry of her queue, read with index -1.
			j.rpush("queue_" + me, accept.toString());
			Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof GameplayScreen);
			assertEquals("CONFIRM_GAME", new JSONObject(j.lindex("queue_" + ANA, -1)).getString("value"));
		}
	}
}
