/*
 * Defines the video transport buttons as enum constants, each holding a label read from a resource
 * bundle, a vector-drawn icon, a button group id and a button type. The constructor passes each
 * constant's index to buildButton, which picks the icon class and overrides the default group and
 * type for some constants. The icons are nested classes that draw filled polygons (or an oval)
 * centred on the component being painted, using the panel foreground colour when it is enabled and
 * the control shadow colour when it is not. Several icons also draw the owning constant's optional
 * button text under the shape and move the shape up to make room for it. fromIndex maps an index
 * back to its constant.
 */
package uk.org.minerio.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

public enum JVideoButtonEnum {

    /**
     * Each constant passes an index equal to its declaration position and overrides the abstract
     * getName to return its localized label; buildButton uses the same index to choose the icon,
     * group and type.
     */
    LIVE( 0 ) {
        public String getName() {
            return JVideoButtonEnum.LIVE_TEXT;
        }
    },

    PAUSE( 1 ) {
        public String getName() {
            return JVideoButtonEnum.PAUSE_TEXT;
        }
    },

    REWIND( 2 ) {
        public String getName() {
            return JVideoButtonEnum.REWIND_TEXT;
        }
    },

    FAST_FORWARD( 3 ) {
        public String getName() {
            return JVideoButtonEnum.FAST_FORWARD_TEXT;
        }
    },

    PLAY( 4 ) {
        public String getName() {
            return JVideoButtonEnum.PLAY_TEXT;
        }
    },

    FRAME_ADVANCE( 5 ) {
        public String getName() {
            return JVideoButtonEnum.FRAME_ADVANCE_TEXT;
        }
    },

    FRAME_REWIND( 6 ) {
        public String getName() {
            return JVideoButtonEnum.FRAME_REWIND_TEXT;
        }
    },

    DISCONNECT( 7 ) {
        public String getName() {
            return JVideoButtonEnum.DISCONNECT_TEXT;
         }
    },

    RECORD( 8 ) {
        public String getName() {
            return JVideoButtonEnum.RECORD_TEXT;
        }
    };

    /**
     * Enum static fields are initialized only after every constant has been constructed, so these
     * label fields are still null while the constructors run; getName gives a real label only once
     * class initialization has finished. A missing bundle or key throws MissingResourceException
     * and stops the whole enum from initializing.
     */
    private static final ResourceBundle resources = ResourceBundle.getBundle("uk.org.minerio.swing.JVideoButtons");

    private static final String LIVE_TEXT = resources.getString("Live");
    private static final String PAUSE_TEXT = resources.getString("Pause");
    private static final String REWIND_TEXT = resources.getString("Rewind");
    private static final String FAST_FORWARD_TEXT = resources.getString("FastForward");
    private static final String PLAY_TEXT = resources.getString("Play");
    private static final String FRAME_ADVANCE_TEXT = resources.getString("FrameAdvance");
    private static final String FRAME_REWIND_TEXT = resources.getString("FrameRewind");
    private static final String DISCONNECT_TEXT = resources.getString("Disconnect");
    private static final String RECORD_TEXT = resources.getString("Record");


    // Button group constants
    public static final int NO_BUTTON_GROUP = 0;
    /**
     * Only LIVE and RECORD are switched to NO_BUTTON_GROUP in buildButton; every other constant
     * keeps this default.
     */
    public static final int STANDARD_BUTTON_GROUP = 1;

    // Button type constants
    public static final int NORMAL_BUTTON_TYPE = 0;
    /**
     * REWIND, FAST_FORWARD and RECORD are the only constants buildButton sets to this type; the
     * rest stay normal.
     */
    public static final int SPLIT_BUTTON_TYPE = 1;

    /**
     * Read once from the look and feel when the enum class initializes. Icons fetch it through
     * getForeground each time they paint enabled.
     */
    private static final Color FOREGROUND = UIManager.getColor("Panel.foreground");

