package uk.org.minerio.observer;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a download's progress column of a download dialog's table as a progress bar.
 */
final class ProgressCellRenderer extends JProgressBar implements TableCellRenderer {

	ProgressCellRenderer(JDownloadDialog jDownloadDialog, int min, int max) {
		super(JProgressBar.HORIZONTAL, min, max);
		setBorderPainted(false);
		setStringPainted(true);
		// The table's background is taken once, at construction.
		setBackground(jDownloadDialog.getRawDownloadTable().getBackground());
	}

	/**
	 *	Gets the table cell renderer component for this contained progress bar.
	 *	@param table the table for this component
	 *	@param value the value to set for this renderer
	 *	@param isSelected set if this cell is selected
	 *	@param hasFocus set if this cell has the focus
	 *	@param row the number of this row
	 *	@param column the number for this column
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){

		String str;
		int n = 0;

		if (!(value instanceof Number)) {
			if (value instanceof String) {
				str = (String) value;
			} else {
				str = value.toString();
			}

			try {
				// Only whole decimal numbers parse; anything else, such as "12.5" or "", leaves n
				// at 0.
				n = Integer.valueOf(str);
			} catch (NumberFormatException ex) {
			}

		} else {

			n = ((Number)value).intValue();

		}

		// -1 means no progress yet: an empty bar with no text. A non-numeric string leaves n
		// at 0.
		if (n == -1) {
			setStringPainted(false);
			setValue(0);
		} else {
			// Text is turned back on because an earlier -1 cell may have turned it off for
			// this shared renderer.
			if (!isPaintingTile())
				setStringPainted(true);
			setValue(n);
		}

		// Every cell gets this same bar, so each call must set all of the state it paints.
		return this;

	}
}
