/*
 * Forwards the download events Aria reports for a task to the matching EmojiTools handler. Both
 * failure callbacks go to taskFail, and the one that carries an exception drops it. setListener
 * has to run before any event arrives, because until then obj is null and every callback throws a
 * NullPointerException.
 */
package com.cytalin.imagetool;

import com.arialyy.aria.core.scheduler.AptNormalTaskListener;
import com.arialyy.aria.core.task.DownloadTask;

/**
 * Written by hand in place of the class that Aria's annotation processor generates from
 * EmojiTools' {@code @Download} handlers: Aria finds it by this name on register() and passes it
 * the EmojiTools object through setListener.
 */
public final class EmojiTools$$DownloadListenerProxy extends AptNormalTaskListener<DownloadTask> {
    private EmojiTools obj;

    @Override
    public void onTaskComplete(DownloadTask task) {
        obj.taskComplete(task);
    }

    @Override
    public void onTaskCancel(DownloadTask task) {
        obj.taskCancel(task);
    }

    @Override
    public void onTaskFail(DownloadTask task) {
        obj.taskFail(task);
    }

    @Override
    public void onTaskFail(DownloadTask task, Exception e) {
        obj.taskFail(task);
    }

    @Override
    public void setListener(Object obj) {
        this.obj = (EmojiTools) obj;
    }
}
