/*
 * Wraps one named, app-private SharedPreferences file. Its getters default to 0, an empty string
 * or false, and its setters commit each change synchronously through a single shared editor.
 * getInstanceId creates and stores a random UUID on first use, then returns the stored value on
 * later calls.
 */
package com.ellelix.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ellelix.application.ApplicationMain;

import java.util.UUID;

public class Preferences {

	public static String PREF_DIAGLEVEL = "DLEVEL";

	private SharedPreferences mSettings;
	private SharedPreferences.Editor mEditor;
	private String mPrefName;

	public Preferences(String prefName) {
		this.mPrefName = prefName;
		this.mSettings = ApplicationMain.appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		this.mEditor = this.mSettings.edit();
	}

	public int getInt(String key) {
		return this.mSettings.getInt(key, 0);
	}

	public void setInt(String key, int value) {
		this.mEditor.putInt(key, value);
		this.mEditor.commit();
	}	
	
	public String getString(String key) {
		return this.mSettings.getString(key, "");
	}

	public void setString(String key, String value) {
		this.mEditor.putString(key, value);
		this.mEditor.commit();
	}

	public Boolean getBoolean(String key) {
		return this.mSettings.getBoolean(key, false);
	}

	public void setBoolean(String key, Boolean value) {
		this.mEditor.putBoolean(key, value);
		this.mEditor.commit();
	}

	/**
	 * An empty stored value counts as absent, so a cleared id is replaced by a new one.
	 */
	public String getInstanceId() {
		String instanceId = getString("appinstance");
		if (instanceId.length() == 0) {
			instanceId = UUID.randomUUID().toString();
			setString("appinstance", instanceId);
	     }
		return instanceId;
   }
}
