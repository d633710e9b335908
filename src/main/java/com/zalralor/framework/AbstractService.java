/*
 * Gives the app's services the shared PreferenceManager once onCreate has run. It rejects binding
 * by returning null from onBind, so subclasses are used only through startService.
 */
package com.zalralor.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalralor.helpers.PreferenceManager;

/**
 * Base of the app's started services, which are never bound.
 */
public abstract class AbstractService extends Service {

    protected PreferenceManager prefMan;

    @Override
    public void onCreate() {
        super.onCreate();
        prefMan = PreferenceManager.get();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
