/*
 * Shows incident images in a scrolling grid, with one column per batch and one row per channel,
 * and lets the user drill into a time range. An IncidentFinder, set through setIncidentFinder,
 * runs the searches and reports back through the IncidentObserver methods, which move all UI work
 * onto the event thread. Double-clicking an image pushes its period onto two stacks and starts a
 * narrower search on a background thread. At the finest period it notifies the
 * IncidentFoundListeners instead. The refresh button's icon records whether a search is running,
 * and a popup menu of cameras edits the finder's camera bit mask.
 */
package uk.org.minerio.incidentfinder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Stack;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.HostData;

/**
 * Responsible for displaying the panel that houses the Incident Finder user
 * interface.
 *
 */
public class IncidentFinderPanel
    extends JPanel
    implements IncidentObserver, MouseListener, ActionListener {
    private static final String REFRESH = "Refresh";
    private static final String CANCEL = "Cancel";

    /**
     * Built from the finder's cameras in setIncidentFinder, so that method must run before any
     * popup is shown.
     */
    private JPopupMenu popupMenu;
    private final JPanel grid;
    /**
     * Guarded by this panel's lock, since both adding and firing are synchronized.
     */
    private final List<IncidentFoundListener> listeners;

    /**
     * Creates a new IncidentFinderPanel
     */
    public IncidentFinderPanel() {
        JPanel northPanel = new JPanel(new BorderLayout());
        JPanel northPanel1 = new JPanel();
        setLayout(new BorderLayout());

        grid = new JPanel(new GridBagLayout());
        JScrollPane scrollPane = new JScrollPane(grid);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        add(scrollPane, BorderLayout.CENTER);
        // The refresh field and its icons are set by their initialisers before this constructor
        // body runs, even though they are declared at the end of the class.
        refresh.addActionListener(this);
        northPanel1.add(refresh);
        northPanel.add(northPanel1, BorderLayout.CENTER);
        add(northPanel, BorderLayout.SOUTH);
        listeners = new ArrayList<IncidentFoundListener>();
        setOpaque(true);
    }

    /**
     * Duplicates are ignored, so a listener added twice is told only once per incident.
     */
    public synchronized void addIncidentFoundListener(IncidentFoundListener listener) {
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void newImagesAvailable(final List<IncidentImage> images, final Calendar start,
        final Calendar end) {
        // Swing components are changed only on the event thread, whichever thread reports the
        // images.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    for(IncidentImage i: images) {
                        IncidentImagePanel ip = new IncidentImagePanel(i, start, end);
                        GridBagConstraints c = new GridBagConstraints();
                        ip.addMouseListener(IncidentFinderPanel.this);
                        c.ipadx = 10;
                        c.ipady = 10;

                        // Each batch forms one grid column and each channel one row. In the second
                        // batch (imagesFound 1), an image from channel 3 lands at column 1, row 3.
                        c.gridx = imagesFound;
                        c.gridy = i.channel;
                        grid.add(ip, c);
                        validate();
                        // validate() lays out the new panel first, so its bounds are real before
                        // scrolling to it.
                        grid.scrollRectToVisible(ip.getBounds());
                    }

                    // Incremented once per batch after the loop, not once per image, so a whole
                    // batch shares one column.
                    imagesFound++;
                }
            });
    }

    public void setIncidentFinder(IncidentFinder finder) {
        // The popup is rebuilt from this finder's cameras, then a search with no explicit range
        // starts straight away.
        _finder = finder;
        popupMenu = buildPopupMenu();
        _finder.find(this);
    }

    public IncidentFinder getIncidentFinder() {
        return _finder;
    }

    public void incidentSearchComplete() {
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refresh.setIcon(refreshIcon);
                    refresh.setText(REFRESH);
                    // Zeroing the column counter starts the next batch in column 0 and also
                    // releases the polling thread in runIncidentFinder.
                    imagesFound = 0;
                }
            });
    }

    public void incidentSearchStarting() {
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refresh.setIcon(cancelIcon);
                    refresh.setText(CANCEL);
                }
            });
    }

    public void actionPerformed(ActionEvent evt) {
        if(evt.getSource() == refresh) {
            // The icon's identity doubles as the search state. refreshIcon means idle; anything
            // else means a search is running, so the click cancels it.
            if(refresh.getIcon() == refreshIcon) {
                runIncidentFinder();
            } else {
                _finder.cancel();
            }
        } else {
            // Any other source is a camera item's model from the popup, and its selection has
            // already toggled by the time this fires.
            CameraButtonModel model = (CameraButtonModel) evt.getSource();

            if(model.isSelected()) {
                addCameraToIncidentFinder(model.camera.getChannel());
            } else {
                removeCameraFromIncidentFinder(model.camera.getChannel());
            }
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Popup triggers are checked on both press and release because platforms differ on which event
     * carries the trigger.
     */
    public void mousePressed(MouseEvent e) {
        if(e.isPopupTrigger()) {
            showPopupMenu(e);
        }
    }

    public void mouseReleased(MouseEvent e) {
        if(e.isPopupTrigger()) {
            showPopupMenu(e);
        } else if(e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
            IncidentImagePanel panel = (IncidentImagePanel) e.getSource();

            // Any running search is cancelled before zooming in or reporting the image.
            _finder.cancel();

            /* Zoom down a period, unless we're on 30 second scale in which
             * case fire an event notifying interested parties that the person
             * selected an interesting image.
             */
            boolean fetchMoreImages = true;

            // Periods step from 86400 to 3600 to 300 to 30 seconds. Any other value, including 30,
            // reports the image instead of zooming.
            if(_selectedPeriod == 86400) {
                _selectedPeriod = 3600;
            } else if(_selectedPeriod == 3600) {
                _selectedPeriod = 300;
            } else if(_selectedPeriod == 300) {
                _selectedPeriod = 30;
            } else {
                fireIncidentFoundEvent(panel);
                fetchMoreImages = false;
            }

            if(fetchMoreImages) {
                // Only a zoom pushes the image's period, so Refresh at thirty seconds still
                // searches the range that was zoomed into.
                periodStart.push(panel.getPeriodStart());
                periodEnd.push(panel.getPeriodEnd());
                runIncidentFinder();
            }
        }
    }

    /* Responsible for clearing the display and running the incident finder thread. */
    private void runIncidentFinder() {
        // The grid is cleared on the event thread before the search thread starts.
        grid.removeAll();
        validate();
        repaint();

        Thread t = new Thread() {
                public void run() {
                    // Polls every 10 ms until incidentSearchComplete zeroes imagesFound, so the
                    // new search starts only after the previous one has reported completion. If no
                    // batch has arrived, it goes on at once.
                    while(imagesFound > 0) {
                        try {
                            Thread.sleep(10);
                        } catch(InterruptedException ex) {
                            Logger.getLogger(getClass()).error("", ex);
                        }
                    }

                    // The top period searches with no range, while narrower periods search the
                    // range last pushed by a double-click.
                    if(getSelectedPeriod() == 86400) {
                        getIncidentFinder().find(IncidentFinderPanel.this);
                    } else {
                        getIncidentFinder().find(periodStart.peek(), periodEnd.peek(),
                            getSelectedPeriod(), IncidentFinderPanel.this);
                    }
                }
            };

        t.start();
    }

    private JPopupMenu buildPopupMenu() {
        JPopupMenu popup = new JPopupMenu("Cameras");
        Host host = _finder.getHostAddress();
        HostData data = host.getHostData();
        Camera[] cameras = data.getCameras();

        for(Camera camera: cameras) {
            CameraButtonModel model = new CameraButtonModel(camera);
            JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(camera.getTitle());

            // Channel n maps to bit n-1. For example, channel 3 gives mask 4 (binary 100), and the
            // item starts checked if the finder's mask has that bit set.
            int cameraMask = 1 << (camera.getChannel() - 1);

            if((cameraMask & _finder.getCameraMask()) == cameraMask) {
                model.setSelected(true);
            }

            // Listening on the model rather than the menu item lets actionPerformed recover the
            // camera from the event source.
            model.addActionListener(this);
            menuItem.setModel(model);
            popup.add(menuItem);
        }

        return popup;
    }

    public void cancel() {
        _finder.cancel();
    }

    private static class CameraButtonModel extends JToggleButton.ToggleButtonModel {
        final Camera camera;

        CameraButtonModel(Camera camera) {
            this.camera = camera;
        }
    }

    private void showPopupMenu(MouseEvent e) {
        popupMenu.show((Component) e.getSource(), e.getX(), e.getY());
    }

    private void removeCameraFromIncidentFinder(int channel) {
        long mask = _finder.getCameraMask();
        // Clears bit channel-1. For example, channel 2 on mask binary 111 leaves 101.
        mask &= ~(1L << (channel - 1));
        _finder.setCameraMask(mask);
    }

    private void addCameraToIncidentFinder(int channel) {
        long mask = _finder.getCameraMask();
        // Sets bit channel-1. For example, channel 2 on mask binary 101 gives 111.
        mask |= 1L << (channel - 1);
        _finder.setCameraMask(mask);
    }

    /**
     * Synchronized with addIncidentFoundListener, so the list cannot change while it is iterated
     * here.
     */
    private synchronized void fireIncidentFoundEvent(IncidentImagePanel panel) {
        for(IncidentFoundListener l: listeners) {
            l.incidentFound(panel);
        }
    }

    private int getSelectedPeriod() {
        return _selectedPeriod;
    }

    /**
     * actionPerformed compares refreshIcon by identity, so the button must hold this same
     * instance.
     */
    private final ImageIcon refreshIcon = new ImageIcon(getClass()
             .getResource("quick_restart.png"));
    private final ImageIcon cancelIcon = new ImageIcon(getClass()
             .getResource("messagebox_critical.png"));
    private final JButton refresh = new JButton(REFRESH, refreshIcon);
    /**
     * Hold the start and end of each zoomed period; runIncidentFinder reads only the top of each
     * stack.
     */
    private final Stack<Calendar> periodStart = new Stack<Calendar>();
    private final Stack<Calendar> periodEnd = new Stack<Calendar>();
    private IncidentFinder _finder;
    /**
     * The current zoom period in seconds, starting at the full-day step. Only mouseReleased
     * changes it, each time to the next smaller step.
     */
    private int _selectedPeriod = 86400;
    /**
     * Counts the columns added since the last completed search, and is also read by the polling
     * thread in runIncidentFinder.
     */
    private int imagesFound;
}
