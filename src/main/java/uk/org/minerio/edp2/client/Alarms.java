/*
 * Alarms passes changes in a cached alarm table on to registered AlarmsListeners as AlarmsEvents.
 * It subscribes itself to the alarm table and an inner adapter to the alarm-session table. Added,
 * changed and deleted alarm rows become raised, updated and closed events. A changed session whose
 * close time is above zero closes every alarm carrying that session's id, in one event. A new
 * listener first receives one raised event listing the alarms open at that moment.
 */
package uk.org.minerio.edp2.client;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;

import uk.org.minerio.common.edp.db.cache.Alarm;
import uk.org.minerio.common.edp.db.cache.AlarmSession;
import uk.org.minerio.common.edp.db.cache.CachedDBTable;
import uk.org.minerio.common.edp.db.cache.CachedDBTableListener;

/**
 * The Alarms instance keeps track of which alarms are open.
 */
public class Alarms implements CachedDBTableListener {
	
	/**
	 * Marks an alarm that belongs to no session; such alarms count as open in addAlarmsListener.
	 * The check uses equals, not identity.
	 */
	private static final String NO_ALARM_SESSION = "-=- No Alarm Session -=-";

	/**
	 * Created on first use by getListeners as a Vector; every notification loop iterates over it.
	 */
	private List<AlarmsListener> _listeners;
	private CachedDBTable<AlarmSession> _alarmSessionsTable;
	private CachedDBTable<Alarm> _cachedDBTable;
	private Logger _log;
	
	/**
	 * Kept as one instance so the object added to a session table is the same one later removed
	 * from it.
	 */
	private AlarmSessionAdapter _alarmSessionAdapter;
	
	/**
	 * Each setter detaches from any previous table before attaching to the new one, so passing
	 * null leaves this object subscribed to nothing on that side.
	 */
	public Alarms(CachedDBTable<Alarm> alarmsTable, CachedDBTable<AlarmSession> alarmSessionsTable) {
		this.setAlarmSessionsTable(alarmSessionsTable);
		this.setCachedDBTable(alarmsTable);
	}

    private Logger getLog()
    {
	if(_log == null) _log = Logger.getLogger(Alarms.class);
	return(_log);
    }

    
	/******************    CachedDBTableListener implementation     ***********************/
    
    @Override
    public void rowAdded(CachedDBTable sender, Fqn alarmUID) {
	// Callbacks are dropped once the alarm table has been cleared with setCachedDBTable(null).
	if(this.getCachedDBTable() != null) {
	    rowAdded(alarmUID);
	}
    }

    @Override
    public void rowChanged(CachedDBTable sender, Fqn alarmUID) {
	if(this.getCachedDBTable() != null) {
	    rowChanged(alarmUID);
	}
    }

    @Override
    public void rowDeleted(CachedDBTable sender, Fqn alarmUID) {
	if(this.getCachedDBTable() != null) {
	    rowDeleted(alarmUID);
	}
    }
    
    
	/******************    Public        ***********************/
	
	public void addAlarmsListener(AlarmsListener listener)
	{
		// Registering the same listener twice does nothing: no snapshot is sent and the list is
		// unchanged.
		if(!this.getListeners().contains(listener)) {
			AlarmsEvent alarmsEvent = new AlarmsEvent(AlarmsEventType.ALARMS_RAISED);

			// Gathers a single ALARMS_RAISED snapshot of the alarms that are open now, across
			// every Fqn in the alarm table.
			for (Fqn fqn : this.getCachedDBTable().getFqnList()) {	
			    
				Alarm alarm = this.getCachedDBTable().get(fqn);
				{
				    if(alarm != null) {
						if(alarm.getAlarmSessionId().equals(NO_ALARM_SESSION)) {
							//This alarm isn't part of an alarm session.
							alarmsEvent.getAlarmFqns().add(fqn);
						} else {
							// Example: an alarm with session id S is included only if the session
							// table holds S with close time 0. A nonzero close time, or no row for
							// S, leaves it out.
							AlarmSession alarmSession = this.getAlarmSessionTable().getFromKey(alarm.getAlarmSessionId());
							
							if(alarmSession != null) {
								if(alarmSession.getCloseTime() == 0){
									//This alarm is open - not closed.
									alarmsEvent.getAlarmFqns().add(fqn);
								}
							}
						}
				    } else {
					this.getLog().error("2. Attempt to add a null alarm");
				    }
				}
			}
			// The snapshot is delivered even when it holds no Fqns.
			this.getListeners().add(listener);
			listener.alarmsRaised(alarmsEvent);
		}
	}

	public void removeAlarmsListener(AlarmsListener listener)
	{
		this.getListeners().remove(listener);
	}
	
	/**
	 * Sends every given Fqn to each listener in one ALARMS_ACCEPTED event; the list must not be
	 * null, since addAll rejects null.
	 */
	void fireAlarmsAccepted(List<Fqn> acceptedAlarmFqns) {
	    AlarmsEvent alarmsEvent = new AlarmsEvent(AlarmsEventType.ALARMS_ACCEPTED);
	    alarmsEvent.getAlarmFqns().addAll(acceptedAlarmFqns);
	    for (AlarmsListener listener : this.getListeners()) {
		listener.alarmsAccepted(alarmsEvent);		
	    }
	}
	
	
	/******************   Private         ***********************/
	
