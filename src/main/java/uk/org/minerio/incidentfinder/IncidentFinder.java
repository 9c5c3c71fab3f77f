/*
 * Searches a recording host over HTTP for images in successive time windows and reports each
 * non-empty batch to an IncidentObserver. The find methods cancel any running search and submit a
 * new task to a single-thread executor, so searches run one after another on one worker thread.
 * The whole-recording search first asks vparts.cgi for the earliest unprotected partition start
 * and fetches the first image from there. It then aligns to the next midday UTC and hands over to
 * the windowed search with day-long windows up to the time the task began. Each window is served
 * by one replay_pic.cgi request at the window's end, streamed through a shared ImageDecoder and
 * filtered by the timestamp parsed from each image's comment text.
 */
package uk.org.minerio.incidentfinder;

import fj.data.Option;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ConnectionFactories;
import uk.org.minerio.control.Host;
import uk.org.minerio.io.ImageBuffer;
import uk.org.minerio.io.ImageDecoder;
import uk.org.minerio.io.ImageReaderThread;
import uk.org.minerio.io.PipelineStage;
import uk.org.minerio.swing.HttpManager;
import uk.org.minerio.swing.HttpTask;

public class IncidentFinder
{
    /**
     * For use with {@link #find}.
     */
    public static final int PERIOD_DAY = 86400;

    /**
     * For use with {@link #find}.
     */
    public static final int PERIOD_HOUR = 3600;

    /**
     * For use with {@link #find}.
     */
    public static final int PERIOD_FIVE_MINUTES = 300;

    /**
     * For use with {@link #find}.
     */
    public static final int PERIOD_THIRTY_SECONDS = 30;

    /**
     * Drawn once per instance in the range 0 to 99,999,999 and appended as the id parameter to
     * every replay_pic.cgi request this finder makes.
     */
    private final int RANDOM_ID = (int)(Math.random() * 100000000);
    
    /**
     * Neither argument is checked here. The camera mask stays at 1 until setCameraMask is called.
     */
    public IncidentFinder(Host hostAddress, HttpManager httpManager)
    {
        this.hostAddress = hostAddress;
        this.httpManager = httpManager;
    }

    private final HttpManager httpManager;

    /**
     * Start or restart finding of incidents starting from the earliest unprotected recording and moving
     *  forwards at day intervals (based on the timestamp of the first image) up to the current time.
     *
     * @param observer Will receive incidents as they are found. Must not be null.
     */
    public synchronized void find(IncidentObserver observer)
    {
        // Cancelling before submitting means the new task queues behind the old one on the single
        // worker thread and starts once the interrupted task's run returns. The FindFirstTask
        // constructor runs here on the caller's thread, so a null observer throws after the
        // previous search has already been cancelled.
        cancel();
        _currentTask = executor.submit(new FindFirstTask(observer));
    }

    public synchronized void cancel()
    {
        // cancel(true) interrupts the worker thread as well as marking the Future cancelled, and
        // the running task notices either at its next check. _currentTask is kept, so
        // getCurrentTask still returns the cancelled Future until the next find.
        if (_currentTask != null && !_currentTask.isDone() && !_currentTask.isCancelled())
        {
            _currentTask.cancel(true);
        }
    }

    /**
     * @param startTime   Starting point. Must not be null.
     * @param endTime     Finishing point. Must not be null. If endTime is not after startTime, then no
     *                    periods are searched.
     * @param periodLength Length of each searched period in seconds. Must be positive.
     * @param observer    Will receive incidents as they are found. Must not be null.
     */
    public synchronized void find(Calendar startTime, Calendar endTime, int periodLength, IncidentObserver observer)
    {
        // The argument checks run in the FindTask constructor on this thread. An invalid argument
        // throws with the earlier search already cancelled and no new one submitted.
        cancel();
        _currentTask = executor.submit(new FindTask(startTime, endTime, periodLength, observer));
    }

    public void setCameraMask(long cameraMask)
    {
        // Zero and negative masks are rejected. The mask is sent in hex, so 0x5 becomes seq=5. It
        // is read each time a request URL is built, so a change affects later fetches of a search
        // already running.
        if (cameraMask <= 0)
        {
            throw new IllegalArgumentException("cameraMask <= 0");
        }

        _cameraMask = cameraMask;
    }

    public long getCameraMask()
    {
        return _cameraMask;
    }

    public Host getHostAddress()
    {
        return hostAddress;
    }

    private static final Logger LOG = Logger.getLogger(IncidentFinder.class);

    private static final int MINUTES_TO_MILLISECONDS = 1000 * 60;
    private static final String NEWLINE_CHAR = "\n";
    private static final String FIELD_TAG_DATE = "Date: ";
    private static final String FIELD_TAG_TIME = "Time: ";
    private static final String FIELD_TAG_UTC_OFFSET = "UTCoffset: ";

