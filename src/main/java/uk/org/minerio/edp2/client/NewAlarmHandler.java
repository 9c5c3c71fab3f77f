package uk.org.minerio.edp2.client;

import org.apache.log4j.Logger;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;

import uk.org.minerio.common.edp.db.cache.Alarm;
import uk.org.minerio.common.edp.db.cache.CachedDBTable;
import uk.org.minerio.common.edp.db.cache.CachedDBTableListener;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.MineRioDevice;

/**
 * A listener that detects when new rows appear in the alarm cache thus indicating that
 * a new alarm is available to be processed.
 * 
 *
 */
public class NewAlarmHandler implements CachedDBTableListener {
    private EventDistributionPoint _edp;
    private Logger _log;

    /** Creates a new instance of NewAlarmHandler */
    public NewAlarmHandler( EventDistributionPoint edp ) {
        setEDP( edp );
    }

    // == logging methods ====================================================================
    // Logger is created lazily
    private Logger getLog() {
        if ( _log == null ) {
            _log = Logger.getLogger( NewAlarmHandler.class );
        }
        return _log;
    }
    
    // == implement CachedDBTableListener ===============================================    
    public void rowAdded( CachedDBTable source, Fqn index ) {        
        {
            if ( getEDP() != null ) {
                // The alarm may be null; that case passes the closing-alarms filter and is only
                // logged below.
                Alarm alarm = (Alarm) source.get( index );
                
                // only take alarms if:
                if (  !getEDP().isClosingAlarms() ||
                       (getEDP().isClosingAlarms() && (alarm == null || getEDP().isValidArcId(alarm.getArcId())) )
                    ) {

                    if(alarm != null) {
                        String arcId = null;

                        try{
                            arcId = alarm.getArcId();
                            // If this throws null pointer then the alarm is invalid
                        }catch(NullPointerException ex){
                            // The rethrow replaces the original message and is not caught in this
                            // method.
                            throw new NullPointerException("Invalid alarm ");
                        }

                        // An alarm with an ARC id brings the site tree forward and plays the site
                        // sound before the accept attempt.
                        if (arcId != null && arcId.length() >0){
                            MineRioDevice server = getEDP().getImageServerFromArcId(arcId);
                            JSiteTree  jSiteTree = getEDP().getSiteTree();

                            jSiteTree.toFrontOnAlarmRequest();
                            if (server!= null) JSiteTree.playAlsiteWAV(server, alarm.getAlarmId());

                            getEDP().makeAcceptAttempt( alarm, false );

                        }else{
                            // Only attempt to accept when the user is not already
                            // engaged with an alarm session.
                            if (getEDP().getAlarmSessionId() == null ){
                                // Alarms without an ARC id are attempted only when no alarm
                                // session is current.
                                getEDP().makeAcceptAttempt( alarm, false );
                            }
                        }
                    }else {
                        getLog().error("Null alarm returned for index: '"+index+"' source size: '"+source.size());
                    }
                }
            }
        }
    }
    
    
    public void rowChanged( CachedDBTable source, Fqn index ) {
        // we don't really care about existing alarms changing because of the way
        // we deal with an alarm only once.
    }
    
    
    public void rowDeleted( CachedDBTable source, Fqn index ) {
        // deleted alarm rows are not of interest here
    }
    
    
    // == private and protected methods ==================================================    
    private void setEDP( EventDistributionPoint edp ) {
        _edp = edp;
    }

    private EventDistributionPoint getEDP() {
        return _edp;
    }

}
