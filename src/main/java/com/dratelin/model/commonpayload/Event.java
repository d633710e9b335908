/*
 * Models one event as a code string plus an optional bag of context values such as a beacon,
 * region, geofence, campaign, custom variables and a device location. CodeType lists the event
 * kinds, and each constant's toString returns a short code while name() still returns the Java
 * constant name. The setters store references as given and check nothing.
 */
package com.dratelin.model.commonpayload;

import com.dratelin.model.beacon.BeaconInfo;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class Event {
    
    /**
     * A free string; nothing in this class ties it to a CodeType value.
     */
    private String code;

    public EventValues getValue() {
        return value;
    }
    
    public void setValue(EventValues value) {
        this.value = value;
    }
    
    private EventValues value;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
    
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static class EventValues {
        private BeaconInfo beacon;
        private String campaign;
        private String beaconRegion;
        // The list is stored by reference, so later changes to the caller's list show up here.
        private List<CustomVars> custom;
        private String geofence;
        private DeviceLocation deviceLocation;

        public BeaconInfo getBeacon() {
            return beacon;
        }

        public void setBeacon(BeaconInfo beacon) {
            this.beacon = beacon;
        }

        public String getCampaign() {
            return campaign;
        }

        public void setCampaign(String campaign) {
            this.campaign = campaign;
        }

        public String getBeaconRegion() {
            return beaconRegion;
        }

        public void setBeaconRegion(String beaconRegion) {
            this.beaconRegion = beaconRegion;
        }

        public List<CustomVars> getCustom() {
            return custom;
        }

        public void setCustom(List<CustomVars> custom) {
            this.custom = custom;
        }

        public String getGeofence() {
            return geofence;
        }

        public void setGeofence(String geofence) {
            this.geofence = geofence;
        }

        public DeviceLocation getDeviceLocation() {
            return deviceLocation;
        }

        public void setDeviceLocation(DeviceLocation deviceLocation) {
            this.deviceLocation = deviceLocation;
        }
    }

    /**
     * Allowed types of events codes 
     */
    public enum CodeType {
        ENTER_BEACON_REGION {
            @Override
            public String toString() {
                return "BREN";
            }
        },
        ENTER_BEACON {
            @Override
            public String toString() {
                return "BCEN";
            }
        },
        ENTER_GEOFENCE {
            @Override
            public String toString() {
                return "GFEN";
            }
        },
        EXIT_BEACON_REGION {
            @Override
            public String toString() {
                return "BREX";
            }
        },
        EXIT_BEACON {
            @Override
            public String toString() {
                return "BCEX";
            }
        },
        EXIT_GEOFENCE {
            @Override
            public String toString() {
                return "GFEX";
            }
        },
        NOTIFICATION_DISPLAYED {
            @Override
            public String toString() {
                return "LNIM";
            }
        },
        NOTIFICATION_CLICKED {
            @Override
            public String toString() {
                return "LNCL";
            }
        },
        BLUETOOTH_STATE {
            @Override
            public String toString() {
                return "BTST";
            }
        },
        /**
         * The SDK codes are six characters long, while the other codes have four.
         */
        SDK_START {
            @Override
            public String toString() {
                return "SSTART";
            }
        },
        SDK_STOP {
            @Override
            public String toString() {
                return "SSTOP";
            }
        }
    }
}
