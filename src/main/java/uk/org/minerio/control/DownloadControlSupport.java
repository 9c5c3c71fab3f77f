/*
 * Carries out video downloads for the DownloadControl it wraps, passing each start, progress,
 * failure and completion callback on to that object and notifying registered
 * DownloadUpdateListeners. A raw download runs on a DownloadThread. It asks the server's
 * vparts.cgi for the files covering a time range, waiting on HTTP connection events and caching
 * the list per VideoDomain, then copies the files through file channels when the host is local or
 * fetches them with a Downloader otherwise. A filtered download runs on a DownloadFacade thread
 * that feeds a replay_pic.cgi stream through a NetworkPipeline of decoder and writer stages,
 * optionally starting a new output file every 50 MB. Per-domain state is kept in arrays and maps
 * indexed by VideoDomain ordinal and is shared between the calling thread and these workers.
 */
package uk.org.minerio.control;

import fj.data.Option;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.event.DownloadFile;
import uk.org.minerio.event.DownloadUpdateListener;
import uk.org.minerio.event.DownloadUpdateManager;
import uk.org.minerio.event.HttpConnectionEvent;
import uk.org.minerio.event.HttpConnectionListener;
import uk.org.minerio.io.ImageBuffer;
import uk.org.minerio.io.ImageDecoder;
import uk.org.minerio.io.ImageReaderThread;
import uk.org.minerio.io.ImageWriter;
import uk.org.minerio.io.NetworkPipeline;
import uk.org.minerio.io.PipelineStage;
import uk.org.minerio.io.StopPipelineException;
import uk.org.minerio.io.file.PARFile;
import uk.org.minerio.replayserver.DiskImageProperties;
import uk.org.minerio.swing.ForbiddenException;
import uk.org.minerio.swing.IO;
import uk.org.minerio.swing.ImageServerCgiGenerator;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.Protocol;
import uk.org.minerio.util.Integers;
import uk.org.minerio.util.MineRioLog;

/**
 * The on* callbacks below run on whichever thread calls them, mostly the download threads. Only
 * fireDownloadStarted hands its notification to the Swing event thread.
 */
public final class DownloadControlSupport extends MineRioControlSupport implements DownloadControl {
    /**
     * Log message used when flushing or closing a downloaded file's output stream fails.
     */
    private static final String ERROR_PROBLEM_CLOSING_DOWNLOADED_FILE =
            "problem closing downloaded file";

    private static final Logger log = Logger.getLogger(DownloadControlSupport.class);

    /**
     * Starts as none. The first getServerDomain call fills it in, and it is then returned
     * unchanged by every later call.
     */
    private Option<VideoDomain> serverDomain;

    /**
     * Keys the connection, query string, event and file list used by the listing code. UNDEFINED
     * means the vparts query carries no domain parameter.
     */
    private VideoDomain selectedDomain = VideoDomain.UNDEFINED;

    /**
     * Square array indexed first by domain ordinal. Only columns 0 and 1 are written: the start
     * and end, in milliseconds, of the last listed file range.
     */
    public long[][] domainFilePlayTimes = new long[VideoDomain.values().length][
            VideoDomain.values().length];

    /**
     * Maps a domain ordinal to the last file list read for that domain. getDomainFileList hands
     * out copies of these arrays.
     */
    private HashMap<Integer, String[]> domainFileList = new HashMap<Integer, String[]>();

    /**
     * The vparts connection currently open for each domain ordinal, or null when none has been
     * made or it was closed.
     */
    private Connection[] domainConnection = new Connection[VideoDomain.values().length];

    /**
     * Query part of the most recent vparts request per domain. It is used both to recognise a
     * repeated request and to match incoming connection events to that request.
     */
    private String[] domainConnectionString = new String[VideoDomain.values().length];

    /**
     * Latest connection event per domain. The constructor seeds every domain with a
     * CONNECTION_ATTEMPT event, so the first listing call waits until a matching event arrives.
     */
    private final HashMap<VideoDomain, Option<HttpConnectionEvent>> httpConnectionEvent
            = new HashMap<VideoDomain, Option<HttpConnectionEvent>>(
            VideoDomain.values().length);

    /**
     * Poll interval in milliseconds while waiting on a connection attempt. A repeated request
     * polls at a tenth of this, 500 ms.
     */
    private long delayTime = 5000;

    /**
     * Receives every onDownload* callback and answers the resumeAutomatically and
     * splitAt50Megabytes questions.
     */
    private final DownloadControl supportedObject;

    /**
     * The raw download thread most recently started. abortDownload tries this before
     * filteredDownload.
     */
    private DownloadThread downloadInProgress;

    /**
     * The filtered download thread most recently started by downloadPARData.
     */
    private DownloadFacade filteredDownload;

    /**
     * Passed to each DownloadFacade that downloadPARData creates.
     */
    private final boolean flushStreams;

    /**
     * Created on first use by getListenerList.
     */
    private EventListenerList _listenerList;

    /**
     * Supplies each DownloadThread's starting Downloader. performRawDownload may replace it with
     * an FTP downloader.
     */
    private final DownloadProtocol downloadProtocol;

    /**
     * serverDomain begins as none so that the first getServerDomain call queries the server.
     */
    public DownloadControlSupport(@NotNull final DownloadControl supportedObject,
                                  boolean flushStreams,
                                  DownloadProtocol downloadProtocol) {
        this.supportedObject = supportedObject;
        this.flushStreams = flushStreams;
        this.downloadProtocol = downloadProtocol;
        serverDomain = Option.none();
        selectedDomain = VideoDomain.UNDEFINED;
        // Every domain needs an event entry before getFilesContainingVideoBetween reads some()
        // from it.
        initializeHttpConnectionEvent();
    }

    /**
     * Later listing calls use the connection, query, event and cached list of the newly selected
     * domain.
     */
    public void setSelectedDomain(VideoDomain domain) {
        synchronized (selectedDomain) {
            selectedDomain = domain;
        }
    }

    public VideoDomain getSelectedDomain() {
        synchronized (selectedDomain) {
            return selectedDomain;
        }
    }

    /**
     * Returns a copy, so callers cannot change the cached list. Returns none when nothing has been
     * stored for the domain.
     */
    private Option<String[]> getDomainFileList(VideoDomain domain) {
        synchronized (domainFileList) {
            if (null != domainFileList) {
                if (null != domainFileList.get(domain.ordinal())) {
                    return Option.some(Arrays.copyOf(
                            domainFileList.get(domain.ordinal()),
                            domainFileList.get(domain.ordinal()).length,
                            String[].class));
                }
            }
        }
        return Option.none();
    }

    /**
     * The array is stored as given, without a copy.
     */
    private void setDomainFileList(VideoDomain domain, String[] fileList) {
        synchronized (domainFileList) {
            domainFileList.put(domain.ordinal(), fileList);
        }
    }

    /**
     * Reads the selected domain anew on every call, so a domain change between calls switches the
     * slot used.
     */
    private Connection getSelectedDomainConnection() {
        return getDomainConnection(getSelectedDomain());
    }

    private void setSelectedDomainConnection(Connection connection) {
        setDomainConnection(getSelectedDomain(), connection);
    }

    /**
     * Null when no connection has been made for that domain or the last one was cleared.
     */
    private Connection getDomainConnection(VideoDomain domain) {
        synchronized (domainConnection) {
            return domainConnection[domain.ordinal()];
        }
    }

    private void setDomainConnection(VideoDomain domain, Connection connection) {
        synchronized (domainConnection) {
            domainConnection[domain.ordinal()] = connection;
        }
    }

    /**
     * Null until the first vparts request for that domain.
     */
    private String getDomainConnectionString(VideoDomain domain) {
        synchronized (domainConnectionString) {
            return domainConnectionString[domain.ordinal()];
        }
    }

    private void setDomainConnectionString(VideoDomain domain, String connection) {
        synchronized (domainConnectionString) {
            domainConnectionString[domain.ordinal()] = connection;
        }
    }

