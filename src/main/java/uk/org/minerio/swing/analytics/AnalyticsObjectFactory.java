/*
 * Static factory for overlay shapes whose coordinates use a scale where 100 spans the full drawing
 * width or height. Each method passes its arguments straight to the matching shape class, and the
 * private constructor keeps the class from being instantiated.
 */
package uk.org.minerio.swing.analytics;

import java.awt.Color;

public final class AnalyticsObjectFactory {
    
    private AnalyticsObjectFactory() {
    }
    
    public static AnalyticsObject createBox(float x0, float y0, float x1, float y1, Color color) {
        return new Box(x0, y0, x1, y1, color);
    }
    
    public static AnalyticsObject createLine(float x0, float y0, float x1, float y1, Color color) {
        return new Line(x0, y0, x1, y1, color);
    }
    
    public static AnalyticsObject createText(float x, float y, String text, Color color) {
        return new Text(x, y, text, color);
    }
    
    public static AnalyticsObject createArrow(float x0, float y0, float x1, float y1, Color color) {
        return new Arrow(x0, y0, x1, y1, color);
    }
    public static AnalyticsObject createDoubleArrow(float x0, float y0, float x1, float y1, Color color) {
        return new DoubleArrow(x0, y0, x1, y1, color);
    }
}
