/*
 * Sets up process-wide static state when the app starts. attachBaseContext hooks in ACRA crash
 * reporting. onCreate then stores the context and resources in static fields, derives the debug
 * and emulator flags, starts NiLog and chooses the log level: verbose in debug builds, otherwise
 * the stored diagnostic preference. The static helpers below read appContext, so the one-argument
 * getColorCompat works only after onCreate has run.
 */
package com.ellelix.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.ellelix.deviceadmin.BuildConfig;
import com.ellelix.industrial.R;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;
import com.ellelix.util.Prandom;
import com.ellelix.util.Preferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA sends crash reports by mail after asking the user in a dialog. Each report carries only the
 * listed fields plus the last 200 lines of the named application log file.
 */
@ReportsCrashes(
        mailTo = "crash-reports@mail.example",
        mode = ReportingInteractionMode.DIALOG,
        customReportContent = {
                ReportField.BUILD,
                ReportField.USER_APP_START_DATE,
                ReportField.USER_CRASH_DATE,
                ReportField.USER_EMAIL,
                ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.CUSTOM_DATA,
                ReportField.STACK_TRACE,
                ReportField.LOGCAT},
        resToastText = R.string.crash_toast_text,
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        applicationLogFile = "Diagnostic/niceindu.log",
        applicationLogFileLines = 200
)

public class ApplicationMain extends Application {

    // Null until onCreate assigns it; static helpers that take no Context rely on it.
    static public Context appContext;
    public static Resources res;

    // The three flags start false in the static block below and are recomputed in onCreate.
    static public boolean isDebug;
    static public boolean runWithoutBluetooth;
    static public boolean isEmulator;
    static public int versionCode = 35400;
    static public String versionName = "L3.5.4-3209";
    static public String brandName = "";
    static public Date buildDate = BuildConfig.buildTime;
    // Starts from the build configuration and is replaced in onCreate by the verbose level or the
    // stored diagnostic level.
    static public int logLevel = BuildConfig.LOG_LEVEL;

    public static File logFile;
    public static BufferedWriter logWriter;

    public Global globalData;

    static {
        isDebug = false;
        runWithoutBluetooth = false;
        isEmulator = false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Initialising here, before onCreate, lets ACRA report crashes thrown during onCreate as
        // well.
        ACRA.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this; // Global Application Context
        globalData = Global.getInstance();

        res = getResources(); // Static Resource Access

        globalData.isInitialized = false;
        globalData.pRand = new Prandom();

        // Debug mode is taken from the debuggable flag of the installed application
        isDebug = ((appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Is the application run on a Android Emulator?
        isAndroidEmulator();

        // Start the logger
        NiLog.logInit();

        // Combines version, build date and the Global singleton's hash code; the same text becomes
        // ACRA custom data and is logged at the end of onCreate.
        String versionPackageTimeInfo = String.format("iDoor %s - %d - %s. Global: %d", versionName, versionCode, buildDate.toString(), Global.getInstance().hashCode());

        // Set appInfo and appBrand as custom data
        ACRA.getErrorReporter().putCustomData("appInfo", versionPackageTimeInfo);
        ACRA.getErrorReporter().putCustomData("appBrand", "LSI");

        if (isDebug) {
            logLevel = NiLog.LOG_VERBOSE;
            //noinspection PointlessBooleanExpression
            if (isEmulator || "UDP".compareTo("BT") == 0) {
                // In debug mode an emulator runs without Bluetooth, and a popup announces the
                // mode.
                runWithoutBluetooth = true;
                PopupDialog.l(appContext, "Debug and UDP Mode");
            } else {
                PopupDialog.l(appContext, "Debug mode");
            }
        } else {
            int Diag;
            Diag = Global.appPreferences.getInt(Preferences.PREF_DIAGLEVEL);
            // A stored level of zero or less counts as unset: it is replaced by NiLog.LOG_ERROR
            // and saved, so later starts read that value back.
            if (Diag <= 0) { // Initial call?
                Diag = NiLog.LOG_ERROR;
                Global.appPreferences.setInt(Preferences.PREF_DIAGLEVEL, Diag);
            }
            logLevel = Diag;
            ACRA.init(this);
        }

        // Logged last, so the message goes out under the log level chosen above.
        NiLog.a("MAIN", versionPackageTimeInfo);
    }

    @Override
    public void onTerminate() {
        // The logger is closed before the framework's own termination handling.
        NiLog.logClose();
        super.onTerminate();
    }

    // visibility is passed straight to setVisibility. An id that is not in the view is ignored.
    public static void visResource(View view, int id, int visibility) {
        View Element = view.findViewById(id);
        if (Element != null)
            Element.setVisibility(visibility);
    }

    // Sets isEmulator only when PRODUCT contains both "_x86" and "sdk_". For example,
    // "sdk_phone_x86" gives true and "sdk_phone_armv7" gives false. A null PRODUCT leaves the flag
    // unchanged.
    private static void isAndroidEmulator() {
        String buildProduct = Build.PRODUCT;

        // Is it an x86 SDK emulator image?
        if (buildProduct != null) isEmulator = buildProduct.contains("_x86") && buildProduct.contains("sdk_");
    }

    // The parent folders and the file are created first. Opening dest truncates an existing file.
    // Errors while opening or copying are logged and rethrown, as is a failing close.
    public static void copyFile(File source, File dest) throws IOException {

        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }

        if (!dest.exists()) {
            dest.createNewFile();
        }

        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(source).getChannel();
            dst = new FileOutputStream(dest).getChannel();
            // Copies src.size() bytes into dest starting at position 0.
            dst.transferFrom(src, 0, src.size());
        } catch (Exception e) {
            NiLog.x("I/O", e);
            throw e;
        } finally {
            // Both channels are closed in finally, whether the copy succeeded or threw.
            if (src != null) src.close();
            if (dst != null) dst.close();
        }
    }

    public static Drawable getDrawableCompat(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public static int getColorCompat(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    // Uses the static appContext, so it needs onCreate to have run.
    public static int getColorCompat(int id) {
        return ContextCompat.getColor(appContext, id);
    }

}
