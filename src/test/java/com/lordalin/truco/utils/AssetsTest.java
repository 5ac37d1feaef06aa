/*
 * Loads every asset group into one AssetManager once, then checks the load flags, the fonts, the
 * files read directly by path, the atlas regions and the CPU roster. regionNames gathers every
 * looked-up region name by scanning the sources for findRegion literals and by rebuilding the
 * names the code assembles at run time. everyRegionNameResolves matches those names against the
 * loaded atlases plus the two splash atlases. All tests rely on the static state that
 * loadEverything sets up.
 */
package com.lordalin.truco.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.lordalin.truco.Headless;
import com.lordalin.truco.enums.Emoticon;
import com.lordalin.truco.enums.PointType;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.Sign;
import com.lordalin.truco.enums.Speech;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.services.DatabaseService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game's files under src/main/assets: the AssetsHandler load methods finish through the
 * AssetManager, every region name the code looks up resolves in a loaded atlas, and
 * DatabaseService reads the CPU roster of both languages.
 */
public class AssetsTest {

	/**
	 * Kept only so that AfterClass can exit the headless application.
	 */
	private static HeadlessApplication app;
	private static AssetsHandler assets;

	@BeforeClass
	public static void loadEverything() throws IOException {
		app = Headless.app();

		// Clearing the static instance makes getInstance build a new handler here, so load state
		// left by another test class in the same JVM is not counted.
		AssetsHandler.instance = null;
		assets = AssetsHandler.getInstance();
		assets.loadGenericAssets();
		assets.loadNationalTourAssets();
		assets.loadGameplayGenericAssets();
		assets.loadCardAssets();
		for (RegionEnum region : RegionEnum.values()) {
			assets.loadRegionAssets(region);
		}
		assets.loadEndOfGameTourAssets();
		for (Speech speech : Speech.values()) {
			assets.loadSpecificVoiceAssets(speech);
		}
		// Blocks until every queued load completes, so the are-loaded checks and findRegion see
		// the final state.
		assets.assetManager.finishLoading();
	}

	@AfterClass
	public static void stop() {
		// Null when the application could not be created, so there is nothing to exit.
		if (app != null) {
			app.exit();
		}
	}

	@Test
	public void everyQueuedAssetIsLoaded() {
		String f = Tools.getDefFolder();
		// Paths are built as the prefix followed by the folder and then a file name, so the folder
		// must be empty or end with a slash.
		assertTrue(f.isEmpty() || f.endsWith("/"));
		assertTrue(assets.areGameplayAssetsLoaded());
		assertTrue(assets.areCardsLoaded());
		assertTrue(assets.areNationalTourAssetsLoaded());
		assertTrue(assets.areEndOfGameAssetsLoaded());
		for (RegionEnum region : RegionEnum.values()) {
			assertTrue(region.toString(), assets.areRegionAssetsLoaded(region));
			assertTrue(region.toString(), assets.areAvatarsLoaded(region));
		}
		for (Speech speech : Speech.values()) {
			assertTrue(speech.toString(), assets.isSpecificVoiceAssetsLoaded(speech));
		}
		for (String font : new String[]{"yanone", "yanone_50", "yanone_bold", "yanone_bold_55", "yanone_bold_37",
				"yanone_bold_37_shadow", "menu_font_large", "menu_font", "menu_font_small", "button_font",
				"level_font", "helvetical", "helvetical_italic"}) {
			assertNotNull(font, assets.findBitmapFont(font));
		}
		// read outside the AssetManager: the splash atlases, the Spine skeletons, the particles
		assertNotNull(new TextureAtlas.TextureAtlasData(Gdx.files.internal("gfx/" + f + "splash.txt"),
				Gdx.files.internal("gfx/" + f), false));
		// The TextureAtlasData constructor parses the atlas file and throws if it cannot read it,
		// so the real check is that parsing succeeds.
		assertNotNull(new TextureAtlas.TextureAtlasData(Gdx.files.internal("gfx/" + f + "splash_extra.txt"),
				Gdx.files.internal("gfx/" + f), false));
		assertTrue(Gdx.files.internal("gfx/" + f + "spine/loader-matches.json").exists());
		assertTrue(Gdx.files.internal("gfx/" + f + "spine/hand-truco.json").exists());
		for (String p : new String[]{"smoke_light", "smoke", "smoke_strong"}) {
			assertTrue(p, Gdx.files.internal("pfx/" + p + ".p").exists());
		}
		// Checks the three numbered gameplay themes, 0 to 2.
		for (int i = 0; i < 3; i++) {
			assertTrue(Gdx.files.internal("mfx/gameplay_theme_" + i + ".mp3").exists());
		}
		assertTrue(Gdx.files.internal("mfx/gameplay_gaucho.mp3").exists());
	}

