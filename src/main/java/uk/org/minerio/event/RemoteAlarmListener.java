package uk.org.minerio.event;

/** Listener interface for receiving RemoteAlarmEvent objects. */
public interface RemoteAlarmListener {

  /** Called when a RemoteAlarmEvent is made available. */
  public void onRemoteAlarmReceived(RemoteAlarmEvent rae);
}
