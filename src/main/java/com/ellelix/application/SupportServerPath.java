/*
 * Maps three support-server content kinds to indices into BuildConfig.DEVICE_SUPPORT_PATH and
 * builds their folder paths.
 */
package com.ellelix.application;

import com.ellelix.deviceadmin.BuildConfig;

public enum SupportServerPath {
    documents(0),
    /**
     * The ids do not follow declaration order (media is 2, data is 1); getServerPath indexes by
     * id, not by ordinal.
     */
    media(2),
    data(1);

    Integer id;

    SupportServerPath(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Accepts "docs", not "documents". Null or any other text throws IllegalArgumentException.
     */
    static public SupportServerPath fromString(String s){
        if (s != null) {
            switch (s) {
                case "docs": return documents;
                case "media": return media;
                case "data": return data;
            }
        }
        throw new IllegalArgumentException(s + "? There is no such type!");
    }

    /**
     * <p>Gibt den Pfad aus BuildConfig.DEVICE_SUPPORT_PATH[id] zurück.
     * @return String mit dem Pfad incl "/" am Ende.
     */
    public String getServerPath() {
        return BuildConfig.DEVICE_SUPPORT_PATH[id]+"/";
    }

}
