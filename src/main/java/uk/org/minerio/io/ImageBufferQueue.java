/*
 * A first-in, first-out queue of ImageBuffers, locked on the queue object: enqueue drops nulls,
 * appends, and wakes one waiting thread when the queue was empty; dequeue blocks until a buffer
 * exists.
 */
package uk.org.minerio.io;

import java.util.Vector;

public class ImageBufferQueue
    {
    private Vector<ImageBuffer> queue = new Vector<ImageBuffer>();

    public final synchronized void enqueue(ImageBuffer buffer)
        {
        if (buffer != null)
            {
            // Notifying before the add still works, because the woken thread cannot leave wait
            // until this method releases the lock.
            if (queue.size() == 0)
                this.notify();

            queue.addElement(buffer);
            }

        }

    public final synchronized ImageBuffer dequeue()
        throws InterruptedException
        {
        // Looping re-checks the size after every wake-up, since waking does not by itself promise
        // a buffer.
        while (queue.size() == 0)
            {
            this.wait();
            }

        ImageBuffer buffer = queue.elementAt(0);

        queue.removeElementAt(0);

        return buffer;
        }

    public final boolean isEmpty()
        {
        return (queue.size() == 0);
        }
    }
