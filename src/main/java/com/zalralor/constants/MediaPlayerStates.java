/*
 * MediaPlayerHelper hands these to every registered observer through handleStateChanged.
 */
package com.zalralor.constants;

/**
 * What the media player tells its observers.
 */
public enum MediaPlayerStates {
    PLAYING, LOADING, PAUSED, COMPLETED, IDLE, REFRESH_TITLE, DESTROYED, SHOW_NEXT, HIDE_NEXT
}
