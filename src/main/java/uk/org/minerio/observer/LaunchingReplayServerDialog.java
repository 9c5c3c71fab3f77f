/*
 * Shows a replay server thread's progress in a dialog, starting the server and a consumer thread
 * the first time the dialog is shown. The consumer blocks on the server's message queue and sorts
 * each line. Import successes update a label with a running count. WARN lines are appended to the
 * text area and counted. The completion line either hides the dialog or, if warnings were seen,
 * turns Cancel into Close. While the button reads Cancel, a click stops and joins the server
 * before the dialog is hidden from a SwingWorker.
 */
package uk.org.minerio.observer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.concurrent.LinkedBlockingDeque;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

import uk.org.minerio.i18n.Common;
import uk.org.minerio.replayserver.ReplayServerThread;
import uk.org.minerio.swing.CloseableDialog;

class LaunchingReplayServerDialog extends CloseableDialog {

    /**
     * Loaded once at class load in the user's locale, so the labels below do not follow later
     * locale changes.
     */
    private final static ResourceBundle resources = ResourceBundle.getBundle(LaunchingReplayServerDialog.class.getName(), StaticObserverProperties.getUserLocale());
    private static final String DIALOG_TITLE = resources.getString("DialogTitle");
    private static final String CANCEL = resources.getString("Cancel");
    private static final String CLOSE = resources.getString("Close");
    private static final String PROGRESS_MESSAGES = resources.getString("ProgressMessages");

    /**
     * Taken from the server thread at construction: the server produces messages and the Consumer
     * takes them.
     */
    private final LinkedBlockingDeque<String> replayServerMessageQueue;
    private final ReplayServerThread _replayServerThread;
    private JTextArea _jTextArea;
    private JLabel _successMessages;
    private JButton _doneButton;
    /**
     * Both counters are only incremented by the Consumer thread, through the inc methods.
     */
    private int _successfulImports;
    private int _warnsIssued;

    public LaunchingReplayServerDialog(final JFrame owner, final ReplayServerThread replayServerThread) {
        super(owner, false);
        _replayServerThread = replayServerThread;
        this.replayServerMessageQueue = replayServerThread.replayServerMessageQueue;
        initialise();
    }
    
    /**
     * Started together with the server on the first show only.
     */
    Consumer appender= new Consumer();
    
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // A Thread can be started only from NEW, so later calls with true interrupt the
            // consumer instead, which ends its take loop; calls with false leave both threads
            // alone.
            if (_replayServerThread.getState().equals(Thread.State.NEW)) {
                appender.start();
                _replayServerThread.start();
            } else {
                appender.interrupt();
            }
        }
        super.setVisible(visible);
    }
    
    private void initialise() {
        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        
        setTitle(DIALOG_TITLE);
        _jTextArea = new JTextArea(18, 60);
        _jTextArea.setEditable(false);
        final JPanel center = new JPanel(new BorderLayout());
        final JScrollPane jScrollPane = new JScrollPane(_jTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        center.setBorder(BorderFactory.createTitledBorder(PROGRESS_MESSAGES));        
        // The handler compares this text with CANCEL to decide whether the server must still be
        // stopped.
        _doneButton = new JButton(CANCEL);
        _doneButton.addActionListener(new DoneButtonHandler());
        final JPanel south = new JPanel(new FlowLayout(FlowLayout.CENTER));
        south.add(_doneButton);
        final JPanel north = new JPanel(new BorderLayout());
        // Replaced by each success line the consumer sees.
        _successMessages = new JLabel(Common.IMPORTING_VIDEO);
        north.add(_successMessages, BorderLayout.SOUTH);
        getContentPane().setLayout(new BorderLayout());
        center.add(jScrollPane, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        center.add(north, BorderLayout.NORTH);
        getContentPane().add(center, BorderLayout.CENTER);
        // Minimum and preferred sizes are set before pack so that pack yields 720x360, which the
        // next step centres.
        setMinimumSize(new Dimension(720, 360));
        setPreferredSize(new Dimension(720, 360));
        pack();
        // For example, on a 1920x1080 screen a 720x360 dialog is placed at (600, 360).
        setLocation((screenSize.width - getSize().width) / 2, (screenSize.height - getSize().height) / 2);
    }
    
    private class DoneButtonHandler implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent ev) {
            // Still reading Cancel means completion was not seen. The server is stopped and
            // joined, which blocks the event thread until the server thread ends.
            if (getDoneButton().getText().equals(CANCEL)) {
                getReplayServerThread().stopServer();
                try {
                    getReplayServerThread().join();
                } catch (InterruptedException ex) {
                    // An interrupted join is only logged, and the dialog is still hidden below.
                    Logger.getLogger(getClass()).error("", ex);
                }
            } 
            final SwingWorker worker = new SwingWorker() {
                @Override
                public Object doInBackground() {                    
                    // Passing false goes through the override above without touching either
                    // thread.
                    setVisible(false);
                    return null;
                }
            };
            worker.execute();
        }
    }
    
    private class Consumer extends Thread {

        @Override
        public void run() {
            try {
                while (true) {
                    // Blocks while the queue is empty; an interrupt here is the only way out of
                    // the loop.
                    final String message = replayServerMessageQueue.take();
                    handleLine(message);
                }
            } catch (InterruptedException ex) {
                // interruption ends the consumer
            }
        }

        private void handleLine(String line) {
            // The count is raised first, so the suffix appears from the second success on. For
            // example, the third appends "  [" plus XX_SUCCESSFUL_IMPORTS formatted with 3 plus
            // "]". The substring then drops any text before the marker but keeps the suffix.
            if (line.contains(Common.SUCCESSFULLY_IMPORTED_VIDEO_PARTITION_FILE)) {
                incSuccessfulImports();
                if (getSuccessfulImports() > 1) {
                    line += "  [" + String.format(Common.XX_SUCCESSFUL_IMPORTS, getSuccessfulImports()) + ']';
                }
                line = line.substring(line.indexOf(Common.SUCCESSFULLY_IMPORTED_VIDEO_PARTITION_FILE));
                getSuccessMessages().setText(line);
            } else if (line.contains("Video import completed successfully")) {
                if (getWarnsIssued() == 0) {
                    setVisible(false);
                } else {
                    getDoneButton().setText(CLOSE);
                }
            } else if (line.startsWith("WARN")) {
                incWarnsIssued();
                getJTextArea().append(line);
                getJTextArea().append("\n");
            }
        }
    }

    public ReplayServerThread getReplayServerThread() {
        return _replayServerThread;
    }

    public JTextArea getJTextArea() {
        return _jTextArea;
    }

    public JLabel getSuccessMessages() {
        return _successMessages;
    }

    public JButton getDoneButton() {
        return _doneButton;
    }

    public void incSuccessfulImports() {
        _successfulImports++;
    }

    public int getSuccessfulImports() {
        return _successfulImports;
    }

    public void incWarnsIssued() {
        _warnsIssued++;
    }

    public int getWarnsIssued() {
        return _warnsIssued;
    }
}
