/*
 * Runs a TCP server thread that accepts connections and hands each accepted socket, with the site
 * tree, to a new JsonNetworkOperation thread, so clients are served concurrently. Construction
 * binds the port and advertises the service through network discovery. stopSiteListServer clears
 * the loop flag, closes the socket and withdraws the advertisement. Socket and I/O errors are
 * logged and the loop carries on until listen is cleared.
 */
package uk.org.minerio.swing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class SitelistServer extends Thread {
	private static final Logger log = Logger.getLogger(SitelistServer.class);

	private ServerSocket serverSocket;
	private Socket client = null;
	OutputStream out;
	InputStream in;
	boolean listen;
	boolean acceptRequest;
	public boolean write;

	public Socket getClientSocket() {
		synchronized (client) {

			return client;

		}

	}

	private void setClientSocket(Socket s) {
		synchronized (client) {
			client = s;
		}

	}

	private final JSiteTree jSiteTree;

	public SitelistServer(final int port, final JSiteTree jSiteTree, Inet4Address addressToAdvertiseOn) throws IOException {
		this.jSiteTree = jSiteTree;

		serverSocket = new java.net.ServerSocket(port);
		listen = true;
		acceptRequest = false;
		client = new Socket();
		// The port is read back from the bound socket, so a requested port of 0 advertises the
		// port the system actually picked.
		NetworkDiscovery.createMineRioSiteListService(serverSocket.getLocalPort(), addressToAdvertiseOn);
	}

	public int getJsonServerPort() {
		// Returns -1 once the socket has been closed.
		return !serverSocket.isClosed() ? serverSocket.getLocalPort() : -1;
	}

	public void run() {
		while (listen) {
			try {

				if (!serverSocket.isClosed()) {
					setClientSocket(serverSocket.accept());
					JsonNetworkOperation jsonNetworkOperation = new JsonNetworkOperation(jSiteTree, getClientSocket(),
							new JSONObject(), false);
					jsonNetworkOperation.start();



				}

			} catch (SocketException se) {
				// a socket error does not end the loop; it is only logged
				// while the server is still meant to be listening
				if (listen) {
					log.error("SitelistServer socket closed unexpectedly", se);
				}
			} catch (IOException ioe) {
				Logger.getLogger(getClass()).error("", ioe);
			}
		}
	}
	public boolean setAdvertisingNetworkAddress(InetAddress ia) throws IOException {
		return NetworkDiscovery.setDestinationNetworkAddress(ia);
	}

	public void stopSiteListServer() {
		if (null != serverSocket && !serverSocket.isClosed()) {
			try {
				// listen is cleared before closing, so the SocketException that close causes in
				// the blocked accept goes unlogged and the loop then exits.
				listen = false;
				acceptRequest = false;

				serverSocket.close();
				NetworkDiscovery.stopMineRioSiteListService();
			} catch (IOException ioe) {
      }
		}

	}

}
