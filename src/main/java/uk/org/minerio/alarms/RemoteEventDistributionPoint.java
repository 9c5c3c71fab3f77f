package uk.org.minerio.alarms;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * A RemoteEventDistributionPoint receives RemoteEvents from one or more Telnet
 * senders and broadcasts those events to Operator Consoles running on the
 * current subnet.
 * <p>
 * A RemoteEventDistributionPoint receives Telnet messages from various sources
 * and forwards those alarms to operator consoles. A typical configuration
 * consists of the following- Telnet alarm messages sent by the iDome/iWitness
 * VxD(s) and the RemoteEventDistributionPoint running on the same machine and
 * Telnet port. The RemoteEventDistributionPoint will in turn receive all alarm
 * messages sent by the VxD(s) and will broadcast UDP packets containing those
 * alarms. The operator consoles, or any
 * uk.org.minerio.alarms.RemoteEventListener, may subsequently receive those
 * alarms.
 * 
 */
public class RemoteEventDistributionPoint extends UDPTransceiver implements RemoteEventListener, ListModel, TableModel {
	// we tend to broadcast offers on 3000 and receive acceptances and
	// acknowledgements from operator consoles on 3001.
	private static final int DEFAULT_TRANSMIT_PORT = 3000;
	private static final int DEFAULT_RECEIVE_PORT = 3001;

	/**
	 * Display strings for the status codes 0 to 3 shown in the Alarm Status column;
	 * getStatusString maps each code to one of these.
	 */
	public static final String STATUS_NEW = "New";
	public static final String STATUS_OFFERED = "Offered";
	public static final String STATUS_ACCEPTED = "Accepted";
	public static final String STATUS_CLOSED = "Closed";

	/**
	 * Display strings for the type codes 0 to 4; the same codes pick the event subclass in
	 * TelnetReceiverThread.fireRemoteEvent().
	 */
	public static final String TYPE_UNKNOWN = "Unknown";
	public static final String TYPE_ALARM = "Alarm";
	public static final String TYPE_VMD = "VMD";
	public static final String TYPE_SYSTEM_EXCEPTION = "System Exception";
	public static final String TYPE_SYSTEM_RESTART = "System Restart";

	/**
	 * The order here fixes the column numbers used by getColumnValue(): 0 device, 1 type, 2
	 * status, 3 time, 4 accepted by.
	 */
	private static final String[] colNames = { "Raising Device", "Alarm Type", "Alarm Status", "Time", "Accepted By" };

	private Logger log;
	/**
	 * Holds every event offered and not yet closed. It backs both the ListModel and the TableModel
	 * views, so every change must go through it to reach both sets of listeners.
	 */
	private DefaultListModel myEvents;
	/**
	 * Table listeners are kept apart from the list listeners and are reached only through
	 * EventListModelListerner.
	 */
	private final EventListenerList tableListenerList = new EventListenerList();

	/**
	 * Constructs a new RemoteEventDistributionPoint that by default broadcasts
	 * offers on port 3000 and receives acceptances and acknowledgements from
	 * operator consoles on port 3001.
	 */
	public RemoteEventDistributionPoint() {
		this(DEFAULT_TRANSMIT_PORT, DEFAULT_RECEIVE_PORT);
	}

	public RemoteEventDistributionPoint(final int transmitPort, final int receivePort) {
		super(transmitPort, receivePort);
		try {
			log = Logger.getLogger(getClass());
			myEvents = new DefaultListModel();
			// Registered before any event can be added, so table views see every list change from
			// the start.
			myEvents.addListDataListener(new EventListModelListerner());
			Hashtable pendingEvents = new Hashtable();
			pendingEvents.put(InetAddress.getLocalHost(), myEvents);
			// Starts the UDP receiver so accept and close messages from consoles reach this point.
			setIgnoreReceivedMessages(false);
		} catch (Exception ex) {
			log.error("Unable to instantiate " + getClass().getName(), ex);
		}
	}

	public void addListDataListener(final javax.swing.event.ListDataListener l) {
		myEvents.addListDataListener(l);
	}

	public void removeListDataListener(final javax.swing.event.ListDataListener l) {
		myEvents.removeListDataListener(l);
	}

