/*
 * Draws an arrow with heads at both ends by drawing the normal arrow and then a second head with
 * the points reversed.
 */
package uk.org.minerio.swing.analytics;

import java.awt.Color;
import java.awt.Graphics2D;

class DoubleArrow extends Arrow {
    
    DoubleArrow(float x0, float y0, float x1, float y1, Color color) {
        super(x0, y0, x1, y1, color);
    }
    
    @Override
    protected void renderObjectTo(Graphics2D g, int width, int height) {
        super.renderObjectTo( g, width, height);
        drawArrowHead(g, x1, y1, x0, y0, width, height);
    }
}
