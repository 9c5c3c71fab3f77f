package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Lists the program's log messages at or above a level, newest last. An appender on the root
 * logger collects them from construction on (the last MAX_ENTRIES are kept); the list shows them
 * while the list view is on and stops following new ones while it is off.
 */
public class ActivityLogPanel extends JPanel
{
    static final int MAX_ENTRIES = 1000;

    private final Deque<String> entries = new ArrayDeque<String>();
    private final DefaultListModel<String> listModel = new DefaultListModel<String>();
    private final JList<String> list = new JList<String>(listModel);
    /**
     * SimpleDateFormat is not thread-safe. It is only used from append, which log4j's
     * AppenderSkeleton calls under the appender's lock.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private volatile boolean listView = false;

    public ActivityLogPanel(Level level)
    {
        super(new BorderLayout());
        add(new JScrollPane(list), BorderLayout.CENTER);
        final AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event)
            {
                add(format(event));
            }

            public boolean requiresLayout()
            {
                return false;
            }

            public void close()
            {
            }
        };
        appender.setName(getClass().getName());
        // Only events at or above this level reach append.
        appender.setThreshold(level);
        Logger.getRootLogger().addAppender(appender);
    }

    private String format(LoggingEvent event)
    {
        final String text = event.getLevel() + " " + timeFormat.format(new Date(event.getTimeStamp())) + " " + event.getLoggerName() + ": " + event.getRenderedMessage();
        final String[] trace = event.getThrowableStrRep();
        // Of a stack trace only the first line is shown, after the message.
        return trace == null || trace.length == 0 ? text : text + " - " + trace[0];
    }

    private void add(String entry)
    {
        synchronized (entries)
        {
            entries.addLast(entry);
            // The oldest entry is dropped first, so at most MAX_ENTRIES are kept: the 1001st
            // message evicts the first.
            if (entries.size() > MAX_ENTRIES)
                entries.removeFirst();
        }
        // Appends come from any logging thread. listView is volatile, so they see a switch without
        // locking.
        if (listView)
            refresh();
    }

    private void refresh()
    {
        final List<String> snapshot;
        synchronized (entries)
        {
            // The copy is made under the lock, so the event-thread update below never walks the
            // deque while a logger appends to it.
            snapshot = new ArrayList<String>(entries);
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                // This runs on the event thread, where Swing models must be changed. The model is
                // rebuilt whole, so it always equals the snapshot.
                listModel.clear();
                for (String entry : snapshot)
                    listModel.addElement(entry);
                if (!snapshot.isEmpty())
                    list.ensureIndexIsVisible(snapshot.size() - 1);
            }
        });
    }

    /**
     * Turns the list view on (it then shows the messages collected so far and follows new ones) or
     * off.
     */
    public void setInitialListView(boolean visible)
    {
        listView = visible;
        if (visible)
            refresh();
    }
}
