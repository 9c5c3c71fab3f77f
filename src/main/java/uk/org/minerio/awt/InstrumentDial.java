package uk.org.minerio.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Abstract AWT dial that draws a needle over a cached background image. Bearings are screen angles
 * in degrees: 0 is east and angles grow clockwise because AWT's y axis points down, so SOUTH is 90
 * and NORTH is 270.
 */
public abstract class InstrumentDial extends Component {
	
	/**
	* Bearing: north.
	*/
	public static final int NORTH = 270;

	/**
	* Bearing: north-east.
	*/
	public static final int NORTHEAST = 315;

	/**
	* Bearing: east.
	*/
	public static final int EAST = 0;

	/**
	* Bearing: south-east.
	*/
	public static final int SOUTHEAST = 45;

	/**
	* Bearing: south.
	*/
	public static final int SOUTH = 90;

	/**
	* Bearing: south-west.
	*/
	public static final int SOUTHWEST = 135;

	/**
	* Bearing: west.
	*/
	public static final int WEST = 180;

	/**
	* Bearing: north-west.
	*/
	public static final int NORTHWEST = 225;

	/**
	* Font used to draw the title of the instrument dial.
	*/
	protected static final Font TITLE_FONT = new Font("SansSerif", Font.BOLD, 14);

	/**
	* Font used to draw the subtitle of the instrument dial.
	*/
	protected static final Font SUBTITLE_FONT = new Font("SansSerif", Font.PLAIN, 8);

	/**
	* Font used to draw the legend of the instrument dial.
	*/
	protected static final Font LEGEND_FONT = new Font("SansSerif", Font.PLAIN, 10);

	/**
	* Title of the instrument dial.
	*/
	protected String title;

	/**
	* Subtitle of the instrument dial.
	*/
	protected String subtitle;

	/**
	 * background holds the static parts (face, rim, titles, ticks, labels). buffer is rebuilt from
	 * background plus needle and hub on every paint. bufferSize is the size both images were
	 * created for.
	 */
	private Image background;
	private Image buffer;
	private Dimension bufferSize;

	/**
	 * The needle sweeps clockwise from minBearing to maxBearing, covering 'degrees' of arc.
	 */
	private int minBearing = 135;
	private int maxBearing = 315;
	private int degrees = 270;

	private int minValue;
	private int maxValue = 100;
	private int stepValue = 10;
	private int radius;
	private int outputValue;

	/**
	 * Field initialisers run in textual order, so these copy minValue's default 0 and maxValue's
	 * 100. With offset 0 and factor 1, input maps unchanged to output.
	 */
	private int minInputValue = minValue;
	private int maxInputValue = maxValue;
	private int offset;
	private double factor = 1;
	private double legendScale = 1;

	private Color dialColor = Color.white;
	private Color bezelColor = Color.black;
	private Color legendColor = Color.black;
	private Color needleColor = Color.red;

	/**
	* Constructs a new instrument dial object with the specified title and subtitle.
	*/
	public InstrumentDial(String title, String subtitle) {
		
		this.title = title;
		this.subtitle = subtitle;

		// Before layout the size is usually 0x0. The resize listener below recreates buffer once a
		// real size is known.
		bufferSize = getSize();
		buffer = createImage(bufferSize.width, bufferSize.height);

		addComponentListener(new ComponentAdapter() {

			/**
			* Invoked when the component has been resized.
			* <p>
			* The background image is set to <code>null</code> to force it to be redrawn.
			*/
			public void componentResized(ComponentEvent ce) {

				bufferSize = getSize();
				buffer = createImage(bufferSize.width, bufferSize.height);
				// Dropping background makes the next paint rebuild it at the new size, which also
				// recomputes radius.
				background = null;

				repaint();
			}
		});
	}

	/**
	* Sets the bearing of the minimum output value of this instrument dial.
	* Bearings other than the eight compass bearings are ignored.
	* <p>
	* If the specified bearing is the same as the current maximum output value bearing,
	* then no change is made to the minimum bearing (the old minimum value is preserved).
	*
	* @param bearing The bearing of the minimum output value (east, north-east, north etc.).
	*/
	public void setBearingOfMinimum(int bearing) {

		switch (bearing) {

		case EAST:
		case SOUTHEAST:
		case SOUTH:
		case SOUTHWEST:
		case WEST:
		case NORTHWEST:
		case NORTH:
		case NORTHEAST:
			// Equal bearings are refused; calculateDegrees would give them a full 360 degrees,
			// putting the minimum and maximum at the same point.
			if (bearing != maxBearing) {
				minBearing = bearing;
				calculateDegrees();
			}
			break;
		}
	}

