package uk.org.minerio.alarms;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * A container for the data received from an ActiveX AlarmConnect instance.
 */
public class RemoteEvent implements Serializable
{
    /**
     * The type is set once, from the report fields, and is never changed by any setter.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_ALARM = 1;
    public static final int TYPE_VMD = 2;
    public static final int TYPE_SYSTEM_EXCEPTION = 3;
    public static final int TYPE_SYSTEM_RESTART = 4;

    public static final int STATUS_NEW = 0;
    public static final int STATUS_OFFERED = 1;
    public static final int STATUS_ACCEPTED = 2;
    public static final int STATUS_CLOSED = 3;
    public static final String UNDEFINED = "undefined";

    protected static final String SITE_ID = "SITE-ID";
    protected static final String ARC_ID = "ARC-ID";
    protected static final String LOCAL_IP = "LOCAL-IP";
    protected static final String NAT_IP = "NAT-IP";
    protected static final String NAT_PORT = "NAT-PORT";
    protected static final String SYSTEM_STATUS = "SYSTEM-STATUS";
    protected static final String ACTIVATING_CHANNEL = "ACTIVATING-CHANNEL"; 
    protected static final String ACTIVATING_DETECTOR = "ACTIVATING-DETECTOR";
    protected static final String RESPONSE_IMAGES = "RESPONSE-IMAGES";
    protected static final String RESPONSE_AREA = "RESPONSE-AREA";
    protected static final String RESPONSE_LEVEL = "RESPONSE-LEVEL";
    protected static final String REC_INDEX = "REC-INDEX"; 
    protected static final String ALARM_TIME = "ALARM-TIME";    
    
    protected static final String SYSTEM_EXCEPTION_START = "SYSTEM-EXCEPTION: START";
    protected static final String SYSTEM_EXCEPTION_END = "SYSTEM-EXCEPTION: END";
    protected static final String SYSTEM_START = "SYSTEM-START";
    protected static final String SYSTEM_HALT = "SYSTEM-HALT";
    protected static final String RESTART_CODE = "RESTART CODE";
    protected static final String RESTART_REASON = "RESTART REASON";

    protected static final String NEWLINE = "\n";
    protected static final String COLON = ":";
    protected static final String VMD = "VMD";

    private static final String UNKNOWN = "Unknown";

    private static final Logger log = Logger.getLogger(RemoteEvent.class);

    /**
     * Container for data in raw form.
     */
    protected StringBuffer report;
    /**
     * This caches the output of getReportAsHTML. Any setter that changes the event clears it so it
     * is rebuilt.
     */
    protected String htmlReport;
    protected InetAddress remoteAddress;
    protected int type;
    protected int status;
    protected long timestamp;
    protected String owner;
    
    /**
     * This is used only by fromByteArray, which fills in every field itself.
     */
    protected RemoteEvent()
    {
    }    

