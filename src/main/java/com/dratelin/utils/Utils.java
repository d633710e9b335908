package com.dratelin.utils;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.dratelin.MNManager;
import com.dratelin.cache.CacheManager;
import com.dratelin.database.MNWorkQueue;
import com.dratelin.database.WorkRequest;
import com.dratelin.exceptions.BTStateException;
import com.dratelin.exceptions.SDKSetupException;
import com.dratelin.model.SentryEvent;
import com.dratelin.model.commonpayload.CommonPayload;
import com.dratelin.model.commonpayload.Event;
import com.dratelin.receivers.ConnectionReceiver;
import com.dratelin.receivers.SubSystemActionsReceiver;
import com.dratelin.services.BeaconMonitoringService;
import com.dratelin.services.EventJobService;
import com.dratelin.services.EventUploadService;
import com.dratelin.services.NotificationService;
import com.dratelin.services.SetupIntentService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Properties;

/**
 * General utils methods
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();
    /**
     * Shared by scheduleNewUploadJob and cancelAllJobs; it must not clash with other JobScheduler
     * ids used by the app.
     */
    private static final int JOB_SCHEDULER_ID = 5555;

    /**
     * Get a basic authorization string.
     *
     * @param username The basic auth username
     * @param password The basic auth password
     * @return The resultant basic auth string
     */
    public static String getBasicAuthString(String username, String password) throws UnsupportedEncodingException {
        // NO_WRAP keeps the encoded value on one line, so the header has no line break. Example:
        // "user" and "pass" give "Basic dXNlcjpwYXNz".
        return "Basic " + Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
    }

    /**
     * @return true if OS version supports the features
     */
    public static boolean isBLESupported(Context ctx) {
        return isMinimumVersionMet() && hasSystemFeature(ctx, PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * @return true if API is above 18
     */
    public static boolean isMinimumVersionMet() {
        // Strictly greater than 18, so this is true only from API 19 upward; API 18 itself returns
        // false.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Queries device for Bluetooth state.
     *
     * @param context The Android Context
     * @return An integer that represents the state of the BT radios one of:
     * <ul>
     * <li>STATE_OFF</li>
     * <li>STATE_ON</li>
     * <li>STATE_TURNING_ON</li>
     * <li>STATE_TURNING_OFF</li>
     * </ul>
     * @throws BTStateException if no Bluetooth adapter is available
     */
    public static int getBluetoothState(Context context) throws BTStateException {
        int retVal;
        BluetoothAdapter btAdapter;

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = bluetoothManager.getAdapter();
        // Falls back to the default adapter when the manager has none.
        if (btAdapter == null) {
            //Older method of getting adapter
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (btAdapter != null) {
            retVal = btAdapter.getState();
        } else {
            // Thrown only when neither source yields an adapter.
            throw new BTStateException("Unable to get Bluetooth Adapter");
        }

        return retVal;
    }

    /**
     * Determines if a particular feature is supported by the device
     *
     * @param ctx     The Android Context
     * @param feature The feature being questioned.
     * @return true if feature is supported, false otherwise.
     */
    private static boolean hasSystemFeature(Context ctx, String feature) {
        return ctx.getPackageManager().hasSystemFeature(feature);
    }

    /**
     * Gets User-Agent for device.
     *
     * @return The User-Agent header for the current device.
     */
    public static String getUserAgent() {
        // Yields "MNNM/1.3.7 (Android <release>;<manufacturer> <ID>.<bootloader>)". There is no
        // space after the semicolon.
        return MNManager.SDK_NAME + "/" + MNManager.SDK_VERSION + " (Android " + getAndroidVersion() + ";" + getDeviceManufacturer() + " " + getDeviceBuildId() + ")";
    }


    private static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Get the model name of the device.  A leading manufacturer name is stripped from the model.
     *
     * @return The model of this device
     */
    public static String getDeviceModel() {
        String manufacturer = getDeviceManufacturer();
        String model = Build.MODEL;
        String device = Build.DEVICE;
        String product = Build.PRODUCT;
        // Stripped only when the model starts with the manufacturer and is longer than it, so a
        // model equal to the manufacturer stays intact. startsWith is case-sensitive, and replace
        // removes every occurrence, not just the prefix. Example: "ABC" and "ABC 10" give "10".
        if (null != model && model.startsWith(manufacturer) && model.length() > manufacturer.length()) {
            model = model.replace(manufacturer, "");
            model = model.trim();
        }
        // For an empty model the fallbacks are device, product, manufacturer, brand, then
        // "Unknown"; only the first non-empty one is taken.
        if (TextUtils.isEmpty(model) && !TextUtils.isEmpty(device)) {
            model = device;
        } else if (TextUtils.isEmpty(model) && !TextUtils.isEmpty(product)) {
            model = product;
        } else if (TextUtils.isEmpty(model) && !TextUtils.isEmpty(manufacturer)) {
            model = manufacturer;
        } else if (TextUtils.isEmpty(model) && !TextUtils.isEmpty(Build.BRAND)) {
            model = Build.BRAND;
        } else if (TextUtils.isEmpty(model)) {
            model = "Unknown";
        }
        return model;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    private static String getDeviceBuildId() {
        // ID and BOOTLOADER are joined with a dot.
        return Build.ID + "." + Build.BOOTLOADER;
    }

    /**
     * Determines if Bluetooth hardware is enabled. If it is not, an appropriate intent is broadcast.
     *
     * @param ctx The Android Context
     * @return true if Bluetooth is enabled, false otherwise.
     */
    public static boolean isBluetoothEnabled(Context ctx) {

        boolean retVal;
        BluetoothAdapter bluetoothAdapter;

        // BluetoothManager exists from API 18; older releases only offer the static default
        // adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            //Older method of getting adapter
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            retVal = true;
        } else {
            retVal = false;
        }
        // The enable broadcast goes out on every false result, including devices with no adapter,
        // so repeated checks broadcast repeatedly.
        if (!retVal) {
            sendBluetoothEnableBroadcast(ctx);
        }
        return retVal;
    }

    /**
     * Check whether at least one activity will handle the given intent.
     *
     * @param context    the context of the system to look for activities
     * @param toTestThis intent to be tested
     * @return true if any activity resolves the intent
     */
    public static boolean willIntentBeHandledByActivity(Context context, Intent toTestThis) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(toTestThis, 0);
        // With flags 0 no extra filtering is applied; any resolving activity makes this true.
        return activities.size() > 0;
    }

    /**
     * Returns the most likely MainActivity for hosting app
     *
     * @param context An Android Context
     * @return The class of the launch activity, or null if it cannot be found
     */
    public static Class<?> getMainActivityClass(Context context) {
        Class<?> mainActivityClazz = null;
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (null != intent) {
                ComponentName componentName = intent.getComponent();
                // Loads the launcher component's class by name. A missing launch intent or a
                // failure to load the class leaves null.
                mainActivityClazz = Class.forName(componentName.getClassName());
            }
        } catch (Exception e) {
            //NOOP.  Any failure simply yields null
        }
        return mainActivityClazz;
    }

    /**
     * Check for network connectivity
     *
     * @param context Any valid Android context
     * @return true if connected to a network, otherwise false
     */
    public static boolean isConnectedToNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Acquires a partial wake lock to keep the CPU running.
     *
     * @param context Any valid android context
     * @param tag     An identifier for the wakelock within the application.  Help debugging.
     * @return A wake lock object.  Do not forget to call wakeLock.release() when finished.
     */
    public static PowerManager.WakeLock acquireWakeLock(Context context, String tag) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        // Acquired without a timeout, so the CPU stays awake until the caller releases it.
        wakeLock.acquire();
        return wakeLock;
    }

    /**
     * Reads the required properties file for SDK operation
     *
     * @param context An Android Context
     * @return SDK Properties
     * @throws SDKSetupException Thrown if mobiquity.properties file is missing, or empty.
     */
    public static Properties readProperties(Context context) throws SDKSetupException {
        InputStream inputStream;
        Properties properties;
        try {
            L.i(context, TAG, "Reading mobiquity.properties file");
            inputStream = context.getAssets().open("mobiquity.properties");
            properties = new Properties();
            try {
                properties.load(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            // Any IOException, including a missing asset, is reported as a missing file.
            throw new SDKSetupException("Missing required mobiquity.properties file!");
        }
        // A file that exists but holds no keys is also rejected.
        if (properties.isEmpty()) {
            throw new SDKSetupException("Unable to read required mobiquity.properties file!");
        }
        return properties;
    }

    /**
     * Sends a Sentry event report from an Exception.
     *
     * @param context A Context object.
     * @param msg     Any message that is important and helpful
     * @param tr      The Thrown Exception.
     */
    public static void sendSentryEventFromException(Context context, String msg, Throwable tr) {
        // When Sentry logging is disabled, nothing is queued and no service is started.
        if (CacheManager.isSentryLoggingEnabled(context)) {
            SentryEvent sentryEvent = SentryEvent.fromException(context, msg, tr);

            Gson gson = new Gson();
            String sentryJson = gson.toJson(sentryEvent);

            WorkRequest uploadRequest = WorkRequest.getNewSentryRequest(sentryJson);
            // Queued as a Sentry event, where sendEvent queues a normal one.
            MNWorkQueue.getInstance(context).addNewEvent(context, uploadRequest, MNWorkQueue.SENTRY_EVENT_TYPE);
            context.startService(new Intent(context, EventUploadService.class));
        }
    }

    /**
     * Send an SDK Event. This should be used for Async SDK Events only.  Do not use in UI thread.
     *
     * @param ctx          A Context object.
     * @param eventCodeType The EventCodeType that we will send
     */
    public static void sendSDKEvent(Context ctx, Event.CodeType eventCodeType) {
        CommonPayload eventPayload = CacheManager.getCommonPayload(ctx);
        // The helper's returned payload replaces the cached one that was read.
        eventPayload = CommonPayloadUtils.addStateEventToPayload(eventPayload, eventCodeType);
        sendEvent(ctx, eventCodeType, eventPayload);
    }

    /**
     * Send an SDK Event that includes Bluetooth State information.
     * This should be used for Async SDK Events with Bluetooth State Information only.
     * Do not use in UI thread.
     *
     * @param ctx           A Context object.
     * @param eventCodeType The EventCodeType that we will send
     * @param btState       The Bluetooth state to include in the payload
     */
    public static void sendBluetoothSDKEvent(Context ctx, Event.CodeType eventCodeType, int btState) {
        CommonPayload eventPayload = CacheManager.getCommonPayload(ctx);
        eventPayload = CommonPayloadUtils.addStateEventToPayload(eventPayload, eventCodeType);
        // Requires the cached payload to carry device context and Android info, or this throws
        // NullPointerException.
        eventPayload.getDeviceContext().getAndroidInfo().setBluetoothState(btState);
        sendEvent(ctx, eventCodeType, eventPayload);
    }

    /**
     * Sends an SDK Event.
     *
     * @param ctx          A Context object.
     * @param eventType    The EventCodeType that we will send
     * @param eventPayload The payload that will be sent
     */
    public static void sendEvent(Context ctx, Event.CodeType eventType, CommonPayload eventPayload) {

        Gson gson = new Gson();
        String commonPayloadStr = gson.toJson(eventPayload);

        if (TextUtils.isEmpty(commonPayloadStr)) {
            L.e(ctx, TAG, "Attempting to create work req for event with no common payload. Event type: " + eventType.toString());
        } else {
            WorkRequest workRequest = WorkRequest.getNewEventRequest(eventType.toString(),
                    commonPayloadStr, false);
            MNWorkQueue.getInstance(ctx).addNewEvent(ctx, workRequest, MNWorkQueue.NORMAL_EVENT_TYPE);
            // The upload service is started after every successful enqueue.
            ctx.startService(new Intent(ctx, EventUploadService.class));
        }
    }

    /**
     * Reads the device location mode setting.
     *
     * @param ctx Any android context
     * @return The location mode, or null below API 19 or if the setting is not found
     */

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Integer getLocationServiceState(Context ctx) {
        Integer retVal = null;
        // LOCATION_MODE is read only from API 19. Below that, or when the setting is missing, the
        // result is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                retVal = Settings.Secure.getInt(ctx.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {

                e.printStackTrace();
            }
        }
        return retVal;
    }


    /**
     * Sends a signal to request Bluetooth hardware be enabled.
     *
     * @param context The Android Context
     */
    private static void sendBluetoothEnableBroadcast(Context context) {
        Intent intent = new Intent(MNManager.ACTION_BLUETOOTH_ENABLE);
        context.sendBroadcast(intent);
    }

    /**
     * Sends a signal to request Google Play Services be updated.
     *
     * @param context The Android Context
     */
    public static void sendGooglePlayServicesUpgradeBroadcast(Context context, int connectionStatusCode) {
        Intent intent = new Intent(MNManager.ACTION_GOOGLE_PLAY_SERVICE_UPDATE);
        intent.putExtra(MNManager.INTENT_EXTRA_CONNECTION_CODE, connectionStatusCode);
        context.sendBroadcast(intent);
    }

    /**
     * Blocks the calling thread and gets the idFA for this device.
     * Only call in a background thread.
     *
     * @param context Any valid android context
     * @return The idFA, or null if it could not be obtained
     */
    public static CommonPayload.IdFA getIdFA(Context context) {
        CommonPayload.IdFA idFA = null;

        AdvertisingIdClient.Info adIdInfo;
        try {
            // Blocks, so it must run off the main thread.
            adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException e) {
            //fatal.  this should have been caught before this point
            L.e(context, TAG, e.getMessage());
            // Each failure returns null without touching the cached idFA. Only the repairable case
            // asks for a Play services update.
            return idFA;
        } catch (GooglePlayServicesRepairableException e) {
            //fatal.  attempt to fix
            sendGooglePlayServicesUpgradeBroadcast(context, e.getConnectionStatusCode());
            return idFA;
        } catch (IOException e) {
            L.e(context, TAG, e.getMessage());
            return idFA;
        }

        // The id is built and cached only when one was returned; otherwise the previous cached
        // value is kept.
        if (adIdInfo != null && adIdInfo.getId() != null) {
            idFA = new CommonPayload.IdFA();
            idFA.setId(adIdInfo.getId());
            idFA.setLimited(adIdInfo.isLimitAdTrackingEnabled());

            CacheManager.cacheidFA(context, idFA);

        }

        return idFA;
    }

    /**
     * Get a valid (ie, connected) location client.
     *
     * @param context Any valid android context
     * @return A valid google location client.  Null if there was an error.
     */
    public static GoogleApiClient getConnectedLocationClient(Context context) {
        GoogleApiClient googleApiClient;

        int retryCount = 0;
        //While loop used to perform a number of retries if needed to get the googleApiClient object
        do {

            //Create the GoogleApiClient Handle Object
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .build();

            // This will tie up the thread while the client attempts to connect.
            ConnectionResult result = googleApiClient.blockingConnect();
            // On success the client is returned still connected; the caller owns it.
            if (result.isSuccess()) {
                //If successful just pass back the GoogleApiClient at this point
                return googleApiClient;
            }
            // Only the retryable group increments retryCount. The user-fixable group and unlisted
            // codes also loop again without counting, and the unrecoverable group returns null at
            // once.
            switch (result.getErrorCode()) {
                //Errors the user may fix by updating or enabling Google Play services
                case ConnectionResult.SERVICE_MISSING:
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                case ConnectionResult.SERVICE_DISABLED:
                case ConnectionResult.RESOLUTION_REQUIRED:
                case ConnectionResult.SERVICE_MISSING_PERMISSION:
                    sendGooglePlayServicesUpgradeBroadcast(context, result.getErrorCode());
                    break;
                //Unrecoverable Errors. no point in further Retries
                case ConnectionResult.SIGN_IN_REQUIRED:
                case ConnectionResult.INVALID_ACCOUNT:
                case ConnectionResult.SERVICE_INVALID:
                case ConnectionResult.DEVELOPER_ERROR:
                case ConnectionResult.LICENSE_CHECK_FAILED:
                case ConnectionResult.API_UNAVAILABLE:
                case ConnectionResult.SIGN_IN_FAILED:
                case ConnectionResult.SERVICE_UPDATING:
                case ConnectionResult.RESTRICTED_PROFILE:
                    return null;
                //Retryable errors. count the attempt and retry.
                case ConnectionResult.NETWORK_ERROR:
                case ConnectionResult.INTERNAL_ERROR:
                case ConnectionResult.CANCELED:
                case ConnectionResult.TIMEOUT:
                case ConnectionResult.INTERRUPTED:
                    retryCount++;
                    break;
                default:
                    break;
            }

        }
        //Give up after four retryable failures
        while (retryCount <= 3);
        // Reached only after the retry count passes 3.
        return null;
    }

    /**
     * Shutdown the SDK from within.
     *
     * @param applicationContext The application context
     */
    public static void shutdownDueToMinimumReqsNotMet(Context applicationContext) {
        L.i(applicationContext, TAG, "Shutting SDK down due to minimum requirements not met.");

        // Jobs are cancelled first so a scheduled upload cannot restart EventUploadService after
        // it is stopped.
        if (isAndroidLollipopOrAbove()) {
            cancelAllJobs(applicationContext);
        }
        //Shutdown Services and stop receiving
        applicationContext.stopService(new Intent(applicationContext, SetupIntentService.class));
        applicationContext.stopService(new Intent(applicationContext, BeaconMonitoringService.class));
        applicationContext.stopService(new Intent(applicationContext, EventUploadService.class));
        applicationContext.stopService(new Intent(applicationContext, NotificationService.class));

        // DONT_KILL_APP keeps the host process alive. Disabled component states persist until
        // something enables them again.
        applicationContext.getPackageManager().setComponentEnabledSetting(
                new ComponentName(applicationContext, ConnectionReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        applicationContext.getPackageManager().setComponentEnabledSetting(
                new ComponentName(applicationContext, SubSystemActionsReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        //Prevent services from starting from within as well.
        applicationContext.getPackageManager().setComponentEnabledSetting(
                new ComponentName(applicationContext, SetupIntentService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        applicationContext.getPackageManager().setComponentEnabledSetting(
                new ComponentName(applicationContext, BeaconMonitoringService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        applicationContext.getPackageManager().setComponentEnabledSetting(
                new ComponentName(applicationContext, EventUploadService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        applicationContext.getPackageManager().setComponentEnabledSetting(
                new ComponentName(applicationContext, NotificationService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        // The queue is cleared last; a failure here is swallowed so the rest of the shutdown still
        // stands.
        try {
            //Remove existing work requests, they will not be processed.
            MNWorkQueue.getInstance(applicationContext).removeAllWorkItem();
        } catch (Exception e) {
            //not much to do with this other than swallow it.
        }
    }

    /**
     * Use to determine if Google Play services is available on this device -- should be one of the first
     * calls made to ensure that the SDK can be initialized
     *
     * @param ctx An Android Context
     */
    public static boolean isGooglePlayServicesAvailable(Context ctx) {
        boolean retVal = false;
        try {
            // Any status other than SUCCESS triggers the update broadcast with that status. An
            // exception also yields false, but sends no broadcast.
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx.getApplicationContext());
            if (status == ConnectionResult.SUCCESS) {
                retVal = true;
            } else {
                sendGooglePlayServicesUpgradeBroadcast(ctx.getApplicationContext(), status);
            }
        } catch (Exception e) {
            //NOOP Any failure is treated as unavailable.
        }
        return retVal;
    }

    public static boolean isAndroidLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Schedule the JobScheduler job with a network requirement. This job will upload all saved work.
     */
    @TargetApi(21)
    public static void scheduleNewUploadJob(Context ctx) {
        try {
            if (isAndroidLollipopOrAbove()) {
                ComponentName serviceName = new ComponentName(ctx, EventJobService.class );

                // The fixed id means scheduling again replaces a pending job with the same id. The
                // deadline below is 5 × 60 × 1000 = 300,000 ms.
                JobInfo.Builder builder = new JobInfo.Builder(JOB_SCHEDULER_ID, serviceName);

                // * it must run within 5 min
                builder.setOverrideDeadline(5 * 60 * 1000);

                // * it requires any network connection to run
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

                JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                int result = scheduler.schedule(builder.build());
                // schedule returns 1 on success and 0 on failure.
                if (result <= 0) {
                    //unable to schedule job.  log for later examination.
                    L.e(ctx, TAG, "Unable to schedule job");
                }
            }
        } catch (Exception e) {
            //noop for now, we will log
            L.e(ctx, TAG, e.getMessage());
        }
    }

    /**
     * Cancels the scheduled upload job
     */
    @TargetApi(21)
    public static void cancelAllJobs(Context ctx) {
        try {
            if (isAndroidLollipopOrAbove()) {
                JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // Only the job with JOB_SCHEDULER_ID is cancelled; any other jobs of the app
                // remain.
                scheduler.cancel(JOB_SCHEDULER_ID);
            }
        } catch (Exception e) {
            //noop for now, we will log
            L.e(ctx, TAG, e.getMessage());
        }
    }

    /**
     * Is this build at least 24
     *
     * @return true if API level is 24 or higher
     */
    public static boolean isDeviceNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Round a value correctly to places, based on HALF_UP rounding.
     *
     * @param value  The value to round
     * @param places Number of decimal places, must not be negative
     * @return The rounded value
     */
    public static double round(double value, int places) {
        // Negative places are rejected; 0 rounds to a whole number.
        if (places < 0) throw new IllegalArgumentException();

        // new BigDecimal(double) takes the exact binary value. So 2.675, stored as 2.67499999…,
        // rounds to 2.67 at 2 places, not 2.68.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
}
