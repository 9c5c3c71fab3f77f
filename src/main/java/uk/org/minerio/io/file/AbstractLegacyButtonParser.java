/*
 * Reads a named button file from a directory line by line and hands each line to a subclass, which
 * fills a shared list of ControlButtonData. getLegacyButtons calls readFile, which resolves
 * getFilename() against the directory and then calls preParseFile, processLine for every line and
 * postParseFile, in that order, before the list is returned. A missing file leaves the list as it
 * was. Other read errors are logged, so callers get whatever was parsed before the failure.
 */
package uk.org.minerio.io.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class AbstractLegacyButtonParser
{
  public static final String RELAY_BUTTON = ":RELAY:";
  private ArrayList<ControlButtonData> _buttonData;
  private File _buttonDataFile = null;

  /**
   * The list is created lazily so that processLine in a subclass can add to it. Nothing clears it,
   * so calling getLegacyButtons twice on one instance appends to the same list.
   */
  protected ArrayList<ControlButtonData> getButtonData()
  {
    if(_buttonData == null)
    {
      _buttonData = new ArrayList<ControlButtonData>();
    }
    return _buttonData;
  }

  abstract public String getFilename();

  abstract public void processLine(String line);

  public ArrayList<ControlButtonData> getLegacyButtons(File path)
  {
    this.readFile(path);
    return this.getButtonData();
  }

  protected void preParseFile()
  {
  }

  protected void postParseFile()
  {
  }

  protected void readFile(File path)
  {
    // A null directory skips reading entirely, so getLegacyButtons returns the list unchanged,
    // which is empty on a new parser.
    if(path != null)
    {
      _buttonDataFile = new File(path, this.getFilename());
      if(_buttonDataFile != null)
      {
        BufferedReader input = null;
        try
        {
          String line;
          input = new BufferedReader(new FileReader(_buttonDataFile));
          preParseFile();
          while ((line = input.readLine()) != null)
          {
            processLine(line);
          }
          postParseFile();
        }
        catch(FileNotFoundException ex)
        {
          // A missing button file just means there are no buttons to read.
        }
        catch(IOException ex)
        {
          if(_buttonDataFile != null){
            String path2 = _buttonDataFile.getAbsolutePath();
          }
          Logger.getLogger(getClass()).error("", ex);
        }
        finally
        {
          try
          {
            if(input != null)
            {
              input.close();
            }
          }
          catch(IOException ex)
          {
            if(_buttonDataFile != null){
              String path2 = _buttonDataFile.getAbsolutePath();
            }
            Logger.getLogger(getClass()).error("", ex);
          }
        }
      }
    }
  }

  /**
   * Gives a printable path for log messages. Before readFile has resolved a file it returns a
   * fixed placeholder instead of null.
   */
  protected String getDataFilename()
  {
    String retStr = "NULL Filename";
    if(_buttonDataFile != null)
    {
      retStr = _buttonDataFile.getAbsolutePath();
    }
    return retStr;
  }
}
