/*
 * Shows the health of the link to an EventDistributionPoint as a popup-menu button that runs a
 * heartbeat check every 10 seconds. A Swing Timer fires HeartbeatTimerTask, which queues a
 * PerformHeartbeatTask on a single-thread executor; that task asks the shared EDP for the current
 * settings for a heartbeat. On success it restores the logout button's saved enabled state, stops
 * any alarm, shows the heartbeat time and queues an icon animation on the same executor. On
 * failure it saves the logout button's state, enables it, starts a looping alarm once and shows
 * the warning icon with the failure time. setEdpSettings supplies the settings and starts the
 * timer; until then getEdp returns null and checks do nothing.
 */
package uk.org.minerio.edp2.client;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

import org.apache.log4j.Logger;

import uk.org.minerio.swing.JPopupMenuButton;

public class HeartbeatStatusIndicatorButton extends JPopupMenuButton {

    /**
     * Record the logout button's enabled state from before a heartbeat failure forced it on;
     * UNCHANGED means no saved state is waiting to be restored.
     */
    private static final int LOGOUT_STATE_UNCHANGED = 0;
    private static final int LOGOUT_STATE_PREVIOUSLY_ON = 1;
    private static final int LOGOUT_STATE_PREVIOUSLY_OFF = 2;

    private static final ResourceBundle resources = ResourceBundle.getBundle(HeartbeatStatusIndicatorButton.class.getName());
    
    private static final String LAST_HEARTBEAT = resources.getString("LastHeartbeat");
    private static final String PERFORM_HEARTBEAT = resources.getString("PerformHeartbeat");
    private static final String ALARM_SOUND = resources.getString("AlarmSound");
    private static final String HEARTBEAT_FAILED_MESSAGE = resources.getString("HeartbeatFailureMessage");
    
    private static final ImageIcon SMALL_HEART_ICON = new ImageIcon( HeartbeatStatusIndicatorButton.class.getResource( "heartbeat12.png" ) );
    private static final ImageIcon OK_HEART_ICON = new ImageIcon( HeartbeatStatusIndicatorButton.class.getResource( "heartbeatok16.png" ) );
    private static final ImageIcon NORMAL_HEART_ICON = new ImageIcon( HeartbeatStatusIndicatorButton.class.getResource( "heartbeat16.png" ) );
    private static final ImageIcon WARNING_ICON = new ImageIcon( HeartbeatStatusIndicatorButton.class.getResource( "important.png" ) );
    
    private static final String NO_PERFORM_HEARTBEAT = resources.getString("NoHeatbeatPerformed");    
    private static final String HEARTBEAT_STOPPED = resources.getString("HeatbeatStopped");    
    
    
    /**
     * Used only inside PerformHeartbeatTask, which runs on the executor's single thread.
     */
    private final SimpleDateFormat _sdf = new SimpleDateFormat( "d MMM yyyy HH:mm:ss z" );
    private static Logger _log =  null;
    private JPopupMenu             _popupMenu             = null;
    private JMenuItem              _lastHeatbeatMenuItem  = null;
    private JMenuItem              _performHeartbeatMenuItem = null;
    private Settings settings = null;
    private Timer                  _heartbeatTimer        = null;
    private ActionListener         _heartbeatTimerTask    = null;    
    private Executor               _executorService       = null;    
    private Clip _clip;
    
    private final AbstractButton _logoutButton;
    /**
     * Holds one of the LOGOUT_STATE constants and starts as UNCHANGED.
     */
    private int _logoutButtonPreviousState = 0;

    /**
     * Creates the heartbeat indicator button with its popup menu.
     * The given logout button is enabled while the heartbeat fails.
     *
     */
    public HeartbeatStatusIndicatorButton(AbstractButton logoutButton) {
        super();
        // The warning icon stays until the first successful heartbeat replaces it.
        setIcon( WARNING_ICON );
        setPopupMenu( getPopupMenu() );
        _logoutButton = logoutButton;
        setPreferredSize( new Dimension( 32, 24 ) );
    }
    
    /***********************************************************************************************
     * Start the Heartbeat, but stop it first if there is one running already (just to be safe).
     **********************************************************************************************/

