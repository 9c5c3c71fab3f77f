/*
 * Asks the host for its "utc_offset" value through GetTask and stores it as the "ServerTimeOffset"
 * host property, recording 0 when the reply is "undefined" or is not an integer.
 */
package uk.org.minerio.swing;

import java.net.MalformedURLException;

import uk.org.minerio.control.HostData;
import uk.org.minerio.util.Strings;

class GetTimeOffsetTask extends GetTask {

	GetTimeOffsetTask(JViewer jviewer, HostData host) throws MalformedURLException {
		super(jviewer, host, "utc_offset");
	}

	@Override
	public void handleResponse(final String cmdResponse) {
		int utcOffset = 0;
		if (!Strings.equalsIgnoreCase(cmdResponse, "undefined")) {
			try {
				utcOffset = Integer.parseInt(cmdResponse);
			} catch (NumberFormatException e) {
				// Ignore - an unparseable response leaves the offset at 0.
			}
		}
		hostData.setHostProperty("ServerTimeOffset", utcOffset);
	}
}
