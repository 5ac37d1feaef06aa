/*
 * Moves statistics kept by older app versions into the current Profile and keeps the older shared
 * records in step. Single-player World Tour figures come from the "prefsPlayersDatabase" JSON in
 * TrucoPrefs. Multiplayer figures come from the "profile" hash that JedisService reaches, keyed by
 * phone id. Both are copied into Profile fields. Other methods build messages in the older JSON
 * layout, treat a version below 200 as old, and update the loser's old record and the sorted-set
 * rankings on background threads. Failures are mostly logged and swallowed, leaving the profile
 * unchanged or partly updated.
 */
package com.lordalin.truco.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.lordalin.truco.enums.GameStatus;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.services.JedisService;

import org.json.JSONException;
import org.json.JSONObject;

public class OldVersionUtils {

    /**
     * Returns {rank_points, wins, losses} of player "-1". Without a "players" key all three are
     * -1, which callers treat as no data. A parse error or missing field returns whatever was
     * filled before it, for example {0,0,0}.
     */
    public static int[] getWorldTourUserInfo() {
        JSONObject worldTourJson;
        int[] userFields = {0,0,0};
        try {
            Preferences prefs = Gdx.app.getPreferences("TrucoPrefs");
            // Defaults to an empty JSON object, which has no "players" and so yields the -1
            // values.
            String prefValue = prefs.getString("prefsPlayersDatabase", new JSONObject().toString());

            worldTourJson = new JSONObject(prefValue);

            // Extract rank points, wins and loses from prefs
            if (worldTourJson.has("players")) {
                LogUtil.i("WORLD TOUR info found in old prefs!");
                JSONObject userInfo = worldTourJson.getJSONObject("players").getJSONObject("-1");
                userFields[0] = userInfo.getInt("rank_points");
                userFields[1] = userInfo.getInt("wins");
                userFields[2] = userInfo.getInt("losses");

                LogUtil.i("Prefs value for Rank points: " + userFields[0]);
                LogUtil.i("Prefs value for Wins: " + userFields[1]);
                LogUtil.i("Prefs value for loses: " + userFields[2]);
            }else{
                LogUtil.i("No WORLD TOUR info found in old prefs.");
                userFields[0] = -1;
                userFields[1] = -1;
                userFields[2] = -1;
            }
        }catch (Exception e){
            LogUtil.e(e);
        }

        return userFields;
    }

    /**
     * Multiplayer data is fetched only when a phone id exists. An empty id or empty reply skips
     * that step, but World Tour data is still copied. TrucoPrefs is not cleared here, unlike in
     * transferLocalData.
     */
    public static void updateOldProfile(final Profile profile) {
        try{
            String phoneId = ScreenManager.getPlatformUtils().getPhoneId();
            String oldProfileResponse = "";
            if (!Tools.isEmptyString(phoneId)) {
                LogUtil.i("Phone ID found: " + phoneId);
                oldProfileResponse = JedisService.hget("profile", phoneId);
            }

            if(Tools.isEmptyString(oldProfileResponse)) {
                LogUtil.i("Old profile has not been found");
            }else{
                JSONObject oldProfileJson = new JSONObject(oldProfileResponse);
                transferMultiplayerData(oldProfileJson, profile);
            }

            // WORLD TOUR data transfer
            int[] worldTourInfo = getWorldTourUserInfo();
            // Only index 0 is checked for the -1 marker. Total played is wins plus losses; for
            // example, 12 wins and 8 losses give singleTotalPlayed 20.
            if (worldTourInfo[0] != -1) {
                profile.ptsBuenosAires = worldTourInfo[0];
                profile.singleTotalWon = worldTourInfo[1];
                profile.singleTotalPlayed = worldTourInfo[1] + worldTourInfo[2];
            }

        }catch (Exception e){
            LogUtil.e(e);
        }
    }

    public static void transferLocalData(Profile profile) {
        try{
            int[] userFields = getWorldTourUserInfo();

            // On the no-data marker nothing is copied, and TrucoPrefs is left as it is.
            if (userFields[0] == -1){ return; }

            profile.ptsBuenosAires = userFields[0];
            profile.singleTotalWon = userFields[1];
            profile.singleTotalPlayed = userFields[1] + userFields[2];
            // Clearing after the copy means the next call finds no "players" and returns at the
            // marker check.
            Gdx.app.getPreferences("TrucoPrefs").clear();
            Gdx.app.getPreferences("TrucoPrefs").flush();
        }catch (Exception e){
            LogUtil.e(e);
        }
    }

    /**
     * All four keys are read before any field is written, so a missing key throws to the caller
     * and leaves the profile untouched.
     */
    public static void transferMultiplayerData(JSONObject oldProfileJson, Profile profile) throws Exception {
        LogUtil.i("Old profile found! Update profile with relevant information");
        int won = oldProfileJson.getInt("wins");
        int abandoned = oldProfileJson.getInt("abandoned");
        int losses = oldProfileJson.getInt("loses");
        int points = oldProfileJson.getInt("points");

        profile.multiplayerAbandoned = abandoned;
        // Abandoned games are kept apart and not counted as played; for example, 5 wins, 3 loses
        // and 2 abandoned give 8 played.
        profile.multiplayerTotalPlayed = won + losses;
        profile.multiplayerTotalWon = won;
        profile.multiplayerTotalPts = points;
    }

    public static int[] getMultiplayaerData(JSONObject oldJsonProfile){
        // Slot order is points, wins, loses, abandoned. A missing key stops the reading and leaves
        // the remaining slots at 0.
        int[] data = new int[]{0,0,0,0};
        try {
            data[0] = oldJsonProfile.getInt("points");
            data[1] = oldJsonProfile.getInt("wins");
            data[2] = oldJsonProfile.getInt("loses");
            data[3] = oldJsonProfile.getInt("abandoned");
        }catch (Exception e){
        }
        return data;
    }

