// Stand-in for the Bluetooth device on the desktop: there is none, so it is not available and
// never connects.
package com.lordalin.truco.desktop;

import java.util.ArrayList;

import com.lordalin.truco.model.BluetoothDevice;
import com.lordalin.truco.ui.IBluetooth;
import com.lordalin.truco.utils.Callback;

public class DesktopBluetooth implements IBluetooth {

	@Override
	public void makeDiscoverable() {
	}

	@Override
	public int getStatus() {
		return STATE_NONE;
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void start() {
	}

	@Override
	public void close() {
	}

	@Override
	public String getAddress() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void setCallbackConnected(Callback<Object> pCallback) {
	}

	@Override
	public void secureScan() {
	}

	@Override
	public void insecureScan() {
	}

	@Override
	public void cancelScanDevices() {
	}

	@Override
	public void scanDevices() {
	}

	@Override
	public ArrayList<BluetoothDevice> getPairedDevices() {
		return new ArrayList<BluetoothDevice>();
	}

	@Override
	public void doDeviceClicked(String pAddr) {
	}

	@Override
	public String getOpponentName() {
		return null;
	}

	@Override
	public Long sendMessage(String pMsg) {
		return null;
	}

	@Override
	public void setCallbackMessage(Callback<Object> pCallback) {
	}

	@Override
	public boolean alreadyDiscoverable() {
		return false;
	}

	@Override
	public void setDeviceFoundCallback(Callback<Object> pCallback) {
	}

	@Override
	public void setDiscoveryEndedCallback(Callback<Object> pCallback) {
	}

	@Override
	public String getOpponentAddress() {
		return null;
	}

	@Override
	public void setCallbackEnabled(Callback<Object> pCallback) {
	}
}
