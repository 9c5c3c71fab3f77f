/*
 * Base for site map nodes that hold no children: adding a child only logs a warning, and removing
 * one logs a warning and fails.
 */
package com.selsara.utils.sitemap;

import org.apache.log4j.Logger;

public abstract class SiteMapLeaf extends SiteMapComponent {

  private static Logger logger = Logger.getLogger("com.selsara.utils.sitemap");

  public SiteMapLeaf(String name, String iconImageFilename, String defaultImageFilename, int x, int y, int width, int height) {
    super(name, iconImageFilename, defaultImageFilename, x, y, width, height);
  }

  @Override
  public void addChild(SiteMapComponent child) {
    logger.warn("Trying to add a child to a leaf node!!!");
  }

  @Override
  public boolean removeChild(SiteMapComponent child) {
    logger.warn("Trying to remove a child from a leaf node!!!");
    // Returning false tells the caller that nothing was removed, because a leaf never holds
    // children.
    return false;
  }


}
