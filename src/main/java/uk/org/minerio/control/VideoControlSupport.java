/*
 * Turns transport calls such as play, pause and live into requests against the viewer control held
 * by the current control set, and passes host and state notifications on to a wrapped
 * VideoControl. Each transport call reads the viewer control afresh and starts one
 * VideoRequestTask, whose doInBackground maps the request to a single JViewer method. The shared
 * listener reacts to property changes: a host or viewer-control change re-reports the viewer's
 * current state as a host change, and a state change reports the new state.
 */
package uk.org.minerio.control;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.State;
import uk.org.minerio.swing.Worker;

public final class VideoControlSupport extends MineRioControlSupport implements VideoControl
{
    private static final String ERROR_SUPPORTEDINSTANCE_CANNOT_BE_NULL = "supportedInstance cannot be null";

    /**
     * The wrapped control that receives both notification callbacks; the constructor's null check
     * means it is never null afterwards.
     */
    private VideoControl _supportedInstance;

    public VideoControlSupport(VideoControl supportedInstance)
    {
        super();
        // A null argument throws NullPointerException here, so a broken instance fails at
        // construction and not at the first notification.
        setSupportedInstance(supportedInstance);
    }

    @Override
    public void advance()
    {
        makeVideoRequest(VideoRequest.FRAME_ADVANCE);
    }

    @Override
    public void backtrack()
    {
        makeVideoRequest(VideoRequest.FRAME_REWIND);
    }

    @Override
    public void disconnect()
    {
        makeVideoRequest(VideoRequest.DISCONNECT);
    }

    @Override
    public void ffwd()
    {
        makeVideoRequest(VideoRequest.FAST_FORWARD);
    }

    @Override
    public void live()
    {
        makeVideoRequest(VideoRequest.LIVE);
    }

    @Override
    public void onHostChange(State newState)
    {
        // Pure delegation, with no control-set lookup, so it works whether or not a viewer is
        // attached.
        _supportedInstance.onHostChange(newState);
    }

    @Override
    public void onViewerControlStateChange(State newState)
    {
        _supportedInstance.onViewerControlStateChange(newState);
    }

    @Override
    public void pause()
    {
        makeVideoRequest(VideoRequest.PAUSE);
    }

    @Override
    public void play()
    {
        makeVideoRequest(VideoRequest.PLAY);
    }

    /**
     * Created once per instance and returned by propertyChangeListener, so the same object can be
     * both registered and later removed.
     */
    private final PropertyChangeListener listener = new PropertyChangeListener(){

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // A new host and a swapped viewer control are handled alike, by reporting the viewer's
            // current state; with no viewer control set, nothing is reported.
            if(ViewerProperties.host.matches(evt) || ControlSet.viewerControl.matches(evt)){
                if(getControlSet().getViewerControl() != null){
                    onHostChange(getControlSet().getViewerControl().getState());
                }
            } else if(ViewerProperties.state.matches(evt)){
                // some() unwraps the functional-java Option and expects a value to be present in
                // the event.
                onViewerControlStateChange(ViewerProperties.state.newValue(evt).some());
            }
        }
    };

    @Override
    public PropertyChangeListener propertyChangeListener()
    {
        return listener;
    }

    @Override
    public void rewind()
    {
        makeVideoRequest(VideoRequest.REWIND);
    }

    private void makeVideoRequest(final VideoRequest videoRequest)
    {
        // The viewer is looked up on every request rather than cached, so a replaced viewer is
        // used; with no control set or no viewer the request is silently dropped.
        final JViewer viewerControl = (getControlSet() != null) ? getControlSet().getViewerControl() : null;
        if (viewerControl != null) {
            // A new task is built for each request because a task holds exactly one request and
            // one target.
            new VideoRequestTask(viewerControl, videoRequest).execute();
        }
    }

    private void setSupportedInstance(final VideoControl supportedInstance)
    {
        if (supportedInstance == null) {
            throw new NullPointerException(ERROR_SUPPORTEDINSTANCE_CANNOT_BE_NULL);
        }
        _supportedInstance = supportedInstance;
    }

    /**
     * Carries one VideoRequest and the JViewer it targets; both setters reject null, so
     * doInBackground can call the viewer without checks.
     */
    private static final class VideoRequestTask extends Worker
    {
        private static final String ERROR_VIDEOREQUEST_PARAM_CANNOT_BE_NULL = "videoRequest parameter cannot be null";
        private static final String ERROR_VIEWERCONTROL_PARAM_CANNOT_BE_NULL = "viewerControl parameter cannot be null";

        private VideoRequest _videoRequest;
        private JViewer _viewerControl;

        private VideoRequestTask(
            final JViewer viewerControl,
            final VideoRequest videoRequest)
        {
            super();
            setViewerControl(viewerControl);
            setVideoRequest(videoRequest);
        }

        /**
         * Forwards the requested video action to the viewer control.
         */
        @Override
        public void doInBackground()
        {
            // Each of the eight VideoRequest constants has a case mapping it to one JViewer call;
            // the default branch makes any newly added constant a no-op.
            switch (_videoRequest) {
                case FRAME_ADVANCE:     {
                    _viewerControl.stepForward();
                } break;
                case FRAME_REWIND:      {
                    _viewerControl.stepBackward();
                } break;
                case DISCONNECT:        {
                    _viewerControl.disconnect();
                } break;
                case FAST_FORWARD:      {
                    _viewerControl.fastForward();
                } break;
                case LIVE:              {
                    _viewerControl.live();
                } break;
                case PAUSE:             {
                    _viewerControl.pause();
                } break;
                case PLAY:              {
                    _viewerControl.play();
                } break;
                case REWIND:            {
                    _viewerControl.rewind();
                } break;
                default:
                    break;
            }
        }

        private void setVideoRequest(VideoRequest videoRequest)
        {
            // Rejecting null here keeps the switch in doInBackground from failing on a null enum.
            if (videoRequest == null) {
                throw new NullPointerException(ERROR_VIDEOREQUEST_PARAM_CANNOT_BE_NULL);
            }
            _videoRequest = videoRequest;
        }

        private void setViewerControl(JViewer viewerControl)
        {
            // Rejecting null here guarantees every branch in doInBackground has a target.
            if (viewerControl == null) {
                throw new NullPointerException(ERROR_VIEWERCONTROL_PARAM_CANNOT_BE_NULL);
            }
            _viewerControl = viewerControl;
        }

    }//end VideoRequestTask

}//end VideoControlSupport