    /**
     * Resolves through the selected domain at the moment of the call.
     */
    private Option<HttpConnectionEvent> getSelectedDomainHttpEvent() {
        return getHttpConnectionEvent(getSelectedDomain());
    }

    private void setSelectedDomainHttpEvent(Option<HttpConnectionEvent> event) {
        setHttpConnectionEvent(getSelectedDomain(), event);
    }

    /**
     * Builds one CONNECTION_ATTEMPT event on a placeholder URL and shares it across all domains.
     * If the URL cannot be built, the error is only logged and the map stays empty, which
     * getHttpConnectionEvent reports as none.
     */
    private void initializeHttpConnectionEvent() {
        try {
            ConnectionFactory dummyConn = ConnectionFactories.fromURL(new URL("http://NoHost/"));
            Option<HttpConnectionEvent> dummyEvent = Option.some(
                    new HttpConnectionEvent(dummyConn, HttpConnectionEvent.CONNECTION_ATTEMPT));
            for (int i = 0; i < VideoDomain.values().length; i++) {
                setHttpConnectionEvent(VideoDomain.values()[i], dummyEvent);
            }
        } catch (MalformedURLException e) {
            Logger.getLogger(getClass()).error("", e);
        }
    }

    /**
     * Returns none when the map is empty or the domain's entry is none; otherwise returns the
     * stored event.
     */
    private Option<HttpConnectionEvent> getHttpConnectionEvent(VideoDomain domain) {
        synchronized (httpConnectionEvent) {
            if (httpConnectionEvent.isEmpty() || httpConnectionEvent.get(domain).isNone()) {
                return Option.none();
            } else {
                return httpConnectionEvent.get(domain);
            }
        }
    }

    private void setHttpConnectionEvent(VideoDomain domain, Option<HttpConnectionEvent> event) {
        synchronized (httpConnectionEvent) {
            httpConnectionEvent.put(domain, event);
        }
    }

    /**
     * Calls some() on the host option, so it needs a connected host. DownloadThread.run uses it to
     * choose a local file copy over a network download.
     */
    public boolean isLocalHost() {
        return getControlSet().getViewerControl().getHost().some().isLocalHost();
    }

