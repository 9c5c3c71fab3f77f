package uk.org.minerio.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.JComponent;

import uk.org.minerio.control.AccelerometerControl;
import uk.org.minerio.control.AccelerometerControlSupport;
import uk.org.minerio.control.AccelerometerReading;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.util.CircularBuffer;

public class AccelerometerXYScatter extends JComponent implements AccelerometerControl
{
	/** An offscreen image of the graphical elements of the scatter plot which do not need
	 *  regular refreshing.
	 */
	private Image	background	= null;
	
	/** ControlSupport object for this scatter plot.
	 */
	private AccelerometerControlSupport gcs = new AccelerometerControlSupport(this);
	
	private int		noOfTrails	= 4;
	
	/** Cyclic buffers for values saved of the X and Y axis readings.
	 */
	
	private CircularBuffer	y = new CircularBuffer(1 + noOfTrails);
	private CircularBuffer	x = new CircularBuffer(1 + noOfTrails);
	
	/** The centre X and Y axis values measured in pixels.
	 */
	private	int	centreX	= 0, centreY = 0;
	
	/** Size of the drawn section of the scatter field.
	 */
	private int width = 0, height = 0;
	
	/** Colour in which to draw accelerometer points and trails.
	 */
	private Color		dot		= Color.red;
	private Color		trails	= Color.lightGray;
	
	/** Constructor.  Registers a resize listener which redraws the background.
	 */
	public AccelerometerXYScatter()
	{
		super();
		addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				drawBackground();
			}
		});
	}
	
	/** Returns the component's associated ControlSupport.
	 *
	 * @return Associated ControlSupport.
	 */
	public AccelerometerControlSupport	getControlSupport	()  {return gcs;}
	
	/** Accesser methods of the colour in which to plot points.
	 *
	 * @param c New colour to use.				OR
	 *
	 * @return Colour in use for the current point.
	 */
	public void		setDotColor	(Color c)
	{
		if (c != null) {dot = c; repaint();}
	}
	
	public Color	getDotColor	()				{return dot;}
	
	/** Accesser methods of the colour in which to plot trails.
	 *
	 * @param c New colour to use.				OR
	 *
	 * @return Colour in use for the trails.
	 */
	public void		setTrailColor	(Color c)
	{
		if (c != null) {trails = c;}
	}
	
	public Color	getTrailColor	()				{return trails;}
	
	/** Graphically refresh's this component using a combination of:
	 * <ul>
	 *  <li>The off-screen "image" for the background (pre-drawn and stored).</li>
	 *  <li>Filled dots for the trails and the current reading.</li>
	 * </ul>
	 *
	 * @param g Graphics context to draw into.
	 */
	public void	paint				(Graphics g)
	{
		int	x = 0, y = 0;
		// longData comes from the y buffer, which holds longitude, and is plotted vertically;
		// latData is plotted horizontally.
		float[] longData = this.y.data();
		float[] latData = this.x.data();
		
		if (background != null)
		{
			g.drawImage(background, 0, 0, null);
			
			// First paint trail colours.
			g.setColor(trails);
			for (int i = 0; i < noOfTrails; i++)
			{
				// Readings in -2..2 span the width, so each unit is width / 4 pixels; with width
				// 194, a value of 1.0 lands 48 pixels right of centre. The -3 centres the 7-pixel
				// oval on the point.
				x = centreX + (int)((latData[i] * (double)width / 4.0)) - 3;
				y = centreY + (int)((longData[i] * (double)height / 4.0)) - 3;
				g.fillOval(x, y, 7, 7);
			}
			
			// Then paint current dot colour.
			g.setColor(dot);
			x = centreX + (int)((latData[noOfTrails] * (double)width / 4.0)) - 3;
			y = centreY + (int)((longData[noOfTrails] * (double)height / 4.0)) - 3;
			g.fillOval(x, y, 7, 7);
		}
	}
	
	/** Stores the returned reading values, limited to the range -2 to 2 inclusive.
	 *
	 * @param longitude Longitudinal measurement readings taken.
	 * @param latitude Lateral measurement readings taken.
	 */
	public void	onNewReadings			(float[] longitude, float[] latitude)
	{
		// latitude is indexed by the length of longitude, so it must be at least as long.
		for (int i = 0; i < longitude.length; i++)
		{
			// Remove negatives and upper range limits.
			if		(longitude[i] > 2) {longitude[i] = 2;}
			else if	(longitude[i] < -2) {longitude[i] = -2;}
			
			if		(latitude[i] > 2) {latitude[i] = 2;}
			else if	(latitude[i] < -2) {latitude[i] = -2;}
			
			// Store readings.
			y.add(longitude[i]);
			x.add(latitude[i]);
		}
		
		repaint();
	}
	
	/** Stores each reading's y as longitude and x as latitude, as above.
	 *
	 * @param readings Readings taken.
	 */
	public void	onNewReadings			(List<AccelerometerReading> readings)
	{
		float[] longitude = new float[readings.size()], latitude = new float[readings.size()];
		for (int i = 0; i < longitude.length; i++)
		{
			longitude[i] = readings.get(i).y;
			latitude[i] = readings.get(i).x;
		}
		onNewReadings(longitude, latitude);
	}
	
	/** Returns the component's associated control set.
	 *
	 * @return Associated control set.
	 */
	public ControlSet	getControlSet	()  {return gcs.getControlSet();}
	
	/** Sets a new control set to be attached to this component.
	 *
	 * @param newCS New control set to use.
	 */
	public void			setControlSet	(ControlSet newCS)	{gcs.setControlSet(newCS);}
	
	/** Calculates and draws the off-screen "image" for the background.
	 * Creates a new graphics context and colours the background with the colours
	 * currently set for the component.  Also draws the axes and graduation markers.
	 */
	private void drawBackground()
	{
		Dimension	size	= getSize();
		Graphics	g		= null;
		
		// Calculate centre X and Y axis values.
		centreX = size.width / 2;
		centreY = size.height / 2;
		
		// Store width and height.
		width = Math.abs(size.width - 6);
		height = Math.abs(size.height - 6);
		
		// Draw background image.
		background = createImage(Math.abs(size.width), Math.abs(size.height));
		g = background.getGraphics();
		g.setColor(getBackground());
		g.fillRect(0, 0, size.width - 1, size.height - 1);
		g.setColor(getForeground());
		g.drawRect(0, 0, size.width - 1, size.height - 1);
		
		// Draw centre lines.
		g.drawLine(centreX, 3, centreX, size.height - 4);
		g.drawLine(3, centreY, size.width - 4, centreY);
		
		// Draw top, bottom, left most, right most limit lines.
		g.drawLine(centreX - 5, 3, centreX + 5, 3);
		g.drawLine(centreX - 5, size.height - 4, centreX + 5, size.height - 4);
		g.drawLine(3, centreY - 5, 3, centreY + 5);
		g.drawLine(size.width - 4, centreY - 5, size.width - 4, centreY + 5);
		
		// Draw graduation markers.
		g.drawLine(centreX - 3, (centreY - 3) / 2,centreX + 3, (centreY - 3) / 2);				// From top.
		g.drawLine(centreX - 3, ((centreY - 3) / 2) + centreY,centreX + 3, ((centreY - 3) / 2) + centreY);	// From bottom.
		g.drawLine((centreX - 3) / 2, centreY - 3, (centreX - 3) / 2, centreY + 3);				// From left.
		g.drawLine(((centreX - 3) / 2) + centreX, centreY - 3, ((centreX - 3) / 2) + centreX, centreY + 3);	// From right.
	}
}
