/*
 * Keeps the main observer window in step with viewer property changes. Host changes update the
 * connected flag, the control buttons, telemetry hiding and the optional site-information and
 * site-plan tabs. State changes retitle the first tab as live or replay, and image-format changes
 * relabel the format button. Each event is handled in a runnable posted to the Swing event thread,
 * and the tab helpers post further runnables, so their updates run after the current one finishes.
 * The last host seen is kept so per-host work happens only when the host actually changes.
 */
package uk.org.minerio.observer;

import fj.data.Option;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import uk.org.minerio.control.Host;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.swing.JSiteTreePanel;
import uk.org.minerio.swing.MineRioDevice;
import uk.org.minerio.swing.State;

final class ControlSetPropertyChangeHandler implements PropertyChangeListener
{
    /**
     * The host from the previous host event, or null when there was none; it is read and written
     * only inside event-thread runnables.
     */
    private Host oldHost;
    private final MineRioObserVer mineRioObserVer;
    ControlSetPropertyChangeHandler(final MineRioObserVer mineRioObserVer)
    {
        this.mineRioObserVer = mineRioObserVer;
    }

    
    /**
     * Adds the site-plan tab when the device has a plan image and the tab is missing, and removes
     * the tab when there is no image; an indexOfComponent of -1 means absent, which prevents a
     * duplicate tab.
     */
    private void handleSitePlan(final MineRioDevice mineRioDevice)
    {
        SwingUtilities.invokeLater(new Runnable(){
            public void run()
            {
                Image sitePlanImage = mineRioDevice.getSitePlanAsImage();
                if(sitePlanImage !=  null)
                {
                    // There is a site plan.
                    mineRioObserVer.getSitePlanTab().setImage(sitePlanImage);
                    if( mineRioObserVer.tabbedPane.get()
                            .indexOfComponent(mineRioObserVer.getSitePlanTab()) == -1 )
                    {
                        mineRioObserVer.tabbedPane.get()
                            .add(mineRioObserVer.getSitePlanTab(), MineRioObserVer.SITE_PLAN_TAB);
                    }
                }
                else if( 
                        mineRioObserVer.tabbedPane.get()
                        .indexOfComponent(mineRioObserVer.getSitePlanTab()) != -1 )
                {
                    mineRioObserVer.tabbedPane.get().remove(mineRioObserVer.getSitePlanTab());
                }
            }
        });
        
        
    }
    
    /**
     * getSiteText fills the info tab's text pane and reports whether there is any site text; the
     * tab is added only when there is text and it is not already present.
     */
    private void handleSiteInfo (final MineRioDevice mineRioDevice)
    {
            
        SwingUtilities.invokeLater(new Runnable(){
            public void runRTF()
            {
                if (mineRioDevice.getSiteText(mineRioObserVer.getSiteInfoTab().getTextPane()))
                {
                    if( mineRioObserVer.tabbedPane.get()
                            .indexOfComponent(mineRioObserVer.getSiteInfoTab()) == -1)
                    {
                        // Initially, the text will be scrolled part way through and in the
                        // middle of a face or some writing.
                        // However, if it has already been done, don't adjust it.
                        mineRioObserVer.getSiteInfoTab().getTextPane().setCaretPosition(0);
                        mineRioObserVer.getSiteInfoTab().updateSiteInfo();
                        mineRioObserVer.tabbedPane.get()
                            .add(mineRioObserVer.getSiteInfoTab(), MineRioObserVer.SITE_INFO_TAB);
                    }
                }
                else
                {
                    // Runs whenever the device has no site text, whether or not the tab is
                    // currently in the pane.
                    mineRioObserVer.tabbedPane.get()
                        .remove(mineRioObserVer.getSiteInfoTab());
                }
            }
            
            // Delegates to runRTF, which holds the actual work.
            public void run()
            {
                runRTF();
            }
        });    
    }
    
    public void propertyChange(final PropertyChangeEvent ev)
    {
        SwingUtilities.invokeLater(new Runnable(){

            public void run()
            {
                // Ensures to repaint the combo box.
                mineRioObserVer.transcodeComboBox.repaint();
                
                // Only host events reach this branch; they carry Option values, where none means
                // no host.
                if(ViewerProperties.host.matches(ev))
                {
                    Option<Host> newHost =  ViewerProperties.host.newValue(ev);
                    Option<String> oldValue = ViewerProperties.host.oldValue(ev).map(Hosts.toString);
                    
                    // The old host is mapped to a String only to test whether it is present. None
                    // to some connects, some to none disconnects, and some to some leaves the
                    // connected flag unchanged.
                    if (oldValue.isNone() && newHost.isSome())
                    {
                        mineRioObserVer.setConnected(true);
                    }
                    else if (oldValue.isSome() && newHost.isNone())
                    {
                        mineRioObserVer.setConnected(false);
                    }

                    if (newHost.isSome())
                    {
                        final MineRioDevice mineRioDevice = JSiteTreePanel
                        .getJSiteTree().getImageServerFromAddress(
                                newHost.some());

                        // If we have changed to a different host...
                        if(!newHost.some().equals(oldHost)) 
                        {
                            // Check for extra history/notice info
                            // can be null sometimes
                            if (mineRioDevice != null)
                            {
                                handleSiteInfo(mineRioDevice);
                                handleSitePlan(mineRioDevice);
                                
                                mineRioObserVer.handleControlButtonChange(mineRioDevice);
                                // Telemetry is auto-hidden exactly when the device does not ask
                                // for its controls to be always shown.
                                mineRioObserVer.setTelemetryAutoHide(!mineRioDevice.getAlwaysShowTelemetryControlsAsBoolean());
                            }
                        }
                    }
                    else
                    {
                        // With no host, the control buttons are reset by passing null.
                        mineRioObserVer.handleControlButtonChange(null);
                    }
                    
                    // Storing null when there is no host makes the next host that arrives count as
                    // a change.
                    oldHost = newHost.orSome((Host) null);
                }    
                else if(ViewerProperties.state.matches(ev))
                {
                    // LIVE and IDLE both title tab 0 as live, and every other state titles it
                    // replay.
                    if (ViewerProperties.state.newValue(ev).some().equals(State.LIVE)
                         || ViewerProperties.state.newValue(ev).some().equals(State.IDLE))
                    {
                        try {
                            mineRioObserVer.tabbedPane.get().setTitleAt(0, MineRioObserVer.LIVE);
                        } 
                        catch (ArrayIndexOutOfBoundsException ex) {
                            Logger.getLogger(getClass()).warn("[1] Unable to select JViewer tab: " + ex.getMessage());
                        }
                    }
                    else
                    {
                        try {
                            mineRioObserVer.tabbedPane.get().setTitleAt(0, MineRioObserVer.REPLAY);
                        } 
                        catch (ArrayIndexOutOfBoundsException ex){
                            Logger.getLogger(getClass()).warn("[2] Unable to select JViewer tab: " + ex.getMessage());
                        }
                    }
                }
                else if(ViewerProperties.imageFormat.matches(ev))
                {
                    // Only the exact value "mp4" shows MPEG4, and any other format value shows
                    // MJPEG.
                    if (ViewerProperties.imageFormat.newValue(ev).some().equals("mp4"))
                    {
                        
                        mineRioObserVer.getImageFormatButton().setText("MPEG4");
                    }
                    else
                    {
                        mineRioObserVer.getImageFormatButton().setText("MJPEG");
                    }
                }
            }});
    }
}
