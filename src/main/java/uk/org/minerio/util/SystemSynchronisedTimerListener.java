package uk.org.minerio.util;

/**
 * <p>Whenever the timer notes a change, interesting things happen.</p>
 *
 */
public interface SystemSynchronisedTimerListener {

  /**
   * <p>
   * This call-back is called every second in the minute.
   * </p>
   *
   * @param second - The current second in the minute
   */
  void secondInMinuteUpdate( int second );

  /**
   * <p>
   * This call-back is called every minute in the hour.
   * </p>
   *
   * @param minute - The current minute in the hour
   */
  void minuteInHourUpdate( int minute );
}
