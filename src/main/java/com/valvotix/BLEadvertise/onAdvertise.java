/*
 * Callbacks a BLE advertiser reports through: whether advertising started or failed,
 * characteristic writes from a remote device, state changes, device events and a status code.
 */
package com.valvotix.BLEadvertise;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.AdvertiseSettings;

	public interface onAdvertise {
		public void onAdvertiseSuccess(AdvertiseSettings settingsInEffect);
		 public void onAdvertiseFailure(int errorCode,String TAG);
		 public void onAdvertiseCharacteristicWrite(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value);
		 public void onNewState(int newState);
		 public void onAdvertiseEvent(BluetoothDevice device);
		 public void currentStatus(int status);
	}
