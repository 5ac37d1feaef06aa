/*
 * Controls a platform message poller exposes: lifecycle, pause state, in-game flag, last login and
 * polled email.
 */
package com.lordalin.truco.services;

public interface TrucoMessageService {

	void start();
	void stop();
	void pause();
	void resume();
	boolean isRunning();
	void setLastLogin(long timestamp);
	boolean getIsUserInGame();
	void setUserInGame(boolean isUserInGame);
	void updateEmail(String emailId);

}
