package uk.org.minerio.monitorablefutures;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Runs Monitorables on an ExecutorService.
 */
public final class MonitorableExecutorService {

    private final ExecutorService executorService;

    private MonitorableExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public static MonitorableExecutorService monitorable(ExecutorService executorService) {
        return new MonitorableExecutorService(executorService);
    }

    /**
     * Queues the task on the wrapped service; updates left over from an earlier run of the same
     * Monitorable are dropped first.
     */
    public <T> MonitorableFuture<T> submit(final Monitorable<T> monitorable) {
        // The clear comes before the task is queued, so a task that starts at once cannot lose its
        // first updates to it.
        monitorable.updates.clear();
        MonitorableFuture<T> future = new MonitorableFuture<T>(new Callable<T>() {
            public T call() {
                return monitorable.call(MonitorableExecutorService.this);
            }
        }, monitorable.updates);
        // The future itself is the runnable, so the object returned is the one that runs and can
        // be cancelled.
        executorService.execute(future);
        return future;
    }

}
