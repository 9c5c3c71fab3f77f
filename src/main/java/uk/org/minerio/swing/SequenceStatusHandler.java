/*
 * Reacts to sequencer property changes for the sequence panel. An index change highlights that
 * table row and scrolls to it. START starts the panel's sequencer, while STOP stops it, resets it
 * and restores the controls. A preset change is re-fired through the panel's own firer with a null
 * old value. Other events are ignored.
 */
package uk.org.minerio.swing;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import uk.org.minerio.control.SequencerControl;
import uk.org.minerio.control.SequencerProperties;

final class SequenceStatusHandler implements PropertyChangeListener{

	private final JNewSequencePanel jNewSequencePanel;
	
	SequenceStatusHandler(final JNewSequencePanel jNewSequencePanel){
		this.jNewSequencePanel = jNewSequencePanel;
	}
	
	public void propertyChange(PropertyChangeEvent ev) {
	    if (SequencerProperties.index.matches(ev)) {
				// The index is used directly as a table row, so it must lie within the table's
				// rows for the selection to succeed.
				Integer i = SequencerProperties.index.newValue(ev).some();
				setPresetTable(i);
	    } 
	    else if (SequencerProperties.status.matches(ev)) {
	      SequencerControl.SequencerStatus e = SequencerProperties.status.newValue(ev).some();
				if(e == SequencerControl.SequencerStatus.START){
					jNewSequencePanel.getSequencer().start();
				} 
        else if(e == SequencerControl.SequencerStatus.STOP){
        	jNewSequencePanel.getSequencer().stop();
        	jNewSequencePanel.resetSequencer();
        	jNewSequencePanel.setSequenceControlStatus(true);
        	jNewSequencePanel.showDialogStatusPanel();
        		resetPresetTable();
        	}
	    } 
	    else if (SequencerProperties.preset.matches(ev)) {
        File f = SequencerProperties.preset.newValue(ev).some();
        //forward this event through the panel's own firer
        SequencerProperties.preset.changed(jNewSequencePanel.firer, null, f);
	    } 
	}
      
	private void resetPresetTable(){
		jNewSequencePanel.table.setRowSelectionAllowed(true);
	}
	 private void setPresetTable(int i){
	jNewSequencePanel.table.setSelectionBackground(Color.GREEN);
	jNewSequencePanel.table.setRowSelectionInterval(i,i);
	// Scrolling to the row's first cell, spacing included, brings the highlighted row into view in
	// the scroll pane.
	jNewSequencePanel._jspv.scrollRectToVisible(jNewSequencePanel.table.getCellRect(i, 0, true));
	jNewSequencePanel._jspv.repaint();
	 }

}
