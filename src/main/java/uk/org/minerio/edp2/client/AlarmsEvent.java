package uk.org.minerio.edp2.client;

import java.util.ArrayList;
import java.util.List;

import org.jboss.cache.Fqn;

import uk.org.minerio.common.edp.db.cache.AlarmSession;

/**
 * Carries an event type plus the Fqns of the alarms concerned; the list is created on first use
 * and handed out live, so callers fill it in place.
 */
public class AlarmsEvent {

	private AlarmsEventType _type;
	private List<Fqn> _alarms;
	private AlarmSession _alarmSession;

	public AlarmsEvent(AlarmsEventType type) {
		setType(type);
	}

	/**
	 * @return the Fqns of the alarms in this event
	 */
	public List<Fqn> getAlarmFqns() {
		if(this._alarms == null) {
			this._alarms = new ArrayList<Fqn>();
		}
		return(this._alarms);
	}
	
	public AlarmSession getAlarmSession() {
		return(this._alarmSession);
	}
	
	public void setAlarmSession(AlarmSession alarmSession) {
		this._alarmSession = alarmSession;
	}

	/**
	 * @return the _type
	 */
	public AlarmsEventType getType() {
		return _type;
	}

	/**
	 * @param _type the _type to set
	 */
	private void setType(AlarmsEventType _type) {
		this._type = _type;
	}

}
