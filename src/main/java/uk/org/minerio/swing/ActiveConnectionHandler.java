package uk.org.minerio.swing;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Makes the pane that is pressed the viewer's active position.
 */
class ActiveConnectionHandler extends MouseAdapter {

	private final JViewer jViewer;

	ActiveConnectionHandler(JViewer jViewer) {
		this.jViewer = jViewer;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Listeners sit on a pane and on its scroll pane, so the pane is looked up from either.
		final Component source = (Component) e.getSource();
		final JViewerPanel panel = source instanceof JViewerPanel ? (JViewerPanel) source
				: (JViewerPanel) SwingUtilities.getAncestorOfClass(JViewerPanel.class, source);
		// A press outside any pane, where the source has no JViewerPanel ancestor, leaves the
		// active position unchanged.
		if (panel != null) {
			jViewer.setActivePosition(panel.getPosition());
		}
	}
}
