/*
 * Reads a row's image URL under K_IMAGE_URL, the same key the music detail header loads.
 */
package com.zalralor.helpers;

import com.zalralor.models.DataRow;

import net.manageapps.app_38741.R;

public class UrlUtils {

    /**
     * The picture shown for a row in lists and notifications.
     */
    public static String getListImageUrl(DataRow row) {
        return row.getValue(R.string.K_IMAGE_URL);
    }
}
