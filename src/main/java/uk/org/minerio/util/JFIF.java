package uk.org.minerio.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Miscellaneous functions related to the JFIF image format
 */
public class JFIF {

    /**
     * Value of JFIF start of frame marker
     * Used to identify start of image dimension info i.e. Start of Frame 0 marker
     */
    public static final int START_OF_FRAME = 0xffc0;

    /**
     * Holds dimensions of image
     */
    public static class ImageDimensions {

        /**
         * Width of image in pixels
         */
        public final int width;

        /**
         * Height of image in pixels
         */
        public final int height;

        public ImageDimensions(final int width, final int height) {
            if (width <= 0)
                throw new IllegalArgumentException("width <= 0 i.e. " + width + " <= 0");

            if (height <= 0)
                throw new IllegalArgumentException("height <= 0 i.e. " + height + " <= 0");

            this.width = width;
            this.height = height;
        }

    }

    /**
     * Gets dimensions of image contained in JFIF data
     *
     * @param jfif the JFIF image data
     * @return an object containing the dimensions of the image for success or null for failure
     */
    public static ImageDimensions getDimensions(final byte[] jfif) {

        if (jfif == null)
            throw new NullPointerException("jfif == null");

        ImageDimensions dimension = null;

        // Input of 11 bytes or fewer returns null without any parsing.
        if (jfif.length > 11) {

            try {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(jfif, 0, jfif.length));
                // The first short is the start-of-image marker. sectionLength starts at 0, so
                // nothing is skipped before the next marker is read.
                int marker = input.readUnsignedShort() & 0xffff;

                int sectionLength = 0;
                // Running off the end throws EOFException, an IOException, which is logged and
                // leaves the result null.
                while (marker != START_OF_FRAME) {

                    input.skipBytes(sectionLength);

                    marker = input.readUnsignedShort() & 0xffff;
                    // The length field counts its own two bytes, so a length of 16 leaves 14 bytes
                    // to skip on the next pass.
                    sectionLength = input.readUnsignedShort() - 2;
                }

                if (marker != START_OF_FRAME)
                    return dimension;

                // Skip 1 byte at the start of the SOF segment
                input.skipBytes(1);

                // The start-of-frame segment stores height before width, so y is read first.
                final int y = input.readUnsignedShort();
                final int x = input.readUnsignedShort();

                // Zero dimensions return null instead of letting ImageDimensions throw.
                if (x > 0 && y > 0) {
                    dimension = new ImageDimensions(x, y);
                } else {
                    return null;
                }
            }
            catch (IOException ex) {
                log.error("Unable to extract dimension from JFIF data", ex);
            }
        }

        return dimension;
    }

    private static final Logger log = Logger.getLogger(JFIF.class);

    private JFIF() {
    }
}
