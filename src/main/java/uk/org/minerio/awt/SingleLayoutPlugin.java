/*
 * Layout plugin that fills the viewer with one panel in a 1x1 grid; it offers only the SINGLE
 * layout and reports a maximum position of 1. Construction and refresh() both rebuild the viewer's
 * contents.
 */
package uk.org.minerio.awt;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import uk.org.minerio.control.Layout;
import uk.org.minerio.control.LayoutPlugin;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.JViewerPanel;

public final class SingleLayoutPlugin implements LayoutPlugin {

	public static final Image SINGLE_ICON = Toolkit.getDefaultToolkit().getImage(SingleLayoutPlugin.class.getResource("single.gif"));
	private final JViewer vc;
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	public SingleLayoutPlugin(JViewer vc) {

		this.vc = vc;
		setLayout(Layout.SINGLE);
	}

	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		changeSupport.addPropertyChangeListener(pcl);
	}

	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		changeSupport.removePropertyChangeListener(pcl);
	}

	public int getMaxPosition() {
		return 1;
	}

	public Layout[] getLayouts() {
		return new Layout[] { Layout.SINGLE };
	}

	public Image[] getLayoutImages() {
		return new Image[] { SINGLE_ICON };
	}

	/**
	 * The argument is not read: every call removes all children of the viewer and installs one
	 * newly allocated panel.
	 */
	public void setLayout(Layout layout) {

		vc.removeAll();
		vc.setLayout(new GridLayout(1, 1));

		final EDT<JViewerPanel> viewerPanel = EDT.create(vc.allocateViewerPanels(1).get()[0]);

		vc.add(viewerPanel.get());
		// Lays out the new child after the container's contents were changed.
		vc.validate();
	}

	public Layout getLayout() {
		return Layout.SINGLE;
	}

	public void refresh() {
		setLayout(Layout.SINGLE);
	}
}
