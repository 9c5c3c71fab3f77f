/*
 * Plots the most recent accelerometer readings on a round chart. The clamped x and y values place
 * each dot, and z is drawn as a vertical arrow from the dot. onNewReadings clamps each component
 * to ±2g, pushes it into one of three circular buffers, and repaints. paint reads the buffers,
 * draws the cached background and then the trail dots and the newest dot. drawBackground builds
 * the rings, axes and optional labels. It also sets diameter, which paint needs, so paint builds
 * the background before it plots anything. A resize clears the cache so it is rebuilt.
 */
package uk.org.minerio.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.JComponent;

import uk.org.minerio.control.AccelerometerControl;
import uk.org.minerio.control.AccelerometerControlSupport;
import uk.org.minerio.control.AccelerometerReading;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.util.CircularBuffer;

/**
 * A component that shows the latest accelerometer reading as a dot, with earlier
 * readings drawn in a lighter colour as a trail showing where it has come from.
 */
public final class AccelerometerScatter extends JComponent implements AccelerometerControl {
    /**
     * Cached chart. A null value makes the next paint rebuild it and recompute diameter.
     */
    private Image background;

    /**
     * Not given a control set in the constructor. Callers bind it through setControlSet or
     * getControlSupport.
     */
    private final AccelerometerControlSupport gcs = new AccelerometerControlSupport(this);

    private static final int noOfTrails = 4;
    /**
     * Five slots each, oldest first: paint draws 0 to noOfTrails-1 as trails and the newest,
     * noOfTrails, as the dot.
     */
    private final CircularBuffer z = new CircularBuffer(noOfTrails+1);
    /**
     * All three buffers are filled in lockstep, so index i in x, y and z comes from the same
     * reading.
     */
    private final CircularBuffer y = new CircularBuffer(noOfTrails+1);
    private final CircularBuffer x = new CircularBuffer(noOfTrails+1);

    private static final Color dot = Color.red;
    private static final Color trails = new Color(255, 144, 144);
    /**
     * Pixel diameter of the outer 2g circle. It is set only by drawBackground and stays 0 until
     * the first paint.
     */
    private int diameter;
    /**
     * A null topLabel turns off the whole label area. When topLabel is set, the code expects
     * bottomLabel, leftLabel and rightLabel to be non-null too.
     */
    private final String topLabel, bottomLabel, leftLabel, rightLabel;

