package uk.org.minerio.edp2.client;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import uk.org.minerio.swing.common.JStatusBar;

/**
 * Swing panel that flips between a login card and an alarms card. Login and logout run on
 * background threads, so the shared fields below are touched off the event thread.
 */
public class EDPPanel extends JPanel implements PropertyChangeListener {

    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle( EDPPanel.class.getName() );
    public static final String LOGIN_CARD  = "Login";
    public static final String ALARMS_CARD = "Alarms";
    
    private static final String LOGIN_MESSAGE  = RESOURCES.getString( "Login_msg" );
    private static final String LOGOUT_MESSAGE = RESOURCES.getString( "Logout_msg" );
    private static final String LOGIN_FAIL_MESSAGE  = RESOURCES.getString( "Login_failed" );
    private static final String LOGOUT_FAIL_MESSAGE = RESOURCES.getString( "Logout_failed" );
    private static final String REMOTE_EVENTS_TITLE = RESOURCES.getString( "Remote_events_title" );
    
    private Logger                  _log                    = null;
    private Settings                settings;
    private SettingsProvider        settingsProvider;
    /**
     * Set by a cancel and cleared at the start of each login. A login that has already reached the
     * server checks this flag and logs straight back out.
     */
    private boolean                 _interrupted            = false;
    private ThreadGroup             _edpPanelTG             = null;
    private CardLayout              _cardLayout             = null;
    private String                  _currentCard            = null;      // Current card present

    
    
    /** 
     * Creates new EDPPanel -  
     * sets the the click event handling.
     */
    public EDPPanel() {
        
        // Must run before the two lines below, because init() creates loginPanel and alarmsPanel.
        // Calling them earlier would throw a NullPointerException.
        init();
        loginPanel.setLoginAction( new LoginAction() );
        alarmsPanel.getLogoutButton().setAction( new LogoutAction() );       
    }
        
    /**
     * Method to  set EDP controlled login components
     * enabled state.
     * @param le  - enabled stats flag
     */
    public void setLoginEnabled( boolean le ) {
        loginPanel.setLoginEnabled( le );
    }

    
    /**
     * Method to set edp settings provider object.
     * 
     * @param esp - edp settings provider object.
     * @see SettingsProvider
     */
    public void setEdpSettingsProvider( SettingsProvider esp ) {
        settingsProvider = esp;
    }
    
    
    /**
     * Method to get edp settings provider object.
     * 
     * @return edp settings provider object
     * @see SettingsProvider
     */
    public SettingsProvider getEdpSettingsProvider() {
        return settingsProvider;
    }
    
    /**
     * private method to obtain edp
     * settings object.
     * 
     * @return settings object
     * @see Settings
     */
    private Settings getEdpSettings() {
        return settings;
    }
    
    /**
     * public method to get the current IP address 
     * stoed in the Settings object.
     * 
     * @see getIpAddress() in Settings class.
     * @return IP address string.
     */
    public String getEdpIpAddress() {
        // Returns an empty string, not null, when no settings have been loaded yet.
        String retStr = "";
        if ( settings != null ) {
            retStr = settings.getIpAddress();
        }
        return retStr;
    }

    /**
     * public method to get the current port 
     * stored in the Settings object.
     * 
     * @see getPort() in Settings class.
     * @return port number, or 0 if no settings are set.
     */
    public int getEdpPort() {
        int retInt = 0;
        if ( settings != null ) {
            retInt = settings.getPort();
        }
        return retInt;
    }
    
    /**
     * Private method used to the edp settings object.
     * @param es
     * @see Settings
     */
    private void setEdpSettings( Settings es ) {
        settings = es;
    }
    
    
    /**
     * Method to get the EDP Object.
     * uses the edp factory and the initialised settings 
     * object to obtain a configured edp.
     * 
     * @return EventDistributionPoint object.
     */
    public EventDistributionPoint getEdp() {
        // Yields null while settings is null, because the factory logs an error and returns
        // nothing. It also creates and stores a new shared EDP on first use for these settings.
        return EventDistributionPointFactory.getEdp( settings );
    }
    
    
    /**
     * Private method to set the current card.
     * @param card
     */
    private void setCurrentCard( String card ) {
        _currentCard = card;
    }
    
    /**
     * public method to get the current card.

     * @return card String object.
     */
    public String getCurrentCard() {
        return _currentCard;
    }

    
    /**
     * private method to obtain the card layout object.
     * @return the card layout, created on first use.
     */
    private CardLayout getCardLayout() {
        if ( _cardLayout == null ) {
            _cardLayout = new CardLayout();
        }
        return _cardLayout;
    }
   
