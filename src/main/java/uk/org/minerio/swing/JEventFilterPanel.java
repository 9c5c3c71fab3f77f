/*
 * Builds the event search filter panel: a search text field, a date range picker, and camera and
 * alarm-type checkbox lists, with Reset and Apply buttons below them. Each show and resize reloads
 * the widgets from the shared EventQueryParams. Apply writes the widget values back into those
 * params and starts a search if they changed. While a search runs, the Apply button becomes Stop,
 * driven by the search listener registered on first show. The checkbox lists and the date picker
 * are added to the layout only on the first onShow, because building them needs the control set
 * and the viewer.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.EventDBEvent;
import uk.org.minerio.control.EventQueryParams;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.event.ConnectionEvent;
import uk.org.minerio.event.ConnectionListener;
import uk.org.minerio.event.SearchEventListener;
import uk.org.minerio.i18n.Common;

public final class JEventFilterPanel extends JAbstractFilterPanel implements PropertyChangeListener, ConnectionListener
{
	private static final int SCROLLBAR_UNIT_INCREMENT = 10;

	private static final String RESET_BTN_STRING = JActiveRegionPanel.RESET_BTN_STRING;

	private EDT<JButton> _applyButton = EDT.create((JButton)null);
	private JPanel _gridbagPanel;
	private JPanel _dateRangePanel;
	private JTextField _textSearchTextField;

	//Must only be initialized in the EDT thread
	private EDT<JCameraCheckboxList> _cameraList = EDT.create((JCameraCheckboxList)null);

	private JAlarmTypeCheckboxList _alarmTypeList;
	private JDateTimeRangePicker _dateRangePicker;
	/**
	 * Guards the one-time work in onShow so the lists, the picker and the search listener are
	 * added only once however often the panel is shown.
	 */
	private boolean _firstTime = true;

	private EventFilterSearchListener _filterSearchListener;
	private final JButton resetBtn = new JButton(RESET_BTN_STRING);

	public JEventFilterPanel()
	{
		super();
		setText(Common.FILTERING);
		// Any resize or show of the panel reloads every widget from the query params, so unapplied
		// edits in the text field or the picker are replaced.
		addComponentListener( new JEventPanelHandler());
		try
		{
			jbInit();
		}
		catch (Exception exception)
		{
			// A failure here is only logged, so the panel may be left partly built.
			Logger.getLogger(getClass()).error("", exception);
		}
	}

	/**
	 * Text and dates are loaded first, and the camera and alarm step then sets the picker again
	 * from the start and end times.
	 */
	public void resetViews()
	{
		resetDateAndTextViews();
		resetCameraAndAlarmViews();
	}

	/**
	 * Resets both the stored params and the widgets; Long.MIN_VALUE in the params and 0 in the
	 * picker mark "no value", which the reset methods map onto each other.
	 */
	private void clearViews()
	{
		EventQueryParams eqp = getEventDBControlSupport().getEventQueryParams();
		eqp.setText("");
		eqp.setTime(Long.MIN_VALUE);
		eqp.setStartTime(Long.MIN_VALUE);
		eqp.setRange(Long.MIN_VALUE);

		getSearchTextField().setText("");
		getDateRangePicker().setStartDateInMillis(0);
		getDateRangePicker().setEndDateInMillis(0);
	}

	private void resetDateAndTextViews()
	{
		EventQueryParams eqp = getEventDBControlSupport().getEventQueryParams();
		getSearchTextField().setText(eqp.getText());

		// event times are stored in the query parameters in seconds, but the date range picker expects milliseconds.
		// When storing again in event query params the values will be converted back to seconds.
		if (eqp.getTime() == Long.MIN_VALUE)
		{
			// The picker gets 0 when the time is unset, the same value clearViews uses.
			getDateRangePicker().setStartDateInMillis(0);
		}
		else
		{
			// For example, a stored start of 1500 becomes 1,500,000 ms for the picker.
			long st = eqp.getStartTime() * 1000L;
			getDateRangePicker().setStartDateInMillis(st);
		}

		if (eqp.getRange() == Long.MIN_VALUE)
		{
			getDateRangePicker().setEndDateInMillis(0);
		}
		else
		{
			getDateRangePicker().setEndDateInMillis(eqp.getEndTime() * 1000L);
		}

		getDateRangePicker().repaint();
	}

	private void resetCameraAndAlarmViews()
	{
		// Rebuilds the checkbox filters from the current control state before repainting them.
		getCameraCheckboxList().rebuildCameraFilter();
		getAlarmTypeCheckboxList().rebuildFilter();
		getSearchTextField().repaint();
		getCameraCheckboxList().repaint();
		getAlarmTypeCheckboxList().repaint();
		long startTime = getEventDBControlSupport().getEventQueryParams().getStartTime();
		// Long.MIN_VALUE maps to 0 (no date); any other value is multiplied by 1000, so 60 becomes
		// 60,000.
		getDateRangePicker().setStartDateInMillis(startTime==Long.MIN_VALUE?0:startTime*1000L);
		long endTime = getEventDBControlSupport().getEventQueryParams().getEndTime();
		getDateRangePicker().setEndDateInMillis(endTime==Long.MIN_VALUE?0:endTime*1000L);
	}

	private void jbInit() throws Exception
	{
		JPanel southPanel = new JPanel();
		JPanel centerPanel = new JPanel();
		JScrollPane scrollPane = new JScrollPane();
		JPanel textSearchPanel = new JPanel();
		Border etchedBorder = BorderFactory.createEtchedBorder(Color.white, new Color(165, 163, 151));
		Border searchTitledBorder = new TitledBorder(etchedBorder,Common.TEXT_IN_IMAGE_HEADER_SEARCH);
		JPanel textSearchTextFieldPanel = new JPanel();
		JPanel textSearchTextLabelPanel = new JPanel();
		JLabel textSearchLabel = new JLabel();

		this.setLayout(new BorderLayout());
		centerPanel.setLayout(new BorderLayout());
		southPanel.setLayout(new BorderLayout());
		textSearchPanel.setLayout(new BorderLayout());
		textSearchPanel.setBorder(searchTitledBorder);
		textSearchLabel.setText(Common.TEXT);
		textSearchTextFieldPanel.setLayout(new BorderLayout());
		this.add(southPanel, BorderLayout.SOUTH);
		this.add(centerPanel, BorderLayout.CENTER);
		// The grid panel sits in a scroll pane so the checkbox lists stay reachable when the panel
		// is smaller than its content.
		scrollPane.getViewport().add(getGridbagPanel());
		scrollPane.getHorizontalScrollBar().setUnitIncrement(SCROLLBAR_UNIT_INCREMENT);
		scrollPane.getVerticalScrollBar().setUnitIncrement(SCROLLBAR_UNIT_INCREMENT);
		centerPanel.add(scrollPane, BorderLayout.CENTER);
		textSearchPanel.add(textSearchTextFieldPanel, BorderLayout.CENTER);
		textSearchPanel.add(textSearchTextLabelPanel, BorderLayout.WEST);
		textSearchTextLabelPanel.add(textSearchLabel);
		textSearchTextFieldPanel.add(getSearchTextField(), BorderLayout.CENTER);
		// Row 1 spans both columns and stretches only horizontally; row 2 below it holds the date
		// range box.
		getGridbagPanel().add(textSearchPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
			,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		getGridbagPanel().add(getDateRangePanel(), new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0
			,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		JPanel resetAndApply = new JPanel(new MigLayout());
		resetAndApply.add(resetBtn);
		// The Apply button's text and action command are later switched between Apply and Stop by
		// the search listener.
		resetAndApply.add(getApplyButton().get());
		southPanel.add(resetAndApply, BorderLayout.EAST);

		// Reset reloads the widgets from the stored params and does not change the params.
		resetBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				resetViews();
			}
		});
	}

	private JTextField getSearchTextField()
	{
		if (_textSearchTextField == null)
		{
			_textSearchTextField = new JTextField();
		}
		return _textSearchTextField;
	}

	/**
	 * Created once; the listener routes every click to applyButton_actionPerformed, which branches
	 * on the current action command.
	 */
	private EDT<JButton> getApplyButton()
	{
		if (_applyButton.get() == null)
		{
			_applyButton.set(new JButton());
			_applyButton.get().setText(Common.APPLY);
			_applyButton.get().addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					applyButton_actionPerformed(e);
				}
			});
		}
		return _applyButton;
	}

	private JPanel getGridbagPanel()
	{
		if (_gridbagPanel == null)
		{
			_gridbagPanel = new JPanel();
			_gridbagPanel.setLayout(new GridBagLayout());
		}
		return _gridbagPanel;
	}

	private JPanel getDateRangePanel()
	{
		if (_dateRangePanel == null)
		{
			_dateRangePanel = new JPanel();
			_dateRangePanel.setLayout(new BorderLayout());
			Border etchedBorder = BorderFactory.createEtchedBorder(Color.white, new Color(165, 163, 151));
			Border dateTitledBorder = new TitledBorder(etchedBorder,Common.DATE_RANGE);
			_dateRangePanel.setBorder(dateTitledBorder);
		}
		return _dateRangePanel;
	}

	public void setControlSet(ControlSet cs)
	{
		super.setControlSet(cs);
		// Passing false avoids creating the lists here; a list created later takes getControlSet()
		// when it is built.
		if (getCameraCheckboxList(false) != null)
		{
			getCameraCheckboxList().setControlSet(cs);
		}
		if (getAlarmTypeCheckboxList(false) != null)
		{
			getAlarmTypeCheckboxList().setControlSet(cs);
		}
	}

	public void onShow()
	{
		super.onShow();
		if (_firstTime)
		{
			// Row 3 holds the camera list (60% of the width) and the alarm list (40%); their
			// vertical weight of 1.0 gives them all the extra height.
			getGridbagPanel().add(getCameraCheckboxList(), new GridBagConstraints(0, 3, 1, 1, 0.6, 1.0
				,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			getGridbagPanel().add(getAlarmTypeCheckboxList(), new GridBagConstraints(1, 3, 1, 1, 0.4, 1.0
				,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			getDateRangePanel().add(getDateRangePicker());
			// The search listener is registered only once, on the first show.
			getEventDBControlSupport().addSearchEventListener(getEventFilterSearchLisener());
			_firstTime = false;
		}
		// Added on every show and removed in onHide, so each registration is matched.
		getJViewer().addConnectionListener(this);
	}

	public void onHide()
	{
		super.onHide();
		getJViewer().removeConnectionListener(this);
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		if( ViewerProperties.alarmStartTime.matches(evt) )
		{
			long time = ViewerProperties.alarmStartTime.newValue(evt).some();
			getDateRangePicker().setStartDateInMillis(time);
			// A new alarm start time clears the end time, and a new end time clears the start, so
			// only one bound is set at a time.
			getDateRangePicker().setEndDateInMillis(0l);
		}
		else if( ViewerProperties.alarmEndTime.matches(evt) )
		{
			long time = ViewerProperties.alarmEndTime.newValue(evt).some();
			getDateRangePicker().setStartDateInMillis(0l);
			getDateRangePicker().setEndDateInMillis(time);
		}
	}

	public void processConnectionEvent(ConnectionEvent e)
	{
		// Event type 2 clears both the params and the widgets; type 1 is ignored.
		if (e.getEventType() == 2)
		{
			clearViews();
		}
		else if (e.getEventType() == 1)
		{
		}
	}

	private JDateTimeRangePicker getDateRangePicker()
	{
		if (_dateRangePicker == null)
		{
			_dateRangePicker = new JDateTimeRangePicker(getJViewer());
			_dateRangePicker.setAlignment( SwingConstants.LEFT );
		}
		return _dateRangePicker;
	}

	private JCameraCheckboxList getCameraCheckboxList()
	{
		return getCameraCheckboxList(true);
	}

	private JCameraCheckboxList getCameraCheckboxList(boolean instantiate)
	{
		if (_cameraList.get() == null && instantiate)
		{
			// The list starts from the camera mask already stored in the query params.
			_cameraList = EDT.create(new JCameraCheckboxList());
			_cameraList.get().setControlSet(getControlSet());
			_cameraList.get().setCameraMask(getEventDBControlSupport().getEventQueryParams().getCammask());
			_cameraList.get().setBorder(null);
			_cameraList.get().rebuildCameraFilter();
		}
		return _cameraList.get();
	}

	private JAlarmTypeCheckboxList getAlarmTypeCheckboxList()
	{
		return getAlarmTypeCheckboxList(true);
	}

	private JAlarmTypeCheckboxList getAlarmTypeCheckboxList(boolean instantiate)
	{
		if (_alarmTypeList == null && instantiate)
		{
			_alarmTypeList = new JAlarmTypeCheckboxList();
			_alarmTypeList.setControlSet(getControlSet());
			_alarmTypeList.setEventDBControlSupport(getEventDBControlSupport());
			_alarmTypeList.setBorder(null);
		}
		return _alarmTypeList;
	}

	public void applyButton_actionPerformed(ActionEvent e)
	{
		// A JButton whose action command was never set returns its text, so the first click
		// matches APPLY; the search listener switches the command to STOP while a search is
		// running.
		if (((JButton) e.getSource()).getActionCommand().equals(Common.APPLY))
		{
			getCameraCheckboxList().setFilter();
			getAlarmTypeCheckboxList().setFilter();
			long startTime = getDateRangePicker().getStartDateInMillis();
			long endTime = getDateRangePicker().getEndDateInMillis();
			// Range is the absolute gap in ms whichever bound is larger: start 5000, end 2000
			// gives 3000, stored as 3.
			long range = (endTime > startTime)?endTime - startTime:startTime - endTime;

			EventQueryParams eqp = getEventDBControlSupport().getEventQueryParams();
			eqp.setStartTime(startTime); // stored in event query params in seconds
			eqp.setEndTime(endTime);  // stored in event query params in seconds
			eqp.setMaxRange(range/1000L);   // stored in event query params in seconds

			eqp.setText(getSearchTextField().getText());
			// A start date or non-empty search text calls absListlength; otherwise a positive list
			// length is negated, so 50 is stored as -50.
			if (startTime > 0 || (getSearchTextField().getText() != null && getSearchTextField().getText().length() > 0))
			{
				eqp.absListlength();
			}
			else
			{
				if ( eqp.getListlength() > 0 )
				{
					eqp.setListlength( eqp.getListlength() * -1 );
				}
			}
			
			// A search starts only when hasChanged reports a change, so pressing Apply again
			// without edits starts nothing.
			if (eqp.hasChanged())
			{
				getEventDBControlSupport().startSearching();
			}
		}
		else if (((JButton) e.getSource()).getActionCommand().equals(Common.STOP))
		{
			// Stop only cancels the running search; the button goes back to Apply when
			// searchFinished fires.
			getEventDBControlSupport().stopCurrentSearch();
		}
	}

	private EventFilterSearchListener getEventFilterSearchLisener()
	{
		if( _filterSearchListener == null )
		{
			_filterSearchListener = new EventFilterSearchListener();
		}
		return _filterSearchListener;
	}

	final class JEventPanelHandler extends ComponentAdapter
	{
		public void componentResized(ComponentEvent ev)
		{
			resetViews();
		}

		public void componentShown(ComponentEvent ev)
		{
			resetViews();
		}
	}

	final class EventFilterSearchListener implements SearchEventListener
	{
		/**
		 * Search callbacks switch the button through invokeLater, so Swing updates run on the
		 * event thread.
		 */
		public void searchStarted()
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					getApplyButton().get().setText(Common.STOP);
					getApplyButton().get().setActionCommand(Common.STOP);
					getApplyButton().get().repaint();
					// The checkbox lists and the picker are reloaded from the params the search is
					// using.
					resetCameraAndAlarmViews();
				}
			});
		}
		
		/**
		 * Partial results are ignored; the button stays at Stop until the search finishes.
		 */
		public void searchUpdateAvailable( List<EventDBEvent> currentList )
		{
		}
		
		public void searchFinished( List<EventDBEvent> eventList )
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					getApplyButton().get().setText(Common.APPLY);
					getApplyButton().get().setActionCommand(Common.APPLY);
					getApplyButton().get().repaint();
				}
			});
		}
	}
}
