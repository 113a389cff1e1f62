/*
 * Drives one side of a Bluetooth LE presentation remote: it shows a locally unpacked HTML
 * presentation either in a WebView or as a list of its links, and mirrors navigation, scrolling,
 * swipes and link choices to the peer by writing strings to the RBLService TX characteristic.
 * Incoming packets arrive through onDataReceivedBle and are handled on the UI thread by
 * bleDataAvailable, which routes them to displayFile while a zip transfer is open and to
 * displayData otherwise. Shared fields carry the session: TOGGLE_CLOCK picks list or web mode,
 * DEVICE_TYPE picks the peer's message format, client_Ratio and remote_Ratio scale scroll
 * positions, and getStringValue and outputStream buffer partial messages until a terminator
 * arrives. Scroll positions are sent only after a ratio message has set remote_Ratio.
 */
package com.ixdavel.android.e12remote.fragments;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixdavel.android.e12remote.R;
import com.ixdavel.android.e12remote.utility.Constants;
import com.valvotix.CrossHtmlVideo.CustomWebView;
import com.valvotix.ZipExtracter.Decompress;
import com.valvotix.ZipExtracter.onDecompressEvent;
import com.valvotix.blereceiver.DataReceiver;
import com.valvotix.blereceiver.RBLService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Lint's ValidFragment check is suppressed because the fragment receives its service, file name,
 * characteristic map and download parameters through the constructor below instead of through
 * arguments.
 */
@SuppressLint("ValidFragment")
public class CrossHtmlFragment extends Fragment implements AdapterView.OnItemClickListener, DataReceiver, View.OnClickListener {
    private static final String TAG = CrossHtmlFragment.class.getSimpleName();
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Static, so every instance shares it; it is set from an iOS 'url=' message to the local copy
     * of the page the peer opened, and the runnable that loads the page reads it back.
     */
    public static String RemoteUrl;
    /**
     * Static; the URL assembled from 'u;' pieces after the '/[]' terminator is removed, loaded
     * only if it names an existing local file.
     */
    public static String peripheral_url;
    /**
     * Pieces produced by the last chunk_split call, each sent with an 'a;' or 'u;' prefix.
     */
    String[] urlarray;
    /**
     * Raw bytes of packets that carried no terminator; during a file transfer this is the zip body
     * that displayFile unpacks on 'ZIP'. Reset whenever a framed message or a transfer finishes.
     */
    ByteArrayOutputStream outputStream;
    public boolean isRegisterReceiver;
    /**
     * Number of list messages handled by getListViewItem; setButtonVisibility reads it to pick
     * which navigation buttons show.
     */
    public int count = 0;
    /**
     * Folder on external storage that zips are read from and unpacked into; its trailing slash
     * lets names be appended directly.
     */
    private String path = Environment.getExternalStorageDirectory() + "/presentation/";
    /**
     * '1' while the link list is shown and '0' while the WebView is shown; it is the first field
     * of Android-format messages and picks the 'a;' or 'u;' prefix in chunk_split.
     */
    public String TOGGLE_CLOCK;
    boolean isbackpressed;
    private CustomWebView webView;
    private ListView itemList;
    private RelativeLayout anchortagLayout;
    private RelativeLayout txtLayout;
    private ArrayList<String> dataToSend;
    private ArrayList<String> tagArray;
    /**
     * client_Ratio : remote_Ratio is peer height : local height reduced by their greatest common
     * factor; both stay 0 until a ratio message arrives, and the scroll handlers send nothing
     * while remote_Ratio is 0.
     */
    int client_Ratio;
    int remote_Ratio;
    float initialX;
    float initialY;
    private ImageView backButton;
    private ImageView forwardButton;
    private ImageView homeButton;
    private View rootView;
    private RBLService mBluetoothLeService;
    private Map<UUID, BluetoothGattCharacteristic> map;
    private BluetoothAdapter mBluetoothAdapter;
    StringBuilder stringBuilder;
    private SwitchCompat switchAB;
    private ImageView menuImage;
    /**
     * Text of the packets received since the last terminator; the 'EOM' and 'AEOM' branches of
     * displayData read it as one message and then empty it.
     */
    private StringBuilder getStringValue;
    private String getUrlPath;
    /**
     * 'Android' or 'iOS', set by the terminator of the last framed message and set to 'iOS' when a
     * zip transfer completes; it picks between chunked 'AEOM' messages and single plain writes.
     */
    private String DEVICE_TYPE;
    private ListView listView;
    public ArrayList<String> arrayList;
    private ArrayAdapter adapter;
    private ImageView openFiles;
    private AlertDialog openAlert;
    private String data;
    private int remote_hght;
    private int peripheral_hght;
    public int size;
    int factor;
    /**
     * Empty when no file transfer is running; it holds 'startsFile' from the start packet until
     * the 'ZIP' packet, and while it is non-empty every packet goes to displayFile.
     */
    private String file_status = "";
    String zipFileName;
    /**
     * Set true once an 'IDs=' message has been parsed, and set false again when a list message
     * arrives.
     */
    public boolean receivedIds;
    private Decompress decompressObj;
    private String linkParametersfinalData = "";
    private String idParameter;
    private String userNameParameter;
    private String passwordParameter;
    private String fileNameParameter;
    private String ipAddress;
    /**
     * Grows by the length of each data packet that contains five U+FFFD characters.
     */
    private int progressStatus = 0;
    public boolean setRatio;
    /**
     * URL pieces from the 'u;' packets of the current message; cleared once the full URL has been
     * handled.
     */
    public List<String> LoadUrl = new ArrayList<String>();


    /**
     * Concatenation of the 'u;' pieces received so far; displayData treats the text as complete
     * once it ends in '[]'.
     */
    final StringBuilder listString = new StringBuilder();

    private AlertDialog alert;
    /**
     * Scroll position that the touch handler compares with getScrollY(); when the two are equal it
     * sends 'bottom' or 'top' instead of a position.
     */
    int hght;
    /**
     * Uptime in milliseconds at which the next queued chunk may be sent; sendLater advances it by
     * 200 for each chunk.
     */
    private long sendFreeAt;

    String filename;


