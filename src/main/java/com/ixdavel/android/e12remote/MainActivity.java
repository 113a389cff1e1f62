/*
 * Finds a Bluetooth LE peripheral that advertises the BLE shield service, binds RBLService to
 * connect to it, and reacts to short text messages arriving from it by opening ScreenSlideActivity
 * or a FileListingFragment. Control runs in a fixed chain: onStart calls checkAndroidVersion,
 * which checks runtime permissions, then AllSetGoForBluetoothWork, which turns on Bluetooth and
 * location and starts scanning. A matching scan result binds the service, onServiceConnected
 * connects, onBLEEvent starts service discovery, and onBluetoothGattEvent hands the discovered
 * service to getGattService, which stores the TX characteristic in map and turns on RX
 * notifications. Data then reaches bleDataAvailable through onDataReceivedBle, and a disconnect
 * unbinds the service and restarts scanning unless isbackpressed is set. A separate download chain
 * walks presentationBleModelList one entry at a time through the shared position index.
 */
package com.ixdavel.android.e12remote;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.ixdavel.android.e12remote.adapters.AdvertiserAdapter;
import com.ixdavel.android.e12remote.fragments.FileListingFragment;
import com.ixdavel.android.e12remote.interfaces.ScanLisner;
import com.ixdavel.android.e12remote.models.AdvertiserModel;
import com.ixdavel.android.e12remote.presentationController.PresentationBLEModel;
import com.ixdavel.android.e12remote.presentationController.ScreenSlideActivity;
import com.ixdavel.android.e12remote.utility.CheckBlueTooth;
import com.ixdavel.android.e12remote.utility.Constants;
import com.valvotix.basealert.AlertLogToast;
import com.valvotix.blereceiver.BluetoothActionReceiver;
import com.valvotix.blereceiver.DataReceiver;
import com.valvotix.blereceiver.RBLGattAttributes;
import com.valvotix.blereceiver.RBLService;
import com.valvotix.fileDownload.DownLoadFile;
import com.valvotix.fileDownload.onDownLoadFile;
import com.valvotix.fileDownload.onDownLoadProgress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

/**
 * Gets scan callbacks through ScanLisner from the CheckBlueTooth object it creates, and GATT and
 * data callbacks through BluetoothActionReceiver and DataReceiver once it hands itself to
 * RBLService in onServiceConnected. Most of the fields below are state shared between those
 * callbacks, so the order in which the callbacks arrive matters.
 */
