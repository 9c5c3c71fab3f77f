/*
 * Draws a half-dial gauge: an upper semicircle with eleven ticks labelled from maxValue on the
 * right down to 0 on the left, an optional background image clipped to the dial, a text readout
 * and a red needle. setValue turns a value into the needle angle phi, keeps the highest value seen
 * for the tooltip and asks for a repaint. paintComponent rebuilds all geometry and fonts from the
 * panel's current size on every paint. Readout text comes from getDisplayText, which can zero-pad
 * to the digit count of maxValue. main shows the panel in a demo frame whose slider drives
 * setValue.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.text.DecimalFormat;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is a custom JPanel for drawing guage displays.
 * 
 */
public class GuagePanel extends JPanel {
	Font font;
	Color fgdColour, tickColour, divisorColour;
	/**
	 * Inset in pixels of each scale label's centre point from the rim.
	 */
	final int PAD;
	/**
	 * Needle angle in Java2D screen degrees, where -180 points left (value 0), -90 straight up and
	 * 0 right (maxValue).
	 */
	double phi;

	int value = 0;
	int maxValue = 100;
	int minValue = 0;
	String unitsText = "";
	String title = "";
	int unitDivider = 1;
	boolean padWithZeros = true;
	boolean showTextInGuage = false;
	/**
	 * Highest value ever passed to setValue, shown as "Maximum" in the tooltip.
	 */
	int maxSetValue = minValue;

	/**
	 * When set, drawn centred in the panel and clipped to the dial.
	 */
	Image image = null;

	public GuagePanel() {
		// Get a default JTextField instance to use as an example
		JTextField tf = new JTextField();

		// We are interested in its fgd colour
		fgdColour = tf.getForeground();
		tickColour = fgdColour;

		divisorColour = getLighterColour(fgdColour, 45);

		font = new Font("lucida sans demibold", Font.PLAIN, 8);
		PAD = 5;
		phi = -90.0;
	}

	/**
	 * Moves one colour component toward the middle of its range rather than always lightening: 200
	 * with shade 45 gives 155, 30 gives 75, so with shade 45 the result stays within 0 to 255.
	 */
	private static int getNewColour(int orig, int shade) {
		int retInt = orig + shade;
		if (orig > 127)
			retInt = orig - shade;
		return retInt;
	}
	
	/**
	 * The needle angle is only recomputed by setValue, so call setValue again after changing the
	 * maximum; setValue divides by this value, so it must not be zero.
	 */
	public void setMaxValue(int mv) {
		maxValue = mv;
	}
	
	/**
	 * When set true the units and title are displayed in the guage.
	 * Otherwise the title and units are displayed under the guage.
	 */
	public void setShowTextInGuage(boolean tig) {
		showTextInGuage = tig;
	}

