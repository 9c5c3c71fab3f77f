/*
 * Applies data dropped onto a viewer slot, on its own thread once start() is called. The
 * constructor checks and stores the dropped data, the target viewer and a slot position counted
 * from 1. run opens the dropped camera at that slot, moves any view the slot held to the slot the
 * drag came from, applies the dropped time, then applies the dropped state or restarts the viewer.
 */
package uk.org.minerio.swing;

import fj.data.Option;

import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.ImageSources;
import uk.org.minerio.control.TransferableData;

public final class DropTask extends Thread {

  private static final String ERROR_JVIEWER_PARAMETER_CANNOT_BE_NULL = "jViewer parameter cannot be null";
  private static final String ERROR_POSITION_PARAMETER_MUST_BE_GREATER_THAN_ZERO = "position parameter must be greater than zero";
  private static final String ERROR_TRANSFERABLEDATA_PARAM_CANNOT_BE_NULL = "transferableData parameter cannot be null";
  
  private TransferableData _transferableData;
  private JViewer _jViewer;
  private int _position;
  
  public DropTask(TransferableData transferableData, JViewer jViewer, int position) {
    setTransferableData(transferableData);
    setJViewer(jViewer);
    setPosition(position);
  }
  
  /**
   * Rejects 0 and negatives, so slot numbers start at 1.
   */
  private void setPosition(int position) {
    if (position < 1) {
      throw new RuntimeException(ERROR_POSITION_PARAMETER_MUST_BE_GREATER_THAN_ZERO);
    }
    
    _position = position;
  }
  
  private void setJViewer(JViewer jViewer) {
    if (jViewer == null) {
      throw new NullPointerException(ERROR_JVIEWER_PARAMETER_CANNOT_BE_NULL);
    }
    
    _jViewer = jViewer;
  }

  @Override
  public void run() {
    final TransferableData transferableData = _transferableData;
      // Needs both a host and a camera number above 0; otherwise no connection changes, and only
      // the time and state are applied.
      if (transferableData.getHost() != null && transferableData.getCamera() > 0) {
        // Read before addConnection so the view this slot showed can still be re-added afterwards.
        Option<ViewerConnection> connectionAtPosition = _jViewer.getConnectionAtPosition(_position);
        _jViewer.addConnection(ImageSources.fromHostProtocolAndCamera(transferableData.getHost(), transferableData.getProtocol(), transferableData.getCamera()), _position);
        // An Option iterates zero or one time, so nothing moves when the slot was empty or the
        // data has no source position. For example, dragging from slot 2 onto slot 1 re-adds slot
        // 1's old camera at slot 2.
        for (ViewerConnection original: connectionAtPosition) {
          if (transferableData.getPosition().isSome()) {
            _jViewer.addConnection(ImageSources.fromHostProtocolAndCamera(original.getHost(), original.getProtocol(), original.getCamera()), transferableData.getPosition().some());
          }
        }
      }
      
      if (transferableData.getJulianTime() > 0) {
        _jViewer.setJulianTime(transferableData.getJulianTime());
      }

      uk.org.minerio.swing.State newState = transferableData.getState();
      if (newState != null) {
        newState.applyTo(_jViewer);
      } else {
        _jViewer.restart();
      }
  }
  
  private void setTransferableData(TransferableData transferableData) {
    if (transferableData == null) {
      throw new NullPointerException(ERROR_TRANSFERABLEDATA_PARAM_CANNOT_BE_NULL);
    }
    
    _transferableData = transferableData;
  }
  
}
