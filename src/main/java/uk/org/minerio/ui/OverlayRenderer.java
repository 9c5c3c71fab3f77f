/*
 * Callback that draws onto a Graphics, given the drawing area's width and height.
 */
package uk.org.minerio.ui;

import java.awt.Graphics;

public interface OverlayRenderer
{
	
	public void renderOverlay(Graphics g, int width, int height);
	
}
