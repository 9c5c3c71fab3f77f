package uk.org.minerio.event;

/**
 * SiteConnectionListener provides an interface for receiving
 * SiteConnectionEvents.
 * 
 */
public interface SiteConnectionListener {
  /**
   * Invoked when a new siteconnection has occurred and we have received a
   * siteinfo message
   * 
   */
  public void processSiteConnection(SiteConnectionEvent se);
}
