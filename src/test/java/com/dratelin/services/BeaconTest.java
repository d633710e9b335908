/*
 * Robolectric tests of beacon monitoring after the app starts. Beacons are shown to the Device
 * over a ranging window, services run, and the events that reached /v2/events are checked by code
 * and value. A configured beacon gives BCEN then BCEX, an unknown one gives nothing, and a region
 * enter gives BREN. uploadedEvents is shared with SystemTest.
 */
package com.dratelin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.manageapps.app_38741.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.VendorApi;

/**
 * Job 4: beacon monitoring, from the app's start against the vendor API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /**
     * UUID the tests treat as configured; the upload carries it upper-cased.
     */
    static final String STORE_UUID = "6a5c1d2e-3f40-4b5a-9c8d-7e6f5a4b3c2d";

    private final Device device = new Device();

    @Before
    public void start() {
        device.startApp();
    }

    @After
    public void tearDown() {
        device.powerOff();
    }

    /**
     * The codes of the events that reached /v2/events, in order.
     */
    public static List<JsonObject> uploadedEvents() {
        // Returns each request's whole event object, not only its code, in the order the requests
        // were received.
        List<JsonObject> events = new ArrayList<>();
        for (VendorApi.Request request : Device.standIn().received("/v2/events")) {
            events.add(JsonParser.parseString(request.body).getAsJsonObject().getAsJsonObject("event"));
        }
        return events;
    }

    /**
     * A ranging window: the beacons seen at its start and again once it is over.
     */
    private void rangingWindow(org.altbeacon.beacon.Beacon... beacons) {
        device.seeBeacons(beacons);
        // Nine seconds pass between the two sightings so that the window is over before services
        // run; calling with no beacons gives a window in which nothing is seen.
        device.passTime(Duration.ofSeconds(9));
        device.seeBeacons(beacons);
        device.runServices();
    }

    @Test
    public void aConfiguredBeaconGivesAnEnterWithLocationThenAnExitWhenGone() {
        rangingWindow(Device.beacon(STORE_UUID, 1, 2));
        List<JsonObject> events = uploadedEvents();
        JsonObject enter = events.get(0);
        assertEquals("BCEN", enter.get("code").getAsString());
        assertEquals(STORE_UUID.toUpperCase(), enter.getAsJsonObject("value").getAsJsonObject("beacon").get("uuid").getAsString());
        // The enter event also carries the device location, compared with a tolerance of 1e-6.
        assertEquals(52.3702, enter.getAsJsonObject("value").getAsJsonObject("deviceLocation").get("lat").getAsDouble(), 1e-6);

        // Clearing the recorded requests lets the next list hold only what the empty window
        // produces: exactly one BCEX.
        Device.standIn().clear();
        rangingWindow();
        events = uploadedEvents();
        assertEquals(1, events.size());
        assertEquals("BCEX", events.get(0).get("code").getAsString());
    }

    @Test
    public void aBeaconOutsideTheConfigGivesNothing() {
        // A UUID outside the configuration gives no upload at all.
        rangingWindow(Device.beacon("11111111-2222-3333-4444-555555555555", 1, 2));
        assertTrue(uploadedEvents().isEmpty());
    }

    @Test
    public void aRegionEnterGivesBren() {
        // Cleared so that the first service run after the crossing is the one checked.
        device.ran.clear();
        device.crossRegion("region-store", true);
        device.runServices();
        List<JsonObject> events = uploadedEvents();
        assertEquals("BREN", events.get(0).get("code").getAsString());
        assertEquals("region-store", events.get(0).getAsJsonObject("value").get("beaconRegion").getAsString());
        // the enter runs setup, which reloads the config only once the BCEN interval has passed
        assertEquals(SetupIntentService.class.getName(), device.ran.get(0).getComponent().getClassName());
        assertTrue(Device.standIn().received("/v2/config").isEmpty());
    }
}
