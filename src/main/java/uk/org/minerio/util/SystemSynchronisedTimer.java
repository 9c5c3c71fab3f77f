package uk.org.minerio.util;

/**
 * Lets clients at this system subscribe to receive notifications
 * when the second in the minute or the minute in the hour changes.
 * The system clock is read every second, so changes to the system
 * clock are followed.
 * <p />
 * The current second in the minute and minute in the hour can also be
 * fetched directly.
 * <p />
 */
public class SystemSynchronisedTimer {

  /**
   * This is the current minute.
   */
  protected static int _currentMinute = 0;

  /**
   * This is the current second.
   */
  protected static int _currentSecond = 0;

  /**
   * This is the current time in milliseconds.
   */
  protected static long _lastTime = 0;

  /**
   * The _timer executes a TimerSecondTickTask every second.
   */
  protected static java.util.Timer _timer = null;

  /**
   * This is the listener list with a call back interested in every change.
   */
  protected static java.util.Vector _listenerList = null;

  /**
   * This is the listener list with a call back interested in minute changes.
   * Use this where you only need to know when the minute of the hour has changed.
   * You can do things like retain an hh:mm clock without having to go through all
   * of the work of seconds.
   */
  protected static java.util.Vector _minuteListenerList = null;

  /**
   * This is the list which is interested every second -- this is useful for alarm
   * clocks, or something which is doing a time update, but other people not in the
   * right time-band can have a quiet life.
   */
  protected static java.util.Vector _secondListenerList = null;

  /**
   * Prevents instantiation.
   */
  private SystemSynchronisedTimer() {
  }

  /**
   * Static inspector for the <code>_currentMinute</code> class variable.
   *
   * @return  The current minute of the hour.
   */
  public static int getCurrentMinuteinHour() {
    // The getters and the methods that add listeners start the timer. The timer thread is not a
    // daemon, so once started it keeps the JVM running.
    startTimer(); // Ensure that the timer is started
    return _currentMinute;
  }

  /**
   * Static inspector for the <code>_currentSecond</code> class variable.
   *
   * @return  The current second of the minute.
   */
  public static int getCurrentSecondinMinute() {
    startTimer(); // Ensure that the timer is started
    return _currentSecond;
  }

  /**
   * Static method to get the internal timer's value (in milliseconds).
   */
  public static long getTime() {
    return _lastTime;
  }

  /**
   * Registers <code>l</code> to have both its <code>secondInMinuteUpdate()</code> and
   * <code>minuteInHourUpdate()</code> methods called on changes.
   *
   * @param l  The listener to add.
   */
  public static void addTimerListener( SystemSynchronisedTimerListener l ) {

    // Create the _listenerList if this is the first time its being used
    if( _listenerList == null ) { _listenerList = new java.util.Vector(); }

    // Add the listener if it has not been added already
    if( _listenerList.indexOf(l) == -1 ) { _listenerList.add(l); }

    startTimer(); // Ensure that the timer is started
  }

  /**
   * Removes <code>l</code> from the listeners for every change.
   *
   * @param l  The listener to remove.
   */
  public static void removeTimerListener( SystemSynchronisedTimerListener l ) {
    if( _listenerList != null ) {
      _listenerList.remove(l);
    }
  }

  /**
   * Registers <code>l</code> to have its <code>minuteInHourUpdate()</code> method
   * called when the minute changes.
   */
  public static void addMinuteTimerListener( SystemSynchronisedTimerListener l ) {

    // Create the _minuteListenerList if this is the first time its being used
    if( _minuteListenerList == null ) { _minuteListenerList = new java.util.Vector(); }

    // Add the listener if it has not been added already
    if( _minuteListenerList.indexOf(l) == -1 ) { _minuteListenerList.add(l); }

    startTimer(); // Ensure that the timer is started
  }

  /**
   * Removes <code>l</code> from the minute listeners.
   */
  public static void removeMinuteTimerListener( SystemSynchronisedTimerListener l ) {

    // Remove the minute update listener
    if( _minuteListenerList != null ) {
      _minuteListenerList.remove(l);
    }
  }

  /**
   * Registers <code>l</code> to have its <code>secondInMinuteUpdate()</code> method
   * called when the second changes.
   */
  public static void addSecondTimerListener( SystemSynchronisedTimerListener l ) {

    // Create the _secondListenerList if this is the first time its being used
    if( _secondListenerList == null ) { _secondListenerList = new java.util.Vector(); }

    // Add the listener if it has not been added already
    if( _secondListenerList.indexOf(l) == -1 ) { _secondListenerList.add(l); }

    startTimer(); // Ensure that the timer is started
  }

