package uk.org.minerio.replayserver;

import uk.org.minerio.util.TimingContext;

/**
 * Paces frames by their recorded timestamps, scaled by the task's speed multiplier. A gap of more
 * than five seconds in the recording resets the timing base instead of being slept through.
 */
final class Realtime implements Pace {

	public void pace(final ReplayContext.VideoTask task, final ReplayContext context) {
		final TimingContext timing = task.getTimingContext();
		// Positive means the next frame is due later than the time already played back.
		final long timeDelta = timing.getDataElapsedTimeTo(task.indexPosition.getTimestamp(), task.mode) - timing.getTargetElapsedTime();
		if (timeDelta > 5000L) {
			timing.setRealStartTime();
			timing.setDataStartTime(task.indexPosition.getTimestamp());
		} else if (timeDelta > TimingContext.getShortestSleepTime()) {
			try {
				Thread.sleep(timeDelta);
			} catch (final InterruptedException e) {
				// The task's loop checks the flag and stops.
				Thread.currentThread().interrupt();
			}
		}
	}

}
