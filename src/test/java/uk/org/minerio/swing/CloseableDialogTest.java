/*
 * Opens a dialog on the event thread, runs the action its root pane binds to Escape for the
 * focused window, and compares displayability before and after.
 */
package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Escape closes a dialog the way its close box does.
 */
@Timeout(10)
class CloseableDialogTest {

	@Test
	void escapeClosesTheDialog() throws Exception {
		// Slot 0 is set after showing and slot 1 after the Escape action, so the assertions can
		// run on the test thread.
		final boolean[] result = new boolean[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame owner = new JFrame();
				CloseableDialog dialog = new CloseableDialog(owner, "Test", false);
				dialog.setSize(100, 100);
				dialog.setVisible(true);
				result[0] = dialog.isDisplayable();
				JRootPane rootPane = dialog.getRootPane();
				Object action = rootPane.getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
				// The action is called directly with a null event, so no real key press or focus
				// is involved.
				rootPane.getActionMap().get(action).actionPerformed(null);
				result[1] = dialog.isDisplayable();
				owner.dispose();
			}
		});
		assertTrue(result[0]);
		assertFalse(result[1]);
	}
}
