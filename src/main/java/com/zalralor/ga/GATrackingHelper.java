/*
 * Builds screen names from a controller and writes each hit as a debug line through L. Controller
 * "music" becomes screen "music detail", and a comment on that screen logs "comment on music
 * detail".
 */
package com.zalralor.ga;

import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;

/**
 * Analytics hits; the app's log receives them.
 */
public class GATrackingHelper {

    private static final String TAG = "GATrackingHelper";

    public static GAScreen getDetailScreenByController(String controller) {
        return new GAScreen(Strings.build(controller, " detail"));
    }

    public static void trackComment(GAScreen screen) {
        L.d(TAG, Strings.build("comment on ", screen.getName()));
    }

    public static void trackBuyEvent(GAAction action) {
        L.d(TAG, Strings.build("buy ", action.getName()));
    }

    public static void trackPlayTrack() {
        L.d(TAG, "play track");
    }
}
