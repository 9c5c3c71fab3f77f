package uk.org.minerio.edp2.client;

import fj.data.Option;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;
import org.jboss.cache.Fqn;

import uk.org.minerio.common.edp.db.cache.Alarm;
import uk.org.minerio.common.edp.db.cache.AlarmAction;
import uk.org.minerio.common.edp.db.cache.AlarmSession;
import uk.org.minerio.common.edp.db.cache.AlarmSource;
import uk.org.minerio.common.edp.db.cache.CacheManager;
import uk.org.minerio.common.edp.db.cache.CachedDBTable;
import uk.org.minerio.common.edp.db.cache.CachedDBTableListener;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.ImageSources;
import uk.org.minerio.control.Layout;
import uk.org.minerio.control.MineRioControl;
import uk.org.minerio.control.Property;
import uk.org.minerio.control.PropertyFirer;
import uk.org.minerio.control.PropertyFirers;
import uk.org.minerio.control.Sequencer;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.MineRioDevice;
import uk.org.minerio.util.MineRioBase64;
import uk.org.minerio.watch.Watch;

public class EventDistributionPoint implements MineRioControl {
	
	public static final Property<String> loggedIn =
			new Property<String>("EventDistributionPoint.loggedIn", String.class);
	
	public static final Property<String> recordOn =
			new Property<String>("EventDistributionPoint.recordOn", String.class);
	
	public final Watch<String> alarmSessionId = new Watch<String>();
	
	public static final Property<Integer> logoutOnClose =
			new Property<Integer>("EDP_LOGOUT_ON_CLOSE", Integer.class);
	
	/* Response map key holding the HTTP response code of an EDP request. */
	public static final String HTTP_RESPONSE_CODE = "CONNECTION_HTTP_RESPONSE_CODE";
	
	/* Flag set to 'true' when an exception is thrown attempting to establish comms to an EDP instance */
	public static final String HTTP_EDP_COMMS_ERROR = "HTTP_EDP_COMMS_ERROR";
	
	public static final String ERROR_REQUEST_MAP_NULL = "Request map is null";
	public static final String ERROR_REQUEST_MAP_NO_ACTION = "Request map contains no servlet action";
	
	public static final boolean ACCEPT_ALL_SUITABLE_ALARMS = true;
	
	/** A key to be used to retrieve the servlet action from this (self made) request parameters. */
	private static final String EDP_REQUEST_SERVLET_ACTION = "EDP_REQUEST_SERVELT_ACTION";
	private static final String EDP_PATH = "/edp";
	
	/* Default settings for a user. */
	/** @see #updateUser(String, String, String, String) */
	private static final String DEFAULT_TITLE = "Mr";
	private static final String DEFAULT_MOBILE = "00000000";
	private static final String DEFAULT_PHONE = "00000000";
	private static final String DEFAULT_FAX = "00000000";
	private static final String DEFAULT_EMAIL = "xxx@yyy.com";
	private static final String DEFAULT_BILLING_RATE = "20";
	private static final String DEFAULT_ADDRESS = "100 The Street";
	
	/** The IP address and port number of the Event Distribution Point to connect to */
	private String _address;
	
	/** This client's data cache. */
	private CacheManager _cacheManager;
	
	/** A unique, string reference from the EDP. */
	private String _alarmSessionId;
	
	/** The last replaced alarm session id, which is not taken up again. */
	private String _previousSessionId = "helloMum";
	
	/** A unique, string reference from the EDP. */
	private String _userSessionId;
	
	/** Used to denote whether or not the client is currently recording an alarm log. */
	private boolean _isRecording = false;
	
	/* Lazily created handler for new alarm rows. */
	private NewAlarmHandler _newAlarmHandler;
	
	/** To perform and initiate viewer actions with. */
	private ControlSet _controlSet;
	
	/** Handles alarm action rows being added in local data cache. */
	private AlarmActionListener _alarmActionListener;
	
	/** Propagate property changes to listeners */
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	
	private final PropertyFirer firer = PropertyFirers.getInstance(pcs);
	
	
	/** At the point of true, the client does not accept any alarms. */
	private boolean _userBusy = false;
	
	/** Whether the client is currently closing alarms. */
	private boolean _closingAlarms = false;
	
	private final boolean _edpCommsErrorFlag = false;
	
	private Settings settings;
	
	private Logger _log;
	
	private HashSet<String> _validArcIdSet;
	
	private volatile DisconnectListener _disconnectListener;
	
	/** Set up methods used to tell listeners of changes to alarm sessions */
	private SessionListener _sessionListener = null;
	
	private ExecutorService _executor;
	
	private final AlarmSessionListener _alarmSessionListener = new AlarmSessionListener();
	
	private Semaphore _semaphore = null;
	
	/** The run-able to perform to clean up after processing an alarm. */
	private Runnable clean = LegacyAcceptanceStrategy.doNothing;
	
	
	public EventDistributionPoint(Settings edpSettings) {
		_log = Logger.getLogger(EventDistributionPoint.class);
		setEdpSettings(edpSettings);
	}
	
	/**
	 * Processes the result sets from edp requests to see if they
	 * have raised any errors. If so, we can give the user a more
	 * specific error text.
	 * 
	 * @param edpResponseMap The result set from an edp server call.
	 * @return The error text from the edp response, or null if it had none.
	 */
	public static String getErrorText(HashMap<String, String> edpResponseMap) {
		String retStr = null;
		if (edpResponseMap != null) {
			// A null map gives null.
			retStr = edpResponseMap.get("ERROR_TEXT");
		}
		return retStr;
	}
	
	/**
	 * Only assumes 1 listener at a time.
	 * @param listener The listener to notify of alarm session changes.
	 */
	public void addSessionListener(SessionListener listener) {
		_sessionListener = listener;
	}
	
	/**
	 * Get the session listener.
	 * 
	 * @return The listener used for new alarm sessions.
	 */
	public SessionListener getSessionListener() {
		return _sessionListener;
	}
	
	/**
	 * Notifies the session listener that an alarm has been accepted.
	 * 
	 * @param alarm The alarm that has been accepted.
	 */
	protected void fireNewSessionEvent(Alarm alarm) {
		if (_sessionListener != null) {
			_sessionListener.notifyNewAlarmSession(alarm);
		}
	}
	
	/**
	 * Checks an edp response map for the http response code
	 * sent for that request.
	 * 
	 * @param edpResponseMap The response map.
	 * @return true if the request was successful, false otherwise.
	 */
	public static boolean wasRequestSuccesful(HashMap<String,String> edpResponseMap) {
		// A null map, a missing code or a non-numeric code all count as failure. Only exactly 200
		// is success.
		int responseCode = Integer.MIN_VALUE;
		if (edpResponseMap != null) {
			String conValStr = edpResponseMap.get(HTTP_RESPONSE_CODE);
			if (conValStr != null) {
				try {
					responseCode = Integer.parseInt(conValStr);
				} catch (NumberFormatException nfe) {}
			}
		}
		return responseCode == HttpURLConnection.HTTP_OK;
	}
	
	/**
	 * Lazily instantiates the set of the arc ids that have been
	 * accepted in an alarm session; it is cleared between alarm sessions.
	 * This will be used to test if this user can accept other
	 * call from same sites in the middle of a call.
	 */
	private HashSet<String> getValidArcIdSet() {
		if (_validArcIdSet == null) {
			_validArcIdSet = new HashSet<String>();
		}
		return _validArcIdSet;
	}
	
	/**
	 * Adds an arc id to the valid arc id list. 
	 * This will be used to test if this user can accept other
	 * call from same sites in the middle of a call.
	 * 
	 * @param arcId The arc id to be considered valid.
	 */
	public synchronized void addValidArcId(String arcId) {
		// Null and empty arc ids are ignored.
		if (arcId != null && !arcId.isEmpty()) {
			getValidArcIdSet().add(arcId);
		}
	}
	
	/**
	 * Determines if an alarm being offered has the same arc id as an alarm previously
	 * offered in this call session does.
	 * 
	 * @param arcId The arc id to be checked.
	 * @return true if the same arc id as a previous alarm was offered, false otherwise.
	 */
	public boolean isValidArcId(String arcId) {
		//If there aren't any arc ids yet, then any old arc id will do.
		return getValidArcIdSet().isEmpty() ||
				getValidArcIdSet().contains(arcId);
	}
	