    /**
     * Null by default. Only the TheIcon subclasses, FrameRewindIcon and FrameAdvanceIcon read it,
     * and only while painting, so a new value shows on the next repaint. The other icons ignore
     * it.
     */
    private String _buttonText = null;
    private final int _index;
    private ImageIcon _icon;
    private int _buttonGroupId = STANDARD_BUTTON_GROUP;
    private int _buttonType = NORMAL_BUTTON_TYPE;


    /**
     * Instance field initializers run before this body, so the assignments in buildButton override
     * the standard-group and normal-type defaults rather than being overwritten by them.
     */
    JVideoButtonEnum( int index ) {
        _index = index;
        buildButton( _index );
    }


    /**
     * Maps the index to an icon and to any non-default group or type. For example, index 8 builds
     * a RecordIcon, drops the group to NO_BUTTON_GROUP and marks the button as a split button. An
     * index outside 0 to 8 falls to default and leaves _icon null.
     */
    private void buildButton( int idx ) {
        switch( idx ) {
            case 0:
                _icon = new JVideoButtonEnum.LiveIcon();
                _buttonGroupId = NO_BUTTON_GROUP;
                break;
            case 1:
                _icon = new JVideoButtonEnum.PauseIcon();
                break;
            case 2:
                _icon = new JVideoButtonEnum.RewindIcon();
                _buttonType = SPLIT_BUTTON_TYPE;
                break;
            case 3:
                _icon = new JVideoButtonEnum.FastForwardIcon();
                _buttonType = SPLIT_BUTTON_TYPE;
                break;
            case 4:
                _icon = new JVideoButtonEnum.PlayIcon();
                break;
            case 5:
                _icon = new JVideoButtonEnum.FrameAdvanceIcon();
                break;
            case 6:
                _icon = new JVideoButtonEnum.FrameRewindIcon();
                break;
            case 7:
                _icon = new JVideoButtonEnum.EjectIcon();
                break;
            case 8:
                _icon = new JVideoButtonEnum.RecordIcon();
                _buttonGroupId = NO_BUTTON_GROUP;
                _buttonType = SPLIT_BUTTON_TYPE;
                break;
            default:
                break;
        }
    }


    public String getButtonText() { return _buttonText; }
    public void setButtonText( String buttonText ) { _buttonText = buttonText; }


    public int getButtonTypeId() { return _buttonType; }
    protected void setButtonType( int id ) { _buttonType = id; }


    public int getButtonGroupId() { return _buttonGroupId; }
    protected void setButtonGroupId( int id ) { _buttonGroupId = id; }


    public int getIndex() {
        return _index;
    }


    /**
     * Separate from the final Enum.name(): this returns the localized label rather than the
     * constant's identifier.
     */
    public abstract String getName();


    private void setIcon( ImageIcon icon ) {
        _icon = icon;
    }


    public ImageIcon getIcon() {
        return _icon;
    }


    /**
     * Scans values() in order and returns the first constant whose stored index matches. For
     * example, fromIndex(3) gives FAST_FORWARD, while fromIndex(9) or a negative index finds
     * nothing and throws IllegalArgumentException.
     */
    public static JVideoButtonEnum fromIndex( int idx ) throws IllegalArgumentException {
        JVideoButtonEnum retLayout = null;
        for( JVideoButtonEnum e : JVideoButtonEnum.values()) {
            if( e._index == idx ) {
                retLayout = e;
                break;
            }
        }
        if( retLayout == null ) {
            throw new IllegalArgumentException( "JVideoButtonsEnum: Unknown button for index '" + idx + "'" );
        }
        return retLayout;
    }

    /**
     * Lets components that render items through toString, such as lists or combo boxes, show the
     * localized label.
     */
    public String toString() {
        return getName();
    }


    /**
     * Static so that both inner and static nested icon classes can use the shared colour.
     */
    protected static Color getForeground() { return FOREGROUND; }


    /**
     * A non-static inner class, so each icon is tied to the constant that built it. All the
     * drawing icons below follow the same steps: offset fixed shape points by a location taken
     * from the component size, choose a colour from the enabled state, then fill.
     */
    class PlayIcon extends ImageIcon {