    /**
     * Constructs an instance from the data read from the given {@link Socket}.
     * @param socket Socket.
     */
    public RemoteEvent(Socket socket)
    {
        // The creation time is part of equals, so two readings of the same text are different
        // events.
        this.timestamp = System.currentTimeMillis();

        try
        {
            owner = InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException ex)
        {
            Logger.getLogger(getClass()).error("", ex);
            owner = UNKNOWN;
        }

        BufferedReader bufferedReader = null;
        report = new StringBuffer();
        try
        {
            this.remoteAddress = socket.getInetAddress();
            this.status = STATUS_NEW;

            try
            {
                bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                String string = null;
                while ((string = bufferedReader.readLine()) != null)
                {
                    // append newline char, if not first report line
                    if (report.length() > 0)
                    {
                        report.append(NEWLINE);
                    }

                    // Everything up to and including the first colon is upper-cased, and the value
                    // is kept as sent. For example, "site-id: 12" becomes "SITE-ID: 12". A line
                    // with no colon gets an empty key and is kept whole.
                    String key = string.substring(0, string.indexOf(COLON) + 1).toUpperCase();
                    String value = string.substring(string.indexOf(COLON) + 1, string.length());
                    report.append(key);
                    report.append(value);
                }
                // The read loop ends only when the peer closes its side, so construction blocks
                // until then. The socket is closed here.
                bufferedReader.close();
                socket.close();

                // The checks run in this order, so a report containing ACTIVATING-DETECTOR is an
                // alarm even if it also holds other markers. getValue matches a key anywhere in
                // the text.
                if (getValue(ACTIVATING_DETECTOR) != null)
                {
                    this.type = TYPE_ALARM;
                }
                else if (getValue(SYSTEM_EXCEPTION_START) != null)
                {
                    this.type = TYPE_SYSTEM_EXCEPTION;
                }
                else if (getValue(SYSTEM_START) != null)
                {
                    this.type = TYPE_SYSTEM_RESTART;
                }
                //Old format VMD Events (Pre Api) are: RESPONSE-AREA: VMD-2, New format are like: RESPONSE-AREA: VMD - 1
                else if (getValue(RESPONSE_AREA) != null && (getValue(RESPONSE_AREA).startsWith(VMD)))
                {
                    this.type = TYPE_VMD;
                }
                else
                {
                    this.type = TYPE_UNKNOWN;
                    log.warn("Unrecognized " + RemoteEvent.class.getSimpleName() + " type:\n" + getReport());
                }
            }
            catch (IOException ex)
            {
                if (bufferedReader != null)
                {
                    try
                    {
                        bufferedReader.close();
                    }
                    catch (IOException ioEx)
                    {
                        Logger.getLogger(getClass()).error("", ioEx);
                    }
                }

                log.error("Unable to instatiate " + getClass().getName(), ex);
            }
        }
        catch (Exception ex)
        {
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                }
                catch (IOException ioEx)
                {
                    Logger.getLogger(getClass()).error("", ioEx);
                }
            }

