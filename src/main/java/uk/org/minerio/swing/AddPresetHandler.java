/*
 * Lets the user pick one or more display preset files in a chooser that starts in the panel's
 * preset folder and offers an "odp" filter. On approval, the chosen folder becomes both the preset
 * and the sequence folder, the files go to the sequence table model, and the sequence controls are
 * enabled.
 */
package uk.org.minerio.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

/**
 * Opens a chooser for display preset files (".odp") and adds the chosen presets to the sequence
 * table.
 */
final class AddPresetHandler implements ActionListener {

	private final JNewSequencePanel jNewSequencePanel;

	AddPresetHandler(final JNewSequencePanel jNewSequencePanel) {
		this.jNewSequencePanel = jNewSequencePanel;
	}

	public void actionPerformed(final ActionEvent e) {
		final JFileChooser chooser = new JFileChooser(jNewSequencePanel.getPresetDirectory());
		chooser.addChoosableFileFilter(new PresetFileFilter("odp"));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(true);
		// Cancelling, or approving with no files, changes nothing. The folder is stored before the
		// files are set, so the table model already has its sequence folder when it receives them.
		if (chooser.showOpenDialog(jNewSequencePanel) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFiles().length > 0) {
			jNewSequencePanel.setPresetDirectory(chooser.getCurrentDirectory());
			jNewSequencePanel.newSequenceTableModel.setSequenceDirectory(chooser.getCurrentDirectory());
			jNewSequencePanel.newSequenceTableModel.setFiles(chooser.getSelectedFiles());
			jNewSequencePanel.setSequenceControls(true);
		}
	}
}
