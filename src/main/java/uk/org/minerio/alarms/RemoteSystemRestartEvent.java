package uk.org.minerio.alarms;

/**
 * The RemoteSystemRestartEvent class is a RemoteEvent that is used to store
 * and represent a System Restart event broadcast by a VxD camera over an IP
 * network.
 */
public class RemoteSystemRestartEvent extends RemoteEvent {

	/**
	 * Constructs a new RemoteSystemRestartEvent from the passed basic RemoteEvent.
	 * 
	 * @param ev
	 *            A RemoteEvent with type 4 (system restart).
	 * @throws java.lang.IllegalArgumentException
	 *             if the passed RemoteEvent was not a security system
	 *             Startup message
	 */
	public RemoteSystemRestartEvent(final RemoteEvent ev) throws java.lang.IllegalArgumentException {
		super(ev);
		// Any type other than 4 is rejected. The check follows the copy because the super call
		// must come first.
		if (ev.getType() != 4) {
			throw new IllegalArgumentException("Passed argument is not a " + getClass().getName());
		}
	}

	/**
	 * Return the Startup time.
	 * 
	 * @return The String following SYSTEM-START, or null
	 */
	public String getSystemStart() {
		// The keys are passed exactly as written: SYSTEM-START, SYSTEM-HALT, RESTART CODE and
		// RESTART REASON. The last two use a space rather than a hyphen.
		return getValue("SYSTEM-START");
	}

	/**
	 * Return the Halt time.
	 * 
	 * @return The String following SYSTEM-HALT, or null
	 */
	public String getSystemHalt() {
		return getValue("SYSTEM-HALT");
	}

	/**
	 * Return the Restart Code.
	 * 
	 * @return The String following RESTART CODE, or null
	 */
	public String getRestartCode() {
		return getValue("RESTART CODE");
	}

	/**
	 * Return the Restart Reason.
	 * 
	 * @return The String following RESTART REASON, or null
	 */
	public String getRestartReason() {
		return getValue("RESTART REASON");
	}

}
