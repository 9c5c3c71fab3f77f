/*
 * Reads c_title[] and replaces hostData's cameras with one new Camera for each quoted title.
 */
package uk.org.minerio.swing;

import java.net.MalformedURLException;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.HostData;

class GetCameraTitlesTask extends GetTask {

  GetCameraTitlesTask(JViewer jViewer, HostData hostData) throws MalformedURLException {
    super(jViewer, hostData, "c_title[]");
  }

  /**
   * This constructor needs no JViewer, only the protocol, host and timeout.
   */
  GetCameraTitlesTask(Protocol protocol, Host host, int connectionTimeout, HostData hostData) throws MalformedURLException {
    super(protocol, host, connectionTimeout, hostData, "c_title[]");
  }

  @Override
  public void handleResponse(String response) {
    if (response.equals("Undefined") || response.length() < 2 || !response.startsWith("\"") || !response.endsWith("\"")) {
      return;
    }

    String cameraTitles = response.substring(1, response.length() - 1);
    String[] cameraTitlesArray = cameraTitles.split("\",\"", -1);

    Camera[] cameras = new Camera[cameraTitlesArray.length];
    for (int c = 0; c < cameras.length; c++) {
      // Cameras are numbered from 1, so "\"Gate\",\"Yard\"" gives Gate as camera 1 and Yard as
      // camera 2, each created with true.
      cameras[c] = new Camera(cameraTitlesArray[c], c + 1, true);
    }

    hostData.setCameras(cameras);
  }
}
