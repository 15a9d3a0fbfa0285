/*
 * Represents one entry of the upgrade index: an application, firmware or database update read from
 * tag attributes, or a documents group that holds the ReferenceDocument entries chosen for this
 * client. For documents, completeDocumentItem drives the shared parser through the children and
 * keeps only complete, applicable and released entries. It prefers the user's language when two
 * entries share a profile and class, and it drops entries whose file already exists locally.
 * isApplicable() then decides whether the item is offered, and install hands the item to an
 * installer chosen by its target. serviceEvent forwards service responses to that installer.
 */
package com.ellelix.upgrade;

import android.content.Context;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.application.SupportServerPath;
import com.ellelix.deviceadmin.BuildConfig;
import com.ellelix.events.ServiceResponse;
import com.ellelix.help.DocumentFileItem;
import com.ellelix.util.NiLog;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.xmlpull.v1.XmlPullParser;

public class UpgradeItem extends DocumentFileItem {

    /**
     * Null until completeDocumentItem runs, so the accessors return 0 or an empty list for items
     * that are not documents.
     */
    public ArrayList<ReferenceDocument> referenceDocuments;

    public boolean isDownloaded = false;
    private final Global gData = Global.getInstance();
    private int code;
    private String version, format, dClass, brand, process, formatError, releaseNotes;
    private UpdateTarget updateTarget = UpdateTarget.notSet;
    private UpdateFormat updateFormat = UpdateFormat.notSet;
    private int updateType = -1;
    private int binSize, binStartAddress, binUpperAddress;
    private IntelRecord intelRecord;
    private UpgradeInstaller installer;

    private static final int HEX = 16;

    public UpgradeItem() {
        code = 0;
    }

    public UpgradeItem(UpdateTarget target) {
        this.updateTarget = target;
        this.code = 0;
    }

    public UpgradeItem(UpdateTarget target, String rootUrl, String filename) {
        super(rootUrl, filename);
        updateTarget = target;
        code = 0;
    }

    public UpgradeItem(String rootUrl, String filename) {
        super(rootUrl, filename);
        code = 0;
    }

    public Boolean isDocument() {
        return updateTarget == UpdateTarget.tDcoument;
    }

    public Integer documentCount() {
        if (referenceDocuments != null)
            return referenceDocuments.size();
        return 0;
    }

    public ArrayList<ReferenceDocument> getDocumentList() {
        if (referenceDocuments != null)
            return referenceDocuments;
        return new ArrayList<>();
    }

    public UpdateTarget getUpdateTarget() {
        return updateTarget;
    }

    public UpdateFormat getUpdateFormat() {
        return updateFormat;
    }

    public boolean isValidFile() {
        // Once isApplicable() has set calcMd5, a downloaded file also needs a matching server hash
        // to be valid.
        if (calcMd5) return isDownloaded && checksumMatch();
        return isDownloaded;
    }

    /** Runs the installer for this item's target; onComplete is called when it has finished. */
    public void install(Context context, Callable<Integer> onComplete) {
        // ANDROID targets get the app installer and every other target the firmware installer; the
        // reference is kept so serviceEvent can reach it while installation is in progress.
        installer = updateTarget == UpdateTarget.tAndroid ? new AppInstaller(context, this) : new FirmwareInstaller(context, this);
        installer.onUpgradeComplete = onComplete;
        installer.install();
    }

    public void serviceEvent(ServiceResponse r) {
        if (installer != null) installer.serviceEvent(r);
    }

    /**
     * Reads attributes only and does not move the parser, so the calling loop steps through this
     * tag's children itself.
     */
    public void completeItem(XmlPullParser xpp) {
        try {
            // A code that is too large for an int makes parseInt throw, which ends the attribute
            // reading here and leaves the message in comment.
            setCode(xpp.getAttributeValue(null, "code"));
            setFilename(xpp.getAttributeValue(null, "file"));

            setUpdateFormat(xpp.getAttributeValue(null, "format"));
            setUpdateTarget(xpp.getAttributeValue(null, "target"));
            this.profile = xpp.getAttributeValue(null, "profile");
            this.brand = xpp.getAttributeValue(null, "brand");
            this.version = xpp.getAttributeValue(null, "version");
            this.dClass = xpp.getAttributeValue(null, "class");
            this.server_md5 = xpp.getAttributeValue(null, "md5");
            this.process = xpp.getAttributeValue(null, "process");
            this.title = xpp.getAttributeValue(null, "title");
            this.comment = xpp.getAttributeValue(null, "notes");

        } catch (Exception e) {
            comment = e.getMessage();
        }
    }


