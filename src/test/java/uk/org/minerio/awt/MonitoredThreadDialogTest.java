/*
 * Checks that a MonitoredThreadDialog whose monitor call ended in a timeout still runs the next
 * task it is given and reports that task finished.
 */
package uk.org.minerio.awt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.util.MonitoredThread;

@Timeout(30)
class MonitoredThreadDialogTest {

	@Test
	void aDialogThatTimedOutStillRunsTheNextTask() throws Exception {
		final boolean[] result = new boolean[2];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				MonitoredThreadDialog dialog = new MonitoredThreadDialog(new Frame());
				// The 5000 ms task outlasts this timeout, so monitor returns false for it, while
				// the 10 ms task finishes in time and returns true.
				dialog.setTimeout(1);
				result[0] = dialog.monitor(new SleepTask(5000));
				result[1] = dialog.monitor(new SleepTask(10));
				dialog.dispose();
			}
		});
		assertFalse(result[0]);
		assertTrue(result[1]);
	}

	private static class SleepTask extends MonitoredThread {
		private final long millis;
		/**
		 * Written by the task's own thread and read by the dialog's thread, so volatile makes the
		 * write visible.
		 */
		private volatile boolean complete;

		SleepTask(long millis) {
			this.millis = millis;
		}

		@Override
		public void run() {
			try {
				// complete is set only when the full sleep ends; an interrupt leaves it false.
				sleep(millis);
				complete = true;
			} catch (InterruptedException e) {
			}
		}

		public boolean isComplete() {
			return complete;
		}

		public Exception getException() {
			return null;
		}
	}
}
