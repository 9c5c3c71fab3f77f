package uk.org.minerio.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.event.EventListenerList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A Timer task to be submitted at a specified time interval to send a
 * heartbeat test to a servlet supplied via a URL (servlet name and port) set
 * by the caller of this object. The response is sent to any HeartbeatListener objects
 * registered typically with an addHttpHeartbeatListener method.
 **/
public class HttpHeartbeatTask extends TimerTask {

	private static final String CLASS_NAME = "HttpHeartbeatTask";
	private Logger _log;
	private String _heartbeatIpAddress = "127.0.0.1";
	private int _heartbeatPort = 8080;
	private String _servletUrl = "/edp/management/Heartbeat";
	private EventListenerList _listenerList;
	private Timer _heartbeatTimer;
	/**
	 * Milliseconds between heartbeats; 30000 is thirty seconds.
	 */
	private long _timerFrequency = 30000;
	private String _httpResponseMessage;
	private int _httpResponseCode = 0;

	/**
	 * Return the EventListenerList to the calling client.
	 *
	 * @return A EventListenerList containing the HeartbeatListener's.
	 */
	public EventListenerList getEventListenerList() {
		if (_listenerList == null) {
			_listenerList = new EventListenerList();
		}
		return _listenerList;
	}

	/**
	 * This is invoked to add a class that needs to receive the heartbeat response (success
	 * or failed) that implements the HeartbeatListener interface.
	 **/
	public void addHttpHeartbeatListener(HeartbeatListener l) {

		getEventListenerList().add(HeartbeatListener.class, l);

		// The timer is only created and scheduled once a listener is registered.

		if (_heartbeatTimer == null) {
			// A delay of 0 sends the first heartbeat at once. The timer is created and scheduled
			// only while none exists.
			getTimer().scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					HttpHeartbeatTask.this.run();
				}
			}, 0, getTimePeriod());
		}
	}

	/**
	 * This is invoked to remove a class that needed to receive the heartbeat response (success
	 * or failed) that implements the HeartbeatListener interface.
	 **/
	public void removeHttpHeartbeatListener(HeartbeatListener l) {

		getEventListenerList().remove(HeartbeatListener.class, l);

		// If we don't have anything registered to receive the heartbeat
		// then no point sending it.

		if ((getEventListenerList().getListenerCount() == 0) &&
				(_heartbeatTimer != null)) {
			// Cancelling stops the timer thread; the next getTimer call creates a new one.
			getTimer().cancel();
			_heartbeatTimer = null;
		}
	}

	/**
	 * Returns an object to chat to log4j with.
	 *
	 * @return the log4j object.
	 */
	public Logger getLog() {
		if (_log == null) {
			// This logger name differs from CLASS_NAME. Its level is forced to INFO on first use,
			// overriding any configured level.
			_log = Logger.getLogger("uk.org.minerio.util." + "HttpHeartbeatTimerTask");
			_log.setLevel(Level.INFO);
		}
		return _log;
	}

	/**
	 * Returns the time between successive Heartbeat calls.
	 * @return the interval between successive heartbeats.
	 */
	public long getTimePeriod() {
		return _timerFrequency;
	}

	/**
	 * Set the interval between successive heartbeats.
	 * @param tp sets the interval between heartbeats in milli-seconds.
	 */
	public void setTimePeriod(long tp) {
		// The period is read only when addHttpHeartbeatListener schedules the timer, so a change
		// does not affect a timer already running.
		_timerFrequency = tp;
	}

	/**
	 * Returns the IP address of the machine that the heartbeat can be sent to.
	 * @return An IP address.
	 */
	public String getHeartbeatIpAddress() {
		return _heartbeatIpAddress;
	}

	/**
	 * Sets the IP address of the machine that the heartbeat can be sent to.
	 * @param ip The hostname or IP address of the machine.
	 */
	public void setHeartbeatIpAddress(String ip) {
		_heartbeatIpAddress = ip;
	}

	/**
	 * Return the URL of the servlet to send the heartbeat (GET request).
	 * @return the URL of the servlet.
	 */
	public String getHeartbeatServletUrl() {
		return _servletUrl;
	}

	/**
	 * Sets the URL of the servlet to send the heartbeat (GET request).
	 * @param url URL of the servlet e.g. /edp/management/Heartbeat
	 */
	public void setHeartbeatServletUrl(String url) {
		_servletUrl = url;
	}

	/**
	 * Returns the port that that web server is listening for the
	 * heartbeat servlet.
	 * @return the port for the servlet.
	 */
	public int getHeartbeatPort() {
		return _heartbeatPort;
	}

	/**
	 * Sets the port that that web server is listening for the
	 * heartbeat servlet.
	 * @param p the port for the servlet.
	 */
	public void setHeartbeatPort(int p) {
		_heartbeatPort = p;
	}

	/**
	 * Adds a log4j Appender to send the output to.
	 * @param appender the log4j appender.
	 */
	public void setLogAppender(AppenderSkeleton appender) {
		getLog().addAppender(appender);
	}

	/**
	 * Notify all listeners that have registered interest for notification on HeartbeatListener
	 * class.
	 */
	protected void fireHeartbeatSuccess() {
		// Guaranteed to return a non-null array
		Object[] listeners = getEventListenerList().getListenerList();

		// Process the listeners last to first, notifying
		// those that are interested in this event.
		HeartbeatEvent event = null;

		// EventListenerList stores class and listener in pairs, so the step is two and i + 1 is
		// the listener. One event is built lazily and shared by every listener.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == HeartbeatListener.class) {
				if (event == null) {
					event = new HeartbeatEvent(this,
						getHttpResponse(),
						getHttpResponseCode());
				}

				((HeartbeatListener) listeners[i + 1]).httpHeartbeatSuccess(event);
			}
		}
	}

	/**
	 * Notify all listeners that have registered interest for notification on HeartbeatListener
	 * class.
	 */
	protected void fireHeartbeatFailure() {
		// Guaranteed to return a non-null array
		Object[] listeners = getEventListenerList().getListenerList();

		// Process the listeners last to first, notifying
		// those that are interested in this event
		HeartbeatEvent event = null;
		// Uses the same pairing as fireHeartbeatSuccess. The event carries whatever response text
		// and code postData last stored.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == HeartbeatListener.class) {
				if (event == null) {
					event = new HeartbeatEvent(this,
						getHttpResponse(),
						getHttpResponseCode());
				}
				((HeartbeatListener) listeners[i + 1]).httpHeartbeatFailure(event);
			}
		}
	}

	/**
	 * Returns the http response from the heartbeat test.
	 *
	 * @return the HTTP output as a String.
	 */
	private String getHttpResponse() {
		return _httpResponseMessage;
	}

	/**
	 * Sets the http response from the heartbeat test.
	 *
	 * @param r The content of the HTTP output.
	 */
	private void setHttpResponse(String r) {
		_httpResponseMessage = r;
	}

	/**
	 * @return Returns the Http Response Code from the test.
	 */
	private int getHttpResponseCode() {
		return _httpResponseCode;
	}

	/**
	 * @param rc The return code from the heartbeat test.
	 */
	private void setHttpResponseCode(int rc) {
		_httpResponseCode = rc;
	}

	/**
	 * This is used to identify this class and is currently hard-coded.
	 * @return  a string representation of the object.
	 */
	@Override
	public String toString() {
		// HeartbeatEvent uses this as the service name.
		return CLASS_NAME;
	}

	/**
	 * Sends the web server specified by the caller a request and stores the
	 * response from that server.
	 *
	 * @param strURL URL to post to
	 * @param parameters Parameters to send i.e. List of data
	 * @return The HTTP response code from the server.
	 */
	private synchronized int postData(String strURL, String parameters)
		throws IOException {
		// Create a URL for the desired page
		URL url = new URL(strURL);
		// The method is synchronized so that the stored response text and code come from the same
		// request.
		HttpURLConnection hpcon = null;
		int httpResponseCode;

		// Read all the text returned by the server
		try {

			hpcon = (HttpURLConnection) url.openConnection();

			// With no parameters the connection keeps its default GET method and sends no body.
			if (parameters != null) {
				hpcon.setRequestMethod("POST");
				hpcon.setRequestProperty("Content-Length", "" +
					Integer.toString(parameters.getBytes().length));
				hpcon.setRequestProperty("User-Agent", "AD/Heartbeater");
				hpcon.setRequestProperty("Content-Language", "en-UK");
				hpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				hpcon.setUseCaches(false);
				hpcon.setDoInput(true);
				hpcon.setDoOutput(true);
				//Send request
				DataOutputStream printout = new DataOutputStream(hpcon.getOutputStream());
				printout.writeBytes(parameters);
				printout.flush();
				printout.close();
			}

			// getInputStream throws IOException for HTTP error statuses as well as for connection
			// failures, which sends control to the error-stream branch.
			BufferedReader in = new BufferedReader(new InputStreamReader(hpcon.getInputStream()));
			StringBuffer response = new StringBuffer(256);

			String input;
			while ((input = in.readLine()) != null) {
				// Lines are joined with a carriage return, because readLine drops the original
				// line endings.
				response.append(input).append("\r");
			}

			// Store the response for later retrieval.
			setHttpResponse(response.toString());
			setHttpResponseCode(hpcon.getResponseCode());
			return getHttpResponseCode();
		} catch (IOException e) {
			try {
				// getErrorStream is null when nothing was received, and InputStreamReader then
				// throws NullPointerException. hpcon is also null if openConnection failed.
				BufferedReader in = new BufferedReader(new InputStreamReader(hpcon.getErrorStream()));

				// Must be done before collecting response codes.
				StringBuffer response = new StringBuffer(256);
				String input;
				while ((input = in.readLine()) != null) {
					response.append(input).append("\r");
				}

				// Store the response for later retrieval.
				setHttpResponse(response.toString());
				setHttpResponseCode(hpcon.getResponseCode());
				httpResponseCode = getHttpResponseCode();
			} catch(NullPointerException ex){

				// Turned back into an IOException with the original message, which getHeartbeat
				// inspects.
				if (getLog().isEnabledFor(Level.WARN)) {
					getLog().warn(ex.getMessage());
				}
				// No connection or error stream is available (e.g. the
				// connection was refused), so rethrow the original problem.

				throw new IOException(e.getMessage());

			}
		} finally {
			// Close the connection
			if (hpcon != null) {
				// Runs on every path, including after the return inside the try.
				hpcon.disconnect();
			}
			// don't throw an exception as we don't know what to do about it.
		}
		// if it comes this far then we haven't returned a value so just return
		// the last ones we were looking at.
		return httpResponseCode;
	}

	/**
	 * Allocates a Timer object if one has not been allocated yet.
	 * @return the timer being used to schedule the heartbeat test at regular intervals.
	 */
	private Timer getTimer() {
		if (_heartbeatTimer == null) {
			// A daemon timer, so it does not prevent the JVM from ending.
			_heartbeatTimer = new Timer("HeartbeatTimer", true);
		}
		return _heartbeatTimer;
	}

	/**
	 * Tests to see if a heartbeat from a supplied host/port/servlet
	 * combination is available.
	 * @param failAllowed If set to true it does not output the error messages to the log.
	 * @return The HTTP return value from a the attempted connection (200 OK, 400 REJECTED etc)
	 */
	private int getHeartbeat(boolean failAllowed) {
		// 400 is the fallback code for any failure other than a refused connection.
		int retCode = 400;
		try {

			// Host, port and servlet path are joined directly, so the servlet URL must start with
			// a slash.
			StringBuffer sb = new StringBuffer("http://" +
				getHeartbeatIpAddress() + ":" + getHeartbeatPort() +
				getHeartbeatServletUrl());

			retCode = postData(sb.toString(), null);

		} catch (IOException ex) {
			if (!failAllowed) {
				if (getLog().isEnabledFor(Level.WARN)) {
					getLog().warn(ex.getMessage());
				}
			}
			// Relies on the exact exception text. A refused connection maps to 503 and anything
			// else to 400.
			if (ex.getMessage().equals("Connection refused: connect")) {
				retCode = 503;
			} else {
				retCode = 400;
			}
		}

		return retCode;
	}

	/**
	 * This is called either by the Timer when the time period expires between the heartbeat
	 * generation or manually by the containing class. The return code from the heartbeat is tested and if the test
	 * was successful it fires off HeartbeatListener events to the interested classes registered
	 * with this class.
	 */
	@Override
	public void run() {

		// Passing false means failures are logged at WARN.
		int retCode = getHeartbeat(false);

		// Only 200 counts as success. The 503 and 400 codes from getHeartbeat also fire failure
		// events.
		if (retCode == 200) {
			fireHeartbeatSuccess();
		} else {
			fireHeartbeatFailure();
		}
	}


}
