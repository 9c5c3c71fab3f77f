package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.control.BitMask;
import uk.org.minerio.control.Camera;

/**
 * The camera filter of the event, activity and download panels: ticks follow the camera mask
 * (camera c is bit c - 1), are written back by setFilter, and disconnected cameras are left out
 * when asked.
 */
@Timeout(10)
class JCameraCheckboxListTest {

	@Test
	void ticksFollowAndWriteTheCameraMask() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JCameraCheckboxList list = new JCameraCheckboxList();
				BitMask mask = new BitMask();
				mask.set(2); // camera 3
				list.setCameraMask(mask);
				// Camera Two is the one left out once disconnected cameras are hidden.
				list.onHostChange(null, new Camera[] { new Camera("One", 1, true), new Camera("Two", 2, false), new Camera("Three", 3, true) });

				assertEquals(3, list.getNumCameras());
				// Only camera 3, from mask bit 2, starts ticked; rows are 0-based.
				assertEquals(1, list.getSelectedCount());
				assertTrue(list.isSelected(2));

				final int[] events = new int[1];
				list.addPropertyChangeListener("SelectionEvent", new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						events[0]++;
					}
				});
				// Ticking camera 1 must fire exactly one SelectionEvent.
				list.toggle(0);
				assertEquals(1, events[0]);
				// Bits 0 and 2 are set, while camera 2's bit 1 stays clear.
				BitMask written = list.setFilter();
				assertTrue(written.get(0));
				assertFalse(written.get(1));
				assertTrue(written.get(2));

				list.setShowingDisconnectedCameras(false);
				assertEquals(2, list.getNumCameras());
				// With camera Two hidden, row 1 is camera 3.
				assertEquals(3, list.getSelectedCameraChannel(1));
			}
		});
	}
}
