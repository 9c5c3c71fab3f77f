package uk.org.minerio.control;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

import uk.org.minerio.swing.JViewer;
import uk.org.minerio.watch.Watch;

/**
 * Structure holding the connected JViewer and forwarding its property changes
 * to registered listeners.
 */
public class ControlSet implements Serializable, PropertyChangeListener {

  /**
   * Listeners registered here receive both viewer swaps and every property change forwarded from
   * the connected viewer.
   */
  private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
  private final PropertyFirer firer = new PropertyFirer() {

    public void firePropertyChange(String propName, Object old, Object nue) {
      changeSupport.firePropertyChange(propName, old, nue);
    }
  };

  public static final Property<JViewer> viewerControl = new Property<JViewer>("ControlSet.Viewer", JViewer.class);
  private JViewer connectedViewer;

  public ControlSet() {
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(listener);
  }

  /**
   * Return the control's associated cameras, or null if no JViewer is connected
   */
  @Nullable
  public Camera[] getCameras() {
    return connectedViewer == null ? null : connectedViewer.getCameras();
  }

  /**
   * Return the control's JViewer, or null if none is connected
   */
  @Nullable
  public JViewer getViewerControl() {
    return connectedViewer;
  }

  public void setViewerControl(JViewer newVC) {
    // The new viewer is stored before listeners move, so by the time the change is fired
    // getViewerControl already returns it.
    JViewer oldViewer = connectedViewer;
    connectedViewer = newVC;

    // unsubscribe from old JViewer
    if (oldViewer != null) {
      // Detaching first means a replaced viewer's later events are no longer forwarded; setting
      // the same viewer again removes and re-adds this listener, so it stays registered once.
      oldViewer.removePropertyChangeListener(ControlSet.this);
    }

    // subscribe to any new JViewer
    if (newVC != null) {
      newVC.addPropertyChangeListener(ControlSet.this);
    }

    // Announces the swap through the Property helper, using the firer that routes into this set's
    // change support.
    viewerControl.changed(firer, oldViewer, newVC);
  }

  /**
   * Every event from the connected viewer is re-fired with this set as source, keeping its name
   * and values. PropertyChangeSupport drops events whose old and new values are equal and
   * non-null.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    changeSupport.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
  }

  public Watch<Integer> activePosition() {
    // Throws NullPointerException when no viewer is connected, unlike getCameras and
    // getViewerControl, which return null.
    return connectedViewer.activePosition();
  }

}
