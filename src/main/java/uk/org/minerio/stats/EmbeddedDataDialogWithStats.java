/*
 * Builds a dialog whose panel nests two vertical split panes: the embedded-data text area at the
 * top, and below it a JTree over the shared ConnectionStatisticTreeModel above the
 * comment-statistics text area. While it is visible, it listens for the viewer control's comment
 * events, counting each one with its arrival time and showing the comment text when it belongs to
 * the active camera. A one-second Swing timer, started by setVisible(true) and stopped by
 * setVisible(false), takes and resets the count for the past period, redraws the statistics and
 * shows the count as fps in the status bar. The counters are shared between the delivering thread
 * and the event thread under the dialog's monitor.
 */
package uk.org.minerio.stats;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.Timer;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.MineRioControl;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.MineRioDialog;
import uk.org.minerio.util.MineRioLog;

/**
 * The embedded data dialog with statistics (command-line flag -s): at the top the embedded data
 * of the active camera's frames, below it the received-frame statistics per connection
 * (ConnectionStatisticTreeModel), and at the bottom the comment count and the time between
 * comments. The two dividers are the top and bottom split locations, kept in the options.
 */
public final class EmbeddedDataDialogWithStats extends MineRioDialog implements CommentListener, MineRioControl {

    private static final String TITLE = "Embedded Data and Statistics";

    private final JTextArea embeddedData = new JTextArea();
    private final JTextArea commentStats = new JTextArea();
    private final JSplitPane topSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    private final JSplitPane bottomSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    private final Timer timer;
    private JPanel contentPane;
    private ControlSet controlSet;

    private long comments;
    private long lastCommentTime;
    /**
     * Starts at Long.MAX_VALUE so the first interval replaces it; it is shown only once there are
     * two comments, so this starting value is never printed.
     */
    private long minInterval = Long.MAX_VALUE;
    private long maxInterval;
    private long sumInterval;
    private int framesThisSecond;

    public EmbeddedDataDialogWithStats(JFrame frame, int x, int y, int width, int height, ControlSet controlSet) {
        this.controlSet = controlSet;
        embeddedData.setBackground(Color.darkGray);
        embeddedData.setForeground(Color.lightGray);
        embeddedData.setBorder(BorderFactory.createBevelBorder(1));
        embeddedData.setEditable(false);
        commentStats.setEditable(false);
        topSplit.setTopComponent(new JScrollPane(embeddedData));
        topSplit.setBottomComponent(bottomSplit);
        // The tree uses the shared model, so it also shows frames counted before the dialog
        // opened.
        bottomSplit.setTopComponent(new JScrollPane(new JTree(ConnectionStatisticTreeModel.getConnectionStatisticTreeModel())));
        bottomSplit.setBottomComponent(new JScrollPane(commentStats));
        // A Swing timer fires on the event thread, so updateStatistics can set the text areas
        // directly.
        timer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateStatistics();
            }
        });
        // A failure here is logged, and the dialog is still constructed.
        try {
            setParent(frame);
            setBounds(new Rectangle(x, y, width, height));
        } catch (Exception ex) {
            MineRioLog.logError(EmbeddedDataDialogWithStats.class, "Unable to instantiate EmbeddedDataDialogWithStats class", ex);
        }
    }

    @Override
    public JPanel getPanel() {
        // Built once, on the first call; later calls return the same panel.
        if (contentPane == null) {
            contentPane = new JPanel(new BorderLayout());
            contentPane.add(topSplit, BorderLayout.CENTER);
            setTitle(TITLE);
        }
        return contentPane;
    }

    @Override
    public void setControlSet(ControlSet controlSet) {
        this.controlSet = controlSet;
    }

    @Override
    public ControlSet getControlSet() {
        return controlSet;
    }

    public int getTopSplitLocation() {
        return topSplit.getDividerLocation();
    }

    public void setTopSplitLocation(int location) {
        topSplit.setDividerLocation(location);
    }

    public int getBottomSplitLocation() {
        return bottomSplit.getDividerLocation();
    }

    public void setBottomSplitLocation(int location) {
        bottomSplit.setDividerLocation(location);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // The listener is registered only while the dialog is visible, so a hidden dialog counts
        // nothing.
        if (controlSet != null && controlSet.getViewerControl() != null) {
            if (visible) {
                controlSet.getViewerControl().addCommentListener(this);
            } else {
                controlSet.getViewerControl().removeCommentListener(this);
            }
        }
        if (visible) {
            timer.restart();
        } else {
            timer.stop();
        }
    }

    @Override
    public void processCommentEvent(final CommentEvent ev) {
        // Every comment is counted, not only the active camera's, and on the delivering thread, so
        // arrival times are not delayed by the event queue.
        recordComment(System.currentTimeMillis());
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JViewer vc = controlSet.getViewerControl();
                // Only the active camera's comments are shown, as in EmbeddedDataDialog.
                if (vc.getActivePosition() > 0
                        && ev.getHost().equals(vc.getHost().orSome((Host) null))
                        && Integer.parseInt(ev.getNumber()) == vc.getCamera()) {
                    embeddedData.setText(ev.getComment().trim());
                    if (isVisible()) {
                        getDialog().setTitle(ev.getName() + " - " + TITLE);
                    }
                }
            }
        });
    }

    synchronized void recordComment(long now) {
        // The first comment has no previous time, so intervals start with the second: comments at
        // 1000, 1300 and 1800 ms give intervals 300 and 500, so min 300, max 500 and sum 800.
        if (comments > 0) {
            long interval = now - lastCommentTime;
            minInterval = Math.min(minInterval, interval);
            maxInterval = Math.max(maxInterval, interval);
            sumInterval += interval;
        }
        comments++;
        framesThisSecond++;
        lastCommentTime = now;
    }

    synchronized String statisticsText() {
        StringBuilder sb = new StringBuilder();
        sb.append("Comments received: ").append(comments).append('\n');
        // There are comments − 1 intervals, so the average needs at least two comments to avoid
        // dividing by zero; integer division truncates: 800 / 2 = 400.
        if (comments > 1) {
            sb.append("Time between comments (ms): min ").append(minInterval)
                    .append(", average ").append(sumInterval / (comments - 1))
                    .append(", max ").append(maxInterval).append('\n');
        }
        return sb.toString();
    }

    private void updateStatistics() {
        int fps;
        // The count is taken and reset under the lock, so comments arriving during the redraw go
        // into the next period.
        synchronized (this) {
            fps = framesThisSecond;
            framesThisSecond = 0;
        }
        commentStats.setText(statisticsText());
        getStatusBar().setMainMessage(fps + " fps");
    }
}
