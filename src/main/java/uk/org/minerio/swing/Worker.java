package uk.org.minerio.swing;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * This is an event-dispatch-thread-aware Worker pattern. Similar to a
 * SwingWorker, however this wrapping does limit the method set to those used
 * elsewhere through the system. doInBackground is run, and
 * then the afterDone method is called on the event dispatch thread.
 */
public abstract class Worker
{
    /**
     * A single SwingWorker backs each Worker. SwingWorker runs only once, so calling execute again
     * does not repeat the work.
     */
    SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
        @Override
        protected Void doInBackground() throws Exception
        {
            Worker.this.doInBackground();
            // Void has no instances, so null is the only possible value.
            return null; // A Void cannot be returned
        }

        /**
         * Runs after the background work has completed, on the Event
         * Dispatch Thread.
         */
        @Override
        public final void done()
        {
            try
            {
                // get rethrows any background failure. That failure is wrapped and thrown on the
                // EDT, so afterDone is skipped. On cancellation, cancelled runs and afterDone
                // still runs.
                this.get();
            }
            catch (final InterruptedException e)
            {
                throw new RuntimeException(e);
            }
            catch (final ExecutionException e)
            {
                throw new RuntimeException(e);
            }
            catch (final CancellationException e)
            {
                cancelled();
            }
            afterDone();
        }
    };

    /**
     * By default, cancellation is only logged, at error level.
     */
    protected void cancelled()
    {
        Logger.getLogger(getClass()).error(toString() + " cancelled");
    }

    /**
     * The required background work. Once doInBackground method has completed,
     * control is returned to the EDT and afterDone.
     *
     * @throws Exception
     */
    protected abstract void doInBackground() throws Exception;

    // Default is to do Nothing after the doInBackground has carried out
    // its work.
    protected void afterDone()
    {
        return;
    }

    /**
     * Get the wrapping guts going.
     */
    public final void execute()
    {
        worker.execute();
    }

    public final boolean isDone()
    {
        return worker.isDone();
    }

    public final void cancel(final boolean interrupt)
    {
        // interrupt is passed to SwingWorker.cancel, which decides whether the running background
        // thread is interrupted.
        worker.cancel(interrupt);
    }
}