    /**
     * Finds the first occurrence of key anywhere in comment and returns the trimmed text after it,
     * up to the next newline or to the end if none follows. Returns null when the key is absent.
     * For comment "Time: 10:00:00\nUTCoffset: 60" and key "Time: " the result is "10:00:00".
     * Matching is by plain substring, so a key appearing inside an earlier field's value is
     * matched first.
     */
    @Nullable
    private static String getCommentField(String comment, String key)
    {
        if (comment == null)
        {
            throw new NullPointerException("comment == null");
        }

        if (key == null)
        {
            throw new NullPointerException("key == null");
        } else if (key.length() == 0)
        {
            throw new IllegalArgumentException("key.length() == 0");
        }

        String result;

        int start = comment.indexOf(key);

        if (start < 0)
        {
            result = null;
        } else
        {
            start += key.length();

            final int end = comment.indexOf(NEWLINE_CHAR, start);

            result = end < 0 ? comment.substring(start).trim() : comment.substring(start, end).trim();
        }

        return result;
    }

    /**
     * Returns null, after logging, when the date and time do not parse. Only ParseException is
     * caught, so a missing or non-numeric UTCoffset field throws NumberFormatException to the
     * caller.
     */
    private static Calendar getTimestampFromComment(String comment)
    {
        Calendar timestamp = null;

        StringBuilder dateTimeString = new StringBuilder();
        TimeZone UTC = TimeZone.getTimeZone("UTC");

        try
        {
            // The offset is in minutes: 60 becomes 3,600,000 ms and -300 becomes -18,000,000 ms.
            int utcOffset = Integer.parseInt(getCommentField(comment, FIELD_TAG_UTC_OFFSET)) * MINUTES_TO_MILLISECONDS;

            dateTimeString.append(getCommentField(comment, FIELD_TAG_DATE));
            dateTimeString.append(' ');
            dateTimeString.append(getCommentField(comment, FIELD_TAG_TIME));

            // Parsed as UTC; the comment's UTC offset is applied afterwards.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
            dateFormat.setTimeZone(UTC);

            timestamp = Calendar.getInstance(UTC);
            timestamp.setTime(dateFormat.parse(dateTimeString.toString()));
            // Example: Time 10:00:00 with UTCoffset 60 parses as 10:00:00 UTC, and adding the
            // offset moves it to 11:00:00 UTC.
            timestamp.add(Calendar.MILLISECOND, utcOffset);
        }
        catch (ParseException e)
        {
            LOG.error(e.getMessage(), e);
        }

        return timestamp;
    }

    /**
     * FindTask polls this rather than its own Future, so it sees whichever task find submitted
     * most recently.
     */
    private Future<?> getCurrentTask()
    {
        return _currentTask;
    }

    /**
     * One worker thread: a cancelled search must finish its current run before the next submitted
     * one starts. Only tasks on this executor call fetchImages, so it never runs twice at once for
     * this finder.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Extends Thread but is only ever submitted as a Runnable, so its run executes on the
     * executor's worker thread.
     */
    private class FindFirstTask extends Thread
    {
        FindFirstTask(final IncidentObserver observer)
        {
            if (observer == null)
            {
                throw new NullPointerException("observer == null");
            }

            this.observer = observer;
        }

