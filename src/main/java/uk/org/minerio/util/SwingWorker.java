package uk.org.minerio.util;

/**
 * Runs construct() on a new thread once start() is called.
 */
public abstract class SwingWorker {

    /**
     * One thread per worker: start() can run only once, as a second Thread.start throws.
     * construct()'s result is discarded.
     */
    private final Thread thread = new Thread(new Runnable() {
        public void run() {
            construct();
        }
    });

    /**
     * The work; runs on the worker thread.
     */
    public abstract Object construct();

    public void start() {
        thread.start();
    }
}
