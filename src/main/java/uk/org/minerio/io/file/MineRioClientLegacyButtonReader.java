package uk.org.minerio.io.file;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads a 'relaytext.ini' file and populates the button data with entries
 * derived from that file.
 *
 * The file is split into [text], [url] and [enabled] sections. The [text]
 * section holds an optional "header=" line and "labelN=" lines, the [url]
 * section holds "urlN=" lines and the [enabled] section holds "bN=" lines
 * with a true/false value.
 */
class MineRioClientLegacyButtonReader extends AbstractLegacyButtonParser
{
	// =========================================================================
	// Constants

	/** The name of the relay text file */
	private static final String FILENAME = "Relaytext.ini";

	// =========================================================================
	// Private variables
	private String _buttonDef = null;
	private HashMap<Integer,String> _labelMap = null;
	private HashMap<Integer,String> _urlMap = null;
	private HashMap<Integer,Boolean> _enabledMap = null;

	private int key = -1;
	private String value = null;

	// =========================================================================
	// State machine enum

	private enum State
	{
        NO_DATA, TEXT_BLOCK, URL_BLOCK, ENABLED_BLOCK
	}

	private State _currentState = State.NO_DATA;

    /**
     * @return constant filename for Relaytext.ini files
     */
    @Override
    public String getFilename()
    {
        return FILENAME;
    }

	// =========================================================================
    // State accessor methods

	/**
	 * Get the current state - these are based on the section we are reading
	 * eg [text] etc
	 */
    private State getState()
    {
		return _currentState;
	}

	/**
	 * Set the state of the state machine i.e. inside the [text] block
	 */
    public void setState(State cs)
    {
		_currentState = cs;
	}

	// =========================================================================
    // ButtonGroup accessor methods

	private void setButtonDef(String bd)
    {
		// The 7 characters removed are those of "header=". The prefix is checked
		// case-insensitively by the caller before this is called.
		_buttonDef = bd.substring(7); // assume its in the format: "header=mydef"
	}

	private String getButtonDef()
    {
		String retStr = _buttonDef;

		if ((retStr == null) || retStr.trim().length() == 0 )
        {
			retStr = "MineRioClientLegacyButton";
		}
		return retStr;
	}

	// =========================================================================
    // Common parsing Helper Methods

	/**
	 * Process a single line
	 */
    @Override
    public void processLine(String line)
    {
		line = line.trim();

		// case insensitive comparisons
		String lineci = line.toLowerCase(Locale.ENGLISH);

		// Unknown section names leave the state unchanged, so their lines are parsed as part of
		// the previous section.
		if (line.startsWith("["))		 // state machine transition
		{
			if (lineci.equals("[text]"))
			{
				_currentState = State.TEXT_BLOCK;
			}
			else if (lineci.equals("[url]"))
			{
				_currentState = State.URL_BLOCK;
			}
			else if (lineci.equals("[enabled]"))
			{
				_currentState = State.ENABLED_BLOCK;
			}
		}
		else 	// non-state change row, process the row by current state
		{
			// Blank lines are skipped in every state.
			if ((lineci == null) || (lineci.length() <= 0))
			{
				// nothing to do
				return;
			}

			switch (_currentState)
			{
                case TEXT_BLOCK:
                {
                    // zero or one header line, else a button label line

                    if (lineci.startsWith("header="))
                    {
                        setButtonDef(line);
                    }
                    else if (lineci.startsWith("label"))
                    {
                        addLabel(line);
                    }
                    else
                    {
                        String msg = new StringBuilder()
                            .append("[MineRioClientLegacyButtonReader] Parse error: Expected header/label line, got Line '")
                            .append(line)
                            .append("'")
                            .append(" in file '")
                            .append(getDataFilename())
                            .append("'")
                            .toString();
                        Logger.getLogger(this.getClass()).error(msg);
                    }

                    break;
                }

                case URL_BLOCK:
                {
                    // button url command

                    if (lineci.startsWith("url"))
                    {
                        addUrl(line);
                    }
                    else
                    {
                        String msg = new StringBuilder()
                            .append("[MineRioClientLegacyButtonReader] Parse error: Expected url line, got Line '")
                            .append(line)
                            .append("'")
                            .append(" in file '")
                            .append(getDataFilename())
                            .append("'")
                            .toString();
                        Logger.getLogger(this.getClass()).error(msg);
                    }

                    break;
                }

                case ENABLED_BLOCK:
                {
                    // button enabled flag

                    if (lineci.startsWith("b"))
                    {
                        addEnabled(line);
                    }
                    else
                    {
                        String msg = new StringBuilder()
                            .append("[MineRioClientLegacyButtonReader] Parse error: Expected enabled line, got Line '")
                            .append(line)
                            .append("'")
                            .append(" in file '")
                            .append(getDataFilename())
                            .append("'")
                            .toString();
                        Logger.getLogger(this.getClass()).error(msg);
                    }

                    break;
                }

                case NO_DATA:
                default:
                {
                    break;
                }
            }
		}
	}