	private List<AlarmsListener> getListeners() {
		if(this._listeners == null) {
			this._listeners = new Vector<AlarmsListener>();
		}
		return(this._listeners);
	}

	
	/******************   AlarmSessions         ***********************/
	
	private void setAlarmSessionsTable(CachedDBTable<AlarmSession> alarmSessionTable) {
		if(this._alarmSessionsTable != null) {
			this._alarmSessionsTable.removeCachedDBTableListener(this.getAlarmSessionAdapter());
		}
		this._alarmSessionsTable = alarmSessionTable;
		if(this._alarmSessionsTable != null) {
			this._alarmSessionsTable.addCachedDBTableListener(this.getAlarmSessionAdapter());
		}
	}
	
	private CachedDBTable<AlarmSession> getAlarmSessionTable() {
		return(this._alarmSessionsTable);
	}

	/**
	 * Creates the adapter lazily, with a second check inside a lock on this, so concurrent first
	 * callers get the same instance.
	 */
	private AlarmSessionAdapter getAlarmSessionAdapter() {
		if(_alarmSessionAdapter == null) {
			synchronized(this) {
				if(_alarmSessionAdapter == null) {
					_alarmSessionAdapter = new AlarmSessionAdapter();
				}
			}
		}
		return(_alarmSessionAdapter);
	}
	
	/**
	 * A null Fqn is logged as an error and dropped; otherwise each listener gets a one-element
	 * ALARMS_RAISED event.
	 */
	protected void rowAdded(Fqn alarmUID) {
		if(alarmUID == null) {
			this.getLog().error("1. Attempt to send null alarm");
		} else {
			AlarmsEvent alarmsEvent = new AlarmsEvent(AlarmsEventType.ALARMS_RAISED);
			alarmsEvent.getAlarmFqns().add(alarmUID);
			for (AlarmsListener listener : this.getListeners()) {
				listener.alarmsRaised(alarmsEvent);
			}
		}
	}
	
	/**
	 * A null Fqn is ignored without logging.
	 */
	protected void rowChanged(Fqn alarmUID) {
		if(alarmUID != null) {
			AlarmsEvent alarmsEvent = new AlarmsEvent(AlarmsEventType.ALARMS_UPDATED);
			alarmsEvent.getAlarmFqns().add(alarmUID);
			for (AlarmsListener listener : this.getListeners()) {
				listener.alarmsUpdated(alarmsEvent);
			}
		}
	}
	
	/**
	 * A deleted alarm row is reported to listeners as ALARMS_CLOSED.
	 */
	protected void rowDeleted(Fqn alarmUID) {
		if(alarmUID != null) {
			AlarmsEvent alarmsEvent = new AlarmsEvent(AlarmsEventType.ALARMS_CLOSED);
			alarmsEvent.getAlarmFqns().add(alarmUID);
			for (AlarmsListener listener : this.getListeners()) {
				listener.alarmsClosed(alarmsEvent);
			}
		}
	}
	
	protected void setCachedDBTable(CachedDBTable<Alarm> cachedDBTable) {
		if(_cachedDBTable != null) {
			_cachedDBTable.removeCachedDBTableListener(this);
		}
		_cachedDBTable = cachedDBTable;
		if(_cachedDBTable != null) {
			_cachedDBTable.addCachedDBTableListener(this);
		}
	}
	
	protected CachedDBTable<Alarm> getCachedDBTable() {
		return(this._cachedDBTable);
	}
	
	/******************   Private classes         ***********************/
	
	/**
	 * Listens for alarm sessions closing and sends a closed event
	 * to any listeners.
	 */
	private class AlarmSessionAdapter implements CachedDBTableListener {

		/**
		 * New session rows are ignored; only a change can close a session's alarms.
		 */
		@Override
		public void rowAdded(CachedDBTable alarmSessions, Fqn alarmSession) {
		}

		@Override
		public void rowChanged(CachedDBTable alarmSessions, Fqn asUID) {
		AlarmSession alarmSession = (AlarmSession) alarmSessions.get(asUID);
		AlarmsEvent alarmsEvent = new AlarmsEvent(AlarmsEventType.ALARMS_CLOSED);
		
			{
				// A close time of 0 means still open, the same test addAlarmsListener uses, so
				// only a positive close time triggers closure.
				if (alarmSession.getCloseTime() > 0) {

						CachedDBTable<Alarm> alarms = getCachedDBTable();
						// Scans every alarm by index, collecting the Fqns of those whose session
						// id equals the changed session's id.
						for(int i=0; i<alarms.size(); i++) {
							Alarm alarm = alarms.get(i);
							if (alarm.getAlarmSessionId().equals(alarmSession.getAlarmSessionId())) {
								alarmsEvent.getAlarmFqns().add(alarm.getFqn());
							}
						}

					

					// No event is sent when the closed session has no matching alarms.
					if(alarmsEvent.getAlarmFqns().size() > 0) {
						for (AlarmsListener listener : Alarms.this.getListeners()) {
							listener.alarmsClosed(alarmsEvent);
						}
					}
				}
			}
		}

		@Override
		public void rowDeleted(CachedDBTable alarmSessions, Fqn alarmSessionId) {
		}
	
	}
	
}
