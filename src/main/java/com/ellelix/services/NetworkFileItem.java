/*
 * Describes one file on a download server and turns downloaded XML index text into UpgradeItem
 * lists. The constructors and the two setters all go through buildURL, which rebuilds url,
 * filepath and directory from rootURL, filename and localFileName. Download code elsewhere fills
 * resultCode, downloadResult and the md5 fields, and checksumMatch compares the sums. The
 * createFileList overloads share downloadResult and isFileIndex. Reading from a File sets the
 * flag, the String parser passes it to each document entry, and the parser clears it when done.
 */
package com.ellelix.services;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.SupportServerPath;
import com.ellelix.upgrade.UpgradeItem;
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
    public static final String  TAG = "DNLi";

    public int                  lenghtOfFile;
    public String               filename;
    protected URL                url;
    public File                 filepath;
    public File                 directory;
    public String               rootURL;
    public String               comment;
    public String               profile;
    public String               language;
    public String               title;
    public String               localFileName;

    public boolean              calcMd5 = false;
    public String               md5sum;
    public String               server_md5;

    public boolean              selected = false;
    public boolean              silent = false;

    public boolean              keepInMemory = false;
    public boolean              saveAsFile = true;

    public String               result = null;
    public int                  resultCode = 0;
    public String               downloadResult = null;

    private boolean     isFileIndex = false;

    public static final String  DLPATH_URL = "https://downloads.example/";

    public static final String  DLPATH_INDEX      = "index/";
    private static final String   DLNAME_UPDATEINDEX_ARRAY[] = {"docindex.xml", "appindex.xml", "dbsindex.xml"};
    
    public static String getDocIndexName() {
        return DLNAME_UPDATEINDEX_ARRAY[0];
    }

    public static String getAppIndexName() {
        return DLNAME_UPDATEINDEX_ARRAY[1];
    }

    public static String getDbsIndexName() {
        return DLNAME_UPDATEINDEX_ARRAY[2];
    }
    
    public static String[] getAllIndexNames() {
        // Returns the backing array itself, so writing into it changes what the other three
        // getters return.
        return DLNAME_UPDATEINDEX_ARRAY;
    }


    //-------------------------------------------------------------------------------------------------
    public boolean checksumMatch() {
        // False unless calcMd5 is set and both sums are present; the comparison ignores case, so
        // "AB12" matches "ab12".
        return calcMd5 && server_md5 != null && md5sum != null ? md5sum.equalsIgnoreCase(server_md5) : false;
    }
    //-------------------------------------------------------------------------------------------------

    public NetworkFileItem(String rootURL, String filename) {
        this.setRootURL(rootURL);
        this.setFilename(filename);
    }

    public NetworkFileItem(String rootURL, String filename, String localFileName) {
        // localFileName must be set before setFilename, because buildURL reads it to rewrite
        // filename into a local name.
        this.setRootURL(rootURL);
        this.localFileName = localFileName;
        this.setFilename(filename);
    }

    /**
     * A null name is stored as "", which makes buildURL skip filepath and directory.
     */
    public void setFilename(String filename) {
        if (filename == null)
            filename = "";
        this.filename = filename;
        this.buildURL();
    }

    public void setRootURL(String rootURL) {
        if (rootURL == null)
            this.rootURL = DLPATH_URL;
        else
            this.rootURL = rootURL;
        this.buildURL();
    }


    private void buildURL() {
        try {
            // Only spaces are escaped, so "my doc.pdf" is requested as "my%20doc.pdf"; other
            // characters pass through unchanged.
            String fname = filename != null ? filename.replace(" ", "%20") : filename;
            this.url = new URL(
                    String.format("%s%s%s", this.rootURL, this.rootURL.endsWith("/") ? "" : "/", fname));
        }
        catch (MalformedURLException e) {
            // A malformed address leaves url null, and getHostName, getAuthType and the
            // localFileName branch below read url.
            this.url = null;
            NiLog.x(TAG, e);
        }
    
        if (this.filename != null && this.filename.length() > 0) {
            // With localFileName set, filename becomes a local path built from the directory part
            // and extension that StringConverter takes from the URL path. From then on, filename
            // no longer holds the server name.
            if (this.localFileName != null) {
                this.filename = String.format("%s/%s.%s",
                        StringConverter.fileFilePath(this.url.getPath()),
                        this.localFileName,
                        StringConverter.fileExtension(this.url.getPath()));
            }
            // Files live under the app's external files directory, mirroring the relative
            // filename.
            this.filepath  = new File(ApplicationMain.appContext.getExternalFilesDir(null), this.filename);
            this.directory = new File(filepath.getParent());
        }
    }
    
    public String getHostName() {
        return url.getHost();
    }

    public URL getUrl() {
        return url;
    }
    
    //-------------------------------------------------------------------------------------------------
    /**
     * Return the server path type taken from the first segment of the URL path.
     * Falls back to SupportServerPath.documents when it can't be determined.
     */
    public SupportServerPath getAuthType() {
        SupportServerPath authType = SupportServerPath.documents;
        // For path "/documents/a.pdf" the split gives ["", "documents", "a.pdf"], so sa[1] is
        // "documents". A path "/a.pdf" yields only two parts and keeps the default.
        String[] sa = this.url.getPath().split("/");
        if (sa.length >= 3) {
            try {
                // An unknown segment makes fromString throw, which is swallowed so the default
                // stands.
                authType = SupportServerPath.fromString(sa[1].toLowerCase(Locale.ENGLISH));
            } catch (Exception ex) {
            }
        }
        return authType;
    }
    //--------------------------------------------------------------------------------
    //  ArrayList of UpgradeItems created from download.
    //--------------------------------------------------------------------------------
    public ArrayList<UpgradeItem> createFileList() {
        // Parses whatever downloadResult currently holds; with nothing stored it returns an empty
        // list without parsing.
        return this.downloadResult != null ? createFileList(this.downloadResult) : new ArrayList<>();
    }
    //--------------------------------------------------------------------------------
    //  XML index read from file.
    //--------------------------------------------------------------------------------
    public ArrayList<UpgradeItem> createFileList(File docFile) {
        // Cleared first so a missing or unreadable file yields an empty list rather than a
        // previous download's text.
        this.downloadResult = null;

        try {
            FileInputStream fin = new FileInputStream(docFile);
            this.downloadResult = StringConverter.convertStreamToString(fin);
            fin.close();
            // Set only after a successful read; the String overload clears it after parsing.
            this.isFileIndex = true;
        }
        catch (FileNotFoundException ex) { }
        catch (IOException ex) {NiLog.x(TAG, ex);}
        catch (Exception ex) {NiLog.x(TAG, ex);}
        return createFileList();
    }
    //--------------------------------------------------------------------------------
    //  XML index parsed from string.
    //--------------------------------------------------------------------------------
    public ArrayList<UpgradeItem> createFileList(String downloadResult) {
        ArrayList<UpgradeItem> result = new ArrayList<UpgradeItem>();
        // Null and empty input both return an empty list.
        if (downloadResult == null)
            return result;
        try {
            if (downloadResult != null && downloadResult.length() > 0) {

                UpgradeItem recentFileItem = null;
                XmlPullParserFactory pullParserFactory;
                XmlPullParser parser;
                pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(false);
                parser = pullParserFactory.newPullParser();
                parser.setInput(new StringReader(downloadResult));
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);



                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Reset on every event so an item is added only for the start tag that created
                    // it.
                    recentFileItem = null;
                    if (eventType == XmlPullParser.START_TAG) {
                        // "documents" and "application" are matched on the lower-cased name, while
                        // "firmware" and "database" are compared against the raw tag name and so
                        // must be lower case in the XML.
                        String tagName = parser.getName().toLowerCase(Locale.ENGLISH);

                        if (tagName.compareTo("documents") == 0) {
                            recentFileItem = new UpgradeItem(UpgradeItem.UpdateTarget.tDcoument);
                            // Document entries also receive isFileIndex, so they can tell a
                            // locally read index from a downloaded one.
                            recentFileItem.completeDocumentItem(parser, this.isFileIndex);
                        }
                        else if (tagName.compareTo("application") == 0) {
                            recentFileItem = new UpgradeItem();
                            recentFileItem.completeItem(parser);
                        }
                        else if (parser.getName().compareTo("firmware") == 0) {
                            recentFileItem = new UpgradeItem();
                            recentFileItem.completeItem(parser);
                        }
                        else if (parser.getName().compareTo("database") == 0) {
                            recentFileItem = new UpgradeItem();
                            recentFileItem.completeItem(parser);
                        }
                    }
                    if (recentFileItem != null)
                        result.add(recentFileItem);
                    // Each complete* call consumes its element from the parser, and next() then
                    // moves past where it stopped.
                    eventType = parser.next();
                }
            }
        }
        catch (XmlPullParserException ex) {
            // On a parse or read error the items collected so far are still returned.
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Cleared so the next String parse is treated as a downloaded index unless
        // createFileList(File) sets it again.
        this.isFileIndex = false;
        return result;
    }
}