    public void startHeartbeat() {        
        // stopHeartbeat nulls the timer field, so getHeartbeatTimer below builds a fresh timer
        // rather than restarting the old one.
        stopHeartbeat();
        getLastHeartbeatMenuItem().setText( NO_PERFORM_HEARTBEAT );
        setIcon( WARNING_ICON );    
        getHeartbeatTimer().start();
    }

    
    /**
     * Undoes the failure handling. For example, if the button was disabled before the first
     * failure (PREVIOUSLY_OFF), the first success disables it again; resetting to UNCHANGED makes
     * later successes leave the button alone.
     */
    private void updateLogoutButtonStateOnHeartbeatSuccess() {
        if (_logoutButtonPreviousState != LOGOUT_STATE_UNCHANGED) {
            if (_logoutButton != null) {
                // Restore enabled state from original
                if (_logoutButtonPreviousState == LOGOUT_STATE_PREVIOUSLY_ON) {
                    _logoutButton.setEnabled(true);
                } else {
                    _logoutButton.setEnabled(false);
                }
            }
            _logoutButtonPreviousState = LOGOUT_STATE_UNCHANGED;
        }
    }
    
    
    /**
     * PerformHeartbeatTask calls this only while _clip is null, so repeated failures with the
     * alarm already playing do not overwrite the saved state with the forced-on state.
     */
    private void updateLogoutButtonStateOnHeartbeatFailure() {
        
        if (_logoutButton != null) {
            
            boolean s = _logoutButton.isEnabled();
            if (s) {
                _logoutButtonPreviousState = LOGOUT_STATE_PREVIOUSLY_ON;
            }
            else {
                _logoutButtonPreviousState = LOGOUT_STATE_PREVIOUSLY_OFF;
            }
            _logoutButton.setEnabled(true);
        }        
    }
    
    
    protected void cancelWarnings() {
        
        // Stopping the clip raises a STOP event, which the listener added in PerformHeartbeatTask
        // answers by closing the line; clearing the field lets the next failure start a new alarm.
        if (_clip != null) {
            _clip.stop();
            _clip = null;
        }
    }


    /***********************************************************************************************
     * Stops the heartbeat timer and cancels any warning sound.
     **********************************************************************************************/

    public void stopHeartbeat() {
        // The timer's listener is removed before the reference is dropped; the same listener
        // object stays attached to the perform-heartbeat menu item.
        if ( _heartbeatTimer != null && _heartbeatTimer.isRunning() ) {
            _heartbeatTimer.stop();
            _heartbeatTimer.removeActionListener( getHeartbeatTimerTask() );
            _heartbeatTimer = null;
        }
        getLastHeartbeatMenuItem().setText( HEARTBEAT_STOPPED );
        setIcon(WARNING_ICON);
        _heartbeatTimer = null;
        cancelWarnings();
        repaint();
    }
    
    /***********************************************************************************************
     * The menu item that displays the time of the last heartbeat
     **********************************************************************************************/
    
    private JMenuItem getLastHeartbeatMenuItem() {
        if (_lastHeatbeatMenuItem == null) {
            _lastHeatbeatMenuItem = new JMenuItem( NO_PERFORM_HEARTBEAT );
            _lastHeatbeatMenuItem.setEnabled( false );
        }
        return _lastHeatbeatMenuItem;
    }
        
    /***********************************************************************************************
     * A menu item to perform a heartbeat request on demand.
     **********************************************************************************************/
    
    private JMenuItem getPerformHeartbeatMenuItem() {
        if (_performHeartbeatMenuItem == null) {
            _performHeartbeatMenuItem = new JMenuItem( PERFORM_HEARTBEAT );
            // Shares the timer's listener, so choosing this item queues one heartbeat check on the
            // executor exactly as a timer tick does.
            _performHeartbeatMenuItem.addActionListener( getHeartbeatTimerTask() );
        }
        return _performHeartbeatMenuItem;
    }
    
    /***********************************************************************************************
     * The popup menu tells you the time of the last heartbeat and lets you perform one on demand.
     **********************************************************************************************/
    
    private JPopupMenu getPopupMenu() {
        if ( _popupMenu == null ) {            
            _popupMenu = new JPopupMenu();
            _popupMenu.add( getLastHeartbeatMenuItem() );
            _popupMenu.addSeparator();
            _popupMenu.add( getPerformHeartbeatMenuItem() );
        }
        return _popupMenu;                
    }

    private ActionListener getHeartbeatTimerTask() {
        if ( _heartbeatTimerTask == null ) {
            _heartbeatTimerTask = new HeartbeatTimerTask();
        }
        return _heartbeatTimerTask;
    }

    private Timer getHeartbeatTimer() {
        if ( _heartbeatTimer == null ) {
            // Fires every 10000 ms; a Swing Timer also waits one full delay before its first tick,
            // so the first heartbeat runs about 10 seconds after startHeartbeat.
            _heartbeatTimer = new Timer( 10000, getHeartbeatTimerTask() );
        }
        return _heartbeatTimer;
    }

    
    private static Logger getLog() {
        if ( _log == null ) {
            _log = Logger.getLogger( HeartbeatStatusIndicatorButton.class );
        }
        return _log;
    }

    public void setEdpSettings( Settings es ) {
        settings = es;
        // Every settings change restarts the heartbeat, resetting the menu text and icon to the
        // warning state.
        startHeartbeat();
    }
    
    private Settings getEdpSettings() {
        return settings;
    }
    public EventDistributionPoint getEdp() {
        // The factory returns the EDP already registered for equal settings or creates one; null
        // settings log an error and give null, and PerformHeartbeatTask then does nothing.
        return EventDistributionPointFactory.getEdp( settings );
    }
        
    /***********************************************************************************************
     * A single thread executor is used to process the heartbeat actions.
     **********************************************************************************************/
    
