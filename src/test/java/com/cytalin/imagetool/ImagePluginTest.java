/*
 * Tests the ImagePlugin module's writeImage through UniRuntime.call. writeImage sends fixed
 * drawing options with a chosen source, destination, caption and GIF flag, then parses the JSON
 * string the callback returns. picture writes a one-colour PNG source, and dark and darkPixels
 * count near-black pixels, so a test can tell where the black caption landed. The GIF test builds
 * a three-frame source with animated-gif-lib and reads the result back with its decoder.
 */
package com.cytalin.imagetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import cn.lannolin.soemoji.UniRuntime;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.madgag.gif.fmsware.AnimatedGifEncoder;
import com.madgag.gif.fmsware.GifDecoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImagePluginTest {
    /**
     * Absolute path of a font file on the host, sent as the font option.
     */
    private static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JSONObject writeImage(String src, String dist, String content, int isGif) throws Exception {
        JSONObject options = new JSONObject();
        options.put("src", src);
        options.put("dist", dist);
        options.put("content", content);
        options.put("fontSize", 5);
        options.put("x", 10);
        options.put("y", 80);
        options.put("h", 0);
        options.put("mColor", "#000000");
        options.put("isGif", isGif);
        options.put("font", FONT);
        // The cast assumes the callback data is a JSON string; the tests read isOk, log and error
        // from it.
        return JSON.parseObject((String) UniRuntime.call("ImagePlugin", "writeImage", options.toJSONString()));
    }

    /** Saves a picture of one colour as a PNG in folder; the WeChat tests share it. */
    public static String picture(TemporaryFolder folder, int color) throws Exception {
        // 400 by 300 pixels erased to one colour, so any dark pixel in an output comes from
        // drawing.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Counts the dark pixels among colours given as ARGB. */
    private static int dark(int[] pixels) {
        int count = 0;
        for (int c : pixels) {
            // A pixel counts as dark when red + green + blue is below 200 of a possible 765. Black
            // (0) counts; white (765) and the GIF colours 0xFFFF80 and 0x80FFFF (638 each) do not.
            if (Color.red(c) + Color.green(c) + Color.blue(c) < 200) {
                count++;
            }
        }
        return count;
    }

    /** Counts the dark pixels in rows [from, to). */
    private static int darkPixels(Bitmap bitmap, int from, int to) {
        // One int per pixel of the row band: 400 wide and rows 0 to 85 need 34,000.
        int[] pixels = new int[bitmap.getWidth() * (to - from)];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, from, bitmap.getWidth(), to - from);
        return dark(pixels);
    }

    @Test
    public void captionIsDrawnOntoThePictureAndSavedAsJpeg() throws Exception {
        String dist = new File(folder.getRoot(), "out.jpg").getPath();
        JSONObject result = writeImage(picture(folder, Color.WHITE), dist, "HELLO", 0);

        assertTrue(result.getBooleanValue("isOk"));
        // Pins the start of the log for these options; this prefix ends in 1, where the next test
        // expects the log to end in 2.
        assertTrue(result.getString("log"), result.getString("log").startsWith("/fontSize 76/xy 10:80:300:1"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // decodeFile fills outMimeType, so the check reads the encoded format rather than trusting
        // the .jpg name.
        BitmapFactory.decodeFile(dist, bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        Bitmap out = BitmapFactory.decodeFile(dist);
        // With y = 80 in the options, the one-row caption's dark pixels sit in rows 0 to 84, and
        // rows 100 to 299 stay white.
        assertTrue(darkPixels(out, 0, 85) > 1000);
        assertEquals(0, darkPixels(out, 100, 300));
    }

    @Test
    public void captionTwoLinesLongLandsOnTwoRows() throws Exception {
        String dist = new File(folder.getRoot(), "out.jpg").getPath();
        JSONObject result = writeImage(picture(folder, Color.WHITE), dist, "ABCDEFGHIJ", 0);

        assertTrue(result.getString("log").endsWith(":2"));
        Bitmap out = BitmapFactory.decodeFile(dist);
        assertTrue(darkPixels(out, 0, 85) > 1000);
        // Dark pixels below row 85 show that the ten-letter caption spilled onto a second row.
        assertTrue(darkPixels(out, 85, 300) > 1000);
    }

    @Test
    public void missingSourceIsReported() throws Exception {
        JSONObject result = writeImage(new File(folder.getRoot(), "none.png").getPath(),
                new File(folder.getRoot(), "out.jpg").getPath(), "HELLO", 0);

        assertFalse(result.getBooleanValue("isOk"));
        assertEquals("sourcePath not exists", result.getString("error"));
    }

    @Test
    public void everyFrameOfAGifIsCaptionedAndKeepsItsDelay() throws Exception {
        File src = folder.newFile("in.gif");
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(src.getPath());
        // All three colours score 638 or more in dark, so every dark pixel counted in an output
        // frame comes from the caption.
        int[] colours = {0xFFFFFF, 0xFFFF80, 0x80FFFF};
        for (int i = 0; i < 3; i++) {
            BufferedImage frame = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 150; y++) {
                for (int x = 0; x < 200; x++) {
                    frame.setRGB(x, y, colours[i]);
                }
            }
            // Each frame gets its own delay (100, 200 and 300 ms), so the check below can tell
            // whether the output kept each frame's delay.
            encoder.setDelay(100 * (i + 1));
            encoder.addFrame(frame);
        }
        encoder.finish();
        String dist = new File(folder.getRoot(), "out.gif").getPath();

        assertTrue(writeImage(src.getPath(), dist, "HELLO", 1).getBooleanValue("isOk"));
        GifDecoder out = new GifDecoder();
        assertEquals(GifDecoder.STATUS_OK, out.read(dist));
        assertEquals(3, out.getFrameCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(100 * (i + 1), out.getDelay(i));
            // More than 200 of a frame's 30,000 pixels must be dark, which means the caption is on
            // every frame and not only the first.
            assertTrue("frame " + i, dark(out.getFrame(i).getRGB(0, 0, 200, 150, null, 0, 200)) > 200);
        }
    }
}
