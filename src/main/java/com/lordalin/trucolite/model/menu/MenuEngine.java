/*
 * MenuEngine builds the grid of option bitmaps shown for the current moment of a truco hand and
 * maps screen touches back to the touched action. The static initMaps must run before any loader,
 * because every loader reads the two shared static maps it fills: mapEnabled with a coloured
 * bitmap per MenuAction and mapDisabled with a greyed one for the actions flagged by isDisabled.
 * updateMenu reads the game's talked actions and picks one loader, and each loader sets menuType
 * and replaces currentOptions with a grid of one or two rows of five cells. getMenuSize reports
 * the menu height from menuType, and getClickedOption walks currentOptions against touch
 * coordinates.
 */
package com.lordalin.trucolite.model.menu;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.enums.MenuAction;
import com.lordalin.trucolite.enums.MenuType;
import com.lordalin.trucolite.enums.TalkAction;
import com.lordalin.trucolite.model.Game;
import com.lordalin.trucolite.model.MenuOptionBitmap;
import com.lordalin.trucolite.utils.GameUtils;
import com.lordalin.trucolite.utils.TrucoUtils;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.List;

/*
 * 
 * Methods for setting the menu options and set the current menu to load
 * 
 */
public class MenuEngine {
	/**
	 * Current open menu
	 */
	private MenuType menuType;

	/**
	 * The possible options of the menu. Should load only the options
	 * available at specific moment of the match.
	 */
	private MenuOptionBitmap[][] currentOptions;
	/**
	 * Set once by the constructor; every loader except the fixed-layout ones queries it for hand,
	 * flor, envido and truco state.
	 */
	private Game game;

	// Bitmaps maps.
	private static HashMap<MenuAction, MenuOptionBitmap> mapEnabled;
	/**
	 * Holds entries only for actions whose isDisabled() is true, so get() for any other action
	 * returns null and leaves that cell empty.
	 */
	private static HashMap<MenuAction, MenuOptionBitmap> mapDisabled;

	/**
	 * Decoded in initMaps and read only by the fallback in loadMainMenu that runs when mapEnabled
	 * is null.
	 */
	private static Bitmap trucoBitmap;

	public MenuEngine(final Game game) {
		this.game = game;
	}

	// Utilizo 2 mapas, que representan las opciones del menu de colores y
	// las opciones de menu vacias
	public static void initMaps(final Resources res) {
		// Both maps are rebuilt on each call, and because they are static a later call replaces
		// the bitmaps used by every MenuEngine instance.
		mapEnabled = new HashMap<MenuAction, MenuOptionBitmap>();
		mapDisabled = new HashMap<MenuAction, MenuOptionBitmap>();

		trucoBitmap = BitmapFactory.decodeResource(res, R.drawable.opt_truco_enabled);

		int resID;
		for (final MenuAction mAction : MenuAction.values()) {
			// The drawable name is the action's image name plus a suffix, so one base name gives
			// both the "_enabled" and "_disabled" resources.
			String imgOption = mAction.getImgName() + "_enabled";
			resID = res.getIdentifier(imgOption, "drawable", "com.lordalin.trucolite.activities");
			Bitmap bitmap = BitmapFactory.decodeResource(res, resID);
			// The false flag marks the entry as clickable; getClickedOption reads it through
			// isDisabled.
			MenuOptionBitmap mab = new MenuOptionBitmap(mAction, bitmap, false);
			mapEnabled.put(mAction, mab);

			// Only actions reporting isDisabled get a greyed copy, which is why loaders use
			// mapDisabled only for those actions.
			if (mAction.isDisabled()) {
				imgOption = mAction.getImgName() + "_disabled";
				resID = res.getIdentifier(imgOption, "drawable", "com.lordalin.trucolite.activities");
				bitmap = BitmapFactory.decodeResource(res, resID);
				// The true flag makes getClickedOption ignore touches on this cell.
				MenuOptionBitmap mabEn = new MenuOptionBitmap(mAction, bitmap, true);
				mapDisabled.put(mAction, mabEn);
			}
		}
	}

