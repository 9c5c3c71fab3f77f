/*
 * Exposes one monitor's settings, which are stored as child elements of a JDOM element, as a node
 * in a Swing tree. Construction runs rebuildNode. It binds each setting field to the existing
 * child of the same name, or attaches the field's default child when none exists. It then adds a
 * Segment tree node for each segment the current layout calls for. After that, getters and setters
 * read and write the bound elements' text directly, so every change lands in the caller's XML.
 * Integer settings pass through getInt and setInt, which turn unreadable text into 0 and ignore
 * null input.
 */
package uk.org.minerio.control;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;
import org.jdom.Element;

public final class Monitor extends DefaultMutableTreeNode implements IDecoderNode {

    public static final int SINGLE_WAY_VIEW                = 1;

    //Monitor config fields
    public static final String MINERIO_DEVICE_MONITOR_NAME            = "name";
    public static final String MINERIO_DEVICE_MONITOR_SLAVEIP         = "slaveIp";
    public static final String MINERIO_DEVICE_MONITOR_BANDWITDH       = "bandwidth";
    public static final String MINERIO_DEVICE_MONITOR_WAN_MODE        = "wanMode";
    public static final String MINERIO_DEVICE_MONITOR_ID              = "id";
    public static final String MINERIO_DEVICE_MONITOR_IMAGE_FORMAT    = "imageFormat";
    public static final String MINERIO_DEVICE_MONITOR_LIVE_RESOLUTION = "liveResolution"; // e.g. hi
    public static final String MINERIO_DEVICE_MONITOR_VIDEO_FORMAT    = "videoFormat"; // either composite or HDMI
    public static final String MINERIO_DEVICE_MONITOR_REPLAY_RESOLUTION = "replayResolution";   // e.g. hi

    //monitor admin fields
    public static final String MINERIO_DEVICE_MONITOR_MULTI_MODE          = "multiMode";
    public static final String MINERIO_DEVICE_MONITOR_SHOW_TELEMETRY      = "showTelemetry";
    public static final String MINERIO_DEVICE_MONITOR_APPEND_STRING       = "appendString";
    public static final String MINERIO_DEVICE_MONITOR_HI_APPEND_STRING    = "hiAppendString";
    public static final String MINERIO_DEVICE_MONITOR_MED_APPEND_STRING   = "medAppendString";
    public static final String MINERIO_DEVICE_MONITOR_LOW_APPEND_STRING   = "lowAppendString";

    //masterMonitorConnect
    public static final String MINERIO_DEVICE_MONITOR_DURATION         = "duration";
    public static final String MINERIO_DEVICE_MONITOR_N_BUFFERS        = "nbuffers";
    public static final String MINERIO_DEVICE_MONITOR_TELEM_Q          = "telemq";    //Telemetry Queueing
    public static final String MINERIO_DEVICE_MONITOR_PACKET_SIZE      = "pkt_size";  //Packet Size for UDP stream
    public static final String MINERIO_DEVICE_MONITOR_UDP_PORT         = "udp_port";    //Monitor port for stream
    public static final String MINERIO_DEVICE_MONITOR_AUDIO            = "audio";
    public static final String MINERIO_DEVICE_MONITOR_AUDIO_MODE       = "audmode";
    public static final String MINERIO_DEVICE_MONITOR_FORMAT           = "format";
    public static final String MINERIO_DEVICE_MONITOR_TX_MODE          = "txmode";
    public static final String MINERIO_DEVICE_MONITOR_PPS              = "pps";
    public static final String MINERIO_DEVICE_MONITOR_MP4_RATE         = "mp4rate";     //Rate at which the MP4 should be sent.
    public static final String MINERIO_DEVICE_MONITOR_REPCAMFAIL       = "repcamfail";  //replay camera fail mode
    //proxyMonitor
    public static final String MINERIO_DEVICE_MONITOR_PROXY_MODE       = "proxymode";
    public static final String MINERIO_DEVICE_MONITOR_PROXY_PRIORITY   = "proxypri";
    public static final String MINERIO_DEVICE_MONITOR_PROXY_RETRY      = "proxyretry";

