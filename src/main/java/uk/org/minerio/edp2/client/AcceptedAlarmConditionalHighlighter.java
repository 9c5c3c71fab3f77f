/*
 * Picks tree-cell colours for the alarm tree from how many of a node's alarms are still new and
 * whether they belong to the current alarm session. highlight runs four tests on an ArcTreeNode in
 * a fixed order and applies the scheme at the matching index of the list built in the constructor.
 * For any other tree node that holds an Alarm of this session, it applies the fifth scheme.
 * Ownership is judged against the session id of the EventDistributionPoint given through setEdp,
 * and while none is set only the count-based tests can match.
 */
package uk.org.minerio.edp2.client;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import uk.org.minerio.common.edp.db.cache.Alarm;

/**
 * A class for Searching Trees and Highlighting Nodes and Leaves with
 * non-standard Colour Schemes.
 */
public class AcceptedAlarmConditionalHighlighter
{
  /**
   * Index order matters: entries 0 to 3 pair with highlight's four tests in order, and entry 4 is
   * for a single alarm owned by this session.
   */
  private final ArrayList<ColourScheme> colourSchemes = new ArrayList<ColourScheme>();
  private EventDistributionPoint _edp;

  /**
   * Each scheme takes its arguments as foreground, background, selected foreground and selected
   * background; the look-and-feel fallbacks for null arguments are read once here, when the
   * schemes are built.
   */
  public AcceptedAlarmConditionalHighlighter ()
  {
    ColourScheme cs1 = new ColourScheme (null, null, null, null); // Null pointers resolve to the UIManager color.
    ColourScheme cs2 = new ColourScheme (null,
                                         new Color (77, 142, 168),
                                         new Color (77, 142, 168),
                                         null); // Cloudy Blue
    ColourScheme cs3 = new ColourScheme (new Color (76, 76, 255),
                                         null,
                                         null,
                                         null);
    ColourScheme cs4 = new ColourScheme (new Color (255, 255, 255),
                                         new Color (255, 38, 143), // Hot Pink
                                         null,
                                         new Color (255, 0, 110)); // Hot Pink
    ColourScheme cs5 = new ColourScheme (null,
                                         new Color (200, 255, 255), // Cloudy Blue
                                         null,
                                         new Color (175, 228, 255)); // Cloudy Blue

    colourSchemes.add (cs1);
    colourSchemes.add (cs2);
    colourSchemes.add (cs3);
    colourSchemes.add (cs4);
    colourSchemes.add (cs5);
  }

  public EventDistributionPoint getEdp ()
  {
    return _edp;
  }

  public void setEdp (EventDistributionPoint edp)
  {
    this._edp = edp;
  }

  /**
   * All four renderer colours are set from the scheme, and the renderer itself then picks the
   * selection or non-selection pair, so the selected flag is not needed here.
   */
  private void setColourScheme (DefaultTreeCellRenderer jc,
                                ColourScheme cs,
                                boolean selected)
  {
    if (jc != null)
    {
      jc.setTextNonSelectionColor (cs.getFgColour ());
      jc.setBackgroundNonSelectionColor (cs.getBgColour ());
      jc.setTextSelectionColor (cs.getFgSelColour ());
      jc.setBackgroundSelectionColor (cs.getBgSelColour ());
      jc.setOpaque(false);
    }
  }

  /**
   * Matches when the last new-alarm count equals the child count, including a childless node where
   * both are 0.
   */
  private static boolean isNormal (ArcTreeNode node)
  {
    boolean retBool = false;
    int lc = node.getLastNewAlarmCount ();
    if (lc == node.getChildCount ())
    {
      retBool = true;
    }
    return retBool;
  }

  /**
   * Only the first child is examined: with no new alarms and at least one child, the node counts
   * as accepted by this user when that child is an Alarm of this session.
   */
  private boolean isAllAcceptedByMe (ArcTreeNode node)
  {
    boolean retBool = false;
    if (_edp != null)
    {
      int lc = node.getLastNewAlarmCount ();
      if ((lc == 0) && (node.getChildCount () > 0))
      {
        Object obj = ((DefaultMutableTreeNode) node.getChildAt (0)).getUserObject ();
        if (obj instanceof Alarm)
        {
          Alarm alarm = (Alarm) obj;
          retBool = isOneOfMyAlarms (alarm);
        }
      }
    }
    return retBool;
  }

  /**
   * Runs the same checks as isAllAcceptedByMe with the ownership result inverted; it is still
   * false without an EDP, without children, or when the first child is not an Alarm.
   */
  private boolean isAllAcceptedNotByMe (ArcTreeNode node)
  {
    boolean retBool = false;
    if (_edp != null)
    {
      int lc = node.getLastNewAlarmCount ();
      if ((lc == 0) && (node.getChildCount () > 0))
      {
        Object obj = ((DefaultMutableTreeNode) node.getChildAt (0)).getUserObject ();
        if (obj instanceof Alarm)
        {
          Alarm alarm = (Alarm) obj;
          retBool = !isOneOfMyAlarms (alarm);
        }
      }
    }
    return retBool;
  }

