/*
 * Plays a video file in a VideoView with play/pause, five-second skips and a seek bar, and keeps
 * it in step with a remote that sends and receives the same commands. Local button presses send
 * "vid;..." strings through the host activity, which must implement VideoFragmentListner.
 * Broadcasts with the REC_DATA action run the same handlers with isReceivedFromRemote set, so
 * those handlers do not send the command back. Playback starts only once the fragment is both
 * resumed (isStarted) and visible to the user (isVisible). Hiding or stopping saves the position
 * in mCurrentPosition, pauses the player and unregisters the receiver.
 */
package com.ixdavel.android.e12remote.presentationController.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.ixdavel.android.e12remote.R;
import com.ixdavel.android.e12remote.presentationController.PresentationBLEModel;
import com.ixdavel.android.e12remote.presentationController.PresentationPlayerModel;
import com.ixdavel.android.e12remote.utility.Constants;
import com.ixdavel.android.e12remote.utility.Utilities;
import com.valvotix.CrossHtmlVideo.CustomRelativeView;
import com.valvotix.SharedPreferenceSession.SingletonSharedPreference;

import java.io.File;

/**
 * Android recreates fragments through the no-argument constructor, so the model constructors also
 * put the model in the arguments bundle for onCreateView to read back.
 */
@SuppressLint("ValidFragment")
public class VideoFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public static final String TAG = VideoFragment.class.getSimpleName();
    /**
     * Key under which onSaveInstanceState stores the playback position in milliseconds.
     */
    private static final String PLAYBACK_TIME = "play_time";
    /**
     * Broadcast action that DataReceiver listens for; the command string travels in the "data"
     * extra.
     */
    private static final String REC_DATA ="REC_DATA";
    /**
     * Arguments key for the serialized PresentationBLEModel.
     */
    private static final String MODEL = "model";
    private VideoView videoView;
    private ImageButton play;
    private ImageButton forward;
    private ImageButton backward;
    private SeekBar seekBar;
    private TextView startTime;
    private TextView endTime;
    private Utilities utils;
    private PresentationBLEModel presentationBLEModel;
    private PresentationPlayerModel presentationPlayerModel;
    /**
     * True from onResume until onStop; together with isVisible it decides whether startVideo may
     * run.
     */
    private boolean isStarted;

    /**
     * Last value passed to setUserVisibleHint.
     */
    private boolean isVisible;
    private DataReceiver dataReceiver;
    /**
     * Guards registerReceiver and the unregister calls so the receiver is never registered or
     * unregistered twice.
     */
    private boolean isRegistered;
    private IntentFilter intentFilter;
    /**
     * Set by DataReceiver just before it runs a handler; the handler clears it instead of sending
     * a message.
     */
    private boolean isReceivedFromRemote;
    /**
     * Play state used only when the "isDownloaded" preference is false, where the buttons track
     * state without driving the VideoView.
     */
    private boolean isPlaying;
    /**
     * Host activity, cast and stored in onAttach.
     */
    VideoFragmentListner mListner;
    private boolean dataDownloaded;
    /**
     * Position in milliseconds saved when the page is hidden or stopped; zero means start from the
     * beginning.
     */
    private int mCurrentPosition = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public VideoFragment() {
    }

    public VideoFragment(PresentationBLEModel presentationBLEModel) {
        // The field is set directly as well as through the arguments so startVideo can use it
        // without waiting for onCreateView.
        this.presentationBLEModel = presentationBLEModel;
        Bundle model = new Bundle();
        model.putSerializable(MODEL, presentationBLEModel);
        setArguments(model);

    }

    public VideoFragment(PresentationPlayerModel presentationPlayerModel) {
        // Wraps the player model in a BLE model, so the rest of the fragment works only with
        // presentationBLEModel.
        this(new PresentationBLEModel(presentationPlayerModel));
        this.presentationPlayerModel = presentationPlayerModel;

    }

    CustomRelativeView videoParentView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_video, container, false);
        // After recreation the field is null because the no-argument constructor ran, so the model
        // is read back from the arguments.
        if (presentationBLEModel == null) {
            presentationBLEModel = (PresentationBLEModel) getArguments().getSerializable(MODEL);
        }
        // Without this call onCreateOptionsMenu is never invoked and the done item does not
        // appear.
        setHasOptionsMenu(true);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        videoView = (VideoView) view.findViewById(R.id.videoView);
        play = (ImageButton) view.findViewById(R.id.play);
        forward = (ImageButton) view.findViewById(R.id.forward);
        backward = (ImageButton) view.findViewById(R.id.backward);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        startTime = (TextView) view.findViewById(R.id.startTime);
        endTime = (TextView) view.findViewById(R.id.endTime);

        play.setOnClickListener(this);
        forward.setOnClickListener(this);
        backward.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        utils = new Utilities();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The seek bar's maximum is the duration in milliseconds, so progress values are
                // playback positions that can go straight to seekTo.
                seekBar.setMax(videoView.getDuration());
                // Starts the once-per-second loop that moves the seek bar and the elapsed-time
                // label.
                seekBar.postDelayed(onEverySecond, 1000);
                endTime.setText(utils.milliSecondsToTimer(videoView.getDuration()));
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                play.setImageResource(R.drawable.ic_play_arrow);
                // At completion the elapsed label shows the full duration, and the icon returns to
                // play so the next press restarts.
                startTime.setText(utils.milliSecondsToTimer(videoView.getDuration()));
                updateSeekBar();
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        isStarted = true;
        if (isVisible) {
            // If the page became visible before onResume, setUserVisibleHint skipped startVideo,
            // so playback starts here.
            startVideo();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void startVideo() {
        // Registered before the file check, so remote commands are received even when the file is
        // missing.
        registerReceiver();
        // Needs presentationBLEModel, which either model constructor sets and onCreateView restores
        // from the arguments. A doc name of at least four characters is required; the last four are
        // cut off for the title, e.g. "intro.mp4" becomes "intro".
        Log.d(TAG, "startVideo:Check "+presentationBLEModel.getDocName().substring(0,presentationBLEModel.getDocName().length()-4) );
        // The check looks under BLE_DATA_PATH by doc name, while playback below uses the URI
        // parsed from the model's file path.
        if (fileExists(presentationBLEModel.getDocName())) {
            Log.d(TAG, "startVideo: fileExists");
            mListner.setTitleMessage(presentationBLEModel.getDocName().substring(0,presentationBLEModel.getDocName().length()-4));

            Uri uri = Uri.parse(presentationBLEModel.getFilepath());
            videoView.setVideoURI(uri);

            // A positive position is the one saved by saveStateAndHideMediaControl when the page
            // was last hidden or stopped, so playback resumes there. Zero starts from the beginning.
            if (mCurrentPosition > 0) {
                videoView.seekTo(mCurrentPosition);
                videoView.start();
                play.setImageResource(R.drawable.ic_pause);
            } else {
                // A fresh start leaves the button icon unchanged.
                videoView.start();

            }
        } else {
            Log.d(TAG, "startVideo: fileNotExists");
            mListner.setTitleMessage(presentationBLEModel.getDocName().substring(0,presentationBLEModel.getDocName().length()-4));

        }
    }

    /**
     * Appends docName as given to BLE_DATA_PATH, with no separator added, and reports whether that
     * path exists.
     */
    private boolean fileExists(String docName) {

        File fileObj = new File(Constants.BLE_DATA_PATH + docName);
        boolean fileExists = false;
        if (fileObj.exists()) {
            fileExists = true;
            Log.d(TAG, "fileExists: " + docName);
        }

        return fileExists;
    }

    /**
     * Registers a receiver for REC_DATA on the activity unless one is registered already. It is
     * kept in dataReceiver for unregistering.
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


    /**
     * Reposts itself only while the video is playing, so a pause ends the loop; onPrepared, the
     * start branch of pausePlayEvent and videoBackWard start it again.
     */
    private final Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {

            if (videoView.isPlaying()) {

                seekBar.setProgress(videoView.getCurrentPosition());
                seekBar.postDelayed(onEverySecond, 1000);
                startTime.setText(utils.milliSecondsToTimer(videoView.getCurrentPosition()));
            }


        }
    };

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads videoView, so it relies on onCreateView having already run.
        outState.putInt(PLAYBACK_TIME, videoView.getCurrentPosition());
    }

    private void pausePlayer() {

        videoView.pause();
    }

    boolean showing;

    private void toggleShowHideActionBar() {
        if (showing) {
            showing = false;
        } else {
            showing = true;
        }
    }

    @Override
    public void onStop() {
        // Clearing isStarted keeps a later visibility change from starting playback until the next
        // onResume. The shown page saves its position, so onResume plays on from there.
        isStarted = false;
        if (isVisible)
            saveStateAndHideMediaControl();
        // Pauses whether or not the page is visible; only a visible page saves its position first.
        pausePlayer();
        if (isRegistered) {
            getContext().unregisterReceiver(dataReceiver);
            isRegistered = false;
        }
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;

        // Becoming visible while resumed starts playback here; otherwise onResume starts it later.
        if (isVisible && isStarted) {
            startVideo();
        }

        if (!isVisibleToUser) {
            // Saves the position before pausing so a later startVideo resumes from it.
            saveStateAndHideMediaControl();

            Log.d(TAG, "setUserVisibleHint: screenIsNotShowing " + isVisibleToUser);
            if (getActivity() != null)
                pausePlayer();

            if (isRegistered) {
                getContext().unregisterReceiver(dataReceiver);
                isRegistered = false;
            }
        }
    }

    private void saveStateAndHideMediaControl() {
        // Pauses first when playing; the position is captured in both branches, e.g. a video
        // paused at 42000 ms stores 42000.
        if (videoView != null && videoView.isPlaying())
        {
            videoView.pause();
            mCurrentPosition = videoView.getCurrentPosition();
        }
        else if(videoView != null)
            mCurrentPosition = videoView.getCurrentPosition();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.video_player_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The done item only asks the host to close; no playback state is saved here.
            case R.id.done:
                mListner.finishActivity();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * sendVideoEvents receives "vid;ply", "vid;pus", "vid;fwd" or "vid;bwd"; setTitleMessage
     * receives the doc name without its last four characters.
     */
    public interface VideoFragmentListner{
        void sendVideoEvents(String msg);
        void setTitleMessage(String title);
        void finishActivity();
    }


    @Override
    public void onAttach(Context context) {
        // Throws ClassCastException if the host activity does not implement VideoFragmentListner.
        mListner = (VideoFragmentListner) context;
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backward:
                videoBackWard();
                break;
            case R.id.forward:
                videoForward();
                break;
            case R.id.play:
                // With "isDownloaded" true the VideoView itself is toggled; with it false only the
                // icon and isPlaying change and "ply" or "pus" is chosen from isPlaying.
                if (SingletonSharedPreference.getInstance(getActivity()).pickBooleanValue("isDownloaded"))
                    pausePlayEvent();
                else {
                    if (!isPlaying)
                        pausePlayEvents("ply");
                    else
                        pausePlayEvents("pus");
                }
                break;
        }
    }

    private void videoBackWard() {
        if (videoView != null) {
            // Posted to the main looper because the same method runs from DataReceiver as well as
            // from clicks.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int currentPosition = videoView.getCurrentPosition();
                    // Seeks back 5000 ms from the current position, e.g. 12000 becomes 7000; near
                    // the start the requested value is negative, e.g. 3000 gives -2000.
                    videoView.seekTo(currentPosition - 5000);
                    seekBar.setProgress(currentPosition - 5000);
                    seekBar.postDelayed(onEverySecond, 1000);
                }
            });
            // Only a local press is sent to the remote; a remote command just clears the flag.
            if (!isReceivedFromRemote) {
                sendMessageVideoPlayPause("vid;bwd");
            } else
                setReceivedFromRemoteBoolean(false);
        }
    }

    private void videoForward() {
        if (videoView != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int currentPosition = videoView.getCurrentPosition();
                    // Skips 5000 ms ahead, e.g. 7000 becomes 12000, updating the seek bar before
                    // the player.
                    int fdtime = currentPosition + 5000;
                    seekBar.setProgress(fdtime);
                    videoView.seekTo(fdtime);
                }
            });


            if (!isReceivedFromRemote) {
                sendMessageVideoPlayPause("vid;fwd");
            } else
                setReceivedFromRemoteBoolean(false);
        }
    }

    /**
     * Chooses from the player's real state, not from the command, so a remote "ply" or "pus" each
     * toggles whatever is current. Pausing sets the play icon and sends "vid;pus"; starting sets
     * the pause icon, syncs the seek bar, restarts the ticker and sends "vid;ply". A remote
     * command clears the flag instead of sending.
     */
    private void pausePlayEvent() {

        Log.d(TAG, "pausePlayEvent: ");
        if (videoView.isPlaying()) {
            play.setImageResource(R.drawable.ic_play_arrow);
            if (videoView != null)
                videoView.pause();

            if (!isReceivedFromRemote) {
                String message = "vid;pus";
                Log.d(TAG, "pausePlayEvent: message : " + message);
                sendMessageVideoPlayPause(message);
            } else
                setReceivedFromRemoteBoolean(false);
        } else {
            if (videoView != null) {
                play.setImageResource(R.drawable.ic_pause);
                videoView.start();
                updateSeekBar();
                seekBar.postDelayed(onEverySecond, 1000);
                if (!isReceivedFromRemote) {
                    String message = "vid;ply";
                    Log.d(TAG, "pausePlayEvent: message : " + message);
                    sendMessageVideoPlayPause(message);
                } else
                    setReceivedFromRemoteBoolean(false);
            }
        }
    }


    /**
     * All outgoing commands go through the host activity.
     */
    private void sendMessageVideoPlayPause(String message) {
        mListner.sendVideoEvents(message);

    }


    public void updateSeekBar() {
        // Progress is the raw position in milliseconds, matching the maximum set in onPrepared.
        seekBar.setProgress(videoView.getCurrentPosition());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by code, such as the ticker, arrives with fromUser false, so only a drag
        // seeks the player.
        if (fromUser) {
            videoView.seekTo(progress);
            startTime.setText(utils.milliSecondsToTimer(progress));
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Resyncs the bar with the player once the drag ends.
        updateSeekBar();
    }

    /**
     * Maps the position onto a 0 to 1000 scale and updates the elapsed label, returning the
     * position in milliseconds.
     */
    private int setProgress() {
        if (videoView == null) {
            return 0;
        }
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();

        if (seekBar != null) {
            // Skips the scaling when the duration is zero or negative, such as before the player
            // is prepared, avoiding division by zero.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                // Example: position 30000 ms of 120000 ms gives 1000 * 30000 / 120000 = 250.
                seekBar.setProgress((int)pos);
            }
        }

        if (startTime != null)
            startTime.setText(utils.milliSecondsToTimer(position));

        return position;
    }

    /**
     * Logs and shows a short toast with the given text.
     */
    public void doSomething(String s) {
        Log.d(TAG, "doSomething: " + s);
        Toast.makeText(getActivity(), "InVideoFrag. " + s, Toast.LENGTH_SHORT).show();
    }

    private void storeThisFragment(String s) {
        // Stores the given string in shared preferences under "where".
        SingletonSharedPreference.getInstance(getActivity()).storeStringValue("where", s);
    }

    /**
     * Treats any command containing "ck" as a relative seek; the text between the first and second
     * "ck" is a signed offset in milliseconds. Example: "xck-4000" splits to "x" and "-4000", so a
     * player at 10000 seeks to 6000. A trailing "ck" leaves one part and a non-integer offset is
     * logged; both return without seeking.
     */
    private void seekVideoToTime(String s) {
        Log.d(TAG, "seekVideoToTime: s " + s);
        if (s != null) {
            if (s.contains("ck")){
                Log.d(TAG,"seekVideoToTime: has data to seek");
                String[] parts = s.split("ck");
                if (parts.length < 2) {
                    return;
                }
                final int seekOffset;
                try {
                    seekOffset = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    Log.d(TAG, "seekVideoToTime: invalid seek value " + parts[1]);
                    return;
                }
                if (videoView != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int currentPosition = videoView.getCurrentPosition();
                            int sktime = currentPosition + seekOffset;
                            seekBar.setProgress(sktime);
                            videoView.seekTo(sktime);
                        }
                    });
                }
            }
        }
    }

    private class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Null data is ignored, and the remote flag is then left unchanged.
            String s = intent.getStringExtra("data");

            Log.d(TAG, "onReceive: " + s);
            if (s != null) {
                // Marks the next command as coming from the remote. The handlers then clear this
                // flag instead of sending a "vid;..." message, so a remote command is not echoed
                // back. A seek offset sends nothing, so the flag is cleared right after it.
                setReceivedFromRemoteBoolean(true);

                switch (s){
                    case "ply":
                        // The downloaded case toggles the real player; otherwise isPlaying is set
                        // to match the command before pausePlayEvents updates the icon.
                        if (SingletonSharedPreference.getInstance(getActivity()).pickBooleanValue("isDownloaded"))
                            pausePlayEvent();
                        else {
                            setIsPlaying(true);
                            pausePlayEvents("ply");
                        }
                        break;

                    case "pus":
                        if (SingletonSharedPreference.getInstance(getActivity()).pickBooleanValue("isDownloaded"))
                            pausePlayEvent();
                        else
                        {
                            setIsPlaying(false);
                            pausePlayEvents("pus");
                        }

                        break;

                    case "bwd":
                        videoBackWard();
                        break;

                    case "fwd":
                        videoForward();
                        break;

                    default:
                        // Any other string goes to the seek parser, which ignores text without a
                        // usable offset.
                        seekVideoToTime(s);
                        setReceivedFromRemoteBoolean(false);
                        break;
                }

            }
        }
    }

    private void setReceivedFromRemoteBoolean(boolean b) {
        isReceivedFromRemote =b;
    }

    /**
     * Matches "pus" or "ply" case-insensitively; any other string does nothing and leaves the
     * remote flag set. Both branches set isPlaying and the icon, and only a local press sends the
     * message.
     */
    private void pausePlayEvents(String pausePlay) {

        Log.d(TAG, "pausePlayEventsssssssss: ");
        if (pausePlay.equalsIgnoreCase("pus"))
        {
            if (!isReceivedFromRemote) {
                Log.d(TAG, "pausePlayEvents: ReceivedFromRemote");
                setIsPlaying(false);
                play.setImageResource(R.drawable.ic_play_arrow);
                String message = "vid;pus";
                Log.d(TAG, "pausePlayEvents: message : " + message);
                sendMessageVideoPlayPause(message);
            } else {
                Log.d(TAG, "pausePlayEvents: ReceivedFromRemote");
                setIsPlaying(false);
                play.setImageResource(R.drawable.ic_play_arrow);
                setReceivedFromRemoteBoolean(false);

            }
        }
        else if (pausePlay.equalsIgnoreCase("ply"))
        {
            if (!isReceivedFromRemote) {
                Log.d(TAG, "pausePlayEvents: NotReceivedFromRemote");
                setIsPlaying(true);
                play.setImageResource(R.drawable.ic_pause);
                String message = "vid;ply";
                Log.d(TAG, "pausePlayEvents: message : " + message);
                sendMessageVideoPlayPause(message);

            } else {
                Log.d(TAG, "pausePlayEvents: ReceivedFromRemote");
                setIsPlaying(true);
                play.setImageResource(R.drawable.ic_pause);
                setReceivedFromRemoteBoolean(false);

            }
        }
    }

    private void setIsPlaying(boolean b) {
        isPlaying =b;
    }
}
