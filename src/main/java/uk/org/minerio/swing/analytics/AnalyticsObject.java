/*
 * Base of all overlay shapes: renderTo sets the shape's colour, has the subclass draw it at
 * width-1 by height-1, then puts back the graphics' previous colour.
 */
package uk.org.minerio.swing.analytics;

import java.awt.Color;
import java.awt.Graphics2D;

public abstract class AnalyticsObject {
    
    private final Color color;
    
    protected AnalyticsObject(Color color) {
        this.color = color;
    }
    
    public void renderTo(Graphics2D g, int width, int height) {
        Color originalColor = g.getColor();
        g.setColor(color);
        renderObjectTo(g, width - 1, height - 1);
        g.setColor(originalColor);
    }
    
    protected abstract void renderObjectTo(Graphics2D g, int width, int height);
}