	/*
	 * ENVIDOS
	 */
	public void loadEnvidoMenu() {
		// Row 1, which getClickedOption treats as the upper row on screen, holds the three envido
		// bets and BACK; row 0 repeats the main bar greyed out.
		menuType = MenuType.ENVIDO;
		final int[] dimensions = { 2, 5 };
		// Array.newInstance with {2, 5} gives a rectangular MenuOptionBitmap[2][5] whose cells
		// start as null.
		currentOptions = (MenuOptionBitmap[][]) Array.newInstance(MenuOptionBitmap.class, dimensions);
		currentOptions[1][0] = mapEnabled.get(MenuAction.ENVIDO);
		currentOptions[1][1] = mapEnabled.get(MenuAction.REALENVIDO);
		currentOptions[1][2] = mapEnabled.get(MenuAction.FALTAENVIDO);
		// EMPTY fills the gap as a disabled placeholder, so a touch on it returns no action.
		currentOptions[1][3] = mapDisabled.get(MenuAction.EMPTY);
		currentOptions[1][4] = mapEnabled.get(MenuAction.BACK);
		currentOptions[0][0] = mapDisabled.get(MenuAction.TRUCO);
		currentOptions[0][1] = mapDisabled.get(MenuAction.ENVIDO);
		currentOptions[0][2] = mapDisabled.get(MenuAction.FLOR);
		currentOptions[0][3] = mapDisabled.get(MenuAction.MAZO);
		currentOptions[0][4] = mapDisabled.get(MenuAction.MENU);
	}

	/**
	 * Same layout as loadEnvidoMenu, under its own menu type, which getMenuSize treats as two rows.
	 */
	public void loadEnvidoMenuAfterTuco() {
		// Using a separate menuType still makes getMenuSize return the two-row height of 110.
		menuType = MenuType.ENVIDO_AFTER_TRUCO;
		final int[] dimensions = { 2, 5 };
		currentOptions = (MenuOptionBitmap[][]) Array.newInstance(MenuOptionBitmap.class, dimensions);
		currentOptions[1][0] = mapEnabled.get(MenuAction.ENVIDO);
		currentOptions[1][1] = mapEnabled.get(MenuAction.REALENVIDO);
		currentOptions[1][2] = mapEnabled.get(MenuAction.FALTAENVIDO);
		currentOptions[1][3] = mapDisabled.get(MenuAction.EMPTY);
		currentOptions[1][4] = mapEnabled.get(MenuAction.BACK);
		currentOptions[0][0] = mapDisabled.get(MenuAction.TRUCO);
		currentOptions[0][1] = mapDisabled.get(MenuAction.ENVIDO);
		currentOptions[0][2] = mapDisabled.get(MenuAction.FLOR);
		currentOptions[0][3] = mapDisabled.get(MenuAction.MAZO);
		currentOptions[0][4] = mapDisabled.get(MenuAction.MENU);
	}

	/**
	 * Loads the menu that matches the last talked action.
	 */
	public void updateMenu() {
		// The list is read fresh on every call, and only its last entry, plus the one before it
		// for answers, decides the menu.
		final List<TalkAction> actions = game.getTalkedActions();
		if (actions.isEmpty()) {
			/*
			 * No se hablo ninguna accion, cargo el menu principal o menu sin
			 * respuesta.
			 */
			loadMainMenu();
		} else {

			// A null last entry matches no case, so the previous grid and menuType stay as they
			// were.
			final TalkAction lastAction = actions.get(actions.size() - 1);
			if (lastAction != null) {
				switch (lastAction) {
				case TRUCO:
					loadTrucoMenuResponse();
					break;
				case RETRUCO:
					loadRetrucoMenuResponse();
					break;
				case VALECUATRO:
					loadValeCuatroMenuResponse();
					break;
				case QUIERO:
					// QUIERO answers the call before it, so this relies on QUIERO never being the
					// first entry, since with a single entry the index would be -1.
					final TalkAction prevAction = actions.get(actions.size() - 2);
					if (TalkAction.TRUCO.equals(prevAction)) {
						// For example, [TRUCO, QUIERO] leads here and offers the raise to retruco
						// on a one-row main bar.
						loadRetrucoMainMenu();
					} else if (TalkAction.RETRUCO.equals(prevAction)) {
						loadValeCuatroMainMenu();
					} else if (TalkAction.VALECUATRO.equals(prevAction)) {
						loadMainMenu();
					} else if (GameUtils.isActionEnvido(prevAction)) {
						loadTrucoMenuResponse();
					}
					break;
				case NOQUIERO:
					// A rejected envido call goes back to answering truco; any other rejected call
					// returns to the main bar.
					final TalkAction prev = actions.get(actions.size() - 2);
					if (GameUtils.isActionEnvido(prev)) {
						loadTrucoMenuResponse();
					} else {
						loadMainMenu();
					}
					break;
				// All three envido calls share one loader, which reads the game's envido flags to
				// decide which raises remain.
				case ENVIDO:
					loadEnvidoMenuResponse();
					break;
				case REALENVIDO:
					loadEnvidoMenuResponse();
					break;
				case FALTAENVIDO:
					loadEnvidoMenuResponse();
					break;
				case FLOR:
					loadFlorMenuResponse();
					break;
				case CONTRA_FLOR:
					loadContraFlorMenuResponse();
					break;
				case CONTRA_FLOR_AL_RESTO:
					loadContraFlorAlRestoMenuResponse();
					break;
				}
			}
		}
	}