    /**
     * Two entries with the same profile and class count as the same document. If the new one is in
     * the user's language, the old one is removed and false is returned so the caller adds the new
     * one; otherwise the new one is dropped.
     */
    private Boolean docListContains(ReferenceDocument newDoc) {
        for (ReferenceDocument doc : referenceDocuments){
            if ( (doc.profile == newDoc.profile) && (doc.dClass.compareToIgnoreCase(newDoc.dClass) == 0) ) {
                // Available as preferred language ?
                if (newDoc.language.compareToIgnoreCase(gData.languageCode) == 0 ) {
                    // Returning right after the removal keeps the for-each from going on over the
                    // changed list.
                    referenceDocuments.remove(doc);
                    return false;
                }
                else
                    return true;
            }
        }
        return false;
    }

    /**
     * Expects the parser on the documents start tag and leaves it on the matching end tag or at
     * the end of the document.
     */
    public int completeDocumentItem(XmlPullParser xpp, boolean isFileIndex) {
        referenceDocuments = new ArrayList<>();
        try {
            int eventType;

            xpp.next();
            while (true) {
                // The event is read again each turn because the ReferenceDocument constructor has
                // moved the parser on to the document end tag.
                eventType = xpp.getEventType();
                if (eventType == XmlPullParser.END_DOCUMENT)
                    break;
                else if (eventType == XmlPullParser.END_TAG) {
                    if (xpp.getName().compareTo("documents")  == 0)
                        break;
                }
                else if (eventType == XmlPullParser.START_TAG) {
                    String name = xpp.getName().toLowerCase(Locale.ENGLISH);

                    if (name.compareTo("document") == 0) {
                        ReferenceDocument checkDoc = new ReferenceDocument(xpp);
                        // Only entries with no completeness message go on to the language, OEM,
                        // profile and release checks.
                        if (checkDoc.checkCompleteness() == "") {
                            if (isApplicable(checkDoc, isFileIndex)) {
                                if (!docListContains(checkDoc)) {
                                    referenceDocuments.add(checkDoc);
                                }
                            }
                        }
                    }
                }
                xpp.next();
            }
            // Drop documents whose file already exists locally
            while (referenceDocuments.size() > 0) {
                boolean anyFound = false;
                for (ReferenceDocument doc : referenceDocuments) {
                    if (doc.fileExists) { // already existing
                        referenceDocuments.remove(doc);
                        anyFound = true;
                        break;
                    }
                }
                if (!anyFound)
                    break;
            }
        } catch (Exception e) {
            NiLog.x(NetworkFileItem.TAG, e);
            comment = e.getMessage();
        }
        return referenceDocuments.size();
    }


    /**
     * A negative document profile fits every client. A negative client profile accepts any
     * document profile listed in BuildConfig.PROFILES, so document 3 passes with PROFILES {1, 3}.
     * Otherwise the two profiles must be equal.
     */
    private boolean supportsProfile(Integer docProfile, Integer appProfile) {
        if (docProfile < 0)
            return true;
        else if (appProfile < 0) {
            for (Integer pr : BuildConfig.PROFILES) {
                if (pr == docProfile)
                    return true;
            }
            return false;
        }
        return docProfile == appProfile;
    }


    /**
     * Language passes when it is "*", null, the user's language or the default language. The OEM
     * must be LSI, compared without case. The profile must fit this client, and the result is the
     * release flag.
     */
    public Boolean isApplicable(ReferenceDocument doc, boolean isFileIndex) {
        SupportServerPath currentPath = SupportServerPath.documents;

        // Check language
        if ((doc.language == null) || doc.language.equals("*") || (doc.language.compareToIgnoreCase(gData.languageCode) == 0)) {
            // Proceed
        } else if (doc.language.compareTo(gData.defaultLanguage) == 0) {
            // Proceed
        } else
            return false;

        if (doc.oemName != null) {
            if ("LSI".compareTo("ADMN") == 0)
                return true;
            else if (doc.oemName.compareToIgnoreCase("LSI") == 0) {
            } else {
                return false;
            }
        }

        // Check client profile
        if (!supportsProfile(doc.profile, gData.getCurrentProfileId()))
            return false;

        if (!isFileIndex) {
            // For downloaded lists, records whether the document's file already exists locally,
            // stored under its uuid in the documents area; completeDocumentItem later drops those
            // entries.
            DocumentFileItem existingFile = new DocumentFileItem("https://updates.vendor.example/", currentPath.getServerPath() + doc.webFilename, doc.uuid);
            doc.fileExists = existingFile.exists();
        }

        return doc.isReleased;
    }



