/*
 * Stand-in for the game backend's e-mail confirmation (not in the tree): the backend mailed a
 * link to each address in the Redis list users_pending and, once the player opened it, added the
 * address to the set users_confirmed. Here every pending address is confirmed at once.
 */
package com.lordalin.shot.server;

import org.json.JSONObject;

import com.lordalin.truco.services.JedisService;

/**
 * Confirms the addresses of e-mail logins on the Redis server of JedisService's settings, twice a
 * second, on a daemon thread.
 */
public class EmailConfirmations extends Thread {

	public EmailConfirmations() {
		setDaemon(true);
	}

	@Override
	public void run() {
		while (true) {
			try {
				String pending = JedisService.lpop("users_pending");
				if (pending == null) {
					Thread.sleep(500);
				} else {
					JedisService.sadd("users_confirmed", new JSONObject(pending).getString("email"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
