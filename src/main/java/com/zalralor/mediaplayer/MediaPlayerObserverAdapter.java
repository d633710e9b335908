/*
 * Empty callbacks for player state and network changes, so a subclass overrides only the ones it
 * needs; each does nothing by default.
 */
package com.zalralor.mediaplayer;

import com.zalralor.constants.MediaPlayerStates;

/**
 * Receives the player's states and network changes; override what is needed.
 */
public class MediaPlayerObserverAdapter {

    public void handleStateChanged(MediaPlayerStates whatState) {
    }

    public void handleNetworkStateChanged(boolean isUp) {
    }
}
