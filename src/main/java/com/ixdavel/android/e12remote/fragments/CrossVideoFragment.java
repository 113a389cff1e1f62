/*
 * A screen that remote-controls video playback on a connected device by writing short text
 * commands such as "video;play" to a BLE characteristic, and that applies the same commands when
 * they arrive from the other side. A switch chooses between two modes: a panel of remote-only
 * buttons, or a local VideoView that plays a file from external storage and stays in step with the
 * remote. Outgoing text goes through the TX entry of the characteristic map. Incoming values reach
 * onDataReceivedBle, move to the UI thread and are parsed by displayData. onCreateView has to run
 * first, because it builds the views, registers this fragment as the service's listener and wires
 * every handler; onDestroyView unregisters it.
 */
package com.ixdavel.android.e12remote.fragments;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.ixdavel.android.e12remote.R;
import com.valvotix.blereceiver.DataReceiver;
import com.valvotix.blereceiver.RBLService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

@SuppressLint("ValidFragment")
public class CrossVideoFragment extends Fragment implements DataReceiver, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = CrossVideoFragment.class.getSimpleName();

    private String idParameter;

    private String fileNameParameter;
    private String ipAddress;
    private String passwordParameter;
    private String userNameParameter;

    /**
     * Copied from the constructor's filename in onCreateView; playVideoFile looks up this name in
     * each folder it searches.
     */
    public String videoFilename;

    /**
     * Collects the raw bytes of each received message that is neither a video command nor a time
     * sync. initViews replaces it, so its contents are lost each time the view is rebuilt.
     */
    ByteArrayOutputStream outputStream;

    View rootView;

    boolean isbackpressed;

    public Context context;

    /**
     * Holds "1" while the mode switch is off and "0" while it is on, the same digit sent in the
     * matching "toggle;" message.
     */
    public String TOGGLE_CLOCK;
    public boolean serviceRegister;
    RBLService mBluetoothLeService;
    public boolean isRegisterReceiver;
    /**
     * Text form of the same leftover messages that outputStream keeps as bytes, appended in
     * arrival order.
     */
    private StringBuilder getStringValue;
    /**
     * Characteristics keyed by UUID. Only the TX key is ever read, and a missing TX entry is what
     * every sender treats as "Device is not connected".
     */
    private Map<UUID, BluetoothGattCharacteristic> map;

    /**
     * Buttons of the remote-only panel (playPauseLayout), which send commands without touching the
     * local player.
     */
    private ImageView pause, stop, forward, backward;

    SwitchCompat switchAB;
    RelativeLayout playPauseLayout;
    LinearLayout videoLayout;
    ImageView openFiles;
    VideoView videoView;
    private SeekBar seekBar;
    ImageView menuImage;

    /**
     * Controls in the local player's header. mPlay toggles between pause and play.
     */
    private ImageView mPlay, mStop, mbackward, mforward;

    private LinearLayout videoHeaderInclude, videoTabInclude;
    ImageView hideVideo;

    public String DEVICE_TYPE;

    public boolean isAnotherPage = false;
    /**
     * True while the remote panel's toggle shows the play icon, meaning the last pause/play sent
     * or received was "pause".
     */
    private boolean isPressed = false;
    /**
     * Local-player counterpart of isPressed for mPlay; displayData sets both together.
     */
    private boolean isVideoPressed = false;

    String filename;

    private Handler handler;

    /**
     * All dependencies arrive through this non-default constructor rather than an arguments
     * Bundle, which is what the ValidFragment suppression on the class covers.
     */
    public CrossVideoFragment(RBLService mBluetoothLeService, String filename, Map<UUID, BluetoothGattCharacteristic> map, String idParameter, String userNameParameter, String passwordParameter, String fileNameParameter, String ipAddress) {
        this.mBluetoothLeService = mBluetoothLeService;
        this.filename = filename;
        this.map = map;
        this.idParameter = idParameter;
        this.ipAddress = ipAddress;
        this.fileNameParameter = fileNameParameter;
        this.passwordParameter = passwordParameter;
        this.userNameParameter = userNameParameter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView must exist before initViews, because every view lookup there goes through it.
        rootView = inflater.inflate(R.layout.activity_cross_video_player, container, false);
        // Keeps the display awake while this page is shown; onDestroyView clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //Initiate Views
        initViews();
        // Any earlier listener is removed first so that received BLE data is delivered to this
        // fragment.
        mBluetoothLeService.removeFileListLisner();
        mBluetoothLeService.setFileListLisner(this);
        isAnotherPage = true;

        videoFilename = filename;
        context = getActivity();
        // "1" matches the switch's initial unchecked state.
        TOGGLE_CLOCK = "1";
        serviceRegister = false;
        isbackpressed = false;
        isRegisterReceiver = false;

        handler = new Handler();

        // Each remote-panel button writes one fixed command to TX. Without a TX characteristic it
        // only shows a toast and sends nothing.
        backward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = "video;backward";

                BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);

                if (characteristic == null) {
                    Toast.makeText(getActivity(), "Device is not connected", Toast.LENGTH_SHORT).show();
                } else {
                    // The String overload here and the byte-array form used by the toggles both
                    // put the same command text into the value.
                    characteristic.setValue(msg);
                    mBluetoothLeService.writeCharacteristic(characteristic);
                }

            }
        });

        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = "video;forward";

                BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);

                if (characteristic == null) {
                    Toast.makeText(getActivity(), "Device is not connected", Toast.LENGTH_SHORT).show();
                } else {
                    characteristic.setValue(msg);
                    mBluetoothLeService.writeCharacteristic(characteristic);
                }

            }
        });

        // One button alternates pause and play. The first click sends "video;pause" and shows the
        // play icon, the next sends "video;play". displayData also sets isPressed, so a pause that
        // comes from the remote makes the next click send play.
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String msg;

                if (!isPressed) {
                    pause.setImageResource(R.drawable.ios_play);
                    msg = "video;pause";
                    isPressed = true;
                } else {
                    pause.setImageResource(R.drawable.ios_pause);
                    msg = "video;play";
                    isPressed = false;
                }

                BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);

                if (characteristic == null) {
                    Toast.makeText(getActivity(), "Device is not connected", Toast.LENGTH_SHORT).show();
                } else {
                    characteristic.setValue(msg.getBytes());
                    mBluetoothLeService.writeCharacteristic(characteristic);
                }

            }
        });

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = "video;stop";

                BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);

                if (characteristic == null) {
                    Toast.makeText(getActivity(), "Device is not connected", Toast.LENGTH_SHORT).show();
                } else {
                    characteristic.setValue(msg);
                    mBluetoothLeService.writeCharacteristic(characteristic);
                }

            }
        });

        // Sends "OpenWebView" through sendMessage and logs the click; any exception is logged here
        // instead of propagating.
        openFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    sendMessage("OpenWebView");
                    Log.e("ClickedOnOpen", ":OpenwebView");
                } catch (Exception e) {
                    Log.e("Error", ":" + e.getMessage());
                }

            }
        });

        // Switching on sends "toggle;0", shows the video layout and tries to start local playback.
        // Switching off sends "toggle;1" and shows the remote panel again. setChecked(false)
        // elsewhere reaches this listener only when the switch was on, so the stop and hide
        // actions send "toggle;1" this way.
        switchAB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isSelected) {
                if (isSelected) {
                    TOGGLE_CLOCK = "0";
                    sendMessage("toggle;0");

                    playPauseLayout.setVisibility(View.GONE);
                    videoLayout.setVisibility(View.VISIBLE);

                    playVideoFile();
                } else {
                    TOGGLE_CLOCK = "1";
                    sendMessage("toggle;1");

                    videoLayout.setVisibility(View.GONE);
                    playPauseLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Same pause/play alternation as the remote panel, but it also pauses or starts the local
        // VideoView. Resuming calls updateSeekBar because the once-a-second progress loop ends by
        // itself whenever playback is paused.
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg;

                if (!isVideoPressed) {
                    mPlay.setImageResource(R.drawable.play_icon);
                    msg = "video;pause";
                    videoView.pause();
                    isVideoPressed = true;
                } else {
                    mPlay.setImageResource(R.drawable.pause_icon);
                    msg = "video;play";
                    videoView.start();
                    isVideoPressed = false;
                    updateSeekBar();
                }

                BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);

                if (characteristic == null) {
                    Toast.makeText(getActivity(), "Device is not connected", Toast.LENGTH_SHORT).show();
                } else {
                    characteristic.setValue(msg.getBytes());
                    mBluetoothLeService.writeCharacteristic(characteristic);
                }

            }
        });

        // The seek bar's maximum is set to the duration in milliseconds, so progress values,
        // seekTo positions and getCurrentPosition all use the same unit. The progress loop starts
        // one second after preparation.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                seekBar.setMax(videoView.getDuration());
                seekBar.postDelayed(onEverySecond, 1000);
            }
        });

        // Returning true consumes every touch, so the VideoView's own touch handling never runs; a
        // press only makes the seek bar focusable.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    seekBar.setFocusable(true);
                }
                return true;
            }
        });

        mbackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The seek is posted to the main looper. Because this click already runs there,
                // the seek happens after this handler returns, which is after the BLE write below.
                // Example: at 12000 ms it seeks to 7000 and sets progress to 7000, then restarts
                // the progress loop.
                Handler handler = new Handler(Looper.getMainLooper());

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        int backwardTime = videoView.getCurrentPosition();

                        videoView.seekTo(backwardTime - 5000);    //seekTo() takes milliseconds
                        seekBar.setProgress(backwardTime - 5000);
                        seekBar.postDelayed(onEverySecond, 1000);

                    }
                });


                String msg = "video;backward";

                BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);

                if (characteristic == null) {
                    Toast.makeText(getActivity(), "Device is not connected", Toast.LENGTH_SHORT).show();
                } else {
                    characteristic.setValue(msg);
                    mBluetoothLeService.writeCharacteristic(characteristic);
                }

            }
        });

        // Jumps 5000 ms ahead the same deferred way, for example from 7000 to 12000. Unlike
        // backward it does not re-post the progress loop.
        mforward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Handler handler = new Handler(Looper.getMainLooper());

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        int forwardTime = videoView.getCurrentPosition();

                        videoView.seekTo(forwardTime + 5000);    //seekTo() takes milliseconds
                        seekBar.setProgress(forwardTime + 5000);

                    }
                });

                String msg = "video;forward";

                BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);

                if (characteristic == null) {
                    Toast.makeText(getActivity(), "Device is not connected", Toast.LENGTH_SHORT).show();
                } else {
                    characteristic.setValue(msg);
                    mBluetoothLeService.writeCharacteristic(characteristic);
                }

            }
        });

        // Ends local playback and returns to the remote panel. Unchecking the switch runs its
        // listener, so when the switch was on, "toggle;1" is written before the "video;stop"
        // below.
        mStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String msg = "video;stop";

                videoView.stopPlayback();
                videoTabInclude.setVisibility(View.VISIBLE);
                videoHeaderInclude.setVisibility(View.GONE);
                playPauseLayout.setVisibility(View.VISIBLE);
                videoLayout.setVisibility(View.GONE);

                switchAB.setChecked(false);

                BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);

                if (characteristic == null) {
                    Toast.makeText(getActivity(), "Device is not connected", Toast.LENGTH_SHORT).show();
                } else {
                    characteristic.setValue(msg);
                    mBluetoothLeService.writeCharacteristic(characteristic);
                }

            }
        });

        // Pauses instead of stopping and sends no video command. The only message is "toggle;1",
        // sent by the switch listener if the switch was on.
        hideVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                videoView.pause();
                videoTabInclude.setVisibility(View.VISIBLE);
                videoHeaderInclude.setVisibility(View.GONE);

                switchAB.setChecked(false);

                playPauseLayout.setVisibility(View.VISIBLE);
                videoLayout.setVisibility(View.GONE);

            }
        });

        // This fragment handles seek bar changes; only onProgressChanged does any work.
        seekBar.setOnSeekBarChangeListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // onCreateView sets both again when the page is shown again
        mBluetoothLeService.removeFileListLisner();
        // Once this page's view is gone, the screen can time out again.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroyView();
    }

    /**
     * Creates fresh receive buffers and binds every view field to rootView. Note that mPlay is
     * bound to the id "pause", while the remote panel's pause field uses "pauseVideo".
     */
    private void initViews() {
        getStringValue = new StringBuilder();
        outputStream = new ByteArrayOutputStream();

        backward = (ImageView) rootView.findViewById(R.id.backwardVideo);
        forward = (ImageView) rootView.findViewById(R.id.forwardVideo);
        pause = (ImageView) rootView.findViewById(R.id.pauseVideo);
        stop = (ImageView) rootView.findViewById(R.id.stopVideo);

        openFiles = (ImageView) rootView.findViewById(R.id.openFiles);
        switchAB = (SwitchCompat) rootView.findViewById(R.id.switchAB);
        playPauseLayout = (RelativeLayout) rootView.findViewById(R.id.playPauseLayout);
        videoLayout = (LinearLayout) rootView.findViewById(R.id.videoLayout);
        videoView = (VideoView) rootView.findViewById(R.id.videoView);
        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);

        mPlay = (ImageView) rootView.findViewById(R.id.pause);
        mStop = (ImageView) rootView.findViewById(R.id.stop);
        mbackward = (ImageView) rootView.findViewById(R.id.backward);
        mforward = (ImageView) rootView.findViewById(R.id.forward);

        videoHeaderInclude = (LinearLayout) rootView.findViewById(R.id.videoHeaderInclude);
        videoTabInclude = (LinearLayout) rootView.findViewById(R.id.videoTabInclude);
        hideVideo = (ImageView) rootView.findViewById(R.id.hideVideo);
    }

    /**
     * check if the video is available on the directory. Play the video
     */
    private void playVideoFile() {

        // Three folders under external storage are checked in order: presentation, Download, then
        // Bluetooth. The first folder holding the file is used. If none has it, nothing happens:
        // the video layout stays visible with no playback and no message is sent.
        File videoFile = new File(Environment.getExternalStorageDirectory().getPath() + "/presentation/" + videoFilename);

        if (videoFile.exists()) {

            Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/presentation/" + videoFilename);
            videoView.setVideoURI(uri);
            videoView.requestFocus();
            videoView.start();

            mPlay.setImageResource(R.drawable.pause_icon);

            videoTabInclude.setVisibility(View.GONE);
            videoHeaderInclude.setVisibility(View.VISIBLE);

            // Tells the other side to start playing as well, so both players begin together.
            sendMessage("video;play");

        } else {

            File videoFile2 = new File(Environment.getExternalStorageDirectory().getPath() + "/Download/" + videoFilename);

            if (videoFile2.exists()) {
                Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/Download/" + videoFilename);
                videoView.setVideoURI(uri);
                videoView.requestFocus();
                videoView.start();

                mPlay.setImageResource(R.drawable.pause_icon);

                videoTabInclude.setVisibility(View.GONE);
                videoHeaderInclude.setVisibility(View.VISIBLE);

                sendMessage("video;play");
            } else {

                File videoFile3 = new File(Environment.getExternalStorageDirectory().getPath() + "/Bluetooth/" + videoFilename);

                if (videoFile3.exists()) {
                    Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/Bluetooth/" + videoFilename);
                    videoView.setVideoURI(uri);
                    videoView.requestFocus();
                    videoView.start();

                    mPlay.setImageResource(R.drawable.pause_icon);

                    videoTabInclude.setVisibility(View.GONE);
                    videoHeaderInclude.setVisibility(View.VISIBLE);

                    sendMessage("video;play");
                }
            }
        }

    }

    /**
     *  call when seek bar change the progress
     * @param seekBar
     * @param progress
     * @param fromUser
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only a drag by the user seeks and sends a message. Progress set by code, such as the
        // progress loop or a received c_time, arrives with fromUser false and so is not echoed
        // back. The time is sent in whole seconds by integer division: 65432 ms becomes
        // "c_time;65".
        if (fromUser) {
            videoView.seekTo(progress);
            sendMessage("c_time;" + progress / 1000);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /*
       This method is called periodically by every second
       */
    private final Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {

            if (videoView.isPlaying()) {

                seekBar.setProgress(videoView.getCurrentPosition());

                seekBar.postDelayed(onEverySecond, 1000);

            }
        }
    };

    /**
     * Update the seek bar progress
     */
    public void updateSeekBar() {
        // Updates the bar at once, then hands over to the loop one second later.
        seekBar.setProgress(videoView.getCurrentPosition());
        seekBar.postDelayed(onEverySecond, 1000);
    }

    /**
     * The work is moved onto the UI thread because displayData changes views and the player.
     */
    @Override
    public void onDataReceivedBle(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bleDataReceived(characteristic);
            }
        });

    }

    /**
     * Received The Ble Data From server
     * @param characteristic
     */
    private void bleDataReceived(final BluetoothGattCharacteristic characteristic) {

        // Logs the value as text before it is parsed.
        byte[] bytes = characteristic.getValue();
        Log.e("Value", ":" + new String(bytes));
        displayData(bytes);
    }

    /**
     * Apply the received data to the video player and other UI components
     * @param byteArray
     */
    private void displayData(final byte[] byteArray) {

        // Dispatch is by substring. Anything containing "video" is tested first, then anything
        // containing "c_time;", and all else is buffered. The field after the first ';' selects
        // the action without regard to case, so "video;Pause" pauses. Messages with fewer than two
        // fields and unknown actions change nothing.
        if (byteArray != null) {

            final String receivedData = new String(byteArray);
            Log.e("Received Data on video", receivedData);

            if (receivedData.contains("video")) {

                String[] arr_data = receivedData.split(";");
                if (arr_data.length < 2) {
                    return;
                }
                // Both toggle flags are set to paused, so the next click on either play/pause
                // button sends "video;play".
                if (arr_data[1].equalsIgnoreCase("pause")) {
                    videoView.pause();
                    mPlay.setImageResource(R.drawable.play_icon);
                    pause.setImageResource(R.drawable.ios_play);
                    isVideoPressed = true;
                    isPressed = true;
                } else if (arr_data[1].equalsIgnoreCase("play")) {
                    mPlay.setImageResource(R.drawable.pause_icon);
                    pause.setImageResource(R.drawable.ios_pause);
                    videoView.start();
                    isVideoPressed = false;
                    isPressed = false;
                } else if (arr_data[1].equalsIgnoreCase("reset")) {
                    videoView.seekTo(0);
                    seekBar.setProgress(0);
                } else if (arr_data[1].equalsIgnoreCase("stop") || arr_data[1].equalsIgnoreCase("dismiss")) {

                    videoView.stopPlayback();
                    videoTabInclude.setVisibility(View.VISIBLE);
                    videoHeaderInclude.setVisibility(View.GONE);
                    playPauseLayout.setVisibility(View.VISIBLE);
                    videoLayout.setVisibility(View.GONE);

                    switchAB.setChecked(false);

                } else if (arr_data[1].equalsIgnoreCase("forward")) {

                    // This already runs on the UI thread through runOnUiThread; posting delays the
                    // seek until the current message has been handled. Example: at 3000 ms it
                    // seeks to 8000.
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    int forwardTime = videoView.getCurrentPosition();
                                    videoView.seekTo(forwardTime + 5000);    //seekTo() takes milliseconds
                                    seekBar.setProgress(forwardTime + 5000);
                                }
                            }
                    );

                } else if (arr_data[1].equalsIgnoreCase("backward")) {
                    // Mirrors the local backward button: 5000 ms back, then restarts the progress
                    // loop.
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    int backwardTime = videoView.getCurrentPosition();
                                    videoView.seekTo(backwardTime - 5000);    //seekTo() takes milliseconds
                                    seekBar.setProgress(backwardTime - 5000);
                                    seekBar.postDelayed(onEverySecond, 1000);

                                }
                            }
                    );
                }
            } else if (receivedData.contains("c_time;")) {

                // The received value is in seconds and is turned into milliseconds for the player:
                // "c_time;65" seeks to 65000. A field that is not a number is logged and ignored.
                String[] arr_data = receivedData.split(";");
                if (arr_data.length < 2) {
                    return;
                }
                final int currentPlayBackTime;
                try {
                    currentPlayBackTime = (Integer.parseInt(arr_data[1])) * 1000;
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Invalid playback time: " + arr_data[1]);
                    return;
                }

                Handler handler = new Handler(Looper.getMainLooper());

                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                videoView.seekTo(currentPlayBackTime);
                                seekBar.setProgress(currentPlayBackTime);
                            }
                        }
                );

            } else {
                // Leftover messages are appended to both buffers. They grow until initViews
                // replaces them.
                getStringValue.append(receivedData);

                try {
                    outputStream.write(byteArray);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Send Message to Server
     *
     * @param data
     */

    public void sendMessage(String data) {

        // Uses the same TX lookup as the buttons. An exception thrown by the write is printed and
        // dropped, so a failed send does not crash the UI callback that called it.
        BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
        if (characteristic == null) {
            Toast.makeText(getActivity(), "Device is not connected", Toast.LENGTH_SHORT).show();
        } else {
            try {

                Log.e("Sending Message", ":" + data);
                characteristic.setValue(data);
                mBluetoothLeService.writeCharacteristic(characteristic);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
