/*
 * Reads va_horizontal_resolution[] and sets each camera's channel pixel width by index.
 */
package uk.org.minerio.swing;

import java.net.MalformedURLException;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.HostData;
import uk.org.minerio.util.Strings;

class GetChanHorResTask extends GetTask {

  GetChanHorResTask(JViewer jViewer, HostData hostData) throws MalformedURLException {
    super(jViewer, hostData, "va_horizontal_resolution[]");
  }

  @Override
  public void handleResponse(String response) {
    if (!Strings.equalsIgnoreCase(response, "undefined")) {
      // All spaces are removed before splitting, so "704, 352" gives 704 for camera 0 and 352 for
      // camera 1. Entries past the camera count are ignored.
      String[] widths = response.replaceAll(" ", "").split(",");
      Camera[] cameras = hostData.getCameras();
      for (int c = 0; c < Math.min(cameras.length, widths.length); c++) {
        try {
          cameras[c].setChannelPixelWidth(Integer.parseInt(widths[c]));
        } catch (NumberFormatException ignored) {
          // unparsable widths leave the camera's width unchanged
        }
      }
    }
  }
}
