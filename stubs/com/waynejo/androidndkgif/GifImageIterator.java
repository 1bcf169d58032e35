/*
 * Stand-in for androidndkgif's GifImageIterator: hands out the frames that GifDecoder decoded, each
 * as a whole Bitmap with its delay.
 */
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;

public class GifImageIterator {
    private final com.madgag.gif.fmsware.GifDecoder decoder;
    private int index;

    GifImageIterator(com.madgag.gif.fmsware.GifDecoder decoder) {
        this.decoder = decoder;
    }

    public boolean hasNext() {
        return index < decoder.getFrameCount();
    }

    public GifImage next() {
        BufferedImage frame = decoder.getFrame(index);
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = frame.getRGB(0, 0, width, height, null, 0, width);
        return new GifImage(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888),
                decoder.getDelay(index++));
    }

    public void close() {
        // The frames live in the decoder on the Java heap: nothing native to free.
    }
}
