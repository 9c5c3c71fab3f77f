/*
 * Builds a Swing date-and-time picker over one shared Calendar. It has a month header with
 * previous and next links, a 7×7 day grid, hour, minute and second spinners, a time-zone picker
 * and a link showing a server-reported earliest non-protected time. Each calendar field is wrapped
 * in a Value that caches its last value and notifies listeners when it is set to something
 * different or added to. All field Values are bound to one counter Value, so a change to any of
 * them re-reads every other field from the calendar. This catches carries such as a minute
 * rollover moving the hour, or a month step clamping the day. Listeners then rebuild the grid,
 * relabel the header and move the spinners.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ConnectionFactories;
import uk.org.minerio.control.Hosts;

final class JDateChooser {
    /**
     * Receives the Value that changed and its new cached value; most listeners here ignore both
     * and re-read the calendar.
     */
    interface Listener<T> {
        void changed(Value<? extends T> value, T newValue);
    }

    final JPanel component;

    /**
     * Edited in place by every field Value, the grid and the earliest-time link, so its fields are
     * the real state and the Values only cache them.
     */
    final Calendar calendar;

    public long getSelectedTime() {
        return calendar.getTimeInMillis();
    }

    public TimeZone getTimeZone() {
        return calendar.getTimeZone();
    }

    /**
     * get always reads the live value through getImpl, while t only remembers what was last set or
     * produced by add; set compares against t to decide whether to notify.
     */
    abstract static class Value<T> {
        List<Listener<? super T>> listeners = new ArrayList<Listener<? super T>>();
        private T t;

        Value(T t) {
            this.t = t;
        }

        T get() {
            return getImpl();
        }

        protected abstract T getImpl();

        final void set(T t) {
            // Compares with the cached value, not the live one, so set(get()) notifies exactly
            // when the live value has drifted from the cache, for example after a calendar carry;
            // a null argument throws NullPointerException here.
            if (!t.equals(this.t)) {
                // The cache is updated before listeners run, so a listener that calls set(get())
                // on this Value again sees no change and the chain stops.
                this.t = t;
                setImpl(t);
                for (Listener<? super T> listener : listeners) {
                    listener.changed(this, t);
                }
            }
        }

        protected abstract void setImpl(T newValue);

        /**
         * Unlike set, this always notifies, even when addImpl returns the same value (as the
         * time-zone Value does); the cache takes the value addImpl reports, not the amount.
         */
        final void add(T amount) {
            t = addImpl(amount);
            for (Listener<? super T> listener : listeners) {
                listener.changed(this, t);
            }
        }

        protected abstract T addImpl(T amount);

        void addListener(Listener<? super T> listener) {
            listeners.add(listener);
        }
    }

    /**
     * Re-syncs the other Value whenever one notifies: two.set(two.get()) does nothing unless two's
     * live value differs from its cache. Paired with the always-changing counter in the
     * constructor, any change to one bound field fans out to every other bound field.
     */
    static <T, U> void bind(final Value<T> one, final Value<U> two) {
        one.addListener(new Listener<T>() {
            public void changed(Value<? extends T> value, T newT) {
                two.set(two.get());
            }
        });

        two.addListener(new Listener<U>() {
            public void changed(Value<? extends U> value, U newT) {
                one.set(one.get());
            }
        });
    }

    /**
     * Builds a two-digit spinner for value within min..max and keeps spinner and Value in step
     * both ways: typed text, arrow steps across the ends, and changes made to the calendar field
     * from elsewhere.
     */
    static JSpinner spinnerWithRollover(final Value<Integer> value, final int min, final int max) {
        final JSpinner result = new JSpinner(new RolloverSpinnerNumberModel(value.get(), min, max, 1));
        // The 00 pattern pads single digits, so 7 shows as 07.
        result.setEditor(new JSpinner.NumberEditor(result, "00"));

        final JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) result.getEditor();
        editor.getTextField().addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                // Queued with invokeLater so the selection runs after the focus event has been
                // processed, leaving the whole number selected for overtyping.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        editor.getTextField().selectAll();
                    }
                });
            }

            public void focusLost(FocusEvent e) {
            }
        });

        // Set while typed text is being pushed into value, so the listener at the end does not
        // write back into the spinner while its document is still notifying; Swing rejects
        // document changes made during notification.
        final boolean[] updating = {false};
        editor.getTextField().getDocument().addDocumentListener(new DocumentListener() {
            public void removeUpdate(DocumentEvent e) {
                updating[0] = true;
                try {
                    // Partial text, such as an empty field after a deletion, fails to parse and is
                    // ignored, as is any number outside min..max, so only complete valid entries
                    // reach the calendar.
                    int text = Integer.parseInt(editor.getTextField().getText());
                    if (text < min || text > max) {
                        return;
                    }
                    value.set(text);
                } catch (NumberFormatException ignored) {
                } finally {
                    updating[0] = false;
                }
            }

            public void insertUpdate(DocumentEvent e) {
                // Insertions and attribute changes are handled the same way as removals.
                removeUpdate(e);
            }

            public void changedUpdate(DocumentEvent e) {
                removeUpdate(e);
            }
        });

        result.addChangeListener(new ChangeListener() {
                                     public void stateChanged(ChangeEvent e) {
                                         // A step from max to min (minute 59 to 0) is taken as
                                         // moving forward past the end: add(1) goes through
                                         // Calendar.add, so 10:59 becomes 11:00, and the reverse
                                         // step borrows with add(-1). Otherwise the spinner number
                                         // is copied in with set. Nothing happens when it already
                                         // matches the calendar, which stops the
                                         // spinner-to-Value-to-spinner loop.
                                         if (value.get() == max &&
                                             Integer.valueOf(result.getValue().toString()) == min)
                                             value.add(1);
                                         else if (value.get() == min &&
                                                  Integer.valueOf(result.getValue().toString()) == max)
                                             value.add(-1);
                                         else if (value.get().intValue() != Integer.valueOf(result.getValue().toString()).intValue())
                                             value.set(Integer.valueOf(result.getValue().toString()));
                                     }
                                 }

        );

        // Pushes calendar-side changes, such as a carry or a grid rebuild, back into the spinner,
        // unless the change came from the spinner's own text.
        value.

                addListener(new Listener<Integer>() {
                                public void changed(Value<? extends Integer> integerValue, Integer newT) {
                                    if (!updating[0]) result.setValue(newT);
                                }
                            }

        );
        return result;
    }

    /**
     * addImpl uses Calendar.add, so carries into larger fields happen there, and it returns the
     * resulting field value: adding 1 to MONTH in December gives 0 (January) and advances the
     * year.
     */
    static Value<Integer> calendarValue(final Calendar calendar, final int field) {
        return new Value<Integer>(calendar.get(field)) {
            @Override
            protected Integer getImpl() {
                return calendar.get(field);
            }

            @Override
            protected void setImpl(Integer integer) {
                calendar.set(field, integer);
            }

            @Override
            protected Integer addImpl(Integer amount) {
                calendar.add(field, amount);
                return calendar.get(field);
            }
        };
    }

    final Listener<Integer> resetGrid;

    JDateChooser(final Calendar calendar, JViewer viewer) {
        this.calendar = calendar;

        // Returns a new value on every get, so any value bound to it always notifies its listeners.
        final Value<Integer> pointOfContact = new Value<Integer>(0) {
            // Starts at 1, because the initializer's get() runs getImpl, which increments the
            // still-zero x.
            int x = get();

            @Override
            protected Integer addImpl(Integer amount) {
                return x += amount;
            }

            @Override
            protected void setImpl(Integer integer) {
                x = integer;
            }

            @Override
            protected Integer getImpl() {
                return ++x;
            }
        };

        // Each time field is bound to the counter, so a spinner step that carries into another
        // field, such as hour 23 to 0 moving the date, re-syncs that field and fires its
        // listeners.
        hour = calendarValue(calendar, Calendar.HOUR_OF_DAY);
        bind(hour, pointOfContact);
        JSpinner hourField = spinnerWithRollover(hour, 0, 23);
        minute = calendarValue(calendar, Calendar.MINUTE);
        bind(minute, pointOfContact);
        JSpinner minuteField = spinnerWithRollover(minute, 0, 59);
        second = calendarValue(calendar, Calendar.SECOND);
        bind(second, pointOfContact);
        JSpinner secondField = spinnerWithRollover(second, 0, 59);

        SimpleDateFormat oneShot = new SimpleDateFormat("MMMM yyyy");
        oneShot.setCalendar(calendar);
        final JLabel label = new JLabel(oneShot.format(calendar.getTime()), JLabel.CENTER);

        // Re-formats the month-and-year header from the shared calendar, so it follows the
        // calendar's current time zone.
        final Listener<Object> updateLabel = new Listener<Object>() {
            public void changed(Value<? extends Object> integerValue, Object newT) {
                SimpleDateFormat oneShot = new SimpleDateFormat("MMMM yyyy");
                oneShot.setCalendar(calendar);
                label.setText(oneShot.format(calendar.getTime()));
            }
        };
        hour.addListener(updateLabel);
        minute.addListener(updateLabel);
        second.addListener(updateLabel);

        // Re-checks the hour after any minute change, so a minute carry updates the hour's cache
        // and spinner; the second listener below does the same for the minute.
        minute.addListener(new Listener<Integer>() {
            public void changed(Value<? extends Integer> value, Integer newT) {
                hour.set(hour.get());
            }
        });

        second.addListener(new Listener<Integer>() {
            public void changed(Value<? extends Integer> value, Integer newT) {
                minute.set(minute.get());
            }
        });

        month = calendarValue(calendar, Calendar.MONTH);
        bind(month, pointOfContact);
        month.addListener(updateLabel);
        // The arrows step the month through Calendar.add, so January 31 plus one month clamps the
        // day to 28 or 29. The date Value then picks up that change through the counter binding
        // and rebuilds the grid.
        JEditorPane arrowLeft = incrementingLinkLabel("&lt;", month, -1);
        JEditorPane arrowRight = incrementingLinkLabel("&gt;", month, +1);

        date = calendarValue(calendar, Calendar.DATE);
        bind(date, pointOfContact);

        // One row of weekday initials plus six week rows: a month needs at most 6 leading blanks
        // and 31 days, which is 37 cells and fits in the 42 below the header.
        final JPanel grid = new JPanel(new GridLayout(7, 7));
        grid.setOpaque(true);

        // Rebuilds the whole grid from the calendar each time. Both arguments are ignored, which
        // lets the earliest-time link call it directly with any values.
        resetGrid = new Listener<Integer>() {
            public void changed(Value<? extends Integer> ignored, Integer ignored2) {
                grid.removeAll();
                // getShortWeekdays is indexed by the Calendar day constants, so the loop lists
                // Monday first and keeps the first letter of each name.
                String[] days = DateFormatSymbols.getInstance().getShortWeekdays();
                for (int day : new int[]{Calendar.MONDAY, Calendar.TUESDAY,
                                         Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
                                         Calendar.SATURDAY, Calendar.SUNDAY}) {
                    grid.add(new JLabel(days[day].substring(0, 1), JLabel.CENTER));
                }
                // A clone is moved to the 1st so the real calendar's date is not disturbed.
                Calendar clone = (Calendar) calendar.clone();
                clone.set(Calendar.DAY_OF_MONTH, 1);
                int day = clone.get(Calendar.DAY_OF_WEEK);
                // Maps Calendar's Sunday=1..Saturday=7 to Monday=0..Sunday=6 leading blanks. A
                // month starting on Wednesday (4) gives 3, then (3+6)%7 = 2 blanks; a month
                // starting on Sunday gives 0, then 6 blanks.
                day--;
                day = (day + 6) % 7;
                for (int i = 0; i < day; i++) {
                    grid.add(new JLabel(""));
                }
                // getActualMaximum gives the real month length, such as 29 for a leap-year
                // February.
                for (int i = 1; i <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                    final JComponent day1 = day(String.valueOf(i), date, i);
                    day1.setOpaque(true);
                    if (calendar.get(Calendar.DATE) == i) {
                        day1.setBackground(Color.pink);
                    } else {
                        day1.setBackground(Color.white);
                    }
                    grid.add(day1);
                }
                // Pads to 49 cells so GridLayout keeps 7 rows and the grid does not change height
                // between months.
                int soFar = grid.getComponentCount();
                for (int i = 0; i < 49 - soFar; i++) {
                    grid.add(new JLabel(""));
                }
                grid.validate();

                // Re-syncs the time Values after the calendar was changed outside them, as the
                // earliest-time link does, so their spinners show the new time; through the
                // counter binding, hour also re-syncs the date and month.
                hour.set(hour.get());
                minute.set(minute.get());
                second.set(second.get());
            }
        };

        // Builds the grid once before its listeners are attached.
        resetGrid.changed(date, 0);
        date.addListener(resetGrid);
        month.addListener(resetGrid);

        // addImpl leaves the zone unchanged, so this Value only changes through set. A new zone
        // keeps the instant but changes the calendar's field values, so the binding below
        // refreshes hour, date and month to the new zone's local time.
        final Value<TimeZone> timeZone = new Value<TimeZone>(calendar.getTimeZone()) {
            protected TimeZone getImpl() {
                return calendar.getTimeZone();
            }

            @Override
            protected TimeZone addImpl(TimeZone amount) {
                return get();
            }

            @Override
            protected void setImpl(TimeZone timeZone) {
                calendar.setTimeZone(timeZone);
            }
        };

        bind(timeZone, pointOfContact);

        timeZone.addListener(updateLabel);
        date.addListener(updateLabel);

        final JTimeZonePicker picker = JTimeZonePicker.create(calendar);

        // The deselect and select events of one choice both call set, but set only notifies when
        // the zone actually differs.
        picker.component.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                timeZone.set(picker.getSelectedItem());
            }
        });

        // Month header on top, day grid in the centre, and below it the earliest-time link above
        // the spinners and zone picker.
        component = new JPanel(new BorderLayout());
        JPanel arrowsAndTimeLabels = new JPanel(new BorderLayout());
        arrowsAndTimeLabels.add(arrowLeft, BorderLayout.WEST);
        arrowsAndTimeLabels.add(label, BorderLayout.CENTER);
        arrowsAndTimeLabels.add(arrowRight, BorderLayout.EAST);
        component.add(arrowsAndTimeLabels, BorderLayout.NORTH);
        component.add(grid);

        JPanel southPanel = new JPanel(new BorderLayout());
        final EarliestNonProt earliestNonProt = new EarliestNonProt(viewer);
        southPanel.add(earliestNonProt.label);
        JPanel spinnersAndTimeZoneCombo = new JPanel(new MigLayout());
        JPanel spinners = new JPanel();
        spinners.add(hourField);
        spinners.add(minuteField);
        spinners.add(secondField);
        spinnersAndTimeZoneCombo.add(spinners);
        JPanel timeZonePanel = new JPanel();
        timeZonePanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        timeZonePanel.add(picker.component);
        spinnersAndTimeZoneCombo.add(timeZonePanel);
        southPanel.add(spinnersAndTimeZoneCombo, BorderLayout.SOUTH);
        component.add(southPanel, BorderLayout.SOUTH);
    }

    /**
     * The pane must be non-editable for JEditorPane to fire hyperlink events; the href is never
     * read, and only an ACTIVATED click adds amount.
     */
    private static JEditorPane incrementingLinkLabel(String htmlEscapedText, final Value<Integer> value,
                                                     final int amount) {
        JEditorPane result = new JEditorPane("text/html",
                                             "<html><a href=\"blah\">" + htmlEscapedText + "</a></html>");
        result.setOpaque(false);
        result.setEditable(false);
        result.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                    value.add(amount);
                }
            }
        });
        return result;
    }

    final Value<Integer> hour;
    final Value<Integer> minute;
    final Value<Integer> second;
    final Value<Integer> month;
    final Value<Integer> date;

    /**
     * Pressing a cell sets the date Value, which rebuilds the grid with that day highlighted;
     * pressing the day already selected changes nothing, because set skips equal values. The outer
     * border, in the label's own background colour, leaves a gap between cells.
     */
    private static JComponent day(String text, final Value<Integer> value, final int to) {
        JLabel result = new JLabel("  " + text, JLabel.RIGHT);
        result.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(result.getBackground()),
                                                            BorderFactory.createLineBorder(new Color(184, 207, 229))));
        result.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                value.set(to);
            }
        });

        return result;
    }

    /**
     * Inner class that reads the outer calendar and resetGrid. It shows a server-reported time as
     * a link that moves the chooser to that time.
     */
    public class EarliestNonProt {
        public final JLabel label;
        /**
         * Epoch seconds from the last displayed value, and 0 until one arrives, so a click before
         * then moves the calendar to the epoch.
         */
        private int utcTimeSeconds;
        private final JViewer viewer;

        public EarliestNonProt(JViewer viewer) {
            if (viewer == null) {
                Thread.dumpStack();
                throw new IllegalArgumentException("viewer == null");
            }

            this.viewer = viewer;
            label = new JLabel("<html><a href=\"nonprot\">Earliest non-protected time: 12/12/12 12:12:12 GMT</a></html>");
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // The multiplication by 1000L is done in long arithmetic, avoiding int
                    // overflow; the grid rebuild then re-syncs the spinners from the calendar.
                    calendar.setTimeInMillis(utcTimeSeconds * 1000L);
                    resetGrid.changed(null, 3);
                }
            });
            label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            refresh();
        }

        public void refresh() {
            // One request per connection at the viewer's active position; each reply overwrites
            // the label, so the last to arrive is shown.
            for (final ViewerConnection connection : viewer.getConnectionAtPosition(viewer.getActivePosition())) {
                try {
                    final URL url = new URL(connection.getProtocol().
                            prependTo(Hosts.toString.f(connection.getHost()) +
                                      "/vparts.cgi?format=csv&filter=earliest_non_prot"));
                    updateLabel(new RequestStatus.Requesting<Integer>(url.toString(), System.currentTimeMillis()));
                    viewer.getHttpManager().fireAndForget(
                            new HttpTask(ConnectionFactories.fromURL(url), viewer.getConnectionTimeout()) {
                                @Override
                                public void onSuccessfulConnection(Connection httpURLConnection) {
                                    try {
                                        BufferedReader br = new BufferedReader(
                                                new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
                                        try {
                                            String line = br.readLine();
                                            // Only the first line of the reply is used, split on
                                            // comma-plus-space.
                                            handleResponse(line.trim());
                                        } finally {
                                            try {
                                                br.close();
                                            } catch (IOException e) {
                                                Logger.getLogger(getClass()).error("", e);
                                            }
                                        }
                                    } catch (IOException e) {
                                        Logger.getLogger(getClass()).error("", e);
                                    }
                                    // Disconnects after reading, whether or not the read failed.
                                    httpURLConnection.disconnect();
                                }

                                void handleResponse(String line) {
                                    String[] split = line.split(", ");
                                    // A reply with fewer than eight fields is logged and shown as
                                    // Unavailable with code 200 and the raw line.
                                    if (split.length < 8) {
                                        Logger.getLogger(getClass()).error(
                                                "Made a request to " + url +
                                                " and got the following invalid response: " + line);
                                        EarliestNonProt.this.updateLabel(
                                                new RequestStatus.Unavailable<Integer>(url.toString(),
                                                                         System.currentTimeMillis(), 200, line));
                                        return;
                                    }

                                    // The fourth field is the time in epoch seconds: a line "a, b,
                                    // c, 86400, e, f, g, h" gives 86400.
                                    final int earliestTime = Integer.parseInt(split[3]);
                                    EarliestNonProt.this.updateLabel(new RequestStatus.Value<Integer>(earliestTime));
                                }
                            });
                } catch (MalformedURLException e) {
                    // A malformed URL is rethrown unchecked, which ends the loop over any
                    // remaining connections.
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * Only the value case stores utcTimeSeconds, so the click target follows the value last
         * displayed. Date.toString formats in the JVM's default time zone, not the calendar's.
         */
        private void updateLabel(RequestStatus<Integer> requestStatus) {
            label.setText("<html><a href=\"nonprot\">" +
                          "Earliest non-protected time: " +
                          requestStatus.accept(requestStatus.new Visitor<String>() {
                              public String requesting(String url, long timeOfRequestMillisUtc) {
                                  return "Requesting";
                              }

                              public String unavailable(String url, long timeOfRequestMillisUtc,
                                                        int errorCode, String errorText) {
                                  return "Unavailable (" + errorCode + ": " + errorText + ')';
                              }

                              public String value(Integer value) {
                                  utcTimeSeconds = value;
                                  return new Date(value * 1000L).toString();
                              }
                          }) +
                          "</a></html>");
        }
    }
}
