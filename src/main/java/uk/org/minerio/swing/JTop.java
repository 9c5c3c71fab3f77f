/*
 * Shows a live table of the running program's threads with their CPU use. main builds the table
 * model and its window on the event thread and starts a Swing timer that calls refresh every two
 * seconds. Each refresh measures every live thread's CPU time, compares it with the previous
 * sample to get a percentage, sorts the rows busiest first, and tells the table to reload. Closing
 * the window stops the timer.
 */
package uk.org.minerio.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

/**
 * A window listing this program's threads with their CPU use, busiest first, refreshed every two
 * seconds (in the manner of the JDK's JTop demo). Closing the window stops the refresh.
 */
public final class JTop extends AbstractTableModel
{
    /**
     * Two seconds between samples, in milliseconds.
     */
    private static final int REFRESH_MILLIS = 2000;
    private static final String[] COLUMNS = { "Thread", "State", "CPU (%)", "CPU time (ms)" };

    /**
     * Maps thread IDs to their CPU time in nanoseconds at the previous sample; it is replaced in
     * full each time, so threads that have ended are dropped.
     */
    private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    private final Map<Long, Long> lastCpuTime = new HashMap<Long, Long>();
    private long lastSample = System.nanoTime();
    private List<Object[]> rows = new ArrayList<Object[]>();

    /**
     * Opens the window, on the event thread (directly when called from it, as the Help menu does).
     */
    public static void main() throws InvocationTargetException, InterruptedException
    {
        final Runnable open = new Runnable() {
            public void run()
            {
                final JTop model = new JTop();
                // The first refresh has no earlier sample, so every thread starts at 0%.
                model.refresh();
                final JFrame frame = new JFrame("JTop");
                frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                frame.getContentPane().add(new JScrollPane(new JTable(model)));
                final Timer timer = new Timer(REFRESH_MILLIS, new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        // A Swing timer fires on the event thread, so refresh and the table's
                        // reads never run at the same time.
                        model.refresh();
                    }
                });
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e)
                    {
                        // With DISPOSE_ON_CLOSE the window is disposed and windowClosed fires;
                        // stopping the timer here ends the sampling, which would otherwise keep
                        // going.
                        timer.stop();
                    }
                });
                frame.pack();
                frame.setLocationByPlatform(true);
                frame.setVisible(true);
                timer.start();
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            open.run();
        else
            SwingUtilities.invokeAndWait(open);
    }

    /**
     * Samples every live thread's CPU time; the percentage is its share of the time since the last
     * sample.
     */
    void refresh()
    {
        final long now = System.nanoTime();
        // Both values are in nanoseconds; the lower bound of 1 avoids dividing by zero when two
        // samples fall at the same moment.
        final long elapsed = Math.max(1, now - lastSample);
        final boolean cpuTime = threads.isThreadCpuTimeSupported();
        if (cpuTime && !threads.isThreadCpuTimeEnabled())
            threads.setThreadCpuTimeEnabled(true);
        final List<Object[]> newRows = new ArrayList<Object[]>();
        final Map<Long, Long> newCpuTime = new HashMap<Long, Long>();
        for (ThreadInfo info : threads.getThreadInfo(threads.getAllThreadIds()))
        {
            // getThreadInfo gives null for a thread that ended after its ID was read, so such
            // threads are skipped.
            if (info == null)
                continue;
            final long id = info.getThreadId();
            // A CPU time of -1 means it is not available for that thread, or not supported at all,
            // and the thread is left out of the table.
            final long cpu = cpuTime ? threads.getThreadCpuTime(id) : -1;
            if (cpu < 0)
                continue;
            final Long before = lastCpuTime.get(id);
            // Example: 500 ms of CPU in a 2 s interval gives 100 × 500,000,000 / 2,000,000,000 =
            // 25.0%; rounding to tenths turns 12.34 into 123 / 10.0 = 12.3. The last column
            // converts nanoseconds to whole milliseconds.
            final double percent = before == null ? 0 : 100.0 * (cpu - before) / elapsed;
            newCpuTime.put(id, cpu);
            newRows.add(new Object[] { info.getThreadName(), info.getThreadState(), Math.round(percent * 10) / 10.0, cpu / 1000000 });
        }
        Collections.sort(newRows, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b)
            {
                // b is compared with a to sort in descending order; the cast holds because the
                // rounded value is a double, boxed as a Double.
                return Double.compare((Double) b[2], (Double) a[2]);
            }
        });
        lastCpuTime.clear();
        lastCpuTime.putAll(newCpuTime);
        lastSample = now;
        // The table reads the new list only after it has been fully built and sorted.
        rows = newRows;
        fireTableDataChanged();
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public int getColumnCount()
    {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column)
    {
        return COLUMNS[column];
    }

    public Object getValueAt(int row, int column)
    {
        return rows.get(row)[column];
    }
}
