/*
 * A single-selection Swing list of a host's cameras. Choosing a camera sends a change request
 * through CameraControlSupport, while changes reported by the viewer move the selection without
 * sending a request back. Disconnected cameras are left out unless the context-menu check box is
 * ticked. While the stored viewer state is IDLE or LIVE, such cameras are greyed and refused by
 * the selection model. An optional drag exports the selected channel with the viewer's host and
 * protocol. setControlSet must be called, with a viewer control present, before onHostChange,
 * onViewerControlStateChange or a drag, because these dereference both without a null check.
 */
package uk.org.minerio.swing;

import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import fj.data.Option;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.CameraControl;
import uk.org.minerio.control.CameraControlSupport;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.TransferableData;

/**
 * Listens to its own selection, so user picks and programmatic selections both arrive in
 * valueChanged, told apart by the updatingGUI flag.
 */
public class JCameraList extends JList 
                         implements CameraControl, ListSelectionListener {

    /**
     * Display disconnected cameras resource bundle key
     */
    private static final String SHOW_DISCONNECTED_CAMERAS = 
        "Show_disconnected_cameras";

    /**
     * Camera control support object
     */
    private CameraControlSupport camSupport = new CameraControlSupport( this );
    
    /**
     * <code>Camera</code> objects for all possible cameras available
     * from the host
     */
    private Camera[] camTitles = new Camera[ 0 ];
    
    /**
     * Holds the toString() of the last viewer state. It starts as IDLE, so disconnected cameras
     * cannot be selected before any state is received.
     */
    private String viewerState = "ViewerControl.IDLE";
    
    /**
     * First recorded drag mouse event
     */
    private MouseEvent firstMouseEvent = null;

    /**
     * Mouse listener object to be used in drag/drop operations 
     */
    private MouseListener mouseListener = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            // Keeps the press so the drag can later be exported from the point where the gesture
            // began.
            firstMouseEvent = e;
        }
    };

    /**
     * Mouse motion listener object to be used in drag/drop operations
     */
    private MouseMotionListener mouseMotionListener = new MouseMotionAdapter(){
        @Override
        public void mouseDragged(MouseEvent e) {
            /*
             * Only start a drag after a recorded press and once
             * the pointer has moved
             */
            int dx = 0;
            int dy = 0;
            // Without a recorded press there is nothing to drag from, and the event is ignored.
            if(firstMouseEvent != null) {
                e.consume();
                dx = Math.abs( e.getX() - firstMouseEvent.getX() );
                dy = Math.abs( e.getY() - firstMouseEvent.getY() );
                // There is no movement threshold: a press at (10,5) followed by a drag event at
                // (10,6) gives dx=0, dy=1, so the drag starts at once.
                if (dx > 0 || dy > 0) {
                    getTransferHandler()
                    .exportAsDrag( (JComponent)e.getSource(), 
                                    firstMouseEvent, 
                                    TransferHandler.COPY );
                    // Cleared so that each press starts at most one drag; later drag events are
                    // ignored until the next press.
                    firstMouseEvent = null;
                }
            }
        }
    };
    
    /**
     * <code>true</code> if drag enabled
     */
    private boolean dragEnabled = false;

    /**
     * <code>true</code> if there is a GUI update in progress
     */
    private boolean updatingGUI = false;

    /**
     * <code>DefaultListModel</code> for the <code>JCameraList</code>
     */
    private DefaultListModel listModel = new DefaultListModel();
    
    /**
     * Context menu 
     */
    private JPopupMenu contextMenu;
    
    /* Resources */
    private ResourceBundle resourceBundle 
        = ResourceBundle.getBundle(JCameraList.class.getName());
    
    /**
     * This item also stores the show-disconnected setting, which isShowDisconnectedCameras reads,
     * so there is no separate field. The bundle must define the key, or getString throws
     * MissingResourceException while the list is being built.
     */
    private JCheckBoxMenuItem showDisconnectedCameras 
        = new JCheckBoxMenuItem( 
                resourceBundle.getString( SHOW_DISCONNECTED_CAMERAS ) );

    /**
     * Starts disabled until onHostChange supplies a host.
     */
    public JCameraList() {
        setModel( listModel );
        setCellRenderer( new CameraRenderer() );
        setTransferHandler( new JCameraListTransferHandler() );
        // Replaces JList's selection model with one that forces single selection and can refuse
        // disconnected cameras.
        setSelectionModel( new CameraListSelectionModel() );
        addListSelectionListener( this );
        addContextMenu();
        setEnabled( false );
    }

    /**
     * Sends a change request only for a final, non-adjusting event with a camera selected, and
     * never while onCameraChange is moving the selection. This stops a viewer-reported change from
     * being echoed back as a new request.
     */
    public void valueChanged( ListSelectionEvent evt ) {
        Camera camera = (Camera)getSelectedValue();
        if ( !evt.getValueIsAdjusting() && camera != null
             && !updatingGUI )
           changeCamera( camera.getChannel() );
    }

    public void setControlSet( ControlSet newCS ) {
        camSupport.setControlSet( newCS );
    }

    public ControlSet getControlSet() {
        return camSupport.getControlSet();
    }

    public void changeCamera( int newCamera ) {
        camSupport.changeCamera( newCamera );
    }

    /**
     * A null host disables the list but the camera array is still applied.
     */
    public void onHostChange( Host newHost, Camera[] newCameras ) {
        setEnabled( newHost != null );
        if ( newCameras != null ) {
            // Kept as a copy of the array, so later populateListModel calls use these cameras
            // whatever the caller does with its own array. A null array leaves an empty list.
            camTitles = new Camera[ newCameras.length ];
            System.arraycopy( newCameras, 0, camTitles, 0, newCameras.length );
        }
        else {
            camTitles = new Camera[ 0 ];
        }
        populateListModel();
        // Rebuilding the model drops the selection, so the viewer's current camera is selected
        // again here without sending a request.
        onCameraChange( getControlSet().getViewerControl().getCamera() );
    }

    /**
     * Reselects the viewer's camera, clears the selection when it is a disconnected camera under
     * IDLE or LIVE, and repaints so the renderer applies the greying for the new state.
     */
    public void onViewerControlStateChange( State newState ) {
        viewerState = newState.toString();
        onCameraChange( getControlSet().getViewerControl().getCamera() );
        Camera camera = (Camera)getSelectedValue();
        if (camera != null && !camera.isEnabled() && 
                (viewerState.equals("ViewerControl.IDLE") 
                || viewerState.equals("ViewerControl.LIVE"))){
            // setSelectedIndex cannot replace the old item when the new one is refused, so a
            // disconnected camera selected under another state stays selected; this clears it.
            // Only setSelectionInterval is overridden, so this removal is always applied.
            removeSelectionInterval(0, getModel().getSize());
        }
        repaint();
    }

    /**
     * Selects the row whose channel matches. If none matches, the selection is left as it was. If
     * two rows share a channel the later one wins, because each match calls setSelectedIndex
     * again.
     */
    public void onCameraChange( int newCamera ) {
        updatingGUI = true;

        // Scan for new camera
        for ( int c = 0; c < listModel.size(); c ++ ) {
            Camera camera = (Camera)listModel.elementAt( c );
            if ( camera.getChannel() == newCamera )
                setSelectedIndex( c );
        }
        
        // Reset once the scan ends so that later user selections send requests again.
        updatingGUI = false;
    }

    /**
     * Sets the dragEnabled property.
     *
     * @param b if <code>true</code> enable drag and drop
     *          operations. Otherwise disable dragging.
     */
    @Override
    public void setDragEnabled( boolean b ) {
        // Drag is started by this class's own press and drag listeners, added or removed here,
        // rather than by JList's built-in drag.
        dragEnabled = b;
        if( b ) {
            this.addMouseListener( mouseListener );
            this.addMouseMotionListener( mouseMotionListener );
        }else {
            this.removeMouseListener( mouseListener );
            this.removeMouseMotionListener( mouseMotionListener );
        }
        
    }

    /**
     * Returns the dragEnabled property.
     *
     * @return <code>true</code> if drag enabled.
     */
    @Override
    public boolean getDragEnabled() {
        return dragEnabled;
    }
    
    /**
     * Display disconnected cameras in the <code>JCameraList</code> if 
     * <code>true</code>.
     *
     * @param show if <code>true</code> show all disconnected cameras.
     */
    public void setShowDisconnectedCameras( boolean show ) {
        // The check box holds the setting. Rebuilding the model drops the selection, which is
        // restored from the viewer only when a control set is present.
        showDisconnectedCameras.setSelected( show );
        populateListModel();
        if ( getControlSet() != null )
            onCameraChange( getControlSet().getViewerControl().getCamera() );
    }

    /**
     * Is disconnected cameras are currently displayed
     *
     * @return <code>true</code> if disconnected cameras are currently shown
     */
    public boolean isShowDisconnectedCameras() {
        return showDisconnectedCameras.isSelected();
    }
        
    /**
     * Initialise the <code>JCameraList</code> context menu
     *
     */
    private void addContextMenu() {
        // The guard means the popup and its mouse listener are created once, however often this
        // runs.
        if ( contextMenu == null ) {
            contextMenu = new JPopupMenu();
            showDisconnectedCameras.setSelected( isShowDisconnectedCameras() );
            // By the time this runs the click has already toggled the check box, so its new state
            // is passed on and the list is rebuilt.
            showDisconnectedCameras.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
                    setShowDisconnectedCameras( source.isSelected() );
                }
            });
            contextMenu.add( showDisconnectedCameras );
            // The popup trigger is checked on both press and release because platforms differ on
            // which of the two events is the trigger.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    showPopup( e );
                }
                @Override
                public void mouseReleased(MouseEvent e) {
                    showPopup( e );
                }
                private void showPopup( MouseEvent e ) {
                    if ( e.isPopupTrigger() ) {
                        contextMenu.show( JCameraList.this, e.getX(), e.getY() );
                    }
                }
            });
        }
    }
    
    /**
     * Populate the <code>JCameraList</code> model
     */
    private void populateListModel() {
        // Rebuilds from camTitles in host order, keeping a camera if it is enabled or if
        // disconnected cameras are shown.
        listModel.clear();
        for( Camera camera : camTitles ) {
            if( camera.isEnabled() || isShowDisconnectedCameras() ) {
                listModel.addElement( camera );
            }
        }
    }
    
    private class CameraRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent( JList list, 
                                                       Object value, 
                                                       int index,
                                                       boolean isSelected, 
                                                       boolean cellHasFocus) {
            // The superclass applies the normal selection colours, font and border; only the
            // enabled look and the text are changed after it.
            JLabel component 
                = (JLabel)super.getListCellRendererComponent( list,
                                                              value,
                                                              index,
                                                              isSelected, 
                                                              cellHasFocus );
            Camera camera = null;

            if ( value instanceof Camera ) {
                camera = (Camera)value;
                component.setEnabled(true);
                // Greyed only under IDLE or LIVE, matching the states in which the selection model
                // refuses such a camera; under any other state a disconnected camera looks and
                // behaves normally.
                if (!camera.isEnabled() && 
                    (viewerState.equals("ViewerControl.LIVE") ||
                     viewerState.equals("ViewerControl.IDLE")))
                {
                    component.setEnabled( false );
                }
                component.setText( camera.getTitle() );
            }
            else if ( value != null ) {
                component.setText( value.toString() );
            }
            else {
                component.setText( "" );
            }

            // DefaultListCellRenderer returns itself, so this is the same object as component.
            return this;
        }
    }

    private class CameraListSelectionModel 
            extends DefaultListSelectionModel {

        CameraListSelectionModel(){
            super();
            setSelectionMode( SINGLE_SELECTION );
        }
        
        @Override
        public void setSelectionInterval( int index0, int index1 ) {
            // In single-selection mode index1 is the row being selected, so it alone is checked.
            Camera camera 
                = (Camera)JCameraList.this.getModel().getElementAt( index1 );
            boolean updateSelection = false;
            
            /*
             * Disconnected cameras may not be selected while the viewer
             * is idle or live
             */
            
            if (viewerState.equals("ViewerControl.IDLE")) {
                // Under IDLE a null element is still let through; only a non-null disconnected
                // camera is refused.
                if (camera == null) {  
                    updateSelection = true;
                }else if (camera.isEnabled()) {
                    updateSelection = true;
                }
            }else if (viewerState.equals("ViewerControl.LIVE")) {
                if (camera.isEnabled()) {
                    updateSelection = true;
                }
            }else {
                updateSelection = true;
            }
            
            // A refused request changes nothing and fires no event, so valueChanged sends no
            // camera change.
            if (updateSelection) {
                super.removeSelectionInterval( index0, index1 );
                super.setSelectionInterval( index0, index1 );
            }
        }
    }
    
    /**
     *  This is used by the drag and drop system to encapsulate the selection.
     */
    private class JCameraListTransferHandler extends TransferHandler {
        
        /**
         * Create a <code>Transferable</code> to use as the source for a data
         * transfer.
         *
         * @param c The component holding the data to be transferred.  This
         *  argument is provided to enable sharing of <code>TransferHandler</code>
         *  by multiple components.
         * @return  The representation of the data to be transferred, 
         *          or <code>null</code> if no camera is selected.
         */
        @Override
        protected Transferable createTransferable( JComponent c ) {
            // Returning null when nothing is selected means no transfer takes place.
            TransferableData transferableData = null;

            // getSelectedIndex is -1 when no row is selected.
            if( getSelectedIndex() > -1 ) {
                Camera camera 
                    = (Camera)listModel.elementAt( getSelectedIndex() );
                transferableData = new TransferableData( JCameraList.this, Option.<Integer>none() );
                // When the viewer has no host, orSome(null) passes a null host along with the
                // protocol.
                transferableData.setHost( 
                        getControlSet().getViewerControl().getHost().orSome( (Host)null ),
                        getControlSet().getViewerControl().getProtocol() );

                // The camera travels as its channel number, not its row index, which shifts when
                // disconnected cameras are hidden.
                transferableData.setCamera( camera.getChannel() );
                return transferableData;
            }
            return null;
        }

        /**
        * Returns the type of transfer actions supported 
        * by the source.
        *
        * @return  An <code>int</code> 
        *          representing the supported actions.
        */
        @Override
        public int getSourceActions( JComponent c ) {
            /*
             * Only support copy transfers
             */
          return TransferHandler.COPY;  
        }
    }

}
