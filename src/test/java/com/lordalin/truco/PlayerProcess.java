package com.lordalin.truco;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.ImageCard;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.menu.BaseMenu;
import com.lordalin.truco.model.menu.ResponseMenuBar;
import com.lordalin.truco.screens.modals.EndOfMatchModal;
import com.lordalin.truco.screens.modals.EnvidoModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.multiplayer.MultiplayerMenuScreen;
import com.lordalin.truco.screens.pairs.Gameplay2vs2Screen;
import com.lordalin.truco.screens.pairs.PairsLobbyScreen;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.Configuration;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

/**
 * One more game in a child JVM, for tests that need several running games: the desktop game on
 * the headless backend, logged in as one player ({@link OnlineGame#open}), against the Redis and
 * Shot server of the parent's settings (redis.port, shot.url, shot.secret; database 15).
 * <p>
 * Parent side: {@code PlayerProcess p = PlayerProcess.start(email, name)} starts it (same class
 * path, its output logged to a temp file, see {@link #log()}); {@link #await(String)} waits for a
 * line it prints; {@link #send(String)} gives it a command; {@link #close()} ends it. It also ends
 * by itself when its stdin closes (the parent died).
 * <p>
 * What the child does by itself ({@link #autoplay()}, which a test can also run in its own game):
 * in a match it answers every call with "quiero" and, on its turn, says truco (retruco, vale
 * cuatro) where it may, else plays its first unplayed card;
 * it prints "END" once the end-of-match modal shows. It prints "READY" once logged in.
 * Commands (one a line): "pairs" opens the pairs lobby from the multiplayer menu; "sit N" takes
 * seat N (0-3) of the table there once the seats before it are taken; "idle" stops its playing;
 * "quit" ends it.
 */
public final class PlayerProcess implements AutoCloseable {

	/** How long after its turn comes a player acts, as a person would (a turn lasts up to 30 s). */
	static final long THINK_MILLIS = 500;

	/** Set by the "idle" command: the player stops acting (the game plays its turns when they run out). */
	static volatile boolean idle;

	private final Process process;
	private final PrintWriter in;
	private final File log;
	/**
	 * Guarded by itself: the reader thread appends and notifies, await reads and waits.
	 */
	private final List<String> lines = new ArrayList<String>();

