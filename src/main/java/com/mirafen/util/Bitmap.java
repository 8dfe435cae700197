package com.mirafen.util;

import java.awt.image.BufferedImage;

/**
 * A device independent bitmap: its size and its pixels as ARGB values, row by row from the top,
 * from which cursors and icons are made.
 */
public class Bitmap {
    private final int width;
    private final int height;
    private final int[] pixels;

    public Bitmap(int width, int height, int[] argb) {
        if (argb.length < width * height)
            throw new IllegalArgumentException("pixels " + argb.length + " < " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = argb;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    public BufferedImage toImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        return image;
    }
}
