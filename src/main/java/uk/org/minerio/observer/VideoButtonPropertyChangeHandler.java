/*
 * Reacts to property changes from the viewer and the record button and recognises three
 * properties. A new PAR log directory is stored in the application properties. A chosen replay
 * file starts a replay-server connection for that single file. A change of recording state enables
 * or disables login in the site tree's child panel. Events for any other property are ignored.
 */
package uk.org.minerio.observer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.SwingUtilities;

import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.replayserver.ReplayServerParameters;
import uk.org.minerio.swing.JVideoRecordSplitButton;

final class VideoButtonPropertyChangeHandler implements PropertyChangeListener {
    private final MineRioObserVer mineRioObserVer;

    VideoButtonPropertyChangeHandler(MineRioObserVer mineRioObserVer) {
        this.mineRioObserVer = mineRioObserVer;
    }

    public void propertyChange(PropertyChangeEvent ev) {
        if(ViewerProperties.parLogDirectory.matches(ev)) {
            mineRioObserVer.properties.parLogDirectory.set(ViewerProperties.parLogDirectory.newValue(ev).some());
        } else
        if(ViewerProperties.parLogReplayState.matches(ev)) {
            final File replayFile =  ViewerProperties.parLogReplayState.newValue(ev).some();
            final File[] files = new File[] { replayFile };
            final ReplayServerParameters replayParameters = new ReplayServerParameters(files);

            // The replay server gets the user's duplicate-audio preference and the application's
            // fixed replay port.
            replayParameters.setParFileAvoidDuplicateAudioRecord(mineRioObserVer.properties.parFileAvoidDuplicateAudioRecord.get().booleanValue());
            replayParameters.setPort(MineRioObserVer.replayServerPort);

            mineRioObserVer.handleReplayServerConnection(replayParameters);
            // The replayed file's folder is stored as the video directory once the connection has
            // been handed off.
            mineRioObserVer.properties.videoDirectory.set(files[0].getParentFile());
        } else
        if(JVideoRecordSplitButton.record.matches(ev)) {
            final boolean record = JVideoRecordSplitButton.record.newValue(ev).some();

            // Deferred to the Swing event thread, which owns the panel. Login is disabled while
            // recording and enabled again when recording stops, but only if the child panel is
            // visible at that moment.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if(mineRioObserVer.getJSiteTreePanel().isChildPanelVisible()) {
                        mineRioObserVer.edpPanel.setLoginEnabled(!record);
                    }
                }
            });
        }
    }
}
