package com.cytalin.imagetool.listener;

/**
 * onError gets a text message, not an exception.
 */
public interface ITaskCallback {
    /**
     * 成功回调
     */
    void onSuccess();

    /**
     * @param msg 异常信息
     */
    void onError(String msg);
}
