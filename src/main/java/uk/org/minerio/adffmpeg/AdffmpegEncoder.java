package uk.org.minerio.adffmpeg;

/**
 * These are thin accessors to ffmpeg native prototypes for accessing the various codecs and processes required during
 * encoding. They try to mirror the methods as far as possible so the calls can be correctly made by another coder who
 * may want to tinker!
 * @TODO: Investigate glue/tuning/processing type functions which allow specification of additional options.
 */
public class AdffmpegEncoder extends Adffmpeg {

    public AdffmpegEncoder(boolean setupVideo, boolean setupAudio, AdffmpegEncoderParams params) throws RuntimeException {
        // The pixel format is fixed from params before any output is set up.
        super(params.getPixelFormat());
        // Negative native return codes are errors and are placed in the exception message.
        int err = setupRemux(params);
        if (err < 0) {
            throw new RuntimeException("Error setting up output file: " + err);
        }

        // Output must be set up before any encoder; a failure part way leaves earlier steps done.
        if (setupVideo) {
            err = setupVideoEncoder(params);
            if (err < 0) {
                throw new RuntimeException("Error setting up Video encoder: " + err);
            }
        }

        // Audio is skipped silently when params report no audio channels, even if setupAudio is
        // true.
        if (setupAudio && (params.getAudioChannels() > 0)) {
            err = setupAudioEncoder(params);
            if (err < 0) {
                throw new RuntimeException("Error setting up Audio encoder: " + err);
            }
        }
    }
}
