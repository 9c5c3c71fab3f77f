package uk.org.minerio.io;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Cleans buffers taken from its input queue and passes them on to its output queue, so a fixed set
 * of buffers is reused.
 */
public final class ImageBufferPool extends PipelineStage{

    private static final String              LOG_IMAGE_BUFFER_POOL_INTERRUPTED            = "ImageBufferPool was interrupted whilst waiting for input!";

    private static Logger            _log;

    private ImageBuffer[]            _buffers;

    public ImageBufferPool()
        {
        super();
        }

    @Deprecated
    public ImageBufferPool(int poolSize,int bufferSize)
        {
        super();

        ImageBuffer[] buffers = new ImageBuffer[poolSize];

        // A poolSize of 0 holds an empty array and queues nothing. A negative poolSize throws
        // NegativeArraySizeException.
        for (int b=0;b < poolSize; b++)
            {
            buffers[b] = new ImageBuffer(bufferSize);
            }

        // Hold the buffers until an output queue is set.
        setBuffers(buffers);
        }

    @Override
    public synchronized void setOutputQueue(ImageBufferQueue q)
        {
        // The held buffers are read first and then handed to the queue that has just been set.
        // Because the method is synchronized, queuing them and clearing them happen together for
        // other synchronized calls on this pool.
        ImageBuffer[] buffers = getBuffers();

        super.setOutputQueue(q);

        // If buffers are being held, drop all of them into the new output queue.
        if (buffers != null)
            {
            for (int b=0;b < buffers.length; b++)
                {
                outputQueue.enqueue(buffers[b]);
                }

            // Clear the buffers so that they don't get queued twice.
            setBuffers(null);
            }
        }


    @Override
    public void flush()
        {
        // Nothing to do.
        }

    /**
     * The ImageBufferPool intercepts all buffers on the input queue,
     * cleans them and enqueues them on the output queue. The ImageBuffers
     * are all generated at construction time and placed into an output
     * queue for the next pipeline stage to use.
     *
     * @see java.lang.Runnable#run()
     */
    public void run()
        {
        ImageBuffer buffer = null;

        while (!interrupted())
            {
            try
                {
                buffer = inputQueue.dequeue();

                // Clean the buffer before recycling it.
                buffer.clean();
                outputQueue.enqueue(buffer);
                buffer = null;
                }
            catch (java.lang.InterruptedException ex)
                {
                if (getLog().isEnabledFor(Level.ERROR))
                    getLog().error(LOG_IMAGE_BUFFER_POOL_INTERRUPTED, ex);
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again for code further up. The break then ends the stage.
                Thread.currentThread().interrupt();
                break;
                }
            }
        }

    private ImageBuffer[] getBuffers()
        {
        return _buffers;
        }

    private Logger getLog()
        {
        // The logger is created on first use. If two threads race here, log4j returns the same
        // logger for the same class name.
        if (_log == null)
            _log = Logger.getLogger(ImageBufferPool.class);

        return _log;
        }

    private void setBuffers(ImageBuffer[] buffers)
        {
        _buffers = buffers;
        }
    }
