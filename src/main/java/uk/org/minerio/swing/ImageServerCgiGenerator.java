/*
 * Builds the CGI request URLs that a viewer uses to fetch live or replayed images from image
 * servers, and returns one connection factory per request. setModel must supply a JViewer first;
 * getCgiCommands then reads its command type and picks the live or the playback builder. Each
 * builder groups the viewer's connections into requests, either per host or one per connection
 * when the host uses the SQL policy. It builds the shared query suffix once, then for each request
 * adds the script name, a camera or sequence parameter, any audio parameters, that suffix and the
 * host's append strings. Choosing the policy for a host may first require an HTTP probe of that
 * host.
 */
package uk.org.minerio.swing;

import fj.data.Option;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.BitMask;
import uk.org.minerio.control.CgiCommandGenerator;
import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ConnectionFactory;
import uk.org.minerio.control.ConnectionRequest;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.SiteInfo;

public final class ImageServerCgiGenerator implements CgiCommandGenerator {

    /**
     * Identifier returned by getCgiGeneratorId.
     */
    public static final String ID = "ImageServerCgiGenerator";
    /**
     * Viewer model set by setModel; while it is null, getCgiCommands returns null.
     */
    JViewer _viewer;
    private final static Logger log = Logger.getLogger(ImageServerCgiGenerator.class);
    /**
     * Used by setAudmask to find the device and its audio mapping for a connection's host.
     */
    private JSiteTree siteTree;

    public ImageServerCgiGenerator(JSiteTree siteTree) {
        this.siteTree = siteTree;
    }

    /**
     * Returns null when no viewer has been set. The command type "LIVE_PLAY" selects the live
     * builder, and any other type selects playback.
     */
    @Override
    public ConnectionFactory[] getCgiCommands() {
        ConnectionFactory[] result = null;

        if (_viewer != null) {
            if ("LIVE_PLAY".equals(_viewer.getCgiCommandType())) {
                result = getCGILiveCommand();
            } else {
                result = getCGIPlaybackCommand();
            }
        }
        return result;
    }

    /**
     * Generate the user strings.
     * @param host
     * @param resolution (may be null)
     */
    public static String getUserStrings(final Host host, final @Nullable String resolution) {
        // Appends the host's universal string, then the string for the given resolution, and adds
        // a leading '&' to either when it lacks one. For example, universal "a=1" and "hi" with
        // high string "&b=2" give "&a=1&b=2". Unknown host data gives an empty string, and a null
        // or unrecognised resolution adds only the universal part.
        HostData hostData = HostData.getHostData(host);
        StringBuilder buffer = new StringBuilder();

        if (hostData != null) {
            String appendString = hostData.getUniversalAppendString();

            if ((appendString != null) && (appendString.length() > 0)) {
                if (appendString.startsWith("&") == false) {
                    buffer.append("&");
                }

                buffer.append(appendString);
            }

            if (resolution != null) {
                if (resolution.equals("hi") == true) {
                    String resAppendString = hostData.getHighResAppendString();

                    if ((resAppendString != null) && (resAppendString.length() > 0)) {
                        if (resAppendString.startsWith("&") == false) {
                            buffer.append("&");
                        }

                        buffer.append(resAppendString);
                    }
                } else if (resolution.equals("med") == true) {
                    String resAppendString = hostData.getMediumResAppendString();

                    if ((resAppendString != null) && (resAppendString.length() > 0)) {
                        if (resAppendString.startsWith("&") == false) {
                            buffer.append("&");
                        }

                        buffer.append(resAppendString);
                    }
                } else if (resolution.equals("lo") == true) {
                    String resAppendString = hostData.getLowResAppendString();

                    if ((resAppendString != null) && (resAppendString.length() > 0)) {
                        if (resAppendString.startsWith("&") == false) {
                            buffer.append("&");
                        }

                        buffer.append(resAppendString);
                    }
                }
            }
        }
        return buffer.toString();
    }

