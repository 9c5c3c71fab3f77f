package uk.org.minerio.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JLabel;

// It would be even better to create this class and its internal classes as an interface so that others may supply their own icons - so it's reusable by others...

/**
 * Factory class that creates icons for use with the site tree.
 */
public class JSiteTreeIconFactory {
    // private constructor so that we cannot have any more instantiations of this class than the 1 static instance below.
    private JSiteTreeIconFactory() {}

    // Singleton enforced by using a static member.
    private static final JSiteTreeIconFactory _factory = new JSiteTreeIconFactory();
    /**
     * Each icon is built once, when the factory singleton is created, and then shared by every
     * caller and tree node.
     */
    private final Icon cameraIcon = new CameraIcon();
    private final Icon inactiveCamerIcon = new InactiveCameraIcon();
    private final Icon telemetryCameraIcon = new TelemetryCameraIcon();
    private final Icon folderIcon = new FolderIcon();
    private final Icon openFolderIcon = new OpenFolderIcon();

    /**
     * Defines a camera icon.
     * @return The camera icon (created only once)
     */
    public static Icon getCameraIcon() {
        return _factory.cameraIcon;
    }

    /**
     * Defines an inactive camera icon.
     * @return The inactive camera icon (created only once)
     */
    public static Icon getInactiveCameraIcon() {
        return _factory.inactiveCamerIcon;
    }

    /**
     * Defines a telemetry camera icon.
     * @return The telemetry camera icon (created only once)
     */
    public static Icon getTelemetryCameraIcon() {
        return _factory.telemetryCameraIcon;
    }

    /**
     * Creates an open folder icon.
     * @return The icon (created only once)
     */
    public static Icon getOpenFolderIcon() {
        return _factory.openFolderIcon;
    }

    /**
     *  Creates a closed folder icon.
     * @return The icon (created only once)
     */
    public static Icon getFolderIcon() {
        return _factory.folderIcon;
    }

    /** A Icon object for a Camera. */
    private static class CameraIcon implements Icon {
        /** Icon width. */
	private static final int width = 12;
	/** Icon height. */
        private static final int height = 6;
        /** color the icon should be drawn in. */
	private final Color color = new JLabel().getForeground();

        /** Constructs a CameraIcon Object. */
        public CameraIcon() {}

        /**
         *  What is the icon height.
         * @return the icon height
         */
        public int getIconHeight() { return height; }

        /**
         * What's the icon width.
         * @return the icon width
         */
        public int getIconWidth() { return width; }

        /** Drawing.
	 * @param c Component that the icon is associated with
	 * @param g Graphics object to draw with
	 * @param x x posn to draw at
	 * @param y y posn to draw at
	 */
        public void paintIcon(Component c, Graphics g, int x, int y) {
            final Graphics2D g2d = (Graphics2D)g;
            final Polygon camera = new Polygon();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The outline is a 12x6 body, with a lens notch 4 pixels wide at the right that
            // narrows by 2 pixels at the top and bottom.
            camera.addPoint(x, y);
            camera.addPoint(x, y+height);
            camera.addPoint(x+width-4, y+height);
            camera.addPoint(x+width-4, y+height-2);
            camera.addPoint(x+width, y+height);
            camera.addPoint(x+width, y);
            camera.addPoint(x+width-4, y+2);
            camera.addPoint(x+width-4, y);
            g2d.setColor(color);
            g2d.drawPolygon( camera );
        }
    }

    /** A Icon object for a Inactive camera. */
    private static class InactiveCameraIcon implements Icon {
	/** Icon width. */
	private int width = 12;
	/** Icon height. */
        private int height = 6;

        /**
         *  What is the icon height.
         * @return the icon height
         */
        public int getIconHeight() { return height; }

        /**
         * What's the icon width.
         * @return the icon width
         */
        public int getIconWidth() { return width; }

        /** Drawing.
	 * @param c Component that the icon is associated with
	 * @param g Graphics object to draw with
	 * @param x x posn to draw at
	 * @param y y posn to draw at
	 */
        public void paintIcon(Component c, Graphics g, int x, int y) {
            final Graphics2D g2d = (Graphics2D)g;
            final Polygon camera = new Polygon();
            final Polygon shadow = new Polygon();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The size is shrunk by one before the outline is drawn, so that it fits inside the
            // icon bounds. It is restored before the shadow, and these fields are mutated while
            // painting.
            width--;
            height--;
            camera.addPoint(x, y);
            camera.addPoint(x, y+height);
            // The notch is a third of the size, using integer division. With width 11 and height
            // 5, the notch starts at x+8 and is inset by 1.
            camera.addPoint(x+width-width/3, y+height);
            camera.addPoint(x+width-width/3, y+height-height/3);
            camera.addPoint(x+width, y+height);
            camera.addPoint(x+width, y);
            camera.addPoint(x+width-width/3, y+height/3);
            camera.addPoint(x+width-width/3, y);
            width++;
            height++;
            // The shadow is the full-size outline moved one pixel down and right. It is drawn
            // first, so the darker camera outline sits on top of it.
            x++;
            y++;
            shadow.addPoint(x, y);
            shadow.addPoint(x, y+height);
            shadow.addPoint(x+width-width/3, y+height);
            shadow.addPoint(x+width-width/3, y+height-height/3);
            shadow.addPoint(x+width, y+height);
            shadow.addPoint(x+width, y);
            shadow.addPoint(x+width-width/3, y+height/3);
            shadow.addPoint(x+width-width/3, y);
            x--;
            y--;
            // The colours come from the host component's background, so this icon always looks
            // faded and embossed rather than using the label foreground.
            g2d.setColor(c.getBackground().brighter());
            g2d.drawPolygon(shadow);
            g2d.setColor(c.getBackground().darker());
            g2d.drawPolygon( camera );
        }
    }

