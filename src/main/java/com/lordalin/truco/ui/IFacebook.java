/*
 * Declares the Facebook integration the game depends on: logging in and out, restoring a session,
 * access tokens, loading friends and invitable friends, app requests with or without a chosen
 * friend, and posting a Rank to the wall. Later results come back through Callback arguments, and
 * LOGGED_IN, LOGGED_OUT and ERROR are boxed Integer status codes.
 */
package com.lordalin.truco.ui;

import com.lordalin.truco.model.Rank;
import com.lordalin.truco.utils.Callback;

public interface IFacebook {
	
	public static Integer LOGGED_IN = 1;
	public static Integer LOGGED_OUT = 2;
	public static Integer ERROR = 3;

	void login();

	void openSession();

	void restore();

	String getAccessToken();
	
	boolean isSessionValid();

	void setCallback(Callback<Object> pCallback);

	void silentLogin();

	void logout();

	void loadInvitableFriends(Callback<Object> pFriendLoader);

	void loadFriends(Callback<Object> pRequestsLoader);

	void publishOnWall(Rank pRank);

	void requestAccessToken(Callback<Object> pCallback);

	void setRequestCallback(Callback<Object> pCallback);

	void sendAppRequest(String pMessage);

	void sendAppRequest(String pMessage, String pFriendToInvite);

	boolean isAvailable();

}
