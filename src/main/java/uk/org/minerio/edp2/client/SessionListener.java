package uk.org.minerio.edp2.client;

import uk.org.minerio.common.edp.db.cache.Alarm;

/**
 * Told by the EventDistributionPoint when one of its alarm sessions is opened or closed.
 */
public interface SessionListener {

	public void notifyNewAlarmSession(Alarm alarm);

	/**
	 * A close is reported by session id alone, with no Alarm.
	 */
	public void notifyAlarmSessionClosed(String alarmSessionId);

}
