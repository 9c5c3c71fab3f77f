package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.TelemetryControl;
import uk.org.minerio.control.TelemetryControlSupport;

/**
 * Panel of preset telemetry buttons arranged in the standard numeric layout.
 * The panel operates in two modes - in the first mode it allows the user to
 * enter a preset number and then go to the selected camera preset. In the second mode
 * the user can type any Minerio command to control the camera. In both modes the
 * user may select the "storage" mode and enter preset camera information.
 * 
 */
public final class JTelemetryPresetButtonGrid
        extends JPanel
        implements TelemetryControl {

    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(
            JTelemetryPresetButtonGrid.class.getName());

   private static final String ENTER_PRESET_NUMBER = RESOURCES.getString( "EnterPresetNumber" );
   private static final String TOGGLE_RAW_COMMAND_MODE = RESOURCES.getString( "ToggleRawCommandMode" );
   private static final String STORE_POSITION_AS_PRESET = RESOURCES.getString( "StorePositionAsPreset" );
   private static final String PRESET_LABEL = RESOURCES.getString( "PresetLabel" );
   private static final String COMMAND_LABEL = RESOURCES.getString( "CommandLabel" );
   
    /** Shared TelemetryControl implementation. */
    private final TelemetryControlSupport tcs = new TelemetryControlSupport(this);

    /**
     * Index i holds the button for digit i, so a button's text is the digit it adds to the keyed
     * value.
     */
    private final JButton[] presetButtons = new JButton[10];

    /**
     * Toggle button: while it is selected, the delayed commit stores the keyed value as a preset
     * instead of going to it.
     */
    private final JToggleButton saveButton = new JToggleButton(new SaveIcon());

    private final JToggleButton commandModeButton = new JToggleButton(new CommandIcon());

    /**
     * Set by onCameraChange and read by autohide; false until a camera with telemetry is reported.
     */
    private boolean cameraHasTelemetry;

    /**
     * Set by onStateChange and read by autohide; true only while the viewer state is LIVE.
     */
    private boolean liveState;

    /**
     * Up to three digits typed on the keypad, kept as text so leading zeros are shown as typed.
     * Empty means nothing has been entered yet.
     */
    private String keyedValue = "";

    private final JTextField commandField = new JTextField();

    private final JLabel fieldLabel = new JLabel(PRESET_LABEL);

    JPanel north = new JPanel(new BorderLayout());

    /** Constructor. */
    public JTelemetryPresetButtonGrid() {
        super();
        
        // Four rows of three: digits 1 to 9, then save, 0 and command mode.
        final JPanel buttons = new JPanel(new GridLayout(4, 3));
        
        final TelemetryPresetButtonActionListener actionListener = new TelemetryPresetButtonActionListener();

        // Digit 0 is added here first, so the loop fills the first nine cells in order with 0 to
        // 9.
        for (int i = 0; i < presetButtons.length; ++i) {
            presetButtons[i] = new JButton(String.valueOf(i));
            presetButtons[i].addActionListener(actionListener);
            // The keypad buttons never take focus, so keyboard focus stays where it was, such as
            // in the command field.
            presetButtons[i].setFocusable(false);
            presetButtons[i].setToolTipText(ENTER_PRESET_NUMBER);
            buttons.add(presetButtons[i]);
        }

        saveButton.setFocusable(false);
        saveButton.setToolTipText(STORE_POSITION_AS_PRESET);
        buttons.add(saveButton);

        // Adding a component that is already in this container moves it. This takes 0 out of the
        // first cell and puts it after the save button, which gives the keypad layout.
        buttons.add(presetButtons[0]);

        // Hidden until setCommandModeButtonVisible(true) is called.
        commandModeButton.setVisible(false);
        commandModeButton.setFocusable(false);
        commandModeButton.setToolTipText(TOGGLE_RAW_COMMAND_MODE);
        commandModeButton.addActionListener(new CommandModeHandler());
        buttons.add(commandModeButton);

        // Hidden until setStoreEnabled(true) is called.
        saveButton.setVisible(false);

        // Read-only in preset mode. setCommandModeEnabled makes it editable so raw commands can be
        // typed.
        commandField.setEditable(false);
        commandField.addActionListener(new RawCommandHandler());
        commandField.setHorizontalAlignment(JTextField.RIGHT);

        this.setLayout(new BorderLayout());
        north.add(commandField, BorderLayout.CENTER);
        north.add(fieldLabel, BorderLayout.WEST);
        this.add(north,BorderLayout.NORTH);
        this.add(buttons, BorderLayout.CENTER);
    }
        
    /**
     * Used when entering preset values - add the specified value
     * to the current value. If the new value is greater than 999
     * then shift the unwanted digits off to the left.
     * 
     * @param val The value to add (a String representation of a character)
     * 
     */
    private void addValue(String val) {
        // Example: "123" plus "4" gives 1234, which is over 999, so the leading digit is dropped
        // to leave "234". A value always has at most four digits here, so parseInt cannot
        // overflow.
        String tempVal = keyedValue + val;
        int tempInt = Integer.parseInt(tempVal);
        int maxPreset = 999;
        while ((!tempVal.isEmpty()) &&
                (tempInt > maxPreset)) {
            // Drops the most significant digit until the value fits. A leading zero stays in the
            // text, so "05" is shown as typed but parses to 5.
            tempVal = (tempVal.length() > 1) ? 
                                    tempVal.substring(1) :
                                    "";
            tempInt = (tempVal.isEmpty()) ?
                                   0 : Integer.parseInt(tempVal);
        }
        keyedValue = tempVal;
        commandField.setText(String.valueOf(keyedValue));
    }
    
    /** Clears any value previously entered by the user. */
    public void resetValue() {
        keyedValue = "";
    } // resetValue
    
    /**
     * Returns the value entered by the user. If no value has yet
     * been entered then one is used as the default.
     * 
     * @return The keyed value.
     */
    private int getKeyedValue() {
        // With nothing keyed, preset 1 is used.
        int retInt = 1;
        if ((keyedValue != null) &&
               (!keyedValue.isEmpty())) {
                retInt = Integer.parseInt(keyedValue);
            }
        return retInt;
    }

    /**
     * Sets the control object this telemetry button grid will use to control the device.
     * 
     * @param cs
     *            a control set object.
     * @see uk.org.minerio.control.MineRioControl#setControlSet(uk.org.minerio.control.ControlSet)
     */
    public void setControlSet(final ControlSet cs) {
        tcs.setControlSet(cs);
    }

    /**
     * Returns the current control object being used by this telemetry button grid. See <code>setControlSet</code>.
     * 
     * @return a control set object.
     * @see uk.org.minerio.control.MineRioControl#getControlSet()
     */
    public ControlSet getControlSet() {
        return tcs.getControlSet();
    }

    /**
     * Called whenever the viewing panel changes camera.
     * 
     * @param camera
     *            the new camera configuration.
     */
    public void onCameraChange(final Camera camera) {
        // A null camera counts as having no telemetry.
        cameraHasTelemetry = (camera != null) && camera.isTelemetryEnabled();
        autohide();
    }

    /**
     * Called whenever the viewing panel changes state.
     * 
     * @param state
     *            State.IDLE etc.
     */
    public void onStateChange(final uk.org.minerio.swing.State state) {
        // Any state other than LIVE, including a null-safe equals on a non-null state, counts as
        // not live. A null state throws here.
        liveState = state.equals(uk.org.minerio.swing.State.LIVE);
        autohide();
    }

    /**
     * Sets the policy to use for automatically hiding the telemetry buttons based on the telemetry capabilities of the
     * camera and whether the viewing panel is in "live" mode.
     * 
     * @param policy
     *            the policy to set.
     */
    public void setAutoHidePolicy(final int policy) {
        tcs.setAutoHidePolicy(policy);
        autohide();
    }

    /**
     * Returns the policy used for automatically hiding the telemetry buttons.
     * 
     * @return the policy which is set.
     */
    public int getAutoHidePolicy() {
        return tcs.getAutoHidePolicy();
    }

    /**
     * Re-evaluated on every camera, state or policy change. Any policy other than 1, 2 or 3 leaves
     * the current visibility as it is.
     */
    private void autohide() {
        switch (getAutoHidePolicy()) {
        case 1: // depends on camera telemetry
            setVisibleOnEdt(cameraHasTelemetry);
            break;
        case 2: // depends on live state
            setVisibleOnEdt(liveState);
            break;
        case 3: // depends on both
            setVisibleOnEdt(liveState && cameraHasTelemetry);
            break;
        default:
            break;
        }
    }

    private void setVisibleOnEdt(final boolean visible) {
        // Callers may run on any thread, so the visibility change is queued onto the Swing event
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JTelemetryPresetButtonGrid.this.setVisible(visible);
            }
        });
    }

    /**
     * Change the margins for the buttons on this panel.
     * 
     * @param margins
     *            The new margins for the buttons
     */
    public void setButtonMargins(final Insets margins) {
        // The command mode button keeps its own margin.
        for (JButton presetButton : presetButtons) {
            presetButton.setMargin(margins);
        }
        saveButton.setMargin(margins);
    }

    /**
     * Set the enabled state of all buttons on this panel.
     * 
     * @param b
     *            The new enabled state, true or false
     */
    @Override
    public void setEnabled(final boolean b) {
        // The keypad, save and command mode buttons are child components, and a panel's enabled
        // state does not pass down to children by itself, so each is set here.
        super.setEnabled(b);
        setPresetButtonsEnabled(b);
        saveButton.setEnabled(b);
        commandModeButton.setEnabled(b);
    }

    /**
     * Set visibility of the store preset button.
     * 
     * @param b
     *            True or false, as appropriate
     */
    public void setStoreEnabled(final boolean b) {
        saveButton.setVisible(b);
    }

    /**
     * Sets the default telemetry control speed.
     * 
     * @param speed
     *            The default telemetry control speed.
     */
    public void setDefaultSpeed(final int speed) {
        tcs.setDefaultSpeed(speed);
    }

    public int getDefaultSpeed() {
        return tcs.getDefaultSpeed();
    }

    /**
     * Pan the camera north.
     */
    public void moveNorth() {
        tcs.moveNorth();
    }

    /**
     * Pan the camera north at the given speed.
     * 
     * @param speed
     *            The speed at which to move
     */
    public void moveNorth(final int speed) {
        tcs.moveNorth(speed);
    }

    public void moveNorthEast() {
        tcs.moveNorthEast();
    }

    public void moveNorthEast(final int speed) {
        tcs.moveNorthEast(speed);
    }

    public void moveEast() {
        tcs.moveEast();
    }

    public void moveEast(final int speed) {
        tcs.moveEast(speed);
    }

    public void moveSouthEast() {
        tcs.moveSouthEast();
    }

    public void moveSouthEast(final int speed) {
        tcs.moveSouthEast(speed);
    }

    public void moveSouth() {
        tcs.moveSouth();
    }

    public void moveSouth(final int speed) {
        tcs.moveSouth(speed);
    }

    public void moveSouthWest() {
        tcs.moveSouthWest();
    }

    public void moveSouthWest(final int speed) {
        tcs.moveSouthWest(speed);
    }

    public void moveWest() {
        tcs.moveWest();
    }

    public void moveWest(final int speed) {
        tcs.moveWest(speed);
    }

    public void moveNorthWest() {
        tcs.moveNorthWest();
    }

    public void moveNorthWest(final int speed) {
        tcs.moveNorthWest(speed);
    }

    public void allStop() {
        tcs.allStop();
    }

    public void startZoomIn(final int speed) {
        tcs.startZoomIn(speed);
    }

    public void startZoomOut(final int speed) {
        tcs.startZoomOut(speed);
    }

    public void startZoomIn() {
        tcs.startZoomIn();
    }

    public void stopZoomIn() {
        tcs.stopZoomIn();
    }

    public void startZoomOut() {
        tcs.startZoomOut();
    }

    public void stopZoomOut() {
        tcs.stopZoomOut();
    }

    public void startFocusIn() {
        tcs.startFocusIn();
    }

    public void stopFocusIn() {
        tcs.stopFocusIn();
    }

    public void startFocusOut() {
        tcs.startFocusOut();
    }

    public void stopFocusOut() {
        tcs.stopFocusOut();
    }

    public void startIrisOpen() {
        tcs.startIrisOpen();
    }

    public void stopIrisOpen() {
        tcs.stopIrisOpen();
    }

    public void startIrisClose() {
        tcs.startIrisClose();
    }

    public void stopIrisClose() {
        tcs.stopIrisClose();
    }

    public void startPatrol() {
        tcs.startPatrol();
    }

    public void stopPatrol() {
        tcs.stopPatrol();
    }

    public void startAutoPan() {
        tcs.startAutoPan();
    }

    public void stopAutoPan() {
        tcs.stopAutoPan();
    }

    public void setPreset(final int index) {
        tcs.setPreset(index);
    }
    
    /** Uses the stored value - the value entered by the user. */
    public void setPreset() {
        // The keyed value is cleared after use, so the next key press starts a new number.
        setPreset(getKeyedValue());
        resetValue();
    }

    public void gotoPreset(final int index) {
        tcs.gotoPreset(index);
    }
    
    /** Uses the stored value - the value entered by the user. */
    public void gotoPreset() {
        gotoPreset(getKeyedValue());
        resetValue();
    }

    public void clearPreset(final int value) {
        tcs.clearPreset(value);
    }

    /**
     * Set the visibility of the raw command button.
     * 
     * @param visible
     *            True or false, as appropriate
     */
    public void setCommandModeButtonVisible(final boolean visible) {
        commandModeButton.setVisible(visible);
    }

    /** 
     *  Call this to explicitly set the status state of the preset buttons on this panel.
     * 
     * @param enabled
     *            The new enabled state, true or false
     */
    public void setPresetButtonsEnabled(final boolean enabled) {
        for (JButton presetButton : presetButtons) {
            presetButton.setEnabled(enabled);
        }
    }

    /**
     * Call this to set command mode.
     * 
     * @param commandMode
     *            True or false, as appropriate
     */
    public void setCommandModeEnabled(final boolean commandMode) {
        // Command mode and preset entry are exclusive: the keypad and save buttons are disabled
        // while raw commands are typed into the field.
        setPresetButtonsEnabled(!commandMode);
        saveButton.setEnabled(!commandMode);
        // Focusable only in command mode, so in preset mode the read-only display never takes
        // keyboard focus.
        commandField.setFocusable(commandMode);
        commandField.setEditable(commandMode);

        if (commandMode) {
            fieldLabel.setText(COMMAND_LABEL);
            commandField.requestFocusInWindow();
        } else {
            fieldLabel.setText(PRESET_LABEL);
        }
    } // setCommandModeEnabled

    /**
     * Sends a raw command to the Minerio box for sending to the telemetry board.
     * 
     * @param command
     *            The raw command to send
     * 
     */
    public void sendCommand(final String command) {
        tcs.sendCommand(command);
    } // sendCommand

    /**
     * Sets the telemetry port used for sending commands.
     * 
     * @param newPort
     *            The port number to send commands to.
     */
    public void setTelemetryPort(final int newPort) {
        tcs.setTelemetryPort(newPort);
    } // setTelemetryPort

    /** @see #setTelemetryPort(int) */
    public int getTelemetryPort() {
        return tcs.getTelemetryPort();
    } // getTelemetryPort

    /**
     * Fired when Enter is pressed in the command field. The field is cleared after sending, ready
     * for the next command.
     */
    private final class RawCommandHandler implements ActionListener {
        /** Sends the command in manual mode. */
        public void actionPerformed(final ActionEvent ev) {
            tcs.sendCommand(commandField.getText());
            commandField.setText(null);
        }
    } // RawCommandHandler

    private final class CommandModeHandler implements ActionListener {
        public void actionPerformed(final ActionEvent ev) {
            // The toggle's selected state chooses the mode, so each click switches between preset
            // and command entry.
            setCommandModeEnabled(commandModeButton.isSelected());
        } // actionPerformed 
    } // CommandModeHandler

    /** Simple icon class for a "command mode" button. */
    private static final class CommandIcon implements Icon {
        private static final int width = 12;
        private static final int height = 12;
       
        /** @see javax.swing.Icon#getIconHeight() */
        public int getIconHeight() {
            return height;
        } // getIconHeight

        /** @see javax.swing.Icon#getIconWidth() */
        public int getIconWidth() {
            return width;
        } // getIconWidth

        /** @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int) */
        public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
            final Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if (c.isEnabled())
                g2d.setColor(c.getForeground());
            else
                g2d.setColor(Color.gray);

            // Draws in a 12 by 12 box with half = 6. The strokes in the top-left half form a cross
            // with a bar, and those in the bottom-right half form a pair of slanted and level
            // lines.
            final int half = width / 2;
            g2d.drawLine(x + 1, y, x + half - 1, y + half);
            g2d.drawLine(x + half - 1, y, x + 1, y + half);
            g2d.drawLine(x, y + (half / 2), x + half, y + (half / 2));
            g2d.drawLine(x + 2 + half, y + half, x + 1 + half, y + width);
            g2d.drawLine(x + width - 1, y + half, x + width - 2, y + width);
            g2d.drawLine(x + half, y + half + 2, x + width, y + half + 2);
            g2d.drawLine(x + half, y + width - 2, x + width, y + width - 2);
        } // paintIcon 
    } // CommandIcon 

    /** Simple class for drawing a floppy disk icon. */
    private static final class SaveIcon implements Icon {
        private static final int width = 12;
        private static final int height = 12;

        /** @see javax.swing.Icon#getIconHeight() */
        public int getIconHeight() {
            return height;
        } // getIconHeight

        /** @see javax.swing.Icon#getIconWidth() */
        public int getIconWidth() {
            return width;
        } // getIconWidth

        /** @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int) */
        public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
            final Graphics2D g2d = (Graphics2D) g;
            final Polygon diskOutline = new Polygon();

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            diskOutline.addPoint(x, y);
            diskOutline.addPoint(x + width, y);
            diskOutline.addPoint(x + width, y + height);
            diskOutline.addPoint(x + (width / 4), y + height);
            diskOutline.addPoint(x, y + (height - (height / 4)));

            if (c.isEnabled())
                g2d.setColor(c.getForeground());
            else
                g2d.setColor(Color.gray);

            g2d.drawPolygon(diskOutline);
            // Label area at the top, 8 wide by 6 high, starting 2 in from the left.
            g2d.drawRect(x + (width / 6), y, width * 2 / 3, height / 2);
            // Shutter at the bottom, 6 wide by 4 high, starting 3 in and 8 down.
            g2d.drawRect(x + (width / 4), y + (height / 3 * 2), width / 2, height / 3);
        } // paintIcon 
    } // SaveIcon 

    private final class TelemetryPresetButtonActionListener implements ActionListener {
        /**
         * Only the most recent pending commit is kept. Each new key press cancels the previous
         * one.
         */
        private DelayThread delay;

        /** Called when a telemetry button is pushed. */
        public void actionPerformed(final ActionEvent e) {
            final JButton button = (JButton) e.getSource();
            // Interrupting the previous thread while it sleeps makes it exit without committing,
            // so a multi-digit number is sent once, 1 s after the last digit.
            if (delay != null) {
                delay.cancelled = true;
                delay.interrupt();
                delay = null;
            }

            addValue(button.getText());
            delay = new DelayThread();
            delay.start();
        } // actionPerformed 
    } // TelemetryPresetButtonActionListener 

    /**
     * Sleeps on its own thread, not the Swing event thread, then commits the keyed value on the
     * event thread unless it has been cancelled by a later key press.
     */
    private final class DelayThread extends Thread {
        /** Set on the event thread when a later key press replaces this commit. */
        private volatile boolean cancelled;

        /** @see java.lang.Thread#run() */
        public void run() {
            try {
                // The pause in which further digits may be typed before the value is committed.
                sleep(1000);

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (cancelled) {
                            return;
                        }

                        for (JButton presetButton : presetButtons) {
                            if (presetButton.isSelected()) {
                                presetButton.setSelected(false);
                                break;
                            }
                        }

                        // The save toggle is also cleared, so storing a preset applies to one number only.
                        // Afterwards the keypad goes back to goto mode.
                        if (saveButton.isSelected()) {
                            saveButton.setSelected(false);
                            setPreset();
                        } else {
                            gotoPreset();
                        }

                        // Clears the display once the value has been sent and the keyed value reset.
                        commandField.setText("");
                    }
                });
            } catch (final InterruptedException ignored) {
            }
        } // run 
    } // DelayThread 

} // JTelemetryPresetButtonGrid
