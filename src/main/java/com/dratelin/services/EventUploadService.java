/*
 * Drains a persistent work queue on a background thread, posting each queued event over HTTPS and,
 * for beacon or geofence entry events, fetching campaign info that may turn into local
 * notifications and a venue/POI broadcast. A start command launches WorkerThread, which runs
 * doWork and then stops the service. doWork routes each item to uploadSentryEvent, or to
 * uploadEvent, which chains postEvent, getCampaigns and handleCampaigns. authString and
 * mGoogleApiClient are set once per doWork run and read by the upload steps. The wake lock is held
 * from onCreate or onStartCommand until onDestroy.
 */
package com.dratelin.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.dratelin.ApplicationLifecycleListener;
import com.dratelin.MNManager;
import com.dratelin.cache.CacheManager;
import com.dratelin.database.MNWorkQueue;
import com.dratelin.database.WorkRequest;
import com.dratelin.model.BeaconLocationSignal;
import com.dratelin.model.Config;
import com.dratelin.model.beacon.BeaconInfo;
import com.dratelin.model.beacon.BeaconRegion;
import com.dratelin.model.campaign.Info;
import com.dratelin.model.commonpayload.CommonPayload;
import com.dratelin.model.commonpayload.Event;
import com.dratelin.receivers.ConnectionReceiver;
import com.dratelin.utils.CommonPayloadUtils;
import com.dratelin.utils.ConnectionUtils;
import com.dratelin.utils.DateUtils;
import com.dratelin.utils.L;
import com.dratelin.utils.NotificationUtils;
import com.dratelin.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class EventUploadService extends Service {

	public static final String TAG = EventUploadService.class.getSimpleName();

	private static final boolean shouldRemoveFailures = true;
	private WorkerThread worker = null;
	private MNWorkQueue workQueueDB;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Writes and parses the campaign dates kept in the previous-campaigns cache, so both sides
	 * must use this same eight-digit pattern with no separators.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.US);

	private GoogleApiClient mGoogleApiClient;
	/**
	 * Read once in doWork before the first item and then sent on every event and campaign request
	 * of that run.
	 */
	private String authString;

	@Override
	public IBinder onBind(Intent intent) {
		// Only started use is supported; any bind attempt throws.
		throw new UnsupportedOperationException("No plans to offer bound service.");
	}

	@Override
	public void onCreate() {
		// An unstarted thread reports isAlive() false, so onStartCommand replaces this instance
		// with a new thread and starts that one.
		if (worker == null) {
			worker = new WorkerThread();
		}
		workQueueDB = MNWorkQueue.getInstance(getApplicationContext());
		// A wake lock kept from an earlier run is re-acquired instead of being created again.
		if (wakeLock == null) {
			wakeLock = Utils.acquireWakeLock(getApplicationContext(), getClass().getName());
		} else {
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands while a worker is running do not start a second thread.
		if (worker == null || !worker.isAlive()) {
			worker = new WorkerThread();
			worker.start();
		}
		if (wakeLock != null) {
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}
		// The intent is never read, so a sticky restart that delivers a null intent still just
		// starts the worker.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (worker != null) {
			// The interrupt is seen by doWork's Thread.interrupted() check before the next item,
			// and by the back-off sleeps, which restore the flag.
			worker.interrupt();
			worker = null;
		}
		// The field is cleared only when a held lock is released; the lock was taken in onCreate
		// or onStartCommand.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
			mGoogleApiClient = null;
		}
		super.onDestroy();
	}

	/**
	 * Network I/O runs here, off the main thread. stopSelf after doWork returns leads to
	 * onDestroy, which releases the wake lock and the location client.
	 */
	class WorkerThread extends Thread {
		@Override
		public void run() {
			Thread.currentThread().setUncaughtExceptionHandler(new com.dratelin.exceptions.UncaughtExceptionHandler(getApplicationContext()));
			doWork();
			stopSelf();
		}
	}

	/**
	 * Processes items until getNextWorkItem returns null, then calls itself to pick up items
	 * queued in the meantime. It returns only when the first fetch of a pass finds nothing or the
	 * loop bails out.
	 */
	private void doWork() {
		WorkRequest workItem = workQueueDB.getNextWorkItem(getApplicationContext());
		if (workItem != null) {
			authString = CacheManager.getAuthString(getApplicationContext());
			mGoogleApiClient = Utils.getConnectedLocationClient(getApplicationContext());
			do {
				boolean isConnected = Utils.isConnectedToNetwork(getApplicationContext());
				// Thread.interrupted() clears the flag as it reads it. Returning here leaves the
				// current and any later items in the queue for the next run.
				if (Thread.interrupted() || !isConnected) {
					L.d(getApplicationContext(), TAG, "Shutting down EventUploadService, Thread is interrupted or not connected to network.");
					if (Utils.isAndroidLollipopOrAbove()) {
						Utils.scheduleNewUploadJob(getApplicationContext());
					}
					// Turns on the ConnectionReceiver component. DONT_KILL_APP keeps the app
					// process running while the change is applied.
					getPackageManager().setComponentEnabledSetting(new ComponentName(getApplicationContext(), ConnectionReceiver.class),
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					return;
				}
				if (workItem.isSentry()) {
					uploadSentryEvent(workItem);
				} else {
					uploadEvent(workItem);
				}
				workItem = workQueueDB.getNextWorkItem(getApplicationContext());
			} while (workItem != null);
			doWork();
		}
	}

	/**
	 * Makes one attempt with no retries. The item is removed at the end whether the post
	 * succeeded, failed or threw.
	 */
	private void uploadSentryEvent(WorkRequest request) {
		HttpsURLConnection conn = null;
		String stringPayload = request.getPostBody();
		L.d(getApplicationContext(), TAG, "Sentry Payload: " + stringPayload);

		// stopSelf only requests the stop, so execution continues and the upload below is still
		// attempted.
		if (!Utils.isConnectedToNetwork(getApplicationContext())) {
			EventUploadService.this.stopSelf();
		}
		try {
			conn = ConnectionUtils.getSentryHttpsConnection();
			if (conn != null) {
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Encodes the body as UTF-8 and copies it into the connection's output stream.
				baos.write(stringPayload.getBytes("UTF-8"), 0, stringPayload.getBytes("UTF-8").length);
				baos.writeTo(wr);

				wr.flush();
				wr.close();
				// Only HTTP 200 counts as success; any other status, including other 2xx codes,
				// takes the error branch.
				if (conn.getResponseCode() == 200) {
					try {
						InputStream st = conn.getInputStream();
						String response = ConnectionUtils.convertStreamToString(st, "UTF-8");
						L.i(getApplicationContext(), TAG, "Sentry Send Response: " + response);
					} catch (Exception e) {
						e.printStackTrace();
					}
					L.i(getApplicationContext(), TAG, "Send Sentry event success.");
				} else {
					String encoding = conn.getContentEncoding();
					if (encoding == null) {
						encoding = "UTF-8";
					}
					String errorMsg = ConnectionUtils.convertStreamToString(conn.getErrorStream(), encoding);
					L.e(getApplicationContext(), TAG, "Error Uploading Sentry Event, Response: " + conn.getResponseCode() + " : " + errorMsg);
				}
			}
		} catch (Exception e) {
			L.e(getApplicationContext(), TAG, e);
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			}
		}
		workQueueDB.removeWorkItem(request.get_id());
	}

	private void uploadEvent(WorkRequest request) {
		boolean success = postEvent(request);
		if (success) {
			// Only beacon-enter and geofence-enter events lead to a campaign lookup, and only
			// after the event itself was accepted.
			if (request.getEventType().equals(Event.CodeType.ENTER_BEACON.toString())
					|| request.getEventType().equals(Event.CodeType.ENTER_GEOFENCE.toString())) {
				L.i(getApplicationContext(), TAG, "Successfully uploaded event, attempting to retrieve campaigns");
				getCampaigns(request);
			}
		}
		// The item is removed whether or not the post succeeded, unless the network was lost, so
		// it stays pending. A failed post has already been marked failed in postEvent.
		if (success || Utils.isConnectedToNetwork(getApplicationContext())) {
			workQueueDB.removeWorkItem(request.get_id());
		}
	}

	/**
	 * Returns true only on HTTP 200. Only a SocketTimeoutException sets retry, and the counter
	 * allows at most 12 attempts (retries 0 through 11). After the attempt at retries 11 the
	 * counter becomes 12 and the loop ends. Any other status, exception or null connection ends
	 * the loop at once.
	 */
	private boolean postEvent(WorkRequest request) {

		L.i(getApplicationContext(), TAG, "POST beacon event");
		int retries = 0;
		boolean retry;
		HttpsURLConnection conn = null;

		String payload = request.getPostBody();
		// Returns without marking the item failed, so uploadEvent removes it whenever the network
		// is up.
		if (TextUtils.isEmpty(payload)) {
			return false;
		}
		// The body is sent after re-serialising it through CommonPayload with the current IdFA
		// added. A parse failure returns null and is treated like an empty body.
		payload = addExtraCommonPayloadFields(payload);
		if (TextUtils.isEmpty(payload)) {
			return false;
		}

		do {
			retry = false;
			//If we have retries, wait before sending
			if (retries > 0) {
				try {
					// Returns without marking failure. uploadEvent then sees no network and keeps
					// the item queued.
					if (!Utils.isConnectedToNetwork(getApplicationContext())) {
						L.i(getApplicationContext(), TAG, "Stopping event upload service as there's no network connection");
						stopSelf();
						return false;
					}
					// Back off
					long time = ConnectionUtils.getBackoffIntervalExp(retries);
					L.i(getApplicationContext(), TAG, "Back off post Beacons for: " + time);
					Thread.sleep(time);
				} catch (InterruptedException e) {
					// Kept for doWork's check before the next item.
					Thread.currentThread().interrupt();
				}
			}

			try {
				L.d(getApplicationContext(), TAG, payload);
				String uri;
				// Custom events go to /v2/customevents and all others to /v2/events on the cached
				// base URI.
				if (request.isCustom()) {
					L.i(getApplicationContext(), TAG, "Uploading custom event");
					uri = CacheManager.getURI(getApplicationContext()) + "/v2/customevents";
				} else {
					L.i(getApplicationContext(), TAG, "Uploading normal event");
					uri = CacheManager.getURI(getApplicationContext()) + "/v2/events";
				}
				conn = ConnectionUtils.getHttpsConnection(uri, authString);
				if (conn != null) {
					//Send a POST with the data.
					DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					baos.write(payload.getBytes("UTF-8"), 0, payload.getBytes("UTF-8").length);
					baos.writeTo(wr);
					wr.flush();
					wr.close();
					if (conn.getResponseCode() == 200) {
						L.i(getApplicationContext(), TAG, "Event was successfully uploaded.");
						return true;
					} else {
						L.e(getApplicationContext(), TAG, "HTTP Error posting event to: " + uri + " "
								+ conn.getResponseMessage());
						retry = false;
					}
				}
			} catch (java.net.SocketTimeoutException e) {
				retry = true;
			} catch (Exception e) {
				L.e(getApplicationContext(), TAG, e);
				retry = false;
			} finally {
				if (conn != null) {
					try {
						conn.disconnect();
					} catch (Exception e) {
					}
				}
			}
			retries++;
		} while (retry && retries <= 11);
		// Reached after a non-200 reply, a non-timeout exception, a null connection, or twelve
		// timeouts.
		L.d(getApplicationContext(), TAG, "Marking new event item as failed.");
		workQueueDB.markWorkAsFailed(request.get_id());
		return false;
	}

	/**
	 * Re-parses the stored post body, not the IdFA copy sent by postEvent. It builds an info URL
	 * from the geofence id or from the beacon's UUID, major and minor. It posts the payload with
	 * its event removed and uses the same timeout-only retry scheme as postEvent. Campaigns are
	 * handled only after a 200 reply whose body parses to Info.
	 */
	private void getCampaigns(WorkRequest request) {

		L.i(getApplicationContext(), TAG, "Retrieving campaigns from server.");
		String uri = "";

		int retries = 0;
		boolean retry = false;
		HttpsURLConnection conn = null;
		BeaconInfo beacon = null;
		String geofenceId = null;
		String stringEventPayloadWithBeaconInfo = request.getPostBody();
		Gson g = new Gson();
		CommonPayload commonPayload = g.fromJson(stringEventPayloadWithBeaconInfo, CommonPayload.class);

		if (request.getEventType().equals(Event.CodeType.ENTER_GEOFENCE.toString())) {
			geofenceId = commonPayload.getEvent().getValue().getGeofence();
			uri = CacheManager.getURI(getApplicationContext()) + "/v2/geofences/search/" + geofenceId + "/info";
		} else {
			beacon = commonPayload.getEvent().getValue().getBeacon();
			// The UUID is trimmed before use as a path segment, while major and minor are inserted
			// as they are.
			uri = CacheManager.getURI(getApplicationContext()) + "/v2/beacons/search/ibeacon/" + beacon.getUuid().trim() + "/" + beacon.getMajor() + "/" + beacon.getMinor() + "/info";
		}

		// The event is cleared so the request carries only the common fields. IdFA is added next,
		// and the payload is serialised again only when an IdFA exists.
		commonPayload.setEvent(null);
		String stringPayload = g.toJson(commonPayload);
		CommonPayload.IdFA idFA = Utils.getIdFA(getApplicationContext());
		if (idFA != null) {
			commonPayload.setIdFA(idFA);
			stringPayload = g.toJson(commonPayload);
		}
		L.d(getApplicationContext(), TAG, stringPayload);

		do {
			//If we have retries, wait before sending
			if (retries > 0) {
				try {
					if (!Utils.isConnectedToNetwork(getApplicationContext())) {
						stopSelf();
						return;
					}
					// Back off
					long time = ConnectionUtils.getBackoffIntervalExp(retries);
					L.i(getApplicationContext(), TAG, "Back off get Campaigns for: " + time);
					Thread.sleep(time);
				} catch (InterruptedException e) {
					// Kept for doWork's check before the next item.
					Thread.currentThread().interrupt();
				}
			}

			try {
				conn = ConnectionUtils.getHttpsConnection(uri, authString);
				if (conn != null) {
					//Send a POST with the data.
					DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					baos.write(stringPayload.getBytes("UTF-8"), 0, stringPayload.getBytes("UTF-8").length);
					baos.writeTo(wr);

					wr.flush();
					wr.close();
					if (conn.getResponseCode() == 200) {
						L.i(getApplicationContext(), TAG, "Get Beacon info complete success");
						String data = ConnectionUtils.convertStreamToString(conn.getInputStream(), "UTF-8");
						Info info = null;
						try {
							info = g.fromJson(data, Info.class);
						} catch (Exception e) {
							L.e(getApplicationContext(), TAG, e);
						}
						if (info != null) {
							L.i(getApplicationContext(), TAG, "Retrieved Info from server, determining campaigns to show.");
							handleCampaigns(info, beacon, geofenceId);
						}
						// Any 200 reply ends the loop, even when the body failed to parse and no
						// campaigns were handled.
						return;
					} else {
						L.e(getApplicationContext(), TAG, "HTTP Error getting info from: " + uri + " "
								+ conn.getResponseMessage());
						retry = false;
					}
				}
			} catch (java.net.SocketTimeoutException e) {
				retry = true;
			} catch (Exception e) {
				L.e(getApplicationContext(), TAG, e);
				retry = false;
			} finally {
				if (conn != null) {
					try {
						conn.disconnect();
					} catch (Exception e) {
					}
				}
			}
			retries++;
		} while (retry && retries <= 11);
		L.d(getApplicationContext(), TAG, "Attempt to get info for beacon failed after max retries.  URI: " + uri);
	}

	/**
	 * The POI broadcast is sent before any campaign is checked, even when the campaign list is
	 * null. Each campaign must pass isSuitableToDisplay and, unless it has MRAID content, needs a
	 * working deeplink and a displayable notification. A shown notification also queues a
	 * NOTIFICATION_DISPLAYED event through LocationUpdateService.
	 */
	private void handleCampaigns(Info campaignInfo, BeaconInfo beaconInfo, String geofenceId) {
		sendPOIBroadcast(campaignInfo, beaconInfo);
		if (campaignInfo.getCampaigns() != null) {
			L.i(getApplicationContext(), TAG, "Handling campaigns returned from server");
			for (Info.Campaign campaign : campaignInfo.getCampaigns()) {
				if (!isSuitableToDisplay(campaign)) {
					L.d(getApplicationContext(), TAG, "Campaign not suitable to display");
					continue;
				}

				Info.MNNotification notification = campaign.getNotification();
				if (campaign.getMraid() == null &&
						(notification.isDeeplinkBroken(getApplicationContext())
								|| !notification.isDisplayable())) {
					L.d(getApplicationContext(), TAG, "Campaign is not MRAID and either deeplink is broken, or notification is not displayable");
					continue;
				}

				if (NotificationUtils.showNotification(getApplicationContext(), campaign, beaconInfo, geofenceId)) {
					CommonPayload basePayload = CacheManager.getCommonPayload(getApplicationContext());

					// A non-empty geofence id takes precedence. When neither a geofence id nor a
					// beacon is present, the base payload is sent without a notification event
					// added.
					if (!TextUtils.isEmpty(geofenceId)) {
						basePayload = CommonPayloadUtils.addNotificationEventToPayload(basePayload, Event.CodeType.NOTIFICATION_DISPLAYED, campaign, geofenceId);
					} else if (beaconInfo != null) {
						basePayload = CommonPayloadUtils.addNotificationEventToPayload(basePayload, Event.CodeType.NOTIFICATION_DISPLAYED, campaign, beaconInfo);
					}

					Gson g = new Gson();
					String stringEventPayload = g.toJson(basePayload);

					Intent serviceIntent = new Intent(getApplicationContext(), LocationUpdateService.class);
					serviceIntent.setAction(LocationUpdateService.ACTION_EVENT);
					serviceIntent.putExtra(LocationUpdateService.INTENT_EXTRA_EVENT_PAYLOAD, stringEventPayload);
					serviceIntent.putExtra(LocationUpdateService.INTENT_EXTRA_EVENT_TYPE, Event.CodeType.NOTIFICATION_DISPLAYED.toString());
					startService(serviceIntent);
				}
				// The display date is recorded for every campaign that passed both filters, even
				// when showNotification returned false. The cache is re-read and re-written for
				// each campaign.
				Map<String, String> previousCampaigns = CacheManager.getPreviousCampaings(getApplicationContext());
				previousCampaigns.put(campaign.getId(), DateUtils.todayStr(dateFormatter, new Date()));
				CacheManager.cachePreviousCampaigns(getApplicationContext(), previousCampaigns);
			}
		}
	}

	/**
	 * For geofence events beaconInfo is null, so an empty signal is sent that carries only the
	 * venue and POIs, if the response has a location.
	 */
	private void sendPOIBroadcast(Info campaignInfo, BeaconInfo beaconInfo) {
		BeaconLocationSignal beaconLocationSignal;

		if (beaconInfo != null) {
			beaconLocationSignal = BeaconLocationSignal.beaconLocationSignalFromBeaconInfo(beaconInfo);
			beaconLocationSignal.getBeacon().setBeaconRegion(getBeaconRegion(beaconInfo.getUuid()));
		} else {
			beaconLocationSignal = new BeaconLocationSignal();
		}

		if (campaignInfo.getLocation() != null) {
			beaconLocationSignal.setVenue(campaignInfo.getLocation().getVenue());
			beaconLocationSignal.setNearPOIs(campaignInfo.getLocation().getNearPOIs());
		}

		Intent i = new Intent(MNManager.ACTION_LOCATION_VENUE_POI);
		i.putExtra(MNManager.INTENT_EXTRA_BEACON_LOCATION_SIGNAL, beaconLocationSignal);
		getApplicationContext().sendBroadcast(i);
	}

	/**
	 * Matches the UUID case-insensitively against the cached config's beacon regions and returns
	 * the first match, or null when there is no config or no match.
	 */
	private BeaconRegion getBeaconRegion(String uuid) {
		Config config = CacheManager.getConfig(getApplicationContext());
		BeaconRegion ret = null;
		if (config != null) {
			Iterator<BeaconRegion> iterator = config.getBeaconRegions().iterator();
			while (iterator.hasNext()) {
				BeaconRegion region = iterator.next();
				if (region.getUuid().equalsIgnoreCase(uuid)) {
					ret = region;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * A campaign first has to fit the app state, then its frequency is checked against the date it
	 * was last recorded. For example, a VISIT campaign recorded earlier today is rejected, while
	 * one recorded on any earlier day passes. A record whose date cannot be parsed rejects the
	 * campaign, and a frequency not listed in the switch also yields false.
	 */
	private boolean isSuitableToDisplay(Info.Campaign campaign) {
		boolean retVal = false;

		// FOREGROUND campaigns are rejected while the app is in the background, and BACKGROUND
		// campaigns while it is in the foreground. Any other display type passes this check.
		if ((ApplicationLifecycleListener.getInstance().isAppInBackground()
				&& campaign.getDisplayType() == Info.DisplayType.FOREGROUND)
				|| (!ApplicationLifecycleListener.getInstance().isAppInBackground()
				&& campaign.getDisplayType() == Info.DisplayType.BACKGROUND)) {
			L.d(getApplicationContext(), TAG, "Not Suitable to Display: Didn't meet background/foreground requirement of " + campaign.getDisplayType());
			retVal = false;
		} else {
			Map<String, String> previousCampaigns = CacheManager.getPreviousCampaings(getApplicationContext());
			// A campaign with no stored date has never been recorded, so it is shown whatever its
			// frequency.
			if (previousCampaigns == null || previousCampaigns.get(campaign.getId()) == null) {
				retVal = true;
				L.d(getApplicationContext(), TAG, "No record of previous campaigns");
			} else {
				String notificationDisplayedStr = previousCampaigns.get(campaign.getId());
				Date notificationDisplayedDate = DateUtils.stringToDate(dateFormatter, notificationDisplayedStr);
				if (notificationDisplayedDate == null) {
					L.d(getApplicationContext(), TAG, "Found null notification displayed date, not showing notification.");
				} else {
					Info.FrequencyType frequencyType = campaign.getFrequency();
					switch (frequencyType) {
						case VISIT:
							retVal = !DateUtils.isToday(notificationDisplayedDate);
							break;
						case WEEK:
							retVal = DateUtils.moreThanOneWeek(notificationDisplayedDate);
							break;
						case MONTH:
							retVal = DateUtils.moreThanOneMonth(notificationDisplayedDate);
							break;
						case TESTING:
							retVal = true;
							break;
						default:
							break;
					}
				}
			}
		}
		return retVal;
	}


	/**
	 * Returns null when the JSON cannot be parsed or parses to null. postEvent then returns false
	 * through its isEmpty check.
	 */
	private String addExtraCommonPayloadFields(String stringPayload) {
		String ret = null;
		try {
			Gson g = new Gson();
			CommonPayload commonPayload = g.fromJson(stringPayload, CommonPayload.class);
			if (commonPayload != null) {
				CommonPayload.IdFA idFA = Utils.getIdFA(getApplicationContext());
				if (idFA != null) {
					commonPayload.setIdFA(idFA);
				}
				ret = g.toJson(commonPayload);
			}
		} catch (Exception e) {
			L.e(getApplicationContext(), TAG, e);
		}

		return ret;
	}
}
