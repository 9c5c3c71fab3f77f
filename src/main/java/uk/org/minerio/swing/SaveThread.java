/*
 * Saves an image as a JPEG file on its own thread and reports success or failure on the main
 * status bar for seven seconds. Failures are also logged.
 */
package uk.org.minerio.swing;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

import uk.org.minerio.swing.common.JStatusBar;

final class SaveThread extends Thread
{
   File _file;
  BufferedImage _img;
   SaveThread(BufferedImage i, File f) {_img = i; _file=f;}

  public void run()
  {
    try {
      FileOutputStream os = new FileOutputStream(_file);
      try {
        ImageIO.write(_img, "jpg", os);
        JStatusBar.getMainSystemStatusBar().setMainMessage(JViewer.JPEG_IMAGE_SAVED + _file.getAbsolutePath(), 7000);
      } 
      finally {
        // Closing in finally releases the file even when encoding fails. A failing close is
        // reported by the outer catch, just like a failed write.
        os.close();
      }
    } 
    catch (IOException ex) {
      Logger.getLogger(getClass()).error("", ex);
      JStatusBar.getMainSystemStatusBar().setMainMessage(JViewer.FAILED_TO_WRITE_JPEG + ' ' + _file.getAbsolutePath() + ' ' + JViewer.SEE_ACTIVITY_LOG, 7000);
    }
  }
}
