/*
 * Reads camconfig[] and gives each camera already in hostData its capability string, matched by
 * index.
 */
package uk.org.minerio.swing;

import java.net.MalformedURLException;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.HostData;

public class GetCameraCapabilitiesTask extends GetTask {

  GetCameraCapabilitiesTask(JViewer jViewer, HostData hostData) throws MalformedURLException {
    super(jViewer, hostData, "camconfig[]");
  }

  GetCameraCapabilitiesTask(Protocol protocol, Host host, int connectionTimeout, HostData hostData) throws MalformedURLException {
    super(protocol, host, connectionTimeout, hostData, "camconfig[]");
  }

  @Override
  void handleResponse(String response) {
    // Only a reply wrapped in double quotes is used; any other reply leaves the cameras as they
    // are.
    if (response.equals("Undefined") || response.length() < 2 || !response.startsWith("\"") || !response.endsWith("\"")) {
      return;
    }

    String cameraCapabilities = response.substring(1, response.length() - 1);
    // Limit -1 keeps trailing empty entries, so "\"a\",\"\"" yields two strings, "a" and "", one
    // for each camera.
    String[] cameraCapabilitiesArray = cameraCapabilities.split("\",\"", -1);

    Camera[] cameras = hostData.getCameras();

    // The cameras come from c_title[] through GetCameraTitlesTask, so that task must fill hostData
    // first. A count mismatch throws.
    if (cameras.length != cameraCapabilitiesArray.length) {
      throw new IllegalStateException(
          "The server seems to give us " + cameras.length + " elements for c_title[], but " +
          cameraCapabilitiesArray.length + " elements for camconfig[], " + response);
    }

    int i = 0;
    for (Camera camera: cameras) {
      camera.setCapabilities(cameraCapabilitiesArray[i++]);
    }

  }
}
