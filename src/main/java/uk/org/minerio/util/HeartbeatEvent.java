package uk.org.minerio.util;

/**
 * Objects of this class are delivered to classes that are registered as HeartbeatListener
 * objects with a HttpHeartbeatTask object. When the heartbeat events are generated the
 * http responses (text and value) are stored in this object for future reference by the
 * event listener.
 **/
public class HeartbeatEvent {

	private String _message;
	private String _serviceName;
	private int _retCode;
	private Object _source;
	private String _className;

	/**
	 *Basic constructor.
	 * @param source the object to be returned in the getSource method.
	 * @param message the raw HTTP response from the service being "pinged".
	 * @param retCode the HTTP return value from the ping.
	 */
	public HeartbeatEvent(Object source, String message, int retCode) {
		// source must not be null. Its toString becomes the service name, which for
		// HttpHeartbeatTask is the fixed CLASS_NAME.
		_serviceName = source.toString();
		_className = source.getClass().getSimpleName();
		_message = message;
		_retCode = retCode;
		// The message and code are fixed at construction, so later heartbeats do not change an
		// event that was already delivered.
		_source = source;
	}

	/**
	 * Returns the HTTP return value from the ping.
	 * @return the HTTP return value from the ping.
	 */
	public int getReturnCode(){
		return _retCode;
	}

	/**
	 * Returns the raw HTTP response from the service being "pinged".
	 * @return the raw HTTP response from the service being "pinged".
	 */
	public String getRawMessage() {
		return _message;
	}

	/**
	 * Returns the servername of the service being ping'ed.
	 * @return the servername.
	 */
	public String getServiceName() {
		return _serviceName;
	}

	/**
	 * Returns the object that generated this event.
	 * @return the event source.
	 */
	public Object getSource(){
		return _source;
	}

	/**
	 * Returns the classname of the service being ping'ed.
	 * @return the classname.
	 */
	public String getClassName() {
		return _className;
	}
}
