/*
 * Reads one document entry of a documents upgrade list from an XmlPullParser into public fields
 * and checks that the entry is complete. The constructor takes over a parser that sits on the
 * document start tag and returns once it reaches the matching end tag. On the way it sends the
 * text of each known child element through NodeIdent to a field or to a parsing setter.
 * checkCompleteness then gives the first missing or invalid part, or "" when the entry can be
 * used. Any exception during parsing ends the read, and its message is kept in comment.
 */
package com.ellelix.upgrade;

import com.ellelix.util.NiLog;
import com.ellelix.util.StringConverter;

import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class ReferenceDocument {

    String TAG = "UPDOC";
    /**
     * Defaults are "" so checkCompleteness can test lengths, and language "*" means any language
     * unless a two-letter code is read.
     */
    public String uuid = "", title = "", summary = "", webFilename = "", oemName = "", md5sum = "", language = "*", dClass = "";
    /**
     * 999 lies above the accepted range, so an entry without a profile element fails
     * checkCompleteness.
     */
    public Integer profile = 999;
    public long releaseDate = 0;
    public Boolean fileExists = false;
    Boolean isReleased = false;
    private String comment = "";

    enum NodeIdent {
        NI_Title("title"), NI_Summary("summary"), NI_Class("class"), NI_UUID("uuid"), NI_Oem("oem"), NI_Profile("profile"),
        NI_Filename("filename"), NI_MD5("md5"), NI_Released("released"), NI_ReleaseDate("releasedate"), NI_Language("language"),
        NI_None("");

        private String tName;

        NodeIdent(String tname) {
            this.tName = tname;
        }

        /**
         * Matching ignores case; an unknown or null name gives null rather than NI_None, which the
         * text handling logs as unexpected.
         */
        public static NodeIdent fromString(String what) {
            if (what != null) {
                for (NodeIdent d : NodeIdent.values()) {
                    if (what.equalsIgnoreCase(d.tName)) {
                        return d;
                    }
                }
            }
            return null;
        }
    }

    public ReferenceDocument(XmlPullParser xpp) {
        try {
            int eventType;
            String strName = "?";
            NodeIdent currentNode = NodeIdent.NI_None;

            // The uuid is an attribute of the document start tag, so it must be read before the
            // parser moves on.
            uuid = xpp.getAttributeValue(null, "uuid");
            eventType = xpp.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        strName = xpp.getName();
                        currentNode = NodeIdent.fromString(strName.toLowerCase(Locale.ENGLISH));
                        break;
                    case XmlPullParser.END_TAG:
                        // Resetting on every end tag stops whitespace text between elements from
                        // overwriting the last field.
                        currentNode = NodeIdent.NI_None;
                        if (xpp.getName().toLowerCase(Locale.ENGLISH).compareTo("document") == 0) {
                            NiLog.v(TAG, "Completed DocUpdate for ´%s´ Profile %d OEM %s - %s", title, profile, oemName, checkCompleteness());
                            // Returns with the parser on the document end tag; the caller's next
                            // call moves past it.
                            return;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Text inside an unknown element is logged and dropped, and NI_None text
                        // is ignored by the switch.
                        if (currentNode == null)
                            NiLog.d(TAG, "Unexpected node '%s' in documents upgrade list", strName);
                        else {
                            switch (currentNode) {
                                case NI_Title:
                                    title = xpp.getText();
                                    break;
                                case NI_Summary:
                                    summary = xpp.getText();
                                    break;
                                case NI_Class:
                                    dClass = xpp.getText();
                                    break;
                                case NI_Oem:
                                    oemName = xpp.getText();
                                    break;
                                case NI_Profile:
                                    setProfile(xpp.getText());
                                    break;
                                case NI_Filename:
                                    webFilename = xpp.getText();
                                    break;
                                case NI_MD5:
                                    md5sum = xpp.getText();
                                    break;
                                case NI_Language:
                                    setLanguage(xpp.getText());
                                    break;
                                case NI_Released:
                                    setReleased(xpp.getText());
                                    break;
                                case NI_ReleaseDate:
                                    setReleaseDate(xpp.getText());
                                    break;
                            }
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            // Parsing stops at the first exception, and the fields read so far remain.
            comment = e.getMessage();
        }
    }

    public String toString() {
        return String.format(Locale.ENGLISH, "%s (%s) - %d for %s", title, language, profile, oemName);
    }

    void setProfile(String s) {
        // Text that ascii2Int cannot convert falls back to -1, which UpgradeItem treats as a
        // profile for all clients.
        profile = StringConverter.ascii2Int(s, -1);
    }

    private void setReleased(String s) {
        // Any non-zero number marks the entry released; "0" or unparsable text leaves it
        // unreleased.
        int release = StringConverter.ascii2Int(s, 0);
        isReleased = (release != 0);
    }

    private void setReleaseDate(String s) {
        releaseDate = StringConverter.ascii2Int(s, 0);
    }

    private void setLanguage(String s) {
        // Only two-character codes are taken and uppercased, for example "nl" becomes "NL";
        // anything else keeps "*".
        if (s.length() == 2) {
            language = s.toUpperCase(Locale.ENGLISH);
        }
    }

    /**
     * Checks run in a fixed order and the first failure is returned, so an entry missing both
     * title and md5 reports only "Title missing".
     */
    public String checkCompleteness() {
        if (uuid.length() == 0)
            return "Uuid missing";
        if (title.length() == 0)
            return "Title missing";
        if (webFilename.length() == 0)
            return "Web filename missing";
        if (oemName.length() == 0)
            return "Oem missing";
        if (md5sum.length() == 0)
            return "MD5sum missing";
        // Profiles above 15 are rejected; negative values pass.
        if (profile > 15)
            return "profile out of range";
        if (!isReleased)
            return "not yet released";

        return "";
    }


}
