/*
 * Runs this device as a BLE peripheral: a bound service opens a GATT server with one primary
 * service, holding a writable characteristic and a readable, notifiable one, and advertises that
 * service's UUID. The first bind through LocalBinder stores the listener and calls start(), and
 * events from the advertiser and from connected centrals then go to that listener. The server and
 * the notifiable characteristic sit in static fields that other classes can reach. onDestroy
 * closes the server and clears that field, so the next bind starts over.
 */
package com.valvotix.BLEadvertise;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import com.valvotix.blereceiver.RBLGattAttributes;

import java.util.UUID;

public class GattService extends Service {
    private static final String TAG = GattService.class.getSimpleName();
    private static final UUID SERVICE_UUID = UUID.fromString(RBLGattAttributes.BLE_SHIELD_SERVICE);

    /**
     * Null until start() runs and again after onDestroy; getService uses that null to decide
     * whether to set up and advertise.
     */
    public static BluetoothGattServer server;
    public static BluetoothGattCharacteristic rx_characteristic;
    public static boolean androidSendFile;

    private final IBinder mBinder = new LocalBinder();
    private BluetoothLeAdvertiser advertiser;
    private onAdvertise listener;
    /**
     * The central currently connected, set and cleared by onConnectionStateChange; null while none
     * is.
     */
    private BluetoothDevice connected;

    public class LocalBinder extends Binder {
        /**
         * The listener is stored before start() because the advertise and server callbacks call it
         * with no null check. On a later bind with the server already open, a still-connected
         * central is reported at once, so the new listener learns of it.
         */
        public GattService getService(onAdvertise listener) {
            GattService.this.listener = listener;
            if (server == null) {
                start();
            } else if (connected != null) {
                listener.onAdvertiseEvent(connected);
            }
            return GattService.this;
        }
    }

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.d(TAG, "advertising");
            listener.onAdvertiseSuccess(settingsInEffect);
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.e(TAG, "advertising failed: " + errorCode);
            listener.onAdvertiseFailure(errorCode, TAG);
        }
    };

    private final BluetoothGattServerCallback serverCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Any state other than connected clears the remembered device, so a later bind does
            // not report a central that has gone.
            connected = newState == BluetoothProfile.STATE_CONNECTED ? device : null;
            listener.currentStatus(status);
            listener.onNewState(newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                listener.onAdvertiseEvent(device);
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            // Answers with the characteristic's current value, marked as success at the requested
            // offset.
            server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // The acknowledgement echoes the written bytes and is sent before the listener sees
            // the write; a write without response is only passed on.
            if (responseNeeded) {
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
            listener.onAdvertiseCharacteristicWrite(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // Keeps the written value on the descriptor, for example a central switching
            // notifications on, so the descriptor holds what was last written.
            descriptor.setValue(value);
            if (responseNeeded) {
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
        }
    };

    private void start() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        server = manager.openGattServer(this, serverCallback);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Centrals write to this characteristic, with or without a response; the second one can
        // only be read or subscribed to.
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString(RBLGattAttributes.BLE_SHIELD_TX),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx_characteristic = new BluetoothGattCharacteristic(UUID.fromString(RBLGattAttributes.BLE_SHIELD_RX),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The client configuration descriptor gets read and write permission so that a central can
        // set and read its notification setting.
        rx_characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(RBLGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx_characteristic);
        server.addService(service);

        // Advertising is low latency, high power and connectable, and a timeout of 0 keeps it
        // running until it is stopped; the packet carries only the service UUID.
        advertiser = manager.getAdapter().getBluetoothLeAdvertiser();
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .setTimeout(0)
                .build();
        AdvertiseData data = new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
        advertiser.startAdvertising(settings, data, advertiseCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Advertising stops before the server closes; advertiser is null if start() never ran in
        // this instance.
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
        if (server != null) {
            server.close();
            // Clearing the static field lets the next bind run start() again.
            server = null;
        }
        super.onDestroy();
    }

    public int greatestCommonFactor(int a, int b) {
        // Euclid's algorithm by recursion: (12, 18) goes to (18, 12), then (12, 6), then (6, 0),
        // giving 6; (a, 0) returns a.
        return b == 0 ? a : greatestCommonFactor(b, a % b);
    }
}
