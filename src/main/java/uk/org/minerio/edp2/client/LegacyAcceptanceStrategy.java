package uk.org.minerio.edp2.client;

import fj.F;
import fj.data.Option;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import uk.org.minerio.common.edp.db.cache.Alarm;
import uk.org.minerio.common.edp.db.cache.AlarmSession;
import uk.org.minerio.common.edp.db.cache.AlarmSource;
import uk.org.minerio.common.edp.db.cache.CachedDBTable;
import uk.org.minerio.common.edp.db.cache.UserSession;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.Sequencer;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.util.Strings;

public class LegacyAcceptanceStrategy extends AcceptanceStrategy
{
	/**
	 * Returned by toString, so it is the name this strategy shows under.
	 */
	private static final String STRATEGY_NAME = "Legacy Acceptance Strategy";
	
	// Constants for the filters
	public static final int FILTER_OFF = 0;
	public static final int FILTER_SUCCESS = 1;
	public static final int FILTER_FAILURES = 2;
	
	// Constants for accepting or not, used instead of literal booleans
	// so that it is clearer in the code.
	public static final boolean ACCEPT_ALARM = true;
	public static final boolean DO_NOT_ACCEPT_ALARM = false;
	
	/**
	 * The RULE_ methods return these. They say whether the rule settled the matter, not whether
	 * the alarm is accepted.
	 */
	private static final boolean RULE_DECISION_MADE = true;
	private static final boolean RULE_NO_DECISION_MADE = false;
	
	private static final String NEWLINE = "\n";
	
	/**
	 * Results of _isPatrolRequestMadeByMe; RULE_patrolRequest decides only on the last two.
	 */
	private static final int NOT_A_PATROL_REQUEST = 0;
	private static final int PATROL_REQUEST_IS_MINE = 1;
	private static final int PATROL_REQUEST_IS_NOT_MINE = 2;
	
	
	private Logger _log;
	
	// Keeping the SDF in the class, rather than creating
	// a new one each time.
	private SimpleDateFormat _sdf = null;
	
	// Debug info collected for the alarm currently being decided upon.
	private StringBuffer sb = null;
	
	// Flag to decide if the alarm should be auto-accepted or not. 
	private boolean _autoAcceptAlarm = false;
	
	// Limits how often we dump the debug stats of the alarm cache.
	private int cacheDebugCount = 0;
	
	// Quick access to the alarm sessions, used multiple times internally.
	private CachedDBTable<AlarmSession> _alarmSessions = null;
	
	/**
	 * Maps a sequence file to the action that loads and runs it; used only as cleanup while the
	 * sequencer is live.
	 */
	private final F<File, Runnable> loadAndRunSequence;
	
	public LegacyAcceptanceStrategy(F<File, Runnable> lars) {
		loadAndRunSequence = lars;
	}
	
	/**
	 * Shared cleanup for every result that has nothing to undo or run.
	 */
	public static final Runnable doNothing = new Runnable(){
		public void run() {}
	};
	
	/** 
	 * Decision making function.
	 * @param client	{@link EventDistributionPoint} object of client in question.
	 * @param alarm		{@link Alarm} object which is being decided upon.
	 * @return The auto-accept decision together with a cleanup action.
	 */
	public AcceptanceStrategy.AutoAcceptAndCleanup clientShouldAutoAcceptAlarm(EventDistributionPoint client, Alarm alarm)
	{
		// The state is reset every time the auto accept is called.
		setAutoAcceptDecision(ACCEPT_ALARM);	// Default to ACCEPT_ALARM always.
		createAlarmDebug(alarm);
		createClientDebug(client);
		
		// TODO Possibly implement a Rule object
		Alarm[] aa = null;		// Only needed by the two site RULE_ calls, fetched in rule 8.

		
		int maxRuleCount = 10;
		AutoAcceptAndCleanup decisionAndCleanup = new AutoAcceptAndCleanup(false, doNothing);
		// Stop executing once one of the rules has made a decision.
		for( int count = 1; count <= maxRuleCount && decisionAndCleanup.accept == RULE_NO_DECISION_MADE; count++ )
		{
			switch(count)
			{
				// Must run first: every later rule dereferences client and alarm without checking
				// them.
				case  1: decisionAndCleanup = AutoAcceptAndCleanup.lift(RULE_nullPointerTest(client, alarm));						break;
				case  2: decisionAndCleanup = AutoAcceptAndCleanup.lift(RULE_clientLoggedIn(client, alarm));						break;
				// Runs before the busy check so that a client's own patrol request clears its busy
				// flag and is accepted instead of being refused as busy.
				case  4: decisionAndCleanup = AutoAcceptAndCleanup.lift(RULE_patrolRequest(client, alarm));							break;
				case  5: decisionAndCleanup = AutoAcceptAndCleanup.lift(RULE_isClientBusy(client)); 								break;
				case  6: decisionAndCleanup = AutoAcceptAndCleanup.lift(RULE_alarmAlreadyAccepted(alarm)); 							break;
				case  7: decisionAndCleanup = AutoAcceptAndCleanup.lift(RULE_clientDealingWithThisSite(client, alarm)); 				break;
				
				// The alarm array is fetched once here and shared with rule 9. Rule 9 is reached
				// only after rule 8, so aa is always set when it is used.
				case  8: aa = getAlarmArray(client); decisionAndCleanup = AutoAcceptAndCleanup.lift(RULE_clientDealingWithDifferentSite(client,alarm,aa));		break;
				case  9: decisionAndCleanup = AutoAcceptAndCleanup.lift(RULE_otherClientDealingWithThisSite(client,alarm, aa)); 				break;
				// This rule builds its own result because in the sequencer branch it supplies a
				// cleanup action as well as the decision.
				case 10: decisionAndCleanup = RULE_clientAlreadyConnected(client, alarm);							 									break;
				
				// Never reached by the loop, the rule is disabled.
				case 999: decisionAndCleanup = AutoAcceptAndCleanup.lift(RULE_alarmBelongsToClosedUserSession(client, alarm));
					break;
				default:
					break;
			}
		}
		reportDebug();
		
		// The verdict comes from _autoAcceptAlarm, which stays ACCEPT_ALARM if no rule decided.
		// The cleanup comes from whichever rule ended the loop, or doNothing if none did.
		return new AutoAcceptAndCleanup(shouldAutoAccept(), decisionAndCleanup.runnable);
	}
	