    /**
     * initialise the components for this panel 
     * and add to the parent panel. 
     */
    private void init() {
        
        loginPanel = new LoginPanel();
        alarmsPanel = new AlarmsPanel();
               
        // The layout has to be set before the cards are added. add(component, name) registers each
        // card name with the CardLayout.
        setLayout( getCardLayout() );
        setBorder( BorderFactory.createTitledBorder( REMOTE_EVENTS_TITLE ) );

        add(loginPanel, LOGIN_CARD);
        add(alarmsPanel, ALARMS_CARD);
     }
    

     
    /**
     * method to manage the swap over from card to card.
     * @param card to be displayed.
     */
    public void swapTo(String card) {
        getCardLayout().show(this, card);
        // This has the same effect as always assigning card. show() has already run with whatever
        // name was given, even one that is not registered.
        if ( ( _currentCard == null ) ||
             ( _currentCard != null &&  ! _currentCard.equals( card ) ) ) {
            _currentCard = card;
        }
    }

    /**
     * Method to perform the logout in a background thread
     * and swap back to the login card.
     *
     */
    protected void performLogout() {
        
        // Logout does blocking network work, so it runs on its own thread. The status bar updates
        // are pushed back to the event thread with invokeLater.
        Thread logout = new Thread() {

           public void run() {                   

               final JStatusBar statusBar = JStatusBar.getMainSystemStatusBar();               
               SwingUtilities.invokeLater( new Runnable() {
                   public void run() {
                       statusBar.setMainMessage( LOGOUT_MESSAGE );
                       statusBar.setShowIndeterminateProgress();
                   }
               });
               
               // Throws a NullPointerException, and ends this thread, if settings is null and
               // getEdp() therefore returns null.
               HashMap<String,String> edpResponseMap = getEdp().logout();
               
               SwingUtilities.invokeLater(new Runnable() {
                   public void run() {
                       statusBar.setMainMessage( null );
                       statusBar.setShowProgress( false );
                   }
               });               
                
               // Remove logout on close listener
               EventDistributionPoint edp = getEdp();
               if ( edp != null ) {
                   edp.removePropertyChangeListener( EDPPanel.this );
               }
                              
               // Perform Logout Actions
               alarmsPanel.performLogoutActions();             
               
               EventDistributionPointFactory.destroyEdp( getEdpSettings() );
               
               //check if a forced logout occurred.
               int errorCode = 0;
               if ( edpResponseMap != null ) {
                   String ecStr  = edpResponseMap.get( "ERROR_NUMBER" );
                   if ( ecStr != null ) {
                       try {
                           errorCode = Integer.parseInt( ecStr );
                       } catch( NumberFormatException ex ) {
                           getLog().debug( "EDP response error - " + ex.getMessage() );
                       }
                   }
               }

               boolean  loggedOut = false;
               // By this point destroyEdp has run, so getEdp() below creates a fresh EDP from the
               // same settings. Error -4 repeats the listener removal and teardown, then shows the
               // login card.
               if (errorCode == -4) {
                   // 'Forced' logout - force spoof logout
                   performSpoofLogout();
               } else if ( ! getEdp().wasRequestSuccesful( edpResponseMap ) ) {
                   // 'Failed' logout so warn user
                   JOptionPane.showMessageDialog( EDPPanel.this, LOGOUT_FAIL_MESSAGE );
               } else {
                   // Clean logout
                   swapTo( LOGIN_CARD );
                   setBorder( BorderFactory.createTitledBorder( REMOTE_EVENTS_TITLE ) );
               }
           }
        };
        logout.start();
        
    }
    
    /**
     * Method to perform the spoof logout.
     */
    private void performSpoofLogout() {
                    
    EventDistributionPoint edp = getEdp();
    if ( edp != null ) {
        edp.removePropertyChangeListener( EDPPanel.this );
    }
                   
    // Perform Logout Actions
    alarmsPanel.performLogoutActions();             
              
    EventDistributionPointFactory.destroyEdp( getEdpSettings() );
              
    //Swap back to the login card.
    swapTo( LOGIN_CARD );
    setBorder( BorderFactory.createTitledBorder( REMOTE_EVENTS_TITLE ) );
 
    }
    
    /**
     * Performs a logout when the EDP signals a logout on close.
     */
    public void propertyChange( PropertyChangeEvent evt ) {
        // The same callback fires for every property change on the EDP. Only the logoutOnClose
        // event triggers a logout here.
        if ( EventDistributionPoint.logoutOnClose.matches( evt ) ) {
            performLogout();
        }
    }
    
    private Logger getLog() {
        if ( _log == null ) {
            _log = Logger.getLogger( EDPPanel.class );
        }
        return _log;
    }

    /**
     * Method to get the log in EDP Thread Group
     */
    private ThreadGroup getEDPLoginTG() {
        // All login threads are created in this one group, which lets a cancel interrupt every
        // login in flight at once.
        if ( _edpPanelTG == null ) {
            _edpPanelTG = new ThreadGroup( "EDPPanel" );
        }
        return _edpPanelTG;
    }
    
