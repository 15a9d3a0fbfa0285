/*
 * Describes one download: a root URL plus a relative filename become both a web URL and a target
 * file under the app's external files directory, and a downloaded XML index becomes a list of
 * UpgradeItem entries. buildURL runs after every change to the root or the filename, so url,
 * filepath and directory always follow the latest pair. The downloadResult and isFileIndex fields
 * are shared state between the createFileList overloads. Reading a local file sets isFileIndex,
 * parsing passes it down to each documents item, and the flag is cleared once parsing ends.
 */
package com.ellelix.upgrade;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.SupportServerPath;
import com.ellelix.util.NiLog;
import com.ellelix.util.StringConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NetworkFileItem {
    public static final String TAG = "NetworkFileItem";
    protected URL url;
    public String rootURL;
    public File filepath;
    public String filename, title, md5sum, server_md5, localFileName, language, profile, comment;
    public int lenghtOfFile;
    public boolean calcMd5 = false;
    public boolean selected = false;
    public boolean silent = false;
    public boolean keepInMemory = false;
    public boolean saveAsFile = true;
    public String result = null;
    public int resultCode = 0;
    public String downloadResult = null;
    /**
     * True only between a successful local file read and the end of the parse that follows it.
     */
    private boolean isFileIndex = false;
    public File directory;


    public NetworkFileItem(String rootURL, String filename) {
        setRootURL(rootURL);
        setFilename(filename);
    }

    /**
     * localFileName is assigned before setFilename so that buildURL can already swap in the local
     * name when it builds filepath.
     */
    public NetworkFileItem(String rootURL, String filename, String localFilename) {
        setRootURL(rootURL);
        this.localFileName = localFilename;
        setFilename(filename);
    }

    /**
     * Returns false unless hashing was requested and both the local and the server hash are known;
     * the comparison ignores case.
     */
    public boolean checksumMatch() {
        if (!calcMd5 || server_md5 == null || md5sum == null)
            return false;
        return md5sum.equalsIgnoreCase(server_md5);
    }

    public void setFilename(String filename) {
        // A null name becomes "", which makes buildURL set only the URL and leave filepath and
        // directory as they were.
        this.filename = filename == null ? "" : filename;
        buildURL();
    }

    /**
     * A null root falls back to the fixed default update server.
     */
    public void setRootURL(String rootURL) {
        if (rootURL == null) {
            this.rootURL = "https://updates.vendor.example/";
        } else
            this.rootURL = rootURL;
        // From the constructors this runs while filename is still null, so the real URL and
        // filepath only exist after the setFilename call that follows.
        buildURL();
    }

    private void buildURL() {
        try {
            // Spaces are encoded as %20 because java.net.URL does not encode them.
            String f = filename != null ? filename.replace(" ", "%20") : filename;
            // The slash is added only when the root lacks one, so "a/" and "a" with "x.pdf" both
            // give "a/x.pdf".
            url = new URL(String.format("%s%s%s", rootURL, rootURL.endsWith("/") ? "" : "/", f));
        } catch (MalformedURLException e) {
            url = null;
            NiLog.x(TAG, e);
        }
        if (filename != null && filename.length() > 0) {
            if (localFileName != null) {
                // With a local name, the stored filename is rebuilt from the URL path's folder and
                // extension around localFileName, so the file is saved under that name and keeps
                // the server's extension.
                filename = String.format("%s/%s.%s", StringConverter.fileFilePath(url.getPath()), localFileName, StringConverter.fileExtension(url.getPath()));
            }
            File baseDir = ApplicationMain.appContext.getExternalFilesDir(null);
            File target = new File(baseDir, filename);
            // A name such as "../x" that would resolve outside the external files directory is
            // rejected with an IllegalArgumentException, which escapes the constructor.
            if (!isWithin(baseDir, target)) {
                throw new IllegalArgumentException("File name outside download folder: " + filename);
            }
            filepath = target;
            directory = new File(filepath.getParent());
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first, and any IOException
     * counts as outside.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // The trailing separator stops "/data/files2/a" from passing as inside "/data/files".
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public String getHostName() {
        return url.getHost();
    }

    public URL getUrl() {
        return url;
    }

    /**
     * Uses the first path segment as the server area, but only when a further segment follows:
     * "/documents/a.pdf" splits into "", "documents", "a.pdf" and uses "documents", while "/a.pdf"
     * keeps the default.
     */
    public SupportServerPath getAuthType() {
        SupportServerPath result = SupportServerPath.documents;
        String[] s = url.getPath().split("/");
        if (s.length < 3)
            return result;
        try {
            result = SupportServerPath.fromString(s[1].toLowerCase(Locale.ENGLISH));
        } catch (Exception e) {
            // unknown path segment: keep the default
        }
        return result;
    }

    private ArrayList<UpgradeItem> createFileList() {
        if (downloadResult != null) {
            return createFileList(downloadResult);
        }
        return new ArrayList<>();
    }

    /**
     * Reads the whole file into downloadResult and then parses it like downloaded text; if the
     * read fails, downloadResult stays null and the result is an empty list.
     */
    public ArrayList<UpgradeItem> createFileList(File source) {
        downloadResult = null;
        try {
            FileInputStream is = new FileInputStream(source);
            downloadResult = StringConverter.convertStreamToString(is);
            is.close();
            // Set only after a successful read, so documents items built from this parse skip the
            // per-document check for an existing local file.
            isFileIndex = true;
        } catch (FileNotFoundException e) {
            NiLog.d(TAG, "File %s not found", source.getAbsolutePath());
        } catch (Exception e) {
            NiLog.x(TAG, e);
        }

        return createFileList();
    }

    public ArrayList<UpgradeItem> createFileList(String source) {
        ArrayList<UpgradeItem> fileList = new ArrayList<>();

        if (source == null)
            return fileList;
        try {
            // An empty source clears the index flag; a null source returns before that and leaves
            // the flag as it is.
            if (source.length() <= 0) {
                isFileIndex = false;
                return fileList;
            }

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(source));
            xpp.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces",
                    false);

            int eventType = xpp.getEventType();
            UpgradeItem item = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                item = null;
                if (eventType == XmlPullParser.START_TAG) {
                    // Each recognised start tag builds one item; item constructors read their
                    // attributes, and the documents item also consumes its children before the
                    // loop goes on.
                    String name = xpp.getName().toLowerCase(Locale.ENGLISH);

                    if (name.compareTo("documents") == 0) {
                        item = new UpgradeItem(UpgradeItem.UpdateTarget.tDcoument);
                        item.completeDocumentItem(xpp, isFileIndex);
                    }
                    else if (name.compareTo("application") == 0) {
                        item = new UpgradeItem();
                        item.completeItem(xpp);
                    }
                    else if (xpp.getName().compareTo("firmware") == 0) {
                        item = new UpgradeItem();
                        item.completeItem(xpp);
                    }
                    else if (xpp.getName().compareTo("database") == 0) {
                        item = new UpgradeItem();
                        item.completeItem(xpp);
                    }
                }
                if (item != null)
                    fileList.add(item);
                eventType = xpp.next();
            } // End while
        } catch (XmlPullParserException e) {
            // On a parse or read error, the items gathered before the error are still returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared after every parse, so a later call with downloaded text is treated as a network
        // list again.
        isFileIndex = false;
        return fileList;
    }

}
