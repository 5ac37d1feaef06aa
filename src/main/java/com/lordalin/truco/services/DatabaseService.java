/*
 * Keeps a JSON roster of computer opponents in libGDX preferences under "prefs_players", seeded
 * from a language-specific asset. The stored JSON is an object whose keys are region names and
 * whose values are arrays of player objects. Each read re-parses the whole string, and jsonToUser
 * turns each entry into a CPU. The random-opponent, unlocked-avatar and enabled-player methods all
 * sort a region by points and compare list positions with the player's region rank from
 * RankingUtils. Every write replaces and flushes the entire string.
 */
package com.lordalin.truco.services;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.MathUtils;
import com.lordalin.truco.enums.Gender;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.Style;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Pair;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.RankingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseService {

	/**
	 * Overwrites any saved roster, including wins and points written by updatePlayer, with the
	 * asset for the current language; a failed read is only logged and leaves prefs untouched.
	 */
	public static void setupInPrefs() {
		try {
			LogUtil.i("Setting up Players database");
			String language = LanguagesManager.getInstance().getLanguageName();
			String json = Gdx.files.internal("players/players_" + language + ".json").readString("UTF-8");
			updatePrefs(json);

		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Same seeding as setupInPrefs, but from the "_small" asset variant.
	 */
	public static void setupInPrefsOld() {
		try {
			LogUtil.i("Setting up Players database");
			String language = LanguagesManager.getInstance().getLanguageName();
			String json = Gdx.files.internal("players/players_" + language + "_small.json").readString("UTF-8");
			updatePrefs(json);

		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Flush persists the change; without it the new roster would only live in the in-memory
	 * preferences.
	 */
	private static void updatePrefs(String json) {
		Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
		prefs.putString("prefs_players", json);
		prefs.flush();
	}

	/**
	 * Flattens every region into one list sorted by points, skipping null array slots; region is
	 * not set on these CPUs. On a parse error, whatever was read before the failure is still
	 * sorted and returned.
	 */
	public static ArrayList<CPU> getAllPlayers() {
		ArrayList<CPU> local = new ArrayList<CPU>();
		try {
			Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
			String json = prefs.getString("prefs_players");
			// A missing key reads as an empty string, so the first read seeds the roster from
			// assets and then reads it again.
			if (json == null || "".equals(json)) {
				setupInPrefs();
				json = prefs.getString("prefs_players");
			}
			JSONObject jsonObject = new JSONObject(json);
			JSONArray regions = jsonObject.names();
			for (int r = 0; r < regions.length(); r++) {
				JSONArray players = jsonObject.getJSONArray(regions.getString(r));
				for (int p = 0; p < players.length(); p++) {
					if (!players.isNull(p)) {
						local.add(jsonToUser(players.getJSONObject(p)));
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		Collections.sort(local, User.getComparator(User.SortParameter.POINTS));
		return local;
	}

	/**
	 * Matches keys against region.toString() and sets region on each CPU, because entries do not
	 * store it; the result keeps JSON array order and is not sorted.
	 */
	public static ArrayList<CPU> getPlayersByRegion(RegionEnum region) {
		ArrayList<CPU> local = new ArrayList<CPU>();
		try {
			Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
			String json = prefs.getString("prefs_players");
			if (json == null || "".equals(json)) {
				setupInPrefs();
				json = prefs.getString("prefs_players");
			}
			JSONObject jsonObject = new JSONObject(json);
			Iterator<String> regions = jsonObject.keys();
			while (regions.hasNext()) {
				String key = regions.next();
				if (region.toString().equals(key)) {
					JSONArray players = jsonObject.getJSONArray(key);
					for (int p = 0; p < players.length(); p++) {
						if (!players.isNull(p)) {
							CPU cpu = jsonToUser(players.getJSONObject(p));
							cpu.region = region;
							local.add(cpu);
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.i(region);
			LogUtil.e(e);
		}
		return local;
	}

	/**
	 * Adds the current profile as an extra entry carrying its points for this region, so the
	 * sorted list shows the player among the CPUs.
	 */
	public static ArrayList<CPU> getPlayersByRegionWithMe(RegionEnum region) {
		ArrayList<CPU> local = getPlayersByRegion(region);
		CPU me = new CPU();
		me.profile = Profile.getProfile();
		me.tourPoints = RankingUtils.getRegionPoints(me.profile, region);
		local.add(me);
		Collections.sort(local, User.getComparator(User.SortParameter.POINTS));
		return local;
	}

	/**
	 * Linear scan that returns the first id match. The region comes from RegionEnum.valueOf on the
	 * key, so keys must equal enum constant names. Unlike the list readers, it never seeds an
	 * empty roster; a parse failure is logged and yields null.
	 */
	public static User getPlayer(int id) {
		try {
			Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
			String json = prefs.getString("prefs_players");
			JSONObject jsonObject = new JSONObject(json);
			JSONArray regions = jsonObject.names();
			for (int r = 0; r < regions.length(); r++) {
				String regionName = regions.getString(r);
				JSONArray players = jsonObject.getJSONArray(regionName);
				for (int p = 0; p < players.length(); p++) {
					if (!players.isNull(p)) {
						JSONObject jsonplayer = players.getJSONObject(p);
						if (id == jsonplayer.getInt("id")) {
							CPU cpu = jsonToUser(jsonplayer);
							cpu.region = RegionEnum.valueOf(regionName);
							return cpu;
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}

	/**
	 * Writes back only wins, loses and points for every entry whose id matches. Losses are
	 * derived, for example 10 played and 6 won store 6 and 4; jsonToUser later rebuilds 10 played
	 * from them.
	 */
	public static void updatePlayer(User player) {
		LogUtil.i("*******update CPU data************");
		LogUtil.i("BEFORE");
		LogUtil.i(getPlayer(player.id).profile.getJson());
		try {
			Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
			String json = prefs.getString("prefs_players");
			JSONObject jsonObject = new JSONObject(json);
			JSONArray regions = jsonObject.names();
			for (int r = 0; r < regions.length(); r++) {
				JSONArray players = jsonObject.getJSONArray(regions.getString(r));
				for (int p = 0; p < players.length(); p++) {
					if (!players.isNull(p)) {
						JSONObject jsonplayer = players.getJSONObject(p);
						int id = jsonplayer.getInt("id");
						if (player.id == id) {
							// Put player points and victories
							int loses = player.profile.singleTotalPlayed - player.profile.singleTotalWon;
							jsonplayer.put("wins", player.profile.singleTotalWon);
							jsonplayer.put("loses", loses);
							jsonplayer.put("points", player.tourPoints);
						}
					}
				}
			}
			// The whole tree is written back even when no id matched.
			updatePrefs(jsonObject.toString());
		} catch (Exception e) {
			LogUtil.e(e);
		}
		LogUtil.i("AFTER");
		LogUtil.i(player.profile.getJson());
		LogUtil.i("**************END****************");
	}

	/**
	 * Every listed key is required; one missing or mistyped field throws and aborts the caller's
	 * loop. Played is wins plus loses, the inverse of updatePlayer. region and tourRanking stay
	 * unset, and the style string must match a Style constant.
	 */
	private static CPU jsonToUser(JSONObject json) throws Exception {
		CPU cpu = new CPU();
		Profile profile = new Profile();
		profile.name = json.getString("name");
		profile.emailId = "CPU_ID";
		profile.gender = json.getString("gender");
		profile.speech = json.getString("voice");
		profile.avatar = json.getString("avatar");
		profile.singleTotalPlayed = json.getInt("wins") + json.getInt("loses");
		profile.singleTotalWon = json.getInt("wins");
		cpu.profile = profile;
		cpu.description = json.getString("description");
		cpu.id = json.getInt("id");
		cpu.lierEnvido = json.getInt("lier_envido");
		cpu.lierTruco = json.getInt("lier_truco");
		cpu.fishingEnvido = json.getInt("fishing_envido");
		cpu.fishingTruco = json.getInt("fishing_truco");
		cpu.luck = json.getInt("luck");
		cpu.style = Style.valueOf(json.getString("style"));
		cpu.age = json.getInt("age");
		cpu.tourPoints = json.getInt("points");
		return cpu;
	}

	/**
	 * MathUtils.random(n) is inclusive of n, so any index from 0 to size-1 can come up.
	 */
	public static CPU getRandomPlayer() {
		ArrayList<CPU> players = getAllPlayers();
		int index = MathUtils.random(players.size() - 1);
		return players.get(index);
	}

	public static CPU getRandomPlayer(RegionEnum region) {
		ArrayList<CPU> players = getPlayersByRegion(region);
		if (players.size() == 0) {
			return null;
		}
		// The rank is turned into a zero-based index, and the lower bound is one below that, but
		// not below 0. For
		// example, rank 5 gives 4, then a draw from index 3 to the end, so the player meets
		// opponents ranked just above them or lower.
		int myRegionRank = RankingUtils.getRegionRank(region) - 1;
		Collections.sort(players, User.getComparator(User.SortParameter.POINTS));
		int cpuIndex = MathUtils.random(Math.max(0, myRegionRank - 1), players.size() - 1);
		// The lower bound is kept at 0 or above, so -1 is not drawn here.
		if (cpuIndex == -1) {
			LogUtil.i("Region: " + region);
			LogUtil.i("My region index: " + myRegionRank);
			return null;
		}
		CPU user = players.get(cpuIndex);
		// Records the 1-based position in the points-sorted list, so index 3 becomes ranking 4.
		user.tourRanking = cpuIndex + 1;
		user.region = region;
		LogUtil.i("About to play against: " + user.toString());
		return user;
	}

	public static CPU getRandomPlayer(RegionEnum region, CPU exceptCPU) {
		ArrayList<CPU> players = getPlayersByRegion(region);
		if (players.size() == 0) {
			return null;
		}
		int myRegionRank = RankingUtils.getRegionRank(region) - 1;
		Collections.sort(players, User.getComparator(User.SortParameter.POINTS));
		// Capping the lower bound at size-2 keeps at least two candidates when there are two or
		// more players. For example, 5 players and region rank 8 give myRegionRank 7, min(6, 3) =
		// 3, and a draw from 3 to 4.
		int cpuIndex = MathUtils.random(Math.max(0, Math.min(myRegionRank - 1, players.size() - 2)), players.size() - 1);
		if (cpuIndex == -1) {
			LogUtil.i("Region: " + region);
			LogUtil.i("My region index: " + myRegionRank);
			return null;
		}
		CPU user = players.get(cpuIndex);
		// Redraws recursively; the range always holds at least two CPUs, so another one comes.
		if (user.id == exceptCPU.id) {
			return getRandomPlayer(region, exceptCPU);
		}
		user.tourRanking = cpuIndex + 1;
		user.region = region;
		LogUtil.i("About to play against: " + user.toString());
		return user;
	}

	/**
	 * Draws uniformly from the whole region, ignoring rank. On a hit in players, which uses User
	 * equality, it falls back to getRandomPlayer() over all regions; that result is neither
	 * checked against the list nor given region or tourRanking.
	 */
	public static CPU getRandomPlayer(RegionEnum region, ArrayList<User> players) {
		ArrayList<CPU> playerRegion = getPlayersByRegion(region);
		if (playerRegion.size() == 0 || players == null) {
			return null;
		}
		int cpuIndex = MathUtils.random(0, playerRegion.size() - 1);
		if (cpuIndex == -1) {
			LogUtil.i("Region: " + region);
			return null;
		}
		CPU user = playerRegion.get(cpuIndex);
		if (players.contains(user)) {
			LogUtil.i("Found the same player. Get another one.");
			return getRandomPlayer();
		}
		user.tourRanking = cpuIndex + 1;
		user.region = region;
		LogUtil.i("About to play against: " + user.toString());
		return user;
	}

	/**
	 * The gender's default avatar always comes first, followed by the unlocked same-gender avatars
	 * of each enabled region.
	 */
	public static ArrayList<String> getEnabledAvatars(Gender myGender) {
		ArrayList<String> imageNames = new ArrayList<String>();
		String nameImage = Gender.MALE.equals(myGender) ? "default_man" : "default_woman";
		imageNames.add(nameImage);
		for (RegionEnum region : RegionEnum.getEnabledRegions()) {
			ArrayList<String> regionImages = getEnabledAvatarsFromRegion(region, myGender);
			imageNames.addAll(regionImages);
		}
		return imageNames;
	}

	/**
	 * Keeps indices at or above myRegionRank-1, the same lower bound getRandomPlayer(region) draws
	 * from, so only opponents the player can meet unlock avatars. For example, rank 5 keeps
	 * indices 3 and up. The walk runs backwards, so the list is reversed, and any exception
	 * silently returns what was collected so far.
	 */
	public static ArrayList<String> getEnabledAvatarsFromRegion(RegionEnum region, Gender myGender) {
		ArrayList<String> imagesName = new ArrayList<String>();
		try {
			ArrayList<CPU> players = getPlayersByRegion(region);
			int myRegionRank = RankingUtils.getRegionRank(region) - 1;
			Collections.sort(players, User.getComparator(User.SortParameter.POINTS));
			for (int i = players.size() - 1; i >= 0; i--) {
				CPU user = players.get(i);
				if (i >= myRegionRank - 1) {
					if (myGender.toString().equals(user.profile.gender)) {
						imagesName.add(user.profile.avatar);
					}
				}
			}
		} catch (Exception e) {}
		LogUtil.i("Avatars: " + imagesName);
		return imagesName;
	}

	/**
	 * Applies the same rank window as getEnabledAvatarsFromRegion, but returns the CPUs
	 * themselves, in reverse sorted order.
	 */
	public static ArrayList<CPU> getEnabledPlayersFromRegion(RegionEnum region) {
		ArrayList<CPU> users = new ArrayList<CPU>();
		try {
			ArrayList<CPU> players = getPlayersByRegion(region);
			int myRegionRank = RankingUtils.getRegionRank(region) - 1;
			Collections.sort(players, User.getComparator(User.SortParameter.POINTS));
			for (int i = players.size() - 1; i >= 0; i--) {
				CPU user = players.get(i);
				if (i >= myRegionRank - 1) {
					users.add(user);
				}
			}
		} catch (Exception e) {}
		LogUtil.i("Players enabled: " + users);
		return users;
	}

	/**
	 * Walks regions in declaration order and returns at the first region not enabled for the
	 * player's total local points, so regions after it are never included. A failure in one region
	 * skips only that region.
	 */
	public static ArrayList<CPU> getAllEnabledPlayers() {
		ArrayList<CPU> users = new ArrayList<CPU>();
		int myTotalPoint = Profile.getProfile().getTotalLocalPoints();
		for (RegionEnum region : RegionEnum.values()) {
			try {
				if (!region.isEnabled(myTotalPoint)) {
					return users;
				}
				ArrayList<CPU> players = getPlayersByRegion(region);
				int myRegionRank = RankingUtils.getRegionRank(region) - 1;
				Collections.sort(players, User.getComparator(User.SortParameter.POINTS));
				for (int i = players.size() - 1; i >= 0; i--) {
					CPU user = players.get(i);
					if (i >= myRegionRank - 1) {
						users.add(user);
					}
				}
			} catch (Exception e) {}
		}
		return users;
	}

	/**
	 * Redraws until the CPU's id is absent from users; each retry reloads all enabled players from
	 * prefs.
	 */
	public static CPU getRandomPlayer2vs2(ArrayList<User> users) {
		LogUtil.i("USERS ARE: " + users);
		ArrayList<CPU> players = getAllEnabledPlayers();
		int index = MathUtils.random(players.size() - 1);
		CPU player = players.get(index);
		LogUtil.i("Rnd player: " + player);
		if (checkUser(users, player)) {
			LogUtil.i("Found the same player. Get another one.");
			return getRandomPlayer2vs2(users);
		}
		return player;
	}

	private static boolean checkUser(ArrayList<User> users, CPU user) {
		for (User player : users) {
			if (player.id == user.id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Concatenates regions in enum order and pairs neighbours 0+1, 2+3 and so on. With 5 CPUs,
	 * index reaches 4 and 4 < 4 fails, so the last CPU stays unpaired.
	 */
	public static ArrayList<Pair> getAllPairs() {
		ArrayList<Pair> pairs = new ArrayList<Pair>();
		ArrayList<CPU> cpus = new ArrayList<CPU>();
		RegionEnum[] regions = RegionEnum.values();
		for (RegionEnum region : regions) {
			cpus.addAll(getPlayersByRegion(region));
		}
		int index = 0;
		while (index < cpus.size() - 1) {
			Pair pair = new Pair();
			pair.playerOne = cpus.get(index++);
			pair.playerTwo = cpus.get(index++);
			pairs.add(pair);
		}
		return pairs;
	}

	/**
	 * Gives 250, 500, 750 and so on in list order. A pair whose first player's emailId equals the
	 * user's email is skipped without using up a step; CPUs built by jsonToUser carry "CPU_ID".
	 */
	public static void setupPairsPoints(ArrayList<Pair> pairs) {
		String email = Profile.getProfile().getEmail();
		int points = 250;
		for (Pair pair : pairs) {
			if (pair.playerOne.profile.emailId.equals(email)) {
				continue;
			}
			pair.points = points;
			points += 250;
		}
	}

	/**
	 * No sort is applied: the order is enum order, then JSON array order within each region.
	 */
	public static ArrayList<CPU> getAllSortedPlayers() {
		ArrayList<CPU> cpus = new ArrayList<CPU>();
		RegionEnum[] regions = RegionEnum.values();
		for (RegionEnum region : regions) {
			cpus.addAll(getPlayersByRegion(region));
		}
		return cpus;
	}

	/**
	 * Matches either order of the two ids, but only among neighbours as getAllPairs builds them,
	 * rebuilt from prefs on each call; it returns null when the two are not paired.
	 */
	public static Pair getPair(int id1, int id2) {
		ArrayList<Pair> pairs = getAllPairs();
		for (Pair pair : pairs) {
			if (pair.playerOne.id == id1 && pair.playerTwo.id == id2) {
				return pair;
			} else if (pair.playerOne.id == id2 && pair.playerTwo.id == id1) {
				return pair;
			}
		}
		return null;
	}

}
