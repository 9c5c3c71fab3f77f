/*
 * Mouse handler for the sequence table. It records the row under the pointer, enables the sequence
 * controls only when a row is selected, and shows the popup menu on a popup trigger.
 */
package uk.org.minerio.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class SequenceMouseHelper extends MouseAdapter{
	private final JNewSequencePanel jNewSequencePanel;

	SequenceMouseHelper(final JNewSequencePanel jNewSequencePanel){
		this.jNewSequencePanel = jNewSequencePanel;
	}
	
	public void mouseClicked(MouseEvent e) {
		jNewSequencePanel.setRow(jNewSequencePanel.table.rowAtPoint(e.getPoint()));
		if( jNewSequencePanel.isRowSelected()  && jNewSequencePanel.getRow() !=-1  ) {
			jNewSequencePanel.setSeqControls(true);
			showPopup(e);
			
		} else {
			jNewSequencePanel.setSeqControls(false);
		}

	}

	/**
	 * Press and release reuse the click logic because the popup trigger arrives on press on some
	 * platforms and on release on others.
	 */
	public void mousePressed(MouseEvent e) {
		mouseClicked(e);
	}

	public void mouseReleased(MouseEvent e) {
		mouseClicked(e);
	}
	
	
	private void showPopup(MouseEvent e) {
		if (jNewSequencePanel.isTableEditable() && e.isPopupTrigger() ) {
			jNewSequencePanel.getPopup().show(e.getComponent(), e.getX(), e.getY());
		}
	}
	
}
