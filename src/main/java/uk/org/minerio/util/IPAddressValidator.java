package uk.org.minerio.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides validation for IP like strings
 * Note that the getAddress, getPort, getLHostType will preprocess the string so
 * they can be called independently without having to explicitly validate first
 * 
 * 
 */
public class IPAddressValidator {
    /**
     * Provides an indication of the IP like string provided to validate
     * 
     */
    public static enum ipFormat {
        INVALID, IPV4, IPV6, DNS
    }

    /**
     * Provides indication of the subtype of IP like string provided It is safe
     * to call this without getting a valid format on the string
     * 
     */
    public static enum ipSubFormat {
        LOCALHOST, IP
    }

    /* constants for easy reference */
    private static final char WHITE_SPACE = ' ';
    private static final String PROTOCOL_ID = "http://";
    private static final String COLON = ":";
    private static final String DEFAULT_PORT_STRING = "80";
    private static final int PORT_MIN = 0;
    private static final int PORT_MAX = 65535;

    /* RegExes to match on dotted quad IPV4 strings */
    private static final String IPV4_LOCALHOST = "127.0.0.1";
    private static final String IPV4_INVALID_ZERO_IP = "0.0.0.0";
    /**
     * Allows zero to three "octet." groups before a final octet of 0-255, so "10" and "10.1" also
     * match the whole address.
     */
    private static final String IPV4_REGEX = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){0,3}(([01]?\\d\\d?)|(2[0-4]\\d)|(25[0-5])){1}";

    // new style ipv4:6 port matching - based on no more than 5 digits
    private static final String IPV_4_6_PORT = "^(\\d{0,5})$";

    // IPV6 RegEx to match characters after the : separator
    private static final String IPV6_REGEX = "^(:{2})?[0-9,a-f,A-F]{0,4}:[0-9,a-f,A-F]{0,4}:[0-9,a-f,A-F]{0,4}:[0-9,a-f,A-F]{0,4}:[0-9,a-f,A-F]{0,4}";

    // RegEx for a valid DNS address - there is a separate port check
    // labels of alphanumerics (allowing - and _) each followed by a dot,
    // repeated 0 or more times, followed by a final label that starts with
    // a letter and may contain up to 63 alphanumerics and -

    private static final String DNS_REGEX = "([a-zA-Z0-9]?([a-zA-Z0-9-_]{0,61}[a-zA-Z0-9_])\\.)*?([a-zA-Z]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)";

    /* Patterns for each of the RegEx's above */
    private static final Pattern ipv4Pattern = Pattern.compile(IPV4_REGEX);
    private static final Pattern ipv4LHPattern = Pattern
            .compile(IPV4_LOCALHOST);
    private static final Pattern ipv4ZeroAddress = Pattern
            .compile(IPV4_INVALID_ZERO_IP);
    private static final Pattern ipv6Pattern = Pattern.compile(IPV6_REGEX);
    private static final Pattern ipPortPattern = Pattern
            .compile(IPV_4_6_PORT); // used to validate
                                    // both ipv4 and 6
                                    // port numbers
    private static final Pattern dnsPattern = Pattern.compile(DNS_REGEX);

    /**
     * Verifies that a supplied string looks like an ipFormat, defaulting to
     * INVALID
     * 
     * @param potentialIP
     *            - IP string that is being validated
     * @return ipFormat type of IP or INVALID if no format match
     */
    public static synchronized ipFormat validate(String potentialIP) {
        // Checks run IPv4, then IPv6, then DNS, and the first match wins.
        ipFormat retFormat = ipFormat.INVALID;
        String s = preprocess(potentialIP);
        if (isIPV4(s)) {
            retFormat = ipFormat.IPV4;
        } else if (isIPV6(s)) {
            retFormat = ipFormat.IPV6;
        } else if (isDNS(s)) {
            retFormat = ipFormat.DNS;
        }
        return retFormat;
    }

    /**
     * Get the port as an Integer from the supplied string it is up to the user
     * to ensure that the string is validated first
     * 
     * @param addressPortString
     *            - address and port separated by a COLON, port defaults to 80
     * @return the port as an int
     */
    public static int getPort(String addressPortString) {
        String s = preprocess(addressPortString);
        String portNumber = getPortAsString(s);
        // Call validate first. An empty port, as in "host:", makes Integer.valueOf throw
        // NumberFormatException. With no colon the port is 80.
        return Integer.valueOf(portNumber);
    }

    /**
     * Takes a string address of the form ex
     * 192.168.1.2:80 returning the address portion
     * 
     * @param addressPortString
     *            - String of address and port separted by a COLON
     * @return the address portion of the string
     */

    public static String getAddress(String addressPortString) {
        String s = preprocess(addressPortString);
        return s.lastIndexOf(COLON) != -1 ?
        // check if there is a colon separator
        // found in the string
                s.substring(
                        // return the address portion
                        0, s.lastIndexOf(COLON)
                        // before the colon
                ) :
                // else
                s;
        // the port
        // must have been omitted so just return s
    }

    /**
     * Takes the supplied address and port string and returns an indication of
     * whether the address was a LOCALHOST or IP only type. Note that this is only
     * valid and intended for concrete devices NOT hostnames to determine
     * actually being on the local machine
     * 
     * @param addressPortString
     *            - address:port e.g. 127.0.0.1
     * @return ipSubFormat LOCALHOST or IP only
     */
    public static ipSubFormat getlHostType(String addressPortString) {
        String s = preprocess(addressPortString);
        return isIPV4Localhost(s) ? ipSubFormat.LOCALHOST
                : ipSubFormat.IP;
    }

    /**
     * Get the port as a String
     * 
     * @param IPPortString
     *            - the address and port portion of the IP to validate
     * @return port as a String
     */
    private static String getPortAsString(String IPPortString) {
        String s = preprocess(IPPortString);
        // Returns the text after the last colon, which is empty for "host:". With no colon it
        // returns "80".
        String portNumber = s.lastIndexOf(":") != -1 ? // check if
                                                       // there is a
                                                       // colon
                                                       // separator
                                                       // found in
                                                       // the string
                // get the port from the string
                s.substring(
                        //
                        s.lastIndexOf(":") + 1, s.length()
                        // after the colon
                ) : DEFAULT_PORT_STRING;

        return portNumber;
    }

    /**
     * Does minimal string processing to the IP number strings
     * 
     * @param theString
     *            to process
     * @return processed string
     */
    private static String preprocess(String theString) {
        // use a string buffer to make isomorphic changes to string
        StringBuffer sb = new StringBuffer(theString.trim().toLowerCase(
                Locale.ENGLISH));

        // take out any interlaced blank characders
        for (int i = 0; i < sb.length(); i++) {
            // Only the space character is removed from inside the string. trim() has already
            // dropped leading and trailing whitespace.
            if (sb.charAt(i) == WHITE_SPACE) {
                sb = sb.deleteCharAt(i);
            }
        }
        // remove http:// ( treat httpxxx://, httpss etc, as invalid) as a
        // safety net to cater for situation where it is being called without
        // having prevoiusly been validated
        String theString2 = sb.toString();
        if (theString2.startsWith(PROTOCOL_ID)) {
            sb.delete(0, PROTOCOL_ID.length());
        }

        return sb.toString();
    }

    /**
     * ensures that the port supplied is in the port range
     * 
     * @param portString
     *            to check port should be something between 0 and 65535
     * @return boolean indication validity of port
     */
    private static boolean portValid(String portString) {
        boolean retBool;
        try {
            // Empty or non-numeric text throws NumberFormatException and gives false. Otherwise
            // the range 0-65535 applies.
            Integer i = new Integer(portString);
            retBool = PORT_MIN <= i && i <= PORT_MAX;
        } catch (NumberFormatException ex) {
            retBool = false;
        }
        return retBool;
    }
