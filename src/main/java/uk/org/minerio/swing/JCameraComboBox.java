package uk.org.minerio.swing;

import java.awt.Component;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.CameraControl;
import uk.org.minerio.control.CameraControlSupport;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Host;

/**
 * Combo box that lists the host's cameras and requests a camera change when the user picks one.
 * While the viewer state is "ViewerControl.LIVE" or "ViewerControl.IDLE", disabled cameras are
 * shown greyed out and cannot be selected.
 */
public class JCameraComboBox extends JComboBox implements CameraControl {
        
    private CameraControlSupport _camSupport = null;
    private DefaultComboBoxModel _cameras;
    private boolean _showCameraNumbers = false;
    private boolean _showDisconnectedCameras = false;
    private String _viewerState = "ViewerControl.IDLE";
    private boolean _updateInProgress;
    
    /** Creates a new instance of JCameraComboBox */
    public JCameraComboBox() {
        
        setRenderer( new CameraRenderer() );
        setEnabled( false );
        // Selection drives a camera change. In the live state a disabled camera never triggers a
        // change; in any other state it may.
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                Camera camera = (Camera)getCameraModel().getSelectedItem();
                if(camera != null){
                    if(!getViewerState().equals("ViewerControl.LIVE") || camera.isEnabled()) {
                        changeCamera( camera.getChannel() );
                    }
                }
            }
        });
        
    }
    
    /**
     * The state string starts as "ViewerControl.IDLE" and is only replaced by viewer notifications
     * or by a host change.
     */
    private String getViewerState() {
        return _viewerState;
    }

    private void setViewerState(String newState) {
        _viewerState = newState;
    }
    
    /**
     * The support object is created on first use, so every path goes through this getter rather
     * than the field.
     */
    private CameraControlSupport getCameraSupport() {
        if (_camSupport == null) {
            _camSupport = new CameraControlSupport(this);
        }

        return _camSupport;
    }

    /**
     * Requests that the client be made to display a new camera.  Ignored while
     * the selection is being updated from a camera change.
     *
     * @param newCamera the selected camera number (<i>not</i> zero indexed)
     */
    public void changeCamera(int newCamera){
        // The guard stops a selection made by onCameraChange from being sent back out as a new
        // change request.
        if(!isUpdateInProgress()) {
            getCameraSupport().changeCamera( newCamera );
        }
    }

    /**
     * Selects the given camera in the combo box without requesting
     * a further camera change.
     * @param newCamera the selected camera (<i>not</i> zero indexed)
     */
    public void onCameraChange(int newCamera){
        // The flag is set around the selection so the action listener fired by it is suppressed in
        // changeCamera. If selectCameraChannel throws, the flag stays true and later user
        // selections are ignored.
        setUpdateInProgress(true);
        selectCameraChannel( newCamera );
        setUpdateInProgress(false);
    }
    
    public void onViewerControlStateChange( State newState ) {
        setViewerState( newState.toString() );
    }
    
    /**
     * Sets the controlSet for this control.
     * @param newCS the new ControlSet
     */
    public void setControlSet( ControlSet newCS ){
        getCameraSupport().setControlSet( newCS );
    }
    
    /**
     * Retrieves the current controlSet
     * @return ControlSet the current ControlSet or null if not set
     */
    public ControlSet getControlSet(){
        return getCameraSupport().getControlSet();
    }
    
    /**
     * Nothing happens until a ControlSet is attached. The box is only enabled while a host is
     * present.
     */
    public void onHostChange( Host newHost, Camera[] newCameras ){
        if(getControlSet() != null) {
           JViewer vc = getControlSet().getViewerControl();
           setEnabled( newHost != null );
           if(vc != null) {
              setViewerState( vc.getState().toString() );
           }
           refreshCameraList( newCameras );
        }
    }
    
    public void setShowCameraNumbers( boolean show ) {
        _showCameraNumbers = show;
    }
    
    public boolean isShowCameraNumbers() {
        return _showCameraNumbers;
    }
    
    /**
     * The flag takes effect only on the next host change, because only refreshCameraList reads it.
     */
    public void setShowDisonnectedCameras( boolean show ) {
        _showDisconnectedCameras = show;
    }
    
    public boolean isShowDisconnectedCameras() {
        return _showDisconnectedCameras;
    }
        
    /**
     * Returns 0 when nothing is selected, since channels themselves start at 1.
     */
    public int getSelectedCameraNumber() {
        int retInt = 0;
        Camera c = (Camera)this.getCameraModel().getSelectedItem();
        if(c != null) {
            retInt = c.getChannel();
        }
        return retInt;
    }
    
    public int getNumberOfCameras() {
        return getCameraModel().getSize();
    }
    
    /**
     * Builds a new model from the host's cameras, keeping only enabled ones unless disconnected
     * cameras are shown. It then reselects the viewer's current camera, when a viewer is attached.
     * A null array leaves an empty model.
     */
    private void refreshCameraList( Camera[] cameras ){
        if(cameras != null){
            JViewer vc = getCameraSupport().getControlSet().getViewerControl();
            if(isShowDisconnectedCameras()) {
                this._cameras = new CameraComboBoxModel(cameras);
                setModel( this._cameras );
                // Selected as a camera change, so no change request is sent back to the viewer.
                if(vc != null) {onCameraChange( vc.getCamera() );}
            } else {
                ArrayList<Camera> localCameras = new ArrayList<Camera>();
                for(Camera c : cameras) {
                    if(c.isEnabled()) {localCameras.add(c);}
                }
                this._cameras = new CameraComboBoxModel(localCameras.toArray());
                setModel( this._cameras );
                // Selected as a camera change, so no change request is sent back to the viewer. A
                // camera left out of the list is not found and the selection is left unchanged.
                if(vc != null) {onCameraChange( vc.getCamera() );}
            }
        } else{
            this._cameras = new DefaultComboBoxModel();
            setModel( this._cameras );
        }
    }
    
    /**
     * Created lazily so selection queries work before any host has been seen.
     */
    private DefaultComboBoxModel getCameraModel() {
        if(_cameras == null) {
            _cameras = new DefaultComboBoxModel();
        }
        
        return _cameras;
    }
    
    protected void selectCameraChannel(int camChannel){
        /*
         * Looked up by channel, as disconnected cameras may be left out of the list
         */
        Object camera = null;
        for(int i = 0; i < getCameraModel().getSize(); i++) {
            if(((Camera)getCameraModel().getElementAt( i )).getChannel() == camChannel) {camera = getCameraModel().getElementAt( i );}
        }
        getCameraModel().setSelectedItem( camera );
    }
    
    /**
     * Model that refuses to select a disabled camera while the viewer is live or idle, and ignores
     * null selections altogether.
     */
    private class CameraComboBoxModel extends DefaultComboBoxModel {
        
        CameraComboBoxModel(Object[] items) {
            super(items);
        }
        
        @Override
        public void setSelectedItem(Object anObject) {
            Camera camera = (Camera)anObject;
            if(camera != null) {
                if (camera.isEnabled() || 
                    (!getViewerState().equals("ViewerControl.LIVE")
                    && !getViewerState().equals("ViewerControl.IDLE"))){
                    super.setSelectedItem(anObject);
                }
            }
        }
    }
    
    private boolean isUpdateInProgress() {
        return this._updateInProgress;    
    }
    
    private void setUpdateInProgress(boolean updateInProgress) {
        this._updateInProgress = updateInProgress;
    }

    
    /**
     * Draws disabled cameras as disabled in the live and idle states and highlights the selected
     * row otherwise. Numbers are prefixed, as in "3 : title", when showCameraNumbers is set.
     */
    private class CameraRenderer extends DefaultListCellRenderer {
        
        @Override
        public Component getListCellRendererComponent(JList list, Object value, 
                                                      int index, boolean isSelected,
                                                      boolean cellHasFocus) {

            Camera camera = null;
            // Colours are reset on every call because the same label instance is reused for every
            // cell.
            setForeground(SystemColor.textText);
            setBackground(SystemColor.control);
            if ( value instanceof Camera ) {
                camera = (Camera) value;
                setEnabled(true);
                if (!camera.isEnabled() && 
                     (getViewerState().equals("ViewerControl.LIVE")
                      || getViewerState().equals("ViewerControl.IDLE"))){
                    setEnabled(false);
                }else if (isSelected) {
                    setForeground(SystemColor.textHighlightText);
                    setBackground(SystemColor.textHighlight);
                }
                
                if(isShowCameraNumbers()) {
                    setText(camera.getChannel() + " : " + camera.getTitle());
                } else {
                    setText(camera.getTitle());
                }
            } else if ( value != null ) {
                setText( value.toString() );
            } else {
                setText( "" );
            }

            return this;
        }

    }
    
}
