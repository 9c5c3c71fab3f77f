/*
 * MPEG-4 video frame that carries separate comment bytes and an optional header. The constructor
 * derives the superclass's video format from the header, so a frame without a header has no
 * format. getComment builds a JPEGCommentData once from the bytes returned by getCommentAsBytes
 * and caches it. A package-level setter records whether the frame is a periodic I-frame.
 */
package uk.org.minerio.io.file;

import fj.F;
import fj.data.Option;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.util.PositiveInt;

public class MPEG4VideoData extends VideoData {
    private JPEGCommentData commentData;
    private boolean periodicIFrame;
    private final Option<GenericVideoHeader> header;

    public MPEG4VideoData(int type, byte[] data, int channel, long timestamp, PositiveInt width, PositiveInt height, @Nullable byte[] comment, boolean newTextPresent, int status, Option<GenericVideoHeader> header) {
        super(type, data, channel, timestamp, width, height, comment, newTextPresent, status, header.map(new F<GenericVideoHeader, VideoFormat>() {
            @Override
            public VideoFormat f(GenericVideoHeader genericVideoHeader) {
                return genericVideoHeader.getVideoFormat();
            }
        }));
        this.header = header;
    }

    public final boolean isPeriodicIFrame() {
        return periodicIFrame;
    }
    
    final void setPeriodIFrame(boolean periodicIFrame) {
        this.periodicIFrame = periodicIFrame;
    }

    @Override
    public final @NotNull Option<JPEGCommentData> getComment() {
        if (commentData == null) {
            // new String(byte[]) decodes with the platform default charset.
            commentData = JPEGCommentData.createFromString(new String(getCommentAsBytes()));
        }
        return Option.fromNull(commentData);
    }

	@Override
	public Option<GenericVideoHeader> getHeader() {
		return header;
	}
}