        /**
         * A right-pointing triangle 8 wide and 8 tall, closed by repeating the first point.
         */
        private final int[] xPoints = { 0, 8, 0, 0};
        private final int[] yPoints = { 0, 4, 8, 0 };
        private static final int height = 24;
        private static final int width = 16;


        /**
         * Reports a fixed 16 by 24 size for layout, but paintIcon positions the shape from the
         * component's size, not from these bounds or the x argument.
         */
        public int getIconHeight() { return height; }
        public int getIconWidth() { return width; }


        public void paintIcon( Component c, Graphics g, int x, int y ) {

            int length = xPoints.length;
            int[] adjustedXPoints = new int[ length ];
            int[] adjustedYPoints = new int[ length ];

            ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            // With a component 40 wide and 30 high and y of 3, yLoc is 15 - 3 = 12 and xLoc is 20
            // - 4 = 16, so the triangle's points are (16,12), (24,16) and (16,20).
            int yLoc = c.getHeight() / 2 - y;
            int xLoc = c.getWidth() / 2 - 4;

            for( int i = 0; i < length; i++ ) {
                adjustedXPoints[i] = xPoints[i] + xLoc;
                adjustedYPoints[i] = yPoints[i] + yLoc;
            }

            // Disabled buttons draw their shape in the system shadow colour instead of the panel
            // foreground.
            if( c.isEnabled() ) {
                g.setColor( getForeground() );
            } else {
                g.setColor( SystemColor.controlShadow );
            }

            g.fillPolygon( adjustedXPoints, adjustedYPoints, length );
        }
    }


    class PauseIcon extends ImageIcon {

        /**
         * One bar 2 wide spanning y 1 to 8; the same outline is filled twice to make both bars of
         * the pause sign.
         */
        private final int[] xPoints = { 0, 2, 2, 0, 0  };
        private final int[] yPoints = { 1, 1, 8, 8, 1 };
        private static final int height = 24;
        private static final int width = 16;


        public int getIconHeight() { return height; }
        public int getIconWidth() { return width; }


        public void paintIcon( Component c, Graphics g, int x, int y ) {

            int length = xPoints.length;
            int[] adjustedXPoints = new int[ length ];
            int[] adjustedYPoints = new int[ length ];

            ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            int yLoc = c.getHeight() / 2 - y;
            int xLoc = c.getWidth() / 2 - 4;

            for( int i = 0; i < length; i++ ) {
                adjustedXPoints[i] = xPoints[i] + xLoc;
                adjustedYPoints[i] = yPoints[i] + yLoc;
            }

            if( c.isEnabled() ) {
                g.setColor( getForeground() );
            } else {
                g.setColor( SystemColor.controlShadow );
            }

            // Draw left bar
            g.fillPolygon( adjustedXPoints, adjustedYPoints, length );

            // Change x coordinates and draw right bar
            for( int i = 0; i < length; i++ ) {
                // Moving every point 4 to the right leaves a 2-pixel gap between the two 2-wide
                // bars, so the pair spans 6 pixels.
                adjustedXPoints[i] = adjustedXPoints[i] + 4;
            }

            g.fillPolygon( adjustedXPoints, adjustedYPoints, length );
        }

    }


    class LiveIcon extends ImageIcon {

        /**
         * A single closed outline of nine points spanning x 0 to 9 and y 0 to 7, filled in one
         * call.
         */
        private final int[] xPoints = { 0, 6, 6, 9, 9, 6, 6, 0, 0 };
        private final int[] yPoints = { 0, 0, 2, 0, 7, 4, 7, 7, 0 };
        private static final int height = 24;
        private static final int width = 16;


        public int getIconHeight() { return height; }
        public int getIconWidth() { return width; }


