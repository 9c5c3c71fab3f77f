/*
 * Carries the details of one alarm-acceptance request: the alarm session id captured from an
 * EventDistributionPoint when it is built, the alarm concerned, an accept-all flag and one of
 * three accept-type codes.
 */
package uk.org.minerio.edp2.client;

import uk.org.minerio.common.edp.db.cache.Alarm;

public class AcceptAlarm
{
  /**
   * These are codes for _acceptType, which starts at ACCEPT_OLDEST_ALARM; setAcceptType stores any
   * int without checking it against them.
   */
  public static final int MAKE_ACCEPT_ATTEMPT = 1;
  public static final int ACCEPT_OLDEST_ALARM = 2;
  public static final int ACCEPT_ALL = 3;
  private String _alarmSessionId = null;
  private boolean _acceptAll = false;
  private Alarm _alarm = null;
  private int _acceptType = ACCEPT_OLDEST_ALARM; // Used to determine the type of accepting taking place.

  /**
   * A null edp leaves the session id null until setAlarmSessionId is called.
   */
  public AcceptAlarm (EventDistributionPoint edp)
  {
    if (edp != null)
    {
      _alarmSessionId = edp.getAlarmSessionId();
    }
  }

  public boolean isAcceptAll ()
  {
    return _acceptAll;
  }

  public void setAcceptAll (boolean acceptAll)
  {
    this._acceptAll = acceptAll;
  }

  public Alarm getAlarm ()
  {
    return _alarm;
  }

  public void setAlarm (Alarm alarm)
  {
    this._alarm = alarm;
  }

  public String getAlarmSessionId ()
  {
    return _alarmSessionId;
  }

  public void setAlarmSessionId (String alarmSessionId)
  {
    this._alarmSessionId = alarmSessionId;
  }

  public int getAcceptType ()
  {
    return _acceptType;
  }

  public void setAcceptType (int acceptType)
  {
    this._acceptType = acceptType;
  }

}
