/*
 * Layout bytes for a channel and timestamp, stored under the fixed data type 32768.
 */
package uk.org.minerio.io.file;

public class LayoutData extends Data {

	public LayoutData(byte[] data, int channel, long timestamp) {
		super(32768, data, channel, timestamp);
	}
}