    /**
     * Only stores its arguments; views, buffers and listeners are set up in onCreateView, which
     * needs rblService, filename and map to be non-null.
     */
    public CrossHtmlFragment(RBLService rblService, String filename, Map<UUID, BluetoothGattCharacteristic> map, String idParameter, String userNameParameter, String passwordParameter, String fileNameParameter, String ipAddress) {

        this.mBluetoothLeService = rblService;
        this.filename = filename;
        this.map = map;
        this.idParameter = idParameter;
        this.ipAddress = ipAddress;
        this.fileNameParameter = fileNameParameter;
        this.passwordParameter = passwordParameter;
        this.userNameParameter = userNameParameter;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must follow the inflate because it looks up every view inside rootView.
        rootView = inflater.inflate(R.layout.fragment_cross_html, container, false);
        initViews();
        // Local screen height in pixels; it is one side of the scroll ratio and the value this
        // side reports in its 'ratio;' reply.
        remote_hght = getResources().getDisplayMetrics().heightPixels;
        // Registers this fragment as the receiver for incoming BLE data; onDestroyView removes it.
        mBluetoothLeService.setFileListLisner(this);
        // Name of the folder the zip unpacks to, e.g. 'deck.zip' gives 'deck'; LoadHtml and the
        // URL rebuilding in displayData look for it. Every '.zip' in the name is removed.
        zipFileName = filename.replace(".zip", "");
        TOGGLE_CLOCK = "1";
        stringBuilder = new StringBuilder();
        outputStream = new ByteArrayOutputStream();
        setRatio = false;
        isbackpressed = false;
        receivedIds = false;
        isRegisterReceiver = false;
        Log.e("zipFileName", ":" + zipFileName);
        // Scale 1 together with overview mode and a wide viewport makes the page start zoomed out
        // to fit the view width.
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebChromeClient(new WebChromeClient());
        // Hardware layers from KitKat on, software layers on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Every link the page follows is loaded in this same view, and the new URL followed by
        // '/[]' is sent to the peer in chunks; the '[]' ending is what the 'u;' receiver in
        // displayData waits for.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                view.loadUrl(urlNewString);
                try {
                    chunk_split(webView.getUrl() + "/" + "[]", 15, ",");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Returning true tells the WebView that the load was handled here.
                return true;
            }
        });
        final BluetoothManager mBluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();


        // Without a Bluetooth adapter the hosting activity is closed.
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), "Ble not supported", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        // When the Decompress task finishes, LoadHtml looks for the unpacked index.html and shows
        // it.
        onDecompressEvent onDecompressEventObj = new onDecompressEvent() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onResultExecute() {
                LoadHtml();
            }
        };

        // Only a name containing '.zip' is unpacked; the archive is read from path + filename and
        // unpacked into path.
        if (filename.contains(".zip")) {
            decompressObj = new Decompress(path + filename, path, getActivity(), onDecompressEventObj);

            decompressObj.execute();
        }

        // Flings go to CustomeGestureDetector, which sends swipe messages; the touch listener
        // below handles scroll sync.
        webView.setGestureDetector(new GestureDetector(new CustomeGestureDetector()));
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Records where a touch starts and, on release, sends the page's scaled scroll
                // position to the peer; returning false leaves the event to the WebView, so the
                // page still scrolls.
                final int action = event.getActionMasked();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = event.getX();
                        initialY = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        float finalX = event.getX();
                        float finalY = event.getY();
                        // The finger ended lower than it started. The position is read in a
                        // runnable posted to the queue, so it is taken after the current touch
                        // event has been handled.
                        if (initialY < finalY) {
                            Handler delay = new Handler();
                            delay.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    int yPos = webView.getScrollY();
                                    int diff = hght - yPos;
                                    if (diff != 0) {
                                        int yPosRatio;
                                        if (remote_Ratio != 0) {
                                            // Scales the local scroll offset to the peer's screen:
                                            // with a remote height of 1920 and a peer height of
                                            // 1080 the ratio is 9 : 16, so scrollY 800 becomes 800
                                            // * 9 / 16 = 450. Integer division drops any fraction.
                                            yPosRatio = (yPos * client_Ratio) / remote_Ratio;
                                        } else
                                            return;

                                        String message = null;

                                        // Android peers get '450,' and iOS peers get
                                        // 'scrollandroid;450,'.
                                        if (DEVICE_TYPE.equals("Android")) {
                                            message = Math.round(yPosRatio) + ",";
                                        } else if (DEVICE_TYPE.equals("iOS")) {
                                            message = "scrollandroid;" + Math.round(yPosRatio) + ",";
                                        }
                                        sendMessage(message);
                                        Log.e("Scroll", "yPos = " +
                                                String.valueOf(Math.round(yPosRatio)));

                                    } else {
                                        // scrollY equals hght, so the edge marker is sent instead
                                        // of a number.
                                        sendMessage("bottom");
                                    }
                                }
                            }, 0);
                        }

                        // Same as above for a finger that ended higher than it started, except
                        // that the edge marker is 'top'.
                        if (initialY > finalY) {
                            Log.e(TAG, "Down to Up swipe performed");
                            Handler delay = new Handler();
                            delay.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    int yPos = webView.getScrollY();
                                    int diff = hght - yPos;
                                    if (diff != 0) {
                                        int yPosRatio;
                                        if (remote_Ratio != 0) {
                                            yPosRatio = (yPos * client_Ratio) / remote_Ratio;
                                        } else
                                            return;

                                        String message = null;

                                        if (DEVICE_TYPE.equals("Android")) {
                                            message = Math.round(yPosRatio) + ",";
                                        } else if (DEVICE_TYPE.equals("iOS")) {
                                            message = "scrollandroid;" +
                                                    Math.round(yPosRatio) + ",";
                                        }
                                        sendMessage(message);

                                        Log.e("Scroll", "yPos = " + String.valueOf
                                                (Math.round(yPosRatio)));
                                    } else {
                                        sendMessage("top");
                                    }
                                }
                            }, 0);
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        Log.d(TAG, "Action was CANCEL");
                        break;
                }

                return false;
            }
        });

        // The switch starts off, matching TOGGLE_CLOCK '1' and the list layout.
        switchAB.setChecked(false);
        switchAB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Off means list mode: the peer is told 'toggle;1' and the link list replaces the
                // WebView.
                if (!isChecked) {
                    TOGGLE_CLOCK = "1";
                    sendMessage("toggle;1");
                    anchortagLayout.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    homeButton.setVisibility(View.VISIBLE);
                    if (backButton.getVisibility() == View.VISIBLE) {
                        backButton.setVisibility(View.VISIBLE);
                    } else if (forwardButton.getVisibility() == View.VISIBLE) {
                        forwardButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On means web mode: the peer is told 'toggle;0', the navigation buttons are
                    // hidden, and the local presentation is loaded unless no file name was given.
                    try {
                        TOGGLE_CLOCK = "0";
                        sendMessage("toggle;0");
                        webView.setVisibility(View.VISIBLE);
                        anchortagLayout.setVisibility(View.GONE);
                        backButton.setVisibility(View.GONE);
                        homeButton.setVisibility(View.GONE);
                        forwardButton.setVisibility(View.GONE);
                        if (!filename.equalsIgnoreCase("")) {
                            LoadWebView();
                        } else {
                            Toast.makeText(getActivity(), "No Files to Show", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        Log.e("Exception", e.toString());
                    }
                }
            }
        });

        openFiles.setOnClickListener(this);
        // Asks the peer to open its web view as soon as the page is created; if the TX
        // characteristic is not in map yet, sendMessage only shows a toast.
        sendMessage("OpenWebView");

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // onCreateView registers this page again
        mBluetoothLeService.removeFileListLisner();
        super.onDestroyView();
    }

    // initialise all views
    public void initViews() {
        // Must run after rootView is inflated; it also creates tagArray, dataToSend and
        // getStringValue, so calling it again discards what they held.
        tagArray = new ArrayList<>();
        dataToSend = new ArrayList<>();
        itemList = (ListView) rootView.findViewById(R.id.list);
        itemList.setOnItemClickListener(this);

        backButton = (ImageView) rootView.findViewById(R.id.backButton);
        backButton.setOnClickListener(this);

        homeButton = (ImageView) rootView.findViewById(R.id.homeButton);
        homeButton.setOnClickListener(this);

        forwardButton = (ImageView) rootView.findViewById(R.id.forwardButton);
        forwardButton.setOnClickListener(this);

        anchortagLayout = (RelativeLayout) rootView.findViewById(R.id.anchortagLayout);
        txtLayout = (RelativeLayout) rootView.findViewById(R.id.txtLayout);

        getStringValue = new StringBuilder();
        openFiles = (ImageView) rootView.findViewById(R.id.openFiles);
        switchAB = (SwitchCompat) rootView.findViewById(R.id.switchAB);
        webView = (CustomWebView) rootView.findViewById(R.id.wv);
    }

    /*
    * load webview
    */
    public void LoadWebView() {
        LoadHtml();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only taps on the link list are handled; the tapped text is recorded and sent to the peer
        // in the format that DEVICE_TYPE selects.
        switch (parent.getId()) {
            case R.id.list:
                backButton.setVisibility(View.VISIBLE);
                String item = parent.getItemAtPosition(position).toString();
                dataToSend.add(item);
                if (DEVICE_TYPE.equals("Android")) {
                    // Each tap appends another line to getUrlPath, so until a new list message
                    // replaces it the path holds every item tapped since then.
                    getUrlPath = getUrlPath + "\n" + item;
                    // The tapped item is saved under 'link'; forwardButton reads this preference
                    // back.
                    SharedPreferences settings =
                            getActivity().getSharedPreferences(Constants.MY_FORWARD_LINK, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("link", item);

                    editor.commit();
                    String data = "" + TOGGLE_CLOCK + ";" + getUrlPath + "AEOM";
                    Log.i("Message", data);
                    try {
                        chunk_split(data, 15, ",");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (DEVICE_TYPE.equals("iOS")) {
                    // iOS peers get the bare item in one write.
                    sendMessage(item);
                }

                break;

            default:
                break;
        }
    }

    public void LoadHtml() {
        // Creates the presentation folder when it is missing, in which case nothing is loaded;
        // otherwise, when the folder named zipFileName exists, it is searched for index.html.
        File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/presentation/");
        File unzipFile = new File(Environment.getExternalStorageDirectory().getPath() + "/presentation/" + zipFileName);
        if (!folder.exists()) {
            folder.mkdir();
        } else if (unzipFile.exists()) {
            if (unzipFile.exists()) {
                File deleteFile = new File(Environment.getExternalStorageDirectory().getPath() + "/presentation/" + zipFileName);
                if (deleteFile.exists()) {
                    deleteFile.delete();
                }
                // getAllFilesOfDir loads the first index.html it finds into the WebView.
                getAllFilesOfDir(unzipFile);
            }
        }
    }

    /**
     * Depth-first search for index.html. A file of that name directly in directory is loaded and
     * ends the search at this level; only when there is none are the subdirectories searched, in
     * listFiles order. Every subdirectory is visited, so if several hold an index.html each one is
     * loaded in turn and later loads replace earlier ones. A null listFiles result does nothing.
     */
    public void getAllFilesOfDir(File directory) {
        File[] files = directory.listFiles();
        int i = 0;
        if (files != null) {
            for (File file : files) {
                if (file != null) {
                    if (!file.isDirectory() && file.isFile()) {
                        if (file.getName().equals("index.html")) {
                            i++;
                            webView.loadUrl("file://" + file.getAbsolutePath());
                            break;
                        }
                    }
                }
            }
            if (i == 0) {
                for (File file : files) {
                    if (file != null) {
                        if (file.isDirectory()) {
                            getAllFilesOfDir(file);
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits original into pieces of length bytes and queues each one for sending, with 'a;' in
     * list mode or 'u;' in web mode. The whole buffer is copied each round, so the last piece is
     * padded with zero chars: '1;home AEOM' is 11 bytes and gives one piece of those 11 chars plus
     * 4 NULs. Bytes become chars one at a time, so non-ASCII text is split into single-byte chars.
     */
    private void chunk_split(String original, int length, String separator) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(original.getBytes());
        byte[] buffer = new byte[length];
        String result = "";
        while (bis.read(buffer) > 0) {
            for (byte b : buffer)
                result += (char) b;
            Arrays.fill(buffer, (byte) 0);
            result += separator;
        }
        // The split uses a literal comma whatever separator was passed, so a comma inside original
        // also ends a piece; split drops trailing empty strings.
        urlarray = result.split(Pattern.quote(","));
        if (TOGGLE_CLOCK.equalsIgnoreCase("0")) {
            for (String anUrlarray : urlarray) {
                Log.e("Toggle 0:", anUrlarray);
                // sendLater spaces the pieces 200 ms apart in this order; e.g. three pieces queued
                // at uptime 1000 go out at 1000, 1200 and 1400.
                sendLater("u;" + anUrlarray);
            }

        } else
            for (String anUrlarray : urlarray) {
                Log.e("Toggle:", anUrlarray);
                sendLater("a;" + anUrlarray);
            }
    }

    /*
     * send message to peripheral 200 ms after the chunk before it, in order, without holding the UI thread
     */
    private void sendLater(final String str) {
        // A send is never scheduled in the past: after an idle gap the first chunk goes out now,
        // while chunks queued back to back line up behind each other. The main-looper Handler runs
        // sendMessage on the UI thread.
        sendFreeAt = Math.max(sendFreeAt, SystemClock.uptimeMillis());
        new Handler(Looper.getMainLooper()).postAtTime(new Runnable() {
            public void run() {
                sendMessage(str);
            }
        }, sendFreeAt);
        // Reserves the next 200 ms slot; e.g. sendFreeAt 0 at uptime 1000 posts at 1000 and leaves
        // 1200 for the next call, while a call at uptime 2000 is posted at 2000.
        sendFreeAt += 200;
    }

    /*
   * send message to peripheral
   */
    public void sendMessage(String str) {
        // Looks up the TX characteristic on every send. When map lacks it, the message is dropped
        // after a toast; write exceptions are caught and printed, so callers never see a failure.
        BluetoothGattCharacteristic mSendCharacteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
        if (mSendCharacteristic == null) {
            Toast.makeText(getActivity(), "Device is not connected", Toast.LENGTH_SHORT).show();
        } else
            try {
                Log.e("Sending Message", ":" + str);
                mSendCharacteristic.setValue(str);
                mBluetoothLeService.writeCharacteristic(mSendCharacteristic);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }



/*
* get listview item on nextpage from peripheral
*/

    public void getListViewItem(String string) {

        String[] items = string.split("\n");
        System.out.println("items : " + items.length);
        receivedIds = false;
        openFiles.setVisibility(View.GONE);
        if (!tagArray.isEmpty()) {
            tagArray.clear();
        }
        for (String item : items) {
            tagArray.add(item.trim());
            System.out.println("item = " + item);
        }
        System.out.println("item array = " + tagArray);
        if (tagArray.get(0).contains("file:///")) {
            getUrlPath = tagArray.get(0);
            tagArray.remove(0);
        }
        // Each list message counts as one page deeper for setButtonVisibility.
        count++;
        setButtonVisibility();

        callListView(tagArray);
    }


    public void setButtonVisibility() {
        // Only counts 1, 2 and 999 change anything: 1 shows home only, 2 shows home and hides
        // forward without touching back, and 999 hides all three; any other count leaves the
        // buttons as they are.
        if (count == 1) {
            //show home button
            homeButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.INVISIBLE);
            forwardButton.setVisibility(View.INVISIBLE);

        } else if (count == 2) {
            homeButton.setVisibility(View.VISIBLE);
            forwardButton.setVisibility(View.INVISIBLE);

        } else if (count == 999) {
            backButton.setVisibility(View.GONE);
            homeButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);

        }
    }



       /*
    * call listview to set data
    */

    public void callListView(ArrayList arrayList) {

        // Builds a fresh adapter over the given list on each call, so the list view shows the
        // latest items.
        for (int i = 0; i < arrayList.size(); i++) {
            Log.e("Data in List", arrayList.get(i).toString());
        }
        itemList.clearAnimation();
        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, arrayList);
        adapter.notifyDataSetChanged();
        itemList.setAdapter(adapter);
    }

    @Override
    public void onDataReceivedBle(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

        // Parsing is moved to the UI thread so the handlers below can touch views; their own
        // runOnUiThread calls then run immediately, because Activity.runOnUiThread runs inline
        // when already on that thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                bleDataAvailable(characteristic.getValue());

            }
        });
    }


    //..................BLE Data Method received from Service ............//


    private void bleDataAvailable(byte[] data) {
        // Routes one packet: 'startsFile' opens a file transfer and is answered with 'startosend';
        // while file_status is set, every later packet goes to displayFile; otherwise packets
        // other than 'stopScan' and those starting with 'video' go to displayData. Bytes are
        // decoded with the platform default charset.
        String from_peripheral = null;

        try {
            from_peripheral = new String(data);
            Log.e("String value", data.length + " bytes");
        } catch (Exception e) {
            Log.e("Exception", ":" + e.toString());
        }

        // ...Pre-defined Protocol.....//

        if (from_peripheral.equals("startsFile")) {
            file_status = from_peripheral;
            String message = "startosend";
            BluetoothGattCharacteristic mSendCharacteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
            mSendCharacteristic.setValue(message.getBytes());
            mBluetoothLeService.writeCharacteristic(mSendCharacteristic);
        } else if (!file_status.equals("")) {
            displayFile(data);

        } else if (!from_peripheral.equals("stopScan") && !from_peripheral.startsWith("video")) {
            displayData(data);


        }
    }



    /*  greatest common factor*/

    public int greatestCommonFactor(int width, int height) {
        // Euclid's algorithm: gcd(1920, 1080) goes through (1080, 840), (840, 240), (240, 120) and
        // (120, 0), and returns 120. A zero height returns width.
        return (height == 0) ? width : greatestCommonFactor(height, width % height);
    }

// getCurrentUrl //

    public StringBuilder getCurrentUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        String webPath = webView.getUrl();
        if (webPath != null) {
            String listItem[] = webPath.split("/");
            for (int i = 0; i < listItem.length; i++) {
                if (!listItem[i].equals(zipFileName)) {
                    stringBuilder.append(listItem[i]);
                    stringBuilder.append("/");
                } else {
                    stringBuilder.append(listItem[i]);
                    break;
                }
            }
        } else
            return stringBuilder;
        return stringBuilder;
    }

//display data receive from peripheral................//

    private void displayData(final byte[] byteArray) {
        // Handles one packet outside a file transfer. Single-packet commands are checked first, in
        // this order; 'EOM' and any packet containing 'AEOM' end an iOS or Android message built
        // from earlier packets, and every other packet is buffered as part of such a message.
        final String from_peripheral = new String(byteArray);

        if (from_peripheral.startsWith("ratio;")) {
            setRatio = true;
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    String sp[] = from_peripheral.split(Pattern.quote(";"));
                    // 'ratio;1080' sets peripheral_hght to 1080; with a local height of 1920 the
                    // factor is 120, remote_Ratio is 16 and client_Ratio is 9. The side that
                    // receives 'ratio;' then asks the peer for its file name.
                    peripheral_hght = Integer.parseInt(sp[1]);
                    factor = mBluetoothLeService.greatestCommonFactor(remote_hght, peripheral_hght);
                    remote_Ratio = remote_hght / factor;
                    client_Ratio = peripheral_hght / factor;
                    Log.w("Ratio", client_Ratio + " : " + remote_Ratio);

                    sendMessage("filename;");
                }
            });
        } else if (from_peripheral.startsWith("size;")) {
            String[] sp = from_peripheral.split(";");
            // Only stored; the text after 'size;' must parse as an integer or valueOf throws.
            size = Integer.valueOf(sp[1]);
        } else if (from_peripheral.contains("nothingBack")) {
            // A single 'nothingBack' packet here offers to download the presentation.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    transferFileOption();
                }
            });

        } else if (from_peripheral.contains("i:ratio")) {
            // The 'i:ratio' request computes the same ratio from the value after the first ';' and
            // replies with this side's own height as 'ratio;' plus the height.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    String sp[] = from_peripheral.split(Pattern.quote(";"));
                    peripheral_hght = Integer.parseInt(sp[1]);
                    factor = mBluetoothLeService.greatestCommonFactor(remote_hght, peripheral_hght);
                    remote_Ratio = remote_hght / factor;
                    client_Ratio = peripheral_hght / factor;
                    Log.w("Ratio", client_Ratio + " : " + remote_Ratio);
                    BluetoothGattCharacteristic mSendCharacteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
                    mSendCharacteristic.setValue("ratio;" + remote_hght);
                    mBluetoothLeService.writeCharacteristic(mSendCharacteristic);

                }

            });

        } else if (from_peripheral.startsWith("u;")) {

            // The timestamp is only printed.
            Calendar c = Calendar.getInstance();
            System.out.println("Current time => " + c.getTime());

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDate = df.format(c.getTime());

            System.out.println("Current Time" + formattedDate);
            // Only the text between the first and second ';' is kept, so a ';' inside a URL piece
            // cuts it short.
            String geturl[] = from_peripheral.split(Pattern.quote(";"));
            LoadUrl.add(geturl[1]);
            listString.append(geturl[1]);
            listString.trimToSize();
            final String urls = listString.toString().trim();
            // The text needs at least two characters here; the message is complete when the
            // trimmed concatenation ends in '[]', the marker added by shouldOverrideUrlLoading,
            // and trimming also removes the zero padding of the last chunk.
            String substring = urls.substring(urls.length() - 2);
            Log.e("URL", listString.toString());
            if (substring.equalsIgnoreCase("[]")) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        peripheral_url = urls.replace(urls.substring(urls.length() - 3), "");
                        Log.e(TAG, peripheral_url);
                        File file = new File(peripheral_url.replace("file:///", "/"));
                        // A page missing locally falls back to this side's own index.html.
                        if (file.exists()) {

                            webView.loadUrl(peripheral_url);
                        } else {
                            LoadHtml();
                        }

                        // Clearing both buffers makes the next URL start empty.
                        LoadUrl.clear();
                        listString.setLength(0);
                    }
                });

            }

        } else if (from_peripheral.equals("EOM")) {
            // 'EOM' ends a message from an iOS peer. The buffered text is tested for each key with
            // contains, in this order, so text holding two keys takes the first branch; each
            // branch empties the buffers, and the peer gets 'receivedAndroid', or
            // 'receivedAndroidID' after 'IDs='.
            DEVICE_TYPE = "iOS";
            String receivedString = getStringValue.toString();
            Log.e("StringBuilder", receivedString.contains("IDs=") ? masked(receivedString) : receivedString);
            String response = null;
            if (receivedString.contains("filename=")) {
                response = "receivedAndroid";
                // The name is the text between the first and second '=', e.g. 'filename=deck'
                // gives 'deck'.
                zipFileName = receivedString.split("=")[1];

                getStringValue.setLength(0);
                outputStream.reset();




            } else if (receivedString.contains("i:ratio")) {
                response = "receivedAndroid";
                getStringValue.setLength(0);
                outputStream.reset();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same ratio arithmetic as the single-packet case, but no height is sent
                        // back.
                        String sp[] = receivedString.split(Pattern.quote(";"));
                        peripheral_hght = Integer.parseInt(sp[1]);
                        factor = greatestCommonFactor(remote_hght, peripheral_hght);
                        remote_Ratio = remote_hght / factor;
                        client_Ratio = peripheral_hght / factor;

                        Log.w("Ratio", client_Ratio + " : " + remote_Ratio);
                    }
                });

            } else if (receivedString.contains("url=")) {
                response = "receivedAndroid";

                String urlString = receivedString.split("=")[1];
                if (!urlString.equals("")) {
                    StringBuilder list = new StringBuilder();
                    if (urlString.contains("file:///")) {
                        if (urlString.contains(zipFileName)) {
                            String currentUrl = new String(getCurrentUrl());
                            String listItem[] = urlString.split("/");
                            list.append("/");
                            list.append(listItem[listItem.length - 2]);
                            list.append("/");
                            list.append(listItem[listItem.length - 1]);
                            String uPath = currentUrl.replace("file:///", "/");
                            RemoteUrl = "file://" + uPath + list;
                            webView.getUrl();

                            // A trailing '/' is dropped so the URL names a file.
                            if (RemoteUrl.substring(RemoteUrl.length() - 1).contains("/")) {
                                RemoteUrl = RemoteUrl.substring(0, RemoteUrl.length() - 1);
                            }
                            Log.e("RemoteUrl", RemoteUrl);

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {
                                    Log.e(TAG, RemoteUrl);
                                    webView.loadUrl(RemoteUrl);
                                }
                            });
                        }
                    }
                }
                getStringValue.setLength(0);
                outputStream.reset();
            } else if (receivedString.contains("prev")) {
                response = "receivedAndroid";
                Log.e("goBack", "webview go back");
                // Back and forward follow this side's own WebView history.
                webView.goBack();
                getStringValue.setLength(0);
                outputStream.reset();
            } else if (receivedString.contains("next")) {
                response = "receivedAndroid";
                Log.e("goForward", "webview go Forward");
                webView.goForward();
                getStringValue.setLength(0);
                outputStream.reset();
            } else if (receivedString.contains("ios:positionup")) {
                response = "receivedAndroid";
                // The value after '=' is used as a pixel offset as received, without the ratio
                // scaling that outgoing positions get, and the WebView is animated to it over 500
                // ms.
                final int yPos = Integer.parseInt(receivedString.split("=")[1]);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        ObjectAnimator anim = ObjectAnimator.ofInt(webView, "scrollY", webView.getScrollY(),
                                yPos);
                        anim.setDuration(500);
                        anim.start();
                        Log.e("ios", "yPos = " + String.valueOf(yPos));
                    }
                });
                getStringValue.setLength(0);
                outputStream.reset();
            } else if (receivedString.contains("ios:positiondown")) {
                response = "receivedAndroid";
                final int yPosto = Integer.parseInt(receivedString.split("=")[1]);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        ObjectAnimator anim = ObjectAnimator.ofInt(webView, "scrollY", webView.getScrollY(),
                                yPosto);
                        anim.setDuration(500);
                        anim.start();
                        Log.e("single", "yPos = " + String.valueOf(yPosto));
                    }
                });
                getStringValue.setLength(0);
                outputStream.reset();
            } else if (receivedString.contains("nothingBack")) {
                response = "receivedAndroid";
                // The peer reports it has no page to go back to, or below, forward to, and the
                // matching button is hidden.
                backButton.setVisibility(View.INVISIBLE);
                getStringValue.setLength(0);
                outputStream.reset();
            } else if (receivedString.contains("nothingNext")) {
                response = "receivedAndroid";
                forwardButton.setVisibility(View.INVISIBLE);
                getStringValue.setLength(0);
                outputStream.reset();
            } else if (receivedString.contains("IDs=")) {
                response = "receivedAndroidID";
                // The text after 'IDs=' up to any further '=' is parsed into the download
                // parameters; ParseString may open the download dialog.
                linkParametersfinalData = receivedString.split("=")[1];
                getStringValue.setLength(0);
                outputStream.reset();
                ParseString(linkParametersfinalData);
                Log.e("FinalData", ": " + masked(linkParametersfinalData));
                getStringValue.setLength(0);
                outputStream.reset();
                receivedIds = true;
            } else {
                // Any other text is a list message.
                response = "receivedAndroid";
                getStringValue.setLength(0);
                getListViewItem(receivedString);
                outputStream.reset();
            }
            // Every branch above sets response, so the peer always gets an acknowledgement.
            BluetoothGattCharacteristic mSendCharacteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
            if (response != null) {
                mSendCharacteristic.setValue(response.getBytes());
                mBluetoothLeService.writeCharacteristic(mSendCharacteristic);
            }

        } else if (from_peripheral.contains("AEOM")) {
            // A packet containing 'AEOM' ends an Android-format message; the packet's text with
            // the marker removed is appended, and the whole buffer is handled as one message.
            DEVICE_TYPE = "Android";
            String html_anchor = from_peripheral.replace("AEOM", "");

            getStringValue.append(html_anchor);
            System.out.println("getStringValue : " + (getStringValue.indexOf("IDs=") >= 0 ? masked(getStringValue.toString()) : getStringValue));
            data = new String(getStringValue);
            getStringValue.setLength(0);
            outputStream.reset();
            // An 'IDs=' message carries download parameters; anything else is a list payload.
            if (data.contains("IDs=")) {
                Log.e("StringBuilder", masked(data));
                linkParametersfinalData = data.split("=")[1];
                getStringValue.setLength(0);
                outputStream.reset();
                ParseString(linkParametersfinalData);
                Log.e("FinalData", ": " + masked(linkParametersfinalData));
                getStringValue.setLength(0);
                outputStream.reset();
                receivedIds = true;
            } else {
                itemList.post(new Runnable() {
                    @Override
                    public void run() {
                        String strArr[] = data.trim().split(";");

                        // the entry following each "1" is the list payload
                        for (int i = 0; i < strArr.length; i++) {
                            if (strArr[i].equals("1")) {
                                i++;
                                getListViewItem(strArr[i]);
                            }
                        }

                    }
                });
            }
        } else {
            // Part of a longer message: the text goes to getStringValue and the raw bytes go to
            // outputStream until a terminator arrives.
            getStringValue.append(from_peripheral);
            try {
                outputStream.write(byteArray);
            } catch (IOException e) {
                e.printStackTrace();
            }
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Five U+FFFD characters are what the default charset produces for bytes it
                    // cannot decode; packets that contain them count towards progressStatus.
                    if (from_peripheral.contains("\ufffd\ufffd\ufffd\ufffd\ufffd")) {
                        int length = from_peripheral.length();
                        progressStatus = progressStatus + length;

                    }
                }
            });
        }
    }


