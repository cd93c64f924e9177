package com.zkteco.android.biometric.core.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Stand-in for the reader SDK (see README): turns a reader image into a bitmap. */
public final class ToolUtils {
    private ToolUtils() {}

    /** A grey bitmap of width x height from the image's bytes, one byte a pixel, row by row. */
    public static Bitmap renderCroppedGreyScaleBitmap(byte[] image, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length && i < image.length; i++) {
            int grey = image[i] & 0xFF;
            pixels[i] = Color.rgb(grey, grey, grey);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