	public void loadMainMenu() {
		// The main bar is a single row, so getMenuSize returns 55 for it.
		menuType = MenuType.MAIN;
		final int[] dimensions = { 1, 5 };
		currentOptions = (MenuOptionBitmap[][]) Array.newInstance(MenuOptionBitmap.class, dimensions);

		// opciones truco
		final TalkAction lastTrucoAction = game.getLastTrucoAction();
		// A null lastTrucoAction means no truco was called in this hand, so the plain TRUCO option
		// is offered.
		if (lastTrucoAction != null) {
			// Any other TalkAction value matches no case and leaves cell [0][0] null, which
			// getClickedOption skips.
			switch (lastTrucoAction) {
			case TRUCO:
				// me toca cantar retruco?
				if (game.getPlayerOne().equals(game.getHasTrucoQuiero())) {
					currentOptions[0][0] = mapEnabled.get(MenuAction.RETRUCO);
				} else {
					currentOptions[0][0] = mapDisabled.get(MenuAction.RETRUCO);
				}
				break;
			case RETRUCO:
				// me toca cantar vale cuatro?
				if (game.getPlayerOne().equals(game.getHasTrucoQuiero())) {
					currentOptions[0][0] = mapEnabled.get(MenuAction.VALECUATRO);
				} else {
					currentOptions[0][0] = mapDisabled.get(MenuAction.VALECUATRO);
				}
				break;
			case VALECUATRO:
				// ya no puedo cantar mas truco
				currentOptions[0][0] = mapDisabled.get(MenuAction.VALECUATRO);
				break;
			}
		} else {
			// si no tengo bitmaps hago una prueba con el truco grande (nunca
			// deberia pasar)
			if (mapEnabled == null) {
				final MenuOptionBitmap mab = new MenuOptionBitmap(MenuAction.TRUCO, trucoBitmap, false);
				currentOptions[0][0] = mab;
			} else {
				currentOptions[0][0] = mapEnabled.get(MenuAction.TRUCO);
			}
		}

		// opciones envido
		if (!game.isEnvidoTalked() && !game.isTrucoPlayed() && game.getActualHand() == 1 && !game.isFlorPlayed()
				&& game.getPlayedCards()[0][1] == null) {
			// si es la primera mano del envido y no hay cartas jugadas y no
			// canto truco antes
			currentOptions[0][1] = mapEnabled.get(MenuAction.ENVIDO);
		} else {
			// Envido is enabled only when all five conditions hold; for example, a card already
			// stored at getPlayedCards()[0][1] greys it even in hand 1.
			currentOptions[0][1] = mapDisabled.get(MenuAction.ENVIDO);
		}
		// opcion Flor
		if (game.isWithFlor() && !game.isFlorPlayed() && !game.isTrucoPlayed() && !game.isEnvidoTalked()
				&& game.getPlayedCards()[0][1] == null && (game.getPlayerOne().isHasFlor()) && (game.getActualHand() == 1)) {
			// Flor is enabled only when all seven conditions hold, including the match being
			// played with flor and player one holding flor.
			currentOptions[0][2] = mapEnabled.get(MenuAction.FLOR);
		} else {
			currentOptions[0][2] = mapDisabled.get(MenuAction.FLOR);
		}

		// opcion irse al mazo
		currentOptions[0][3] = mapEnabled.get(MenuAction.MAZO);
		// opciones menu
		currentOptions[0][4] = mapEnabled.get(MenuAction.MENU);
	}

