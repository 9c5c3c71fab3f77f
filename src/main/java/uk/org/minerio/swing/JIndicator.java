/*
 * Draws a left- or right-pointing green arrow as a label icon with status text beneath it, and can
 * make the arrow flash. startFlashing starts a background thread that alternates between bright
 * and dark green, and stopFlashing interrupts that thread and sets a steady dark green. Both
 * refresh the label text from the JDashboard constants through correctText. The flashing flag and
 * the thread reference are shared between these calls and correctText.
 */
package uk.org.minerio.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

public class JIndicator extends JLabel{		
	ArrowIcon arrow = null;
	IndicateThread indicate = null;
	boolean isRightIndicator = true;
	boolean flashing = false;
	boolean showText = true;
	
	public static final String RIGHT_ON = JDashboard.RIGHT_ON;
	public static final String RIGHT_OFF = JDashboard.RIGHT_OFF;
	public static final String LEFT_ON = JDashboard.LEFT_ON;
	public static final String LEFT_OFF = JDashboard.LEFT_OFF;
	
	private static final Logger log = Logger.getLogger(JIndicator.class);
	
	public JIndicator(boolean right){
		super();
		arrow = new ArrowIcon(right);
		this.setIcon(arrow);
		isRightIndicator = right;
		this.setHorizontalTextPosition(JLabel.CENTER);
		this.setVerticalTextPosition(JLabel.BOTTOM);
		correctText();
	}
	
	public void setShowText(boolean st) {
		showText = st;
		correctText();
	}
	
	public void startFlashing() {
		// The colour is set on every call, but a thread is started only when none is recorded, so
		// repeated calls do not start extra threads.
		arrow.setColor( Color.GREEN.brighter());
		if (indicate == null) {
			flashing = true;
			indicate = new IndicateThread();
			indicate.start();
			correctText();
		}
	}
	
	public void stopFlashing() {
		// Only a live recorded thread is interrupted and cleared, but the steady colour is applied
		// in every case.
		if (indicate!=null && indicate.isAlive()){
			flashing = false;
			indicate.interrupt();
			indicate = null;
			correctText();
		}
		arrow.setColor( new Color ( 16, 92, 16) );
		this.repaint();
	}
	
	public class IndicateThread extends Thread{		
		public void run() {		
			boolean ok = true;
			while (ok == true) {
				try {
					arrow.setColor( Color.green.brighter());
					repaint();
					// One cycle lasts about 350 ms: 250 bright, then 100 dark. An interrupt that
					// arrives between sleeps still ends the loop, because the next sleep throws
					// InterruptedException at once when the interrupt flag is set.
					sleep(250); // Miliseconds
					arrow.setColor( Color.green.darker());
					repaint();
					sleep(100); 
				} catch(InterruptedException e) {
					log.debug(e.getMessage());
					ok = false;
				}
			}

		}
	}  // end of IndicatorThread class
	
	public void correctText() {
		// The text is blank when showText is false; otherwise it is RIGHT_ON or RIGHT_OFF, or
		// LEFT_ON or LEFT_OFF, by side and flashing state. The initial RIGHT_OFF covers a right
		// indicator that is not flashing.
		String retStr = RIGHT_OFF;
		if (showText == false){
			retStr = "";
		} else if (this.isRightIndicator == true) {
			if (this.flashing == true)
				retStr = RIGHT_ON;
		} else {
			if (this.flashing == true)
				retStr = LEFT_ON;
			else 	
				retStr = LEFT_OFF;
		}
		// setText is skipped when the text already matches, and also when getText returns null.
		if ( getText() != null && !getText().equals(retStr) ){
			this.setText(retStr);
		}
	}
	
	private static class ArrowIcon implements Icon{
		private static final int width = 58;  // width of icon
		private static final int height = 58;  // height of icon
		
		/**
		 * These offsets fit the 58-pixel square: the shaft spans y 14 to 44, and the head is 19
		 * pixels deep with its tip at y 29.
		 */
		private final int qHeight = 14;  // quarter height
		private final int hHeight = 29;  // half height
		private final int tWidth = 19;   // base of triangle width
		
		private Color colour = new Color( 0, 92, 0);
		private final boolean isRight;
		
		public ArrowIcon(boolean right) {
			super();
			isRight = right;
		}
		
		public void setColor(Color c) {
			colour = c;
		}

		public Color getColor() {
			return colour;
		}

		public int getIconHeight() {
			return height;
		}

		public int getIconWidth() {
			return width;
		}

		public void paintIcon(Component component, Graphics g, int x, int y) {
			if (isRight)
				paintRightIcon(component, g, x, y);
			else
				paintLeftIcon(component, g, x, y);
		}

		// with x, y set to be top left of icon
		public void paintRightIcon(Component component, Graphics g, int x, int y) {
			Graphics2D g2d = (Graphics2D) g;
			Polygon arrow = new Polygon();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		            RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(colour);			
			// The seven points trace the shaft from the left edge to x 39, then the head out to
			// its tip at (58, 29), all relative to the icon origin.
			arrow.addPoint(x, y+qHeight);
			arrow.addPoint(x, y+height-qHeight);
			arrow.addPoint(x+width-tWidth, y+height-qHeight);
			arrow.addPoint(x+width-tWidth, y+height);
			arrow.addPoint(x+width, y+hHeight);
			arrow.addPoint(x+width-tWidth, y);
			arrow.addPoint(x+width-tWidth, y+qHeight);
			g2d.fillPolygon(arrow);
		}
		
		public void paintLeftIcon(Component component, Graphics g, int x, int y) {
			Graphics2D g2d = (Graphics2D) g;
			Polygon arrow = new Polygon();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		            RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(colour);
			// Mirror image of the right arrow, with the tip at (0, 29), the head base at x 19 and
			// the shaft running out to the right edge.
			arrow.addPoint(x, y+hHeight);
			arrow.addPoint(x+tWidth, y+height);
			arrow.addPoint(x+tWidth, y+height-qHeight);
			arrow.addPoint(x+width, y+height-qHeight);
			arrow.addPoint(x+width, y+qHeight);
			arrow.addPoint(x+tWidth, y+qHeight);
			arrow.addPoint(x+tWidth, y);
			g2d.fillPolygon(arrow);
		}
		
	}  // end of ArrowIcon class
	
	public static void main(String args[]) {
		// Builds a left indicator without placing it in any window.
		new JIndicator(false);
	}
	
}
