/*
 * Draws a step-backward glyph on a VideoButton: a filled bar and a left-pointing triangle, both
 * defined on a 9x9 grid. The glyph is centred in the component and shifted down and right while
 * the button is held.
 */
package uk.org.minerio.awt;

import java.awt.Dimension;
import java.awt.Graphics;

class StepBackwardButton extends VideoButton
{
    /**
     * Closed outline of the bar, spanning x 6 to 8 and y 1 to 8; the repeated first point closes
     * the path.
     */
    private int[] xPoints1 = {6, 8, 8, 6, 6};
    private int[] yPoints1 = {1, 1, 8, 8, 1};

    /**
     * Triangle with its tip at (0,4) and its base on x = 4.
     */
    private int[] xPoints2 = {4, 0, 4, 4};
    private int[] yPoints2 = {0, 4, 9, 0};

    private int height = 9;
    private int width = 9;

    public void paint(Graphics g)
    {
        Dimension size = getSize();
        int adjustedXPoints1[];
        int adjustedYPoints1[];
        int adjustedXPoints2[];
        int adjustedYPoints2[];
        // Centres the 9x9 glyph; at the 14x14 preferred size x = y = (14 - 9) / 2 = 2, so point
        // (6,1) lands at (8,3), or at (10,5) while held.
        int x = (size.width - width) / 2;
        int y = (size.height - height) / 2;
        int length;

        length = xPoints1.length;

        adjustedXPoints1 = new int[length];
        adjustedYPoints1 = new int[length];

        // if the mouse button is down, add 2 to the (x,y) values of all
        // coordinates to give the illusion that the button has moved down
        // and across
        if (buttonDown)
        {
            x += 2;
            y += 2;
        }

        for (int i = 0; i < length; i++)
        {
            adjustedXPoints1[i] = xPoints1[i] + x;
            adjustedYPoints1[i] = yPoints1[i] + y;
        }

        // draw the button outline
        super.paint(g);

        // The superclass has just painted the face and chosen the glyph colour, so the polygons
        // must be filled after it or they would be painted over in the wrong colour.
        g.fillPolygon(adjustedXPoints1, adjustedYPoints1, length);

        length = xPoints2.length;

        adjustedXPoints2 = new int[length];
        adjustedYPoints2 = new int[length];

        for (int i = 0; i < length; i++)
        {
            adjustedXPoints2[i] = xPoints2[i] + x;
            adjustedYPoints2[i] = yPoints2[i] + y;
        }

        g.fillPolygon(adjustedXPoints2, adjustedYPoints2, length);
    }
}
