package uk.org.minerio.observer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.text.JTextComponent;

/**
 * Focus adapter that selects all text of a JTextComponent when it gains focus.
 * 
 */
final class SelectAllOnFocusGainedAdapter extends FocusAdapter
{
  public void focusGained(FocusEvent event) 
  {
    // Assumes the adapter is registered only on text components; any other source throws
    // ClassCastException.
    JTextComponent source = (JTextComponent) event.getSource();
    source.selectAll();
  }
}
