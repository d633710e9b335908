/*
 * Checks the setup that the home screen starts. It covers the /v2/config request, the values
 * CacheManager holds afterwards, the registered fences and the order in which the Device ran
 * services. ranServices turns device.ran into short class names so that order can be asserted by
 * index. The second test caches Bluetooth scanning as disabled before launch and expects setup to
 * finish without BeaconMonitoringService.
 */
package com.dratelin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.dratelin.cache.CacheManager;
import com.google.android.gms.location.LocationServices;
import com.zalralor.devpackage.home.HomeActivity;

import net.manageapps.app_38741.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.VendorApi;

/**
 * Job 3: setup from the app's start against the vendor API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    private final Device device = new Device();
    private final Context context = device.context();

    @After
    public void tearDown() {
        device.powerOff();
    }

    /**
     * Drops everything up to the last dot, e.g. a component named
     * com.dratelin.services.SetupIntentService gives SetupIntentService. Order follows device.ran.
     */
    private List<String> ranServices() {
        List<String> names = new ArrayList<>();
        for (Intent intent : device.ran) {
            names.add(intent.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
        }
        return names;
    }

    @Test
    public void setupFetchesTheConfigRegistersTheFencesAndStartsMonitoring() {
        // The location is set before the activity is built, so the config request can send it as
        // deviceLocation.
        device.setLocation(52.3702, 4.8952);
        Robolectric.buildActivity(HomeActivity.class).setup();
        device.runServices();

        List<VendorApi.Request> requests = Device.standIn().received("/v2/config");
        assertEquals(1, requests.size());
        // The config request must carry the cached auth string as its authorization.
        assertEquals(CacheManager.getAuthString(context), requests.get(0).authorization);
        assertTrue(requests.get(0).body.contains("\"deviceLocation\":{\"lat\":52.3702"));

        assertNotNull(CacheManager.getConfig(context));
        // Read back from what setup cached: a fence radius of 1000 and a BCEN interval of 7200000.
        assertEquals(1000, CacheManager.getGeofenceRadius(context));
        assertEquals(7200000, CacheManager.getBCENConfigInterval(context));
        assertTrue(CacheManager.isSentryLoggingEnabled(context));
        List<String> fences = LocationServices.GeofencingApi.getRegisteredIds();
        assertTrue(fences.contains("gf_mn_master"));
        assertTrue(fences.contains("gf-store"));

        // no fresh location: LocationUpdateService first, then setup again with its fix
        List<String> ran = ranServices();
        assertEquals("SetupIntentService", ran.get(0));
        assertEquals("LocationUpdateService", ran.get(1));
        // A lastIndexOf above 1 means SetupIntentService ran again after LocationUpdateService at
        // index 1.
        assertTrue(ran.lastIndexOf("SetupIntentService") > 1);
        assertTrue(ran.contains("BeaconMonitoringService"));
    }

    @Test
    public void withBluetoothScanningDisabledSetupDoesNotMonitorBeacons() {
        // The flag is cached before launch, so the first setup already sees it.
        CacheManager.cacheBTScanningDisabled(context, true);
        device.setLocation(52.3702, 4.8952);
        Robolectric.buildActivity(HomeActivity.class).setup();
        device.runServices();

        assertNotNull(CacheManager.getConfig(context));
        assertFalse(ranServices().contains("BeaconMonitoringService"));
    }
}
