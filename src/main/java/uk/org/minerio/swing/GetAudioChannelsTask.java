/*
 * Reads aud_chans as the host's number of audio channels.
 */
package uk.org.minerio.swing;

import java.net.MalformedURLException;

import org.apache.log4j.Logger;

import uk.org.minerio.control.HostData;
import uk.org.minerio.util.Strings;

public class GetAudioChannelsTask extends GetTask {
  GetAudioChannelsTask(JViewer jViewer, HostData hostData) throws MalformedURLException {
    super(jViewer, hostData, "aud_chans");
  }

  @Override
  public void handleResponse(String response) {
    int audFeatures = 0;
    if (!Strings.equalsIgnoreCase(response, "undefined")) {
      try {
        audFeatures = Integer.parseInt(response);
      } catch (NumberFormatException ex) {
        Logger.getLogger(getClass()).error(response + " cannot be parsed to an int.", ex);
      }
    }

    // 0 is stored for an undefined or unparsable reply. The got-data flag is set in every case, so
    // later code sees the lookup as done even when it yielded nothing.
    hostData.setNumberOfAudioChannels(audFeatures);
    hostData.setGotAudioChannelData(true);
  }
}
