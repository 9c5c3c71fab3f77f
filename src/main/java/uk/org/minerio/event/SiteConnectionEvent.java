package uk.org.minerio.event;

import uk.org.minerio.control.SiteInfo;

/**
 * SiteConnectionEvent encapsulates the site info provided on a new site
 * connection
 * 
 */

public class SiteConnectionEvent {
  private SiteInfo siteinfo = null;

  /**
   * Leaves siteinfo null, so getSiteInfo returns null for events built this way.
   */
  public SiteConnectionEvent() {
  }

  /**
   * constructor for SiteConnectionEvent, which takes the site info of the
   * connected site
   * 
   */
  public SiteConnectionEvent(SiteInfo siteinfo) {
    this.siteinfo = siteinfo;
  }

  /**
   * retrieves the site info for the site that has just been connected to
   * 
   * @return the site info object
   */
  public SiteInfo getSiteInfo() {
    return siteinfo;
  }

}
