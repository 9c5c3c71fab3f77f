/*
 * Shows comments carried with incoming data on the main status bar as "[site] text", and clears
 * them when the comments stop or any connection event arrives. existingComments holds the last
 * text put on the bar, prefix included, and is null when none is shown.
 */
package uk.org.minerio.swing;

import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.event.ConnectionEvent;
import uk.org.minerio.event.ConnectionListener;
import uk.org.minerio.swing.common.JStatusBar;

public class EmbeddedDataCommentAdapter implements CommentListener, ConnectionListener {

  private static final String OPEN_BRACKET = "[";
  private static final String CLOSE_BRACKET = "] ";

  private String existingComments = null;
  
  @Override
  public void processCommentEvent(CommentEvent comment) {
    if (comment != null) {
      // Null, empty and whitespace-only comments all count as no comment.
      String newComments = comment.getComments() != null ? comment.getComments().trim() : null;
      if (newComments != null && newComments.length() == 0) {
        newComments = null;
      }

      String siteId = comment.getSiteId();

      // A missing comment clears the bar only if something is shown. A new comment is shown when
      // nothing is shown, or when it differs from the stored text.
      if (newComments == null && existingComments != null) {
        showOnStatusBar(null, siteId);
      } else if (newComments != null) {
        if (existingComments == null) {
          showOnStatusBar(newComments, siteId);
        } else if (!newComments.equals(existingComments)) {
          showOnStatusBar(newComments, siteId);
        }
      }

    }
  }

  @Override
  public void processConnectionEvent(ConnectionEvent e) {
    showOnStatusBar(null, null);
  }

  private void showOnStatusBar(String message, String siteId) {
    if (message != null) {
      StringBuilder newCommentsB = new StringBuilder();
      newCommentsB.append(OPEN_BRACKET);
      newCommentsB.append(siteId);
      newCommentsB.append(CLOSE_BRACKET);
      newCommentsB.append(message);

      existingComments = newCommentsB.toString();
      JStatusBar.getMainSystemStatusBar().setMainMessage(existingComments);
    } else if (existingComments != null) {
      // Passes the last text and 2000 to setMainMessageAndClear, then forgets that text, so later
      // clears do nothing.
      JStatusBar.getMainSystemStatusBar().setMainMessageAndClear(existingComments, 2000);
      existingComments = null;
    }
  }
}
