/*
 * Holds process-wide application state behind a lazily created singleton and runs the start-up
 * sequence. appInitialize checks a bundled font, copies the asset SQLite attribute database when
 * its md5 differs, refuses databases older than DATABASE_MINVERSION, fetches the Bluetooth adapter
 * and then sets the language through that database. Live attribute lists sit in sixteen slots
 * guarded by lifeAttributeListLock, with slot 0 for the controller and 1 to 15 for modules;
 * storing or clearing a slot notifies the registered DeviceListChangeListeners. getAttributeList
 * can instead hand out one offline list loaded from file when useFileAttributeList is set. The
 * resource helpers need res and uiContext, so appInitialize must run first; the static helpers
 * cover full-screen mode, location permission, EventBus registration, restarts and file utilities.
 */
package com.ellelix.application;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Debug;
import android.os.LocaleList;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;

import com.ellelix.bluetooth.BT_Peripheral;
import com.ellelix.deviceadmin.BuildConfig;
import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.events.EnEvent;
import com.ellelix.help.DocumentIndex;
import com.ellelix.industrial.R;
import com.ellelix.profile.AttributePropertyList;
import com.ellelix.profile.DeviceListChangeListener;
import com.ellelix.profile.FeatureItem;
import com.ellelix.services.BlueService;
import com.ellelix.sqlite.DB_DataHandler;
import com.ellelix.util.CustomFontsLoader;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;
import com.ellelix.util.PowerConnectionReceiver;
import com.ellelix.util.Prandom;
import com.ellelix.util.Preferences;
import com.ellelix.util.ScreenAttributes;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import restapi.Authenticate;

@SuppressLint("NewApi")
public class Global {

    public Authenticate authenticate;

    public Context uiContext;
    public String attributeDatabasePath;
    /**
     * Read by showAlertDialogImmersive to decide whether a dialog must copy the activity's
     * immersive system UI flags.
     */
    public boolean runFullscreen = false;

    private final String TAG = "Global";

    public BluetoothAdapter mBluetoothAdapter;            // manage Bluetooth adapter
    public BluetoothManager mBluetoothManager;
    public BT_Peripheral     btDevice = null;
    public String mBtName;

    public String applicationName = "???";

    public DB_DataHandler attributeDatabase;
    public DocumentIndex documentIndex;

    public boolean initFailed = false;
    public boolean appTerminate = false;

    public boolean reInitialized = false;

    public boolean DEBUG_SERV = false;
    public boolean DEBUG_STD_PROFILE = false;

    /**
     * Created by getInstance on first use; closeDatabase reaches the database through it without
     * creating an instance.
     */
    private static Global mInstance;

    /**
     * Stays -1 until createSignature runs at the end of the first successful appInitialize, so
     * before that isOEM_Authorized matches only a tag of -1.
     */
    public int APP_Signature = -1;

    public ScreenAttributes mScreen;
    public Prandom pRand;
    public Resources res;
    public PowerConnectionReceiver powerStatus;

    public static final Preferences appPreferences = new Preferences ("MASTER");

    public Boolean isBulkProgramming = false;

    /**
     * The standard Bluetooth Serial Port Profile UUID used for RFCOMM serial connections.
     */
    public static final UUID BLUETOOTH_SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Called synchronously by callChangeListeners; adding skips duplicates, and
     * clearChangeListeners swaps in a new list rather than emptying this one.
     */
    private List<DeviceListChangeListener> deviceListChangeListeners = new ArrayList<DeviceListChangeListener>();
    public static final int REQUEST_ENABLE_BT = 1;

    public static int REQUEST_READ_PHONE_STATE = 10;
    public static int REQUEST_LOCATION_PERMISSION = 0;
    public static int REQUEST_STORAGE_PERMISSION = 1;

    // Read pReferences
    public static final String PREF_LANGUAGE = "LANG";

    public static final String BRAND_ANY = "ADMN";
    public static final int CLEAR_BRAND_CODE0 = 0xFEFC;
    public static final int CLEAR_BRAND_CODE1 = 0x1301;
    /**
     * Equals CLEAR_BRAND_CODE1 shifted left 16 bits and ORed with CLEAR_BRAND_CODE0: 0x1301 << 16
     * | 0xFEFC gives 0x1301FEFC.
     */
    public static final int CLEAR_BRAND_CODE_LONG = 0x1301FEFC;

    public static final String DLPATH_URL = "https://downloads.example/";
    public static final String DLPATH_INDEX = "index/";
    /**
     * Indexed by the id of DLINDEX_ID through getIndexFile, so the order must match the enum:
     * docIndex 0, appindex 1, dbsindex 2.
     */
    public static final String DLNAME_UPDATEINDEX_ARRAY[] = {"docindex.xml","appindex.xml","dbsindex.xml"};

    public boolean useFileAttributeList;
    public final Boolean standardAttributeListLock = false;
    public AttributePropertyList fileAttributeList;

