/*
 * Rebuilds the download dialog's camera filter whenever the viewer-control or host property
 * changes, and ignores every other property event. The rebuild is posted with invokeLater, so it
 * runs on the Swing event thread whichever thread fires the event.
 */
package uk.org.minerio.observer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.ViewerProperties;

final class CameraPropertyChangeListener implements PropertyChangeListener
{
    private final JDownloadDialog jDownloadDialog;
    CameraPropertyChangeListener(final JDownloadDialog jDownloadDialog)
    {
        this.jDownloadDialog = jDownloadDialog;
    }

    public void propertyChange(final PropertyChangeEvent evt)
    {
        if((ControlSet.viewerControl.matches(evt))
                || (ViewerProperties.host.matches(evt)))
        {
            SwingUtilities.invokeLater(new Runnable(){

                public void run()
                {
                    jDownloadDialog.getCamerasAndAudio().rebuildCameraFilter();
                }});
        }
    }
}
