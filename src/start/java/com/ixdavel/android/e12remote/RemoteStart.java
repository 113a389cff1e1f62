/*
 * Drives the app from its main activity in one Robolectric test, acting for the user through
 * script lines and printing what the screen shows after each step. run() prepares the host and
 * display, launches MainActivity, and then loops: the display advances its script, and step()
 * drains the main looper and launches any started activities. The loop ends when the script
 * reports done or the time runs out. act() carries out the user actions the script asks for, and
 * print() drops repeated screen lines and keeps the last one for act() to check.
 */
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
import android.webkit.WebView;
import android.widget.ListView;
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
    /**
     * Every activity launched so far, in order; the list only grows, and its last entry is treated
     * as the top.
     */
    private final List<AppCompatActivity> activities = new ArrayList<>();
    /**
     * The last screen line printed; "see" actions match against it.
     */
    private String shown = "";
    private DisplayDevice display;

    @Test
    public void run() throws Exception {
        Host.grantAll();
        Host.radios(true, true);
        Host.bindable(RBLService.class);
        display = new DisplayDevice(System.getProperty("display", "Display"), "00:11:22:33:44:55");
        display.out = System.out;
        // The display passes each script action meant for the remote to act().
        display.other = this::act;
        String folder = System.getProperty("server");
        // A document server runs only when -Dserver names a folder, on -Dport or on port 0 when
        // that is unset; its URL goes to the display under the key "server".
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
        // The run lasts -Dseconds, 20 by default, and polls every 50 ms of wall time.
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

    /** A person's action on the remote, from a "do ACTION" script line: true once it is done. "tap NAME" taps the
     *  list row NAME, "press TEXT" a dialog's button, "click ID" the view of that id, "see TEXT" waits for TEXT on the
     *  screen line; "senddeck": the display sends the file named by -Ddeck in chunks, then "ZIP". */
    private boolean act(String action) {
        AppCompatActivity top = activities.get(activities.size() - 1);
        // The text after the first space; for "senddeck", which has no space, indexOf gives -1 and
        // arg is the whole action, which that branch does not use.
        final String arg = action.substring(action.indexOf(' ') + 1);
        if (action.startsWith("see ")) {
            // Only what step() last printed counts, so text that appeared and changed again
            // between steps is not seen.
            return shown.contains(arg);
        } else if (action.startsWith("tap ")) {
            // Finds the first shown list holding a row equal to NAME; the click is passed with no
            // row view and an id of 0.
            ListView list = (ListView) find(top.getWindow().getDecorView(), v -> v instanceof ListView && row((ListView) v, arg) >= 0);
            return list != null && list.performItemClick(null, row(list, arg), 0);
        } else if (action.startsWith("press ") || action.startsWith("click ")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // For click, the id name is looked up in the app's package; for press, only the text
            // views of the latest dialog, while it shows, are searched for an exact match. A false
            // result means nothing matched, so the action is not done yet.
            View view = action.startsWith("click ") ? top.findViewById(top.getResources().getIdentifier(arg, "id", top.getPackageName()))
                    : dialog == null || !dialog.isShowing() ? null
                    : find(dialog.getWindow().getDecorView(), v -> v instanceof TextView && arg.equals(((TextView) v).getText().toString()));
            if (view != null) {
                view.performClick();
            }
            return view != null;
        } else if (action.equals("senddeck")) {
            try {
                byte[] deck = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getProperty("deck")));
                // Sends 20-byte chunks with a shorter last one: a 45-byte file goes out as 20, 20
                // and 5 bytes.
                for (int at = 0; at < deck.length; at += 20) {
                    display.send(java.util.Arrays.copyOfRange(deck, at, Math.min(at + 20, deck.length)));
                }
            } catch (java.io.IOException e) {
                // An unreadable deck file ends the run instead of being retried.
                throw new IllegalStateException(e);
            }
            display.send("ZIP");
            return true;
        }
        throw new IllegalArgumentException("no such action: " + action);
    }

    /**
     * Index of the first item whose text is exactly name, or -1; a null item reads as "null".
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(String.valueOf(list.getItemAtPosition(i)))) {
                return i;
            }
        }
        return -1;
    }

    /** The first shown view that passes the test. */
    private static View find(View view, java.util.function.Predicate<View> test) {
        // A view that is not shown, whether itself or through a hidden ancestor, is skipped with
        // all its children; the rest is searched depth first, parent before children.
        if (!view.isShown()) {
            return null;
        } else if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs what is due on the main looper, launches started activities, prints what changed. */
    private void step() {
        // Advances the main looper's clock by 50 ms, running what comes due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        AppCompatActivity top = activities.get(activities.size() - 1);
        Intent next;
        // Each started activity becomes the new top, and its own started intents are then checked
        // in the same loop.
        while ((next = shadowOf(top).getNextStartedActivity()) != null) {
            // Intents naming no component are printed and not launched.
            if (next.getComponent() == null) {
                print("started outside the app: " + next.getAction());
                continue;
            }
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                top = (AppCompatActivity) Robolectric.buildActivity(cls, next).setup().get();
                activities.add(top);
                // Lets the new activity's posted startup work run before the next intent is
                // checked.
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
        // Rows come from the first shown list that has any rows; empty lists are passed over.
        View list = find(top.getWindow().getDecorView(), v -> v instanceof ListView && ((ListView) v).getCount() > 0);
        for (int i = 0; list != null && i < ((ListView) list).getCount(); i++) {
            screen.append(i == 0 ? " | rows: " : ", ").append(((ListView) list).getItemAtPosition(i));
        }
        View web = find(top.getWindow().getDecorView(), v -> v instanceof WebView);
        if (web != null) {
            screen.append(" | page: ").append(((WebView) web).getUrl());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append(" | dialog: ").append(Host.texts(dialog.getWindow().getDecorView()));
        }
        print(screen.toString());
        // Reset after printing, so the same toast is not printed again on every later step.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    private void print(String line) {
        // Unchanged lines are not printed again, so the output lists only changes.
        if (!line.equals(shown)) {
            System.out.println(line);
            shown = line;
        }
    }
}
