/*
 * Waits for connectivity broadcasts and acts on the first one that arrives while the device is
 * online and Google Play services are available. It then disables itself through the
 * PackageManager and starts the upload and setup services.
 */
package com.dratelin.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.dratelin.services.EventUploadService;
import com.dratelin.services.SetupIntentService;
import com.dratelin.utils.Utils;

public class ConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Utils.isGooglePlayServicesAvailable(context.getApplicationContext())) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

                boolean isConnected = Utils.isConnectedToNetwork(context.getApplicationContext());

                if(isConnected){
                    PackageManager pm = context.getPackageManager();
                    ComponentName compName = new ComponentName(context, ConnectionReceiver.class);
                    
                    // Turning the component off stops further connectivity broadcasts from
                    // reaching it until something enables it again. DONT_KILL_APP keeps the app
                    // process running.
                    pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    
                    context.startService(new Intent(context, EventUploadService.class));
                    context.startService(new Intent(context, SetupIntentService.class));
                }
            }
        }
    }
}
