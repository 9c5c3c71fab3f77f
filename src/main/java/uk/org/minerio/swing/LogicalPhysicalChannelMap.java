/*
 * Holds a map from logical to physical channel numbers and builds a Swing editor for it. rejigView
 * clears and refills a View's panel from the map. Each Add, Remove or preset button edits the map,
 * then rebuilds the panel and repacks the dialog. asCommaSeparatedPairs and
 * addFromCommaSeparatedPairs convert the map to and from "k=v,k=v" text, and the other methods
 * give direct access without the panel.
 */
package uk.org.minerio.swing;

import fj.data.Option;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Maps logical channels (digital/software inputs) to physical channels
 * (analogue/physical inputs.)
 *
 */
public final class LogicalPhysicalChannelMap {
    /**
     * A TreeMap keeps the entries sorted by logical channel, which sets both the row order in the
     * panel and the order of the text from asCommaSeparatedPairs. Each logical channel maps to at
     * most one physical channel.
     */
    private final Map<Integer, Integer> logicalToPhysicalChannels = new TreeMap<Integer, Integer>();

    /**
     * Builds a fresh MigLayout panel and fills it; the panel is not added to the dialog here.
     */
    public View view(final JDialog dialog) {
        final JPanel panel = new JPanel(new MigLayout());
        return rejigView(new View(panel, dialog));
    }

