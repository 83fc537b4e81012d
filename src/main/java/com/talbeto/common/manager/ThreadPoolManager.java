/*
 * Runs tasks on one shared pool of four threads; further tasks wait in its queue.
 */
package com.talbeto.common.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {
    private static final ExecutorService pool = Executors.newFixedThreadPool(4);

    public static void submit(Runnable task) {
        pool.submit(task);
    }
}
