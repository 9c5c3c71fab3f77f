/*
 * Shows a chosen date as formatted text in a label beside a dropdown arrow and a reset button, and
 * lets the user pick a new date in a modal popup. Clicking the arrow or the label builds a fresh
 * JDateTimePicker in an undecorated modal dialog placed next to the arrow. When the picker
 * component is hidden, ComponentHiddenListener copies its dates back, closes the dialog and, if
 * the value is non-null and has changed, notifies change listeners later on the event thread. Two
 * dates are kept: date is the value returned by getDate, and _displayDate is what the label shows,
 * shifted by the time offset in seconds when the offset is in use. All text is formatted in UTC,
 * using patterns from a resource bundle or from setTimeFormat.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.plaf.basic.BasicArrowButton;


public final class JDateTimePickerCombo extends JPanel {

    /**
     * The bundle supplies the FullDateTime and DateOnly patterns and the reset tooltip; a missing
     * bundle or key throws MissingResourceException.
     */
    private static ResourceBundle res = 
	    ResourceBundle.getBundle("uk.org.minerio.swing.JDateTimePickerCombo");

    private final BasicArrowButton dropdownButton = new BasicArrowButton(BasicArrowButton.SOUTH);
    /**
     * A new picker is created each time the dropdown opens.
     */
    private JDateTimePicker picker;
    private JDialog dlg;
    private Date date;
    private EventListenerList listenerList = new EventListenerList();
    protected transient ChangeEvent changeEvent;
    private boolean includeTime = true;
    BorderLayout borderLayout1 = new BorderLayout();
    private JFrame parentFrame;
    JButton resetButton = new JButton();
    JPanel jPanel1 = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    private String timeFormatString = null;
    JLabel dateText = new JLabel();
    Border border1 = BorderFactory.createEmptyBorder(1, 4, 1, 4);
    /**
     * Set while the modal dialog is up so that a click on the label cannot open a second one.
     */
    boolean dropdownShowing = false;
    /**
     * Offset in seconds added to date to get the display date; setDate multiplies it by 1000.
     */
    int _timeOffset = 0;
    boolean _useTimeOffset = false;
    /**
     * The date the label shows; it equals date unless an offset is applied, and after a pick it
     * comes from the picker's getUTCDate.
     */
    Date _displayDate;
    /**
     * Once setUseTimeOffset has run, setTimeOffset stops switching _useTimeOffset on.
     */
    boolean _timeOffsetSetByUser = false;

    public JDateTimePickerCombo() {
        jbInit();
    }

    public JDateTimePickerCombo(Date initialDate) {
        date = initialDate;
        // No offset can be set yet, so the display and value dates start equal; a null date leaves
        // the label text null.
        _displayDate = initialDate;
        jbInit();
        dateText.setText(dateToString(initialDate));
    }

    public void setDate(Date d) {
        date = d;
        _displayDate = d;
        // If we have a timezone offset and it should
        // be applied to the text field, do so
        if (d != null && getTimeOffset() != 0 && useTimeOffset()) {
            // Example: an offset of -18000 seconds and a value of 12:00 UTC give a display date of
            // 07:00, and the label shows 07:00 because formatting is done in UTC.
            _displayDate = new Date(d.getTime() + getTimeOffset()*1000);
        }
        dateText.setText(dateToString(_displayDate));
    }

    public int getTimeOffset() {
        return _timeOffset;
    }

    /**
     * Only a changed offset has any effect, and unless setUseTimeOffset has been called it also
     * switches offset use on; the label is not refreshed until the next setDate.
     */
    public void setTimeOffset(int to) {
        if (_timeOffset != to) {
            _timeOffset = to;
            // Unless the user has chosen otherwise, set
            // _useTimeOffset to true by default.
            if (!_timeOffsetSetByUser) {
                _useTimeOffset = true;
            }
        }
    }

    /**
     * Used to notify the time chooser that it should apply
     * a time offset when parsing and formatting date strings
     */
    public void setUseTimeOffset(boolean uto) {
        _useTimeOffset = uto;
        _timeOffsetSetByUser = true;
    }

    public boolean useTimeOffset() {
        return _useTimeOffset;
    }

    public Date getDate() {
        return date;
    }

    public void setIncludeTime(boolean it) {
        this.includeTime = it;
    }

    public boolean isTimeIncluded() {
        return includeTime;
    }

    public void setTimeFormat(String timeFormat) {
        timeFormatString = timeFormat;
    }

    public String getTimeFormat() {
        // Order matters: a nonzero offset that is not applied adds the zone letter to the full
        // pattern, but a custom format then replaces everything, and otherwise excluding time
        // swaps in the date-only pattern, which drops the zone as well.
        String retStr = res.getString("FullDateTime");
        // Add a timezone if the offset hasn't been applied
        if (!useTimeOffset() && getTimeOffset() != 0) {
            retStr += " z";
        }
        if (timeFormatString != null) {
            retStr = timeFormatString;
        } else if (!isTimeIncluded()) {
            retStr = res.getString("DateOnly");
        }
        return retStr;
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    protected void fireStateChanged() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                // Lazily create the event:
                if (changeEvent == null) {
                    changeEvent = new ChangeEvent(this);
                }
                ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
            }
        }
    }

    private void jbInit() {
        Border comboBorder = UIManager.getBorder("PopupMenu.border");
        
        if (comboBorder == null) {        
        	// No popup menu border is set, so fall back to the text field border.
        	comboBorder = UIManager.getBorder("TextField.border");
        }
        
        dateText.setBorder(border1);
        dateText.setMinimumSize(new Dimension(200, 24));
        dateText.setPreferredSize(new Dimension(200, 24));
        this.setLayout(borderLayout1);
        dropdownButton.setMargin(new Insets(2, 2, 2, 2));
        dropdownButton.setPreferredSize(new Dimension(24, 24));
        dropdownButton.setMinimumSize(new Dimension(24,24));
        dropdownButton.addActionListener(
            new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    onButtonClick(evt);
                }
            });
        resetButton.setMaximumSize(new Dimension(24, 24));
        resetButton.setMinimumSize(new Dimension(24, 24));
        resetButton.setPreferredSize(new Dimension(24, 24));
        resetButton.setBorderPainted(false);
        // The icon is looked up next to the JDateTimePicker class; if it is absent, the button
        // shows an X instead.
        URL deleteGif = JDateTimePicker.class.getResource("delete24.gif");
        if (deleteGif != null) {
            resetButton.setIcon(new ImageIcon(deleteGif));
        } else {
            resetButton.setText("X");
        }
        resetButton.addActionListener(
            new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    resetButton_actionPerformed(e);
                }
            });
        resetButton.setToolTipText(res.getString("DeleteButtonToolTip"));
        jPanel1.setLayout(borderLayout2);
        dateText.setText("");
        // A click on the label opens the dropdown, just as the arrow does.
        dateText.addMouseListener(new TextMouseListener());
        setBorder(UIManager.getBorder("PopupMenu.border"));
        jPanel1.add(dropdownButton, BorderLayout.WEST);
        this.add(dateText, BorderLayout.CENTER);
        this.add(dateText, BorderLayout.CENTER);
        this.add(jPanel1, BorderLayout.EAST);
        jPanel1.add(resetButton, BorderLayout.CENTER);
        // Applies the enabled colours and opacity to the label and buttons at startup.
        setEnabled(true);
    }

    public void setParentFrame(JFrame p) {
        parentFrame = p;
    }

    public JFrame getParentFrame() {
        JFrame f = parentFrame;
        if (f == null) {
            // Falls back to the JFrame holding this panel's root pane; inside a dialog this yields
            // null, and JDialog then uses a shared hidden owner.
            if (getRootPane() != null && getRootPane().getParent() instanceof JFrame) {
                f = (JFrame) getRootPane().getParent();
            }
        }
        return f;
    }

    public void setResetButtonVisible(boolean rbv) {
        resetButton.setVisible(rbv);
        repaint();
    }

    public void setEnabled(boolean en) {
        super.setEnabled(en);
        if (en) {
            dateText.setBackground(UIManager.getColor("TextField.background"));
            dateText.setForeground(UIManager.getColor("TextField.foreground"));
            dateText.setOpaque(true);
            dropdownButton.setBackground(UIManager.getColor("ComboBox.buttonBackground"));
        } else {
            // When disabled, the label stops being opaque so its background is not filled, and its
            // foreground is left as it was.
            dateText.setBackground(UIManager.getColor("ComboBox.disabledBackground"));
            dateText.setOpaque(false);
        }
        // The button colours and enabled states are set on both paths.
        dropdownButton.setForeground(UIManager.getColor("ComboBox.foreground"));
        dropdownButton.setBackground(UIManager.getColor("ComboBox.buttonBackground"));
        dropdownButton.setEnabled(en);
        resetButton.setEnabled(en);
    }

    /**
     * Position the dropdown
     *
     * Try and position the dropdown below the dropdown button,
     * or above it if it would not fit on the screen, keeping it
     * horizontally within the screen.
     *
     * @param dlg dialog to position
     */
    private void setDropDownLocation(JDialog dlg) {
        Point p = new Point();
        Dimension screensz = Toolkit.getDefaultToolkit().getScreenSize();
        // Screen size comes from the default toolkit and the insets come from the default screen
        // device, so positions assume that screen.
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());
        Rectangle dlgRect = dlg.getBounds();
        p = dropdownButton.getLocationOnScreen();
        // If the gui will not fit into the screen space below the drop-down button, 
        // Place it in the screen space above the button.
        int y = (p.y - 1) + dateText.getSize().height;
        if (y + dlgRect.height > screensz.height - screenInsets.bottom) {
            y = p.y - dlgRect.height - 1;
        }
        // Line up the right edge of the dialog with the right edge of the button.
        int x = p.x + dropdownButton.getWidth() - dlg.getWidth();
        // If the dialog will be off the screen move it so it is fully on the screen.
        if (x < screenInsets.left) {
            x = screenInsets.left;
        }
        // When the dialog is wider than the usable screen, this right-edge check runs last and
        // wins, which pushes the dialog past the left inset.
        if (x + dlg.getWidth() > screensz.getWidth() - screenInsets.right) {
            x = screensz.width - screenInsets.right - dlg.getWidth();
        }
        dlg.setLocation(x, y);
    }

    /**
     * evt is null when this is called from the label's mouse listener, and it is not read.
     */
    private void onButtonClick(ActionEvent evt) {
        // Empty label text means no date is shown, so the picker opens on its own default;
        // otherwise it opens on the displayed date.
        if ("".equals(dateText.getText())) {
            picker = new JDateTimePicker();
        } else {
            picker = new JDateTimePicker(_displayDate);
        }
        picker.setIncludeTime(includeTime);
        picker.setHideOnSelect(false);
        // Pass any time offset on to the picker
        if (getTimeOffset() != 0) {
            picker.setTimeOffset(getTimeOffset());
            picker.setUseTimeOffset(useTimeOffset());
        }
        // The picker being hidden is what triggers ComponentHiddenListener to copy the result back
        // and close the dialog.
        picker.addComponentListener(new ComponentHiddenListener());
        // The dialog is modal, so setVisible below blocks until the dialog is disposed; that is
        // why dropdownShowing has to be set before that call.
        dlg = new JDialog(getParentFrame(), true);
        dlg.setResizable(false);
        dlg.setUndecorated(true);
        dlg.getContentPane().add(picker);
        dlg.pack();
        setDropDownLocation(dlg);
        dropdownShowing = true;
        dlg.setVisible(true);
    }

    private String dateToString(Date dt) {
        String retStr = null;
        SimpleDateFormat sdf = new SimpleDateFormat();
        // Dates are always formatted in UTC
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A null date gives null, which is what the reset button puts in the label.
        if (dt != null) {
            // The pattern is looked up on every call, so changes to the format or offset settings
            // show on the next format; an invalid custom pattern makes applyPattern throw
            // IllegalArgumentException.
            sdf.applyPattern(getTimeFormat());
            retStr = sdf.format(dt);
        }
        return retStr;
    }

    public String toString() {
        // Formats the value date rather than the display date, so no offset is applied here.
        String retStr = dateToString(getDate());
        return retStr;
    }

    public void selectAll() {
    }

    private static Date stringToDate(String s) {
        try {
            // Parses with the default locale's long date style; text that does not parse gives
            // null.
            return DateFormat.getDateInstance(DateFormat.LONG).parse(s);
        } catch (ParseException e) {
        }
        return null;
    }

    public static void main(String[] args) {
        JDialog dlg = new JDialog(new Frame(), true);
        JDateTimePickerCombo dtpc = new JDateTimePickerCombo();
        // -18000 seconds is minus five hours.
        dtpc.setTimeOffset(-18000);
        dtpc.setUseTimeOffset(true);
        dlg.getContentPane().add(dtpc);
        dlg.pack();
        // The modal dialog blocks here until it is closed, and then the chosen value is printed.
        dlg.setVisible(true);
        System.out.println(dtpc.toString());
        System.exit(0);
    }

    public void resetButton_actionPerformed(ActionEvent e) {
        // Clears both dates and the label; no change listeners are notified.
        setDate(null);
    }

    private class ComponentHiddenListener extends ComponentAdapter {

        public void componentHidden(ComponentEvent evt) {
            // -1 stands for no previous date, so a first pick counts as a change.
            long oldTime = -1l;
            if (date != null) {
                oldTime = date.getTime();
            }
            // Going through setUseTimeOffset marks the choice as made by the user, so later
            // setTimeOffset calls no longer switch the offset on.
            setUseTimeOffset(((JDateTimePicker) evt.getSource()).useTimeOffset());
            int selectedButton = ((JDateTimePicker) evt.getSource()).getSelectedButton();
            // Only a selected button value of 1 takes the picker's dates; any other value just
            // closes the dialog and leaves both dates unchanged.
            if (selectedButton == 1) {
                // Work out what the date in domain time should be 
                // and set the field, apply the time offset as required
                _displayDate = ((JDateTimePicker) evt.getSource()).getUTCDate();
                date = ((JDateTimePicker) evt.getSource()).getDate();
                // With a null display date, the label keeps its previous text.
                if (_displayDate != null) {
                    dateText.setText(dateToString(_displayDate));
                }
                dlg.dispose();
                dropdownShowing = false;
                // If the date has been changed, notify any interested listeners
                if (date != null && date.getTime() != oldTime) {
                    // Listeners are notified on the event dispatch thread, after the dropdown has
                    // closed.
                    Runnable worker = new Runnable() {

                        public void run() {
                            fireStateChanged();
                        }
                    };
                    SwingUtilities.invokeLater(worker);
                }
            } else {
                dlg.dispose();
                dropdownShowing = false;
            }
        }
    }

    private class TextMouseListener extends MouseAdapter {

        /**
         * Ignored while the dropdown is already showing or while the combo is disabled.
         */
        public void mouseClicked(MouseEvent e) {
            if (!dropdownShowing && isEnabled()) {
                onButtonClick(null);
            }
        }
    }
}
