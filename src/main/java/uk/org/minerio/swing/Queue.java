package uk.org.minerio.swing;

import java.util.Vector;

/**
 * A queue to store audio output in.
 */
class Queue
{

    /**
     * The vector that is the queue.
     */
    private Vector queue = new Vector();

    /**
     * Add a buffer to the end of the queue.
     * 
     * @param buffer
     *            the buffer to add to the queue.
     */
    public final synchronized void enqueue(byte[] buffer)
    {
        // dequeue waits only while the queue is empty, so waking is needed only on the
        // empty-to-non-empty change. Calling notify before the add is fine because the lock is
        // held until this method returns.
        if (queue.size() == 0)
        {
            notify();
        }
        queue.addElement(buffer);
    }

    /**
     * Remove the buffer at the front of the queue.
     * 
     * @return the buffer that has been dequeued.
     * 
     * @throws InterruptedException
     *             if the thread is interrupted.
     */
    public final synchronized byte[] dequeue() throws InterruptedException
    {
        byte[] buffer = null;

        // The size is checked again after each wake, because wait can return without a matching
        // notify.
        while (queue.size() == 0)
        {
            // nothing to do. Wait until we get notified
            // that audio data is available.
            wait();
        }
        // Taking from index 0 keeps first-in, first-out order.
        buffer = (byte[]) queue.elementAt(0);
        queue.removeElementAt(0);
        return buffer;
    }

    /**
     * Test if the queue is empty.
     * 
     * @return true if the queue is empty.
     */
    public final boolean isEmpty()
    {
        return queue.size() == 0;
    }

}
