package uk.org.minerio.codecs;

/**
 * IMA/DVI ADPCM codec for the audio blocks sent by the servers and over RTP (DVI4, RFC 3551).
 * <br>
 * A block is a 4 byte header (predicted value as a big-endian 16 bit sample, step index,
 * reserved byte) followed by 4 bit codes, two per byte, the first sample in the high nibble.
 * A block of n bytes holds (n - 4) * 2 samples. PCM is 16 bit signed mono.
 */
public class ADPCMCodec
{
    /** Size of the block header in bytes. */
    private static final int HEADER_SIZE = 4;

    /**
     * Indexed by the 4 bit code. The sign bit does not change the adjustment, so both rows match:
     * codes 0-3 step down by 1, codes 4-7 step up.
     */
    private static final int[] INDEX_TABLE = {
        -1, -1, -1, -1, 2, 4, 6, 8,
        -1, -1, -1, -1, 2, 4, 6, 8
    };

    /**
     * Indices run from 0 to 88. clampIndex keeps every index inside this table.
     */
    private static final int[] STEP_TABLE = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
        19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
        130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
        876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
        5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    /** Encoder state carried from one block to the next. */
    private int encPredicted;
    /**
     * Both start at 0, so a fresh codec's first header holds predicted 0 and index 0.
     */
    private int encIndex;

    public ADPCMCodec()
    {
    }

    /**
     * Decodes one ADPCM block to 16 bit PCM, big-endian.
     *
     * @param adpcm the block
     * @param length number of valid bytes in adpcm
     * @return the PCM bytes, empty if the block is shorter than its header
     */
    public static byte[] decode(byte[] adpcm, int length)
    {
        return decode(adpcm, length, true);
    }

    /**
     * Decodes one ADPCM block to 16 bit PCM, little-endian.
     *
     * @param adpcm the block
     * @param length number of valid bytes in adpcm
     * @return the PCM bytes, empty if the block is shorter than its header
     */
    public static byte[] decodeLE(byte[] adpcm, int length)
    {
        return decode(adpcm, length, false);
    }

    private static byte[] decode(byte[] adpcm, int length, boolean bigEndian)
    {
        if (adpcm == null || length < HEADER_SIZE)
        {
            return new byte[0];
        }

        // The short cast sign-extends: bytes 0xFF 0x38 give -200.
        int predicted = (short) (((adpcm[0] & 0xFF) << 8) | (adpcm[1] & 0xFF));
        // An index byte above 88 is clamped, not used to overrun STEP_TABLE.
        int index = clampIndex(adpcm[2] & 0xFF);

        // Each byte holds two codes, and each code gives two PCM bytes. A 10 byte block gives (10
        // - 4) * 4 = 24 bytes, which is 12 samples.
        byte[] pcm = new byte[(length - HEADER_SIZE) * 4];
        int out = 0;

        for (int i = HEADER_SIZE; i < length; i++)
        {
            // Shift 4 first, so the high nibble is decoded before the low one, matching encode.
            for (int shift = 4; shift >= 0; shift -= 4)
            {
                int code = (adpcm[i] >> shift) & 0x0F;
                int step = STEP_TABLE[index];

                // Example with step 16 and code 5 (0101): diff = 2 + 16 + 4 = 22, added because
                // bit 8 is clear.
                int diff = step >> 3;
                if ((code & 4) != 0) diff += step;
                if ((code & 2) != 0) diff += step >> 1;
                if ((code & 1) != 0) diff += step >> 2;

                if ((code & 8) != 0)
                {
                    predicted -= diff;
                }
                else
                {
                    predicted += diff;
                }
                // Clamping keeps the value in 16 bits, so the byte split below is exact.
                predicted = clampSample(predicted);
                index = clampIndex(index + INDEX_TABLE[code]);

                if (bigEndian)
                {
                    pcm[out++] = (byte) (predicted >> 8);
                    pcm[out++] = (byte) predicted;
                }
                else
                {
                    pcm[out++] = (byte) predicted;
                    pcm[out++] = (byte) (predicted >> 8);
                }
            }
        }

        return pcm;
    }

    /**
     * Encodes 16 bit little-endian PCM into one ADPCM block. The encoder state carries on from
     * the previous block, whose end state is written into the header.
     *
     * @param pcm the PCM bytes; a trailing odd byte or odd sample is dropped
     * @return the block
     */
    public byte[] encode(byte[] pcm)
    {
        if (pcm == null)
        {
            return null;
        }

        // Rounded down to an even count so every code byte is full. 14 bytes give 7 samples, so
        // only 6 are encoded.
        int samples = (pcm.length / 2) & ~1;
        byte[] adpcm = new byte[HEADER_SIZE + samples / 2];

        // The header holds the state before this block's samples, which is where the decoder must
        // start.
        adpcm[0] = (byte) (encPredicted >> 8);
        adpcm[1] = (byte) encPredicted;
        adpcm[2] = (byte) encIndex;
        adpcm[3] = 0;

        for (int s = 0; s < samples; s++)
        {
            // Input is little-endian, whichever byte order decode writes.
            int sample = (short) ((pcm[2 * s] & 0xFF) | ((pcm[2 * s + 1] & 0xFF) << 8));
            int step = STEP_TABLE[encIndex];
            int diff = sample - encPredicted;
            int code = 0;

            if (diff < 0)
            {
                code = 8;
                diff = -diff;
            }

            // delta mirrors the decoder's diff sum. The encoder then tracks exactly what the
            // decoder will rebuild, not the true sample.
            int delta = step >> 3;
            if (diff >= step)
            {
                code |= 4;
                diff -= step;
                delta += step;
            }
            // Each halving tests the next code bit. Step 16 compares against 16, then 8, then 4.
            step >>= 1;
            if (diff >= step)
            {
                code |= 2;
                diff -= step;
                delta += step;
            }
            step >>= 1;
            if (diff >= step)
            {
                code |= 1;
                delta += step;
            }

            if ((code & 8) != 0)
            {
                encPredicted -= delta;
            }
            else
            {
                encPredicted += delta;
            }
            encPredicted = clampSample(encPredicted);
            encIndex = clampIndex(encIndex + INDEX_TABLE[code]);

            if ((s & 1) == 0)
            {
                // An even sample takes the high nibble and overwrites the byte. The odd sample
                // that follows ORs into the low nibble.
                adpcm[HEADER_SIZE + s / 2] = (byte) (code << 4);
            }
            else
            {
                adpcm[HEADER_SIZE + s / 2] |= (byte) code;
            }
        }

        return adpcm;
    }

    private static int clampSample(int sample)
    {
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
    }

    private static int clampIndex(int index)
    {
        return Math.max(0, Math.min(STEP_TABLE.length - 1, index));
    }
}