    /**
     * First groups connections into requests and attaches audio, then builds the query shared by
     * all requests, then builds one "display_pic.cgi" URL per request on that request's host and
     * protocol.
     */
    private synchronized ConnectionFactory[] getCGILiveCommand() {
        StringBuilder sb = new StringBuilder();
        List<ConnectionFactory> cgis = new ArrayList<ConnectionFactory>();
        List<ConnectionRequest> requests = new ArrayList<ConnectionRequest>();
        ConnectionFactory[] returnArray = null;
        JViewer jv = _viewer;

        if (jv != null) {
            ConnectionRequest req = null;
            // addRequests returns the request this connection joins, which is either an existing
            // one for the same host or a new one, and the camera is added to it.
            for (ViewerConnection conn : _viewer.getConnectionList()) {
                req = addRequests(requests, req, conn);
                req.addCamera(conn.getCamera());

                // Audio goes only on requests whose host equals the viewer's host. A viewer
                // without a host falls back to null, which no request host equals. The audio mask
                // comes from the connections at the active position.
                if (jv.getAudioChannel() > 0) {
                    if (req.getHost().equals(jv.getHost().orSome((Host) null))) {
                        req.setAudio(jv.getAudioChannel());

                        for (ViewerConnection activeConnection : jv.getConnectionAtPosition(jv.getActivePosition())) {
                            setAudmask(req, activeConnection);
                        }
                    }
                }
            }

            // The resolution is always sent. Rate, packet size and buffer count are sent only when
            // positive, and format and txmode are left out when they are "jfif" and "mime".
            sb.append("&");
            sb.append("res");
            sb.append("=");
            sb.append(jv.getLiveResolution());

            if (jv.getRate() > 0) {
                sb.append("&");
                sb.append("rate");
                sb.append("=");
                sb.append(jv.getRate());
            }

            if (jv.getPacketSize() > 0) {
                sb.append("&");
                sb.append("pkt_size");
                sb.append("=");
                sb.append(jv.getPacketSize());
            }

            if (jv.getNumberOfBuffers() > 0) {
                sb.append("&");
                sb.append("nbuffers");
                sb.append("=");
                sb.append(jv.getNumberOfBuffers());
            }

            if (jv.getImageFormat().equals("jfif") == false) {
                sb.append("&");
                sb.append("format");
                sb.append("=");
                sb.append(jv.getImageFormat());
            }

            if (jv.getStreamFormat().equals("mime") == false) {
                sb.append("&");
                sb.append("txmode");
                sb.append("=");
                sb.append(jv.getStreamFormat());
            }

            if (jv.getMp4Mode() != null) {
                sb.append("&");
                sb.append("mp4mode");
                sb.append("=");
                sb.append(jv.getMp4Mode());
            }

            // The viewer's extra suffix is appended as given, with a '&' added if it lacks one.
            if ((jv.getImageRequestSuffix() != null) && (jv.getImageRequestSuffix().length() > 0)) {
                if (jv.getImageRequestSuffix().startsWith("&") == false) {
                    sb.append("&");
                }

                sb.append(jv.getImageRequestSuffix());
            }

            // Computed once, so every request URL carries the same viewer-level parameters.
            String commonCGI = sb.toString();

            for (ConnectionRequest request : requests) {
                req = request;
                sb = new StringBuilder();
                sb.append("display_pic.cgi?");

                // A request holding several cameras sends its sequence as a hex string under
                // "seq"; a single camera is sent as "cam".
                if (req.getCameraCount() > 1) {
                    sb.append("seq");
                    sb.append("=");
                    sb.append(req.getSequence().toHexString());
                } else {
                    sb.append("cam");
                    sb.append("=");
                    sb.append(req.getCamera());
                }

                // Audio was set above only for the viewer's own host, so other hosts' URLs carry
                // no audio parameters.
                if (req.getAudio() > 0) {
                    sb.append("&");
                    sb.append("audio");
                    sb.append("=");
                    sb.append(req.getAudio());
                    sb.append("&");
                    sb.append("audmode");
                    sb.append("=");
                    sb.append("inline");
                }

                appendAudmask(sb, req, jv);

                if ((commonCGI != null) && (commonCGI.length() > 0)) {
                    sb.append(commonCGI);
                }

                // Host-specific strings come last and use the live resolution to pick the
                // resolution append string.
                sb.append(getUserStrings(req.getHost(), jv.getLiveResolution()));

                ConnectionFactory fullUrl = req.getHost().createConnectionFactory(req.getProtocol(),
                        sb.toString());

                cgis.add(fullUrl);
            }

            // With no connections the result is an empty array, not null.
            returnArray = new ConnectionFactory[cgis.size()];
            cgis.toArray(returnArray);
        }

        return returnArray;
    }

