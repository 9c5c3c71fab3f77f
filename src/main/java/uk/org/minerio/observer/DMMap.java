package uk.org.minerio.observer;

import java.io.File;

import javax.swing.JComponent;

import uk.org.minerio.control.MineRioControl;

public interface DMMap extends MineRioControl
{
  /** Sets the location of the "Sites" folder and returns the JComponent containing the map.
   */
  public JComponent setSiteFolder(File folder);

}
