package uk.org.minerio.control;

/**
 * Text fragments for building live and replay CGI query strings. Each parameter is a name,
 * CGI_EQUALS and a value, and parameters are joined with CGI_AND.
 */
public interface ICgiCommandDefinitions {

    // Remember to include the "?" at the end when building the url. Some of these items
    // relate only to replay.
    public static final String CGI_LIVE = "display_pic.cgi?"; // Need this & server name & port & '/' to make up the whole thing, together with an id

    /**
     * Like CGI_LIVE, it ends in "?" so the first parameter can follow directly.
     */
    public static final String CGI_REPLAY = "replay_pic.cgi?"; // Need this & server name & port & '/' to make up the whole thing, together with an id

    /** Needs to come after the resolution parameter in a replay SET up string.
     */
    public static final String LIVE_PLAY = "LIVE_PLAY";

    // Literals used in building the query string for the replay cgi.
    public static final String REPLAY_PLAY = "PLAY";
    /**
     * Replay commands; REPLAY_PLAY_DROP_FRAMES below is built on REPLAY_FFWD.
     */
    public static final String REPLAY_STOP = "STOP";
    public static final String REPLAY_RWND = "RWND";
    public static final String REPLAY_FADV = "FADV";
    public static final String REPLAY_FRWND = "FRWND";
    public static final String REPLAY_FFWD = "FFWD";

    /**
     * These separators are the only joiners used when composite strings are built in this
     * interface.
     */
    public static final String CGI_AND = "&";
    public static final String CGI_EQUALS = "=";

    // common components
    public static final String CGI_ID = "id";
    public static final String CGI_CONTROL = "control";
    public static final String CGI_RES = "res";

    // replay components used in a SETUP query
    public static final String CGI_FFMULT = "ffmult"; // Fast Play multiplier
    public static final String CGI_RATE = "rate"; // frame rate
    public static final String CGI_PKT_SIZE = "pkt_size"; // sending packet size 16 - 256
    public static final String CGI_NBUFFERS = "nbuffers"; // Number of buffers 1 to 20
    public static final String CGI_TIME = "time"; /* Currently only in the SETUP query, when we
     * do seek by time we send the SETUP query
     * agin rather than a SEEK command.
     * Contents of format yyyymmddhhmmss
     */
    public static final String CGI_LOCAL = "local"; // local time = 1, GMT = 0

    // Optional repay components used in a LIVE query
    /** Used in live cgi query string to set the high definition mode. i.e. Returns double the resolution
     * i.e. Full PAL or full NTSC
     */
    public static final String CGI_FORMAT = "format";
    /** Used in live cgi query string to set the resolution */
    public static final String CGI_TXMODE = "txmode";
    /** Used in live cgi query string containing any text to be overlayed upon the image */
    public static final String CGI_TEXT = "text";


    // LIVE and SETUP command
    public static final String CGI_SEQ = "seq"; // set by Client, integer from incoming SETUP, plays any part in q/c

    // STREAM query
    public static final String CGI_CAM = "cam"; // requested camera no, optional
    public static final String CGI_AUDIO = "audio"; // bool, requesting aud
    public static final String CGI_AUDMODE = "audmode"; // aud sampling rate 0=128KHz 1=16,2=32,3+=64

    public static final String CGI_AUDMASK = "audmask"; // Mask of audio channels to transmit, default all

    public static final String CGI_FIELDS = "fields"; /* Used in live cgi query for returning the
     * data, bit 0 = fields, bit 1 = live/replayed
     */
    public static final String MP4MODE_GOV = "gov";
    public static final String CGI_MP4MODE = "mp4mode";

    /** Need FFWD command and this parameter set to anything other than 0 for rev play. Passing zero as an argument plays live.
     * "&ffmult=1" plays fwd at rate.
     * "&ffmult=-1" plays reverse at rate.
     * "&ffmult=256" &ffmult=-256" play fwd / reverse at 256 * rate in SETUP.
     */
    public static final String REPLAY_PLAY_DROP_FRAMES = REPLAY_FFWD + CGI_AND + CGI_FFMULT + CGI_EQUALS + "1" + CGI_AND + "pframes" + CGI_EQUALS + "on"; // For optional frame dropping
}
