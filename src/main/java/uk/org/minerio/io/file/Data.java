package uk.org.minerio.io.file;

import fj.data.Option;

/**
 * Base for a frame that holds a type, a payload, a channel and a timestamp.
 */
public abstract class Data {

    protected int type; // one of the type identifiers.
    protected byte data[];
    protected int channel;
    protected long timestamp;

    public Data(int type, byte data[], int channel, long timestamp) {
        this.type = type;
        this.data = data;
        this.channel = channel;
        this.timestamp = timestamp;
    }

    public final int getType() {
        return type;
    }

    /**
     * Returns the stored array itself, so changes made by the caller change this frame.
     */
    public final byte[] getData() {
        return data;
    }

    public final void setData(byte d[]) {
        data = d;
    }

    public final int getChannel() {
        return channel;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    /**
     * Get the header for this frame.
     *
     * @return the generic header for the frame, or none if the frame does not have a header; should
     * be overriden in sub-classes where necessary
     */
    public Option<GenericVideoHeader> getHeader() {
        return Option.none();
    }
}
