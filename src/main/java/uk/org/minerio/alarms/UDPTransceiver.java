package uk.org.minerio.alarms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * A UDPTransceiver is used to broadcast and receive UDP packets containing
 * RemoteEvents. So several nodes on the subnet can receive remote event alarms.
 * It is an entirely datagram based implementation.
 */
public abstract class UDPTransceiver {
	/**
	 * The first byte of every datagram. The receiver dispatches on it, and it logs and drops any
	 * other value.
	 */
	public static final byte MESSAGE_TYPE_OFFER = 1;
	public static final byte MESSAGE_TYPE_ACCEPT = 2;
	public static final byte MESSAGE_TYPE_ACKNOWLEDGE = 3;
	public static final byte MESSAGE_TYPE_CLOSE = 4;
	/**
	 * Size of the receive buffer. The socket cuts any longer datagram to fit.
	 */
	private static final int PACKET_SIZE = 16384; // 16K
	/**
	 * Shared by all instances and set by the first constructor to the limited broadcast address,
	 * which reaches the local subnet only.
	 */
	private static InetAddress BROADCAST_ADDRESS;

	private Logger log;
	private int transmitPort;
	private int receivePort;
	private DatagramSocket transmitSocket;
	private DatagramSocket receiveSocket;

	/**
	 * Constructs a new UDPTransceiver that broadcasts UDP packets to the passed
	 * transmit port from a system-allocated local port, and receives UDP packets
	 * on the passed receive port. Receiving of messages is suspended and is not
	 * initialised until the setIgnoreReceivedMessages() method has been called.
	 */
	public UDPTransceiver(final int transmitPort, final int receivePort) {
		try {
			log = Logger.getLogger(getClass());
			this.transmitPort = transmitPort;
			this.receivePort = receivePort;
			// Bound to any free local port and used only for sending.
			transmitSocket = new DatagramSocket();
			if (BROADCAST_ADDRESS == null) {
				BROADCAST_ADDRESS = InetAddress.getByName("255.255.255.255");
			}
			// The receive socket is opened by the worker thread that
			// setIgnoreReceivedMessages(false) starts, not here.
			receiveSocket = null;
		} catch (final Exception ex) {
			log.error("Unable to instantiate " + getClass().getName(), ex);
		}
	}

	/**
	 * Called on receipt of an offer message that was not sent by this node. If
	 * a previously received offer message has had it's status set to accepted
	 * (or higher) then the offer message should be ignored. Otherwise the
	 * RemoteEvent should be locally stored and a policy should be implemented to
	 * process the event- e.g. popup a dialog box or send an email message.
	 * 
	 * @param ev
	 */
	public abstract void processOfferMessage(final RemoteEvent ev);

	/**
	 * Called on receipt of an accept message that was not sent by this node. If
	 * a previously received accept message has had it's status set to ACCEPTED
	 * (or higher) then the accept message should be ignored. Otherwise the
	 * status of the RemoteEvent should be updated to RemoteEvent.ACCEPTED.
	 * 
	 * @param ev
	 */
	public abstract void processAcceptMessage(final RemoteEvent ev, final InetAddress acceptedBy);

	public abstract void processAcknowledgeMessage(final RemoteEvent ev, final InetAddress acceptedBy);

	/**
	 * Called on receipt of an close message that was not sent by this node. The
	 * event should be locally stored as CLOSED and a policy could be
	 * implemented to remove the event from the local store.
	 * 
	 * @param ev
	 */
	public abstract void processCloseMessage(final RemoteEvent ev);

	public void broadcastOfferMessage(final RemoteEvent ev) {
		broadcast(MESSAGE_TYPE_OFFER, ev, null);
	}

	public void broadcastAcceptMessage(final RemoteEvent ev) {
		broadcast(MESSAGE_TYPE_ACCEPT, ev, null);
	}

	public void broadcastAcknowledgeMessage(final RemoteEvent ev, final InetAddress acceptedBy) {
		broadcast(MESSAGE_TYPE_ACKNOWLEDGE, ev, acceptedBy);
	}

	public void broadcastCloseMessage(final RemoteEvent ev) {
		broadcast(MESSAGE_TYPE_CLOSE, ev, null);
	}

	/**
	 * This method may be used to toggle whether or not remote event messages
	 * that originate from other hosts should be ignored or not. If set to true
	 * then the socket used to listen for remote event messages is closed. If
	 * set to false then the worker thread is started, allowing this machine
	 * to receive remote event messages.
	 * 
	 */
	public void setIgnoreReceivedMessages(final boolean ignore) {
		if (ignore && receiveSocket != null) {
			// Closing makes the blocked receive() throw SocketException, and the worker loop then
			// ends.
			receiveSocket.close();
			receiveSocket = null;
		} else if (!ignore && receiveSocket == null) {
			// The socket is opened inside the new thread, so receiveSocket stays null until that
			// thread has run.
			new Thread(new ReceiverThread(), UDPTransceiver.class.getSimpleName()).start();
		}
	}

	/**
	 * Indicates the state of the socket used to receive remote event messages.
	 * 
	 * @return true if the receive socket is currently open.
	 */
	public boolean getIgnoreReceivedMessages() {
		return (receiveSocket != null && !receiveSocket.isClosed());
	}