    /**
     * Action used to perform the login action.
     */
    private class LoginAction extends AbstractAction {
        LoginAction() {
            putValue( NAME, LoginPanel.ACTION_LOGIN );
            putValue( SHORT_DESCRIPTION, LOGIN_MESSAGE );
        }       
        public void actionPerformed( final ActionEvent e ) {
            
            _interrupted = false;        
            // Each press of login or cancel starts a new thread in the shared group. The action
            // command decides which branch the thread runs.
            Thread loginPerformThread = new Thread( getEDPLoginTG(), new Runnable() {
                public void run() {                    
                    if ( e.getActionCommand().equals( LoginPanel.ACTION_LOGIN ) ) {
                        
                        final JStatusBar statusBar = JStatusBar.getMainSystemStatusBar();
                        // The settings are fetched fresh from the provider on every login, so
                        // changes made between logins take effect. A null provider throws here.
                        setEdpSettings( getEdpSettingsProvider().getEdpSettings() );
                        EventDistributionPoint edp = getEdp();
                        boolean loginOk = false;
                        HashMap<String,String> edpResponseMap = null;
                        try {   
                            String username = loginPanel.getUsername();
                            String password = loginPanel.getPassword();
                            
                            loginPanel.setLoginEnabled( false );                        
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    statusBar.setMainMessage( LOGIN_MESSAGE );
                                    statusBar.setShowIndeterminateProgress();
                                }
                            });
                            // A cancel that arrives before this check skips the network call.
                            // edpResponseMap then stays null and the failure dialog is shown.
                            if ( edp != null && ! _interrupted ) {
                                edp.addPropertyChangeListener( EDPPanel.this );
                                
                                edpResponseMap = edp.login( username, password, true );
                                loginOk = true;
                            }
                            
                        } catch(Exception ex) {
                            getLog().warn("EDP login error", ex );
                            // loginOk only controls whether the login controls are re-enabled in
                            // finally. It is true after an exception as well, so the user can
                            // retry.
                            loginOk = true;
                        } finally {
                            // The status message is cleared only if it still reads LOGIN_MESSAGE,
                            // so any newer message written since is left in place.
                            if ( statusBar.getMainMessage().getText().equals( LOGIN_MESSAGE ) ) {
                                statusBar.setMainMessage( null );
                            }
                            statusBar.setShowProgress( false );
                            loginPanel.setLoginEnabled( loginOk );
                        } 
                        
                            // wasRequestSuccesful is called statically here but through an
                            // instance in performLogout.
                            if ( (getEdp() != null) && (EventDistributionPoint.wasRequestSuccesful( edpResponseMap ) ) ) {
                                // A cancel arrived during login after the server had already
                                // accepted it. The session is closed again so it does not stay
                                // open on the server.
                                if ( _interrupted ) {
                                    if ( edpResponseMap != null ) {
                                        try {
                                            edp.logout();
                                        } catch ( Exception ex ) {
                                            getLog().debug( "EDP login error - " + ex.getMessage() );
                                        }
                                    }
                                    statusBar.setShowProgress( false );
                                } else {
                                    alarmsPanel.setEdpSettings( getEdpSettings() );
                                    alarmsPanel.getTable().setTreeTableModel( new AlarmsTreeTableModel( getEdpSettings(), alarmsPanel.getTable() ) );                                    
                                    // Swap cards
                                    swapTo( ALARMS_CARD );                                    
                                    // The password is cleared only after a successful login. A
                                    // failed attempt leaves it in the field for another try.
                                    loginPanel.getPasswordField().setText( "" );
                                    String panelTitle = "" +
                                        REMOTE_EVENTS_TITLE + " ["+ loginPanel.getUsername() + "]";
                                    setBorder( BorderFactory.createTitledBorder( panelTitle ) );
                                }
                            } else {                    
                                JOptionPane.showMessageDialog( EDPPanel.this, LOGIN_FAIL_MESSAGE );                    
                                loginPanel.setLoginEnabled( true );               
                            }
                    } else if ( e.getActionCommand().equals( LoginPanel.ACTION_CANCEL ) ) {
                        try {
                            // Interrupts every thread in the login group, including the one
                            // running this code, and then marks the current login as cancelled.
                            getEDPLoginTG().interrupt();
                            _interrupted = true;
                            loginPanel.setLoginEnabled( true ); 
                        } catch( Exception ex ) {
                            getLog().debug( "EDP logout error - " + ex.getMessage() );
                        }
                    }
                }
            } );
            loginPerformThread.start();               
        }
    }
    
    /**
     * Logout from the EDP.
     */
    private class LogoutAction extends AbstractAction {
        LogoutAction() {
            putValue( NAME, "Logout" );
            putValue( SHORT_DESCRIPTION, "Logout from EDP" );
        }
        public void actionPerformed( ActionEvent e ) {
            performLogout();
        }
    }    
       
    private AlarmsPanel alarmsPanel;
    private LoginPanel loginPanel;
}