    // bluetooth manager pass data
    public static final String MAC_ID                   = "macid";     // mac ID of antenna class
    public static final String DEV_NAME                 = "name";      // in local list
    public static final String TITLE_NAME               = "tname";     // title of screen
    public static final String BT_ServiceExtraMacId     = "btmacid";   // mac ID as passed to service
    public static final String BT_ServiceExtraXparent   = "xparent";   // transparent mode flag
    public static final String USE_LOCAL_PROFILE        = "useLocal";  // use the profile stored in dbs
    public static final String STATE_BUTTONS            = "buttonsstate";

    public static final int DIALOG_CLOSED               = 0;
    public static final int RECEIVE_MESSAGE             = 1;
    public static final int RECEIVE_ERROR               = 2;
    public static final int ATTRIBUTE_SETVALUE          = 3;
    public static final int GROUP_SELECTED              = 4;
    public static final int SETVALUE_RESPONSE           = 5;
    public static final int ATTRIBUTE_SHOWVALUE         = 6;
    public static final int ATTRIBUTE_LIMITS_ADJUST     = 7;
    public static final int RECEIVE_DEBUG               = 9;            // DBG message from antenna

    /**
     * -1 means no profile is selected; getLifeAttributeList then returns null because -1 fails its
     * 0 to 15 range check.
     */
    public int currentWorkingProfile = -1;
    private final Boolean lifeAttributeListLock = true;
    private AttributePropertyList[] lifeAttributeList = new AttributePropertyList[16];   // 0 = controller, rest are profiles (modules)

    public final static Boolean VERBOSE = false;

    public boolean isInitialized = false;

    public Class runningMain;
    public int DATABASE_VERSION = 0;
    /**
     * appInitialize stops with a version mismatch popup when the copied database reports a
     * DATABASE_VERSION below this.
     */
    public int DATABASE_MINVERSION = 251;
    public int APPLICATION_VERSIONCODE = 35400;
    public String APPLICATION_VERSION = "L3.5.4-3209";

    public static final String K63B_MACID = "06:CA:";
    public static final String K63B_NAME = "K63B - ";

    public static final String K63I_MACID = "00:06:66:";
    public static final String K63I_NAME = "K63 - ";

    public ArrayList<BT_Peripheral> bt_peripherals = new ArrayList<BT_Peripheral>();

    public int localeFlag_resource;
    /**
     * Parallel to flags: setLanguage finds the lowercase language code here and uses the same
     * index into flags. Entry 0 is empty and pairs with the generic icon, so both arrays must keep
     * the same length and order.
     */
    public String[] languagecodes = {"", "cs", "nl", "en", "fi", "fr", "de", "it", "pl", "pt", "ru", "es", "tr"};
    public Integer[] flags = {
        R.mipmap.ic_droid,
        R.drawable.cz,
        R.drawable.nl,
        R.drawable.gb,
        R.drawable.fi,
        R.drawable.fr,
        R.drawable.de,
        R.drawable.it,
        R.drawable.pl,
        R.drawable.pt,
        R.drawable.ru,
        R.drawable.es,
        R.drawable.tr
    };

    /**
     * Space-separated codes; setLanguage accepts a code when String.contains finds it anywhere in
     * this text.
     */
    public String supportedLanguages = "DE EN";
    public String languageCode = "EN";
    public String defaultLanguage = "EN";
    public Boolean languageChanged = false;

    // Index IDs for Document/Files Updaters
    public enum DLINDEX_ID {
        docIndex(0),
        appindex(1),
        dbsindex(2);

        /**
         * Position of the matching file name in DLNAME_UPDATEINDEX_ARRAY.
         */
        Integer id;

        DLINDEX_ID(Integer id) {
            this.id = id;
        }
    }

    // JSON FILE COMPONENTS
    public static final String JSON_FILE_TYPE = ".json";
    public static final String JSON_HEADER = "header";
    public static final String JSON_DEVICE_SERIAL = "ser";
    public static final String JSON_DEVICE_NAME = "dev";
    public static final String JSON_ANDROID_DEVICENAME = "adev";
    public static final String JSON_PROFILEBRAND = "brn";
    public static final String JSON_ANDROID_DATETIME = "date";
    public static final String JSON_FIRMWARE_VERSION = "fvr";
    public static final String JSON_FIRMWARE_BUILD = "pvr";
    public static final String JSON_DEVICE_FEATURES = "fea";
    public static final String JSON_ATTRIBUTES  = "attr";
    public static final String JSON_CHECKSUM = "cs";
    public static final String JSON_ATTRIBUTE_IDENT = "ai";
    public static final String JSON_ATTRIBUTE_VALUE = "iv";
    public static final String JSON_COMMENT = "c";
    public static final String JSON_PROFILE = "p";
    public static final String JSON_READONLY = "ro";
    public static final String JSON_NAME = "n";

    public static final String OPERATION_MODE = "opmode";
    public static final String OPERATION_MODE_NONE = "";
    public static final String OPERATION_MODE_OPEN = "open";
    public static final String OPERATION_MODE_CLOSE = "close";
    public static final String OPERATION_MODE_RETURN = "return";

