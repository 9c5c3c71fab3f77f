/*
 * Describes one control button by id, group, label and action, and lazily builds the Swing button
 * for it. Actions starting with the relay marker become toggle buttons and all other actions
 * become plain buttons, with the action string used as the action command. An instance can also
 * serve as a comparator that orders buttons by id.
 */
package uk.org.minerio.io.file;

import java.util.Comparator;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JToggleButton;

public class ControlButtonData implements Comparator, Comparable
{
  private String _label = "";
  private String _action = "";
  private boolean _enabled = true;
  private String _buttonGroup = "";
  /**
   * Stays -1 until an id is set. The Integer overload ignores null and keeps the current value.
   */
  private int _buttonNumber = -1;
  private AbstractButton _button = null;
  private boolean _isRelayButton = false;

  public void setAction(String action)
  {
    _action = action;
  }

  public String getButtonGroup()
  {
    return _buttonGroup;
  }

  public void setButtonGroup(String buttonGroup)
  {
    _buttonGroup = buttonGroup;
  }

  public void setEnabled(boolean enabled)
  {
    _enabled = enabled;
  }

  public void setLabel(String label)
  {
    _label = label;
  }

  public void setButtonId(int id)
  {
    _buttonNumber = id;
  }

  public void setButtonId(Integer id)
  {
    if(id != null)
    {
      _buttonNumber = id;
    }
  }

  public int getButtonId()
  {
    return _buttonNumber;
  }

  @Override
  public String toString()
  {
    return "[id:" + _buttonNumber + "][G:" + _buttonGroup + "][L:" + _label + "][A:" + _action + "]\n";
  }

  public boolean isRelayButton()
  {
    return _isRelayButton;
  }

  /**
   * The button is built once and cached, so later changes to the label, action or enabled flag do
   * not reach it. isRelayButton is set only here, so it reads false before the first call.
   */
  public AbstractButton getButton()
  {
    if(_button == null)
    {
      AbstractButton b = null;
      //Work out what type of button we have
      if(_action.startsWith(AbstractLegacyButtonParser.RELAY_BUTTON))
      {
        b = new JToggleButton(_label);
        b.setToolTipText("Toggles the action of Relay " + _buttonNumber);
        _isRelayButton = true;
      }
      else
      {
        b = new JButton(_label);
        b.setToolTipText("Sends command: /" + _action);
        _isRelayButton = false;
      }
      b.setEnabled(_enabled);
      b.setActionCommand(_action);
      _button = b;
    }
    return _button;
  }

  @Override
  public int compare(Object first, Object second)
  {
    int firstId = 0;
    if(first != null)
    {
      firstId = ((ControlButtonData)first)._buttonNumber;
    }
    int secondId = 0;
    if(second != null)
    {
      secondId = ((ControlButtonData)second)._buttonNumber;
    }
    // Ordering is by subtracting ids, so ids 3 and 7 give -4. A null argument counts as id 0.
    return (firstId - secondId);
  }

  @Override
  public int compareTo(Object other)
  {
    return compare(this, other);
  }
}
