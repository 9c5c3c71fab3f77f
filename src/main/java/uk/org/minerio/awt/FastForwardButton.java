/*
 * Draws a fast-forward glyph: one triangle, centred in the button, plus a copy shifted 5 pixels
 * right. When the button is down, both shift 2 pixels right and down.
 */
package uk.org.minerio.awt;

import java.awt.Dimension;
import java.awt.Graphics;

// a subclass of VideoButton which draws two filled triangles side by side
class FastForwardButton extends VideoButton {
    
    // the polygon drawn to create the button
    private int[] xPoints = { 0, 4, 0, 0 };
    /**
     * The first three points (0,0), (4,4), (0,8) make a triangle 4 wide and 8 high; the fourth
     * repeats the start.
     */
    private int[] yPoints = { 0, 4, 8, 0 };
    private int height = 9;
    private int width = 9;
  
    // paint method
    @Override
	public void paint( Graphics g ) {
        Dimension size = getSize();
        // Example: a 21-pixel-wide button gives x = (21 - 9) / 2 = 6.
        int x = ( size.width - width ) / 2; 
        int y = ( size.height - height ) / 2;
        int length = xPoints.length;
        int[] adjustedXPoints = new int[length];
        int[] adjustedYPoints = new int[length];
        if( buttonDown ) {
            x += 2;
            y += 2;
        }
        for( int i = 0; i < length; i++ ) {
            adjustedXPoints[i] = xPoints[i] + x;
            adjustedYPoints[i] = yPoints[i] + y;
        }
        // Paints the button face first so the triangles land on top of it.
        super.paint( g );
        g.fillPolygon( adjustedXPoints, adjustedYPoints, length );
        for( int i = 0; i < length; i++ ) {
            // The first triangle spans x 0 to 4, so a 5-pixel shift leaves a one-pixel gap between
            // the two.
            adjustedXPoints[i] += 5;
        }
        g.fillPolygon( adjustedXPoints, adjustedYPoints, length );
    }

}