	/**
	 * Returns a colour shifted away from the specified one. Used for the
	 * unit divisor display.
	 * 
	 * @param c
	 *            the base colour to shift
	 * @param val
	 *            the amount to shift each component by
	 * @return shifted colour
	 */
	private static Color getLighterColour(Color c, int val) {
		int red, green, blue;

		red = getNewColour(c.getRed(), val);
		blue = getNewColour(c.getBlue(), val);
		green = getNewColour(c.getGreen(), val);

		return new Color(red, green, blue);
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int w = getWidth();
		int h = getHeight();
		// Integer division happens before widening, so a 400-pixel width gives a 350-pixel
		// diameter.
		double dia = w * 7 / 8;

		double x = (w - dia) / 2;
		// The dial is pushed down by a quarter of its diameter so the visible upper half sits near
		// the vertical middle; its top edge is then y - dia/4 above... rather, at y, with the
		// centre at h/2 + dia/4.
		double y = ((h - dia) / 2) + dia / 4;
		// If the height would be off the screen then limit the width
		if (y - dia / 2 + dia / 4 < 0) {
			// Fallback sizing from the height: for a 400x300 panel the first try gives y = 62.5
			// and 62.5 - 87.5 < 0, so dia becomes 300 + 75 = 375, x = 12.5 and y = 56.25.
			dia = h + h * 2 / 8;
			x = (w - dia) / 2;
			y = ((h - dia) / 2) + dia / 4;
		}
		double start = 0;
		double extent = 180;
		// An OPEN arc from 0 to 180 degrees draws only the upper half, while its bounding box is
		// the whole circle.
		Shape arc = new Arc2D.Double(x, y, dia, dia, start, extent, Arc2D.OPEN);
		g2.draw(arc);
		
		if (image != null) {
			int imageWidth = image.getWidth(this);
			int imageHeight = image.getHeight(this);
			
			int icx = (w - imageWidth) / 2;
			int icy = (h - imageHeight) / 2;
			
			Shape oldClip = g2.getClip();
			// Clipping to the open arc limits the image to the half-disc closed by its chord; the
			// old clip is restored so later text and the needle are not cut off.
			g2.setClip(arc);
			g2.drawImage(image, icx, icy, this);
			g2.setClip(oldClip);
		}

		g2.setPaint(tickColour);

		// Draw the ticks on the apex
		double thetaInc = 18, theta = 0;
		double x1, y1, x2, y2;
		double x0 = x + dia / 2;
		double y0 = y + dia / 2;
		double r = dia / 2;

		// Font size scales with the dial, for example a 375-pixel diameter gives round(18.75) + 2
		// = 21.
		int fz = (int) Math.round(dia / 20) + 2;
		font = new Font("lucida sans demibold", Font.PLAIN, fz);
		
		for (int i = 0; i < 11; i++) {
			x1 = x0 + (r - 4) * Math.cos(Math.toRadians(theta));
			y1 = y0 + (r - 4) * Math.sin(Math.toRadians(theta));
			x2 = x0 + r * Math.cos(Math.toRadians(theta));
			y2 = y0 + r * Math.sin(Math.toRadians(theta));

			Shape tick = new Line2D.Double(x1, y1, x2, y2);
			g2.draw(tick);

			theta -= thetaInc;
		}

		g2.setFont(font);
		g2.setPaint(fgdColour);
		FontRenderContext frc = g2.getFontRenderContext();

		// Draw numbers under the ticks
		theta = 0;
		for (int i = 0; i < 11; i++) {
			// Integer arithmetic gives the label for tick i; with maxValue 100 and divider 1, i =
			// 0 gives 100, i = 3 gives 70 and i = 10 gives 0.
			String s = String.valueOf(((10 - i) * maxValue) / unitDivider / 10);
			float width = (float) font.getStringBounds(s, frc).getWidth();
			LineMetrics lm = font.getLineMetrics(s, frc);
			float height = lm.getAscent();

			double cos = Math.cos(Math.toRadians(theta));
			double sin = Math.sin(Math.toRadians(theta));

			// The label centre sits PAD inside the rim and a further half its width and height
			// along the radius, so it clears the tick; sx and sy then turn that centre into the
			// baseline-left point drawString needs.
			double cx = x0 + (r - PAD) * cos - (width * cos / 2);
			double cy = y0 + (r - PAD) * sin - (height * sin / 2);
			float sx = (float) cx - width / 2;
			float sy = (float) cy + height / 2;

			g2.drawString(s, sx, sy);

			theta -= thetaInc;
		}

		// Draw value
		LineMetrics lm = font.getLineMetrics("Mq", frc);
		float valHeight = lm.getAscent();
		// Vertical baseline of the first line of in-dial text, roughly the panel's middle.
		float titlePosy = ( h + 8 - valHeight) / 2;
		if (showTextInGuage) {
			if (title.length() > 0) {

				float valWidth = (float) font.getStringBounds(title, frc).getWidth();
				float titlePosx = (w - valWidth) / 2;


				g2.drawString(title, titlePosx, titlePosy);
			}

			String val = getDisplayText();
			float valWidth = (float) font.getStringBounds(val, frc).getWidth();
			float valPosx = (w - valWidth) / 2;
			// The value line goes one ascent plus 4 pixels below the title.
			float valPosy = titlePosy + valHeight + 4;

			g2.drawString(val, valPosx, valPosy);

			// Display divisor
			if (unitDivider != 1) {
				// The divisor label is centred using a width measured with a font of size fz - 4
				// and is drawn in divisorColour below the value.
				int unitSz = fz - 4;
				font = new Font("lucida sans demibold", java.awt.Font.PLAIN, unitSz);
				String unitDivText = "x " + String.valueOf(unitDivider);
				float unitWidth = (float) font.getStringBounds(unitDivText, frc).getWidth();

				lm = font.getLineMetrics(val, frc);
				float unitHeight = lm.getAscent();
				float unitPosx = (w - unitWidth) / 2;
				float unitPosy = valPosy + unitHeight + 4;

				g2.setPaint(divisorColour);

				g2.drawString(unitDivText, unitPosx, unitPosy);
			}
		} else {
			// Title and value share one line under the dial; if that would fall below the panel,
			// the baseline is clamped to h minus the ascent.
			String val = title + ' ' + getDisplayText();;
			float valWidth = (float) font.getStringBounds(val, frc).getWidth();
			float valPosx = (w - valWidth) / 2;
			float valPosy = (float) y + (float) dia + valHeight + 16;
			if (valPosy > h) {
				valPosy = h - valHeight;
			}
			
			g2.drawString(val, valPosx, valPosy);
			
			// Display divisor
			if (unitDivider != 1) {
				int unitSz = fz - 4;
				font = new Font("lucida sans demibold", java.awt.Font.PLAIN, unitSz);
				String unitDivText = "x " + String.valueOf(unitDivider);
				float unitWidth = (float) font.getStringBounds(unitDivText, frc).getWidth();

				lm = font.getLineMetrics(val, frc);
				float unitPosx = (w - unitWidth) / 2;

				g2.setPaint(divisorColour);

				// In this layout the divisor is drawn at the in-dial title position.
				g2.drawString(unitDivText, unitPosx, titlePosy);
			}
		}


		// Draw needle
		double radius = 5;
		x1 = x0 - radius * Math.cos(Math.toRadians(phi));
		y1 = y0 - radius * Math.sin(Math.toRadians(phi));
		// Both arguments are equal, so the offset is always 45 degrees.
		double phiOffset = Math.toDegrees(Math.atan2(radius / 2, radius / 2));
		// The needle is a kite: a point radius behind the centre, a side point radius times root
		// two at phi - 45, the tip at r - 8 along phi, the other side point at phi + 45, then back
		// to the start.
		x2 = x0 + radius * Math.sqrt(2) * Math.cos(Math.toRadians(phi - phiOffset));
		y2 = y0 + radius * Math.sqrt(2) * Math.sin(Math.toRadians(phi - phiOffset));
		Shape s1 = new Line2D.Double(x1, y1, x2, y2);

		x1 = x2;
		y1 = y2;
		x2 = x0 + (r - 8) * Math.cos(Math.toRadians(phi));
		y2 = y0 + (r - 8) * Math.sin(Math.toRadians(phi));
		Shape s2 = new Line2D.Double(x1, y1, x2, y2);

		x1 = x2;
		y1 = y2;
		x2 = x0 + radius * Math.sqrt(2) * Math.cos(Math.toRadians(phi + phiOffset));
		y2 = y0 + radius * Math.sqrt(2) * Math.sin(Math.toRadians(phi + phiOffset));
		Shape s3 = new Line2D.Double(x1, y1, x2, y2);

		x1 = x2;
		y1 = y2;
		x2 = x0 - radius * Math.cos(Math.toRadians(phi));
		y2 = y0 - radius * Math.sin(Math.toRadians(phi));
		Shape s4 = new Line2D.Double(x1, y1, x2, y2);

		// Appending with connect true joins the four segments into one outline so it can be filled
		// as a solid shape.
		GeneralPath needle = new GeneralPath(s1);
		needle.append(s2, true);
		needle.append(s3, true);
		needle.append(s4, true);

		g2.setPaint(Color.red);
		g2.fill(needle);
	}

