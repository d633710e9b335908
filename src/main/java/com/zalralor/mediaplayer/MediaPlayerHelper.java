/*
 * Keeps one MediaPlayer, the playlist copied in by setPlaylist and a position into it, plus the
 * observers that hear every state change and network change. togglePlay and playNextItem lead to
 * playCurrentItem, which resets the player and starts a DownloadThread. That thread's callback
 * runs startPlayback, which prepares and starts the file and starts
 * MediaPlayerNotificationService. prepared and playing record what the MediaPlayer can do next,
 * and togglePlay picks pause, resume or a fresh load from them.
 */
package com.zalralor.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.helpers.App;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one player: a playlist and a position, each track streamed into the cache by a
 * DownloadThread and played from that file once enough of it is there.
 */
public class MediaPlayerHelper {

    private static final String TAG = MediaPlayerHelper.class.getName();
    private static MediaPlayerHelper instance;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MediaPlayerObserverAdapter> observers = new ArrayList<>();
    private List<DataRow> playlist = new ArrayList<>();
    private int position;
    private DownloadThread download;
    /**
     * True only after startPlayback has started a file; cleared whenever a new track is loaded.
     */
    private boolean prepared;
    private boolean playing;

    private MediaPlayerHelper() {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playing = false;
                notifyState(MediaPlayerStates.COMPLETED);
            }
        });
        // Registered on the application context and kept for the singleton's life.
        App.get().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Registering delivers the current sticky connectivity broadcast at once. Skipping
                // it means observers hear only real changes.
                if (!isInitialStickyBroadcast()) {
                    boolean isUp = Utils.isNetworkUp();
                    // Iterating a copy lets an observer unregister from inside its callback.
                    for (MediaPlayerObserverAdapter observer : new ArrayList<>(observers)) {
                        observer.handleNetworkStateChanged(isUp);
                    }
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized MediaPlayerHelper getInstance() {
        if (instance == null) {
            instance = new MediaPlayerHelper();
        }
        return instance;
    }

    /**
     * A new observer is told at once whether the current track plays.
     */
    public void registerObserver(MediaPlayerObserverAdapter observer) {
        observers.add(observer);
        if (prepared) {
            observer.handleStateChanged(playing ? MediaPlayerStates.PLAYING : MediaPlayerStates.PAUSED);
        }
    }

    public void unRegisterObserver(MediaPlayerObserverAdapter observer) {
        observers.remove(observer);
    }

    /**
     * Sets the rows to play and the one to start from; nothing plays until togglePlay.
     */
    public void setPlaylist(List<DataRow> rows, int startPosition) {
        // Copied, so later changes to the caller's list don't move the playlist. Three rows send
        // SHOW_NEXT; one row sends HIDE_NEXT.
        playlist = new ArrayList<>(rows);
        position = startPosition;
        notifyState(playlist.size() > 1 ? MediaPlayerStates.SHOW_NEXT : MediaPlayerStates.HIDE_NEXT);
    }

    public boolean isPlaying() {
        return playing;
    }

    public DataRow getCurrentPlayingItem() {
        return playlist.isEmpty() ? null : playlist.get(position);
    }

    public int getPlaylistCount() {
        return playlist.size();
    }

    /**
     * Pauses a playing track; otherwise resumes the prepared one or starts the current row.
     */
    public void togglePlay() {
        if (playing) {
            pause();
        } else if (prepared) {
            mediaPlayer.start();
            playing = true;
            notifyState(MediaPlayerStates.PLAYING);
        } else if (!playlist.isEmpty()) {
            playCurrentItem();
        }
    }

    public void playNextItem() {
        if (!playlist.isEmpty()) {
            // Wraps round: position 2 of 3 rows becomes 0.
            position = (position + 1) % playlist.size();
            playCurrentItem();
        }
    }

    public void pause() {
        if (playing) {
            mediaPlayer.pause();
            playing = false;
            notifyState(MediaPlayerStates.PAUSED);
        }
    }

    private void playCurrentItem() {
        if (download != null) {
            download.done();
        }
        // reset lets setDataSource be called again. prepared drops to false, so togglePlay can't
        // resume the previous file while this one downloads.
        mediaPlayer.reset();
        prepared = false;
        playing = false;
        notifyState(MediaPlayerStates.LOADING);
        // The callback plays only the download that is still the current one.
        final DownloadThread[] thread = new DownloadThread[1];
        thread[0] = new DownloadThread(App.get(), handler, getCurrentPlayingItem(), new Runnable() {
            @Override
            public void run() {
                if (download == thread[0]) {
                    startPlayback(thread[0].getPath());
                }
            }
        });
        download = thread[0];
        download.start();
    }

    private void startPlayback(String path) {
        try {
            mediaPlayer.setDataSource(path);
            // prepare blocks until the file is ready; prepared and playing are set only after
            // start succeeds.
            mediaPlayer.prepare();
            mediaPlayer.start();
            prepared = true;
            playing = true;
            App.get().startService(new Intent(App.get(), MediaPlayerNotificationService.class));
            notifyState(MediaPlayerStates.PLAYING);
        } catch (Exception e) {
            L.e(TAG, "Unable to play " + path, e);
            // On any failure prepared stays false, so the next togglePlay downloads the current
            // row again.
            mediaPlayer.reset();
            notifyState(MediaPlayerStates.IDLE);
        }
    }

    private void notifyState(MediaPlayerStates state) {
        // A copy, so observers may register or unregister while being told.
        for (MediaPlayerObserverAdapter observer : new ArrayList<>(observers)) {
            observer.handleStateChanged(state);
        }
    }
}
