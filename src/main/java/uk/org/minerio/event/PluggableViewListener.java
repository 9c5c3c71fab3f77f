package uk.org.minerio.event;

import java.util.EventListener;

/**
 * EventListener is a marker interface, so it adds no methods here.
 */
public interface PluggableViewListener extends EventListener {

  /** listening interface for receiving PluggableViewEvent objects */

  public void processPluggableViewEvent(PluggableViewEvent pme);

};
