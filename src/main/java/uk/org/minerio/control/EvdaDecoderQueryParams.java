/*
 * Builds decoder CGI strings from the monitor and segment tree and wraps each in a Connections
 * object. setModel picks the current segment and monitor. getCgiCommands then reuses preset
 * commands in _cgiCommands or generates new ones, one per segment of a monitor or one per monitor
 * of a decoder. Generation walks the children by pointing _segment or _monitor at each one in
 * turn, so the inherited per-segment builders see it, and then resets the field to null.
 */
package uk.org.minerio.control;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates the CGI commands for a decoder from the connections and layout of
 * its monitors and segments.
 */
public final class EvdaDecoderQueryParams extends DecoderCGICommand {

    public static final String ID = "EvedaCgiGenerator";

    public EvdaDecoderQueryParams(Decoder decoder) {
        super(decoder);
    }

    
    /**
     * A null result from generation becomes an empty array, which gives no connections when
     * neither a segment nor a monitor is selected.
     */
    public ConnectionFactory[] getCgiCommands() {
        if (_cgiCommands != null) {
            return getCGIGenConnections(_cgiCommands);
        }

        String[] genCommands = getCgiGenCommands();
        return getCGIGenConnections(genCommands != null ? genCommands : new String[0]);
    }
    
    /**
     * Clears and refills the shared list, so each call replaces the connections from the previous
     * one.
     */
    private ConnectionFactory[] getCGIGenConnections(String[] cgiStrings) {
        getConnections().clear();
        for (String cgiString : cgiStrings) {
            getConnections().add(new Connections(cgiString));
        }

        return getConnections().toArray(new Connections[0]);
    }
    
    public String[] getCgiGenCommands() {
        String[] retStr = null;
        if (_segment == null) {
            if (_monitor != null) {
                // The array is sized by the layout's segment count: a four-segment layout over six
                // children fills four entries, while fewer children than segments leaves the
                // trailing entries null.
                LayoutEnum l = LayoutEnum.fromIndex(_monitor.getLayoutId());
                int segCount = l.getSegmentCount();
                retStr = new String[segCount];
                int s;
                int segmentsSent = 0;
                for (s = 0; s < _monitor.getChildCount(); s++) {
                    if (segmentsSent < segCount) {
                        _segment = (Segment) _monitor.getChildAt(s);
                        retStr[segmentsSent] = getCgiCommand()[0];
                        segmentsSent++;
                    }
                }
                // This branch runs only with _segment null, so resetting it restores the state
                // from before the loop.
                _segment = null;
            }
        } else {
            retStr = new String[1];
            retStr[0] = getCgiCommand()[0];
        }
        return retStr;
    }
    
    
    /**
     * An observer-layout configuration is built from observer connections; any other source
     * formats the editor's command through getCGICommands.
     */
    public String[] getCgiCommand() {
        return getCgiConnectionSource() == DecoderCgiCommandGenerator.DecoderConfigurationSource.OBSERVER_LAYOUT 
                        ? getCgiCommandFromObserverConnections() : getCGICommands(getCgiCommandFromEditor());
    }
    
    
    
    /**
     * Choosing a segment also selects its parent monitor; choosing a monitor clears the segment.
     * Null or other types leave both unchanged.
     */
    public void setModel(Object model) {
        if (model != null) {
            if (model instanceof Segment) {
                _segment = (Segment) model;
                _monitor = (Monitor) _segment.getParent();
            }
            else if (model instanceof Monitor) {
                _segment = null;
                _monitor = (Monitor) model;
            }
        }
    }
    
    @Override
    public String getCgiGeneratorId() {
        return ID;
    }
    
    /**
     * With a segment it builds one string for that segment; with only a monitor, one for the whole
     * monitor; with only a decoder, one per Monitor child, or a single null entry if there are
     * none.
     */
    private String[] getCgiCommandFromObserverConnections() {
        String[] retStr = new String[1];
        
        if (_segment == null) {
            if (_monitor != null) {
                retStr[0] = createMonitorCgiStrings();
            }
            else if (_decoder != null) {
                int childCount = _decoder.getChildCount();
                List<String> monitorCommands = new ArrayList<String>();
                for (int count = 0; count < childCount; count++) {
                    if (_decoder.getChildAt(count) instanceof Monitor) {
                        Monitor m = (Monitor) _decoder.getChildAt(count);
                        if (m != null) {
                            _monitor = m;
                            monitorCommands.add(createMonitorCgiStrings());
                        }
                    }
                }
                _monitor = null;
                if (!monitorCommands.isEmpty()) {
                    retStr = monitorCommands.toArray(new String[0]);
                }
            }
        }
        else {
            String connection = getConnectionString(true, isFromObserverLayout());
            String layout = getLayout();

            String commands = isLive() ? getLiveCommand() : getReplayCommand();

            retStr[0] = makeCgi(getCGI(), connection, layout, commands);
        }
        
        return retStr;
    }

    private List<Connections> getConnections() {
        if (_connectionsList == null) {
            _connectionsList = new ArrayList<Connections>();
        }
        return _connectionsList;
    }

    /**
     * Joins each Segment child's connection with commas and writes "" for a missing one, so three
     * segments with the second unconnected give c1,"",c3. Only child index 0 gets the
     * first-connection flag.
     */
    private String createMonitorCgiStrings() {
        String retStr = null;

        if (_monitor != null) {
            String connections = "";
            int segments = _monitor.getChildCount();

            for (int s = 0; s < segments; s++) {
                Object o = _monitor.getChildAt(s);
                if (o instanceof Segment) {
                    _segment = (Segment) o;
                    String conn = getConnectionString(s == 0, isFromObserverLayout());
                    if (connections.length() > 0) {
                        connections += ",";
                    }
                    if (conn != null) {
                        connections += conn;
                    }
                    else {
                        connections += "\"\"";
                    }
                }
            }

            // getLayout and isLive run while _segment still refers to the last Segment child; it
            // is cleared only afterwards.
            String layouts = getLayout();
            String command = isLive() ? getLiveCommand() : getReplayCommand();

            _segment = null;
            retStr = makeCgi(getCGI(), connections, layouts, command);
        }

        return retStr;
    }
}
