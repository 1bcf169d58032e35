/*
 * Stand-in for androidndkgif's GifEncoder, a native library that no registry serves. It writes an
 * animated GIF through animated-gif-lib, each frame with its own delay.
 */
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.image.BufferedImage;
import java.io.IOException;

public class GifEncoder {
    public enum EncodingType {
        ENCODING_TYPE_STABLE_HIGH_MEMORY
    }

    private final AnimatedGifEncoder encoder = new AnimatedGifEncoder();
    private int width;
    private int height;

    /**
     * encodingType is ignored here, whereas the library selects its encoding method by it.
     */
    public void init(int width, int height, String path, EncodingType encodingType) throws IOException {
        if (!encoder.start(path)) {
            throw new IOException("cannot write " + path);
        }
        this.width = width;
        this.height = height;
        encoder.setSize(width, height);
        encoder.setRepeat(0);
    }

    public void encodeFrame(Bitmap bitmap, int delayMs) throws IOException {
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        frame.setRGB(0, 0, width, height, pixels, 0, width);
        encoder.setDelay(delayMs);
        if (!encoder.addFrame(frame)) {
            throw new IOException("cannot write a frame");
        }
    }

    public void close() throws IOException {
        if (!encoder.finish()) {
            throw new IOException("cannot finish the GIF");
        }
    }
}
