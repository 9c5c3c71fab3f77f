/*
 * Shows a JNewSequencePanel inside a JZDialog with a localised title and a minimum size, returning
 * it from getMainPanel. On close, tidyOnClose empties the sequence and restores the panel's
 * default button states, so reopening shows a blank sequence.
 */
package uk.org.minerio.swing;

import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class JNewSequenceDialog extends JZDialog {

    private static final long serialVersionUID = 1L;

    private static final ResourceBundle res = ResourceBundle.getBundle(JNewSequenceDialog.class.getName());

    private static final String DIALOG_TITLE = res.getString("DialogTitle");

    private static final int MIN_WIDTH = 364;
    private static final int MIN_HEIGHT = 308;

    private JNewSequencePanel _jnsp;

    public JNewSequenceDialog(final JFrame parent) {
        super(parent);
        setTitle(DIALOG_TITLE);
        setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
    }

    @Override
    public JComponent getMainPanel() {

        return getNewSequencePanel();

    }

    @Override
    public void tidyOnClose() {

        getNewSequencePanel().clearSequence();
        getNewSequencePanel().setDefaultControlStates();
    }

    /**
     * Builds the panel on first use and returns that same instance afterwards, so getMainPanel and
     * tidyOnClose act on one panel.
     */
    private JNewSequencePanel getNewSequencePanel() {

        if (_jnsp == null) {
            _jnsp = new JNewSequencePanel();
        }

        return _jnsp;
    }

}