	public String toString()
	{
		return STRATEGY_NAME;
	}
	
	/**
	 * Converts the given time to a human-readable string.
	 * @param time	The system time in milliseconds.
	 * @return		The formatted time string.
	 */
	private String getTimeStr(long time)
	{
		if(_sdf == null)
			_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		
		// Date.format uses the formatter's own time zone, not this calendar's, so the zone offset
		// printed by Z is the formatter's.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		c.setTimeInMillis(time);
		String retStr = _sdf.format(c.getTime());
		
		return retStr;
	}
	
	/**
	 * Appends a line to the debug info of the current alarm, if debug is on.
	 * @param msg	The line to append.
	 */
	private void debug(String msg)
	{
		if(isDebugOn())
		{
			// The buffer is created lazily and reportDebug sets it back to null, so each decision
			// starts with an empty buffer.
			if(sb == null)
				sb = new StringBuffer();
			sb.append(msg);
			sb.append(NEWLINE);
		}
	}
	
	/**
	 * Logs the collected debug info if the decision passes the filter, then clears it.
	 */
	private synchronized void reportDebug()
	{
		if(isDebugOn() && sb != null)
		{
			String dbgMsg = null;
			// With debug on but neither matching filter set, the collected text is dropped without
			// being logged.
			if(shouldAutoAccept() && isFilterSet(FILTER_SUCCESS))
				dbgMsg = "#### SUCCESS ";
			if(!shouldAutoAccept() && isFilterSet(FILTER_FAILURES))
				dbgMsg = "@@@@ FAILURE ";
			
			if(dbgMsg != null)
			{
				dbgMsg += "==========================================";
				debug(dbgMsg);
				getLog().info(sb.toString());
			}
			// Cleared whether or not anything was logged, so text never carries over to the next
			// alarm.
			sb = null;
		}
	}
	
	/* ALWAYS USE THIS METHOD FIRST TO ENSURE THAT THE PROVIDED OBJECTS ARE NOT NULL POINTERS */
	private boolean RULE_nullPointerTest(EventDistributionPoint client, Alarm alarm)
	{
		boolean retBool = RULE_NO_DECISION_MADE;
		if ( client == null || alarm == null )
		{
			retBool = RULE_DECISION_MADE;
			_autoAcceptAlarm = DO_NOT_ACCEPT_ALARM;
			if( isDebugOn() )
			{
				String f = "";
				if(alarm  == null) f += "Alarm == null ";
				if(client == null) f += "Client == null ";
				
				debug(f);
			}
		}
		return retBool;
	}
	
	/** Used to make sure that we don't accept for a client that isn't logged in. */
	private boolean RULE_clientLoggedIn(EventDistributionPoint client, Alarm alarm)
	{
		boolean retBool = RULE_NO_DECISION_MADE;
		if (client != null)
		{
			// A client that is not logged in is refused. A null client falls through here because
			// rule 1 has already decided that case.
			if(client.isLoggedIn() == false)
			{
				retBool = RULE_DECISION_MADE;
				_autoAcceptAlarm = DO_NOT_ACCEPT_ALARM;
				if( isDebugOn() )
				{
					String f = "CLIENT IS NOT LOGGED IN! : ";
					if(alarm  == null) f += "Alarm == null ";
					if(client == null) f += "Client == null ";
					
					debug(f);
				}	
			}
		}
		return retBool;
	}
	
