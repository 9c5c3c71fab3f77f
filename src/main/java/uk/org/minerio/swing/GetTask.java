/*
 * Fetches one named variable from a host's variable.cgi and passes its first line to the
 * subclass's handleResponse, which fills the shared HostData. Each subclass supplies only the
 * variable name and the parsing. This class builds the URL, reads and closes the reply, and turns
 * parse failures into errors that name the variable, the URL and the full reply.
 */
package uk.org.minerio.swing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ConnectionFactories;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;

abstract class GetTask extends HttpTask {

  final HostData hostData;
  final String variableName;

  GetTask(Protocol protocol, Host host, int connectionTimeoutMS, HostData hostData, String variableName) throws MalformedURLException {
    // For example, variable "telm_port" requests "/variable.cgi?variable=telm_port" on the host,
    // with the scheme added by the protocol.
    super(ConnectionFactories.fromURL(new URL(protocol.prependTo(Hosts.toString.f(host) + "/variable.cgi?variable=" + variableName))), connectionTimeoutMS);
    this.hostData = hostData;
    this.variableName = variableName;
  }

  GetTask(JViewer jViewer, HostData hostData, String variableName) throws MalformedURLException {
    // The viewer must have a host, because some() is taken from its Option.
    this(jViewer.getProtocol(), jViewer.getHost().some(), jViewer.getConnectionTimeout(), hostData, variableName);
  }

  public String getVariableName() {
    return variableName;
  }

  abstract void handleResponse(String response);

  @Override
  public void onSuccessfulConnection(Connection httpURLConnection) {
    try {
      BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
      try {
        String line = br.readLine();
        try {
          // A first line of exactly "0 " is passed on as "undefined"; any other line is trimmed.
          handleResponse(line.equals("0 ") ? "undefined" : line.trim());
        } catch (NullPointerException ex) {
          throw new IllegalStateException("In trying to get " + variableName + " from " + httpURLConnection.getURL() + " we have received an empty response.");
        } catch (RuntimeException ex) {
          // The rest of the body is read so the error shows the whole reply.
          StringBuilder result = new StringBuilder(line);
          while ((line = br.readLine()) != null) result.append('\n').append(line);
          throw new IllegalStateException("In trying to get " + variableName + " from " + httpURLConnection.getURL() + " we have received " + result + " instead.", ex);
        }
      } finally {
        try {
          br.close();
        } catch (IOException ex) {
          Logger.getLogger(getClass()).error("", ex);
        }
      }
    } catch (IOException ex) {
      Logger.getLogger(getClass()).error("", ex);
    }
    httpURLConnection.disconnect();
  }

}
