/*
 * Stand-in for androidndkgif's GifDecoder, a native library that no registry serves. It decodes
 * through animated-gif-lib, which builds each frame up from the frames before it as the GIF says.
 */
package com.waynejo.androidndkgif;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDecoder {
    public GifImageIterator loadUsingIterator(String filePath) throws IOException {
        com.madgag.gif.fmsware.GifDecoder decoder = new com.madgag.gif.fmsware.GifDecoder();
        try (InputStream in = new FileInputStream(filePath)) {
            if (decoder.read(in) != com.madgag.gif.fmsware.GifDecoder.STATUS_OK) {
                throw new IOException("not a readable GIF: " + filePath);
            }
        }
        return new GifImageIterator(decoder);
    }
}
