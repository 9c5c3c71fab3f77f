/*
 * Draws one axis of incoming accelerometer readings as a line over a ten-second window, on top of
 * a cached grid image. Batches arrive through onNewReadings from the control set wired up by the
 * support object. They are merged into a synchronized sorted set and trimmed to ten seconds. paint
 * then copies that set and joins consecutive readings with line segments. The grid image is
 * rebuilt lazily whenever it is null, which happens after a resize or a change of rewinding mode.
 * Rewinding is switched on and off by viewer state changes, or by a batch whose first reading
 * becomes the oldest stored one, and it flips which edge the time axis starts from.
 */
package uk.org.minerio.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import uk.org.minerio.control.AccelerometerControlSupport;
import uk.org.minerio.control.AccelerometerReading;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.MinimalAccelerometerControl;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.swing.State;

/**
 * A graph that shows accelerometer readings along one axis over a ten second
 * window.
 *
 * The vertical scale is linear from -2g to 2g, with 0 in the centre of the graph.
 */
public final class AccelerometerLineGraph extends Component implements MinimalAccelerometerControl, PropertyChangeListener {
    /**
     * Cached grid and labels. Null means paint must rebuild it via drawBackground before drawing
     * it.
     */
    private Image background;
    /**
     * Picks which component of each reading is plotted and scanned for the maxima.
     */
    final Axis axis;

    /**
     * Which axis of an accelerometer control to show
     */
    public enum Axis {
        /**
         * Each constant overrides get to return its own field of the reading.
         */
        X {
            public float get(AccelerometerReading reading) { return reading.x; } },
        Y {
            public float get(AccelerometerReading reading) { return reading.y; } },
        Z {
            public float get(AccelerometerReading reading) { return reading.z; } };
        
        public abstract float get(AccelerometerReading reading);
    }
    
    /**
     * Bound to this graph, and given the control set in the constructor, so new readings reach
     * onNewReadings.
     */
    private final AccelerometerControlSupport gcs = new AccelerometerControlSupport(this);

    /**
     * The code below treats first() and last() as the oldest and newest readings. Iterating a
     * synchronized set needs a manual lock on it, which paint and onNewReadings both take.
     */
    private final SortedSet<AccelerometerReading> readings = Collections.synchronizedSortedSet(new TreeSet<AccelerometerReading>());

    private Color pen = Color.red;
    /**
     * Largest positive value seen on the axis. Like maxValueB, it is never reset, not even by
     * clear.
     */
    private float maxValueA;
    /**
     * Largest absolute value among the readings that did not raise maxValueA.
     */
    private float maxValueB;
    private boolean rewinding;

