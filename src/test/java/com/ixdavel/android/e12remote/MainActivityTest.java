package com.ixdavel.android.e12remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdavel.android.e12remote.fragments.FileListingFragment;
import com.ixdavel.android.e12remote.presentationController.ScreenSlideActivity;
import com.valvotix.blereceiver.RBLService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.DisplayDevice;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * One-element result arrays, matching the single permission each request in these tests
     * carries.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};
    /**
     * Set only by ready, so it stays null in tests that build the activity with start alone.
     */
    private DisplayDevice display;

    /**
     * Radio state goes to Host before the activity is built, because setup() runs create through
     * resume against whatever the host reports at that moment.
     */
    private static MainActivity start(boolean bluetooth, boolean gps) {
        Host.radios(bluetooth, gps);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Posted work such as connection callbacks and dialog dismissals only takes effect after this
     * drains the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A scan counts as running while at least one callback is registered with the shadow LE
     * scanner, so this turns false again once the activity stops scanning.
     */
    private static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    private MainActivity ready() {
        Host.grantAll();
        Host.bindable(RBLService.class);
        display = new DisplayDevice("Display", "00:11:22:33:44:55");
        return start(true, true);
    }

    /**
     * Advertising alone only queues the discovery; the idle lets the connection finish before the
     * test continues.
     */
    private MainActivity connected() {
        MainActivity activity = ready();
        display.advertise();
        idle();
        return activity;
    }

    @Test
    public void asksForLocationThenStorageThenScans() {
        // Nothing is granted here, so the activity's first request must be for fine location and
        // no scan may start yet.
        MainActivity activity = start(true, true);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(FINE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(scanning());

        // The grant goes to the shadow application before the result is delivered, so a later
        // permission check in the activity agrees with the GRANTED array.
        shadowOf(activity.getApplication()).grantPermissions(FINE);
        activity.onRequestPermissionsResult(9001, new String[]{FINE}, GRANTED);
        assertEquals(WRITE, shadow.getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        activity.onRequestPermissionsResult(9003, new String[]{WRITE}, GRANTED);
        assertEquals("Scanning...", activity.getSupportActionBar().getSubtitle());
        assertTrue(scanning());
    }

    @Test
    public void deniedPermissionIsAskedAgainAndNeverAskAgainLeadsToSettingsDialog() {
        MainActivity activity = start(true, true);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // With a rationale still allowed, a denial must lead to a fresh request and no dialog;
        // with it turned off, the same denial is treated as final.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        activity.onRequestPermissionsResult(9001, new String[]{FINE}, DENIED);
        // assertNotSame shows a new request object was recorded rather than the first one
        // remaining the latest.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, false);
        activity.onRequestPermissionsResult(9001, new String[]{FINE}, DENIED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Location Permission"));
        // The negative button of the settings dialog is expected to close the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        shadowOf(activity.getApplication()).grantPermissions(FINE);
        // No rationale is set for storage, so a storage denial on a fresh activity (location
        // already granted) must bring up the storage version of the dialog.
        MainActivity again = start(true, true);
        again.onRequestPermissionsResult(9003, new String[]{WRITE}, DENIED);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Storage Permission"));
    }

    @Test
    public void bluetoothOffAsksToEnableCancelClosesOkScans() {
        Host.grantAll();
        MainActivity closed = start(false, true);
        ShadowActivity.IntentForResult request = shadowOf(closed).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The enable request must go out for a result with request code 2; cancelling it finishes
        // the activity.
        assertEquals(2, request.requestCode);
        shadowOf(closed).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(closed.isFinishing());

        MainActivity activity = start(false, true);
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertFalse(scanning());
        // Bluetooth is switched on before the OK result arrives, as it would be after the user
        // agreed, so the activity finds the adapter enabled.
        Host.radios(true, true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("Scanning...", activity.getSupportActionBar().getSubtitle());
        assertTrue(scanning());
    }

    /** GPS off: the location settings request goes to Play services, which the host lacks, so it never answers. */
    @Test
    public void gpsOffAsksPlayServicesAndDoesNotScan() throws InterruptedException {
        Host.grantAll();
        MainActivity activity = start(false, false);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Bluetooth is now on but GPS stays off, so the only thing blocking a scan is the location
        // settings check.
        Host.radios(true, false);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        // Play services checks itself on its own thread, then reports to the main looper.
        for (int i = 0; i < 250 && (ShadowLog.getLogsForTag("GooglePlayServicesUtil").isEmpty() || Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("GAC_Executor") && t.getState() != Thread.State.WAITING && t.getState() != Thread.State.TIMED_WAITING)); i++) {
            // Waits at most 250 × 20 ms = 5 s for the Play services log entry and for no
            // GAC_Executor thread to be running.
            Thread.sleep(20);
        }
        idle();
        assertFalse(ShadowLog.getLogsForTag("GooglePlayServicesUtil").isEmpty());
        // No subtitle and no scan show that the unanswered location check left the activity
        // waiting.
        assertNull(activity.getSupportActionBar().getSubtitle());
        assertFalse(scanning());
    }

    @Test
    public void connectsToAdvertisedDisplay() {
        MainActivity activity = ready();
        display.advertise();
        // Running only the first posted task lets the test see the progress dialog before the
        // connection completes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(bar.isShowing());
        assertEquals("Connecting to device. Please wait...", shadowOf(bar).getMessage());

        idle();
        assertFalse(bar.isShowing());
        assertEquals("Connected to Display", activity.getSupportActionBar().getSubtitle());
        // The display reports notifying once the app has enabled notifications on its
        // characteristic.
        assertTrue(display.isNotifying());
        assertFalse(scanning());
    }

    @Test
    public void appBindsTheServiceForACaller() {
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        AppController.getInstance().startService(connection);
        // startService is expected to bind the caller's own connection, which the shadow
        // application records.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(connection));
    }

    @Test
    public void lostLinkUnbindsClosesAndScansAgain() {
        MainActivity activity = connected();
        // The first GATT opened to the display, kept so its closing can be checked after the drop.
        BluetoothGatt gatt = shadowOf(display.device).getBluetoothGatts().get(0);
        final List<String> subtitles = new ArrayList<>();
        // The subtitle view is found by its current text; the watcher then records each later text
        // in order, so both states passed through are checked, not only the last.
        find(activity.getWindow().getDecorView(), "Connected to Display").addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                subtitles.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        display.drop();
        idle();
        assertEquals(Arrays.asList("Disconnected", "Scanning..."), subtitles);
        // Exactly one service connection must be unbound when the link is lost.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(scanning());

        // After the rescan, a fresh advertisement must lead to a new connection.
        display.advertise();
        idle();
        assertEquals("Connected to Display", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void displaySwitchesMode() {
        MainActivity activity = connected();
        // As asserted, "MD2CE3" starts ScreenSlideActivity and "SD2ED3" puts FileListingFragment
        // in the container.
        display.send("MD2CE3");
        idle();
        assertEquals(ScreenSlideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        display.send("SD2ED3");
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FileListingFragment);
    }

    /**
     * Depth-first search returning the first TextView whose text equals the given string exactly,
     * or null; for a view that is not a ViewGroup the loop ends at once.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
