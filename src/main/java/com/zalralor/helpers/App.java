/*
 * Keeps the running application in a static field, so helpers reach a Context without one passed
 * in.
 */
package com.zalralor.helpers;

import com.dratelin.MNApplication;

/**
 * The application: attaches the SDK through MNApplication and is reachable from anywhere.
 */
public class App extends MNApplication {

    private static App instance;

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set first, so App.get() is non-null during super.onCreate.
        instance = this;
        super.onCreate();
    }
}