	/**
	 * Gets a set of the arc ids that have been accepted in a alarm session.
	 * 
	 * @return An array of String arc ids accepted in the current session.
	 */
	public synchronized String[] getValidArcIds() {
		// The array is sized to the set, so toArray fills it in place. An empty set gives a
		// zero-length array.
		String[] validArcIds = new String[getValidArcIdSet().size()];
		validArcIds = getValidArcIdSet().toArray(validArcIds);
		return validArcIds;
	}
	
	/**
	 * Clear the arc ids set.
	 */
	public void clearValidArcIds() {
		getValidArcIdSet().clear();
	}
	
	/**
	 * Lazily instantiates the disconnect listener.
	 */
	private DisconnectListener getDisconnectListener() {
		// Double-checked creation; the field is volatile, so other threads see a fully built
		// listener.
		if (_disconnectListener == null) {
			synchronized(this){
				if (_disconnectListener == null){
					_disconnectListener = new DisconnectListener();
				}
			}
		}
		
		return _disconnectListener;
	}
	
	/* EDP interface. */
	/**
	 * Logs in to the EDP and, if requested, connects to its data cache
	 * and tries to accept the oldest alarm.
	 * 
	 * @param username Username for edp server login.
	 * @param password Password for edp server login.
	 * @param acceptAlarms Used to set *-log-in-only mode or full log in and alarm acceptance.
	 * @return A map of responses from the edp.
	 */
	public HashMap<String,String> login(String username, String password, boolean acceptAlarms) {
		HashMap<String,String> edpResponseMap = null;
		// A null username or password returns null without contacting the EDP.
		if (username != null && password != null) {
			edpResponseMap = edpLogin(username, password);
			if (wasRequestSuccesful(edpResponseMap)) {
				setUserSessionId(edpResponseMap.get("userSessionId"));
				//Not just logging in
				if (acceptAlarms) {
					//Format url
					String urlOfCacheConfig = "http://" + _address + EDP_PATH + "/cacheConfig.xml";
					// Get the address without the port and append the jboss cluster port [7800].
					System.setProperty("jgroups.tcpping.initial_hosts",_address.split(":")[0]+"[7800]");
					try {
						//Lets us access the data cached by the edp
						setCacheManager(CacheManager.getCacheManagerFromURL(urlOfCacheConfig));
						} catch (Exception e) {
							_log.error("Error setting EDP cache manager", e);
						}
					AcceptAlarm eaa = new AcceptAlarm(this);
			        // Type 2 queues an accept of the oldest alarm on the executor. The call
			        // returns before any alarm is accepted.
			        eaa.setAcceptType(2);
			        performAcceptAttempt(eaa);
					// Once the viewer drops its host, the listener queues a further oldest-alarm
					// accept whenever no session is open.
					if (_controlSet != null) {
						_controlSet.addPropertyChangeListener(getDisconnectListener());
					}
				}
			}
		}
		return edpResponseMap;
	}
	
	public void raiseLogoutRequest(){
		// Fired as a change from 0 to 1, so listeners receive a distinct old and new value.
		logoutOnClose.changed(firer, 0, 1);
	}

	/**
	 * Log the user out.
	 * 
	 * @return Response map of log out request.
	 */
	public HashMap<String,String> logout() {
		HashMap<String,String> edpResponseMap = null;
		// Nothing is sent when not logged in. Local resources are released only if the EDP
		// confirms the logout.
		if (isLoggedIn()) {
			edpResponseMap = edpLogout();
			if (wasRequestSuccesful(edpResponseMap)) {
				if (_controlSet != null) {
					_controlSet.removePropertyChangeListener(getDisconnectListener());
				}
				closeEdpResources();
			}
		}
		return edpResponseMap;
	}
	
	/**
	 * Close of alarm sessions and stop viewing live or recording.
	 */
	private void closeEdpResources(){
		//Close recording log.
		stopRecordLog();
		if (_cacheManager != null) { _cacheManager.destroy(); }
		// The viewer is disconnected only when not playing live.
		if (!Sequencer.isLive()) {
			disconnectFromIS();
		}
		// shutdownNow drops queued accept tasks. Clearing the field lets getAcceptExecutor build a
		// new one rather than reuse a terminated executor.
		getAcceptExecutor().shutdownNow();
		_executor = null;
		// Clearing the user session fires loggedIn with a new value of null, and isLoggedIn then
		// reports false.
		setAlarmSessionId(null);
		setUserSessionId(null);
		addSessionListener(null);
		setCacheManager(null);
	}
	
	/**
	 * Try to open a new alarm session if eligible to do so.
	 * 
	 * @param alarm The alarm to accept.
	 * @param acceptAll To accept all alarms from the same site or just accept the one.
	 * @return The number of alarms accepted. 0 for none.
	 */
	int makeAcceptAttempt(Alarm alarm, boolean acceptAll){
		int retInt = 0;
		if (!_userBusy) {
			HashMap<String,String> edpResponseMap = _acceptAlarm(alarm);
			if (wasRequestSuccesful(edpResponseMap)) {
				retInt = 1;
				boolean showAlarm = false;
				// The count is taken before the bulk accept below. The alarm is shown only when it
				// is the sole alarm in the session, so accepting more alarms into an open session
				// does not switch the viewer.
				if (getNumberOfAlarmsInSession() == 1) { showAlarm = true; }
				//When we have connected we wish to check all available alarms from the same site id.
				if (!"".equals(alarm.getArcId()) && acceptAll && !_userBusy) {
					// Adds the server's successCount to the alarm just accepted. For example, 3
					// more alarms from the same arc id gives a return of 4.
					retInt = acceptAllAlarmsFrom(alarm.getArcId()) + 1;
				}
				if (showAlarm) { showAlarm(alarm); }
			}
		}
		return retInt;
	}
	
	/* EDP interface. */
	/**
	 * Accepts a specific alarm.
	 * 
	 * @param alarm The alarm object representing the alarm.
	 * @return A mapped response of the response from the edp.
	 */
	private HashMap<String,String> _acceptAlarm(Alarm alarm) {
		HashMap<String,String> edpResponseMap = null;
		if (alarm != null) {
			if (isLoggedIn()) {
				edpResponseMap = edpAcceptAlarm("" + alarm.getAlarmId());
				if (wasRequestSuccesful(edpResponseMap)) {
					addValidArcId(alarm.getArcId());
					fireNewSessionEvent(alarm);
					// Recording starts at most once per session. It is flagged only when the alarm
					// source is found in the cache and the recordOn property has been fired.
					if (!_isRecording && isStartRecordLog(alarm)) {
						_isRecording = true;
					}
				}
			}
		} else {
			_log.error("ERROR: Attempting to accept a null alarm!");
		}
		return edpResponseMap;
	}
	
	/**
	 * Executes the steps to view a received alarm's information.
	 * 
	 * @param alarm The alarm object representing the alarm.
	 */
	public void showAlarm(Alarm alarm) {
		if (isLoggedIn() && _cacheManager != null) {
			if (alarm != null) {
				new ShowAlarmTask(alarm).start();
			}else {
				_log.error("[showAlarm] Alarm == null");
			}
		}
	}
	
	/* EDP interface.
	 * Closes an alarm. */
	/**
	 * Called when this 'client' is the one closing its current alarm session.
	 * 
	 * @param reasonId The reason (why the alarm has been closed) code.
	 * @param note Closing message.
	 * @return Map of responses from the EDP server.
	 */
	public HashMap<String,String> closeAlarm(String reasonId, String note){
		HashMap<String,String> edpResponseMap = null;
		if (isLoggedIn()) {
			// The id is captured first, so the listener notification and the cleanup use the
			// session that was closed, even if the field changes during the request.
			String asid = _alarmSessionId;
			edpResponseMap = edpCloseAlarm(asid, reasonId, note);
			if (wasRequestSuccesful(edpResponseMap)) {
				if (_sessionListener != null) {
					_sessionListener.notifyAlarmSessionClosed(asid);
				}
				// Passing false lets the acceptance strategy's cleanup run after the close.
				cleanupAfterCallClosed(asid, false);
			}
		}
		return edpResponseMap;
	}
	
	/**
	 * Closes the given alarm session without cleaning up this client's current session.
	 * 
	 * @param alarmSessionId Unique alarm session id of the alarm session to close.
	 * @param reasonId Reason the alarm session was closed.
	 * @param note Other note closing the alarm session.
	 * @return Map of responses from the EDP server.
	 * 
	 */
	public HashMap<String,String> closeOtherSessionsAlarm(String alarmSessionId, String reasonId, String note) {
		HashMap<String,String> edpResponseMap = null;
		if (isLoggedIn()) {
			// Closes a session by id without touching this client's current session, arc ids or
			// recording.
			edpResponseMap = edpCloseAlarm(alarmSessionId, reasonId, note);
			if (wasRequestSuccesful(edpResponseMap)) {
				if (_sessionListener != null) {
					_sessionListener.notifyAlarmSessionClosed(alarmSessionId);
				}
			}
		}
		return edpResponseMap;
	}
	