	/*
	 * Refuses alarms whose alarm session belongs to a closed or missing user session.
	 * Currently disabled, the rule loop never reaches it.
	 */
	private boolean RULE_alarmBelongsToClosedUserSession(EventDistributionPoint client, Alarm alarm)
	{
			int aid = alarm.getAlarmId();
			if( aid == 142134 )
			{
				Logger.getLogger(this.getClass()).info("me");
			}
			boolean retBool = RULE_NO_DECISION_MADE;
			if( client != null && alarm != null )
			{
				// Get the tables from the client's data-source. . .
				CachedDBTable<UserSession> userSessions = client.getCacheManager().getTableFor(UserSession.class);
				CachedDBTable<AlarmSession> alarmSessions = getAlarmSessions(client);
				
				// Check if the tables are available before using them. . .
				if(alarmSessions != null && userSessions != null)
				{
					// Get the alarm session related to the alarm that we are trying to auto-accept
					
					String aas = alarm.getAlarmSessionId();
					// If the alarmSessionId is null or "-=- No Alarm Session -=-" then the current alarm does not have an alarm session assigned to it.
					if(aas != null && aas.equals("-=- No Alarm Session -=-") == false)
					{
						AlarmSession as = alarmSessions.getFromKey(aas);
						// Now check the alarm session isn't null. . .
						if( as != null )
						{
							// Now check that it's user session is open
							String us = as.getUserSessionId();
							// Do another null check before getting the user session.
							if(us != null)
							{
								UserSession u = userSessions.getFromKey(us);
								// Refuses when the user session is missing or has a logout time
								// set, i.e. greater than zero.
								if( u == null || (u != null && u.getLogoutTime() > 0))
								{
									retBool = RULE_DECISION_MADE;		// We have made a decision
									_autoAcceptAlarm = DO_NOT_ACCEPT_ALARM;	// We have decided not to talk to this client.
									
									// Add error reporting to log for debugging purposes.
									if(isDebugOn())
									{
										String f = "alarmBelongsToClosedAlarmSession : ";
										if(alarm  == null) f += "Alarm == null ";
										if(client == null) f += "Client == null ";
										
										debug(f);
									}
								}
							}
						}
					}
				}
			}
			return retBool;
	}
	
	/**
	 * Patrol requests requested by the client in question. We don't want to block these even if the client is busy,
	 * so the client is marked as not busy when the request is its own.
	 * 
	 * @param alarm
	 * @param client
	 * @return	boolean to denote whether a decision was made. 
	 */
	private boolean RULE_patrolRequest(EventDistributionPoint client, Alarm alarm)
	{
		boolean retBool = RULE_NO_DECISION_MADE;
		// Make one call to the method rather than call and then getting the value from a member variable
		int patrolResponse = _isPatrolRequestMadeByMe(client, alarm);
		// Now check the response. . .
		if( patrolResponse == PATROL_REQUEST_IS_MINE )
		{
			// Clears the busy flag on the client itself, not only for this decision, so rule 5
			// does not block the client's own patrol.
			client.setUserBusy(false);
			_autoAcceptAlarm = true;
			retBool = RULE_DECISION_MADE;
			debug("Decided alarm is client patrol request and is mine.");
		}
		else if( patrolResponse == PATROL_REQUEST_IS_NOT_MINE)
		{
			_autoAcceptAlarm = false;
			retBool = RULE_DECISION_MADE;
			debug("Decided alarm is client patrol request and is *NOT* mine.");
		}
		// If NOT_A_PATROL_REQUEST, we ignore it, and move on. . .
		return retBool;
	}
	
	/**
	 * Has the client got an accepted alarm that it is dealing with at the moment ?
	 * @param client	{@link EventDistributionPoint} object of client in question.
	 */
	private boolean RULE_isClientBusy(EventDistributionPoint client)
	{
		boolean retBool = RULE_NO_DECISION_MADE;
		// Refuses every alarm while the user is busy. Only the client's own patrol requests bypass
		// this, because rule 4 runs first.
		if(client.isUserBusy())
		{
			_autoAcceptAlarm = DO_NOT_ACCEPT_ALARM;
			retBool = RULE_DECISION_MADE;
			debug("Decided client is user busy.");
		}
		return retBool;
	}
	
	
	/**
	 * Do we want to accept an already accepted alarm ? Or in other words, if an alarm has already been accepted (by one of the clients)
	 * do we care what happens to it now ? 
	 * @param alarm		{@link Alarm} object which is being decided upon.
	 */
	private boolean RULE_alarmAlreadyAccepted(Alarm alarm)
	{
		boolean retBool = RULE_NO_DECISION_MADE;
		
		// An alarm with any session id other than the "-=- No Alarm Session -=-" marker counts as
		// already accepted and is refused.
		if(_alarmAlreadyAccepted(alarm))
		{
			retBool = RULE_DECISION_MADE;
			_autoAcceptAlarm = DO_NOT_ACCEPT_ALARM;
			debug("Alarm already accepted.");
		}
		return retBool;
	}
	
