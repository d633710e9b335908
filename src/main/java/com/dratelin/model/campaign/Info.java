/*
 * Gson-mapped campaign response: an Info holds a Location and its Campaigns, each Campaign
 * carrying display and frequency enums, an mraid string and an optional MNNotification. Only
 * Campaign is Parcelable; it flattens its notification into its own parcel, reading
 * MNNotification's private fields directly, which the shared enclosing class permits.
 * MNNotification adds checks on whether its URL can be opened and whether it has text to show.
 */
package com.dratelin.model.campaign;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dratelin.utils.Utils;

import java.util.List;

/**
 * Campaign info served for a beacon or a geofence.
 */
public class Info {

    private Location location;
    private List<Campaign> campaigns;

    public List<Campaign> getCampaigns() {
        return campaigns;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Gson maps these constants by name, so the JSON value must spell one of them exactly.
     */
    public enum DisplayType {
        FOREGROUND, BACKGROUND
    }

    public enum FrequencyType {
        VISIT, WEEK, MONTH, TESTING
    }

    public static class Campaign implements Parcelable {
        private String id;
        private DisplayType displayType;
        private FrequencyType frequency;
        private String mraid;
        private MNNotification notification;

        public String getId() {
            return id;
        }

        public MNNotification getNotification() {
            return notification;
        }

        public String getMraid() {
            return mraid;
        }

        public DisplayType getDisplayType() {
            return displayType;
        }

        public FrequencyType getFrequency() {
            return frequency;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            // Enums travel as their name() strings, with a null string standing for an unset
            // value, so they come back through valueOf in createFromParcel.
            dest.writeString(displayType == null ? null : displayType.name());
            dest.writeString(frequency == null ? null : frequency.name());
            dest.writeString(mraid);
            // Presence flag for the notification: 0 means none of the four following fields is
            // written, 1 means title, text, url and sound follow in that order.
            dest.writeInt(notification == null ? 0 : 1);
            if (notification != null) {
                dest.writeString(notification.title);
                dest.writeString(notification.text);
                dest.writeString(notification.url);
                dest.writeInt(notification.sound ? 1 : 0);
            }
        }

        public static final Parcelable.Creator<Campaign> CREATOR = new Parcelable.Creator<Campaign>() {
            @Override
            public Campaign createFromParcel(Parcel source) {
                Campaign campaign = new Campaign();
                campaign.id = source.readString();
                String displayType = source.readString();
                // valueOf only ever sees names written by name() above, so a round trip restores
                // the same constant, and null stays null.
                campaign.displayType = displayType == null ? null : DisplayType.valueOf(displayType);
                String frequency = source.readString();
                campaign.frequency = frequency == null ? null : FrequencyType.valueOf(frequency);
                campaign.mraid = source.readString();
                if (source.readInt() == 1) {
                    MNNotification notification = new MNNotification();
                    notification.title = source.readString();
                    notification.text = source.readString();
                    notification.url = source.readString();
                    notification.sound = source.readInt() == 1;
                    campaign.notification = notification;
                }
                return campaign;
            }

            @Override
            public Campaign[] newArray(int size) {
                return new Campaign[size];
            }
        };
    }

    public static class MNNotification {
        private String title;
        private String text;
        private String url;
        private boolean sound;

        /**
         * A URL that no activity on the device opens is broken; no URL is not.
         */
        public boolean isDeeplinkBroken(Context context) {
            // An empty URL short-circuits to false before any Intent is built; otherwise the URL
            // is parsed into an ACTION_VIEW Intent and passed to
            // Utils.willIntentBeHandledByActivity, whose answer is negated.
            return !TextUtils.isEmpty(url)
                    && !Utils.willIntentBeHandledByActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }

        /**
         * A notification needs a title or a text to be shown.
         */
        public boolean isDisplayable() {
            // For example, a null title with the text "Sale" is displayable; a title and text that
            // are both null or empty are not.
            return !TextUtils.isEmpty(title) || !TextUtils.isEmpty(text);
        }

        public boolean hasSound() {
            return sound;
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        public String getUrl() {
            return url;
        }
    }
}