	public void setValue(int v) {
		// The value is first turned into an integer percentage of maxValue, then scaled to 180
		// degrees: v = 50 with maximum 100 gives -90 (straight up); v = 33 with maximum 200 gives
		// 16 percent and -151.2.
		phi = ((1.8 * (v * 100 / maxValue))) - 180;
		value = v;
		if (v > maxSetValue) {
			maxSetValue = v;
		}
		// The tooltip always shows unpadded numbers, whatever padWithZeros holds.
		setToolTipText("<html>Current: <b>" + getDisplayText(value, false) + "</b><br>"
				+ "Maximum: <b>" + getDisplayText(maxSetValue, false) + "</b></html>");

		repaint();
	}
	
	/**
	 * Returns the report text for showing in the display
	 */
	public String getDisplayText() {
		return getDisplayText(value, padWithZeros);
	}

	public String getDisplayText(int val, boolean pwz) {
		String retStr;
		if (pwz) {
			String numFormat = "";
			// The pattern has one '0' per digit of maxValue, so with maximum 100 the pattern "000"
			// turns 7 into "007".
			int numZeros = String.valueOf(maxValue).length();
			for (int count = 0; count < numZeros; count++) {
				numFormat += '0';
			}
			DecimalFormat df = new DecimalFormat();
			df.applyPattern(numFormat);
			retStr = df.format(val);
		} else {
			retStr = String.valueOf(val);
		}
		if (unitsText != null && unitsText.length() > 0) {
			retStr += ' ' + unitsText;
		}

		return retStr;
	}