	/**
	 * Lazy loads a semaphore to be used in {@link #cleanupAfterCallClosed(String, boolean)}.
	 * 
	 * @return The semaphore that only allows one thread to use the code
	 * within {@link #cleanupAfterCallClosed(String, boolean)} at a time.
	 */
	private Semaphore getSemaphore() {
		if (_semaphore == null) {
			_semaphore = new Semaphore(1);
		}
		return _semaphore;
	}
	
	/**
	 * Method to cleanup after closing an alarm and then try to accept the oldest alarm.
	 * The alarm session id <b>MUST</b> be set to null to enable this user to accept
	 * a new alarm session.
	 */
	private void cleanupAfterCallClosed(String asid, boolean isARowBeingAdded){
		try {
			// This is the same semaphore that AlarmSessionListener.rowAdded takes. A session id
			// arriving from the cache therefore cannot be set halfway through this cleanup.
			getSemaphore().acquire();
			_log.debug(" <cleanupAfterCallClosed> 1. " + _alarmSessionId);
			// A close for a session other than the current one, or any close when no session is
			// open, leaves everything untouched. An accept attempt is queued only when the closed
			// session was the current one.
			if (_alarmSessionId != null && _alarmSessionId.equals(asid)) {
	    		_log.debug(" <cleanupAfterCallClosed> 2. " + _alarmSessionId);
	    		stopRecordLog();
	    		_log.debug(" <cleanupAfterCallClosed> 3. " + _alarmSessionId);
	    		clearValidArcIds();
	    		_log.debug(" <cleanupAfterCallClosed> 4. " + _alarmSessionId);
	    		// Must be null before the accept below. acceptOldestAlarm requires no session, and
	    		// AcceptAlarmTask only runs when the client has no session or the task's own
	    		// session.
	    		setAlarmSessionId(null);
	    		_log.debug(" <cleanupAfterCallClosed> 5. " + _alarmSessionId);
	    		disconnectFromIS();
	    		_log.debug(" <cleanupAfterCallClosed> 6. " + _alarmSessionId);
				AcceptAlarm eaa = new AcceptAlarm(this);
		        eaa.setAcceptType(2);
		        _log.debug("<cleanupAfterCallClosed> 7. " + _alarmSessionId);
		        performAcceptAttempt(eaa);
			}
		} catch (Exception ie) {
			_log.warn("<cleanupAfterCallClosed> 8. Exception caught whilst attempting cleanup", ie);
		} finally {
			getSemaphore().release();
		}
		//Don't clean it up if it's only an alarm action row being added
		if (!isARowBeingAdded) {
			clean.run();
			clean = LegacyAcceptanceStrategy.doNothing;
		}
	}
	
	/* EDP interface. */
	/**
	 * Applies to updating other users' account.
	 * 
	 * @param userName Username of the user whom to update.
	 * @param firstName First name of the user to update.
	 * @param lastName Last name of the user to update.
	 * @param userId The id that identifies which user account to update.
	 * @return Response map from the EDP after requesting to update a user account.
	 */
	public HashMap<String,String> updateUser(String userId, String userName, String firstName, String lastName) {
		HashMap<String,String> edpResponseMap;
		if (isLoggedIn()) {
			//Ignores title, email, phone etc 
			edpResponseMap = edpUpdateUser(userName, firstName, lastName, userId, _userSessionId);
		} else {
			edpResponseMap = buildNotLoggedInMap();
		}
		return edpResponseMap;
	}
	
	/**
	 * Builds a fake EDP request response, for
	 * a not logged in client. It's used a bit
	 * and it's a pain to type.
	 * 
	 * @return A map which represents a failed EDP request
	 * due to the client not being logged in.
	 */
	private static HashMap<String, String> buildNotLoggedInMap() {
		HashMap<String,String> edpResponseMap;
		edpResponseMap = new HashMap<String,String>();
		// There is no HTTP_RESPONSE_CODE entry, so wasRequestSuccesful always reports this map as
		// failed.
		edpResponseMap.put("-=-HTTP-STATUS-=-", "400");
		edpResponseMap.put("ERROR_NUMBER", "-4001");
		edpResponseMap.put("ERROR_TEXT", "User not logged in");
		return edpResponseMap;
	}
	
	/**
	 * Applies to creating other users' account.
	 * 
	 * @param userName Username of the user to create.
	 * @param firstName First name for the user to create.
	 * @param lastName Last name for the user to create.
	 * @param password Password for the user to create.
	 * @return Response map from the EDP after requesting to create a user account.
	 */
	public HashMap<String, String> createUser(String userName, String firstName, String lastName, String password) {
		HashMap<String, String> edpResponseMap;
		if (isLoggedIn()) {
			// All four fields are Base64 URL-encoded before sending. updateUser sends its values
			// as given.
			userName = MineRioBase64.urlEncodeBase64(userName);
	        password = MineRioBase64.urlEncodeBase64(password);
	        firstName = MineRioBase64.urlEncodeBase64(firstName);
	        lastName = MineRioBase64.urlEncodeBase64(lastName);
	        //Ignores title, email, phone etc
	        edpResponseMap = edpCreateUser(userName, firstName, lastName, password, _userSessionId);
		} else {
			edpResponseMap = buildNotLoggedInMap();
		}
		return edpResponseMap;
	}
	
	/**
	 * Request to delete a user account.
	 * 
	 * @param userId The user id of the account to delete.
	 * @return Response map from the EDP after attempting to delete an account.
	 */
	public HashMap<String, String> deleteUser(String userId) {
		HashMap<String, String> edpResponseMap;
		if (isLoggedIn()) { edpResponseMap = edpDeleteUser(userId, _userSessionId); }
		else { edpResponseMap = buildNotLoggedInMap(); }
		return edpResponseMap;
	}
	
	public boolean isUserBusy() {
		return _userBusy;
	}
	
	public void setUserBusy(boolean userBusy) {
		this._userBusy = userBusy;
	}
	
	/**
	 * @return the closingAlarms
	 */
	public boolean isClosingAlarms() {
		return _closingAlarms;
	}

	/**
	 * @param closingAlarms the closingAlarms to set
	 */
	public void setClosingAlarms(boolean closingAlarms) {
		this._closingAlarms = closingAlarms;
	}

	/* EDP interface. */
	/**
	 * Update the password of the current user.
	 * 
	 * @param userId The id of the user that needs to change password.
	 * @param newPassword The new password.
	 * @param oldPassword The current password.
	 * @return <code>true</code> if the old password was updated successfully.
	 * 			<code>false</code> otherwise.
	 */
	public boolean updatePassword(String userId, String oldPassword, String newPassword) {
		boolean retBoolean = false;
		if (isLoggedIn()) {
			HashMap<String, String> edpResponseMap = edpUpdatePwd(userId, _userSessionId, oldPassword, newPassword);
			if (wasRequestSuccesful(edpResponseMap)) { retBoolean = true; }
		}
		return retBoolean;
	}
	
	private void processHeartbeatResponse(HashMap<String, String> edpResponseMap) {
		if (edpResponseMap != null) {
			int sessCount = 0;
			boolean foundSession = false;
			String sessId = null;
			String currentSessId = _alarmSessionId;
			Iterator<Map.Entry<String, String>> i = edpResponseMap.entrySet().iterator();
			Map.Entry<String, String> e;
			while (i.hasNext()) {
				e = i.next();
				if (e.getKey().startsWith("alarmSessionId")) {
					sessCount++;
					sessId = e.getValue();
					// With no current session nothing can match, so any listed session is adopted
					// through the check below.
					if (sessId != null && currentSessId != null && sessId.equals(currentSessId)) {
						foundSession = true;
						break;
					}
				}
			}
			
			// The server lists sessions for this user, none of them is the current one, and the
			// cache holds no alarm for the current session. In that case the client adopts the
			// last matching entry it iterated. HashMap order is unspecified, so with several
			// entries which one wins is not fixed.
			if (sessCount > 0 && !foundSession && getNumberOfAlarmsInSession() == 0) {
				setAlarmSessionId(sessId);
				String errStr = "[EDP] FORCE CLOSED. OPENED NEW ALARM SESSION. {currentSession='" +
				currentSessId + "'}{new session='" + sessId + "'";
				_log.error(errStr);
				org.apache.log4j.Logger.getLogger(getClass()).error(errStr);
			}
		}
	}
	
