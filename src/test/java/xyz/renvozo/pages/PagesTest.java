/*
 * Drives the app through Robolectric the way a reader would: each test launches SplashActivity,
 * follows the intent it starts into MainActivity, then taps labels, fills input dialogs, picks
 * list rows and checks what the current page view shows. The helpers share the live activity in
 * main, and most of them drain the main looper so that pager, fragment and dialog work has run
 * before anything is read. Download tests also start a local HttpServer whose handler reads served
 * and cut and writes to asked, and they point the app's pages_url preference at it.
 */
package xyz.renvozo.pages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Each feature started from the launcher, as a person would use it. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * Replaced on every start(), so a test that calls start() twice reads the second activity.
     */
    private MainActivity main;
    private HttpServer server;
    /** What the test's page server holds, by file name, and the names it was asked for. */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Filled on the server's handler thread, so it is guarded together with served.
     */
    private final List<String> asked = new ArrayList<>();
    /** Names whose connection the server drops after half the page. */
    private final Set<String> cut = new HashSet<>();

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, so the next test can bind a fresh one.
        if (server != null) server.stop(0);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        // setup() runs the launcher's onCreate, which fills the static page tables and then
        // finishes, so the reader is built from the intent it started.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
    }

    private ViewPager pager() {
        return main.findViewById(R.id.pager);
    }

    private void goTo(int page) {
        pager().setCurrentItem(page - 1);
        idle();
    }

    /** The view of the page the pager shows. */
    private View page() {
        idle();
        // A fragment's "page" argument holds its 0-based pager position, so it is compared with
        // getCurrentItem rather than with the page number shown.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("page") == pager().getCurrentItem()) return f.getView();
        throw new AssertionError("no page shown");
    }

    private String text(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        page().findViewById(id).performClick();
        idle();
    }

    private int shownPage() {
        // The page-number label holds a bare number such as "50", so it parses directly.
        return Integer.parseInt(text(R.id.page_number));
    }

    private void answer(int id, String input) {
        // Cleared first so that a "Problem with input" toast can only have come from this entry.
        ShadowToast.reset();
        tap(id);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.openUserInputDialog)).setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ListView list(int id) {
        tap(id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's content frame holds just the ListView that BookmarkListDialog passed to
        // setContentView, so it is child 0.
        return (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void pick(ListView list, int position) {
        // Passing position as the id matches what the list's ArrayAdapter reports, and the click
        // handler reads only the position.
        list.performItemClick(null, position, position);
        idle();
    }

    private File stored(int page) {
        // Pages 1 and 2 are stored as JPEG names and the rest as PNG: page 2 gives
        // "kemenag_page2.jpg", page 3 gives "kemenag_page3.png".
        return new File(main.getFilesDir(), "Pages/kemenag/kemenag_page" + page + (page <= 2 ? ".jpg" : ".png"));
    }

    private static byte[] png(int color) {
        // A 4 by 4 bitmap keeps the files tiny; only the bytes are compared, never the picture.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Puts every page but the given ones on disk, so that only those pages prompt. */
    private void storeAllBut(int... missing) throws Exception {
        File dir = new File(main.getFilesDir(), "Pages/kemenag");
        dir.mkdirs();
        outer:
        for (int page = 1; page <= 604; page++) {
            // Labelled continue skips a missing page without writing it; with no arguments all 604
            // pages are stored.
            for (int m : missing) if (m == page) continue outer;
            // Adding the page number to the colour gives each page different bytes, so an
            // overwrite is visible.
            Files.write(stored(page).toPath(), png(0xFF000000 + page));
        }
    }

    /** Starts the page server on 127.0.0.1 and points the app's pages_url setting at it. */
    private void serve() throws Exception {
        // Port 0 lets the system pick a free port, read back below when building pages_url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pages/kemenag/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the last path segment is kept, so requests are keyed by file name such as
            // "kemenag_page200.png".
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] body;
            synchronized (served) {
                asked.add(name);
                body = served.get(name);
            }
            if (cut.contains(name)) {
                // chunked, so the client sees the page end early when the server drops it
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("connection dropped");
            }
            // A name with no entry gets 404 and no body (length -1), which the app is expected to
            // report as "Download error".
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
        // commit() writes synchronously, so the setting is in place before the next tap starts a
        // download.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("pages_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/pages/").commit();
    }

    private void awaitToast() throws InterruptedException {
        // The toast follows a real HTTP fetch rather than one looper pass, so this polls every 20
        // ms, draining the looper each time, and fails after 20 seconds.
        for (long end = SystemClock.uptimeMillis() + 20000; ShadowToast.getLatestToast() == null; ) {
            assertTrue("no toast", SystemClock.uptimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    private void promptButton(int which) {
        // Reset so awaitToast waits for the toast this button causes, not an older one.
        ShadowToast.reset();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private boolean shownImage() {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) page().findViewById(R.id.main_image)).getDrawable();
        return drawable != null && drawable.getBitmap() != null;
    }

    private int icon(int id) {
        // Compares drawables by the resource id they were created from, since the two bookmark
        // icons are separate resources.
        return shadowOf(((ImageView) page().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private View circle() {
        return page().findViewById(R.id.circle);
    }

    @Test
    public void startOpensPageOne() {
        start();
        assertEquals(604, pager().getAdapter().getCount());
        // The pager is mirrored so that swiping runs right to left.
        assertEquals(180f, pager().getRotationY(), 0f);
        assertEquals("1", text(R.id.page_number));
        assertEquals("1. Surah Al-Fatihah", text(R.id.surah_name));
        assertEquals("Juz 1", text(R.id.juz_number));
    }

    @Test
    public void readPageShowsItsImageAndLabels() throws Exception {
        start();
        storeAllBut();
        goTo(50);
        assertEquals("50", text(R.id.page_number));
        assertEquals("3. Surah Ali Imran", text(R.id.surah_name));
        assertEquals("Juz 3", text(R.id.juz_number));
        assertTrue(shownImage());
        goTo(604);
        // Page 604 is the last page; the surah label is numbered from the surah's index in the
        // tables, 113 plus one.
        assertEquals("114. Surah An-Nas", text(R.id.surah_name));
        assertEquals("Juz 30", text(R.id.juz_number));
    }

    @Test
    public void goToPageTakesOnlyOneTo604() {
        start();
        answer(R.id.page_number, "50");
        assertEquals(50, shownPage());
        // "605" is one past the last page and "" has no number; both must leave page 50 in place.
        for (String bad : new String[] {"605", ""}) {
            answer(R.id.page_number, bad);
            assertEquals("Problem with input", ShadowToast.getTextOfLatestToast());
            assertEquals(50, shownPage());
        }
    }

    @Test
    public void goToJuzOpensItsFirstPage() {
        start();
        answer(R.id.juz_number, "2");
        // Juz 2 opens page 22, read from juzPage[2].
        assertEquals(22, shownPage());
        // juzPage[0] is never filled by the launcher, and input 0 must be refused rather than
        // used.
        answer(R.id.juz_number, "0");
        assertEquals("Problem with input", ShadowToast.getTextOfLatestToast());
        assertEquals(22, shownPage());
    }

    @Test
    public void surahListOpensTheSurahsFirstPage() {
        start();
        ListView list = list(R.id.surah_name);
        assertEquals(114, list.getAdapter().getCount());
        // Row 17 carries the label "18." since SurahListDialog numbers rows from one.
        assertEquals("18. Al-Kahf", list.getAdapter().getItem(17));
        pick(list, 17);
        assertEquals(293, shownPage());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void bookmarkTogglesAndDropsTheCirclePlace() throws Exception {
        start();
        goTo(49);
        tap(R.id.bookmark);
        // The bookmark set is stored as a Java-serialized Set of page numbers, so reading it back
        // checks what was written.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(main.getFilesDir(), "bookmark.txt")))) {
            assertTrue(((Set<Integer>) in.readObject()).contains(49));
        }
        assertEquals(R.drawable.bookmark_black, icon(R.id.bookmark));
        assertEquals(View.VISIBLE, circle().getVisibility());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Seeds a circle position for page 49 so that removing the bookmark can be shown to delete
        // it too.
        prefs.edit().putInt("marking_page_left_49", 30).putInt("marking_page_top_49", 40).commit();
        tap(R.id.bookmark);
        assertEquals(R.drawable.bookmark_border, icon(R.id.bookmark));
        assertEquals(View.GONE, circle().getVisibility());
        assertFalse(prefs.contains("marking_page_left_49") || prefs.contains("marking_page_top_49"));
    }

    @Test
    public void bookmarkListNamesAndOpensEachPage() {
        start();
        goTo(49);
        tap(R.id.bookmark);
        goTo(100);
        tap(R.id.bookmark);
        goTo(6);
        goTo(7);
        // Restarting rebuilds everything, so the list must come from stored data; page 7, the last
        // page viewed, heads it as the recent entry.
        start();
        ListView list = list(R.id.bookmark_list);
        assertEquals("Recent: 2. Al-Baqarah Page: 7", list.getAdapter().getItem(0));
        // Page 100, bookmarked after 49, is listed before it.
        assertEquals("4. An-Nisa Page: 100", list.getAdapter().getItem(1));
        assertEquals("2. Al-Baqarah Page: 49", list.getAdapter().getItem(2));
        int[] pages = {7, 100, 49};
        for (int i = 0; i < pages.length; i++) {
            // Each pick dismisses the dialog, so every pick after the first reopens the list.
            pick(i == 0 ? list : list(R.id.bookmark_list), i);
            assertEquals(pages[i], shownPage());
        }
    }

    @Test
    public void markerCircleKeepsItsDraggedPlace() {
        start();
        goTo(30);
        tap(R.id.bookmark);
        long now = SystemClock.uptimeMillis();
        circle().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Down at (10, 10) and up at (110, 60) is a drag of 100 across and 50 down, the margins
        // expected below.
        circle().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 110, 60, 0));
        circle().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 110, 60, 0));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals(100, prefs.getInt("marking_page_left_30", 0));
        assertEquals(50, prefs.getInt("marking_page_top_30", 0));
        start();
        goTo(30);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circle().getLayoutParams();
        assertEquals(View.VISIBLE, circle().getVisibility());
        assertEquals(100, params.leftMargin);
        assertEquals(50, params.topMargin);
    }

    @Test
    public void downloadNeccesaryPageStoresAndShowsIt() throws Exception {
        start();
        serve();
        // Pages 3 and 10 are absent, but only page 3 is served, so page 10 must fail with 404.
        storeAllBut(3, 10);
        served.put("kemenag_page3.png", png(0xFF00FF00));
        goTo(10);
        // Going to a missing page raises the prompt; its negative button fetches just that page.
        promptButton(DialogInterface.BUTTON_NEGATIVE);
        awaitToast();
        assertEquals("Download error", ShadowToast.getTextOfLatestToast());
        // A failed fetch must leave no file, or the page would later be opened as if stored.
        assertFalse(stored(10).exists());
        goTo(3);
        promptButton(DialogInterface.BUTTON_NEGATIVE);
        awaitToast();
        assertEquals("File downloaded", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(served.get("kemenag_page3.png"), Files.readAllBytes(stored(3).toPath()));
        assertTrue(shownImage());
        // From here page 3 is cut off halfway, so refresh fails and must remove the stored copy
        // rather than keep a half file.
        cut.add("kemenag_page3.png");
        ShadowToast.reset();
        tap(R.id.refresh);
        awaitToast();
        assertEquals("Download error", ShadowToast.getTextOfLatestToast());
        assertFalse(stored(3).exists());
    }

    @Test
    public void downloadAllFetchesOnlyMissingPages() throws Exception {
        start();
        serve();
        storeAllBut(1, 200, 604);
        for (int page = 1; page <= 604; page++)
            served.put(stored(page).getName(), png(0xFF0000FF));
        // The prompt used here was raised at start(), when page 1 had no file yet; its positive
        // button fetches every page.
        promptButton(DialogInterface.BUTTON_POSITIVE);
        awaitToast();
        assertEquals("File downloaded", ShadowToast.getTextOfLatestToast());
        // Exactly the three missing names, in page order, shows that stored pages are never
        // requested.
        assertEquals(List.of("kemenag_page1.jpg", "kemenag_page200.png", "kemenag_page604.png"), asked);
        assertTrue(stored(604).exists());
    }

    @Test
    public void refreshOverwritesTheStoredPage() throws Exception {
        start();
        serve();
        storeAllBut();
        // Page 2 is already on disk with other bytes, so a match afterwards proves refresh
        // replaced it.
        served.put("kemenag_page2.jpg", png(0xFFFF0000));
        goTo(2);
        ShadowToast.reset();
        tap(R.id.refresh);
        awaitToast();
        assertEquals("File downloaded", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(served.get("kemenag_page2.jpg"), Files.readAllBytes(stored(2).toPath()));
    }
}