            log.error("[RemoteEvent(Socket socket)] Unable to instatiate " +
                getClass().getName(), ex);
        }
    }

    /**
     * Copy constructor.  Useful for subclassing.
     * @param ev RemoteEvent.
     */
    public RemoteEvent(RemoteEvent ev)
    {
        if (ev != null)
        {
            // The StringBuffer is shared, not copied. htmlReport is not carried over and is
            // rebuilt when first asked for.
            this.report = ev.report;
            this.remoteAddress = ev.remoteAddress;
            this.type = ev.type;
            this.status = ev.status;
            this.timestamp = ev.timestamp;
            this.owner = ev.owner;
        }
        else
        {
            log.error("[RemoteEvent(RemoteEvent ev)] Unable to instatiate " +
                getClass().getName());
        }
    }

    /**
     * Gets the IP address of the remote host that generated this event.
     * @return InetAddress.
     */
    public InetAddress getRemoteAddress()
    {
        return this.remoteAddress;
    }

    /**
     * Gets the timestamp indicating when this object was created.
     * @return long.  Milliseconds since Jan. 1, 1970, midnight GMT.
     */
    public long getTimestamp()
    {
        return this.timestamp;
    }

    /**
     * Gets the IP address this process.
     * @return String IP address.
     */
    public String getOwner()
    {
        return this.owner;
    }

    /**
     * Sets the IP address this process.
     * @param owner String.
     */
    public void setOwner(String owner)
    {
        htmlReport = null;
        this.owner = owner;
    }

    /**
     * Gets the status of this event - valid value is one of the class {@value #STATUS_*}
     * constants.
     * @return int.
     */
    public int getStatus()
    {
        return this.status;
    }

    /**
     * Sets the status of this event - valid value is one of the class {@value #STATUS_*}
     * constants.
     * @param status int.
     */
    public void setStatus(int status)
    {
        // Only STATUS_NEW through STATUS_CLOSED (0 to 3) are accepted. Any other value is silently
        // ignored.
        if ((STATUS_NEW <= status) && (status <= STATUS_CLOSED))
        {
            htmlReport = null;
            this.status = status;
        }        
    }
    
    /**
     * Gets the original alarm text.
     * @return String.
     */
    public String getReport()
    {
        return this.report.toString();
    }
    
    /**
     * Gets the original alarm text as HTML.
     * @return String.
     */
    public String getReportAsHTML()
    {
        if (this.htmlReport == null)
        {
            // StringTokenizer skips empty lines. For example, "A: 1\nB: <2>" becomes "<html>A:
            // 1<br>B: &lt;2&gt;</html>".
            StringBuilder html = new StringBuilder("<html>");

            StringTokenizer tokens = new StringTokenizer(this.report.toString(), NEWLINE);
            while (tokens.hasMoreTokens())
            {
                appendEscaped(html, tokens.nextToken());

                if (tokens.hasMoreTokens())
                {
                    html.append("<br>");
                }
            }

            html.append("</html>");
            this.htmlReport = html.toString();
        }

        return this.htmlReport;
    }
    
    /**
     * Escaping the five HTML-special characters makes the report text display literally instead of
     * being read as markup.
     */
    private static void appendEscaped(StringBuilder html, String text)
    {
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': html.append("&amp;"); break;
                case '<': html.append("&lt;"); break;
                case '>': html.append("&gt;"); break;
                case '"': html.append("&quot;"); break;
                case '\'': html.append("&#39;"); break;
                default: html.append(c);
            }
        }
    }

    /**
     * Get the alarm type.
     * @return {@link TYPE} value.
     */
    public int getType()
    {
        return this.type;
    }    

    /**
     * Get the {@link RemoteEvent.SITE_ID} value.
     * @return {@link RemoteEvent.SITE_ID} value.
     */
    public String getSiteID()
    {
        return getValue(SITE_ID);
    }

    /**
     * Get the {@link RemoteEvent.ARC_ID} value.
     * @return {@link RemoteEvent.ARC_ID} value.
     */
    public String getARCID()
    {
        return getValue(ARC_ID);
    }

    /**
     * Get the {@link RemoteEvent.LOCAL_IP} value.
     * @return {@link RemoteEvent.LOCAL_IP} value.
     */
    public String getLocalIP()
    {
        return getValue(LOCAL_IP);
    }

    /**
     * Get the {@link RemoteEvent.NAT_IP} value.
     * @return {@link RemoteEvent.NAT_IP} value.
     */
    public String getNATIP()
    {
        return getValue(NAT_IP);
    }

    /**
     * Get the {@link RemoteEvent.NAT_PORT} value.
     * @return {@link RemoteEvent.NAT_PORT} value.
     */
    public String getNATPort()
    {
        return getValue(NAT_PORT);
    }    

    /**
     * Get the alarm message field value from the alarm text.
     * @param key String - the field name in the message.
     * @return String - the value of the field, not including the field name.
     */
    @Nullable
    public String getValue(String key)
    {
        // The value starts after the first colon that follows the key and runs to the end of that
        // line, trimmed. For example, with "SITE-ID: 12\nARC-ID: 7", the key "ARC-ID" gives "7". A
        // missing key gives null.
        if (key == null)
        {
            return null;
        }
        
        int start;
        if ((start = this.report.indexOf(key)) == -1)
        {
            return null;
        }

        start = this.report.indexOf(COLON, start) + 1;

        int end;
        return ((end = this.report.indexOf(NEWLINE, start)) == -1) ?
            this.report.substring(start).trim() : this.report.substring(start, end).trim();
    }    
    
    /**
     * Whether this alarm is equal to the other alarm.
     * And two alarms are considered equal if they have the same origin, source, and time.
     * @return boolean.
     */
    @Override
    public boolean equals(Object object)
    {
        // Two events are equal when they have the same remote address, the same report text and
        // the same creation time. An object that is not a RemoteEvent gives false and is logged.
        boolean same;
        
        try
        {
            RemoteEvent otherEvent = (RemoteEvent)object;
            same = (otherEvent.remoteAddress.equals(this.remoteAddress) &&
                otherEvent.getReport().equals(getReport()) && 
                otherEvent.timestamp == this.timestamp);
        }
        catch (ClassCastException ex)
        {
            log.error("Other object not a " + getClass().getName() + ": ", ex);
            same = false;
        }

        return same;
    }
    
    /**
     * Gets some unique value for this instance, 
     * used for comparison with another Alarm instance.
     * @return int.
     */
    @Override
    public int hashCode()
    {
        return 1;
    }    
    
    /**
     * Gets a printable implementation of this object.
     */
    @Override
    public String toString()
    {
        // This puts everything on one line, joining the report lines with ", ".
        StringBuilder buffer = new StringBuilder();
        StringTokenizer tokens = new StringTokenizer(this.report.toString(), NEWLINE);
        while (tokens.hasMoreTokens())
        {
            buffer.append(tokens.nextToken());

            if (tokens.hasMoreTokens())
            {
                buffer.append(", ");
            }
        }

        return buffer.toString();
    }

    /**
     * Write the data members to a byte array.
     * @return A byte array representation of this object.
     */
    public byte[] toByteArray()
    {
        // The layout is: type (int), status (int), timestamp (long), address length (1 byte),
        // address bytes, owner length (int), owner bytes, report length (int), report bytes, all
        // big-endian. fromByteArray must read the fields in exactly this order.
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(outBytes);
        try
        {
            out.writeInt(this.type);
            out.writeInt(this.status);
            out.writeLong(this.timestamp);
                        
            byte[] ipBytes;
            if (this.remoteAddress != null)
            {
                ipBytes = this.remoteAddress.getAddress();
            }
            else
            {
                ipBytes = new byte[4];
                ipBytes[0] = 0;
                ipBytes[1] = 0;
                ipBytes[2] = 0;
                ipBytes[3] = 0;
            }
            out.writeByte(ipBytes.length);
            out.write(ipBytes);

            byte[] ownerBytes;
            if (this.owner != null)
            {
                // Strings are encoded in the platform default charset, so both ends need the same
                // default.
                ownerBytes = this.owner.getBytes();
            }
            else
            {
                String noOwner = "No Owner";
                ownerBytes = noOwner.getBytes();
            }
            out.writeInt(ownerBytes.length);
            out.write(ownerBytes);

            byte[] reportBytes = this.report.toString().getBytes();
            out.writeInt(reportBytes.length);
            out.write(reportBytes);

            return outBytes.toByteArray();
        }
        catch (IOException ex)
        {
            log.error("Unable to marshall RemoteEvent into byte array", ex);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ioEx)
                {
                    Logger.getLogger(getClass()).error("", ioEx);
                }
            }
        }

        // Null is returned only when writing fails.
        return null;
    }

    /**
     * Construct an instance from a byte array.
     * @param bytes - A byte array representation.
     * @return Return an instance with data members initialised.
     */
    public static RemoteEvent fromByteArray(byte[] bytes)
    {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
        RemoteEvent remoteEvent = new RemoteEvent();

        try
        {
            remoteEvent.type = input.readInt();
            remoteEvent.status = input.readInt();
            remoteEvent.timestamp = input.readLong();

            // The address length is a single unsigned byte, 0 to 255. It is 4 for IPv4 and 16 for
            // IPv6.
            int ipBytesSize = input.read();
            if (ipBytesSize > 255)
            {
                throw new Exception("ipBytesSize too large: " + ipBytesSize + "bytes");
            }
            byte[] ipBytes = new byte[ipBytesSize];
            input.readFully(ipBytes);
            // getByAddress accepts only 4 or 16 bytes. Any other length throws, and the method
            // returns null.
            remoteEvent.remoteAddress = InetAddress.getByAddress(ipBytes);

            int ownerBytesSize = input.readInt();
            // The owner and report are each limited to 10000 bytes. Larger lengths, or input that
            // ends early, are logged and give null.
            if (ownerBytesSize > 10000)
            {
                throw new Exception("ownerBytesSize too large: " + ownerBytesSize + "bytes");
            }
            byte[] ownerBytes = new byte[ownerBytesSize];
            input.readFully(ownerBytes);
            remoteEvent.owner = new String(ownerBytes);

            int reportBytesSize = input.readInt();
            if (reportBytesSize > 10000)
            {
                throw new Exception("reportBytesSize too large: " + reportBytesSize + "bytes");
            }
            byte[] reportBytes = new byte[reportBytesSize];
            input.readFully(reportBytes);
            // htmlReport is not stored in the bytes, so getReportAsHTML rebuilds it.
            remoteEvent.report = new StringBuffer(new String(reportBytes));

            return remoteEvent;
        }
        catch (Exception ex)
        {
            log.error("[RemoteEvent] fromByteArray() Exception:", ex);
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException ioEx)
                {
                    log.error("[RemoteEvent] input.close() Exception:", ioEx);
                }
            }
        }
        remoteEvent = null;

        return remoteEvent;
    }
}