  /**
   * This is the exact complement of isNormal, so any node that reaches this test matches it.
   */
  private static boolean isPartiallyAccepted (ArcTreeNode node)
  {
    boolean retBool = false;
    int lc = node.getLastNewAlarmCount ();
    if (lc != node.getChildCount ())
    {
      retBool = true;
    }
    return retBool;
  }

  /**
   * An alarm with no session id is not one of mine; otherwise the EDP's session must match, be
   * non-null and differ from the no-session marker.
   */
  private boolean isOneOfMyAlarms (Alarm alarm)
  {

    boolean retBool = false;

    if ((alarm.getAlarmSessionId () != null) && alarm.getAlarmSessionId ().equals (_edp.getAlarmSessionId ()))
    {
      if (_edp.getAlarmSessionId () != null)
      {
        if (!_edp.getAlarmSessionId ().equals ("-=- No Alarm Session -=-"))
        {
          retBool = true;
        }
      }
    }
    return retBool;
  }

  public boolean highlight (DefaultTreeCellRenderer jc,
                            boolean selected,
                            Object hnode)
  {

    boolean retBool = false;
    if (hnode instanceof ArcTreeNode)
    {
      ArcTreeNode node = (ArcTreeNode) hnode;
      // Tests stop at the first match, and because test 4 is the complement of test 1, every
      // ArcTreeNode gets a scheme and true is returned. Example: with 3 children, a last new count
      // of 0 and a first child from this session, test 1 fails (0 != 3), test 2 passes, and idx 1
      // is used.
      for (int count = 1; (count < 5) && !retBool; count++)
      {
        switch (count) {
          case 1:
            retBool = isNormal (node);
            break;
          case 2:
            retBool = isAllAcceptedByMe (node);
            break;
          case 3:
            retBool = isAllAcceptedNotByMe (node);
            break;
          case 4:
            retBool = isPartiallyAccepted (node);
            break;
          default:
            retBool = false;
        }

        if (retBool)
        {
          int idx = count - 1;
          setColourScheme (jc, colourSchemes.get (idx), selected);
        }

      } // for
    }
    else
    {
      // Non-Arc nodes are coloured only when they hold an Alarm of this session; otherwise the
      // renderer is left untouched and false is returned.
      if (hnode instanceof DefaultMutableTreeNode)
      {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) hnode;
        Object obj = node.getUserObject ();
        if ((obj instanceof Alarm) && (_edp != null))
        {
          Alarm alarm = (Alarm) obj;
          retBool = isOneOfMyAlarms (alarm);
          if (retBool)
          {
            setColourScheme (jc, colourSchemes.get (4), selected);
          }
        }
      }
    }

    return retBool;

  }

  /**
   * Each setter replaces a null colour with the matching UIManager tree key, and
   * UIManager.getColor returns null when the look and feel lacks that key.
   */
  private class ColourScheme
  {

    private Color fgColour;
    private Color bgColour;
    private Color fgSelColour;
    private Color bgSelColour;


    public ColourScheme (
                         Color fgColour,
                         Color bgColour,
                         Color fgSelColour,
                         Color bgSelColour)
    {
      setBgColour (bgColour);
      setFgColour (fgColour);
      setBgSelColour (bgSelColour);
      setFgSelColour (fgSelColour);
    }

    public Color getBgColour ()
    {
      return bgColour;
    }

    public void setBgColour (Color bgColour)
    {
      if (bgColour != null)
      {
        this.bgColour = bgColour;
      }
      else
      {
        this.bgColour = UIManager.getColor ("Tree.textBackground");
      }
    }

    public Color getBgSelColour ()
    {
      return bgSelColour;
    }

    public void setBgSelColour (Color bgSelColour)
    {
      if (bgSelColour != null)
      {
        this.bgSelColour = bgSelColour;
      }
      else
      {
        this.bgSelColour = UIManager.getColor ("Tree.selectionBackground");
      }
    }

    public Color getFgColour ()
    {
      return fgColour;
    }

    public void setFgColour (Color fgColour)
    {
      if (fgColour != null)
      {
        this.fgColour = fgColour;
      }
      else
      {
        this.fgColour = UIManager.getColor ("Tree.textForeground");
      }
    }

    public Color getFgSelColour ()
    {
      return fgSelColour;
    }

    public void setFgSelColour (Color fgSelColour)
    {
      if (fgSelColour != null)
      {
        this.fgSelColour = fgSelColour;
      }
      else
      {
        this.fgSelColour = UIManager.getColor ("Tree.selectionForeground");
      }
    }

  }

}
