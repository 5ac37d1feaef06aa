package com.lordalin.truco.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Bluetooth link of a two-player match: it listens for the other device (secure and insecure
 * RFCOMM), connects to it, and then reads and writes the match's messages. Every event goes to the
 * handler as a message: 1 state change (arg1 the state), 2 read (arg1 the byte count, obj the
 * bytes), 3 write (obj the bytes), 4 the connected device (DEVICE_NAME, DEVICE_ADDRESS), 5 a text
 * for the player (TOAST). States: 0 none, 1 listening, 2 connecting, 3 connected.
 */
public class BluetoothService {

	/**
	 * The secure and insecure links use different names and UUIDs. Each ConnectThread must ask for
	 * the UUID that matches its own kind of link, or the other device's AcceptThread never accepts
	 * it.
	 */
	private static final String NAME_SECURE = "TrucoSecure";
	private static final String NAME_INSECURE = "TrucoInsecure";
	private static final UUID UUID_SECURE = UUID.fromString("3c1d5f4a-8e2b-4b7a-9a61-5b0c7e2d9f10");
	private static final UUID UUID_INSECURE = UUID.fromString("7a9e2c41-0d3f-4e65-b8a2-1f6c3d5e8b27");

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mSecureAcceptThread;
	private AcceptThread mInsecureAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	/** Starts listening for the other device at once. */
	public BluetoothService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
		mState = 0;
		// Listening starts in the constructor, so the other device can connect as soon as the
		// service exists.
		listen();
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void listen() {
		// Only the connect and connected threads are dropped here. The accept threads are kept
		// while they exist, so calling this again opens no second server socket.
		cancelConnecting();
		setState(1);
		if (mSecureAcceptThread == null) {
			mSecureAcceptThread = new AcceptThread(true);
			mSecureAcceptThread.start();
		}
		if (mInsecureAcceptThread == null) {
			mInsecureAcceptThread = new AcceptThread(false);
			mInsecureAcceptThread.start();
		}
	}

	private void cancelConnecting() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/** Connects to the device, dropping any connection under way. */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		cancelConnecting();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(2);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// Both accept threads are closed, so only one link exists at a time. Their fields end up
		// null, so a later listen() creates them again.
		stopAll();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothAndroidImpl.DEVICE_NAME, device.getName());
		bundle.putString(BluetoothAndroidImpl.DEVICE_ADDRESS, device.getAddress());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(3);
	}

	/** Ends every connection and stops listening. */
	public synchronized void close() {
		stopAll();
		setState(0);
	}

	private void stopAll() {
		cancelConnecting();
		if (mSecureAcceptThread != null) {
			mSecureAcceptThread.cancel();
			mSecureAcceptThread = null;
		}
		if (mInsecureAcceptThread != null) {
			mInsecureAcceptThread.cancel();
			mInsecureAcceptThread = null;
		}
	}

	/** Sends the bytes to the connected device; nothing happens while not connected. */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			// The thread is read under the lock but written to outside it. A slow write then never
			// blocks state changes or an incoming accept.
			if (mState != 3 || mConnectedThread == null) {
				return;
			}
			r = mConnectedThread;
		}
		r.write(out);
	}

	/**
	 * This is called from the worker threads without the lock. listen() takes the lock itself.
	 */
	private void failed(String key) {
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothAndroidImpl.TOAST, LanguagesManager.getInstance().getString(key));
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// listen again, so the other device can try once more
		listen();
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		AcceptThread(boolean secure) {
			BluetoothServerSocket tmp = null;
			try {
				tmp = secure ? mAdapter.listenUsingRfcommWithServiceRecord(NAME_SECURE, UUID_SECURE)
						: mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE, UUID_INSECURE);
			} catch (IOException e) {
				LogUtil.e(e);
			}
			mmServerSocket = tmp;
		}

		public void run() {
			while (mmServerSocket != null) {
				BluetoothSocket socket;
				try {
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					break;
				}
				synchronized (BluetoothService.this) {
					// An incoming link is taken while listening or connecting. connected() then
					// cancels any outgoing attempt, so the incoming one wins.
					if (mState == 1 || mState == 2) {
						connected(socket, socket.getRemoteDevice());
					} else {
						// not ready, or already connected: this one is not wanted
						try {
							socket.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}

		void cancel() {
			try {
				if (mmServerSocket != null) {
					mmServerSocket.close();
				}
			} catch (IOException e) {
			}
			interrupt();
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			try {
				tmp = secure ? device.createRfcommSocketToServiceRecord(UUID_SECURE)
						: device.createInsecureRfcommSocketToServiceRecord(UUID_INSECURE);
			} catch (IOException e) {
				LogUtil.e(e);
			}
			mmSocket = tmp;
		}

		public void run() {
			// discovery slows a connection down
			mAdapter.cancelDiscovery();
			try {
				mmSocket.connect();
			} catch (Exception e) {
				try {
					mmSocket.close();
				} catch (Exception e2) {
				}
				// This is cleared under the lock, so the cancelConnecting() in listen() does not
				// close this finished attempt a second time.
				synchronized (BluetoothService.this) {
					mConnectThread = null;
				}
				failed("connection_failed");
				return;
			}
			synchronized (BluetoothService.this) {
				// This must be cleared before connected(). Otherwise its stopAll() would cancel
				// this thread and close mmSocket, the very socket just handed over.
				mConnectThread = null;
			}
			connected(mmSocket, mmDevice);
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (Exception e) {
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				LogUtil.e(e);
			}
		}

		public void run() {
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					int bytes = mmInStream.read(buffer);
					// read() returns -1 at end of stream, which is handled like a read error.
					if (bytes < 0) {
						throw new IOException("end of stream");
					}
					// The buffer is reused by the next read, so the handler gets its own copy.
					// arg1 says how many of its 1024 bytes are valid.
					mHandler.obtainMessage(2, bytes, -1, buffer.clone()).sendToTarget();
				} catch (IOException e) {
					boolean lost;
					synchronized (BluetoothService.this) {
						// Only the current connection reports a loss. A thread ended by cancel()
						// also gets an IOException here, but it has already been replaced or
						// cleared, so it stops quietly without a toast and without listening
						// again.
						lost = mConnectedThread == this;
						if (lost) {
							mConnectedThread = null;
						}
					}
					if (lost) {
						failed("connection_lost");
					}
					break;
				}
			}
		}

		void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
				// The write message is sent only after a successful write and flush. It carries
				// the caller's array, not a copy.
				mHandler.obtainMessage(3, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				LogUtil.e(e);
			}
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