/**
 * 	Generic IPV4:6 address checker
 * 
 * @param p
 *            pattern to use
 * @param IPAddress
 *            IPV4/IPV6 string
 * @return boolean indicating if the IPAddress string matched the pattern
 */
    private static boolean isIPVXAddress(Pattern p, String IPAddress) {
        String address = getAddress(IPAddress);
        String port = getPortAsString(IPAddress);
        Matcher ipvMatcher = p.matcher(address);
        Matcher ipvPortMatcher = ipPortPattern.matcher(port);
        boolean addressOk = ipvMatcher.matches();
        boolean portOk = ipvPortMatcher.matches();
        // The address must match the pattern, and the port must pass both the digit-count format
        // and the range check. A missing port defaults to "80", which passes.
        return (addressOk && (portOk && portValid(port)));
    }

    private static boolean isIPV4Localhost(String IPAddress) {
        boolean retBool = false;
        if (isIPVXAddress(ipv4LHPattern, IPAddress)) {
            retBool = true;
        }
        return retBool;
    }

    private static boolean isIPV4ZeroAddress(String IPAddress) {
        boolean retBool = false;
        Matcher m = ipv4ZeroAddress.matcher(IPAddress);
        if (m.matches()) {
            retBool = true;
        }
        return retBool;
    }

    private static boolean isIPV4(String IPAddress) {
        return ((isIPVXAddress(ipv4Pattern, IPAddress) | isIPV4Localhost(IPAddress)) && (!isIPV4ZeroAddress(IPAddress)));
    }

    // For now does superficial check regarding IPV6 address only looking at the
    // first 5 quads but does include the special case regarding IPV4 address representations
    private static boolean isIPV6(String IPAddress) {
        return ((isIPVXAddress(ipv6Pattern, IPAddress)) | (isIPV4Localhost(getAddress(IPAddress)) && portValid(getPortAsString(IPAddress))));
    }

    /**
     * DNS check - for now just checks port is an IPV4ish port
     * 
     * @param IPAddress
     *            one of myriad DNS forms
     * @return true if the string conforms to a set simplified version of DNS,
     *         false otherwise
     */
    private static boolean isDNS(String IPAddress) {
        String address = getAddress(IPAddress);
        String port = getPortAsString(IPAddress);
        Matcher dnsMatcher = dnsPattern.matcher(address);
        Matcher dnsPortMatcher = ipPortPattern.matcher(port);

        // The final label must start with a letter, so all-digit names never match here. The port
        // must pass both the digit-count format and the range check, as in isIPVXAddress.
        boolean addressOk = dnsMatcher.matches();
        boolean portOk = dnsPortMatcher.matches() && portValid(port);

        return ((addressOk && portOk));
    }
}