    public static String OPTION_EnablePEEP = "P";
    public static String OPTION_DoorAll  = "D";
    public static String OPTION_LevelerAll = "L";

    public static String OPTION_DoorReadOnly = "d";
    public static String OPTION_LevelerReadOnly = "l";

    public static final String MTCATTRIBUTES_SQ3   = "xattributes.sqlite";
    public static final String MTCATTRIBUTES_MD5   = "xattributes.md5";

    public static final String JSON_PATH = "iDoor/Settings";

    public Boolean isPanelOperation = false;
    public Boolean usesSerialInterface = false;

    public String androidDeviceName = "Unknown";

    public CustomFontsLoader fonts = null;

    public boolean isDebugger = false;

    /**
     * Example: getIndexFile(DLINDEX_ID.dbsindex) reads entry 2, "dbsindex.xml".
     */
    public static String getIndexFile(DLINDEX_ID id) {  return DLNAME_UPDATEINDEX_ARRAY[id.id];   }

    private Global() {
    }

    /**
     * Synchronized so that two threads calling at the same first moment still create a single
     * instance; the private constructor leaves this as the only way to obtain one.
     */
    public static synchronized Global getInstance() {
        if (mInstance == null) {
            mInstance = new Global();
        }
        return mInstance;
    }

    public void addDeviceListChangeListener(DeviceListChangeListener listener) {
        if (!deviceListChangeListeners.contains(listener)) deviceListChangeListeners.add(listener);
    }

    public void removeDeviceListChangeListener(DeviceListChangeListener listener) {
        if (deviceListChangeListeners.contains(listener)) deviceListChangeListeners.remove(listener);
    }

    /**
     * Runs each listener on the caller's thread. clearLifeAttributeList calls it while holding
     * lifeAttributeListLock, and setLifeAttributeList calls it after releasing the lock.
     */
    private void callChangeListeners(int profile, int mode) {
        for (DeviceListChangeListener listener : deviceListChangeListeners)
            listener.deviceListChanged(profile, mode);
    }

    public void clearChangeListeners() {    deviceListChangeListeners = new ArrayList<DeviceListChangeListener>();   }

    /**
     * Valid profiles are 0 to 15; any other value, including the -1 for no working profile, yields
     * null instead of an array index exception.
     */
    public AttributePropertyList getLifeAttributeList(int profile) {
        synchronized(lifeAttributeListLock) {
            if (profile >= 0 && profile < 16) {
                return lifeAttributeList[profile];
            } else {
                return null;
            }
        }
    }

    /**
     * Follows currentWorkingProfile, so it returns null while that is still -1.
     */
    public AttributePropertyList getLifeAttributeList()     {    return getLifeAttributeList(currentWorkingProfile);   }
    public Boolean isLifeProfileLoaded(int profile)         {    return getLifeAttributeList(profile) != null;         }

    /**
     * Clears one slot (0 to 15), or every slot when given -1, and returns how many of slots 1 to
     * 15 stay loaded. Example: with slots 0, 2 and 5 loaded, clearing 2 returns 1 and notifies
     * listeners with removed; clearing 2 again returns 1 with no notification. Any other value
     * changes nothing and only returns the count.
     */
    public int clearLifeAttributeList(int profile)
    {
        int n;

        synchronized (lifeAttributeListLock) {
            boolean wasLoaded = false;

            if (profile >= 0 && profile <= 15) {
                // a specific profile
                wasLoaded = lifeAttributeList[profile] != null;
                lifeAttributeList[profile] = null;
            }

            else if (profile == -1) {
                // Replacing the array empties every slot at once; wasLoaded stays false on this
                // path, so clearing all sends no removed notification.
                lifeAttributeList = new AttributePropertyList[16]; // remove all
            }

            // Counted inside the lock so the result matches the state just left behind.
            n = numWorkingProfilesLoaded();

            if (wasLoaded) callChangeListeners(profile, DeviceListChangeListener.DevListChangeReason_removed); // empty
        }

        NiLog.d(TAG, "Profile %d cleared. %d remain", profile, n);
        return n;
    }


    // stores the list under its profile and notifies listeners when it changed
    public void setLifeAttributeList(AttributePropertyList list) {
        if (list != null) {
            int profile = list.getProfile();
            if (profile >=0 && profile < 16) {
                // A null list, or a list whose profile is outside 0 to 15, is ignored. Otherwise
                // the new list always replaces the old one, and notification is skipped only when
                // the slot was filled and both hashCodes are equal.
                boolean doUpd = true;
                synchronized (lifeAttributeListLock) {
                    if (lifeAttributeList[profile] != null) {
                        // data is already here
                        doUpd = lifeAttributeList[profile].hashCode() != list.hashCode();
                    }
                    lifeAttributeList[profile] = list;
                }
                // Called after the lock is released, so listeners can call the locked getters
                // again without contention.
                if (doUpd) callChangeListeners(profile, DeviceListChangeListener.DevListChangeReason_created);
            }
        }
    }

