/*
 * Video frame whose comment is embedded in its own JFIF bytes, so the superclass receives no
 * separate comment bytes and no video format.
 */
package uk.org.minerio.io.file;

import fj.data.Option;

import org.jetbrains.annotations.NotNull;

import uk.org.minerio.util.PositiveInt;

public class JPEGVideoData extends VideoData {

	private JPEGCommentData comment;

	public JPEGVideoData(int type, byte[] data, int channel, long timestamp, PositiveInt width, PositiveInt height, boolean containsNewText, int status) {
		super(type, data, channel, timestamp, width, height, null, containsNewText, status, Option.<VideoFormat>none());
	}

	@Override
	public @NotNull Option<JPEGCommentData> getComment() {
		// The comment is parsed on the first call and cached; a failed extraction leaves it null,
		// so later calls scan the data again.
		if (comment == null) {
			comment = JPEGCommentData.extractFromJFIFData(data);
		}
		return Option.fromNull(comment);
	}
}