    /**
     * Sets a one-bit audio mask for the active connection's camera. When mapping is disabled, the
     * device is unknown or its mapping is empty, bit camera-1 is used, so camera 3 gives 1 << 2 =
     * 4. Otherwise the camera is looked up as a logical channel in the device's mapping.
     */
    private void setAudmask(ConnectionRequest req, ViewerConnection activeConnection) {
        if (_viewer.disableAudioMapping) {
            req.setAudmask(1 << (activeConnection.getCamera() - 1));
        } else {
            MineRioDevice device = siteTree.getImageServerFromAddress(activeConnection.getHost());
            if (device != null && !device.getAudioMapping().isEmpty()) {
                LogicalPhysicalChannelMap map = new LogicalPhysicalChannelMap();

                if (device.getAudioMapping().equals("null")) {
                    // A mapping stored as the literal text "null" is replaced by the fixed pairs
                    // shown here.
                    map.addFromCommaSeparatedPairs("1=0,2=1");
                }
                else {
                    map.addFromCommaSeparatedPairs(device.getAudioMapping());
                }
                // The Option loop runs at most once. For example, physical channel 2 sets the mask
                // to 1L << 1 = 2.
                Option<Integer> physicalChannel = map.get(activeConnection.getCamera());
                for (Integer integer : physicalChannel) {
                    int chan = (int) integer;
                    req.setAudmask(1l << (chan - 1));
                }
                // An unmapped camera with audio channel 2 switches the request to channel 1. It
                // uses a mask of every bit from 0 to 63 that is not a logical channel, so with
                // mapping "1=0,2=1" bits 0 and 3 to 63 are set.
                if (physicalChannel.isNone() && req.getAudio()==2) {
                    Logger.getLogger(getClass()).info("ATTENTION: Setting audio channel to 1, regardless of requested channel");
                    req.setAudio(1);
                    BitMask set = new BitMask(64);
                    for (int bit = 0; bit < 64; bit++) {
                        if (!map.logicalChannels().contains(bit)) {
                            set.set(bit);
                        }
                    }
                    req.setAudmask(set.toLong());
                }
            } else {
                req.setAudmask(1 << (activeConnection.getCamera() - 1));
            }
        }
    }

