/*
 * Builds a Swing panel with the event database table and its paging buttons on the left of a split
 * pane and a filter panel holding the viewer on the right. The constructor builds the panel tree,
 * and the table, button panel, filter panel and handlers are created lazily by their getters on
 * first use. Button handlers forward to the table, and the next/previous-event handlers run on
 * their own threads so they can wait for a page search to finish. Picking an event in the table
 * switches the right side to the viewer. The table's download callback fills in and shows the
 * observer's download dialog.
 */
package uk.org.minerio.observer;

import fj.Effect;
import fj.data.Option;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import uk.org.minerio.control.BitMask;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.EventDBEvent;
import uk.org.minerio.control.MineRioControl;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.event.JEventDBTableListener;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.JEventDBTable;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.util.MineRioLog;

/**
 * GUI for browsing the event database alongside a viewer panel.
 */
public final class JObserverEventDBPanel 
    extends JPanel
    implements MineRioControl, JEventDBTableListener, PropertyChangeListener
{
    // Internationalisation
    private static final ResourceBundle resources = ResourceBundle.getBundle(
        MineRioObserVer.class.getName(), StaticObserverProperties.getUserLocale());

    /**
     * Plain log messages for the paging threads, so they are not looked up in the resource bundle.
     */
    private final static String ERROR_INTERRUPTED_WHILST_WAITING_FOR_NEXT_EVENT_PAGE = "interrupted whilst waiting for next event page";
    private final static String ERROR_INTERRUPTED_WHILST_WAITING_FOR_PREVIOUS_EVENT_PAGE = "interrupted whilst waiting for previous event page";

    /**
     * Button labels are read once when the class loads, and a missing key throws
     * MissingResourceException at that point.
     */
    private final static String REFRESH = resources.getString("Refresh"); //$NON-NLS-1$
    private final static String NEXT_PAGE = resources.getString("NextPage"); //$NON-NLS-1$
    private final static String PREVIOUS_PAGE = resources.getString("PreviousPage"); //$NON-NLS-1$
    private final static String RESET_FILTER = resources.getString("ResetFilter"); //$NON-NLS-1$
    private final static String ALARM_STILL = resources.getString("AlarmStill"); //$NON-NLS-1$

    private final JSplitPane centerSplitPane = new JSplitPane();

    private JPanel _viewerPanel;
    private JPanel _buttonPanel;
    private JEventDBTable _jEventDBTable;
    private PreviousEventHandler _previousEventsHandler;
    private NextEventHandler _nextEventsHandler;

    /**
     * Running maxima of button preferred sizes; they start at zero and only grow, and
     * getButtonPanel uses them to give buttons matching sizes.
     */
    private int _maxWidth = 0;
    private int _maxHeight = 0;
    private int _maxGroupWidth = 0;
    private int _maxGroupHeight = 0;

    private JViewer _jViewer;
    private JObserverEventViewFilterPanel _filterPanel;
    private JToggleButton _alarmStillButton;

    private final MineRioObserVer observer;
    
    
    
    /**
     * The viewer is stored before jbInit runs, because jbInit reaches getFilterPanel, which passes
     * the current viewer to the filter panel it creates.
     */
    public JObserverEventDBPanel(MineRioObserVer _observer, JViewer jv)
    {
        observer = _observer;
        
        _jViewer = jv;
        jbInit();
    }





    /**
     * Called if the tab owning this panel is selected.
     */
    public void tabSelected()
    {
        // The viewer is pushed in again before drawing because setJViewer may have replaced it
        // since the filter panel was created with the earlier one.
        getFilterPanel().setJViewer(_jViewer);
        getFilterPanel().draw();
    }



    /**
     * Called if the tab owning this panel is unselected.
     */
    public void tabUnSelected()
    {
        // Clears the filter panel while the tab is hidden; tabSelected redraws it.
        getFilterPanel().clear();
    }



    public void setJViewer(JViewer jv)
    {
        // Only the field is updated here; the filter panel gets the new viewer when tabSelected
        // runs.
        _jViewer = jv;
    }



    public JViewer getJViewer()
    {
        return _jViewer;
    }



    public ActionListener getPreviousEventsHandler()
    {
        // Created on first request and then reused, so every caller gets the same handler
        // instance.
        if (_previousEventsHandler == null)
        {
            _previousEventsHandler = new PreviousEventHandler();
        }
        return _previousEventsHandler;
    }

    public ActionListener getNextEventsHandler()
    {
        if (_nextEventsHandler == null)
        {
            _nextEventsHandler = new NextEventHandler();
        }
        return _nextEventsHandler;
    }

    public JToggleButton getAlarmStillsButton()
    {
        if (_alarmStillButton == null)
        {
            // Created once, so the repeated calls in getButtonPanel all add, measure and resize
            // the same toggle button.
            _alarmStillButton = new JToggleButton(ALARM_STILL);
            _alarmStillButton.setFocusable(false);
            _alarmStillButton.addChangeListener(new AlarmStillHandler());
        }
        return _alarmStillButton;
    }
    
    /**
     * Builds the split pane holding the event table and the viewer panel.
     */
    private void jbInit()
    {
        setLayout(new BorderLayout());

        final JPanel eventDbPanel = new JPanel();
        eventDbPanel.setLayout(new BorderLayout());
        eventDbPanel.add(getJEventDBTable(), BorderLayout.CENTER);
        eventDbPanel.add(getButtonPanel(), BorderLayout.SOUTH);

        centerSplitPane.add(eventDbPanel, JSplitPane.LEFT);
        centerSplitPane.add(getViewerPanel(), JSplitPane.RIGHT);

        // The divider goes at the wider of the table's current width and the button row's
        // preferred width, plus a 24-pixel margin; for example a table width of 0 and a button row
        // of 420 puts it at 444.
        int dividerLocation = getJEventDBTable().getWidth();

        if (getButtonPanel().getPreferredSize().width > dividerLocation)
        {
            dividerLocation = getButtonPanel().getPreferredSize().width;
        }

        // Give the widget an extra margin
        dividerLocation += 24;

        centerSplitPane.setDividerLocation(dividerLocation);
        centerSplitPane.setLastDividerLocation(dividerLocation);

        // Zero minimum sizes let the divider be dragged all the way to either side.
        eventDbPanel.setMinimumSize(new Dimension(0, 0));
        getViewerPanel().setMinimumSize(new Dimension(0, 0));

        // A weight of 0 gives any extra width from resizing to the right-hand viewer side, so the
        // table keeps its width.
        centerSplitPane.setResizeWeight(0);
        centerSplitPane.validate();

        add(centerSplitPane, BorderLayout.CENTER);
    }


    private JObserverEventViewFilterPanel getFilterPanel()
    {
        if (_filterPanel == null)
        {
            // Created on first use with the viewer and control set current at that moment; later
            // control set changes reach it through setControlSet.
            _filterPanel =
                new JObserverEventViewFilterPanel(
                    _jViewer,
                    getControlSet(),
                    getJEventDBTable());
        }
        return _filterPanel;
    }

    private void establishButtonSize(AbstractButton b)
    {
        // Widens the stored maximum to this button's preferred size; for example buttons of 80x26,
        // 95x30 and 70x28 leave 95x30.
        Dimension d = b.getPreferredSize();

        if (d.width > _maxWidth)
        {
            _maxWidth = d.width;
        }

        if (d.height > _maxHeight)
        {
            _maxHeight = d.height;
        }
    }

    private void establishButtonGroupSize(AbstractButton b)
    {
        // Same running maximum as establishButtonSize, kept separately so the three paging buttons
        // are sized only against each other.
        Dimension d = b.getPreferredSize();

        if (d.width > _maxGroupWidth)
        {
            _maxGroupWidth = d.width;
        }

        if (d.height > _maxGroupHeight)
        {
            _maxGroupHeight = d.height;
        }
    }

    private JPanel getButtonPanel()
    {
        if (_buttonPanel == null)
        {
            _buttonPanel = new JPanel(new BorderLayout());

            final JPanel westPanel = new JPanel();

            final JButton refreshButton = new JButton(REFRESH);
            final JButton nextPageButton = new JButton(NEXT_PAGE);
            final JButton previousPageButton = new JButton(PREVIOUS_PAGE);
            final JButton resetFilterButton = new JButton(RESET_FILTER);

            // Each button forwards straight to a table call; focus is turned off so clicking a
            // button does not move keyboard focus away from the table.
            refreshButton.addActionListener(new EventDBRefreshHandler());
            refreshButton.setFocusable(false);
            
            nextPageButton.addActionListener(new GetNextEventPageHandler());
            nextPageButton.setFocusable(false);

            previousPageButton.addActionListener(
                new GetPreviousEventPageHandler());
            previousPageButton.setFocusable(false);

            resetFilterButton.addActionListener(new ClearFiltersHandler());
            resetFilterButton.setFocusable(false);

            westPanel.add(refreshButton);
            westPanel.add(nextPageButton);
            westPanel.add(previousPageButton);
            // Small filler panels put a gap between the paging group, the reset button and the
            // alarm-still toggle.
            JPanel padPanel = new JPanel();
            padPanel.setMaximumSize(new Dimension(24,8));
            westPanel.add(padPanel);
            westPanel.add(resetFilterButton);
            JPanel padPanel2 = new JPanel();
            padPanel2.setMaximumSize(new Dimension(24,8));
            westPanel.add(padPanel2);
            westPanel.add(getAlarmStillsButton());

            
            // All sizes are measured before any preferred size is set, so each button is compared
            // at its natural size; for example paging buttons 80, 95 and 110 wide all become 110
            // wide.
            establishButtonGroupSize(refreshButton);
            establishButtonGroupSize(nextPageButton);
            establishButtonGroupSize(previousPageButton);

            establishButtonSize(resetFilterButton);
            establishButtonSize(getAlarmStillsButton());
            
            refreshButton.setPreferredSize(
                new Dimension(_maxGroupWidth, _maxGroupHeight));

            nextPageButton.setPreferredSize(
                new Dimension(_maxGroupWidth, _maxGroupHeight));
            previousPageButton.setPreferredSize(
                new Dimension(_maxGroupWidth, _maxGroupHeight));

            
            // The reset and alarm-still buttons share one size, the larger of their two natural
            // sizes.
            resetFilterButton.setPreferredSize(
                new Dimension(_maxWidth, _maxHeight));

            getAlarmStillsButton().setPreferredSize(new Dimension(_maxWidth, _maxHeight));

            _buttonPanel.add(westPanel, BorderLayout.WEST);
        }
        return _buttonPanel;
    }


    private JPanel getViewerPanel()
    {
        if (_viewerPanel == null)
        {
            _viewerPanel = new JPanel(new BorderLayout());
            _viewerPanel.add(getFilterPanel(), BorderLayout.CENTER);
        }
        return _viewerPanel;
    }

    /**
     * Get the JEventDBTable
     * 
     * @return JEventDBTable
     */
    public JEventDBTable getJEventDBTable()
    {
        if (_jEventDBTable == null)
        {
            // The table gets the download callback and is told to report selections back to this
            // panel through eventDBEventSelected; downloadEvent is already set here because field
            // initialisers run before the constructor body calls jbInit.
            _jEventDBTable = new JEventDBTable(Option.some(downloadEvent), true, true);
            _jEventDBTable.addJEventDBTableListener(this);
        }
        return _jEventDBTable;
    }



    /**
     * Take client's properties and setup object.
     * @param p 
     */
    public void setProperties(ObserverProperties p)
    {
        // Each property value is unwrapped and converted with intValue, so an empty or null value
        // throws here before later settings are applied.
        getJEventDBTable().setDefaultNumberOfAlarms(
            p.numberOfEvents.get().intValue());
        getJEventDBTable().setPreAlarmPeriod(
            p.eventPreAlarm.get().intValue());
        getJEventDBTable().setActionOnEventSelect(
            p.actionOnEventSelect.get());
        getJEventDBTable().setSearchTimeout(
            p.searchTimeout.get().intValue());
        getFilterPanel().setCurrentView(
            p.selectedEventsView.get());
    }



    /**
     * Returns the name of the current view/selected events panel
     * @return View name
     */
    public String getCurrentViewName()
    {
        return getFilterPanel().getCurrentView();
    }



    public void setControlSet(ControlSet newCS)
    {
        // The old control set has to be read and unhooked before the table is given the new one,
        // since getControlSet reads the table's control set; in the other order the listener would
        // be removed from the new set.
        if (getControlSet() != null)
        {
            // if we already have a controlSet, unhook any property listener from that
            getControlSet().removePropertyChangeListener(this);
        }
        getJEventDBTable().setControlSet(newCS);
        getFilterPanel().setControlSet(newCS);
        // if we have been given a not null controlSet, hook up any property listener. 
        if (newCS != null)
        {
            // A null control set leaves this panel listening to nothing.
            newCS.addPropertyChangeListener(this);
        }
    }



    public ControlSet getControlSet()
    {
        // The table holds the control set, so this panel and the filter panel read it from there.
        return getJEventDBTable().getControlSet();
    }



    public void eventDBEventSelected(EventDBEvent eventDBEvent)
    {
        // Any event picked in the table brings up the viewer view so the chosen event can be
        // watched.
        switchToEventViewerPanel();
    }



    public void propertyChange(PropertyChangeEvent ev)
    {
         // Reacts only to the viewer state property, and inside that only to states other than
         // PAUSED.
         if(ViewerProperties.state.matches(ev))
         {
             if(!ViewerProperties.state.newValue(ev).some().equals(uk.org.minerio.swing.State.PAUSED))
             {
                 
             }
         }
    }

    private void switchToEventViewerPanel()
    {
        // Does nothing while the panel is hidden or the viewer view is already selected; otherwise
        // the filter panel is cleared before the switch.
        if(isVisible())
        {
            if(!getCurrentViewName().equals(Common.VIEWER))
            {
                getFilterPanel().clear();
                getFilterPanel().setSelectedPanel(Common.VIEWER);
            }
        }
    }

    //------------------------------------------------------
    //-------------- INNER CLASSES -------------------------
    final class EventDBRefreshHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent ev)
        {
            getJEventDBTable().refresh();
        }
    }
    final class GetNextEventPageHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent ev)
        {
            // Pages the table forward with argument 0; the previous-page handler pages backward
            // the same way.
            getJEventDBTable().getNextAlarms(0);
        }
    }
    final class GetPreviousEventPageHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent ev)
        {
            getJEventDBTable().getPreviousAlarms(0);
        }
    }
    final class ClearFiltersHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent ev)
        {
            getJEventDBTable().clearFilters();
        }
    }
    
    /**
     * Steps the table selection to the next event, loading the next page when the selection is at
     * the end.
     */
    final class NextEventHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // The paging work runs on a separate thread because it polls with sleep until the
            // search finishes, which would freeze the Swing event thread; the table calls
            // themselves are handed to the event thread.
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        new EDT.Task<Void>()
                        {
                            protected Void runOnEdt()
                            {
                                // waitFor blocks this worker thread until the selection step has
                                // run on the event thread, so an IndexOutOfBoundsException from it
                                // is handled by the catch below.
                                getJEventDBTable().selectNextEvent();
                                return null;
                            }
                        }.waitFor();
                    }
                    catch (IndexOutOfBoundsException ex)
                    {
                        new EDT.Task<Void>()
                        {
                            protected Void runOnEdt()
                            {
                                getJEventDBTable().getNextAlarms(0);
                                return null;
                            }
                        }.waitFor();
                        // Polls every 100 ms until the search started by getNextAlarms finishes;
                        // an interrupt is logged and the loop keeps waiting until the search ends.
                        while (getJEventDBTable().isSearchInProgress())
                        {
                            try
                            {
                                sleep(100L);
                            }
                            catch (InterruptedException e)
                            {
                                MineRioLog.logError(
                                    JObserverEventDBPanel.class,
                                    ERROR_INTERRUPTED_WHILST_WAITING_FOR_NEXT_EVENT_PAGE,
                                    e);
                            }
                        }
                        // With more than one row the second row (index 1) is selected, otherwise
                        // row 0; for example a new page of 10 rows selects row 1.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                if (getJEventDBTable().getJTable().getRowCount() > 1)
                                {
                                    getJEventDBTable().getJTable().changeSelection(
                                        1,
                                        0,
                                        false,
                                        false);
                                }
                                else
                                {
                                    getJEventDBTable().getJTable().changeSelection(
                                        0,
                                        0,
                                        false,
                                        false);
                                }
                            }
                        });
                    }
                }
            }.start();
        }
    } //end inner class NextEventHandler
	/**
	 * Called on every change of the toggle's button model, not only selection, and passes the
	 * current selected state to the viewer each time.
	 */
	private final class AlarmStillHandler implements ChangeListener
	{
		public void stateChanged(ChangeEvent ev)
		{
			getJViewer().setAlarmStillMode(getAlarmStillsButton().isSelected());
		}
	}
    /**
     * Steps the table selection to the previous event, loading the previous page when the
     * selection is at the start.
     */
    final class PreviousEventHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        new EDT.Task<Void>()
                        {
                            protected Void runOnEdt()
                            {
                                // As in NextEventHandler, waitFor runs this on the event thread
                                // and returns its IndexOutOfBoundsException to this thread, which
                                // starts the page load.
                                getJEventDBTable().selectPreviousEvent();
                                return null;
                            }
                        }.waitFor();
                    }
                    catch (IndexOutOfBoundsException ex)
                    {
                        new EDT.Task<Void>()
                        {
                            protected Void runOnEdt()
                            {
                                getJEventDBTable().getPreviousAlarms(0);
                                return null;
                            }
                        }.waitFor();
                        // Same 100 ms polling as the next-page path, waiting for the search
                        // started by getPreviousAlarms.
                        while (getJEventDBTable().isSearchInProgress())
                        {
                            try
                            {
                                sleep(100L);
                            }
                            catch (InterruptedException e)
                            {
                                MineRioLog.logError(
                                    JObserverEventDBPanel.class,
                                    ERROR_INTERRUPTED_WHILST_WAITING_FOR_PREVIOUS_EVENT_PAGE,
                                    e);
                            }
                        }

                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                if (getJEventDBTable().getJTable().getRowCount() > 1)
                                {
                                    // Selects the second-to-last row of the new page; for example
                                    // 10 rows selects index 8, and a page of 0 or 1 rows falls
                                    // back to row 0.
                                    int indexToSelect =
                                        getJEventDBTable().getJTable().getRowCount()
                                            - 2;
                                    getJEventDBTable().getJTable().changeSelection(
                                        indexToSelect,
                                        0,
                                        false,
                                        false);
                                }
                                else
                                {
                                    getJEventDBTable().getJTable().changeSelection(
                                        0,
                                        0,
                                        false,
                                        false);
                                }
                            }
                        });
                    }

                }
            }.start();
        }
    } //end inner class PreviousEventHandler
    //--------------------------------------------------
    
    private Effect<EventDBEvent> downloadEvent = new Effect<EventDBEvent>() {
        @Override
        public void e(EventDBEvent eventDBEvent) {
            // Fills the observer's shared download dialog from the event and shows it; times come
            // from the start time and start plus duration, each scaled by 1000, so start 100 with
            // duration 30 gives 100000 to 130000.
            JDownloadDialog dialog = observer.getJDownloadDialog();
            dialog.startTime = eventDBEvent.getJulianStartTime() * 1000L;
            dialog.endTime = (eventDBEvent.getJulianStartTime() + eventDBEvent.getDuration()) * 1000L;
            BitMask cameraMask = new BitMask();
            // The camera number is reduced by one to get the bit index, so camera 3 sets bit 2 and
            // the mask holds only that camera.
            cameraMask.set(eventDBEvent.getCamera() - 1);
            dialog.getCamerasAndAudio().setCameraMask(cameraMask);
            dialog.setVisible(true);
                    
        }
    };
}
