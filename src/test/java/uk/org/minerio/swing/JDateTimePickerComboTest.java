/*
 * Tests the date-time combo in a shown frame by dispatching a synthetic click to its date text,
 * with a Swing timer acting as the user. One timer closes any showing dialog and records that one
 * opened, and the other finds the picker in the dialog and presses its OK button. Each test builds
 * and clicks on the event dispatch thread inside invokeAndWait, so a timer can only fire during
 * the click if a modal dialog is pumping events. The test thread then checks the recorded results.
 */
package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.stubs.ViewerWindow;

@Timeout(30)
class JDateTimePickerComboTest {

	@Test
	void clickingTheDateOfADisabledComboOpensNoPicker() throws Exception {
		// A one-element array lets the timer's lambda set a result that the test thread reads
		// after invokeAndWait returns.
		final boolean[] opened = new boolean[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				JDateTimePickerCombo combo = new JDateTimePickerCombo(new Date(0));
				frame.getContentPane().add(combo);
				frame.pack();
				frame.setVisible(true);
				// Disabled only after the frame is shown, so the click reaches a laid-out combo
				// that is disabled.
				combo.setEnabled(false);
				// closes the picker if one opens
				Timer closer = new Timer(200, e -> {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) {
							opened[0] = true;
							w.dispose();
						}
					}
				});
				closer.start();
				// dispatchEvent delivers the click at once rather than queueing it, so any picker
				// is opened and closed within this call.
				combo.dateText.dispatchEvent(new MouseEvent(combo.dateText, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
				// If no dialog blocked the click, the timer stops here without ever firing and
				// opened stays false.
				closer.stop();
				frame.dispose();
			}
		});
		assertFalse(opened[0]);
	}

	@Test
	void pickingADateTellsTheListenersOnTheEventDispatchThread() throws Exception {
		final boolean[] onEdt = new boolean[1];
		// The latch lets the test thread wait for the listener, which may run only after
		// invokeAndWait has returned.
		final CountDownLatch told = new CountDownLatch(1);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				JDateTimePickerCombo combo = new JDateTimePickerCombo();
				combo.addChangeListener(e -> {
					onEdt[0] = SwingUtilities.isEventDispatchThread();
					told.countDown();
				});
				frame.getContentPane().add(combo);
				frame.pack();
				frame.setVisible(true);
				// presses OK in the picker, whose buttons are its second part
				Timer picker = new Timer(200, e -> {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) {
							JDateTimePicker p = ViewerWindow.find((JDialog) w, JDateTimePicker.class);
							ViewerWindow.find((Container) p.getComponent(1), JButton.class).doClick();
						}
					}
				});
				// Fires once, so OK is pressed a single time.
				picker.setRepeats(false);
				picker.start();
				combo.dateText.dispatchEvent(new MouseEvent(combo.dateText, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
				frame.dispose();
			}
		});
		assertTrue(told.await(5, TimeUnit.SECONDS));
		assertTrue(onEdt[0]);
	}
}
