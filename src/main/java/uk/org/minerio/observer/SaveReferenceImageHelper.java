/*
 * Saves the reference images shown in a viewer panel as JPEG files in a "ref_images" folder under
 * the image server's directory. performSaveRefImageAction builds the file path from the
 * connection's host and camera, then starts one WriteRefImage thread per image. Each thread
 * creates the folder if it is missing and calls the shared synchronized saveImage, which reports
 * success or failure on the main status bar.
 */
package uk.org.minerio.observer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.ViewerPanel;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.common.JStatusBar;

/**
 * Helper class to save the current reference image being displayed for a connection.
 */
public final class SaveReferenceImageHelper 
{
  private Logger _log;
  
  /**
   * Creates the logger on first use and reuses it afterwards.
   */
  private Logger getLog()
  {
    if(_log == null)
    {
      _log = Logger.getLogger(SaveReferenceImageHelper.class);
    }
    return _log;
  }
  
  /**
   * Method to do the work of saving the current reference image.
   * @param tree The site tree.
   * @param conn The currently selected connection.
   * @param viewerPanel The ViewerPanel that holds the reference image.
   */
  public void performSaveRefImageAction(JSiteTree tree, ViewerConnection conn, ViewerPanel viewerPanel)
  {
    // Does nothing unless all three arguments are non-null.
    if((viewerPanel != null) && (conn != null) && (tree != null))
    {
      String dir = tree.getImageServerFromAddress(conn.getHost()).getDirectory().getAbsolutePath() + System.getProperty("file.separator") + "ref_images";
      int chanNo = conn.getCamera();
      // For camera 3 this gives "ref_cam_3.jpg" inside that server's ref_images folder.
      String ifStr = "ref_cam_" + chanNo + ".jpg";
      File d = new File(dir,ifStr);
      // Every image is written to the same file; saveImage is synchronized on this helper, so the
      // writes run one at a time and the file holds the last one written.
      for(BufferedImage img : viewerPanel.getBackgroundImage())
      {
        WriteRefImage wt = new WriteRefImage(d,img);
        wt.start();
      }
    }
  }
  
  /**
   * Catches any exception from ImageIO, logs it and shows the failure path on the status bar
   * instead of throwing.
   */
  private synchronized void saveImage(BufferedImage img, File file)
  {
    try
    {
      ImageIO.write(img, "jpg", file);
      JStatusBar.getMainSystemStatusBar().setMainMessage("JPEG image saved to: " + file.getAbsolutePath(), 7000);
    }
    catch(Exception ex)
    {
      getLog().error(ex);
      JStatusBar.getMainSystemStatusBar().setMainMessage("FAILED TO WRITE JPEG IMAGE TO: " + file.getAbsolutePath() + " -- see Activity log for more details", 7000);
    }
  }
  
  private final class WriteRefImage extends Thread
  {
    private final File file;
    private final BufferedImage img;
    
    WriteRefImage(File iFile, BufferedImage i)
    {
      file = iFile;
      img = i;
    }
    
    public void run()
    {
      writeImage();
    }

    // Creates the directory if it does not exist yet.
    private boolean checkDir(File d)
    {
      boolean ret = true;
      // Returns false only when mkdirs throws a SecurityException; in every other case it returns
      // true.
      if(!d.exists())
      {
        try
        {
          d.mkdirs();
        }
        catch(SecurityException ex)
        {
          getLog().debug("Reference image directory create - " + ex.getMessage());
          ret = false;
        }
      }
      else if (d.isDirectory())
      {
        ret = true;
      }
      return ret;
    }
    
    private void writeImage()
    {
      if(checkDir(file.getParentFile()))
      {
        saveImage(img, file);
      }
      else
      {
        String msg = "FAILED TO WRITE JPEG IMAGE TO: " + file.getAbsolutePath();
        getLog().error(msg);
        JStatusBar.getMainSystemStatusBar().setMainMessage(msg + " -- see Activity log for more details", 7000);
      }
    }
  }
}
