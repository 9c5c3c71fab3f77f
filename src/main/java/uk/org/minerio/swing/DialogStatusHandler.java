/*
 * Handles the sequence panel's dialog buttons. The save button opens a save dialog and writes the
 * table's rows as a sequence file. Every action, whether saved or not, then reports a STOP status
 * to the sequencer listeners with the panel's firer as source.
 */
package uk.org.minerio.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import uk.org.minerio.control.Sequencer;
import uk.org.minerio.control.SequencerControl;
import uk.org.minerio.control.SequencerProperties;

final class DialogStatusHandler implements ActionListener {

	private final JNewSequencePanel jNewSequencePanel;

	DialogStatusHandler(final JNewSequencePanel jNewSequencePanel) {
		this.jNewSequencePanel = jNewSequencePanel;
	}

	/**
	 * The table data is set as the Sequencer's sequence first and then saved to the chosen file's
	 * absolute path. A FileNotFoundException is shown in an error dialog, and cancelling the
	 * dialog skips both steps.
	 */
	private void saveSequenceFile() {
		final JFileChooser chooser = new JFileChooser(jNewSequencePanel.getPresetDirectory());
		chooser.addChoosableFileFilter(new PresetFileFilter("ops"));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(true);    
		final int res = chooser.showSaveDialog(jNewSequencePanel);
		if (res == JFileChooser.APPROVE_OPTION) {
			try {
				Sequencer.setSequence(jNewSequencePanel.newSequenceTableModel.getData());    
				Sequencer.saveSequence(chooser.getSelectedFile().getAbsolutePath());
			} catch (FileNotFoundException ex) {
				JOptionPane.showMessageDialog(jNewSequencePanel, ex.getMessage(), 
						SequencerControl.SequencerErrorCodes.SEQ_FILE_NOT_FOUND.getMessage(), JOptionPane.ERROR_MESSAGE);           
			}
		}
	}

	public void actionPerformed(final ActionEvent e) {
		if (e.getSource().equals(jNewSequencePanel.saveButton)) {
			saveSequenceFile();
		}
		// Runs after any button on this handler, including a cancelled or failed save, so
		// listeners always see the dialog end with STOP.
		SequencerProperties.status.changed(jNewSequencePanel.firer, null, SequencerControl.SequencerStatus.STOP);
	}
}
