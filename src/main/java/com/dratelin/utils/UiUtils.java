/*
 * Small static helpers for notification resources: look up a drawable id by name, fall back to the
 * app icon's id, and turn any Drawable into a Bitmap.
 */
package com.dratelin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Resource and drawing helpers for the campaign notifications.
 */
public class UiUtils {

    /**
     * @return the id of the app's drawable with that name, 0 when there is none
     */
    public static int getDrawableIdentifier(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * @return the app icon's resource id
     */
    public static int getDefaultIconDrawableIdentifier(Context context) {
        return context.getApplicationInfo().icon;
    }

    /**
     * Draws a drawable at its intrinsic size (at least 1 x 1) into a new bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned as is, not copied, so callers share it with
        // the drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1 and createBitmap rejects sizes below 1, so
        // such a drawable, for example a ColorDrawable, gets a 1 x 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