	@Test
	public void everyRegionNameResolves() throws IOException {
		// the splash screen reads its two atlases itself, outside the AssetManager
		Set<String> splash = new TreeSet<String>();
		for (String atlas : new String[]{"splash.txt", "splash_extra.txt"}) {
			for (TextureAtlas.TextureAtlasData.Region r : new TextureAtlas.TextureAtlasData(
					Gdx.files.internal("gfx/" + Tools.getDefFolder() + atlas), Gdx.files.internal("gfx/" + Tools.getDefFolder()), false).getRegions()) {
				// The splash atlases are parsed separately because they are not in the
				// AssetManager, yet their names still count as found.
				splash.add(r.name);
			}
		}
		List<String> missing = new ArrayList<String>();
		for (String name : regionNames()) {
			// A name is missing only when neither the loaded atlases nor the splash atlases hold
			// it.
			if (assets.findRegion(name) == null && !splash.contains(name)) {
				missing.add(name);
			}
		}
		// Comparing against an empty list makes a failure print every missing name.
		assertEquals(new ArrayList<String>(), missing);
	}

	@Test
	public void mapPiecesAreOpaque() {
		String f = Tools.getDefFolder();
		TextureAtlas.TextureAtlasData data = new TextureAtlas.TextureAtlasData(
				Gdx.files.internal("gfx/" + f + "regions.txt"), Gdx.files.internal("gfx/" + f), false);
		// The map atlas must be a single page, regions.png, so one Pixmap covers every region.
		assertEquals(1, data.getPages().size);
		assertEquals("regions.png", data.getPages().first().textureFile.name());
		Pixmap pixmap = new Pixmap(Gdx.files.internal("gfx/" + f + "regions.png"));
		try {
			for (TextureAtlas.TextureAtlasData.Region r : data.getRegions()) {
				// getPixel returns RGBA8888, so the low byte is alpha, with 255 fully opaque; the
				// centre uses integer division, for example left 100 and width 41 sample x 120.
				int alpha = pixmap.getPixel(r.left + r.width / 2, r.top + r.height / 2) & 0xff;
				assertEquals(r.name, 255, alpha);
			}
		} finally {
			pixmap.dispose();
		}
	}

	@Test
	public void rosterOfBothLanguages() {
		for (String file : new String[]{"es", "pt"}) {
			LanguagesManager.getInstance().setLanguage(file);
			// Setting the language and then setupInPrefs reloads the roster for that language,
			// which must hold at least four CPUs per region.
			DatabaseService.setupInPrefs();
			assertTrue(file, DatabaseService.getAllPlayers().size() >= 4 * RegionEnum.values().length);
			for (RegionEnum region : RegionEnum.values()) {
				ArrayList<CPU> cpus = DatabaseService.getPlayersByRegion(region);
				assertTrue(file + " " + region, cpus.size() >= 4);
				for (CPU cpu : cpus) {
					// Every avatar must be a loaded region, and Speech.valueOf throws
					// IllegalArgumentException on an unknown name, so the not-null assert never
					// fails on its own.
					assertNotNull(cpu.profile.avatar, assets.findRegion(cpu.profile.avatar));
					assertNotNull(Speech.valueOf(cpu.profile.speech));
				}
			}
		}
		// Restores Spanish so later tests see the default roster.
		LanguagesManager.getInstance().setLanguage("es");
	}

