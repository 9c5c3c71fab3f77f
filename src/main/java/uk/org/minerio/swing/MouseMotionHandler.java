/*
 * Relays mouse move and drag events to every listener in a synchronized list, in list order. Other
 * classes in the package register listeners by changing the list directly.
 */
package uk.org.minerio.swing;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class MouseMotionHandler implements MouseMotionListener {
	final List<MouseMotionListener> mouseMotionListeners = Collections.synchronizedList(new ArrayList<MouseMotionListener>());

	public void mouseMoved(MouseEvent event) {
		for (MouseMotionListener listener : mouseMotionListeners)
			listener.mouseMoved(event);
	}

	public void mouseDragged(MouseEvent event) {
		for (MouseMotionListener listener : mouseMotionListeners)
			listener.mouseDragged(event);
	}
}
