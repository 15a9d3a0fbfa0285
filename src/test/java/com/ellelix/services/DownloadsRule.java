/*
 * A JUnit rule that starts a DownloadServer on port 443 before each test and stops it afterwards.
 * The server serves the files under stubs/downloads. startApp closes Global's database and clears
 * FileProvider's cached roots before building MainActivity, so no state from an earlier test
 * carries over. The static helpers run the main looper while the download task works on its own
 * thread, and click list rows by title.
 */
package com.ellelix.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.ellelix.application.Global;
import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.industrial.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.DownloadServer;

/**
 * The download server stand-in on downloads.example:443 (the run's hosts file and trust store point
 * there) for one test, and the app started as the manifest declares it.
 */
public class DownloadsRule extends ExternalResource {
    /**
     * Public so that tests can read its request log.
     */
    public DownloadServer server;

    @Override
    protected void before() throws Exception {
        server = new DownloadServer(new File("stubs/downloads"), 443);
        server.start();
    }

    @Override
    protected void after() {
        // ExternalResource runs this even when the test fails, so port 443 is freed for the next
        // test.
        server.stop();
    }

    /**
     * Starts the app as a new process would (not the start of an earlier test): Global and
     * FileProvider's cached roots then belong to this test's files.
     */
    public MainActivity startApp() throws Exception {
        Global.closeDatabase();
        // Reads FileProvider's private static sCache by reflection; clearing it makes the provider
        // rebuild its roots from this test's directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done, while the download task runs on its own thread. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling on each pass delivers results that the download thread posts to the main
            // thread.
            idle();
        }
    }

    /** Clicks the list's row whose title starts with title. */
    public static void clickRow(ListView list, String title) {
        // Without a measure and layout the ListView creates no child rows to search.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Every row whose title starts with title is clicked, not only the first.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString().startsWith(title))
                list.getChildAt(i).performClick();
        idle();
    }
}
