package com.dratelin.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.dratelin.cache.CacheManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * Wrapper for android.util.Log
 * and backup logging to external directory for data capture and QA purpose.
 */
public class L {

    /**
     * Send an INFO log message.
     *
     * @param context The Android context
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message to log.
     */
    public static void i(Context context, String tag, String message) {
        // Logcat output and the file copy are gated by separate flags, so a call can reach either,
        // both or neither.
        if (CacheManager.isDebugEnabled(context)) {
            Log.i(tag, message);
        }
        if (CacheManager.isSuperSecretDebugEnabled(context)) {
            appendLog(context, tag, message);
        }
    }

    /**
     * Send a DEBUG log message.
     *
     * @param context The Android context
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message to log.
     */
    public static void d(Context context, String tag, String message) {
        if (CacheManager.isDebugEnabled(context)) {
            Log.d(tag, message);
        }
        if (CacheManager.isSuperSecretDebugEnabled(context)) {
            appendLog(context, tag, message);
        }
    }

    /**
     * Send a WARNING log message.
     *
     * @param context The Android context
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message to log.
     */
    public static void w(Context context, String tag, String message) {
        if (CacheManager.isDebugEnabled(context)) {
            Log.w(tag, message);
        }
        if (CacheManager.isSuperSecretDebugEnabled(context)) {
            appendLog(context, tag, message);
        }
    }

    /**
     * Send an ERROR log message.
     *
     * @param context The Android context
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message to log.
     */
    public static void e(Context context, String tag, String message) {
        if (CacheManager.isDebugEnabled(context)) {
            Log.e(tag, message);
        }
        if (CacheManager.isSuperSecretDebugEnabled(context)) {
            appendLog(context, tag, message);
        }
    }

    /**
     * Send a ERROR log message and log the exception.
     *
     * @param context The Android context
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param exc     exception
     */
    public static void e(Context context, String tag, Exception exc) {
        if (CacheManager.isDebugEnabled(context)) {
            Log.e(tag, exc.getMessage(), exc);
        }
        if (CacheManager.isSuperSecretDebugEnabled(context)) {
            // getMessage() may be null; string concatenation then writes the word "null" into the
            // file line.
            appendLog(context, tag, exc.getMessage());
        }
    }

    /**
     * Opens, appends one line, flushes and closes on every call; nothing is kept between calls.
     * Any failure is printed and swallowed, so logging never throws into the caller.
     */
    private static void appendLog(Context context, String tag, String text) {
        // Each line has the form "<ISO GMT timestamp with millis> <tag>: <text>".
        String line = DateUtils.getCurrentTimestampISODateGMTMillisResolution() + " " + tag + ": " + text;
        BufferedWriter buf = null;

        try {

            // The folder lives in the shared public Downloads directory, not in app-private
            // storage.
            String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "MobiquityLogs" + File.separator;

            File dir = new File(dirPath);
            if (!dir.exists()) {
                // The mkdirs result is ignored; the check below decides whether to write.
                dir.mkdirs();
            }

            if (dir.exists() && dir.isDirectory()) {

                File logFile = new File(dir, "MNLog.txt");

                if (!logFile.exists()) {
                    // The media scan is requested only when this call created the file, so it is
                    // sent once per new file rather than on every line.
                    if (logFile.createNewFile()) {
                        //Make file visible to external app

                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(logFile);
                        mediaScanIntent.setData(contentUri);
                        context.sendBroadcast(mediaScanIntent);
                    }
                }
                // Append mode keeps earlier lines; the file is never truncated or rotated here.
                buf = new BufferedWriter(new FileWriter(logFile, true));
                buf.append(line);
                buf.newLine();
                buf.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // buf is still null when the directory was unusable or the writer could not be opened.
            if (buf != null) {
                try {
                    buf.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
