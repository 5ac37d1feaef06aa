/*
 * Stand-in for the game's Shot server (a socket.io service of the game's backend, not in the
 * tree): it passes messages between the players' Shot clients and keeps their presence tags.
 * It holds no game rules; its Redis commands (register, write, exec) are not served.
 */
package com.lordalin.shot.server;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.corundumstudio.socketio.AuthorizationListener;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.lordalin.shot.Shot;

/**
 * The Shot server on this machine. A client connects with the query user (its e-mail) and auth
 * (Shot.hashCode(user, secret)); then:
 * <ul>
 * <li>send (user, data): "msg" (sender, data) to that user's clients;</li>
 * <li>joins / leaves [hash…]: joins or leaves rooms and tag lists; cast (room, data): the event
 * room (sender, data) to the room's other members;</li>
 * <li>tags [hash…]: the client's whole tag set; list (hash, name): the event hash ("merge",
 * {user:1,…}) with the users that have the tag, then ("remove", user) as they lose it (also when
 * they leave) and ("set", user) each time they set a tag set that has it;</li>
 * <li>restore (rooms and lists, tags, last messages): after a reconnection; reset: no tags, no
 * rooms.</li>
 * </ul>
 * Every argument it sends is a String. Settings: shot.url / SHOT_URL (http://127.0.0.1:3000),
 * where it listens, and shot.secret / SHOT_SECRET (empty).
 */
public class ShotServer {

	private static final Pattern HASH = Pattern.compile("[0-9a-z]+");
	private static final Pattern ENTRY = Pattern.compile("([0-9a-z]+)\"?\\s*[=:]\\s*\"?\\[\\\\?\"?([RT])");

	private final SocketIOServer mServer;
	private final Map<UUID, String> mUsers = new HashMap<UUID, String>();
	private final Map<UUID, Set<String>> mTags = new HashMap<UUID, Set<String>>();

	public ShotServer(String host, int port, final String secret) {
		Configuration config = new Configuration();
		config.setHostname(host);
		config.setPort(port);
		config.getSocketConfig().setReuseAddress(true);
		config.setAuthorizationListener(new AuthorizationListener() {
			@Override
			public boolean isAuthorized(HandshakeData data) {
				String user = data.getSingleUrlParam("user");
				return user != null && Shot.hashCode(user, secret).equals(data.getSingleUrlParam("auth"));
			}
		});
		mServer = new SocketIOServer(config);

		mServer.addConnectListener(new ConnectListener() {
			@Override
			public void onConnect(SocketIOClient client) {
				String user = client.getHandshakeData().getSingleUrlParam("user");
				synchronized (ShotServer.this) {
					mUsers.put(client.getSessionId(), user);
					mTags.put(client.getSessionId(), new HashSet<String>());
				}
				client.joinRoom("U:" + user);
			}
		});
		mServer.addDisconnectListener(new DisconnectListener() {
			@Override
			public void onDisconnect(SocketIOClient client) {
				setTags(client, new ArrayList<String>());
				synchronized (ShotServer.this) {
					mUsers.remove(client.getSessionId());
					mTags.remove(client.getSessionId());
				}
			}
		});
		on("send", 2, new MultiTypeEventListener() {
			@Override
			public void onData(SocketIOClient client, MultiTypeArgs args, com.corundumstudio.socketio.AckRequest ack) {
				mServer.getRoomOperations("U:" + text(args.get(0))).sendEvent("msg", user(client), text(args.get(1)));
			}
		});
		on("cast", 2, new MultiTypeEventListener() {
			@Override
			public void onData(SocketIOClient client, MultiTypeArgs args, com.corundumstudio.socketio.AckRequest ack) {
				String room = text(args.get(0));
				mServer.getRoomOperations("R:" + room).sendEvent(room, client, user(client), text(args.get(1)));
			}
		});
		on("joins", 1, new MultiTypeEventListener() {
			@Override
			public void onData(SocketIOClient client, MultiTypeArgs args, com.corundumstudio.socketio.AckRequest ack) {
				for (String room : hashes(args.get(0))) {
					client.joinRoom("R:" + room);
				}
			}
		});
		on("leaves", 1, new MultiTypeEventListener() {
			@Override
			public void onData(SocketIOClient client, MultiTypeArgs args, com.corundumstudio.socketio.AckRequest ack) {
				for (String hash : hashes(args.get(0))) {
					client.leaveRoom("R:" + hash);
					client.leaveRoom("T:" + hash);
				}
			}
		});
		on("tags", 1, new MultiTypeEventListener() {
			@Override
			public void onData(SocketIOClient client, MultiTypeArgs args, com.corundumstudio.socketio.AckRequest ack) {
				setTags(client, hashes(args.get(0)));
			}
		});
		on("list", 2, new MultiTypeEventListener() {
			@Override
			public void onData(SocketIOClient client, MultiTypeArgs args, com.corundumstudio.socketio.AckRequest ack) {
				list(client, text(args.get(0)));
			}
		});
		on("restore", 3, new MultiTypeEventListener() {
			@Override
			public void onData(SocketIOClient client, MultiTypeArgs args, com.corundumstudio.socketio.AckRequest ack) {
				Matcher m = ENTRY.matcher(args.size() > 0 ? String.valueOf(asJson(args.get(0))) : "");
				while (m.find()) {
					if ("R".equals(m.group(2))) {
						client.joinRoom("R:" + m.group(1));
					} else {
						list(client, m.group(1));
					}
				}
				setTags(client, args.size() > 1 ? hashes(args.get(1)) : new ArrayList<String>());
			}
		});
		on("reset", 0, new MultiTypeEventListener() {
			@Override
			public void onData(SocketIOClient client, MultiTypeArgs args, com.corundumstudio.socketio.AckRequest ack) {
				setTags(client, new ArrayList<String>());
				for (String room : new ArrayList<String>(client.getAllRooms())) {
					if (room.startsWith("R:") || room.startsWith("T:")) {
						client.leaveRoom(room);
					}
				}
			}
		});
	}

