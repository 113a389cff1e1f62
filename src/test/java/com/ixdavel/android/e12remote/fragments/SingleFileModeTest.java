package com.ixdavel.android.e12remote.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.ixdavel.android.e12remote.MainActivity;
import com.ixdavel.android.e12remote.R;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valvotix.CrossHtmlVideo.CustomWebView;
import com.valvotix.blereceiver.RBLService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.DisplayDevice;
import standin.Host;

/** Single-file mode: MainActivity connected to the stand-in display, which sent "SD2ED3". */
@RunWith(RobolectricTestRunner.class)
public class SingleFileModeTest {
    private DisplayDevice display;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File dir;
    private HttpServer server;
    /**
     * Raw query of the most recent request; volatile because the server thread writes it and the
     * test thread reads it.
     */
    private volatile String query;
    /**
     * Starts with a count of zero, so requests made outside pressServer are answered at once.
     */
    private volatile CountDownLatch answer = new CountDownLatch(0);
    /**
     * Set with |= so that one late answer stays recorded across later requests.
     */
    private volatile boolean answeredLate;

    @Before
    public void openFileList() throws IOException {
        // Port 0 lets the system pick a free port; url and the test read the chosen one back from
        // the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpHandler deck = exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            try {
                answeredLate |= !answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The length 4 matches the four bytes of "deck" written next, which the tests compare
            // against the saved file.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("deck".getBytes());
            exchange.close();
        };
        server.createContext("/doc", deck);
        // Both paths share one handler, so either URL form a download uses gets the same answer.
        server.createContext("/ibase/WebITMDocumentHandlerServlet", deck);
        server.start();
        Host.grantAll();
        Host.radios(true, true);
        Host.bindable(RBLService.class);
        dir = new File(Environment.getExternalStorageDirectory(), "presentation");
        new File(dir, "talk").mkdirs();
        // deck.zip holds deck/pages/index.html and deck/pages/two.html, which the HTML remote test
        // loads.
        Files.write(new File(dir, "deck.zip").toPath(), zip("deck/pages/index.html", "deck/pages/two.html"));
        Files.write(new File(dir, "clip.mp4").toPath(), new byte[] {0});
        display = new DisplayDevice("Display", "00:11:22:33:44:55");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        display.advertise();
        // The connection must complete before "SD2ED3" is sent, or the mode message would reach no
        // connected display.
        idle();
        send("SD2ED3");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void fileListAnswersRatioAndDownloadsAnUnlistedDeck() throws IOException {
        // Sorted because only the entries, not the order of the listing, are under test.
        assertEquals(Arrays.asList("clip.mp4", "deck.zip", "talk"), sorted(rows((ListView) shown().getView())));
        // The display's "i:ratio;" query is answered with the phone's own screen height.
        send("i:ratio;1080");
        assertEquals("ratio;" + activity.getResources().getDisplayMetrics().heightPixels, last());
        send("ratio;1080");
        assertEquals("filename;", last());
        // An IDs message naming a file not in the folder, closed by EOM, is acknowledged and
        // raises the "File Not Found" dialog offering a download.
        send("IDs;" + url("/doc") + ";new.zip");
        send("EOM");
        assertEquals("receivedAndroidID", last());
        assertEquals("File Not Found", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        pressServer(() -> rows((ListView) shown().getView()).contains("new.zip"));
        assertEquals("deck", new String(Files.readAllBytes(new File(dir, "new.zip").toPath())));
        assertTrue(rows((ListView) shown().getView()).contains("new.zip"));
        // Any other message followed by EOM gets the plain "receivedAndroid" acknowledgement.
        send("anything");
        send("EOM");
        assertEquals("receivedAndroid", last());
    }

    @Test
    public void onlyUnlistedNamesAreOfferedAndOnlyServedOnesInsideTheFolderKept() {
        int dialogs = ShadowDialog.getShownDialogs().size();
        int writes = display.written.size();
        // Across these sends, which include an empty name and a name split from its IDs line, no
        // dialog appears and only a single "receivedAndroidID" is written.
        send("IDs;" + url("/doc") + ";talk.zipAEOM");
        send("IDs;" + url("/doc") + ";");
        send("deck.zip");
        send("EOM");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(Arrays.asList("receivedAndroidID"), display.written.subList(writes, display.written.size()));
        int toasts = ShadowToast.shownToastCount();
        // No context is registered for /none, so the server refuses the request and the app is
        // expected to report it with a toast.
        send("IDs;" + url("/none") + ";gone.zipAEOM");
        pressServer(() -> ShadowToast.shownToastCount() > toasts);
        // A name that climbs out of the folder must also end in a toast, with nothing written to
        // the folder's parent.
        send("IDs;" + url("/doc") + ";../up.zipAEOM");
        pressServer(() -> ShadowToast.shownToastCount() > toasts + 1);
        assertFalse(new File(dir.getParentFile(), "up.zip").exists());
        // Neither failed download may add a row, so the three original entries remain.
        assertEquals(3, rows((ListView) shown().getView()).size());
    }

    @Test
    public void deckSentOverBleIsUnzippedIntoTheFolder() throws IOException {
        send("startsFile");
        // "startsFile" is answered with "startosend", after which raw bytes are taken as the zip
        // until "ZIP".
        assertEquals("startosend", last());
        byte[] deck = zip("talk/index.html", "../outside.html");
        // The zip goes out in 20-byte slices, e.g. a 130-byte zip as six slices of 20 and one of
        // 10.
        for (int at = 0; at < deck.length; at += 20) {
            display.send(Arrays.copyOfRange(deck, at, Math.min(at + 20, deck.length)));
        }
        send("ZIP");
        assertEquals("receivedAndroid", last());
        assertTrue(new File(dir, "talk/index.html").exists());
        // The entry named "../outside.html" must not be extracted above the folder.
        assertFalse(new File(dir.getParentFile(), "outside.html").exists());
    }

    @Test
    public void tappingAFileWhenNotConnectedOnlyTellsSo() {
        // The link is dropped first, so the tap must stop at a toast and leave the file list
        // showing.
        display.drop();
        idle();
        tap("deck.zip");
        assertEquals("Device Not Connected", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof FileListingFragment);
    }

    @Test
    public void htmlRemoteShowsTheDeckAndMirrorsItWithTheDisplay() throws Exception {
        tap("deck.zip");
        View root = shown().getView();
        assertEquals("OpenWebView", last());
        CustomWebView web = root.findViewById(R.id.wv);
        String pages = "file://" + dir + "/deck/pages/";
        // The page load finishes asynchronously, so this polls for up to 5 s, draining the looper
        // every 10 ms, until the web view has a URL.
        for (long until = System.currentTimeMillis() + 5000; web.getUrl() == null && System.currentTimeMillis() < until; ) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(pages + "index.html", web.getUrl());

        // A "1;" message with the page URL followed by anchor names fills the anchor list, one row
        // per name.
        send("1;" + pages + "index.html\nIntro\nEndAEOM");
        ListView anchors = root.findViewById(R.id.list);
        assertEquals(Arrays.asList("Intro", "End"), rows(anchors));
        int from = display.written.size();
        anchors.performItemClick(null, 0, 0);
        root.findViewById(R.id.backButton).performClick();
        root.findViewById(R.id.forwardButton).performClick();
        root.findViewById(R.id.homeButton).performClick();
        assertEquals(from, display.written.size()); // the taps return at once, the chunks go out 200 ms apart
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The four taps arrive as one "a;" stream: the chosen anchor with its page, then back,
        // forward and home, each ended by AEOM.
        assertEquals("1;" + pages + "index.html\nIntroAEOM1;backAEOM1;forwardAEOM1;home AEOM", chunks("a;", from));

        // A touch moving from y 100 to 300 with the page at the top is reported to the display as
        // "bottom".
        shadowOf(web).getOnTouchListener().onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        shadowOf(web).getOnTouchListener().onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 300, 0));
        idle();
        assertEquals("bottom", last());
        // Once the display reports twice the phone's height and the page sits at 50, a swipe from
        // 300 to 100 is reported as "100,".
        send("ratio;" + 2 * activity.getResources().getDisplayMetrics().heightPixels);
        web.scrollTo(0, 50);
        shadowOf(web).getOnTouchListener().onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 300, 0));
        shadowOf(web).getOnTouchListener().onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 100, 0));
        idle();
        assertEquals("100,", last());

        root.findViewById(R.id.switchAB).performClick();
        // switchAB writes "toggle;0" while the web view stays visible on the phone.
        assertEquals("toggle;0", last());
        assertEquals(View.VISIBLE, web.getVisibility());
        from = display.written.size();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pages + "two.html");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Following a link is sent as "u;" chunks carrying the new URL followed by "/[]".
        assertEquals(pages + "two.html/[]", chunks("u;", from));

        // The display's own "u;" and "url=" messages make the phone load the named page, mapped
        // into this folder.
        send("u;" + pages + "index.html/[]");
        assertEquals(pages + "index.html", web.getUrl());
        send("url=file:///storage/presentation/deck/pages/two.html");
        send("EOM");
        assertEquals(pages + "two.html", web.getUrl());
        assertEquals("receivedAndroid", last());
        shadowOf(web).pushEntryToHistory(pages + "index.html"); // the web engine's history
        shadowOf(web).pushEntryToHistory(pages + "two.html");
        send("prev");
        send("EOM");
        assertEquals(pages + "index.html", web.getOriginalUrl());
        send("next");
        send("EOM");
        assertEquals(pages + "two.html", web.getOriginalUrl());
        send("ios:positionup=120");
        send("EOM");
        // positionup moves the page to that scroll offset after a second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(120, web.getScrollY());

        // A zip sent while the HTML remote is showing is still extracted into the folder.
        send("size;2048");
        send("startsFile");
        byte[] sent = zip("sent/index.html");
        for (int at = 0; at < sent.length; at += 20) {
            display.send(Arrays.copyOfRange(sent, at, Math.min(at + 20, sent.length)));
        }
        send("ZIP");
        assertEquals("receivedAndroid", last());
        assertTrue(new File(dir, "sent/index.html").exists());

        int dialogs = ShadowDialog.getShownDialogs().size();
        // Begins with "/" because it is appended straight after the file name in the IDs= form.
        String host = "/127.0.0.1:" + server.getAddress().getPort();
        // deck.zip is already in the folder, so this is acknowledged without any dialog.
        send("IDs=0000000002/demo/secret/deck.zip" + host);
        send("EOM");
        assertEquals("receivedAndroidID", last());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        send("IDs=0000000002/demo/p&ss/new.zip" + host);
        send("EOM");
        assertEquals("receivedAndroidID", last());
        assertEquals("File Not Found", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        pressServer(() -> new File(dir, "new.zip").length() == 4);
        assertEquals("deck", new String(Files.readAllBytes(new File(dir, "new.zip").toPath())));
        // The password must travel URL-encoded in the PASSWORD query parameter, and 627 checks it
        // reaches no log in either its raw or encoded form.
        assertTrue(query, Arrays.asList(query.split("&")).contains("PASSWORD=" + URLEncoder.encode("p&ss", "UTF-8")));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("p&ss") || log.msg.contains("p%26ss")));
    }

    @Test
    public void videoRemoteSendsEachControlAndFollowsTheDisplay() {
        tap("clip.mp4");
        View root = shown().getView();
        int from = display.written.size();
        // Pause is pressed twice because the button alternates: the first press sends
        // "video;pause" and the second "video;play".
        for (int id : new int[] {R.id.pauseVideo, R.id.pauseVideo, R.id.stopVideo, R.id.forwardVideo, R.id.backwardVideo}) {
            root.findViewById(id).performClick();
        }
        assertEquals(Arrays.asList("video;pause", "video;play", "video;stop", "video;forward", "video;backward"),
                display.written.subList(from, from + 5));

        VideoView video = root.findViewById(R.id.videoView);
        SeekBar seekBar = root.findViewById(R.id.seekBar);
        // switchAB sends "toggle;0" and "video;play" and sets the local video to the clip's path,
        // ready to start.
        root.findViewById(R.id.switchAB).performClick();
        assertEquals(Arrays.asList("toggle;0", "video;play"), display.written.subList(from + 5, from + 7));
        assertEquals(dir + "/clip.mp4", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // With a 60000 ms duration, preparing the video sets the seek bar's maximum to the same
        // value.
        shadowOf(video).setDuration(60000);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(60000, seekBar.getMax());

        // forward and backward move the local video by 5000 ms, so 0 → 5000 → 0.
        root.findViewById(R.id.forward).performClick();
        idle();
        assertEquals(5000, video.getCurrentPosition());
        root.findViewById(R.id.backward).performClick();
        idle();
        assertEquals(0, video.getCurrentPosition());
        root.findViewById(R.id.pause).performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        // A seek to 42500 ms is sent to the display as "c_time;42", whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 42500, true);
        assertEquals(42500, video.getCurrentPosition());
        assertEquals(Arrays.asList("video;forward", "video;backward", "video;pause", "c_time;42"),
                display.written.subList(from + 7, from + 11));

        send("video;play");
        assertTrue(video.isPlaying());
        send("c_time;30");
        // After "c_time;30" puts playback at 30 s, the display's forward adds 5 s, giving 35000
        // ms.
        send("video;forward");
        assertEquals(35000, video.getCurrentPosition());
        send("video;pause");
        assertFalse(video.isPlaying());
        send("video;stop");
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        // A stop from the display is answered with "toggle;1".
        assertEquals("toggle;1", last());
        root.findViewById(R.id.switchAB).performClick();
        root.findViewById(R.id.stop).performClick();
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void aScreenLeftNoLongerTakesTheDisplaysData() {
        tap("clip.mp4");
        activity.onBackPressed();
        idle();
        // After leaving the video screen, display messages are again answered by the file list.
        send("i:ratio;1080");
        assertEquals("ratio;" + activity.getResources().getDisplayMetrics().heightPixels, last());
        activity.onBackPressed();
        idle();
        send("SD2ED3");
        assertTrue(shown() instanceof FileListingFragment);
        tap("clip.mp4");
        controller.pause().stop().destroy();
        // The activity is already destroyed; this passes only if delivering the message throws
        // nothing.
        send("video;play");
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Presses "Server"; the server answers once the press has returned; waits until the download is done. */
    private void pressServer(BooleanSupplier done) {
        // A latch of one holds the server's answer until the click and the idle have returned; a
        // download on the main thread would wait the full 5 s and set answeredLate.
        answer = new CountDownLatch(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        answer.countDown();
        // Polls for up to 5 s, parking 10 ms between checks and draining the looper so the
        // download's result is shown.
        for (long until = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < until; ) {
            LockSupport.parkNanos(10_000_000);
            idle();
        }
        assertFalse("the download held the screen", answeredLate);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Replies the app writes synchronously are visible in display.written as soon as this returns.
     */
    private void send(String text) {
        display.send(text);
        idle();
    }

    /**
     * Throws if the app has written nothing to the display yet.
     */
    private String last() {
        return display.written.get(display.written.size() - 1);
    }

    /** The writes since from, each with its prefix dropped, joined without the chunks' zero padding. */
    private String chunks(String prefix, int from) {
        StringBuilder joined = new StringBuilder();
        for (String chunk : display.written.subList(from, display.written.size())) {
            // Every write since from must carry the prefix, or the test fails naming the chunk;
            // e.g. "a;1;backAEOM" padded with zero characters becomes "1;backAEOM".
            assertTrue(chunk, chunk.startsWith(prefix));
            joined.append(chunk.substring(prefix.length()).replace("\0", ""));
        }
        return joined.toString();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void tap(String name) {
        ListView list = (ListView) shown().getView();
        // indexOf gives -1 for a name not listed, so callers must name a row that exists.
        int at = rows(list).indexOf(name);
        list.performItemClick(null, at, at);
        idle();
    }

    /**
     * Uses String.valueOf so that the rows' item objects compare as strings.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return rows;
    }

    /**
     * Sorts the given list in place in natural order and returns that same list.
     */
    private static List<String> sorted(List<String> list) {
        list.sort(null);
        return list;
    }

    /**
     * Each entry is a small HTML page linking to two.html and labelled with its own name; names
     * are stored as given, including ones that climb out of a folder.
     */
    private static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("<a href=\"two.html\">" + name + "</a>").getBytes());
            }
        }
        return bytes.toByteArray();
    }
}