    /*
    ****************************************************************************
	 *                      D O W N L O A D   S U P P O R T                     *
    ****************************************************************************
    */
    public void downloadPARData(long start, long end, BitMask cameras,
                                String destination, String suffix) {
        // Builds a replay_pic.cgi request for a fast-forward replay with p-frames and binary
        // transfer. The request starts at start in whole seconds, so start = 90,500 ms gives
        // time=90.
        StringBuilder cgi = new StringBuilder("replay_pic.cgi?");
        ControlSet cs = getControlSet();
        // A random non-negative int used as the request id. CheckForConsecutiveIframes later adds
        // one to it when it reissues the request in PLAY mode.
        int sessionId = (int) Math.abs(Math.round(Math.random() * Integer.MAX_VALUE));

        // These checks run in order. The first that fails is reported through onDownloadFail, and
        // no thread is started.
        if (null == cs) {
            onDownloadFail("Not connected to a ControlSet instance");
            return;
        }

        final JViewer vc;
        if (null == (vc = cs.getViewerControl())) {
            onDownloadFail("Not connected to a JViewer instance");
            return;
        }

        if (vc.getHost().isNone()) {
            onDownloadFail("Not connected to a video server");
            return;
        }

        // Empty and reversed ranges are both rejected, so start equal to end fails.
        if (start >= end) {
            onDownloadFail("Start time must be before finish time");
            return;
        }

        cgi.append("id=" + sessionId);
        cgi.append("&control=FFWD&pframes=on");
        cgi.append("&time=" + start / 1000);
        cgi.append("&txmode=binary");

        // The host option holds at most one host, so this loop runs once or not at all. It appends
        // the host's user strings, then reads dbproxy from the URL built so far; a value of 1
        // means true, and a missing or non-numeric value counts as 0.
        boolean dbproxy = false;
        for (Host host : getControlSet().getViewerControl().getHost()) {
            String userStrings = ImageServerCgiGenerator.getUserStrings(host, null);
            cgi.append(userStrings);
            try {
                dbproxy = URLUtility.getParam(cgi.toString(), "dbproxy")
                        .bind(Integers.parseInt).orSome(0) == 1;
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }

        // Closed-IP units take a single camera through cam, so a mask with more than one camera
        // set fails. Other servers take the whole camera mask as hex in seq.
        if (dbproxy) {
            if (cameras.cardinality() > 1) {
                onDownloadFail("Can only download 1 camera at a time from a Closed-IP unit.");
                return;
            } else {
                cgi.append("&cam=" + cameras.length());
            }
        } else {
            cgi.append("&seq=" + cameras.toHex());
        }

        // The suffix is appended verbatim after the other parameters, so it has to carry its own &
        // separators.
        if (suffix != null && suffix.length() > 0) {
            cgi.append(suffix);
        }

        // The facade opens the output file and the connection before its thread starts. The
        // duration in milliseconds is passed as an int.
        try {
            filteredDownload = new DownloadFacade(flushStreams);
            filteredDownload.start(vc, cgi.toString(), destination, start, (int) (end - start));
        } catch (FileNotFoundException e) {
            onDownloadFail("Unable to complete filtered download: " + e.getMessage());
            return;
        } catch (IOException ex) {
            onDownloadFail("Unable to complete filtered download: " + ex.getMessage());
            Logger.getLogger(getClass()).error("", ex);
        } catch (ForbiddenException e) {
            onDownloadFail("Unable to complete filtered download: " + e.getMessage());
        }
    }

    /**
     * Runs the same checks as downloadPARData, then hands the listing and download to a
     * DownloadThread and returns at once.
     */
    public void downloadRawDataBetween(long start, long end, String destination) {
        if (getControlSet() == null) {
            onDownloadFail("Not connected to a ControlSet instance");
            return;
        }

        if (getControlSet().getViewerControl() == null) {
            onDownloadFail("Not connected to a JViewer instance");
            return;
        }

        if (getControlSet().getViewerControl().getHost().isNone()) {
            onDownloadFail("Not connected to a video server");
            return;
        }

        if (start >= end) {
            onDownloadFail("Start time must be before finish time");
            return;
        }

        // Each call replaces the reference, so abortDownload can reach only the most recent raw
        // download.
        downloadInProgress = new DownloadThread(start, end, destination);
        downloadInProgress.start();
    }

    /**
     * Queries ad_variable.cgi for video_record_tasks once. A single-digit first line is used as a
     * VideoDomain ordinal, so "2" selects values()[2]. Any other reply, such as "12" or
     * "undefined", gives UNDEFINED.
     */
    public VideoDomain getServerDomain() {
        synchronized (serverDomain) {
            if (serverDomain.isSome()) {
                return serverDomain.some();
            }
            // Storing UNDEFINED before the query means that a missing control set, a timeout or a
            // refused request all leave UNDEFINED cached, and later calls never query again.
            serverDomain = Option.some(VideoDomain.UNDEFINED);

            final String cgi = "ad_variable.cgi?variable=video_record_tasks";
            final ControlSet cs = getControlSet();
            final JViewer vc;

            if (cs == null || (vc = cs.getViewerControl()) == null) {
                return serverDomain.some();
            }
            try {

                final Connection conn;
                if ((conn = vc.makeHttpConnection(cgi)) != null) {
                    BufferedReader br = null;
                    try {
                        br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String result;
                        if ((result = br.readLine()) != null) {
                            try {
                                // The reply must match exactly one digit before Integers.parseInt
                                // runs on it; anything else falls back to UNDEFINED.
                                serverDomain = Option.some(null != result && !result.isEmpty()
                                        && result.matches("[0-9]")
                                        && result.toLowerCase(Locale.ENGLISH).compareTo("undefined") != 0 ?
                                        VideoDomain.values()[Integers.parseInt(result).some()] : VideoDomain.UNDEFINED);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        // On a successful read, both the reader and the connection are closed. On
                        // an IOException only the reader is closed and the error is logged.
                        br.close();
                        conn.disconnect();
                    } catch (IOException ex) {
                        if (br != null) {
                            try {
                                br.close();
                            } catch (IOException ex1) {
                                Logger.getLogger(getClass()).error("", ex1);
                            }
                        }
                        Logger.getLogger(getClass()).error("", ex);
                    }
                }
            } catch (SocketTimeoutException e) {
                // Timeouts and refusals are logged only, so the cached value stays UNDEFINED.
                Logger.getLogger(getClass()).error("", e);
            } catch (ForbiddenException e) {
                Logger.getLogger(getClass()).error("", e);
            }

            return serverDomain.some();
        }
    }

    /**
     * Returns the server's file paths covering the range for the selected domain, with an IDX path
     * after each .vid path. It returns null when there is no control set or viewer, when the
     * waiting thread is interrupted, or when no list is cached once the request has ended.
     */
    @Nullable
    public String[] getFilesContainingVideoBetween(long start, long end) throws ForbiddenException, SocketTimeoutException {

        boolean existingConnection = false;
        Vector<String> returnVector = new Vector<String>();
        ControlSet cs = getControlSet();
        JViewer vc;
        if (cs != null && (vc = cs.getViewerControl()) != null) {
            // Each call registers another listener on the viewer. Every listener copies the events
            // that match the selected domain's current query into its event slot.
            vc.addHttpConnectionListener(new HttpEventListenerClass());
            Connection conn = null;
            String path = "vparts.cgi?";
            // Times are sent in seconds. Start 3,600,000 ms and end 3,900,000 ms give
            // time=3600&range=300, and a selected domain adds its ordinal as the domain parameter.
            String query = "format=csv&listlength=0&pathstyle=long" +
                    "&time=" + (start / 1000) + "&range=" + ((end - start) / 1000) +
                    (getSelectedDomain() == VideoDomain.UNDEFINED ? "" : "&domain=" + getSelectedDomain().ordinal());
            String cgi = path + query;

            // A query identical to the last one for this domain is not sent again; this call waits
            // on the earlier request's events instead.
            if (null != getDomainConnectionString(getSelectedDomain())
                    && !getDomainConnectionString(getSelectedDomain()).isEmpty() &&
                    query.compareTo(getDomainConnectionString(getSelectedDomain())) == 0) {
                existingConnection = true;
            } else {
                // Before sending a new query, the previous connection for the domain is closed,
                // provided its last event is not CONNECTION_ENDED.
                if (null != getSelectedDomainConnection() &&
                        getSelectedDomainHttpEvent().isSome() &&
                        HttpConnectionEvent.CONNECTION_ENDED != getSelectedDomainHttpEvent().some().getType()) {
                    try {
                        InputStream inputStream = (getSelectedDomainConnection().getInputStream());
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        getSelectedDomainConnection().disconnect();
                        setSelectedDomainConnection(null);
                    } catch (IOException e) {
                        Logger.getLogger(getClass()).error("", e);
                    }
                }

                // The query is recorded before the connection opens, so the listener already
                // recognises events for this request.
                setDomainConnectionString(getSelectedDomain(), query);

                try {
                    // A timeout is logged and rethrown with the cgi in its message. A
                    // ForbiddenException goes straight to the caller.
                    conn = vc.makeHttpConnection(cgi);
                    setSelectedDomainConnection(conn);
                } catch (SocketTimeoutException ex) {
                    Logger.getLogger(getClass()).error("", ex);
                    throw new SocketTimeoutException("Timed out connecting to " + cgi);
                }
            }

            // The loop leaves only by returning or throwing. Each pass acts on the event currently
            // stored for the selected domain.
            while (true) {
                // If no file list is ready, wait for the connection to deliver it
                // and then return it.  If the file list is already prepared, just
                // return the previously prepared list.
                if (HttpConnectionEvent.CONNECTION_ATTEMPT == getSelectedDomainHttpEvent().some().getType() ||
                        HttpConnectionEvent.CONNECTION_SUCCEEDED == getSelectedDomainHttpEvent().some().getType()) {
                    switch (getSelectedDomainHttpEvent().some().getType()) {
                        case HttpConnectionEvent.CONNECTION_ATTEMPT:
                            // Previous connection is on or some other connection is in progress
                            while (HttpConnectionEvent.CONNECTION_ATTEMPT == getSelectedDomainHttpEvent().some().getType()) {
                                try {
                                    Thread.sleep(delayTime);
                                } catch (InterruptedException e) {
                                    Logger.getLogger(getClass()).error("", e);
                                    Thread.currentThread().interrupt();
                                    return null;
                                }
                            }
                            break;

                        //In case the File List is Calculated then Return the List
                        case HttpConnectionEvent.CONNECTION_SUCCEEDED:
                            // For a repeated query, the reading is left to the call that sent it;
                            // this one polls every 500 ms until the event changes, and the next
                            // pass then returns the cached list or throws.
                            if (existingConnection) {
                                while (HttpConnectionEvent.CONNECTION_SUCCEEDED == getSelectedDomainHttpEvent().some().getType()) {
                                    try {
                                        Thread.sleep(delayTime / 10);
                                    } catch (InterruptedException e) {
                                        Logger.getLogger(getClass()).error("", e);
                                        Thread.currentThread().interrupt();
                                        return null;
                                    }
                                }
                            } else {
                                BufferedReader br = null;
                                try {
                                    // Each reply line is split on commas: field 3 is the path,
                                    // field 4 the start second and field 5 the end second. The
                                    // first line sets the start, and every line moves the end
                                    // forward, so the end comes from the last line.
                                    br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                    long startTime = 0, endTime = 0;
                                    String result;
                                    if ((result = br.readLine()) != null) {
                                        String[] x = Pattern.compile(",").split(result);
                                        try {
                                            result = x[3].trim();
                                            startTime = Long.parseLong(x[4].trim());
                                            endTime = Long.parseLong(x[5].trim());
                                        } catch (NoSuchElementException e) {
                                            throw new IllegalStateException("vparts.cgi returned " + result, e);
                                        }
                                        returnVector.addElement(result.trim());

                                        // A path ending in .vid, in any case, is followed by its
                                        // index file: the same base with IDX. So "/d/0001.vid"
                                        // also adds "/d/0001.IDX".
                                        if (result.trim().toLowerCase(Locale.ENGLISH).endsWith(".vid")) {
                                            returnVector.addElement(result.trim().
                                                    substring(0, result.trim().lastIndexOf('.') + 1) + "IDX");
                                        }
                                    }
                                    while ((result = br.readLine()) != null) {
                                        String[] x = Pattern.compile(",").split(result);
                                        try {
                                            result = x[3].trim();
                                            endTime = Long.parseLong(x[5].trim());
                                        } catch (NoSuchElementException e) {
                                            throw new IllegalStateException("vparts.cgi returned " + result, e);
                                        }
                                        returnVector.addElement(result.trim());

                                        if (result.trim().toLowerCase(Locale.ENGLISH).endsWith(".vid")) {
                                            returnVector.addElement(result.trim().
                                                    substring(0, result.trim().lastIndexOf('.') + 1) + "IDX");
                                        }
                                    }
                                    // Seconds from the server are stored as milliseconds, so 100
                                    // becomes 100,000.
                                    domainFilePlayTimes[getSelectedDomain().ordinal()][0] = startTime * 1000;
                                    domainFilePlayTimes[getSelectedDomain().ordinal()][1] = endTime * 1000;
                                    br.close();
                                    conn.disconnect();
                                    // The list is stored only if the domain's recorded query still
                                    // equals this one, meaning no newer request has replaced it
                                    // meanwhile.
                                    if (query.toLowerCase(Locale.ENGLISH).
                                            compareTo(getDomainConnectionString(getSelectedDomain())) == 0) {
                                        String returnArray[] = new String[returnVector.size()];
                                        returnVector.copyInto(returnArray);
                                        setDomainFileList(getSelectedDomain(), returnArray);
                                        // Records an event of type 8 for the connection's URL, and
                                        // the next pass of the loop acts on that type.
                                        setSelectedDomainHttpEvent(Option.some(
                                                new HttpConnectionEvent
                                                        (getSelectedDomainConnection().getURL(),
                                                                8)));
                                        log.debug("Number of Files Received from Server : " +
                                                returnVector.size() + " For Connection : " +
                                                conn.getURL().getQueryOption().orSome(""));
                                    }
                                } catch (IOException ex) {
                                    if (br != null) {
                                        try {
                                            br.close();
                                        } catch (IOException ex1) {
                                            Logger.getLogger(getClass()).error("", ex1);
                                        }
                                    }
                                    Logger.getLogger(getClass()).error("", ex);
                                    // A read failure records the same type-8 event as a success
                                    // does, but stores no new list for the domain.
                                    setSelectedDomainHttpEvent(Option.some(
                                            new HttpConnectionEvent
                                                    (getSelectedDomainConnection().getURL(),
                                                            8)));
                                }
                            }
                            break;
                    }
                } else if (HttpConnectionEvent.CONNECTION_ENDED == getSelectedDomainHttpEvent().some().getType()) {
                    //In Case the File List is Prepared then just return the previously Prepared File List
                    return getDomainFileList(getSelectedDomain()).orSome((String[]) null);
                } else {
                    // The event's text becomes the message, whether the connection was lost,
                    // failed, cancelled or refused.
                    throw new SocketTimeoutException(getSelectedDomainHttpEvent().some().toString());
                }
            }
        }
        // Reached only when there is no control set or viewer.
        return null;
    }

    /**
     * Only events whose URL query equals the selected domain's recorded query update that domain's
     * event slot. Events without a query, or for another request, are dropped, and unlisted types
     * are logged at debug level.
     */
    private class HttpEventListenerClass implements HttpConnectionListener {
        @Override
        public void processHttpConnectionEvent(HttpConnectionEvent te) {
            switch (te.getType()) {
                case HttpConnectionEvent.CONNECTION_LOST:
                case HttpConnectionEvent.CONNECTION_FAILED:
                case HttpConnectionEvent.CONNECTION_CANCELLED:
                case HttpConnectionEvent.CONNECTION_ATTEMPT:
                case HttpConnectionEvent.CONNECTION_SUCCEEDED:
                case HttpConnectionEvent.CONNECTION_ENDED:
                case HttpConnectionEvent.CONNECTION_NOT_AUTHORIZED:
                    for (String query : te.getURL().getQueryOption()) {
                        if (query.equals(getDomainConnectionString(getSelectedDomain()))) {
                            setSelectedDomainHttpEvent(Option.some(te));
                        }
                    }
                    break;
                default:
                    log.debug("UnKnown Response received: " + te);
                    break;
            }
        }
    }

    /**
     * A live raw download is aborted first; otherwise a live filtered download is interrupted.
     * Either way the wrapped control gets onDownloadFail with a null reason, and nothing happens
     * when neither thread is alive.
     */
    public void abortDownload() {
        if (downloadInProgress != null && downloadInProgress.isAlive()) {
            downloadInProgress.abort();
            onDownloadFail(null);
        } else if (filteredDownload != null && filteredDownload.isAlive()) {
            filteredDownload.interrupt();
            onDownloadFail(null);
        }
    }

    /**
     * These callbacks are passed to supportedObject unchanged, on the calling thread.
     */
    public void onDownloadStart(int totalFilesToDownload) {
        supportedObject.onDownloadStart(totalFilesToDownload);
    }

    public void onDownloadUpdate(int noFilesDownloaded, int totalFilesToDownload,
                                 String currentFile) {
        supportedObject.onDownloadUpdate(noFilesDownloaded, totalFilesToDownload, currentFile);
    }

    public void onDownloadUpdate(String message) {
        supportedObject.onDownloadUpdate(message);
    }

    public void onDownloadComplete(boolean succeeded) {
        supportedObject.onDownloadComplete(succeeded);
    }

    public void onDownloadFail(String reason) {
        supportedObject.onDownloadFail(reason);
    }

    public boolean resumeAutomatically() {
        return supportedObject.resumeAutomatically();
    }

    public boolean splitAt50Megabytes() {
        return supportedObject.splitAt50Megabytes();
    }

    /**
     * Created on first use, so a support object with no listeners never allocates one.
     */
    private EventListenerList getListenerList() {
        if (this._listenerList == null) {
            this._listenerList = new EventListenerList();
        }
        return this._listenerList;
    }

    public void addDownloadUpdateListener(DownloadUpdateListener l) {
        getListenerList().add(DownloadUpdateListener.class, l);
    }

    /**
     * EventListenerList stores class and listener pairs in one array. Stepping back by two from
     * the end notifies the listeners in reverse order of registration, synchronously on the
     * caller's thread.
     */
    void fireDownloadStarting(DownloadUpdateManager dum) {
        Object[] listeners = getListenerList().getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == DownloadUpdateListener.class) {
                ((DownloadUpdateListener) listeners[i + 1]).fileDownloadStarting(dum);
            }
        }
    }

    /**
     * Same reverse-order, synchronous walk as fireDownloadStarting, calling fileDownloadEnding.
     */
    void fireDownloadEnding(DownloadUpdateManager dum) {
        Object[] listeners = getListenerList().getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == DownloadUpdateListener.class) {
                ((DownloadUpdateListener) listeners[i + 1]).fileDownloadEnding(dum);
            }
        }
    }

    /**
     * Called after every chunk written, so listeners run once per chunk on the download thread.
     */
    void fireDownloadUpdateAvailable(DownloadUpdateManager dum) {
        Object[] listeners = getListenerList().getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == DownloadUpdateListener.class) {
                ((DownloadUpdateListener) listeners[i + 1]).downloadUpdate(dum);
            }
        }
    }

    /**
     * Same walk, calling downloadCompleted once a download finishes or stops.
     */
    void fireDownloadFinished(DownloadUpdateManager dum) {
        Object[] listeners = getListenerList().getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == DownloadUpdateListener.class) {
                ((DownloadUpdateListener) listeners[i + 1]).downloadCompleted(dum);
            }
        }
    }

    /**
     * Unlike the other fire methods, this one posts to the Swing event thread with invokeLater.
     * Listeners may therefore receive downloadStarted after events the download thread has already
     * fired directly.
     */
    void fireDownloadStarted(final DownloadUpdateManager dum) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Object[] listeners = getListenerList().getListenerList();
                for (int i = listeners.length - 2; i >= 0; i -= 2) {
                    if (listeners[i] == DownloadUpdateListener.class) {
                        ((DownloadUpdateListener) listeners[i + 1]).downloadStarted(dum);
                    }
                }
            }
        });
    }

    /**
     * A worker thread that actually does the download.
     * <p/>
     * It first starts out by obtaining a list of video files (region of
     * interest) that it will need to download.
     * <p/>
     * It then either copies the files directly (local host) or downloads them
     * with the configured {@link Downloader}, storing them in the destination
     * directory under the names returned from the server.
     */
    private final class DownloadThread extends Thread {
        /**
         * Inclusive start and end of the requested range in milliseconds, passed on to
         * getFilesContainingVideoBetween.
         */
        private final long startTime;
        private final long endTime;
        private final String destination;
        /**
         * Each thread gets its own downloader from the configured protocol. performRawDownload may
         * swap it for FTP.
         */
        private Downloader downloader = downloadProtocol.newDownloader();
        /**
         * Held in a field so that abort on another thread can close it, which makes a blocked read
         * in downloadFile fail.
         */
        BufferedInputStream inputStream;
        FileOutputStream outputStream;
        /**
         * Tracks the files, their sizes and the bytes transferred. Listeners receive it with every
         * event.
         */
        DownloadUpdateManager dum;

        private DownloadThread(long start, long end, String destination) {
            startTime = start;
            endTime = end;
            this.destination = destination;
            dum = new DownloadUpdateManager();
        }

        /**
         * The interrupt is noticed between chunks; closing the input stream ends a read already
         * under way; emptying the file list stops further files.
         */
        public void abort() {
            interrupt();
            closeInputStream();
            dum.files.clear();
        }

        /**
         * Flushes before closing. The field keeps its reference afterwards.
         */
        private void closeFileOutputStream() {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException ex) {
                    MineRioLog.logError(DownloadControlSupport.class,
                            ERROR_PROBLEM_CLOSING_DOWNLOADED_FILE, ex);
                }
            }
        }

        /**
         * The field is cleared after closing, so a second call from abort or finally does nothing.
         */
        private void closeInputStream() {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException ex) {
                    Logger.getLogger(getClass()).error("", ex);
                }
            }
        }

        /**
         * Probes realmdetails.cgi. If the reply lacks "Video HTTP" or the request fails, the
         * download falls back to FTP. It then connects, lists and downloads the files, and
         * disconnects.
         */
        private void performRawDownload(String[] vidFiles) {

            final Option<Host> hostOption = getControlSet().getViewerControl().getHost();
            // A missing host leaves this option empty, which is reported as an unsupported raw
            // download.
            final Option<String> hostAsStringOption = hostOption.map(Hosts.toString);

            if (hostAsStringOption.isNone()) {
                onDownloadFail("This host does not support raw downloads.");
                return;
            }

            final String hostAsString = hostAsStringOption.some();

            try {
                final URL url = new URL(Protocol.HTTP.prependTo(
                        hostAsString + "/realmdetails.cgi?listlength=100&format=csv"));

                final String realmDetails = IO.slurp(url);

                if (!realmDetails.contains("Video HTTP")) {
                    downloader = DownloadProtocol.FTP.newDownloader();
                }

            } catch (IOException ignored) {
                downloader = DownloadProtocol.FTP.newDownloader();
            }

            try {
                if (!downloader.connect(getControlSet().getViewerControl().getProtocol(),
                        (hostAsString))) {
                    // close also runs in finally, so it can run twice; it acts only while the
                    // downloader is connected.
                    close();
                    onDownloadFail("Cannot connect to server");
                    return;
                }

                // dum is emptied before the downloader lists the files into it.
                dum.clear();
                downloadFiles(vidFiles, destination, downloader, dum);
                close();
            } catch (IOException ex) {
                Logger.getLogger(getClass()).error("", ex);
                onDownloadFail("Unable to download files from video server: " + ex.getMessage());
                return;
            } finally {
                close();
            }
        }

        /**
         * Used when the server is this machine: the listed paths are opened as local files. A
         * first pass records each file's size in dum, then each file is copied into destination in
         * 64 KiB chunks.
         */
        private void performFileCopyDownload(String[] vidFiles) {
            int noOfFiles = vidFiles.length;
            dum.clear();
            // Reports a fixed total of 100, whatever the number of files.
            onDownloadStart(100);
            FileChannel sourceChannel = null;
            for (int i = 0; i < noOfFiles; i++) {
                File f = new File(vidFiles[i]);
                try {
                    // A file that cannot be opened is reported but skipped; it is never added to
                    // dum, and the other files continue.
                    sourceChannel = new FileInputStream(f).getChannel();
                    dum.addFile(vidFiles[i], sourceChannel.size());
                    sourceChannel.close();
                } catch (IOException ex5) {
                    onDownloadFail(
                            "Unable to open source file from video server: " + ex5.getMessage());
                    Logger.getLogger(getClass()).error("", ex5);
                }
            }
            fireDownloadStarted(dum);
            boolean abortedDownload = false;
            long fileSize;
            String sourceFilename;
            String destFilename;
            int size, position;
            FileChannel destinationChannel = null;
            // Stops when dum has no next file or after an abort.
            while (dum.startNextFileDownloading() && !abortedDownload) {
                if (dum.getCurrentFile() != null) {
                    fileSize = dum.getCurrentFile().getFileSize();
                    sourceFilename = dum.getCurrentFile().getFullPathFilename();
                    destFilename = dum.getCurrentFile().getFilename();
                    fireDownloadStarting(dum);
                    try {
                        sourceChannel = new FileInputStream(sourceFilename).getChannel();
                        File destFile = resolveDestinationFile(destination, destFilename);
                        // Opening a FileOutputStream on the source path would truncate the source
                        // before copying, so this case is refused.
                        if (destFile.getAbsolutePath().equals(sourceFilename)) {
                            abortedDownload = true;
                            onDownloadFail(
                                    "Source and destination files are the same.\nPlease specify " +
                                            "an alternate directory to \"Save files in\".");
                            break;
                        }
                        // The destination was resolved through resolveDestinationFile, so a name
                        // leading outside destination raised IOException above and aborted the
                        // download.
                        destinationChannel = new FileOutputStream(destFile).getChannel();
                        position = 0;
                        size = 65536;
                    } catch (IOException ex1) {
                        onDownloadFail("Unable to open file location to download to: " +
                                ex1.getMessage());
                        abortedDownload = true;
                        Logger.getLogger(getClass()).error("", ex1);
                        break;
                    }
                    while (position < fileSize && !abortedDownload) {
                        if (isInterrupted()) {
                            abortedDownload = true;
                            break;
                        }
                        try {
                            // the actual file copy
                            sourceChannel.transferTo(position, size, destinationChannel);

                            dum.incBytesDownload(size);
                            fireDownloadUpdateAvailable(dum);
                            // Shrinks the last chunk so that position lands exactly on the file's
                            // size and the loop ends.
                            if (((position + size) > sourceChannel.size())) {
                                size = (int) (sourceChannel.size() - position);
                            }

                            position = position + size;
                        } catch (ClosedByInterruptException ignored) {
                            onDownloadFail("Download interrupted.");
                            abortedDownload = true;
                            break;
                        } catch (IOException ex2) {
                            onDownloadFail("Unable to copy information: " + ex2.getMessage());
                            Logger.getLogger(getClass()).error("", ex2);
                            abortedDownload = true;
                            break;
                        }
                    }
                }
                // Runs for every file, completed or aborted, and both channels are closed each
                // time.
                fireDownloadEnding(dum);
                try {
                    sourceChannel.close();
                } catch (IOException ex3) {
                    onDownloadFail(
                            "Unable to close source file location to download to: " +
                                    ex3.getMessage());
                    Logger.getLogger(getClass()).error("", ex3);
                }
                try {
                    destinationChannel.close();
                } catch (IOException ex4) {
                    onDownloadFail(
                            "Unable to close destination file location to download to: " +
                                    ex4.getMessage());
                    Logger.getLogger(getClass()).error("", ex4);
                }
            }
            // Only the file being copied, and its IDX sibling, are removed from destination; files
            // already finished stay.
            if (abortedDownload) {
                deleteAbortedFiles(dum.getCurrentFile().getFilename(), destination);
            }
            fireDownloadFinished(dum);
            // True unless a copy was aborted. Failures in the sizing pass alone do not make it
            // false.
            onDownloadComplete(!abortedDownload);
        }

        /**
         * Fetches the file list, rejects a missing or empty list and any name already present in
         * destination, then copies locally or downloads over the network.
         */
        public void run() {
            Option<String[]> vidFiles;
            try {
                vidFiles = Option.fromNull(
                        getFilesContainingVideoBetween(startTime, endTime));
            } catch (ForbiddenException ignored) {
                onDownloadFail(
                        "The server is configured to reject obtaining a list of video files to " +
                                "download.");
                return;
            } catch (SocketTimeoutException ignored) {
                onDownloadFail("Timed out connecting to the server.");
                return;
            }
            if (vidFiles.isNone()) {
                // An abort while waiting for the list has already been reported by abortDownload.
                if (!isInterrupted()) {
                    onDownloadFail("Unable to retrieve list of video files to download");
                }
                return;
            } else if (vidFiles.isSome() && vidFiles.some().length == 0) {
                // An empty array means the server answered but no files cover the range.
                onDownloadFail("No video files to download for specified times");
                return;
            }
            //test that files don't already exist in the destination and error out if so

            for (String vidFile : vidFiles.some()) {
                // Checks every target before any copy starts, so nothing is written when one of
                // the names is already taken.
                String destinationFile = destination + File.separator + (new File(vidFile)).getName();

                if ((new File(destinationFile)).exists()) {
                    onDownloadFail("The file " + destinationFile +
                            " already exists; delete it or choose a different destination.");
                    return;
                }
            }

            // Local hosts are copied straight from their file paths; other hosts go through a
            // Downloader.
            if (isLocalHost()) {
                performFileCopyDownload(vidFiles.some());
            } else {
                performRawDownload(vidFiles.some());
            }
        }

        /**
         * Logs out and disconnects only while connected. A logout or disconnect failure is logged
         * only.
         */
        private void close() {
            if (downloader != null && downloader.isConnected()) {
                try {
                    downloader.logout();
                    downloader.disconnect();
                } catch (IOException ioe) {
                    Logger.getLogger(getClass()).error("", ioe);
                }
            }
        }

        /**
         * downloader.list fills dum with the remote files, and getRowCount() minus one is reported
         * as the total. Files are fetched in order, and the first failure ends the run.
         */
        private void downloadFiles(String[] vidFiles, String destination,
                                   Downloader downloader, DownloadUpdateManager dum)
                throws IOException {
            downloader.list(vidFiles, dum);
            onDownloadStart(dum.getRowCount() - 1);
            fireDownloadStarted(dum);
            boolean abortedDownload = false;
            int downloaded = 0;
            while (dum.startNextFileDownloading()) {
                if (!downloadFile(dum, destination, downloader)) {
                    abortedDownload = true;
                    break;
                }
                // The count goes up only after a file is fully transferred, so it gives 1, 2, ...
                // out of the reported total.
                onDownloadUpdate(++downloaded, dum.getRowCount() - 1,
                        dum.getCurrentFile().getFilename());
            }
            if (abortedDownload) {
                deleteAbortedFiles(dum.getCurrentFile().getFilename(), destination);
            }
            fireDownloadFinished(dum);
            // Completion is reported as true only when every file was transferred.
            DownloadControlSupport.this.onDownloadComplete(!abortedDownload);
        }

        /**
         * Streams one remote file into destination in 16 KiB reads. Returns false after an
         * interruption, an I/O failure, or a transfer the downloader does not confirm as complete.
         */
        private boolean downloadFile(DownloadUpdateManager dum, String destination,
                                     Downloader downloader) {
            DownloadFile file = dum.getCurrentFile();
            String filename = dum.getCurrentFile().getFilename();
            File destFile = new File(destination, filename);
            boolean abort = false;
            boolean retBoolean = true;
            try {
                destFile = resolveDestinationFile(destination, filename);
                fireDownloadStarting(dum);
                // A taken name gets a random number from 0 to 9,999 inserted before its extension
                // until it is free, so "cam1.vid" may become "cam14821.vid". basename and
                // extension need a dot in the name.
                while (destFile.exists()) {
                    destFile = new File(destination,
                            basename(destFile) + (int) (Math.random() * 10000) +
                                    extension(destFile));
                }
                outputStream = new FileOutputStream(destFile);
                final BufferedInputStream in = new BufferedInputStream(
                        downloader.retrieveFileStream(file.getFullPathFilename()));
                // Published so that abort on another thread can close it mid-read.
                inputStream = in;
                int bytesRead;
                final int BUFFER_SIZE = 16384;
                byte[] data = new byte[BUFFER_SIZE];

                while ((bytesRead = in.read(data)) != -1) {
                    outputStream.write(data, 0, bytesRead);
                    dum.incBytesDownload(bytesRead);
                    fireDownloadUpdateAvailable(dum);
                    // Checked after each chunk, so an interruption leaves at most one extra 16 KiB
                    // chunk written.
                    if (isInterrupted()) {
                        abort = true;
                        retBoolean = false;
                        break;
                    }
                }
            } catch (IOException ex) {
                // interrupted() tests and clears the thread's interrupt flag. After an abort no
                // failure is reported here, because abortDownload already reported it, and the
                // "Stream closed" message caused by abort's close is not logged.
                if (!interrupted()) {
                    if (!ex.getMessage().equals("Stream closed")) {
                        Logger.getLogger(getClass()).error("", ex);
                    }
                    onDownloadFail("Connection lost.\nDownload failed");
                }
                abort = true;
                retBoolean = false;
            } finally {
                closeInputStream();
                closeFileOutputStream();
                fireDownloadEnding(dum);
                // completePendingCommand runs only for a transfer read to its end; it confirms the
                // transfer with the downloader, and a false result fails the file.
                if (!abort) {
                    try {
                        if (!downloader.completePendingCommand()) {
                            retBoolean = false;
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(getClass()).error("", ex);
                        retBoolean = false;
                    }
                }
            }
            return retBoolean;
        }

        /**
         * Keeps the part of the remote name after the last backslash, then deletes that file and
         * its IDX sibling from destination. "D:\\v\\0001.vid" removes "0001.vid" and "0001.IDX".
         */
        private void deleteAbortedFiles(String remoteFile, String destination) {
            String filename = null;
            StringTokenizer st = new StringTokenizer(remoteFile, "\\");
            while (st.hasMoreTokens()) {
                filename = st.nextToken();
            }
            try {
                File toBeDeleted = resolveDestinationFile(destination, filename);
                if (toBeDeleted.exists()) {
                    toBeDeleted.delete();
                }
                // Keeps everything up to and including the last dot. A name without a dot gives
                // index 0, so only "IDX" is left.
                filename = filename.substring(0, filename.lastIndexOf('.') + 1);
                filename = filename + "IDX";
                toBeDeleted = resolveDestinationFile(destination, filename);
                if (toBeDeleted.exists()) {
                    toBeDeleted.delete();
                }
            } catch (IOException ex) {
                Logger.getLogger(getClass()).error("", ex);
            }
        }
    }

    /**
     * Rejects names whose canonical path leaves destination. With destination /data/out, "../x"
     * resolves to /data/x and throws. The trailing separator keeps /data/outside from passing as
     * inside /data/out, and canonical paths resolve symbolic links.
     */
    private static File resolveDestinationFile(String destination, String filename) throws IOException {
        File destFile = new File(destination, filename);
        String base = new File(destination, ".").getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!destFile.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("File name outside destination folder: " + filename);
        }
        return destFile;
    }

    /**
     * Name up to its last dot, for example "cam1" from "cam1.vid".
     */
    private static String basename(File filename) {
        return filename.getName().substring(0, filename.getName().lastIndexOf('.'));
    }

    /**
     * Name from its last dot on, including the dot, for example ".vid".
     */
    private static String extension(File filename) {
        return filename.getName().substring(filename.getName().lastIndexOf('.'));
    }

    /**
     * start(JViewer, ...) opens the output, connects and builds the pipeline before starting the
     * thread. run then polls the writer every 250 ms until the range is covered, the connection
     * ends or the writer stops. Pipeline events arrive through processHttpConnectionEvent.
     */
    final class DownloadFacade extends Thread implements HttpConnectionListener {
        private ImageWriter writer;
        private long start;
        private int duration;
        /**
         * Post-incremented by getPartitionIndex, so the first new partition is numbered 1.
         */
        private int partitionIndex = 1;
        /**
         * Last image time seen by run, used by CheckForConsecutiveIframes as the PLAY restart
         * time.
         */
        private long lastImageTime;
        private String filepath;
        private String sourcefile;
        private String cgi;
        private boolean connectionLost;
        private boolean connectionFinished;
        private boolean parExtension;
        private NetworkPipeline pipeline;
        private Connection http;
        private JViewer vc;
        private final DownloadUpdateManager dum = new DownloadUpdateManager();
        private ImageReaderThread imageReader;
        /**
         * Tolerance in milliseconds outside the requested range before a warning is logged.
         */
        private final int maxOverUnder = 30000;

        DownloadFacade(boolean flushStreams) {
            setName("DownloadFacade");
        }

        /**
         * Has to be used instead of the no-argument start. It opens the output file, records the
         * request, connects, then builds the stages in order: the optional i-frame check, the
         * decoder, then the writer.
         */
        public final void start(JViewer vc, String cgi, String filepath,
                                long start, int duration)
                throws IOException, ForbiddenException {
            setSourcefile(filepath);
            setWriter(filepath);
            this.vc = vc;
            this.cgi = cgi;
            this.filepath = filepath;
            this.start = start;
            this.lastImageTime = start;
            this.duration = duration;
            setHTTP(cgi);

            onDownloadStart(this.duration);
            // A missing play gives -1, so a cgi such as downloadPARData's, which has control=FFWD
            // and no play, gets the i-frame check.
            if (cgi.toLowerCase(Locale.ENGLISH).indexOf("control=play")
                    < cgi.toLowerCase(Locale.ENGLISH).indexOf("control=ffwd")) {
                getPipeline().appendStage(new CheckForConsecutiveIframes());
            }
            ImageDecoder decoder = new ImageDecoder();
            decoder.setDecodeAudioEnabled(false);
            getPipeline().appendStage(decoder);
            getPipeline().appendStage(writer);
            // The reader pulls the connection's data into the pipeline's first stage.
            imageReader = getPipeline().addNewImageReader(http);
            connectionLost = false;
            connectionFinished = false;
            // The no-argument Thread.start, which begins run on this thread.
            start();
            onDownloadUpdate(0, this.duration, this.filepath);
        }

        /**
         * Stopping the pipeline first ends the writer, which also ends run's polling loop.
         */
        @Override
        public void interrupt() {
            if (getPipeline() != null) {
                getPipeline().stopAll();
            }
            super.interrupt();
        }

        @Override
        public void run() {

            long longStart = start;
            long longDuration = duration;
            long finalTime = longStart + longDuration;
            boolean succeeded = false;

            try {
                dum.clear();
                // Shadows the field and starts at 0, so the loop runs at least once while the
                // writer is alive.
                long lastImageTime = 0;

                while (writer.isAlive() && (lastImageTime < finalTime) && !connectionFinished) {
                    java.lang.Thread.sleep(250);

                    lastImageTime = writer.getLastImageTimeMillis();

                    // While the connection is lost, polling continues only if the wrapped control
                    // wants automatic resume. Otherwise run returns without a finished or complete
                    // callback, though finally still stops the pipeline.
                    if (connectionLost) {
                        if (resumeAutomatically()) {
                            continue;
                        } else {
                            return;
                        }
                    }

                    synchronized (writer) {
                        if (writer.isAlive()) {
                            // The split limit is 52,428,800 bytes. The check happens only every
                            // 250 ms, so partitions can run past it.
                            if (splitAt50Megabytes() && writer.getFileLength() >= 1024 * 1024 * 50) {
                                try {
                                    createNewFilteredFilePartition();
                                } catch (IOException ex) {
                                    Logger.getLogger(getClass()).error("", ex);
                                    onDownloadFail("Download of file partition failed.");
                                }
                            } else {
                                lastImageTime = writer.getLastImageTimeMillis();
                                this.lastImageTime = lastImageTime;

                                // With start 1,000,000 and duration 60,000, the end is 1,060,000,
                                // and a warning is logged below 970,000 or above 1,090,000. A time
                                // of 0 means no image has arrived yet.
                                if ((lastImageTime != 0) && ((lastImageTime < start - maxOverUnder) || (lastImageTime > finalTime + maxOverUnder))) {
                                    // log warning if received data outside time range
                                    Date dt = new Date(lastImageTime);
                                    String imageDate = dt.toString();
                                    dt.setTime(longStart);
                                    String requestDate = dt.toString();
                                    dt.setTime(finalTime);
                                    String finalDate = dt.toString();
                                    log.warn("\tReceived video data outside the requested range:\n" +
                                            "\t\t\tRequest  date: " + longStart + " (" + requestDate + ")" + "\n" +
                                            "\t\t\tEnd      date: " + finalTime + " (" + finalDate + ")" + "\n" +
                                            "\t\t\tReceived date: " + lastImageTime + " (" + imageDate + ")");
                                }
                                // Progress is reported as milliseconds covered since the start,
                                // out of the duration.
                                onDownloadUpdate((int) (lastImageTime - start), duration, filepath);
                            }
                        } else {
                            break;
                        }
                    }
                }
                lastImageTime = writer.getLastImageTimeMillis();
                synchronized (writer) {
                    if (writer.isAlive()) {
                        long finalFileSize = writer.getFileLength();
                        dum.addFile(filepath, finalFileSize);
                        // A connection lost before the end is reported as a failure. An oversized
                        // last file is reported through onDownloadFail with "Download ok", since
                        // the earlier partitions hold the rest.
                        if (connectionLost && lastImageTime < finalTime) {
                            onDownloadFail("Connection to server lost.\nDownload failed");
                        } else if (splitAt50Megabytes() && finalFileSize > 1024 * 1024 * 50) {
                            onDownloadFail("Download terminated at maximum file size.\nDownload ok");
                        }
                    } else {
                        // A writer that has stopped is taken to mean the user ended the download.
                        onDownloadFail("Download terminated by user.");
                    }
                }
                fireDownloadFinished(dum);
                succeeded = true;
            } catch (InterruptedException ex) {
                log.debug("Sleep was interrupted.", ex);
            } finally {
                try {
                    getPipeline().stopAll();
                } catch (RuntimeException e) {
                    Logger.getLogger(getClass()).error("", e);
                }
            }
            // Completion is reported only after a normal exit from the loop, possibly following
            // one of the failure messages above.
            if (succeeded) {
                DownloadControlSupport.this.onDownloadComplete(succeeded);
            }
        }

        /**
         * Lost and restored events toggle connectionLost, which run reads on every poll. An ended
         * event makes run's loop finish.
         */
        public void processHttpConnectionEvent(HttpConnectionEvent te) {
            if (te != null) {
                switch (te.getType()) {
                    case HttpConnectionEvent.CONNECTION_LOST:
                        connectionLost = true;
                        connectionFinished = false;
                        if (resumeAutomatically()) {
                            onDownloadUpdate("Download stalled, attempting to resume...");
                            break;
                        }
                        onDownloadFail("Download stalled.");
                        break;
                    case HttpConnectionEvent.CONNECTION_RESTORED:
                        onDownloadUpdate("Download resumed.");
                        connectionLost = false;
                        break;
                    case HttpConnectionEvent.CONNECTION_ENDED:
                        connectionFinished = true;
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Method getPipeline
         *
         * @return {@link NetworkPipeline}
         */
        private NetworkPipeline getPipeline() {
            if (pipeline == null) {
                pipeline = new NetworkPipeline(Option.none());
                pipeline.addHttpConnectionListener(this);
                pipeline.setTimeout(vc.getTransmissionTimeout() * 1000);
            }
            return pipeline;
        }

        /**
         * Replaces the connection. CheckForConsecutiveIframes calls this when reissuing the
         * request in PLAY mode.
         */
        private void setHTTP(String cgi) throws SocketTimeoutException, ForbiddenException {
            http = vc.makeHttpConnection(cgi);
        }

        /**
         * Method getHTTP
         *
         * @return {@link Connection}
         */
        private Connection getHTTP() {
            return http;
        }

        private void setConnectionLost(boolean status) {
            connectionLost = status;
        }

        private void setImageReader(ImageReaderThread thread) {
            imageReader = thread;
        }

        /**
         * Method getImageReader
         *
         * @return {@link ImageReaderThread}
         */
        private ImageReaderThread getImageReader() {
            return imageReader;
        }

        private long getLastImageTime() {
            return lastImageTime;
        }

        /**
         * For a ".PAR" path, the file-number digits (minimum integer digit count) in front of
         * ".PAR" are stripped to form the base name. For any other path the whole filepath is the
         * base name.
         */
        private void setSourcefile(String filepath) {
            if (filepath.toUpperCase(Locale.ENGLISH).endsWith(".PAR")) {
                parExtension = true;
                sourcefile = filepath.substring(0, filepath.toUpperCase(Locale.ENGLISH).
                        indexOf(".PAR") -
                        DiskImageProperties.fileNumberFormat.
                                getMinimumIntegerDigits());
            } else {
                parExtension = false;
                sourcefile = filepath;
            }
        }

        /**
         * Returns the current index and then increments it: 1, then 2, and so on.
         */
        private int getPartitionIndex() {
            return partitionIndex++;
        }

        /**
         * Method getCGI
         *
         * @return {@link String}
         */
        private String getCGI() {
            return cgi;
        }

        private void setCGI(String s) {
            cgi = s;
        }

        /**
         * A ".PAR" path is written through a PARFile. When a writer already exists, the PARFile or
         * the plain file's stream is handed to that same writer, which stays in the pipeline.
         */
        private void setWriter(String filepath) throws IOException {
            FileOutputStream fos = null;
            PARFile partitionFile = null;
            if (filepath.toUpperCase(Locale.ENGLISH).endsWith(".PAR")) {
                partitionFile = new PARFile(new File(filepath), true);
            } else {
                fos = new FileOutputStream(filepath);
            }
            if (writer == null) {
                writer = ((partitionFile == null) ? new ImageWriter(fos) :
                        new ImageWriter(partitionFile));
            } else {
                if (partitionFile == null) {
                    writer.setOutputStream(fos);
                } else {
                    writer.setOutputFile(partitionFile);
                }
            }
        }

        /**
         * Adds the partition just written to dum with its size, then points the writer at the next
         * name. With sourcefile "out" and a format giving four digits, partition 1 of a .PAR
         * download becomes "out0001.PAR", while a plain "clip.bin" becomes "clip.bin0001".
         */
        private void createNewFilteredFilePartition() throws IOException {
            dum.addFile(filepath, writer.getFileLength());
            filepath = sourcefile +
                    DiskImageProperties.fileNumberFormat.format(getPartitionIndex()) +
                    (parExtension ? ".PAR" : "");
            setWriter(filepath);
        }

        /**
         * This class checks the incoming video data of a FFWD request. If the first
         * 4 (framesToCheck) frames on a channel are all i-frames, it modifies the CGI
         * string, the image reader, and connection lost status to restart the connection
         * in PLAY mode from the last received image time.
         */
        private final class CheckForConsecutiveIframes extends PipelineStage {
            /**
             * consec counts consecutive i-frames per channel, and chkd counts the frames examined
             * per channel, which stops rising at framesToCheck.
             */
            final Map<Integer, Integer> consec = new HashMap<Integer, Integer>();
            private final static int framesToCheck = 4;
            final Map<Integer, Integer> chkd = new HashMap<Integer, Integer>();

            /**
             * @see uk.org.minerio.io.PipelineStage#close()
             */
            @Override
            public void close() {
            }

            /**
             * @see uk.org.minerio.io.PipelineStage#enqueue(uk.org.minerio.io.ImageBuffer)
             */
            @Override
            public void enqueue(ImageBuffer buffer) throws StopPipelineException {
                boolean playConnectionNeeded = false;
                String cgiLow = DownloadFacade.this.getCGI().toLowerCase(Locale.ENGLISH);
                // Recomputed for each buffer from the current cgi. Once the request is rewritten
                // to PLAY, control=ffwd is gone and the check stops.
                boolean ffwdRequest = (cgiLow.indexOf("control=ffwd") > cgiLow.indexOf("control=play"));

                if (ffwdRequest) {
                    int ch = buffer.getChannel();
                    // Only the first four frames on each channel are examined.
                    if (!chkd.containsKey(ch) || chkd.get(ch) < framesToCheck) {
                        boolean thisFrameIsAnIframe = buffer.getMIMEType().startsWith("image/admp4i");
                        if (thisFrameIsAnIframe) {
                            int count = 0;
                            if (consec.containsKey(ch)) {
                                count = consec.get(ch);
                            }
                            count++;
                            consec.put(ch, count);
                        } else {
                            consec.put(ch, 0);
                        }
                        int frameCount = 0;
                        if (chkd.containsKey(ch)) {
                            frameCount = chkd.get(ch);
                        }
                        frameCount++;
                        chkd.put(ch, frameCount);
                    }
                    // Restarts only when all four examined frames were i-frames. The sequence i,
                    // i, i, i gives 4 and 4, while i, p, i, i leaves consec at 2.
                    if (chkd.get(ch) >= framesToCheck
                            && consec.get(ch) >= chkd.get(ch)) {
                        playConnectionNeeded = true;
                    }
                    if (playConnectionNeeded) {
                        log.debug("Consecutive i-frames found, restarting connection in PLAY mode.");

                        // The old reader is closed before the request is rewritten: control
                        // becomes PLAY, time becomes the last image second, and the id goes up by
                        // one. For example "id=41&control=FFWD...&time=90" becomes
                        // "id=42&control=PLAY...&time=" plus the last image second.
                        DownloadFacade.this.getImageReader().close();

                        StringBuilder playCGI = new StringBuilder(DownloadFacade.this.getCGI());
                        findAndReplace(playCGI, "&control=", "&control=PLAY");
                        findAndReplace(playCGI, "&time=",
                                "&time=" + (int) (DownloadFacade.this.getLastImageTime() / 1000));
                        String cgiIDStr = substring(playCGI, "id=", "&");
                        int cgiID = Integer.parseInt(cgiIDStr.substring("id=".length()));
                        findAndReplace(playCGI, "id=", "id=" + (cgiID + 1));
                        DownloadFacade.this.setCGI(playCGI.toString());
                        try {
                            DownloadFacade.this.setHTTP(playCGI.toString());
                        } catch (SocketTimeoutException e) {
                            // Connection failures while restarting are raised as RuntimeException
                            // from inside the pipeline stage.
                            throw new RuntimeException(e);
                        } catch (ForbiddenException e) {
                            throw new RuntimeException(e);
                        }
                        DownloadFacade.this.setImageReader(
                                DownloadFacade.this.getPipeline().addNewImageReader(DownloadFacade.this.getHTTP()));
                        DownloadFacade.this.setConnectionLost(false);
                    }
                }
                // Every buffer goes on to the following stages. A StopPipelineException there is
                // reported, aborts the download, and is rethrown.
                for (PipelineStage stage : nextStage()) {
                    try {
                        stage.enqueue(buffer);
                    } catch (StopPipelineException e) {
                        onDownloadFail(e.getMessage());
                        abortDownload();
                        throw e;
                    }
                }
            }

            /**
             * Replaces from the last occurrence of find up to the next & or the end.
             * "...&time=90&txmode=binary" with "&time=120" gives "...&time=120&txmode=binary". A
             * match at index 0 is left untouched.
             */
            private void findAndReplace(StringBuilder s, String find, String replace) {
                int index = s.lastIndexOf(find);
                if (index > 0) {
                    int next = s.indexOf("&", index + 1);
                    next = (next < 0 ? s.length() : next);
                    s.replace(index, next, replace);
                }
            }

            /**
             * Returns the text from the last occurrence of start up to, but not including, the
             * next end, or the empty string when start is absent. "...?id=41&control" gives
             * "id=41".
             */
            private String substring(StringBuilder s, String start, String end) {
                String result = "";
                int index = s.lastIndexOf(start);
                if (index > 0) {
                    int next = s.indexOf(end, index + 1);
                    next = (next < 0 ? s.length() : next);
                    result = s.substring(index, next);
                }
                return result;
            }
        }

    }

    /**
     * The returned listener ignores every property change.
     */
    @Override
    public PropertyChangeListener propertyChangeListener() {
        return new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {

            }
        };
    }
}