	/* EDP interface. */
	/**
	 * Request the heartbeat from the Event Distribution Point of this client.
	 * 
	 * @return A map of the request response from the EDP.
	 */
	public HashMap<String,String> getHeartbeat() {
		HashMap<String,String> edpResponseMap = edpGetHeartbeat();
		//Check all the properties in the  heartbeat response...
		processHeartbeatResponse(edpResponseMap);
		return edpResponseMap;
	}
	
	/* EDP interface. */
	/**
	 * The EDP item for requesting Client Activity.
	 * 
	 * @param alarmSessionId The alarm session concerned.
	 * @param userSessionId The user session concerned.
	 * @param reasonId The reason code.
	 * @param note Other note.
	 * @return A map of responses from the EDP.
	 */
	public HashMap<String,String> processClientActivity(String alarmSessionId,
			String userSessionId, int reasonId, String note) {
		
		HashMap<String,String> edpResponseMap = null;
		// Returns null, not the not-logged-in map, when there is no user session.
		if (isLoggedIn()) {
			String reason = Integer.toString(reasonId);
			edpResponseMap = edpUpdateClientActivity(alarmSessionId, userSessionId, reason, note);
		}
		return edpResponseMap;
	}
	
	/**
	 * @return This client's data cache.
	 */
	public CacheManager getCacheManager() { 
		return _cacheManager;
	}
	