	private PlayerProcess(Process process, File log) {
		this.process = process;
		this.log = log;
		in = new PrintWriter(process.getOutputStream(), true);
		long started = System.nanoTime();
		Thread reader = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
					PrintWriter file = new PrintWriter(log, "UTF-8")) {
				for (String line; (line = out.readLine()) != null;) {
					// Each log line starts with the seconds since start, e.g. "   1.25 READY".
					file.println(String.format("%7.2f ", (System.nanoTime() - started) / 1e9) + line);
					file.flush();
					synchronized (lines) {
						lines.add(line);
						lines.notifyAll();
					}
				}
			} catch (IOException e) {
				// the child ended
			}
		});
		// Daemon, so the reader never keeps the parent JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	/** Starts a game logged in as the player in a new JVM. */
	public static PlayerProcess start(String email, String name) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		// Only the properties set in the parent are passed on; the child falls back to its own
		// defaults for the rest.
		for (String key : new String[] { "redis.host", "redis.port", "shot.url", "shot.secret" }) {
			if (System.getProperty(key) != null) command.add("-D" + key + "=" + System.getProperty(key));
		}
		command.add("-cp");
		// Same class path, so the child finds the game's and the tests' classes, this main
		// included.
		command.add(System.getProperty("java.class.path"));
		command.add(PlayerProcess.class.getName());
		command.add(email);
		command.add(name);
		// stderr is merged into stdout, so stack traces reach the log and await too.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		return new PlayerProcess(process, Files.createTempFile("player-", ".log").toFile());
	}

	/** Waits (up to the minutes given) until the child prints a line that starts with the text. */
	public String await(String start, int minutes) throws InterruptedException {
		long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes);
		synchronized (lines) {
			// Lines are matched from the child's first output on, not since the last await. A
			// second await("DONE sit") returns the first such line.
			for (int seen = 0;; ) {
				for (; seen < lines.size(); seen++) {
					if (lines.get(seen).startsWith(start)) return lines.get(seen);
				}
				long left = end - System.currentTimeMillis();
				// Fails early once the child has died and every line it printed has been read.
				if (left <= 0 || !process.isAlive() && seen == lines.size()) {
					throw new AssertionError("no \"" + start + "\" from the player; its log: " + log);
				}
				// Wakes at least each second, since a child that dies sends no notify.
				lines.wait(Math.min(left, 1000));
			}
		}
	}

	public String await(String start) throws InterruptedException {
		return await(start, 1);
	}

	public void send(String command) {
		in.println(command);
	}

	/** The file with everything the child printed (its LogUtil output too). */
	public File log() {
		return log;
	}

	@Override
	public void close() throws InterruptedException {
		// Closing stdin makes the child's readLine return null and the child halt. A child still
		// running after 5 s is killed.
		in.close();
		if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
	}

	public static void main(String[] args) throws Exception {
		Configuration.testMode = true; // LogUtil writes its log
		OnlineGame.open(args[0], args[1]);
		// Playing is already scheduled when the parent sees READY.
		autoplay();
		System.out.println("READY");
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// A closed stdin (null) ends the loop just as "quit" does.
		for (String line; (line = stdin.readLine()) != null && !"quit".equals(line);) {
			try {
				if ("pairs".equals(line)) {
					openPairsLobby();
				} else if ("idle".equals(line)) {
					idle = true;
				} else if (line.startsWith("sit ")) {
					sit(Integer.parseInt(line.substring(4)));
				}
				// DONE follows only a command that finished. Unknown commands get it too; a bad
				// seat number prints a stack trace instead.
				System.out.println("DONE " + line);
			} catch (Exception | AssertionError e) {
				e.printStackTrace(System.out);
			}
		}
		// halt ends the JVM at once, whatever threads still run, and runs no shutdown hooks.
		Runtime.getRuntime().halt(0);
	}

	/** Menu → multiplayer → lobbys → pairs: the pairs lobby, as a person opens it. */
	public static void openPairsLobby() throws Exception {
		Headless.onGameThread(() -> {
			ScreenManager.getInstance().pushScreen(new MultiplayerMenuScreen());
			return null;
		});
		// click returns false until the logged-in, connected menu shows the button, so the
		// condition retries.
		Headless.await(() -> Tools.isLoggedIn() && JedisService.isShotConnected()
				&& Widgets.click(Widgets.stage().getRoot(), Tools.getString("lobbys")));
		Headless.await(() -> {
			// The pairs control has no text; it is found by its atlas region.
			Actor pairs = Widgets.withRegion(Widgets.stage().getRoot(), "pairs_match");
			return pairs != null && Widgets.click(pairs);
		});
		Headless.await(() -> ScreenManager.getInstance().peekScreen() instanceof PairsLobbyScreen);
	}

	/**
	 * Waits until the first table of the pairs lobby shows the seats before the seat (0-3) taken
	 * and the rest free, then clicks the seat and waits until it is taken.
	 */
	public static void sit(int seat) throws Exception {
		Headless.await(() -> {
			List<Actor> free = new ArrayList<Actor>();
			collect(Widgets.stage().getRoot(), free);
			// Goes by count only: seat N waits for exactly 4 − N free seats and clicks the first
			// one in tree order. sit 0 waits for all four to be free.
			return free.size() == 4 - seat && Widgets.click(free.get(0));
		});
		Headless.await(() -> {
			Screen screen = ScreenManager.getInstance().peekScreen();
			// Done once the lobby holds a table game, or another screen is on top.
			return !(screen instanceof PairsLobbyScreen) || field(screen, "mTableGame") != null;
		});
	}

	/** The free seats (their "register" avatars), in order. */
	private static void collect(Actor actor, List<Actor> free) {
		// A free seat is not searched further, and hidden groups are skipped.
		if (Widgets.withRegion(actor, "avatar_question") == actor) {
			free.add(actor);
		} else if (actor instanceof Group && actor.isVisible()) {
			for (Actor child : ((Group) actor).getChildren()) {
				collect(child, free);
			}
		}
	}

	/** Plays for the player from now on (see the class comment), on the game's thread. */
	public static void autoplay() {
		// Timer tasks run on the game thread, here every 0.2 s after a 0.2 s delay.
		Gdx.app.postRunnable(() -> Timer.schedule(new Timer.Task() {
			// ended prints END once per match and is reset once gameplay leaves the top.
			private boolean ended;
			private long turnSeen;

			@Override
			public void run() {
				Screen screen = ScreenManager.getInstance().peekScreen();
				if (!(screen instanceof Gameplay2vs2Screen)) {
					ended = false;
					return;
				}
				try {
					EndOfMatchModal end = (EndOfMatchModal) field(screen, "mEofMatchModal");
					if (end != null && end.isShowing()) {
						if (!ended) System.out.println("END");
						ended = true;
						return;
					}
					Match match = (Match) field(screen, "mMatch");
					// Checked after the END check, so an idle player still reports the end.
					if (idle) return;
					// a person can do nothing while the cards are dealt (the loading modal covers the table)
					if (match == null || !match.isUserTurn() || match.isOver() || match.endOfRound
							|| ((LoadingModal) field(screen, "mLoadingModal")).isShowing()) {
						// Reset, so the next turn waits the full THINK_MILLIS again.
						turnSeen = 0;
						return;
					}
					// The first tick seen on a turn starts the wait. With 0.2 s ticks the player
					// acts about 0.6 s into the turn.
					if (turnSeen == 0) turnSeen = System.currentTimeMillis();
					if (System.currentTimeMillis() - turnSeen < THINK_MILLIS) return;
					ResponseMenuBar answer = (ResponseMenuBar) field(screen, "mResponseMenuBar");
					BaseMenu menu = (BaseMenu) field(screen, "mBaseMenuBar");
					// A pending call is answered first. Truco is offered only when its label does
					// not carry the disabled style (compared by identity).
					if (answer.isShowing() // quiero
							|| ((Label) field(menu, "mLabelTruco")).getStyle() != field(menu, "mLabelStyleDisabled")) { // truco, retruco, vale cuatro
						Widgets.click(leftArea(answer.isShowing() ? answer : menu));
						turnSeen = 0;
						return;
					}
					Card card = match.getUser().getNonPlayedCard();
					// turnSeen is kept here, so the card is played as soon as the envido modal
					// closes and Shot is connected.
					if (card == null || ((EnvidoModal) field(screen, "mEnvidoModal")).isShowing()
							|| !JedisService.isShotConnected()) {
						return;
					}
					// A double tap on the card, past dragStopped's check of where the finger is
					// (the headless screen has no size)
					Method image = screen.getClass().getDeclaredMethod("getImageCard", Card.class);
					image.setAccessible(true);
					Group group = ((ImageCard) image.invoke(screen, card)).getGroup();
					Method play = screen.getClass().getDeclaredMethod("doActionCardUser", Group.class);
					play.setAccessible(true);
					play.invoke(screen, group);
					turnSeen = 0;
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
		}, 0.2f, 0.2f));
	}

	/** The touch area on the left of a menu bar (its first option). */
	private static Actor leftArea(Object menu) throws ReflectiveOperationException {
		for (Actor area : ((Group) field(menu, "mGroup")).getChildren()) {
			// The touch areas are plain Actors; labels and images are subclasses and don't match.
			if (area.getClass() == Actor.class && area.getX() == 0) return area;
		}
		throw new IllegalStateException("no touch area in " + menu);
	}

	private static Object field(Object o, String name) throws ReflectiveOperationException {
		Class<?> type = o.getClass();
		// Walks up the superclasses. A name no class declares ends in a NullPointerException once
		// the walk passes Object.
		while (java.util.Arrays.stream(type.getDeclaredFields()).noneMatch(f -> f.getName().equals(name))) {
			type = type.getSuperclass();
		}
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
