/*
 * Builds one grid cell for an incident image. The searched period's start and end sit at the top
 * corners, the image is shown at a fixed 192 by 144 size in the middle, and the image's own
 * timestamp is centred below. The panel keeps the image and the period so a listener handed it can
 * read them back, as IncidentFinderPanel does when a double-click zooms into that period.
 */
package uk.org.minerio.incidentfinder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.text.DateFormat;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Renders an incident image with a timestamp.
 *
 */
public class IncidentImagePanel extends JPanel {
    public IncidentImagePanel(IncidentImage _image, Calendar _periodStart,
        Calendar _periodEnd) {
        Box upperBox = Box.createHorizontalBox();
        Box lowerBox = Box.createHorizontalBox();
        Box verticalBox = Box.createVerticalBox();
        // One formatter with a short date and medium time is reused for all three labels. Its time
        // zone is reset before each format, so every label shows its own calendar's zone.
        DateFormat d = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.MEDIUM);

        if(_image == null) {
            throw new NullPointerException("image == null");
        }

        if(_periodStart == null) {
            throw new NullPointerException("periodStart == null");
        }

        if(_periodEnd == null) {
            throw new NullPointerException("periodEnd == null");
        }

        d.setTimeZone(_periodStart.getTimeZone());
        JLabel start = new JLabel(d.format(_periodStart.getTime()));
        d.setTimeZone(_periodEnd.getTimeZone());

        JLabel end = new JLabel(d.format(_periodEnd.getTime()));

        start.setFont(FONT);
        end.setFont(FONT);
        upperBox.add(start);
        // Glue pushes the start label to the left edge and the end label to the right.
        upperBox.add(Box.createHorizontalGlue());
        upperBox.add(end);

        d.setTimeZone(_image.timestamp.getTimeZone());
        JLabel timeStamp = new JLabel(d.format(_image.timestamp.getTime()));

        timeStamp.setFont(FONT);
        // Glue on both sides centres the timestamp under the image.
        lowerBox.add(Box.createHorizontalGlue());
        lowerBox.add(timeStamp);
        lowerBox.add(Box.createHorizontalGlue());
        // Glue above and below centres the stack vertically when the cell is taller than its
        // content.
        verticalBox.add(Box.createVerticalGlue());
        verticalBox.add(upperBox);
        verticalBox.add(new ImageComponent(_image.image));
        verticalBox.add(lowerBox);
        verticalBox.add(Box.createVerticalGlue());
        setLayout(new BorderLayout());
        add(verticalBox, BorderLayout.CENTER);
        incidentImage = _image;
        periodStart = _periodStart;
        periodEnd = _periodEnd;
        // Width is capped at 192, the image width, while the height is left unbounded.
        setMaximumSize(new Dimension(192, Integer.MAX_VALUE));
    }

    public IncidentImage getIncidentImage() {
        return incidentImage;
    }

    public Calendar getPeriodStart() {
        return periodStart;
    }

    public Calendar getPeriodEnd() {
        return periodEnd;
    }

    /* Responsible for rendering the image */
    private static class ImageComponent extends JComponent {
        private final Image image;

        ImageComponent(Image _image) {
            if(_image == null) {
                throw new NullPointerException("image == null");
            }

            image = _image;
            // Minimum, maximum and preferred sizes are all 192 by 144, so the box layout keeps the
            // image at that size.
            setMinimumSize(QCIF);
            setMaximumSize(QCIF);
            setPreferredSize(QCIF);
        }

        protected void paintComponent(Graphics g) {
            int width = getWidth();
            int height = getHeight();

            super.paintComponent(g);
            // Scales the image to the component's current size. Passing the component as the image
            // observer makes it repaint as the image data arrives.
            g.drawImage(image, 0, 0, width, height, this);
        }
    }

    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 9);
    private static final Dimension QCIF = new Dimension(192, 144);
    private final IncidentImage incidentImage;
    private final Calendar periodStart;
    private final Calendar periodEnd;
}
