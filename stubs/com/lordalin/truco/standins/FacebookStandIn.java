// Stand-in for Facebook sign-in: it is not available, and a login answers ERROR.
package com.lordalin.truco.standins;

import com.lordalin.truco.model.Rank;
import com.lordalin.truco.ui.IFacebook;
import com.lordalin.truco.utils.Callback;

public class FacebookStandIn implements IFacebook {

	private Callback<Object> mCallback;

	@Override
	public void login() {
		if (mCallback != null) {
			mCallback.onCallback(ERROR);
		}
	}

	@Override
	public void openSession() {
		login();
	}

	@Override
	public void restore() {
	}

	@Override
	public String getAccessToken() {
		return null;
	}

	@Override
	public boolean isSessionValid() {
		return false;
	}

	@Override
	public void setCallback(Callback<Object> pCallback) {
		mCallback = pCallback;
	}

	@Override
	public void silentLogin() {
		login();
	}

	@Override
	public void logout() {
	}

	@Override
	public void loadInvitableFriends(Callback<Object> pFriendLoader) {
	}

	@Override
	public void loadFriends(Callback<Object> pRequestsLoader) {
	}

	@Override
	public void publishOnWall(Rank pRank) {
	}

	@Override
	public void requestAccessToken(Callback<Object> pCallback) {
	}

	@Override
	public void setRequestCallback(Callback<Object> pCallback) {
	}

	@Override
	public void sendAppRequest(String pMessage) {
	}

	@Override
	public void sendAppRequest(String pMessage, String pFriendToInvite) {
	}

	@Override
	public boolean isAvailable() {
		return false;
	}
}