    /**
     * Works like the live builder but needs the viewer to have a host, and builds "replay_pic.cgi"
     * URLs. These carry playback control, time, optional alarm text and transcoding, and end with
     * each request's replay id.
     */
    private synchronized ConnectionFactory[] getCGIPlaybackCommand() {
        StringBuilder sb = new StringBuilder();
        List<ConnectionFactory> cgis = new ArrayList<ConnectionFactory>();
        List<ConnectionRequest> requests = new ArrayList<ConnectionRequest>();
        ConnectionFactory[] returnArray = null;
        JViewer jv = _viewer;

        if ((jv != null) && (jv.getHost().isSome() == true)) {
            requests.clear();
            ConnectionRequest req = null;
            for (ViewerConnection conn : jv.getConnectionList()) {
                req = addRequests(requests, req, conn);
                req.addCamera(conn.getCamera());

                if (jv.getAudioChannel() > 0) {
                    // In playback, audio is attached only for the command types "PLAY" and
                    // "FFWD&ffmult=1&pframes=on".
                    if ((jv.getCgiCommandType().equals("PLAY") == true) || (jv.getCgiCommandType().equals("FFWD&ffmult=1&pframes=on") == true)) {
                        if (req.getHost().equals(jv.getHost().orSome((Host) null))) {
                            req.setAudio(jv.getAudioChannel());

                            for (ViewerConnection activeConnection : jv.getConnectionAtPosition(jv.getActivePosition())) {
                                setAudmask(req, activeConnection);
                            }
                        }
                    }
                }
            }

            // "FADV" and "FRWND" are sent as "FFWD" and "RWND"; every other type is sent as is, so
            // a type holding extra parameters carries them into the URL.
            sb.append("&");
            sb.append("control");
            sb.append("=");

            if (jv.getCgiCommandType().equals("FADV") == true) {
                sb.append("FFWD");
            } else if (jv.getCgiCommandType().equals("FRWND") == true) {
                sb.append("RWND");
            } else {
                sb.append(jv.getCgiCommandType());
            }

            // Frame-step and stop commands ask for a single field.
            if ((jv.getCgiCommandType().equals("FADV") == true) || (jv.getCgiCommandType().equals("FRWND") == true) || (jv.getCgiCommandType().equals("STOP") == true)) {
                sb.append("&");
                sb.append("fields");
                sb.append("=");
                sb.append('1');
            }

            // Matches only when the command type is FFWD or RWND.
            if ((jv.getFastForwardMultiplier() != 0) && ("FFWD".equals(jv.getCgiCommandType()) || "RWND".equals(jv.getCgiCommandType()))) {
                sb.append("&");
                sb.append("ffmult");
                sb.append("=");
                sb.append(jv.getFastForwardMultiplier());
            }

            if (jv.getRate() > 0) {
                sb.append("&");
                sb.append("rate");
                sb.append("=");
                sb.append(jv.getRate());
            }

            if (jv.getPacketSize() > 0) {
                sb.append("&");
                sb.append("pkt_size");
                sb.append("=");
                sb.append(jv.getPacketSize());
            }

            if (jv.getNumberOfBuffers() > 0) {
                sb.append("&");
                sb.append("nbuffers");
                sb.append("=");
                sb.append(jv.getNumberOfBuffers());
            }

            // The start time is taken first from the Julian time, then from the local Julian time,
            // both only when positive.
            if (jv.getJulianTime() > 0) {
                sb.append("&");
                sb.append("time");
                sb.append("=");
                sb.append(jv.getJulianTime());
            } else if (jv.getLocalJulianTime() > 0) {
                sb.append("&");
                sb.append("local");
                sb.append("=");
                sb.append(jv.getLocalJulianTime());
            // Otherwise reuse the timestamp of the last image received.
            } else if (!"FADV".equals(jv.getCgiCommandType()) && !"FRWND".equals(jv.getCgiCommandType())) {
                sb.append("&");
                sb.append("time");
                sb.append("=");
                sb.append(jv.getLastImageTimeAsJulian());
            }

            /* If the requested mode is fast-advance and only 1 window is in use then send the pframes=on flag to the Server in order to prevent it from
             * automatically reverting to normal mode for double-density images. The same is done for fast-forward when P-frames are requested.
             */
            if (jv.getNumberOfConnections() == 1) {
                // Compares the command type by value, as in the ffmult check above.
                if ("FADV".equals(jv.getCgiCommandType()) || ("FFWD".equals(jv.getCgiCommandType()) && (jv.isFastForwardWithPFrames() == true))) {
                    sb.append("&pframes=on");
                }
            }

            /* If we're in Alarm Still Mode and there is valid alarm text to display then we encode it and append it to the CGI command.
             */
            if ((jv.isAlarmStillMode() == true) && (jv.getAlarmText() != null) && (jv.getAlarmText().length() > 0)) {
                // The alarm text is URL-encoded as UTF-8 and cleared after it is appended, so only
                // this build carries it. UTF-8 is a standard charset, so the catch is not reached
                // in practice.
                try {
                    sb.append("&");
                    sb.append("text");
                    sb.append("=");
                    sb.append(URLEncoder.encode(jv.getAlarmText(), "UTF-8"));

                    jv.setAlarmText(null);
                } catch (UnsupportedEncodingException ex) {
                    log.debug(ex.getMessage());
                }
            }

            // As in live mode, txmode is left out for the "mime" stream format.
            if (jv.getStreamFormat().equals("mime") == false) {
                sb.append("&");
                sb.append("txmode");
                sb.append("=");
                sb.append(jv.getStreamFormat());
            }

            if ((jv.getImageRequestSuffix() != null) && (jv.getImageRequestSuffix().length() > 0)) {
                if (jv.getImageRequestSuffix().startsWith("&") == false) {
                    sb.append("&");
                }

                sb.append(jv.getImageRequestSuffix());
            }

            // Frame-step and stop commands never carry the viewer's transcode profile.
            boolean canRequestTranscoding = (
                    (jv.getCgiCommandType().equals("FADV") == false) &&
                    (jv.getCgiCommandType().equals("FRWND") == false) &&
                    (jv.getCgiCommandType().equals("STOP") == false));

            if ((jv.getTranscodeProfile() != null) && (jv.getTranscodeProfile().length() > 0) && canRequestTranscoding) {
                if (jv.getTranscodeProfile().startsWith("&") == false) {
                    sb.append("&");
                }

                sb.append(jv.getTranscodeProfile());
            }

            // Any non-zero fps is sent, negative values included.
            if (jv.getFps() != 0) {
                sb.append("&fps=" + jv.getFps());
            }

            String commonCGI = sb.toString();

            for (ConnectionRequest request : requests) {
                req = request;
                sb = new StringBuilder();
                sb.append("replay_pic.cgi?");

                String camString;
                if (req.getCameraCount() > 1) {
                    sb.append("seq");
                    sb.append("=");
                    camString = req.getSequence().toHexString();
                } else {
                    sb.append("cam");
                    sb.append("=");
                    camString = Integer.toString(req.getCamera());
                }

                // Holds either the hex sequence or the decimal camera number chosen just above.
                sb.append(camString);

                if (req.getAudio() > 0) {
                    sb.append("&");
                    sb.append("audio");
                    sb.append("=");
                    sb.append(req.getAudio());
                    sb.append("&");
                    sb.append("audmode");
                    sb.append("=");
                    sb.append("inline");
                }

                // The mask is written only if setAudmask set one and appendAudmask's checks pass.
                appendAudmask(sb, req, jv);

                if ((commonCGI != null) && (commonCGI.length() > 0)) {
                    sb.append(commonCGI);
                }

                // With no resolution given, only the host's universal append string is added.
                sb.append(getUserStrings(req.getHost(), null));

                // The host's default profile applies only when the viewer's profile is null. An
                // empty viewer profile adds nothing here, and the default is not filtered by
                // command type.
                if ((jv.getTranscodeProfile() == null)) {
                    String transcodeProfile = (String) HostData.getHostProperty(req.getHost(),
                            "defaultTranscodeProfile");

                    if ((transcodeProfile != null) && (transcodeProfile.length() > 0)) {
                        if (transcodeProfile.startsWith("&") == false) {
                            sb.append("&");
                        }

                        sb.append(transcodeProfile);
                    }
                }

                // Each request's replay id is appended last, after all shared and host parameters.
                sb.append("&");
                sb.append("id");
                sb.append("=");
                sb.append(req.getReplayId());

                ConnectionFactory fullUrl = req.getHost().createConnectionFactory(req.getProtocol(), sb.toString());

                cgis.add(fullUrl);
            }

            returnArray = new ConnectionFactory[cgis.size()];
            cgis.toArray(returnArray);
        }

        return returnArray;
    }

