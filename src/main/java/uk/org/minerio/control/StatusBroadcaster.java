/*
 * Runs as a background thread that sends the operator's status string as a UDP datagram to the
 * IPv4 limited broadcast address on the given port, repeating every frequency seconds until it is
 * interrupted. The constructor prepares the address and an unbound send socket, run() loops over
 * broadcastStatus(), and interruption ends the loop with a final "gone" datagram.
 */
package uk.org.minerio.control;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

class StatusBroadcaster extends Thread {

    private final static Logger log = Logger.getLogger(StatusBroadcaster.class);

    private RemoteAlarmControl operator = null;
    private int frequency = 0;
    private InetAddress broadcastAddress = null;

    private DatagramSocket socket = null;
    private int broadcastPort = 0 ;

    public StatusBroadcaster(RemoteAlarmControl operator, int port,
	    int frequency) {
	this.operator = operator;
	this.broadcastPort = port;
	this.frequency = frequency;

	try {
	    this.broadcastAddress = InetAddress.getByName("255.255.255.255");
	    this.socket = new DatagramSocket();

	} catch (SocketException e) {
	    log.debug(e.getMessage());
	} catch (UnknownHostException e) {
	    log.debug(e.getMessage());
	}
    }


    public void broadcastStatus(String status) throws IOException {

        byte[] data = status.getBytes();
	DatagramPacket broadcast = new DatagramPacket(data, data.length, this.broadcastAddress,this.broadcastPort);
	this.socket.send(broadcast);
    }

    @Override
    public void run() {

	try{
	    // The flag is seen here only when the interrupt lands between sleeps; an interrupt during
	    // sleep arrives as InterruptedException instead, and both paths end by broadcasting
	    // "gone".
	    while (!this.isInterrupted()){

		broadcastStatus(this.operator.getStatus());
		// Frequency is in seconds, so 5 gives a 5000 ms pause and 0 gives none.
		sleep(this.frequency*1000);
	    }

	    broadcastStatus("gone");
	} catch (IOException e) {
	    log.debug(e.getMessage());
	} catch (InterruptedException e) {
	    try {
		// let other listeners know server is gone
		broadcastStatus("gone");
	    } catch (IOException ie) {
		log.debug(ie.getMessage());
	    }
	}
    }
}
