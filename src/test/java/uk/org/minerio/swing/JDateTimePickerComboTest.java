package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class JDateTimePickerComboTest {

	@Test
	void clickingTheDateOfADisabledComboOpensNoPicker() throws Exception {
		final boolean[] opened = new boolean[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				JDateTimePickerCombo combo = new JDateTimePickerCombo(new Date(0));
				frame.getContentPane().add(combo);
				frame.pack();
				frame.setVisible(true);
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
				combo.dateText.dispatchEvent(new MouseEvent(combo.dateText, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
				closer.stop();
				frame.dispose();
			}
		});
		assertFalse(opened[0]);
	}
}
