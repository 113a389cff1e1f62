/*
 * Receives the GATT client events that RBLService forwards unchanged from its callback: connection
 * state, service discovery, characteristic read, write and change, and remote RSSI reads.
 */
package com.valvotix.blereceiver;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface BluetoothActionReceiver {
    void onBLEEvent(BluetoothGatt gatt, int status, int newState);

    void onBluetoothGattEvent(BluetoothGatt gatt, int status);

    void onCharacteristicReadEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicWriteEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicChangedEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onReadRemoteRssiEvent(BluetoothGatt gatt, int rssi, int status);
}
