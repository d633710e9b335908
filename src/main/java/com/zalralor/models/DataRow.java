/*
 * Holds one row's values in a private copy of the given map, so later changes to the caller's map
 * do not reach the row, and looks each value up by the text that App.get().getString gives for a
 * string resource.
 */
package com.zalralor.models;

import com.zalralor.helpers.App;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of the app's content, its values keyed by the text of the K_* strings.
 */
public class DataRow {

    private final Map<String, String> values;

    public DataRow(Map<String, String> values) {
        this.values = new HashMap<>(values);
    }

    public String getValue(int keyRes) {
        return values.get(App.get().getString(keyRes));
    }
}