        public void paintIcon( Component c, Graphics g, int x, int y ) {

            int length = xPoints.length;
            int[] adjustedXPoints = new int[ length ];
            int[] adjustedYPoints = new int[ length ];

            ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            int yLoc = c.getHeight() / 2 - y;
            int xLoc = c.getWidth() / 2 - 4;

            for( int i = 0; i < length; i++ ) {
                adjustedXPoints[i] = xPoints[i] + xLoc;
                adjustedYPoints[i] = yPoints[i] + yLoc;
            }

            if( c.isEnabled() ) {
                g.setColor( getForeground() );
            } else {
                g.setColor( SystemColor.controlShadow );
            }

            g.fillPolygon( adjustedXPoints, adjustedYPoints, length );
        }

    }


    class EjectIcon extends ImageIcon {

        /**
         * The first outline is a bar 8 wide covering y 6 to 8; the second is a triangle with its
         * apex at (4,0) and base at y 4, so the two parts are separated by a 2-pixel gap.
         */
        private final int[] xPoints1 = { 0, 8, 8, 0, 0  };
        private final int[] yPoints1 = { 6, 6, 8, 8, 6 };
        private final int[] xPoints2 = { 0, 4, 8, 0 };
        private final int[] yPoints2 = { 4, 0, 4, 4 };
        private static final int height = 24;
        private static final int width = 16;


        public int getIconHeight() { return height; }
        public int getIconWidth() { return width; }


        public void paintIcon( Component c, Graphics g, int x, int y ) {

            int length = xPoints1.length;
            int[] adjustedXPoints = new int[ length ];
            int[] adjustedYPoints = new int[ length ];

            ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            int yLoc = c.getHeight() / 2 - y;
            int xLoc = c.getWidth() / 2 - 4;

            for( int i = 0; i < length; i++ ) {
                adjustedXPoints[i] = xPoints1[i] + xLoc;
                adjustedYPoints[i] = yPoints1[i] + yLoc;
            }

            if( c.isEnabled() ) {
                g.setColor( getForeground() );
            } else {
                g.setColor( SystemColor.controlShadow );
            }

            // Draw the bottom bar
            g.fillPolygon( adjustedXPoints, adjustedYPoints, length );

            // Fresh arrays are needed here because the triangle has four points and the bar has
            // five.
            length = xPoints2.length;
            adjustedXPoints = new int[ length ];
            adjustedYPoints = new int[ length ];

            for( int i = 0; i < length; i++ ) {
                adjustedXPoints[i] = xPoints2[i] + xLoc;
                adjustedYPoints[i] = yPoints2[i] + yLoc;
            }

            // Draw the top triangle
            g.fillPolygon( adjustedXPoints, adjustedYPoints, length );
        }

    }


    // Draws two copies of the given polygon side by side, with optional text below.
    class TheIcon extends ImageIcon {

        /**
         * Supplied by subclasses. Each outline is drawn twice, 5 pixels apart, to form a double
         * arrow.
         */
        private final int[] xPoints;
        private final int[] yPoints;
        private static final int height = 24;
        private static final int width = 16;

        TheIcon( int[] xPoints, int yPoints[] ) {
            this.xPoints = xPoints;
            this.yPoints = yPoints;
        }

        /**
         * A 9-point font for the optional caption; the frame icons use 10 points.
         */
        private final Font font = new Font( "sansserif", Font.PLAIN, 9 );

        public int getIconHeight() { return height; }
        public int getIconWidth() { return width; }