    /**
     * A documents item is offered when at least one document survived filtering; other items need
     * a title.
     */
    public boolean isApplicable() {
        if (updateTarget == UpdateTarget.tDcoument) {
            if (referenceDocuments != null)
                return referenceDocuments.size() > 0;
            return false;
        }
        if (title != null) {// Elke update moet een 'title' vekld hebben
            // Setting calcMd5 here makes isValidFile require a checksum match from then on.
            calcMd5 = true;
            switch (updateTarget) {
                case tAndroid:
                    // An app update is offered only when newer, for example code 120 against
                    // versionCode 118; K60 and DATABASE targets are never offered.
                    if (getCode() > ApplicationMain.versionCode)
                        return true;
                    break;
                case tK63:
                case tDpro:
                case tUdl2:
                    return true;
            }
        }
        return false;
    }

    public boolean setUpdateTarget(String what) {
        updateTarget = UpdateTarget.fromString(what);
        return updateTarget != UpdateTarget.notSet;
    }

    public boolean setUpdateFormat(String what) {
        updateFormat = UpdateFormat.fromString(what);
        return updateFormat != UpdateFormat.notSet;
    }

    public int getCode() {
        return code;
    }

    public void setCode(final String codeString) {
        // Needs at least three digits and nothing else: "105" gives 105, while "12", "1a5" and
        // null give -1.
        if (codeString != null && codeString.matches("[0-9]+") && codeString.length() > 2) {
            this.code = Integer.parseInt(codeString);
        } else {
            this.code = -1;
        }
    }

    public String getVersion() {
        // A missing version attribute is reported as "*".
        return version == null ? "*" : version;
    }


    public enum UpdateTarget {
        tAndroid("ANDROID"), tDatabase("DATABASE"), tDcoument("DOCUMENT"),
        tK63("K63"), tDpro("DPRO"), tUdl2("UDL2"), tK60("K60"),
        notSet("");

        private String tName;

        UpdateTarget(String tname) {
            this.tName = tname;
        }

        /**
         * Matching ignores case, and null or unknown text gives notSet; UpdateFormat.fromString
         * follows the same rule.
         */
        public static UpdateTarget fromString(String what) {
            if (what != null) {
                for (UpdateTarget d : UpdateTarget.values()) {
                    if (what.equalsIgnoreCase(d.tName)) {
                        return d;
                    }
                }
            }
            return notSet;
        }
    }

    public enum UpdateFormat {
        fBin("BIN"), fHex("HEX"), fText("TEXT"), fXml("XML"), fSql("SQL"), notSet("");

        private String name;

        UpdateFormat(String name) {
            this.name = name;
        }

        public static UpdateFormat fromString(String what) {
            if (what != null) {
                for (UpdateFormat d : UpdateFormat.values()) {
                    if (what.equalsIgnoreCase(d.name)) {
                        return d;
                    }
                }
            }
            return notSet;
        }
    }

    /**
     * The ids are the record type codes of the Intel HEX format, and fromInt maps any other value
     * to UNKNOWN.
     */
    public enum IntelHexRecordType {
        DATA(0),
        EOF(1),
        EXT_SEG(2),
        START_SEG(3),
        EXT_LIN(4),
        START_LIN(5),
        UNKNOWN(0xff);

        int id;

        IntelHexRecordType(int id) {
            this.id = id;
        }

        public int toInt() {
            return id;
        }

        public static IntelHexRecordType fromInt(int x) {
            for (IntelHexRecordType type : IntelHexRecordType.values()) {
                if (type.id == x) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public class IntelRecord {
        IntelHexRecordType type;
        int address;
        byte[] data;
        int length;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(type);
            sb.append(" @").append(String.format("0x%04X", address));
            sb.append(" [");
            for (byte _byte : data) {
                sb.append(String.format("0x%02X", _byte));
                sb.append(" ");
            }
            // Drops the space that follows the last byte.
            sb.setLength(sb.length() - 1);
            sb.append("]");
            return sb.toString();
        }
    }

}