	/**
	 * Is the client in question dealing with an alarm from the same site as the current alarm ?
	 * If the client is dealing with anything related to that site, then it should get it. 
	 * If the client in question is busy dealing with an alarm from a different site, 
	 * then this case will be handled by another rule later.
	 * 
	 * @param alarm
	 * @param client
	 * @return		boolean to denote whether a decision was made.
	 */
	private boolean RULE_clientDealingWithThisSite(EventDistributionPoint client, Alarm alarm)
	{
		boolean retBool = RULE_NO_DECISION_MADE;
		
		// Accepts when the alarm's arc id is one of the client's valid arc ids. A client with no
		// alarm session, or with no valid arc ids, gets no decision here.
		if(_clientDealingWithThisSite(client, alarm))
		{
			retBool = RULE_DECISION_MADE;
			_autoAcceptAlarm = ACCEPT_ALARM;
			debug("Decided client is dealing with different site.");
		}
		return retBool;
	}

	/**
	 * Is the client in question dealing with an alarm from a different site ?
	 * @param alarm
	 * @return		boolean to denote whether a decision was made.
	 */
	private boolean RULE_clientDealingWithDifferentSite(EventDistributionPoint client, Alarm alarm, Alarm[] aa)
	{
		boolean retBool = RULE_NO_DECISION_MADE;
		
		// Refuses when the client's own open alarm session holds an alarm from another arc id.
		if(_clientDealingWithDifferentSite(client, alarm, aa))
		{
			retBool = RULE_DECISION_MADE;
			_autoAcceptAlarm = DO_NOT_ACCEPT_ALARM;
			debug("Decided client is dealing with different site.");
		}
		return retBool;
	}

	/**
	 * Is another client dealing with the site ?
	 * @param client
	 * @param alarm
	 * @return		boolean to denote whether a decision was made.
	 */
	private boolean RULE_otherClientDealingWithThisSite(EventDistributionPoint client, Alarm alarm, Alarm[] aa)
	{
		boolean retBool = RULE_NO_DECISION_MADE;
		
		// Refuses when some open session other than a closed one is already handling an alarm with
		// the same arc id.
		if(_otherClientDealingWithThisSite(client, alarm, aa))
		{
			retBool = RULE_DECISION_MADE;
			_autoAcceptAlarm = DO_NOT_ACCEPT_ALARM;
			debug("Decided other client dealing with this site.");
		}
		return retBool;
		
	}
	
	private String getAddressOf(String hostname)
	{
	    String ipAddress = hostname;
	    
	    // Strings made only of digits and dots, including the empty string, are returned
	    // unchanged. Anything else, including a value with a ":port" suffix, goes to DNS
	    // resolution. On failure the input is returned unchanged, so callers always get back
	    // either the address or the original string.
	    if (hostname != null && !hostname.matches("[\\d\\.]*"))
	    { // means there exists a non-digit or non '.', i.e. it's a name so must be resolved
	        try
            {
                ipAddress = InetAddress.getByName(hostname).getHostAddress();
            }
            catch (UnknownHostException e)
            {
                getLog().warn("Unable to resolve address: " + hostname);
            }
	    }
	    
	    return ipAddress;
	}
	
	/**
	 * Is the client in question already connected ? If so to what server/site ? If this site
	 * does not match the current site then we cannot accept the new alarm. 
	 * Also, if the current client is not connected to any server, then allow the connection.
	 * 
	 * During a sequencer run the alarm is always accepted and the sequence is reloaded
	 * and run as cleanup, otherwise the method behaves as normal.
	 * 
	 * @param client
	 * @param alarm
	 * @return		the decision and cleanup action.
	 */
	private AutoAcceptAndCleanup RULE_clientAlreadyConnected(EventDistributionPoint client, Alarm alarm)
	{
		boolean retBool = RULE_NO_DECISION_MADE;
		
		if(_clientAlreadyConnected(client))
		{
			// While the sequencer is live, a connected client always accepts. The current sequence
			// file, if any, is reloaded and run as cleanup after the decision. The returned true
			// only ends the rule loop.
			if( Sequencer.isLive() )
			{
				_autoAcceptAlarm = true;

				final Option<File> name = Sequencer.getFile();

				return new AutoAcceptAndCleanup(true, new Runnable() { public void run() {
					// Iterating the Option runs the sequence zero or one times. Nothing runs when
					// no file is set.
					for(File filename : name) loadAndRunSequence.f(filename).run();
				}
				});
			}

			// Both sides go through getAddressOf so that a host name and its address compare
			// equal.
			String alarmServer = getAddressOf(_getAlarmServer(client, alarm));
			String connectedServer = getAddressOf(_getConnectedServer(client));
			if(alarmServer != null)
			{
				// Case-insensitive comparison. A different connected server means the client is
				// refused; when they match, no decision is made.
				if( Strings.equalsIgnoreCase(connectedServer, alarmServer) == false)
				{
					_autoAcceptAlarm = false;
					retBool = true;
					debug("Decided already connected to a site and it is not this one.");
				}
				debug("$$$$ alarmServer not null, nothing else checked." + NEWLINE);
			}
			else
			{
				// The alarm server lookup can return null; refuse this alarm and move on.
				_autoAcceptAlarm = false;
				retBool = true;
				debug("Alarm server appears to be null.");
			}
		}
		
		// Reached only outside the sequencer branch. A client that is not connected gets no
		// decision and falls back to the default ACCEPT_ALARM.
		return AutoAcceptAndCleanup.lift(retBool);
	}
	
	
	
	
	/**
	 * The internals of the acceptance strategy code, not available
	 * to other classes that use the acceptance strategy set.
	 */
	
