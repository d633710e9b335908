/*
 * Resolves the app's colour keys. get() builds one shared ThemeManager from the settings' theme
 * map on first use. getColor reads a key resource's text, looks that text up in the map and parses
 * the colour. DrawableFactory turns such colours into backgrounds.
 */
package com.zalralor.config;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.zalralor.helpers.App;

import net.manageapps.app_38741.R;

import java.util.Map;

/**
 * The app's colours, looked up in the settings' theme by the text of the K_* strings.
 */
public class ThemeManager {

    /**
     * Builds the backgrounds drawn in the theme's colours.
     */
    public static final DrawableFactory FACTORY = new DrawableFactory();

    private static ThemeManager instance;
    private final Map<String, String> theme;

    private ThemeManager(Map<String, String> theme) {
        this.theme = theme;
    }

    public static synchronized ThemeManager get() {
        if (instance == null) {
            // Settings must be loaded before the first call, because the map taken here serves
            // every later lookup.
            instance = new ThemeManager(ConfigManager.get().settings.theme);
        }
        return instance;
    }

    /**
     * @return the colour under that key, black when the theme has none
     */
    public int getColor(int keyRes) {
        String value = theme == null ? null : theme.get(App.get().getString(keyRes));
        // Color.parseColor throws IllegalArgumentException on text it can't parse.
        return value == null ? Color.BLACK : Color.parseColor(value);
    }

    public static class DrawableFactory {

        /**
         * The navigation bar's colour, at 60 % opacity when translucent.
         */
        public Drawable newActionBarBackground(boolean translucent) {
            ColorDrawable drawable = new ColorDrawable(get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR));
            if (translucent) {
                // 153 = 0.6 × 255. Each call builds a new drawable, so the alpha touches no other
                // background.
                drawable.setAlpha(153);
            }
            return drawable;
        }
    }
}