	/**
	* Returns the bearing of the minimum output value as a multiple of 45 degrees.
	*
	* @return The bearing of the minimum output value.
	* @see #setBearingOfMinimum
	*/
	public int getBearingOfMinimum() {
		return minBearing;
	}

	/**
	* Sets the bearing of the maximum output value of this instrument dial.
	* Bearings other than the eight compass bearings are ignored.
	* <p>
	* If the specified bearing is the same as the current minimum output value bearing,
	* then no change is made to the maximum bearing (the old maximum value is preserved).
	*
	* @param bearing The bearing of the maximum output value (east, north-east, north etc.).
	*/
	public void setBearingOfMaximum(int bearing) {

		switch (bearing) {

		case EAST:
		case SOUTHEAST:
		case SOUTH:
		case SOUTHWEST:
		case WEST:
		case NORTHWEST:
		case NORTH:
		case NORTHEAST:
			if (bearing != minBearing) {
				maxBearing = bearing;
				calculateDegrees();
			}
			break;
		}
	}

	/**
	* Returns the bearing of the maximum output value as a multiple of 45 degrees.
	*
	* @return The bearing of the maximum output value.
	* @see #setBearingOfMaximum
	*/
	public int getBearingOfMaximum() {
		return maxBearing;
	}

	/**
	* Gets the minimum size of the instrument dial.
	* This implementation returns a dimension of (100,100).
	*
	* @return The minimum size of the instrument dial.
	*/
	public Dimension getMinimumSize() {
		return new Dimension(100, 100);
	}

	/**
	* Gets the preferred size of the instrument dial.
	* This implementation simply returns the result of invoking
	* <code>getMinimumSize()</code>.
	*
	* @return The preferred size of the instrument dial.
	* @see #getMinimumSize
	*/
	public Dimension getPreferredSize() {
		return getMinimumSize();
	}

	/**
	* Sets the minimum output value of this instrument dial.
	*
	* @param min The minimum value (positive or negative, but divisible by 10).
	*/
	public void setMinimumOutputValue(int min) {

		// Java's % keeps the dividend's sign, so every negative min passes this test, while a
		// positive min must be a multiple of 10.
		if ((min % 10) <= 0 && min <= maxValue) {
			minValue = min;
			calculateOffsetAndScaleFactor();
		}
	}

	/**
	* Gets the minimum output value.
	*
	* @return The minimum output value.
	* @see #setMinimumOutputValue
	*/
	public int getMinimumOutputValue() {
		return minValue;
	}

	/**
	* Sets the maximum output value of this instrument dial.
	*
	* @param max The maximum value (an integer greater than the minimum output value).
	*/
	public void setMaximumOutputValue(int max) {

		// Same test as the minimum: negative values always pass, and positive ones must be
		// multiples of 10.
		if ((max % 10) <= 0 && max >= minValue) {
			maxValue = max;
			calculateOffsetAndScaleFactor();
		}
	}

	/**
	* Gets the maximum output value.
	*
	* @return The maximum output value.
	* @see #setMaximumOutputValue
	*/
	public int getMaximumOutputValue() {
		return maxValue;
	}

	/**
	* Sets the output value of this instrument dial.
	* <p>
	* The value cannot exceed the maximum output value, or be less that the minimum output value;
	* any attempt to set values outside the range will be clipped.
	*
	* @param value The current output value.
	*/
	public void setOutputValue(int value) {

		// Clamped to [minValue, maxValue]; e.g. with 0..100, 130 becomes 100 and -5 becomes 0.
		outputValue = (value > maxValue ? maxValue : (value < minValue ? minValue : value));
		repaint();
	}

	/**
	* Gets the output value.
	*
	* @return The output value.
	* @see #setOutputValue
	*/
	public int getOutputValue() {
		return outputValue;
	}

