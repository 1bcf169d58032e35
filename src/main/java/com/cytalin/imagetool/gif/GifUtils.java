/*
 * Draws a caption onto a mutable copy of a bitmap. drawTextToBitmap uses RemakeParam.fontSize as a
 * character count per line to pick a text size and a line length. It splits the content into lines
 * and places them vertically. It then draws an optional outlined pass and, on top of it, a filled
 * pass. params.log is reset on entry and then gathers size and position notes; the result is null
 * for a null bitmap.
 */
package com.cytalin.imagetool.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.cytalin.imagetool.model.RemakeParam;

import java.util.ArrayList;

public class GifUtils {
    /**
     * 文字到bitmap
     */
    public static Bitmap drawTextToBitmap(Bitmap drawableBitmap, RemakeParam params) {
        if (drawableBitmap == null) return null;

        params.log = "";
        String str = params.content;

        int color = Color.parseColor(params.mColor);
        int x = params.x;
        int title_y = params.y;
        int h = params.h;
        // A line of fontSize characters fills 95% of the width: width 400 and fontSize 10 give
        // 380/10 = 38.
        int textSize = (int) (drawableBitmap.getWidth() * 0.95 / params.fontSize);
        int lineLength = str.length();
        // Content just over one line (fontSize+1 to fontSize+3 characters) stays on one line at a
        // smaller size: 12 characters on width 400 give 380/12 = 31.
        if (lineLength < params.fontSize + 4 && lineLength > params.fontSize) {
            textSize = (int) ((drawableBitmap.getWidth() * 0.95) / lineLength);
        } else if (lineLength > params.fontSize * 2) {
            lineLength = params.fontSize + 3;
            textSize = (int) ((drawableBitmap.getWidth() * 0.95) / lineLength);
        } else {
            // Everything else, including fontSize+4 to 2*fontSize characters, wraps at fontSize
            // characters at the base size.
            lineLength = params.fontSize;
        }
        //创建字符串列表
        ArrayList<String> strList = new ArrayList<>();
        // lineLength must be positive or this loop never ends.
        while (str.length() > lineLength) {
            //进行切割，并将被切割的字符串从原字符串删除
            strList.add(str.substring(0, lineLength));
            str = str.substring(lineLength);
        }
        // The remainder, 1 to lineLength characters (none only for empty content), is the last
        // line.
        strList.add(str);
        params.log = params.log + "/fontSize " + textSize;

        Paint paint = new Paint();
        paint.setTextSize(textSize);
        Bitmap.Config bitmapConfig = drawableBitmap.getConfig();
        if (bitmapConfig == null) bitmapConfig = Bitmap.Config.ARGB_8888;
        // Drawing goes onto a mutable copy, so the caller's bitmap is left unchanged; a null
        // config falls back to ARGB_8888.
        drawableBitmap = drawableBitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(drawableBitmap);

        // 测量最后一段文字的边界
        Rect rect = new Rect();
        // The last line's bounds serve as the line height for the whole block; the paint still has
        // the default typeface here.
        paint.getTextBounds(str, 0, str.length(), rect);

        // 在给定高度内垂直居中，否则靠近底部
        if (h > rect.height() * strList.size()) {
            // Centres the block inside height h below y: h 200 with 3 lines of height 30 adds
            // (200-90)/2 = 55.
            title_y += (h - rect.height() * strList.size()) / 2;
        } else {
            if (title_y > drawableBitmap.getHeight() / 2) {
                // If the block does not fit in h and y is in the lower half, the block is pinned
                // near the bottom: height 400 with 3 lines of 30 gives 400-90-20 = 290.
                title_y = drawableBitmap.getHeight() - rect.height() * strList.size() - drawableBitmap.getHeight() / 20;
            }
        }
        // drawText treats title_y as a baseline, so a negative value is moved to 5.
        if (title_y < 0) title_y = 5;
        params.log = params.log + "/xy " + x + ":" + title_y + ":" + drawableBitmap.getHeight() + ":" + strList.size();

        //描边
        if (params.oColor != null && !"".equals(params.oColor)) {
            paint.setColor(Color.parseColor(params.oColor));
            int oX = x;
            int oY = title_y;
            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            Typeface typeface = Typeface.createFromFile(params.font);
            paint.setTypeface(typeface);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // 这里控制文字粗细
            paint.setStrokeWidth(1);
            for (String string : strList) {
                if (params.isCenter) {
                    // Centring overwrites rect, so each line then advances by its own height
                    // instead of the last line's height.
                    paint.getTextBounds(string, 0, string.length(), rect);
                    oX = (drawableBitmap.getWidth() - rect.width()) / 2;
                }
                canvas.drawText(string, oX, oY, paint);
                oY += rect.height();
            }
        }

        //抗锯齿
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setColor(color);
        Typeface typeface = Typeface.createFromFile(params.font);
        paint.setTypeface(typeface);
        for (String string : strList) {
            if (params.isCenter) {
                paint.getTextBounds(string, 0, string.length(), rect);
                x = (drawableBitmap.getWidth() - rect.width()) / 2;
            }
            canvas.drawText(string, x, title_y, paint);
            // This uses the same advance rule as the outline loop, so the two passes stay aligned
            // line by line.
            title_y += rect.height();
        }
        return drawableBitmap;
    }
}
