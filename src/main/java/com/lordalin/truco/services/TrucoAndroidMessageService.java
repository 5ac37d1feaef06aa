/*
 * Polls a per-user message queue on a background thread and hands each message to
 * Tools.processGlobalMessage. It also reads the game's stored profile and CPU player lists from
 * shared preferences to find the rival ranked just above the user. start or onCreate sets
 * mRunThread and launches the loop, and stop or onDestroy clears it so the loop ends after its
 * current pass. The email, in-game flag and last login are static, so every instance shares them,
 * and updateEmail switches the queue being polled.
 */
package com.lordalin.truco.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;

import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.Style;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.utils.Configuration;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.RankingUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The aim of this Service is to keep the application running as long as it is possible,
 * waiting and listening for messages, like if somebody wants to play with you.
 */
@SuppressLint("InlinedApi")
public class TrucoAndroidMessageService extends Service implements TrucoMessageService{

	protected static final int TIMEOUT = 5;

	private HashMap<String, Integer> notifIds = null;

	// Flag to know whether to run or not the message processing.
	private boolean mRunThread;

	// Flag to know whether the user is in game or not.
	public static boolean userIsInGame;

	public static long lastLogin = 0;

	/**
	 * Queue key for the loop: while it is null the loop tries to load it from Profile.getProfile()
	 * on each pass, and the default address keeps the loop idle.
	 */
	public static String mEmailId = null;

	private SharedPreferences mPrefs;

	private boolean mPaused;


	@Override
	public IBinder onBind(final Intent intent) {
		// No binding is offered; the service is only started by the system or driven directly
		// through start and stop.
		return null;
	}

	/**
	 * Calls onCreate directly so the poller can run without the system starting the service; each
	 * call resets notifIds and launches another loop thread.
	 */
	public void start() {
		onCreate();
	}

	public void stop() {
		logInfo("TrucoMessageService stop()");
		this.onDestroy();
	}

	@Override
	public void onCreate() {
		notifIds = new HashMap<String, Integer>();

		// Set flag.
		mRunThread = true;

		startThread();
	}

	/**
	 * This method will launch the thread waiting for the messages.
	 */
	private void startThread() {
		// Each pass pops at most one message and then sleeps one second, so messages are taken at
		// about one per second.
		Thread mainThread = new Thread(){
			@Override
			public void run() {
				LogUtil.i("----------------------------");
				LogUtil.i("Android main thread started.");
				while (mRunThread) {
					try {
						if (mPaused || "default@truco.com".equals(mEmailId)) {
							Thread.sleep(500);
							continue;
						}

						if (mEmailId == null) { // Wait until profile's email is loaded.
							Profile p = Profile.getProfile();
							if (p != null) {
								mEmailId = p.emailId;
							}
						} else {

							if (ScreenManager.getPlatformUtils().hasInternetConnection()) {
								// Pop the next pending message for this user.
								String message = JedisService.lpopPiped(mEmailId);
								if (Tools.isValidString(message)) {
									LogUtil.i("Got Message: " + message);
									Tools.processGlobalMessage(message);
								}
							}
						}
						Thread.sleep(1000);
					} catch (Exception e) {
						// Any failure is logged and the loop keeps going, but the one-second sleep
						// is skipped, so the next pass starts at once.
						LogUtil.e(e);
					}
				}
				LogUtil.i("*******************************************");
				LogUtil.i("************* Android main thread stopped.");
				LogUtil.i("*******************************************");
			}
		};
		mainThread.start();
	}


	private void logInfo(Object val) {
		if (Configuration.testMode) {
			Log.i("Truco2", val.toString());
		}
	}

	@Override
	public void updateEmail(String emailId){
		logInfo("Email updated: " + emailId);
		mEmailId = emailId;
	}

	@Override
	public void onDestroy() {
		// The thread is not interrupted; it sees the cleared flag after its current sleep, so it
		// may run up to about a second longer.
		mRunThread = false;
		logInfo("TrucoMessageService onDestroy()");
		super.onDestroy();
	}

	@Override
	public boolean isRunning() {
		return mRunThread;
	}

	@Override
	public void pause(){
		logInfo("Service paused.");
	}

	@Override
	public void resume(){
		logInfo("Service resumed.");
	}