	/**
	 * Set the text to be displayed as the unit for the meter value
	 */
	public void setUnitText(String ut) {
		unitsText = ut;
	}

	/**
	 * Set the divisor for the value so that something like Km/H can be
	 * displayed
	 */
	public void setUnitDivider(int ud) {
		// Zero or negative divisors are ignored because the scale labels divide by this value.
		if (ud > 0)
			unitDivider = ud;
	}

	/**
	 * Set the title of the guage
	 */
	public void setTitle(String t) {
		// A null title is ignored, keeping title non-null for the length checks and concatenation
		// in paintComponent.
		if (t != null)
			title = t;
	}

	public int getValue() {
		return value;
	}

	private JFrame createDemoFrame() {
		// Create a Slider control to generate speedometer position
		final JSlider slider = new JSlider(JSlider.HORIZONTAL, minValue, maxValue, 50);
		slider.setBackground(Color.pink);
		slider.setMajorTickSpacing(maxValue / 4);
		slider.setMinorTickSpacing(maxValue / 10);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				setValue(slider.getValue()); // Slider controls position
			}
		});

		// Combine the guage dial and slider control in a frame
		JPanel panel = new JPanel();
		panel.setBackground(Color.pink);
		panel.add(slider);
		JFrame f = new JFrame("Speedometer");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Added without a constraint, the gauge fills the centre of the content pane's
		// BorderLayout, with the slider panel below it.
		f.getContentPane().add(this);
		f.getContentPane().add(panel, BorderLayout.SOUTH);
		f.setSize(400, 340);
		f.setLocation(200, 200);
		return f;
	}

	// For testing, show some text inside a Speedometer in a frame.
	public static void main(String[] args) {
		GuagePanel speedo = new GuagePanel();

		speedo.unitsText = "MPH";
		speedo.setUnitDivider(1000);
		speedo.setTitle("Speed");

		JFrame f = speedo.createDemoFrame();

		f.setVisible(true);
	}

}
