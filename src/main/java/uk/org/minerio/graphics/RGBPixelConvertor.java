package uk.org.minerio.graphics;

/**
 * Converts one Y'CbCr pixel to packed opaque ARGB using lookup tables filled once in the static
 * block.
 */
public final class RGBPixelConvertor {

    /** Y'CbCr to R'G'B' conversion coefficient: Luma. */
    private static final float COEFF_LUMA          = 1.164f;
    /** Y'CbCr to R'G'B' conversion coefficient: ChromaBlue to Blue. */
    private static final float COEFF_CB_TO_BLUE    = 2.018f;
    /** Y'CbCr to R'G'B' conversion coefficient: ChromaBlue to Green. */
    private static final float COEFF_CB_TO_GREEN   = 0.391f;
    /** Y'CbCr to R'G'B' conversion coefficient: ChromaRed to Green. */
    private static final float COEFF_CR_TO_GREEN   = 0.813f;
    /** Y'CbCr to R'G'B' conversion coefficient: ChromaRed to Red. */
    private static final float COEFF_CR_TO_RED     = 1.596f;

    /** Shift Luma channel down 16. */
    private static final int SHIFT_LUMA = 16;
    /** Shift Chroma channels up 128. */
    private static final int SHIFT_CHROMA = 128;

    /** The unsigned size of a byte, i.e. 0 to 255 = 256. */
    private static final int SIZE_OF_BYTE = 256;

    /** Lookup table of computed Luma values. */
    private static final int[] LUMA = new int [SIZE_OF_BYTE]; /* init 0 */
    /** Lookup table of computed ChromaBlue-to-Green values. */
    private static final int[] CHROMA_BLUE_TO_GREEN = new int [SIZE_OF_BYTE]; /* init 0 */
    /** Lookup table of computed ChromaBlue-to-Blue values. */
    private static final int[] CHROMA_BLUE_TO_BLUE = new int [SIZE_OF_BYTE]; /* init 0 */
    /** Lookup table of computed ChromaRed-to-Red values. */
    private static final int[] CHROMA_RED_TO_RED = new int [SIZE_OF_BYTE]; /* init 0 */
    /** Lookup table of computed ChromaRed-to-Green values. */
    private static final int[] CHROMA_RED_TO_GREEN = new int [SIZE_OF_BYTE]; /* init 0 */

    /** R channel 16-bit shift. */
    private static final int RED_OFFSET = 16;
    /** G channel 8-bit shift. */
    private static final int GREEN_OFFSET = 8;

    /** Opaque Alpha channel value. */
    private static final int OPAQUE_ALPHA = 0xFF000000;

    /** Minimum unsigned byte value. */
    private static final int MIN_UNSIGNED_BYTE_VALUE = 0;
    /** Maximum unsigned byte value. */
    private static final int MAX_UNSIGNED_BYTE_VALUE = 255;
    /** Byte mask for truncating anything over 255. */
    private static final int LEAST_SIGNIFICANT_BYTE = 255;

    /**
     * Calculate lookup tables of all the the Y'CbCr to RGB' coefficient multiplications
     * in advance.
     */
    static {
        // The tables are indexed 0 to 255, so fromYCbCr needs y, cb and cr in that range; anything
        // else throws ArrayIndexOutOfBoundsException. Chroma index 128 maps to 0, and index 0
        // gives red round(1.596 * -128) = -204. LUMA[16] is 0, and LUMA[235] is round(1.164 * 219)
        // = 255.
        for(int i = 0; i < SIZE_OF_BYTE; i++){
            CHROMA_BLUE_TO_BLUE[i] = Math.round(COEFF_CB_TO_BLUE * (i - SHIFT_CHROMA));
            CHROMA_BLUE_TO_GREEN[i] = Math.round(COEFF_CB_TO_GREEN * (i - SHIFT_CHROMA));
            CHROMA_RED_TO_GREEN[i] = Math.round(COEFF_CR_TO_GREEN * (i - SHIFT_CHROMA));
            CHROMA_RED_TO_RED[i] = Math.round(COEFF_CR_TO_RED * (i - SHIFT_CHROMA));
            LUMA[i] = Math.round(COEFF_LUMA * (i - SHIFT_LUMA));
        }
    }

    /**
     * Prevent class instances from being created since all methods are static,
     * which makes it act as a static class.
     */
    private RGBPixelConvertor(){
    }

    /**
     * Convert a pixel encoded using Y'CbCr colour space to RGB.
     *
     * @param y
     *            the integral Y' value to set.
     * @param cb
     *            the integral cb value to set.
     * @param cr
     *            the integral cr value to set.
     * @return the 32-bit integer RGB value with alpha set opaque, 8-bits per
     *         channel, where bit shifts are alpha, red, green, blue.
     */
    public static int fromYCbCr(final int y, final int cb, final int cr) {
        // The sums can fall outside 0 to 255, which is why each channel is clamped. With y 255 and
        // cr 255, red is 278 + 203 = 481, which is clamped to 255.
        int red = LUMA[y] + CHROMA_RED_TO_RED[cr];
        int green = LUMA[y] - CHROMA_BLUE_TO_GREEN[cb] - CHROMA_RED_TO_GREEN[cr];
        int blue = LUMA[y] + CHROMA_BLUE_TO_BLUE[cb];

        red = clampToByte(red) << RED_OFFSET;
        green = clampToByte(green) << GREEN_OFFSET;
        blue = clampToByte(blue);

        // After clamping, the channels occupy disjoint bits, so the order of the ORs has no
        // effect.
        final int retInt = OPAQUE_ALPHA | red | blue | green;
        return retInt;
    }

    /**
     * Static method used to general unsigned-byte from an signed-integer, simply by clamping out of bounds values
     * to either end of the spectrum, or truncating the unsigned-byte for the mid point.
     *
     * @param value the integer to clamp to LSB
     * @return the clamped byte
     */
    private static int clampToByte(final int value) {
        final int retByte;

        if (value < MIN_UNSIGNED_BYTE_VALUE) {
            retByte = MIN_UNSIGNED_BYTE_VALUE;
        } else if (value > MAX_UNSIGNED_BYTE_VALUE) {
            retByte = MAX_UNSIGNED_BYTE_VALUE;
        } else {
            // Here the value is already within 0 to 255, so the mask leaves it unchanged.
            retByte = value & LEAST_SIGNIFICANT_BYTE;
        }

        return retByte;
    }
}
