/*
 * Holds SQL templates for DB_DataHandler: %d and %s are filled with String.format before running,
 * while ? placeholders are bound as query arguments.
 */
package com.ellelix.sqlite;

public class DB_DataSql {

    /**
     * Completed by appendFeatureQuery and SQL_AttributesGrouped; M1 is an extra aggregate column
     * that loadProfile does not store.
     */
    static final String SQL_AttributesByFeature =
            "select * , MAX(FMASK1) as M1 from VATT_DESCRIBE where ATT_PROFILE=%d";

    /**
     * Has no leading space and relies on the filter text before it ending with a space.
     */
    static final String SQL_AttributesGrouped =
            "group by ATT_IDENT order by ATT_IDENT,MAX(ATT_VERSION)";


    static final String SQL_GetEnumList =
            "select * from [VATT_ENUM] where [attribute]=%d AND version <= ?";

    /**
     * A fragment: callers prefix select MAX or select MIN, and the profile is the first bound
     * argument.
     */
    static final String SQL_GETMinMaxATTRID =
            "(ATT_IDENT) from DEVATTRIBUTE where ATT_PROFILE=?";

    static final String SQL_GetFeatureList =
            "select value,code,name,comment from feature where profile=%d";
    /*VALUE,CODE,NAME,COMMENT */
    static final String SQL_GetRestoreSequence =
            "select ATT_IDENT,ATT_PROGSEQ from attribute "+
            "where ATT_PROFILE=%d and ATT_ACCESS != 0 AND ATT_PROGSEQ > 0 "+
            "group by ATT_IDENT order by ATT_PROGSEQ DESC,ATT_IDENT";

    /**
     * Gives the locale that setLocale compares against before rebuilding.
     */
    static final String SQL_GetCurrentLocale =
            "select lang from string_locale where name='LOCALE'";
    /* If language changed, drop and create all CS tables */

    static final String SQL_GetLocaleCreateSQL =
            "select command from version where type like 'CS-%' order by [version]";

    /**
     * Joins each distinct language of the strings table into one comma-separated string.
     */
    static final String SQL_GetLanguagesList =
            "select group_concat([lang],',') as ll  from (select lang from [strings] group by lang)";

    static final String SQL_GetNumFeatureGroups =
            "select count(*) from attribute where ATT_PROFILE=%d and FMASK%d <> 0";

    /**
     * Filled with a datatype name, such as FEATURE or VERSION, and the profile.
     */
    static final String SQL_GetDatatypeId =
            "select ATT_IDENT from attribute WHERE ATT_DATATYPE='%s' AND ATT_PROFILE=%d";

    static final String SQL_GetAttrHelp =
            "select DAL_NAME,DAL_COMMENTS,DAL_HELP,VISIBILITY from VATT_DESCRIBE where ATT_REF=%d";

}
