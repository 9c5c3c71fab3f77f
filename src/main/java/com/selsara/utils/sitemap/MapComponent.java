package com.selsara.utils.sitemap;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * A MapComponent can contain UnitLeafs and CameraLeaf's and/or more MapComponents (ie forms a hierarchy)
 */

public final class MapComponent extends SiteMapComponent {

	public MapComponent(String name, String imageFilename, String iconImageFilename,
						int iconPercentageX, int iconPercentageY, int iconPercentageWidth, int iconPercentageHeight) {
		super(name, imageFilename, iconImageFilename, "map.gif",
						iconPercentageX, iconPercentageY, iconPercentageWidth, iconPercentageHeight);
	}

	public MapComponent() {
		// A blank map with no name or image, and icon bounds given as 0, 0, 800, 600.
		super("", "", "map.gif", 0, 0, 800, 600);
	}

	@Override
	public void acceptVisitor(SiteMapComponentVisitor siteMapComponentVisitor) {
		siteMapComponentVisitor.visitMapComponent(this);
	}

	public SiteMapComponent getReferenceToClickedIcon(MapControl mc, MouseEvent m) {
		return getReferenceToClickedIcon(mc, m.getX(), m.getY());
	}

	public SiteMapComponent getReferenceToClickedIcon(MapControl mc, Point p) {
		return getReferenceToClickedIcon(mc, p.x, p.y);
	}

	private SiteMapComponent getReferenceToClickedIcon(MapControl mc, int pixelX, int pixelY) {
		// On the mouse click, we work out what percentage of the map the pressed screen pixel is from the left (x) and from the top (y)
		int percentageX = pixelX * 100 / (int) mc.getMapDisplaySize().getWidth();
		int percentageY = pixelY * 100 / (int) mc.getMapDisplaySize().getHeight();

		// Now we search through the map data for the icon that has been clicked on
		// We do this by testing to see which image icon is within these percentage co-ordinates when pressed
		for (SiteMapComponent component : nodeList) {
			//Search through the Top Level array, testing if the user has pressed each of these
			if (component.isPointWithinThisIcon(percentageX, percentageY)) {
				return component;
			}
		}
		// Null means the click hit no icon.
		return null;
	}

	public MapComponentMemento getState() {
		return new MapComponentMemento(name, mapImageFilename, iconImageFilename, iconPercentageX,
				iconPercentageY, iconPercentageWidth, iconPercentageHeight);
	}

	public void setState(MapComponentMemento memento) {
		super.setState(memento);
	}
}
