/*
 * Checks the singleton language manager against the bundled texts of two languages. It covers four
 * things: switching language changes what lookups return and saves the choice to the preferences,
 * arguments fill numbered placeholders, unknown keys come back unchanged, and every voiced action
 * has a phrase. All tests share one headless app through the class rule and the manager's global
 * language, so each test that reads texts sets the language it needs first, and the class sets it
 * back to "es" when done.
 */
package com.lordalin.truco.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.badlogic.gdx.Gdx;
import com.lordalin.truco.Headless;
import com.lordalin.truco.enums.CasualAction;
import com.lordalin.truco.enums.TrucoAction;

public class LanguagesManagerTest {
	@ClassRule
	public static final ExternalResource APP = Headless.during(Headless::app);

	@AfterClass
	public static void stopApp() {
		// The language is global state held by the singleton; resetting it keeps the last test's
		// "pt" from leaking into later classes that read Spanish texts.
		LanguagesManager.getInstance().setLanguage("es");
	}

	@Test
	public void switchingLanguageChangesTextsAndFileSuffix() {
		LanguagesManager lm = LanguagesManager.getInstance();
		lm.setLanguage("es");
		assertEquals("Cancelar", lm.getString("cancel"));
		assertEquals("No quiero", lm.getString("no_quiero"));
		assertEquals("es", lm.getLanguageName());

		lm.setLanguage("pt");
		assertEquals("Não quero", lm.getString("no_quiero"));
		assertEquals("pt", lm.getLanguageName());
		// setLanguage also persists the choice under prefs_language in the PREFS_TRUCO
		// preferences, which this reads back.
		assertEquals("pt", Gdx.app.getPreferences("PREFS_TRUCO").getString("prefs_language"));
	}

	@Test
	public void argumentsFillPlaceholdersWithoutThrowingOnMismatch() {
		LanguagesManager lm = LanguagesManager.getInstance();
		lm.setLanguage("es");
		// The first argument fills {0} and the second fills {1}, so the name lands after the colon
		// and 31 lands after "Vos: ".
		assertEquals("Vos: 31. Juan: son buenas.", lm.getString("modal_envido_body_1", "Juan", 31));
		// Missing arguments leave their placeholder; extra ones are ignored.
		assertEquals("Vos: {1}. Juan: son buenas.", lm.getString("modal_envido_body_1", "Juan"));
		assertEquals("Empate en 28.", lm.getString("modal_envido_body_2", 28, "extra"));
	}

	@Test
	public void missingKeyGivesTheKey() {
		// An absent key is returned as is, with its arguments ignored; the phrase-variant test
		// below relies on this to detect untranslated keys.
		assertEquals("truco_21", LanguagesManager.getInstance().getString("truco_21", "Juan"));
	}

	/**
	 * TalkMessage and ActionMessage draw <action>_0.._20 until one is translated, so each action
	 * they voice needs at least one variant in every language, or the draw never ends.
	 */
	@Test
	public void everyVoicedActionHasAPhraseVariant() {
		LanguagesManager lm = LanguagesManager.getInstance();
		java.util.List<String> actions = new java.util.ArrayList<>();
		// Keys are the lower-cased enum name plus "_" and an index, e.g. a value named MAZO gives
		// mazo_0 up to mazo_20.
		for (CasualAction a : CasualAction.values()) actions.add(a.toString().toLowerCase());
		// Only these twelve TrucoAction values are checked, alongside every CasualAction value.
		for (TrucoAction a : new TrucoAction[] {TrucoAction.TRUCO, TrucoAction.RETRUCO, TrucoAction.VALECUATRO,
				TrucoAction.ENVIDO, TrucoAction.REALENVIDO, TrucoAction.FALTAENVIDO, TrucoAction.FLOR,
				TrucoAction.CONTRA_FLOR, TrucoAction.CONTRA_FLOR_AL_RESTO, TrucoAction.QUIERO,
				TrucoAction.NOQUIERO, TrucoAction.MAZO}) actions.add(a.toString().toLowerCase());
		for (String lang : new String[] {"es", "pt"}) {
			lm.setLanguage(lang);
			for (String action : actions) {
				boolean found = false;
				for (int i = 0; i <= 20 && !found; i++) {
					String key = action + "_" + i;
					// A key counts as translated when getString returns anything other than the
					// key itself.
					found = !key.equals(lm.getString(key, "Juan"));
				}
				assertTrue(lang + ": no phrase for " + action, found);
			}
		}
	}
}
