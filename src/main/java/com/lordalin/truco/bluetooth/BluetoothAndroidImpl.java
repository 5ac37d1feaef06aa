/*
 * Adapts the Android Bluetooth adapter to the game's IBluetooth interface. It enables Bluetooth,
 * opens a device picker or runs discovery, connects through a BluetoothService, and turns that
 * service's handler messages into callbacks and queued game messages. start() either calls setup()
 * at once or asks the system to enable Bluetooth, and that answer comes back through
 * processCallback, like the picker results. The host activity must pass activity results to
 * processCallback and handler messages to handleMessage. setup() must have run before
 * connectDevice or sendMessage, and the callbacks must be set before start, handleMessage or
 * scanDevices fire them. Received text is parsed as JSON and its "type" field decides which of two
 * LocalCache queues gets it.
 */
package com.lordalin.truco.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.widget.Toast;

import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.ui.IBluetooth;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.trucolite.activities.MainActivity;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;

public class BluetoothAndroidImpl implements IBluetooth {

    /**
     * The host activity starts the picker and system requests, registers the discovery receiver,
     * and supplies the handler that BluetoothService reports to.
     */
    private MainActivity mContext;
    /**
     * Null when the device has no Bluetooth adapter. Only isAvailable and isEnabled check for
     * that; the other methods call it directly.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Filled only when handleMessage receives a device-name message (type 4); before that both are
     * null.
     */
    private String connectedDeviceName, connectedDeviceAddress;
    private Callback<Object> callbackMessage;
    private Callback<Object> callbackEnabled;
    private Callback<Object> callbackConnected;
    private Callback<Object> callbackDeviceFound;
    private Callback<Object> callbackDiscoveryEnded;
    /**
     * Null until setup() runs. getStatus and isConnected treat null as state 0 and not connected.
     */
    private BluetoothService mChatService = null;
    /**
     * Emptied after each successful send; it is created in setup().
     */
    private StringBuffer mOutStringBuffer;

    public static final String DEVICE_NAME = "device_name";
    /**
     * Also the extra key under which doDeviceClicked passes the chosen address to connectDevice.
     */
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String TOAST = "toast";

