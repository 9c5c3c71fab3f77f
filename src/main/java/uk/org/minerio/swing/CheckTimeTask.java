package uk.org.minerio.swing;

import java.net.MalformedURLException;

import uk.org.minerio.control.HostData;
import uk.org.minerio.util.Strings;

/**
 * Reads the host's clock ("current_julian", seconds since 1970) and keeps it in the host data in
 * milliseconds. An "undefined" or unparseable answer is kept as 0, i.e. a clock that was never set.
 */
class CheckTimeTask extends GetTask {

	CheckTimeTask(JViewer jviewer, HostData host) throws MalformedURLException {
		super(jviewer, host, "current_julian");
	}

	@Override
	public void handleResponse(final String cmdResponse) {
		long currentJulian = 0;
		if (!Strings.equalsIgnoreCase(cmdResponse, "undefined")) {
			try {
				// Seconds become milliseconds: 1000 becomes 1000000. A negative answer is kept as
				// negative milliseconds.
				currentJulian = Long.parseLong(cmdResponse) * 1000L;
			} catch (NumberFormatException e) {
				// Ignore - an unparseable response leaves the time at 0.
			}
		}
		hostData.setCurrentJulian(currentJulian);
	}
}
