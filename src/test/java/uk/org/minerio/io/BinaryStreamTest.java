/*
 * Tests the binary stream reader end to end over a loopback socket. serve starts a one-shot server
 * thread that skips the HTTP request and answers with a video/adhbinary header. It then writes
 * each record as a type byte, a channel byte, a length and the packed frame from packedFrame. The
 * test opens the URL with HttpURLConnectionThread and hands the connection to a NetworkPipeline
 * whose only stage is Capture. The server and pipeline are fields so that stop can shut both down
 * after each test.
 */
package uk.org.minerio.io;

import static org.junit.jupiter.api.Assertions.*;

import fj.data.Option;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.control.ConnectionFactories;
import uk.org.minerio.io.file.JPEGCommentData;
import uk.org.minerio.io.file.VideoFormat;

/**
 * A video server's binary stream (video/adhbinary): records of data type, channel, length and a
 * big-endian packed video header, read by the program's network pipeline.
 */
@Timeout(60)
class BinaryStreamTest {

	/** 02/03/24 10:11:12 UTC */
	private static final int SECONDS = 1709374272;
	/**
	 * These bytes are the JPEG frame's image data; the checks look at the comment of the JFIF
	 * built around them, not at the scan.
	 */
	private static final byte[] SCAN = {1, 2, 3, 4, 5, 6, 7, 8};
	/**
	 * The MPEG-4 payload is expected back byte for byte in the captured data.
	 */
	private static final byte[] MPEG4 = {0, 0, 1, (byte) 0xb6, 9, 9, 9};

	private ServerSocket server;
	private NetworkPipeline pipeline;

	@AfterEach
	void stop() throws IOException {
		// The pipeline is still null when a test fails before building it, so it is only stopped
		// if set.
		if (pipeline != null) {
			pipeline.stopAll();
		}
		server.close();
	}

	/** Packed big-endian header with its comment and image data. */
	private static byte[] packedFrame(int mode, VideoFormat format, int camera, int msecs, byte[] image) {
		byte[] comment = "Text: hello\n".getBytes(StandardCharsets.US_ASCII);
		// The buffer holds the 168-byte header, then the comment, then the image. With the 12-byte
		// comment and SCAN this comes to 168 + 12 + 8 = 188 bytes.
		ByteBuffer b = ByteBuffer.allocate(168 + comment.length + image.length);
		b.putInt(0xDECADE11).putInt(mode).putInt(camera).putInt(format.ordinal());
		b.putInt(comment.length).putInt(image.length);
		b.putInt(0).putInt(0).putInt(50).putInt(0).putInt(0);
		// These are whole seconds and milliseconds; msecs 250 leads the test to expect SECONDS *
		// 1000 + 250 as the comment's time.
		b.putInt(SECONDS).putInt(msecs);
		// These are zero-padded ASCII fields of 4, 31 and 31 bytes; the second carries "Gate",
		// which the test expects as the comment's channel name.
		b.put(fixed("HI", 4)).put(fixed("Gate", 31)).put(fixed("", 31));
		b.putShort((short) 352).putShort((short) 288).putShort((short) 352).putShort((short) 288);
		b.putShort((short) 0).putShort((short) 0);
		b.put(fixed("UTC", 30));
		b.putInt(0).putInt(0);
		b.put(comment).put(image);
		return b.array();
	}

