/*
 * Acts as a pipeline stage that routes each incoming buffer by MIME type to video display, overlay
 * drawing, audio playback or layout switching, then passes the same buffer to every following
 * stage. Video frames can be paced against the timestamps in their comments using a shared timing
 * context. That context is re-anchored at session start and whenever a background thread flags its
 * hourly resync. Rendering and layout changes run on the Swing event thread through invokeAndWait,
 * so the pipeline thread waits for each one. Frames shown while recording also go to a lazily
 * created video log recorder, which a property listener keeps told of layout changes. close()
 * signals the resync thread to stop, stops audio and marks the next paced frame as a new session.
 */
package uk.org.minerio.awt;

import fj.data.Option;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import uk.org.minerio.control.Layout;
import uk.org.minerio.control.LayoutPlugin;
import uk.org.minerio.control.ViewerPanel;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.io.ImageBuffer;
import uk.org.minerio.io.PipelineStage;
import uk.org.minerio.io.PixMapNullException;
import uk.org.minerio.io.StopPipelineException;
import uk.org.minerio.io.VideoLogRecorder;
import uk.org.minerio.io.ZeroException;
import uk.org.minerio.stats.ConnectionStatisticTreeModel;
import uk.org.minerio.swing.AudioPlayerThread;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.util.PositiveInt;
import uk.org.minerio.util.TimingContext;

/**
 * enqueue runs on the calling pipeline thread, the rendering runnables on the Swing event thread
 * and the resync loop on its own thread, and all of them share the flags below.
 */
public final class ViewerDisplayer extends PipelineStage {
    /**
     * Marker searched for in a video MIME type; the digits after it choose the panel position,
     * e.g. a type ending in segment=3 targets panel 3.
     */
    private static final String SEGMENT = "segment=";

    private final JViewer owner;

    /**
     * Recomputed on every enqueue call from the owner's state and read by processVideo for the
     * same buffer.
     */
    private boolean paceOutput;

    /**
     * Panel that last received a segmented or routed video frame; processOverlay draws onto it, so
     * an overlay that arrives before any video fails. It becomes null when the looked-up panel is
     * missing.
     */
    private ViewerPanel lastPanel;

    /* Status of audio playing */
    private boolean audioSupported = true;

    /**
     * Caps a single pacing sleep, and also sets how far behind, as a negative pause, the stream
     * must fall before I-frame skipping is requested.
     */
    private final int maxPaceSleepMsecs = 2000;

    /**
     * Holds the running player, or none before the first audio buffer and after stopAudio.
     */
    @NotNull
    private Option<AudioPlayerThread> audioPlayer = Option.none();

    /**
     * Rate the current player was started with; each audio buffer is compared against it to decide
     * on a restart.
     */
    private int currentSampleRate;

    /**
     * Time accumulator (calendar with a zero-offset timezone) for pacing images - reused to avoid
     * unnecessary object creation
     */
    private final Calendar julian = GregorianCalendar.getInstance(new SimpleTimeZone(0, "SDK"));

    private final Logger log;

    private VideoLogRecorder videoLogRecorder;

    /**
     * Receives every video buffer that processVideo handles.
     */
    private final ConnectionStatisticTreeModel statisticsModel = ConnectionStatisticTreeModel
            .getConnectionStatisticTreeModel();

    /**
     * Created lazily by getTimingContext; holds the real and data start times that pacing measures
     * against.
     */
    private TimingContext _timingContext;

    /**
     * Indicates whether we are at the start of a playback session, in which case the timing
     * context is (re)started on the next paced image
     */

    private boolean _startOfSession = true;

    /**
     * Keeps the resync thread looping while true
     */
    private boolean resyncThreadAlive = false;

    /**
     * Set when the timing context should be resynchronised on the next paced image
     */
    private boolean resyncRequired = false;

    /**
     * Whether there is a resync thread alive
     */
    private boolean resyncThreadRunning = false;


