package uk.org.minerio.swingflow;

import fj.F;
import fj.data.Option;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

import uk.org.minerio.monitorablefutures.Monitorable;
import uk.org.minerio.monitorablefutures.MonitorableExecutorService;
import uk.org.minerio.monitorablefutures.MonitorableFuture;

/**
 * A stage whose task reports Progress values whose brief is one of the given messages.
 */
public final class TypedStage<T> extends Stage {

    private final Rerun rerun;
    private final String title;
    private final F<Component, Monitorable<Progress<T>>> monitorable;
    private final List<T> messages;
    private final T error;
    private final Option<Stage> next;
    /**
     * Volatile because future() reads it without the lock start() and poll() use.
     */
    private volatile Option<MonitorableFuture<Progress<T>>> future = Option.none();
    /**
     * Guarded by this object's lock.
     */
    private Option<Progress<T>> progress = Option.none();

    private TypedStage(Rerun rerun, String title, F<Component, Monitorable<Progress<T>>> monitorable, List<T> messages, T error, Option<Stage> next) {
        this.rerun = rerun;
        this.title = title;
        this.monitorable = monitorable;
        this.messages = messages;
        this.error = error;
        this.next = next;
    }

    /**
     * @param rerun whether the user may run the stage again after it fails
     * @param title the stage's name in the flow's view
     * @param monitorable makes the task, given the parent component for its dialogs
     * @param messages every brief the task can report
     * @param error the brief shown when the task throws or is cancelled
     * @param next the stage after this one
     */
    public static <T> TypedStage<T> stage(Rerun rerun, String title, F<Component, Monitorable<Progress<T>>> monitorable, List<T> messages, T error, Option<Stage> next) {
        return new TypedStage<T>(rerun, title, monitorable, messages, error, next);
    }

    @Override
    public Option<Stage> next() {
        return next;
    }

    @Override
    public void start(MonitorableExecutorService executorService, Component component) {
        // Clears the previous run's state under the lock poll() holds.
        synchronized (this) {
            progress = Option.none();
        }
        future = Option.some(executorService.submit(monitorable.f(component)));
    }

    @Override
    public Option<Future<?>> future() {
        for (MonitorableFuture<Progress<T>> f : future) {
            return Option.<Future<?>>some(f);
        }
        return Option.none();
    }

    @Override
    String title() {
        return title;
    }

    @Override
    Rerun rerun() {
        return rerun;
    }

    @Override
    List<?> messages() {
        return messages;
    }

    @Override
    synchronized Option<? extends Progress<?>> poll() {
        for (MonitorableFuture<Progress<T>> f : future) {
            // isDone is read before draining so no update offered before the end is missed.
            boolean done = f.isDone();
            for (Progress<T> update : f.drainUpdates()) {
                // Only the last update drained is kept.
                progress = Option.some(update);
            }
            if (done) {
                progress = Option.some(result(f));
            }
        }
        return progress;
    }

    /**
     * Maps the outcome to a final state: a null result is a full-bar failure with no detail;
     * cancellation or interruption is an empty-bar failure with detail "Cancelled"; a thrown
     * exception is logged and becomes a full-bar failure showing its message.
     */
    private Progress<T> result(MonitorableFuture<Progress<T>> f) {
        try {
            Progress<T> result = f.get();
            return result == null ? Progress._Failed(100, 100, error, "") : result;
        } catch (CancellationException e) {
            return Progress._Failed(0, 100, error, "Cancelled");
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared when it threw.
            Thread.currentThread().interrupt();
            return Progress._Failed(0, 100, error, "Cancelled");
        } catch (ExecutionException e) {
            Logger.getLogger(getClass()).error(title, e.getCause());
            // A cause without a message shows as "null".
            return Progress._Failed(100, 100, error, String.valueOf(e.getCause().getMessage()));
        }
    }

}