////....................file received......................

    private void displayFile(byte[] byteArray) {
        // Handles packets of a file transfer: 'ZIP' ends it, a repeat of the start packet is only
        // logged, and any other packet is appended to outputStream.
        final String from_peripheral = new String(byteArray);
        if (from_peripheral.equals("ZIP")) {
            Calendar c = Calendar.getInstance();

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDate = df.format(c.getTime());
            System.out.println("Current Time : " + formattedDate);

            // Clearing file_status sends later packets back to displayData.
            file_status = "";
            DEVICE_TYPE = "iOS";
            // The buffered bytes are read as a zip archive and each entry is written under path;
            // entries whose resolved location falls outside path are skipped and logged. Any
            // exception stops the unpacking and is printed, and the peer is still acknowledged
            // below.
            byte[] bytes = outputStream.toByteArray();
            int filesize = bytes.length;
            System.out.println("filesize" + filesize);
            Log.w("ZIP", new String(bytes));
            Log.w("outputStream", new String(outputStream.toByteArray()));
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

            // A 10 MiB read buffer, allocated once for each file entry.
            int BUFFER_SIZE = 10485760;
            ZipInputStream zis;
            try {
                String filename;
                zis = new ZipInputStream(bais);
                BufferedInputStream bis;
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {

                    if (ze.isDirectory()) {
                        // Directory entries pass the same containment check and are then created
                        // with _dirChecker.
                        if (!isInsidePresentationFolder(new File(path + ze.getName()))) {
                            Log.w(TAG, "Skipping zip entry outside presentation folder: " + ze.getName());
                            continue;
                        }
                        _dirChecker(ze.getName());
                    } else {
                        filename = ze.getName();
                        // path already ends in '/', so the extra separator only doubles the slash,
                        // and getCanonicalPath removes the duplicate.
                        File newFile = new File(path + File.separator + filename);
                        if (!isInsidePresentationFolder(newFile)) {
                            Log.w(TAG, "Skipping zip entry outside presentation folder: " + filename);
                            continue;
                        }
                        bis = new BufferedInputStream(bais);
                        byte[] bufferData = new byte[BUFFER_SIZE];
                        // Parent folders are made first so nested entries can be written.
                        new File(newFile.getParent()).mkdirs();
                        FileOutputStream fileoutputstream = new FileOutputStream(newFile);
                        int size;
                        try {
                            // ZipInputStream.read returns -1 at the end of the current entry, so
                            // each loop writes one entry; the finally closes the file even if a
                            // read fails.
                            while ((size = zis.read(bufferData, 0, BUFFER_SIZE)) > -1) {
                                fileoutputstream.write(bufferData, 0, size);
                            }
                        } finally {
                            fileoutputstream.close();
                        }
                        bis.close();
                    }
                }
                zis.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!new File(path).exists())
                new File(path).mkdir();


            // Both buffers are emptied so the next message or transfer starts empty.
            getStringValue.setLength(0);
            outputStream.reset();

            // Tells the peer the archive was received, even when unpacking failed.
            String response = "receivedAndroid";

            BluetoothGattCharacteristic mSendCharacteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
            mSendCharacteristic.setValue(response.getBytes());
            mBluetoothLeService.writeCharacteristic(mSendCharacteristic);

        } else if (from_peripheral.equals(file_status)) {
            Log.e("Value", from_peripheral);
        } else {

            try {


                // Transfer packets are kept as raw bytes; only the 'ZIP' end marker is matched as
                // text.
                outputStream.write(byteArray);


            } catch (IOException e) {
                e.printStackTrace();
            }
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (from_peripheral.contains("\ufffd\ufffd\ufffd\ufffd\ufffd")) {
                        int length = from_peripheral.length();

                        progressStatus = progressStatus + length;

                    }

                }
            });
        }
    }


    //---------------------------Unzip file---------------------------------//


    private boolean isInsidePresentationFolder(File file) throws IOException {
        // Compares canonical paths, so '..' parts and symbolic links are resolved first; e.g.
        // entry '../x' under '/sdcard/presentation/' resolves to '/sdcard/x' and fails. The
        // separator appended to the base keeps a sibling such as '/sdcard/presentation2' from
        // matching, and the folder itself fails too.
        String base = new File(path).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void _dirChecker(String dir) {
        // Creates the folder path + dir and its parents if it is not already a directory.
        File f = new File(path + dir);
        if (!f.isDirectory()) {

            f.mkdirs();

        }
    }

    private void transferFileOption() {
        // Builds the 'File Not Found' dialog that offers a download from the server; the dialog is
        // created and shown on the UI thread and kept in alert so DownLoadZipFile can dismiss it.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // set title
        alertDialogBuilder.setTitle("File Not Found");

        // set dialog message
        alertDialogBuilder
                .setMessage("Do you want to download file \n   via")
                .setCancelable(false)
                .setNegativeButton("Server", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // the download runs off the UI thread
                        new Thread(new Runnable() {
                            public void run() {
                                DownLoadZipFile();
                            }
                        }).start();
                    }
                })

                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // create alert dialog
                alert = alertDialogBuilder.create();

                // show it
                if (!alert.isShowing()) {
                    alert.show();
                }

            }
        });

    }


    ///....Download zip file from server..../////

    public void DownLoadZipFile() {
        // Downloads the presentation named by the IDs message: the document request URL is built
        // from ipAddress with user, password and document id URL-encoded, the response is streamed
        // into presentation/fileNameParameter in 1 KiB blocks, and then the UI thread adds the
        // file name to arrayList and closes the dialog. The file is only saved here, not unpacked
        // or shown. Failures are printed and leave the dialog open.
        URL url;
        try {
            // StrictMode is relaxed for the calling thread, which permits network access even if
            // this runs on the main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/presentation");
            if (!folder.exists()) {
                folder.mkdirs();

            }
            //.............................Download File............//
            String password = URLEncoder.encode(passwordParameter, "UTF-8");
            String urlString = "http://" + ipAddress + "/ibase/WebITMDocumentHandlerServlet?USER=" + URLEncoder.encode(userNameParameter, "UTF-8") + "&PASSWORD=" + password + "&isSHA256AppId=true&ACTION=GET_DOCUMENT&DOC_ID=" + URLEncoder.encode(idParameter, "UTF-8") + "&DOC_TYPE=ZIP";
            // The logged URL has the encoded password replaced with ****.
            Log.e(TAG, "URL :" + urlString.replace("PASSWORD=" + password, "PASSWORD=****"));
            url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();

            InputStream is = urlConnection.getInputStream();
            System.out.println("Content Length [" + urlConnection.getContentLength() + "]");

            int readed = 0;

            byte buff[] = new byte[1024];
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/presentation/" + fileNameParameter);

            FileOutputStream os = new FileOutputStream(file);
            try {
                // read returns -1 at the end of the body; only the bytes read in each pass are
                // written.
                while ((readed = is.read(buff)) != -1) {
                    os.write(buff, 0, readed);
                }
                os.flush();
            } finally {
                // Both streams are closed even when reading or writing fails.
                os.close();
                is.close();
            }

            // Posted to the main looper because the list and the dialog belong to the UI thread;
            // adding the name keeps ParseString from offering this download again.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    arrayList.add(file.getName());
                    if (alert.isShowing()) {
                        alert.dismiss();
                    }
                }
            });

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (MalformedURLException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Parses 'id/user/password/file/server'. When the text contains 'EOM' or 'AEOM', four chars
     * are first cut from each end. Example: '7/u/p/deck.zip/host' gives id '7', file 'deck.zip',
     * server 'host' and zipFileName 'deck'. Fewer than five fields make get throw. The download
     * dialog opens only if arrayList does not list the file yet.
     */
    public void ParseString(String LinkData) {
        if (LinkData.contains("EOM") || LinkData.contains("AEOM")) {
            LinkData = LinkData.substring(4, LinkData.length() - 4);
        }
        Log.e("Data", ":" + masked(LinkData));
        List<String> elements = Arrays.asList(LinkData.split("/"));
        idParameter = elements.get(0);
        userNameParameter = elements.get(1);
        passwordParameter = elements.get(2);
        fileNameParameter = elements.get(3);
        ipAddress = elements.get(4);

        ipAddress = ipAddress.trim();
        zipFileName = fileNameParameter.replace(".zip", "");
        Log.i(TAG, "zipFileName : " + zipFileName);
        Log.e("Elements", ":" + Arrays.asList(masked(LinkData).split("/")));
        Log.e("Id", ":" + idParameter);
        Log.e("Username", ":" + userNameParameter);
        Log.e("Password", ":****");
        Log.e("FileName", ":" + fileNameParameter);
        if (!arrayList.contains(fileNameParameter)) {
            transferFileOption();
        }


    }

    /*
     * the IDs message (id/user/password/file/server) as logged: its password field reads ****
     */
    private static String masked(String ids) {
        String[] fields = ids.split("/", -1);
        if (fields.length > 2) {
            fields[2] = "****";
        }
        return TextUtils.join("/", fields);
    }

    /**
     * Asks the peer to go back: Android peers get TOGGLE_CLOCK + ';backAEOM' in chunks and iOS
     * peers get 'back' in one write; with DEVICE_TYPE unset nothing is sent, but forward is still
     * shown.
     */
    public void backButton() {
        if ("Android".equals(DEVICE_TYPE)) {
            String data = TOGGLE_CLOCK + ";" + "backAEOM";
            try {
                chunk_split(data, 15, ",");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if ("iOS".equals(DEVICE_TYPE)) {
            String data = "back";
            BluetoothGattCharacteristic mSendCharacteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
            mSendCharacteristic.setValue(data.getBytes());
            mBluetoothLeService.writeCharacteristic(mSendCharacteristic);
        }
        forwardButton.setVisibility(View.VISIBLE);


    }

    @Override
    public void onClick(View v) {
        // Dispatches the three navigation buttons and the open-files icon; the icon asks the peer
        // to open its web view again.
        switch (v.getId()) {
            case R.id.backButton:
                backButton();
                break;
            case R.id.forwardButton:
                forwardButton();
                break;
            case R.id.homeButton:
                homeButton();
                break;
            case R.id.openFiles:
                try {
                    sendMessage("OpenWebView");
                    Log.e("ClickedOnOpen", ":OpenwebView");
                } catch (Exception e) {
                    Log.e("Error" , ":" + e.getMessage());
                }
                break;
        }
    }

    /**
     * Android peers get TOGGLE_CLOCK + ';forwardAEOM' in chunks and iOS peers get 'forward' in one
     * write. The stored 'link' preference is only read and printed.
     */
    public void forwardButton() {
        if ("Android".equals(DEVICE_TYPE)) {
            SharedPreferences restoredPrefs =
                    getActivity().getSharedPreferences(Constants.MY_FORWARD_LINK, Context.MODE_PRIVATE);
            String restoredText = restoredPrefs.getString("link", null);
            System.out.println("restoredText : " + restoredText);
            if (restoredText != null) {
                String name = restoredPrefs.getString("link", "No name defined");//"No name defined" is the default value.
            }

            String data = TOGGLE_CLOCK + ";" + "forwardAEOM";
            try {
                chunk_split(data, 15, ",");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if ("iOS".equals(DEVICE_TYPE)) {
            String data = "forward";
            BluetoothGattCharacteristic mSendCharacteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
            mSendCharacteristic.setValue(data.getBytes());
            mBluetoothLeService.writeCharacteristic(mSendCharacteristic);
        }

    }

    /**
     * Hides forward, then sends 'home AEOM' (with the space) in chunks to Android peers or 'home'
     * to iOS peers; with no peer type known yet, only a toast is shown.
     */
    public void homeButton() {
        forwardButton.setVisibility(View.INVISIBLE);
        if (DEVICE_TYPE != null) {
            if (DEVICE_TYPE.equals("Android")) {
                String data = TOGGLE_CLOCK + ";" + "home AEOM";
                try {
                    chunk_split(data, 15, ",");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (DEVICE_TYPE.equals("iOS")) {
                String data = "home";
                BluetoothGattCharacteristic mSendCharacteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
                mSendCharacteristic.setValue(data.getBytes());
                mBluetoothLeService.writeCharacteristic(mSendCharacteristic);
            }
        } else {
            Toast.makeText(getActivity(), "Device is not connected", Toast.LENGTH_SHORT).show();
        }
    }

//swipe gestures class

    private class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Minimum distance in pixels and minimum speed in pixels per second for a fling to count.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Multi-pointer gestures are ignored. A fling counts as horizontal only when its X
            // distance is larger than its Y distance and both distance and speed pass the
            // thresholds; e.g. dx -250, dy 40 and vx -900 send 'swipe_left'. Equal X and Y
            // distances are treated as vertical.
            boolean result = false;

            // Check for null events

            if (e1 == null || e2 == null) {

                return false;

            }



            // Check for multiple pointers

            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {

                result = false;

            }

            // Handle potential failure of e1.getX() and getY
            // and e2.getX() and getY()

            else {
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffX > 0) {
                                onSwipeRight();
                            } else {
                                onSwipeLeft();
                            }
                            result = true;
                        }
                    } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        // vertical flings are consumed without sending anything
                        result = true;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            return result;
        }


        /**
         * Tells the peer a right swipe happened; the peer decides what it means.
         */
        public void onSwipeRight() {
            Log.e("onSwipeRight" , "swipe right");
            sendMessage("swipe_right");
        }

        public void onSwipeLeft() {
            Log.e("onSwipeLeft" , "swipe left");
            sendMessage("swipe_left");
        }


    }




}
