package uk.org.minerio.control;

import uk.org.minerio.event.RemoteAlarmEvent;
import uk.org.minerio.event.RemoteAlarmListener;

/** This is the interface required by the alarm receiver to send alerts to a Control */

public interface RemoteAlarmControl extends MineRioControl
{

    /**
     * Status values passed to setStatus and returned by getStatus.
     */
    public static final String STATUS_FREE = "free";
    /**
     * Separate from STATUS_ON_CALL: "strcall" marks a call being started and "endcall" one being
     * finished.
     */
    public static final String STATUS_STARTED_CALL = "strcall";
    public static final String STATUS_ON_CALL = "call";
    public static final String STATUS_ENDED_CALL = "endcall";
    public static final String STATUS_GONE = "gone";
    public static final String STATUS_BUSY = "busy";

    /** add this listener to the notification chain */
    public void addRemoteAlarmReceivedListener( RemoteAlarmListener listener );

    /** remove the listener from the notification chain */
    public void removeRemoteAlarmReceivedListener( RemoteAlarmListener listener );

    /** receiveRemoteAlarm - will be called in the context of the thread created by the receiver for
        every alert detected 
    
        Warning - the thread is the same one the Alarm Receiver uses for receipt */

    public void receiveRemoteAlarm( RemoteAlarmEvent newAlarm );

    /** start the MineRio remote alarm thread - ensure there's a listener before starting */
    public void start();

    /** Stop the MineRio broadcast */
    public void stop();

    /** Sets the broadcast status
    *
    * @param status Status of the remote alarm for broadcast
    */
    public void setStatus( String status );

    /** Gets the status
    *
    * @return String representing the current status
    */
    public String getStatus();

    /**
    * Sets the port used for the MineRio broadcast
    *
    * @param port port to use
    */
    public void setBroadcastPort( int port );

    /**
    * Returns the port used for the MineRio broadcast
    *
    * @return port set for the broadcast
    */
    public int getBroadcastPort();

    /**
    * Sets the MineRio broadcast frequency
    *
    * @param frequency Time between 'pings' to clients
    */
    public void setBroadcastFrequency( int frequency );

    /**
    * Gets the MineRio broadcast frequency
    *
    * @return Time between 'pings' to clients
    */
    public int getBroadcastFrequency();

    /**
    * Sets the port used for receiving MineRio broadcasts
    *
    * @param port used for receive
    */
    public void setRemoteAlarmReceivePort( int port );

    /**
    * Gets the port used for receiving MineRio broadcasts
    *
    * @return Port used for receipt of MineRio messages
    */
    public int getRemoteAlarmReceivePort();

}
