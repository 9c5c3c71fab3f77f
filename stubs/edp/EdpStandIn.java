/*
 * Stand-in for the EDP (Event Distribution Point), the alarm server that the "Remote event list"
 * panel of MineRio ObserVer (uk.org.minerio.edp2.client) logs in to. The real server cannot be had
 * here. This program runs on loopback only and keeps its own state:
 *
 *   HTTP on 127.0.0.1:PORT (default 8080). The client POSTs "k=v&k=v" bodies to /edp<action> and
 *   gets <edp2Response><tag>text</tag>...</edp2Response> back, status 200 on success. Failures
 *   give status 400 with ERROR_NUMBER/ERROR_TEXT (codes of common.edp.maps.IErrorDefinitions).
 *     /edp/user/Login          username, password (base64, '=' sent as '~') -> userSessionId
 *     /edp/user/Logout         userSessionId
 *     /edp/management/Heartbeat  userSessionId -> heartbeatTime, alarmSessionId<n> of open sessions
 *     /edp/alarm/AddAlarm      userSessionId, alarmId, [alarmSessionId] -> alarmSessionId
 *     /edp/alarm/AcceptAlarms  userSessionId, arcId, alarmSessionId -> successCount
 *     /edp/alarm/CloseAlarm    userSessionId, reasonId, [alarmSessionId], [note]
 *     /edp/alarm/ClientActivity  the same parameters; records the operator's activity on the call
 *     /edp/cacheConfig.xml     the JBoss TreeCache configuration the client joins with
 *     /edp/standin/RaiseAlarm  (stand-in only) arcId, camera, [text] -> alarmId
 *     /edp/standin/CloseByOther (stand-in only) alarmSessionId, [reasonId], [note (base64)]: another
 *                              operator (user "standin", logged in as user session "standin") closes that call
 *
 *   A JBoss TreeCache (REPL_SYNC, jgroups TCP + TCPPING bound to 127.0.0.1, ports 7800-7820, no
 *   multicast or broadcast) holding the tables the client reads: /alarm, /alarmSession,
 *   /alarmAction, /alarmNote, /alarmSource, /alarmTrigger, /reason, /priority, /status, /action,
 *   /user, /userSession, /cacheMembers. Each side looks for the other on 127.0.0.1:7800-7820, so a port
 *   taken by another program there is passed over; the client joins as a further member.
 *
 *   Console (stdin): "raise [arcId] [camera] [text]" raises a new alarm for a camera of the
 *   video-server stand-in (stubs/videoserver), "close <alarmSessionId> [reasonId] [note]" closes a call
 *   as another operator, "list" prints the alarms and sessions, "quit" stops.
 *
 * Start, with the project's classes and dependencies on -cp (jboss-cache, jgroups, jta, ...):
 *   java -cp CLASSPATH stubs/edp/EdpStandIn.java [HTTP_PORT [VIDEO_PORT [CAMERAS]]]
 * The client joins only when run with -Dserialization.jboss=false -Dbind.address=127.0.0.1.
 * Options (-D): edp.users=operator:secret,second:secret2 (the accounts), edp.arcId=VideoServer (the
 *   site id alarms carry by default; it is the video-server stand-in's vs.site).
 * Prints "EDP LISTENING <port>" once it answers.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jboss.cache.Fqn;
import org.jboss.cache.PropertyConfigurator;
import org.jboss.cache.TreeCache;

public class EdpStandIn {

	static final String NO_SESSION = "-=- No Alarm Session -=-";
	static final int STATUS_OPEN = 1, STATUS_CLOSED = 2;
	static final int ACTION_ACCEPTED = 1, ACTION_CLOSED = 2, ACTION_ACTIVITY = 3;
	/** The stand-in's own operator, its user name and user session id, who closes calls as another. */
	static final String OTHER = "standin";

	final int httpPort, videoPort, cameras;
	final String defaultArcId;
	final TreeCache cache;
	HttpServer http;
	int nextAlarmId = 1, nextSession = 1, nextAction = 1, nextNote = 1;

	/** The cluster configuration served to the client and used by this stand-in itself. */
	static String cacheConfig() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<server>\n"
			+ " <mbean code=\"org.jboss.cache.TreeCache\" name=\"jboss.cache:service=TreeCache\">\n"
			+ "  <attribute name=\"IsolationLevel\">REPEATABLE_READ</attribute>\n"
			+ "  <attribute name=\"CacheMode\">REPL_SYNC</attribute>\n"
			+ "  <attribute name=\"ClusterName\">MineRioEdpStandIn</attribute>\n"
			+ "  <attribute name=\"FetchInMemoryState\">true</attribute>\n"
			+ "  <attribute name=\"InitialStateRetrievalTimeout\">20000</attribute>\n"
			+ "  <attribute name=\"SyncReplTimeout\">20000</attribute>\n"
			+ "  <attribute name=\"LockAcquisitionTimeout\">15000</attribute>\n"
			+ "  <attribute name=\"ClusterConfig\">\n"
			+ "   <config>\n"
			+ "    <TCP bind_addr=\"127.0.0.1\" start_port=\"7800\" end_port=\"7820\" loopback=\"true\""
			+ " use_incoming_packet_handler=\"true\" sock_conn_timeout=\"1000\" skip_suspected_members=\"true\""
			+ " up_thread=\"false\" down_thread=\"false\"/>\n"
			+ "    <TCPPING initial_hosts=\"127.0.0.1[7800]\" port_range=\"20\" timeout=\"10000\""
			+ " num_initial_members=\"2\" up_thread=\"false\" down_thread=\"false\"/>\n"
			+ "    <MERGE2 min_interval=\"5000\" max_interval=\"10000\"/>\n"
			+ "    <FD timeout=\"10000\" max_tries=\"5\" shun=\"true\"/>\n"
			+ "    <VERIFY_SUSPECT timeout=\"1500\" up_thread=\"false\" down_thread=\"false\"/>\n"
			+ "    <pbcast.NAKACK use_mcast_xmit=\"false\" gc_lag=\"100\" retransmit_timeout=\"600,1200,2400,4800\""
			+ " up_thread=\"false\" down_thread=\"false\"/>\n"
			+ "    <pbcast.STABLE stability_delay=\"1000\" desired_avg_gossip=\"20000\" max_bytes=\"0\""
			+ " up_thread=\"false\" down_thread=\"false\"/>\n"
			+ "    <pbcast.GMS print_local_addr=\"true\" join_timeout=\"10000\" join_retry_timeout=\"2000\""
			+ " shun=\"true\" up_thread=\"false\" down_thread=\"false\"/>\n"
			+ "    <pbcast.STATE_TRANSFER up_thread=\"false\" down_thread=\"false\"/>\n"
			+ "   </config>\n"
			+ "  </attribute>\n"
			+ " </mbean>\n"
			+ "</server>\n";
	}

	EdpStandIn(int httpPort, int videoPort, int cameras, String arcId, String users) throws Exception {
		this.httpPort = httpPort;
		this.videoPort = videoPort;
		this.cameras = cameras;
		this.defaultArcId = arcId;
		// jgroups reads bind.address before its own bind_addr, so keep it on loopback.
		System.setProperty("bind.address", "127.0.0.1");
		// Plain Java serialization of the replicated values (JBoss Serialization is not on Maven
		// Central); the client must run with the same -Dserialization.jboss=false.
		System.setProperty("serialization.jboss", "false");
		System.setProperty("jgroups.tcpping.initial_hosts", "127.0.0.1[7800]");
		cache = new TreeCache();
		new PropertyConfigurator().configure(cache,
			new ByteArrayInputStream(cacheConfig().getBytes(StandardCharsets.UTF_8)));
		cache.startService();
		seed(users);
	}

	static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	void put(String table, Object id, Map<String, Object> row) throws Exception {
		cache.put(Fqn.fromString("/" + table + "/" + id), row);
	}

	Object get(String table, Object id, String field) throws Exception {
		return cache.get(Fqn.fromString("/" + table + "/" + id), field);
	}

	Set<Object> ids(String table) throws Exception {
		Set<Object> names = cache.getChildrenNames(Fqn.fromString("/" + table));
		return names == null ? new java.util.HashSet<Object>() : names;
	}

	/** The fixed reference data and the accounts. */
	void seed(String users) throws Exception {
		put("alarmSource", 1, row("alarmSourceId", 1, "ipAddress", "127.0.0.1", "port", videoPort,
			"description", "Video-server stand-in"));
		put("alarmTrigger", 1, row("alarmTriggerId", 1, "description", "Detector activated",
			"eventKey", "ACTIVATING-DETECTOR", "order", 1, "eventValue", ""));
		put("alarmTrigger", 6, row("alarmTriggerId", 6, "description", "Patrol",
			"eventKey", "USER-GENERATED", "order", 6, "eventValue", "Patrol"));
		put("priority", 1, row("priorityId", 1, "description", "High", "order", 1));
		put("priority", 2, row("priorityId", 2, "description", "Normal", "order", 2));
		put("status", STATUS_OPEN, row("statusId", STATUS_OPEN, "description", "Open", "order", 1));
		put("status", STATUS_CLOSED, row("statusId", STATUS_CLOSED, "description", "Closed", "order", 2));
		put("action", ACTION_ACCEPTED, row("actionId", ACTION_ACCEPTED, "description", "Accepted"));
		put("action", ACTION_CLOSED, row("actionId", ACTION_CLOSED, "description", "Closed"));
		put("action", ACTION_ACTIVITY, row("actionId", ACTION_ACTIVITY, "description", "Client activity"));
		put("reason", 1, row("reasonId", 1, "tla", "FAL", "description", "False alarm"));
		put("reason", 2, row("reasonId", 2, "tla", "GEN", "description", "Genuine alarm"));
		put("reason", 3, row("reasonId", 3, "tla", "TST", "description", "Test"));
		int userId = 1;
		for (String account : (users + "," + OTHER + ":" + java.util.UUID.randomUUID()).split(",")) {
			String[] up = account.split(":", 2);
			put("user", userId, row("userId", userId, "username", up[0], "password", up[1], "title", "",
				"firstName", up[0], "lastName", "", "mobileNumber", "", "phoneNumber", "", "faxNumber", "",
				"emailAddress", "", "address", "", "billingRate", 0f, "loginEnabled", 1));
			userId++;
		}
		userSession(OTHER, userId - 1);
		put("cacheMembers", cache.getLocalAddress().toString(), row("address", cache.getLocalAddress().toString()));
	}

	// == HTTP ========================================================================================

	static final class EdpError extends Exception {
		final int number;
		EdpError(int number, String text) { super(text); this.number = number; }
	}

	static Map<String, String> parseBody(String body) {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return m;
	}

	/** MineRioBase64.urlEncodeBase64 in reverse: '~' back to '=', then base64. */
	static String unbase64(String s) {
		return s == null ? null
			: new String(Base64.getDecoder().decode(s.replace('~', '=')), StandardCharsets.UTF_8);
	}

	static String xml(Map<String, String> values) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<edp2Response>");
		for (Map.Entry<String, String> e : values.entrySet()) {
			sb.append('<').append(e.getKey()).append('>')
				.append(e.getValue().replace("&", "&amp;").replace("<", "&lt;"))
				.append("</").append(e.getKey()).append('>');
		}
		return sb.append("</edp2Response>\n").toString();
	}

	void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpPort), 0);
		http.createContext("/edp", this::handle);
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.start();
		System.out.println("EDP LISTENING " + http.getAddress().getPort());
	}

	void stop() {
		if (http != null) {
			http.stop(0);
			((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
		}
		cache.stopService();
		cache.destroyService();
	}

	void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath().substring("/edp".length());
			if (path.equals("/cacheConfig.xml")) {
				reply(ex, 200, "text/xml", cacheConfig());
				return;
			}
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				bo.write(buf, 0, n);
			}
			Map<String, String> p = parseBody(bo.toString("UTF-8"));
			if (ex.getRequestURI().getQuery() != null) {
				p.putAll(parseBody(ex.getRequestURI().getQuery()));
			}
			Map<String, String> out = new LinkedHashMap<String, String>();
			try {
				synchronized (this) {
					dispatch(path, p, out);
				}
				System.out.println("EDP " + path + " " + p + " -> " + out);
				reply(ex, 200, "text/xml", xml(out));
			} catch (EdpError e) {
				System.out.println("EDP " + path + " " + p + " -> ERROR " + e.number + " " + e.getMessage());
				out.clear();
				out.put("ERROR_NUMBER", Integer.toString(e.number));
				out.put("ERROR_TEXT", e.getMessage());
				reply(ex, e.number == -3 ? 404 : 400, "text/xml", xml(out));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try { reply(ex, 500, "text/plain", String.valueOf(e)); } catch (Exception ignored) { }
		}
	}

	static void reply(HttpExchange ex, int status, String type, String body) throws Exception {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	void dispatch(String path, Map<String, String> p, Map<String, String> out) throws Exception {
		switch (path) {
			case "/user/Login": login(p, out); break;
			case "/user/Logout": logout(p); break;
			case "/management/Heartbeat": heartbeat(p, out); break;
			case "/alarm/AddAlarm": addAlarm(p, out); break;
			case "/alarm/AcceptAlarms": acceptAlarms(p, out); break;
			case "/alarm/CloseAlarm": closeAlarm(p); break;
			case "/alarm/ClientActivity": activity(p); break;
			case "/standin/RaiseAlarm":
				out.put("alarmId", Integer.toString(raiseAlarm(p.getOrDefault("arcId", defaultArcId),
					Integer.parseInt(p.getOrDefault("camera", "1")), unbase64(p.get("text")))));
				break;
			case "/standin/CloseByOther":
				closeSession(p.get("alarmSessionId"), Integer.parseInt(p.getOrDefault("reasonId", "1")),
					unbase64(p.get("note")), OTHER, ACTION_CLOSED);
				break;
			default: throw new EdpError(-3, "Invalid servlet action " + path);
		}
	}

	// == Actions =====================================================================================

	void login(Map<String, String> p, Map<String, String> out) throws Exception {
		String username = unbase64(p.get("username"));
		String password = unbase64(p.get("password"));
		if (username == null || password == null) {
			throw new EdpError(-1, "Missing information");
		}
		for (Object id : ids("user")) {
			if (username.equals(get("user", id, "username"))) {
				if (!password.equals(get("user", id, "password"))) {
					break;
				}
				String userSessionId = "US" + System.currentTimeMillis() + "-" + nextSession++;
				userSession(userSessionId, id instanceof Integer ? id : Integer.valueOf(id.toString()));
				out.put("userSessionId", userSessionId);
				return;
			}
		}
		throw new EdpError(-1001, "Incorrect username or password");
	}

	/** A logged-in user session of the user. */
	void userSession(String userSessionId, Object userId) throws Exception {
		long now = System.currentTimeMillis();
		put("userSession", userSessionId, row("userSessionId", userSessionId, "userId", userId, "alarmSourceId", 0,
			"loginTime", now, "lastHeartbeatTime", now, "lastUserInteraction", now, "logoutTime", 0L));
	}

	/** The user session, which must exist and not be logged out. */
	String session(Map<String, String> p) throws Exception {
		String us = p.get("userSessionId");
		if (us == null || us.isEmpty()) {
			throw new EdpError(-4001, "User session not supplied");
		}
		Object logout = get("userSession", us, "logoutTime");
		if (logout == null) {
			throw new EdpError(-4, "Permission denied: unknown user session");
		}
		if ((Long) logout != 0L) {
			throw new EdpError(-4006, "User session closed");
		}
		return us;
	}

	void logout(Map<String, String> p) throws Exception {
		String us = session(p);
		cache.put(Fqn.fromString("/userSession/" + us), "logoutTime", System.currentTimeMillis());
	}

	void heartbeat(Map<String, String> p, Map<String, String> out) throws Exception {
		String us = session(p);
		long now = System.currentTimeMillis();
		cache.put(Fqn.fromString("/userSession/" + us), "lastHeartbeatTime", now);
		out.put("heartbeatTime", Long.toString(now));
		int n = 0;
		for (Object id : ids("alarmSession")) {
			if (us.equals(get("alarmSession", id, "userSessionId"))
				&& Integer.valueOf(STATUS_OPEN).equals(get("alarmSession", id, "statusId"))) {
				out.put("alarmSessionId" + (n++ == 0 ? "" : Integer.toString(n)), id.toString());
			}
		}
	}

	boolean isOpen(String alarmSessionId) throws Exception {
		return alarmSessionId != null && Integer.valueOf(STATUS_OPEN).equals(get("alarmSession", alarmSessionId, "statusId"));
	}

	void action(int actionId, String alarmSessionId, String us, int alarmId, int noteId, int reasonId) throws Exception {
		int id = nextAction++;
		put("alarmAction", id, row("alarmActionId", id, "actionId", actionId, "alarmSessionId", alarmSessionId,
			"time", System.currentTimeMillis(), "userSessionId", us, "alarmId", alarmId, "noteId", noteId,
			"reasonId", reasonId));
	}

	/** Puts the alarm in the caller's open session, opening one when none is given. */
	String attach(String us, int alarmId, String alarmSessionId) throws Exception {
		Object current = get("alarm", alarmId, "alarmSessionId");
		if (current == null) {
			throw new EdpError(-4002, "Unknown alarm " + alarmId);
		}
		if (!NO_SESSION.equals(current) && isOpen((String) current)) {
			throw new EdpError(-4003, "Alarm " + alarmId + " is already in session " + current);
		}
		if (alarmSessionId == null || alarmSessionId.isEmpty()) {
			alarmSessionId = "AS" + System.currentTimeMillis() + "-" + nextSession++;
			put("alarmSession", alarmSessionId, row("alarmSessionId", alarmSessionId, "statusId", STATUS_OPEN,
				"userSessionId", us, "createTime", System.currentTimeMillis(), "reasonId", 0, "closeTime", 0L,
				"totalTime", 0L, "alarmNoteId", 0));
		} else if (!isOpen(alarmSessionId)) {
			throw new EdpError(-4004, "Alarm session " + alarmSessionId + " is closed or unknown");
		} else if (!us.equals(get("alarmSession", alarmSessionId, "userSessionId"))) {
			throw new EdpError(-4, "Permission denied: alarm session of another user");
		}
		cache.put(Fqn.fromString("/alarm/" + alarmId), "alarmSessionId", alarmSessionId);
		action(ACTION_ACCEPTED, alarmSessionId, us, alarmId, 0, 0);
		return alarmSessionId;
	}

	void addAlarm(Map<String, String> p, Map<String, String> out) throws Exception {
		String us = session(p);
		String alarmId = p.get("alarmId");
		if (alarmId == null) {
			throw new EdpError(-4002, "Alarm id not supplied");
		}
		out.put("alarmSessionId", attach(us, Integer.parseInt(alarmId), p.get("alarmSessionId")));
	}

	void acceptAlarms(Map<String, String> p, Map<String, String> out) throws Exception {
		String us = session(p);
		String arcId = p.get("arcId");
		String as = p.get("alarmSessionId");
		if (!isOpen(as)) {
			throw new EdpError(-4003, "Invalid alarm session " + as);
		}
		int count = 0;
		for (Object id : ids("alarm")) {
			if (arcId != null && arcId.equals(get("alarm", id, "arcId")) && NO_SESSION.equals(get("alarm", id, "alarmSessionId"))) {
				attach(us, Integer.parseInt(id.toString()), as);
				count++;
			}
		}
		out.put("successCount", Integer.toString(count));
	}

	/** Records what the operator did with a call (sent after closing it); the call keeps its state. */
	void activity(Map<String, String> p) throws Exception {
		String us = session(p);
		String reason = p.get("reasonId");
		if (reason == null || reason.isEmpty()) {
			throw new EdpError(-4009, "No reason id supplied");
		}
		String as = p.get("alarmSessionId");
		if (as == null || get("alarmSession", as, "statusId") == null) {
			throw new EdpError(-4003, "Invalid alarm session " + as);
		}
		action(ACTION_ACTIVITY, as, us, 0, note(unbase64(p.get("note"))), Integer.parseInt(reason));
	}

	/** Stores a note, if there is one; its id, or 0. */
	int note(String note) throws Exception {
		int noteId = 0;
		if (note != null && !note.isEmpty()) {
			noteId = nextNote++;
			put("alarmNote", noteId, row("alarmNoteId", noteId, "note", note));
		}
		return noteId;
	}

	void closeAlarm(Map<String, String> p) throws Exception {
		String us = session(p);
		String reason = p.get("reasonId");
		if (reason == null || reason.isEmpty()) {
			throw new EdpError(-4009, "No reason id supplied");
		}
		String as = p.get("alarmSessionId");
		if (as == null) {
			for (Object id : ids("alarmSession")) {
				if (us.equals(get("alarmSession", id, "userSessionId")) && isOpen(id.toString())) {
					as = id.toString();
				}
			}
		}
		closeSession(as, Integer.parseInt(reason), unbase64(p.get("note")), us, ACTION_CLOSED);
	}

	/** Closes the session and its alarms (they leave /alarm), recording the note and the action. */
	void closeSession(String as, int reasonId, String note, String us, int actionId) throws Exception {
		if (!isOpen(as)) {
			throw new EdpError(-4004, "Alarm session " + as + " is closed or unknown");
		}
		int noteId = note(note);
		long now = System.currentTimeMillis();
		Fqn s = Fqn.fromString("/alarmSession/" + as);
		Map<String, Object> update = row("statusId", STATUS_CLOSED, "reasonId", reasonId, "closeTime", now,
			"totalTime", now - (Long) cache.get(s, "createTime"), "alarmNoteId", noteId);
		cache.put(s, update);
		int lastAlarm = 0;
		for (Object id : ids("alarm")) {
			if (as.equals(get("alarm", id, "alarmSessionId"))) {
				lastAlarm = Integer.parseInt(id.toString());
				cache.remove(Fqn.fromString("/alarm/" + id));
			}
		}
		action(actionId, as, us, lastAlarm, noteId, reasonId);
	}

	/** A new, not yet accepted alarm from camera of the video-server stand-in. */
	synchronized int raiseAlarm(String arcId, int camera, String text) throws Exception {
		int id = nextAlarmId++;
		long now = System.currentTimeMillis();
		String raw = "SITE-ID: " + arcId + "\nACTIVATING-DETECTOR: " + camera + "\nRESPONSE-IMAGES: " + camera
			+ "\nLOCAL-IP: 127.0.0.1:" + videoPort + "\nALARM-TEXT: " + (text == null ? "Detector " + camera : text) + "\n";
		put("alarm", id, row("alarmId", id, "alarmTriggerId", 1, "alarmSourceId", 1, "priorityId", 1,
			"alarmSessionId", NO_SESSION, "timeRaised", now, "arrivalTime", now, "channelNumber", camera,
			"detectorNumber", camera, "activatingPreset", 0, "raw", raw, "arcId", arcId, "raisedBy", "standin"));
		System.out.println("EDP RAISED alarm " + id + " site " + arcId + " camera " + camera);
		return id;
	}

	void list() throws Exception {
		for (Object id : ids("alarm")) {
			System.out.println("alarm " + id + " site " + get("alarm", id, "arcId") + " camera "
				+ get("alarm", id, "channelNumber") + " session " + get("alarm", id, "alarmSessionId"));
		}
		for (Object id : ids("alarmSession")) {
			System.out.println("session " + id + " user " + get("alarmSession", id, "userSessionId")
				+ " status " + get("alarmSession", id, "statusId"));
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int video = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
		int cams = args.length > 2 ? Integer.parseInt(args[2]) : 4;
		EdpStandIn edp = new EdpStandIn(port, video, cams, System.getProperty("edp.arcId", "VideoServer"),
			System.getProperty("edp.users", "operator:secret,second:secret2"));
		edp.start();
		Runtime.getRuntime().addShutdownHook(new Thread(edp::stop));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		boolean quit = false;
		for (String line; !quit && (line = in.readLine()) != null; ) {
			String[] w = line.trim().split("\\s+", 4);
			try {
				if (w[0].equals("raise")) {
					edp.raiseAlarm(w.length > 1 ? w[1] : edp.defaultArcId,
						w.length > 2 ? Integer.parseInt(w[2]) : 1 + (edp.nextAlarmId - 1) % cams, w.length > 3 ? w[3] : null);
				} else if (w[0].equals("close") && w.length > 1) {
					synchronized (edp) {
						edp.closeSession(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1, w.length > 3 ? w[3] : null, OTHER, ACTION_CLOSED);
					}
				} else if (w[0].equals("list")) {
					edp.list();
				} else if (w[0].equals("quit")) {
					quit = true;
				} else if (!w[0].isEmpty()) {
					System.out.println("commands: raise [arcId] [camera] [text] | close <alarmSessionId> [reasonId] [note] | list | quit");
				}
			} catch (Exception e) {
				System.out.println("ERROR " + e.getMessage());
			}
		}
		// At the end of stdin (started in the background) keep serving until killed.
		if (!quit) {
			Thread.currentThread().join();
		}
		System.exit(0);
	}
}