    /**
     * Under the SQL policy, each connection gets its own new request, even when it shares a host
     * with another. Otherwise the first request with the same host is reused, so connections on
     * hosts A, A and B give two requests, the first holding two cameras. The incoming req is only
     * a starting value and is always overwritten.
     */
    private ConnectionRequest addRequests(final List<ConnectionRequest> requests, final ConnectionRequest req, final ViewerConnection conn) {
        ConnectionRequest req1 = req;

        if (getNetworkConnectionPolicyForHost(conn.getHost()) == SiteInfo.SystemConfigMethod.SQL) {
            req1 = new ConnectionRequest(conn.getHost(), conn.getProtocol(), conn.getReplayId());
            requests.add(req1);
        } else {
            for (ConnectionRequest request : requests) {
                req1 = request;

                if (req1.getHost().equals(conn.getHost()) == true) {
                    break;
                }

                // Reset after each mismatch so that a loop ending without a match leaves null and
                // creates a new request.
                req1 = null;
            }

            if (req1 == null) {
                req1 = new ConnectionRequest(conn.getHost(), conn.getProtocol(), conn.getReplayId());
                requests.add(req1);
            }
        }

        return req1;
    }

    /**
     * Returns the host's configured policy unless it is AUTO_DETECT. In that case it probes the
     * host and reports SQL when any response line trims to "1", or TRADITIONAL otherwise,
     * including when the probe fails or is interrupted. addRequests calls this once for each
     * connection, so auto-detect probes run on every build.
     */
    private SiteInfo.SystemConfigMethod getNetworkConnectionPolicyForHost(Host host) {
        // A one-element array lets the anonymous task write the result, since captured locals
        // cannot be reassigned.
        final boolean[] isSQLEnabled = new boolean[1];
        HostData hostData = host.getHostData();

        if (hostData.getSeparateConnectionPerSegment() == SiteInfo.SystemConfigMethod.AUTO_DETECT) {
            try {
                GetTask task = new GetVideoProxyTask(_viewer.getProtocol(), host, _viewer.getConnectionTimeout(), host.getHostData()) {
                    @Override
                    public void onSuccessfulConnection(Connection c) {
                        try {
                            BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));

                            try {
                                String line;
                                while ((line = br.readLine()) != null) {
                                    if ("1".equals(line.trim())) {
                                        isSQLEnabled[0] = true;
                                        break;
                                    }
                                }
                            } finally {
                                try {
                                    br.close();
                                } catch (IOException e) {
                                    Logger.getLogger(getClass()).error("", e);
                                }
                            }
                        } catch (IOException e) {
                            Logger.getLogger(getClass()).error("", e);
                        }
                    }
                };

                // The flag is read only after this call returns; exceptions from building or
                // running the task are logged, not rethrown.
                _viewer.getHttpManager().isSuccessful(Arrays.asList(new GetTask[]{task}));
            } catch (MalformedURLException e) {
                Logger.getLogger(getClass()).error("", e);
            } catch (InterruptedException e) {
                Logger.getLogger(getClass()).error("", e);
            }
        }

        SiteInfo.SystemConfigMethod result;

        // The setting is read again here, so explicit values pass through unchanged.
        if (hostData.getSeparateConnectionPerSegment() == SiteInfo.SystemConfigMethod.AUTO_DETECT) {
            if (isSQLEnabled[0] == true) {
                result = SiteInfo.SystemConfigMethod.SQL;
            } else {
                result = SiteInfo.SystemConfigMethod.TRADITIONAL;
            }
        } else {
            result = hostData.getSeparateConnectionPerSegment();
        }

        return result;
    }

    /**
     * Writes the mask as hex, so 4 becomes "&audmask=4", but only when it is non-zero and audio is
     * channel 1 or 2. Bit 0 of the audio features of the viewer's host, not the request's host,
     * must also be set; missing features default to 1, which allows it.
     */
    private static void appendAudmask(final StringBuilder sb, final ConnectionRequest req, final JViewer jv) {
        if (req.getAudmask() != 0 && (req.getAudio() == 1 || req.getAudio() == 2)) {
            final Integer audioFeatures = HostData.getHostData(jv.getHost().orSome((Host) null)).getAudioFeatures().orSome(1);

            if ((audioFeatures & 1) == 1) {
                sb.append("&").append("audmask").append("=").append(Long.toHexString(req.getAudmask()));
            }
        }
    }

    /**
     * Models that are not a JViewer are ignored, and any viewer set earlier is kept.
     */
    @Override
    public void setModel(Object model) {
        if (model instanceof JViewer) {
            _viewer = (JViewer) model;
        }
    }

    /**
     * Returns the fixed ID constant.
     */
    @Override
    public String getCgiGeneratorId() {
        return ID;
    }
}
