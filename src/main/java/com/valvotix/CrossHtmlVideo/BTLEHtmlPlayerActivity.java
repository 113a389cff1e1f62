/*
 * Shows an unzipped HTML presentation in a WebView and keeps it in step with a remote device over
 * Bluetooth LE, through a bound GattService that advertises and passes on the remote's writes.
 * onCreate unzips or finds the deck under the presentation folder, asks for Bluetooth if it is
 * off, and binds the service. The onAdvertise callback given on connection parses every text write
 * from the remote and posts WebView and dialog work to mHandler. Replies go back as notifications
 * on GattService.rx_characteristic, cut into 15-byte pieces by chunk_split or chunk_split_byte.
 * TOGGLE_CLOCK picks the direction: with "0" local page changes are pushed as "u;" pieces ending
 * in "/[]", and with "1" each loaded page's link list is pushed and closed with "AEOM". Most
 * state, such as the deck folder, the link lists and the scroll ratios, lives in static fields
 * shared by every instance.
 */
package com.valvotix.CrossHtmlVideo;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;

import com.valvotix.BLEadvertise.GattService;
import com.valvotix.BLEadvertise.onAdvertise;
import com.valvotix.ZipExtracter.Decompress;
import com.valvotix.ZipExtracter.onDecompressEvent;
import com.valvotix.location.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements onDecompressEvent so that the Decompress task started in onCreate can report back
 * through onResultExecute, which loads the deck once extraction ends.
 */
@TargetApi(23)
public class BTLEHtmlPlayerActivity extends AppCompatActivity implements onDecompressEvent {

    public static Menu menu;

    /**
     * Name of the deck folder, which is the zip name without ".zip". It is set in onCreate,
     * replaced when the remote names another folder in an "o;" message, matched against path
     * segments of "iScroll;" URLs and sent back on "filename;".
     */
    static String zipFileName;
    /**
     * Deck folder under the presentation folder of external storage. It is the target of the
     * "home" command, and its path text marks the page URL line in sendAnchorTag.
     */
    public static File file;
    public static String message;
    public static String path;
    public static String extension;
    /**
     * Spinner for sendZipFileToiOS; chunk_split_byte closes it after the final "ZIP" notification.
     */
    public static ProgressDialog transferFile;
    /**
     * Raw HTML of the page last read by searchForLink; an empty read stops the link scan.
     */
    public static String htmlContentInStringFormat;
    /**
     * Zip path from the intent's "zipFileName" extra. Both zip senders read the file from here, so
     * onCreate must set it before any send request arrives.
     */
    static String getPath;
    /**
     * Extraction spinner, closed by onResultExecute and by getAllFilesOfDir when it finds an
     * index.html.
     */
    public ProgressDialog bar;
    static HashMap<String, JSONObject> log;
    public CustomWebView webView;
    /**
     * Outer HTML of each .html or image anchor on the current page, in page order. sendAnchorTag
     * picks the first entry containing the link text chosen on the remote.
     */
    public static ArrayList<String> subString;
    public static ArrayList<String> tagArray;
    /**
     * The href of each anchor in subString, at the same index.
     */
    public static ArrayList<String> linkArray;
    /**
     * Pieces sent and then cleared when the remote writes "check"; shouldOverrideUrlLoading also
     * empties it before each outgoing URL.
     */
    public static ArrayList<String> arrayofchanges = new ArrayList<>();
    /**
     * Link texts of the current page, one per line, forming the body of the "url;" message that
     * searchForLink sends.
     */
    public static StringBuilder tagString;
    /**
     * A fling must travel more than this many pixels, and move faster than the velocity threshold
     * in pixels per second, along its main axis for CustomeGestureDetector to report it.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;
    String filename;
    /**
     * Last page summary built by searchForLink, "url;<mode>;<page URL>" followed by the link
     * texts. It is resent unchanged when the remote asks with "anchor_tag".
     */
    public static String linkOfHref;
    static String hrefValue;
    /**
     * Resolved link target of the last sendAnchorTag match; it is a field so the posted load
     * runnable can read it.
     */
    static String hrefVal;
    public static int status = 0;
    static int BUFFER_SIZE = 10485760;
    static String sendingFile = "NO";
    static String fileName = null;
    static int key = 0;
    /**
     * Largest scrollY of the page, content height times scale minus view height, from the latest
     * touch-up check.
     */
    static int hght;
    public static String FLAG = "null";
    /**
     * Application context kept for the static sendZipFileToandroid, which has no activity instance
     * of its own to start from.
     */
    static Context mContext;
    public static BTLEHtmlPlayerActivity activity;

    private static final String START_ACTIVITY = "/start_activity";
    private static final String WEAR_MESSAGE_PATH = "/message";
    String content_id;
    MenuItem watchItem;
    MenuItem item;

    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Central that receives every notification sent from here. It is set when the service reports
     * an advertise event and again by sendAnchorTag; in mode "1" chunk_split sends nothing while
     * it is null.
     */
    public BluetoothDevice mDevice;
    // Collects message fragments received over BLE until the end marker arrives
    private StringBuilder getStringValue = new StringBuilder();

    /**
     * Touch position at ACTION_DOWN; only initialY is compared at ACTION_UP to tell the scroll
     * direction.
     */
    float initialX;
    float initialY;
    /**
     * Sync mode, "1" from onCreate or "0". "toggle;" and "u;toggle" writes and receivedData change
     * it. It decides how chunk_split frames its pieces, and whether page changes are reported from
     * onPageFinished or from shouldOverrideUrlLoading.
     */
    public String TOGGLE_CLOCK;
    public static int factor;
    /**
     * This display's height in pixels, read in onCreate and sent back in the "ratio;" reply.
     */
    static int peripheral_hght;
    /**
     * Remote and local screen heights, each divided by factor. Both stay 0 until a "ratio;" or
     * "i;filename" write arrives, and until then the touch handler sends no scroll position.
     */
    public static int remote_Ratio;
    public static int client_Ratio;
    private String TAG = BTLEHtmlPlayerActivity.class.getSimpleName();
    public static int fileSize;
    public Dialog dialog;
    /**
     * Counts finished page loads in onPageFinished.
     */
    public int count = 0;
    /**
     * URL last loaded on the remote's request; in mode "0" shouldOverrideUrlLoading does not send
     * this URL back.
     */
    public String RemoteUrl;
    public RadioButton rd1;
    public RadioButton rd2;
    private static final int ENABLE_BLUETOOTH_REQUEST = 17;

