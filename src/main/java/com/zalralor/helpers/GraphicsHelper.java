/*
 * Blurs a region of a bitmap in plain Java. It scales the source, copies the region's pixels, and
 * averages each pixel with its neighbours channel by channel.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.graphics.Bitmap;

public class GraphicsHelper {

    /**
     * Cuts the width x height area at (x, y) out of the bitmap, scaled to cover it, and box-blurs
     * it with the given radius.
     */
    public static Bitmap blur(Context context, Bitmap source, int radius, int width, int height, int x, int y) {
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        int left = Math.max(0, x);
        int top = Math.max(0, y);
        // Scaling to (w + left) × (h + top) makes the area at (left, top) fit inside the result,
        // so getPixels never reads past its edges. A width of 0 has already been raised to 1.
        Bitmap scaled = Bitmap.createScaledBitmap(source, w + left, h + top, true);
        int[] pixels = new int[w * h];
        scaled.getPixels(pixels, 0, w, left, top, w, h);
        int[] out = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = -radius; dy <= radius; dy++) {
                    // Neighbours past an edge are clamped to the edge pixel. At col 0 with radius
                    // 1, dx = -1 reads col 0 again, so n is always (2 × radius + 1)², which is 9
                    // here.
                    int yy = Math.min(h - 1, Math.max(0, row + dy));
                    for (int dx = -radius; dx <= radius; dx++) {
                        int p = pixels[yy * w + Math.min(w - 1, Math.max(0, col + dx))];
                        a += p >>> 24;
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                        n++;
                    }
                }
                out[row * w + col] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }
}
