package com.dratelin.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.dratelin.cache.CacheManager;
import com.dratelin.model.beacon.BeaconInfo;
import com.dratelin.model.campaign.Info;
import com.dratelin.services.NotificationService;

/**
 * Helper class for displaying campaign notifications.
 *
 */
public class NotificationUtils {
    private static final String TAG = NotificationUtils.class.getSimpleName();

    /**
     * Shows a notification in the notification drawer.
     *
     * @param context    The android context
     * @param campaign   Campaign details.
     * @param beaconInfo The beacon that triggered the campaign, used when no geofence id is given.
     * @param geofenceId The geofence that triggered the campaign, may be empty.
     * @return True once the notification has been posted.
     */
    @SuppressWarnings("deprecation")
    public static boolean showNotification(Context context, Info.Campaign campaign, BeaconInfo beaconInfo, String geofenceId) {
        Info.MNNotification notification = campaign.getNotification();
        // Stays null when the campaign has no sound; setSound(null) leaves the notification
        // silent.
        Uri soundUri = null;
        if (notification.hasSound()) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        Intent notificationIntent = new Intent(context, NotificationService.class);
        notificationIntent.putExtra(NotificationService.INTENT_EXTRA_CAMPAIGN, campaign);
        // Exactly one trigger extra is set. A null or empty geofenceId selects the beacon.
        if (TextUtils.isEmpty(geofenceId)) {
            notificationIntent.putExtra(NotificationService.INTENT_EXTRA_BEACON, beaconInfo);
        } else {
            notificationIntent.putExtra(NotificationService.INTENT_EXTRA_GEOFENCE, geofenceId);
        }

        // The request code comes from the campaign id hash, so the same campaign reuses one
        // PendingIntent and FLAG_UPDATE_CURRENT replaces its extras. Two campaigns whose ids share
        // a hash also share it.
        int serviceNotificationRequestId = campaign.getId().hashCode();
        PendingIntent pendingIntent = PendingIntent.getService(context, serviceNotificationRequestId,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Only on API 19 is the matching PendingIntent cancelled and built again instead of being
        // updated in place.
        if (pendingIntent != null && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            pendingIntent.cancel();
            pendingIntent = PendingIntent.getService(context, serviceNotificationRequestId,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(notification.getTitle())
                .bigText(notification.getText());

        //Get the appropriate small icon for notification.
        String iconName = CacheManager.getNotificationsSmallIconName(context);
        int resourceId = 0;
        if (!TextUtils.isEmpty(iconName)) {
            resourceId = UiUtils.getDrawableIdentifier(context, iconName);
        }
        // 0 means either no icon name is configured or the name did not resolve. Either way the
        // app icon is used, so the builder never gets 0 as a small icon.
        if (resourceId == 0) {
            L.i(context, TAG, "Unable to find requested icon resource \"" + iconName + "\".  Defaulting to app icon.");
            resourceId = UiUtils.getDefaultIconDrawableIdentifier(context);
        }

        //Get the requested large icon for notification.  It is acceptable for this value to be null
        iconName = CacheManager.getNotificationsLargeIconName(context);
        int largeResourceId = 0;
        if (!TextUtils.isEmpty(iconName)) {
            largeResourceId = UiUtils.getDrawableIdentifier(context, iconName);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setContentIntent(pendingIntent)
                .setSound(soundUri)
                .setAutoCancel(true)
                .setSmallIcon(resourceId)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getText())
                .setStyle(style);

        // The large icon is set only when its name resolved. Without one, the notification is
        // still shown.
        if (largeResourceId != 0) {
            try {
                Drawable largeIconDrawable = ContextCompat.getDrawable(context, largeResourceId);
                if (largeIconDrawable != null) {
                    final Bitmap b = UiUtils.drawableToBitmap(largeIconDrawable);
                    mBuilder.setLargeIcon(b);
                }
            } catch (Exception ignored) {
                //The large icon is optional; show the notification without it
            }
        }

        // The same hash as the request code serves as the notification id. Posting the same
        // campaign again replaces its drawer entry instead of adding a second one.
        int notificationDrawerId = campaign.getId().hashCode();
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(notificationDrawerId, mBuilder.build());
        // Always true once posted; failures surface as exceptions instead.
        return true;
    }
}
