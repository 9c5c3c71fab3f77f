/*
 * Sets each camera's telemetry status from the host's RS485 telemetry mask, which has the same
 * format as the coax mask.
 */
package uk.org.minerio.swing;

import java.net.MalformedURLException;
import java.util.StringTokenizer;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.HostData;
import uk.org.minerio.util.Strings;

class GetRS485TelemTask extends GetTask {

  GetRS485TelemTask(JViewer jViewer, HostData hostData) throws MalformedURLException {
    super(jViewer, hostData, "rs485_telm_enable_mask[]");
  }

  @Override
  public void handleResponse(String response) {
    final Camera[] cameras = hostData.getCameras();
    if (cameras ==null) return;

    if (!Strings.equalsIgnoreCase(response, "undefined")) {
      StringTokenizer st = new StringTokenizer(response, ",");
      long serialTelemEnabled = Long.parseLong(st.nextToken().trim());
      serialTelemEnabled |= (Long.parseLong(st.nextToken().trim()) << 32);
      for (int c = 0; c < cameras.length; c++) {
        // A camera at any status other than 0 or 1, such as 2 from the coax mask, keeps it. The
        // others get 3 if their bit is set and 1 if it is clear, so "1,0" sets camera 0 to 3.
        if (cameras[c].getTelemetryStatus() == 0 || cameras[c].getTelemetryStatus() == 1) {
          if ((serialTelemEnabled & (1L << c)) == 0) {
            cameras[c].setTelemetryStatus(1);
          } else {
            cameras[c].setTelemetryStatus(3);
          }
        }
      }
    }
  }
}
