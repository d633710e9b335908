/*
 * Wraps the default SharedPreferences in one lazily built instance. Reads return false, null or 0
 * when a key is absent. Writes use apply, which updates memory at once and disk in the background,
 * so a read right after a write sees the new value.
 */
package com.zalralor.helpers;

import android.content.SharedPreferences;

/**
 * The app's own values kept on the device: favourites, likes, comments and flags.
 */
public class PreferenceManager {

    private static PreferenceManager instance;
    private final SharedPreferences prefs;

    private PreferenceManager() {
        // Needs App.get() to be set, so the first get() must come after App.onCreate.
        prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(App.get());
    }

    public static synchronized PreferenceManager get() {
        if (instance == null) {
            instance = new PreferenceManager();
        }
        return instance;
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
