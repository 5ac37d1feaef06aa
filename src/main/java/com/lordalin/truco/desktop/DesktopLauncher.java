package com.lordalin.truco.desktop;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.lordalin.truco.TrucoGame;
import com.lordalin.truco.standins.AdsStandIn;
import com.lordalin.truco.standins.FacebookStandIn;
import com.lordalin.truco.standins.GooglePlayStandIn;

/**
 * Starts the game on the desktop, in a 450x800 window. Setting (Java system property): truco.prefs,
 * the folder of the preferences (one per running game).
 */
public class DesktopLauncher {

	public static TrucoGame createGame() {
		TrucoGame game = new TrucoGame(new AdsStandIn());
		game.platformUtils = new DesktopPlatformUtils();
		game.service = new DesktopMessageService();
		game.facebookInterface = new FacebookStandIn();
		game.googlePlayInterface = new GooglePlayStandIn();
		game.bluetoothInterface = new DesktopBluetooth();
		return game;
	}

	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Truco");
		config.setWindowedMode(450, 800);
		String prefs = System.getProperty("truco.prefs", ".prefs/");
		config.setPreferencesConfig(prefs, new java.io.File(prefs).isAbsolute() ? FileType.Absolute : FileType.External);

		new Lwjgl3Application(createGame(), config) {
			@Override
			public Lwjgl3Input createInput(Lwjgl3Window window) {
				return new DefaultLwjgl3Input(window) {
					@Override
					public void setInputProcessor(InputProcessor processor) {
						super.setInputProcessor(processor == null ? null : new EscapeAsBack(processor));
					}
				};
			}
		};
		// the game's timers are not daemon threads: once the window has closed, end the process
		System.exit(0);
	}

	/**
	 * The screens wait for Android's BACK key; on the desktop ESC sends it.
	 */
	static class EscapeAsBack implements InputProcessor {

		private final InputProcessor mProcessor;

		EscapeAsBack(InputProcessor processor) {
			mProcessor = processor;
		}

		private static int map(int keycode) {
			return keycode == Keys.ESCAPE ? Keys.BACK : keycode;
		}

		@Override
		public boolean keyDown(int keycode) {
			return mProcessor.keyDown(map(keycode));
		}

		@Override
		public boolean keyUp(int keycode) {
			return mProcessor.keyUp(map(keycode));
		}

		@Override
		public boolean keyTyped(char character) {
			return mProcessor.keyTyped(character);
		}

		@Override
		public boolean touchDown(int screenX, int screenY, int pointer, int button) {
			return mProcessor.touchDown(screenX, screenY, pointer, button);
		}

		@Override
		public boolean touchUp(int screenX, int screenY, int pointer, int button) {
			return mProcessor.touchUp(screenX, screenY, pointer, button);
		}

		@Override
		public boolean touchDragged(int screenX, int screenY, int pointer) {
			return mProcessor.touchDragged(screenX, screenY, pointer);
		}

		@Override
		public boolean mouseMoved(int screenX, int screenY) {
			return mProcessor.mouseMoved(screenX, screenY);
		}

		@Override
		public boolean scrolled(float amountX, float amountY) {
			return mProcessor.scrolled(amountX, amountY);
		}
	}
}