    // when update is handled as notification event and all errors will be indicated there...
    public void lifeAttributeListUpdatedEvent(AttributePropertyList list) {
        // Sends updated only when the slot for the list's profile is filled, the list is not an
        // offline file copy, and its hashCode equals that of the stored list; an event for a list
        // whose hash differs from the stored one is dropped.
        if (lifeAttributeList[list.getProfile()] != null) {
            if (!list.isOffline) {
                if (list.hashCode() == lifeAttributeList[list.getProfile()].hashCode()) {
                    callChangeListeners(list.getProfile(), DeviceListChangeListener.DevListChangeReason_updated);
                }
            }
        }
    }

    /** getNextLifetAttributeProfile
     *
     * @param profile current profile id
     * @return profile id of next profile (so skipping 0 and ones that are not loaded)
     */
    public int getNextLifetAttributeProfile(int profile) {

        // For profiles 1 to 14 the search begins at the following slot and ends when it wraps back
        // to the given profile.
        int nextProf = profile + 1;

        synchronized (lifeAttributeListLock) {
            if (profile <= 0 || profile > 14) {
                profile = 0;
                nextProf = 1;
            }
            // Candidates wrap modulo 16, so slots 1 to 15 are searched and slot 0 (the
            // controller) is skipped. A profile of 0 or above 14 restarts the search at 1 and
            // stops when it reaches 0. If no other slot is loaded, the loop ends at the starting
            // profile and returns it. Example: profile 3 with only slot 7 loaded returns 7; with
            // only 3 loaded it returns 3.
            for ( ; nextProf != profile ; nextProf = (nextProf + 1) % 16) {
                if (nextProf != 0 && lifeAttributeList[nextProf] != null) {
                    return( nextProf );
                }
            }
        }
        // Reached only when the loop found no other loaded slot. nextProf then equals the starting
        // profile, which is 0 after a restart.
        NiLog.d(TAG,"nextLifeProfile is: %d",nextProf);
        return( nextProf );
    }

    /**
     * Marks the list as offline so lifeAttributeListUpdatedEvent never reports it. Synchronization
     * here is on this object, separate from lifeAttributeListLock.
     */
    public synchronized void setFileAttributeList(AttributePropertyList attributeList) {
        attributeList.isOffline = true;
        fileAttributeList = attributeList;
    }

    public synchronized AttributePropertyList getFileAttributeList() {  return fileAttributeList;  }

    public int getCurrentProfileId()                          {    return currentWorkingProfile;          }
    public AttributePropertyList getStandartProfile()     {    return lifeAttributeList[0];    }

    /**
     * When useFileAttributeList is set, the file list is returned whatever profile is asked for.
     */
    public synchronized AttributePropertyList getAttributeList(int profile) {
        return (  useFileAttributeList ? fileAttributeList : getLifeAttributeList(profile) );
    }

    public AttributePropertyList getAttributeList() { return getAttributeList(currentWorkingProfile); }

    /**
     * Slot 0 holds the controller list, so a filled slot 0 counts as a connected controller.
     */
    public boolean isControllerConnected()                  {    return lifeAttributeList[0] != null;     }

    /**
     * Skips slot 0 so only module profiles are counted. It takes no lock itself;
     * clearLifeAttributeList calls it while already holding lifeAttributeListLock.
     */
    public int numWorkingProfilesLoaded()
    {
        int n = 0;

        for (int i = 1 ; i < 16 ; i++) {
            if (lifeAttributeList[i] != null) {
                n ++;
            }
        }

        return n;
    }

    /**
     * Packs the string's bytes into an int by shifting left 8 bits before ORing in each byte, so
     * three bytes fill the low 24 bits with the first byte highest.
     */
    public void createSignature() {

        byte[] asd = "LSI".getBytes();

        APP_Signature = 0;
        for (byte b : asd) {
            APP_Signature = APP_Signature << 8;
            APP_Signature = APP_Signature | b;
        }
   }

    public boolean isOEM_Authorized(int tag) { return APP_Signature == tag; }
    /**
     * True whenever a list exists for profile 0, or whenever a file list exists while
     * useFileAttributeList is set.
     */
    public boolean isDeviceAuthorized()              { return getAttributeList(0) != null; }

    public boolean isOEM_AuthRequired() { return false; }

    /**
     * Returns "????" when no list is available for the profile.
     */
    public String getCurrentDeviceName(int profile) {

        AttributePropertyList attributeList = getAttributeList(profile);
        return (attributeList != null ?  attributeList.getDeviceShortName() : "????");
    }

    public String getCurrentDeviceName()             { return getCurrentDeviceName(currentWorkingProfile); }

    // returns the current device locale (Default system language)
    public static String getDeviceLocale() {

        Locale lc;

        // From Android N the configuration carries a ranked LocaleList whose first entry is the
        // primary language; earlier versions expose a single locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList ll = Resources.getSystem().getConfiguration().getLocales();
            lc = ll.get(0);
        } else {
            lc = Resources.getSystem().getConfiguration().locale;
        }

