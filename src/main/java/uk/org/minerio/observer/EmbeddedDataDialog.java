/*
 * Displays, for the viewer's active camera, either the trimmed full comment or only its
 * text-in-image lines, and reports in the status bar how many comment events arrive per second.
 * Comment events reach processCommentEvent once setVisible(true) registers the dialog with the
 * control set's viewer. Each event updates the text area on the event dispatch thread and bumps a
 * counter that a once-a-second timer averages and resets. getPanel must run before setVisible
 * because it creates the timer, and a change of active position to zero clears the display.
 */
package uk.org.minerio.observer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.MineRioControl;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.MineRioDialog;
import uk.org.minerio.util.MineRioLog;
import uk.org.minerio.watch.ChangeAction;

public final class EmbeddedDataDialog extends MineRioDialog implements CommentListener,
        MineRioControl, ChangeAction<Integer> {

    private static final ResourceBundle resources = ResourceBundle.getBundle(EmbeddedDataDialog.class
                    .getName(), StaticObserverProperties.getUserLocale());

    private static final String EMBEDDED_DIALOG_TITLE = resources.getString("EmbeddedDialogTitle");
    private static final String TEXT_DIALOG_TITLE = resources.getString("TextOnlyDialogTitle");
    private static final String NEWLINE = "\n";

    private JTextArea _embeddedData;

    /**
     * Number of comment events received since the last timer tick; the frames-per-second handler
     * reads it and resets it to zero.
     */
    private int _frames;

    private Timer _timer;

    // The ViewerControl associated with this dialog.
    // This is done so we can get the connection parameters
    private ControlSet _controlSet;

    /**
     * When true, only the text-in-image lines of each comment are shown; otherwise the trimmed
     * full comment is shown. The flag also picks the dialog title.
     */
    private boolean _textInImageOnly;

    JPanel contentPane;

    /**
     * Failures while setting the parent or bounds are logged rather than thrown, so the dialog is
     * still created.
     */
    public EmbeddedDataDialog(final JFrame frame, int x, int y, int width,
                              int height) {
        try {
            setParent(frame);

            setBounds(new Rectangle(x, y, width, height));
        } catch (Exception ex) {
            MineRioLog.logError(EmbeddedDataDialog.class,"Unable to instantiate EmbeddedDataDialog class",ex);
        }
    }

    /**
     * Moves the position-change registration from the previous control set to the new one, so the
     * old set stops notifying this dialog. Either value may be null.
     */
    @Override
    public void setControlSet(ControlSet controlSet) {
        ControlSet oldCS = _controlSet;
        _controlSet = controlSet;

        if (oldCS != null)
            oldCS.activePosition().removeAction(this);
        if (controlSet != null)
            controlSet.activePosition().addAction(this);
    }

    /**
     * Ignores the values passed in and reads the active position from the viewer; at zero the text
     * is cleared and the title reset to the plain mode title.
     */
    @Override
    public void changed(Integer oldValue, Integer newValue) {
        int activePosition = _controlSet.getViewerControl()
                .getActivePosition();
        if (activePosition == 0) {
            if (isVisible()) {
                getDialog().setTitle((_textInImageOnly) ? TEXT_DIALOG_TITLE
                        : EMBEDDED_DIALOG_TITLE);
            }
            getEmbeddedData().setText("");
        }
    }

    @Override
    public ControlSet getControlSet() {
        return _controlSet;
    }

    @Override
    public void processCommentEvent(final CommentEvent ev) {
        // The update runs on the event dispatch thread, and waitFor blocks the caller until it
        // finishes, so incFrames runs after the display has changed.
        new EDT.Task<Void>() {
            @Override
            protected Void runOnEdt() {

                // Only events whose host matches the viewer's host and whose number parses to the
                // viewer's camera are shown, and only while a position is active. A non-numeric
                // number makes parseInt throw once the earlier checks pass.
                JViewer vc = _controlSet.getViewerControl();

                // The comment could be for a different source (in the case
                // of two or more different viewer panels open at once)
                if (vc.getActivePosition() > 0
                        && ev.getHost().equals(
                        vc.getHost().orSome((Host)null))
                        && Integer.parseInt(ev.getNumber()) == vc.getCamera()) {
                    if (_textInImageOnly) {
                        String[] tii = ev.getTextInImage();
                        StringBuilder sb = new StringBuilder();
                        // A null text-in-image array shows as empty text; otherwise each line is
                        // followed by a newline.
                        if (tii != null) {
                            for (String s : tii) {
                                sb.append(s);
                                sb.append(NEWLINE);
                            }
                        }
                        getEmbeddedData().setText(sb.toString());
                        if (isVisible()) {
                            getDialog().setTitle(
                                    ev.getName() + " - "
                                            + TEXT_DIALOG_TITLE);
                        }
                    } else {
                        getEmbeddedData().setText(ev.getComment().trim());
                        if (isVisible()) {
                            getDialog().setTitle(
                                    ev.getName() + " - "
                                            + EMBEDDED_DIALOG_TITLE);
                        }
                    }
                }

                return null;
            }
        }.waitFor();

        // Counted for every comment event, including ones filtered out above.
        incFrames();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        if (_controlSet != null) {
            JViewer vc = _controlSet.getViewerControl();
            if (vc != null) {
                if (visible) {
                    // register with the associated viewer control
                    vc.addCommentListener(this);
                } else {
                    // deregister
                    vc.removeCommentListener(this);
                }
            }
        }

        // _timer is assigned only in getPanel, so that must have run by now. Stopping a running
        // timer first makes it start afresh.
        if (visible) {
            if (_timer.isRunning())
                _timer.stop();

            _timer.start();
        } else {
            // Stop the timer
            _timer.stop();
        }
    }

    @Override
    public JPanel getPanel() {

        if (contentPane == null) {
            contentPane = new JPanel(new BorderLayout());
            contentPane.add(new JScrollPane(getEmbeddedData()),
                    BorderLayout.CENTER);
            // Add a Timer to update our status bar
            _timer = new Timer(1000, new EmbeddedDataDialog.FramesPerSecondHandler());
            setTitle();
        }
        return contentPane;
    }

    private final class FramesPerSecondHandler implements ActionListener {
        /**
         * Per-second counts for the last five ticks, oldest first.
         */
        final int[] frames = new int[5];

        @Override
        public void actionPerformed(ActionEvent ev) {
            // Shifts the window left by one and appends this second's count, then takes the
            // integer mean. For example, counts 0,0,10,12,14 give 36/5 = 7 fps, so the reading is
            // low while leading zeros remain.
            System.arraycopy(frames, 1, frames, 0, frames.length - 1);
            frames[frames.length - 1] = EmbeddedDataDialog.this.getFrames();

            int average = 0;
            for (int frame : frames)
                average += frame;

            average = average / frames.length;

            getStatusBar().setMainMessage(average + " fps");
            setFrames(0);
        }
    }

    private JTextArea getEmbeddedData() {
        if (_embeddedData == null) {
            _embeddedData = new JTextArea();
            _embeddedData.setBackground(Color.darkGray);
            _embeddedData.setForeground(Color.lightGray);
            _embeddedData.setBorder(BorderFactory.createBevelBorder(1));
            _embeddedData.setEditable(false);
        }

        return _embeddedData;
    }

    public void incFrames() {
        _frames++;
    }

    public int getFrames() {
        return _frames;
    }

    public void setFrames(int frames) {
        _frames = frames;
    }

    /**
     * Chooses the title from the current mode; it is used when the panel is first built and
     * whenever the mode changes.
     */
    private void setTitle() {
        if (_textInImageOnly) {
            setTitle(TEXT_DIALOG_TITLE);
        } else {
            setTitle(EMBEDDED_DIALOG_TITLE);
        }
    }

    public void setTextInImage(boolean tii) {
        _textInImageOnly = tii;
        setTitle();
    }
}
