package uk.org.minerio.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

import uk.org.minerio.graphics.PixMap;

/**
 * Common contract for components that show PixMap frames; callers must check getInputPixelFormats
 * before they supply pixels.
 */
public interface IImageRenderer
{
	
	public void addMouseListener(MouseListener listener);
	public void addMouseMotionListener(MouseMotionListener listener);
	public void addMouseWheelListener(MouseWheelListener listener);
	public void addOverlayRenderer(OverlayRenderer overlayRenderer);
	
	/**
	* Clears the displayed image.
	*/
	public void clearDisplaySurface();
	
	public Component getComponent();
	
	/**
	 * Names the pixel layouts that renderImage accepts, for example "argb".
	 */
	public String[] getInputPixelFormats();
	
	/**
	 * Render a PixMap to the display.
	 * 
	 * @param image
	 * @return		0 if the image was rendered, -1 if it was null or empty
	 */
	public int renderImage(PixMap image);
	
	public void removeMouseListener(MouseListener listener);
	public void removeMouseMotionListener(MouseMotionListener listener);
	public void removeMouseWheelListener(MouseWheelListener listener);
	public void setBackground(Color color);
	public void setForeground(Color color);
	
}