    //monitor segment nodes
    public static final String MINERIO_DEVICE_MONITOR_LAYOUT_ID               = "layoutId";
    public static final String MINERIO_DEVICE_MONITOR_ACTIVE_SEGMENT_ID       = "activeSegementId";

    /**
     * Text values for the videoFormat element; its default is the composite one.
     */
    public static final String MINERIO_DEVICE_MONITOR_VIDEO_COMPOSITE_FORMAT  = "Composite";
    public static final String MINERIO_DEVICE_MONITOR_VIDEO_HDMI_FORMAT       = "HDMI";

    /**
     * The monitor's XML, held by reference. rebuildNode adds missing children and segments to it,
     * so constructing a Monitor can change the caller's element.
     */
    private final Element _element;
    private Icon _icon;

    /**
     * Each Element field starts as a detached default, named by a constant and holding the default
     * value as text. rebuildNode swaps it for the monitor's existing child of that name, or
     * attaches this default. The name must therefore match the stored XML exactly.
     */
    private Element  _currentLayout  = new Element(MINERIO_DEVICE_MONITOR_LAYOUT_ID)
            .setText(String.valueOf(1));
    private Element _id              = new Element(MINERIO_DEVICE_MONITOR_ID)
            .setText("-1");
    private Element _friendlyName    = new Element(MINERIO_DEVICE_MONITOR_NAME)
            .setText("");
    private Element _slaveIp         = new Element(MINERIO_DEVICE_MONITOR_SLAVEIP)
            .setText("");
    private Element _bandwidth       = new Element(MINERIO_DEVICE_MONITOR_BANDWITDH)
            .setText("0");
    private Element _imageformat     = new Element(MINERIO_DEVICE_MONITOR_IMAGE_FORMAT)
            .setText("jfif");
    private Element _liveres        = new Element(MINERIO_DEVICE_MONITOR_LIVE_RESOLUTION)
            .setText("hi");
    private Element _videoFormat        = new Element(MINERIO_DEVICE_MONITOR_VIDEO_FORMAT)
            .setText(MINERIO_DEVICE_MONITOR_VIDEO_COMPOSITE_FORMAT);
    private Element _repres        = new Element(MINERIO_DEVICE_MONITOR_REPLAY_RESOLUTION)
            .setText("hi");
    private Element _multimode       = new Element(MINERIO_DEVICE_MONITOR_MULTI_MODE)
            .setText("0");
    private Element _alwaysShowTelemetryControls = new Element(MINERIO_DEVICE_MONITOR_SHOW_TELEMETRY)
            .setText("true");
    private Element _wanmode         = new Element(MINERIO_DEVICE_MONITOR_WAN_MODE)
            .setText("false");
    private Element _appendstring    = new Element(MINERIO_DEVICE_MONITOR_APPEND_STRING)
            .setText("");
    private Element _hiAppendString    = new Element(MINERIO_DEVICE_MONITOR_HI_APPEND_STRING)
            .setText("");
    private Element _medAppendString    = new Element(MINERIO_DEVICE_MONITOR_MED_APPEND_STRING)
            .setText("");
    private Element _lowAppendString    = new Element(MINERIO_DEVICE_MONITOR_LOW_APPEND_STRING)
            .setText("");

    /**
     * Built on the first getToolTipText call and never cleared.
     */
    private String _toolTipText;

    /**
     * -1 marks a connection id that has not been assigned yet; getConnectionId fills it in.
     */
    private long _connectionId = -1;

