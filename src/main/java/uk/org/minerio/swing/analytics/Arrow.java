/*
 * Draws a line with an arrowhead at its second point. The head is two 5-pixel strokes drawn at
 * right angles from that end after the graphics is translated and rotated. The rotation is then
 * undone before the translation.
 */
package uk.org.minerio.swing.analytics;

import java.awt.Color;
import java.awt.Graphics2D;

class Arrow extends Line {
    
    Arrow(float x0, float y0, float x1, float y1, Color color) {
        super(x0, y0, x1, y1, color);
    }

    @Override
    protected void renderObjectTo(Graphics2D g, int width, int height) {
        super.renderObjectTo(g, width, height);
        drawArrowHead(g, x0, y0, x1, y1, width, height);
    }
    
    protected static void drawArrowHead( Graphics2D g, float x0, float y0, float x1, float y1, int width, int height ){
	// When the two points are the same there is no direction, so no head is drawn.
	if(x1 == x0 && y1 == y0){
	    return;
	}
	double theta = Math.atan((x1-x0)/(y1-y0));
	// The angle offset depends on the sign of y1-y0, so the head opens back along the line
	// whichever way it runs vertically.
	if((y1-y0) < 0){
	    theta = (Math.PI/4) - theta;
	}
	else{
	    theta = (5*(Math.PI/4)) - theta;
	}
	g.translate(x1*width, y1*height);
	g.rotate(theta);
	g.drawLine(0, 0, 0, 5);
	g.drawLine(0, 0, 5, 0);
	g.rotate(-theta);
	g.translate(-(x1*width),-(y1*height));
    }
}
