/*
 * Reads telm_port and stores it as the host property TelemetryPort.
 */
package uk.org.minerio.swing;

import java.net.MalformedURLException;

import org.apache.log4j.Logger;

import uk.org.minerio.control.HostData;
import uk.org.minerio.util.Strings;

class GetTelemetryPortTask extends GetTask {

  GetTelemetryPortTask(JViewer jViewer, HostData hostData) throws MalformedURLException {
    super(jViewer, hostData, "telm_port");
  }

  @Override
  public void handleResponse(String response) {
    // 1025 is kept when the reply is undefined or not a number, so the property is set every time,
    // and a parse failure is logged.
    int telemetryPort = 1025;
    if (!Strings.equalsIgnoreCase(response, "undefined")) {
      try {
        telemetryPort = Integer.parseInt(response);
      } catch (NumberFormatException ex) {
        Logger.getLogger(getClass()).error(response + " cannot be parsed to an int.", ex);
      }
    }
    hostData.setHostProperty("TelemetryPort", telemetryPort);
  }
}
