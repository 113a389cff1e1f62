/*
 * Receives changed characteristic values from RBLService, which picks one receiver for each
 * notification.
 */
package com.valvotix.blereceiver;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface DataReceiver {
    void onDataReceivedBle(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