    public AccelerometerScatter(String top, String bottom, String left, String right) {
        this.topLabel = top;
        this.bottomLabel = bottom;
        this.leftLabel = left;
        this.rightLabel = right;

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                background = null;
            }
        });
    }

    public AccelerometerControlSupport getControlSupport() { return gcs; }

    /**
     * Arrays are read before the background is rebuilt. diameter is used only after drawBackground
     * has run.
     */
    @Override
    public void paint(Graphics g) {
        float[] longData = y.data();
        float[] latData = x.data();
        float[] zData = z.data();

        float centreX = getWidth() / 2f;
        float centreY = getHeight() / 2f;

        if (background == null) {
            drawBackground();
        }

        g.drawImage(background, 0, 0, null);

        g.setColor(trails);
        final int rangeOfGraph = 4; // 4 goes from -2 to 2 inclusive

        final int dotDiameter = 7;
        final float dotRadius = dotDiameter / 2f;

        for (int i = 0 ; i < noOfTrails ; i++) {

            // Scale is diameter/4 pixels per g, with the oval's top-left set back by the radius.
            // Example: diameter 200 and lat 1g on a centreX of 100 gives round(100 + 50 - 3.5) =
            // 147.
            int x = Math.round(centreX + (latData[i] * diameter / rangeOfGraph) - dotRadius);
            int y = Math.round(centreY + (longData[i] * diameter / rangeOfGraph) - dotRadius);

            g.fillOval(x, y, dotDiameter, dotDiameter);

            // A compound int += float truncates, so the centre is offset 3 px rather than 3.5.
            // Example: 147 becomes 150.
            x += dotRadius;
            // Next, z becomes a stem length of 10 px per g, truncated toward zero (1.57g gives 15
            // px). Positive z points up and negative z points down, and the arrow head reaches
            // back a third of the length.
            y += dotRadius;

            // centre of circle (now x and y)

            float z = (int) (zData[i] * 10f);

            // line from circle to top
            g.drawLine(x, y, x, (int)Math.ceil(y - z));

            // lines at top forming an arrow head
            g.drawLine(x, (int)Math.ceil(y - z), (int)Math.ceil(x - z/3f), (int)Math.ceil(y - z/3f));
            // Mirrors the previous head stroke across the stem.
            g.drawLine(x, (int)Math.ceil(y - z), (int)Math.ceil(x + z/3f), (int)Math.ceil(y - z/3f));
        }

        // The newest reading is drawn last, so it appears on top of its trail.
        g.setColor(dot);
        // Same drawing as one trail entry, in the dot colour for index noOfTrails.
        int x = Math.round(centreX + (latData[noOfTrails] * diameter / rangeOfGraph) - dotRadius);
        int y = Math.round(centreY + (longData[noOfTrails] * diameter / rangeOfGraph) - dotRadius);

        g.fillOval(x, y, dotDiameter, dotDiameter);

        x += dotRadius;
        y += dotRadius;

        // centre of circle (now x and y)

        float z = (int) (zData[noOfTrails] * 10f);

        // line from circle to top
        g.drawLine(x, y, x, (int)Math.ceil(y - z));

        // lines at top forming an arrow head
        g.drawLine(x, (int)Math.ceil(y - z), (int)Math.ceil(x - z/3f), (int)Math.ceil(y - z/3f));
        g.drawLine(x, (int)Math.ceil(y - z), (int)Math.ceil(x + z/3f), (int)Math.ceil(y - z/3f));
    }

    /**
     * Both control set accessors delegate to the support object.
     */
    @Override
    public ControlSet getControlSet() { return gcs.getControlSet(); }

    @Override
    public void setControlSet(ControlSet newCS) { gcs.setControlSet(newCS); }

    /**
     * The label margins are reserved only when topLabel is set. labelWidth is the wider of the
     * left and right labels plus 2, and labelHeight is the line height of the graphics' current
     * font.
     */
    private void drawBackground() {
        Font labelFont = getFont().deriveFont(Font.BOLD);

        background = createImage(getWidth(), getHeight());
        Graphics2D g = (Graphics2D)background.getGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());

        int labelHeight = 0;
        int labelWidth = 0;

        if (topLabel!=null) {
            int leftLabelWidth = 2 + g.getFontMetrics(labelFont).stringWidth(leftLabel);
            int rightLabelWidth = 2 + g.getFontMetrics(labelFont).stringWidth(rightLabel);

            labelWidth = leftLabelWidth > rightLabelWidth ? leftLabelWidth : rightLabelWidth;
            labelHeight = g.getFontMetrics().getHeight();
        }

        g.setFont(getFont().deriveFont(8f));

        // Length of the black axis stubs that stick out past the circle, taken from the 8-point
        // font.
        int axisExtension = g.getFontMetrics().getHeight();

        int maxWidth = getWidth() - (2 * labelWidth) - (2 * axisExtension);
        int maxHeight = getHeight() - (2 * labelHeight) - (2 * axisExtension);

        int translateX, translateY;

        // The circle fits the tighter dimension and is centred in the other. Example: 300×200 with
        // no labels and axisExtension 10 gives diameter 180 and translateX = round(120/2) - 10 =
        // 50.
        if (maxWidth>maxHeight) {
            diameter = getHeight() - (2 * axisExtension) - (2 * labelHeight);
            translateX = Math.round((getWidth() - diameter) / 2f) - axisExtension;
            translateY = labelHeight;
        }
        else {
            diameter = getWidth() - (2 * axisExtension) - (2 * labelWidth);
            translateX = labelWidth;
            translateY = Math.round((getHeight() - diameter) / 2f) - axisExtension;
        }

        g.translate(translateX, translateY);

        g.setColor(Color.WHITE);
        g.fillOval(axisExtension, axisExtension, diameter, diameter);
        g.setColor(Color.WHITE.darker());

        float step = diameter / 8f;

        // Inner rings at 3/4, 1/2 and 1/4 of the diameter, centred by backing off circle*step from
        // the middle. Their labels read 1.5g, 1.0g and 0.5g, formatted in the default locale.
        for (int circle = 3 ; circle > 0 ; circle--) {
            int concentricDiameter = Math.round(circle * diameter / 4f);

            int x = axisExtension + Math.round(diameter/2f - circle * step);
            int y = x;

            g.drawOval(x, y, concentricDiameter, concentricDiameter);

            // The ring label sits 2 px right of the vertical axis, with its baseline at the ring's
            // top.
            x = axisExtension + Math.round(diameter/2f) + 2;
            g.drawString(String.format("%1.1fg", circle * 2 * 1/4f), x, y);
        }

        // x equals y because the circle sits in a square box inside the translated area.
        int x = axisExtension + Math.round(diameter/2f);
        int y = x;

        g.drawLine(x, axisExtension, x, axisExtension+diameter);
        g.drawLine(axisExtension, y, axisExtension+diameter, y);

        g.setColor(Color.BLACK);
        g.drawOval(axisExtension, axisExtension, diameter, diameter);
        // The black stubs run from the image edge to the circle on all four sides.
        g.drawLine(x, 0, x, axisExtension);
        g.drawLine(x, axisExtension+diameter, x, (axisExtension*2)+diameter);
        g.drawLine(0, y, axisExtension, y);
        g.drawLine(axisExtension+diameter, y, (axisExtension*2)+diameter, y);
        g.drawString("2.0g", x + 2, axisExtension);

        // True exactly when topLabel is set, because labelWidth is then at least 2.
        if (labelWidth>0) {
            // Resets the translation, then moves the origin to the horizontal middle, one label
            // height above the chart.
            g.translate(-translateX, -translateY);

            translateX = Math.round(getWidth() / 2f);
            translateY -= labelHeight;
            g.translate(translateX, translateY);

            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
            g.setFont(labelFont);

            // Negative half-width centres the label on the new origin.
            x = Math.round((-g.getFontMetrics().stringWidth(topLabel)) / 2f);
            y = g.getFontMetrics().getAscent();

            g.drawString(topLabel, x, y);

            x = Math.round((-g.getFontMetrics().stringWidth(bottomLabel)) / 2f);
            // Places the bottom label below the stubs and the circle.
            y = (2 * axisExtension) + labelHeight + g.getFontMetrics().getAscent() + diameter;

            g.drawString(bottomLabel, x, y);

            g.translate(-translateX, -translateY);

            // Origin moves to the left of the left-label column, vertically centred.
            translateX = Math.round((getWidth() - diameter)/2f) - axisExtension - labelWidth;
            translateY = Math.round((getHeight() - labelHeight) / 2f);

            g.translate(translateX, translateY);

            // Right-aligns the left label with a 2 px gap before the stub.
            x = labelWidth - g.getFontMetrics().stringWidth(leftLabel) - 2;
            y = g.getFontMetrics().getAscent();

            g.drawString(leftLabel, x, y);

            // The right label starts 2 px past the right-hand stub.
            x = labelWidth + (2 * axisExtension) + diameter + 2;
            g.drawString(rightLabel, x, y);
        }
    }

    /**
     * Clamping keeps every point inside the 2g circle. Example: a z of 2.7 is stored as 2.0.
     */
    @Override
    public void onNewReadings(List<AccelerometerReading> readings) {
        for (AccelerometerReading reading : readings) {
            z.add(Math.max(-2f, Math.min(2f, reading.z)));
            y.add(Math.max(-2f, Math.min(2f, reading.y)));
            x.add(Math.max(-2f, Math.min(2f, reading.x)));
        }
        repaint();
    }
}
