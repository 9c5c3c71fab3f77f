/*
 * Describes where images come from: host, camera number, protocol and port. getInetAddressIfKnown
 * returns an Option and replaces the throwing getInetAddress.
 */
package uk.org.minerio.control;

import fj.data.Option;

import java.net.InetAddress;

import uk.org.minerio.annotations.DeleteAfter;
import uk.org.minerio.annotations.ReplacedBy;
import uk.org.minerio.swing.Protocol;

public interface ImageSource {

    Host getHost();

    int getCamera();

    Protocol getProtocol();

    @Deprecated @DeleteAfter("2013-05-01") @ReplacedBy("getInetAddressIfKnown")
    InetAddress getInetAddress();

    Option<InetAddress> getInetAddressIfKnown();

    int getPort();

}
