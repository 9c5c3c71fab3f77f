/*
 * Relays each mouse event to every listener in its list, in list order. Other classes in the
 * package register and remove listeners by changing the list directly.
 */
package uk.org.minerio.swing;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class MouseHandler implements MouseListener {
	/**
	 * The synchronized wrapper guards single calls such as add and remove. The for-each loops
	 * below do not lock the list while iterating.
	 */
	final List<MouseListener> mouseListeners = Collections.synchronizedList(new ArrayList<MouseListener>());

	public void mouseClicked(MouseEvent event) {
		for (MouseListener listener : mouseListeners)
			listener.mouseClicked(event);
	}

	public void mouseEntered(MouseEvent event) {
		for (MouseListener listener : mouseListeners)
			listener.mouseEntered(event);
	}

	public void mouseExited(MouseEvent event) {
		for (MouseListener listener : mouseListeners)
			listener.mouseExited(event);
	}

	public void mousePressed(MouseEvent event) {
		for (MouseListener listener : mouseListeners)
			listener.mousePressed(event);
	}

	public void mouseReleased(MouseEvent event) {
		for (MouseListener listener : mouseListeners)
			listener.mouseReleased(event);
	}
}