	/**
	* Sets the minimum input value.
	* Input values are scaled to produce output values.
	*
	* @param min The minimum input value.
	*/
	public void setMinimumInputValue(int min) {

		minInputValue = min;
		calculateOffsetAndScaleFactor();
	}

	/**
	* Gets the minimum input value.
	*
	* @return The minimum input value.
	*/
	public int getMinimumInputValue() {
		return minInputValue;
	}

	/**
	* Sets the maximum input value.
	* Input values are scaled to produce output values.
	*
	* @param max The maximum input value.
	*/
	public void setMaximumInputValue(int max) {

		maxInputValue = max;
		calculateOffsetAndScaleFactor();
	}

	/**
	* Gets the maximum input value.
	*
	* @return The maximum input value.
	*/
	public int getMaximumInputValue() {
		return maxInputValue;
	}

	/**
	* Sets the step value (difference between consecutive legend markings).
	*
	* @param step The step value.
	*/
	public void setStepValue(int step) {
		stepValue = step;
	}

	/**
	* Gets the step value.
	*
	* @return The step value.
	* @see #setStepValue
	*/
	public int getStepValue() {
		return stepValue;
	}

	/**
	* Sets the scale factor for the legend.
	* <p>
	* The legend can be scaled as a whole, without scaling the output value itself;
	* for example, if the output value varies between 0 and 100
	* its legend could be scaled 2x to vary between 0 and 200, without any actual scaling
	* of the output.
	*
	* @param scale The scale factor for the legend.
	*/
	public void setLegendScaleFactor(double scale) {
		legendScale = scale;
	}

	/**
	* Gets the scale factor for the legend.
	*
	* @return The legend scale factor.
	* @see #setLegendScaleFactor
	*/
	public double getLegendScaleFactor() {
		return legendScale;
	}

	/**
	* Sets the colour used to fill the dial.
	*
	* @param c The new dial colour.
	*/
	public void setDialColor(Color c) {

		if (c != null) {
			dialColor = c;
		}
	}

	/**
	* Gets the colour used to fill the dial.
	*
	* @return The dial colour.
	*/
	public Color getDialColor() {
		return dialColor;
	}

	/**
	* Sets the colour used to draw the bezel (outer edge) of the dial.
	*
	* @param c The new bezel colour.
	*/
	public void setBezelColor(Color c) {

		if (c != null) {
			bezelColor = c;
		}
	}

	/**
	* Gets the colour used to draw the bezel (outer edge) of the dial.
	*
	* @return The bezel colour.
	*/
	public Color getBezelColor() {
		return bezelColor;
	}

	/**
	* Sets the colour used to draw the legend of the dial.
	*
	* @param c The new legend colour.
	*/
	public void setLegendColor(Color c) {

		if (c != null) {
			legendColor = c;
		}
	}

	/**
	* Gets the colour used to draw the legend of the dial.
	*
	* @return The legend colour.
	*/
	public Color getLegendColor() {
		return legendColor;
	}

	/**
	* Sets the colour used to draw the needle.
	*
	* @param c The new needle colour.
	*/
	public void setNeedleColor(Color c) {

		if (c != null) {
			needleColor = c;
		}
	}

	/**
	* Gets the colour used to draw the needle.
	*
	* @return The needle colour.
	*/
	public Color getNeedleColor() {
		return needleColor;
	}

	/**
	* Sets the title of this instrument dial.
	*
	* @param newTitle The new instrument dial title.
	* @see #getTitle
	* @see #setSubtitle
	*/
	public void setTitle(String newTitle) {

		title = newTitle;
		background = null; // Force the background image to be redrawn...
		repaint();
	}

	/**
	* Gets the title of this instrument dial.
	*
	* @return The instrument dial title.
	* @see #setTitle
	*/
	public String getTitle() {
		return title;
	}

	/**
	* Sets the subtitle of this instrument dial.
	*
	* @param newSubtitle The new instrument dial subtitle.
	* @see #getSubtitle
	* @see #setTitle
	*/
	public void setSubtitle(String newSubtitle) {

		subtitle = newSubtitle;
		background = null; // Force the background image to be redrawn...
		repaint();
	}

	/**
	* Gets the subtitle of this instrument dial.
	*
	* @return The instrument dial subtitle.
	* @see #setSubtitle
	*/
	public String getSubtitle() {
		return subtitle;
	}

