/*
 * Runs a chain of stages and shows each one's progress in a Swing panel. The constructor builds
 * one row per stage in chain order. start(view) then runs update() at once and every 100 ms after
 * that on a Swing Timer. Each update polls every stage, shows its latest progress, starts any
 * unstarted stage whose prerequisites are all complete, and shows or hides the Rerun and Cancel
 * buttons. The timer stops once nothing is running. view() and start() must run on the event
 * dispatch thread, and start() supplies the parent that later stage starts receive.
 */
package uk.org.minerio.swingflow;

import fj.data.Option;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import uk.org.minerio.monitorablefutures.MonitorableExecutorService;

/**
 * Runs a chain of stages on an executor service and shows one progress row per stage. A stage
 * starts once all its prerequisites have completed; a failed stage stops the flow, and it can be
 * run again when its Rerun allows. Cancel interrupts the running stages and starts no more.
 */
public final class SwingFlow {

    /**
     * Timer period in milliseconds, so up to ten updates a second while stages run.
     */
    private static final int POLL_MILLISECONDS = 100;

    private final MonitorableExecutorService executorService;
    /**
     * Insertion order follows the chain, so rows are laid out and updated in the order the stages
     * run; the map also finds a prerequisite's row.
     */
    private final Map<Stage, Row> rows = new LinkedHashMap<Stage, Row>();
    private final JButton cancel = new JButton("Cancel");
    private final Timer timer;
    /**
     * Null until start() sets it; every Row.start passes it to the stage as the parent for
     * dialogs.
     */
    private JComponent parent;
    /**
     * Set by cancel() and cleared only by start(); while it is set, update starts no stage and
     * shows no Rerun button.
     */
    private boolean cancelled;