	public Object getElementAt(final int index) {
		return myEvents.getElementAt(index);
	}

	public int indexOf(Object obj) {
		return myEvents.indexOf(obj);
	}

	public int getSize() {
		return myEvents.getSize();
	}

	public Object[] toArray() {
		return myEvents.toArray();
	}

	/**
	 * Adds the received alarm to the list of pending alarms and broadcasts an
	 * offer message to all operator consoles on the sub-net.
	 */
	public void processRemoteEvent(final RemoteEvent ev) {
		// Only the offer path is taken here; broadcastOfferMessage() also stores the event.
		broadcastOfferMessage(ev);
	}

	/**
	 * Calls processRemoteEvent() to add the received alarm to the list of
	 * pending alarms and to broadcast an offer message to all operator consoles
	 * on the sub-net.
	 */
	public void processRemoteAlarmEvent(final RemoteAlarmEvent ev) {
		processRemoteEvent(ev);
	}

	/**
	 * Calls processRemoteEvent() to add the received VMD to the list of pending
	 * alarms and to broadcast an offer message to all operator consoles on the
	 * sub-net.
	 */
	public void processRemoteVMDEvent(final RemoteVMDEvent ev) {
		processRemoteEvent(ev);
	}

	/**
	 * Calls processRemoteEvent() to add the received system exception to the
	 * list of pending alarms and to broadcast an offer message to all operator
	 * consoles on the sub-net.
	 */
	public void processRemoteSystemExceptionEvent(final RemoteSystemExceptionEvent ev) {
		processRemoteEvent(ev);

	}

	/**
	 * Calls processRemoteEvent() to add the received system restart to the list
	 * of pending alarms and to broadcast an offer message to all operator
	 * consoles on the sub-net.
	 */
	public void processRemoteSystemRestartEvent(final RemoteSystemRestartEvent ev) {
		processRemoteEvent(ev);
	}

	/**
	 * Broadcasts an offer message containing the passed event.
	 */
	public void broadcastOfferMessage(final RemoteEvent ev) {
		// add the RemoteEvent to the underlying List, thus ensuring that the
		// views of the table are updated.
		myEvents.addElement(ev);
		log.debug("Broadcasting offer message for:\n" + ev.getReport());
		// The event is stored before the offer goes out, so an accept arriving on the receiver
		// thread can already find it in myEvents.
		super.broadcastOfferMessage(ev);
	}

	/**
	 * Overridden to log a message.
	 */
	public void broadcastAcknowledgeMessage(final RemoteEvent ev, final InetAddress acceptedBy) {
		log.debug("Broadcasting acknowledge message for:\n" + ev.getReport());
		super.broadcastAcknowledgeMessage(ev, acceptedBy);
	}

	/**
	 * Does nothing. Distribution points are the originators of offer messages.
	 */
	public void processOfferMessage(final RemoteEvent ev) {
	}

	/**
	 * If the passed accept message is the first received for the specified
	 * alarm then processAcceptMessage() sets the message status to accepted to
	 * prevent other listeners from responding to this alarm, sets the owner of
	 * the message to the IP address of the accepting client, and broadcasts an
	 * acknowledge message to all remote listeners.
	 */
	public void processAcceptMessage(final RemoteEvent ev, final InetAddress acceptedBy) {
		// update the status of the event we hold
		int index = myEvents.indexOf(ev);
		// indexOf() matches with equals(), so the received copy finds the stored one only through
		// RemoteEvent equality. An accept for an event not held is ignored.
		if (index != -1) {
			RemoteEvent myEventCopy = (RemoteEvent) myEvents.get(index);
			// status 2 is "Accepted"
			if (myEventCopy.getStatus() < 2) {
				// Only New (0) or Offered (1) events can be accepted. The first accept wins, and
				// later accepts from other consoles get no acknowledge.
				ev.setStatus(2);
				ev.setOwner(acceptedBy.getHostAddress());
				// replace the stored copy so that the list listeners see the change
				myEvents.set(index, ev);
				// The acknowledge carries acceptedBy so that consoles learn which one took the
				// alarm.
				broadcastAcknowledgeMessage(ev, acceptedBy);
			}
		}
	}

	/**
	 * Does nothing.
	 */
	public void processAcknowledgeMessage(final RemoteEvent ev, final InetAddress acceptedBy) {
	}

