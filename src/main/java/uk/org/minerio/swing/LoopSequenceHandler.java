/*
 * Handles the loop check box: it sets Sequencer looping to the box's selected state, then swaps
 * the box's icon and label between the loop form and the single form held by JNewSequencePanel.
 */
package uk.org.minerio.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import uk.org.minerio.control.Sequencer;

/** Listens for events from the Loop Sequence check box. */
final class LoopSequenceHandler implements ActionListener {
    private final JNewSequencePanel jNewSequencePanel;

    LoopSequenceHandler(final JNewSequencePanel jNewSequencePanel) {
        this.jNewSequencePanel = jNewSequencePanel;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The event source is cast to JCheckBox, so this handler works only on a check box.
        final JCheckBox jcb = (JCheckBox) e.getSource();

        Sequencer.setLooping(jcb.isSelected());

        if (jcb.isSelected()) {
            jcb.setIcon(JNewSequencePanel.LOOP_BTN_ICON);
            jcb.setText(JNewSequencePanel.LOOP_BTN_LABEL);
        } else {
            jcb.setIcon(jNewSequencePanel.single);
            jcb.setText(JNewSequencePanel.SINGLE_BTN_LABEL);
        }
    }
}