    public Boolean advertiseState = false;

    /**
     * True during the one second after a first back press; a second press within that window opens
     * the exit dialog.
     */
    boolean doubleBackToExitPressedOnce = false;
    GattService mService;
    /**
     * True from onServiceConnected until an unbind. It guards unbindService in onStop and stop,
     * and onStart binds again only while it is false.
     */
    boolean mBound;
    /**
     * Pieces of a URL sent in "u;" writes; listString holds them joined until a piece ending in
     * "[]" completes the URL. Both are cleared on each new service connection and after each load.
     */
    public List<String> LoadUrl = new ArrayList<>();
    final StringBuilder listString = new StringBuilder();
    /**
     * Pieces produced by the last chunk_split call.
     */
    static String[] urlarray;
    String webViewUrl;
    // Every task this screen posts goes through here, so that onDestroy can drop those still pending
    private final Handler mHandler = new Handler(Looper.getMainLooper());


    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Drops URL pieces left from an earlier connection, so a new URL does not start with
            // stale text.
            LoadUrl.clear();
            listString.setLength(0);
            // We've bound to GattService, cast the IBinder and get the GattService instance
            GattService.LocalBinder binder = (GattService.LocalBinder) service;

            // The onAdvertise callbacks passed here are how the remote's writes reach this screen;
            // WebView and dialog work inside them is posted to mHandler so it runs on the main
            // looper.
            mService = binder.getService(new onAdvertise() {


                @Override
                public void onAdvertiseSuccess(AdvertiseSettings settingsInEffect) {

                }

                @Override
                public void onAdvertiseFailure(int errorCode, String reason) {

                }

                @Override
                public void onNewState(int newState) {

                }

                @Override
                public void onAdvertiseEvent(BluetoothDevice device) {
                    // Remembers the device that connected, so later notifications go to it.
                    mDevice = device;
                }

                @Override
                public void currentStatus(int status) {
                    Log.e("Stratus", ":::" + status);
                }

                @Override
                public void onAdvertiseCharacteristicWrite(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {

                    String toggleValue = null;
                    String toggleChar = null;

                    // Decodes the written bytes with the platform default charset. The branches
                    // below test this text in order, so a test that comes earlier wins over a
                    // later one; for example "iOS;sendFile" is checked before the "iOS;" prefix.
                    String message = new String(value);
                    Log.e("onCharacteristic", message);

                    // Parses a write such as "u;toggle;0deck.zip". After "u;" is dropped and the
                    // rest is split on ";", the first character of the second part, "0", is the
                    // mode and the rest of it, "deck.zip", is the file name. A "u;toggle" write
                    // without ".zip" falls through to the "u;" URL branch further down.
                    if (message.startsWith("u;toggle")) {
                        toggleValue = message.substring(2, message.length());
                        final String[] toggleMode = toggleValue.split(Pattern.quote(";"));
                        toggleChar = toggleMode[1].substring(0, 1);
                        Log.e("Data of Toggle", "->" + toggleChar);
                        toggleValue = toggleMode[1];
                        toggleValue = toggleValue.substring(1, toggleValue.length());
                        Log.e("ToggleFilename", "->" + toggleValue);

                    }
                    // A deck named with its toggle; other "u;" writes are the remote's URL in chunks
                    if (toggleChar != null && message.contains(".zip")) {
                        // In the example this first value is "toggle;0deck.zip" and is only
                        // logged; fileName then takes the bare name "deck.zip" parsed above.
                        fileName = message.substring(2, message.indexOf(".zip") + 4);
                        Log.e("File Lingth", ": " + fileName);
                        fileName = toggleValue;

                        TOGGLE_CLOCK = toggleChar;
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Mode "0" opens a new copy of this screen on the named zip, and mode "1"
                        // resends the current page's links. Any other character only sets
                        // TOGGLE_CLOCK.
                        switch (toggleChar) {

                            case "0":
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        try {

                                            Intent i = new Intent(getApplicationContext(), BTLEHtmlPlayerActivity.class);
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            // The zip is looked up under
                                            // base/cache/downloads/files in external storage; the
                                            // new copy's onCreate unzips it into the presentation
                                            // folder if that folder is not there yet.
                                            i.putExtra("zipFileName", Environment.getExternalStorageDirectory() + "/base/cache/downloads/files/" + fileName);
                                            startActivity(i);
                                        } catch (Exception e) {

                                            e.printStackTrace();
                                        }
                                    }

                                });
                                break;

                            case "1":
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        searchForLink();
                                    }
                                });
                                break;
                        }

                    }

                    /********************************************Central Scheduler**************************************/

                    else if (message.equalsIgnoreCase("check")) {

                        Log.e("Central Scheduler","Started");

                        // Sends each stored piece as its own notification, 100 ms apart, then
                        // empties the list so a later "check" does not resend them.
                        for (String anUrlarray : arrayofchanges) {
                            GattService.rx_characteristic.setValue(anUrlarray.getBytes());
                            GattService.server.notifyCharacteristicChanged(device, GattService.rx_characteristic, false);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        arrayofchanges.clear();
                    }

                    else if (message.equalsIgnoreCase("filename;")) {

                            // Replies with the deck folder name, framed by chunk_split according
                            // to the current mode.
                            String msg = "fname;" + zipFileName;
                            try {
                                chunk_split(msg, 15, ",");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                    }
                    else if (message.equalsIgnoreCase("OpenWebView")) {
                        // Ignored once onDestroy has set webView to null.
                        if (webView != null) {
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    searchForLink();
                                }
                            });
                        }
                    }

                    else if (message.startsWith("o;")) {

                        // AEOM is tested before EOM because it contains EOM: removing only "EOM"
                        // from "xAEOM" would leave "xA". Only the field after the first ";" is
                        // kept, so a fragment holding another ";" is cut at that point.
                        if (message.contains("AEOM")) {
                            getStringValue.append(message.split(";")[1].replace("AEOM", ""));
                        } else if (message.contains("EOM")) {
                            getStringValue.append(message.split(";")[1].replace("EOM", ""));
                        } else {
                            getStringValue.append(message.split(";")[1]);
                        }
                        String receivedData;
                        if (message.contains("AEOM") || message.contains("EOM")) {
                            // Joined text without a dot names a folder, for example "deck2"; the
                            // first index.html in it is loaded. zipFileName and file are switched
                            // to it before the existence check, so they point to that folder even
                            // when it is absent. Text that contains a dot is dropped.
                            receivedData = new String(getStringValue).trim();
                            getStringValue.setLength(0);
                            if (!receivedData.contains(".")) {
                                zipFileName = receivedData;
                                final File fileInStorage = new File(Environment.getExternalStorageDirectory().getPath() + "/presentation/" + zipFileName);
                                file = fileInStorage;
                                if (fileInStorage.exists()) {
                                    mHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            getAllFilesOfDir(fileInStorage);
                                        }
                                    });
                                } else {
                                    mHandler.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            // Shown when the named folder does not exist on this
                                            // device. zipFileName and file already hold the absent
                                            // folder at this point.
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BTLEHtmlPlayerActivity.this);
                                            alertDialogBuilder.setTitle("File does not exists");
                                            alertDialogBuilder.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {

                                                    dialog.dismiss();
                                                }
                                            });
                                            AlertDialog alert = alertDialogBuilder.create();
                                            alert.show();
                                        }
                                    });

                                }
                            }
                        }


                    } else if (message.startsWith("i;filename")) {
                        // Reads the remote height from the third field, as in "i;filename;2048",
                        // and derives the ratio pair the same way as the "ratio;" branch, but
                        // sends no reply.
                        String[] getFile = message.split(";");
                        int remote_hght = Integer.parseInt(getFile[2]);
                        factor = mService.greatestCommonFactor(remote_hght, peripheral_hght);
                        remote_Ratio = (remote_hght / factor);
                        client_Ratio = (peripheral_hght / factor);
                        Log.e("Ratio", client_Ratio + " : " + remote_Ratio);
                    } else if (message.startsWith("toggle")) {

                        // A write such as "toggle;0" sets the mode. "0" sends the current page URL
                        // plus "/[]" as "u;" pieces, and "1" sends the link list.
                        final String[] getMode = message.split(Pattern.quote(";"));
                        Log.e("MODE", "Toggle= " + getMode[1]);
                        Log.e("Toggle Length", ": " + getMode.length);
                        TOGGLE_CLOCK = getMode[1];
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        switch (getMode[1]) {

                            case "0":
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        try {

                                            if(webView != null)
                                            chunk_split(webView.getUrl()+"/[]", 15, ",");
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                });

                                break;
                            case "1":
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        searchForLink();
                                    }
                                });
                                break;
                        }

                    } else if (message.contains("android:sendFile")) {

                        // Any write containing this text hands the zip to another app with
                        // ACTION_SEND.
                        sendZipFileToandroid();

                    } else if (message.equals("iOS;sendFile")) {


                        // Streams the zip over BLE: first a "size;" notice, then 15-byte pieces,
                        // then "ZIP".
                        sendZipFileToiOS();
                    } else if (message.startsWith("ratio")) {

                        // For "ratio;2048" on a 1920-pixel screen with a factor of 128,
                        // remote_Ratio is 16 and client_Ratio is 15. The touch handler then sends
                        // a local scrollY of 300 as 300*16/15 = 320. The reply is "ratio;" plus
                        // this screen's height.
                        final String[] getFile = message.split(Pattern.quote(";"));
                        int remote_hght = Integer.parseInt(getFile[1]);
                        factor = mService.greatestCommonFactor(remote_hght, peripheral_hght);
                        remote_Ratio = (remote_hght / factor);
                        client_Ratio = (peripheral_hght / factor);
                        Log.e("Ratio", client_Ratio + " : " + remote_Ratio);
                        String peripheral_screen = "ratio;" + String.valueOf(peripheral_hght);
                        GattService.rx_characteristic.setValue(peripheral_screen.getBytes());
                        GattService.server.notifyCharacteristicChanged(device, GattService.rx_characteristic, false);

                    } else if (message.startsWith("u;")) {

                        final String[] geturl = message.split(Pattern.quote(";"));
                        LoadUrl.add(geturl[1]);
                        listString.append(geturl[1]).trimToSize();
                        final String urls = listString.toString().trim();
                        final String substring = urls.substring(urls.length() - 2);
                        Log.e("URL", substring);
                        if (substring.equalsIgnoreCase("[]")) {

                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    RemoteUrl = urls.replace(urls.substring(urls.length() - 3), "");
                                    Log.e(TAG, RemoteUrl);
                                    webView.loadUrl(RemoteUrl);
                                    LoadUrl.clear();
                                    listString.setLength(0);
                                }
                            });

                        }

                    } else if (message.startsWith("iOS;")) {

                        // The whole write, including its "iOS" field, goes to receivedData, which
                        // acts on "1" or "0" fields and on the field after a "1".
                        receivedData(message, device, requestId, offset, value);

                    } else if (message.contains("ios:positionup")) {
                        // The target scrollY follows the "=", as in "ios:positionup=450"; the page
                        // animates from its current position to that value over 500 ms, and any
                        // buffered fragments are discarded.
                        final int yPos = Integer.parseInt(message.split("=")[1]);

                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                ObjectAnimator anim = ObjectAnimator
                                        .ofInt(webView, "scrollY", new int[]{
                                                webView.getScrollY(), yPos});
                                anim.setDuration(500);
                                anim.start();
                                Log.e("ios","yPos = "+String.valueOf(yPos) );
                            }

                        });

                        getStringValue.setLength(0);

                    } else if (message.contains("ios:positiondown")) {
                        // Same as "positionup": the direction word does not change the handling,
                        // only the value after "=" counts.
                        final int yPosto = Integer.parseInt(message.split("=")[1]);

                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                ObjectAnimator anim = ObjectAnimator
                                        .ofInt(webView, "scrollY", new int[]{
                                                webView.getScrollY(), yPosto});
                                anim.setDuration(500);
                                anim.start();
                                Log.e("single", "yPos = " + String.valueOf(yPosto));
                            }

                        });

                        getStringValue.setLength(0);
                    } else if (message.startsWith("iScroll;")) {

                        if (message.contains("EOM")) {

                            getStringValue.append(message.split(";")[1].replace("EOM", ""));
                            String receivedData = new String(getStringValue);
                            getStringValue.setLength(0);

                            StringBuilder list = new StringBuilder();
                            if (receivedData.contains("file:///") && receivedData.contains(zipFileName)) {

                                final String[] listItem = receivedData.split("/");
                                for (int i = 0; i < listItem.length; i++) {

                                    if (listItem[i].equals(zipFileName)) {
                                        for (int j = i; j < listItem.length; j++) {
                                            if (listItem[i].contains(".html")) {
                                                list.append(listItem[j]);
                                            } else {
                                                list.append(listItem[j] + "/");
                                            }
                                        }
                                    }
                                }

                                RemoteUrl = "file://" + Environment.getExternalStorageDirectory() + "/presentation/" + new String(list);
                                if (RemoteUrl.substring(RemoteUrl.length() - 1).contains("/")) {
                                    RemoteUrl = RemoteUrl.substring(0, RemoteUrl.length() - 1);
                                }
                                Log.e("RemoteUrl", RemoteUrl);

                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Log.e(TAG, RemoteUrl);
                                        webView.loadUrl(RemoteUrl);
                                        LoadUrl.clear();
                                        listString.setLength(0);
                                    }
                                });

                            }
                        } else {
                            getStringValue.append(message.split(";")[1]);
                        }
                    } else if (message.equalsIgnoreCase("bottom")) {

                        // Jumps to the page end and sends nothing back.
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                webView.scrollTo(0, webView.getContentHeight());
                            }

                        });
                    } else if (message.equalsIgnoreCase("top")) {

                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                webView.scrollTo(0, 0);
                            }

                        });

                    } else if (message.equalsIgnoreCase("swipe_right") || message.equalsIgnoreCase("next")) {

                        // Swipe and next/prev commands are only logged.
                        Log.e("onCharacteristicWrite", "swipe_right");

                    } else if (message.equalsIgnoreCase("swipe_left") || message.equalsIgnoreCase("prev")) {

                        Log.e("onCharacteristicWrite", "swipe_left");
                    } else if (message.startsWith("d;")) {

                        // Only the second field is used: "d;1;home" passes "1" to receivedData,
                        // appended after any fragments still held in getStringValue, and the
                        // buffer is then emptied.
                        Log.e("d", message);
                        String[] fileurl = message.split(Pattern.quote(";"));
                        getStringValue.append(fileurl[1]);
                        String data = new String(getStringValue);
                        Log.e("D", data);
                        getStringValue.setLength(0);
                        receivedData(data, device, requestId, offset, value);

                    } else if (message.startsWith("a;")) {

                            // Anchor commands can span writes. Text after "a;" is appended until
                            // the buffer holds "AEOM", then trimmed, stripped of the marker and
                            // passed on. "a;1;back" followed by "a;AEOM" gives "1;back", so
                            // receivedData sets mode "1" and the WebView goes back.
                            Log.e("anchor",message);
                            getStringValue.append(message.substring(2));
                            if (String.valueOf(getStringValue).contains("AEOM")) {
                                String data = String.valueOf(getStringValue).trim().replace("AEOM", "");

                                System.out.println("getStringValue : "+String.valueOf(getStringValue));
                                Log.e("Data",data);
                                getStringValue.setLength(0);
                                receivedData(data, device, requestId, offset, value);
                            }
                    }
                    else if (!message.contains("receivedAndroid")) {
                        // Anything else is treated as a scroll position (the last value of a comma list)
                        final String msgstr = message.replaceAll(",$", "").trim();
                        // For "120,340," the trailing comma is cut, and 340, the value after the
                        // last comma, becomes the target scrollY; a lone "340" is used as it is.
                        // Blank writes and writes containing "receivedAndroid" are ignored, and
                        // any other non-numeric text makes parseInt throw.
                        Log.e("msgstr", "msg = " + msgstr);
                        if (!msgstr.equalsIgnoreCase("")) {
                            if (msgstr.contains(",")) {
                                Log.e("multiple ", "yPos = " + msgstr.substring(msgstr.lastIndexOf(",")+1));
                                final int yPosto = Integer.parseInt(msgstr.substring(msgstr.lastIndexOf(",")+1));
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        ObjectAnimator anim = ObjectAnimator
                                                .ofInt(webView, "scrollY", new int[]{
                                                        webView.getScrollY(), yPosto});
                                        anim.setDuration(500);
                                        anim.start();
                                        Log.e("single", "yPos = " + String.valueOf(msgstr));
                                    }
                                });

                            } else {
                                final int yPos = Integer.parseInt(msgstr);
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        ObjectAnimator anim = ObjectAnimator
                                                .ofInt(webView, "scrollY", new int[]{
                                                        webView.getScrollY(), yPos});
                                        anim.setDuration(500);
                                        anim.start();
                                        Log.e("single", "yPos = " + String.valueOf(msgstr));
                                    }

                                });


                            }

                        }
                    }


                }
            });
            Log.e("TEsting", "Connected");
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Runs when the service's process is lost, not on unbindService. Clearing mBound lets
            // onStart bind again.
            mBound = false;
            Log.e("TEsting", "FAiled");
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the service
        if (mBound) {
            unbindService(mConnection);
        }
        // Cleared even when nothing was bound, so onStart can tell that it must bind again.
        mBound = false;
    }

    /**
     * Depth-first search for index.html. The files of this folder are checked first; the first
     * index.html found is loaded and the extraction spinner is closed. Subfolders are searched
     * only when this folder has none, and each one is searched in listFiles order, so if two
     * sibling subfolders each hold one, both load and the later one stays shown. A path that is
     * not a readable folder lists as null, and then nothing happens.
     */
    public void getAllFilesOfDir(File directory) {
        File[] files = directory.listFiles();
        int count = 0;
        if (null != files) {
            for (File file : files) {
                if (null != file && !file.isDirectory() && file.isFile()) {
                    if (file.getName().equals("index.html")) {
                        count++;
                        bar.dismiss();
                        webView.loadUrl("file://" + file.getAbsolutePath());
                        break;
                    }
                }
            }
            if (count == 0) {
                for (File file : files) {
                    if (null != file && file.isDirectory()) {
                        getAllFilesOfDir(file);
                    }
                }
            }
        }
    }

    /**
     * Sets up the screen in a fixed order. The dialogs and the intent's zip path come first, then
     * Bluetooth, which either asks to be enabled (answered in onActivityResult) or starts
     * advertising at once. Then the deck is extracted or loaded directly, the screen height is
     * read, the WebView is configured and the touch listener that reports scrolling is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.ble_html_player);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mContext = getApplicationContext();

        activity = BTLEHtmlPlayerActivity.this;

        /*-----------------------------Default Scheduler------------------------------------------------ */
        TOGGLE_CLOCK = "1";


        transferFile = new ProgressDialog(this);
        transferFile.setMessage("Sending File. Please wait...");
        transferFile.setIndeterminate(false);
        transferFile.setMax(100);
        transferFile.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        transferFile.setCancelable(false);
        transferFile.setIndeterminate(false);

        log = new HashMap<String, JSONObject>();


        Intent intent = getIntent();
        // A missing "zipFileName" extra leaves getPath null, and new File(getPath) below then
        // throws NullPointerException.
        getPath = intent.getStringExtra("zipFileName");
        content_id = intent.getStringExtra("content_id");

        Log.e("Path", getPath);

        /*----------------------------Initialisation--------------------------------------------------*/

        webView = (CustomWebView) findViewById(R.id.customwebview);
        // When Bluetooth is off, the system enable dialog is shown and advertising waits for
        // onActivityResult; when it is on, binding starts now.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled())
        {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 2);
        }
        else advertise();
        subString = new ArrayList<String>();
        tagArray = new ArrayList<String>();
        linkArray = new ArrayList<String>();
        tagString = new StringBuilder();

        bar = new ProgressDialog(this);
        bar.setMessage("Extracting file. Please wait...");
        bar.setIndeterminate(false);
        bar.setMax(100);
        bar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        bar.setCancelable(false);
        bar.setIndeterminate(false);
        /*----------------------------Initialisation--------------------------------------------------*/

        /*------------------------------Decompress------------------------------------------------------*/

        final File zipfile = new File(getPath);

        // For ".../downloads/files/deck.zip", zipFileName is "deck" and the deck folder is
        // presentation/deck. Every ".zip" in the name is removed, not only the suffix.
        zipFileName = zipfile.getName().replace(".zip", "");
        file = new File(Environment.getExternalStorageDirectory() + "/presentation/" + zipFileName);
        Log.e("ZipPath", zipfile.toString());
        Log.e("zipFileName", zipFileName);
        final File zipDestDir = new File(Environment.getExternalStorageDirectory() + "/presentation/");

        // Extraction runs only when the zip exists and its folder does not. An existing folder is
        // loaded as it is, and a zip that does not exist loads nothing.
        final boolean isDirectoryCreated = zipDestDir.exists();

        if (zipfile.exists()) {
            if (!file.exists()) {
                if (!isDirectoryCreated) {
                    zipDestDir.mkdir();
                }
                bar.show();
                // Decompress reports back through onResultExecute, which closes the spinner and
                // loads the deck; until then the spinner blocks the screen.
                Decompress decompress = new Decompress(zipfile.toString(), zipDestDir.toString(), BTLEHtmlPlayerActivity.this, this);
                decompress.execute();
            } else {
                getAllFilesOfDir(file);
            }
        }
           /*------------------------------Decompress-----------------------------------------------------*/

        DisplayMetrics dimension = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dimension);
        // Local height, combined with the remote's height to build the scroll ratio.
        peripheral_hght = dimension.heightPixels;
        Log.e("Display", String.valueOf(peripheral_hght));

        callWebView();
        // The listener returns false, so the WebView still scrolls normally. It only records
        // ACTION_DOWN and compares vertical positions at ACTION_UP.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                final int action = ev.getActionMasked();

                switch (action) {

                    case MotionEvent.ACTION_DOWN: {
                        initialX = ev.getX();
                        initialY = ev.getY();
                        break;

                    }

                    case MotionEvent.ACTION_UP: {
                        final float finalY = ev.getY();

                        // After a scroll settles, report the scaled position to the remote device
                        if (initialY < finalY) {
                            // A finger moving down the screen scrolls the page toward its top,
                            // hence "s_up;". The position is read 500 ms after the finger lifts.
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    int yPos = webView.getScrollY();
                                    // The scroll position at the bottom of the page
                                    hght = (int) (webView.getContentHeight() * webView.getScale()) - webView.getHeight();
                                    // With content height 1000 at scale 2.0 in a 1200-pixel view,
                                    // hght is 800; at scrollY 800 "bottom" is sent instead of a
                                    // position.
                                    if ((hght - yPos) != 0) {

                                        if (remote_Ratio != 0) {
                                            // Local scrollY is converted to the remote's scale
                                            // with integer math, for example 300*16/15 = 320, and
                                            // the division truncates.
                                            int scaledY = (remote_Ratio * yPos);
                                            int remoteY = (scaledY / client_Ratio);
                                            message = "s_up;" + String.valueOf(Math.round(remoteY));
                                            GattService.rx_characteristic.setValue(message.getBytes());
                                            GattService.server.notifyCharacteristicChanged(mDevice, GattService.rx_characteristic, false);

                                        }

                                    } else {
                                        message = "bottom";
                                        GattService.rx_characteristic.setValue(message.getBytes());
                                        GattService.server.notifyCharacteristicChanged(mDevice, GattService.rx_characteristic, false);

                                    }


                                }
                            }, 500);


                        }
                        // A finger moving up scrolls toward the bottom, hence "s_dwn;"; otherwise
                        // this is the same as the case above. When the start and end Y are equal,
                        // nothing is sent.
                        if (initialY > finalY) {

                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    int yPos = webView.getScrollY();
                                    // The scroll position at the bottom of the page
                                    hght = (int) (webView.getContentHeight() * webView.getScale()) - webView.getHeight();
                                    if ((hght - yPos) != 0) {

                                        if (remote_Ratio != 0) {
                                            int scaledY = (remote_Ratio * yPos);
                                            int remoteY = (scaledY / client_Ratio);
                                            message = "s_dwn;" + String.valueOf(Math.round(remoteY));
                                            GattService.rx_characteristic.setValue(message.getBytes());
                                            GattService.server.notifyCharacteristicChanged(mDevice, GattService.rx_characteristic, false);

                                        }

                                    } else {
                                        message = "bottom";
                                        GattService.rx_characteristic.setValue(message.getBytes());
                                        GattService.server.notifyCharacteristicChanged(mDevice, GattService.rx_characteristic, false);

                                    }

                                }
                            }, 500);


                        }
                        break;
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the one both enable requests use. advertise checks the adapter again
        // and binds the service; a refusal leaves the screen without BLE.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            advertise();
        }
    }

    /**
     * Fits pages to the screen with a wide viewport, overview mode and an initial scale of 1,
     * given in percent. JavaScript is enabled for the deck's pages.
     */
    public void callWebView() {

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setInitialScale(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setGestureDetector(new GestureDetector(new CustomeGestureDetector()));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {

                view.loadUrl(urlNewString);

                if (TOGGLE_CLOCK.equalsIgnoreCase("0") && !urlNewString.equalsIgnoreCase(RemoteUrl)) {
                    try {

                        arrayofchanges.clear();
                        String htmlname = urlNewString.substring(urlNewString.lastIndexOf('/') + 1).trim();
                        Log.e("PAGE", htmlname);
                        if (!htmlname.equalsIgnoreCase("index.html")) {
                        }
                        chunk_split(urlNewString + "/[]", 15, ",");

                        Log.e("Changes", "Array = " + arrayofchanges);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                count++;
                if (TOGGLE_CLOCK.equalsIgnoreCase("1")) {

                    if (!view.getUrl().startsWith("http://")) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (GattService.androidSendFile) {
                                    sendZipFileToandroid();
                                    GattService.androidSendFile = false;
                                } else {
                                    searchForLink();
                                }
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * Builds and sends the current page's link list. Image URLs only set linkOfHref and send
     * nothing. Otherwise the page is read from disk and parsed with Jsoup, and each <a> whose HTML
     * mentions .html, .png, .jpeg or .jpg is kept. A page with links "Next" to b.html and "Photo"
     * to p.png gives "url;1;<page URL>" followed by the lines "Next" and "Photo", split into
     * 15-byte pieces by chunk_split.
     */
    public void searchForLink() {

        path = webView.getUrl();
        System.out.println("WebViewUrl path : " + path);

        if (path.contains(".png") || path.contains(".jpg") || path.contains(".jpeg")) {
            linkOfHref = (webView.getUrl() + "\nImage is shown on Device");
        } else {

            try {
                InputStream in = null;

                // Only file URLs can be read. For other schemes FileInputStream throws, and the
                // IOException catch below ends the call with nothing sent.
                if (path.contains("file://")) {
                    path = path.replace("file://", "");
                }
                File file = new File(path);
                Uri uri = Uri.fromFile(file);
                in = new FileInputStream(path);

                htmlContentInStringFormat = StreamToString(in);
                System.out.println("htmlContentInStringFormat : " + htmlContentInStringFormat);
                in.close();

                if (!htmlContentInStringFormat.equals("")) {
                    Document htmlDocument = Jsoup.parse(htmlContentInStringFormat);

                    String title = htmlDocument.title();
                    Elements links = htmlDocument.select("a");

                    linkOfHref = String.valueOf(links);

                    if (tagString.length() > 0 || tagString.equals("")) {
                        tagString = new StringBuilder();
                    }
                    subString.clear();
                    linkArray.clear();

                    for (Element linkk : links) {

                        String link = String.valueOf(linkk);
                        // The whole anchor HTML is tested, so an attribute or text mentioning
                        // ".html" also qualifies. The link text becomes a tagString line only when
                        // it is not empty, but the anchor is stored either way.
                        if (link.contains(".html")) {
                            System.out.println("kkkk Link : " + linkk);

                            String linkText = linkk.text();
                            String hrefValue = linkk.attr("href");

                            subString.add(link);
                            linkArray.add(hrefValue);

                            if (!linkText.equals("")) {
                                tagString.append("" + linkText + "\n");
                            }


                            System.out.println("kkkk " + linkk.attr("href"));
                            System.out.println("kkkk aaaa " + linkk.absUrl("href"));

                        }
                        else if(link.contains(".png") || link.contains(".jpeg") || link.contains(".jpg"))
                        {
                            System.out.println("kkkk Link : " + linkk);

                            String linkText = linkk.text();
                            String hrefValue = linkk.attr("href");

                            subString.add(link);
                            linkArray.add(hrefValue);

                            if (!linkText.equals("")) {
                                tagString.append("" + linkText + "\n");
                            }


                            System.out.println("kkkk " + linkk.attr("href"));
                            System.out.println("kkkk aaaa " + linkk.absUrl("href"));
                        }
                    }
                    System.out.println("Link : " + subString);
                    System.out.println("TagString : " + tagString);
                    System.out.println("TagArray : " + tagArray);

                    System.out.println("LinkArray : " + linkArray);

                    // This first value is only logged; the sent form puts "url;" and the mode in
                    // front.
                    linkOfHref = (webView.getUrl() + "\n" + tagString);
                    Log.e("linkOfHrefBefore",":"+linkOfHref);
                    linkOfHref = "url;" + TOGGLE_CLOCK + ";" + webView.getUrl() + "\n" + tagString;
                    Log.e("linkOfHrefAfter",":"+linkOfHref);


                    try {
                        chunk_split(linkOfHref, 15, ",");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 through a 1024-char buffer. A null stream gives "", and a
     * read error returns whatever was read before it; the caller closes the stream.
     */
    public static String StreamToString(InputStream in) {
        if (in == null) {
            return "";
        }
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(in, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    /**
     * Checks in order. With no adapter, a dialog closes the screen. With Bluetooth off, enabling
     * is requested with code 2, which is answered in onActivityResult. Without
     * multiple-advertisement support, a dialog closes the screen. Otherwise start binds
     * GattService.
     */
    public void advertise() {

        final BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle("Bluetooth");
            builder.setMessage("Bluetooth not supported")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            BTLEHtmlPlayerActivity.this.finish();
                        }

                    });
            builder.show();
        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 2);

        } else if (!mBluetoothAdapter.isMultipleAdvertisementSupported()) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle("Bluetooth Adevertising");
            builder.setMessage("Return true if the multi advertisement is supported by the chipset")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            BTLEHtmlPlayerActivity.this.finish();
                        }

                    });
            builder.show();
        } else {

            start();
        }


    }

    /**
     * Acts on a remote command on the main looper and records device as the one to notify. A
     * single line is "back", "home" or "forward". Several lines are a page URL line, found by
     * containing the deck folder path, and link text; the stored anchor containing that text gives
     * an href, which is loaded relative to the page's folder. Other single lines do nothing.
     */
    public void sendAnchorTag(final String message, final BluetoothDevice device) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                mDevice = device;
                String getUrl = null;


                Log.e("SENDANCHORTAG", message);
                if (message.length() > 0) {

                    // Lines are tried in order, so the page URL line must come before the link
                    // line. If it comes later, getUrl is still null when the link line is seen,
                    // and no link is loaded.
                    final String[] items = message.split("\n");

                    if (items.length > 1) {

                        for (String item : items) {

                            if(item.contains(file.toString())) {

                                // The page URL line: remember its directory as base for the link
                                int lastDot = item.lastIndexOf('.');
                                // For ".../deck/pages/a.html", extension becomes ".html" and
                                // getUrl becomes ".../deck/pages"; str, the path without its
                                // extension, is only printed.
                                int lastSlash = item.lastIndexOf('/');
                                if (lastSlash != -1) {
                                    extension = item.substring(lastDot);
                                    item.substring(lastSlash);
                                    String str = item.substring(0, lastDot);
                                    getUrl = item.substring(0, lastSlash);

                                    System.out.println("str : " + str);
                                }
                            }
                            else if (item.contains("forward")) {
                                hrefVal = null;
                                // In the "forward" case the link text is taken from the second
                                // line, not from the current one, and the loop ends afterwards
                                // whether or not a link was found.
                                String tagValue = items[1].trim();

                                // Matching is by substring: the first stored anchor whose HTML
                                // contains the text wins, so "Next" also matches an anchor
                                // labelled "Next page" if that one comes first. The href comes
                                // from the last <a> parsed out of that entry.
                                for (String list : subString) {
                                    if (list.contains(tagValue)) {

                                        Document doc = Jsoup.parse(list);
                                        Elements links = doc.select("a");
                                        for (Element link : links) {
                                            String linkValue = String.valueOf(link);

                                            System.out.println("Anchor : " + link);
                                            String linkText = link.text();

                                            hrefVal = link.attr("href");
                                        }
                                        break;
                                    }
                                }

                                if (getUrl != null) {
                                    // The href is joined to the page folder as it is, so "b.html"
                                    // on ".../deck/pages/a.html" loads ".../deck/pages/b.html".
                                    hrefVal = getUrl + "/" + hrefVal;
                                    System.out.println("Url of webView under if : " + hrefVal + "\n");
                                    mHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            webView.loadUrl(hrefVal);
                                        }
                                    });
                                }

                                break;

                            } else {
                                hrefVal = null;
                                String tagValue = item.trim();

                                for (String list : subString) {
                                    if (list.contains(tagValue)) {

                                        Document doc = Jsoup.parse(list);
                                        Elements links = doc.select("a");
                                        for (Element link : links) {
                                            String linkValue = String.valueOf(link);

                                            System.out.println("Anchor : " + link);
                                            String linkText = link.text();


                                            hrefVal = link.attr("href");
                                        }
                                        break;
                                    }
                                }
                                if (getUrl != null) {
                                    hrefVal = getUrl + "/" + hrefVal;
                                    Log.e("HREF", hrefVal);
                                    mHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            webView.loadUrl(hrefVal);
                                        }
                                    });
                                    // Stops at the first link line handled after the URL line is
                                    // known.
                                    break;
                                }
                            }
                        }
                    }
                    else {
                        final String value = items[0].trim();
                        if (value.equals("back")) {

                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // The reply for an empty history follows the current mode's
                                    // framing: "u;" prefixes in mode "0", or an "AEOM" end in mode
                                    // "1".
                                    if (webView.canGoBack()) {
                                        webView.goBack();

                                    } else {
                                        try {
                                            chunk_split("nothingBack", 15, ",");
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        } else if (value.contains("home")) {
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Reloads the first index.html found in the deck folder, as at
                                    // startup.
                                    getAllFilesOfDir(file);
                                }
                            });
                        } else if (value.contains("forward")) {

                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {

                                    if (webView.canGoForward()) {
                                        webView.goForward();
                                    } else {
                                        try {
                                            chunk_split("nothingNext", 15, ",");
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Reports a one-finger fling as handled when it travels more than 100 pixels and moves faster
     * than 100 pixels per second along its main axis. Multi-finger gestures and null events return
     * false, and nothing here scrolls or sends.
     */
    private class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean result = false;
            try {
                if (e1 != null && e2 != null) {

                    if (e1.getPointerCount() > 1 ||  e2.getPointerCount()> 1) {
                        result = false;
                    }

                    else {

                        float diffY = e2.getY() - e1.getY();
                        float diffX = e2.getX() - e1.getX();
                        if (Math.abs(diffX) > Math.abs(diffY)) {
                            if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                                result = true;
                            }
                        } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                            result = true;
                        }

                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }


    /**
     * BIND_AUTO_CREATE creates GattService if needed. mConnection receives it in
     * onServiceConnected, where the BLE callbacks are registered.
     */
    private void start() {
        Intent intent = new Intent(this, GattService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void stop() {
        if (mBound) {
            unbindService(mConnection);
        }
        mBound = false;
    }

    /**
     * Pending posts are dropped before webView is cleared, so none of the queued tasks runs
     * against a null webView; the service is unbound last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);

        webView = null;
        stop();
    }

    /**
     * The first press is handled after one second. Off index.html, the WebView goes back and the
     * previous history URL is sent with "/[]"; on index.html, the screen closes. A second press
     * within that second opens the exit dialog.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            showExitalert();
        } else {
            doubleBackToExitPressedOnce = true;
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                    final String weburl = webView.getUrl();
                    final String substring = weburl.substring(weburl.lastIndexOf('/') + 1).trim();
                    if (!substring.equalsIgnoreCase("index.html")) {
                        // The page gone back to, read before goBack, as getUrl changes only once it loads
                        final WebBackForwardList history = webView.copyBackForwardList();
                        webView.goBack();
                        try {
                            // With a current history index of 3, the URL at index 2 is sent; at
                            // index 0, Math.max keeps the index at 0.
                            chunk_split(history.getItemAtIndex(Math.max(0, history.getCurrentIndex() - 1)).getUrl() + "/[]", 15, ",");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        finish();
                    }

                }
            }, 1000);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }



    @Override
    protected void onStart() {
        super.onStart();
        // Bind again to the service that onStop unbound
        if (!mBound && mService != null) {
            advertise();
        }
    }


    /**
     * Uses the static mContext and getPath set in onCreate. NEW_TASK is required because the share
     * activity is started from the application context. The zip goes as a file Uri in EXTRA_STREAM
     * with a wildcard type.
     */
    public static void sendZipFileToandroid() {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getPath)));
        mContext.startActivity(intent);
    }

    /**
     * The "size;" notice goes out before the existence check, so a zip that does not exist sends
     * "size;0", since File.length is 0 then, and nothing follows. The size is cast to int, and
     * readZipFile sends the bytes before this method returns.
     */
    public void sendZipFileToiOS() {
        File file = new File(getPath);
        int size = (int) file.length();
        sendingFile = "YES";
        String message = "size;" + String.valueOf(size);
        GattService.rx_characteristic.setValue(message.getBytes());
        GattService.server.notifyCharacteristicChanged(mDevice, GattService.rx_characteristic, false);
        if (file.exists()) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    transferFile.show();
                }
            });


            readZipFile(getPath);
        }
    }

    /**
     * Reads the whole file into one array with a single read call and sends it raw through
     * chunk_split_byte; the Base64 form is built only for logging. When the file does not exist,
     * it returns an empty array and sends nothing.
     */
    public byte[] readZipFile(String getPath) {

        byte[] bFile = new byte[0];
        File file = new File(getPath);
        if (file.exists()) {

            Log.e("file sizze", String.valueOf(file.length()));
            bFile = new byte[(int) file.length()];

            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                fileInputStream.read(bFile);
                fileInputStream.close();

            } catch (FileNotFoundException e) {
                System.out.println("File Not Found.");
                e.printStackTrace();
            } catch (IOException e1) {
                System.out.println("Error Reading The File.");
                e1.printStackTrace();
            }
            byte[] encode = Base64.encode(bFile, Base64.DEFAULT);
            Log.e("byte", new String(encode));

            String fileDetail = new String(encode);
            Log.e("size of bytearray", String.valueOf(encode.length));

            chunk_split_byte(bFile, 15, ",");
        }
        return bFile;
    }

    /**
     * Sends body as ceil(length/chunklen) notifications, 100 ms apart, then "ZIP".
     * Arrays.copyOfRange pads past the end with zeros, so 40 bytes in 15-byte chunks go out as 15,
     * 15, and 10 bytes plus 5 zeros; the earlier "size;" notice is the only length sent. At the
     * end it resets sendingFile and closes the transfer spinner.
     */
    public void chunk_split_byte(byte[] body, int chunklen, String end) {

        int range = (int) Math.ceil((double) body.length / (double) chunklen);
        byte[][] ret = new byte[range][chunklen];
        int start = 0;
        for (int i = 0; i < ret.length; i++) {
            ret[i] = Arrays.copyOfRange(body, start, start + chunklen);
            Log.e("file bytes", new String(ret[i]));
            GattService.rx_characteristic.setValue(ret[i]);
            GattService.server.notifyCharacteristicChanged(mDevice, GattService.rx_characteristic, false);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                if (ex instanceof DeadObjectException) {

                }
            }

            start = start + chunklen;
        }

        GattService.rx_characteristic.setValue("ZIP".getBytes());
        GattService.server.notifyCharacteristicChanged(mDevice, GattService.rx_characteristic, false);
        Log.e("file bytes", "ZIP");
        sendingFile = "NO";
        if (transferFile.isShowing()) {
            transferFile.dismiss();
        }

    }


    /**
     * Splits the bytes of original into pieces of length bytes, reading each byte as one char, and
     * pads the last piece with NUL chars. "abcdefghijklmnopq" with length 15 gives
     * "abcdefghijklmno" and "pq" plus 13 NULs. The join is split on ",", so a comma in the text
     * also starts a new piece. Mode "0" sends each piece as "u;<piece>" with no end marker; mode
     * "1" sends them bare, followed by "AEOM", and only while mDevice is set. Pieces are 200 ms
     * apart, on the calling thread.
     */
    public void chunk_split(String original, int length, String separator) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(original.getBytes());
        byte[] buffer = new byte[length];
        String result = "";
        while (bis.read(buffer) > 0) {
            for (byte b : buffer) {
                result += (char) b;
            }
            Arrays.fill(buffer, (byte) 0);
            result = result + separator;
        }

        int size = result.getBytes().length;
        System.out.println("size" + size);

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = df.format(c.getTime());
        System.out.println("Current Time" + formattedDate);
        urlarray = result.split(Pattern.quote(","));
        if (TOGGLE_CLOCK.equalsIgnoreCase("0")) {
            for (String anUrlarray : urlarray) {
                Log.e("webview", anUrlarray);
                String senddata = "u;" + anUrlarray;
                GattService.rx_characteristic.setValue(senddata.getBytes());
                GattService.server.notifyCharacteristicChanged(mDevice, GattService.rx_characteristic, false);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
        else {
            for (String anUrlarray : urlarray) {
                if (mDevice != null) {
                    GattService.rx_characteristic.setValue(anUrlarray.getBytes());
                    GattService.server.notifyCharacteristicChanged(mDevice, GattService.rx_characteristic, false);
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (mDevice != null) {
                GattService.rx_characteristic.setValue("AEOM".getBytes());
                GattService.server.notifyCharacteristicChanged(mDevice, GattService.rx_characteristic, false);
            }
        }

    }
    /**
     * "Yes" closes the screen and "No" only dismisses the dialog; nothing is sent to the remote
     * either way.
     */
    private void showExitalert() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this,R.style.Theme_AppCompat_DayNight_Dialog_Alert)
                .setTitle("Exit Presentation?")
                .setMessage("Are you sure you want to exit Presentation?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        BTLEHtmlPlayerActivity.this.finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Nothing to do here, because onCreate shows the spinner before starting Decompress.
     */
    @Override
    public void onPreExecute() {

    }

    @Override
    public void onResultExecute() {
        // The extraction can end after this screen is destroyed
        if (isDestroyed()) {
            return;
        }
        // Closes the spinner and loads the first index.html in file, the deck folder set in
        // onCreate.
        bar.dismiss();
        getAllFilesOfDir(file);

       }


    /**
     * "anchor_tag" resends the last link list. Anything else is split on ";" and scanned: "1" sets
     * the mode and hands the next field, if there is one, to sendAnchorTag, skipping it in the
     * scan, while "0" only sets the mode. For "iOS;1;back" the mode becomes "1" and the WebView
     * goes back. status counts every call.
     */
    private void receivedData(final String str, final BluetoothDevice device, final int requestId, final int offset, final byte[] value) {
        Log.e("receivedData", str);

        if (str.equals(("anchor_tag"))) {


            status++;
            try {
                chunk_split(linkOfHref, 15, ",");
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            status++;
            final String items[] = str.split(";");
            for (int i = 0; i < items.length; i++) {
                if (items[i].equals("1")) {

                    TOGGLE_CLOCK = items[i];
                    if (++i < items.length) {
                        sendAnchorTag(items[i], device);
                    }
                } else if (items[i].equals("0")) {
                    TOGGLE_CLOCK = items[i];
                }
            }

        }
    }


}
