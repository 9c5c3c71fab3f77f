/*
 * Shows a list where each entry has a checkbox. The ticks are kept in a map keyed by entry value,
 * apart from the JList's own single row selection. Clicks and the space key go through toggle(),
 * which flips a tick and reports it to ListSelectionListeners added here, and JList selection
 * changes are passed on to the same listeners. The OK/Cancel button row stays hidden until
 * setButtonsVisible is called. getDialog wraps the panel in a dialog, and the buttons record their
 * choice in selectedButton.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import uk.org.minerio.i18n.Common;

/**
 * A list whose entries each carry a checkbox. Clicking an entry (or pressing space on it) ticks or
 * unticks it; in exclusive mode ticking one entry unticks the others. The panel can be shown in a
 * dialog with OK and Cancel buttons, and getSelectedButton then tells which one closed it.
 */
public class JCheckboxListPanel<T> extends JComponent
{
    /** getSelectedButton value after OK. */
    public static final int OK_BUTTON = 1;
    /** getSelectedButton value after Cancel, or before any button. */
    public static final int CANCEL_BUTTON = 0;

    protected final EDT<JList<T>> list;
    /**
     * Keyed by entry value, so entries that are equal share one tick. An entry that is absent
     * counts as unticked.
     */
    private final Map<Object, Boolean> selected = new HashMap<Object, Boolean>();
    private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private final JButton okButton = new JButton(Common.OK);
    private final JButton cancelButton = new JButton(Common.CANCEL);
    private boolean exclusiveMode = false;
    private int selectedButton = CANCEL_BUTTON;
    /**
     * Holds the dialog from the latest getDialog call, or null before any call, in which case the
     * buttons only record their choice.
     */
    private JDialog dialog;

    public JCheckboxListPanel(EDT<JList<T>> list)
    {
        this.list = list;
        final JList<T> jList = list.get();
        // Single selection makes the space key toggle exactly one entry: the selected row.
        jList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jList.setCellRenderer(new CheckboxRenderer());
        jList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                final int index = jList.locationToIndex(e.getPoint());
                // locationToIndex returns the nearest row even for a click in the empty space
                // below the last row, so the cell bounds check keeps such clicks from toggling it.
                if (index != -1 && jList.getCellBounds(index, index).contains(e.getPoint()))
                    toggle(index);
            }
        });
        jList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_SPACE && jList.getSelectedIndex() != -1)
                    toggle(jList.getSelectedIndex());
            }
        });
        // Forwards the JList's own row selection changes, so listeners hear about both row moves
        // and tick changes.
        jList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e)
            {
                fireValueChanged(e.getFirstIndex(), e.getLastIndex(), e.getValueIsAdjusting());
            }
        });

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                closeDialog(OK_BUTTON);
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                closeDialog(CANCEL_BUTTON);
            }
        });
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.setVisible(false);

        setLayout(new BorderLayout());
        add(new JScrollPane(jList), BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    private void closeDialog(int button)
    {
        selectedButton = button;
        // Disposing the dialog returns control from a modal setVisible, and getSelectedButton then
        // tells the caller which button was pressed.
        if (dialog != null)
            dialog.dispose();
    }

    /**
     * Ticks or unticks the entry at index and tells the selection listeners, so a click on the
     * entry that is already selected is still reported.
     */
    protected void toggle(int index)
    {
        final T value = list.get().getModel().getElementAt(index);
        setSelected(value, !isSelected(value));
        list.get().repaint();
        // Fired even though the JList selection may not have changed, because the tick did. The
        // event is not adjusting.
        fireValueChanged(index, index, false);
    }

    public void addListSelectionListener(ListSelectionListener l)
    {
        listenerList.add(ListSelectionListener.class, l);
    }

    public void removeListSelectionListener(ListSelectionListener l)
    {
        listenerList.remove(ListSelectionListener.class, l);
    }

    protected void fireValueChanged(int first, int last, boolean adjusting)
    {
        final ListSelectionEvent event = new ListSelectionEvent(this, first, last, adjusting);
        // listenerList is the JComponent's own listener list. Only ListSelectionListeners added
        // through this class are called.
        for (ListSelectionListener l : listenerList.getListeners(ListSelectionListener.class))
            l.valueChanged(event);
    }

    public void setGroupBoxTitle(String title)
    {
        setBorder(BorderFactory.createTitledBorder(title));
    }

    public void setExclusiveMode(boolean exclusive)
    {
        exclusiveMode = exclusive;
    }

    public boolean isExclusiveMode()
    {
        return exclusiveMode;
    }

    /**
     * Replaces the entries. Ticks of entries that are still present are kept.
     */
    public void setModel(Vector<T> entries)
    {
        // Drops the ticks of values that are no longer present, so a value that comes back later
        // starts unticked. For example, with A and B ticked, replacing the entries with B and C
        // leaves only B ticked.
        selected.keySet().retainAll(entries);
        list.get().setListData(entries);
    }

    public void setSelected(Object value, boolean tick)
    {
        // In exclusive mode, ticking clears every other tick first, while unticking leaves the
        // rest alone. For example, with A ticked, ticking B leaves only B.
        if (tick && exclusiveMode)
            selected.clear();
        // An untick is stored as an explicit false, and isSelected treats that the same as an
        // absent entry.
        selected.put(value, Boolean.valueOf(tick));
        list.get().repaint();
    }

    public boolean isSelected(Object value)
    {
        final Boolean tick = selected.get(value);
        return tick != null && tick.booleanValue();
    }

    public void setVisibleRowCount(int rows)
    {
        list.get().setVisibleRowCount(rows);
    }

    public void setButtonsVisible(boolean visible)
    {
        buttonPanel.setVisible(visible);
    }

    public int getSelectedIndex()
    {
        return list.get().getSelectedIndex();
    }

    public void setSelectedIndex(int index)
    {
        list.get().setSelectedIndex(index);
    }

    /**
     * A dialog holding this panel. OK and Cancel close it; getSelectedButton then returns
     * OK_BUTTON or CANCEL_BUTTON.
     */
    public JDialog getDialog(JFrame owner, String title, boolean modal, boolean undecorated)
    {
        // Reset so that closing the dialog any way other than OK, such as the window's close box,
        // reads as Cancel.
        selectedButton = CANCEL_BUTTON;
        dialog = new JDialog(owner, title, modal);
        dialog.setUndecorated(undecorated);
        // Adding the panel to the dialog removes it from any container that held it before.
        dialog.getContentPane().add(this, BorderLayout.CENTER);
        dialog.pack();
        return dialog;
    }

    public int getSelectedButton()
    {
        return selectedButton;
    }

    /**
     * A single checkbox is reused to paint every row. Its tick comes from the map, and its colours
     * come from the JList's row selection.
     */
    private class CheckboxRenderer extends JCheckBox implements ListCellRenderer<T>
    {
        public Component getListCellRendererComponent(JList<? extends T> jList, T value, int index, boolean isSelectedRow, boolean cellHasFocus)
        {
            setText(value == null ? "" : value.toString());
            setSelected(JCheckboxListPanel.this.isSelected(value));
            setEnabled(jList.isEnabled());
            setBackground(isSelectedRow ? jList.getSelectionBackground() : jList.getBackground());
            setForeground(isSelectedRow ? jList.getSelectionForeground() : jList.getForeground());
            return this;
        }
    }
}
