/*
 * A table cell editor for whole numbers that uses a spinner limited to the range min to max,
 * starting at min.
 */
package uk.org.minerio.swing;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.TableCellEditor;

/**
 * Edits a whole-number table cell with a spinner limited to min..max.
 */
final class SpinnerEditor extends AbstractCellEditor implements TableCellEditor {

	private final SpinnerNumberModel model;
	private final JSpinner spinner;

	SpinnerEditor(final int min, final int max) {
		model = new SpinnerNumberModel(min, min, max, 1);
		spinner = new JSpinner(model);
	}

	public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {
		if (value instanceof Number) {
			final int v = ((Number) value).intValue();
			// The incoming value is clamped into range: with 1..10, a cell holding 15 opens at 10.
			// A non-number value leaves the spinner at its last value.
			model.setValue(Math.max((Integer) model.getMinimum(), Math.min((Integer) model.getMaximum(), v)));
		}
		return spinner;
	}

	public Object getCellEditorValue() {
		try {
			// Typed text reaches the model only after a commit; if it cannot be parsed, the model
			// keeps its last valid number.
			spinner.commitEdit();
		} catch (java.text.ParseException e) {
			// An unparseable entry keeps the last valid value.
		}
		return (Integer) model.getNumber().intValue();
	}
}
