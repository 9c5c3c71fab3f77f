/*
 * Viewer playback states. Each state applies itself to a viewer by calling the matching viewer
 * method, and prints as a ViewerControl key instead of its enum name.
 */
package uk.org.minerio.swing;

public enum State {
  IDLE("ViewerControl.IDLE") {
    @Override public void applyTo(JViewer viewer) {
      viewer.idle();
    }
  },

  PAUSED("ViewerControl.PAUSE") {
    @Override public void applyTo(JViewer viewer) {
      viewer.pause();
    }
  },

  LIVE("ViewerControl.LIVE") {
    @Override public void applyTo(JViewer viewer) {
      viewer.live();
    }
  },

  REWIND("ViewerControl.REWIND") {
    @Override public void applyTo(JViewer viewer) {
      viewer.rewind();
    }
  },

  FORWARD("ViewerControl.FORWARD") {
    @Override public void applyTo(JViewer viewer) {
      viewer.fastForward();
    }
  },

  PLAY("ViewerControl.PLAYBACK") {
    @Override public void applyTo(JViewer viewer) {
      viewer.play();
    }
  };

  private final String toString;

  private State(String toString) {
    this.toString = toString;
  }

  /**
   * Returns the key, so PLAY prints as ViewerControl.PLAYBACK. Code needing the constant's own
   * name must use name().
   */
  @Override public String toString() {
    return toString;
  }

  public abstract void applyTo(JViewer viewer);
}
