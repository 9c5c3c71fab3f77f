/*
 * Accepts TCP connections on a port (23 unless changed), builds one RemoteEvent from each accepted
 * socket and hands it to every registered listener, all on a background thread. startReceiving
 * spawns the thread that executes run(); stopReceiving clears the loop flag, closes the server
 * socket so the blocked accept() fails, and joins that thread. fireRemoteEvent wraps the event in
 * the subclass matching its type code and calls the matching listener method; if wrapping or the
 * call throws, that listener gets the plain event through processRemoteEvent.
 */
package uk.org.minerio.alarms;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * TelnetReceiverThread implements a simple threaded TCP socket server that
 * reads a RemoteEvent from each accepted connection and passes it on to the
 * registered RemoteEventListeners.
 */
public class TelnetReceiverThread implements Runnable {

	public static final int DEFAULT_PORT = 23;
	private final Logger log;
	private ServerSocket serverSocket;

	private int port;

	private boolean keepReceiving;
	private Thread thread;
	private Vector listeners;

	public TelnetReceiverThread() {
		log = Logger.getLogger(getClass());
		initialise();
	}

	/**
	 * Takes effect only at the next start, because run() opens the ServerSocket when it begins.
	 */
	public void setPort(final int port) {
		this.port = port;
	}

	public int getPort() {
		return this.port;
	}

	public synchronized void addRemoteEventListener(final RemoteEventListener listener) {
		// Null and an already registered listener are ignored, so each listener is notified once
		// per event.
		if (listener != null && listeners.indexOf(listener) < 0) {
			listeners.addElement(listener);
		}
	}

	public synchronized void removeRemoteEventListener(final RemoteEventListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	public synchronized void startReceiving() {

		// create and start the receiver thread
		if (isReceiving()) return;
		// The early return above means a second call while the receiver is alive opens no second
		// server socket.
		keepReceiving = true;
		thread = new Thread(this);
		thread.start();
		if (log.isInfoEnabled()) {
			log.info("Started listening for remote alarms on port " + port);
		}
	}

	public synchronized void stopReceiving() {

		keepReceiving = false;
		// run() clears the field when it finishes, so keep our own reference
		final Thread receiver = thread;
		if (receiver == null) return;
		receiver.interrupt();
		try {
			// Interrupting alone does not unblock accept(); closing the socket makes it throw
			// IOException, which ends run().
			if (serverSocket != null) serverSocket.close();
		} catch (IOException ex) {
			Logger.getLogger(getClass()).error("", ex);
		}
		try {
			receiver.join();
		} catch (InterruptedException ex) {
			Logger.getLogger(getClass()).error("", ex);
			if (log.isDebugEnabled()) log.debug(
					"uk.org.minerio.alarms.ReceiverThread interrupted in stopReceiving() method");
		}
		if (log.isInfoEnabled()) {
			log.info("Stopped listening for remote alarms on port " + port);
		}
	}

	public boolean isReceiving() {
		return (thread != null && thread.isAlive());
	}

	public void run() {
		try {

			serverSocket = new ServerSocket(port);
			Socket socket;
			RemoteEvent remoteEvent;
			// The flag is only checked between connections, so stopping relies on the socket close
			// above.
			while (keepReceiving) {

				socket = serverSocket.accept();
				remoteEvent = new RemoteEvent(socket);
				log.debug("RemoteEvent received:\n" + remoteEvent.getReport());
				fireRemoteEvent(remoteEvent);
			}
		} catch (final IOException ex) {
			log.debug(ex.getMessage());
		}
		// Clearing the field makes isReceiving() false even before the thread fully dies.
		thread = null;
	}

	private void initialise() {
		port = DEFAULT_PORT;
		listeners = new Vector();
	}

	private void fireRemoteEvent(final RemoteEvent ev) {
		RemoteEventListener listener;
		// Iterating a toArray() snapshot lets listeners be added or removed during dispatch
		// without disturbing this loop.
		for (Object element : listeners.toArray()) {
			listener = (RemoteEventListener) element;
			try {
				// 1 = alarm, 2 = VMD, 3 = system exception, 4 = system restart
				if (ev.getType() == 1) {
					listener.processRemoteAlarmEvent(new RemoteAlarmEvent(ev));
				} else if (ev.getType() == 2) {
					listener.processRemoteVMDEvent(new RemoteVMDEvent(ev));
				} else if (ev.getType() == 3) {
					listener.processRemoteSystemExceptionEvent(new RemoteSystemExceptionEvent(ev));
				} else if (ev.getType() == 4) {
					listener.processRemoteSystemRestartEvent(new RemoteSystemRestartEvent(ev));
				}
			} catch (final Exception ex) {
				Logger.getLogger(getClass()).error("", ex);
				log.warn("Unrecognized remote event type: " + ev.getReport());
				listener.processRemoteEvent(ev);
			}
		}
	}
}
