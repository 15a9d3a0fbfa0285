/*
 * Appends formatted, level-filtered lines to a log file in a Diagnostic directory under the app's
 * external files directory, opening it lazily and rotating it into numbered copies once it grows
 * too large. The file and its writer live in ApplicationMain fields shared with the rest of the
 * app; log, createLogFile, logClose and manageLogFiles synchronize on the class, so opening,
 * writing and rotating do not interleave. The one-letter wrappers skip work for levels above the
 * configured logLevel before calling log(). x() turns an exception into one error line. zip() and
 * sendLogFiles() bundle every file in the directory into an archive offered through a send
 * chooser.
 */
package com.ellelix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.deviceadmin.BuildConfig;
import com.ellelix.industrial.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NiLog
{
    // Log levels
    public static final int LOG_ASSERT  = 1;   // Error - will impact or stop processing
    public static final int LOG_ERROR   = 3;   // Error - will need to follow up
    public static final int LOG_WARN    = 4;   // Warnings
    public static final int LOG_INFO    = 5;   // Information
    public static final int LOG_DEBUG   = 7;   // Debug
    public static final int LOG_VERBOSE = 9;

    public static final String LOG_FILENAME = "niceindu.log";

    /**
     * Chunk size used when copying log files into the zip archive.
     */
    private static int BUFFER = 4096;
    private static final int LOG_MAXFILES = 6;
    /**
     * Size of the active file, in bytes, above which it is rotated: 2000 * 1024 = 2,048,000.
     */
    private static final int LOG_MAXLENGTH = 2000 * 1024;
    /**
     * A rotated name is the directory prefix, then the base name, then a three-digit index, e.g.
     * prefix + niceindu.log-003.
     */
    private static final String LOG_FILETEMPLATE = "%s" + LOG_FILENAME + "-%03d";
    public static final String LOG_FILEPATH = "Diagnostic";

    /**
     * Holds the Diagnostic directory, not the log file itself; createLogFile sets it.
     */
    private static File logfilePath;

    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns the directory's name, Diagnostic, and works only after createLogFile has run with
     * storage mounted, because logfilePath is null until then.
     */
    public static String getLogfileName() {
        return logfilePath.getName();
    }

    /**
     * Creates the directory and file when they are absent and opens an appending writer, storing
     * both file and writer in ApplicationMain. When storage is not mounted, or an IOException
     * occurs, no new writer is assigned.
     */
    @SuppressLint("SetWorldReadable")
    private static synchronized void createLogFile(Context context) {
        if (isExternalStorageWritable()) {
            try { // Locate/create log file in user readable directory on phone
                logfilePath = new File(context.getExternalFilesDir(null),
                    LOG_FILEPATH);
                if (!logfilePath.exists()) {
                    logfilePath.mkdirs();
                }
                ApplicationMain.logFile = new File(logfilePath, LOG_FILENAME);
                if (!ApplicationMain.logFile.exists()) {
                    ApplicationMain.logFile.createNewFile();
                }
                // Passing false for ownerOnly gives read permission to everyone, not only to the
                // app.
                ApplicationMain.logFile.setReadable(true, false);
                ApplicationMain.logWriter = new BufferedWriter(new FileWriter(
                    ApplicationMain.logFile, true));
                if (ApplicationMain.isDebug) {
                    Log.i("LOG",
                        String.format("Log file %s opened",
                            ApplicationMain.logFile.toString()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else
            Log.e("LOG", "Failed to create log file");
    }

    /**
     * When ApplicationMain.isDebug is set, every level is written; otherwise levels above logLevel
     * are dropped. The message is used as a format string for args, or becomes "(NULL)" when null.
     * Each line is flushed right away, so zip() copies every line written so far even while the
     * writer is still open.
     */
    public static synchronized void log(String tag, int lvl, String message,
        Object... args) {

        if (!ApplicationMain.isDebug)
            if (lvl > ApplicationMain.logLevel)
                return;

        Calendar c = Calendar.getInstance();
        try {
            if (ApplicationMain.logWriter == null)
                createLogFile(ApplicationMain.appContext);
            // Without mounted storage or an openable file there is no writer, and nothing is logged.
            if (ApplicationMain.logWriter == null)
                return;

            if (message == null)
                message = "(NULL)";
            else
                message = String.format(message, args);

            // Only the day of the month and the time are written: level 5, tag "NET", on day 7 at
            // 9:05:03 gives "5-NET            : 7 -  9:05.03 : text", with the tag padded to 15
            // characters.
            String s = String.format(
                "%d-%-15s: %s - %2d:%02d.%02d : %s\n",
                lvl,
                tag,
                c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND),
                message);

            ApplicationMain.logWriter.append(s);
            ApplicationMain.logWriter.flush();
            addMessageToQueue(s);

            if (ApplicationMain.isDebug)
                Log.d("LOG",
                    String.format("%d-%-15s: %s", lvl, tag, message));

            // Runs after every write, so the size check includes the line just flushed; it takes
            // the same class lock, which this thread already holds.
            manageLogFiles();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the other resource overloads, the raw resource is formatted with args once, in log().
     */
    public static void log(String tag, int lvl, int resId, Object... args) {
        Resources resources = ApplicationMain.appContext.getResources();
        String message = resources.getString(resId);
        log(tag, lvl, message, args);
    }

    /**
     * This early return applies even when isDebug is set, whereas log() called directly skips
     * filtering in debug builds.
     */
    public static void i(String tag, String message, Object... args) {
        if (ApplicationMain.logLevel < LOG_INFO)
            return;
        log(tag, LOG_INFO, message, args);
    }

    public static void d(String tag, String message, Object... args) {
        if (ApplicationMain.logLevel < LOG_DEBUG)
            return;
        log(tag, LOG_DEBUG, message, args);
    }

    public static void e(String tag, String message, Object... args) {
        if (ApplicationMain.logLevel < LOG_ERROR)
            return;
        log(tag, LOG_ERROR, message, args);
    }

    public static void w(String tag, String message, Object... args) {
        if (ApplicationMain.logLevel < LOG_WARN)
            return;
        log(tag, LOG_WARN, message, args);
    }

    public static void v(String tag, String message, Object... args) {
        if (ApplicationMain.logLevel < LOG_VERBOSE)
            return;
        log(tag, LOG_VERBOSE, message, args);
    }

    public static void a(String tag, String message, Object... args) {
        if (ApplicationMain.logLevel < LOG_ASSERT)
            return;
        log(tag, LOG_ASSERT, message, args);
    }

    /**
     * The resource overloads check the level before fetching the string, so suppressed levels
     * never touch Resources.
     */
    public static void i(String tag, int resId, Object... args) {
        if (ApplicationMain.logLevel < LOG_INFO)
            return;
        String message = ApplicationMain.appContext.getResources()
                         .getString(resId);
        log(tag, LOG_INFO, message, args);
    }

    public static void d(String tag, int resId, Object... args) {
        if (ApplicationMain.logLevel < LOG_DEBUG)
            return;
        String message = ApplicationMain.appContext.getResources()
                         .getString(resId);
        log(tag, LOG_DEBUG, message, args);
    }

    public static void e(String tag, int resId, Object... args) {
        if (ApplicationMain.logLevel < LOG_ERROR)
            return;
        String message = ApplicationMain.appContext.getResources()
                         .getString(resId);
        log(tag, LOG_ERROR, message, args);
    }

    public static void w(String tag, int resId, Object... args) {
        if (ApplicationMain.logLevel < LOG_WARN)
            return;
        String message = ApplicationMain.appContext.getResources()
                         .getString(resId);
        log(tag, LOG_WARN, message, args);
    }

    public static void v(String tag, int resId, Object... args) {
        if (ApplicationMain.logLevel < LOG_VERBOSE)
            return;
        String message = ApplicationMain.appContext.getResources()
                         .getString(resId);
        log(tag, LOG_VERBOSE, message, args);
    }

    public static void a(String tag, int resId, Object... args) {
        if (ApplicationMain.logLevel < LOG_ASSERT)
            return;
        String message = ApplicationMain.appContext.getResources()
                         .getString(resId);
        log(tag, LOG_ASSERT, message, args);
    }

    /**
     * Logs the exception at error level as three parts: its message ("NULL" when absent), its
     * toString, and the leading stack frames whose class names contain "ellelix", one per line.
     * Any failure while doing this is swallowed, so reporting an exception never throws.
     */
    public static void x(String method, Exception ex) {
        try {
            String exMsg = "NULL";
            String exDiag = ex.toString();
            String exTrap = "";
            if (ex.getMessage() != null) {
                exMsg = ex.getMessage();
            }

            // Collect the leading stack frames that belong to the application
            StackTraceElement[] elements = ex.getStackTrace();
            String sep = "";
            // Stops at the first frame outside those classes; when the top frame belongs to
            // another library, the Stack part is empty.
            for (StackTraceElement e : elements) {
                String cls = e.getClassName();
                String cfn = e.getMethodName();
                String num = e.getFileName() + ":" + e.getLineNumber();

                if (cls.contains("ellelix")) {
                    exTrap += sep + String.format("Class: %s at %s in %s",
                        cls, cfn, num);
                    sep = "\n";
                } else
                    break;
            }
            ex.printStackTrace();
            String message = "Trap %s (%s). Stack: %s";
            // The collected texts are passed as format args, so a % inside an exception message is
            // not read as a format specifier.
            log(method, LOG_ERROR, message, exMsg, exDiag, exTrap);
        }
        catch (Exception ignore) {
        }
    }

    /**
     * Level 0 is below every named level, so the start marker is written whenever logLevel is zero
     * or more.
     */
    public static void logInit() {
        createLogFile(ApplicationMain.appContext);
        log("LOG", 0, "Application starting ==========");
    }

    /**
     * Setting the writer to null makes the next log() call reopen the file through createLogFile.
     * The scan asks the media scanner to index the closed file.
     */
    public static synchronized void logClose() {
        if (ApplicationMain.logWriter != null) {
            try {
                ApplicationMain.logWriter.close();
                ApplicationMain.logWriter = null;
                Log.i("NIL", "Log " + ApplicationMain.logFile.toString()
                    + " closed");
                MediaScannerConnection.scanFile(ApplicationMain.appContext,
                    new String[] { ApplicationMain.logFile.toString() }, null,
                    null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the writer, deletes every file in the Diagnostic directory including rotated copies,
     * then reopens a fresh log and writes the start marker. The deletion locks on the
     * ApplicationMain.logFile object, not on the class lock that log() uses.
     */
    public static void logDelete() {
        logClose();
        Context appContext = ApplicationMain.appContext;
        synchronized (ApplicationMain.logFile) {
            File logdirectory = new File(
                appContext.getExternalFilesDir(null), LOG_FILEPATH);
            File[] files = logdirectory.listFiles();
            for (File f : files) {
                f.delete();
            }
        }

        logInit();
    }

    private static synchronized void manageLogFiles() {
        if (ApplicationMain.logFile.length() > LOG_MAXLENGTH) {
            File logfile = null;
            try {
                // Removing the base name leaves the directory path with its trailing separator,
                // which is the prefix the template expects.
                String filename = ApplicationMain.logFile.getAbsolutePath()
                    .replace(LOG_FILENAME, "");

                // The writer is closed before the file it writes to is renamed; createLogFile
                // opens a new writer at the end.
                ApplicationMain.logWriter.close();

                // Counts down so each copy moves up one index before the copy below takes its
                // name: at i = 6, -007 is deleted and -006 becomes -007, and so on until -000
                // becomes -001. Numbered copies therefore run from -000 to -007, and after the
                // loop logfile names the -000 slot.
                for (int i = LOG_MAXFILES; i >= 0; i--) {
                    File nwFile = new File(String.format(Locale.ROOT,
                        LOG_FILETEMPLATE, filename, i + 1));
                    if (nwFile.exists()) {
                        nwFile.delete();
                        if (ApplicationMain.isDebug)
                            Log.i("LOG",
                                String.format("File %s deleted",
                                    nwFile.getName()));
                    }

                    logfile = new File(String.format(Locale.ROOT,
                        LOG_FILETEMPLATE, filename, i));
                    if (logfile.exists()) {
                        logfile.renameTo(nwFile);
                        if (ApplicationMain.isDebug)
                            Log.i("LOG", String
                                .format("File %s renamed to %s",
                                    logfile.getName(), nwFile.getName()));
                    }
                }

                boolean ren = ApplicationMain.logFile.renameTo(logfile);
                if (ren) {
                    if (ApplicationMain.isDebug)
                        Log.i("LOG",
                            String.format("File %s renamed to %s",
                                ApplicationMain.logFile.getName(),
                                logfile.getName()));
                } else {
                    Log.i("LOG",
                        String.format("File %s rename to %s failed",
                            ApplicationMain.logFile.getName(),
                            logfile.getName()));
                    // If the rename fails, the active file is deleted, so its contents are lost
                    // instead of rotated, and a new empty file starts.
                    ApplicationMain.logFile.delete();
                }

                createLogFile(ApplicationMain.appContext);

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void addMessageToQueue(String s) {
    }

    /**
     * Builds the archive first; if that fails, a long toast names the zip and nothing is sent.
     * Otherwise a send intent carrying the build number in subject and body is offered through a
     * chooser.
     */
    public static void sendLogFiles(Context context) {
        Global global = Global.getInstance();
        File zip = zip(context);
        if (zip == null) {
            PopupDialog.l(context, global.rString(R.string.toast_FailCreateCom) + "niceIndustrialTrace.zip");
            return;
        }
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Loading Systems diagnostic data, Build: "
            + BuildConfig.BUILD_NUMBER);
        emailIntent.putExtra(Intent.EXTRA_TEXT,
            "Loading Systems diagnostic data\nBuild date: " +
                BuildConfig.buildTime.toString() + "\nBuild Nr: " + BuildConfig.BUILD_NUMBER + "\n\n");
        // The zip is attached as a content URI from the FileProvider whose authority is the
        // package name plus ".nice.provider", not as a raw file path.
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".nice.provider", zip));
        context.startActivity(Intent.createChooser(emailIntent,
            global.rString(R.string.info_sendingemail)));
    }

    /**
     * Writes the archive in the external files directory, beside the Diagnostic directory and not
     * inside it, so the archive never includes itself; any earlier archive is truncated. Each file
     * becomes one entry named after the file. When anything fails, it closes the open streams and
     * returns null.
     */
    @Nullable
    public static File zip(Context context) {
        File zip = new File(context.getExternalFilesDir(null), "niceIndustrialTrace.zip");

        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            FileOutputStream dest = new FileOutputStream(zip);
            out = new ZipOutputStream(new BufferedOutputStream(dest));

            byte data[] = new byte[BUFFER];
            File[] directory = new File(context.getExternalFilesDir(null), LOG_FILEPATH).listFiles();
            for (File f: directory) {
                Log.v("Compress", "Adding: " + f.getName());
                FileInputStream fi = new FileInputStream(f);
                origin = new BufferedInputStream(fi, BUFFER);

                String filename = f.getName();
                // getName holds no separator, so the substring keeps the whole file name.
                ZipEntry entry = new ZipEntry(filename.substring(filename.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            out.close();
            return zip;
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                if (origin != null) origin.close();
                if (out != null) out.close();
            } catch (IOException ignore) {
            }
        }

        return null;
    }
}
