/*
 * Holds mutable static state shared across the app: inbound message queues per channel, connection
 * identifiers, status flags, cached images and tournament data. It has no methods, so other
 * classes read and write the fields directly.
 */
package com.lordalin.truco.utils;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.ObjectMap;
import com.lordalin.truco.enums.ConnectionMode;
import com.lordalin.truco.model.Content;
import com.lordalin.truco.model.FriendsTourny;
import com.lordalin.truco.model.PrizeTourny;
import com.lordalin.truco.model.User;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public class LocalCache {
	public static Pixmap userFacebookPixmap;
	/**
	 * Starts at the largest int value, widened to long, instead of zero.
	 */
	public static long latency = Integer.MAX_VALUE;
	/**
	 * Each queue holds raw string messages in arrival order. Queue.poll on an empty LinkedList
	 * returns null rather than throwing.
	 */
	public static Queue<String> multiplayerGameplayQueue = new LinkedList<String>();
	public static Queue<String> multiplayerChatQueue = new LinkedList<String>();
	public static Queue<String> multiplayerLobbyQueue = new LinkedList<String>();
	public static Queue<String> multiplayerFriendsQueue = new LinkedList<String>();
	public static Queue<String> multiplayerTournyFriendsQueue = new LinkedList<String>();
	public static Queue<String> multiplayerBluetoothQueue = new LinkedList<String>();
	public static Queue<String> multiplayerTournyQueue = new LinkedList<String>();
	public static Queue<String> notificationsQueue = new LinkedList<String>();
	public static String cards, CONNECTED_CHANNEL, REGISTRATION_ID, MY_NODE_ID, OPPONENT_NODE_ID;
	/**
	 * REDIS is the connection mode until something else is stored.
	 */
	public static ConnectionMode connectionMode = ConnectionMode.REDIS;
	/**
	 * The initial capacity of 10 is only a starting size; ObjectMap grows as entries are added.
	 */
	public static ObjectMap<String, TextureRegionDrawable> imagesCache = new ObjectMap<String, TextureRegionDrawable>(10);
	public static boolean LANDSCAPE;
	public static boolean POP_DETAIL_TOURNY_FRIENDS;
	public static boolean WON;
	public static boolean LOST;
	public static boolean CHAMPION;
	public static boolean FIRST_SHOWN;
	public static boolean ON_FOREGROUND;
	public static boolean SAVED_GAME;
	public static boolean SAVED_GAME_2VS2;
	public static boolean ranksUpdated;
	public static boolean ACCEPT_MATCH;
        public static ArrayList<User> friends = new ArrayList<User>();
        public static boolean RELOAD_TOURNY_FRIENDS;
        public static boolean opponentHasJoined;
        public static PrizeTourny prizeTourny;
        public static FriendsTourny friendsTourny;
        public static boolean ENDED_MATCH_NATIONAL_TOUR;
        public static String TOURNY_FORWARD_ID;
        /**
         * Unlike notificationsQueue, which holds strings, this queue holds Content objects.
         */
        public static Queue<Content> NOTIF_QUEUE = new LinkedList<Content>();
        public static int POINTS_USER = -1, POINTS_OPP = -1;
        public static int HELP_INDEX = -1;
        public static JSONObject RESTORE_POINTS;
        public static PixmapTextureAtlas regionsPixmapAtlas;
        public static int ADS_HEIGHT = 100;
}
