/*
 * A process-wide helper that runs two kinds of background work on the shared pool from
 * ThreadManager and reports each result through an ITaskCallback. The first kind downloads a URL
 * to a file through Aria, and the second draws text onto an image or onto every GIF frame with
 * GifUtils and writes the result to a file. init must run first: it keeps the context weakly,
 * starts Aria and registers this object so Aria's task events reach the annotated handlers at the
 * end. Download callbacks wait in a shared map keyed by Aria task id until one of those handlers
 * finds the task, reports the outcome and removes the entry.
 */
package com.cytalin.imagetool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.arialyy.annotations.Download;
import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.task.DownloadTask;
import com.arialyy.aria.util.FileUtil;
import com.cytalin.imagetool.gif.GifUtils;
import com.cytalin.imagetool.listener.ITaskCallback;
import com.cytalin.imagetool.model.RemakeParam;
import com.waynejo.androidndkgif.GifDecoder;
import com.waynejo.androidndkgif.GifEncoder;
import com.waynejo.androidndkgif.GifImage;
import com.waynejo.androidndkgif.GifImageIterator;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EmojiTools {
    private static final String TAG = "EmojiTools";
    /**
     * Stays null until init runs, so getContext and destroy need init first; after destroy, or
     * once the context is collected, getContext returns null.
     */
    private WeakReference<Context> mContext;
    /**
     * Holds one entry per download started by executeSaveFileTask; an entry is removed only when
     * its task completes, is cancelled or fails, or when destroy empties the map.
     */
    private final Map<Long, ITaskCallback> callbacks = Collections.synchronizedMap(new HashMap<Long, ITaskCallback>());

    public Context getContext() {
        return mContext.get();
    }

    private EmojiTools() {

    }

    /**
     * The nested class loads on the first getInstance call, so the instance is built lazily, and
     * JVM class initialization makes concurrent first calls get the same object.
     */
    private static class Holder {
        private static final EmojiTools INSTANCE = new EmojiTools();
    }

    public static final EmojiTools getInstance() {
        return Holder.INSTANCE;
    }

    public void init(Context context) {
        mContext = new WeakReference<>(context);
        // register is what routes Aria's task events to the @Download methods below; without it no
        // download callback would ever fire.
        Aria.init(mContext.get());
        Aria.download(this)
                //注册到任务
                .register();
    }

    public void destroy() {
        mContext.clear();
        callbacks.clear();
        Aria.download(this).unRegister();
    }

    /**
     * Returns at once; the callback runs later from one of the annotated handlers, not from this
     * method.
     */
    public void executeSaveFileTask(final String url, final String path, final ITaskCallback callback) {
        ThreadManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The id returned by create() is the key the handlers below use, via the download
                // entity's id, to find and then drop this callback; the map stays locked until it is
                // stored, so a handler that runs sooner waits for it.
                synchronized (callbacks) {
                    long taskId = Aria.download(this)
                            .load(url)     //读取下载地址
                            .setFilePath(path) //设置文件保存的完整路径
                            .resetState()      //重置任务防止已经下载列表还存在
                            .create();         //启动下载
                    callbacks.put(taskId, callback);
                }
            }
        });
    }

    /**
     * Chooses the GIF or still-image path from param.isGif; both run on a pool thread and report
     * through the callback there.
     */
    public void executeRemakePictureTask(final String sourcePath, final String destPath, final RemakeParam param, final ITaskCallback callback) {
        ThreadManager.getInstance().getThreadPool().execute(() -> {
            if (param.isGif) {
                innerRemakeGif(sourcePath, destPath, param, callback);
            } else {
                innerRemakeBitmap(sourcePath, destPath, param, callback);
            }
        });
    }

    private void innerRemakeBitmap(String sourcePath, String destPath, final RemakeParam param, final ITaskCallback callback) {
        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            Log.e(TAG, "sourcePath not exists");
            if (callback != null) {
                callback.onError("sourcePath not exists");
            }
            return;
        }
        try {
            // Deleting and then creating the file means no bytes from an earlier output remain
            // after the new image is written.
            FileUtil.deleteFile(destPath);
            FileUtil.createFile(destPath);
            Bitmap bitmap = GifUtils.drawTextToBitmap(BitmapFactory.decodeFile(sourcePath), param);
            try (FileOutputStream out = new FileOutputStream(destPath)) {
                // Output is always JPEG at quality 80, whatever format the source had.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
            }
            // Reached only after try-with-resources has closed the stream; an exception from
            // decoding, drawing or compressing goes to onError instead.
            callback.onSuccess();
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e.getMessage());
            }
            e.printStackTrace();
        }
    }

    /**
     * Frames are read and written one at a time. The encoder takes its size from the first
     * non-null frame, and each later frame is redrawn with the text and keeps its own delay.
     */
    private void innerRemakeGif(String sourcePath, String destPath, final RemakeParam param, final ITaskCallback callback) {

        try {
            GifEncoder encoder = new GifEncoder();
            boolean hasInited = false;
            GifImageIterator iterator = new GifDecoder().loadUsingIterator(sourcePath);
            while (iterator.hasNext()) {
                GifImage gif = iterator.next();
                // Skipped frames are neither encoded nor used to size the encoder.
                if (gif == null) {
                    continue;
                }
                if (!hasInited) {
                    encoder.init(gif.bitmap.getWidth(), gif.bitmap.getHeight(), destPath, GifEncoder.EncodingType.ENCODING_TYPE_STABLE_HIGH_MEMORY);
                    hasInited = true;
                }
                encoder.encodeFrame(GifUtils.drawTextToBitmap(gif.bitmap, param), gif.delayMs);
            }
            // The iterator and the encoder are both closed before onSuccess, so the encoder has
            // finished with the output file when the caller is told.
            iterator.close();
            encoder.close();
            callback.onSuccess();
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e.getMessage());
            }
            e.printStackTrace();
        }
    }

    /**
     * 任务完成
     */
    @Download.onTaskComplete
    void taskComplete(DownloadTask task) {
        if (null == task) {
            return;
        }
        // Only downloads started through executeSaveFileTask have an entry; events for any other
        // Aria task find null and are ignored. Removing the entry after the call keeps each
        // callback from firing more than once.
        ITaskCallback callback = callbacks.get(task.getDownloadEntity().getId());
        if (callback != null) {
            callback.onSuccess();
            callbacks.remove(task.getDownloadEntity().getId());
        }
    }

    /**
     * A cancelled download reports the fixed message "cancel" and drops its entry.
     */
    @Download.onTaskCancel
    void taskCancel(DownloadTask task) {
        if (null == task) {
            return;
        }
        ITaskCallback callback = callbacks.get(task.getDownloadEntity().getId());
        if (callback != null) {
            callback.onError("cancel");
            callbacks.remove(task.getDownloadEntity().getId());
        }
    }

    /**
     * A failed download reports the fixed message "fail" and drops its entry.
     */
    @Download.onTaskFail
    void taskFail(DownloadTask task) {
        if (null == task) {
            return;
        }
        ITaskCallback callback = callbacks.get(task.getDownloadEntity().getId());
        if (callback != null) {
            callback.onError("fail");
            callbacks.remove(task.getDownloadEntity().getId());
        }
    }

}
