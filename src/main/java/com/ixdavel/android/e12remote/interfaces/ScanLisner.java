/*
 * Declares callbacks for a Bluetooth LE scan: completion with one device address, a single result
 * with its callback type, a batch of results, and failure with an error code.
 */
package com.ixdavel.android.e12remote.interfaces;

import android.bluetooth.le.ScanResult;

import java.util.List;

public interface ScanLisner {
     void onScanFinshed(String deviceAddress);
     void onScanResult(int callbackType, ScanResult result);
     void onBatchScanResults(List<ScanResult> results);
     void onScanFailed(int errorCode);
}
