/*
 * Exposes two uni-app JavaScript methods that share content to WeChat through its OpenSDK. Each
 * method reads its options from a JSON object and wraps an emoji file or a video file in a
 * WXMediaMessage. It adds an optional summary and a 150×150 PNG thumbnail, tags the request with a
 * timestamped transaction id, and sends it through an IWXAPI built from the given app id. The
 * boolean returned by sendReq is passed straight to the JavaScript callback.
 */
package com.cytalin.wxshare;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXVideoFileObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;

public class SendToWXPlugin extends UniModule {
    /**
     * Thumbnails are scaled to this square, so aspect ratio is not kept.
     */
    private final static int THUMB_SIZE=150;
    @UniJSMethod(uiThread = false)  // 调用时是否需要UI线程
    public void sendEmojiObject(JSONObject options,UniJSCallback uniJSCallback){
        WXEmojiObject emoji=new WXEmojiObject();
        String shareImg=options.getString("shareImg");
        String APP_ID=options.getString("APP_ID");
        Integer scene=options.getInteger("scene");
        String thumb=options.getString("thumb");
        String summary=options.getString("summary");
        emoji.emojiPath = shareImg;
        WXMediaMessage msg=new WXMediaMessage(emoji);
        msg.title = "";
        msg.description = "";
        if (summary != null && summary.length() > 0) {
            msg.description = summary;
        }
        if (thumb != null && thumb.length() > 0) {
            // The scaled copy is recycled inside bmpToByteArray once its PNG bytes are taken.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(thumb),THUMB_SIZE, THUMB_SIZE, true);
            msg.thumbData = bmpToByteArray(thumbBmp, true);
        }
        emoji.checkArgs();
        SendMessageToWX.Req req=new SendMessageToWX.Req();
        req.transaction=buildTransaction("emoji");
        req.message=msg;
        // Only the timeline scene is kept; any other value, including favourites, becomes a
        // chat-session share.
        req.scene=scene==SendMessageToWX.Req.WXSceneTimeline?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
        IWXAPI api= WXAPIFactory.createWXAPI(mWXSDKInstance.getContext(),APP_ID,false);
        boolean state=api.sendReq(req);
        uniJSCallback.invoke(state);
    }
    @UniJSMethod(uiThread = false)  // 调用时是否需要UI线程
    public void sendVideoObject(JSONObject options, UniJSCallback uniJSCallback){
        WXVideoFileObject video=new WXVideoFileObject();
        String media=options.getString("media");
        String APP_ID=options.getString("APP_ID");
        Integer scene=options.getInteger("scene");
        String thumb=options.getString("thumb");
        String summary=options.getString("summary");
        video.filePath=media;
        WXMediaMessage msg= new WXMediaMessage(video);
        msg.title = "emoji";
        msg.description = "";
        if (summary != null && summary.length() > 0) {
            msg.description = summary;
        }
        if (thumb != null && thumb.length() > 0) {
            Bitmap thumbBmp = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(thumb),THUMB_SIZE, THUMB_SIZE, true);
            msg.thumbData = bmpToByteArray(thumbBmp, true);
        }
        SendMessageToWX.Req req=new SendMessageToWX.Req();
        req.transaction=buildTransaction("emoji");
        req.message=msg;
        req.scene=scene==SendMessageToWX.Req.WXSceneTimeline?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
        IWXAPI api= WXAPIFactory.createWXAPI(mWXSDKInstance.getContext(),APP_ID,false);
        boolean state=api.sendReq(req);
        uniJSCallback.invoke(state);
    }
    //请求的唯一标识
    private String buildTransaction(final String type) {
        // The id is the type followed by epoch milliseconds, so two calls in the same millisecond
        // get the same id.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    public byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            // Recycling happens only after compress has written every byte, so the returned array
            // is unaffected.
            bitmap.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
