/*
 * A Printable that can also draw its image onto any Graphics at a set location and size.
 */
package uk.org.minerio.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.print.Printable;

public interface ImagePrint extends Printable {

	public void setPrintLocation(Point p);
	public Point getPrintLocation();
	
	public void setPrintSize(Dimension d);
	public Dimension getPrintSize();
	
	public void printImage(Graphics g);
}