    /** A Icon object for a TelemetryCamera. */
    private static class TelemetryCameraIcon implements Icon {
        /** Icon width. */
	private static final int width = 12;
	/** Icon height. */
        private static final int height = 6;
        /** color the icon should be drawn in. */
	private final Color color = new JLabel().getForeground();

        /** Constructs a TelemetryCameraIcon Object. */
        public TelemetryCameraIcon() {}

        /**
         *  What is the icon height.
         * @return the icon height
         */
        public int getIconHeight() { return height; }

        /**
         * What's the icon width.
         * @return the icon width
         */
        public int getIconWidth() { return width; }

        /** Drawing.
	 * @param c Component that the icon is associated with
	 * @param g Graphics object to draw with
	 * @param x x posn to draw at
	 * @param y y posn to draw at
	 */
        public void paintIcon(Component c, Graphics g, int x, int y) {
            final Graphics2D g2d = (Graphics2D)g;
            final Polygon camera = new Polygon();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            camera.addPoint(x, y);
            camera.addPoint(x, y+height);
            camera.addPoint(x+width-4, y+height);
            camera.addPoint(x+width-4, y+height-2);
            camera.addPoint(x+width, y+height);
            camera.addPoint(x+width, y);
            camera.addPoint(x+width-4, y+2);
            camera.addPoint(x+width-4, y);
            g2d.setColor(color);
            g2d.drawPolygon( camera );
            // The crossing lines mark the telemetry variant. The vertical line sits 4 pixels in,
            // and the horizontal one runs at half the height across the body.
            g2d.drawLine(x+4, y, x+4, y+height);
            g2d.drawLine(x, y+height/2, x+width-4, y+height/2);
        }
    }

    /** A Icon object for a closed Folder. */
    private static class FolderIcon implements Icon {
        /** Icon width. */
	private static final int width = 16;
	/** Icon height. */
        private static final int height = 14;
        /** color the icon should be drawn in. */
	private final Color color = new JLabel().getForeground();

        /** Constructs a FolderIcon Object. */
        public FolderIcon() {}

        /**
         *  What is the icon height.
         * @return the icon height
         */
        public int getIconHeight() { return height; }

        /**
         * What's the icon width.
         * @return the icon width
         */
        public int getIconWidth() { return width; }

        /** Drawing.
	 * @param c Component that the icon is associated with
	 * @param g Graphics object to draw with
	 * @param x x posn to draw at
	 * @param y y posn to draw at
	 */
        public void paintIcon(Component c, Graphics g, int x, int y) {
            final Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
g2d.setColor(color);
            // The body is 12x9 below a 4 pixel tab. It uses less than the declared 16x14, which
            // leaves padding on the right.
            g2d.drawRect(x, y+4, 12, 9);
            g2d.drawLine( x,  y+4, x+2,  y );
            g2d.drawLine( x+2, y, x+6,  y );
            g2d.drawLine( x+6,  y,  x+8,  y+4);
        }
    }

    /** A Icon object for a open Folder. */
    private static class OpenFolderIcon implements Icon {
        /** Icon width. */
	private static final int width = 16;
	/** Icon height. */
        private static final int height = 14;
        /** color the icon should be drawn in. */
	private final Color color = new JLabel().getForeground();

        /** Constructs a OpenFolderIcon Object. */
        public OpenFolderIcon() {}

        /**
         *  What is the icon height.
         * @return the icon height
         */
        public int getIconHeight() { return height; }

        /**
         * What's the icon width.
         * @return the icon width
         */
        public int getIconWidth() { return width; }

        /** Drawing.
	 * @param c Component that the icon is associated with
	 * @param g Graphics object to draw with
	 * @param x x posn to draw at
	 * @param y y posn to draw at
	 */
        public void paintIcon(Component c, Graphics g, int x, int y) {
            final Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(color);
            g2d.drawLine( x,      y+4,   x+2, y );
            g2d.drawLine( x+2,    y,     x+6, y );
            g2d.drawLine( x+6,    y,     x+8, y+4);
            // 16-4 is the right edge of the back panel. The front flap slants from y+6 out to the
            // full 16 pixel width.
            g2d.drawLine( x,       y+4,       x+16-4,  y+4  );
            g2d.drawLine( x,       y+14,      x+16-4, y+14);
            g2d.drawLine( x,       y+4,       x,       y+14);
            g2d.drawLine( x,       y+14,      x+4,     y+6 );
            g2d.drawLine( x+16-4,  y+14,      x+16,     y+6 );
            g2d.drawLine( x+16-4,  y+4,       x+16-4, y+6 );
            g2d.drawLine( x+4,    y+6,        x+16,     y+6 );
        }
    }
}