	/**
	 * Closes the specified event. It is deleted from the list of received
	 * events, and hence, will not be broadcast by this distribution point.
	 */
	public void processCloseMessage(final RemoteEvent ev) {
		// Removal fires intervalRemoved and so refreshes the table. An event not held is ignored.
		myEvents.removeElement(ev);
	}

	/************************************************************************************************************************************************************/
	/************************************************************************************************************************************************************/
	/*********************************************************
	 * The following methods listed below are from the TableModel interface and
	 * are used to support a read-only JTable view of the list of events
	 * received by the RemoteEventDistributionPoint
	 **************************************************************************************************************************************************************/
	/**************************************************************************************************************************************************************/
	/**************************************************************************************************************************************************************/

	/**
	 * Returns the number of rows in this TableModel i.e. the number of events
	 * held by the RemoteEventDistributionPoint. This method is used in
	 * conjunction with the TableModel interface.
	 * 
	 * @return An int representing the current number of events held by this RemoteEventDistributionPoint.
	 */
	public int getRowCount() {
		return myEvents.getSize();
	}

	/**
	 * Returns the number of columns in this TableModel. This method is used in
	 * conjunction with the TableModel interface.
	 * 
	 * @return An int representing the number of columns in this TableModel.
	 */
	public int getColumnCount() {
		return colNames.length;
	}

	/**
	 * Returns the name of the column at the specified column position. This
	 * method is used in conjunction with the TableModel interface.
	 * 
	 * @param col
	 *            An int representing the column position.
	 * @return A String containing the name of this column.
	 */
	public String getColumnName(final int col) {
		// An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
		return colNames[col];
	}

	/**
	 * Returns the class representing the type of data held by this column.
	 * 
	 * @param column
	 *            An int representing the column position.
	 * @return Always returns String.class.
	 */
	public Class<?> getColumnClass(final int column) {
		return String.class;
	}

	/**
	 * Returns the cell editable state of the specified column.
	 * 
	 * @param row
	 *            An int representing the row position.
	 * @param column
	 *            An int representing the column position.
	 * @return Always returns false (i.e. the columns are currently read-only).
	 */
	public boolean isCellEditable(final int row, final int column) {
		return false;
	}

	/**
	 * Returns the String representation of the passed value indicating the type
	 * of event.
	 * 
	 * @param val
	 *            An int representing an event.
	 * @return A String indicating the type of the specified event (Unknown,
	 *         VMD, etc).
	 */
	private static String getTypeString(final int val) {
		// Codes outside 0 to 4 give an empty string rather than an error.
		String retStr = "";
		switch (val) {
		case 0:
			retStr = TYPE_UNKNOWN;
			break;
		case 1:
			retStr = TYPE_ALARM;
			break;
		case 2:
			retStr = TYPE_VMD;
			break;
		case 3:
			retStr = TYPE_SYSTEM_EXCEPTION;
			break;
		case 4:
			retStr = TYPE_SYSTEM_RESTART;
			break;
		}
		return retStr;
	}

	/**
	 * Returns the String representation of the passed value indicating the
	 * status.
	 * 
	 * @param val
	 *            An int representing an event.
	 * @return A String indicating the status of the specified event (New,
	 *         Offered, etc).
	 */
	private static String getStatusString(final int val) {
		// Codes outside 0 to 3 give an empty string.
		String retStr = "";
		switch (val) {
		case 0:
			retStr = STATUS_NEW;
			break;
		case 1:
			retStr = STATUS_OFFERED;
			break;
		case 2:
			retStr = STATUS_ACCEPTED;
			break;
		case 3:
			retStr = STATUS_CLOSED;
			break;
		}
		return retStr;
	}

	/**
	 * Returns the String representation of the passed date/time value.
	 * 
	 * @param time
	 *            A long representing an event time.
	 * @return A formatted String indicating the specified time.
	 */
	private static String getDateString(final long time) {
		Date d = new Date(time);
		// SimpleDateFormat is not safe to share between threads, so a new one is made on each
		// call. Times are shown in UTC, so time 0 gives "1970/01/01 00:00:00 UTC".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String retStr = sdf.format(d);
		return retStr;
	}

