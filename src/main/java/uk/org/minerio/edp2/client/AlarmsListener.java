/*
 * Callbacks for alarm changes; each receives an AlarmsEvent holding the Fqns of the affected
 * alarms.
 */
package uk.org.minerio.edp2.client;

public interface AlarmsListener {

	public void alarmsRaised(AlarmsEvent alarmsEvent);
	
	public void alarmsAccepted(AlarmsEvent alarmsEvent);
	
	public void alarmsClosing(AlarmsEvent alarmsEvent);
	
	public void alarmsClosed(AlarmsEvent alarmsEvent);
	
	public void alarmsUpdated(AlarmsEvent alarmsEvent);
	
}