	@Override
	public boolean getIsUserInGame() {
		return userIsInGame;
	}

	@Override
	public void setUserInGame(boolean isUserInGame) {
		userIsInGame = isUserInGame;
	}

	@Override
	public void setLastLogin(long timestamp) {
		lastLogin = timestamp;
	}

	/**
	 * Returns the player sorted just before the user in the last enabled region, or null when the
	 * user sorts first. It assigns mPrefs first because every preference helper below reads it.
	 * Example: if the user is third once added to that region's list, rank is 2 and the loop
	 * returns index 1 of the list without the user.
	 */
	protected User getRivalAboveUser() {
		// the game's preferences, which libGDX keeps in the shared preferences of this name
		mPrefs = getSharedPreferences("PREFS_TRUCO", MODE_PRIVATE);
		final Profile profile = getProfile();
		ArrayList<RegionEnum> enabledR = getEnabledRegions(profile.getTotalLocalPoints());
		final RegionEnum region = enabledR.get(enabledR.size() - 1);

		int rank = getRegionRank(region, profile) - 1;

		// Return the only the user above if he is not the first.
		if (rank != 0) {
			ArrayList<CPU> regions = getPlayersByRegion(region);
			Collections.sort(regions, User.getComparator(User.SortParameter.POINTS));
			for (int i = regions.size() - 1; i >= 0; i--) {
				if (i < rank) {
					return regions.get(i);
				}
			}
		}

		return null;
	}

	/**
	 * Wraps the profile in a CPU carrying the user's points for this region, sorts it by points
	 * together with the region's players, and returns its 1-based position from getUserRank.
	 */
	private int getRegionRank(RegionEnum region, Profile profile) {
		ArrayList<CPU> regions = getPlayersByRegion(region);
		CPU me = new CPU();
		me.profile = profile;
		me.tourPoints = RankingUtils.getRegionPoints(me.profile, region);
		regions.add(me);

		Collections.sort(regions, User.getComparator(User.SortParameter.POINTS));
		return getUserRank(regions);
	}

	/**
	 * Returns the 1-based position of the first entry whose isRealUser() is true, the list size if
	 * there is none, and 0 for an empty list.
	 */
	public static int getUserRank(ArrayList<CPU> users) {
		int rank = 0;
		for (CPU u : users) {
			rank++;
			if (u.isRealUser()) {
				return rank;
			}
		}
		return users.size();
	}

	private Profile getProfile() {
		Profile profile = null;
		try {
			String ps = mPrefs.getString("prefs_profile", null);

			if (ps != null) {
				JSONObject root = new JSONObject(ps);
				profile = new Profile();
				// emailId is required: a missing key throws, the catch swallows it and null is
				// returned; the point fields are optional and keep the Profile defaults.
				profile.emailId = root.getString("emailId");
				if (root.has("lastLogin")) {
					profile.lastLogin = root.getLong("lastLogin");
				}
				if (root.has("creationDate")) {
					profile.creationDate = root.getLong("creationDate");
				}
				if (root.has("ptsBuenosAires")) {
					profile.ptsBuenosAires = root.getInt("ptsBuenosAires");
				}
				if (root.has("ptsCuyo")) {
					profile.ptsCuyo = root.getInt("ptsCuyo");
				}
				if (root.has("ptsPatagonia")) {
					profile.ptsPatagonia = root.getInt("ptsPatagonia");
				}
				if (root.has("ptsMesopotamia")) {
					profile.ptsMesopotamia = root.getInt("ptsMesopotamia");
				}
				if (root.has("ptsNorte")) {
					profile.ptsNorte = root.getInt("ptsNorte");
				}
				if (root.has("ptsMalvinas")) {
					profile.ptsMalvinas = root.getInt("ptsMalvinas");
				}
				return profile;
			}
		}
		catch (Exception e) {
		}
		return null;
	}

