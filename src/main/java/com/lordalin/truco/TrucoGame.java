/*
 * Entry point of the libGDX game. It keeps the platform request handler passed in and exposes
 * public platform-service fields that are not assigned here. create catches the back key,
 * initializes the screen manager with this game, pushes the splash screen and calls
 * Tools.addToConnectedList; dispose tears down the screen manager, deck and assets singletons
 * before the libGDX cleanup.
 */
package com.lordalin.truco;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.lordalin.truco.model.Deck;
import com.lordalin.truco.screens.SplashScreen;
import com.lordalin.truco.services.TrucoMessageService;
import com.lordalin.truco.ui.IBluetooth;
import com.lordalin.truco.ui.IFacebook;
import com.lordalin.truco.ui.IGooglePlayServices;
import com.lordalin.truco.ui.IGroupPlayService;
import com.lordalin.truco.ui.IPlatformUtils;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.IActivityRequestHandler;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

public class TrucoGame extends Game {

	/**
	 * Given once by the launching platform code and only read back through getHandler.
	 */
	private IActivityRequestHandler myRequestHandler;
	public IBluetooth bluetoothInterface;
	public IGooglePlayServices googlePlayInterface;
	public IFacebook facebookInterface;
	public IGroupPlayService groupPlayInterface;
	public IPlatformUtils platformUtils;
	public TrucoMessageService service;
	
	public int adHeight;

	public TrucoGame(IActivityRequestHandler handler) {
		myRequestHandler = handler;
	}

	public IActivityRequestHandler getHandler() {
		return myRequestHandler;
	}

	@Override
	public void create() {

		// libGDX then delivers the Android back key to the game instead of letting the system
		// close the activity.
		Gdx.input.setCatchBackKey(true);

		// The manager is bound to this game before the first screen is pushed onto it.
		ScreenManager.getInstance().initialize(this);
		ScreenManager.getInstance().pushScreen(new SplashScreen());

		Tools.addToConnectedList();

	}

	@Override
	public void dispose() {
		LogUtil.i("Objects disposed!!");
		// Singletons are cleared before super.dispose so they don't keep screens, cards or assets
		// from this run.
		ScreenManager.getInstance().dispose();
		Deck.getInstance().clear();
		AssetsHandler.getInstance().clear();
		super.dispose();
	}
}
