package uk.org.minerio.monitorablefutures;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The pending result of a Monitorable, plus the intermediate values it has offered so far.
 */
public final class MonitorableFuture<T> extends FutureTask<T> {

    private final BlockingQueue<T> updates;

    MonitorableFuture(Callable<T> callable, BlockingQueue<T> updates) {
        super(callable);
        // This is the Monitorable's own queue, not a copy: the task offers to it and drainUpdates
        // takes from it.
        this.updates = updates;
    }

    /**
     * Removes and returns the intermediate values offered since the last call, oldest first.
     */
    public List<T> drainUpdates() {
        List<T> result = new ArrayList<T>();
        // drainTo never blocks; with nothing new the list comes back empty.
        updates.drainTo(result);
        return result;
    }

}
