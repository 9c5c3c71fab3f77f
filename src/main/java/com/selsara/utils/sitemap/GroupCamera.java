/*
 * Holds one camera's name, unit address, number and resolution as public fields.
 */
package com.selsara.utils.sitemap;

import com.selsara.utils.common.Resolution;

public class GroupCamera {
  public String name;
  public String ipAddress;
  public int camera;
  public Resolution resolution;
}
