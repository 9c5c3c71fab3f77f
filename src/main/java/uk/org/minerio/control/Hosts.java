/*
 * Builds Host values from two kinds of description: a plain "name", "name:port" or IP string, or a
 * full URL to a camera's JPEG image. String hosts get their address, port and connection URL by
 * splitting the text at its first colon. URL hosts return fixed or URL-derived values and have no
 * datagram route. The two kinds recognise each other through fromSame, which treats a URL host as
 * coming from a string host when the URL contains that host's text.
 */
package uk.org.minerio.control;

import fj.F;
import fj.data.Option;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

import uk.org.minerio.swing.Protocol;

public class Hosts {

    /**
     * Create a new Host, e.g. from parsing a string read from somewhere else
     *
     * @param s String representing this host, e.g. "host_name", "host_name:8080" or an IP
     * @return A new Host corresponding to this description
     */
    public static Host fromString(String s) {
        if (s == null) throw new NullPointerException();
        // Strips one trailing slash and any leading run of slashes or backslashes, so
        // "//cam:8080/" becomes "cam:8080". Only the last slash is removed, so "cam//" becomes
        // "cam/".
        return new MyHost(s.replaceAll("/$", "").replaceAll("^[/\\\\]+",""));
    }

    private static String ip(String s) {
        return s.contains(":") ? s.substring(0, s.indexOf(':')) : s;
    }

    /**
     * Creates a Host from a URL to a camera's JPEG image
     * @param url The URL to the JPEG image
     *
     * @return The new Host
     */
    public static Host fromJpegURL(String url) {
        return new HostFromJpegURL(url);
    }


    /**
     * Function form of toString, for mapping Hosts to strings with functional-java combinators.
     */
    public static final F<Host, String> toString = new F<Host, String>() {@Override public String f(Host host) {return host.toString();}};


    /**
     * Host described only by the cleaned string; every derived value (address, port, connection
     * URL) is recomputed from it on each call.
     */
    private static final class MyHost implements Host {

        private final String s;

        private MyHost(String s) {
            this.s = s;
        }

        @Override public String toString() {
            return s;
        }

        @Override public boolean isLocalHost() {
            // Compares the text before the colon with the local machine's address as an IP string.
            // A host given by name rather than by that address therefore yields false.
            String ip = ip(s), localHost;
            try {
                localHost = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException ex) {
                Logger.getLogger(getClass()).error("", ex);
                localHost = "127.0.0.1";
            }
            return ip.equals(localHost);
        }

        @Override public Option<DatagramPacket> createDatagramPacket(byte[] bytes, int length, int telemetryPort) {
            try {
                // Resolves only the host part. The datagram goes to the telemetryPort argument,
                // not to any port written in the string. An unresolvable name is logged and gives
                // none.
                return Option.some(new DatagramPacket(bytes, length, InetAddress.getByName(ip(s)), telemetryPort));
            }
            catch (UnknownHostException e) {
                Logger.getLogger(getClass()).error("", e);
                return Option.none();
            }
        }

        @Override public ConnectionFactory createConnectionFactory(Protocol protocol, String cgi) {
            // Keeps any port in the string, so "cam:8080" with "display_pic.cgi?" becomes
            // "cam:8080/display_pic.cgi?". The protocol's prependTo then adds its part before the
            // result goes to the connection factory.
            return ConnectionFactories.fromString.f(protocol.prependTo(s+'/'+cgi));
        }

        @Deprecated
        @Override
        public InetAddress getInetAddress() {
            try {
                // Unlike getInetAddressIfKnown, a failed lookup here surfaces as an unchecked
                // exception wrapping the cause.
                return InetAddress.getByName(s.contains(":") ? s.split(":")[0] : s);
            } catch (UnknownHostException ex) {
                 throw new RuntimeException(ex);
            }
        }

        @Override
        public Option<InetAddress> getInetAddressIfKnown() {
            try {
                return Option.some(InetAddress.getByName(s.contains(":") ? s.split(":")[0] : s));
            } catch (UnknownHostException ex) {
                return Option.none();
            }
        }

        @Override public int getPort() {
            // The port is taken from after the first colon only if all of that text is digits;
            // otherwise it is 80. "cam:8080" gives 8080, while "cam" and "cam:abc" give 80. A
            // digit run beyond int range makes parseInt throw NumberFormatException.
            return s.contains(":") && s.substring(s.indexOf(':')+1).matches("\\d+") ? Integer.parseInt(s.substring(s.indexOf(':') + 1)) : 80;
        }

        @Override public HostData getHostData() {
            return HostData.getHostData(this);
        }

        @Override public boolean fromSame(Host other) {
            return other.equals(this) || other instanceof HostFromJpegURL && ((HostFromJpegURL)other).url.contains(s);
        }

        @Override public boolean equals(Object other) {
            if(other instanceof MyHost) {
                MyHost o = (MyHost)other;
                if(o.s.equals(s)) return true;
                // Differently written strings are equal when the host part and effective port
                // match, e.g. "cam" and "cam:80", since both give port 80.
                if(ip(s).equals(ip(o.s)) && getPort() == o.getPort()) return true;
            }
            return false;
        }

        @Override public int hashCode() {
            // Hashes only the host part, so hosts that equals treats as the same, such as "cam"
            // and "cam:80", also share a hash code.
            return ip(s).hashCode();
        }
    }


    /**
     * Host known only by an image URL. It is never local, offers no datagram packet and reports
     * port 80 whatever port the URL contains.
     */
    private static final class HostFromJpegURL implements Host {

        private final String url;

        HostFromJpegURL(String url) {
            this.url = url;
        }

        @Override public boolean isLocalHost() {
            return false;
        }

        @Override public Option<DatagramPacket> createDatagramPacket(byte[] bytes, int length, int telemetryPort) {
            return Option.none();
        }

        @Override public ConnectionFactory createConnectionFactory(Protocol protocol, String cgi) {
            // Ignores protocol and CGI path; every connection goes to the stored URL.
            return ConnectionFactories.fromJpegURL(url);
        }

        @Deprecated
        @Override
        public InetAddress getInetAddress() {
            try {
                return InetAddress.getByName(new URL(url).getHost());
            } catch (UnknownHostException ex) {
                 throw new RuntimeException(ex);
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public Option<InetAddress> getInetAddressIfKnown() {
            try {
                return Option.some(InetAddress.getByName(new URL(url).getHost()));
            } catch (UnknownHostException ex) {
                return Option.none();
            } catch (MalformedURLException ex) {
                // A malformed URL throws an unchecked exception without its cause; only a
                // resolution failure gives none.
                throw new RuntimeException();
            }
        }

        @Override public int getPort() {
            return 80;
        }

        @Override public HostData getHostData() {
            HostData data = HostData.getHostData(this);
            // Uses the same HostData lookup as string hosts, then sets an empty camera array on
            // the result before returning it.
            data.setCameras(new Camera[0]);
            return data;
        }

        @Override public boolean fromSame(Host other) {
            // Defers the cross-kind test to MyHost.fromSame, so both directions agree. Each is
            // true when the hosts are equal or the URL contains the string host's text.
            return other.equals(this) || other instanceof MyHost && other.fromSame(this);
        }

        @Override public String toString() {
            return url;
        }

        @Override public boolean equals(Object other) {
            // Equality is exact URL text, so URLs differing only in case or a trailing slash are
            // different hosts.
            return (other instanceof HostFromJpegURL) && ((HostFromJpegURL)other).url.equals(url);
        }

        @Override public int hashCode() {
            return url.hashCode();
        }
    }


}
