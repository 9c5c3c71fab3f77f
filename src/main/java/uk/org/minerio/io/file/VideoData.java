/*
 * Holds one video frame: the base Data with type, bytes, channel and capture time, plus width,
 * height, optional comment bytes, a status, an optional format and a new-text flag. For log-type
 * frames carrying a comment, the constructor appends the capture time to the comment and splices
 * the re-serialised comment into the frame bytes. Accessors read these fields back or derive alarm
 * text and UTC offset from the subclass's comment.
 */
package uk.org.minerio.io.file;

import fj.data.Option;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.util.PositiveInt;

public abstract class VideoData extends Data
{
    private final PositiveInt _width;
    private final PositiveInt _height;
    @Nullable private byte[] _commentBytes;
    private final boolean _newTextPresent;
    private final int status;

    private final Option<VideoFormat> videoFormat;

    //NOT THREAD-SAFE
    public VideoData(int type, byte[] data, int channel, long capTime,
                     PositiveInt w, PositiveInt h, @Nullable byte[] commentBytes,
                     boolean newTextPresent, int status, Option<VideoFormat> videoFormat) {
        super(type, data, channel, capTime);
        _width = w;
        _height = h;
        this.status = status;
        this.videoFormat = videoFormat;
        _commentBytes = commentBytes;

        // getComment is abstract and is called here, during construction, before any subclass
        // constructor body runs, so an implementation cannot rely on fields its own constructor
        // sets.
        if (this.getComment().isSome()) {
            // The combined DATATYPE_VIDEO_LOG_MPEG4 (0x30) is matched as an exact value alongside
            // the three single log values.
            if ((type == PartitionFile.DATATYPE_VIDEO_LOG_JPEG) ||
                    (type == PartitionFile.DATATYPE_VIDEO_LOG_MPEG4I) ||
                    (type == PartitionFile.DATATYPE_VIDEO_LOG_MPEG4P) ||
                    (type == PartitionFile.DATATYPE_VIDEO_LOG_MPEG4)) {
                this.getComment().some().appendVideoLogRecTime(capTime);
                _commentBytes = this.getComment().some().getCommentAsBytes();
                correctByteDataWithNewComments();
            }
        }

        _newTextPresent = newTextPresent;
    }

    //NOT THREAD-SAFE
    private void correctByteDataWithNewComments() {
        byte[] data = getData();

        // Locate starting of next header section
        int pos = 2;
        // Starting after the first two-byte marker, each step skips a marker and then jumps by the
        // big-endian section length, which counts its own two length bytes, landing on the next
        // marker. The data must be at least 4 bytes long for this first read.
        int marker = ((((int)data[pos])&0xFF) << 8) | (((int)data[pos+1])&0xFF);
        while(marker != 0xFFFE && pos+3 < data.length) {
            pos += 2;
            int sectionLength = ((((int)data[pos]) & 0xFF) << 8) | (((int) data[pos + 1]) & 0xFF);
            pos += sectionLength;
            if(pos+1 < data.length)
                marker = ((((int)data[pos])&0xFF) << 8) | (((int)data[pos+1])&0xFF);
        }

        byte[] retData = null;
        // The frame is spliced around the comment section. For example, with 100 data bytes, a
        // length field of 12 (payload 10) at pos 20, and 14 new comment bytes: newSize = 104, the
        // new field is 16, and the 68 tail bytes from offset 32 land at 36.
        if(marker == 0xFFFE) {
            // Read next sections existing size
            pos += 2;
            int sectionLength = ((((int)data[pos])&0xFF) << 8) | (((int)data[pos+1])&0xFF);

            // Correct sizes
            sectionLength -= 2;

            if(_commentBytes != null) {
                int newSize = data.length - sectionLength + _commentBytes.length;

                if(newSize >= 0) {
                    retData = new byte[newSize];

                    // In this case nothing is copied and the frame bytes stay as they were.
                    if(pos > newSize)
                        return;
                    System.arraycopy(data, 0, retData, 0, pos);
                    int newSectionLength = _commentBytes.length + 2;
                    retData[pos] = (byte) (newSectionLength >>> 8);
                    retData[pos + 1] = (byte) newSectionLength;
                    pos += 2;
                    System.arraycopy(_commentBytes, 0, retData, pos, _commentBytes.length);
                    int endOfSection = pos + sectionLength;
                    int remainingBytes = data.length - endOfSection;
                    if (remainingBytes > 0) {
                        System.arraycopy(data, endOfSection, retData, pos + newSectionLength - 2, remainingBytes);
                    }
                }
            }
        }
        
        // The frame is replaced only when it grows, so a missing marker, null comment, or a
        // same-size or shorter comment leaves the original bytes.
        if(retData != null && retData.length > data.length)
            setData(retData);
    }

    public final byte[] getCommentAsBytes()
    {
        return _commentBytes;
    }

    public final String getAlarmText()
    {
        // Falls back to "Unknown Event" when there is no comment or the comment has no alarm text.
        return (!getComment().isNone() && getComment().some().getAlarmText() != null) ?
                    getComment().some().getAlarmText() : "Unknown Event";
    }

    public final int getUTCOffset()
    {
        // A comment must be present, and its offset string must parse as an int, or
        // Integer.parseInt throws NumberFormatException.
        return Integer.parseInt(getComment().some().getOffsetFromUTCInMins());
    }

    public final int getHeight()
    {
        return _height.toInt();
    }

    public final int getWidth()
    {
        return _width.toInt();
    }

    public final boolean isNewTextPresent()
    {
        return _newTextPresent;
    }

    @NotNull public abstract Option<JPEGCommentData> getComment();

    public final int getStatus() {
        return status;
    }

    public Option<VideoFormat> getVideoFormat() {
        return videoFormat;
    }
}
