/*
 * Drives a presentation player on this device from a remote peer over a Bluetooth LE link, and
 * lets the user browse server-side brand documents from a side drawer. Once the bound RBLService
 * connects, the activity sends "PDRR" and then rebuilds incoming characteristic values into framed
 * messages in makeCompleteData: text between MS2CE3 and ME987 is a JSON document list, and text
 * between MP1 and MP9 is a player command. A document list flows through downloadRequiredFiles,
 * checkForFileExistence and the sequential downloadDataFromNet chain into loadPager, which shows
 * one fragment per document in the ViewPager. Player commands either move the pager or are
 * rebroadcast to the fragments as REC_DATA intents. Local swipes and fragment events go back
 * through sendData in MP1...MP9 frames. The builder, position, presentationBleModelList and the
 * isReceivedFromBle and isSingleViewOpen flags are shared state across these paths.
 */
package com.ixdavel.android.e12remote.presentationController;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Path;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ixdavel.android.e12remote.R;
import com.ixdavel.android.e12remote.adapters.DownloadAdapter;
import com.ixdavel.android.e12remote.interfaces.OnNavigationRecyclerItemClick;
import com.ixdavel.android.e12remote.presentationController.fragment.HtmlPlayerFragment;
import com.ixdavel.android.e12remote.presentationController.fragment.ImageFragment;
import com.ixdavel.android.e12remote.presentationController.fragment.PdfFragment;
import com.ixdavel.android.e12remote.presentationController.fragment.VideoFragment;
import com.ixdavel.android.e12remote.presentationController.presentationNavigationBar.PresentationNavigationAdaptor;
import com.ixdavel.android.e12remote.presentationController.presentationNavigationBar.PresentationNavigationBrandListModel;
import com.ixdavel.android.e12remote.presentationController.presentationNavigationBar.PresentationNavigationDocPlayerModel;
import com.ixdavel.android.e12remote.utility.Constants;
import com.ixdavel.android.e12remote.utility.GetLoopjResponse;
import com.valvotix.SharedPreferenceSession.SingletonSharedPreference;
import com.valvotix.basealert.AlertLogToast;
import com.valvotix.blereceiver.BluetoothActionReceiver;
import com.valvotix.blereceiver.DataReceiver;
import com.valvotix.blereceiver.RBLService;
import com.valvotix.fileDownload.DownLoadFile;
import com.valvotix.fileDownload.onDownLoadFile;
import com.valvotix.fileDownload.onDownLoadProgress;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScreenSlideActivity extends AppCompatActivity implements ImageFragment.ImageFragmentListner, HtmlPlayerFragment.HtmlFragmentListner, PdfFragment.PdfFragmentListner, VideoFragment.VideoFragmentListner, View.OnClickListener, DataReceiver, BluetoothActionReceiver, OnNavigationRecyclerItemClick {

    private static final int NOTIFICATION_ID = 0;
    public static final String TAG = ScreenSlideActivity.class.getSimpleName();
    /**
     * Serves both as the id of the download progress notification and as the request code of its
     * PendingIntent, so each showNotification call replaces the same notification instead of
     * stacking a new one.
     */
    private static final int DOWNLOAD_NOTIFICATION_ID = 9001;
    /**
     * Action of the broadcast that sendToPlayer uses to hand player commands, under the "data"
     * extra, to whatever receivers listen for it.
     */
    private static final String REC_DATA = "REC_DATA";
    // one thread writes the messages in turn, so the chunks of two messages never interleave
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();
    private int key = 0;
    private String mDeviceAddress;
    private ViewPager mPager;
    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;
    private NavigationView presentationNavigationBar;
    private RecyclerView brandListRecyclerView;
    private PresentationNavigationAdaptor presentationNavigationAdapter;
    private Toolbar toolbar;
    private List<String> brandList;
    private DrawerLayout mDrawerLayout;
    /**
     * Brand rows shown in the drawer. initObjects hands this same list object to
     * PresentationNavigationAdaptor, so parseNavigationBarData clears and refills it in place;
     * assigning a new list here would leave the adapter showing the old one.
     */
    private List<PresentationNavigationBrandListModel> presentationNavigationPlayerBrandList;
    private List<PresentationPlayerModel> presentationPlayerModelList;
    /**
     * Documents the ViewPager shows, in page order: getCount and getItem read it, DownloadAdapter
     * shares it while downloading, and position indexes into it. It is filled by
     * downloadRequiredFiles and may gain one extra trailing entry while a single document from the
     * drawer is open.
     */
    private List<PresentationBLEModel> presentationBleModelList;
    /**
     * True when the document opened from the drawer was not in the pager and had to be appended;
     * the drawer listener then removes that last entry when the single view closes.
     */
    private boolean removelastItem;
    private float dpi;
    private Path path;
    private boolean isToolbarHidden;
    private ImageView hideShowToolBar;
    private float lastTouchX;
    private float lastTouchY;
    private float pdfZoom;
    HtmlPlayerFragment htmlPlayerFragment;
    ImageFragment imageFragment;
    PdfFragment pdfFragment;
    VideoFragment videoFragment;
    private Intent recDataIntent;
    /**
     * Set just before a remote swipe moves the pager, so onPageSelected swallows that one page
     * change instead of echoing it back over BLE, and cleared there again.
     */
    private boolean isReceivedFromBle;
    private ProgressDialog progressDialog;
    /**
     * Created in showDialog; downloadDataFromNet and its callbacks call notifyDataSetChanged on
     * it, so showDialog must run before the first download starts, which checkForFileExistence
     * does.
     */
    private DownloadAdapter downloadAdapter;
    private String contentId;
    /**
     * True while a document picked from the drawer is shown on its own with swiping blocked;
     * lastPosition holds the page to return to.
     */
    private boolean isSingleViewOpen;
    private int lastPosition;
    /**
     * Stays null until showNotification runs, which is why onDestroy checks it before cancelling.
     */
    NotificationManagerCompat notificationManagerCompat;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Document list in the triple layout that downloadRequiredFiles reads: document id, file name
     * and page info, which holds an html page name for the zip entries and "1-1" for the pdf
     * entry.
     */
    private String bleData = "[[\"0000001611\",\"profile-photo.jpg\",\"\"],[\"0000001600\",\"surgery.zip\",\"nusam.html\"],[\"0000001603\",\"ortho.zip\",\"pyrodex.html\"],[\"0000001602\",\"survey.zip\",\"survey.html\"],[\"0000001611\",\"profile-photo.jpg\",\"\"],[\"0000001664\",\"test.mp4\",\"\"],[\"0000001604\",\"medicine.zip\",\"mebiz.html\"],[\"0000001664\",\"test.mp4\",\"\"],[\"0000001603\",\"ortho.zip\",\"pyrodex.html\"],[\"0000001611\",\"profile-photo.jpg\",\"\"],[\"0000001664\",\"test.mp4\",\"\"],[\"0000001665\",\"pdf-sample.pdf\",\"1-1\"],[\"0000001603\",\"ortho.zip\",\"pyrodex.html\"]]";
    String playerBleData = "[[\"0000001611\",\"profile-photo.jpg\",\"\"],[\"0000001600\",\"surgery.zip\",\"nusam.html\"],[\"0000001603\",\"ortho.zip\",\"pyrodex.html\"],[\"0000001602\",\"survey.zip\",\"survey.html\"],[\"0000001611\",\"profile-photo.jpg\",\"\"],[\"0000001664\",\"test.mp4\",\"\"],[\"0000001604\",\"medicine.zip\",\"mebiz.html\"],[\"0000001664\",\"test.mp4\",\"\"],[\"0000001603\",\"ortho.zip\",\"pyrodex.html\"],[\"0000001611\",\"profile-photo.jpg\",\"\"],[\"0000001664\",\"test.mp4\",\"\"],[\"0000001665\",\"pdf-sample.pdf\",\"1-1\"],[\"0000001603\",\"ortho.zip\",\"pyrodex.html\"]]";
    /**
     * Collects incoming BLE fragments until an end marker arrives; makeCompleteData appends to and
     * resets it, and loadPager clears it once the pager is built so no partial data carries over.
     */
    StringBuilder builder;
    boolean isDownloaded = false;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; sendData checks it both
     * before queuing and inside the sender task.
     */
    private RBLService mBluetoothLeService;
    /**
     * Holds the last URL built by getDownloadUrl, password included.
     */
    String docDwldLink = "";
    private ImageView syncData;
    /**
     * Becomes true after the first successful login in getResponseData, so later syncs from the
     * drawer go straight to the brands request.
     */
    private boolean isSessionCreated;
    /**
     * Sample of the brands response in the shape parseNavigationBarData reads: PRES_FLOW.BRANDS is
     * an array of brands, each with a DOCS array whose entries carry DOC_ID, DOC_NAME,
     * DOC_TYPE_ATTACH, FILE_TYPE_ATTACH, PAGE_INFO and FILE_PATH. Doc entries repeat across
     * brands, so the same file can appear under several brands.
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
            "                  \"DOC_NAME\":\"profile-photo.jpg\",\n" +
            "                  \"DOC_TYPE_ATTACH\":\"Presentation\",\n" +
            "                  \"FILE_TYPE_ATTACH\":\"jpg\",\n" +
            "                  \"FILE_PATH\":\"/base/cache/downloads/files/profile-photo.jpg\",\n" +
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
            "                     \"changingThisBreaksApplicationSecurity\":\"http://203.0.113.10:9090/ibase/extractedFiles/0000001600/surgery/nusam.html\"\n" +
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
            "                     \"changingThisBreaksApplicationSecurity\":\"http://203.0.113.10:9090/ibase/extractedFiles/0000001603/ortho/pyrodex.html\"\n" +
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
            "                     \"changingThisBreaksApplicationSecurity\":\"http://203.0.113.10:9090/ibase/extractedFiles/0000001602/survey/survey.html\"\n" +
            "                  },\n" +
            "                  \"PAGE_SELECTED\":true\n" +
            "               },\n" +
            "               {\n" +
            "                  \"ORDER\":\"3\",\n" +
            "                  \"DOC_ID\":\"0000001611\",\n" +
            "                  \"DOC_NAME\":\"profile-photo.jpg\",\n" +
            "                  \"DOC_TYPE_ATTACH\":\"Presentation\",\n" +
            "                  \"FILE_TYPE_ATTACH\":\"jpg\",\n" +
            "                  \"FILE_PATH\":\"/base/cache/downloads/files/profile-photo.jpg\",\n" +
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
            "                     \"changingThisBreaksApplicationSecurity\":\"http://203.0.113.10:9090/ibase/extractedFiles/0000001604/medicine/mebiz.html\"\n" +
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
            "                     \"changingThisBreaksApplicationSecurity\":\"http://203.0.113.10:9090/ibase/extractedFiles/0000001603/ortho/pyrodex.html\"\n" +
            "                  },\n" +
            "                  \"PAGE_SELECTED\":true\n" +
            "               },\n" +
            "               {\n" +
            "                  \"ORDER\":\"6\",\n" +
            "                  \"DOC_ID\":\"0000001611\",\n" +
            "                  \"DOC_NAME\":\"profile-photo.jpg\",\n" +
            "                  \"DOC_TYPE_ATTACH\":\"Presentation\",\n" +
            "                  \"FILE_TYPE_ATTACH\":\"jpg\",\n" +
            "                  \"FILE_PATH\":\"/base/cache/downloads/files/profile-photo.jpg\",\n" +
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
            "                     \"changingThisBreaksApplicationSecurity\":\"http://203.0.113.10:9090/ibase/extractedFiles/0000001603/ortho/pyrodex.html\"\n" +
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
    /**
     * Index into presentationBleModelList of the file being checked or downloaded. The download
     * callbacks read it when they fire, so it must not change while a download of that entry is in
     * flight.
     */
    private int position = 0;
    TextView textProgress;
    ProgressBar pbDownloadFileRow;
    TextView tvDownloadFileRowFileName;
    TextView tvDownloadFileRowPercent;


    /**
     * Receives the bound RBLService from the bindService call in onStart; every write to the
     * remote waits on this connection.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Casts the binder to RBLService.LocalBinder and passes this activity to getService
            // for both of its parameters, keeping the returned service for sendData.
            mBluetoothLeService = ((RBLService.LocalBinder) service).getService(ScreenSlideActivity.this, ScreenSlideActivity.this);
            // If the service cannot initialize Bluetooth the activity closes at once, before any
            // message is sent.
            if (!mBluetoothLeService.initialize()) {
                Log.e("Service Connection", "Unable to initialize Bluetooth");
                finish();
                return;
            }
            mBluetoothLeService.setFileListLisner(ScreenSlideActivity.this);
            Log.d(TAG, "onServiceConnected: ");
            // Must follow the assignment above, because sendData drops the message while
            // mBluetoothLeService is null.
            sendData("PDRR");
            //INITIAL REQUEST
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected: ");
            // With the field null, sendData drops every message until the service connects again.
            mBluetoothLeService = null;
        }

    };
    int pdfCurrentPosition;
    AlertDialog.Builder alertDialogBuilder;
    AlertDialog dialog;

    /**
     * Setup runs in a fixed order: initViews finds the pager, drawer header and progress views,
     * and initObjects then attaches the adapter to the recycler view found there, so swapping the
     * two calls would hit a null view. The pager listener added at the end forwards local page
     * changes to the remote.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);
        getIntent().getExtras();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackground(getDrawable(R.drawable.gradient));
        setSupportActionBar(toolbar);
        initViews();
        initObjects();
        mDrawerLayout = findViewById(R.id.drawer_layout);
        if (getSupportActionBar() != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawerLayout.addDrawerListener(toggle);
            mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerStateChanged(int newState) {
                    // STATE_SETTLING while the drawer is not yet open means an opening gesture or
                    // animation. In single-document view this gesture acts as a back action: the
                    // drawer is closed again and the full page list is restored.
                    if (newState == DrawerLayout.STATE_SETTLING && !mDrawerLayout.isDrawerOpen(Gravity.START)) {
                        //drawer starting to open
                        if (isSingleViewOpen) {
                            toolbar.setNavigationIcon(R.drawable.ic_navigator);
                            //leave the single document view
                            mPager.endFakeDrag();
                            mDrawerLayout.closeDrawers();
                            isSingleViewOpen = false;
                            // Drops the entry appended by the document dialog before notifying the
                            // adapter, so the page count returns to the list from the remote; an
                            // entry that was already in the list is kept.
                            if (removelastItem) {
                                presentationBleModelList.remove(presentationBleModelList.size() - 1);
                            }
                            mPagerAdapter.notifyDataSetChanged();
                            // Returns to the page that was current before the single document
                            // opened.
                            mPager.setCurrentItem(lastPosition);
                        }
                        Toast.makeText(ScreenSlideActivity.this, "Opening Drawer", Toast.LENGTH_SHORT).show();

                    }
                }

            });
        }

        NavigationView navigationView = findViewById(R.id.presentation_navigation_bar);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // set item as selected to persist highlight
                        menuItem.setChecked(true);
                        return true;
                    }
                });
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Frames the new index for the remote: moving to page 3 sends "MP1swipe;3MP9", the
                // same tag;argument form that sendToPlayer splits on arrival.
                String linkParameters = "MP1swipe;" + position + "MP9";
                if (!isReceivedFromBle) {
                    //swiped locally, forward to the remote
                    sendData(linkParameters);
                    Log.d(TAG, "onPageSelected: linkParameters " + linkParameters);

                } else {
                    Log.d(TAG, "onPageSelected: isReceivedFromBle = false");
                    // Clears the flag so the next local swipe is sent again.
                    isReceivedFromBle = false;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Hides the navigation view and locks the drawer closed so the user cannot open it.
     */
    private void hideAndBlockDrawer() {
        presentationNavigationBar.setVisibility(View.GONE);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Rebuilds the drawer's brand list from a brands response such as playerData; with that sample
     * the loop creates three brands holding six, one and six documents. Brand fields are optional
     * and stay null when absent, but each DOCS entry must carry all six keys read below, because
     * getAsString is called on them directly and only JsonSyntaxException is caught.
     */
    private void parseNavigationBarData(String response) {
        // Cleared first so a repeated sync replaces the rows instead of appending to them.
        if (presentationNavigationPlayerBrandList != null) {
            presentationNavigationPlayerBrandList.clear();
        }
        JsonParser parser = new JsonParser();
        try {
            JsonObject jsonObjectData = (JsonObject) parser.parse(response);

            JsonObject presFlowData = jsonObjectData.get("PRES_FLOW").getAsJsonObject();
            // Without BRANDS the cleared list is left as is, and no notify or toast happens.
            if (presFlowData.get("BRANDS") != null) {
                JsonArray brandsData = presFlowData.get("BRANDS").getAsJsonArray();
                for (int i = 0; i < brandsData.size(); i++) {
                    String IMG_FOLDER = null, IMG_URL = null, BRAND_CODE = null, TAG_LINE = null, DOWNLOAD_IMG_URL = null,
                            DESCRIPTION = null;
                    List<PresentationNavigationDocPlayerModel> presentationNavigationDocList = new ArrayList<>();
                    JsonObject branlist = brandsData.get(i).getAsJsonObject();
                    if (branlist.get("IMG_FOLDER") != null) {
                        // toString on a JSON string keeps its quotes, so IMG_FOLDER and
                        // DOWNLOAD_IMG_URL hold quoted text, while the other fields use
                        // getAsString and hold the bare value.
                        IMG_FOLDER = branlist.get("IMG_FOLDER").toString();
                    }
                    if (branlist.get("IMG_URL") != null) {
                        IMG_URL = branlist.get("IMG_URL").getAsString();
                        Log.e(TAG, "IMG_URL: " + IMG_URL);
                    }
                    if (branlist.get("BRAND_CODE") != null) {
                        BRAND_CODE = branlist.get("BRAND_CODE").getAsString();
                    }
                    if (branlist.get("DESCRIPTION") != null) {
                        DESCRIPTION = branlist.get("DESCRIPTION").getAsString();
                    }
                    if (branlist.get("TAG_LINE") != null) {
                        TAG_LINE = branlist.get("TAG_LINE").getAsString();
                    }
                    if (branlist.get("DOWNLOAD_IMG_URL") != null) {
                        DOWNLOAD_IMG_URL = branlist.get("DOWNLOAD_IMG_URL").toString();
                    }
                    if (branlist.get("DOCS") != null) {
                        JsonArray docsData = branlist.get("DOCS").getAsJsonArray();
                        //PLAYERS
                        for (int j = 0; j < docsData.size(); j++) {
                            String docId = docsData.get(j).getAsJsonObject().get("DOC_ID").getAsString();
                            String docName = docsData.get(j).getAsJsonObject().get("DOC_NAME").getAsString();
                            String docTypeAttach = docsData.get(j).getAsJsonObject().get("DOC_TYPE_ATTACH").getAsString();
                            String fileTypeAttach = docsData.get(j).getAsJsonObject().get("FILE_TYPE_ATTACH").getAsString();
                            String pageInfo = docsData.get(j).getAsJsonObject().get("PAGE_INFO").getAsString();
                            String filePath = docsData.get(j).getAsJsonObject().get("FILE_PATH").getAsString();
                            PresentationNavigationDocPlayerModel itemData = new PresentationNavigationDocPlayerModel(docId, docName, fileTypeAttach, docTypeAttach, pageInfo, filePath);
                            presentationNavigationDocList.add(itemData);
                        }
                    }
                    PresentationNavigationBrandListModel brandItem = new PresentationNavigationBrandListModel(IMG_FOLDER, IMG_URL, BRAND_CODE, DESCRIPTION, TAG_LINE, DOWNLOAD_IMG_URL, presentationNavigationDocList);
                    presentationNavigationPlayerBrandList.add(brandItem);
                }
                // Notified once after all brands are added rather than per row.
                presentationNavigationAdapter.notifyDataSetChanged();
                Toast.makeText(this, "Sync success", Toast.LENGTH_SHORT).show();
            }
            Log.e("NavBrandCount", ":" + presentationNavigationPlayerBrandList.size());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts only to connection changes: on connect it starts GATT service discovery and shows an
     * alert if discovery could not start; the connecting state and any other state are ignored.
     */
    @Override
    public void onBLEEvent(BluetoothGatt gatt, int status, int newState) {
        Log.d(TAG, "onBLEEvent: Status: " + " " + status + ":NewState: " + newState);
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                boolean isServicesDiscoverd = gatt.discoverServices();
                if (!isServicesDiscoverd) {
                    AlertLogToast.getInstance().alertMessage(this, "Failed", "Failed to discovered service", false, false);
                }
                break;

            case BluetoothProfile.STATE_CONNECTING:
                break;
        }
    }

    @Override
    public void onBluetoothGattEvent(BluetoothGatt gatt, int status) {
        Log.d(TAG, "onBluetoothGattEvent: ");

    }

    @Override
    public void onCharacteristicReadEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onCharacteristicWriteEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onCharacteristicChangedEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onReadRemoteRssiEvent(BluetoothGatt gatt, int rssi, int status) {

    }

    /**
     * Logs a long string in pieces of at most 3000 characters by logging the head and recursing on
     * the rest; a 7000-character response gives entries of 3000, 3000 and 1000 characters.
     */
    public void logLargeString(String str) {
        if (str.length() > 3000) {
            Log.i(TAG, str.substring(0, 3000));
            logLargeString(str.substring(3000));
        } else {
            Log.i(TAG, str);
        }
    }

    /**
     * Creates the objects the BLE and download paths depend on: the progress dialog shown while a
     * document list arrives, the notification builder and its channel, and the pager. The brand
     * list, sync button and toolbar button live in the NavigationView's header, not the activity
     * layout, so they are looked up through getHeaderView(0).
     */
    private void initViews() {
        textProgress = findViewById(R.id.textProgress);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait till we receive data from BLE Server");
        progressDialog.setCancelable(false);
        notificationBuilder = createNotificationBuilder("downloader_channel");
        mPager = (ViewPager) findViewById(R.id.pager);
        presentationNavigationBar = findViewById(R.id.presentation_navigation_bar);
        View navigationBarView = presentationNavigationBar.getHeaderView(0);
        brandListRecyclerView = navigationBarView.findViewById(R.id.brandListView);
        syncData = navigationBarView.findViewById(R.id.syncData);
        hideShowToolBar = navigationBarView.findViewById(R.id.hideShowToolBar);
        hideShowToolBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleActionBar();
            }
        });
        syncData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sync button fetches the brand list from the server stored in preferences,
                // logging in first if no session exists yet.
                getNavigationBarData();
            }
        });
        alertDialogBuilder = new AlertDialog.Builder(this);
        tvDownloadFileRowFileName = findViewById(R.id.tvDownloadFileRowFileName);
        pbDownloadFileRow = findViewById(R.id.pbDownloadFileRow);
        tvDownloadFileRowPercent = findViewById(R.id.tvDownloadFileRowPercent);
    }

    /**
     * Reads the credentials and server address that downloadRequiredFiles stored from the last BLE
     * document list. Before a session exists it logs in, and getResponseData chains on to the
     * brands request; afterwards it asks for brands directly.
     */
    private void getNavigationBarData() {
        if (isSessionCreated) {
            String serverIp = SingletonSharedPreference.getInstance(this).pickStringValue("serverIp");
            getSecondResponseData(serverIp);
        } else {
            String username = SingletonSharedPreference.getInstance(this).pickStringValue("userName");
            String password = SingletonSharedPreference.getInstance(this).pickStringValue("password");
            String serverip = SingletonSharedPreference.getInstance(this).pickStringValue("serverIp");
            getResponseData(username, password, serverip);
        }
    }

    /**
     * Flips the action bar between shown and hidden; the header icon is set to the action the next
     * tap will perform, hide_nav while the bar is visible and show_nav while it is hidden.
     */
    private void toggleActionBar() {
        Log.d(TAG, "toggleActionBar: ");
        ActionBar actionBar = getSupportActionBar();
        if (!actionBar.isShowing()) {
            hideShowToolBar.setImageDrawable(getResources().getDrawable(R.drawable.hide_nav));
            Log.d(TAG, "toggleActionBar: showSystemUI()");
            showSystemUI();
        } else {
            hideShowToolBar.setImageDrawable(getResources().getDrawable(R.drawable.show_nav));
            Log.d(TAG, "toggleActionBar: hideSystemUI()");
            hideSystemUI();
        }
    }

    /**
     * Creates the lists before any callback can use them; the drawer adapter is bound here to
     * presentationNavigationPlayerBrandList, which later code only mutates in place.
     */
    private void initObjects() {
        builder = new StringBuilder();
        presentationPlayerModelList = new ArrayList<>();
        presentationNavigationPlayerBrandList = new ArrayList<>();
        presentationBleModelList = new ArrayList<>();
        brandList = new ArrayList<>();
        path = new Path();
        presentationNavigationAdapter = new PresentationNavigationAdaptor(presentationNavigationPlayerBrandList, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        brandListRecyclerView.setLayoutManager(mLayoutManager);
        brandListRecyclerView.setItemAnimator(new DefaultItemAnimator());
        brandListRecyclerView.setAdapter(presentationNavigationAdapter);
        // One intent object is reused for all player broadcasts; each send overwrites its "data"
        // extra.
        recDataIntent = new Intent(REC_DATA);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the download notification, which is posted as ongoing and so stays until cancelled,
     * then unbinds the service bound in onStart.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        if (notificationManagerCompat != null) {
            notificationManagerCompat.cancelAll();
        }
        unbindService(mServiceConnection);
        super.onDestroy();
    }


    /**
     * Pager adapter
     */
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            Log.d(TAG, "ScreenSlidePagerAdapter: ");
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Log.d("TAG", "getItem: " + position);
            // Picks the fragment from the three-letter type that downloadRequiredFiles stored:
            // "surgery.zip" gives "zip" and an html player, "test.mp4" a video player,
            // "pdf-sample.pdf" a pdf viewer. Any other suffix, such as "peg" from a .jpeg name,
            // falls back to the image fragment.
            switch (presentationBleModelList.get(position).getFileTypeAttach()) {
                case "jpg":
                    fragment = new ImageFragment(presentationBleModelList.get(position));
                    break;
                case "zip":
                    fragment = new HtmlPlayerFragment(presentationBleModelList.get(position));
                    break;
                case "mp4":
                    fragment = new VideoFragment(presentationBleModelList.get(position));
                    break;
                case "pdf":
                    fragment = new PdfFragment(presentationBleModelList.get(position));
                    break;
                default:
                    fragment = new ImageFragment(presentationBleModelList.get(position));
                    break;
            }
            return fragment;
        }


        @Override
        public int getItemPosition(@NonNull Object object) {
            Log.d("TAG", "getItemPosition: " + object.toString());
            // The inherited result is POSITION_UNCHANGED, so notifyDataSetChanged keeps fragments
            // already created and only reacts to a change in count.
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            // Tracks the live list, so it must be followed by notifyDataSetChanged whenever the
            // list grows or shrinks.
            return presentationBleModelList.size();
        }
    }

    /**
     * Back first closes an open drawer; otherwise it asks for confirmation and on YES finishes
     * this activity and those below it in the task with the same affinity.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            new AlertDialog.Builder(this).setTitle("Confirm").setMessage("Are you sure,you want to exit?").setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishAffinity();
                }
            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).show();
        }
    }

    /**
     * Called by the fragments to set the toolbar title.
     */
    @Override
    public void setTitleMessage(String title) {

        Log.d("ScreenPlayerActivity", ":" + title);
        setTitle(title);
    }

    /**
     * Wraps the html fragment's event between MP1 and MP9, the same markers makeCompleteData looks
     * for on input; "abc" goes out as "MP1abcMP9".
     */
    @Override
    public void sendHTMLEvents(String stringCode) {
        String linkParameters = "MP1" + stringCode + "MP9";
        sendData(linkParameters);
    }

    /**
     * Same framing as sendHTMLEvents, for events from the video fragment.
     */
    @Override
    public void sendVideoEvents(String actions) {
        String linkParameters = "MP1" + actions + "MP9";
        sendData(linkParameters);
    }


    /**
     * Lets a fragment ask to leave; it shows the same YES/NO confirmation as onBackPressed.
     */
    @Override
    public void finishActivity() {
        new AlertDialog.Builder(this).setTitle("Confirm").setMessage("Are you sure,you want to exit?").setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishAffinity();
            }
        }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).show();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Position is the index of the tapped brand in the drawer list; the drawer is closed before
     * that brand's documents are offered.
     */
    @Override
    public void onNavigationItemClickListner(int position) {
        mDrawerLayout.closeDrawers();
        showOnNavigationSelectedDocListDialog(position);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // Hides the action bar.
    private void hideSystemUI() {
        if (getSupportActionBar().isShowing()) {
            getSupportActionBar().hide();
        }
    }

    // Shows the action bar.
    private void showSystemUI() {
        if (!getSupportActionBar().isShowing()) {
            getSupportActionBar().show();
        }
    }

    /**
     * Binds to RBLService each time the activity starts; BIND_AUTO_CREATE creates the service if
     * needed, and onServiceConnected follows asynchronously, so nothing can be sent from this
     * method.
     */
    @Override
    protected void onStart() {
        if (mServiceConnection != null) {
            Intent intent = new Intent(this, RBLService.class);
            boolean bound = bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
            Log.d(TAG, "onStart: " + bound);
        }


        Log.d(TAG, "onStart: ");
        super.onStart();
    }



    /**
     * The value is read and processed inside runOnUiThread, so builder, the progress dialog and
     * the pager are only touched from the UI thread on this path.
     */
    @Override
    public void onDataReceivedBle(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                bleDataAvailable(characteristic.getValue());

            }
        });
    }

    private void bleDataAvailable(byte[] valueBytes) {
        // Decodes with the platform default charset, which is UTF-8 on Android.
        String value = new String(valueBytes);
        Log.d(TAG, "bleDataAvailable: " + value);
        makeCompleteData(value);
    }

    /**
     * Reassembles framed messages from BLE values of limited length. A value with MS2CE3 starts a
     * document list: the dialog shows and builder restarts with the text after the marker. A value
     * with MP1 starts a player command in a fresh builder. Any other value is appended; once
     * builder holds ME987 the text before it is a complete document list, otherwise once it holds
     * MP9 the text before that is a player command. For example "MP1swipe;" followed by "2MP9"
     * leaves "swipe;2" for sendToPlayer.
     */
    private void makeCompleteData(String value) {

        if (value.contains("MS2CE3")) {
            // With limit -1, index 1 exists whenever the marker is present, even at the very end
            // of the value; text before the marker in the same value is dropped.
            String[] tempStart = value.split("MS2CE3", -1);
            String startTag = tempStart[1];
            progressDialog.show();
            clearStrBuilder();
            builder.append(startTag);
            Log.d(TAG, "makeCompleteData: MULTIPLE_START append");
        } else {
            if (value.contains("MP1")) {
                // A new command discards anything still held in builder, including an unfinished
                // document list.
                builder.setLength(0);
                String[] tempStart = value.split("MP1", -1);
                String startPlayerTag = tempStart[1];
                builder.append(startPlayerTag);
                // A short command can start and end in one value: "MP1swipe;4MP9" is thirteen
                // characters, a single sender chunk, and is handled at once.
                if (builder.toString().contains("MP9")) {
                    String[] tempPlayerEnd = builder.toString().split("MP9");
                    String endTag = tempPlayerEnd[0];
                    sendToPlayer(endTag);
                }
            } else {
                builder.append(value);
                Log.d(TAG, "makeCompleteData: builder.append(value); " + builder.toString());
                // The end marker is searched in the whole builder, not just this value, so a
                // marker split over two values, such as "ME9" then "87", is still found.
                if (builder.toString().contains("ME987")) {
                    String[] tempEnd = builder.toString().split("ME987");
                    String endTag = tempEnd[0];
                    Log.d(TAG, "makeCompleteData: builder.toString() " + builder.toString());
                    // The dialog shown at MS2CE3 closes before the download step begins.
                    if (progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    downloadRequiredFiles(endTag);
                } else if (builder.toString().contains("MP9")) {
                    String[] tempPlayerEnd = builder.toString().split("MP9");
                    String endTag = tempPlayerEnd[0];
                    sendToPlayer(endTag);
                }
                Log.d(TAG, "makeCompleteData: MULTIPLE_BETWEEN_START_AND_END append");
            }
        }


    }

    /**
     * Shows the documents of one drawer brand in a dialog; choosing one opens it alone in the
     * pager. The choice is matched to a page by full path, the external storage root plus
     * FILE_PATH, compared without case, so "/base/cache/downloads/files/test.mp4" matches only a
     * page whose stored path is that same full path. A match jumps to that page; otherwise the
     * document is appended as a new last page.
     */
    public void showOnNavigationSelectedDocListDialog(final int currentBrandPosition) {

        Dialog dialog = new Dialog(this);
        dialog.setCancelable(true); // sets whether this dialog is cancelable
        dialog.setTitle("Select Document");
        dialog.setContentView(R.layout.navigation_selecte_brand_doc_list);
        ListView listView = (ListView) dialog.findViewById(R.id.docList);
        TextView selectDocText = (TextView) dialog.findViewById(R.id.selectDocText);
        final List<PresentationNavigationDocPlayerModel> brandDocList = presentationNavigationPlayerBrandList.get(currentBrandPosition).getDocList();
        List<String> dockNameList = new ArrayList<>();
        for (int i = 0; i < brandDocList.size(); i++) {
            dockNameList.add(brandDocList.get(i).getDOC_NAME());
        }
        // A brand with no documents shows a message and an empty list.
        if (dockNameList.size() == 0) {
            selectDocText.setText("No Document Found");
        } else {
            selectDocText.setText("Select Document");
            ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, dockNameList);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        dialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The back arrow marks single-document view; the drawer listener puts the
                // navigator icon back.
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
                isSingleViewOpen = true;
                // Saved before any jump so closing the single view can come back here.
                lastPosition = mPager.getCurrentItem();
                // The append only happens at the last index, so with an empty pager list the loop
                // body does not run and the tap does nothing.
                for (int i = 0; i < presentationBleModelList.size(); i++) {
                    if (presentationBleModelList.get(i).getFilepath().equalsIgnoreCase(Environment.getExternalStorageDirectory() + brandDocList.get(position).getFILE_PATH())) {
                        mPager.setCurrentItem(i);
                        // Keeps the pager from taking swipes while the single document is shown;
                        // the drawer listener ends the drag.
                        mPager.beginFakeDrag();
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            removelastItem = false;
                        }

                        break;
                    } else if (i == presentationBleModelList.size() - 1) {
                        PresentationBLEModel itemData = new PresentationBLEModel(brandDocList.get(position).getDOC_ID(),
                                brandDocList.get(position).getDOC_NAME(),
                                brandDocList.get(position).getPAGE_INFO(),
                                brandDocList.get(position).getFILE_TYPE_ATTACH(),
                                Environment.getExternalStorageDirectory() + brandDocList.get(position).getFILE_PATH());
                        presentationBleModelList.add(itemData);
                        // The adapter is notified before setCurrentItem so the pager knows about
                        // the new last page.
                        mPagerAdapter.notifyDataSetChanged();
                        mPager.setCurrentItem(presentationBleModelList.size() - 1);
                        mPager.beginFakeDrag();
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            removelastItem = true;
                        }
                    }

                }
            }
        });
    }

    /**
     * Splits a player command of the form tag;argument, such as "swipe;2" or "pdf;3". The htm, vid
     * and pdf tags are broadcast the same way, with the argument as the "data" extra of REC_DATA;
     * swipe moves the pager; unknown tags are ignored. Text after a second semicolon is not
     * forwarded.
     */
    private void sendToPlayer(String message) {
        Log.d(TAG, "sendToPlayer: " + message);
        String[] tempStart = message.split(";");
        switch (tempStart[0]) {
            case "htm":
                Log.d(TAG, "sendToPlayer: HTML");
                recDataIntent.putExtra("data", tempStart[1]);
                sendBroadcast(recDataIntent);
                Log.d(TAG, "sendToPlayer: sendBroadcast ");
                break;
            case "vid":
                Log.d(TAG, "sendToPlayer: VIDEO");
                recDataIntent.putExtra("data", tempStart[1]);
                sendBroadcast(recDataIntent);
                Log.d(TAG, "sendToPlayer: sendBroadcast ");

                break;
            case "pdf":
                Log.d(TAG, "sendToPlayer: PDF");
                recDataIntent.putExtra("data", tempStart[1]);
                sendBroadcast(recDataIntent);
                Log.d(TAG, "sendToPlayer: sendBroadcast ");
                break;
            case "swipe":
                // Must be set before setCurrentItem, since onPageSelected runs from inside that
                // call and reads it.
                isReceivedFromBle = true;
                swipeViewpager(tempStart[1]);
                break;
        }

    }

    /**
     * The argument must be a decimal page index, so "2" selects the third page; a non-numeric
     * value makes parseInt throw.
     */
    private void swipeViewpager(String pageIndex) {
        int playerPosition = Integer.parseInt(pageIndex);
        Log.d(TAG, "sendToPlayer: " + playerPosition);
        mPager.setCurrentItem(playerPosition);
    }

    /**
     * Turns a complete document list into pager entries. The input is a JSON array of three-string
     * arrays; every entry but the last names a document, and the last carries the user name,
     * password and server address in those three slots. With four documents plus that entry, four
     * models are kept and the credentials go to preferences before checkForFileExistence runs.
     * Invalid JSON only shows a toast and leaves the current list untouched.
     */
    private void downloadRequiredFiles(String bleData) {
        Log.d(TAG, "downloadRequiredFiles: " + bleData);
        JsonParser parser = new JsonParser();
        JsonArray jsonElements = null;
        try {
            jsonElements = (JsonArray) parser.parse(bleData);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Toast.makeText(this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
        if (jsonElements != null) {
            presentationBleModelList.clear();
            for (int i = 0; i < jsonElements.size(); i++) {
                JsonArray jsonArray = (JsonArray) jsonElements.get(i);
                String docId = jsonArray.get(0).getAsString();
                String docName = jsonArray.get(1).getAsString();
                // Names that would resolve outside the data folder are dropped; the last entry is
                // exempt because its second slot holds a password, not a file name.
                if (i < jsonElements.size() - 1 && !isInsideDataFolder(docName)) {
                    Log.d(TAG, "downloadRequiredFiles: skipping document " + docId);
                    continue;
                }
                // The type is the last three characters of the name, "pdf-sample.pdf" gives "pdf",
                // so a name needs a three-letter extension for the pager to pick the matching
                // fragment.
                String fileTypeAttach = docName.substring(docName.length() - 3);
                Log.d(TAG, "parseBleData: fileTypeAttach " + fileTypeAttach);
                String pageInfo = jsonArray.get(2).getAsString();
                // Files are expected directly under Constants.BLE_DATA_PATH by name, the same path
                // fileExists checks and the folder and name passed to the downloader.
                String filePath = Constants.BLE_DATA_PATH + docName;
                PresentationBLEModel bleModel = new PresentationBLEModel(docId, docName, pageInfo, fileTypeAttach, filePath);
                presentationBleModelList.add(bleModel);
            }
            //the last entry carries the login credentials and server address, not a document
            String userName = presentationBleModelList.get(presentationBleModelList.size() - 1).getDocId();
            String password = presentationBleModelList.get(presentationBleModelList.size() - 1).getDocName();
            String serverIp = presentationBleModelList.get(presentationBleModelList.size() - 1).getPageInfo();
            SingletonSharedPreference.getInstance(this).storeStringValue("userName", userName);
            SingletonSharedPreference.getInstance(this).storeStringValue("password", password);
            SingletonSharedPreference.getInstance(this).storeStringValue("serverIp", serverIp);
            // After this removal the list holds documents only, which getCount and the download
            // chain rely on.
            presentationBleModelList.remove(presentationBleModelList.size() - 1);
            Log.d(TAG, "downloadRequiredFiles: " + presentationBleModelList.toString());
            Log.d(TAG, "downloadRequiredFiles: " + presentationBleModelList.size());
            checkForFileExistence();
        }


    }


    /**
     * Logs in over HTTP with the URL-encoded user name and password and, when the reply text
     * contains "true", marks the session and fetches the brand list. Any other reply leaves
     * isSessionCreated false, so the next sync tries to log in again.
     */
    private void getResponseData(String userName, String password, final String serverIp) {
        try {
            final String url = serverIp + "/ibase/AuthenticateServlet?USER=" + URLEncoder.encode(userName, "UTF-8") + "&PASSWORD=" + URLEncoder.encode(password, "UTF-8") + "&action=MELOGIN&isSHA256Appld=true&isAllowMultipleSession=true";
            GetLoopjResponse.getInstance().getMethod(this, url, new GetLoopjResponse.GetResponse() {
                @Override
                public void onResponse(int statusCode, String response) {
                    if (response.contains("true")) {
                        isSessionCreated = true;
                        getSecondResponseData(serverIp);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the brands index from the server and hands the whole reply to parseNavigationBarData
     * after logging it in pieces.
     */
    private void getSecondResponseData(final String serverIp) {
        final String url = serverIp + "/ibase/rest/user_pres/brands_index";
        try {
            GetLoopjResponse.getInstance().getMethod(this, url, new GetLoopjResponse.GetResponse() {
                @Override
                public void onResponse(int statusCode, String response) {
                    logLargeString(response);
                    parseNavigationBarData(response);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides between showing the pager and downloading. The loop looks at the entry at position
     * and advances it only when that file exists, so temp counts the files present from the start
     * of the list up to the first missing one. With four documents and the third missing, temp
     * ends at 2, not 4, and downloading starts; it equals the size only when every file is
     * present. An empty list counts as complete and loads an empty pager.
     */
    private void checkForFileExistence() {
        int temp = 0;
        position = 0;
        for (int i = 0; i < presentationBleModelList.size(); i++) {
            if (fileExists(presentationBleModelList.get(position).getDocName())) {
                temp++;
                position++;
            }
        }
        Log.d(TAG, "checkForFileExistence: temp " + temp);
        Log.d(TAG, "checkForFileExistence: presentationBleModelList.size() " + presentationBleModelList.size());
        Log.d(TAG, "checkForFileExistence: position " + position);
        if (temp != presentationBleModelList.size()) {
            Log.d(TAG, "checkForFileExistence: if ");
            // The download chain restarts from the first entry; files already present are passed
            // over there without downloading.
            position = 0;
            SingletonSharedPreference.getInstance(this).storeBooleanValue("isDownloaded", false);
            // showDialog creates downloadAdapter, which the download callbacks use, so it has to
            // come first.
            showDialog();
            downloadDataFromNet();
        } else {
            Log.d(TAG, "checkForFileExistence: else");
            isDownloaded = true;
            SingletonSharedPreference.getInstance(this).storeBooleanValue("isDownloaded", true);
            loadPager();
        }
    }

    /**
     * Handles one entry per call and chains to the next from the completion callback, so downloads
     * run one after another and position moves only when an entry is done. Present files are
     * marked complete at once. After the last entry loadPager runs. On a failed download, if the
     * returned file is deleted the same entry is tried again, otherwise the chain moves on; a
     * failure at the last entry ends the chain without loadPager, leaving the dialog's Minimize
     * button to show the pager.
     */
    private void downloadDataFromNet() {
        Log.d(TAG, "downloadDataFromNet: position " + position);
        if (!fileExists(presentationBleModelList.get(position).getDocName())) {
            showNotification();
            DownLoadFile downLoadFile = new DownLoadFile();
            downLoadFile.DownLoadFileFromServer(this,
                    Constants.BLE_DATA_PATH,
                    presentationBleModelList.get(position).getDocName(), null,
                    getDownloadUrl(presentationBleModelList.get(position).getDocId(), presentationBleModelList.get(position).getFileTypeAttach()), new onDownLoadFile() {
                        @Override
                        public void onDownloadComplete(int statusCode, File file) {
                            if (statusCode == 200) {
                                Log.d(TAG, "onDownloadComplete: " + presentationBleModelList.size());
                                Log.d(TAG, "onDownloadComplete: position" + position);
                                // Clears the progress notification; showNotification posts it
                                // again for the next missing file.
                                notificationManagerCompat.cancelAll();
                                presentationBleModelList.get(position).setDownloaded(true);
                                downloadAdapter.notifyDataSetChanged();
                                if (position != presentationBleModelList.size() - 1) {
                                    position++;
                                    downloadDataFromNet();
                                } else {
                                    //all files downloaded
                                    loadPager();
                                }
                            } else {
                                //download failed: retry if the partial file was removed, otherwise move on
                                if (deleteFailedFile(file)){
                                    downloadDataFromNet();
                                }else{
                                    if (position != presentationBleModelList.size() - 1) {
                                        position++;
                                        downloadDataFromNet();
                                    }
                                }


                            }

                        }
                    }, new onDownLoadProgress() {
                        @Override
                        public void onProgressUpdate(long bytesWritten, long totalSize) {
                            // Shows the percentage and the place in the queue: 512000 of 1024000
                            // bytes at position 1 of 4 gives " (50%) downloaded file 2 of 4". With
                            // an unknown or zero total the percentage shows as -1.
                            textProgress.setText(String.format(" (%2.0f%%) downloaded", (totalSize > 0) ? bytesWritten * 1.0 / totalSize * 100 : -1) + " file " + (position + 1) + " of " + presentationBleModelList.size());
                            Log.d(TAG, "onProgressUpdate: bytesWritten " + bytesWritten + " totalSize " + totalSize);
                            presentationBleModelList.get(position).setDownloadPercent((int) (bytesWritten * 1.0 / totalSize * 100));
                            presentationBleModelList.get(position).setDownloading(true);
                            downloadAdapter.notifyDataSetChanged();
                            // Mirrors the same percentage into the notification, reposted under
                            // DOWNLOAD_NOTIFICATION_ID.
                            notificationBuilder.setContentText(String.format(" (%2.0f%%) downloaded", (totalSize > 0) ? bytesWritten * 1.0 / totalSize * 100 : -1));
                            notificationBuilder.setProgress(100, (totalSize > 0) ? (int) (bytesWritten * 1.0 / totalSize * 100) : -1, false);
                            notificationManagerCompat.notify(DOWNLOAD_NOTIFICATION_ID, notificationBuilder.build());
                        }
                    }
            );
        } else {
            // The file is already on disk, so the entry is shown as complete at 100 percent and
            // the chain continues.
            presentationBleModelList.get(position).setDownloaded(true);
            presentationBleModelList.get(position).setDownloadPercent(100);
            downloadAdapter.notifyDataSetChanged();
            if (position != presentationBleModelList.size() - 1) {
                position++;
                downloadDataFromNet();
            } else {
                //all files downloaded
                Log.d(TAG, "downloadDataFromNet: All Downloads completed");
                Toast.makeText(this, "All Downloads completed", Toast.LENGTH_SHORT).show();
                loadPager();
                Log.d(TAG, "downloadDataFromNet: loadPager");
            }
        }

    }

    /**
     * Marks one entry as downloaded and refreshes the download list.
     */
    private void notifyDataListChange(int position) {
        presentationBleModelList.get(position).setDownloaded(true);
        downloadAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the non-cancelable download dialog whose list is backed by presentationBleModelList,
     * so the per-entry progress set by the callbacks shows up on each notify. Minimize calls
     * loadPager while the downloads go on.
     */
    private void showDialog() {
        View convertView = getLayoutInflater().inflate(R.layout.download_file_list, null);
        alertDialogBuilder.setView(convertView);
        alertDialogBuilder.setTitle("Downloading");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Minimize", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadPager();
            }
        });

        ListView listView = (ListView) convertView.findViewById(R.id.lvDownloadFileListOfFiles);
        // Stored in the field so loadPager can dismiss it later.
        dialog = alertDialogBuilder.create();
        downloadAdapter = new DownloadAdapter(this, presentationBleModelList);
        listView.setAdapter(downloadAdapter);
        downloadAdapter.notifyDataSetChanged();
        dialog.show();
    }

    /**
     * Returns whether the file was removed; false when the delete fails, including when the file
     * does not exist.
     */
    private boolean deleteFailedFile(File file) {
        return file.delete();
    }

    /**
     * Sets up the pager three seconds after the call, whether or not every file arrived. Unless
     * isDownloaded is already true, it scans the list and ends true only when every entry is
     * marked downloaded; an empty list leaves it false. Only the complete case stores isDownloaded
     * in preferences; both cases then dismiss the dialog, attach a new adapter, send "Ready" to
     * the remote and clear builder.
     */
    private void loadPager() {
        if (!isDownloaded) {
            for (int j = 0; j < presentationBleModelList.size(); j++) {
                isDownloaded = presentationBleModelList.get(j).isDownloaded();
                if (!isDownloaded) {
                    break;
                }
            }
        }
        if (isDownloaded) {
            SingletonSharedPreference.getInstance(this).storeBooleanValue("isDownloaded", true);
            // Handler() binds to the looper of the calling thread, so the setup is posted there
            // after 3000 milliseconds.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    textProgress.setText("");
                    // A new adapter is attached on each call, so the pager rebuilds its pages from
                    // the current list.
                    mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
                    mPager.setAdapter(mPagerAdapter);
                    mPagerAdapter.notifyDataSetChanged();
                    // "Ready" goes to the remote once the pager has its adapter.
                    sendData("Ready");
                    clearStrBuilder();
                }
            }, 3000);
        } else {
            Log.d(TAG, "loadPager:not downloaded but loading viewpager ");
            //file not downloaded properly
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    textProgress.setText("");
                    mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
                    mPager.setAdapter(mPagerAdapter);
                    mPagerAdapter.notifyDataSetChanged();
                    sendData("Ready");
                    clearStrBuilder();
                }
            }, 3000);
        }
    }

    private void clearStrBuilder() {
        builder.setLength(0);
    }


    /**
     * Posts the download notification with a 0 to 100 progress bar at 0. It is ongoing, not
     * auto-cancelled and alerts only on its first post; the pending intent wraps an empty intent.
     * The shared builder is updated in place, so the progress callbacks keep posting the same
     * notification.
     */
    private void showNotification() {
        notificationManagerCompat = NotificationManagerCompat.from(this);
        Intent notifyIntent = new Intent();
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, DOWNLOAD_NOTIFICATION_ID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(notifyPendingIntent);
        notificationBuilder.setTicker("Start downloading from the server");
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        notificationBuilder.setContentTitle("Start downloading");
        notificationBuilder.setContentText("0%");
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setProgress(100, 0, false);
        notificationManagerCompat.notify(DOWNLOAD_NOTIFICATION_ID, notificationBuilder.build());

    }

    /**
     * Tests whether a name stays inside the data folder once resolved. The base is the canonical
     * parent of BLE_DATA_PATH plus a dummy name, the folder itself: if BLE_DATA_PATH were "/d/",
     * base is "/d", "a.pdf" becomes "/d/a.pdf" and passes, while "../a.pdf" becomes "/a.pdf" and
     * fails. Adding the separator keeps a sibling such as "/dx/a.pdf" from passing. Errors while
     * resolving count as outside.
     */
    private boolean isInsideDataFolder(String docName) {
        try {
            File base = new File(Constants.BLE_DATA_PATH + "x").getCanonicalFile().getParentFile();
            File target = new File(Constants.BLE_DATA_PATH + docName).getCanonicalFile();
            return base != null && target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only existence is checked, so a file of any size, even empty, counts as present and is not
     * downloaded again.
     */
    private boolean fileExists(String docName) {
        File fileObj = new File(Constants.BLE_DATA_PATH + docName);
        boolean exists = false;
        if (fileObj.exists()) {
            Log.d(TAG, "fileExists: " + docName);
            exists = true;
        }
        return exists;
    }

    /**
     * Builds the document URL from the server address, user name and password stored by
     * downloadRequiredFiles, each parameter URL-encoded; docId "0000001665" with type "pdf" ends
     * in "&DOC_ID=0000001665&DOC_TYPE=pdf". The logged form leaves out the password. The result is
     * also kept in docDwldLink.
     */
    private String getDownloadUrl(String docId, String fileTypeAttach) {
        String serverIp = SingletonSharedPreference.getInstance(this).pickStringValue("serverIp");
        String userName = SingletonSharedPreference.getInstance(this).pickStringValue("userName");
        String password = SingletonSharedPreference.getInstance(this).pickStringValue("password");
        Log.d(TAG, "getDownloadUrl: " + serverIp + "//ibase/WebITMDocumentHandlerServlet?ACTION=GET_DOCUMENT&USER=" + userName + "&DOC_ID=" + docId + "&DOC_TYPE=" + fileTypeAttach);
        try {
            return docDwldLink = serverIp + "//ibase/WebITMDocumentHandlerServlet?ACTION=GET_DOCUMENT&USER=" + URLEncoder.encode(userName, "UTF-8") + "&PASSWORD=" + URLEncoder.encode(password, "UTF-8")
                    + "&DOC_ID=" + URLEncoder.encode(docId, "UTF-8") + "&DOC_TYPE=" + URLEncoder.encode(fileTypeAttach, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this rethrow does not occur in practice.
            throw new IllegalStateException(e);
        }

    }

    /**
     * Creates the folder under external storage and returns true only when it was missing and
     * mkdirs succeeded; an existing folder gives false.
     */
    private boolean createDirectoryAndSaveFile() {
        boolean res = false;
        File direct = new File(Environment.getExternalStorageDirectory() + "/MyPath/DirName");

        if (!direct.exists()) {
            File wallpaperDirectory = new File(
                    Environment.getExternalStorageDirectory() + "/MyPath/DirName/");
            res = wallpaperDirectory.mkdirs();
        }
        return res;
    }

    /**
     * On Android 8.0 and later a notification needs a channel, so one with this id is registered
     * first; registering an id that already exists with the same settings has no effect. On older
     * versions the channel id passed to the builder is ignored.
     */
    private NotificationCompat.Builder createNotificationBuilder(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        @SuppressWarnings("deprecation")
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        return notificationBuilder;
    }

    /**
     * Queues a message for the remote. It is dropped when no service is bound; otherwise the
     * characteristic is fetched on the caller's thread and SENDER writes the message in pieces,
     * waiting 300 milliseconds before each one. "MP1swipe;12MP9" has 14 characters and goes out as
     * "MP1swipe;12MP" then "9", taking at least 600 milliseconds in all. If the device disconnects
     * partway, the remaining pieces are dropped.
     */
    public void sendData(String original) {
        if (mBluetoothLeService == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = mBluetoothLeService.getBluetoothGattCharacteristic();
        SENDER.execute(new Runnable() {
        @Override
        public void run() {
                    // Checked again inside the task because the service can disconnect between
                    // queuing and running.
                    if (mBluetoothLeService != null) {
                        List<String> urlarray = new ArrayList<String>();
                        int len = original.length();
                        // characteristic writes are sent in chunks of 13 characters
                        int chunkSize = 13;
                        for (int i = 0; i < len; i += chunkSize) {
                            urlarray.add(original.substring(i, Math.min(len, i + chunkSize)));
                        }
                        for (String senddata : urlarray) {
                            if (mBluetoothLeService.isDeviceConnected()) {
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Log.e(TAG, "sendData: "+senddata);
                                try {
                                    Log.e("Sending Message", ":" + senddata);
                                    characteristic.setValue(senddata);
                                    mBluetoothLeService.writeCharacteristic(characteristic);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                break;
                            }
                        }
                    }


                }
            });
        }

    }