    /**
     * Registers a listener on the owner so that an active recording is told about layout changes.
     */
    public ViewerDisplayer(JViewer owner) {
        this.owner = owner;
        owner.addPropertyChangeListener(new ViewerControlPropertyChangeHandler());
        log = Logger.getLogger(ViewerDisplayer.class);
    }

    /**
     * Marks whether the timing context must be resynchronised on the next paced image.
     */
    public void setResyncRequired(boolean isRequired) {
        // processVideo reads and clears this on the next paced frame; the resync thread also sets
        // it.
        resyncRequired = isRequired;
    }

    @Override
    public void close() {
        // Clearing this ends the resync thread's three-second sleep loop, and setting
        // _startOfSession makes the next paced frame re-anchor the timing context.
        resyncThreadAlive = false;
        stopAudio();
        _startOfSession = true;
    }

    /* Video recording methods */
    public void setRecordingDirectory(@NotNull File dir) {
        // Each recording method delegates to the single recorder returned by getVideoLogRecorder,
        // which is created on first use.
        getVideoLogRecorder().setRecordPath(dir);
    }

    public File getRecordingDirectory() {
        return getVideoLogRecorder().getRecordPath();
    }

    public void setRecordingFileName(String fileName) {
        getVideoLogRecorder().setParFileName(fileName);
    }

    public void setLocalTimeFileName() {
        getVideoLogRecorder().setParLocalTimeFileName();
    }

    public void setUTCTimeFileName() {
        getVideoLogRecorder().setParUTCTimeFileName();
    }

    public void appendParUTCTimeFileName(String file) {
        getVideoLogRecorder().appendParUTCTimeFileName(file);
    }

    public void storeVideoLogStatus() {
        getVideoLogRecorder().storeVideoLogStatus();
    }

    public void restoreVideoLogStatus() {
        getVideoLogRecorder().restoreVideoLogStatus();
    }

    public void startRecording() throws IOException {
        // The recorder starts from the owner's current layout plugin; later layout changes reach
        // it through ViewerControlPropertyChangeHandler.
        getVideoLogRecorder().startRecording(owner.getLayoutPlugin());
    }

    public void splitRecording() {
        getVideoLogRecorder().splitRecording();
    }

    public void stopRecording() {
        getVideoLogRecorder().stopRecording();
    }

    public boolean isLivePlay() {
        // The constant-first equals returns false rather than failing when the owner has no
        // command type.
        return "LIVE_PLAY".equals(owner.getCgiCommandType());
    }

    public boolean isRecording() {
        return getVideoLogRecorder().isRecording();
    }

    public void setRecordToDefaultLoc() {
        getVideoLogRecorder().setDefaultRecordPath();
    }

    public boolean isRecordToDefaultFile() {
        return getVideoLogRecorder().isDefaultRecordFile();
    }

    public void setRecordToDefaultFile() {
        getVideoLogRecorder().setDefaultRecordFile();
    }

    public File getPARFile() {
        return getVideoLogRecorder().getPARFile();
    }

    public List<File> getPARFiles() {
        return getVideoLogRecorder().getPARFiles();
    }

    public void resetPARFiles() {
        getVideoLogRecorder().resetPARFiles();
    }

    public boolean isPARFileset() {
        return getVideoLogRecorder().isPARFileset();
    }


