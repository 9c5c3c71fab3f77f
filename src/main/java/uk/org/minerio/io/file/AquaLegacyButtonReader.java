/*
 * Parses an INI-style file into buttons with a small state machine: a line starting with [button
 * opens a definition, which must be followed directly by a caption= line and then a send= line.
 * Matching ignores case and surrounding whitespace, but the stored values keep their original
 * case. When all three have been seen, a ControlButtonData is added to the inherited list and the
 * state resets. Any other line in the middle of a definition logs a parse error and resets.
 */
package uk.org.minerio.io.file;

import java.util.Locale;

import org.apache.log4j.Logger;

class AquaLegacyButtonReader extends AbstractLegacyButtonParser
{
  private static final String FILENAME = "Siteinfo.ini";
  private String _buttonDef = null;
  private String _caption = null;
  private String _send = null;
  /**
   * Holds -1 until a definition's id parses. reset does not touch it; only the next successful
   * parse replaces it.
   */
  private int _buttonId = -1;

  private enum State
  {

    /**
     * We have not yet got button info.
     */
    NO_DATA,
    /**
     * We have got button information.
     */
    GOT_BUTTON_DEF,
    /**
     * We have got the caption.
     */
    GOT_CAPTION,
    /**
     * We have got the commands to be sent to the cameras.
     */
    GOT_SEND
  }
  private State _currentState = State.NO_DATA;

  @Override
  public String getFilename()
  {
    return FILENAME;
  }

  @Override
  public void processLine(String line)
  {
    if(line != null)
    {
      line = line.trim();
      String lineci = line.toLowerCase(Locale.ENGLISH);
      boolean okToProceed = false;

      // On a mismatch the state is reset without setting okToProceed, so the loop runs again in
      // NO_DATA and the same line is tested as a new header. For example, [button2] arriving while
      // caption= is expected logs an error and then starts button 2.
      while(okToProceed == false)
      {
        switch(_currentState)
        {
          case NO_DATA:
            //Look for a button definition...
            if(lineci.startsWith("[button"))
            {
              setButtonDef(line);
              _currentState = State.GOT_BUTTON_DEF;
            }
            okToProceed = true;
            break;
          case GOT_BUTTON_DEF:
            if(lineci.startsWith("caption="))
            {
              setCaption(line);
              _currentState = State.GOT_CAPTION;
              okToProceed = true;
            }
            else
            {
              String msg = "[AquaLegacyButtonReader] Parse error: Caption not available for button def '" + _buttonDef + "' on file '" + this.getDataFilename() + "'";
              Logger.getLogger(getClass()).error(msg);
              this.reset();
            }
            break;
          case GOT_CAPTION:
            if(lineci.startsWith("send="))
            {
              setSend(line);
              _currentState = State.GOT_SEND;
              okToProceed = true;
            }
            else{
              String msg = "[AquaLegacyButtonReader] Parse error: Send not available for button def '" + _buttonDef + "' on file '" + this.getDataFilename() + "'";
              Logger.getLogger(getClass()).error(msg);
              this.reset();
            }
            break;
          // The state is moved on from GOT_SEND right after the loop, before the next line
          // arrives, so this case only ensures the loop ends.
          case GOT_SEND:
            okToProceed = true;
            break;
        }
      }
      // The button is emitted on the same line as its send= entry, and every button from this file
      // gets the same fixed group name.
      if(_currentState == State.GOT_SEND)
      {
        ControlButtonData lbd = new ControlButtonData();
        lbd.setButtonGroup(";AQUA-" + "LegacyButtonGroup");
        lbd.setAction(_send);
        lbd.setLabel(_caption);
        lbd.setButtonId(_buttonId);
        this.getButtonData().add(lbd);
        reset();
      }
    }
  }

  private void setButtonDef(String bd)
  {
    _buttonDef = bd.trim();
    if(_buttonDef != null)
    {
      int endPos = _buttonDef.indexOf("]");
      // Seven is the length of "[button". For "[Button12]", endPos is 9 and the id text is "12".
      // Requiring endPos > 7 rejects an empty id, and a non-numeric id leaves _buttonId unchanged.
      if(endPos != -1 && endPos > 7)
      {
        String buttonId = _buttonDef.substring(7, endPos);
        try
        {
          _buttonId = Integer.parseInt(buttonId);
        }
        catch(NumberFormatException e)
        {
          //Failed to extract button id.
        }
      }
    }
  }

  private void setCaption(String c)
  {
    // The original-case line is used, so the caption keeps its case. The prefix length lines up
    // because the line was already trimmed.
    _caption = c.substring("caption=".length());
  }

  private void setSend(String s)
  {
    // Exactly one leading slash is dropped, so send=/abc stores abc. ControlButtonData adds the
    // slash back when it builds the tooltip.
    _send = s.substring("send=".length());
    if(_send.startsWith("/"))
    {
      _send = _send.substring(1);
    }
  }

  private void reset()
  {
    _currentState = State.NO_DATA;
    _buttonDef = null;
    _caption = null;
    _send = null;
  }
}
