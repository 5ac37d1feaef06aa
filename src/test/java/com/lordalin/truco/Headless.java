package com.lordalin.truco;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.EmptyStackException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.lordalin.truco.desktop.DesktopLauncher;
import com.lordalin.truco.screens.menu.MenuScreen;
import com.lordalin.truco.utils.ScreenManager;

import org.junit.rules.ExternalResource;

/**
 * Runs the game's classes on libGDX's headless backend with a GL that draws nothing: shaders
 * compile and textures "upload" without a GPU, while the game files are read for real.
 */
public final class Headless {

	private Headless() {
	}

	public static HeadlessApplication start(ApplicationListener listener, String prefsDir) {
		// An earlier test class's app.exit() disposes its game later, on its own thread, and that
		// drops the ScreenManager the new game sets up: wait until it has ended.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("HeadlessApplication".equals(thread.getName())) {
				try {
					// Waits up to 30 s per such thread. An interrupt keeps its flag and the start
					// goes on.
					thread.join(30000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		// One proxy answers every GL20 call, and Gdx.gl and Gdx.gl20 are the same object.
		Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class },
				(proxy, method, args) -> {
					String name = method.getName();
					// Shader compile and link status queries write 1 at index 0, so shaders appear
					// to compile and link.
					if (("glGetShaderiv".equals(name) || "glGetProgramiv".equals(name))
							&& ((Integer) args[1] == GL20.GL_COMPILE_STATUS || (Integer) args[1] == GL20.GL_LINK_STATUS)) {
						((IntBuffer) args[2]).put(0, 1);
					}
					Class<?> type = method.getReturnType();
					// Ints come back as 1, so the handles GL hands out are never 0, which GL uses
					// for failure.
					if (type == int.class) return 1;
					// Other results are false, 0, an empty string (empty info logs) or null.
					if (type == boolean.class) return false;
					if (type == float.class) return 0f;
					if (type == String.class) return "";
					return null;
				});
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.preferencesDirectory = prefsDir;
		return new HeadlessApplication(listener, config);
	}

	/** The game as the desktop launcher builds it, at its menu once the splash is done, its preferences in a new folder. */
	public static HeadlessApplication menu() throws Exception {
		// A new temp folder per call, so games never share preferences.
		HeadlessApplication app = start(DesktopLauncher.createGame(), Files.createTempDirectory("prefs").toString() + "/");
		await(() -> {
			try {
				return ScreenManager.getInstance().peekScreen() instanceof MenuScreen;
			} catch (EmptyStackException e) {
				return false; // until the splash is pushed
			}
		});
		return app;
	}

	/** The backend with no game, for the game's files and preferences alone, its preferences in a new folder. */
	public static HeadlessApplication app() throws IOException {
		return start(new ApplicationAdapter() {
		}, Files.createTempDirectory("prefs").toString() + "/");
	}

	/** The menu on top of the screens, once it is there. */
	public static MenuScreen awaitMenu() throws Exception {
		// Unlike menu, this has no EmptyStackException guard: the screen stack must already hold a
		// screen.
		await(() -> ScreenManager.getInstance().peekScreen() instanceof MenuScreen);
		return onGameThread(() -> (MenuScreen) ScreenManager.getInstance().peekScreen());
	}

	/** For a test class's @ClassRule: the application that start makes (menu or app) runs through the class. */
	public static ExternalResource during(Callable<HeadlessApplication> start) {
		// exit only asks the app to end; disposal runs later on its thread, which start waits for.
		return during(start, HeadlessApplication::exit);
	}

	/** For a test class's @ClassRule: the application that start makes runs through the class, then stop ends it. */
	public static ExternalResource during(Callable<HeadlessApplication> start, Consumer<HeadlessApplication> stop) {
		return new ExternalResource() {
			private HeadlessApplication mApp;

			@Override
			protected void before() throws Throwable {
				// Runs once before the class's first test; after runs once after its last.
				mApp = start.call();
			}

			@Override
			protected void after() {
				stop.accept(mApp);
			}
		};
	}

	/** Runs the call on the game's thread and waits for its result. */
	public static <T> T onGameThread(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		CountDownLatch done = new CountDownLatch(1);
		// The runnable waits for the game thread's next frame. Called from the game thread itself,
		// it never runs in time, and this fails after 60 s.
		Gdx.app.postRunnable(() -> {
			try {
				result.set(call.call());
			} catch (AssertionError e) { // a failed check on the game's thread fails the test
				// An AssertionError is no Exception, so it is wrapped to be rethrown on the test
				// thread.
				error.set(new Exception(e.getMessage(), e));
			} catch (Exception e) {
				error.set(e);
			} finally {
				done.countDown();
			}
		});
		if (!done.await(60, TimeUnit.SECONDS)) throw new AssertionError("the game thread did not answer");
		if (error.get() != null) throw error.get();
		return result.get();
	}

	/** Waits (up to a minute) until the condition, read on the game's thread, holds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// Each check is a round trip to the game thread, 50 ms apart. The deadline is read only
		// after a false result.
		while (!onGameThread(condition)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}
}
