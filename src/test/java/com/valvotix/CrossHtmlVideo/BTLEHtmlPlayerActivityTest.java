/*
 * Robolectric tests of BTLEHtmlPlayerActivity, which unpacks the deck named by its "zipFileName"
 * extra under external storage "presentation/" and shows it in its webView. It also advertises
 * through GattService and exchanges short text messages with a RemoteDevice. deck copies the stub
 * zip into the temporary storage, and open builds the activity step by step. connected then waits
 * until the remote is the player's mDevice. write sends one message and collects the notifications
 * until the expected last one appears. until and idle pump the main looper, with real sleeps so
 * work on other threads can finish.
 */
package com.valvotix.CrossHtmlVideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.valvotix.BLEadvertise.GattService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DisplayDevice;
import standin.Host;
import standin.RemoteDevice;

@RunWith(RobolectricTestRunner.class)
public class BTLEHtmlPlayerActivityTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private GattService gatt;
    private RemoteDevice remote;
    private String presentation;
    private ActivityController<BTLEHtmlPlayerActivity> controller;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        Host.radios(true, false);
        // GattService.server is a static field that the tests read directly, and tearDown ends the
        // service after each test.
        gatt = Host.bindable(GattService.class);
        remote = new RemoteDevice("00:11:22:33:44:66");
        // The file URL of the unpacked deck folder, which every expected page URL is built from.
        presentation = "file://" + Environment.getExternalStorageDirectory() + "/presentation/deck/";
    }

    @After
    public void tearDown() {
        gatt.onDestroy();
    }

    @Test
    public void advertisesTheRblServiceAndTheRemoteConnects() {
        BTLEHtmlPlayerActivity player = open(deck(""));
        // The advertisement carries DisplayDevice.SERVICE, and a connecting remote becomes
        // mDevice.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getServiceUuids().contains(new android.os.ParcelUuid(DisplayDevice.SERVICE)));
        assertTrue(remote.connect(GattService.server));
        until(() -> player.mDevice != null);
        assertEquals(remote.device, player.mDevice);
    }

    @Test
    public void bluetoothOffAsksToEnableItAndAdvertisesOnceOn() {
        Host.radios(false, false);
        BTLEHtmlPlayerActivity player = open(deck(""));
        // With the radio off, the player asks to turn Bluetooth on. A refusal starts no server;
        // acceptance after the radio is on lets the remote connect.
        Intent ask = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(player).receiveResult(ask, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(GattService.server);
        Host.radios(true, false);
        shadowOf(player).receiveResult(ask, Activity.RESULT_OK, null);
        idle();
        assertTrue(remote.connect(GattService.server));
    }

    @Test
    public void noMultipleAdvertisementShowsItsDialog() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(false);
        // The zip does not exist, so only the advertising check matters here. Its dialog's button
        // finishes the player and no server is started.
        BTLEHtmlPlayerActivity player = open(Environment.getExternalStorageDirectory() + "/none.zip");
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Return true if the multi advertisement is supported by the chipset",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(player.isFinishing());
        assertNull(GattService.server);
    }

    @Test
    public void advertisesAgainWhenThePersonComesBack() {
        BTLEHtmlPlayerActivity player = shown();
        controller.pause().stop();
        gatt.onDestroy(); // as the system ends the service that no client binds
        controller.restart().resume();
        remote = new RemoteDevice("00:11:22:33:44:66");
        connected(player);
        // The answer to "filename;" is the deck name padded with NUL to 15 characters:
        // "fname;deck" is 10 characters plus 5 NUL.
        assertEquals(Arrays.asList("fname;deck\0\0\0\0\0", "AEOM"), write("filename;", "AEOM"));
    }

    @Test
    public void closingWithWorkPendingDropsIt() {
        // closed while its deck is being unzipped and a drag's report and a back press wait
        controller = Robolectric.buildActivity(BTLEHtmlPlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BTLEHtmlPlayerActivity.class).putExtra("zipFileName", deck(""))).create();
        BTLEHtmlPlayerActivity player = controller.get();
        drag(player, 300);
        player.onBackPressed();
        controller.destroy();
        // The unzip finishes after destroy, and the test passes only if running the 2 s of queued
        // main-thread work then throws nothing.
        until(() -> new File(Environment.getExternalStorageDirectory(), "presentation/deck/page2.html").exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void unzipsTheDeckOfTheExtraAndShowsItsPage() {
        BTLEHtmlPlayerActivity player = open(deck(""));
        until(() -> shadowOf(player.webView).getLastLoadedUrl() != null);
        assertEquals(presentation + "index.html", shadowOf(player.webView).getLastLoadedUrl());
        // bar is not showing once the first page has loaded.
        assertFalse(player.bar.isShowing());
    }

    @Test
    public void remoteNamesTheDeckToOpen() {
        String zip = deck("base/cache/downloads/files/");
        BTLEHtmlPlayerActivity first = connected(open(Environment.getExternalStorageDirectory() + "/none.zip"));
        assertNull(shadowOf(first.webView).getLastLoadedUrl());
        // The remote names a deck with "u;toggle;0". The player starts a new instance whose extra
        // points into base/cache/downloads/files/.
        remote.send("u;toggle;0deck.zip");
        until(() -> shadowOf(first).peekNextStartedActivity() != null);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(zip, next.getStringExtra("zipFileName"));
        BTLEHtmlPlayerActivity player = open(next);
        until(() -> shadowOf(player.webView).getLastLoadedUrl() != null);
        assertEquals(presentation + "index.html", shadowOf(player.webView).getLastLoadedUrl());
        assertEquals(Arrays.asList("fname;deck\0\0\0\0\0", "AEOM"), write("filename;", "AEOM"));
        // The remote reports 940 and the player answers 470, so scroll positions are sent scaled
        // by 940/470 = 2: a drag to 300 is reported as "s_dwn;600".
        write("ratio;940", "ratio;470");
        drag(player, 300);
        until(() -> remote.texts().contains("s_dwn;600"));
    }

    @Test
    public void answersCheckFilenameAndOpenWebView() {
        shown();
        // "check" gets no notification at all.
        remote.send("check");
        until(remote::isIdle);
        idle();
        assertTrue(remote.notified.isEmpty());
        assertEquals(Arrays.asList("fname;deck\0\0\0\0\0", "AEOM"), write("filename;", "AEOM"));
        List<String> links = write("OpenWebView", "AEOM");
        // The URL answer spans several NUL-padded notifications before "AEOM", and the pieces join
        // to "url;1;<page>\nNext\n".
        assertEquals("url;1;" + presentation + "index.html\nNext\n", String.join("", links.subList(0, links.size() - 1)).replace("\0", ""));
    }

    @Test
    public void oMessagesOpenTheNamedDeckOrSayItIsMissing() {
        BTLEHtmlPlayerActivity player = shown();
        tap(player, "page2.html");
        // The deck name arrives in two "o;" pieces ("de", then "ck") ending in "EOM", and the
        // deck's index page is loaded again.
        remote.send("o;de");
        write("o;ckAEOM", "AEOM");
        assertEquals(presentation + "index.html", shadowOf(player.webView).getLastLoadedUrl());
        // An unknown name shows the "File does not exists" dialog.
        remote.send("o;nodeckEOM");
        until(() -> ShadowDialog.getLatestDialog() != player.bar);
        assertEquals("File does not exists", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void loadsTheRemotesPageWhoseUrlNamesAZip() {
        BTLEHtmlPlayerActivity player = shown();
        write("u;toggle;1deck.zip", "AEOM");
        // After "toggle;0" the player answers with a "u;" message. A remote URL ending in
        // "handout.zip/[]" is then loaded without the "/[]".
        write("toggle;0", "u;");
        remote.send("u;" + presentation + "handout.zip/[]");
        until(() -> (presentation + "handout.zip").equals(shadowOf(player.webView).getLastLoadedUrl()));
    }

    @Test
    public void dataMessageOfToggleOneAloneSetsIt() {
        BTLEHtmlPlayerActivity player = shown();
        remote.send("d;0");
        until(() -> "0".equals(player.TOGGLE_CLOCK));
        // as the stack hands a write to the server, here on the test's thread so that a failure shows
        BluetoothGattServer server = GattService.server;
        // Called on the test thread, the write request changes TOGGLE_CLOCK before this call
        // returns.
        shadowOf(server).notifyOnCharacteristicWriteRequest(remote.device, 1,
                server.getService(DisplayDevice.SERVICE).getCharacteristic(DisplayDevice.TX), false, false, 0, "d;1".getBytes());
        assertEquals("1", player.TOGGLE_CLOCK);
    }

    @Test
    public void ratioHandshakeScalesTheScrollSentToTheRemote() {
        BTLEHtmlPlayerActivity player = shown();
        assertEquals(Arrays.asList("ratio;470"), write("ratio;940", "ratio;470"));
        drag(player, 300);
        until(() -> remote.texts().contains("s_dwn;600"));
        // The remote's new value of 1410 gives 1410/470 = 3, so a drag up to 100 is reported as
        // "s_up;300".
        remote.send("i;filename;1410");
        until(remote::isIdle);
        drag(player, 100);
        until(() -> remote.texts().contains("s_up;300"));
    }

    @Test
    public void followsTheRemotesScroll() {
        BTLEHtmlPlayerActivity player = shown();
        // With two numbers, the second one is the scroll position; "ios:positionup=" and "top" set
        // it directly.
        remote.send("120,300");
        until(() -> player.webView.getScrollY() == 300);
        remote.send("ios:positionup=40");
        until(() -> player.webView.getScrollY() == 40);
        remote.send("top");
        until(() -> player.webView.getScrollY() == 0);
    }

    @Test
    public void notifiesItsOwnPageChangesButNotTheRemotes() throws Exception {
        BTLEHtmlPlayerActivity player = shown();
        tap(player, "page2.html");
        until(() -> remote.texts().contains("AEOM"));
        // While toggle is 1, a local link is reported as "url;1;<page>\nHome\n" ending with
        // "AEOM".
        assertTrue(String.join("", remote.texts()).startsWith("url;1;" + presentation + "page2.html\nHome\n"));
        // After "toggle;0", local links are sent as "u;" messages of the URL followed by "/[]".
        write("toggle;0", "u;");
        tap(player, "index.html");
        assertEquals(presentation + "page2.html/[]" + presentation + "index.html/[]",
                String.join("", remote.texts()).replace("u;", "").replace("\0", ""));
        remote.notified.clear();
        // The lookbehind on \G cuts the URL into 15-character pieces, each sent with its own "u;".
        for (String part : (presentation + "page2.html/[]").split("(?<=\\G.{15})")) {
            remote.send("u;" + part);
        }
        until(() -> (presentation + "page2.html").equals(shadowOf(player.webView).getLastLoadedUrl()));
        tap(player, "page2.html");
        // Tapping the page the remote just opened sends nothing back.
        assertTrue(remote.notified.isEmpty());
        write("toggle;1", "AEOM");
        Files.write(new File(Environment.getExternalStorageDirectory(), "presentation/deck/page3.html").toPath(),
                "<a href=\"page2.html\">Home</a>".getBytes());
        tap(player, "page3.html");
        // An "a;" message naming page3 and the label "Home" loads page2, the target of that link
        // on page3.
        remote.send("a;1;" + presentation + "page3.html\nHomeAEOM");
        until(() -> (presentation + "page2.html").equals(shadowOf(player.webView).getLastLoadedUrl()));
    }

    @Test
    public void sendsTheDeckInChunksEndingWithZip() throws Exception {
        BTLEHtmlPlayerActivity player = shown();
        // The reply starts with "size;<bytes>", continues with 15-byte chunks and ends with a
        // notification starting "ZIP".
        List<String> sent = write("iOS;sendFile", "ZIP");
        byte[] zip = Files.readAllBytes(Paths.get("stubs/host/deck.zip"));
        assertEquals("size;" + zip.length, sent.get(0));
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        for (byte[] chunk : remote.notified.subList(1, sent.size() - 1)) {
            assertEquals(15, chunk.length);
            bytes.write(chunk);
        }
        assertArrayEquals(zip, Arrays.copyOf(bytes.toByteArray(), zip.length));
        // The chunk count is the byte count rounded up to whole chunks: 31 bytes give (31 + 14) /
        // 15 = 3 chunks. The padding in the last chunk is cut off by Arrays.copyOf above.
        assertEquals((zip.length + 14) / 15, sent.size() - 2);
        until(remote::isIdle);
        idle();
        assertFalse(BTLEHtmlPlayerActivity.transferFile.isShowing());
    }

    private String deck(String dir) {
        // Files.copy refuses an existing target, so a second call with the same dir in one test
        // throws.
        File zip = new File(Environment.getExternalStorageDirectory(), dir + "deck.zip");
        zip.getParentFile().mkdirs();
        try {
            Files.copy(Paths.get("stubs/host/deck.zip"), zip.toPath());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return zip.getPath();
    }

    private BTLEHtmlPlayerActivity open(String zip) {
        return open(new Intent(RuntimeEnvironment.getApplication(), BTLEHtmlPlayerActivity.class).putExtra("zipFileName", zip));
    }

    /** The host's part: page loads finish as a web engine would finish them. */
    private BTLEHtmlPlayerActivity open(Intent intent) {
        // Only create runs before the page-load callbacks are performed; start, postCreate, resume
        // and visible come after.
        controller = Robolectric.buildActivity(BTLEHtmlPlayerActivity.class, intent).create();
        shadowOf(controller.get().webView).performSuccessfulPageLoadClientCallbacks();
        return controller.start().postCreate(null).resume().visible().get();
    }

    private BTLEHtmlPlayerActivity connected(BTLEHtmlPlayerActivity player) {
        // Pending main-thread work runs before the remote connects to GattService.server.
        idle();
        assertTrue(remote.connect(GattService.server));
        until(() -> player.mDevice != null);
        return player;
    }

    /** The deck's first page shown, then the remote connected. */
    private BTLEHtmlPlayerActivity shown() {
        BTLEHtmlPlayerActivity player = open(deck(""));
        until(() -> shadowOf(player.webView).getLastLoadedUrl() != null);
        return connected(player);
    }

    private List<String> write(String text, String last) {
        // Clearing first makes the returned list hold only the reply to this message, including
        // the one starting with last.
        remote.notified.clear();
        remote.send(text);
        until(() -> remote.texts().stream().anyMatch(t -> t.startsWith(last)));
        return remote.texts();
    }

    /** A person follows a link of the page (the web engine asks the client first). */
    private void tap(BTLEHtmlPlayerActivity player, String href) {
        // The client decides on the link exactly as it would for a real tap.
        shadowOf(player.webView).getWebViewClient().shouldOverrideUrlLoading(player.webView, presentation + href);
        idle();
    }

    /** A person drags the page to y. */
    private void drag(BTLEHtmlPlayerActivity player, int y) {
        // The direction is taken before scrolling, and the scroll is set before the touch events,
        // so they see the new position. The finger moves up for a downward scroll.
        boolean down = y > player.webView.getScrollY();
        player.webView.scrollTo(0, y);
        player.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, down ? 400 : 100, 0));
        player.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, down ? 100 : 400, 0));
    }

    private static void idle() {
        // Runs only tasks already due, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(BooleanSupplier done) {
        // Up to 1000 rounds, each advancing the simulated clock 10 ms and sleeping 10 ms of real
        // time.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
