package uk.org.minerio.control;

import fj.data.Option;

import java.net.DatagramPacket;
import java.net.InetAddress;

import uk.org.minerio.annotations.DeleteAfter;
import uk.org.minerio.annotations.ReplacedBy;
import uk.org.minerio.swing.Protocol;

/**
 * The {@code Host} interface provides access
 * to the information needed to connect to a host,
 * as well as additional information where that's convenient.
 *
 * @see HostData for the mutable data
 */
public interface Host {
    /**
     * @return true iff this is a local host
     */
    boolean isLocalHost();

    /**
     * Create a DatagramPacket suitable for sending to this Host, or
     * return {@code Option.none}
     *
     * @param buf    the data buffer
     * @param offset the offset within {@code buf}
     * @param length the length of data to use within {@code buf}
     * @return a DatagramPacket, or {@code Option.none()} if a
     * DatagramPacket is not sensible for this Host
     */
    Option<DatagramPacket> createDatagramPacket(byte[] buf, int offset, int length);

    /**
     * @param p    the protocol
     * @param type the connection type
     * @return a {@link ConnectionFactory}
     */
    ConnectionFactory createConnectionFactory(Protocol p, String type);

    /**
     * Return the {@code InetAddress} associated with {@code this}.
     *
     * @return the InetAddress
     * @deprecated use {@link #getInetAddressIfKnown()}
     */
    @Deprecated
    @ReplacedBy("getInetAddressIfKnown")
    @DeleteAfter("2013-05-01")
    InetAddress getInetAddress();

    /**
     * get the IP address, if known.
     *
     * @return the IP address of this host, or none
     */
    Option<InetAddress> getInetAddressIfKnown();

    /**
     * @return the port
     */
    int getPort();

    /**
     * Get the HostData associated with {@code this}
     *
     * @return the {@link HostData} for this Host
     */
    HostData getHostData();


    /**
     * returns {@code true} if the supplied {@code Host}
     * comes from the same address as this one
     *
     * @param host the Host to check
     */
    boolean fromSame(Host host);
}
