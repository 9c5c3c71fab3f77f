package uk.org.minerio.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the video server stand-in (stubs/videoserver/VideoServer.java) on a free loopback port for
 * a test, keeps its log lines, and stops it on close.
 */
public final class VideoServerProcess implements AutoCloseable {

	public final int port;
	/** The loopback address it listens on: 127.0.0.1, or the vs.bind property given. */
	public final String address;
	private final Process process;
	private final List<String> lines = new ArrayList<String>();
	private final CountDownLatch listening = new CountDownLatch(1);

	/**
	 * Each systemProperties entry goes to the child JVM as a -D option; vs.bind also sets the
	 * address that host() gives.
	 */
	public VideoServerProcess(int cameras, String... systemProperties) throws IOException, InterruptedException {
		port = freePort();
		String bind = "127.0.0.1";
		for (String p : systemProperties) {
			if (p.startsWith("vs.bind=")) {
				bind = p.substring("vs.bind=".length());
			}
		}
		address = bind;
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path")); // sqlite-jdbc for /sql/closediptv.sql
		for (String p : systemProperties) {
			cmd.add("-D" + p);
		}
		cmd.add(source().getPath());
		cmd.add(String.valueOf(port));
		cmd.add(String.valueOf(cameras));
		// Merging stderr into stdout lets one reader thread keep every line and drain the pipe, so
		// the child cannot stall on a full buffer.
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final InputStream out = process.getInputStream();
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(out, StandardCharsets.UTF_8));
					for (String line; (line = br.readLine()) != null; ) {
						synchronized (lines) {
							lines.add(line);
						}
						if (line.startsWith("LISTENING")) {
							listening.countDown();
						}
					}
				} catch (IOException ignored) {
					// process ended
				}
			}
		}, "videoserver-log");
		// As a daemon, the reader never keeps the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		// On timeout the process is destroyed first; the message then carries its log so far.
		if (!listening.await(60, TimeUnit.SECONDS)) {
			close();
			throw new IllegalStateException("video server stand-in did not start: " + log());
		}
	}

	private static File source() {
		// tests run from the project directory
		File f = new File("stubs/videoserver/VideoServer.java");
		if (!f.isFile()) {
			throw new IllegalStateException("no " + f.getAbsolutePath());
		}
		return f;
	}

	private static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	/** host:port as the client's Host strings hold it. */
	public String host() {
		return address + ":" + port;
	}

	public String url(String pathAndQuery) {
		return "http://" + host() + "/" + pathAndQuery;
	}

	/** The stand-in's log lines so far. */
	public List<String> log() {
		synchronized (lines) {
			// Copied under the lock, so callers can iterate while the reader thread appends.
			return new ArrayList<String>(lines);
		}
	}

	/** Waits until a log line contains the text; returns it, or null after the wait. */
	public String awaitLog(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// do-while, so the log is checked at least once even when millis is 0 or less.
		do {
			for (String line : log()) {
				if (line.contains(text)) {
					return line;
				}
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Resets every open stream of the stand-in, as a dropped network link would. */
	public void dropStreams() throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url("stub/drop")).openConnection();
		try {
			// Opening the input stream sends the request; the body is not read.
			c.getInputStream().close();
		} finally {
			c.disconnect();
		}
	}

	public void close() {
		// Waits at most 10 s for the process to end. If interrupted, the thread's interrupt status
		// is set again.
		process.destroy();
		try {
			process.waitFor(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
