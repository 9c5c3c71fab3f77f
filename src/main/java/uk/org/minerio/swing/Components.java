/*
 * Returns the nearest enclosing Frame by walking up parent links, or the component itself if it is
 * a Frame.
 */
package uk.org.minerio.swing;

import java.awt.Component;
import java.awt.Frame;

public class Components {
	public static Frame getRootFrame(final Component component) {
		return component instanceof Frame
			?(Frame) component
			:getRootFrame(component.getParent());
	}
}
