/*
 * Runs a set of reader threads that pull images from connections and feed them into a linked chain
 * of pipeline stages, and reconnects readers that stall. Each reader added through
 * addNewImageReader gets the head of the stage chain and the throttle level, starts at once, and
 * is watched by a TimeoutTask that a shared Timer runs every second while the timeout is above
 * zero. A timed-out reader is closed and replaced by a Restart record, whose connection thread
 * retries a rebuilt URL until it yields a connection; that connection then becomes a new reader.
 * Listeners receive CONNECTION_LOST and CONNECTION_RESTORED around each restart. stopAll stops
 * monitoring, then closes the readers, then closes every stage in chain order.
 */
package uk.org.minerio.io;

import fj.data.Option;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import uk.org.minerio.awt.ViewerDisplayer;
import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ConnectionFactories;
import uk.org.minerio.control.ConnectionFactory;
import uk.org.minerio.event.HttpConnectionEvent;
import uk.org.minerio.event.HttpConnectionListener;

public final class NetworkPipeline {

    private final Logger log = Logger.getLogger(NetworkPipeline.class);

    /**
     * List of image reader threads
     */
    private final CopyOnWriteArrayList<ImageReaderThread> readers = new CopyOnWriteArrayList<ImageReaderThread>();

    /**
     * Timeout in milliseconds; zero leaves monitoring off, because startTimeoutMonitoring only
     * schedules a task when this is above zero.
     */
    private int                                                  timeout;
    private final Vector<HttpConnectionListener>                       timeoutListeners = new Vector<HttpConnectionListener>();
    /**
     * Pending reconnect attempts. TimeoutTask polls them on every tick and stopTimeoutMonitoring
     * clears them.
     */
    private final Vector<Restart>                                      restarts         = new Vector<Restart>();
    private Timer                 timer;
    private TimeoutTask           timeoutTask;
    /**
     * Copied from the displayer's live-play flag; getRestartURL appends a time parameter only when
     * this is set.
     */
    private boolean               _isPlay;

    /**
     * Head of the stage chain; it stays none until the first appendStage.
     */
    @NotNull
    private Option<PipelineStage> nextStage = Option.none();

    /**
     * Passed unchanged to every new reader.
     */
    private final Option<Integer>        throttleLevel;

    public NetworkPipeline( final Option<Integer> throttleLevel ) {
        this.throttleLevel = throttleLevel;
    }

    /**
     * Appends the decoder before the displayer, because appendStage always adds at the tail and
     * images must be decoded before they are displayed.
     */
    public NetworkPipeline( final ViewerDisplayer displayer, final Option<Integer> throttleLevel ) {
        this( throttleLevel );
        appendStage( new ImageDecoder() );
        appendStage( displayer );
        _isPlay = displayer.isLivePlay();
    }

    public void addHttpConnectionListener( final HttpConnectionListener tl ) {
        timeoutListeners.addElement( tl );
    }

    /**
     * Starts the reader immediately and then reschedules the timeout task, so each new reader
     * restarts the one-second delay before the next check.
     */
    public ImageReaderThread addNewImageReader( final uk.org.minerio.control.Connection http ) {
        // The reader captures the head Option as it is now. If the chain is empty at this point,
        // stages appended later never reach this reader. Stages appended to a non-empty chain do
        // reach it, through the links.
        final ImageReaderThread reader = new ImageReaderThread( http, this, nextStage, throttleLevel );
        readers.add( reader );
        reader.start();
        startTimeoutMonitoring();
        if ( log.isDebugEnabled() ) {
            log.debug( "Added new ImageReaderThread to pipeline - URL=" + http.getURL() );
        }
        return reader;
    }

    /**
     * An empty chain takes the stage as its head. Otherwise the loop walks from the head to the
     * stage whose nextStage is none and links the new stage there.
     */
    public void appendStage( final PipelineStage stage ) {
        if( nextStage.isNone() )
            nextStage = Option.some(stage);
        else {
            Option<PipelineStage> next = nextStage;
            while( ! next.some().nextStage().isNone() )
                next = next.some().nextStage();
            next.some().setNextStage( Option.some(stage) );
        }
    }

