package uk.org.minerio.swing;

import java.net.MalformedURLException;

import uk.org.minerio.control.HostData;
import uk.org.minerio.util.Strings;

/**
 * Reads whether the host has a real-time clock ("has_rtc"). Anything but a non-zero number,
 * including "undefined", counts as no clock.
 */
class CheckRTCTask extends GetTask {

	CheckRTCTask(JViewer jviewer, HostData host) throws MalformedURLException {
		super(jviewer, host, "has_rtc");
	}

	@Override
	public void handleResponse(final String cmdResponse) {
		boolean hasRtc = false;
		// The check ignores case. Any other text is parsed, so "2" counts as a clock, while "0" or
		// "yes" counts as none.
		if (!Strings.equalsIgnoreCase(cmdResponse, "undefined")) {
			try {
				hasRtc = Integer.parseInt(cmdResponse) != 0;
			} catch (NumberFormatException e) {
				// Ignore - an unparseable response counts as no clock.
			}
		}
		hostData.setHasRealTimeClock(hasRtc);
	}
}
