package com.ellelix.deviceadmin;

import java.util.Date;

/**
 * Build settings, written by hand (there is no Gradle build to generate them).
 */
public final class BuildConfig {
    public static final boolean XDEBUG = false;
    /** The licence check stays in force. */
    public static final boolean AUTHENTICATION_REQUIRED = true;
    /** Device profiles that the app loads: 11 door controller, 13 dock leveller. */
    public static final Integer[] PROFILES = {11, 13};
    public static final Date buildTime = new Date(1785542400000L);
    public static final int LOG_LEVEL = 7;
    public static final String BUILD_NUMBER = "1";
    /** Key/value pairs for the "~~~key~~~" markers; none are set. */
    public static final String[] REPLACEMENTS_STRINGS = {};
    /** Folders on the download server, indexed by SupportServerPath's id. */
    public static final String[] DEVICE_SUPPORT_PATH = {"docs", "data", "media"};
    /** Basic authentication passwords, indexed by SupportServerPath's ordinal. */
    public static final String[] DEVICE_SUPPORT_PASSWD = {"documents", "media", "data"};
}
