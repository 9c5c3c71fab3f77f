/*
 * Draws a compass face with a red needle and keeps the needle's bearing, taken from course text in
 * comment events, from setBearing calls or from the demo slider. Each bearing change stores the
 * value and calls repaint. Painting goes through update or paintComponent into drawBuffer, which
 * redraws the whole face from the current bearing every time. The component listens to its own
 * resize, move and show events so that componentResized can fit a square drawing area, centred by
 * xoffset and yoffset, inside whatever rectangle the layout gives it. drawBuffer reads that
 * square, so it has to be set before a useful paint.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;

/**
 * A compass class able to listen to CommentEvents and update its orientation accordingly.
 * 
 */
public class JCompass extends JComponent implements CommentListener, ComponentListener  {
	/** For logging */
	private static Logger log = Logger.getLogger(JCompass.class);

	/**
	 * Side of the square drawing area; componentResized makes width and height equal, and
	 * drawBuffer derives every radius and label position from it.
	 */
	private Dimension bufferSize;
	/**
	 * Refers to the same Dimension object as bufferSize after a resize, so it holds the squared
	 * size rather than the component's full size.
	 */
	private Dimension componentSize;
	private Image buffer;
	private int inset = 5;
	/**
	 * Degrees clockwise from north as drawn: 0 puts the needle straight up and 90 points it to the
	 * right.
	 */
	private int bearing = 0;
	/**
	 * Gap on the longer axis that centres the square in the component; after a resize at least one
	 * of the two is zero.
	 */
	private int xoffset = 0, yoffset = 0;
	/**
	 * Only when this is true does drawBuffer add the NE, SE, SW and NW labels.
	 */
	private boolean showMinorPoints = false;

	public JCompass() {
		// Registers for its own component events so the square is recomputed whenever the layout
		// sizes or shows the compass.
		addComponentListener(this);
		// Until the first component event this is the size at construction, normally 0 by 0.
		bufferSize = getSize();
		try {
			jbInit();
		}
		catch(Exception ex) {
			// A failure during setup is only logged at debug level, and construction carries on.
			if(log.isEnabledFor(Level.DEBUG)) log.debug(ex.getMessage());
		}
	}

	/**
	 * Expects the course text to start with a number followed by a space, e.g. "123.4 deg" gives a
	 * bearing of 123. A course with no space is read as a number in full, e.g. "123"; a
	 * non-numeric prefix throws NumberFormatException. A null course sets the bearing to 360,
	 * which points the needle north.
	 */
	public final void processCommentEvent(CommentEvent ce) {
		String temp = ce.getCourse();
		int space = 0;

		if(temp != null) {
			space = temp.indexOf(" ");
			// With no space the whole string is parsed, so an indexOf result of -1 becomes the
			// full length.
			if(space < 0) space = temp.length();
			temp = temp.substring(0,space).trim();
			// The cast truncates toward zero, so 123.9 gives 123 and -0.5 gives 0; values outside
			// 0 to 360 are stored as given and are drawn at the equivalent angle.
			bearing = (int)Double.parseDouble(temp);
		}
		else bearing = 360;
		repaint();
	}

	public void componentResized(ComponentEvent ce) {
		// Component.getSize returns a new Dimension, so shrinking one side below does not change
		// the component's own size.
		bufferSize = getSize();
		componentSize = bufferSize;

		// Example: a 400 by 300 component gives xoffset (400-300)/2 = 50, yoffset 0 and a 300 by
		// 300 square; integer division drops an odd leftover pixel.
		if(bufferSize.width > bufferSize.height) {
			xoffset = (bufferSize.width - bufferSize.height)/2;
			yoffset = 0;
			bufferSize.width = bufferSize.height;
		}
		else {
			xoffset = 0;
			yoffset = (bufferSize.height - bufferSize.width)/2;
			bufferSize.height = bufferSize.width;
		}
		repaint();
	}

	public void componentMoved(ComponentEvent ce) {
		// Moving and showing rerun the resize logic so the square and offsets are current even if
		// no resize event came first.
		componentResized(ce);
	}

	public void componentHidden(ComponentEvent ce) {
	}

	public void componentShown(ComponentEvent ce) {
		componentResized(ce);
	}

	public void update(Graphics g) {
		paintComponent(g);
	}

	/**
	 * drawBuffer paints only the circle, the labels and the needle, so nothing outside the white
	 * circle is filled.
	 */
	public void paintComponent(Graphics g) {
		drawBuffer(g);
	}

	public void setBearing(int bearing){
		this.bearing = bearing;
		repaint();
	}

	public Dimension getMinimimSize() {
		return getPreferredSize();
	}

