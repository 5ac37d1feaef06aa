package com.lordalin.truco.desktop;

import com.lordalin.truco.model.Profile;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.services.TrucoMessageService;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

/**
 * The desktop's message service: the loop of TrucoAndroidMessageService, on a plain thread. It
 * pops the messages of the user's queue and hands each to Tools.processGlobalMessage.
 */
public class DesktopMessageService implements TrucoMessageService {

	private volatile boolean mRunThread;
	private boolean mUserIsInGame;
	private String mEmailId;

	@Override
	public void start() {
		mRunThread = true;
		new Thread() {
			@Override
			public void run() {
				while (mRunThread) {
					try {
						if ("default@truco.com".equals(mEmailId)) {
							Thread.sleep(500);
							continue;
						}

						if (mEmailId == null) {
							Profile p = Profile.getProfile();
							if (p != null) {
								mEmailId = p.emailId;
							}
						} else if (ScreenManager.getPlatformUtils().hasInternetConnection()) {
							String message = JedisService.lpopPiped(mEmailId);
							if (Tools.isValidString(message)) {
								LogUtil.i("Got Message: " + message);
								Tools.processGlobalMessage(message);
							}
						}
						Thread.sleep(1000);
					} catch (Exception e) {
						LogUtil.e(e);
						// Once the game is closed (disposed) the loop ends with it.
						mRunThread = ScreenManager.getInstance().getGame() != null;
					}
				}
			}
		}.start();
	}

	@Override
	public void stop() {
		mRunThread = false;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public boolean isRunning() {
		return mRunThread;
	}

	@Override
	public void setLastLogin(long timestamp) {
	}

	@Override
	public boolean getIsUserInGame() {
		return mUserIsInGame;
	}

	@Override
	public void setUserInGame(boolean isUserInGame) {
		mUserIsInGame = isUserInGame;
	}

	@Override
	public void updateEmail(String emailId) {
		mEmailId = emailId;
	}
}
