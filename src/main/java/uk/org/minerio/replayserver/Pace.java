package uk.org.minerio.replayserver;

/**
 * How a video task waits between the frames it pushes: by the recorded timestamps or at a fixed
 * frame rate.
 */
interface Pace {

	/**
	 * Called after each frame the task pushed, with the task's index at the next frame.
	 */
	void pace(ReplayContext.VideoTask task, ReplayContext context);

}
