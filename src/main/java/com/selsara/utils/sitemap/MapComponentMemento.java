/*
 * Snapshot of a map component's name, map and icon images, and icon position and size in
 * percentages, passed straight to the shared base memento.
 */
package com.selsara.utils.sitemap;

public class MapComponentMemento extends SiteMapComponentMemento {
	public MapComponentMemento(String name,
							   String mapImageFilename,
							   String iconImageFilename,
							   int iconPercentageX,
							   int iconPercentageY,
							   int iconPercentageWidth,
							   int iconPercentageHeight) {
		super(name, mapImageFilename, iconImageFilename, iconPercentageX,
																							iconPercentageY,
																							iconPercentageWidth,
																							iconPercentageHeight);
	}

}
