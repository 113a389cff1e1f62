/*
 * Renders a PDF file from disk in a PDFView, showing either the whole document or only the pages
 * listed in the model's page-info string. onCreateView reads the file path and page info from a
 * PresentationBLEModel, expands the page string into zero-based page indexes and loads the viewer.
 * Setting the host title and registering a broadcast receiver happen only when the fragment is
 * both resumed and visible to the user. While registered, the receiver moves the viewer to the
 * page number carried in the "data" extra of a REC_DATA broadcast. The receiver is unregistered in
 * onStop or when the fragment becomes invisible. The host must implement PdfFragmentListner,
 * because onAttach casts it to that type.
 */
package com.ixdavel.android.e12remote.presentationController.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.ixdavel.android.e12remote.R;
import com.ixdavel.android.e12remote.presentationController.PresentationBLEModel;
import com.ixdavel.android.e12remote.presentationController.PresentationPlayerModel;
import com.valvotix.SharedPreferenceSession.SingletonSharedPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
@SuppressLint("ValidFragment")
public class PdfFragment extends Fragment implements View.OnClickListener,
        OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener {

    private PDFView pdfView;
    private PresentationBLEModel presentationBLEModel;
    private PresentationPlayerModel presentationPlayerModel;
    /**
     * Page count last reported by the viewer through onPageChanged.
     */
    int pagesCount;
    /**
     * Comma-separated one-based pages and inclusive ranges, for example "1,5-9,12"; an empty
     * string means the whole document.
     */
    private String pageIndex;
    private String pdfFilePath;
    public static final String TAG = PdfFragment.class.getSimpleName();
    private boolean isVisible;
    private boolean isStarted;
    private boolean isRegistered;
    private static final String REC_DATA = "REC_DATA";
    private static final String MODEL = "model";
    private DataReceiver dataReceiver;
    private IntentFilter intentFilter;

    PdfFragmentListner mListner;

    /**
     * Used on re-creation; initValues then restores the model from the arguments bundle.
     */
    public PdfFragment() {
    }

    /**
     * Wraps the player model in a new BLE model through the other constructor, so the arguments
     * bundle is filled too.
     */
    public PdfFragment(PresentationPlayerModel presentationPlayerModel) {
        this(new PresentationBLEModel(presentationPlayerModel));
        this.presentationPlayerModel = presentationPlayerModel;
    }

    public PdfFragment(PresentationBLEModel presentationBLEModel) {
        this.presentationBLEModel = presentationBLEModel;
        Bundle model = new Bundle();
        // Storing the model in the arguments lets initValues recover it when only the no-arg
        // constructor has run.
        model.putSerializable(MODEL, presentationBLEModel);
        setArguments(model);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_pdf, container, false);
        // Order matters: pdfView must exist before loading, and initValues must set pageIndex and
        // pdfFilePath before they are parsed.
        initViews(view);
        initValues();
        setClickListner();
        List<String> pdfIndexData = parsePdfIndex(pageIndex);
        File pdfFileObject = new File(pdfFilePath);
        // A non-empty page string is turned from one-based to zero-based indexes before loading,
        // for example "1,3" becomes [0, 2].
        if (pageIndex.length() > 0) {
            pdfIndexData = decreaseIndexByOne(pdfIndexData);
            displayFromFile(pdfFileObject, pdfIndexData);
        } else {
            showpdfwithoutIndex(pdfFileObject);
        }
        setHasOptionsMenu(true);
        return view;
    }

    private void setClickListner() {
        pdfView.setOnClickListener(this);
    }

    private void initValues() {
        if (presentationBLEModel == null) {
            presentationBLEModel = (PresentationBLEModel) getArguments().getSerializable(MODEL);
        }
        pdfFilePath = presentationBLEModel.getFilepath();
        pageIndex = presentationBLEModel.getPageInfo();
        Log.d(TAG, "initValues: pdfFilePath: " + pdfFilePath + " pageIndex: " + pageIndex);
    }

    private void initViews(View view) {
        pdfView = view.findViewById(R.id.pdfView);
        pdfView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        pdfView.setDrawingCacheEnabled(true);
        pdfView.enableRenderDuringScale(false);

        DisplayMetrics displayMetrics = new DisplayMetrics();

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        int widthSixty = (width * 60) / 100;
        int heightSixty = (height * 60) / 100;


        // The hardware layer is set again here: KitKat and newer keep it, and older versions
        // switch to a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // enable hardware acceleration
            pdfView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // older android version, disable hardware acceleration
            pdfView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private void displayFromFile(File pdfFile, List<String> pdfIndex) {
        // If an entry fails to parse, the exception ends the loop, so that slot and every later
        // slot stay 0.
        int[] pageIndexes = new int[pdfIndex.size()];
        try {
            for (int i = 0; i < pdfIndex.size(); i++) {
                pageIndexes[i] = Integer.parseInt(pdfIndex.get(i));

            }
        } catch (Exception ex) {
            Log.e("Exception", ":" + ex.getMessage());
        }
        if (pageIndexes != null) {
            // An empty list, for example when decreaseIndexByOne dropped every entry, falls back
            // to showing the whole document.
            if (pageIndexes.length != 0) {
                // pages() limits the viewer to the listed zero-based pages in list order.
                // Annotation rendering is off here but on in the whole-document path.
                pdfView.fromFile(pdfFile)
                        .defaultPage(0)
                        .pages(pageIndexes)
                        .onPageChange(this)
                        .enableAnnotationRendering(false)
                        .onLoad(this)
                        .scrollHandle(new DefaultScrollHandle(getContext()))
                        .onPageError(this)
                        .spacing(10) // in dp
                        .load();
            } else {
                showpdfwithoutIndex(pdfFile);
            }


        } else {
            showpdfwithoutIndex(pdfFile);
        }


    }

    /**
     * Loads every page of the file, starting at the first one.
     */
    private void showpdfwithoutIndex(File pdfFile) {
        pdfView.fromFile(pdfFile)
                .defaultPage(0)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(getContext()))
                .onPageError(this)
                .spacing(10) // in dp
                .load();
    }

    /**
     * Traced with "1,5-9,12": the split gives ["1","5-9","12"] and the range adds 5 to 9 at the
     * end. Removing entries that contain a dash then leaves [1,12,5,6,7,8,9]. Entries are not
     * trimmed here and duplicates are kept. An empty input gives a list with one empty string.
     */
    public List<String> parsePdfIndex(String pdfIndex) {

        // ranges such as "5-9" are expanded into single page numbers,
        // which are appended after the plain entries
        String[] arrayofPdf = pdfIndex.split(",");//["1", "5-9" , "12"]
        List<String> dashArray = new ArrayList<>();
        List<String> finalArry = new ArrayList<String>(Arrays.asList(arrayofPdf));
        for (String str : finalArry) {
            if (str.contains("-")) {
                dashArray.addAll(getArrayFromString(str));
            }
        }
        finalArry.addAll(dashArray);
        List<String> finalArry2 = new ArrayList<>();
        for (int i = 0; i < finalArry.size(); i++) {
            if (!finalArry.get(i).contains("-")) {
                finalArry2.add(finalArry.get(i));
            }
        }
        System.out.println("Final Arry : " + finalArry2);
        return finalArry2;
    }

    /**
     * Expands an inclusive range, so "5-9" gives 5,6,7,8,9 and "9-5" gives nothing. A part that is
     * not a number throws NumberFormatException up through parsePdfIndex.
     */
    private List<String> getArrayFromString(String s) {
        String[] arr = s.split("-");
        List<String> finalstr = new ArrayList<>();
        for (int i = Integer.parseInt(arr[0].trim()); i <= Integer.parseInt(arr[1].trim()); i++) {
            finalstr.add(String.valueOf(i));
        }
        return finalstr;
    }

    /**
     * Trims each entry and subtracts one, so "12" becomes "11". Entries that do not parse, such as
     * an empty string, are logged and left out.
     */
    private List<String> decreaseIndexByOne(List<String> pageIndexList) {
        List<String> pageIndexArr = new ArrayList<>();
        for (String str : pageIndexList) {
            try {
                if (str != null)
                    str = str.trim();
                int value = Integer.parseInt(str);
                value = value - 1;
                pageIndexArr.add(String.valueOf(value));
            } catch (Exception ex) {
                Log.e("Exception", ":" + ex.getMessage());
            }
        }
        return pageIndexArr;
    }


    @Override
    public void onStart() {
        Log.d(TAG, "onStart: ");
        super.onStart();

    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
        // Like ImageFragment, the title and receiver are set up only once the fragment is both
        // resumed and visible.
        isStarted = true;
        if (isVisible) {
            setTileMessage();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPaused: ");
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop: ");
        super.onStop();
        // Clearing the flag stops a later visibility change from registering the receiver while
        // the fragment is stopped.
        isStarted = false;
        if (isRegistered) {
            getContext().unregisterReceiver(dataReceiver);
            isRegistered = false;
        }
    }

    /**
     * Can arrive before onResume; only the flag is stored then, and onResume finishes the setup.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isVisible && isStarted) {
            setTileMessage();
            Log.d(TAG, "setUserVisibleHint: " + isVisibleToUser);
        } else {
            Log.d(TAG, "setUserVisibleHint: " + isVisibleToUser);
        }
        // Hiding the fragment unregisters its receiver, so page jumps reach only the visible PDF.
        if (!isVisibleToUser) {//screen is not showing

            Log.d(TAG, "setUserVisibleHint: screenIsNotShowing " + isVisibleToUser);
            if (isRegistered) {
                getContext().unregisterReceiver(dataReceiver);
                isRegistered = false;
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d(TAG, "onHiddenChanged: " + hidden);
        super.onHiddenChanged(hidden);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pdf_player_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pdfView:
                pdfClickHandle();
                break;
        }
    }

    private void pdfClickHandle() {
    }

    /**
     * Only records the page count; the current page is not kept.
     */
    @Override
    public void onPageChanged(int page, int pageCount) {
        pagesCount = pageCount;
    }

    @Override
    public void loadComplete(int nbPages) {

    }

    @Override
    public void onPageError(int page, Throwable t) {
        Log.e("PDFViewActivity", "Cannot load page" + page);
    }

    /**
     * Registers the receiver first, then sets the title without the last four characters, for
     * example "deck.pdf" becomes "deck".
     */
    private void setTileMessage() {
        registerReceiver();
        mListner.setTitleMessage(presentationBLEModel.getDocName().substring(0, (presentationBLEModel.getDocName().length() - 4)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The done item asks the host activity to finish.
            case R.id.done:
                mListner.finishActivity();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        // Throws ClassCastException if the host does not implement PdfFragmentListner.
        mListner = (PdfFragmentListner) context;

        super.onAttach(context);
    }

    public interface PdfFragmentListner {
        void finishActivity();

        void setTitleMessage(String msg);
    }

    /**
     * Needs an attached activity, because the Snackbar is anchored to its content view.
     */
    public void doSomething(String action) {
        Snackbar.make(getActivity().findViewById(android.R.id.content), action, Snackbar.LENGTH_SHORT).show();
        Log.d(TAG, "doSomething: " + action);
    }

    private void storeThisFragment(String screenName) {
        SingletonSharedPreference.getInstance(getActivity()).storeStringValue("where", screenName);
    }

    /**
     * Parses the trimmed "data" extra and jumps there with animation; the number is passed as
     * given, without the one-to-zero conversion used for the page list. A null or non-numeric
     * value is ignored apart from a log line.
     */
    private class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            Log.d(TAG, "onReceive: " + data);
            if (data != null) {
                try {
                    pdfView.jumpTo(Integer.parseInt(data.trim()), true);
                } catch (NumberFormatException ex) {
                    Log.e("Exception", ":" + ex.getMessage());
                }
            }
        }
    }

    /**
     * Registers at most once until an unregister call clears isRegistered; each registration
     * creates a new receiver.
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
}