	/**
	 * Returns the value of the specified column for the specified object. This
	 * method may be used to extract column values from the Object held at a
	 * particular row in a TableModel. It is provided in this class to allow
	 * easy column value retrieval from anonymous inner classes used to extend
	 * this class.
	 * 
	 * @param baseObject
	 *            The object from which the specified value will be retrieved.
	 * @param column
	 *            An int specifying the desired column.
	 * @return The value of the specified column for the passed object.
	 */
	@Nullable
	public static Object getColumnValue(final Object baseObject, final int column) {
		if (baseObject == null) {
			return null;
		}
		// Any non-null object other than a RemoteEvent throws ClassCastException.
		RemoteEvent event = (RemoteEvent) baseObject;
		String retStr = "";
		switch (column) {
		case 0:
			retStr = event.getSiteID();
			break;
		case 1:
			retStr = getTypeString(event.getType());
			break;
		case 2:
			retStr = getStatusString(event.getStatus());
			break;
		case 3:
			retStr = getDateString(event.getTimestamp());
			break;
		case 4:
			// The owner is left blank while the event is still New.
			retStr = event.getStatus() == 0 ? "" : event.getOwner();
			break;
		}
		// A column outside 0 to 4 yields an empty string.
		return retStr;
	}

	/**
	 * Returns the value at the specified cell of this TableModel.
	 * 
	 * @param row
	 *            An int representing the row position.
	 * @param col
	 *            An int representing the column position.
	 * @return The value at the specified cell.
	 */
	public Object getValueAt(final int row, final int col) {
		// row must be below getSize(); elementAt() throws for any other index.
		String retStr = (String) getColumnValue(myEvents.elementAt(row), col);
		return retStr;
	}

	/**
	 * Would set the value of the specified cell. Does nothing because this
	 * TableModel does not currently support cell editing.
	 */
	public void setValueAt(final Object value, final int row, final int column) {
	}

	/**
	 * Registers the specified TableModelListener with this
	 * RemoteEventDistributionPoint.
	 * 
	 * @param tableModelListener
	 *            A TableModelListener that will be registered with this DistributionPoint and will receive notification of any changes to its status.
	 */
	public void addTableModelListener(final TableModelListener tableModelListener) {
		tableListenerList.add(TableModelListener.class, tableModelListener);
	}

	/**
	 * Removes the specified TableModelListener from this RemoteEventDistributionPoint.
	 * 
	 * @param tableModelListener
	 *            A TableModelListener that is currently registered with this DistributionPoint.
	 */
	public void removeTableModelListener(final TableModelListener tableModelListener) {
		tableListenerList.remove(TableModelListener.class, tableModelListener);
	}

	/**
	 * Fires a TableModelEvent to all TableModelListeners currently registered
	 * to listen to this TableModel.
	 */
	protected void fireTableModelChanged() {
		TableModelEvent tableEvent = null;
		Object[] listeners = tableListenerList.getListenerList();
		// The list stores class and listener in pairs, so it steps by two from the end and the
		// last registered listener is told first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TableModelListener.class) {
				// The event is built only once a listener exists, and it is shared by all of them.
				if (tableEvent == null) {
					// A source-only TableModelEvent tells views that every row may have changed,
					// so they redraw the whole table.
					tableEvent = new TableModelEvent(this);
				}
				((TableModelListener) listeners[i + 1]).tableChanged(tableEvent);
			}
		}
	}

	/**
	 * An implementation of ListDataListener that listens for changes in the
	 * DefaultListModel that contains the list of events received by the
	 * RemoteEventDistributionPoint. When the listener is notified of a change,
	 * it propagates the event on to the TableModelListeners currently
	 * registered on this RemoteEventDistributionPoint.
	 */
	class EventListModelListerner implements ListDataListener {
		/**
		 * Every kind of list change becomes a whole-table change, so views reread all rows.
		 */
		public void intervalAdded(final ListDataEvent listDataEvent) {
			fireTableModelChanged();
		}

		public void intervalRemoved(final ListDataEvent listDataEvent) {
			fireTableModelChanged();
		}

		public void contentsChanged(final ListDataEvent listDataEvent) {
			fireTableModelChanged();
		}
	}
}
