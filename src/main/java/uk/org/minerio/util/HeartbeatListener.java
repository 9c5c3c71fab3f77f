package uk.org.minerio.util;

import java.util.EventListener;

/**
 * Classes that need to be notified about the return values from the
 * the HttpHeartbeatTask class implement this interface.
 */
public interface HeartbeatListener
	extends EventListener {


	/**
	 * Called when the heartbeat returned HTTP 200.
	 */
	public void httpHeartbeatSuccess(HeartbeatEvent he);

	/**
	 * Called for any other return code.
	 */
	public void httpHeartbeatFailure(HeartbeatEvent he);


}
