/*
 * Responds to the new-sequence panel's test and stop buttons by their action command, matched
 * through Strings.equalsIgnoreCase. Test swaps in the progress bar, locks the sequence controls,
 * points the sequencer at the preset directory and loads the table's rows as the sequence. Stop
 * restores the status panel, resets the button to its test label, unlocks the controls and stops
 * the sequencer. Any other command does nothing.
 */
package uk.org.minerio.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;

import javax.swing.JOptionPane;

import uk.org.minerio.control.Sequencer;
import uk.org.minerio.control.SequencerControl;
import uk.org.minerio.util.Strings;

/**
 * Handles the Button event
 */

final class TestSequenceHandler implements ActionListener
{
    private final JNewSequencePanel jNewSequencePanel;

    TestSequenceHandler(final JNewSequencePanel jNewSequencePanel)
    {
        this.jNewSequencePanel = jNewSequencePanel;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        if (Strings.equalsIgnoreCase(e.getActionCommand(),
                JNewSequencePanel.TEST_BTN_LABEL))
        {
            // The bar panel is shown and the controls are locked before loading starts, so they
            // stay that way even if loading fails.
            this.jNewSequencePanel.showJSPBarPanel();
            this.jNewSequencePanel.setSequenceControlStatus(false);
            try
            {
                this
                        .jNewSequencePanel
                        .getSequencer().setPresetDirectoryName(this.jNewSequencePanel.getPresetDirectory().getAbsolutePath());
                Sequencer.setSequence(this.jNewSequencePanel.newSequenceTableModel.getData());
            }
            catch (final FileNotFoundException ex)
            {
                // If a file is missing, the exception's message is shown under the sequencer's
                // file-not-found title, and the panel is left in its test state.
                JOptionPane.showMessageDialog(this.jNewSequencePanel, ex
                        .getMessage(),
                        SequencerControl.SequencerErrorCodes.SEQ_FILE_NOT_FOUND.getMessage(),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        else if (Strings.equalsIgnoreCase(e.getActionCommand(),
                JNewSequencePanel.STOP_BTN_LABEL))
        {
            this.jNewSequencePanel.showDialogStatusPanel();
            this.jNewSequencePanel.testButton.setText(JNewSequencePanel.TEST_BTN_LABEL);
            this.jNewSequencePanel.testButton.setToolTipText(JNewSequencePanel.TEST_BTN_TOOLTIP);
            this.jNewSequencePanel.setSequenceControlStatus(true);

            // The sequencer is stopped only after the panel is back in its editable state.
            this.jNewSequencePanel.getSequencer().stop();
        }
    }
}
