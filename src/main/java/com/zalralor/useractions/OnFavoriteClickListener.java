/*
 * Flips a per-item favourite flag stored through PreferenceManager and reports the new value to
 * the callback on every click.
 */
package com.zalralor.useractions;

import android.app.Activity;
import android.view.View;

import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;

/**
 * Toggles the item's favourite flag, kept on the device.
 */
public class OnFavoriteClickListener implements View.OnClickListener {

    private final String key;
    private final OnUserActionFavorite callback;

    public OnFavoriteClickListener(Activity activity, String guid, String controller, OnUserActionFavorite callback) {
        // The key joins controller and guid, so the same guid under two controllers keeps two
        // separate flags.
        this.key = Strings.build("favortie", "_", controller, "_", guid);
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        boolean favorite = !PreferenceManager.get().getBoolean(key);
        PreferenceManager.get().putBoolean(key, favorite);
        callback.onFavoriteSuccess(favorite);
    }
}
