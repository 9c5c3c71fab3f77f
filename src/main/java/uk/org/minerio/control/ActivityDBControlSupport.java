/*
 * Wraps an EventDBControl adapter, keeping the array of alarm events currently shown plus one
 * shared ActivityQueryParams, and forwards host changes and search progress to that adapter.
 * Viewer or host property changes reload a default-length list from the viewer, and the
 * one-argument paging methods query synchronously from the first or last held event's start time.
 * filter() instead starts a background SearchThread that sends the query's CGI command over an
 * HTTP connection and parses CSV lines into events. Progress goes to the adapter directly on the
 * search thread and to registered SearchEventListeners through SwingUtilities.invokeLater. A new
 * search first interrupts the previous one and waits up to two seconds for it.
 */
package uk.org.minerio.control;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.event.SearchEventListener;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.State;
import uk.org.minerio.util.Strings;

public class ActivityDBControlSupport extends MineRioControlSupport implements EventDBControl {

    /**
     * Alarm text that, compared case-insensitively after trimming, marks a parsed event as not
     * existing.
     */
    private static final String ACT_NONE = "Act_NONE";

    private final static Logger log = Logger.getLogger(ActivityDBControlSupport.class);

    /**
     * Receives every onHostChange and search callback this class handles; this class only stores
     * events and then delegates.
     */
    private final EventDBControl supportedClass;       // specific adapter

    /**
     * Most recent search thread, replaced by each searchFor call and used by stopCurrentSearch.
     */
    private SearchThread search = null;

    /**
     * A list of the alarm events to display and search with.
     */
    private EventDBEvent events[];

    /**
     * Kept negative by setDefaultNumberOfAlarms; the previous-alarm methods send negative lengths
     * and the next-alarm methods positive ones, so the sign picks the direction from the query
     * time.
     */
    private int defaultListLength = -30;

    /**
     * State applied to the viewer after changeAlarmEvent has moved it to a new alarm.
     */
    private State actionOnSelect = State.PAUSED;

    /**
     * Seconds subtracted from an alarm's start time when seeking; 0 disables the offset.
     */
    private int preAlarm = 0;

    /**
     * Passed through SearchThread to makeHttpConnection.
     */
    private int _searchTimeout = 10;


    /**
     * Field initializers run in order, so this is built with the initial -30. Shared and mutable:
     * each paging method overwrites time, format and list length before querying.
     */
    private final ActivityQueryParams _aqp = new ActivityQueryParams(defaultListLength);

    // created lazily in getListenerList()
    private EventListenerList _listenerList = null;


    public ActivityDBControlSupport(EventDBControl creator) {
        supportedClass = creator;
    }


    /**
     * Non-positive values store 0, so changeAlarmEvent then seeks to the alarm start itself.
     */
    public void setPreAlarmPeriod(final int seconds) {
        if (seconds > 0) {
            this.preAlarm = seconds;
        }
        else {
            this.preAlarm = 0;
        }
    }


    public int getPreAlarmPeriod() {
        return this.preAlarm;
    }


    public void setActionOnEventSelect(final State action) {
        this.actionOnSelect = action;
    }


    public State getActionOnEventSelect() {
        return this.actionOnSelect;
    }


