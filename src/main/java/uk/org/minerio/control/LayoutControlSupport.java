package uk.org.minerio.control;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.JViewer;

/**
 * Layout handling for a control that delegates layout and layout-plugin change events to a wrapped
 * LayoutControl. Layout changes themselves run on a LayoutTask thread.
 */
public final class LayoutControlSupport extends MineRioControlSupport
        implements LayoutControl {

    private static final String ERROR_SUPPORTEDINSTANCE_PARAM_CANNOT_BE_NULL = "supportedInstance parameter cannot be null";

    /**
     * Indicates whether the positions of the new layout should be filled with
     * consecutive enabled cameras, starting from the current camera, when the
     * layout changes.
     * By default, this is true.
     */
    private boolean _autoFill = true;

    /**
     * This is the LayoutControl component that this support class is defined
     * for, and layout-related events are delegated to this instance.
     */
    private LayoutControl _supportedInstance;

    /**
     * Constructor for LayoutControlSupport.
     */
    public LayoutControlSupport(LayoutControl supportedInstance) {
        super();

        // Rejects null with a NullPointerException, so the delegating methods never need a null
        // check.
        setSupportedInstance(supportedInstance);
    }

    @Override
    public boolean isAutoFillOnChange() {
        return _autoFill;
    }

    @Override
    public void onLayoutChange(Layout newLayout) {
        _supportedInstance.onLayoutChange(newLayout);
    }

    @Override
    public void onLayoutPluginChange(LayoutPlugin newLayoutPlugin) {
        _supportedInstance.onLayoutPluginChange(newLayoutPlugin);
    }

    /**
     * A single listener instance is created per support object, so the same reference can be both
     * added and removed.
     */
    private final PropertyChangeListener listener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The control set may be absent. Only the viewerControl branch reads it, and that
            // branch checks it for null.
            ControlSet cs = getControlSet();

            if (ViewerProperties.layout.matches(evt)) {
                // Any property matched as layout or viewerLayout is forwarded as-is. Only a
                // viewerControl change reads the plugin from the control set.
                onLayoutChange(ViewerProperties.layout.newValue(evt).some());
            } else if (ViewerProperties.viewerLayout.matches(evt)) {
                onLayoutPluginChange(ViewerProperties.viewerLayout
                        .newValue(evt).some());
            } else if (ControlSet.viewerControl.matches(evt) && cs != null) {
                JViewer vc = cs.getViewerControl();

                if (vc != null) {
                    onLayoutPluginChange(vc.getLayoutPlugin());
                }
            }
        }
    };

    @Override
    public PropertyChangeListener propertyChangeListener() {
        return listener;
    }

    @Override
    public void setAutoFillOnChange(boolean onoff) {
        _autoFill = onoff;
    }

    @Override
    public void setControlSet(ControlSet cs) {
        // The super call runs first, so getControlSet() already returns cs during the rest of this
        // method and in any listener callbacks.
        super.setControlSet(cs);

        // get the starting layout plugin
        if (cs != null) {
            JViewer vc = cs.getViewerControl();

            if (vc != null) {
                // Seeds the delegate with the plugin already installed, since no viewerLayout
                // event fires for it.
                onLayoutPluginChange(vc.getLayoutPlugin());
            }
        }
    }

    @Override
    public void setLayout(Layout layout) {
        // get the viewer control
        ControlSet cs = getControlSet();

        if (cs != null) {
            JViewer vc = cs.getViewerControl();

            // With no control set or no viewer, the request is dropped silently and nothing is
            // queued for later.
            if (vc != null) {
                // apply the layout on a separate thread
                new LayoutTask(vc, layout, _autoFill).start();
            }
        }
    }

    private void setSupportedInstance(LayoutControl supportedInstance) {
        if (supportedInstance == null) {
            throw new NullPointerException(
                    ERROR_SUPPORTEDINSTANCE_PARAM_CANNOT_BE_NULL);
        }

        _supportedInstance = supportedInstance;
    }

    /**
     * Class LayoutTask: We need an inner class for layout updates as we first
     * of all need to update the plugin itself on the EDT and later assign a
     * new image source to each new position.
     */
    private static class LayoutTask extends Thread {
        private static final String ERROR_LAYOUT_PARAMETER_CANNOT_BE_NULL = "layout parameter cannot be null";

        private static final String ERROR_VIEWERCONTROL_PARAM_CANNOT_BE_NULL = "viewerControl parameter cannot be null";

        /**
         * This is a copy of the autoFill flag at the time the task is
         * constructed.
         */
        private boolean _autoFill;

        /**
         * This is the layout to set the plugin to.
         */
        private Layout _layout;

        /**
         * This is the viewer control whose layout is being modified.
         */
        private JViewer _viewerControl;

        /**
         * Constructor for LayoutTask.
         * @param viewerControl
         * @param layout The new layout.
         * @param autoFill
         */
        public LayoutTask(JViewer viewerControl, Layout layout, boolean autoFill) {
            super();

            setViewerControl(viewerControl);
            setLayout(layout);

            _autoFill = autoFill;
        }

        @Override
        public void run() {
            // get the viewer control
            final JViewer viewerControl = _viewerControl;

            // The active position is read before the layout changes, while it still refers to the
            // old arrangement.
            int activePosition = viewerControl.getActivePosition();

            // get the layout plugin, keeping track of the old number of
            // positions
            final LayoutPlugin layoutPlugin = viewerControl.getLayoutPlugin();

            if (layoutPlugin != null) {
                // The old position count is kept so that positions dropped by a smaller layout can
                // be cleared afterwards.
                int previousNumberOfPositions = layoutPlugin.getMaxPosition();

                // let the layout plugin change its layout
                new EDT.Task<Void>() {
                    @Override
                    public Void runOnEdt() {
                        layoutPlugin.setLayout(getLayout());
                        return null;
                    }
                }.waitFor();

                // get the new number of positions
                int numberOfPositions = layoutPlugin.getMaxPosition();

                // Every connection change up to endUpdate is bracketed as one update. No exception
                // guard exists, so a throw here skips endUpdate.
                viewerControl.beginUpdate();

                // grab the connections from previous active position and use
                // them
                if (numberOfPositions == 1 && activePosition > 1) {
                    for (ViewerConnection viewerConnection : viewerControl
                            .getConnectionAtPosition(activePosition)) {
                        viewerControl.addConnection(
                                ImageSources.fromHostProtocolAndCamera(
                                        viewerConnection.getHost(),
                                        viewerControl.getProtocol(),
                                        viewerConnection.getCamera()), 1);
                    }
                } else if (_autoFill && !viewerControl.isConnectedToMultipleSites()) {
                    // Auto-fill runs once per host, and each host fills from position 1 again.
                    for (Host host : viewerControl.getHost()) {
                        // get the starting camera, based on the current camera
                        // property, or the connections at the first position
                        int firstCamera = viewerControl.getCamera();

                        // A camera value of 0 means none is set. The last connection at position 1
                        // then supplies the start camera.
                        if (firstCamera == 0) {
                            for (ViewerConnection viewerConnection : viewerControl
                                    .getConnectionAtPosition(1)) {
                                firstCamera = viewerConnection.getCamera();
                            }
                        }
                        if (firstCamera != 0) {
                            // look up the host's camera list
                            Camera[] cameras = HostData.getHostData(host)
                                    .getCameras();

                            if (cameras != null) {
                                // Converts the channel number into a 1-based index into the camera
                                // list. No match leaves firstCamera as the raw channel.
                                for (int camPosition = 1; camPosition <= cameras.length; camPosition++) {
                                    if (cameras[camPosition - 1].getChannel() == firstCamera) {
                                        firstCamera = camPosition;
                                        break;
                                    }
                                }

                                int position = 1;

                                // Disabled cameras are skipped without using a position. For
                                // example, if cameras 2 and 3 out of 1-4 are enabled, starting at
                                // 1 fills positions 1 and 2 with cameras 2 and 3.
                                for (int camera = firstCamera; camera <= cameras.length
                                        && position <= numberOfPositions; camera++) {
                                    // only enabled cameras take up a position
                                    if (cameras[camera - 1].isEnabled()) {
                                        viewerControl
                                                .addConnection(
                                                        ImageSources
                                                                .fromHostProtocolAndCamera(
                                                                        host,
                                                                        viewerControl
                                                                                .getProtocol(),
                                                                        cameras[camera - 1]
                                                                                .getChannel()),
                                                        position++);
                                    }
                                }

                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Setting 0 first ensures that setting 1 is a real change,
                                        // so a listener fires even when 1 was already active.
                                        viewerControl.setActivePosition(0);
                                        viewerControl
                                                .setActivePosition(1);
                                    }
                                });
                            }
                        }
                    }
                }

                // remove the connections at positions beyond the new layout
                for (int p = numberOfPositions + 1; p <= previousNumberOfPositions; p++) {
                    viewerControl.removeConnectionAtPosition(p);
                }

                viewerControl.endUpdate();
            }
        }

        private Layout getLayout() {
            return _layout;
        }

        /**
         * Method setLayout.
         * @param layout
         */
        private void setLayout(Layout layout) {
            // Checked at construction so that a bad layout fails in the caller, not later inside
            // the worker thread.
            if (layout == null) {
                throw new NullPointerException(
                        ERROR_LAYOUT_PARAMETER_CANNOT_BE_NULL);
            }

            _layout = layout;
        }

        /**
         * Method setViewerControl.
         * @param viewerControl
         */
        private void setViewerControl(JViewer viewerControl) {
            if (viewerControl == null) {
                throw new NullPointerException(
                        ERROR_VIEWERCONTROL_PARAM_CANNOT_BE_NULL);
            }

            _viewerControl = viewerControl;
        }
    }
}
