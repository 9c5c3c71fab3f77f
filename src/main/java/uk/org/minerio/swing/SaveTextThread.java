/*
 * Writes the viewer's comment text and then its user text to a UTF-8 file on its own thread, one
 * output line per input line. Each user line is prefixed with the viewer's user-text label.
 * Failures are logged rather than thrown, and the writer is closed whenever it was opened.
 */
package uk.org.minerio.swing;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

final class SaveTextThread extends Thread{
	
	private final File f;
	private final JViewer jViewer;
	
	SaveTextThread(final JViewer jViewer, final File f){
		this.jViewer = jViewer;
		this.f = f;
	}
	
  public void run() {
  	writeTextFile();
  }
  
  private void writeTextFile(){
    BufferedWriter os = null;
    try {
      os = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
      String[] lines = jViewer.getCommentText() != null ? jViewer.getCommentText().split("\n") : null;
      if (lines != null) {
        for (String line : lines) {
          os.write(line);
          os.newLine();
        }
      }
      lines = jViewer.getUserText() != null ? jViewer.getUserText().split("\n") : null;
      // An empty user text splits into one empty string, so it still writes one line holding only
      // the label.
      if ((lines != null) && (lines.length > 0)) {
        StringBuilder sb = new StringBuilder(JViewer.USER_IMAGE_TEXT_ID_LABEL);
        for (String s : lines) {
          sb.append(s);
          os.write(sb.toString());
          os.newLine();
          // Truncating back to the label's length reuses the builder, so every written line is the
          // label plus exactly one input line.
          sb.delete(JViewer.USER_IMAGE_TEXT_ID_LABEL.length(), sb.length());
        }
      }
    } 
    catch (FileNotFoundException ex) {
      Logger.getLogger(getClass()).error("", ex);
    } 
    catch (UnsupportedEncodingException e) {
      Logger.getLogger(getClass()).error("", e);
    } 
    catch (IOException e) {
      Logger.getLogger(getClass()).error("", e);
    } 
    finally {
      if (os != null) {
        try {
          os.close();
        } 
        catch (IOException e) {
          Logger.getLogger(getClass()).error("", e);
        }
      }
    }
  }
}
