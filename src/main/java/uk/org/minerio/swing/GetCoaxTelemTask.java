/*
 * Sets each camera's telemetry status from the host's coax telemetry mask.
 */
package uk.org.minerio.swing;

import java.net.MalformedURLException;
import java.util.StringTokenizer;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.HostData;
import uk.org.minerio.util.Strings;

class GetCoaxTelemTask extends GetTask {

  GetCoaxTelemTask(JViewer jViewer, HostData hostData) throws MalformedURLException {
    super(jViewer, hostData, "coax_telm_enable_mask[]");
  }

  @Override
  public void handleResponse(String response) {
    final Camera[] cameras = hostData.getCameras();
    if (cameras ==null) return;

    if (!Strings.equalsIgnoreCase(response, "undefined")) {

      StringTokenizer st = new StringTokenizer(response, ",");
      // The reply holds two decimal numbers: the low and high 32 bits of one 64-bit mask in which
      // bit c stands for camera index c. A reply with fewer than two numbers throws.
      long coaxTelemEnabled = Long.parseLong(st.nextToken().trim());
      coaxTelemEnabled |= (Long.parseLong(st.nextToken().trim()) << 32);

      for (int c = 0; c < cameras.length; c++) {
        // Only statuses 0 and 1 change: a clear bit gives 1 and a set bit gives 2. With "5,0",
        // cameras 0 and 2 become 2 and camera 1 becomes 1.
        if (cameras[c].getTelemetryStatus() == 0 || cameras[c].getTelemetryStatus() == 1) {
          if ((coaxTelemEnabled & (1L << c)) == 0) {
            cameras[c].setTelemetryStatus(1);
          } else {
            cameras[c].setTelemetryStatus(2);
          }
        }
      }
    }
  }
}
