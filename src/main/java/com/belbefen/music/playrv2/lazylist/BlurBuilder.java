package com.belbefen.music.playrv2.lazylist;

import android.graphics.Bitmap;

/**
 * Blurs by scaling the image down to an eighth and back up with filtering.
 */
public class BlurBuilder {
    private static final int SCALE = 8;

    public static Bitmap fastblur(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Math.max(1, ...) keeps images under 8 pixels wide or high from scaling to a zero size,
        // which Bitmap rejects. Example: 100 x 60 goes to 12 x 7.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / SCALE), Math.max(1, bitmap.getHeight() / SCALE), true);
        // The result is a new bitmap of the original size.
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }
}
