/*
 * Stand-in for the game backend's prize-tournament mailer: the registration screen queues
 * {"email","dni"} in the Redis list prize_tourny_pending and waits until the player has confirmed
 * the e-mail the backend sends (the backend then adds the e-mail to prize_tourny_confirmed_email
 * and the DNI to prize_tourny_confirmed_dni). No mail is sent here: each pending registration is
 * confirmed at once. It talks to the Redis server of JedisService's settings (redis.*).
 * Run: java ... com.lordalin.truco.server.PrizeTournyMailer
 */
package com.lordalin.truco.server;

import org.json.JSONObject;

import com.lordalin.truco.services.JedisService;

public class PrizeTournyMailer {

	/** Confirms every queued registration; answers how many. */
	public static int confirmPending() {
		int confirmed = 0;
		String pending;
		while ((pending = JedisService.lpop("prize_tourny_pending")) != null) {
			JSONObject registration = new JSONObject(pending);
			JedisService.sadd("prize_tourny_confirmed_email", registration.getString("email"));
			JedisService.sadd("prize_tourny_confirmed_dni", registration.getString("dni"));
			confirmed++;
		}
		return confirmed;
	}

	public static void main(String[] args) throws InterruptedException {
		System.out.println("Confirming prize tournament registrations");
		while (true) {
			confirmPending();
			Thread.sleep(500);
		}
	}
}
