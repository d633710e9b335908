/*
 * Builds and fills the CommonPayload object that the SDK sends with its events.
 * generateCommonPayload creates the base payload with the SDK module, device, carrier, locale, app
 * details and the cached advertising id. The add methods then put device context, Wi-Fi data, one
 * event or a device location on that same object. Each add method changes the payload it is given
 * and returns that same instance, so calls can be chained. An event must be set before a location
 * is added, because the location methods write into the current event's values and do nothing when
 * there is no event or no values.
 */
package com.dratelin.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.dratelin.ApplicationLifecycleListener;
import com.dratelin.MNManager;
import com.dratelin.cache.CacheManager;
import com.dratelin.exceptions.BTStateException;
import com.dratelin.model.beacon.BeaconInfo;
import com.dratelin.model.campaign.Info;
import com.dratelin.model.commonpayload.CommonPayload;
import com.dratelin.model.commonpayload.CustomVars;
import com.dratelin.model.commonpayload.DeviceLocation;
import com.dratelin.model.commonpayload.Event;

import java.util.List;

public class CommonPayloadUtils {

    /**
     * Reads device and app details from the platform on each call and returns a new payload with
     * no event, device context or Wi-Fi set; those come from the add methods.
     */
    public static CommonPayload generateCommonPayload(Context context) {
        CommonPayload commonPayloadObj = new CommonPayload();
        // The SDK section holds one module entry built from the MNManager name and version
        // constants.
        CommonPayload.Sdk sdkInfo = new CommonPayload.Sdk();
        CommonPayload.Module module = new CommonPayload.Module();
        module.setVersion(MNManager.SDK_VERSION);
        module.setName(MNManager.SDK_NAME);
        sdkInfo.addModule(module);

        commonPayloadObj.setSdk(sdkInfo);

        CommonPayload.Audience audience = new CommonPayload.Audience();

        CommonPayload.Device device = new CommonPayload.Device();
        device.setBrand(Build.BRAND);
        device.setModel(Utils.getDeviceModel());

        // Mobile country and network codes are integers in the current resource configuration and
        // are sent as decimal strings, e.g. an mcc of 310 becomes "310".
        CommonPayload.Carrier carrier = new CommonPayload.Carrier(String.valueOf
                (context.getResources().getConfiguration().mcc), String.valueOf
                (context.getResources().getConfiguration().mnc));
        device.setCarrier(carrier);

        device.setOsType("Android");
        device.setOsVersion(Build.VERSION.RELEASE);
        // Locale.toString joins language and country with an underscore, e.g. en_US.
        device.setLocale(context.getResources().getConfiguration().locale.toString());
        audience.setDevice(device);

        CommonPayload.AppInfo appInfo = new CommonPayload.AppInfo();
        String packageName = context.getApplicationContext().getPackageName();
        // These stay null if the package lookup below fails, so the app section may go out with
        // only the package name set.
        String appName = null, appVersion = null, appBuild = null;
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        try {
            ApplicationInfo appInfoObj = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            appName = packageManager.getApplicationLabel(appInfoObj).toString();
            // Flags of 0 fetch only the basic package info needed for versionName and versionCode;
            // versionCode is sent as a string, e.g. 42 becomes "42".
            PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);
            appVersion = pInfo.versionName;
            appBuild = String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appInfo.setName(appName);
        appInfo.setPackage(packageName);
        appInfo.setVersion(appVersion);
        appInfo.setBuild(appBuild);
        audience.setApp(appInfo);

        commonPayloadObj.setAudience(audience);

        // The advertising id is read from the cache, not fetched here.
        commonPayloadObj.setIdFA(CacheManager.getidFA(context));
        return commonPayloadObj;
    }

