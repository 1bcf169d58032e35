/*
 * A uni-app module that exposes writeImage to JavaScript, off the UI thread. It copies fields from
 * the JSON argument into a RemakeParam, passes them to EmojiTools to draw the text onto the source
 * image, and answers the JavaScript callback exactly once with a JSON-serialized Result, sent from
 * the worker thread.
 */
package com.cytalin.imagetool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cytalin.imagetool.listener.ITaskCallback;
import com.cytalin.imagetool.model.RemakeParam;
import com.cytalin.imagetool.model.Result;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class ImagePlugin extends UniModule {

    //绘制保存图片
    @UniJSMethod(uiThread = false)
    public void writeImage(JSONObject param, final UniJSCallback callback) {
        // getString yields null for a missing key, and that null is passed on as the path.
        String distPath = param.getString("dist");
        String srcPath = param.getString("src");
        final RemakeParam mParam = new RemakeParam();
        mParam.content = param.getString("content");
        // getIntValue yields 0 for a missing key, so fontSize, x, y and h default to 0. The flags
        // are true only for exactly 1: "isGif": 2 gives false, so the file is handled as a still
        // image.
        mParam.fontSize = param.getIntValue("fontSize");
        mParam.isCenter = param.getIntValue("isCenter") == 1;
        mParam.x = param.getIntValue("x");
        mParam.y = param.getIntValue("y");
        mParam.h = param.getIntValue("h");
        mParam.mColor = param.getString("mColor");
        mParam.oColor = param.getString("oColor");
        mParam.isGif = param.getIntValue("isGif") == 1;
        mParam.font = param.getString("font");

        EmojiTools.getInstance().executeRemakePictureTask(srcPath, distPath, mParam, new ITaskCallback() {

            @Override
            public void onSuccess() {
                Result result = new Result();
                result.isOk = true;
                // The log is read when the task ends, so it holds whatever the drawing step left
                // in mParam.log.
                result.log = mParam.log;
                callback.invoke(JSON.toJSONString(result));
            }

            @Override
            public void onError(String error) {
                Result result = new Result();
                result.isOk = false;
                result.log = mParam.log;
                result.error = error;
                callback.invoke(JSON.toJSONString(result));
            }
        });
    }
}
