package com.lordalin.truco.services;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.lordalin.shot.Shot;
import com.lordalin.shot.ShotMap;
import com.lordalin.truco.enums.TournamentRound;
import com.lordalin.truco.model.FriendsTourny;
import com.lordalin.truco.model.Pair;
import com.lordalin.truco.model.PrizeTourny;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.ProfileExtraData;
import com.lordalin.truco.model.TableGame;
import com.lordalin.truco.model.TournamentData;
import com.lordalin.truco.model.User;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.Tools;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.Tuple;

/**
 * The game's access to its online data on Redis (profiles, rankings, friends, message queues,
 * tournaments, 2v2 tables), and the holder of the Shot client used during a match.
 *
 * Every member borrows a connection from one pool and answers a neutral value on an error, since
 * the callers catch nothing. The servers come from settings, each a Java system property or else
 * an environment variable: redis.host / REDIS_HOST (127.0.0.1), redis.port / REDIS_PORT (6379),
 * redis.db / REDIS_DB (0), shot.url / SHOT_URL (none: no Shot client) and shot.secret /
 * SHOT_SECRET.
 */
public class JedisService {

	/** How many entries the ranking lists and the chat views read. */
	private static final int RANKING_SIZE = 100;
	/**
	 * Chat views read the last 50 messages; each read first trims the list to its last 200.
	 */
	private static final int CHAT_SIZE = 50;
	private static final int CHAT_KEPT = 200;

	private static final String TABLES_KEY = "table_games_shotlib";
	private static final String TABLES_ID_KEY = "table_game_shotlib_id";
	private static final String FRIENDS_TOURNY_ID_KEY = "friends_tourny_id";
	private static final String FRIENDS_TOURNYS_PREFIX = "friends_tournys_";

	private static JedisService instance;
	private static JedisPool pool;
	private static String poolSettings;
	/**
	 * The profile email the current Shot client was made for. A different email gets a new client.
	 */
	private static String shotEmail;

	public static ShotMap shot;
	/** True while a message is being sent through Redis; the gameplay waits on it. */
	public static volatile boolean isSendingMessage;

	/**
	 * Makes the pool from the settings and, once a profile email is known and a Shot server is
	 * set, the Shot client for that email, connected. Calling it again keeps what did not change.
	 */
	public static synchronized JedisService instance() {
		if (instance == null) {
			instance = new JedisService();
		}
		// The pool is checked on every call, so changed settings take effect here.
		pool();

		String url = setting("shot.url", "SHOT_URL", "");
		String email = null;
		try {
			// If the profile lookup fails, email stays null and no Shot client is made.
			Profile p = Profile.getProfile();
			if (p != null) {
				email = p.emailId;
			}
		} catch (Exception e) {
			LogUtil.i(e);
		}
		// No client without a Shot URL or for the default profile email. The same email keeps the
		// client it has.
		if (url.length() > 0 && email != null && email.length() > 0 && !"default@truco.com".equals(email)
				&& !email.equals(shotEmail)) {
			try {
				ShotMap newShot = new ShotMap(url, email, setting("shot.secret", "SHOT_SECRET", ""));
				newShot.onConnect(new Shot.Callback() {
					@Override
					public void call(JsonValue result) {
						LogUtil.i("Shot connected");
					}
				});
				// The old client is disconnected only after the new one is built, so a bad URL
				// leaves the old one in place.
				if (shot != null) {
					shot.disconnect();
				}
				shot = newShot;
				shotEmail = email;
				shot.connect();
			} catch (URISyntaxException e) {
				LogUtil.e(e);
			}
		}
		return instance;
	}

	/** The Shot client exists (it may be disconnected for now). */
	public static boolean isShotAvailable() {
		return shot != null;
	}

	public static boolean isShotConnected() {
		return shot != null && shot.isConnected();
	}

	private static String setting(String property, String env, String def) {
		// A system property wins over an environment variable. An empty value still counts as set.
		String value = System.getProperty(property);
		if (value == null) {
			value = System.getenv(env);
		}
		return value == null ? def : value;
	}

	private static synchronized JedisPool pool() {
		String host = setting("redis.host", "REDIS_HOST", "127.0.0.1");
		// A non-numeric port or db makes parseInt throw. instance() passes that on; the commands
		// log it and return their neutral value.
		int port = Integer.parseInt(setting("redis.port", "REDIS_PORT", "6379"));
		int db = Integer.parseInt(setting("redis.db", "REDIS_DB", "0"));
		String settings = host + ":" + port + "/" + db;
		if (pool == null || !settings.equals(poolSettings)) {
			if (pool != null) {
				pool.close();
			}
			JedisPoolConfig config = new JedisPoolConfig();
			// At most 16 connections at once, with a 3000 ms timeout, no password, and the
			// configured db.
			config.setMaxTotal(16);
			pool = new JedisPool(config, host, port, 3000, null, db);
			poolSettings = settings;
		}
		return pool;
	}

	private static Jedis jedis() {
		return pool().getResource();
	}

	/* ================== plain commands ================== */

	public static Long rpush(String key, String value) {
		// The resource is inside the try, so a failure to get a connection is caught too, and the
		// connection always returns to the pool.
		try (Jedis j = jedis()) {
			return j.rpush(key, value);
		} catch (Exception e) {
			LogUtil.e(e);
			return 0L;
		}
	}

	public static Long zadd(String key, double score, String member) {
		try (Jedis j = jedis()) {
			return j.zadd(key, score, member);
		} catch (Exception e) {
			LogUtil.e(e);
			return 0L;
		}
	}

