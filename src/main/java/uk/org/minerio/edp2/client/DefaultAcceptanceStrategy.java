/*
 * Strategy that EdpSettings installs when given none; it never asks for an alarm to be
 * auto-accepted and reports debug as off.
 */
package uk.org.minerio.edp2.client;

import uk.org.minerio.common.edp.db.cache.Alarm;

public class DefaultAcceptanceStrategy extends AcceptanceStrategy {
	
	/**
	 * Never auto-accepts an alarm.
	 * @param alarm
	 */
	@Override
	public AutoAcceptAndCleanup clientShouldAutoAcceptAlarm(EventDistributionPoint client, Alarm alarm) {
		return(AutoAcceptAndCleanup.lift(false));
	}

	@Override
	public boolean isDebugOn() {
		return(false);
	}
	
}
