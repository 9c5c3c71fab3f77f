package uk.org.minerio.control;

/** 
* This is the interface required by a viewer to set and view the probe resolution
*/

public interface ResolutionControl extends MineRioControl
{
    /** Change the resolution set for display on the GUI - typically a combo box. 
        Resolution strings are standard across all probes. */
    
    public void changeResolution( final String newRes );
    
    /** Change the resolution of the GUI - called when the server reports a change  
    * of state resulting in a change of res - startplayback, startlive, stopplayback
    */
    public void onResolutionChange( final String newRes );
    
    // fire on server connect or disconnect, or station change
    public void onHostChange( final String newRes );
}
