package uk.org.minerio.edp2.client;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.common.edp.db.cache.Alarm;
import uk.org.minerio.swing.JVToolTip;

public class AlarmTreeTable
    extends JXTreeTable
{

  private JToolTip _tooltip;

  /**
   * Creates the tooltip up front so that _tooltip is non-null when getToolTipLocation reads its
   * height.
   */
  public AlarmTreeTable ()
  {
    getTooltip ();
  }

  /**
   * Method called by eventloop to get tooltip text. Get's a path, uses the path
   * to find a alarm based on the leaf node, and dumps out a string formatted as
   * the raw string that contains the alarm spec. We have to replace the
   * '\n''s with '<br>'s as the tooltip system doesn't handle the cr/lf
   * characters. Formats the text as an html string.
   */
  @Override
  public String getToolTipText (MouseEvent evt)
  {

    String retString = null;

    TreePath path = getPathForLocation (evt.getX (), evt.getY ());
    if (path != null)
    {

      DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent ();

      StringBuilder sb = new StringBuilder ();
      if (node.getUserObject () instanceof Alarm)
      {
        Alarm alarm = (Alarm) node.getUserObject ();
        sb.append ("<html>");
        // getRaw() must not be null; newlines become <br> because the tooltip renders HTML.
        sb.append (alarm.getRaw ().replaceAll ("\n", "<br>"));
        sb.append ("</html>");
        retString = sb.toString ();
      }
    }
    return retString;

  }

  /**
   * Get the point to pop upwards when the tool-tip is displayed. If the tool-tip
   * hits the bottom of the screen, then the tool-tip will be pulled upwards so
   * that all the text is visible.
   */
  @Override
  @Nullable
  public Point getToolTipLocation (MouseEvent evt)
  {
    // Uses the default screen size, so on multi-monitor setups the check is made against the
    // primary screen only.
    Dimension d = Toolkit.getDefaultToolkit ().getScreenSize ();
    Insets insets = Toolkit.getDefaultToolkit ().getScreenInsets (getGraphicsConfiguration ());

    JComponent jc = (JComponent) evt.getSource ();

    Point retPoint = null;
    int h = 0;

    // Get the height of the tooltip.
    h = _tooltip.getHeight ();

    // Get the location of the mouse relative to the screen.
    int y = jc.getLocationOnScreen ().y + evt.getY ();

    // Is the location of the mouse going to take the bottom of the tooltip off the bottom of the screen,
    // allowing for the bottom screen inset?
    int delta = (y + h) - (d.height - (insets.bottom));
    // Example: screen height 1080, bottom inset 40, mouse at y=1000, tooltip 100 tall gives delta
    // 60, so the tooltip is raised 60 pixels. A null return keeps Swing's default placement.
    if (delta >= 0)
    {
      // Return a new point that will raise the tooltip up the screen.
      // This will stop the toolip from going off the bottom of the screen.
      retPoint = new Point (evt.getX (), evt.getY () - delta);
    }
    return retPoint;

  }

  @Override
  public JToolTip createToolTip ()
  {
    return getTooltip ();
  }

  /**
   * Builds a fresh tooltip on every call and replaces the cached one.
   */
  private JToolTip getTooltip ()
  {
    _tooltip = new JVToolTip (this);
    return _tooltip;
  }

}