	/**
	 * Add property change listener.
	 * 
	 * @param pcl
	 */
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		pcs.addPropertyChangeListener(pcl);
	}
	
	/**
	 * Remove property change listener.
	 * 
	 * @param pcl
	 */
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		pcs.removePropertyChangeListener(pcl);
	}
	
	public uk.org.minerio.swing.State getActionOnShowAlarm() {
		
		// With no settings the alarm is played.
		uk.org.minerio.swing.State retState = uk.org.minerio.swing.State.PLAY;
		
		if (settings != null) {
			retState = settings.getActionOnEvent();
		}

		return retState;
	}
	
	/**
	 * 
	 * @return The unique alarm session ID.
	 */
	public String getAlarmSessionId() { return _alarmSessionId; }
	
	/**
	 * 
	 * @return The number of alarms in this alarm session id.
	 */
	public int getNumberOfAlarmsInSession() {
		int retInt = 0;
		if (_alarmSessionId != null && _cacheManager != null) {
			CachedDBTable<Alarm> alarms = _cacheManager.getTableFor(Alarm.class);
			// Counts over a copy of the cached table. The result is 0 when there is no session or
			// no cache.
			Alarm[] aa = new Alarm[alarms.size()];
            aa = alarms.toArray(aa);
            for (Alarm alarm : aa) {
            	if (alarm.getAlarmSessionId().equals(_alarmSessionId)) {
            		retInt++;
            	}
            }
		}
		return retInt;
	}
	
	/**
	 * Set the unique user session id.
	 * 
	 * @param id
	 */
	protected void setUserSessionId(String id) {
		String oldId = _userSessionId;
		_userSessionId = id;
		// Fired on every set; a null new value means logged out.
		loggedIn.changed(firer, oldId, id);
	}
	
	/**
	 * Set the unique alarm session id.
	 * 
	 * @param id
	 */
	protected void setAlarmSessionId(String id){
		String oldId = _alarmSessionId;
		// The id last replaced by a clear to null is never taken up again. A null id always passes
		// this check, because the remembered id starts non-null and equals(null) is false.
		if (_previousSessionId != null && _previousSessionId.equals(id)) { return; }
		// Switching straight from one session to another first publishes old -> null. Watchers
		// therefore see the old session end before the new one starts, and the field is already
		// null when the next lines run.
		if (id != null && oldId != null) {
			_alarmSessionId = null;
			alarmSessionId.changed(oldId, _alarmSessionId);
			_log.error("[edp] FORCED NULL ALARM SESSION ID. old alarm session id='" + 
					oldId + "' -- new alarm session id='" + id + "'");
		}
		// Only an id that is being cleared to null is remembered here. After a direct switch, the
		// field was nulled above, so the replaced id is not recorded.
		if (_alarmSessionId != null) { _previousSessionId = _alarmSessionId; }
		_alarmSessionId = id;
		alarmSessionId.changed(oldId, _alarmSessionId);
	}
	
	/**
	 * Whether the user is logged in or not.
	 * 
	 * @return <code>true</code> iff user is logged in. Otherwise, <code>false</code>.
	 */
	public boolean isLoggedIn() { return (_userSessionId != null); }
	
	/**
	 * Lets us know if this EDP client is recording or not.
	 * 
	 * @return <code>true</code> if recording.
	 */
	private boolean isRecordingOn() { return _isRecording; }
	
	/**
	 * Inform the client to set its recording status.
	 * 
	 * @param flag 
	 */
	private void setRecording(boolean flag) { _isRecording = flag; }
	
	/**
	 * Get the user session id.
	 * 
	 * @return Unique user session ID.
	 */
	public String getUserSessionId() {
		return _userSessionId;
	}
	
	/**
	 * Get the IP address.
	 * 
	 * @return The IP address of this client's Event Distribution Point.
	 */
	private String getAddress() {
		return _address;
	}
	
	/**
	 * Sets the specified edp settings and updates the address accordingly.
	 * 
	 * @param edpSettings The new edp settings to be used.
	 */
	public void setEdpSettings(Settings edpSettings) {
		this.settings = edpSettings;
		if (edpSettings != null) {
			setAddress(edpSettings.getIpAddress(),edpSettings.getPort());
		}else {
			setAddress(null, 0);
		}
	}
	
	public Settings getEdpSettings(){
		return settings;
	}
	
	/**
	 * Set the address of the EDP server.
	 * 
	 * @param hostname The domain name or IP address.
	 * @param port The port of the EDP service.
	 */
	private void setAddress(String hostname, int port) {
		// An unresolvable hostname throws IllegalArgumentException, and the previous address stays
		// in place.
		InetSocketAddress address = new InetSocketAddress(hostname, port);
		if (address.isUnresolved()) throw new IllegalArgumentException("Cannot resolve hostname");
		_address = hostname;
		// A port of 0 or less is left out; for example ("edp", 8080) gives "edp:8080", while
		// ("edp", 0) gives "edp".
		if (port > 0) {
			_address = _address + ":" + port;
		}
	}
	
	/**
	 * Sets this client's data cache.
	 * 
	 * @param cacheManager
	 */
	private void setCacheManager(CacheManager cacheManager) {
		// The outgoing cache has its three listeners detached and is destroyed. Setting the same
		// instance again keeps it alive, though its listeners are added a second time below.
		if (_cacheManager != null && !_cacheManager.equals(cacheManager)) {
			_cacheManager.getTableFor(Alarm.class).removeCachedDBTableListener(getNewAlarmHandler());
			_cacheManager.getTableFor(AlarmAction.class).removeCachedDBTableListener(getAlarmActionListener());
			_cacheManager.getTableFor(AlarmSession.class).removeCachedDBTableListener(_alarmSessionListener);
			_cacheManager.destroy();
		}
		_cacheManager = cacheManager;
		
		// New alarm action, alarm and alarm session rows drive call close, auto accept and session
		// tracking, respectively.
		if (_cacheManager != null) {
			_cacheManager.getTableFor(AlarmAction.class).addCachedDBTableListener(getAlarmActionListener());
			_cacheManager.getTableFor(Alarm.class).addCachedDBTableListener(getNewAlarmHandler());
			_cacheManager.getTableFor(AlarmSession.class).addCachedDBTableListener(_alarmSessionListener);
		}
	}
	
	/**
	 * Lazily instantiates and returns an instance of the NewAlarmHandler.
	 * 
	 * @return The New Alarm Handler for this client.
	 */
	private NewAlarmHandler getNewAlarmHandler() {
		if (_newAlarmHandler == null) {
			_newAlarmHandler = new NewAlarmHandler(this);
		}
		return _newAlarmHandler;
	}
	
	/**
	 * Instantiates and returns an instance of the AlarmActionListener.
	 * 
	 * @return The AlarmActionListener for this client.
	 */
	private AlarmActionListener getAlarmActionListener() {
		if (_alarmActionListener == null) {
			_alarmActionListener = new AlarmActionListener();
		}
		return _alarmActionListener;
	}
	
	/**
	 * Get the alarm session listener.
	 * 
	 * @return The listener for alarm sessions.
	 */
	private AlarmSessionListener getAlarmSessionListener() {
		return _alarmSessionListener;
	}
	
	public boolean isEdpCommsError() {
		return _edpCommsErrorFlag;
	}
	
	/**
	 * Creates a request parameter map with a servlet action specified.
	 * This will allow the HTTP connection to post to the right EDP servlet.
	 * 
	 * @param action The servlet location e.g. a valid EDP action.
	 * @return A map with the action attached under a
	 * 		   predefined key that will allow the HTTP
	 * 		   connection to post to the right EDP servlet.
	 */
	private static HashMap<String,String> createServletRequestMap(String action) {
		// A null action gives a null map.
		HashMap<String,String> request = null;
		if (action != null) {
			request = new HashMap<String,String>();
			request.put(EDP_REQUEST_SERVLET_ACTION, action);
		}
		return request;
	}
	
	/**
	 * Sends the request and parses the response from the edp.
	 * Uses HttpURLConnection and sends POST requests.
	 * 
	 * @param requestMap The request parameters. Please ensure any parameters which require
	 * 		  character maps be encoded before using this method (except for the servlet
	 * 		  action map specified in {@link #createServletRequestMap(String)}
	 * @return The response from the HTTP request, in String,String map format retrieved from the
	 * 		   XML response.
	 */
    private HashMap<String,String> performEdpRequest(HashMap<String,String> requestMap) {
    	// Returns null for a null map, a missing action, a malformed URL, or an IOException thrown
    	// before a connection object existed.
    	HashMap<String,String> edpResponseMap = null;
    	if (requestMap != null) {
    		StringBuilder sb = new StringBuilder("http://" + _address + EDP_PATH);
    		String action = requestMap.get(EDP_REQUEST_SERVLET_ACTION);
    		if (action != null && !action.isEmpty()) {
    			sb.append(action); //The EDP servlet handler where the EDP API should be invoked
    			
        		URL url;
        		HttpURLConnection httpCon = null;
        		try {
        			url = new URL(sb.toString());
        			Set<Map.Entry<String, String>> keyValuePairs = requestMap.entrySet();
        			try {
        				httpCon = (HttpURLConnection) url.openConnection();
        				//enable http POST
        				httpCon.setRequestMethod("POST");
        				httpCon.setDoOutput(true);
        				PrintStream out = new PrintStream(httpCon.getOutputStream());
        				Iterator<Map.Entry<String, String>> i = keyValuePairs.iterator();
        				Map.Entry<String, String> keyValuePair;
        				while (i.hasNext()) {
        					keyValuePair = i.next();
        					// The action key only routes the request and is never sent in the
        					// body. All other values are written raw, so callers must encode them
        					// first.
        					if (!keyValuePair.getKey().equals(EDP_REQUEST_SERVLET_ACTION)) {
        						out.print(keyValuePair.getKey());
        						out.print("=");
        						out.print(keyValuePair.getValue());
        						if (i.hasNext()) {
        							out.print("&");
        						}
        					}
        				}
        				out.flush();
        				out.close();
        				Edp2XmlResponseHandler responseHandler = new Edp2XmlResponseHandler(httpCon.getInputStream());
        				edpResponseMap = responseHandler.parse();
        				// The status code is added after the parsed XML, so a server field of the
        				// same name is overwritten.
        				edpResponseMap.put(HTTP_RESPONSE_CODE, "" + httpCon.getResponseCode());
        				edpResponseMap.put(HTTP_EDP_COMMS_ERROR, "false");
        				
        			} catch (IOException ioe) {
        				
        				if (httpCon != null) {
        					/*If a connection is absolutely unable to be made the 
        					 * server doesn't reply with any prematurely ended xml
        					 * error stream and so nothing in error string is present,
        					 * however we can still parse the XmlResponseHandler since it
        					 * has all set up properly (almost!)
        					 */
        					Edp2XmlResponseHandler responseHandler = new Edp2XmlResponseHandler(httpCon.getErrorStream()); //may be confounding!				
        					edpResponseMap = responseHandler.parse();
        					if (edpResponseMap == null) {
        						edpResponseMap = new HashMap<String,String>();
        					}
        					try {
        						edpResponseMap.put(HTTP_RESPONSE_CODE, "" + httpCon.getResponseCode());
        						edpResponseMap.put(HTTP_EDP_COMMS_ERROR, "false");
        					} catch (ConnectException ce) {
        						_log.warn(ce.getMessage());
        						if (edpResponseMap != null) {
        							edpResponseMap.put(HTTP_RESPONSE_CODE,Integer.toString(Integer.MIN_VALUE));
        							edpResponseMap.put(HTTP_EDP_COMMS_ERROR, "true");
        						}
        					} catch (IOException e) {
        						_log.warn(e.getMessage());
        						org.apache.log4j.Logger.getLogger(getClass()).error("", e);
        					}
        				} else {
        					_log.warn("No HTTP connection");
        				}
        			}
        		} catch (MalformedURLException e1) {
        			_log.warn(e1.getMessage());
        			org.apache.log4j.Logger.getLogger(getClass()).error("", e1);
        		} finally {
        			/* Release the connection's system resources. */
        			if (httpCon != null) {
        				// Runs on every path once a connection object exists, including failures.
        				httpCon.disconnect();
        			}
        		}
    		}else{
    			_log.error(ERROR_REQUEST_MAP_NO_ACTION);
    		}
    	}else {
    		_log.error(ERROR_REQUEST_MAP_NULL);
    	}
    	return edpResponseMap;
    }
	
	private HashMap<String,String> edpLogin(String username, String password) {
		HashMap<String,String> edpResponseMap = null;
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			//Check that a specific ip address can be bound.
			//We need to check that the address is reachable from 'that' particular bound interface.
			InetAddress edpAddress = InetAddress.getByName(_address.split(":")[0]);
			List<String> nicAddresses = new ArrayList<String>();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				// Each interface is probed with a TTL of 30 and a 5000 ms timeout, so login may
				// block for several seconds per interface.
				if (edpAddress.isReachable(networkInterface,30,5000)) { 
					Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
					while (inetAddresses.hasMoreElements()) {
						InetAddress inetAddress = inetAddresses.nextElement();
						//IPv4 only
						if (inetAddress instanceof Inet4Address)
						{
							nicAddresses.add(inetAddress.getHostAddress());
						}
					}
				}
			} 
			if (System.getProperty("bind.address") == null) {
				String addr = "0.0.0.0";  //default bind address
				if (!nicAddresses.isEmpty()) {
					_log.debug("Available NIC addresses for EDP bind:");
					for (String nicAddr : nicAddresses) {
						_log.debug("    " + nicAddr);
					}
					addr = nicAddresses.get(nicAddresses.size()-1);
				}
				//Bind to the last reachable NIC address, or 0.0.0.0 if there is none.
				_log.debug("Binding to " + addr + " for EDP connection");
				System.setProperty("bind.address", addr);
			}
			// Credentials are Base64 URL-encoded because performEdpRequest writes values
			// unescaped.
			username = MineRioBase64.urlEncodeBase64(username);
			password = MineRioBase64.urlEncodeBase64(password);
			
			HashMap<String,String> request = createServletRequestMap("/user/Login");
			request.put("username", username);
			request.put("password", password);
			request.put("ipAddress", InetAddress.getLocalHost().getHostAddress());
			request.put("port", "80");
			
			// On IOException the map stays null, so login sees a failed request and sets no user
			// session.
			edpResponseMap = performEdpRequest(request);
		} catch (IOException e) {  _log.warn(e.getMessage()); }
		
		return edpResponseMap;
	}
	
	private HashMap<String,String> edpLogout() {
		HashMap<String,String> request = createServletRequestMap("/user/Logout");
		request.put("userSessionId", _userSessionId);
		return performEdpRequest(request);
	}
	
	public HashMap<String, String> edpShutdownRequest() {
		HashMap<String,String> request = createServletRequestMap("/management/ShutdownEdp");
		request.put("userSessionId", _userSessionId);
		return performEdpRequest(request);
	}
	
	private HashMap<String,String> edpAcceptAlarm(String alarmId) {
		HashMap<String,String> request = createServletRequestMap("/alarm/AddAlarm");
		request.put("userSessionId", _userSessionId);
		request.put("alarmId", alarmId);
		// With an open session the alarm is added to it. Without one, no session id is sent.
		if (_alarmSessionId != null) {
			request.put("alarmSessionId", _alarmSessionId);
		}
		return performEdpRequest(request);
	}
	
	private HashMap<String,String> edpAcceptAlarms(String arcId) {
		HashMap<String,String> request = createServletRequestMap("/alarm/AcceptAlarms");
		request.put("userSessionId", _userSessionId);
		request.put("arcId", arcId);
		request.put("alarmSessionId", _alarmSessionId);
		return performEdpRequest(request);
	}
	
	private HashMap<String,String> edpCloseAlarm(String alarmSessionId, String reasonId, String note){
		HashMap<String,String> request = createServletRequestMap("/alarm/CloseAlarm");
		request.put("userSessionId", _userSessionId);
		request.put("reasonId", reasonId);
		if (alarmSessionId != null) {
			request.put("alarmSessionId", alarmSessionId);
		}
		if (note != null) {
			// A null note is left out of the request rather than sent.
			String encoded = MineRioBase64.urlEncodeBase64(note);
			request.put("note", encoded);
		}
		return performEdpRequest(request);
	}
	
	private HashMap<String,String> edpGetHeartbeat() {
		HashMap<String,String> request = createServletRequestMap("/management/Heartbeat");
		request.put("userSessionId", _userSessionId);
		return performEdpRequest(request);
	}
	
	/**
	 * The EDP API for updating the serverside with the client's
	 * current activity, such as closing or handling an alarm.
	 * 
	 * @param alarmSessionId The alarm session, e.g. used to identify which 'alarm sesison' to change state (close alarm etc).
	 * @param userSessionId This 'user's' alarm session.
	 * @param reasonId The reason the call was closed with/for.
	 * @param note Other reason the call was closed with/for.
	 * @return The XML response handler parsed into a map, and mapped accordingly.
	 */
	private HashMap<String, String> edpUpdateClientActivity(String alarmSessionId,
			String userSessionId, String reasonId, String note) {
		
		HashMap<String,String> request = createServletRequestMap("/alarm/ClientActivity");
		
		request.put("userSessionId", userSessionId);
		request.put("reasonId", reasonId);
		if (alarmSessionId != null) {
			request.put("alarmSessionId", alarmSessionId);
		}
		if (note != null) {
			String encoded = MineRioBase64.urlEncodeBase64(note);
			request.put("note", encoded);
		}
		
		return performEdpRequest(request);
	}
	
	/**
	 * Requests an update of a user account, filling in default contact details.
	 * 
	 * @param username
	 * @param firstName
	 * @param lastName
	 * @param userId
	 * @param userSessionId
	 * @return A map of the responses from this request to the server.
	 */
	private HashMap<String, String> edpUpdateUser(String username, String firstName,
			String lastName, String userId, String userSessionId) {
		
		HashMap<String,String> request = createServletRequestMap("/user/UpdateUser");
		
		request.put("userSessionId", userSessionId);
		request.put("userId", userId);
		request.put("username", username);
		request.put("title", DEFAULT_TITLE);
		request.put("firstName", firstName);
		request.put("lastName", lastName);
		request.put("mobileNumber", DEFAULT_MOBILE);
		request.put("phoneNumber", DEFAULT_PHONE);
		request.put("faxNumber", DEFAULT_FAX);
		request.put("emailAddress", DEFAULT_EMAIL);
		request.put("billingRate", DEFAULT_BILLING_RATE);
		// URL-encoded because the body is written raw. UTF-8 is always supported by the Java
		// platform.
		try { request.put("address", URLEncoder.encode(DEFAULT_ADDRESS, "utf-8")); }
		catch (UnsupportedEncodingException e) { }
		request.put("loginEnabled", "1");
		
		return performEdpRequest(request);
	}
	
	/**
	 * Requests the creation of a user account, filling in default contact details.
	 * 
	 * @param username
	 * @param firstName
	 * @param lastName
	 * @param password
	 * @param userSessionId
	 * @return A map of the responses from this request to the server.
	 */
	private HashMap<String, String> edpCreateUser(String username, String firstName, 
			String lastName, String password, String userSessionId) {
		
		HashMap<String,String> request = createServletRequestMap("/user/CreateUser");

		request.put("userSessionId",userSessionId);
		request.put("username", username);
		request.put("password", password);
		request.put("title", DEFAULT_TITLE);
		request.put("firstName", firstName);
		request.put("lastName", lastName);
		request.put("mobileNumber", DEFAULT_MOBILE);
		request.put("phoneNumber", DEFAULT_PHONE);
		request.put("faxNumber", DEFAULT_FAX);
		request.put("emailAddress", DEFAULT_EMAIL);
		request.put("billingRate", DEFAULT_BILLING_RATE);
		try { request.put("address", URLEncoder.encode(DEFAULT_ADDRESS, "utf-8")); } 
		catch (UnsupportedEncodingException e) {  }
		request.put("loginEnabled", "1");
		
		return performEdpRequest(request);
	}
	
	/**
	 * Deletes a specified user account. Only usable if the client is logged in.
	 * 
	 * @param userId The id of the user account to delete.
	 * @param userSessionId The unique, user session id.
	 * @return A map of the responses from this request to the server.
	 */
	private HashMap<String, String> edpDeleteUser(String userId, String userSessionId) {
		
		HashMap<String,String> request = createServletRequestMap("/user/DeleteUser");
		
		request.put("userSessionId", userSessionId);
		request.put("userId", userId);
		
		return performEdpRequest(request);
	}
	
	/**
	 * Updates the password on the server of a signed on user.
	 * 
	 * @param userId The user id of the account to be updated.
	 * @param userSessionId The unique, user session id.
	 * @param oldPwd The current password.
	 * @param newPwd The new password.
	 * 
	 * @return A map of the responses from this request to the server.
	 */
	private HashMap<String, String> edpUpdatePwd(String userId, String userSessionId, String oldPwd, String newPwd) {
		
		HashMap<String,String> request = createServletRequestMap("/user/UpdatePwd");
		
		request.put("userSessionId", userSessionId);
		request.put("userId", userId);
		request.put("oldPassword", oldPwd);
		request.put("password", newPwd);
		
		return performEdpRequest(request);
	}
	
	@Override
	public void setControlSet(ControlSet controlSet) {
		if (_controlSet != null) {
		}
		this._controlSet = controlSet;
		if (this._controlSet != null) {
		}
	}
	
	@Override
	public ControlSet getControlSet() {
		return _controlSet;
	}
	
	/**
	 * Use the alarm source id from {@link #_cacheManager} to get the Alarm Server address
	 * and port and make the appropriate Host object from that.
	 * 
	 * @param alarm The alarm that has been accepted and for which we require the server address where it came from.
	 * @return The alarm server in the form of a host Object, comprising of IP address and port.
	 * If either the alarm object was null or the cache manager was null, or the alarm source object
	 * was null, this method will return null.
	 */
	private Host getAlarmServer(Alarm alarm) {
		Host retHost = null;
		StringBuilder sb = new StringBuilder();
		if (alarm != null) {
			// A null cache manager returns null without logging.
			if (_cacheManager != null) {
				AlarmSource alarmSource = _cacheManager.getTableFor(AlarmSource.class).getFromKey(alarm.getAlarmSourceId());
				if (alarmSource != null) {
					sb.append(alarmSource.getIpAddress());
					// Port 80 is left out of the host string, so only other ports appear as
					// "address:port".
					if (alarmSource.getPort() != 80) {
						sb.append(":");
						sb.append(alarmSource.getPort());
					}
					retHost = Hosts.fromString(sb.toString());
				}else {
					_log.warn("Got a null alarm source attempting to get Alarm Server");
				}
			}
		}else {
			_log.warn("Got a null alarm attempting get Alarm Server");
		}
		return retHost;
	}
	
	private ExecutorService getAcceptExecutor() {
    	if (_executor == null) {
    		// A single thread runs accept attempts one at a time, in the order they were queued.
    		// closeEdpResources shuts it down and clears the field, so the next use after logout
    		// creates a fresh executor.
    		_executor = Executors.newSingleThreadExecutor();
    	}
    	return _executor;
    }
	
	/**
	 * Runs on the single accept executor. A null settings object makes the task do nothing.
	 */
	private class AcceptAlarmTask implements Runnable {
		
		AcceptAlarm _alarmSettings = null;
		
		public AcceptAlarmTask(AcceptAlarm alarmSettings) {
			_alarmSettings = alarmSettings;
		}
		
		private AcceptAlarm getAcceptAlarmSettings(){
			return _alarmSettings;
		}
		
		private void acceptOldest() { acceptOldestAlarm(); }
		
		private void acceptAttempt() {
			//Ask the acceptance strategy whether this alarm should be accepted
			AcceptanceStrategy.AutoAcceptAndCleanup autoAcceptAndCleanup =
					getEdpSettings().getAcceptanceStrategy().clientShouldAutoAcceptAlarm(EventDistributionPoint.this, _alarmSettings.getAlarm());
			if (autoAcceptAndCleanup.accept) {
				makeAcceptAttempt(_alarmSettings.getAlarm(), _alarmSettings.isAcceptAll());
				
				// The cleanup is replaced whenever the strategy says accept, even if
				// makeAcceptAttempt then accepted nothing.
				clean = autoAcceptAndCleanup.runnable;
			}
		}
		
		private void acceptAll() { 	
			// Iterates a copy of the set, because acceptAllAlarmsFrom adds to the live set while
			// this loop runs.
			String[] arcIdSet = getValidArcIds();
			for (String arcId : arcIdSet) {
				if (arcId != null && !arcId.isEmpty()) {
					acceptAllAlarmsFrom(arcId);
				}
			}
		}

		public void run() {
	        if (_alarmSettings != null) {
		        _log.debug("[EAAT] 1.");
		        /* Validity check ensuring we are accepting into
		         * no session or the requested alarm session. */
		        _log.debug("[EAAT] 2.");
		        String aas = _alarmSettings.getAlarmSessionId();
		        	String edpAs = getAlarmSessionId();
		        	_log.debug("[EAAT] 3. aas=[" + aas + "] edpAS=[" + edpAs + "]");
		        	// The task proceeds only when the client has no session, or when the task
		        	// names exactly the client's current session. A task naming a different
		        	// session, or no session while one is open, is dropped.
		        	if ((edpAs == null) || (aas != null && edpAs.equals(aas))) {
				        // Accept types: 1 is a single alarm vetted by the acceptance strategy, 2
				        // is the oldest acceptable alarm, and 3 is all alarms from the arc ids
				        // already accepted in this session.
				        switch (_alarmSettings.getAcceptType()) {
				        	case 1:
				        		_log.debug("[EAAT] 5.");
				        		acceptAttempt();
				        		break;
				        	case 2:
				        		_log.debug("[EAAT] 4.");
				        		acceptOldest();
				        		break;
				        	case 3:
				        		_log.debug("[EAAT] 6.");
				        		acceptAll();
				        		break;
				        	default: _log.warn("unkown accept alarm settings"); break;
				        }
		        	}
	        }
		}
		
	}
	
	/**
	 * Listens for alarm action rows added to the cache. Row changes and deletions are ignored.
	 */
	public class AlarmActionListener implements CachedDBTableListener {
		public void rowAdded(CachedDBTable cachedDBTable, Fqn fqn) {
			if (cachedDBTable != null) {
				AlarmAction aa = (AlarmAction) cachedDBTable.get(fqn);
				// Only an action with id 2 on this client's current session is handled. The user
				// is marked busy first, so the accept queued by the cleanup will not take a new
				// alarm. Cleanup is called with isARowBeingAdded true, which leaves the strategy
				// cleanup in place.
				if (aa != null && aa.getActionId() == 2
						&& aa.getAlarmSessionId().equals(getAlarmSessionId())) {
					setUserBusy(true);
					_log.debug("[AA.rowAdded] Attempting to cleanupAfterCallClosed");
					cleanupAfterCallClosed(aa.getAlarmSessionId(), true);
					CloseAlarmManager.getCloseAlarmManager().closeAlarmSession(aa);
				}
			}
		}
		public void rowChanged(CachedDBTable cachedDBTable, Fqn fqn) {}
		public void rowDeleted(CachedDBTable cachedDBTable, Fqn fqn) {}
	}
	
	public void performAcceptAttempt(AcceptAlarm eaa) {
		AcceptAlarmTask eaat = new AcceptAlarmTask(eaa);
		// Queued and returns at once; tasks run in submission order.
		getAcceptExecutor().execute(eaat);
	}
	
	/**
	 * Used to accept and auto-connect to alarm (if alarm server IP address is
	 * acceptable).
	 * 
	 * @return The number of alarms that were accepted, 0 for none.
	 */
	int acceptOldestAlarm() {
		int retInt = 0;
		if (isLoggedIn() && _cacheManager != null && _alarmSessionId == null) {
			if (!_userBusy) {
				CachedDBTable<Alarm> alarmsTable = _cacheManager.getTableFor(Alarm.class);
				Alarm[] alarms;
				Alarm alarm;
				if (alarmsTable != null) {
					alarms = new Alarm[alarmsTable.size()];
					alarms = alarmsTable.toArray(alarms);
					//Get the first non-null alarm we find, since we might be accepting nulls and such.
					alarm = null;
					int count = 0;
					// The first non-null alarm is needed only to obtain a comparator. If every
					// entry is null, nothing is sorted or accepted.
					while (alarm == null && count < alarms.length) {
						alarm = alarms[count]; count++;
					}
					if (alarm != null) {
						count = 0;
						//Sort the array by the oldest alarm first
						Comparator comparator = alarm.getComparator("timeRaised");
						// Sorted by timeRaised, so the loop tries the oldest alarm first.
						Arrays.sort(alarms, comparator);
						// Stops at the first alarm accepted, as soon as a session id appears from
						// the cache, or when the user becomes busy.
						while(retInt == 0 &&
								count < alarms.length && _alarmSessionId == null &&
								!_userBusy) {
							
							alarm = alarms[count];
							if (alarm != null) {
								try {
									AcceptanceStrategy.AutoAcceptAndCleanup autoAcceptAndCleanup = settings.getAcceptanceStrategy().clientShouldAutoAcceptAlarm(this, alarm);
									if (autoAcceptAndCleanup.accept) {
										retInt = makeAcceptAttempt(alarm, true);
										// The watch is fired with fixed values, so watchers learn
										// only that an alarm was accepted, not which session it
										// belongs to.
										if (retInt > 0) { alarmSessionId.changed("0", "1"); }
										
										// The previous cleanup is replaced only for an alarm the
										// strategy agreed to accept.
										clean = autoAcceptAndCleanup.runnable;
									}
								} catch(Exception e) { _log.error("Problem attempting to accept oldest alarm", e); }
							} else { 
								_log.debug("1. getOldestAlarm appears to have returned a null alarm for index: " + count + ". Tables size is:" + alarmsTable.size());
							}
							count++;
						}
					}else {
						_log.debug("2. getOldestAlarm appears to have returned a null alarm for index: " + (count - 1) + ". Tables size is:" + alarmsTable.size());
					}
				}else {
					_log.debug("3. getOldestAlarm appears to have returned a null alarmsTable");
				}
			}else {
				_log.debug("4. getOldestAlarm did not run as client was user busy");
			}
		} else {
			if (isLoggedIn()) { _log.debug("5. getOldestAlarm appears to have returned a null cacheManager"); }
			else {
				_log.debug("6. getOldestAlarm appears to have failed as user is not logged in");
			}
		}
		return retInt;
	}
	
	/**
	 * Accept all alarms from a specified site id.
	 * 
	 * @param arcId The site id whose alarms to accept.
	 * @return The number of alarms accepted.
	 */
	private int acceptAllAlarmsFrom(String arcId) {
		int retInt = 0;
		if (arcId != null && !arcId.isEmpty() && isLoggedIn()) {
			HashMap<String, String> edpResponseMap = edpAcceptAlarms(arcId);
			if (wasRequestSuccesful(edpResponseMap)) {
				// A missing or non-numeric count gives 0. The arc id is recorded only when at
				// least one alarm was accepted.
				String sc = edpResponseMap.get("successCount");
				if (sc != null) {
					try {
						retInt = Integer.parseInt(sc);
						if (retInt > 0) {
							addValidArcId(arcId);
						}
					}catch (NumberFormatException nfe) {
						_log.warn("Exception caught trying to parse succes count on accept all alarms", nfe);
					}
				}
			}
		}
		return retInt;
	}
	
	/**
	 * Starts the recording log if needed and
	 * displays this fact as an event update.
	 * 
	 * @param alarm The alarm needed to access the alarm source and associated arc id information.
	 * @return True if the client should start recording; false if the cache manager
	 * 		   or the alarm source is null.
	 */
	private boolean isStartRecordLog(Alarm alarm){
		boolean retBool = false;
		if (_cacheManager != null) {
			String arcId = alarm.getArcId();
			AlarmSource alarmSource = _cacheManager.getTableFor(AlarmSource.class).getFromKey(alarm.getAlarmSourceId());
			if (alarmSource != null) {
				String ipAddress = "IP_" + alarmSource.getIpAddress() + "_" + alarmSource.getPort();
				recordOn.changed(firer, ipAddress, arcId);
				retBool = true;
			}
		}
		return retBool;
	}
	
	/**
	 * Stops the recording log if needed and
	 * displays this fact as a system update.
	 */
	private void stopRecordLog(){
		if (_isRecording) {
			if (_controlSet != null && _controlSet.getViewerControl() != null) {
				try {
					_controlSet.getViewerControl().setRecordVideoLogEnabled(false);
				} catch (IOException e) {
					org.apache.log4j.Logger.getLogger(getClass()).error("", e);
				}
				_controlSet.getViewerControl().getDisplayer().restoreVideoLogStatus();
			}
			_isRecording = false;
		}
	}
	
	private void disconnectFromIS() {
		JViewer vc = _controlSet != null ? _controlSet.getViewerControl() : null;
		if (vc != null) { vc.disconnect(); }
	}
	
	MineRioDevice getImageServerFromArcId(String arcId) {
		MineRioDevice retImageServer = null;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) settings.getSiteTree().getImageServerNodeFromSiteID(arcId);
		// Returns null when the arc id is not found in the site tree.
		if (node != null) { retImageServer = (MineRioDevice) node.getUserObject(); }
		return retImageServer;
	}
	
	public JSiteTree getSiteTree() {
		return settings.getSiteTree();
	}
	
	private class DisconnectListener implements PropertyChangeListener {
		
		/**
		 * When the viewer's host is cleared and no alarm session
		 * is open, tries to accept the oldest alarm.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			if (ViewerProperties.host.matches(evt)) {
				// The viewer losing its host with no open session counts as the client being free,
				// so the oldest alarm is queued.
				if (ViewerProperties.host.newValue(evt).isNone()
						&& getAlarmSessionId() == null) {
					AcceptAlarm eaa = new AcceptAlarm(EventDistributionPoint.this);
			        eaa.setAcceptType(2);
			        _log.debug("[DisconnectListener] Calling accept oldest |NOW|"); 
			        performAcceptAttempt(eaa);
				}
			}
		}
		
	}
	
	/**
	 * Listens for new alarm session rows. Row changes and deletions are ignored.
	 */
	private class AlarmSessionListener implements CachedDBTableListener {
		
		public void rowAdded(CachedDBTable source, Fqn index) {
			AlarmSession alarmSession = (AlarmSession) source.get(index);
			// Only sessions opened for this client's user session are taken. The id is set under
			// the same semaphore as cleanupAfterCallClosed.
			if (alarmSession.getUserSessionId().equals(getUserSessionId())) {
				try {
					getSemaphore().acquire();
					setAlarmSessionId(alarmSession.getAlarmSessionId());
				} catch (InterruptedException e) {
					_log.warn("[ASL: rowAdded] Got an InteruptException whilst attempting to acquire semaphore.", e);
				} finally {
					getSemaphore().release();
				}
			}
		}
		
		public void rowDeleted(CachedDBTable source, Fqn index) {}
		
		public void rowChanged(CachedDBTable source, Fqn index) {}
	}
	
	/**
	 * Runs on its own thread. The viewer is stopped and cleared before the new alarm's host,
	 * camera and time are applied.
	 */
	private class ShowAlarmTask extends Thread {
		private final Alarm alarm;
		
		ShowAlarmTask(Alarm alarm) {
			this.alarm = alarm;
		}
		
		public void run() {
			JViewer vc = (getControlSet() != null ? getControlSet().getViewerControl() : null);
			if (vc != null) {
				if (vc.getSequencer() != null
						&& Sequencer.isLive()) {
					// Live playback is stopped and pending HTTP requests are cancelled, so images
					// from the previous host cannot arrive after the switch.
					vc.getSequencer().stop();
				}
				getControlSet().getViewerControl().getHttpManager().cancelAll();
				vc.disconnect();
				vc.beginUpdate();
				String arcId = alarm.getArcId();
				MineRioDevice server = getImageServerFromArcId(arcId); //arcId looked up in the client side site tree
				Host serverAddress = getAlarmServer(alarm);
				vc.idle();
				if (server != null) {
					// The address from the alarm source replaces the site tree device's address
					// for this viewing. Without a matching device, only the host, camera and time
					// are set.
					server.setTemporaryAddress(serverAddress);
					vc.setRate(server.getBandwidthAsInt());
					vc.setPlaybackResolution(server.getReplayResolution());
					vc.setImageFormat(server.getImageFormat());
					HostData hd = HostData.getHostData(serverAddress);
					hd.setUsername(server.getUserID());
					hd.setPassword(server.getPassword().toCharArray());
					hd.setHostProperty("HostData.ArcId", server.getSiteID());
					hd.setUniversalAppendString(server.getAppendAlways());
					hd.setHighResAppendString(server.getAppendToHiRes());
					hd.setMediumResAppendString(server.getAppendToMedRes());
					hd.setLowResAppendString(server.getAppendToLowRes());
				}
				// A null server address becomes an empty option, which leaves the viewer with no
				// host.
				vc.setHost(Option.fromNull(serverAddress));
				vc.setCamera(alarm.getChannelNumber());
				// Milliseconds are converted to whole seconds, truncated; for example 1,500,999 ms
				// gives 1500.
				vc.setLocalJulianTime((int)(alarm.getTimeRaised()/1000L));
				
				uk.org.minerio.swing.State actionOnAlarm = getActionOnShowAlarm();
				
				showResponseImages(serverAddress, vc);
				
				vc.endUpdate();
				
				// An alarm whose raw text contains the patrol marker is always shown live,
				// whatever the configured action.
				if (alarm.getRaw().contains("USER-GENERATED\nPatrol")) {
					actionOnAlarm = uk.org.minerio.swing.State.LIVE;
				}
				
				// Applied after endUpdate, so the action acts on the finished configuration.
				actionOnAlarm.applyTo(vc);
			}
		}

		private void showResponseImages(final Host serverAddress,
				final JViewer vc) {
			final Integer[] respImages = alarm.getResponseImages();
			// The layout is set on the Swing event thread, while the connections below are added
			// on this thread. More than 25 images leaves the layout unchanged.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (respImages != null && respImages.length > 0) {
						
						switch(respImages.length) {
							case 1:
								vc.getLayoutPlugin().setLayout(Layout.SINGLE);
								break;
							case 2:
							case 3:
							case 4:
								vc.getLayoutPlugin().setLayout(Layout.QUAD);
								break;
							case 5:
							case 6:
								vc.getLayoutPlugin().setLayout(Layout.SIX_WAY_WIDE);
								break;
							case 7:
							case 8:
							case 9:
								vc.getLayoutPlugin().setLayout(Layout.NINE_WAY);
								break;
							case 10:
							case 11:
							case 12:
								vc.getLayoutPlugin().setLayout(Layout.TWELVE_WAY_WIDE);
								break;
							case 13:
							case 14:
							case 15:
							case 16:
								vc.getLayoutPlugin().setLayout(Layout.SIXTEEN_WAY);
								break;
							case 17:
							case 18:
							case 19:
							case 20:
							case 21:
							case 22:
							case 23:
							case 24:
								vc.getLayoutPlugin().setLayout(Layout.TWENTY_FOUR_WAY_WIDE);
								break;
							case 25:
								vc.getLayoutPlugin().setLayout(Layout.TWENTY_FIVE_WAY);
								break;
						}
					}
				}
			});
			
			if (respImages != null && respImages.length > 0) {
				vc.beginUpdate();
				int p = 0;
				boolean connected = true;
	            // Image i goes to pane i + 1. For example, 3 images pick the quad layout and fill
	            // panes 1 to 3. The loop stops at the first connection that fails. A null server
	            // address walks the array without connecting anything.
	            do {
	            	if (serverAddress != null) {
	            		connected = vc.addConnection(ImageSources.fromHostProtocolAndCamera(serverAddress, vc.getProtocol(), respImages[p]), p + 1).isRight();
	            	}
	            	p++;
	            } while (p < respImages.length && connected);
	            vc.endUpdate();
			}
		}
		
	}
	
}
