/*
 * Runs the program's stream reading against one VideoServerProcess with four cameras, started once
 * for the whole class. Each test opens a CGI URL through connect and gives the connection to a
 * NetworkPipeline whose single stage, Capture, records each frame's channel, MIME type and comment
 * as strings. The pipeline is stopped after every test, while the server lives until all tests
 * have run. Frame times are recovered from the comment's date, time and millisecond fields, read
 * as UTC.
 */
package uk.org.minerio.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fj.data.Option;

import uk.org.minerio.io.file.JPEGCommentData;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ConnectionFactories;
import uk.org.minerio.event.HttpConnectionEvent;
import uk.org.minerio.event.HttpConnectionListener;
import uk.org.minerio.stubs.VideoServerProcess;

/**
 * Live and replay streams from the video server stand-in, read by the program's own network
 * pipeline (HttpURLConnectionThread, NetworkPipeline, ImageReaderThread) up to the stage after the
 * reader.
 */
@Timeout(90)
class VideoServerStreamTest {

	/**
	 * The server is started in startServer and closed in stopServer, so every test in the class
	 * talks to the same process.
	 */
	private static VideoServerProcess server;
	private NetworkPipeline pipeline;

	@BeforeAll
	static void startServer() throws Exception {
		server = new VideoServerProcess(4);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	@AfterEach
	void stopPipeline() {
		if (pipeline != null) {
			pipeline.stopAll();
		}
	}

	/** Keeps channel, MIME type and comment of each buffer; the reader reuses its buffer. */
	private static final class Capture extends PipelineStage {
		final BlockingQueue<String[]> frames = new LinkedBlockingQueue<String[]>();

		@Override
		public void enqueue(ImageBuffer buffer) {
			// Only strings are kept, so later writes into the reused buffer cannot change frames
			// already recorded.
			frames.add(new String[]{String.valueOf(buffer.getChannel()), buffer.getMIMEType(), buffer.getComment()});
		}

		@Override
		public void close() {
		}

		String[] next() throws InterruptedException {
			// Waiting at most 15 seconds makes a missing frame fail the assertion rather than run
			// into the class timeout.
			String[] f = frames.poll(15, TimeUnit.SECONDS);
			assertNotNull(f, "no frame arrived");
			return f;
		}
	}

	private static Connection connect(String cgi) throws Exception {
		// join gives the connection thread up to 15 seconds, and the assertion then reports the
		// thread's exception if it did not complete.
		HttpURLConnectionThread t = new HttpURLConnectionThread(ConnectionFactories.fromURL(new URL(server.url(cgi))));
		t.setTimeout(5000);
		t.start();
		t.join(15000);
		assertTrue(t.isComplete(), "connection to " + cgi + " failed: " + t.getException());
		return t.getHttpURLConnection();
	}

	private Capture startPipeline(String cgi, int timeout) throws Exception {
		Capture capture = new Capture();
		pipeline = new NetworkPipeline(Option.<Integer>none());
		pipeline.appendStage(capture);
		pipeline.setTimeout(timeout);
		pipeline.addNewImageReader(connect(cgi));
		return capture;
	}

	private static long commentTime(String comment) throws Exception {
		JPEGCommentData data = JPEGCommentData.createFromString(comment);
		// The pattern needs a four-digit year from getDate, since yyyy would read a two-digit year
		// literally.
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.parse(data.getDate() + " " + data.getTime() + " " + data.getMilliseconds()).getTime();
	}

	@Test
	void liveStreamDeliversJpegFramesOfTheCameraWithTheirComments() throws Exception {
		Capture capture = startPipeline("display_pic.cgi?cam=2&res=lo", 0);
		String[] first = capture.next();
		String[] second = capture.next();
		assertEquals("2", first[0]);
		assertTrue(first[1].startsWith(ImageBuffer.MIME_JPEG));
		JPEGCommentData comment = JPEGCommentData.createFromString(first[2]);
		assertEquals("Camera 2", comment.getChannelName());
		assertNotNull(comment.getSystemName());
		long t1 = commentTime(first[2]);
		// The first frame's time must lie within 10 seconds of the test's clock, which allows for
		// delay between server and reader.
		assertTrue(Math.abs(System.currentTimeMillis() - t1) < 10000, "live frame time " + t1);
		assertTrue(commentTime(second[2]) > t1, "frame times advance");
	}

	@Test
	void sequenceMaskStreamsEachSelectedCamera() throws Exception {
		// seq=5: cameras 1 and 3
		Capture capture = startPipeline("display_pic.cgi?seq=5&res=lo", 0);
		Set<String> channels = new HashSet<String>();
		// Six frames give the sequence room to cycle, and the set must end up holding exactly "1"
		// and "3".
		for (int i = 0; i < 6; i++) {
			channels.add(capture.next()[0]);
		}
		assertEquals(new HashSet<String>(java.util.Arrays.asList("1", "3")), channels);
	}

	@Test
	void replayStopSendsOneFrameAtTheAskedTime() throws Exception {
		// The time is one hour back in whole seconds. The comment gives milliseconds, so the
		// expected value is asked * 1000.
		long asked = System.currentTimeMillis() / 1000 - 3600;
		Capture capture = startPipeline("replay_pic.cgi?id=7&control=STOP&time=" + asked + "&cam=3&res=lo", 0);
		String[] frame = capture.next();
		assertEquals("3", frame[0]);
		assertEquals(asked * 1000, commentTime(frame[2]));
		// 1.5 seconds with no further frame is taken to show that STOP sent only one.
		assertNull(capture.frames.poll(1500, TimeUnit.MILLISECONDS), "STOP sends a single frame");
	}

	@Test
	void readerIsRestartedAfterTheStreamDrops() throws Exception {
		// The list is copy-on-write so the polling loop can read it while the listener adds
		// events.
		final CopyOnWriteArrayList<Integer> events = new CopyOnWriteArrayList<Integer>();
		Capture capture = new Capture();
		pipeline = new NetworkPipeline(Option.<Integer>none());
		pipeline.appendStage(capture);
		pipeline.addHttpConnectionListener(new HttpConnectionListener() {
			public void processHttpConnectionEvent(HttpConnectionEvent e) {
				events.add(e.getType());
			}
		});
		pipeline.setTimeout(3000);
		pipeline.addNewImageReader(connect("display_pic.cgi?cam=1&res=lo"));
		// A first frame must arrive before the drop, so the reader is known to be running when the
		// stream ends.
		capture.next();
		server.dropStreams();
		// CONNECTION_LOST, then CONNECTION_RESTORED
		long end = System.currentTimeMillis() + 20000;
		// The loop polls every 50 ms for up to 20 seconds for the restore event; the assertion
		// below then needs both the lost and restored events.
		while (!events.contains(HttpConnectionEvent.CONNECTION_RESTORED) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(events.contains(HttpConnectionEvent.CONNECTION_LOST) && events.contains(HttpConnectionEvent.CONNECTION_RESTORED), "events " + events);
		// Clearing the queue discards frames queued before this point, so the frame checked next
		// was taken after the restore.
		capture.frames.clear();
		assertEquals("1", capture.next()[0]);
		assertTrue(pipeline.hasActiveReaders());
	}

	@Test
	void unknownCameraIsRefused() throws Exception {
		HttpURLConnectionThread t = new HttpURLConnectionThread(
				ConnectionFactories.fromURL(new URL(server.url("display_pic.cgi?cam=9"))));
		t.setTimeout(5000);
		t.start();
		t.join(15000);
		// cam=9 is beyond the server's four cameras, so the request is refused, the thread does
		// not complete and no connection is kept.
		assertFalse(t.isComplete());
		assertNull(t.getHttpURLConnection());
	}
}
