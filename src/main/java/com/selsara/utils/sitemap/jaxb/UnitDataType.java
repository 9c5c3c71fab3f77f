/*
 * Data for one unit: an IP address and a list of camera data.
 */
package com.selsara.utils.sitemap.jaxb;

import java.util.List;

public interface UnitDataType
{

	java.lang.String getIpAddress();
	void setIpAddress( java.lang.String value );

	List getCameraData();

}
