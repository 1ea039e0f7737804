// Stand-in for the scanner SDK's thread helper, which can't be had.
package com.momo.xscan.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {

    private static final Map<Integer, ExecutorService> sExecutors = new ConcurrentHashMap<>();

    /**
     * Runs the task in the background; tasks of one type run one after another on that type's
     * own thread.
     */
    public static void execute(int type, Runnable runnable) {
        ExecutorService executor = sExecutors.get(type);
        if (executor == null) {
            synchronized (sExecutors) {
                executor = sExecutors.get(type);
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                    sExecutors.put(type, executor);
                }
            }
        }
        executor.execute(runnable);
    }
}