    //masterMonitorConnect
    private Element _duration       = new Element(MINERIO_DEVICE_MONITOR_DURATION)
            .setText("0");
    private Element _nBuffers       = new Element(MINERIO_DEVICE_MONITOR_N_BUFFERS)
            .setText("1");
    private Element _telemq       = new Element(MINERIO_DEVICE_MONITOR_TELEM_Q)
            .setText("-1");
    private Element _packetSize     = new Element(MINERIO_DEVICE_MONITOR_PACKET_SIZE)
            .setText("0");
    private Element _udpPort     = new Element(MINERIO_DEVICE_MONITOR_UDP_PORT)
            .setText("0");
    private Element _audio          = new Element(MINERIO_DEVICE_MONITOR_AUDIO)
            .setText("0");
    private Element _format         = new Element(MINERIO_DEVICE_MONITOR_FORMAT)
            .setText("jfif");
    private Element _audmode       = new Element(MINERIO_DEVICE_MONITOR_AUDIO_MODE)
            .setText("udp");
    private Element _txMode         = new Element(MINERIO_DEVICE_MONITOR_TX_MODE)
            .setText("mime");
    private Element _pps            = new Element(MINERIO_DEVICE_MONITOR_PPS)
            .setText("1");
    private Element _mp4rate         = new Element(MINERIO_DEVICE_MONITOR_MP4_RATE)
            .setText("0");
    private Element _repcamfail       = new Element(MINERIO_DEVICE_MONITOR_REPCAMFAIL)
            .setText("0");
    private Element _proxyMode       = new Element(MINERIO_DEVICE_MONITOR_PROXY_MODE)
            .setText("false");
    private Element _proxyPriority       = new Element(MINERIO_DEVICE_MONITOR_PROXY_PRIORITY)
            .setText("1");
    private Element _proxyRetry       = new Element(MINERIO_DEVICE_MONITOR_PROXY_RETRY)
            .setText("0");
    /**
     * Shares the layoutId element name with _currentLayout. rebuildNode binds _currentLayout first
     * and attaches its default "1" when no layoutId child exists. This field then finds that same
     * child, so its own default 0 is never attached and both fields edit one element.
     */
    private Element _layoutId               = new Element(MINERIO_DEVICE_MONITOR_LAYOUT_ID)
            .setText("0");
    private Element _activeSegmentId       = new Element(MINERIO_DEVICE_MONITOR_ACTIVE_SEGMENT_ID)
            .setText("1");

    /**
     * Binding and segment building run here, so values already in the element take precedence over
     * defaults from the first call.
     */
    public Monitor(final Element node) {
        _element = node;
        rebuildNode();
    }

    /**
     * Returns the monitor's child with the same name as e when one exists, dropping e. Otherwise
     * it attaches e itself as a new child and returns it. A null e comes back as null with nothing
     * added. Because a bound field then is that child, a later call finds it by name and adds
     * nothing.
     */
    private Element getElement(final Element e) {
        Element retElement = e;

        if (e != null) {
            final String name = e.getName();
            final Element newElement = _element.getChild(name);
            if (newElement != null) {
                retElement = newElement;
            } else {
                _element.addContent(e);
            }
        }

        return retElement;
    }

    private void setSegementNodes() {

        final Element monitorNode = _element;

        if (monitorNode != null) {

            // LayoutEnum.fromIndex maps the stored layout id to a layout whose getSegmentCount
            // caps how many segments become tree nodes.
            final LayoutEnum le = LayoutEnum.fromIndex(getLayoutId());

            List<Element> kids = monitorNode.getChildren();
            int segmentsAdded = 0;

            for (Element e : kids) {
                // Existing segment children are reused in document order up to the layout's count
                // and keep their stored ids, since -1 is passed. Any further segment children stay
                // in the XML but get no tree node.
                if (e.getName().equals("segment") && segmentsAdded < le.getSegmentCount()) {
                    setSegmentNode(e, -1);

                    segmentsAdded++;
                }
            }

            // Missing segments are created only after the scan, so the children list is not
            // modified while it is being iterated. New ids continue from the reused count: with 2
            // existing segments and a count of 4, segments 3 and 4 are appended.
            if (segmentsAdded < le.getSegmentCount()) {
                for (int count = segmentsAdded; count < le.getSegmentCount(); count++) {

                    final Element e = new Element("segment");

                    monitorNode.addContent(e);

                    setSegmentNode(e, count + 1);

                }
            }
        }
    }

