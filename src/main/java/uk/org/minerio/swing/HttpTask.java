/*
 * Makes one HTTP connection attempt when HttpManager's pool calls it, and returns true only for a
 * 200 response, otherwise the task's isOptional flag. Connect and read share one timeout. Refused,
 * timed-out and socket-failed connects set a flag that HttpManager uses to pick its event and to
 * drop stalled entries. A 401 raises the authorisation counter, which HttpManager's authenticator
 * also raises. cancel() may run on another thread and disconnects the connection opened in call(),
 * so both lock on the task.
 */
package uk.org.minerio.swing;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ConnectionFactory;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;

/**
 * A {@code Callable} which makes an attempt to connect to a host.
 * <p>
 * It also provides:
 * <ul>
 * <li> The ability to determine whether the connection attempt timed out.
 * <li> An authorisation attempt counter, incremented on each logon attempt.
 * </ul>
 *
 */
public class HttpTask implements Callable<Boolean> {
	private static final String ERROR_URL_PARAM_CANNOT_BE_NULL
	= "url parameter cannot be null";
	private static final int MILLIS_IN_SECOND = 1000;
	
	/**
	 * Set inside call() and read by cancel(), both under the task's lock.
	 */
	private Connection _httpURLConnection;

	/**
	 * In milliseconds and never negative.
	 */
	private int _timeout;

	private ConnectionFactory _url;
	
	private int _authAttemptCount;

	private boolean _timedOut;
	  
    private final boolean isOptional;
    
    private boolean taskCancelled = false;

	public HttpTask(final ConnectionFactory url, final int timeout,
					  final String username, final String password) {
		setURL(url);
		// The timeout is given in seconds, so 30 becomes 30000; a negative value becomes 0.
		setTimeout(timeout * MILLIS_IN_SECOND);
		// Credentials are not kept on the task; they go into the shared HostData for the URL's
		// host.
		setUsername(username);
		setPassword(password);
        isOptional = false;
	}

    public HttpTask(final ConnectionFactory url, final int timeout,
					  final boolean isOptional) {
		setURL(url);
		setTimeout(timeout * MILLIS_IN_SECOND);
        this.isOptional = isOptional;
	}
	
	public HttpTask(final ConnectionFactory url, final int timeout) {
        this(url, timeout, false);
    }

	/**
	 * Tries to initiate a connection and, if successful,
	 * returns a result.
	 *
	 * @return {@code true} if the connection attempt was
	 * successful, otherwise whether this task is optional.
	 * @throws IOException
	 */
	@Override
	public final Boolean call() throws IOException {
		final Connection httpURLConnection;
		synchronized (this) {
			setHttpURLConnection(_url.openConnection());
			httpURLConnection = getHttpURLConnection();
			if (httpURLConnection == null) {
				throw new ConnectException("No connection");
			}
		}
		httpURLConnection.setConnectTimeout(_timeout);
		httpURLConnection.setReadTimeout(_timeout);
		try {
			httpURLConnection.connect();
			// A cancel during connect() ends the attempt with isOptional, without reading the
			// response.
			if (taskCancelled) {
				return isOptional;
			} else if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				onSuccessfulConnection(httpURLConnection);
				return true;
			} else {
				synchronized (this) {
					// The code is checked again and the connection disconnected under the lock
					// that cancel() also takes.
					if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
						incAuthorisationAttemptCount();
					}							
					httpURLConnection.disconnect();
				}
			}
		} catch (final ConnectException ignored) {
			// Refusals, timeouts and other socket errors are all treated as timed out, which
			// HttpManager reports as 3.
			_timedOut = true;
		} catch (final SocketTimeoutException ignored) {
			_timedOut = true;		   
		} catch (final SocketException ignored) {
			_timedOut = true;
		} catch (final NullPointerException ex) {
			// A NullPointerException from sun.net.www.ParseUtil.toURI is ignored
			if (!("sun.net.www.ParseUtil".equals(ex.getStackTrace()[0].getClassName())) ||
			    !("toURI".equals(ex.getStackTrace()[0].getMethodName()))) {
				// Any other NullPointerException reaches HttpManager inside an ExecutionException,
				// and HttpManager rethrows it.
				Logger.getLogger(getClass()).error("Error connecting to url \"" + _url.toExternalForm() + "\"", ex);
				throw ex;
			}
		}
        // Reached after a non-200 response, a cancel, or a swallowed exception.
        return isOptional;
	}

	/**
	 * Marks the task cancelled and closes its connection if call() has opened one; before that it
	 * only sets the flag.
	 */
	public final void cancel() {
		synchronized (this) {
			if (_httpURLConnection != null) {
				_httpURLConnection.disconnect();
			}
			taskCancelled = true;
		}
	}

	public final void incAuthorisationAttemptCount() {
		_authAttemptCount++;
	}

	public final int getAuthorisationAttemptCount() {
		return _authAttemptCount;
	}

	/**
	 * Logs a warning when called before call() has opened a connection.
	 */
	public final Connection getHttpURLConnection() {
		if (_httpURLConnection == null) {
			Logger.getLogger(getClass()).info("WARNING: _httpURLConnection is null in HttpTask");
		}
		return _httpURLConnection;
	}

	public final ConnectionFactory getURL() {
		return _url;
	}

	public final boolean isTimedOut() {
		return _timedOut;
	}

	/**
	 * Hook for subclasses, called on the pool thread only after a 200 response and before true is
	 * returned.
	 */
	public void onSuccessfulConnection(final Connection httpURLConnection) {
	}

	@Override
	public final String toString() {
		return _url.toExternalForm();
	}

	private void setHttpURLConnection(final Connection httpURLConnection) {
		synchronized (this) {
			_httpURLConnection = httpURLConnection;
			if (_httpURLConnection != null) {
				// Caching is off, so every attempt goes to the server.
				_httpURLConnection.setUseCaches(false);
				_httpURLConnection.setAllowUserInteraction(true);
			}
		}
	}

	private void setPassword(final String password) {
		if (password != null) {
			HostData.getHostData(Hosts.fromString(_url.getHost()))
			.setPassword(password.toCharArray());
		}

		// Logged on every call, even when the password is null.
		Logger.getLogger(getClass()).info(
				"WARNING: called deprecated setPassword() in HttpTask");
	}

	private void setTimeout(final int timeout) {
		_timeout = (timeout < 0) ? 0 : timeout;
	}

	private void setURL(final ConnectionFactory url) {
		// Rejected here, so getURL and toString never see a null URL.
		if (url == null) {
			throw new IllegalArgumentException(ERROR_URL_PARAM_CANNOT_BE_NULL);
		}
		_url = url;
	}

	private void setUsername(final String username) {
		if (username != null) {
	  HostData.getHostData(Hosts.fromString(_url.getHost()))
	      .setUsername(username);
		}
	}
}
