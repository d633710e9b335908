/*
 * Keeps a liked flag and a like count per item in PreferenceManager; getLikesCount reads both
 * without changing them, and each click flips the flag, moves the count one step and reports both
 * to the callback.
 */
package com.zalralor.useractions;

import android.app.Activity;
import android.view.View;

import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;

/**
 * Likes or unlikes the item; the like and its count are kept on the device.
 */
public class OnLikeClickListener implements View.OnClickListener {

    private final String likedKey;
    private final String countKey;
    private final OnUserActionLiked callback;

    public OnLikeClickListener(Activity activity, String guid, String controller, OnUserActionLiked callback) {
        this.likedKey = Strings.build("liked", "_", controller, "_", guid);
        this.countKey = Strings.build("likes", "_", controller, "_", guid);
        this.callback = callback;
    }

    /**
     * Reports the current count and whether this user likes the item.
     */
    public void getLikesCount() {
        callback.onLikedSuccess(PreferenceManager.get().getInt(countKey), PreferenceManager.get().getBoolean(likedKey));
    }

    @Override
    public void onClick(View v) {
        PreferenceManager prefs = PreferenceManager.get();
        boolean liked = !prefs.getBoolean(likedKey);
        // Example: a count of 3 that is not liked becomes liked with 4, and clicking again gives
        // 3; the floor at 0 keeps an unlike from going negative.
        int count = Math.max(0, prefs.getInt(countKey) + (liked ? 1 : -1));
        prefs.putBoolean(likedKey, liked);
        prefs.putInt(countKey, count);
        callback.onLikedSuccess(count, liked);
    }
}
