/*
 * Stand-in for the networked video recorder ("video server") that MineRio ObserVer connects to.
 * The real device cannot be had here; this program answers, on loopback only (127.0.0.1, or vs.bind), the parts
 * of its protocol the client uses, computing every answer from the request and its own clock:
 *
 *   display_pic.cgi / ad_display_pic.cgi  live multipart/x-mixed-replace JPEG stream (or
 *                                         video/adhbinary with txmode=binary) per camera; every frame
 *                                         is drawn with its camera number and time and carries the JPEG
 *                                         COM lines the client reads (Site-Id, Name, Number, Date, Time,
 *                                         MSec, UTCoffset, Locale, Alarm-text, and Lat/Long/Speed/Course/
 *                                         Accel for the GPS cameras; RADAR, PRESENTATION and Text lines
 *                                         for the vs.radar, vs.analytics and vs.text cameras); audio=N&audmode=inline adds
 *                                         audio/adpcm parts of a 440 Hz tone (binary: type 4 with the
 *                                         28-byte audio header)
 *   replay_pic.cgi / ad_replay_pic.cgi    recorded frames from time= (epoch s or h:m:s:d:m:y) with
 *                                         control=PLAY|STOP|FFWD|RWND|FADV|FRWND, ffmult=, per session id=;
 *                                         FFWD/RWND with fields=1 and no time step one frame
 *   variable.cgi / ad_variable.cgi        variable=NAME (one line, or Undefined) and varlist=a,b (name=value
 *                                         lines): c_title[], camconfig[], live_cam[], utc_offset, telm_port,
 *                                         aud_*, relay_contacts[], relay_close_mask, current_julian,
 *                                         video_record_tasks ...
 *   test.var                              (as a decoder) stores connections[i], layouts[i], commands[i]; read
 *                                         back with variable=connections[] etc.
 *   events.cgi / activity.cgi             CSV over the alarm, motion and activity events the stand-in
 *                                         generates for its cameras (a fixed pattern in time)
 *   vparts.cgi, realmdetails.cgi          CSV of recording parts (one per camera-hour) and "Video HTTP";
 *                                         the listed /video/... .vid and .IDX files (frames every 4 s, in
 *                                         the recorder's layout) are served for download
 *   submit.frm?current_julian=S           sets the stand-in's clock
 *   aux.frm?relay_close=N|relay_open=N    closes/opens relay N (1-based)
 *   /sql/closediptv.sql                   a SQLite database of the cameras (needs sqlite-jdbc on -cp)
 *   UDP telemetry (port telm_port)        every datagram is logged as "TELEMETRY ..."
 *   RTP ADPCM audio                       datagrams received on the RTP port are logged as "RTP ..."; with
 *                                         -Dvs.rtpTo=PORT a 1 kHz tone is sent to 127.0.0.1:PORT
 *   /stub/drop                            (stand-in only) resets every open stream, to test reconnects
 *
 * Start:  java stubs/videoserver/VideoServer.java PORT CAMERAS
 *         java -cp sqlite-jdbc.jar stubs/videoserver/VideoServer.java PORT CAMERAS   (with /sql/closediptv.sql)
 * Options (-D before the file name): vs.user and vs.password (Basic authentication, 401 without it),
 *   vs.deny=3,4 (cameras answered 403), vs.fps=5, vs.site=VideoServer, vs.utcOffset=0 (minutes),
 *   vs.telmPort=PORT+1, vs.rtpPort=2074 (where the client sends), vs.rtpTo (client RTP port), vs.relays=4, vs.gps=1 (GPS cameras),
 *   vs.radar=2 (cameras whose comment carries "RADAR: 52 km/h at 110 m", a reading that changes every second: the
 *   radar strip under the picture), vs.analytics=3 (a "PRESENTATION: <presentation>..." XML line a frame, the
 *   overlays of presentation()), vs.text=4 ("Text: N : Till 4 receipt N total ..." lines, text in the image that
 *   View > Embedded text shows); all three off by default,
 *   vs.history=86400 (seconds of "recording" before start), vs.bind=127.0.0.2 (another loopback address to
 *   listen on: the client takes a server at this machine's own address, InetAddress.getLocalHost(), for its
 *   built-in replay server and copies the raw files from disk instead of downloading them),
 *   vs.noRtc=1 (older firmware on a server without a real-time clock: has_rtc=0, its clock starts at the
 *   epoch until submit.frm sets it, and only single variable= requests are known, so varlist= is answered
 *   Undefined).
 * Prints "LISTENING <port>" once it accepts connections.
 */

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class VideoServer {

	static final String BOUNDARY = "0plm(Micro-Web:Server-Push:Boundary-String)1qaz";
	static final int EVENT_PERIOD = 60; // seconds between a camera's generated events
	static final int EVENT_DURATION = 10; // seconds an event's alarm stays active
	static final String[] EVENT_KINDS = {"Alarm input", "Motion", "Text", "Video loss"};
	static final int ACTIVITY_PERIOD = 45;
	static final int FILE_PERIOD = 4; // seconds between a camera's frames in the .vid files: the replay server paces gaps under 5 s

	final int port;
	final int cameras;
	final InetAddress loopback = bindAddress();
	final String site = System.getProperty("vs.site", "VideoServer");
	final String user = System.getProperty("vs.user");
	final String password = System.getProperty("vs.password", "");
	final Set<Integer> denied = cameraSet("vs.deny", "");
	final Set<Integer> gpsCameras = cameraSet("vs.gps", "1");
	final Set<Integer> radarCameras = cameraSet("vs.radar", "");
	final Set<Integer> analyticsCameras = cameraSet("vs.analytics", "");
	final Set<Integer> textCameras = cameraSet("vs.text", "");
	final int fps = Integer.getInteger("vs.fps", 5);
	final int utcOffsetMinutes = Integer.getInteger("vs.utcOffset", 0);
	final int telmPort;
	final int rtpPort;
	final int relays = Integer.getInteger("vs.relays", 4);
	final long history = Long.getLong("vs.history", 86400L);
	final long recordingStart0; // epoch s (real clock) of the oldest recorded second
	final boolean noRtc = Integer.getInteger("vs.noRtc", 0) != 0;
	volatile long clockOffsetMs = noRtc ? -System.currentTimeMillis() : 0; // set by submit.frm?current_julian=
	volatile long closedRelays;
	/** Decoder variables set through test.var (connections[i], layouts[i], commands[i]), as a decoder keeps them. */
	final Map<String, String> decoderVars = new java.util.concurrent.ConcurrentSkipListMap<>();
	final Map<Integer, Long> sessions = new ConcurrentHashMap<>(); // replay session id -> last time shown (ms)
	final Set<Socket> streams = Collections.newSetFromMap(new ConcurrentHashMap<>());

	VideoServer(int port, int cameras) {
		this.port = port;
		this.cameras = cameras;
		telmPort = Integer.getInteger("vs.telmPort", port + 1);
		rtpPort = Integer.getInteger("vs.rtpPort", 2074);
		recordingStart0 = System.currentTimeMillis() / 1000 - history;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java VideoServer.java PORT CAMERAS");
			System.exit(2);
		}
		System.setProperty("java.awt.headless", "true");
		new VideoServer(Integer.parseInt(args[0]), Integer.parseInt(args[1])).run();
	}

	/** The cameras listed in a property, e.g. vs.gps=1,3. */
	static Set<Integer> cameraSet(String property, String dflt) {
		Set<Integer> set = new HashSet<>();
		for (String s : System.getProperty(property, dflt).split(",")) if (!s.isBlank()) set.add(Integer.parseInt(s.trim()));
		return set;
	}

	/** The address to listen on, vs.bind or 127.0.0.1; only loopback addresses are taken. */
	static InetAddress bindAddress() {
		try {
			InetAddress a = InetAddress.getByName(System.getProperty("vs.bind", "127.0.0.1"));
			if (!a.isLoopbackAddress()) throw new IllegalArgumentException("vs.bind must be a loopback address: " + a);
			return a;
		} catch (java.net.UnknownHostException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The oldest recorded second on the stand-in's clock. */
	long recordingStart() {
		return recordingStart0 + clockOffsetMs / 1000;
	}

	long now() {
		return System.currentTimeMillis() + clockOffsetMs;
	}

	static synchronized void log(String s) {
		System.out.println(s);
		System.out.flush();
	}

	void run() throws IOException {
		startUdp("TELEMETRY", telmPort);
		startUdp("RTP", rtpPort);
		String rtpTo = System.getProperty("vs.rtpTo");
		if (rtpTo != null) startRtpSender(Integer.parseInt(rtpTo));
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(loopback, port));
		log("LISTENING " + port + " cameras=" + cameras + " telm_port=" + telmPort + " rtp_port=" + rtpPort);
		while (true) {
			Socket s = server.accept();
			Thread t = new Thread(() -> handle(s), "http-" + s.getPort());
			t.setDaemon(true);
			t.start();
		}
	}

	// ---------------------------------------------------------------- UDP: telemetry and RTP audio

	void startUdp(String what, int udpPort) {
		final DatagramSocket socket;
		try {
			socket = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
		} catch (SocketException e) {
			log(what + " port " + udpPort + " unavailable: " + e.getMessage());
			return;
		}
		Thread t = new Thread(() -> {
			byte[] buf = new byte[8192];
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(p);
				} catch (IOException e) {
					return;
				}
				if (what.equals("RTP")) {
					if (p.getLength() >= 12) {
						int seq = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
						log("RTP from " + p.getPort() + " pt=" + (buf[1] & 0x7F) + " seq=" + seq + " adpcm-bytes=" + (p.getLength() - 12));
					}
				} else {
					log("TELEMETRY from " + p.getPort() + ": " + printable(buf, p.getLength()));
				}
			}
		}, what);
		t.setDaemon(true);
		t.start();
	}

	static String printable(byte[] b, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			int c = b[i] & 0xFF;
			if (c >= 32 && c < 127) sb.append((char) c);
			else sb.append(String.format("<%02X>", c));
		}
		return sb.toString();
	}

	/** Sends a 1 kHz tone as RTP DVI4 (payload type 5, 8000 Hz), 20 ms a packet. */
	void startRtpSender(int toPort) {
		Thread t = new Thread(() -> {
			try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(loopback, 0))) {
				// RTP senders normally choose a random starting sequence number, timestamp and
				// SSRC; this one always starts at 1 and 0, with the fixed SSRC written below.
				int seq = 1;
				long ts = 0;
				double phase = 0;
				while (true) {
					short[] pcm = new short[160];
					for (int i = 0; i < pcm.length; i++) {
						pcm[i] = (short) (8000 * Math.sin(phase));
						phase += 2 * Math.PI * 1000 / 8000;
					}
					byte[] adpcm = adpcmEncode(pcm);
					byte[] pkt = new byte[12 + adpcm.length];
					pkt[0] = (byte) 0x80;
					pkt[1] = 5;
					pkt[2] = (byte) (seq >> 8);
					pkt[3] = (byte) seq;
					for (int i = 0; i < 4; i++) pkt[4 + i] = (byte) (ts >> (24 - 8 * i));
					for (int i = 0; i < 4; i++) pkt[8 + i] = (byte) (0x5354 >> (24 - 8 * i));
					System.arraycopy(adpcm, 0, pkt, 12, adpcm.length);
					socket.send(new DatagramPacket(pkt, pkt.length, InetAddress.getLoopbackAddress(), toPort));
					seq = (seq + 1) & 0xFFFF;
					ts += pcm.length;
					Thread.sleep(20);
				}
			} catch (Exception e) {
				log("RTP sender stopped: " + e);
			}
		}, "rtp-send");
		t.setDaemon(true);
		t.start();
	}

	static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
	static final int[] STEP_TABLE = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
			50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
			449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499,
			2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635,
			13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

	/** IMA/DVI ADPCM with the 4-byte DVI4 state header (predictor BE, index, 0), high nibble first. */
	static byte[] adpcmEncode(short[] pcm) {
		byte[] out = new byte[4 + pcm.length / 2];
		int predicted = pcm[0];
		int index = 0;
		out[0] = (byte) (predicted >> 8);
		out[1] = (byte) predicted;
		out[2] = (byte) index;
		for (int i = 0; i < pcm.length; i++) {
			int step = STEP_TABLE[index];
			int diff = pcm[i] - predicted;
			int code = 0;
			if (diff < 0) {
				code = 8;
				diff = -diff;
			}
			int delta = step >> 3;
			if (diff >= step) { code |= 4; diff -= step; delta += step; }
			if (diff >= step >> 1) { code |= 2; diff -= step >> 1; delta += step >> 1; }
			if (diff >= step >> 2) { code |= 1; delta += step >> 2; }
			predicted += (code & 8) != 0 ? -delta : delta;
			predicted = Math.max(-32768, Math.min(32767, predicted));
			index = Math.max(0, Math.min(88, index + INDEX_TABLE[code]));
			if ((i & 1) == 0) out[4 + i / 2] = (byte) (code << 4);
			else out[4 + i / 2] |= (byte) code;
		}
		return out;
	}

	// ---------------------------------------------------------------- HTTP

	static final class Request {
		String method, path, query = "";
		final Map<String, String> params = new LinkedHashMap<>();
		final Map<String, String> headers = new LinkedHashMap<>();

		String get(String name) {
			return params.get(name);
		}

		long getLong(String name, long dflt) {
			String v = params.get(name);
			if (v == null || v.isEmpty()) return dflt;
			try {
				return Long.parseLong(v.trim());
			} catch (NumberFormatException e) {
				return dflt;
			}
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') if (c != '\r') sb.append((char) c);
		return c == -1 && sb.length() == 0 ? null : sb.toString();
	}

	static Request parse(InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null || line.isBlank()) return null;
		String[] parts = line.split(" ");
		Request r = new Request();
		r.method = parts[0];
		String target = parts.length > 1 ? parts[1] : "/";
		int q = target.indexOf('?');
		r.path = (q < 0 ? target : target.substring(0, q)).toLowerCase(Locale.ENGLISH);
		if (q >= 0) {
			r.query = target.substring(q + 1);
			for (String kv : r.query.split("&")) {
				if (kv.isEmpty()) continue;
				int e = kv.indexOf('=');
				String k = (e < 0 ? kv : kv.substring(0, e)).toLowerCase(Locale.ENGLISH);
				String v = e < 0 ? "" : kv.substring(e + 1);
				try {
					v = URLDecoder.decode(v, "UTF-8");
				} catch (IllegalArgumentException ignored) {
					// keep the raw value
				}
				r.params.put(k, v);
			}
		}
		String h;
		while ((h = readLine(in)) != null && !h.isEmpty()) {
			int c = h.indexOf(':');
			if (c > 0) r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ENGLISH), h.substring(c + 1).trim());
		}
		return r;
	}

	void handle(Socket s) {
		try (s) {
			s.setTcpNoDelay(true);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			Request r = parse(in);
			if (r == null) return;
			log("HTTP " + r.method + " " + r.path + (r.query.isEmpty() ? "" : "?" + r.query));
			if (user != null && !authorised(r)) {
				reply(out, "401 Unauthorized", "text/plain", "Authorisation required\n",
						"WWW-Authenticate: Basic realm=\"" + site + "\"");
				return;
			}
			switch (r.path) {
				case "/display_pic.cgi":
				case "/ad_display_pic.cgi":
					stream(r, s, out, false);
					break;
				case "/replay_pic.cgi":
				case "/ad_replay_pic.cgi":
					stream(r, s, out, true);
					break;
				case "/variable.cgi":
				case "/ad_variable.cgi":
					reply(out, "200 OK", "text/plain", variables(r), null);
					break;
				case "/test.var":
					reply(out, "200 OK", "text/plain", decoderSet(r), null);
					break;
				case "/events.cgi":
				case "/ad_events.cgi":
					reply(out, "200 OK", "text/plain", events(r), null);
					break;
				case "/activity.cgi":
					reply(out, "200 OK", "text/plain", activity(r), null);
					break;
				case "/vparts.cgi":
				case "/ad_vparts.cgi":
					reply(out, "200 OK", "text/plain", vparts(r), null);
					break;
				case "/realmdetails.cgi":
					reply(out, "200 OK", "text/plain", "0, video, Video HTTP, /video, " + recordingStart() + ", " + now() / 1000 + "\n", null);
					break;
				case "/submit.frm":
					reply(out, "200 OK", "text/plain", submit(r), null);
					break;
				case "/aux.frm":
					reply(out, "200 OK", "text/plain", relay(r), null);
					break;
				case "/sql/closediptv.sql":
					sql(out);
					break;
				case "/stub/drop":
					int n = streams.size();
					for (Socket open : streams) {
						try {
							open.setSoLinger(true, 0); // reset, as a dropped link would
							open.close();
						} catch (IOException ignored) {
							// already closed
						}
					}
					reply(out, "200 OK", "text/plain", "dropped " + n + "\n", null);
					break;
				default:
					if (r.path.startsWith("/video/")) videoFile(r, out);
					else reply(out, "404 Not Found", "text/plain", "Not found: " + r.path + "\n", null);
			}
		} catch (IOException e) {
			// client went away
		}
	}

	boolean authorised(Request r) {
		String a = r.headers.get("authorization");
		if (a == null || !a.regionMatches(true, 0, "Basic ", 0, 6)) return false;
		String cred = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8);
		return cred.equals(user + ":" + password);
	}

	static void reply(OutputStream out, String status, String type, String body, String extraHeader) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.0 " + status + "\r\nServer: ADH-Web\r\nContent-type: " + type + "\r\nContent-length: " + b.length
				+ "\r\n" + (extraHeader == null ? "" : extraHeader + "\r\n") + "\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(b);
		out.flush();
	}

	// ---------------------------------------------------------------- cameras asked for

	/** Cameras from cam=N or seq=hexmask; unknown cameras are dropped. */
	List<Integer> requestedCameras(Request r) {
		List<Integer> list = new ArrayList<>();
		String seq = r.get("seq");
		String cam = r.get("cam");
		if (seq != null && !seq.isEmpty()) {
			long mask;
			try {
				mask = Long.parseUnsignedLong(seq.trim(), 16);
			} catch (NumberFormatException e) {
				mask = 0;
			}
			for (int c = 1; c <= 64; c++) if ((mask & (1L << (c - 1))) != 0) list.add(c);
		} else if (cam != null) {
			try {
				list.add(Integer.parseInt(cam.trim()));
			} catch (NumberFormatException ignored) {
				// no camera
			}
		}
		return list;
	}

	void stream(Request r, Socket s, OutputStream out, boolean replay) throws IOException {
		List<Integer> asked = requestedCameras(r);
		List<Integer> known = new ArrayList<>();
		for (int c : asked) if (c >= 1 && c <= cameras) known.add(c);
		if (known.isEmpty()) {
			reply(out, "404 Not Found", "text/plain", "No such camera: " + asked + "\n", null);
			return;
		}
		List<Integer> allowed = new ArrayList<>(known);
		allowed.removeAll(denied);
		if (allowed.isEmpty()) {
			reply(out, "403 Forbidden", "text/plain", "Camera not permitted: " + known + "\n", null);
			return;
		}
		boolean binary = "binary".equalsIgnoreCase(r.get("txmode"));
		int[] size = resolution(r.get("res"));
		int rate = (int) Math.max(1, Math.min(25, r.getLong("rate", fps)));
		boolean single = "1".equals(r.get("fields"));
		int audio = (int) r.getLong("audio", 0);
		boolean inlineAudio = audio > 0 && "inline".equalsIgnoreCase(r.get("audmode"));

		// replay state
		String control = r.get("control") == null ? "PLAY" : r.get("control").toUpperCase(Locale.ENGLISH);
		int id = (int) r.getLong("id", 0);
		long startMs = now();
		if (replay) {
			Long t = parseTime(r.get("time") != null ? r.get("time") : r.get("local"));
			if (t != null) startMs = t;
			else if (sessions.containsKey(id)) startMs = sessions.get(id);
			else startMs = now() - 60_000;
			startMs = Math.max(recordingStart() * 1000, Math.min(now(), startMs));
			if (control.equals("FADV") || control.equals("FRWND") || single && t == null && (control.equals("FFWD") || control.equals("RWND"))) {
				long step = 1000 / rate; // FFWD/RWND with fields=1 and no time: one frame on from the session's, as the device steps
				startMs = Math.max(recordingStart() * 1000, Math.min(now(), startMs + (control.equals("FADV") || control.equals("FFWD") ? step : -step)));
			}
		}
		int ffmult = (int) r.getLong("ffmult", 4);
		if (ffmult == 0) ffmult = 1;
		int direction = 1; // video seconds per real second
		if (control.equals("FFWD")) direction = Math.abs(ffmult);
		else if (control.equals("RWND")) direction = -Math.abs(ffmult);
		boolean oneShot = single || (replay && (control.equals("STOP") || control.equals("FADV") || control.equals("FRWND")));

		String head = "HTTP/1.0 200 OK\r\nServer: ADH-Web\r\nContent-type: "
				+ (binary ? "video/adhbinary;site_id=" + site + ";utc_offset=" + utcOffsetMinutes
						: "multipart/x-mixed-replace;boundary=" + BOUNDARY)
				+ "\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		streams.add(s);
		try {
			long t0 = System.currentTimeMillis();
			long frameNo = 0;
			while (!s.isClosed()) {
				long frameTime = replay ? startMs + (frameNo == 0 ? 0 : System.currentTimeMillis() - t0) * direction : now();
				if (replay) {
					if (frameTime > now()) frameTime = now();
					if (frameTime < recordingStart() * 1000) break; // rewound to the start of the recording
					sessions.put(id, frameTime);
				}
				for (int cam : allowed) {
					byte[] jpeg = frame(cam, frameTime, size, replay ? control : "LIVE", frameNo);
					part(out, binary, 1, "image/jpeg", cam, jpeg); // binary type 1: JFIF carrying its own comment
					if (inlineAudio) part(out, binary, 4, "audio/adpcm;rate=8000", audio, binary ? audioHeader(audio, frameTime + 1000 / rate, audioBlock(1000 / rate)) : audioBlock(1000 / rate));
				}
				out.flush();
				frameNo++;
				if (oneShot) break;
				long next = t0 + frameNo * 1000 / rate;
				long wait = next - System.currentTimeMillis();
				if (wait > 0) {
					try {
						Thread.sleep(wait);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		} finally {
			streams.remove(s);
		}
	}

	static int[] resolution(String res) {
		if ("lo".equalsIgnoreCase(res)) return new int[]{176, 144};
		if ("med".equalsIgnoreCase(res)) return new int[]{352, 288};
		return new int[]{704, 576};
	}

	void part(OutputStream out, boolean binary, int datatype, String mime, int channel, byte[] data) throws IOException {
		if (binary) {
			byte[] h = new byte[6];
			h[0] = (byte) datatype;
			h[1] = (byte) (channel - 1);
			h[2] = (byte) (data.length >> 24);
			h[3] = (byte) (data.length >> 16);
			h[4] = (byte) (data.length >> 8);
			h[5] = (byte) data.length;
			out.write(h);
			out.write(data);
		} else {
			String h = "--" + BOUNDARY + "\r\nContent-type: " + mime + "\r\nContent-length: " + data.length + "\r\n\r\n";
			out.write(h.getBytes(StandardCharsets.ISO_8859_1));
			out.write(data);
			out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	/** Binary type 4: seven big-endian ints (version, mode 5 = DVI4 8 kHz, channel, 0 extra bytes, audio bytes, end time s and ms), then the ADPCM. */
	static byte[] audioHeader(int channel, long endMs, byte[] adpcm) {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(28 + adpcm.length);
		b.putInt(0xABCDEF).putInt(5).putInt(channel).putInt(0).putInt(adpcm.length).putInt((int) (endMs / 1000)).putInt((int) (endMs % 1000));
		return b.put(adpcm).array();
	}

	static byte[] audioBlock(int ms) {
		short[] pcm = new short[Math.max(2, 8 * ms) & ~1];
		for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (6000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
		return adpcmEncode(pcm);
	}

	/** time= as epoch seconds, or as hour:minute:second:day:month:year (server local time). */
	Long parseTime(String t) {
		if (t == null || t.isEmpty()) return null;
		try {
			if (t.contains(":")) {
				String[] v = t.split(":");
				SimpleDateFormat f = new SimpleDateFormat("H:m:s:d:M:yyyy");
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				return f.parse(v[0] + ":" + v[1] + ":" + v[2] + ":" + v[3] + ":" + v[4] + ":" + v[5]).getTime() - utcOffsetMinutes * 60_000L;
			}
			return Long.parseLong(t.trim()) * 1000;
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- frames

	String title(int cam) {
		return "Camera " + cam;
	}

	/** The alarm text of an event of the camera active at the time, or null. */
	String activeAlarm(int cam, long ms) {
		long s = ms / 1000;
		long start = eventStartAtOrBefore(cam, s);
		return s - start < EVENT_DURATION ? eventText(cam, start) : null;
	}

	byte[] frame(int cam, long ms, int[] size, String mode, long frameNo) throws IOException {
		BufferedImage img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		float hue = (cam - 1) / (float) Math.max(1, cameras);
		g.setColor(Color.getHSBColor(hue, 0.5f, 0.45f));
		g.fillRect(0, 0, size[0], size[1]);
		// a sweeping hand shows motion from frame to frame
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(Math.max(2, size[0] / 120f)));
		double a = 2 * Math.PI * (ms % 60000) / 60000.0;
		int cx = size[0] / 2, cy = size[1] / 2, rad = Math.min(cx, cy) * 3 / 4;
		g.drawLine(cx, cy, cx + (int) (rad * Math.sin(a)), cy - (int) (rad * Math.cos(a)));
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size[1] / 3));
		String num = String.valueOf(cam);
		g.drawString(num, (size[0] - g.getFontMetrics().stringWidth(num)) / 2, cy + size[1] / 8);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, Math.max(10, size[1] / 16)));
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
		f.setTimeZone(zone());
		g.drawString(f.format(new Date(ms)), 6, size[1] - 8);
		g.drawString(mode, 6, g.getFontMetrics().getAscent() + 4);
		String alarm = activeAlarm(cam, ms);
		if (alarm != null) {
			g.setColor(Color.RED);
			g.drawString(alarm, 6, g.getFontMetrics().getAscent() * 2 + 8);
		}
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", bos);
		return withComment(bos.toByteArray(), comment(cam, ms, alarm, size));
	}

	TimeZone zone() {
		TimeZone z = TimeZone.getTimeZone("UTC");
		z.setRawOffset(utcOffsetMinutes * 60_000);
		return z;
	}

	String comment(int cam, long ms, String alarm, int[] size) {
		SimpleDateFormat d = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat t = new SimpleDateFormat("HH:mm:ss");
		d.setTimeZone(zone());
		t.setTimeZone(zone());
		Date date = new Date(ms);
		StringBuilder sb = new StringBuilder();
		sb.append("Site-Id: ").append(site).append("\r\n");
		sb.append("Name: ").append(title(cam)).append("\r\n");
		sb.append("Date: ").append(d.format(date)).append("\r\n");
		sb.append("Time: ").append(t.format(date)).append("\r\n");
		sb.append("MSec: ").append(String.format("%03d", ms % 1000)).append("\r\n");
		sb.append("Version: 1.0:stand-in\r\n");
		sb.append("Number: ").append(cam).append("\r\n");
		sb.append("UTCoffset: ").append(utcOffsetMinutes >= 0 ? "+" : "").append(utcOffsetMinutes).append("\r\n");
		sb.append("Locale: ").append(site).append("\r\n");
		if (alarm != null) sb.append("Alarm-text: ").append(alarm).append("\r\n");
		sb.append("Active-alarms: ").append(alarm != null ? String.valueOf(cam) : ".").append("\r\n");
		if (gpsCameras.contains(cam)) {
			double s = ms / 1000.0;
			sb.append("Lat: " + dms(51.5 + 0.01 * Math.sin(s / 600), 'N', 'S') + "\r\n");
			sb.append("Long: " + dms(-0.12 + 0.01 * Math.cos(s / 600), 'E', 'W') + "\r\n");
			sb.append(String.format(Locale.ROOT, "Speed: %.1f\r\n", 20 + 10 * Math.sin(s / 30)));
			sb.append(String.format(Locale.ROOT, "Course: %.0f deg\r\n", (s / 10) % 360));
			StringBuilder acc = new StringBuilder();
			for (int i = 0; i < 5; i++) acc.append(String.format(Locale.ROOT, "%.2f,%.2f,", 0.3 * Math.sin(s + i * 0.1), 0.2 * Math.cos(s + i * 0.1)));
			for (int i = 0; i < 5; i++) acc.append(String.format(Locale.ROOT, "%.2f", 1.0 + 0.05 * Math.sin(s + i))).append(i < 4 ? "," : "");
			sb.append("Accel: ").append(acc).append("\r\n");
		}
		long s = Math.floorDiv(ms, 1000);
		if (radarCameras.contains(cam))
			sb.append(String.format(Locale.ROOT, "RADAR: %.0f km/h at %d m\r\n", 40 + 25 * Math.sin(s / 7.0 + cam), 20 + (s * 3 + cam * 40) % 180));
		if (analyticsCameras.contains(cam)) sb.append("PRESENTATION: ").append(presentation(cam, ms)).append("\r\n");
		// text in the image (a till's receipt lines): a line every 2 s numbered from midnight, the frame carries the last three
		if (textCameras.contains(cam))
			for (long n = Math.max(0, s % 86400 / 2 - 2); n <= s % 86400 / 2; n++)
				sb.append(String.format(Locale.ROOT, "Text: %d : Till %d receipt %d total %d.%02d\r\n", n, cam, n, n % 50, n * 37 % 100));
		sb.append("IMAGESIZE ").append(size[0]).append(' ').append(size[1]).append("\r\n");
		return sb.toString();
	}

	/**
	 * The analytics overlay of a frame (read by swing/analytics/AnalyticsDisplay; coordinates in percent of the
	 * picture): an object (box, id 1) with a rect (id 2) inside it walks across and back every 20 s, a tripwire (line,
	 * region 2) stands at x=50 with a trigger arrow (direction in or out) while the object crosses it, and the
	 * object's track (box) spans the path it has walked.
	 */
	static String presentation(int cam, long ms) {
		double p = Math.floorMod(ms + cam * 3000L, 20000L) / 10000.0; // 0..2: across, then back
		double x = 10 + 60 * (p < 1 ? p : 2 - p), y = 30 + cam * 5 % 30;
		String box = String.format(Locale.ROOT, "%.1f,%.1f,%.1f,%.1f", x, y, x + 20, y + 40);
		StringBuilder sb = new StringBuilder("<presentation>");
		sb.append("<object region=\"1\" id=\"1\" bounds=\"").append(box).append("\">")
				.append(String.format(Locale.ROOT, "<rect id=\"2\" bounds=\"%.1f,%.1f,%.1f,%.1f\"/></object>", x + 6, y + 2, x + 14, y + 12));
		sb.append("<tripwire region=\"2\" id=\"2\" bounds=\"50,10,50,90\">");
		if (x < 50 && x + 20 > 50)
			sb.append(String.format(Locale.ROOT, "<trigger direction=\"%s\"><target id=\"1\" intersect=\"50,%.1f\"/></trigger>", p < 1 ? "in" : "out", y + 20));
		sb.append("</tripwire>");
		double from = p < 1 ? 10 : 70;
		sb.append(String.format(Locale.ROOT, "<track object_id=\"1\" id=\"1\" bounds=\"%.1f,%.1f,%.1f,%.1f\"><polyline x=\"%.1f,%.1f\" y=\"%.1f,%.1f\"/></track>",
				Math.min(from, x), y, Math.max(from, x) + 20, y + 40, from + 10, x + 10, y + 20, y + 20));
		return sb.append("</presentation>").toString();
	}

	/** Puts a COM segment with the comment after the SOI and APP0 segments. */
	static byte[] withComment(byte[] jpeg, String comment) {
		byte[] c = comment.getBytes(StandardCharsets.UTF_8);
		int at = 2;
		if ((jpeg[2] & 0xFF) == 0xFF && (jpeg[3] & 0xFF) == 0xE0) at = 4 + (((jpeg[4] & 0xFF) << 8) | (jpeg[5] & 0xFF));
		byte[] r = new byte[jpeg.length + 4 + c.length];
		System.arraycopy(jpeg, 0, r, 0, at);
		r[at] = (byte) 0xFF;
		r[at + 1] = (byte) 0xFE;
		r[at + 2] = (byte) ((c.length + 2) >> 8);
		r[at + 3] = (byte) (c.length + 2);
		System.arraycopy(c, 0, r, at + 4, c.length);
		System.arraycopy(jpeg, at, r, at + 4 + c.length, jpeg.length - at);
		return r;
	}

	// ---------------------------------------------------------------- variables

	static String pair(long mask) {
		return (mask & 0xFFFFFFFFL) + " ," + (mask >>> 32);
	}

	long cameraMask() {
		return cameras >= 64 ? -1L : (1L << cameras) - 1;
	}

	String list(java.util.function.IntFunction<String> f, boolean quoted) {
		StringBuilder sb = new StringBuilder();
		for (int c = 1; c <= cameras; c++) {
			if (c > 1) sb.append(quoted ? "," : ", ");
			sb.append(quoted ? "\"" + f.apply(c) + "\"" : f.apply(c));
		}
		return sb.toString();
	}

	String variable(String name) {
		int[] hi = resolution("hi");
		switch (name.toLowerCase(Locale.ENGLISH)) {
			case "c_title[]": return list(this::title, true);
			case "camconfig[]": return list(c -> "hres=" + hi[0] + "&vres=" + hi[1] + "&ar=4:3", true);
			case "live_cam[]": return pair(cameraMask());
			case "sys_cams": return String.valueOf(cameras);
			case "va_horizontal_resolution[]": return list(c -> String.valueOf(hi[0]), false);
			case "va_vertical_resolution[]": return list(c -> String.valueOf(hi[1]), false);
			case "coax_telm_enable_mask[]": return pair(cameraMask());
			case "rs485_telm_enable_mask[]": return pair(0);
			case "telm_port": return String.valueOf(telmPort);
			case "utc_offset": return String.valueOf(utcOffsetMinutes);
			case "cip_video_proxy": return "0";
			case "has_rtc": return noRtc ? "0" : "1";
			case "current_julian": return String.valueOf(now() / 1000);
			case "aud_chans": return "1";
			case "aud_features": return "0";
			case "aud_record_fs": return "8000";
			case "aud_assoc_map": return list(c -> c == 1 ? "0" : "-1", false).replace(", ", " ,");
			case "ffwd_audio": return "0";
			case "relay_contacts[]": return pair(relays >= 64 ? -1L : (1L << relays) - 1);
			case "relay_close_mask":
			case "relay_close64": return pair(closedRelays);
			case "vmd_enable[]": return pair(cameraMask());
			case "vmd_channels": return String.valueOf(cameras);
			case "video_record_tasks": return "1";
			case "connections[]":
			case "layouts[]":
			case "commands[]": return decoderList(name.substring(0, name.length() - 2).toLowerCase(Locale.ENGLISH));
			default: return "Undefined";
		}
	}

	String variables(Request r) {
		if (r.get("varlist") != null && !noRtc) {
			StringBuilder sb = new StringBuilder();
			for (String n : r.get("varlist").split(",")) if (!n.isBlank()) sb.append(n.trim()).append('=').append(variable(n.trim())).append('\n');
			return sb.toString();
		}
		return variable(r.get("variable") == null ? "" : r.get("variable").trim()) + "\n";
	}

	/** test.var: a decoder stores each name[i]=value it is sent; the values are read back with variable=name[]. */
	String decoderSet(Request r) {
		for (Map.Entry<String, String> e : r.params.entrySet()) {
			decoderVars.put(e.getKey().toLowerCase(Locale.ENGLISH), e.getValue());
			log("DECODER " + e.getKey() + "=" + e.getValue());
		}
		return "OK\n";
	}

	String decoderList(String base) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; decoderVars.containsKey(base + "[" + i + "]"); i++) sb.append(i > 0 ? "," : "").append(decoderVars.get(base + "[" + i + "]"));
		return sb.length() == 0 ? "Undefined" : sb.toString();
	}

	String submit(Request r) {
		StringBuilder sb = new StringBuilder();
		String julian = r.get("current_julian");
		if (julian != null) {
			try {
				clockOffsetMs = Long.parseLong(julian.trim()) * 1000 - System.currentTimeMillis();
				sb.append("current_julian=").append(now() / 1000).append('\n');
				log("CLOCK set to " + julian);
			} catch (NumberFormatException e) {
				sb.append("current_julian invalid\n");
			}
		}
		return sb.length() == 0 ? "OK\n" : sb.toString();
	}

	String relay(Request r) {
		for (String key : new String[]{"relay_close", "relay_open"}) {
			String v = r.get(key);
			if (v == null) continue;
			int n = Integer.parseInt(v.trim());
			if (n >= 1 && n <= relays) {
				if (key.equals("relay_close")) closedRelays |= 1L << (n - 1);
				else closedRelays &= ~(1L << (n - 1));
			}
			log("RELAY " + key + " " + n + " -> closed mask " + Long.toHexString(closedRelays));
		}
		return "relay_close_mask=" + pair(closedRelays) + "\n";
	}

	// ---------------------------------------------------------------- events and activity

	/** Each camera's events fall every EVENT_PERIOD seconds, offset by camera. */
	long eventStartAtOrBefore(int cam, long s) {
		long phase = (cam * 7L) % EVENT_PERIOD;
		return Math.floorDiv(s - phase, EVENT_PERIOD) * EVENT_PERIOD + phase;
	}

	/** 0 alarm input, 1 motion, 2 text, 3 video loss. */
	static int eventKind(int cam, long start) {
		return (int) Math.floorMod(start / EVENT_PERIOD + cam, EVENT_KINDS.length);
	}

	String eventText(int cam, long start) {
		return EVENT_KINDS[eventKind(cam, start)] + " " + cam;
	}

	static long hexMask(String hex) {
		if (hex == null || hex.isEmpty()) return 0;
		try {
			return Long.parseUnsignedLong(hex.trim(), 16);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The search window [from, to] in seconds and the listing order: time= with range= (a negative
	 * range, or any range with a negative listlength, looks back); without range, a negative
	 * listlength lists back from time, else forward.
	 */
	long[] window(Request r) {
		long now = now() / 1000;
		long t = r.getLong("time", now);
		long listlength = r.getLong("listlength", 100);
		long range = r.get("range") != null ? (listlength < 0 ? -Math.abs(r.getLong("range", 0)) : r.getLong("range", 0))
				: (listlength < 0 ? -(t - recordingStart()) : now - t);
		long from = range >= 0 ? t : t + range, to = range >= 0 ? t + range : t;
		return new long[]{Math.max(from, recordingStart()), Math.min(to, now), range < 0 || listlength < 0 ? -1 : 1};
	}

	/** Orders the found [start, camera] pairs and keeps |listlength| of them (0: all). */
	static List<long[]> listed(List<long[]> found, long[] w, Request r) {
		found.sort((x, y) -> w[2] > 0 ? Long.compare(x[0], y[0]) : Long.compare(y[0], x[0]));
		int n = (int) Math.abs(r.getLong("listlength", 100));
		return n > 0 && found.size() > n ? found.subList(0, n) : found;
	}

	String events(Request r) {
		long[] w = window(r);
		long cammask = r.get("cammask") != null ? hexMask(r.get("cammask")) : cameraMask();
		long alm = hexMask(r.get("almmask")), vmd = hexMask(r.get("vmdmask")), txt = hexMask(r.get("textmask")),
				sys = hexMask(r.get("sysmask"));
		boolean typed = alm != 0 || vmd != 0 || sys != 0 || r.get("gpsmask") != null;
		String text = r.get("text");
		List<long[]> found = new ArrayList<>(); // start, camera
		for (int cam = 1; cam <= cameras; cam++) {
			if ((cammask & (1L << (cam - 1))) == 0 && !typed) continue;
			for (long st = eventStartAtOrBefore(cam, w[1]); st >= w[0]; st -= EVENT_PERIOD) {
				int kind = eventKind(cam, st);
				long bit = 1L << (cam - 1);
				boolean pass;
				if (typed) {
					pass = (kind == 0 && (alm & bit) != 0) || (kind == 1 && (vmd & bit) != 0) || (kind == 3 && (sys & bit) != 0)
							|| (kind == 2 && (txt & bit) != 0);
				} else {
					pass = true;
				}
				if (pass && text != null && !text.isEmpty())
					pass = eventText(cam, st).toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH));
				if (pass) found.add(new long[]{st, cam});
			}
		}
		found = listed(found, w, r);
		StringBuilder sb = new StringBuilder();
		int n = 1;
		for (long[] e : found) {
			int cam = (int) e[1];
			String alarm;
			try {
				alarm = URLEncoder.encode(eventText(cam, e[0]), "UTF-8");
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
			// indicator, camera, alarm, julian start, utc offset (s), file, exists, db index, duration, pre-alarm, archive
			sb.append(n).append(',').append(cam).append(',').append(alarm).append(',').append(e[0]).append(',')
					.append(utcOffsetMinutes * 60).append(',').append(partName(cam, e[0])).append(",exists,")
					.append(e[0] / EVENT_PERIOD).append(',').append(EVENT_DURATION).append(",0,0\n");
			n++;
		}
		return sb.toString();
	}

	String activity(Request r) {
		long[] w = window(r);
		// actmask=cam<N>,<hex words>,...,cam<M>,... : the cameras and regions searched
		Map<Integer, Long> regions = new LinkedHashMap<>();
		String act = r.get("actmask");
		if (act != null) {
			int cam = -1;
			for (String tok : act.split(",")) {
				tok = tok.trim();
				if (tok.startsWith("cam")) {
					cam = Integer.parseInt(tok.substring(3));
					regions.put(cam, 0L);
				} else if (cam > 0 && !tok.isEmpty()) {
					regions.put(cam, regions.get(cam) | (hexMask(tok) != 0 ? 1 : 0));
				}
			}
		} else {
			long cammask = r.get("cammask") != null ? hexMask(r.get("cammask")) : cameraMask();
			for (int c = 1; c <= cameras; c++) if ((cammask & (1L << (c - 1))) != 0) regions.put(c, 1L);
		}
		List<long[]> found = new ArrayList<>();
		for (Map.Entry<Integer, Long> e : regions.entrySet()) {
			int cam = e.getKey();
			if (cam < 1 || cam > cameras || e.getValue() == 0) continue;
			long phase = (cam * 11L) % ACTIVITY_PERIOD;
			for (long st = Math.floorDiv(w[1] - phase, ACTIVITY_PERIOD) * ACTIVITY_PERIOD + phase; st >= w[0]; st -= ACTIVITY_PERIOD)
				found.add(new long[]{st, cam});
		}
		found = listed(found, w, r);
		if (found.isEmpty()) return "0,0,No matching records,0,0\n";
		StringBuilder sb = new StringBuilder();
		int n = 1;
		for (long[] e : found)
			sb.append(n++).append(',').append(e[1]).append(",Activity ").append(e[1]).append(',').append(e[0]).append(',')
					.append(utcOffsetMinutes * 60).append('\n');
		return sb.toString();
	}

	// ---------------------------------------------------------------- recording parts and files

	/** One part per hour of recording; cameras share it. */
	static String partName(int cam, long s) {
		return "/video/part" + String.format("%05d", Math.floorDiv(s, 3600) % 100000) + "/" + Math.floorDiv(s, 3600) * 3600 + ".vid";
	}

	String vparts(Request r) {
		long now = now() / 1000;
		long from, to;
		if ("earliest_non_prot".equalsIgnoreCase(r.get("filter"))) {
			from = to = recordingStart();
		} else {
			long t = r.getLong("time", recordingStart());
			long range = r.getLong("range", now - t);
			from = Math.max(recordingStart(), Math.min(t, t + range));
			to = Math.min(now, Math.max(t, t + range));
		}
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (long h = Math.floorDiv(from, 3600); h <= Math.floorDiv(to, 3600); h++) {
			long start = Math.max(h * 3600, recordingStart()), end = Math.min(h * 3600 + 3599, now);
			if (end < start) continue;
			// pathstyle=long: position, 0, partition number, path, start, end, expiry, entries, camera mask;
			// otherwise: position, realm, partition name, start, end, expiry, entries, camera mask
			sb.append(n++).append(", 0, ");
			if ("long".equalsIgnoreCase(r.get("pathstyle"))) sb.append(h % 100000).append(", ").append(partName(1, h * 3600));
			else sb.append("part").append(String.format("%05d", h % 100000));
			sb.append(", ").append(start).append(", ").append(end).append(", 0, ").append((end - start) / FILE_PERIOD + 1).append(", ")
					.append(Long.toHexString(cameraMask())).append('\n');
		}
		return sb.toString();
	}

	/**
	 * A listed part (.vid) or its index (.IDX) as the recorder writes them (io/file/VIDFile reads them): a frame of
	 * every camera every FILE_PERIOD seconds of the hour. The .vid holds each frame as a 168-byte little-endian header
	 * (version 0xDECADE11, mode 2: a whole JFIF follows) and the JPEG; the .IDX a 12-byte little-endian record a frame:
	 * offset in the .vid, seconds, milliseconds, camera - 1, flags (1: alarm).
	 */
	void videoFile(Request r, OutputStream out) throws IOException {
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		int dot = name.indexOf('.');
		long hourStart;
		try {
			hourStart = Long.parseLong(name.substring(0, dot));
		} catch (RuntimeException e) {
			reply(out, "404 Not Found", "text/plain", "Not found: " + r.path + "\n", null);
			return;
		}
		ByteArrayOutputStream vid = new ByteArrayOutputStream();
		ByteArrayOutputStream idx = new ByteArrayOutputStream();
		int[] size = resolution("lo");
		for (long t = Math.max(hourStart, recordingStart()); t < hourStart + 3600 && t <= now() / 1000; t += FILE_PERIOD) {
			for (int cam = 1; cam <= cameras; cam++) {
				String alarm = activeAlarm(cam, t * 1000);
				idx.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(vid.size()).putInt((int) t).putShort((short) 0)
						.put((byte) (cam - 1)).put((byte) (alarm != null ? 1 : 0)).array());
				byte[] jpeg = frame(cam, t * 1000, size, "RECORDED", 0);
				ByteBuffer h = ByteBuffer.allocate(168).order(ByteOrder.LITTLE_ENDIAN);
				// version, mode, camera, format (JPEG 4:2:2), comment and image sizes, width, height, Q factor,
				// alarm history, v-seconds, seconds, milliseconds; title and alarm text (31 bytes, NUL-ended);
				// target pixels and lines (big-endian); locale (30 bytes); UTC offset (minutes)
				h.putInt(0xDECADE11).putInt(2).putInt(cam).putInt(0).putInt(0).putInt(jpeg.length).putInt(size[0]).putInt(size[1])
						.putInt(0).putInt(0).putInt(0).putInt((int) t).putInt(0);
				h.position(56).put(Arrays.copyOf(title(cam).getBytes(StandardCharsets.ISO_8859_1), 30));
				h.position(87).put(Arrays.copyOf((alarm == null ? "" : alarm).getBytes(StandardCharsets.ISO_8859_1), 30));
				h.position(122).order(ByteOrder.BIG_ENDIAN).putShort((short) size[0]).putShort((short) size[1]).order(ByteOrder.LITTLE_ENDIAN);
				h.position(130).put(Arrays.copyOf(site.getBytes(StandardCharsets.ISO_8859_1), 29));
				h.position(160).putInt(utcOffsetMinutes);
				vid.write(h.array());
				vid.write(jpeg);
			}
		}
		byte[] body = name.toLowerCase(Locale.ENGLISH).endsWith(".idx") ? idx.toByteArray() : vid.toByteArray();
		String head = "HTTP/1.0 200 OK\r\nServer: ADH-Web\r\nContent-type: application/octet-stream\r\nContent-length: " + body.length + "\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	// ---------------------------------------------------------------- SQLite camera database

	void sql(OutputStream out) throws IOException {
		File f = File.createTempFile("closediptv", ".sql");
		try {
			try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath())) {
				try (Statement st = db.createStatement()) {
					st.executeUpdate("create table devices (device_id integer, device_address text, device_zeroconf text)");
					st.executeUpdate("create table cameras (device_id integer, camera_device_id integer, camera_title text,"
							+ " camera_logical_chan integer, camera_camconfig text, camera_connstatus integer, camera_telemetry integer)");
				}
				int[] hi = resolution("hi");
				try (PreparedStatement dev = db.prepareStatement("insert into devices values (?, ?, ?)");
					 PreparedStatement cam = db.prepareStatement("insert into cameras values (?, ?, ?, ?, ?, ?, ?)")) {
					for (int c = 1; c <= cameras; c++) {
						dev.setInt(1, c);
						dev.setString(2, loopback.getHostAddress() + ":" + port);
						dev.setString(3, site + "-" + c);
						dev.executeUpdate();
						// the camera row itself
						cam.setInt(1, c);
						cam.setInt(2, -1);
						cam.setString(3, title(c));
						cam.setInt(4, c - 1);
						cam.setString(5, "hres=" + hi[0] + "||vres=" + hi[1] + "||ar=4:3");
						cam.setInt(6, denied.contains(c) ? 0 : 1);
						cam.setInt(7, 0);
						cam.executeUpdate();
						// the telemetry row attached to its device
						cam.setInt(1, c);
						cam.setInt(2, c);
						cam.setInt(7, 2);
						cam.executeUpdate();
					}
				}
			}
			byte[] body = Files.readAllBytes(f.toPath());
			String head = "HTTP/1.0 200 OK\r\nServer: ADH-Web\r\nContent-type: application/octet-stream\r\nContent-length: " + body.length + "\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
		} catch (java.sql.SQLException e) {
			reply(out, "404 Not Found", "text/plain", "No SQL database (" + e.getMessage() + ")\n", null);
		} finally {
			f.delete();
		}
	}

	/** A position as the device writes it in the comment: degrees:minutes:seconds and N/S or E/W, e.g. 53:19:57.97N. */
	static String dms(double v, char positive, char negative) {
		double a = Math.abs(v);
		int d = (int) a;
		int m = (int) ((a - d) * 60);
		double sec = (a - d - m / 60.0) * 3600;
		return String.format(Locale.ROOT, "%d:%02d:%05.2f%c", d, m, sec, v < 0 ? negative : positive);
	}
}
