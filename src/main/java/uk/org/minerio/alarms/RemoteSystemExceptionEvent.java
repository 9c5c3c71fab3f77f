package uk.org.minerio.alarms;

import org.jetbrains.annotations.Nullable;

/**
 * The RemoteSystemExceptionEvent class is a RemoteEvent that is used to store
 * and represent a System Exception event broadcast by a iDome/iWitness VxD
 * over an IP network.
 */
public class RemoteSystemExceptionEvent extends RemoteEvent {
	/**
	 * Constructs a new RemoteSystemExceptionEvent from the passed basic RemoteEvent.
	 * 
	 * @param ev A RemoteEvent with type 3 (system exception)
	 * @throws java.lang.IllegalArgumentException
	 *             if the passed RemoteEvent was not a
	 *             System Exception message
	 */
	public RemoteSystemExceptionEvent(final RemoteEvent ev) throws java.lang.IllegalArgumentException {
		super(ev);
		// The super call must come first, so the type is checked after copying; any type other
		// than 3 is rejected.
		if (ev.getType() != 3) {
			throw new IllegalArgumentException("Passed argument is not a " + getClass().getName());
		}
	}

	/**
	 * Return the exception. The return String may span several lines.
	 * 
	 * @return The String following SYSTEM-EXCEPTION: START, or null
	 */
	@Nullable
	public String getSystemException() {
		int start;
		if ((start = report.indexOf("SYSTEM-EXCEPTION: START")) == -1) {
			return null;
		}
		// the field value actually starts after the trailing newline
		start = report.indexOf("\n", start) + 1;
		// Takes the text from the line after the START marker up to the END marker, trimmed:
		// "SYSTEM-EXCEPTION: START\nfoo\nbar\nSYSTEM-EXCEPTION: END" gives "foo\nbar".
		int end = report.indexOf("SYSTEM-EXCEPTION: END", start);
		return report.substring(start, end).trim();

	}

}
