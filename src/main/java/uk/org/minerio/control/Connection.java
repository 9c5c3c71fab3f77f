package uk.org.minerio.control;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Represents a connection to a given ConnectionFactory.. It ensures that, regardless of whether the internal source is a URLConnection or something else, we can still get an
 * InputStream.
 * </p>
 * 
 *
 */
public interface Connection
{
	/**
	 * Returns the factory that produced this connection, not a java.net.URL.
	 */
	public ConnectionFactory getURL();
	public void disconnect();
	public InputStream getInputStream() throws IOException;
	public String getContentType();
	public int getContentLength();
	/**
	 * Both timeouts are in milliseconds, as the parameter names state.
	 */
	public void setConnectTimeout(int timeoutInMillis);
	public void setReadTimeout(int timeoutInMillis);
	public int getConnectTimeout();
	public int getReadTimeout();
	public void connect() throws IOException;
	public int getResponseCode() throws IOException;
	public void setUseCaches(boolean useCaches);
	public void setAllowUserInteraction(boolean allowUserInteration);
}