	/*
	 *  LOADER FOR FLOR
	 */
	private void loadFlorMenuResponse() {
		// Against a flor call the player may raise or refuse: QUIERO is greyed here, while
		// CONTRA_FLOR, CONTRA_FLOR_AL_RESTO and NO_QUIERO are clickable.
		menuType = MenuType.FLOR_RESPONSE;
		final int[] dimensions = { 2, 5 };
		currentOptions = (MenuOptionBitmap[][]) Array.newInstance(MenuOptionBitmap.class, dimensions);

		// para subir a flor
		currentOptions[0][0] = mapEnabled.get(MenuAction.CONTRA_FLOR);
		currentOptions[0][1] = mapEnabled.get(MenuAction.CONTRA_FLOR_AL_RESTO);
		currentOptions[0][2] = mapDisabled.get(MenuAction.EMPTY);
		currentOptions[0][3] = mapDisabled.get(MenuAction.MAZO);
		currentOptions[0][4] = mapDisabled.get(MenuAction.MENU);
		currentOptions[1][0] = mapDisabled.get(MenuAction.QUIERO);
		// Cells [1][2] to [1][4] stay null; getClickedOption skips them and they take no width.
		currentOptions[1][1] = mapEnabled.get(MenuAction.NO_QUIERO);

	}

	/**
	 * CONTRAFLOR AL RESTO
	 */
	private void loadContraFlorAlRestoMenuResponse() {
		// Contra flor al resto is the top flor bet, so both raises are greyed and only QUIERO and
		// NO_QUIERO are clickable.
		menuType = MenuType.CONTRA_FLOR_AL_RESTO_RESPONSE;
		final int[] dimensions = { 2, 5 };
		currentOptions = (MenuOptionBitmap[][]) Array.newInstance(MenuOptionBitmap.class, dimensions);

		currentOptions[0][0] = mapDisabled.get(MenuAction.CONTRA_FLOR);
		currentOptions[0][1] = mapDisabled.get(MenuAction.CONTRA_FLOR_AL_RESTO);
		currentOptions[0][2] = mapDisabled.get(MenuAction.EMPTY);
		currentOptions[0][3] = mapDisabled.get(MenuAction.MAZO);
		currentOptions[0][4] = mapDisabled.get(MenuAction.MENU);
		currentOptions[1][0] = mapEnabled.get(MenuAction.QUIERO);
		currentOptions[1][1] = mapEnabled.get(MenuAction.NO_QUIERO);
	}

	/**
	 * CONTRAFLOR
	 **/
	private void loadContraFlorMenuResponse() {
		// After contra flor only the raise to contra flor al resto is left, beside QUIERO and
		// NO_QUIERO.
		menuType = MenuType.CONTRA_FLOR_RESPONSE;
		final int[] dimensions = { 2, 5 };
		currentOptions = (MenuOptionBitmap[][]) Array.newInstance(MenuOptionBitmap.class, dimensions);

		// para subir a flor del resto
		currentOptions[0][0] = mapDisabled.get(MenuAction.CONTRA_FLOR);
		currentOptions[0][1] = mapEnabled.get(MenuAction.CONTRA_FLOR_AL_RESTO);
		currentOptions[0][2] = mapDisabled.get(MenuAction.EMPTY);
		currentOptions[0][3] = mapDisabled.get(MenuAction.MAZO);
		currentOptions[0][4] = mapDisabled.get(MenuAction.MENU);
		currentOptions[1][0] = mapEnabled.get(MenuAction.QUIERO);
		currentOptions[1][1] = mapEnabled.get(MenuAction.NO_QUIERO);
	}
	/*
	 * FIN FLOR
	 */