	private void on(String event, int args, MultiTypeEventListener listener) {
		Class<?>[] classes = new Class<?>[args];
		java.util.Arrays.fill(classes, Object.class);
		mServer.addMultiTypeEventListener(event, listener, classes);
	}

	private synchronized String user(SocketIOClient client) {
		return mUsers.get(client.getSessionId());
	}

	/** Subscribes the client to a tag list and sends it the users that have the tag. */
	private void list(SocketIOClient client, String hash) {
		client.joinRoom("T:" + hash);
		JsonObject users = Json.object();
		synchronized (this) {
			for (Map.Entry<UUID, Set<String>> e : mTags.entrySet()) {
				if (e.getValue().contains(hash)) {
					users.set(mUsers.get(e.getKey()), 1);
				}
			}
		}
		client.sendEvent(hash, "merge", users.toString());
	}

	/**
	 * Gives the client this tag set and tells the list of each tag it lost ("remove"), then the list
	 * of each tag of the new set ("set"), also of a tag it already had.
	 */
	private void setTags(SocketIOClient client, Collection<String> tags) {
		Set<String> added = new HashSet<String>(tags);
		Set<String> removed;
		String user;
		synchronized (this) {
			Set<String> old = mTags.get(client.getSessionId());
			if (old == null) {
				return;
			}
			removed = new HashSet<String>(old);
			removed.removeAll(tags);
			old.clear();
			old.addAll(tags);
			user = mUsers.get(client.getSessionId());
		}
		for (String hash : removed) {
			mServer.getRoomOperations("T:" + hash).sendEvent(hash, "remove", user);
		}
		for (String hash : added) {
			mServer.getRoomOperations("T:" + hash).sendEvent(hash, "set", user);
		}
	}

	/**
	 * A list of hashes: a JSON array, or the text of one (an org.json that does not write
	 * collections sends a list as its toString, "[a, b]").
	 */
	private static List<String> hashes(Object arg) {
		List<String> list = new ArrayList<String>();
		Matcher m = HASH.matcher(arg instanceof List ? String.valueOf(asJson(arg)) : String.valueOf(arg));
		while (m.find()) {
			list.add(m.group());
		}
		return list;
	}

	private static String text(Object arg) {
		return arg instanceof String ? (String) arg : String.valueOf(asJson(arg));
	}

	private static Object asJson(Object arg) {
		if (arg instanceof Map || arg instanceof List) {
			try {
				return new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(arg);
			} catch (Exception e) {
				return String.valueOf(arg);
			}
		}
		return arg;
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop();
	}

	private static String setting(String property, String env, String def) {
		String value = System.getProperty(property);
		if (value == null) {
			value = System.getenv(env);
		}
		return value == null ? def : value;
	}

	/**
	 * Starts the server at the shot.url setting, and the e-mail confirmations on the Redis server
	 * of the redis.* settings, and runs until the process ends.
	 */
	public static void main(String[] args) throws Exception {
		URI url = new URI(setting("shot.url", "SHOT_URL", "http://127.0.0.1:3000"));
		ShotServer server = new ShotServer(url.getHost(), url.getPort() < 0 ? 3000 : url.getPort(), setting("shot.secret", "SHOT_SECRET", ""));
		server.start();
		new EmailConfirmations().start();
		System.out.println("Shot server stand-in on " + url);
		Thread.currentThread().join();
	}
}
