/*
 * Sets each camera's enabled flag from the host's live_cam[] bit mask.
 */
package uk.org.minerio.swing;

import java.net.MalformedURLException;
import java.util.StringTokenizer;

import uk.org.minerio.control.HostData;

class GetLiveCamTask extends GetTask {

  GetLiveCamTask(JViewer jViewer, HostData hostData) throws MalformedURLException {
    super(jViewer, hostData, "live_cam[]");
  }

  @Override
  public void handleResponse(String response) {
    StringTokenizer st = new StringTokenizer(response, ",");

    try {

      // The low and high 32-bit halves form one mask, so "6,0" enables cameras 1 and 2 and
      // disables camera 0. An unparsable reply, "undefined" included, changes nothing.
      long enabledCameras = Long.parseLong(st.nextToken().trim());
      enabledCameras |= (Long.parseLong(st.nextToken().trim()) << 32);

      if (hostData.getCameras() != null && hostData.getCameras().length > 0) {
        for (int c = 0; c < hostData.getCameras().length; c++) {
          hostData.getCameras()[c].setEnabled((enabledCameras & (1L << c)) != 0);
        }
      }
    } catch (NumberFormatException ignored) {
    }
  }
}
