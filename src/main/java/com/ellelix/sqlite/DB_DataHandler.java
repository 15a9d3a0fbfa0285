/*
 * Reads attribute profiles, enumerations, feature lists, restore order and help texts from an
 * SQLite file through one shared helper instance. Feature filtering is built in
 * appendFeatureQuery, which for a nonzero feature relies on the per-profile group counts that
 * getNumFeatureGroups caches in groups and currentGroupsProfile. loadProfile and the min/max ID
 * lookups use that filter. setLocale rebuilds locale-dependent tables by running SQL commands
 * stored in the database itself. Most query methods lock on this instance, log failures through
 * NiLog and return defaults such as an empty string, 0, -1, an empty list or null instead of
 * throwing.
 */
package com.ellelix.sqlite;

import static com.ellelix.sqlite.DB_DataSql.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ellelix.application.Global;
import com.ellelix.help.HelpItem;
import com.ellelix.profile.AttributeEnum;
import com.ellelix.profile.AttributeProperty;
import com.ellelix.profile.AttributePropertyList;
import com.ellelix.profile.FeatureItem;
import com.ellelix.saverestore.RestoreSequence;
import com.ellelix.util.NiLog;

import java.util.ArrayList;
import java.util.Locale;

public class DB_DataHandler extends SQLiteOpenHelper {

    private final String TAG="DBS ";
    private final Global gData=  Global.getInstance();

    /**
     * Attribute counts per feature group: element n holds how many attributes of
     * currentGroupsProfile have a nonzero FMASK(n+1), and a zero count makes appendFeatureQuery
     * skip that group's condition.
     */
    private  int [] groups=new int[4];
    /**
     * Profile whose counts are held in groups; -1 means none loaded yet, so the first call always
     * queries.
     */
    private  int currentGroupsProfile=-1;
    private static DB_DataHandler mInstance=null;

