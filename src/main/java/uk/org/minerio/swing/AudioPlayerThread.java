/*
 * Plays PCM blocks on a daemon thread. play() adds blocks to an unbounded queue, and run() opens
 * an output line for the format and writes each block as it arrives. stopRunning ends the loop,
 * and after that play() drops new blocks. On exit, run() clears whatever is still queued and stops
 * and closes the line.
 */
package uk.org.minerio.swing;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.apache.log4j.Logger;

/**
 * Plays mono 16-bit signed big-endian PCM through the sound card. play() queues a block and
 * returns at once; this thread writes the blocks to the output line in order until stopRunning.
 */
public class AudioPlayerThread extends Thread
{
    private static final int DEFAULT_SAMPLE_RATE = 8000;

    /**
     * Unbounded, so play() never blocks the caller, however far the sound card falls behind.
     */
    private final BlockingQueue<byte[]> blocks = new LinkedBlockingQueue<byte[]>();
    private final AudioFormat format;
    private volatile boolean running = true;

    public AudioPlayerThread()
    {
        this(DEFAULT_SAMPLE_RATE);
    }

    public AudioPlayerThread(int sampleRate)
    {
        super("AudioPlayerThread");
        setDaemon(true);
        // 16 bits and 1 channel give a frame size of 2 bytes, which the write in run() rounds down
        // to.
        format = new AudioFormat(sampleRate, 16, 1, true, true);
    }

    public void play(byte[] pcm)
    {
        // Checked so that blocks queued after the thread has stopped do not build up with no one
        // to drain them.
        if (running)
            blocks.add(pcm);
    }

    public void stopRunning()
    {
        running = false;
        // Wakes run() from its poll at once, rather than after the 100 ms timeout.
        interrupt();
    }

    @Override
    public void run()
    {
        SourceDataLine line = null;
        try
        {
            line = AudioSystem.getSourceDataLine(format);
            line.open(format);
            line.start();
            while (running)
            {
                // The timeout lets the loop check the running flag again even when no blocks
                // arrive.
                final byte[] pcm = blocks.poll(100, TimeUnit.MILLISECONDS);
                // A partial frame cannot be written, so the length is rounded down to whole
                // frames. For example, 5 bytes with a 2-byte frame writes 4.
                if (pcm != null)
                    line.write(pcm, 0, pcm.length - pcm.length % format.getFrameSize());
            }
        }
        catch (InterruptedException e)
        {
            // stopRunning
        }
        catch (LineUnavailableException e)
        {
            Logger.getLogger(getClass()).error("No audio output line for " + format, e);
        }
        catch (IllegalArgumentException e)
        {
            Logger.getLogger(getClass()).error("No audio output line for " + format, e);
        }
        finally
        {
            // Set here too, so that after any failure play() stops queueing blocks no one will
            // read.
            running = false;
            blocks.clear();
            if (line != null)
            {
                line.stop();
                line.close();
            }
        }
    }
}