        // Keeps the first two letters of the language code, for example "en" for English.
        return (lc.getLanguage()).substring(0, 2);
    }

    /**
     * Needs attributeDatabase, so it runs only after appInitialize has loaded it. languageCode
     * changes only when the database accepts the locale; otherwise the previous code stays.
     */
    public void setLanguage() {
        String ac_language = appPreferences.getString(Global.PREF_LANGUAGE);

        String c = ac_language.toUpperCase();

        // An empty preference means no choice was stored, so the JVM default locale's language is
        // used. It is uppercased with Locale.ENGLISH so locale-specific case rules cannot alter
        // the code.
        if (c.length() == 0) {
            // no language given, get devices current one
            c = Locale.getDefault().getLanguage().toUpperCase(Locale.ENGLISH);
        }

        if (supportedLanguages.contains(c)) {
            // change locale for this language
            if (attributeDatabase.setLocale(c)) {
                // no errors, set current language
                languageCode = c;
            }

        } else {
            // language, but not supported, change back to default.
            if (attributeDatabase.setLocale(defaultLanguage)) {
                languageCode = defaultLanguage;
            }

            // The popup names the rejected code; by now languageCode has moved to defaultLanguage
            // if the database accepted it.
            PopupDialog.l(uiContext, R.string.toast_langNotSupported, c);
        }

        // get flag to show
        int index = Arrays.asList(languagecodes).indexOf(languageCode.toLowerCase());
        // indexOf gives -1 for an unknown code and 0 only for the empty entry, and both fall back
        // to flags[0]. Example: "DE" becomes "de" at index 6, which gives R.drawable.de.
        if (index <= 0 || index >= flags.length) index = 0;
        localeFlag_resource = flags[index];
    }

    /**
     * REPLACEMENTS_STRINGS holds pairs, a token at each even index followed by its replacement at
     * the next odd index, and every "~~~token~~~" is replaced. Example with the pair "A","B":
     * "Open ~~~A~~~" becomes "Open B".
     */
    public static String replaceOemStrings(String s) {

        if (s == null) return null;
        if (BuildConfig.REPLACEMENTS_STRINGS.length == 0) return s;
        // A marker with a one-character token is already 7 characters long, so any shorter string
        // cannot contain one.
        if (s.length() < 7) return s;   // ex "~~~X~~~"
        if (!s.contains("~~~")) return s; // speeds up the search

        for (int i = 0; i < BuildConfig.REPLACEMENTS_STRINGS.length; i=i+2) {
            s = s.replace("~~~" + BuildConfig.REPLACEMENTS_STRINGS[i] + "~~~", BuildConfig.REPLACEMENTS_STRINGS[i+1]);
        }

        return s;
    }

    public boolean showFeature(int feature) {
        AttributePropertyList devList = getAttributeList(feature);
        if (devList == null) return false;
        return "LSI".compareTo("ADM") == 0;
    }

    public Intent       btService = null;
    public ComponentName btServiceName = null;
    public String       btMacId = "";
    public BlueService  blueService = null;

    /**
     * Needs both the service intent and the BlueService instance; the running state then comes
     * from the service's own flag.
     */
    public boolean isBT_ServiceRunning(Context context)
    {
        if (btService != null && blueService != null) {
            return blueService.isServiceRunning;
        } else {
            return false;
        }
    }

    /**
     * FROM_HTML_MODE_LEGACY on N and later keeps the block spacing of the single-argument call
     * used on earlier versions.
     */
    public static  Spanned fromHtml(String html){
        Spanned result = null;
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.N){
            result = Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
        }else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * res is set in appInitialize, so these resource helpers must not run before it.
     */
    public String rString(int i) { return res.getString(i); }

    public String rStringf(int i, Object... a) { return String.format(rString(i), a);   }

    /**
     * n is passed both to pick the plural form and as the format argument, so a "%d devices"
     * plural with n = 3 yields "3 devices".
     */
    public String rqString(int q, int n) { return res.getQuantityString(q, n, n); }

    public SpannableString htmlString(int i) { return new SpannableString( fromHtml( rString(i) ) ); }

    public SpannableString htmlStringf(int i, Object... a) {
        return new SpannableString( fromHtml(rStringf(i, a)) );
    }

    /**
     * The arguments are formatted in before the HTML is parsed, so markup inside them is
     * interpreted as well.
     */
    public SpannableString htmlStringf(String formatString, Object... a) {
        return new SpannableString( fromHtml( String.format(formatString, a) ) );
    }

    // *******************************************************
    // APPLICATION INITIALIZATION SEQUENCE
    // *******************************************************
    public Boolean appInitialize(Activity context) {

        // bluetooth, set objects reachable by all classes
        // run on application level, not specific activity

        Boolean newlyInitialized = false;

        // retain the setting for language code (so we can test if the language code gets changed
        String oldLangCode = languageCode;

        // Clearing isInitialized when attributeDatabase is null, as after closeDatabase, makes the
        // full sequence run again on this call.
        isInitialized = isInitialized && attributeDatabase != null;

        NiLog.d("Ginit", "Global %d %s initialized", hashCode(), isInitialized ? "is" : "is not");

        // This block runs until one attempt succeeds; the language below is re-evaluated on every
        // call.
        if (!isInitialized) {

            authenticate = Authenticate.getInstance(context);

            String errorMessage = "";
            fonts = new CustomFontsLoader(); // custom fonts support

            // *******************************************************
            // Save some Global Attributes
            // *******************************************************

            uiContext = context;
            isDebugger = Debug.isDebuggerConnected();

            // *******************************************************
            // get Resources
            // *******************************************************

            res = context.getResources();


            // Get the application Title

            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = context.getApplicationInfo();
            applicationName = ai.loadLabel(pm).toString();

            // Falls back to a fixed title when the package label is empty.
            if (applicationName.equals("")) applicationName = "Gate Manager";


            // *******************************************************
            // Clear Caches in EventBus
            // *******************************************************

            EventBus.clearCaches();

            // *******************************************************
            // Check application data and load the attribute database
            // *******************************************************

            if (CustomFontsLoader.getTypeface(context, CustomFontsLoader.DSEG7ClassicRegular) == null) {
                // An absent bundled font is taken as a sign of incomplete application data, and in
                // that case the database is not copied.
                errorMessage = "Application data is incomplete or corrupted";
            } else {
                // With override false, the asset database is copied only when no md5 is stored yet
                // or when the stored md5 differs from the asset's.
                File db = copyAssetFile(MTCATTRIBUTES_SQ3, MTCATTRIBUTES_MD5, false);

                if (db == null) {
                    errorMessage = rString(R.string.toast_VersionError);
                } else {
                    attributeDatabasePath = db.toString();

                    attributeDatabase = DB_DataHandler.getInstance(context, attributeDatabasePath);

                    DATABASE_VERSION = attributeDatabase.getDatabaseVersion();

                    // Example: a database reporting 250 is refused, because the minimum is 251.
                    if (DATABASE_VERSION < DATABASE_MINVERSION) {
                        errorMessage = rStringf(R.string.toast_VersionMisMatch, DATABASE_VERSION, DATABASE_MINVERSION);
                    }
                }
            }

            // stop initialization and notify with a popup
            if ( ! errorMessage.equals("") ) {
                // The popup's OK callback sets appTerminate; this method returns false at once and
                // does not wait for the user.
                new PopupDialog(context, "", errorMessage,
                                R.string.btn_OK, null,
                                new Callable<Boolean>() {
                                    public Boolean call() {
                                        appTerminate = true;
                                        return true;
                                    }
                            },
                            null);
                // isInitialized stays false, so a later call retries the whole sequence.
                initFailed = true;
                return false;
            }

            // With ApplicationMain.runWithoutBluetooth set, no Bluetooth objects are obtained and
            // mBluetoothAdapter keeps its previous value.
            if (!ApplicationMain.runWithoutBluetooth) {

                if (mBluetoothManager == null) {
                    mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

                    if (mBluetoothManager == null) {
                        NiLog.e("Ginit", "Unable to initialize BluetoothManager.");
                        // These Bluetooth failures return false without setting initFailed or
                        // isInitialized, so a later call starts over from the beginning.
                        return false;
                    }
                }

                // The manager is kept across retries, but the adapter is fetched again each time
                // this block runs.
                mBluetoothAdapter = mBluetoothManager.getAdapter();

                if (mBluetoothAdapter == null) {
                    NiLog.e("Ginit", "Unable to obtain a BluetoothAdapter.");
                    return false;
                }
            }

            powerStatus = new PowerConnectionReceiver(context);
            enableConditionalScreenOn();

            newlyInitialized = true;

            // prevent re-initialization
            isInitialized = true;
            // isInitialized keeps this block from running again. reInitialized is set only here
            // and is never cleared in this class.
            reInitialized = true;
            createSignature();
        }

        // set locale from language
        setLanguage();

        // Compared against the code saved before setLanguage ran, so the first call also reports a
        // change when the chosen language differs from the initial "EN".
        languageChanged = oldLangCode.compareTo(languageCode) != 0;

        // evaluate language change
        if (languageChanged || newlyInitialized) {
            NiLog.d("Ginit", "Language set to: %s", languageCode);
            // The document index is rebuilt after first initialization or a language change;
            // otherwise the existing one is kept.
            documentIndex = new DocumentIndex();
        }

        return true;
    }

    // ********************************************************
    // Manage Screen to remain on
    // ********************************************************

    public void enableConditionalScreenOn() {
        // Does nothing until appInitialize has created powerStatus.
        if (powerStatus != null) powerStatus.enableConditionalScreenOn();
    }

    // ********************************************************
    // Copies the asset database to be used in DB_DataHandler
    // ********************************************************

    public File copyAssetFile(String dbName, String filename, boolean override) {

        // uiContext must already be set, which appInitialize does before calling this.
        AssetManager assetManager = uiContext.getAssets();

        // Stays true when no md5 file is stored, so a first start always copies.
        Boolean overrideFile = true;

        File md5File = uiContext.getFileStreamPath(filename);
        File filePath = uiContext.getFileStreamPath(dbName);

        // file is isExisting , check if asset file has different MD5 signature
        if (md5File.exists()) {
            try {
                String[] tmpName;
                String[] tmpAssetName;

                //First read the current md5
                BufferedReader buf = new BufferedReader(new FileReader(md5File));
                // Only the first space-separated field of the first line is compared. An empty
                // file makes readLine return null, and the split then throws into the catch below.
                tmpName = buf.readLine().split(" ");
                buf.close();

                // second read asset md5
                InputStream is = uiContext.getAssets().open(filename);
                BufferedReader bufAsset = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                tmpAssetName = bufAsset.readLine().split(" ");
                bufAsset.close();

                // if filename is empty file has wrong format, than override it
                if (tmpName.length >= 1 && tmpAssetName.length >= 1) {
                    // Example: a stored "aaa xattributes.sqlite" against an asset "bbb
                    // xattributes.sqlite" compares "aaa" with "bbb", and the difference forces a
                    // copy.
                    overrideFile = (tmpName[0].compareTo(tmpAssetName[0]) != 0 );
                }
            } catch ( Exception e) {
                // just remove the md5 file. Will get copied next time
                md5File.delete();
                // A failed comparison returns null without copying, so appInitialize reports a
                // version error this time. Deleting the md5 makes the next start copy afresh.
                NiLog.x("CopyAsset", e);
                filePath = null;
            }
        }

        // filePath is null only after a failed comparison; override forces a copy whatever the md5
        // says.
        if ( filePath != null && (override || overrideFile) ) {

            NiLog.d("CopyAsset", "Database copied.");
            try {
                // The database is written before its md5, so the md5 only claims a version once
                // the database copy has succeeded. copyFile rethrows its IO errors, so a failed
                // copy ends here too and is tried again at the next start.
                copyFile(assetManager.open(dbName), new FileOutputStream(filePath));
                copyFile(assetManager.open(filename), new FileOutputStream(md5File));
            } catch (IOException e) {
                md5File.delete(); // just to be sure we update both xattributes and md5 at next try...
                NiLog.x("CopyAsset", e);
                filePath = null;
            }
        }

        // Returns the file in the app's private files directory, or null after any failure.
        return (filePath);
    }

    // helper function for extracting asset files
    public void copyFile(InputStream in, OutputStream out) throws IOException {
        // Closes both streams once the copy ends. IO errors are logged and rethrown.
        byte[] buffer = new byte[1024];
        int read;
        try
        {
            // read returns -1 at the end of the stream; each pass writes only the bytes actually
            // read into the buffer.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
        catch (IOException e) {
            NiLog.x("CopyFile", e);
            throw e;
        }
        finally {
            in.close();
            out.close();
        }
    }

    // ********************************************************
    // close of the attribute database
    // ********************************************************

    public static void closeDatabase() {

        // Setting attributeDatabase to null makes the next appInitialize run the full sequence
        // again. If close throws, the field keeps its value and the error is only logged.
        if (mInstance != null) {
            try {
                if (mInstance.attributeDatabase != null) mInstance.attributeDatabase.close();
                mInstance.attributeDatabase = null;
            } catch (Exception e) {
                NiLog.x("closeDatabase",e);
            }
        }
    }

    // ********************************************************
    // Change full screen visibility global
    // ********************************************************

    @SuppressLint("InlinedApi")
    public static View enableFullScreen(Activity appContext, boolean on)
    {
        View decorView = appContext.getWindow().getDecorView();

        // Both modes keep LAYOUT_STABLE and LAYOUT_FULLSCREEN, so content is laid out behind the
        // system bars either way and only the bars' visibility changes. IMMERSIVE keeps the bars
        // hidden until the user swipes them in.
        int uiOptions = on ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                           | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                           | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                           | View.SYSTEM_UI_FLAG_FULLSCREEN
                           | View.SYSTEM_UI_FLAG_IMMERSIVE
                           : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                           | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        decorView.setSystemUiVisibility(uiOptions);
        return decorView;
    }

    // ****************************************
    // Alert Dialogs don't respect the full screen mode, so we have to fake this.
    // ****************************************

    public static void showAlertDialogImmersive(Activity appContext, AlertDialog alertDialog)
    {
        // Reads the singleton's runFullscreen, so that flag must match the mode the activity is
        // actually in.
        if (Global.getInstance().runFullscreen)
        {
            // set the dialog to not focusable (makes navigation ignore us adding the window)
            alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            alertDialog.show();

            // set the dialog's windowmanager to immersive, same as activity
            alertDialog.getWindow().getDecorView().setSystemUiVisibility(appContext.getWindow().getDecorView().getSystemUiVisibility());

            // set the dialog to focusable again.
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        else
        {
            alertDialog.show();
        }
    }

    // ********************************************************
    // For API > 23 we have to check and request to set permissions
    // ********************************************************

    public static boolean checkBluetoothPermission(final Activity appContext) {

        // On Android 6 and later, Bluetooth device scanning needs location permission at runtime,
        // which is why coarse location is checked here.
        if (ActivityCompat.checkSelfPermission( appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(appContext,
                                                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // The request is made only if the user confirms the explanation; cancelling leaves
                // the permission ungranted.
                new PopupDialog(
                        appContext,
                        R.string.title_permission_required,
                        R.string.explain_location_permission,
                        R.string.btn_change, R.string.btn_Cancel,
                        new Callable<Boolean>() {
                            public Boolean call() {
                                ActivityCompat.requestPermissions(appContext,
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                        REQUEST_LOCATION_PERMISSION);
                                return true;
                            }
                        },
                        null
                );

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(appContext,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_LOCATION_PERMISSION);
            }

            // Returns false whenever the permission is not granted yet, even while a request is
            // pending. The answer arrives in the activity's onRequestPermissionsResult under
            // REQUEST_LOCATION_PERMISSION.
            return false;

        } else {

            return true;
        }
    }

    // ********************************************************
    // Helpers of various kind
    // ********************************************************

    public boolean isServiceConnected() {

        // EVT_Connecting already counts as connected; EVT_NotReady and every state not listed
        // return false.
        switch (serviceStatus) {
            case EVT_IsConnected:
            case EVT_Connecting:
            case EVT_ServiceReady:
            case EVT_ProfileIsInitialized:
            case EVT_TransparentReady:
                return true;

            default:
            case EVT_NotReady: // false
                return false;
        }
    }

    /**
     * Starts as EVT_NotReady, so isServiceConnected is false until the status is changed.
     */
    public EnEvent serviceStatus = EnEvent.EVT_NotReady;

    // ********************************************************
    // Enumerated Data
    // ********************************************************

    public enum EnAutoSelect {
        none,
        operateDpro,
        operateUdl,
        setAttributes,
        adjustLimits,
        saveSettings
    }

    public EnAutoSelect autoSelect = EnAutoSelect.none;
    public int autoSelectMessage = 0;

    public static void eventRegister(Context context) {

        try {
            // Checking first makes repeated calls harmless; any exception from EventBus is logged
            // and not thrown.
            if ( !EventBus.getDefault().isRegistered(context) ) {
                EventBus.getDefault().register(context);
            }
        } catch (Exception e) {
            NiLog.x("EvtRegister", e);
        }
    }

    public static void eventUnregister(Context context) {

        try {
            if ( EventBus.getDefault().isRegistered(context) ) {
                EventBus.getDefault().unregister(context);
            }
        } catch (Exception e) {
            NiLog.x("EvtUnRegister", e);
        }
    }

    /**
     * Builds an HTML fragment with one line per feature. Example: code "A", name "Door" and
     * comment "x" give "<b>  - A</b>: Door (x)<br>", and an empty list yields "".
     */
    public String getFormattedFeatureList(int lang, int type) {

        String features = "";
        String format = "<b>  - %s</b>: %s";
        ArrayList<FeatureItem> featList = attributeDatabase.getFeatureList(lang, type);

        if (featList.size() > 0) {
            for (FeatureItem featItem : featList) {
                features += String.format(format, featItem.code, featItem.name);
                if (featItem.comment.length() > 0)
                    features += " (" + featItem.comment + ")";
                features += "<br>";
            }
        }

        return features;
    }

    /**
     * Starts the launcher activity in a fresh task, then ends the process with exit code 0 so that
     * the app comes back from a clean start.
     */
    public static void triggerRebirth(Context c) {
        PackageManager packageManager = c.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(c.getPackageName());
        ComponentName cName = intent.getComponent();
        Intent pIntent = Intent.makeRestartActivityTask(cName);
        c.startActivity(pIntent);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Returns the 1-based position of the first hit for the earliest listed character that occurs,
     * or 0 when none occurs. Characters are tried in list order, so "a:b/c" returns 4 for "/"
     * although ":" comes earlier in the name.
     */
    public static int isFilenameValid(String f) {

        String[] invalidChars = { "/", "\n", "\r", "\t", "\0", "\f", "`", "?", "*", "\\", "<", ">", "|", "\"", ":" };

        for (String s : invalidChars) {
            int pos = f.indexOf(s);
            if (pos >= 0) return pos + 1;
        }
        return 0;
    }

    /**
     * Deletes the children before the directory itself, because a directory that still has entries
     * cannot be removed.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public static Boolean ArrayContains(Integer[] array, Integer needle) {
        for (Integer o : array) {
            // Null-aware comparison: a null needle matches a null entry, and otherwise equals
            // compares values rather than references.
            if (o == null ? needle == null : o.equals(needle)) return true;
        }
        return false;
    }

    public static void applicationRestart(Context context) {

        Intent intent = new Intent(context, MainActivity.class);
        // Schedules MainActivity through AlarmManager on the RTC clock 100 ms ahead, then exits
        // the process. FLAG_CANCEL_CURRENT replaces any earlier pending intent that has the same
        // request code.
        PendingIntent pintent = PendingIntent.getActivity(context, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100L, pintent);
        System.exit(0);
    }

    public static boolean isFlavor(String flavor) {
        return FlavorLoading == flavor;
    }


    public static final String FlavorLoading    = "loading";
    public static final String FlavorNice       = "nice";


}
