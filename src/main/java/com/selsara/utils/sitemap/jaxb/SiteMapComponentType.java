/*
 * A node in the site map tree, holding a name, an icon, a map image, an x and y position and a
 * width and height. It also holds lists of child maps, units, cameras and camera groups. These
 * lists have getters but no setters.
 */
package com.selsara.utils.sitemap.jaxb;

import java.util.List;

public interface SiteMapComponentType
{

	List getMap();

	java.lang.String getMapimage();
	void setMapimage(java.lang.String value);

	List getUnit();

	int getWidth();
	void setWidth(int value);

	int getHeight();
	void setHeight(int value);

	int getY();
	void setY(int value);

	java.lang.String getIcon();
	void setIcon(java.lang.String value);

	List getCamera();

	List getCameraGroup();

	java.lang.String getName();
	void setName(java.lang.String value);

	int getX();
	void setX(int value);

}
