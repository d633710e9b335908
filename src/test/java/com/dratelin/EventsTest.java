/*
 * Robolectric tests of event sending through MNManager. Events queue in MNWorkQueue and reach the
 * requests recorded by Device.standIn() only when services or scheduled jobs run, and each body is
 * checked as JSON. The tests cover waiting offline, a refused upload, tag filtering, a missing
 * event code, and demographics, custom vars and tags carried by the next event.
 */
package com.dratelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;

import com.dratelin.cache.CacheManager;
import com.dratelin.database.MNWorkQueue;
import com.dratelin.model.commonpayload.Demographics;
import com.dratelin.receivers.ConnectionReceiver;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.manageapps.app_38741.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.VendorApi;

/**
 * Job 7, the upload of queued events; job 10, custom events; job 11, demographics, custom vars
 * and tags.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private final Device device = new Device();
    private final Context context = device.context();
    private final MNManager manager = MNManager.getInstance(context);

    @After
    public void tearDown() {
        device.powerOff();
    }

    /**
     * Parses a recorded request body into a JSON object for the assertions.
     */
    private static JsonObject body(VendorApi.Request request) {
        return JsonParser.parseString(request.body).getAsJsonObject();
    }

    @Test
    public void offlineEventsWaitForTheScheduledJobThenUploadWithTheAuthString() {
        // With the network off, running services sends nothing, leaves the item queued, enables
        // ConnectionReceiver and schedules exactly one job.
        device.setNetwork(false);
        manager.sendCustomEvent("promo", null, null);
        device.runServices();

        assertTrue(Device.standIn().received().isEmpty());
        assertNotNull(MNWorkQueue.getInstance(context).getNextWorkItem(context));
        assertTrue(device.isEnabled(ConnectionReceiver.class));
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, scheduler.getAllPendingJobs().size());

        // Back online, the scheduled job uploads once with the cached auth string, empties the
        // queue and disables the receiver again.
        device.setNetwork(true);
        device.runScheduledJobs();
        List<VendorApi.Request> uploads = Device.standIn().received("/v2/customevents");
        assertEquals(1, uploads.size());
        assertEquals(CacheManager.getAuthString(context), uploads.get(0).authorization);
        assertNull(MNWorkQueue.getInstance(context).getNextWorkItem(context));
        assertFalse(device.isEnabled(ConnectionReceiver.class));
    }

    @Test
    public void aRefusedUploadIsNotRetried() {
        // A different auth string is cached, so the upload is answered with 401; the queue is
        // empty afterwards, so the refused item is dropped rather than kept.
        CacheManager.cacheAuthString(context, "Basic d3Jvbmc6a2V5");
        manager.sendCustomEvent("promo", null, null);
        device.runServices();

        List<VendorApi.Request> uploads = Device.standIn().received("/v2/customevents");
        assertEquals(1, uploads.size());
        assertEquals(401, uploads.get(0).status);
        assertNull(MNWorkQueue.getInstance(context).getNextWorkItem(context));
    }

    @Test
    public void aCustomEventCarriesItsCodeAndTags() {
        Map<String, String> tags = new HashMap<>();
        tags.put("shelf", "jazz");
        // The tag with an empty value is left out, so only one entry, shelf, reaches the custom
        // array.
        tags.put("empty", "");
        manager.sendCustomEvent("listened", tags, null);
        device.runServices();

        JsonObject event = body(Device.standIn().received("/v2/customevents").get(0)).getAsJsonObject("event");
        assertEquals("listened", event.get("code").getAsString());
        JsonObject tag = event.getAsJsonObject("value").getAsJsonArray("custom").get(0).getAsJsonObject();
        assertEquals(1, event.getAsJsonObject("value").getAsJsonArray("custom").size());
        assertEquals("shelf", tag.get("name").getAsString());
        assertEquals("jazz", tag.get("value").getAsString());
    }

    @Test
    public void aCustomEventWithoutCodeIsRefusedAndNothingIsQueued() {
        try {
            // An empty code throws before anything is queued, as the null work item below shows.
            manager.sendCustomEvent("", null, null);
            fail("no IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        assertNull(MNWorkQueue.getInstance(context).getNextWorkItem(context));
    }

    @Test
    public void demographicsCustomVarsAndTagsAreKeptAndSentWithTheNextEvent() {
        Demographics demographics = new Demographics();
        demographics.setGender(Demographics.Gender.FEMALE);
        demographics.setNumberOfKids(2);
        manager.updateDemographics(demographics);
        manager.updateCustomVars(Collections.singletonMap("plan", "premium"));
        // The null in the tag list is dropped, so the kept tags are jazz and vinyl, and vinyl sits
        // at index 1 in the uploaded tags.
        manager.updateTags(new ArrayList<>(Arrays.asList("jazz", null, "vinyl")));

        assertEquals(Demographics.Gender.FEMALE, manager.getDemographics().getGender());
        assertEquals("premium", manager.getCustomVarsMap().get("plan"));
        assertEquals(Arrays.asList("jazz", "vinyl"), manager.getTags());

        manager.sendCustomEvent("listened", null, null);
        device.runServices();
        JsonObject payload = body(Device.standIn().received("/v2/customevents").get(0));
        JsonObject audience = payload.getAsJsonObject("audience");
        // FEMALE is sent as "F" and a number of kids of 2 as hasKids 2; the custom var travels in
        // a top-level customVars array.
        assertEquals("F", audience.getAsJsonObject("demography").get("gender").getAsString());
        assertEquals(2, audience.getAsJsonObject("demography").get("hasKids").getAsInt());
        assertEquals("vinyl", audience.getAsJsonArray("tags").get(1).getAsString());
        assertEquals("premium", payload.getAsJsonArray("customVars").get(0).getAsJsonObject().get("value").getAsString());

        // Passing null clears the custom vars instead of keeping the old map.
        manager.updateCustomVars(null);
        assertTrue(manager.getCustomVarsMap().isEmpty());
    }
}