	private void loadRetrucoMainMenu() {
		// MAIN is reused so getMenuSize gives the one-row height, though only RETRUCO, MAZO and
		// MENU are clickable.
		menuType = MenuType.MAIN;
		final int[] dimensions = { 1, 5 };
		currentOptions = (MenuOptionBitmap[][]) Array.newInstance(MenuOptionBitmap.class, dimensions);
		currentOptions[0][0] = mapEnabled.get(MenuAction.RETRUCO);
		currentOptions[0][1] = mapDisabled.get(MenuAction.ENVIDO);
		currentOptions[0][2] = mapDisabled.get(MenuAction.FLOR);
		currentOptions[0][3] = mapEnabled.get(MenuAction.MAZO);
		currentOptions[0][4] = mapEnabled.get(MenuAction.MENU);
	}

	/**
	 * Same bar as loadRetrucoMainMenu with VALECUATRO as the raise, chosen after [RETRUCO,
	 * QUIERO].
	 */
	private void loadValeCuatroMainMenu() {
		menuType = MenuType.MAIN;
		final int[] dimensions = { 1, 5 };
		currentOptions = (MenuOptionBitmap[][]) Array.newInstance(MenuOptionBitmap.class, dimensions);
		currentOptions[0][0] = mapEnabled.get(MenuAction.VALECUATRO);
		currentOptions[0][1] = mapDisabled.get(MenuAction.ENVIDO);
		currentOptions[0][2] = mapDisabled.get(MenuAction.FLOR);
		currentOptions[0][3] = mapEnabled.get(MenuAction.MAZO);
		currentOptions[0][4] = mapEnabled.get(MenuAction.MENU);
	}

	/**
	 * Vale cuatro cannot be raised, so both raises are greyed and MAZO moves to column 4, also
	 * greyed.
	 */
	private void loadValeCuatroMenuResponse() {
		menuType = MenuType.VALECUATRO_RESPONSE;
		final int[] dimensions = { 2, 5 };
		currentOptions = (MenuOptionBitmap[][]) Array.newInstance(MenuOptionBitmap.class, dimensions);
		currentOptions[0][0] = mapDisabled.get(MenuAction.RETRUCO);
		currentOptions[0][1] = mapDisabled.get(MenuAction.VALECUATRO);
		currentOptions[0][2] = mapDisabled.get(MenuAction.EMPTY);
		currentOptions[0][3] = mapDisabled.get(MenuAction.EMPTY);
		currentOptions[0][4] = mapDisabled.get(MenuAction.MAZO);
		currentOptions[1][0] = mapEnabled.get(MenuAction.QUIERO);
		currentOptions[1][1] = mapEnabled.get(MenuAction.NO_QUIERO);
	}

	/**
	 * Retruco is always offered; envido and flor are offered only in hand 1 and only when player
	 * one is not the hand player.
	 */
	public void loadTrucoMenuResponse() {
		menuType = MenuType.TRUCO_RESPONSE;
		final int[] dimensions = { 2, 5 };
		currentOptions = (MenuOptionBitmap[][]) Array.newInstance(MenuOptionBitmap.class, dimensions);

		// para subir a retruco
		currentOptions[0][0] = mapEnabled.get(MenuAction.RETRUCO);
		// envido deshabilitado por defecto
		currentOptions[0][1] = mapDisabled.get(MenuAction.ENVIDO);

		// flor solo si se juega con flor, no se jugo flor ni envido y tengo flor
		if (game.isWithFlor() && !game.isFlorPlayed() &&
				!game.isEnvidoPlayed() && !game.getHandPlayer().equals(game.getPlayerOne())
				&& game.getActualHand() == 1 && game.getPlayerOne().isHasFlor()) {
			// Flor needs player one to hold flor, while envido below needs the opposite, so at
			// most one of the two is enabled.
			currentOptions[0][2] = mapEnabled.get(MenuAction.FLOR);
		} else {
			currentOptions[0][2] = mapDisabled.get(MenuAction.FLOR);
		}

		// This recomputes the envido cell set just above, which only stands as the default.
		if (!game.isEnvidoPlayed() && !game.isFlorPlayed() && !game.getPlayerOne().isHasFlor() && game.getActualHand() == 1
				&& !game.getHandPlayer().equals(game.getPlayerOne())) {
			// puedo cantar envido solo si no se jugo envido ni flor antes
			currentOptions[0][1] = mapEnabled.get(MenuAction.ENVIDO);
		} else {
			currentOptions[0][1] = mapDisabled.get(MenuAction.ENVIDO);
		}

		currentOptions[0][3] = mapDisabled.get(MenuAction.EMPTY);
		// Leaving the hand is not offered while a truco answer is pending.
		currentOptions[0][4] = mapDisabled.get(MenuAction.MAZO);
		currentOptions[1][0] = mapEnabled.get(MenuAction.QUIERO);
		currentOptions[1][1] = mapEnabled.get(MenuAction.NO_QUIERO);
	}