    /**
     * Wraps the segment element in a Segment tree node and appends it to this monitor. An id of -1
     * leaves the element's id as stored.
     */
    private void setSegmentNode(Element segment, final int id) {
        final Segment seg = new Segment(segment);
        if (id != -1) {
            seg.setSegmentId(id);
        }

        add(seg);
    }

    @Override
    public void rebuildNode() {
        // Clearing first keeps repeated rebuilds from stacking duplicate Segment nodes.
        removeAllChildren();

        final Element monitorNode = _element;

        // With a null element nothing is bound or built: the node has no children and its default
        // fields stay detached.
        if (monitorNode != null) {
            _id          = getElement(_id);
            _slaveIp     = getElement(_slaveIp);
            _appendstring = getElement(_appendstring);
            _bandwidth   = getElement(_bandwidth);
            _hiAppendString   = getElement(_hiAppendString);
            _imageformat = getElement(_imageformat);
            // Bound before _layoutId; the _layoutId field comment explains why the order matters.
            _currentLayout = getElement(_currentLayout);
            _liveres = getElement(_liveres);
            _videoFormat = getElement(_videoFormat);
            _lowAppendString = getElement(_lowAppendString);
            _medAppendString = getElement(_medAppendString);
            _multimode   = getElement(_multimode);
            _repres      = getElement(_repres);
            _alwaysShowTelemetryControls = getElement(_alwaysShowTelemetryControls);
            _wanmode     = getElement(_wanmode);
            _friendlyName = getElement(_friendlyName);
            _format      = getElement(_format);
            _txMode      = getElement(_txMode);
            _pps         = getElement(_pps);
            _mp4rate     = getElement(_mp4rate);
            _duration    = getElement(_duration);
            _nBuffers    = getElement(_nBuffers);
            _packetSize  = getElement(_packetSize);
            _udpPort     = getElement(_udpPort);
            _audio       = getElement(_audio);
            _audmode     = getElement(_audmode);
            _telemq      = getElement(_telemq);
            _repcamfail  = getElement(_repcamfail);
            _proxyMode   = getElement(_proxyMode);
            _proxyPriority = getElement(_proxyPriority);
            _proxyRetry  = getElement(_proxyRetry);
            _layoutId    = getElement(_layoutId);
            _activeSegmentId     = getElement(_activeSegmentId);

            // Runs after all the bindings, because the segment count reads getLayoutId from the
            // bound layout element.
            setSegementNodes();

            // The node is its own user object, so tree code that reads getUserObject gets this
            // Monitor.
            setUserObject(this);
        }
    }

    /**
     * Locking is not supported: isLocked answers false, setLocked ignores its argument and
     * supportsLocking returns false.
     */
    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public void setLocked(final Boolean lock) {
        // do nothing - required for IDecoderNode interface only
    }

    @Override
    public boolean supportsLocking() {
        return false;
    }

    @Override
    public Icon getIcon() {
        // Created on the first call and reused afterwards.
        if (_icon == null) {
            _icon = new MonitorIcon();
        }
        return _icon;
    }

    public static int getFields(){

        int output = 0;

        return output;
    }

    /**
     * Returns the trimmed stored name. When it is empty, builds "Monitor " plus the id and writes
     * it back, so the name persists. With no stored id the default -1 gives "Monitor -1".
     */
    public String getFriendlyName() {
        String retStr = _friendlyName.getTextTrim();
        if (retStr == null || retStr.length() == 0) {
            retStr = "Monitor " + getId();
            _friendlyName.setText(retStr);
        }
        return retStr;
    }

    /**
     * getText and toString both go through getFriendlyName, so merely displaying the node can
     * write a default name into the XML.
     */
    @Override
    public String getText() { return getFriendlyName(); }