    /**
     * Re-populates the given View, with all the current mappings.
     * Add a box and button to add a mapping.
     */
    public View rejigView(final View view) {
        // Clearing first lets every rebuild start from an empty panel, and the old components and
        // listeners are dropped with it.
        view.panel.removeAll();
        view.panel.add(new JLabel("Logical channel:"));
        final JTextField logicalChannel = new JTextField(2);
        view.panel.add(logicalChannel);
        view.panel.add(new JLabel("maps to physical channel:"));
        final JTextField physicalChannel = new JTextField(2);
        view.panel.add(physicalChannel);
        final JButton add = new JButton("Add");
        // "wrap" ends the MigLayout row after the Add button, so each mapping below gets its own
        // row.
        view.panel.add(add, "wrap");
        add.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Both fields are parsed before the map changes, so a bad entry in either one
                // leaves the map as it was and keeps the typed text.
                final int key;
                try {
                    key = Integer.parseInt(logicalChannel.getText());
                } catch (final NumberFormatException ignored) {
                    JOptionPane.showMessageDialog(view.panel, "The logical channel must be an integer.");
                    return;
                }
                final int value;
                try {
                    value = Integer.parseInt(physicalChannel.getText());
                } catch (final NumberFormatException ignored) {
                    JOptionPane.showMessageDialog(view.panel, "The physical channel must be an integer.");
                    return;
                }
                // put replaces the physical channel when the logical one already exists; adding 2
                // to 5 over 2 to 2 leaves the single row 2=5.
                logicalToPhysicalChannels.put(key, value);
                logicalChannel.setText("");
                physicalChannel.setText("");
                rejigView(view);
            }
        });
        for (final Map.Entry<Integer, Integer> entry : logicalToPhysicalChannels.entrySet()) {
            view.panel.add(new JLabel("Logical channel:"));
            view.panel.add(new JLabel(String.valueOf(entry.getKey()), SwingConstants.LEFT));
            view.panel.add(new JLabel("maps to physical channel:"));
            view.panel.add(new JLabel(String.valueOf(entry.getValue()), SwingConstants.LEFT));
            final JButton remove = new JButton("Remove");
            // Each Remove button captures its own entry and deletes that logical channel before
            // the rebuild.
            remove.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    logicalToPhysicalChannels.remove(entry.getKey());
                    rejigView(view);
                }
            });
            view.panel.add(remove, "wrap");
        }
        // Three preset buttons are stacked in one column. Each clears the map before loading its
        // fixed mapping, so a preset discards any rows entered by hand.
        final JPanel housingPanel = new JPanel(new GridLayout(3, 1));
        final JButton nv8 = new JButton("NV8");
        housingPanel.add(nv8);
        nv8.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // NV8 interleaves the channels: logical 1 to 8 go to even physical channels 0 to
                // 14, and logical 9 to 16 go to odd channels 1 to 15. For example, 3 maps to 4 and
                // 11 maps to 5.
                logicalToPhysicalChannels.clear();
                logicalToPhysicalChannels.put(1, 0);
                logicalToPhysicalChannels.put(9, 1);
                logicalToPhysicalChannels.put(2, 2);
                logicalToPhysicalChannels.put(10, 3);
                logicalToPhysicalChannels.put(3, 4);
                logicalToPhysicalChannels.put(11, 5);
                logicalToPhysicalChannels.put(4, 6);
                logicalToPhysicalChannels.put(12, 7);
                logicalToPhysicalChannels.put(5, 8);
                logicalToPhysicalChannels.put(13, 9);
                logicalToPhysicalChannels.put(6, 10);
                logicalToPhysicalChannels.put(14, 11);
                logicalToPhysicalChannels.put(7, 12);
                logicalToPhysicalChannels.put(15, 13);
                logicalToPhysicalChannels.put(8, 14);
                logicalToPhysicalChannels.put(16, 15);
                rejigView(view);
            }
        });
        final JButton dvipRt = new JButton("DVIP-RT");
        housingPanel.add(dvipRt);
        dvipRt.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Logical channels 3 and 5 are left unmapped by this preset.
                logicalToPhysicalChannels.clear();
                logicalToPhysicalChannels.put(1, 0);
                logicalToPhysicalChannels.put(2, 2);
                logicalToPhysicalChannels.put(4, 4);
                logicalToPhysicalChannels.put(6, 6);
                rejigView(view);
            }
        });
        final JButton transVu = new JButton("TransVu");
        housingPanel.add(transVu);
        transVu.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                logicalToPhysicalChannels.clear();
                logicalToPhysicalChannels.put(1, 0);
                logicalToPhysicalChannels.put(2, 1);
                rejigView(view);
            }
        });
        view.panel.add(housingPanel);
        // Packing resizes the dialog to the rebuilt panel's preferred size.
        view.dialog.pack();
        return view;
    }

    /**
     * <p>Returns the logical to physical mappings as a comma-separated pair into key=value pairs. For example, "1=0,2=2,4=4,6=6" is the logical to physical mapping for a DVIP-RT.</p>
     *
     */
    public String asCommaSeparatedPairs() {
        // Each entry appends "key=value," and the last comma is then cut, so the TransVu preset
        // gives "1=0,2=1" and an empty map gives "".
        final StringBuilder builder = new StringBuilder();
        for (final Map.Entry<Integer, Integer> entry : logicalToPhysicalChannels.entrySet()) {
            builder.append(entry.getKey()).append('=').append(entry.getValue()).append(',');
        }
        if (builder.length() != 0) {
            builder.setLength(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * <p>Takes a string of the format "key1=value1,key2=value2,...,keyn=valuen" and adds them to the logical to physical channel mappings.</p>
     * <p/>
     * <p>Returns a message of type Some if there was an error in parsing "mapping", otherwise None indicates all's OK.</p>
     */
    public Option<String> addFromCommaSeparatedPairs(final String mapping) {
        // split(",") drops trailing empty pieces, so "1=0," parses like "1=0". An empty string or
        // a leading comma yields an empty piece that fails the two-part check. Pairs are put as
        // they parse, so pairs before a bad one stay in the map, and a repeated key keeps its last
        // value.
        for (final String pair : mapping.split(",")) {
            final String[] keyValue = pair.split("=");
            // "1=2=3" splits into three parts and "1=" into one, so both are rejected here.
            if (keyValue.length != 2) {
                return Option.some(mapping + " cannot be parsed.");
            }
            final int key;
            try {
                // parseInt accepts a leading sign but not spaces, so "1 = 0" is rejected.
                key = Integer.parseInt(keyValue[0]);
            } catch (final NumberFormatException ignored) {
                return Option.some("Cannot parse " + keyValue[0] + " from " + mapping);
            }
            final int value;
            try {
                value = Integer.parseInt(keyValue[1]);
            } catch (final NumberFormatException ignored) {
                return Option.some("Cannot parse " + keyValue[1] + " from " + mapping);
            }
            logicalToPhysicalChannels.put(key, value);
        }
        return Option.none();
    }

    public void put(final int key, final int value) {
        logicalToPhysicalChannels.put(key, value);
    }

    public void remove(final int key) {
        logicalToPhysicalChannels.remove(key);
    }

    public void clear() {
        logicalToPhysicalChannels.clear();
    }

    public int size() {
        return logicalToPhysicalChannels.size();
    }

    /**
     * Returns the physical channel mapped to by logical channel "camera", if it has been mapped to one.
     */
    public Option<Integer> get(final int camera) {
        // containsKey is checked first, so an unmapped logical channel gives none instead of
        // wrapping a null.
        return logicalToPhysicalChannels.containsKey(camera) ? Option.some(logicalToPhysicalChannels.get(camera)) : Option.<Integer>none();
    }

    /**
     * The key set is a live, ascending view of the map, so later changes show through it.
     */
    public Set<Integer> logicalChannels() {
        return logicalToPhysicalChannels.keySet();
    }

    /**
     * Pairs the panel that rejigView fills with the dialog it repacks; the constructor rejects a
     * null panel.
     */
    public static class View {
        public final JPanel panel;
        private final JDialog dialog;

        public View(final JPanel panel, final JDialog dialog) {
            if (panel == null) {
                throw new NullPointerException();
            }
            this.panel = panel;
            this.dialog = dialog;
        }
    }
}
