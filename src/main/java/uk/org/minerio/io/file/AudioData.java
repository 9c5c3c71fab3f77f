/*
 * A Data frame that also carries the sample rate of its audio, set at construction and returned
 * unchanged.
 */
package uk.org.minerio.io.file;

public final class AudioData extends Data {

    int sampleRate; // use for the stream.

    public AudioData(int type, byte data[], int channel, long timestamp, int sampleRate) {
        super(type, data, channel, timestamp);
        this.sampleRate = sampleRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
