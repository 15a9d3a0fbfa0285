/*
 * Opens the DocumentSelect dialog on a started MainActivity and drives its one button against a
 * DownloadServer. The button is Install without a saved index, Download or Open for a selected
 * document. The test checks the documents listed, the index requests and files saved, the view
 * intent for a PDF and the reload prompt after a failure. DownloadsRule supplies the server, the
 * app start and waiting helpers, and open reuses one activity per test.
 */
package com.ellelix.help;

import static com.ellelix.services.DownloadsRule.await;
import static com.ellelix.services.DownloadsRule.clickRow;
import static com.ellelix.services.DownloadsRule.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.industrial.R;
import com.ellelix.services.DownloadsRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;

import standin.DownloadServer;

/** Help documents: DocumentSelect, opened directly (Help is behind the licence), with the download server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DocumentSelectTest {
    /**
     * The rule's server field can be replaced within a test, as installReadsALargeIndexWhole does.
     */
    @Rule public DownloadsRule downloads = new DownloadsRule();
    /**
     * Started once by the first open and reused by later opens in the same test.
     */
    private MainActivity activity;

    /** Starts the app; with saved, it finds the document index an earlier run saved. */
    private DocumentSelect open(boolean saved) throws Exception {
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        if (saved) {
            // mkdirs comes first because Files.copy does not create missing parent directories.
            new File(files, "index").mkdirs();
            // Copies the index from stubs into the external files directory, as if an earlier run
            // had saved it; Files.copy throws if the target already exists.
            Files.copy(new File("stubs/downloads/index/docindex.xml").toPath(), new File(files, "index/docindex.xml").toPath());
        }
        if (activity == null) activity = downloads.startApp();
        DocumentSelect dialog = new DocumentSelect(activity);
        dialog.show();
        // Runs posted work so that the dialog has loaded before the test uses it.
        idle();
        return dialog;
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** The Leaflet has no language, which counts as any language. */
    @Test
    public void installFetchesTheIndexAndListsTheDocumentsOfTheAppsLanguageAndProfiles() throws Exception {
        DocumentSelect dialog = open(false);
        ListView list = dialog.findViewById(R.id.lvDocuments);
        Button install = dialog.findViewById(R.id.btnOpen);
        // With no saved index the list is empty and the button offers Install.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("Install", install.getText().toString());

        install.performClick();
        // Polls until the list has entries.
        await(() -> list.getAdapter().getCount() > 0);

        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = ((DocumentFileItem) list.getAdapter().getItem(i)).title;
        // Checks both the order and the entries that make it through the language and profile
        // filter.
        assertArrayEquals(new String[]{"Manual", "Leaflet", "Wiring"}, titles);
        // Server log entries read as method, path and status.
        assertTrue(downloads.server.requests.contains("GET /index/docindex.xml 200"));
    }

    /** An index over 64 KB (a long comment first) is read and saved whole. */
    @Test
    public void installReadsALargeIndexWhole() throws Exception {
        File root = Files.createTempDirectory("downloads").toFile();
        File index = new File(root, "index/docindex.xml");
        index.getParentFile().mkdirs();
        String served = new String(Files.readAllBytes(new File("stubs/downloads/index/docindex.xml").toPath()), "UTF-8");
        // Inserts a 70000-character comment right after the <index> tag, so every document entry
        // lies past the first 65536 bytes.
        Files.write(index.toPath(), served.replace("<index>", "<index><!--" + "x".repeat(70000) + "-->").getBytes("UTF-8"));
        downloads.server.stop();
        downloads.server = new DownloadServer(root, 443);
        // The new server serves the enlarged index from the temporary root on port 443.
        downloads.server.start();
        DocumentSelect dialog = open(false);
        ListView list = dialog.findViewById(R.id.lvDocuments);
        dialog.findViewById(R.id.btnOpen).performClick();
        await(() -> list.getAdapter().getCount() > 0);
        assertEquals(3, list.getAdapter().getCount());
        File saved = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "index/docindex.xml");
        // The saved copy must be byte-for-byte identical to the file served.
        assertArrayEquals(Files.readAllBytes(index.toPath()), Files.readAllBytes(saved.toPath()));
    }

    /** After a failed index download (no network), Open fetches the index again instead of opening it. */
    @Test
    public void openAfterAFailedIndexDownloadFetchesTheIndexAgain() throws Exception {
        DocumentSelect dialog = open(false);
        ListView list = dialog.findViewById(R.id.lvDocuments);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that it can be restored.
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network the index download fails.
        shadowOf(network).setActiveNetworkInfo(null);
        dialog.findViewById(R.id.btnOpen).performClick();
        awaitReloadPrompt();
        shadowOf(network).setActiveNetworkInfo(connected);
        dialog.findViewById(R.id.btnOpen).performClick();
        await(() -> list.getAdapter().getCount() > 0);
        // Filling the list shows that the index was fetched; no started activity shows that
        // nothing was opened.
        assertNull(app().getNextStartedActivity());
    }

    @Test
    public void openDownloadsAMissingDocumentAndOpensItAsPdfThenOpensItAtOnce() throws Exception {
        DocumentSelect dialog = open(true);
        Button button = dialog.findViewById(R.id.btnOpen);
        // Selects the row titled Manual.
        clickRow(dialog.findViewById(R.id.lvDocuments), "Manual");
        // The label is Download while the document is not saved locally.
        assertEquals("Download", button.getText().toString());
        button.performClick();
        // peek leaves the intent in place for getNextStartedActivity to take.
        await(() -> app().peekNextStartedActivity() != null);

        Intent view = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The document is handed out as a content URI under this provider authority, with a read
        // grant.
        assertEquals("com.ellelix.deviceadmin.nice.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File local = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "docs/d0c-manual-en.pdf");
        // The local file under docs must match the served manual_en.pdf byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/downloads/docs/manual_en.pdf").toPath()), Files.readAllBytes(local.toPath()));

        int requests = downloads.server.requests.size();
        // open(false) reuses the activity and leaves the downloaded file in place.
        dialog = open(false);
        button = dialog.findViewById(R.id.btnOpen);
        clickRow(dialog.findViewById(R.id.lvDocuments), "Manual");
        assertEquals("Open", button.getText().toString());
        button.performClick();
        assertNotNull(app().getNextStartedActivity());
        // Opening a document that is saved locally makes no request to the server.
        assertEquals(requests, downloads.server.requests.size());
    }

    @Test
    public void aFailedDownloadOffersTheReload() throws Exception {
        DocumentSelect dialog = open(true);
        clickRow(dialog.findViewById(R.id.lvDocuments), "Wiring");
        dialog.findViewById(R.id.btnOpen).performClick();
        awaitReloadPrompt();
        // The server answered 404 for the wiring PDF, and the prompt appears.
        assertTrue(downloads.server.requests.contains("GET /docs/wiring_en.pdf 404"));
    }

    private void awaitReloadPrompt() throws InterruptedException {
        String prompt = activity.getString(R.string.prompt_reloadix);
        // Tolerates no dialog and a closed dialog; it matches only a showing alert whose
        // tvAlertMessage equals prompt_reloadix.
        await(() -> {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            TextView message = shown == null || !shown.isShowing() ? null : shown.findViewById(R.id.tvAlertMessage);
            return message != null && prompt.equals(message.getText().toString());
        });
    }
}