    public void flushMPEG4Contexts() {
        // Iterating an Option visits at most the head stage, so this only has an effect when an
        // ImageDecoder is first in the chain.
        for( final PipelineStage stage:nextStage ) {
            if( stage instanceof ImageDecoder )
                ((ImageDecoder) stage).clearDecoders();
        }
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Returns true as soon as one reader thread is alive; an empty reader list gives false.
     */
    public boolean hasActiveReaders() {
        boolean activeReaders = false;
        for ( final ImageReaderThread reader: readers ) {
            if ( reader.isAlive() ) {
                activeReaders = true;
                break;
            }
        }
        return activeReaders;
    }

    /**
     * Stops the current task and abandons pending restarts, then restarts monitoring with the new
     * value. A negative input is clamped to 0, which leaves monitoring off.
     */
    public void setTimeout( int milliseconds ) {
        stopTimeoutMonitoring();
        if ( milliseconds < 0 ) {
            milliseconds = 0;
        }
        timeout = milliseconds;
        startTimeoutMonitoring();
    }

    /**
     * Monitoring is stopped and the timer cancelled before the readers are closed, so no later
     * tick can restart them. The stages are closed last, from head to tail.
     */
    public synchronized void stopAll() {
        stopTimeoutMonitoring();
        if ( timer != null ) {
            timer.cancel();
            // Nulling the timer lets getTimer create a fresh one later, because a cancelled
            // java.util.Timer cannot schedule again.
            timer = null;
        }
        // Closes and removes the front reader until the list is empty.
        while( ! readers.isEmpty() ) {
            readers.get( 0 ).close();
            readers.remove( 0 );
        }

        Option<PipelineStage> s = nextStage;
        while (!s.isNone()) {
            s.some().close();
            s = s.some().nextStage();
        }
    }

    public void setOutputPixelFormats( final String[] formats ) {
        // Like flushMPEG4Contexts, this reaches only a decoder at the head of the chain.
        for( final PipelineStage s: nextStage ) {
            if( s instanceof ImageDecoder )
                ((ImageDecoder) s).setOutputPixelFormats( formats );
        }
    }

    /**
     * Calls each listener synchronously on the caller's thread; for lost and restored events that
     * is the timer thread.
     */
    void fireHttpConnectionEvent( final HttpConnectionEvent ev ) {
        for ( int t = 0; t < timeoutListeners.size(); t++ ) {
            final HttpConnectionListener tl = timeoutListeners.elementAt(t);
            tl.processHttpConnectionEvent(ev);
        }
    }

    /**
     * Timeout every second
     */
    private void startTimeoutMonitoring() {
        // Cancels any existing task first, so only one task ticks at a time. The first run comes
        // after 1000 ms, then every 1000 ms.
        if ( timeout > 0 ) {
            if ( timeoutTask != null ) {
                timeoutTask.cancel();
            }
            timeoutTask = new TimeoutTask();
            getTimer().schedule(timeoutTask, 1000, 1000);
        }
    }

    private void stopTimeoutMonitoring() {
        // Pending restarts are interrupted and dropped only when a task existed.
        if ( timeoutTask != null ) {
            timeoutTask.cancel();
            timeoutTask = null;
            for ( final Iterator<Restart> i = restarts.iterator(); i.hasNext(); ) {
                final Restart restart = i.next();
                restart.urlThread.interrupt();
                restart.urlThread = null;
                i.remove();
            }
        }
    }

    private ConnectionFactory getRestartURL( final ImageReaderThread reader ) {
        final StringBuilder restartURL = new StringBuilder();
        final String originalURL = reader.getURL().toExternalForm();
        final Option<String> originalQuery = reader.getURL().getQueryOption();
        final String[] keyValuePairs = originalQuery.orSome("").split("&");

        final int time = reader.getOldestKeyFrameTimestamp();

        final int queryStart = originalURL.indexOf( "?" );
        // A URL without '?' gets one, so the pairs always follow a '?'.
        restartURL.append(queryStart < 0 ? originalURL + "?" : originalURL.substring(0, queryStart + 1));

        for(final String keyValuePair : keyValuePairs ) {
            final String key = keyValuePair.split("=")[0];
            if (key.equals("local") || key.equals("time")) {
                continue;
            }

            // No separator goes right after '?', so the first kept pair joins directly.
            if( ! restartURL.toString().endsWith( "?" ) )
                restartURL.append( "&" );

            restartURL.append(keyValuePair);
        }
        if (_isPlay && (time > 0)) {
            restartURL.append("&time=").append(time);
        }
        if ( log.isDebugEnabled() ) {
            log.debug("Restart URL=" + restartURL);
        }
        try {
            return ConnectionFactories.fromURL(new URL(restartURL.toString()));
        } catch (final MalformedURLException ex) {
            log.error("Unable to create restart URL (" + restartURL + ")", ex);
            return null;
        }
    }

    /**
     * Created lazily and shared by every timeout task until stopAll discards it.
     */
    private Timer getTimer() {
        if ( timer == null ) {
            timer = new Timer();
        }
        return timer;
    }

    /**
     * Pairs a connection factory with the thread currently trying it; the thread is replaced on
     * each retry.
     */
    private static class Restart {
        ConnectionFactory url;
        HttpURLConnectionThread urlThread;
    }

    private final class TimeoutTask extends TimerTask {
        /**
         * Catching the exception and passing it to the handler keeps the Timer's single thread
         * alive for later ticks, since an exception escaping a TimerTask ends the Timer.
         */
        public void run() {
            try {
                implementation();
            } catch (RuntimeException e) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
        }

        /**
         * Two passes: the first turns timed-out readers into restarts, the second advances the
         * pending restarts.
         */
        private void implementation() {
            for (final ImageReaderThread reader : readers) {
                if (reader.isTimedOut()) {
                    log.debug("ImageReader has timed out - URL=" + reader.getURL());

                    reader.close();
                    // Removing during the loop is allowed because the copy-on-write list iterates
                    // over a snapshot.
                    readers.remove(reader);

                    final Restart restart = new Restart();
                    restart.url = getRestartURL(reader);
                    restart.urlThread = new HttpURLConnectionThread(restart.url);
                    restart.urlThread.setTimeout(getTimeout());
                    restart.urlThread.start();

                    // Don't block, just get another reader on it's way before
                    // firing the timeout message
                    restarts.addElement(restart);
                    // CONNECTION_LOST is fired on timeout and CONNECTION_RESTORED on a successful restart.
                    fireHttpConnectionEvent(new HttpConnectionEvent(restart.url, HttpConnectionEvent.CONNECTION_LOST));
                }
            }

            // Each restart ends in one of three outcomes: a finished thread with a connection
            // becomes a reader; a timed-out thread or a dead thread is replaced by a fresh
            // attempt; any other restart is left running.
            for (final Iterator<Restart> i = restarts.iterator(); i.hasNext(); ) {
                final Restart restart = i.next();
                if (restart.urlThread.isComplete()
                        && restart.urlThread.getHttpURLConnection() != null) {
                    if ( log.isDebugEnabled() ) {
                        log.debug("ImageReader successfully restarted - URL=" + restart.url);
                    }
                    i.remove();
                    // addNewImageReader cancels this task and schedules a new one; the current run
                    // still finishes.
                    addNewImageReader(restart.urlThread.getHttpURLConnection());
                    fireHttpConnectionEvent(new HttpConnectionEvent(restart.url, HttpConnectionEvent.CONNECTION_RESTORED));
                } else if (restart.urlThread.isTimedOut()) {
                    if ( log.isDebugEnabled() ) {
                        log.debug("ImageReader restart failed, trying again - URL=" + restart.url);
                    }
                    restart.urlThread.interrupt();
                    restart.urlThread = new HttpURLConnectionThread(restart.url);
                    restart.urlThread.setTimeout(getTimeout());
                    restart.urlThread.start();
                } else if (!restart.urlThread.isAlive()) {
                    if ( log.isDebugEnabled() ) {
                        log.debug("ImageReaderThread died during restart, trying again - URL="
                                            + restart.url, restart.urlThread.getException());
                    }
                    restart.urlThread.interrupt();
                    restart.urlThread = new HttpURLConnectionThread(restart.url);
                    restart.urlThread.setTimeout(getTimeout());
                    restart.urlThread.start();
                }
            }
        }
    }
}
