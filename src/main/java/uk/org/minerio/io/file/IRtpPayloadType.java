/*
 * Integer payload type codes, one for each audio encoding and sample rate named, held as
 * constants.
 */
package uk.org.minerio.io.file;

public interface IRtpPayloadType {

    public static final int PCM_8000HZ = 100;
    public static final int PCM_11025HZ = 101;
    public static final int PCM_16000HZ = 102;
    public static final int PCM_22050HZ = 103;
    public static final int PCM_32000HZ = 104;
    public static final int PCM_48000HZ = 105;

    /**
     * The codes are not grouped by encoding: ADPCM values sit at 5–6, 16–17 and 96–98, and PCM
     * values at 11 and 100–105.
     */
    public static final int ADPCM_32000HZ = 96;
    public static final int ADPCM_44100HZ = 97;
    public static final int ADPCM_48000HZ = 98;

    public static final int ADPCM_8000HZ = 5;
    public static final int ADPCM_16000HZ = 6;

    public static final int PCM_44100HZ = 11;

    public static final int ADPCM_11025HZ = 16;
    public static final int ADPCM_22050HZ = 17;
}
