/*
 * Robolectric tests that drive ScreenSlideActivity through the messages a DisplayDevice sends and
 * records. In each flow, MainActivity receives "MD2CE3" from the display and starts the player.
 * The player writes "PDRR", takes a document list sent in several notifications, and stores its
 * last entry as the login. It then downloads the missing documents from DocumentServer, fills the
 * pager with one page per entry and writes "Ready". The helpers openFromMain, sendDeck and
 * loadDeck must run in that order. idle and waitFor pump the main looper while other threads run.
 * Every test starts and ends with the storage tree under root wiped and a fresh server.
 */
package com.ixdavel.android.e12remote.presentationController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.ixdavel.android.e12remote.MainActivity;
import com.ixdavel.android.e12remote.R;
import com.ixdavel.android.e12remote.presentationController.fragment.HtmlPlayerFragment;
import com.ixdavel.android.e12remote.presentationController.fragment.ImageFragment;
import com.ixdavel.android.e12remote.presentationController.fragment.PdfFragment;
import com.ixdavel.android.e12remote.presentationController.fragment.VideoFragment;
import com.ixdavel.android.e12remote.utility.Constants;
import com.valvotix.SharedPreferenceSession.SingletonSharedPreference;
import com.valvotix.blereceiver.RBLService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.DisplayDevice;
import standin.DocumentServer;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ScreenSlideActivityTest {
    /**
     * Four entries, each an array of id, file name and a third string. The trailing comma lets
     * sendDeck append the login entry directly. The ids must match files in stubs/host/docserver,
     * as 0000000004.pdf does for sample.pdf.
     */
    private static final String DOCS = "[\"0000000001\",\"photo.jpg\",\"\"],[\"0000000002\",\"deck.zip\",\"index.html\"],"
            + "[\"0000000003\",\"clip.mp4\",\"\"],[\"0000000004\",\"sample.pdf\",\"1-2\"],";
    /**
     * Four levels above Constants.BLE_DATA_PATH, so that constant must be at least that deep or
     * building the test class fails. It becomes the external storage root and is deleted around
     * each test.
     */
    private final File root = new File(Constants.BLE_DATA_PATH).getParentFile().getParentFile().getParentFile().getParentFile();
    private DocumentServer server;
    private DisplayDevice display;
    private ScreenSlideActivity activity;

    @Before
    public void setUp() throws Exception {
        // The storage root is set before the wipe, so each test starts with no downloaded files.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        delete(root);
        // Tests compare downloads byte for byte with files in this directory, and url() is the
        // address placed in the deck's login entry.
        server = new DocumentServer(new File("stubs/host/docserver"), 0);
        Host.grantAll();
        Host.radios(true, true);
        Host.bindable(RBLService.class);
    }

    @After
    public void tearDown() {
        // The server stops before the wipe, so no download is still writing into the tree being
        // deleted.
        server.stop();
        delete(root);
    }

    /** The display switches the remote (MainActivity, connected) to the player, which is launched as the host would. */
    private void openFromMain() {
        // The address is fixed so each test's display is the same device.
        display = new DisplayDevice("Display", "00:11:22:33:44:55");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        display.advertise();
        // "MD2CE3" is sent only after the display reports it is notifying; an earlier message
        // would reach no subscriber.
        waitFor(display::isNotifying);
        display.send("MD2CE3");
        idle();
        // The player is built from the exact intent MainActivity started, so it gets whatever
        // extras main put there. The wait for "PDRR" marks the moment the player has asked for the
        // deck.
        activity = Robolectric.buildActivity(ScreenSlideActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> display.written.contains("PDRR"));
    }

    /** Sends the deck (docs, then the login entry naming the stand-in server) in three notifications. */
    private void sendDeck(String docs) {
        // The outer brackets close the list, and the last entry holds user, password and server
        // address. For one photo entry the result is
        // [["0000000001","photo.jpg",""],["demo","secret","http…"]].
        String list = "[" + docs + "[\"demo\",\"secret\",\"" + server.url() + "\"]]";
        // Integer division, so the third chunk takes the remainder: a 100-character list splits
        // into 33, 33 and 34 characters. "MS2CE3" opens the first chunk and "ME987" closes the
        // last, so the player must join notifications before parsing.
        int third = list.length() / 3;
        display.send("MS2CE3" + list.substring(0, third));
        display.send(list.substring(third, 2 * third));
        display.send(list.substring(2 * third) + "ME987");
        idle();
    }

    /**
     * Covers the whole path from MainActivity to a loaded pager. It returns only once "Ready" has
     * been written.
     */
    private void loadDeck(String docs) {
        openFromMain();
        sendDeck(docs);
        waitFor(() -> display.written.contains("Ready"));
    }

    private void idle() {
        // Advances the simulated clock by 100 ms and runs every main-thread task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (activity != null) {
            // DrawerLayout advances its open and close animation in computeScroll, so calling it
            // here lets the tests that wait on isDrawerVisible see the drawer settle.
            activity.findViewById(R.id.drawer_layout).computeScroll();
        }
    }

    private void waitFor(BooleanSupplier condition) {
        // Up to 300 rounds, about 6 s of real time and 30 s of simulated time. The real 20 ms
        // sleep lets work on other threads progress, and idle runs what those threads post back to
        // the main thread.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The condition is checked once more, so a condition met only on the final round still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private String joined() {
        // Written messages can be split over several writes, so checks against a whole message use
        // this joined form.
        return String.join("", display.written);
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.pager);
    }

    private Fragment shown() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Pages kept alive next to the current one are resumed too, so the visible hint is
            // what picks the current page. The method returns null when no fragment qualifies.
            if (f.getUserVisibleHint() && f.isResumed()) {
                return f;
            }
        }
        return null;
    }

    private static String dialogText(Dialog dialog) {
        // android.R.id.message is the message view of a platform alert dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, so the loop is skipped and
        // only delete is tried. A failed delete is ignored.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    @Test
    public void requestsTheDeckAndStoresTheLoginFromItsLastEntry() {
        openFromMain();
        sendDeck("[\"0000000001\",\"photo.jpg\",\"\"],");
        SingletonSharedPreference prefs = SingletonSharedPreference.getInstance(activity);
        assertEquals("demo", prefs.pickStringValue("userName"));
        assertEquals("secret", prefs.pickStringValue("password"));
        assertEquals(server.url(), prefs.pickStringValue("serverIp"));
        waitFor(() -> display.written.contains("Ready"));
        assertEquals(1, pager().getAdapter().getCount());
        assertEquals(1, Collections.frequency(display.written, "PDRR"));
    }

    @Test
    public void malformedListShowsItsErrorAndNothingElse() throws Exception {
        openFromMain();
        // Only the opening of a list arrives, and a dialog is already showing while the player
        // waits for the rest.
        display.send("MS2CE3[[\"0000000001\",\"photo.jpg\"");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The closing chunk leaves the entry with two fields and one bracket too many, so the
        // joined text does not parse.
        display.send(",]]]ME987");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("Malformed"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The 500 ms of real time gives any late write a chance to appear. Afterwards the only
        // writes are "PDRR", and the pager still has no adapter.
        Thread.sleep(500);
        idle();
        assertTrue(display.written.stream().allMatch("PDRR"::equals));
        assertNull(pager().getAdapter());
        // A valid deck after the error still loads, so the player keeps listening once a list has
        // been rejected.
        sendDeck("[\"0000000001\",\"photo.jpg\",\"\"],");
        waitFor(() -> display.written.contains("Ready"));
    }

    @Test
    public void downloadsTheMissingDocumentsInTurnThenLoadsThePagerAndWritesReady() throws Exception {
        new File(Constants.BLE_DATA_PATH).mkdirs();
        Files.write(new File(Constants.BLE_DATA_PATH, "photo.jpg").toPath(), "kept".getBytes());
        openFromMain();
        sendDeck(DOCS);
        TextView progress = activity.findViewById(R.id.textProgress);
        // The counter reaches "file 4 of 4" even though only three files are fetched, so the file
        // already present is counted too.
        waitFor(() -> progress.getText().toString().equals(" (100%) downloaded file 4 of 4"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading", shadowOf(dialog).getTitle());
        ListView rows = dialog.findViewById(R.id.lvDownloadFileListOfFiles);
        for (int i = 0; i < 4; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            // Every row of the download dialog's list reaches 100.
            assertEquals("100", ((TextView) row.findViewById(R.id.tvDownloadFileRowPercent)).getText().toString());
        }
        assertEquals("kept", new String(Files.readAllBytes(new File(Constants.BLE_DATA_PATH, "photo.jpg").toPath())));
        assertEquals(new File("stubs/host/docserver/0000000004.pdf").length(), new File(Constants.BLE_DATA_PATH, "sample.pdf").length());
        // "Ready" is still missing once the progress shows 100%, so the pager load and the "Ready"
        // write come after a further wait.
        assertFalse(display.written.contains("Ready"));
        waitFor(() -> display.written.contains("Ready"));
        assertFalse(dialog.isShowing());
        assertEquals(4, pager().getAdapter().getCount());

        // a second list, its start marker alone in a chunk, all files now present: the pager shows that list alone
        display.send("MS2CE3");
        sendDeck(DOCS);
        waitFor(() -> Collections.frequency(display.written, "Ready") == 2);
        assertEquals(4, pager().getAdapter().getCount());
    }

    @Test
    public void failedDownloadsAreSkippedAndALastOneWaitsForMinimize() {
        openFromMain();
        // Ids 9 and 8 are never downloaded (gone.jpg stays absent), while clip.mp4 is.
        sendDeck("[\"0000000009\",\"gone.jpg\",\"\"],[\"0000000003\",\"clip.mp4\",\"\"],[\"0000000008\",\"lost.pdf\",\"\"],");
        waitFor(() -> new File(Constants.BLE_DATA_PATH, "clip.mp4").exists());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("Start downloading", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // 40 rounds are 4 s of simulated time. The dialog still shows and nothing says "Ready", so
        // after the last failure the player waits for the person.
        for (int i = 0; i < 40; i++) {
            idle();
        }
        assertTrue(dialog.isShowing());
        assertFalse(display.written.contains("Ready"));
        assertFalse(new File(Constants.BLE_DATA_PATH, "gone.jpg").exists());
        // Pressing the positive button lets loading go on. The pager then holds 3 pages, so the
        // entries that failed still get a page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> display.written.contains("Ready"));
        assertEquals(3, pager().getAdapter().getCount());
    }

    @Test
    public void eachDocumentTypeHasItsPageAndTheDocumentNameAsTitle() {
        loadDeck(DOCS);
        // The first page shows the image, and the title is the file name without its extension.
        assertTrue(shown() instanceof ImageFragment);
        assertEquals("photo", activity.getSupportActionBar().getTitle());
        assertNotNull(((ImageView) shown().getView().findViewById(R.id.iv_img_fragment)).getDrawable());
        pager().setCurrentItem(1);
        idle();
        assertTrue(shown() instanceof HtmlPlayerFragment);
        assertEquals("deck", activity.getSupportActionBar().getTitle());
        // The zip has been unpacked into a folder named after it, and the page loaded is the one
        // given by its entry's third field.
        assertTrue(new File(Constants.BLE_DATA_PATH, "deck/page2.html").exists());
        WebView web = shown().getView().findViewById(R.id.customwebview);
        assertEquals("file://" + Constants.BLE_DATA_PATH + "deck/index.html", shadowOf(web).getLastLoadedUrl());
        pager().setCurrentItem(2);
        idle();
        assertEquals("clip", activity.getSupportActionBar().getTitle());
        VideoView video = shown().getView().findViewById(R.id.videoView);
        // The video starts playing as soon as its page is shown.
        assertTrue(video.isPlaying());
        pager().setCurrentItem(3);
        // The PDF page counts as rendered once PDFView has a child view.
        waitFor(() -> ((PDFView) shown().getView().findViewById(R.id.pdfView)).getChildCount() > 0);
        assertEquals("sample", activity.getSupportActionBar().getTitle());
        shadowOf(activity).clickMenuItem(R.id.done);
        assertEquals("Are you sure,you want to exit?", dialogText(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void localSwipeIsWrittenAndTheDisplaysMovesThePagerWithoutEcho() throws Exception {
        loadDeck(DOCS);
        pager().setCurrentItem(1);
        // A local page change is written as "MP1swipe;<index>MP9".
        waitFor(() -> display.written.contains("MP1swipe;1MP9"));
        // The display's own swipe arrives split over two notifications and still moves the pager
        // to page 3.
        display.send("MP1swipe;");
        display.send("3MP9");
        idle();
        assertEquals(3, pager().getCurrentItem());
        Thread.sleep(500);
        // The display's page change is not written back, even after 500 ms.
        assertFalse(joined().contains("swipe;3"));
        // Here the split falls at a different point, right after "MP1".
        display.send("MP1");
        display.send("swipe;2MP9");
        idle();
        assertEquals(2, pager().getCurrentItem());

        // a page action and a swipe at once are written one after the other
        activity.sendHTMLEvents("htm;/base/cache/downloads/files/deck/index.html");
        pager().setCurrentItem(1);
        waitFor(() -> joined().contains("MP1htm;/base/cache/downloads/files/deck/index.htmlMP9MP1swipe;1MP9"));
    }

    @Test
    public void displayEventsReachTheShownPageAndItsActionsAreWrittenBack() {
        loadDeck(DOCS);
        pager().setCurrentItem(1);
        idle();
        WebView web = shown().getView().findViewById(R.id.customwebview);
        // Marks the page load as finished, so the display's next "htm;" event lands on a loaded
        // page.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // The path after "htm;" starts with /base/cache/downloads/files/, and the player loads the
        // matching file under Constants.BLE_DATA_PATH.
        display.send("MP1htm;/base/cache/downloads/files/deck/page2.htmlMP9");
        idle();
        assertEquals("file://" + Constants.BLE_DATA_PATH + "deck/page2.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file://" + Constants.BLE_DATA_PATH + "deck/index.html");
        // A link followed inside the deck is written back in the same "MP1htm;…MP9" form.
        waitFor(() -> joined().contains("MP1htm;/base/cache/downloads/files/deck/index.htmlMP9"));
        // Every single write holds at most 13 characters, so long messages go out in pieces.
        assertTrue(display.written.stream().allMatch(w -> w.length() <= 13));
        // A link outside the downloaded files is not written.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/");
        idle();
        assertFalse(joined().contains("example"));

        pager().setCurrentItem(2);
        idle();
        VideoView video = shown().getView().findViewById(R.id.videoView);
        // A pause from the display stops the video without writing "vid;pus" back. A local play
        // both plays and writes "vid;ply".
        display.send("MP1vid;pusMP9");
        idle();
        assertFalse(video.isPlaying());
        shown().getView().findViewById(R.id.play).performClick();
        assertTrue(video.isPlaying());
        waitFor(() -> display.written.contains("MP1vid;plyMP9"));
        assertFalse(joined().contains("vid;pus"));
        // After the display's "vid;ck3000", the next tap pauses and writes "vid;pus".
        display.send("MP1vid;ck3000MP9");
        idle();
        shown().getView().findViewById(R.id.play).performClick();
        waitFor(() -> display.written.contains("MP1vid;pusMP9"));

        pager().setCurrentItem(3);
        PDFView pdf = shown().getView().findViewById(R.id.pdfView);
        waitFor(() -> pdf.getChildCount() > 0);
        // "pdf;1" moves to the second page, which the scroll handle shows as "2".
        display.send("MP1pdf;1MP9");
        idle();
        assertEquals("2", ((TextView) ((DefaultScrollHandle) pdf.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void pagesResumedOrRecreatedHandleEachEventOnce() {
        loadDeck(DOCS);
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        Intent event = new Intent("REC_DATA");
        // For each page, stop removes the "REC_DATA" receiver, and resuming twice leaves exactly
        // one. This shows registration is not repeated.
        for (int page : new int[]{1, 3, 2}) {
            pager().setCurrentItem(page);
            idle();
            host.callActivityOnPause(activity);
            host.callActivityOnStop(activity);
            assertEquals(0, shadowOf(activity.getApplication()).getReceiversForIntent(event).size());
            host.callActivityOnStart(activity);
            host.callActivityOnResume(activity);
            host.callActivityOnPause(activity);
            host.callActivityOnResume(activity);
            idle();
            assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(event).size());
        }
        // The last page visited is the video, and its receiver handles the pause once.
        display.send("MP1vid;pusMP9");
        idle();
        assertFalse(((VideoView) shown().getView().findViewById(R.id.videoView)).isPlaying());

        pager().setCurrentItem(1);
        idle();
        Bundle state = new Bundle();
        // The activity is rebuilt from the saved state alone, with no intent. The web page is then
        // reloaded into the recreated HTML fragment.
        host.callActivityOnSaveInstanceState(activity, state);
        activity = Robolectric.buildActivity(ScreenSlideActivity.class).setup(state).get();
        idle();
        Fragment html = activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof HtmlPlayerFragment).findFirst().get();
        WebView web = html.getView().findViewById(R.id.customwebview);
        assertEquals("file://" + Constants.BLE_DATA_PATH + "deck/index.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withoutLocalPlaybackAPlayFromTheDisplayMakesTheNextTapPause() {
        openFromMain();
        sendDeck("[\"0000000003\",\"clip.mp4\",\"\"],[\"0000000008\",\"lost.pdf\",\"\"],");
        File clip = new File(Constants.BLE_DATA_PATH, "clip.mp4");
        // The wait is for the full length of the video before the failed PDF's dialog is
        // dismissed.
        waitFor(() -> clip.length() == new File("stubs/host/docserver/0000000003.mp4").length());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> display.written.contains("Ready"));
        idle();
        // The display sends play while the video has not been played locally, and the next tap is
        // written as a pause.
        display.send("MP1vid;plyMP9");
        idle();
        shown().getView().findViewById(R.id.play).performClick();
        waitFor(() -> display.written.contains("MP1vid;pusMP9"));
    }

    @Test
    public void drawerSyncListsTheBrandsAndChoosingADocumentShowsIt() {
        loadDeck(DOCS);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View header = ((NavigationView) activity.findViewById(R.id.presentation_navigation_bar)).getHeaderView(0);
        RecyclerView brands = header.findViewById(R.id.brandListView);
        drawer.openDrawer(Gravity.START);
        header.findViewById(R.id.syncData).performClick();
        // Sync fills the brand list in the drawer header with two brands, and the first one's code
        // and 16-pixel-wide image are shown.
        waitFor(() -> brands.getChildCount() == 2);
        View cardio = brands.getChildAt(0);
        assertEquals("Cardio", ((TextView) cardio.findViewById(R.id.brandName)).getText().toString());
        assertEquals("Brand Code : C01", ((TextView) cardio.findViewById(R.id.brandCode)).getText().toString());
        assertEquals(16, ((BitmapDrawable) ((ImageView) cardio.findViewById(R.id.brandImage)).getDrawable()).getBitmap().getWidth());

        // The second brand has no documents, so its dialog says so.
        brands.getChildAt(1).findViewById(R.id.showDocs).performClick();
        assertEquals("No Document Found", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.selectDocText)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        pager().setCurrentItem(2);
        cardio.findViewById(R.id.showDocs).performClick();
        ListView docs = ShadowDialog.getLatestDialog().findViewById(R.id.docList);
        assertEquals("Select Document", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.selectDocText)).getText().toString());
        // The first document of Cardio is already in the deck, so the pager jumps to its page 3
        // without adding one, and the drawer closes.
        docs.performItemClick(null, 0, 0);
        assertEquals(3, pager().getCurrentItem());
        assertEquals(4, pager().getAdapter().getCount());
        waitFor(() -> !drawer.isDrawerVisible(Gravity.START));
        idle();
        // Opening the drawer again closes it and returns the pager to page 2, where it was before
        // the choice.
        drawer.openDrawer(Gravity.START);
        waitFor(() -> !drawer.isDrawerVisible(Gravity.START));
        assertEquals(2, pager().getCurrentItem());
        cardio.findViewById(R.id.showDocs).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.docList)).performItemClick(null, 1, 1);
        idle();
        assertEquals(5, pager().getAdapter().getCount());
        assertEquals(4, pager().getCurrentItem());
        assertEquals("leaflet", activity.getSupportActionBar().getTitle());
        waitFor(() -> !drawer.isDrawerVisible(Gravity.START));
        drawer.openDrawer(Gravity.START);
        // Opening the drawer afterwards removes the added page, bringing the count back to 4.
        waitFor(() -> pager().getAdapter().getCount() == 4);

        // Each click on this header button toggles the action bar.
        header.findViewById(R.id.hideShowToolBar).performClick();
        assertFalse(activity.getSupportActionBar().isShowing());
        header.findViewById(R.id.hideShowToolBar).performClick();
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void aPasswordWithSignsDownloadsAndSyncs() {
        openFromMain();
        // The list comes in two chunks here, and the password contains "&".
        display.send("MS2CE3[[\"0000000001\",\"photo.jpg\",\"\"],");
        display.send("[\"guest\",\"se&cret\",\"" + server.url() + "\"]]ME987");
        waitFor(() -> display.written.contains("Ready"));
        // The file still downloads and brand sync still fills both rows with that password.
        assertTrue(new File(Constants.BLE_DATA_PATH, "photo.jpg").exists());
        View header = ((NavigationView) activity.findViewById(R.id.presentation_navigation_bar)).getHeaderView(0);
        RecyclerView brands = header.findViewById(R.id.brandListView);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        header.findViewById(R.id.syncData).performClick();
        waitFor(() -> brands.getChildCount() == 2);
    }

    @Test
    public void backClosesTheDrawerElseAsksBeforeLeaving() {
        // The activity is built with no intent, so no deck is involved.
        ActivityController<ScreenSlideActivity> controller = Robolectric.buildActivity(ScreenSlideActivity.class).setup();
        activity = controller.get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        waitFor(() -> drawer.isDrawerOpen(Gravity.START));
        // The first back press only closes the drawer and shows no dialog; the second asks for
        // confirmation.
        activity.onBackPressed();
        waitFor(() -> !drawer.isDrawerOpen(Gravity.START));
        assertNull(ShadowDialog.getLatestDialog());
        activity.onBackPressed();
        assertEquals("Are you sure,you want to exit?", dialogText(ShadowDialog.getLatestDialog()));
        controller.destroy();
        // Destroying the activity leaves exactly one unbound service connection.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }
}
