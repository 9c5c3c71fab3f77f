package uk.org.minerio.codecs;

import org.apache.log4j.Logger;

import uk.org.minerio.adffmpeg.Adffmpeg;
import uk.org.minerio.adffmpeg.AdffmpegDecoder;
import uk.org.minerio.adffmpeg.AdffmpegFrameInfo;

/**
 * FFmpegDecoder is a wrapper for the ffmpeg decoding functions.   <br>
 */

/*****************    TO DO *****************
    Add new decoder encoder types into format array together with initialiser routines.

    When calling decode modify to allow passed in output pixel format (also array)
 ******************************************/

@SuppressWarnings("ALL")
public class FFmpegDecoder
{
    private static final Logger log = Logger.getLogger(FFmpegDecoder.class);

    private final AdffmpegDecoder decoder;

    /**
     * Output buffer handed to the native decoder. It is shared with the Frame through setBuffer,
     * so the next decode overwrites the data of a Frame already returned.
     */
    private byte[] decodeBuffer = new byte[0];
    private Frame frame;
    private String name;
    private String[] pixelFormats;
    // This has been set to a deliberately invalid value as we don't actually know it
    // until we check it so that we know whether or not we've checked it yet
    private static int FF_INPUT_BUFFER_PADDING_SIZE = 30;

    public FFmpegDecoder(String codecName, String[] formats)
    {
        name = codecName;
        pixelFormats = formats;

        // Each pixel format is passed along with the array length; the single-argument constructor
        // asks for "argb" only.
        decoder = new AdffmpegDecoder(pixelFormats, pixelFormats.length);

        if(FF_INPUT_BUFFER_PADDING_SIZE == 30)
        {
            // This is the first time we've opened a decoder so let's find the padding size
            FF_INPUT_BUFFER_PADDING_SIZE = Adffmpeg.getInputBufferPaddingSize();
        }

        decoder.openDecoder(codecName);
    }

    public FFmpegDecoder(String codecName)
    {
        this(codecName, new String[]{"argb"});
    }

    // Returns the first frame decoded - if no frame returned 
    // or if return value is equal to (or less than) passed in
    // argument them either nothing was decoded or an error occurred - may need to call multiple times
    // using a blank keyframe to "flush" out any remaining uncoded frames

    /**
     * Decodes the input into a decoded frame
     * @param decodeData Encoded data to decode
     * @param length length of the data to be decoded (this may be smaller than input size)
     * @return null if there is no data or the buffer is too small, otherwise the decoded Frame
     */
    public Frame decode(byte[] decodeData, int length)
    {
        int decodeBufferLength, decodeResult;

        try
        {
            if (decodeData == null || decodeData.length == 0)
            {
                log.warn("No data to decode");
                return null;
            }

            // The caller must reserve padding bytes after the data, e.g. length 1000 with padding
            // 64 needs an array of at least 1064. On failure null is returned and decodeData is
            // left untouched.
            if(length + FF_INPUT_BUFFER_PADDING_SIZE > decodeData.length)
            {
                log.warn("Encoded data buffer is too small for data to be safely decoded.");
                log.warn("    Needs to be " + (length + FF_INPUT_BUFFER_PADDING_SIZE) + " bytes, current size = " + decodeData.length + " bytes");
                // We don't pad decodeData here because to do that we'd have to create a new
                // one if the length of the actual data is less than the padding size, thus
                // "corrupting" decodeData with a new buffer

                return null;
            }

            // Below are a slightly dodgy hack to prevent ffmpeg complaining about lack
            //  of termination in stream. These explicit bytes instruct ffmpeg decoders to stop.
            decodeData[length] = 0;
            // These writes go into the caller's array just past the data. The padding check above
            // keeps them in bounds only while the padding is at least 3.
            decodeData[length+1] = 0;
            decodeData[length+2] = 0;

            do
            {
                if (frame!=null)
                {
                    // Capacity before this pass. A positive result above it means the native side
                    // needed a bigger buffer.
                    decodeBufferLength = frame.decodedData.length;
                }
                else
                {
                    decodeBufferLength = 0;
                }

                // Locks the same object as setOutputPixelFormats and closeCodec, so a decode never
                // runs alongside them.
                synchronized(decoder)
                {
                    AdffmpegFrameInfo info = new AdffmpegFrameInfo();

                    decodeResult = decoder.decodePacket(decodeData, length, decodeBuffer, info);

                    // A new Frame is made only when size or format change. Otherwise the same
                    // Frame is reused and updated in place.
                    if(frame == null || frame.getWidth() != info.getWidth() || frame.getHeight() != info.getHeight() || frame.getFormat() != info.getFormat())
                    {
                        frame = new Frame(info.getWidth(), info.getHeight(), info.getFormat());
                        frame.setBuffer(decodeBuffer);
                    }

                    // Set even when the result is zero or negative; an error result is reset to 0
                    // below.
                    frame.setSize(decodeResult);
                    frame.setIsKey(info.getIsKey());
                }

                // Grow and repeat. E.g. with an empty buffer, a result of 1000 allocates 1000
                // bytes; the second pass returns 1000, which is not above 1000, so the loop ends.
                if ((decodeResult>0) && (decodeResult>frame.decodedData.length))
                {
                    // Output buffer too small: grow it and decode again
                    decodeBuffer = new byte[decodeResult];
                    frame.setBuffer(decodeBuffer);
                }

            }
            while ((decodeResult>0) && (decodeResult>decodeBufferLength));

            // A zero result still returns the previous Frame with size 0, so callers must check
            // getSize.
            if (decodeResult == 0)
            {
                log.debug("Decoding didn't produce a frame");
            }
            else if (decodeResult < 0)
            {
                log.error("Decoding failed with Error code: " + decodeResult);
                frame.setSize(0);
            }
        }
        catch (RuntimeException e)
        {
            log.error("Decoding failed", e);
            // A failure before any Frame exists leaves frame null, and null is returned.
            if(frame != null)
            {
                frame.setSize(0);
            }
        }

        return frame;
    }

