/*
 * A site map component for one camera, adding its integer number, IP address and resolution
 * string.
 */
package com.selsara.utils.sitemap.jaxb;

public interface CameraLeafType extends SiteMapComponentType
{
  int getCameraNumber();

  void setCameraNumber(int value);

  String getIpAddress();

  void setIpAddress(String value);

  String getCameraResolution();

  void setCameraResolution(String value);

}