	/**
	 * After retruco only vale cuatro can be raised, plus the two answers.
	 */
	private void loadRetrucoMenuResponse() {
		menuType = MenuType.RETRUCO_RESPONSE;
		final int[] dimensions = { 2, 5 };
		currentOptions = (MenuOptionBitmap[][]) Array.newInstance(MenuOptionBitmap.class, dimensions);
		currentOptions[0][0] = mapDisabled.get(MenuAction.RETRUCO);
		currentOptions[0][1] = mapEnabled.get(MenuAction.VALECUATRO);
		currentOptions[0][2] = mapDisabled.get(MenuAction.EMPTY);
		currentOptions[0][3] = mapDisabled.get(MenuAction.EMPTY);
		currentOptions[0][4] = mapDisabled.get(MenuAction.MAZO);
		currentOptions[1][0] = mapEnabled.get(MenuAction.QUIERO);
		currentOptions[1][1] = mapEnabled.get(MenuAction.NO_QUIERO);
	}

	/**
	 * The three flag checks run in order and each later match overwrites the bet cells, so the
	 * last true flag wins.
	 */
	private void loadEnvidoMenuResponse() {
		menuType = MenuType.ENVIDO_RESPONSE;
		final int[] dimensions = { 2, 5 };
		currentOptions = (MenuOptionBitmap[][]) Array.newInstance(MenuOptionBitmap.class, dimensions);

		// las opciones dependen de lo ultimo que canto el otro jugador
		if (!game.isRealEnvidoTalked()) {
			currentOptions[0][0] = mapEnabled.get(MenuAction.ENVIDO);
			currentOptions[0][1] = mapEnabled.get(MenuAction.REALENVIDO);
			currentOptions[0][2] = mapEnabled.get(MenuAction.FALTAENVIDO);
		} else {
			currentOptions[0][0] = mapDisabled.get(MenuAction.ENVIDO);
			currentOptions[0][1] = mapDisabled.get(MenuAction.REALENVIDO);
			currentOptions[0][2] = mapEnabled.get(MenuAction.FALTAENVIDO);
		}
		// For example, with real envido talked and falta not, only FALTAENVIDO stays enabled; once
		// falta is talked all three bets are greyed.
		if (game.isFaltaEnvidoTalked()) {
			currentOptions[0][0] = mapDisabled.get(MenuAction.ENVIDO);
			currentOptions[0][1] = mapDisabled.get(MenuAction.REALENVIDO);
			currentOptions[0][2] = mapDisabled.get(MenuAction.FALTAENVIDO);
		}
		// This runs last, so when isActionEnvidoEnvidoTalked is true REALENVIDO and FALTAENVIDO
		// are enabled again even if falta was also flagged.
		if (game.isActionEnvidoEnvidoTalked()) {
			currentOptions[0][0] = mapDisabled.get(MenuAction.ENVIDO);
			currentOptions[0][1] = mapEnabled.get(MenuAction.REALENVIDO);
			currentOptions[0][2] = mapEnabled.get(MenuAction.FALTAENVIDO);
		}

		currentOptions[1][0] = mapEnabled.get(MenuAction.QUIERO);
		currentOptions[1][1] = mapEnabled.get(MenuAction.NO_QUIERO);

		// si tengo flor en mi mano y no se jugo flor la muestro
		if (game.isWithFlor() && !game.isFlorPlayed() && !game.isTrucoPlayed()  && (game.getPlayerOne().isHasFlor())) {
			currentOptions[0][3] = mapEnabled.get(MenuAction.FLOR);
		} else {
			currentOptions[0][3] = mapDisabled.get(MenuAction.FLOR);
		}

		// la opcion menu la desactivo
		currentOptions[0][4] = mapDisabled.get(MenuAction.EMPTY);
	}

