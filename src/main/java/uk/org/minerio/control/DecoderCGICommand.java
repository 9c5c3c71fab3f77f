package uk.org.minerio.control;

import fj.data.Option;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.util.IPAddressValidator;

/**
 * Abstract base class which defines the interface for classes which can have
 * one or more CGI commands associated with them. For undefined commands, null
 * should be returned.
 * <p/>
 */
public abstract class DecoderCGICommand
                implements CgiCommandGenerator, DecoderCgiCommandGenerator {

    //==================================
    // CGI parameters from editor page
    //==================================
    /** Camera input channel number parameter*/
    public static final String EDQP_CGI_CAMERA = "cam";
    /** Fields parameter*/
    public static final String EDQP_CGI_FIELDS = "fields";
    /** Video resolution parameter*/
    public static final String EDQP_CGI_RESOLUTION = "res";
    /** Channel sequence parameter*/
    public static final String EDQP_CGI_SEQUENCE = "seq";
    /** Sequence dwell time parameter*/
    public static final String EDQP_CGI_DWELL = "dwell";
    /** Alternative Connection ID for multiple segments parameter*/
    public static final String EDQP_CGI_ID = "id";
    /** Duration index parameter*/
    public static final String EDQP_CGI_DINDEX = "dindex";
    /** Pre-selected bitrate flag parameter*/
    public static final String EDQP_CGI_PRESEL = "presel";
    /** Audio source channel parameter*/
    public static final String EDQP_CGI_CHANNEL = "channel";
    /** System I/O bandwidth parameter*/
    public static final String EDQP_CGI_RATE = "rate";
    /** Enforce frame quality parameter*/
    public static final String EDQP_CGI_FORCEDQ = "forcedq";
    /** Maximum duration parameter*/
    public static final String EDQP_CGI_DURATION = "duration";
    /** Buffer count parameter*/
    public static final String EDQP_CGI_NBUFFERS = "nbuffers";
    /** Telemetry data type in queue parameter */
    public static final String EDQP_CGI_TELEMQ = "telemq";
    /** Packet size parameter*/
    public static final String EDQP_CGI_PKT_SIZE = "pkt_size";
    /** Packet UDP port number parameter*/
    public static final String EDQP_CGI_UDP_PORT = "udp_port";
    /** Audio enable flag parameter */
    public static final String EDQP_CGI_AUDIO = "audio";
    /** Data format parameter */
    public static final String EDQP_CGI_FORMAT = "format";
    /** Audio mode (IF audio) parameter */
    public static final String EDQP_CGI_AUDMODE = "audmode";
    /** Network transmission mode parameter */
    public static final String EDQP_CGI_TXMODE = "txmode";
    /** PPS value (for MP4) parameter */
    public static final String EDQP_CGI_PPS = "pps";
    /** MP4 rate control mode parameter */
    public static final String EDQP_CGI_MP4RATE = "mp4rate";
    /** Replace failed(-ed) camera flag parameter */
    public static final String EDQP_CGI_REPCAMFAIL = "repcamfail";
    /** Slave IP address (DVR appliance) parameter */
    public static final String EDQP_CGI_SLAVE_IP = "slaveip";
    /** Output video channel index parameter */
    public static final String EDQP_CGI_OPCHAN = "opchan";
    /** Proxy mode parameter */
    public static final String EDQP_CGI_PROXY_MODE = "proxymode";
    /** Proxy priority parameter */
    public static final String EDQP_CGI_PROXY_PRIORITY = "proxypri";
    /** Proxy retry time parameter  */
    public static final String EDQP_CGI_PROXY_RETRY = "proxyretry";

    //==========================================================
    // Default settings for Variables loaded from the editor page
    //==========================================================
    /** Default camera number input parameter value */
    public static final String EDQP_CGI_CAMERA_DEFAULT = "1";
    /** Default "fields" parameter value*/
    public static final String EDQP_CGI_FIELDS_DEFAULT = "0";
    /** Default video resolution parameter value*/
    public static final String EDQP_CGI_RESOLUTION_DEFAULT = "med";
    /** Default channel sequence parameter value*/
    public static final String EDQP_CGI_SEQUENCE_DEFAULT = "0";
    /** Default sequence dwell time parameter value*/
    public static final String EDQP_CGI_DWELL_DEFAULT = "0";
    /** Default Connection ID parameter value*/
    public static final String EDQP_CGI_ID_DEFAULT = "0";
    /** Default duration index parameter value*/
    public static final String EDQP_CGI_DINDEX_DEFAULT = "0";
    /** Default pre-selected bitrate flag parameter value*/
    public static final String EDQP_CGI_PRESEL_DEFAULT = "0";
    /** Default Audio source channel parameter value*/
    public static final String EDQP_CGI_CHANNEL_DEFAULT = "-1";
    /** Default system I/O bandwidth parameter value*/
    public static final String EDQP_CGI_RATE_DEFAULT = "0";
    /** Default frame quality parameter value*/
    public static final String EDQP_CGI_FORCEDQ_DEFAULT = "0";
    /** Default maximum duration parameter value*/
    public static final String EDQP_CGI_DURATION_DEFAULT = "0";
    /** Default buffer count parameter value*/
    public static final String EDQP_CGI_NBUFFERS_DEFAULT = "0";
    /** Default telemetry data type in queue parameter value */
    public static final String EDQP_CGI_TELEMQ_DEFAULT = "-1";
    /** Default Packet size parameter value */
    public static final String EDQP_CGI_PKT_SIZE_DEFAULT = "0";
    /** Default Packet UDP port number parameter value */
    public static final String EDQP_CGI_UDP_PORT_DEFAULT = "0";
    /** Default Audio enable flag parameter value*/
    public static final String EDQP_CGI_AUDIO_DEFAULT = "0";
    /** Default Data format parameter value */
    public static final String EDQP_CGI_FORMAT_DEFAULT = "jfif";
    /** Default Audio mode parameter value; the default is omitted from the URL */
    public static final String EDQP_CGI_AUDMODE_DEFAULT = "udp";
    /** Default Network transmission mode parameter value */
    public static final String EDQP_CGI_TXMODE_DEFAULT = "mime";
    /** Default PPS value (for MP4) parameter value */
    public static final String EDQP_CGI_PPS_DEFAULT = "1";
    /** Default MP4 rate control mode parameter value */
    public static final String EDQP_CGI_MP4RATE_DEFAULT = "0";
    /** Default Replace failed(-ed) camera flag parameter value */
    public static final String EDQP_CGI_REPCAMFAIL_DEFAULT = "0";
    /** Default Slave IP address (DVR appliance) parameter value */
    public static final String EDQP_CGI_SLAVE_IP_DEFAULT = "0.0.0.0";
    /** Default Proxy mode parameter value */
    public static final String EDQP_CGI_PROXY_MODE_DEFAULT = "transient";
    /** Default Proxy priority parameter value */
    public static final String EDQP_CGI_PROXY_PRIORITY_DEFAULT = "1";
    /** Default Proxy retry time parameter value  */
    public static final String EDQP_CGI_PROXY_RETRY_DEFAULT = "0";

    /** Equals symbol for creating CGI command */
    public static final String EQUALS = "=";

    /**
     * List of Connections available for observer application
     */
    protected List<Connections> _connectionsList;

    /**
     * The string array of CGI commands for display segment or replay module
     */
    protected String[] _cgiCommands;

    /**
     * The replay specific CGI set for the monitor.
     */
    protected String[] _replayCGIs;

    /**
     * The live player specific CGI set for this particular monitor.
     */
    protected String[] _liveCGIs;


    protected Segment _segment;

    protected Monitor _monitor;

    protected final Decoder _decoder;

    /**
     * With PROPERTY_SHEET, getCGICommands asks for the sequence form of the connection. Only
     * OBSERVER_LAYOUT asks for the camera form.
     */
    protected DecoderCgiCommandGenerator.DecoderConfigurationSource _cgiConnectionSource =
            DecoderCgiCommandGenerator.DecoderConfigurationSource.PROPERTY_SHEET;

    protected int _nCodecs;
    protected int _nSegments;
    /**
     * New instances start as live, so getCGICommands uses the live command path until
     * setLive(false) is called.
     */
    protected boolean _isLive = true;
    /**
     * Whether the variables can be used to retrieve live or thumbnails.
     */
    private boolean _useVariableData;
    /**
     * Whether the camera (rather than the sequence) was specified as the
     * data source.
     */
    private boolean _useCamera;

    /**
     * Constructor. Should be extended.
     */
    protected DecoderCGICommand(Decoder decoder)
    {
        _decoder = decoder;
        // The counts are taken once here. getConnectionIndex reads the segment count from the
        // decoder again each time. The decoder must be non-null.
        _nSegments = _decoder.getSegmentCount();
        _nCodecs = _decoder.getMonitorCount();
    }

    public abstract String[] getCgiCommand();

    @Override
    public final DecoderCgiCommandGenerator.DecoderConfigurationSource getCgiConnectionSource()
    {
        return _cgiConnectionSource;
    }

    @Override
    public final void setCgiConnectionSource(DecoderCgiCommandGenerator
                                                     .DecoderConfigurationSource source)
    {
        _cgiConnectionSource = source;
    }

    @Override
    public final String getConnectionsCGI()
    {
        StringBuilder result = new StringBuilder();
        result.append(getUrl())
              .append(VARIABLE_CGI)
              .append(VARIABLE_CONNECTIONS);
        return (result.toString());
    }

    @Override
    public final String getLayoutsCGI()
    {
        StringBuilder result = new StringBuilder();
        result.append(getUrl())
              .append(VARIABLE_CGI)
              .append(VARIABLE_LAYOUTS);
        return(result.toString());
    }


    /**
     * Set whether this is live or not for possible thumbnail prefetching.
     */
    @Override
    public final void setLive(final boolean isLive) {
        _isLive = isLive;
    }

    @Override
    public final void setLiveCgis(final String[] cgi) {
        _liveCGIs = cgi;
    }

    @Override
    public final void setReplayCgis(String[] cgis) {
        _replayCGIs = cgis;
    }

    /**
     * Tells whether this monitor is showing live or not.
     * @return true for live, false for replay.
     */
    public final boolean isLive() {
        return(_isLive);
    }

    public final void setMonitor(final Monitor m) {
        _monitor = m;
    }

    /**
     * Gets the index (as used by the ad_variable.cgi) of the monitor and
     * segment combination.
     *
     * @return The index of the monitor and segment combination, or -1 if
     * there is no monitor, decoder or segment.
     */
    public final int getConnectionIndex()
    {
        int retInt = -1;

        if (_monitor != null)
        {
            // The index of the connection in the real DVR is the actual
            // id minus one.
            final int mid = (_monitor.getId() - 1);

            if ((_decoder != null) && (_segment != null))
            {
                // The index is zero-based, and each monitor owns a block as long as the decoder's
                // segment count. For example, monitor id 2, segment count 4 and segment id 3 give
                // (2-1)*4+3-1 = 6.
                retInt = mid * _decoder.getSegmentCount() + _segment.getSegmentId() - 1;
            }
        }

        return(retInt);
    }

    /**
     * Gets the connection string, either with or without the entire CGI string.
     * This method returns the text without any escaping that might be required.
     * <p/>
     * If the connection cannot be formed, an empty quoted value is used.
     *
     * @param addCgi   True for a full CGI command, false for just the string.
     * @param useCam   True to use camera, false for sequence.
     *
     * @return The connection string, or null if there is no segment.
     */
    public final String getConnectionString(final boolean addCgi,
                                            final boolean useCam)
    {
        String retStr = null;
        boolean abandon = false;

        final Segment seg = _segment;

        if (seg != null)
        {
            String ip = getSlaveIpAddress(seg.getAddress());

            // The IP address must be valid.
            if ((ip != null) && (ip.length() > 7))
            {
                retStr = "\""+"slaveip="+ip;

                final String seqStr = seg.getSequenceMask();
                boolean camera = useCam;
                if (!camera && seqStr != null)
                {
                    int seqNo = 0;
                    try
                    {
                        // The sequence mask is read as hexadecimal, so "1F" gives 31. An
                        // unparsable mask leaves seqNo at 0.
                        seqNo = Integer.parseInt(seqStr, 16);
                    }
                    catch (NumberFormatException nfe)
                    {
                        // An unparsable mask is treated as no sequence.
                    }

                    if ((seqNo <= 0) || (seg.getDwellTime() <= 0))
                    {
                        camera = true;
                    }
                }

                // This is remembered for getCommandTerminal, so the command suffix always matches
                // the most recent connection string built.
                _useCamera = camera;
                // If the camera is used
                if (camera)
                {
                    if (_segment.getChannel()  > 0)
                    {
                        retStr += "%2C"+EDQP_CGI_CAMERA+"="+_segment.getChannel();
                    }
                    else
                    {
                        // A channel of zero or less cannot address a camera, so an empty quoted
                        // value is sent instead.
                        abandon = true;
                    }
                }
                // the sequence is used instead.
                else
                {
                    retStr += ";;"+"%2C"+EDQP_CGI_SEQUENCE+EQUALS+_segment.getSequenceMask();
                    retStr += "%26"+EDQP_CGI_DWELL+EQUALS+_segment.getDwellTime();
                }


                // This closes the quote opened with "slaveip=", so the whole connection is one
                // quoted value.
                retStr += '"';
                if (addCgi)
                {
                    // The leading '?' makes this the first query parameter once makeCgi appends it
                    // after "test.var". The index is -1 when there is no monitor.
                    retStr = "?connections["
                             + (getConnectionIndex())
                             + "]="
                             + retStr;
                }
            }
            else
            {
                abandon = true;
            }
        }

        if (abandon)
        {
            // An abandoned connection still yields an entry, for example ?connections[6]="". When
            // there is no segment, abandon stays false and null is returned, so makeCgi also
            // returns null.
            retStr = (addCgi) ?
                    "?connections["
                    + (getConnectionIndex())
                    + "]=\""+"\""
                    : "\""+"\"";
        }

        return (retStr);

    }

    public final boolean useVariableData()
    {
        return _useVariableData;
    }

    public final void setUseVariableData(boolean uvd)
    {
        _useVariableData = uvd;
    }

    // Accessor for use by sub-classes
    protected final String[] getReplayCgis()
    {
        return _replayCGIs;
    }

    /**
     * Returns the URL of the decoder, ready for sub-classes to add the
     * actual CGI command.
     *
     * @return the URL of the decoder, ready for further processing.
     */
    protected final String getUrl() {
        String url = "http://"+_decoder.getUrl();
        // This guarantees exactly one '/' between the decoder address and the CGI name, whether or
        // not the decoder URL already ends with one.
        if (!url.endsWith("/")) {
            url += '/';
        }
        return url;
    }

    /**
     * Creates the variable CGI command with the correct parameters.
     *
     * @param command String array with the real command(s) to be fetched
     *
     * @return The full variable command.
     */
    protected final String[] getCGICommands(String[] command) {
        String[] retStr = new String[1];

        // The camera is only used when the source of the command is the
        // observer layout, otherwise the sequence is used.
        final String connection = getConnectionString(true, isFromObserverLayout());

        final String layout = getLayout();

        String commands;
        if (_isLive)
        {
            commands = getLiveCommand(command);

        }
        else
        {
            commands = getReplayCommand(command);
        }

        final String cgi = getCGI();

        retStr[0] = makeCgi(cgi, connection, layout, commands);
        return retStr;
    }

    /**
     * Get the layout variable part of the variable CGI
     *
     * @return The string containing the layout variable CGI parameters
     */
    protected final String getLayout() {
        String retStr = "";

        if (_monitor != null) {

            final int mid = _monitor.getId() - 1;
            final int layout;
            layout = _monitor.getLayoutIndex();
            // This produces, for example, "&layouts[0]=3" for monitor id 1 with layout index 3.
            // Without a monitor, it produces an empty string.
            retStr += "&" + "layouts" + '[' + mid + "]=" + layout;

        }

        return retStr;
    }

    /**
     * Merge all the parts together to create the variable CGI string
     *
     * @param cgi The CGI type (test.var)
     * @param connections The connection variables part
     * @param layouts The layout variable part
     * @param commands The commands variable part
     *
     * @return The variable CGI command, or null if there are no connections
     */
    protected final String makeCgi(String cgi, String connections, String layouts, String commands) {

        String retCgi = null;
        if (connections != null) {
            // The connection part starts with '?', so the concatenation reads url +
            // "test.var?connections[n]=..." followed by the '&'-prefixed layout and command parts.
            retCgi  = getUrl() + cgi + connections + layouts + commands;
        }

        return retCgi;
    }


    /**
     * Defines the CGI type we are using.
     *
     * @return CGI "test.var"
     */
    protected static String getCGI() { return DecoderCGICommand.TEST_VAR; }

    /**
     * Format the url with editor-specific CGI parameters
     *
     * @return The string containing the individual camera CGI parameters
     */
    protected final String[] getCgiCommandFromEditor() {

        String[] retStr = new String[1];

        if (getSlaveIp() != null && getSlaveIp().length() > 7 || !useVariableData()) {

            retStr[0] = LIVE_CGI;

            // All 28 cases run only with variable data. Otherwise the loop stops after mp4rate, so
            // id, cam, the proxy settings, seq, dwell, opchan, slaveip, audmode and audio are left
            // out.
            int max     = 28;
            if (!useVariableData()) {
                max = 17;
            }

            String param = "";

            // Form the rest of the command
            for (int count = 0; count < max; count++) {

                // The case order fixes the order of the parameters in the URL.
                switch (count) {
                    case 0:  param = getFields();
                        break;
                    case 1:  param = getResolution();
                        break;
                    case 2:  param = getRepCamFail();
                        break;
                    case 3:  param = getDIndex();
                        break;
                    case 4:  param = getPresel();
                        break;
                    case 5:  param = getChannel();
                        break;
                    case 6:  param = getRate();
                        break;
                    case 7:  param = getForceDq();
                        break;
                    case 8:  param = getDuration();
                        break;
                    case 9:  param = getNBuffers();
                        break;
                    case 10: param = getTelemQ();
                        break;
                    case 11: param = getPacketSize();
                        break;
                    case 12: param = getUdpPort();
                        break;
                    case 13: param = getFormat();
                        break;
                    case 14: param = getTxMode();
                        break;
                    case 15: param = getPps();
                        break;
                    case 16: param = getMp4Rate();
                        break;
                    case 17: param = getConnectionId();
                        break;
                    case 18: param = getCamera();
                        break;
                    case 19: param = getProxyMode();
                        break;
                    case 20: param = getProxyPriority();
                        break;
                    case 21: param = getProxyRetry();
                        break;
                    case 22: param = getSequence();
                        break;
                    case 23: param = getDwell();
                        break;
                    case 24: param = getOutputChannel();
                        break;
                    case 25: param = getSlaveIp();
                        break;
                    case 26: param = getAudioMode();
                        break;
                    case 27: param = getAudio();
                        break;

                    default: // never happens!
                        break;
                }

                // Values equal to their defaults come back empty and are skipped, so only
                // non-default parameters appear. A '&' is added only when the text does not
                // already end with '?' or '&'.
                if (param != null && !param.isEmpty()) {

                    if (!retStr[0].endsWith("?") && !retStr[0].endsWith("&")) {
                        retStr[0] += "&";
                    }
                    retStr[0] += param;
                }
            }

            // avoid a trailing '&'
            if (retStr[0].endsWith("&")) {
                retStr[0] = retStr[0].substring(0, retStr[0].length()-1);
            }

            String url = getUrl();
            // Without variable data, the result is the bare "ad_display_pic.cgi?..." with no
            // decoder URL in front.
            if (useVariableData()) {
                retStr[0] = url + retStr[0];
            }
        }

        return retStr;
    }


    protected final String getReplayCommand() {
        return getCommand(_replayCGIs);
    }

    protected final String getReplayCommand(String[] commands) {
        return getCommand(commands);
    }

    /**
     * Generic method called by getReplayCommand and getLiveCommand to do the
     * actual work for them both.
     *
     * @param commands The array of commands used in the command
     * string for this monitor.
     *
     * @return The variable cgi string for the given monitor and segment.
     */
    protected final String getCommand(final String[] commands) {
        final StringBuilder retStr = new StringBuilder();

        final Monitor m = (_monitor);

        if (m != null) {

            final int mid = m.getId() - 1;

            // Essentially: &commands[%d]="commands[0]","commands[1]",...,"commands[n]<terminal>"
            retStr.append("&commands[" + mid + "]=");
            // The array must be non-null and non-empty. An empty array leaves nothing to trim in
            // getEncodedCGI, and deleteCharAt(-1) then throws.
            retStr.append(getEncodedCGI(commands));
            // The terminal goes just before the final closing quote. For example, {"a","b"} for
            // monitor id 1 in sequence mode gives &commands[0]="a","b%26".
            retStr.insert(retStr.length() - 1, getCommandTerminal());
        }

        return retStr.toString();
    }

    /**
     * For some of the CGIs (command[] etc.) there are substitute strings for
     * some characters to make them work properly. This method does this
     * conversion as well as forming the correctly delimited string.
     *
     * @param cgis The CGI string array to be encoded.
     *
     * @return The encoded CGI string.
     */
    protected static String getEncodedCGI(final String[] cgis) {
        StringBuilder sb = new StringBuilder();

        for (String cgi : cgis)
        {
            sb.append('"');

            // A null entry is sent as an empty quoted string, so its position in the list is kept.
            if (cgi != null)
            {
                sb.append(getEncodedString(cgi));
            }

            sb.append("\",");
        }

        // This removes the comma left after the last entry.
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    /**
     * Replaces certain CGI command characters with their encoded counterparts.
     * This is needed because strings within the CGI command string can contain
     * characters that cause the URL to be misformed.
     *
     * @param str The string capable of being used in the CGI URL.
     *
     * @return The string to be used in a CGI URL.
     */
    protected static String getEncodedString(final String str)
    {
        String retStr;
        // '&' and ',' would otherwise split the query or the quoted list. For example, "a&b,c"
        // becomes "a%26b%2Cc". Neither replacement adds the other's character, so their order does
        // not matter.
        retStr = str.replace("&", "%26");
        retStr = retStr.replace(",", "%2C");
        return retStr;
    }

    /**
     * Only toExternalForm carries data. The other members return null or 0, or throw.
     */
    static final class Connections implements ConnectionFactory {

        private final String _toExternalForm;

        Connections(String toExternalForm) {
            _toExternalForm = toExternalForm;
        }

        @Override
        public String getHost() {
            return null;
        }

        @Override
        public int getPort() {
            return 0;
        }

        @NotNull
        @Override
        public Option<String> getQueryOption() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getPath() {
            return null;
        }

        @Override
        public Host getHostAsHost() {
            throw null;
        }

        @Override
        public int getChannel(Option<CommentEvent> comment) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Connection openConnection() throws IOException {
            return null;
        }

        @Override
        public String toExternalForm() {
            return _toExternalForm;
        }

    }

    protected final String getLiveCommand() {
        return getCommand(_liveCGIs);
    }

    protected final String getLiveCommand(String[] commands) {
        return getCommand(commands);
    }

    protected final boolean isFromObserverLayout() {
        return(_cgiConnectionSource ==
               DecoderCgiCommandGenerator.DecoderConfigurationSource.OBSERVER_LAYOUT);
    }

    private String getCommandTerminal() {
        // "%26" is an encoded '&' and is appended only in sequence mode. The value depends on the
        // last getConnectionString call.
        return (_useCamera) ? "" : "%26";
    }

    /**
     * Validates the address type and tries to convert it to an IP address
     * (with DNS.)
     *
     * @param address The address, can be IP or DNS.
     *
     * @return retStr The IP address, or null if an IP address cannot be
     * found.
     */
    private static String getSlaveIpAddress(final String address) {

        String retStr = address;

        // If the address is a DNS
        if (IPAddressValidator.validate(address) == IPAddressValidator.ipFormat.DNS) {
            try {
                final InetAddress ia = InetAddress.getByName(address);
                retStr = ia.getHostAddress();
            } catch (UnknownHostException e) {
                Logger.getLogger(DecoderCGICommand.class).error("", e);
                retStr = null;
            }
        }

        return retStr;
    }


    /**
     * Get the camera input channel parameter
     *
     * @return cam -- The input channel number parameter
     */
    private String getCamera() {
        String retStr = EDQP_CGI_CAMERA + EQUALS + _segment.getChannel();
        // The value is compared by its string form, so channel 1 is omitted as the default.
        if (EDQP_CGI_CAMERA_DEFAULT.equals(String.valueOf(_segment.getChannel()))) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the fields parameter
     *
     * @return fields -- The fields parameter
     */
    private static String getFields() {
        String retStr = EDQP_CGI_FIELDS + EQUALS + Monitor.getFields();
        if (EDQP_CGI_FIELDS_DEFAULT.equals(String.valueOf(Monitor.getFields()))) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the video resolution parameter
     *
     * @return res -- The video resolution parameter
     */
    private String getResolution() {
        String retStr = EDQP_CGI_RESOLUTION + EQUALS + _monitor.getCurrentResolution();
        if (EDQP_CGI_RESOLUTION_DEFAULT.equals(_monitor.getCurrentResolution())) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the channel sequence parameter
     *
     * @return seq -- The channel sequence parameter
     */
    private String getSequence() {
        String retStr = EDQP_CGI_SEQUENCE + EQUALS + _segment.getSequenceMask();
        if (EDQP_CGI_SEQUENCE_DEFAULT.equals(_segment.getSequenceMask())) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the sequence dwell time parameter
     *
     * @return dwell -- The sequence dwell time parameter
     */
    private String getDwell() {
        String retStr = EDQP_CGI_DWELL + EQUALS + _segment.getDwellTime();
        if (EDQP_CGI_DWELL_DEFAULT.equals(String.valueOf(_segment.getDwellTime()))) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the connection id parameter
     *
     * @return id -- The connection id parameter
     */
    private String getConnectionId() {
        String retStr = EDQP_CGI_ID + EQUALS + _monitor.getConnectionId();
        if (EDQP_CGI_ID_DEFAULT.equals(String.valueOf(_monitor.getConnectionId()))) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the duration index parameter
     *
     * @return dindex -- The connection duration index parameter
     */
    private static String getDIndex() {
        String retStr = EDQP_CGI_DINDEX + EQUALS + "0";
        if (EDQP_CGI_DINDEX_DEFAULT.equals("0")) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the pre-selected bitrate flag parameter
     *
     * @return presel -- The pre-selected bitrate flag parameter
     */
    private static String getPresel() {
        String retStr = EDQP_CGI_PRESEL + EQUALS + "0";
        if (EDQP_CGI_PRESEL_DEFAULT.equals("0")) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the audio source channel parameter
     *
     * @return channel -- The audio source channel parameter
     */
    private static String getChannel() {
        String retStr = EDQP_CGI_CHANNEL + EQUALS + "-1";
        if (EDQP_CGI_CHANNEL_DEFAULT.equals("-1")) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the system I/O bandwidth parameter
     *
     * @return rate -- The system I/O bandwidth parameter
     */
    private String getRate() {
        String retStr = EDQP_CGI_RATE + EQUALS + _monitor.getBandwidth();
        if (EDQP_CGI_RATE_DEFAULT.equals(String.valueOf(_monitor.getBandwidth()))) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the Force frame quality parameter
     *
     * @return forcedq -- The Force frame quality parameter
     */
    private static String getForceDq() {
        String retStr = EDQP_CGI_FORCEDQ + EQUALS + "0";
        if (EDQP_CGI_FORCEDQ_DEFAULT.equals("0")) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the maximum duration parameter
     *
     * @return duration -- The maximum duration parameter
     */
    private String getDuration() {
        String retStr = EDQP_CGI_DURATION + EQUALS + _monitor.getDuration();
        if (EDQP_CGI_DURATION_DEFAULT.equals(String.valueOf(_monitor.getDuration()))) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the flag set buffer count parameter
     *
     * @return nbuffers -- The flag set buffer count parameter
     */
    private String getNBuffers() {
        String retStr = EDQP_CGI_NBUFFERS + EQUALS + _monitor.getNBuffers();
        if (EDQP_CGI_NBUFFERS_DEFAULT.equals(String.valueOf(_monitor.getNBuffers()))) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the flag set for presence of a telemetry data type in the queue
     *
     * @return telemq -- The flag set for presence of a telemetry data type in the queue
     */
    private String getTelemQ() {
        String retStr = EDQP_CGI_TELEMQ + EQUALS + _monitor.getTelemq();
        if (EDQP_CGI_TELEMQ_DEFAULT.equals(String.valueOf(_monitor.getTelemq()))) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the packet size parameter
     *
     * @return pkt_size -- The packet size parameter
     */
    private String getPacketSize() {
        String retStr = EDQP_CGI_PKT_SIZE + EQUALS + _monitor.getPacketSize();
        if (EDQP_CGI_PKT_SIZE_DEFAULT.equals(String.valueOf(_monitor.getPacketSize()))) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the packet UDP port number parameter
     *
     * @return udp_port -- The packet UDP port number parameter
     */
    private String getUdpPort() {
        String retStr = EDQP_CGI_UDP_PORT + EQUALS + _monitor.getUdpPort();
        if (EDQP_CGI_UDP_PORT_DEFAULT.equals(String.valueOf(_monitor.getUdpPort()))) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the audio enable parameter
     *
     * @return audio -- The audio enable parameter
     */
    private String getAudio() {
        String retStr = EDQP_CGI_AUDIO + EQUALS + _monitor.getAudio();
        if (EDQP_CGI_AUDIO_DEFAULT.equals(_monitor.getAudio())) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the data format parameter
     *
     * @return format -- The data format parameter
     */
    private String getFormat() {
        String retStr = EDQP_CGI_FORMAT + EQUALS + _monitor.getFormat();
        if (EDQP_CGI_FORMAT_DEFAULT.equals(_monitor.getFormat())) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the audio mode parameter; the default value is omitted.
     *
     * @return audmode -- The audio mode parameter
     */
    private String getAudioMode() {
        String retStr = EDQP_CGI_AUDMODE + EQUALS + _monitor.getAudmode();
        if (EDQP_CGI_AUDMODE_DEFAULT.equals(_monitor.getAudmode())) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the network transmission mode parameter
     *
     * @return txmode -- The network transmission mode parameter
     */
    private String getTxMode() {
        String retStr = EDQP_CGI_TXMODE + EQUALS + _monitor.getTxMode();
        if (EDQP_CGI_TXMODE_DEFAULT.equals(_monitor.getTxMode())) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the PPS value (for MP4) parameter
     *
     * @return pps -- The PPS value (for MP4) parameter
     */
    private String getPps() {
        String retStr = EDQP_CGI_PPS + EQUALS + _monitor.getPps();
        if (EDQP_CGI_PPS_DEFAULT.equals(String.valueOf(_monitor.getPps()))) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the MP4 rate control mode parameter
     *
     * @return mp4rate -- The MP4 rate control mode parameter
     */
    private String getMp4Rate() {
        String retStr = EDQP_CGI_MP4RATE + EQUALS + _monitor.getMp4Rate();
        if (EDQP_CGI_MP4RATE_DEFAULT.equals(String.valueOf(_monitor.getMp4Rate()))) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the replace failed(-ed) camera flag parameter
     *
     * @return repcamfail -- The replace failed(-ed) camera flag parameter
     */
    private String getRepCamFail() {
        String retStr = EDQP_CGI_REPCAMFAIL + EQUALS + _monitor.getRepcamfail();
        if (EDQP_CGI_REPCAMFAIL_DEFAULT.equals(String.valueOf(_monitor.getRepcamfail()))) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the Slave IP address (DVR appliance) parameter
     *
     * @return slaveip -- The Slave IP address (DVR appliance) parameter
     */
    private String getSlaveIp() {
        String retStr = "";
        if (_segment != null) {
            // This uses the raw segment address, not the DNS-resolved one that getConnectionString
            // sends.
            retStr = EDQP_CGI_SLAVE_IP + EQUALS + _segment.getAddress();
            if (EDQP_CGI_SLAVE_IP_DEFAULT.equals(_segment.getAddress())) {
                retStr = "";
            }
        }
        return retStr;
    }

    /**
     * Get the Output channel parameter
     *
     * @return opchan -- The output channel parameter
     */
    private String getOutputChannel() {
        String slave = EDQP_CGI_OPCHAN;
        int id = _monitor.getId();
        // This is always sent, never suppressed as a default, and it is zero-based: monitor id 3
        // gives opchan=2.
        return slave + EQUALS + (id-1);
    }

    /**
     * Get the proxy mode parameter
     *
     * @return proxymode -- The proxy mode parameter
     */
    private String getProxyMode() {
        String pm = "persistent";
        // A false proxy mode maps to "transient", the default, so only "persistent" ever appears
        // in the URL.
        if (!_segment.getProxyMode()) {
            pm = "transient";
        }
        String retStr = EDQP_CGI_PROXY_MODE + EQUALS + pm;
        if (EDQP_CGI_PROXY_MODE_DEFAULT.equals(pm)) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the proxy priority parameter
     *
     * @return proxypri -- The proxy priority parameter
     */
    private String getProxyPriority() {
        String retStr = EDQP_CGI_PROXY_PRIORITY + EQUALS + _segment.getProxyPriority();
        if (EDQP_CGI_PROXY_PRIORITY_DEFAULT.equals(String.valueOf(_segment.getProxyPriority()))) {
            retStr = "";
        }
        return retStr;
    }

    /**
     * Get the proxy retry time parameter
     *
     * @return proxyretry -- The proxy retry parameter
     */
    private String getProxyRetry() {
        String retStr = EDQP_CGI_PROXY_RETRY + EQUALS + _segment.getProxyRetry();
        if (EDQP_CGI_PROXY_RETRY_DEFAULT.equals(String.valueOf(_segment.getProxyRetry()))) {
            retStr = "";
        }
        return retStr;
    }

}