    /**
     * Sets a new device context on the payload, replacing any earlier one, with the Bluetooth
     * state, the location services state and whether the app is in the background at this moment.
     */
    public static CommonPayload addDeviceContextToPayload(Context context,
                                                          CommonPayload commonPayloadObj) {
        CommonPayload.DeviceContext deviceContext = new CommonPayload.DeviceContext();
        CommonPayload.AndroidInfo androidInfo = new CommonPayload.AndroidInfo();
        // -1 is the value reported when the Bluetooth state cannot be read.
        int btState = -1;
        try {
            btState = Utils.getBluetoothState(context);
        } catch (BTStateException | NoClassDefFoundError e) {
            Utils.shutdownDueToMinimumReqsNotMet(context);
        }
        androidInfo.setBluetoothState(btState);
        androidInfo.setLocationServicesState(Utils.getLocationServiceState(context));
        // Foreground or background is read from the lifecycle listener singleton at the time of
        // the call.
        androidInfo.setState((ApplicationLifecycleListener.getInstance().isAppInBackground()) ?
                "background" : "foreground");
        deviceContext.setAndroidInfo(androidInfo);
        commonPayloadObj.setDeviceContext(deviceContext);
        return commonPayloadObj;
    }

    /**
     * Replaces any current event on the payload with an enter-beacon event whose values hold only
     * the given beacon.
     */
    public static CommonPayload addBeaconEnterEventToPayload(CommonPayload commonPayloadObj,
                                                             BeaconInfo bi) {
        Event event = new Event();
        Event.EventValues eventValues = new Event.EventValues();

        eventValues.setBeacon(bi);
        event.setValue(eventValues);

        event.setCode(Event.CodeType.ENTER_BEACON.toString());
        commonPayloadObj.setEvent(event);
        return commonPayloadObj;
    }

    public static CommonPayload addBeaconExitEventToPayload(CommonPayload commonPayloadObj,
                                                            BeaconInfo bi) {
        // Proximity is cleared on the caller's BeaconInfo object itself before it is attached, so
        // the exit event carries no proximity and the caller sees the change too.
        bi.setProximity(null);
        Event event = new Event();
        Event.EventValues eventValues = new Event.EventValues();

        eventValues.setBeacon(bi);
        event.setValue(eventValues);

        event.setCode(Event.CodeType.EXIT_BEACON.toString());
        commonPayloadObj.setEvent(event);
        return commonPayloadObj;
    }

    /**
     * Builds an event with the given code, tied to a campaign and a beacon; campaign must be
     * non-null because its id is read, while a null beacon is simply stored.
     */
    public static CommonPayload addNotificationEventToPayload(CommonPayload commonPayloadObj,
                                                              Event.CodeType eventType,
                                                              Info.Campaign campaign,
                                                              BeaconInfo beacon
    ) {

        Event event = new Event();
        Event.EventValues eventValues = new Event.EventValues();

        eventValues.setCampaign(campaign.getId());
        eventValues.setBeacon(beacon);

        event.setValue(eventValues);
        event.setCode(eventType.toString());
        commonPayloadObj.setEvent(event);

        return commonPayloadObj;

    }

    /**
     * Works like the beacon overload but links the campaign to a geofence id instead of a beacon,
     * leaving the beacon field of the values unset.
     */
    public static CommonPayload addNotificationEventToPayload(CommonPayload commonPayloadObj,
                                                              Event.CodeType eventType,
                                                              Info.Campaign campaign,
                                                              String geofenceId) {

        Event event = new Event();
        Event.EventValues eventValues = new Event.EventValues();
        eventValues.setGeofence(geofenceId);

        eventValues.setCampaign(campaign.getId());

        event.setValue(eventValues);
        event.setCode(eventType.toString());
        commonPayloadObj.setEvent(event);
        return commonPayloadObj;
    }

    /**
     * The values hold only the beacon region id; the code is whatever eventType the caller passes.
     */
    public static CommonPayload addBeaconRegionEventToPayload(CommonPayload commonPayloadObj,
                                                              Event.CodeType eventType,
                                                              String beaconRegionId) {

        Event event = new Event();
        Event.EventValues eventValues = new Event.EventValues();
        eventValues.setBeaconRegion(beaconRegionId);
        event.setValue(eventValues);
        event.setCode(eventType.toString());
        commonPayloadObj.setEvent(event);
        return commonPayloadObj;
    }

    /**
     * State events carry a code but no values object, so a later addDeviceLocationToEventPayload
     * call leaves them without a location.
     */
    public static CommonPayload addStateEventToPayload(CommonPayload commonPayloadObj,
                                                       Event.CodeType codeType) {
        Event event = new Event();
        event.setCode(codeType.toString());
        commonPayloadObj.setEvent(event);
        return commonPayloadObj;
    }