	/**
	* Draws the instrument dial by copying the off-screen buffer to the specified graphics context.
	* If a redraw is required then the dial is redrawn before the copy operation begins;
	* this helps to provide flicker-free output.
	*
	* @param g The graphics context in which the instrument dial will be drawn.
	*/
	public void paint(Graphics g) {

		// drawBackground must run first: it sets radius and builds the image that drawBuffer
		// copies.
		if (background == null) {
			drawBackground();
		}

		drawBuffer();
		g.drawImage(buffer, 0, 0, bufferSize.width, bufferSize.height, null);
	}

	/**
	* Scales the input value using the offset and factor derived from the input and output ranges.
	* <p>
	* Based on the formula <i>x = ((val + offset) * factor)</i>,
	* where <i>x</i> is within the range <i>[0,maxValue - minValue]</i>,
	* val is within the range <i>[minInputValue,maxInputValue]</i>,
	* <i>factor</i> is the scale factor,
	* and <i>offset</i> is a constant by which <i>val</i> must be scaled.
	*
	* @param inputValue The input value to be scaled.
	* @return The scaled value.
	* @see #setMinimumInputValue
	* @see #setMaximumInputValue
	*/
	protected int scaleValue(int inputValue) {
		// e.g. input range -50..50 and output range 0..100 give offset 50 and factor 1.0, so -20
		// maps to 30. The cast truncates toward zero.
		return (int)((inputValue + offset) * factor);
	}

	/**
	* Calculates the degrees of arc covered by the dial.
	*/
	private void calculateDegrees() {
		// The arc is measured clockwise from min to max, e.g. min 135 (south-west) and max 45
		// (south-east) give 360 - 90 = 270.
		degrees = maxBearing > minBearing ? maxBearing - minBearing : 360 - (minBearing - maxBearing);	
		background = null; // Force the background image to be redrawn...
		repaint();
	}

	/**
	* Calculates the offset and scale factor used to map input values to output values.
	* The background image is set to null to force it to be redrawn.
	*
	* @see #scaleValue
	*/
	private void calculateOffsetAndScaleFactor() {

		offset = 0 - minInputValue;
		// Equal input bounds divide by zero in double arithmetic, giving Infinity or NaN rather
		// than throwing.
		factor = (double)(maxValue - minValue) / (double)(maxInputValue - minInputValue);
		background = null; // Force the background image to be redrawn...
	}

	/**
	* Draws the instrument dial's display components into the off-screen image buffer.
	* <p>
	* The dial is drawn in the following layers.<br>
	* 1. The background image is drawn first.<br>
	* 2. The needle is drawn on top of the background image.<br>
	* 3. A central bezel (filled circle) is drawn, so covering the needle's root.<br>
	*/
	private void drawBuffer() {

		Graphics g = buffer.getGraphics();
		double temp;

		// Centre of display...
		int centreX = bufferSize.width / 2;
		int centreY = bufferSize.height / 2;

		// Positions of the marking (where the needle ends up)...
		temp = (minBearing + (maxValue > minValue ? (outputValue - minValue) * degrees / (maxValue - minValue) : 0)) * Math.PI / 180.0;
		int needleX = centreX + (int)Math.round(radius * Math.cos(temp));
		int needleY = centreY + (int)Math.round(radius * Math.sin(temp));

		// Background goes down first so the needle and then the hub are painted over it.
		g.drawImage(background, 0, 0, bufferSize.width, bufferSize.height, null);
		g.setColor(needleColor);

		// Draw needle...
		g.drawLine(centreX, centreY, needleX, needleY);
		g.setColor(bezelColor);

		// Draw the central bezel...
		g.fillOval(centreX - radius / 10, centreY - radius / 10, radius / 5, radius / 5);
	}

