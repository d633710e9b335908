/*
 * Reacts to system broadcasts, and only while Google Play services are available. After a boot or
 * an update of this package, it clears the cached common payload and starts the service. After a
 * Bluetooth state change, it works out the new state, reports it as an event when an idFA is
 * cached, and then starts the service or stops background monitoring depending on that state.
 */
package com.dratelin.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dratelin.MNManager;
import com.dratelin.cache.CacheManager;
import com.dratelin.exceptions.BTStateException;
import com.dratelin.model.commonpayload.Event;
import com.dratelin.utils.L;
import com.dratelin.utils.Utils;

public class SubSystemActionsReceiver extends BroadcastReceiver {
    private static final String TAG = SubSystemActionsReceiver.class.getSimpleName();
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (Utils.isGooglePlayServicesAvailable(context.getApplicationContext())) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                    || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                // The cached payload is invalidated before the restart so the service builds it
                // again after a boot or an update.
                CacheManager.invalidateCommonPayload(context);
                MNManager.getInstance(context).startService();
            }
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // -1 marks a broadcast that did not carry the state extra.
                int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (btState == -1) {
                    // If either error is caught, shutdown is requested but btState stays at -1 and
                    // the code below still runs, so monitoring is stopped.
                    try {
                        btState = Utils.getBluetoothState(context);
                    } catch (BTStateException bt) {
                        L.e(context, TAG, "Shutting down due to BTStateException");
                        Utils.shutdownDueToMinimumReqsNotMet(context.getApplicationContext());
                    } catch (NoClassDefFoundError noClassDefFound) {
                        L.e(context, TAG, "Shutting down due to BluetoothManager class found.");
                        Utils.shutdownDueToMinimumReqsNotMet(context.getApplicationContext());
                    }
                }

                // The event is sent only when an idFA has already been cached.
                if(CacheManager.getidFA(context.getApplicationContext()) != null) {
                    Utils.sendBluetoothSDKEvent(context, Event.CodeType.BLUETOOTH_STATE, btState);
                }
                // Only STATE_ON and STATE_TURNING_ON start the service; STATE_OFF,
                // STATE_TURNING_OFF or the -1 fallback stop monitoring.
                if((btState != BluetoothAdapter.STATE_ON) && (btState != BluetoothAdapter.STATE_TURNING_ON)){
                    MNManager.getInstance(context).stopBackgroundMonitoringService();
                }else{
                    MNManager.getInstance(context).startService();
                }
            } //END ACTION_STATE_CHANGED
        } //END isGooglePlayServicesAvailable
    } //END onReceive
}
