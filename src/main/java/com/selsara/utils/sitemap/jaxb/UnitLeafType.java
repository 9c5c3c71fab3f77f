/*
 * A site map component for a unit, carrying one unit data object.
 */
package com.selsara.utils.sitemap.jaxb;

public interface UnitLeafType extends SiteMapComponentType
{

  UnitDataType getUnitData();
	void setUnitData(UnitDataType value);

}