	/**
	 * Datagram layout: one type byte, a big-endian int length, the event bytes, then for
	 * acknowledges a length byte and the address. A 10-byte event acknowledged from an IPv4 host
	 * gives 1 + 4 + 10 + 1 + 4 = 20 bytes.
	 */
	private void broadcast(final byte messageType, final RemoteEvent ev, final InetAddress inetAddress) {
		try {

			// create the byte array that contains the broadcast datagram
			final ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
			final DataOutputStream output = new DataOutputStream(byteArrayStream);
			// write the message type
			output.write(messageType);
			// write the event into the array
			final byte[] evBytes = ev.toByteArray();
			output.writeInt(evBytes.length);
			output.write(evBytes);
			// Only acknowledge messages carry an address, and the receiver reads it only for that
			// type.
			if (inetAddress != null) {
				byte[] ipAddress = inetAddress.getAddress();
				output.writeByte(ipAddress.length);
				output.write(ipAddress);
			}

			// get the byte array that contains the data
			final byte[] data = byteArrayStream.toByteArray();

			// create a datagram packet that will transmit the byte array
			final DatagramPacket packet =
					new DatagramPacket(data, 0, data.length, BROADCAST_ADDRESS, transmitPort);

			// broadcast over the network
			transmitSocket.send(packet);
		} catch (final IOException ex) {
			// A failed send is logged and the message is lost; callers are not told.
			log.error("Exception thrown by " + getClass().getName(), ex);
		}
	}

	private class ReceiverThread implements Runnable {
		public void run() {

			// One buffer is reused for every datagram.
			final DatagramPacket packet = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
			try {
				receiveSocket = new DatagramSocket(receivePort);
			} catch (final java.net.SocketException ex) {
				log.error(UDPTransceiver.this.getClass().getName() + " unable to open UDP socket on port " + receivePort
						+ ":", ex);
				// With no socket the loop below never runs, and the thread ends.
				receiveSocket = null;
			}

			// we only run while the receiver socket remains open
			// if some other node closes this socket then the thread
			// should be allowed to die.
			final byte[] ipAddress6 = new byte[16];
			final byte[] ipAddress4 = new byte[4];
			// Kept all zero. Its tail is copied over evBytes to clear bytes left by a longer
			// earlier event.
			final byte[] emptyEvBytes = new byte[999];
			final byte[] evBytes = new byte[999];
			DataInputStream input = null;
			// Events larger than 999 bytes are rejected, and the datagram is dropped.
			int maxEvBytes = evBytes.length;
			// The loop ends once setIgnoreReceivedMessages(true) closes the socket, or when the
			// socket is null.
			while (receiveSocket != null && !receiveSocket.isClosed()) {
				try {
					input = null;
					receiveSocket.receive(packet);

					// wrap the received data
					input = new DataInputStream(new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength()));

					// read the messageType and get the appropriate handler to process the message.
					final byte messageType = input.readByte();

					// read the next eventLength bytes to yield the event
					// we read into the evBytes array. To save allocating and GC a new bytearray
					// here, we use System.arraycopy() (a native method) to replace the previous
					// bytes with zeros.
					final int evBytesSize = input.readInt();
					// We have to remember to reset the evBytes array to zeros before the readFully() call.
					// should never throw out of bounds exception, but just in case...
					if (evBytesSize > maxEvBytes) {
						throw new Exception("evByteSize too large: " + evBytesSize + "bytes");
					}
					// Zeros everything after the new event, so fromByteArray() sees the event
					// followed by zeros. For a 100-byte event, indexes 100 to 998 (899 bytes) are
					// cleared before bytes 0 to 99 are read.
					System.arraycopy(emptyEvBytes, evBytesSize, evBytes, evBytesSize, maxEvBytes - evBytesSize);
					input.readFully(evBytes, 0, evBytesSize);
					// The whole 999-byte array is passed, not just the first evBytesSize bytes.
					final RemoteEvent remoteEvent = RemoteEvent.fromByteArray(evBytes);
					if (messageType == MESSAGE_TYPE_ACKNOWLEDGE) {
						// read() gives -1 at the end of the data. That value, or any length other
						// than 4 or 16, leaves the operator address null.
						final int ipAddressLength = input.read();
						InetAddress operatorAddress;
						if (ipAddressLength == 4) {
							input.readFully(ipAddress4);
							operatorAddress = InetAddress.getByAddress(ipAddress4);
						} else if (ipAddressLength == 16) {
							input.readFully(ipAddress6);
							operatorAddress = InetAddress.getByAddress(ipAddress6);
						} else {
							operatorAddress = null;
						}
						processAcknowledgeMessage(remoteEvent, operatorAddress);
					} else if (messageType == MESSAGE_TYPE_ACCEPT) {
						// For accepts, the acting console is taken from the datagram's source
						// address, not from the payload.
						processAcceptMessage(remoteEvent, packet.getAddress());
					} else if (messageType == MESSAGE_TYPE_OFFER) {
						processOfferMessage(remoteEvent);
					} else if (messageType == MESSAGE_TYPE_CLOSE) {
						processCloseMessage(remoteEvent);
					} else {
						log.warn(UDPTransceiver.this.getClass().getName() + " received unrecgonized message type: "
								+ messageType);
					}
				} catch (final SocketException ex) {
					// if some other client or host has closed this socket then
					// we expect to receive a socket closed exception.
					Logger.getLogger(getClass()).error("", ex);
				} catch (final Exception ex) {
					// A malformed datagram is logged and skipped, and the loop carries on with the
					// next one.
					log.error(UDPTransceiver.this.getClass().getName()
							+ " caught unexpected execption whilst listening for UDP messages:", ex);
				} finally {
					try {
						if (input != null) input.close();
					} catch (IOException ex) {
						log.debug(ex.getMessage());
					}
				}
			}
		}
	}

}
