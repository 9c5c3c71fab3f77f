/*
 * A site map component that adds a raw list of unit data.
 */
package com.selsara.utils.sitemap.jaxb;

import java.util.List;

public interface CameraGroupLeafType extends SiteMapComponentType
{
  List getUnitData();

}