public class MainActivity extends AppCompatActivity implements ScanLisner, AdapterView.OnItemClickListener,BluetoothActionReceiver,DataReceiver {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Used only by getPermission; onRequestPermissionsResult has no case for it, so its result is
     * ignored. The same value 2 is the request code that the first three branches of
     * onActivityResult test for.
     */
    private static final int MY_PERMISSIONS_REQUEST = 2;
    /**
     * Routes the answer to the fine-location request to the first case of
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_FOR_LOCATION = 9001;
    /**
     * Routes the answer to the storage-write request to the second case of
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_FOR_STORAGE = 9003;
    static String linkParametersfinalData = "";
    private static int progressStatus = 0;
    public String DEVICE_TYPE;
    public AlertDialog alert;
    public ListView listView;
    public Context context;
    public HashMap<String, AdvertiserModel> advertiserList;
    AdvertiserAdapter advertiserAdapter;
    public ProgressDialog bar;
    public String data;
    public ArrayList<String> arrayList;
    public ProgressDialog fileBar;
    public boolean receivedIds;
    public ProgressDialog connectionBar;
    public boolean setRatio;
    public ProgressDialog msgTransferBar;
    public ProgressBar progressBar;
    public boolean isRegisterReceiver;
    public int size;
    public String file_status = "";
    public boolean isAnotherPage = false;
    public int checkLength = 0;
    CheckBlueTooth checkBlueToothObj;
    //For UUID Check
    List<ParcelUuid> uuid;
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;
    ActionBar actionBar;
    ProgressDialog progressDialog;
    DataReceiver dataReceiverObj;
    String ipAddress = "";
    /**
     * Filled by getGattService with the TX characteristic keyed by its UUID. It is passed to
     * checkBleConnectivity in AllSetGoForBluetoothWork and handed to FileListingFragment, so it
     * must be filled before either of them runs.
     */
    public Map<UUID, BluetoothGattCharacteristic> map = new HashMap<>();
    /**
     * Fixed JSON text: PRES_FLOW.BRANDS holds brand objects, each with a DOCS array whose entries
     * carry ORDER, DOC_ID, DOC_NAME, FILE_TYPE_ATTACH, FILE_PATH, PAGE_INFO and, for zip entries,
     * an HTML_PATH object; INDEX.FUNCTION_NAME sits beside it. The same DOC_ID can appear several
     * times across and within brands.
     */
    String playerData = "{\n" +
            "   \"PRES_FLOW\":{\n" +
            "      \"BRANDS\":[\n" +
            "         {\n" +
            "            \"ORDER\":\"1\",\n" +
            "            \"BRAND_CODE\":\"U020\",\n" +
            "            \"DESCRIPTION\":\"Nusam\",\n" +
            "            \"TAG_LINE\":\"Nusam\",\n" +
            "            \"MUST_PITCH\":\"Y\",\n" +
            "            \"HAS_ZIP\":true,\n" +
            "            \"DOCS\":[\n" +
            "               {\n" +
            "                  \"ORDER\":\"3\",\n" +
            "                  \"DOC_ID\":\"0000001611\",\n" +
            "                  \"DOC_NAME\":\"sample-portrait.jpg\",\n" +
            "                  \"DOC_TYPE_ATTACH\":\"Presentation\",\n" +
            "                  \"FILE_TYPE_ATTACH\":\"jpg\",\n" +
            "                  \"FILE_PATH\":\"/base/cache/downloads/files/sample-portrait.jpg\",\n" +
            "                  \"PAGE_SELECTED\":true,\n" +
            "                  \"PAGE_INFO\":\"\"\n" +
            "               },\n" +
            "               {\n" +
            "                  \"ORDER\":\"1\",\n" +
            "                  \"DOC_ID\":\"0000001600\",\n" +
            "                  \"DOC_NAME\":\"surgery.zip\",\n" +
            "                  \"DOC_TYPE_ATTACH\":\"Presentation\",\n" +
            "                  \"FILE_TYPE_ATTACH\":\"zip\",\n" +
            "                  \"PAGE_INFO\":\"nusam.html\",\n" +
            "                  \"FILE_PATH\":\"/base/cache/downloads/files/surgery.zip\",\n" +
            "                  \"HTML_PATH\":{\n" +
            "                     \"changingThisBreaksApplicationSecurity\":\"http://203.0.113.10:9090/portal/extractedFiles/0000001600/surgery/nusam.html\"\n" +
            "                  },\n" +
            "                  \"PAGE_SELECTED\":true\n" +
            "               },\n" +
            "               {\n" +
            "                  \"ORDER\":\"5\",\n" +
            "                  \"DOC_ID\":\"0000001603\",\n" +
            "                  \"DOC_NAME\":\"ortho.zip\",\n" +
            "                  \"DOC_TYPE_ATTACH\":\"Presentation\",\n" +
            "                  \"FILE_TYPE_ATTACH\":\"zip\",\n" +
            "                  \"PAGE_INFO\":\"pyrodex.html\",\n" +
            "                  \"FILE_PATH\":\"/base/cache/downloads/files/ortho.zip\",\n" +
            "                  \"HTML_PATH\":{\n" +
            "                     \"changingThisBreaksApplicationSecurity\":\"http://203.0.113.10:9090/portal/extractedFiles/0000001603/ortho/pyrodex.html\"\n" +
            "                  },\n" +
            "                  \"PAGE_SELECTED\":true\n" +
            "               },\n" +
            "               {\n" +
            "                  \"ORDER\":\"2\",\n" +
            "                  \"DOC_ID\":\"0000001602\",\n" +
            "                  \"DOC_NAME\":\"survey.zip\",\n" +
            "                  \"DOC_TYPE_ATTACH\":\"Presentation\",\n" +
            "                  \"FILE_TYPE_ATTACH\":\"zip\",\n" +
            "                  \"PAGE_INFO\":\"survey.html\",\n" +
            "                  \"FILE_PATH\":\"/base/cache/downloads/files/survey.zip\",\n" +
            "                  \"HTML_PATH\":{\n" +
            "                     \"changingThisBreaksApplicationSecurity\":\"http://203.0.113.10:9090/portal/extractedFiles/0000001602/survey/survey.html\"\n" +
            "                  },\n" +
            "                  \"PAGE_SELECTED\":true\n" +
            "               },\n" +
            "               {\n" +
            "                  \"ORDER\":\"3\",\n" +
            "                  \"DOC_ID\":\"0000001611\",\n" +
            "                  \"DOC_NAME\":\"sample-portrait.jpg\",\n" +
            "                  \"DOC_TYPE_ATTACH\":\"Presentation\",\n" +
            "                  \"FILE_TYPE_ATTACH\":\"jpg\",\n" +
            "                  \"FILE_PATH\":\"/base/cache/downloads/files/sample-portrait.jpg\",\n" +
            "                  \"PAGE_SELECTED\":true,\n" +
            "                  \"PAGE_INFO\":\"\"\n" +
            "               },\n" +
            "               {\n" +
            "                  \"ORDER\":\"7\",\n" +
            "                  \"DOC_ID\":\"0000001664\",\n" +
            "                  \"DOC_NAME\":\"test.mp4\",\n" +
            "                  \"DOC_TYPE_ATTACH\":\"Product Demo\",\n" +
            "                  \"FILE_TYPE_ATTACH\":\"mp4\",\n" +
            "                  \"FILE_PATH\":\"/base/cache/downloads/files/test.mp4\",\n" +
            "                  \"PAGE_SELECTED\":true,\n" +
            "                  \"PAGE_INFO\":\"\"\n" +
            "               }\n" +
            "            ]\n" +
            "         },\n" +
            "         {\n" +
            "            \"ORDER\":\"2\",\n" +
            "            \"BRAND_CODE\":\"U022\",\n" +
            "            \"DESCRIPTION\":\"Mebiz SR\",\n" +
            "            \"TAG_LINE\":\"Mebiz SR\",\n" +
            "            \"HAS_ZIP\":true,\n" +
            "            \"DOCS\":[\n" +
            "               {\n" +
            "                  \"ORDER\":\"4\",\n" +
            "                  \"DOC_ID\":\"0000001604\",\n" +
            "                  \"DOC_NAME\":\"medicine.zip\",\n" +
            "                  \"DOC_TYPE_ATTACH\":\"Presentation\",\n" +
            "                  \"FILE_TYPE_ATTACH\":\"zip\",\n" +
            "                  \"PAGE_INFO\":\"mebiz.html\",\n" +
            "                  \"FILE_PATH\":\"/base/cache/downloads/files/medicine.zip\",\n" +
            "                  \"HTML_PATH\":{\n" +
            "                     \"changingThisBreaksApplicationSecurity\":\"http://203.0.113.10:9090/portal/extractedFiles/0000001604/medicine/mebiz.html\"\n" +
            "                  },\n" +
            "                  \"PAGE_SELECTED\":true\n" +
            "               }\n" +
            "            ]\n" +
            "         },\n" +
            "         {\n" +
            "            \"ORDER\":\"3\",\n" +
            "            \"BRAND_CODE\":\"B000000019\",\n" +
            "            \"DESCRIPTION\":\"Pyrodex\",\n" +
            "            \"TAG_LINE\":\"Pyrodex\",\n" +
            "            \"MUST_PITCH\":\"N\",\n" +
            "            \"HAS_ZIP\":true,\n" +
            "            \"DOCS\":[\n" +
            "               {\n" +
            "                  \"ORDER\":\"7\",\n" +
            "                  \"DOC_ID\":\"0000001664\",\n" +
            "                  \"DOC_NAME\":\"test.mp4\",\n" +
            "                  \"DOC_TYPE_ATTACH\":\"Product Demo\",\n" +
            "                  \"FILE_TYPE_ATTACH\":\"mp4\",\n" +
            "                  \"FILE_PATH\":\"/base/cache/downloads/files/test.mp4\",\n" +
            "                  \"PAGE_SELECTED\":true,\n" +
            "                  \"PAGE_INFO\":\"\"\n" +
            "               },\n" +
            "               {\n" +
            "                  \"ORDER\":\"5\",\n" +
            "                  \"DOC_ID\":\"0000001603\",\n" +
            "                  \"DOC_NAME\":\"ortho.zip\",\n" +
            "                  \"DOC_TYPE_ATTACH\":\"Presentation\",\n" +
            "                  \"FILE_TYPE_ATTACH\":\"zip\",\n" +
            "                  \"PAGE_INFO\":\"pyrodex.html\",\n" +
            "                  \"FILE_PATH\":\"/base/cache/downloads/files/ortho.zip\",\n" +
            "                  \"HTML_PATH\":{\n" +
            "                     \"changingThisBreaksApplicationSecurity\":\"http://203.0.113.10:9090/portal/extractedFiles/0000001603/ortho/pyrodex.html\"\n" +
            "                  },\n" +
            "                  \"PAGE_SELECTED\":true\n" +
            "               },\n" +
            "               {\n" +
            "                  \"ORDER\":\"6\",\n" +
            "                  \"DOC_ID\":\"0000001611\",\n" +
            "                  \"DOC_NAME\":\"sample-portrait.jpg\",\n" +
            "                  \"DOC_TYPE_ATTACH\":\"Presentation\",\n" +
            "                  \"FILE_TYPE_ATTACH\":\"jpg\",\n" +
            "                  \"FILE_PATH\":\"/base/cache/downloads/files/sample-portrait.jpg\",\n" +
            "                  \"PAGE_SELECTED\":true,\n" +
            "                  \"PAGE_INFO\":\"\"\n" +
            "               },\n" +
            "               {\n" +
            "                  \"ORDER\":\"7\",\n" +
            "                  \"DOC_ID\":\"0000001664\",\n" +
            "                  \"DOC_NAME\":\"test.mp4\",\n" +
            "                  \"DOC_TYPE_ATTACH\":\"Product Demo\",\n" +
            "                  \"FILE_TYPE_ATTACH\":\"mp4\",\n" +
            "                  \"FILE_PATH\":\"/base/cache/downloads/files/test.mp4\",\n" +
            "                  \"PAGE_SELECTED\":true,\n" +
            "                  \"PAGE_INFO\":\"\"\n" +
            "               },\n" +
            "               {\n" +
            "                  \"ORDER\":\"8\",\n" +
            "                  \"DOC_ID\":\"0000001665\",\n" +
            "                  \"DOC_NAME\":\"pdf-sample.pdf\",\n" +
            "                  \"DOC_TYPE_ATTACH\":\"Product Demo\",\n" +
            "                  \"FILE_TYPE_ATTACH\":\"pdf\",\n" +
            "                  \"FILE_PATH\":\"/base/cache/downloads/files/pdf-sample.pdf\",\n" +
            "                  \"PAGE_SELECTED\":true,\n" +
            "                  \"PAGE_INFO\":\"1-1\"\n" +
            "               },\n" +
            "               {\n" +
            "                  \"ORDER\":\"5\",\n" +
            "                  \"DOC_ID\":\"0000001603\",\n" +
            "                  \"DOC_NAME\":\"ortho.zip\",\n" +
            "                  \"DOC_TYPE_ATTACH\":\"Presentation\",\n" +
            "                  \"FILE_TYPE_ATTACH\":\"zip\",\n" +
            "                  \"PAGE_INFO\":\"pyrodex.html\",\n" +
            "                  \"FILE_PATH\":\"/base/cache/downloads/files/ortho.zip\",\n" +
            "                  \"HTML_PATH\":{\n" +
            "                     \"changingThisBreaksApplicationSecurity\":\"http://203.0.113.10:9090/portal/extractedFiles/0000001603/ortho/pyrodex.html\"\n" +
            "                  },\n" +
            "                  \"PAGE_SELECTED\":true\n" +
            "               }\n" +
            "            ]\n" +
            "         }\n" +
            "      ]\n" +
            "   },\n" +
            "   \"INDEX\":{\n" +
            "      \"FUNCTION_NAME\":\"callPresDataModel\"\n" +
            "   }\n" +
            "}";
    int client_Ratio;
    int remote_Ratio;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. AllSetGoForBluetoothWork
     * tests it for null to decide between a plain scan and a connectivity check.
     */
    private RBLService mBluetoothLeService;
    IBinder iBindservice;
    /**
     * mDeviceAddress must be set by onScanResult or onScanFinshed before bindService is called,
     * because onServiceConnected passes it straight to connect.
     */
    private String mDeviceAddress,mDeviceName;
    private ArrayList<String> deviceListName = new ArrayList<>();

