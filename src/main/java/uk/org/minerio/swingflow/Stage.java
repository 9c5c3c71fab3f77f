package uk.org.minerio.swingflow;

import fj.data.Option;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Future;

import uk.org.minerio.monitorablefutures.MonitorableExecutorService;

/**
 * One step of a SwingFlow. Stages form a chain through next(); iterating a stage visits it and
 * then every stage after it. A stage waits for its prerequisites to complete before it starts.
 */
public abstract class Stage implements Iterable<Stage> {

    /**
     * Holds each prerequisite once, in the order first added.
     */
    private final List<Stage> prerequisites = new ArrayList<Stage>();

    /**
     * The stage that follows this one, if any.
     */
    public abstract Option<Stage> next();

    /**
     * Starts the stage's task on the executor service; component is the parent for any dialog
     * the task shows.
     */
    public abstract void start(MonitorableExecutorService executorService, Component component);

    /**
     * The future of the last start, or none if the stage has not been started.
     */
    public abstract Option<Future<?>> future();

    /**
     * Adding a stage already listed (by equals) changes nothing.
     */
    public void addPrerequisite(Stage prerequisite) {
        if (!prerequisites.contains(prerequisite)) {
            prerequisites.add(prerequisite);
        }
    }

    /**
     * Returns the list itself, so changes made through it affect this stage.
     */
    List<Stage> prerequisites() {
        return prerequisites;
    }

    abstract String title();

    abstract Rerun rerun();

    /**
     * The messages this stage can show, used to size its row.
     */
    abstract List<?> messages();

    /**
     * Takes the updates offered since the last call and returns the latest state, none while
     * nothing has been reported.
     */
    abstract Option<? extends Progress<?>> poll();

    /**
     * Visits this stage and then each following stage in order.
     */
    public Iterator<Stage> iterator() {
        // Follows next() links one at a time; a chain whose next() leads back to an earlier stage
        // never ends.
        return new Iterator<Stage>() {
            private Option<Stage> current = Option.some(Stage.this);

            public boolean hasNext() {
                return current.isSome();
            }

            public Stage next() {
                if (current.isNone()) {
                    throw new NoSuchElementException();
                }
                Stage result = current.some();
                // Advances before returning, so hasNext already answers for the following stage.
                current = result.next();
                return result;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

}
