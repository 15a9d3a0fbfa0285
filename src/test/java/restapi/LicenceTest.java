/*
 * Starts MainActivity with licence preferences stored beforehand, takes the AuthenticateDialog it
 * opens and drives it, then reads what LicenceServer received on its queue and what the dialog,
 * the preferences and the main screen show. The request runs off the main thread, so awaitError
 * polls the error text and idles the main looper until the reply has been posted back. Each test
 * gets its own server from setUp, and tearDown stops that server.
 */
package restapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ellelix.application.Global;
import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.industrial.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.LicenceServer;

/**
 * The licence dialog against the licence server stand-in, which always refuses. Earlier state is the preferences the app itself stores; no state here passes the check.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /**
     * A new server per test from setUp, stopped in tearDown; its url() is what the tests type or
     * store as the licence URL.
     */
    private LicenceServer server;
    /**
     * Both set by start() and replaced by each further start().
     */
    private MainActivity activity;
    private AuthenticateDialog dialog;

    @Before
    public void setUp() throws Exception {
        server = new LicenceServer();
    }

    @After
    public void tearDown() {
        // Cancel as a user would, so the next start opens a dialog of its own.
        if (dialog != null && dialog.isShowing()) dialog.findViewById(R.id.btnCancel).performClick();
        server.stop();
    }

    /** No licence: the start opens the register dialog; the refusal is shown and nothing is stored. */
    @Test
    public void registerIsRefused() throws Exception {
        // An empty token with renew and last renew both 0 is the unlicensed state, in which the
        // start opens the dialog in register mode.
        storeLicence("", 0, 0);
        start();
        TextView register = dialog.findViewById(R.id.btnExecute);
        assertEquals("Register", register.getText().toString());
        type(R.id.etUrl, server.url());
        type(R.id.etToken, "LIC-123456");
        type(R.id.etEmail, "a@b.co.uk");
        // Register's enabled state follows the e-mail field as it is typed: the shorter address
        // leaves the button disabled and the longer one enables it.
        assertFalse(register.isEnabled());
        type(R.id.etEmail, "ann@b.co.uk");
        assertTrue(register.isEnabled());

        register.performClick();

        // poll waits up to 10 s for the request the server received and gives null if none
        // arrived.
        LicenceServer.Received sent = server.received.poll(10, TimeUnit.SECONDS);
        assertEquals("/register.php", sent.path);
        assertEquals(Global.appPreferences.getInstanceId(), sent.json.getString("instance"));
        assertEquals("ann@b.co.uk", sent.json.getString("email"));
        assertEquals("LIC-123456", sent.json.getString("token"));
        // The server's reply appears as status and reason, "404: Not Found"; the dialog stays open
        // and neither the token nor the last-renew time is written.
        assertEquals("404: Not Found", awaitError());
        assertTrue(dialog.isShowing());
        assertEquals("", Global.appPreferences.getString(Authenticate.KEY_TOKEN));
        assertEquals(0, Global.appPreferences.getInt(Authenticate.KEY_LASTRENEW));
        assertLocked();
    }

    /** An expired licence: the renew dialog sends the verify request to the stored URL, and the refusal invalidates it. */
    @Test
    public void renewIsRefused() throws Exception {
        storeExpiredLicence();
        start();
        TextView renew = dialog.findViewById(R.id.btnExecute);
        assertEquals("Renew", renew.getText().toString());
        // In renew mode the input block is hidden, so the click must use the URL and e-mail
        // already stored.
        assertEquals(View.GONE, dialog.findViewById(R.id.llInput).getVisibility());

        renew.performClick();

        LicenceServer.Received sent = server.received.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the stored URL", sent);
        assertEquals("/verify.php", sent.path);
        // The token sent is 64 lower-case hex digits and not the stored "LIC-123456" as typed.
        assertTrue(sent.json.getString("token").matches("[0-9a-f]{64}"));
        assertEquals("404: Not Found", awaitError());
        assertLocked();

        // the refusal invalidated the stored licence: the next start asks to register
        assertEquals("", Global.appPreferences.getString(Authenticate.KEY_TOKEN));
        // The old dialog is cancelled so that the second start opens a new one, which start() then
        // takes as the latest.
        dialog.findViewById(R.id.btnCancel).performClick();
        start();
        assertEquals("Register", ((TextView) dialog.findViewById(R.id.btnExecute)).getText().toString());
    }

    /** Renew mode hides the URL and e-mail fields; its click must not store their empty text. */
    @Test
    public void renewKeepsTheStoredUrlAndEmail() throws Exception {
        storeExpiredLicence();
        start();
        dialog.findViewById(R.id.btnExecute).performClick();
        // Checked straight after the click and before the reply, so the stored values must survive
        // the click itself; the awaitError call at the end lets the request finish before tearDown
        // stops the server.
        assertEquals(server.url(), Global.appPreferences.getString(Authenticate.KEY_URL));
        assertEquals("ann@b.co.uk", Global.appPreferences.getString(Authenticate.KEY_EMAIL));
        awaitError();
    }

    private void storeExpiredLicence() {
        // Minutes since the epoch, which fit in an int. With a 30-day period the last renew is 31
        // × 1440 = 44,640 minutes back, one day past 30 × 1440 = 43,200, so the start opens renew
        // mode.
        int now = (int) (System.currentTimeMillis() / 60000);
        storeLicence("LIC-123456", 30, now - 31 * 1440);
        Global.appPreferences.setString(Authenticate.KEY_URL, server.url());
        Global.appPreferences.setString(Authenticate.KEY_EMAIL, "ann@b.co.uk");
    }

    /**
     * renewDays is in days and lastRenewMinutes in minutes since the epoch, the units
     * storeExpiredLicence uses.
     */
    private static void storeLicence(String token, int renewDays, int lastRenewMinutes) {
        Global.appPreferences.setString(Authenticate.KEY_TOKEN, token);
        Global.appPreferences.setInt(Authenticate.KEY_RENEW, renewDays);
        Global.appPreferences.setInt(Authenticate.KEY_LASTRENEW, lastRenewMinutes);
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The licence dialog must be the latest dialog after the start; if another dialog came
        // last, the cast fails.
        dialog = (AuthenticateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    private void type(int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private String awaitError() throws InterruptedException {
        TextView error = dialog.findViewById(R.id.tvErrorMessage);
        await(() -> error.getText().length() > 0);
        return error.getText().toString();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // A 10 s deadline. Each pass sleeps 20 ms so the worker thread can post its result, then
        // idles the main looper to run it, about 500 passes at most.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The main screen's buttons stay disabled and the info line asks for a licence. */
    private void assertLocked() {
        // All five main-screen buttons must stay disabled while the licence is refused.
        for (int id : new int[]{R.id.btnOperator, R.id.btnAdjust, R.id.btnSearch, R.id.btnSettings, R.id.btnSaverest})
            assertFalse(activity.findViewById(id).isEnabled());
        assertEquals(activity.getString(R.string.authentication_required),
                ((TextView) activity.findViewById(R.id.tvInfomsg)).getText().toString());
    }
}
