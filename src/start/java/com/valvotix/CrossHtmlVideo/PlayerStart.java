package com.valvotix.CrossHtmlVideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import com.valvotix.BLEadvertise.GattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.Host;
import standin.RemoteDevice;

/**
 * The player's start under Robolectric, its host. The launcher does the host's part: Bluetooth on with multiple
 * advertisement, GattService bindable, the deck zip named by -Ddeck placed in the downloads folder the player reads,
 * the player launched on it, and the stand-in remote playing the script named by -Dscript. It prints what the web
 * view loads, dialogs and each value written and notified.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    private BTLEHtmlPlayerActivity top;
    private String shown = "";
    private int lastY;
    private int settledY;

    @Test
    public void run() throws Exception {
        Host.radios(true, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(true);
        Host.bindable(GattService.class);
        RemoteDevice remote = new RemoteDevice("00:11:22:33:44:66");
        remote.out = System.out;
        remote.other = this::act;
        if (System.getProperty("script") != null) {
            remote.loadScript(System.getProperty("script"));
        }
        File deck = new File(System.getProperty("deck", "stubs/host/deck.zip"));
        File zip = new File(Environment.getExternalStorageDirectory(), "base/cache/downloads/files/" + deck.getName());
        zip.getParentFile().mkdirs();
        Files.copy(deck.toPath(), zip.toPath());
        launch(new Intent(RuntimeEnvironment.getApplication(), BTLEHtmlPlayerActivity.class).putExtra("zipFileName", zip.getPath()));
        long until = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000;
        boolean done = false;
        while (System.currentTimeMillis() < until && !done) {
            if (remote.connect(GattService.server)) {
                System.out.println("remote connected");
            }
            done = remote.pump() && remote.isIdle();
            step();
            Thread.sleep(50);
        }
        step();
        System.out.println(done ? "script done" : "script stopped waiting");
    }

    /** A person's action on the player, from a "do ACTION" script line: "tap HREF" follows a link of the page,
     *  "scroll Y" drags the page to Y. */
    private boolean act(String action) {
        String arg = action.substring(action.indexOf(' ') + 1);
        CustomWebView web = top.webView;
        System.out.println("person: " + action);
        if (action.startsWith("tap ")) {
            String url = web.getUrl();
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url.substring(0, url.lastIndexOf('/') + 1) + arg);
        } else if (action.startsWith("scroll ")) {
            int y = Integer.parseInt(arg);
            boolean down = y > web.getScrollY();
            web.scrollTo(0, y);
            web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, down ? 400 : 100, 0));
            web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, down ? 100 : 400, 0));
        } else {
            throw new IllegalArgumentException("no such action: " + action);
        }
        return true;
    }

    /** Creates the activity with page loads that finish (as a web engine would), then brings it to the screen. */
    private void launch(Intent intent) {
        System.out.println("player started on " + intent.getStringExtra("zipFileName"));
        ActivityController<BTLEHtmlPlayerActivity> controller = Robolectric.buildActivity(BTLEHtmlPlayerActivity.class, intent).create();
        top = controller.get();
        shadowOf(top.webView).performSuccessfulPageLoadClientCallbacks();
        controller.start().postCreate(null).resume().visible();
    }

    /** Runs what is due on the main looper, launches started activities, prints what changed. */
    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent next;
        while ((next = shadowOf(top).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("started outside the app: " + next.getAction());
            } else {
                launch(next);
            }
        }
        int y = top.webView.getScrollY();
        settledY = y == lastY ? y : settledY;
        lastY = y;
        String line = "web view loads: " + shadowOf(top.webView).getLastLoadedUrl() + " | scrollY: " + settledY;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            line += " | dialog: " + Host.texts(dialog.getWindow().getDecorView());
        }
        if (!line.equals(shown)) {
            System.out.println(line);
            shown = line;
        }
    }
}
