/*
 * Lazily creates one ConfigManager whose Settings Gson reads from the settings.json asset through
 * App.get(), then answers feature flags and music rows from that object. The file is read once, on
 * the first successful get(); later changes to it are not seen while the process lives.
 */
package com.zalralor.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalralor.helpers.App;
import com.zalralor.models.DataRow;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's settings and content, read once from settings.json in the assets.
 */
public class ConfigManager {

    private static final String SETTINGS_FILE = "settings.json";
    private static ConfigManager instance;

    final Settings settings;

    private ConfigManager(Settings settings) {
        this.settings = settings;
    }

    /**
     * Synchronized so concurrent first calls read the asset only once and share one instance.
     */
    public static synchronized ConfigManager get() {
        if (instance == null) {
            instance = new ConfigManager(readSettings());
        }
        return instance;
    }

    private static Settings readSettings() {
        try (Reader reader = new InputStreamReader(App.get().getAssets().open(SETTINGS_FILE), "UTF-8")) {
            return new Gson().fromJson(reader, Settings.class);
        } catch (IOException e) {
            // A missing or unreadable asset makes get() throw, and instance stays null, so the
            // next get() tries the read again.
            throw new IllegalStateException("Unable to read " + SETTINGS_FILE, e);
        }
    }

    public boolean isSharingFeatureEnabled() {
        // A missing features block reads as every feature off.
        return settings.features != null && settings.features.sharing;
    }

    public boolean isCommentFeatureEnabled() {
        return settings.features != null && settings.features.comments;
    }

    /**
     * The rows of the music section, empty when the app has none.
     */
    public List<DataRow> getMusicRows() {
        List<DataRow> rows = new ArrayList<>();
        if (settings.music != null) {
            for (Map<String, String> values : settings.music) {
                rows.add(new DataRow(values));
            }
        }
        return rows;
    }

    static class Settings {
        Features features;
        Map<String, String> theme;
        List<Map<String, String>> music;
    }

    static class Features {
        boolean sharing;
        boolean comments;
    }
}
