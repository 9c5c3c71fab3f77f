/*
 * Reads aud_assoc_map and stores, for each list index, the physical number the host gives.
 */
package uk.org.minerio.swing;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import uk.org.minerio.control.HostData;
import uk.org.minerio.util.Strings;

public class GetAudioAssociationMapTask extends GetTask {
  GetAudioAssociationMapTask(JViewer jViewer, HostData hostData) throws MalformedURLException {
    super(jViewer, hostData, "aud_assoc_map");
  }

  @Override
  public void handleResponse(String response) {
    if (!Strings.equalsIgnoreCase(response, "undefined")) {
      Map<Integer, Integer> map = new HashMap<Integer, Integer>();
      // Splits on a space followed by a comma, so "3 ,-1 ,5" gives {0=3, 2=5}, because -1 entries
      // are left out. An unparsable entry throws, and GetTask reports it.
      String[] split = response.split(" ,");
      for (int a = 0; a < split.length; a++) {
        int physical = Integer.parseInt(split[a].trim());
        if (physical != -1) {
          map.put(a, physical);
        }
      }
      hostData.setAudioAssociationMap(map);
    }
  }
}
