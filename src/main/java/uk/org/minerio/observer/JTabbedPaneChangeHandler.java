/*
 * Reacts to tab changes in the main window by moving the single viewer between tabs. Tab 0 is the
 * live tab: selecting it releases the viewer from the previously selected tab, puts the viewer
 * back into tab 0 and, if it is idle, starts live viewing on a background worker. Selecting any
 * other tab puts a blanking image into tab 0, then either tells the events panel it is selected or
 * hands the viewer to the site plan or site info tab. previousTab keeps the last title between
 * calls, so the right tab can be released.
 */
package uk.org.minerio.observer;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import uk.org.minerio.swing.State;
import uk.org.minerio.swing.Worker;

/**
 * A change handler for the tabbed panes change event.
 */
final class JTabbedPaneChangeHandler implements ChangeListener
{
    /**
     * Title of the tab selected before this change; it starts as the live title, so the first
     * switch away releases nothing.
     */
    private String previousTab;

    private final MineRioObserVer mineRioObserVer;
    
    
    JTabbedPaneChangeHandler(MineRioObserVer mineRioObserVer)
    {
    	this.mineRioObserVer = mineRioObserVer;
        previousTab = MineRioObserVer.LIVE;
    }

    private void checkPreviousTabIsEvents()
    {
        if (previousTab.equals(MineRioObserVer.EVENTS_TAB))
        {
            mineRioObserVer.getJEventDBPanel().tabUnSelected();
        }
    }

    @Override
    public void stateChanged(final ChangeEvent ev)
    {
        final String tabTitle = mineRioObserVer.tabbedPane.get()
            .getTitleAt(mineRioObserVer.tabbedPane.get().getSelectedIndex());
        // Index 0 is treated as the live tab, whatever its title.
        if (mineRioObserVer.tabbedPane.get().getSelectedIndex() == 0)
        {
            if (previousTab.equals(MineRioObserVer.EVENTS_TAB))
            {
                mineRioObserVer.getJEventDBPanel().tabUnSelected();
            }
            else if (previousTab.equals(MineRioObserVer.SITE_PLAN_TAB))
            {
                mineRioObserVer.getSitePlanTab().removeJViewer();
            }
            else if (previousTab.equals(MineRioObserVer.SITE_INFO_TAB))
            {
                mineRioObserVer.getSiteInfoTab().removeJViewer();
            }

            // the live tab is now selected.
            final JPanel p = (JPanel) mineRioObserVer.tabbedPane.get().getComponentAt(0);
            // removeAll drops the blanking image that was added when another tab was selected.
            p.removeAll();
            // Adding the viewer here takes it out of any site tab that held it, because a Swing
            // component has only one parent.
            p.add(mineRioObserVer.getJViewer(),
                  BorderLayout.CENTER);
            
            // Live viewing starts only when the viewer is idle, so an active viewer is not
            // restarted, and it runs through the Worker rather than on the event thread.
            if(mineRioObserVer.getJViewer().getState().equals(State.IDLE))
            {
                // start live viewing in the background while the viewer is idle
                new Worker()
                {
                    @Override
                    public void doInBackground()
                    {
                    	mineRioObserVer.getJViewer().live();
                    }               
                }.execute();           
            }
        }
        else
        {

            // a tab other than live has been selected: replace the viewer with a blanking image.
            final JPanel p = (JPanel) mineRioObserVer.tabbedPane.get().getComponentAt(0);
            // The viewer is taken out of tab 0 so that a site tab can hold it; the blanking image
            // fills the gap.
            p.remove(mineRioObserVer.getJViewer());
            p.add(mineRioObserVer.getBlankingImage(),
                  BorderLayout.CENTER);

            if (tabTitle.equals(MineRioObserVer.EVENTS_TAB))
            {
                mineRioObserVer.getJEventDBPanel().tabSelected();
            }
            else if (tabTitle.equals(MineRioObserVer.SITE_PLAN_TAB))
            {
                // A direct move from the events tab to a site tab must still call tabUnSelected on
                // the events panel, because the index-0 branch that also does so is not taken.
                checkPreviousTabIsEvents();
                mineRioObserVer.getSitePlanTab().setJViewer(mineRioObserVer.getJViewer());
            }
            else if (tabTitle.equals(MineRioObserVer.SITE_INFO_TAB))
            {
                checkPreviousTabIsEvents();
                mineRioObserVer.getSiteInfoTab().setJViewer(mineRioObserVer.getJViewer());
            }

        }

        // Recorded after handling, so the next change knows which tab to release.
        previousTab = tabTitle;

    }

}
