package uk.org.minerio.codecs;

import uk.org.minerio.graphics.PixMap;

/**
 * Interface for decoders that decode BMP image data into a <code>PixMap</code>.
 * 
 */
public interface IBMPDecoder
{
    /**
     * Decodes the input bytes and returns true if it sees fit to update the output <code>PixMap</code>.<br/>
     * <br/>
     * @param input - Array of encoded image bytes.
     * @param output - An initialised PixMap into which the decoded bytes should be placed, re-initialising the pixeldata if necessary.
     * @return true if the decoding is suitably successful to warrant updating the PixMap, false otherwise.
     */
    public boolean decodeBMP(byte[] input, PixMap output);
}
