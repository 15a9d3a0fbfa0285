/*
 * Loads one saved attribute file of JSON and exposes its header fields and attribute values, or
 * describes a folder when given a directory. The constructor does all the work: it rejects files
 * over 16384 bytes, parses the file through readJson, checks the required name, comment, profile
 * and attribute list, fills optional fields with placeholder text and builds a map from each
 * attribute id to its value. isValid becomes true only when every check passes. setName and
 * setComment edit the parsed JSON in memory through updateString.
 */
package com.ellelix.saverestore;

import com.ellelix.application.Global;
import com.ellelix.industrial.R;
import com.ellelix.util.NiLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributeFileItem {
    static final String TAG = "AttributeFileItem";
    /**
     * Opaque object for the caller; the class only stores and returns it.
     */
    private Object tag = null;
    private final Global gData = Global.getInstance();

    // must be integer type, even when string
    private String feature = "0";
    private String serial = "??";
    private String proBrand = "??";
    private String proDeviceName = "??";

    private Integer profile = -1; // range 1..15
    private Integer firmVersion = -1;
    private Integer firmBuild = -1;
    private String name;
    private String comment;
    private String source;
    private String datetime;
    private File jsonFile;

    /**
     * Parsed file content; stays null for directories, oversized files and files readJson could
     * not parse.
     */
    private JSONObject attrData;
    private JSONArray attrValues;
    private boolean isValid = false;
    private int count;
    /**
     * Maps each entry's "ai" to its "iv"; when an id repeats, the later entry wins.
     */
    private HashMap<Integer,Integer> attributeIndex;

    /**
     * Public selection flag that this class never reads or sets itself.
     */
    public boolean isSelected = false;

    public AttributeFileItem(File _file_) {
        attributeIndex = new HashMap<>() ;

        try {
            if (_file_.isFile()) {
                // Files larger than 0x4000 (16384) bytes are rejected before any reading.
                if (_file_.length() > 0x4000) {
                    isValid = false;
                    return;
                }
                attrData = readJson(_file_);
                // More than two keys are required. A missing n, c or p throws, is logged by the
                // catch below and leaves the item invalid.
                if (attrData != null && attrData.length() > 2) {
                    name = attrData.getString("n");
                    comment = attrData.getString("c");
                    profile = attrData.getInt("p");
                    // A profile outside 1..15 leaves isValid false, although name and comment are
                    // already set.
                    if (!(profile >= 1 && profile <= 15)) {
                        return;
                    }

                    count = attrData.getJSONArray("attr").length();
                    // Only lists of 1 to 255 attributes are accepted.
                    if (count == 0 || count > 255) {
                        return;
                    }

                    attrValues = attrData.getJSONArray("attr");

                    // compatibility check
                    firmVersion = attrData.isNull("fvr") ? -1 : attrData.getInt("fvr");
                    firmBuild = attrData.isNull("pvr") ? -1 : attrData.getInt("pvr");
                    // Missing or null optional keys fall back to placeholder text. A missing "fea"
                    // falls back to "0", so getFeatureMask can still parse it.
                    proBrand = attrData.isNull("brn") ? "brand=?" : attrData.getString("brn");
                    serial = attrData.isNull("ser") ? "serial=?" : attrData.getString("ser");
                    proDeviceName = attrData.isNull("dev") ? "device=?" : attrData.getString("dev");
                    feature = attrData.isNull("fea") ? "0" : attrData.getString("fea");
                    source = attrData.isNull("adev") ? "sender=?" : attrData.getString("adev");
                    datetime = attrData.isNull("date") ? "date=?" : attrData.getString("date");

                    // create the lookup table
                    for(Integer i = 0;i< attrValues.length() ;i++){
                        // Each entry must hold integer "ai" and "iv", otherwise the JSONException
                        // ends construction with isValid still false.
                        attributeIndex.put(attrValues.getJSONObject(i).getInt("ai"),attrValues.getJSONObject(i).getInt("iv"));
                    }

                    isValid = true;
                    // jsonFile is set only for accepted files and for directories, so a rejected
                    // file leaves it null and getFileNamePart returns "".
                    jsonFile = _file_;
                }
            } else if (_file_.isDirectory()) {
                jsonFile = _file_;
                name = _file_.getName();
                // Directories get the folder hint as comment but stay invalid, with no attribute
                // data.
                comment = gData.rString(R.string.hint_Folder);
            }
        } catch (JSONException ex){
            NiLog.x("AFI", ex);
        }
    }

    public Integer getProfile() {
        return profile;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public int getFirmwareVersion() {
        return firmVersion;
    }

    public int getBuildVersion() {
        return firmBuild;
    }

    public int getFeatureMask() {
        // Parses the stored text on each call, e.g. "12" gives 12. Text that is not a decimal
        // integer throws NumberFormatException.
        return Integer.parseInt(feature);
    }

    public String getSerial() {
        return serial;
    }

    public String getDeviceName() {
        return proDeviceName;
    }

    public String getBrand() {
        return proBrand;
    }

    public String getSource() {
        return source;
    }

    public String getDatetime() {
        return datetime;
    }

    public boolean isValid() {
        return isValid;
    }

    public int getCount() {
        return count;
    }

    public File getFile() {
        return jsonFile;
    }

    public String getFileName() {
        return jsonFile.getName();
    }

    public JSONObject getJsonMain(){
        return attrData;
    }

    /**
     * For a directory this is the part after the last '/' of the absolute path. For a file it is
     * the name without its last extension, e.g. "a.b.json" gives "a.b". A name whose only dot is
     * the first character, like ".cfg", is kept whole because pos must be above 0.
     */
    public String getFileNamePart() {
        if (jsonFile != null) {
            String fileName;
            if(isDirectory()){
                fileName = jsonFile.getAbsolutePath();
                int pos = jsonFile.getAbsolutePath().lastIndexOf('/');
                if (pos > 0) {
                    fileName = fileName.substring(pos +1 );
                }
            }else {
                fileName = jsonFile.getName();
                int pos = jsonFile.getName().lastIndexOf('.');
                if (pos > 0) {
                    fileName = fileName.substring(0, pos);
                }
            }
            return fileName;
        }
        return "";
    }
    public String getAbsolutePath(){
        return  jsonFile.getAbsolutePath() ;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object _tag) {
        tag = _tag;
    }

    /**
     * Returns true whenever the JSON holds a "c" string, even if the text is unchanged. Returns
     * false when attrData is null or the key is missing.
     */
    public Boolean setComment(String comment) {
        if (updateString("c", comment)) {
            this.comment = comment;
            return true;
        }
        return false;
    }

    public Boolean setName(String name) {
        if (updateString("n", name)) {
            this.name = name;
            return true;
        }
        return false;
    }

    /**
     * Replaces the key only when the text differs, and only in the in-memory object; nothing here
     * writes the file. Both setters update their field only after this returns true.
     */
    private Boolean updateString(String key, String value) {
        try {
            if (attrData != null) {
                if (value.compareTo(attrData.getString(key)) != 0) {
                    attrData.remove(key);
                    attrData.put(key, value);
                }
                return true;
            }
        } catch (JSONException ex) {
            NiLog.x(TAG, ex);
        }
        return false;
    }

    /**
     * Returns {attribute id, value} for the i-th list entry, e.g. {"ai":7,"iv":3} gives [7, 3], or
     * null when either key is absent.
     */
    public int[] getValueByIndex(int i){
        int[] val = new int[2] ;
        try {
            val[0] = attrValues.optJSONObject(i).getInt("ai");
            val[1] = attrValues.optJSONObject(i).getInt("iv");
        } catch (JSONException e) {
            return null;
        }
        return  val ;
    }

    public int getValueByKey(int key){
        // Uses the table built in the constructor. -1 means the id is absent, so a stored value of
        // -1 cannot be told apart from a missing id.
        if(attributeIndex.containsKey(key)){
            return attributeIndex.get(key);
        }

        return -1;
    }

    public boolean isDirectory(){
        if (jsonFile != null) {
            return jsonFile.isDirectory();
        }
        return false;
    }

    /**
     * Read the json file and return the JsonObject
     *
     */
    private JSONObject readJson(File jsonFile) {
        FileInputStream ins;
        try {
            ins = new FileInputStream(jsonFile);

            // The buffer is sized from available() and filled by a single read; a shorter read
            // returns null.
            int size = ins.available();
            // Read the entire file into a local byte buffer.
            byte[] buffer = new byte[size];
            if (ins.read(buffer, 0, size) != size) {
                ins.close();
                return null;
            }
            ins.close();

            // Convert the buffer into a string.
            String text = new String(buffer, "UTF-8");

            // Parse the text into a JSONObject.  Return null if it fails.
            return new JSONObject(text);
        } catch (IOException ex) {
            // I/O and parse errors are logged with the file path and end in the null return below.
            NiLog.e(TAG, "I/O error %s on file %s", ex.getMessage(), jsonFile.getAbsolutePath());
        } catch (JSONException ex) {
            NiLog.e(TAG, "%s on file %s", ex.getMessage(), jsonFile.getAbsolutePath());
        }
        return null;
    }
}
