/*
 * Declares a camera entry with an integer number and a resolution string.
 */
package com.selsara.utils.sitemap.jaxb;

public interface CameraDataType
{
  int getCameraNumber();

  void setCameraNumber(int value);

  String getResolution();

  void setResolution(String value);

}
