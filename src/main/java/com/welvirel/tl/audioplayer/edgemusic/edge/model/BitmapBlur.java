/*
 * blur resizes the source by scale, copies the result into a mutable ARGB_8888 bitmap and, when
 * radius is at least 1, runs blurRows twice over its pixel array. The first pass blurs rows into a
 * second array laid out transposed. The second pass gets the dimensions swapped, so it blurs the
 * original columns and transposes back, leaving the pixels in row order for setPixels.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.model;

import android.graphics.Bitmap;

/**
 * Blurs images in plain Java: the image is scaled down, then box-blurred along its rows and then
 * its columns.
 */
public class BitmapBlur {

    /**
     * A new image, scale times the size of the source (at least 1x1), each pixel the mean of those
     * within radius of it, rows then columns; edge pixels repeat past the border.
     */
    public static Bitmap blur(Bitmap source, float scale, int radius) {
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        // The copy is mutable, which setPixels needs, so the source bitmap is never written.
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true)
                .copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int[] pixels = new int[width * height];
        int[] turned = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        blurRows(pixels, turned, width, height, radius);
        // With width and height swapped, this pass walks the columns of the original image.
        blurRows(turned, pixels, height, width, radius);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** Blurs each row of in (width by height) into out, turned: out holds height by width. */
    private static void blurRows(int[] in, int[] out, int width, int height, int radius) {
        int count = 2 * radius + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                // Clamped indices fill the first window: with radius 2 at x = 0, the sum holds
                // pixel 0 three times plus pixels 1 and 2.
                int p = in[row + Math.min(Math.max(i, 0), width - 1)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                out[x * height + y] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
                // Slides the window one step. The pixel at x + radius + 1 enters and the one at x
                // - radius leaves, both clamped to the row's ends.
                int next = in[row + Math.min(x + radius + 1, width - 1)];
                int last = in[row + Math.max(x - radius, 0)];
                a += (next >>> 24) - (last >>> 24);
                r += ((next >> 16) & 0xff) - ((last >> 16) & 0xff);
                g += ((next >> 8) & 0xff) - ((last >> 8) & 0xff);
                b += (next & 0xff) - (last & 0xff);
            }
        }
    }
}
