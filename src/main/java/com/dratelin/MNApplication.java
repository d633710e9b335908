/*
 * On creation, hands this application to MNManager for SDK attachment.
 */
package com.dratelin;

import android.app.Application;

public abstract class MNApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MNManager.attachToApplication(this);
    }
}
