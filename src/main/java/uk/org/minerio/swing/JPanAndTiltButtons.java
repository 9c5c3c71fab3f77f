/*
 * Builds a Swing pan-and-tilt pad: eight arrow buttons around a drag joystick in a 3 by 3 grid,
 * with a vertical speed slider on the east side. Every TelemetryControl call the panel receives is
 * passed straight to one TelemetryControlSupport, which holds the default speed, control set, port
 * and auto-hide policy. Button presses start a move at the default speed and releases send
 * allStop. Dragging the joystick sends moves whose speed grows with the pointer's distance from
 * the centre. Camera and state notifications set two flags that, with the policy, decide whether
 * the panel is shown.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.TelemetryControl;
import uk.org.minerio.control.TelemetryControlSupport;

/**
 * A component, to arrange pan and tilt buttons, and a speed slider, in a way
 * which looks presentable! Semi-clients must set the control set to use in
 * order to operate this component. In addition, the component may hide
 * itself, depending on the auto-hide policy, on whether the
 * <code>Camera</code> has telemetry enabled, and on whether the state is
 * <code>LIVE</code>.
 */
public final class JPanAndTiltButtons extends JPanel implements
        TelemetryControl {

    /**
     * Labels are loaded once, when the class initialises, from a bundle named after this class;
     * getString throws for a missing key, so the class cannot load unless all nine keys exist.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle
            .getBundle(JPanAndTiltButtons.class.getName());
    /**
     * The eight direction strings become the tooltips of the matching buttons in createButtons.
     */
    private static final String NORTH = RESOURCES.getString("TiltUp");
    private static final String NORTH_EAST = RESOURCES
            .getString("TiltUpAndPanRight");
    private static final String EAST = RESOURCES.getString("PanRight");
    private static final String SOUTH_EAST = RESOURCES
     .getString("TiltDownAndPanRight");
    private static final String SOUTH = RESOURCES.getString("TiltDown");
    private static final String SOUTH_WEST = RESOURCES
      .getString("TiltDownAndPanLeft");
    private static final String WEST = RESOURCES.getString("PanLeft");
    private static final String NORTH_WEST = RESOURCES
            .getString("TiltUpAndPanLeft");

    /**
     * Tooltip for the speed slider.
     */
    private static final String SET_SPEED = RESOURCES
            .getString("SetPanAndTiltSpeed");

    /**
     * Holds the speed, control set, port and policy that the delegating methods below read and
     * write; it is the only place those values live.
     */
    private final TelemetryControlSupport support = new TelemetryControlSupport(this);
    /**
     * Created in initialise, which the constructor runs, so setEnabled, setDefaultSpeed and the
     * slider listeners can rely on it being set.
     */
    private JSlider speedSlider;

    /** Indicates whether the camera supports telemetry, default is false. */
    private boolean cameraHasTelemetry;

    /**
     * Indicates whether the current state is set to live, default is false.
     */
    private boolean liveState;

    /**
     * Direction buttons in clockwise order from north (N, NE, E, SE, S, SW, W, NW), filled by
     * createButtons and walked by setEnabled.
     */
    private JButton[] buttons;

    /**
     * Centre cell of the grid: turns mouse drags into pan and tilt moves and draws a square when
     * idle or a pointer toward the drag. xMovement and yMovement carry the last drag result from
     * the listener into paintComponent, and moving records that a move was sent with no allStop
     * after it.
     */
    private JLabel joystick = new JLabel() {
        @Override
        public void paintComponent(final Graphics g) {
            super.paintComponent(g);

            // Shifts the origin so the 32-pixel-wide drawing, centred on x 16, sits in the middle
            // of the label; for example, a 100-wide label gives an offset of 34.
            g.translate(getWidth() / 2 - 16, 0);
            try {
                final boolean noMovement = (xMovement == 0 && yMovement == 0);

                // Flat shadow under the knob, drawn in both the idle and moving cases.
                g.fillOval(5, 17, 21, 5);

                if (noMovement) {
                    // A move still marked as running when the knob is drawn idle is stopped here,
                    // and the flag is cleared so the stop goes out only once.
                    if (moving) {
                        allStop();

                        moving = false;
                    }

                    /* Draw square. */

                    Graphics2D g2d = (Graphics2D) g;
                    g2d
                            .setPaint(new GradientPaint(1, 16, Color.black, 32,
                                    16, Color.gray));
                    g2d.fillPolygon(new int[] { 12, 20, 20, 12 }, new int[] {
                            12, 12, 20, 20 }, 4);
                } else {
                    moving = true;

                    // atan2 takes y first; screen y grows downward, so a drag straight below the
                    // centre gives an angle of pi/2 and straight left gives pi.
                    final double angle = Math.atan2(yMovement, xMovement);

                    /* Draw vector pointing at 'angle'. */

                    Graphics2D g2d = (Graphics2D) g;
                    g2d
                            .setPaint(new GradientPaint(1, 16, Color.black, 32,
                                    16, Color.gray));
                    g2d.fillPolygon(new int[] {
                            12,
                            20,
                            (int) (20 + 6 * Math.cos(angle)),
                            (int) (12 + 6 * Math.cos(angle)) }, new int[] {
                            20,
                            20,
                            (int) (12 + 3 * Math.sin(angle)),
                            (int) (12 + 3 * Math.sin(angle)) }, 4);
                }
            } finally {
                g.dispose();
            }
        }

        // Signed speeds from the last drag: negative x is left (west), negative y is up (north),
        // and zero on an axis inside the dead zone or after a release.
        int xMovement, yMovement;

        {
            // One adapter serves as motion listener for drags and as mouse listener for the
            // release.
            MouseAdapter ma = new MouseAdapter() {
                @Override
                public void mouseDragged(final MouseEvent me) {
                    // Each axis is scaled by the default speed over the component size, with
                    // integer division. Speed 8, width 100, x 90 gives an offset of 40 and
                    // 8*40/100 = 3. An offset under 5 pixels is forced to 0, and small offsets at
                    // low speed truncate to 0 as well: speed 1 with offset 40 gives 0.
                    final int storedSpeed = getDefaultSpeed();

                    xMovement = Math.abs(me.getX() - getWidth() / 2) < 5 ? 0
                            : storedSpeed
                                    * (me.getX() - getWidth() / 2)
                                    / getWidth();
                    yMovement = Math.abs(me.getY() - getHeight() / 2) < 5 ? 0
                            : storedSpeed
                                    * (me.getY() - getHeight() / 2)
                                    / getHeight();

                    // Computed before the commands are sent and used below to choose between
                    // repaint and stop.
                    final boolean noMovement = (xMovement == 0 && yMovement == 0);

                    // When both axes are non-zero, successive drag events alternate between a pan
                    // command and a tilt command because xsTurn flips every time; when one axis is
                    // zero the other axis is sent on every event.
                    if ((xsTurn) || (yMovement == 0)) {
                        if (xMovement < 0) {
                            // The negated value is passed because the direction method carries the
                            // sign; Math.max keeps the speed at least 1.
                            moveWest(Math.max(1, -xMovement));
                        }

                        if (xMovement > 0) {
                            moveEast(Math.max(1, xMovement));
                        }
                    }

                    if ((!xsTurn) || (xMovement == 0)) {
                        if (yMovement < 0) {
                            // Negative y is above the centre, so it maps to north; positive y maps
                            // to south below.
                            moveNorth(Math.max(1, -yMovement));
                        }

                        if (yMovement > 0) {
                            moveSouth(Math.max(1, yMovement));
                        }
                    }

                    // Flips on every event, even when no command was sent.
                    xsTurn = !xsTurn;

                    // A non-zero drag repaints the pointer; returning to the dead zone stops only
                    // if a move was running, so repeated centre drags send a single stop.
                    if (!noMovement) {
                        repaint();
                    } else {
                        if (moving) {
                            allStop();

                            repaint();

                            moving = false;
                        }
                    }
                }

                // Starts true, so the first diagonal drag event sends the pan command.
                boolean xsTurn = true;

                @Override
                public void mouseReleased(final MouseEvent me) {
                    // A release stops and resets only when something is running or pending, then
                    // repaints so the idle square shows; a plain click with no drag sends nothing.
                    if (moving || xMovement != 0 || yMovement != 0) {
                        allStop();

                        moving = false;

                        xMovement = 0;
                        yMovement = 0;

                        repaint();
                    }
                }
            };

            addMouseMotionListener(ma);
            addMouseListener(ma);
        }

        // Shared by paintComponent and both listeners, all of which clear it right after sending
        // allStop.
        boolean moving;
    };

    /**
     * Constructs a panel containing pan and tilt buttons and speed slider.
     */
    public JPanAndTiltButtons() {
        // All child components, the slider and the button array exist once this returns.
        initialise();
    }

    /**
     * Enables or disables the buttons and slider within this component.
     * 
     * @param enabled whether the buttons and slider should be enabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Disabled buttons still deliver presses to their handlers, which check isEnabled
        // themselves.
        super.setEnabled(enabled);
        for (JButton button : buttons) {
            button.setEnabled(enabled);
        }

        speedSlider.setEnabled(enabled);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDefaultSpeed(final int newSpeed) {
        // Stores the speed first, then moves the slider. The slider's change event calls back here
        // with the same value; the second setValue changes nothing, so no further event fires and
        // the round ends.
        support.setDefaultSpeed(newSpeed);

        speedSlider.setValue(newSpeed);
    }

    /**
     * {@inheritDoc}
     * 
     * @return The default speed to use.
     */
    @Override
    public int getDefaultSpeed() {
        // The speed used by the direction methods without a speed argument and by the joystick
        // scaling.
        return support.getDefaultSpeed();
    }

    @Override
    public void moveNorth() {
        // Each move, zoom, focus, iris, patrol, preset and command call from here on passes
        // straight to the support, with no check of enabled state or visibility.
        support.moveNorth();
    }

    @Override
    public void moveNorth(int speed) {
        support.moveNorth(speed);
    }

    @Override
    public void moveNorthEast() {
        support.moveNorthEast();
    }

    @Override
    public void moveNorthEast(int speed) {
        support.moveNorthEast(speed);
    }

    @Override
    public void moveEast() {
        support.moveEast();
    }

    @Override
    public void moveEast(int speed) {
        support.moveEast(speed);
    }

    @Override
    public void moveSouthEast() {
        support.moveSouthEast();
    }

    @Override
    public void moveSouthEast(int speed) {
        support.moveSouthEast(speed);
    }

    @Override
    public void moveSouth() {
        support.moveSouth();
    }

    @Override
    public void moveSouth(int speed) {
        support.moveSouth(speed);
    }

    @Override
    public void moveSouthWest() {
        support.moveSouthWest();
    }

    @Override
    public void moveSouthWest(int speed) {
        support.moveSouthWest(speed);
    }

    @Override
    public void moveWest() {
        support.moveWest();
    }

    @Override
    public void moveWest(int speed) {
        support.moveWest(speed);
    }

    @Override
    public void moveNorthWest() {
        support.moveNorthWest();
    }

    @Override
    public void moveNorthWest(int speed) {
        support.moveNorthWest(speed);
    }

    @Override
    public void allStop() {
        support.allStop();
    }

    @Override
    public void startZoomIn(int speed) {
        support.startZoomIn(speed);
    }

    @Override
    public void startZoomIn() {
        support.startZoomIn();
    }

    @Override
    public void stopZoomIn() {
        support.stopZoomIn();
    }

    @Override
    public void startZoomOut(int speed) {
        support.startZoomOut(speed);
    }

    @Override
    public void startZoomOut() {
        support.startZoomOut();
    }

    @Override
    public void stopZoomOut() {
        support.stopZoomOut();
    }

    @Override
    public void startFocusIn() {
        support.startFocusIn();
    }

    @Override
    public void stopFocusIn() {
        support.stopFocusIn();
    }

    @Override
    public void startFocusOut() {
        support.startFocusOut();
    }

    @Override
    public void stopFocusOut() {
        support.stopFocusOut();
    }

    @Override
    public void startIrisOpen() {
        support.startIrisOpen();
    }

    @Override
    public void stopIrisOpen() {
        support.stopIrisOpen();
    }

    @Override
    public void startIrisClose() {
        support.startIrisClose();
    }

    @Override
    public void stopIrisClose() {
        support.stopIrisClose();
    }

    @Override
    public void startPatrol() {
        support.startPatrol();
    }

    @Override
    public void stopPatrol() {
        support.stopPatrol();
    }

    @Override
    public void startAutoPan() {
        support.startAutoPan();
    }

    @Override
    public void stopAutoPan() {
        support.stopAutoPan();
    }

    @Override
    public void setPreset(int preset) {
        support.setPreset(preset);
    }

    @Override
    public void gotoPreset(int preset) {
        support.gotoPreset(preset);
    }

    @Override
    public void clearPreset(int preset) {
        support.clearPreset(preset);
    }

    @Override
    public void sendCommand(String command) {
        support.sendCommand(command);
    }

    @Override
    public void setTelemetryPort(int newPort) {
        support.setTelemetryPort(newPort);
    }

    @Override
    public int getTelemetryPort() {
        return support.getTelemetryPort();
    }

    @Override
    public void setControlSet(ControlSet newCS) {
        support.setControlSet(newCS);
    }

    @Override
    public ControlSet getControlSet() {
        return support.getControlSet();
    }

    /**
     * Returns the same instance every delegating method uses, so changes made through it are seen
     * by this panel.
     */
    public TelemetryControlSupport getTelemetryControlSupport() {
        return support;
    }

    @Override
    public void onCameraChange(final Camera camera) {
        // A null camera counts as having no telemetry.
        cameraHasTelemetry = camera != null && camera.isTelemetryEnabled();

        autohide();
    }

    @Override
    public void onStateChange(final State state) {
        // Any state other than LIVE clears the flag.
        liveState = state.equals(State.LIVE);

        autohide();
    }

    @Override
    public void setAutoHidePolicy(final int newPolicy) {
        // Re-applies visibility at once, so a new policy takes effect without waiting for the next
        // camera or state event.
        support.setAutoHidePolicy(newPolicy);

        autohide();
    }

    @Override
    public int getAutoHidePolicy() {
        return support.getAutoHidePolicy();
    }

    /* Policies 1 to 3 show this component depending on the camera, the state, or both. */
    private void autohide() {
        // Any other policy leaves visibility as it is. Both flags start false, so a first call
        // under policies 1 to 3 hides the panel unless a notification has already set the needed
        // flag.
        switch (getAutoHidePolicy()) {
        case 1:
            setVisible(cameraHasTelemetry);
            break;

        case 2:
            setVisible(liveState);
            break;

        case 3:
            setVisible(liveState && cameraHasTelemetry);
            break;

        default:
            break;
        }
    }

    private void initialise() {
        // The slider is created before the buttons, so both fields are set before anything reads
        // them.
        speedSlider = createSpeedSlider();

        setLayout(new BorderLayout());

        JPanel south = new JPanel(new BorderLayout());
        // The plus label sits at the top because a vertical slider puts its maximum at the top.
        south.add(new JLabel("+", JLabel.CENTER), BorderLayout.NORTH);
        south.add(speedSlider, BorderLayout.CENTER);
        south.add(new JLabel("-", JLabel.CENTER), BorderLayout.SOUTH);

        add(south, BorderLayout.EAST);

        add(createButtons(), BorderLayout.CENTER);
    }

    private JSlider createSpeedSlider() {
        // Range 0 to 15, starting at 1. The change listener is added after construction, so this
        // starting value never reaches the support's default speed.
        JSlider jSlider = new JSlider(JSlider.VERTICAL, 0, 15, 1);
        jSlider.setPaintLabels(true);

        jSlider.setMinorTickSpacing(1);
        // Snapping to ticks one apart keeps a mouse drag on whole-number speeds.
        jSlider.setSnapToTicks(true);

        // Forwards only settled values to setDefaultSpeed.
        jSlider.addChangeListener(new SpeedSliderHandler());
        jSlider.setToolTipText(SET_SPEED);
        
        jSlider.addMouseWheelListener(new MouseWheelListener() {
          @Override
          public void mouseWheelMoved(MouseWheelEvent e) {
            // Wheel rotation is negative when rolled away from the user, so subtracting raises the
            // speed. Value 5 with rotation -1 gives 6, and a value of 15 with rotation -2 would
            // give 17, which is clamped to 15. The setValue fires a non-adjusting change, which
            // reaches setDefaultSpeed.
            int newSpeed = jSlider.getValue() - e.getWheelRotation() ;
            if (newSpeed > jSlider.getMaximum()) {
              newSpeed = jSlider.getMaximum() ;
            }
            else if (newSpeed < jSlider.getMinimum()) {
              newSpeed = jSlider.getMinimum() ;
            }
            
            jSlider.setValue(newSpeed);
          }
        });

        return jSlider;
    }

    private JPanel createButtons() {
        // GridLayout fills row by row, so the add order below fixes the layout: NW, N, NE on top;
        // W, joystick, E in the middle; SW, S, SE at the bottom.
        JPanel jPanel = new JPanel(new GridLayout(3, 3));

        JButton temp;

        temp = new JButton(new NorthWestIcon());
        temp.addMouseListener(new NorthWestHandler());
        temp.setToolTipText(NORTH_WEST);
        // Buttons do not take keyboard focus when clicked.
        temp.setFocusable(false);
        jPanel.add(temp);

        temp = new JButton(new NorthIcon());
        temp.addMouseListener(new NorthHandler());
        temp.setToolTipText(NORTH);
        temp.setFocusable(false);
        jPanel.add(temp);

        temp = new JButton(new NorthEastIcon());
        temp.addMouseListener(new NorthEastHandler());
        temp.setToolTipText(NORTH_EAST);
        temp.setFocusable(false);
        jPanel.add(temp);

        temp = new JButton(new WestIcon());
        temp.addMouseListener(new WestHandler());
        temp.setToolTipText(WEST);
        temp.setFocusable(false);
        jPanel.add(temp);

        // The joystick takes the centre cell, index 4 in the panel.
        jPanel.add(joystick);

        temp = new JButton(new EastIcon());
        temp.addMouseListener(new EastHandler());
        temp.setToolTipText(EAST);
        temp.setFocusable(false);
        jPanel.add(temp);

        temp = new JButton(new SouthWestIcon());
        temp.addMouseListener(new SouthWestHandler());
        temp.setToolTipText(SOUTH_WEST);
        temp.setFocusable(false);
        jPanel.add(temp);

        temp = new JButton(new SouthIcon());
        temp.addMouseListener(new SouthHandler());
        temp.setToolTipText(SOUTH);
        temp.setFocusable(false);
        jPanel.add(temp);

        temp = new JButton(new SouthEastIcon());
        temp.addMouseListener(new SouthEastHandler());
        temp.setToolTipText(SOUTH_EAST);
        temp.setFocusable(false);
        jPanel.add(temp);

        /*
         * We keep reference to the direction buttons here for later enablement
         * purposes.
         */

        buttons = new JButton[8];

        // Indices follow the add order above, skipping index 4, the joystick label, and are picked
        // so the array runs clockwise from north.
        buttons[0] = (JButton) jPanel.getComponent(1);
        buttons[1] = (JButton) jPanel.getComponent(2);
        buttons[2] = (JButton) jPanel.getComponent(5);
        buttons[3] = (JButton) jPanel.getComponent(8);
        buttons[4] = (JButton) jPanel.getComponent(7);
        buttons[5] = (JButton) jPanel.getComponent(6);
        buttons[6] = (JButton) jPanel.getComponent(3);
        buttons[7] = (JButton) jPanel.getComponent(0);

        return jPanel;
    }

    /**
     * Exposes the live slider; changes made to it go through the same listeners as user input.
     */
    public final JSlider getSpeedSlider() {
        return speedSlider;
    }

    private final class SpeedSliderHandler implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent ce) {
            // While the knob is being dragged the value is adjusting and is ignored, so only the
            // released value is sent.
            if (!speedSlider.getValueIsAdjusting()) {
                setDefaultSpeed(speedSlider.getValue());
            }
        }
    }

    /**
     * Holding the button moves north at the default speed. A press on a disabled button starts
     * nothing, but every release sends allStop, even if the button was disabled while held.
     */
    private final class NorthHandler extends MouseAdapter {
        @Override
        public void mousePressed(final MouseEvent ev) {
            if (!ev.getComponent().isEnabled()) return;
            moveNorth();
        }

        @Override
        public void mouseReleased(final MouseEvent ev) {
            allStop();
        }
    }

    /**
     * Same press and release pattern as NorthHandler, for the north-east diagonal.
     */
    private final class NorthEastHandler extends MouseAdapter {
        @Override
        public void mousePressed(final MouseEvent ev) {
            if (!ev.getComponent().isEnabled()) return;
            moveNorthEast();
        }

        @Override
        public void mouseReleased(final MouseEvent ev) {
            allStop();
        }
    }

    /**
     * Pans east while held; the release always stops.
     */
    private final class EastHandler extends MouseAdapter {
        @Override
        public void mousePressed(final MouseEvent ev) {
            if (!ev.getComponent().isEnabled()) return;
            moveEast();
        }

        @Override
        public void mouseReleased(final MouseEvent ev) {
            allStop();
        }
    }

    private final class SouthEastHandler extends MouseAdapter {
        @Override
        public void mousePressed(final MouseEvent ev) {
            if (!ev.getComponent().isEnabled()) return;
            moveSouthEast();
        }

        @Override
        public void mouseReleased(final MouseEvent ev) {
            allStop();
        }
    }

    /**
     * Tilts south while held; the release always stops.
     */
    private final class SouthHandler extends MouseAdapter {
        @Override
        public void mousePressed(final MouseEvent ev) {
            if (!ev.getComponent().isEnabled()) return;
            moveSouth();
        }

        @Override
        public void mouseReleased(final MouseEvent ev) {
            allStop();
        }
    }

    private final class SouthWestHandler extends MouseAdapter {
        @Override
        public void mousePressed(final MouseEvent ev) {
            if (!ev.getComponent().isEnabled()) return;
            moveSouthWest();
        }

        @Override
        public void mouseReleased(final MouseEvent ev) {
            allStop();
        }
    }

    /**
     * Pans west while held; the release always stops.
     */
    private final class WestHandler extends MouseAdapter {
        @Override
        public void mousePressed(final MouseEvent ev) {
            if (!ev.getComponent().isEnabled()) return;
            moveWest();
        }

        @Override
        public void mouseReleased(final MouseEvent ev) {
            allStop();
        }
    }

    /**
     * Same press and release pattern as NorthHandler, for the north-west diagonal.
     */
    private final class NorthWestHandler extends MouseAdapter {
        @Override
        public void mousePressed(final MouseEvent ev) {
            if (!ev.getComponent().isEnabled()) return;
            moveNorthWest();
        }

        @Override
        public void mouseReleased(final MouseEvent ev) {
            allStop();
        }
    }

    /**
     * Up arrow in a 12 by 12 box: a triangle head from y 0 to y 5 over a 6-wide shaft down to y
     * 10. Every point is offset by the paint position x, y.
     */
    private final static class NorthIcon implements Icon {
        private final static int width = 12;

        private final static int height = 12;

        @Override
        public int getIconHeight() {
            return height;
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public void paintIcon(final Component c, final Graphics g,
                final int x, final int y) {
            final Graphics2D g2d = (Graphics2D) g;

            final Polygon arrow = new Polygon();

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            // The button's foreground colour when enabled and a darker background when disabled,
            // so the arrow greys out with its button.
            if (c.isEnabled()) {
                g2d.setColor(c.getForeground());
            } else {
                g2d.setColor(c.getBackground().darker());
            }

            arrow.addPoint(x + 6, y);
            arrow.addPoint(x + 12, y + 5);
            arrow.addPoint(x + 9, y + 5);
            arrow.addPoint(x + 9, y + 10);
            arrow.addPoint(x + 3, y + 10);
            arrow.addPoint(x + 3, y + 5);
            arrow.addPoint(x, y + 5);

            g2d.fillPolygon(arrow);
        }
    }

    /**
     * North-east arrow in a 10 by 10 box, head in the top-right corner, shaft running to the lower
     * left.
     */
    private final static class NorthEastIcon implements Icon {
        private final static int width = 10;

        private final static int height = 10;

        @Override
        public int getIconHeight() {
            return height;
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public void paintIcon(final Component c, final Graphics g,
                final int x, final int y) {
            final Graphics2D g2d = (Graphics2D) g;

            final Polygon arrow = new Polygon();

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            if (c.isEnabled()) {
                g2d.setColor(c.getForeground());
            } else {
                g2d.setColor(c.getBackground().darker());
            }

            // The first two points and the last point form the head along the top and right edges;
            // the rest outline the shaft.
            arrow.addPoint(x + 10, y + 0);
            arrow.addPoint(x + 10, y + 8);
            arrow.addPoint(x + 8, y + 6);
            arrow.addPoint(x + 4, y + 10);
            arrow.addPoint(x + 0, y + 6);
            arrow.addPoint(x + 4, y + 2);
            arrow.addPoint(x + 2, y + 0);

            g2d.fillPolygon(arrow);
        }
    }

    /**
     * Right arrow in a 12 by 12 box: head from x 6 to x 12, shaft from x 0 to x 6 between y 3 and
     * y 9.
     */
    private final static class EastIcon implements Icon {
        private final static int width = 12;

        private final static int height = 12;

        @Override
        public int getIconHeight() {
            return height;
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public void paintIcon(final Component c, final Graphics g,
                final int x, final int y) {
            final Graphics2D g2d = (Graphics2D) g;

            final Polygon arrow = new Polygon();

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            if (c.isEnabled()) {
                g2d.setColor(c.getForeground());
            } else {
                g2d.setColor(c.getBackground().darker());
            }

            arrow.addPoint(x + 12, y + 6);
            arrow.addPoint(x + 6, y + 12);
            arrow.addPoint(x + 6, y + 9);
            arrow.addPoint(x + 0, y + 9);
            arrow.addPoint(x + 0, y + 3);
            arrow.addPoint(x + 6, y + 3);
            arrow.addPoint(x + 6, y + 0);

            g2d.fillPolygon(arrow);
        }
    }

    /**
     * South-east arrow in a 10 by 10 box, head in the bottom-right corner.
     */
    private final static class SouthEastIcon implements Icon {
        private final static int width = 10;

        private final static int height = 10;

        @Override
        public int getIconHeight() {
            return height;
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public void paintIcon(final Component c, final Graphics g,
                final int x, final int y) {
            final Graphics2D g2d = (Graphics2D) g;

            final Polygon arrow = new Polygon();

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            if (c.isEnabled()) {
                g2d.setColor(c.getForeground());
            } else {
                g2d.setColor(c.getBackground().darker());
            }

            arrow.addPoint(x + 10, y + 10);
            arrow.addPoint(x + 2, y + 10);
            arrow.addPoint(x + 4, y + 8);
            arrow.addPoint(x + 0, y + 4);
            arrow.addPoint(x + 4, y + 0);
            arrow.addPoint(x + 8, y + 4);
            arrow.addPoint(x + 10, y + 2);

            g2d.fillPolygon(arrow);
        }
    }

    /**
     * Down arrow in a 12 by 12 box, the north shape flipped vertically: shaft from y 2 to y 7,
     * head from y 7 to y 12.
     */
    private final static class SouthIcon implements Icon {
        private final static int width = 12;

        private final static int height = 12;

        @Override
        public int getIconHeight() {
            return height;
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public void paintIcon(final Component c, final Graphics g,
                final int x, final int y) {
            final Graphics2D g2d = (Graphics2D) g;

            final Polygon arrow = new Polygon();

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            if (c.isEnabled()) {
                g2d.setColor(c.getForeground());
            } else {
                g2d.setColor(c.getBackground().darker());
            }

            arrow.addPoint(x + 6, y + 12);
            arrow.addPoint(x + 12, y + 7);
            arrow.addPoint(x + 9, y + 7);
            arrow.addPoint(x + 9, y + 2);
            arrow.addPoint(x + 3, y + 2);
            arrow.addPoint(x + 3, y + 7);
            arrow.addPoint(x + 0, y + 7);

            g2d.fillPolygon(arrow);
        }
    }

    /**
     * South-west arrow in a 10 by 10 box, head in the bottom-left corner.
     */
    private final static class SouthWestIcon implements Icon {
        private final static int width = 10;

        private final static int height = 10;

        @Override
        public int getIconHeight() {
            return height;
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public void paintIcon(final Component c, final Graphics g,
                final int x, final int y) {
            final Graphics2D g2d = (Graphics2D) g;

            final Polygon arrow = new Polygon();

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            if (c.isEnabled()) {
                g2d.setColor(c.getForeground());
            } else {
                g2d.setColor(c.getBackground().darker());
            }

            arrow.addPoint(x + 0, y + 10);
            arrow.addPoint(x + 0, y + 2);
            arrow.addPoint(x + 2, y + 4);
            arrow.addPoint(x + 6, y + 0);
            arrow.addPoint(x + 10, y + 4);
            arrow.addPoint(x + 6, y + 8);
            arrow.addPoint(x + 8, y + 10);

            g2d.fillPolygon(arrow);
        }
    }

    /**
     * Left arrow in a 12 by 12 box, the east shape flipped horizontally.
     */
    private final static class WestIcon implements Icon {
        private final static int width = 12;

        private final static int height = 12;

        @Override
        public int getIconHeight() {
            return height;
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public void paintIcon(final Component c, final Graphics g,
                final int x, final int y) {
            final Graphics2D g2d = (Graphics2D) g;

            final Polygon arrow = new Polygon();

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            if (c.isEnabled()) {
                g2d.setColor(c.getForeground());
            } else {
                g2d.setColor(c.getBackground().darker());
            }

            arrow.addPoint(x + 0, y + 6);
            arrow.addPoint(x + 6, y + 12);
            arrow.addPoint(x + 6, y + 9);
            arrow.addPoint(x + 12, y + 9);
            arrow.addPoint(x + 12, y + 3);
            arrow.addPoint(x + 6, y + 3);
            arrow.addPoint(x + 6, y + 0);

            g2d.fillPolygon(arrow);
        }
    }

    /**
     * North-west arrow in a 10 by 10 box, head in the top-left corner, shaft running to the lower
     * right.
     */
    private final static class NorthWestIcon implements Icon {
        private final static int width = 10;

        private final static int height = 10;

        @Override
        public int getIconHeight() {
            return height;
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public void paintIcon(final Component c, final Graphics g,
                final int x, final int y) {
            final Graphics2D g2d = (Graphics2D) g;

            final Polygon arrow = new Polygon();

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            if (c.isEnabled()) {
                g2d.setColor(c.getForeground());
            } else {
                g2d.setColor(c.getBackground().darker());
            }

            arrow.addPoint(x + 0, y + 0);
            arrow.addPoint(x + 0, y + 8);
            arrow.addPoint(x + 2, y + 6);
            arrow.addPoint(x + 6, y + 10);
            arrow.addPoint(x + 10, y + 6);
            arrow.addPoint(x + 6, y + 2);
            arrow.addPoint(x + 8, y + 0);

            g2d.fillPolygon(arrow);
        }
    }
}
