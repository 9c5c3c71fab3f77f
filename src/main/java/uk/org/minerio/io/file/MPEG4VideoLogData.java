/*
 * Log variant of an MPEG-4 frame that adds a segment number. It always reports no new text and
 * passes no header, so the superclass gets no video format.
 */
package uk.org.minerio.io.file;

import fj.data.Option;

import org.jetbrains.annotations.Nullable;

import uk.org.minerio.util.PositiveInt;

public final class MPEG4VideoLogData extends MPEG4VideoData {

    private final int segment;

    public MPEG4VideoLogData(int type, byte[] data, int channel, int segment, long timestamp, PositiveInt width, PositiveInt height, @Nullable byte[] comment, int status) {
        super(type, data, channel, timestamp, width, height, comment, false, status, Option.<GenericVideoHeader>none());
        this.segment = segment;
    }

    public int getSegment() {
        return segment;
    }
}
