package uk.org.minerio.swing;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.TelemetryControl;
import uk.org.minerio.control.TelemetryControlSupport;

/**
 * <p>
 * A bank of telemetry buttons for controlling an IP camera. 
 * </p>
 * 
 * <p>
 * All of the buttons except <i>autopan</i>, <i>patrol</i>, <i>lights</i>
 * and <i>aux4</i> are momentary in action. Those four are toggle buttons.
 * </p>
 * 
 * <p>
 * Several downsize arrangements of the buttons are provided.
 * </p>
 */
public class JAuxTelemetryButtons extends JPanel implements TelemetryControl,
        ActionListener {

    /** Arrange the buttons in six rows each containing two columns */
    public static final int SIX_ROWS_OF_TWO    = 0;

    /** Arrange the buttons in four rows each containing three columns */
    public static final int FOUR_ROWS_OF_THREE = 1;

    /** Arrange the buttons in three rows each containing four columns */
    public static final int THREE_ROWS_OF_FOUR = 2;

    /** Arrange the buttons in two rows each containing six columns */
    public static final int TWO_ROWS_OF_SIX    = 3;

    public JAuxTelemetryButtons() {

        // Buttons are added to the panel before listeners are attached; the order does not matter
        // because arrangeButtons only adds components and sets the layout.
        arrangeButtons();
        // add attributes to the buttons.
        zoomIn.addMouseListener(mouseHandler);
        zoomIn.setToolTipText(ZOOM_IN);
        zoomOut.addMouseListener(mouseHandler);
        zoomOut.setToolTipText(ZOOM_OUT);
        focusNear.addMouseListener(mouseHandler);
        focusNear.setToolTipText(FOCUS_NEAR);
        focusFar.addMouseListener(mouseHandler);
        focusFar.setToolTipText(FOCUS_FAR);
        irisOpen.addMouseListener(mouseHandler);
        irisOpen.setToolTipText(IRIS_OPEN);
        irisClose.addMouseListener(mouseHandler);
        irisClose.setToolTipText(IRIS_CLOSE);
        wash.addMouseListener(mouseHandler);
        wash.setToolTipText(WASH);
        wipe.addMouseListener(mouseHandler);
        wipe.setToolTipText(WIPE);
        // Toggle buttons report through actionPerformed instead, which reads the selected state
        // after the click, so one click starts an operation and the next click stops it.
        lights.addActionListener(this);
        lights.setToolTipText(LIGHTS);
        // The aux4 button is the only toggle given no tooltip; its icon text is its only label.
        aux4.addActionListener(this);
        patrol.addActionListener(this);
        patrol.setToolTipText(PATROL);
        autopan.addActionListener(this);
        autopan.setToolTipText(AUTOPAN);
    } // constructor

    /**
     * Change the arrangement of the buttons.
     * 
     * @param arrangement The arrangement 
     * (one of {@link #SIX_ROWS_OF_TWO}, {@link #FOUR_ROWS_OF_THREE},
     * {@link #THREE_ROWS_OF_FOUR}, {@link #TWO_ROWS_OF_SIX}).
     */
    public void setButtonArrangement(int arrangement) {
        buttonArrangement = arrangement;
        arrangeButtons();
    } // setButtonArrangement

    /**
     * Get the arrangement of the buttons.
     * 
     * @return  The arrangement of the buttons
     * (one of {@link #SIX_ROWS_OF_TWO}, {@link #FOUR_ROWS_OF_THREE},
     * {@link #THREE_ROWS_OF_FOUR}, {@link #TWO_ROWS_OF_SIX}).
     */
    public int getButtonArrangement() {
        return buttonArrangement;
    }

    /* 
     * Respond to ActionEvent.<p>
     * Called by the toggle buttons when they are activated.
     */
    public void actionPerformed(ActionEvent e) {

        // The cast holds only because actionPerformed is registered on the four toggle buttons
        // alone; adding this listener to a plain JButton would throw ClassCastException here.
        JToggleButton tb = (JToggleButton)e.getSource();

        if (tb == lights) {
            // The lights button drives auxiliary output 3, as wash and wipe drive outputs 1 and 2
            // in MouseHandler.
            if (tb.isSelected()) startAux3();
            else stopAux3();
        } else if (tb == aux4) {
            if (tb.isSelected()) startAux4();
            else stopAux4();
        } else if (tb == patrol) {
            if (tb.isSelected()) startPatrol();
            else stopPatrol();
        } else if (tb == autopan) {
            if (tb.isSelected()) startAutoPan();
            else stopAutoPan();
        }
    } // actionPerformed

    /** @see TelemetryControl#setDefaultSpeed(int) */
    public void setDefaultSpeed(int speed) {
        support.setDefaultSpeed(speed);
    }

    /** @see TelemetryControl#getDefaultSpeed() */
    public int getDefaultSpeed() {
        return support.getDefaultSpeed();
    }

    /** @see TelemetryControl#moveNorth() */
    public void moveNorth() {
        support.moveNorth();
    }
    
    /** @see TelemetryControl#moveNorth(int) */
    public void moveNorth(int speed) {
        support.moveNorth(speed);
    }

    /** @see TelemetryControl#moveNorthEast() */
    public void moveNorthEast() {
        support.moveNorthEast();
    }
    
    /** @see TelemetryControl#moveNorthEast(int) */
    public void moveNorthEast(int speed) {
        support.moveNorthEast(speed);
    }

    /** @see TelemetryControl#moveEast() */
    public void moveEast() {
        support.moveEast();
    }
    
    /** @see TelemetryControl#moveEast(int) */
    public void moveEast(int speed) {
        support.moveEast(speed);
    }

    /** @see TelemetryControl#moveSouthEast() */
    public void moveSouthEast() {
        support.moveSouthEast();
    }
    
    /** @see TelemetryControl#moveSouthEast(int) */
    public void moveSouthEast(int speed) {
        support.moveSouthEast(speed);
    }

    /** @see TelemetryControl#moveSouth() */
    public void moveSouth() {
        support.moveSouth();
    }
    
    /** @see TelemetryControl#moveSouth(int) */
    public void moveSouth(int speed) {
        support.moveSouth(speed);
    }

    /** @see TelemetryControl#moveSouthWest() */
    public void moveSouthWest() {
        support.moveSouthWest();
    }
    
    /** @see TelemetryControl#moveSouthWest(int)  */
    public void moveSouthWest(int speed) {
        support.moveSouthWest(speed);
    }

    /** @see TelemetryControl#moveWest() */
    public void moveWest() {
        support.moveWest();
    }
    
    /** @see TelemetryControl#moveWest(int) */
    public void moveWest(int speed) {
        support.moveWest(speed);
    }

    /** @see TelemetryControl#moveNorthWest() */
    public void moveNorthWest() {
        support.moveNorthWest();
    }
    
    /** @see TelemetryControl#moveNorthWest(int) */
    public void moveNorthWest(int speed) {
        support.moveNorthWest(speed);
    }
    
    /** @see TelemetryControl#allStop() */
    public void allStop() {
        support.allStop();
    }

    /** @see TelemetryControl#startZoomIn(int) */
    public void startZoomIn(int speed) {
        support.startZoomIn(speed);
    }

    /** @see TelemetryControl#startZoomOut(int) */
    public void startZoomOut(int speed) {
        support.startZoomOut(speed);
    }

    /** @see TelemetryControl#startZoomIn() */
    public void startZoomIn() {
        support.startZoomIn();
    }

    /** @see TelemetryControl#stopZoomIn() */
    public void stopZoomIn() {
        support.stopZoomIn();
    }

    /** @see TelemetryControl#startZoomOut() */
    public void startZoomOut() {
        support.startZoomOut();
    }

    /** @see TelemetryControl#stopZoomOut() */
    public void stopZoomOut() {
        support.stopZoomOut();
    }

    /** @see TelemetryControl#startFocusIn() */
    public void startFocusIn() {
        support.startFocusIn();
    }

    /** @see TelemetryControl#stopFocusIn() */
    public void stopFocusIn() {
        support.stopFocusIn();
    }

    /** @see TelemetryControl#startFocusOut() */
    public void startFocusOut() {
        support.startFocusOut();
    }

    /** @see TelemetryControl#stopFocusOut() */
    public void stopFocusOut() {
        support.stopFocusOut();
    }

    /** @see TelemetryControl#startIrisOpen() */
    public void startIrisOpen() {
        support.startIrisOpen();
    }

    /** @see TelemetryControl#stopIrisOpen() */
    public void stopIrisOpen() {
        support.stopIrisOpen();
    }

    /** @see TelemetryControl#startIrisClose() */
    public void startIrisClose() {
        support.startIrisClose();
    }

    /** @see TelemetryControl#stopIrisClose() */
    public void stopIrisClose() {
        support.stopIrisClose();
    }

    /** @see TelemetryControl#startPatrol() */
    public void startPatrol() {
        support.startPatrol();
    }

    /** @see TelemetryControl#stopPatrol() */
    public void stopPatrol() {
        support.stopPatrol();
    }

    /** @see TelemetryControl#startAutoPan() */
    public void startAutoPan() {
        support.startAutoPan();
    }

    /** @see TelemetryControl#stopAutoPan() */
    public void stopAutoPan() {
        support.stopAutoPan();
    }

    /** @see TelemetryControl#setPreset(int) */
    public void setPreset(int preset) {
        support.setPreset(preset);
    }

    /** @see TelemetryControl#gotoPreset(int) */
    public void gotoPreset(int preset) {
        support.gotoPreset(preset);
    }

    /** @see TelemetryControl#clearPreset(int) */
    public void clearPreset(int preset) {
        support.clearPreset(preset);
    }

    /** @see TelemetryControl#sendCommand(String) */
    public void sendCommand(String command) {
        support.sendCommand(command);
    }

    /** @see TelemetryControl#startAux1() */
    public void startAux1() {
        support.startAux1();
    }

    /** @see TelemetryControl#stopAux1() */
    public void stopAux1() {
        support.stopAux1();
    }

    /** @see TelemetryControl#startAux2() */
    public void startAux2() {
        support.startAux2();
    }

    /** @see TelemetryControl#stopAux2() */
    public void stopAux2() {
        support.stopAux2();
    }

    /** @see TelemetryControl#startAux3() */
    public void startAux3() {
        support.startAux3();
    }

    /** @see TelemetryControl#stopAux3() */
    public void stopAux3() {
        support.stopAux3();
    }

    /** @see TelemetryControl#startAux4() */
    public void startAux4() {
        support.startAux4();
    }

    /** @see TelemetryControl#stopAux4() */
    public void stopAux4() {
        support.stopAux4();
    }

    /** @see TelemetryControl#setTelemetryPort(int) */
    public void setTelemetryPort(int newPort) {
        support.setTelemetryPort(newPort);
    }

    /** @see TelemetryControl#getTelemetryPort() */
    public int getTelemetryPort() {
        return support.getTelemetryPort();
    }
    
    /** @see TelemetryControl#setControlSet(ControlSet) */
    public void setControlSet(ControlSet newCS) {
        support.setControlSet(newCS);
    }
    
    /** @see TelemetryControl#getControlSet() */
    public ControlSet getControlSet() {
        return support.getControlSet();
    }

    /** @see CameraListener#onCameraChange(Camera) */
    public void onCameraChange(Camera camera) {
        // A null camera counts as having no telemetry, so switching to no camera hides the panel
        // under policies 0 and 1.
        cameraHasTelemetry = (camera != null) && (camera.isTelemetryEnabled());
        autohide();
    }

    /** @see ViewerControlListener#onStateChange(String) */
    public void onStateChange(State state) {
        // Any state other than LIVE counts as not live; a null state throws NullPointerException
        // here.
        liveState = state.equals(State.LIVE);
        autohide();
    }

    /** @see TelemetryControl#setAutoHidePolicy(int) */
    public void setAutoHidePolicy(int policy) {
        support.setAutoHidePolicy(policy);
    }

    /** @see TelemetryControl#getAutoHidePolicy() */
    public int getAutoHidePolicy() {
        return support.getAutoHidePolicy();
    }    

    /* Test auto-hide criteria, and show or hide this panel */
    private void autohide() {

        // The policy number is read from support each time, so a policy change only takes effect
        // at the next camera or state change. Any value other than 0, 1 or 2 leaves visibility
        // unchanged.
        switch (getAutoHidePolicy()) {
        case 0: // hide in playback or without telemetry
            // Both flags start false, so under policy 0 the panel stays hidden until a live state
            // and a telemetry camera have both been reported.
            setVisible(liveState && cameraHasTelemetry);
            break;
        case 1: // hide without telemetry
            setVisible(cameraHasTelemetry);
            break;
        case 2: // hide in playback
            setVisible(liveState);
            break;
        }
    }

    /* Set whether this component is currently enabled (ie receives user input)
     * Also affects all components contained in this one.
     */ 
    public void setEnabled(boolean b) {
        // The children are read before the panel itself is changed; every child, including one
        // already disabled for another reason, is set to the same value b.
        Component [] children = getComponents();
        super.setEnabled(b);
        for (int i=0; i<children.length; ++i) {
            children[i].setEnabled(b);
        }
    } // setEnabled

    /** Arrangement of the buttons */
    private int buttonArrangement = SIX_ROWS_OF_TWO;

    /** Arrange the buttons appropriately in the panel */
    private void arrangeButtons() {

        // clear the panel and add the buttons to it
        removeAll();

        // Any unknown arrangement value falls through to six rows of two, although
        // getButtonArrangement still returns the unknown value as stored.
        switch (buttonArrangement) {
        case FOUR_ROWS_OF_THREE:
            makeFourRowsOfThree();
            break;
        case THREE_ROWS_OF_FOUR:
            makeThreeRowsOfFour();
            break;
        case TWO_ROWS_OF_SIX:
            makeTwoRowsOfSix();
            break;
        case SIX_ROWS_OF_TWO:
        default:
            makeSixRowsOfTwo();
            break;
        } // switch

        // doLayout only positions the children; the panel is not revalidated, so its preferred
        // size reported to a parent may keep the previous arrangement's shape until something else
        // revalidates.
        doLayout();
    } // arrangeButtons

    private void makeTwoRowsOfSix() {

        // Each arrangement adds all twelve buttons exactly once; GridLayout fills row by row, so
        // the add order gives the on-screen position.
        setLayout(new GridLayout(2,6));
        add(zoomIn); add(zoomOut); add(focusNear); add(focusFar);
        add(irisOpen); add(irisClose); add(wash); add(wipe);
        add(lights); add(aux4); add(patrol); add(autopan);
    }

    private void makeThreeRowsOfFour() {

        setLayout(new GridLayout(3,4));
        add(zoomIn); add(zoomOut); add(wash); add(wipe);
        add(focusNear); add(focusFar); add(lights); add(aux4);
        add(irisOpen); add(irisClose); add(patrol); add(autopan);
    }

    private void makeFourRowsOfThree() {

        setLayout(new GridLayout(4,3));
        add(zoomIn); add(focusNear); add(irisOpen);
        add(zoomOut); add(focusFar); add(irisClose);
        add(wash); add(wipe); add(patrol);
        add(lights); add(aux4); add(autopan);
    }

    private void makeSixRowsOfTwo() {   // the usual arrangement

        setLayout(new GridLayout(6,2));

        add(zoomIn); add(zoomOut);
        add(focusNear); add(focusFar);
        add(irisOpen); add(irisClose);
        add(wash); add(wipe);
        add(lights); add(aux4);
        add(patrol); add(autopan);
    }

    /** Mouse adapter handles `pressed' and `released' for the buttons */
    class MouseHandler extends MouseAdapter {

        /**
         * Events from a source that is none of the eight momentary buttons are ignored.
         */
        public void mousePressed(MouseEvent me) {
            if (!((Component)me.getSource()).isEnabled()) return;
            // The focusNear button maps to startFocusIn and focusFar to startFocusOut;
            // mouseReleased must keep the same pairing so each start has its matching stop.
            if (me.getSource()==zoomIn) {
                startZoomIn();
            } else if (me.getSource()==zoomOut) {
                startZoomOut();
            } else if (me.getSource()==focusNear) {
                startFocusIn();
            } else if (me.getSource()==focusFar) {
                startFocusOut();
            } else if (me.getSource()==irisOpen) {
                startIrisOpen();
            } else if (me.getSource()==irisClose) {
                startIrisClose();
            } else if (me.getSource()==wash) {
                // The wash button drives auxiliary output 1 and the wipe button output 2.
                startAux1();
            } else if (me.getSource()==wipe) {
                startAux2();
            }
        } // mousePressed

        /**
         * A release is delivered to the button that got the press even when the pointer has moved
         * off it, so dragging away still sends the stop.
         */
        public void mouseReleased(MouseEvent me) {
            if (me.getSource()==zoomIn) {
                stopZoomIn();
            } else if (me.getSource()==zoomOut) {
                stopZoomOut();
            } else if (me.getSource()==focusNear) {
                stopFocusIn();
            } else if (me.getSource()==focusFar) {
                stopFocusOut();
            } else if (me.getSource()==irisOpen) {
                stopIrisOpen();
            } else if (me.getSource()==irisClose) {
                stopIrisClose();
            } else if (me.getSource()==wash) {
                stopAux1();
            } else if (me.getSource()==wipe) {
                stopAux2();
            }
        } // mouseReleased
    } // MouseHandler

    /* Create the Zoom-in button */
    private JButton createZoomInButton() {
        JButton b = new JButton();
        b.setIcon(new ZoomInIcon(true));
        // The disabled icon is drawn in a darker shade of the component's foreground, not greyed
        // by the look and feel.
        b.setDisabledIcon(new ZoomInIcon(false));
        b.setEnabled(true);
        // Not focusable, so a click does not take keyboard focus from the rest of the viewer; the
        // same holds for every button made here.
        b.setFocusable(false);
        return b;
    } // createZoomInButton

    /** 
     * Icon for the `zoom-in' button.
     */
    private class ZoomInIcon implements javax.swing.Icon { 
        
        private int width = 16;
        private int height = 16; 
        private boolean enabled;
        
        /**
         * Constructor.
         * 
         * @param enabled  <code>true</code> if and only if the icon is intended
         * to paint a enabled button. 
         */
        ZoomInIcon(boolean enabled) {
            this.enabled = enabled;
        } // ZoomInIcon

        public int getIconHeight() {
            return height;
        } // getIconHeight

        public int getIconWidth() {
            return width;
        } // getIconWidth

        public void paintIcon(Component c, Graphics g, int x, int y) {

            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                    RenderingHints.VALUE_ANTIALIAS_ON);
            if (enabled) g2d.setColor(c.getForeground());
            else g2d.setColor(c.getForeground().darker());

            // sort out dimensions of particular elements
            int cWidth = width/2;
            int cHeight = height/2;
            int top = y + height/8;
            int left = x + width/4;
            int bottom = top + cHeight;
            int right = left + cWidth;
            int centreX = left + cWidth/2;
            int centreY = top + cHeight/2;

            g2d.setStroke(new BasicStroke(1.5f));
            g2d.drawOval(left, top, cWidth, cHeight);
            // The vertical stroke of the plus sign is the only thing that tells this icon apart
            // from the zoom-out icon.
            g2d.drawLine(centreX, top+2, centreX, bottom-2);
            g2d.drawLine(left+2, centreY, right-2, centreY);
            // The handle starts on the circle at 135 degrees, lower left in screen coordinates
            // since y grows downward: about 8 - 2 = 6 and 6 + 2 = 8, then runs 6 pixels further
            // down and to the left.
            double radius = (double)cWidth/2;
            int armX = centreX + (int)(radius*Math.cos(3*Math.PI/4));
            int armY = centreY + (int)(radius*Math.sin(3*Math.PI/4));

            int delta = 6;
            g2d.setStroke(new BasicStroke(3.0f));
            g2d.drawLine(armX-1, armY+1, armX-delta, armY+delta);

        } // paintIcon
    } // ZoomInIcon

    /* Create the Zoom-out button */
    private JButton createZoomOutButton() {
        JButton b = new JButton();
        b.setIcon(new ZoomOutIcon(true));
        b.setDisabledIcon(new ZoomOutIcon(false));
        b.setEnabled(true);
        b.setFocusable(false);
        return b;
    } // createZoomOutButton

    /** 
     * Icon for the `zoom-out' button.
     */
    private class ZoomOutIcon implements javax.swing.Icon { 
        
        private int width = 16;
        private int height = 16; 
        private boolean enabled;
        
        /**
         * Constructor.
         * 
         * @param enabled  <code>true</code> if and only if the icon is intended
         * to paint a enabled button. 
         */
        ZoomOutIcon(boolean enabled) {
            this.enabled = enabled;
        } // ZoomOutIcon

        public int getIconHeight() {
            return height;
        } // getIconHeight

        public int getIconWidth() {
            return width;
        } // getIconWidth

        public void paintIcon(Component c, Graphics g, int x, int y) {

            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                    RenderingHints.VALUE_ANTIALIAS_ON);
            if (enabled) g2d.setColor(c.getForeground());
            else g2d.setColor(c.getForeground().darker());

            // sort out dimensions of particular elements
            int cWidth = width/2;
            int cHeight = height/2;
            int top = y + height/8;
            int left = x + width/4;
            int bottom = top + cHeight;
            int right = left + cWidth;
            int centreX = left + cWidth/2;
            int centreY = top + cHeight/2;

            g2d.setStroke(new BasicStroke(1.5f));
            g2d.drawOval(left, top, cWidth, cHeight);
            g2d.drawLine(left+2, centreY, right-2, centreY);
            double radius = (double)cWidth/2;
            int armX = centreX + (int)(radius*Math.cos(3*Math.PI/4));
            int armY = centreY + (int)(radius*Math.sin(3*Math.PI/4));

            int delta = 6;
            g2d.setStroke(new BasicStroke(3.0f));
            g2d.drawLine(armX-1, armY+1, armX-delta, armY+delta);
        } // paintIcon
    } // ZoomOutIcon

    /* Create the Lights toggle button */
    private JToggleButton createLightsButton() {
        JToggleButton b = new JToggleButton();
        b.setIcon(new LightsIcon(true));
        b.setDisabledIcon(new LightsIcon(false));
        b.setEnabled(true);
        b.setFocusable(false);
        return b;
    } // createLightsButton

    /** 
     * Icon for the `lights' toggle button.
     */
    private class LightsIcon implements javax.swing.Icon { 
        
        private int width = 16;
        private int height = 16; 
        private boolean enabled;
        
        /**
         * Constructor.
         * 
         * @param enabled  <code>true</code> if and only if the icon is intended
         * to paint a enabled button. 
         */
        LightsIcon(boolean enabled) {
            this.enabled = enabled;
        } // LightsIcon

        public int getIconHeight() {
            return height;
        } // getIconHeight

        public int getIconWidth() {
            return width;
        } // getIconWidth

        public void paintIcon(Component c, Graphics g, int x, int y) {

            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                    RenderingHints.VALUE_ANTIALIAS_ON);
            if (enabled) g2d.setColor(c.getForeground());
            else g2d.setColor(c.getForeground().darker());

            // sort out dimensions of particular elements
            int cWidth = width/4;
            int aWidth = cWidth+1;
            int cHeight = 7*height/8;
            int top = y + height/16;
            int left = x + 3*width/8;
            int bottom = top + cHeight;
            int right = left + cWidth;

            g2d.setStroke(new BasicStroke(1.5f));
            g2d.drawLine(left, top, right, top);
            g2d.drawLine(left, top, left, bottom);
            g2d.drawLine(left, bottom, right, bottom);
            g2d.drawArc(right-1, top, aWidth, cHeight, -90, 180);
            // Four rays, 3 pixels apart, run 3 pixels leftward from the lamp's left edge.
            int delta = 4, vInc = 3;
            g2d.drawLine(left-1, top+vInc, left-delta, top+vInc);
            g2d.drawLine(left-1, top+2*vInc, left-delta, top+2*vInc);
            g2d.drawLine(left-1, top+3*vInc, left-delta, top+3*vInc);
            g2d.drawLine(left-1, top+4*vInc, left-delta, top+4*vInc);

        } // paintIcon
    } // LightsIcon

    /* Create the AUX #4 toggle button */
    private JToggleButton createAUX4Button() {

        JToggleButton b = new JToggleButton();
        b.setIcon(new AUX4Icon(true));
        b.setDisabledIcon(new AUX4Icon(false));
        b.setEnabled(true);
        b.setFocusable(false);
        return b;
    } // createAUX4Button

    /** 
     * Icon for the `AUX4' toggle button.
     */
    private class AUX4Icon implements javax.swing.Icon { 

        private int width = 16;
        private int height = 16; // size of the icon 
        private boolean enabled;

        /**
         * Constructor.
         * 
         * @param enabled  <code>true</code> if and only if the icon is intended
         * to paint a enabled button. 
         */
        AUX4Icon(boolean enabled) {
            this.enabled = enabled;
        } // AUX4Icon

        public int getIconHeight() {
            return height;
        } // getIconHeight

        public int getIconWidth() {
            return width;
        } // getIconWidth

        public void paintIcon(Component c, Graphics g, int x, int y) {

            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                    RenderingHints.VALUE_ANTIALIAS_ON);
            if (enabled) g2d.setColor(c.getForeground());
            else g2d.setColor(c.getForeground().darker());

            // The font is set on g, the same object as g2d, so the metrics below match the font in
            // use.
            Font f = new Font("Sans serif", Font.BOLD, 8);
            g.setFont(f);
            FontMetrics fm = g2d.getFontMetrics();

            // Let's work out the widths and heights of each of the words
            // and centre them on the icon.
            String auxStr = new String("AUX");
            String fourStr = new String("4");
            int auxStrWidth = fm.stringWidth(auxStr);
            int fourStrWidth = fm.stringWidth(fourStr);
            // Each string is centred across the 16 pixel width; the baselines are stacked one
            // ascent apart, so "4" sits one ascent below "AUX".
            int x1 = (width - auxStrWidth)/2; // 2 aux words
            int y1 = fm.getAscent();
            g2d.drawString(auxStr, x+x1, y+y1);
            x1 = (width - fourStrWidth)/2;      // number 4
            y1 += fm.getAscent();
            g2d.drawString(fourStr, x+x1, y+y1);
        } // paintIcon
    } // AUX4Icon


    /* Create the Focus-In button */
    private JButton createFocusNearButton() {
        JButton b = new JButton();
        b.setIcon(new FocusNearIcon(true));
        b.setDisabledIcon(new FocusNearIcon(false));
        b.setEnabled(true);
        b.setFocusable(false);
        return b;
    } // createFocusNearButton

    /** 
     * Icon for the `focus-in' button.
     */
    private class FocusNearIcon implements javax.swing.Icon {
        
        private int width = 16;
        private int height = 16; 
        private boolean enabled;
        
        /**
         * Constructor.
         * 
         * @param enabled  <code>true</code> if and only if the icon is intended
         * to paint a enabled button. 
         */
        FocusNearIcon(boolean enabled) {
            this.enabled = enabled;
        } // FocusNearIcon

        public int getIconHeight() {
            return height;
        } // getIconHeight

        public int getIconWidth() {
            return width;
        } // getIconWidth

        public void paintIcon(Component c, Graphics g, int x, int y) {

            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                    RenderingHints.VALUE_ANTIALIAS_ON);
            if (enabled) g2d.setColor(c.getForeground());
            else g2d.setColor(c.getForeground().darker());

            // sort out dimensions of particular elements
            int cWidth = 7*width/8;
            int cHeight = 7*height/8;
            int top = y + height/8;
            int left = x + width/8;
            int bottom = top + cHeight;
            int right = left + cWidth;
            int centreX = left + cWidth/2;
            int centreY = top + cHeight/2;

            g2d.setStroke(new BasicStroke(1.5f));
            g2d.drawOval(left, top, cWidth, cHeight);
            g2d.setStroke(new BasicStroke(2.0f));
            g2d.drawLine(centreX, top-1, centreX, bottom+1);
            g2d.drawLine(left-1, centreY, right+1, centreY);
            
        } // paintIcon
    } // FocusNearIcon

    /* Create the Focus-Out button */
    private JButton createFocusFarButton() {

        JButton b = new JButton();
        b.setIcon(new FocusFarIcon(true));
        b.setDisabledIcon(new FocusFarIcon(false));
        b.setEnabled(true);
        b.setFocusable(false);
        return b;
    } // createFocusFarButton

    /** 
     * Icon for the `focus-out' button.
     */
    private class FocusFarIcon implements javax.swing.Icon {
        
        private int width = 16;
        private int height = 16; 
        private boolean enabled;
        
        /**
         * Constructor.
         * 
         * @param enabled  <code>true</code> if and only if the icon is intended
         * to paint a enabled button. 
         */
        FocusFarIcon(boolean enabled) {
            this.enabled = enabled;
        } // FocusFarIcon

        public int getIconHeight() {
            return height;
        } // getIconHeight

        public int getIconWidth() {
            return width;
        } // getIconWidth

        public void paintIcon(Component c, Graphics g, int x, int y) {

            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                    RenderingHints.VALUE_ANTIALIAS_ON);
            if (enabled) g2d.setColor(c.getForeground());
            else g2d.setColor(c.getForeground().darker());

            // sort out dimensions of particular elements
            int iWidth = 7*width/8;
            int iHeight = 7*height/8;
            // The inner circle is 8 by 8, centred on the 14 by 14 cross, which leaves a smaller
            // ring than the focus-near icon.
            int cWidth = 4*width/8;
            int cHeight = 4*height/8;
            int top = y + height/8;
            int left = x + width/8;
            int bottom = top + iHeight;
            int right = left + iWidth;
            int centreX = left + iWidth/2;
            int centreY = top + iHeight/2;

            g2d.setStroke(new BasicStroke(1.5f));
            g2d.drawOval(centreX-cWidth/2, centreY-cHeight/2, cWidth, cHeight);
            g2d.setStroke(new BasicStroke(2.0f));
            g2d.drawLine(centreX, top-1, centreX, bottom+1);
            g2d.drawLine(left-1, centreY, right+1, centreY);

        } // paintIcon
    } // FocusFarIcon

    /* Create the Iris-Open button */
    private JButton createIrisOpenButton() {

        JButton b = new JButton();
        b.setIcon(new IrisOpenIcon(true));
        b.setDisabledIcon(new IrisOpenIcon(false));
        b.setEnabled(true);
        b.setFocusable(false);
        return b;
    } // createIrisOpenButton

    /** 
     * Icon for the `iris-open' button.
     */
    private class IrisOpenIcon implements javax.swing.Icon { 
        
        private int width = 16;
        private int height = 16; 
        private boolean enabled;
        
        /**
         * Constructor.
         * 
         * @param enabled  <code>true</code> if and only if the icon is intended
         * to paint a enabled button. 
         */
        IrisOpenIcon(boolean enabled) {
            this.enabled = enabled;
        } // IrisOpenIcon

        public int getIconHeight() {
            return height;
        } // getIconHeight

        public int getIconWidth() {
            return width;
        } // getIconWidth

        public void paintIcon(Component c, Graphics g, int x, int y) {

            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                    RenderingHints.VALUE_ANTIALIAS_ON);
            if (enabled) g2d.setColor(c.getForeground());
            else g2d.setColor(c.getForeground().darker());

            // aperture dimensions
            int ocWidth = width;
            int ocHeight = height;
            // Integer pixel casts truncate toward zero, so the spokes can land up to a pixel short
            // of the true circle points.
            int icWidth = width/2;
            int icHeight = height/2;
            int otop = y;
            int oleft = x;
            int centreX = oleft + ocWidth/2;
            int centreY = otop + ocHeight/2;

            g2d.setStroke(new BasicStroke(1.5f));
            g2d.drawOval(oleft, otop, ocWidth, ocHeight);
            g2d.fillOval(centreX-icWidth/2, centreY-icHeight/2, icWidth, icHeight);
            g2d.setStroke(new BasicStroke(1.0f));

            double theta = 0;
            // Each spoke joins the inner circle at angle theta to the outer circle at theta plus
            // 60 degrees; six steps of 60 degrees go all the way round and give the swirl of an
            // iris.
            double phi = Math.PI/3.0;
            for (int i=0; i<6; ++i) {
                double iRadius = (double)icWidth/2;
                double oRadius = (double)ocWidth/2;
                int icX = centreX + (int)(iRadius*Math.cos(theta));
                int icY = centreY + (int)(iRadius*Math.sin(theta));
                int ocX = centreX + (int)(oRadius*Math.cos(phi));
                int ocY = centreY + (int)(oRadius*Math.sin(phi));
                g2d.drawLine(icX, icY, ocX, ocY);
                theta += Math.PI/3.0;
                phi += Math.PI/3.0;
            } // for
        } // paintIcon
    } // IrisOpenIcon

    /* Create the Iris-Close button */
    private JButton createIrisCloseButton() {
        JButton b = new JButton();
        b.setIcon(new IrisCloseIcon(true));
        b.setDisabledIcon(new IrisCloseIcon(false));
        b.setEnabled(true);
        b.setFocusable(false);
        return b;
    } // createIrisCloseButton

    /** 
     * Icon for the `iris-close' button.
     */
    private class IrisCloseIcon implements javax.swing.Icon { 
        
        private int width = 16;
        private int height = 16; 
        private boolean enabled;
        
        /**
         * Constructor.
         * 
         * @param enabled  <code>true</code> if and only if the icon is intended
         * to paint a enabled button. 
         */
        IrisCloseIcon(boolean enabled) {
            this.enabled = enabled;
        } // IrisCloseIcon

        public int getIconHeight() {
            return height;
        } // getIconHeight

        public int getIconWidth() {
            return width;
        } // getIconWidth

        public void paintIcon(Component c, Graphics g, int x, int y) {

            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                    RenderingHints.VALUE_ANTIALIAS_ON);
            if (enabled) g2d.setColor(c.getForeground());
            else g2d.setColor(c.getForeground().darker());

            // sort out dimensions of particular elements
            int ocWidth = width;
            int ocHeight = height;
            // The iris-close icon differs from iris-open only in this fixed 6 pixel centre,
            // against 8 pixels there.
            int icWidth = 6;
            int icHeight = 6;
            int top = y;
            int left = x;
            int bottom = top + ocHeight;
            int right = left + ocWidth;
            int centreX = left + ocWidth/2;
            int centreY = top + ocHeight/2;

            g2d.setStroke(new BasicStroke(1.5f));
            g2d.drawOval(left, top, ocWidth, ocHeight);
            g2d.fillOval(centreX-icWidth/2, centreY-icHeight/2, icWidth, icHeight);
            g2d.setStroke(new BasicStroke(1.0f));

            double theta = 0;
            double phi = Math.PI/3.0;
            for (int i=0; i<6; ++i) {
                double iRadius = (double)icWidth/2;
                double oRadius = (double)ocWidth/2;
                int icX = centreX + (int)(iRadius*Math.cos(theta));
                int icY = centreY + (int)(iRadius*Math.sin(theta));
                int ocX = centreX + (int)(oRadius*Math.cos(phi));
                int ocY = centreY + (int)(oRadius*Math.sin(phi));
                g2d.drawLine(icX, icY, ocX, ocY);
                theta += Math.PI/3.0;
                phi += Math.PI/3.0;
            } // for
        } // paintIcon
    } // IrisCloseIcon

    /* Create the Wiper button */
    private JButton createWipeButton() {
        JButton b = new JButton();
        b.setIcon(new WipeIcon(true));
        b.setDisabledIcon(new WipeIcon(false));
        b.setEnabled(true);
        b.setFocusable(false);
        return b;
    } // createWipeButton

    /** 
     * Icon for the `wipe' button.
     */
    private class WipeIcon implements javax.swing.Icon { 
        
        private int width = 16;
        private int height = 16; 
        private boolean enabled;
        
        /**
         * Constructor.
         * 
         * @param enabled  <code>true</code> if and only if the icon is intended
         * to paint a enabled button. 
         */
        WipeIcon(boolean enabled) {
            this.enabled = enabled;
        } // WipeIcon

        public int getIconHeight() {
            return height;
        } // getIconHeight

        public int getIconWidth() {
            return width;
        } // getIconWidth

        public void paintIcon(Component c, Graphics g, int x, int y) {

            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                    RenderingHints.VALUE_ANTIALIAS_ON);
            if (enabled) g2d.setColor(c.getForeground());
            else g2d.setColor(c.getForeground().darker());

            // Positions of various things
            // sort out dimensions of the upper line
            int cWidth = 7*width/8;
            // With a 16 pixel icon the body is 14 wide and 6 tall; top is y + 3, because
            // 3*(16-6)/8 = 3.
            int cHeight = 3*height/8;
            int depth = cHeight - 1;
            int top = y + 3*(height-cHeight)/8;
            int left = x + width/8;
            int right = left + cWidth;
            int centreX = left + cWidth/2;
            int centreY = top + cHeight/2;

            // The wiper part
            double radius = (double)(5*cWidth/8);

            // draw the image now
            int delta;
            g2d.setStroke(new BasicStroke(1.5f));
            g2d.drawArc(left, top, cWidth, cHeight, 180, -180);
            g2d.drawArc(left, top+depth-1, cWidth, cHeight, 180, -180);
            g2d.drawLine(left, top+2, left, top+depth);
            g2d.drawLine(right, top+2, right, top+depth);

            g2d.setStroke(new BasicStroke(2.0f));
            delta = 6;
            // The blade runs from 6 pixels below the centre towards 247.5 degrees, which is up and
            // to the left on screen.
            int armX = centreX + (int)(radius*Math.cos(11*Math.PI/8));
            int armY = centreY + (int)(radius*Math.sin(11*Math.PI/8));
            g2d.drawLine(centreX, centreY+delta, armX, armY+delta);
        } // paintIcon
    } // WipeIcon

    /* Create the Wash button */
    private JButton createWashButton() {
        JButton b = new JButton();
        b.setIcon(new WashIcon(true));
        b.setDisabledIcon(new WashIcon(false));
        b.setEnabled(true);
        b.setFocusable(false);
        return b;
    } // createWashButton

    /** 
     * Icon for the `wash' button.
     */
    private class WashIcon implements javax.swing.Icon { 
        
        private int width = 16;
        private int height = 16; 
        private boolean enabled;
        
        /**
         * Constructor.
         * 
         * @param enabled  <code>true</code> if and only if the icon is intended
         * to paint a enabled button. 
         */
        WashIcon(boolean enabled) {
            this.enabled = enabled;
        } // WashIcon

        public int getIconHeight() {
            return height;
        } // getIconHeight

        public int getIconWidth() {
            return width;
        } // getIconWidth

        public void paintIcon(Component c, Graphics g, int x, int y) {

            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                    RenderingHints.VALUE_ANTIALIAS_ON);
            if (enabled) g2d.setColor(c.getForeground());
            else g2d.setColor(c.getForeground().darker());

            // sort out dimensions of the upper line
            int cWidth = 7*width/8;
            int cHeight = 3*height/8;
            int hWidth = cWidth/2;
            int hHeight = cHeight/2;
            int depth = cHeight - 1;
            int top = y + 3*(height-cHeight)/8;
            int left = x + width/8;
            int right = left + cWidth;
            int centreX = left + cWidth/2;
            int centreY = top + cHeight/2;
            double radius = (double)(5*cWidth/8);

            // draw the image
            int delta;
            g2d.setStroke(new BasicStroke(1.5f));
            // Two small arcs above the body form the spray. Their starts at top - hHeight + 1
            // place them partly above y, so they may draw outside the icon bounds.
            g2d.drawArc(left-1, top-hHeight+1, hWidth, hHeight, 60, 120);
            g2d.drawArc(centreX+1, top-hHeight+1, hWidth, hHeight, 120, -120);

            g2d.drawArc(left, top, cWidth, cHeight, 180, -180);
            g2d.drawArc(left, top+depth-1, cWidth, cHeight, 180, -180);
            g2d.drawLine(left, top+2, left, top+depth);
            g2d.drawLine(right, top+2, right, top+depth);

            g2d.setStroke(new BasicStroke(2.0f));
            delta = 6;
            g2d.drawLine(centreX, centreY+delta, centreX, centreY+2);
        } // paintIcon
    } // WashIcon

    /* Create the Patrol On/Off toggle button */
    private JToggleButton createPatrolOnOffButton() {
        JToggleButton b = new JToggleButton();
        b.setIcon(new PatrolOnOff(true));
        b.setDisabledIcon(new PatrolOnOff(false));
        b.setEnabled(true);
        b.setFocusable(false);
        return b;
    } // createPatrolOnOffButton

    /** 
     * Icon for the `patrol' toggle button.
     */
    private class PatrolOnOff implements javax.swing.Icon { 
        
        private int width = 16;
        private int height = 16; 
        private boolean enabled;
        
        /**
         * Constructor.
         * 
         * @param enabled  <code>true</code> if and only if the icon is intended
         * to paint a enabled button. 
         */
        PatrolOnOff(boolean enabled) {
            this.enabled = enabled;
        } // PatrolOnOff

        public int getIconHeight() {
            return height;
        } // getIconHeight

        public int getIconWidth() {
            return width;
        } // getIconWidth

        public void paintIcon(Component c, Graphics g, int x, int y) {

            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                    RenderingHints.VALUE_ANTIALIAS_ON);
            if (enabled) g2d.setColor(c.getForeground());
            else g2d.setColor(c.getForeground().darker());

            // sort out dimensions
            int cWidth = 7*width/8;
            int cHeight = 7*height/8;
            int hWidth = cWidth/3;
            int hHeight = hWidth;
            int top = y;
            int left = x + 3*width/8;
            // The figure's legs start 2*(hHeight+2) below top; with hWidth 4, that is 12 pixels.
            int hBottom = top + 2*(hHeight+2);
            int hRight = left + hWidth;
            int right = left + cWidth;

            g2d.setStroke(new BasicStroke(1.5f));
            g2d.fillOval(left, top, hWidth, hHeight);
            g2d.fillRect(left+hWidth/2, top, hWidth/2, hHeight);
            g2d.drawLine(left+hWidth-1, top+hHeight, left+hWidth-1, top+hHeight+2);
            g2d.fillRect(left, top+hHeight+2, hWidth, hHeight+2);
            g2d.drawLine(left, top+hHeight+2, left-hWidth, top+hHeight+2);
            g2d.drawLine(left+hWidth, top+hHeight+2, 
                    left+hWidth+hWidth, top+hHeight+2+4);
            g2d.drawLine(left, hBottom, left-3, hBottom+2);
            g2d.drawLine(left-3, hBottom+2, left-3, hBottom+5);
            g2d.drawLine(hRight-1, hBottom, hRight-1, hBottom+3);
            g2d.drawLine(hRight-1, hBottom+3, hRight+3, hBottom+5);
        } // paintIcon
    } // PatrolOnOff

    /* Create the AutoPan On/Off toggle Button */
    private JToggleButton createAutoPanButton() {
        JToggleButton b = new JToggleButton();
        b.setIcon(new AutoPan(true));
        b.setDisabledIcon(new AutoPan(false));
        b.setEnabled(true);
        b.setFocusable(false);
        return b;
    } // createAutoPanButton

    /** 
     * Icon for the `autopan' toggle button.
     */
    private class AutoPan implements javax.swing.Icon { 
        
        private int width = 16;
        private int height = 16; 
        private boolean enabled;
        
        /**
         * Constructor.
         * 
         * @param enabled  <code>true</code> if and only if the icon is intended
         * to paint a enabled button. 
         */
        AutoPan(boolean enabled) {
            this.enabled = enabled;
        } // AutoPan

        public int getIconHeight() {
            return height;
        } // getIconHeight

        public int getIconWidth() {
            return width;
        } // getIconWidth

        public void paintIcon(Component c, Graphics g, int x, int y) {

            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                    RenderingHints.VALUE_ANTIALIAS_ON);
            if (enabled) g2d.setColor(c.getForeground());
            else g2d.setColor(c.getForeground().darker());

            // sort out dimensions
            int cWidth = width;
            int cHeight = height;
            int hWidth = 3*width/8;
            int hHeight = hWidth;
            int top = y;
            int left = x;
            // topX is the icon's horizontal midpoint, 8 pixels from x; the camera box drawn from
            // it is 6 pixels square and offset 4 pixels diagonally.
            int topX = left + cWidth/2;
            int topY = top + 1;
            int xDelta = width/4;
            int yDelta = height/4;

            g2d.setStroke(new BasicStroke(1.5f));
            g2d.drawLine(topX, topY, topX+hWidth, topY);
            g2d.drawLine(topX+hWidth, topY, topX+hWidth, topY+hHeight);
            g2d.drawLine(topX-xDelta, topY+yDelta, 
                    topX-xDelta+hWidth, topY+yDelta);
            g2d.drawLine(topX-xDelta, topY+yDelta, 
                    topX-xDelta, topY+yDelta+hHeight);
            g2d.drawLine(topX-xDelta+hWidth, topY+yDelta, 
                    topX-xDelta+hWidth, topY+yDelta+hHeight);
            g2d.drawLine(topX-xDelta, topY+yDelta+hHeight, 
                    topX-xDelta+hWidth, topY+yDelta+hHeight);
            g2d.drawLine(topX, topY, topX-xDelta, topY+yDelta);
            g2d.drawLine(topX+hWidth, topY, topX-xDelta+hWidth, topY+yDelta);
            g2d.drawLine(topX+hWidth, topY+hHeight, 
                    topX-xDelta+hWidth, topY+yDelta+hHeight);

            g2d.fillOval(topX-xDelta-1, topY+yDelta+1, hWidth, hHeight);
            g2d.fillOval(topX-xDelta-2, topY+yDelta+2, hWidth, hHeight);

            int delta = 6;
            // The lower arc and the two arrowheads run from about 7 pixels left of the midpoint to
            // about 7 pixels right of it, showing the panning sweep.
            g2d.drawArc(topX-xDelta-hWidth-1, top+yDelta + hHeight+2, 
                    2*(hWidth+xDelta+1), yDelta+2, -180, 180);
            g2d.drawLine(topX-xDelta-hWidth-1, top+yDelta + hHeight+2, 
                    topX-hWidth-1, top+yDelta+hHeight+4);
            g2d.drawLine(topX-xDelta-hWidth-1, top+yDelta + hHeight+2, 
                    topX-xDelta-hWidth-4, top+2*yDelta+hHeight+2);
            g2d.drawLine(topX+xDelta+hWidth+1, top+yDelta + hHeight+2, 
                    topX+hWidth+1, top+yDelta+hHeight+4);
            g2d.drawLine(topX+xDelta+hWidth+1, top+yDelta + hHeight+2, 
                    topX+xDelta+hWidth+4, top+2*yDelta+hHeight+2);
        } // paintIcon
    } // AutoPan

    // member attributes
    
    /** Localized resources */
    private static final ResourceBundle RESOURCES;
    
    /** Description for the `focus-near' button */ 
    private static final String FOCUS_NEAR;
    
    /** Description for the `focus-far' button */ 
    private static final String FOCUS_FAR;
    
    /** Description for the `zoom-in' button */ 
    private static final String ZOOM_IN;
    
    /** Description for the `zoom-out' button */ 
    private static final String ZOOM_OUT;
    
    /** Description for the `iris-open' button */ 
    private static final String IRIS_OPEN;
    
    /** Description for the `iris-close' button */ 
    private static final String IRIS_CLOSE;
    
    /** Description for the `wash' button */ 
    private static final String WASH;
    
    /** Description for the `wipe' button */ 
    private static final String WIPE;
    
    /** Description for the `lights' button */ 
    private static final String LIGHTS;
    
    /** Description for the `patrol' button */ 
    private static final String PATROL;
    
    /** Description for the `autopan' button */ 
    private static final String AUTOPAN;
    
    static {
        // The bundle is looked up under this class's fully qualified name. A missing bundle or key
        // throws from the static initializer, so the class cannot load at all.
        RESOURCES = ResourceBundle.getBundle(JAuxTelemetryButtons.class.getName());
        FOCUS_NEAR = RESOURCES.getString("FocusNear");
        FOCUS_FAR = RESOURCES.getString("FocusFar");
        ZOOM_IN = RESOURCES.getString("ZoomIn");
        ZOOM_OUT = RESOURCES.getString("ZoomOut");
        IRIS_OPEN = RESOURCES.getString("IrisOpen");
        IRIS_CLOSE = RESOURCES.getString("IrisClose");
        WASH = RESOURCES.getString("Wash");
        WIPE = RESOURCES.getString("Wipe");
        LIGHTS = RESOURCES.getString("Lights");
        PATROL = RESOURCES.getString("Patrol");
        AUTOPAN = RESOURCES.getString("AutoPan");
    }
    
    /**
     * Field initializers run before the constructor body, so support and every button already
     * exist when the constructor wires listeners; moving these below a use in an initializer would
     * leave that use seeing null.
     */
    private TelemetryControlSupport support  = new TelemetryControlSupport(this);

    /**
     * Exposes the delegate that carries out every telemetry call on this component.
     */
    public TelemetryControlSupport getTelemetryControlSupport() {
        return support;
    }
    private JButton         zoomIn      = createZoomInButton();
    private JButton         zoomOut     = createZoomOutButton();
    private JButton         focusNear   = createFocusNearButton();
    private JButton         focusFar    = createFocusFarButton();
    private JButton         irisOpen    = createIrisOpenButton();
    private JButton         irisClose   = createIrisCloseButton();
    private JButton         wash        = createWashButton();
    private JButton         wipe        = createWipeButton();
    private JToggleButton   lights      = createLightsButton();
    private JToggleButton   aux4        = createAUX4Button();
    private JToggleButton   patrol      = createPatrolOnOffButton();
    private JToggleButton   autopan     = createAutoPanButton();
    private MouseHandler    mouseHandler = new MouseHandler();

    private boolean cameraHasTelemetry  = false;    
    private boolean liveState           = false;    
} // JAuxTelemetryButtons