	// =========================================================================
    // Data map accessor methods

	private HashMap<Integer,Boolean> getEnabledMap()
    {
		if (_enabledMap == null)
        {
			_enabledMap = new HashMap<>();
		}
		return _enabledMap;
	}

	private HashMap<Integer,String> getLabelMap()
    {
		if (_labelMap == null)
        {
			_labelMap = new HashMap<>();
		}
		return _labelMap;
	}

	private HashMap<Integer,String> getUrlMap()
    {
		if (_urlMap == null)
        {
			_urlMap = new HashMap<>();
		}
		return _urlMap;
	}

	// =========================================================================
    // Instance methods

	/**
	 *  Split a line to get the key and value
	 */
    private boolean splitLine(String line, String tag)
    {
        if (line != null)
        {
            // case insensitive comparisons
            String lineci = line.toLowerCase(Locale.ENGLISH);
            String tagci = tag.toLowerCase(Locale.ENGLISH);

            if (lineci.startsWith(tagci))
            {
                int equalLoc = line.indexOf("=");

                if (equalLoc != -1)
                {
                    // The key is the text between the tag and '=', for example "label12=Door"
                    // gives key 12 and value "Door". The original casing is kept for the value.
                    String keyStr = line.substring(tag.length(), equalLoc);

                    try
                    {
                        key = Integer.parseInt(keyStr);
                        value = line.substring(equalLoc + 1);
                    }
                    catch (NumberFormatException e)
                    {
                        Logger.getLogger(this.getClass()).error("",e);
                        key = -1;
                    }
                }
            }
        }

		// The result is always false. Callers read the outcome from the key and value fields
		// instead.
		boolean retBool = false;

		return retBool;
	}

	/**
	 * Add the label
	 */
    private void addLabel(String l)
    {
		// Reset key so that a failed split from an earlier line cannot store a stale entry.
		key = -1;
		value = null;
		splitLine(l, "label");

		if (key != -1)
        {
			getLabelMap().put(key, value);
		}
	}

	/**
	 * Add the url
	 */
    private void addUrl(String u)
    {
		key = -1;
		value = null;
		splitLine(u, "url");

		if (key != -1 && value != null && value.length()>0)
        {
			getUrlMap().put(key, value);
		}
	}

	/**
	 * Add the state
	 */
    private void addEnabled(String e)
    {
        key = -1;
        // Defaults to "false". Boolean.valueOf treats anything other than a case-insensitive
        // "true" as false.
        value = "false";
        splitLine(e, "b");

        if (key != -1 && value != null && value.length() > 0)
        {
            getEnabledMap().put(key, Boolean.valueOf(value));
        }
	}

	// =========================================================================
    // Post processing methods

    /**
     * To make this uniform: we take all the ENABLED entries and make control
     * buttons for them, using a relay action where no url is given.
     */
    @Override
    protected void postParseFile()
    {
        // Only buttons present in [enabled] and set true are produced. Labels or urls without an
        // enabled entry are ignored.
        getButtonData().clear();

        for (Map.Entry<Integer,Boolean> e : getEnabledMap().entrySet())
        {
            if ((e.getKey() != null) && e.getValue())
            {
                boolean enabled = e.getValue();
                String label = getLabelMap().get(e.getKey());
                String url = getUrlMap().get(e.getKey());

                if ((url != null) && (url.trim().length() > 0))
                {
                    // url is OK
                    if (((label == null) || ((label != null) && label.trim().length() == 0)))
                    {
                        label = "Button " + e.getKey();
                    }
                }
                else // create url
                {
                    if (((label == null) || ((label != null) && label.trim().length() == 0)))
                    {
                        label = "Relay " + e.getKey();
                    }

                    // With no url, the button's action becomes a relay command on the same number,
                    // for example ":RELAY:3".
                    url = ":RELAY:" + e.getKey();
                }

                if (enabled)
                {
                    ControlButtonData lbd = new ControlButtonData();
                    lbd.setButtonGroup(getButtonDef());
                    lbd.setAction(url);
                    lbd.setLabel(label);
                    lbd.setEnabled(enabled);
                    lbd.setButtonId(e.getKey());
                    getButtonData().add(lbd);
                }
            }
        }
    }
}
