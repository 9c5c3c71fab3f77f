/*
 * Shows Calendar cells in a JTable as medium-style times in UTC, falling back to the default
 * renderer for display and selection colours.
 */
package uk.org.minerio.swing;

import java.awt.Component;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TimeRenderer extends DefaultTableCellRenderer
{
    /**
     * The pattern comes from the default locale, while the time zone is fixed to UTC in the
     * constructor.
     */
    private final DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    
    public TimeRenderer()
    {
        // Use the known time zone of the time string
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    @Override
    public Component getTableCellRendererComponent(final JTable table,
            final Object value, final boolean isSelected,
            final boolean hasFocus, final int row, final int column)
    {
        // Any cell value that is neither null nor a Calendar fails this cast.
        final Calendar date = (Calendar)value;

        String dateString = null;
        if (date != null)
        {
            dateString = this.dateFormat.format(date.getTime());
        }

        // A null value gives a null string here, so the cell is drawn empty.
        return super.getTableCellRendererComponent(table, dateString,
                isSelected, hasFocus, row, column);
    }

}
