package uk.org.minerio.awt;

import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;

/**
* A simple speedometer that displays the GPS speed (in MPH or KPH).
*/
public class SpeedometerDial extends InstrumentDial implements CommentListener {
	
	public static final String MPH = "MPH";
	public static final String KPH = "KPH";

	/**
	 * The speed in comment events is in knots. These factors convert it for display.
	 */
	private static final double KNOTS_TO_KPH = 1.85322432058959;
	private static final double KNOTS_TO_MPH = 1.1515430677107323;

	private String commentTag;
	private String units = MPH;

	/**
	* Constructs a new speedometer object (with a title of "MPH").
	*/
	public SpeedometerDial() {
		super(MPH, null);
	}

	/**
	* Sets the tag used to identify the value displayed by the speedometer dial.
	* While no tag is set, the speed of the comment event is displayed.
	*
	* @param tag The speed tag.
	* @see #getCommentTag
	*/
	public void setCommentTag(String tag) {

		// Normalised to end with ": ", so "Speed" and "Speed:" both become "Speed: ". A null tag
		// throws NullPointerException from trim().
		commentTag = tag.trim();
		commentTag += (commentTag.endsWith(":") ? " " : ": ");
	}

	/**
	* Gets the tag used to identify the value displayed by the speedometer dial.
	*
	* @return The speed tag.
	* @see #setCommentTag
	*/
	public String getCommentTag() {
		return commentTag;
	}

	/**
	* Sets the units displayed by the speedometer.
	*
	* @param units The units (either <code>MPH</code> or <code>KPH</code>).
	*/
	public void setUnits(String units) {

		if (units.equals(MPH) || units.equals(KPH)) {

			this.units = units;
			setTitle(units);
		}
	}

	/**
	* Returns the speedometer's units (either <code>MPH</code> or <code>KPH</code>).
	*
	* @return The speedometer's units.
	* @see #setUnits
	*/
	public String getUnits() {
		return units;
	}

	/**
	* Invoked when a comment event has been received.
	*
	* @param ce The comment event.
	*/
	public void processCommentEvent(CommentEvent ce) {

		int outputValue;
		String speed;

		if (commentTag == null) { // Use speed tag...

			// e.g. "10" knots in MPH gives round(11.515), which is 12.
			if ((speed = ce.getSpeed()) != null)
				outputValue = units.equals(MPH) ? (int)Math.round(Double.valueOf(speed).doubleValue() * KNOTS_TO_MPH) :
					(int)Math.round(Double.valueOf(speed).doubleValue() * KNOTS_TO_KPH);
			else
				outputValue = 0; // No speed data...

			setOutputValue(outputValue);
		} else { // Use user-defined tag...

			if ((speed = ce.getData(commentTag)) != null) {

				// Truncated to int before scaling, so "12.7" counts as 12. A non-numeric value
				// throws NumberFormatException.
				int intSpeed = (int)Float.parseFloat(speed);
				setOutputValue(scaleValue(intSpeed));
			} else {
				setOutputValue(0); // No speed data...
			}
		}
	}
}
