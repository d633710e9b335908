/*
 * Handles a thread's uncaught exception by printing its stack trace to standard error, reporting
 * it through Sentry, and stopping the SDK service whose source file appears in the top stack
 * frame. Only the first exception an instance sees is handled; later ones return at once.
 */
package com.dratelin.exceptions;

import android.content.Context;
import android.content.Intent;

import com.dratelin.cache.CacheManager;
import com.dratelin.services.BeaconMonitoringService;
import com.dratelin.services.EventUploadService;
import com.dratelin.services.GeofenceIntentService;
import com.dratelin.services.SetupIntentService;
import com.dratelin.utils.L;
import com.dratelin.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context context;
    private boolean hasAlreadyCrashed = false;

    public UncaughtExceptionHandler(Context context) {
        this.context = context.getApplicationContext();
    }


    @Override
    public void uncaughtException(Thread thread, final Throwable exception) {

        // Make sure only a maximum of one crash is sent
        if (!hasAlreadyCrashed) {
            // The flag is set first, so any later call on this instance skips everything even if
            // the reporting below fails.
            hasAlreadyCrashed = true;
            StringWriter stackTrace = new StringWriter();

            // Get the exception stack trace
            exception.printStackTrace(new PrintWriter(stackTrace));
            System.err.println("Unexpected Exception Caught:\n" + stackTrace);

            Utils.sendSentryEventFromException(context, "Unexpected Exception Caught", exception);

            // Only the top frame's file name picks the service, so an exception raised from a
            // helper in another file stops no service.
            if (exception.getStackTrace()[0].getFileName().contains("SetupIntentService")) {

                context.stopService(new Intent(context, SetupIntentService.class));
                //Try to start beacon monitoring service again if BT scanning is not disabled
                if (CacheManager.getConfig(context) != null && !CacheManager.isBTScanningDisabled(context)) {
                    L.i(context, "SetupIntentService", "Setup stopped, trying to start beacon monitoring.");
                    context.startService(new Intent(context, BeaconMonitoringService.class));
                }
            } else if (exception.getStackTrace()[0].getFileName().contains("GeofenceIntentService")) {
                context.stopService(new Intent(context, GeofenceIntentService.class));
            } else if (exception.getStackTrace()[0].getFileName().contains("EventUploadService")) {
                context.stopService(new Intent(context, EventUploadService.class));
            }
        }
    }
}