    private DB_DataHandler(Context context, String name){
        super(context, name, null, 1);
    }
    /**
     * Creates the single instance on first call with the application context, so no Activity is
     * held; later calls ignore both arguments and return that instance, even with a different
     * database name.
     */
    public static DB_DataHandler getInstance(Context c, String n) {
        if (mInstance == null) {
            mInstance = new DB_DataHandler(c.getApplicationContext(),n);
        }
        return mInstance;
    }
    /**
     * Returns column 0 of the first row, or an empty string when the query yields no rows or
     * throws; the lock is reentrant, so callers already synchronized on this instance can call it.
     */
    String scalarString(SQLiteDatabase db,String sql) {
        String rv="";
        synchronized (this) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    rv = cursor.getString(0);
                }
            } catch (Exception e) {
                NiLog.x(TAG,e);
            }
            if (cursor != null) cursor.close();
        }
        return rv;
    }

    /**
     * Same as scalarString but reads an integer, defaulting to 0 for no rows or an error.
     */
    private Integer scalarInteger(SQLiteDatabase db,String sql){
        Integer rv=0;
        synchronized (this) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    rv = cursor.getInt(0);
                }
            } catch (Exception e) {
                NiLog.x(TAG,e);
            }
            if (cursor != null) cursor.close();
        }
        return rv;
    }

    /**
     * Switches locale-dependent tables to the given locale and returns true on success or when it
     * is already current; any error during the rebuild is logged and gives false.
     */
    public Boolean setLocale(String locale) {
        Boolean rv=false;
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = null;
            try {
                String currentLocale = scalarString(db, SQL_GetCurrentLocale);
                // Skip the rebuild when the stored locale already matches exactly; the finally
                // block still runs but the cursor is null.
                if (currentLocale.compareTo(locale) == 0) {
                    return true;
                }

                //Read each SQL statement from the table and execute
                //if it contains %s, change it to the locale
                cursor = db.rawQuery(SQL_GetLocaleCreateSQL, null);
                cursor.moveToFirst();

                int rows = cursor.getCount();

                // No stored commands means the tables cannot be rebuilt, so this is treated as
                // failure and lands in the catch.
                if (rows <= 0) {
                    throw new Exception(String.format("setLocale %s Missing table creation SQL", locale));
                }
                for (int sqlIndex = 0; sqlIndex < rows; sqlIndex++) {
                    String sql = cursor.getString(0);
                    // Commands run in stored version order, and one holding %s gets the locale
                    // substituted, so with locale de a statement naming a table x_%s would target
                    // x_de.
                    if (sql.contains("%s")) {
                        sql = String.format(sql, locale);
                    }
                    db.execSQL(sql);
                    if (!cursor.moveToNext()) break;
                }
                rv=true;
            } catch (Exception e) {
                NiLog.x(TAG, e);
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return rv;
    }
    /**
     * Appends filters to fromQuery: always an ATT_VERSION upper bound taken from the next ?
     * argument, then feature conditions, then orderQuery. For feature 5 with groups {3,0,2,0} it
     * adds conditions for FMASK1 and FMASK3 only, each keeping rows whose mask shares a bit with 5
     * or is 0.
     */
    private String appendFeatureQuery(String fromQuery,String orderQuery,int feature, String version,int profile) {
        String feature_query;
        feature_query=fromQuery;

        feature_query +=" AND `ATT_VERSION` <= ? ";
        // Feature 0 selects only attributes with no group-1 mask, without consulting groups.
        if ((feature == 0)) {
            feature_query += " AND FMASK1=0 ";
        } else {
            // Refreshes groups for this profile unless it is already cached; the result is not
            // checked, and a group whose count is 0 contributes no condition.
            getNumFeatureGroups(profile);
            for (int fg=0;fg<4;fg++) {
                if(groups[fg]>0) {
                    feature_query +=
                            String.format(" AND (((`FMASK%d` & %d) <> 0) OR `FMASK%d`=0) ",fg+1,feature,fg+1);
                }
            }
        }
        feature_query+=orderQuery;
        return feature_query;
    }

    /**
     * Reads the layout version from the version row of type D and, as a side effect, stores the
     * language list in gData.supportedLanguages; a missing row gives 0.
     */
    public int getDatabaseVersion() {
        int dbVersion = 0;
        SQLiteDatabase db = getReadableDatabase();
        //Query the db layout version
        try {
            dbVersion = scalarInteger(db, "SELECT version from version where type='D'");
            getSupportedLanguages();
            NiLog.i(TAG,"Database version %d - Languages: %s",dbVersion,gData.supportedLanguages);
        } catch (Exception e) {
            NiLog.x(TAG,e);
            dbVersion=0;
        }

        return dbVersion;
    }
    /**
     * Returns ATT_IDENT of the first attribute with the given ATT_DATATYPE in the profile; when
     * none matches, scalarInteger yields 0, so callers see 0 rather than -1.
     */
    private int getRecordIdByType(int profile,String dataType) {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            int id;
            try {
                id = scalarInteger(db, String.format(SQL_GetDatatypeId, dataType, profile));
            } catch (Exception e) {
                NiLog.x(TAG, e);
                id = -1;
            }
            return id;
        }
    }

    public int getFeatureAttributeId(int profile) {
        return getRecordIdByType(profile,"FEATURE");
    };

    public int getVersionAttributeId(int profile) {
        return getRecordIdByType(profile,"VERSION");
    }
    /**
     * Builds one AttributeEnum per row of the enum view for the attribute's reference ID, limited
     * to rows whose version is at most the given one; on error the enums read so far are returned.
     */
    public ArrayList<AttributeEnum> loadEnums(AttributeProperty absAttr,String version) {
        ArrayList<AttributeEnum> rv = new ArrayList<AttributeEnum>();
        int aiRefId = absAttr.getRefId();
        String query = String.format(SQL_GetEnumList, aiRefId);
        ;
        synchronized (this) {
            try {
                Cursor cursor = getReadableDatabase().rawQuery(query, new String[]{version});
                cursor.moveToFirst();
                int rows = cursor.getCount();
                for (int i = 0; i < rows; i++) {
                    AttributeEnum enp = new AttributeEnum(absAttr);
                    int col;
                    for (col = 0; col < cursor.getColumnCount(); col++) {
                        // Column names are upper-cased with the English locale so property keys do
                        // not depend on the device locale (in Turkish, lower-case i would
                        // otherwise not map to I).
                        enp.setProperty(cursor.getColumnName(col).toUpperCase(Locale.ENGLISH), cursor.getString(col));
                    }
                    rv.add(enp);
                    if (!cursor.moveToNext()) break;
                }
                cursor.close();
            } catch (Exception e) {
                NiLog.x(TAG, e);
            }
        }
        return rv;
    }
    /**
     * Returns the largest or smallest ATT_IDENT for the profile within the version and feature
     * filters, or -1 when the query throws.
     */
    private int getAttributeIdMinMax(boolean isMax,int profile,String version,int feature) {
        synchronized (this) {
            int rv = -1;
            // The query has placeholders for ATT_PROFILE and ATT_VERSION; feature is formatted in directly
            String sPar[] = {String.valueOf(profile), version};
            // An empty orderQuery is passed because an aggregate needs no ordering; the ?
            // placeholders are profile first, then version, matching sPar.
            String feature_query = appendFeatureQuery(SQL_GETMinMaxATTRID, "", feature, version,profile);
            String minmax=(isMax?"MAX":"MIN");
            try {
                SQLiteDatabase db = getReadableDatabase();
                // The template starts with (ATT_IDENT), so this yields for example select
                // MAX(ATT_IDENT) from DEVATTRIBUTE where ATT_PROFILE=? AND `ATT_VERSION` <= ?
                // followed by any feature conditions.
                Cursor cursor = db.rawQuery("select " + minmax + feature_query, sPar);
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    rv = cursor.getInt(0);
                }
                cursor.close();
            } catch (Exception e) {
                NiLog.x(TAG, e);
            }
            return rv;
        }
    }

    public int getAttributeMaxId(int profile,String version,int feature) {
        //Return the highest attribute ID in the selected feature population
        return getAttributeIdMinMax(true,profile,version,feature);
    }
    public int getAttributeMinId(int profile,String version,int feature) {
        //Return the lowest attribute ID in the selected feature population
        return getAttributeIdMinMax(false,profile,version,feature);
    }
    private void getSupportedLanguages() {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                gData.supportedLanguages = scalarString(db, SQL_GetLanguagesList);
            } catch(Exception e) {
                NiLog.x(TAG,e);
            }
        }
    }
    /**
     * Returns (ATT_IDENT, ATT_PROGSEQ) pairs for accessible attributes with a positive sequence,
     * highest sequence first; on failure the pairs read so far are returned and the cursor is
     * still closed in finally.
     */
    public ArrayList<RestoreSequence> getRestoreSequence(int profile) {
        synchronized (this) {
            Cursor cursor = null;
            int rows;
            ArrayList<RestoreSequence> seq = new ArrayList<>();
            try {
                String sQuery = String.format(SQL_GetRestoreSequence, profile);
                SQLiteDatabase db = getReadableDatabase();
                cursor = db.rawQuery(sQuery, null);
                rows = cursor.getCount();
                cursor.moveToFirst();
                for (int row = 0; row < rows; row++) {
                    seq.add(
                            new RestoreSequence(cursor.getInt(0), cursor.getInt(1))
                    );
                    if (!cursor.moveToNext()) break;
                }
            } catch (Exception e) {
                NiLog.x(TAG,e);
            } finally {
                if (cursor != null) cursor.close();
            }
            return seq;
        }
    }

    /**
     * Loads one AttributeProperty per attribute ident of the profile, filtered by version and
     * feature, each linked to atl; returns null if any step throws, including property setup.
     */
    public ArrayList<AttributeProperty> loadProfile(int profile, String version, int feature, AttributePropertyList atl) {
        ArrayList<AttributeProperty> alst=new ArrayList<>();
        // The profile is formatted into the text, while the version is the only bound argument.
        String query = String.format(SQL_AttributesByFeature,profile);
        query=appendFeatureQuery(query,SQL_AttributesGrouped,feature, version, profile);
        synchronized (this) {
            try {
                Cursor cursor = getReadableDatabase().rawQuery(query, new String[]{version});
                cursor.moveToFirst();
                int rows=cursor.getCount();
                NiLog.d(TAG,"Loading profile %d, version %s feature %04X and got %d records with %s",
                        profile,version,feature,rows,query);
                for (int row = 0; row < rows; row++) {
                    AttributeProperty ap = new AttributeProperty(version);
                    for (int col = 0; col < cursor.getColumnCount(); col++) {
                        // M1 is the aggregate column added by the query, not an attribute
                        // property, so it is not stored.
                        if (cursor.getColumnName(col).compareTo("M1")!=0) {
                            ap.setProperty(cursor.getColumnName(col).toUpperCase(Locale.ENGLISH), cursor.getString(col));
                        }

                    }
                    // The parent link and all column properties are in place before
                    // propertySetComplete and then initEnums are called.
                    ap.parent=atl;
                    ap.propertySetComplete();
                    ap.initEnums();
                    alst.add(
                            ap
                    );
                    if (!cursor.moveToNext()) break;
                }
                cursor.close();
            } catch(Exception e) {
                NiLog.x(TAG,e);
                // Null, not an empty list, signals failure; a successful query with no rows
                // returns an empty list.
                alst=null;
            }
        };
        if (alst==null) {
            NiLog.i(TAG,"No results with: %s",query);
        }
        return alst;
    }

    /**
     * Fills groups with the count of the profile's attributes that have a nonzero mask in each of
     * the four FMASK columns, returning whether the last count query succeeded.
     */
    public boolean getNumFeatureGroups(int profile) {
        Boolean rv=false;
        // Counts for this profile are already in groups; this check runs outside the lock.
        if (currentGroupsProfile==profile) {
            return true;
        }
        synchronized(this) {
            SQLiteDatabase db=getReadableDatabase();
            for (int i = 0; i < 4; i++) {
                String query = String.format(SQL_GetNumFeatureGroups, profile, i + 1);
                try {
                    Cursor crs = db.rawQuery(query, null);
                    crs.moveToFirst();
                    if (crs.getCount() > 0) {
                        groups[i] = crs.getInt(0);
                    }
                    crs.close();
                    rv = true;
                } catch (Exception e) {
                    NiLog.x(TAG, e);
                    rv = false;
                }
            }
            currentGroupsProfile = profile;
        }
        return rv;
    }
    /**
     * Lists the profile's features as value, code, name and comment. Mask 0 returns an empty list
     * without querying, mask 0xFFFFFFFF (-1 as an int) applies no filter, and any other mask keeps
     * features sharing a bit with it, so mask 6 keeps values with bit 1 or bit 2 set.
     */
    public ArrayList<FeatureItem> getFeatureList(int profile, int mask) {
        ArrayList<FeatureItem> feat=new ArrayList<>();
        String sqlQ=String.format(SQL_GetFeatureList, profile);
        if (mask==0 ) return feat;
        if (mask !=0xFFFFFFFF) {
            sqlQ += String.format(" and (value & %d) != 0", mask);
        }
        int rows;
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                Cursor cursor = db.rawQuery(sqlQ, null);
                cursor.moveToFirst();
                rows = cursor.getCount();
                for (int i = 0; i < rows; i++) {
                    feat.add(
                            new FeatureItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3))
                    );
                    if (!cursor.moveToNext()) break;
                }
                cursor.close();
            } catch (Exception e) {
                NiLog.x(TAG, e);
            }
        }
        return feat;
    }
    /**
     * Returns every feature of the profile, with no mask filter.
     */
    public ArrayList<FeatureItem> getFeatureList(int profile) {
        return getFeatureList(profile, 0xFFFFFFFF);
    }

    /**
     * Both callbacks are empty, so the helper never creates or migrates tables and the database
     * file opened under the given name must already hold the tables the queries read.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Fills hItem with title, text and extended help from the first matching row of the attribute
     * view; it queries through gData.attributeDatabase rather than this instance and leaves hItem
     * unchanged when no row matches or the query fails.
     */
    public void loadHelpItem(Integer attrRef, HelpItem hItem) {
        SQLiteDatabase db=gData.attributeDatabase.getReadableDatabase();
        String loadQ=String.format(SQL_GetAttrHelp,attrRef);
        try {
            Cursor helpCursor = db.rawQuery(loadQ, null);
            helpCursor.moveToFirst();
            int rows = helpCursor.getCount();
            if (rows > 0) {

                String extended = helpCursor.getString(2);
                hItem.setTitle(helpCursor.getString(0));
                hItem.setText(helpCursor.getString(1));
                hItem.setExtended(extended);
            }
            helpCursor.close();

        } catch(Exception e) {
            NiLog.x(TAG,e);
        }
    }
}