    /**
     * Returns a string representation of the codec being used
     * 
     * @return the ffmpeg name for the codec
     */
    public String getCodecName()
    {
        return name;
    }

    public String[] getOutputPixelFormats()
    {
        // Returns a copy, so callers cannot change the stored array; the setter below keeps the
        // caller's array itself.
        String[] fmts = new String[pixelFormats.length];

        System.arraycopy(pixelFormats, 0, fmts, 0, fmts.length);

        return fmts;
    }

    /**
     * Sets the pixel formats to be used
     * @param formats An array of strings that the decoded data can be output in
     */
    public void setOutputPixelFormats(String[] formats)
    {
        synchronized(decoder)
        {
            pixelFormats = formats;

            decoder.setOutputPixelFormats(formats.length, formats);
        }
    }

    /**
     *  Closes the decoder
     */
    public void closeCodec()
    {
        synchronized(decoder)
        {
            decoder.close();
        }
    }

    /**
     * Returns the version of the wrapper library containing decoder and encoder functions
     * @return the version of the wrapper library
     */
    public static String getWrapperVersion()
    {
        return Adffmpeg.getWrapperVersion();
    }

    /**
     * Returns The version of the ffmpeg library containing decoding and encoding
     * functions
     * @return the ffmpeg library version
     */
    public static String getAdffmpegVersion()
    {
        return Adffmpeg.getAdffmpegVersion();
    }

    /**
     * Finds if the loaded ffmpeg library has the required architecture available
     *
     * @param arch The ARCH requested
     * @return True if the architecture is supported by the loaded library, false otherwise
     */
    public static boolean AdffmpegLibraryHasArch(int arch)
    {
        return Adffmpeg.ADFFMPEG_ARCH.contains(arch);
    }

    /**
     * Returns the ffmpeg library's pixel format number for a given (text) format
     * @param fmt text string naming PIX_FMT to be used
     * @return the corresponding enumeration used within the ffmpeg lib
     */
    public static int av_get_pix_fmt(String fmt)
    {
        return Adffmpeg.av_get_pix_fmt(fmt);
    }

    /**
     * Returns the number of bits used per pixel in the given ffmpeg AV_PIX_FMT
     *
     * @param fmt ffmpeg internal enumeration of existing/supported AV_PIX_FMTs
     * @return the number of bits per pixel
     */
    public static int av_get_bits_per_pixel(int fmt)
    {
        return Adffmpeg.av_get_bits_per_pixel(fmt);
    }

    /**
     * Frame is returned by the decode method and holds the decoded data together with the
     * frame size, format and whether it's a keyframe.
     * It is generally set by the decoder.
     */
    public class Frame
    {
        protected byte[] decodedData;
        protected int decodedDataSize;
        protected int width;
        protected int height;
        protected int format;
        protected boolean isKeyframe;

        public Frame(int fwidth, int fheight, int fformat)
        {
            width = fwidth;
            height = fheight;
            format = fformat;

            decodedDataSize = 0;
            decodedData = new byte[decodedDataSize];
        }

        public int getSize()
        {
            return decodedDataSize;
        }

        public void setSize(int newsize)
        {
            decodedDataSize = newsize;
        }

        public byte[] getData()
        {
            return decodedData;
        }

        public void setBuffer(byte[] buffer)
        {
            decodedData = buffer;
        }

        public void setIsKey(boolean isKey)
        {
            isKeyframe = isKey;
        }

        public int getWidth()
        {
            return width;
        }

        public int getHeight()
        {
            return height;
        }

        public int getFormat()
        {
            return format;
        }

        public boolean isKey()
        {
            return isKeyframe;
        }
    }
}