    /**
     * Because && binds tighter than ||, live viewing alone enables pacing whatever the playback
     * state. Playback needs skipFramesDuringPlayback and a state other than FORWARD or REWIND, and
     * a multi-site connection disables pacing in every case. Buffers of any other MIME type are
     * not handled here but still flow on.
     */
    @Override
    public void enqueue(ImageBuffer buffer) throws StopPipelineException {
        /* Decide whether the image display should be paced: fast forward and rewind run at the
           server's multiplier, which the forward real-time pacing below does not know */
        paceOutput = (JViewer.isLive || JViewer.skipFramesDuringPlayback && owner.getState() != uk.org.minerio.swing.State.FORWARD
                && owner.getState() != uk.org.minerio.swing.State.REWIND) && !owner.isConnectedToMultipleSites();
        /* Get the MIME type */
        String mimeType = buffer.getMIMEType();
        /* Set the displayed image in the appropriate viewer */
        if (mimeType.startsWith("image/jpeg")
                || mimeType.startsWith("image/admp4")
                || mimeType.startsWith("image/adh264")) {
            /* Display the image */
            try {
                // An interrupt during a pacing sleep or while waiting for the event thread is only
                // logged, and the buffer is still passed on to later stages.
                processVideo(buffer);
            } catch (InterruptedException e) {
                Logger.getLogger(this.getClass()).error("", e);
            }
        } else if (mimeType.startsWith("image/bmp")) {
            /* VSD overlay */
            processOverlay(buffer);
        } else if (mimeType.startsWith("audio/adpcm")) {
            /* Audio channel */
            processAudio(mimeType, buffer);
        } else if (mimeType.startsWith("data/layout")) {
            /* Layout metadata: sets the correct layout plugin in the viewer */
            processLayout(buffer, owner, log);
        }
        // Every buffer goes on to each following stage once local handling returns, whatever its
        // type and whether or not it was displayed.
        for (PipelineStage stage : nextStage()) {
            stage.enqueue(buffer);
        }
    }

