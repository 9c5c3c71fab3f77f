package uk.org.minerio.replayserver;

/**
 * Paces frames at a fixed rate of fps frames a second, whatever their recorded times.
 */
final class Fps implements Pace {

	private final long intervalMillis;
	private long lastFrame = 0L;

	Fps(final int fps) {
		// Whole milliseconds, so 25 fps gives 40 ms and 30 fps gives 33 ms.
		intervalMillis = 1000L / fps;
	}

	public void pace(final ReplayContext.VideoTask task, final ReplayContext context) {
		final long now = System.currentTimeMillis();
		// The first frame waits a full interval; later frames wait only what is left of the
		// interval since the last frame.
		final long wait = lastFrame == 0L ? intervalMillis : lastFrame + intervalMillis - now;
		if (wait > 0L) {
			try {
				Thread.sleep(wait);
			} catch (final InterruptedException e) {
				// The task's loop checks the flag and stops.
				Thread.currentThread().interrupt();
			}
		}
		lastFrame = System.currentTimeMillis();
	}

}
