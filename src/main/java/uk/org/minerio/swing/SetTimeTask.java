package uk.org.minerio.swing;

import java.net.MalformedURLException;
import java.net.URL;

import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ConnectionFactories;
import uk.org.minerio.control.HostData;

/**
 * Implementation of the HttpTask. This updates the time set in the camera
 * after the SetTime menu item has been selected.
 */


class SetTimeTask extends HttpTask {
  HostData hostData = null;

  /**
   * Sends the time in whole seconds, so 12345678 ms is sent as 12345. The host must be present. A
   * null password is passed on as null.
   */
  SetTimeTask(JViewer jViewer, HostData hostData) throws MalformedURLException {
    super(
        ConnectionFactories.fromURL(
              new URL("http://" + jViewer.getHost().some()
              + "/submit.frm?current_julian=" + (int) (System.currentTimeMillis() / 1000))
        ),
        jViewer.getConnectionTimeout(),
        hostData.getUsername(),
        hostData.getPassword() == null ? null : new String(hostData.getPassword())
    );
    
    this.hostData = hostData;
  }
  
  @Override public void onSuccessfulConnection(Connection httpURLConnection) {
    // Stores the local time in milliseconds, not the seconds that were sent.
    hostData.setCurrentJulian(System.currentTimeMillis());
    httpURLConnection.disconnect();
  }

}
