/*
 * Shows radar text from comment events as a caption under the video of each viewer panel whose
 * connection matches the comment's host and camera number. apply builds a strip and registers its
 * listener on the viewer, and each radar string is applied on the Swing event thread.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;

import javax.swing.SwingUtilities;

import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;

public class RadarStrip {

  public final JViewer viewer;

  /**
   * This field is static, so the size from the latest constructor call applies to every strip. A
   * value of -1 means plain text without the HTML font wrapper.
   */
  public static int fontSize = -1;

  public RadarStrip(final JViewer viewer, final int fontSize) {
    this(viewer);
    RadarStrip.fontSize = fontSize;
  }

  public RadarStrip(final JViewer viewer) {
    this.viewer = viewer;
  }

  public final CommentListener listener = new CommentListener() {
    public void processCommentEvent(final CommentEvent comment) {
      for (final String radar : comment.getRadar()) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // Panel and connection positions are 1-based, hence index + 1.
            for (int index = 0; index < viewer.getNumberOfViewerPanels(); index++) {
              JViewerPanel panel = viewer.getViewerPanelAtPosition(index + 1);
              for (final ViewerConnection connection : viewer.getConnectionAtPosition(index + 1)) {
                if (comment.getHost().equals(connection.getHost()) && String.valueOf(connection.getCamera()).equals(comment.getNumber())) {
                  String radarString = radar;
                  if (fontSize != -1) {
                    radarString = "<html><font size=\"" + fontSize + "\">" + radar + "</font></html>";
                  }
                  panel.subtext.setText(radarString);
                  // The caption label is attached to the video card only on first use; later
                  // events just replace its text.
                  if (panel.subtext.getParent() == null) {
                    panel.getVideoCard().add(panel.subtext, BorderLayout.SOUTH);
                    panel.revalidate();
                  }
                }
              }
            }
          }
        });
      }
    }
  };

  public static void apply(final JViewer viewer) {
    apply(viewer, -1);
  }

  public static void apply(final JViewer viewer, final int radarAndGPSFontSize) {
    final RadarStrip strip = new RadarStrip(viewer, radarAndGPSFontSize);
    viewer.addCommentListener(strip.listener);
  }
}
