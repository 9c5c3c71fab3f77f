package uk.org.minerio.control;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import uk.org.minerio.event.RemoteAlarmEvent;
import uk.org.minerio.event.RemoteAlarmListener;

/**
 * An implementation of a class providing support for the processing of Remote Alarm related functions
 * The purpose of writing this class is to provide a basic set of functionality that can be easily incorporated into other classes.
 * Other classes can indicate that they are providing support for the Remote Alarm functionality by implementing an instance of this interface.
 */
public class RemoteAlarmControlSupport extends MineRioControlSupport implements RemoteAlarmControl {
    
//--Members--
    /** 
     * Logger for debug purposes
     */
    static private Logger log = Logger.getLogger(RemoteAlarmControlSupport.class);
    /**
     * Status string for current call
     */
    private String status = "gone";
    /**
     * Receiver thread that listens for incoming remote alarm initiations
     */
    private RemoteAlarmReceiverThread receiver = null;
    /**
     * Broadcaster that broadcasts status to connected cameras
     */
    private StatusBroadcaster broadcaster = null;
    /**
     * Broadcast frequency (default 10 seconds)
     */
    private int broadcastFrequency = 10;
    /**
     * Broadcast port to use (default 2000)
     */
    private int broadcastPort = 2000;
    /**
     * Receive port to use (default 2001)
     */
    private int receivePort = 2001;
    /**
     * Vector containing listeners for remote alarms activations
     */
    private Vector listeners = new Vector();
    /**
     * Reference to the class that this object supports
     */
    private RemoteAlarmControl supportedClass = null;

//--Constructors--
    
    /**
     * Creates an instance supporting the given operator
     * @param operator The class being supported
     */
    public RemoteAlarmControlSupport(RemoteAlarmControl operator) {
		super();
        supportedClass = operator;
    }

//--RemoteAlarmControl methods--
    
    /**
	* Called when an attempt is made to set the ControlSet associated with this object. The
	* implementation of this method in the MineRioControlSupport class will retrieve all the
	* necessary objects from the control set and pass the information on to the supported classes.
	* @param newCS A reference to the new ControlSet that has been set.
	*/
    public void setControlSet(ControlSet newCS){
        super.setControlSet(newCS);
    }
    
    /**
     * This method implements the ProeprtyChangeListener interface. It provides the
     * functionality that connects the viewer control to the local methods/events.
     * The implementation in this class handles the event of the host property
     * changing. Unless the status is "gone", an end of call is broadcast for the old host
     * and a start of call for the new host, and the status is updated accordingly.
     * @param e Event information from the object that fired the PropertyChangeEvent.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        // Listen for host changing, if anything but gone send endcall/strcall to old/new hosts setting status approp.
        if (! getStatus().equals("gone"))
        {
            if (e.getPropertyName().equals("ViewerControl.Host"))
            {
                try {
                    if (e.getOldValue() != null)
                    {
                        broadcaster.broadcastStatus("endcall " + e.getOldValue());
                        setStatus("free");
                    }
                    if (e.getNewValue() != null)
                    {
                        broadcaster.broadcastStatus("strcall " + e.getNewValue());
                        setStatus("call");
                    }
                } catch (IOException ex){
                    if (log.isEnabledFor(Level.DEBUG))
                    log.debug(ex.getMessage());
                }
            }            
        }
    }
    
    private final PropertyChangeListener listener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            RemoteAlarmControlSupport.this.propertyChange(e);
        }
    };

    public PropertyChangeListener propertyChangeListener() {
        return listener;
    }

    /**
     * Start expecting alarms to be initiated on this computer
     */
    public void start()
    {
        setStatus("free");
        receiver = new RemoteAlarmReceiverThread(this, receivePort);
        receiver.start();        
        broadcaster = new StatusBroadcaster(this, broadcastPort, broadcastFrequency);
        broadcaster.start();
    }
    
    /**
     * Stop expecting alarms to be initiated on this computer
     */
    public void stop()
    {
        setStatus("gone");
        if (broadcaster != null)
        {
            try {
                broadcaster.broadcastStatus("gone");
            } catch (IOException ex){
                if (log.isEnabledFor(Level.DEBUG))
                    log.debug(ex.getMessage());
            }
        }
    }
    
