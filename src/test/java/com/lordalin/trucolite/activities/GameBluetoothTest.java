/*
 * Drives one Bluetooth match end to end under Robolectric. The adapter starts switched off, so
 * starting the game's Bluetooth interface raises an enable request, which the test answers. It
 * then scans, feeds a found device through broadcasts, connects to that device and exchanges one
 * message each way. Callbacks registered before start() record messages, found devices and ordered
 * events into lists that the assertions read. Connecting and reading run off the main thread, so
 * waitFor polls while idling the main looper.
 */
package com.lordalin.trucolite.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.lordalin.truco.TrucoGame;
import com.lordalin.truco.ui.IBluetooth;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LocalCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** A Bluetooth match as the device list modal drives it: scan, pick the rival, connect, talk. */
@RunWith(RobolectricTestRunner.class)
public class GameBluetoothTest {

	/**
	 * Kept as a field so the after-hook can close it even when the test fails partway through.
	 */
	private IBluetooth bluetooth;

	@After
	public void close() {
		// Still null when the test failed before createGame returned.
		if (bluetooth != null) {
			bluetooth.close();
		}
		// The queue is static, so a message left in it would carry over into the next test.
		LocalCache.multiplayerGameplayQueue.clear();
	}

	/**
	 * Checks the condition every 20 ms for up to 10 seconds and fails with the given label on
	 * timeout.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
			// Runs callbacks that background threads posted to the main thread; without this they
			// would never run and the loop could only end by timing out.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void rivalIsFoundConnectedAndTalkedTo() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// An adapter that starts off makes start() go through the enable request.
		shadowOf(adapter).setEnabled(false);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		TrucoGame game = activity.createGame();
		bluetooth = game.bluetoothInterface;

		final List<Object> messages = new ArrayList<Object>();
		final List<Object> found = new ArrayList<Object>();
		// Holds enable, discovery and connection events in arrival order, so their sequence can be
		// asserted as one string.
		final List<Object> events = new ArrayList<Object>();
		bluetooth.setCallbackMessage(new Callback<Object>() {
			public void onCallback(Object val) {
				messages.add(val);
			}
		});
		bluetooth.setCallbackEnabled(new Callback<Object>() {
			public void onCallback(Object val) {
				events.add("enabled " + val);
			}
		});
		bluetooth.setDeviceFoundCallback(new Callback<Object>() {
			public void onCallback(Object val) {
				found.add(val);
			}
		});
		bluetooth.setDiscoveryEndedCallback(new Callback<Object>() {
			public void onCallback(Object val) {
				events.add("discovery ended");
			}
		});
		bluetooth.setCallbackConnected(new Callback<Object>() {
			public void onCallback(Object val) {
				events.add("connected");
			}
		});

		// Bluetooth is off: the system asks the player to switch it on, and answers the activity
		bluetooth.start();
		// Runs posted work so the enable request is recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		// Switched on before the result is delivered, so the code reacting to RESULT_OK sees an
		// enabled adapter.
		shadowOf(adapter).setEnabled(true);
		activity.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Once enabled, the interface listens for an incoming connection and reports the waiting
		// message through the message callback.
		assertEquals(IBluetooth.STATE_LISTEN, bluetooth.getStatus());
		assertTrue(messages.contains("Esperando conexión..."));

		bluetooth.scanDevices();
		assertTrue(adapter.isDiscovering());
		// the system reports what the scan finds
		BluetoothDevice rival = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
		shadowOf(rival).setName("Rival");
		// Both broadcasts go through the activity, and the found device is sent before discovery
		// finished, so it is reported before the end of the scan.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, rival));
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, found.size());
		// The callback delivers the game's own device model; the full name avoids a clash with the
		// imported Android BluetoothDevice.
		com.lordalin.truco.model.BluetoothDevice listed = (com.lordalin.truco.model.BluetoothDevice) found.get(0);
		assertEquals("00:11:22:AA:BB:CC", listed.address);

		// Connecting happens off the main thread, hence the wait for the connected callback.
		bluetooth.doDeviceClicked(listed.address);
		waitFor("the connection", () -> events.contains("connected"));
		assertTrue(bluetooth.isConnected());
		assertEquals("Rival", bluetooth.getOpponentName());
		// Comparing the whole list catches a missing, repeated or reordered event.
		assertEquals("[enabled true, discovery ended, connected]", events.toString());

		// Robolectric's rival end of the link
		BluetoothSocket socket = rival.createRfcommSocketToServiceRecord(UUID.randomUUID());
		String card = "{\"type\":\"CARDS\",\"value\":\"1_espada\"}";
		assertEquals(Long.valueOf(1), bluetooth.sendMessage(card));
		// The test reads the link through this socket's shadow streams: the output sink carries
		// what the game wrote, and the input feeder supplies what the game reads.
		InputStream sent = shadowOf(socket).getOutputStreamSink();
		// Sizing the buffer by character count works because the message is plain ASCII, one byte
		// per character.
		byte[] buffer = new byte[card.length()];
		int read = 0;
		// A single read may return only part of the bytes, so reading continues until the buffer
		// is full.
		while (read < buffer.length) {
			read += sent.read(buffer, read, buffer.length - read);
		}
		assertEquals(card, new String(buffer, StandardCharsets.UTF_8));

		String chat = "{\"type\":\"CHAT\",\"value\":\"hola\"}";
		// The game reads on another thread, so the test must wait for the queue to fill.
		shadowOf(socket).getInputStreamFeeder().write(chat.getBytes(StandardCharsets.UTF_8));
		waitFor("the rival's message", () -> !LocalCache.multiplayerGameplayQueue.isEmpty());
		// The raw JSON text arrives in the queue unchanged.
		assertEquals(chat, LocalCache.multiplayerGameplayQueue.poll());
	}
}