    public BluetoothAndroidImpl(MainActivity context) {
        mContext = context;
        // getDefaultAdapter returns null on hardware without Bluetooth, which isAvailable reports
        // as false.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void disconnectReceiver() {
        try {
            // unregisterReceiver throws if the receiver is not registered, so the exception is
            // caught and calling this before any scan does nothing.
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean isAvailable() {
        return mBluetoothAdapter != null;
    }

    @Override
    public boolean isEnabled() {
        if (mBluetoothAdapter == null) {
            return false;
        }
        return mBluetoothAdapter.isEnabled();
    }

    @Override
    public String getName() {
        return mBluetoothAdapter.getName();
    }

    @Override
    public String getOpponentName() {
        return connectedDeviceName;
    }

    @Override
    public String getAddress() {
        return mBluetoothAdapter.getAddress();
    }

    @Override
    public String getOpponentAddress() {
        return connectedDeviceAddress;
    }

    @Override
    public int getStatus() {
        // Returns 0 (none) before setup so callers always get a state number.
        if (mChatService == null) return 0;
        return mChatService.getState();
    }

    @Override
    public boolean isConnected() {
        if (mChatService == null) return false;
        // State 3 means connected
        return mChatService.getState() == 3;
    }

    @Override
    public void secureScan() {
        Intent serverIntent = new Intent(mContext, DeviceListActivity.class);
        // Request code 1 makes processCallback connect in secure mode.
        mContext.startActivityForResult(serverIntent, 1);
    }

    @Override
    public void insecureScan() {
        Intent serverIntent = new Intent(mContext, DeviceListActivity.class);
        // Request code 2 makes processCallback connect in insecure mode.
        mContext.startActivityForResult(serverIntent, 2);
    }

    @Override
    public void makeDiscoverable() {
        // The system dialog is skipped when the adapter already accepts both connections and
        // discovery, so the user is not prompted again.
        if (!alreadyDiscoverable()) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Asks for 300 seconds of discoverability.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            mContext.startActivity(discoverableIntent);
        }
    }

    @Override
    public boolean alreadyDiscoverable() {
        return mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
    }

    @Override
    public void close() {
        // Any exception from closing the service or unregistering is swallowed, so close() never
        // throws.
        try {
            mChatService.close();
            disconnectReceiver();
        } catch (Exception e) {
        }
    }

    @Override
    public void start() {
        // When Bluetooth is already on, the service is set up at once. Otherwise request code 3
        // sends the user's answer to processCallback, which finishes the same setup.
        if (isEnabled()) {
            callbackMessage.onCallback(LanguagesManager.getInstance().getString("bluetooth_enabled"));
            callbackEnabled.onCallback(true);
            setup();
        } else {
            // The enable request is posted to the UI thread, and any failure to launch it is
            // ignored.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent enableBtIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        mContext.startActivityForResult(enableBtIntent, 3);
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    private void showToast(final String message) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Takes the results of the three startActivityForResult calls above. Any other request code,
     * or a result other than RESULT_OK for codes 1 and 2, does nothing.
     */
    public void processCallback(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 = secure connect, 2 = insecure connect, 3 = enable Bluetooth
        switch (requestCode) {
            case 1:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, true);
                }
                break;
            case 2:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, false);
                }
                break;
            case 3:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a session
                    setup();
                    // Unlike start(), this path checks each callback for null before using it.
                    if (callbackEnabled != null) {
                        callbackEnabled.onCallback(true);
                    }
                } else {
                    if (callbackMessage != null) {
                        callbackMessage.onCallback(LanguagesManager.getInstance().getString("action_cancelled"));
                    }
                    if (callbackEnabled != null) {
                        callbackEnabled.onCallback(false);
                    }
                }
        }
    }

    private void setup() {
        // Each call makes a new buffer and a new BluetoothService, so calling start() again
        // replaces the earlier service.
        mOutStringBuffer = new StringBuffer("");

        // Initialize the BluetoothService to perform bluetooth connections
        mChatService = new BluetoothService(mContext, mContext.bluetoothHandler);
    }

    /**
     * Reads the MAC address from the intent extras and asks the service to connect. A null intent
     * or a missing address only produces a "device_not_connected" message.
     */
    private void connectDevice(Intent data, boolean secure) {
        LogUtil.i("Data: " + data);
        // Get the device MAC address
        if (data != null && data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS) != null) {


            String address = data.getExtras()
                    .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
            LogUtil.i("Address: " + address);
            // Get the BluetoothDevice object
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // Attempt to connect to the device
            mChatService.connect(device, secure);
        } else {
            callbackMessage.onCallback(LanguagesManager.getInstance().getString("device_not_connected"));
        }
    }

    /**
     * Returns 1L when the bytes were handed to the service and 0L otherwise. When not connected,
     * the user is told and 0L is returned. An empty string returns 0L with no message.
     */
    @Override
    public Long sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (mChatService.getState() != 3) {
            LogUtil.i("NOT CONNECTED. State is: " + mChatService.getState());
            callbackMessage.onCallback(LanguagesManager.getInstance().getString("user_device_not_connected"));
            return 0L;
        }
        LogUtil.i("About to send message to " + connectedDeviceName + ": " + message);
        // Check that there's actually something to send
        if (message.length() > 0) {

            // Get the message bytes and tell the BluetoothService to write
            byte[] send = message.getBytes();
            mChatService.write(send);

            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
            return 1L;
        }
        return 0L;
    }

    /**
     * Turns BluetoothService handler messages into user-facing callback text. Message types are
     * matched by number, and any unlisted type or state is ignored.
     */
    public void handleMessage(Message msg) {
        // Message types: 1 = state change, 2 = read, 3 = write, 4 = device name, 5 = toast
        switch (msg.what) {
            case 1:
                LogUtil.i("MESSAGE_STATE_CHANGE: " + msg.arg1);
                // States: 0 = none, 1 = listening, 2 = connecting, 3 = connected
                switch (msg.arg1) {
                    // The name shown comes from an earlier device-name message (type 4), if one
                    // arrived; otherwise it is null.
                    case 3:
                        LogUtil.i("Conectado a " + connectedDeviceName);

                        callbackMessage.onCallback(LanguagesManager.getInstance().getString("connected_to", connectedDeviceName));

                        callbackConnected.onCallback(null);

                        break;
                    case 2:
                        callbackMessage.onCallback(LanguagesManager.getInstance().getString("connecting"));
                        break;
                    case 1:
                        callbackMessage.onCallback(LanguagesManager.getInstance().getString("listening"));
                        break;
                    case 0:
                        callbackMessage.onCallback(LanguagesManager.getInstance().getString("connection_failed"));
                        break;
                }
                break;
            case 3:
                byte[] writeBuf = (byte[]) msg.obj;
                // construct a string from the buffer
                String writeMessage = new String(writeBuf);
                LogUtil.i("Me:  " + writeMessage);
                break;
            case 2:
                byte[] readBuf = (byte[]) msg.obj;
                // construct a string from the valid bytes in the buffer
                String readMessage = new String(readBuf, 0, msg.arg1);
                LogUtil.i(connectedDeviceName + ":  " + readMessage);
                processMessage(readMessage);
                break;
            case 4:
                // save the connected device's name
                connectedDeviceName = msg.getData().getString(DEVICE_NAME);
                connectedDeviceAddress = msg.getData().getString(DEVICE_ADDRESS);
                callbackMessage.onCallback(LanguagesManager.getInstance().getString("connected_to", connectedDeviceName));
                break;
            case 5:
                String toastMessage = msg.getData().getString(TOAST);
                callbackMessage.onCallback(toastMessage);
                break;
        }
    }

    /**
     * Routes one received JSON text by its "type" field. Example: {"type":"BLUETOOTH"} goes to the
     * Bluetooth queue, and any other valid MessageType name goes to the gameplay queue. Non-JSON
     * text, a missing "type", or a name that is not a MessageType throws, is logged, and the
     * message is dropped.
     */
    public static void processMessage(String message) {
        JSONObject jsonObject = null;
        MessageType type;
        try {
            jsonObject = new JSONObject(message);
            type = MessageType.valueOf(jsonObject.getString("type"));
            switch (type) {
                case BLUETOOTH:
                    LocalCache.multiplayerBluetoothQueue.add(message);
                    break;

                default:
                    LogUtil.i("ADDED TO GAMEPLAY QUEUE");
                    LocalCache.multiplayerGameplayQueue.add(message);
                    break;
            }

        } catch (Exception e) {
            LogUtil.e(e);
        }

    }

    @Override
    public void setCallbackMessage(Callback<Object> callback) {
        this.callbackMessage = callback;
    }

    @Override
    public void setCallbackEnabled(Callback<Object> callbackEnabled) {
        this.callbackEnabled = callbackEnabled;
    }

    @Override
    public void setDeviceFoundCallback(Callback<Object> callbackDeviceFound) {
        this.callbackDeviceFound = callbackDeviceFound;
    }

    @Override
    public void setDiscoveryEndedCallback(Callback<Object> callbackDiscoveryEnded) {
        this.callbackDiscoveryEnded = callbackDiscoveryEnded;
    }

    @Override
    public void setCallbackConnected(Callback<Object> callback) {
        this.callbackConnected = callback;
    }

    @Override
    public ArrayList<com.lordalin.truco.model.BluetoothDevice> getPairedDevices() {
        // Lists bonded devices only, without discovery. No bonded devices gives an empty list.
        Set<android.bluetooth.BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        ArrayList<com.lordalin.truco.model.BluetoothDevice> devices = new ArrayList<com.lordalin.truco.model.BluetoothDevice>();
        for(android.bluetooth.BluetoothDevice device : pairedDevices) {
            devices.add(new com.lordalin.truco.model.BluetoothDevice(device.getName(), device.getAddress()));
        }
        return devices;
    }

    // The BroadcastReceiver that listens for discovered devices and
    // reports when discovery is finished
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LogUtil.i("Device receiver");
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                LogUtil.i("Found!");
                // Get the BluetoothDevice object from the Intent
                android.bluetooth.BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If it's already paired, skip it

                if (device.getBondState() != android.bluetooth.BluetoothDevice.BOND_BONDED) {
                    LogUtil.i("Bonded...");
                    com.lordalin.truco.model.BluetoothDevice btDevice = new com.lordalin.truco.model.BluetoothDevice(device.getName(), device.getAddress());
                    callbackDeviceFound.onCallback(btDevice);
                }
                // When discovery is finished, notify the callback
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                LogUtil.i("Discovery ended.");
                callbackDiscoveryEnded.onCallback(null);
            }
        }
    };

    @Override
    public void doDeviceClicked(String address) {
        try {
            cancelScanDevices();

            final String finalAddress = address;
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    // The address is wrapped in an Intent so the same connectDevice path serves
                    // both the picker result and a direct click.
                    intent.putExtra(DEVICE_ADDRESS, finalAddress);

                    connectDevice(intent, true);

                }
            });
        } catch (Exception ex) {
            LogUtil.e(ex);
        }

    }

    @Override
    public void cancelScanDevices() {
        LogUtil.i("Scanning canceled.");
        mBluetoothAdapter.cancelDiscovery();
    }

    @Override
    public void scanDevices() {
        try {
            // Any earlier registration is removed first, so repeated scans do not deliver each
            // broadcast twice; the exception when nothing was registered is ignored.
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception ex) {
        }
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered once for each of the two filters, so it receives both
        // actions.
        mContext.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(mReceiver, filter);

        // A scan already in progress is cancelled so that startDiscovery begins a fresh one.
        if (mBluetoothAdapter.isDiscovering()) {
            LogUtil.i("Scanning canceled.");
            mBluetoothAdapter.cancelDiscovery();
        }
        LogUtil.i("Scanning devices");
        mBluetoothAdapter.startDiscovery();
    }
}
