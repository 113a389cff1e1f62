/*
 * Shows one extracted HTML document in a CustomWebView and mirrors page navigation with a remote
 * side. onCreateView reads the model, treats the file path without its last four characters as the
 * extraction directory, extracts it first if absent, then searches that tree for the index page
 * and loads it. Pages finished after the first are reported to the host activity as "htm;" plus
 * the path from "/base/cache"; URLs arriving in "REC_DATA" broadcasts are loaded after a path
 * check and flagged so their finish is not reported back. The receiver is registered only while
 * the page is both started and visible to the user. The host activity must implement
 * HtmlFragmentListner.
 */
package com.ixdavel.android.e12remote.presentationController.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;

import com.ixdavel.android.e12remote.R;
import com.ixdavel.android.e12remote.presentationController.PresentationBLEModel;
import com.ixdavel.android.e12remote.presentationController.PresentationPlayerModel;
import com.ixdavel.android.e12remote.utility.Constants;
import com.valvotix.CrossHtmlVideo.CustomWebView;
import com.valvotix.SharedPreferenceSession.SingletonSharedPreference;
import com.valvotix.ZipExtracter.Decompress;
import com.valvotix.ZipExtracter.onDecompressEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
@TargetApi(Build.VERSION_CODES.M)
public class HtmlPlayerFragment extends Fragment implements onDecompressEvent, View.OnTouchListener {

    public CustomWebView webView;
    public BluetoothDevice mDevice;
    public static String message;
    /**
     * Static handle to the last instance whose view was created, overwritten on each onCreateView.
     */
    public static HtmlPlayerFragment instance;
    public static String linkOfHref;
    public static StringBuilder tagString;
    public static ArrayList<String> subString;
    public static ArrayList<String> tagArray;
    public static ArrayList<String> linkArray;
    public static String path;
    public static ArrayList<String> arrayofchanges = new ArrayList<>();
    public static String pathOfWeb;
    public static int remote_Ratio;
    public static int client_Ratio;
    public static int status = 0;
    public static String htmlContentInStringFormat;
    public static int factor;
    public static int fileSize;
    static String hrefVal;
    static String hrefValue;
    static String sendingFile = "NO";
    static int key = 0;
    public static String extension;
    public static Menu menu;
    MenuItem item;
    public static String FLAG = "null";
    MenuItem watchItem;
    String functionname;
    private BluetoothAdapter mBluetoothAdapter = null;
    private String TAG = HtmlPlayerFragment.class.getSimpleName();
    /**
     * Counts finished page loads; while it is 0 the page being finished is the first one, and
     * onPageFinished does not report it.
     */
    public int count = 0;
    String ba1;
    Bitmap mBitmap;
    String fileName = null;
    private float webViewScaleData;
    static int hght;
    float initialX, initialY;
    public String RemoteUrl;
    public List<String> LoadUrl = new ArrayList<>();
    public RadioButton rd1, rd2;
    private float dpi;
    private float width;
    public Dialog dialog;
    View mView;
    public ProgressDialog zipExtractorProgressDialog;
    /**
     * Set in onAttach by casting the host context; every report to the host goes through it.
     */
    private HtmlFragmentListner mListner;
    private String current = null;
    Runnable r;
    String getFilePath,content_id;
    Handler handlr;
    /**
     * Set by the model constructors, or restored from the arguments Bundle when the no-argument
     * constructor was used.
     */
    private PresentationBLEModel presentationBLEModel;

    String indexPageInfo;
    private int peripheral_hght;

    private File fileDirectory;

    private Context mContext;
    String downloadUrl, filename;
    public boolean isRegistered;
    private StringBuilder getStringValue = new StringBuilder();
    final StringBuilder listString = new StringBuilder();
    public Boolean advertiseState = false;
    boolean doubleBackToExitPressedOnce = false;
    boolean isSingleBackpressed;

