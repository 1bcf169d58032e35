/*
 * Keeps one lazily created ThreadPoolProxy for the whole process, and EmojiTools runs all its
 * background work on it. getThreadPool is synchronized, so concurrent first calls share one proxy.
 * The proxy builds its ThreadPoolExecutor only on the first execute.
 */
package com.cytalin.imagetool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadManager {

    private static final ThreadManager instance = new ThreadManager();

    public static ThreadManager getInstance() {
        return instance;
    }

    private ThreadManager() {
    }

    private ThreadPoolProxy mPoolProxy;

    public synchronized ThreadPoolProxy getThreadPool() {
        if (mPoolProxy == null) {
            // Keep-alive is 1000 * 60 = 60000 ms, so an idle worker thread ends after 60 seconds.
            mPoolProxy = new ThreadPoolProxy(0, Integer.MAX_VALUE, 1000 * 60);
        }
        return mPoolProxy;
    }

    public static class ThreadPoolProxy {

        private ThreadPoolExecutor pool;

        private int corePoolSize;// 核心线程数
        private int maximumPoolSize;// 最大线程数
        private long keepAliveTime;// 保持时间(休息时间)

        public ThreadPoolProxy(int corePoolSize, int maximumPoolSize, long keepAliveTime) {
            super();
            this.corePoolSize = corePoolSize;
            this.maximumPoolSize = maximumPoolSize;
            this.keepAliveTime = keepAliveTime;
        }

        /**
         * 执行任务
         */
        public void execute(Runnable r) {
            // Until the first task arrives there is no executor, so cancel does nothing before
            // then.
            if (pool == null) {
                // LinkedBlockingQueue：无界队列
                LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(
                        Integer.MAX_VALUE);
                pool = new ThreadPoolExecutor(
                        corePoolSize,// 核心线程数
                        maximumPoolSize,// 最大线程数
                        keepAliveTime,// 休息时间
                        TimeUnit.MILLISECONDS,
                        workQueue);// 线程任务队列
            }
            pool.execute(r);
        }

        /**
         * 从线程池中移除任务
         */
        public void cancel(Runnable r) {
            if (pool != null) {
                // remove only takes out a task still waiting in the queue; a task already running
                // is not stopped.
                pool.remove(r);
            }
        }

    }
}
