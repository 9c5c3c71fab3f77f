/*
 * Prints one image on a single page. print() moves the origin to the page's printable area and
 * draws the image at the chosen location and size. The location defaults to the origin; the size
 * defaults to the image's own size, or 640x480 if that is not yet known when the canvas is built.
 * getPrintLocation returns null until a location is set or an image is printed.
 */
package uk.org.minerio.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

class ImageCanvas implements ImagePrint {
	
	private static final int DEF_IM_WIDTH = 640;
	private static final int DEF_IM_HEIGHT = 480;
	
	private Point printLoc;
	private Dimension printSize;
	
	private final Image displayImage;
	
	private int imWidth = DEF_IM_WIDTH;
	private int imHeight = DEF_IM_HEIGHT;
	
	ImageCanvas(final Image image) {
		displayImage = image;
		
		// These replace the 640x480 defaults only when the image's size is already known; an
		// unloaded image returns -1.
		final int w = displayImage.getWidth(null);
		final int h = displayImage.getHeight(null);
		if ((w >= 0) && (h >= 0)) {
			imWidth = w;
			imHeight = h;
		}
	}
	
	public Point getPrintLocation() {
		return printLoc;
	}
	
	public Dimension getPrintSize() {
		if (printSize == null) {
			printSize = new Dimension(imWidth, imHeight);
		}
		
		return printSize;
	}
	
	public int print(final Graphics g, final PageFormat f, final int pageIndex) throws PrinterException {
		// Only page index 0 exists.
		if (pageIndex >= 1) {
			return Printable.NO_SUCH_PAGE;
		}
		
		final Graphics2D g2d = (Graphics2D)g;
		// After this, (0,0) is the top-left of the printable area, inside the page margins.
		g2d.translate(f.getImageableX(), f.getImageableY());
		
		if (displayImage != null) {
			printImage(g);
			
			return Printable.PAGE_EXISTS;
		}
		
		return Printable.NO_SUCH_PAGE;
	}
	
	public void printImage(final Graphics g) {
		if ((displayImage != null) && (g != null)) {
			if (printLoc == null) {
				printLoc = new Point(0, 0);
			}
			
			if (printSize == null) {
				printSize = new Dimension(imWidth, imHeight);
			}

			final int x = printLoc.x;
			final int y = printLoc.y;
			final int w = printSize.width;
			final int h = printSize.height;
			
			// Scales the image to w by h; the null observer means no later repaint is requested.
			g.drawImage(displayImage, x, y, w, h, null);
		}
	}
	
	public void setPrintLocation(final Point d) {
		printLoc = d;
	}
	
	public void setPrintSize(final Dimension d) {
		printSize = d;
	}
	
}