    @Override
    public String getToolTipText() {

        // Assembled once from the id, image format and four append strings, then cached. Later
        // setter calls don't change a tooltip that has already been built.
        if(_toolTipText == null){
            _toolTipText  = "<html><pre>Monitor Id    : <b>" + getId() + "</b><br>";
            _toolTipText  +=   "Image Format  : <b>" + getImageformat() + "</b><br><br>";
            _toolTipText  +=   "Append String         : <b>" + getAppendString() + "</b><br>";
            _toolTipText  +=   "Low Res Append String : <b>" + getLowAppendString() + "</b><br>";
            _toolTipText  +=   "Med Res Append String : <b>" + getMedAppendString() + "</b><br>";
            _toolTipText  +=   "Hi  Res Append String : <b>" + getHiAppendString() + "</b><br>";
            _toolTipText  += "</b></pre></html>";
        }

        return _toolTipText;
    }

    /**
     * Writes "true" or "false"; a null element is skipped. Public callers pass a Boolean, which
     * unboxes here, so a null Boolean throws NullPointerException before this runs.
     */
    private static void setBoolean(final Element e, final boolean b) {
        if (e != null) {
            e.setText(String.valueOf(b));
        }
    }

    /**
     * A null element or a null value leaves the stored text unchanged.
     */
    private static void setInt(final Element e, final Integer i) {
        if (e != null) {
            if(i != null) {
                e.setText(i.toString());
            }
        }
    }

    /**
     * Parses the trimmed text, so " 42 " gives 42. Empty or non-numeric text logs the
     * NumberFormatException and yields 0, and a null element also yields 0.
     */
    private static int getInt(final Element e) {
        int retInt = 0;

        if (e != null) {
            try {
                retInt = Integer.parseInt(e.getTextTrim());
            } catch (NumberFormatException e1) {
                Logger.getLogger(Monitor.class).error("", e1);
            }
        }

        return retInt;
    }

    @Override
    public String toString(){ return getText(); }

    public void setShowTelemetryControls(final Boolean alwaysShowTelemetryControls) {
        setBoolean(_alwaysShowTelemetryControls, alwaysShowTelemetryControls);
    }

    public String getAppendString() { return _appendstring.getTextTrim(); }

    /**
     * String setters store the text as given, without trimming; string getters return it trimmed.
     */
    public void setAppendString(final String appendstring) { _appendstring.setText(appendstring); }

    public int getBandwidth() { return getInt(_bandwidth); }

    /**
     * Integer setters go through setInt, so passing null keeps the current value.
     */
    public void setBandwidth(final Integer bandwidth) { setInt(_bandwidth, bandwidth); }

    public String getHiAppendString() { return _hiAppendString.getTextTrim(); }

    public void setHiAppendString(final String hiAppendString) { _hiAppendString.setText(hiAppendString); }

    /**
     * Returns -1 when no id was stored, from the default text.
     */
    public int getId() {
        return getInt(_id);
    }

    public String getImageformat() { return _imageformat.getTextTrim(); }

    public void setImageformat(final String imageformat) { _imageformat.setText(imageformat); }

    public String getLiveResolution() { return _liveres.getTextTrim(); }

    public void setLiveResolution(final String liveres) { _liveres.setText(liveres); }

    public void setVideoFormat(final String videoFormat) { _videoFormat.setText(videoFormat);
    }

    public String getLowAppendString() { return _lowAppendString.getTextTrim(); }

    public void setLowAppendString(final String lowappendstring) { _lowAppendString.setText(lowappendstring); }

    public String getMedAppendString() { return _medAppendString.getTextTrim(); }

    public void setMedAppendString(final String medappendstring) { _medAppendString.setText(medappendstring); }

    public void setDuration(final Integer duration) {
        setInt(_duration,duration);
    }

    public int getDuration() {
        return getInt(_duration);
    }

    public void setNBuffers(final Integer nBuffers){
        setInt(_nBuffers,nBuffers);

    }

    public int getNBuffers() {
        return getInt(_nBuffers);
    }

    /**
     * Writes the element shared with _currentLayout. The segment tree only reflects a new layout
     * after rebuildNode runs again.
     */
    public void setLayoutId(final Integer lid) { setInt(_layoutId,lid); }

