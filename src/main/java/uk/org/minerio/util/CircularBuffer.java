package uk.org.minerio.util;

/**
 * Class for simple circular buffer implementation
 *
 */
public class CircularBuffer {
    /**
     * Constructor
     * @param bufferSize
     */
    public CircularBuffer(int bufferSize) {
        // Unwritten slots hold 0.0f, so min() counts them as samples until the buffer has filled
        // once.
        buffer = new float[bufferSize];
        for (int i = 0; i < bufferSize; i++)
            buffer[i] = 0.0f;
    }

    /**
     * Adds sample to buffer
     *
     * @param d - float data element to be added
     */
    public void add(float d) {
        // Once the buffer has wrapped, front also marks the oldest sample, which is why data() and
        // toString() start reading there.
        buffer[front++] = d;
        if (front == buffer.length) front = 0;
        // Any add may overwrite the current minimum, so min() recomputes it on its next call.
        minValid = false;
    }

    /**
     * Returns a copy ordered oldest to newest. For example, size 3 after adding 1, 2, 3, 4 gives
     * [2, 3, 4].
     */
    public float[] data() {
        int f = front;
        min();
        float[] temp = new float[buffer.length];
        for (int i = 0; i < buffer.length; i++) {
            temp[i] = buffer[f++];
            if (f == buffer.length) f = 0;
        }
        return temp;
    }

    public float min() {
        if (minValid) return min;
        min = buffer[0];
        for (int i = 1; i < buffer.length; i++)
            if (buffer[i] < min) min = buffer[i];
        minValid = true;
        return min;
    }

    public String toString() {
        int f = front;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.buffer.length; i++) {
            sb.append(this.buffer[f++]);
            if (i < this.buffer.length - 1)
                sb.append(", ");
            if (f == this.buffer.length) f = 0;
        }
        return sb.toString();
    }

    // the front of the queue - the next free slot to write in
    private int front = 0;

    // the minimum element (cached)
    private float min = 0;

    // flag to say whether the cached minimum value is still valid.
    private boolean minValid = true;

    // the data in the buffer
    private final float[] buffer;
}
