/*
 * Factories for ImageSource. One wraps a JPEG image URL as camera 1 over HTTP on port 80. The
 * other combines a given Host, protocol and camera and passes address and port queries through to
 * that Host.
 */
package uk.org.minerio.control;

import fj.data.Option;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import uk.org.minerio.swing.Protocol;

public class ImageSources {

    public static ImageSource fromJpegURL(final String url) {
        return new ImageSource() {

            @Override public Host getHost() {
                return Hosts.fromJpegURL(url);
            }

            @Override public int getCamera() {
                return 1;
            }

            @Override public Protocol getProtocol() {
                return Protocol.HTTP;
            }

            @Deprecated @Override public InetAddress getInetAddress() {
                try {
                    // The URL is parsed and its host resolved again on every call; both failure
                    // kinds become unchecked exceptions.
                    return InetAddress.getByName(new URL(url).getHost());
                } catch (UnknownHostException ex) {
                    throw new RuntimeException(ex);
                } catch (MalformedURLException ex) {
                    throw new RuntimeException(ex);
                }
            }

            @Override public Option<InetAddress> getInetAddressIfKnown() {
                try {
                    return Option.some(InetAddress.getByName(new URL(url).getHost()));
                } catch (UnknownHostException ex) {
                    // Only a resolution failure gives none; a malformed URL still throws.
                    return Option.none();
                } catch (MalformedURLException ex) {
                    throw new RuntimeException(ex);
                }
            }

            @Override public int getPort() {
                return 80;
            }
        };
    }

    public static ImageSource fromHostProtocolAndCamera(final Host host, final Protocol protocol, final int camera) {
        // A null host is rejected up front because every lookup below goes through it; protocol is
        // not checked here.
        if (host == null) {
            throw new IllegalArgumentException("Host is null");
        }

        return new ImageSource() {
            @Override public Host getHost() {
                return host;
            }

            @Override public int getCamera() {
                return camera;
            }

            @Override public Protocol getProtocol() {
                return protocol;
            }

            @Deprecated @Override public InetAddress getInetAddress() {
                return host.getInetAddress();
            }

            @Override public Option<InetAddress> getInetAddressIfKnown() {
                return host.getInetAddressIfKnown();
            }

            @Override public int getPort() {
                return host.getPort();
            }

            @Override public String toString() {
                // Protocol-prefixed host text followed by a comma and the camera number, e.g. ",2"
                // for camera 2.
                return protocol.prependTo(Hosts.toString.f(host))+","+camera;
            }
        };
    }

    /**
     * Dispatches to the source's own toString; URL-based sources don't override it and so give
     * Object's default form.
     */
    public static String toString(ImageSource imageSource) {
        return imageSource.toString();
    }

}
