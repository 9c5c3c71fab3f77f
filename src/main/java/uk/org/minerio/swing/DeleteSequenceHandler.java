/*
 * Removes the panel's current row from the sequence table model. Once the table is empty, it
 * disables the control that fired the event, so no further deletes can be triggered.
 */
package uk.org.minerio.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DeleteSequenceHandler implements ActionListener {
	
	private final JNewSequencePanel jNewSequencePanel;
	
	DeleteSequenceHandler(final JNewSequencePanel jNewSequencePanel) {
		this.jNewSequencePanel = jNewSequencePanel;
	}
	
	public void actionPerformed(final ActionEvent e) {
		jNewSequencePanel.newSequenceTableModel.deleteRow(jNewSequencePanel.getRow());
		if (jNewSequencePanel.newSequenceTableModel.getRowCount() == 0)    
			((Component)e.getSource()).setEnabled(false);   
	}
}
