/*
 * Callback interface for audio changes, with RTP payload type numbers for ADPCM audio and the
 * sample rates they pair with.
 */
package uk.org.minerio.control;

import uk.org.minerio.swing.State;

public interface AudioControl extends MineRioControl {

    // ADPCM RTP Payload Types
    public static final int RTP_PAYLOAD_TYPE_8000HZ_ADPCM = 5;

    public static final int RTP_PAYLOAD_TYPE_11025HZ_ADPCM = 16;

    public static final int RTP_PAYLOAD_TYPE_16000HZ_ADPCM = 6;

    public static final int RTP_PAYLOAD_TYPE_22050HZ_ADPCM = 17;

    public static final int RTP_PAYLOAD_TYPE_32000HZ_ADPCM = 96;

    public static final int RTP_PAYLOAD_TYPE_44100HZ_ADPCM = 97;

    public static final int RTP_PAYLOAD_TYPE_48000HZ_ADPCM = 98;

    public static final int SAMPLE_RATE_8000HZ = 8000;

    public static final int SAMPLE_RATE_11025HZ = 11025;

    public static final int SAMPLE_RATE_16000HZ = 16000;

    public static final int SAMPLE_RATE_22050HZ = 22050;

    public static final int SAMPLE_RATE_32000HZ = 32000;

    public static final int SAMPLE_RATE_44100HZ = 44100;

    public static final int SAMPLE_RATE_48000HZ = 48000;



    void onAudioChannelChange(int newChannelNo);

    /**
     * Receives the channel count, with 0 when there is no viewer or host.
     */
    void onHostChange(int newNumAudioChannels);

    void onViewerControlStateChange(State newState);
}
