/*
 * Wraps one BLE GATT client connection in a bound service. A caller binds, hands its receivers to
 * LocalBinder.getService, then calls initialize() and connect(). Every callback from the
 * connection goes to the action receiver, and characteristic changes also go to a data receiver.
 * The read, write and notification methods act on the one BluetoothGatt held here and do nothing
 * while it is null, before connect() or after close().
 */
package com.valvotix.blereceiver;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class RBLService extends Service {
    private static final String TAG = RBLService.class.getSimpleName();

    public static final UUID UUID_BLE_SHIELD_SERVICE = UUID.fromString(RBLGattAttributes.BLE_SHIELD_SERVICE);
    public static final UUID UUID_BLE_SHIELD_TX = UUID.fromString(RBLGattAttributes.BLE_SHIELD_TX);
    public static final UUID UUID_BLE_SHIELD_RX = UUID.fromString(RBLGattAttributes.BLE_SHIELD_RX);
    public static final UUID UUID_CLIENT_CONFIG = UUID.fromString(RBLGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Written on the Bluetooth callback thread and read by callers, hence volatile; it holds a
     * BluetoothProfile state constant.
     */
    private volatile int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private BluetoothActionReceiver actionReceiver;
    private DataReceiver dataReceiver;
    /**
     * When set, takes change notifications in place of dataReceiver.
     */
    private DataReceiver fileListLisner;

    public class LocalBinder extends Binder {
        /**
         * Has to run before connect(), because the callbacks call actionReceiver with no null
         * check.
         */
        public RBLService getService(BluetoothActionReceiver actionReceiver, DataReceiver dataReceiver) {
            RBLService.this.actionReceiver = actionReceiver;
            RBLService.this.dataReceiver = dataReceiver;
            return RBLService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange: " + status + " " + newState);
            // Stored before forwarding, so a receiver that calls isDeviceConnected() from its
            // handler sees the new state.
            mConnectionState = newState;
            actionReceiver.onBLEEvent(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            actionReceiver.onBluetoothGattEvent(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            actionReceiver.onCharacteristicReadEvent(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            actionReceiver.onCharacteristicWriteEvent(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            actionReceiver.onCharacteristicChangedEvent(gatt, characteristic);
            // Only one data receiver gets each change: the file-list receiver while it is set,
            // otherwise dataReceiver, and none if both are null.
            DataReceiver receiver = fileListLisner != null ? fileListLisner : dataReceiver;
            if (receiver != null) {
                receiver.onDataReceivedBle(gatt, characteristic);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            actionReceiver.onReadRemoteRssiEvent(gatt, rssi, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // False when the system has no Bluetooth manager or no adapter; connect() then refuses to
        // run.
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "connect: adapter not initialized or no address");
            return false;
        }
        // autoConnect is false, so this is a direct connection attempt. The state becomes
        // connecting at once and later follows onConnectionStateChange. An address that is not a
        // valid Bluetooth address makes getRemoteDevice throw IllegalArgumentException.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Only requests the disconnection; the outcome arrives through
            // onConnectionStateChange, and close() is what releases the BluetoothGatt.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Reset here so that isDeviceConnected() is false after closing, even without a final
        // state callback.
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null) {
            return;
        }
        // Turns on local delivery, then writes the client configuration descriptor so the remote
        // device starts or stops sending; without that descriptor only the local flag changes.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public BluetoothGattService getSupportedGattService() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getService(UUID_BLE_SHIELD_SERVICE);
    }

    /**
     * Returns the TX characteristic; null before services are discovered or when the device lacks
     * the service.
     */
    public BluetoothGattCharacteristic getBluetoothGattCharacteristic() {
        BluetoothGattService service = getSupportedGattService();
        return service == null ? null : service.getCharacteristic(UUID_BLE_SHIELD_TX);
    }

    public boolean isDeviceConnected() {
        // True only while a BluetoothGatt is held and the last reported state is connected.
        return mBluetoothGatt != null && mConnectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean checkBleConnectivity(Map<UUID, BluetoothGattCharacteristic> map) {
        // The map is read only when connected, so it may be null while disconnected; a connection
        // whose map has no TX entry gives false.
        return isDeviceConnected() && map.get(UUID_BLE_SHIELD_TX) != null;
    }

    public int greatestCommonFactor(int a, int b) {
        // Euclid's algorithm: (12, 18) recurses through (18, 12), (12, 6) and (6, 0), and returns
        // 6.
        return b == 0 ? a : greatestCommonFactor(b, a % b);
    }

    public void setFileListLisner(DataReceiver receiver) {
        // Replaces any earlier file-list receiver; removeFileListLisner hands notifications back
        // to dataReceiver.
        fileListLisner = receiver;
    }

    public void removeFileListLisner() {
        fileListLisner = null;
    }
}