	/**
	 * Capping the maximum at the preferred size stops layouts that honour maximum sizes from
	 * stretching the component.
	 */
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	private void drawBuffer(Graphics g) {
		int xPos = 0, yPos = 0;
		int centreX = 0, centreY = 0;
		int radius = 0;
		int radius1 = 0;
		int radius2 = 0;
		double temp = 0.0;
		int dx = 0, dy = 0;

			int width = bufferSize.width ;
			centreX = xoffset+bufferSize.width/2;
			centreY = yoffset+bufferSize.height/2;
			// Example: a 300-pixel square gives radius 142, radius1 85*142/100 = 120 and radius2
			// 95*142/100 = 134, which leaves an 8-pixel margin inside the square.
			radius = bufferSize.width/2 - 8;
			radius1 = 85*radius/100;
			radius2 = 95*radius/100;

			// radius/4 is integer division, so Math.round has nothing left to round; radius 142
			// gives 35 + 4 = 39 point text.
			int fz = Math.round(radius/4) + 4;
			Font font = new Font("lucida sans demibold", Font.PLAIN, fz);
			int fzy1 = fz - (fz/2);

			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setFont(font);
			FontRenderContext frc = g2.getFontRenderContext();
			g2.setColor(Color.white);
			// The face circle is inset 2 pixels on each side of the square.
			g2.fillOval(xoffset+2,yoffset+2,bufferSize.width-4,bufferSize.height-4);
			g2.setColor(Color.black);
			g2.drawOval(xoffset+2,yoffset+2,bufferSize.width-4,bufferSize.height-4);
			g2.setColor(Color.black);

			LineMetrics lm = font.getLineMetrics("Mq", frc);
			float fheight = lm.getAscent();
			// The fz/2 estimate made above is replaced by the measured ascent, which sets how far
			// below the top the N baseline sits; half of it and 40 percent of it centre the E, W
			// and minor labels vertically.
			fzy1 = (int)fheight;
			int fzy2 = fzy1/2;
			int fzy3 =  (4*fzy1)/10;
			int swidth = (int)font.getStringBounds("N",frc).getWidth()/2;
			// cos(1.5 pi) is zero apart from rounding, so N is centred horizontally, shifted left
			// by 90 percent of half its width, with its baseline one ascent plus 4 pixels below
			// the top of the square.
			xPos = (centreX - 9*swidth/10) + (int)Math.round(radius1*Math.cos(4.5f*Math.PI/3));
			yPos = fzy1+4+yoffset;
			g2.drawString("N",xPos,yPos);

			swidth = (int)font.getStringBounds("E",frc).getWidth()/2;
			// E is placed against the right edge of the square rather than on the circle, with its
			// baseline half an ascent below the centre.
			xPos = (bufferSize.width - 6)+xoffset - swidth;
			yPos = centreY + fzy2;
			g2.drawString("E",xPos,yPos);

			swidth = (int)font.getStringBounds("S",frc).getWidth()/2;
			xPos = centreX - swidth;
			// S sits at the bottom of the square with its baseline 4 pixels above the edge.
			yPos = (bufferSize.height - 4)+ yoffset;
			g2.drawString("S",xPos,yPos);

			swidth = (int)font.getStringBounds("W",frc).getWidth()/4;
			xPos = (4)+ xoffset;
			// sin(pi) is zero apart from rounding, so the W baseline is 40 percent of the ascent
			// below the centre, 4 pixels in from the left edge.
			yPos = centreY + fzy3 + (int)Math.round(radius2*Math.sin(Math.PI));
			g2.drawString("W",xPos,yPos);

			if(showMinorPoints) {
				Font smallFont = new Font("lucida sans demibold", Font.BOLD, fz-2);
				g2.setFont(smallFont);
				frc = g2.getFontRenderContext();
				g2.setColor(Color.darkGray);
				lm = font.getLineMetrics("Mq", frc);

				swidth = (int)font.getStringBounds("NE",frc).getWidth()/4;
				// Screen y grows downward, so 7 pi/4 points up and right (NE), pi/4 down and right
				// (SE), 3 pi/4 down and left (SW) and 5 pi/4 up and left (NW); each label is
				// anchored at radius1 on its diagonal.
				xPos = centreX + swidth + (int)Math.round(radius1*Math.cos(7*Math.PI/4));
				yPos = centreY + fzy2 + (int)Math.round(radius1*Math.sin(7*Math.PI/4));
				g2.drawString("NE",xPos,yPos);

				swidth = (int)font.getStringBounds("SE",frc).getWidth()/4;
				xPos = centreX + swidth + (int)Math.round(radius1*Math.cos(Math.PI/4));
				yPos = centreY + fzy2 + (int)Math.round(radius1*Math.sin(Math.PI/4));
				g2.drawString("SE",xPos,yPos);

				swidth = (int)font.getStringBounds("SW",frc).getWidth()/2;
				xPos = centreX - swidth + (int)Math.round(radius1*Math.cos(3*Math.PI/4));
				yPos = centreY + fzy2 + (int)Math.round(radius1*Math.sin(3*Math.PI/4));
				g2.drawString("SW",xPos,yPos);

				swidth = (int)font.getStringBounds("NW",frc).getWidth()/2;
				xPos = centreX - swidth + (int)Math.round(radius1*Math.cos(5*Math.PI/4));
				yPos = centreY + fzy2 + (int)Math.round(radius1*Math.sin(5*Math.PI/4));
				g2.drawString("NW",xPos,yPos);
			}

			// Adding 270 turns compass bearings into screen angles: bearing 0 gives 270 degrees,
			// straight up, bearing 90 gives 360, to the right, and a bearing of 360 gives 630, the
			// same as 270, north.
			double phi = bearing + 270;

			double x0 = centreX, 
			       y0 = centreY,
				   x1 = centreX,
				   y1 = centreY,
				   x2, y2, x3, y3, x4, y4,
				  phiOffset,
				  sqrt2 = 1,
				  nradius = 3;

				// start just behind the centre, away from North
				x1 = x0 - nradius * Math.cos(Math.toRadians(phi));
				// A point 3 pixels behind the centre, opposite the tip, forms the tail of the
				// needle.
				y1 = y0 - nradius * Math.sin(Math.toRadians(phi));
				Shape s = new Line2D.Double(x0, y0, x1, y1);

				// we'll work in angles roughly 45 degrees
				phiOffset = Math.toDegrees(Math.atan2(2.5, 2.5));

				// now a little to the left
				x2 = x0 + nradius*sqrt2 * Math.cos(Math.toRadians(phi-phiOffset));
				// phiOffset is 45 degrees, so the two side points lie 3 pixels from the centre at
				// 45 degrees on either side of the needle direction, which gives the needle its
				// width.
				y2 = y0 + nradius*sqrt2 * Math.sin(Math.toRadians(phi-phiOffset));
				Shape s1 = new Line2D.Double(x1, y1, x2, y2);

				// to the North tip
				x3 = x0 + (radius-8) * Math.cos(Math.toRadians(phi));
				// The tip stops 8 pixels short of the radius.
				y3 = y0 + (radius-8) * Math.sin(Math.toRadians(phi));
				Shape s2 = new Line2D.Double(x2, y2, x3, y3);

				// back down a little to the right
				x4 = x0 + nradius*sqrt2 * Math.cos(Math.toRadians(phi+phiOffset));
				y4 = y0 + nradius*sqrt2 * Math.sin(Math.toRadians(phi+phiOffset));
				Shape s3 = new Line2D.Double(x3, y3, x4, y4);

				// close the poly back at the start
				Shape s4 = new Line2D.Double(x4, y4, x1, y1);

				// Appending each segment with connect set to true joins them into one outline
				// (tail, left side, tip, right side, back to tail), which fill closes into a kite
				// shape.
				GeneralPath needle = new GeneralPath(s1);
				needle.append(s2, true);
				needle.append(s3, true);
				needle.append(s4, true);
				g2.setPaint(Color.red);
				g2.fill(needle);

			// draw a line from the centre towards the circumference
			temp=(bearing+270)*Math.PI/180;
			// The paint is still red here, so this draws a red line along the needle out to radius
			// minus 5.
			dx=(int)Math.round((radius-5)*Math.cos(temp));
			dy=(int)Math.round((radius-5)*Math.sin(temp));
			g2.drawLine(centreX,centreY,centreX+dx,centreY+dy);

			// draw centre dot
			g2.setColor(Color.black);
			// The dot radius scales with the face: radius 142 gives 4, an 8-pixel dot, and a face
			// with a radius under 30 gets no dot.
			int midSz = radius/30;
			g2.fillOval(centreX-midSz, centreY-midSz, midSz*2, midSz*2);
	}

	private JFrame createDemoFrame() {
		final JSlider slider = 
		new JSlider(JSlider.HORIZONTAL, 0, 360, 45);
		slider.setBackground(Color.pink);
		slider.setMajorTickSpacing(90);
		slider.setMinorTickSpacing(45);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);

		slider.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
					setBearing(slider.getValue());
        	}
    	});


		JPanel panel = new JPanel();
		panel.setBackground(Color.pink);
		panel.add(slider);
		JFrame f = new JFrame("Compass");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.getContentPane().setLayout(new BorderLayout());
		f.getContentPane().add((JComponent)this, BorderLayout.CENTER);
		f.getContentPane().add(panel, BorderLayout.SOUTH);
		f.setSize(400,400);
		f.setLocation(200,200);
		// pack resizes the frame to its contents' preferred sizes and replaces the 400 by 400 set
		// above.
		f.pack();

		return f;
	}
	
	/**
	 * Demo entry point that shows the compass with a bearing slider; closing the frame exits the
	 * program.
	 */
	public static void main(String[] args) {
		 
		JCompass compass = new JCompass();
		JFrame f = compass.createDemoFrame();

		f.setVisible(true);

	}

	private void jbInit() throws Exception {
	}
}