	/**
	 * Every region name the code looks up: the literals of findRegion("...") calls in the sources
	 * and the names the code builds at run time.
	 */
	private static Set<String> regionNames() throws IOException {
		Set<String> names = new TreeSet<String>();
		// Captures only a plain string literal as the whole argument; names built by concatenation
		// or held in variables do not match, which is why they are added by hand below.
		Pattern literal = Pattern.compile("findRegion\\(\\s*\"([^\"]+)\"\\s*\\)");
		try (Stream<Path> files = java.nio.file.Files.walk(Paths.get("src/main/java/com/lordalin/truco"))) {
			// The cast lets for-each consume the stream, and try-with-resources closes the walk;
			// the path is relative to the working directory, so the test must run from the project
			// root.
			for (Path p : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".java"))::iterator) {
				Matcher m = literal.matcher(new String(java.nio.file.Files.readAllBytes(p), StandardCharsets.UTF_8));
				while (m.find()) {
					names.add(m.group(1));
				}
			}
		}
		String[] genders = {"male", "female"};
		for (String suit : new String[]{"clubs", "golds", "cups", "swords"}) {
			// Ten ranks per suit, 1 to 7 and 10 to 12, make 40 card names.
			for (int rank : new int[]{1, 2, 3, 4, 5, 6, 7, 10, 11, 12}) {
				names.add("card-" + suit + "-" + rank);
			}
			names.add("level_" + suit);
		}
		for (String medal : new String[]{"stone", "bronze", "silver", "gold"}) {
			names.add("medal_" + medal);
		}
		// From opp-1 and user-1 up to 30.
		for (int i = 1; i <= 30; i++) {
			names.add("opp-" + i);
			names.add("user-" + i);
		}
		// squares-0 to squares-10, eleven names.
		for (int i = 0; i <= 10; i++) {
			names.add("squares-" + i);
		}
		for (String g : genders) {
			for (String seat : new String[]{"one", "two", "three", "four"}) {
				for (Sign sign : Sign.values()) {
					// The sign enum name is lowercased to build avatar_<gender>_<seat>_<sign>,
					// giving two genders times four seats times every sign.
					names.add("avatar_" + g + "_" + seat + "_" + sign.toString().toLowerCase());
				}
			}
			for (Emoticon e : Emoticon.values()) {
				names.add("emoticon_" + g + "_" + e.toString().toLowerCase());
				names.add("emoticon_" + g + "_" + e.toString().toLowerCase() + "_over");
			}
			names.add("hand_back_" + g);
			names.add("hand_front_" + g);
		}
		for (RegionEnum region : RegionEnum.values()) {
			// Each region contributes five names built from its lowercased enum name.
			String r = region.toString().toLowerCase();
			names.add(r);
			names.add(r + "_over");
			names.add(r + "_sign");
			names.add(r + "_background");
			names.add(r + "_table");
		}
		// Only these four regions add a drink image.
		for (String r : new String[]{"buenos_aires", "cuyo", "norte", "malvinas"}) {
			names.add(r + "_drink");
		}
		for (PointType type : PointType.values()) {
			names.add(type.toString().toLowerCase());
		}
		for (String toggle : new String[]{"orejeo_", "icon_chat_", "voices_", "mic_chat_"}) {
			names.add(toggle + "on");
			names.add(toggle + "off");
		}
		for (String s : new String[]{"on", "fx", "off"}) {
			names.add("btn_sound_" + s);
		}
		// names held in variables or picked by a condition
		for (String n : ("matches-bkg menu_land menu_land_over menu_land_two menu_land_two_over blue_stroke pink_stroke"
				+ " stroke_over tf_main_box tf_main_box_ended tf_dot tf_dot_gray tf_avatar_frame_busy"
				+ " tf_avatar_frame_online tf_avatar_frame_offline device_bar device_bar_new opponent_bar"
				+ " opponent_bar_over user_bar user_bar_over you_user_bar you_user_bar_over opponent_bar_2vs2"
				+ " opponent_bar_2vs2_over user_bar_2vs2 user_bar_2vs2_over guarda guarda_long t_opponent_box"
				+ " t_user_box f_disconnected f_playing f_connected box_female_frame box_male_frame"
				+ " g_bubble_opp_frame g_bubble_user_frame toggle_button_up toggle_button_down toggle_button_left"
				+ " toggle_button_right default_man default_woman message message_land end_of_game"
				+ " end_of_game_landscape").split(" ")) {
			names.add(n);
		}
		return names;
	}
}
