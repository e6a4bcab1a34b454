/*
 * Provides one process-wide pool for low-priority background work; every caller of the static
 * getter shares the same executor, queue and thread counter. Threads are named with a rising
 * counter and run at minimum priority.
 */
package com.telnero.ecard.framework.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MonthViewExecutor {

    private static final ThreadFactory threadFactory = new ThreadFactory() {

        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(final Runnable r) {
            Thread thread = new Thread(r, "MonthView"+" #"
                    + threadCounter.getAndIncrement());
            thread.setPriority(Thread.MIN_PRIORITY);

            return thread;
        }
    };

    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(3);

    /**
     * Extra threads start only once the queue is full. With one busy core thread, tasks two to
     * four wait in the queue, tasks five and six get new threads, and a seventh evicts the oldest
     * waiting task. Zero keep-alive lets idle extra threads end at once.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 3, 0,
            TimeUnit.MILLISECONDS, workQueue, threadFactory,
            new ThreadPoolExecutor.DiscardOldestPolicy());

    public static ThreadPoolExecutor getExecutor(){
        return executor;
    }

}
