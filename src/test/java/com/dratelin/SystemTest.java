/*
 * Robolectric tests of SDK-wide behaviour: disabling and enabling, system broadcasts for
 * connectivity, boot, package replacement and Bluetooth, crash reports to Sentry, and debug
 * logging. Services are run by the Device, and their requests are read back from Device.standIn().
 * The helpers collect the uploaded event codes and the services that the shadow application
 * recorded as started.
 */
package com.dratelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.dratelin.cache.CacheManager;
import com.dratelin.database.MNWorkQueue;
import com.dratelin.receivers.ConnectionReceiver;
import com.dratelin.services.BeaconMonitoringService;
import com.dratelin.services.BeaconTest;
import com.dratelin.services.EventUploadService;
import com.dratelin.services.SetupIntentService;
import com.dratelin.utils.L;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.manageapps.app_38741.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.VendorApi;

/**
 * Jobs 12 to 16: SDK state, system events, error reports and logging.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    private final Device device = new Device();
    private final Application context = device.context();
    private final MNManager manager = MNManager.getInstance(context);

    @After
    public void tearDown() {
        device.powerOff();
    }

    /**
     * Reads only /v2/events through BeaconTest.uploadedEvents, so custom events, which go to
     * /v2/customevents, never show up here.
     */
    private List<String> codes() {
        List<String> codes = new ArrayList<>();
        for (JsonObject event : BeaconTest.uploadedEvents()) {
            codes.add(event.get("code").getAsString());
        }
        return codes;
    }

    /**
     * Drains the shadow's queue of started services, so a second call without new starts returns
     * an empty list.
     */
    private List<String> started() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void disablingStopsTheSdkUntilItIsEnabledAgain() {
        manager.sendCustomEvent("queued", null, null);
        // Disabled right after queueing, the SDK turns off the setup and upload services and sends
        // no request.
        manager.disableSDK();
        device.runServices();

        assertFalse(device.isEnabled(SetupIntentService.class));
        assertFalse(device.isEnabled(EventUploadService.class));
        assertTrue(Device.standIn().received().isEmpty());
        // Cleared so that the check below sees only what startService does while the SDK is off,
        // which is nothing.
        shadowOf(context).clearStartedServices();
        manager.startService();
        assertTrue(started().isEmpty());

        manager.enabledSDK();
        assertTrue(device.isEnabled(SetupIntentService.class));
        device.runServices();
        // Enabling turns setup back on, and its run uploads SSTOP then SSTART, in that order.
        assertEquals("[SSTOP, SSTART]", codes().toString());
    }

    @Test
    public void connectivityBackDisablesTheReceiverAndRestartsUploadAndSetup() {
        // A connectivity broadcast disables ConnectionReceiver and starts both the upload and the
        // setup service.
        device.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(device.isEnabled(ConnectionReceiver.class));
        List<String> names = started();
        assertTrue(names.contains(EventUploadService.class.getName()));
        assertTrue(names.contains(SetupIntentService.class.getName()));
    }

    @Test
    public void bootAndPackageReplacedRefreshThePayloadAndStartTheSdk() {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Each pass reads the common payload and sets a role before the broadcast, so both
            // actions start from the same state; the started list is cleared so that only this
            // action's starts count.
            CacheManager.getCommonPayload(context);
            CacheManager.cacheRole(context, "dev");
            shadowOf(context).clearStartedServices();
            device.broadcast(new Intent(action));
            assertTrue(started().contains(SetupIntentService.class.getName()));
            // The stored common payload must be gone after the broadcast, read straight from the
            // shared preferences file.
            assertTrue(context.getSharedPreferences("com.dratelin.cache", 0).getString("com.dratelin.commonPayload", null) == null);
        }
    }

    @Test
    public void bluetoothChangesAreReportedAndStopOrStartMonitoring() {
        device.startApp();
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        // The adapter is switched off before the broadcast so that its state matches the intent's
        // extra.
        device.setBluetooth(false);
        device.broadcast(off);
        // Turning Bluetooth off stops beacon monitoring; the BTST event is uploaded once services
        // run, carrying STATE_OFF in deviceContext.androidInfo.bluetoothState.
        Intent stopped = shadowOf(context).getNextStoppedService();
        assertEquals(BeaconMonitoringService.class.getName(), stopped.getComponent().getClassName());
        device.runServices();
        JsonObject btst = BeaconTest.uploadedEvents().get(0);
        assertEquals("BTST", btst.get("code").getAsString());
        assertEquals(BluetoothAdapter.STATE_OFF, JsonParser.parseString(Device.standIn().received("/v2/events").get(0).body)
                .getAsJsonObject().getAsJsonObject("deviceContext").getAsJsonObject("androidInfo").get("bluetoothState").getAsInt());

        device.setBluetooth(true);
        shadowOf(context).clearStartedServices();
        // Turning it back on restarts the SDK through the setup service.
        device.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(started().contains(SetupIntentService.class.getName()));
    }

    @Test
    public void aCrashedSetupIsReportedToSentryStoppedAndMonitoringRestarts() {
        device.startApp();
        // Cleared so that only services run after the crash are checked.
        device.ran.clear();
        // a location extra of the wrong type makes the setup worker throw
        context.startService(new Intent(context, SetupIntentService.class)
                .putExtra(SetupIntentService.INTENT_EXTRA_LOCATION, new Intent()));
        device.runServices();

        // Exactly one crash report goes out, and its first stack frame must point at the setup
        // service's source file.
        List<VendorApi.Request> reports = Device.standIn().received("/api/YOUR_SENTRY_PROJECT_ID/store/");
        assertEquals(1, reports.size());
        assertEquals(200, reports.get(0).status);
        assertTrue(reports.get(0).sentryAuth.startsWith("Sentry sentry_version=5,sentry_client=MNNM"));
        JsonObject report = JsonParser.parseString(reports.get(0).body).getAsJsonObject();
        assertTrue(report.get("message").getAsString().startsWith("Unexpected Exception Caught"));
        JsonObject frame = report.getAsJsonArray("exception").get(0).getAsJsonObject()
                .getAsJsonObject("stacktrace").getAsJsonArray("frames").get(0).getAsJsonObject();
        assertEquals("SetupIntentService.java", frame.get("filename").getAsString());
        List<String> ran = new ArrayList<>();
        for (Intent intent : device.ran) {
            ran.add(intent.getComponent().getClassName());
        }
        // Monitoring is started again after the crash, so a failed setup does not leave beacons
        // unwatched.
        assertTrue(ran.contains(BeaconMonitoringService.class.getName()));
    }

    @Test
    public void withSentryLoggingOffACrashIsNotReported() {
        device.startApp();
        // With the flag off, the same crash sends nothing to any /api/ path, and the queue stays
        // empty too.
        CacheManager.cacheIsSentryLoggingEnabled(context, false);
        context.startService(new Intent(context, SetupIntentService.class)
                .putExtra(SetupIntentService.INTENT_EXTRA_LOCATION, new Intent()));
        device.runServices();
        assertTrue(Device.standIn().received("/api/").isEmpty());
        assertNull(MNWorkQueue.getInstance(context).getNextWorkItem(context));
    }

    @Test
    public void debugLogsToLogcatAndSuperSecretDebugToTheDownloadsFile() throws Exception {
        L.d(context, "SystemTest", "to logcat");
        assertEquals("to logcat", ShadowLog.getLogsForTag("SystemTest").get(0).msg);
        // With debug off, L.d writes nothing, so the tag still has one entry.
        CacheManager.cacheDebugState(context, false);
        L.d(context, "SystemTest", "not logged");
        assertEquals(1, ShadowLog.getLogsForTag("SystemTest").size());

        // The file flag sends error and info lines to a log file under Downloads even with debug
        // off. The file holds exactly these two lines, each ending with the tag and message after
        // whatever prefix the logger writes.
        CacheManager.cacheSuperSecretDebug(context, true);
        L.e(context, "SystemTest", "to the file");
        L.i(context, "SystemTest", "appended");
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MobiquityLogs/MNLog.txt");
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith(" SystemTest: to the file"));
        assertTrue(lines.get(1).endsWith(" SystemTest: appended"));
    }
}
