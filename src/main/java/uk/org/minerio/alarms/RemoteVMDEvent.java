package uk.org.minerio.alarms;

import java.util.StringTokenizer;

/**
 * The RemoteVMDEvent class is a RemoteEvent that is used to store and
 * represent a VMD event broadcast by a VxD camera over an IP network.
 */
public class RemoteVMDEvent extends RemoteEvent {
	private static final String ON = " on ";
	private long recIndex;
	private long alarmTime;
	private int[] responseImages;

	/**
	 * Constructs a new RemoteVMDEvent from the passed basic RemoteEvent.
	 * 
	 * @param ev
	 *            A RemoteEvent with type 2 (VMD).
	 * @throws java.lang.IllegalArgumentException
	 *             if the passed RemoteEvent was not a VMD
	 *             message
	 */
	public RemoteVMDEvent(final RemoteEvent ev) throws java.lang.IllegalArgumentException {
		super(ev);
		// Only type 2 is accepted. The check follows the super call, which must come first.
		if (ev.getType() != 2) {
			throw new IllegalArgumentException("Passed argument is not a " + getClass().getName());
		}
	}

	/**
	 * Return the VMD status.
	 * 
	 * @return The String following System-Status, or null
	 */
	public String getSystemStatus() {
		return getValue("SYSTEM-STATUS");
	}

	/**
	 * Return the camera channel number that activated a VMD alarm.
	 * 
	 * @return The String following Activating-Channel, or null
	 */
	public String getActivatingChannel() {
		return getValue("ACTIVATING-CHANNEL");
	}

	/**
	 * Return the VMD response images as a comma separated list.
	 * 
	 * @return The String following RESPONSE-IMAGES, or null
	 */
	public String getResponseImages() {
		return getValue("RESPONSE-IMAGES");
	}

	public int[] getResponseImagesAsIntArray() {
		// Parsed on the first call only. Later calls return the same array, so a caller that
		// changes it changes what other callers see.
		if (responseImages == null) {
			// Values are split on commas and trimmed, so "3, 7,12" gives {3, 7, 12}. A non-numeric
			// entry throws NumberFormatException.
			final StringTokenizer tokens = new StringTokenizer(getResponseImages(), ",");
			responseImages = new int[tokens.countTokens()];
			for (int t = 0; t < responseImages.length; t++) {
				responseImages[t] = Integer.parseInt(tokens.nextToken().trim());
			}
		}
		return responseImages;
	}

	/**
	 * Return a String representing the VMD response area.
	 * 
	 * @return The String following RESPONSE-AREA, or null
	 */
	public String getResponseArea() {
		return getValue("RESPONSE-AREA");
	}

	/**
	 * Return a String representing the VMD recording index that this event was recorded at.
	 * 
	 * @return The String following REC-INDEX, or null.
	 */
	public String getRecIndex() {
		return getValue("REC-INDEX");
	}

	/**
	 * Return a String representing the time that this VMD event occurred.
	 * 
	 * @return The String following ALARM-TIME, or null.
	 */
	public String getAlarmTime() {
		return getValue("ALARM-TIME");
	}

}
