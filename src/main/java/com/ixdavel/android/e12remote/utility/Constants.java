/*
 * Request codes, a preference key and the download folder path shared across the app.
 */
package com.ixdavel.android.e12remote.utility;

import android.os.Environment;

public class Constants {
    public static final String MY_FORWARD_LINK = "forward_link";
    public static final int REQUEST_ENABLE_BT = 1;
    public static final int REQUEST_ENABLE_GPS=3;
    /**
     * Built once, when the class loads, from the external storage root, and ends with "/".
     */
    public static final String BLE_DATA_PATH= Environment.getExternalStorageDirectory()+"/base/cache/downloads/files/";
}
