package uk.org.minerio.swing;

import fj.Effect;
import fj.data.Option;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.control.ActivityDBControlSupport;
import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.EventDBControl;
import uk.org.minerio.control.EventDBControlSupport;
import uk.org.minerio.control.EventDBEvent;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.PropertyFirer;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.event.JEventDBTableListener;
import uk.org.minerio.event.SearchEventListener;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.swing.common.JStatusBar;

/**
 * This class is responsible for displaying and controlling a list
 * of alarm events
 */
public final class JEventDBTable
        extends JPanel
        implements EventDBControl,
        ListSelectionListener,
        KeyListener,
        PropertyChangeListener,
        ActionListener,
        PropertyFirer
{
    private static final ResourceBundle resources = ResourceBundle.getBundle("uk.org.minerio.swing.JEventDBTable");
    private static final String ALARM_TEXT = resources.getString("Alarm_Text");
    private static final String CAMERA = resources.getString("Camera");
    private static final String COPY = resources.getString("Copy");
    private static final String DATE_TIME_ALARM = resources.getString("Date_Time_Of_Alarm");
    private static final String DOWNLOAD_EVENT = resources.getString("DownloadEvent");
    private static final String EVENTS_10 = resources.getString("10_Events");
    private static final String EVENTS_100 = resources.getString("100_Events");
    private static final String EVENTS_50 = resources.getString("50_Events");
    private static final String EVENT_FILTER = resources.getString("EventFilter");
    private static final String FILTER = resources.getString("Filter");
    private static final String GET_NEXT = resources.getString("Get_Next");
    private static final String GET_PREVIOUS = resources.getString("Get_Previous");
    private static final String LATEST_MATCH_AT = resources.getString("latest_match_at");
    private static final String NO_CAMERA = resources.getString("NoCamera");
    private static final String PLEASE_WAIT_SEARCHING = resources.getString("Please_wait_searching");
    private static final String REFRESH_EVENT_LIST = resources.getString("Refresh_Event_List");
    private static final String RESULTS_SO_FAR = resources.getString("results_so_far_");
    private static final String SEARCHING_COMPLETE = resources.getString("SearchingComplete");
    private static final String SEARCHING_FOUND = resources.getString("Searching_found");
    private static final String VIDEO = resources.getString("Video");
    public static final String ALL = resources.getString("ALL");
    public static final String GPS = resources.getString("GPS");
    public static final String SYSTEM = resources.getString("SYSTEM");
    public static final String VMD = resources.getString("VMD");
    public static final String ZONE = resources.getString("ZONE");

    private static final String ACTIVITY_SEARCH_STRING = "Act_";

    private static final String[] columnNames = {
            // This is an array to be given to JTable.
            DATE_TIME_ALARM,
            CAMERA,
            ALARM_TEXT,
            VIDEO };

    private static final String ACTIVITY_FILTER = resources.getString("ActivityFilter");

    private static final String CLEAR_ALL_FILTERS = resources.getString("ClearAllFilters");

    @SuppressWarnings("FieldCanBeLocal")
    private final AlarmTableModel tableModel = new AlarmTableModel();

    @SuppressWarnings("FieldCanBeLocal")
    private final JTable table = new JTable(tableModel);

    @SuppressWarnings("FieldCanBeLocal")
    private final JScrollPane scrollPane = new JScrollPane(table);

    private final JPopupMenu popup = new JPopupMenu();

    private final JMenuItem downloadItem = new JMenuItem(DOWNLOAD_EVENT);

    private final JMenuItem refresh = new JMenuItem(REFRESH_EVENT_LIST);

    private final JMenuItem copy = new JMenuItem(COPY);

    private final JMenu getPrevious = new JMenu(GET_PREVIOUS);

    private final JMenuItem previous10 = new JMenuItem(EVENTS_10);

    private final JMenuItem previous50 = new JMenuItem(EVENTS_50);

    private final JMenuItem previous100 = new JMenuItem(EVENTS_100);

    private final JMenu getNext = new JMenu(GET_NEXT);

    private final JMenuItem next10 = new JMenuItem(EVENTS_10);

    private final JMenuItem next50 = new JMenuItem(EVENTS_50);

    private final JMenuItem next100 = new JMenuItem(EVENTS_100);

    private final JMenu filter = new JMenu(FILTER);

    private final JMenuItem activityFilter = new JMenuItem(ACTIVITY_FILTER);

    private final JMenuItem eventFilter = new JMenuItem(EVENT_FILTER);

    private final JMenuItem clearAllFilters = new JMenuItem(CLEAR_ALL_FILTERS);

    private final EventDBControlSupport eventSupport = new EventDBControlSupport(this);

    private final ActivityDBControlSupport activitySupport = new ActivityDBControlSupport(this);

    private EventDBEvent[] alarms;

    private EventFilterSearchListener _filterSearchListener;

    private boolean _selectionEventReceived;

    private boolean _selectionValid;

    private List<JEventDBTableListener> _jEventDBTableListeners;

    private Timer _selectionTimer;

    private boolean _updateInProgress;

    private Camera[] _cameras;
    private Host _currentHostName;
    private static final int SELECTION_DELAY_PERIOD = 250;

    /**
     * Creates a vanilla <code>JEventDBTable</code>.
     */
    public JEventDBTable(
            final Option<Effect<EventDBEvent>> download,
            final boolean respondToListSelectionEvents,
            final boolean refreshAutomaticallyOnNewHost
    ) {
        this.download = download;
        this.refreshAutomaticallyOnNewHost = refreshAutomaticallyOnNewHost;
        setLayout(new BorderLayout());
        // JTable, registered with a new AlarmTableModel
        table.setForeground(Color.white);
        add(scrollPane, BorderLayout.CENTER);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setDefaultRenderer(String.class, new CustomCellRenderer());
        table.setDefaultRenderer(Boolean.class, new CustomCellRenderer());
        table.setDefaultRenderer(Integer.class, new CustomCellRenderer());
        table.getTableHeader().setDefaultRenderer(new CustomHeaderCellRenderer());
        initColumnSizes(table, tableModel);
        initPopupMenu();

        MouseAdapter listener = new MouseAdapter()
        {
            public void mousePressed(final MouseEvent ev) {
                // Cleared on every press so that mouseClicked can tell whether this click also
                // produced a selection event. If it did, valueChanged has already started the
                // timer.
                setSelectionEventReceived(false);
                if (ev.isPopupTrigger()) {
                    int row = table.rowAtPoint(ev.getPoint());
                    int column = table.columnAtPoint(ev.getPoint());

                    // rowAtPoint returns -1 when the pointer is below the last row;
                    // changeSelection is still called with that value.
                    if (!table.isRowSelected(row)) {
                        // Select the row under the pointer before showing the popup.
                        table.changeSelection(row, column, false, false);
                    }
                    popup.show(ev.getComponent(), ev.getX(), ev.getY());
                }
            }

            public void mouseReleased(final MouseEvent ev) {
                if (ev.isPopupTrigger()) {
                    int row = table.rowAtPoint(ev.getPoint());
                    int column = table.columnAtPoint(ev.getPoint());

                    if (!table.isRowSelected(row)) {
                        // Select the row under the pointer before showing the popup.
                        table.changeSelection(row, column, false, false);
                    }
                    popup.show(ev.getComponent(), ev.getX(), ev.getY());
                }

            }

            public void mouseClicked(final MouseEvent ev) {
                // A single click on a row that is already selected fires no selection event, so
                // the timer is started here instead. This lets the user re-send the same event to
                // the viewer.
                if ((ev.getClickCount() == 1) &&
                        getSelectionEventReceived() == false) {

                    gotoCurrentEvent();
                } // end of if (e.getClickCount() == 1)
            } // end of mouseClicked()

        };
        table.addMouseListener(listener);
        table.getTableHeader().addMouseListener(listener);
        if (respondToListSelectionEvents)
            table.getSelectionModel().addListSelectionListener(this);
        table.addKeyListener(this);
    }

    public void actionPerformed(final ActionEvent ev) {
        (new SelectionTask()).run();
    }

    public void gotoCurrentEvent() {
        // Restarting rather than starting again means several clicks or selections within 250 ms
        // produce only one event change.
        if (getSelectionTimer().isRunning()) {
            getSelectionTimer().restart();
        } else {
            getSelectionTimer().start();
        }
    }

    public EventDBControlSupport getEventDBControlSupport() {
        return eventSupport;
    }

    /**
     * @return ActivityDBControlSupport
     */
    public ActivityDBControlSupport getActivityDBControlSupport() {
        return activitySupport;
    }

    /**
     * Returns the JTable which renders the list of events.
     */
    public JTable getJTable() {
        return table;
    }

    /**
     * Sets the <code>ControlSet</code> which has control over the
     * mechanism by which alarms and nearby image frames are found.
     * The control set is responsible for transferring the alarm
     * list to this <code>JEventDBTable</code>.
     *
     * @param newCS New ControlSet value
     */
    public void setControlSet(ControlSet newCS) {
        // The JEventDBTable has been added as a PropertyChangeListener on
        // the current ControlSet, it should therefore be removed before a
        // new ControlSet is added
        if (getControlSet() != null) {
            getControlSet().removePropertyChangeListener(this);
        }
        eventSupport.setControlSet(newCS, refreshAutomaticallyOnNewHost);
        // Added as a PropertyChangeListener to new ControlSet
        if (newCS != null) {
            newCS.addPropertyChangeListener(this);
        }
    }

    /**
     * Returns the <code>ControlSet</code> being
     * used to control retrieval and selection
     * of alarms.
     *
     * @return the <code>ControlSet</code> currently in
     *         use with this <code>JEventDBTable</code>.
     */
    public ControlSet getControlSet() {
        return eventSupport.getControlSet();
    }

    /**
     * Sets the period, in seconds, by which the terminal viewer
     * looks into the past when an event is selected.
     */
    public void setPreAlarmPeriod(final int seconds) {
        eventSupport.setPreAlarmPeriod(seconds);
    }

    /**
     * Return the number of seconds that the terminal viewer is to go
     * back into the past to find an alarmed frame.
     *
     * @see #setPreAlarmPeriod
     */
    public int getPreAlarmPeriod() {
        return eventSupport.getPreAlarmPeriod();
    }

    /**
     * Set the action to be performed on selection of an event in the
     * event list.
     */
    public void setActionOnEventSelect(final uk.org.minerio.swing.State action) {
        eventSupport.setActionOnEventSelect(action);
    }

    /**
     * Get the action performed on selection of an event in the
     * event list.
     *
     * @see #setActionOnEventSelect
     */
    public uk.org.minerio.swing.State getActionOnEventSelect() {
        return eventSupport.getActionOnEventSelect();
    }

    /**
     * Issue commands to the alarm viewer to change the alarm frame which
     * is to be shown.
     */
    public synchronized void changeAlarmEvent(final EventDBEvent eventDBEvent) {
        if (eventDBEvent != null) {
            // Inform any registered JEventDBTableListeners that this event has
            // been selected.
            for (JEventDBTableListener jEventDBTableListener : getJEventDBTableListeners()) {
                jEventDBTableListener.eventDBEventSelected(eventDBEvent);
            }
            // Change the alarm event
            eventSupport.changeAlarmEvent(eventDBEvent);

            // The selected event now matches what the viewer shows.
            _selectionValid = true;
        }
    }

    /**
     * Called when the host changes. The array of alarms provided as parameter
     * will be used as the new list of alarm events to be displayed.
     *
     * @param newAlarms New list of alarms
     */
    public void onHostChange(final EventDBEvent[] newAlarms) {
        // If automatic refresh on a new host is disabled, clear the list
        if (!refreshAutomaticallyOnNewHost &&
                newAlarms != null) {
            rebuildAlarmList(null);
        } else {
            rebuildAlarmList(newAlarms);
        }
    }

    /**
     * <code>EventDBControl</code> interface
     */
    public void stopCurrentSearch() {
        if (isSearchEventCGI()) {
            eventSupport.stopCurrentSearch();
        } else {
            activitySupport.stopCurrentSearch();
        }
    }

    /**
     * <code>EventDBControl</code> interface
     */
    public void searchStarting() {
        EventDBEvent[] searchEvents = new EventDBEvent[0];
        rebuildAlarmList(searchEvents);
        // If not already assigned
        if (_filterSearchListener == null) {
            if (isSearchEventCGI()) {
                eventSupport.addSearchEventListener(getEventFilterSearchListener());
            } else {
                activitySupport.addSearchEventListener(getEventFilterSearchListener());
            }
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JStatusBar.getMainSystemStatusBar().setMainMessage(PLEASE_WAIT_SEARCHING);
                JStatusBar.getMainSystemStatusBar().setShowIndeterminateProgress();
            }
        });
    }

    /**
     * <code>EventDBControl</code> interface
     *
     * @param foundSoFar The number found so far.
     * @param latestMatch The latest match.
     */
    public void searchUpdateAvailable(final int foundSoFar, final EventDBEvent latestMatch) {
        String retStr =
                SEARCHING_FOUND + " " +
                        foundSoFar +
                        RESULTS_SO_FAR + " " +
                        LATEST_MATCH_AT + " " +
                        latestMatch.getGregorianStartTime(true);

        JStatusBar.getMainSystemStatusBar().setMainMessage(retStr);
    }

    /**
     * <code>EventDBControl</code> interface
     *
     * @param newAlarms An array of new alarms.
     */
    public void searchComplete(final EventDBEvent[] newAlarms) {
        rebuildAlarmList(newAlarms);
        // Clear the message that was displayed when search started
        JStatusBar.getMainSystemStatusBar().setMainMessage("");
        JStatusBar.getMainSystemStatusBar().setShowProgress(false);

        int foundCount = 0;
        if (newAlarms != null) {
            foundCount = newAlarms.length;
            // A single hit means the range consumed by the last previous/next request was not
            // used, so it is reset; zero hits leave the range as it was before the search.
            if (foundCount == 1) {
                // In this situation there is only one event found, however the
                // current event range would still have been used by the
                // getPreviousAlarms() or getNextAlarms() call, before the
                // search that returned one hit, was run. A new range is
                // required as it has not been used. However if zero events are
                // returned then the range would be as it was before the search.
                resetRange();
            }
        }
        JStatusBar.getMainSystemStatusBar().setMainMessage(SEARCHING_COMPLETE + " " + foundCount, 7000);
    }

    public void download() {
        for (Effect<EventDBEvent> d : download) {
            d.e(getCurrentEvent());
        }
    }

    /**
     * This method will perform the default 'refresh' action for a control,
     * if it exists
     */
    public void refresh() {
        if (isSearchEventCGI()) {
            eventSupport.refresh();
        } else {
            activitySupport.refresh();
        }
    }

    /**
     * This method makes a copy the table contents
     * to the systems clipboard
     */
    public void copy() {
        TableModel model = table.getModel();
        StringBuilder builder = new StringBuilder();
        // Produces comma-separated rows joined by newlines with no header and no quoting; commas
        // inside alarm text are copied as-is.
        for (int row = 0; row < model.getRowCount(); row++) {
            for (int col = 0; col < model.getColumnCount(); col++) {
                builder.append(model.getValueAt(row, col));
                if (col < model.getColumnCount() - 1) {
                    builder.append(',');
                }
            }
            if (row < model.getRowCount() - 1) {
                builder.append('\n');
            }
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(builder.toString()), null);
    }

    /**
     * Starts a search for alarms matching the event query parameters.
     */
    public void filter() {
        eventSupport.startSearching();
    }

    /**
     * <code>EventDBControl</code> interface.
     * Gets a number of alarms earlier than the first one on the current list.
     *
     * @param listLength How many previous alarm events to get.
     * @see EventDBControl#getPreviousAlarms(int)
     */
    public void getPreviousAlarms(final int listLength) {
        long startTimeMillis;
        if (isSearchEventCGI()) {
            if ((alarms != null) && (alarms.length > 0)) {
                // Julian start times are in seconds; they are scaled to milliseconds for the
                // property change and divided back to seconds for the support call, so 1000
                // seconds becomes 1000000 ms and then 1000 again.
                startTimeMillis = alarms[0].getJulianStartTime() * 1000L;
            } else if (alarms != null     //Search has found zero events
            ) {
                startTimeMillis = System.currentTimeMillis();
            } else {
                // No search has been run yet, start from the current time.
                startTimeMillis = System.currentTimeMillis();
            }
        } else {
            // An activity search that found nothing returns a single placeholder event whose text
            // is "Act_NONE"; its time is ignored so paging starts from now instead of from that
            // placeholder.
            if ((alarms != null) && (alarms.length > 0) &&
                    (alarms[0].getAlarm().compareTo(ACTIVITY_SEARCH_STRING + "NONE") != 0)
            ) {
                startTimeMillis = alarms[0].getJulianStartTime() * 1000L;
            } else {
                // No usable events in the list, start from the current time.
                startTimeMillis = System.currentTimeMillis();
            }
        }
        ViewerProperties.alarmStartTime.changed(this, 0L, startTimeMillis);

        // The cast to int keeps whole seconds only; for example 1700000000123 ms becomes
        // 1700000000.
        getPreviousAlarms(listLength, (int) (startTimeMillis / 1000L));
    }

    /**
     * Gets a number of alarms later than the last one on the current list.
     *
     * @param listLength How many next alarm events to obtain.
     */
    public void getNextAlarms(final int listLength) {
        long endTimeMillis;
        // Check that alarms is not null, but also that there are alarms in
        // the array
        if ((alarms != null) && (alarms.length > 0)) {
            int lastItem = alarms.length - 1;
            endTimeMillis = (alarms[lastItem].getJulianStartTime() * 1000L);
        } else {
            endTimeMillis = System.currentTimeMillis();
        }

        ViewerProperties.alarmEndTime.changed(this, 0L, endTimeMillis);

        getNextAlarms(listLength, (int) (endTimeMillis / 1000L));
    }

    /**
     * <code>EventDBControl</code> interface.
     *
     * @param listLength How many previous events to get.
     * @param time       The time from which to get earlier events.
     * @see EventDBControl#getPreviousAlarms(int,int)
     */
    public void getPreviousAlarms(final int listLength, final int time) {
        if (isSearchEventCGI()) {
            eventSupport.getPreviousAlarms(listLength, time);
        } else {
            activitySupport.getPreviousAlarms(listLength, time);
        }
    }

    /**
     * Resets the search range of the active support object.
     */
    private void resetRange() {
        if (isSearchEventCGI()) {
            eventSupport.resetRange();
        } else {
            activitySupport.resetRange();
        }
    }

    /**
     * <code>EventDBControl</code> interface
     *
     * @param listLength How many next events to get.
     * @param time       The time from which to get the next events.
     * @see EventDBControl#getNextAlarms(int,int)
     */
    public void getNextAlarms(final int listLength, final int time) {
        if (isSearchEventCGI()) {
            eventSupport.getNextAlarms(listLength, time);
        } else {
            activitySupport.getNextAlarms(listLength, time);
        }
    }

    /**
     * Set the default number of alarms to load to this
     * and the underlying support thread.
     *
     * @param listLength The number of alarms.
     */
    public void setDefaultNumberOfAlarms(final int listLength) {
        // Both support objects get the same value so paging size does not change when the list
        // type switches.
        eventSupport.setDefaultNumberOfAlarms(listLength);
        activitySupport.setDefaultNumberOfAlarms(listLength);
    }

    /**
     * Sets the timeout for searching the event database.
     *
     * @param seconds number of seconds the client should wait for a search
     *                response
     */
    public void setSearchTimeout(final int seconds) {
        eventSupport.setSearchTimeout(seconds);
        activitySupport.setSearchTimeout(seconds);
    }

    /**
     * Returns the default number of alarms being loaded on the list.
     *
     * @return the default number of alarms
     */
    public int getDefaultNumberOfAlarms() {
        return eventSupport.getDefaultNumberOfAlarms();
    }

    /**
     * Selects the next event in the list if such exists.
     *
     * @throws IndexOutOfBoundsException if there is no next event
     */
    public void selectNextEvent()
            throws IndexOutOfBoundsException {
        int currentIndex;
        ListSelectionModel selectModel = table.getSelectionModel();
        currentIndex = selectModel.getLeadSelectionIndex();
        // The alarm list may not have been loaded yet.
        if ((alarms != null) &&
                (currentIndex < alarms.length - 1)) {
            selectModel.setSelectionInterval(currentIndex + 1, currentIndex + 1);
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Selects the previous event in the list if such exists.
     *
     * @throws IndexOutOfBoundsException if there is no previous event
     */
    public void selectPreviousEvent()
            throws IndexOutOfBoundsException {
        int currentIndex;
        ListSelectionModel selectModel = table.getSelectionModel();
        currentIndex = selectModel.getLeadSelectionIndex();
        if (currentIndex > 0) {
            selectModel.setSelectionInterval(currentIndex - 1, currentIndex - 1);

        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Checks to see if an event search is currently in progress.
     *
     * @return <code>true</code> if there is a search in progress, <code>false</code>
     *         otherwise
     */
    public boolean isSearchInProgress() {
        boolean retBoolean = false;
        Thread searchThread = eventSupport.getSearchThread();
        // Only the event support search thread is checked; activity searches are not seen here.
        if (searchThread != null) {
            retBoolean = searchThread.isAlive();
        }
        return retBoolean;
    }

    /**
     * Called when the the selection in the JTable changes.
     * Starts the selection timer if the selected value is no longer
     * changing.
     * <code>ListSelectionListener</code> interface.
     */
    public void valueChanged(final ListSelectionEvent ev) {
        // Set while updateUISelection moves the selection to follow the viewer. Ignoring those
        // events stops the viewer from being told to show the event it just reported.
        if (!_updateInProgress) {
            _selectionEventReceived = true;
            // If the event is set as valueIsAdjusting (i.e. there will be subsequent
            // events fired for this event) then do not do anything yet.
            // Otherwise the selection timer is started or restarted, so that
            // a quick series of selections results in a single event change.
            if (!ev.getValueIsAdjusting()) {
                if (getSelectionTimer().isRunning()) {
                    getSelectionTimer().restart();
                } else {
                    getSelectionTimer().start();
                }
            }
        }
    }

    /**
     * <code>KeyListener</code> interface.
     * When the up key is pressed on the first row, the previous events are
     * loaded; when the down key is pressed on the last row, the next events
     * are loaded.
     */
    public void keyPressed(final KeyEvent ev) {
        // Get the index of the last row in the table
        int lastIndexNumber = table.getRowCount() - 1;
        if (lastIndexNumber >= 0) {
            // If the up cursor key was pressed, and the first selected row of the
            // table is selected...
            if (ev.getKeyCode() == KeyEvent.VK_UP &&
                    table.getSelectedRow() == 0) {
                // ...create a thread to load the previous events and
                // select the new last row.
                //noinspection UnusedAssignment
                new Thread() {
                    // Start the thread as soon as it is constructed.
                    {
                        this.start();
                    }

                    public void run() {
                        // Load in the default amount of previous events
                        getPreviousAlarms(getDefaultNumberOfAlarms());
                        try {
                            // Wait while the search is processing
                            while (isSearchInProgress()) {
                                sleep(100);
                            }

                            // If the table contains more than one row
                            if (table.getRowCount() > 1) {
                                // Select the last row
                                table.changeSelection(table.getRowCount() - 1,
                                        0, false, false);
                            } else {
                                // Otherwise, select the first row
                                table.changeSelection(0, 0, false, false);
                            }
                        } catch (InterruptedException ex) {
                            Logger.getLogger(getClass()).error("", ex);
                        } // end of catch
                    } // end of run();
                }; // end of new Thread()
            } else if (ev.getKeyCode() == KeyEvent.VK_DOWN &&
                    table.getSelectedRow() == lastIndexNumber) {
                //noinspection UnusedAssignment
                new Thread() {
                    {
                        this.start();
                    }

                    public void run() {
                        // Load in the default amount of next events
                        getNextAlarms(getDefaultNumberOfAlarms());
                        try {
                            // Wait while the search is processing
                            while (isSearchInProgress()) {
                                sleep(100);
                            }
                            // Then, select the first row
                            table.changeSelection(0, 0, false, false);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(getClass()).error("", ex);
                        }
                    } // end of run();
                }; // end of new Thread()
            } // end of if(ev.getKeyCode() == KeyEvent.VK_DOWN)
        }
    }

    /**
     * <code>KeyListener</code> interface.
     *
     * Does nothing; key handling is done by keyPressed().
     */
    public void keyReleased(final KeyEvent ev) {
    }

    /**
     * <code>KeyListener</code> interface.
     *
     * Does nothing; key handling is done by keyPressed().
     */
    public void keyTyped(final KeyEvent ev) {
    }

    /**
     * Check to see if the selected event still matches what the viewer
     * is showing.
     *
     * @return True if the selection is valid.
     */
    private boolean isSelectionValid() {
        return _selectionValid;
    }

    /**
     * Used to determine which sort of search to instigate. Search
     * at the lowest level, Java to CGI search, or Java to proxy
     * search.
     *
     * @return boolean, true if search is to be to CGI, false if search
     * is to be to proxy.
     */
    private boolean isSearchEventCGI() {
        boolean ret = true;
        if ((alarms != null) && (alarms.length > 0)) {
            // The list type is inferred from the first event only: any alarm text containing
            // "Act_" switches every later search, refresh and paging call to the activity support
            // object. An empty or null list falls back to the event CGI path.
            ret = (!alarms[0].getAlarm().contains(ACTIVITY_SEARCH_STRING));
        }
        return ret;
    }

    /**
     * Reset any camera query if the host has changed. This requires an
     * update to the camera names currently displayed.
     */
    private void resetCameras() {
        ControlSet cs = getControlSet();
        if (cs != null) {
            JViewer vc = cs.getViewerControl();
            if (vc != null) {
                // A missing host also clears the cached cameras so they are fetched again once a
                // host appears.
                final Host host = vc.getHost().orSome((Host)null);
                if ((host != null) && ! host.equals(_currentHostName))
                    // Reset the array of Camera objects when the connected
                    // host changes
                    _cameras = null;
                else
                    if (host == null)
                        _cameras = null;

                _currentHostName = host;
            }
        }
    }

    /**
     * If the array of Camera objects is currently null (indicating that
     * there is no Camera information for the currently connected host),
     * retrieve this information via the ControlSet.
     *
     * @return the array of Camera objects currently assigned to this
     * object
     */
    private synchronized Camera[] getCameras() {
        // The camera array is cached until resetCameras clears it on a host change. It is
        // synchronized because the model reads it from the painting thread while rebuilds may come
        // from search threads.
        if (_cameras == null) {
            ControlSet cs = getControlSet();
            if (cs != null) {
                _cameras = cs.getCameras();
            }
        }
        return _cameras;
    }

    /**
     * Set the internal array to new value,
     * and force a repaint of the table.
     *
     * @param alarms The new array.
     */
    private void rebuildAlarmList(final EventDBEvent[] alarms) {
        // The cache is reset and refilled before the model fires, so that camera names are painted
        // from the new host's list.
        this.alarms = alarms;
        resetCameras();
        getCameras();
        tableModel.fireTableChanged(new
                TableModelEvent(tableModel));
        // Recalculate the column widths for the new contents.
        initColumnSizes(table, tableModel);
    }

    /**
     * Calculates the most appropriate size for each column.
     * Each column gets the width of its widest cell or header,
     * and the Alarm Text column takes up whatever room is left.
     *
     * @param table the JTable in which events are being presented.
     * @param model the TableModel in use.
     */
    private void initColumnSizes(final JTable table, final AlarmTableModel model) {
        FontMetrics fm = table.getFontMetrics(table.getFont());
        TableColumn c;
        // Holds the column number we are currently dealing with
        int i;
        // Holds the total width of the columns
        int totalW = 0;
        // Holds the width of the column we are currently dealing with.
        int colWidth;

        // First iterate over all columns to assign them a width and total the
        // width up
        for (i = 0; i < table.getColumnCount(); i++) {
            // Get specified TableColumn
            c = table.getColumn(table.getColumnName(i));
            // Determine the width of this column
            colWidth = determineColumnWidth(c, model, fm);
            // Total the width
            totalW += colWidth;
            // Set the width
            c.setPreferredWidth(colWidth);
        }
        // Determine the total free space in the table (viewport size minus total
        // column widths)
        totalW = (int) table.getPreferredScrollableViewportSize().getWidth() - totalW;
        // Make the ALARM_TEXT column always expand to use up all the room in the
        // view port
        totalW += table.getColumn(ALARM_TEXT).getPreferredWidth();
        table.getColumn(ALARM_TEXT).setPreferredWidth(totalW);
    }

    /**
     * Figures out the width of the widest cell, or the width of the header
     * column, which ever is greater. This must be called for each column.
     *
     * @param col   the column
     * @param model the data model
     * @param fm    the Font Metrics of the Table which contains the column
     * @return the width the specified column
     */
    private static int determineColumnWidth(final TableColumn col, final TableModel model,
                                            final FontMetrics fm) {

        String value = (String) col.getHeaderValue();

        // Get the width of the header value
        int headerWidth = fm.stringWidth("." + value.trim() + ".");

        // Get the column number
        int columnNumber = col.getModelIndex();

        int max = headerWidth;
        int nrows = model.getRowCount();
        int columnWidth;

        for (int i = 0; i < nrows; i++) {
            // Calls toString on every cell value; a null value would throw here, so the model must
            // return non-null values for every row below getRowCount.
            value = model.getValueAt(i, columnNumber).toString();
            columnWidth = fm.stringWidth("." + value.trim() + ".");
            if (columnWidth > max) {
                max = columnWidth;
            }
        }

        // Add some padding to the figure
        return max + 4;
    }

    public void clearFilters() {
        activitySupport.getActivityQueryParams().reset();
        eventSupport.getEventQueryParams().reset();
        filter();
    }

    /**
     * Listens for changes to the set ControlSet
     *
     * @param ev The PropertyChangeEvent
     */
    public void propertyChange(final PropertyChangeEvent ev) {
        // If an event is currently selected
        if (getCurrentEvent() != null) {
            if (ViewerProperties.state.matches(ev)) {
                // Any viewer state other than the expected one marks the selection stale.
                if (!ViewerProperties.state.newValue(ev).some().equals(getTerminalViewerState())) {
                    _selectionValid = false;
                }
            } else if (ViewerProperties.camera.matches(ev)) {
                // Camera numbers are compared with !=. If either side is a boxed Integer this is a
                // reference comparison, so a camera change is detected only as far as that
                // comparison allows.
                if (getCurrentEvent().getCamera() != ViewerProperties.camera.newValue(ev).some()) {
                    // The camera has changed, so this event no longer
                    // matches what the viewer shows.
                    _selectionValid = false;
                }
            } else if (ViewerProperties.julianTime.matches(ev)) {
                long julianTime = ViewerProperties.julianTime.newValue(ev).some();
                int eventTime = getCurrentEvent().getJulianStartTime();
                int eventTimeWithPreAlarm = (eventTime - getPreAlarmPeriod());

                // The viewer time is accepted if it equals the event time or the event time minus
                // the pre-alarm period. For example, an event at 5000 with a 10 second pre-alarm
                // accepts 5000 or 4990; any other time marks the selection stale.
                if ((julianTime != eventTime) && (julianTime != eventTimeWithPreAlarm)) {
                    _selectionValid = false;
                }
                // If the local offset is non-zero, then a frame has been requested at
                // a different time than the alarm frame.
            } else if (ViewerProperties.localJulianTime.matches(ev)) {
                // A non-zero local offset means the viewer has moved away from the alarm frame.
                if (ViewerProperties.localJulianTime.newValue(ev).some() != 0) {
                    _selectionValid = false;
                }
            } else if (ViewerProperties.alarmEvent.matches(ev)) {
                // Only if the event is different to that currently selected, update
                if (!ViewerProperties.alarmEvent.newValue(ev).some().equals(getCurrentEvent())) {
                    _selectionValid = true;
                    updateUISelection(ViewerProperties.alarmEvent.newValue(ev).some());
                }
            }
        }
    }

    public void addJEventDBTableListener(final JEventDBTableListener jEventDBTableListener) {
        // If not null and not already registered
        if ((jEventDBTableListener != null) &&
                (!getJEventDBTableListeners().contains(jEventDBTableListener))) {
            getJEventDBTableListeners().add(jEventDBTableListener);
        }
    }

    private List<JEventDBTableListener> getJEventDBTableListeners() {
        if (_jEventDBTableListeners == null) {
            _jEventDBTableListeners = new LinkedList<JEventDBTableListener>();
        }
        return _jEventDBTableListeners;
    }

    /**
     * Returns the event that is currently selected.
     *
     * @return EventDBEvent currently selected, or null if none.
     */
    private EventDBEvent getCurrentEvent() {
        EventDBEvent retEventDBEvent = null;
        // Check a row is selected.
        if ((table.getSelectedRow() != -1) &&
                (table.getSelectedRow() < alarms.length)) {
            retEventDBEvent = alarms[table.getSelectedRow()];
        }
        return retEventDBEvent;
    }

    private void updateUISelection(final EventDBEvent eventDBEvent) {
        if ((alarms != null) && (eventDBEvent != null)) {
            int i;

            _updateInProgress = true;
            table.clearSelection();
            _updateInProgress = false;
            // This can be called from a callers thread, alarms may be being
            // updated therefore.
            synchronized (alarms) {
                for (i = 0; i < alarms.length; i++) {
                    if (alarms[i].equals(eventDBEvent)) {
                        // The flag is set around clearSelection and changeSelection so that valueChanged
                        // ignores these programmatic changes. It is reset straight after, and any listener
                        // event fired later is not covered.
                        _updateInProgress = true;
                        table.changeSelection(i, 0, false, false);
                        _updateInProgress = false;
                    } // end of if (alarms[i]
                } // end of for (i=0; i < alarms.length; i++)
            }
        }
    }

    /**
     * Returns the publicly set state or PAUSED if alarmStillMode is set.
     *
     * @return uk.org.minerio.swing.State, the alarm still mode or
     * the user set state.
     */
    private uk.org.minerio.swing.State getTerminalViewerState() {
        JViewer vc = (getControlSet() != null) ? (getControlSet().getViewerControl()) : (null);
        // In alarm still mode the expected viewer state is PAUSED regardless of the configured
        // select action.
        if ((vc != null) && (vc.isAlarmStillMode())) {
            return uk.org.minerio.swing.State.PAUSED;
        } else {
            return getActionOnEventSelect();
        }
    }

    private void initPopupMenu() {
        ActionListener popupHandler = new ActionListener() {

            public void actionPerformed(final ActionEvent e) {
                if (e.getSource() == refresh) {
                    refresh();
                } else if (e.getSource() == previous10) {
                    getPreviousAlarms(10);
                } else if (e.getSource() == previous50) {
                    getPreviousAlarms(50);
                } else if (e.getSource() == previous100) {
                    getPreviousAlarms(100);
                } else if (e.getSource() == next10) {
                    getNextAlarms(10);
                } else if (e.getSource() == next50) {
                    getNextAlarms(50);
                } else if (e.getSource() == next100) {
                    getNextAlarms(100);
                } else if (e.getSource() == clearAllFilters) {
                    clearFilters();
                } else if (e.getSource() == copy) {
                    copy();
                } // end of if/else if else if...
                // This check is separate from the else-if chain above; only the download item can
                // match it.
                if (e.getSource() == downloadItem) {
                    download();
                }
            }
        };
        // The download item is added only when a download effect is present; Option iterates zero
        // or one time.
        for (Effect<EventDBEvent> d : download) {
            popup.add(downloadItem);
        }
        popup.add(refresh);
        popup.add(copy);
        popup.add(getPrevious);
        getPrevious.add(previous10);
        getPrevious.add(previous50);
        getPrevious.add(previous100);
        popup.add(getNext);
        getNext.add(next10);
        getNext.add(next50);
        getNext.add(next100);
        popup.add(filter);
        filter.add(clearAllFilters);
        downloadItem.addActionListener(popupHandler);
        refresh.addActionListener(popupHandler);
        previous10.addActionListener(popupHandler);
        previous50.addActionListener(popupHandler);
        previous100.addActionListener(popupHandler);
        next10.addActionListener(popupHandler);
        next50.addActionListener(popupHandler);
        next100.addActionListener(popupHandler);
        activityFilter.addActionListener(popupHandler);
        eventFilter.addActionListener(popupHandler);
        clearAllFilters.addActionListener(popupHandler);
        copy.addActionListener(popupHandler);
    }

    private EventFilterSearchListener getEventFilterSearchListener() {
        if (_filterSearchListener == null) {
            _filterSearchListener = new EventFilterSearchListener();
        }
        return _filterSearchListener;
    }

    /**
     * The table has received a selection event.
     *
     * @return <code>true</code> if a selection event has been received, <code>false</code>
     *         otherwise
     */
    private boolean getSelectionEventReceived() {
        return _selectionEventReceived;
    }

    /**
     * Indicate whether or not a selection event has been received.
     *
     * @param eventReceived <code>true</code> if a selection event has been received,
     *                      <code>false</code> otherwise
     */
    private void setSelectionEventReceived(final boolean eventReceived) {
        _selectionEventReceived = eventReceived;
    }

    /**
     * Gets a Timer object which delays the selection of an event.
     *
     * @return Timer object
     */
    private Timer getSelectionTimer() {
        if (_selectionTimer == null) {
            // The timer is one-shot, and this table is its action listener, so actionPerformed
            // runs SelectionTask once per 250 ms quiet period.
            _selectionTimer = new Timer(SELECTION_DELAY_PERIOD, this);
            // Set to only do the operation once.
            _selectionTimer.setRepeats(false);
        }
        return _selectionTimer;
    }

    /**
     * Used to update event list when searching for events is occurring.
     */
    final class EventFilterSearchListener
            implements SearchEventListener {
        public void searchFinished(final List<EventDBEvent> eventList) {
        }

        public void searchStarted() {
        }

        public void searchUpdateAvailable(final List<EventDBEvent> currentList) {
            EventDBEvent[] events = new EventDBEvent[currentList.size()];
            rebuildAlarmList(currentList.toArray(events));
        }
    }

    /**
     * The table model
     */
    final class AlarmTableModel extends AbstractTableModel {
        /**
         * @param cameraNumber
         * @return a String describing the camera number.
         */
        private String getCameraName(int cameraNumber) {
            String retStr = " ";
            // Camera numbers start at 1; 0 or below means no camera. A number beyond the known
            // camera array yields only the leading space, and a null camera list falls back to "n
            // - Camera n".
            if (cameraNumber < 1) {
                retStr += NO_CAMERA;
            } else if ((getCameras() != null)) {
                if ((getCameras().length >= cameraNumber)) {
                    retStr += cameraNumber;
                    if ((getCameras()[cameraNumber - 1] != null)) {
                        String cName = getCameras()[cameraNumber - 1].getTitle();
                        retStr += (" - " + cName);
                    }
                }
            } else {
                retStr += (cameraNumber + " - Camera " + cameraNumber);
            }
            return retStr;
        }

        public String getColumnName(final int col) {
            return columnNames[col];
        }

        public int getRowCount() {
            return (alarms == null) ? (0) : (alarms.length);
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public @Nullable
        Object getValueAt(final int row, final int col) {
            if (col == 0) {
                // Each column checks the row against the current count because the array can be
                // replaced between the table asking for the row count and asking for a value.
                return (row < getRowCount()) ? (alarms[row].getGregorianStartTime(true)) : (null);
            } else if (col == 1) {
                return (row < getRowCount()) ? (getCameraName(alarms[row].getCamera())) : (null);
            } else if (col == 2) {
                return (row < getRowCount()) ? (alarms[row].getAlarm()) : (null);
            } else if (col == 3) {
                return (row < getRowCount()) ? ((alarms[row].isVideoAvailable()) ? (true) : (false)) : (null);
            } else {
                return null;
            }
        }

        public boolean isCellEditable(@SuppressWarnings("UnusedDeclaration") final int row, @SuppressWarnings("UnusedDeclaration") final int col) {
            return false;
        }

        public void setValueAt(@SuppressWarnings("UnusedDeclaration") final Object value,
                               @SuppressWarnings("UnusedDeclaration") final int row,
                               @SuppressWarnings("UnusedDeclaration") final int col) {
        }

        public @Nullable
        Class<?> getColumnClass(final int col) {
            // Every column, including the Boolean video column, reports String.class. The String
            // renderer is therefore used throughout, and it still maps Boolean values to yes/no.
            if (col == 0 || col == 1 || col == 2 || col == 3)
                return String.class;
            return null;
        } // end of getColumnClass
    }

    /**
     * This private class is used to render table cells.
     */
    @SuppressWarnings("CloneableImplementsClone")
    private final class CustomCellRenderer
            extends JLabel
            implements TableCellRenderer {
        private static final int BORDER_WIDTH = 2;

        private final String FALSE = Common.NO;
        private final String TRUE = Common.YES;

        public CustomCellRenderer() {
            // Creates an empty label, sets opaque property true
            super();
            setOpaque(true);
        }

        /**
         * This method is required by the TableCellRenderer interface. It returns
         * a component (a JLabel in this case) that is then drawn by the JTable.
         */
        public Component getTableCellRendererComponent(
                final JTable table, final Object value, final boolean isSelected,
                @SuppressWarnings("UnusedDeclaration") final boolean hasFocus, final int row, final int column) {

            // The label is shared across every cell, so colours and border are reset on each call.
            // Without this, the last selected cell's styling would bleed into later cells.
            setForeground(UIManager.getColor("Table.foreground"));
            setBackground(UIManager.getColor("Table.background"));
            setBorder(BorderFactory.createEmptyBorder());
            // Boolean values are shown as yes/no text.
            if (value instanceof Boolean) {
                boolean booleanValue = (Boolean) value;
                if (booleanValue) {
                    this.setText(TRUE);
                } else {
                    this.setText(FALSE);
                } // end of if/else(booleanValue)
            } else {
                // A null value leaves the previous cell's text on the shared label.
                if (value != null) {
                    this.setText(value.toString());
                } // end of if (value != null)
            } // end of if/else (value instanceof Boolean)
            if (isSelected) {
                // If selection is valid, use the selection colours
                if (isSelectionValid()) {
                    setForeground(UIManager.getColor("Table.selectionForeground"));
                    setBackground(UIManager.getColor("Table.selectionBackground"));
                } else {
                    // Otherwise, use a border around the selected row
                    int right = 0;
                    int left = 0;

                    // If on the first column
                    if (column == 0) {
                        left = BORDER_WIDTH;
                    } // End of if columnNum == 0
                    else {
                        // If on the last column
                        if (column == table.getColumnCount() - 1) {
                            right = BORDER_WIDTH;
                        } // End of if columnNum == max column number
                    } // End of if columnNum == max column number
                    int bottom = BORDER_WIDTH;
                    int top = BORDER_WIDTH;

                    setBorder(BorderFactory.createMatteBorder(top, left, bottom, right,
                            UIManager.getColor("Table.selectionBackground")));
                }
            } // end of if isSelected
            return this;
        } // end of getTableCellRendererComponent
    } // End of CustomTableCellRenderer

    /**
     * This is a CellRenderer for the header. It uses the look and feel's
     * table header colours and cell border and shows the header value as text.
     */
    private static final class CustomHeaderCellRenderer
            extends JLabel
            implements TableCellRenderer {
        CustomHeaderCellRenderer() {
            super();
            setOpaque(true);
            setForeground(UIManager.getColor("TableHeader.foreground"));
            setBackground(UIManager.getColor("TableHeader.background"));
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        }

        public Component getTableCellRendererComponent(
                final JTable table, final Object value, final boolean isSelected,
                @SuppressWarnings("UnusedDeclaration") final boolean hasFocus, final int row, final int column) {
            if (value != null) {
                this.setText(value.toString());
            }
            return this;
        }
    }

    /**
     * Run by the selection Timer to change to the event of the selected row.
     */
    private final class SelectionTask
            implements Runnable {
        public void run() {
            JTable jTable = getJTable();
            int selectedRow = jTable.getSelectedRow();
            // Runs on the Swing timer thread; skipped while a search thread is alive so a row from
            // a list that is still being rebuilt is never acted on. The row is checked against the
            // current row count because the list may have shrunk since the selection was made.
            if (!isSearchInProgress() &&
                    (selectedRow != -1) &&
                    (selectedRow < jTable.getRowCount())) {
                // Ensure selected row is visible in the table
                Rectangle rectangle = jTable.getCellRect(selectedRow, 0, false);
                jTable.scrollRectToVisible(rectangle);
                // Indexes alarms directly, so the table model rows and the alarms array must stay
                // in the same order; the model reads alarms without sorting or filtering.
                changeAlarmEvent(alarms[selectedRow]);
            } // end of if ((table.getSelectedRow() != -1)
        }
    }

    private final Option<Effect<EventDBEvent>> download;
    private final boolean refreshAutomaticallyOnNewHost;

    @Override
    public void firePropertyChange(String name, Object oldValue, Object newValue) {
        super.firePropertyChange(name, oldValue, newValue);
    }
}
