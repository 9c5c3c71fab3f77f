/*
 * Shows a row or column of four mutually exclusive toggle buttons that switch a viewer between
 * one, four, nine and sixteen camera layouts. A click reaches actionPerformed and goes through
 * setNWayDisplay, which chooses a layout and a camera mask for the viewer cached from the current
 * ControlSet. In the other direction, property changes from that ControlSet refresh the cached
 * viewer and move the button selection to match the viewer's number of connections.
 */
package uk.org.minerio.swing;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Layout;
import uk.org.minerio.control.MineRioControl;

/**
 * A <code>JMultiwaySelector</code> is a panel with four toggle buttons.
 * These control the number of cameras being displayed on the screen.
 * By specifying a <code>ControlSet</code> using the
 * <code>setControlSet</code> method any <code>ViewerControl</code>
 * componets or <code>JViewers</code> controlled by the
 * <code>ControlSet</code> will update when a button is clicked.
 */
public class JMultiwaySelector extends JPanel
                               implements SwingConstants, ActionListener, MineRioControl, PropertyChangeListener {
	
    /**
     * Number of buttons, used as the grid's row or column count in layoutButtons.
     */
    private static final int NUMBER_OF_VIEWS = 4;
    
    /**
     * Icons are loaded as class-path resources found next to this class.
     */
    private ImageIcon singleIcon     = new ImageIcon( JMultiwaySelector.class.getResource("single.gif") );
    private ImageIcon quadIcon       = new ImageIcon( JMultiwaySelector.class.getResource("quad.gif") );
    private ImageIcon nineWayIcon    = new ImageIcon( JMultiwaySelector.class.getResource("nineway.gif") );
    private ImageIcon sixteenWayIcon = new ImageIcon( JMultiwaySelector.class.getResource("sixteenway.gif") );

    private JToggleButton single    		= new JToggleButton( singleIcon );
    private JToggleButton quad      		= new JToggleButton( quadIcon );
    private JToggleButton nineWay   		= new JToggleButton( nineWayIcon );
    private JToggleButton sixteenWay 		= new JToggleButton( sixteenWayIcon );
    
    /**
     * Grouping the buttons makes selecting one clear the others.
     */
    private ButtonGroup group = new ButtonGroup();
    private int orientation = HORIZONTAL;
    
    /**
     * The viewer is cached from the control set and refreshed by propertyChange; setNWayDisplay
     * does nothing while it is null.
     */
    private ControlSet controlSet = null;
    private JViewer viewer = null;

    
    /**
     * Construct panel.
     */
    public JMultiwaySelector() {

        // Each button joins the group, the panel and this listener before the grid is set up.
        addButton( single );
        addButton( quad );
        addButton( nineWay );
        addButton( sixteenWay );
        layoutButtons();
      
        // Only marks the button as selected; setSelected fires no ActionEvent, so no viewer is
        // changed here.
        single.setSelected( true );    
    }
    
    // Change the number of displayed cameras when a button is clicked
    public void actionPerformed( ActionEvent ae ) {
    	
        Object source = ae.getSource();
        
    	// The counts 1, 4, 9 and 16 each fall into one layout band in setNWayDisplay.
    	if ( source == single ) {
    		setNWayDisplay( 1 );
    	} else if ( source == quad ) {
    		setNWayDisplay( 4 );
    	} else if ( source == nineWay ) {
    		setNWayDisplay( 9 );
    	} else if ( source == sixteenWay ) {
    		setNWayDisplay( 16 );
    	}
    }
    
	
    /**
     * Set up a <code>ControlSet</code>. After successful connection use
     * the<code>setControlSet</code> method to link the component to a
     * <code>ControlSet</code>.
     * @param newCS Link to a <code>ControlSet</code>.
     */
    public void setControlSet(ControlSet newCS) {
        // The listener moves from the old set to the new one so events from a replaced set stop
        // reaching this panel; the viewer is re-read only when the new set is not null.
        ControlSet oldCS = controlSet;
        controlSet=newCS;
        if(oldCS!=null)
            oldCS.removePropertyChangeListener(this);
        if(newCS!=null) {
          newCS.addPropertyChangeListener(this);
          viewer=newCS.getViewerControl();
        }
    }
    

    /**
     * Get the specified <code>ControlSet</code>.
     * @return A reference to the <code>ControlSet</code>
     *         if previously specified otherwise <code>null</code>.
     */
    public ControlSet getControlSet() {
        return controlSet;
    }
    
    public void propertyChange( PropertyChangeEvent pce ) {
    	
    	int cameras = 0;
    	
    	// The viewer was replaced or reconnected, so fetch it again so that later clicks act on
    	// the current one.
    	if ( pce.getPropertyName().equals ( "ControlSet.Viewer" ) ||
				 pce.getPropertyName().equals ( "ViewerControl.Host" ) ) {
    		viewer = getControlSet().getViewerControl();
    	} 
    	else if ( pce.getPropertyName().equals( "ViewerControl.CameraMask" ) ||
    			  pce.getPropertyName().equals( "ViewerControl.Camera" )) 
    	{
    	    // Selects the button that covers the connection count, with the same bands as
    	    // setNWayDisplay: 1 is single, 2 to 4 quad, 5 to 9 nine-way, anything larger
    	    // sixteen-way, and a count of 0 lands on quad. setSelected fires no ActionEvent, so
    	    // this does not call setNWayDisplay back.
    	    cameras = getControlSet().getViewerControl().getNumberOfConnections();
            if ( cameras == 1 ) {
            	single.setSelected( true );
            } else if ( cameras <= 4 ) {
            	quad.setSelected( true );
            } else if ( cameras <= 9 ) {
            	nineWay.setSelected( true );
            } else {
            	sixteenWay.setSelected( true );
            }
         }
    }
        
    /**
     * Shows numberOfCameras consecutive cameras, starting at the viewer's current camera or, when
     * none is set, at the lowest camera among its connections; camera n maps to bit n-1 of the
     * mask.
     */
    public void setNWayDisplay ( int numberOfCameras ) {
    	
    	int firstCamera = 0;
    	long cameraMask = 0;
    	
		if ( viewer != null ) {
			
			// No single camera selected, so start from the lowest camera in the mask
			if ( (firstCamera = viewer.getCamera()) < 1 ) {
				// Camera n sets bit n-1 and the first set bit gives the lowest connected camera,
				// e.g. cameras 3 and 7 give mask 0x44 and firstCamera 3.
				for ( ViewerConnection connection : viewer.getConnections() )
					cameraMask |= 1L << (connection.getCamera() - 1);
				for ( int i=0; i<Long.SIZE; i++) {
					if ((cameraMask & (1L<<i)) != 0 ) {
						firstCamera = i + 1;
						break;
					}
				}
			}
			
			// The mask is reset and rebuilt as a contiguous run: firstCamera 5 with 4 cameras sets
			// bits 4 to 7, giving 0xF0.
			cameraMask = 0;
			for ( int j=firstCamera; j<(firstCamera + numberOfCameras); j++) {
				cameraMask |= (1L<<(j-1));
			}

			// The layout comes from the requested count, using the same bands as propertyChange.
			if ( numberOfCameras == 1 ) {
				viewer.getLayoutPlugin().setLayout( Layout.SINGLE );
			} else if ( numberOfCameras <= 4 ) {
				viewer.getLayoutPlugin().setLayout( Layout.QUAD );
			} else if ( numberOfCameras <= 9 ) {
				viewer.getLayoutPlugin().setLayout( Layout.NINE_WAY );
			} else {
				viewer.getLayoutPlugin().setLayout( Layout.SIXTEEN_WAY );
			}
			// The mask is applied after the layout has been set.
			viewer.setCameraMask( cameraMask );
		}
    }

    /**
     * Only the buttons are switched; the panel's own enabled flag is left as it is, which is why
     * isEnabled reads the state back from the single button.
     */
    public void setEnabled ( boolean b ) {
    	
        single.setEnabled ( b );
        quad.setEnabled ( b );
        nineWay.setEnabled ( b );
        sixteenWay.setEnabled ( b );
	}

    public void setButtonMargins ( Insets i ) {
    	
		single.setMargin( i );
		quad.setMargin( i );
		nineWay.setMargin( i );
		sixteenWay.setMargin( i );
    }

    public boolean isEnabled () { return single.isEnabled (); }
    
    private void addButton( JToggleButton button ) {
        group.add( button );
        add( button );
        button.addActionListener( this );
    }
    
    private void layoutButtons() {

        // orientation starts as HORIZONTAL, which gives one row of four; VERTICAL gives one
        // column.
        if ( orientation ==  VERTICAL) {
        	setLayout( new GridLayout( NUMBER_OF_VIEWS, 1) );
        } else {
        	setLayout( new GridLayout( 1, NUMBER_OF_VIEWS) );
        }
        
        // Lays out the buttons right away under the new grid.
        doLayout();
    }

}
