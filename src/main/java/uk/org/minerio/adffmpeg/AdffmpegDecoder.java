package uk.org.minerio.adffmpeg;

/**
 * These are thin accessors to ffmpeg native prototypes for accessing the various codecs and processes required during
 * decoding. They try to mirror the methods as far as possible so the calls can be correctly made by another coder who
 * may want to tinker!
  * @TODO: Investigate glue/tuning/processing type functions which allow specification of additional options.
 */
public class AdffmpegDecoder extends Adffmpeg {

    /**
     * Every constructor goes through Adffmpeg, so its static block loads and checks the native
     * library first.
     */
    public AdffmpegDecoder(String pixFmtStr) {
        super(pixFmtStr);
    }

    /**
     * Throws if the named codec is not found.
     */
    public AdffmpegDecoder(String codecName, String pixFmtStr) throws RuntimeException {
        super(codecName, pixFmtStr);
    }

    /**
     * numSpecs is passed through unchanged alongside waveSpecs.
     */
    public AdffmpegDecoder(String[] waveSpecs, int numSpecs) throws RuntimeException {
        super(waveSpecs, numSpecs);
    }
}