	/** True when the member was there and is removed. */
	public static boolean zrem(String key, String member) {
		try (Jedis j = jedis()) {
			// ZREM counts removed members; with one member that is 0 or 1.
			return j.zrem(key, member) == 1;
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
	}

	public static void zincrby(String key, double increment, String member) {
		try (Jedis j = jedis()) {
			j.zincrby(key, increment, member);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	public static String hget(String key, String field) {
		try (Jedis j = jedis()) {
			return j.hget(key, field);
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}

	/** As hget, but "error" when the server cannot be reached, so a missing field is told apart. */
	public static String hgetBeta(String key, String field) {
		try (Jedis j = jedis()) {
			return j.hget(key, field);
		} catch (Exception e) {
			LogUtil.e(e);
			return "error";
		}
	}

	/** Null when the member is not in the set. */
	public static Long zrank(String key, String member) {
		try (Jedis j = jedis()) {
			return j.zrank(key, member);
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}

	/** 0-based position from the highest score; null when the member is not in the set. */
	public static Long zrevrank(String key, String member) {
		try (Jedis j = jedis()) {
			return j.zrevrank(key, member);
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}

	/** 0 when the member is not in the set. */
	public static double zscore(String key, String member) {
		try (Jedis j = jedis()) {
			Double score = j.zscore(key, member);
			// A missing member and a score of 0 look the same here.
			return score == null ? 0 : score;
		} catch (Exception e) {
			LogUtil.e(e);
			return 0;
		}
	}

	public static long zcard(String key) {
		try (Jedis j = jedis()) {
			return j.zcard(key);
		} catch (Exception e) {
			LogUtil.e(e);
			return 0;
		}
	}

	public static void zremrangebyrank(String key, int start, int stop) {
		try (Jedis j = jedis()) {
			j.zremrangeByRank(key, start, stop);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	public static boolean sismember(String key, String member) {
		try (Jedis j = jedis()) {
			return j.sismember(key, member);
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
	}

	public static void sadd(String key, String member) {
		try (Jedis j = jedis()) {
			j.sadd(key, member);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	public static void srem(String key, String member) {
		try (Jedis j = jedis()) {
			j.srem(key, member);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/** 0 on an error. */
	public static Long incr(String key) {
		try (Jedis j = jedis()) {
			return j.incr(key);
		} catch (Exception e) {
			LogUtil.e(e);
			return 0L;
		}
	}

	/** Seconds left; -2 when there is no such key, -1 when it does not expire. */
	public static int ttl(String key) {
		try (Jedis j = jedis()) {
			// Narrowed to int.
			return j.ttl(key).intValue();
		} catch (Exception e) {
			LogUtil.e(e);
			return -2;
		}
	}

	public static void setex(String key, int seconds, String value) {
		try (Jedis j = jedis()) {
			j.setex(key, seconds, value);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	public static String lpop(String key) {
		try (Jedis j = jedis()) {
			return j.lpop(key);
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}

	public static Long lrem(String key, long count, String value) {
		try (Jedis j = jedis()) {
			return j.lrem(key, count, value);
		} catch (Exception e) {
			LogUtil.e(e);
			return 0L;
		}
	}

	public static long llen(String key) {
		try (Jedis j = jedis()) {
			return j.llen(key);
		} catch (Exception e) {
			LogUtil.e(e);
			return 0;
		}
	}

	/** "PONG", or null when the server cannot be reached. */
	public static String ping() {
		try (Jedis j = jedis()) {
			return j.ping();
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}

	public static void emptyQueue(String key) {
		try (Jedis j = jedis()) {
			j.del(key);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/** Pops the next message of the user's inbox (queue_<email>); null when there is none. */
	public static String lpopPiped(String email) {
		try (Jedis j = jedis()) {
			return j.lpop("queue_" + email);
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}

	/** Pushes one message to every key in one round trip. */
	public static void pipedRpush(Array<String> keys, String value) {
		try (Jedis j = jedis()) {
			Pipeline p = j.pipelined();
			for (String key : keys) {
				p.rpush(key, value);
			}
			// The queued pushes are sent at sync; none reach the server before it.
			p.sync();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/** {Long rank from the top (0-based), Double score}; {-1L, 0.0} when the member is absent. */
	public static Object[] getRanks(String key, String member) {
		Long rank = -1L;
		Double score = 0.0;
		try (Jedis j = jedis()) {
			Pipeline p = j.pipelined();
			Response<Long> r = p.zrevrank(key, member);
			Response<Double> s = p.zscore(key, member);
			p.sync();
			// Rank and score are read in one round trip. The score is taken only when the rank
			// shows the member is there.
			if (r.get() != null) {
				rank = r.get();
				score = s.get();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return new Object[] { rank, score };
	}

	/* ================== profiles ================== */

	public static String getProfile(String email) {
		return hget("profile", email);
	}

	public static void updateProfile(String email, String json) {
		try (Jedis j = jedis()) {
			j.hset("profile", email, json);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/** Null when the player has none yet. */
	public static ProfileExtraData getProfileExtraData(String key) {
		try (Jedis j = jedis()) {
			Map<String, String> hash = j.hgetAll(key);
			// HGETALL of a missing key gives an empty map, read as no data.
			if (hash == null || hash.isEmpty()) {
				return null;
			}
			ProfileExtraData data = new ProfileExtraData();
			data.partner = toInt(hash.get("partner"));
			// Volatility keeps its fraction; the other fields go through toInt.
			data.volatility = hash.get("volatility") == null ? 0 : Double.parseDouble(hash.get("volatility"));
			data.deviation = toInt(hash.get("deviation"));
			data.glicko = toInt(hash.get("glicko"));
			data.pointsFragata = toInt(hash.get("pointsFragata"));
			return data;
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}

	public static void saveProfileExtraData(ProfileExtraData data, String key) {
		try (Jedis j = jedis()) {
			Map<String, String> hash = new HashMap<String, String>();
			hash.put("partner", String.valueOf(data.partner));
			hash.put("volatility", String.valueOf(data.volatility));
			hash.put("deviation", String.valueOf(data.deviation));
			hash.put("glicko", String.valueOf(data.glicko));
			hash.put("pointsFragata", String.valueOf(data.pointsFragata));
			j.hmset(key, hash);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	private static int toInt(String value) {
		// Takes "3" and "3.0" alike, and the fraction is cut, e.g. "2.9" gives 2. Null or empty
		// gives 0.
		return value == null || value.length() == 0 ? 0 : (int) Double.parseDouble(value);
	}

	/** The profiles of the given emails, in order; null for an email without one. */
	private static List<Profile> getProfiles(Jedis j, List<String> emails) {
		List<Profile> profiles = new ArrayList<Profile>();
		// HMGET needs at least one field, so an empty list returns before the call.
		if (emails.isEmpty()) {
			return profiles;
		}
		// One HMGET for all the emails. Answers come in request order, with null for a missing
		// field.
		List<String> jsons = j.hmget("profile", emails.toArray(new String[emails.size()]));
		for (String json : jsons) {
			profiles.add(json == null ? null : Profile.toProfile(json));
		}
		return profiles;
	}

	private static User toUser(Profile profile) {
		User user = new User(profile.facebookId);
		user.profile = profile;
		return user;
	}

	/** Users with profiles for the members of a sorted set, in the given order; scores alongside. */
	private static ArrayList<User> getUsers(Jedis j, Set<Tuple> members, List<Double> scores) {
		List<String> emails = new ArrayList<String>();
		for (Tuple t : members) {
			emails.add(t.getElement());
		}
		List<Profile> profiles = getProfiles(j, emails);
		ArrayList<User> users = new ArrayList<User>();
		// profiles follow the first loop's order, so both loops over members must iterate the same
		// way.
		int i = 0;
		for (Tuple t : members) {
			Profile p = profiles.get(i++);
			if (p != null) {
				users.add(toUser(p));
				// A score is added only for a kept user, so scores.get(i) matches users.get(i).
				if (scores != null) {
					scores.add(t.getScore());
				}
			}
		}
		return users;
	}

	/* ================== public tournament ================== */

	/**
	 * The player's public tournament. A player who has none yet gets a new one at NO_START; null
	 * only on an error.
	 */
	public static TournamentData getTournament(String key) {
		try (Jedis j = jedis()) {
			Map<String, String> hash = j.hgetAll(key);
			TournamentData data = new TournamentData();
			// A missing hash or field starts at NO_START. An unknown round name throws, and the
			// method returns null.
			data.currentRound = TournamentRound.NO_START;
			if (hash.get("currentRound") != null) {
				data.currentRound = TournamentRound.valueOf(hash.get("currentRound"));
			}
			data.played = toInt(hash.get("played"));
			data.wins = toInt(hash.get("wins"));
			data.finals = toInt(hash.get("finals"));
			data.semifinals = toInt(hash.get("semifinals"));
			data.quarterfinals = toInt(hash.get("quarterfinals"));
			String draw = hash.get("draw");
			if (draw != null && draw.length() > 0) {
				List<String> emails = new ArrayList<String>();
				// The draw is the comma-joined list from joinDraw. drawUsers skips emails without
				// a profile, so it may be shorter than draw.
				for (String email : draw.split(",")) {
					data.draw.add(email);
					emails.add(email);
				}
				for (Profile p : getProfiles(j, emails)) {
					if (p != null) {
						data.drawUsers.add(toUser(p));
					}
				}
			}
			return data;
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}

	public static boolean incrFieldsTournament(String key, Array<String> fields) {
		try (Jedis j = jedis()) {
			Pipeline p = j.pipelined();
			for (String field : fields) {
				// Each field goes up by 1; a field named twice goes up twice.
				p.hincrBy(key, field, 1);
			}
			p.sync();
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
	}

	public static boolean updateDrawRoundTournament(TournamentData data, String key) {
		try (Jedis j = jedis()) {
			Map<String, String> hash = new HashMap<String, String>();
			hash.put("currentRound", data.currentRound.name());
			hash.put("draw", joinDraw(data));
			// Only these two fields change; the counters stay.
			j.hmset(key, hash);
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
	}

	public static void updateRoundTournament(TournamentData data, String key) {
		try (Jedis j = jedis()) {
			j.hset(key, "currentRound", data.currentRound.name());
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	public static void saveTournament(TournamentData data, String key) {
		try (Jedis j = jedis()) {
			Map<String, String> hash = new HashMap<String, String>();
			hash.put("currentRound", data.currentRound.name());
			hash.put("played", String.valueOf(data.played));
			hash.put("wins", String.valueOf(data.wins));
			hash.put("finals", String.valueOf(data.finals));
			hash.put("semifinals", String.valueOf(data.semifinals));
			hash.put("quarterfinals", String.valueOf(data.quarterfinals));
			hash.put("draw", joinDraw(data));
			j.hmset(key, hash);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	private static String joinDraw(TournamentData data) {
		StringBuilder sb = new StringBuilder();
		if (data.draw != null) {
			// Emails must not hold commas, since getTournament splits on them.
			for (String email : data.draw) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(email);
			}
		}
		return sb.toString();
	}

	/** The players with the most titles, each with the count in trophies. */
	public static ArrayList<User> getTournamentRanking() {
		try (Jedis j = jedis()) {
			List<Double> scores = new ArrayList<Double>();
			// Reads ranks 0 to 99. Players without a profile drop out, so fewer users may come
			// back.
			ArrayList<User> users = getUsers(j, j.zrevrangeWithScores(Tools.getTournamentRankString(), 0, RANKING_SIZE - 1), scores);
			for (int i = 0; i < users.size(); i++) {
				users.get(i).trophies = scores.get(i).intValue();
			}
			return users;
		} catch (Exception e) {
			LogUtil.e(e);
			return new ArrayList<User>();
		}
	}

	/* ================== rankings ================== */

	/** The top of a weekly ranking, each user with its points in weeklyPosition. */
	public static ArrayList<User> getCompleteRanking(String key) {
		try (Jedis j = jedis()) {
			List<Double> scores = new ArrayList<Double>();
			ArrayList<User> users = getUsers(j, j.zrevrangeWithScores(key, 0, RANKING_SIZE - 1), scores);
			for (int i = 0; i < users.size(); i++) {
				users.get(i).weeklyPosition = scores.get(i);
			}
			return users;
		} catch (Exception e) {
			LogUtil.e(e);
			return new ArrayList<User>();
		}
	}

	/** The top of the historic ranking. */
	public static ArrayList<User> getOrderedRanking() {
		try (Jedis j = jedis()) {
			return getUsers(j, j.zrevrangeWithScores("ranking", 0, RANKING_SIZE - 1), null);
		} catch (Exception e) {
			LogUtil.e(e);
			return new ArrayList<User>();
		}
	}

	/** The pairs ("emailA/emailB" members) of a 2v2 ranking, best first, with their points. */
	public static ArrayList<Pair> get22Ranking(String key) {
		try (Jedis j = jedis()) {
			Set<Tuple> members = j.zrevrangeWithScores(key, 0, RANKING_SIZE - 1);
			List<String> emails = new ArrayList<String>();
			for (Tuple t : members) {
				// Members not of the form a/b are skipped. rank still counts pairs whose profiles
				// are missing, so shown ranks can skip numbers.
				String[] two = t.getElement().split("/");
				if (two.length == 2) {
					emails.add(two[0]);
					emails.add(two[1]);
				}
			}
			List<Profile> profiles = getProfiles(j, emails);
			ArrayList<Pair> pairs = new ArrayList<Pair>();
			int i = 0;
			int rank = 0;
			for (Tuple t : members) {
				if (t.getElement().split("/").length != 2) {
					continue;
				}
				// Two profiles per pair, taken in the order the emails were added.
				Profile one = profiles.get(i++);
				Profile two = profiles.get(i++);
				rank++;
				if (one == null || two == null) {
					continue;
				}
				Pair pair = new Pair();
				pair.playerOne = toUser(one);
				pair.playerTwo = toUser(two);
				pair.points = (int) t.getScore();
				pair.rank = rank;
				pairs.add(pair);
			}
			return pairs;
		} catch (Exception e) {
			LogUtil.e(e);
			return new ArrayList<Pair>();
		}
	}

	/**
	 * A player's own pairs as get22Ranking reads them, each with its rank (from 1) in
	 * ranking_pairs: the better of the pair's two key orders.
	 */
	public static ArrayList<Pair> getPlayer22Ranking(String key) {
		ArrayList<Pair> pairs = get22Ranking(key);
		try (Jedis j = jedis()) {
			Pipeline p = j.pipelined();
			List<Response<Long>> ranks = new ArrayList<Response<Long>>();
			for (Pair pair : pairs) {
				ranks.add(p.zrevrank("ranking_pairs", pair.getKey()));
				ranks.add(p.zrevrank("ranking_pairs", pair.getInvertedKey()));
			}
			p.sync();
			for (int i = 0; i < pairs.size(); i++) {
				Long one = ranks.get(2 * i).get(), two = ranks.get(2 * i + 1).get();
				// The lower rank is better, and either order may be missing. Example: 4 and 2 give
				// 2, shown as rank 3.
				Long best = one == null || (two != null && two < one) ? two : one;
				if (best != null) {
					pairs.get(i).rank = (int) (best + 1);
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return pairs;
	}

	/** [0]: players in the 1v1 lobby; [1]: players connected; [2]: players in a match. */
	public static Long[] getMultiplayerMenuData() {
		try (Jedis j = jedis()) {
			String lobby = "waiting_shot_b";
			try {
				// The lobby key may be saved in the PREFS_TRUCO preferences. The default is kept
				// when none is saved or reading them fails.
				lobby = Gdx.app.getPreferences("PREFS_TRUCO").getString("lobby", lobby);
			} catch (Exception e) {
				LogUtil.i(e);
			}
			Pipeline p = j.pipelined();
			Response<Long> waiting = p.zcard(lobby);
			Response<Long> connected = p.zcard("new_connected");
			Response<Long> playing = p.zcard("playing");
			p.sync();
			return new Long[] { waiting.get(), connected.get(), playing.get() };
		} catch (Exception e) {
			LogUtil.e(e);
			return new Long[] { 0L, 0L, 0L };
		}
	}

	/* ================== lobby, chat and friends ================== */

	/** The player who entered the lobby first, or null when it is empty. */
	public static User getLastPlayerInWaitingList(String key) {
		try (Jedis j = jedis()) {
			// Reads only the lowest score; the result is null when that member has no profile.
			ArrayList<User> users = getUsers(j, j.zrangeWithScores(key, 0, 0), null);
			return users.isEmpty() ? null : users.get(0);
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}

	/** The members of a sorted set with their profiles, in the order they entered. */
	public static ArrayList<User> getUsersList(String key, boolean withoutProfiles) {
		try (Jedis j = jedis()) {
			return getUsers(j, j.zrangeWithScores(key, 0, -1), null);
		} catch (Exception e) {
			LogUtil.e(e);
			return new ArrayList<User>();
		}
	}

	/** The friends in friends_<email>, ordered by name. */
	public static ArrayList<User> getOrderedFriends(String key) {
		ArrayList<User> users;
		try (Jedis j = jedis()) {
			users = getUsers(j, j.zrangeWithScores(key, 0, -1), null);
		} catch (Exception e) {
			LogUtil.e(e);
			return new ArrayList<User>();
		}
		Collections.sort(users, new Comparator<User>() {
			@Override
			public int compare(User a, User b) {
				// A missing name sorts as empty, so it comes first.
				String na = a.profile.name == null ? "" : a.profile.name;
				String nb = b.profile.name == null ? "" : b.profile.name;
				return na.compareToIgnoreCase(nb);
			}
		});
		return users;
	}

	/** The Facebook friends who play, each with the profile saved under <facebookId>@facebook.com. */
	public static ArrayList<User> getFacebookUsers(ArrayList<User> fbFriends) {
		ArrayList<User> users = new ArrayList<User>();
		try (Jedis j = jedis()) {
			List<String> emails = new ArrayList<String>();
			for (User u : fbFriends) {
				emails.add(u.facebookId + "@facebook.com");
			}
			List<Profile> profiles = getProfiles(j, emails);
			// profiles follow fbFriends' order. Friends without a profile are left out.
			for (int i = 0; i < fbFriends.size(); i++) {
				if (profiles.get(i) != null) {
					User u = fbFriends.get(i);
					u.profile = profiles.get(i);
					users.add(u);
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return users;
	}

	/** Makes the two players friends of each other. */
	public static boolean addFriend(String email, String friendEmail) {
		try (Jedis j = jedis()) {
			// Both sides get the same time as score. MULTI/EXEC applies both adds together.
			long now = System.currentTimeMillis();
			Transaction t = j.multi();
			t.zadd("friends_" + email, now, friendEmail);
			t.zadd("friends_" + friendEmail, now, email);
			t.exec();
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
	}

	public static void removeFriend(String email, String friendEmail) {
		try (Jedis j = jedis()) {
			Transaction t = j.multi();
			t.zrem("friends_" + email, friendEmail);
			t.zrem("friends_" + friendEmail, email);
			t.exec();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/** The latest messages of the global chat, oldest first; older ones are dropped. */
	public static ArrayList<String> checkGlobalChat(String email) {
		return lastMessages("chat_global");
	}

	public static ArrayList<String> checkFriendsTournyChat(String key, String email) {
		return lastMessages("chat_ft_" + key);
	}

	private static ArrayList<String> lastMessages(String key) {
		try (Jedis j = jedis()) {
			Pipeline p = j.pipelined();
			// Trimming before reading keeps at most 200 messages stored. The read returns up to
			// the last 50, oldest first, and an empty list for a missing key.
			p.ltrim(key, -CHAT_KEPT, -1);
			Response<List<String>> messages = p.lrange(key, -CHAT_SIZE, -1);
			p.sync();
			return new ArrayList<String>(messages.get());
		} catch (Exception e) {
			LogUtil.e(e);
			return new ArrayList<String>();
		}
	}

	/** Marks each user connected (key new_connected) or playing (key playing) by the set. */
	public static void updateUsersStateSet(ArrayList<User> users, String key) {
		try (Jedis j = jedis()) {
			Pipeline p = j.pipelined();
			List<Response<Double>> scores = new ArrayList<Response<Double>>();
			for (User u : users) {
				scores.add(p.zscore(key, u.profile.emailId));
			}
			p.sync();
			for (int i = 0; i < users.size(); i++) {
				boolean in = scores.get(i).get() != null;
				// Any key other than playing sets connected.
				if ("playing".equals(key)) {
					users.get(i).playing = in;
				} else {
					users.get(i).connected = in;
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/* ================== friends tournaments ================== */

	/*
	 * A friends tourny is stored as JSON at friends_tourny_<id>; its users as email, alive and
	 * admin (their profiles are read fresh), and every player keeps the tourny keys in the set
	 * friends_tournys_<email>.
	 */

	private static String toJson(FriendsTourny t) {
		JsonArray users = new JsonArray();
		for (User u : t.users) {
			// Only email, alive and admin are stored per user; toFriendsTourny loads the profiles
			// again.
			users.add(new JsonObject().add("email", u.profile.emailId).add("alive", u.alive).add("admin", u.admin));
		}
		JsonArray matches = new JsonArray();
		if (t.matches != null) {
			for (FriendsTourny.MatchData m : t.matches) {
				matches.add(new JsonObject().add("userOne", m.userOne).add("userTwo", m.userTwo)
						.add("ptsOne", m.ptsOne).add("ptsTwo", m.ptsTwo));
			}
		}
		JsonObject o = new JsonObject().add("id", t.id).add("creationDate", t.creationDate).add("endDate", t.endDate)
				.add("name", t.name).add("description", t.description).add("duration", t.duration)
				.add("withFlor", t.withFlor).add("toThirty", t.toThirty).add("admin", t.admin)
				.add("winner", t.winner).add("hasEnded", t.hasEnded).add("users", users).add("matches", matches);
		return o.toString();
	}

	private static FriendsTourny toFriendsTourny(Jedis j, String json) {
		JsonObject o = Json.parse(json).asObject();
		FriendsTourny t = new FriendsTourny();
		t.id = o.getLong("id", 0);
		t.creationDate = o.getLong("creationDate", 0);
		t.endDate = o.getLong("endDate", 0);
		t.name = string(o, "name");
		t.description = string(o, "description");
		t.duration = o.getInt("duration", 0);
		t.withFlor = o.getBoolean("withFlor", false);
		t.toThirty = o.getBoolean("toThirty", false);
		t.admin = string(o, "admin");
		t.winner = string(o, "winner");
		t.hasEnded = o.getBoolean("hasEnded", false);
		t.users = new ArrayList<User>();
		List<String> emails = new ArrayList<String>();
		// users and matches must be present: a JSON without them throws, which goes to the
		// caller's catch.
		JsonArray users = o.get("users").asArray();
		for (JsonValue u : users) {
			emails.add(u.asObject().getString("email", ""));
		}
		List<Profile> profiles = getProfiles(j, emails);
		for (int i = 0; i < emails.size(); i++) {
			Profile p = profiles.get(i);
			// A user whose profile is gone still shows, with the email as the name.
			if (p == null) {
				p = new Profile();
				p.emailId = emails.get(i);
				p.name = emails.get(i);
			}
			User user = toUser(p);
			// alive defaults to true and admin to false.
			user.alive = users.get(i).asObject().getBoolean("alive", true);
			user.admin = users.get(i).asObject().getBoolean("admin", false);
			t.users.add(user);
		}
		t.matches = new ArrayList<FriendsTourny.MatchData>();
		for (JsonValue v : o.get("matches").asArray()) {
			JsonObject m = v.asObject();
			FriendsTourny.MatchData d = new FriendsTourny.MatchData();
			d.userOne = string(m, "userOne");
			d.userTwo = string(m, "userTwo");
			d.ptsOne = m.getInt("ptsOne", 0);
			d.ptsTwo = m.getInt("ptsTwo", 0);
			t.matches.add(d);
		}
		return t;
	}

	private static String string(JsonObject o, String name) {
		JsonValue v = o.get(name);
		return v == null || v.isNull() ? null : v.asString();
	}

	public static FriendsTourny getFriendsTourny(String key) {
		try (Jedis j = jedis()) {
			String json = j.get(key);
			return json == null ? null : toFriendsTourny(j, json);
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}

	/** The player's tournaments; one the player has left shows as ended for the player. */
	public static ArrayList<FriendsTourny> getAllFriendsTournaments(String email) {
		ArrayList<FriendsTourny> tournys = new ArrayList<FriendsTourny>();
		try (Jedis j = jedis()) {
			for (String key : j.smembers(FRIENDS_TOURNYS_PREFIX + email)) {
				String json = j.get(key);
				if (json == null) {
					// A key whose tourny is gone is dropped from the player's set as it is read.
					j.srem(FRIENDS_TOURNYS_PREFIX + email, key);
					continue;
				}
				FriendsTourny t = toFriendsTourny(j, json);
				User me = t.getUser(email);
				t.hasEndedForYou = me != null && !me.alive;
				tournys.add(t);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return tournys;
	}

	/** Gives the tourny an id and its dates, saves it, and lists it for every player. */
	public static boolean createFriendsTourny(FriendsTourny tourny) {
		try (Jedis j = jedis()) {
			// INCR gives a new id each time: 1 for the first tourny.
			tourny.id = j.incr(FRIENDS_TOURNY_ID_KEY);
			tourny.creationDate = System.currentTimeMillis();
			// The L keeps the day-to-millisecond product in long; as an int it would overflow past
			// 24 days. Example: 7 days end 604800000 ms after creation.
			tourny.endDate = tourny.creationDate + tourny.duration * 86400000L;
			if (tourny.matches == null) {
				tourny.matches = new ArrayList<FriendsTourny.MatchData>();
			}
			for (User u : tourny.users) {
				u.alive = true;
				// With several admins, the last one in the list is saved.
				if (u.admin) {
					tourny.admin = u.profile.emailId;
				}
			}
			Transaction t = j.multi();
			t.set(tourny.getKey(), toJson(tourny));
			for (User u : tourny.users) {
				t.sadd(FRIENDS_TOURNYS_PREFIX + u.profile.emailId, tourny.getKey());
			}
			// This key only counts down the tourny's time (7 days = 604800 s); getTtls reads it.
			t.setex("ft_expire_" + tourny.getKey(), tourny.duration * 86400, "1");
			t.exec();
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
	}

	/**
	 * Saves an edited tourny: players added are listed (and play), players taken out are unlisted,
	 * and a new duration counts again from now.
	 */
	public static boolean updateFriendsTourny(FriendsTourny tourny, boolean durationChanged) {
		try (Jedis j = jedis()) {
			Set<String> before = new HashSet<String>();
			String old = j.get(tourny.getKey());
			if (old != null) {
				for (JsonValue u : Json.parse(old).asObject().get("users").asArray()) {
					before.add(u.asObject().getString("email", ""));
				}
			}
			Set<String> now = new HashSet<String>();
			for (User u : tourny.users) {
				now.add(u.profile.emailId);
				if (!before.contains(u.profile.emailId)) {
					// Only newcomers are set alive; players already in keep their state.
					u.alive = true;
				}
			}
			if (durationChanged) {
				// The new end counts from now, not from creation.
				tourny.endDate = System.currentTimeMillis() + tourny.duration * 86400000L;
			}
			Transaction t = j.multi();
			t.set(tourny.getKey(), toJson(tourny));
			for (String email : now) {
				t.sadd(FRIENDS_TOURNYS_PREFIX + email, tourny.getKey());
			}
			for (String email : before) {
				if (!now.contains(email)) {
					t.srem(FRIENDS_TOURNYS_PREFIX + email, tourny.getKey());
				}
			}
			// The expiry key is reset only with a new duration, so its countdown matches endDate.
			if (durationChanged) {
				t.setex("ft_expire_" + tourny.getKey(), tourny.duration * 86400, "1");
			}
			t.exec();
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
	}

	/** Leaves the tourny (the player stops playing in it), or with delete takes it off the list. */
	public static void abandonFriendsTourny(FriendsTourny tourny, String email, boolean delete) {
		if (delete) {
			removeFromTourny(email, tourny);
			return;
		}
		// Leaving keeps the tourny listed for the player with alive false, so it shows as ended
		// for them.
		updateTourny(tourny.getKey(), email, null);
	}

	public static void removeFromTourny(String email, FriendsTourny tourny) {
		try (Jedis j = jedis()) {
			j.srem(FRIENDS_TOURNYS_PREFIX + email, tourny.getKey());
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/** Adds a played match to the stored tourny (and to the given copy). */
	public static void addMatchToFriendsTourny(FriendsTourny tourny, FriendsTourny.MatchData match) {
		if (tourny.matches == null) {
			tourny.matches = new ArrayList<FriendsTourny.MatchData>();
		}
		tourny.matches.add(match);
		// The copy already has the match; the stored tourny gets it through updateTourny.
		updateTourny(tourny.getKey(), null, match);
	}

	/**
	 * Changes the stored tourny under WATCH, retrying when another player changed it meanwhile:
	 * marks a player as gone, or adds a match.
	 */
	private static void updateTourny(String key, String leavingEmail, FriendsTourny.MatchData match) {
		try (Jedis j = jedis()) {
			// At most 10 tries; if all of them meet a concurrent change, the change is not saved.
			for (int attempt = 0; attempt < 10; attempt++) {
				// WATCH makes EXEC return null if the key changes after this point. The read and
				// the edit then repeat on the fresh value.
				j.watch(key);
				String json = j.get(key);
				if (json == null) {
					// No stored tourny: nothing to change.
					j.unwatch();
					return;
				}
				JsonObject o = Json.parse(json).asObject();
				if (leavingEmail != null) {
					for (JsonValue u : o.get("users").asArray()) {
						if (leavingEmail.equals(u.asObject().getString("email", ""))) {
							u.asObject().set("alive", false);
						}
					}
				}
				if (match != null) {
					o.get("matches").asArray().add(new JsonObject().add("userOne", match.userOne).add("userTwo", match.userTwo)
							.add("ptsOne", match.ptsOne).add("ptsTwo", match.ptsTwo));
				}
				Transaction t = j.multi();
				t.set(key, o.toString());
				if (t.exec() != null) {
					return;
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/** Seconds left for each tourny, in list order (-2 once it is over). */
	public static ArrayList<Integer> getTtls(ArrayList<FriendsTourny> tournys) {
		ArrayList<Integer> ttls = new ArrayList<Integer>();
		try (Jedis j = jedis()) {
			Pipeline p = j.pipelined();
			List<Response<Long>> responses = new ArrayList<Response<Long>>();
			for (FriendsTourny t : tournys) {
				responses.add(p.ttl("ft_expire_" + t.getKey()));
			}
			p.sync();
			for (Response<Long> r : responses) {
				// TTL gives -2 for a key that is gone, i.e. a tourny whose time is over.
				ttls.add(r.get().intValue());
			}
		} catch (Exception e) {
			LogUtil.e(e);
			// On an error every entry is -2, so the list still has one value per tourny.
			ttls.clear();
			for (int i = 0; i < tournys.size(); i++) {
				ttls.add(-2);
			}
		}
		return ttls;
	}

	/* ================== prize tournament ================== */

	/** The registration at prize_tourny_quarantine<email>; null when there is none. */
	public static PrizeTourny getPrizeTourny(String key) {
		try (Jedis j = jedis()) {
			return toPrizeTourny(j.hgetAll(key));
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}

	private static PrizeTourny toPrizeTourny(Map<String, String> hash) {
		if (hash == null || hash.isEmpty()) {
			return null;
		}
		PrizeTourny t = new PrizeTourny();
		t.name = hash.get("name");
		t.email = hash.get("email");
		t.dni = hash.get("dni");
		t.points = toInt(hash.get("points"));
		t.won = toInt(hash.get("won"));
		t.played = toInt(hash.get("played"));
		return t;
	}

	public static boolean savePrizeTourny(PrizeTourny tourny) {
		try (Jedis j = jedis()) {
			Map<String, String> hash = new HashMap<String, String>();
			hash.put("name", tourny.name == null ? "" : tourny.name);
			hash.put("email", tourny.email);
			hash.put("dni", tourny.dni == null ? "" : tourny.dni);
			hash.put("points", String.valueOf(tourny.points));
			hash.put("won", String.valueOf(tourny.won));
			hash.put("played", String.valueOf(tourny.played));
			// The key is the prefix directly followed by the email, the same key getPrizeTourny
			// and the ranking read.
			j.hmset("prize_tourny_quarantine" + tourny.email, hash);
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
	}

	public static void updatePrizeTournyAttribute(String key, String field, String value) {
		try (Jedis j = jedis()) {
			j.hset(key, field, value);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/** The registrations with the most points, best first. */
	public static ArrayList<PrizeTourny> getTorunamentRanking() {
		ArrayList<PrizeTourny> list = new ArrayList<PrizeTourny>();
		try (Jedis j = jedis()) {
			Set<Tuple> members = j.zrevrangeWithScores("prize_tourny_ranking_quarantine", 0, RANKING_SIZE - 1);
			Pipeline p = j.pipelined();
			List<Response<Map<String, String>>> hashes = new ArrayList<Response<Map<String, String>>>();
			for (Tuple t : members) {
				// Ranking members are the emails that follow the hash key prefix.
				hashes.add(p.hgetAll("prize_tourny_quarantine" + t.getElement()));
			}
			p.sync();
			int i = 0;
			for (Tuple t : members) {
				PrizeTourny tourny = toPrizeTourny(hashes.get(i++).get());
				if (tourny != null) {
					// Points come from the ranking score, not from the stored hash.
					tourny.points = (int) t.getScore();
					list.add(tourny);
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return list;
	}

	/* ================== 2v2 tables ================== */

	/*
	 * A table is stored as JSON at table_game_shotlib_<id> and listed in table_games_shotlib; its
	 * seats are the entries "email:seat" of the list flag_shot_table_game_shotlib_<id>, in the
	 * order they were taken.
	 */

	/** Opens a table with its creator in seat 0; calls back with it, or with null on a failure. */
	public static void createTableGame(Callback<Object> callback, TableGame tableGame) {
		TableGame created = null;
		try (Jedis j = jedis()) {
			// With no local profile this throws, and the callback gets null.
			String email = Profile.getProfile().emailId;
			tableGame.id = j.incr(TABLES_ID_KEY);
			JsonArray rejected = new JsonArray();
			if (tableGame.rejectedPlayersEmails != null) {
				for (String e : tableGame.rejectedPlayersEmails) {
					rejected.add(e);
				}
			}
			JsonObject o = new JsonObject().add("id", tableGame.id).add("password", tableGame.password)
					.add("signals", tableGame.signals).add("withFlor", tableGame.withFlor)
					.add("toThirty", tableGame.toThirty).add("totalPlayers", tableGame.totalPlayers)
					.add("rejectedPlayersEmails", rejected);
			Transaction t = j.multi();
			t.set(tableGame.getKey(), o.toString());
			t.sadd(TABLES_KEY, tableGame.getKey());
			// Clearing the seat list first drops any old claims under this key. The creator then
			// takes seat 0.
			t.del("flag_shot_" + tableGame.getKey());
			t.rpush("flag_shot_" + tableGame.getKey(), email + ":0");
			t.exec();
			// Seats are filled from the known claim instead of reading the list again.
			fillSeats(j, tableGame, new ArrayList<String>(Collections.singletonList(email + ":0")));
			created = tableGame;
		} catch (Exception e) {
			LogUtil.e(e);
		}
		// Called exactly once, with null when anything failed.
		callback.onCallback(created);
	}

	/**
	 * Calls back with every open table (or null on an error), then with the next message of the
	 * player's pairs_queue_ (or null).
	 */
	public static void getAllTableGames(Callback<Object> tablesCallback, Callback<Object> messagesCallback, String email) {
		Array<TableGame> tables = null;
		String message = null;
		try (Jedis j = jedis()) {
			// SMEMBERS has no order, so keys are sorted by the number after the last '_'. The
			// lower, older ids come first.
			List<String> keys = new ArrayList<String>(j.smembers(TABLES_KEY));
			Collections.sort(keys, new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					return Long.compare(tableId(a), tableId(b));
				}
			});
			Pipeline p = j.pipelined();
			List<Response<String>> jsons = new ArrayList<Response<String>>();
			List<Response<List<String>>> seats = new ArrayList<Response<List<String>>>();
			for (String key : keys) {
				jsons.add(p.get(key));
				seats.add(p.lrange("flag_shot_" + key, 0, -1));
			}
			// The player's next message is popped in the same round trip.
			Response<String> next = p.lpop("pairs_queue_" + email);
			p.sync();
			message = next.get();
			tables = new Array<TableGame>();
			for (int i = 0; i < keys.size(); i++) {
				String json = jsons.get(i).get();
				if (json == null) {
					// A listed key with no JSON is dropped from the set.
					j.srem(TABLES_KEY, keys.get(i));
					continue;
				}
				JsonObject o = Json.parse(json).asObject();
				TableGame table = new TableGame();
				table.id = o.getLong("id", 0);
				table.password = string(o, "password");
				table.signals = o.getBoolean("signals", false);
				table.withFlor = o.getBoolean("withFlor", false);
				table.toThirty = o.getBoolean("toThirty", false);
				table.totalPlayers = o.getInt("totalPlayers", 4);
				for (JsonValue v : o.get("rejectedPlayersEmails").asArray()) {
					table.rejectedPlayersEmails.add(v.asString());
				}
				fillSeats(j, table, seats.get(i).get());
				tables.add(table);
			}
		} catch (Exception e) {
			LogUtil.e(e);
			// On an error tables is null, but a message already popped is still passed on.
			tables = null;
		}
		// Both callbacks always run, tables first.
		tablesCallback.onCallback(tables);
		messagesCallback.onCallback(message);
	}

	private static long tableId(String key) {
		try {
			// A key without a number after its last '_' sorts as 0.
			return Long.parseLong(key.substring(key.lastIndexOf('_') + 1));
		} catch (Exception e) {
			return 0;
		}
	}

	/** One entry per seat in playersEmails and players: the first claim of each seat, else null. */
	private static void fillSeats(Jedis j, TableGame table, List<String> claims) {
		String[] emails = new String[table.totalPlayers];
		Set<String> seated = new HashSet<String>();
		for (String claim : claims) {
			// The seat is what follows the last ':', so an email holding ':' still splits
			// correctly.
			int colon = claim.lastIndexOf(':');
			if (colon < 0) {
				continue;
			}
			String email = claim.substring(0, colon);
			int seat;
			try {
				seat = Integer.parseInt(claim.substring(colon + 1));
			} catch (NumberFormatException e) {
				continue;
			}
			// The first claim wins. Ignored: a later claim of a taken seat, a second seat for a
			// seated email, or a seat outside 0..totalPlayers-1. Example: [a:0, b:0, a:1, c:1]
			// seats a in 0 and c in 1.
			if (seat >= 0 && seat < emails.length && emails[seat] == null && !seated.contains(email)) {
				emails[seat] = email;
				seated.add(email);
			}
		}
		List<String> present = new ArrayList<String>();
		for (String e : emails) {
			if (e != null) {
				present.add(e);
			}
		}
		// One HMGET for the seated emails; k walks them in seat order.
		List<Profile> profiles = getProfiles(j, present);
		table.playersEmails = new ArrayList<String>();
		table.players = new ArrayList<Profile>();
		int k = 0;
		for (String e : emails) {
			table.playersEmails.add(e);
			table.players.add(e == null ? null : profiles.get(k++));
		}
	}

	public static boolean deleteTableGame(TableGame tableGame) {
		return deleteTableGame(tableGame.getKey());
	}

	public static boolean deleteTableGame(String key) {
		try (Jedis j = jedis()) {
			Transaction t = j.multi();
			// The table and its seat list are removed together with the listing.
			t.del(key, "flag_shot_" + key);
			t.srem(TABLES_KEY, key);
			t.exec();
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
	}
}
