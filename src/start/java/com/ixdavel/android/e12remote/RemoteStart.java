package com.ixdavel.android.e12remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import com.valvotix.blereceiver.RBLService;

import standin.DisplayDevice;
import standin.DocumentServer;
import standin.Host;

/**
 * The remote's start under Robolectric, its host. The launcher does the host's part: permissions granted,
 * Bluetooth and GPS on, activities that the app starts are launched, and the stand-in display plays the
 * script named by -Dscript (its name by -Ddisplay). It prints the screen, subtitle, dialogs, toasts and
 * each value the remote writes.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteStart {
    private final List<AppCompatActivity> activities = new ArrayList<>();
    private String shown = "";

    @Test
    public void run() throws Exception {
        Host.grantAll();
        Host.radios(true, true);
        Host.bindable(RBLService.class);
        DisplayDevice display = new DisplayDevice(System.getProperty("display", "Display"), "00:11:22:33:44:55");
        display.out = System.out;
        display.other = this::act;
        String folder = System.getProperty("server");
        DocumentServer server = folder == null ? null : new DocumentServer(new java.io.File(folder), Integer.getInteger("port", 0));
        if (server != null) {
            System.out.println("document server: " + server.url());
            display.values.put("server", server.url());
        }
        String script = System.getProperty("script");
        if (script != null) {
            display.loadScript(script);
        }
        activities.add(Robolectric.buildActivity(MainActivity.class).setup().get());
        step();
        display.advertise();
        long until = System.currentTimeMillis() + Long.getLong("seconds", 20) * 1000;
        boolean done = false;
        while (System.currentTimeMillis() < until && !done) {
            done = display.pump();
            step();
            Thread.sleep(50);
        }
        step();
        System.out.println(done ? "script done" : "script stopped waiting: " + display.written);
        if (server != null) {
            server.stop();
        }
    }

    /** A person's action on the remote, from a "do ACTION" script line: true once it is done. */
    private boolean act(String action) {
        throw new IllegalArgumentException("no such action: " + action);
    }

    /** Runs what is due on the main looper, launches started activities, prints what changed. */
    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        AppCompatActivity top = activities.get(activities.size() - 1);
        Intent next;
        while ((next = shadowOf(top).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                print("started outside the app: " + next.getAction());
                continue;
            }
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                top = (AppCompatActivity) Robolectric.buildActivity(cls, next).setup().get();
                activities.add(top);
                shadowOf(Looper.getMainLooper()).idle();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        StringBuilder screen = new StringBuilder("screen: " + top.getClass().getSimpleName());
        for (Fragment f : top.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isVisible()) {
                screen.append(" / ").append(f.getClass().getSimpleName());
            }
        }
        if (top.getSupportActionBar() != null) {
            screen.append(" | title: ").append(top.getSupportActionBar().getTitle())
                    .append(" | subtitle: ").append(top.getSupportActionBar().getSubtitle());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append(" | dialog: ").append(texts(dialog.getWindow().getDecorView()));
        }
        print(screen.toString());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    private void print(String line) {
        if (!line.equals(shown)) {
            System.out.println(line);
            shown = line;
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return view.isShown() && text.length() > 0 ? "[" + text + "]" : "";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