    public SwingFlow(MonitorableExecutorService executorService, Stage stages) {
        this.executorService = executorService;
        // Iterating the first stage visits it and each stage reached through next(), so a
        // prerequisite outside this chain gets no row.
        for (Stage stage : stages) {
            rows.put(stage, new Row(stage));
        }
        // A Swing Timer fires on the event dispatch thread, so update shares these fields with the
        // button handlers without locking.
        timer = new Timer(POLL_MILLISECONDS, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                update();
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
    }

    /**
     * The flow's view, at least width pixels wide.
     */
    @EDT
    public JComponent view(int width) {
        EDT.Assert.onEdt();
        JPanel stagesPanel = new JPanel(new GridBagLayout());
        int y = 0;
        for (Row row : rows.values()) {
            // Column 1 (the bar) is the only one with horizontal weight, so it takes all the extra
            // width; title and message stay left-aligned and Rerun stays at the right.
            stagesPanel.add(row.title, new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 6), 0, 0));
            stagesPanel.add(row.bar, new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 6), 0, 0));
            stagesPanel.add(row.message, new GridBagConstraints(2, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 6), 0, 0));
            stagesPanel.add(row.rerun, new GridBagConstraints(3, y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
            y++;
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cancel);
        JPanel view = new JPanel(new BorderLayout());
        view.add(stagesPanel, BorderLayout.CENTER);
        view.add(buttons, BorderLayout.SOUTH);
        Dimension size = view.getPreferredSize();
        // Widens the preferred size and keeps its height: a preferred width of 320 with width 500
        // gives 500, while 600 with width 500 stays 600.
        view.setPreferredSize(new Dimension(Math.max(width, size.width), size.height));
        return view;
    }

    /**
     * Starts the stages that wait for nothing; view is the parent of the stages' dialogs.
     */
    @EDT
    public void start(JComponent view) {
        EDT.Assert.onEdt();
        parent = view;
        cancelled = false;
        // Starts the stages with no prerequisites (an empty list counts as complete) at once,
        // without waiting for the first tick.
        update();
        timer.start();
    }

    private void cancel() {
        cancelled = true;
        for (Stage stage : rows.keySet()) {
            // future() holds at most one value; cancel(true) interrupts a running task, and stages
            // never started have none to cancel.
            for (Future<?> future : stage.future()) {
                future.cancel(true);
            }
        }
        update();
    }

    private void update() {
        // Becomes true if any stage was running at the start of this tick or is started during it.
        boolean running = false;
        for (Row row : rows.values()) {
            // Read before polling: a stage that ends in between is shown with its result next tick.
            running |= row.isRunning();
            row.show(row.stage.poll());
        }
        if (!cancelled) {
            for (Row row : rows.values()) {
                // A row starts here at most once, because started is never cleared; running a
                // stage again only happens through its Rerun button. A stage started in this loop
                // is not yet complete, so stages that depend on it wait for a later tick.
                if (!row.isStarted() && prerequisitesComplete(row.stage)) {
                    row.start();
                    running = true;
                }
            }
        }
        for (Row row : rows.values()) {
            // Rerun appears only once the whole flow has stopped, so a failed stage cannot be
            // restarted while others still run.
            row.rerun.setVisible(!cancelled && !running && row.isFailed() && row.stage.rerun() == Rerun.ALLOWED);
            // Started stages keep their last message; only rows that never ran are marked.
            if (cancelled && !row.isStarted()) {
                row.message.setText("Cancelled");
            }
        }
        cancel.setEnabled(running);
        if (!running) {
            // With nothing running the flow is idle, and this includes a flow halted by a failure,
            // whose dependent stages can never become complete; Rerun restarts the timer.
            timer.stop();
        }
    }

    private boolean prerequisitesComplete(Stage stage) {
        for (Stage prerequisite : stage.prerequisites()) {
            Row row = rows.get(prerequisite);
            // A prerequisite with no row never counts as complete, so its dependent stage never
            // starts.
            if (row == null || !row.isComplete()) {
                return false;
            }
        }
        return true;
    }

    private final class Row {
        private final Stage stage;
        private final JLabel title;
        private final JProgressBar bar = new JProgressBar(0, 100);
        private final JLabel message = new JLabel(" ");
        private final JButton rerun = new JButton("Rerun");
        /**
         * The last value from poll; none until the stage first reports, and cleared on each start
         * so an earlier Complete cannot unblock dependants.
         */
        private Option<? extends Progress<?>> progress = Option.none();
        private boolean started;

        Row(Stage stage) {
            this.stage = stage;
            title = new JLabel(stage.title());
            bar.setStringPainted(true);
            int widest = 0;
            FontMetrics metrics = message.getFontMetrics(message.getFont());
            for (Object m : stage.messages()) {
                widest = Math.max(widest, metrics.stringWidth(String.valueOf(m)));
            }
            // Fixes the message column to the widest brief plus 10 pixels, for example 90 for an
            // 80-pixel brief, so the layout does not shift as the text changes.
            message.setPreferredSize(new Dimension(widest + 10, message.getPreferredSize().height));
            rerun.setVisible(false);
            rerun.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    rerun.setVisible(false);
                    start();
                    // Enabled here because the flow had stopped, which left Cancel disabled and
                    // the timer stopped.
                    cancel.setEnabled(true);
                    timer.start();
                }
            });
        }

        void start() {
            started = true;
            progress = Option.none();
            bar.setIndeterminate(true);
            stage.start(executorService, parent);
        }

        boolean isStarted() {
            return started;
        }

        /**
         * True only while a started task's future is not done; a stage that was never started is
         * not running.
         */
        boolean isRunning() {
            for (Future<?> future : stage.future()) {
                return !future.isDone();
            }
            return false;
        }

        boolean isComplete() {
            // Needs the task to be finished and the last polled value to be Complete.
            return !isRunning() && progress.isSome() && progress.some() instanceof Progress.Complete;
        }

        boolean isFailed() {
            // Counts every started, finished stage that did not end with Complete, including
            // cancelled ones.
            return started && !isRunning() && !isComplete();
        }

        void show(Option<? extends Progress<?>> latest) {
            progress = latest;
            for (Progress<?> p : latest) {
                p._switch(new Progress.SwitchBlock() {
                    public void _case(Progress.InProgress x) {
                        bar.setIndeterminate(x.denominator <= 0);
                        if (x.denominator > 0) {
                            // Integer percentage, for example 3 of 8 gives 37; a denominator of
                            // zero or less shows an indeterminate bar.
                            bar.setValue(100 * x.numerator / x.denominator);
                        }
                        message.setText(text(x.brief, x.detail));
                    }

                    public void _case(Progress.Complete x) {
                        bar.setIndeterminate(false);
                        bar.setValue(100);
                        message.setText(text(x.brief, x.detail));
                    }

                    public void _case(Progress.Failed x) {
                        bar.setIndeterminate(false);
                        // Keeps the fraction reached when the failure happened, or shows 0 when
                        // there is no denominator.
                        bar.setValue(x.denominator > 0 ? 100 * x.numerator / x.denominator : 0);
                        message.setText(text(x.brief, x.detail));
                    }
                });
            }
        }

        private String text(Object brief, String detail) {
            String b = String.valueOf(brief);
            // For example brief "Copying" with detail "3 files" gives "Copying - 3 files"; a null
            // brief shows as "null".
            return detail == null || detail.isEmpty() ? b : b + " - " + detail;
        }
    }

}
