package uk.org.minerio.control;

import java.util.List;

/**
 * MinimalAccelerometerControl interface.
 */
public interface MinimalAccelerometerControl {

	/**
	 * Method onNewReadings.
	 * @param newReadings List<AccelerometerReading>
	 */
	public abstract void onNewReadings(final List<AccelerometerReading> newReadings);
}
