/*
 * Adapts an HttpURLConnection to the Connection interface in one of two ways. fromURLConnection
 * wraps an existing connection, reports its URL through ConnectionFactories and checks the
 * connection state before disconnecting. fromJpegURL opens a new connection for a URL string,
 * reports the factory it was given and leaves the connection alone on disconnect. All other
 * methods pass straight through to the wrapped HttpURLConnection, so setUseCaches and
 * setAllowUserInteraction must be called before connect.
 */
package uk.org.minerio.control;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class for combining the functionality of ConnectionFactory and Connection.
 */
public class Connections {

  /**
   * Creates a Connection from a HttpURLConnection.
   *
   * @param urlConnection the HttpURLConnection
   * @return a functional Connection
   */
  public static Connection fromURLConnection(final HttpURLConnection urlConnection) {
    // A connection with no URL is rejected here, not later; throw null raises a
    // NullPointerException.
    if (urlConnection.getURL() == null) {
      throw null;
    }
    return new Connection() {
      @Override
      public ConnectionFactory getURL() {
        return ConnectionFactories.fromURL(urlConnection.getURL());
      }

      @Override
      public void disconnect() {
        // Stays false while the connection is not yet connected and becomes true once the probe
        // below shows that it is.
        boolean isLockedByMe = false;
        // Locking the wrapped connection keeps the state probe and the disconnect together with
        // respect to any other code that locks the same object.
        synchronized (urlConnection) {
          try {
            // HttpURLConnection throws IllegalStateException from this setter once it is
            // connected, so the call serves as a test of connection state. When the connection is
            // not yet connected, the call also sets the value to zero.
            urlConnection.setIfModifiedSince(0);
          } catch (IllegalStateException ex) {
            isLockedByMe = true;
          }
          try {
            if (isLockedByMe) {
              // For a connected request, a 401 response leaves the connection open; any other
              // code, or a connection that was never connected, is disconnected. An IOException
              // from getResponseCode or disconnect is ignored.
              if (urlConnection.getResponseCode() != 401) {
                urlConnection.disconnect();
              }
            } else {
              urlConnection.disconnect();
            }
          } catch (IOException ex) {
          }
        }
      }

      @Override
      public InputStream getInputStream() throws IOException {
        return urlConnection.getInputStream();
      }

      @Override
      public String getContentType() {
        return urlConnection.getContentType();
      }

      @Override
      public int getContentLength() {
        return urlConnection.getContentLength();
      }

      @Override
      public void setConnectTimeout(int timeout) {
        urlConnection.setConnectTimeout(timeout);
      }

      @Override
      public void setReadTimeout(int timeout) {
        urlConnection.setReadTimeout(timeout);
      }

      @Override
      public int getConnectTimeout() {
        return urlConnection.getConnectTimeout();
      }

      @Override
      public int getReadTimeout() {
        return urlConnection.getReadTimeout();
      }

      @Override
      public void connect() throws IOException {
        urlConnection.connect();
      }

      @Override
      public int getResponseCode() throws IOException {
        return urlConnection.getResponseCode();
      }

      @Override
      public void setUseCaches(boolean b) {
        urlConnection.setUseCaches(b);
      }

      @Override
      public void setAllowUserInteraction(boolean b) {
        urlConnection.setAllowUserInteraction(b);
      }
    };
  }

  /**
   * Creates a Connection from a ConnectionFactory and a JPEG image URL to access
   * the image.
   *
   * @param factory the ConnectionFactory
   * @param url     the URL
   * @return a functional Connection
   */
  public static Connection fromJpegURL(final ConnectionFactory factory, String url) {
    final HttpURLConnection urlConnection;
    try {
      // openConnection does not contact the host. The cast succeeds only for http or https URLs
      // and throws ClassCastException for any other scheme.
      urlConnection = (HttpURLConnection) new URL(url).openConnection();
    } catch (MalformedURLException e) {
      // Both checked failures are rethrown unchecked, so callers of this factory method handle no
      // checked exception.
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return new Connection() {
      @Override
      public ConnectionFactory getURL() {
        // Returns the factory passed in rather than one built from url, so the two may describe
        // different addresses.
        return factory;
      }

      // Leaves the underlying HttpURLConnection untouched.
      @Override
      public void disconnect() {
      }

      @Override
      public InputStream getInputStream() throws IOException {
        return urlConnection.getInputStream();
      }

      @Override
      public String getContentType() {
        return urlConnection.getContentType();
      }

      @Override
      public int getContentLength() {
        return urlConnection.getContentLength();
      }

      @Override
      public void setConnectTimeout(int timeout) {
        urlConnection.setConnectTimeout(timeout);
      }

      @Override
      public void setReadTimeout(int timeout) {
        urlConnection.setReadTimeout(timeout);
      }

      @Override
      public int getConnectTimeout() {
        return urlConnection.getConnectTimeout();
      }

      @Override
      public int getReadTimeout() {
        return urlConnection.getReadTimeout();
      }

      @Override
      public void connect() throws IOException {
        urlConnection.connect();
      }

      @Override
      public int getResponseCode() throws IOException {
        return urlConnection.getResponseCode();
      }

      @Override
      public void setUseCaches(boolean b) {
        urlConnection.setUseCaches(b);
      }

      @Override
      public void setAllowUserInteraction(boolean b) {
        urlConnection.setAllowUserInteraction(b);
      }
    };
  }

}