        public void paintIcon( Component c, Graphics g, int x, int y ) {

            int length = xPoints.length;
            int[] adjustedXPoints = new int[ length ];
            int[] adjustedYPoints = new int[ length ];

            ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            // Add button text if it's set
            String buttonText = getButtonText();
            // Starts from the component's vertical centre, adjusted by y, as the other icons do.
            int yPos = c.getHeight() / 2 - y;
            if( buttonText != null ) {
                g.setFont( font );
                FontMetrics fm = g.getFontMetrics();

                int h = fm.getHeight();
                int w = fm.stringWidth( buttonText );
                // Centres the text horizontally and then moves it 4 pixels left. For a component
                // 40 wide and text 10 wide, xPos is (40 - 10) / 2 - 4 = 11.
                int xPos = (c.getWidth() - w) / 2 - 4;

                // The baseline sits one font height above the component's bottom edge, plus one
                // pixel. The drawing colour is whatever the Graphics already holds, because the
                // colour is only set after this step.
                g.drawString( buttonText, xPos, y + c.getHeight() - h + 1 );

                // Shift starting coordinate for button
                yPos -= 5;
            }

            // Shifted 10 left of centre, not 4 as in the single-shape icons, because two copies
            // side by side take more width.
            int xLoc = c.getWidth() / 2 - 10;

            for( int i = 0; i < length; i++ ) {
                adjustedXPoints[i] = xPoints[i] + xLoc;
                adjustedYPoints[i] = yPoints[i] + yPos;
            }

            if( c.isEnabled() ) {
                g.setColor( getForeground() );
            } else {
                g.setColor( SystemColor.controlShadow );
            }

            // Draw first half
            g.fillPolygon( adjustedXPoints, adjustedYPoints, length );

            // Change x coordinates and draw second half
            for( int i = 0; i < length; i++ ) {
                // With the 4-wide rewind or fast forward outline, the second copy starts one pixel
                // past the end of the first, so the pair spans x 0 to 9 from xLoc.
                adjustedXPoints[i] = adjustedXPoints[i] + 5;
            }

            g.fillPolygon( adjustedXPoints, adjustedYPoints, length );
        }
    }


    class RewindIcon extends TheIcon {

        RewindIcon() {
            // A left-pointing triangle running from x 4 back to 0, with y from 0 to 9.
            super( new int[] { 4, 0, 4, 4  }, new int[] { 0, 4, 9, 0 } );
        }
    }


    class FastForwardIcon extends TheIcon {

        FastForwardIcon() {
            // A right-pointing triangle 4 wide and 8 tall; drawn twice by TheIcon it forms a
            // fast-forward double arrow.
            super( new int[] { 0, 4, 0, 0 }, new int[] { 0, 4, 8, 0 } );
        }
    }


    class FrameRewindIcon extends ImageIcon {

        /**
         * A bar 2 wide at x 6 to 8 on the right, and a left-pointing triangle at x 0 to 4, both
         * offset from the same origin.
         */
        private final int[] xPoints1 = { 6, 8, 8, 6, 6  };
        private final int[] yPoints1 = { 1, 1, 8, 8, 1 };
        private final int[] xPoints2 = { 4, 0, 4, 4 };
        private final int[] yPoints2 = { 0, 4, 9, 0 };
        private static final int height = 24;
        private static final int width = 16;
        private final Font font = new Font( "sansserif", Font.PLAIN, 10 );


        public int getIconHeight() { return height; }
        public int getIconWidth() { return width; }


        public void paintIcon( Component c, Graphics g, int x, int y ) {

            int length = xPoints1.length;
            int[] adjustedXPoints = new int[ length ];
            int[] adjustedYPoints = new int[ length ];

            ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            // Add button text if it's set
            String buttonText = getButtonText();
            // Unlike TheIcon, the horizontal origin is fixed before the caption is handled, 6
            // pixels left of centre, so the 9-pixel-wide shape sits slightly left of the middle.
            int xLoc = c.getWidth() / 2 - 6;
            int yPos = c.getHeight() / 2 - y;
            if( buttonText != null ) {
                g.setFont( font );
                FontMetrics fm = g.getFontMetrics();

                int h = fm.getHeight();
                int w = fm.stringWidth( buttonText );
                int xPos = (c.getWidth() - w) / 2 - 4;

                g.drawString( buttonText, xPos, y + c.getHeight() - h + 1 );

                // Shift starting coordinate for button
                yPos -= 5;
            }

            for( int i = 0; i < length; i++ ) {
                adjustedXPoints[i] = xPoints1[i] + xLoc;
                adjustedYPoints[i] = yPoints1[i] + yPos;
            }

            if( c.isEnabled() ) {
                g.setColor( getForeground() );
            } else {
                g.setColor( SystemColor.controlShadow );
            }

            // Draw the right bar
            g.fillPolygon( adjustedXPoints, adjustedYPoints, length );

            // The triangle reuses xLoc and the possibly shifted yPos, so it moves up together with
            // the bar when a caption is present.
            length = xPoints2.length;
            adjustedXPoints = new int[ length ];
            adjustedYPoints = new int[ length ];

            for( int i = 0; i < length; i++ ) {
                adjustedXPoints[i] = xPoints2[i] + xLoc;
                adjustedYPoints[i] = yPoints2[i] + yPos;
            }

            // Draw the left triangle
            g.fillPolygon( adjustedXPoints, adjustedYPoints, length );
        }
    }