    /* Process the layout metadata stream */
    static void processLayout(ImageBuffer buffer, final JViewer owner, final Logger log) {
        // Decodes the bytes with the platform default charset; the expected text is a header line,
        // then a key=value line naming the plugin class, then a key=value line naming the layout.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buffer.getData())));
        try {
            // skip first line
            reader.readLine();
            String argument = reader.readLine();
            // A payload with fewer than two lines leaves the layout unchanged.
            if (argument == null) {
                return;
            }
            // parse line of the format "key=value"
            argument = argument.substring(argument.indexOf("=") + 1, argument.length());
            // The text after the first '=' is the class name; with no '=', indexOf gives -1, so
            // the whole line is used.
            Class<?> layoutPluginClass;
            try {
                // Loads the class without running its static initialisers, so a class that is not
                // a LayoutPlugin is rejected before any of its code runs.
                layoutPluginClass = Class.forName(argument, false, ViewerDisplayer.class.getClassLoader());
                if (!LayoutPlugin.class
                        .isAssignableFrom(layoutPluginClass)) {
                    return;
                }

                // The plugin must offer a public constructor taking the JViewer; without one,
                // NoSuchMethodException is rethrown unchecked.
                final Constructor<?> pluginConstructor = layoutPluginClass
                        .getConstructor(new Class[]{JViewer.class});
                //get layout line
                argument = reader.readLine();
                // parse line of the format "key=value"
                final String layoutName = argument.substring(argument
                        .indexOf("=") + 1, argument.length());
                // only update layout if it has changed.

                //if the layout is different or the class is different
                if (owner.getLayoutPlugin().getClass() != layoutPluginClass
                        || !Layout.fromName(layoutName).equals(
                        owner.getLayoutPlugin().getLayout())) {
                    // Both the class and the layout are compared, so repeated identical metadata
                    // does not rebuild the plugin. The swap runs on the event thread while the
                    // pipeline waits, and the new plugin is installed in the owner before its
                    // layout is set.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            try {
                                final LayoutPlugin layoutPlugin = (LayoutPlugin) pluginConstructor.newInstance(new Object[]{owner});
                                // put the new plugin in the JViewer
                                owner.setLayoutPlugin(layoutPlugin);

                                // configure new layout plugin
                                layoutPlugin.setLayout(Layout.fromName(layoutName));

                            } catch (InstantiationException e) {
                                // Failures inside the runnable reach the caller from invokeAndWait
                                // as InvocationTargetException, which is rethrown below.
                                throw new RuntimeException(e);
                            } catch (IllegalAccessException e) {
                                throw new RuntimeException(e);
                            } catch (InvocationTargetException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });

                }
            } catch (ClassNotFoundException ex) {
                // An unknown class name is only logged, so the current layout stays in place.
                log.error(ex);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Closing runs on every path, including the early returns.
            try {
                reader.close();
            } catch (IOException ioEx) {
                Logger.getLogger(ViewerDisplayer.class).error("", ioEx);
            }
        }
    }

    /* Process video stream images */
    private void processVideo(final ImageBuffer buffer) throws InterruptedException {
        // The reader thread is given the skip flag on every frame, even when nothing is displayed.
        buffer.getImageReaderThread().setContinualSkip(continualSkip);
        /* Only display when continual skip is turned off */
        if (!continualSkip) {
		    /* Check the channel of the connection to find out where it goes */
            final Option<CommentEvent> comment;
            // A frame without comment text has no CommentEvent, and pacing is skipped for it
            // because pacing needs the timestamp.
            if (buffer.getComment() == null) {
                comment = Option.none();
            } else {
                comment = Option.some(new CommentEvent(owner, buffer.getComment(), buffer.getHost()));
            }

            // The connection factory picks the channel from the comment, and the owner returns
            // every connection bound to that host and channel, so one frame can reach several
            // panels.
            final int channel = buffer.getConnectionFactory().getChannel(comment);

            final ViewerConnection[] conns = owner.getConnections(buffer.getHost(),
                    channel);

		/* Pacing of the image display */
            if (paceOutput && comment.isSome()) {
                long dataTime;
                // Milliseconds built from the comment's time and date fields.
                dataTime = dataTime = extractTimeFromComment(comment.some());

                //At the start of the session or on a resync, restart the timing context and the resync thread
                if (_startOfSession || resyncRequired) {
                    // Anchors both clocks at this frame; later frames compare how far the data has
                    // advanced since this timestamp with the target elapsed time kept by the
                    // timing context.
                    resyncRequired = false;
                    getTimingContext().setRealStartTime();
                    getTimingContext().setDataStartTime(dataTime);
                    _startOfSession = false;
                    startResyncThread();
                } else {
                    // The pause is positive when the data timestamp has advanced further than the
                    // context's target elapsed time, and negative when display lags.
                    long pause = getTimingContext().getDataElapsedTimeTo(dataTime)
                            - getTimingContext().getTargetElapsedTime();

                    // Only non-live playback sleeps: a pause of 3500 ms is cut to 2000, and pauses
                    // at or below the context's shortest sleep time cause no sleep.
                    if (pause > TimingContext.getShortestSleepTime()) {
                        if (!JViewer.isLive) {
                            if (pause > maxPaceSleepMsecs) pause = maxPaceSleepMsecs;
                            Thread.sleep(pause);
                        }
                    } else if (pause < 0 && pause < -maxPaceSleepMsecs) {
                        //set skip I frames until we get up to speed
                        long skipTime = System.currentTimeMillis() - pause;

                        // For a pause below -2000, e.g. -3000, skipTime is now plus 3000 ms, and
                        // the reader thread is given that time for this buffer's channel.
                        buffer
                                .getImageReaderThread().setChannelToIframeSkip(
                                buffer.getChannel(), skipTime);

                    }
                }
            }

            String mimeType = buffer.getMIMEType();
                /* What position is this channel to be displayed in */
            int segment = -1;
            // A segment number in the MIME type overrides connection-based routing; it must run to
            // the end of the string, because parseInt takes everything after the marker.
            int segmentIndex = mimeType.indexOf(SEGMENT);
            if (segmentIndex == -1) {
                    /* If we're proxying for Eveda, then all segments go to panel 1 */
                if (owner.isEvedaProxying()) {
                    // Without a marker, segment stays -1 and routing uses the connections, except
                    // in the owner's proxying case, where everything goes to panel 1.
                    segment = 1;
                }
            } else {
                segmentIndex += SEGMENT.length();
                segment = Integer.parseInt(mimeType.substring(segmentIndex, mimeType.length()));
            }
            try {
                final int finalSegment = segment;
                // Rendering and recording run on the Swing event thread while this pipeline thread
                // waits, so frames are drawn in arrival order and lastPanel is set before the next
                // buffer is handled.
                SwingUtilities.invokeAndWait(
                        new Runnable() {
                            public void run() {
                                /* Check for segmented images from proxying for Eveda */
                                if (finalSegment != -1) {
                                    final ViewerPanel panel = owner.getViewerPanelAtPosition(finalSegment);
                                    if (panel != null) {
                                        panel.renderImageBuffer(buffer);
                                    }
                                    lastPanel = panel;
                                } else {
                                    if ((channel != 0) && (conns.length > 0)) {
                                        for (final ViewerConnection conn : conns) {
                                            // Positions are 1-based; for a position of 0 or above
                                            // the panel count, a warning is logged and the frame
                                            // is not shown for that connection.
                                            if ((conn.getPosition() > 0) && (conn.getPosition() <= owner.getNumberOfViewerPanels())) {
                                                final ViewerPanel panel = owner.getViewerPanelAtPosition(conn.getPosition());
                                                if (panel != null) {
                                                    panel.renderImageBuffer(buffer);
                                                }
                                                lastPanel = panel;
                                                // Only frames routed by connection are recorded;
                                                // segment-addressed frames are not.
                                                if (isRecording()) {
                                                    // Copies exactly getDataLength bytes, so the
                                                    // recorder gets its own array of the frame's length.
                                                    final byte[] imageData = new byte[buffer.getDataLength()];
                                                    System.arraycopy(buffer.getData(), 0, imageData, 0, imageData.length);
                                                    int dataType;
                                                    // Each recordable type gets its own code for the
                                                    // recorder; an image/adh264 frame, or any admp4 type
                                                    // not starting with one of the two listed prefixes,
                                                    // is logged and skipped.
                                                    if (mimeType.startsWith("image/jpeg")) {
                                                        dataType = 0x8;
                                                    } else if (mimeType.startsWith("image/admp4i")) {
                                                        dataType = 0x10;
                                                    } else if (mimeType.startsWith("image/admp4p")) {
                                                        dataType = 0x20;
                                                    } else {
                                                        log.warn("Trying to record an unsupported data type: " + mimeType);
                                                        dataType = -1;
                                                    }
                                                    if (dataType > -1) {
                                                        try {
                                                            Dimension dimension = buffer.getSize();
                                                            // Width and height are wrapped in PositiveInt with a
                                                            // message naming the buffer, and the frame is stored
                                                            // at the connection's position with the comment
                                                            // text, or null when there is none.
                                                            getVideoLogRecorder().recordImage(dataType, imageData, new PositiveInt((int) dimension.getWidth(), "Non-positive width found from the image buffer's size. buffer: " + buffer),
                                                                    new PositiveInt((int) dimension.getHeight(), "Non-positive height found from the image buffer's size. buffer: " + buffer),
                                                                    conn.getPosition(),
                                                                    comment.map(CommentEvent.getComment).orSome((String) null)
                                                            );
                                                        } catch (IOException e) {
                                                            // A write failure is logged and display carries on;
                                                            // the two image exceptions are rethrown unchecked.
                                                            Logger.getLogger(this.getClass()).error("", e);
                                                        } catch (ZeroException e) {
                                                            throw new RuntimeException(e);
                                                        } catch (PixMapNullException e) {
                                                            throw new RuntimeException(e);
                                                        }
                                                    }
                                                }
                                            } else {
                                                log.warn("No target position for this image: position - " + conn.getPosition() + ", panels - " + owner.getNumberOfViewerPanels());
                                                log.warn(buffer.toString());
                                            }
                                        }
                                    } else {
                                        log.warn("No target position for this image: channel - " + channel + ", connections - " + conns.length);
                                        log.warn(buffer.toString());
                                    }
                                }
                            }
                        });
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            // Runs zero or one time: a present comment is dispatched to the owner after the frame
            // is on screen.
            for (CommentEvent c : comment) {
                owner.processEvent(c);
            }
            statisticsModel.addValue(buffer);
        }
    }

    private void processOverlay(final ImageBuffer buffer) {
        // Overlays do no routing of their own and attach to whichever panel last received video.
        if (lastPanel != null) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        lastPanel.renderImageBuffer(buffer);
                    }
                });
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new RuntimeException("No target for VSD overlay");
        }
    }

    private void processAudio(String mimeType, ImageBuffer buffer) {
        // Once startAudio has failed, every later audio buffer is dropped; nothing in this class
        // sets the flag back.
        if (!audioSupported) {
            return;
        }

        // The rate is the text after the last '='. A MIME type ending in =16000 gives 16000; with
        // no '=', lastIndexOf is -1, spos is 0 and 8000 is used.
        int spos = mimeType.lastIndexOf("=") + 1;
        int sampleRate;
        if (spos > 0) {
            sampleRate = Integer.parseInt(mimeType.substring(spos));
        } else {
            sampleRate = 8000;
        }
        // If the player thread hasn't been started, or if the sample rate
        // has changed, start/restart the player.
        if (audioPlayer.isNone() || sampleRate != currentSampleRate) {
            // The new rate is stored before the restart, so the next buffer at the same rate
            // reuses this player.
            currentSampleRate = sampleRate;
            stopAudio();
            startAudio(sampleRate);
        }
        // Copies just the valid bytes into a new array; the loop plays them on the player if one
        // exists and does nothing after a failed start.
        byte[] data = new byte[buffer.getDataLength()];
        System.arraycopy(buffer.getData(), 0, data, 0, buffer.getDataLength());
        for (AudioPlayerThread player : audioPlayer) {
            player.play(data);
        }
    }

    private void startAudio(int sampleRate) {
        try {
            // Any exception while creating or starting the thread disables audio for this
            // displayer.
            audioPlayer = Option.some(new AudioPlayerThread(sampleRate));
            audioPlayer.some().start();
        }
        catch (Exception ex) {
            Logger.getLogger(getClass()).error("", ex);
            audioSupported = false;
        }
    }

    // Stops the audio player, if any, and forgets it
    private void stopAudio() {

        for (final AudioPlayerThread player : audioPlayer) {
            try {
                // The finally clears the reference even if stopRunning throws, so the next audio
                // buffer starts a new player.
                player.stopRunning();
            } finally {
                audioPlayer = Option.none();
            }
        }
    }

    private long extractTimeFromComment(CommentEvent comment) {
        // Joins the time, the trimmed milliseconds and the date, with '/' turned into ':', so one
        // tokenizer yields hour, minute, second, millisecond, day, month and year in order; e.g.
        // 10:15:30, 250 and d/m/y give 10:15:30:250:d:m:y.
        StringBuffer lastImageTime = new StringBuffer(25);
        lastImageTime.setLength(0);
        lastImageTime.append(comment.getTime());
        lastImageTime.append(":");
        lastImageTime.append(comment.getMillisecs().trim());
        lastImageTime.append(":");
        lastImageTime.append(comment.getData("Date: ").replace('/', ':'));
        String str = lastImageTime.toString();
        StringTokenizer st = new StringTokenizer(str, ":");

        // Hour:Minute:Second:ms:Day:Month:Year
        julian.set(Calendar.HOUR_OF_DAY, Integer.parseInt(st.nextToken()));
        julian.set(Calendar.MINUTE, Integer.parseInt(st.nextToken()));
        julian.set(Calendar.SECOND, Integer.parseInt(st.nextToken()));
        try {
            // A missing millisecond token falls back to 0 with a warning.
            julian.set(Calendar.MILLISECOND, Integer.parseInt(st.nextToken()));
        } catch (NoSuchElementException e) {
            log.warn("Ran out of tokens at milliseconds in " + str
                    + ", comment.getTime() = " + comment.getTime()
                    + ", comment.getMillisecs() = " + comment.getMillisecs()
                    + ", comment.getData(\"Date\") = "
                    + comment.getData("Date"));
            julian.set(Calendar.MILLISECOND, 0);
        }
        julian.set(Calendar.DATE, Integer.parseInt(st.nextToken()));
        // Calendar months start at 0, so a comment month of 1 becomes 0.
        julian.set(Calendar.MONTH, Integer.parseInt(st.nextToken()) - 1);
        int year = Integer.parseInt(st.nextToken());
        // Two-digit years are widened: values below 70 gain 2000, values from 70 to 99 gain 1900,
        // and larger values are taken as full years.
        if (year < 70) {
            year += 2000;
        }
        else if (year <= 99) {
            year += 1900;
        }
        julian.set(Calendar.YEAR, year);
        // The zero-offset time zone makes the result the field values read as UTC, with no
        // daylight-saving shift.
        return julian.getTimeInMillis();
    }

    private final class ViewerControlPropertyChangeHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent ev) {
            // Reacts only while a recording is in progress, and only to the layout and
            // viewerLayout properties; a failure to switch layouts is logged at debug level only.
            if (getVideoLogRecorder().isRecording() &&
                    (ViewerProperties.layout.matches(ev) ||
                            ViewerProperties.viewerLayout.matches(ev))) {
                try {
                    getVideoLogRecorder().changeLayout(owner.getLayoutPlugin());
                } catch (IOException ex) {
                    log.debug(ex.getMessage());
                }
            }
        }
    }

    private VideoLogRecorder getVideoLogRecorder() {
        // Created on first use and kept for the displayer's whole life, so recording settings made
        // before startRecording are kept.
        if (videoLogRecorder == null) {
            videoLogRecorder = new VideoLogRecorder();
        }
        return videoLogRecorder;
    }

    private TimingContext getTimingContext() {
        if (_timingContext == null) {
            // The second null check under the lock makes a thread that waited here reuse the
            // instance another thread has just created.
            synchronized (this) {
                if (_timingContext == null) {
                    _timingContext = new TimingContext();
                }
            }
        }
        return _timingContext;
    }

    private void startResyncThread() {
        // Skipped while an earlier thread still reports itself running, so repeated session starts
        // share one timer.
        if (!resyncThreadRunning) {
            new Thread() {

                // Random tag used only in the resync log message.
                private int ID = (int) (Math.random() * 10000);

                public void run() {
                    resyncThreadRunning = true;
                    resyncThreadAlive = true;
                    while (resyncThreadAlive) {

                        // The hour is waited out in three-second sleeps, with the alive flag
                        // checked between them, so close() takes effect within about three
                        // seconds; interrupts are ignored.
                        long startTime = System.currentTimeMillis();

                        // request a resync once an hour
                        while (resyncThreadAlive && System.currentTimeMillis() < (startTime + ((long) 60 * 60 * 1000))) {
                            try {
                                sleep(3 * 1000);
                            } catch (Exception e) {
                            }
                        }
                        if (resyncThreadAlive) {
                            log.info("Resynchronising ViewerDisplayer, Thread ID: " + ID);
                            // processVideo picks this up on the next paced frame and re-anchors
                            // the timing context.
                            resyncRequired = true;
                        }
                    }
                    // Cleared on exit so that a later session start can launch a new thread.
                    resyncThreadRunning = false;
                }

            }.start();
        }
    }

    /**
     * When true, processVideo only forwards the flag to the reader thread, and it neither paces,
     * displays, records nor counts the frame.
     */
    private boolean continualSkip = false;

    public void setContinualSkip(boolean bool) {
        continualSkip = bool;
    }
}