	private static byte[] fixed(String s, int length) {
		// Arrays.copyOf pads with zero bytes up to length, or cuts the string short if it is
		// longer.
		return Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), length);
	}

	/** Serves one binary stream of the given records on loopback, then keeps the connection open. */
	private String serve(final byte[][] records, final int[] types) throws IOException {
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server local
		// to the machine.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					// The loop reads until four CR or LF bytes arrive in a row, which is the blank
					// line ending the request headers. Any other byte resets the count to 0.
					for (int state = 0; state < 4; ) {
						int c = in.read();
						state = (c == '\r' || c == '\n') ? state + 1 : 0;
					}
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					out.writeBytes("HTTP/1.0 200 OK\r\nContent-Type: video/adhbinary;utc_offset=60;site_id=Depot\r\n\r\n");
					for (int i = 0; i < records.length; i++) {
						out.writeByte(types[i]);
						out.writeByte(1); // channel 2
						out.writeInt(records[i].length);
						out.write(records[i]);
					}
					out.flush();
					// The sleep keeps the socket open after the records, so the reader sees no end
					// of stream while the test checks frames.
					Thread.sleep(20000);
				} catch (Exception e) {
					// the test has finished with the stream
				}
			}
		});
		// The thread is a daemon so that a server thread still sleeping cannot keep the JVM alive
		// after the tests.
		t.setDaemon(true);
		t.start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/display_pic.cgi?cam=2&txmode=binary";
	}

	private static final class Capture extends PipelineStage {
		final BlockingQueue<Object[]> frames = new LinkedBlockingQueue<Object[]>();

		@Override
		public void enqueue(ImageBuffer buffer) {
			// The data is copied up to getDataLength, since the reader reuses its buffer and only
			// that much is valid.
			frames.add(new Object[] {buffer.getChannel(), buffer.getMIMEType(),
					Arrays.copyOf(buffer.getData(), buffer.getDataLength())});
		}

		@Override
		public void close() {
		}

		Object[] next() throws InterruptedException {
			// Waiting at most 15 seconds turns a missing frame into an assertion failure instead
			// of a hang until the class timeout.
			Object[] f = frames.poll(15, TimeUnit.SECONDS);
			assertNotNull(f, "no frame arrived");
			return f;
		}
	}

	@Test
	void binaryJpegAndMpeg4FramesArriveAsImagesWithTheirHeaderFields() throws Exception {
		// Record types 0 and 2 go with a mode 1 JPEG frame and a mode 0 MPEG-4 I-frame, both on
		// camera 2.
		String url = serve(new byte[][] {packedFrame(1, VideoFormat.JPEG_422, 2, 250, SCAN),
				packedFrame(0, VideoFormat.MPEG4_I_FRAME, 2, 500, MPEG4)}, new int[] {0, 2});

		HttpURLConnectionThread connect = new HttpURLConnectionThread(ConnectionFactories.fromURL(new URL(url)));
		connect.setTimeout(5000);
		connect.start();
		// join waits at most 15 seconds, after which isComplete tells whether the HTTP response
		// was accepted.
		connect.join(15000);
		assertTrue(connect.isComplete(), "connection failed: " + connect.getException());

		Capture capture = new Capture();
		pipeline = new NetworkPipeline(Option.<Integer>none());
		pipeline.appendStage(capture);
		pipeline.addNewImageReader(connect.getHttpURLConnection());

		Object[] jpeg = capture.next();
		assertEquals(2, jpeg[0]);
		assertTrue(((String) jpeg[1]).startsWith(ImageBuffer.MIME_JPEG), (String) jpeg[1]);
		// a JFIF built around the scan data, its comment made from the header
		JPEGCommentData comment = JPEGCommentData.extractFromJFIFData((byte[]) jpeg[2]);
		assertNotNull(comment);
		assertEquals("Gate", comment.getChannelName());
		assertEquals("2", comment.getChannelNumber());
		// With SECONDS = 1709374272 and 250 ms, the expected time is 1709374272250.
		assertEquals(SECONDS * 1000L + 250, comment.getJulianTimeAsLong());
		assertArrayEquals(new String[] {"hello"}, comment.getTextInImage());

		Object[] mpeg4 = capture.next();
		assertEquals(2, mpeg4[0]);
		// MPEG-4 frames keep their own MIME type and reach the stage unchanged.
		assertEquals("image/admp4i", mpeg4[1]);
		assertArrayEquals(MPEG4, (byte[]) mpeg4[2]);
	}
}
