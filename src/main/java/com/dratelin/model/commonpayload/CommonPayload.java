/*
 * Tree of mutable beans describing the SDK, audience, device context, ad id, wifi and event, meant
 * to be serialized by Gson; SetupIntentService turns the cached instance into the JSON object it
 * posts to /v2/config. Most nested classes have only setters because their fields are read by
 * Gson's reflection rather than by code, which is also why unused warnings are suppressed. Default
 * Gson omits null fields, so unset objects are left out, while primitives such as Wifi.rssi always
 * appear, 0 or false when never set.
 */
package com.dratelin.model.commonpayload;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields sent with every event: SDK, audience, device context, ad id, wifi and the event.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class CommonPayload {

    private Sdk sdk;
    // Null until setCustomVars is called; Gson then omits the key rather than sending an empty
    // array.
    private List<CustomVars> customVars;
    private Audience audience;
    // Kept as text; no formatting happens here, so the caller decides its form.
    private String timestamp;
    private String role;
    private IdFA idFA;
    private DeviceContext deviceContext;
    private Event event;
    private Wifi wifi;

    public CommonPayload() {
    }

    public void setSdk(Sdk sdk) {
        this.sdk = sdk;
    }

    public void setCustomVars(List<CustomVars> customVars) {
        this.customVars = customVars;
    }

    public Audience getAudience() {
        return audience;
    }

    public void setAudience(Audience audience) {
        this.audience = audience;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setIdFA(IdFA idFA) {
        this.idFA = idFA;
    }

    public DeviceContext getDeviceContext() {
        return deviceContext;
    }

    public void setDeviceContext(DeviceContext deviceContext) {
        this.deviceContext = deviceContext;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public void setWifi(Wifi wifi) {
        this.wifi = wifi;
    }

    public static class Sdk {
        /**
         * Starts as an empty list so addModule can be called on a fresh Sdk; modules keep the
         * order they were added in, duplicates included.
         */
        private List<Module> modules = new ArrayList<>();

        public void addModule(Module module) {
            modules.add(module);
        }
    }

    public static class Module {
        private String name;
        private String version;

        public void setVersion(String version) {
            this.version = version;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static class IdFA {
        private String id;
        /**
         * Primitive, so it is false until setLimited is called and is always serialized.
         */
        private boolean limited;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setLimited(boolean limited) {
            this.limited = limited;
        }
    }

    public static class Audience {
        private List<String> tags;
        private Demographics demography;
        private Device device;
        private AppInfo app;

        public void setTags(List<String> tags) {
            this.tags = tags;
        }

        public void setDemography(Demographics demography) {
            this.demography = demography;
        }

        public void setDevice(Device device) {
            this.device = device;
        }

        public void setApp(AppInfo app) {
            this.app = app;
        }
    }

    public static class Device {
        private String brand;
        private String model;
        private String osType;
        private String osVersion;
        private String locale;
        private Carrier carrier;

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setOsType(String osType) {
            this.osType = osType;
        }

        public void setOsVersion(String osVersion) {
            this.osVersion = osVersion;
        }

        public void setLocale(String locale) {
            this.locale = locale;
        }

        public void setCarrier(Carrier carrier) {
            this.carrier = carrier;
        }
    }

    // Only the constructor sets mcc and mnc, so a Carrier is fixed once built.
    public static class Carrier {
        private String mcc;
        private String mnc;

        public Carrier(String mcc, String mnc) {
            this.mcc = mcc;
            this.mnc = mnc;
        }
    }

    public static class AppInfo {
        private String name;
        /**
         * package is a Java keyword, so the field has another name and this annotation makes Gson
         * use the key package for it in both directions.
         */
        @com.google.gson.annotations.SerializedName("package")
        private String packageName;
        private String version;
        private String build;

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Fills packageName, which serializes under the key package.
         */
        public void setPackage(String packageName) {
            this.packageName = packageName;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setBuild(String build) {
            this.build = build;
        }
    }

    public static class DeviceContext {
        private AndroidInfo androidInfo;

        public AndroidInfo getAndroidInfo() {
            return androidInfo;
        }

        public void setAndroidInfo(AndroidInfo androidInfo) {
            this.androidInfo = androidInfo;
        }
    }

    public static class AndroidInfo {
        /**
         * An int, so it is always present in the JSON, 0 when never set, unlike
         * locationServicesState, which is boxed and left out while null.
         */
        private int bluetoothState;
        private Integer locationServicesState;
        private String state;

        public void setBluetoothState(int bluetoothState) {
            this.bluetoothState = bluetoothState;
        }

        public void setLocationServicesState(Integer locationServicesState) {
            this.locationServicesState = locationServicesState;
        }

        public void setState(String state) {
            this.state = state;
        }
    }

    public static class Wifi {
        private String ssid;
        private String bssid;
        /**
         * Same rule: rssi is sent as 0 when no reading was set, while a null ssid or bssid is
         * omitted.
         */
        private int rssi;

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public void setBssid(String bssid) {
            this.bssid = bssid;
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }
    }
}
