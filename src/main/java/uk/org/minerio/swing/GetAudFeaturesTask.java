/*
 * Reads the host's aud_features variable as an int and stores it in hostData.
 */
package uk.org.minerio.swing;

import fj.data.Option;

import java.net.MalformedURLException;

import org.apache.log4j.Logger;

import uk.org.minerio.control.HostData;
import uk.org.minerio.util.Strings;

class GetAudFeaturesTask extends GetTask {

  GetAudFeaturesTask(JViewer jViewer, HostData hostData) throws MalformedURLException {
    super(jViewer, hostData, "aud_features");
  }


  @Override
  public void handleResponse(String response) {
    // An undefined or unparsable reply leaves this at 0, and it is still stored as some(0), so it
    // cannot be told apart from a real 0.
    int audFeatures = 0;
    if (!Strings.equalsIgnoreCase(response, "undefined")) {
      try {
        audFeatures = Integer.parseInt(response);
      } catch (NumberFormatException ex) {
        Logger.getLogger(getClass()).error(response + " cannot be parsed to an int.", ex);
      }
    }

    hostData.setAudioFeatures(Option.some(audFeatures));
  }
}
