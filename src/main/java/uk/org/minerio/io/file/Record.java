/*
 * Immutable value identifying one entry of a partition file by timestamp, data type, channel,
 * index position, record mode and pre-trigger mode. Only code in this package can construct it or
 * read indexPos, which has no public getter.
 */
package uk.org.minerio.io.file;

public final class Record
{
    final long timestamp;
    final int dataType;
    final int channel;
    final int indexPos;
    final int recordMode;
    final int preTriggerMode;

    Record(final long timestamp, final int dataType, final int channel, final int indexPos, final int recordMode, final int preTriggerMode)
    {
        this.timestamp = timestamp;
        this.dataType = dataType;
        this.channel = channel;
        this.indexPos = indexPos;
        this.recordMode = recordMode;
        this.preTriggerMode = preTriggerMode;
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    public int getDataType()
    {
        return this.dataType;
    }

    public int getChannel()
    {
        return this.channel;
    }

    public int getRecordMode()
    {
        return this.recordMode;
    }

    public int getPreTriggerMode()
    {
        return this.preTriggerMode;
    }
}
