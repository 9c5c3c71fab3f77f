/*
 * A site map leaf for a unit, holding an IP address, an int camera mask and a resolution behind
 * plain getters and setters. acceptVisitor calls visitUnitLeaf, so visitors can handle units apart
 * from other components.
 */
package com.selsara.utils.sitemap;

import com.selsara.utils.common.Resolution;

/**
 * Implement the unit leaf object for sitemaps
 */
// Single represntation of unit
public class UnitLeaf extends SiteMapLeaf {

  private String ipAddress;
  private int cameraMask;
  private Resolution cameraResolution;

  public UnitLeaf(String name, String imageFilename, String ipAddress, int cameraMask, Resolution camResolution, int x, int y, int width, int height) {
    // Passes "unit.gif" to the base class as the default image filename. The imageFilename
    // argument becomes the icon image filename.
    super(name, imageFilename, "unit.gif", x, y, width, height);
    this.ipAddress = ipAddress;
    this.cameraMask = cameraMask;
    this.cameraResolution = camResolution;
  }

  public void acceptVisitor(SiteMapComponentVisitor siteMapComponentVisitor) {
    siteMapComponentVisitor.visitUnitLeaf(this);
  }

  public int getCameraMask() {
    return cameraMask;
  }

  public void setCameraMask(int cameraMask) {
    this.cameraMask = cameraMask;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public Resolution getCameraResolution() {
    return cameraResolution;
  }

  public void setCameraResolution(Resolution cameraResolution) {
    this.cameraResolution = cameraResolution;
  }


}