    /**
     * Time Long.MIN_VALUE is the value ActivityQueryParams treats as unset and leaves out of the
     * query. The fetch runs on the calling thread, and with no viewer the held events become null.
     */
    private final PropertyChangeListener listener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {

            if (ControlSet.viewerControl.matches(evt) || ViewerProperties.host.matches(evt)) {

                final JViewer vc = getControlSet().getViewerControl();
                if (vc != null) {
                    _aqp.setTime(Long.MIN_VALUE);
                    _aqp.setFormat("csv");
                    _aqp.setListlength(defaultListLength);
                    onHostChange(vc.getEventDBEntries(_aqp));
                }
                else {
                    onHostChange(null);
                }

            }
        }
    };


    public PropertyChangeListener propertyChangeListener() {
        return listener;
    }


    // force ViewerControl state & view to change
    public void changeAlarmEvent(EventDBEvent newAlarm) {
        JViewer vc;
        // Assigns vc inside the condition so the viewer is fetched once and only used when the
        // control set exists.
        if (getControlSet() != null && (vc = getControlSet().getViewerControl()) != null) {
            vc.setAlarmEvent(newAlarm);
            if (preAlarm > 0) {
                // For example, start time 1000 with a 5-second pre-alarm seeks to 995.
                vc.setJulianTime(newAlarm.getJulianStartTime() - preAlarm);
            }
            actionOnSelect.applyTo(vc);
        }
    }


    /**
     * Null is accepted and passed through, clearing the held events.
     */
    public void onHostChange(final EventDBEvent[] newAlarms) {
        events = newAlarms;
        supportedClass.onHostChange(newAlarms);
    }


    /**
     * If the thread finishes within the 2000 ms join, listeners get its collected results on the
     * calling thread, not through invokeLater. If this thread is interrupted while joining, only a
     * debug message is logged and no finished event is sent.
     */
    public void stopCurrentSearch() {
        if (this.search != null && this.search.isAlive())
            try {
                search.interrupt();
                search.join(2000);
                fireSearchFinished(search.getCurrentResults());
            }
            catch (InterruptedException ex) {
                log.debug(ex.getMessage());
            }
    }


    public void resetRange() {
        _aqp.resetRange();
    }


    public void searchStarting() {
        supportedClass.searchStarting();
    }


    public void searchUpdateAvailable(final int foundSoFar, final EventDBEvent latestMatch) {
        supportedClass.searchUpdateAvailable(foundSoFar, latestMatch);
    }


    public void searchComplete(final EventDBEvent[] newAlarms) {
        supportedClass.searchComplete(newAlarms);
    }


    public ActivityQueryParams getActivityQueryParams() {
        return _aqp;
    }


    /**
     * searchFor returns as soon as the thread starts, so onHostChange here republishes the events
     * held before this search. The thread later replaces events and reports through
     * searchComplete.
     */
    public void filter() {
        final ControlSet cs = getControlSet();
        if (cs != null) {

            searchFor(_searchTimeout);
            onHostChange(events);            // event may not have been found but want to update display, if null then nothing in window

        }
    }


    /**
     * Needs a viewer and at least one held event; otherwise nothing happens. For example,
     * listLength 20 queries from events[0]'s start time with listlength -20, then replaces the
     * held events with the synchronous result.
     */
    public void getPreviousAlarms(final int listLength) {

        final ControlSet cs = getControlSet();
        if (cs != null) {

            JViewer vc = null;
            if ((vc = (cs.getViewerControl())) != null && events != null && events.length > 0) {
                _aqp.setTime(events[0].getJulianStartTime());
                _aqp.setFormat("csv");
                _aqp.setListlength(-1 * (listLength));
                events = vc.getEventDBEntries(_aqp);
                onHostChange(events);
            }
        }
    }


    /**
     * Mirrors getPreviousAlarms but starts from the last held event's time with a positive length,
     * for example 20 gives listlength 20.
     */
    public void getNextAlarms(final int listLength) {

        final ControlSet cs = getControlSet();
        if (events != null && events.length > 0) {

            final int lastIndex = events.length - 1;
            if (cs != null) {
                JViewer vc = null;
                if ((vc = (cs.getViewerControl())) != null) {
                    _aqp.setTime(events[lastIndex].getJulianStartTime());
                    _aqp.setFormat("csv");
                    _aqp.setListlength(listLength);
                    events = vc.getEventDBEntries(_aqp);
                    onHostChange(events);
                }
            }
        }
    }


    /**
     * Zero is accepted; negative values fall back to 10 seconds.
     */
    public void setSearchTimeout(final int seconds) {
        if (seconds >= 0) {
            _searchTimeout = seconds;
        }
        else {
            _searchTimeout = 10;
        }
    }


    /**
     * reset() in ActivityQueryParams also clears the camera and region masks and restores the csv
     * format before the search is started.
     */
    public void refresh() {

        _aqp.setTime(Long.MIN_VALUE);
        _aqp.setFormat("csv");
        _aqp.setListlength(defaultListLength);
        _aqp.reset();
        filter();

    }


    /**
     * The length is made negative whatever its sign, so 20 and -20 both send -20. Unlike the
     * one-argument form, this runs an asynchronous search through filter().
     */
    public void getPreviousAlarms(final int listLength, final int startTime) {

        _aqp.setTime(startTime);
        _aqp.setFormat("csv");
        _aqp.setListlength(-1 * (Math.abs(listLength)));
        filter();
    }


    /**
     * Always sends a positive length and also marks the query as forward before searching.
     */
    public void getNextAlarms(final int listLength, final int startTime) {

        _aqp.setTime(startTime);
        _aqp.setFormat("csv");
        _aqp.setListlength(Math.abs(listLength));
        _aqp.setForward();
        filter();

    }


    /**
     * Positive values are negated, so 50 becomes -50, while 0 and negatives are kept. Both the
     * stored default and the current length change.
     */
    public void setDefaultNumberOfAlarms(final int listLength) {

        defaultListLength = listLength;
        if (defaultListLength > 0) {
            defaultListLength *= -1;
        }

        _aqp.setDefaultListLength(defaultListLength);
        _aqp.setListlength(defaultListLength);
    }


    public int getDefaultNumberOfAlarms() {
        return defaultListLength;
    }


    /**
     * Sets the specified {@code SearchEventListener} to receive {@code SearchEvents} from this
     * {@code ActivityDBControl}.
     */
    public void addSearchEventListener(SearchEventListener l) {
        getListenerList().add(SearchEventListener.class, l);
    }


    /**
     * EventListenerList stores class/listener pairs in one array, so stepping back two at a time
     * from the last pair notifies listeners in reverse order of registration.
     */
    protected void fireSearchUpdateAvailable(List<EventDBEvent> currentList) {

        Object[] listeners = getListenerList().getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == SearchEventListener.class) {
                ((SearchEventListener)listeners[i + 1]).searchUpdateAvailable(currentList);
            }
        }
    }


    /**
     * Called with null when a search fails before parsing, or with the partial list when parsing
     * fails.
     */
    protected void fireSearchFinished(List<EventDBEvent> eventList) {

        Object[] listeners = getListenerList().getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == SearchEventListener.class) {
                ((SearchEventListener)listeners[i + 1]).searchFinished(eventList);
            }
        }
    }


    protected void fireSearchStarted () {

        Object[] listeners = getListenerList().getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == SearchEventListener.class) {
                ((SearchEventListener)listeners[i + 1]).searchStarted();
            }
        }
    }


    /**
     * Starts the new thread right after the old one has been interrupted and joined for up to two
     * seconds.
     */
    private void searchFor(int timeout) {

        stopCurrentSearch();
        search = new SearchThread(timeout);
        search.start();
    }


    /**
     * Created on first use, so a control with no listeners never allocates one.
     */
    private EventListenerList getListenerList() {
        if (_listenerList == null) {
            _listenerList = new EventListenerList();
        }
        return _listenerList;
    }


    /**
     * Runs one query per instance and records the parsed events in results.
     */
    private class SearchThread extends Thread {

        /**
         * Filled only by getResults; listeners always receive copies made by getCurrentResults.
         */
        private final LinkedList<EventDBEvent> results = new LinkedList<EventDBEvent>();

        private int timeout = 10;


        SearchThread(int timeout) {

            // Negative timeouts keep the default of 10.
            if (timeout >= 0) {
                this.timeout = timeout;
            }
            setName("ActSearchThread");

        }


        /**
         * Returns a fresh Vector, so later additions to results do not change a list already
         * handed to listeners.
         */
        public Vector<EventDBEvent> getCurrentResults() {
            return new Vector<EventDBEvent>(results);
        }


        /**
         * Returns without any started or finished notification when there is no control set, no
         * viewer, or the host is none. Otherwise the adapter is told on this thread and listeners
         * through invokeLater.
         */
        public void run() {

            boolean searching = true;

            if (controlSet == null) return;           // cannot proceed without a control set

            JViewer vc = null;
            if ((vc = controlSet.getViewerControl()) == null) return;

            if (vc.getHost().isNone()) return;

            searchStarting();

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    fireSearchStarted();
                }
            });

            BufferedReader in = null;
            try {

                // The command is built from the shared query params as they are when this line
                // runs.
                final Connection http = vc.makeHttpConnection(getActivityQueryParams().getCgiCommand(), timeout);

                final InputStream is = http.getInputStream();

                in = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                // getResults returns null after a parse error, having already fired a finished
                // event with partial results.
                events = getResults(in);
                in.close();
            }
            catch (Exception ex) {

                log.error(ex.getMessage(), ex);
                // On a connection or read failure the held events are cleared and listeners get a
                // finished event with null.
                events = null;

                if (in != null) try {
                    in.close();
                }
                catch (IOException ioEx) {
                    org.apache.log4j.Logger.getLogger(getClass()).error("", ioEx);
                }

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        fireSearchFinished(null);
                    }
                });
            }

            // Reached on both success and failure, so the adapter always hears of completion once
            // the search has started.
            searchComplete(events);
        }


        /**
         * Each line holds event number, camera, alarm text, Julian start and offset separated by
         * commas, with extra tokens ignored. Each event is compared only with the previous line:
         * if earlier it goes to the front, otherwise to the end. A feed of 300, 200, 100 builds
         * [300], then [200, 300], then [100, 200, 300].
         */
        @Nullable
        private EventDBEvent[] getResults(final BufferedReader in) {

            try {
                String line = in.readLine();

                StringTokenizer tokens = null;
                EventDBEvent previousAlarm = null;
                EventDBEvent latestAlarm = null;

                boolean exists = false;
                int offset = 0;
                int julianStart = 0;
                String alarm = null;
                int camera = 0;
                int event = 0;

                while (line != null && !isInterrupted()) {

                    tokens = new StringTokenizer(line, ",", false);

                    event = Integer.parseInt(tokens.nextToken().trim());
                    camera = Integer.parseInt(tokens.nextToken().trim());
                    alarm = tokens.nextToken();
                    // The server's no-match text is swapped for the localized Common constant
                    // before the event is built.
                    if (alarm.equals("No matching records"))
                        alarm = Common.NO_MATCHING_RECORDS;
                    julianStart = Integer.parseInt(tokens.nextToken().trim());
                    offset = Integer.parseInt(tokens.nextToken().trim());
                    exists = !Strings.equalsIgnoreCase(alarm.trim(), ACT_NONE);
                    latestAlarm = new EventDBEvent(camera, alarm, julianStart, offset, exists, 0);
                    if (previousAlarm != null) /* some thing has already been found */ {

                        if (latestAlarm.getJulianStartTime() < previousAlarm.getJulianStartTime())
                            results.add(0, latestAlarm);
                        else
                            results.add(latestAlarm);
                    }
                    else {
                        results.add(latestAlarm);
                    }
                    previousAlarm = latestAlarm;

                    // The adapter gets the running count and newest event at once; listeners get a
                    // snapshot taken now, so events added later do not change it.
                    searchUpdateAvailable(results.size(), latestAlarm);

                    final List<EventDBEvent> snapshot = getCurrentResults();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            fireSearchUpdateAvailable(snapshot);
                        }
                    });

                    line = in.readLine();

                    // An interrupt during this sleep raises InterruptedException and leaves the
                    // loop through the catch below.
                    sleep(1);
                } // end while

                final List<EventDBEvent> finalResults = getCurrentResults();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        fireSearchFinished(finalResults);
                    }
                });

                return results.toArray(new EventDBEvent[results.size()]);
            }
            catch (InterruptedException ignored) {
                // This path sends no finished event; stopCurrentSearch sends one itself after its
                // join.
                return results.toArray(new EventDBEvent[results.size()]);
            }
            catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                final List<EventDBEvent> partialResults = getCurrentResults();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        fireSearchFinished(partialResults);
                    }
                });
                return null;
            }
        }
    }
}
