/*
 * Mirrors the shared MediaPlayerHelper's state in an ongoing foreground notification with play,
 * pause, next and close buttons. An inner observer gets state changes and rebuilds or updates the
 * RemoteViews. Button taps come back as intents to onStartCommand, which drives the helper. The
 * notification, its builder and its views are shared fields. createNotification, run on a PLAYING
 * state while no notification exists, must come first, because the rebuild paths use mBuilder and
 * act only while a notification exists. removeNotification leaves the foreground, cancels the
 * notification and releases the Wi-Fi lock, so the next PLAYING state builds everything again.
 */
package com.zalralor.mediaplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.framework.AbstractService;
import com.zalralor.ga.GATrackingHelper;
import com.zalralor.helpers.App;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import net.manageapps.app_38741.R;

public class MediaPlayerNotificationService extends AbstractService  {	
	public static final String TAG = MediaPlayerNotificationService.class.getName();
	public static final String ACTION_PLAY = "com.zalralor.devpackage.ACTION_PLAY";
	public static final String ACTION_PAUSE = "com.zalralor.devpackage.ACTION_PAUSE";
	public static final String ACTION_NEXT = "com.zalralor.devpackage.ACTION_NEXT";
	public static final String ACTION_CANCEL = "com.zalralor.devpackage.ACTION_CANCEL";
	private MediaPlayerHelper mediaPlayerHelper;
	private WifiLock wifiLock;
	private Notification notification;
	private NotificationCompat.Builder mBuilder;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so state changes arrive only while the
	 * service exists.
	 */
	private MediaPlayerObserverImpl observer = new MediaPlayerObserverImpl();
	private NotificationManager notificationMan;
	private RemoteViews notificationPlayer;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mediaPlayerHelper = MediaPlayerHelper.getInstance();
		mediaPlayerHelper.registerObserver(observer);
		notificationMan = (NotificationManager) App.get().getSystemService(NOTIFICATION_SERVICE);
		L.d(TAG, "onCreate()");
	}

	@Override
	public void onDestroy() {
		removeNotification();
		mediaPlayerHelper.unRegisterObserver(observer);
		stopSelf();
		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        
        // A sticky restart can deliver a null intent, and then no action runs.
        if (intent != null) {
	        final String action = intent.getAction();
	        
	        // Checking isPlaying first makes a repeated play or pause tap a no-op instead of
	        // toggling back.
	        if (ACTION_PLAY.equals(action)) {
	        	if (!mediaPlayerHelper.isPlaying()) {
	        		mediaPlayerHelper.togglePlay();
	        		GATrackingHelper.trackPlayTrack();
	        	}
	        } else if (ACTION_PAUSE.equals(action)) {
	        	if (mediaPlayerHelper.isPlaying()) {
	        		mediaPlayerHelper.togglePlay();
	        	}
	        } else if (ACTION_NEXT.equals(action)) {
	        	mediaPlayerHelper.playNextItem();
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancel pauses and hides the notification, but the service itself keeps running.
	        	mediaPlayerHelper.pause();
	        	removeNotification();
	        }
        }

        return START_STICKY;
    }
	
	private class MediaPlayerObserverImpl extends MediaPlayerObserverAdapter {
		
		@Override
		public void handleStateChanged(MediaPlayerStates whatState) {
			L.d(TAG, "********* New Play State " + whatState.toString());
			switch (whatState) {
			case PLAYING:
				makeControlsForPlayingState();
				break;
			// LOADING keeps the notification but replaces its content with the loading text.
			case LOADING:
				makeControlsForLoadingState();
				break;
			// These three states only swap the pause button for play and keep the current track
			// shown.
			case PAUSED:
			case COMPLETED:
			case IDLE:
				makeControlsForPausedState();
				break;
			case REFRESH_TITLE:
				updatePlayerContent(false);
				break;
			// DESTROYED does not remove the notification; it shows the loading placeholder.
			case DESTROYED:
				updatePlayerContent(true);
				break;
			case SHOW_NEXT:
				showNextControls();
				break;
			case HIDE_NEXT:
				hideNextControls();
				break;
			// Any other state is treated like loading.
			default:
				makeControlsForLoadingState();
				break;
			}
		}

		private void hideNextControls() {
        	// notificationPlayer stays null until the first build, so these calls do nothing
        	// before then.
        	if (notificationPlayer != null) {
				notificationPlayer.setViewVisibility(R.id.next_button, View.GONE);
				updateNotification();
        	}
		}

		private void showNextControls() {
        	if (notificationPlayer != null) {
				notificationPlayer.setViewVisibility(R.id.next_button, View.VISIBLE);
				updateNotification();
        	}		
		}

		/**
		 * Does nothing without a notification; clear shows an empty artist with the loading text,
		 * otherwise the views are rebuilt from the helper's current item.
		 */
		private void updatePlayerContent(boolean clear) {
			if (notification != null) {
				if (clear) {
					clearNotification();
				} else {
					buildNotification();
					updateNotification();
				}
			}
		}

		private void makeControlsForLoadingState() {
			updatePlayerContent(true);
		}

		private void makeControlsForPausedState() {
			if (notification != null) {
        	 	showPlay();
				updateNotification();
        	}
		}

		/**
		 * The first PLAYING state creates the notification; later ones switch the button to pause
		 * and rebuild the content.
		 */
		private void makeControlsForPlayingState() {       	
        	if (notification == null) {
        		createNotification();
        	} else {
        		showPause();
        		updatePlayerContent(false);
        	}
		}

		@Override
		public void handleNetworkStateChanged(boolean isUp) {
			makeControlsForPausedState();
			removeNotification();
		}
	}
	
    private void showPlay() {
    	if (notificationPlayer != null) {
    		notificationPlayer.setViewVisibility(R.id.pause_button, View.GONE);
    		notificationPlayer.setViewVisibility(R.id.play_button, View.VISIBLE);
    	}
    }
    
    private void showPause() {
    	if (notificationPlayer != null) {
    		notificationPlayer.setViewVisibility(R.id.play_button, View.GONE);
    		notificationPlayer.setViewVisibility(R.id.pause_button, View.VISIBLE);
    	}
    }

	private void buildNotification() {
		DataRow item = mediaPlayerHelper.getCurrentPlayingItem();
		String guid = item.getValue(R.string.K_GUID);
		String songTitle = item.getValue(R.string.K_TITLE);
		String artist = item.getValue(R.string.K_ARTIST);
    	String thumb = UrlUtils.getListImageUrl(item);

    	CharSequence tickerText = buildTickerText(artist, songTitle);
    	mBuilder.setTicker(tickerText);
		mBuilder.setContent(buildNotificationPlayer(artist, songTitle, thumb));
		
		// A tap opens the music detail screen when the has_music_section preference is set,
		// otherwise the home screen.
		Class<?> c = prefMan.getBoolean("has_music_section") ? MusicDetailActivity.class : HomeActivity.class; 
        Intent notificationIntent = new Intent(this, c);
        notificationIntent.putExtra("guid", guid);
        notificationIntent.putExtra("artist", artist);
        notificationIntent.putExtra("song", songTitle);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
        // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of the existing
        // PendingIntent, so a tap carries the track shown last.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, 
        		notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        notification = mBuilder.build();
	}
	
	private void clearNotification() {
		mBuilder.setContent(buildNotificationPlayer("", getString(R.string.loading), null));
		notification = mBuilder.build();
		updateNotification();
	}
	
	private String buildTickerText(String artist, String songTitle) {
		return  Strings.build(getResources().getString(R.string.now_playing), " ", songTitle, 
				" ", "-", " ", artist);
	}
	
	private RemoteViews buildNotificationPlayer(String artist, String songTitle, String thumb) {
    	// Each rebuild starts from new RemoteViews, so the actions of earlier rebuilds are not
    	// carried along.
        notificationPlayer = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_player);

    	notificationPlayer.setTextViewText(R.id.track, songTitle);
    	notificationPlayer.setTextViewText(R.id.artist, artist);
    	
    	// The default icon is set first so the thumbnail has an image while Glide loads, or when
    	// there is no thumb URL.
    	notificationPlayer.setImageViewResource(R.id.thumbnail, R.drawable.notification_icon);
    	
        if (!Utils.isEmpty(thumb)) {
        	Glide.with(getApplicationContext())
        		 .load(thumb)
        		 .asBitmap()
        		 .centerCrop()
        		 .skipMemoryCache(true)
        		 .error(Utils.getPlaceholderId())
        		 .diskCacheStrategy(DiskCacheStrategy.ALL)
				 .into(new SimpleTarget<Bitmap>() {
					 @Override
					 public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
						 notificationPlayer.setImageViewBitmap(R.id.thumbnail, resource);
						 updateNotification();
					 }
				 });
        }
        
        if (mediaPlayerHelper.isPlaying()) {
        	showPause();
        } else {
        	showPlay();
        }
        
        // Next is shown only when the playlist holds more than one item.
        if (mediaPlayerHelper.getPlaylistCount() > 1) {
        	notificationPlayer.setViewVisibility(R.id.next_button, View.VISIBLE);
        } else {
        	notificationPlayer.setViewVisibility(R.id.next_button, View.GONE);
        }
        
        // All four PendingIntents use request code 0 but differ by action, so each button keeps
        // its own intent.
        Intent playIntent = new Intent(this, MediaPlayerNotificationService.class);
        playIntent.setAction(ACTION_PLAY);
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.play_button, playPendingIntent);	
        
        Intent pauseIntent = new Intent(this, MediaPlayerNotificationService.class);
        pauseIntent.setAction(ACTION_PAUSE);
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.pause_button, pausePendingIntent);
        
        Intent nextIntent = new Intent(this, MediaPlayerNotificationService.class);
        nextIntent.setAction(ACTION_NEXT);
        PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, nextIntent, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.next_button, nextPendingIntent);
        
        Intent closeIntent = new Intent(this, MediaPlayerNotificationService.class);
        closeIntent.setAction(ACTION_CANCEL);
        PendingIntent closePendingIntent = PendingIntent.getService(this, 0, closeIntent, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.cancel_button, closePendingIntent);
        
        return notificationPlayer;
	}
	
	private void createNotification() {
		try {
			mBuilder = new NotificationCompat.Builder(this);
			mBuilder.setSmallIcon(R.drawable.notification_icon);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setOngoing(true);
			buildNotification();
			
			// TAG.hashCode() is the one notification id used by startForeground, notify and cancel
			// alike.
			startForeground(TAG.hashCode(), notification);
			
			WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		    // A full Wi-Fi lock keeps the radio up while streaming; it is acquired only if not
		    // held and is released in removeNotification.
		    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mediaPlayerServiceLock");
		    if (!wifiLock.isHeld()) {
		    	wifiLock.acquire();
		    }
		} catch (Exception e) {
			L.e(TAG, "Error in createNotification", e);
		}
	}
	
	private void removeNotification() {
		stopForeground(true);
		notificationMan.cancel(TAG.hashCode());
		// Clearing the field makes later non-PLAYING states do nothing and lets the next PLAYING
		// state create the notification anew.
		notification = null;

		if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
	}
	
	private void updateNotification() {
		// Posting is skipped while no notification exists, for example after a cancel or a network
		// change.
		if (notification != null) {
			notificationMan.notify(TAG.hashCode(), notification);
		}
	}
}
