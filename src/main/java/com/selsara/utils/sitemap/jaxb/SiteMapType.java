/*
 * Top-level site map content: a root map component and a version string.
 */
package com.selsara.utils.sitemap.jaxb;

public interface SiteMapType
{

	MapComponentType getRootMap();
	void setRootMap(MapComponentType value);

	java.lang.String getVersion();
	void setVersion(java.lang.String value);

}
