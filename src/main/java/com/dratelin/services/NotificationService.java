/*
 * Handles a notification that has been displayed. On a worker thread it adds a
 * notification-displayed event, tagged with the triggering geofence id or beacon, to the cached
 * common payload. It then passes that payload as JSON to LocationUpdateService, which attaches a
 * location and queues the event. Finally it opens the campaign's notification URL with a view
 * intent.
 */
package com.dratelin.services;

import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.dratelin.cache.CacheManager;
import com.dratelin.model.beacon.BeaconInfo;
import com.dratelin.model.campaign.Info;
import com.dratelin.model.commonpayload.CommonPayload;
import com.dratelin.model.commonpayload.Event;
import com.dratelin.utils.CommonPayloadUtils;
import com.dratelin.utils.L;

public class NotificationService extends IntentService {
    /**
     * Key for the Info.Campaign parcelable. Both the event and handleNotification read the
     * campaign from it.
     */
    public static final String INTENT_EXTRA_CAMPAIGN = "com.dratelin.camapaign";
    public static final String INTENT_EXTRA_CAMPAIGN_ID = "com.dratelin.campaignId";


    public static final String INTENT_EXTRA_GEOFENCE = "com.dratelin.geofence";
    public static final String INTENT_EXTRA_BEACON = "com.dratelin.beacon";


    private static final String TAG = NotificationService.class.getSimpleName();

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Info.Campaign campaign = intent.getParcelableExtra(INTENT_EXTRA_CAMPAIGN);
        CommonPayload basePayload = CacheManager.getCommonPayload(getApplicationContext());
        // The geofence extra wins when both extras are present. When neither is present, the
        // cached payload is sent without a notification event.
        if (intent.hasExtra(INTENT_EXTRA_GEOFENCE)) {
            String geofenceId = intent.getStringExtra(INTENT_EXTRA_GEOFENCE);
            basePayload = CommonPayloadUtils.addNotificationEventToPayload(basePayload, Event.CodeType.NOTIFICATION_DISPLAYED, campaign, geofenceId);
        } else if (intent.hasExtra(INTENT_EXTRA_BEACON)) {
            BeaconInfo beaconInfo = intent.getParcelableExtra(INTENT_EXTRA_BEACON);
            basePayload = CommonPayloadUtils.addNotificationEventToPayload(basePayload, Event.CodeType.NOTIFICATION_DISPLAYED, campaign, beaconInfo);
        }

        Gson g = new Gson();
        String stringEventPayload = g.toJson(basePayload);
        // The event is not queued here. LocationUpdateService merges in a location, taken from the
        // cache or from a fresh fix, and then queues it.
        Intent locationUpdateIntent = new Intent(getApplicationContext(), LocationUpdateService.class);
        locationUpdateIntent.setAction(LocationUpdateService.ACTION_EVENT);
        locationUpdateIntent.putExtra(LocationUpdateService.INTENT_EXTRA_EVENT_PAYLOAD, stringEventPayload);
        locationUpdateIntent.putExtra(LocationUpdateService.INTENT_EXTRA_EVENT_TYPE, Event.CodeType.NOTIFICATION_DISPLAYED.toString());
        startService(locationUpdateIntent);

        handleNotification(campaign);
    }

    private void handleNotification(Info.Campaign campaign) {
        // Carries the campaign id as an extra. A null URL leaves the data unset, so only the
        // action, the categories and the extra select a handler.
        Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW);
        deeplinkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        deeplinkIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deeplinkIntent.putExtra(INTENT_EXTRA_CAMPAIGN_ID, campaign.getId());

        Info.MNNotification notification = campaign.getNotification();

        Uri deeplinkUri = notification.getUrl() == null ? null : Uri.parse(notification.getUrl());
        deeplinkIntent.setData(deeplinkUri);
        // NEW_TASK is needed to start an activity from a service context.
        deeplinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // If no activity can handle the link, the error is logged. The displayed event has
            // already been sent by then.
            startActivity(deeplinkIntent);
        } catch (ActivityNotFoundException anf) {
            L.e(getApplicationContext(), TAG, anf);
        }
    }
}