	/**
	 * Reads prefs_players as a JSON object keyed by region name, each key holding an array of
	 * player objects; null entries are skipped and each player is tagged with this region.
	 */
	private ArrayList<CPU> getPlayersByRegion(RegionEnum region) {
		ArrayList<CPU> users = new ArrayList<CPU>();
		try {
			String prefsPlayers = mPrefs.getString("prefs_players", null);
			if (prefsPlayers == null) {
				return users;
			}

			CPU user;
			JSONObject data = new JSONObject(prefsPlayers);
			Iterator<?> keys = data.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				if (region.toString().equals(key)) {
					JSONArray players = data.getJSONArray(key);
					for(int j = 0; j < players.length(); j++) {
						if (!players.isNull(j)) {
							user = jsonToUser(players.getJSONObject(j));
							user.region = region;
							users.add(user);
						}
					}
				}
			}

		} catch(Exception e) {
			// A parse failure logs the region and returns the players read so far, which may be an
			// empty list.
			LogUtil.i(region);
			LogUtil.e(e);
		}
		return users;
	}

	/**
	 * Builds a CPU from one player object; every listed key is required, so a missing key or an
	 * unknown style name throws to the caller.
	 */
	private static CPU jsonToUser(JSONObject jo) throws Exception{
		CPU user = new CPU();
		user.profile = new Profile();
		user.profile.name = jo.getString("name");
		user.profile.emailId = "CPU_ID";
		user.profile.gender = jo.getString("gender");
		user.profile.speech = jo.getString("voice");
		user.profile.avatar = jo.getString("avatar");
		// Games played are derived, e.g. 7 wins and 3 loses give 10.
		user.profile.singleTotalPlayed = jo.getInt("wins") + jo.getInt("loses");
		user.profile.singleTotalWon = jo.getInt("wins");
		user.description = jo.getString("description");
		user.id = jo.getInt("id");
		user.lierEnvido= jo.getInt("lier_envido");
		user.lierTruco= jo.getInt("lier_truco");
		user.fishingEnvido = jo.getInt("fishing_envido");
		user.fishingTruco = jo.getInt("fishing_truco");
		user.luck = jo.getInt("luck");
		user.style = Style.valueOf(jo.getString("style"));
		user.age = jo.getInt("age");
		user.tourPoints = jo.getInt("points");
		return user;
	}

	private ArrayList<RegionEnum> getEnabledRegions(int points) {
		ArrayList<RegionEnum> list = new ArrayList<RegionEnum>();
		for (RegionEnum r : RegionEnum.values()) {
			if (isEnabled(r, points)) {
				list.add(r);
			}
		}
		return list;
	}

	/**
	 * A region is open once points reach its limit, or whenever prefs_region_<name> is set true.
	 */
	private boolean isEnabled(RegionEnum region, int points) {
		boolean forced = mPrefs.getBoolean("prefs_region_" + region.toString(), false);
		return points >= region.limit || forced;
	}

	/**
	 * Adding 0.5 before the cast rounds positive values to the nearest pixel: 10 dip at density
	 * 1.5 gives 15.5, which casts to 15.
	 */
	protected int dipToPixel(int dip) {
 		return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
 	}

 	public boolean isXLarge(Context context) {
		int screenSize = context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
 		return screenSize == android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE;
 	}

	/**
	 * The requested width and height are always replaced by the shorter bitmap side, so the result
	 * is a centered square; any exception, such as one from a null bitmap, yields null.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
		try {
			// Crop to a centered square whose side is the shortest bitmap side.
			if(bitmap.getWidth() <= bitmap.getHeight()) {
				wantedWidth = bitmap.getWidth();
				wantedHeight = bitmap.getWidth();
			} else if(bitmap.getHeight() <= bitmap.getWidth()) {
				wantedWidth = bitmap.getHeight();
				wantedHeight = bitmap.getHeight();
			}

			// Offsets use integer division before Math.round; e.g. a 401x300 bitmap gives a side
			// of 300, leftCrop 101/2 = 50 and topCrop 0.
			int leftCrop = Math.round((bitmap.getWidth() - wantedWidth) / 2);
			int topCrop = Math.round((bitmap.getHeight() - wantedHeight) / 2);
			int heightCrop = bitmap.getWidth() - leftCrop;
			int widthCrop = bitmap.getHeight() - topCrop;
			if(wantedWidth > heightCrop) wantedWidth = heightCrop;
			if(wantedHeight > widthCrop) wantedHeight = widthCrop;
			Bitmap mainBmp = Bitmap.createBitmap(bitmap, leftCrop, topCrop, wantedWidth, wantedHeight, null, false);
			return mainBmp;
		} catch (Exception e) {
			return null;
		}
	}
}
