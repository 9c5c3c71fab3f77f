package uk.org.minerio.awt;

import java.awt.Choice;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import uk.org.minerio.control.BitMask;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.EventDBControl;
import uk.org.minerio.control.EventDBControlSupport;
import uk.org.minerio.control.EventDBEvent;
import uk.org.minerio.swing.State;

/**
 * A GUI Component that allows the user to select an alarm event.
 */
public class EventDBChoice extends Choice implements EventDBControl,
ItemListener {

	/** control support for interfacing with the event DB */
	private EventDBControlSupport eventSupport = new EventDBControlSupport(this);

	/** array of alarm events to display */
	private EventDBEvent[] events;

	/**
	 * The <code>PopupMenu</code> used by this Component to allow the user to
	 * control manipulation of the list of events (load previous or more recent
	 * events, for example).
	 */
	private PopupMenu popup = new PopupMenu();

	/**
	 * A <code>MenuItem</code> used by the popup menu to allow a fresh list of
	 * events to be loaded from the Event Database.
	 */
	private MenuItem refresh = new MenuItem("Refresh Event List");

	/**
	 * A <code>Menu</code> used by the popup menu to provide the Components for
	 * loading older events.
	 */
	private Menu getPrevious = new Menu("Get Previous");

	/**
	 * A <code>MenuItem</code> used by the popup menu to allow an older set of
	 * up to ten events to be loaded from the Event Database.
	 */
	private MenuItem previous10 = new MenuItem("10 Events");

	/**
	 * A <code>MenuItem</code> used by the popup menu to allow an older set of
	 * up to fifty events to be loaded from the Event Database.
	 */
	private MenuItem previous50 = new MenuItem("50 Events");

	/**
	 * A <code>MenuItem</code> used by the popup menu to allow an older set of
	 * up to a hundred events to be loaded from the Event Database.
	 */
	private MenuItem previous100 = new MenuItem("100 Events");

	/**
	 * A <code>Menu</code> used by the popup menu to provide the Components for
	 * loading more recent events.
	 */
	private Menu getNext = new Menu("Get Next");

	/**
	 * A <code>MenuItem</code> used by the popup menu to allow a newer set of
	 * up to ten events to be loaded from the Event Database.
	 */
	private MenuItem next10 = new MenuItem("10 Events");

	/**
	 * A <code>MenuItem</code> used by the popup menu to allow a newer set of
	 * up to fifty events to be loaded from the Event Database.
	 */
	private MenuItem next50 = new MenuItem("50 Events");

	/**
	 * A <code>MenuItem</code> used by the popup menu to allow a newer set of
	 * up to a hundred events to be loaded from the Event Database.
	 */
	private MenuItem next100 = new MenuItem("100 Events");

	/**
	 * Standard constructor for the <code>EventDBChoice</code>. Initializes the
	 * Popup Menu and the control support.
	 */
	public EventDBChoice() {

		addItemListener(this);
		initPopupMenu();

		// Popup triggers are checked on both press and release because platforms differ in which
		// event carries the trigger.
		addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {

				if (e.isPopupTrigger()) {

					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {

				if (e.isPopupTrigger()) {

					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		// The popup must be added to this component before it can be shown from it.
		add(popup);
	}

	/**
	 * When an item is selected in this choice box automatically set that event
	 * as the current event.
	 */
	public void itemStateChanged(ItemEvent e) {

		// Relies on the Choice items matching events index for index; while a search status
		// message is shown that line up is broken, so a selection is applied only when its text
		// matches the event at the same index.
		int index = getSelectedIndex();
		if (events != null && index < events.length
				&& events[index].toString().equals(getSelectedItem())) {

			changeAlarmEvent(events[index]);
		}
	}

	/**
	 * Set the control set to use with this component.
	 */
	public void setControlSet(ControlSet newCS) {

		eventSupport.setControlSet(newCS);
	}

	/**
	 * Get the control set in use by this component.
	 */
	public ControlSet getControlSet() {

		return eventSupport.getControlSet();
	}

	/**
	 * Set the pre-alarm period.
	 */
	public void setPreAlarmPeriod(int seconds) {

		eventSupport.setPreAlarmPeriod(seconds);
	}

	/**
	 * Get the current pre-alarm period.
	 */
	public int getPreAlarmPeriod() {

		return eventSupport.getPreAlarmPeriod();
	}

	/**
	 * Set the action to be taken when an alarm is selected.
	 */
	public void setActionOnEventSelect(State action) {

		eventSupport.setActionOnEventSelect(action);
	}

	/**
	 * Get the action that will be taken when an alarm is selected.
	 */
	public State getActionOnEventSelect() {

		return eventSupport.getActionOnEventSelect();
	}

	/**
	 * Change the current alarm event to the given one.
	 */
	public void changeAlarmEvent(EventDBEvent newAlarm) {

		eventSupport.changeAlarmEvent(newAlarm);
	}

	/**
	 * May be called to indicate that the alarm list should be displayed once
	 * more, as other aspects of the server have now changed.
	 */
	public void onHostChange(EventDBEvent[] newAlarms) {

		events = newAlarms;
		updateEventList();
	}

	/**
	 * Not supported by this component; does nothing.
	 */
	public void searchFor(Vector actMasks, BitMask cammask, int dwellTime,
			int listLength, String actState, long start, long stop) {

	}

	/**
	 * The cammask here is a plain int, unlike the BitMask overload above, which is ignored.
	 */
	public void searchFor(String event, int cammask, long start, long stop) {

		eventSupport.searchFor(event, cammask, start, stop);
	}

	public void stopCurrentSearch() {

		eventSupport.stopCurrentSearch();
	}

	public void searchStarting() {

		removeAll();
		// This status line is the only item, which searchUpdateAvailable replaces in place.
		add("Please wait, searching...");
	}

	public void searchUpdateAvailable(int foundSoFar, EventDBEvent latestMatch) {

		// Assumes searchStarting has already put exactly one item in the list; otherwise the first
		// item is lost.
		remove(0);
		// latestMatch must not be null, or building this text throws.
		add("Searching, found " + foundSoFar + " results so far, "
				+ "latest match at "
				+ latestMatch.getGregorianStartTime(true));
	}

	/**
	 * When a search is complete, this method is called which will display the
	 * new alarm database list for inspection.
	 */
	public void searchComplete(EventDBEvent[] newAlarms) {

		events = newAlarms;
		updateEventList();
	}

	/**
	 * Perform a re-load of the entire alarm list, as displayed on this
	 * <code>Choice</code>.
	 */
	public void refresh() {

		eventSupport.refresh();
	}

	/**
	 * Get older events from the alarm database.
	 */
	public void getPreviousAlarms(int listLength) {

		eventSupport.getPreviousAlarms(listLength);
	}

	/**
	 * Get newer events from the alarm database.
	 */
	public void getNextAlarms(int listLength) {

		eventSupport.getNextAlarms(listLength);
	}

	/**
	 * Set the number of alarms to be loaded at a time.
	 */
	public void setDefaultNumberOfAlarms(int listLength) {

		eventSupport.setDefaultNumberOfAlarms(listLength);
	}

	/**
	 * The default number of alarms to be loaded at a time.
	 */
	public int getDefaultNumberOfAlarms() {

		return eventSupport.getDefaultNumberOfAlarms();
	}

	/**
	 * Private method to update the alarm list: removes the entire list and
	 * repopulates it with the current events, selecting the last one.
	 */
	private void updateEventList() {

		// Clearing here also removes any search status text.
		removeAll();

		if (events != null) {

			for (int x = 0; x < events.length; x++) {

				// The list order matches the events array, so a selection index maps straight back
				// to its event.
				add(events[x].toString());
			}

			if (events.length > 0) {

				// Selecting programmatically fires no ItemEvent, so the last event is shown but
				// not applied until the user picks it.
				select((events.length - 1));
			}
		}
	}

	/**
	 * Creates the popup menu item hierarchy that allows control of the event
	 * loading (refreshing, loading older or newer event information, etc.).
	 */
	private void initPopupMenu() {

		// One shared handler tells items apart by source reference, so each MenuItem must keep its
		// own instance.
		ActionListener popupHandler = new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				if (e.getSource() == refresh) {

					refresh();
				} else if (e.getSource() == previous10) {

					getPreviousAlarms(10);
				} else if (e.getSource() == previous50) {

					getPreviousAlarms(50);
				} else if (e.getSource() == previous100) {

					getPreviousAlarms(100);
				} else if (e.getSource() == next10) {

					getNextAlarms(10);
				} else if (e.getSource() == next50) {

					getNextAlarms(50);
				} else if (e.getSource() == next100) {

					getNextAlarms(100);
				}
			}
		};

		popup.add(refresh);
		popup.add(getPrevious);
		getPrevious.add(previous10);
		getPrevious.add(previous50);
		getPrevious.add(previous100);
		popup.add(getNext);
		getNext.add(next10);
		getNext.add(next50);
		getNext.add(next100);

		refresh.addActionListener(popupHandler);
		previous10.addActionListener(popupHandler);
		previous50.addActionListener(popupHandler);
		previous100.addActionListener(popupHandler);
		next10.addActionListener(popupHandler);
		next50.addActionListener(popupHandler);
		next100.addActionListener(popupHandler);
	}

	public void getPreviousAlarms(int listLength, int startTime) {

		eventSupport.getPreviousAlarms(listLength,startTime);
	}

	public void getNextAlarms(int listLength, int startTime) {

		eventSupport.getNextAlarms(listLength, startTime);
	}
}
