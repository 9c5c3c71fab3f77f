/*
 * Reads va_vertical_resolution[] and sets each camera's channel pixel height by index.
 */
package uk.org.minerio.swing;

import java.net.MalformedURLException;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.HostData;
import uk.org.minerio.util.Strings;

class GetChanVerResTask extends GetTask {

  GetChanVerResTask(JViewer jViewer, HostData hostData) throws MalformedURLException {
    super(jViewer, hostData, "va_vertical_resolution[]");
  }

  @Override
  public void handleResponse(String response) {
    if (!Strings.equalsIgnoreCase(response, "undefined")) {
      String[] heights = response.replaceAll(" ", "").split(",");
      Camera[] cameras = hostData.getCameras();
      // Only cameras covered by both arrays are set, so "576, 288" with three cameras sets the
      // first two and leaves the third. An entry that does not parse is skipped.
      for (int c = 0; c < Math.min(heights.length, cameras.length); c++) {
        try {
          cameras[c].setChannelPixelHeight(Integer.parseInt(heights[c]));
        } catch (NumberFormatException ignored) {
          // unparsable heights leave the camera's height unchanged
        }
      }
    }
  }
}
