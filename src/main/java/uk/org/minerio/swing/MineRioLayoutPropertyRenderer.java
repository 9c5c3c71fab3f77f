/*
 * Renders a table cell whose value is a Decoder by summarising its map of supported layouts. A
 * single layout shows its friendly name followed by " only", with that layout's image as the icon.
 * More than one shows a count. An empty map calls resetToSingle.
 */
package uk.org.minerio.swing;

import java.awt.Component;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import uk.org.minerio.control.Decoder;
import uk.org.minerio.control.SupportedLayout;

/**
 * Class to specialize rendering the <code>Layout(s)</code> property
 * cell to reflect how many <code>SupportedLayout</code>s are supported
 * by a given _decoder.
 */
public class MineRioLayoutPropertyRenderer extends DefaultTableCellRenderer {
    /**
     * Map read from the last Decoder rendered; null until one has been seen.
     */
    private HashMap<Integer, SupportedLayout> _supportedLayouts = null;

    private void setDecoder(Decoder d) {
    }

    private void setSupportedLayouts(Object value) {
        if(value != null && value instanceof Decoder) {
            Decoder d = (Decoder)value;
            setDecoder(d);
            _supportedLayouts = d.getSupportedLayoutsMap();
        }
    }

    public HashMap<Integer, SupportedLayout> getSupportedLayouts() {
        return _supportedLayouts;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The superclass sets the text, colours and border for selection and focus; the icon is
        // cleared because one renderer instance paints every cell.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setIcon(null);
        setSupportedLayouts(value);
        if(_supportedLayouts != null) {
            if(_supportedLayouts.size() == 1) {
                // With exactly one entry, the only value is taken from the values array; e.g. a
                // map of size 3 instead shows "3 layouts supported".
                SupportedLayout sl = (SupportedLayout)_supportedLayouts.values().toArray()[0];
                setText(sl.getFriendlyName() + " only");
                setIcon(new ImageIcon(sl.getLayoutEnum().getName().image));
            } else if(_supportedLayouts.size() > 1) {
                setText(_supportedLayouts.size() + " layouts supported");
            } else {
                resetToSingle();
            }
        }
        return this;
    }

    public void resetToSingle() {
    }
}
