package uk.org.minerio.control;

import uk.org.minerio.swing.State;

/**
 * This interface encapsulates the functionality of the classes that want to
 * view and control the displaying of any EventDB data.
 * 
 * <p>
 * One of the main functions of this interface is to allow the receiving of the
 * the results of an alarm search.
 * </p>
 */

public interface EventDBControl extends MineRioControl {

    /**
     * Interface fields are implicitly public static final, so this is one shared constant for all
     * implementers.
     */
    final int DEFAULT_SEARCH_TIMEOUT = 10;

    void setPreAlarmPeriod(int secs);

    int getPreAlarmPeriod();

    void setActionOnEventSelect(State action);

    State getActionOnEventSelect();

    void changeAlarmEvent(EventDBEvent e);

    void onHostChange(EventDBEvent[] events);

    public void stopCurrentSearch();

    void searchStarting();

    void searchUpdateAvailable(int i, EventDBEvent e);

    void searchComplete(EventDBEvent[] events);

    public void refresh();

    /**
     * Gets the number of alarm search results specified, previous to the one
     * given and updates the view accordingly. This is a search relative to a
     * specific alarm.
     * 
     * @param number The number of results to return.
     * @param startAlarmIndex The index of the alarm to search from (note the
     *            search is backwards from the alarm specified)
     */
    void getPreviousAlarms(int startAlarmIndex, int number);

    /**
     * Gets the number of alarm search results specified, succeeding the one
     * given and updates the view accordingly. This is a search relative to a
     * specific alarm.
     * 
     * @param number The number of results to return.
     * @param startAlarmIndex The index of the alarm to search from (note the
     *            search is forwards from the alarm specified)
     */
    void getNextAlarms(int startAlarmIndex, int number);

    /**
     * This method returns the specified number of previous alarms from the
     * first one in the set currently being displayed. This is a search relative
     * current set.
     * 
     * @param number The number of alarm to accumulate
     */
    void getPreviousAlarms(int number);

    /**
     * This method returns the specified number of next alarms from the last one
     * in the set currently being displayed. This is a search relative to the
     * current set.
     * 
     * @param number The number of alarm to accumulate.
     */
    void getNextAlarms(int number);

    void setDefaultNumberOfAlarms(int number);

    int getDefaultNumberOfAlarms();

}
