package uk.org.minerio.alarms;

/**
 * The RemoteEventListener interface may be implemented by classes that wish to
 * be informed when a remote event is received. Events of a known type are
 * passed to the method matching their type; other events are passed to
 * processRemoteEvent().
 */
public interface RemoteEventListener {

	/**
	 * The processRemoteEvent() method is called with the received event. Implementing classes can implement
	 * functionality in response to any alarm message on the configured port.
	 * 
	 * @param ev
	 *            A RemoteEvent object that represents the Remote Alarm Event.
	 */
	public void processRemoteEvent(final RemoteEvent ev);

	/**
	 * The processRemoteAlarmEvent() method is called with the received event. Implementing classes can implement
	 * functionality in response to any alarm message reporting an alarm on the configured port.
	 * 
	 * @param ev
	 *            A RemoteEvent object that represents the Remote Alarm Event.
	 */
	public void processRemoteAlarmEvent(final RemoteAlarmEvent ev);

	/**
	 * The processRemoteVMDEvent() method is called with the received event. Implementing classes can implement
	 * functionality in response to any alarm message reporting a VMD event on the configured port.
	 * 
	 * @param ev
	 *            A RemoteEvent object that represents the Remote VMD Event.
	 */
	public void processRemoteVMDEvent(final RemoteVMDEvent ev);

	/**
	 * The processRemoteSystemExceptionEvent() method is called with the received event. Implementing classes can implement
	 * functionality in response to any alarm message reporting a SystemException event on the configured port.
	 * 
	 * @param ev
	 *            A RemoteEvent object that represents the Remote SystemException Event.
	 */
	public void processRemoteSystemExceptionEvent(final RemoteSystemExceptionEvent ev);

	/**
	 * The processRemoteSystemRestartEvent() method is called with the received event. Implementing classes can implement
	 * functionality in response to any alarm message reporting a SystemRestart event on the configured port.
	 * 
	 * @param ev
	 *            A RemoteEvent object that represents the Remote SystemRestart Event.
	 */
	public void processRemoteSystemRestartEvent(final RemoteSystemRestartEvent ev);

}