        @Override
        public void run()
        {
            final TimeZone utc = TimeZone.getTimeZone("UTC");
            final Calendar epoch = Calendar.getInstance(utc);
            Calendar nextMidday = Calendar.getInstance(utc);
            final Calendar now = Calendar.getInstance(utc);

            // Fallback start one second after the Unix epoch. It is kept if the vparts.cgi lookup
            // fails or does not return exactly one line.
            epoch.setTime(new Date(1000L));

            try
            {
                final HttpTask task = new HttpTask(
                    ConnectionFactories.fromURL(new URL("http://" + hostAddress + "/vparts.cgi?format=csv&filter=earliest_non_prot")),
                    10000)
                {
                    public void onSuccessfulConnection(Connection connection)
                    {
                        try
                        {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                            try
                            {
                                String line = reader.readLine();

                                // Exactly one CSV line is expected. The fourth field, split on
                                // comma and space, is the start time in seconds: "a, b, c, 1000"
                                // sets epoch to 1,000,000 ms.
                                if (reader.readLine() == null)
                                {
                                    final long starttime = Integer.parseInt(line.split(", ")[3]);
                                    epoch.setTime(new Date(1000L * starttime));
                                }
                            }
                            finally
                            {
                                try
                                {
                                    reader.close();
                                }
                                catch (IOException e)
                                {
                                    Logger.getLogger(getClass()).error("", e);
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            Logger.getLogger(getClass()).error("", e);
                        }
                    }
                };

                // Blocks until the request has been handled. The result is ignored because the
                // callback has already updated epoch on success.
                httpManager.isSuccessful(Arrays.asList(new HttpTask[]{task}));
            }
            catch (MalformedURLException e)
            {
                Logger.getLogger(getClass()).error("", e);
            }
            catch (IOException e)
            {
                Logger.getLogger(getClass()).error("", e);
            }
            catch (InterruptedException e)
            {
                Logger.getLogger(getClass()).error("", e);
                // Restores the interrupt flag cleared by the exception, so later interrupt checks
                // still see it.
                Thread.currentThread().interrupt();
            }

            // On this path the observer is told the search is starting here, and again when
            // FindTask begins.
            observer.incidentSearchStarting();

            // With after true the request omits control=rwnd.
            List<IncidentImage> images = fetchImages(epoch.getTime(), true);

            if (!images.isEmpty())
            {
                final IncidentImage image = images.get(0);
                nextMidday.setTime(image.timestamp.getTime());

                // Rounds up to the next 12:00 UTC. A first image at 09:30 gives 12:00 the same
                // day; one at 14:00 or at exactly 12:00 gives 12:00 the next day. Milliseconds are
                // not reset, so they carry over from the image timestamp.
                if (nextMidday.get(Calendar.HOUR_OF_DAY) >= 12)
                {
                    nextMidday.add(Calendar.DAY_OF_MONTH, 1);
                }

                nextMidday.set(Calendar.HOUR_OF_DAY, 12);
                nextMidday.set(Calendar.MINUTE, 0);
                nextMidday.set(Calendar.SECOND, 0);

                // Images fetched at that midday are reported as one batch covering the first
                // image's time to midday. They skip the per-window timestamp filter that FindTask
                // applies.
                images = fetchImages(nextMidday.getTime());

                observer.newImagesAvailable(images, image.timestamp, nextMidday);

                // Runs inline on this same worker thread, so this task's Future covers the daily
                // loop too and cancel stops it. now was captured when run began. If no first image
                // was found, the task ends without ever calling incidentSearchComplete.
                new FindTask(nextMidday, now, IncidentFinder.PERIOD_DAY, observer).run();
            }
        }

        private final IncidentObserver observer;
    }

    private class FindTask extends Thread
    {
        FindTask(final Calendar startTime, Calendar endTime, int periodLength, IncidentObserver observer)
        {
            if (startTime == null)
            {
                throw new NullPointerException("startTime == null");
            }

            if (endTime == null)
            {
                throw new NullPointerException("endTime == null");
            }

            if (periodLength <= 0)
            {
                throw new IllegalArgumentException("periodLength <= 0");
            }

            if (observer == null)
            {
                throw new NullPointerException("observer == null");
            }

            this.startTime = startTime;
            this.endTime = endTime;
            this.periodLength = periodLength;
            this.observer = observer;
        }

        public void run()
        {
            final TimeZone utc = TimeZone.getTimeZone("UTC");
            Calendar endOfPeriod = Calendar.getInstance(utc);

            observer.incidentSearchStarting();

            // endOfPeriod carries each window's end into the next iteration. Fresh Calendar
            // objects are made each time, so those passed to the observer are not changed
            // afterwards.
            endOfPeriod.setTime(startTime.getTime());

            // The loop ends when the windows reach endTime, when the current Future is cancelled,
            // or when this thread is interrupted; an endTime not after startTime runs no windows.
            // When started inline from FindFirstTask, getCurrentTask returns that task's Future.
            while (endOfPeriod.before(endTime) && !getCurrentTask().isCancelled() && !currentThread().isInterrupted())
            {
                final Calendar startOfPeriod = Calendar.getInstance(utc);

                startOfPeriod.setTime(endOfPeriod.getTime());

                endOfPeriod = Calendar.getInstance(utc);

                endOfPeriod.setTime(startOfPeriod.getTime());

                // Windows are contiguous and the last is clipped to endTime. Start 00:00, end
                // 01:30 and period 3600 give 00:00-01:00, then 01:00-01:30.
                endOfPeriod.add(Calendar.SECOND, periodLength);

                if (endOfPeriod.after(endTime))
                {
                    endOfPeriod.setTime(endTime.getTime());
                }

                // One request per window, made at the window's end with rewind. It may return
                // images from before the window, which the filter below drops.
                final List<IncidentImage> images = fetchImages(endOfPeriod.getTime());

                for (final Iterator<IncidentImage> i = images.iterator(); i.hasNext(); )
                {
                    final IncidentImage image = i.next();

                    // Bounds are inclusive, so an image exactly on a shared boundary passes in
                    // both adjacent windows. Once the thread is interrupted, every image from that
                    // point on is removed.
                    if ((!currentThread().isInterrupted()) && imageWithinPeriod(image, startOfPeriod, endOfPeriod))
                    {
                        continue;
                    }
                    
                    i.remove();
                }

                // Windows with no images are not reported.
                if (!images.isEmpty())
                {
                    observer.newImagesAvailable(images, startOfPeriod, endOfPeriod);
                }
            }

            // Sent whether the loop ended normally or by cancellation.
            observer.incidentSearchComplete();
        }

        private boolean imageWithinPeriod(IncidentImage image, Calendar start, Calendar end)
        {
            boolean withinPeriod = false;

            if (image.timestamp.compareTo(start) >= 0 &&
                  image.timestamp.compareTo(end) <= 0)
            {
                withinPeriod = true;
            }

            return withinPeriod;
        }

        private final IncidentObserver observer;
        private final Calendar startTime, endTime;
        private final int periodLength;
    }

    private List<IncidentImage> fetchImages(Date timestamp)
    {
        return fetchImages(timestamp, false);
    }

    /**
     * Builds a replay_pic.cgi URL from the host, the mask in hex, the timestamp in whole seconds
     * and RANDOM_ID. Mask 3 and a Date of 5,000 ms give seq=3 and local=5. Returns an empty list
     * if no connection could be made.
     */
    private List<IncidentImage> fetchImages(Date timestamp, boolean after)
    {
        ArrayList<IncidentImage> incidentImages = new ArrayList<IncidentImage>();

        if (timestamp == null)
        {
            throw new NullPointerException("timestamp == null");
        }

        StringBuilder replayPic = new StringBuilder("http://");

        replayPic.append(hostAddress);
        replayPic.append("/replay_pic.cgi?fields=1&res=med&seq=");
        replayPic.append(Long.toHexString(_cameraMask));
        replayPic.append("&local=");
        replayPic.append(timestamp.getTime() / 1000);
        replayPic.append("&id=");
        replayPic.append(RANDOM_ID);

        if (!after)
        {
            replayPic.append("&control=rwnd");
        }
        
        LOG.info("IncidentFinder issuing replay_pic.cgi request: " + replayPic.toString());

        final Connection connection = createConnectionTo(replayPic.toString(), httpManager);

        if (connection != null)
        {
            // There is one decoder per finder. Its next stage is replaced on every call, so
            // decoded images go into this call's list.
            final ImageReaderThread reader = new ImageReaderThread(connection, null, Option.some(decoder), Option.none());

            decoder.setNextStage(Option.some((PipelineStage)new PipelineStage()
                {
                    public void close()
                    {
                        decoder.clearDecoders();
                    }

                    public void enqueue(final ImageBuffer buffer)
                    {
                        // Layout buffers are skipped before the comment check.
                        if (buffer.getMIMEType().equals("data/layout"))
                        {
                            return;
                        }
                        
                        // Every image buffer must carry a comment, since its timestamp is parsed
                        // from it.
                        if (buffer.getComment() == null)
                        {
                            throw new IllegalStateException("No image comment received from " + replayPic);
                        }
                        
                        if (buffer.getPictureData().isSome())
                        {
                            // Locked against the copy taken on interrupt below.
                            synchronized (incidentImages)
                            {
                                incidentImages.add(new IncidentImage(buffer.getImage(), getTimestampFromComment(buffer.getComment()), buffer.getChannel()));
                            }
                        }
                    }
                }));
            
            reader.start();

            decoder.clearDecoders();

            // Polls every 100 ms until the reader thread ends. On interrupt it returns a copy of
            // the images gathered so far without stopping the reader, and restores the interrupt
            // flag so FindTask's checks see it.
            while (reader.isAlive())
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    Logger.getLogger(getClass()).error("", e);
                    Thread.currentThread().interrupt();
                    synchronized (incidentImages)
                    {
                        return new ArrayList<IncidentImage>(incidentImages);
                    }
                }
            }
        }

        return incidentImages;
    }

    private static Connection createConnectionTo(String cgi, HttpManager httpManager)
    {
        Connection connection = null;

        try
        {
            // A connection is returned only when HttpManager reports success. A malformed URL, a
            // failed request or an interrupt all give null, and an interrupt also restores the
            // interrupt flag.
            HttpTask httpTask = new HttpTask(ConnectionFactories.fromURL(new URL(cgi)), 10);

            if (httpManager.isSuccessful(Arrays.asList(new HttpTask[]{httpTask})))
            {
                connection = httpTask.getHttpURLConnection();
            }
        }
        catch (MalformedURLException ex)
        {
            connection = null;
        }
        catch (InterruptedException ex)
        {
            connection = null;
            Thread.currentThread().interrupt();
        }

        return connection;
    }

    private final Host hostAddress;
    /**
     * Only the lowest bit is set until setCameraMask is called.
     */
    private long _cameraMask = 1;
    /**
     * Null until the first find, which is why cancel checks for null.
     */
    private Future<?> _currentTask;
    private final ImageDecoder decoder = new ImageDecoder();
}