	/**
	 * Loads a blank menu for the central part of the menu.
	 */
	public void loadBlankMainMenu() {
		// All five cells are greyed EMPTY entries, so no touch on this bar yields an action.
		menuType = MenuType.BLANK;
		final int[] dimensions = { 1, 5 };
		currentOptions = (MenuOptionBitmap[][]) Array.newInstance(MenuOptionBitmap.class, dimensions);
		currentOptions[0][0] = mapDisabled.get(MenuAction.EMPTY);
		currentOptions[0][1] = mapDisabled.get(MenuAction.EMPTY);
		currentOptions[0][2] = mapDisabled.get(MenuAction.EMPTY);
		currentOptions[0][3] = mapDisabled.get(MenuAction.EMPTY);
		currentOptions[0][4] = mapDisabled.get(MenuAction.EMPTY);
	}

	public int getMenuSize() {
		// Returns 55 for the one-row types MAIN and BLANK and 110, two rows of 55, for every other
		// type, including a null menuType.
		if (MenuType.BLANK.equals(menuType) || MenuType.MAIN.equals(menuType)) {
			return 55;
		} else {
			return 110;
		}
	}

	/**
	 * FIXME Testear comportamiento de la funcion con diferentes resoluciones de
	 * celulares
	 * 
	 * @param height screen height
	 * @param posX touched x position
	 * @param posY touched y position
	 * @return the clicked option.
	 */
	public MenuAction getClickedOption(final int height, final int posX, final int posY) {

		// Stays null unless the touch lands on an enabled cell.
		MenuAction clickedOption = null;
		int initX;
		int initY;
		int initPosX = 0;
		try {

			// currentOptions is null until some loader has run.
			if (currentOptions == null) {
				return null;
			}

			// Each row is 55 dip tall, converted to pixels for the device.
			final int optionSize = TrucoUtils.dipToPixel(55.0F);

			// The menu sits at the bottom of the screen; for example, height 800 with two rows of
			// 110 px gives initY 580.
			initY = height - currentOptions.length * optionSize;

			// if I'm not touching the menu, return null
			if (posY < initY) {
				return clickedOption;
			}

			// Position of the clicked row (0 to n-1)
			int position = (posY - initY) / optionSize;

			// Con dos filas, la fila superior en pantalla es la de indice 1
			if (currentOptions.length == 2) {
				// Continuing the example, posY 650 gives (650 - 580) / 110 = 0, the upper row on
				// screen, which maps to index 1.
				if (position == 0) {
					position = 1;
				} else {
					position = 0;
				}
			}

			// A row index past the grid, such as a touch at or below height, throws here and the
			// catch turns it into null.
			final MenuOptionBitmap[] row = currentOptions[position];

			for (final MenuOptionBitmap mbo : row) {

				// Null cells take no width, so the cells after them shift left.
				if (mbo == null) {
					continue;
				}

				initX = initPosX;
				// Cells are laid out from x = 0 by bitmap width; with 96 px bitmaps the third
				// non-null cell covers 192 to 288.
				initPosX += mbo.getBitmap().getWidth();

				// Both ends are inclusive, so a shared border pixel goes to the left cell because
				// the loop breaks on the first match.
				if (posX >= initX && posX <= initPosX) {
					// A touch on a disabled cell still stops the search, so the method returns
					// null instead of checking a neighbour.
					if (!mbo.isDisabled()) {
						clickedOption = mbo.getMenuAction();
					}
					break;
				}
			}

			return clickedOption;
		} catch (final Exception e) {
			// Any exception, such as a bad row index or a cell whose bitmap is null, is reported
			// as no option touched.
			return null;
		}
	}

	/**
	 * Returns the array itself, so callers see the engine's live grid and any change they make to
	 * it.
	 */
	public MenuOptionBitmap[][] getCurrentOptions() {
		return currentOptions;
	}

	/**
	 * Stays null until the first loader runs.
	 */
	public MenuType getMenuType() {
		return menuType;
	}
}
