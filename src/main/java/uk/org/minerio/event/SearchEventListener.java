package uk.org.minerio.event;

import java.util.EventListener;
import java.util.List;

import uk.org.minerio.control.EventDBEvent;

/**
 * Expected call order is searchStarted, then any number of searchUpdateAvailable calls, then
 * searchFinished with the full list.
 */
public interface SearchEventListener extends EventListener {

  /** Called when a search is started */
  public void searchStarted();

  /**
   * Called when a search is still going, but new data is available.
   * 
   * @param intermediateResults
   *          partial results of the search
   */
  public void searchUpdateAvailable(List<EventDBEvent> intermediateResults);

  /**
   * called when a search is finished
   * 
   * @param fullResults
   *          the full search results
   */
  public void searchFinished(List<EventDBEvent> fullResults);
}
