/*
 * Shows a formatted date-time label with a drop-down arrow that opens an undecorated dialog
 * holding a JDateChooser. The dialog edits a clone of dropDownCalendar. OK copies the chosen
 * instant and zone back through updateDisplayedTime and notifies the registered ChangeListeners,
 * while Cancel, a second arrow click or the dialog losing focus just hide it. displayedDialog is
 * non-null only while a dialog is open, and it decides whether the arrow opens or closes. A time
 * of 0 means no time: the label is blank and the calendar keeps its previous time.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicArrowButton;

import uk.org.minerio.i18n.Common;

public class JDateChooserDropDown {
    private final List<ChangeListener> changeListeners;
    public final JComponent component;

    private final JLabel label;
    private final SimpleDateFormat format;
    /**
     * Seeds each dialog; timeInMillis is copied into it every time the dialog opens, unless that
     * time is 0.
     */
    private Calendar dropDownCalendar = Calendar.getInstance();
    /**
     * The selected instant: it starts at construction time, and 0 means none.
     */
    private long timeInMillis = System.currentTimeMillis();
    public JDialog displayedDialog;
    private final BasicArrowButton dropDownButton;

    public JDateChooserDropDown(final JViewer viewer) {
        new JDateChooser(Calendar.getInstance(), viewer);
        this.component = new JPanel(new BorderLayout());
        format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
        label = new JLabel(format.format(Calendar.getInstance().getTime()));
        this.component.add(label);

        dropDownButton = new BasicArrowButton(BasicArrowButton.SOUTH);
        changeListeners = new ArrayList<ChangeListener>();
        dropDownButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                /* clicked to open dialog */
                if (displayedDialog == null) {
                    /* create */
                    Container window = component.getTopLevelAncestor();
                    final JDialog dialog = window instanceof Frame ? new JDialog((Frame) window) : new JDialog(
                            (Dialog) window);
                    JPanel panel = new JPanel(new BorderLayout());
                    dialog.setContentPane(panel);
                    panel.setBorder(BorderFactory.createLineBorder(Color.black));

                    /* fill the date time picker with the selected time or current calendar time if not */
                    format.setCalendar(dropDownCalendar);
                    if (timeInMillis != 0) {
                        dropDownCalendar.setTimeInMillis(timeInMillis);
                    }
                    // The chooser edits a clone, so Cancel or focus loss leaves dropDownCalendar
                    // untouched.
                    final JDateChooser chooser = new JDateChooser((Calendar) dropDownCalendar.clone(), viewer);
                    dialog.add(chooser.component);

                    final JButton ok = new JButton(Common.OK);
                    ok.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // displayedDialog is still set at this point, so updateDisplayedTime
                            // does not move dropDownCalendar's time; the next open copies
                            // timeInMillis in anyway.
                            updateDisplayedTime(chooser.getSelectedTime(), chooser.getTimeZone());
                            for (ChangeListener listener : changeListeners) {
                                listener.stateChanged(new ChangeEvent(dialog));
                            }
                            dialog.setVisible(false);
                            displayedDialog = null;
                        }
                    });

                    final JButton cancel = new JButton(Common.CANCEL);
                    cancel.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            dialog.setVisible(false);
                            displayedDialog = null;
                        }
                    });
                    JPanel buttonPanel = new JPanel();
                    buttonPanel.add(ok);
                    buttonPanel.add(cancel);
                    dialog.add(buttonPanel, BorderLayout.SOUTH);
                    dialog.setResizable(false);
                    // setUndecorated has to come before pack, which makes the dialog displayable;
                    // Swing rejects the change after that.
                    dialog.setUndecorated(true);
                    dialog.setLocation(component.getLocationOnScreen());
                    Rectangle screenBounds = dialog.getGraphicsConfiguration().getBounds();
                    Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(dialog.getGraphicsConfiguration());
                    dialog.pack();

                    // Places the dialog just below the component, or higher if it would run past
                    // the usable screen bottom. With a screen at y 0 that is 1080 pixels high, a
                    // 40-pixel bottom inset, a 400-pixel dialog and a 25-pixel component at y 900,
                    // y = min(925, 640) = 640.
                    dialog.setLocation(
                            dialog.getX(), Math.min(
                            dialog.getY() + component.getHeight(),
                            screenBounds.y + screenBounds.height - dialog.getHeight() - screenInsets.bottom));
                    dialog.setVisible(true);

                    dialog.addWindowFocusListener(new WindowFocusListener() {
                        public void windowGainedFocus(WindowEvent e) {
                        }

                        // Focus moving outside closes the dialog without applying the selection.
                        public void windowLostFocus(WindowEvent e) {
                            dialog.setVisible(false);
                            displayedDialog = null;
                        }
                    });

                    displayedDialog = dialog;
                } else {
                    /* dispose */
                    displayedDialog.setVisible(false);
                    displayedDialog = null;
                }
            }
        });
        this.component.add(dropDownButton, BorderLayout.EAST);
    }

    public void setEnabled(boolean enabled) {
        dropDownButton.setEnabled(enabled);
        label.setEnabled(enabled);
    }

    public void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    /**
     * A time of 0 blanks the label. Otherwise the label is formatted in the given zone, and the
     * calendar time is only updated while no dialog is open.
     */
    public void updateDisplayedTime(long timeInMillis, TimeZone timeZone) {
        this.timeInMillis = timeInMillis;
        format.setTimeZone(timeZone);
        if (timeInMillis == 0) {
            label.setText("");
        } else {
            label.setText(format.format(new Date(timeInMillis)));
            if (displayedDialog == null) {
                dropDownCalendar.setTimeInMillis(timeInMillis);
            }
        }
    }

    public long getSelectedTime() {
        return timeInMillis;
    }

    public TimeZone getTimeZone() {
        return dropDownCalendar.getTimeZone();
    }
}
