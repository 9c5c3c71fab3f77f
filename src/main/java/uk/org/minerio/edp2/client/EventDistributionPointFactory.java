package uk.org.minerio.edp2.client;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Manages the shared EventDistributionPoint instances,
 * one per Settings object.
 * 
 */
public class EventDistributionPointFactory {

    
    /**
     * EventDistributionPointFactory
     * - to manage a list of EDPs.
     */
    private static EventDistributionPointFactory _edpFactory = null;
    
    /**
     * Set object to used to store the Event 
     * Distribution Points.
     */
    private static Set _edpSet = null;
    
    static { _edpFactory = new EventDistributionPointFactory(); }
    
    /**
     * Private constructor used to construct the 
     * EventDistributionPointFactory.
     */
    private EventDistributionPointFactory() {
        // The set is static, but it is assigned in the constructor. The static initializer above
        // runs that constructor exactly once.
        _edpSet = Collections.synchronizedSet( new HashSet() );
    }

    /**
     * private method to find an edp that has 
     * the same settings.
     * @param es - Settings object
     * @return EventDistributionPoint - edpi
     * @see Settings
     */
    private synchronized EventDistributionPoint findEdp( Settings es ) {
        EventDistributionPoint retEdp = null;
        if ( es != null ) {
            // The loop stops at the first settings match found with equals(), so at most one EDP
            // per equal Settings is returned.
            for( Iterator i = _edpSet.iterator(); i.hasNext() && ( retEdp == null ); ) {
                EventDistributionPoint edp = (EventDistributionPoint) i.next();
                if ( edp.getEdpSettings().equals( es ) ) {
                    retEdp = edp;
                }
            }
        }
        return retEdp;
    }
       
    /**
     * Method to create and store an edp constructed with 
     * the given settings
     * @param es
     */
    private synchronized EventDistributionPoint addEdp( Settings es ) {
        EventDistributionPoint edp = new EventDistributionPoint( es );
        _edpSet.add( edp );
        return edp;
    }
    
    /**
     * Returns a configured and enabled edp instance.
     * 
     * @param Settings to be used to configured the 
     * EventDistributionPoint.
     * @return EventDistributionPoint object.
     * @see Settings
     */
    public static EventDistributionPoint getEdp( Settings es ) {
        EventDistributionPoint retEdp = null;
        if ( es != null ) {
            // findEdp and addEdp run under one lock, so equal settings share a single
            // EDP.
            synchronized ( _edpFactory ) {
                retEdp = _edpFactory.findEdp( es );
                if ( retEdp == null ) {
                    retEdp = _edpFactory.addEdp( es );
                }
            }
        } else {
            Logger.getLogger( EventDistributionPointFactory.class ).error( " [EventDistributionPoint] [ERROR] Settings == null" );
        }
        return retEdp;
    }
    
    /**
     * to tidy up the object
     * @param Settings to be used to cretae/mod
     * the  object;
     */
    public static synchronized void destroyEdp( Settings es ) {
        // Null settings match nothing and do nothing. The cache manager is destroyed before the
        // EDP leaves the set.
        if ( _edpFactory != null ) {
            EventDistributionPoint edp = _edpFactory.findEdp( es );
            if ( edp != null ) {
                if ( edp.getCacheManager() != null ) {
                    edp.getCacheManager().destroy();
                }
                _edpSet.remove( edp );
                edp = null;
            }
        }
    }
    
}
