package uk.org.minerio.control;

import java.util.BitSet;

/**
 * A bit set of a declared width (bit 0 is the least significant bit), written as hexadecimal
 * for the CGI masks (cammask, seq, audmask ...).
 */
public class BitMask extends BitSet {

    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_BITS = 64;

    private final int nbits;

    public BitMask() {
        this(DEFAULT_BITS);
    }

    public BitMask(int nbits) {
        // Bits above nbits can still be set. toHex shows them as extra digits.
        super(nbits);
        this.nbits = nbits;
    }

    /**
     * The declared width of the mask.
     */
    @Override
    public int size() {
        // BitSet.size() reports allocated capacity. This reports the declared width instead.
        return nbits;
    }

    /**
     * Sets every bit of the declared width.
     */
    public void setAll() {
        set(0, nbits);
    }

    /**
     * The lowest 64 bits as a long.
     */
    public long toLong() {
        long value = 0;
        // Bits 64 and above are dropped, whatever the declared width.
        for (int i = nextSetBit(0); i >= 0 && i < 64; i = nextSetBit(i + 1)) {
            value |= 1L << i;
        }
        return value;
    }

    /**
     * Hexadecimal, most significant digit first, one digit per four bits of the declared width
     * (leading zeros kept).
     */
    public String toHex() {
        return bitsToHexString(this, nbits);
    }

    /**
     * Hexadecimal of bits, most significant digit first, with at least bits/4 digits (rounded
     * up); set bits above the width add digits.
     */
    public static String bitsToHexString(BitSet bits, int nbits) {
        // length() is the highest set bit plus one, so a set bit above nbits widens the output.
        // Width 8 with bit 9 set gives 3 digits.
        int width = Math.max(nbits, bits.length());
        // At least one digit, so width 0 with no bits set gives "0".
        int digits = Math.max(1, (width + 3) / 4);
        StringBuilder hex = new StringBuilder(digits);
        for (int d = digits - 1; d >= 0; d--) {
            int nibble = 0;
            for (int b = 3; b >= 0; b--) {
                // Example at width 8 with bits 0 and 5 set: nibbles 0010 and 0001 give "21".
                nibble = (nibble << 1) | (bits.get(d * 4 + b) ? 1 : 0);
            }
            // forDigit gives lower-case letters.
            hex.append(Character.forDigit(nibble, 16));
        }
        return hex.toString();
    }
}
