/*
 * Tests UpgradeActivity against the download server that the rule starts, on a freshly started
 * app. Setup builds the activity and waits until the list adapter exists, since the indexes are
 * fetched in the background. download selects a row, taps the button and counts the adapter's
 * change notifications to know when the download task has finished. Items are read by adapter
 * position, while row texts are read from the laid-out child views.
 */
package com.ellelix.upgrade;

import static com.ellelix.services.DownloadsRule.await;
import static com.ellelix.services.DownloadsRule.clickRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ellelix.industrial.R;
import com.ellelix.services.DownloadsRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Updates: UpgradeActivity (nothing in the app starts it; the host does) with the download server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    /**
     * JUnit needs rule fields to be public.
     */
    @Rule public DownloadsRule downloads = new DownloadsRule();
    private ListView list;
    private Button button;

    @Before
    public void startUpdates() throws Exception {
        downloads.startApp();
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        list = activity.findViewById(R.id.lvUpgrades);
        button = activity.findViewById(R.id.btnUpgrade);
        // The adapter appears only after the index files have been fetched.
        await(() -> list.getAdapter() != null);
    }

    private UpgradeItem item(int row) {
        // Row numbers are adapter positions.
        return (UpgradeItem) list.getAdapter().getItem(row);
    }

    private void download(String title) throws Exception {
        download(title, false);
    }

    /**
     * Selects the row, taps Download (which stays disabled while it runs), with deselect taps the row
     * again, and waits for the download's end.
     */
    private void download(String title, boolean deselect) throws Exception {
        clickRow(list, title);
        // A row not yet downloaded offers Download.
        assertEquals("Download", button.getText().toString());
        // An array, so that the observer's anonymous class can increment the count.
        int[] changes = {0};
        // The observer is registered after the selecting click has idled, so that click's change
        // is not counted.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        button.performClick();
        // The button must be disabled immediately, while the download runs.
        assertFalse(button.isEnabled());
        // Deselecting notifies a change of its own.
        if (deselect) clickRow(list, title);
        // Without deselect the first change means the end; with deselect the wait needs a second
        // change, for example 1 from the tap and then 2 at the end.
        await(() -> changes[0] > (deselect ? 1 : 0));
    }

    /** The rows show the update items' notes; an item without a code is listed too. */
    @Test
    public void onResumeListsTheApplicableItemsWithTheirNotes() {
        // Four applicable items; item 0 is the 3-document bundle and item 3 is the UDL2 firmware.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("UDL2 firmware", item(3).title);
        assertEquals(3, (int) item(0).documentCount());
        String[][] rows = new String[2][];
        for (int i = 1; i <= 2; i++) {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            // Child index i is position i, because all four rows fit the 1000 by 2000 layout.
            rows[i - 1] = new String[]{((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString(),
                    ((TextView) list.getChildAt(i).findViewById(R.id.tvComment)).getText().toString()};
        }
        assertArrayEquals(new String[]{"App update", "Faster device search"}, rows[0]);
        assertArrayEquals(new String[]{"DPRO firmware", "Door controller firmware"}, rows[1]);
        // Each of the three index files must have been fetched with status 200.
        for (String index : new String[]{"docindex", "appindex", "dbsindex"})
            assertTrue(downloads.server.requests.contains("GET /index/" + index + ".xml 200"));
    }

    @Test
    public void downloadMarksTheAppDownloadedAndInstallHandsItToThePackageInstaller() throws Exception {
        // Deselecting the row while the download runs must not stop the item from being marked
        // downloaded.
        download("App update", true);
        assertTrue(item(1).isDownloaded);
        assertTrue(item(1).isValidFile());
        // A different server checksum makes the same file invalid, so isValidFile depends on
        // server_md5.
        item(1).server_md5 = "0123456789abcdef0123456789abcdef";
        assertFalse(item(1).isValidFile());
        // The downloaded file holds exactly the bytes the server served.
        assertArrayEquals(Files.readAllBytes(new File("stubs/downloads/apps/app.apk").toPath()), Files.readAllBytes(item(1).filepath.toPath()));

        clickRow(list, "App update");
        // Once downloaded, the row offers Install.
        assertEquals("Install", button.getText().toString());
        button.performClick();
        // The install intent is started from the application context, not from the activity.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over through the app's FileProvider authority, with read permission
        // granted to the installer.
        assertEquals("com.ellelix.deviceadmin.nice.provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aFirmwareInstallEndsWithAnErrorSayingTheAppHoldsNoFirmwareTransfer() throws Exception {
        download("DPRO firmware");
        assertTrue(item(2).isDownloaded);
        clickRow(list, "DPRO firmware");
        button.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no firmware transfer"));
        // The firmware install starts no activity; it only shows the toast.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * DownloadTask's errors (no network, an exception) reach the item, so it is not marked downloaded;
     * a try after a failed one starts without the old error.
     */
    @Test
    public void aFailedDownloadIsNotMarkedDownloaded() throws Exception {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network the download task fails before any request is made.
        shadowOf(network).setActiveNetworkInfo(null);
        download("App update");
        // The failure reaches the item, which stays not downloaded.
        assertFalse(item(1).isDownloaded);

        shadowOf(network).setActiveNetworkInfo(connected);
        clickRow(list, "App update"); // the failed row stays ticked with nothing selected: a tap clears the tick
        download("App update");
        // The retry succeeds and does not carry the earlier error.
        assertTrue(item(1).isDownloaded);
        // With the server stopped, the next download fails on the connection.
        downloads.server.stop();
        download("DPRO firmware");
        assertFalse(item(2).isDownloaded);
    }

    /** A bundle is downloaded only when each of its documents is: the Wiring is missing on the server. */
    @Test
    public void aDocumentBundleWithAFailedDocumentIsNotMarkedDownloaded() throws Exception {
        // "3 document" is a title prefix that matches only the bundle row, item 0.
        download("3 document");
        // The manual arrived but the wiring document did not, so the bundle is not downloaded.
        assertFalse(item(0).isDownloaded);
        assertTrue(downloads.server.requests.contains("GET /docs/manual_en.pdf 200"));
        assertTrue(downloads.server.requests.contains("GET /docs/wiring_en.pdf 404"));
    }
}