    /**
     * Set current status
     * @param status Status to set
     */
    public void setStatus(String status)
    {
        this.status = status;
    }
    
    /**
     * Get status of Remote Alarm system
     * @return Current status
     */
    public String getStatus()
    {
        return (status);
    }
    
    /**
     * Set status broadcast port
     * @param port Broadcast port
     */
    public void setBroadcastPort(int port)
    {
        this.broadcastPort = port;
        if (broadcaster != null)
        {
            if (broadcaster.isAlive())
            {
                broadcaster.interrupt();
            }
            broadcaster = new StatusBroadcaster(this, broadcastPort, broadcastFrequency);
            broadcaster.start();
        }
    }    
    
    /**
     * Get status broadcast port
     * @return Broadcast port
     */
    public int getBroadcastPort()
    {
        return (broadcastPort);
    }
    
    /**
     * Set status broadcast frequency
     * @param seconds Broadcast frequency in seconds
     */
    public void setBroadcastFrequency(int seconds)
    {
        this.broadcastFrequency = seconds;
        if (broadcaster != null)
        {
            if (broadcaster.isAlive())
            {
                broadcaster.interrupt();
            }
            broadcaster = new StatusBroadcaster(this, broadcastPort, broadcastFrequency);
            broadcaster.start();
        }        
    }

    /**
     * Get status broadcast frequency
     * @return Broadcast frequency in seconds
     */
    public int getBroadcastFrequency()
    {
        return (broadcastFrequency);
    }
    
    /**
     * Set port on which remote alarm initiations are received
     * @param port Remote alarm initiation receive port
     */
    public void setRemoteAlarmReceivePort(int port)
    {
        this.receivePort = port;
        if (receiver != null)
        {
            if (receiver.isAlive())
            {
                receiver.interrupt();
            }
                receiver = new RemoteAlarmReceiverThread(this, receivePort);
                receiver.start();
        }    
    }
    
    /**
     * Get port on which remote alarm initiations are received
     * @return Remote alarm initiation receive port
     */
    public int getRemoteAlarmReceivePort()
    {
        return (receivePort);
    }
    
    /** 
     * Methods to handle remote alarm initiations.
     */
    
    /**
     * Add the specified listener to the list of listeners, such that when a RemoteAlarmEvent is broadcast, the listener is called
     * @param l RemoteAlarmListener to notify of RemoteAlarmEvents
     */
    public void addRemoteAlarmReceivedListener(RemoteAlarmListener l)
    {
        listeners.addElement(l);
    }
    
    /**
     * Remove the specified listner from the list of listeners
     * @param l RemoteAlarmListener to remove
     */
    
    public void removeRemoteAlarmReceivedListener(RemoteAlarmListener l)
    {
        this.listeners.removeElement(l);
    }
    
    /**
     * Method called by remote receiver classes to notify that a remote alarm has been received
     * @param alarm RemoteAlarmEvent received
     */
    public void receiveRemoteAlarm(RemoteAlarmEvent alarm)
    {
        int numberOfListeners = listeners.size();
        RemoteAlarmListener l = null;
        for (int i=0;i<numberOfListeners;i++)
        {
            l = (RemoteAlarmListener)listeners.elementAt(i);
            l.onRemoteAlarmReceived(alarm);
        }
    }
    
    /**
     * Start call indicator - indicates to the remote alarm system that a call is in place
     * @param alarm Alarm that initiated the call (to get host)
     */
    public void startCall(RemoteAlarmEvent alarm)
    {
        try {
            broadcaster.broadcastStatus("strcall " + alarm.getHost());
            status = "call";
        } catch (IOException ex) {
            
        }
    }
    
    /**
     * End call indicator - indicates to the remote alarm system that a call has ended and all cameras are available again for remote alarm initiation.
     * This method uses the host of the ViewerControl and has no effect unless a call is in place.
     */
    public void endCall()
    {
        if (status.equals("call"))
        {
            try {
                broadcaster.broadcastStatus("endcall " + getControlSet().getViewerControl().getHost().orSome((Host)null));
                status = "free";
            } catch (IOException ex) {
                
            }
        }
    }
    
}


//--Finish--