    private Executor getExecutorService() {
        if ( _executorService == null ) {
            // With one thread, heartbeat checks and icon animations run one at a time in the order
            // queued; a check queued during an animation waits for it to finish.
            _executorService = Executors.newSingleThreadExecutor();
        }
        return _executorService;
    }

    /**************************************************************************************************
     * The heartbeat timer performs the heatbeat at regular intervals. Successful operation switches on
     * the heartbeat icon (animated) then switches it off; in contrast, a failure switches it to a
     * warning icon and plays the alarm sound.
     *************************************************************************************************/

    private class PerformHeartbeatTask implements Runnable {

        public void run() {

            EventDistributionPoint edp = getEdp(); 
            if ( edp != null ) {

                HashMap<String,String> edpResponseMap = edp.getHeartbeat();
                // A null response map and a map reporting an unsuccessful request are both treated
                // as a failure.
                if ( edpResponseMap != null && EventDistributionPoint.wasRequestSuccesful( edpResponseMap ) ) {
                
                    try {
                        updateLogoutButtonStateOnHeartbeatSuccess();
                        cancelWarnings();

                        String response = edpResponseMap.get( "heartbeatTime" );
                        // Expects heartbeatTime to hold epoch milliseconds as a decimal string; a
                        // missing key also ends in NumberFormatException from parseLong, which
                        // leaves the old menu text in place while the animation still runs.
                        long ts = Long.parseLong(response);
                        String lh = LAST_HEARTBEAT + _sdf.format( new Date( ts ) );
                        getLastHeartbeatMenuItem().setText( lh );
                    }
                    catch (NumberFormatException e) {
                        getLog().warn( "Unable to parse response from heartbeat request", e );
                    }
                    getExecutorService().execute( new AnimateIconThread() );
                
                } else {
                                      
                    try {
                                      
                        // _clip is non-null only while the alarm is playing, so consecutive
                        // failures neither stack sounds nor save the logout state again.
                        if ( _clip == null ) {
    
                            updateLogoutButtonStateOnHeartbeatFailure();
                            
                            AudioInputStream audioIn = AudioSystem.getAudioInputStream( getClass().getResource( ALARM_SOUND ) );
                            DataLine.Info clipInfo = new DataLine.Info( Clip.class, audioIn.getFormat() );
                            _clip = (Clip)AudioSystem.getLine( clipInfo );
                            _clip.open( audioIn );
                            // A count of -1 equals Clip.LOOP_CONTINUOUSLY, so the alarm repeats
                            // until cancelWarnings stops it.
                            _clip.loop( -1 );   // Loop indefinitely
                        
                            _clip.addLineListener( new LineListener() {
                                public void update(LineEvent ev) {
                                    if ( ev.getType() == LineEvent.Type.STOP ) {
                                        ev.getLine().close();
                                    }
                                }
                            });
                        }
                    }
                    catch (UnsupportedAudioFileException e) {
                        Logger.getLogger( getClass() ).error( "", e );
                    }
                    catch (IOException e) {
                        Logger.getLogger( getClass() ).error( "", e );
                    }
                    catch (LineUnavailableException e) {
                        Logger.getLogger( getClass() ).error( "", e );
                    }            
                    finally {
                        // Runs on every failure path, including when the alarm sound cannot be
                        // loaded or opened, so the warning icon and failure time are shown even
                        // without sound.
                        setIcon( WARNING_ICON );
                        String lh = HEARTBEAT_FAILED_MESSAGE + " (" + _sdf.format( new Date() ) + ")";
                        getLastHeartbeatMenuItem().setText( lh );
                    }
                }
            }
        }

    }
    
    private class HeartbeatTimerTask implements ActionListener {
        public void actionPerformed( ActionEvent arg0 ) {
            // Each tick queues a new task; if a heartbeat request blocks, later ticks wait in the
            // executor's queue behind it.
            getExecutorService().execute( new  PerformHeartbeatTask() );
        }
    }

        
    /**************************************************************************************************
     * This animates the heartbeat icon when a heartbeat transmission is successful: it goes small then
     * large and then small again as a simple visual indication that the link is operating normally.
     *************************************************************************************************/
    
    public class AnimateIconThread implements Runnable {

        public void run() {
                   
            try {
                int count = 0;
                // Two small-then-normal cycles with 100 ms pauses, about 400 ms in total;
                // wait(100) on the task's own monitor serves as the pause, which is why it sits
                // inside synchronized (this).
                while ( count < 2 ) {   // loop count
                    synchronized ( this ) {
                        setIcon( SMALL_HEART_ICON);
                        wait( 100 );
                        setIcon( NORMAL_HEART_ICON );
                        wait( 100 );
                        ++count;
                    }
                }
            }
            catch (InterruptedException e) {
                Logger.getLogger( getClass() ).error( "", e );
            }
            finally {
                // The OK icon is set even when the animation is interrupted, and it stays until a
                // later failure sets the warning icon.
                setIcon( OK_HEART_ICON );
            }
        }
    }
    
}
