/*
 * Callback receiving an item's like count and whether this user likes it.
 */
package com.zalralor.useractions;

public interface OnUserActionLiked {
    void onLikedSuccess(int likesCount, boolean like);
}