	/**
	 * Get the Logger instance.
	 * @return	Logger instance.
	 */
	private Logger getLog()
	{
		// Created on first use and kept for the life of the instance.
		if(_log == null)
			_log = Logger.getLogger(LegacyAcceptanceStrategy.class);
		
		return _log;
	}
	
	/**
	 * Set the decision taken.
	 * @param aad		boolean to decide either {@link LegacyAcceptanceStrategy#ACCEPT_ALARM} or {@link LegacyAcceptanceStrategy#DO_NOT_ACCEPT_ALARM}
	 */
	private void setAutoAcceptDecision(boolean aad)
	{
		// Called at the start of every decision so the state from the previous alarm is
		// overwritten.
		_autoAcceptAlarm = aad;
	}
	
	/**
	 * Returns the value of {@link LegacyAcceptanceStrategy#ACCEPT_ALARM} 
	 * or {@link LegacyAcceptanceStrategy#DO_NOT_ACCEPT_ALARM}, depending on decision. . .
	 * @return 	boolean of {@link LegacyAcceptanceStrategy#ACCEPT_ALARM} or {@link LegacyAcceptanceStrategy#DO_NOT_ACCEPT_ALARM}
	 */
	private boolean shouldAutoAccept()
	{
		return _autoAcceptAlarm;
	}
	
	/**
	 * Adds the alarm info to the debug output, only when debug is on.
	 * @param alarm	{@link Alarm} alarm object this method is getting debugging details of.
	 */
	private void createAlarmDebug(Alarm alarm)
	{
		if(isDebugOn())
		{
			debug(NEWLINE);
			if(alarm != null)
			{
				debug("======== " + " clientShouldAutoAcceptAlarm(" + alarm.getAlarmId() + ") ========");
				debug("== Alarm details:  " );
				debug("                   [Alarm Session Id: " + alarm.getAlarmSessionId() 	+ "]");
				debug("--                 [ArcId:" 			+ alarm.getArcId() 				+ "]");
				debug("--                 [Alarm Id: " 		+ alarm.getAlarmId() 			+ "]");
				debug("--                 [Alarm Source Id: " 	+ alarm.getAlarmSourceId() 		+ "]");
				debug("--                 [Alarm Trigger Id: " 	+ alarm.getAlarmTriggerId() 	+ "]");
				debug("--                 [Alarm Priority Id: " + alarm.getPriorityId() 		+ "]");
				debug("--                 [Alarm Raised By: "   + alarm.getRaisedBy() 			+ "]");
				debug("--                 [Alarm Time Raised: " + alarm.getTimeRaised() 	+ "  {" + getTimeStr(alarm.getTimeRaised()) + "}" + "  ]");
			}
		}
	}
	
	/**
	 * Adds details about the client that was passed in to the debug output,
	 * only when debug is on.
	 * @param client	{@link EventDistributionPoint} client object this method gets debugging details of. 
	 */
	private void createClientDebug(EventDistributionPoint client)
	{
		if(client != null && isDebugOn())
		{
			debug("== My Details:");
			debug("--                 [My User Session Id: " + client.getUserSessionId() 	+  "]");
			debug("--                 [My Alarm Session Id: " + client.getAlarmSessionId() 	+  "]");
		}
	}
	
	/**
	 * Fast access to the alarmSessions cache.
	 * The null pointer checks are done in here, rather than in each little sub-method.<br/>
	 * If the _alarmSessions cache is null when it is accessed, it will be fetched
	 * again on the next call, and the problem is reported in the log.
	 * 
	 * @param edp		{@link EventDistributionPoint} edp instance for client that is accessing this method.
	 * @return			{@link CachedDBTable}	Table of {@link AlarmSession} objects.
	 */
	private CachedDBTable<AlarmSession> getAlarmSessions(EventDistributionPoint edp)
	{
		// Test exact cause of error in method. . .
		if(edp != null)
		{
			// The first non-null table found is kept for the life of the instance and reused for
			// later clients. While it is still null, each call tries again.
			if(_alarmSessions == null)
				if(edp.getCacheManager() != null)
					_alarmSessions = edp.getCacheManager().getTableFor(AlarmSession.class);
				else
					getLog().warn("!!! Supplied EDP.cacheManager is null !!!");
		}
		else
			getLog().error("!!! Supplied EDP is null !!!");
		
		// Finally, if we reach this point and _alarmSessions is still null
		// then we have an extremely serious condition.
		if(_alarmSessions == null)
			getLog().error("SERIOUS ERROR: Returning a null pointer to getAlarmSessions() call.");
		return _alarmSessions;
	}
	
	
	/**
	 * Checks whether the alarm is a user patrol request and whether this client made it.
	 * @param	client	{@link EventDistributionPoint} object for the current client.
	 * @param	alarm	{@link Alarm} object currently being auto-accept decided upon.
	 * @return 	NOT_A_PATROL_REQUEST, PATROL_REQUEST_IS_MINE or PATROL_REQUEST_IS_NOT_MINE.
	 */
	private int _isPatrolRequestMadeByMe(EventDistributionPoint client, Alarm alarm)
	{
		// Any subroutine should make a debug call at its start
		// otherwise there is no way of knowing where in the code
		// a problem may be.
		debug("-- ++++ isPatrolRequestMadeByMe +++++");
		int retInt = NOT_A_PATROL_REQUEST;  // Default to not a patrol request.
		// A trigger id of 6 marks a user patrol request. The request is "mine" when raisedBy
		// equals this client's user session id.
		if(alarm.getAlarmTriggerId() == 6)
		{
			debug("-- Alarm is user patrol");
			if(client.getUserSessionId().equals(alarm.getRaisedBy()))
				retInt = PATROL_REQUEST_IS_MINE;
			else
				retInt = PATROL_REQUEST_IS_NOT_MINE;
		}
		// Always make sure to dump out the return value.
		debug("-- ----- isPatrolRequestMadeByMe -- RETURNING:'" + retInt + "' -----");
		return retInt;
	}

