/*
 * Straight line between two points, each divided by 100 and scaled by the drawing size; an x of 50
 * with a width of 200 passed to renderObjectTo lands at pixel 100.
 */
package uk.org.minerio.swing.analytics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

class Line extends AnalyticsObject {

    final float x0, y0, x1, y1;

    Line(float x0, float y0, float x1, float y1, Color color) {
        super(color);
        this.x0 = x0 / 100;
        this.y0 = y0 / 100;
        this.x1 = x1 / 100;
        this.y1 = y1 / 100;
    }

    @Override
    protected void renderObjectTo(Graphics2D g, int width, int height) {
        g.draw(new Line2D.Float(x0 * width, y0 * height, x1 * width, y1 * height));
    }
}
