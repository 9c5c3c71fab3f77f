/*
 * Shows a date spinner that follows the playback time and, while the viewer is paused, lets the
 * user pick a time to jump to. onNewTimeReceived writes incoming times into the spinner model with
 * ignoreChange raised, so they are not sent back out. onViewerPause enables the spinner and
 * registers this panel as its change listener, and onViewerUnPause undoes both. A user edit
 * reaches stateChanged, which passes the chosen Date through gotoTime to the shared
 * TimeControlSupport; that object also holds the control set, the goto action and the GMT-offset
 * setting.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.TimeControl;
import uk.org.minerio.control.TimeControlSupport;

/**
 * A panel holding a date spinner.  While the viewer is paused, changing the
 * spinner moves the viewer to the chosen time.
 */
public class JTimeSpinner extends JPanel implements TimeControl, ChangeListener
{
	/**
	 * Both strings come from a bundle named after this class. A missing bundle or key throws
	 * during class initialisation, so no spinner can be created.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle( JTimeSpinner.class.getName() );
	private static final String GOTO_TIME         = RESOURCES.getString( "GotoTime"  );
	private static final String DATE_FORMAT       = RESOURCES.getString( "DateFormat" );


    /**
     * All control state and goto requests are handled by this helper; the TimeControl methods
     * below only forward to it.
     */
    private TimeControlSupport tcs = new TimeControlSupport( this );

    private SpinnerDateModel spinnerDateModel = new SpinnerDateModel();
    private JSpinner         dateSpinner;
    /**
     * Raised only while this class writes the model itself, so stateChanged can tell those writes
     * apart from user edits.
     */
    private boolean          ignoreChange = false;
    /**
     * Constructs a time spinner, disabled until the viewer is paused
     */
    public JTimeSpinner()
    {
    	dateSpinner = new JSpinner( spinnerDateModel );

    	tcs.setActionOnGoToTime( 0 );
    	final JSpinner.DateEditor dateEditor = new JSpinner.DateEditor( dateSpinner, DATE_FORMAT );
		// The editor formats and parses in UTC, so the text shows the Date's instant as UTC time
		// whatever the default zone is.
		dateEditor.getFormat().setTimeZone( TimeZone.getTimeZone( "UTC" ) );
    	dateEditor.getTextField().setHorizontalAlignment( JTextField.CENTER );
        dateSpinner.setEditor( dateEditor );

    	// Starts disabled with no listener attached; only onViewerPause makes it usable.
    	dateSpinner.setEnabled( false );
    	dateSpinner.setToolTipText( GOTO_TIME );

    	setLayout( new BorderLayout() );
		add( dateSpinner, BorderLayout.CENTER );



    } // constructor()

    public void onNewTimeReceived( Calendar datetime, int offsetInSeconds )
    {
        // Setting the model fires a change that JSpinner passes on to its listeners. The flag
        // makes stateChanged skip that event, so a received time is not sent back as a goto.
        ignoreChange = true;
        spinnerDateModel.setValue( datetime.getTime() );
        ignoreChange = false;
    } // onNewTimeReceived()

    public void onViewerPause()
    {
        dateSpinner.setEnabled( true );
        // Pause and unpause calls must alternate. Each pause adds one more registration, and every
        // registration would make its own gotoTime call.
        dateSpinner.addChangeListener( this );
    } // onViewerPause()

    public void onViewerUnPause()
    {
        dateSpinner.setEnabled( false );
        dateSpinner.removeChangeListener( this );
    } // onViewerUnPause()

    public void setActionOnGotoTime( int action )
    {

    } // setActionOnGotoTime()

    public int getActionOnGotoTime()
	{
		// Returns the value held by the helper, which the constructor set to 0.
		return tcs.getActionOnGoToTime();
	} // getActionOnGotoTime()

    public void gotoTime( Date datetime )
    {
        // Passes the time on as milliseconds since the epoch.
        tcs.gotoTime( datetime.getTime() );
    } // gotoTime()
    
    public void setControlSet( ControlSet newCS )
    {
        tcs.setControlSet( newCS );
    } // setControlSet()
    
    public ControlSet getControlSet()
    {
        return tcs.getControlSet();
    } // getControlSet()
    
    public void setUseGMTOffset( boolean useGMTOffset )
    {
        tcs.setUseGMTOffset( useGMTOffset );
    } // setUseGMTOffset()

    public boolean isUseGMTOffset()
    {
        return tcs.isUseGMTOffset();
    } // isUseGMTOffset()

    public void stateChanged( ChangeEvent ev )
    {
        if ( !ignoreChange )
        {
            // The cast holds because a SpinnerDateModel only ever holds Date values.
            gotoTime( (Date) dateSpinner.getValue() );
        }
    }

} // class JTimeSpinner
