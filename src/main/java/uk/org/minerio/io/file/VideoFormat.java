package uk.org.minerio.io.file;

/**
 * The coding of a video frame. The ordinal is the code stored in a video header, so the order of
 * the constants must not change.
 */
public enum VideoFormat {
    JPEG_422,
    JPEG_411,
    MPEG4_I_FRAME,
    MPEG4_P_FRAME,
    MPEG4_GOV_I_FRAME,
    MPEG4_GOV_P_FRAME,
    H264_I_FRAME,
    H264_P_FRAME;

    /**
     * The format stored as code; an unknown code gives the default JPEG_422.
     */
    public static VideoFormat fromInt(int code) {
        VideoFormat[] formats = values();
        // Negative codes and codes past the last constant fall back to JPEG_422 instead of
        // throwing.
        if (code >= 0 && code < formats.length) {
            return formats[code];
        }
        return JPEG_422;
    }
}
