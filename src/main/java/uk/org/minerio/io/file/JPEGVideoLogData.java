/*
 * JPEG log frame that fixes the data type to the video-log JPEG code, marks no new text and
 * records a segment number.
 */
package uk.org.minerio.io.file;

import fj.data.Option;

import org.jetbrains.annotations.NotNull;

import uk.org.minerio.util.PositiveInt;

public final class JPEGVideoLogData extends JPEGVideoData {

    private final int segment;
    /**
     * This cache is separate from the parent's private field, and this class's getComment override
     * fills it the same lazy way.
     */
    private JPEGCommentData comment;

    public JPEGVideoLogData(byte[] data, int channel, int segment, long timestamp, PositiveInt width, PositiveInt height, int status) {
        super(PartitionFile.DATATYPE_VIDEO_LOG_JPEG, data, channel, timestamp, width, height, false, status);
        this.segment = segment;
    }

    public int getSegment() {
        return segment;
    }

    @Override
    public @NotNull Option<JPEGCommentData> getComment() {
        if (comment == null) {
            comment = JPEGCommentData.extractFromJFIFData(data);
        }
        return Option.fromNull(comment);
    }
}
