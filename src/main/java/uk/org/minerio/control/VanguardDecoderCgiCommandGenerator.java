package uk.org.minerio.control;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import uk.org.minerio.util.IPAddressValidator;

/**
 * Generates decoder CGI strings from the decoder, monitor and segment models.
 * The complete CGI string is generated on every request.
 * If the model is a Monitor it is used directly; if the model is a Segment
 * its parent Monitor is used as well.
 */
public class VanguardDecoderCgiCommandGenerator
    extends DecoderCGICommand
{

    /**
     * Returned by getCgiGeneratorId to identify this generator.
     */
    public static final String ID = "VanguardCgiGenerator";

    public VanguardDecoderCgiCommandGenerator(Decoder decoder) {
        super( decoder );
    }

    @Override
    public ConnectionFactory[] getCgiCommands()
    {
        // The shared list is cleared first so the returned array holds only the string built by
        // this call.
        getConnections().clear();
        // Builds one CGI string covering every monitor of the decoder. createDecoderCgiString also
        // clears _segment, so a segment set earlier by setModel no longer applies afterwards.
        getConnections().add(new DecoderCGICommand.Connections(createDecoderCgiString(new String[1])[0]));
        return getConnections().toArray(new DecoderCGICommand.Connections[0]);
    }

    @Override
    public String[] getCgiCommand()
    {
        String retStr[] = new String[1];
        // Observer layouts build strings from the current model; any other source takes its
        // commands from the editor.
        if (getCgiConnectionSource().equals(DecoderCgiCommandGenerator.DecoderConfigurationSource.OBSERVER_LAYOUT)) {
            retStr = getCgiCommandFromObserverConnections();
        } else {
            retStr = getCGICommands(getCgiCommandFromEditor());
        }
        return retStr;
    }

    public String[] getCgiCommandFromObserverConnections() {
        String retStr[] = null;
        // Returns null when no segment, monitor or decoder is set.
        if (_segment == null) {
            if (_monitor != null) {
                int segments = _monitor.getChildCount();
                // The array is sized by the segment count, but createMonitorCgiStrings fills only
                // element 0 and leaves the rest null.
                retStr = (createMonitorCgiStrings(new String[segments]));
            } else if (_decoder != null) {
                List<String> cgiList = new ArrayList<String>();
                int childCount = _decoder.getChildCount();
                for (int count = 0; count < childCount; count++) {
                    if (_decoder.getChildAt(count) instanceof Monitor) {
                        Monitor m = (Monitor) _decoder.getChildAt(count);
                        if (m != null) {
                            // createMonitorCgiStrings reads _monitor, so the field is pointed at
                            // each monitor in turn. Each pass adds that monitor's string to the list.
                            _monitor = m;
                            int segments = _monitor.getChildCount();
                            retStr = (createMonitorCgiStrings(new String[segments]));
                            cgiList.add(retStr[0]);
                        }
                    }
                }
                // Clears the monitor borrowed by the loop, so a later call again walks the
                // decoder.
                _monitor = null;
                if (!cgiList.isEmpty()) {
                    retStr = cgiList.toArray(new String[0]);
                }
            }
        } else {
            retStr = new String[1];
            String connection = getConnectionString(true, isFromObserverLayout());
            String layout = getLayout();
            String commands = (isLive()) ? getLiveCommand() : getReplayCommand();
            retStr[0] = makeCgi(getCGI(), connection, layout, commands);
        }
        return retStr;
    }//end getCgiCommandFromObserverConnections


    /**
     * Returns the unique identifier of this object.
     * 
     * @return string identifier
     */
    @Override
    public String getCgiGeneratorId(){
        return ID;
    }

    /**
     * Not used by this generator.
     *
     * @param cl connection list, ignored
     */
    public void setConnectionsList(ConnectionList cl){}

    /**
     * Pass in the model which is to be used in the next
     * call to getCgiCommands().
     *
     * @param model the monitor or segment to use
     */
    @Override
    public void setModel(Object model)
    {
        if (model != null) {
            // A null model or one of any other type is ignored. Setting a Monitor clears a
            // Segment set earlier.
            if (model instanceof Monitor) {
                _segment = null;
                _monitor = (Monitor) model;
            } else if (model instanceof Segment) {
                _segment = (Segment) model;
                // A Segment also sets its parent as the monitor.
                _monitor = (Monitor) _segment.getParent();
            }
        }
    }//end setModel

    public int getNCodecs() {
        return _nCodecs;
    }

    public void setNCodecs(int codecs) {
        _nCodecs = codecs;
    }

    public int getNSegments() {
        return _nSegments;
    }

    public void setNSegments(int segments) {
        _nSegments = segments;
    }

    /**
     * Indicates that the API instruction is supported
     *
     * @return <code>true</code> if the instruction is supported,
     * <code>false</code> otherwise
     */
    public static boolean supportsSingleSetupCgi()
    {
        return true;
    }

    private ConnectionFactory[] getCGIGenConnections(String[] cgiStrings)
    {
        getConnections().clear();
        for (String cgiString : cgiStrings) {
            getConnections().add(new DecoderCGICommand.Connections(cgiString));
        }
        return getConnections().toArray(new DecoderCGICommand.Connections[0]);
    }

    private List<DecoderCGICommand.Connections> getConnections()
    {
        if (_connectionsList == null) {
            _connectionsList = new ArrayList<DecoderCGICommand.Connections>();
        }
        return _connectionsList;
    }

    private String[] createDecoderCgiString(String cgis[]) {
        String connections = getConnectionsStrings();
        String layouts = getLayouts();
        String command = getCommands();
        // Clears any segment so a later observer call builds per-monitor strings rather than a
        // single-segment one.
        _segment = null;
        cgis[0] = makeCgi(getCGI(), connections, layouts, command);
        return cgis;
    }

    private String[] createMonitorCgiStrings(String cgis[]) {
        if (_monitor != null) {
            String connections = "";
            int segments = _monitor.getChildCount();
            for (int s = 0; s < segments; s++) {
                Object o = _monitor.getChildAt(s);
                if (o instanceof Segment) {
                    Segment seg = (Segment) o;
                    // getConnectionString reads _segment, so the field is set to each segment
                    // before the call. Only the first segment passes true.
                    _segment = seg;
                    String conn = getConnectionString(s == 0, isFromObserverLayout());
                    if (connections.length() > 0) {
                        connections += ",";
                    }
                    if (conn != null) {
                        connections += conn;
                    } else {
                        connections += "\"\"";
                    }
                }//end if segment
            }//end for
            String layouts = getLayout();
            String command = (isLive()) ? getLiveCommand() : getReplayCommand();
            // Clears the segment borrowed by the loop before the final string is built.
            _segment = null;
            cgis[0] = makeCgi(getCGI(), connections, layouts, command);
        }//end if _monitor != null
        return cgis;
    }//end createMonitorCgiStrings

    /**
     * DNS names are resolved to a dotted address and literal addresses are returned unchanged.
     * Returns null if the lookup fails. The lookup blocks the calling thread.
     */
    private static String getSlaveIpAddress(String address)
    {
        String retStr = address;
        if (IPAddressValidator.validate(address) == IPAddressValidator.ipFormat.DNS) {
            try {
                InetAddress ia = InetAddress.getByName(address);
                retStr = ia.getHostAddress();
            } catch (UnknownHostException e) {
                Logger.getLogger(VanguardDecoderCgiCommandGenerator.class).error("", e);
                retStr = null;
            }
        }
        return retStr;
    }//end getSlaveIpAddress

    private String getConnectionsStrings() {
        StringBuilder connections = new StringBuilder("?connections[0]=");
        HashMap<Integer, String> connectionMap = new HashMap<Integer, String>();
        Decoder d = _decoder;
        // The loop below takes over _monitor and _segment, so both are saved here and restored
        // before returning.
        Monitor oldMonitor = _monitor;
        Segment oldSegment = _segment;
        if (d != null)
        {
            //grab all connection strings
            int monCount = 0;
            for (int count = 0; count < d.getChildCount(); count++) {
                // Only the first _nCodecs monitors are used. When _nCodecs is 0, every entry below
                // becomes "".
                if (monCount < _nCodecs) {
                    Object om = d.getChildAt(count);
                    if (om instanceof Monitor) {
                        Monitor m = (Monitor) om;
                        if (m != null) {
                            monCount++;
                            _monitor = m;
                            int segments = m.getChildCount();
                            for (int s = 0; s < segments; s++) {
                                Object os = m.getChildAt(s);
                                if (os instanceof Segment) {
                                    Segment seg = (Segment) os;
                                    _segment = seg;
                                    String conn = getConnectionString(false, isFromObserverLayout());
                                    int cid = getConnectionIndex();
                                    // Keyed by connection index. A repeated index keeps the last
                                    // connection.
                                    connectionMap.put(cid, conn);
                                }
                            }//end for
                        }
                    }
                }
            }//end for(int count = 0; count < d.getChildCount(); count++)
            _segment = null;
            //need to output "" in place for empty connections
            for(int m=0; m<d.getMonitorCount(); m++) {
                for(int s=0; s<d.getSegmentCount(); s++) {
                    //the connection index gives the monitor number * segment count + segment number
                    //loop through segment, to give real index for monitor + segment
                    //if connection doesn't exist for that index, then print empty string.
                    int index = (m*d.getSegmentCount())+s;
                    String cgi = connectionMap.get(index);
                    // A comma goes before every entry except index 0, giving e.g.
                    // "?connections[0]=a,\"\",b".
                    if(index > 0) {
                        connections.append(",");
                    }
                    if(cgi != null) {
                        connections.append(cgi);
                    }
                    else {
                        connections.append("\"\"");
                    }
                }//for(int s=0; s<d.getSegmentCount(); s++)
            }//for(int m=0; m<d.getMonitorCount(); m++)
        }//end if (d != null)
        _monitor = oldMonitor;
        _segment = oldSegment;
        return connections.toString();
    }//end getConnectionsStrings

    private String getLayouts() {
        Decoder d = _decoder;
        String retStr = "";
        if (d  != null)
        {
            //output the layout
            int monCount = 0;
            for (int count = 0; count < d.getChildCount(); count++) {
                Object o = d.getChildAt(count);
                // As with connections, only the first _nCodecs monitors get a layout entry.
                if ((o instanceof Monitor)&&(monCount < _nCodecs)) {
                    Monitor m = (Monitor) o;
                    LayoutEnum l = LayoutEnum.fromIndex(m.getLayoutId());
                    if (m != null) {
                        monCount++;
                        // Monitor id 1 becomes layouts[0].
                        int mid = m.getId() - 1;//1-based monitor id's
                        retStr += "&" + "layouts" + "[" + mid + "]" + "=" + l.getLayout();
                    }
                }
            }//end for(int count = 0; count < d.getChildCount(); count++)
        }//end if (d != null)
        return retStr;
    }//end getLayouts

    private String getCommands() {
        String retStr = "";
        Decoder d = _decoder;
        if (d != null) {
            //get the associated play or live command for each monitor
            int monCount = 0;
            for (int count = 0; count < d.getChildCount(); count++) {
                if (monCount < _nCodecs) {
                    Object o = d.getChildAt(count);
                    if (o instanceof Monitor) {
                        Monitor m = (Monitor) o;
                        if (m != null) {
                            monCount++;
                            int mid = m.getId() - 1;//1-based monitor id's
                            String cgiCommand = null;
                            if (isLive()) {
                                // Live commands are built per monitor with variable data turned
                                // off.
                                EvdaDecoderQueryParams edqp = new EvdaDecoderQueryParams(_decoder);
                                edqp.setModel(m);//set the monitor
                                edqp.setUseVariableData(false);
                                cgiCommand = edqp.getCgiCommand()[0];
                            } else {
                                // The replay array must be longer than the highest monitor index
                                // mid.
                                cgiCommand = getReplayCgis()[mid];
                            }
                            // The command is wrapped in double quotes in the CGI string.
                            retStr += "&" + "commands" + "[" + mid + "]" + "=" + "\"" + cgiCommand + "\"";
                        }
                    }
                }
            }//end for
        }//end if
        return retStr;
    }//end getCommands

}//end VanguardDecoderCgiCommandGenerator
