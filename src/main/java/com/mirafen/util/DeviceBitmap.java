package com.mirafen.util;

/**
 * A device independent bitmap under the name the drawing client takes for cursors and icons.
 */
public class DeviceBitmap extends Bitmap {

    public DeviceBitmap(int width, int height, int[] argb) {
        super(width, height, argb);
    }
}
