/*
 * Drives the SDK on a simulated Device through a foreground beacon sighting, a background geofence
 * visit and an unknown beacon. Each test then checks the requests recorded by Device.standIn(),
 * the posted notifications, the uploaded events and the venue broadcasts. start() registers a
 * receiver that adds every BeaconLocationSignal broadcast to signals, and only then launches the
 * app. seeBeaconOverAWindow reports one beacon twice, nine seconds apart, and runs the queued
 * services; titles reads back what is posted. Every test powers the device off afterwards.
 */
package com.dratelin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dratelin.MNManager;
import com.dratelin.cache.CacheManager;
import com.dratelin.model.BeaconLocationSignal;
import com.google.gson.JsonObject;
import com.zalralor.devpackage.home.HomeActivity;

import net.manageapps.app_38741.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 8, campaigns after an accepted enter event, and job 9, a tap on a campaign notification.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

    /**
     * Each test builds its own Device. context and notifications are read from it in field order,
     * so device must stay declared first.
     */
    private final Device device = new Device();
    private final android.app.Application context = device.context();
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Filled by the receiver in arrival order, so index 0 is the first venue broadcast; empty when
     * none was sent.
     */
    private final List<BeaconLocationSignal> signals = new ArrayList<>();
    private ActivityController<HomeActivity> home;

    @Before
    public void start() {
        // The receiver is registered before startApp(), so broadcasts sent from launch onward are
        // collected as well.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                signals.add((BeaconLocationSignal) intent.getParcelableExtra(MNManager.INTENT_EXTRA_BEACON_LOCATION_SIGNAL));
            }
        }, new IntentFilter(MNManager.ACTION_LOCATION_VENUE_POI));
        // Kept so a test can pause and stop the home screen and move the app to the background.
        home = device.startApp();
    }

    @After
    public void tearDown() {
        device.powerOff();
    }

    /**
     * Two sightings of the same beacon 9 seconds apart, then the queued services run. For beacon
     * 1/2 the tests expect exactly one info lookup from this, not one per sighting.
     */
    private void seeBeaconOverAWindow(int major, int minor) {
        device.seeBeacons(Device.beacon(BeaconTest.STORE_UUID, major, minor));
        device.passTime(Duration.ofSeconds(9));
        device.seeBeacons(Device.beacon(BeaconTest.STORE_UUID, major, minor));
        device.runServices();
    }

    /**
     * Collects EXTRA_TITLE of every notification currently posted, in the order the shadow returns
     * them; the list is empty when nothing is posted.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    @Test
    public void inTheForegroundABeaconShowsItsForegroundCampaignAndTheTapOpensItsUrl() throws Exception {
        seeBeaconOverAWindow(1, 2);

        // Exactly one info lookup for major 1, minor 2 under the store UUID, so the two sightings
        // produced a single request.
        assertEquals(1, Device.standIn().received("/v2/beacons/search/ibeacon/6A5C1D2E-3F40-4B5A-9C8D-7E6F5A4B3C2D/1/2/info").size());
        // The first venue broadcast carries the venue, its nearest POI and the region of the
        // beacon that was seen.
        BeaconLocationSignal signal = signals.get(0);
        assertEquals("Harbour Records", signal.getVenue().getName());
        assertEquals("Listening booth", signal.getNearPOIs().get(0).getName());
        assertEquals("region-store", signal.getBeacon().getBeaconRegion().getId());

        List<String> shown = titles();
        assertEquals(1, shown.size());
        assertEquals("Welcome back", shown.get(0));
        // The newest upload is the last element, so index size() - 1 is the event logged for the
        // shown campaign.
        List<JsonObject> events = BeaconTest.uploadedEvents();
        assertEquals("LNIM", events.get(events.size() - 1).get("code").getAsString());
        assertEquals("campaign-foreground", events.get(events.size() - 1).getAsJsonObject("value").get("campaign").getAsString());

        // job 9: the tap queues LNIM through LocationUpdateService and opens the campaign's URL
        Device.standIn().clear();
        // Clearing recorded requests and ran services first means the asserts below can index from
        // 0 and see only the effects of the tap.
        device.ran.clear();
        // The notification id is the campaign id's hashCode, so this taps the notification posted
        // above.
        device.tapNotification("campaign-foreground".hashCode());
        // The tap runs NotificationService first and LocationUpdateService second, in that order.
        assertEquals(NotificationService.class.getName(), device.ran.get(0).getComponent().getClassName());
        assertEquals(LocationUpdateService.class.getName(), device.ran.get(1).getComponent().getClassName());
        assertEquals("LNIM", BeaconTest.uploadedEvents().get(0).get("code").getAsString());
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.musicapp.example/picks", opened.getDataString());
    }

    @Test
    public void inTheBackgroundAVisitCampaignShowsOnceADay() {
        // no campaign shown before: the record is cached as null
        CacheManager.cachePreviousCampaigns(context, null);
        // Pausing and stopping the only home screen puts the app in the background before the
        // device moves.
        home.pause().stop();
        // These coordinates fall inside gf-store: one gf-store info lookup follows and a single
        // notification titled Nearby is posted.
        device.setLocation(52.3720, 4.8990);
        device.runServices();
        assertEquals(1, Device.standIn().received("/v2/geofences/search/gf-store/info").size());
        assertEquals("[Nearby]", titles().toString());

        // Clearing the shade means a second notification would show up in titles().
        notifications.cancelAll();
        // Leaving and re-entering on the same day repeats the info lookup, for 2 in total, but
        // posts nothing. The limit therefore applies after the lookup, not before it.
        device.setLocation(52.3702, 4.8952);
        device.runServices();
        device.setLocation(52.3720, 4.8990);
        device.runServices();
        assertEquals(2, Device.standIn().received("/v2/geofences/search/gf-store/info").size());
        assertTrue(titles().isEmpty());
    }

    @Test
    public void anUnknownBeaconShowsNothing() {
        seeBeaconOverAWindow(1, 99);
        // The beacon lookup was answered 404, and with no venue neither a notification nor a
        // broadcast follows.
        assertEquals(404, Device.standIn().received("/v2/beacons/search/").get(0).status);
        assertTrue(titles().isEmpty());
        assertTrue(signals.isEmpty());
    }
}
