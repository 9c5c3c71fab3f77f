package uk.org.minerio.swing;

import java.net.MalformedURLException;

import uk.org.minerio.control.Host;
import uk.org.minerio.control.HostData;
import uk.org.minerio.util.Strings;

/**
 *
 * This helper task retrieves camera's video proxy support.
 *
 * Any response other than "false" marks the camera as having a real time
 * clock.
 */
public class GetVideoProxyTask extends GetTask {
	
	GetVideoProxyTask(JViewer jviewer, HostData host) throws MalformedURLException {
		super(jviewer, host, "cip_video_proxy");
	}
	
	/**
	 * This form takes protocol, host and timeout directly and needs no JViewer.
	 */
	public GetVideoProxyTask(Protocol protocol, Host host, int timeout, HostData hostData) throws MalformedURLException {
		super( protocol, host, timeout, hostData, "cip_video_proxy");
	}
	

	/**
	 * Any answer but "false", in any letter case, counts as true, so an empty or unexpected reply
	 * still marks the host as having a real time clock.
	 */
	@Override
	public void handleResponse(String cmdResponse) {
		// The camera is a RTC camera, unless its response is expressly 'false'
		hostData.setHasRealTimeClock(!Strings.equalsIgnoreCase(cmdResponse, "false"));		
	}
}
