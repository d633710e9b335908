/*
 * Cancels the previous toast only when the new id matches. Ids 1 then 1 leave one toast; ids 1
 * then 2 show both.
 */
package com.zalralor.helpers;

import android.widget.Toast;

/**
 * Toasts with an id: a toast replaces the one still showing under the same id.
 */
public class MoroToast {

    private static Toast lastToast;
    private static int lastId;

    public static void makeText(int stringRes, int duration, int id) {
        if (lastToast != null && lastId == id) {
            lastToast.cancel();
        }
        lastToast = Toast.makeText(App.get(), stringRes, duration);
        lastId = id;
        lastToast.show();
    }
}