	/**
	* Draws the static background display components (dial, bezel, title and subtitle).
	*/
	private void drawBackground() {

		FontMetrics titleFM = null;
		int xPos = 0;
		int yPos = 0;

		// Centre of component (where the centre of the needle is).
		int centreX = bufferSize.width / 2;
		int centreY = bufferSize.height / 2;

		// Radius of dial (min(w,h)/2)...
		radius = bufferSize.height > bufferSize.width ? bufferSize.width / 2 : bufferSize.height / 2;

		// Rebuilt at the current size each time, so a stale image never outlives a resize.
		background = createImage(bufferSize.width, bufferSize.height);
		Graphics g = background.getGraphics();

		// Corners outside the circle take the parent's colour so the dial looks round. This
		// requires the component to be inside a container.
		g.setColor(getParent().getBackground());
		g.fillRect(0, 0, bufferSize.width, bufferSize.height);
		g.setColor(dialColor);

		// Fill the dial
		g.fillOval(centreX - radius, centreY - radius, 2 * radius, 2 * radius);
		g.setColor(bezelColor);

		// Draw the dial
		g.drawOval(centreX - radius, centreY - radius, 2 * radius, 2 * radius);

		if (title != null) {

			titleFM = g.getFontMetrics(TITLE_FONT);
			xPos = centreX - titleFM.stringWidth(title) / 2;
			// (height + radius/5)/2 is the centre plus radius/10, just below the hub, e.g. height
			// 100 and radius 50 give 55 plus the ascent.
			yPos = ((bufferSize.height + radius / 5) / 2) + titleFM.getAscent();

			g.setColor(legendColor);
			g.setFont(TITLE_FONT);
			g.drawString(title, xPos, yPos);
		}

		if (subtitle != null) {

			// The subtitle is placed below the title, if there is one.
			FontMetrics subtitleFM = g.getFontMetrics(SUBTITLE_FONT);
			xPos = centreX - subtitleFM.stringWidth(subtitle) / 2;
			// Offset by the title's ascent only when a title was drawn, so a lone subtitle sits
			// where the title would be.
			yPos = ((bufferSize.height + radius / 5) / 2) + (titleFM != null ? titleFM.getAscent() : 0) + subtitleFM.getHeight();

			g.setColor(legendColor);
			g.setFont(SUBTITLE_FONT);
			g.drawString(subtitle, xPos, yPos);
		}

		drawValues(g);
	}

	/**
	* Draws the part of the dial's background (yup, background) that displays the values of the dial's output.
	* The values are drawn as number markings and major tick-marks on the outer edge of the dial's bezel.
	*
	* @param g The graphics context in which the background will be drawn.
	*/
	private void drawValues(Graphics g) {

		// Number of tick-marks to draw...
		int nlines = (maxValue - minValue) / stepValue;

		// Degrees of arc between consecutive tick-marks.
		int degreesStep = nlines > 0 ? degrees / nlines : 0;
		int centreX = bufferSize.width / 2;
		int centreY = bufferSize.height / 2;
		double temp;
		int x1;
		int y1;
		int x2;
		int y2;

		// Labels
		FontMetrics fm = g.getFontMetrics(LEGEND_FONT);
		g.setColor(legendColor);
		g.setFont(LEGEND_FONT);

		// Draws nlines + 1 marks including both ends, e.g. max 100 and step 10 give 11 marks 27
		// degrees apart over 270 degrees. degreesStep is truncated, so with 7 steps the last mark
		// lands at 266 degrees, not 270.
		for (int i = 0; i <= nlines; i++) {

			temp = (minBearing + (i * degreesStep)) * Math.PI / 180.0;
			double cos = Math.cos(temp);
			double sin = Math.sin(temp);

			// Each tick runs from the rim 5 pixels inward.
			x1 = centreX + (int)Math.round(radius * cos);
			x2 = centreX + (int)Math.round((radius - 5) * cos);
			y1 = centreY + (int)Math.round(radius * sin);
			y2 = centreY + (int)Math.round((radius - 5) * sin);

			// Mark the (major) degrees along the arc.
			g.drawLine(x1, y1, x2, y2);

			// Strip any decimal places...
			String s = String.valueOf((int)((minValue + i * stepValue) * legendScale));

			// Centre the label horizontally, 15 pixels inside the bezel.
			x1 = centreX - fm.stringWidth(s) / 2 + (int)Math.round((radius - 15) * cos);
			// Labels read (min + i * step) * legendScale truncated, e.g. min 0, i 3, step 10 and
			// scale 2.5 give "75".
			y1 = centreY + 4 + (int)Math.round((radius - 15) * sin);

			// Draw the labels
			g.drawString(s, x1, y1);
		}
	}
}