  /**
   * Removes <code>l</code> from the second listeners.
   */
  public static void removeSecondTimerListener( SystemSynchronisedTimerListener l ) {

    // Remove the second update listener
    if( _secondListenerList != null ) {
      _secondListenerList.remove(l);
    }
  }

  /**
   * Starts the timer if it hasn't been started yet.
   */
  protected static void startTimer() {

    // Check if the timer has been started yet???
    if( _timer == null ) {

      // Start a timer object
      _timer = new java.util.Timer("SystemSynchronisedTimer");

      // Every second call to set the time
      _timer.schedule( new TimerSecondTickTask(), 0, 1000 );
    }
  }

  /**
   * This method sets the seconds value from the given time, and notifies the
   * listeners if the second has changed.
   */
  protected static void setSecond( long time ) {

    // Ticks are scheduled with a fixed delay of 1000 ms, so they drift. Listeners may see a second
    // skipped, and a second tick within the same second fires nothing. Because _currentSecond
    // starts at 0, a first tick at second 0 also fires nothing.
    int s = (int)((time/1000)%60);

    // Validate that the seconds are different
    if( s != _currentSecond ) {
      _currentSecond = s;
      fireSecondsChange();
    }
  }

  /**
   * This method sets the minutes value for instantaneous state, and makes sure that such
   * changes to state are propagated to the listeners.
   */
  protected static void setMinute( long time ) {

    // The minute is taken from the local time, so zones offset by part of an hour see the same
    // minute as their local clock.
    int m = (int)(((time + java.util.TimeZone.getDefault().getOffset(time))/60000)%60);

    // Set the minute if it has changed
    if( m != _currentMinute ) {
      _currentMinute = m;
      fireMinutesChange();
    }
  }

  /**
   * This method is called each time the second changes.  It passes the current second
   * to the second listeners and the listeners for every change, on a new thread.
   */
  protected static void fireSecondsChange() {

    // Each change starts a new thread, so slow listeners never hold up the timer thread. Listeners
    // get the value read when the thread runs, which a later tick may already have changed. A
    // listener in both lists is called twice.
    new Thread() {

      public void run() {

        if( _secondListenerList != null ) {

          java.util.Iterator it = new java.util.Vector(_secondListenerList).iterator();

          while( it.hasNext() ) {
            ( (SystemSynchronisedTimerListener) it.next() ).secondInMinuteUpdate( SystemSynchronisedTimer.getCurrentSecondinMinute() );
          }
        }

        if( _listenerList != null ) {

          java.util.Iterator it = new java.util.Vector(_listenerList).iterator();

          while( it.hasNext() ) {
            ( (SystemSynchronisedTimerListener) it.next() ).secondInMinuteUpdate( SystemSynchronisedTimer.getCurrentSecondinMinute() );
          }
        }
      }
    }.start();
  }


  /**
   * This method is called each time the minute changes.  It passes the current minute
   * to the minute listeners and the listeners for every change, on a new thread.
   */
  protected static void fireMinutesChange() {

    // As with seconds, the value passed is read when this thread runs, and a listener in both
    // lists is called twice.
    new Thread() {

      public void run() {

        if( _minuteListenerList != null ) {

          java.util.Iterator it = new java.util.Vector(_minuteListenerList).iterator();

          while( it.hasNext() ) {
            ( (SystemSynchronisedTimerListener) it.next() ).minuteInHourUpdate( SystemSynchronisedTimer.getCurrentMinuteinHour() );
          }
        }

        if( _listenerList != null ) {

          java.util.Iterator it = new java.util.Vector(_listenerList).iterator();

          while( it.hasNext() ) {
            ( (SystemSynchronisedTimerListener) it.next() ).minuteInHourUpdate( SystemSynchronisedTimer.getCurrentMinuteinHour() );
          }
        }
      }
    }.start();
  }


  /**
   * This is the method that reads the current system time and updates the
   * second and minute values from it.
   */
  protected static void setTime() {

    // setSecond runs first, but each change fires on its own thread, so the order in which
    // listeners are called is not fixed.
    _lastTime = System.currentTimeMillis();
    setSecond( _lastTime );
    setMinute( _lastTime );
  }

  /**
   * Calls the <code>setTime()</code> method each second.
   */
  private static class TimerSecondTickTask extends java.util.TimerTask {

    public void run() {

      try {
        // An exception escaping a TimerTask cancels the java.util.Timer. It is caught here and
        // handed to the thread's handler so the ticks carry on.
        setTime();
      } catch( RuntimeException rtx ) {

        // Pass the error to the thread's uncaught exception handler
        Thread.currentThread().getUncaughtExceptionHandler().uncaughtException( Thread.currentThread(), rtx );
      }
    }
  }
}