    /**
     * Custom events take a free-form code string instead of a CodeType, plus an optional beacon
     * and a list of custom variables stored as given.
     */
    public static CommonPayload addCustomEventToPayload(CommonPayload commonPayloadObj,
                                                        String eventCode, BeaconInfo bi,
                                                        List<CustomVars> customTags) {
        Event event = new Event();
        Event.EventValues eventValues = new Event.EventValues();
        eventValues.setBeacon(bi);
        eventValues.setCustom(customTags);
        event.setValue(eventValues);
        event.setCode(eventCode);
        commonPayloadObj.setEvent(event);
        return commonPayloadObj;
    }

    /**
     * Copies latitude, longitude and accuracy into the current event's values; with no event, no
     * values or a null location, the payload comes back unchanged.
     */
    public static CommonPayload addDeviceLocationToEventPayload(CommonPayload commonPayloadObj,
                                                                Location mLastLocation) {
        Event event = commonPayloadObj.getEvent();
        if (event != null) {
            Event.EventValues eventValues = event.getValue();
            if (eventValues != null && mLastLocation != null) {
                DeviceLocation location = new DeviceLocation();
                location.setLat(mLastLocation.getLatitude());
                location.setLng(mLastLocation.getLongitude());
                location.setAcc(mLastLocation.getAccuracy());

                eventValues.setDeviceLocation(location);
            }
        }

        return commonPayloadObj;
    }

    /**
     * Unlike the Location overload, this stores the given DeviceLocation even when it is null,
     * which clears any location already on the event.
     */
    public static CommonPayload addDeviceLocationToEventPayload(CommonPayload commonPayloadObj,
                                                                DeviceLocation deviceLocation) {
        Event event = commonPayloadObj.getEvent();
        if (event != null) {
            Event.EventValues eventValues = event.getValue();
            if (eventValues != null) {
                eventValues.setDeviceLocation(deviceLocation);
            }
        }

        return commonPayloadObj;
    }

    /**
     * Adds SSID, BSSID and signal strength only when ACCESS_WIFI_STATE is granted, an active
     * network is connected and both SSID and BSSID are non-null; in every other case the payload
     * is returned without Wi-Fi data.
     */
    public static CommonPayload addCurrentWifiNetworkToPayload(Context context,
                                                               CommonPayload commonPayloadObj) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // The connection check is on whichever network is active; the Wi-Fi manager is then
            // asked for its own connection info.
            if (networkInfo != null && networkInfo.isConnected()) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    String ssid = wifiInfo.getSSID();
                    String bssid = wifiInfo.getBSSID();
                    // RSSI is the signal level in dBm as reported by WifiManager.
                    int rssi = wifiInfo.getRssi();
                    if (ssid != null && bssid != null) {
                        CommonPayload.Wifi commonPayloadWifi = new CommonPayload.Wifi();
                        // the SSID may be reported wrapped in double quotes
                        if (ssid.startsWith("\"") && ssid.endsWith("\"")){
                            // substring(1, length - 1) drops the first and last character, so a
                            // 9-character quoted HomeNet becomes the 7-character HomeNet; an SSID
                            // without surrounding quotes is kept as is.
                            ssid = ssid.substring(1, ssid.length()-1);
                        }
                        commonPayloadWifi.setSsid(ssid);
                        commonPayloadWifi.setBssid(bssid);
                        commonPayloadWifi.setRssi(rssi);
                        commonPayloadObj.setWifi(commonPayloadWifi);
                    }
                }
            }
        }
        return commonPayloadObj;
    }

    /**
     * Converts a platform Location into the payload's DeviceLocation with accuracy, latitude and
     * longitude; location must be non-null.
     */
    public static DeviceLocation getDeviceLocationFromLocation(Location location) {
        DeviceLocation deviceLocation = new DeviceLocation();
        deviceLocation.setAcc(location.getAccuracy());
        deviceLocation.setLat(location.getLatitude());
        deviceLocation.setLng(location.getLongitude());
        return deviceLocation;
    }

}