	private static boolean _alarmAlreadyAccepted(Alarm alarm)
	{
		// True when the session id is set and is not the "-=- No Alarm Session -=-" marker.
		return	alarm.getAlarmSessionId() 				!= null && 
				alarm.getAlarmSessionId().equals("-=- No Alarm Session -=-") 	== false;
	}
	
	
	/**
	 * Double checks that the client that has been passed in to the method
	 * is currently dealing with an alarm from the same site as the alarm 
	 * that is being checked.
	 * @param edp	{@link EventDistributionPoint} of the client being queried.
	 * @param alarm	{@link Alarm} of the alarm being queued.
	 * @return boolean of discovered busy
	 */
	private boolean _clientDealingWithThisSite(EventDistributionPoint edp, Alarm alarm)
	{
		debug("-- +++++ clientDealingWithThisSite +++++");
		boolean retBool = false;
		String dbgMsg;
		// Without an alarm session on the client this returns false, so the decision passes to the
		// later rules.
		if( alarm != null && edp.getAlarmSessionId() != null)   
		{
			String[] arcIds = edp.getValidArcIds();
			if(arcIds != null && arcIds.length > 0) // we have a non-null array with members in it
			{
				String alarmArcId = alarm.getArcId();
				if( edp.isValidArcId(alarmArcId) )
				{
					if(isDebugOn())
					{
						dbgMsg = "1. Decision based on client already dealing with this arcId " + alarmArcId;
						debug(dbgMsg);
					}
					retBool = true;
				}
			}
			else // we have a null or empty array returned so there are possibly no current alarms
			{
				if(isDebugOn())
				{
					dbgMsg = "2. Decision based on client not having any current arcIds";
					debug("2. Decision based on client not having any current arcIds");
				}
				retBool = false;
			}
		}
		debug("-- ----- clientDealingWithThisSite -- RETURNING:'" + retBool + "' -----");
		return retBool;
	}
	
	/**
	 * Return currently cached array of alarms.
	 * @param edp {@link EventDistributionPoint} of the current client.
	 * @return Array of {@link Alarm} objects.
	 */
	private Alarm[] getAlarmArray(EventDistributionPoint edp)
	{
		// Starts from an empty array so callers can loop over the result without null checks, even
		// when there is no edp or cache manager.
		Alarm[] aa = new Alarm[0]; // Start with a new blank array, so that returned value is never null
		
		if(edp != null)
		{
			if (edp.getCacheManager() != null )
			{
				CachedDBTable<Alarm> as = edp.getCacheManager().getTableFor(Alarm.class);
				
				aa = as.toArray(aa);
				if(isDebugOn())
				{
					// The post-increment passes 30 only on the 32nd call, so the stats are logged
					// every 32 calls made with debug on, and the count then restarts.
					if(cacheDebugCount++ > 30)
					{
						as.logDebugStats();
						cacheDebugCount = 0;
					}
				}
			}
		}
		

		return aa;
	}
	
