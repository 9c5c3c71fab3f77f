package uk.org.minerio.swing;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Records the table row the user selects, so the delete and move actions know which row to act
 * on.
 */
final class SequenceSelectionHandler implements ListSelectionListener {

	private final JNewSequencePanel jNewSequencePanel;

	SequenceSelectionHandler(final JNewSequencePanel jNewSequencePanel) {
		this.jNewSequencePanel = jNewSequencePanel;
	}

	public void valueChanged(final ListSelectionEvent e) {
		// Acts only once the selection settles, not on each step of a drag. Row -1 means nothing
		// is selected.
		if (!e.getValueIsAdjusting()) {
			final int row = jNewSequencePanel.table.getSelectedRow();
			jNewSequencePanel.setRow(row);
			jNewSequencePanel.setRowSelected(row != -1);
		}
	}
}
