/*
 * Sends the panel's up, down and delete menu actions to the table model. Each action applies to
 * the row the panel last recorded, and any other source is ignored.
 */
package uk.org.minerio.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SequenceTableHandler implements ActionListener{
	
	private final JNewSequencePanel jNewSequencePanel;
	
	SequenceTableHandler(final JNewSequencePanel jNewSequencePanel){
		this.jNewSequencePanel = jNewSequencePanel;
	}
	
	public void actionPerformed(ActionEvent e) {
		// Sources are matched with equals against the items the panel currently returns.
		if( e.getSource().equals(jNewSequencePanel.getUpItem())  ) {
			jNewSequencePanel.newSequenceTableModel.moveRowUp(jNewSequencePanel.getRow());
		}
		else if ( e.getSource().equals(jNewSequencePanel.getDownItem())  ) {
			jNewSequencePanel.newSequenceTableModel.moveRowDown(jNewSequencePanel.getRow());
		} 
		else if ( e.getSource().equals(jNewSequencePanel.getDeleteItem()) ) {
			jNewSequencePanel.newSequenceTableModel.deleteRow(jNewSequencePanel.getRow());
		} 
	}
}
