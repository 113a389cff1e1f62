/*
 * Keeps a process-wide reference to the application object once Android creates it, and binds
 * callers' connections to the BLE receiver service.
 */
package com.ixdavel.android.e12remote;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.valvotix.blereceiver.RBLService;

public class AppController extends Application {

    public static final String TAG = AppController.class
            .getSimpleName();

    private static AppController mInstance;

    private AppController service;

    public static synchronized AppController getInstance() {

        return mInstance == null ? new AppController() : mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Recorded here so that getInstance and getService return the instance the framework
        // created at startup.
        mInstance = this;
    }

    public void startService(ServiceConnection mServiceConnection) {
        Intent gattServiceIntent = new Intent(this, RBLService.class);
        // BIND_AUTO_CREATE starts RBLService if it is not already running. The boolean is only
        // logged, and the caller's connection gets the binder once the bind completes.
        boolean serviceResult = bindService(gattServiceIntent, mServiceConnection,
                BIND_AUTO_CREATE);
        Log.d(TAG, "startService: "+serviceResult);
    }

    public void stopService() {

    }

    public AppController getService() {
        return mInstance;
    }
}
