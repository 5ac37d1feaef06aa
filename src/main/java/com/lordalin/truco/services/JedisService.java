package com.lordalin.truco.services;

import java.util.ArrayList;

import com.badlogic.gdx.utils.Array;
import com.lordalin.shot.ShotMap;
import com.lordalin.truco.model.FriendsTourny;
import com.lordalin.truco.model.Pair;
import com.lordalin.truco.model.PrizeTourny;
import com.lordalin.truco.model.ProfileExtraData;
import com.lordalin.truco.model.TableGame;
import com.lordalin.truco.model.TournamentData;
import com.lordalin.truco.model.User;
import com.lordalin.truco.utils.Callback;

/**
 * The game's access to its online data on Redis, and the holder of the Shot client.
 * (Signatures only for now; the bodies follow.)
 */
public class JedisService {

	public static ShotMap shot;
	public static volatile boolean isSendingMessage;

	public static JedisService instance() { return null; }
	public static boolean isShotAvailable() { return shot != null; }
	public static boolean isShotConnected() { return shot != null && shot.isConnected(); }

	public static Long rpush(String key, String value) { return 0L; }
	public static Long zadd(String key, double score, String member) { return 0L; }
	public static boolean zrem(String key, String member) { return false; }
	public static void zincrby(String key, double increment, String member) { }
	public static String hget(String key, String field) { return null; }
	public static String hgetBeta(String key, String field) { return "error"; }
	public static Long zrank(String key, String member) { return null; }
	public static Long zrevrank(String key, String member) { return null; }
	public static double zscore(String key, String member) { return 0; }
	public static long zcard(String key) { return 0; }
	public static void zremrangebyrank(String key, int start, int stop) { }
	public static boolean sismember(String key, String member) { return false; }
	public static void sadd(String key, String member) { }
	public static void srem(String key, String member) { }
	public static Long incr(String key) { return 0L; }
	public static int ttl(String key) { return -2; }
	public static void setex(String key, int seconds, String value) { }
	public static String lpop(String key) { return null; }
	public static Long lrem(String key, long count, String value) { return 0L; }
	public static long llen(String key) { return 0; }
	public static String ping() { return null; }
	public static void emptyQueue(String key) { }
	public static String lpopPiped(String email) { return null; }
	public static void pipedRpush(Array<String> keys, String value) { }
	public static Object[] getRanks(String key, String member) { return new Object[] { -1L, 0.0 }; }

	public static String getProfile(String email) { return null; }
	public static void updateProfile(String email, String json) { }
	public static ProfileExtraData getProfileExtraData(String key) { return null; }
	public static void saveProfileExtraData(ProfileExtraData data, String key) { }

	public static TournamentData getTournament(String key) { return null; }
	public static boolean incrFieldsTournament(String key, Array<String> fields) { return false; }
	public static boolean updateDrawRoundTournament(TournamentData data, String key) { return false; }
	public static void updateRoundTournament(TournamentData data, String key) { }
	public static void saveTournament(TournamentData data, String key) { }
	public static ArrayList<User> getTournamentRanking() { return new ArrayList<User>(); }

	public static ArrayList<User> getCompleteRanking(String key) { return new ArrayList<User>(); }
	public static ArrayList<User> getOrderedRanking() { return new ArrayList<User>(); }
	public static ArrayList<Pair> get22Ranking(String key) { return new ArrayList<Pair>(); }
	public static ArrayList<Pair> getPlayer22Ranking(String key) { return new ArrayList<Pair>(); }
	public static Long[] getMultiplayerMenuData() { return new Long[] { 0L, 0L, 0L }; }
	public static User getLastPlayerInWaitingList(String key) { return null; }
	public static ArrayList<User> getUsersList(String key, boolean withoutProfiles) { return new ArrayList<User>(); }
	public static ArrayList<User> getOrderedFriends(String key) { return new ArrayList<User>(); }
	public static ArrayList<User> getFacebookUsers(ArrayList<User> fbFriends) { return new ArrayList<User>(); }
	public static boolean addFriend(String email, String friendEmail) { return false; }
	public static void removeFriend(String email, String friendEmail) { }
	public static ArrayList<String> checkGlobalChat(String email) { return new ArrayList<String>(); }
	public static ArrayList<String> checkFriendsTournyChat(String key, String email) { return new ArrayList<String>(); }
	public static void updateUsersStateSet(ArrayList<User> users, String key) { }

	public static FriendsTourny getFriendsTourny(String key) { return null; }
	public static ArrayList<FriendsTourny> getAllFriendsTournaments(String email) { return new ArrayList<FriendsTourny>(); }
	public static boolean createFriendsTourny(FriendsTourny tourny) { return false; }
	public static boolean updateFriendsTourny(FriendsTourny tourny, boolean durationChanged) { return false; }
	public static void abandonFriendsTourny(FriendsTourny tourny, String email, boolean delete) { }
	public static void removeFromTourny(String email, FriendsTourny tourny) { }
	public static void addMatchToFriendsTourny(FriendsTourny tourny, FriendsTourny.MatchData match) { }
	public static ArrayList<Integer> getTtls(ArrayList<FriendsTourny> tournys) { return new ArrayList<Integer>(); }

	public static PrizeTourny getPrizeTourny(String key) { return null; }
	public static boolean savePrizeTourny(PrizeTourny tourny) { return false; }
	public static void updatePrizeTournyAttribute(String key, String field, String value) { }
	public static ArrayList<PrizeTourny> getTorunamentRanking() { return new ArrayList<PrizeTourny>(); }

	public static void createTableGame(Callback<Object> callback, TableGame tableGame) { callback.onCallback(null); }
	public static void getAllTableGames(Callback<Object> tablesCallback, Callback<Object> messagesCallback, String email) { tablesCallback.onCallback(null); }
	public static boolean deleteTableGame(TableGame tableGame) { return false; }
	public static boolean deleteTableGame(String key) { return false; }
}
