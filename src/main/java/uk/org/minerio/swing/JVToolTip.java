/*
 * Tooltip bound at construction to the component it describes; painting is left wholly to
 * JToolTip.
 */
package uk.org.minerio.swing;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JToolTip;

public class JVToolTip extends JToolTip
{
  private static final long serialVersionUID = 1L;
  
  public JVToolTip(JComponent component){
    super();
    setComponent(component);
  }
  
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
  }
}
