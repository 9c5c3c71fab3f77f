/*
 * Keeps one process-wide manager that owns a single lazily built CloseAlarmPanel and sends close
 * requests to it. Both closeAlarmSession overloads post their work to the Swing event thread with
 * invokeLater, so any thread may call them. The AlarmAction path compares the action's user
 * session with the EDP's own to decide whether another user closed our alarm. The Alarm path looks
 * the alarm's session up in the cached AlarmSession table. setEdp must come before the panel is
 * first built, because the panel takes the EDP then and builds its reason list from it.
 */
package uk.org.minerio.edp2.client;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import uk.org.minerio.common.edp.db.cache.Alarm;
import uk.org.minerio.common.edp.db.cache.AlarmAction;
import uk.org.minerio.common.edp.db.cache.AlarmSession;
import uk.org.minerio.common.edp.db.cache.CacheManager;
import uk.org.minerio.common.edp.db.cache.CachedDBTable;

public class CloseAlarmManager
{
    /**
     * Created eagerly when the class loads, so getCloseAlarmManager needs no locking.
     */
    private static final CloseAlarmManager _manager = new CloseAlarmManager();
    
    /**
     * Volatile so the unlocked first null check in getClosePanel sees a panel built by another
     * thread under the lock; null until first use and again after destroy.
     */
    private volatile CloseAlarmPanel _closePanel = null;
    private JFrame       _parent = null;
    private EventDistributionPoint _edp = null;
    /**
     * This class is a singleton; use getCloseAlarmManager to get the
     * instance.
     */
    private CloseAlarmManager()
    {
        
    }
    
    public static CloseAlarmManager getCloseAlarmManager () 
    {
        return _manager;
    }
    
    /**
     * Drops the EDP, parent and panel references, so the next getClosePanel builds a new panel
     * bound to whatever EDP has been set by then.
     */
    public void destroy()
    {
        _edp = null;
        _parent = null;
        destroyClosePanel();
    }
    public void setParent(JFrame parent) {
        _parent = parent;
    }
    
    public void setEdp(EventDistributionPoint edp) {
        _edp = edp;
    }
    
    
    /**
     * Runs on the event thread and shows the panel only when the action's user session differs
     * from this client's, meaning another user closed our alarm; every other case is only logged.
     */
    public void closeAlarmSession(final AlarmAction aa)
    {
        
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (aa != null)
                {
                    String userSessionId = aa.getUserSessionId();
                    
                    // An empty id means the action carries no user session, so there is no user to
                    // compare against.
                    if (userSessionId.equals(""))
                    {
                        getLog().error("Alarm Action does not contain a user session");
                    }else
                    {
                        // Check if we are the user that closed the alarm
                        if (getEdp() != null)
                        {
                            String edpUserSessionId = getEdp().getUserSessionId();
                            if (edpUserSessionId != null)
                            {
                                // Equal ids mean this client sent the close itself.
                                if (userSessionId.equals(edpUserSessionId))
                                {
                                    // We closed it ourselves, nothing to show
                                }else
                                {
                                    // Show who closed our alarm, then hide the close panel
                                    
                                    getClosePanel().closeAlarmSession(aa);
                                    // The panel is modal, so if it was not already showing, the
                                    // call above blocks in setVisible(true) until the user
                                    // dismisses it, and this hide runs only afterwards.
                                    hideClosePanel();
                                    
                                }
                            }else
                            {
                                getLog().error("EDP user sessionID == null");
                            }
                        }else
                        {
                            getLog().fatal("getEdp() appears to be returning null");
                        }
                    }
                }else
                {
                    getLog().error("Alarm action is null");
                }
            }
        });
        
    }
    
     /**
      * Looks up the alarm's session in the cache and opens the panel so the user can pick a
      * reason. The EDP must be set, because it is dereferenced without a null check.
      */
     public void closeAlarmSession(final Alarm alarm)
     {
         SwingUtilities.invokeLater(new Runnable()
         {
             public void run()
             {
                 CacheManager cm = getEdp().getCacheManager();
                 
                 CachedDBTable<AlarmSession> ats = cm.getTableFor(AlarmSession.class);
                 AlarmSession s = ats.getFromKey(alarm.getAlarmSessionId());
                 
                 if (s != null && !s.equals("-=- No Alarm Session -=-"))
                 {
                     getClosePanel().closeAlarmSession(s);
                     hideClosePanel();
                 }else
                 {
                     // Logged only at debug level, so a missing session fails quietly for the
                     // caller.
                     getLog().debug("Invalid attempt to close alarm '"+
                             alarm.getAlarmId()+"' with the session id of '"+
                             alarm.getAlarmSessionId()+"'");
                 }
             }
         });
         
     }
     
     // Helper methods for the common stuff
    private Logger _log;
    private Logger getLog() {
        
        if (_log == null) {
            _log = Logger.getLogger(AlarmsPanel.class);
        }
        
        return _log;
        
    }
    
    
    private EventDistributionPoint getEdp() {
        return _edp;
    }
    
    private synchronized boolean doesClosePanelExist() 
    {
        boolean ret = true;
        
        if (_closePanel == null)
            ret = false;
        
        return ret;
    }
    
    private void destroyClosePanel() 
    {
        _closePanel = null;
    }
    
    private void hideClosePanel() {
        getClosePanel().setVisible(false);
    }
    
    /**
     * Double-checked creation: the lock stops two racing threads from building two panels. The
     * panel is made modal and always on top, and setEdp fills its reason combo.
     */
    private CloseAlarmPanel getClosePanel() {
        
        if (_closePanel == null) {
            
            synchronized(this) {
                
                if (_closePanel == null) {
                    _closePanel = new CloseAlarmPanel();
                    _closePanel.setModal(true);
                    _closePanel.setAlwaysOnTop(true);
                    
                    _closePanel.setEdp(_edp);
                    
                }
            }
        }
        
        return _closePanel;
    }
}
