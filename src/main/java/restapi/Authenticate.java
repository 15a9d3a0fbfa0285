/*
 * Decides whether the app holds a valid licence and keeps it current against a licensing server.
 * isAuthenticated reads the stored token, renewal interval in days and last-renewal time in
 * minutes via isRegistrationValid. A valid registration may start a background Renew request;
 * otherwise it can open an AuthenticateDialog to register or renew by hand. Responses go through
 * processResponse, which stores the new token, options and timestamp, or through
 * processReturnCodes, which clears the licence on a refusal. The flags mustRegister and mustRenew
 * are recomputed on each check and read by the dialog to pick its mode.
 */
package restapi;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.deviceadmin.BuildConfig;
import com.ellelix.industrial.R;
import com.ellelix.services.DownloadTask;
import com.ellelix.util.NiLog;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Authenticate {

    /**
     * String resource id for the authentication-required message, not the text itself.
     */
    static public int MSG_AUTHREQUIRED = R.string.authentication_required;

    static final String TAG = "Authenticate";

    static final int mADAY = 60 * 24; // minutes in a day
    static final String UA = "LSI-AUTHREQUESTOR";
    static final String HASH_SALT = "HASH_SALT_PLACEHOLDER";

    /**
     * Field names read from or sent in the server's JSON body.
     */
    static final String JSON_RENEW = "renew";
    static final String JSON_TOKEN = "token";
    static final String JSON_OPTIONS = "options";
    static final String JSON_INSTANCE = "instance";
    static final String JSON_EMAIL = "email";

    /**
     * Keys under which the licence state is kept in Global.appPreferences and read back by
     * isRegistrationValid.
     */
    static final String KEY_RENEW = "auth_renew";
    static final String KEY_TOKEN = "auth_token";
    static final String KEY_OPTIONS = "auth_options";
    static final String KEY_EMAIL = "auth_email";
    static final String KEY_URL = "auth_url";
    static final String KEY_LASTRENEW = "auth_lastr";

    private Context mainActivity;

    /**
     * Both start true and are overwritten by isRegistrationValid; AuthenticateDialog reads them to
     * choose between register and renew mode.
     */
    protected Boolean mustRegister = true;
    protected Boolean mustRenew = true;
    /**
     * Gates background renewals: isAuthenticated returns at once while this is false, and only
     * renew() or the constructor state set it true.
     */
    protected Boolean verifyOnce = true;

    private String licenseToken;
    /**
     * Stops a second Renew request while one is in flight; cleared by bgRequestComplete.
     */
    private Boolean backgroundAuthIsRunning = false;
    private AuthenticateDialog authenticateDialog;

    private int verifyInterval;
    private int lastVerifyMinutes;
    private long minutesSinceVerified = 0;
    /**
     * Wall-clock milliseconds when the last background renewal was started, compared by renew()
     * against its 10-minute gap.
     */
    private long lastRenew = 0;

    /**
     * Handles the result of a background Renew: a non-zero code is logged and passed to
     * processReturnCodes, otherwise a body is stored through processResponse.
     */
    private ARequestCallback<ARestRequest> bgRequestComplete = new ARequestCallback<ARestRequest>() {
        @Override
        public void call(ARestRequest restRequest) {
            if (restRequest.responseCode != 0)
            {
                NiLog.e(TAG, "%d: %s", restRequest.responseCode, restRequest.responseMessage);
                processReturnCodes(restRequest);
            }
            else
            {
                if (restRequest.responseData != null && processResponse(restRequest))
                {
                    NiLog.d(TAG, "Renew successful");
                }
            }
            // Runs on success and failure alike, so further checks stay quiet until renew()
            // re-arms verifyOnce, and a new request may then be started.
            verifyOnce = false;
            backgroundAuthIsRunning = false;
        }
    };

    /**
     * Created on first call; later calls ignore their context, though isAuthenticated replaces the
     * stored one.
     */
    public static Authenticate getInstance(Context context) {
        if (instance == null) {
            instance = new Authenticate(context);
        }
        return instance;
    }

    private Authenticate(Context mainActivity) {
        // Installs the socket factory before any request this class starts, and it applies
        // process-wide to HttpsURLConnection.
        disableSSLCertificateChecking();
        this.mainActivity = mainActivity;
    }

    private static Authenticate instance;

    // installs a TLS context that uses the platform's default trust managers
    static void disableSSLCertificateChecking() {
        // On failure the stack trace is printed and the existing default socket factory stays in
        // place.
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public void renew(Context context) {
        if (BuildConfig.AUTHENTICATION_REQUIRED ) {
            if (System.currentTimeMillis() - lastRenew > 600000) { // 10 min interval
                // Re-arming verifyOnce makes the following check start a background renewal; no
                // dialog is shown from here.
                verifyOnce = true;
                isAuthenticated(context, false);
            }
        }
    }

    public boolean isOptionSet(String option) {
        boolean result = true;

        // An empty option name counts as set, so it returns true without reading preferences.
        if (option.length() > 0) {
            String activeOptions = Global.appPreferences.getString(KEY_OPTIONS);
            result = activeOptions.contains(option); // substring match, so 'DL' is true when 'DLP' exists too
        }
        return result;
    }

    private Boolean authDialogIsActive() {
        if (authenticateDialog != null) {
            return authenticateDialog.isActive;
        }
        return false;
    }

    /**
     * Returns false only when the stored registration is missing, expired or due for renewal; with
     * dialog true it also opens a single AuthenticateDialog for the user.
     */
    public boolean isAuthenticated(final Context mainActivity, boolean dialog) {

        boolean result = true;
        // The latest context is kept so a dialog opens on the current screen.
        this.mainActivity = mainActivity;

        // Builds without the authentication flag always count as authenticated and never touch
        // stored state.
        if (!BuildConfig.AUTHENTICATION_REQUIRED) {
            return result;
        }

        if (isRegistrationValid()) {

            if (!verifyOnce) {
                return result;
            }
            // Reached only while verifyOnce is true, so a renewal starts whenever the network is
            // up and none is running; the interval part, for 30 days, is 43200/3*2 = 28800
            // minutes.
            if (minutesSinceVerified > (verifyInterval*mADAY)/3*2 || verifyOnce) {

                if (DownloadTask.isNetworkAvailable() && !backgroundAuthIsRunning) {

                    backgroundAuthIsRunning = true;
                    // Stamped when the request starts, not when it succeeds, so a failing server
                    // is retried at most every 10 minutes.
                    lastRenew = System.currentTimeMillis();
                    NiLog.d(TAG, "Renew authentication started in background");
                    ARestRequest request = new ARestRequest(ARestRequest.Function.Renew, bgRequestComplete);
                    request.serverUri = Global.appPreferences.getString(KEY_URL);
                    new ARestTask(ApplicationMain.appContext).execute(request);
                }
            }
        }
        else {
            // An invalid registration fails even if the dialog is not requested or is already
            // open.
            result = false;
            if (dialog) {
                if (!authDialogIsActive()) {
                    NiLog.d(TAG, "Authentication Dialog requested");
                    authenticateDialog = new AuthenticateDialog(mainActivity, this);
                    authenticateDialog.setCancelable(false);
                    // The listener drops the reference, so authDialogIsActive returns false
                    // afterwards and a later check can open a fresh dialog.
                    authenticateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            NiLog.d(TAG, "Authentication Dialog dismissed");
                            if (isRegistrationValid()) {
                                NiLog.d(TAG, "Authenticated");
                            }
                            authenticateDialog = null;
                        }
                    });
                    authenticateDialog.show();
                }
            }
        }
        return result;
    }

    public boolean isAuthenticated(Context context) {
        return isAuthenticated(context, true);
    }

    /**
     * Reloads all three stored values on every call and updates mustRegister, minutesSinceVerified
     * and mustRenew as side effects.
     */
    private Boolean isRegistrationValid() {
        licenseToken = Global.appPreferences.getString(KEY_TOKEN);
        verifyInterval = Global.appPreferences.getInt(KEY_RENEW);
        lastVerifyMinutes = Global.appPreferences.getInt(KEY_LASTRENEW);

        Calendar rightNow = Calendar.getInstance();
        // The token is masked in the log, showing only whether one exists.
        NiLog.d(TAG, "Interval in Min: %d LastVerify: %d Token: %s",verifyInterval,lastVerifyMinutes,licenseToken.length() > 0 ? "***" : "");
        // A zero interval or timestamp counts as unregistered; processReturnCodes uses this by
        // zeroing the interval.
        if (licenseToken.length() == 0 || verifyInterval == 0 || lastVerifyMinutes == 0) {
            mustRegister = true;
        } else {
            mustRegister = false;
            // Current time in whole minutes since the epoch minus the stored minute stamp from
            // processResponse.
            minutesSinceVerified = (rightNow.getTimeInMillis()/(1000*60)) - lastVerifyMinutes;
            int nextVerify = lastVerifyMinutes + (verifyInterval *mADAY);
            // The subtraction reduces to verifyInterval*1440 - minutesSinceVerified; for 30 days
            // that is 43200 - elapsed, so renewal is due once 42480 minutes have passed.
            mustRenew = (nextVerify - lastVerifyMinutes - minutesSinceVerified) <= mADAY/2;
            // should be done 12 hrs before the end of the license
            NiLog.d(TAG, "Renew minutesSinceVerified = %d , Next verify %d, mustRenew = %s", minutesSinceVerified, nextVerify, mustRenew.toString());
        }
        // When mustRegister is set, mustRenew keeps its last value but the result is false either
        // way.
        return (!mustRenew && !mustRegister) ;
    }

    /**
     * Shared by the background callback and the dialog; only the listed codes change state, other
     * codes are just logged.
     */
    static void processReturnCodes(ARestRequest request) {

        NiLog.d(TAG, "Authenticate returned code %d", request.responseCode);
        NiLog.d(TAG, request.responseMessage);

        switch (request.responseCode)
        {
            // Clearing the token and interval makes the next isRegistrationValid set mustRegister,
            // so the dialog asks for a new registration.
            case 404:
            case 400: { // License invalidated
                Global.appPreferences.setString(KEY_TOKEN,"");
                Global.appPreferences.setInt(KEY_RENEW,0);
                NiLog.d(TAG, "License invalidated");
            }
            break;
            // The request body is logged for this code; stored licence data is left as it is.
            case 422: {
                NiLog.e(TAG, request.body);
            }
            break;
        }

    }
    /**
     * Stores a server answer holding renew and token; returns true only when it was stored, and
     * ignores the response code.
     */
    static boolean processResponse(ARestRequest request) {
        boolean result = false;
        try {
            JSONObject data = request.responseData;

            if (data.has(JSON_RENEW) && data.has(JSON_TOKEN)) {
                String token = data.getString(JSON_TOKEN);
                // A missing options field throws here before anything is written, and the catch
                // returns false.
                String options = data.getString(JSON_OPTIONS);
                Integer renew = data.getInt(JSON_RENEW);
                if (token.compareTo("*") != 0) { // '*' keeps the stored token and interval
                    Global.appPreferences.setString(KEY_TOKEN, data.getString(JSON_TOKEN));
                    Global.appPreferences.setInt(KEY_RENEW, renew);
                }
                Global.appPreferences.setString(KEY_OPTIONS, options);
                // Minutes since the epoch fit an int, e.g. 1,700,000,000,000 ms / 60000 =
                // 28,333,333.
                int stampMinutesNow = (int)(Calendar.getInstance().getTimeInMillis()/(1000*60));
                Global.appPreferences.setInt(KEY_LASTRENEW, stampMinutesNow);
                result = true;
                NiLog.d("AuthResponse", "Application has been (re)authenticated");
                NiLog.d("AuthResponse", "Auth parms - TOKEN: %s RENEW: %d OPTIONS: %s LASTRENEW: %d", Global.appPreferences.getString(KEY_TOKEN).length() > 0 ? "***" : "", renew, options, stampMinutesNow);
            }
        }
        catch (Exception e) {
            Log.e("AuthResponse", e.getMessage());
        }
        return result;
    }
}
