/*
 * Tests build a small PAR recording in a temporary directory, start a replay server on it at a
 * free port, and talk to it over loopback with hand-written HTTP/1.0 GET requests. Whole replies
 * are read until the server closes the connection, and their headers are stripped. Streamed
 * replies are read one part at a time; parts of other content types are skipped, and each JPEG's
 * embedded comment is decoded to check its time and camera. Every test gets a fresh server from
 * the before-each setup, and startServer stops any running server first, so a test can swap in its
 * own file; after-each stops the server and joins its thread.
 */
package uk.org.minerio.replayserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import fj.data.Option;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.io.file.JPEGCommentData;
import uk.org.minerio.io.file.JPEGCommentDataTest;
import uk.org.minerio.io.file.PARFile;
import uk.org.minerio.stubs.ViewerWindow;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.util.PositiveInt;

/**
 * The built-in replay server serving a PAR file over loopback, as File > Open video starts it, and
 * the viewer rewinding it.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class ReplayServerThreadTest {

	/** 02/03/24 10:11:12 UTC */
	private static final long T0 = 1709374272000L;
	/**
	 * Four frames one second apart from alternating cameras, so camera 2's frames are at T0 + 1000
	 * and T0 + 3000, and camera 1's are at T0 and T0 + 2000.
	 */
	private static final long[] TIMES = {T0, T0 + 1000, T0 + 2000, T0 + 3000};
	private static final int[] CAMERAS = {1, 2, 1, 2};

	/**
	 * JUnit creates a fresh directory for each test and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	/**
	 * Holds the server that is running, from setup through the test to teardown; startServer
	 * replaces it.
	 */
	private ReplayServerThread server;

	/**
	 * Writes the camera number, the name "Cam" plus that number, and the UTC date, time and
	 * millisecond part into the comment, so each replayed frame can be identified by its comment
	 * alone; for example, T0 + 1000 gives 02/03/24, 10:11:13 and MSec 0.
	 */
	private static byte[] jpegWithComment(int camera, long time) throws IOException {
		SimpleDateFormat date = new SimpleDateFormat("dd/MM/yy");
		SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss");
		// Both formatters are pinned to UTC so the text matches the epoch milliseconds whatever
		// the JVM's default zone is.
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		clock.setTimeZone(TimeZone.getTimeZone("UTC"));
		String comment = "Number: " + camera + "\nName: Cam" + camera + "\nDate: " + date.format(new Date(time))
				+ "\nTime: " + clock.format(new Date(time)) + "\nMSec: " + (time % 1000) + "\nLocale: UTC\nUTCoffset: 0\n";
		return JPEGCommentDataTest.jpegWithComment(comment);
	}

	@BeforeEach
	void startServerOnAParFile() throws Exception {
		File file = dir.resolve("video.par").toFile();
		PARFile par = new PARFile(file, true);
		for (int i = 0; i < TIMES.length; i++) {
			par.addVideoData(1, jpegWithComment(CAMERAS[i], TIMES[i]), CAMERAS[i], TIMES[i],
					new PositiveInt(32, "w"), new PositiveInt(16, "h"), false, 0);
		}
		// The file is closed before the server starts, so the server imports a finished file.
		par.closeOutputFile();
		startServer(file);
	}

	private void startServer(File file) throws InterruptedException {
		if (server != null) {
			stopServer();
		}
		ReplayServerParameters parameters = new ReplayServerParameters(new File[] {file});
		// Port 0 lets the system choose a free port; getPort then reports it, and request connects
		// to that port.
		parameters.setPort(0);
		server = new ReplayServerThread(parameters);
		server.start();
		// Polls every 20 ms and fails at once on an import failure or a finished thread; without
		// those checks the loop would spin until the class's 60 s timeout.
		while (server.getStatus() != ReplayServerThread.STATUS_RUNNING) {
			assertNotEquals(ReplayServerThread.STATUS_IMPORT_FAILED, server.getStatus());
			assertNotEquals(ReplayServerThread.STATUS_COMPLETED, server.getStatus());
			Thread.sleep(20);
		}
	}

	@AfterEach
	void stopServer() throws InterruptedException {
		server.stopServer();
		// Waits at most 10 s for the server thread to end.
		server.join(10000);
	}

	private Socket request(String path) throws IOException {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
		// A 20 s read timeout makes a silent server fail the read instead of blocking the test.
		socket.setSoTimeout(20000);
		OutputStream out = socket.getOutputStream();
		// A request with no headers; the empty line after the request line ends it.
		out.write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		return socket;
	}

	/** The body of a whole (non-streaming) reply. */
	private String get(String path) throws IOException {
		try (Socket socket = request(path)) {
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// An HTTP/1.0 reply ends when the server closes the socket, so the whole reply is read
			// until end of stream.
			for (int n; (n = in.read(buffer)) >= 0; ) {
				reply.write(buffer, 0, n);
			}
			String text = reply.toString("US-ASCII");
			assertTrue(text.startsWith("HTTP/1.0 200"), text);
			// The body starts after the first blank line.
			return text.substring(text.indexOf("\r\n\r\n") + 4);
		}
	}

	private static String readLine(DataInputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		// Reads one byte at a time so that nothing past the line is consumed, and the binary bytes
		// that follow are left for readFully; a carriage return is dropped, so both CRLF and LF
		// end a line.
		for (int c; (c = in.read()) != '\n'; ) {
			assertTrue(c >= 0, "stream ended");
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	/** Reads the next part of a server-push stream: its headers up to Content-length, then its bytes. */
	private static byte[] nextPart(DataInputStream in, String contentType) throws IOException {
		// Keeps the latest Content-type until its Content-length arrives.
		String type = null;
		while (true) {
			String line = readLine(in);
			if (line.startsWith("Content-type: ")) {
				type = line.substring("Content-type: ".length());
			} else if (line.startsWith("Content-length: ") && !type.startsWith("multipart")) {
				int length = Integer.parseInt(line.substring("Content-length: ".length()).trim());
				// Headers end with a blank line, and the part's bytes come straight after it.
				assertEquals("", readLine(in));
				byte[] data = new byte[length];
				in.readFully(data);
				// A part of another type has still been read in full, which leaves the stream at
				// the next part's headers.
				if (type.equals(contentType)) {
					return data;
				}
			}
		}
	}

	@Test
	void variableCgiAnswersTheCameraTitlesAndVarlists() throws Exception {
		assertEquals("\"Cam1\",\"Cam2\"", get("/variable.cgi?variable=c_title[]").trim());
		String varlist = get("/variable.cgi?varlist=live_cam[],sys_cams");
		// The varlist answer has name=value lines, and each value ends with a newline.
		assertTrue(varlist.contains("live_cam[]=3 ,0\n"), varlist);
		assertTrue(varlist.contains("sys_cams=2\n"), varlist);
	}

	@Test
	void replayPicStreamsTheFramesRecordedAfterTheRequestedTime() throws Exception {
		// The time is given in whole seconds, and the test expects the frames at indices 2 and 3,
		// in that order, as the first two image parts.
		try (Socket socket = request("/replay_pic.cgi?id=1&control=PLAY&time=" + (TIMES[1] / 1000) + "&seq=3")) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			for (int i = 2; i < TIMES.length; i++) {
				JPEGCommentData comment = JPEGCommentData.extractFromJFIFData(nextPart(in, "image/jpeg"));
				assertEquals(TIMES[i], comment.getJulianTimeAsLong());
				assertEquals(String.valueOf(CAMERAS[i]), comment.getChannelNumber());
			}
		}
	}

	@Test
	void replayPicForOneCameraSendsOnlyItsFrames() throws Exception {
		// Starting at T0 with cam=2, only camera 2's frames, indices 1 and 3, are expected:
		// TIMES[1 + 2 * i].
		try (Socket socket = request("/replay_pic.cgi?id=2&control=PLAY&time=" + (T0 / 1000) + "&cam=2")) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			for (int i = 0; i < 2; i++) {
				JPEGCommentData comment = JPEGCommentData.extractFromJFIFData(nextPart(in, "image/jpeg"));
				assertEquals("2", comment.getChannelNumber());
				assertEquals(TIMES[1 + 2 * i], comment.getJulianTimeAsLong());
			}
		}
	}

	@Test
	void aOneFrameStepEndsWithItsFrameWithoutWaitingForTheNext() throws Exception {
		long start = System.currentTimeMillis();
		// FFWD with fields=1 asks for a single step; camera 2's first frame after T0 is TIMES[1].
		try (Socket socket = request("/replay_pic.cgi?id=4&control=FFWD&fields=1&time=" + (T0 / 1000) + "&cam=2")) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			assertEquals(TIMES[1], JPEGCommentData.extractFromJFIFData(nextPart(in, "image/jpeg")).getJulianTimeAsLong());
			// Drains the reply until the server closes the connection; the time check below shows
			// that the close does not wait for a further frame.
			while (in.read() >= 0) {
			}
		}
		// camera 2's next frame is 2 s on
		assertTrue(System.currentTimeMillis() - start < 1500, (System.currentTimeMillis() - start) + " ms");
	}

	@Test
	void aVideoLogIsReplayedWithItsLayoutAndSegments() throws Exception {
		File file = dir.resolve("log").toFile();
		assertTrue(file.mkdir());
		file = new File(file, "videolog.par");
		byte[] layout = "[Layout]\nViewerLayout=uk.org.minerio.awt.DefaultLayoutPlugin\nViewerLayout.Layout=Four Way\n"
				.getBytes(StandardCharsets.US_ASCII);
		// as VideoLogRecorder writes it
		PARFile log = new PARFile(file, true, 3);
		log.addLayoutData(layout, 1, T0);
		log.addJPEGVideoLogData(jpegWithComment(1, T0 + 100), 1, 1, T0 + 100, new PositiveInt(32, "w"), new PositiveInt(16, "h"), 0);
		log.addJPEGVideoLogData(jpegWithComment(2, T0 + 1100), 1, 2, T0 + 1100, new PositiveInt(32, "w"), new PositiveInt(16, "h"), 0);
		assertTrue(log.closeOutputFile());
		startServer(file);
		assertTrue(server.isVideoLogFile());

		// Starts one second before T0, so the layout record stored at T0 falls inside the replay.
		try (Socket socket = request("/replay_pic.cgi?id=3&control=PLAY&time=" + (T0 / 1000 - 1) + "&seq=1")) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// The layout comes back byte for byte as its own part, typed data/layout, ahead of the
			// frames.
			assertArrayEquals(layout, nextPart(in, "data/layout"));
			// Each video log frame's content type names its segment, 1 and then 2 here.
			JPEGCommentData first = JPEGCommentData.extractFromJFIFData(nextPart(in, "image/jpeg;segment=1"));
			assertEquals(T0 + 100, first.getJulianTimeAsLong());
			JPEGCommentData second = JPEGCommentData.extractFromJFIFData(nextPart(in, "image/jpeg;segment=2"));
			assertEquals("Cam2", second.getChannelName());
		}
	}

	@Test
	void theViewerRewindsAnOpenedFileBackToItsStart() throws Exception {
		File file = dir.resolve("rewind.par").toFile();
		PARFile par = new PARFile(file, true);
		// Forty camera 1 frames, 250 ms apart, span T0 to T0 + 9750.
		for (int i = 0; i < 40; i++) {
			par.addVideoData(1, jpegWithComment(1, T0 + i * 250), 1, T0 + i * 250, new PositiveInt(32, "w"), new PositiveInt(16, "h"), false, 0);
		}
		par.closeOutputFile();
		startServer(file);
		// A sorted set, so first() is the earliest time shown; it is concurrent because the
		// listener may run on a thread other than the test's.
		final ConcurrentSkipListSet<Long> shown = new ConcurrentSkipListSet<Long>();
		// The flag is static, so the finally block resets it to keep it from affecting other
		// tests.
		JViewer.skipFramesDuringPlayback = true; // as the program sets it by default
		try (ViewerWindow window = new ViewerWindow(320, 240)) {
			final JViewer viewer = window.viewer;
			viewer.addCommentListener(new CommentListener() {
				public void processCommentEvent(CommentEvent ce) {
					for (long t : ce.getJulianTimeAsLong()) {
						shown.add(t);
					}
				}
			});
			viewer.setHost(Option.some(Hosts.fromString("127.0.0.1:" + server.getPort())));
			viewer.setCamera(1);
			viewer.setFastForwardMultiplier(8);
			// The viewer starts 20 s after T0, past the last frame, and the rewind must play back
			// down to T0.
			viewer.setJulianTime(T0 / 1000 + 20);
			viewer.rewind();
			long end = System.currentTimeMillis() + 20000;
			// Waits up to 20 s for the earliest frame shown to be the first frame of the file.
			while ((shown.isEmpty() || shown.first() != T0) && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			// An empty set compares as 0, and the message reports how many frames were shown.
			assertEquals(T0, shown.isEmpty() ? 0 : shown.first(), shown.size() + " frames shown");
		} finally {
			JViewer.skipFramesDuringPlayback = false;
		}
	}

	@Test
	void aNewReplayWhileAllEightAreStreamingGetsNotFound() throws Exception {
		Socket[] streaming = new Socket[8];
		try {
			// each replay holds its place for the 3 s its frames take
			for (int id = 1; id <= 8; id++) {
				// Each seq=3 replay from T0 keeps streaming for the 3 s its four frames span, so
				// all eight places are still held when the ninth request arrives.
				streaming[id - 1] = request("/replay_pic.cgi?id=" + id + "&control=PLAY&time=" + (T0 / 1000) + "&seq=3");
			}
			try (Socket socket = request("/replay_pic.cgi?id=9&control=PLAY&time=" + (T0 / 1000) + "&seq=3")) {
				// Twelve bytes hold exactly the protocol and status code, "HTTP/1.0 404".
				byte[] reply = new byte[12];
				new DataInputStream(socket.getInputStream()).readFully(reply);
				assertEquals("HTTP/1.0 404", new String(reply, StandardCharsets.US_ASCII));
			}
		} finally {
			// Closing the sockets ends the eight replays that are still streaming.
			for (Socket s : streaming) {
				if (s != null) {
					s.close();
				}
			}
		}
	}

	@Test
	void anUnknownCgiGetsNotFound() throws Exception {
		try (Socket socket = request("/nothing.cgi?x=1")) {
			// Only the status line's first twelve bytes are compared.
			byte[] reply = new byte[12];
			new DataInputStream(socket.getInputStream()).readFully(reply);
			assertEquals("HTTP/1.0 404", new String(reply, StandardCharsets.US_ASCII));
		}
	}
}
