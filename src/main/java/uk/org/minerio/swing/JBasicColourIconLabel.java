/*
 * Shows an on/off indicator: a label whose icon is a rounded square in one of two colours, and
 * whose text and tool tip switch between two strings. setOn picks the state; the inner icon reads
 * the shared flag and colours at paint time.
 */
package uk.org.minerio.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class JBasicColourIconLabel extends JLabel {
	private Color onColour = Color.red.darker();
	private Color offColour = Color.red.brighter();
	private boolean on = false;
	private String onText = "";
	private String offText = "";

	public JBasicColourIconLabel() {
		super();
		this.setIcon(new BasicColourIcon());
		this.setHorizontalTextPosition(SwingConstants.CENTER);
		this.setVerticalTextPosition(SwingConstants.BOTTOM);
	}
	
	public void setOnColour(final Color c) {
		this.onColour = c;
	}

	public void setOffColour(final Color c) {
		this.offColour = c;
	}
	
	public boolean isOn() {
		return this.on;
	}
	
	public void setOn(final boolean o) {
		// Setting the current state again does nothing, so the label keeps its empty text until
		// setOffText or setOnText supplies one.
		if (o != this.on) {
			this.on = o;
			if (this.on == true) {
				this.setText(onText);
				this.setToolTipText(onText);
			} else {
				this.setText(offText);
				this.setToolTipText(offText);
			}
			repaint();
		}
	}
	
	public void setOnText(final String ot) {
		this.onText = ot;
		if (this.on == true) {
			this.setText(this.onText);
			this.setToolTipText(onText);
		}
	}
	
	public void setOffText(final String ot) {
		this.offText = ot;
		if (this.on == false) {
			this.setText(this.offText);
			this.setToolTipText(offText);
		}
	}

	/**
	 * Non-static so that paintIcon reads the enclosing label's flag and colours on every paint.
	 */
	private class BasicColourIcon implements Icon {
		private static final int height = 30;
		private static final int width = 30;
		
		public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
			Graphics2D g2d = (Graphics2D)g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
					RenderingHints.VALUE_ANTIALIAS_ON);
			
			if (on == true) {
				g.setColor(onColour);
			} else {
				g.setColor(offColour);
			}
			// Corner arcs of 10 on the 30-pixel square round its corners.
			g.fillRoundRect(x, y, width, height, 10, 10);
		}
		
		public int getIconWidth() {
			return width;
		}

		public int getIconHeight() {
			return height;
		}
	}
}
