/*
 * Small shared checks and lookups that reach the system through App.get().
 */
package com.zalralor.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.manageapps.app_38741.R;

public class Utils {

    public static boolean isEmpty(String text) {
        // Whitespace counts as text; only null and zero length are empty.
        return text == null || text.length() == 0;
    }

    public static boolean isNetworkUp() {
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network at all also reads as down.
        return network != null && network.isConnected();
    }

    public static int getDeviceWidth() {
        // Pixels in the current orientation.
        return App.get().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The image shown where a picture could not be loaded.
     */
    public static int getPlaceholderId() {
        return R.drawable.placeholder;
    }
}
