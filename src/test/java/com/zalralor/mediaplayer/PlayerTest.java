/*
 * Checks playback through MediaPlayerHelper and its notification from
 * MediaPlayerNotificationService, starting from a tap on a home row. playTrack opens the detail,
 * registers an observer that appends every state change to states, then presses play. send fires
 * the service's existing PendingIntent for an action and runs services. notificationView inflates
 * the posted RemoteViews, and notificationSize measures them as a parcel. Private fields of
 * MediaPlayerHelper are read by reflection to check the data source and the download.
 */
package com.zalralor.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralor.config.ConfigManager;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.helpers.PreferenceManager;

import net.manageapps.app_38741.Device;
import net.manageapps.app_38741.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 21, playback, and job 22, the player notification, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The player notification is posted under the hashCode of the service's TAG.
     */
    private static final int NOTIFICATION_ID = MediaPlayerNotificationService.TAG.hashCode();

    private final Device device = new Device();
    private final Application context = device.context();
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Appended in order, so the last element is the newest state.
     */
    private final List<MediaPlayerStates> states = new ArrayList<>();

    @After
    public void tearDown() {
        device.powerOff();
    }

    private MusicDetailActivity playTrack(int row) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.home_list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        MusicDetailActivity detail = Robolectric.buildActivity(MusicDetailActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The observer is registered before play is pressed, so states holds every change from the
        // first press on.
        MediaPlayerHelper.getInstance().registerObserver(new MediaPlayerObserverAdapter() {
            @Override
            public void handleStateChanged(MediaPlayerStates whatState) {
                states.add(whatState);
            }
        });
        detail.findViewById(R.id.play_pause_button).performClick();
        return detail;
    }

    private void waitUntilPlaying() {
        // Blocks on the device until MediaPlayerHelper reports playing.
        device.waitFor(() -> MediaPlayerHelper.getInstance().isPlaying());
    }

    private String playingGuid() {
        return MediaPlayerHelper.getInstance().getCurrentPlayingItem().getValue(R.string.K_GUID);
    }

    /**
     * FLAG_NO_CREATE returns only a PendingIntent that already exists with this request code and
     * action, so this fires the one the notification registered. If none exists, getService
     * returns null and send() throws NullPointerException.
     */
    private void send(String action) throws PendingIntent.CanceledException {
        PendingIntent.getService(context, 0, new Intent(context, MediaPlayerNotificationService.class).setAction(action),
                PendingIntent.FLAG_NO_CREATE).send();
        device.runServices();
    }

    private View notificationView() {
        Notification notification = shadowOf(notifications).getNotification(NOTIFICATION_ID);
        // Null when nothing is posted under the id; otherwise the content view is applied into a
        // throwaway FrameLayout.
        return notification == null ? null : notification.contentView.apply(context, new FrameLayout(context));
    }

    private int notificationSize() {
        // The content view's parcelled size, used to compare a rebuilt notification with the first
        // one.
        Parcel parcel = Parcel.obtain();
        shadowOf(notifications).getNotification(NOTIFICATION_ID).contentView.writeToParcel(parcel, 0);
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }

    @Test
    public void playStreamsTheTrackIntoTheCacheAndPlaysItFromThere() throws Exception {
        MusicDetailActivity detail = playTrack(0);
        waitUntilPlaying();

        File cached = new File(context.getCacheDir(), "livestream/track-1.mp3");
        // At least 160000 bytes are cached from one download request, and the player's data source
        // is the cached file path, not the URL.
        assertTrue(cached.length() >= 160000);
        assertEquals(1, Device.standIn().received("/tracks/track-1.mp3").size());
        Field field = MediaPlayerHelper.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        assertEquals(DataSource.toDataSource(cached.getAbsolutePath()),
                shadowOf((MediaPlayer) field.get(MediaPlayerHelper.getInstance())).getDataSource());
        field = MediaPlayerHelper.class.getDeclaredField("download");
        field.setAccessible(true);
        // The download's file descriptor is still valid while the track plays.
        assertTrue(((DownloadThread) field.get(MediaPlayerHelper.getInstance())).getFd().valid());
        assertEquals("Pause", ((TextView) detail.findViewById(R.id.play_pause_button)).getText().toString());

        detail.findViewById(R.id.play_pause_button).performClick();
        assertFalse(MediaPlayerHelper.getInstance().isPlaying());
        detail.findViewById(R.id.play_pause_button).performClick();
        assertTrue(MediaPlayerHelper.getInstance().isPlaying());

        // Skipping moves to track-2, and 2100 ms after it starts the last state is COMPLETED and
        // playback has stopped.
        MediaPlayerHelper.getInstance().playNextItem();
        assertEquals("track-2", playingGuid());
        waitUntilPlaying();
        device.passTime(Duration.ofMillis(2100));
        assertEquals(MediaPlayerStates.COMPLETED, states.get(states.size() - 1));
        assertFalse(MediaPlayerHelper.getInstance().isPlaying());
    }

    @Test
    public void aFailedDownloadLeavesThePlayerNotPlaying() {
        playTrack(2);
        // Waits for the track-3 request, then lets 1500 ms pass; the request was answered 404 and
        // the state stays LOADING.
        device.waitFor(() -> !Device.standIn().received("/tracks/track-3.mp3").isEmpty());
        device.passTime(Duration.ofMillis(1500));
        assertEquals(404, Device.standIn().received("/tracks/track-3.mp3").get(0).status);
        assertFalse(MediaPlayerHelper.getInstance().isPlaying());
        assertEquals(MediaPlayerStates.LOADING, states.get(states.size() - 1));
    }

    @Test
    public void theNotificationMirrorsThePlayerAndItsButtonsWork() throws Exception {
        playTrack(0);
        waitUntilPlaying();
        // Running services lets the notification service post the notification.
        device.runServices();
        View player = notificationView();
        assertEquals("Morning Light", ((TextView) player.findViewById(R.id.track)).getText().toString());
        assertEquals("The Harbour Band", ((TextView) player.findViewById(R.id.artist)).getText().toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.pause_button).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.play_button).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.next_button).getVisibility());

        device.waitForImages();
        // The baseline size is taken after images have loaded into the notification.
        int size = notificationSize();
        send(MediaPlayerNotificationService.ACTION_PAUSE);
        assertFalse(MediaPlayerHelper.getInstance().isPlaying());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.play_button).getVisibility());
        send(MediaPlayerNotificationService.ACTION_PLAY);
        assertTrue(MediaPlayerHelper.getInstance().isPlaying());
        // the rebuilt notification does not carry the first one's actions and artwork along
        device.waitForImages();
        // The rebuilt view must stay under 1.5 times the first, e.g. under 15000 bytes when the
        // first was 10000.
        assertTrue(notificationSize() < size * 3 / 2);
        send(MediaPlayerNotificationService.ACTION_NEXT);
        assertEquals("track-2", playingGuid());
        waitUntilPlaying();

        // The content intent opens the detail of the current track, now track-2, with its guid,
        // artist and song.
        shadowOf(notifications).getNotification(NOTIFICATION_ID).contentIntent.send();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(MusicDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("track-2", opened.getStringExtra("guid"));
        assertEquals("Nora Vale", opened.getStringExtra("artist"));
        assertEquals("City Rain", opened.getStringExtra("song"));

        // Cancel removes the notification and stops playback.
        send(MediaPlayerNotificationService.ACTION_CANCEL);
        assertNull(notificationView());
        assertFalse(MediaPlayerHelper.getInstance().isPlaying());
    }

    @Test
    public void oneTrackHidesNextAndANetworkChangeRemovesTheNotification() throws Exception {
        // With no music section and a one-track playlist, the next button is hidden and the
        // content intent opens HomeActivity.
        PreferenceManager.get().putBoolean("has_music_section", false);
        MediaPlayerHelper.getInstance().setPlaylist(ConfigManager.get().getMusicRows().subList(0, 1), 0);
        MediaPlayerHelper.getInstance().togglePlay();
        waitUntilPlaying();
        device.runServices();
        assertEquals(View.GONE, notificationView().findViewById(R.id.next_button).getVisibility());
        shadowOf(notifications).getNotification(NOTIFICATION_ID).contentIntent.send();
        assertEquals(HomeActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        // A connectivity change removes the notification.
        device.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(notificationView());
    }
}