    public int getLayoutId() {
        return getInt(_layoutId);
    }

    /**
     * Held only in memory, unlike layoutId. It is never written to the XML and starts at 0 for
     * each new Monitor.
     */
    private int _layoutIndex;

    public void setLayoutIndex(final int index){
        _layoutIndex = index;
    }

    public int getLayoutIndex(){
        return _layoutIndex;
    }

    public void setMultimode(final Integer multimode) {
        setInt(_multimode, multimode);
    }

    /**
     * Always the live resolution; the replay resolution is not consulted.
     */
    public String getCurrentResolution(){
        return getLiveResolution();
    }



    public long getConnectionId() {
        // Assigned lazily from the clock in whole seconds, so 12,345 ms gives 12. It then stays
        // fixed for the life of this object.
        if(_connectionId == -1){
            _connectionId = System.currentTimeMillis() / 1000;
        }
        return _connectionId;
    }

    public void setReplayResolution(final String repres) { _repres.setText(repres); }

    public void setWanModeEnabled(final Boolean wanmode) {
        setBoolean(_wanmode, wanmode);
    }

    /**
     * Draws the monitor glyph as an outlined rectangle in the label foreground colour.
     */
    private static final class MonitorIcon implements Icon {

        private static final int width  = 6;
        private static final int height = 12;

        /**
         * Captured once per icon from a fresh JLabel, so it reflects the look and feel in place
         * when the icon is created.
         */
        private final Color color = new JLabel().getForeground();

        MonitorIcon() {

        }

        @Override
        public int getIconHeight() { return height; }

        @Override
        public int getIconWidth() { return width; }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            final Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(color);
            // height / 3 is 4 and height - 2 is 10. drawRect covers one extra pixel in each
            // direction, so the 5 by 11 outline fits inside the declared 6 by 12.
            g2d.drawRect(x, y, (height / 3), (height - 2));
        }
    }

    public String getAudio() { return _audio.getTextTrim();
    }

    public void setAudio(final String audio) {
        _audio.setText(audio);
    }

    public String getAudmode() {
       return _audmode.getTextTrim();
    }

    public void setAudmode(final String audmode) {
       _audmode.setText(audmode);
    }

    public String getFormat() {
        return _format.getTextTrim();
    }

    public void setFormat(final String format) { _format.setText(format); }

    public int getMp4Rate() {
       return getInt(_mp4rate);
    }

    public void setMp4Rate(final Integer mp4rate) {
        setInt(_mp4rate,mp4rate);
    }

    public int getPacketSize() {
        return getInt(_packetSize);
    }

    public void setPacketSize(final Integer packetSize) { setInt(_packetSize, packetSize); }

    public int getPps() {
        return getInt(_pps);
    }

    public void setPps(final Integer pps) { setInt(_pps, pps); }

    public void setProxyMode(final Boolean mode){
        setBoolean(_proxyMode, mode);
    }

    public void setProxyPriority(final Integer pri){
        setInt(_proxyPriority,pri);
    }

    public void setProxyRetry(final Integer retry){
        setInt(_proxyRetry,retry);
    }

    public int getRepcamfail() {
        return getInt(_repcamfail);
    }

    public void setRepcamfail(final Integer repcamfail) {
        setInt(_repcamfail,repcamfail);
    }

    /**
     * The default "-1" reads back as -1, which differs from the 0 that getInt returns for
     * unreadable text.
     */
    public int getTelemq() {
        return getInt(_telemq);
    }

    public void setTelemq(final Integer telemq) {
        setInt(_telemq,telemq);
    }

    public String getTxMode() { return _txMode.getTextTrim();
    }

    public void setTxMode(final String txMode) {
        _txMode.setText(txMode);
    }

    public int getUdpPort() {
        return getInt(_udpPort);
    }

    public void setUdpPort(Integer udpPort) {
        setInt(_udpPort, udpPort);
    }

}
