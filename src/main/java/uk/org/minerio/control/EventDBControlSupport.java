/*
 * Searches an event database that is reached over HTTP through the viewer control, and passes the
 * results to a supported EventDBControl and to registered SearchEventListeners. Each search runs
 * on a SearchThread, which builds its request from the shared EventQueryParams and reads the
 * response line by line into EventDBEvent objects kept sorted by start time. It reports progress
 * after every line and again on completion. Only one search is tracked: startSearching stops and
 * joins the previous thread before starting another. The earliest and latest start times of each
 * completed search anchor the previous-page and next-page requests. A property-change listener
 * restarts the search when the viewer control or host changes.
 */
package uk.org.minerio.control;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

import uk.org.minerio.event.SearchEventListener;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.State;
import uk.org.minerio.util.Strings;

/**
 * Event database control support
 */
public final class EventDBControlSupport extends MineRioControlSupport
implements EventDBControl {

    private static final Logger _log = Logger.getLogger(EventDBControlSupport.class);

    /**
     * Receives every searchStarting, searchUpdateAvailable, searchComplete and onHostChange
     * callback, so this class adds threading and paging around it.
     */
    private final EventDBControl _supportedClass;
    /**
     * The single tracked search; it is set to null only after a successful stop, so a thread that
     * finished by itself stays referenced.
     */
    private SearchThread _search;
    /**
     * Kept non-positive by setDefaultNumberOfAlarms, which flips positive values;
     * getDefaultNumberOfAlarms reports its absolute value.
     */
    private int _defaultListLength = -100;
    private State _actionOnSelect = State.PAUSED;
    private int _preAlarm;
    /**
     * Handed to each new SearchThread, which passes it to makeHttpConnection; setSearchTimeout
     * turns negatives into 10.
     */
    private int _searchTimeout = 10;
    /**
     * One instance shared with every SearchThread by reference, so callers changing it through
     * getEventQueryParams affect the next search.
     */
    private final EventQueryParams _eventQueryParams;
    /**
     * Paging anchors, written only by searchComplete; both stay 0 until a search completes with
     * results.
     */
    private int _previousJulianStartTime;
    private int _nextJulianStartTime;
    private EventListenerList _listenerList;
    private static final String EXISTS = "exists";

    /**
     * Also read by the property listener: when false, a host change only clears results through
     * onHostChange and starts no search.
     */
    private boolean refreshAutomaticallyOnHostChange = true;

    /**
     * Constructor
     * 
     * @param creator the class supported
     */
    public EventDBControlSupport(EventDBControl creator) { 
        _supportedClass = creator;
        _eventQueryParams = new EventQueryParams(-30);
    }

    // ---------------------------------------------------------------
    // LISTENER SUPPORT
    // ---------------------------------------------------------------
    /**
     * Gets the listener list
     * 
     * @return the listener list
     */
    private EventListenerList getListenerList()
    {
        // Created on first use, so fire methods called before any listener is added just loop over
        // an empty array.
        if (_listenerList == null)
        {
            _listenerList = new EventListenerList();
        }
        return _listenerList;
    }

    /**
     * Adds a search event listener
     * 
     * @param l the SearchEventListener
     *      
     *@see SearchEventListener
     */
    public void addSearchEventListener(SearchEventListener l)
    {
        this.getListenerList().add(SearchEventListener.class
                , l);
    }

    // ---------------------------------------------------------------
    // SETTERS/GETTERS
    // ---------------------------------------------------------------
    /**
     * Gets the event query parameters
     * 
     * @return the event query parameters
     */
    public EventQueryParams getEventQueryParams()
    {
        return _eventQueryParams;
    }

    /* (non-Javadoc)
     * @see uk.org.minerio.control.EventDBControl#setPreAlarmPeriod(int)
     */
    public void setPreAlarmPeriod(int seconds)
    {
        // Clamps negatives to 0, which disables the rewind in changeAlarmEvent.
        _preAlarm = (seconds > 0) ? seconds : 0;
    }

    /* (non-Javadoc)
     * @see uk.org.minerio.control.EventDBControl#getPreAlarmPeriod()
     */
    public int getPreAlarmPeriod()
    {
        return (_preAlarm);
    }

    /* (non-Javadoc)
     * @see uk.org.minerio.control.EventDBControl#setActionOnEventSelect(uk.org.minerio.swing.State)
     */
    public void setActionOnEventSelect(State action)
    {
        _actionOnSelect = action;
    }

    /* (non-Javadoc)
     * @see uk.org.minerio.control.EventDBControl#getActionOnEventSelect()
     */
    public State getActionOnEventSelect()
    {
        return _actionOnSelect;
    }

    /* (non-Javadoc)
     * @see uk.org.minerio.control.EventDBControl#changeAlarmEvent(uk.org.minerio.control.EventDBEvent)
     */
    public void changeAlarmEvent(final EventDBEvent newAlarm)
    {
        // Without a control set or viewer there is nothing to position, so the call is silently
        // ignored.
        if (this.getControlSet() == null)
            return;

        final JViewer vc = 
            getControlSet().getViewerControl();
        if (vc == null)
            return;

        // Viewer positioning runs off the caller's thread; locking on the viewer makes overlapping
        // selections apply one after another.
        Thread thread = new Thread()
        {
            public void run()
            {
                synchronized(vc)
                {
                    vc.setAlarmEvent(newAlarm);
                    // In alarm-still mode the viewer is stopped on the alarm and the pre-alarm
                    // seek and select action are skipped.
                    if (vc.isAlarmStillMode()) {
                        vc.stop();
                        return;
                    }
                    // Seeks back from the event start, for example a start of 1000 with a 5 second
                    // pre-alarm gives setJulianTime(995).
                    if (getPreAlarmPeriod() > 0)
                        vc.setJulianTime(newAlarm.getJulianStartTime() - getPreAlarmPeriod());
                    switch (getActionOnEventSelect()) {
                    case LIVE:
                        vc.live();
                        break;
                    case PLAY:
                        vc.play();
                        break;
                    case REWIND:
                        vc.rewind();
                        break;
                    case FORWARD:
                        vc.fastForward();
                        break;
                    // IDLE and PAUSED both stop the viewer; any other state leaves it as
                    // positioned.
                    case IDLE:
                    case PAUSED:
                        vc.stop();
                        break;
                    default: break;
                    }
                }
            }
        };
        thread.start();
    }
    /* (non-Javadoc)
     * @see uk.org.minerio.control.EventDBControl#onHostChange(uk.org.minerio.control.EventDBEvent[])
     */
    public void onHostChange(EventDBEvent[] newAlarms)
    {
        this._supportedClass.onHostChange(newAlarms);
    }

    /**
     * One-argument form, always with automatic refresh on.
     */
    public void setControlSet(ControlSet newCS) {
        // by default refresh automatically when the host is changed
        setControlSet(newCS, true);
    }
    
    /*
     * (non-Javadoc)
     * @see uk.org.minerio.control.EventDBControlSupport#setControlSet(uk.org.minerio.control.ControlSet)
     */
    public void setControlSet(ControlSet newCS, boolean refreshAutomaticallyOnHostChange)
    {
        // Called first so that getControlSet and the listener see the new set before any search
        // starts.
        super.setControlSet(newCS);
        this.refreshAutomaticallyOnHostChange = refreshAutomaticallyOnHostChange;
        
        // With refresh off, only the flag and control set change; no search runs and onHostChange
        // is not called.
        if  (refreshAutomaticallyOnHostChange) {
            if (newCS != null && newCS.getViewerControl() != null)
            {
                // Drops the camera filter and search text so a new host starts from an unfiltered
                // CSV listing of the default length.
                _eventQueryParams.clearCamMask();
                _eventQueryParams.setText("");
                _eventQueryParams.setFormat("csv");
                _eventQueryParams.setDefaultListLength(this._defaultListLength);
                startSearching();
            }
            else
                onHostChange(null);
        }
    }

    // ---------------------------------------------------------------
    // HANDLE VIEWER CHANGES
    // ---------------------------------------------------------------

    private final PropertyChangeListener listener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) 
        {
            // Checked before the relevance filter, so with refresh off a host change clears the
            // results but a viewer-control change still falls through and searches.
            if (!refreshAutomaticallyOnHostChange && ViewerProperties.host.matches(evt)) {
                onHostChange(null);
                return;
            }
            if (!ControlSet.viewerControl.matches(evt) && !ViewerProperties.host.matches(evt))
                // not relevant to us!
                return;

            // Stopping first joins the old thread, so it cannot still be reading the shared
            // parameters while they are reset below.
            if (_search != null)
                stopCurrentSearch();

            _eventQueryParams.reset();
            _eventQueryParams.clearCamMask();
            _eventQueryParams.setText("");
            _eventQueryParams.setFormat("csv");

            // A missing control set or viewer still calls onHostChange(null), so the supported
            // class can clear its display.
            if (getControlSet() != null)
            {
                if (getControlSet().getViewerControl() != null)
                {
                    startSearching();
                }
                else
                    onHostChange(null);
            }
            else
                onHostChange(null);
        }
    };

    /**
     * Returns the same listener instance every time; it does nothing until the caller registers it
     * with a property source.
     */
    public PropertyChangeListener propertyChangeListener()
    {
        return listener;
    }

    public void setSearchTimeout(int seconds) {
        // Zero is accepted as is; only negatives fall back to 10.
        _searchTimeout = (seconds >= 0) ? seconds : 10;
    }

    // ---------------------------------------------------------------
    // DO THE SEARCHING/REPORTING
    // ---------------------------------------------------------------
    /**
     * Thread to do database searching
     * 
     * @noinspection UnusedDeclaration
     */
    public final class SearchThread extends java.lang.Thread {

        private EventQueryParams _queryParams;
        private int timeout = 10;
        /**
         * Shared live list: listeners get this same object in both update and finished events, not
         * a copy.
         */
        private final Vector<EventDBEvent> returnVector = new Vector<EventDBEvent>(100);
        private Connection http;
        /**
         * Set by cancelSearch from another thread and polled once per line in getResults.
         */
        private boolean cancelSearch;

        SearchThread(EventQueryParams eqp, int timeout) {
            _queryParams = eqp;
            setTimeout(timeout);
            setName("SearchThread");
        }

        private void setTimeout(int seconds) {
            if (seconds >= 0)
                timeout = seconds;
        }

        /**
         * Cancels current search
         */
        public void cancelSearch() {
            // Disconnecting the connection can make a blocked readLine fail, which ends getResults
            // through its general catch with the partial list.
            cancelSearch = true;
            if (http != null) {
                http.disconnect();
            }
        }

        /**
         * Gets the current results
         * 
         * @return the current EventDBEvent results
         *  
         *@see EventDBEvent
         */
        public Vector<EventDBEvent> getCurrentResults() {
            return returnVector;
        }

        /**
         * Flow: check viewer, signal start, open the connection, parse, then call searchComplete
         * with the array or with null on failure.
         */
        public void run() {
            // These early returns skip searchStarting and searchComplete entirely, so the paging
            // anchors keep their old values.
            if (controlSet == null)
                return;
            JViewer vc = controlSet.getViewerControl();
            if (vc == null)
                return;
            if (vc.getHost().isNone())
                return;

            // Cleared here so a flag left by an earlier cancel does not stop this run.
            cancelSearch = false;
            // Start callbacks run on this search thread, not the Swing event thread.
            searchStarting();
            fireSearchStarted();
            BufferedReader in = null;
            EventDBEvent[] events = null;
            try {
                // The CGI command is read once here, so parameter changes during the search only
                // affect the next one.
                this.http = 
                    vc.makeHttpConnection(
                            this._queryParams.getCgiCommand(), timeout);

                InputStream is = this.http.getInputStream();
                in = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));

                events = getResults(in);
                in.close();
            }
            catch(Exception ex)
            {
                // Only connection and stream errors land here, because getResults catches its own
                // failures; events stays null.
                Logger.getLogger(getClass()).error("", ex);
                if (in != null)
                {
                    try { 
                        in.close();
                    }
                    catch(java.io.IOException ieox)
                    {
                        _log.debug(ieox.getMessage());
                    }
                }
            }

            // A null argument leaves the paging anchors unchanged in searchComplete.
            searchComplete(events);
        }

        /**
         * Returns the rows parsed so far even when reading or parsing fails, and fires
         * searchFinished on every path.
         */
        private EventDBEvent[] getResults(java.io.BufferedReader in)
        {
            EventDBEvent[] returnArray = null;
            try
            {
                returnVector.clear();
                String line;
                boolean furtherEntries;
                do
                {
                    // If the thread is interrupted or cancelled, the line just read is discarded
                    // and the loop ends.
                    furtherEntries = ((line = in.readLine()) != null);
                    if (isInterrupted() || cancelSearch)
                        furtherEntries = false;
                    if (furtherEntries)
                    {
                        // StringTokenizer collapses consecutive commas, so an empty field shifts
                        // every later field left by one position.
                        StringTokenizer tokens = new StringTokenizer(line, ",", false);
                        // Field layout: indicator, camera, URL-encoded alarm, start, offset,
                        // skipped, image flag, skipped, duration. A missing field throws
                        // NoSuchElementException, which the general catch turns into an early
                        // finish.
                        tokens.nextToken(); // search result indicator
                        // For example, "r,3,Door%20open,1000,3600,a,EXISTS,b,12" gives camera 3,
                        // alarm "Door open", start 1000, offset 3600, video available, duration
                        // 12.
                        final java.lang.Integer camera = java.lang.Integer.valueOf(tokens.nextToken().trim());
                        final String alarm = tokens.nextToken();
                        final java.lang.Integer julianStart = java.lang.Integer.valueOf(tokens.nextToken().trim());
                        final java.lang.Integer offset = java.lang.Integer.valueOf(tokens.nextToken().trim());
                        tokens.nextToken();

                        boolean image_exists = false;

                        // Compared ignoring case, so "exists" and "EXISTS" both mark the video as
                        // available; any other value leaves it false.
                        if (Strings.equalsIgnoreCase(tokens.nextToken().trim(), EXISTS)) {
                            image_exists = true;
                        }

                        tokens.nextToken();
                        // duration
                        final long duration = java.lang.Integer.parseInt(tokens.nextToken().trim());

                        final EventDBEvent latestAlarm = 
                            new EventDBEvent(camera.intValue()
                                    , java.net.URLDecoder.decode(alarm, "UTF-8")
                                    , julianStart.intValue()
                                    , offset.intValue()
                                    , image_exists
                                    , duration);

                        returnVector.addElement(latestAlarm);

                        // Re-sorting after every row keeps listeners' partial lists in ascending
                        // start order, which searchComplete relies on to pick its anchors.
                        java.util.Collections.sort(returnVector
                                , new java.util.Comparator<EventDBEvent>() {
                            public int compare(EventDBEvent arg0
                                    , EventDBEvent arg1) {
                                return (arg0.getJulianStartTime()
                                        - arg1.getJulianStartTime());
                            }
                        });
                        // The supported class gets the count and the newest row, while listeners
                        // get the whole sorted list.
                        searchUpdateAvailable(returnVector.size(), latestAlarm);
                        fireSearchUpdateAvailable(returnVector);
                        // The short sleep gives an interrupt from stopCurrentSearch a point to
                        // raise InterruptedException and leave through the catch below.
                        sleep(1);
                    }
                }
                while(furtherEntries);
                returnArray = returnVector.toArray(new EventDBEvent[0]);
                // Fired from the search thread; stopCurrentSearch may fire searchFinished again on
                // the Swing thread for the same results.
                fireSearchFinished(returnVector);
            }
            catch(java.lang.InterruptedException e)
            {
                Logger.getLogger(getClass()).error("", e);
                returnArray = returnVector.toArray(new EventDBEvent[0]);
                fireSearchFinished(returnVector);
                // The reader is also closed again by run; closing a BufferedReader twice is
                // harmless.
                try { in.close(); }
                catch(Exception ex)
                {
                    _log.debug(ex.getMessage());
                }
            }
            catch(Exception e)
            {
                // Covers parse failures such as a non-numeric camera, start or duration, and a
                // readLine aborted by disconnect.
                Logger.getLogger(getClass()).error(e.getMessage());
                _log.debug(e.getMessage());
                returnArray = returnVector.toArray(new EventDBEvent[0]);
                fireSearchFinished(returnVector);
                try { in.close(); }
                catch(Exception ex)
                {
                    Logger.getLogger(getClass()).error("", ex);
                }
            }
            return returnArray;
        }
    }

    /**
     * Starts searching for database events
     * 
     * @see uk.org.minerio.control.EventDBControl#startSearching()
     */
    public void startSearching() {
        // Blocks the caller until any previous search thread has exited.
        stopCurrentSearch();
        // The thread receives the shared parameter object and the timeout in force now; a later
        // setSearchTimeout only affects later searches.
        _search = new SearchThread(_eventQueryParams, 
                this._searchTimeout);
        _search.start();
    }

    /**
     * Searches for events with the given text on the cameras of cammask (bit 0 is camera 1),
     * from start to end (milliseconds).
     */
    public void searchFor(String text, int cammask, long start, long end) {
        _eventQueryParams.setText(text);
        _eventQueryParams.clearCamMask();
        // Masking with 0xFFFFFFFFL treats the int as unsigned 32 bits, so -1 sets bits 0 to 31
        // only, and 5 sets bits 0 and 2, which are cameras 1 and 3.
        _eventQueryParams.getCammask().or(java.util.BitSet.valueOf(new long[] {cammask & 0xFFFFFFFFL}));
        _eventQueryParams.setStartTime(start);
        _eventQueryParams.setEndTime(end);
        // As the filter panel does: a start time lists forward from it, whatever an earlier page left.
        if (start > 0)
            _eventQueryParams.absListlength();
        startSearching();
    }

    /* (non-Javadoc)
     * @see uk.org.minerio.control.EventDBControl#getPreviousAlarms(int)
     */
    public void getPreviousAlarms(int listLength)
    {
        // Uses the anchor from the last completed search, or 0 if there is none.
        getPreviousAlarms(listLength, this._previousJulianStartTime);
    }

    /* (non-Javadoc)
     * @see uk.org.minerio.control.EventDBControl#getNextAlarms(int)
     */
    public void getNextAlarms(int listLength)
    {
        // Uses the latest start time from the last completed search, or 0 if none.
        getNextAlarms(listLength, this._nextJulianStartTime);
    }

    /**
     * Resets range
     */
    public void resetRange()
    {
        this._eventQueryParams.resetRange();
    }
    /**
     * Gets the search thread
     * 
     * @return the search thread
     */
    public SearchThread getSearchThread()
    {
        return _search;
    }

    /* (non-Javadoc)
     * @see uk.org.minerio.control.EventDBControl#stopCurrentSearch()
     */
    public void stopCurrentSearch()
    {
        // A thread that has already finished is left in place; only a live one is cancelled and
        // cleared.
        if ((_search != null)
                && _search.isAlive()) {
            try {
                // The flag and disconnect end a blocked read, and the interrupt ends the per-row
                // sleep; join then waits for getResults to return.
                _search.cancelSearch();
                _search.interrupt();
                _search.join();
                // Captured before _search is nulled, so the deferred runnable still reaches the
                // stopped thread's results.
                final SearchThread thread = _search;
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        fireSearchFinished(thread.getCurrentResults());
                    }
                });
                _search = null;
            }
            catch(java.lang.InterruptedException ex)
            {
                // If the caller is interrupted while joining, _search stays set and no deferred
                // finished event is posted.
                _log.debug(ex.getMessage());
            }
        }
    }

    /* (non-Javadoc)
     * @see uk.org.minerio.control.EventDBControl#searchComplete(uk.org.minerio.control.EventDBEvent[])
     */
    public void searchComplete(EventDBEvent[] newAlarms)
    {
        // The supported class is told first, before the anchors move.
        _supportedClass.searchComplete(newAlarms);

        // A null array, from a failed connection, keeps the previous anchors; an empty array
        // resets both to 0.
        if (newAlarms != null) {
            int lastIndex = newAlarms.length - 1;
            if (newAlarms.length > 0) {
                // Results arrive sorted ascending, so the previous anchor takes the earliest start
                // and the next anchor the latest.
                _previousJulianStartTime =  newAlarms[0].getJulianStartTime();
                _nextJulianStartTime = newAlarms[lastIndex].getJulianStartTime();
            }
            else {
                this._previousJulianStartTime = 0;
                this._nextJulianStartTime = 0;
            }
        }
    }

    /* (non-Javadoc)
     * @see uk.org.minerio.control.EventDBControl#searchStarting()
     */
    public void searchStarting()
    {
        _supportedClass.searchStarting();
    }

    /* (non-Javadoc)
     * @see uk.org.minerio.control.EventDBControl#searchUpdateAvailable(int, uk.org.minerio.control.EventDBEvent)
     */
    public void searchUpdateAvailable(int foundSoFar, EventDBEvent latestAlarm)
    {
        _supportedClass.searchUpdateAvailable(foundSoFar, latestAlarm);  
    }

    /* (non-Javadoc)
     * @see uk.org.minerio.control.EventDBControl#refresh()
     */
    public void refresh()
    {
        // Rebuilds the parameters with reset and the default length, then searches again.
        this._eventQueryParams.reset();
        this._eventQueryParams.setListlength(this._defaultListLength);
        startSearching();
    }

    /* (non-Javadoc)
     * @see uk.org.minerio.control.EventDBControl#getPreviousAlarms(int, int)
     */
    public void getPreviousAlarms(int listLength, int startTime)
    {
        this._eventQueryParams.setTime(startTime);
        this._eventQueryParams.setFormat("csv");
        // The length is forced negative for backward paging, so both 50 and -50 become -50.
        this._eventQueryParams.setListlength(-1 * Math.abs(listLength));
        this._eventQueryParams.setBackward();
        startSearching();
    }

    /* (non-Javadoc)
     * @see uk.org.minerio.control.EventDBControl#getNextAlarms(int, int)
     */
    public void getNextAlarms(int listLength, int startTime)
    {
        // The anchor start time replaces the query time, and the length is forced positive for
        // forward paging.
        this._eventQueryParams.setTime(startTime);
        this._eventQueryParams.setFormat("csv");
        this._eventQueryParams.setListlength(Math.abs(listLength));
        this._eventQueryParams.setForward();
        startSearching();
    }

    /* (non-Javadoc)
     * @see uk.org.minerio.control.EventDBControl#setDefaultNumberOfAlarms(int)
     */
    public void setDefaultNumberOfAlarms(int listLength)
    {
        // Positive inputs are stored negated, so 25 is kept as -25 and reported as 25; zero and
        // negatives are kept as given.
        this._defaultListLength = listLength;
        if (_defaultListLength > 0)
            _defaultListLength *= -1;

        // Updates both the default used on reset and the length of the next search.
        this._eventQueryParams.setDefaultListLength(this._defaultListLength);
        this._eventQueryParams.setListlength(_defaultListLength);
    }

    /* (non-Javadoc)
     * @see uk.org.minerio.control.EventDBControl#getDefaultNumberOfAlarms()
     */
    public int getDefaultNumberOfAlarms()
    {
        return java.lang.Math.abs(_defaultListLength);
    }

    /**
     * Fires a SearchUpdateAvailable event
     * 
     * @param currentList the current list of EventDBEvents
     * 
     *@see #addSearchEventListener(SearchEventListener)
     *@see SearchEventListener#searchUpdateAvailable(List)
     *@see EventDBEvent
     */
    protected void fireSearchUpdateAvailable(List<EventDBEvent> currentList)
    {
        // EventListenerList stores class and listener pairs, so the loop steps by two from the
        // end, notifying the most recently added listener first.
        Object[] listeners = this.getListenerList().getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == SearchEventListener.class)
            {
                ((SearchEventListener)listeners[i+1]).searchUpdateAvailable(currentList);
            }
        }
    }

    /**
     * Fires a search finished event
     * 
     * @param eventList the event list
     * 
     *@see #addSearchEventListener(SearchEventListener)
     *@see SearchEventListener#searchFinished(List)
     *@see EventDBEvent
     */
    protected void fireSearchFinished(List<EventDBEvent> eventList)
    {
        // Called from the search thread and from the Swing thread by stopCurrentSearch, so
        // listeners can be called on either thread.
        Object[] listeners = this.getListenerList().getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == SearchEventListener.class)
            {
                ((SearchEventListener)listeners[i+1]).searchFinished(eventList);
            }
        }
    }

    /**
     * Fires a search started event
     * 
     * @see #addSearchEventListener(SearchEventListener)
     * @see SearchEventListener#searchStarted()
     */
    protected void fireSearchStarted()
    {
        // Invoked on the search thread before the HTTP connection opens.
        Object[] listeners = this.getListenerList().getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == SearchEventListener.class)
            {
                ((SearchEventListener)listeners[i+1]).searchStarted();
            }
        }
    }
}
