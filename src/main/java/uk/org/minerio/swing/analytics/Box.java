/*
 * Rectangle from two corners, stored as origin and size divided by 100 and scaled by the drawing
 * size when rendered; corners 10,20 and 30,60 at width 200 give x 20 and width 40.
 */
package uk.org.minerio.swing.analytics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

class Box extends AnalyticsObject {

    public final float x, y, width, height;

    Box(float x0, float y0, float x1, float y1, Color color) {
        super(color);
        x = x0 / 100;
        y = y0 / 100;
        width = (x1 - x0) / 100;
        height = (y1 - y0) / 100;
    }

    @Override
    protected void renderObjectTo(Graphics2D g, int width, int height) {
        g.draw(new Rectangle2D.Float(x * width, y * height, this.width * width, this.height * height));
    }
}
