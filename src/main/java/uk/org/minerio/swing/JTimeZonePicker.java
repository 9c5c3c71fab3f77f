/*
 * Builds a combo box of time zones, each labelled by its current GMT offset, from which a zone can
 * be picked. create gathers every available zone ID and drops some IDs by name. It collapses the
 * entries by offset label and turns each one into a fixed-offset zone named after that label. It
 * then puts the machine's default zone first and selects the item equal to the calendar's zone.
 * Each item is a TimeZoneWithNiceToString whose toString, chosen by its Special constant, gives
 * the text shown, and getSelectedItem unwraps the chosen zone.
 */
package uk.org.minerio.swing;

import fj.F;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.swing.JComboBox;

import uk.org.minerio.util.Lists;

final class JTimeZonePicker {
    final JComboBox<TimeZoneWithNiceToString> component;

    /**
     * Casts the selected entry back to its wrapper and returns the wrapped zone: a fixed-offset
     * SimpleTimeZone for list entries, the real default zone for the first one.
     */
    final TimeZone getSelectedItem() {
        return ((TimeZoneWithNiceToString) component.getSelectedItem()).timeZone;
    }

    /**
     * Private, so instances come only from create, which fills the combo box.
     */
    private JTimeZonePicker(JComboBox<TimeZoneWithNiceToString> component) {
        this.component = component;
    }

    static final class TimeZoneWithNiceToString {
        final TimeZone timeZone;
        private final Special special;

        /**
         * SPECIAL puts the zone's display name before the offset label and is used only for the
         * default zone at the top; NOT shows the label alone.
         */
        enum Special {
            SPECIAL {
                String toString(TimeZone timeZone) {
                    return timeZone.getDisplayName() + " (" + gmtStringFor(timeZone) + ')';
                }
            },
            NOT {
                String toString(TimeZone timeZone) {
                    return gmtStringFor(timeZone);
                }
            };

            abstract String toString(TimeZone timeZone);
        }

        TimeZoneWithNiceToString(TimeZone timeZone) {
            this(timeZone, Special.NOT);
        }

        TimeZoneWithNiceToString(TimeZone timeZone, Special special) {
            this.timeZone = timeZone;
            this.special = special;
        }

        @Override
        public String toString() {
            return special.toString(timeZone);
        }

        static final F<TimeZone, TimeZoneWithNiceToString> constructor =
            new F<TimeZone, TimeZoneWithNiceToString>() {
                public TimeZoneWithNiceToString f(TimeZone timeZone) {
                    return new TimeZoneWithNiceToString(timeZone);
                }
            };
    }

    /**
     * @param calendar
     *            Calendar whose timezone to make default in the picker. Ignored
     *            unless it matches the timezone of one of the options.
     */
    public static JTimeZonePicker create(Calendar calendar) {
        List<TimeZoneWithNiceToString> timeZones = Lists.map(
                Lists.map(Arrays.asList(TimeZone.getAvailableIDs()), new F<String, TimeZone>() {
                    public TimeZone f(String s) {
                        return TimeZone.getTimeZone(s);
                    }
                }), TimeZoneWithNiceToString.constructor);
        // Excludes zones whose ID contains any of the three listed names or starts with Etc/,
        // before entries are compared by label.
        timeZones = Lists.filter(timeZones, new F<TimeZoneWithNiceToString, Boolean>() {
            public Boolean f(TimeZoneWithNiceToString t) {
                String s = t.timeZone.getID();
                return !s.contains("Riyadh87") && !s.contains("Riyadh88") && !s.contains("Riyadh89") && !s.startsWith("Etc/");
            }
        });
        F<TimeZoneWithNiceToString, String> gmtStringForTimeZone = new F<TimeZoneWithNiceToString, String>() {
            public String f(TimeZoneWithNiceToString t) {
                return gmtStringFor(t.timeZone);
            }
        };
        // Keyed on gmtStringFor, so entries are compared by their offset label at this moment
        // rather than by zone ID.
        timeZones = Lists.uniqueBy(timeZones, gmtStringForTimeZone);
        timeZones = Lists.map(
                timeZones,
                new F<TimeZoneWithNiceToString, TimeZoneWithNiceToString>() {
                    public TimeZoneWithNiceToString f(TimeZoneWithNiceToString t) {
                        // The offset is sampled now, so daylight-saving rules are not kept: each
                        // entry becomes a fixed zone whose ID is its own label, e.g. GMT+5:30.
                        return new TimeZoneWithNiceToString(new SimpleTimeZone(
                                t.timeZone.getOffset(System.currentTimeMillis()), t
                                        .toString()));
                    }
                });
        TimeZoneWithNiceToString defaultTimezone = new TimeZoneWithNiceToString(Calendar
                .getInstance().getTimeZone(), TimeZoneWithNiceToString.Special.SPECIAL);
        // Inserted at index 0, so the default zone is always the first item and stays selected
        // when no item matches the calendar's zone.
        timeZones.add(0, defaultTimezone);
        JTimeZonePicker picker = new JTimeZonePicker(
                new JComboBox<TimeZoneWithNiceToString>(timeZones.toArray(
                        new TimeZoneWithNiceToString[] {})));
        // This is brittle, relies on TimeZone having appropriate equals method.
        // Which it does, but still.
        for (TimeZoneWithNiceToString timeZone : picker.getItems()) {
            // Each match overwrites the selection, so the last equal item wins.
            if (timeZone.timeZone.equals(calendar.getTimeZone()))
                picker.component.setSelectedItem(timeZone);
        }
        return picker;
    }

    private Iterable<? extends TimeZoneWithNiceToString> getItems() {
        List<TimeZoneWithNiceToString> records = new ArrayList<TimeZoneWithNiceToString>();
        for (int n = 0; n < component.getItemCount(); n++) {
            records.add(component.getItemAt(n));
        }
        return records;
    }

    private static String gmtStringFor(TimeZone timeZone) {
        // Worked example: 19800000 ms gives 19800 s, 5 hours and a remainder of 1800 s, so 30
        // minutes, giving GMT+5:30; -12600000 ms gives -3 hours and the absolute value of -30
        // minutes, giving GMT-3:30.
        int gmtOffsetMilis = timeZone.getOffset(System.currentTimeMillis());
        int gmtOffsetSecs = gmtOffsetMilis / 1000;
        String result = gmtOffsetSecs >= 0 ? "+" : "";
        result += gmtOffsetSecs / 3600;
        if (gmtOffsetSecs % 3600 != 0)
            result += ":" + Math.abs((gmtOffsetSecs % 3600) / 60);
        return "GMT" + result;
    }
}
