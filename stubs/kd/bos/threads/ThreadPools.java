/*
 * Stand-in for the platform's thread pools: named threads that carry the caller's request context.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;

public class ThreadPools {
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext context = RequestContext.get();
        ExecutorService pool = newExecutorService(name, 1);
        pool.execute(() -> {
            RequestContextCreator.restoreForThreadPool(context);
            task.run();
        });
        pool.shutdown();
    }

    public static ExecutorService newExecutorService(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        return Executors.newFixedThreadPool(size, r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }
}
