/*
 * Lets the user pick a sequence file for the new-sequence panel and loads it. On approval, the
 * chosen folder becomes the panel's and the sequencer's preset directory. The table model then
 * receives the folder and the file, the sequence controls are enabled, and the loop button is
 * matched to the sequencer's looping flag.
 */
package uk.org.minerio.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import uk.org.minerio.control.Sequencer;
import uk.org.minerio.control.SequencerControl;

final class EditSequenceHandler implements ActionListener {
  private final JNewSequencePanel jNewSequencePanel;

  EditSequenceHandler(JNewSequencePanel jNewSequencePanel) {
    this.jNewSequencePanel = jNewSequencePanel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    JFileChooser chooser = new JFileChooser(jNewSequencePanel.getPresetDirectory());
    chooser.addChoosableFileFilter(new PresetFileFilter("ops"));
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setMultiSelectionEnabled(true);
    int option = chooser.showOpenDialog(jNewSequencePanel);
    if (option == JFileChooser.APPROVE_OPTION) {
      try {
        // Set first, because the next line reads the preset directory back to pass its absolute
        // path to the sequencer.
        jNewSequencePanel.setPresetDirectory(chooser.getCurrentDirectory());
        jNewSequencePanel.getSequencer().setPresetDirectoryName(jNewSequencePanel.getPresetDirectory().getAbsolutePath());
        jNewSequencePanel.newSequenceTableModel.setSequenceDirectory(chooser.getCurrentDirectory());
        jNewSequencePanel.newSequenceTableModel.setSequenceFile(chooser.getSelectedFile());
        jNewSequencePanel.setSequenceControls(true);
        jNewSequencePanel.loop.setSelected(Sequencer.isLooping());
        
        // While looping, the button shows the loop icon and label; otherwise it shows the single
        // icon and label, matching the selected state set just above.
        if (Sequencer.isLooping()) {
          jNewSequencePanel.loop.setIcon(JNewSequencePanel.LOOP_BTN_ICON);
          jNewSequencePanel.loop.setText(JNewSequencePanel.LOOP_BTN_LABEL);
        } else {
          jNewSequencePanel.loop.setIcon(jNewSequencePanel.single);
          jNewSequencePanel.loop.setText(JNewSequencePanel.SINGLE_BTN_LABEL);
        }
      } catch (FileNotFoundException ex) {
        JOptionPane.showMessageDialog(
          jNewSequencePanel,
          ex.getMessage(),
          SequencerControl.SequencerErrorCodes.SEQ_FILE_NOT_FOUND.getMessage(),
          JOptionPane.ERROR_MESSAGE
        ); 
      } 
    }
  }
}
