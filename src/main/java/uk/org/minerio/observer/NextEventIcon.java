/*
 * Paints a 13x12 icon showing a downward arrow to the right of four short horizontal lines. It
 * uses the component's foreground colour, or a darker shade of it when disabled.
 */
package uk.org.minerio.observer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;

final class NextEventIcon implements Icon {
  private static final int width = 13;
  private static final int height = 12;
  private final boolean enabled;

  NextEventIcon(boolean enable) {
    enabled = enable;
  }

  public int getIconHeight() {
    return height;
  }

  public int getIconWidth() {
    return width;
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    Graphics2D g2d = (Graphics2D) g;
    final Polygon arrow = new Polygon();

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    if (enabled) {
      g2d.setColor(c.getForeground());
    }
    else {
      g2d.setColor(c.getForeground().darker());
    }

    // The arrow outline has a shaft from x 9 to 11 running down from y 0 to 8, and a head whose
    // base runs from x 7 to 13 at y 8, with its tip at (10, 12).
    arrow.addPoint(x + 7, y + 8);
    arrow.addPoint(x + 10, y + 12);
    arrow.addPoint(x + 13, y + 8);
    arrow.addPoint(x + 11, y + 8);
    arrow.addPoint(x + 11, y + 0);
    arrow.addPoint(x + 9, y + 0);
    arrow.addPoint(x + 9, y + 8);

    g2d.drawPolygon(arrow);

    // Draws lines at y 0, 2, 4 and 6, each running from x to x + 6, so they stay left of the
    // arrow's head.
    for (int line = 0 ; line < 8 ; line += 2) {
      g2d.drawLine(x, y + line, x + 6, y + line);
    }
  }
}
