/*
 * Keeps the world tour ranking in one SQLite table. The first open creates the table, inserts each
 * roster player, and then adds the user with 0 points and intelligence -1. After that, reads turn
 * each row into a CpuPlayer, the user's included. Writes reach a row either by _id or by
 * intelligence, the value that ties a row to its roster entry. open must precede every other call,
 * and close ends the session; TrucoActivity opens, reads and closes in one go.
 */
package com.lordalin.trucolite.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.model.CpuPlayer;
import com.lordalin.trucolite.model.Player;
import com.lordalin.trucolite.utils.XmlParser;

import java.util.ArrayList;

/**
 * The world tour ranking: the CPU players of the roster (res/xml/players.xml) and the user, whose
 * row has intelligence -1. CPU rows are told apart by their intelligence, which the roster keeps
 * unique.
 */
public class PlayerDbAdapter {
	private static final String DATABASE_NAME = "ranking.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "players";
	/**
	 * This is the query column order; toPlayer reads by these positions, so a change here needs
	 * the same change there.
	 */
	private static final String[] COLUMNS = { "_id", "name", "img", "description", "wins", "losses",
			"rankPoints", "intelligence", "lier", "luck", "fishing" };
	/**
	 * Matches Player.isUser, which also tests for -1; fetchUser, updatePlayerName and initializeDb
	 * find the user's row by it.
	 */
	private static final int USER_INTELLIGENCE = -1;
	private static final int USER_START_POINTS = 0;

	private final Context context;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	/**
	 * An inner, non-static class, so its constructor can pass the adapter's context to
	 * SQLiteOpenHelper.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper() {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, img TEXT, "
					+ "description TEXT, wins INTEGER, losses INTEGER, rankPoints INTEGER, "
					+ "intelligence INTEGER, lier INTEGER, luck INTEGER, fishing INTEGER)");
			// Runs only when the database file is first created; each parsed player must be a
			// CpuPlayer, or the cast throws ClassCastException.
			for (Player player : XmlParser.parseXml(context, R.xml.players)) {
				CpuPlayer cpu = (CpuPlayer) player;
				ContentValues values = new ContentValues();
				values.put("name", cpu.getName());
				values.put("img", cpu.getImg());
				values.put("description", cpu.getDescription());
				values.put("wins", cpu.getWins());
				values.put("losses", cpu.getLosses());
				values.put("rankPoints", cpu.getRankPoints());
				values.put("intelligence", cpu.getIntelligence());
				values.put("lier", cpu.getLier());
				values.put("luck", cpu.getLuck());
				values.put("fishing", cpu.getFishing());
				db.insert(TABLE, null, values);
			}
			SharedPreferences prefs = context.getSharedPreferences("TrucoPrefs", 0);
			ContentValues user = new ContentValues();
			// The user row takes the name saved in preferences at creation time; later renames go
			// through updatePlayerName.
			user.put("name", prefs.getString("playerName", "Player"));
			user.put("img", "face_user");
			user.put("description", "");
			user.put("wins", 0);
			user.put("losses", 0);
			user.put("rankPoints", USER_START_POINTS);
			user.put("intelligence", USER_INTELLIGENCE);
			user.put("lier", 0);
			user.put("luck", 0);
			user.put("fishing", 0);
			db.insert(TABLE, null, user);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public PlayerDbAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Opens the database, creating and seeding it the first time.
	 */
	public PlayerDbAdapter open() {
		dbHelper = new DatabaseHelper();
		// getWritableDatabase creates the file and calls onCreate on first use, so the first open
		// also seeds the table.
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Every player, the best ranked first; the position in the list plus one is the rank.
	 */
	public ArrayList<Player> fetchAllPlayers() {
		ArrayList<Player> players = new ArrayList<Player>();
		// Ties on rankPoints fall back to _id, which is insertion order. Because the user is
		// inserted last, a user on 0 points ranks below any CPU that also has 0.
		Cursor cursor = db.query(TABLE, COLUMNS, null, null, null, null, "rankPoints DESC, _id");
		while (cursor.moveToNext()) {
			players.add(toPlayer(cursor));
		}
		cursor.close();
		return players;
	}

	public Player fetchPlayer(long id) {
		return fetchOne("_id = ?", String.valueOf(id));
	}

	public Player fetchUser() {
		return fetchOne("intelligence = ?", String.valueOf(USER_INTELLIGENCE));
	}

	private Player fetchOne(String where, String arg) {
		// Returns the first matching row, or null when no row matches.
		Cursor cursor = db.query(TABLE, COLUMNS, where, new String[] { arg }, null, null, null);
		Player player = cursor.moveToFirst() ? toPlayer(cursor) : null;
		cursor.close();
		return player;
	}

	private Player toPlayer(Cursor cursor) {
		// Every row, the user's too, becomes a CpuPlayer, so callers can cast any result; isUser
		// still tells the user apart.
		CpuPlayer player = new CpuPlayer();
		player.setId(cursor.getLong(0));
		player.setName(cursor.getString(1));
		player.setImg(cursor.getString(2));
		player.setDescription(cursor.getString(3));
		player.setWins(cursor.getInt(4));
		player.setLosses(cursor.getInt(5));
		player.setRankPoints(cursor.getInt(6));
		player.setIntelligence(cursor.getInt(7));
		player.setLier(cursor.getInt(8));
		player.setLuck(cursor.getInt(9));
		player.setFishing(cursor.getInt(10));
		return player;
	}

	public boolean updatePlayer(long id, int rankPoints, int wins, int losses) {
		ContentValues values = new ContentValues();
		values.put("rankPoints", rankPoints);
		values.put("wins", wins);
		values.put("losses", losses);
		// True when a row with this id exists and was updated.
		return db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) }) > 0;
	}

	public void updatePlayerName(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		// Renames only the user's row, found by its intelligence of -1.
		db.update(TABLE, values, "intelligence = ?", new String[] { String.valueOf(USER_INTELLIGENCE) });
	}

	/**
	 * Reads the CPU descriptions again from the roster, in the language now set.
	 */
	public void updatePlayerDescriptions() {
		for (Player player : XmlParser.parseXml(context, R.xml.players)) {
			ContentValues values = new ContentValues();
			values.put("description", player.getDescription());
			// Rows are matched by intelligence, so each roster entry and its row must share that
			// value; the names and stats are left unchanged.
			db.update(TABLE, values, "intelligence = ?",
					new String[] { String.valueOf(player.getIntelligence()) });
		}
	}

	/**
	 * Starts the tour again: every CPU back to its roster points, wins and losses, and the user to
	 * the bottom with none.
	 */
	public void initializeDb() {
		for (Player player : XmlParser.parseXml(context, R.xml.players)) {
			ContentValues values = new ContentValues();
			values.put("rankPoints", player.getRankPoints());
			values.put("wins", player.getWins());
			values.put("losses", player.getLosses());
			// A roster player whose intelligence matches no row changes nothing.
			db.update(TABLE, values, "intelligence = ?",
					new String[] { String.valueOf(player.getIntelligence()) });
		}
		ContentValues user = new ContentValues();
		user.put("rankPoints", USER_START_POINTS);
		user.put("wins", 0);
		user.put("losses", 0);
		// The user returns to 0 points, which puts it below every CPU with positive points; its
		// name is kept.
		db.update(TABLE, user, "intelligence = ?", new String[] { String.valueOf(USER_INTELLIGENCE) });
	}
}
