package uk.org.minerio.event;

/** events to be passed through the pluggable view */

public class PluggableViewEvent {

  Object source = null;
  String action = null;

  /**
   * Argument order is action first, then source; neither is checked for null.
   */
  public PluggableViewEvent(String act, Object src) {
    source = src;
    action = act;
  }

  public String getAction() {
    return action;
  }

  public Object getSource() {
    return source;
  }

};
