package com.lordalin.truco.model;

/**
 * A Bluetooth device as the game lists it: its shown name and its address.
 */
public class BluetoothDevice {

	public String name;
	public String address;

	public BluetoothDevice(String name, String address) {
		this.name = name;
		this.address = address;
	}
}
