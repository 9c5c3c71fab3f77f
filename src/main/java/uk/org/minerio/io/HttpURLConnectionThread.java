package uk.org.minerio.io;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ConnectionFactory;
import uk.org.minerio.util.MonitoredThread;

/**
 * Opens a {@link Connection Connection} in a separate {@link Thread Thread}, allowing the client 
 * class to time out. The same timeout is applied to both the connect timeout
 * ({@link HttpURLConnection#setConnectTimeout(int) setConnectTimeout}) and the read timeout
 * ({@link HttpURLConnection#setReadTimeout(int) setReadTimeout}) of the connection.
 * <p>
 * If the connection fails or the response code is not 200, the connection is disconnected
 * and released.
 * </p>
 */
public class HttpURLConnectionThread extends MonitoredThread {
	/** Logger for log4j. */
	private final Logger log = Logger.getLogger(HttpURLConnectionThread.class);
	/** Set to <code>true</code>, if the open operation completed successfully. */
	private boolean completed = false;
	/** If an exception occurred in the wrapped method, this holds a reference to it. */
	private Exception exception = null;
	/** The open connection; if an exception was thrown or the response was not OK, this will be reset to <code>null</code>. */
	private Connection http = null;
	/** The URL of the destination to open. */
	private ConnectionFactory url = null;
	/** The amount of time (in milliseconds) to wait for a connection to be established. */ 	
	private int timeout = 0;
	/** Set to <code>true</code>, if an attempt to open the connection timed out. */
	private boolean timedOut = false;

	/**
	 * Create a thread to open a connection to the supplied URL. The timeout for the connection
	 * defaults to 0ms, which is passed on to the connection unchanged. To use a different
	 * timeout, use {@link #setTimeout(int)}.
	 * @param url URL of connection to attempt
	 */
	public HttpURLConnectionThread(ConnectionFactory url) {
		this.url = url;
	}

	/**
	 * @return <code>true</code>, if the connection was open
	 * successfully
	 */
	@Override
	public boolean isComplete() {
		return completed;
	}

	/**
	 * @return <code>true</code>, if the connection timed out
	 */
	public boolean isTimedOut() {
		return timedOut;
	}

	/**
	 * @return The thread's {@link Connection Connection}; this will be
	 * <code>null</code> until it has been retrieved successfully
	 */
	public Connection getHttpURLConnection() {
		return http;
	}

	/**
	 * @return an exception thrown by 
	 * {@link HttpURLConnectionThread#run() HttpURLConnectionThread.run()} or 
	 * <code>null</code> if no exception was thrown
	 */
	@Override
	public Exception getException() {
		return exception;
	}

	/**
	 * @return the URL given to the constructor
	 */
	public ConnectionFactory getURL() {
		return url;
	}

	/**
	 * Sets the timeout for connecting to the remote host
	 * @param milliseconds the number of milliseconds to wait before timing out
	 */
	public void setTimeout(int milliseconds){
		timeout = milliseconds;
	}

	/**
	 * @return The timeout for connecting to the remote host
	 */
	public int getTimeout(){
		return timeout;
	}

	/**
	 * Execute the thread. This will use the URL supplied to the constructor and
	 * attempt to open a connection to it, updating the thread's internal state.
	 */
	@Override
	public void run() {
		try {
			// The factory opens the connection but does not connect it yet, so both timeouts can
			// still be set before connect() below.
			http = url.openConnection();
			// Both timeouts get the same value; 0 is passed on unchanged, and for
			// HttpURLConnection that means wait with no limit.
			http.setConnectTimeout(timeout); 
			http.setReadTimeout(timeout);
			if (log.isDebugEnabled()) {
				log.debug("Socket connect timeout set to " + http.getConnectTimeout() + "ms");
				log.debug("Socket read timeout set to " + http.getReadTimeout() + "ms");
			}
			// connect() and getResponseCode() can block for up to the timeout each, so a caller
			// waiting on this thread may give up first.
			http.connect();
			// Only status 200 counts as success; any other code leaves completed false and
			// exception null, so callers must check isComplete(), not just getException().
			if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
				completed = true;
			} else {
				// A non-OK response is disconnected here, so getHttpURLConnection() only ever
				// returns a connection that answered 200.
				http.disconnect();
				http = null;
			}
		} catch (IOException ex) {
			// http is null when openConnection() itself threw, so there is nothing to disconnect
			// in that case.
			if (http != null) {
				http.disconnect();
			}
			http = null;
			exception = ex;
			// A refused connection is reported as a timeout too, so isTimedOut() is true for both
			// ConnectException and SocketTimeoutException. Other IOExceptions leave it false.
			if (ex instanceof ConnectException || ex instanceof SocketTimeoutException) {
				timedOut = true;
			}
		}
	}
}
