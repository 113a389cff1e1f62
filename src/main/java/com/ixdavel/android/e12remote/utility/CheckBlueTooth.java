/*
 * Checks Bluetooth and GPS state for an Activity, prompts the user to turn them on, and runs a
 * Bluetooth LE scan whose events go to a ScanLisner. statusBlutooth must run first: it is the only
 * method that sets mBluetoothManager, which bluetoothOn reads, and it also sets mBluetoothAdapter,
 * which stopBluetooth and startScanning use. Both prompts are started with startActivityForResult,
 * so the Activity gets their outcome in its result callback under request code 2 for Bluetooth and
 * Constants.REQUEST_ENABLE_GPS for location.
 */
package com.ixdavel.android.e12remote.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.ixdavel.android.e12remote.interfaces.ScanLisner;

import java.util.List;

public class CheckBlueTooth {
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    String TAG="CheckBlueTooth";
    Activity mActivity;
    /**
     * Set by startScanning; stopScanning checks it for null, so stopping before any scan has
     * started does nothing.
     */
    public BluetoothLeScanner scanner;
    private ScanLisner scanLisner;


    public CheckBlueTooth(Activity mActivity,ScanLisner scanLisner) {
        this.mActivity = mActivity;
        this.scanLisner=scanLisner;
    }
    public void bluetoothOn(){
        // Relies on mBluetoothManager being set by an earlier statusBlutooth call.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Ble not supported");
            // With no adapter the hosting Activity is closed.
            mActivity.finish();
            return;
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The Activity receives this request's result under request code 2.
            mActivity.startActivityForResult(enableBtIntent, 2);
        }
    }
    public boolean statusGPS(){
        LocationManager manager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // Checks only the GPS provider, so it returns false even when network-based location is
        // on.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    public  boolean statusBlutooth(){
        mBluetoothManager =
                (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Returns false both when the device has no adapter and when Bluetooth is switched off.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }
    public void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // The dialog cannot be cancelled, so the user must choose Yes or No.
        builder.setMessage("Enable Location to allow \"E12 Remote \" to connect to Accessories")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        mActivity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Constants.REQUEST_ENABLE_GPS);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                        // Choosing No closes the hosting Activity.
                        mActivity.finish();

                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void stopBluetooth() {
        mBluetoothAdapter.disable();
    }


    public void startScanning() {
        // Uses the adapter set by statusBlutooth. The same scanCallback instance is passed here
        // and in stopScanning, because the platform uses it to tell which scan to stop.
        scanner = mBluetoothAdapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
    }

    public void stopScanning() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }
    /**
     * Passes each scan event to scanLisner unchanged. Single results arrive as
     * onScanResult.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            scanLisner.onScanResult(callbackType,result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            scanLisner.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            scanLisner.onScanFailed(errorCode);
        }

    };

}
