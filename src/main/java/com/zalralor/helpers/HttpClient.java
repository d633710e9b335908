/*
 * Hands out one shared client whose connections carry 15-second connect and read timeouts.
 */
package com.zalralor.helpers;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens the app's connections for media and images.
 */
public class HttpClient {

    private static final int TIMEOUT_MILLIS = 15000;
    private static final HttpClient INSTANCE = new HttpClient();

    public static HttpClient get() {
        return INSTANCE;
    }

    /**
     * @return the prepared connection, or null when the URL can't be opened
     */
    public URLConnection makeUrlConnection(String url) {
        try {
            // openConnection doesn't connect yet, so the timeouts set next apply when the caller
            // connects. A malformed URL is an IOException and ends in null.
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            return connection;
        } catch (IOException e) {
            L.e("HttpClient", "Unable to open " + url, e);
            return null;
        }
    }
}
