package uk.org.minerio.awt;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Class to render a natively-drawn eject button icon.
 * 
 */
class EjectButton extends VideoButton {

	/**
	 * The x values of the horizontal bar to paint. These aren't changed.
	 */
	private int[] xPoints1 = { 0, 8, 8, 0, 0 };

	/**
	 * The y values of the horizontal bar to paint. These aren't changed.
	 */
	private int[] yPoints1 = { 6, 6, 8, 8, 6 };

	/**
	 * The x values of the triangle to paint. These aren't changed.
	 */
	private int[] xPoints2 = { 0, 4, 8, 0 };

	/**
	 * The y values of the triangle to paint. These aren't changed.
	 */
	private int[] yPoints2 = { 4, 0, 4, 4 };

	/** An integer representing the height of the icon. */
	private int height = 9;

	/** An integer representing the width of the icon. */
	private int width = 9;

	/**
	 * Carries out the custom rendering required to display an eject button.
	 * This comprises an upward-pointing triangle with a horizontal line at the
	 * end depicted under it.
	 * 
	 * @param g
	 *            The <code>Graphics</code> context into which to draw our
	 *            custom rendering.
	 */
	@Override
	public void paint(Graphics g) {

		// Centres the 9x9 icon; for a 21x15 button, x = (21-9)/2 = 6 and y = (15-9)/2 = 3.
		Dimension size = this.getSize();
		int x = (size.width - width) / 2;
		int y = (size.height - height) / 2;
		int length = xPoints1.length;
		int[] adjustedXPoints = new int[length];
		int[] adjustedYPoints = new int[length];

		// Make the button move down slightly if it is pressed.
		if (buttonDown) {

			// Shifting by 2 on both axes makes the icon appear pressed in.
			x += 2;
			y += 2;
		}

		for (int i = 0; i < length; i++) {

			adjustedXPoints[i] = xPoints1[i] + x;
			// The bar spans y 6..8 and the triangle y 0..4, so a blank row at 5 separates them
			// inside the 9-pixel height.
			adjustedYPoints[i] = yPoints1[i] + y;
		}

		// Set the button border and background.
		super.paint(g);
		// Draw the bar, then the triangle, at the adjusted positions.
		g.fillPolygon(adjustedXPoints, adjustedYPoints, length);

		length = xPoints2.length;
		adjustedXPoints = new int[length];
		adjustedYPoints = new int[length];

		for (int i = 0; i < length; i++) {

			adjustedXPoints[i] = xPoints2[i] + x;
			adjustedYPoints[i] = yPoints2[i] + y;
		}

		// The triangle reuses the same pressed offset, keeping both shapes aligned.
		g.fillPolygon(adjustedXPoints, adjustedYPoints, length);
	}
}
