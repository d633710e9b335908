/*
 * Checks an activity result against its own request code and logs the outcome.
 */
package com.zalralor.helpers;

import android.app.Activity;
import android.content.Intent;

/**
 * Finishes a share through Twitter when its activity result comes back.
 */
public class TwitterHelper {

    public static final int TWITTER_REQUEST_CODE = 140;

    /**
     * @return true when the result is a completed Twitter share
     */
    public static boolean proceedTwitterOperation(int requestCode, int resultCode, Intent data) {
        // Any other request code also gives false and is logged as cancelled, as is a result that
        // isn't RESULT_OK.
        boolean shared = requestCode == TWITTER_REQUEST_CODE && resultCode == Activity.RESULT_OK;
        L.d("TwitterHelper", shared ? "Twitter share completed" : "Twitter share cancelled");
        return shared;
    }
}
