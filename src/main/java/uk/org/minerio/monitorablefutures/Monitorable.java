package uk.org.minerio.monitorablefutures;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A task that reports its progress while it runs: call offers intermediate values to updates, and
 * its return value is the final one. Run it through a MonitorableExecutorService to get a
 * MonitorableFuture that hands on both.
 */
public abstract class Monitorable<T> {

    /**
     * Intermediate values, taken by whoever watches the task's MonitorableFuture.
     */
    protected final BlockingQueue<T> updates = new LinkedBlockingQueue<T>();

    /**
     * Does the work on a thread of the executor service; an interrupt asks it to stop.
     */
    public abstract T call(MonitorableExecutorService executorService);

}
