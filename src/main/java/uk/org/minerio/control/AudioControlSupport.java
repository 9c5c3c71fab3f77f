/*
 * Forwards audio events to a wrapped AudioControl. Its property-change listener handles each event
 * on a background Worker and drops it when the viewer's current connection name is among the
 * cancelled connections. Viewer or host changes become a channel count read through the site tree,
 * and audio-channel and state changes go to the matching callbacks. setControlSet pushes the
 * channel count at once, and changeAudioChannel sets the viewer's channel on a new thread.
 */
package uk.org.minerio.control;

import fj.data.Option;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import uk.org.minerio.swing.HttpManager;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.State;
import uk.org.minerio.swing.Worker;

public final class AudioControlSupport extends MineRioControlSupport implements AudioControl {

    private final AudioControl supported;   // specific ListenerAdapter

    private final JSiteTree siteTree;

    /**
     * Serializes only the cancelled-connection check between workers; the callbacks run outside
     * it.
     */
    private final Object lock = new Object();



    public AudioControlSupport(AudioControl creator, JSiteTree siteTree) {
        supported = creator;
        this.siteTree = siteTree;
    }



    private final PropertyChangeListener listener = new PropertyChangeListener() {
        public void propertyChange(final PropertyChangeEvent evt) {

            // The event source is cast to ControlSet, so any other source raises
            // ClassCastException.
            final ControlSet cs = (ControlSet)evt.getSource();
            final JViewer vc = cs != null ? cs.getViewerControl() : null;
            if (vc != null) {
                new Worker() {
                    public void doInBackground() {

                        synchronized (lock) {

                            // events for a cancelled connection are ignored
                            final HttpManager httpMan = vc.getHttpManager();
                            if (httpMan.getCancelledConnections().contains(httpMan.getConnectionName())) {
                                return;
                            }
                        }

                        if (ControlSet.viewerControl.matches(evt) || ViewerProperties.host.matches(evt)) {

                            // A null new value gives a channel count of 0.
                            int audioChannels = 0;
                            final Object newHost = evt.getNewValue();
                            if (newHost != null) {
                                audioChannels = vc.getNumberOfAudioChannels(siteTree);
                            }
                            onHostChange(audioChannels);

                        }
                        else if (ViewerProperties.audioChannel.matches(evt)) {
                            // some() assumes the new value is present.
                            onAudioChannelChange(ViewerProperties.audioChannel.newValue(evt).some());
                        }
                        else if (ViewerProperties.state.matches(evt)) {
                            onViewerControlStateChange(ViewerProperties.state.newValue(evt).some());
                        }
                    }
                }.execute();
            }
        }
    };

    public PropertyChangeListener propertyChangeListener() {
        return listener;
    }



    /**
     * Pushes 0 channels when there is no viewer or the viewer has no current host.
     */
    public void setControlSet(ControlSet newCS) {
        super.setControlSet(newCS);

        // check if the host has audio
        int audioChannels = 0;

        JViewer vc;
        if (newCS != null && (vc = newCS.getViewerControl()) != null) {
            final Option<Host> currentHost = vc.getHost();

            if (currentHost.isSome()) {
                audioChannels = vc.getNumberOfAudioChannels(siteTree);
            }
        }

        onHostChange(audioChannels);
    }



    public void changeAudioChannel(final int newChannel) {
        final ControlSet cs = getControlSet();
        JViewer vc;
        // Does nothing when the requested channel is already selected. The instance initializer
        // calls start(), so the thread runs as soon as it is built and the caller does not wait.
        if (cs != null && (vc = cs.getViewerControl()) != null && newChannel != vc.getAudioChannel()) {
            new Thread() {
                {
                    start();
                }

                public void run() {
                    vc.setAudioChannel(newChannel);
                }
            };
        }
    }



    /**********************/
    // AudioControl
    /**********************/
    public void onAudioChannelChange(int newChannel) {
        // These three callbacks only delegate to the wrapped control.
        supported.onAudioChannelChange(newChannel);
    }



    public void onHostChange(int numAudioChannels) {
        supported.onHostChange(numAudioChannels);
    }



    public void onViewerControlStateChange(State state) {
        supported.onViewerControlStateChange(state);
    }
}
