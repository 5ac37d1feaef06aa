/*
 * Gathers the platform-side services that shared game code calls into: screen-size class,
 * analytics page views and events, speech input, in-app purchase and restore, network, carrier and
 * device queries, contacts, key and keyboard state, remote image and byte fetching, a location
 * permission request and modal dialogs. Speech input, the web view and the input modal take
 * Callback<Object> arguments, and setInAppCallback registers one separately.
 */
package com.lordalin.truco.ui;

import com.badlogic.gdx.graphics.Pixmap;
import com.lordalin.truco.model.User;
import com.lordalin.truco.utils.Callback;

import java.net.URL;
import java.util.List;

public interface IPlatformUtils {

	public boolean isTablet();
	boolean isBigPhoneScreen();
	
	public void init();
	
	public void trackPageView(String pPage);
	public void trackEvent(String pCategory, String pAction, String pLabel);

	public void promptSpeechInput(Callback<Object> pCallback);
	
	public boolean hasInternetConnection();
	
	public String getPhoneId();
	
	public void setInAppCallback(Callback<Object> pCallback);
	
	/**
	 * Purchase and restore declare a bare Exception, so every caller has to catch or rethrow it.
	 */
	public void requestPurchase() throws Exception;
	
	public void showWebViewModal(Callback<Object> pCallback);

	public int getVersionCode();

	public String getModel();

	public int getAndroidSDKNumber();

	public int getSDKVersion();

	public boolean isSamsungDevice();

	public boolean isFroyo();

	public String getCarrierName();

	public boolean isCarrierPersonal();

	public String getRegistrationToken();

	public List<User> getGoogleContacts();

	public void exitGame();

	public boolean isKeyBackPressed();
	
	public boolean isKeyEnterPressed();
	
	/**
	 * Enter is the only key flag with a setter, so callers can clear it after handling a press.
	 */
	public void setKeyEnterPressed(boolean pButton);

	public boolean hasWifiConnection();

	public boolean isKeyboardHidden();

	public boolean isServiceRunning();

	public boolean isBillingSupported();

	public void restorePurchase() throws Exception;

	public Pixmap getRemotePixmap(URL pImgUrl);

	public byte[] getRemoteData(URL pUrl);

	public void requestCoarseLocationPermission();

	public boolean updateServiceEmail(String pOldEmail);

	public Pixmap getSingleRemotePixmap(URL pImgUrl);

	public void showInputModal(String pTitle, String pMsg, String pPosBtnName, String pNegBtnName, Callback<Object> pPosCallback, Callback<Object> pNegCallback);
	
}
