/*
 * Callback receiving whether the item is a favourite after a toggle.
 */
package com.zalralor.useractions;

public interface OnUserActionFavorite {
    void onFavoriteSuccess(boolean isFavoriteItem);
}