	/**
	 * Double checks that the client that has been passed in to the method
	 * is currently dealing with an alarm from a different site as the alarm
	 * that is being checked. Does nothing sneaky here, just returns boolean
	 * value.
	 * @param edp		{@link EventDistributionPoint} of the client in question.
	 * @param alarm	{@link Alarm} that is being sent to the client.
	 */
	private boolean _clientDealingWithDifferentSite(EventDistributionPoint edp, Alarm alarm,  Alarm[] aa)
	{
		// Returns false unless conditions within method are met
		debug("-- +++++ clientDealingWithDifferentSite +++++");
		boolean retBool = false;
		String dbgMsg;
		
		if (alarm != null && edp.getAlarmSessionId() != null)
		{

			CachedDBTable<AlarmSession> alarmSessions = getAlarmSessions(edp);
			// Stops at the first matching alarm. An empty array gives false.
			for( int count = 0; count < aa.length && retBool == false; count++ )
			{
				Alarm temp = aa[count];
				if( temp != null && temp.getAlarmSessionId() != null && temp.getAlarmSessionId().equals("-=- No Alarm Session -=-") == false )
				{
					// Make sure that the temp alarm is actually assigned to an alarmSession
					// object which has not had a close time added to it.
					AlarmSession alarmSession = alarmSessions.getFromKey(temp.getAlarmSessionId());
					// Only alarm sessions with no close time, meaning getCloseTime is 0, count as
					// still being dealt with.
					if(alarmSession != null && alarmSession.getCloseTime() == 0)
					{
						// The edp is dealing with an alarm of its own session from another site
						if (		temp.getAlarmSessionId().equals(edp.getAlarmSessionId()) 		&& 
								!temp.getArcId()		     .equals(alarm.getArcId())) 
						{
							if(isDebugOn())
							{
								dbgMsg = "1. Decision based on alarm id "		+ 
										temp.getAlarmId() 		     	+ 
										" belonging to Alarm session "     	+ 
										temp.getAlarmSessionId()      	+
										" with ARC Id= "					+
										temp.getArcId();
								debug(dbgMsg);
							}
							retBool = true; // there is another alarm with the same sessionId but a different arcId. Thus leading to the decision that we do not accept
						}
					}
				}
			}
		}
		else if( isDebugOn() )
		{			
			String f = "";
			if(edp.getAlarmSessionId() == null) f += "edp.getAlarmSessionId() == null ";
			if(alarm == null)	f += "Alarm == null";
			
			dbgMsg = "-- " + f;
			debug(dbgMsg);
		}

		debug("-- ----- clientDealingWithDifferentSite -- RETURNING:'" + retBool + "' -----");
		
		return retBool;
	}
	
	/**
	 * Is another different client dealing with the same site ? 
	 * We don't want dupes.
	 * @param edp		{@link EventDistributionPoint} of the client in question.
	 * @param alarm	{@link Alarm} of the current alarm being received.
	 * @return 			true if another client is dealing with the site
	 */
	private boolean _otherClientDealingWithThisSite(EventDistributionPoint edp, Alarm alarm, Alarm[] aa)
	{
		debug("-- +++++ otherClientDealingWithThisSite +++++");
		CachedDBTable<AlarmSession> alarmSessions = getAlarmSessions(edp);
		String dbgMsg;
		boolean retBoolean = false; // Flag to stop the loop once a decision is made
		// Scans every cached alarm and stops at the first one showing that this site is already
		// being handled.
		for( int count = 0; count < aa.length && retBoolean == false; count++ )
		{
			Alarm temp = aa[count];
			if(temp != null)    // alarm is null for some reason
			{
				if(temp.getArcId().equals("") == false)
				{
					if(temp.getArcId().equals(alarm.getArcId()))		// Same site as the alarm being decided upon
					{
						if( temp.getAlarmSessionId() != null && temp.getAlarmSessionId().equals("-=- No Alarm Session -=-") == false )
						{
							AlarmSession alarmSession = alarmSessions.getFromKey(temp.getAlarmSessionId());
							// Per the branch below, status id 2 marks a session that has been
							// removed, so such sessions are ignored.
							if(alarmSession != null && alarmSession.getStatusId() != 2)
							{
								// A client with its own alarm session treats any open session on
								// this site as taken.
								if(edp.getAlarmSessionId() != null)
								{
									if(isDebugOn())
									{
										dbgMsg = "1. Decision based on alarm id " + 
												temp.getAlarmId() + 
												" belonging to Alarm session " 
												+ temp.getAlarmSessionId() + 
												"with Alarm session status of " 
												+ alarmSession.getStatusId();
										debug(dbgMsg);
									}
									retBoolean = true;		// If there is a 'temp' alarm that is dealt with then there must be another client out there, who is dealing with this alarm
									// or an alarm for the same site.
								}
								else if(temp.getAlarmSessionId().length() > 16)   // alarm session assigned by a client
								{	
									CachedDBTable<UserSession> userSessions = edp.getCacheManager().getTableFor(UserSession.class);

									if(userSessions != null)
									{
										String us = alarmSession.getUserSessionId();
										if(us != null)
										{
											UserSession u = userSessions.getFromKey(us);
											// A logout time of zero or less means the user session
											// is still open, so the site counts as taken.
											if(u != null && u.getLogoutTime() <= 0)
											{
												if(isDebugOn())
												{
													dbgMsg = "2.2 Success Decision based on current userSession being active for alarm id " + 
															temp.getAlarmId() + " belonging to Alarm session " + 
															temp.getAlarmSessionId() ;
													debug(dbgMsg);
												}
												// if userSession isn't null and hasn't been logged out
												retBoolean = true;
											}
											else
											{
												if(isDebugOn())
												{
													dbgMsg = "2.1 Ignore Decision based on current userSession being either null or logged out for alarm id " + 
															temp.getAlarmId() + " belonging to Alarm session " + temp.getAlarmSessionId();
													debug(dbgMsg);
												}
											}
										}
										else
										{
											if(isDebugOn())
											{
												dbgMsg = "2.3 Ignore Decision based on no userSession being available in the alarmSession for alarm id " + 
														temp.getAlarmId() + " belonging to Alarm session " + temp.getAlarmSessionId(); 
												debug(dbgMsg);
											}
										}
									}
								}
								else
								{
									// This class has no knowledge of other edp objects.
									if( isDebugOn() )
									{
										dbgMsg = "2.4 Ignore Decision based on current " + 
												"alarmSession being null and alarm id " + 
												temp.getAlarmId() + " belonging to Alarm session " + 
												temp.getAlarmSessionId(); 
										debug(dbgMsg);
									}
								}
							}
							else // alarm session missing or status ID is == 2, thus removed
							{
								if(isDebugOn())
								{
									dbgMsg = "3. Ignore based on alarmSession being null or alarmSession being closed. " + 
											"Alarm id: " + temp.getAlarmId()  + " belonging to Alarm session " 		+ 
											temp.getAlarmSessionId();
									debug(dbgMsg);
								}
							}
						}
						else
						{
							if(isDebugOn())
							{
								dbgMsg = "4. Ignore based on temp alarmSession being  -=- No Alarm Session -=-";
								debug("4. Ignore based on temp alarmSession being " + " -=- No Alarm Session -=-");
							}
						}
					}
					else
					{
						if(isDebugOn())
						{
							dbgMsg = "5. Decision based on ARC id's being different. " 	+
									"Current [AlarmID] ARC id: [" + temp.getAlarmId() + "] " 		+ 
									temp.getArcId() + " Testing for ARC Id " 						+ 
									alarm.getArcId(); 
							debug(dbgMsg);
						}
					}
				}
				else
				{
					if(isDebugOn())
					{
						dbgMsg = "6. Decision based on ARC id's for temp being empty.";
						debug("6. Decision based on ARC id's for temp being empty.");
					}
				}
			}
			else
			{
				if(isDebugOn())
				{
					dbgMsg = "7. Decision based on temp alarm being null";
					debug("7. Decision based on temp alarm being null");
				}
			}
		}
		debug("-- ----- otherClientDealingWithThisSite -- RETURNING:'" + retBoolean + "' -----");
		return retBoolean;
	}
	