    /**
     * The new ranking score is pProfile.multiplayerTotalPts, so the multiplayer transfer has to
     * run first. The weekly score is read under the old phoneId and re-added under the email id.
     * This runs on its own thread, so the caller does not wait and errors are only logged.
     */
    public static void updateRankings(final JSONObject pOldProfile, final Profile pProfile) {
        LogUtil.i("Updating old rankings...");
        new Thread(){
            public void run(){
                try {
                    String oldId = pOldProfile.getString("phoneId");

                    // Add old rank points to new ranking
                    JedisService.zadd("ranking", pProfile.multiplayerTotalPts, pProfile.emailId);

                    // Add old weekly points to new ranking
                    int oldWeeklyPts = (int) JedisService.zscore("weekly_ranking", oldId);
                    LogUtil.i("Old weekly points: " + oldWeeklyPts);
                    JedisService.zadd("weekly_ranking", oldWeeklyPts, pProfile.emailId);

                    LogUtil.i("Deleting old rankings...");
                }catch (Exception e){
                    LogUtil.e(e);
                }
            }
        }.start();
    }

    public static boolean isOldProfile(Profile pProfile){
        // A version below 200 marks the older format; for example, 199 is old and 200 is not.
        return pProfile.version < 200;
    }

    /**
     * Unparseable JSON or a missing "ver" counts as not old.
     */
    public static boolean isOldProfile(String pProfile){
        try {
            JSONObject profileJson = new JSONObject(pProfile);
            if (profileJson.has("ver")){
                return profileJson.getInt("ver") < 200;
            }
        }catch (Exception e){
        }
        return false;
    }

    public static JSONObject tranformToOldLobbyMessage(Profile profile, MessageType messageType,
                                                       GameStatus gameStatus) throws JSONException {
        Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");

        JSONObject message = new JSONObject();
        // The message type's text becomes the key and the game status text its value. points is 30
        // for toThirty and 15 otherwise, and chat reads prefs_chat, which is false when unset.
        message.put(messageType.toString(), gameStatus.toString());
        message.put("from", profile.emailId);
        message.put("name", profile.name);
        message.put("ver", profile.version);
        message.put("sex", profile.gender.toString().toLowerCase());
        message.put("points", profile.toThirty ? 30 : 15);
        message.put("chat", prefs.getBoolean("prefs_chat"));
        message.put("facebookId", profile.facebookId);

        return message;
    }

    public static JSONObject tranformToOldGameplayMessage(JSONObject gameplayMsg) throws JSONException {
        LogUtil.i("Transforming message to old profile...");
        // valueOf throws IllegalArgumentException when "type" is not a MessageType name. The
        // result keeps only type mapped to value.
        MessageType messageType = MessageType.valueOf(gameplayMsg.getString("type"));

        JSONObject message = new JSONObject();
        message.put(messageType.toString(), gameplayMsg.getString("value"));

        return message;
    }

    /**
     * Reads the opponent's old record by email, adds a loss, takes off half of getWinningPoints,
     * and counts an abandon when opponentAbandoned is set. It then writes the record and its
     * ranking score back, on its own thread, logging any error.
     */
    public static void updateLoserOldProfile(final Match pMatch){
        new Thread(){
            public void run() {
                try {
                    User losingUser = pMatch.getOpponent(); // Losing user

                    // Get old losing user profile
                    String oldUserFields = JedisService.getProfile(losingUser.profile.emailId);
                    JSONObject oldJsonUser = new JSONObject(oldUserFields);
                    int loses = oldJsonUser.getInt("loses");
                    int points = oldJsonUser.getInt("points");
                    int winningPoints = getWinningPoints(pMatch);
                    int abandoned = 0;

                    // abandoned is optional in old records and starts at 0 when absent.
                    if (oldJsonUser.has("abandoned")) {
                        abandoned = oldJsonUser.getInt("abandoned");
                    }

                    LogUtil.i("Old loses: " + loses);
                    LogUtil.i("Old points: " + points);

                    // Add one more lose
                    loses += 1;

                    // Update old rank points from match
                    if (points - (winningPoints / 2) > 0) {
                        points -= winningPoints / 2;
                    }

                    // Increment abandoned value
                    if (pMatch.opponentAbandoned) {
                        LogUtil.i("Opponent abandoned.");
                        abandoned += 1;
                    }

                    LogUtil.i("New loses: " + loses);
                    LogUtil.i("New points: " + points);

                    // Update old losing user profile with new values
                    oldJsonUser.put("loses", loses);
                    oldJsonUser.put("points", points);
                    oldJsonUser.put("abandoned", abandoned);

                    JedisService.updateProfile(losingUser.profile.emailId, oldJsonUser.toString());

                    // Update ranking
                    JedisService.zadd("ranking", points, losingUser.profile.emailId);
                }catch (Exception e){
                    LogUtil.e(e);
                }
            }
        }.start();
    }

    /**
     * The base is 25, or 50 for a 30-point match. It is halved by integer division when the
     * opponent abandoned and the user was more than 10 short of the total, and then the score
     * margin is added. Example: total 30, abandoned, user 15, opponent 10: 15 < 20, so 50 halves
     * to 25, and the result is 25 + 15 - 10 = 30.
     */
    public static int getWinningPoints(Match pMatch){
        int points = 25;
        if (pMatch.totalPoints == 30){
            points = 50;
        }

        User me = pMatch.getUser();
        User opponent = pMatch.getOpponent();

        if (pMatch.opponentAbandoned && me.points < pMatch.totalPoints - 10){
            points = points / 2;
        }

        return points + me.points - opponent.points;
    }
}
