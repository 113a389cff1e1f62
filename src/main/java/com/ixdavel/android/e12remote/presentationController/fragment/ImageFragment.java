/*
 * Shows one image file from disk, with the file path and document name taken from a
 * PresentationBLEModel that comes either from a constructor or from the arguments bundle. The
 * image, the host title and a broadcast receiver are set up only when the fragment is both resumed
 * (isStarted) and visible to the user (isVisible). Whichever of onResume or setUserVisibleHint
 * sets the second flag calls showImage. The receiver is unregistered in onStop or when the
 * fragment becomes invisible, and isRegistered keeps registration and unregistration from running
 * twice. The host context must implement ImageFragmentListner, because onAttach casts it to that
 * type.
 */
package com.ixdavel.android.e12remote.presentationController.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdavel.android.e12remote.R;
import com.ixdavel.android.e12remote.presentationController.PresentationBLEModel;
import com.ixdavel.android.e12remote.presentationController.PresentationPlayerModel;
import com.valvotix.SharedPreferenceSession.SingletonSharedPreference;

import java.io.File;

/**
 * A simple {@link Fragment} subclass.
 */
@SuppressLint("ValidFragment")
public class ImageFragment extends Fragment {

    public static final String TAG = ImageFragment.class.getSimpleName();

    private ConstraintLayout layImgFragment;
    private ImageView imageView;
    private TextView imageText;
    private String downloadUrl;
    private String getFilePath;
    private String indexPageInfo;
    private String contentId;
    /**
     * Together with isStarted, decides whether showImage may run; both must be true.
     */
    private boolean isVisible;
    private boolean isStarted;
    /**
     * True from registerReceiver until an unregister call, so each receiver is unregistered at
     * most once.
     */
    private boolean isRegistered;
    private ImageFragmentListner mListner;
    /**
     * Broadcast action that the receiver's IntentFilter matches.
     */
    private static final String REC_DATA = "REC_DATA";
    /**
     * Key under which the model is kept in the arguments bundle.
     */
    private static final String MODEL = "model";
    private DataReceiver dataReceiver;
    private IntentFilter intentFilter;
    private PresentationBLEModel presentationBLEModel;
    private PresentationPlayerModel presentationPlayerModel;

    /**
     * Used when the system re-creates the fragment; the model is then read back from the arguments
     * in onCreateView.
     */
    public ImageFragment() {
    }

    /**
     * Wraps the player model in a new BLE model through the other constructor, so the arguments
     * bundle is filled here too.
     */
    public ImageFragment(PresentationPlayerModel presentationPlayerModel) {
        this(new PresentationBLEModel(presentationPlayerModel));
        this.presentationPlayerModel = presentationPlayerModel;
    }

    public ImageFragment(PresentationBLEModel presentationBLEModel) {
        this.presentationBLEModel = presentationBLEModel;
        Bundle model = new Bundle();
        // Keeping the model in the arguments lets it survive re-creation, when only the no-arg
        // constructor runs and the field stays null.
        model.putSerializable(MODEL, presentationBLEModel);
        setArguments(model);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        Log.d(TAG, "onCreateView: ");
        imageView = view.findViewById(R.id.iv_img_fragment);
        layImgFragment = view.findViewById(R.id.lay_img_fragment);
        imageText = view.findViewById(R.id.image_text);
        // Null after re-creation, so the model is restored from the bundle saved by the model
        // constructor.
        if (presentationBLEModel == null) {
            presentationBLEModel = (PresentationBLEModel) getArguments().getSerializable(MODEL);
        }
        getFilePath = presentationBLEModel.getFilepath();
        contentId = presentationBLEModel.getDocId();
        indexPageInfo = presentationBLEModel.getPageInfo();

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        return view;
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
        // If the fragment is already visible, the image is shown now; otherwise a later
        // setUserVisibleHint(true) shows it.
        isStarted = true;
        if (isVisible) {
            showImage();
        }

    }

    private void showImage() {
        registerReceiver();
        // The title drops the last four characters of the document name, for example "slide.png"
        // becomes "slide".
        mListner.setTitleMessage(presentationBLEModel.getDocName().substring(0, (presentationBLEModel.getDocName().length() - 4)) );
        File imageFilefile = new File(getFilePath);
        // If the file is missing, the view keeps whatever bitmap it already had; only the text is
        // cleared.
        if (imageFilefile.exists()) {
            imageText.setText("");
            Log.e("ImageFilePath",":"+getFilePath);
            // BitmapFactory returns null for a file it cannot decode, and setImageBitmap(null)
            // then shows no image.
            Bitmap bmp = BitmapFactory.decodeFile(getFilePath);
            imageView.setImageBitmap(bmp);
        } else {
            imageText.setText("");
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPaused: ");
        super.onPause();

    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop: ");
        super.onStop();
        // Clearing the flag stops a later visibility change from showing the image while the
        // fragment is stopped.
        isStarted = false;
        if (isRegistered) {
            getContext().unregisterReceiver(dataReceiver);
            isRegistered = false;
        }
    }

    /**
     * Called by a pager, and it can run before onResume; in that case only isVisible is stored,
     * and onResume shows the image.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isVisible && isStarted) {
            showImage();
            Log.d(TAG, "setUserVisibleHint: " + isVisibleToUser);
        } else {
            Log.d(TAG, "setUserVisibleHint: " + isVisibleToUser);
        }
        // When the fragment is hidden, its receiver stops getting broadcasts until it is shown
        // again.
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
        inflater.inflate(R.menu.image_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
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
        // Throws ClassCastException if the host does not implement ImageFragmentListner.
        mListner = (ImageFragmentListner) context;

        super.onAttach(context);
    }


    /**
     * Callbacks the host activity must provide: finishing itself and showing a title.
     */
    public interface ImageFragmentListner {
        void finishActivity();

        void setTitleMessage(String msg);
    }

    /**
     * Shows the action text in a short Snackbar over the activity's content view, so an activity
     * must be attached.
     */
    public void doSomething(String action) {
        Log.d(TAG, "doSomething: " + action);Snackbar.make(getActivity().findViewById(android.R.id.content), action, Snackbar.LENGTH_SHORT).show();
    }

    private void storeThisFragment(String screenName) {
        SingletonSharedPreference.getInstance(getActivity()).storeStringValue("where", screenName);
    }

    /**
     * Only logs the "data" extra of each REC_DATA broadcast.
     */
    private class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            Log.d(TAG, "onReceive: " + data);

        }
    }

    /**
     * Does nothing if a receiver is already registered; otherwise it creates a new receiver for
     * each registration.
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
