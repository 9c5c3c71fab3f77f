package uk.org.minerio.util;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a new thread; finished() is then called on the event dispatch thread.
 */
public abstract class SwingWorker {

    private Object value;
    private Thread thread;

    /**
     * Computes the value; runs on the worker thread.
     */
    public abstract Object construct();

    /**
     * Called on the event dispatch thread after construct() has returned.
     */
    public void finished() {
    }

    protected synchronized Object getValue() {
        return value;
    }

    private synchronized void setValue(Object x) {
        value = x;
    }

    public SwingWorker() {
        final Runnable doFinished = new Runnable() {
            public void run() {
                finished();
            }
        };

        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    setValue(construct());
                } finally {
                    synchronized (SwingWorker.this) {
                        thread = null;
                    }
                }
                SwingUtilities.invokeLater(doFinished);
            }
        });
    }

    public void start() {
        Thread t;
        synchronized (this) {
            t = thread;
        }
        if (t != null) {
            t.start();
        }
    }

    public void interrupt() {
        Thread t;
        synchronized (this) {
            t = thread;
        }
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * Waits for construct() to finish and returns its value, or null if interrupted.
     */
    public Object get() {
        Thread t;
        synchronized (this) {
            t = thread;
        }
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return getValue();
    }
}
