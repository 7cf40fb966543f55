/* Stand-in for the host platform's thread life-cycle manager: nothing to track, returns its argument. */
package kd.bos.thread;

import java.util.concurrent.ExecutorService;

public class ThreadLifeCycleManager {
    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        return executor;
    }

    public static Runnable wrapRunnable(Runnable runnable) {
        return runnable;
    }
}
