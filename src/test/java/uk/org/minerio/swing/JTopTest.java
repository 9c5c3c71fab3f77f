/*
 * Runs JTop.main on the Swing event thread, finds its frame by title, and checks that its table
 * has rows.
 */
package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Help > CPU usage opens JTop from the menu's action, that is on the event thread. */
class JTopTest {

	@Test
	@Timeout(value = 20, unit = TimeUnit.SECONDS)
	void opensFromTheEventThreadListingThreads() throws Exception {
		final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		EventQueue.invokeAndWait(() -> {
			try {
				// Any throwable is kept and rethrown outside the event thread, so the test fails
				// with the original cause attached.
				JTop.main();
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		if (failure.get() != null) {
			throw new AssertionError("JTop.main on the event thread", failure.get());
		}
		final AtomicReference<JFrame> top = new AtomicReference<JFrame>();
		EventQueue.invokeAndWait(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof JFrame && "JTop".equals(f.getTitle()) && f.isShowing()) {
					top.set((JFrame) f);
				}
			}
		});
		assertNotNull(top.get(), "JTop window showing");
		// Assumes the frame's first content component is a scroll pane whose view is the table.
		JTable table = (JTable) ((JScrollPane) top.get().getContentPane().getComponent(0)).getViewport().getView();
		assertTrue(table.getRowCount() > 0, "lists this program's threads");
		EventQueue.invokeAndWait(() -> top.get().dispose());
	}
}