    private static final String START_ACTIVITY = "/start_activity";
    private static final String WEAR_MESSAGE_PATH = "/message";
    private static final String REC_DATA = "REC_DATA";
    private static final String MODEL = "model";
    private DataReceiver dataReceiver;
    private IntentFilter intentFilter;
    private static final int ENABLE_BLUETOOTH_REQUEST = 17;
    /**
     * True between a broadcast-driven load and its onPageFinished, so that page is not reported
     * back to the host.
     */
    private boolean isReceivedFromRemote;
    /**
     * isVisible follows setUserVisibleHint and isStarted follows onResume and onStop; the title
     * and receiver are set up only when both are true.
     */
    private boolean isVisible, isStarted;
    private String zipFileName;

    static int BUFFER_SIZE = 10485760;
    boolean isloadingurl = true;
    String webViewUrl;
    String htmlname;
    /**
     * Set true when the index page is loaded and cleared on the first link the user follows.
     */
    boolean isIntialLoad = false;
    /**
     * Depth-first search for a file named exactly indexPageInfo. Files at this level are checked
     * first, and a match loads it and ends the loop; only when none matches does it recurse into
     * each subdirectory in listing order. For example, with indexPageInfo "index.html" and the
     * page at "deck/index.html", the first loop finds nothing and the recursion into "deck" loads
     * it. A null listing does nothing.
     */
    public void getAllFilesOfDir(File directory) {
        File[] files = directory.listFiles();
        int pageLoaded = 0;
        if (files != null) {
            for (File file : files) {
                if (file != null) {
                    if (!file.isDirectory())  {
                        if (file.isFile()) {
                            if (file.getName().equals(indexPageInfo)) {
                                pageLoaded++;
                                // The extraction dialog is dismissed before loading so it does not
                                // stay over the page.
                                zipExtractorProgressDialog.dismiss();
                                isIntialLoad = true;
                                try {
                                    webView.loadUrl("file://" + file.getAbsolutePath());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }

                }
            }



            // index page not at this level: search subdirectories
            if (pageLoaded == 0)
                for (File file : files) {
                    if (file != null) {
                        if (file.isDirectory())
                            getAllFilesOfDir(file);
                    }
                }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        View view=inflater.inflate(R.layout.ble_html_player,container,false);
        instance = this;
        // The field is null when the system recreated the fragment through the no-argument
        // constructor, so the model comes back from the arguments Bundle under MODEL.
        if (presentationBLEModel == null) {
            presentationBLEModel = (PresentationBLEModel) getArguments().getSerializable(MODEL);
        }
        getFilePath= presentationBLEModel.getFilepath();

        content_id = presentationBLEModel.getDocId();
        indexPageInfo= presentationBLEModel.getPageInfo();
        webView=(CustomWebView)view.findViewById(R.id.customwebview);
        subString = new ArrayList<>();
        tagArray = new ArrayList<>();
        linkArray = new ArrayList<>();
        tagString=new StringBuilder();
        zipExtractorProgressDialog = new ProgressDialog(getActivity());
        zipExtractorProgressDialog.setMessage("Extracting file. Please wait...");
        zipExtractorProgressDialog.setIndeterminate(false);
        zipExtractorProgressDialog.setMax(100);
        zipExtractorProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        zipExtractorProgressDialog.setCancelable(false);
        zipExtractorProgressDialog.setIndeterminate(false);

        // Removes a four-character suffix such as ".zip", so "/x/deck.zip" becomes the directory
        // "/x/deck"; a path shorter than four characters throws StringIndexOutOfBoundsException.
        fileDirectory = new File(getFilePath.substring(0, getFilePath.length() - 4));
        // If the directory is missing, extraction runs with this fragment as its listener, and the
        // index search happens later in onResultExecute; otherwise the search runs right away.
        if (!fileDirectory.exists()) {
            Decompress d = new Decompress(getFilePath, Constants.BLE_DATA_PATH, getActivity(), this);
            d.execute();
        }else {
          getAllFilesOfDir(fileDirectory);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        peripheral_hght = metrics.heightPixels;
        Log.e("Display", String.valueOf(peripheral_hght));

        callWebView();
        setHasOptionsMenu(true);
        webView.setOnTouchListener(this);
        return view;

    }


    /**
     * JavaScript is on; overview mode with a wide viewport and an initial scale of 1 lets pages
     * fit the screen. Pinch zoom works while the zoom buttons stay hidden. A hardware layer is
     * used from KitKat up and a software layer below it.
     */
    public void callWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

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
                htmlname = urlNewString.substring(urlNewString.lastIndexOf("/") + 1).trim();

                    isloadingurl = true;
                if(isIntialLoad){
                    isIntialLoad=false;

                    }
                return true;
            }

            @SuppressLint("NewApi")
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!isReceivedFromRemote) {
                    // webView is null after onDestroy, so a late callback sends nothing.
                    if (webView != null) {
                        if (count != 0) {
                            sendHtmlUrl(url);
                        }
                    }
                } else {
                    setReceivedFromRemoteBoolean(false);
                }

                count++;

                url= url.substring(url.lastIndexOf("/") + 1).trim();

               if (isSingleBackpressed) {

                }




                    isloadingurl = false;
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                // Keeps the latest zoom factor reported by the WebView.
                webViewScaleData = newScale;
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This overload takes a WebResourceRequest, which exists from API 23; errors are
                // only logged.
                Log.d(TAG, "onReceivedError:WebView " + view.getOriginalUrl()
                        + "request " + request.getMethod()
                        + " error " + error.getDescription()
                        + " error code " + error.getErrorCode());

            }

        });

        }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the reference lets the null checks in onPageFinished and loadUrl skip work
        // after destruction.
        webView = null;
    }

    @Override
    public void onPreExecute() {

    }

    /**
     * Extraction callback: it closes the dialog if it is still showing, then searches the freshly
     * extracted directory for the index page.
     */
    @Override
    public void onResultExecute() {
        if (zipExtractorProgressDialog != null && zipExtractorProgressDialog.isShowing()) {
            zipExtractorProgressDialog.dismiss();
        }

        getAllFilesOfDir(fileDirectory);
    }
      @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.customwebview:
                webViewTouchEvent(event);
                break;
        }
        // Returning false leaves the event to the WebView, so scrolling, zoom and link taps still
        // work.
        return false;
    }


    private void webViewTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:

                break;

        }
    }

    /**
     * Logs the text and shows it in a short Snackbar on the activity's content view; it needs an
     * attached activity.
     */
    public void doSomething(String action) {
        Log.d(TAG, "doSomething: " + action);
        Snackbar.make(getActivity().findViewById(android.R.id.content), action, Snackbar.LENGTH_SHORT).show();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.html_player_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The "done" item asks the host to finish; super is still called, and its result is returned
     * for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        switch (id) {
            case R.id.done:
                mListner.finishActivity();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Host callbacks: navigation reports, the title text and closing the screen; onAttach throws
     * ClassCastException if the host does not implement them.
     */
    public interface HtmlFragmentListner {
        void sendHTMLEvents(String data);

        void setTitleMessage(String title);

        void finishActivity();
    }

    /**
     * Together with setUserVisibleHint, whichever of "started" and "visible" becomes true last
     * calls setTileMessage.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
        isStarted = true;
        if (isVisible) {
            setTileMessage();
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop: ");
        super.onStop();
        isStarted = false;
        // The isRegistered guard matters because unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        if (isRegistered) {
            getContext().unregisterReceiver(dataReceiver);
            isRegistered = false;
        }
    }

    /**
     * Needed so the system can recreate the fragment; the model then comes from the arguments.
     */
    public HtmlPlayerFragment() {
    }

    /**
     * Stores the model in the field for immediate use and in the arguments Bundle so a recreated
     * instance gets it back.
     */
    public HtmlPlayerFragment(PresentationBLEModel presentationBLEModel) {
        this.presentationBLEModel = presentationBLEModel;
        Bundle model = new Bundle();
        model.putSerializable(MODEL, presentationBLEModel);
        setArguments(model);

    }
    private PresentationPlayerModel presentationPlayerModel;

    /**
     * Converts the player model to the BLE model for the shared path and also keeps the original.
     */
    public HtmlPlayerFragment(PresentationPlayerModel presentationPlayerModel) {
        this(new PresentationBLEModel(presentationPlayerModel));
        this.presentationPlayerModel = presentationPlayerModel;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;


        if (isVisible && isStarted) {
            setTileMessage();
            Log.d(TAG, "setUserVisibleHint: " + isVisibleToUser);

        } else {
            Log.d(TAG, "setUserVisibleHint: " + isVisibleToUser);

        }
        // Hiding the page drops the receiver, so broadcasts do not change a page the user cannot
        // see.
        if (!isVisibleToUser) {
            Log.d(TAG, "setUserVisibleHint: screenIsNotShowing " + isVisibleToUser);
            if (isRegistered) {
                getContext().unregisterReceiver(dataReceiver);
                isRegistered = false;
            }
        }
    }


    /**
     * Registers the receiver, then drops the last four characters of the document name for the
     * title, e.g. "Deck.zip" becomes "Deck"; a shorter name throws.
     */
    private void setTileMessage() {
        registerReceiver();
        mListner.setTitleMessage(presentationBLEModel.getDocName().substring(0, presentationBLEModel.getDocName().length() - 4));

    }

    @Override
    public void onAttach(Context context) {
        mListner = (HtmlFragmentListner) context;
        super.onAttach(context);
    }

    private void storeThisFragment(String screenName) {
        // Saves the screen name under the key "where" through the shared-preference singleton.
        SingletonSharedPreference.getInstance(getActivity()).storeStringValue("where", screenName);

    }

    /**
     * Does nothing if already registered; otherwise it makes a new receiver for the "REC_DATA"
     * action.
     */
    private void registerReceiver() {
        if (isRegistered) {
            return;
        }
        dataReceiver = new DataReceiver();
        intentFilter = new IntentFilter(REC_DATA);
        getActivity().registerReceiver(dataReceiver, intentFilter);
        isRegistered = true;
    }

    private void loadUrl(String url) {
        String filepath = "file://" + Environment.getExternalStorageDirectory();
        Log.d(TAG, "loadUrl: url: "  +url);
        if (webView != null && url != null && isInsideBase(Environment.getExternalStorageDirectory().getPath(), url)) {

            webView.loadUrl(filepath + url);
        }
    }

    /**
     * Percent-decodes the path and turns backslashes into slashes, then compares canonical paths,
     * which resolves ".." segments. The target must start with root plus a separator, so the root
     * itself and a sibling such as "<root>X" fail, and "../x" resolves outside and returns false.
     * An IOException also gives false.
     */
    private boolean isInsideBase(String base, String relative) {
        try {
            String decoded = android.net.Uri.decode(relative).replace('\\', '/');
            String root = new File(base).getCanonicalPath();
            String target = new File(base, decoded).getCanonicalPath();
            return target.startsWith(root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    private void sendHtmlUrl(String url) {
        Log.d(TAG, "sendHtmlUrl: url: " + url);
        String splitWith = "/base/cache";
        String[] parts = url.split(splitWith);
        if (parts.length < 2) {
            return;
        }
        String webPageUrl = splitWith + parts[1];
        mListner.sendHTMLEvents("htm;" + webPageUrl);
    }

    private void setReceivedFromRemoteBoolean(boolean b) {
        isReceivedFromRemote = b;
    }
    /**
     * Sets the remote flag before loading, so the resulting onPageFinished is not reported back.
     */
    private class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("data");
            Log.d(TAG, "onReceive: " + url);
            setReceivedFromRemoteBoolean(true);
            loadUrl(url);
        }
    }
    /**
     * Classifies a one-finger fling by its dominant axis and returns true only if both the
     * distance and the velocity on that axis exceed 100 (pixels and pixels per second). Example:
     * diffX 150, diffY 40 and velocityX 300 give true. Multi-finger flings and null events give
     * false.
     */
    private class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            boolean result = false;

            if (null != e1 && null != e2) {
                if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                    // Multi-finger gesture
                } else {
                    try {
                        // These are single-finger gestures
                        float diffY = e2.getY() - e1.getY();
                        float diffX = e2.getX() - e1.getX();
                        if (Math.abs(diffX) > Math.abs(diffY)) {
                            if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                                result = true;
                            }
                        } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                            result = true;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            return result;
        }
    }

}
