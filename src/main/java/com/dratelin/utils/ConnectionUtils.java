/*
 * Opens ready-made HTTPS POST connections for JSON requests, with either a caller-supplied
 * Authorization header or a Sentry auth header. It also reads a response stream into a string and
 * computes retry delays. Both public connection methods go through one private builder that sets
 * the TLS socket factory, headers, timeouts and input/output flags. Callers still write the body
 * and read the response themselves.
 */
package com.dratelin.utils;

import android.text.TextUtils;

import com.dratelin.MNManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class ConnectionUtils {

    // timeout in milliseconds
    public static final int DEFAULT_CONNECTION_TIMEOUT = 15000;
    public static final int DEFAULT_READ_TIMEOUT = 30000;
    // exponential backoff is calculated so that it does not exceed 15 min.
    private static final int MAX_BACKOFF_INTERVAL = 15 * 60 * 1000; // 15 mins in milliseconds
    /**
     * Retry limit offered to callers; with getBackoffIntervalExp the tenth retry waits 2^10 * 100
     * = 102,400 ms.
     */
    public static final int MAX_HTTP_RETRIES = 10;
    private static final String SENTRY_BASE_URI = "https://app.getsentry.com/";
    private static final String SENTRY_PROJECT_ID = "YOUR_SENTRY_PROJECT_ID";
    private static final String SENTRY_KEY = "YOUR_SENTRY_KEY";
    private static final String SENTRY_SECRET = "YOUR_SENTRY_SECRET";
    /**
     * The store endpoint is built from the base URI, the api segment and the project id.
     */
    private static final String SENTRY_URI = SENTRY_BASE_URI + "api" + "/" + SENTRY_PROJECT_ID + "/store/";

    /**
     * authString goes verbatim into the Authorization header; the connection is returned before
     * connecting, so the caller can still write the request body.
     */
    public static HttpsURLConnection getHttpsConnection(String uri, String authString) throws IOException {
        HttpsURLConnection conn = getHttpConnectionWithoutAuth(uri);
        conn.setRequestProperty("Authorization", authString);
        return conn;
    }

    /**
     * Uses the fixed store URI and builds an X-Sentry-Auth header with protocol version 5, the SDK
     * name as client, the current time in milliseconds as timestamp, and the key and secret
     * constants.
     */
    public static HttpsURLConnection getSentryHttpsConnection() throws IOException {
        HttpsURLConnection conn = getHttpConnectionWithoutAuth(SENTRY_URI);

        StringBuilder authHeader = new StringBuilder(100);
        authHeader.append("Sentry ");
        authHeader.append("sentry_version=").append("5").append(",");
        authHeader.append("sentry_client=").append(MNManager.SDK_NAME).append(",");
        authHeader.append("sentry_timestamp=").append(String.valueOf(System.currentTimeMillis())).append(",");
        authHeader.append("sentry_key=").append(SENTRY_KEY).append(",");
        authHeader.append("sentry_secret=").append(SENTRY_SECRET);

        conn.setRequestProperty("X-Sentry-Auth", authHeader.toString());

        return conn;
    }

    /**
     * A malformed uri fails with MalformedURLException, which is an IOException; the cast requires
     * an https URL, so an http uri throws ClassCastException.
     */
    private static HttpsURLConnection getHttpConnectionWithoutAuth(String uri) throws IOException {
        URL url = new URL(uri);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        SSLSocketFactory sslSocketFactory = createSslSocketFactory();
        conn.setSSLSocketFactory(sslSocketFactory);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("User-Agent", Utils.getUserAgent());
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/json");

        conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT); // 15 seconds
        conn.setReadTimeout(DEFAULT_READ_TIMEOUT); // 30 seconds

        // Caching is off, and both input and output are on, so the caller can send a JSON body and
        // then read the reply.
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        return conn;
    }

    /**
     * The begin-of-input delimiter makes the whole stream a single token; an empty stream gives an
     * empty string, and a null or empty encoding falls back to UTF-8.
     */
    public static String convertStreamToString(InputStream is,String encoding) {
        Scanner s;
        if(TextUtils.isEmpty(encoding)) {
            encoding = "UTF-8";
        }
        s = new Scanner(is,encoding).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Compute bounded exponential backoff. Limit the interval to 15 mins.
     *
     * @param numRetries number of retries done so far
     * @return interval, in milliseconds
     */
    public static long getBackoffIntervalExp(int numRetries) {
        // Example: 3 retries give 2^3 * 100 = 800 ms, 13 give 819,200 ms, and 14 would give
        // 1,638,400 ms but are capped at 900,000 ms.
        return Math.min((long) Math.pow(2, numRetries) * 100, MAX_BACKOFF_INTERVAL);
    }

    // socket factory using the platform's default certificate validation
    private static SSLSocketFactory createSslSocketFactory() {
        // Null key and trust managers passed to init make the context use the platform defaults;
        // if setup fails, the error is printed and null is returned.
        SSLSocketFactory factory = null;
        try {

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            factory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return factory;
    }

}
