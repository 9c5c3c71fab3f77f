package uk.org.minerio.swing;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * A Wrapper for a {@link ServiceInfo}, that extends ServiceInfoWithNiceToString
 */

public class SiteListServiceInfo extends ServiceInfoWithNiceToString{

  public SiteListServiceInfo(ServiceInfo info, JmDNS dns) {
    super(info, dns);
  }

  /**
   * The service is shown by its advertised name only, without its address or port.
   */
  @Override public String toString() {
      return getInfo().getName();
  }

}
