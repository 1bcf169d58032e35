/*
 * Mutable caption settings for drawTextToBitmap, which also writes its trace into log.
 */
package com.cytalin.imagetool.model;

public class RemakeParam {
    public String lineWidth;// 行宽
    public int x;
    public int y;
    public int h;
    public String mColor;
    public String oColor;
    public int fontSize;
    public boolean isCenter;
    public String font;
    public String content;
    public boolean isGif;

    public String log;
}
