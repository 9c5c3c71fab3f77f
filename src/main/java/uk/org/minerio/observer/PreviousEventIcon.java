/*
 * Paints a 13 by 12 icon: an upward arrow outline on the right and four short horizontal lines on
 * the left. Shapes are antialiased and drawn in the component's foreground colour, which is
 * darkened when the icon was created disabled.
 */
package uk.org.minerio.observer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;

final class PreviousEventIcon implements Icon {
	private static final int width = 13;

	private static final int height = 12;

	private final boolean enabled;

	PreviousEventIcon(final boolean enabled) {
		this.enabled = enabled;
	}

	public int getIconHeight() {
		return height;
	}

	public int getIconWidth() {
		return width;
	}

	public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
		Graphics2D g2d = (Graphics2D) g;
		Polygon p = new Polygon();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    // The colour comes from the component at paint time, so the icon follows foreground
	    // changes.
	    if(enabled)
	      g2d.setColor(c.getForeground());
		else
	      g2d.setColor(c.getForeground().darker());
	    
		// The arrow head spans x+7 to x+13 at y+4 with its tip at x+10, y; its shaft runs from x+9
		// to x+11 down to y+12.
		p.addPoint(x + 7, y + 4);
		p.addPoint(x + 10, y);
		p.addPoint(x + 13, y + 4);
		p.addPoint(x + 11, y + 4);
		p.addPoint(x + 11, y + 12);
		p.addPoint(x + 9, y + 12);
		p.addPoint(x + 9, y + 4);
		g2d.drawPolygon(p);
		// Draws lines at y+6, 8, 10 and 12, each running from x to x+6.
		for (int line = 6; line <= 12; line += 2) {
			g2d.drawLine(x, y + line, x + 6, y + line);
		}
	}
}