    //Binder Received Servie
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The activity is handed to the service twice, which is how the onBLEEvent,
            // onBluetoothGattEvent and onDataReceivedBle callbacks below get invoked.
            mBluetoothLeService = ((RBLService.LocalBinder) service).getService(MainActivity.this, MainActivity.this);
            // If initialization fails the activity finishes at once and no connect is attempted.
            if (!mBluetoothLeService.initialize()) {
                Log.e("Service Connection", "Unable to initialize Bluetooth");
                finish();
                return;
            }
            // Automatically connects to the device upon successful start-up initialization.
            mBluetoothLeService.connect(mDeviceAddress);
            // The raw binder and the file list listener are recorded only after connect has been
            // issued.
            iBindservice = service;
            mBluetoothLeService.setFileListLisner(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected: ");
            // Clearing the reference makes the next AllSetGoForBluetoothWork call scan again
            // instead of asking the service about its connection.
            mBluetoothLeService = null;
        }
    };
    private int NOTIFICATION_ID = 0;
    /**
     * Set to true just before each bindService call and cleared before each unbindService call.
     * This keeps bleDisconnected and onDestroy from unbinding a connection that is not bound,
     * which Android reports with an IllegalArgumentException.
     */
    public boolean serviceRegister = false;
    private String deviceName;
    private String previousName;
    File folder;
    /**
     * Base folder under external storage that _dirChecker appends subfolder names to; it already
     * ends with a slash.
     */
    static String path = Environment.getExternalStorageDirectory() + "/presentation/";// create presentation-folder for placing unzipped file
    int id = 1;

    int remote_hght;
    int peripheral_hght;
    private StringBuilder getStringValue;
    ByteArrayOutputStream outputStream;
    Timer T;
    int factor;
    ArrayAdapter adapter;
    private Handler handler;
    boolean isbackpressed;
    int position=0;
    /**
     * Default value only; getDownloadUrl overwrites this field on every call with the document id
     * and type it is given.
     */
    String docDwldLink="http://203.0.113.10:9090/portal/WebITMDocumentHandlerServlet?ACTION=GET_DOCUMENT&USER=YOUR_USER_ID&PASSWORD=YOUR_PASSWORD&DOC_ID=0000001665&DOC_TYPE=pdf";
    public static String zipFileName;
    /**
     * Created empty in initViews. downloadDataFromNet indexes it with position, so it must hold at
     * least position+1 entries when the chain starts.
     */
    private List<PresentationBLEModel> presentationBleModelList;

    /**
     * JSON array of three-element arrays in the order document id, file name, page info. For
     * example, the second element yields docIdb "0000001600", docName "surgery.zip" and page info
     * "nusam.html".
     */
    private String bleData="[[\"0000001611\",\"sample-portrait.jpg\",\"\"],[\"0000001600\",\"surgery.zip\",\"nusam.html\"],[\"0000001603\",\"ortho.zip\",\"pyrodex.html\"],[\"0000001602\",\"survey.zip\",\"survey.html\"],[\"0000001611\",\"sample-portrait.jpg\",\"\"],[\"0000001664\",\"test.mp4\",\"\"],[\"0000001604\",\"medicine.zip\",\"mebiz.html\"],[\"0000001664\",\"test.mp4\",\"\"],[\"0000001603\",\"ortho.zip\",\"pyrodex.html\"],[\"0000001611\",\"sample-portrait.jpg\",\"\"],[\"0000001664\",\"test.mp4\",\"\"],[\"0000001665\",\"pdf-sample.pdf\",\"1-1\"],[\"0000001603\",\"ortho.zip\",\"pyrodex.html\"]]";
    /**
     * Small JSON object with an FL base and a DS array of a1, a2 and a3 entries; note that the DS
     * values carry trailing spaces.
     */
    String playerDataa="{\n" +
            "\t\"FL\": \"http://203.0.113.10:9090/portal/extractedFiles/\",\n" +
            "\n" +
            "\t\"DS\": [{\n" +
            "\t\t\"a1\": \"surgery.zip \",\n" +
            "\t\t\"a2\": \"nusam.html \",\n" +
            "\t\t\"a3\": \"0000001600 \"\n" +
            "\t}]\n" +
            "\n" +
            "}";

    //Updating the ble status
    private void bleConnected() {
        // The action bar and the dialog are touched on the UI thread because onBLEEvent calls this
        // method directly from the Bluetooth callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionBar.setSubtitle("Connected to " + deviceName);
                Log.e(TAG, "Connected");
                if (connectionBar.isShowing()) {
                    connectionBar.dismiss();
                }
                // Scanning stops once the link is up, so that later matching advertisements do not
                // start another bind.
                checkBlueToothObj.stopScanning();
            }
        });

    }

    /**
     * Runs on the UI thread, posted there by onBLEEvent, and tears down the binding before
     * deciding whether to look for the peripheral again.
     */
    private void bleDisconnected()
    {
        actionBar.setSubtitle("Disconnected");
        Log.e(TAG, "Disconnected");

        // The flag is cleared first, so a second disconnect event for the same binding skips the
        // unbind.
        if(serviceRegister)
        {
            serviceRegister = false;
            if (mServiceConnection != null)
            {
                unbindService(mServiceConnection);
            }
            // The service reference is still set at this point, because an explicit unbindService
            // does not trigger onServiceDisconnected; disconnect and close act on that same
            // instance.
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
        }
       // checkBlueToothObj stays null until AllSetGoForBluetoothWork has run once, so the null
       // test keeps an early disconnect from failing.
       if(!isbackpressed && checkBlueToothObj!=null){
           checkBlueToothObj.startScanning();
           actionBar.setSubtitle("Scanning...");
           Log.e(TAG, "Scanning...");
           Log.e("Reconnection", "scanning started");
        }
    }



    /**
     * Builds the UI and the dialogs only; the Bluetooth work starts later, from onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("TTTT","dfdfdfd");
        super.onCreate(savedInstanceState);
        Log.e("TTTT","dfdfdfd");
        setContentView(R.layout.activity_main);
        context = this;
        // initViews has to follow setContentView, because findViewById only finds views after the
        // layout is inflated, and it has to come before listView is used at the end of this
        // method.
        initViews();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The screen height in pixels is kept in remote_hght.
        remote_hght = metrics.heightPixels;
        Log.w("Display", String.valueOf(remote_hght));
        actionBar = getSupportActionBar();
        getStringValue = new StringBuilder();
        outputStream = new ByteArrayOutputStream();
        // Shown when a bind starts in onScanResult or onScanFinshed, and dismissed by bleConnected
        // or getGattService. It can be cancelled with Back.
        connectionBar = new ProgressDialog(this);
        connectionBar.setMessage("Connecting to device. Please wait...");
        connectionBar.setIndeterminate(false);
        connectionBar.setMax(100);
        connectionBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        connectionBar.setCancelable(true);
        connectionBar.setIndeterminate(false);
        // Not cancelable, so once shown it closes only through the dismiss in getGattService.
        msgTransferBar = new ProgressDialog(this);
        msgTransferBar.setIndeterminate(false);
        msgTransferBar.setMax(100);
        msgTransferBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        msgTransferBar.setCancelable(false);
        msgTransferBar.setIndeterminate(false);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        arrayList = new ArrayList<>();
        handler = new Handler();
        // Backed by arrayList. onItemClick reads arrayList at the clicked position, so the two
        // must be changed together, followed by notifyDataSetChanged.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arrayList);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Parses bleData with Gson and then starts the sequential download chain, showing
     * progressDialog while it runs.
     */
    private void parseBleData()
    {
        JsonParser parser=new JsonParser();

        // The casts assume the top level is an array and each element is an array with at least
        // three entries; any other shape throws ClassCastException or IndexOutOfBoundsException.
        JsonArray elements=(JsonArray)parser.parse(bleData);
        for (int i=0;i<elements.size();i++)
        {
            JsonArray jsonArray=(JsonArray)elements.get(i);
            String docIdb=jsonArray.get(0).getAsString();
            String docName=jsonArray.get(1).getAsString();
            Log.d(TAG, "parseBleData: docName "+docName);
            // The extension is taken as the last three characters, so "pdf-sample.pdf" gives "pdf"
            // and "surgery.zip" gives "zip". Every name must be at least three characters long.
            String fileTypeAttach=docName.substring(docName.length()-3);
            Log.d(TAG, "parseBleData: fileTypeAttach "+fileTypeAttach);
            // String.valueOf on a JsonElement returns its JSON text, so the quotes stay: the entry
            // "1-1" becomes a five-character string with quote marks at both ends.
            String pageInfo=String.valueOf(jsonArray.get(2));
        }
        Log.d(TAG, "downloadRequiredFiles: "+presentationBleModelList.toString());
        Log.d(TAG, "downloadRequiredFiles: "+presentationBleModelList.size());
        downloadDataFromNet();
        progressDialog.show();

    }

    /**
     * Works through presentationBleModelList recursively, using the position field as a cursor.
     * Each step either skips a file already on disk or starts an asynchronous download whose
     * callback advances position and calls this method again. The chain stops after the last
     * index; position is never reset here, so a second call carries on from where the last pass
     * stopped.
     */
    private void downloadDataFromNet() {
        Log.d(TAG, "downloadDataFromNet: position "+position);
        // fileExists also shows a "File already exists" snackbar when it returns true.
        if (!fileExists(presentationBleModelList.get(position).getDocName()))
        {
            DownLoadFile downLoadFile=new DownLoadFile();

            // The arguments are the target folder, the local file name, a null fourth argument,
            // the URL built from the document id and extension, then the completion and progress
            // callbacks.
            downLoadFile.DownLoadFileFromServer(this, Constants.BLE_DATA_PATH, presentationBleModelList.get(position).getDocName(), null, getDownloadUrl(presentationBleModelList.get(position).getDocId(), presentationBleModelList.get(position).getFileTypeAttach()), new onDownLoadFile() {
                @Override
                public void onDownloadComplete(int statusCode, File downloadedFile) {
                    // Only status 200 dismisses progressDialog. Both branches advance position, so
                    // a failed download does not stop the rest of the chain.
                    if (statusCode==200){
                        Snackbar.make(findViewById(android.R.id.content),"File Download Complete",Snackbar.LENGTH_SHORT).show();
                        Log.d(TAG, "onDownloadComplete: "+presentationBleModelList.size());
                        Log.d(TAG, "onDownloadComplete: position"+position);
                        if (progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                        // With three entries, completions at positions 0 and 1 start downloads for
                        // 1 and 2, and a completion at position 2 ends the chain.
                        if (!(position==presentationBleModelList.size()-1)) {
                            position++;
                            downloadDataFromNet();
                        }
                    }else {
                        if (!(position==presentationBleModelList.size()-1)) {
                            position++;
                            downloadDataFromNet();
                        }
                    }
                }
            }, new onDownLoadProgress() {
                @Override
                public void onProgressUpdate(long written, long total) {
                    // The percentage is written/total*100 formatted with no decimals, so 512 of
                    // 2048 bytes at position 1 of a three-entry list reads " (25%) downloaded file
                    // 1of 2". A total of 0 prints -1, and the second number is the last index, not
                    // the count.
                    progressDialog.setMessage(String.format(" (%2.0f%%) downloaded", total > 0 ? written * 1.0 / total * 100 : -1) +" file "+position+"of "+(presentationBleModelList.size()-1));
                    progressDialog.show();

                }
            });
        }else {
            // Existing files are skipped without a network call. The completion toast appears only
            // when the last entry is already on disk; a chain that ends with a network download
            // shows no toast.
            if (!(position==presentationBleModelList.size()-1)) {
                position++;
                downloadDataFromNet();
            }else {
                Log.d(TAG, "downloadDataFromNet: All Downloads completed");
                Toast.makeText(this, "All Downloads completed", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * docName is appended directly to Constants.BLE_DATA_PATH, so any path separator has to come
     * from that constant.
     */
    private boolean fileExists(String docName) {
        File file=new File(Constants.BLE_DATA_PATH+docName);
        if (file.exists()){
            Snackbar.make(findViewById(android.R.id.content),"File already exists",Snackbar.LENGTH_SHORT).show();
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Plain concatenation with no URL encoding, so docId and fileTypeAttach must already be
     * URL-safe. For example, "0000001665" and "pdf" end the link with
     * DOC_ID=0000001665&DOC_TYPE=pdf, and the result is also stored in docDwldLink.
     */
    private String getDownloadUrl(String docId, String fileTypeAttach) {
         docDwldLink="http://203.0.113.10:9090/portal/WebITMDocumentHandlerServlet?ACTION=GET_DOCUMENT&USER=YOUR_USER_ID&PASSWORD=YOUR_PASSWORD&DOC_ID="+docId+"&DOC_TYPE="+fileTypeAttach;
        return docDwldLink;
    }

    /**
     * Must run after setContentView. It creates the collections and the dialog that the other
     * methods use without null checks.
     */
    private void initViews() {
        listView = (ListView) findViewById(R.id.listView);
        advertiserList = new HashMap<>();
        progressDialog=new ProgressDialog(this);
        presentationBleModelList=new ArrayList<>();
    }

    /**
     * Because the conditions are joined with &&, this acts on Android 6 and up only when all four
     * permissions are missing, and explains only when a rationale is due for all four. In that
     * case it only logs; otherwise it requests all four together.
     */
    private void getPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) &&
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {

                Log.i("Requesting permission", "yes");

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST);
            }
        }
    }
    /**
     * Before Android 6 permissions are granted at install time, so the runtime checks are skipped.
     */
    private void checkAndroidVersion(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }else {

            AllSetGoForBluetoothWork();

        }
    }

    /**
     * Works through the prerequisites in turn: Bluetooth on, then location on, then scanning. Each
     * missing prerequisite starts its own request and returns, and onActivityResult resumes the
     * flow when the user answers. Each call replaces checkBlueToothObj with a new instance.
     */
    private void AllSetGoForBluetoothWork() {
        Toast.makeText(this, "All Set", Toast.LENGTH_SHORT).show();

        checkBlueToothObj = new CheckBlueTooth(this,this);
        if (!checkBlueToothObj.statusBlutooth()) {
            checkBlueToothObj.bluetoothOn();
        } else {
            if(!checkBlueToothObj.statusGPS()){
                // The location dialog itself is launched from MainActivity.this inside the result
                // callback, so passing the application context here only serves to build the API
                // client.
                displayLocationSettingsRequest(getApplicationContext());
            }else {

                if(mBluetoothLeService==null){
                    checkBlueToothObj.startScanning();
                    actionBar.setSubtitle("Scanning...");
                }else {

                    // With a service already bound, scanning restarts only if checkBleConnectivity
                    // reports no working link for the characteristics in map.
                    if(!mBluetoothLeService.checkBleConnectivity(map))
                    {
                        checkBlueToothObj.startScanning();
                        actionBar.setSubtitle("Scanning...");
                    }

                }


            }


        }

    }


    /**
     * Checks one permission at a time, location first and then storage. A grant comes back through
     * onRequestPermissionsResult, which calls this method again, so AllSetGoForBluetoothWork runs
     * only when both are granted. If a rationale is due, nothing is requested here; the denial
     * path in onRequestPermissionsResult re-requests instead.
     */
    private void checkPermissions() {
        if (ActivityCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "checkPermissions:  Permission is not granted");

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                Log.d(TAG, "checkPermissions: FirstTime requestingPermissions Location ");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FOR_LOCATION);
            }
        }else {

            if (ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.d(TAG, "checkPermissions: FirstTime requestingPermissions Storage ");
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_FOR_STORAGE);
                }
            }
            else {
                Log.d(TAG, "checkPermissions: Permissions Granted");
                AllSetGoForBluetoothWork();
            }
        }

    }
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_FOR_LOCATION: {
                // An empty grantResults array means the request was interrupted, and it falls
                // through to the final log-only branch.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "onRequestPermissionsResult: permission was granted");
                    checkPermissions();
                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    // Exactly one of the two follow-ups acts. While a rationale is still due the
                    // permission is requested again; once the user has chosen never to be asked,
                    // shouldShowRequestPermissionRationale returns false and the settings dialog
                    // is shown.
                    requestLocationPermission();
                    Log.d(TAG, "onRequestPermissionsResult: user rejected the permission");
                    //check if the user selected never show again
                    //if true that mean the user has forever denied the permission and the dialog request will never show again

                    boolean showRationale = shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION);
                    if (!showRationale) {
                        Log.d(TAG, "onRequestPermissionsResult: shouldShowRequestPermissionRationale " + showRationale);
                        //user also check Never ask again
                        //direct user to the settings
                        showDialogAndDirectToSettings("Location");

                    }

                } else {
                    Log.d(TAG, "onRequestPermissionsResult permission denied");
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_FOR_STORAGE: {
                // Same handling as the location case, applied to the storage write permission.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "onRequestPermissionsResult: permission was granted");
                    checkPermissions();
                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    // Re-requests only while a rationale is due; the check just below handles the
                    // case where the user chose never to be asked.
                    requestStoragePermission();
                    Log.d(TAG, "onRequestPermissionsResult: user rejected the permission");
                    //check if the user selected never show again
                    //if true that mean the user has forever denied the permission and the dialog request will never show again

                    boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (!showRationale) {
                        Log.d(TAG, "onRequestPermissionsResult: shouldShowRequestPermissionRationale " + showRationale);
                        //user also check Never ask again
                        //direct user to the settings
                        showDialogAndDirectToSettings("Storage");

                    }

                } else {
                    Log.d(TAG, "onRequestPermissionsResult permission denied");
                }
                return;
            }
        }
    }



    //Permission Helper
    private void requestLocationPermission() {
        // A rationale flag of true means the permission was denied before but not permanently, so
        // asking again can still show the system prompt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.d(TAG, "checkPermissions: again requestingPermissions");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FOR_LOCATION);
        }
    }
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.d(TAG, "checkPermissions: again requestingPermissions");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_FOR_STORAGE);
        }
    }

    /**
     * The dialog cannot be dismissed, so the user must either open this app's details page in
     * Settings or close the app. Returning from Settings triggers onStart again, which re-runs the
     * permission chain.
     */
    private void showDialogAndDirectToSettings(String nameOfPermission) {
        Log.d(TAG, "showDialogAndDirectToSettings: start");
        new android.support.v7.app.AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog).setTitle("Grant Permission")
                .setMessage("This app requires " + nameOfPermission + " Permission to run. \n" +
                        "Go to settings>permissions then turn on the " + nameOfPermission + " permission")
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Close App", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts scanning when isAnotherPage is set; this needs checkBlueToothObj to exist
        // already.
        if (isAnotherPage) {
            checkBlueToothObj.startScanning();
            actionBar.setSubtitle("Scanning...");
        }

    }

    @Override
    protected void onStart() {
        Log.e("onStart", "onStart");
        // The whole permission, Bluetooth and location chain runs again on every start, including
        // after returning from Settings or from another activity.
        checkAndroidVersion();
            super.onStart();

    }

    @Override
    protected void onPause() {
        Log.e("onPaused", "onPaused");
        super.onPause();


    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Unbinds only if a bind is recorded, and disconnects and closes only if the service reference
     * is still set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy() called");
        if (serviceRegister) {
            serviceRegister = false;
            unbindService(mServiceConnection);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.disconnect();
                mBluetoothLeService.close();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 has three branches: a cancel finishes the activity, an OK continues to
        // the location check and then scanning, and any other result that carries data stores the
        // device address and name extras.
        if (requestCode == 2 && resultCode == RESULT_CANCELED) {

            finish();
        }else if (requestCode == 2 && resultCode ==RESULT_OK) {

            if(!checkBlueToothObj.statusGPS()){
                displayLocationSettingsRequest(getApplicationContext());
            }else{
                checkBlueToothObj.startScanning();
                actionBar.setSubtitle("Scanning...");
            }
        }else if (requestCode == 2 && data != null) {
                mDeviceAddress = data.getStringExtra("DEVICE_ADDRESS");
                mDeviceName = data.getStringExtra("DEVICE_NAME");
        }
        // A cancel on the location dialog shows it again, so the user keeps being asked until
        // location is turned on or the activity is left.
        if(requestCode == Constants.REQUEST_ENABLE_GPS && resultCode == Activity.RESULT_CANCELED){
            // The user was asked to change settings, but chose not to
            displayLocationSettingsRequest(this);
        }else if(requestCode == Constants.REQUEST_ENABLE_GPS && resultCode == Activity.RESULT_OK){
            // The user has turned on location
               checkBlueToothObj.startScanning();
               actionBar.setSubtitle("Scanning...");
               Log.e(TAG, "Scanning...");

        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only names containing ".zip" anywhere react to a tap, and the name is passed as the
        // "filename" extra; other entries do nothing.
        String filename = arrayList.get(position);
        if (filename.contains(".zip")) {
            Intent intent = new Intent(MainActivity.this, FileListingFragment.class);
            intent.putExtra("filename", filename);
            startActivity(intent);
        }
    }

    /**
     * Called on the UI thread after service discovery succeeds. The service must expose both the
     * TX and RX characteristics, because a null from getCharacteristic fails at getUuid or in
     * setCharacteristicNotification.
     */
    private void getGattService(BluetoothGattService gattService) {
        if (gattService == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(RBLService.UUID_BLE_SHIELD_TX);
        // Keying the map by UUID means a repeated discovery replaces the earlier TX entry instead
        // of adding a second one.
        map.put(characteristic.getUuid(), characteristic);

        actionBar.setSubtitle("Connected to " + deviceName);
        Log.e(TAG, "Connected");
        // Scanning is stopped here only if the connection dialog was still showing, meaning
        // bleConnected has not yet closed it.
        if (connectionBar.isShowing()) {
            connectionBar.dismiss();
            checkBlueToothObj.stopScanning();
        }
        BluetoothGattCharacteristic characteristicRx = gattService.getCharacteristic(RBLService.UUID_BLE_SHIELD_RX);
        // Notifications are turned on before the initial read, so values the peripheral pushes
        // afterwards also reach the service's callbacks.
        mBluetoothLeService.setCharacteristicNotification(characteristicRx, true);
        mBluetoothLeService.readCharacteristic(characteristicRx);
        if (msgTransferBar.isShowing()) {
            msgTransferBar.dismiss();
        }
    }

    //For creating Folder
    private void _dirChecker(String dir) {
        File f = new File(path + dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    @Override
    public void onBLEEvent(BluetoothGatt gatt, int status, int newState) {
        // Connected triggers service discovery, whose completion arrives in onBluetoothGattEvent.
        // Disconnected hands off to bleDisconnected on the UI thread. Intermediate states are
        // ignored.
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:

                boolean isServicesDiscoverd= gatt.discoverServices();
                // A false return means discovery could not be started; an alert is shown, but
                // bleConnected still runs.
                if(!isServicesDiscoverd) {
                    AlertLogToast.getInstance().alertMessage(this,"Failed","Falied to discovered service",false,false);
                }

                bleConnected();
                break;
            case BluetoothProfile.STATE_DISCONNECTED:

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            bleDisconnected();
                    }
                });
                break;
            default:
                break;
        }

    }

    @Override
    public void onBluetoothGattEvent(BluetoothGatt gatt, int status) {

        // Only GATT_SUCCESS is handled; any other discovery status leaves the link without a
        // stored TX characteristic.
        switch(status){

            case BluetoothGatt.GATT_SUCCESS:

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // mBluetoothLeService is read when the runnable runs, not when it is
                        // posted.
                        getGattService(mBluetoothLeService.getSupportedGattService());

                    }
                });
                break;
            default:
                break;
        }

    }

    /**
     * Read, write and RSSI results are accepted but not acted on here.
     */
    @Override
    public void onCharacteristicReadEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onCharacteristicWriteEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onCharacteristicChangedEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Concatenating the byte array logs its type and identity hash, not the received bytes.
        Log.e("DataTranfered", ":" + characteristic.getValue());

    }

    @Override
    public void onReadRemoteRssiEvent(BluetoothGatt gatt, int rssi, int status) {

    }

    /**
     * key must be present in advertiserList. The device address is taken from that entry, and then
     * the same bind sequence as in onScanResult follows.
     */
    @Override
    public void onScanFinshed(String key)
    {

        checkBlueToothObj.stopScanning();

        AdvertiserModel advertiser = advertiserList.get(key);
        mDeviceAddress = advertiser.getDevice();
        connectionBar.show();

        // The flag is set before bindService so that bleDisconnected and onDestroy will unbind
        // this binding.
        serviceRegister=true;
        Intent gattServiceIntent = new Intent(this, RBLService.class);
        boolean serviceResult = bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        Log.e("Service",":"+serviceResult);
    }

    @Override
    public void onScanResult(int callbackType, final ScanResult result) {
        // Posted through handler to the main thread, where the dialog, the service binding and the
        // shared uuid field are handled.
        handler.post(new Runnable() {
            @Override
            public void run() {
                uuid = result.getScanRecord().getServiceUuids();
                if (uuid != null) {
                    // The log reads the first UUID, so it assumes the list is non-empty whenever
                    // it is non-null.
                    Log.e("UUID", "" + result.getScanRecord().getServiceUuids().get(0).toString());
                    for (int i = 0; i < uuid.size(); i++) {
                        // The comparison ignores case. Every matching UUID in the list repeats the
                        // stop, show and bind steps.
                        if (uuid.get(i).toString().equalsIgnoreCase(RBLGattAttributes.BLE_SHIELD_SERVICE)) {
                            mDeviceAddress = result.getDevice().getAddress();
                            deviceName = result.getScanRecord().getDeviceName();
                            Log.d(TAG, "run: DeviceName "+result.getScanRecord().getDeviceName());
                            checkBlueToothObj.stopScanning();
                            connectionBar.show();
                            serviceRegister=true;
                            Intent gattServiceIntent = new Intent(MainActivity.this, RBLService.class);
                            boolean serviceResult = bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                            Log.e("Service",":"+serviceResult);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {

    }

    @Override
    public void onScanFailed(int errorCode) {
        // Scan errors are only logged; nothing retries the scan here.
        Log.e("Error on Scanning",""+errorCode);
    }

    /**
     * Asks Google Play services whether the location settings allow a high-accuracy request with a
     * 10 second interval and a 5 second fastest interval. setAlwaysShow(true) makes the resolution
     * dialog show only Yes and No choices. When a resolution is required, the dialog answers
     * through onActivityResult with Constants.REQUEST_ENABLE_GPS.
     */
    public void displayLocationSettingsRequest(Context context) {
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    // SUCCESS only logs; scanning is not started from here but from
                    // onActivityResult or the next onStart.
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location requests here.
                        Log.e("Tag","All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(MainActivity.this, Constants.REQUEST_ENABLE_GPS);

                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        Log.i("TAG", "Location settings are inadequate, and cannot be fixed here. Dialog not created.");


                        break;
                }
                // The client is disconnected after every result, so each call builds and discards
                // its own client.
                googleApiClient.disconnect();
            }
        });
    }

    @Override
    public void onDataReceivedBle(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {


        // The value is read and dispatched on the UI thread because bleDataAvailable can start
        // activities and commit fragments.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("Data Coming", ":" + characteristic.getValue());
                bleDataAvailable(characteristic.getValue());
            }
        });

    }

    /**
     * Decodes the bytes with the platform default charset and compares the whole value against two
     * exact markers, so a value split across packets or padded with extra bytes matches neither.
     * Any other value is ignored.
     */
    private void bleDataAvailable(byte[] valueBytes) {
        String value=null;
        try{
             value=new String(valueBytes);
            Log.e("String value",new String(valueBytes));
            Log.d(TAG, "bleDataAvailable: "+value);
        }catch (Exception e){
            Log.e("Exception",":"+ e.toString());
        }
        // This marker opens ScreenSlideActivity on top of this activity.
        if(value.equals("MD2CE3")){
            Toast.makeText(this, "Multiple Data Received", Toast.LENGTH_SHORT).show();
            Intent intent=new Intent(this,ScreenSlideActivity.class);
            startActivity(intent);
        }else if(value.equals("SD2ED3")) {
            Toast.makeText(this, "Single Data Received", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "bleDataAvailable: coming "+value);
            Fragment fragment = new FileListingFragment(map,mBluetoothLeService);
                FragmentManager fragmentManager=getSupportFragmentManager();
                FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container,fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
        }
    }


}
