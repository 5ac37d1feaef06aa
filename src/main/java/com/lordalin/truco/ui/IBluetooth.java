/*
 * Declares the Bluetooth link the game talks through: enabling the adapter and making the device
 * discoverable, secure or insecure scans, listing paired devices, choosing a peer by address, and
 * sending string messages to the opponent. Connection, discovery and incoming messages are
 * reported through Callback setters, and the STATE_ constants give link states as plain ints.
 */
package com.lordalin.truco.ui;

import com.lordalin.truco.model.BluetoothDevice;
import com.lordalin.truco.utils.Callback;

import java.util.ArrayList;

public interface IBluetooth {
	
	int STATE_NONE = 0;
	int STATE_LISTEN = 1;
	int STATE_CONNECTING = 2;
	int STATE_CONNECTED = 3;
	
	void makeDiscoverable();
	
	int getStatus();
	
	boolean isAvailable();
	
	boolean isEnabled();

	void start();

	void close();

	String getAddress();

	String getName();
	
	boolean isConnected();

	void setCallbackConnected(Callback<Object> pCallback);

	void secureScan();

	void insecureScan();

	void cancelScanDevices();

	void scanDevices();

	ArrayList<BluetoothDevice> getPairedDevices();
	
	void doDeviceClicked(String pAddr);

	String getOpponentName();

	Long sendMessage(String pMsg);

	void setCallbackMessage(Callback<Object> pCallback);

	boolean alreadyDiscoverable();

	void setDeviceFoundCallback(Callback<Object> pCallback);

	void setDiscoveryEndedCallback(Callback<Object> pCallback);

	String getOpponentAddress();

	void setCallbackEnabled(Callback<Object> pCallback);

}
