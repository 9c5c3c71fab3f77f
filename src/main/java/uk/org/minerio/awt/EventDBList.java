package uk.org.minerio.awt;

import java.awt.List;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import uk.org.minerio.control.BitMask;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.EventDBControl;
import uk.org.minerio.control.EventDBControlSupport;
import uk.org.minerio.control.EventDBEvent;
import uk.org.minerio.swing.State;

/** 
 * An AWT widget showing a list of events from a proVISION Event Database.
 *  
*/

public class EventDBList extends List implements MouseListener, EventDBControl {
    
    /** Support for the control functions defined by the {@link EventDBControl} interface */
    private EventDBControlSupport eventSupport;
    
    /** The list of events shown in the alarm list. */
    private EventDBEvent[] events;
    
    /** Flag indicating whether a single click is the required selection method. See {@link #setSingleClickSelect(boolean)} */
    private boolean singleClickSelect = false;
    
    /** Popup menu for EventDB querying */
    private PopupMenu popup;
    /**
     * These items are held as fields so the shared popup handler can compare an event source
     * against them.
     */
    private MenuItem refresh; 
    private Menu getPrevious; 
    private MenuItem previous10, previous50, previous100;
    private Menu getNext;
    private MenuItem next10, next50, next100;
    
    
    /** 
     * This constructor is called when an EventDBList is created using the "new" operator.
     */
    public EventDBList() {
        
        eventSupport = new EventDBControlSupport(this);
        popup = new PopupMenu();
        refresh = new MenuItem("Refresh Event List");
        getPrevious = new Menu("Get Previous");
        previous10 = new MenuItem("10 Events");
        previous50 = new MenuItem("50 Events");
        previous100 = new MenuItem("100 Events");
        getNext = new Menu("Get Next");
        next10 = new MenuItem("10 Events");
        next50 = new MenuItem("50 Events");
        next100 = new MenuItem("100 Events");
        
        this.addMouseListener(this);

    
        // This needs the menu items created above, and must run before any click can reach the
        // popup handler.
        initPopupMenu();  
        // This is a second mouse listener, separate from the one registered above for selection.
        // Both receive every mouse event, so a click can select an event and a press can also open
        // the popup.
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
              //Using isPopupTrigger() because the correct event depends on
              //the platform
                if (e.isPopupTrigger()) {
                    popup.show(e.getComponent(),
                       e.getX(), e.getY());
                   
                }
            }
            public void mouseReleased(MouseEvent e) {
                //Using isPopupTrigger() because the correct event depends on
                //the platform
                if (e.isPopupTrigger()) {
                    popup.show(e.getComponent(),
                      e.getX(), e.getY());
                 
                }
            }
        });
        // A PopupMenu can only be shown over a component it has been added to, so this must happen
        // before the first popup trigger.
        add(popup);

    }
    
    /** 
     * This method controls whether selection in the alarm list is single or double-click. 
     * @param onoff Set to {@code true} for single click operation
     */
    public void setSingleClickSelect( boolean onoff ) {
        singleClickSelect = onoff;
    }

    /** 
     * Returns the {@link #singleClickSelect} flag.
     * @return {@code true} if single click selection is enabled 
     */
    public boolean getSingleClickSelect() {
        return singleClickSelect;
    }

    
    /** 
     * Sets the {@link ControlSet} to be used by this widget. Interface method, see {@link EventDBControl}
     */
    public void setControlSet( ControlSet newCS ) { 
        eventSupport.setControlSet(newCS); 
    }
       
    /**
     * Returns the {@link ControlSet} currently being used by this widget. Interface method, see {@link EventDBControl}
     */
    public ControlSet getControlSet() { 
        return eventSupport.getControlSet();
    }
    
    /**
     * Sets the length of the pre-event period in seconds. Interface method, see {@link EventDBControl}
     */
    public void setPreAlarmPeriod( int seconds ) { 
        eventSupport.setPreAlarmPeriod(seconds);
    }
 
    /**
     * Returns the length of the pre-event period. Interface method, see {@link EventDBControl}
     */
    public int getPreAlarmPeriod() {
        return eventSupport.getPreAlarmPeriod();
    }
    
    /**
     * Determines what action to take when an event is selected.
     * @param action Either {@code State.PAUSED}, in which case the video viewer will 
     * switch to viewing the captured video at the time the event occurred, or
     * {@code State.LIVE} in which case the video will be switched to live. Interface method,
     * see {@link EventDBControl}
    */
    public void setActionOnEventSelect( State action ) {
        eventSupport.setActionOnEventSelect(action);
    }
    
    /** 
     * Returns the action taken when an event occurs. Interface method, see {@link EventDBControl}
     */
    public State getActionOnEventSelect() { 
        return eventSupport.getActionOnEventSelect();
    }

    
    /** 
     * This method is called whenever a new Alarm object is selected, either by clicking in the video display or
     * sending an updated Alarm object to the VideoDisplay.
     */
    public void changeAlarmEvent(EventDBEvent newAlarm) { 
        eventSupport.changeAlarmEvent(newAlarm);
    }
    
    /** 
     * This method is called externally when the host control set changes, allowing an application to control event
     * searching.<br>
     * @param newAlarms An array of {@link EventDBEvent} objects to display.     
     */
    public void onHostChange( EventDBEvent[] newAlarms )  {
        // The caller's array is kept by reference, not copied, and then fully redisplayed.
        events = newAlarms;
        
        updateEventList();
        
    }

    /** 
     * This method is called externally to force the list to query the vision server for a list
     * of events matching the incident type, from startTime to endTime. Interface method, see {@link EventDBControl}
     */
     public void searchFor(String type,  int setid, long startTime, long endTime) {
        eventSupport.searchFor(type, setid, startTime, endTime);
     }
    
    public void searchFor(Vector inpSets, BitMask camsDB, int dbTime, int dbRange, String type,  long startTime, long endTime) {
        return;
    }

    /**
     * Stops the current search. Interface method, see {@link EventDBControl}
     */
     public void stopCurrentSearch() {
         eventSupport.stopCurrentSearch();
     }
    
    public void searchStarting() {
        // This clears all rows and the events array until searchComplete or onHostChange replaces it.
        events = null;
        removeAll();
        add("Please wait, searching...");
    }

    public void searchUpdateAvailable(int eventsFound, EventDBEvent latestMatch) {
        // This assumes searchStarting has already left exactly one status row. Removing row 0 and
        // adding one keeps the list at a single line that is updated in place.
        remove(0);
        // latestMatch is dereferenced here, so every update must carry a match.
        add("Searching, found " + eventsFound + " results so far, latest match at " + latestMatch.getGregorianStartTime(true) );
    }

     public void searchComplete(EventDBEvent[] newAlarms) {
        // The results replace both the stored array and every row, including the search status
        // line.
        events = newAlarms;
        updateEventList();
    }

    /**
     * Refreshes the event list - will remove existing list and retrieve default no of events from server.<br>
     * Interface method, see {@link EventDBControl}
     */
     public void refresh() {
        eventSupport.refresh();
    }
    
    /**
     * Retrieves <code>listLength</code> previous events from the system, starting from the currently 
     * selected event in the list. Interface method, see {@link EventDBControl}
     */
     public void getPreviousAlarms( int listLength ) {
           
        eventSupport.getPreviousAlarms(listLength);       
   
    }

    /** 
     * Gets <code>listLength</code> events following the current event selection from the host
     * Interface method, see {@link EventDBControl}
     */

    public void getNextAlarms( int listLength ) {
        
        eventSupport.getNextAlarms( listLength );       
        
    }
    
     /**
     * Sets the default number of events to retrieve from the system when refresh() is called
     * Interface method, see {@link EventDBControl}     
     */  
     public void setDefaultNumberOfAlarms( int listLength) {
         
        eventSupport.setDefaultNumberOfAlarms( listLength );
    }
        
    /** 
     * Returns the default number of events to retrieve from the system when refresh() is called
     * Interface method, see {@link EventDBControl}
     */
     public int getDefaultNumberOfAlarms() {
        return eventSupport.getDefaultNumberOfAlarms();
    }
    
    /** 
     * Required for the {@link java.awt.event.MouseListener} interface - captures clicks on the alarm list, 
     * extracts the corresponding alarm object and passes it to {@link #changeAlarmEvent(EventDBEvent)}. Interface method, 
     * see {@link java.awt.event.MouseListener}
     */
    public void mouseClicked( MouseEvent evt ) {
         
        // A single click selects only when singleClickSelect is set; otherwise only a double (or
        // further) click does.
        if( singleClickSelect || evt.getClickCount() > 1 ) {
            // The selected row index is used directly as an index into events. This works because
            // updateEventList adds exactly one row per element, in array order. The search status
            // rows put in by searchStarting and searchUpdateAvailable have no matching element.
            int index = getSelectedIndex();
            if( events != null && index >= 0 && index < events.length ) {
                changeAlarmEvent(events[index]);
            }
        }
         
    }    
    
    /**
     * Required for the {@link java.awt.event.MouseListener} interface - not used in this implementation. 
     * Interface method, see {@link java.awt.event.MouseListener}
     */ 
    public void mouseExited( MouseEvent evt ) {
    }
    
    /**
     * Required for the {@link java.awt.event.MouseListener} interface - not used in this implementation. 
     * Interface method, see {@link java.awt.event.MouseListener}
     */ 
    public void mouseEntered( MouseEvent evt ) {
    } 
    
    
    /**
     * Required for the {@link java.awt.event.MouseListener} interface - not used in this implementation
     * see {@link java.awt.event.MouseListener}
     */ 
    public void mouseReleased( MouseEvent evt ) {
    }
    
    /**
     * Required for the {@link java.awt.event.MouseListener} interface - not used in this implementation
     * see {@link java.awt.event.MouseListener}
     */ 
    public void mousePressed( MouseEvent evt ) {
    }


    
    /**
     * Called internally to update the list of events.
     */ 
    private void updateEventList() {
        
        removeAll();
        // With a null array the list is left empty and nothing is selected.
        if (events != null) {
        for( int x = 0 ; x < events.length ; x++ ) {
        	
            // Each row's text comes from the event's toString.
            add(events[x].toString());
        }
        
        // Display the last (most recent) item 
        this.select(events.length - 1); 
    }
    
    }
    /* popup menu methods */
    private void initPopupMenu() {
        // One handler serves every menu item, telling them apart by source identity. A new item
        // needs both a branch here and an addActionListener call below.
        ActionListener popupHandler = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (e.getSource() == refresh) {
                        refresh();
                    }
                    else if (e.getSource() == previous10) {
                        getPreviousAlarms(10);
                    }
                    else if (e.getSource() == previous50) {
                        getPreviousAlarms(50);
                    }
                    else if (e.getSource() == previous100) {
                        getPreviousAlarms(100);
                    }
                    else if (e.getSource() == next10) {
                        getNextAlarms(10);
                    }
                    else if (e.getSource() == next50) {
                        getNextAlarms(50);
                    }
                    else if (e.getSource() == next100) {
                        getNextAlarms(100);
                    }
                }
            };
        // Refresh sits at the top level; the counts are grouped under the two submenus.
        popup.add( refresh );
        popup.add( getPrevious );
            getPrevious.add(previous10);
            getPrevious.add(previous50);
            getPrevious.add(previous100);
        popup.add( getNext );
            getNext.add(next10);
            getNext.add(next50);
            getNext.add(next100);
     

        
        // Items without this listener show in the menu but do nothing when chosen.
        refresh.addActionListener(popupHandler);
        previous10.addActionListener(popupHandler);
        previous50.addActionListener(popupHandler);
        previous100.addActionListener(popupHandler);
        next10.addActionListener(popupHandler);
        next50.addActionListener(popupHandler);
        next100.addActionListener(popupHandler);
        
    } 

/**
 * The set id is passed unchanged to the support object, along with the count.
 */
public void getPreviousAlarms(int listLength, int setid) {
	eventSupport.getPreviousAlarms(listLength, setid);
}

public void getNextAlarms(int listLength, int setid) {
	eventSupport.getNextAlarms(listLength, setid);
}

}
