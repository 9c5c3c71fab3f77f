package uk.org.minerio.event;

import uk.org.minerio.control.EventDBEvent;

/**
 * Receives the EventDBEvent chosen by the user from an event table.
 */
public interface JEventDBTableListener {

  /**
   * Method to call when an event is selected.
   * 
   * @param eventDBEvent
   *          Selected EventDBEvent
   */
  abstract void eventDBEventSelected(final EventDBEvent eventDBEvent);

}