	/**
	 * Return true if the client passed in to the method is already connected
	 * to a server. This then leads us onto the next rule, "is this client 
	 * already connected to the same site as the alarm being sent ?"
	 * @param edp	{@link EventDistributionPoint} of the client that is being queried.
	 * @return		boolean for client connection state
	 */
	private boolean _clientAlreadyConnected(EventDistributionPoint edp)
	{
		// Connected means the viewer control reports a host. The sequencer and server comparison
		// rules depend on this.
		return _getConnectedServer(edp) != null;
	}
	
	/**
	 * Return the name of the server currently connected to. The 
	 * return from this method is used to compare with return from
	 * {@link LegacyAcceptanceStrategy#_getAlarmServer(EventDistributionPoint, Alarm)}
	 * to see if the client we are making auto-accept decisions about is already connected
	 * to that server.
	 * @param edp	{@link EventDistributionPoint} of the client in question
	 * @return		{@link String} value of the server that the client is connected to right now. . .
	 */
	private String _getConnectedServer(EventDistributionPoint edp)
	{
		debug("-- +++++ getConnectedServer +++++");
		JViewer vc = (edp.getControlSet() != null ? edp.getControlSet().getViewerControl() : null);

		String retString = null;

		if(vc != null)
			retString = vc.getHost().map(Hosts.toString).orSome((String)null);
		debug("-- ----- getConnectedServer -- RETURNING:'" + retString + "' -----");
		return retString;
	}
	
	/**
	 * Return the ip address and port of the alarm server that sent the alarm
	 * that we are currently checking.
	 * @param edp
	 * @param alarm
	 * @return		MineRio Alarm Source IP address and port in the form of ip:port	
	 */
	private String _getAlarmServer(EventDistributionPoint edp, Alarm alarm)
	{
		StringBuilder sb = new StringBuilder();
		debug("-- +++++ getAlarmServer +++++");
		
		CachedDBTable<AlarmSource> table = edp.getCacheManager().getTableFor(AlarmSource.class);
		AlarmSource alarmSource = table.getFromKey(alarm.getAlarmSourceId());
		String retString = null;
		
		if(alarmSource != null)
		{
			sb.append(alarmSource.getIpAddress());
			if (alarmSource.getPort() != 80)
			{
				sb.append(":");
				sb.append(alarmSource.getPort());
			}
			
			retString = sb.toString();
		}
		//	if port == 80, don't display it.
		debug("-- ----- getAlarmServer -- RETURNING:'" + retString + "' -----");
		
		// Null when the alarm source id is not found in the cache. RULE_clientAlreadyConnected
		// refuses the alarm in that case.
		return retString;
	}

}
