/*
 * Checks geofence events and LocationUpdateService on a simulated Device. It moves the device
 * across a config fence and the master fence, and it hands an event straight to the service under
 * different Play services connection outcomes. sendThroughLocationUpdateService starts the service
 * with a GFEN payload, runs the queued services and returns the last uploaded event, whose
 * deviceLocation the tests inspect. GoogleApiClient.connectionError is set before that call to
 * pick the connection outcome.
 */
package com.dratelin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.manageapps.app_38741.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.VendorApi;

/**
 * Job 5, geofence transitions, and job 6, events located by LocationUpdateService.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * A fresh Device per test; tearDown powers it off.
     */
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.powerOff();
    }

    /**
     * Returns the newest uploaded event. With no uploads, get(-1) throws IndexOutOfBoundsException
     * and the test fails.
     */
    private JsonObject lastEvent() {
        List<JsonObject> events = BeaconTest.uploadedEvents();
        return events.get(events.size() - 1);
    }

    @Test
    public void movingIntoAndOutOfAConfigFenceGivesGfenAndGfexWithTheLocation() {
        device.startApp();

        // A point inside gf-store: the last event is GFEN with that geofence and lat 52.372
        // (within 1e-6), after one gf-store info lookup.
        device.setLocation(52.3720, 4.8990);
        device.runServices();
        JsonObject enter = lastEvent();
        assertEquals("GFEN", enter.get("code").getAsString());
        assertEquals("gf-store", enter.getAsJsonObject("value").get("geofence").getAsString());
        assertEquals(52.372, enter.getAsJsonObject("value").getAsJsonObject("deviceLocation").get("lat").getAsDouble(), 1e-6);
        assertEquals(1, Device.standIn().received("/v2/geofences/search/gf-store/info").size());

        // A point outside gf-store: the next uploaded event is GFEX.
        device.setLocation(52.3702, 4.8952);
        device.runServices();
        assertEquals("GFEX", lastEvent().get("code").getAsString());
    }

    @Test
    public void leavingTheMasterFenceReCentresItAndRunsSetupAgain() {
        device.startApp();

        // A point outside the master fence. Setup sends a single /v2/config request whose body
        // carries lat 52.41, and gf_mn_master is registered again.
        device.setLocation(52.4100, 4.9500);
        device.runServices();
        List<VendorApi.Request> configs = Device.standIn().received("/v2/config");
        assertEquals(1, configs.size());
        assertTrue(configs.get(0).body.contains("\"lat\":52.41"));
        assertTrue(LocationServices.GeofencingApi.getRegisteredIds().contains("gf_mn_master"));

        // 500 m further on, the device is still inside the new master fence
        device.setLocation(52.4145, 4.9500);
        device.runServices();
        // The count stays at 1, so this move triggered no second setup.
        assertEquals(1, Device.standIn().received("/v2/config").size());
    }

    /**
     * An enter event is handed to LocationUpdateService, which runs until it sends it.
     */
    private JsonObject sendThroughLocationUpdateService() {
        // The payload's value holds only the geofence, so any deviceLocation in the upload was
        // added by the service.
        Intent event = new Intent(device.context(), LocationUpdateService.class);
        event.setAction(LocationUpdateService.ACTION_EVENT);
        event.putExtra(LocationUpdateService.INTENT_EXTRA_EVENT_TYPE, "GFEN");
        event.putExtra(LocationUpdateService.INTENT_EXTRA_EVENT_PAYLOAD, "{\"event\":{\"code\":\"GFEN\",\"value\":{\"geofence\":\"gf-store\"}}}");
        device.context().startService(event);
        // Runs the queued services until the service has uploaded the event.
        device.runServices();
        JsonObject uploaded = lastEvent();
        assertEquals("gf-store", uploaded.getAsJsonObject("value").get("geofence").getAsString());
        return uploaded;
    }

    @Test
    public void anEventHandedToLocationUpdateServiceIsQueuedWithTheDeviceLocation() {
        // The location is set before the service starts, so the upload carries lat 48.8566 and
        // long 2.3522 under value.deviceLocation.
        device.setLocation(48.8566, 2.3522);
        JsonObject location = sendThroughLocationUpdateService().getAsJsonObject("value").getAsJsonObject("deviceLocation");
        assertEquals(48.8566, location.get("lat").getAsDouble(), 1e-6);
        assertEquals(2.3522, location.get("long").getAsDouble(), 1e-6);
    }

    @Test
    public void anEventIsSentWithoutLocationWhenPlayServicesCannotConnect() {
        // SERVICE_INVALID makes the connection fail; the event is still uploaded, but without a
        // deviceLocation key.
        GoogleApiClient.connectionError = ConnectionResult.SERVICE_INVALID;
        assertNull(sendThroughLocationUpdateService().getAsJsonObject("value").get("deviceLocation"));
    }

    @Test
    public void anEventIsSentWithoutLocationAfterThreeFailedReconnects() {
        // NETWORK_ERROR: the event is still uploaded once the reconnects give up, and it carries
        // no deviceLocation.
        GoogleApiClient.connectionError = ConnectionResult.NETWORK_ERROR;
        assertNull(sendThroughLocationUpdateService().getAsJsonObject("value").get("deviceLocation"));
    }
}