    class FrameAdvanceIcon extends ImageIcon {

        /**
         * Mirrors FrameRewindIcon: a bar at x 0 to 2 on the left, then a right-pointing triangle
         * at x 4 to 8.
         */
        private final int[] xPoints1 = { 0, 2, 2, 0, 0 };
        private final int[] yPoints1 = { 1, 1, 8, 8, 1 };
        private final int[] xPoints2 = { 4, 8, 4, 4 };
        private final int[] yPoints2 = { 0, 4, 8, 0 };
        private static final int height = 24;
        private static final int width = 16;
        private final Font font = new Font( "sansserif", Font.PLAIN, 10 );


        public int getIconHeight() { return height; }
        public int getIconWidth() { return width; }


        public void paintIcon( Component c, Graphics g, int x, int y ) {

            int length = xPoints1.length;
            int[] adjustedXPoints = new int[ length ];
            int[] adjustedYPoints = new int[ length ];

            ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            String buttonText = getButtonText();
            int yPos = c.getHeight() / 2 - y;

            if( buttonText != null ) {
                g.setFont( font );
                FontMetrics fm = g.getFontMetrics();

                int h = fm.getHeight();
                int w = fm.stringWidth( buttonText );
                int xPos = (c.getWidth() - w) / 2 - 4;

                g.drawString( buttonText, xPos, y + c.getHeight() - h + 1 );

                // Shift starting coordinate for button
                yPos -= 5;
            }

            // Only the vertical position depends on the caption; the horizontal origin is always 6
            // pixels left of the component's centre.
            int xLoc = c.getWidth() / 2 - 6;

            for( int i = 0; i < length; i++ ) {
                adjustedXPoints[i] = xPoints1[i] + xLoc;
                adjustedYPoints[i] = yPoints1[i] + yPos;
            }

            if( c.isEnabled() ) {
                g.setColor( getForeground() );
            } else {
                g.setColor( SystemColor.controlShadow );
            }

            // Draw the left bar
            g.fillPolygon( adjustedXPoints, adjustedYPoints, length );

            length = xPoints2.length;
            adjustedXPoints = new int[ length ];
            adjustedYPoints = new int[ length ];

            for( int i = 0; i < length; i++ ) {
                adjustedXPoints[i] = xPoints2[i] + xLoc;
                adjustedYPoints[i] = yPoints2[i] + yPos;
            }

            // Draw the right triangle
            g.fillPolygon( adjustedXPoints, adjustedYPoints, length );
        }

    }


    /**
     * Static nested, so it has no owning constant and draws no caption. Enabled, it uses a darker
     * red rather than the panel foreground.
     */
    static class RecordIcon extends ImageIcon {

        private static final int height = 24;
        private static final int width = 16;


        public int getIconHeight() { return height; }
        public int getIconWidth() { return width; }


        public void paintIcon( Component c, Graphics g, int x, int y ) {

            Graphics2D g2d = (Graphics2D)g;

            g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            if( c.isEnabled() ) {
              g.setColor( Color.red.darker() );
           } else {
              g.setColor( SystemColor.controlShadow );
           }

            // The 10 by 10 circle's left edge sits 10 pixels left of centre. For a component 40
            // wide and 30 high with y of 3, the circle is drawn from (10,12) to (20,22).
            int xLoc = c.getWidth() / 2  - 10;
            int yLoc = c.getHeight() / 2 - y;

            g.fillOval( xLoc, yLoc, 10, 10 );
        }
    }

}