    /**
     * The resize listener drops the cached grid so it is redrawn at the new size. The control set
     * listener reacts to viewer state changes.
     */
    public AccelerometerLineGraph(ControlSet controlSet, Axis axis) {
        this.axis = axis;
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                background = null;
            }
        });

        gcs.setControlSet(controlSet);
        controlSet.addPropertyChangeListener(this);
    }

    /**
     * Empties the plotted readings only, and leaves both maxima and the rewinding mode as they
     * are.
     */
    public void clear() {
        readings.clear();
        repaint();
    }

    public float getMaxValueA() {
        return maxValueA;
    }

    public float getMaxValueB() {
        return maxValueB;
    }

    /**
     * Works on a copy taken under the lock, so drawing never holds the lock while new readings
     * arrive.
     */
    @Override
    public void paint(Graphics g) {
        TreeSet<AccelerometerReading> readings;
        synchronized (this.readings) {
            readings = new TreeSet<AccelerometerReading>(this.readings);
        }

        if (background == null) {
            drawBackground();
        }
        g.drawImage(background, 0, 0, null);

        g.setColor(pen);
        // Keeps the line inside the one-pixel black border drawn around the grid.
        g.setClip(1, 1, getWidth()-2, getHeight()-2);

        if (readings.size()>1) {
            // When rewinding, the oldest reading sits at the left edge. Otherwise the left edge is
            // ten seconds before the newest reading, so the newest sits at the right edge.
            // Example: newest 25000 ms gives left 15000, and a reading at 20000 on a 500-pixel
            // width lands at x = 250.
            long firstTimestamp = rewinding ? readings.first().timestamp : (readings.last().timestamp - 10000);
            Iterator<AccelerometerReading> iterator = readings.iterator();
            AccelerometerReading r1 = iterator.next();
            while (iterator.hasNext()) {
                AccelerometerReading r2 = iterator.next();
                // Adding 2 shifts the -2..2 range into 0..4, which the y lines scale by height/4.
                // On a 200-pixel height, 0g gives y = 100 and 1g gives 3 → y = 150.
                float r1value = (axis.get(r1) + 2);
                float r2value = (axis.get(r2) + 2);
                
                int x1 = Math.round(getWidth() * (r1.timestamp - firstTimestamp) / 10000f);
                int y1 = Math.round(getHeight() * r1value / 4f);
                int x2 = Math.round(getWidth() * (r2.timestamp - firstTimestamp) / 10000f);
                int y2 = Math.round(getHeight() * r2value / 4f);
                
                g.drawLine(x1, y1, x2, y2);

                r1 = r2;
            }
        }
    }

    /**
     * Does nothing for a zero-sized component, so background stays null and is tried again on the
     * next paint.
     */
    private void drawBackground() {
        Dimension size = getSize();
        if ((size.width>0) && (size.height>0)) {
            background = createImage(size.width, size.height);
            Graphics g = background.getGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, size.width-1, size.height-1);

            g.setColor(Color.WHITE.darker());
            // One tenth of the width per second of the window.
            float step = size.width / 10f;
            
            // Nine second lines counted from the right edge, matching the unrewound time axis.
            for (int i=1; i<10; ++i) {
                int x = Math.round(size.width - i * step);
                g.drawLine(x, 0, x, size.height);
            }
            
            // Three lines at the quarter heights, for the 1g, 0g and 1g levels of the scale.
            for (int i=1; i<4; ++i) {
                int y = Math.round(size.height * i / 4f);
                g.drawLine(0, y, size.width, y);
            }

            g.setFont(getFont().deriveFont(10f));
            FontMetrics fm = getFontMetrics(g.getFont());
            // Baseline that puts the text just inside the top edge.
            int y = fm.getHeight() - fm.getDescent();

            for (int i=1; i<=10; ++i) {
                String label = i + "s";
                // When rewinding, seconds count from the left and each label ends 2 px before its
                // line. Otherwise they count from the right and each label starts 2 px after its
                // line. Example: width 500 unrewound, 1s is at 450 + 2 = 452.
                int x = rewinding ? Math.round(i * step) - fm.stringWidth(label) - 2 : Math.round(size.width - i * step) + 2;
                g.drawString(label, x, y);
            }

            // The g labels go on the edge opposite the one the seconds count from.
            int x = rewinding ? 2 : (size.width - fm.stringWidth("2g") - 2);
            g.drawString("2g", x, y);

            // The first 1g label hangs below the quarter line, and the second sits above the
            // three-quarter line.
            y = Math.round((size.height / 4f) + fm.getHeight() - fm.getDescent());
            g.drawString("1g", x, y);

            y = Math.round((size.height * 3f / 4f) - fm.getDescent());
            g.drawString("1g", x, y);

            y = size.height - fm.getDescent();
            g.drawString("2g", x, y);
            
            g.setColor(Color.BLACK);
            g.drawRect(0, 0, size.width-1, size.height-1);
        }
    }

    /**
     * Merges each reading and keeps at most ten seconds of span. A new newest reading drops older
     * ones, and a new oldest reading drops newer ones. A reading that is already present drops
     * everything after its timestamp, so replaying from an earlier point discards the later data.
     */
    @Override
    public void onNewReadings(List<AccelerometerReading> newReadings) {

        synchronized (this.readings) {
            for (AccelerometerReading newReading : newReadings) {
                if (readings.add(newReading)) {
                    if (newReading.equals(readings.last())) {
                        long minTimestamp = newReading.timestamp - 10000;
                        // Ends at the latest on the new reading itself, whose timestamp is at
                        // least minTimestamp.
                        while (readings.first().timestamp < minTimestamp) {
                            readings.remove(readings.first());
                        }
                    }
                    else if (newReading.equals(readings.first())) {
                        long maxTimestamp = newReading.timestamp + 10000;
                        while (readings.last().timestamp > maxTimestamp) {
                            readings.remove(readings.last());
                        }
                    }
                }
                else {
                    while (readings.last().timestamp > newReading.timestamp) {
                        readings.remove(readings.last());
                    }
                }
            }

            // Expects a non-empty batch, since get(0) throws on an empty list. A batch that starts
            // at the oldest stored reading counts as rewinding.
            setRewinding(newReadings.get(0).equals(readings.first()));

            // Rescans every stored reading on each batch, so the maxima also reflect readings that
            // were merged earlier.
            for (Iterator<AccelerometerReading> iterator = readings.iterator();iterator.hasNext();) {
                AccelerometerReading reading = iterator.next();
                float value = axis.get(reading);

                // Example with maxValueA = 1: 1.5 raises it to 1.5. A later 0.5 falls through and
                // is compared with maxValueB. A later -1.8 sets maxValueB to 1.8.
                if ((value > 0f) && value > maxValueA) {
                    maxValueA = value;
                }
                else if (Math.abs(value) > maxValueB) {
                    maxValueB = Math.abs(value);
                }
            }
        }
        // Called outside the lock. The actual drawing happens later in paint, on the copied set.
        repaint();
    }

    /**
     * Only entering or leaving REWIND matters. Either one switches mode and clears the plot, and
     * other state changes are ignored.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (ViewerProperties.state.matches(evt)) {
            if (ViewerProperties.state.newValue(evt).some().equals(State.REWIND)) {
                setRewinding(true);
                clear();
            }
            else if (ViewerProperties.state.oldValue(evt).some().equals(State.REWIND)) {
                setRewinding(false);
                clear();
            }
        }
    }

    /**
     * Drops the cached grid only on a real change, because the label placement depends on this
     * flag.
     */
    private void setRewinding(boolean rewinding) {
        boolean oldValue = this.rewinding;
        if (oldValue != rewinding) {
            this.rewinding = rewinding;
            background = null;
        }
    }
}
