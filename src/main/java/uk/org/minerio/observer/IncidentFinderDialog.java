package uk.org.minerio.observer;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.Host;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.incidentfinder.IncidentFinder;
import uk.org.minerio.incidentfinder.IncidentFinderPanel;
import uk.org.minerio.incidentfinder.IncidentFoundListener;
import uk.org.minerio.incidentfinder.IncidentImagePanel;
import uk.org.minerio.swing.CloseableDialog;
import uk.org.minerio.swing.HttpManager;
import uk.org.minerio.swing.JViewer;

/**
 * A dialog within which incident finder search results are displayed. When an
 * incident is found this dialog closes itself and starts the Viewer playing at
 * the appropriate time.
 */
final class IncidentFinderDialog extends CloseableDialog implements IncidentFoundListener
{
	private final JViewer viewer;

	/**
	 * @param frame  parent frame
	 * @param viewer MineRio viewer
	 */
	IncidentFinderDialog(final JFrame frame, final JViewer viewer, final Host hostAddress, final HttpManager httpManager)
	{
		super(frame, true);
		this.viewer = viewer;
		setLayout(new BorderLayout());

		IncidentFinderPanel finderPanel = new IncidentFinderPanel();
		finderPanel.addIncidentFoundListener(this);
		
		IncidentFinder finder = new IncidentFinder(hostAddress, httpManager);

		// Determine the camera mask for the IncidentFinder. To do this we examine
		// the ViewerConnections that the JViewer has, so if the Viewer is only
		// connected to two of the four cameras on the DVR the mask will include
		// those two cameras.
		long cameraMask = 0;
		ViewerConnection[] connections = viewer.getConnections();
		for (int i=0; i<connections.length; ++i) {
			ViewerConnection connection = connections[i];
			
			if (connection.getHost().equals(hostAddress)) {
				// Camera numbers are taken as 1-based, so camera 1 sets bit 0 and camera 3 sets
				// bit 2 (mask 0b100); only connections to this host count, and with none the mask
				// stays 0.
				cameraMask |= (1L << (connection.getCamera() - 1)); 
			}
		}
		finder.setCameraMask(cameraMask);		
		finderPanel.setIncidentFinder(finder);

		add(finderPanel, BorderLayout.CENTER);
		setTitle(Common.INCIDENT_FINDER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// Stops any search still running when the user closes the dialog.
				finderPanel.cancel();
			}
		});
	}

	public void incidentFound(IncidentImagePanel imagePanel)
	{
		// Timestamp milliseconds are reduced to whole seconds for the viewer, e.g. 1500 ms becomes
		// 1; the int cast holds seconds until 2038.
		final int playFrom = (int)(imagePanel.getIncidentImage().timestamp.getTime().getTime() / 1000);
		// The dialog closes before playback starts, as the class description says.
		dispose();
		viewer.setLocalJulianTime(playFrom);
		viewer.play();
	}
}
