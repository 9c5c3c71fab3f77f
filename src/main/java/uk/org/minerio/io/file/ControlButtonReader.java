package uk.org.minerio.io.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ControlButtonReader
{
  /**
   * Runs the Aqua parser and then the MineRio client parser on the same directory. Each result is
   * sorted by id separately and appended, so Aqua buttons always come first. Gives an empty list
   * when neither file yields buttons.
   */
  public static ArrayList<ControlButtonData> getSiteButtons(File path)
  {
    int maxParsers = 2;
    ArrayList<ControlButtonData> buttons = new ArrayList<ControlButtonData>();
    for(int count = 0; count < maxParsers; count++)
    {
      ArrayList<ControlButtonData> btns = null;
      switch(count)
      {
        case 0:
          AquaLegacyButtonReader albp = new AquaLegacyButtonReader();
          btns = albp.getLegacyButtons(path);
          break;
        case 1:
          MineRioClientLegacyButtonReader nclbr = new MineRioClientLegacyButtonReader();
          btns = nclbr.getLegacyButtons(path);
          break;
      }
      if(btns != null && btns.size() > 0)
      {
        // This instance is used only as the comparator.
        ControlButtonData lbd = new ControlButtonData();
        Collections.sort(btns, lbd);
        buttons.addAll(btns);
      }
    }
    return buttons;
  }
}
