/*
 * Draws a string whose baseline starts at a point divided by 100 and scaled by the drawing size,
 * like the other shapes; the text is drawn in the object's colour.
 */
package uk.org.minerio.swing.analytics;

import java.awt.Color;
import java.awt.Graphics2D;

class Text extends AnalyticsObject {

    private final float x, y;
    private final String text;

    Text(float x, float y, String text, Color color) {
        super(color);
        this.x = x / 100;
        this.y = y / 100;
        this.text = text;
    }

    @Override
    protected void renderObjectTo(Graphics2D g, int width, int height) {
        g.drawString(text, x * width, y * height);
    }
}
